package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A positioned, optionally buffered UI element whose frame is drawn by a skin and whose content is drawn by a
 * delegate.
 */
public final class Widget
{
    /**
     * Draws the content and receives scroll, movement and size notifications.
     */
    public unnamed.InputHandler contentDelegate;

    /**
     * Receives movement and size notifications.
     */
    public unnamed.InputHandler layoutListener;

    /**
     * The renderer for this Widget. It lays out and draws the frame and fills the content background.
     */
    public Skin renderer;

    public boolean visible = true;

    public boolean clipped = true;

    /**
     * Whether or not this Widget is rendered with buffering. A buffered Widget is rendered not directly to the screen
     * but to an off-screen image to be copied to the screen later.
     */
    public boolean buffered = false;

    public boolean selected = false;

    public boolean focusable = false;

    /**
     * A disabled Widget ignores pointer input.
     */
    public boolean disabled = false;

    /**
     * A propagating Widget passes pointer events on to the widgets below it and never takes focus.
     */
    public boolean propagates = false;

    /**
     * 0 idle, 1 pressed.
     */
    public int state = 0;

    public boolean blinking = false;

    public boolean fixedPos = false;

    /**
     * The id of this Widget, unique within a TouchDispatcher.
     */
    public int id;

    /**
     * The frame style of this Widget, chosen by the Skin.
     */
    public int style;

    /**
     * Holds the heightDuration of the last layout for the unchanged check.
     */
    private long cacheStamp;

    /**
     * The current X position of this Widget.
     */
    public int currentX;

    /**
     * The current Y position of this Widget.
     */
    public int currentY;

    /**
     * The width of this Widget including margins.
     */
    public int width;

    /**
     * The height of this Widget including margins.
     */
    public int height;
    /**
     * The inner width of this Widget excluding margins.
     */
    public int innerWidth;

    /**
     * The inner height of this Widget excluding margins.
     */
    public int innerHeight;

    /**
     * The layout base X position after alignment and margins.
     */
    public int baseX;

    /**
     * The container width from the last layout, used by the unchanged check.
     */
    private int layoutWidth;

    /**
     * The layout base Y position after alignment and margins.
     */
    public int baseY;

    private int layoutHeight;

    /**
     * When set, layout leaves the current position alone on that axis.
     */
    private boolean autoX, autoY;

    /**
     * The content origin is the current position plus the left and top margins. It is refreshed on
     * every move.
     */
    public int contentX, contentY;

    public int contentWidth, contentHeight;

    private int horizontalAlign;
    private int horizontalOffset;

    private int verticalAlign;
    private int verticalOffset;

    private int widthMode;
    private int widthValue;

    private int heightMode;
    private int heightValue;

    public int marginLeft;
    public int marginRight;
    public int marginTop;
    public int marginBottom;

    /**
     * Tracks x tweening.
     */
    public ValueTracker xTween = new ValueTracker();
    /**
     * Tracks y tweening.
     */
    public ValueTracker yTween = new ValueTracker();
    /**
     * Tracks height tweening.
     */
    public ValueTracker heightTween = new ValueTracker();
    /**
     * Tracks width tweening.
     */
    public ValueTracker widthTween = new ValueTracker();

    public int colorKey = 0xFFFFFFFF;

    public int styleFlags = 0;

    /**
     * The off-screen image to be drawn to. The end result is then drawn to the screen.
     */
    public Image buffer = null;
    /**
     * The off-screen graphics for drawing to.
     */
    public Graphics bufferGraphics = null;

    /**
     * Determines if a fresh delegate draw is needed next render.
     */
    public boolean dirty = false;

    /**
     * Whether content drawn directly to the screen is clipped to this Widget's content area.
     */
    public boolean clipping = true;

    /**
     * Stays false until the first layout, so a first call with skipIfUnchanged still lays out.
     */
    private boolean layoutValid = false;

    public Widget(InputHandler contentDelegate, Skin renderer,
                  int originX, int originY, boolean buffered)
    {
        this.contentDelegate = contentDelegate;
        this.renderer = renderer;
        this.id = originX;
        this.style = originY;
        this.buffered = buffered;
    }

    public Widget(InputHandler contentDelegate, Skin renderer,
                  int originX, int originY, boolean buffered, boolean clipping)
    {
        this.contentDelegate = contentDelegate;
        this.renderer = renderer;
        this.id = originX;
        this.style = originY;
        this.buffered = buffered;
        this.clipping = clipping;
    }

    public Widget(InputHandler contentDelegate, Skin renderer,
                  int originX, int originY, boolean buffered,
                  int width, int height,
                  int xAlign, int xOffset,
                  int yAlign, int yOffset,
                  int widthMode, int widthValue,
                  int heightMode, int heightValue)
    {
        this.contentDelegate = contentDelegate;
        this.renderer = renderer;
        this.id = originX;
        this.style = originY;
        this.buffered = buffered;
        // buffered is assigned before the layout so the layout's buffer step sees it. The renderer
        // must already be set because layout calls it.
        this.setBoundsDefault(width, height, xAlign, xOffset, yAlign, yOffset, widthMode, widthValue, heightMode, heightValue);
    }

