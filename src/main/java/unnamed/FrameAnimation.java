/*
 * Plays an AnimSprite once as a Condition: check adds the frame delta to the elapsed time until
 * the sprite reports it has finished, then returns true so its owner can drop it. paint draws the
 * frame for the current elapsed time at x, y.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class FrameAnimation extends Condition
{
    private int elapsed;
    private AnimSprite sprite;
    public FrameAnimation(short x, short y, short scale, AnimSprite sprite)
    {
        super(x, y, scale);
        elapsed = 0;
        this.sprite = sprite;
    }

    public final boolean check(int dt)
    {
        if (sprite.isFinished(elapsed)) {
            return true;
        }
        else {
            elapsed += dt;
            return false;
        }
    }

    public final void paint(Graphics g)
    {
        sprite.drawTimed(g, elapsed, false, x, y, false);
    }

    /**
     * Returns a blank instance with -1 coordinates and no sprite.
     */
    public final Effect createEmpty()
    {
        return new FrameAnimation((short)-1, (short)-1, (short)-1, null);
    }

    public final void recycle()
    {
    }
}
