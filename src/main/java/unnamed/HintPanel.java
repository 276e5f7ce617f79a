/*
 * Shows a scrollable hint built from up to two unit panels at the top (an icon and a selected
 * unit), a primary text, rows of units from setLines, and a secondary text that follows a
 * separator. layout measures every part into rowInfo, the text layouts and lineGroups. It then
 * centres content that fits or clamps the scroll offset, and builds the slider and two arrow
 * widgets. drawContent paints widget 101 from those results. Drags, scroll events, horizontal
 * steps and held arrows all move the view through scroll. Setters only store state, so open or
 * onEnter must follow them.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class HintPanel extends KeyRepeater implements InputHandler {
    /**
     * Raw hint text; null counts as empty, and the first separator pair splits it into primary and
     * secondary parts.
     */
    public String text;

    private TextLayout2 primaryLayout;
    private TextLayout2 secondaryLayout;

    /**
     * One entry per top panel, {top, bottom, width, 0, 0}, with tops and bottoms cumulative; given
     * to the primary text layout, and drawContent centres panels when the first entry's last
     * element is 1.
     */
    private int[][] rowInfo = null;

    private boolean canScrollUp;
    private boolean canScrollDown;

    /**
     * Pixels scrolled down; negative only when the content fits, where it centres the content
     * vertically.
     */
    public int scrollOffset = 0;

    /**
     * Set by the last paint when a text layout returned true; lets vertical repeat ticks redraw
     * the slider in modal mode.
     */
    private boolean overflowed = false;

    /**
     * Drawn as the first top panel; layout must run again after it changes.
     */
    public Character2 icon = null;

    private boolean hasSelection = false;

    /**
     * Column and row of the unit shown as the second top panel, -1 when there is none.
     */
    private int selectedCol = -1;

    private int selectedRow = -1;

    private boolean hasLines = false;

    /**
     * Units to list as {col, row} pairs; non-null and non-empty whenever hasLines is true.
     */
    private int[][] lines = null;

    /**
     * Rebuilt by layout from lines and cleared by clearLines; while null the unit rows count as
     * zero height.
     */
    private Vector lineGroups = null;

    public HintPanel(final ScreenController panel, final Object o) {
        super(panel, -1, -1, 7, 7, o);
    }

    public final void clearIcon() {
        icon = null;
    }

    public final void select(final int col, final int row) {
        hasSelection = true;
        selectedCol = col;
        selectedRow = row;
    }

    public final void clearSelection() {
        hasSelection = false;
        selectedCol = -1;
        selectedRow = -1;
    }

    /**
     * A null or empty matrix clears the rows instead, so hasLines is never set without units.
     */
    public final void setLines(final int[][] linesMatrix) {
        if ((linesMatrix != null) && (linesMatrix.length > 0)) {
            hasLines = true;
            lines = linesMatrix;
            return;
        }
        clearLines();
    }

    public final void clearLines() {
        hasLines = false;
        lines = null;
        lineGroups = null;
    }

    /**
     * Overridden to reopen the panel; open calls the parent's flag reset itself, then resets
     * scrolling and re-lays everything out with animation.
     */
    public final void clearRepeatFlags() {
        open(true);
    }

    /**
     * Makes this the owner's top page and resets scroll state before layout, so a reopened hint
     * starts at its top; the owner is laid out first because textWidth and centring read its
     * slider size.
     */
    public final void open(final boolean animate) {
        super.clearRepeatFlags();
        owner.topPage = this;
        canScrollUp = false;
        canScrollDown = false;
        scrollOffset = 0;
        owner.layoutAll(animate);
        layout(animate);
        owner.updateState();
    }

    /**
     * Total scrollable height: the stacked top panels or the primary text, whichever is taller, then
     * the unit rows, then the secondary text.
     */
    private int contentHeight() {
        final int panelsHeight = maxPanelHeight();
        return panelsHeight + lastGroupHeight() + secondaryTextHeight();
    }

    /**
     * The primary text shares vertical space with the top panels, so this block is the taller of
     * the two, e.g. panels of 86 and 90 against text of 60 give 176.
     */
    private int maxPanelHeight() {
        return Math.max(selectionPanelHeight() + iconPanelHeight(), primaryTextHeight());
    }

    private int iconPanelHeight() {
        if (icon == null) {
            return 0;
        }
        // Extents are used as {left, right, above, below} the anchor: height is the part above (at
        // least 56) plus the part below (at least the background height less 56) plus 6, e.g. an
        // 80-pixel background with 40 above and 10 below gives 24 + 56 + 6 = 86.
        final int[] unitExt = icon.getExtents((byte) 0, Stage.SLOT_LOWER);
        return Math.max(ScreenController.backgroundImage.getHeight() - 56, unitExt[3])
                + Math.max(56, unitExt[2]) + 6;
    }

    private int iconPanelWidth() {
        if (icon == null) {
            return 0;
        }
        final int[] unitExt = icon.getExtents((byte) 0, Stage.SLOT_LOWER);
        // Keeps at least 26 on each side of the anchor plus 6, e.g. extents 20 and 30 give 26 + 30
        // + 6 = 62.
        return Math.max(26, unitExt[0]) + Math.max(26, unitExt[1]) + 6;
    }

    /**
     * Each group stores its own y and full height, so the last group's y plus height is the whole
     * block of unit rows.
     */
    private int lastGroupHeight() {
        if (hasLines && (lineGroups != null)) {
            final Vector group = (Vector) lineGroups.elementAt(lineGroups.size() - 1);
            final int[] info = (int[]) group.elementAt(0);
            return info[2] + info[1];
        }
        return 0;
    }

    private int selectionPanelHeight() {
        if (!hasSelection) {
            return 0;
        }
        // Same sizing as the icon panel, using the unit type's bounds for the selected row and
        // column.
        final int[] unitExt = UnitTypes.computeBounds(selectedRow, selectedCol, 0);
        return Math.max(ScreenController.backgroundImage.getHeight() - 56, unitExt[3])
                + Math.max(56, unitExt[2]) + 6;
    }

    private int selectionPanelWidth() {
        if (!hasSelection) {
            return 0;
        }
        final int[] unitExt = UnitTypes.computeBounds(selectedRow, selectedCol, 0);
        return Math.max(26, unitExt[0]) + Math.max(26, unitExt[1]) + 6;
    }

    private int primaryTextHeight() {
        if (primaryLayout == null) {
            return 0;
        }
        final int lines = primaryLayout.lineCount();
        return rowHeight(lines, owner);
    }

    private int secondaryTextHeight() {
        if (secondaryLayout == null) {
            return 0;
        }
        final int lines = secondaryLayout.lineCount();
        return rowHeight(lines, owner);
    }

    /**
     * Each line is one area height with a cellWidth gap between neighbours, e.g. 3 lines of 12
     * with gaps of 2 give 36 + 4 = 40; zero lines give 0.
     */
    public static int rowHeight(final int lines, final ScreenController panel) {
        return lines * panel.area.height
                + (lines >= 1 ? lines - 1 : 0) * panel.cellWidth;
    }

    private int textWidth() {
        // Text gets the slider width less 22, never below 1 even on a very narrow slider.
        return Math.max(1, owner.rightSlider.width - 22);
    }

    public final void onEnter() {
        layout(true);
    }

    // Appends a row entry, offsetting it by the end of the previous row.
    private void addRow(final int[] entry) {
        // Entries become cumulative: with an icon stored as {0, 86, ...}, a selection of height 90
        // becomes {86, 176, ...}.
        if (rowInfo == null) {
            rowInfo = new int[0][0];
        }
        final int[][] old = rowInfo;
        rowInfo = new int[old.length + 1][];
        System.arraycopy(old, 0, rowInfo, 0, old.length);
        if (rowInfo.length >= 2) {
            entry[0] += rowInfo[rowInfo.length - 2][1];
            entry[1] += rowInfo[rowInfo.length - 2][1];
        }
        rowInfo[rowInfo.length - 1] = entry;
    }

    private void layout(final boolean animate) {
        // Panel rows are rebuilt on each layout, icon first and then selection, the same order
        // drawContent stacks them in.
        rowInfo = null;
        if (icon != null) {
            addRow(new int[] {
                    0, iconPanelHeight(), iconPanelWidth(), 0, 0
            });
        }
        if (hasSelection) {
            addRow(new int[] {
                    0, selectionPanelHeight(), selectionPanelWidth(), 0, 0
            });
        }
        // The text may hold a separator marking where the secondary part begins.
        final String source = text == null ? "" : text;
        String primary = source;
        String secondary = null;
        final int separator = source.indexOf("\u1000\u1001");
        if (separator >= 0) {
            // The primary part stops one character before the separator, and the secondary part
            // starts after its two characters.
            primary = source.substring(0, separator - 1);
            secondary = source.substring(separator + 2);
        }
        primaryLayout = new TextLayout2();
        final TextLayout _text = new TextLayout();
        _text.parse(primary, owner.area);
        // Only the primary text is given the panel rows; the secondary text is laid out with none.
        primaryLayout.layout(_text, textWidth(), owner.cellWidth, owner.area, rowInfo, 0);
        secondaryLayout = null;
        if (secondary != null) {
            secondaryLayout = new TextLayout2();
            final TextLayout _secondary = new TextLayout();
            _secondary.parse(secondary, owner.area);
            secondaryLayout.layout(_secondary, textWidth(), owner.cellWidth, owner.area, null, 0);
        }
        lineGroups = null;
        if (hasLines) {
            // Each group is one row of units; element 0 holds {width, height, y, baseline}.
            lineGroups = new Vector();
            Vector group = new Vector();
            lineGroups.addElement(group);
            int[] groupInfo = new int[4];
            group.addElement(groupInfo);
            int layoutX = 0;
            int groupHeight = 0;
            int groupY = 0;
            int groupIcons = 0;
            for (int i = 0; i < lines.length; i++) {
                final int col = lines[i][0];
                final int row = lines[i][1];
                final int[] unitExt = UnitTypes.computeBounds(row, col, 0);
                final int baseWidth = Math.max(26, unitExt[0]) + Math.max(26, unitExt[1]);
                int unitWidth = baseWidth;
                // A 3-pixel gap precedes every unit except the first in a row, matching the
                // advance in paintLines.
                if (layoutX > 0) {
                    unitWidth += 3;
                }
                final int unitHeight = Math.max(56, unitExt[2]);
                final int iconFill = Math.max(ScreenController.backgroundImage.getHeight() - 56, unitExt[3]);
                // Wraps when the unit would pass the slider width, but never on an empty row, so a
                // unit wider than the slider still gets a row of its own. E.g. at width 100, two
                // units of base 52 need 52 + 55 = 107, so the second starts a new row.
                if ((layoutX + unitWidth > owner.rightSlider.width) && (layoutX > 0)) {
                    groupInfo[0] = layoutX;
                    // Row height adds the tallest part above the anchor and the tallest part below
                    // it; the baseline is the part above.
                    groupInfo[1] = groupHeight + groupIcons;
                    groupInfo[2] = groupY;
                    groupInfo[3] = groupHeight;
                    layoutX = 0;
                    groupY += groupHeight + groupIcons;
                    groupHeight = 0;
                    groupIcons = 0;
                    // The unit moves to the new row, where it is first and takes no gap.
                    unitWidth = baseWidth;
                    group = new Vector();
                    lineGroups.addElement(group);
                    groupInfo = new int[4];
                    group.addElement(groupInfo);
                }
                layoutX += unitWidth;
                groupHeight = Math.max(groupHeight, unitHeight);
                groupIcons = Math.max(groupIcons, iconFill);
                group.addElement(new int[] {
                        col, row
                });
            }
            // Stores the info of the row still open after the loop; without this the last row
            // would keep zero width and height.
            if (layoutX > 0) {
                groupInfo[0] = layoutX;
                groupInfo[1] = groupHeight + groupIcons;
                groupInfo[2] = groupY;
                groupInfo[3] = groupHeight;
            }
        }
        // The owner is laid out again before measuring, so the slider size used below matches the
        // new content.
        owner.layoutAll(animate);
        final int height = contentHeight();
        // Content that fits is centred with a negative offset: a viewport of 200 and content of
        // 120 give -(100 - 60) = -40, which paints 40 pixels lower. Otherwise the kept offset is
        // clamped to [0, content - viewport].
        if (owner.rightSlider.contentHeight >= height) {
            scrollOffset = -(owner.rightSlider.contentHeight / 2 - height / 2);
        } else {
            if (scrollOffset > height - owner.rightSlider.contentHeight) {
                scrollOffset = height - owner.rightSlider.contentHeight;
            }
            if (scrollOffset < 0) {
                scrollOffset = 0;
            }
        }
        // effectState is refilled with the slider and the two arrow widgets, ids 15 and 16, which
        // updateArrows and drawContent look up.
        super.effectState.clear();
        super.effectState.add(owner.rightSlider);
        super.effectState.add(new Widget(this, ScreenController.skin, 15, 0, false, false));
        super.effectState.add(new Widget(this, ScreenController.skin, 16, 0, false, false));
        // Flags are refreshed before the arrows are placed, and the slider then takes this panel
        // as its content delegate.
        updateScrollFlags();
        updateArrows();
        owner.rightSlider.setContentDelegate(this);
    }

    /**
     * Does nothing when the content fits, which keeps the centring offset. Otherwise it clamps,
     * e.g. content 300, viewport 200, offset 90 and delta 20 give 100. Redraw and flag updates
     * happen only when the offset really moved.
     */
    private void scroll(final int delta) {
        final int height = contentHeight();
        if (height > owner.rightSlider.contentHeight) {
            final int previous = scrollOffset;
            scrollOffset += delta;
            if (scrollOffset < 0) {
                scrollOffset = 0;
            }
            if (scrollOffset > height - owner.rightSlider.contentHeight) {
                scrollOffset = height - owner.rightSlider.contentHeight;
            }
            if (previous != scrollOffset) {
                owner.rightSlider.dirty = true;
                updateScrollFlags();
            }
        }
    }

    /**
     * Up is allowed once scrolled at all, and down while more than a viewport remains below the
     * offset, e.g. content 300, viewport 200 and offset 100 allow up but not down.
     */
    private void updateScrollFlags() {
        final int height = contentHeight();
        canScrollUp = false;
        canScrollDown = false;
        if (height > owner.rightSlider.contentHeight) {
            if (scrollOffset > 0) {
                canScrollUp = true;
            }
            if (height - scrollOffset > owner.rightSlider.contentHeight) {
                canScrollDown = true;
            }
        }
    }

    /**
     * The up arrow sits 8 pixels above the slider content top and the down arrow near its bottom
     * edge; both span the slider width and are as tall as the arrow image.
     */
    private void updateArrows() {
        final Widget upArrow = super.effectState.findById(15);
        if (upArrow != null) {
            upArrow.setBoundsDefault(owner.originX, owner.originY, 3, 0, 4, owner.rightSlider.contentY - 8, 0,
                    owner.rightSlider.width, 0, ScreenController.arrowUpImage.getHeight());
        }
        final Widget downArrow = super.effectState.findById(16);
        if (downArrow != null) {
            downArrow.setBoundsDefault(owner.originX, owner.originY, 3, 0, 4, owner.rightSlider.contentY
                    + owner.rightSlider.height
                    - (ScreenController.arrowUpImage.getHeight() - 8), 0,
                    owner.rightSlider.width, 0, ScreenController.arrowUpImage.getHeight());
        }
    }

    /**
     * Any pointer input re-lays out the panel after the parent handles it.
     */
    public final void onPointer(final int x, final int y) {
        super.onPointer(x, y);
        onEnter();
    }

    /**
     * Reports the full content height for every index.
     */
    public final int getItemWidth(final int index) {
        return contentHeight();
    }

    /**
     * In modal mode a vertical tick redraws the slider while the last paint overflowed.
     */
    public final void tickRepeats(final boolean vertical) {
        super.tickRepeats(vertical);
        if (owner.isModal) {
            if (vertical && overflowed) {
                owner.rightSlider.dirty = true;
            }
        }
    }

    /**
     * Opening stops both repeat directions, so no scrolling carries over.
     */
    public final void onOpen() {
        super.onOpen();
        stopRight();
        stopLeft();
    }

    /**
     * Scrolls by the step value itself; the slider is marked dirty even when scroll did not move.
     */
    public final void onHorizontalStep(final int direction) {
        super.onHorizontalStep(direction);
        scroll(direction);
        owner.rightSlider.dirty = true;
    }

    public final void paintContent(final Widget widget, final Graphics g) {
        switch (widget.id) {
        default:
            break;
        }
    }

    public final void drawContent(final Widget widget, final Graphics g) {
        switch (widget.id) {
        case 15:
            if (canScrollUp) {
                g.drawImage(ScreenController.arrowUpImage, widget.width / 2
                        - ScreenController.arrowUpImage.getWidth() / 2, 0, 0);
            }
            break;
        case 16:
            if (canScrollDown) {
                // Transform 1 (TRANS_MIRROR_ROT180) flips the up-arrow image vertically, so it
                // serves as the down arrow.
                g.drawRegion(ScreenController.arrowUpImage, 0, 0, ScreenController.arrowUpImage.getWidth(),
                        ScreenController.arrowUpImage.getHeight(), 1, widget.width / 2
                                - ScreenController.arrowUpImage.getWidth() / 2, 0, 0);
            }
            break;
        case 101:
            // layoutY tracks the top of the next panel, so the selection is drawn below the icon
            // in rowInfo's order.
            int layoutY = 0;
            if (icon != null) {
                final int[] unitExt = icon.getExtents((byte) 0, Stage.SLOT_LOWER);
                boolean centered = false;
                if ((rowInfo.length > 0) && (rowInfo[0][4] == 1)) {
                    centered = true;
                }
                // Panels that are not centred sit 14 pixels in plus their left extent; y is the
                // anchor, at least 56 down plus 3, moved up by the scroll offset.
                final int x = centered ? widget.width / 2 : 14 + Math.max(26, unitExt[0]);
                final int y = Math.max(56, unitExt[2]) + 3 - scrollOffset + layoutY;
                g.drawImage(ScreenController.backgroundImage, x - 37, y - 56, 0);
                icon.draw(g, x, y, (byte) 0, Stage.SLOT_LOWER, 0L, true);
                layoutY += iconPanelHeight();
            }
            if (hasSelection) {
                final int[] unitExt = UnitTypes.computeBounds(selectedRow, selectedCol, 0);
                boolean centered = false;
                if ((rowInfo.length > 0) && (rowInfo[0][4] == 1)) {
                    centered = true;
                }
                final int x = centered ? widget.width / 2 : 14 + Math.max(26, unitExt[0]);
                final int y = Math.max(56, unitExt[2]) + 3 - scrollOffset + layoutY;
                paintSelection(g, x, y, selectedRow, selectedCol);
            }
            // The primary text paints at the same scroll offset with rowInfo; a true result marks
            // overflow.
            overflowed = primaryLayout.paint(g, 0, 0, widget.width, widget.height, -scrollOffset,
                    0, owner.area, rowInfo, 0);
            // Unit rows start below the stacked top panels and primary text, matching contentHeight.
            int linesY = maxPanelHeight();
            if (hasLines && (lineGroups != null)) {
                paintLines(widget, g, linesY, 0);
                paintLines(widget, g, linesY, 1);
                final Vector lastGroup = (Vector) lineGroups.elementAt(lineGroups.size() - 1);
                final int[] lastInfo = (int[]) lastGroup.elementAt(0);
                linesY += lastInfo[2] + lastInfo[1];
            }
            // Secondary text starts after the unit rows; it can set overflow but never clears it.
            if ((secondaryLayout != null)
                    && secondaryLayout.paint(g, 0, 0, widget.width, widget.height, -scrollOffset
                            + linesY, 0, owner.area, null, 0)) {
                overflowed = true;
            }
            break;
        default:
            break;
        }
    }

    // Layer 0 draws the backgrounds, layer 1 the units on top of them.
    private void paintLines(final Widget widget, final Graphics g, final int startY,
            final int layerIndex) {
        // Each row is centred by its stored width, and every unit is anchored at the row's y plus
        // baseline. The advance repeats the width plus 3 used in layout, so positions match. Two
        // passes keep any later background from covering a neighbouring unit.
        for (int i = 0; i < lineGroups.size(); i++) {
            final Vector group = (Vector) lineGroups.elementAt(i);
            final int[] groupInfo = (int[]) group.elementAt(0);
            int layoutX = (widget.width - groupInfo[0]) / 2;
            final int baseY = -scrollOffset + startY + groupInfo[2] + groupInfo[3];
            for (int j = 1; j < group.size(); j++) {
                final int[] entry = (int[]) group.elementAt(j);
                final int[] unitExt = UnitTypes.computeBounds(entry[1], entry[0], 0);
                final int unitX = layoutX + Math.max(26, unitExt[0]);
                final int unitY = baseY;
                switch (layerIndex) {
                case 0:
                    g.drawImage(ScreenController.backgroundImage, unitX - 37, unitY - 56, 0);
                    break;
                case 1:
                    UnitTypes.drawUnit(g, unitX, unitY, entry[1], entry[0], 0, 0, 0);
                    break;
                default:
                    break;
                }
                layoutX += Math.max(26, unitExt[0]) + Math.max(26, unitExt[1]) + 3;
            }
        }
    }

    private static void paintSelection(final Graphics g, final int x, final int y, final int row,
            final int col) {
        // The background is placed 37 left of and 56 above the anchor, like every other unit slot
        // here.
        g.drawImage(ScreenController.backgroundImage, x - 37, y - 56, 0);
        UnitTypes.drawUnit(g, x, y, row, col, 0, 0, 0);
    }

    public final void onXTweenEnd(final Widget widget) {
        switch (widget.id) {
        default:
            break;
        }
    }

    /**
     * Scroll events move the offset opposite to the reported y.
     */
    public final void onScroll(final Widget widget, final int x, final int y) {
        switch (widget.id) {
        case 101:
            if (y != 0) {
                scroll(-y);
                owner.rightSlider.dirty = true;
            }
            break;
        default:
            break;
        }
    }

    /**
     * Drags scroll by the opposite of each vertical step; horizontal motion is ignored.
     */
    public final void onDragRegion(final Widget widget, final int x, final int deltaY,
            final int totalX, final int totalY) {
        switch (widget.id) {
        case 101:
            if (deltaY != 0) {
                scroll(-deltaY);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Holding the up arrow drives the left repeat and the down arrow the right one, only while
     * that direction can scroll.
     */
    public final void onPointerPressed(final Widget widget, final int x, final int y) {
        switch (widget.id) {
        case 15:
            if (canScrollUp) {
                startRepeatingLeft();
            }
            break;
        case 16:
            if (canScrollDown) {
                startRepeatingRight();
            }
            break;
        default:
            break;
        }
    }

    public final void onPointerReleased(final Widget widget) {
        switch (widget.id) {
        default:
            break;
        }
    }

    /**
     * Losing focus stops the matching repeat, again only when that direction was enabled.
     */
    public final void onFocusLost(final Widget widget) {
        switch (widget.id) {
        case 15:
            if (canScrollUp) {
                stopLeft();
            }
            break;
        case 16:
            if (canScrollDown) {
                stopRight();
            }
            break;
        default:
            break;
        }
    }

    public final void onPointerTapped(final Widget widget, final int x, final int y) {
        switch (widget.id) {
        default:
            break;
        }
    }

    /**
     * Arrow bounds depend on the owner's origin, so they are recomputed whenever the content
     * widget moves.
     */
    public final void onYMoved(final Widget widget, final int value) {
        switch (widget.id) {
        case 101:
            updateArrows();
            break;
        default:
            break;
        }
    }

    public final void onYTweenEnd(final Widget widget) {
        switch (widget.id) {
        case 101:
            // After a vertical tween the owner is refreshed before the arrows are placed again.
            owner.refresh();
            updateArrows();
            break;
        default:
            break;
        }
    }

    public final void onFling(final Widget widget, final int x, final int y) {
        switch (widget.id) {
        default:
            break;
        }
    }

    /**
     * A nonzero clickType on a size change re-lays out the content.
     */
    public final void onHeightChanged(final Widget widget, final int clickType) {
        switch (widget.id) {
        case 101:
            if (clickType != 0) {
                onEnter();
            }
            break;
        default:
            break;
        }
    }

    public final void onWidthChanged(final Widget widget, final int clickType) {
        switch (widget.id) {
        case 101:
            if (clickType != 0) {
                onEnter();
            }
            break;
        default:
            break;
        }
    }

    public final void onXMoved(final Widget widget) {
        switch (widget.id) {
        case 101:
            updateArrows();
            break;
        default:
            break;
        }
    }

    public final void onActivate(final Widget widget) {
        switch (widget.id) {
        default:
            break;
        }
    }

    public final void onPointerEvent(final Widget widget, final int x, final int y, final boolean focused) {
        switch (widget.id) {
        default:
            break;
        }
    }
}
