/*
 * Base for menu screens that open pages on the shared ChatInput panel and turn its callbacks into
 * overridable hooks. Each show method records a mode and menuId, makes this the current menu and
 * opens one page kind; executeMode and the event handlers then route input to the matching hook.
 * Text, style, position and matrix given at open time are held and applied by flushPending from
 * the onLoad, onStart, onRefresh and onPointerReleased callbacks. Hidden source indices, the last
 * focus per menuId in GameContext.current.topPage and a busy deadline carry state between calls,
 * and saveState with restoreState snapshot it.
 */
package unnamed;

import java.util.Vector;

public class MenuScreen extends Callback implements ActionTarget {

    /**
     * Compared by identity in buildList: a copySourceItems override returning this exact Vector
     * makes buildList stop without opening a page, while null shows the empty-list notice.
     */
    public static final Vector EMPTY_LIST = new Vector();
    /**
     * menuId of the notice page opened by showWithDefaults; onSave treats its commit as leaving,
     * to backResult or out of the chat input, instead of calling onChoose.
     */
    public static final int MENU_ACTION = 1000000;
    /**
     * Page kind read by executeMode: 1 list, 2 edit field, 3 number or text entry, 4 confirm or
     * plain page, 5 message, 6 grid, 7 form; it starts as 1.
     */
    private int mode = 1;
    public int menuId = -1;
    public int[] itemIds;
    protected Vector sourceItems;
    /**
     * Raw source indices hidden from the list, kept ascending and unique by selectIndex, which
     * mapIndex relies on.
     */
    private Vector selected;
    /**
     * Returned by getDefaultResult unless overridden: -2 means going back finishes the panel, zero
     * or more is the screen opened on back.
     */
    private int defaultValue;
    public Vector hintItems;
    /**
     * Count of items hidden at the last buildList, so getItemCount gives the full copied size.
     */
    public int extraItems = 0;
    public String[] labels = new String[0];
    private String defaultText = null;
    /**
     * Time until which isBusy reports true; -1 means no block.
     */
    private long deadline = -1L;
    /**
     * Held from a show call until flushPending; each has-flag gates its value, so clearing the
     * flags is enough to drop stale values.
     */
    private String pendingMessage = null;
    private boolean hasPendingPosition = false;
    private int pendingX = -1;
    private int pendingY = -1;
    private boolean hasPendingMatrix = false;
    private int[][] pendingMatrix = (int[][]) null;
    private boolean hasPendingSound = false;
    private Character2 pendingSound = null;
    /**
     * Screen opened when the MENU_ACTION notice is committed; negatives leave the chat input
     * instead.
     */
    private int backResult = -2;

    /**
     * In each constructor the first argument fills itemIds and the second becomes defaultValue,
     * whatever its name; the items come from an array or from GameUtil.split.
     */
    public MenuScreen(int defaultItemId, int paintCategory, String[] defaultItems) {
        this.itemIds = new int[]{defaultItemId};
        this.sourceItems = GameUtil.toVector(defaultItems);
        this.defaultValue = paintCategory;
        this.initSelected();
    }

    public MenuScreen(int paintCategory, int defaultItemId, String defaultList) {
        this.itemIds = new int[]{paintCategory};
        Vector items = GameUtil.split(defaultList);
        this.defaultValue = defaultItemId;
        this.sourceItems = items;
        this.initSelected();
    }

    public MenuScreen(int[] itemIds, int defaultItemId, String defaultList) {
        this.itemIds = itemIds;
        Vector items = GameUtil.split(defaultList);
        this.defaultValue = defaultItemId;
        this.sourceItems = items;
        this.initSelected();
    }

    private void initSelected() {
        this.selected = new Vector();
    }

    /**
     * showToast, showNotice, showAlert and showError all show the same timed message through
     * Notifier with duration argument 3000.
     */
    public static void showToast(String text) {
        Notifier.instance.showTimedMessage(text, 3000);
    }

