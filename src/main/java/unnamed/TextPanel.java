/*
 * An Effect that draws the player and, while the field viewport is idle, a name tag under the
 * player: the rank in titleFont followed by the name, centred on screenX. Instances come from a
 * shared ObjectPool: obtain takes one and sets its position and depth, and recycle returns it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextPanel extends Effect
{
	//получакем указатель на неуничтоженую копию
	private static final ObjectPool pool;
	static {
		// The pool is seeded with a blank built by the private constructor; createEmpty builds the
		// same kind of blank.
		pool = new ObjectPool(new TextPanel((short)-1, (short)-1, (short)-1));
	}

    private TextPanel(short x, short y, short d)
    {
        super(x, y, d);
    }

    public final void paint(Graphics g)
    {
        GameClient.player.draw(g);
        if(GameClient.fieldViewport.idle)
        {
            String s = GameClient.player.name;
            // A name longer than 8 by Font2.textLength is cut to its first 8 characters.
            if(Font2.textLength(GameClient.player.name, GameClient.chatFont) > 8)
                s = GameClient.player.name.substring(0, 8);
            int j = GameClient.titleFont.width(String.valueOf(GameClient.player.rank));
            // k is the tag's left edge: screenX minus half the rank width plus the name width.
            // With screenX 100, rank width 10 and name width 30, k = 80 and the name starts at 90.
            int k = GameClient.player.screenX - (j + GameClient.charWidth * Font2.textLength(s, GameClient.chatFont)) / 2;
            GameClient.chatFont.draw(g, s, k + j, GameClient.player.screenY + 2);
            GameClient.titleFont.draw(g, String.valueOf(GameClient.player.rank), k, GameClient.player.screenY + 2);
        }
    }
	
	public final Effect createEmpty()
	{
		return new TextPanel(
			(short)-1,
			(short)-1,
			(short)-1);
	}
	
    //в кашоте будет лежать ссылка на уничтоженую копию этого объекта
	public final void recycle()
	{
		pool.release(this);
	}
	
	//получаем указатель на копию этого класса
	public static TextPanel obtain(short x, short y, short d)
	{
		TextPanel t = (TextPanel) pool.acquire();
		t.x = x;
		t.y = y;
		t.depth = d;	
		
		return t;
	}
}
