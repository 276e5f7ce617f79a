/*
 * Base for drawable items positioned by x, y and depth, chained through next and prev, with
 * nextFree and pool for reuse; subclasses paint, make blank copies and recycle themselves.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Effect {

    public short x;

    public short y;

    public short depth;

    public Effect next = null;

    public Effect prev = null;

    public Effect nextFree = null;

    public ObjectPool pool = null;

    public Effect(short x, short y, short z) {
        this.x = x;
        this.y = y;
        this.depth = z;
    }

    /**
     * True when this has greater depth, or equal depth and greater x; e.g. depth 2 against 2 with
     * x 5 against 4 gives true.
     */
    public final boolean precedes(Effect e) {
        if (this.depth > e.depth || this.depth == e.depth && this.x > e.x) {
            return true;
        }

        return false;
    }

    public abstract void paint(Graphics g);

    public abstract Effect createEmpty();

    public abstract void recycle();
}