    public static void showNotice(String text) {
        Notifier.instance.showTimedMessage(text, 3000);
    }

    public static void showAlert(String text) {
        Notifier.instance.showTimedMessage(text, 3000);
    }

    /**
     * A refusal, shown as a notice that stays over the screen shown next: the menu that asked may be
     * left at once (DealMenu leaves a deal that could not be opened).
     */
    public static void showError(String text) {
        Notifier.instance.showTimedMessage(text, 3000);
    }

    public final void clearSelection() {
        this.selected.removeAllElements();
    }

    // Keeps the hidden indices sorted and unique
    public final void selectIndex(int rawIndex) {
        // The insertion point is the first larger element; e.g. with [2, 5], index 3 goes in at
        // position 1 giving [2, 3, 5], and 5 again returns at once.
        for (int i = 0; i < this.selected.size(); i++) {
            int existing = ((Integer) this.selected.elementAt(i)).intValue();

            if (existing == rawIndex) {
                return;
            }

            if (existing > rawIndex) {
                this.selected.insertElementAt(new Integer(rawIndex), i);
                return;
            }
        }

        this.selected.addElement(new Integer(rawIndex));
    }

    /**
     * Runs the hook for the current page kind: mode 2 passes the index as text, mode 5 turns index
     * 0 into true, modes 4 and 7 ignore the index and mode 6 passes only menuId.
     */
    public final void executeMode(int rawIndex) throws Exception {
        switch (this.mode)
                {
                    case 1:
                        // The index is passed unmapped here, unlike onPointerPressed, which maps
                        // it past hidden items.
                        onCommitValue(this.menuId, rawIndex);
                        return;

                    case 2:
                        onCommitText(this.menuId, true, String.valueOf(rawIndex));
                        return;

                    case 3:
                        onChooseAt(this.menuId, rawIndex);
                        return;

                    case 4:
                        onSave();
                        return;

                    case 5:
                        onCommitFlag(this.menuId, rawIndex == 0);
                        return;

                    case 6:
                        onSecondary(this.menuId);
                        return;

                    case 7:
                        onPause();
                        break;
                }
    }

    /**
     * Visible labels plus hidden items, i.e. the size of the copy taken at the last buildList.
     */
    public final int getItemCount() {
        return this.labels.length + this.extraItems;
    }

    public static void goBack() {
        ChatInput.instance.finish();
    }

    public static void setPosition(int x, int y) {
        ChatInput.instance.panel.dragPopup(x, y);
    }

    /**
     * applyMatrix and applySound return on null, so a set flag with a null value does nothing.
     */
    public static void applyMatrix(int[][] matrix) {
        if (matrix == null) {
            return;
        }

        ChatInput.instance.panel.setPopupItems(matrix);
    }

    public static void applySound(Character2 sound) {
        if (sound == null) {
            return;
        }

        ChatInput.instance.panel.setPopupStyle(sound);
    }

    /**
     * Opens a grid page sized by GameClient.gridWidth and gridHeight; mode 6 sends later execution
     * to onSecondary, and the message waits for flushPending.
     */
    public final void openRequest(int menuId, String message, int[][] mainPanelCoord) {
        this.mode = 6;
        this.menuId = menuId;
        ChatInput.instance.currentMenu = this;
        this.resetPending();
        this.pendingMessage = message;
        ChatInput.instance.panel.openGridPage(GameClient.gridWidth, GameClient.gridHeight, mainPanelCoord, this, new Integer(this.menuId));
    }

    /**
     * Shows the MENU_ACTION notice so that committing it opens result when zero or more, or leaves
     * the chat input otherwise.
     */
    public final void setBackAndShow(int result, String placeholder) {
        this.backResult = result;
        this.showWithDefaults(MENU_ACTION, placeholder);
    }

    public final void showWithDefaults(int menuId, String message) {
        this.showFull(menuId, message, false, null, false, -1, -1, false, (int[][]) null);
    }

