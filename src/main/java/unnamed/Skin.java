/*
 * Skin holds one shared set of frame images and their sizes in static fields, and maps a widget's
 * integer style to margins, a minimum height, a background fill, a frame and tooth or snake-end
 * decorations. loadImages fills the statics that the instance methods read, so it has to run
 * before any layout or drawing. Until then the tooth sizes are 0 and the claw and snake sizes keep
 * their declared defaults. Only styles 0 to 12 have cases here: any other style gets zero margins
 * in layout and nothing in the other methods.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Skin {
	
	public static Image toothImage;
	public static int toothWidth, toothHeight;
	public static Image toothCornerImage;
	public static int toothCornerWidth, toothCornerHeight;
	public static Image toothBorderImage;
	public static int toothBorderWidth, toothBorderHeight;
	public static Image toothCornerSelectImage;
	public static int toothCornerSelectWidth, toothCornerSelectHeight;
	public static Image toothBorderSelectImage;
	public static int toothBorderSelectWidth, toothBorderSelectHeight;
	public static Image toothCornerPressImage;
	public static int toothCornerPressWidth, toothCornerPressHeight;
	public static Image toothArrowPressImage;
	public static int toothArrowPressWidth, toothArrowPressHeight;
	public static Image toothBorderPressImage;
	public static int toothBorderPressWidth, toothBorderPressHeight;
	
	public static Image clawCornerTopImage;
	public static Image clawCornerImage;
	public static Image clawBorderImage;
	public static Image snakeCornerImage;
	public static Image snakeBorderImage;
	public static Image snakeTopImage;
	public static Image snakeBottomImage;
	
	/**
	 * These claw defaults hold until loadImages runs, which then replaces the corner and border
	 * sizes with the real image sizes. The three insets are never loaded, so they always keep
	 * these values.
	 */
	public static int clawTopInset = 12, clawCornerTopWidth = 8, clawCornerTopHeight = 8;
	public static int clawInset = 8, clawInsetVertical = 8;
	public static int clawCornerWidth = 8, clawCornerHeight = 8;
	public static int clawBorderWidth = 8, clawBorderHeight = 12;
	
	/**
	 * The snake insets and the top and bottom offsets are never loaded and stay as declared. The
	 * top and bottom sizes keep their defaults when loadImages is called without snake ends.
	 */
	public static int snakeInsetX = 8, snakeInsetY = 8;
	public static int snakeCornerWidth = 8, snakeCornerHeight = 8;
	public static int snakeBorderWidth = 8, snakeBorderHeight = 12;
	public static int snakeTopOffsetX = 41, snakeTopOffsetY = 13;
	public static int snakeTopWidth = 41, snakeTopHeight = 13;
	public static int snakeBottomOffsetX = 20, snakeBottomOffsetY = 8;
	public static int snakeBottomWidth = 20, snakeBottomHeight = 8;
	
	/**
	 * Skin has no instance fields, so this one object is enough for every caller of the instance
	 * methods.
	 */
	public static Skin instance = new Skin();

	/**
	 * The flag is stored before any image loads, so it changes even if a load below throws. An
	 * IOException partway through leaves the earlier fields updated and the later ones as they
	 * were.
	 */
	public static void loadImages(boolean withSnakeEnds) throws IOException {
		Skin.withSnakeEnds = withSnakeEnds;
		
		toothImage = Image.createImage("/Data/All/itrfc/tooth.png");
		toothWidth = toothImage.getWidth();
		toothHeight = toothImage.getHeight();
		
		toothCornerImage = Image.createImage("/Data/All/itrfc/tooth_corner.png");
		toothCornerWidth = toothCornerImage.getWidth();
		toothCornerHeight = toothCornerImage.getHeight();
		toothBorderImage = Image.createImage("/Data/All/itrfc/tooth_border.png");
		toothBorderWidth = toothBorderImage.getWidth();
		toothBorderHeight = toothBorderImage.getHeight();
		
		toothCornerSelectImage = Image.createImage("/Data/All/itrfc/tooth_corner_select.png");
		toothCornerSelectWidth = toothCornerSelectImage.getWidth();
		toothCornerSelectHeight = toothCornerSelectImage.getHeight();
		toothBorderSelectImage = Image.createImage("/Data/All/itrfc/tooth_border_select.png");
		toothBorderSelectWidth = toothBorderSelectImage.getWidth();
		toothBorderSelectHeight = toothBorderSelectImage.getHeight();
		
		toothCornerPressImage = Image.createImage("/Data/All/itrfc/tooth_corner_press.png");
		toothCornerPressWidth = toothCornerPressImage.getWidth();
		toothCornerPressHeight = toothCornerPressImage.getHeight();
		toothArrowPressImage = Image.createImage("/Data/All/itrfc/tooth_arrow_press.png");
		toothArrowPressWidth = toothArrowPressImage.getWidth();
		toothArrowPressHeight = toothArrowPressImage.getHeight();
		toothBorderPressImage = Image.createImage("/Data/All/itrfc/tooth_border_press.png");
		toothBorderPressWidth = toothBorderPressImage.getWidth();
		toothBorderPressHeight = toothBorderPressImage.getHeight();
		
		clawCornerTopImage = Image.createImage("/Data/All/itrfc/window_claw_corner_top.png");
		clawCornerTopWidth = clawCornerTopImage.getWidth();
		clawCornerTopHeight = clawCornerTopImage.getHeight();
		clawCornerImage = Image.createImage("/Data/All/itrfc/window_claw_corner.png");
		clawCornerWidth = clawCornerImage.getWidth();
		clawCornerHeight = clawCornerImage.getHeight();
		clawBorderImage = Image.createImage("/Data/All/itrfc/window_claw_border.png");
		clawBorderWidth = clawBorderImage.getWidth();
		clawBorderHeight = clawBorderImage.getHeight();
		
		snakeCornerImage = Image.createImage("/Data/All/itrfc/window_snake_corner.png");
		snakeCornerWidth = snakeCornerImage.getWidth();
		snakeCornerHeight = snakeCornerImage.getHeight();
		snakeBorderImage = Image.createImage("/Data/All/itrfc/window_snake_border.png");
		snakeBorderWidth = snakeBorderImage.getWidth();
		snakeBorderHeight = snakeBorderImage.getHeight();
		// Without snake ends the top and bottom images stay as they were (null on a first load),
		// and drawDecoration relies on the flag to skip them.
		if(withSnakeEnds) {
			snakeTopImage = Image.createImage("/Data/All/itrfc/window_snake_top.png");
			snakeTopWidth = snakeTopImage.getWidth();
			snakeTopHeight = snakeTopImage.getHeight();
			snakeBottomImage = Image.createImage("/Data/All/itrfc/window_snake_bottom.png");
			snakeBottomWidth = snakeBottomImage.getWidth();
			snakeBottomHeight = snakeBottomImage.getHeight();
		}
	}
	
	/**
	 * The default of true only matters until loadImages runs, since loadImages always overwrites
	 * it.
	 */
	private static boolean withSnakeEnds = true;
	
	/**
	 * Appends all fifteen images in a fixed order, so any caller that reads them by position
	 * depends on this order. The snake top and bottom entries are null when loadImages ran without
	 * snake ends, which Vector accepts.
	 */
	public static void addImagesTo(Vector v) {
		v.addElement(toothImage);
		v.addElement(toothCornerImage);
		v.addElement(toothBorderImage);
		v.addElement(toothCornerSelectImage);
		v.addElement(toothBorderSelectImage);
		v.addElement(toothCornerPressImage);
		v.addElement(toothArrowPressImage);
		v.addElement(toothBorderPressImage);
		v.addElement(clawCornerTopImage);
		v.addElement(clawCornerImage);
		v.addElement(clawBorderImage);
		v.addElement(snakeCornerImage);
		v.addElement(snakeBorderImage);
		v.addElement(snakeTopImage);
		v.addElement(snakeBottomImage);
	}
	
	/**
	 * Margins reserve room for whatever drawFrame and drawDecoration paint around the content, so
	 * a change to a drawing case needs the matching change here.
	 */
	final public void layout(Widget w) {
		switch(w.style) {
		case 0:
		default:
			w.marginLeft = 0;
			w.marginRight = 0; w.marginTop = 0;
			w.marginBottom = 0;
			break;
		// Styles 1 to 3 get no bottom margin because the tooth is drawn flush with the widget's
		// bottom edge. Styles 4 and 5 add a bottom border margin.
		case 1:
			w.marginLeft = toothWidth;
			w.marginRight = toothBorderWidth; w.marginTop = toothBorderWidth;
			w.marginBottom = 0;
			break;
		case 2:
			w.marginLeft = toothBorderWidth;
			w.marginRight = toothWidth; w.marginTop = toothBorderWidth;
			w.marginBottom = 0;
			break;
		case 3:
			w.marginLeft = toothWidth;
			w.marginRight = toothWidth; w.marginTop = toothBorderWidth;
			w.marginBottom = 0;
			break;
		case 4:
			w.marginLeft = toothWidth;
			w.marginRight = toothBorderWidth; w.marginTop = toothBorderWidth;
			w.marginBottom = toothBorderWidth;
			break;
		case 5:
			w.marginLeft = toothBorderWidth;
			w.marginRight = toothWidth; w.marginTop = toothBorderWidth;
			w.marginBottom = toothBorderWidth;
			break;
		case 6:
			// With the defaults and a snake border width of 8, left and right become max(41,
			// max(20, 8)) = 41, top becomes max(13, 8) = 13 and bottom becomes max(8, 8) = 8.
			w.marginLeft = Math.max(snakeTopOffsetX, Math.max(snakeBottomOffsetX, snakeBorderWidth));
			w.marginRight = Math.max(snakeTopOffsetX, Math.max(snakeBottomOffsetX, snakeBorderWidth));
			w.marginTop = Math.max(snakeTopOffsetY, snakeBorderWidth);
			w.marginBottom = Math.max(snakeBottomOffsetY, snakeBorderWidth);
			break;
		case 7:
			w.marginLeft = clawInset;
			w.marginRight = clawInset;
			w.marginTop = clawInsetVertical;
			w.marginBottom = clawInsetVertical;
			break;
		case 8:
			w.marginLeft = toothBorderWidth;
			w.marginRight = toothBorderWidth;
			w.marginTop = toothBorderWidth;
			w.marginBottom = toothBorderWidth;
			break;
		case 9:
			w.marginLeft = clawInset;
			w.marginRight = clawInset;
			// Style 9 differs from style 7 only in its larger top inset, which leaves room for the
			// top corner images drawn in drawFrame.
			w.marginTop = clawTopInset; w.marginBottom = clawInsetVertical;
			break;
		case 10:
			w.marginLeft = toothBorderSelectWidth;
			w.marginRight = toothBorderSelectWidth;
			w.marginTop = toothBorderSelectWidth;
			w.marginBottom = toothBorderSelectWidth;
			break;
		case 11:
			w.marginLeft = toothBorderPressWidth;
			w.marginRight = toothBorderPressWidth;
			w.marginTop = toothBorderPressWidth;
			w.marginBottom = toothBorderPressWidth;
			break;
		}
	}
	
	/**
	 * For the tooth styles, a widget shorter than the tooth image is grown to the tooth height,
	 * and the extra height goes into marginTop so the content stays at the bottom next to the
	 * tooth. For example, height 20 with a tooth height of 32 adds 12 to marginTop and sets height
	 * to 32. Call it after layout, because layout resets marginTop.
	 */
	final public void enforceMinHeight(Widget w) {
		switch(w.style) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
			//minimum height
			if(w.height < toothHeight) {
				w.marginTop += toothHeight - w.height;
				w.height = toothHeight;
			}
			break;
		}
	}
	
	/**
	 * Fills at the graphics origin, not at currentX/currentY, so the rectangle lands wherever g's
	 * current translation puts the widget. A negative colorKey means no colour was set and the
	 * per-style default is used.
	 */
	final public void fillBackground(Widget w, Graphics g) {
		switch(w.style) {
		case 6:
		case 7:
		case 9:
			g.setColor((w.colorKey >= 0) ? w.colorKey : 0x040404);
			g.fillRect(0, 0, w.width, w.height);
			break;
		case 8:
			g.setColor(backgroundColor(w));
			g.fillRect(0, 0, w.width, w.height);
			break;
		case 10:
			g.setColor((w.colorKey >= 0) ? w.colorKey : 0x454534);
			g.fillRect(0, 0, w.width, w.height);
			break;
		case 11:
			g.setColor((w.colorKey >= 0) ? w.colorKey : 0x205920);
			g.fillRect(0, 0, w.width, w.height);
			break;
		case 12:
			// only dimmed backgrounds are filled
			if(w.styleFlags == 1) {
				g.setColor(0x404040);
				g.fillRect(0, 0, w.width, w.height);
			}
			break;
		}
	}

	final public void drawFrame(Widget w, Graphics g) {
		// styles 1 and 3 leave room for a tooth on the left (also 4), styles 2 and 3 on the right (also 5)
		int leftSpace = toothBorderWidth + (((w.style == 1) || (w.style == 3) || (w.style == 4)) ? 3 : 0);
		// For example, with a tooth border width of 6, style 3 gives leftSpace = rightSpace = 9,
		// so the border spans w.width - 18.
		int rightSpace = toothBorderWidth + (((w.style == 2) || (w.style == 3) || (w.style == 5)) ? 3 : 0);
		switch(w.style) {
		// Styles 1 to 3 fill the full widget width behind the border, including the tooth columns,
		// and draw with drawBorderSides instead of the full drawBorder. All the tooth styles start
		// below marginTop, which enforceMinHeight may have enlarged.
		case 1:
		case 2:
		case 3:
			// with background
			g.setColor(backgroundColor(w));
			g.fillRect(w.currentX, w.currentY + w.marginTop, w.width, w.height - w.marginTop - w.marginBottom);
			Widget.drawBorderSides(g, w.currentX + leftSpace, w.currentY + w.marginTop, w.width - leftSpace - rightSpace, w.height - w.marginTop - w.marginBottom,
					toothCornerImage, toothBorderImage,
					toothCornerWidth, toothCornerHeight,
					toothBorderWidth, toothBorderWidth, toothBorderWidth, toothBorderHeight,
					true, true, true, false);
			break;
		// Styles 4 and 5 fill only the area inside leftSpace and rightSpace, so the tooth columns
		// stay unpainted.
		case 4:
		case 5:
			// with background
			g.setColor(backgroundColor(w));
			g.fillRect(w.currentX + leftSpace, w.currentY + w.marginTop, w.width - leftSpace - rightSpace, w.height - w.marginTop - w.marginBottom);
			Widget.drawBorder(g, w.currentX + leftSpace, w.currentY + w.marginTop, w.width - leftSpace - rightSpace, w.height - w.marginTop - w.marginBottom,
					toothCornerImage, toothBorderImage,
					toothCornerWidth, toothCornerHeight,
					toothBorderWidth, toothBorderWidth, toothBorderWidth, toothBorderHeight);
			break;
		// The snake and claw frames cover the whole widget box and use fixed insets. Their margins
		// from layout are what keep content clear of the border.
		case 6:
			Widget.drawBorder(g, w.currentX, w.currentY, w.width, w.height,
					snakeCornerImage, snakeBorderImage,
					snakeCornerWidth, snakeCornerHeight,
					snakeInsetX, snakeInsetY, snakeBorderWidth, snakeBorderHeight);
			break;
		case 7:
			Widget.drawBorder(g, w.currentX, w.currentY, w.width, w.height, 
					clawCornerImage, clawBorderImage,
					clawCornerWidth, clawCornerHeight,
					clawInset, clawInsetVertical, clawBorderWidth, clawBorderHeight);
			break;
		case 8:
			Widget.drawBorder(g, w.currentX, w.currentY, w.width, w.height, 
					toothCornerImage, toothBorderImage,
					toothCornerWidth, toothCornerHeight,
					toothBorderWidth, toothBorderWidth, toothBorderWidth, toothBorderHeight);
			break;
		// Style 9 uses a separate top corner image and clawTopInset, which matches the larger top
		// margin layout gives this style.
		case 9:
			Widget.drawBorderWithTopCorners(g, w.currentX, w.currentY, w.width, w.height, 
					clawCornerTopImage, clawCornerImage, clawBorderImage,
					clawCornerTopWidth, clawCornerWidth,
					clawCornerTopHeight, clawCornerHeight,
					clawInset, clawTopInset, clawInsetVertical,
					clawBorderWidth, clawBorderHeight);
			break;
		case 10:
			Widget.drawBorder(g, w.currentX, w.currentY, w.width, w.height,
					toothCornerSelectImage, toothBorderSelectImage,
					toothCornerSelectWidth, toothCornerSelectHeight,
					toothBorderSelectWidth, toothBorderSelectWidth, toothBorderSelectWidth, toothBorderSelectHeight);
			break;
		case 11:
			Widget.drawBorder(g, w.currentX, w.currentY, w.width, w.height,
					toothCornerPressImage, toothBorderPressImage,
					toothCornerPressWidth, toothCornerPressHeight,
					toothBorderPressWidth, toothBorderPressWidth, toothBorderPressWidth, toothBorderPressHeight);
			break;
		}
	}

	/**
	 * The dimmed flag wins over any colorKey. For example, styleFlags 1 with colorKey 0xFF0000
	 * still gives 0x404040, while styleFlags 0 with colorKey -1 gives 0x040404.
	 */
	private static int backgroundColor(Widget w) {
		if(w.styleFlags == 1) return 0x404040;
		return (w.colorKey >= 0) ? w.colorKey : 0x040404; 
	}
	
	/**
	 * Each tooth is aligned to the widget's bottom edge, and transform 2 is Sprite.TRANS_MIRROR,
	 * so the right-hand tooth is the left one flipped and placed at currentX + width - toothWidth.
	 */
	final public void drawDecoration(Widget w, Graphics g) {
		switch(w.style) {
		case 2:
		case 5:
			g.drawRegion(toothImage, 0, 0, toothWidth, toothHeight, 2, 
					w.currentX + w.width - toothWidth, w.currentY + w.height - toothHeight, 0);
			break;
		case 1:
		case 4:
			g.drawImage(toothImage,
					w.currentX, w.currentY + w.height - toothHeight, 0);
			break;
		case 3:
			g.drawImage(toothImage,
					w.currentX, w.currentY + w.height - toothHeight, 0);
			g.drawRegion(toothImage, 0, 0, toothWidth, toothHeight, 2, 
					w.currentX + w.width - toothWidth, w.currentY + w.height - toothHeight, 0);
			break;
		case 6:
			// Returns early when loadImages skipped the snake end images, because they would be
			// null here.
			if(withSnakeEnds == false) break;
			
			// The top ends are drawn only if the part of the image below the widget's top edge
			// fits in its height. With the defaults that is 13 - 13 = 0, so any non-negative
			// height qualifies. The left copy is shifted left and up by the offsets so it
			// overhangs the corner.
			if(snakeTopHeight - snakeTopOffsetY <= w.height) {
				g.drawRegion(snakeTopImage,
						0, 0, snakeTopWidth, snakeTopHeight,
						0, 
						w.currentX - snakeTopOffsetX, w.currentY - snakeTopOffsetY, 0);
				
			// The mirrored copy's x is the right edge minus the image width not covered by the
			// offset. With the defaults, 41 - 41 = 0, so it starts exactly at currentX + width.
			g.drawRegion(snakeTopImage, 0, 0, snakeTopWidth, snakeTopHeight,
						Sprite.TRANS_MIRROR,
						w.currentX + w.width - (snakeTopWidth - snakeTopOffsetX), w.currentY - snakeTopOffsetY, 0);
			}
			
			// The bottom ends need the height left after the top overhang to be at least the
			// bottom offset. With the defaults and height 10, 10 - 0 >= 8, so they are drawn, with
			// their tops snakeBottomOffsetY above the widget's bottom edge.
			if(w.height - (snakeTopHeight - snakeTopOffsetY) >= snakeBottomOffsetY) {
				g.drawRegion(snakeBottomImage,
						0, 0, snakeBottomWidth, snakeBottomHeight,
						0,
						(w.currentX) - snakeBottomOffsetX, w.currentY + w.height - snakeBottomOffsetY, 0);
				g.drawRegion(snakeBottomImage,
						0, 0, snakeBottomWidth, snakeBottomHeight,
						Sprite.TRANS_MIRROR,
						w.currentX + w.width - (snakeBottomWidth - snakeBottomOffsetX), w.currentY + w.height - snakeBottomOffsetY, 0);
			}
			break;
			
		}
	}
	
}