    public Widget(InputHandler contentDelegate, Skin renderer,
                  int originX, int originY, boolean buffered, boolean clipping,
                  int width, int height,
                  int xAlign, int xOffset,
                  int yAlign, int yOffset,
                  int widthMode, int widthValue,
                  int heightMode, int heightValue)
    {
        this.contentDelegate = contentDelegate;
        this.renderer = renderer;
        this.id = originX;
        this.style = originY;
        this.buffered = buffered;
        this.clipping = clipping;
        this.setBoundsDefault(width, height, xAlign, xOffset, yAlign, yOffset, widthMode, widthValue, heightMode, heightValue);
    }

    /**
     * Sets this Widget's delegate.
     *
     * @param d the new delegate
     */
    public final void setContentDelegate(InputHandler d)
    {
        this.contentDelegate = d;
        // A new delegate has not drawn into the buffer yet, so the next paint must redraw.
        this.dirty = true;
    }

    /**
     * Moves this widget's origin.
     *
     * @param y the new y-coordinate
     */
    public final void setState(int y)
    {
        // An equal value returns early, so it does not mark the widget dirty.
        if (style == y)
            return;

        style = y;
        dirty = true;
    }

    /**
     * Sets whether this Widget is buffered. If it is buffered the screen surface is
     * bypassed and drawn content is drawn first onto a private buffer then drawn
     * onto the screen. If it is not buffered, drawn content is drawn directly
     * onto the screen. The buffer is only kept while the settings mode is 1.
     *
     * @param set whether to set or unset buffering
     */
    public final void setActive(boolean set)
    {
        buffered = set;

        // Outside settings mode 1 the buffer is dropped, and paint then draws straight to the
        // screen because bufferGraphics is null.
        if (!set || unnamed.Settings.getInstance().mode != 1) {
            bufferGraphics = null;
            buffer = null;
            return;
        }

        if (contentWidth > 0 && contentHeight > 0)
            ensureBuffer();

        if (bufferGraphics != null)
            renderer.fillBackground(this, bufferGraphics);

        dirty = true;
    }

    /**
     * Sets a Widget's size, position, and alignment according to the layout specified by xAlign and yAlign.
     *
     * @param width   width of containing context
     * @param height  height of containing context
     * @param xcenter horizontal offset applied by the alignment
     * @param ycenter vertical offset applied by the alignment
     * @param skipIfUnchanged whether to keep the current layout when nothing has changed
     */
    public final Widget setBounds(int width, int height,
                                  int xAlign, int xcenter, int yAlign, int ycenter,
                                  int widthMode, int widthValue,
                                  int heightMode, int heightValue,
                                  boolean skipIfUnchanged)
    {
        // The true flag reaches layout as both reparent flags (see setBoundsInternal), so both
        // axes move to their base position with their tweens snapped there.
        return this.setBoundsInternal(
                width, height, xAlign, xcenter,
                yAlign, ycenter, widthMode,
                widthValue, heightMode, heightValue,
                false, true,
                0, 0,
                skipIfUnchanged);
    }

    /**
     * Sets a Widget's size, position, and alignment according to the layout specified by xAlign and yAlign.
     *
     * @param width   width of containing context
     * @param height  height of containing context
     */
    public final Widget setBoundsDefault(int width, int height,
                                         int xAlign, int xcenter, int yAlign, int ycenter,
                                         int widthMode, int widthValue,
                                         int heightMode, int heightValue)
    {
        return this.setBoundsInternal(
                width, height, xAlign, xcenter,
                yAlign, ycenter, widthMode,
                widthValue, heightMode, heightValue,
                false, true,
                0, 0,
                false);

    }

    public final Widget setBoundsAnimated(int width, int height,
                                          int xAlign, int xcenter, int yAlign, int ycenter,
                                          int widthMode, int widthValue,
                                          int heightMode, int heightValue,
                                          boolean autoX, boolean autoY, long widthDuration, long heightDuration)
    {
        return this.setBoundsInternal(
                width, height, xAlign, xcenter,
                yAlign, ycenter, widthMode,
                widthValue, heightMode, heightValue,
                autoX, autoY, widthDuration, heightDuration, false);
    }

    private Widget setBoundsInternal(int width, int height,
                                   int xAlign, int xcenter, int yAlign, int ycenter,
                                   int widthMode, int widthValue,
                                   int heightMode, int heightValue,
                                   boolean autoX, boolean autoY, long widthDuration, long heightDuration, boolean skipIfUnchanged)
    {
        // autoX is passed as the auto flag of both axes and autoY as the reparent flag of both, so
        // setBounds' (false, true) lays both axes out at once.
        return layout(width, height, xAlign, xcenter, yAlign, ycenter, widthMode, widthValue,
                heightMode, heightValue, autoX, autoY, autoX, autoY,
                widthDuration, heightDuration, skipIfUnchanged);
    }