    /**
     * setGrid and pack fill the pending sound, positionSet with progressBar and showSlider the
     * pending popup position, matrixSet and matrix the pending matrix; resetPending runs first so
     * these settings are not cleared afterwards. Mode 4 routes a commit to onSave.
     */
    public final void showFull(int menuId, String text, boolean setGrid, Character2 pack, boolean positionSet, int progressBar, int showSlider, boolean matrixSet, int[][] matrix) {
        this.mode = 4;
        this.menuId = menuId;
        ChatInput.instance.currentMenu = this;
        this.resetPending();
        this.pendingMessage = text;
        this.hasPendingSound = setGrid;
        this.pendingSound = pack;
        this.hasPendingPosition = positionSet;
        this.pendingX = progressBar;
        this.pendingY = showSlider;
        this.hasPendingMatrix = matrixSet;
        this.pendingMatrix = matrix;
        ChatInput.instance.panel.openConfirm(this, new Integer(this.menuId));
    }

    public final void showBlocking(int menuId, String text) {
        this.mode = 4;
        this.menuId = menuId;
        ChatInput.instance.currentMenu = this;
        this.resetPending();
        this.pendingMessage = text;
        ChatInput.instance.panel.openPage(this, true, new Integer(this.menuId));
    }

    /**
     * Opens a numeric entry bounded by min and max; mode 3 routes execution to onChooseAt, and
     * showNumericPrompt passes digits as 0.
     */
    public final void showNumber(int menuId, int digits, int min, int max, String text) {
        this.mode = 3;
        this.menuId = menuId;
        ChatInput.instance.currentMenu = this;
        this.resetPending();
        this.pendingMessage = text;
        ChatInput.instance.panel.openTextPage(digits, min, max, "", this, new Integer(this.menuId));
    }

    public final void showNumericPrompt(int menuId, int min, int max, String text) {
        this.showNumber(menuId, 0, min, max, text);
    }

    /**
     * Here fontIndex becomes the pending message and le is the initial text handed to the page.
     */
    public final void showTextMenu(int menuId, int input, int sp, String le, String fontIndex) {
        this.mode = 3;
        this.menuId = menuId;
        ChatInput.instance.currentMenu = this;
        this.resetPending();
        this.pendingMessage = fontIndex;
        ChatInput.instance.panel.openTextPage(0, input, sp, le, this, new Integer(this.menuId));
    }

    public final void showPair(int menuId, String text, String sampleText) {
        this.showEditField(menuId, text, sampleText, 0);
    }

    /**
     * Mode 2 routes execution to onCommitText; text is not shown now but kept as defaultText,
     * which onMessage uses in place of an empty message.
     */
    public final void showEditField(int menuId, String text, String sampleText, int wrapper) {
        this.mode = 2;
        this.menuId = menuId;
        ChatInput.instance.currentMenu = this;
        this.defaultText = text;
        ChatInput.instance.panel.openInfoPage(sampleText, wrapper, this, new Integer(this.menuId));
    }

    /**
     * Forwards to ChatInput.sendInput with both this.menuId and the given menuId.
     */
    public final void sendResult(int menuId, String text, String sampleText, int fontIndex) {
        ChatInput.sendInput(text, sampleText, this.menuId, menuId, fontIndex);
    }

    /**
     * Mode 5 sends execution to onCommitFlag, where index 0 arrives as true.
     */
    public final void showChoiceList(int menuId, String text, String sampleText, String wrapper) {
        this.mode = 5;
        this.menuId = menuId;
        ChatInput.instance.currentMenu = this;
        this.resetPending();
        this.pendingMessage = text;
        ChatInput.instance.panel.openMessageWithText(this, sampleText, wrapper, new Integer(this.menuId));
    }

    public final void showSingle(int menuId, String text) {
        this.mode = 5;
        this.menuId = menuId;
        ChatInput.instance.currentMenu = this;
        this.resetPending();
        this.pendingMessage = text;
        ChatInput.instance.panel.openMessage(this, new Integer(this.menuId));
    }

