package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The scene under the login menu (GameClient.menuScreen): it clears the screen behind the menu
 * panel, which is the overlay scene, and ticks the notifier's messages and countdown (the login
 * retry of dialog 173 runs on it). It takes no input of its own; disabled, set after a fatal
 * error, keeps it that way.
 */
public final class TitleScreen implements Listener
{
    /**
     * Disabled only after a fatal error, and nothing here clears it.
     */
    public boolean disabled = false;

    public final void show()
    {
        // Only the scene underneath changes; the menu panel is drawn as the separate overlay
        // scene.
        GameClient.canvas.setCurrentScene(this);
    }

    /**
     * Any scene may replace this one at any time, since it holds no state of its own.
     */
    public final boolean canLeave()
    {
        return true;
    }

    public final void suspend()
    {
    }

    public final void onShow()
    {
    }

    public final void endFrame()
    {
        // Ticks the notifier's messages and countdown each frame; the dialog 173 login retry
        // depends on this.
        Notifier.poll();
    }

    public final void paint(Graphics g, boolean suppress)
    {
        // Colour 0 is black; the whole screen is cleared because the menu panel is painted over
        // it.
        g.setColor(0);
        g.fillRect(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
    }

    /**
     * The handlers below are empty because input goes to the menu overlay, not to this scene.
     */
    public final void pointerPressed(int x, int y)
    {
    }

    public final void pointerDragged(int x, int y)
    {
    }

    public final void pointerReleased(int x, int y)
    {
    }

    public final void keyPressed(int code)
    {
    }

    public final void keyEvent(int code, int value)
    {
    }

    public final void onAction6()
    {
    }

    public final void onAction7()
    {
    }

    public final void onAction8()
    {
    }

    public final void onAction9()
    {
    }

    public final void onAction10()
    {
    }

    public final void onAction11()
    {
    }

    public final void onAction12()
    {
    }

    public final void onAction13()
    {
    }

    public final void onAction14()
    {
    }

    public final void onAction15()
    {
    }

    public final void onAction16()
    {
    }

    public final void onAction17()
    {
    }

    public final void onAction18()
    {
    }

    public final void onAction19()
    {
    }

    public final void onAction22()
    {
    }

    public final void onAction23()
    {
    }

    public final void onAction24()
    {
    }

    public final void onAction25()
    {
    }

    public final void onAction27()
    {
    }

    public final void onAction28()
    {
    }

    public final void onAction29()
    {
    }

    public final void onAction30()
    {
    }

    public final void onAction31()
    {
    }

    public final void onAction32()
    {
    }

    public final void onAction33()
    {
    }
}
