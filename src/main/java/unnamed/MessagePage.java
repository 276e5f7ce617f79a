/*
 * A page offering two choices on a ScreenController. It builds the controller's sliders with
 * itself as the left slider's content delegate, and draws two labels: the given ones or built-in
 * defaults. Activating widget 10 or finishing sends event 15 with true to the controller's current
 * callback and listener; widget 11 sends it with false. clearRepeatFlags closes the top page and
 * sends event 16 with no data. Most Widget callbacks are empty.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MessagePage extends KeyRepeater implements InputHandler {
    private String leftLabel;
    private String rightLabel;

    /**
     * Leaves both labels null, so drawContent uses the built-in texts.
     */
    public MessagePage(ScreenController controller, Object data) {
        super(controller, data);
        this.leftLabel = null;
        this.rightLabel = null;
    }

    public MessagePage(ScreenController controller, String leftLabel, String rightLabel, Object data) {
        super(controller, data);
        this.leftLabel = null;
        this.rightLabel = null;
        this.leftLabel = leftLabel;
        this.rightLabel = rightLabel;
    }

    /**
     * Closes the controller's top page and sends event 16 to each receiver that is set. It then
     * refreshes, rebuilds the sliders through onEnter and updates the controller state, in that
     * order.
     */
    public final void clearRepeatFlags() {
        super.clearRepeatFlags();
        super.owner.closeTop();
        if (super.owner.currentCallback != null) {
            super.owner.queueEvent(super.owner.currentCallback, 16, null);
        }
        if (super.owner.listener != null) {
            super.owner.queueEvent(super.owner.listener, 16, null);
        }
        super.owner.refresh();
        this.onEnter();
        super.owner.updateState();
    }

    /**
     * Clears the effect state before adding sliders, so repeated calls do not stack them;
     * placement uses the owner's origin, area and minPos.
     */
    public final void onEnter() {
        super.effectState.clear();
        ScreenController.addSliders(false, super.effectState, this, super.owner.originX, super.owner.originY, super.owner.area, super.owner.minPos);
        super.owner.leftSlider.setContentDelegate(this);
    }

    /**
     * Rebuilds the sliders after the base pointer handling.
     */
    public final void onPointer(int x, int y) {
        super.onPointer(x, y);
        this.onEnter();
    }

    public final boolean isActive() {
        return false;
    }

    /**
     * Reports the first choice with TRUE after the base close.
     */
    public final void onClose() {
        super.onClose();
        if (super.owner.currentCallback != null) {
            super.owner.queueEvent(super.owner.currentCallback, 15, new Boolean(true));
        }
        if (super.owner.listener != null) {
            super.owner.queueEvent(super.owner.listener, 15, new Boolean(true));
        }
    }

    /**
     * Finishing counts as the first choice, so the receivers get true.
     */
    public final void onFinish() {
        super.onFinish();
        this.onClose();
    }

    /**
     * Reports the second choice with FALSE after the base refresh.
     */
    public final void onRefresh() {
        super.onRefresh();
        if (super.owner.currentCallback != null) {
            super.owner.queueEvent(super.owner.currentCallback, 15, new Boolean(false));
        }
        if (super.owner.listener != null) {
            super.owner.queueEvent(super.owner.listener, 15, new Boolean(false));
        }
    }

    public final int getItemWidth(int index) {
        return 0;
    }

    public final void paintContent(Widget widget, Graphics g) {
    }

    public final void drawContent(Widget widget, Graphics g) {
        // A null label falls back to a built-in text.
        String left = this.leftLabel == null ? "\u0292\u0293\u0414\u0430" : this.leftLabel;
        String right = this.rightLabel == null ? "\u0294\u0295\u041d\u0435\u0442" : this.rightLabel;
        ScreenController.drawSliderLabel(widget, g, left, right, "", super.owner.area, super.owner.minPos);
    }

    public final void onYTweenEnd(Widget widget) {
    }

    public final void onXMoved(Widget widget) {
    }

    public final void onXTweenEnd(Widget widget) {
    }

    public final void onScroll(Widget widget, int x, int y) {
    }

    public final void onPointerTapped(Widget widget, int x, int y) {
    }

    public final void onPointerPressed(Widget widget, int x, int y) {
    }

    public final void onYMoved(Widget widget, int x) {
    }

    public final void onFocusLost(Widget widget) {
    }

    public final void onHeightChanged(Widget widget, int x) {
    }

    public final void onWidthChanged(Widget widget, int x) {
    }

    public final void onPointerEvent(Widget widget, int x, int y, boolean pressed) {
    }

    public final void onDragRegion(Widget widget, int x, int y, int ow, int oh) {
    }

    public final void onPointerReleased(Widget widget) {
    }

    public final void onFling(Widget widget, int x, int y) {
    }

    /**
     * Widget 10 picks the first choice and 11 the second; other ids do nothing.
     */
    public final void onActivate(Widget widget) {
        switch (widget.id) {
            case 10: {
                this.onClose();
                return;
            }
            case 11: {
                this.onRefresh();
            }
            default:
                break;
        }
    }

}
