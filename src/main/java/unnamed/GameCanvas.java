/*
 * Runs the game's main loop on a canvas. Input callbacks turn pointer and key events into small
 * int arrays on a shared queue. Each frame, the loop thread swaps that queue out and dispatches it
 * to the overlay scene if one is set, otherwise to the current scene. Scene changes made through
 * the setters take effect at the next frame, where replaced scenes get suspend() and a newly
 * targeted one gets onShow(). Drawing goes either into GameUtil's off-screen buffer, which paint()
 * copies to the screen, or, in compact UI or settings mode 2, straight onto the screen Graphics
 * inside paint(). Separate locks guard the scenes, the queue with key state, painting and pending
 * resizes, because canvas callbacks can run alongside the loop thread.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends ThreadedCanvas {
    /**
     * Indexed by press action code (6 to 19, from pressCodeFor) and true while that key is down,
     * so auto-repeats can be told from first presses and a release is reported only after a
     * recorded press.
     */
    private boolean[] keyStates;
    /**
     * True between a queued pointer press and its release; drags and releases arriving without it
     * are dropped, which is how clearInputState cancels a gesture in progress.
     */
    private boolean pointerHeld;
    /**
     * Held both by paint() and by the drawing in paintScenes, so the buffer is not copied to the
     * screen while the loop thread is drawing into it.
     */
    private final Object paintLock;
    /**
     * Guards eventQueue, keyStates and pointerHeld, which the input callbacks write and the loop
     * thread reads.
     */
    private final Object queueLock;
    /**
     * Each element is an int[] whose first entry is the event code; updateScenes replaces the
     * whole Vector each frame instead of emptying it.
     */
    private Vector eventQueue;
    /**
     * Checked by runFrame after the update step: when set, the frame skips drawing and the repaint
     * wait ends early.
     */
    public boolean stopRequested;
    /**
     * While set, queued events are thrown away undelivered, paintScenes draws nothing, runFrame
     * does not repaint and paint() leaves out the debug text.
     */
    public boolean paused;
    /**
     * While set, updateScenes neither dispatches events nor calls endFrame or the notifier timers;
     * painting still runs but swallows exceptions thrown by the scenes.
     */
    public boolean frozen;
    /**
     * Set while the loading screen has been started and not yet released; the field screen fires
     * no map triggers meanwhile.
     */
    public boolean busy;
    /**
     * Set while the text input screen is open.
     */
    public boolean textInputOpen;
    /**
     * Guards the scene fields below; updateScenes and paintScenes copy them under this lock and
     * then use the copies unlocked.
     */
    private final Object sceneLock;
    /**
     * When true, both scene setters refuse every change and return false.
     */
    private boolean transitionLocked;
    private Listener currentScene;
    private Listener overlayScene;
    /**
     * First scene replaced since the last frame, which updateScenes suspends once and clears; if A
     * is replaced by B and B by C before a frame runs, this stays A.
     */
    private Listener retiredScene;
    private Listener retiredOverlay;
    /**
     * Scene that received events in the previous frame; when the target differs from it, the new
     * target gets onShow().
     */
    private Listener lastScene;
    /**
     * When not empty, paint() draws it in white on a 200 by 16 black band at the top left.
     */
    public static String debugText = "";
    private final Object sizeLock;
    /**
     * -1 in both fields means no resize is waiting.
     */
    private int pendingWidth;
    private int pendingHeight;
    /**
     * Set by the setters; updateScenes clears it just before dispatch and stops dispatching as
     * soon as a handler sets it again.
     */
    private boolean sceneChanged;
    /**
     * Latches after the first painting error is reported, so later failures only print a stack
     * trace.
     */
    private boolean errorReported;
    /**
     * Frames counted in the current one-second window starting at lastFpsTime.
     */
    private int frameCounter;
    private long lastFpsTime;
    /**
     * Set by paint() to end runFrame's wait for the repaint.
     */
    private boolean frameDrawn;
    private long repaintStart;
    /**
     * In direct-draw mode, the flags of the last paintScenes request, which paint() replays with
     * the screen Graphics.
     */
    private boolean pendingOverlayPaint;
    private boolean pendingScenePaint;

    public GameCanvas() {
        keyStates = new boolean[34];
        pointerHeld = false;
        paintLock = new Object();
        queueLock = new Object();
        eventQueue = new Vector();
        stopRequested = false;
        paused = false;
        frozen = false;
        sceneLock = new Object();
        transitionLocked = false;
        currentScene = null;
        overlayScene = null;
        retiredScene = null;
        retiredOverlay = null;
        lastScene = null;
        sizeLock = new Object();
        pendingWidth = -1;
        pendingHeight = -1;
        sceneChanged = false;
        errorReported = false;
        frameCounter = 0;
        lastFpsTime = 0L;
        frameDrawn = false;
        repaintStart = -1L;
        pendingOverlayPaint = false;
        pendingScenePaint = false;
        setFullScreenMode(true);
        reset();
    }

    /**
     * Clears GameClient.isChanged and unpauses; the constructor calls it once the fields are set.
     */
    public final void reset() {
        GameClient.isChanged = false;
        paused = false;
    }

    /**
     * Only records the size; the loop applies it in applyResize on its next frame, so if two
     * changes arrive before then only the last is used.
     */
    public final void sizeChanged(int newWidth, int newHeight) {
        super.sizeChanged(newWidth, newHeight);
        synchronized (sizeLock) {
            pendingWidth = newWidth;
            pendingHeight = newHeight;
        }
    }

    public final Listener getCurrentScene() {
        synchronized (sceneLock) {
            return currentScene;
        }
    }

    /**
     * Replaces the scene that takes input when no overlay is shown; null clears it. Returns false
     * with nothing changed when transitions are locked, when the current scene's canLeave()
     * refuses, or when the scene is already current. The old scene is suspended on the next frame,
     * not here.
     */
    public final boolean setCurrentScene(Listener scene) {
        synchronized (sceneLock) {
            if (transitionLocked) {
                return false;
            }
            if (currentScene != null && !currentScene.canLeave()) {
                return false;
            }
            if (scene != currentScene) {
                sceneChanged = true;
                if (currentScene != null && retiredScene == null) {
                    retiredScene = currentScene;
                }
                currentScene = scene;
                // With an overlay up, the overlay keeps the input, so held keys and an unfinished
                // gesture stay valid; otherwise they are cleared so their releases never reach the
                // new scene.
                if (overlayScene == null) {
                    clearInputState();
                }
                return true;
            }
            return false;
        }
    }

    /**
     * Same rules as setCurrentScene, but it asks the old overlay's canLeave() and null removes the
     * overlay. It also marks the current scene as retired, so the next frame suspends it even
     * though it stays current. Input state is cleared on every change.
     */
    public final boolean setOverlayScene(Listener scene) {
        synchronized (sceneLock) {
            if (transitionLocked) {
                return false;
            }
            if (overlayScene != null && !overlayScene.canLeave()) {
                return false;
            }
            if (scene != overlayScene) {
                sceneChanged = true;
                if (currentScene != null && retiredScene == null) {
                    retiredScene = currentScene;
                }
                if (overlayScene != null && retiredOverlay == null) {
                    retiredOverlay = overlayScene;
                }
                overlayScene = scene;
                clearInputState();
                return true;
            }
            return false;
        }
    }

    /**
     * Drops events that the loop has not yet taken.
     */
    public final void clearEvents() {
        synchronized (queueLock) {
            eventQueue.removeAllElements();
        }
    }

    /**
     * Calls suspend() on whichever scenes are set; both visibility callbacks use it.
     */
    public final void pauseScenes() {
        synchronized (sceneLock) {
            if (currentScene != null) {
                currentScene.suspend();
            }
            if (overlayScene != null) {
                overlayScene.suspend();
            }
        }
    }

    /**
     * Snapshots the scenes and the queued events under their locks and then works unlocked, so
     * handlers can call the setters or new input can be queued during dispatch. Any exception is
     * reported through GameClient and ends only this frame.
     */
    private void updateScenes() {
        Vector pending;
        int[] event;
        Listener current;
        Listener overlay;
        Listener retired;
        Listener retiredOv;
        synchronized (sceneLock) {
            current = currentScene;
            overlay = overlayScene;
            retired = retiredScene;
            retiredOv = retiredOverlay;
            // Cleared here so each retired scene is suspended once.
            retiredScene = null;
            retiredOverlay = null;
        }
        synchronized (queueLock) {
            pending = eventQueue;
            // The old Vector is dispatched while callbacks add to the new one; if nothing
            // dispatches it (paused, frozen or no scene), its events are lost.
            eventQueue = new Vector();
        }
        try {
            if (retired != null) {
                retired.suspend();
            }
            if (retiredOv != null) {
                retiredOv.suspend();
            }
            long now;
            // The window restarts every 1000 ms: the counter drops to 0 and the increment below
            // makes it 1, so at 25 frames per second it climbs to 25 before resetting.
            if (((now = System.currentTimeMillis()) - lastFpsTime) >= 1000L) {
                lastFpsTime = now;
                frameCounter = 0;
            }
            frameCounter++;
            GameUtil.tick();
            if (!frozen) {
                Listener target = null;
                if (overlay != null) {
                    target = overlay;
                } else if (current != null) {
                    target = current;
                }
                // lastScene is updated even when the target is null, so a scene that comes back
                // after a gap gets onShow() again.
                if (lastScene != target && target != null) {
                    target.onShow();
                }
                lastScene = target;
                if (target != null && !paused) {
                    // Cleared before dispatch so that only a change made by one of these handlers
                    // stops the loop.
                    sceneChanged = false;
                    // Each queued event is {code} or {code, x, y}; dispatch stops once the scene changes.
                    int ei = 0;
                    while (ei < pending.size() && !sceneChanged) {
                        event = (int[]) pending.elementAt(ei);
                        // Codes 1 to 3 carry pointer coordinates, 6 to 19 are key presses and 22
                        // to 33 key releases from enqueueKey; the release codes 20, 21 and 26 have
                        // no case and reach the default branch.
                        switch (event[0]) {
                            case 1: {
                                target.pointerPressed(event[1], event[2]);
                                break;
                            }
                            case 2: {
                                target.pointerDragged(event[1], event[2]);
                                break;
                            }
                            case 3: {
                                target.pointerReleased(event[1], event[2]);
                                break;
                            }
                            case 4: {
                                target.keyPressed(event[1]);
                                break;
                            }
                            case 5: {
                                target.keyEvent(event[1], event[2]);
                                break;
                            }
                            case 6: {
                                target.onAction6();
                                break;
                            }
                            case 7: {
                                target.onAction7();
                                break;
                            }
                            case 8: {
                                target.onAction8();
                                break;
                            }
                            case 9: {
                                target.onAction9();
                                break;
                            }
                            case 10: {
                                target.onAction10();
                                break;
                            }
                            case 11: {
                                target.onAction11();
                                break;
                            }
                            case 12: {
                                target.onAction12();
                                break;
                            }
                            case 13: {
                                target.onAction13();
                                break;
                            }
                            case 14: {
                                target.onAction14();
                                break;
                            }
                            case 15: {
                                target.onAction15();
                                break;
                            }
                            case 16: {
                                target.onAction16();
                                break;
                            }
                            case 17: {
                                target.onAction17();
                                break;
                            }
                            case 18: {
                                target.onAction18();
                                break;
                            }
                            case 19: {
                                target.onAction19();
                                break;
                            }
                            case 22: {
                                target.onAction22();
                                break;
                            }
                            case 23: {
                                target.onAction23();
                                break;
                            }
                            case 24: {
                                target.onAction24();
                                break;
                            }
                            case 25: {
                                target.onAction25();
                                break;
                            }
                            case 27: {
                                target.onAction27();
                                break;
                            }
                            case 28: {
                                target.onAction28();
                                break;
                            }
                            case 29: {
                                target.onAction29();
                                break;
                            }
                            case 30: {
                                target.onAction30();
                                break;
                            }
                            case 31: {
                                target.onAction31();
                                break;
                            }
                            case 32: {
                                target.onAction32();
                                break;
                            }
                            case 33: {
                                target.onAction33();
                                break;
                            }
                            default:
                                break;
                        }
                        ++ei;
                    }
                }
                // Runs for both scenes whenever not frozen, even while paused or with an empty
                // queue.
                if (current != null) {
                    current.endFrame();
                }
                if (overlay != null) {
                    overlay.endFrame();
                }
                Notifier.instance.updateTimers();
            }
            return;
        } catch (Exception ex) {
            GameClient.reportError("Error in Functional all", true, false, ex);
            GameClient.reportError("Error in Functional " + BattleScreen.slotLabels + " " + BattleScreen.debugStep + ex.toString() + this.describeScenes() + " " + SpatialGrid.lastStep, true, true, ex);
            return;
        }
    }

    /**
     * Draws the current scene, then the overlay, then the notifier layer, then the loading
     * progress on top, each only when its flag asks. In buffer mode this happens on the loop
     * thread into GameUtil.bufferGraphics. In direct mode a call without ext only stores the flags
     * for paint().
     */
    private void paintScenes(boolean paintLoading, boolean paintScenes, Graphics ext) {
        // When drawing directly on the screen, only remember the request; paint() does the drawing.
        if ((GameClient.compactUi || Settings.getInstance().mode == 2) && ext == null) {
            pendingOverlayPaint = paintLoading;
            pendingScenePaint = paintScenes;
            return;
        }
        Settings.getInstance();
        if (paused) {
            return;
        }
        Graphics g = (GameClient.compactUi || Settings.getInstance().mode == 2) && ext != null ? ext : GameUtil.bufferGraphics;
        Listener current;
        Listener overlay;
        synchronized (sceneLock) {
            current = currentScene;
            overlay = overlayScene;
        }
        try {
            synchronized (paintLock) {
                // Undoes any translation left by earlier drawing and resets the clip, so each
                // frame starts from the full-screen origin.
                g.translate(-g.getTranslateX(), -g.getTranslateY());
                g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
                if (paintScenes) {
                    boolean suppress = frozen;
                    try {
                        if (current != null) {
                            current.paint(g, suppress);
                        }
                        if (overlay != null) {
                            overlay.paint(g, suppress);
                        }
                        Notifier.instance.renderOverlay(g);
                    } catch (Exception ex) {
                        // While frozen, a failing scene paint is skipped and the loading progress
                        // still draws; otherwise the error goes to the outer handler.
                        if (!suppress) {
                            throw ex;
                        }
                    }
                }
                if (paintLoading) {
                    GameClient.loadingScreen.drawProgress(g);
                }
            }
        } catch (Exception ex) {
            Exception e = ex;
            ex.printStackTrace();
            // Only the first failure is reported, while the stack trace prints every time.
            if (!errorReported) {
                GameClient.reportError("Error in MainTh paintAll2 all", true, false, e);
                GameClient.reportError("Error in MainTh paintAll2 is " + paintLoading + " " + paintScenes + " " + e.toString() + this.describeScenes(), true, false, e);
            }
            errorReported = true;
        }
    }

    /**
     * Applies a pending resize with force set, then draws scenes and loading progress; in direct
     * mode this only stores both flags as true.
     */
    public final void redraw() {
        applyResize(true);
        paintScenes(true, true, null);
    }

    /**
     * The loop's per-frame draw, which leaves out the loading progress.
     */
    private void drawScenes() {
        paintScenes(false, true, null);
    }

    /**
     * In buffer mode it copies the off-screen image; in direct mode it replays the stored flags
     * with the screen Graphics. Holding paintLock keeps this from overlapping the loop's drawing.
     */
    public final void paint(Graphics g) {
        synchronized (paintLock) {
            if (!GameClient.compactUi && Settings.getInstance().mode != 2) {
                GameUtil.drawBuffer(g);
            } else {
                paintScenes(pendingOverlayPaint, pendingScenePaint, g);
            }
            if (paused) {
                frameDrawn = true;
                return;
            }
            if (!debugText.equals("")) {
                g.setColor(0);
                g.fillRect(0, 0, 200, 16);
                g.setColor(16777215);
                g.drawString(debugText, 0, 0, 0);
            }
            frameDrawn = true;
            return;
        }
    }

    /**
     * Used only in error reports; it reads the scene fields without sceneLock.
     */
    private String describeScenes() {
        String result = "";
        if (currentScene != null) {
            result = result + "curPFter1 = " + currentScene.getClass().toString() + "; ";
        }
        if (overlayScene != null) {
            result = result + "curPFter2 = " + overlayScene.getClass().toString() + "; ";
        }
        return result;
    }

    /**
     * Ticks GameUtil once, then loops until running clears; an exception escaping a frame is
     * reported and ends the loop.
     */
    public final void run() {
        GameUtil.tick();
        try {
            while (super.running) {
                runFrame();
            }
        } catch (Exception ex) {
            GameClient.reportError("Error in MainTh is " + ex.toString(), true, true, ex);
        }
    }

    /**
     * Resize, update, then draw, so each frame shows the state its own events produced.
     */
    private void runFrame() {
        applyResize(false);
        updateScenes();
        if (stopRequested) {
            return;
        }
        drawScenes();
        if (!paused) {
            frameDrawn = false;
            repaintStart = System.currentTimeMillis();
            repaint();
            // Wait up to a second for paint() to finish the frame.
            while (!frameDrawn && !paused && !stopRequested && (System.currentTimeMillis() - repaintStart) < 1000L) {
                Thread.yield();
                try {
                    // In mode 1 each wait spin also sleeps 5 ms instead of only yielding.
                    if (Settings.getInstance().mode == 1) {
                        Thread.sleep(5L);
                    }
                } catch (InterruptedException ex) {
                }
            }
        }
        try {
            // Mode 1 adds another 5 ms pause per frame; other modes only yield.
            if (Settings.getInstance().mode == 1) {
                Thread.sleep(5L);
            }
        } catch (InterruptedException ex) {
        }
        Thread.yield();
    }

    /**
     * Takes the size recorded by sizeChanged and resets it to -1 so it is applied once; a size
     * with either side under 1 is not applied. force is passed on to GameClient.setScreenSize.
     */
    private void applyResize(boolean force) {
        int w;
        int h;
        synchronized (sizeLock) {
            w = 0;
            h = 0;
            if (pendingWidth >= 1 && pendingHeight >= 1) {
                w = pendingWidth;
                h = pendingHeight;
                pendingWidth = -1;
                pendingHeight = -1;
            }
        }
        if (w > 0 && h > 0) {
            GameClient.setScreenSize(w, h, force);
            Settings.getInstance();
        }
    }

    /**
     * Every press is queued and marks the pointer as held, after the notifier's message time is
     * clamped.
     */
    public final void pointerPressed(int x, int y) {
        Notifier.instance.clampMessageTime();
        synchronized (queueLock) {
            pointerHeld = true;
            eventQueue.addElement(new int[]{1, x, y});
        }
    }

    public final void pointerDragged(int x, int y) {
        synchronized (queueLock) {
            if (pointerHeld) {
                eventQueue.addElement(new int[]{2, x, y});
            }
        }
    }

    public final void pointerReleased(int x, int y) {
        synchronized (queueLock) {
            if (pointerHeld) {
                eventQueue.addElement(new int[]{3, x, y});
            }
            pointerHeld = false;
        }
    }

    /**
     * Unmapped keys are ignored. Only a first press clamps the message time: pressing 2 and
     * letting it auto-repeat queues 15 each time but clamps once.
     */
    public final void keyPressed(int keyCode) {
        int action;
        if ((action = pressCodeFor(keyCode)) >= 0) {
            enqueueKey(action);
            if (!keyStates[action]) {
                Notifier.instance.clampMessageTime();
            }
            keyStates[action] = true;
        }
    }

    /**
     * Maps a key to a press action code from 6 to 19, or -1. The MIDP game action wins first: UP
     * 15, DOWN 16, LEFT 17, RIGHT 18, FIRE 19. Digit keys 2, 8, 4, 6 and 5 give the same codes; 1,
     * 3, 7, 9, 0, star and pound give 8, 9, 10, 11, 12, 6 and 7; key codes -6, -21 and -1 give 13;
     * -7, -22 and -4 give 14.
     */
    private int pressCodeFor(int keyCode) {
        int action = -1;
        switch (getGameAction(keyCode)) {
            case 1: {
                return 15;
            }
            case 2: {
                return 17;
            }
            case 5: {
                return 18;
            }
            case 6: {
                return 16;
            }
            case 8: {
                return 19;
            }
        }
        if (keyCode == -6 || keyCode == -21 || keyCode == -1) {
            action = 13;
        }
        if (keyCode == -7 || keyCode == -22 || keyCode == -4) {
            action = 14;
        }
        switch (keyCode) {
            case 49: {
                return 8;
            }
            case 50: {
                return 15;
            }
            case 52: {
                return 17;
            }
            case 56: {
                return 16;
            }
            case 55: {
                return 10;
            }
            case 57: {
                return 11;
            }
            case 51: {
                return 9;
            }
            case 42: {
                return 6;
            }
            case 48: {
                return 12;
            }
            case 35: {
                return 7;
            }
            case 53: {
                return 19;
            }
            case 54: {
                return 18;
            }
        }
        return action;
    }

    /**
     * Queues a release only if its press was recorded, so a press wiped by clearInputState is
     * never followed by a release. For example, pressing 5 queues 19, and releasing it queues 33
     * and clears keyStates[19].
     */
    public final void keyReleased(int keyCode) {
        int action;
        if ((action = releaseCodeFor(keyCode)) >= 0) {
            int pressAction;
            if (((pressAction = pressCodeFor(keyCode)) < 0) || keyStates[pressAction]) {
                enqueueKey(action);
            }
            if (pressAction >= 0) {
                keyStates[pressAction] = false;
            }
        }
    }

    /**
     * Mirrors pressCodeFor, with each release code equal to the press code plus 14: FIRE gives 19
     * + 14 = 33, and star gives 6 + 14 = 20.
     */
    private int releaseCodeFor(int keyCode) {
        int action = -1;
        switch (getGameAction(keyCode)) {
            case 1: {
                return 29;
            }
            case 2: {
                return 31;
            }
            case 5: {
                return 32;
            }
            case 6: {
                return 30;
            }
            case 8: {
                return 33;
            }
        }
        if (keyCode == -6 || keyCode == -21 || keyCode == -1) {
            action = 27;
        }
        if (keyCode == -7 || keyCode == -22 || keyCode == -4) {
            action = 28;
        }
        switch (keyCode) {
            case 49: {
                return 22;
            }
            case 50: {
                return 29;
            }
            case 52: {
                return 31;
            }
            case 56: {
                return 30;
            }
            case 55: {
                return 24;
            }
            case 57: {
                return 25;
            }
            case 51: {
                return 23;
            }
            case 42: {
                return 20;
            }
            case 48: {
                return 26;
            }
            case 35: {
                return 21;
            }
            case 53: {
                return 33;
            }
            case 54: {
                return 32;
            }
        }
        return action;
    }

    /**
     * A key event is a one-element array holding only the action code.
     */
    private void enqueueKey(int action) {
        synchronized (queueLock) {
            eventQueue.addElement(new int[]{action});
        }
    }

    /**
     * After this, key releases and pointer drags or releases are dropped until a new press is
     * seen.
     */
    public final void clearInputState() {
        synchronized (queueLock) {
            for (int i = 0; i < keyStates.length; ++i) {
                keyStates[i] = false;
            }
            pointerHeld = false;
        }
    }

    /**
     * Both showing and hiding the canvas suspend the scenes.
     */
    public final void showNotify() {
        pauseScenes();
    }

    public final void hideNotify() {
        pauseScenes();
    }
}