    public final Widget layout(
            int width, int height,
            int xAlign, int xcenter,
            int yAlign, int ycenter,
            int widthMode, int widthValue,
            int heightMode, int heightValue,
            boolean autoX, boolean reparentX,
            boolean autoY, boolean reparentY,
            long widthDuration, long heightDuration,
            boolean skipIfUnchanged
    ){
        // Only the arguments stored below take part in this check. widthDuration, reparentX and
        // reparentY do not, so a call that differs only in those returns early. heightDuration is
        // compared through cacheStamp.
        if (layoutValid && skipIfUnchanged)
            if (this.layoutWidth == width && this.layoutHeight == height
                    && this.horizontalAlign == xAlign && this.horizontalOffset == xcenter
                    && this.verticalAlign == yAlign && this.verticalOffset == ycenter
                    && this.widthMode == widthMode && this.widthValue == widthValue
                    && this.heightMode == heightMode && this.heightValue == heightValue
                    && this.autoX == autoX && this.autoY == autoY
                    && this.cacheStamp == heightDuration
            ) {
                return this;
            }

        layoutValid = true;
        this.layoutWidth = width;
        this.layoutHeight = height;

        this.horizontalAlign = xAlign;
        this.horizontalOffset = xcenter;

        this.verticalAlign = yAlign;
        this.verticalOffset = ycenter;

        this.widthMode = widthMode;
        this.widthValue = widthValue;

        this.heightMode = heightMode;
        this.heightValue = heightValue;

        this.autoX = autoX;
        this.autoY = autoY;
        this.cacheStamp = heightDuration;

        // Values below 1 become 1 before margins are added.
        int newWidth = Math.max(1, widthValue);
        int newHeight = Math.max(1, heightValue);

        // may adjust dimensions according to frame type
        renderer.layout(this);

        // mode 1 takes the value as the outer size; otherwise the margins are added to it
        newWidth = (widthMode == 1 ? newWidth : (newWidth + marginLeft + marginRight));
        newHeight = (heightMode == 1 ? newHeight : (newHeight + marginTop + marginBottom));

        // For example, widthValue 100 with margins 4 and 4 gives width 108 and innerWidth 100 in
        // other modes, but width 100 and innerWidth 92 in mode 1.
        innerWidth = (newWidth - (marginLeft + marginRight));
        innerHeight = (newHeight - (marginTop + marginBottom));

        // With a duration, this.width keeps its old value and only the tween target moves. The
        // tween restarts only when its target or current value differs, so repeating the same
        // layout does not restart the animation.
        if (widthDuration > 0) {
            if (widthTween.target != newWidth
                    || widthTween.current != this.width
            ) {
                this.widthTween.setState(this.width, newWidth, widthDuration);
            }
        } else {
            this.width = newWidth;
            widthTween.setImmediate(this.width);
        }

        if (heightDuration > 0) {
            if (heightTween.target != newHeight
                    || heightTween.current != this.height
                    ) {
                this.heightTween.setState(this.height, newHeight, heightDuration);
            }
        } else {
            this.height = newHeight;
            heightTween.setImmediate(this.height);
        }

        // These are read after the tweens are set up, so any change that enforceMinHeight makes to
        // width or height is detected. The enforced size then replaces any running tween and is
        // used for alignment.
        int oldHeight = this.height;
        int oldWidth = this.width;

        renderer.enforceMinHeight(this);

        if (oldHeight != this.height) {
            newHeight = this.height;
            this.heightTween.setImmediate(this.height);
        }

        if (oldWidth != this.width) {
            newWidth = this.width;
            this.widthTween.setImmediate(this.width);
        }

        // Alignment codes not listed here leave baseX at its previous value.
        switch (xAlign) {
            case 0: // left
                baseX = xcenter;
                break;
            case 3: // center
                // For example, a container 240 wide with newWidth 100 and xcenter 0 gives baseX
                // 70.
                baseX = (width - newWidth) / 2 + xcenter;
                break;
            case 2: // right
                // For right alignment the offset is measured inward from the container's right
                // edge.
                baseX = width - newWidth - xcenter;
                break;
            case 6: // left, margin outside
                // The margin-outside variants shift by the margin so the margin lies beyond the
                // offset instead of inside it.
                baseX = xcenter - marginLeft;
                break;
            case 7: // right, margin outside
                baseX = width - newWidth - xcenter + marginRight;
                break;
        }

        switch (yAlign) {
            case 4: // top
                baseY = ycenter;
                break;
            case 3: // center
                baseY = (height - newHeight) / 2 + ycenter;
                break;
            case 5: // bottom
                baseY = height - newHeight - ycenter;
                break;
            case 8: // top, margin outside
                baseY = ycenter - marginTop;
                break;
            case 9: // bottom, margin outside
                baseY = height - newHeight - ycenter + marginBottom;
                break;
        }

        // With auto positioning the current position is kept, and only baseX records where layout
        // would place it.
        if (!autoX)
            currentX = baseX;

        if (!autoY)
            currentY = baseY;

        // The tween is snapped to the current position so that no movement animation starts from
        // the layout.
        if (reparentX)
            xTween.setImmediate(currentX);

        if (reparentY)
            yTween.setImmediate(currentY);

        contentX = currentX + marginLeft;
        contentY = currentY + marginTop;
        // This uses this.width, not newWidth, so during a size tween the content area follows the
        // tween through applyWidthTween.
        contentWidth = this.width - marginLeft - marginRight;
        contentHeight = this.height - marginTop - marginBottom;

        // A re-layout in mode 1 grows the buffer if needed, clears it and forces a content redraw.
        if (buffered && unnamed.Settings.getInstance().mode == 1) {
            ensureBuffer();

            if (bufferGraphics != null)
                renderer.fillBackground(this, bufferGraphics);

            dirty = true;
        }

        return this;
    }

