package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SpriteItem extends Effect
{
	//получакем указатель на неуничтоженую копию
	private static final ObjectPool pool;
	static {
		// The seed instance has no sheet; obtain() must always be given one, or paint() will hit a
		// null sprite.
		pool = new ObjectPool(new SpriteItem((short)-1, (short)-1, (short)-1, null));
	}

    public SpriteSheet sprite;

    private SpriteItem(short x, short y, short d, SpriteSheet sheet)
    {
        super(x, y, d);
        sprite = sheet;
    }

    public final void paint(Graphics g)
    {
        // The sprite is anchored by its bottom edge at (x, y), so y marks the base rather than the
        // top.
        sprite.drawBottomAligned(g, x, y, 0);
    }
	
	public final Effect createEmpty()
	{
		return new SpriteItem(
			(short)-1,
			(short)-1,
			(short)-1,
			null);
	}
	
    //в кашоте будет лежать ссылка на уничтоженую копию этого объекта
	public final void recycle()
	{
		pool.release(this);
	}
	
	//получаем указатель на копию этого класса
	public static SpriteItem obtain(short x, short y, short d, SpriteSheet sheet)
	{
		SpriteItem s = (SpriteItem) pool.acquire();
		s.x = x;
		s.y = y;
		s.depth = d;
		
		// The sheet is reassigned on each reuse so a recycled item does not draw the previous
		// sprite.
		s.sprite = sheet;
		return s;
	}
}