    public final void showPlain(int menuId, String text, boolean setGrid, Character2 pack, boolean positionSet, int progressBar, int showSlider, boolean matrixSet, int[][] matrix) {
        this.mode = 5;
        this.menuId = menuId;
        ChatInput.instance.currentMenu = this;
        this.resetPending();
        this.pendingMessage = text;
        this.hasPendingSound = setGrid;
        this.pendingSound = pack;
        this.hasPendingPosition = positionSet;
        this.pendingX = progressBar;
        this.pendingY = showSlider;
        this.hasPendingMatrix = matrixSet;
        this.pendingMatrix = matrix;
        ChatInput.instance.panel.openMessage(this, new Integer(this.menuId));
    }

    /**
     * Initial focus is the value stored for menuId in topPage, or 0 when none; mode 7 sends
     * execution to onPause.
     */
    public final void showSelectionList(int menuId, String[] labels, int[] initialValues, boolean setGrid, Character2 pack) {
        Integer value = (Integer) GameContext.current.topPage.get(new Integer(menuId));
        int current = 0;

        if (value != null) {
            current = value.intValue();
        }

        this.mode = 7;
        this.menuId = menuId;
        ChatInput.instance.currentMenu = this;
        ChatInput.instance.panel.openFormPage(labels, initialValues, current, "\u02ca\u02cbЧинить надетые", this.getBackLabel(this.menuId), "ʒʓOK", setGrid, pack, this, new Integer(this.menuId));
    }

    /**
     * pendingSound, pendingX and pendingY keep their values, but flushPending ignores them while
     * their flags are false.
     */
    private void resetPending() {
        this.pendingMessage = null;
        this.hasPendingSound = false;
        this.hasPendingPosition = false;
        this.hasPendingMatrix = false;
        this.pendingMatrix = (int[][]) null;
    }

    /**
     * Applies the held extras in the order message, style, position, matrix; nothing is cleared,
     * so each later callback applies them again.
     */
    private void flushPending() {
        if (this.pendingMessage != null) {
            ChatInput.instance.panel.showMessage(this.pendingMessage);
        }

        if (this.hasPendingSound) {
            applySound(this.pendingSound);
        }

        if (this.hasPendingPosition) {
            setPosition(this.pendingX, this.pendingY);
        }

        if (this.hasPendingMatrix) {
            applyMatrix(this.pendingMatrix);
        }
    }

    /**
     * Opens another screen by id through ChatInput; openMenu makes the same call.
     */
    public static void openScreen(int soundId) {
        ChatInput.instance.open(soundId);
    }

    public static void openMenu(int menuId) {
        openScreen(menuId);
    }

    /**
     * Captures the panel snapshot with this menu's fields, from mode through backResult, so
     * restoreState can return to this page.
     */
    public final CommandEntry saveState() {
        return new CommandEntry(ChatInput.instance.panel.snapshot(), this, this.mode, this.menuId, this.selected, this.defaultValue, this.hintItems, this.labels, this.extraItems, this.defaultText, this.deadline, this.pendingMessage, this.hasPendingPosition, this.pendingX, this.pendingY, this.hasPendingMatrix, this.pendingMatrix, this.hasPendingSound, this.pendingSound, this.backResult);
    }

    /**
     * Writes the saved values back, makes the saved handler the current menu, then restores the
     * panel from its snapshot.
     */
    public final void restoreState(CommandEntry state) {
        this.mode = state.mode;
        this.menuId = state.index;
        this.selected = state.options;
        this.defaultValue = state.selected;
        this.hintItems = state.choices;
        this.extraItems = state.delay;
        this.labels = state.labels;
        this.defaultText = state.hint;
        this.deadline = state.timestamp;
        this.pendingMessage = state.text;
        this.hasPendingPosition = state.enabled;
        this.pendingX = state.priority;
        this.pendingY = state.group;
        this.hasPendingMatrix = state.flag;
        this.pendingMatrix = state.grid;
        this.hasPendingSound = state.visible;
        this.pendingSound = state.info;
        this.backResult = state.order;
        ChatInput.instance.currentMenu = state.handler;
        ChatInput.instance.panel.restore(state.owner);
    }