    private void ensureBuffer()
    {
        // The buffer only grows, to the larger of its old and required size in each dimension. For
        // example, 100x50 with a content area of 80x60 becomes 100x60. A new image loses old
        // pixels, so callers refill the background and mark the widget dirty. Content sizes of
        // zero or less never allocate.
        if (contentWidth > 0 && contentHeight > 0 &&
                (buffer == null || buffer.getWidth() < contentWidth || buffer.getHeight() < contentHeight)
                ) {
            buffer = Image.createImage(
                    Math.max(contentWidth, buffer == null ? 0 : buffer.getWidth()),
                    Math.max(contentHeight, buffer == null ? 0 : buffer.getHeight())
            );
            bufferGraphics = buffer.getGraphics();
        }
    }

    private void refreshBuffer()
    {
        if (!buffered || unnamed.Settings.getInstance().mode != 1)
            return;

        if (contentWidth > 0 && contentHeight > 0) {
            ensureBuffer();
        }

        if (bufferGraphics != null)
            renderer.fillBackground(this, bufferGraphics);

        dirty = true;
    }

    public static void drawFrame(
                                Graphics g,
                                int x, int y,
                                int width, int height,
                                Image imgTopBottom, Image imgLeftRight,
                                int cw, int ch,
                                int offsetH, int offsetV,
                                int tw, int th) {
        drawBorderSides(g, x, y, width, height, imgTopBottom, imgLeftRight, cw, ch, offsetH, offsetV,
                tw, th, true, true, true, true);
    }

    public static void drawBorder(Graphics g, int x, int y, int width, int height,
                                  Image imgTopBottom, Image imgLeftRight, int cw, int ch,
                                  int offsetH, int offsetV, int tw, int th) {
        drawFrame(g, x, y, width, height, imgTopBottom, imgLeftRight, cw, ch, offsetH, offsetV, tw, th);
    }

    public static void drawBorderSides(
            Graphics g,
            int x, int y,
            int width, int height,
            Image imgTopBottom, Image imgLeftRight,
            int cw, int ch,
            int offsetH, int offsetV,
            int tw, int th,
            boolean left, boolean right, boolean top, boolean bottom
        ) {
        drawBorder(g, x, y, width, height, imgTopBottom, imgLeftRight, cw, ch, offsetH, offsetV,
                tw, th, left, right, top, bottom, -1);
    }

    /**
     * Draws a framed area whose frame lies inside the given rectangle.
     *
     * @param imgTopBottom source image for the frame corners
     * @param imgLeftRight source tile for the frame edges
     * @param left whether to draw the left frame edge
     * @param right whether to draw the right frame edge
     * @param top whether to draw the top frame edge
     * @param bottom whether to draw the bottom frame edge
     * @param fillColor color of fill, or negative integer for no fill
     */
    public static void drawBorder(Graphics g, int x, int y,
                                       int width, int height,
                                       Image imgTopBottom, Image imgLeftRight,
                                       int cw, int ch,
                                       int offsetH, int offsetV,
                                       int tw, int th,  // tile dimensions
                                       boolean left, boolean right, boolean top, boolean bottom,
                                       int fillColor) {

        // Each drawn side is inset by the larger of its offset and tw. For example, width 100,
        // offsetH 3 and tw 8 with both sides drawn give x + 8 and an inner width of 84. The
        // vertical inset also uses tw, and sizes are clamped at 0.
        int iterableOffsetH = left ? Math.max(offsetH, tw) : 0;
        int iterableOffsetV = top ? Math.max(offsetV, tw) : 0;
        int iterableWidth = Math.max(0, width - (right ? Math.max(offsetH, tw) : 0) - (left ? Math.max(offsetH, tw) : 0));
        int iterableHeight = Math.max(0, height - (bottom ? Math.max(offsetV, tw) : 0) - (top ? Math.max(offsetV, tw) : 0));

        drawFrame3Tiled(g, x + iterableOffsetH, y + iterableOffsetV, iterableWidth, iterableHeight,
                imgTopBottom, imgTopBottom,
                imgLeftRight,
                cw, cw, ch, ch,
                offsetH, offsetV, offsetV,
                tw, th,
                left, right, top, bottom, fillColor);
    }

