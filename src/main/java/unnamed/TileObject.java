package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Pooled tile drawable; instances come from obtain and go back through release.
 */
public final class TileObject extends Effect
{
  /**
   * The pool is given a prototype; createEmpty makes further instances with every field -1.
   */
  private static final ObjectPool pool = new ObjectPool(new TileObject((short)-1, (short)-1, (short)-1, (short)-1));
  public short tileIndex;

  private TileObject(short x, short y, short z, short tileIndex)
  {
    super(x, y, z);
    this.tileIndex = tileIndex;
  }

  public final void draw(Graphics g)
  {
    GameClient.enemyData.entries[this.tileIndex].draw(g, GameClient.fieldViewport.offset);
  }

  public final Effect createEmpty()
  {
    return new TileObject((short)-1, (short)-1, (short)-1, (short)-1);
  }

  public final void release()
  {
    pool.release(this);
  }

  /**
   * Every field is overwritten because a pooled object still holds its previous values.
   */
  public static TileObject obtain(short x, short y, short z, short tileIndex) {
    TileObject result = (TileObject)pool.acquire();
    result.xPos = x;
    result.yPos = y;
    result.zPos = z;
    result.tileIndex = tileIndex;
    return result;
  }
}
