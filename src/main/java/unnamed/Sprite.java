package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * One entry of the sprite table; frames of equal width lie in a single row of the sheet image.
 */
public final class Sprite {
   public Image image;
   public byte columns;
   public short anchorX;
   public short anchorY;
   public short hitX;
   public short offsetX;
   public short offsetY;
   public short sheetWidth;
   public short sheetHeight;
   public short frameWidth;
   public short frameHeight;
   public static Sprite[] sprites;

   public final boolean isPixelTransparent(int x, int y, int frame, boolean mirrored) {
      // Points outside the frame count as transparent, so callers treat them as a miss.
      if(x < 0 || y < 0 || x >= this.frameWidth || y >= this.frameHeight) {
         return true;
      }

      try {
         Settings.getInstance();
         // Frames lie side by side on the sheet; a mirrored frame is read from its right edge.
         return Settings.isTransparentPixel(this.image, this.offsetX + frame * this.frameWidth + (mirrored?this.frameWidth - 1 - x:x), this.offsetY + y);
      } catch (Exception e) {
         e.printStackTrace();
         // A failed lookup also reports transparent, the same answer as out-of-range points.
         return true;
      }
   }

   private void readFrame(DataInputStream in, Image[] images) throws IOException {
      this.image = images[in.readShort()];
      this.readParams(in);
   }

   private void readParams(DataInputStream in) throws IOException {
      this.columns = in.readByte();
      this.anchorX = in.readShort();
      this.anchorY = in.readShort();
      this.hitX = in.readShort();
      this.offsetX = in.readShort();
      this.offsetY = in.readShort();
      this.sheetWidth = in.readShort();
      this.sheetHeight = in.readShort();
      // Frame width is sheet width split by column count, e.g. a 120-wide sheet with 4 columns
      // gives 30; a zero column count throws here.
      this.frameWidth = (short)(this.sheetWidth / this.columns);
      this.frameHeight = this.sheetHeight;
   }

   public static void loadSprites(DataInputStream in, Image[] images) throws IOException {
      // The count comes first as a short, then one record per sprite in table order.
      sprites = new Sprite[in.readShort()];

      for(int i = 0; i < sprites.length; ++i) {
         GameClient.loadingScreen.showText(new StringBuffer().append("Описание спрайта ").append(i + 1).append("/").append(sprites.length).toString());
         Sprite sprite = new Sprite();
         sprites[i] = sprite;
         sprite.readFrame(in, images);
      }

   }
}
