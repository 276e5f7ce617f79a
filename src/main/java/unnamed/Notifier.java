/*
 * Shared notice layer for the field screen. showTimedMessage lays out text and queues it, and the
 * head of the queue is shown in one box until its time runs out. startCounter runs a
 * once-per-second countdown in a second box; when it passes zero, updateTimers dispatches a chosen
 * action. It also keeps a list of Condition effects fed into a sorted draw list, and paints the
 * tile background either directly or from the renderer's cached image. queueLock, counterLock and
 * the listeners vector guard state touched from several threads. Nothing is counted down or drawn
 * until start is called.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Notifier
    implements InputHandler
{
    /**
     * These three names all refer to the same single object.
     */
    public static final Notifier instance = new Notifier();
    public static final Notifier notifier = instance;
    public static final Notifier display = instance;
    public boolean hidden = false;
    public int timerValue;
    public int bufferedCount;
    public boolean visible = true;
    public TouchDispatcher overlayBuffer;
    /**
     * Box ids 81 and 82 are the cases drawContent switches on.
     */
    private Widget messageBox, counterBox;
    private final Object counterLock = new Object();
    private boolean counterActive;
    private int counterValue;
    private int counterAction;
    /**
     * Time gathered towards the next one-second countdown tick.
     */
    private int counterElapsed;
    private final Object queueLock = new Object();
    /**
     * Each entry is Object[]{TextLayout2, Integer remaining time}; only the head is shown and
     * counted down.
     */
    private Vector messageQueue;
    /**
     * Forces a full repaint of the cached background on the next renderWorld.
     */
    private boolean dirty;
    private boolean started = false;
    public boolean paused = false;
    /**
     * Holds Condition effects added through addEffect and aged by updateEffects.
     */
    private final Vector listeners;
    /**
     * Set while a notice blocks the menus.
     */
    public boolean busy = false;
    /**
     * The inset of the boxes from the screen edge.
     */
    public int padding;
    /**
     * Whether boxes slide in and out.
     */
    public boolean animated;
    public boolean menuOpen;
    public boolean worldMapShown;
    public boolean compactMode;
    public static int selectedLink;


    public Notifier()
    {
        overlayBuffer = new TouchDispatcher();
        listeners = new Vector();
        messageQueue = new Vector();
        messageBox = new Widget(this, Skin.instance, 81, 7, false);
        counterBox = new Widget(this, Skin.instance, 82, 8, false, false);
        dirty = true;
    }

    public final void start()
    {
        started = true;
    }

    /**
     * Stops the countdown and drops all effects, but leaves queued messages in place.
     */
    public final void reset() {
        counterActive = false;
        dirty = true;
        synchronized(listeners) {
            listeners.removeAllElements();
        }
    }

    public final void addEffect(Condition effect)
    {
        synchronized(listeners) {
            listeners.addElement(effect);
        }
    }

    public final void refresh()
    {
        updateMessageBox();
        updateCounterBox();
    }

    /**
     * Acts only when connectionFailed is set and updateViewport reports a change; when hidden, it
     * resets the clip without scrolling.
     */
    public final void updateView(Rect view) {
        if (GameClient.connectionFailed && GameClient.renderer.updateViewport(view)) {
            GameClient.renderer.resetClip();
            if (!hidden) {
                GameClient.renderer.scrollTo(view, GameClient.mapData, GameClient.landPlots);
            }
        }
    }

    /**
     * Centers the text vertically; when right-aligned, it ends margin pixels before the right edge
     * (width 100, text 40, margin 2 → contentX + 58).
     */
    public static void drawTextInBox(Graphics g, Widget box, String str, int margin, boolean leftAlign)
    {
        if(box.clipped && box.visible) {
            int fontOff = box.contentY + (box.contentHeight - GameClient.dialogFont.height) / 2;
            int fx;
            if (leftAlign) {
                fx = box.contentX + margin;
            } else {
                int textWidth = GameClient.dialogFont.stringWidth(str);
                fx = box.contentX + (box.contentWidth - textWidth - margin);
            }
            int drawX = fx;
            GameClient.dialogFont.drawString(g, str, drawX, fontOff);
        }
    }

    /**
     * Centers the combined width of both strings, and centers each font vertically on its own
     * height.
     */
    public static void drawLabelPair(Widget box, Graphics g, String digits, String extra)
    {
        if(box.clipped && box.visible) {
            int digitWidth = GameClient.digitFont.stringWidth(digits);
            int extraWidth = GameClient.dialogFont.stringWidth(extra);
            int fontOff1 = box.contentY + (box.contentHeight - GameClient.digitFont.height) / 2;
            int fontOff2 = box.contentY + (box.contentHeight - GameClient.dialogFont.height) / 2;
            int startX = box.contentX + (box.contentWidth - (digitWidth + extraWidth)) / 2;
            GameClient.digitFont.drawString(g, digits, startX, fontOff1);
            GameClient.dialogFont.drawString(g, extra, startX + digitWidth, fontOff2);
        }
    }

    public final void startCounter(int value, int action) {
        synchronized(counterLock) {
            counterValue = value;
            counterAction = action;
            counterElapsed = 0;
            counterActive = true;
            updateCounterBox();
        }
    }

    private void drawCounter(Graphics g) {
        synchronized(counterLock) {
            if (counterActive) {
                counterBox.paint(g);
                // The label string sits 2 pixels in from the left; drawContent case 82 draws the
                // digits after it.
                Notifier.drawTextInBox(g, counterBox, "\u02e4\u02e5", 2,true);
            }
        }
    }

    private void updateCounterBox() {
        synchronized(counterLock) {
            if (!counterActive) {
                return;
            }

            String digitStr = String.valueOf(counterValue);
            // The box width is the digit width + 4 + the label width, recomputed because the
            // number of digits changes as the counter falls.
            counterBox.setBoundsDefault(GameClient.viewport.width, GameClient.viewport.height, 3, 0, 4, 0, 0,
                    GameClient.digitFont.stringWidth(digitStr) + 4 + GameClient.dialogFont.stringWidth("\u02e4\u02e5"),
                    0, GameClient.digitFont.height);
        }
    }

    public final void stopCounter() {
        synchronized(counterLock) {
            counterActive = false;
        }
    }

    private void drawMessage(Graphics g)
    {
        synchronized(queueLock) {
            if (messageQueue.size() == 0) {
                return;
            }

            messageBox.paint(g);
        }
    }

    /**
     * Counts down only the head message. The Integer is replaced rather than changed, and when
     * time runs out the next message's size is applied to the box.
     */
    private void tickMessage() {
        synchronized(queueLock) {
            if (messageQueue.size() == 0) {
                return;
            }

            Object[] entry = (Object[])messageQueue.elementAt(0);
            int remaining = ((Integer)entry[1]).intValue();
            remaining = (int)((long)remaining - GameUtil.deltaTime);
            entry[1] = new Integer(remaining);
            if (remaining <= 0) {
                messageQueue.removeElementAt(0);
                updateMessageBox();
            }
        }
    }

    /**
     * Shortens the shown message to at most 230 remaining so it leaves soon; shorter times are
     * kept.
     */
    public final void clampMessageTime() {
        synchronized(queueLock) {
            if (messageQueue.size() == 0) {
                return;
            }

            Object[] entry = (Object[])messageQueue.elementAt(0);
            int remaining = ((Integer)entry[1]).intValue();
            if (remaining > 230) {
                entry[1] = new Integer(230);
            }

        }
    }

    public final void showMessage(String msg) {
        showTimedMessage(msg, 3000);
    }

    public final void show(String msg) {
        showMessage(msg);
    }

    public final void show(String msg, int duration) {
        showTimedMessage(msg, duration);
    }

    /**
     * Lays out text outside the lock at min(200, viewport width - 30); a 176-wide screen gives
     * 146.
     */
    public final void showTimedMessage(String msg, int duration) {
        TextLayout2 layout = new TextLayout2();
        TextLayout text = new TextLayout();
        text.parse(msg, GameClient.dialogFont);
        layout.layout(text, Math.min(200, GameClient.viewport.width - 15 * 2), 1, GameClient.dialogFont);
        synchronized(queueLock) {
            messageQueue.addElement(new Object[]{layout, new Integer(duration)});
            updateMessageBox();
        }
    }

    private void updateMessageBox() {
        synchronized(queueLock) {
            if (messageQueue.size() == 0) {
                return;
            }

            Object[] entry = (Object[])messageQueue.elementAt(0);
            TextLayout2 layout = (TextLayout2)entry[0];
            // The box is sized for the head message: its widest line plus 4, and its measured
            // height.
            messageBox.setBoundsDefault(GameClient.viewport.width, GameClient.viewport.height, 3, 0, 4, GameClient.viewport.height / 2, 0, 2 + (2 + layout.maxLineWidth),
                    0, layout.measureHeight(GameClient.dialogFont));
        }
    }

    public final void paintContent(Widget box, Graphics g)
    {
    }

    /**
     * Case 81 paints the head message, and case 82 paints the counter digits after the label
     * width.
     */
    public final void drawContent(Widget box, Graphics g)
    {
        switch (box.id) {
            case 81: {
                if (messageQueue.size() == 0) {
                    return;
                }
                Object[] entry = (Object[])messageQueue.elementAt(0);
                ((TextLayout2)entry[0]).paint(g, 2, 0, box.contentWidth, box.contentHeight, 0, 0, GameClient.dialogFont);
                return;
            }
            case 82: {
                if (!counterActive) {
                    return;
                }
                int iconWidth = GameClient.dialogFont.stringWidth("\u02e4\u02e5");
                GameClient.digitFont.drawString(g, String.valueOf(counterValue), 2 + iconWidth, 0);
                break;
            }
            default:
                break;
        }
    }

    public final void markDirty() {
        dirty = true;
    }

    /**
     * Either draws the tiles for the camera straight onto g, or refreshes and blits the renderer's
     * cached image, depending on GameClient.sound and the Settings mode.
     */
    public final void renderWorld(Graphics g, Rect cam)
    {
        boolean redraw = false;
        if (GameClient.sound || Settings.getInstance().mode != 1) {
            GameClient.renderer.setClipAt(cam);
            int offsetX = cam.x - GameClient.renderer.clipLeft * GameSettings.gridWidth;
            int offsetY = cam.y - GameClient.renderer.clipTop * GameSettings.gridHeight;
            int translateX = g.getTranslateX();
            int translateY = g.getTranslateY();
            // Cancels the current translation and shifts so the tile at clipLeft, clipTop lands at
            // the camera's offset; the next translate undoes this.
            g.translate(-translateX - offsetX, -translateY - offsetY);
            try {
                GameClient.renderer.drawTiles(g, GameClient.mapData, GameClient.landPlots, GameClient.renderer.clipLeft, GameClient.renderer.clipTop, GameClient.renderer.clipRight, GameClient.renderer.clipBottom);
            } catch (Exception e) {
                e.printStackTrace();
            }
            g.translate(translateX + offsetX, translateY + offsetY);
        } else {
            // Unmarks everything, marks only animated tiles and overlays whose frame changed, and
            // repaints them; markAll(true) then makes a dirty request repaint everything.
            GameClient.renderer.markAll(false);
            int i;
            int count = GameClient.landPlots.length;

            for(i = 0; i < count; ++i) {
                if (GameClient.landPlots[i].config.frameCount > 1 && GameClient.landPlots[i].config.frameChanged) {
                    redraw = true;
                    GameClient.landPlots[i].config.frameChanged = false;
                    GameClient.renderer.markTiles(i, GameClient.mapData);
                }
            }

            count = GameClient.fieldIndices.length;

            for(i = 0; i < count; ++i) {
                int index = GameClient.fieldIndices[i];
                if (GameClient.decorations[index].layout.frameCount > 1 && GameClient.decorations[index].layout.frameChanged) {
                    redraw = true;
                    GameClient.decorations[index].layout.frameChanged = false;
                    GameClient.renderer.markOverlays(index, GameClient.mapData);
                }
            }

            if (redraw) {
                GameClient.renderer.paintFrame(GameClient.mapData, GameClient.landPlots);
            }

            GameClient.renderer.markAll(true);
            if (dirty) {
                dirty = false;
                GameClient.renderer.paintFrame(GameClient.mapData, GameClient.landPlots);
            }

            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            // Restricts drawing to the camera size while blitting the cached image, then restores
            // the caller's clip.
            g.setClip(0, 0, cam.width, cam.height);
            GameClient.renderer.scrollTo(cam, GameClient.mapData, GameClient.landPlots);
            int offsetX = cam.x - GameClient.renderer.clipLeft * GameSettings.gridWidth;
            int offsetY = cam.y - GameClient.renderer.clipTop * GameSettings.gridHeight;
            g.drawImage(GameClient.renderer.activeImage, -offsetX, -offsetY, 0);
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }

    }

    public static void renderView(Graphics g, Rect cam)
    {
        WorldRenderer.instance.draw(g, cam);
    }

    public final void renderOverlay(Graphics g)
    {
        if (!started) {
            return;
        }

        drawCounter(g);
        drawMessage(g);
        WorldRenderer.instance.drawOverlay(g);
    }

    /**
     * Walks backwards so removing an element does not skip the next one; a finished effect is
     * still inserted this one last time.
     */
    public final void updateEffects(SortedNodeList list) {
        synchronized(listeners) {
            for (int i = listeners.size() - 1;i >= 0;i--) {
                Condition effect = (Condition)listeners.elementAt(i);
                if (effect.check((int)GameUtil.deltaTime)) {
                    listeners.removeElementAt(i);
                }
                list.insertSorted(effect);
            }
        }
    }

    public final void onPointerPressed(Widget box, int i, int j)
    {
    }

    public final void onScroll(Widget box, int deltaX, int deltaY)
    {
    }

    public final void onPointerTapped(Widget box, int i, int j)
    {
    }

    public final void onPointerEvent(Widget box, int btnId, int x, boolean released)
    {
    }

    public final void onYMoved(Widget box, int keyCode)
    {
    }

    public final void onFling(Widget box, int deltaX, int deltaY)
    {
    }

    public final void onHeightChanged(Widget box, int count)
    {
    }

    public final void onWidthChanged(Widget box, int keyId)
    {
    }

    public final void onYTweenEnd(Widget box)
    {
    }

    public final void onXMoved(Widget box)
    {
    }

    public final void onXTweenEnd(Widget box)
    {
    }

    public final void onFocusLost(Widget box)
    {
    }

    public static void clearView(Rect view)
    {
        view.update();
    }

    /**
     * Reloads fonts, then animated tile configs and active decorations, then the world renderer,
     * then skills.
     */
    public static void reloadAssets(Rect view) {
        GameClient.chatFont.reload();
        if (GameClient.dialogFont != null) {
            GameClient.dialogFont.reload();
        }

        int i;
        for(i = 0; i < GameClient.landPlots.length; ++i) {
            if (GameClient.landPlots[i].config.frameCount > 1) {
                GameClient.landPlots[i].config.update();
            }
        }

        for(i = 0; i < GameClient.decorations.length; ++i) {
            if (GameClient.decorations[i].active) {
                GameClient.decorations[i].layout.update();
            }
        }

        WorldRenderer.instance.reload(view);

        for(i = 0; i < GameClient.skills.length; ++i) {
            GameClient.skills[i].reload();
        }
    }

    public final void onDragRegion(Widget widget, int i, int j, int k, int l)
    {
    }

    public final void onPointerReleased(Widget widget)
    {
    }

    public final void onActivate(Widget widget)
    {
    }

    /**
     * The per-frame look of the field screen: lays the message and countdown boxes out for what
     * they show (GameCanvas counts them down each frame).
     */
    public static void poll()
    {
        instance.refresh();
    }

    /**
     * Shows or hides the notifier; MessageScreen.close reads the flag.
     */
    public static void show(boolean shown)
    {
        instance.visible = shown;
    }

    /**
     * Drops every queued message, the one shown included.
     */
    public final void dismiss()
    {
        synchronized(queueLock) {
            messageQueue.removeAllElements();
            updateMessageBox();
        }
    }

    /**
     * Messages and the countdown each run in their own try, so a failure in one does not stop the
     * other.
     */
    public final void updateTimers()
    {
        if (!started) {
            return;
        }

        try {
            tickMessage();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            int action = -1;
            synchronized(counterLock) {
                // The countdown runs only while a menu is open.
                if (counterActive && ChatInput.instance.currentMenu != null) {
                    counterElapsed = (int)((long)counterElapsed + GameUtil.deltaTime);

                    // one tick per elapsed second
                    while (counterElapsed >= 1000 && counterActive) {
                        --counterValue;
                        if (counterValue < 0) {
                            counterValue = 0;
                            counterActive = false;
                            action = counterAction;
                        }

                        counterElapsed -= 1000;
                    }
                }
            }

            // The action is dispatched outside counterLock.
            if (action < 0) {
                return;
            }

            // Action 1 dispatches 1 if the player won and 0 otherwise; 4 dispatches 0, 5
            // dispatches 2, 6 dispatches 1, 8 signs in again, and any other value does nothing.
            switch(action) {
                case 1:
                    if (BattleScreen.playerWon) {
                        ChatInput.instance.dispatch(1);
                        break;
                    }

                    ChatInput.instance.dispatch(0);
                    break;
                case 4:
                    ChatInput.instance.dispatch(0);
                    break;
                case 5:
                    ChatInput.instance.dispatch(2);
                    break;
                case 6:
                    ChatInput.instance.dispatch(1);
                    break;
                case 8:
                    GameClient.signIn((String)null);
                    return;
                default:
                    return;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