    /**
     * Builds a list page from a fresh copy of the source items: hidden indices are removed, the
     * rest become labels and the panel gets positions 0 to n-1 with the focus last stored for
     * menuId.
     */
    public final void buildList(int menuId, boolean autoExecuteSingle) {
        this.mode = 1;
        this.menuId = menuId;
        ChatInput.instance.currentMenu = this;
        // Clearing must come before copySourceItems, since an override may call selectIndex there
        // to hide entries for this build.
        this.clearSelection();
        Vector items;

        if ((items = this.copySourceItems(menuId)) == EMPTY_LIST) {
            return;
        }

        // Null, or nothing left after hiding, shows the empty notice whose commit goes to
        // getDefaultResult through backResult; e.g. 3 items with 3 hidden leaves 0.
        if (items == null || items.size() - this.selected.size() <= 0) {
            this.backResult = this.getDefaultResult(menuId);
            this.showWithDefaults(MENU_ACTION, "Список пуст");
            return;
        }

        int removed = 0;

        // Walks backward so each removal shifts only entries already checked, keeping the compared
        // positions equal to raw copy indices.
        for (int i = items.size() - 1; i >= 0; i--) {
            if (this.selected.contains(new Integer(i))) {
                items.removeElementAt(i);
                removed++;
            }
        }

        String[] itemStrings = new String[items.size()];
        this.labels = new String[items.size()];

        for (int i = 0; i < items.size(); i++) {
            itemStrings[i] = items.elementAt(i).toString();
            this.labels[i] = items.elementAt(i).toString();
        }

        this.extraItems = removed;
        // The panel gets visible positions; mapIndex turns them back into raw ones.
        int[] indices = new int[itemStrings.length];

        for (int i = 0; i < indices.length; i++) {
            indices[i] = i;
        }

        String backLabel = this.getBackLabel(menuId);
        Integer saved = (Integer) GameContext.current.topPage.get(new Integer(menuId));

        // With autoExecuteSingle, updateList is tried first and, when it returns true, no new list
        // page opens.
        if (autoExecuteSingle) {
            if (ChatInput.instance.panel.updateList(itemStrings, indices, saved == null ? -1 : saved.intValue())) {
                return;
            }

            ChatInput.instance.panel.openListPage(itemStrings, indices, backLabel, saved == null ? -1 : saved.intValue(), this, new Integer(this.menuId));
        } else {
            ChatInput.instance.panel.openListPage(itemStrings, indices, backLabel, saved == null ? -1 : saved.intValue(), this, new Integer(this.menuId));
        }
    }

    /**
     * Stored focus for the current menuId, or -1 when nothing is stored.
     */
    public final int getSavedValue() {
        Integer value;

        if ((value = (Integer) GameContext.current.topPage.get(new Integer(this.menuId))) == null) {
            return -1;
        }

        return value.intValue();
    }

    public final void storeCurrent(int value) {
        storeValue(this.menuId, value);
    }

    /**
     * Keys are menuIds in the shared GameContext.current.topPage map, so any screen using the same
     * id reads the same value.
     */
    public static void storeValue(int menuId, int value) {
        GameContext.current.topPage.put(new Integer(menuId), new Integer(value));
    }

    /**
     * One label for -2, another for zero or more, empty for other negatives, matching the cases
     * goBackAction acts on.
     */
    private String getBackLabel(int menuId) {
        String label = "";
        int result;

        if ((result = this.getDefaultResult(menuId)) == -2) {
            label = "В игру";
        }

        if (result >= 0) {
            label = "Назад";
        }

        return label;
    }

