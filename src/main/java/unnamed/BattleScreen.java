/*
 * Runs a battle: it builds the current Area from a server packet or from a saved replay stream,
 * draws the area, its units and attack effects under a layer of HUD widgets, and turns key and
 * pointer input into orders queued on that Area. On each frame, endFrame advances the effects, the
 * area and the cursor. It then works out the cursor look (arrowState) and the unit under the
 * pointer (targetIndex), and lays out the panels; paint draws what that pass left behind. Widget
 * callbacks only set pending flags and battleMode, and endFrame and applyAction act on them later
 * in the frame. When a battle ends, showBattleResult and finishBattle read the result from the
 * server, apply rewards and quest changes, and hand control back through GameClient.battleScreen.
 * Much of the state is static and shared with GameClient and the battle thread.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Serves both as the key handler (the onActionN methods and the pointer methods) and as the
 * listener that every HUD widget calls back for painting, taps, drags and tweens.
 */
public final class BattleScreen implements InputHandler, Listener {
    /**
     * Red labels drawn in the top-left corner of the first item slots; drawContent labels only
     * slots whose index is below this array's length.
     */
    public static final String[] slotLabels = {"1", "3", "7"};
    /**
     * Written by applyAction as it passes each step; nothing in this class reads it back.
     */
    public static int stepMarker = 0;
    public int screenHeight = 0;
    public int screenWidth = 0;
    /**
     * Widget 10001 shows remainingTime in digits, plus the warning text once the time reaches
     * 8000.
     */
    private Widget timerWidget = new Widget(this, Skin.instance, 10001, 5, false, false);
    /**
     * Widget 10008 shows the countdown from timerText, followed by a fixed unit label.
     */
    private Widget labelWidget = new Widget(this, Skin.instance, 10008, 4, false, false);
    /**
     * Buttons 11000 to 11004. Index 0 toggles move mode, the last one enters attack mode, and the
     * ones between map to item slots 0 to 2 (button id minus 11001). onActivate, drawContent and
     * layoutPanels all depend on this layout.
     */
    private Widget[] bottleButtons = {new Widget(this, Skin.instance, 11000, 8, false),
            new Widget(this, Skin.instance, 11001, 8, false), new Widget(this, Skin.instance, 11002, 8, false),
            new Widget(this, Skin.instance, 11003, 8, false), new Widget(this, Skin.instance, 11004, 8, false)};
    /**
     * Widget 10002 holds messageBox; layoutPanels slides it in and out through panelState.
     */
    private Widget messagePanel = new Widget(this, Skin.instance, 10002, 8, false, false);
    private Widget damageWidget = new Widget(this, Skin.instance, 10003, 8, false, false);
    private Widget healthWidget = new Widget(this, Skin.instance, 10004, 8, false, false);
    private Widget iconWidget = new Widget(this, Skin.instance, 10007, 0, false, false);
    private Widget hintWidget = new Widget(this, Skin.instance, 10005, 0, false, false);
    /**
     * Health of the unit under the cursor. targetHealthMax is set to -1 on each frame, and that
     * hides healthWidget until a unit is found.
     */
    private long targetHealth;
    private long targetHealthMax;
    /**
     * Health of the unit returned by findSelectedUnit. playerHealthMax of -1 hides damageWidget.
     */
    private long playerHealth;
    private long playerHealthMax;
    /**
     * Recomputed by layoutPanels on every layout; drawn by widget 10001 and compared with 8000 to
     * pick the red font.
     */
    private long remainingTime;
    /**
     * Holds CellPosition records whose fields are used as: col is the attack definition, row is
     * the unit index or -1, width and height are the map point, and level is the layer offset
     * index. queueBattleEffect adds records under this vector's lock, and updateEffects removes
     * finished records on each frame.
     */
    public static final Vector effects = new Vector();
    /**
     * Rebuilt at the start of each active frame: it is cleared, filled by Notifier.updateEffects
     * and mapData.collectRenderItems, and then walked through head and next in paint.
     */
    private SortedNodeList effectQueue = new SortedNodeList();
    /**
     * 0 hidden, 1 shown, 2 sliding out, 3 sliding in. layoutPanels starts the slides and
     * onYTweenEnd settles them to 0 or 1.
     */
    private int panelState = 0;
    private boolean hasMessage = false;
    private String messageText = "";
    /**
     * Wrapped form of messageText, laid out to the screen width minus 20; layoutPanels sizes the
     * message panel from it.
     */
    private TextLayout2 messageBox = new TextLayout2();
    public static boolean resultPending = false;
    public static String lastMessage = "";
    private boolean hintVisible = false;
    private String hintText = "";
    private TextLayout2 hintBox = new TextLayout2();
    /**
     * Milliseconds the hint remains visible. setHint sets it to 3000 on every call, and endFrame
     * counts it down by the frame delta.
     */
    private long hintTimeout = 0L;
    /**
     * Index of the bottle button drawn pressed (state 11), or -1. It is set on press and cleared
     * on the matching release or when focus is lost.
     */
    private int hoverSlot = -1;
    /**
     * Button under the pointer (widget id minus 11000), or -1 off the buttons; updateStatusText
     * uses it to choose the slot description.
     */
    private int selectedSlot = -1;
    /**
     * dragging is true while a press that began on the battlefield widget 10006 is held; dragMoved
     * becomes true once that press reports movement. Together they widen the edge-scroll zone.
     */
    private boolean dragging = false;
    private boolean dragMoved = false;
    /**
     * Carries leftover milliseconds for edge scrolling, which moves one pixel for each 12 ms.
     */
    private long actionTimer = 0L;
    /**
     * Cursor position in screen pixels, always clamped to 0..width-1 and 0..height-1 by
     * clampCursor.
     */
    private int[] cursorPos = new int[2];
    /**
     * World point under the pointer while it is over the battlefield widget, or null once the
     * pointer is over any other widget. Targeting and applyAction do nothing while it is null.
     */
    private int[] touchTarget = null;
    /**
     * Carries leftover milliseconds for key cursor movement, which moves one pixel for each 7 ms.
     */
    private long cursorMoveAccum = 0L;
    /**
     * Held direction keys: 0 left, 1 right, 2 up, 3 down, as advanceCursor applies them.
     */
    private boolean[] keyHeld = new boolean[4];
    /**
     * 1 normal, 3 after resetBattleState, 4 move, 9 choose an attack target, 10 item on a unit, 11
     * item on an area. The value selects how endFrame targets and how the buttons look.
     */
    private int battleMode = 1;
    /**
     * 0 plain cursor, 1 attack, 2 move, 3 attack pick, 4 item, 5 flee, 6 to 13 edge-scroll arrows.
     * It is reset on each frame and then chooses both the cursor image and what applyAction does.
     */
    private int arrowState = 0;
    /**
     * Unit index under the pointer, or -1. It is cleared on every frame before targeting runs
     * again.
     */
    public static int targetIndex = -1;
    /**
     * Item slot being aimed in modes 10 and 11, or -1 after a reset; chooseBottleSlot compares it
     * to cancel when the same slot is chosen again.
     */
    private int selectedBottle;
    /**
     * Copied from the chosen item's bounds in useBottle; findNearestUnit and applyAction use them
     * to filter targets.
     */
    private boolean allowEnemyTargets;
    private boolean allowAllyTargets;
    private boolean allowSelfTargets;
    private boolean allowAreaTargets;
    /**
     * endFrame and paint do nothing while this is false; startBattle sets it.
     */
    public static boolean battleActive;
    public static boolean loadingBattle;
    /**
     * False while a saved battle is replayed. In that mode endFrame feeds turns from
     * BattleNetThread, and any battlefield release asks whether to stop watching.
     */
    public static boolean liveBattle = true;
    /**
     * Replay source. startBattle reads it up to the start block, and showBattleResult closes it
     * and sets it to null.
     */
    public static DataInputStream savedStream = null;
    /**
     * Once battleEnding is true, endFrame waits until 1500 ms past this time before it shows the
     * result.
     */
    public static long battleEndTime;
    public static boolean battleEnding;
    /**
     * Result figures filled by loadBattleResources and passed to showDeltas in finishBattle.
     */
    public static boolean playerWon;
    public static int statE;
    public static int statF;
    public static int statG;
    public static int statH;
    public static int statI;
    public static int statJ;
    public static String resultText;
    public static int statK;
    /**
     * Quests received with the result. finishBattle appends them to the quest list and then sets
     * this to null.
     */
    public static RuleSet[] rewards;
    public static NpcInfo battleResult = new NpcInfo();
    /**
     * Selects the finishBattle branch: 0 disables a map entity, 1 commits an item, 2 marks or
     * completes a ready state, and -1 means none.
     */
    public static int battleType = -1;
    public static int targetUnitId;
    public static int statM;
    public static int statN;
    public static boolean resultFlag;
    /**
     * When false, checkEdgeScroll never offers the flee cursor.
     */
    public static boolean fleeEnabled = true;
    /** Set by GameClient while a battle is being requested or awaited; nothing here reads them. */
    public static boolean loading;
    public static boolean waiting;
    public static boolean joinPending;
    /** The offered battle is already running: join it at once instead of waiting for its start. */
    public static boolean joinRunning;
    /** Position of the battle target on the map, walked toward while waiting for the battle. */
    public static int targetX;
    public static int targetY;
    /**
     * needsCenter centres the camera once on the next frame; needsRedraw makes paint clear the
     * whole screen once.
     */
    private boolean needsCenter = false;
    private boolean needsRedraw = false;
    /**
     * Pending flags are set by press actions and consumed by the matching release actions, so a
     * release without a press does nothing.
     */
    private boolean pendingTap = false;
    private boolean touchHeld = false;
    private boolean pendingAttack = false;
    private boolean pendingInit = false;
    private boolean pendingSlot1 = false;
    private boolean pendingSlot2 = false;
    private boolean pendingSlot3 = false;
    private boolean pendingSlot4 = false;
    private boolean pendingCancel = false;
    public static int debugStep = 0;
    /**
     * Progress markers for useBottle (errorStep) and chooseBottleSlot (errorSubStep), and the item
     * details (debugInfo); all three are included in the chooseBottleSlot error report.
     */
    private int errorStep = 0;
    private String debugInfo = "";
    private int errorSubStep = 0;

    public BattleScreen() {
        // These four widgets keep fixed positions, unlike the bottle buttons and the rest, which
        // layoutPanels places again on each call.
        timerWidget.fixedPos = true;
        labelWidget.fixedPos = true;
        messagePanel.fixedPos = true;
        healthWidget.fixedPos = true;
    }

