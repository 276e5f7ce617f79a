/*
 * A pooled Effect that paints the entity at tileIndex in GameClient.enemyData. obtain takes an
 * instance from the pool and sets its position, depth and index. recycle gives it back to the
 * pool, and createEmpty builds a blank instance with every field set to -1.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TileObject extends Effect
{
  private static final ObjectPool pool = new ObjectPool(new TileObject((short)-1, (short)-1, (short)-1, (short)-1));
  public short tileIndex;

  private TileObject(short x, short y, short z, short tileIndex)
  {
    super(x, y, z);
    this.tileIndex = tileIndex;
  }

  public final void paint(Graphics g)
  {
    GameClient.enemyData.entities[this.tileIndex].render(g, GameClient.fieldViewport.idle);
  }

  public final Effect createEmpty()
  {
    return new TileObject((short)-1, (short)-1, (short)-1, (short)-1);
  }

  public final void recycle()
  {
    pool.release(this);
  }

  public static TileObject obtain(short x, short y, short z, short tileIndex) {
    TileObject result = (TileObject)pool.acquire();
    result.x = x;
    result.y = y;
    result.depth = z;
    result.tileIndex = tileIndex;
    return result;
  }
}
