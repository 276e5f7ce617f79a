/*
 * Runs the game's field screen: endFrame advances one tick and paint draws it. A tick pulls in
 * messages and cross-thread requests, moves the player by joystick, touch drag or tapped path
 * according to GameClient.layoutMode, and advances the other actors. It then rebuilds the sorted
 * scene list that paint draws in world coordinates, fires portals, talks and upgrade requests, and
 * lays out the HUD. The HUD widgets call back into paintContent, drawContent, onActivate and the
 * pointer handlers, each of which switches on the widget id. State crosses threads through
 * pendingLock, commandLock, the per-actor locks and the swapped pair sprites/spritesBack.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Serves both as the listener of every HUD widget (the callbacks keyed by widget id) and as the
 * scene's input handler (raw key and pointer events, which mostly go on to the overlay buffer).
 */
public final class MapScreen implements Listener, InputHandler {

    /**
     * Per delta slot, a pair of multipliers that addDelta applies to the label's width and the
     * font height and then halves. {-1, -2} shifts a label left by half its width, centring it on
     * the player's x, and up by one font height.
     */
    public static final int[][] LABEL_ANCHORS = {{-1, -2}, {-1, -2}, {-1, -2}, {-1, -2}, {-1, -2}, {-1, -2}, {-1, -2}, {-1, -2}};
    /**
     * Map-object indices queued by queueItem, possibly from another thread. processEvents swaps
     * the whole Vector out under pendingLock and handles the entries outside the lock.
     */
    private Vector pendingShorts = new Vector();
    private final Object pendingLock = new Object();
    /**
     * Takes enterScreen's resume flag and gates tickRecorder in endFrame, so player steps are
     * sampled only while it is true.
     */
    public static boolean visible = true;
    /**
     * Request flags read by processEvents, in the order restart, exit, quit. Each is handled on
     * the next tick that is not skipped and ends that tick early. reloadRequested is only passed
     * to GameClient.loadBattleInfo along with an exit and is then cleared.
     */
    public static boolean exitRequested = false;
    public static boolean restartRequested = false;
    public static boolean quitRequested = false;
    public static boolean reloadRequested = false;
    /**
     * While true, processEvents ends every tick early and paint draws the loading screen on top.
     * It is set when a portal is used and cleared by a restart.
     */
    public boolean loadingShown = false;

    /**
     * Latch that makes GameClient.worldMap.open run once each time Notifier's world map comes up
     * rather than on every frame. paint clears it on any frame where the world map is not shown.
     */
    private boolean worldMapOpened = false;
    public boolean extraFlag = false;
    public boolean leaving = false;
    public boolean closing = false;
    /**
     * Double-buffered actor lists. updateActors walks sprites while spritesBack is filled
     * elsewhere. When swapSprites is set, processEvents exchanges the two references and clears
     * both flags, and updateActors sets spritesSwapped again after its pass over the new list.
     */
    public static Vector sprites = new Vector();
    public static Vector spritesBack = new Vector();
    public static boolean swapSprites = false;
    public static boolean spritesSwapped = false;
    /**
     * When set, the next tick that is not skipped empties both actor lists and the recorded steps
     * under commandLock and then clears the flag. resetState sets it again for each new map.
     */
    public static boolean firstFrame = true;
    /**
     * Tile coordinates of up to 100 actors, gathered by updateActors each tick. drawContent plots
     * the first shortCount of them on the minimap.
     */
    public static int shortCount = 0;
    private short[][] pointBuffer = new short[100][2];

    /**
     * Player positions sampled about once a second by tickRecorder. flushSteps moves the list into
     * finishedCommands and starts a new one; both steps run under commandLock. commandTimer counts
     * the milliseconds since the last sample.
     */
    public static Vector recordedCommands = new Vector();
    public static Vector finishedCommands = new Vector();
    public static int commandTimer = 0;

    public static final Object commandLock = new Object();

    public int originY = 0;
    public int originX = 0;
    private long lastTick = -1L;
    private long frameTimer;
    private int frameCounter;
    /**
     * The actor picked by a press on the map in modes 0 and 1. Only its id is set at the press;
     * updateActors fills in the Actor object when it meets that id, and markerFor turns the result
     * into the selection marker.
     */
    public TargetState pointer = new TargetState();
    /**
     * Milliseconds accumulated toward the next ambient spawn roll in updateTimers.
     */
    public int scrollTimer;

    /**
     * Blink state of four HUD icons: close, help, mail and notice. animOffsets holds the
     * milliseconds since startBlink, animActive whether each icon is shown, and animFlags the
     * blink phase drawn this frame.
     */
    public boolean animating = false;
    public int[] animOffsets = new int[4];
    public boolean[] animActive = new boolean[4];
    public boolean[] animFlags = new boolean[4];

    /**
     * State of the floating stat-change labels. moveStage 0 flies them in one by one, stage 1
     * holds them, and stage 2 flies them away one by one. moveProgress runs from 0 to 300 ms per
     * label (1000 ms for the hold), moveIndex counts the labels finished in the stage, and
     * moveSteps is the number of filled slots.
     */
    public boolean moveAnimating = false;
    public int moveProgress = 0;
    public int moveStage = 0;
    public int moveSteps = 0;
    public int moveIndex = 0;
    /**
     * Offsets from the player's position. showDeltas replaces both arrays on every call, so the +=
     * shifts applied by addDelta never pile up across calls.
     */
    public int[][] startOffsets = new int[8][2];
    public int[][] endOffsets = new int[8][2];
    public int[] labelWidths = new int[8];
    public String[] labels = new String[8];
    public String[] suffixes = new String[8];
    public boolean[] positive = new boolean[8];
    /**
     * Depth-sorted render list that endFrame rebuilds and paint draws. findPointerTarget hit-tests
     * against it, so a tap tests what was drawn last.
     */
    private SortedNodeList sceneObjects = new SortedNodeList();
    /**
     * Joystick state, in the widget's own coordinates: the anchor is the centre and the cursor is
     * the finger point. updateMovement turns the offset between them into pad keys in modes 0, 2
     * and 3.
     */
    public boolean mapPressed = false;
    public boolean cursorDragging = false;
    public int anchorX = 0;
    public int anchorY = 0;
    public int cursorX = 0;
    public int cursorY = 0;
    /**
     * cursorRadius caps how far the stick can move from the anchor and sizes the joystick widget
     * at 2*48+2 = 98 px. dragThreshold is a dead zone that is compared squared, here 400.
     */
    public int cursorRadius = 48;
    public int dragThreshold = 20;

    /**
     * Keys held by the touch drag of mode 1. They are remembered so that updateMovement can
     * release exactly the keys that stop being held.
     */
    private boolean padUpHeld = false;
    private boolean padDownHeld = false;
    private boolean padLeftHeld = false;
    private boolean padRightHeld = false;
    private boolean touchDragging = false;
    /**
     * Latest touch point in screen coordinates. updateMovement adds the viewport origin to compare
     * it with the player's world position.
     */
    private int touchStartX = 0;
    private int touchStartY = 0;
    /**
     * Set only by a press on the map in mode 1 that hits no actor. onDragRegion ignores drags in
     * mode 1 until it is set, and pointerReleased clears it.
     */
    private boolean touchPending = false;
    /**
     * True while the minimap is pressed in mode 4; updateWidgets keeps the minimap visible during
     * that time.
     */
    private boolean pointerHeld = false;

    /**
     * Per-tick picks, all cleared early in endFrame. accessory is the enemy that caught the hero
     * and colorId its index; headId is a nearby map object and bodyId the open edge the hero
     * stands on. The remaining Actor fields are nearby actors that updateActors found by role;
     * weapon is the quest target actor.
     */
    private SpriteSlot targets = new SpriteSlot();
    public InputState directionPad = new InputState();
    public PathMover selector = new PathMover();

    /**
     * HUD widgets. Their ids are the keys of the switch statements in paintContent, drawContent,
     * onActivate, the pointer callbacks and onXTweenEnd. 10017 covers the field and takes taps,
     * drags and scrolls, 10019 is the on-screen joystick, and 10015 is the minimap.
     */
    private Widget mapWidget = new Widget(this, Skin.instance, 10017, 0, false, false);
    private Widget cursorWidget = new Widget(this, Skin.instance, 10019, 0, false, false);
    private Widget headerWidget = new Widget(this, Skin.instance, 10001, 4, false, false);
    private Widget nameWidget = new Widget(this, Skin.instance, 10002, 4, false, false);
    private Widget goldWidget = new Widget(this, Skin.instance, 10003, 8, false, false);
    private Widget cityWidget = new Widget(this, Skin.instance, 10004, 8, false, false);
    private Widget dealWidget = new Widget(this, Skin.instance, 10005, 8, false, false);
    private Widget statusWidget = new Widget(this, Skin.instance, 10006, 8, false, false);
    private Widget timerWidget = new Widget(this, Skin.instance, 10007, 5, false, false);
    private Widget timerTextWidget = new Widget(this, Skin.instance, 10008, 5, false, false);
    private Widget closeWidget = new Widget(this, Skin.instance, 10010, 0, false, false);
    private Widget helpWidget = new Widget(this, Skin.instance, 10011, 0, false, false);
    private Widget mailWidget = new Widget(this, Skin.instance, 10012, 0, false, false);
    private Widget noticeWidget = new Widget(this, Skin.instance, 10013, 0, false, false);
    private Widget compassWidget = new Widget(this, Skin.instance, 10020, 0, false, false);
    private Widget listWidget = new Widget(this, Skin.instance, 10014, 0, false, false);
    private Widget countWidget = new Widget(this, Skin.instance, 10021, 0, false, false);
    private Widget bannerWidget = new Widget(this, Skin.instance, 10015, 8, false, false);
    private Widget hintWidget = new Widget(this, Skin.instance, 10016, 9, false, false);
    /**
     * Visibility goals of the widgets that slide in and out. updateWidgets compares the new goal
     * with the old one to start a tween, and onXTweenEnd applies the goal once the tween ends.
     */
    private boolean goldVisible = false;
    private boolean cityVisible = false;
    private boolean dealVisible = false;
    private boolean statusVisible = false;
    private boolean minimapVisible = false;

    /**
     * Makes this the canvas's scene and places the camera directly on the player's x and horizon
     * y. The widgets are laid out to the full viewport before the scene is set. visible takes the
     * value of resume, so steps are recorded only after a resumed entry.
     */
    public final void enterScreen(boolean resume) {
        GameClient.resetScreen();
        GameClient.canvas.reset();
        if (resume) {
            GameClient.resume();
        }
        visible = resume;
        layoutWidgets(GameClient.viewport.width, GameClient.viewport.height);
        GameClient.canvas.setCurrentScene(this);
        resetControls();
        directionPad.reset();
        Notifier.instance.updateView(GameClient.fieldViewport);
        GameClient.fieldViewport.reset();
        GameClient.fieldViewport.setPosition(GameClient.player.x, GameClient.player.horizonY());
    }

    /**
     * Clears per-map state: drag and blink state, the request flags, the render lists and the
     * queued object indices. firstFrame is set so the next tick also empties the actor lists and
     * the recorded steps. pendingShorts is emptied under pendingLock because queueItem may add to
     * it from another thread.
     */
    public final void resetState() {
        GameClient.skipFrame = false;
        resetDrag();
        for (int i = 0; i < animActive.length; i++) {
            animActive[i] = false;
        }
        exitRequested = false;
        quitRequested = false;
        restartRequested = false;
        GameClient.redraw = true;
        GameClient.player.state = 0;
        swapSprites = false;
        firstFrame = true;
        pointerHeld = false;
        Notifier.instance.reset();
        WorldRenderer.instance.clear();
        sceneObjects.clear(); // the last frame's nodes name the old map's creatures
        scrollTimer = 0;
        synchronized (pendingLock) {
            pendingShorts.removeAllElements();
        }
    }

    /**
     * Ignored unless this is the current scene; otherwise it updates the view and lays out the HUD
     * again at the new origin.
     */
    public final void onResize(int originX, int originY) {
        if (GameClient.canvas.getCurrentScene() != this) {
            return;
        }
        Notifier.instance.updateView(GameClient.fieldViewport);
        layoutWidgets(originX, originY);
    }

    /**
     * Rebuilds the overlay buffer from scratch in a fixed order: the map widget first, then the
     * HUD widgets, the joystick, and finally the sliders from ScreenController. updateWidgets then
     * gives every widget its size and place. Calling this again adds no duplicates because the
     * buffer is cleared first.
     */
    private void layoutWidgets(int originX, int originY) {
        this.originX = originX;
        this.originY = originY;
        Notifier.instance.overlayBuffer.clear();
        Notifier.instance.overlayBuffer.add(mapWidget);
        Notifier.instance.overlayBuffer.add(headerWidget);
        Notifier.instance.overlayBuffer.add(nameWidget);
        Notifier.instance.overlayBuffer.add(goldWidget);
        Notifier.instance.overlayBuffer.add(cityWidget);
        Notifier.instance.overlayBuffer.add(dealWidget);
        Notifier.instance.overlayBuffer.add(statusWidget);
        Notifier.instance.overlayBuffer.add(timerWidget);
        Notifier.instance.overlayBuffer.add(timerTextWidget);
        Notifier.instance.overlayBuffer.add(closeWidget);
        Notifier.instance.overlayBuffer.add(helpWidget);
        Notifier.instance.overlayBuffer.add(mailWidget);
        Notifier.instance.overlayBuffer.add(noticeWidget);
        Notifier.instance.overlayBuffer.add(compassWidget);
        Notifier.instance.overlayBuffer.add(listWidget);
        Notifier.instance.overlayBuffer.add(countWidget);
        Notifier.instance.overlayBuffer.add(bannerWidget);
        Notifier.instance.overlayBuffer.add(hintWidget);
        Notifier.instance.overlayBuffer.add(cursorWidget);
        ScreenController.addSliders(true, Notifier.instance.overlayBuffer, this, this.originX, this.originY, GameClient.chatFont, Notifier.instance.padding);
        updateWidgets();
    }