    // Maps a visible list position back to the index before hidden items were removed
    private int mapIndex(int index) {
        // Needs selected ascending: each hidden index at or below the running index pushes it one
        // on; e.g. hidden [1, 3] and visible 2 go 2 to 3, then 3 to 4, the fifth raw item.
        for (int i = 0; i < this.selected.size(); i++) {
            if (index >= ((Integer) this.selected.elementAt(i)).intValue()) {
                index++;
            }
        }

        return index;
    }

    public static void showText(String contentString) {
        ChatInput.instance.panel.showMessage(contentString);
    }

    public static void showDescription(String contentString) {
        showText(contentString);
    }

    public static void clearMenu() {
        ChatInput.instance.panel.finishPopup();
    }

    /**
     * -2 finishes the panel, zero or more opens that screen, any other value leaves the page as it
     * is.
     */
    public void goBackAction() {
        int result;

        if ((result = this.getDefaultResult(this.menuId)) == -2) {
            ChatInput.instance.panel.finish();
            return;
        }

        if (result >= 0) {
            openScreen(result);
        }
    }

    /**
     * Returns a new Vector holding the same elements, so buildList can remove from it without
     * changing sourceItems.
     */
    public Vector copySourceItems(int id) {
        Vector items = new Vector();

        for (int i = 0; i < this.sourceItems.size(); i++) {
            items.addElement(this.sourceItems.elementAt(i));
        }

        return items;
    }

    /**
     * Shows the hint at the given index as panel text; a null list or an index past its end shows
     * nothing.
     */
    public void onItemSelected(int id, int index) {
        if (this.hintItems != null && index < this.hintItems.size()) {
            showText(this.hintItems.elementAt(index).toString());
        }
    }

    public int getDefaultResult(int id) {
        return this.defaultValue;
    }

    /**
     * Empty hooks for subclasses, mostly reached with this.menuId as id; onResult gets the id
     * computed in onEvent instead.
     */
    public void onChoose(int id) {
    }

    public void onChooseAt(int id, int index) {
    }

    public void onMove(int id) {
    }

    public void onMoveAt(int id, int index) {
    }

    public void onCommitValue(int id, int value) throws Exception {
    }

    public void onCommitFlag(int id, boolean flag) throws Exception {
    }

    public void onCommitText(int id, boolean success, String fontIndex) throws Exception {
    }

    public void onSecondary(int id) {
    }

    public void onSecondaryAt(int id, int index) {
    }

    public void onAlternate(int id, int type) {
    }

    public void onHold(int id) {
    }

    public void onResult(int id) {
    }

    /**
     * Both arguments become ints, -1 when not an Integer; equal values turn source into -1, e.g.
     * (5, 5) gives onResult(-1) and (5, 7) gives onResult(5).
     */
    public final void onEvent(Object source, Object eventId) {
        super.onEvent(source, eventId);
        int source2 = source != null && source instanceof Integer ? ((Integer) source).intValue() : -1;
        int eventId2 = eventId != null && eventId instanceof Integer ? ((Integer) eventId).intValue() : -1;

        if (source2 == eventId2) {
            source2 = -1;
        }

        this.onResult(source2);
    }

    /**
     * Runs even while busy: stores the visible position as this menu's focus, closes the top page,
     * then shows the hint for the mapped index.
     */
    public final void onTimer(int index) {
        GameContext.current.topPage.put(new Integer(this.menuId), new Integer(index));
        ChatInput.instance.panel.closeTop();
        this.onItemSelected(this.menuId, this.mapIndex(index));
    }

    /**
     * The visible index is mapped past hidden items first; a throwing hook is reported and
     * answered with an error notice, so the exception does not leave this method.
     */
    public final void onPointerPressed(int id) {
        if (this.isBusy()) {
            return;
        }

        try {
            this.onCommitValue(this.menuId, this.mapIndex(id));
        } catch (Exception e) {
            GameClient.reportError("Error in menu select list", true, true, e);
            Notifier.instance.showTimedMessage("Произошла ошибка!", 3000);
        }
    }

