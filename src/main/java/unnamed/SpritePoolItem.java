/*
 * Draws one decoration image as a pooled Effect. obtain takes an instance from the shared pool and
 * sets its position, depth and decoration index. paint draws the GameClient.decorations entry,
 * shifted left by halfWidth and up by originX. recycle hands the instance back to the pool.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SpritePoolItem extends Effect {

    /**
     * The pool is seeded with a blank instance whose fields are all -1; createEmpty supplies more
     * blank instances of the same kind.
     */
    private static final ObjectPool pool = new ObjectPool(new SpritePoolItem((short) -1, (short) -1, (short) -1, (short) -1));

    private short frameIndex;

    private SpritePoolItem(short x, short y, short z, short frameIndex) {
        super(x, y, z);
        this.frameIndex = frameIndex;
    }

    /**
     * frameIndex must be a valid index into GameClient.decorations, as set through obtain, before
     * paint runs.
     */
    public final void paint(final Graphics graphics) {
        MapState mapState;
        ((mapState = GameClient.decorations[this.frameIndex]).layout).draw(graphics, super.x - mapState.halfWidth, super.y - mapState.originX);
    }

    @Override
    public final Effect createEmpty() {
        return new SpritePoolItem((short) -1, (short) -1, (short) -1, (short) -1);
    }

    @Override
    public final void recycle() {
        SpritePoolItem.pool.release(this);
    }

    // Reuses a pooled instance instead of allocating a new one per use.
    public static SpritePoolItem obtain(short x, short y, short z, short frameIndex) {
        final SpritePoolItem item = (SpritePoolItem) SpritePoolItem.pool.acquire();
        item.x = x;
        item.y = y;
        item.depth = z;
        item.frameIndex = frameIndex;
        return item;
    }

}