    /**
     * Drops every held direction and drag flag without sending key releases. directionPad's own
     * keys are cleared separately by resetControls.
     */
    private void resetDrag() {
        touchDragging = false;
        padUpHeld = false;
        padDownHeld = false;
        padLeftHeld = false;
        padRightHeld = false;
        cursorDragging = false;
        mapPressed = false;
    }

    public final void stopBlink(int index) {
        animActive[index] = false;
    }

    /**
     * For each icon except mail, an active icon blinks on for the first 500 ms of every 800 ms
     * until 2400 ms have passed, then stays lit; the close icon is hidden at that point instead.
     * Example: an offset of 1300 gives 1300 % 800 = 500, so the icon is off; 1700 gives 100, so it
     * is on. The mail icon simply mirrors GameClient.hasUnreadMail.
     */
    private void updateBlink() {
        if (!animating) {
            return;
        }
        // All flags are cleared first, so an icon that is not active is not drawn blinking.
        for (int i = 0; i < animFlags.length; i++) {
            animFlags[i] = false;
        }
        for (int i = 0; i < animActive.length; i++) {
            animOffsets[i] = (int) (animOffsets[i] + GameUtil.deltaTime);
            if (i == 2) {
                animActive[i] = GameClient.hasUnreadMail;
                animFlags[i] = GameClient.hasUnreadMail;
            } else if (animActive[i]) {
                boolean flag = false;
                if (animOffsets[i] >= 2400) {
                    flag = true;
                    if (i == 0) {
                        stopBlink(i);
                    }
                } else if (animOffsets[i] % 800 - 500 < 0) {
                    flag = true;
                }
                animFlags[i] = flag;
            }
        }
    }

    /**
     * Restarts an icon's blink from zero. During the tutorial an icon is held back at certain
     * steps: close up to step 2, help at step 3, mail at step 4 and notice at step 5. A mail blink
     * that does show marks the tutorial mail as seen and advances the tutorial.
     */
    public final void startBlink(int index) {
        animOffsets[index] = 0;
        animActive[index] = true;
        if (GameClient.tutorial) {
            if (GameClient.tutorialStep <= 2 && index == 0) {
                animActive[index] = false;
            }
            if (GameClient.tutorialStep == 3 && index == 1) {
                animActive[index] = false;
            }
            if (GameClient.tutorialStep == 4 && index == 2) {
                animActive[index] = false;
            }
            if (GameClient.tutorialStep == 5 && index == 3) {
                animActive[index] = false;
            }
        }
        if (index == 2 && GameClient.tutorial && animActive[index]) {
            GameClient.tutorialMailSeen = true;
            GameClient.advanceTutorial();
        }
        animating = true;
    }

    /**
     * May be called from any thread; the map-object index is handled on the next tick by
     * processEvents.
     */
    public final void queueItem(short code) {
        synchronized (pendingLock) {
            pendingShorts.addElement(new Short(code));
        }
    }

    /**
     * Draws the stat-change labels relative to (baseX, baseY), which paint passes as the player's
     * world position. Labels are taken from the highest slot down, so the highest slot moves
     * first. Gains use the green digit font and losses the red one; each label is followed by its
     * suffix in the chat font.
     */
    private void paintDeltas(Graphics g, int baseX, int baseY) {
        if (!moveAnimating) {
            return;
        }
        int p1 = baseX;
        int p2 = baseY;
        switch (moveStage) {
            case 0: {
                // Labels that have already arrived are drawn at their end offsets.
                for (int i = 0; i < moveIndex; i++) {
                    int entry = moveSteps - 1 - i;
                    int cx = endOffsets[entry][0];
                    int cy = endOffsets[entry][1];
                    (positive[entry] ? GameClient.digitGreenFont : GameClient.digitRedFont).draw(g, labels[entry], p1 + cx, p2 + cy);
                    GameClient.chatFont.draw(g, suffixes[entry], p1 + cx + labelWidths[entry], p2 + cy);
                }
                int entry = moveSteps - 1 - moveIndex;
                int[] end = endOffsets[entry];
                int[] start = startOffsets[entry];
                // The moving label is interpolated linearly over 300 ms; at moveProgress 150 it is
                // halfway between its start and end offsets.
                int cx = start[0] + (end[0] - start[0]) * moveProgress / 300;
                int cy = start[1] + (end[1] - start[1]) * moveProgress / 300;
                (positive[entry] ? GameClient.digitGreenFont : GameClient.digitRedFont).draw(g, labels[entry], p1 + cx, p2 + cy);
                GameClient.chatFont.draw(g, suffixes[entry], p1 + cx + labelWidths[entry], p2 + cy);
                break;
            }
            case 1: {
                // Hold stage: every label sits at its end offset.
                for (int i = 0; i < moveSteps; i++) {
                    int cx = endOffsets[i][0];
                    int cy = endOffsets[i][1];
                    (positive[i] ? GameClient.digitGreenFont : GameClient.digitRedFont).draw(g, labels[i], p1 + cx, p2 + cy);
                    GameClient.chatFont.draw(g, suffixes[i], p1 + cx + labelWidths[i], p2 + cy);
                }
                break;
            }
            case 2: {
                // Labels not yet sent away stay at their end offsets. The moving label rises from
                // its end offset until, at 300 ms, it is a full viewport height above the player's
                // y.
                for (int i = moveIndex + 1; i < moveSteps; i++) {
                    int entry = moveSteps - 1 - i;
                    int cx = endOffsets[entry][0];
                    int cy = endOffsets[entry][1];
                    (positive[entry] ? GameClient.digitGreenFont : GameClient.digitRedFont).draw(g, labels[entry], p1 + cx, p2 + cy);
                    GameClient.chatFont.draw(g, suffixes[entry], p1 + cx + labelWidths[entry], p2 + cy);
                }
                int entry = moveSteps - 1 - moveIndex;
                int[] end = endOffsets[entry];
                int cx = end[0];
                // cy first holds the distance from the end offset to -viewport height; the next
                // line scales that distance by progress and adds it to the end offset.
                int cy = -GameClient.fieldViewport.height - end[1];
                cy = end[1] + cy * moveProgress / 300;
                (positive[entry] ? GameClient.digitGreenFont : GameClient.digitRedFont).draw(g, labels[entry], p1 + cx, p2 + cy);
                GameClient.chatFont.draw(g, suffixes[entry], p1 + cx + labelWidths[entry], p2 + cy);
                break;
            }
        }
    }

    /**
     * Advances the label animation by the frame time. Leftover time carries into the next label
     * through %= 300, so a 320 ms count leaves 20 ms on the next label. After the last label of
     * stage 2 the animation stops and resets to stage 0.
     */
    private void updateDeltas() {
        if (!moveAnimating) {
            return;
        }
        moveProgress = (int) (moveProgress + GameUtil.deltaTime);
        switch (moveStage) {
            case 0: {
                if (moveProgress > 300) {
                    moveProgress %= 300;
                    moveIndex++;
                    if (moveIndex >= moveSteps) {
                        moveStage = 1;
                        moveProgress = 0;
                        moveIndex = 0;
                    }
                }
                break;
            }
            case 1: {
                if (moveProgress > 1000) {
                    moveStage = 2;
                    moveProgress = 0;
                }
                break;
            }
            case 2: {
                if (moveProgress > 300) {
                    moveProgress %= 300;
                    moveIndex++;
                    if (moveIndex >= moveSteps) {
                        moveStage = 0;
                        moveProgress = 0;
                        moveIndex = 0;
                        moveAnimating = false;
                    }
                }
                break;
            }
        }
    }

    /**
     * Shows up to seven stat changes as labels floating above the player; zero values are skipped.
     * Example: p1 = 5, p3 = -2 and the rest 0 give count 1. p3 goes to slot 1 as a red "-2" and p1
     * to slot 0 as a green "+5", and moveSteps becomes 2. The "-2" flies in first and settles one
     * row above the "+5".
     */
    public final void showDeltas(int p1, int p2, int p3, int p4, int p5, int p6, int p7) {
        // bounds[2] is the sprite's extent above its anchor, the same index findPointerTarget uses
        // for the top of its hit box. Labels start three quarters of the way up the sprite and end
        // 3 px above its top, with each further slot one font height plus 1 px higher.
        int[] balls = GameClient.player.sprite.getBounds(GameClient.player.facing);
        startOffsets = new int[][]{{0, -balls[2] * 3 / 4},
                {0, -balls[2] * 3 / 4},
                {0, -balls[2] * 3 / 4},
                {0, -balls[2] * 3 / 4},
                {0, -balls[2] * 3 / 4},
                {0, -balls[2] * 3 / 4},
                {0, -balls[2] * 3 / 4},
                {0, -balls[2] * 3 / 4}};
        endOffsets = new int[][]{{0, -balls[2] - 3},
                {0, -balls[2] - 3 - (GameClient.chatFont.height + 1)},
                {0, -balls[2] - 3 - (GameClient.chatFont.height + 1) * 2},
                {0, -balls[2] - 3 - (GameClient.chatFont.height + 1) * 3},
                {0, -balls[2] - 3 - (GameClient.chatFont.height + 1) * 4},
                {0, -balls[2] - 3 - (GameClient.chatFont.height + 1) * 5},
                {0, -balls[2] - 3 - (GameClient.chatFont.height + 1) * 6},
                {0, -balls[2] - 3 - (GameClient.chatFont.height + 1) * 7}};
        // count starts at -1 so that it ends as the highest slot index to fill; each addDelta call
        // takes slot count - index, counting down to 0.
        int count = -1;
        if (p1 != 0) count++;
        if (p2 != 0) count++;
        if (p3 != 0) count++;
        if (p4 != 0) count++;
        if (p5 != 0) count++;
        if (p6 != 0) count++;
        if (p7 != 0) count++;
        int index = 0;
        // This order decides which value gets which row: p3, p2, p1, then p4 to p7.
        index += addDelta(p3, count - index, "");
        index += addDelta(p2, count - index, "");
        index += addDelta(p1, count - index, "");
        index += addDelta(p4, count - index, "");
        index += addDelta(p5, count - index, "");
        index += addDelta(p6, count - index, "");
        index += addDelta(p7, count - index, "");
        // When every value is zero nothing starts, and an animation already running continues as
        // it is.
        if (index > 0) {
            moveIndex = 0;
            moveProgress = 0;
            moveStage = 0;
            moveSteps = index;
            moveAnimating = true;
        }
    }

    /**
     * Fills one label slot and returns 1; for a zero delta it returns 0 and leaves the slot
     * untouched. A gain gets a "+" prefix, and a negative value carries its own minus sign.
     */
    private int addDelta(int delta, int slot, String suffix) {
        if (delta == 0) {
            return 0;
        }
        positive[slot] = delta > 0;
        labels[slot] = (delta > 0 ? "+" : "") + delta;
        suffixes[slot] = suffix;
        int labelWidth = GameClient.digitGreenFont.width(labels[slot]);
        labelWidths[slot] = labelWidth;
        // For a label and suffix 24 px wide in total, offsetX is 24 * -1 / 2 = -12, which centres
        // the pair on the player.
        int offsetX = (labelWidth + GameClient.chatFont.width(suffixes[slot])) * LABEL_ANCHORS[slot][0] / 2;
        int offsetY = GameClient.chatFont.height * LABEL_ANCHORS[slot][1] / 2;
        // Start and end offsets get the same shift, so the label moves straight up.
        startOffsets[slot][0] += offsetX;
        startOffsets[slot][1] += offsetY;
        endOffsets[slot][0] += offsetX;
        endOffsets[slot][1] += offsetY;
        return 1;
    }

    public static boolean isSwapPending() {
        return swapSprites;
    }

    /**
     * Appends the player's position, the milliseconds since the previous sample and the animation
     * state, then restarts the timer. The timer is reset outside the lock.
     */
    private static void recordStep() {
        synchronized (commandLock) {
            recordedCommands.addElement(new Position3(GameClient.player.x, GameClient.player.y, commandTimer, GameClient.player.animState));
        }
        commandTimer = 0;
    }

    /**
     * Takes a final sample and hands the whole list to finishedCommands. The nested lock taken in
     * recordStep is allowed because Java monitors are reentrant.
     */
    public static void flushSteps() {
        synchronized (commandLock) {
            recordStep();
            finishedCommands = null;
            finishedCommands = recordedCommands;
            recordedCommands = null;
            recordedCommands = new Vector();
        }
    }

    /**
     * Takes a sample once commandTimer reaches 1000 ms. A long frame still records only one
     * sample, and the excess time is dropped.
     */
    private static void tickRecorder() {
        commandTimer = (int) (commandTimer + GameUtil.deltaTime);
        if (commandTimer >= 1000) {
            recordStep();
        }
    }