    /**
     * Prepares the screen for a new battle. The viewport bounds must be set before centring and
     * layout, because both read GameClient.panelViewport.
     */
    private void enterBattle() {
        // Pauses the map thread and drops queued input so that map actions do not leak into the
        // battle.
        GlobalMapThread.instance.pause(8800001);
        InputQueue.instance.clear();
        Area area = Area.currentArea();
        GameClient.panelViewport.setBounds(area.viewLeft, area.viewTop, area.viewRight - area.viewLeft, area.viewBottom - area.viewTop);
        centerCamera((area.viewRight + area.viewLeft) / 2, (area.viewBottom + area.viewTop) / 2);
        // The message panel is active only when sound is off and the settings mode is 1.
        messagePanel.setActive(!GameClient.sound && Settings.get().mode == 1);
        layoutScreen(GameClient.viewport.width, GameClient.viewport.height);
        hideMessage();
        // The canvas is reset before this screen becomes its scene, and assets for the panel
        // viewport are reloaded after that.
        GameClient.canvas.reset();
        GameClient.canvas.setCurrentScene(this);
        Notifier.reloadAssets(GameClient.panelViewport);
        if (Area.currentArea() != null) {
            Area.currentArea().init();
        }

        // resetBattleState leaves battleMode at 3; the assignment to 1 at the end is the mode the
        // battle actually starts in.
        this.resetBattleState();
        this.needsCenter = true;
        this.needsRedraw = true;
        this.battleMode = 1;
    }

    /**
     * Clears all pending input, puts the cursor at the screen centre and sets pendingInit, so that
     * the next endFrame sends that cursor position to the overlay once.
     */
    private void resetBattleState() {
        this.pendingTap = false;
        this.pendingAttack = false;
        this.touchHeld = false;
        this.pendingInit = true;
        this.dragging = false;
        this.dragMoved = false;
        this.pendingSlot1 = false;
        this.pendingSlot2 = false;
        this.pendingSlot3 = false;
        this.pendingSlot4 = false;
        this.pendingCancel = false;
        this.selectedBottle = -1;
        this.hoverSlot = -1;
        this.selectedSlot = -1;
        this.touchTarget = null;
        this.cursorPos[0] = GameClient.viewport.width / 2;
        this.cursorPos[1] = GameClient.viewport.height / 2;
        this.cursorMoveAccum = 0L;

        for (int i = 0; i < this.keyHeld.length; ++i) {
            this.keyHeld[i] = false;
        }

        // In mode 3, endFrame offers only the move cursor and the flee check and never aims at
        // units.
        this.battleMode = 3;
        targetIndex = -1;
    }

    /**
     * Ignored unless this screen is the current scene; otherwise it reloads assets, lays out again
     * and pulls the cursor inside the new size.
     */
    public final void onResize(int width, int height) {
        if (GameClient.canvas.getCurrentScene() != this) {
            return;
        }
        Notifier.reloadAssets(GameClient.panelViewport);
        this.layoutScreen(width, height);
        this.clampCursor();
    }

    /**
     * Rebuilds the whole overlay buffer. The messages and hints are wrapped first for the new
     * width because layoutPanels, called last, sizes panels from them.
     */
    private void layoutScreen(int width, int height) {
        this.screenWidth = width;
        this.screenHeight = height;
        this.layoutMessage();
        this.layoutHint();
        Notifier.instance.overlayBuffer.clear();
        // Widget 10006 spans the screen and the panel viewport. Its pointer events supply
        // touchTarget, and a release on it sets pendingAttack.
        Notifier.instance.overlayBuffer.add(new Widget(this, Skin.instance, 10006, 0, false, false, this.screenWidth, this.screenHeight, 6, 0, 8,
                0, 0, GameClient.panelViewport.width, 0, GameClient.panelViewport.height));
        Notifier.instance.overlayBuffer.add(timerWidget);
        Notifier.instance.overlayBuffer.add(labelWidget);
        Notifier.instance.overlayBuffer.add(hintWidget);
        Notifier.instance.overlayBuffer.add(iconWidget);
        Notifier.instance.overlayBuffer.add(damageWidget);
        Notifier.instance.overlayBuffer.add(healthWidget);
        Notifier.instance.overlayBuffer.add(messagePanel);

        for (int i = 0; i < bottleButtons.length; i++) {
            Notifier.instance.overlayBuffer.add(bottleButtons[i]);
        }

        // Sliders come after the HUD widgets; the rowTop in layoutPanels uses
        // ScreenController.sliderWidth to place the buttons relative to them.
        ScreenController.addSliders(false, Notifier.instance.overlayBuffer, this, this.screenWidth, this.screenHeight, GameClient.dialogFont, Notifier.instance.padding);
        this.layoutPanels();
    }

    /**
     * Entry point for item slot taps and keys. Any exception is caught and reported together with
     * the progress markers of this method and of useBottle.
     */
    private void chooseBottleSlot(int slot) {
        try {
            this.errorSubStep = 10;
            if (Area.currentArea() == null) return;

            this.errorSubStep = 20;
            if (Area.currentArea().level == null) return;

            this.errorSubStep = 30;
            // Slots beyond the level's maxLevel are ignored; for example, with maxLevel 1, slot 2
            // does nothing.
            if (slot > Area.currentArea().level.maxLevel) return;

            this.errorSubStep = 40;
            // Choosing the slot that is already being aimed cancels aiming and returns to mode 1.
            if ((this.battleMode == 10 || this.battleMode == 11) && this.selectedBottle == slot) {
                this.errorSubStep = 50;
                this.battleMode = 1;
                return;
            }
            this.errorSubStep = 60;
            ItemData item = (ItemData) Area.currentArea().level.lookup.get(new Byte((byte) slot));
            this.errorSubStep = 70;
            if (item != null) {
                this.errorSubStep = 90;
                this.useBottle(slot);
                this.errorSubStep = 100;
            }
        } catch (Exception e) {
            GameClient.reportError("Error in choose bottle " + this.errorStep + " -- " + this.errorSubStep + " -- " + this.debugInfo, true, true, e);
        }
    }

    /**
     * Decides how to use the item in a slot: an immediate order when exactly one target fits, an
     * aiming mode when the player must pick a target, or a timed message when the item cannot be
     * used.
     */
    private void useBottle(int slot) {
        this.errorStep = 10;
        if (Area.currentArea() == null) return;

        this.errorStep = 20;
        if (Area.currentArea().level == null) return;

        this.errorStep = 30;
        ItemData item;
        if ((item = (ItemData) Area.currentArea().level.lookup.get(new Byte((byte) slot))) == null)
            return;

        // Recorded so that an error report from chooseBottleSlot shows which item was involved.
        this.debugInfo = "bottle is " + item.kind + " " + item.flags;
        LevelData level = Area.currentArea().level;
        boolean blocked = false;

        // an item kind listed in any row (after the first entry) is blocked
        for (int row = 0; row < level.rows.size(); row++) {
            int[] kinds = (int[]) level.rows.elementAt(row);

            for (int k = 1; k < kinds.length; k++) {
                if (kinds[k] == item.kind) {
                    blocked = true;
                    break;
                }
            }

            if (blocked) break;
        }

        this.errorStep = 40;
        // Use requires items left, a kind not blocked by the level rows, level energy above 0, and
        // an offsetX of 0 or less. drawContent shades a slot while offsetX is above 0.
        if (item.count > 0 && !blocked && Area.currentArea().level.energy > 0 && item.offsetX <= 0) {
            // Codes: -5 no candidate yet, -6 area item, -1 the player must choose, and 0 or more a
            // unit index.
            int target = -5;
            if (item.bounds.area) {
                this.errorStep = 45;
                target = -6;
            } else {
                this.errorStep = 50;
                if (item.bounds.ally || item.bounds.self) {
                    this.errorStep = 60;
                    // Gives a unit index only when exactly one living friendly unit fits; when
                    // none or several fit, it gives -1.
                    target = countUnitsOfType(item.bounds.ally, item.bounds.self);
                    this.errorStep = 70;
                }

                this.errorStep = 80;
                int enemy = -5;
                if (item.bounds.enemy) {
                    this.errorStep = 90;
                    // Gives the index of the only living enemy, -3 when none is alive, or -1 when
                    // several are.
                    enemy = findOnlyUnitOfType();
                    this.errorStep = 100;
                }

                this.errorStep = 110;
                // Merges the two candidates. Both found (two possible targets) gives -1, so the
                // player picks. One ally and no enemy check (enemy -5) keeps the ally. An
                // enemy-only item with one enemy (target -5, enemy 4) becomes 4. An enemy-only
                // item with no enemies alive (target -5, enemy -3) becomes -1.
                if (target < 0 || enemy < 0) {
                    if (enemy != -5 && enemy != -3 || target < 0) {
                        if (target == -5 && enemy >= 0) {
                            target = enemy;
                        } else {
                            target = -1;
                        }
                    }
                } else {
                    target = -1;
                }
            }

            this.errorStep = 120;
            if (target == -3) {
                this.errorStep = 130;
                InputQueue.instance.clear();
                this.battleMode = 1;
                this.errorStep = 140;
            } else if (target != -1 && target != -6) {
                this.errorStep = 150;
                issueBattleOrder(target, (byte) 2, slot, -1, -1);
                InputQueue.instance.clear();
                this.battleMode = 1;
                this.errorStep = 160;
            } else {
                // Otherwise the item's target rules are stored and aiming starts: mode 11 for area
                // items and mode 10 for unit items. endFrame then shows the item cursor, and
                // applyAction issues the order on release.
                this.errorStep = 170;
                this.allowEnemyTargets = item.bounds.enemy;
                this.allowAllyTargets = item.bounds.ally;
                this.allowSelfTargets = item.bounds.self;
                this.allowAreaTargets = item.bounds.area;
                this.errorStep = 180;
                this.selectedBottle = slot;
                if (item.bounds.area) {
                    this.battleMode = 11;
                } else {
                    this.battleMode = 10;
                }

                this.errorStep = 190;
            }

            this.errorStep = 200;
        } else {
            this.errorStep = 210;
            // Message priority is reload first, then blocked, then empty; the last message also
            // covers the case where level energy is 0.
            if (item.offsetX > 0) {
                Notifier.instance.showTimedMessage("Перезарядка!", 2000);
            } else if (blocked) {
                Notifier.instance.showTimedMessage("Прием заблокирован", 2000);
            } else {
                Notifier.instance.showTimedMessage("Предметы закончились", 2000);
            }

            this.errorStep = 220;
        }

        this.errorStep = 230;
    }

    /**
     * Adds an attack effect. A unitId of -1 pins the effect to the map point (x, y) on layer 0;
     * any other id makes it follow that unit on layer 1. hit chooses definitions 8 and 9,
     * otherwise 12 and 13.
     */
    public static void queueBattleEffect(boolean hit, int unitId, int x, int y) {
        synchronized (effects) {
            if (hit) {
                if (unitId == -1) {
                    effects.addElement(new CellPosition(8, unitId, x, y, 0));
                } else {
                    effects.addElement(new CellPosition(9, unitId, x, y, 1));
                }
            } else if (unitId == -1) {
                effects.addElement(new CellPosition(12, unitId, x, y, 0));
            } else {
                effects.addElement(new CellPosition(13, unitId, x, y, 1));
            }
        }
    }