    /**
     * Draws a frame on all four sides around the given area.
     */
    public static void drawFrameFull(Graphics g, int x, int y,
                                int width, int height,
                                Image imgTopBottom, Image imgLeftRight,
                                int cw, int ch,
                                int offsetH, int offsetV,
                                int tw, int th  // tile dimensions
    ) {
        drawFrameSplit(g, x, y, width, height, imgTopBottom, imgLeftRight, cw, ch, offsetH, offsetV,
                tw, th, true, true, true, true);
    }

    public static void drawBorderWithTopCorners(Graphics g, int x, int y,
                                   int width, int height,
                                   Image imgTop, Image imgBottom, Image imgCenter,
                                   int ctw, int cbw, int cth, int cbh,
                                   int offsetH, int offsetTopV, int offsetBottomV,
                                   int tw, int th  // tile dimensions
    ) {
        drawFrame3Edges(g, x, y, width, height, imgTop, imgBottom, imgCenter, ctw, cbw, cth, cbh,
                offsetH, offsetTopV, offsetBottomV, tw, th, true, true, true, true);
    }

    /**
     * Draws the selected sides of a frame around the given area, using one corner image for all corners.
     */
    public static void drawFrameSplit(Graphics g, int x, int y,
                                int width, int height,
                                Image imgTopBottom, Image imgLeftRight,
                                int cw, int ch,
                                int offsetH, int offsetV,
                                int tw, int th,  // tile dimensions
                                boolean left, boolean right, boolean top, boolean bottom
    ) {

        drawFrame3Tiled(g, x, y, width, height,
                imgTopBottom, imgTopBottom,
                imgLeftRight,
                cw, cw, ch, ch,
                offsetH, offsetV, offsetV,
                tw, th,
                left, right, top, bottom, -1);
    }

    private static void drawFrame3Edges(Graphics g, int x, int y,
                                        int width, int height,
                                        Image imgTop, Image imgBottom, Image imgCenter,
                                        int ctw, int cbw, int cth, int cbh,
                                        int offsetH, int offsetTopV, int offsetBottomV,
                                        int tw, int th,
                                        boolean left, boolean right, boolean top, boolean bottom
    ) {
        drawFrame3Tiled(g, x, y, width, height, imgTop, imgBottom, imgCenter, ctw, cbw, cth, cbh,
                offsetH, offsetTopV, offsetBottomV, tw, th, left, right, top, bottom, -1);
    }


    /**
     * The primary frame drawing routine.
     *
     * @param imgTop image for the top corners
     * @param imgBottom image for the bottom corners
     * @param imgCenter edge tile, repeated along the sides
     *
     * @param ctw main corner top width
     * @param cbw main corner bottom width
     * @param cth main corner top height
     * @param cbh main corner bottom height
     *
     * @param tw edge tile width
     * @param th edge tile height
     *
     * @param left whether left edge will be drawn
     * @param right whether right edge will be drawn
     * @param top whether top edge will be drawn
     * @param bottom whether bottom edge will be drawn
     *
     * @param fillColor color of fill, or negative integer for no fill
     */
    private static void drawFrame3Tiled(Graphics g, int x, int y,
                                       int width, int height,
                                       Image imgTop, Image imgBottom, Image imgCenter,
                                       int ctw, int cbw, int cth, int cbh,
                                       int offsetH, int offsetTopV, int offsetBottomV,
                                       int tw, int th,
                                       boolean left, boolean right, boolean top, boolean bottom,
                                       int fillColor
    ) {
        // Only non-negative values fill. Any color with the top bit set, such as an opaque 0xFF
        // alpha value, is negative and therefore also skips the fill.
        if (fillColor >= 0) {
            g.setColor(fillColor);
            g.fillRect(x, y, width, height);
        }

        // th must be non-zero, because it divides both side lengths below.
        int iterX = x;

        // ITERATIONS: how many whole tiles fit along the side
        int iter = height / th;

        int iterY = y;
        int iteR = 0;

        // LEFT AND RIGHT
        while (iteR < iter) {
            // Side tiles lie outside the rectangle: the left one ends at x and the right one
            // starts at x + width, mirrored. For example, height 50 with th 16 gives 3 full tiles
            // and a 2-pixel remainder.
            if (left) {
                g.drawRegion(imgCenter, 0, 0, tw, th,
                        Sprite.TRANS_NONE,
                        iterX - tw, iterY, 0
                );
            }

            if (right) {
                g.drawRegion(imgCenter, 0, 0, tw, th,
                        Sprite.TRANS_MIRROR,
                        iterX + width, iterY, 0
                );
            }

            ++iteR;
            iterY += th;
        }

        // remainder after full iterations
        int remaind = height - iter * th;
        // The last tile is cut to the remaining height instead of overflowing past the corner.
        if (remaind > 0) {
            if (left)
                g.drawRegion(imgCenter, 0, 0, tw, remaind,
                        Sprite.TRANS_NONE,
                        iterX - tw, iterY, 0
                );

            if (right)
                g.drawRegion(imgCenter, 0, 0, tw, remaind,
                        Sprite.TRANS_MIRROR,
                        iterX + width, iterY, 0
                );
        }

        // TOP AND BOTTOM
        iter = width / th;

        // Top and bottom reuse the same edge tile rotated a quarter turn, so a tw by th region
        // covers th pixels along x and tw pixels along y. Hence the step of th and the offset of
        // tw above and below.
        iterX = x;

        iterY = y;
        iteR = 0;

        while (iteR < iter) {
            if (top)
                g.drawRegion(imgCenter, 0, 0, tw, th,
                        Sprite.TRANS_ROT90,
                        iterX, iterY - tw, 0
                );

            if (bottom)
                g.drawRegion(imgCenter, 0, 0, tw, th,
                        Sprite.TRANS_ROT270,
                        iterX, iterY + height, 0
                );

            ++iteR;
            iterX += th;
        }

        // remainder after full iterations
        remaind = width - iter * th;
        // The rotated partial region is remaind pixels wide, so it ends exactly at x + width.
        if (remaind > 0) {
            if (top)
                g.drawRegion(imgCenter, 0, 0, tw, remaind,
                        Sprite.TRANS_ROT90,
                        iterX, iterY - tw, 0
                );

            if (bottom)
                g.drawRegion(imgCenter, 0, 0, tw, remaind,
                        Sprite.TRANS_ROT270,
                        iterX, iterY + height, 0
                );
        }

        // Corners
        int cornerInnerPadding = offsetH;

        // Corners are drawn after the edges so they cover the ends of the edge tiles. Each corner
        // is offset by offsetH horizontally and by the top or bottom vertical offset, so it
        // reaches that far into the rectangle.
        if (left && top)
            g.drawRegion(imgTop, 0, 0, ctw, cth,
                    Sprite.TRANS_NONE,
                    x - cornerInnerPadding, y - offsetTopV, 0
            );

        if (right && top)
            g.drawRegion(imgTop, 0, 0, ctw, cth,
                    Sprite.TRANS_MIRROR,
                    x + width - (ctw - cornerInnerPadding), y - offsetTopV, 0
            );

        if (right && bottom)
            g.drawRegion(imgBottom, 0, 0, cbw, cbh,
                    Sprite.TRANS_ROT180,
                    x + width - (cbw - cornerInnerPadding), y + height - (cbh - offsetBottomV), 0
            );

        if (left && bottom)
            g.drawRegion(imgBottom, 0, 0, cbw, cbh,
                    Sprite.TRANS_MIRROR_ROT180,
                    x - cornerInnerPadding, y + height - (cbh - offsetBottomV), 0);
    }

