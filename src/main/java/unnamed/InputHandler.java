/*
 * Lets a Widget hand its drawing and its movement, size and pointer notifications to another
 * object; each callback gets the widget itself, so one handler can tell which widget called, plus
 * the offsets, sizes, pointer position or fling velocity of the event.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Draws a widget's content and receives its movement, size and pointer notifications.
 */
public interface InputHandler
{
    void drawContent(Widget w, Graphics g);

    void paintContent(Widget w, Graphics g);

    void onScroll(Widget w, int dx, int dy);

    /**
     * onYMoved carries the step dy, while onYTweenEnd carries no amount and only marks that the
     * movement has ended.
     */
    void onYMoved(Widget w, int dy);

    void onYTweenEnd(Widget w);

    void onXMoved(Widget w);

    void onXTweenEnd(Widget w);

    void onHeightChanged(Widget w, int dh);

    void onWidthChanged(Widget w, int dw);

    void onPointerEvent(Widget w, int x, int y, boolean press);

    void onFocusLost(Widget w);

    void onDragRegion(Widget w, int dx, int dy, int x, int y);

    void onPointerPressed(Widget w, int x, int y);

    void onPointerReleased(Widget w);

    void onFling(Widget w, int vx, int vy);

    void onActivate(Widget w);

    void onPointerTapped(Widget w, int x, int y);
}