    public final void onShow() {
        if (this.isBusy()) {
            return;
        }

        this.goBackAction();
    }

    public final void onHide() {
        if (this.isBusy()) {
            return;
        }

        this.onMove(this.menuId);
    }

    /**
     * Runs even while busy, applying the pending extras before onMoveAt.
     */
    public final void onPointerReleased(int id) {
        this.flushPending();
        this.onMoveAt(this.menuId, id);
    }

    public final void onPointerDragged(int index) {
        if (this.isBusy()) {
            return;
        }

        this.onChooseAt(this.menuId, index);
    }

    /**
     * An empty text is replaced by defaultText when showEditField set one.
     */
    public void onMessage(String text) {
        ChatInput.instance.panel.showMessage(text.length() == 0 && this.defaultText != null ? this.defaultText : text);
    }

    /**
     * Commits the text as accepted; onReset commits an empty one as declined.
     */
    public final void onError(String text) {
        if (this.isBusy()) {
            return;
        }

        try {
            this.onCommitText(this.menuId, true, text);
        } catch (Exception e) {
            GameClient.reportError("Error in menu select text", true, false, e);
            Notifier.instance.showTimedMessage("Произошла ошибка!", 3000);
        }
    }

    public final void onReset() {
        if (this.isBusy()) {
            return;
        }

        try {
            this.onCommitText(this.menuId, false, "");
        } catch (Exception e) {
            GameClient.reportError("Error in menu declane text", true, false, e);
            Notifier.instance.showTimedMessage("Произошла ошибка!", 3000);
        }
    }

    public final void onFocusChanged(boolean selected) {
        if (this.isBusy()) {
            return;
        }

        try {
            this.onCommitFlag(this.menuId, selected);
        } catch (Exception e) {
            GameClient.reportError("Error in menu select yes no", true, false, e);
            Notifier.instance.showTimedMessage("Произошла ошибка!", 3000);
        }
    }

    public final void onLoad() {
        this.flushPending();
    }

    public final void onSave() {
        if (this.isBusy()) {
            return;
        }

        switch (this.menuId) {
            case MENU_ACTION:
                if (this.backResult >= 0) {
                    openScreen(this.backResult);
                } else {
                    goBack();
                }

                return;

            default:
                this.onChoose(this.menuId);
        }
    }

    public final void onRefresh() {
        this.flushPending();
    }

    public final void onStart() {
        this.flushPending();
    }

    public final void onStop() {
        if (this.isBusy()) {
            return;
        }

        this.onSecondary(this.menuId);
    }

    /**
     * Like onTimer, stores the value as focus and closes the top page, but passes it unmapped to
     * onAlternate.
     */
    public final void onKeyDown(int keycode) {
        GameContext.current.topPage.put(new Integer(this.menuId), new Integer(keycode));
        ChatInput.instance.panel.closeTop();
        this.onAlternate(this.menuId, keycode);
    }

    public final void onKeyUp(int type) {
        if (this.isBusy()) {
            return;
        }

        this.onSecondaryAt(this.menuId, type);
    }

    public final void onPause() {
        if (this.isBusy()) {
            return;
        }

        this.goBackAction();
    }

    public final void onDestroy() {
        if (this.isBusy()) {
            return;
        }

        this.onHold(this.menuId);
    }

    /**
     * Blocks the guarded handlers for millis from now; e.g. 500 keeps isBusy true for the next 500
     * ms.
     */
    public final void setDeadline(long millis) {
        this.deadline = System.currentTimeMillis() + millis;
    }

    /**
     * Clears the deadline once it has passed, so later checks skip the clock.
     */
    public final boolean isBusy() {
        if (this.deadline < 0L) {
            return false;
        }

        if (System.currentTimeMillis() >= this.deadline) {
            this.deadline = -1L;
            return false;
        }

        return true;
    }

    public void performAction(int id) {
    }
}
