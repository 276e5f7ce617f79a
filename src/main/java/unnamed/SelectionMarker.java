package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The frame drawn around the hovered or chosen item, tile, NPC or actor. x and y are the base
 * point; the frame spans [x - left, x + right] by [y - above, y + below]. style 2 is hover, 3 a
 * chosen item, tile or actor, 4 a chosen NPC or an actor picked by pointer.
 */
public final class SelectionMarker extends Effect {

    private int left;
    private int right;
    private int below;
    private int above;
    private int style;

    public SelectionMarker(short x, short y, short depth, int left, int right, int below, int above, int style) {
        super(x, y, depth);
        this.left = left;
        this.right = right;
        this.below = below;
        this.above = above;
        this.style = style;
    }

    public final void paint(Graphics g) {
        // Example: x=50, left=10, right=10, y=40, above=8, below=4 gives the box 40..60 by 32..44,
        // and brackets max(2, min(20, 12) / 4) = 3 px long.
        int x1 = x - left;
        int y1 = y - above;
        int x2 = x + right;
        int y2 = y + below;
        // Corner brackets a quarter of the shorter side long, at least 2 px.
        int len = Math.max(2, Math.min(x2 - x1, y2 - y1) / 4);
        // Any style other than 3 and 4, hover 2 included, gets the default color.
        switch (style) {
            case 3:
                g.setColor(16772352);
                break;
            case 4:
                g.setColor(16711680);
                break;
            default:
                g.setColor(15987688);
                break;
        }
        // Each corner draws one horizontal and one vertical stroke running inward from it. Since
        // len is at least 2, a zero-size box still gets 2 px strokes.
        g.drawLine(x1, y1, x1 + len, y1);
        g.drawLine(x1, y1, x1, y1 + len);
        g.drawLine(x2, y1, x2 - len, y1);
        g.drawLine(x2, y1, x2, y1 + len);
        g.drawLine(x1, y2, x1 + len, y2);
        g.drawLine(x1, y2, x1, y2 - len);
        g.drawLine(x2, y2, x2 - len, y2);
        g.drawLine(x2, y2, x2, y2 - len);
    }

    /**
     * A zero-size box at (-1, -1) with style 0, which paints in the default color.
     */
    public final Effect createEmpty() {
        return new SelectionMarker((short) -1, (short) -1, (short) -1, 0, 0, 0, 0, 0);
    }

    public final void recycle() {
        // Built with new for each frame, not pooled: nothing to hand back.
    }
}