    public final void paint(Graphics g)
    {
        // The frame is drawn first, so the content is drawn over it.
        renderer.drawFrame(this, g);

        // Content is redrawn when the widget is dirty, when it is unbuffered, or always in
        // settings mode 2. A clean buffer is otherwise reused as is.
        if (contentDelegate != null && (dirty || !buffered || unnamed.Settings.getInstance().mode == 2)) {
            if (bufferGraphics == null) {

                // save previous clipping
                int clipx = 0;
                int clipy = 0;
                int clipw = 0;
                int cliph = 0;

                if (clipping) {
                    clipx = g.getClipX();
                    clipy = g.getClipY();
                    clipw = g.getClipWidth();
                    cliph = g.getClipHeight();
                }

                // save previous origin
                int originX = g.getTranslateX();
                int originY = g.getTranslateY();

                if (clipping) {
                    // The translation is cleared first because setClip takes coordinates relative
                    // to the current translation, so the clip below is in absolute screen
                    // coordinates. It replaces the caller's clip rather than intersecting with it.
                    g.translate(-g.getTranslateX(), -g.getTranslateY());  // reset origin
                    g.setClip(currentX + marginLeft, currentY + marginTop,
                            width - marginLeft - marginRight,
                            height - marginTop - marginBottom);
                }

                // translate is relative, so the current translation is subtracted to land exactly
                // on the content corner.
                g.translate(currentX + marginLeft - g.getTranslateX(), currentY + marginTop - g.getTranslateY());

                renderer.fillBackground(this, g);
                contentDelegate.drawContent(this, g);
                // Translation is restored before the clip because the saved clip values were read
                // under the caller's translation; setting the clip first would shift it by the
                // content offset.
                g.translate(originX - g.getTranslateX(), originY - g.getTranslateY());
                if (clipping) {
                    g.setClip(clipx, clipy, clipw, cliph);
                }

            } else {
                // dirty is cleared before drawing, so a delegate that sets it during drawContent
                // gets another redraw next paint.
                dirty = false;

                // The buffer can be larger than the content area after it grew, so drawing is
                // limited to the content size.
                if (bufferGraphics.getClipWidth() != contentWidth
                        || bufferGraphics.getClipHeight() != contentHeight
                ) {
                    bufferGraphics.setClip(0 , 0, contentWidth, contentHeight);
                }

                renderer.fillBackground(this, bufferGraphics);
                contentDelegate.drawContent(this, bufferGraphics);
            }
        }

        // The buffer is copied on every paint, even when no redraw happened, and only its top-left
        // content-sized region is used.
        if (bufferGraphics != null) {
            g.drawRegion(buffer, 0, 0, contentWidth, contentHeight, Sprite.TRANS_NONE,
                    currentX + marginLeft, currentY + marginTop,
                    0);
        }

        // paintContent runs after the buffer copy, so it draws over buffered content on the screen
        // graphics.
        if (contentDelegate != null) {
            contentDelegate.paintContent(this, g);
        }

        // The decoration is drawn last and sits above both the frame and the content.
        renderer.drawDecoration(this, g);
    }