    /**
     * Draws one frame. It draws either the world map alone, or the world, the scene list in world
     * coordinates, then the overlay, quest arrows and drag cursor in screen coordinates. An
     * exception while drawing is printed and skips the rest of the frame; the loading screen is
     * still drawn on top when shown.
     */
    public final void paint(Graphics g, boolean skipCamera) {
        if (GameUtil.frameTime - frameTimer >= 1000L) {
            frameTimer = GameUtil.frameTime;
            frameCounter = 0;
        }
        frameCounter++;
        if (Notifier.instance.worldMapShown) {
            if (!worldMapOpened) {
                worldMapOpened = true;
                GameClient.worldMap.open(0);
            }
            GameClient.worldMap.paint(g, skipCamera);
            return;
        }
        worldMapOpened = false;
        // The quest arrows are drawn only when a quest is active, the map and enemy data are
        // loaded and bit 2 of the player's flags is set.
        RuleSet scratch = GameState.instance.activeQuest;
        if (scratch == null || GameClient.player == null || GameClient.mapData.objects == null || GameClient.enemyData == null || (GameClient.player.flags & 2) == 0) {
            scratch = null;
        }
        try {
            Notifier.instance.renderWorld(g, GameClient.fieldViewport);
            // Sets the absolute translation to minus the viewport origin, whatever it was before,
            // so that scene nodes draw in world pixels.
            g.translate(-g.getTranslateX() - GameClient.fieldViewport.x, -g.getTranslateY() - GameClient.fieldViewport.y);
            GameClient.player.displayLevel = GameClient.player.level;
            // Walks the linked list of nodes from its head in order.
            if (sceneObjects.head != null) {
                Effect current = sceneObjects.head;
                do {
                    current.paint(g);
                } while ((current = current.next) != null);
            }
            if (GameClient.fieldViewport.idle) {
                GameClient.mapData.drawSprites(g, GameClient.chatFont);
            }
            paintDeltas(g, GameClient.player.x, GameClient.player.y);
            Notifier.renderView(g, GameClient.fieldViewport);
            // Adds the viewport origin back, which leaves a zero translation; the HUD and arrows
            // that follow draw in screen pixels.
            g.translate(GameClient.fieldViewport.x, GameClient.fieldViewport.y);
            Notifier.instance.overlayBuffer.paint(g);
            paintPingSuffix(g);
            paintQuestArrows(g, scratch);
            if (cursorDragging) {
                paintCursor(g, anchorX, anchorY, cursorRadius, cursorX, cursorY);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (loadingShown) {
            GameClient.loadingScreen.paint(g);
        }
    }

    /**
     * For quests with a source, forgets the target's last seen position and clears ready on every
     * tick. updateActors and endFrame set them again only while the target actor is found.
     */
    private static void resetQuestTarget(RuleSet cb) {
        if (cb == null) {
            return;
        }
        if (cb.sourceId >= 0) {
            cb.keyId = -1;
            cb.keyName = -1;
            cb.ready = false;
        }
    }

    /**
     * Marks each of the quest's alternative enemies as revealed once it is inside the viewport;
     * indices outside the enemy array are skipped.
     */
    private static void revealQuestNpcs(RuleSet cb) {
        if (cb == null) {
            return;
        }
        for (int i = 0; i < cb.altTargets.length; i++) {
            int entry = cb.altTargets[i];
            if (entry >= 0 && entry < GameClient.enemyData.entities.length) {
                Entity npc = GameClient.enemyData.entities[entry];
                if (GameClient.fieldViewport.contains(npc.x, npc.y)) {
                    npc.revealed = true;
                }
            }
        }
    }

    /**
     * Draws the quest compass image in four ways: fixed edge arrows from extraTargets, one arrow
     * toward the quest source, one per highlighted alternative enemy, and one per unfinished
     * target object. clampToBounds fills p with x, y and anchor. A single p array is allocated
     * once and refilled for each arrow.
     */
    private static void paintQuestArrows(Graphics g, RuleSet cb) {
        if (cb == null) {
            return;
        }
        int[] p = null;
        for (int i = 0; i < cb.extraTargets.length; i++) {
            Image sprite;
            int x;
            int y;
            int anchor;
            // Codes 1 to 4 place an arrow at the top, bottom, left or right edge, in line with the
            // player. Their anchors are the MIDP Graphics flags HCENTER|TOP, HCENTER|BOTTOM,
            // VCENTER|LEFT and VCENTER|RIGHT. Any other code draws nothing.
            switch (cb.extraTargets[i]) {
                case 1: {
                    sprite = Assets.questCompass;
                    x = GameClient.player.x - GameClient.fieldViewport.x;
                    y = 0;
                    anchor = 17;
                    break;
                }
                case 2: {
                    sprite = Assets.questCompass;
                    x = GameClient.player.x - GameClient.fieldViewport.x;
                    y = GameClient.fieldViewport.height;
                    anchor = 33;
                    break;
                }
                case 3: {
                    sprite = Assets.questCompass;
                    x = 0;
                    y = GameClient.player.y - GameClient.fieldViewport.y;
                    anchor = 6;
                    break;
                }
                case 4: {
                    sprite = Assets.questCompass;
                    x = GameClient.fieldViewport.width;
                    y = GameClient.player.y - GameClient.fieldViewport.y;
                    anchor = 10;
                    break;
                }
                default:
                    continue;
            }
            g.drawImage(sprite, x, y, anchor);
        }
        // Points at the target actor's last seen position when one was recorded, else at the quest
        // source. It is skipped once ready is set, which updateActors does while the target is on
        // screen.
        if (cb.hasTarget() && !cb.ready && cb.sourceId >= 0) {
            int tx = cb.keyId >= 0 ? cb.keyId : cb.sourceX;
            int ty = cb.keyName >= 0 ? cb.keyName : cb.sourceY;
            p = new int[3];
            if (GameClient.fieldViewport.clampToBounds(tx, ty, p)) {
                g.drawImage(Assets.questCompass, p[0], p[1], p[2]);
            }
        }
        for (int i = 0; i < cb.altTargets.length; i++) {
            int entry = cb.altTargets[i];
            if (entry >= 0 && entry < GameClient.enemyData.entities.length) {
                Entity npc = GameClient.enemyData.entities[entry];
                Walker walker = npc;
                // Only highlighted enemies get an arrow, and only when clampToBounds accepts the
                // point.
                if (npc.highlighted) {
                    int x = walker.x;
                    int y = walker.y;
                    if (p == null) {
                        p = new int[3];
                    }
                    if (GameClient.fieldViewport.clampToBounds(x, y, p)) {
                        g.drawImage(Assets.questCompass, p[0], p[1], p[2]);
                    }
                }
            }
        }
        for (int i = 0; i < cb.targets.length; i++) {
            int entry = cb.targets[i];
            if (entry >= 0 && entry < GameClient.mapData.objects.length) {
                MapObject item = GameClient.mapData.objects[entry];
                if (item.state == 0) {
                    int y = item.pixelY;
                    // An inactive object with a decoration is pointed at a point shifted up by the
                    // decoration's originX minus half its frame height.
                    if (!item.active && item.spriteIndex > -1) {
                        MapState occ = GameClient.decorations[item.spriteIndex];
                        y -= occ.originX - occ.layout.frameHeight / 2;
                    }
                    // Inactive objects get an arrow even when they are on screen; active ones get
                    // one only when they are off screen. clampToBounds' result is not checked
                    // here.
                    if (!item.active || !GameClient.fieldViewport.contains(item.pixelX, item.pixelY)) {
                        if (p == null) {
                            p = new int[3];
                        }
                        GameClient.fieldViewport.clampToBounds(item.pixelX, y, p);
                        g.drawImage(Assets.questCompass, p[0], p[1], p[2]);
                    }
                }
            }
        }
    }

    /**
     * Draws the joystick: a ring of the given radius in one colour, rings one pixel inside and
     * outside it in a second colour, and the stick image centred at (px, py).
     */
    private static void paintCursor(Graphics g, int x, int y, int radius, int px, int py) {
        g.setColor(15987688);
        g.drawArc(x - radius, y - radius, radius * 2, radius * 2, 0, 360);
        g.setColor(1710617);
        g.drawArc(x - radius + 1, y - radius + 1, radius * 2 - 2, radius * 2 - 2, 0, 360);
        g.drawArc(x - radius - 1, y - radius - 1, radius * 2 + 2, radius * 2 + 2, 0, 360);
        g.drawImage(Assets.joystickStick, px, py, Graphics.HCENTER | Graphics.VCENTER);
    }

    public final void onAction25() {
        resetDrag();
    }

    /**
     * Releases all pad keys and drops any tapped path.
     */
    public final void resetControls() {
        directionPad.clearKeys();
        selector.clearPath();
    }

    /**
     * Runs one game tick in a fixed order: messages and pending events, where processEvents may
     * end the tick early, then timers and player movement with the camera. Next come the actors,
     * and the scene list is rebuilt from effects, markers, map items and the actors' markers.
     * After that, captures and quest targets are handled and triggers fired. HUD layout and view
     * clearing come last.
     */
    public final void endFrame() {
        GameClient.takeMessages();
        // applies the player states that came without being applied (the map sync's events 6 and 100)
        Strategy.processPending();
        if (processEvents()) {
            return;
        }
        updateTimers();
        RuleSet scratch = GameState.instance.activeQuest;
        if (scratch == null || GameClient.player == null || GameClient.mapData.objects == null || GameClient.enemyData == null || (GameClient.player.flags & 2) == 0) {
            scratch = null;
        }
        // The quest source id, read before resetQuestTarget runs; updateActors uses it to find and
        // highlight the target actor.
        int previousTarget = -1;
        if (scratch != null) {
            previousTarget = scratch.sourceId;
        }
        resetQuestTarget(scratch);
        Notifier.reloadAssets(GameClient.fieldViewport);
        selector.stopMovement();
        directionPad.update();
        pointer.clearTarget();
        updateMovement();
        // clickTree collects the player's marker now and the actors' markers in updateActors. It
        // is merged into sceneObjects after the map items and then emptied.
        SortedNodeList clickTree = new SortedNodeList();
        clickTree.insertSorted(TextPanel.obtain((short) GameClient.player.x, (short) GameClient.player.y, (short) GameClient.player.y));
        if (GameClient.fieldViewport.becameIdle) {
            GameClient.mapData.updateVisibleCells(GameClient.fieldViewport);
        }
        // Every pick is cleared so that none carries over from the previous tick.
        targets.accessory = null;
        targets.colorId = -1;
        targets.legs = null;
        targets.head = null;
        targets.feet = null;
        targets.body = null;
        targets.weapon = null;
        // The last argument is true only when no object was picked on the previous tick.
        targets.headId = GameClient.mapData.findNearbyObject(GameClient.player.x, GameClient.player.y, targets.headId == -1);
        targets.bodyId = -1;
        // bodyId is the side whose edge is open and within one grid cell of the player: 2 for
        // left, 0 for right, 3 for top, 1 for bottom. The first match in that order wins, so in a
        // corner left or right is chosen over top or bottom.
        if (GameClient.player.x < GameSettings.gridWidth && GameClient.mapData.edgeOpen[2]) {
            targets.bodyId = 2;
        } else if (GameClient.player.x > GameClient.mapData.pixelWidth - GameSettings.gridWidth && GameClient.mapData.edgeOpen[0]) {
            targets.bodyId = 0;
        } else if (GameClient.player.y < GameSettings.gridHeight && GameClient.mapData.edgeOpen[3]) {
            targets.bodyId = 3;
        } else if (GameClient.player.y > GameClient.mapData.pixelHeight - GameSettings.gridHeight && GameClient.mapData.edgeOpen[1]) {
            targets.bodyId = 1;
        }
        updateActors(clickTree, previousTarget, -1, scratch);
        // The index of the enemy that findTarget reports, or -1; a hit is handled below as a
        // capture.
        int hover = GameClient.enemyData.findTarget(GameClient.fieldViewport, GameClient.player, GameClient.mapData, clickTree, selector);
        if (hover > -1) {
            targets.colorId = hover;
            targets.accessory = GameClient.enemyData.entities[hover];
        }
        sceneObjects.clear();
        Notifier.instance.updateEffects(sceneObjects);
        SelectionMarker pointerMarker = markerFor(pointer, false, false);
        if (pointerMarker != null) {
            sceneObjects.insertSorted(pointerMarker);
        }
        selector.processPath(sceneObjects);
        directionPad.applyTarget(sceneObjects);
        pointer.clearIfNoTarget();
        GameClient.mapData.collectRenderItems(GameClient.fieldViewport, sceneObjects);
        sceneObjects.merge(clickTree);
        clickTree.clear();
        // Unlike updateActors, this takes the target's position even when it is off screen, so the
        // compass can point at it.
        if (scratch != null && targets.weapon != null) {
            scratch.keyId = targets.weapon.posX;
            scratch.keyName = targets.weapon.posY;
        }
        revealQuestNpcs(scratch);
        if (targets.accessory != null && !GameClient.inDialog) {
            // a creature that caught the hero catches it again only once the hero has been
            // Entity.loseRangeSq away (Entity.update)
            targets.accessory.alerted = false;
            if (targets.accessory.dialogText.equals("")) {
                targets.accessory.highlighted = false;
                WorldRenderer.burst(targets.accessory.x, targets.accessory.y);
                targets.accessory = null;
            } else {
                GameClient.startAttack(0, targets.colorId);
            }
        }
        // Mode 4 checks triggers against the selector's path; the other modes check them against
        // the pad.
        switch (GameClient.layoutMode) {
            case 4: {
                checkSelectorTriggers();
                break;
            }
            default: {
                checkTriggers();
                break;
            }
        }
        if (visible) {
            tickRecorder();
        }
        updateWidgets();
        Notifier.clearView(GameClient.fieldViewport);
    }

    /**
     * Runs the per-tick timers: the label animation, the icon blinks, ambient spawns and the
     * shared bob offset.
     */
    private void updateTimers() {
        updateDeltas();
        if (animating) {
            updateBlink();
        }
        if (GameClient.player.state != 3) {
            if (!WorldRenderer.instance.suspended) {
                MapScreen screen = this;
                // Each time scrollTimer passes mapData.timeoutMs, a spawn happens with a chance of
                // mapData.flags percent, and the loop catches up after a long frame. Example: a
                // 500 ms timeout with 1200 ms accumulated gives two rolls and carries 200 ms over.
                // The timer is paused while the player's state is 3 or the renderer is suspended.
                screen.scrollTimer = (int) (screen.scrollTimer + GameUtil.deltaTime);
                while (scrollTimer >= GameClient.mapData.timeoutMs) {
                    if (GameUtil.randomInt(100) < GameClient.mapData.flags) {
                        WorldRenderer.instance.spawn(GameClient.mapData.layerCount, GameClient.mapData.shortTimeoutMs, GameClient.fieldViewport);
                    }
                    MapScreen self = MapScreen.this;
                    self.scrollTimer = self.scrollTimer - GameClient.mapData.timeoutMs;
                }
            }
        }
        // Shared bob offsets that switch every 333 ms. At 700 ms, 700 / 333 = 2 is even, so the
        // offsets are (1, -2); at 1000 ms, 3 is odd, so they are (0, 0).
        GameClient.blinkTimer = (int) (GameClient.blinkTimer + GameUtil.deltaTime);
        boolean phase = GameClient.blinkTimer / 333 % 2 == 0;
        GameClient.blinkOffsetY = phase ? -2 : 0;
        GameClient.blinkOffsetX = phase ? 1 : 0;
    }

    /**
     * Advances each actor in sprites under that actor's own lock. From each it gathers a marker
     * for the click tree, role picks in targets, a minimap point and the quest target's position.
     * targetIndex is the quest source id. praiseIndex is matched against actor ids for
     * targets.feet, and endFrame passes -1.
     */
    private void updateActors(SortedNodeList clickTree, int targetIndex, int praiseIndex, RuleSet scratch) {
        shortCount = 0;
        for (int i = 0; i < sprites.size(); i++) {
            Actor actor = (Actor) sprites.elementAt(i);
            synchronized (actor) {
                actor.advance((int) GameUtil.deltaTime);
                actor.recalcPosition();
                actor.highlight = 0;
                // Bit 2 of highlight marks the quest target; all other bits were just cleared.
                if (actor.id == targetIndex) {
                    actor.highlight = actor.highlight | 2;
                }
                if (actor.id == pointer.targetId) {
                    pointer.target = actor;
                }
                // A pet follows only actors whose goal is set. A pet with no position yet is
                // placed at a fixed offset from its owner with a random facing.
                if (actor.goalY > -1 && actor.goalX > -1) {
                    if (actor.petX > -1 && actor.petY > -1) {
                        // walk the pet one step at a time until it is within range of its owner
                        int dxTarget = actor.posX - actor.petX;
                        int dyTarget = actor.posY - actor.petY;
                        // The loop ends once the squared distance is no more than
                        // GameClient.panelY. When the pet is below its owner (dy < 0), it rises
                        // one pixel per step and drifts so that posX - petX approaches ringWidth.
                        // Otherwise it closes on the owner's x and moves down toward the owner's
                        // y.
                        while (dxTarget * dxTarget + dyTarget * dyTarget > GameClient.panelY) {
                            if (dyTarget < 0) {
                                if (dxTarget < GameClient.ringWidth) {
                                    actor.petX--;
                                    actor.petFacing = 1;
                                }
                                if (dxTarget > GameClient.ringWidth) {
                                    actor.petX++;
                                    actor.petFacing = 0;
                                }
                                actor.petY--;
                            } else {
                                if (dxTarget < 0) {
                                    actor.petX--;
                                    actor.petFacing = 1;
                                }
                                if (dxTarget > 0) {
                                    actor.petX++;
                                    actor.petFacing = 0;
                                }
                                if (dyTarget > 0) {
                                    actor.petY++;
                                }
                            }
                            dxTarget = actor.posX - actor.petX;
                            dyTarget = actor.posY - actor.petY;
                        }
                    } else {
                        actor.petX = actor.posX + GameClient.mapRadius;
                        actor.petY = actor.posY + GameClient.penaltyMin;
                        actor.petFacing = GameUtil.randomInt(2) == 0 ? 1 : 0;
                    }
                }
                // floorDiv keeps negative positions in the correct tile: x = -1 falls in tile -1,
                // not tile 0.
                int x = (int) GameUtil.floorDiv((long) actor.posX, (long) GameSettings.gridWidth);
                int y = (int) GameUtil.floorDiv((long) actor.posY, (long) GameSettings.gridHeight);
                // Actors on blocked tiles get no marker, so they cannot be tapped. The index i
                // lets findPointerTarget look the actor up in sprites.
                if (!GameClient.mapData.isBlockedTile(x, y)) {
                    clickTree.insertSorted(PlayerMarker.obtain((short) actor.posX, (short) actor.posY, (short) actor.posY, i));
                }
                // Actors with range 0 are talk and praise candidates when near the player. Range 6
                // actors within 24 px become head, and same-team ones within talkRange cells
                // become body unless the player's mode is 2. The first match in list order fills
                // each slot.
                switch (actor.range) {
                    case 0: {
                        if (targets.legs == null && actor.isNear(GameClient.player.x, GameClient.player.y) && actor.talkable) {
                            targets.legs = actor;
                        }
                        if (targets.feet == null && praiseIndex == actor.id && actor.isNear(GameClient.player.x, GameClient.player.y)) {
                            targets.feet = actor;
                        }
                        break;
                    }
                    case 6: {
                        if (targets.head == null && Math.abs(actor.posX - GameClient.player.x) <= 24 &&
                                Math.abs(actor.posY - GameClient.player.y) <= 24) {
                            targets.head = actor;
                        }
                        if (targets.body == null && GameClient.player.mode != 2 &&
                                actor.team == GameClient.player.team &&
                                Math.abs(actor.posX - GameClient.player.x) <= GameClient.talkRange * GameSettings.gridWidth &&
                                Math.abs(actor.posY - GameClient.player.y) <= GameClient.talkRange * GameSettings.gridHeight) {
                            targets.body = actor;
                        }
                        break;
                    }
                }
                if (actor.id == targetIndex) {
                    targets.weapon = actor;
                }
                // Points past the 100th actor are dropped.
                if (shortCount < pointBuffer.length) {
                    shortCount++;
                    pointBuffer[shortCount - 1][0] = (short) x;
                    pointBuffer[shortCount - 1][1] = (short) y;
                }
                // The quest is marked ready only while the target actor is inside the viewport.
                if (actor.id == targetIndex && scratch != null && GameClient.fieldViewport.contains(actor.posX, actor.posY)) {
                    scratch.keyId = actor.posX;
                    scratch.keyName = actor.posY;
                    scratch.ready = true;
                }
                selector.onMoveEvent(actor);
                directionPad.bindTarget(actor);
            }
        }
        spritesSwapped = true;
    }

    /**
     * Fires the interactions of the pad modes in priority order: a portal at a map edge, a map
     * object, talking to the pad's target, then an upgrade request for a nearby actor. An open
     * dialog or a capture blocks them all, and a busy chat or canvas blocks all but the portal.
     */
    private void checkTriggers() {
        if (GameClient.inDialog) {
            return;
        }
        if (targets.accessory != null) {
            return;
        }
        // directionPad.pressed works as a latch. It is set on every tick the player is off all
        // open edges and consumed when the player reaches one, so each arrival at an edge tries
        // the portal once. If usePortal fails, the player must step off the edge and back to try
        // again.
        if (targets.bodyId != -1) {
            if (directionPad.pressed) {
                directionPad.pressed = false;
                if (GameClient.usePortal(targets.bodyId)) {
                    loadingShown = true;
                }
                return;
            }
        } else {
            directionPad.pressed = true;
        }
        if (ChatInput.instance.isBusy() || GameClient.canvas.busy) {
            return;
        }
        if (targets.headId >= 0 && QuestActionHandler.instance.activate(targets.headId, false)) {
            return;
        }
        // The talk fires only when the pad's target actor is near; the pad is then reset so it
        // does not repeat.
        if (directionPad.targetId >= 0 && directionPad.target != null && directionPad.target.isNear(GameClient.player.x, GameClient.player.y)) {
            GameClient.reportStatus("", true, directionPad.targetId, true);
            directionPad.reset();
            directionPad.clearKeys();
        }
        // The head and body requests share directionPad.lastTime, so together they fire at most
        // once per 6000 ms.
        if (targets.head != null && GameUtil.frameTime - directionPad.lastTime >= 6000L) {
            GameClient.requestUpgrade(targets.head.team, targets.head.id, false);
            directionPad.lastTime = GameUtil.frameTime;
            return;
        }
        if (targets.body != null && GameUtil.frameTime - directionPad.lastTime >= 6000L) {
            GameClient.requestUpgrade(targets.body.team, targets.body.id, true);
            directionPad.lastTime = GameUtil.frameTime;
        }
    }

    /**
     * The trigger check for mode 4, which acts on the goal of selector.secondaryPath once the
     * player reaches it. valueD is an edge side, valueC a map object, and otherwise the goal is an
     * actor. A capture clears the path.
     */
    private void checkSelectorTriggers() {
        if (GameClient.inDialog) {
            return;
        }
        if (targets.accessory != null) {
            selector.clearPath();
            return;
        }
        if (ChatInput.instance.isBusy() || GameClient.canvas.busy) {
            return;
        }
        // A nearby object is activated only if it is selectable, and the path is dropped when it
        // is.
        if (targets.headId >= 0 && GameClient.mapData.objects[targets.headId].isSelectable(GameClient.mapData) && QuestActionHandler.instance.activate(targets.headId, false)) {
            selector.clearPath();
            return;
        }
        if (selector.secondaryPath != null) {
            if (selector.secondaryPath.valueD >= 0) {
                // The portal fires only when the player stands in that edge's zone and on the tile
                // that was tapped.
                if (targets.bodyId == selector.secondaryPath.valueD) {
                    if (GameUtil.floorDiv((long) GameClient.player.x, (long) GameSettings.gridWidth) == selector.secondaryPath.valueE &&
                            GameUtil.floorDiv((long) GameClient.player.y, (long) GameSettings.gridHeight) == selector.secondaryPath.valueF) {
                        selector.clearPath();
                        if (GameClient.usePortal(targets.bodyId)) {
                            loadingShown = true;
                            return;
                        }
                    }
                }
            } else if (selector.secondaryPath.valueC >= 0) {
                MapObject item = GameClient.mapData.objects[selector.secondaryPath.valueC];
                // The object is used once the player is within one tile of it in each direction;
                // the path is cleared before activation, whatever the result.
                if (item.isNear(GameClient.player.x, GameClient.player.y, 1, 1)) {
                    int entry = selector.secondaryPath.valueC;
                    selector.clearPath();
                    if (QuestActionHandler.instance.activate(entry, false)) {
                        return;
                    }
                }
            } else if (selector.secondaryPath.targetId >= 0 && selector.secondaryPath.target != null &&
                    selector.secondaryPath.target.isNear(GameClient.player.x, GameClient.player.y)) {
                // With movingForward set, reaching the actor sends an upgrade request. A talkable
                // actor gets a status report instead, and otherwise only the remaining steps are
                // cleared.
                if (selector.movingForward) {
                    GameClient.requestUpgrade(selector.secondaryPath.target.team, selector.secondaryPath.target.id, true);
                    selector.clearPath();
                } else if (selector.secondaryPath.target.talkable) {
                    GameClient.reportStatus("", true, selector.secondaryPath.target.id, true);
                    selector.clearPath();
                } else {
                    selector.clearSteps();
                }
            }
        }
        // Throttled to once per 6000 ms through selector.lastStamp; the path is dropped when it
        // fires.
        if (targets.body != null && GameUtil.frameTime - selector.lastStamp >= 6000L) {
            GameClient.requestUpgrade(targets.body.team, targets.body.id, true);
            selector.lastStamp = GameUtil.frameTime;
            selector.clearPath();
        }
    }

    /**
     * Turns the tick's input into player motion, then moves the camera and reacts if the player
     * ends on a blocked tile.
     */
    private void updateMovement() {
        switch (GameClient.layoutMode) {
            case 0:
            case 2:
            case 3: {
                directionPad.clearKeys();
                if (mapPressed || cursorDragging) {
                    // For the joystick, the offset must pass the dead zone. An axis is pressed
                    // when its square exceeds a quarter of the squared length, meaning the stick
                    // is more than 30 degrees off the other axis. Example: dx 30, dy 10 gives 1000
                    // > 400 and bucket 250, so only right (1). dx 30, dy -20 gives bucket 325, so
                    // up (7) and right (1).
                    int dx = cursorX - anchorX;
                    int dy = cursorY - anchorY;
                    int dist = dx * dx + dy * dy;
                    if (dist > dragThreshold * dragThreshold) {
                        int bucket = dist / 4;
                        if (dy * dy > bucket) {
                            directionPad.keysDown[dy < 0 ? 7 : 3] = true;
                        }
                        if (dx * dx > bucket) {
                            directionPad.keysDown[dx < 0 ? 5 : 1] = true;
                        }
                    }
                }
                break;
            }
            case 1: {
                // In mode 1 a drag is cancelled once the player's state leaves 0, and the keys it
                // held are released below.
                if (GameClient.player.state != 0 && touchDragging) {
                    touchDragging = false;
                }
                if (!touchDragging) {
                    if (padUpHeld) {
                        padUpHeld = false;
                        onAction29();
                    }
                    if (padDownHeld) {
                        padDownHeld = false;
                        onAction30();
                    }
                    if (padLeftHeld) {
                        padLeftHeld = false;
                        onAction31();
                    }
                    if (padRightHeld) {
                        padRightHeld = false;
                        onAction32();
                    }
                }
                if (touchDragging) {
                    boolean up = padUpHeld;
                    boolean down = padDownHeld;
                    boolean left = padLeftHeld;
                    boolean right = padRightHeld;
                    padUpHeld = false;
                    padDownHeld = false;
                    padLeftHeld = false;
                    padRightHeld = false;
                    // The direction runs from the player to the finger in world coordinates, with
                    // the same quarter rule as the joystick. Keys held on the last tick but not
                    // now are released through the matching onAction handler.
                    int dx = GameClient.fieldViewport.x + touchStartX - GameClient.player.x;
                    int dy = GameClient.fieldViewport.y + touchStartY - GameClient.player.y;
                    int bucket = (dx * dx + dy * dy) / 4;
                    if (dy * dy > bucket) {
                        if (dy < 0) {
                            onAction15();
                            padUpHeld = true;
                        } else {
                            onAction16();
                            padDownHeld = true;
                        }
                    }
                    if (dx * dx > bucket) {
                        if (dx < 0) {
                            onAction17();
                            padLeftHeld = true;
                        } else {
                            onAction18();
                            padRightHeld = true;
                        }
                    }
                    if (up != padUpHeld && up) {
                        onAction29();
                    }
                    if (down != padDownHeld && down) {
                        onAction30();
                    }
                    if (left != padLeftHeld && left) {
                        onAction31();
                    }
                    if (right != padRightHeld && right) {
                        onAction32();
                    }
                }
                break;
            }
        }
        switch (GameClient.layoutMode) {
            case 4: {
                // Mode 4 walks the tapped path. A step that is reached (result 1) or has heading 8
                // is removed, and the loop tries the next one, so several short steps can pass in
                // one tick. walking is true only for the first update call of the tick. Result 2
                // drops the whole path and logs the failed move.
                boolean walking = true;
                while (true) {
                    boolean consumed = false;
                    if (selector.pathSteps.size() > 0) {
                        short[] step = (short[]) selector.pathSteps.elementAt(0);
                        int heading = GameClient.player.directionTo(step[0], step[1]);
                        int result = GameClient.player.update(GameClient.mapData, heading, walking, true, step[0], step[1]);
                        if (result == 1 || heading == 8) {
                            consumed = true;
                            walking = false;
                            selector.pathSteps.removeElementAt(0);
                        } else if (result == 2) {
                            selector.clearPath();
                            try {
                                System.out.println("WARNING Can't achive move target: on " + GameClient.mapData.mapName + " " + selector.waypoints[0][0] + "" + selector.waypoints[0][1] + "->" + selector.waypoints[1][0] + "" + selector.waypoints[1][1]);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    } else if (walking) {
                        GameClient.player.update(GameClient.mapData, 8, true, false, -1, -1);
                    }
                    if (!consumed) {
                        break;
                    }
                }
                break;
            }
            default: {
                directionPad.computeDirection();
                GameClient.player.update(GameClient.mapData, directionPad.direction, true, false, -1, -1);
                break;
            }
        }
        // The player's tick runs after its movement, and the camera follows afterward: mode 4
        // syncs it through the selector, the other modes animate it toward the player.
        GameClient.player.tick();
        switch (GameClient.layoutMode) {
            case 4: {
                selector.syncView();
                break;
            }
            default: {
                GameClient.fieldViewport.animateTo(GameClient.player.x, GameClient.player.horizonY());
                break;
            }
        }
        // Checks the tile under the player's feet after the move.
        if (GameClient.mapData.isBlockedTile((int) GameUtil.floorDiv((long) GameClient.player.x, (long) GameSettings.gridWidth), (int) GameUtil.floorDiv((long) GameClient.player.y, (long) GameSettings.gridHeight))) {
            GameClient.onBlockedTile();
        }
    }

    /**
     * Handles the queued and cross-thread events of a tick and returns true when endFrame must
     * stop. A set skipFrame costs exactly one tick: it is cleared and true is returned. Restart,
     * exit, quit and the loading screen each stop the tick. The sprite swap comes after the
     * restart check and before exit and quit.
     */
    private boolean processEvents() {
        Notifier.poll();
        Notifier.instance.overlayBuffer.update((int) GameUtil.deltaTime);
        if (!GameClient.skipFrame) {
            if (restartRequested) {
                loadingShown = false;
                GameClient.enterWorld();
                return true;
            }
            if (swapSprites) {
                Vector temp = sprites;
                sprites = spritesBack;
                spritesBack = temp;
                swapSprites = false;
                spritesSwapped = false;
            }
            if (exitRequested) {
                BattleScreen.battleType = 2;
                GameClient.loadBattleInfo(reloadRequested);
                reloadRequested = false;
                exitRequested = false;
                return true;
            }
            if (quitRequested) {
                GameClient.midlet.quit();
                quitRequested = false;
                return true;
            }
            if (loadingShown) {
                return true;
            }
            Vector toggled = null;
            synchronized (pendingLock) {
                // The Vector is swapped out under the lock so that queueItem is not held up while
                // the entries are handled.
                if (pendingShorts.size() > 0) {
                    toggled = pendingShorts;
                    pendingShorts = new Vector();
                }
            }
            if (toggled != null) {
                for (int i = 0; i < toggled.size(); i++) {
                    short entry = (Short) toggled.elementAt(i);
                    if (entry >= 0 && entry < GameClient.mapData.objects.length) {
                        MapObject item = GameClient.mapData.objects[entry];
                        // Only objects of type 406 in state 0 start, and they move to state 1, so
                        // an index queued twice starts its object once. Indices outside the object
                        // array are skipped.
                        if (item.type == 406 && item.state == 0) {
                            item.state = 1;
                            GameState.instance.dispatchStart(GameClient.mapData.mapName, entry, item.label);
                        }
                    }
                }
            }
            GameState.instance.refreshIfPending(GameClient.mapData, GameClient.enemyData, GameClient.player);
            GameState.instance.applyPendingUpdates(GameClient.player);
            // Tutorial texts queued since the last tick are shown in order and the queue is
            // cleared. refreshTutorial runs only when there was at least one text.
            if (GameClient.tutorial && GameClient.tutorialDirty) {
                int size = GameClient.tutorialQueue.size();
                for (int i = 0; i < size; i++) {
                    GameClient.showTutorialText((String) GameClient.tutorialQueue.elementAt(i));
                }
                GameClient.tutorialQueue.removeAllElements();
                GameClient.tutorialDirty = false;
                if (size > 0) {
                    GameClient.refreshTutorial();
                }
            }
            if (firstFrame) {
                synchronized (commandLock) {
                    sprites.removeAllElements();
                    spritesBack.removeAllElements();
                    recordedCommands.removeAllElements();
                    firstFrame = false;
                }
            }
            return false;
        }
        GameClient.skipFrame = false;
        return true;
    }

    /**
     * Recomputes the visibility and bounds of every HUD widget from player and map state. Widgets
     * stack in two columns, set by the third setBounds argument (0 or 2), each 4 px below the one
     * before. The local city always holds the last placed widget of the left column.
     */
    private void updateWidgets() {
        String[][] effectTimers;
        // records is read under player.lock, and the array reference is used afterward without the
        // lock.
        synchronized (GameClient.player.lock) {
            effectTimers = GameClient.player.records;
        }
        boolean goldWas = goldVisible;
        boolean cityWas = cityVisible;
        boolean dealWas = dealVisible;
        boolean statusWas = statusVisible;
        boolean miniWas = minimapVisible;
        headerWidget.visible = true;
        nameWidget.visible = true;
        // hudMode 0 hides the sliding panels. hudMode 2 shows them at all times, and other modes
        // show them only while the camera is idle.
        goldVisible = (GameClient.fieldViewport.idle || GameClient.player.hudMode == 2) && GameClient.player.hudMode != 0;
        cityVisible = (GameClient.fieldViewport.idle || GameClient.player.hudMode == 2) && GameClient.player.hudMode != 0;
        dealVisible = GameClient.player.effectId >= 0 && (GameClient.fieldViewport.idle || GameClient.player.hudMode == 2) && GameClient.player.hudMode != 0;
        statusVisible = GameClient.player.boosted && (GameClient.fieldViewport.idle || GameClient.player.hudMode == 2) && GameClient.player.hudMode != 0;
        timerWidget.visible = true;
        timerTextWidget.visible = true;
        closeWidget.visible = animActive[0];
        helpWidget.visible = animActive[1];
        mailWidget.visible = animActive[2];
        noticeWidget.visible = animActive[3];
        closeWidget.blinking = animFlags[0];
        helpWidget.blinking = animFlags[1];
        mailWidget.blinking = animFlags[2];
        noticeWidget.blinking = animFlags[3];
        listWidget.visible = effectTimers.length > 0;
        countWidget.visible = GameClient.player.getItemCount() > 0;
        compassWidget.visible = (GameClient.player.flags & 1) != 0 && GameState.hasActiveQuest();
        minimapVisible = (GameClient.fieldViewport.idle || GameClient.player.hudMode == 2 || pointerHeld) && GameClient.player.sound && GameClient.player.hudMode != 0;
        hintWidget.visible = true;
        // Resets the cached idle time so that pingText, pingSuffix, paintPing and paintPingSuffix
        // compute it once and agree until the next layout.
        lastTick = -1L;
        timerWidget.colorKey = -1;
        // The map-name widget's colour key depends on the map's state; it stays -1 when the map is
        // not loaded and has a border.
        if (GameClient.mapData.isLoaded) {
            timerWidget.colorKey = 684039;
        } else if (!GameClient.mapData.hasBorder) {
            timerWidget.colorKey = GameClient.mapData.isDirty ? 7960953 : 9765121;
        }
        int goldWidth = GameClient.titleFont.width(GameClient.player.title);
        int cityWidth = GameClient.chatFont.width(GameClient.player.name);
        mapWidget.setBounds(originX, originY, 0, 0, 4, 0, 0, GameClient.fieldViewport.width, 0, GameClient.fieldViewport.height, true);
        switch (GameClient.layoutMode) {
            case 2:
            case 3: {
                cursorWidget.visible = !ChatInput.instance.isBusy();
                // Places the joystick widget above the sliders, sized to the ring's diameter plus
                // 2. Its anchor is the widget's centre.
                cursorWidget.setBounds(originX, originY, GameClient.layoutMode == 2 ? 0 : 2, Assets.joystickStick.getWidth() / 2, 5, ScreenController.sliderWidth(GameClient.chatFont, Notifier.instance.padding) + 4 + Assets.joystickStick.getHeight() / 2, 0, cursorRadius * 2 + 2, 0, cursorRadius * 2 + 2, true);
                anchorX = cursorWidget.width / 2;
                anchorY = cursorWidget.height / 2;
                break;
            }
            default: {
                cursorWidget.visible = false;
                break;
            }
        }
        // The header is as wide as the title and the name together, plus 2 px.
        Widget header = headerWidget.setBounds(originX, originY, 0, 0, 8, 4, 0, goldWidth + cityWidth + 2, 0, GameClient.chatFont.height, true);
        Widget name = nameWidget.setBounds(originX, originY, 0, 0, 8, header.baseY + header.height + 4, 0,
                GameClient.digitFont.width(levelText()) + 2, 0, GameClient.digitFont.height + 0, true);
        Widget gold = goldWidget.setBounds(originX, originY, 0, 0, 8, name.baseY + name.height + 4, 0,
                GameClient.digitFont.width(goldText()) + GameClient.chatFont.width("") + 2, 0, GameClient.digitFont.height + 0, true);
        Widget city = cityWidget.setBounds(originX, originY, 0, 0, 8, gold.baseY + gold.height + 4, 0,
                GameClient.digitFont.width(crystalText()) + GameClient.chatFont.width("") + 2, 0, GameClient.digitFont.height + 0, true);
        // Checking visible as well as the goal keeps a widget laid out while it slides out.
        if (dealWidget.visible || dealVisible) {
            city = dealWidget.setBounds(originX, originY, 0, 0, 8, city.baseY + city.height + 4, 0,
                    GameClient.digitFont.width(dealTimeText()) + GameClient.chatFont.width("") + 2, 0, GameClient.digitFont.height + 0, true);
        }
        if (statusWidget.visible || statusVisible) {
            city = statusWidget.setBounds(originX, originY, 0, 0, 8, city.baseY + city.height + 4, 0,
                    GameClient.digitFont.width(statusTimeText()) + GameClient.chatFont.width("") + 2, 0, GameClient.digitFont.height + 0, true);
        }
        if (closeWidget.visible) {
            city = closeWidget.setBounds(originX, originY, 0, 0, 8, city.baseY + city.height + 4, 0,
                    Assets.closeIcon.getWidth() + 6, 0, Assets.closeIcon.getHeight() + 6, true);
        }
        if (helpWidget.visible) {
            city = helpWidget.setBounds(originX, originY, 0, 0, 8, city.baseY + city.height + 4, 0,
                    Assets.helpIcon.getWidth() + 6, 0, Assets.helpIcon.getHeight() + 6, true);
        }
        if (mailWidget.visible) {
            city = mailWidget.setBounds(originX, originY, 0, 0, 8, city.baseY + city.height + 4, 0,
                    Assets.mailIcon.getWidth() + 6, 0, Assets.mailIcon.getHeight() + 6, true);
        }
        if (noticeWidget.visible) {
            noticeWidget.setBounds(originX, originY, 0, 0, 8, city.baseY + city.height + 4, 0,
                    Assets.helpIcon.getWidth() + 6, 0, Assets.helpIcon.getHeight() + 6, true);
        }
        Widget timer = timerWidget.setBounds(originX, originY, 2, 0, 8, 4, 0,
                GameClient.chatFont.width(mapNameText()) + 2, 0, GameClient.chatFont.height, true);
        int clockWidth = GameClient.digitFont.width(unreadText());
        int clockSuffix = GameClient.digitFont.width(pingText());
        int clockSlot = GameClient.chatFont.width(pingSuffix());
        Widget clock = timerTextWidget.setBounds(originX, originY, 2, 0, 8, timer.baseY + timer.height + 4, 0,
                clockWidth + clockSuffix + 2 + 2 + Assets.countIcon.getWidth() + clockSlot, 0, GameClient.digitFont.height + 0, true);
        // The minimap uses 2 px per tile, matching the scale drawContent plots at.
        if (bannerWidget.visible || minimapVisible) {
            clock = bannerWidget.setBounds(originX, originY, 2, 0, 8, clock.baseY + clock.height + 4, 0,
                    GameClient.mapData.cols * 2, 0, GameClient.mapData.rows * 2, true);
        }
        if (compassWidget.visible) {
            // The compass height counts a title line, a line for the remaining seconds when that
            // value is not negative, and one line per quest line. For example, two lines and a
            // timer give 4 rows.
            compassWidget.setBounds(originX, originY, 2, 0, 8, clock.baseY + clock.height + 4, 0,
                    Math.min(GameState.instance.maxLineWidth, 8 * GameClient.chatFont.charWidth) + 4, 0,
                    GameUtil.totalSpacing((GameState.instance.getRemainingSeconds() >= 0 ? 1 : 0) + 1 + (GameState.instance.lineWidths == null ? 0 : GameState.instance.lineWidths.length), GameClient.chatFont.height, 1),
                    true);
        }
        hintWidget.setBounds(originX, originY, 3, 0, 5, ScreenController.sliderWidth(GameClient.chatFont, Notifier.instance.padding) + 4, 0, 125, 0, 8, true);
        if (listWidget.visible) {
            // Each record row is one font height plus 5 px, the same step drawContent uses.
            int listHeight = effectTimers.length * GameClient.chatFont.height + effectTimers.length * 5;
            int listWidth = 0;
            for (int i = 0; i < effectTimers.length; i++) {
                listWidth = Math.max(listWidth, GameClient.chatFont.width(effectTimers[i][0]));
            }
            listWidget.setBounds(originX, originY, 2, 1, 5, ScreenController.sliderWidth(GameClient.chatFont, Notifier.instance.padding) + 4, 0, listWidth, 0, listHeight, true);
        }
        if (countWidget.visible) {
            // At most three items are listed, and the widget is sized to the widest label among
            // them.
            int min = Math.min(3, GameClient.player.getItemCount());
            int lineCount = GameUtil.totalSpacing(min, GameClient.chatFont.height, 1);
            int lineWidth = 0;
            for (int i = 0; i < min; i++) {
                Transition transition = (Transition) GameClient.player.items.elementAt(i);
                Account order = transition.getOtherBranch(GameClient.player.currentId);
                lineWidth = Math.max(lineWidth, GameClient.chatFont.width(order.label()));
            }
            countWidget.setBounds(originX, originY, 0, 1, 4, hintWidget.baseY - ScreenController.sliderWidth(GameClient.chatFont, Notifier.instance.padding), 0, lineWidth, 0, lineCount, true);
        }
        slideVertical(goldWidget, goldVisible, goldWas);
        slideVertical(cityWidget, cityVisible, cityWas);
        slideVertical(dealWidget, dealVisible, dealWas);
        slideVertical(statusWidget, statusVisible, statusWas);
        slideHorizontal(bannerWidget, minimapVisible, miniWas);
    }

    /**
     * Despite the name, this tweens the widget's x: in from -width, off the left edge, to baseX,
     * or back out, over 140 ms. When hiding, the widget stays visible until onXTweenEnd applies
     * the goal. Without animation the visibility is set directly.
     */
    private static void slideVertical(Widget widget, boolean enable, boolean prev) {
        if (Notifier.instance.animated) {
            if (enable != prev) {
                widget.visible = true;
                if (enable) {
                    widget.animateX(-widget.width, widget.baseX, 140L);
                } else {
                    widget.animateX(widget.baseX, -widget.width, 140L);
                }
            }
        } else {
            widget.visible = enable;
        }
    }

    /**
     * Works like slideVertical, but the tween starts or ends at originX.
     */
    private void slideHorizontal(Widget widget, boolean enable, boolean prev) {
        if (Notifier.instance.animated) {
            if (enable != prev) {
                widget.visible = true;
                if (enable) {
                    widget.animateX(originX, widget.baseX, 140L);
                } else {
                    widget.animateX(widget.baseX, originX, 140L);
                }
            }
        } else {
            widget.visible = enable;
        }
    }

    /**
     * Shows the level followed by progress in hundredths of a percent. Example: exp 37 of 150
     * gives 370000 / 150 = 2466, shown as 24.66%, and 5 hundredths is padded to 0.05%. An
     * expNeeded of 0 throws ArithmeticException.
     */
    private static String levelText() {
        long progress = GameClient.player.exp * 10000L / GameClient.player.expNeeded;
        return GameClient.player.level + "" + Long.toString(progress / 100L) + "." + GameUtil.padLeft(String.valueOf(progress % 100L), '0', 2) + "%";
    }

    private static String crystalText() {
        return String.valueOf(GameClient.player.crystals);
    }

    private static String goldText() {
        return String.valueOf(GameClient.player.gold);
    }

    /**
     * Formats milliseconds as mm:ss: 754000 ms is 754 s, so 12:34. Minutes are not capped, so 6000
     * s shows as 100:00.
     */
    private static String dealTimeText() {
        int sec;
        long secs = GameClient.player.effectTime / 1000L;
        sec = (int) (secs % 60L);
        secs /= 60L;
        int min = (int) secs;
        return "" + (min < 10 ? "0" : "") + min + ":" + (sec < 10 ? "0" : "") + sec;
    }

    private static String statusTimeText() {
        int sec;
        long left = GameClient.player.boostTime / 1000L;
        sec = (int) (left % 60L);
        left /= 60L;
        int min = (int) left;
        return "" + (min < 10 ? "0" : "") + min + ":" + (sec < 10 ? "0" : "") + sec;
    }

    private static String mapNameText() {
        return GameClient.mapData.mapName;
    }

    /**
     * Counts above 9 are shown as "9+".
     */
    private static String unreadText() {
        return GameClient.unreadCount > 9 ? "9+" : String.valueOf(GameClient.unreadCount);
    }

    /**
     * Once 8000 ms or more have passed since the last activity, that idle time in milliseconds
     * replaces the ping.
     */
    private String pingText() {
        if (lastTick < 0L) {
            lastTick = GameUtil.frameTime - GameClient.lastActivityTime;
        }
        if (lastTick >= 8000L) {
            return String.valueOf(lastTick);
        }
        return String.valueOf(GameClient.ping);
    }

    private String pingSuffix() {
        if (lastTick < 0L) {
            lastTick = GameUtil.frameTime - GameClient.lastActivityTime;
        }
        return lastTick >= 8000L ? "" : "";
    }

    /**
     * The idle time is drawn in the red digit font and the ping in the normal one, starting 1 px
     * after x.
     */
    private void paintPing(Graphics g, int x) {
        if (lastTick < 0L) {
            lastTick = GameUtil.frameTime - GameClient.lastActivityTime;
        }
        if (lastTick >= 8000L) {
            String text = String.valueOf(lastTick);
            GameClient.redDigitFont.draw(g, text, 1 + x, 0);
        } else {
            String text = String.valueOf(GameClient.ping);
            GameClient.digitFont.draw(g, text, 1 + x, 0);
        }
    }

    /**
     * Drawn right-aligned and vertically centred inside the unread/ping widget, only while the
     * idle time is 8000 ms or more.
     */
    private void paintPingSuffix(Graphics g) {
        if (!timerTextWidget.visible) {
            return;
        }
        if (lastTick < 0L) {
            lastTick = GameUtil.frameTime - GameClient.lastActivityTime;
        }
        if (lastTick >= 8000L) {
            int textWidth = GameClient.chatFont.width("");
            int y = timerTextWidget.currentY + (timerTextWidget.height - GameClient.chatFont.height) / 2;
            int x = timerTextWidget.currentX + timerTextWidget.width - textWidth;
            GameClient.chatFont.draw(g, "", x, y);
        }
    }

    private static void paintCaption(Graphics g, Widget widget, String text) {
        Notifier.drawTextInBox(g, widget, text, 1, false);
    }

    /**
     * Paints over a widget's box using source.currentX and currentY, unlike drawContent, whose
     * coordinates start at the widget's corner.
     */
    public final void paintContent(Widget source, Graphics g) {
        switch (source.id) {
            case 10003: {
                paintCaption(g, goldWidget, "");
                break;
            }
            case 10004: {
                paintCaption(g, cityWidget, "");
                break;
            }
            case 10005: {
                paintCaption(g, dealWidget, "");
                break;
            }
            case 10006: {
                paintCaption(g, statusWidget, "");
                break;
            }
            // The quest panel draws its lines right-aligned with a 4 px margin, and state 1 adds a
            // background behind them. Rows advance by one font height plus 1 px, matching the
            // height worked out in updateWidgets.
            case 10020: {
                if (GameState.hasActiveQuest()) {
                    int textY = 0;
                    if (source.state == 1) {
                        g.setColor(4210752);
                        g.fillRect(source.currentX + source.width - 4 - GameState.instance.maxLineWidth, source.currentY, GameState.instance.maxLineWidth + 4, source.height);
                    }
                    GameClient.chatFont.draw(g, GameState.instance.activeTitle, source.currentX + source.width - 4 - GameState.instance.titleWidth, 0 + source.currentY);
                    textY += GameClient.chatFont.height + 1;
                    int tier = GameState.instance.getRemainingSeconds();
                    if (tier >= 0) {
                        String tierText = "" + tier;
                        GameClient.chatFont.draw(g, tierText, source.currentX + source.width - 4 - GameClient.chatFont.width(tierText), textY + source.currentY);
                        textY += GameClient.chatFont.height + 1;
                    }
                    for (int i = 0; i < GameState.instance.activeLines.length; i++) {
                        GameClient.chatFont.draw(g, GameState.instance.activeLines[i], source.currentX + source.width - 4 - GameState.instance.lineWidths[i], textY + source.currentY);
                        textY += GameClient.chatFont.height + 1;
                    }
                }
                break;
            }
        }
    }

    /**
     * Draws each widget's content in the widget's own coordinates, chosen by id; ids not listed
     * fall through to a slider label.
     */
    public final void drawContent(Widget source, Graphics g) {
        switch (source.id) {
            case 10001: {
                int rightWidth = GameClient.titleFont.width(GameClient.player.title);
                GameClient.titleFont.draw(g, GameClient.player.title, 1, (source.height - GameClient.titleFont.height) / 2);
                GameClient.chatFont.draw(g, GameClient.player.name, 1 + rightWidth, 0);
                break;
            }
            case 10002: {
                GameClient.digitFont.draw(g, levelText(), 1, 0);
                break;
            }
            case 10003: {
                GameClient.digitFont.draw(g, goldText(), 1, 0);
                break;
            }
            case 10004: {
                GameClient.digitFont.draw(g, crystalText(), 1, 0);
                break;
            }
            case 10005: {
                GameClient.digitFont.draw(g, dealTimeText(), 1, 0);
                break;
            }
            case 10006: {
                GameClient.digitFont.draw(g, statusTimeText(), 1, 0);
                break;
            }
            case 10007: {
                GameClient.chatFont.draw(g, mapNameText(), 1, 0);
                break;
            }
            case 10008: {
                String timer = unreadText();
                int timerWidth = GameClient.digitFont.width(timer);
                GameClient.digitFont.draw(g, timer, 1, 0);
                // Draws the unread count, the count icon 2 px after it, then the ping 1 px after
                // the icon.
                g.drawImage(Assets.countIcon, timerWidth + 1 + 1, (source.height - Assets.countIcon.getHeight()) / 2, 0);
                paintPing(g, timerWidth + 1 + 1 + Assets.countIcon.getWidth() + 1);
                break;
            }
            case 10010: {
                g.drawImage(Assets.closeIcon, 3, 3, 0);
                break;
            }
            case 10011: {
                g.drawImage(Assets.helpIcon, 3, 3, 0);
                break;
            }
            case 10012: {
                g.drawImage(Assets.mailIcon, 3, 3, 0);
                break;
            }
            case 10013: {
                g.drawImage(Assets.helpIcon, 3, 3, 0);
                break;
            }
            case 10014: {
                String[][] timers;
                int textOffsetY = 0;
                synchronized (GameClient.player.lock) {
                    timers = GameClient.player.records;
                }
                // Each record shows its name with a 40x2 bar below it, drawn from fields 1 and 2
                // parsed as integers. A non-numeric field throws NumberFormatException.
                for (int i = 0; i < timers.length; i++) {
                    GameClient.chatFont.draw(g, timers[i][0], 0, textOffsetY);
                    GameClient.drawBarClearing(g, 2, textOffsetY + GameClient.chatFont.height + 1, 40, 2,
                            Integer.parseInt(timers[i][1]), Integer.parseInt(timers[i][2]), true);
                    textOffsetY += GameClient.chatFont.height + 5;
                }
                break;
            }
            case 10015: {
                g.drawImage(GameClient.mapData.mapImage, 0, 0, 0);
                final int[] kindColors = {16772352, 14811162};
                for (int i = 0; i < GameClient.enemyData.entities.length; i++) {
                    Entity npc = GameClient.enemyData.entities[i];
                    if (!npc.highlighted) {
                        continue;
                    }
                    // Dots use 2 px per tile. An enemy's colour is fixed when bonusCode % 10000 is
                    // 0; otherwise it comes from compareLevels, which must return 1 or 2 to index
                    // kindColors.
                    int x = npc.x / GameSettings.gridWidth * 2;
                    int y = npc.y / GameSettings.gridHeight * 2;
                    int pen;
                    if (npc.bonusCode % 10000 == 0) {
                        pen = 2651681;
                    } else {
                        pen = GameClient.compareLevels(npc.bonusCode % 10000, GameClient.player.displayLevel);
                        pen = kindColors[pen - 1];
                    }
                    g.setColor(pen);
                    g.fillRect(x, y, 2, 2);
                }
                g.setColor(35524);
                // Actor dots come from the tile points updateActors collected this tick.
                for (int i = 0; i < shortCount; i++) {
                    short[] entry = pointBuffer[i];
                    entry[0] *= 2;
                    entry[1] *= 2;
                    g.fillRect(entry[0], entry[1], 2, 2);
                }
                // The player is marked by a 5x5 square with a cross through its centre.
                int pawnX = GameClient.player.x / GameSettings.gridWidth * 2;
                int pawnY = GameClient.player.y / GameSettings.gridHeight * 2;
                g.setColor(16772352);
                g.fillRect(pawnX - 2, pawnY - 2, 5, 5);
                g.setColor(16711680);
                g.drawLine(pawnX, pawnY - 2, pawnX, pawnY + 2);
                g.drawLine(pawnX - 2, pawnY, pawnX + 2, pawnY);
                // bobbing offset of the active markers over a 2.7 s cycle
                long mapTimer = GameUtil.frameTime % 2700L;
                // Over the 2700 ms cycle the offset is 0 up to 1900 ms, -1 up to 2000, -2 up to
                // 2200, -1 up to 2300, 0 up to 2500, and -1 up to 2700.
                int marker = 0;
                if (mapTimer - 1900L < 0L) {
                    marker = 0;
                } else if (mapTimer - 1900L - 100L >= 0L) {
                    if (mapTimer - 1900L - 100L - 200L < 0L) {
                        marker = -2;
                    } else if (mapTimer - 1900L - 100L - 200L - 100L >= 0L) {
                        if (mapTimer - 1900L - 100L - 200L - 100L - 200L < 0L) {
                            marker = 0;
                        } else if (mapTimer - 1900L - 100L - 200L - 100L - 200L - 200L < 0L) {
                            marker = -1;
                        }
                    } else {
                        marker = -1;
                    }
                } else {
                    marker = -1;
                }
                for (int i = 0; i < GameClient.mapData.zones.length; i++) {
                    TriggerGroup trigger = GameClient.mapData.zones[i];
                    // Only zones with statusFlag 4 or 2 are marked, and only flag 4 markers bob.
                    if (trigger.statusFlag != 4 && trigger.statusFlag != 2) {
                        continue;
                    }
                    MapObject item = GameClient.mapData.objects[trigger.index];
                    int markerX = item.tileX * 2 + 1;
                    int markerY = item.tileY * 2 + 1;
                    Image img = trigger.statusFlag == 4 ? Assets.minimapHave : Assets.minimapDone;
                    g.drawImage(img, markerX, markerY + (trigger.statusFlag == 4 ? marker : 0), Graphics.HCENTER | Graphics.VCENTER);
                }
                break;
            }
            case 10016: {
                GameClient.drawBar(g, 0, 0, 125, 8, GameClient.player.incomeRate, GameClient.player.maxIncome);
                break;
            }
            case 10019: {
                // The stick is drawn at the finger while the joystick is pressed and at the centre
                // otherwise.
                paintCursor(g, anchorX, anchorY, cursorRadius, mapPressed ? cursorX : anchorX, mapPressed ? cursorY : anchorY);
                break;
            }
            case 10021: {
                try {
                    // Up to three items are shown; a row gets a background when either branch of
                    // the item has agreed.
                    int count = Math.min(3, GameClient.player.getItemCount());
                    int textOffsetY = 0;
                    for (int i = 0; i < count; i++) {
                        Transition transition = (Transition) GameClient.player.items.elementAt(i);
                        if (transition.firstBranch.agreed || transition.secondBranch.agreed) {
                            g.setColor(282884);
                            g.fillRect(0, textOffsetY, source.width, GameClient.chatFont.height);
                        }
                        Account order = transition.getOtherBranch(GameClient.player.currentId);
                        GameClient.chatFont.draw(g, order.label(), 0, textOffsetY);
                        textOffsetY += GameClient.chatFont.height + 1;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            default: {
                ScreenController.drawSliderLabel(source, g, "", "", "", GameClient.chatFont, Notifier.instance.padding);
                break;
            }
        }
    }

    /**
     * Runs the action of a tapped widget, chosen by id. Most actions set menuOpen before opening a
     * menu or chat.
     */
    public final void onActivate(Widget source) {
        switch (source.id) {
            case 12: {
                onAction13();
                break;
            }
            case 10001:
            case 10002: {
                Notifier.instance.menuOpen = true;
                new GameMenu().showStatus();
                break;
            }
            case 10003: {
                // With no crystals the crystal prompt is shown; otherwise the gold offer opens.
                if (GameClient.player.crystals <= 0) {
                    CrystalShop.showCrystalPrompt(null, null, 1);
                } else {
                    new CrystalShop(106, -2, "1|1").offerGold(true);
                }
                break;
            }
            case 10004: {
                Notifier.instance.menuOpen = true;
                ChatInput.instance.open(37);
                break;
            }
            case 10005: {
                Notifier.instance.menuOpen = true;
                ChatInput.instance.open(92);
                break;
            }
            case 10006: {
                break;
            }
            case 10007: {
                Notifier.instance.menuOpen = true;
                new GameMenu().openMap();
                break;
            }
            case 10008: {
                break;
            }
            case 10010: {
                onAction9();
                break;
            }
            case 10011: {
                Notifier.instance.menuOpen = true;
                GameClient.switchMenu(3);
                break;
            }
            case 10012: {
                Notifier.instance.menuOpen = true;
                ChatInput.instance.open(59);
                break;
            }
            case 10013: {
                Notifier.instance.menuOpen = true;
                GameClient.switchMenu(5);
                break;
            }
            case 10014: {
                Notifier.instance.menuOpen = true;
                GameClient.switchMenu(5);
                break;
            }
            case 10015: {
                // Outside mode 4 the minimap opens the map menu; in mode 4 presses on it pan the
                // camera instead.
                switch (GameClient.layoutMode) {
                    case 4: {
                        break;
                    }
                    default: {
                        Notifier.instance.menuOpen = true;
                        new GameMenu().openMap();
                        break;
                    }
                }
                break;
            }
            case 10016: {
                break;
            }
            case 10020: {
                Notifier.instance.menuOpen = true;
                ChatInput.instance.open(199);
                break;
            }
            case 10021: {
                try {
                    // A single item opens its deal directly, several items open a list, and none
                    // does nothing.
                    if (GameClient.player.getItemCount() > 0) {
                        if (GameClient.player.getItemCount() == 1) {
                            Transition transition = (Transition) GameClient.player.items.elementAt(0);
                            DealMenu.instance.openDeal(transition.id, -1, -2);
                        } else {
                            Notifier.instance.menuOpen = true;
                            ChatInput.instance.open(245);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    /**
     * Pad key handlers that are ignored in mode 4. Presses: 15 sets up (7), 16 down (3), 17 left
     * (5) and 18 right (1). Releases: 29 to 32 clear the same four keys in the same order.
     */
    public final void onAction16() {
        switch (GameClient.layoutMode) {
            case 4: {
                break;
            }
            default: {
                directionPad.keysDown[3] = true;
                break;
            }
        }
    }

    public final void onAction17() {
        switch (GameClient.layoutMode) {
            case 4: {
                break;
            }
            default: {
                directionPad.keysDown[5] = true;
                break;
            }
        }
    }

    public final void onAction18() {
        switch (GameClient.layoutMode) {
            case 4: {
                break;
            }
            default: {
                directionPad.keysDown[1] = true;
                break;
            }
        }
    }

    public final void onAction15() {
        switch (GameClient.layoutMode) {
            case 4: {
                break;
            }
            default: {
                directionPad.keysDown[7] = true;
                break;
            }
        }
    }

    /**
     * Opens chat 0. In mode 4 it first drops the path. In the other modes it opens chat only while
     * the player is idle, after stopping all movement.
     */
    public final void onAction19() {
        switch (GameClient.layoutMode) {
            case 4: {
                resetControls();
                break;
            }
            default: {
                if (GameClient.player.isIdle()) {
                    resetControls();
                    directionPad.reset();
                } else {
                    return;
                }
                break;
            }
        }
        Notifier.instance.menuOpen = false;
        ChatInput.instance.open(0);
    }

    public final void onAction30() {
        switch (GameClient.layoutMode) {
            case 4: {
                break;
            }
            default: {
                directionPad.keysDown[3] = false;
                break;
            }
        }
    }

    public final void onAction31() {
        switch (GameClient.layoutMode) {
            case 4: {
                break;
            }
            default: {
                directionPad.keysDown[5] = false;
                break;
            }
        }
    }

    public final void onAction32() {
        switch (GameClient.layoutMode) {
            case 4: {
                break;
            }
            default: {
                directionPad.keysDown[1] = false;
                break;
            }
        }
    }

    public final void onAction29() {
        switch (GameClient.layoutMode) {
            case 4: {
                break;
            }
            default: {
                directionPad.keysDown[7] = false;
                break;
            }
        }
    }

    public final void onAction33() {
    }

    /**
     * Same as onAction19.
     */
    public final void onAction13() {
        switch (GameClient.layoutMode) {
            case 4: {
                resetControls();
                break;
            }
            default: {
                if (GameClient.player.isIdle()) {
                    resetControls();
                    directionPad.reset();
                } else {
                    return;
                }
                break;
            }
        }
        Notifier.instance.menuOpen = false;
        ChatInput.instance.open(0);
    }

    public final void onAction14() {
        onAction13();
    }

    public final void onAction8() {
        Notifier.instance.menuOpen = true;
        ChatInput.instance.open(37);
    }

    /**
     * Below level 2 a message is shown for 3000 ms; otherwise menu 0 opens.
     */
    public final void onAction9() {
        if (GameClient.player.level < 2) {
            Notifier.instance.showTimedMessage("Нужно быть уровня 2", 3000);
        } else {
            Notifier.instance.menuOpen = true;
            GameClient.switchMenu(0);
        }
    }

    public final void onAction10() {
        Notifier.instance.menuOpen = true;
        ChatInput.instance.open(40);
    }

    public final void onAction11() {
        Notifier.show(true);
    }

    public final void onAction12() {
        new PetTrainingScreen().resetSlots(true, true);
    }

    public final void onAction27() {
        Notifier.instance.menuOpen = true;
        ChatInput.instance.open(4);
    }

    public final void onAction28() {
        Notifier.instance.menuOpen = true;
        ChatInput.instance.open(58);
    }

    public final void onAction6() {
    }

    public final void onAction7() {
    }

    public final void onAction22() {
    }

    public final void onAction23() {
    }

    /**
     * Outside mode 4, stops all touch and joystick input at once.
     */
    public final void onAction24() {
        switch (GameClient.layoutMode) {
            case 4: {
                break;
            }
            default: {
                resetControls();
                touchDragging = false;
                cursorDragging = false;
                mapPressed = false;
                break;
            }
        }
    }

    public final boolean canLeave() {
        return true;
    }

    public final void keyPressed(int key) {
    }

    public final void pointerDragged(int x, int y) {
        // the HUD's widgets take the drag: the field's drag cursor, the joystick, the camera
        Notifier.instance.overlayBuffer.pointerDragged(x, y);
    }

    /**
     * Keys reach only the overlay buffer.
     */
    public final void keyEvent(int key, int type) {
        if (Notifier.instance.overlayBuffer.keyPressed(key, type)) {
            return;
        }
    }

    public final void pointerPressed(int x, int y) {
        Notifier.instance.overlayBuffer.pointerPressed(x, y);
    }

    public final void onShow() {
    }

    public final void suspend() {
    }

    /**
     * The overlay sees the release first. In modes 0 to 3, the joystick is ended and the keys
     * cleared only if it was active, and the touch flags are always cleared. Mode 4 is unaffected.
     */
    public final void pointerReleased(int x, int y) {
        Notifier.instance.overlayBuffer.pointerReleased(x, y);
        switch (GameClient.layoutMode) {
            case 0:
            case 1:
            case 2:
            case 3: {
                if (cursorDragging || mapPressed) {
                    cursorDragging = false;
                    mapPressed = false;
                    resetControls();
                }
                touchPending = false;
                touchDragging = false;
                break;
            }
        }
    }

    /**
     * Tap coordinates are relative to the field widget; adding the viewport origin converts them
     * to world pixels. Modes 0 to 3 attack the enemy under the tap, and mode 4 walks to the tapped
     * point.
     */
    public final void onPointerTapped(Widget source, int x, int y) {
        switch (source.id) {
            case 10017: {
                switch (GameClient.layoutMode) {
                    case 0:
                    case 1:
                    case 2:
                    case 3: {
                        tapTarget(x, y);
                        break;
                    }
                    case 4: {
                        selector.moveTo((short) (GameClient.fieldViewport.x + x), (short) (GameClient.fieldViewport.y + y));
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Attacks the enemy under the tap, printing any exception. Returns whether an enemy was found.
     */
    private boolean tapTarget(int x, int y) {
        int itemIndex;
        if ((itemIndex = findPointerTarget(GameClient.fieldViewport.x + x, GameClient.fieldViewport.y + y).valueB) > -1) {
            try {
                GameClient.startAttack(0, itemIndex);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
        return false;
    }

    /**
     * Hit-tests the world point (x, y) against the scene list that was drawn last. A later
     * matching node overwrites an earlier one of its kind, so the last match in list order wins.
     * The touched map object, the edge side and the clamped tile are filled in whether or not
     * anything was hit.
     */
    private TargetState findPointerTarget(int x, int y) {
        TargetState target = new TargetState();
        if (sceneObjects.head != null) {
            Effect current = sceneObjects.head;
            do {
                if (current instanceof PlayerMarker) {
                    int entry = ((PlayerMarker) current).playerIndex;
                    short px = current.x;
                    short py = current.y;
                    // The marker's index points into sprites as updateActors saw it on this tick.
                    Actor player = (Actor) sprites.elementAt(entry);
                    synchronized (player) {
                        int[] bounds = player.animationSet.getBounds(player.facing);
                        // For an actor, the box test is strict on every side, and a pixel test
                        // must then pass as well.
                        if (x > px - bounds[0] && x < px + bounds[1] && y > py - bounds[2] && y < py + bounds[3] && player.animationSet.isClearAt(x - px, y - py, player.facing, player.movementMode, player.elapsed, true, false, 0, false)) {
                            target.targetId = player.id;
                            target.target = player;
                        }
                    }
                } else if (current instanceof TileObject) {
                    short entry = ((TileObject) current).tileIndex;
                    short px = current.x;
                    short py = current.y;
                    Entity entity = GameClient.enemyData.entities[entry];
                    if (entity.isVisible()) {
                        int[] bounds = UnitTypes.computeBounds(entity.spriteWidth, entity.spriteHeight, entity.facing);
                        if (x >= (px - bounds[0]) && x <= (px + bounds[1]) && y >= (py - bounds[2]) && y <= (py + bounds[3])) {
                            // An enemy is hit inside a core box thirdWidth to either side and
                            // twoThirdsHeight above its foot point, or anywhere inside the box
                            // where its sprite passes the pixel test.
                            if (x >= (px - GameSettings.thirdWidth) && x <= (px + GameSettings.thirdWidth) && y >= (py - GameSettings.twoThirdsHeight) && y <= py || UnitTypes.isClearAt(x - px, y - py, entity.spriteWidth, entity.spriteHeight, entity.facing, 0, 0, false)) {
                                target.valueB = entry;
                            }
                        }
                    }
                } else if (current instanceof TextPanel) {
                    short px = current.x;
                    short py = current.y;
                    int[] bounds = GameClient.player.sprite.getBounds(GameClient.player.animState);
                    if (x >= px - bounds[0] && x <= px + bounds[1] && y >= py - bounds[2] && y <= py + bounds[3]) {
                        if (x >= (px - GameSettings.thirdWidth) && x <= (px + GameSettings.thirdWidth) && y >= (py - GameSettings.twoThirdsHeight) && y <= py || GameClient.player.sprite.isClearAt(x - px, y - py, GameClient.player.animState, GameClient.player.isMoving() ? Stage.SLOT_UPPER : Stage.SLOT_LOWER, GameClient.player.animTime, true, false, 0, false)) {
                            target.active = true;
                        }
                    }
                }
            } while ((current = current.next) != null);
        }
        target.valueC = GameClient.mapData.findTouchingObject(x, y, true);
        target.valueD = GameClient.mapData.getEdgeSide(x, y);
        // The tile is clamped to the grid: x = -5 gives floorDiv -1, which is clamped to 0.
        target.valueE = Math.min(Math.max(0, (int) GameUtil.floorDiv((long) x, (long) GameSettings.gridWidth)), GameClient.mapData.cols - 1);
        target.valueF = Math.min(Math.max(0, (int) GameUtil.floorDiv((long) y, (long) GameSettings.gridHeight)), GameClient.mapData.rows - 1);
        return target;
    }

    /**
     * Builds the selection marker for a pick, in priority order: map object, edge tile, enemy,
     * then actor; returns null when none is set. prearranged selects another style number (3 or 4
     * instead of 2), and useMouse matters only for actors.
     */
    public static SelectionMarker markerFor(TargetState index, boolean prearranged, boolean useMouse) {
        if (index.valueC != -1) {
            MapObject item = GameClient.mapData.objects[index.valueC];
            int[] size = item.getBounds(GameClient.mapData);
            return new SelectionMarker(item.pixelX, (short) (item.pixelY + item.height), (short) (GameClient.mapData.pixelHeight + GameSettings.gridHeight), size[0] - 2, size[1] - 2, size[3] - 2, size[2] - 2, prearranged ? 3 : 2);
        }
        if (index.valueD != -1) {
            // An edge marker is centred on the picked tile and is half a tile wide on each side,
            // less 2 px.
            return new SelectionMarker((short) (index.valueE * GameSettings.gridWidth + GameSettings.halfWidth), (short) (index.valueF * GameSettings.gridHeight + GameSettings.halfHeight), (short) (GameClient.mapData.pixelHeight + GameSettings.gridHeight), GameSettings.halfWidth - 2, GameSettings.halfWidth - 2, GameSettings.halfHeight - 2, GameSettings.halfHeight - 2, prearranged ? 3 : 2);
        }
        if (index.valueB != -1) {
            Entity entity = GameClient.enemyData.entities[index.valueB];
            if (entity != null) {
                int[] size = UnitTypes.computeBounds(entity.spriteWidth, entity.spriteHeight, entity.facing);
                return new SelectionMarker((short) entity.x, (short) entity.y, (short) (GameClient.mapData.pixelHeight + GameSettings.gridHeight), size[0] - 2, size[1] - 2, size[3] - 2, size[2] - 2, prearranged ? 4 : 2);
            }
        }
        if (index.target != null) {
            return index.target.createSprite(prearranged ? (useMouse ? 1 : 2) : 0, GameClient.mapData);
        }
        return null;
    }

    /**
     * A minimap press in mode 4 centres the camera on the tile under it: x = 10 with a gridWidth
     * of 32 gives 10 * 32 / 2 + 16 = 176. A joystick press moves the stick there, clamped to the
     * ring.
     */
    public final void onPointerEvent(Widget source, int x, int y, boolean confirm) {
        switch (source.id) {
            case 10015: {
                switch (GameClient.layoutMode) {
                    case 4: {
                        GameClient.fieldViewport.setPosition(x * GameSettings.gridWidth / 2 + GameSettings.halfWidth, y * GameSettings.gridHeight / 2 + GameSettings.halfHeight);
                        break;
                    }
                }
                break;
            }
            case 10019: {
                mapPressed = true;
                cursorX = x;
                cursorY = y;
                clampSelector();
                break;
            }
        }
    }

    /**
     * Pulls the stick back onto the ring along the same direction. Example: anchor (50, 50),
     * radius 48 and cursor (150, 50) give dist 10000 > 2304 and len 100, so cursorX = 50 + 100 *
     * 48 / 100 = 98.
     */
    private void clampSelector() {
        int dx = cursorX - anchorX;
        int dy = cursorY - anchorY;
        int dist = dx * dx + dy * dy;
        if (dist > cursorRadius * cursorRadius) {
            int len = (int) GameUtil.isqrt(dist);
            cursorX = anchorX + dx * cursorRadius / len;
            cursorY = anchorY + dy * cursorRadius / len;
        }
    }

    /**
     * On the field, mode 0 drags the floating joystick and mode 1 updates the touch point once a
     * press has armed it. Mode 4 pans the camera while the player is idle. A drag on the joystick
     * widget moves its stick.
     */
    public final void onDragRegion(Widget source, int dx, int dy, int x, int y) {
        switch (source.id) {
            case 10017: {
                switch (GameClient.layoutMode) {
                    case 0: {
                        if (!cursorDragging) {
                            cursorDragging = true;
                        }
                        dragCursor(x, y);
                        break;
                    }
                    case 1: {
                        if (!touchPending) {
                            break;
                        }
                        touchDragging = true;
                        touchStartX = x;
                        touchStartY = y;
                        break;
                    }
                    case 4: {
                        if (GameClient.player.isIdle()) {
                            GameClient.fieldViewport.setPosition(GameClient.fieldViewport.targetX - dx, GameClient.fieldViewport.targetY - dy);
                        }
                        break;
                    }
                }
                break;
            }
            case 10019: {
                mapPressed = true;
                cursorX = x;
                cursorY = y;
                clampSelector();
                break;
            }
        }
    }

    /**
     * In mode 4, scrolling the field pans the camera while the player is idle and otherwise stops
     * the scroll; other modes ignore it.
     */
    public final void onScroll(Widget source, int dx, int dy) {
        switch (source.id) {
            case 10017: {
                switch (GameClient.layoutMode) {
                    case 4: {
                        if (GameClient.player.isIdle()) {
                            GameClient.fieldViewport.setPosition(GameClient.fieldViewport.targetX - dx, GameClient.fieldViewport.targetY - dy);
                        } else {
                            source.stopScroll();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Lets the anchor trail the finger when the stick leaves the ring. The anchor moves by the
     * fraction (dist - limit) / dist of the offset. Example: anchor (0, 0), radius 48 and cursor
     * (100, 0) give 100 * 7696 / 10000 = 76. The long cast keeps the product from overflowing an
     * int.
     */
    private void dragCursor(int x, int y) {
        cursorX = x;
        cursorY = y;
        int dist = (cursorX - anchorX) * (cursorX - anchorX) + (cursorY - anchorY) * (cursorY - anchorY);
        int limit = cursorRadius * cursorRadius;
        if (dist > limit) {
            anchorX = (int) ((long) (cursorX - anchorX) * (dist - limit) / dist + anchorX);
            anchorY = (int) ((long) (cursorY - anchorY) * (dist - limit) / dist + anchorY);
        }
    }

    /**
     * A minimap press in mode 4 holds the minimap open. A field press picks the actor under the
     * finger: mode 0 also sets the joystick centre there, mode 1 starts a touch drag when no actor
     * is hit, and mode 4 makes the pick the selector's primary path.
     */
    public final void onPointerPressed(Widget source, int x, int y) {
        switch (source.id) {
            case 10015: {
                switch (GameClient.layoutMode) {
                    case 4: {
                        pointerHeld = true;
                        break;
                    }
                }
                break;
            }
            case 10017: {
                switch (GameClient.layoutMode) {
                    case 0: {
                        pointer.reset();
                        pointer.targetId = findPointerTarget(GameClient.fieldViewport.x + x, GameClient.fieldViewport.y + y).targetId;
                        anchorX = x;
                        anchorY = y;
                        break;
                    }
                    case 1: {
                        pointer.reset();
                        pointer.targetId = findPointerTarget(GameClient.fieldViewport.x + x, GameClient.fieldViewport.y + y).targetId;
                        if (pointer.targetId < 0) {
                            touchPending = true;
                            touchDragging = true;
                            touchStartX = x;
                            touchStartY = y;
                        }
                        break;
                    }
                    case 4: {
                        selector.primaryPath = findPointerTarget(GameClient.fieldViewport.x + x, GameClient.fieldViewport.y + y);
                        PathMover.copyPath(pointer, selector.primaryPath);
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Releasing the field drops the pointer pick; releasing the minimap in mode 4 lets it hide
     * again.
     */
    public final void onPointerReleased(Widget source) {
        switch (source.id) {
            case 10015: {
                switch (GameClient.layoutMode) {
                    case 4: {
                        pointerHeld = false;
                        break;
                    }
                }
                break;
            }
            case 10017: {
                pointer.reset();
                break;
            }
        }
    }

    /**
     * Losing focus drops the pointer pick, and in mode 4 also the primary path.
     */
    public final void onFocusLost(Widget source) {
        switch (source.id) {
            case 10017: {
                switch (GameClient.layoutMode) {
                    case 4: {
                        pointer.reset();
                        selector.primaryPath = null;
                        break;
                    }
                    default: {
                        pointer.reset();
                        break;
                    }
                }
            }
        }
    }

    /**
     * A fling is handled like a focus loss: the pick is dropped, and in mode 4 the primary path as
     * well.
     */
    public final void onFling(Widget source, int dx, int dy) {
        switch (source.id) {
            case 10017: {
                switch (GameClient.layoutMode) {
                    case 4: {
                        pointer.reset();
                        selector.primaryPath = null;
                        break;
                    }
                    default: {
                        pointer.reset();
                        break;
                    }
                }
            }
        }
    }

    public final void onYMoved(Widget source, int distance) {
    }

    public final void onHeightChanged(Widget source, int x) {
    }

    public final void onYTweenEnd(Widget source) {
    }

    public final void onWidthChanged(Widget source, int promptIndex) {
    }

    public final void onXMoved(Widget source) {
    }

    /**
     * Applies the visibility goal of a sliding widget once its x tween ends, so a widget sliding
     * out disappears only after it has left the screen.
     */
    public final void onXTweenEnd(Widget source) {
        Widget widget;
        boolean flag;
        switch (source.id) {
            case 10003: {
                widget = goldWidget;
                flag = goldVisible;
                break;
            }
            case 10004: {
                widget = cityWidget;
                flag = cityVisible;
                break;
            }
            case 10005: {
                widget = dealWidget;
                flag = dealVisible;
                break;
            }
            case 10006: {
                widget = statusWidget;
                flag = statusVisible;
                break;
            }
            case 10015: {
                widget = bannerWidget;
                flag = minimapVisible;
                break;
            }
            default:
                return;
        }
        widget.visible = flag;
    }
}
