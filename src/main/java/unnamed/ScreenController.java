/*
 * Coordinates a two-slot overlay: a main page shown in the left slider widget (id 100) and a text
 * popup shown in the right slider widget (id 101). Each slot has a staged successor that waits in
 * pending or pendingTop until the slot is free. Every open method closes the popup, stages its
 * page and calls advance, which either swaps at once (non-modal) or runs a 140 ms slide whose end,
 * reported through onYTweenEnd, calls reset or promote to install the page. Page and slider state
 * is guarded by lock, while eventQueue has its own queueLock so other threads can queue callback
 * events that endFrame later dispatches outside lock. updateState turns phase changes into overlay
 * show and hide notifications, and input goes to the popup and, while phase is 2 or 3, to the main
 * page.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScreenController implements Listener, InputHandler {

	public boolean wasActive;
	public static Skin skin = Skin.instance;
	public Widget leftSlider;
	public Widget rightSlider;
	// 0 and 1: no page shown or sliding in; 2 and 3: page shown
	public int phase;
	/**
	 * Direction of the right slider's running slide: 1 while opening, -1 while closing, 0 when it
	 * rests; onYTweenEnd sets it back to 0.
	 */
	public int pendingDirection;
	/**
	 * Set by onYMoved once the right slider moves in pendingDirection, and at tween end; false
	 * means a slide was requested but has not moved yet.
	 */
	public boolean dragDone;
	/**
	 * Copy of the right slider's tween, taken when closeTop interrupts a slide that has already
	 * moved, so applyMessage can put it back; null otherwise.
	 */
	public ValueTracker gesture;
	/**
	 * pendingDirection and dragDone as they were when gesture was saved, restored together with
	 * it.
	 */
	public int savedDirection;
	public boolean savedFlag;
	/**
	 * Holds the background widget that layout clears and adds again on every call.
	 */
	public TouchDispatcher drawables;
	/**
	 * Guards page, popup, phase and slider state; the private helpers take it again while it is
	 * held, which works because Java monitors are reentrant.
	 */
	public final Object lock;
	/**
	 * Notified alongside currentCallback of overlay show and hide and of page changes.
	 */
	public Callback listener;
	/**
	 * Popup currently shown in the right slider.
	 */
	public HintPanel topPage;
	/**
	 * Popup waiting for topPage to be cleared; finishPending opens it.
	 */
	public HintPanel pendingTop;
	/**
	 * Main page shown in the left slider; input reaches it only in phases 2 and 3.
	 */
	public KeyRepeater current;
	/**
	 * Page staged by an open method, moved into current by promote.
	 */
	public KeyRepeater pending;
	public Callback currentCallback;
	public Callback pendingCallback;
	/**
	 * True when the last openPage call asked for the immediate swap; snapshot carries it so
	 * restore can repeat the same path.
	 */
	public boolean flagD;
	/**
	 * Guards only eventQueue, separate from lock, so queueEvent never waits on layout or page
	 * work.
	 */
	public final Object queueLock;
	public java.util.Vector eventQueue;
	public Font2 area;
	public Font2 area2;
	public int cellWidth;
	public int spacing;
	public int minPos;
	public int speed2;
	/**
	 * Chooses between animated slides (true) and instant swaps and popup clears (false).
	 */
	public boolean isModal;
	public int originX;
	public int originY;
	// time left before the current page is replaced, -1 when idle
	private long holdTimer;
	/**
	 * While true, finish does nothing and canLeave reports false.
	 */
	public boolean paused;
	public static Image arrowUpImage;
	public static Image backgroundImage;
	public static Image[] slotImages;

	public ScreenController() {
		this.wasActive = false;
		this.dragDone = false;
		this.gesture = null;
		this.pendingDirection = 0;
		this.drawables = new TouchDispatcher();
		this.lock = new Object();
		this.topPage = null;
		this.pendingTop = null;
		this.current = null;
		this.pending = null;
		this.currentCallback = null;
		this.pendingCallback = null;
		this.flagD = false;
		this.queueLock = new Object();
		this.eventQueue = new java.util.Vector();
		this.speed2 = 1;
		// Ids 100 and 101 are the values the widget callbacks below switch on.
		this.leftSlider = new Widget(null, skin, 100, 7,
				!GameClient.sound && Settings.get().mode == 1);
		this.rightSlider = new Widget(null, skin, 101, 6,
				!GameClient.sound && Settings.get().mode == 1);
		this.holdTimer = -1L;
		this.paused = false;
		this.phase = 0;
	}

	/**
	 * Must run before collectImages, which reads slotImages.length. The thirteen slot images are
	 * named by index 0 to 12.
	 */
	public static void loadImages() throws IOException {
		arrowUpImage = Image.createImage("/Data/All/itrfc/arrow_up.png");
		backgroundImage = Image.createImage("/Data/All/personage_background.png");
		slotImages = new Image[13];
		for (int i = 0; i < 13; i++)
			slotImages[i] = Image.createImage("/Data/All/itrfc/inv_slot_" + i + ".png");
	}

	/**
	 * Appends the images in load order: the arrow, the background, then slots 0 to 12.
	 */
	public static void collectImages(java.util.Vector imgs) {
		imgs.addElement(arrowUpImage);
		imgs.addElement(backgroundImage);
		for (int i = 0; i < slotImages.length; i++) {
			imgs.addElement(slotImages[i]);
		}
	}

	/**
	 * Must run before endFrame, which reads area, and before the first layout; it does not lay out
	 * by itself.
	 */
	public final void setup(Font2 font, Font2 secondFont, boolean modal, int spacing, int minPos
			, int cellWidth, int x, int y, Callback listener) {
		this.area = font;
		this.area2 = secondFont;
		this.spacing = spacing;
		this.minPos = minPos;
		this.cellWidth = cellWidth;
		this.listener = listener;
		this.isModal = modal;
		this.originX = x;
		this.originY = y;
		this.leftSlider.setActive(!GameClient.sound
				&& Settings.get().mode == 1);
		this.rightSlider.setActive(!GameClient.sound
				&& Settings.get().mode == 1);
		// Registers this controller as the sliders' layout listener; the handlers below react to
		// ids 100 and 101.
		this.leftSlider.layoutListener = this;
		this.rightSlider.layoutListener = this;
	}

	/**
	 * Lays out again with the new origin but without animating the page slider; keepPos stops the
	 * popup from starting a new slide. Both pages then receive the new origin through onPointer.
	 */
	public final void resize(int x, int y, boolean keepPos) {
		this.originX = x;
		this.originY = y;
		this.layout(true, keepPos, false);
		synchronized (this.lock) {
			if (this.current != null)
				this.current.onPointer(x, y);
			if (this.topPage != null)
				this.topPage.onPointer(x, y);
		}
	}

	/**
	 * Can be called from any thread; the entry is an array of callback, event type and argument,
	 * read back by endFrame's switch, so arg must match the type, e.g. an Integer for type 2.
	 */
	public final void queueEvent(Callback callback, int type, Object arg) {
		synchronized (this.queueLock) {
			this.eventQueue.addElement(new Object[] { callback, new Integer(type), arg });
		}
	}

	private boolean hasTopPage() {
		return this.topPage != null;
	}

	/**
	 * Any nonzero phase counts, including phase 1 while a page slides out.
	 */
	private boolean hasPending() {
		return this.phase != 0;
	}

	public final boolean isBusy() {
		return this.hasPending();
	}

	/**
	 * Edge detector over isBusy: when busy drops, notifyHidden runs once and wasActive clears;
	 * while busy, notifyShown runs on every call, not only on the rising edge.
	 */
	public final void updateState() {
		synchronized (this.lock) {
			boolean busy = this.isBusy();
			if (!busy && this.wasActive) {
				this.notifyHidden();
				this.wasActive = false;
				return;
			} else {
				if (busy)
					this.notifyShown();
				this.wasActive = busy;
			}
		}
	}

	/**
	 * Listeners hear onRestart only when the canvas accepts this controller as its overlay scene.
	 */
	private void notifyShown() {
		if (GameClient.gameCanvas.setOverlayScene(this)) {
			if (this.currentCallback != null)
				this.currentCallback.onRestart();
			if (this.listener != null)
				this.listener.onRestart();
		}
	}

	/**
	 * Listeners hear onClose only when the canvas accepts clearing the overlay scene.
	 */
	private void notifyHidden() {
		if (GameClient.gameCanvas.setOverlayScene(null)) {
			if (this.currentCallback != null)
				this.currentCallback.onClose();
			if (this.listener != null)
				this.listener.onClose();
		}
	}

	/**
	 * Closes the popup and forces the main page out; force lets advance leave phase 3, which an
	 * open call keeps.
	 */
	public final void finish() {
		synchronized (this.lock) {
			if (this.paused)
				return;
			this.closeTop();
			this.advance(true);
		}
	}

	/**
	 * Without a shown popup, a queued one is opened instead through finishPending. In modal mode
	 * the popup slides up to minus its height over 140 ms and onYTweenEnd later clears it; if that
	 * target is already set, no new slide starts. A slide that has already moved is first saved in
	 * gesture so applyMessage can undo this close.
	 */
	public final void closeTop() {
		synchronized (this.lock) {
			if (this.topPage != null) {
				if (this.isModal) {
					if (this.rightSlider.yTween.target != -this.rightSlider.height) {
						if (this.dragDone && this.pendingDirection != 0) {
							this.gesture = new ValueTracker();
							this.rightSlider.yTween.copyTo(this.gesture);
							this.savedDirection = this.pendingDirection;
							this.savedFlag = this.dragDone;
						}
						this.pendingDirection = -1;
						this.dragDone = false;
						this.rightSlider.animateY(this.rightSlider.currentY
								, (-this.rightSlider.height), 140L);
					}
				} else {
					this.clearTop();
				}
			} else {
				this.finishPending(false);
			}
			this.updateState();
		}
	}

	/**
	 * Drops the popup at once, then lets finishPending open a queued popup with cleared set to
	 * true.
	 */
	private void clearTop() {
		synchronized (this.lock) {
			this.topPage = null;
			this.rightSlider.setContentDelegate(null);
			this.rightSlider.syncYTween();
			this.finishPending(true);
			this.updateState();
		}
	}

	/**
	 * Acts only when no popup is shown and one is queued. A queued popup with neither a current
	 * nor a pending page is discarded rather than shown. Otherwise it opens, and in modal mode the
	 * right slider slides down from minus its height unless a slide is already running.
	 */
	private void finishPending(boolean cleared) {
		synchronized (this.lock) {
			if (this.topPage == null && this.pendingTop != null) {
				if (this.current == null && this.pending == null) {
					this.pendingTop = null;
				} else {
					this.pendingTop.open(cleared);
					this.pendingTop = null;
					if (this.isModal && !this.rightSlider.isYTweening()) {
						this.pendingDirection = 1;
						this.dragDone = false;
						this.rightSlider.animateY((-this.rightSlider.height),
								this.rightSlider.currentY, 140L);
					}
				}
			}
		}
	}

	/**
	 * Non-modal always swaps at once through reset. Modal: an inactive current page holds for 140
	 * ms, ended by reset in endFrame; phase 0 promotes at once; phase 2 promotes an active pending
	 * page directly and otherwise slides the page out to originY, whose end calls reset; phase 3
	 * slides out only when force is set; phase 1 is already sliding out and is left alone.
	 */
	private void advance(boolean force) {
		synchronized (this.lock) {
			if (this.isModal) {
				if (this.current != null && !this.current.isActive()) {
					this.phase = 1;
					this.holdTimer = 140L;
				} else {
					switch (this.phase) {
					case 0:
						this.promote();
						break;
					case 2:
						if (this.pending == null) {
							this.phase = 1;
							this.leftSlider.animateY(this.leftSlider.currentY
									, this.originY, 140L);
						} else if (this.pending.isActive()) {
							this.promote();
						} else {
							this.phase = 1;
							this.leftSlider.animateY(this.leftSlider.currentY
									, this.originY, 140L);
						}
						break;
					case 3:
						if (force) {
							this.phase = 1;
							this.leftSlider.animateY(this.leftSlider.currentY
									, this.originY, 140L);
						}
						break;
					}
				}
			} else {
				this.reset();
			}
			this.updateState();
		}
	}

	/**
	 * Completes a swap: listeners receive the old and new payloads, the old page leaves the left
	 * slider, the slider's tween snaps to its current y, and promote then installs pending from
	 * phase 0.
	 */
	private void reset() {
		synchronized (this.lock) {
			if (this.currentCallback != null) {
				this.currentCallback.onEvent(this.current != null ? this.current.payload
						: null, this.pending == null ? null : this.pending.payload);
			}
			if (this.listener != null) {
				this.listener.onEvent(this.current != null ? this.current.payload
						: null, this.pending == null ? null : this.pending.payload);
			}
			this.phase = 0;
			// The hold that advance started only waits for this swap, so it must not swap again.
			this.holdTimer = -1L;
			this.current = null;
			this.currentCallback = null;
			this.leftSlider.setContentDelegate(null);
			this.leftSlider.yTween.setImmediate(this.leftSlider.currentY);
			this.promote();
			this.updateState();
		}
	}

	/**
	 * Acts only in phase 0 or 2 with a staged page. The listener hears of the change only when a
	 * currentCallback exists. An active page moves phase 0 to 3 when modal or to 2 otherwise and
	 * leaves phase 2 as it is; an inactive page always gets phase 2. Repeat flags and canvas
	 * events are cleared before the new page is laid out.
	 */
	private void promote() {
		synchronized (this.lock) {
			switch (this.phase) {
			case 0:
			case 2:
				if (this.pending != null) {
					if (this.currentCallback != null) {
						this.currentCallback.onEvent(this.current != null
								? this.current.payload : null, this.pending.payload);
						if (this.listener != null) {
							this.listener.onEvent(this.current != null
									? this.current.payload : null, this.pending.payload);
						}
					}
					this.currentCallback = this.pendingCallback;
					this.current = this.pending;
					if (this.current.isActive()) {
						switch (this.phase) {
						case 0:
							if (this.isModal) {
								this.phase = 3;
							} else {
								this.phase = 2;
							}
							break;
						}
					} else {
						this.phase = 2;
					}
					this.current.clearRepeatFlags();
					GameClient.gameCanvas.clearEvents();
					this.pendingCallback = null;
					this.pending = null;
					this.refresh();
				}
			}
		}
	}

	/**
	 * True in phases 2 and 3, when the main page is shown and receives input.
	 */
	private boolean isPlaying() {
		boolean is = false;
		if (this.phase != 0 && this.phase != 1)
			is = true;
		return is;
	}

	/**
	 * Font height plus spacing above and below, e.g. 12 + 2 × 4 = 20.
	 */
	public final int getRowY() {
		return this.area.height + this.spacing * 2;
	}

	public final void refresh() {
		this.layout(true, false, true);
	}

	public final void layoutAll(boolean animate) {
		this.layout(animate, false, true);
	}

	/**
	 * Rebuilds the background widget and sizes both sliders from the vertical space above originY.
	 * The space starts at originY minus the current page's row height, loses two claw insets when
	 * an active page is shown in a busy phase, and loses the snake frame margins when a popup is
	 * shown. For example originY 300, row height 40, inset 6 and no popup leave 300 − 40 − 6 − 6 =
	 * 248.
	 */
	public final void layout(boolean animateData, boolean keepPos, boolean animateDetail) {
		synchronized (this.lock) {
			this.drawables.clear();
			// Id 99 is the background; its activation reaches onActivate, which refreshes both
			// pages.
			this.drawables.add(new Widget(this, skin, 99, 0, false,
					false, this.originX, this.originY, 0, 0, 4, 0, 0,
					this.originX, 0, this.originY));
			int space = this.originY - (this.current == null ? 0
					: this.current.getRowHeight());
			int step;
			int reduced;
			int remaining;
			if (this.hasPending() && this.hasTopPage()) {
				// Only space keeps the claw step; step is overwritten just below.
				if (this.current != null && this.current.isActive()) {
					step = space - Skin.clawInsetVertical;
					space = step - Skin.clawInsetVertical;
				}
				step = space - Skin.snakeTopOffsetY;
				reduced = step - (Skin.snakeBottomHeight
						- Skin.snakeBottomOffsetY);
				remaining = reduced;
			} else if (this.hasPending()) {
				if (this.current != null && this.current.isActive()) {
					step = space - Skin.clawInsetVertical;
					reduced = step - Skin.clawInsetVertical;
					remaining = reduced;
				} else {
					remaining = space;
				}
			} else if (this.hasTopPage()) {
				step = space - Skin.snakeTopOffsetY;
				reduced = step - (Skin.snakeBottomHeight
						- Skin.snakeBottomOffsetY);
				remaining = reduced;
			} else {
				remaining = space;
			}
			// The left slider is laid out only for an active page in a busy phase.
			if (this.hasPending() && this.current != null
					&& this.current.isActive()) {
				int itemWidth = this.current.getItemWidth(remaining);
				boolean open = this.leftSlider.isOpen();
				boolean animating = this.leftSlider.isYTweening();
				boolean immediate;
				// Sizes jump without animation when detail animation is off, in non-modal mode, or
				// on a first appearance in phase 3 before the slider is open.
				if (!animateDetail || !this.isModal
						|| this.phase == 3 && !open) {
					immediate = true;
				} else {
					immediate = false;
				}
				this.leftSlider.layout(this.originX, this.originY, 3
						, 0, 5, this.current.getRowHeight(), 0
						, this.current.computeWidth(), 0, itemWidth, !immediate
						, immediate, this.isModal, !this.isModal, immediate ? 0L : 140L
						, this.isModal ? 140L : 0L, false);
				// In modal mode the slider slides horizontally to baseX if it is closed or heading
				// elsewhere.
				if (this.isModal && (!this.leftSlider.isOpen() || this.leftSlider.xTween.target != this.leftSlider.baseX)) {
					this.leftSlider.snapToEnd();
					this.leftSlider.animateX(this.leftSlider.currentX
							, this.leftSlider.baseX, 140L);
				}
				if (this.isModal) {
					// Phases 0 and 1 aim the slider at originY, its hidden position; phases 2 and
					// 3 aim it at baseY. A slide starts only when the slider is neither at nor
					// already heading to that target, and a first appearance in phase 3 starts
					// from originY.
					switch (this.phase) {
					case 0:
					case 1:
						if (!animating && this.leftSlider.currentY != this.originY || animating && this.leftSlider.yTween.target != this.originY) {
							this.leftSlider.syncYTween();
							this.leftSlider.animateY(this.leftSlider.currentY
									, this.originY, 140L);
						}
						break;
					case 2:
					case 3:
						if (!animating && this.leftSlider.currentY != this.leftSlider.baseY || animating && this.leftSlider.yTween.target != this.leftSlider.baseY) {
							this.leftSlider.syncYTween();
							this.leftSlider.animateY(this.phase == 3 && !animating
									? this.originY
									: this.leftSlider.currentY, this.leftSlider.baseY, 140L);
						}
						break;
					}
				}
			}
			if (this.hasPending() && this.current != null
					&& this.current.isActive()) {
				// The popup only gets what the page leaves, e.g. 248 − 100 = 148.
				remaining -= this.leftSlider.height;
			}
			if (this.hasTopPage() && this.topPage != null) {
				// The popup takes its preferred height but at least the snake frame height and
				// never more than remaining; with remaining 148, preferred 30 and frame 20 − 4 + 6
				// = 22 it gets 30.
				int height = Math.min(remaining, Math.max(this.topPage
						.getItemWidth(remaining), Skin.snakeTopHeight
						- Skin.snakeTopOffsetY + Skin.snakeBottomOffsetY));
				// It animates only while a slide runs or is requested and keepPos is false, and
				// snaps when fully at rest.
				this.rightSlider.setBoundsAnimated(this.originX, this.originY, 3
						, 0, 4, 0, 0, this.topPage.computeWidth(), 0, height
						, (this.rightSlider.isYTweening()
								|| this.pendingDirection != 0) && !keepPos
						, !this.rightSlider.isYTweening()
								&& this.pendingDirection == 0, 0L, this.isModal
								&& animateData ? 140L : 0L);
			}
		}
	}

	/**
	 * Updates the shown list in place; returns false, changing nothing, when the current page is
	 * not a ListPage.
	 */
	public final boolean updateList(String[] items, int[] values, int index) {
		synchronized (this.lock) {
			if (this.current instanceof ListPage) {
				((ListPage) this.current).updateItems(items, values, index);
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Each open method keeps the same order: close the popup, stage callback and page in
	 * pendingCallback and pending, then advance without force, so a page in phase 3 stays shown
	 * until advance is forced, as finish does. A second call before the swap replaces the staged
	 * page.
	 */
	public final void openListPage(String[] items, int[] values, String text, int index
			, Callback callback, Object payload) {
		synchronized (this.lock) {
			this.closeTop();
			this.pendingCallback = callback;
			ListPage page = new ListPage(this, payload);
			page.setItems(items, values, text, index);
			this.pending = page;
			this.advance(false);
		}
	}

	/**
	 * Same staging order as openListPage, with a MapView built from the cell grid.
	 */
	public final void openGridPage(int width, int height, int[][] cells, Callback callback
			, Object payload) {
		synchronized (this.lock) {
			this.closeTop();
			this.pendingCallback = callback;
			MapView page = new MapView(this, payload);
			page.setMap(width, height, cells);
			this.pending = page;
			this.advance(false);
		}
	}

	/**
	 * Same staging order as openListPage, with a RingMenu holding the given content.
	 */
	public final void openFormPage(String[] items, int[] values, int index, String title
			, String text, String extra, boolean flag, Character2 character, Callback callback
			, Object payload) {
		synchronized (this.lock) {
			this.closeTop();
			this.pendingCallback = callback;
			RingMenu page = new RingMenu(this, payload);
			page.setContent(items, values, index, title, text, extra, flag, character);
			this.pending = page;
			this.advance(false);
		}
	}

	/**
	 * Same staging order as openListPage, with a number input limited to min and max.
	 */
	public final void openTextPage(int value, int min, int max, String label, Callback callback
			, Object payload) {
		synchronized (this.lock) {
			this.closeTop();
			this.pendingCallback = callback;
			NumberInputItem page = new NumberInputItem(this, payload);
			page.setRange(value, min, max, label);
			this.pending = page;
			this.advance(false);
		}
	}

	public final void openInfoPage(String text, int mode, Callback callback, Object payload) {
		synchronized (this.lock) {
			this.closeTop();
			this.pendingCallback = callback;
			TextGridField page = new TextGridField(this, payload);
			page.setText(text, mode);
			this.pending = page;
			this.advance(false);
		}
	}

	public final void openMessage(Callback callback, Object payload) {
		synchronized (this.lock) {
			this.closeTop();
			this.pendingCallback = callback;
			this.pending = new MessagePage(this, payload);
			this.advance(false);
		}
	}

	public final void openMessageWithText(Callback callback, String title, String text
			, Object payload) {
		synchronized (this.lock) {
			this.closeTop();
			this.pendingCallback = callback;
			this.pending = new MessagePage(this, title, text, payload);
			this.advance(false);
		}
	}

	/**
	 * Uses the animated path, as openPage with immediate false.
	 */
	public final void openConfirm(Callback callback, Object payload) {
		this.openPage(callback, false, payload);
	}

	/**
	 * immediate skips both slides: clearTop drops the popup at once and reset swaps in the
	 * OkScreen whatever the phase. flagD records the choice for snapshot.
	 */
	public final void openPage(Callback callback, boolean immediate, Object payload) {
		synchronized (this.lock) {
			this.flagD = immediate;
			if (immediate) {
				this.clearTop();
				this.pendingCallback = callback;
				this.pending = new OkScreen(this, payload);
				this.reset();
			} else {
				this.closeTop();
				this.pendingCallback = callback;
				this.pending = new OkScreen(this, payload);
				this.advance(false);
			}
		}
	}

	/**
	 * Captures the shown page, its callback and flagD under lock, for a later restore.
	 */
	public final Binding snapshot() {
		Binding binding;
		synchronized (this.lock) {
			binding = new Binding(this.currentCallback, this.current, this.flagD);
		}
		return binding;
	}

	/**
	 * An OkScreen that was opened immediately comes back through the same immediate path; any
	 * other page goes through closeTop and advance.
	 */
	public final void restore(Binding binding) {
		synchronized (this.lock) {
			if (binding.source instanceof OkScreen && binding.enabled) {
				this.clearTop();
				this.pendingCallback = binding.target;
				this.pending = binding.source;
				this.reset();
			} else {
				this.closeTop();
				this.pendingCallback = binding.target;
				this.pending = binding.source;
				this.advance(false);
			}
		}
	}

	public final void showMessage(String msg) {
		synchronized (this.lock) {
			this.applyMessage(msg, true);
		}
	}

	/**
	 * With no slide running or no popup, msg either queues and opens a new popup or rewrites the
	 * shown one. While opening, the popup just takes the new text. While closing: if the close has
	 * moved, a new popup is queued behind it; if it has not moved and nothing was interrupted, a
	 * new popup replaces the old one at once; if it interrupted an earlier slide, that slide's
	 * tween and state come back, reusing the popup if it was opening.
	 */
	private void applyMessage(String msg, boolean popup) {
		synchronized (this.lock) {
			if (this.pendingDirection == 0 || this.topPage == null) {
				if (this.topPage == null) {
					this.createPopup(msg);
					this.finishPending(false);
				} else {
					this.updatePopup(msg);
				}
			} else if (this.pendingDirection < 0) {
				if (this.dragDone) {
					this.createPopup(msg);
				} else if (this.gesture == null) {
					this.createPopup(msg);
					this.clearTop();
					this.rightSlider.stopScroll();
				} else {
					if (this.savedDirection > 0) {
						this.updatePopup(msg);
					} else {
						this.createPopup(msg);
					}
					this.gesture.copyTo(this.rightSlider.yTween);
					this.pendingDirection = this.savedDirection;
					this.dragDone = this.savedFlag;
				}
			} else if (this.pendingDirection > 0) {
				this.updatePopup(msg);
			}
			this.gesture = null;
			this.updateState();
			// showMessage passes true, which also clears icon, selection and lines.
			if (popup) {
				this.finishPopup();
			}
		}
	}

	/**
	 * Does nothing without a shown popup.
	 */
	private void updatePopup(String text) {
		synchronized (this.lock) {
			if (this.topPage == null)
				return;
			this.topPage.text = text;
			this.topPage.clearRepeatFlags();
		}
	}

	/**
	 * Only queues the panel, replacing any panel already queued; finishPending opens it.
	 */
	private void createPopup(String text) {
		synchronized (this.lock) {
			HintPanel panel = new HintPanel(this, null);
			panel.text = text;
			this.pendingTop = panel;
		}
	}

	/**
	 * These setters change a queued popup if there is one, otherwise the shown popup, which then
	 * gets onEnter. updateState runs after the lock is released and takes it again itself.
	 */
	public final void setPopupStyle(Character2 icon) {
		synchronized (this.lock) {
			if (this.pendingTop != null) {
				this.pendingTop.icon = icon;
			} else if (this.topPage != null) {
				this.topPage.icon = icon;
				this.topPage.onEnter();
			}
		}
		this.updateState();
	}

	public final void clearIconPopup() {
		synchronized (this.lock) {
			if (this.pendingTop != null) {
				this.pendingTop.clearIcon();
			} else if (this.topPage != null) {
				this.topPage.clearIcon();
				this.topPage.onEnter();
			}
		}
		this.updateState();
	}

	public final void dragPopup(int x, int y) {
		synchronized (this.lock) {
			if (this.pendingTop != null) {
				this.pendingTop.select(x, y);
			} else if (this.topPage != null) {
				this.topPage.select(x, y);
				this.topPage.onEnter();
			}
		}
		this.updateState();
	}

	private void scrollPopup() {
		synchronized (this.lock) {
			if (this.pendingTop != null) {
				this.pendingTop.clearSelection();
			} else if (this.topPage != null) {
				this.topPage.clearSelection();
				this.topPage.onEnter();
			}
		}
		this.updateState();
	}

	private void closePopup() {
		synchronized (this.lock) {
			if (this.pendingTop != null) {
				this.pendingTop.clearLines();
			} else if (this.topPage != null) {
				this.topPage.clearLines();
				this.topPage.onEnter();
			}
		}
		this.updateState();
	}

	/**
	 * Clears icon, selection and lines in that order, each followed by updateState.
	 */
	public final void finishPopup() {
		this.clearIconPopup();
		this.scrollPopup();
		this.closePopup();
	}

	public final void setPopupItems(int[][] items) {
		synchronized (this.lock) {
			if (this.pendingTop != null) {
				this.pendingTop.setLines(items);
			} else if (this.topPage != null) {
				this.topPage.setLines(items);
				this.topPage.onEnter();
			}
		}
		this.updateState();
	}

	/**
	 * Draws the touch widgets, then the popup's and the main page's effect layers, so the main
	 * page's effects end up on top.
	 */
	public final void paint(Graphics g, boolean flag) {
		this.drawables.paint(g);
		synchronized (this.lock) {
			if (this.topPage != null)
				((KeyRepeater) this.topPage).effectState.paint(g);
			if (this.current != null)
				((KeyRepeater) this.current).effectState.paint(g);
		}
	}

	public final void onShow() {
	}

	/**
	 * Reads font readiness before taking the lock, then counts holdTimer down and calls reset when
	 * it passes zero: 140 with 50 ms frames gives 90, 40, then −10 on the third frame. Then it
	 * ticks effects and repeats of the popup and the page, and the touch widgets.
	 */
	public final void endFrame() {
		boolean ready = this.area.isReady();
		synchronized (this.lock) {
			if (this.holdTimer >= 0L) {
				this.holdTimer -= GameUtil.deltaTime;
				if (this.holdTimer < 0L) {
					this.holdTimer = -1L;
					this.reset();
				}
			}
			if (this.topPage != null)
				((KeyRepeater) this.topPage).effectState.update((int) GameUtil.deltaTime);
			if (this.topPage != null)
				this.topPage.tickRepeats(ready);
			if (this.current != null)
				((KeyRepeater) this.current).effectState.update((int) GameUtil.deltaTime);
			if (this.current != null)
				this.current.tickRepeats(ready);
			this.drawables.update((int) GameUtil.deltaTime);
		}
		// take the queued callback events and dispatch them outside the lock
		Vector events = null;
		synchronized (this.queueLock) {
			if (this.eventQueue.size() > 0) {
				// Swapping in a new vector empties the queue in one step; events queued while
				// these run wait for the next frame.
				events = this.eventQueue;
				this.eventQueue = new Vector();
			}
		}
		if (events != null) {
			int count = events.size();
			int index = 0;
			while (index < count) {
				Object[] entry = (Object[]) events.elementAt(index);
				Callback callback = (Callback) entry[0];
				int type = ((Integer) entry[1]).intValue();
				Object arg = entry[2];
				// Unknown type codes are skipped; arg must be an Integer for the key, timer and
				// pointer types, a String for 12 and 13 and a Boolean for 15, or the cast throws.
				switch (type) {
				case 0:
					callback.onStart();
					break;
				case 1:
					callback.onStop();
					break;
				case 2:
					callback.onKeyDown(((Integer) arg).intValue());
					break;
				case 3:
					callback.onKeyUp(((Integer) arg).intValue());
					break;
				case 4:
					callback.onPause();
					break;
				case 5:
					callback.onDestroy();
					break;
				case 6:
					callback.onTimer(((Integer) arg).intValue());
					break;
				case 7:
					callback.onPointerPressed(((Integer) arg).intValue());
					break;
				case 8:
					callback.onShow();
					break;
				case 9:
					callback.onPointerReleased(((Integer) arg).intValue());
					break;
				case 10:
					callback.onHide();
					break;
				case 11:
					callback.onPointerDragged(((Integer) arg).intValue());
					break;
				case 12:
					callback.onMessage((String) arg);
					break;
				case 13:
					callback.onError((String) arg);
					break;
				case 14:
					callback.onReset();
					break;
				case 15:
					callback.onFocusChanged(((Boolean) arg).booleanValue());
					break;
				case 16:
					callback.onLoad();
					break;
				case 17:
					callback.onSave();
					break;
				case 18:
					callback.onRefresh();
					break;
				}
				++index;
			}
		}
	}

	/**
	 * Stops key repeats on the page and the popup.
	 */
	public final void suspend() {
		synchronized (this.lock) {
			if (this.current != null)
				this.current.stopRepeats();
			if (this.topPage != null)
				this.topPage.stopRepeats();
		}
	}

	public final boolean canLeave() {
		return !this.paused;
	}

	/**
	 * Turns a signed count into taps: each positive step starts and stops up on both receivers,
	 * each negative step does the same for down; 2 gives two up taps, 0 does nothing.
	 */
	public final void keyPressed(int steps) {
		while (steps > 0) {
			--steps;
			this.onAction16();
			this.onAction30();
		}
		while (steps < 0) {
			++steps;
			this.onAction15();
			this.onAction29();
		}
	}

	public final void keyEvent(int x, int y) {
	}

	/**
	 * The main page, when shown, sees the press first and may consume it; otherwise the popup
	 * tries, and the touch widgets get the press only when neither took it.
	 */
	public final void pointerPressed(int x, int y) {
		synchronized (this.lock) {
			if (this.current != null && this.isPlaying() && ((KeyRepeater) this.current).effectState.pointerPressed(x, y)) {
				return;
			} else if (this.topPage == null || !((KeyRepeater) this.topPage).effectState.pointerPressed(x, y)) {
				this.drawables.pointerPressed(x, y);
			}
		}
	}

	/**
	 * Drags go to every receiver without consumption.
	 */
	public final void pointerDragged(int x, int y) {
		synchronized (this.lock) {
			if (this.current != null && this.isPlaying())
				((KeyRepeater) this.current).effectState.pointerDragged(x, y);
			if (this.topPage != null)
				((KeyRepeater) this.topPage).effectState.pointerDragged(x, y);
			this.drawables.pointerDragged(x, y);
		}
	}

	/**
	 * The release reaches every receiver, then both pages get onOpen.
	 */
	public final void pointerReleased(int x, int y) {
		synchronized (this.lock) {
			if (this.current != null && this.isPlaying())
				((KeyRepeater) this.current).effectState.pointerReleased(x, y);
			if (this.topPage != null)
				((KeyRepeater) this.topPage).effectState.pointerReleased(x, y);
			this.drawables.pointerReleased(x, y);
			if (this.current != null && this.isPlaying())
				this.current.onOpen();
			if (this.topPage != null)
				this.topPage.onOpen();
		}
	}

	/**
	 * Action handlers forward to the main page only in phases 2 and 3, and to the popup whenever
	 * one is shown.
	 */
	public final void onAction13() {
		synchronized (this.lock) {
			if (this.current != null && this.isPlaying())
				this.current.onClose();
			if (this.topPage != null)
				this.topPage.onClose();
		}
	}

	public final void onAction14() {
		synchronized (this.lock) {
			if (this.current != null && this.isPlaying())
				this.current.onRefresh();
			if (this.topPage != null)
				this.topPage.onRefresh();
		}
	}

	public final void onAction6() {
	}

	public final void onAction7() {
	}

	public final void onAction8() {
	}

	public final void onAction9() {
	}

	public final void onAction10() {
	}

	public final void onAction11() {
	}

	public final void onAction12() {
	}

	public final void onAction22() {
	}

	public final void onAction23() {
	}

	public final void onAction24() {
	}

	public final void onAction25() {
	}

	public final void onAction27() {
	}

	public final void onAction28() {
	}

	/**
	 * Left and right start repeats here; the stop handlers below end them.
	 */
	public final void onAction17() {
		synchronized (this.lock) {
			if (this.current != null && this.isPlaying())
				this.current.startRepeatingLeft();
			if (this.topPage != null)
				this.topPage.startRepeatingLeft();
		}
	}

	public final void onAction18() {
		synchronized (this.lock) {
			if (this.current != null && this.isPlaying())
				this.current.startRepeatingRight();
			if (this.topPage != null)
				this.topPage.startRepeatingRight();
		}
	}

	public final void onAction15() {
		synchronized (this.lock) {
			if (this.current != null && this.isPlaying())
				this.current.startRepeatingDown();
			if (this.topPage != null)
				this.topPage.startRepeatingDown();
		}
	}

	public final void onAction16() {
		synchronized (this.lock) {
			if (this.current != null && this.isPlaying())
				this.current.startRepeatingUp();
			if (this.topPage != null)
				this.topPage.startRepeatingUp();
		}
	}

	public final void onAction19() {
		synchronized (this.lock) {
			if (this.current != null && this.isPlaying())
				this.current.onCycle();
			if (this.topPage != null)
				this.topPage.onCycle();
		}
	}

	public final void onAction31() {
		synchronized (this.lock) {
			if (this.current != null && this.isPlaying())
				this.current.stopLeft();
			if (this.topPage != null)
				this.topPage.stopLeft();
		}
	}

	public final void onAction32() {
		synchronized (this.lock) {
			if (this.current != null && this.isPlaying())
				this.current.stopRight();
			if (this.topPage != null)
				this.topPage.stopRight();
		}
	}

	public final void onAction29() {
		synchronized (this.lock) {
			if (this.current != null && this.isPlaying())
				this.current.stopDown();
			if (this.topPage != null)
				this.topPage.stopDown();
		}
	}

	public final void onAction30() {
		synchronized (this.lock) {
			if (this.current != null && this.isPlaying())
				this.current.stopUp();
			if (this.topPage != null)
				this.topPage.stopUp();
		}
	}

	public final void onAction33() {
		synchronized (this.lock) {
			if (this.current != null && this.isPlaying())
				this.current.onFinish();
			if (this.topPage != null)
				this.topPage.onFinish();
		}
	}

	public final void drawContent(Widget widget, Graphics g) {
	}

	public final void paintContent(Widget widget, Graphics g) {
	}

	public final void onDragRegion(Widget widget, int x, int y, int dx, int dy) {
	}

	public final void onPointerPressed(Widget widget, int x, int y) {
	}

	public final void onPointerTapped(Widget widget, int x, int y) {
	}

	public final void onXMoved(Widget widget) {
	}

	public final void onXTweenEnd(Widget widget) {
	}

	public final void onScroll(Widget widget, int x, int y) {
	}

	public final void onFling(Widget widget, int x, int y) {
	}

	/**
	 * Records that the right slider has begun moving in the requested direction; once dragDone is
	 * set, further motion is ignored until a new slide clears it. With no slide requested, a zero
	 * direction also sets it.
	 */
	public final void onYMoved(Widget widget, int direction) {
		switch (widget.id) {
		case 101:
			if (this.dragDone)
				break;
			if (this.pendingDirection < 0 && direction < 0)
				this.dragDone = true;
			if (this.pendingDirection > 0 && direction > 0)
				this.dragDone = true;
			if (this.pendingDirection != 0 || direction != 0)
				break;
			this.dragDone = true;
			break;
		}
	}

	/**
	 * A tap on the background widget reaches the pages as onAction14.
	 */
	public final void onActivate(Widget widget) {
		switch (widget.id) {
		case 99:
			this.onAction14();
			this.onAction7();
			break;
		}
	}

	/**
	 * Left slider: in phase 0 or 1 it has slid out, so reset completes the swap; in 2 or 3 it has
	 * slid in, phase becomes 2 and any pending page is promoted. Right slider: the finished slide
	 * is cleared; an opening that ended with another popup queued drops the shown one for it, and
	 * a closing drops the popup, which opens any queued one.
	 */
	public final void onYTweenEnd(Widget widget) {
		synchronized (this.lock) {
			switch (widget.id) {
			case 100:
				switch (this.phase) {
				case 0:
				case 1:
					this.reset();
					break;
				case 2:
				case 3:
					this.phase = 2;
					this.promote();
					break;
				}
				break;
			case 101:
				this.gesture = null;
				int direction = this.pendingDirection;
				this.pendingDirection = 0;
				this.dragDone = true;
				if (direction > 0) {
					if (this.pendingTop != null) {
						this.clearTop();
						this.rightSlider.stopScroll();
					}
				} else if (direction < 0) {
					this.clearTop();
				}
				break;
			}
		}
	}

	/**
	 * A nonzero height of the left slider tells the current page through onEnter; widths are
	 * handled the same way below.
	 */
	public final void onHeightChanged(Widget widget, int value) {
		synchronized (this.lock) {
			switch (widget.id) {
			case 100:
				if (this.current != null && value != 0)
					this.current.onEnter();
				break;
			}
		}
	}

	public final void onWidthChanged(Widget widget, int value) {
		synchronized (this.lock) {
			switch (widget.id) {
			case 100:
				if (this.current != null && value != 0)
					this.current.onEnter();
				break;
			}
		}
	}

	public final void onFocusLost(Widget widget) {
	}

	public final void onPointerReleased(Widget widget) {
	}

	public final void onPointerEvent(Widget widget, int x, int y, boolean flag) {
	}

	/**
	 * Adds one full-width widget with id 12 when single, otherwise two half-width widgets with ids
	 * 10 and 11, which drawSliderLabel labels; sliderWidth sets their size.
	 */
	public static void addSliders(boolean single, TouchDispatcher dispatcher, InputHandler handler
			, int width, int height, Font2 font, int padding) {
		if (single) {
			dispatcher.add(new Widget(handler, skin, 12, 3, false
					, width, height, 3, 0, 5, 0, 1, width
					, 0, sliderWidth(font, padding)));
		} else {
			dispatcher.add(new Widget(handler, skin, 10, 1, false
					, width, height, 0, 0, 5, 0, 1, width / 2
					, 0, sliderWidth(font, padding)));
			dispatcher.add(new Widget(handler, skin, 11, 2, false
					, width, height, 2, 0, 5, 0, 1, width / 2
					, 0, sliderWidth(font, padding)));
		}
	}

	/**
	 * Draws left for id 10, right for 11 and single for 12, centred in the widget width less 2 px
	 * on each side, or truncated to that width; width 60 and text 40 give avail 56 and x = 2 + 8 =
	 * 10.
	 */
	public static void drawSliderLabel(Widget widget, Graphics g
			, String left, String right, String single, Font2 font, int y) {
		switch (widget.id) {
		case 10:
		case 11:
			String text = "";
			int textWidth = 0;
			switch (widget.id) {
			case 10:
				text = left;
				textWidth = font.stringWidth(text);
				break;
			case 11:
				text = right;
				textWidth = font.stringWidth(text);
				break;
			}
			int avail = widget.width - 4;
			if (avail >= textWidth) {
				font.drawText(g, text, 2 + (avail - textWidth) / 2, y);
			} else {
				font.drawTruncated(g, text, 2, y, avail, 'ə');
			}
			break;
		case 12:
			int singleWidth = font.stringWidth(single);
			int singleAvail = widget.width - 4;
			if (singleAvail >= singleWidth) {
				font.drawText(g, single, 2 + (singleAvail - singleWidth) / 2, y);
			} else {
				font.drawTruncated(g, single, 2, y, singleAvail, 'ə');
			}
			break;
		}
	}

	/**
	 * Font height plus padding on both sides, e.g. 12 + 2 × 3 = 18.
	 */
	public static int sliderWidth(Font2 font, int padding) {
		return font.height + 2 * padding;
	}
}