    public final boolean contains(int x, int y)
    {
        // The test is half-open and excludes margins. For example, contentX 10 with contentWidth
        // 20 accepts x from 10 to 29.
        if (x < contentX || x >= contentX + contentWidth
                || y < contentY || y >= contentY + contentHeight)
            return false;

        return true;
    }

    // Kinetic scrolling state: the velocity is the time interval per one-pixel step
    private int scrollVelocityX = 0;
    private int scrollRemainderX = 0;

    private int scrollVelocityY = 0;
    private int scrollRemainderY = 0;

    public final void startScroll(int velx, int vely)
    {
        scrollVelocityX = velx;
        scrollRemainderX = 0;
        scrollVelocityY = vely;
        scrollRemainderY = 0;
    }

    public final void stopScroll()
    {
        scrollVelocityX = 0;
        scrollVelocityY = 0;
    }

    /**
     * Position tweens are applied before size tweens. Each one runs only while its target differs
     * from the live value, and each applied step notifies both listeners.
     */
    public final void update()
    {
        if (isYTweening()) {
            yTween.update(false);
            applyYTween();
        }

        if (isXTweening()) {
            xTween.update(false);
            applyXTween();
        }

        if (isWidthTweening()) {
            widthTween.update(false);
            applyWidthTween();
        }

        if (isHeightTweening()) {
            heightTween.update(false);
            applyHeightTween();
        }

        int shiftx = 0; // shift for x scrolling
        if (scrollVelocityX != 0) {

            // The remainder accumulates elapsed time times 100 and pays out one pixel per velocity
            // units. For example, with velocity 500 and deltaTime 20 it gains 2000, giving a shift
            // of 4 and a remainder of 0.
            scrollRemainderX += unnamed.GameUtil.deltaTime * 100L;

            // With a negative velocity this test always passes, because the remainder is never
            // negative. The division then yields a negative shift, for example 2000 / -500 = -4.
            // Java's % keeps the remainder's sign, so it stays non-negative.
            if (scrollRemainderX >= scrollVelocityX) {
                shiftx = scrollRemainderX / scrollVelocityX;
                scrollRemainderX = scrollRemainderX % scrollVelocityX;
            }

            // The interval grows by 0.4% per unit of deltaTime, for example 500 +
            // 500*400*20/100000 = 540. A negative interval grows in magnitude the same way, so
            // both directions slow down. Scrolling stops once the magnitude reaches 5000.
            scrollVelocityX += (scrollVelocityX * 400L * unnamed.GameUtil.deltaTime) / 100000L; // lengthen the step interval so scrolling slows down
            if (Math.abs(scrollVelocityX) >= 5000) {

                scrollVelocityX = 0;
            }
        }

        int shifty = 0; // shift for y scrolling
        if (scrollVelocityY != 0) {
            scrollRemainderY += unnamed.GameUtil.deltaTime * 100L;
            if (scrollRemainderY >= scrollVelocityY) {
                shifty = scrollRemainderY / scrollVelocityY;
                scrollRemainderY = scrollRemainderY % scrollVelocityY;
            }

            scrollVelocityY += (scrollVelocityY * 400L * unnamed.GameUtil.deltaTime) / 100000L; // lengthen the step interval so scrolling slows down
            if (Math.abs(scrollVelocityY) >= 5000) {
                scrollVelocityY = 0;
            }
        }

        // onScroll is called only on frames where at least one whole pixel was accumulated.
        if ((shiftx != 0 || shifty != 0) && contentDelegate != null) {
            contentDelegate.onScroll(this, shiftx, shifty);
        }
    }

    public final boolean isYTweening()
    {
        if (yTween.target != currentY) {
            return true;
        }

        return false;
    }

    public final void animateY(int loc1, int loc2, long time)
    {
        animateYEased(loc1, loc2, time, 0);
    }

    /**
     * Starts animation for this Widget's y movement.
     *
     * @param loc1 the starting y position
     * @param loc2 the ending y position
     * @param time length of animation in milliseconds
     * @param ambit part of the animation already elapsed, in ten-thousandths
     */
    private void animateYEased(int loc1, int loc2, long time, long ambit) {
        // ambit is in ten-thousandths of the path. For example, loc1 0, loc2 200 and ambit 2500
        // start at 50, and 1000 ms shrinks to 750. Through animateY the ambit is 0, so the start
        // is loc1.
        int wanted = (int) ((loc2 - loc1) * ambit / 10000L + loc1);

        time = (10000L - ambit) * time / 10000L;
        // The duration is at least 1, so setState is never given zero.
        if (time <= 0)
            time = 1;

        // When the start already equals the end, for example loc1 == loc2, only the end
        // notification fires and currentY is left unchanged.
        if (wanted == loc2) {
            notifyYTweenEnd();
            return;
        }

        this.currentY = wanted;

        this.contentY = currentY + marginTop;

        yTween.setState(wanted, loc2, time);

        if (layoutListener != null) {
            // The jump to the start position is reported with a delta of 0.
            layoutListener.onYMoved(this, 0);
        }

        if (contentDelegate != null) {
            contentDelegate.onYMoved(this, 0);
        }
    }

