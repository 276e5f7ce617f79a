package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapScreen implements Listener, InputHandler {

    public static final int[][] LABEL_ANCHORS = {{-1, -2}, {-1, -2}, {-1, -2}, {-1, -2}, {-1, -2}, {-1, -2}, {-1, -2}, {-1, -2}};
    private Vector pendingShorts = new Vector();
    private final Object pendingLock = new Object();
    public static boolean visible = true;
    public static boolean exitRequested = false;
    public static boolean restartRequested = false;
    public static boolean quitRequested = false;
    public static boolean reloadRequested = false;
    public boolean loadingShown = false;

    private boolean worldMapOpened = false;
    public boolean extraFlag = false;
    public boolean leaving = false;
    public boolean closing = false;
    public static Vector sprites = new Vector();
    public static Vector spritesBack = new Vector();
    public static boolean swapSprites = false;
    public static boolean spritesSwapped = false;
    public static boolean firstFrame = true;
    public static int shortCount = 0;
    private short[][] pointBuffer = new short[100][2];

    public static Vector recordedCommands = new Vector();
    public static Vector finishedCommands = new Vector();
    public static int commandTimer = 0;

    public static final Object commandLock = new Object();

    public int originY = 0;
    public int originX = 0;
    private long lastTick = -1L;
    private long frameTimer;
    private int frameCounter;
    public TargetState pointer = new TargetState();
    public int scrollTimer;

    public boolean animating = false;
    public int[] animOffsets = new int[4];
    public boolean[] animActive = new boolean[4];
    public boolean[] animFlags = new boolean[4];

    public boolean moveAnimating = false;
    public int moveProgress = 0;
    public int moveStage = 0;
    public int moveSteps = 0;
    public int moveIndex = 0;
    public int[][] startOffsets = new int[8][2];
    public int[][] endOffsets = new int[8][2];
    public int[] labelWidths = new int[8];
    public String[] labels = new String[8];
    public String[] suffixes = new String[8];
    public boolean[] positive = new boolean[8];
    private SortedNodeList sceneObjects = new SortedNodeList();
    public boolean mapPressed = false;
    public boolean cursorDragging = false;
    public int anchorX = 0;
    public int anchorY = 0;
    public int cursorX = 0;
    public int cursorY = 0;
    public int cursorRadius = 48;
    public int dragThreshold = 20;

    private boolean padUpHeld = false;
    private boolean padDownHeld = false;
    private boolean padLeftHeld = false;
    private boolean padRightHeld = false;
    private boolean touchDragging = false;
    private int touchStartX = 0;
    private int touchStartY = 0;
    private boolean touchPending = false;
    private boolean pointerHeld = false;

    private SpriteSlot targets = new SpriteSlot();
    public InputState directionPad = new InputState();
    public PathMover selector = new PathMover();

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
    private boolean goldVisible = false;
    private boolean cityVisible = false;
    private boolean dealVisible = false;
    private boolean statusVisible = false;
    private boolean minimapVisible = false;

    public final void enterScreen(boolean resume) {
        Client.resetScreen();
        Client.screens.clear();
        if (resume) {
            Client.resume();
        }
        visible = resume;
        layoutWidgets(Client.display.width, Client.display.height);
        Client.screens.push(this);
        resetControls();
        directionPad.reset();
        Dialog.instance.attach(Client.camera);
        Client.camera.reset();
        Client.camera.moveTo(Client.player.x, Client.player.cameraY());
    }

    public final void resetState() {
        Client.skipFrame = false;
        resetDrag();
        for (int i = 0; i < animActive.length; i++) {
            animActive[i] = false;
        }
        exitRequested = false;
        quitRequested = false;
        restartRequested = false;
        Client.redraw = true;
        Client.player.state = 0;
        swapSprites = false;
        firstFrame = true;
        pointerHeld = false;
        Notifier.instance.reset();
        WorldRenderer.instance.clear();
        scrollTimer = 0;
        synchronized (pendingLock) {
            pendingShorts.removeAllElements();
        }
    }

    public final void onResize(int originX, int originY) {
        if (Client.screens.top() != this) {
            return;
        }
        Dialog.instance.attach(Client.camera);
        layoutWidgets(originX, originY);
    }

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
        ScreenPanel.arrange(true, Dialog.instance.widgets, this, this.originX, this.originY, Client.font, Dialog.instance.style);
        updateWidgets();
    }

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

    private void updateBlink() {
        if (!animating) {
            return;
        }
        for (int i = 0; i < animFlags.length; i++) {
            animFlags[i] = false;
        }
        for (int i = 0; i < animActive.length; i++) {
            animOffsets[i] = (int) (animOffsets[i] + GameUtil.deltaTime);
            if (i == 2) {
                animActive[i] = Client.hasMail;
                animFlags[i] = Client.hasMail;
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

    public final void startBlink(int index) {
        animOffsets[index] = 0;
        animActive[index] = true;
        if (Client.tutorial) {
            if (Client.tutorialStep <= 2 && index == 0) {
                animActive[index] = false;
            }
            if (Client.tutorialStep == 3 && index == 1) {
                animActive[index] = false;
            }
            if (Client.tutorialStep == 4 && index == 2) {
                animActive[index] = false;
            }
            if (Client.tutorialStep == 5 && index == 3) {
                animActive[index] = false;
            }
        }
        if (index == 2 && Client.tutorial && animActive[index]) {
            Client.tutorialMailSeen = true;
            Client.advanceTutorial();
        }
        animating = true;
    }

    public final void queueItem(short code) {
        synchronized (pendingLock) {
            pendingShorts.addElement(new Short(code));
        }
    }

    private void paintDeltas(Graphics g, int baseX, int baseY) {
        if (!moveAnimating) {
            return;
        }
        int p1 = baseX;
        int p2 = baseY;
        switch (moveStage) {
            case 0: {
                for (int i = 0; i < moveIndex; i++) {
                    int entry = moveSteps - 1 - i;
                    int cx = endOffsets[entry][0];
                    int cy = endOffsets[entry][1];
                    (positive[entry] ? Client.positiveFont : Client.negativeFont).draw(g, labels[entry], p1 + cx, p2 + cy);
                    Client.smallFont.draw(g, suffixes[entry], p1 + cx + labelWidths[entry], p2 + cy);
                }
                int entry = moveSteps - 1 - moveIndex;
                int[] end = endOffsets[entry];
                int[] start = startOffsets[entry];
                int cx = start[0] + (end[0] - start[0]) * moveProgress / 300;
                int cy = start[1] + (end[1] - start[1]) * moveProgress / 300;
                (positive[entry] ? Client.positiveFont : Client.negativeFont).draw(g, labels[entry], p1 + cx, p2 + cy);
                Client.smallFont.draw(g, suffixes[entry], p1 + cx + labelWidths[entry], p2 + cy);
                break;
            }
            case 1: {
                for (int i = 0; i < moveSteps; i++) {
                    int cx = endOffsets[i][0];
                    int cy = endOffsets[i][1];
                    (positive[i] ? Client.positiveFont : Client.negativeFont).draw(g, labels[i], p1 + cx, p2 + cy);
                    Client.smallFont.draw(g, suffixes[i], p1 + cx + labelWidths[i], p2 + cy);
                }
                break;
            }
            case 2: {
                for (int i = moveIndex + 1; i < moveSteps; i++) {
                    int entry = moveSteps - 1 - i;
                    int cx = endOffsets[entry][0];
                    int cy = endOffsets[entry][1];
                    (positive[entry] ? Client.positiveFont : Client.negativeFont).draw(g, labels[entry], p1 + cx, p2 + cy);
                    Client.smallFont.draw(g, suffixes[entry], p1 + cx + labelWidths[entry], p2 + cy);
                }
                int entry = moveSteps - 1 - moveIndex;
                int[] end = endOffsets[entry];
                int cx = end[0];
                int cy = -Client.camera.height - end[1];
                cy = end[1] + cy * moveProgress / 300;
                (positive[entry] ? Client.positiveFont : Client.negativeFont).draw(g, labels[entry], p1 + cx, p2 + cy);
                Client.smallFont.draw(g, suffixes[entry], p1 + cx + labelWidths[entry], p2 + cy);
                break;
            }
        }
    }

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

    public final void showDeltas(int p1, int p2, int p3, int p4, int p5, int p6, int p7) {
        int[] balls = Client.player.sprite.bounds();
        startOffsets = new int[][]{{0, -balls[2] * 3 / 4},
                {0, -balls[2] * 3 / 4},
                {0, -balls[2] * 3 / 4},
                {0, -balls[2] * 3 / 4},
                {0, -balls[2] * 3 / 4},
                {0, -balls[2] * 3 / 4},
                {0, -balls[2] * 3 / 4},
                {0, -balls[2] * 3 / 4}};
        endOffsets = new int[][]{{0, -balls[2] - 3},
                {0, -balls[2] - 3 - (Client.smallFont.height + 1)},
                {0, -balls[2] - 3 - (Client.smallFont.height + 1) * 2},
                {0, -balls[2] - 3 - (Client.smallFont.height + 1) * 3},
                {0, -balls[2] - 3 - (Client.smallFont.height + 1) * 4},
                {0, -balls[2] - 3 - (Client.smallFont.height + 1) * 5},
                {0, -balls[2] - 3 - (Client.smallFont.height + 1) * 6},
                {0, -balls[2] - 3 - (Client.smallFont.height + 1) * 7}};
        int count = -1;
        if (p1 != 0) count++;
        if (p2 != 0) count++;
        if (p3 != 0) count++;
        if (p4 != 0) count++;
        if (p5 != 0) count++;
        if (p6 != 0) count++;
        if (p7 != 0) count++;
        int index = 0;
        index += addDelta(p3, count - index, "");
        index += addDelta(p2, count - index, "");
        index += addDelta(p1, count - index, "");
        index += addDelta(p4, count - index, "");
        index += addDelta(p5, count - index, "");
        index += addDelta(p6, count - index, "");
        index += addDelta(p7, count - index, "");
        if (index > 0) {
            moveIndex = 0;
            moveProgress = 0;
            moveStage = 0;
            moveSteps = index;
            moveAnimating = true;
        }
    }

    private int addDelta(int delta, int slot, String suffix) {
        if (delta == 0) {
            return 0;
        }
        positive[slot] = delta > 0;
        labels[slot] = (delta > 0 ? "+" : "") + delta;
        suffixes[slot] = suffix;
        int labelWidth = Client.positiveFont.width(labels[slot]);
        labelWidths[slot] = labelWidth;
        int offsetX = (labelWidth + Client.smallFont.width(suffixes[slot])) * EMPTY_GRID[slot][0] / 2;
        int offsetY = Client.smallFont.height * EMPTY_GRID[slot][1] / 2;
        startOffsets[slot][0] += offsetX;
        startOffsets[slot][1] += offsetY;
        endOffsets[slot][0] += offsetX;
        endOffsets[slot][1] += offsetY;
        return 1;
    }

    public static boolean isSwapPending() {
        return swapSprites;
    }

    private static void recordStep() {
        synchronized (commandLock) {
            recordedCommands.addElement(new PathStep(Client.player.x, Client.player.y, commandTimer, Client.player.frame));
        }
        commandTimer = 0;
    }

    public static void flushSteps() {
        synchronized (commandLock) {
            recordStep();
            finishedCommands = null;
            finishedCommands = recordedCommands;
            recordedCommands = null;
            recordedCommands = new Vector();
        }
    }

    private static void tickRecorder() {
        commandTimer = (int) (commandTimer + GameUtil.deltaTime);
        if (commandTimer >= 1000) {
            recordStep();
        }
    }

    public final void paint(Graphics g, boolean skipCamera) {
        if (GameUtil.frameTime - frameTimer >= 1000L) {
            frameTimer = GameUtil.frameTime;
            frameCounter = 0;
        }
        frameCounter++;
        if (Notifier.instance.worldMapShown) {
            if (!worldMapOpened) {
                worldMapOpened = true;
                Client.worldMap.open(0);
            }
            Client.worldMap.paint(g, skipCamera);
            return;
        }
        worldMapOpened = false;
        RuleSet scratch = GameState.instance.activeQuest;
        if (scratch == null || Client.player == null || Client.map.items == null || Client.npcs == null || (Client.player.flags & 2) == 0) {
            scratch = null;
        }
        try {
            Dialog.instance.paintBackground(g, Client.camera);
            g.translate(-g.getTranslateX() - Client.camera.x, -g.getTranslateY() - Client.camera.y);
            Client.player.displayLevel = Client.player.level;
            if (sceneObjects.head != null) {
                Effect current = sceneObjects.head;
                do {
                    current.paint(g);
                } while ((current = current.next) != null);
            }
            if (Client.camera.ready) {
                Client.map.paintLabels(g, Client.smallFont);
            }
            paintDeltas(g, Client.player.x, Client.player.y);
            Dialog.paintOverlay(g, Client.camera);
            g.translate(Client.camera.x, Client.camera.y);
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
            Client.loadingScreen.paint(g);
        }
    }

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

    private static void revealQuestNpcs(RuleSet cb) {
        if (cb == null) {
            return;
        }
        for (int i = 0; i < cb.altTargets.length; i++) {
            int entry = cb.altTargets[i];
            if (entry >= 0 && entry < Client.npcs.list.length) {
                Entity npc = Client.npcs.list[entry];
                if (Client.camera.contains(npc.x, npc.y)) {
                    npc.revealed = true;
                }
            }
        }
    }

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
            switch (cb.extraTargets[i]) {
                case 1: {
                    sprite = Assets.questCompass;
                    x = Client.player.x - Client.camera.x;
                    y = 0;
                    anchor = 17;
                    break;
                }
                case 2: {
                    sprite = Assets.questCompass;
                    x = Client.player.x - Client.camera.x;
                    y = Client.camera.height;
                    anchor = 33;
                    break;
                }
                case 3: {
                    sprite = Assets.questCompass;
                    x = 0;
                    y = Client.player.y - Client.camera.y;
                    anchor = 6;
                    break;
                }
                case 4: {
                    sprite = Assets.questCompass;
                    x = Client.camera.width;
                    y = Client.player.y - Client.camera.y;
                    anchor = 10;
                    break;
                }
                default:
                    continue;
            }
            g.drawImage(sprite, x, y, anchor);
        }
        if (cb.hasTarget() && !cb.ready && cb.sourceId >= 0) {
            int tx = cb.keyId >= 0 ? cb.keyId : cb.sourceX;
            int ty = cb.keyName >= 0 ? cb.keyName : cb.sourceY;
            p = new int[3];
            if (Client.camera.project(tx, ty, p)) {
                g.drawImage(Assets.questCompass, p[0], p[1], p[2]);
            }
        }
        for (int i = 0; i < cb.altTargets.length; i++) {
            int entry = cb.altTargets[i];
            if (entry >= 0 && entry < Client.npcs.list.length) {
                Entity npc = Client.npcs.list[entry];
                Walker walker = npc;
                if (npc.highlighted) {
                    int x = walker.x;
                    int y = walker.y;
                    if (p == null) {
                        p = new int[3];
                    }
                    if (Client.camera.project(x, y, p)) {
                        g.drawImage(Assets.questCompass, p[0], p[1], p[2]);
                    }
                }
            }
        }
        for (int i = 0; i < cb.targets.length; i++) {
            int entry = cb.targets[i];
            if (entry >= 0 && entry < Client.map.items.length) {
                ItemSlot item = Client.map.items[entry];
                if (item.state == 0) {
                    int y = item.pixelY;
                    if (!item.active && item.spriteIndex > -1) {
                        MapState occ = Client.occupants[item.occupantIndex];
                        y -= occ.originX - occ.layout.frameHeight / 2;
                    }
                    if (!item.fixed || !Client.camera.contains(item.x, item.y)) {
                        if (p == null) {
                            p = new int[3];
                        }
                        Client.camera.project(item.x, y, p);
                        g.drawImage(Assets.questCompass, p[0], p[1], p[2]);
                    }
                }
            }
        }
    }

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

    public final void resetControls() {
        directionPad.clearKeys();
        selector.clearPath();
    }

    public final void endFrame() {
        if (processEvents()) {
            return;
        }
        updateTimers();
        RuleSet scratch = GameState.instance.activeQuest;
        if (scratch == null || Client.player == null || Client.map.items == null || Client.npcs == null || (Client.player.flags & 2) == 0) {
            scratch = null;
        }
        int previousTarget = -1;
        if (scratch != null) {
            previousTarget = scratch.sourceId;
        }
        resetQuestTarget(scratch);
        Dialog.prepare(Client.camera);
        selector.stopMovement();
        directionPad.update();
        pointer.clearTarget();
        updateMovement();
        SortedNodeList clickTree = new SortedNodeList();
        clickTree.insertSorted(PlayerNode.obtain((short) Client.player.x, (short) Client.player.y, (short) Client.player.y));
        if (Client.camera.dirty) {
            Client.map.updateVisible(Client.camera);
        }
        targets.accessory = null;
        targets.colorId = -1;
        targets.legs = null;
        targets.head = null;
        targets.feet = null;
        targets.body = null;
        targets.weapon = null;
        targets.headId = Client.map.interactiveItemAt(Client.player.x, Client.player.y, targets.headId == -1);
        targets.bodyId = -1;
        if (Client.player.x < Tile.width && Client.map.exits[2]) {
            targets.bodyId = 2;
        } else if (Client.player.x > Client.map.pixelWidth - Tile.width && Client.map.exits[0]) {
            targets.bodyId = 0;
        } else if (Client.player.y < Tile.height && Client.map.exits[3]) {
            targets.bodyId = 3;
        } else if (Client.player.y > Client.map.pixelHeight - Tile.height && Client.map.exits[1]) {
            targets.bodyId = 1;
        }
        updateActors(clickTree, previousTarget, -1, scratch);
        int hover = Client.npcs.collect(Client.camera, Client.player, Client.map, clickTree, selector);
        if (hover > -1) {
            targets.colorId = hover;
            targets.accessory = Client.npcs.list[hover];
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
        Client.map.collect(Client.camera, sceneObjects);
        sceneObjects.merge(clickTree);
        clickTree.clear();
        if (scratch != null && targets.weapon != null) {
            scratch.keyId = targets.weapon.posX;
            scratch.keyName = targets.weapon.posY;
        }
        revealQuestNpcs(scratch);
        if (targets.accessory != null && !Client.inDialog) {
            if (targets.accessory.dialogText.equals("")) {
                targets.accessory.highlighted = false;
                WorldRenderer.burst(targets.accessory.x, targets.accessory.y);
                targets.accessory = null;
            } else {
                Client.openNpcDialog(0, targets.colorId);
            }
        }
        switch (Client.controlMode) {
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
        Dialog.finish(Client.camera);
    }

    private void updateTimers() {
        updateDeltas();
        if (animating) {
            updateBlink();
        }
        if (Client.player.state != 3) {
            if (!WorldRenderer.instance.suspended) {
                MapScreen screen = this;
                screen.scrollTimer = (int) (screen.scrollTimer + GameUtil.deltaTime);
                while (scrollTimer >= Client.map.effectInterval) {
                    if (Strings.random(100) < Client.map.effectChance) {
                        Effects.instance.spawn(Client.map.effectType, Client.map.effectParam, Client.camera);
                    }
                    MapScreen self = MapScreen.this;
                    self.scrollTimer = self.scrollTimer - Client.map.effectInterval;
                }
            }
        }
        Client.blinkTimer = (int) (Client.blinkTimer + Strings.frameDelta);
        boolean phase = Client.blinkTimer / 333 % 2 == 0;
        Client.blinkOffsetY = phase ? -2 : 0;
        Client.blinkOffsetX = phase ? 1 : 0;
    }

    private void updateActors(SortedNodeList clickTree, int targetIndex, int praiseIndex, RuleSet scratch) {
        shortCount = 0;
        for (int i = 0; i < sprites.size(); i++) {
            Actor actor = (Actor) sprites.elementAt(i);
            synchronized (actor) {
                actor.advance((int) GameUtil.deltaTime);
                actor.recalcPosition();
                actor.highlight = 0;
                if (actor.id == targetIndex) {
                    actor.highlight = actor.highlight | 2;
                }
                if (actor.id == pointer.targetId) {
                    pointer.target = actor;
                }
                if (actor.goalY > -1 && actor.goalX > -1) {
                    if (actor.petX > -1 && actor.petY > -1) {
                        // walk the pet one step at a time until it is within range of its owner
                        int dxTarget = actor.posX - actor.petX;
                        int dyTarget = actor.posY - actor.petY;
                        while (dxTarget * dxTarget + dyTarget * dyTarget > Client.petRangeSq) {
                            if (dyTarget < 0) {
                                if (dxTarget < Client.petSideX) {
                                    actor.petX--;
                                    actor.petFacing = 1;
                                }
                                if (dxTarget > Client.petSideX) {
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
                        actor.petX = actor.x + Client.petOffsetX;
                        actor.petY = actor.y + Client.petOffsetY;
                        actor.petFacing = GameUtil.randomInt(2) == 0 ? 1 : 0;
                    }
                }
                int x = (int) GameUtil.floorDiv((long) actor.posX, (long) GameSettings.gridWidth);
                int y = (int) GameUtil.floorDiv((long) actor.posY, (long) GameSettings.gridHeight);
                if (!Client.map.isBlocked(x, y)) {
                    clickTree.insertSorted(PlayerMarker.obtain((short) actor.posX, (short) actor.posY, (short) actor.posY, i));
                }
                switch (actor.range) {
                    case 0: {
                        if (targets.legs == null && actor.isNear(Client.player.x, Client.player.y) && actor.talkable) {
                            targets.legs = actor;
                        }
                        if (targets.feet == null && praiseIndex == actor.id && actor.isNear(Client.player.x, Client.player.y)) {
                            targets.feet = actor;
                        }
                        break;
                    }
                    case 6: {
                        if (targets.head == null && Math.abs(actor.x - Client.player.x) <= 24 &&
                                Math.abs(actor.y - Client.player.y) <= 24) {
                            targets.head = actor;
                        }
                        if (targets.body == null && Client.player.mode != 2 &&
                                actor.team == Client.player.team &&
                                Math.abs(actor.x - Client.player.x) <= Client.talkRange * Tile.width &&
                                Math.abs(actor.y - Client.player.y) <= Client.talkRange * Tile.height) {
                            targets.body = actor;
                        }
                        break;
                    }
                }
                if (actor.id == targetIndex) {
                    targets.weapon = actor;
                }
                if (shortCount < pointBuffer.length) {
                    shortCount++;
                    pointBuffer[shortCount - 1][0] = (short) x;
                    pointBuffer[shortCount - 1][1] = (short) y;
                }
                if (actor.id == targetIndex && scratch != null && Client.camera.contains(actor.x, actor.y)) {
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

    private void checkTriggers() {
        if (Client.inDialog) {
            return;
        }
        if (targets.accessory != null) {
            return;
        }
        if (targets.bodyId != -1) {
            if (directionPad.pressed) {
                directionPad.pressed = false;
                if (Client.useExit(targets.bodyId)) {
                    loadingShown = true;
                }
                return;
            }
        } else {
            directionPad.pressed = true;
        }
        if (MenuStack.instance.isOpen() || Client.screens.busy) {
            return;
        }
        if (targets.headId >= 0 && QuestActionHandler.instance.activate(targets.headId, false)) {
            return;
        }
        if (directionPad.targetId >= 0 && directionPad.target != null && directionPad.target.isNear(Client.player.x, Client.player.y)) {
            Client.interact("", true, directionPad.targetId, true);
            directionPad.reset();
            directionPad.clearKeys();
        }
        if (targets.head != null && GameUtil.frameTime - directionPad.lastTime >= 6000L) {
            Client.talkTo(targets.head.team, targets.head.id, false);
            directionPad.lastTime = GameUtil.frameTime;
            return;
        }
        if (targets.body != null && GameUtil.frameTime - directionPad.lastTime >= 6000L) {
            Client.talkTo(targets.body.team, targets.body.id, true);
            directionPad.lastTime = GameUtil.frameTime;
        }
    }

    private void checkSelectorTriggers() {
        if (Client.inDialog) {
            return;
        }
        if (targets.accessory != null) {
            selector.clearPath();
            return;
        }
        if (MenuStack.instance.isOpen() || Client.screens.busy) {
            return;
        }
        if (targets.headId >= 0 && Client.map.items[targets.headId].isUsable() && QuestActionHandler.instance.activate(targets.headId, false)) {
            selector.clearPath();
            return;
        }
        if (selector.secondaryPath != null) {
            if (selector.secondaryPath.valueD >= 0) {
                if (targets.bodyId == selector.secondaryPath.valueD) {
                    if (Strings.div((long) Client.player.x, (long) Tile.width) == selector.goal.tileX &&
                            Strings.div((long) Client.player.y, (long) Tile.height) == selector.goal.tileY) {
                        selector.clearPath();
                        if (Client.useExit(targets.bodyId)) {
                            loadingShown = true;
                            return;
                        }
                    }
                }
            } else if (selector.secondaryPath.valueC >= 0) {
                ItemSlot item = Client.map.items[selector.goal.itemIndex];
                if (item.overlaps(Client.player.x, Client.player.y, 1, 1)) {
                    int entry = selector.secondaryPath.valueC;
                    selector.clearPath();
                    if (QuestActionHandler.instance.activate(entry, false)) {
                        return;
                    }
                }
            } else if (selector.secondaryPath.targetId >= 0 && selector.secondaryPath.target != null &&
                    selector.goal.actor.isNear(Client.player.x, Client.player.y)) {
                if (selector.movingForward) {
                    Client.talkTo(selector.goal.actor.team, selector.goal.actor.id, true);
                    selector.clearPath();
                } else if (selector.secondaryPath.target.talkable) {
                    Client.interact("", true, selector.goal.actor.id, true);
                    selector.clearPath();
                } else {
                    selector.clearSteps();
                }
            }
        }
        if (targets.body != null && GameUtil.frameTime - selector.lastStamp >= 6000L) {
            Client.talkTo(targets.body.team, targets.body.id, true);
            selector.lastStamp = GameUtil.frameTime;
            selector.clearPath();
        }
    }

    private void updateMovement() {
        switch (Client.controlMode) {
            case 0:
            case 2:
            case 3: {
                directionPad.clearKeys();
                if (mapPressed || cursorDragging) {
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
                if (Client.player.state != 0 && touchDragging) {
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
                    int dx = Client.camera.x + touchStartX - Client.player.x;
                    int dy = Client.camera.y + touchStartY - Client.player.y;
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
        switch (Client.controlMode) {
            case 4: {
                boolean walking = true;
                while (true) {
                    boolean consumed = false;
                    if (selector.pathSteps.size() > 0) {
                        short[] step = (short[]) selector.pathSteps.elementAt(0);
                        int heading = Client.player.headingTo(step[0], step[1]);
                        int result = Client.player.move(Client.map, heading, walking, true, step[0], step[1]);
                        if (result == 1 || heading == 8) {
                            consumed = true;
                            walking = false;
                            selector.pathSteps.removeElementAt(0);
                        } else if (result == 2) {
                            selector.clearPath();
                            try {
                                System.out.println("WARNING Can't achive move target: on " + Client.map.mapId + " " + selector.route[0][0] + "" + selector.route[0][1] + "->" + selector.route[1][0] + "" + selector.route[1][1]);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    } else if (walking) {
                        Client.player.move(Client.map, 8, true, false, -1, -1);
                    }
                    if (!consumed) {
                        break;
                    }
                }
                break;
            }
            default: {
                directionPad.computeDirection();
                Client.player.move(Client.map, directionPad.direction, true, false, -1, -1);
                break;
            }
        }
        Client.player.applyMove();
        switch (Client.controlMode) {
            case 4: {
                selector.syncView();
                break;
            }
            default: {
                Client.camera.follow(Client.player.x, Client.player.cameraY());
                break;
            }
        }
        if (Client.map.isBlocked((int) Strings.div((long) Client.player.x, (long) Tile.width), (int) Strings.div((long) Client.player.y, (long) Tile.height))) {
            Client.onBlockedTile();
        }
    }

    private boolean processEvents() {
        Notifier.poll();
        Notifier.instance.overlayBuffer.update((int) GameUtil.deltaTime);
        if (!Client.skipFrame) {
            if (restartRequested) {
                loadingShown = false;
                Client.restart();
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
                Client.exitGame(reloadRequested);
                reloadRequested = false;
                exitRequested = false;
                return true;
            }
            if (quitRequested) {
                Client.quit();
                quitRequested = false;
                return true;
            }
            if (loadingShown) {
                return true;
            }
            Vector toggled = null;
            synchronized (pendingLock) {
                if (pendingShorts.size() > 0) {
                    toggled = pendingShorts;
                    pendingShorts = new Vector();
                }
            }
            if (toggled != null) {
                for (int i = 0; i < toggled.size(); i++) {
                    short entry = (Short) toggled.elementAt(i);
                    if (entry >= 0 && entry < Client.map.items.length) {
                        ItemSlot item = Client.map.items[entry];
                        if (item.type == 406 && item.state == 0) {
                            item.state = 1;
                            QuestManager.instance.useItem(Client.map.mapId, entry, item.questId);
                        }
                    }
                }
            }
            QuestManager.instance.update(Client.map, Client.npcs, Client.player);
            QuestManager.instance.check(Client.player);
            if (Client.tutorial && Client.tutorialDirty) {
                int size = Client.tutorialQueue.size();
                for (int i = 0; i < size; i++) {
                    Client.showTutorialText((String) Client.tutorialQueue.elementAt(i));
                }
                Client.tutorialQueue.removeAllElements();
                Client.tutorialDirty = false;
                if (size > 0) {
                    Client.refreshTutorial();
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
        Client.skipFrame = false;
        return true;
    }

    private void updateWidgets() {
        String[][] effectTimers;
        synchronized (Client.player.timerLock) {
            effectTimers = Client.player.timers;
        }
        boolean goldWas = goldVisible;
        boolean cityWas = cityVisible;
        boolean dealWas = dealVisible;
        boolean statusWas = statusVisible;
        boolean miniWas = minimapVisible;
        headerWidget.visible = true;
        nameWidget.visible = true;
        goldVisible = (Client.camera.ready || Client.player.hudMode == 2) && Client.player.hudMode != 0;
        cityVisible = (Client.camera.ready || Client.player.hudMode == 2) && Client.player.hudMode != 0;
        dealVisible = Client.player.dealId >= 0 && (Client.camera.ready || Client.player.hudMode == 2) && Client.player.hudMode != 0;
        statusVisible = Client.player.statusActive && (Client.camera.ready || Client.player.hudMode == 2) && Client.player.hudMode != 0;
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
        countWidget.visible = Client.player.transitionCount() > 0;
        compassWidget.visible = (Client.player.flags & 1) != 0 && QuestManager.hasObjectives();
        minimapVisible = (Client.camera.ready || Client.player.hudMode == 2 || pointerHeld) && Client.player.hasMinimap && Client.player.hudMode != 0;
        hintWidget.visible = true;
        lastTick = -1L;
        timerWidget.colorKey = -1;
        if (Client.map.safeZone) {
            timerWidget.colorKey = 684039;
        } else if (!Client.map.neutralZone) {
            timerWidget.color = Client.map.pvpZone ? 7960953 : 9765121;
        }
        int goldWidth = Client.titleFont.width(Client.player.title);
        int cityWidth = Client.font.width(Client.player.name);
        mapWidget.layout(originX, originY, 0, 0, 4, 0, 0, Client.camera.width, 0, Client.camera.height, true);
        switch (Client.controlMode) {
            case 2:
            case 3: {
                cursorWidget.visible = !ChatInput.instance.isBusy();
                cursorWidget.layout(originX, originY, Client.controlMode == 2 ? 0 : 2, Assets.cursor.getWidth() / 2, 5, ScreenPanel.headerHeight(Client.font, Dialog.instance.style) + 4 + Assets.cursor.getHeight() / 2, 0, cursorRadius * 2 + 2, 0, cursorRadius * 2 + 2, true);
                anchorX = cursorWidget.width / 2;
                anchorY = cursorWidget.height / 2;
                break;
            }
            default: {
                cursorWidget.visible = false;
                break;
            }
        }
        Widget header = headerWidget.layout(originX, originY, 0, 0, 8, 4, 0, goldWidth + cityWidth + 2, 0, Client.font.height, true);
        Widget name = nameWidget.setBounds(originX, originY, 0, 0, 8, header.baseY + header.height + 4, 0,
                Client.boldFont.width(levelText()) + 2, 0, Client.boldFont.height + 0, true);
        Widget gold = goldWidget.setBounds(originX, originY, 0, 0, 8, name.baseY + name.height + 4, 0,
                Client.boldFont.width(goldText()) + Client.font.width("") + 2, 0, Client.boldFont.height + 0, true);
        Widget city = cityWidget.setBounds(originX, originY, 0, 0, 8, gold.baseY + gold.height + 4, 0,
                Client.boldFont.width(crystalText()) + Client.font.width("") + 2, 0, Client.boldFont.height + 0, true);
        if (dealWidget.visible || dealVisible) {
            city = dealWidget.setBounds(originX, originY, 0, 0, 8, city.baseY + city.height + 4, 0,
                    Client.boldFont.width(dealTimeText()) + Client.font.width("") + 2, 0, Client.boldFont.height + 0, true);
        }
        if (statusWidget.visible || statusVisible) {
            city = statusWidget.setBounds(originX, originY, 0, 0, 8, city.baseY + city.height + 4, 0,
                    Client.boldFont.width(statusTimeText()) + Client.font.width("") + 2, 0, Client.boldFont.height + 0, true);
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
                Client.font.width(mapNameText()) + 2, 0, Client.font.height, true);
        int clockWidth = Client.boldFont.width(unreadText());
        int clockSuffix = Client.boldFont.width(pingText());
        int clockSlot = Client.font.width(pingSuffix());
        Widget clock = timerTextWidget.setBounds(originX, originY, 2, 0, 8, timer.baseY + timer.height + 4, 0,
                clockWidth + clockSuffix + 2 + 2 + Assets.countIcon.getWidth() + clockSlot, 0, Client.boldFont.height + 0, true);
        if (bannerWidget.visible || minimapVisible) {
            clock = bannerWidget.setBounds(originX, originY, 2, 0, 8, clock.baseY + clock.height + 4, 0,
                    Client.map.columns * 2, 0, Client.map.rows * 2, true);
        }
        if (compassWidget.visible) {
            compassWidget.setBounds(originX, originY, 2, 0, 8, clock.baseY + clock.height + 4, 0,
                    Math.min(QuestManager.instance.panelWidth, 8 * Client.smallFont.charWidth) + 4, 0,
                    Strings.stack((QuestManager.instance.counter() >= 0 ? 1 : 0) + 1 + (QuestManager.instance.lineWidths == null ? 0 : QuestManager.instance.lineWidths.length), Client.smallFont.height, 1),
                    true);
        }
        hintWidget.layout(originX, originY, 3, 0, 5, ScreenPanel.headerHeight(Client.font, Dialog.instance.style) + 4, 0, 125, 0, 8, true);
        if (listWidget.visible) {
            int listHeight = effectTimers.length * Client.font.height + effectTimers.length * 5;
            int listWidth = 0;
            for (int i = 0; i < effectTimers.length; i++) {
                listWidth = Math.max(listWidth, Client.font.width(effectTimers[i][0]));
            }
            listWidget.layout(originX, originY, 2, 1, 5, ScreenPanel.headerHeight(Client.font, Dialog.instance.style) + 4, 0, listWidth, 0, listHeight, true);
        }
        if (countWidget.visible) {
            int min = Math.min(3, Client.player.transitionCount());
            int lineCount = Strings.stack(min, Client.font.height, 1);
            int lineWidth = 0;
            for (int i = 0; i < min; i++) {
                Transition transition = (Transition) Client.player.transitions.elementAt(i);
                Account order = transition.describe(Client.player.side);
                lineWidth = Math.max(lineWidth, Client.font.width(order.label()));
            }
            countWidget.layout(originX, originY, 0, 1, 4, hintWidget.baseY - ScreenPanel.headerHeight(Client.font, Dialog.instance.style), 0, lineWidth, 0, lineCount, true);
        }
        slideVertical(goldWidget, goldVisible, goldWas);
        slideVertical(cityWidget, cityVisible, cityWas);
        slideVertical(dealWidget, dealVisible, dealWas);
        slideVertical(statusWidget, statusVisible, statusWas);
        slideHorizontal(bannerWidget, minimapVisible, miniWas);
    }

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

    private static String levelText() {
        long progress = Client.player.exp * 10000L / Client.player.expNeeded;
        return Client.player.level + "" + Long.toString(progress / 100L) + "." + Strings.padLeft(String.valueOf(progress % 100L), '0', 2) + "%";
    }

    private static String crystalText() {
        return String.valueOf(Client.player.crystals);
    }

    private static String goldText() {
        return String.valueOf(Client.player.gold);
    }

    private static String dealTimeText() {
        int sec;
        long secs = Client.player.dealTime / 1000L;
        sec = (int) (secs % 60L);
        secs /= 60L;
        int min = (int) secs;
        return "" + (min < 10 ? "0" : "") + min + ":" + (sec < 10 ? "0" : "") + sec;
    }

    private static String statusTimeText() {
        int sec;
        long left = Client.player.statusTime / 1000L;
        sec = (int) (left % 60L);
        left /= 60L;
        int min = (int) left;
        return "" + (min < 10 ? "0" : "") + min + ":" + (sec < 10 ? "0" : "") + sec;
    }

    private static String mapNameText() {
        return GameObject.lookup(16, Client.map.nameCode, "");
    }

    private static String unreadText() {
        return Client.unreadCount > 9 ? "9+" : String.valueOf(Client.unreadCount);
    }

    private String pingText() {
        if (lastTick < 0L) {
            lastTick = Strings.now - Client.syncTime;
        }
        if (lastTick >= 8000L) {
            return String.valueOf(lastTick);
        }
        return String.valueOf(Client.ping);
    }

    private String pingSuffix() {
        if (lastTick < 0L) {
            lastTick = Strings.now - Client.syncTime;
        }
        return lastTick >= 8000L ? "" : "";
    }

    private void paintPing(Graphics g, int x) {
        if (lastTick < 0L) {
            lastTick = Strings.now - Client.syncTime;
        }
        if (lastTick >= 8000L) {
            String text = String.valueOf(lastTick);
            Client.alertFont.draw(g, text, 1 + x, 0);
        } else {
            String text = String.valueOf(Client.ping);
            Client.boldFont.draw(g, text, 1 + x, 0);
        }
    }

    private void paintPingSuffix(Graphics g) {
        if (!timerTextWidget.visible) {
            return;
        }
        if (lastTick < 0L) {
            lastTick = Strings.now - Client.syncTime;
        }
        if (lastTick >= 8000L) {
            int textWidth = Client.font.width("");
            int y = timerTextWidget.y + (timerTextWidget.height - Client.font.height) / 2;
            int x = timerTextWidget.currentX + timerTextWidget.width - textWidth;
            Client.font.draw(g, "", x, y);
        }
    }

    private static void paintCaption(Graphics g, Widget widget, String text) {
        Notifier.drawTextInBox(g, widget, text, 1, false);
    }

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
            case 10020: {
                if (GameState.hasActiveQuest()) {
                    int textY = 0;
                    if (source.state == 1) {
                        g.setColor(4210752);
                        g.fillRect(source.currentX + source.width - 4 - GameState.instance.maxLineWidth, source.currentY, GameState.instance.maxLineWidth + 4, source.height);
                    }
                    Client.smallFont.draw(g, QuestManager.instance.title, source.x + source.width - 4 - QuestManager.instance.titleWidth, 0 + source.y, Labels.standard);
                    textY += Client.smallFont.height + 1;
                    int tier = GameState.instance.getRemainingSeconds();
                    if (tier >= 0) {
                        String tierText = "" + tier;
                        Client.smallFont.draw(g, tierText, source.x + source.width - 4 - Client.smallFont.width(tierText), textY + source.y, Labels.standard);
                        textY += Client.smallFont.height + 1;
                    }
                    for (int i = 0; i < GameState.instance.activeLines.length; i++) {
                        Client.smallFont.draw(g, QuestManager.instance.lines[i], source.x + source.width - 4 - QuestManager.instance.lineWidths[i], textY + source.y, Labels.standard);
                        textY += Client.smallFont.height + 1;
                    }
                }
                break;
            }
        }
    }

    public final void drawContent(Widget source, Graphics g) {
        switch (source.id) {
            case 10001: {
                int rightWidth = Client.titleFont.width(Client.player.title);
                Client.titleFont.draw(g, Client.player.title, 1, (source.height - Client.titleFont.height) / 2);
                Client.font.draw(g, Client.player.name, 1 + rightWidth, 0);
                break;
            }
            case 10002: {
                Client.boldFont.draw(g, levelText(), 1, 0);
                break;
            }
            case 10003: {
                Client.boldFont.draw(g, goldText(), 1, 0);
                break;
            }
            case 10004: {
                Client.boldFont.draw(g, crystalText(), 1, 0);
                break;
            }
            case 10005: {
                Client.boldFont.draw(g, dealTimeText(), 1, 0);
                break;
            }
            case 10006: {
                Client.boldFont.draw(g, statusTimeText(), 1, 0);
                break;
            }
            case 10007: {
                Client.font.draw(g, mapNameText(), 1, 0);
                break;
            }
            case 10008: {
                String timer = unreadText();
                int timerWidth = Client.boldFont.width(timer);
                Client.boldFont.draw(g, timer, 1, 0);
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
                synchronized (Client.player.timerLock) {
                    timers = Client.player.timers;
                }
                for (int i = 0; i < timers.length; i++) {
                    Client.font.draw(g, timers[i][0], 0, textOffsetY);
                    Client.drawBar(g, 2, textOffsetY + Client.font.height + 1, 40, 2,
                            Integer.parseInt(timers[i][1]), Integer.parseInt(timers[i][2]), true);
                    textOffsetY += Client.font.height + 5;
                }
                break;
            }
            case 10015: {
                g.drawImage(Client.map.minimap, 0, 0, 0);
                final int[] kindColors = {16772352, 14811162};
                for (int i = 0; i < Client.npcs.list.length; i++) {
                    Entity npc = Client.npcs.list[i];
                    if (!npc.highlighted) {
                        continue;
                    }
                    int x = npc.x / GameSettings.gridWidth * 2;
                    int y = npc.y / GameSettings.gridHeight * 2;
                    int pen;
                    if (npc.bonusCode % 10000 == 0) {
                        pen = 2651681;
                    } else {
                        pen = Client.relation(npc.typeId % 10000, Client.player.displayLevel);
                        pen = kindColors[pen - 1];
                    }
                    g.setColor(pen);
                    g.fillRect(x, y, 2, 2);
                }
                g.setColor(35524);
                for (int i = 0; i < shortCount; i++) {
                    short[] entry = pointBuffer[i];
                    entry[0] *= 2;
                    entry[1] *= 2;
                    g.fillRect(entry[0], entry[1], 2, 2);
                }
                int pawnX = Client.player.x / Tile.width * 2;
                int pawnY = Client.player.y / Tile.height * 2;
                g.setColor(16772352);
                g.fillRect(pawnX - 2, pawnY - 2, 5, 5);
                g.setColor(16711680);
                g.drawLine(pawnX, pawnY - 2, pawnX, pawnY + 2);
                g.drawLine(pawnX - 2, pawnY, pawnX + 2, pawnY);
                // bobbing offset of the active markers over a 2.7 s cycle
                long mapTimer = GameUtil.frameTime % 2700L;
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
                for (int i = 0; i < Client.map.triggers.length; i++) {
                    TriggerGroup trigger = Client.map.triggers[i];
                    if (trigger.statusFlag != 4 && trigger.statusFlag != 2) {
                        continue;
                    }
                    ItemSlot item = Client.map.items[trigger.itemIndex];
                    int markerX = item.tileX * 2 + 1;
                    int markerY = item.tileY * 2 + 1;
                    Image img = trigger.statusFlag == 4 ? Assets.minimapHave : Assets.minimapDone;
                    g.drawImage(img, markerX, markerY + (trigger.statusFlag == 4 ? marker : 0), Graphics.HCENTER | Graphics.VCENTER);
                }
                break;
            }
            case 10016: {
                Client.drawBar(g, 0, 0, 125, 8, Client.player.energy, Client.player.energyMax);
                break;
            }
            case 10019: {
                paintCursor(g, anchorX, anchorY, cursorRadius, mapPressed ? cursorX : anchorX, mapPressed ? cursorY : anchorY);
                break;
            }
            case 10021: {
                try {
                    int count = Math.min(3, Client.player.transitionCount());
                    int textOffsetY = 0;
                    for (int i = 0; i < count; i++) {
                        Transition transition = (Transition) Client.player.transitions.elementAt(i);
                        if (transition.firstBranch.agreed || transition.secondBranch.agreed) {
                            g.setColor(282884);
                            g.fillRect(0, textOffsetY, source.width, Client.font.height);
                        }
                        Account order = transition.describe(Client.player.side);
                        Client.font.draw(g, order.label(), 0, textOffsetY);
                        textOffsetY += Client.font.height + 1;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            default: {
                ScreenPanel.paintDefault(source, g, "", "", "", Client.font, Dialog.instance.style);
                break;
            }
        }
    }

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
                if (Client.player.crystals <= 0) {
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
                Client.openTab(3);
                break;
            }
            case 10012: {
                Notifier.instance.menuOpen = true;
                ChatInput.instance.open(59);
                break;
            }
            case 10013: {
                Notifier.instance.menuOpen = true;
                Client.openTab(5);
                break;
            }
            case 10014: {
                Notifier.instance.menuOpen = true;
                Client.openTab(5);
                break;
            }
            case 10015: {
                switch (Client.controlMode) {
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
                    if (Client.player.transitionCount() > 0) {
                        if (Client.player.transitionCount() == 1) {
                            Transition transition = (Transition) Client.player.transitions.elementAt(0);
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

    public final void onAction16() {
        switch (Client.controlMode) {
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
        switch (Client.controlMode) {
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
        switch (Client.controlMode) {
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
        switch (Client.controlMode) {
            case 4: {
                break;
            }
            default: {
                directionPad.keysDown[7] = true;
                break;
            }
        }
    }

    public final void onAction19() {
        switch (Client.controlMode) {
            case 4: {
                resetControls();
                break;
            }
            default: {
                if (Client.player.canAct()) {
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
        switch (Client.controlMode) {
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
        switch (Client.controlMode) {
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
        switch (Client.controlMode) {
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
        switch (Client.controlMode) {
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

    public final void onAction13() {
        switch (Client.controlMode) {
            case 4: {
                resetControls();
                break;
            }
            default: {
                if (Client.player.canAct()) {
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

    public final void onAction9() {
        if (Client.player.level < 2) {
            Notifier.instance.showTimedMessage("Нужно быть уровня 2", 3000);
        } else {
            Notifier.instance.menuOpen = true;
            Client.openTab(0);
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

    public final void onAction24() {
        switch (Client.controlMode) {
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

    public final void pointerDragged(int key, int repeat) {
    }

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

    public final void pointerReleased(int x, int y) {
        Notifier.instance.overlayBuffer.pointerReleased(x, y);
        switch (Client.controlMode) {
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

    public final void onPointerTapped(Widget source, int x, int y) {
        switch (source.id) {
            case 10017: {
                switch (Client.controlMode) {
                    case 0:
                    case 1:
                    case 2:
                    case 3: {
                        tapTarget(x, y);
                        break;
                    }
                    case 4: {
                        selector.tapAt((short) (Client.camera.x + x), (short) (Client.camera.y + y));
                        break;
                    }
                }
                break;
            }
        }
    }

    private boolean tapTarget(int x, int y) {
        int itemIndex;
        if ((itemIndex = findPointerTarget(Client.camera.x + x, Client.camera.y + y).actorId) > -1) {
            try {
                Client.selectActor(itemIndex, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
        return false;
    }

    private TargetState findPointerTarget(int x, int y) {
        TargetState target = new TargetState();
        if (sceneObjects.head != null) {
            Effect current = sceneObjects.head;
            do {
                if (current instanceof PlayerMarker) {
                    int entry = ((PlayerMarker) current).playerIndex;
                    short px = current.x;
                    short py = current.y;
                    Actor player = (Actor) sprites.elementAt(entry);
                    synchronized (player) {
                        int[] bounds = player.animationSet.getBounds(player.facing);
                        if (x > px - bounds[0] && x < px + bounds[1] && y > py - bounds[2] && y < py + bounds[3] && player.animationSet.canMove(x - px, y - py, player.facing, player.movementMode, player.elapsed, true, false, 0, false)) {
                            target.targetId = player.id;
                            target.target = player;
                        }
                    }
                } else if (current instanceof TileObject) {
                    short entry = ((TileObject) current).tileIndex;
                    short px = current.x;
                    short py = current.y;
                    Entity entity = Client.npcs.list[entry];
                    if (entity.isVisible()) {
                        int[] bounds = UnitTypes.computeBounds(entity.spriteWidth, entity.spriteHeight, entity.facing);
                        if (x >= (px - bounds[0]) && x <= (px + bounds[1]) && y >= (py - bounds[2]) && y <= (py + bounds[3])) {
                            if (x >= (px - GameSettings.thirdWidth) && x <= (px + GameSettings.thirdWidth) && y >= (py - GameSettings.twoThirdsHeight) && y <= py || UnitTypes.canMove(x - px, y - py, entity.spriteWidth, entity.spriteHeight, entity.facing, 0, 0, false)) {
                                target.valueB = entry;
                            }
                        }
                    }
                } else if (current instanceof TextPanel) {
                    short px = current.x;
                    short py = current.y;
                    int[] bounds = Client.player.sprite.frameBounds(Client.player.frame);
                    if (x >= px - bounds[0] && x <= px + bounds[1] && y >= py - bounds[2] && y <= py + bounds[3]) {
                        if (x >= (px - Tile.pickHalfWidth) && x <= (px + Tile.pickHalfWidth) && y >= (py - Tile.pickHeight) && y <= py || !Client.player.sprite.isTransparent(x - px, y - py, Client.player.frame, Client.player.isAltPose() ? PoseSet.secondary : PoseSet.primary, Client.player.palette, true, false, 0, false)) {
                            target.active = true;
                        }
                    }
                }
            } while ((current = current.next) != null);
        }
        target.itemIndex = Client.map.itemAt(x, y, true);
        target.exitDir = Client.map.exitAt(x, y);
        target.tileX = Math.min(Math.max(0, (int) Strings.div((long) x, (long) Tile.width)), Client.map.columns - 1);
        target.tileY = Math.min(Math.max(0, (int) Strings.div((long) y, (long) Tile.height)), Client.map.rows - 1);
        return target;
    }

    public static SelectionMarker markerFor(TargetState index, boolean prearranged, boolean useMouse) {
        if (index.valueC != -1) {
            ItemSlot item = Client.map.items[index.itemIndex];
            int[] size = item.bounds(Client.map);
            return new SelectionMarker(item.x, (short) (item.y + item.depth), (short) (Client.map.pixelHeight + Tile.height), size[0] - 2, size[1] - 2, size[3] - 2, size[2] - 2, prearranged ? 3 : 2);
        }
        if (index.valueD != -1) {
            return new SelectionMarker((short) (index.tileX * Tile.width + Tile.halfWidth), (short) (index.tileY * Tile.height + Tile.halfHeight), (short) (Client.map.pixelHeight + Tile.height), Tile.halfWidth - 2, Tile.halfWidth - 2, Tile.halfHeight - 2, Tile.halfHeight - 2, prearranged ? 3 : 2);
        }
        if (index.valueB != -1) {
            Entity entity = Client.npcs.list[index.npcIndex];
            if (entity != null) {
                int[] size = UnitTypes.computeBounds(entity.spriteWidth, entity.spriteHeight, entity.facing);
                return new SelectionMarker((short) entity.x, (short) entity.y, (short) (Client.map.pixelHeight + Tile.height), size[0] - 2, size[1] - 2, size[3] - 2, size[2] - 2, prearranged ? 4 : 2);
            }
        }
        if (index.target != null) {
            return index.actor.marker(prearranged ? (useMouse ? 1 : 2) : 0, Client.map);
        }
        return null;
    }

    public final void onPointerEvent(Widget source, int x, int y, boolean confirm) {
        switch (source.id) {
            case 10015: {
                switch (Client.controlMode) {
                    case 4: {
                        Client.camera.moveTo(x * Tile.width / 2 + Tile.halfWidth, y * Tile.height / 2 + Tile.halfHeight);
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

    public final void onDragRegion(Widget source, int dx, int dy, int x, int y) {
        switch (source.id) {
            case 10017: {
                switch (Client.controlMode) {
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
                        if (Client.player.canAct()) {
                            Client.camera.moveTo(Client.camera.dragX - dx, Client.camera.dragY - dy);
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

    public final void onScroll(Widget source, int dx, int dy) {
        switch (source.id) {
            case 10017: {
                switch (Client.controlMode) {
                    case 4: {
                        if (Client.player.canAct()) {
                            Client.camera.moveTo(Client.camera.dragX - dx, Client.camera.dragY - dy);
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

    public final void onPointerPressed(Widget source, int x, int y) {
        switch (source.id) {
            case 10015: {
                switch (Client.controlMode) {
                    case 4: {
                        pointerHeld = true;
                        break;
                    }
                }
                break;
            }
            case 10017: {
                switch (Client.controlMode) {
                    case 0: {
                        pointer.reset();
                        pointer.actorId = findPointerTarget(Client.camera.x + x, Client.camera.y + y).actorId;
                        anchorX = x;
                        anchorY = y;
                        break;
                    }
                    case 1: {
                        pointer.reset();
                        pointer.actorId = findPointerTarget(Client.camera.x + x, Client.camera.y + y).actorId;
                        if (pointer.targetId < 0) {
                            touchPending = true;
                            touchDragging = true;
                            touchStartX = x;
                            touchStartY = y;
                        }
                        break;
                    }
                    case 4: {
                        selector.pending = findPointerTarget(Client.camera.x + x, Client.camera.y + y);
                        PathMover.copyPath(pointer, selector.primaryPath);
                        break;
                    }
                }
                break;
            }
        }
    }

    public final void onPointerReleased(Widget source) {
        switch (source.id) {
            case 10015: {
                switch (Client.controlMode) {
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

    public final void onFocusLost(Widget source) {
        switch (source.id) {
            case 10017: {
                switch (Client.controlMode) {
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

    public final void onFling(Widget source, int dx, int dy) {
        switch (source.id) {
            case 10017: {
                switch (Client.controlMode) {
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
