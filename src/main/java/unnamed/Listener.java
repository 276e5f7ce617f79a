package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A scene of the GameCanvas: it is painted every frame and gets the queued pointer and key events.
 * The action codes are the key codes of GameCanvas: 6 '*', 7 '#', 8 '1', 9 '3', 10 '7', 11 '9',
 * 12 '0', 13 left soft key, 14 right soft key, 15 up, 16 down, 17 left, 18 right, 19 fire; a
 * release is the press code plus 14.
 */
public interface Listener
{
    boolean canLeave();

    void suspend();

    void onShow();

    void endFrame();

    void paint(Graphics g, boolean suppress);

    void pointerPressed(int x, int y);

    void pointerDragged(int x, int y);

    void pointerReleased(int x, int y);

    void keyPressed(int code);

    void keyEvent(int code, int value);

    void onAction6();

    void onAction7();

    void onAction8();

    void onAction9();

    void onAction10();

    void onAction11();

    void onAction12();

    void onAction13();

    void onAction14();

    void onAction15();

    void onAction16();

    void onAction17();

    void onAction18();

    void onAction19();

    /**
     * Releases start here: 22 is 8 + 14, the release of '1', and 33 is the release of fire (19).
     * The releases of '*', '#' and '0' (20, 21, 26) have no method.
     */
    void onAction22();

    void onAction23();

    void onAction24();

    void onAction25();

    void onAction27();

    void onAction28();

    void onAction29();

    void onAction30();

    void onAction31();

    void onAction32();

    void onAction33();
}
