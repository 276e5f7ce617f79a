/*
 * Numeric entry field built on TextGridField with a key grid of ten digits and one extra key.
 * setRange stores the bounds and unit, and onEnter lays out a hint naming them. drawContent paints
 * that hint above the value for the widget with id 100. The notify methods queue events to the
 * current callback and to the listener: code 9 with the clamped value on change, 11 on an in-range
 * commit and 10 on reset. An out-of-range commit instead rewrites the text to the clamped value
 * and reports it as a change.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/// Numeric text-grid field with a range hint showing the min/max bounds
/// above the value. Clamps values to [minValue, maxValue] on commit.
public final class NumberInputItem extends TextGridField implements InputHandler {
    private int minValue;
    private int maxValue;
    private String unitSuffix;
    private TextLayout2 scroller;

    /**
     * The key grid is nested three deep: one page holding one row of ten digit labels and a final
     * key whose label is an escaped string.
     */
    public NumberInputItem(ScreenController screen, Object listener) {
        super(
            screen,
            new String[][][] {
                new String[][] { new String[] {
                    "1", "2", "3", "4", "5",
                    "6", "7", "8", "9", "0",
                    "\u033a\u033b"
                }}
            },
            -1, -1,
            10, 0,
            -1, -1, -1, -1,
            listener
        );
        this.scroller = new TextLayout2();
    }

    public final void setRange(int current, int min, int max, String unit) {
        this.minValue = min;
        this.maxValue = max;
        this.unitSuffix = unit;
        // The current value is stored as decimal text without any range check; the bounds are only
        // enforced by the notify methods.
        super.text = new StringBuffer().append(current).toString();
    }

    public final void clearRepeatFlags() {
        super.clearRepeatFlags();
    }

    public final void onEnter() {
        // The min and max are passed as the replacements for the '%' marks in the template, min
        // first.
        String rangeHint = GameUtil.replaceCharAll(
            "от % до %:", '%',
            new String[] {
                String.valueOf(minValue),
                String.valueOf(maxValue)
            }
        );
        // A fresh scroller is built on each entry so a changed range is laid out anew; the hint is
        // parsed with the panel's area and wrapped to getVisibleRows using the cell width.
        this.scroller = new TextLayout2();
        TextLayout layout = new TextLayout();
        layout.parse(rangeHint, super.panel.area);
        this.scroller.layout(
            layout,
            getVisibleRows(),
            super.panel.cellWidth,
            super.panel.area
        );
        super.panel.refresh();
        super.onEnter();
    }

    private int getVisibleRows() {
        // Never below 1, so a slider narrower than five still yields one row.
        return Math.max(1, super.panel.leftSlider.width - 4);
    }

    public final int[] computeLayout() {
        return super.computeLayout();
    }

    public final int getRowHeight() {
        return ScreenController.sliderWidth(super.panel.area, super.panel.minPos) + 8;
    }

    public final int getLeftInset() {
        // Space above the value text: one line more than the hint has, times line pitch, plus 2.
        // With 2 hint lines, area height 12 and cellWidth 2, this gives 3*14+2 = 44.
        int visRows = this.scroller.lineCount() + 1;
        return visRows * (super.panel.area.height + super.panel.cellWidth) + 2;
    }

    public final void drawContent(Widget source, Graphics g) {
        super.drawContent(source, g);
        switch (source.id) {
        case 100:
            int visRows = getVisibleRows();
            int leftInset = getLeftInset();
            this.scroller.paint(
                g,
                2, 2,
                visRows,
                leftInset,
                0, 0,
                super.panel.area
            );
            String display = new StringBuffer()
                .append(super.text)
                .append(unitSuffix)
                .toString();
            int textWidth = super.panel.area.stringWidth(display);
            int centeredX = (source.width - textWidth) / 2;
            // The value line is centred horizontally and placed after the hint's lines, using the
            // same pitch and 2-pixel margin as getLeftInset.
            int y = this.scroller.lineCount() *
                (super.panel.area.height + super.panel.cellWidth) + 2;
            super.panel.area.drawString(
                g, display,
                centeredX, y
            );
            break;
        }
    }

    public final String getTitle() {
        // Out-of-range or unparsable text replaces the normal title with a fixed message.
        return isInRange(super.text)
            ? super.getTitle()
            : "\u0340\u0341\u0412 \u0440\u0430\u043c\u043a\u0438";
    }

    /// Strips leading zeros and limits the length to one digit more
    /// than the maximum value has.
    public final String filterText(String text) {
        // With maxValue 250, the text 0071234 loses its zeros to become 71234, then is cut to 4
        // characters: 7123. A lone 0 is kept, and empty text becomes 0.
        while (text.length() > 1 && text.charAt(0) == '0') {
            text = text.substring(1);
        }
        if (text.length() == 0) {
            text = "0";
        }
        String maxStr = String.valueOf(maxValue);
        while (text.length() > maxStr.length() + 1) {
            text = text.substring(0, text.length() - 1);
        }
        return text;
    }

    public final void notifyTextChanged(String text) {
        super.panel.leftSlider.dirty = true;
        // Listeners receive the clamped number rather than the raw text, so they see an in-range
        // value even while the field shows one outside the range.
        int clamped = clampToRange(text);
        if (super.panel.currentCallback != null) {
            super.panel.queueEvent(
                super.panel.currentCallback,
                9,
                new Integer(clamped)
            );
        }
        if (super.panel.listener != null) {
            super.panel.queueEvent(
                super.panel.listener,
                9,
                new Integer(clamped)
            );
        }
    }

    public final void notifyValueSet(String text) {
        boolean inRange = isInRange(text);
        // With range 1 to 100, the text 250 is not committed; it becomes 100, is refiltered and is
        // sent as a change event (9) instead of a commit (11).
        if (inRange) {
            int clamped = clampToRange(text);
            if (super.panel.currentCallback != null) {
                super.panel.queueEvent(
                    super.panel.currentCallback,
                    11,
                    new Integer(clamped)
                );
            }
            if (super.panel.listener != null) {
                super.panel.queueEvent(
                    super.panel.listener,
                    11,
                    new Integer(clamped)
                );
            }
        } else {
            super.text = new StringBuffer()
                .append(clampToRange(text))
                .toString();
            super.text = filterText(super.text);
            notifyTextChanged(super.text);
        }
    }

    public final void notifyReset() {
        if (super.panel.currentCallback != null) {
            super.panel.queueEvent(
                super.panel.currentCallback,
                10, null
            );
        }
        if (super.panel.listener != null) {
            super.panel.queueEvent(
                super.panel.listener,
                10, null
            );
        }
    }

    private boolean isInRange(String text) {
        try {
            int val = Integer.parseInt(text);
            return (val >= minValue && val <= maxValue);
        } catch (Exception e) {
            return false;
        }
    }

    private int clampToRange(String text) {
        int val;
        try {
            val = Integer.parseInt(text);
        } catch (Exception e) {
            // Unparsable text clamps to minValue.
            val = minValue;
        }
        if (val < minValue) return minValue;
        if (val > maxValue) return maxValue;
        return val;
    }

    public final void onActivate(Widget source) {
        super.onActivate(source);
        switch (source.id) {
        // The parent handles the activation first; widget ids 10 and 11 then trigger onRefresh and
        // onClose.
        case 10:
            onRefresh();
            break;
        case 11:
            onClose();
            break;
        }
    }
}
