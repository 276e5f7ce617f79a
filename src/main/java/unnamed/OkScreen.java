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
        // Every exit path (refresh, finish, key 12) ends here and sends event 17.
        if (controller.currentCallback != null)
            controller.queueEvent(controller.currentCallback, 17, null);
        if (controller.listener != null)
            controller.queueEvent(controller.listener, 17, null);
    }

    public void onRefresh()
    {
        super.onRefresh();
        onClose();
    }

    public void onFinish()
    {
        super.onFinish();
        onClose();
    }

    public void onKey(Widget widget)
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

    public void onPointerMove(Widget widget, int x, int y)
    {
    }

    public void onPointerPressed(Widget widget, int x, int y)
    {
    }

    public void onPointerReleased(Widget widget, int x, int y)
    {
    }

    public void onPointerTapped(Widget widget, int x, int y)
    {
    }

    public void onPointerDragged(Widget widget, int x, int y, boolean dragging)
    {
    }

    public void onScroll(Widget widget, int delta)
    {
    }

    public void onFocusGained(Widget widget)
    {
    }

    public void onFocusLost(Widget widget)
    {
    }

    public void onEnter(Widget widget)
    {
    }

    public void onExit(Widget widget)
    {
    }

    public void onAnimate(Widget widget, int a)
    {
    }

    public void onTimer(Widget widget, int a)
    {
    }

    public void paint(Widget widget, Graphics g)
    {
        ScreenController.drawLabel(widget, g, "", "", "\u0292\u0293OK", controller.area, controller.minPos);
    }

    public void paintOverlay(Widget widget, Graphics g)
    {
    }

    /**
     * The top screen is closed before event 18 is queued, and the layout is rebuilt after the
     * refresh.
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
        effectState.clear();
        ScreenController.layoutWidget(true, effectState, this, controller.originX, controller.originY, controller.area, controller.minPos);
        controller.leftSlider.attach(this);
    }

    public void onPointer(int x, int y)
    {
        super.onPointer(x, y);
        onEnter();
    }

    public void onPointerCancelled(Widget widget)
    {
    }
}