    /**
     * Ends y tweening, if it is unfinished.
     */
    public final void finishYTween()
    {
        if (isYTweening()) {
            // Snapping the tween to its target and applying it produces one final move
            // notification followed by the end notification.
            yTween.current = yTween.target;
            applyYTween();
        }
    }

    private void applyYTween()
    {
        int lastY = currentY;

        currentY = yTween.current;

        this.contentY = this.currentY + marginTop;

        if (layoutListener != null) {
            layoutListener.onYMoved(this, currentY - lastY);
        }

        if (contentDelegate != null) {
            contentDelegate.onYMoved(this, currentY - lastY);
        }

        // The end notification fires on the step that reaches the target, because isYTweening is
        // false afterwards.
        if (yTween.current == yTween.target) {
            notifyYTweenEnd();
        }
    }

    private void notifyYTweenEnd()
    {
        if (layoutListener != null) {
            layoutListener.onYTweenEnd(this);
        }

        if (contentDelegate != null) {
            contentDelegate.onYTweenEnd(this);
        }
    }

    public final void syncYTween()
    {
        yTween.setImmediate(currentY);
    }

    public final boolean isXTweening()
    {
        if (xTween.target != currentX) {
            return true;
        }

        return false;
    }

    public final void animateX(int loc1, int loc2, long time)
    {
        animateXEased(loc1, loc2, time, 0);
    }

    /**
     * Starts animation for this Widget's x movement.
     *
     * @param loc1 the starting x position
     * @param loc2 the ending x position
     * @param time length of animation in milliseconds
     * @param ambit part of the animation already elapsed, in ten-thousandths
     */
    private void animateXEased(int loc1, int loc2, long time, long ambit) {
        int wanted = (int) ((loc2 - loc1) * ambit / 10000L + loc1);

        time = (10000L - ambit) * time / 10000L;
        if (time <= 0)
            time = 1;

        if (wanted == loc2) {
            notifyXTweenEnd();
            return;
        }

        this.currentX = wanted;

        this.contentX = currentX + marginLeft;
        xTween.setState(wanted, loc2, time);

        if (layoutListener != null) {
            layoutListener.onXMoved(this);
        }

        if (contentDelegate != null) {
            contentDelegate.onXMoved(this);
        }
    }

    private void applyXTween()
    {
        // Unlike the Y path, X movement notifications carry no delta.
        currentX = xTween.current;

        this.contentX = currentX + marginLeft;

        if (layoutListener != null) {
            layoutListener.onXMoved(this);
        }

        if (contentDelegate != null) {
            contentDelegate.onXMoved(this);
        }

        if (xTween.current == xTween.target) {
            notifyXTweenEnd();
        }
    }

    private void notifyXTweenEnd()
    {
        if (layoutListener != null) {
            layoutListener.onXTweenEnd(this);
        }
        if (contentDelegate != null) {
            contentDelegate.onXTweenEnd(this);
        }
    }

    public final void syncXTween()
    {
        xTween.setImmediate(currentX);
    }

    /**
     * A widget is open when no x movement is running.
     */
    public final boolean isOpen()
    {
        return !isXTweening();
    }

    /**
     * Ends x tweening, if it is unfinished.
     */
    public final void snapToEnd()
    {
        if (isXTweening()) {
            xTween.current = xTween.target;
            applyXTween();
        }
    }

    private boolean isHeightTweening()
    {
        if (heightTween.target != height) {
            return true;
        }
        return false;
    }

    private void applyHeightTween()
    {
        int lastheight = height;

        height = heightTween.current;

        contentHeight = this.height - marginTop - marginBottom;

        // The buffer is grown and cleared only on a real change. refreshBuffer marks the widget
        // dirty so content is redrawn at the new size.
        if (this.height != lastheight) {
            refreshBuffer();
        }

        if (layoutListener != null) {
            layoutListener.onHeightChanged(this, height - lastheight);
        }

        if (contentDelegate != null) {
            contentDelegate.onHeightChanged(this, height - lastheight);
        }
    }

    private boolean isWidthTweening()
    {
        if (widthTween.target != width) {
            return true;
        }
        return false;
    }

    private void applyWidthTween()
    {
        int lastwidth = width;

        width = widthTween.current;

        contentWidth = this.width - marginLeft - marginRight;

        // The same rule as for height applies: the buffer is refreshed only when the width
        // actually changed.
        if (this.width != lastwidth) {
            refreshBuffer();
        }

        if (layoutListener != null) {
            layoutListener.onWidthChanged(this, width - lastwidth);
        }

        if (contentDelegate != null) {
            contentDelegate.onWidthChanged(this, width - lastwidth);
        }
    }
}