    /**
     * Walks backwards so that removing an element does not skip the next one; an effect is removed
     * once its tally reports active after being advanced to the given time.
     */
    private static void updateEffects(int time) {
        for (int i = effects.size() - 1; i >= 0; --i) {
            CellPosition effect = (CellPosition) effects.elementAt(i);
            Assets.attackDefs[effect.col].advanceClamped(effect.tally, time);
            if (effect.tally.active) {
                effects.removeElementAt(i);
            }
        }

    }

    /**
     * Effects attached to a unit that no longer exists are skipped for the frame rather than
     * removed. The layer offset shifts both the map point and the unit position.
     */
    private static void drawEffects(Graphics graphics) {
        for (int i = effects.size() - 1; i >= 0; --i) {
            CellPosition effect = (CellPosition) effects.elementAt(i);
            int x;
            int y;
            if (effect.row == -1) {
                x = effect.width + Area.layerOffsets[effect.level][0];
                y = effect.height;
            } else {
                Entity3 unit;
                if ((unit = Area.getUnitByIndex(effect.row)) == null) {
                    continue;
                }
                x = unit.X + Area.layerOffsets[effect.level][0];
                y = unit.Y;
            }
            Assets.attackDefs[effect.col].drawAt(graphics, effect.tally, x, y + Area.layerOffsets[effect.level][1]);
        }

    }

    private void hideMessage() {
        this.hasMessage = false;
    }

    private void setMessage(String text) {
        // Unchanged text keeps the current layout and only updates visibility; new text is wrapped
        // again. Empty text hides the panel.
        if (this.messageText.length() == text.length() && this.messageText.equals(text)) {
            this.hasMessage = this.messageText.length() > 0;
        } else {
            this.messageText = text;
            this.hasMessage = this.messageText.length() > 0;
            this.layoutMessage();
        }
    }

    /**
     * Does nothing while no message is shown; setMessage calls it again when the text changes, and
     * layoutScreen calls it again on resize.
     */
    private void layoutMessage() {
        if (this.hasMessage) {
            TextLayout layout;
            (layout = new TextLayout()).parse(this.messageText, GameClient.dialogFont);
            this.messageBox.layout(layout, this.screenWidth - 20, 1, GameClient.dialogFont);
            messagePanel.dirty = true;
        }
    }

    private void hideHint() {
        this.hintVisible = false;
    }

    /**
     * Restarts the 3000 ms timeout even when the text is unchanged, so repeating a hint keeps it
     * on screen.
     */
    private void setHint(String text) {
        this.hintTimeout = 3000L;
        if (this.hintText.length() == text.length() && this.hintText.equals(text)) {
            this.hintVisible = this.hintText.length() > 0;
        } else {
            this.hintText = text;
            this.hintVisible = this.hintText.length() > 0;
            this.layoutHint();
        }
    }

    private void layoutHint() {
        if (this.hintVisible) {
            TextLayout layout;
            (layout = new TextLayout()).parse(this.hintText, GameClient.dialogFont);
            this.hintBox.layout(layout, this.screenWidth - 20, 2, '\u0259', 1, GameClient.dialogFont);
        }
    }

    /**
     * Zeroes statE, statG, statH, statI, statJ and statK.
     */
    public static void resetBattleStats() {
        statJ = 0;
        statE = 0;
        statG = 0;
        statH = 0;
        statI = 0;
        statK = 0;
    }

