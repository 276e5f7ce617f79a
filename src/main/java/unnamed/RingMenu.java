/*
 * Runs a 13-slot picker: slots 0 to 6 sit on a ring and slots 7 to 12 in a 2x3 grid beside it.
 * slotCount holds the selected slot. Key steps move it through the forwardSteps and backwardSteps
 * tables, and pointer moves select a slot directly. Tapping the slot that is already selected
 * confirms it. Events go to the controller's current callback and listener: 2 when the selection
 * changes, 3 on confirm, 4 on refresh and 5 on close. onEnter computes the layout from the left
 * slider's content size, and drawContent paints from that layout, so onEnter must run before any
 * slot can be drawn or hit.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RingMenu
    extends KeyRepeater
    implements InputHandler
{
    public RingMenu(ScreenController controller, Object parentCallback)
    {
        super(controller, 300, 300, -1, -1, parentCallback);
    }

    /**
     * The parameters are stored in declaration order: selected goes to slotCount, clamped to
     * 0..12; title, subtitle and action are the three labels drawn by drawSliderLabel; isCycle
     * goes to slotScrollPos; image is the decoration. drawContent reads headers[i] for i = 0..12
     * and extras only when it is not null.
     */
    public void setContent(String[] headers, int[] extras, int selected, String title,
                           String subtitle, String action, boolean isCycle, Character2 image)
    {
        slotHeaders = headers;
        slotExtras = extras;
        slotCount = selected;
        slotSelected = title;
        slotScrollOffset = subtitle;
        slotCursor = action;
        slotScrollPos = isCycle;
        slotDecoration = image;

        if (slotCount < 0)
            slotCount = 0;
        else
        if (slotCount > 12)
            slotCount = 12;
    }

    public int getItemWidth(int itemsPerRow)
    {
        // Two thirds of the argument is used as the available height. The slot size is the smaller
        // of what fits that height and what fits computeWidth, rounded down to even, and the
        // result is the ring height for that size. Example: 180 gives 120; sizeFromWidth(120) is
        // 29, rounded to 28; radiusFor(28) is 44; so the result is 28 + 88 = 116 when the width
        // allows it.
        int yb = itemsPerRow * 2 / 3;
        int minDim = Math.min(sizeFromWidth(yb), sizeFromHeight(computeWidth()));
        if (minDim % 2 == 1)
            minDim--;
        return minDim + 2 * radiusFor(minDim);
    }

    public void onOpen()
    {
        super.onOpen();
        slotActive = false;
    }

    public void onClose()
    {
        super.onClose();
        // With slotScrollPos set, closing acts as a refresh and queues event 4 instead of event 5.
        if (slotScrollPos)
        {
            onRefresh();
            return;
        }
        if (controller.currentCallback != null)
            controller.queueEvent(controller.currentCallback, 5, null);
        if (controller.listener != null)
            controller.queueEvent(controller.listener, 5, null);
    }

    public void onRefresh()
    {
        super.onRefresh();
        if (controller.currentCallback != null)
            controller.queueEvent(controller.currentCallback, 4, null);
        if (controller.listener != null)
            controller.queueEvent(controller.listener, 4, null);
    }

    public void onFinish()
    {
        super.onFinish();
        // Confirming clears the pressed highlight, marks the slider for redraw and reports the
        // chosen slot with event 3.
        slotActive = false;
        controller.leftSlider.dirty = true;
        if (slotCount >= 0)
        {
            if (controller.currentCallback != null)
                controller.queueEvent(controller.currentCallback, 3, new Integer(slotCount));
            if (controller.listener != null)
                controller.queueEvent(controller.listener, 3, new Integer(slotCount));
        }
    }

    public void onCycle()
    {
        super.onCycle();
        // onCycle only lights the selected slot as pressed; onPointerTapped calls it just before
        // onFinish.
        slotActive = true;
        controller.leftSlider.dirty = true;
    }

    private void setSelectedSoft(int slotIndex)
    {
        // The index is clamped to 0..12, and nothing happens when it is already selected, so
        // repeated moves over one slot queue only one event 2.
        if (slotIndex < 0)
            slotIndex = 0;
        else
        if (slotIndex > 12)
            slotIndex = 12;

        if (slotCount == slotIndex)
            return;

        slotCount = slotIndex;
        if (slotCount >= 0)
        {
            if (controller.currentCallback != null)
                controller.queueEvent(controller.currentCallback, 2, new Integer(slotCount));
            if (controller.listener != null)
                controller.queueEvent(controller.listener, 2, new Integer(slotCount));
        }
        controller.leftSlider.dirty = true;
    }

    public void onVerticalStep(int direction)
    {
        super.onVerticalStep(direction);
        // A positive direction steps forward that many times and a negative one steps back. Each
        // step goes through setSelectedSoft, so each one queues its own event 2. Example: from
        // slot 0, direction 2 goes 0 to 6 to 5.
        if (direction == 0)
            return;
        do
        {
            if (direction <= 0)
                break;
            direction--;
            setSelectedSoft(forwardSteps[slotCount]);
        } while (true);
        do
        {
            if (direction >= 0)
                break;
            direction++;
            setSelectedSoft(backwardSteps[slotCount]);
        } while (true);
        controller.leftSlider.dirty = true;
    }

    public void onActivate(Widget widget)
    {
        switch (widget.id)
        {
        // Widget 10 closes, widget 11 refreshes, and widget 12 does both, refreshing first.
        case 10:
            onClose();
            break;

        case 11:
            onRefresh();
            break;

        case 12:
            onRefresh();
            onClose();
            break;
        }
    }

    public void onDragRegion(Widget widget, int x, int y, int width, int height)
    {
    }

    public void onScroll(Widget widget, int x, int y)
    {
    }

    public void onPointerPressed(Widget widget, int x, int y)
    {
        switch (widget.id)
        {
        case 100:
            // A press lights the pressed highlight only on the slot that is already selected, and
            // only when the last pointer move did not leave that slot.
            int slot = slotAt(x, y);
            slotActive = false;
            if (slot >= 0 && !slotDragged && slot == slotCount)
                slotActive = true;
            break;
        }
    }

    public void onFling(Widget widget, int x, int y)
    {
    }

    public void onPointerEvent(Widget widget, int x, int y, boolean last)
    {
        switch (widget.id)
        {
        case 100:
            // Moves are ignored unless slot widget 100 has focus, but the final event is always
            // handled.
            if (effectState.focusedId != widget.id && !last)
                break;
            int slot = slotAt(x, y);
            // On the final event, slotDragged records whether the pointer ended away from the
            // selection. It is computed before that slot gets selected, so a following tap there
            // selects without confirming.
            if (last)
                slotDragged = slot != slotCount;
            if (slot >= 0)
                setSelectedSoft(slot);
            break;
        }
    }

    public void onPointerTapped(Widget widget, int x, int y)
    {
        switch (widget.id)
        {
        case 100:
            int slot = slotAt(x, y);
            // A tap on a different slot only selects it. A tap on the selected slot confirms it,
            // with the press highlight and then event 3, unless a drag moved the selection there.
            if (slot >= 0)
                if (slot == slotCount)
                {
                    if (!slotDragged)
                    {
                        onCycle();
                        onFinish();
                    }
                } else
                {
                    setSelectedSoft(slot);
                }
            break;
        }
    }

    public void onYTweenEnd(Widget widget)
    {
    }

    public void onFocusLost(Widget widget)
    {
        switch (widget.id)
        {
        case 100:
            slotActive = false;
            break;
        }
    }

    public void stopRepeats()
    {
        super.stopRepeats();
        slotActive = false;
    }

    public void tickRepeats(boolean hasDirection)
    {
        super.tickRepeats(hasDirection);
    }

    public void clearRepeatFlags()
    {
        super.clearRepeatFlags();
        // The top screen is closed, then event 2 is forced for the current slot even when it has
        // not changed, before the controller refreshes and the layout is rebuilt.
        controller.closeTop();
        applySelection(slotCount, true);
        controller.refresh();
        onEnter();
        controller.updateState();
    }

    private void applySelection(int slot, boolean forceNotify)
    {
        // Same clamping and event as setSelectedSoft, but forceNotify sends event 2 and marks the
        // slider dirty even when the slot stays the same.
        if (slot < 0)
            slot = 0;
        else
        if (slot > 12)
            slot = 12;
        if (slotCount != slot || forceNotify)
        {
            slotCount = slot;
            if (slotCount >= 0)
            {
                if (controller.currentCallback != null)
                    controller.queueEvent(controller.currentCallback, 2, new Integer(slotCount));
                if (controller.listener != null)
                    controller.queueEvent(controller.listener, 2, new Integer(slotCount));
            }
            controller.leftSlider.dirty = true;
        }
    }

    public void onEnter()
    {
        // sizeFromWidth is given the content height and sizeFromHeight the content width, because
        // each one inverts the matching extent formula below. Odd sizes are rounded down so size /
        // 2 is exact.
        slotSize = Math.min(sizeFromWidth(controller.leftSlider.contentHeight), sizeFromHeight(controller.leftSlider.contentWidth));
        if (slotSize % 2 == 1)
            slotSize--;
        // Example: with contentHeight 120 setting the limit, size is 28 and radius 44, so the
        // block is 88 + 28 + 6 + 56 = 178 wide and 116 high. It is centred in the content, and the
        // ring centre sits 44 + 14 from its top-left corner.
        int radius = radiusFor(slotSize);
        int width = 2 * radius + slotSize + 6 + 2 * slotSize;
        int height = 2 * radius + slotSize;
        int baseX = controller.leftSlider.contentWidth / 2 - width / 2;
        int baseY = controller.leftSlider.contentHeight / 2 - height / 2;
        slotCenterX = baseX + radius + slotSize / 2;
        slotCenterY = baseY + radius + slotSize / 2;
        // Slots 0..6 lie on a ring around the center; 707106 / 1000000 is the 45 degree diagonal factor
        slotBounds[0][0] = slotCenterX - slotSize / 2;
        // Every entry holds the top-left corner of a size x size cell. Slot 0 is at the top, 2 on
        // the right, 4 at the bottom and 5 on the left. Slots 1, 3 and 6 are diagonals offset by
        // radius * 0.707106 on each axis, truncated, which is 31 for radius 44.
        slotBounds[0][1] = slotCenterY - radius - slotSize / 2;
        slotBounds[1][0] = (int)((long)slotCenterX + ((long)radius * 707106L) / 1000000L - (long)(slotSize / 2));
        slotBounds[1][1] = (int)((long)slotCenterY - ((long)radius * 707106L) / 1000000L - (long)(slotSize / 2));

        slotBounds[2][0] = slotCenterX + radius - slotSize / 2;
        slotBounds[2][1] = slotCenterY - slotSize / 2;
        slotBounds[3][0] = (int)((long)slotCenterX + ((long)radius * 707106L) / 1000000L - (long)(slotSize / 2));
        slotBounds[3][1] = (int)((long)slotCenterY + ((long)radius * 707106L) / 1000000L - (long)(slotSize / 2));

        slotBounds[4][0] = slotCenterX - slotSize / 2;
        slotBounds[4][1] = slotCenterY + radius - slotSize / 2;
        slotBounds[5][0] = slotCenterX - radius - slotSize / 2;
        slotBounds[5][1] = slotCenterY - slotSize / 2;

        slotBounds[6][0] = (int)((long)slotCenterX - ((long)radius * 707106L) / 1000000L - (long)(slotSize / 2));
        slotBounds[6][1] = (int)((long)slotCenterY - ((long)radius * 707106L) / 1000000L - (long)(slotSize / 2));

        // Slots 7..12 form a 2x3 grid to the right of the ring
        slotBounds[7][0] = slotCenterX + radius + slotSize / 2 + 3;
        slotBounds[7][1] = slotCenterY - slotSize / 2 - slotSize - 3;
        // Grid columns start 3 pixels past the right ring slot and are spaced size + 3 apart. The
        // rows are centred on the ring centre and spaced the same way.
        slotBounds[8][0] = slotCenterX + radius + slotSize / 2 + 3 + slotSize + 3;
        slotBounds[8][1] = slotCenterY - slotSize / 2 - slotSize - 3;
        slotBounds[9][0] = slotCenterX + radius + slotSize / 2 + 3;
        slotBounds[9][1] = slotCenterY - slotSize / 2;
        slotBounds[10][0] = slotCenterX + radius + slotSize / 2 + 3 + slotSize + 3;
        slotBounds[10][1] = slotCenterY - slotSize / 2;
        slotBounds[11][0] = slotCenterX + radius + slotSize / 2 + 3;
        slotBounds[11][1] = (slotCenterY - slotSize / 2) + slotSize + 3;
        slotBounds[12][0] = slotCenterX + radius + slotSize / 2 + 3 + slotSize + 3;
        slotBounds[12][1] = (slotCenterY - slotSize / 2) + slotSize + 3;

        // The sliders are rebuilt from scratch, and the left slider is added so it receives input,
        // with its content drawing routed back to this object.
        effectState.clear();
        ScreenController.addSliders(slotScrollPos, effectState, this, controller.originX, controller.originY, controller.area, controller.minPos);
        effectState.add(controller.leftSlider);
        controller.leftSlider.setContentDelegate(this);
    }

    public void onPointer(int x, int y)
    {
        super.onPointer(x, y);
        onEnter();
    }

    public void onXMoved(Widget widget)
    {
    }

    public void onXTweenEnd(Widget widget)
    {
    }

    public void onPointerReleased(Widget widget)
    {
    }

    public void onYMoved(Widget widget, int delta)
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
        switch (widget.id)
        {
        case 100:
            // Nothing is drawn until onEnter has set slotSize, which starts at -1.
            if (slotSize < 0)
                return;
            // In mode 1 the three cell styles are drawn once into images and reused, and they are
            // drawn again only when slotSize changes. In other modes each cell is drawn directly
            // on every frame.
            if (Settings.get().mode == 1 && (slotImageDefault == null || slotImageDefault.getWidth() != slotSize || slotImageDefault.getHeight() != slotSize))
            {
                slotImageDefault = Image.createImage(slotSize, slotSize);
                drawPlainCell(slotImageDefault.getGraphics(), 0, 0);
                slotImageSelected = Image.createImage(slotSize, slotSize);
                drawFocusCell(slotImageSelected.getGraphics(), 0, 0);
                slotImageActive = Image.createImage(slotSize, slotSize);
                drawActiveCell(slotImageActive.getGraphics(), 0, 0);
            }
            if (slotDecoration != null)
            {
                int bounds[] = slotDecoration.getExtents((byte)0, Stage.SLOT_LOWER);
                // The decoration is centred on the ring centre vertically using the midpoint of
                // the extents' entries 2 and 3, with the background image placed at a fixed offset
                // from it.
                int halfHeight = (bounds[3] + bounds[2]) / 2;
                int x = slotCenterX;
                int y = slotCenterY + bounds[2] - halfHeight;
                g.drawImage(ScreenController.backgroundImage, x - 37, y - 56, 0);
                slotDecoration.draw(g, x, y, (byte)0, Stage.SLOT_LOWER, 0L, false);
            }
            for (int i = 0; i < 13; i++)
            {
                int bounds[] = slotBounds[i];
                if (Settings.get().mode == 1)
                {
                    Image slotImage;
                    // Only the selected slot uses the focus style, or the pressed style while
                    // slotActive is set; every other slot uses the plain style.
                    if (slotCount == i)
                    {
                        if (slotActive)
                            slotImage = slotImageActive;
                        else
                            slotImage = slotImageSelected;
                    } else
                    {
                        slotImage = slotImageDefault;
                    }
                    g.drawImage(slotImage, bounds[0], bounds[1], 0);
                } else
                {
                    drawCell(g, slotCount != i ? 0 : slotActive ? 2 : 1, bounds[0], bounds[1]);
                }
                String header = slotHeaders[i];
                // A slot with no header shows its icon from ScreenController.slotImages; otherwise
                // the header text is centred in the cell.
                if (header == null)
                {
                    Image cellImage = ScreenController.slotImages[i];
                    g.drawImage(cellImage, bounds[0] + slotSize / 2 - cellImage.getWidth() / 2, bounds[1] + slotSize / 2 - cellImage.getHeight() / 2, 0);
                } else
                {
                    int indent = controller.area.stringWidth(header);
                    controller.area.drawText(g, header, bounds[0] + slotSize / 2 - indent / 2, bounds[1] + slotSize / 2 - controller.area.height / 2);
                }
                if (slotExtras != null)
                {
                    // A positive extra is drawn as a number in the cell's bottom-right corner and
                    // -1 as a dash; 0 and other negative values draw nothing.
                    if (slotExtras[i] > 0)
                    {
                        String plus = String.valueOf(slotExtras[i]);
                        int indent = controller.area2.stringWidth(plus);
                        controller.area2.drawText(g, plus, bounds[0] + slotSize - indent - 1, bounds[1] + slotSize - controller.area2.height - 1);
                    } else
                    if (slotExtras[i] == -1)
                    {
                        String minus = "-";
                        int indent = controller.area2.stringWidth(minus);
                        controller.area2.drawText(g, minus, bounds[0] + slotSize - indent - 1, bounds[1] + slotSize - controller.area2.height - 1);
                    }
                }
            }

            break;

        default:
            // Any other widget is a slider and is labelled with the title, subtitle and action
            // strings passed to setContent.
            ScreenController.drawSliderLabel(widget, g, slotSelected, slotScrollOffset, slotCursor, controller.area, controller.minPos);
            break;
        }
    }

    public void paintContent(Widget widget, Graphics g)
    {
    }

    private void drawCell(Graphics g, int style, int x, int y)
    {
        // Style 0 is the plain cell, 1 the selected cell and 2 the pressed cell; any other value
        // draws nothing.
        switch (style)
        {
        case 0:
            drawPlainCell(g, x, y);
            break;

        case 1:
            drawFocusCell(g, x, y);
            break;

        case 2:
            drawActiveCell(g, x, y);
            break;
        }
    }

    private void drawPlainCell(Graphics g, int x, int y)
    {
        g.setColor(0x040404);
        g.fillRect(x, y, slotSize, slotSize);
        Widget.drawBorder(g, x, y, slotSize, slotSize, Skin.toothCornerImage, Skin.toothBorderImage, Skin.toothCornerWidth, Skin.toothCornerHeight, Skin.toothBorderWidth, Skin.toothBorderWidth, Skin.toothBorderWidth, Skin.toothBorderHeight);
    }

    private void drawFocusCell(Graphics g, int x, int y)
    {
        g.setColor(0x040404);
        g.fillRect(x, y, slotSize, slotSize);
        g.setColor(0x454534);
        // The inner fill is inset by the border width on each side but kept at least 1 pixel, so
        // small cells still show the highlight colour.
        g.fillRect(x + Skin.toothBorderSelectWidth, y + Skin.toothBorderSelectWidth, Math.max(1, slotSize - Skin.toothBorderSelectWidth * 2), Math.max(1, slotSize - Skin.toothBorderSelectWidth * 2));
        Widget.drawBorder(g, x, y, slotSize, slotSize, Skin.toothCornerSelectImage, Skin.toothBorderSelectImage, Skin.toothCornerSelectWidth, Skin.toothCornerSelectHeight, Skin.toothBorderSelectWidth, Skin.toothBorderSelectWidth, Skin.toothBorderSelectWidth, Skin.toothBorderSelectHeight);
    }

    private void drawActiveCell(Graphics g, int x, int y)
    {
        g.setColor(0x040404);
        g.fillRect(x, y, slotSize, slotSize);
        g.setColor(0x205920);
        g.fillRect(x + Skin.toothBorderPressWidth, y + Skin.toothBorderPressWidth, Math.max(1, slotSize - Skin.toothBorderPressWidth * 2), Math.max(1, slotSize - Skin.toothBorderPressWidth * 2));
        Widget.drawBorder(g, x, y, slotSize, slotSize, Skin.toothCornerPressImage, Skin.toothBorderPressImage, Skin.toothCornerPressWidth, Skin.toothCornerPressHeight, Skin.toothBorderPressWidth, Skin.toothBorderPressWidth, Skin.toothBorderPressWidth, Skin.toothBorderPressHeight);
    }

    private int slotAt(int x, int y)
    {
        // Returns the first slot whose half-open square [x, x + size) by [y, y + size) contains
        // the point, or -1 when the point lies outside every slot.
        for (int i = 0; i < slotBounds.length; i++)
        {
            int bounds[] = slotBounds[i];
            if (x < bounds[0] || x >= bounds[0] + slotSize || y < bounds[1] || y >= bounds[1] + slotSize)
                continue;
            return i;
        }

        return -1;
    }

    private static int sizeFromWidth(int width)
    {
        // Solves height = 2 * radius + size for size, with radius about (size + 3) * 1.414, so
        // height is about 3.828 * size + 8.485; the constants are that formula scaled by 0.353553.
        // Example: 120 gives (42426360 - 3000000) / 1353553 = 29.
        return (int)((353553L * (long)width - 3000000L) / 1353553L);
    }

    private static int sizeFromHeight(int height)
    {
        // Solves width = 2 * radius + 3 * size + 6 for size in the same way: width is about 5.828
        // * size + 14.485, scaled by 0.353553.
        return (int)((353553L * (long)height - 5121318L) / 2060659L);
    }

    private static int radiusFor(int size)
    {
        // Divides size + 3 by cos 45 degrees and adds one. This keeps each diagonal slot at least
        // size + 3 pixels from the axis slots beside it on both axes, so neighbouring cells keep a
        // 3 pixel gap. Example: size 28 gives 44.
        return (int)(1000000L * (long)(size + 3) / 707106L + 1L);
    }

    // Next slot index when stepping forward / backward from each slot
    public static final int forwardSteps[] = {
        6, 2, 3, 4, 7, 1, 5, 9, 10, 11, 
        12, 8, 0
    };
    /**
     * backwardSteps is the inverse of forwardSteps. Stepping forward visits every slot in one
     * cycle: 0, 6, 5, 1, 2, 3, 4, 7, 9, 11, 8, 10, 12, then back to 0.
     */
    public static final int backwardSteps[] = {
        12, 5, 1, 2, 3, 6, 0, 4, 11, 7, 
        8, 9, 10
    };
    /**
     * Set while the selected slot is shown pressed, and cleared on open, confirm, focus loss and
     * when repeats stop.
     */
    public boolean slotActive = false;
    /**
     * The index of the selected slot, kept within 0..12 by every setter shown here.
     */
    public int slotCount = 0;
    /**
     * Set when the last pointer sequence ended off the slot that was selected, which blocks a
     * confirm on the next tap.
     */
    public boolean slotDragged = false;
    public String slotSelected = "";
    public String slotScrollOffset = "";
    public String slotCursor = "";
    public boolean slotScrollPos = false;
    public Image slotImageDefault = null;
    public Image slotImageSelected = null;
    public Image slotImageActive = null;
    /**
     * The cell edge in pixels; it stays -1 until onEnter runs, and drawContent skips drawing until
     * then.
     */
    public int slotSize = -1;
    public int slotCenterX = -1;
    public int slotCenterY = -1;
    /**
     * The top-left corner of each slot, filled by onEnter and read by drawContent and slotAt.
     */
    public int slotBounds[][] = new int[13][2];
    public String slotHeaders[] = new String[13];
    /**
     * Per-slot badge values: a positive number is drawn as a count, -1 as a dash, and the array
     * may be replaced by null through setContent.
     */
    public int slotExtras[] = new int[13];
    public Character2 slotDecoration = null;
}
