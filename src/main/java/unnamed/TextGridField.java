/*
 * Runs an on-screen keyboard whose grid of key labels is drawn into the owner's left slider and
 * driven by steps, press/finish cycles and pointer hits. cursorCol, cursorRow and tableIndex pick
 * one label. onFinish turns a finished press into a table switch, clear, submit, backspace or an
 * appended character; edits go through filterText and are then queued as events to the owner's
 * callback and listener. computeLayout gives the geometry shared by drawing, pointer hit-testing
 * and placing the cursorSprite pop-up. clearRepeatFlags needs labels to be set, because it builds
 * labelWidths, which drawing reads to centre labels.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// On-screen keyboard: one or more tables of key labels laid out as a grid.
// Neighbouring cells that carry the same label form a single key and are drawn
// without borders between them.
public class TextGridField extends KeyRepeater implements InputHandler {
   /**
    * Index of the label table now shown; the next-table key advances it, wrapping over
    * labels.length.
    */
   public int tableIndex = 0;
   /**
    * Current input. setText sets it, and every edit passes through filterText before it is
    * announced.
    */
   public String text;
   /**
    * True from onCycle or a pointer hit until onFinish, stopRepeats or onOpen clears it; it
    * selects the pressed look for the focused key.
    */
   public boolean pressed = false;
   /**
    * Set only by a pointer hit inside the grid; it enables the pop-up drawing and makes onOpen
    * finish the press.
    */
   public boolean pointerDown = false;
   public int cellPadding;
	/**
	 * Indexed [table][row][col]; labelWidths has the same shape and is filled in clearRepeatFlags.
	 */
	public String[][][] labels = null;
	public int[][][] labelWidths = null;
	/**
	 * Cell images cached for mode 1 and rebuilt only when the cell size changes.
	 */
	public Image normalImage = null;
	public Image focusImage = null;
	public Image pressedImage = null;
	public int cursorCol = 0;
	public int cursorRow = 0;
	/**
	 * Coordinates of the four command keys, checked against the cursor in onFinish; a cell that
	 * matches one of them does not insert its label.
	 */
	public int nextTableCol = -1;
	public int nextTableRow = -1;
	public int backspaceCol = -1;
	public int backspaceRow = -1;
	public int submitCol = -1;
	public int submitRow = -1;
	public int clearCol = -1;
	public int clearRow = -1;
	/**
	 * Pop-up placed over the cursor cell by updateCursor and added to the effect state in onEnter.
	 */
	public Widget cursorSprite = new Widget (this, ScreenController.skin, 500, 0, false);
		
	public int getRowHeight () {
		return 0;
	}
	
	/**
	 * Measures every label once with the owner's font area, so drawing reads widths instead of
	 * measuring each frame. It then rebuilds the slider state through onEnter and sends out the
	 * current filtered text as a change event.
	 */
	public void clearRepeatFlags () {
		super.clearRepeatFlags();
		labelWidths = new int[labels.length][][];
		for (int i = 0 ; i < labels.length ; ++i) {
		   labelWidths[i] = new int[labels[i].length][];
		   for (int j = 0 ; j < labels[i].length ; ++j) {
		      labelWidths[i][j] = new int[labels[i][j].length];
		      for (int k = 0 ; k < labels[i][j].length ; ++k) {
		         labelWidths[i][j][k] = owner.area.stringWidth(labels[i][j][k]);
		      }
		   }
		}
		// cellPosition uses this padding, so row extents computed before this call use whatever
		// value was there before.
		cellPadding = Skin.toothBorderWidth;
		owner.closeTop();
		owner.refresh();
		// Runs after closeTop and refresh because it rebuilds effectState and attaches this field
		// as the slider's content delegate.
		onEnter();
		text = filterText(text);
		notifyTextChanged(text);
		owner.updateState();
	}
	
	public TextGridField (ScreenController par0, Object param) {
	   // Puts the four command keys in the last four columns of the last row of the first table,
	   // in the order next-table, backspace, submit, clear. With 10 columns and 4 rows they sit at
	   // (6,3), (7,3), (8,3) and (9,3). Columns are counted from the width of the first row.
	   this(par0, Labels.labels, Labels.labels[0][0].length - 4, Labels.labels[0].length - 1, Labels.labels[0][0].length - 3, Labels.labels[0].length - 1, Labels.labels[0][0].length - 2, Labels.labels[0].length - 1, Labels.labels[0][0].length - 1, Labels.labels[0].length - 1, param);
	}
	
	public TextGridField (ScreenController par0, String[][][] labels, int nextTableCol, int nextTableRow, int backspaceCol, int backspaceRow, int submitCol, int submitRow, int clearCol, int clearRow, Object param) {
	   super(par0, 300, 300, 300, 300, param);
	   this.labels = labels;
	   this.nextTableCol = nextTableCol;
	   this.nextTableRow = nextTableRow;
	   this.backspaceCol = backspaceCol;
	   this.backspaceRow = backspaceRow;
	   this.submitCol = submitCol;
	   this.submitRow = submitRow;
	   this.clearCol = clearCol;
	   this.clearRow = clearRow;
	   cursorSprite.propagates = true;
	}
		
	public int getLeftInset () {
		return 0;
	}
	
	public static int getRightInset () {
		return 0;
	}
	
	public String getTitle () {
		return "\u0292\u0293\u0414\u0430";
	}
	
	/**
	 * Identity hook that subclasses can override; every edit and clearRepeatFlags pass the text
	 * through it.
	 */
	public String filterText (String string) {
		return string;
	}
	
	/**
	 * Queues event 12 with the new text, first to the current callback and then to the listener,
	 * skipping any that is null.
	 */
	public void notifyTextChanged (String str) {
		if (owner.currentCallback != null) {
			owner.queueEvent(owner.currentCallback, 12, str);
		}
		if (owner.listener != null) {
			owner.queueEvent(owner.listener, 12, str);
		}
	}
	
	/**
	 * Same routing as notifyTextChanged, with event 13 carrying the final text.
	 */
	public void notifyValueSet (String str) {
		if (owner.currentCallback != null) {
			owner.queueEvent(owner.currentCallback, 13, str);
		}
		if (owner.listener != null) {
			owner.queueEvent(owner.listener, 13, str);
		}
	}
	/**
	 * Same routing with event 14 and no payload.
	 */
	public void notifyReset () {
		if (owner.currentCallback != null) {
			owner.queueEvent(owner.currentCallback, 14, null);
		}
		if (owner.listener != null) {
			owner.queueEvent(owner.listener, 14, null);
		}
	}
		
	/**
	 * Only stores the values. It sends no event, triggers no redraw and does not check index
	 * against labels.length.
	 */
	public final void setText (String string, int index) {
		text = string;
	   tableIndex = index;
	}	
	
	/**
	 * A press started by the pointer is completed through onFinish. Both flags are then cleared so
	 * no key stays pressed.
	 */
	public final void onOpen () {
		super.onOpen();
		if (pointerDown) {
			onFinish();
		}
		pointerDown = false;
		pressed = false;
	}
	
	/**
	 * The submit key reaches this through onFinish; the final text is reported after the base
	 * close.
	 */
	public final void onClose () {
		super.onClose();
		notifyValueSet(text);
	}
	
	/**
	 * The clear key reaches this through onFinish.
	 */
	public final void onRefresh () {
		super.onRefresh();
		notifyReset();
	}
	
	public void onActivate (Widget widget) {}
	
	public final void onDragRegion (Widget widget, int x, int y, int width, int height) {}
	
	public final void onScroll (Widget widget, int x, int y) {}
	
	public final void onFling (Widget widget, int x, int y) {}
	
	public final void onPointerReleased (Widget widget) {}
	
	public final void onYTweenEnd (Widget widget) {}
	
	public final void onPointerTapped (Widget widget, int x, int y) {}
	
	public final void onPointerPressed (Widget widget, int x, int y) {}
	
	/**
	 * Rebuilds the effect list from scratch: sliders, then the left slider and the cursor sprite.
	 * The cursor is positioned before this field becomes the slider's content delegate.
	 */
	public void onEnter () {
      super.effectState.clear();
      ScreenController.addSliders(false, super.effectState, this, owner.originX, owner.originY, owner.area, owner.minPos);
      super.effectState.add(owner.leftSlider);
      super.effectState.add(cursorSprite);
      updateCursor();
      owner.leftSlider.setContentDelegate(this);
   }
	
	/**
	 * Returns unless a press is active, so a finish with no press does nothing. The four command
	 * checks are independent, so a cell shared by several commands runs all of them. A cell that
	 * matches none appends its label, e.g. "ab" plus "c" gives "ab" then "abc".
	 */
	public final void onFinish() {
		super.onFinish();
		if (!pressed) {
		   return;
		}
		pressed = false;
	   owner.leftSlider.dirty = true;
		boolean isNonInsert = false;
		if (cursorCol == nextTableCol && cursorRow == nextTableRow) {
		   isNonInsert = true;
		   tableIndex = GameUtil.mod(tableIndex + 1, labels.length);
		   owner.leftSlider.dirty = true;
		}
		if (cursorCol == clearCol && cursorRow == clearRow) {
		   isNonInsert = true;
		   onRefresh();
		}
		if (cursorCol == submitCol && cursorRow == submitRow) {
		   isNonInsert = true;
			onClose();
		}
		if (cursorCol == backspaceCol && cursorRow == backspaceRow) {
		   isNonInsert = true;
		   // Backspace on empty text changes nothing and sends no event; otherwise "abc" becomes
		   // "ab" and is announced.
		   if (text.length() >= 1) {
		      text = text.substring(0, text.length() - 1);
		      text = filterText(text);
		      notifyTextChanged(text);
		   }
		}
		if (!isNonInsert) {
		   String character = labels[tableIndex][cursorRow][cursorCol];
		   text += character;
		   text = filterText(text);
		   notifyTextChanged(text);
		}
	}
	
	/**
	 * Starts a press that onFinish will consume and marks the slider for redraw.
	 */
	public final void onCycle() {
		super.onCycle();
		pressed = true;
	   owner.leftSlider.dirty = true;
	}
	
	/**
	 * Moves by value, then keeps stepping one cell in the same direction while the label still
	 * equals the starting one, so a key spanning several cells is crossed in one step. Example: in
	 * the row "a b sp sp sp c", stepping right from index 2 passes 3 and 4 and stops on 5. The
	 * counter stops a row made of one label from looping forever. The column count comes from row
	 * 0.
	 */
	public final void onHorizontalStep(int value) {
	  super.onHorizontalStep(value);
	   if (value == 0) {
	      return;
	   }
	   String sampleString = labels[tableIndex][cursorRow][cursorCol];
	   int colCount = getColumnCount();
	   cursorCol = GameUtil.mod(cursorCol + value, colCount);
	   int i = 0;
	   while (labels[tableIndex][cursorRow][cursorCol].equals(sampleString)) {
	      cursorCol = GameUtil.mod(cursorCol + (value > 0 ? 1 : -1), colCount);
	      i++;
	      if (i > colCount) {
	         break;
	      }
	   }
	   owner.leftSlider.dirty = true;
	}
	
	/**
	 * Vertical counterpart of onHorizontalStep, so keys that span several rows are crossed in one
	 * step.
	 */
	public final void onVerticalStep(int value) {
	   super.onVerticalStep(value);
	   if (value == 0) {
	      return;
	   }
	   String sampleString = labels[tableIndex][cursorRow][cursorCol];
	   int rowCount = getRowCount();
	   cursorRow = GameUtil.mod(cursorRow + value, rowCount);
	   int i = 0;
	   while (labels[tableIndex][cursorRow][cursorCol].equals(sampleString)) {
	      cursorRow = GameUtil.mod(cursorRow + (value > 0 ? 1 : -1), rowCount);
	      i++;
	      if (i > rowCount) {
	         break;
	      }
	   }
	   owner.leftSlider.dirty = true;
	}
	
	public final void onFocusLost (Widget widget) {}
		
	public final void onXMoved (Widget widget) {}
	
	public final void onXTweenEnd (Widget widget) {}
		
	public final void onYMoved (Widget widget, int key) {}
	
	public final void onHeightChanged (Widget widget, int key) {}
	
	public final void onWidthChanged (Widget widget, int key) {}
	
	public final void paintContent (Widget widget, Graphics g) {}
	
	/**
	 * Width left inside both claw insets, rounded down to a multiple of the column count: 233
	 * pixels over 10 columns gives 23 per column, so 230.
	 */
	public final int computeWidth () {
		int logicalWidth = owner.originX - Skin.clawInset * 2;
		int colWidth = logicalWidth / getColumnCount();
		return colWidth * getColumnCount();
	}
	
	public final int getRowCount () {
		return labels[tableIndex].length;
	}
		
	/**
	 * Only the grid widget is handled. Both flags are cleared first, so a touch outside the grid
	 * cancels any pending press.
	 */
	public final void onPointerEvent (Widget widget, int x, int y, boolean held) {
		switch (widget.id) {
		default:
			break;
		case 100:
		   int[] drawParams = computeLayout();
			pointerDown = false;
			pressed = false;
			// The bounds test keeps the computed cell inside the grid. With x offset 4 and cell
			// width 24, a touch at x 53 gives column (53 - 4) / 24 = 2.
			if (x >= drawParams[0] && y >= drawParams[1] && x < drawParams[0] + drawParams[2] * getColumnCount() && y < drawParams[1] + drawParams[3] * getRowCount()) {
			   pointerDown = true;
			   pressed = true;
	         int newCol = (x - drawParams[0]) / drawParams[2];
	         int newRow = (y - drawParams[1]) / drawParams[3];
			   cursorCol = newCol;
			   cursorRow = newRow;
			   updateCursor();
			}
         owner.leftSlider.dirty = true;
		   break;
		}
	}
	
	public final int getItemWidth (int width) {
		return Math.min(width - HintPanel.rowHeight(2, owner), cellPosition(getRowCount()) + getLeftInset() + getRightInset());
	}
	
	/**
	 * Re-runs onEnter after the base handling so the sliders and cursor sprite are rebuilt.
	 */
	public final void onPointer (int x, int y) {
		super.onPointer(x, y);
		onEnter();
	}
		
	// Pixel extent of the given number of rows
	public final int cellPosition (int index) {
		return index * (owner.getRowY() + cellPadding * 2);
	}
	
	/**
	 * Clears the press without calling onFinish, so a stopped press inserts nothing.
	 */
	public final void stopRepeats () {
		super.stopRepeats();
		pointerDown = false;
		pressed = false;
	}
	
	public void drawContent (Widget widget, Graphics g) {
	   int[] layout = computeLayout();
	   int cellWidth = layout[2];
	   int cellHeight = layout[3];
		switch (widget.id) {
      // key grid
		case 100:
		      
		   // Image caching applies only in mode 1. A resize that changes the cell size rebuilds
		   // all three images.
		   if (Settings.current().mode == 1 && (normalImage == null || normalImage.getWidth() != cellWidth || normalImage.getHeight() != cellHeight)) {
		      normalImage = Image.createImage(cellWidth, cellHeight);
		      Graphics normalGraphics = normalImage.getGraphics();
		      paintNormalCell(cellWidth, cellHeight, normalGraphics, 0, 0);
		      focusImage = Image.createImage(cellWidth, cellHeight);
		      Graphics focusGraphics = focusImage.getGraphics();
		      paintFocusCell(cellWidth, cellHeight, focusGraphics, 0, 0);
		      pressedImage = Image.createImage(cellWidth, cellHeight);
		      Graphics pressedGraphics = pressedImage.getGraphics();
		      paintPressedCell(cellWidth, cellHeight, pressedGraphics, 0, 0);
		   }
		   // Every cell whose label equals the cursor's label is drawn focused, so all cells of a
		   // multi-cell key light up together.
		   String focusedString = labels[tableIndex][cursorRow][cursorCol];
		   
		   int x, y;
		   y = layout[1];
		   int rowCount = labels[tableIndex].length;
		   boolean[] emptyEdges;
		   for (int i = 0 ; i < rowCount ; ++i) {
		      x = layout[0];
		      int colCount = labels[tableIndex][i].length;
		      for (int j = 0 ; j < colCount ; ++j) {
		         String str = labels[tableIndex][i][j];
		         // A cell with all four edges true is a single-cell key and is drawn as a whole
		         // framed cell. Otherwise drawBorder draws only the true sides, so merged cells
		         // read as one key.
		         emptyEdges = getCellEdges(j, i, str);
            if (str.equals(focusedString)) {
               if (emptyEdges[0] && emptyEdges[1] && emptyEdges[2] && emptyEdges[3]) {
                  if (Settings.current().mode == 1) {
                     g.drawImage(pressed ? pressedImage : focusImage, x, y, 0);
                  } else {
                     paintCell(pressed ? 2 : 1, cellWidth, cellHeight, g, x, y);
                  }
               } else {
                  if (pressed) {
                     Widget.drawBorder(g, x, y, cellWidth, cellHeight, Skin.toothCornerPressImage, Skin.toothBorderPressImage, Skin.toothCornerPressWidth, Skin.toothCornerPressHeight, Skin.toothBorderPressWidth, Skin.toothBorderPressWidth, Skin.toothBorderPressWidth, Skin.toothBorderPressHeight, emptyEdges[0], emptyEdges[1], emptyEdges[2], emptyEdges[3], 0x205920);
                  } else {
                     Widget.drawBorder(g, x, y, cellWidth, cellHeight, Skin.toothCornerSelectImage, Skin.toothBorderSelectImage, Skin.toothCornerSelectWidth, Skin.toothCornerSelectHeight, Skin.toothBorderSelectWidth, Skin.toothBorderSelectWidth, Skin.toothBorderSelectWidth, Skin.toothBorderSelectHeight, emptyEdges[0], emptyEdges[1], emptyEdges[2], emptyEdges[3], 0x454534);
                  }
               }
            } else {
               if (emptyEdges[0] && emptyEdges[1] && emptyEdges[2] && emptyEdges[3]) {
                  if (Settings.current().mode == 1) {
                     g.drawImage(normalImage, x, y, 0);
                  } else {
                     paintCell(0, cellWidth, cellHeight, g, x, y);
                  }
               } else {
                  Widget.drawBorder(g, x, y, cellWidth, cellHeight, Skin.toothCornerImage, Skin.toothBorderImage, Skin.toothCornerWidth, Skin.toothCornerHeight, Skin.toothBorderWidth, Skin.toothBorderWidth, Skin.toothBorderWidth, Skin.toothBorderHeight, emptyEdges[0], emptyEdges[1], emptyEdges[2], emptyEdges[3], 0x040404);
               }
            }
      		   // Centred horizontally by the cached width and vertically by the font height; a
      		   // multi-cell key repeats its label in each of its cells.
      		   int labelWidth = labelWidths[tableIndex][i][j];
      		   owner.area.draw(g, str, x + (cellWidth - labelWidth) / 2, y + (cellHeight - owner.area.height) / 2);
	            x += cellWidth;
		      }
		      y += cellHeight;
		   }
		   break;
      // pop-up over the pressed key
      case 500:
         // Shown only for pointer presses on single-cell keys.
         if (pointerDown) {
            String str = labels[tableIndex][cursorRow][cursorCol];
            emptyEdges = getCellEdges(cursorCol, cursorRow, str);
            if (emptyEdges[0] && emptyEdges[1] && emptyEdges[2] && emptyEdges[3]) {
               // The frame is shortened by the arrow height minus one border width, so the arrow
               // drawn below overlaps the frame's bottom edge by one border.
               Widget.drawBorder(g, 0, 0, widget.width, widget.height - (Skin.toothArrowPressHeight - Skin.toothBorderPressWidth), Skin.toothCornerPressImage, Skin.toothBorderPressImage, Skin.toothCornerPressWidth, Skin.toothCornerPressHeight, Skin.toothBorderPressWidth, Skin.toothBorderPressWidth, Skin.toothBorderPressWidth, Skin.toothBorderPressHeight, true, true, true, true, 0x205920);
               int arrowStartX = widget.width / 2 - Skin.toothArrowPressWidth / 2;
               int arrowStartY = widget.height - Skin.toothArrowPressHeight;
               g.drawImage(Skin.toothArrowPressImage, arrowStartX, arrowStartY, 0);
              
               int labelWidth = labelWidths[tableIndex][cursorRow][cursorCol];
               owner.area.draw(g, str, (widget.contentWidth - labelWidth) / 2, (cellHeight - owner.area.height) / 2);
            }
         }
         break;
		default:
			ScreenController.drawSliderLabel(widget, g, getTitle(), "\u0294\u0295\u041d\u0435\u0442", "", owner.area, owner.minPos);
			break;
		}
	}
	
	/**
	 * Types 0, 1 and 2 pick the normal, focus and pressed look; any other value draws nothing.
	 */
	private void paintCell (int type, int width, int height, Graphics g, int x, int y) {
	   switch (type) {
	      case 0:
	         paintNormalCell(width, height, g, x, y);
	         break;
	      case 1:
	         paintFocusCell(width, height, g, x, y);
	         break;
	      case 2:
	         paintPressedCell(width, height, g, x, y);
	   }
	}
	
	private static void paintNormalCell (int width, int height, Graphics g, int x, int y) {
	   g.setColor(0x040404);
      g.fillRect(x, y, width, height);
      Widget.drawFrame(g, x, y, width, height, Skin.toothCornerImage, Skin.toothBorderImage, Skin.toothCornerWidth, Skin.toothCornerHeight, Skin.toothBorderWidth, Skin.toothBorderWidth, Skin.toothBorderWidth, Skin.toothBorderHeight);
	}
	
	/**
	 * Dark base, then an inner fill inset by the border width and clamped to at least 1 pixel so
	 * tiny cells still show the colour, then the frame on top.
	 */
	private static void paintFocusCell (int width, int height, Graphics g, int x, int y) {
	   g.setColor(0x040404);
      g.fillRect(x, y, width, height);
      g.setColor(0x454534);
      g.fillRect(x + Skin.toothBorderSelectWidth, y + Skin.toothBorderSelectWidth, Math.max(1, width - Skin.toothBorderSelectWidth * 2), Math.max(1, height - Skin.toothBorderSelectWidth * 2));
      Widget.drawFrame(g, x, y, width, height, Skin.toothCornerSelectImage, Skin.toothBorderSelectImage, Skin.toothCornerSelectWidth, Skin.toothCornerSelectHeight, Skin.toothBorderSelectWidth, Skin.toothBorderSelectWidth, Skin.toothBorderSelectWidth, Skin.toothBorderSelectHeight);
	}
	
	/**
	 * Same layering as paintFocusCell, with the press border width and the press fill colour.
	 */
	private static void paintPressedCell (int width, int height, Graphics g, int x, int y) {
	   g.setColor(0x040404);
	   g.fillRect(x, y, width, height);
	   g.setColor(0x205920);
      g.fillRect(x + Skin.toothBorderPressWidth, y + Skin.toothBorderPressWidth, Math.max(1, width - Skin.toothBorderPressWidth * 2), Math.max(1, height - Skin.toothBorderPressWidth * 2));
      Widget.drawFrame(g, x, y, width, height, Skin.toothCornerPressImage, Skin.toothBorderPressImage, Skin.toothCornerPressWidth, Skin.toothCornerPressHeight, Skin.toothBorderPressWidth, Skin.toothBorderPressWidth, Skin.toothBorderPressWidth, Skin.toothBorderPressHeight);
	}
	
	// Returns {x, y, cellWidth, cellHeight} of the grid inside the slider area
	public int[] computeLayout () {
	   // Clamping to 1 keeps cell sizes nonzero, which the pointer hit test divides by. Example:
	   // content 245 by 100 with 10 columns and 4 rows gives cells 24 by 25 and an x offset of
	   // (245 - 240) / 2 = 2.
	   int h = Math.max(1, owner.leftSlider.contentHeight - getLeftInset() - getRightInset());
	   int cellWidth = Math.max(1, owner.leftSlider.contentWidth / getColumnCount());
	   int cellHeight = Math.max(1, h / getRowCount());
	   int y = getLeftInset() + (h - cellHeight * getRowCount()) / 2;
	   int x = (owner.leftSlider.contentWidth - cellWidth * getColumnCount()) / 2;
	   int[] result = new int[] {x, y, cellWidth, cellHeight};
	   return result;
	}
		
	/**
	 * Taken from row 0 of the current table; stepping and layout treat every row as this wide.
	 */
	public final int getColumnCount () {
      return labels[tableIndex][0].length;
   }
	
	// Left, right, top and bottom: true where the neighbour is the grid edge or carries another label
	public final boolean[] getCellEdges (int col, int row, String reference) {
      // For the row "a sp sp b", the cell at column 1 with reference "sp" has a true left edge
      // ("a" differs) and a false right edge.
      boolean[] result = new boolean[] {col <= 0 || !labels[tableIndex][row][col - 1].equals(reference), col >= labels[tableIndex][row].length - 1 || !labels[tableIndex][row][col + 1].equals(reference), row <= 0 || !labels[tableIndex][row - 1][col].equals(reference), row >= labels[tableIndex].length - 1 || !labels[tableIndex][row + 1][col].equals(reference)};
      return result;
	}
	
	public final void updateCursor () {
      int[] layout = computeLayout();
      // Places the sprite in screen coordinates over the cursor cell, 3 pixels larger on each
      // side. It is raised by one cell height plus a fixed offset so the pop-up sits above the
      // key, and made taller by the arrow's overhang.
      cursorSprite.setBoundsDefault(owner.originX, owner.originY, 0, owner.leftSlider.contentX + layout[0] + cursorCol * layout[2] - 3, 4, owner.leftSlider.contentY + layout[1] + cursorRow * layout[3] - layout[3] - 3 - 11, 1, layout[2] + 6, 1, layout[3] + 6 + (Skin.toothArrowPressHeight - Skin.toothBorderPressWidth));
      cursorSprite.dirty = true;
	}
}