    /**
     * Ends the battle on the server and returns to the map. It sends request 1600000 and reads the
     * reply. Reply 1600001 applies the update and moves the player; 1600002 and 1600003 apply it
     * but mark the battle as failed and request a restart; any other reply or a read error leaves
     * state unchanged. It then applies quest effects for battleType, adds rewards, reports a level
     * change and clears battleType and rewards.
     */
    public static void finishBattle() {
        Notifier.instance.stopCounter();
        GameClient.loadingScreen.start(true);
        Packet packet;
        (packet = new Packet()).begin(1600000);
        GameClient.sendRequest(packet);
        boolean failed = false;
        // Captured before the update is applied so that a level change can be reported afterwards.
        int oldLevel = GameClient.player.level;

        try {
            int reply;
            if ((reply = packet.in.readInt()) == 1600001) {
                GameClient.applyBattleUpdate(packet);
                GameClient.player.x = packet.in.readInt();
                GameClient.player.y = packet.in.readInt();
                GameClient.fieldViewport.reset();
            } else if (reply == 1600002 || reply == 1600003) {
                GameClient.applyBattleUpdate(packet);
                failed = true;
                MapScreen.restartRequested = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        GameClient.player.battleState = 0;
        InputQueue.instance.clear();
        // A failed battle passes false here and also skips the entity and item updates below.
        GameClient.battleScreen.enterScreen(!failed);
        Area.setCurrentArea((Area) null);
        if (playerWon) {
            Notifier.instance.showTimedMessage("Ты\rпобедил!", 5000);
            if (battleType == 1) {
                if (!failed) {
                    QuestActionHandler.commitItem(targetUnitId);
                }
            } else if (battleType == 0) {
                if (!failed) {
                    GameClient.enemyData.entities[targetUnitId].enabled = false;
                    WorldRenderer.burst(GameClient.enemyData.entities[targetUnitId].x, GameClient.enemyData.entities[targetUnitId].y);
                }

                // Runs for every won type-0 battle, even a failed one.
                GameState.instance.onItemCollected(GameClient.enemyData.entities[targetUnitId].levelName, GameClient.mapData.mapName);
            } else if (battleType == 2) {
                GameState.instance.markReady(targetUnitId);
            }
        } else if (battleType == 2) {
            GameState.instance.completeReady(targetUnitId);
        }

        RuleSet lastReward = null;
        if (rewards != null) {
            for (int i = 0; i < rewards.length; ++i) {
                GameState.instance.quests.addElement(rewards[i]);
                lastReward = rewards[i];
            }
        }

        // The last reward becomes the active quest, but only after the state is synced.
        if (lastReward != null) {
            GameClient.syncState(true);
            GameState.instance.setActiveQuest(lastReward);
        }

        LoadingScreen.releaseResources();
        if (oldLevel != GameClient.player.level) {
            Notifier.instance.showTimedMessage("Ты получил уровень!", 5000);
        }

        GameClient.battleScreen.showDeltas(statK, statF, statE, statJ, statG, statH, statI);
        MapScreen.shortCount = 0;
        battleType = -1;
        rewards = null;
    }

    /**
     * Fetches the battle result with request 1500000 and a false flag. The reads follow the reply
     * layout exactly; values read and dropped keep the later fields aligned. On a different reply
     * code, playerWon and the stats keep their previous values.
     */
    private static void loadBattleResources() {
        Packet packet;
        (packet = new Packet()).begin(1500000);

        try {
            packet.out.writeBoolean(false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        GameClient.sendRequest(packet);

        try {
            if (packet.in.readInt() == 1500001) {
                playerWon = packet.in.readBoolean();
                packet.in.readBoolean();
                packet.in.readInt();
                packet.in.readInt();
                statE = packet.in.readInt();
                packet.in.readInt();
                statF = packet.in.readInt();
                packet.in.readInt();
                statG = packet.in.readInt();
                statH = packet.in.readInt();
                statI = packet.in.readInt();
                resultText = packet.in.readUTF();
                battleType = packet.in.readInt();
                targetUnitId = packet.in.readInt();
                // A count comes first, then each RuleSet reads its own fields from the same
                // stream.
                rewards = new RuleSet[packet.in.readInt()];

                for (int i = 0; i < rewards.length; ++i) {
                    rewards[i] = new RuleSet(packet.in);
                }

                statK = 0;
            }
        } catch (Exception e) {
            GameClient.reportError("Can't InitBattleRes " + e.toString(), true, true, e);
        }

    }

    /**
     * Shows the end of the battle. A live battle loads the result, sets player state 4 (which
     * stops paint) and opens the win or loss dialog. A replay sends request 4621000, closes the
     * saved stream and returns to the map in the same way finishBattle does.
     */
    private static void showBattleResult() {
        Packet packet;
        if (liveBattle) {
            loadBattleResources();
            GameClient.player.battleState = 4;
            GameClient.battleScreen.enterScreen(false);
            GameClient.mapData.undoChanges();
            GameClient.mapData.commitPending();
            Notifier.instance.dismiss();
            Notifier.instance.showTimedMessage(GameClient.battleEndNotice, 4);
            if (playerWon) {
                Audio.instance.stop();
                (new ShopScreen()).show(24, "Ярость и Удача!\n" + battleResult.name + resultText);
            } else {
                (new ShopScreen()).show(25, "Проклятье...\nТы потерпел поражение." + (resultText.length() > 0 ? "\n" + resultText : ""));
            }

            GameClient.lastLogTime = GameUtil.frameTime;
        } else {
            (packet = new Packet()).begin(4621000);
            GameClient.sendRequest(packet);
            GameClient.mapData.undoChanges();
            GameClient.mapData.commitPending();
            Notifier.instance.dismiss();

            try {
                savedStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            savedStream = null;
            Notifier.instance.stopCounter();
            GameClient.player.battleState = 0;
            InputQueue.instance.clear();
            GameClient.battleScreen.enterScreen(true);
            Area.setCurrentArea((Area) null);
            MapScreen.shortCount = 0;
            battleType = -1;
        }

    }

    /**
     * Returns the index of the first living unit whose hit box holds (x, y), or -1. Inside the
     * box, a point within the centre check rectangle matches outright; elsewhere the unit's
     * isClearAt decides, and a match needs it to return false.
     */
    private static int findTargetAt(int x, int y) {
        Unit[] units = Area.getUnits();

        for (int i = 0; i < units.length; ++i) {
            Unit unit;
            if (!(unit = units[i]).dead) {
                int[] hitBox = unit.getHitBox();
                // The hit box extends hitBox[0] left, [1] right, [2] up and [3] down from the unit
                // point; with X 100, [0] 10 and [1] 12, x may range from 90 to 111.
                if (x >= unit.X - hitBox[0] && x < unit.X + hitBox[1]
                        && y >= unit.Y - hitBox[2] && y < unit.Y + hitBox[3]
                        && (x >= unit.X - GameSettings.thirdWidth && x <= unit.X + GameSettings.thirdWidth
                        && y >= unit.Y - GameSettings.twoThirdsHeight && y <= unit.Y
                        || !unit.isClearAt(x - unit.X, y - unit.Y))) {
                    return unit.index;
                }
            }
        }

        return -1;
    }

    /**
     * Returns the living unit closest to (x, y) among allies (team equals level.seed) and/or
     * enemies, or -1. Vertical distance is weighted by 16, so 3 px up (144) counts as farther than
     * 10 px sideways (100).
     */
    private static int findNearestUnit(int x, int y, boolean enemies, boolean allies) {
        if (Area.currentArea() == null) {
            return -1;
        } else if (Area.currentArea().level == null) {
            return -1;
        } else {
            LevelData level = Area.currentArea().level;
            int nearest = -1;
            long best = Long.MAX_VALUE;
            Unit[] units = Area.getUnits();

            for (int i = 0; i < units.length; ++i) {
                Unit unit;
                long distance;
                if (((unit = units[i]).team == level.seed && allies || unit.team != level.seed && enemies)
                        && !unit.dead
                        && (distance = (unit.X - x) * (unit.X - x)
                        + (unit.Y - y) * (unit.Y - y) * 16) < best) {
                    best = distance;
                    nearest = unit.index;
                }
            }

            return nearest;
        }
    }

    /**
     * Starts a live battle from packet, or a replay from savedStream when replay is true. The Area
     * must be built before enterBattle, which reads its view rectangle; if building fails, the
     * error is reported and nothing else changes.
     */
    public static void startBattle(Packet packet, boolean replay) {
        GameClient.pendingList.removeAllElements();
        GameClient.sessionStarted = true;
        GameClient.battleScreen.visible = false;
        liveBattle = true;

        DataInputStream input = packet.in;
        if (replay) {
            System.currentTimeMillis();
            liveBattle = false;
            input = savedStream;

            // skip recorded blocks until the battle start block (type 1500)
            try {
                int type;
                do {
                    int length = input.readInt();
                    if ((type = input.readInt()) != 1500) {
                        input.skip(length - 4);
                    }
                } while (type != 1500);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            Area.setCurrentArea(new Area(GameClient.mapData, input));
        } catch (Exception e) {
            GameClient.reportError("Error in startBattle in new Battle() real", true, true, e);
            return;
        }

        GameClient.battleScreenView.enterBattle();
        // The battle state is cleared and set only after the screen is entered, and
        // BattleNetThread starts last, once all flags are ready.
        effects.removeAllElements();
        loadingBattle = false;
        battleActive = true;
        Audio.instance.play();
        GameClient.player.battleState = 3;
        battleEnding = false;
        lastMessage = "";
        resultPending = false;
        GameClient.loginScreen.input.setString("");
        GameClient.logIndex = -1;
        Notifier.instance.dismiss();
        Notifier.instance.stopCounter();
        LoadingScreen.releaseResources();
        InputQueue.instance.clear();
        BattleNetThread.start();
        GameUtil.tick();
    }

    /**
     * Key release and press pairs: 29 and 15 up, 30 and 16 down, 31 and 17 left, 32 and 18 right,
     * matching the keyHeld indices that advanceCursor reads.
     */
    public final void onAction30() {
        this.keyHeld[3] = false;
    }

    public final void onAction29() {
        this.keyHeld[2] = false;
    }

    public final void onAction31() {
        this.keyHeld[0] = false;
    }

    public final void onAction32() {
        this.keyHeld[1] = false;
    }

    /**
     * Releases the overlay at the cursor; this pairs with onAction14, which presses there.
     */
    public final void onAction28() {
        this.releaseHover();
    }

    public final void onAction16() {
        this.keyHeld[3] = true;
    }

    public final void onAction15() {
        this.keyHeld[2] = true;
    }

    public final void onAction17() {
        this.keyHeld[0] = true;
    }

    public final void onAction18() {
        this.keyHeld[1] = true;
    }

    public final void onAction14() {
        this.checkHover();
    }

    private static void centerCamera(int x, int y) {
        GameClient.panelViewport.setPosition(x, y);
    }

    /**
     * Current effect time: the area's elapsed time plus this frame's delta.
     */
    private static int currentBattleTime() {
        return (int) (GameUtil.deltaTime + Area.currentArea().elapsed);
    }

    /**
     * Runs once per frame. The strategy tick and replay turns run even before the battle is
     * active; everything else needs battleActive. The steps run in a fixed order: drain messages,
     * move the cursor, tick the area, scroll, target, update status text, apply a pending tap, lay
     * out panels. Later steps read what earlier steps set during the same frame.
     */
    public final void endFrame() {
        Strategy.instance.tick();
        if (!liveBattle && BattleNetThread.instance != null) {
            BattleNetThread.instance.processBattleTurn();
        }

        if (!battleActive) {
            return;
        }
        Notifier.instance.overlayBuffer.update((int) GameUtil.deltaTime);
        this.effectQueue.clear();
        Notifier.instance.updateEffects(this.effectQueue);
        debugStep = 100;
        // For example, with battleEndTime 10000, a frame at 11499 keeps waiting and a frame at
        // 11500 shows the result and ends the frame.
        if (battleEnding) {
            debugStep = 200;
            if (GameUtil.frameTime - battleEndTime >= 1500L) {
                debugStep = 300;
                battleEnding = false;
                showBattleResult();
                return;
            }
        }

        // Appends every queued message to the log; the last one also becomes the hint after two
        // character replacements. The queue and the flag are then cleared.
        if (GameClient.IsInRequest) {
            int size = GameClient.messages.size();

            for (int i = 0; i < size; ++i) {
                GameClient.appendLog((String) GameClient.messages.elementAt(i));
            }

            if (size != 0) {
                String last = (String) GameClient.messages.elementAt(size - 1);
                String replaced = GameUtil.replaceCharAll(last, '\u2642', new String[]{"\u033e\u033f"});
                this.setHint(GameUtil.replaceCharAll(replaced, '\u2640', new String[]{"\u033c\u033d"}));
            }

            GameClient.messages.removeAllElements();
            GameClient.IsInRequest = false;
            if (size > 0) {
                GameClient.refreshLogView();
            }
        }

        if (this.hintVisible) {
            this.hintTimeout -= GameUtil.deltaTime;
            // At 3000 ms with 50 ms frames, the hint disappears on the sixtieth frame.
            if (this.hintTimeout <= 0L) {
                this.hideHint();
            }
        }

        debugStep = 400;
        Notifier.clearView(GameClient.panelViewport);
        debugStep = 500;
        debugStep = 600;
        // Key movement is applied before targeting so that this frame's targeting uses the new
        // cursor position.
        this.advanceCursor(GameUtil.deltaTime);
        debugStep = 700;
        Assets.attackDefs[0].advanceCursor(Assets.attackStates[0], (int) GameUtil.deltaTime);
        GameClient.mapData.collectRenderItems(GameClient.panelViewport, this.effectQueue);
        debugStep = 800;

        try {
            // An exception while advancing effects is dropped so that the rest of the frame still
            // runs.
            updateEffects(currentBattleTime());
        } catch (Exception ignored) {
        }

        debugStep = 900;
        Area.tickAll();
        if (Area.currentArea() != null) {
            // A pending order is dropped when its target has died or when pendingCount reaches 3,
            // which allows issueBattleOrder to send a new one.
            if (Area.currentArea().orderPending) {
                Unit target;
                if ((target = Area.currentArea().getUnit(Area.currentArea().pendingTarget)) != null && target.dead) {
                    Area.currentArea().pendingAction = -1;
                    Area.currentArea().orderPending = false;
                }

                if (Area.currentArea().pendingCount >= 3) {
                    Area.currentArea().pendingAction = -1;
                    Area.currentArea().orderPending = false;
                }
            }

            debugStep = 1000;
            Area.currentArea().update();
            Area.currentArea().tick();
        }

        // arrowState and targetIndex are cleared on every frame and rebuilt below, so a stale
        // target never outlives a frame.
        this.arrowState = 0;
        targetIndex = -1;
        this.actionTimer += GameUtil.deltaTime;
        // For example, an actionTimer of 30 gives a step of 2 px and carries 6 ms forward.
        int step = (int) (this.actionTimer / 12L);
        this.actionTimer %= 12L;
        // scroll the view while the cursor rests at a screen edge
        if (step > 0) {
            // The edge zone is 16 px while a battlefield drag has moved and 2 px otherwise.
            int edge = this.dragging && this.dragMoved ? 16 : 2;

            if (this.cursorPos[0] <= edge) {
                GameClient.panelViewport.setX(GameClient.panelViewport.x - step);
                this.arrowState = 6;
            }

            if (this.cursorPos[0] >= GameClient.viewport.width - edge) {
                GameClient.panelViewport.setX(GameClient.panelViewport.x + step);
                this.arrowState = 7;
            }

            if (this.cursorPos[1] <= edge) {
                GameClient.panelViewport.setY(GameClient.panelViewport.y - step);
                // Corners combine two edges: 10 top-left, 11 top-right, 12 bottom-left, 13
                // bottom-right; single edges are 6 left, 7 right, 8 top and 9 bottom.
                this.arrowState = this.arrowState == 7 ? 11 : (this.arrowState == 6 ? 10 : 8);
            }

            if (this.cursorPos[1] >= GameClient.viewport.height - edge) {
                GameClient.panelViewport.setY(GameClient.panelViewport.y + step);
                this.arrowState = this.arrowState == 7 ? 13 : (this.arrowState == 6 ? 12 : 9);
            }
        }

        // Targeting runs only while the pointer is over the battlefield and no edge is scrolling.
        if (this.touchTarget != null && this.arrowState == 0) {
            switch (this.battleMode) {
                case 1: {
                    this.arrowState = 2;
                    int unitIndex;
                    // In normal mode, an enemy under the pointer gives the attack cursor and any
                    // other unit gives the move cursor. Empty ground may offer flee. targetIndex
                    // holds the unit even when it is friendly.
                    if ((unitIndex = findTargetAt(this.touchTarget[0], this.touchTarget[1])) > -1) {
                        Unit unit;
                        if ((unit = Area.currentArea().getUnit(unitIndex)) != null && unit.team != Area.currentArea().level.seed) {
                            this.arrowState = 1;
                        }
                    } else {
                        this.checkEdgeScroll();
                    }

                    targetIndex = unitIndex;
                    break;
                }
                case 3:
                    this.arrowState = 2;
                    this.checkEdgeScroll();
                    break;
                case 4:
                    this.arrowState = 1;
                    // Move and attack-pick modes aim at the nearest living enemy, however far away
                    // it is.
                    targetIndex = findNearestUnit(this.touchTarget[0], this.touchTarget[1], true, false);
                    break;
                case 9:
                    this.arrowState = 3;
                    targetIndex = findNearestUnit(this.touchTarget[0], this.touchTarget[1], true, false);
                    break;
                case 10:
                case 11:
                    this.arrowState = 4;
                    // Item aiming searches only the allowed kinds, and self counts as ally in this
                    // search; applyAction later checks the exact rule again.
                    targetIndex = findNearestUnit(this.touchTarget[0], this.touchTarget[1], this.allowEnemyTargets,
                            this.allowAllyTargets || this.allowSelfTargets);
                    break;
                default:
                    break;
            }
        }

        if (this.needsCenter) {
            this.needsCenter = false;
            if (Area.currentArea() != null) {
                Area area = Area.currentArea();
                // Centres on the area's view rectangle, raised by half a grid cell; this runs once
                // after enterBattle.
                centerCamera((area.viewRight - area.viewLeft) / 2 + area.viewLeft,
                        (area.viewBottom - area.viewTop) / 2 + area.viewTop - GameSettings.gridHeight / 2);
            }
        }

        debugStep = 3000;
        this.updateStatusText();
        // pendingAttack comes from a battlefield release. It is applied after this frame's
        // targeting and then cleared, whether or not it was applied.
        if (this.pendingAttack) {
            this.applyAction();
        }

        this.pendingAttack = false;
        this.layoutPanels();
        if (this.pendingInit) {
            this.pendingInit = false;
            // Sends the reset cursor position to the overlay once, so that hover states match the
            // cursor.
            this.pushCursor();
        }

        Notifier.instance.updateView(GameClient.panelViewport);
    }

    /**
     * Offers the flee cursor when the pointer is within 12 px of the map's left, top or right
     * edge. For example, with gridWidth 32 and size[0] 10 the right limit is 384, so x from 372
     * upward qualifies.
     */
    private void checkEdgeScroll() {
        int x = this.touchTarget[0] - Area.currentArea().mapX;
        int y = this.touchTarget[1] - Area.currentArea().mapY;
        if (fleeEnabled && (x < 12 || y < 12 || x >= (Area.size[0] + 2) * GameSettings.gridWidth - 12)) {
            this.arrowState = 5;
        }
    }

    /**
     * Chooses the message text for this frame. Slot text comes first, a unit under the pointer
     * replaces it and returns, and the flee text replaces slot text while the flee cursor is
     * shown.
     */
    private void updateStatusText() {
        this.hideMessage();
        this.targetHealthMax = -1L;
        if (this.selectedSlot >= 0) {
            if (this.selectedSlot == 0) {
                this.setMessage("Выбери цель атаки");
            } else if (this.selectedSlot == Area.currentArea().level.maxLevel + 2) {
                this.showPotencyText();
            } else {
                ItemData item;
                if ((item = (ItemData) Area.currentArea().level.lookup.get(new Byte((byte) (this.selectedSlot - 1)))) != null) {
                    this.setMessage(item.description);
                } else {
                    this.setMessage("Пустой слот");
                }
            }
        }

        if (targetIndex >= 0) {
            Unit selected = findSelectedUnit();
            Unit target;
            if ((target = Area.currentArea().getUnit(targetIndex)) != null) {
                this.targetHealth = target.energy;
                this.targetHealthMax = target.maxGauge;
                if (selected == null) {
                    selected = target;
                }

                if (target.showBar) {
                    // The two percentages compare the target's scaled stats with the selected
                    // unit's (or the target's own when none is selected); 150 against 100 shows
                    // 150%.
                    this.setMessage("\u026e\u026f"
                            + (Area.scaleStat(target.stats.valueC, target.power) * 100L / Area.scaleStat(selected.stats.valueC, selected.power))
                            + "% \u0270\u0271"
                            + (Area.scaleStat(target.stats.valueD, target.shield) * 100L / Area.scaleStat(selected.stats.valueD, selected.shield))
                            + "% " + "(" + target.rank + ")" + target.name);
                } else {
                    this.setMessage(target.name);
                }

                return;
            }
        }

        if (this.arrowState == 5) {
            this.setMessage("Сбежать из боя");
        }

    }

    /**
     * Shows the damage range: computeDamage scaled by the per-mille bounds. For damage 200 with
     * bounds 900 and 1100 it shows 180 and 220; when the two bounds give the same value, only one
     * number appears.
     */
    private void showPotencyText() {
        long damage;
        long min = (damage = computeDamage(Area.currentArea().level, findSelectedUnit())) * Area.potencyMinScale / 1000L;
        long max = damage * Area.potencyMaxScale / 1000L;
        this.setMessage("Ярость " + (min == max ? String.valueOf(min) : min + "\u0259" + max) + "\u0272\u0273");
    }

    /**
     * Draws nothing unless the battle is active, and nothing once the result is shown (state 4).
     * Draw order: render queue, terrain, units, effects, view, overlay widgets, then the cursor.
     */
    public final void paint(Graphics graphics, boolean full) {
        if (!battleActive) {
            return;
        }
        if (GameClient.player.battleState == 4) {
            return;
        }
        if (this.needsRedraw) {
            graphics.setColor(263172);
            graphics.fillRect(0, 0, GameClient.viewport.width, GameClient.viewport.height);
        }

        this.needsRedraw = false;
        Notifier.instance.renderWorld(graphics, GameClient.panelViewport);
        if (Area.currentArea() == null) {
            return;
        }
        if (Area.currentArea().level == null) {
            return;
        }
        // Moves the origin to minus the viewport position whatever the current translation is; the
        // later translate by plus the viewport brings it back to 0 for the screen-space overlay.
        graphics.translate(-graphics.getTranslateX() - GameClient.panelViewport.x, -graphics.getTranslateY() - GameClient.panelViewport.y);
        if (this.effectQueue.head != null) {
            Effect effect = this.effectQueue.head;

            do {
                effect.paint(graphics);
            } while ((effect = effect.next) != null);
        }

        Area.currentArea().drawTerrain(graphics);
        Area.currentArea().drawUnits(graphics);
        drawEffects(graphics);
        Notifier.renderView(graphics, GameClient.panelViewport);
        graphics.translate(GameClient.panelViewport.x, GameClient.panelViewport.y);
        Notifier.instance.overlayBuffer.paint(graphics);
        Image image;
        // arrowState 0 to 5 has a plain cursor image; only the edge-scroll states fall through to
        // the rotated arrows.
        if ((image = this.currentCursorImage()) != null) {
            graphics.drawImage(image, this.cursorPos[0], this.cursorPos[1], 0);
            return;
        }
        int transform = 0;
        int offsetX = 0;
        int offsetY = 0;
        // edge-scroll arrows: a rotated image for each edge or corner
        switch (this.arrowState) {
            case 6:
                image = Assets.cursors[9];
                // Transforms are Sprite rotations (0 none, 5 by 90, 3 by 180, 6 by 270). Rotation
                // by 90 or 270 swaps width and height, so those offsets use the other dimension.
                transform = 6;
                offsetY = -image.getWidth() / 2;
                break;
            case 7:
                image = Assets.cursors[9];
                transform = 5;
                offsetX = -image.getHeight();
                offsetY = -image.getWidth() / 2;
                break;
            case 8:
                image = Assets.cursors[9];
                transform = 0;
                offsetX = -image.getWidth() / 2;
                break;
            case 9:
                image = Assets.cursors[9];
                transform = 3;
                offsetX = -image.getWidth() / 2;
                offsetY = -image.getHeight();
                break;
            case 10:
                image = Assets.cursors[10];
                transform = 6;
                break;
            case 11:
                image = Assets.cursors[10];
                transform = 0;
                offsetX = -image.getWidth();
                break;
            case 12:
                image = Assets.cursors[10];
                transform = 3;
                offsetY = -image.getHeight();
                break;
            case 13:
                image = Assets.cursors[10];
                transform = 5;
                offsetX = -image.getHeight();
                offsetY = -image.getWidth();
                break;
            default:
                break;
        }

        if (image != null) {
            graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, this.cursorPos[0] + offsetX, this.cursorPos[1] + offsetY, 0);
        }
    }

    public final void suspend() {
    }

    /**
     * Returns the first active unit whose isEnemy flag is set, or null; its health, stats and
     * orders are the ones this screen uses.
     */
    private static Unit findSelectedUnit() {
        Unit selected = null;
        Unit[] units = Area.getActiveUnits();

        for (int i = 0; i < units.length && selected == null; ++i) {
            if (units[i].isEnemy) {
                selected = units[i];
            }
        }

        return selected;
    }

    /**
     * Centres on that unit and then places the cursor at its screen position. The viewport is read
     * after centring so that the cursor lands on the unit.
     */
    public final void onAction12() {
        if (Area.currentArea() == null) {
            return;
        }
        Unit[] units = Area.getActiveUnits();

        for (int i = 0; i < units.length; ++i) {
            Unit unit = units[i];
            if (unit.isEnemy) {
                centerCamera(unit.X, unit.Y);
                this.setCursor(unit.X - GameClient.panelViewport.x, unit.Y - GameClient.panelViewport.y);
                this.pushCursor();
                return;
            }
        }

    }

    /**
     * Side is level.seed. Self matches units with teamId equal to mapId and isEnemy set; allies
     * matches the other units on that side. Exactly one match returns its index; none or several
     * return -1.
     */
    private static int countUnitsOfType(boolean allies, boolean self) {
        int count = 0;
        int found = 0;
        Unit[] units = Area.getUnits();
        int side = Area.currentArea().level.seed;
        int team = Area.currentArea().level.mapId;

        for (int i = 0; i < units.length; ++i) {
            Unit unit;
            if ((unit = units[i]).team == side && !unit.dead && (self && unit.teamId == team && unit.isEnemy || allies && (unit.teamId != team || !unit.isEnemy))) {
                found = unit.index;
                ++count;
            }
        }

        if (count == 1) {
            return found;
        } else {
            return -1;
        }
    }

    /**
     * Enemies are the living units on the side Area.sideOf gives for level.seed.
     */
    private static int findOnlyUnitOfType() {
        int count = 0;
        int found = 0;
        Unit[] units = Area.getUnits();
        int enemySide = Area.sideOf[Area.currentArea().level.seed];

        for (int i = 0; i < units.length; ++i) {
            Unit unit;
            if ((unit = units[i]).team == enemySide && !unit.dead) {
                found = unit.index;
                ++count;
            }
        }

        if (count == 1) {
            return found;
        } else if (count == 0) {
            return -3;
        } else {
            return -1;
        }
    }

    /**
     * Does nothing while an order is pending. Otherwise every active isEnemy unit gets the order,
     * and the pending target and action are recorded. For item orders the action comes from the
     * slot's item, which must exist.
     */
    private static void issueBattleOrder(int target, byte kind, int slot, int x, int y) {
        if (!Area.currentArea().orderPending) {
            Unit[] units = Area.getActiveUnits();

            for (int i = 0; i < units.length; ++i) {
                Unit unit;
                if ((unit = units[i]).isEnemy) {
                    Area.currentArea().orderPending = true;
                    Area.currentArea().pendingCount = 0;
                    Area.currentArea().pendingTarget = target;
                    if (kind == 2) {
                        Area.currentArea().pendingAction = ((ItemData) Area.currentArea().level.lookup.get(new Byte((byte) slot))).bounds.actionId;
                    } else if (kind == 1) {
                        Area.currentArea().pendingAction = 9;
                    }

                    Area.currentArea().queueOrder(new Order(unit.index, target, x, y, kind, slot, 0));
                }
            }

        }
    }

    /**
     * Needs rage (level.minLevel) of at least 1. It attacks the hovered enemy if there is one;
     * otherwise it attacks the nearest enemy to the pointer, or to the selected unit when the
     * pointer is off the battlefield. Distance here has no vertical weighting.
     */
    private boolean tryAutoAttack() {
        if (Area.currentArea() == null) {
            return false;
        }
        if (Area.currentArea().level == null) {
            return false;
        }
        LevelData level;
        if ((level = Area.currentArea().level).minLevel >= 1) {
            if (targetIndex >= 0 && Area.currentArea().getUnit(targetIndex) != null && Area.currentArea().getUnit(targetIndex).team != level.seed) {
                issueBattleOrder(targetIndex, (byte) 1, 0, -1, -1);
                return true;
            }
            int nearest = -1;
            int best = Integer.MAX_VALUE;
            int enemySide = Area.sideOf[level.seed];
            int x;
            int y;
            if (this.touchTarget == null) {
                Unit selected;
                if ((selected = findSelectedUnit()) == null) {
                    return false;
                }

                x = selected.X;
                y = selected.Y;
            } else {
                x = this.touchTarget[0];
                y = this.touchTarget[1];
            }

            Unit[] units = Area.getUnits();

            for (int i = 0; i < units.length; ++i) {
                Unit unit;
                int distance;
                if ((unit = units[i]).team == enemySide && !unit.dead
                        && (distance = (unit.X - x) * (unit.X - x) + (unit.Y - y) * (unit.Y - y)) < best) {
                    best = distance;
                    nearest = unit.index;
                }
            }

            if (nearest < 0) {
                return false;
            }

            issueBattleOrder(nearest, (byte) 1, 0, -1, -1);
            return true;
        }
        Notifier.instance.showTimedMessage("Мало ярости!", 300);
        return false;
    }

    /**
     * Kind 0 with target -1 moves every active isEnemy unit to the world point; no pending order
     * blocks it.
     */
    private static void issueMoveOrder(int x, int y) {
        Unit[] units = Area.getActiveUnits();

        for (int i = 0; i < units.length; ++i) {
            Unit unit;
            if ((unit = units[i]).isEnemy) {
                Area.currentArea().queueOrder(new Order(unit.index, -1, x, y, (byte) 0, 0, 0));
            }
        }

    }

    private void toggleMoveMode() {
        if (this.battleMode == 4) {
            this.battleMode = 1;
        } else {
            this.battleMode = 4;
        }
    }

    /**
     * A second press leaves mode 9. With rage, it gives an immediate attack when exactly one enemy
     * lives, does nothing when none lives, and enters mode 9 when several live. It returns true
     * unless it only left mode 9 or lacked rage.
     */
    private boolean tryAttackMode() {
        if (this.battleMode == 9) {
            this.battleMode = 1;
            return false;
        } else if (Area.currentArea().level.minLevel >= 1) {
            int target;
            if ((target = findOnlyUnitOfType()) == -3) {
                return true;
            } else if (target != -1) {
                issueBattleOrder(target, (byte) 1, 0, -1, -1);
                return true;
            } else {
                this.battleMode = 9;
                return true;
            }
        } else {
            Notifier.instance.showTimedMessage("Мало ярости!", 300);
            return false;
        }
    }

    public final void onAction6() {
        this.tryAutoAttack();
    }

    /**
     * Slot key presses only mark the button pressed and pending; the action runs on the matching
     * release in onAction22 to onAction25.
     */
    public final void onAction8() {
        this.hoverSlot = 1;
        this.pendingSlot1 = true;
    }

    public final void onAction9() {
        this.hoverSlot = 2;
        this.pendingSlot2 = true;
    }

    public final void onAction10() {
        this.hoverSlot = 3;
        this.pendingSlot3 = true;
    }

    public final void onAction11() {
        this.hoverSlot = 4;
        this.pendingSlot4 = true;
    }

    public final void onAction13() {
        this.hoverSlot = 0;
        this.pendingCancel = true;
    }

    public final void onAction19() {
        this.pendingTap = true;
    }

    /**
     * Cancel release: it clears the hover on button 0 and toggles move mode only if the press was
     * seen.
     */
    public final void onAction27() {
        if (this.hoverSlot == 0) {
            this.hoverSlot = -1;
        }

        if (this.pendingCancel) {
            this.pendingCancel = false;
            this.toggleMoveMode();
        }

    }

    public final void onAction33() {
        if (this.pendingTap) {
            this.tryAttackMode();
        }

        this.pendingTap = false;
    }

    /**
     * Opens battle chat, except while the battle is ending or in play mode 2.
     */
    public final void onAction7() {
        if (battleEnding) {
            return;
        }
        if (GameClient.player.playMode != 2) {
            GameClient.chatChannel = 5;
            GameClient.chatTitle = "Бой";
            GameClient.hasNewPrivates = false;
            GameClient.updateInputFields();
            GameClient.isChanged = true;
            GameClient.loginScreen.open(3);
        }
    }

    public final void onAction22() {
        if (this.hoverSlot == 1) {
            this.hoverSlot = -1;
        }

        if (this.pendingSlot1) {
            this.pendingSlot1 = false;
            this.chooseBottleSlot(0);
        }

    }

    public final void onAction23() {
        if (this.hoverSlot == 2) {
            this.hoverSlot = -1;
        }

        if (this.pendingSlot2) {
            this.pendingSlot2 = false;
            this.chooseBottleSlot(1);
        }

    }

    public final void onAction24() {
        if (this.hoverSlot == 3) {
            this.hoverSlot = -1;
        }

        if (this.pendingSlot3) {
            this.pendingSlot3 = false;
            this.chooseBottleSlot(2);
        }

    }

    /**
     * The fourth slot key maps to the attack button, not to an item.
     */
    public final void onAction25() {
        if (this.hoverSlot == 4) {
            this.hoverSlot = -1;
        }

        if (this.pendingSlot4) {
            this.pendingSlot4 = false;
            this.tryAttackMode();
        }

    }

    /**
     * Drops every half-finished press so that a release arriving after the screen returns does
     * nothing.
     */
    public final void onShow() {
        this.touchHeld = false;
        this.pendingSlot1 = false;
        this.pendingSlot2 = false;
        this.pendingSlot3 = false;
        this.pendingSlot4 = false;
        this.pendingCancel = false;

        for (int i = 0; i < this.keyHeld.length; ++i) {
            this.keyHeld[i] = false;
        }

        this.pendingTap = false;
    }

    public final boolean canLeave() {
        return true;
    }

    public final void keyPressed(int value) {
    }

    /**
     * Press, drag and release all move the cursor first, so the overlay is hit-tested at the
     * clamped point.
     */
    public final void pointerPressed(int x, int y) {
        this.touchHeld = true;
        this.setCursor(x, y);
        this.checkHover();
    }

    public final void pointerDragged(int x, int y) {
        this.setCursor(x, y);
        this.pushCursor();
    }

    public final void keyEvent(int x, int y) {
        this.setCursor(x, y);
        this.pushCursor();
    }

    public final void pointerReleased(int x, int y) {
        // A release with no press seen since onShow or the last release is ignored.
        if (!this.touchHeld) {
            return;
        }
        this.touchHeld = false;
        this.setCursor(x, y);
        this.releaseHover();
    }

    /**
     * Damage = scaled attack stat × damageScale for the current rage × (10000 + counts[11]) /
     * 10000 / 1000. For example, 500 × 1200 × 10500 / 10000 / 1000 gives 630. A null argument or
     * any exception in the calculation gives 0.
     */
    private static long computeDamage(LevelData level, Unit unit) {
        if (level != null && unit != null) {
            int rage = level.minLevel;
            long damage;
            try {
                damage = Area.scaleStat(unit.stats.pair[0], unit.weapon) * Area.damageScale[rage] * (10000 + level.counts[11]) / 10000L / 1000L;
            } catch (Exception e) {
                damage = 0L;
            }

            return damage;
        } else {
            return 0L;
        }
    }

    /**
     * Whole seconds left: battleTimeout seconds minus the area's startTime in milliseconds. With
     * 60 and 15500 this shows 44; with no area, startTime counts as 0.
     */
    private static String timerText() {
        Area area;
        long elapsed = (area = Area.currentArea()) == null ? 0L : area.startTime;
        return String.valueOf((GameClient.battleTimeout * 1000 - elapsed) / 1000L);
    }

    private String remainingTimeText() {
        return String.valueOf(this.remainingTime);
    }

    /**
     * Non-empty only when remainingTime has reached 8000; timerWidget widens itself by this text
     * plus one pixel.
     */
    private String warningText() {
        if (this.remainingTime >= 8000L) {
            return "\u0282\u0283";
        }
        return "";
    }

    /**
     * Places every HUD widget in dependency order. The icon goes under the label, the hint under
     * the icon or timer, the damage bar by the button row and the health bar under the message.
     * Each reads the position of the one placed before it.
     */
    private void layoutPanels() {
        this.playerHealthMax = -1L;
        Unit selected;
        if ((selected = findSelectedUnit()) != null) {
            this.playerHealth = selected.energy;
            this.playerHealthMax = selected.maxGauge;
        }

        this.remainingTime = GameUtil.frameTime - GameClient.sessionStart;
        // For example, 5000 ms since sessionStart is below 8000, so lastBattleTime is shown
        // instead.
        if (this.remainingTime < 8000L) {
            this.remainingTime = GameClient.lastBattleTime;
        }

        int previousState = this.panelState;
        // With animation, a shown message moves 0 or 2 to 3 (slide in) and a hidden one moves 1 or
        // 3 to 2 (slide out). Without animation, the state jumps straight to 1 or 0.
        if (this.hasMessage) {
            if (Notifier.instance.animated) {
                switch (this.panelState) {
                    case 0:
                    case 2:
                        this.panelState = 3;
                        break;
                    default:
                        break;
                }
            } else {
                this.panelState = 1;
            }
        } else if (Notifier.instance.animated) {
            switch (this.panelState) {
                case 1:
                case 3:
                    this.panelState = 2;
                    break;
                default:
                    break;
            }
        } else {
            this.panelState = 0;
        }

        iconWidget.visible = GameClient.player.playMode != 2;
        hintWidget.visible = this.hintVisible;
        messagePanel.visible = this.panelState != 0;
        healthWidget.visible = this.targetHealthMax > 0L;
        damageWidget.visible = this.playerHealthMax > 0L;
        timerWidget.visible = true;
        labelWidget.visible = true;
        int timeWidth = GameClient.digitFont.stringWidth(this.remainingTimeText());
        int warningWidth = GameClient.dialogFont.stringWidth(this.warningText());
        timerWidget.setBounds(this.screenWidth, this.screenHeight, 2, 0, 8, 4, 0, timeWidth + (warningWidth > 0 ? 1 : 0) + 2 + warningWidth, 0, GameClient.digitFont.height, true);
        int clockWidth = GameClient.digitFont.stringWidth(timerText());
        int unitWidth = GameClient.dialogFont.stringWidth("\u02e4\u02e5");
        Widget lastPlaced = labelWidget.setBounds(this.screenWidth, this.screenHeight, 0, 0, 8, 4, 0, clockWidth + 1 + 2 + unitWidth, 0, GameClient.digitFont.height, true);
        if (iconWidget.visible) {
            iconWidget.setBounds(this.screenWidth, this.screenHeight, 0, 0, 8, labelWidget.currentY + labelWidget.height + 4, 0,
                    Assets.menuIcon.getWidth() + 6 + Notifier.instance.padding * 2, 0,
                    Assets.menuIcon.getHeight() + 6 + Notifier.instance.padding * 2, true);
        }

        if (hintWidget.visible) {
            int top;
            Widget above;
            if (iconWidget.visible) {
                top = iconWidget.baseY;
                above = iconWidget;
            } else {
                top = timerWidget.currentY;
                above = timerWidget;
            }

            hintWidget.setBounds(this.screenWidth, this.screenHeight, 6, 10, 8, top + above.height + 4, 0, this.hintBox.maxLineWidth, 0, this.hintBox.measureHeight(GameClient.dialogFont), true);
        }

        // Buttons share the width equally and the leftover is split to centre them; with a width
        // of 242, each button is 48 and the row starts at 1.
        int buttonWidth = this.screenWidth / this.bottleButtons.length;
        int slotHeight = getSlotHeight();
        int buttonX = (this.screenWidth - buttonWidth * this.bottleButtons.length) / 2;
        int rowTop = ScreenController.sliderWidth(GameClient.dialogFont, Notifier.instance.padding) + 4;

        for (int i = 0; i < this.bottleButtons.length; ++i) {
            lastPlaced = this.bottleButtons[i].setBounds(this.screenWidth, this.screenHeight, 0, buttonX, 9, rowTop, 1, buttonWidth, 0, slotHeight, true);
            this.bottleButtons[i].colorKey = 3214603;
            this.bottleButtons[i].setState(8);
            buttonX += buttonWidth;
        }

        if (damageWidget.visible) {
            damageWidget.setBounds(this.screenWidth, this.screenHeight, 3, 0, 5, this.screenHeight - lastPlaced.currentY + 2, 0, 127, 0, 10, true);
        }

        Widget messageBounds = null;
        if (messagePanel.visible) {
            messageBounds = messagePanel.layout(this.screenWidth, this.screenHeight, 3, 0, 8, 4, 0, this.messageBox.maxLineWidth + 2, 0, this.messageBox.measureHeight(GameClient.dialogFont) + 2, false, true, this.panelState == 3 || this.panelState == 2, this.panelState == 3 || this.panelState == 2, 0L, 140L, true);
            if (Notifier.instance.animated) {
                // slide the message panel out of view (state 2) or back in (state 3)
                switch (this.panelState) {
                    case 2:
                        // When a slide in progress is aimed at the wrong end, it is aimed again
                        // with the time left (140 minus elapsed, never below 0); a new slide gets
                        // the full 140 ms.
                        if (previousState == 2) {
                            if (messagePanel.yTween.current != -messagePanel.height) {
                                messagePanel.syncYTween();
                                messagePanel.animateY(messagePanel.currentY, -messagePanel.height, Math.max(0L, 140L - messagePanel.yTween.elapsed));
                            }
                            break;
                        }
                        if (previousState != this.panelState) {
                            messagePanel.syncYTween();
                            messagePanel.animateY(messagePanel.currentY, -messagePanel.height, 140L);
                        }
                        break;
                    case 3:
                        if (previousState == 3) {
                            if (messagePanel.yTween.current != messagePanel.baseY) {
                                messagePanel.syncYTween();
                                messagePanel.animateY(messagePanel.currentY, messagePanel.baseY, Math.max(0L, 140L - messagePanel.yTween.elapsed));
                            }
                            break;
                        }
                        if (previousState != this.panelState) {
                            messagePanel.syncYTween();
                            messagePanel.animateY(messagePanel.currentY, messagePanel.baseY, 140L);
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        if (healthWidget.visible) {
            healthWidget.setBounds(this.screenWidth, this.screenHeight, 3, 0, 4, messageBounds == null ? 4 : messageBounds.currentY + messageBounds.height + 2, 0, 127, 0, 10, true);
        }

        // Button 0 looks pressed (state 10) while move mode is on.
        if (this.battleMode == 4) {
            this.bottleButtons[0].colorKey = -1;
            this.bottleButtons[0].setState(10);
        } else {
            this.bottleButtons[0].colorKey = 282884;
            this.bottleButtons[0].setState(8);
        }

        LevelData level;
        if ((level = Area.currentArea().level) == null) return;

        // The attack button is greyed at rage 0 and looks pressed in mode 9.
        if (level.minLevel == 0) {
            this.bottleButtons[this.bottleButtons.length - 1].colorKey = 3214603;
            this.bottleButtons[this.bottleButtons.length - 1].setState(8);
        } else if (this.battleMode == 9) {
            this.bottleButtons[this.bottleButtons.length - 1].colorKey = -1;
            this.bottleButtons[this.bottleButtons.length - 1].setState(10);
        } else {
            this.bottleButtons[this.bottleButtons.length - 1].colorKey = -1;
            this.bottleButtons[this.bottleButtons.length - 1].setState(8);
        }

        for (int i = 1; i < this.bottleButtons.length - 1; ++i) {
            int slot = i - 1;
            ItemData item = (ItemData) level.lookup.get(new Byte((byte) slot));
            // 0: empty slot, 1: item available, 2: item currently chosen
            int look = 0;
            if (item != null) {
                look = this.battleMode != 10 && this.battleMode != 11 || this.selectedBottle != slot ? 1 : 2;
            }

            switch (look) {
                case 0:
                    this.bottleButtons[i].colorKey = 3214603;
                    this.bottleButtons[i].setState(8);
                    break;
                case 1:
                    this.bottleButtons[i].colorKey = -1;
                    // colorKey is -1 while the item is reloading (offsetX above 0) and 282884 once
                    // it is ready.
                    if (item.offsetX <= 0) {
                        this.bottleButtons[i].colorKey = 282884;
                    }
                    this.bottleButtons[i].setState(8);
                    break;
                case 2:
                    this.bottleButtons[i].colorKey = -1;
                    this.bottleButtons[i].setState(10);
                    break;
                default:
                    break;
            }
        }

        // Applied last so that the pressed look wins over every state set above.
        if (this.hoverSlot >= 0) {
            this.bottleButtons[this.hoverSlot].setState(11);
        }

    }

    public static int getSlotHeight() {
        return GameClient.dialogFont.height + Notifier.instance.padding * 2 + 2;
    }

    /**
     * Widget labels: the warning text, the fixed unit labels after both health values, and the
     * unit label of the countdown.
     */
    public final void paintContent(Widget widget, Graphics graphics) {
        switch (widget.id) {
            case 10001:
                Notifier.drawTextInBox(graphics, widget, this.warningText(), 1, false);
                return;
            case 10003:
                Notifier.drawLabelPair(widget, graphics, String.valueOf(this.playerHealth), "\u028e\u028f");
                return;
            case 10004:
                Notifier.drawLabelPair(healthWidget, graphics, String.valueOf(this.targetHealth), "\u028e\u028f");
                return;
            case 10008:
                Notifier.drawTextInBox(graphics, widget, "\u02e4\u02e5", 1, false);
                return;
            default:
                return;
        }
    }

    public final void drawContent(Widget widget, Graphics graphics) {
        if (widget.id >= 11000) {
            if (widget.id == 11000) {
                graphics.drawImage(Assets.attackIcon, (widget.width - Assets.attackIcon.getWidth()) / 2, (widget.height - Assets.attackIcon.getHeight()) / 2, 0);
            } else if (widget.id == 11000 + this.bottleButtons.length - 1) {
                LevelData level;
                if ((level = Area.currentArea().level) == null) return;

                int rage = level.minLevel;
                graphics.setColor(Area.levelColors[rage]);
                // The rage fill is proportional to minEnergy over the highest threshold; 50 of 200
                // on a 40 px button fills the bottom 10 px.
                int fill = level.minEnergy * widget.height / Area.levelThresholds[Area.levelThresholds.length - 1];
                graphics.fillRect(0, widget.height - fill, widget.width, fill);
                Image icon = Assets.rageIcons[rage];
                graphics.drawImage(icon, (widget.width - icon.getWidth()) / 2, (widget.height - icon.getHeight()) / 2, 0);
                GameClient.digitRedFont.drawText(graphics, "9", 0, 0);
            } else if (widget.id >= 11001 && widget.id <= 11000 + this.bottleButtons.length - 2) {
                LevelData level;
                if ((level = Area.currentArea().level) == null) return;

                int slot = widget.id - 11001;
                ItemData item;
                if ((item = (ItemData) level.lookup.get(new Byte((byte) slot))) != null) {
                    // shade the part of the slot that is still reloading
                    if (item.offsetX > 0) {
                        graphics.setColor(3881787);
                        // The reload shade grows as offsetX falls: with offsetY 100, offsetX 75
                        // and a height of 40, 10 px are filled.
                        int fill = (item.offsetY - item.offsetX) * widget.height / item.offsetY;
                        graphics.fillRect(0, widget.height - fill, widget.width, fill);
                    }

                    String name = item.name;
                    int nameWidth = GameClient.dialogFont.stringWidth(name);
                    GameClient.dialogFont.drawText(graphics, name, (widget.width - nameWidth) / 2, (widget.height - GameClient.dialogFont.height) / 2);
                    String count = String.valueOf(item.count);
                    int countWidth = GameClient.dialogFont.stringWidth(count);
                    GameClient.digitFont.drawText(graphics, count, widget.width - countWidth, widget.height - GameClient.digitFont.height);
                }

                if (slot < slotLabels.length) {
                    GameClient.digitRedFont.drawText(graphics, slotLabels[slot], 0, 0);
                }
            }
        }

        switch (widget.id) {
            case 10001:
                // remainingTime switches to the red font at 8000, the same limit that adds the
                // warning text.
                if (this.remainingTime >= 8000L) {
                    GameClient.digitRedFont.drawText(graphics, String.valueOf(this.remainingTime), 1, 0);
                    return;
                }

                GameClient.digitFont.drawText(graphics, String.valueOf(this.remainingTime), 1, 0);
                return;
            case 10002:
                this.messageBox.paint(graphics, 1, 1, widget.width - 2, widget.height - 2, 0, 0, GameClient.dialogFont);
                return;
            case 10003:
                GameClient.drawBar(graphics, 1, 1, widget.width - 2, widget.height - 2, this.playerHealth, this.playerHealthMax);
                return;
            case 10004:
                GameClient.drawBar(graphics, 1, 1, widget.width - 2, widget.height - 2, this.targetHealth, this.targetHealthMax);
                return;
            case 10005:
                this.hintBox.paint(graphics, 0, 0, widget.width, widget.height, 0, 1, GameClient.dialogFont);
                return;
            case 10007:
                graphics.drawImage(Assets.menuIcon, 3 + Notifier.instance.padding, 3 + Notifier.instance.padding, 0);
                return;
            case 10008:
                GameClient.digitFont.drawText(graphics, timerText(), 1, 0);
                return;
            default:
                // Any other widget, the sliders included, gets the slider labels.
                ScreenController.drawSliderLabel(widget, graphics, "Атака", "Ярость!", "", GameClient.dialogFont, Notifier.instance.padding);
                return;
        }
    }

    /**
     * Buttons map as in bottleButtons. Ids 10 and 11 replay a press followed by a release of
     * cancel and tap, so the release handlers see their pending flags set.
     */
    public final void onActivate(Widget widget) {
        if (widget.id >= 11000) {
            if (widget.id == 11000) {
                this.toggleMoveMode();
            } else if (widget.id == 11000 + this.bottleButtons.length - 1) {
                this.tryAttackMode();
            } else if (widget.id >= 11001 && widget.id <= 11000 + this.bottleButtons.length - 2) {
                this.chooseBottleSlot(widget.id - 11001);
            }
        }

        switch (widget.id) {
            case 10:
                this.onAction13();
                this.onAction27();
                return;
            case 11:
                this.onAction19();
                this.onAction33();
                break;
            case 10005:
            case 10007:
                this.onAction7();
                return;
            default:
                break;
        }
    }

    public final void onScroll(Widget widget, int x, int y) {
    }

    /**
     * Moving over the battlefield updates touchTarget in world coordinates and marks a drag as
     * moved; any other widget clears it. selectedSlot follows the button under the pointer.
     */
    public final void onPointerEvent(Widget widget, int x, int y, boolean inside) {
        if (widget.id == 10006) {
            if (this.dragging) {
                this.dragMoved = true;
            }

            this.touchTarget = cursorCoords(x, y);
        } else {
            this.touchTarget = null;
        }

        if (widget.id >= 11000) {
            this.selectedSlot = widget.id - 11000;
        } else {
            this.selectedSlot = -1;
        }
    }

    public final void onPointerTapped(Widget widget, int x, int y) {
    }

    public final void onPointerPressed(Widget widget, int x, int y) {
        this.dragMoved = false;
        this.dragging = widget.id == 10006;
        if (widget.id >= 11000) {
            this.hoverSlot = widget.id - 11000;
        }
    }

    /**
     * A release on the battlefield queues an action for the next endFrame; drag state always ends
     * here.
     */
    public final void onPointerReleased(Widget widget) {
        if (widget.id == 10006) {
            this.pendingAttack = true;
        }

        this.dragging = false;
        this.dragMoved = false;
    }

    public final void onFocusLost(Widget widget) {
        if (widget.id >= 11000 && this.hoverSlot == widget.id - 11000) {
            this.hoverSlot = -1;
        }

    }

    public final void onFling(Widget widget, int x, int y) {
    }

    public final void onYMoved(Widget widget, int value) {
    }

    public final void onHeightChanged(Widget widget, int value) {
    }

    public final void onXMoved(Widget widget) {
    }

    public final void onXTweenEnd(Widget widget) {
    }

    public final void onWidthChanged(Widget widget, int value) {
    }

    public final void onDragRegion(Widget widget, int x, int y, int width, int height) {
    }

    /**
     * A finished slide settles the panel: 2 becomes 0 (hidden) and 3 becomes 1 (shown).
     */
    public final void onYTweenEnd(Widget widget) {
        if (widget.id == 10002) {
            switch (this.panelState) {
                case 2:
                    this.panelState = 0;
                    break;
                case 3:
                    this.panelState = 1;
                    break;
                default:
                    return;
            }
        }

    }

    private void clampCursor() {
        if (this.cursorPos[0] < 0) {
            this.cursorPos[0] = 0;
        }

        if (this.cursorPos[0] > GameClient.viewport.width - 1) {
            this.cursorPos[0] = GameClient.viewport.width - 1;
        }

        if (this.cursorPos[1] < 0) {
            this.cursorPos[1] = 0;
        }

        if (this.cursorPos[1] > GameClient.viewport.height - 1) {
            this.cursorPos[1] = GameClient.viewport.height - 1;
        }

    }

    private void setCursor(int x, int y) {
        this.cursorPos[0] = x;
        this.cursorPos[1] = y;
        this.clampCursor();
    }

    private Image currentCursorImage() {
        switch (this.arrowState) {
            case 0:
                return Assets.cursors[0];
            case 1:
                return Assets.cursors[2];
            case 2:
                return Assets.cursors[3];
            case 3:
                return Assets.cursors[7];
            case 4:
                return Assets.cursors[8];
            case 5:
                return Assets.cursors[6];
            default:
                return null;
        }
    }

    /**
     * The overlay gets the press first; touchHeld is set again when no widget takes it.
     */
    private void checkHover() {
        int x = this.cursorPos[0];
        int y = this.cursorPos[1];
        if (Notifier.instance.overlayBuffer.pointerPressed(x, y)) {
            return;
        }
        this.touchHeld = true;
    }

    private void releaseHover() {
        int x = this.cursorPos[0];
        int y = this.cursorPos[1];
        Notifier.instance.overlayBuffer.pointerReleased(x, y);
        this.touchHeld = false;
    }

    private void pushCursor() {
        int x = this.cursorPos[0];
        int y = this.cursorPos[1];
        Notifier.instance.overlayBuffer.pointerDragged(x, y);
    }

    /**
     * The cursor moves one pixel for each 7 ms per held key, and opposite keys cancel out. For
     * example, 20 ms gives a step of 2 and carries 6. The overlay is told only when the position
     * actually changed after clamping.
     */
    private void advanceCursor(long elapsed) {
        this.cursorMoveAccum += elapsed;
        int step = (int) (this.cursorMoveAccum / 7L);
        this.cursorMoveAccum %= 7L;
        if (step <= 0) {
            return;
        }
        int oldX = this.cursorPos[0];
        int oldY = this.cursorPos[1];

        for (int key = 0; key < this.keyHeld.length; ++key) {
            if (this.keyHeld[key]) {
                switch (key) {
                    case 0:
                        this.cursorPos[0] -= step;
                        break;
                    case 1:
                        this.cursorPos[0] += step;
                        break;
                    case 2:
                        this.cursorPos[1] -= step;
                        break;
                    case 3:
                        this.cursorPos[1] += step;
                        break;
                    default:
                        break;
                }
            }
        }

        this.clampCursor();
        if (oldX != this.cursorPos[0] || oldY != this.cursorPos[1]) {
            this.pushCursor();
        }
    }

    /**
     * Carries out the tap the player just made, according to arrowState. In a replay it only asks
     * whether to stop watching. Off the battlefield it does nothing and leaves battleMode
     * unchanged; otherwise the mode returns to 1 afterwards.
     */
    private void applyAction() {
        stepMarker = 100;
        if (!liveBattle) {
            stepMarker = 200;
            (new ShopScreen()).confirm(165, "Покинуть просмотр боя?");
            return;
        }
        if (this.touchTarget == null) {
            return;
        }

        stepMarker = 300;
        switch (this.arrowState) {
            case 1:
                if (targetIndex >= 0) {
                    stepMarker = 580;
                    Unit selected;
                    if ((selected = findSelectedUnit()) != null) {
                        stepMarker = 590;
                        // Queues the order directly for the selected unit with kind 0, so the
                        // pending-order check in issueBattleOrder does not apply here.
                        Area.currentArea().queueOrder(new Order(selected.index, targetIndex, 1, 1, (byte) 0, 0, 0));
                        stepMarker = 5100;
                    }
                }
                break;
            case 2:
                issueMoveOrder(this.touchTarget[0], this.touchTarget[1]);
                break;
            case 3:
                if (targetIndex >= 0) {
                    issueBattleOrder(targetIndex, (byte) 1, 0, -1, -1);
                }
                break;
            case 4: {
                boolean allowed = false;
                int targetX = -1;
                int targetY = -1;
                if (targetIndex >= 0) {
                    Unit unit = Area.getUnitByIndex(targetIndex);
                    LevelData level = Area.currentArea() == null ? null : Area.currentArea().level;
                    if (unit != null && level != null) {
                        // Enemy items need a unit on another side; self items need the selected
                        // unit's team and its isEnemy flag; ally items need a same-side unit of
                        // another team, or one of its team without the flag.
                        if (this.allowEnemyTargets && unit.team != level.seed || this.allowSelfTargets && unit.teamId == level.mapId && unit.isEnemy || this.allowAllyTargets && (unit.team == level.seed && unit.teamId != level.mapId || unit.teamId == level.mapId && !unit.isEnemy)) {
                            allowed = true;
                        }

                        // A slot that started reloading while it was being aimed no longer fires.
                        if (allowed && ((ItemData) level.lookup.get(new Byte((byte) this.selectedBottle))).offsetX > 0) {
                            allowed = false;
                        }

                        // Area items aim at the unit's point; on empty ground they aim at the
                        // world point under the pointer.
                        if (allowed && this.allowAreaTargets) {
                            targetX = unit.X;
                            targetY = unit.Y;
                        }
                    }
                } else if (this.allowAreaTargets) {
                    allowed = true;
                    targetX = this.touchTarget[0];
                    targetY = this.touchTarget[1];
                }

                if (allowed) {
                    issueBattleOrder(targetIndex, (byte) 2, this.selectedBottle, targetX, targetY);
                }
                break;
            }
            case 5:
                (new ShopScreen()).confirm(165, "Сбежать из боя?");
                break;
            default:
                break;
        }

        this.battleMode = 1;
        stepMarker = 1100;
    }

    /**
     * Converts a screen point to world coordinates by adding the panel viewport position.
     */
    private static int[] cursorCoords(int x, int y) {
        return new int[]{GameClient.panelViewport.x + x, GameClient.panelViewport.y + y};
    }
}
