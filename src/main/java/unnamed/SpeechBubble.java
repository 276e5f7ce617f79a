package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image shown beside a battle unit at a fixed offset from it. A popup also rises by risePx
 * over its lifetime; both expire after Area.popupDuration.
 */
public final class SpeechBubble
{
    private Image image;
    private int x;
    private int y;
    private int risePx;
    private int age;

    public SpeechBubble(Image image, int x, int y)
    {
        // The four-argument form takes y before x, so the arguments are passed to it in that
        // order.
        this(image, y, x, 0);
    }

    /**
     * Takes y before x, unlike the three-argument form; risePx 0 gives a bubble that stays in
     * place.
     */
    public SpeechBubble(Image image, int y, int x, int risePx)
    {
        this.image = image;
        this.x = x;
        this.y = y;
        this.risePx = risePx;
        this.age = 0;
    }

    /**
     * Advances the age; true once the lifetime is over.
     */
    public final boolean update(int dt)
    {
        age += dt;
        return age >= Area.popupDuration;
    }

    public final void draw(Graphics g, int tx, int ty)
    {
        int rise = 0;
        if (risePx != 0) {
            // Age is capped at the lifetime, so the rise stops at risePx: halfway through, a
            // risePx of 20 gives 10.
            rise = risePx * Math.min(age, Area.popupDuration) / Area.popupDuration;
        }
        g.drawImage(image, tx + x, ty + y - rise, 0);
    }
}
