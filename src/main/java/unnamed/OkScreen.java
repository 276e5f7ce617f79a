/*
 * Shows a single confirm screen on top of the KeyRepeater base. Closing it, whether by the close
 * hook, a refresh, a finish or activating widget 12, queues event 17 to the controller's current
 * callback and its listener, whichever are set. clearRepeatFlags instead closes the top screen,
 * queues event 18 to the same targets, then rebuilds the slider widgets through onEnter. onEnter
 * also runs after every onPointer call, so the sliders always match the controller's current
 * origin and area.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class OkScreen
    extends KeyRepeater
    implements InputHandler
{

    public OkScreen(ScreenController controller, Object parentCallback)
    {
        super(controller, parentCallback);
    }

    /**
     * The screen reports no item width and is never active.
     */
    public int getItemWidth(int param1)
    {
        return 0;
    }

    public boolean isActive()
    {
        return false;
    }

    public void onClose()
    {
        super.onClose();
        // Each of the two targets is checked separately, so one event 17 is queued to each target
        // that is set.
        if (controller.currentCallback != null)
            controller.queueEvent(controller.currentCallback, 17, null);
        if (controller.listener != null)
            controller.queueEvent(controller.listener, 17, null);
    }

    public void onRefresh()
    {
        // Refresh and finish both end in onClose, so they queue event 17 as well, after the base
        // class has handled them.
        super.onRefresh();
        onClose();
    }

    public void onFinish()
    {
        super.onFinish();
        onClose();
    }

    public void onActivate(Widget widget)
    {
        switch (widget.id)
        {
        case 12:
            onClose();
            break;
        }
    }

    public void onDragRegion(Widget widget, int x, int y, int w, int h)
    {
    }

    public void onScroll(Widget widget, int x, int y)
    {
    }

    public void onPointerPressed(Widget widget, int x, int y)
    {
    }

    public void onFling(Widget widget, int x, int y)
    {
    }

    public void onPointerTapped(Widget widget, int x, int y)
    {
    }

    public void onPointerEvent(Widget widget, int x, int y, boolean dragging)
    {
    }

    public void onYMoved(Widget widget, int delta)
    {
    }

    public void onYTweenEnd(Widget widget)
    {
    }

    public void onFocusLost(Widget widget)
    {
    }

    public void onXMoved(Widget widget)
    {
    }

    public void onXTweenEnd(Widget widget)
    {
    }

    public void onHeightChanged(Widget widget, int a)
    {
    }

    public void onWidthChanged(Widget widget, int a)
    {
    }

    public void drawContent(Widget widget, Graphics g)
    {
        ScreenController.drawSliderLabel(widget, g, "", "", "\u0292\u0293OK", controller.area, controller.minPos);
    }

    public void paintContent(Widget widget, Graphics g)
    {
    }

    /**
     * Order matters: the top screen is closed and event 18 is queued before the controller
     * refreshes, and the sliders are rebuilt before updateState runs.
     */
    public void clearRepeatFlags()
    {
        super.clearRepeatFlags();
        controller.closeTop();
        if (controller.currentCallback != null)
            controller.queueEvent(controller.currentCallback, 18, null);
        if (controller.listener != null)
            controller.queueEvent(controller.listener, 18, null);
        controller.refresh();
        onEnter();
        controller.updateState();
    }

    public void onEnter()
    {
        // The effect state is cleared first, so the sliders from the previous layout are not kept
        // alongside the new ones.
        effectState.clear();
        ScreenController.addSliders(true, effectState, this, controller.originX, controller.originY, controller.area, controller.minPos);
        // The left slider's content drawing is routed back to drawContent here.
        controller.leftSlider.setContentDelegate(this);
    }

    public void onPointer(int x, int y)
    {
        super.onPointer(x, y);
        onEnter();
    }

    public void onPointerReleased(Widget widget)
    {
    }
}
