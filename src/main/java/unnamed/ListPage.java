/*
 * Shows a vertically scrolling list of text labels in the owner's left slider, with a sliding
 * highlight bar, up and down arrow widgets, and a back-and-forth marquee for a selected label too
 * wide for its row. setItems stores the data, then clearRepeatFlags resets and measures everything
 * and calls onEnter to build the widgets; updateItems swaps the data in place and keeps the scroll
 * position. Input handlers only change the selection, targetScroll or scrollPos, while tickRepeats
 * moves scrollPos, highlight and labelOffset toward their goals each tick and marks the slider
 * dirty so drawContent repaints. Selection changes, onCycle and onRefresh are reported to the
 * owner's callback and listener as queued events 6, 7 and 8.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ListPage extends KeyRepeater implements InputHandler {
   /**
    * Parallel arrays: itemIds[i] is queued with events for label i, so itemIds must be at least as
    * long as itemLabels. lineWidths holds each label's measured pixel width and is rebuilt
    * whenever the labels change.
    */
   private String[] itemLabels;
   private int[] itemIds;
   private int[] lineWidths;
   /**
    * Passed to drawSliderLabel and its length is read in onEnter, so it must not be null once
    * onEnter runs.
    */
   private String emptyHint;
   /**
    * Selection applied by clearRepeatFlags; a negative value falls back to row 0, or to no
    * selection (-1) when the list is empty.
    */
   private int initialIndex;
   /**
    * Set only by updateScrollArrows; they decide whether each arrow is drawn and whether pressing
    * it starts a hold-scroll.
    */
   private boolean canScrollUp;
   private boolean canScrollDown;
   /**
    * Horizontal pixel offset of the selected label, kept between 0 and minus its overflow;
    * offsetReversed true means it is heading toward the negative end.
    */
   private ValueTracker labelOffset = new ValueTracker();
   private boolean offsetReversed;
   /**
    * scrollPos is the current scroll in pixels and targetScroll its goal; both go negative when
    * the list is shorter than the viewport and is centered.
    */
   private ValueTracker scrollPos = new ValueTracker();
   private int targetScroll;
   private int selectedIndex;
   /**
    * Current y of the highlight bar in content coordinates, -1 when nothing is selected.
    */
   private ValueTracker highlight = new ValueTracker();
   /**
    * holdTicks accumulates GameUtil.deltaTime while an arrow is held; holdingDown and holdingUp
    * record which arrow.
    */
   private int holdTicks = 0;
   private boolean holdingDown = false;
   private boolean holdingUp = false;
   /**
    * Whether any label drawn in the last list paint reported an overflow; read by tickRepeats.
    */
   private boolean labelOverflows = false;

   public ListPage(ScreenController controller, Object context) {
      super(controller, 600, 300, -1, -1, context);
   }

   public final void setItems(String[] labels, int[] ids, String hint, int initial) {
      this.initialIndex = initial;
      this.itemLabels = labels;
      this.itemIds = ids;
      this.emptyHint = hint;
   }

   /**
    * Resets the page for display: clears hold and arrow state, scrolls to the top, selects the
    * initial item, measures labels, then copies the goals into the current scroll and highlight
    * values.
    */
   public final void clearRepeatFlags() {
      super.clearRepeatFlags();
      this.owner.closeTop();
      this.canScrollUp = false;
      this.canScrollDown = false;
      this.holdingDown = false;
      this.holdingUp = false;
      this.scrollPos.current = 0;
      this.targetScroll = 0;
      // selectItem also queues event 6 for the starting item.
      this.selectItem(this.initialIndex >= 0 ? this.initialIndex : (this.itemLabels.length > 0 ? 0 : -1));
      this.lineWidths = new int[this.itemLabels.length];

      // A label whose measurement throws keeps width 0, so it is treated as fitting its row and
      // never gets a marquee.
      for(int index = 0; index < this.itemLabels.length; ++index) {
         try {
            this.lineWidths[index] = this.owner.area.measureWidth(this.itemLabels[index]);
         } catch (Exception e) {
            GameClient.reportError("Error in calc line width in menu", true, false, e);
         }
      }

      this.owner.refresh();
      this.scrollToSelection();
      // Copying the goals into the current values skips the slide that tickRepeats would otherwise
      // play on opening.
      this.scrollPos.current = this.targetScroll;
      this.highlight.current = this.selectedIndex < 0 ? -1 : this.itemOffset(this.selectedIndex);
      // onEnter must follow the width loop because clampSelectionScroll indexes lineWidths by
      // selectedIndex.
      this.onEnter();
      this.owner.updateState();
   }

   /**
    * Replaces the labels without resetting scroll. The selection is clamped into 0..length-1, so
    * an empty array gives -1 and 3 labels with selection 7 give 2; selectItem, with its event 6,
    * runs only when the index actually changes.
    */
   public final void updateItems(String[] labels, int[] ids, int selection) {
      this.itemLabels = labels;
      this.itemIds = ids;
      if (selection < 0) {
         selection = 0;
      }

      if (selection >= labels.length) {
         selection = labels.length - 1;
      }

      if (this.selectedIndex != selection) {
         this.selectItem(selection);
      }

      this.lineWidths = new int[this.itemLabels.length];

      for(int index = 0; index < this.itemLabels.length; ++index) {
         try {
            this.lineWidths[index] = this.owner.area.measureWidth(this.itemLabels[index]);
         } catch (Exception e) {
            GameClient.reportError("Error in calc line width in menu", true, false, e);
         }
      }

      // After relayout, the marquee and scroll are clamped to the new content and the arrows are
      // recomputed and repositioned.
      this.owner.layout(false, true, false);
      this.clampSelectionScroll();
      this.clampScrollTop();
      this.updateScrollArrows();
      this.positionArrows();
   }

   /**
    * Pixel height of count rows with a cellWidth-high separator between neighbours. Example:
    * getRowY() 20, cellWidth 2, count 3 gives 60 + 4 = 64; zero or one row has no separator.
    */
   private int contentHeight(int count) {
      return count * this.owner.getRowY() + (count > 1 ? (count - 1) * this.owner.cellWidth : 0);
   }

   /**
    * Top y of a row in content coordinates, one row plus one separator per step: with 20 and 2,
    * row 2 starts at 44. itemOffset(1) is the row pitch used throughout.
    */
   private int itemOffset(int index) {
      return index * (this.owner.getRowY() + this.owner.cellWidth);
   }

   /**
    * Rebuilds the widget set from scratch: the left slider plus the arrow widgets 13 and 14, sizes
    * the arrows, adds the slider widgets and makes this page draw the slider content. The clamps
    * run first so the arrow state matches the current scroll.
    */
   public final void onEnter() {
      this.clampSelectionScroll();
      this.clampScrollTop();
      this.effectState.clear();
      this.effectState.add(this.owner.leftSlider);
      this.effectState.add(new Widget(this, ScreenController.skin, 13, 0, false, false));
      this.effectState.add(new Widget(this, ScreenController.skin, 14, 0, false, false));
      this.updateScrollArrows();
      this.positionArrows();
      ScreenController.addSliders(this.emptyHint.length() <= 0, this.effectState, this, this.owner.originX, this.owner.originY, this.owner.area, this.owner.minPos);
      this.owner.leftSlider.setContentDelegate(this);
   }

   /**
    * Pulls the marquee back when the selected label's offset lies beyond its leftmost allowed
    * value. Example: width 150 and viewHeight() 100 give available 96 and a limit of -54; an
    * offset of -80 becomes -54 and the direction turns back toward 0.
    */
   private void clampSelectionScroll() {
      if (this.selectedIndex >= 0) {
         int available = this.viewHeight() - 4;
         if (this.lineWidths[this.selectedIndex] > available && this.labelOffset.current < -(this.lineWidths[this.selectedIndex] - available)) {
            this.labelOffset.current = -(this.lineWidths[this.selectedIndex] - available);
            this.offsetReversed = false;
         }
      }

   }

   /**
    * Keeps targetScroll in range for the current content height and moves scrollPos with it
    * whenever it changes. Example: viewport 100 and content 64 give -18; content 200 allows
    * 0..100, so 150 becomes 100 and -5 becomes 0.
    */
   private void clampScrollTop() {
      int totalHeight = this.contentHeight(this.itemLabels.length);
      if (this.owner.leftSlider.contentHeight >= totalHeight) {
         // content fits: center it vertically
         this.targetScroll = -((this.owner.leftSlider.contentHeight - totalHeight) / 2);
         this.scrollPos.current = this.targetScroll;
      } else if (this.targetScroll <= totalHeight - this.owner.leftSlider.contentHeight) {
         if (this.targetScroll < 0) {
            this.targetScroll = 0;
            this.scrollPos.current = this.targetScroll;
         }
      } else {
         this.targetScroll = totalHeight - this.owner.leftSlider.contentHeight;
         this.scrollPos.current = this.targetScroll;
      }

   }

   /**
    * Moves the scroll directly by delta pixels, clamped to 0..content-viewport, and sets
    * targetScroll to the same value so tickRepeats does not pull it back. Does nothing when the
    * content fits.
    */
   private void scrollBy(int delta) {
      int totalHeight;
      if ((totalHeight = this.contentHeight(this.itemLabels.length)) > this.owner.leftSlider.contentHeight) {
         int previous = this.scrollPos.current;
         this.scrollPos.current += delta;
         if (this.scrollPos.current < 0) {
            this.scrollPos.current = 0;
         }

         if (this.scrollPos.current > totalHeight - this.owner.leftSlider.contentHeight) {
            this.scrollPos.current = totalHeight - this.owner.leftSlider.contentHeight;
         }

         this.targetScroll = this.scrollPos.current;
         if (previous != this.scrollPos.current) {
            this.owner.leftSlider.dirty = true;
            this.updateScrollArrows();
         }
      }

   }

   /**
    * Up is possible once scrolled past 0, down while content still extends below the viewport;
    * both stay false when the content fits.
    */
   private void updateScrollArrows() {
      int totalHeight = this.contentHeight(this.itemLabels.length);
      this.canScrollUp = false;
      this.canScrollDown = false;
      if (totalHeight > this.owner.leftSlider.contentHeight) {
         if (this.scrollPos.current > 0) {
            this.canScrollUp = true;
         }

         if (totalHeight - this.scrollPos.current > this.owner.leftSlider.contentHeight) {
            this.canScrollDown = true;
         }
      }

   }

   /**
    * Places arrow 13 at the top and arrow 14 at the bottom of the slider's content rectangle, each
    * as tall as the arrow image and as wide as the content; the move, resize and tween handlers
    * call it again.
    */
   private void positionArrows() {
      Widget arrow;
      if ((arrow = this.effectState.findById(13)) != null) {
         arrow.setBoundsDefault(this.owner.originX, this.owner.originY, 3, 0, 4, this.owner.leftSlider.contentY - 8, 0, this.owner.leftSlider.contentWidth, 0, ScreenController.arrowUpImage.getHeight());
      }

      if ((arrow = this.effectState.findById(14)) != null) {
         arrow.setBoundsDefault(this.owner.originX, this.owner.originY, 3, 0, 4, this.owner.leftSlider.contentY + this.owner.leftSlider.contentHeight - (ScreenController.arrowUpImage.getHeight() - 8), 0, this.owner.leftSlider.contentWidth, 0, ScreenController.arrowUpImage.getHeight());
      }

   }

   /**
    * Returns the slider's contentWidth, used as the row width for drawing and for the marquee.
    */
   private int viewHeight() {
      return this.owner.leftSlider.contentWidth;
   }

   /**
    * Normalizes the index: too large wraps to 0, negative or empty list gives -1. Each call
    * restarts the marquee at offset 0 heading left and queues event 6 with the item's id to the
    * current callback and the listener.
    */
   private void selectItem(int index) {
      if (index >= this.itemLabels.length) {
         index = 0;
      }

      if (index < 0) {
         index = -1;
      }

      if (this.itemLabels.length <= 0) {
         index = -1;
      }

      this.selectedIndex = index;
      this.labelOffset.current = 0;
      this.offsetReversed = true;
      if (this.selectedIndex >= 0) {
         if (this.owner.currentCallback != null) {
            this.owner.queueEvent(this.owner.currentCallback, 6, new Integer(this.itemIds[this.selectedIndex]));
         }

         if (this.owner.listener != null) {
            this.owner.queueEvent(this.owner.listener, 6, new Integer(this.itemIds[this.selectedIndex]));
         }
      }

   }

   /**
    * Sets only targetScroll; tickRepeats moves scrollPos toward it. Example: pitch 22, row 20,
    * viewport 100, 10 rows (218 px), scroll 0, row 5 (top 110, bottom 130): 22 + 130 > 100, so the
    * target becomes min(118, 52) = 52. With no selection and tall content it returns without
    * marking the slider dirty.
    */
   private void scrollToSelection() {
      int rowHeight = this.owner.getRowY();
      int totalHeight;
      if (this.owner.leftSlider.contentHeight >= (totalHeight = this.contentHeight(this.itemLabels.length))) {
         this.targetScroll = -((this.owner.leftSlider.contentHeight - totalHeight) / 2);
      } else {
         if (this.selectedIndex < 0) {
            return;
         }

         int itemTop = this.itemOffset(this.selectedIndex);
         int itemBottom = itemTop + rowHeight;
         // keep one extra row visible above and below the selection
         if (itemTop - this.itemOffset(1) < this.scrollPos.current) {
            this.targetScroll = Math.max(0, itemTop - this.itemOffset(1));
         }

         if (this.itemOffset(1) + itemBottom > this.scrollPos.current + this.owner.leftSlider.contentHeight) {
            this.targetScroll = Math.min(totalHeight - this.owner.leftSlider.contentHeight, this.itemOffset(1) + itemBottom - this.owner.leftSlider.contentHeight);
         }
      }

      this.owner.leftSlider.dirty = true;
   }

   private void selectAndReveal(int index) {
      this.selectItem(index);
      this.scrollToSelection();
   }

   /**
    * Re-running onEnter after the base handling rebuilds the widgets and re-clamps scroll.
    */
   public final void onPointer(int x, int y) {
      super.onPointer(x, y);
      this.onEnter();
   }

   /**
    * The smaller of two thirds of available and the height of at most 6 rows. Example: available
    * 300 and 10 rows of 20 with 2-pixel separators give min(200, 130) = 130.
    */
   public final int getItemWidth(int available) {
      return Math.min(available * 2 / 3, this.contentHeight(Math.min(6, this.itemLabels.length)));
   }

   public final void tickRepeats(boolean active) {
      super.tickRepeats(active);
      // Converts held time into scroll pixels at one pixel per 7 time units and keeps the
      // remainder. Example: holdTicks 7 after a press plus deltaTime 16 is 23, giving 3 pixels
      // with 2 carried over.
      if (this.holdingDown || this.holdingUp) {
         this.holdTicks = (int)((long)this.holdTicks + GameUtil.deltaTime);
         if (this.holdTicks >= 7) {
            int steps = this.holdTicks / 7;
            this.holdTicks %= 7;
            if (this.holdingDown) {
               this.scrollBy(steps);
            }

            if (this.holdingUp) {
               this.scrollBy(-steps);
            }

            this.owner.leftSlider.dirty = true;
         }
      }

      // A true result from advanceTowardsGoal marks the slider dirty; the second argument is false
      // while the owner is modal.
      int highlightTarget = this.selectedIndex >= 0 ? this.itemOffset(this.selectedIndex) : -1;
      if (this.highlight.advanceTowardsGoal(highlightTarget, !this.owner.isModal, 140L)) {
         this.owner.leftSlider.dirty = true;
      }

      if (this.scrollPos.advanceTowardsGoal(this.targetScroll, !this.owner.isModal, 140L)) {
         this.owner.leftSlider.dirty = true;
         this.updateScrollArrows();
      }

      int viewWidth = this.viewHeight();
      if (this.selectedIndex >= 0 && this.lineWidths[this.selectedIndex] > viewWidth) {
         // scroll a too-long selected label back and forth
         int offsetTarget = this.offsetReversed ? -(this.lineWidths[this.selectedIndex] - viewWidth) : 0;
         this.labelOffset.advance(offsetTarget, false, 2500L);
         // Reaching either end flips the direction, so the label keeps sliding between 0 and its
         // negative limit while it stays selected.
         if (this.labelOffset.current == offsetTarget) {
            this.offsetReversed = !this.offsetReversed;
         }

         this.owner.leftSlider.dirty = true;
      }

      // While modal and active, an overflow seen in the last paint keeps the right slider
      // repainting.
      if (this.owner.isModal && active && this.labelOverflows) {
         this.owner.rightSlider.dirty = true;
      }

   }

   /**
    * Opening the page cancels any arrow hold left over.
    */
   public final void onOpen() {
      super.onOpen();
      this.holdingUp = false;
      this.holdingDown = false;
   }

   /**
    * Besides the base close, runs the same two owner actions as tapping the already selected row.
    */
   public final void onClose() {
      super.onClose();
      this.owner.onAction19();
      this.owner.onAction33();
   }

   /**
    * Reports event 8 with no payload to both the callback and the listener.
    */
   public final void onRefresh() {
      super.onRefresh();
      if (this.owner.currentCallback != null) {
         this.owner.queueEvent(this.owner.currentCallback, 8, (Object)null);
      }

      if (this.owner.listener != null) {
         this.owner.queueEvent(this.owner.listener, 8, (Object)null);
      }

   }

   /**
    * Moves the selection by step rows with wrap-around: Java's % keeps the sign, so 5 rows at
    * index 0 with step -1 give -1, corrected to 4. Nothing happens on an empty list.
    */
   public final void onVerticalStep(int step) {
      super.onVerticalStep(step);
      if (this.itemLabels.length > 0) {
         this.selectedIndex += step;
         this.selectedIndex %= this.itemLabels.length;
         if (this.selectedIndex < 0) {
            this.selectedIndex += this.itemLabels.length;
         }

         this.selectAndReveal(this.selectedIndex);
      }

   }

   /**
    * Reports the current selection as event 7 with its id; no event when nothing is selected.
    */
   public final void onCycle() {
      super.onCycle();
      if (this.selectedIndex >= 0) {
         if (this.owner.currentCallback != null) {
            this.owner.queueEvent(this.owner.currentCallback, 7, new Integer(this.itemIds[this.selectedIndex]));
         }

         if (this.owner.listener != null) {
            this.owner.queueEvent(this.owner.listener, 7, new Integer(this.itemIds[this.selectedIndex]));
         }
      }

   }

   public final void paintContent(Widget widget, Graphics graphics) {
   }

   /**
    * Draws by widget id: 13 and 14 are the arrows, 100 the list rows, anything else the slider
    * label with the selected text or "".
    */
   public final void drawContent(Widget widget, Graphics graphics) {
      switch(widget.id) {
      case 13:
         if (this.canScrollUp) {
            graphics.drawImage(ScreenController.arrowUpImage, (widget.contentWidth - ScreenController.arrowUpImage.getWidth()) / 2, 0, 0);
         }
         break;
      case 14:
         if (this.canScrollDown) {
            // Transform 1 is Sprite.TRANS_MIRROR_ROT180, a vertical flip, so the up-arrow image
            // also serves as the down arrow.
            graphics.drawRegion(ScreenController.arrowUpImage, 0, 0, ScreenController.arrowUpImage.getWidth(), ScreenController.arrowUpImage.getHeight(), 1, (widget.contentWidth - ScreenController.arrowUpImage.getWidth()) / 2, 0, 0);
         }
         break;
      case 100:
         int rowWidth = this.viewHeight();
         int rowHeight = this.owner.getRowY();
         int rowStep = this.itemOffset(1);
         // Only rows overlapping the viewport are painted. Example: pitch 22, scroll 50, viewport
         // 100 gives rows 2 to 6, the first at y -6; a negative, centered scroll gives first row 0
         // and a positive start y.
         int first = Math.max(0, this.scrollPos.current / rowStep);
         int last = Math.min(this.itemLabels.length - 1, (this.scrollPos.current + this.owner.leftSlider.contentHeight) / rowStep);
         boolean anyOverflow = false;
         int textWidth = rowWidth - 4;
         int startY = -this.scrollPos.current + first * rowStep;
         int y;
         if (this.owner.cellWidth > 0) {
            y = startY;

            // Each separator sits directly below its row; the last label gets none.
            for(int index = first; index <= last; ++index) {
               if (index < this.itemLabels.length - 1) {
                  graphics.setColor(1580832);
                  graphics.fillRect(0, y + rowHeight, rowWidth, this.owner.cellWidth);
               }

               y += rowStep;
            }
         }

         // The bar uses its own moving y, so it can sit between rows while sliding to the
         // selection.
         if (this.highlight.current >= 0) {
            graphics.setColor(5263440);
            graphics.fillRect(0, this.highlight.current - this.scrollPos.current, rowWidth, rowHeight);
         }

         y = startY;

         for(int index = first; index <= last; ++index) {
            int lineWidth = this.lineWidths[index];
            boolean overflowed;
            // The selected label is shifted by the marquee offset when wider than textWidth and
            // centered otherwise; other labels are truncated to rowWidth. Either call's result
            // marks an overflow.
            if (index == this.selectedIndex) {
               overflowed = this.owner.area.drawString(graphics, this.itemLabels[index], 2 + (lineWidth > textWidth ? this.labelOffset.current : (textWidth - lineWidth) / 2), y + this.owner.spacing);
            } else {
               overflowed = this.owner.area.drawTruncated(graphics, this.itemLabels[index], 2 + (lineWidth > textWidth ? 0 : (textWidth - lineWidth) / 2), y + this.owner.spacing, rowWidth, 'ə');
            }

            if (overflowed) {
               anyOverflow = true;
            }

            y += rowStep;
         }

         // Stored for tickRepeats to read on the next tick.
         this.labelOverflows = anyOverflow;
         break;
      default:
         ScreenController.drawSliderLabel(widget, graphics, this.selectedIndex >= 0 ? this.itemLabels[this.selectedIndex] : "", this.emptyHint, this.selectedIndex >= 0 ? this.itemLabels[this.selectedIndex] : "", this.owner.area, this.owner.minPos);
      }

   }

   /**
    * Widgets 10 and 12 both close the page, 11 refreshes it.
    */
   public final void onActivate(Widget widget) {
      switch(widget.id) {
      case 10:
         this.onClose();
         return;
      case 11:
         this.onRefresh();
         break;
      case 12:
         this.onClose();
         return;
      default:
      }
   }

   /**
    * Dragging down by dy pixels scrolls up by dy, so the content follows the pointer.
    */
   public final void onDragRegion(Widget widget, int dx, int dy, int x, int y) {
      switch(widget.id) {
      case 100:
         if (dy != 0) {
            this.scrollBy(-dy);
         }
      default:
      }
   }

   /**
    * Starts a hold-scroll only while the pressed arrow is shown and not already held; holdTicks 7
    * makes the next tick scroll at least one pixel at once.
    */
   public final void onPointerPressed(Widget widget, int x, int y) {
      switch(widget.id) {
      case 13:
         if (!this.canScrollUp || this.holdingUp) {
            return;
         }

         this.holdingUp = true;
         break;
      case 14:
         if (!this.canScrollDown || this.holdingDown) {
            return;
         }

         this.holdingDown = true;
         break;
      default:
         return;
      }

      this.holdTicks = 7;
   }

   public final void onPointerReleased(Widget widget) {
   }

   /**
    * When a held arrow loses focus, the scroll goal snaps to a row boundary. Up: scroll 50 at
    * pitch 22 targets the top of row 2, 44. Down: viewport 100 puts row 150 / 22 = 6 at the
    * bottom, and 152 - 100 = 52 aligns that row's bottom with the viewport's.
    */
   public final void onFocusLost(Widget widget) {
      int row;
      switch(widget.id) {
      case 13:
         if (!this.canScrollUp || this.contentHeight(this.itemLabels.length) <= this.owner.leftSlider.contentHeight || !this.holdingUp) {
            return;
         }

         row = this.scrollPos.current / this.itemOffset(1);
         this.targetScroll = this.itemOffset(row);
         break;
      case 14:
         if (!this.canScrollDown || this.contentHeight(this.itemLabels.length) <= this.owner.leftSlider.contentHeight || !this.holdingDown) {
            return;
         }

         row = (this.scrollPos.current + this.owner.leftSlider.contentHeight) / this.itemOffset(1);
         this.targetScroll = this.contentHeight(row + 1) - this.owner.leftSlider.contentHeight;
      default:
      }
   }

   /**
    * Same direction rule as onDragRegion, but marks the slider dirty even when scrollBy left the
    * position unchanged.
    */
   public final void onScroll(Widget widget, int dx, int dy) {
      switch(widget.id) {
      case 100:
         if (dy != 0) {
            this.scrollBy(-dy);
            this.owner.leftSlider.dirty = true;
         }
      default:
      }
   }

   /**
    * Maps the tap to a row by the pitch; a tap on the separator below a row fails the
    * contentHeight(index + 1) test and is ignored. Example: pitch 22, row 20: content y 20 selects
    * row 0, 21 selects nothing. Tapping the selected row again runs the owner's two actions, as
    * onClose does.
    */
   public final void onPointerTapped(Widget widget, int x, int y) {
      switch(widget.id) {
      case 100:
         int contentY = y + this.scrollPos.current;
         int index = contentY / this.itemOffset(1);
         if (contentY >= 0 && contentY <= this.contentHeight(index + 1) && index >= 0 && index < this.itemLabels.length) {
            if (index == this.selectedIndex) {
               this.owner.onAction19();
               this.owner.onAction33();
               return;
            }

            this.selectAndReveal(index);
         }
      default:
      }
   }

   public final void onFling(Widget widget, int x, int y) {
   }

   public final void onPointerEvent(Widget widget, int x, int y, boolean pressed) {
   }

   /**
    * Any move or resize of the list widget repositions the arrows.
    */
   public final void onYMoved(Widget widget, int amount) {
      switch(widget.id) {
      case 100:
         this.positionArrows();
      default:
      }
   }

   public final void onHeightChanged(Widget widget, int amount) {
      switch(widget.id) {
      case 100:
         this.positionArrows();
      default:
      }
   }

   public final void onWidthChanged(Widget widget, int amount) {
      switch(widget.id) {
      case 100:
         this.positionArrows();
      default:
      }
   }

   public final void onXMoved(Widget widget) {
      switch(widget.id) {
      case 100:
         this.positionArrows();
      default:
      }
   }

   /**
    * A finished vertical tween also refreshes the owner before the arrows follow.
    */
   public final void onYTweenEnd(Widget widget) {
      switch(widget.id) {
      case 100:
         this.owner.refresh();
         this.positionArrows();
      default:
      }
   }

   public final void onXTweenEnd(Widget widget) {
   }

   /**
    * Stopping repeats also ends any arrow hold.
    */
   public final void stopRepeats() {
      super.stopRepeats();
      this.holdingDown = false;
      this.holdingUp = false;
   }
}
