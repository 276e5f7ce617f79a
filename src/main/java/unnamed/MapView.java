/*
 * Shows a scrollable world map: the map image is drawn at minus the scroll offset, with a blinking
 * player cursor and quest markers placed at tile coordinates. Four arrow widgets (ids 130 to 133)
 * appear only in directions that can still scroll. Scrolling comes from arrow key repeats, pointer
 * drags and flings, and flings keep moving through tickRepeats with slowing inertia. Every path
 * keeps the offset in range through scrollVertically, scrollHorizontally or clampScrollPosition,
 * and the first two also refresh the can-scroll flags. setMap must run before layout, because map
 * size is read from GameClient.mapImage at that moment.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class MapView extends KeyRepeater implements InputHandler {
	/**
	 * Cursor position in tile units; it stays -1 until setMap supplies real values.
	 */
	private int cursorCol;
	private int cursorRow;
	/**
	 * Each entry's first two ints are a quest marker's column and row in tile units.
	 */
	private int[][] markers;
	private int mapWidth;
	private int mapHeight;
	/**
	 * Pixel offset of the viewport into the map. It becomes negative when the map is smaller than
	 * the viewport on that axis, which centers the map.
	 */
	private int scrollX;
	private int scrollY;
	/**
	 * Fling accumulators: each tick adds deltaTime*100, and every whole multiple of the speed
	 * moves the map one pixel. A larger speed magnitude therefore scrolls more slowly, and the
	 * sign gives the direction.
	 */
	private int scrollRemainderX = 0;
	private int scrollRemainderY = 0;
	private int scrollSpeedX = 0;
	private int scrollSpeedY = 0;
	private boolean canScrollUp;
	private boolean canScrollDown;
	private boolean canScrollLeft;
	private boolean canScrollRight;
	/**
	 * Running time in ms that drives the cursor blink.
	 */
	private long animTime = 0L;
	/**
	 * True during the part of each blink cycle when the cursor and markers are hidden.
	 */
	private boolean blinkOn = false;
	
	public MapView(ScreenController owner, Object caller) {
		super(owner, 7, 7, 7, 7, caller);
		this.cursorCol = -1;
		this.cursorRow = -1;
		// Starts empty so that drawContent's marker loop does nothing before setMap is called.
		this.markers = new int[0][];
	}

	/**
	 * GameClient.mapImage must already be loaded; its size becomes the scroll bounds.
	 */
	public final void setMap(int cursorCol, int cursorRow, int[][] markers) {
		this.mapWidth = GameClient.mapImage.getWidth();
		this.mapHeight = GameClient.mapImage.getHeight();
		this.cursorCol = cursorCol;
		this.cursorRow = cursorRow;
		this.markers = markers;
	}

	/**
	 * Resets scrolling and both fling speeds, and queues event code 0 to the callback and
	 * listener. It then recenters on the cursor and rebuilds the widgets. Centering and onEnter
	 * run after refresh, so they read the slider's content size as it stands after the refresh.
	 */
	public final void clearRepeatFlags() {
		super.clearRepeatFlags();
		this.owner.closeTop();
		this.canScrollUp = false;
		this.canScrollDown = false;
		this.canScrollLeft = false;
		this.canScrollRight = false;
		this.scrollSpeedX = 0;
		this.scrollSpeedY = 0;
		this.scrollY = 0;
		this.scrollX = 0;
		if (this.owner.currentCallback != null) {
			this.owner.queueEvent(this.owner.currentCallback, 0, (Object) null);
		}

		if (this.owner.listener != null) {
			this.owner.queueEvent(this.owner.listener, 0, (Object) null);
		}

		this.owner.refresh();
		this.centerOnCursor();
		this.onEnter();
		this.owner.updateState();
	}

	/**
	 * Rebuilds effectState from scratch: the left slider, the four arrow widgets, then the
	 * sliders. The flags and arrow layout are computed last because layoutArrows looks the arrows
	 * up by id in this list.
	 */
	public final void onEnter() {
		this.clampScrollPosition();
		this.effectState.clear();
		this.effectState.add(this.owner.leftSlider);
		this.effectState.add(new Widget(this, ScreenController.skin, 130, 0, false, false));
		this.effectState.add(new Widget(this, ScreenController.skin, 131, 0, false, false));
		this.effectState.add(new Widget(this, ScreenController.skin, 132, 0, false, false));
		this.effectState.add(new Widget(this, ScreenController.skin, 133, 0, false, false));
		ScreenController.addSliders(true, this.effectState, this,
				this.owner.originX, this.owner.originY,
				this.owner.area, this.owner.minPos);
		this.updateScrollFlags();
		this.layoutArrows();
		this.owner.leftSlider.setContentDelegate(this);
	}

	/**
	 * Scrolls only when the map is taller than the viewport, and clamps the offset to
	 * 0..mapHeight-contentHeight. Example: map 400, content 150, scrollY 240, delta 20 gives 260,
	 * which is clamped to 250. The slider is repainted only if the value changed. Key and drag
	 * input pass resetSpeed true to cancel a vertical fling; tickRepeats passes false so the
	 * inertia continues.
	 */
	private void scrollVertically(int delta, boolean resetSpeed) {
		if (this.mapHeight > this.owner.leftSlider.contentHeight) {
			int oldScrollY = this.scrollY;
			this.scrollY += delta;
			if (this.scrollY < 0) {
				this.scrollY = 0;
			}

			if (this.scrollY > this.mapHeight - this.owner.leftSlider.contentHeight) {
				this.scrollY = this.mapHeight - this.owner.leftSlider.contentHeight;
			}

			if (oldScrollY != this.scrollY) {
				this.owner.leftSlider.dirty = true;
				this.updateScrollFlags();
			}
		}
		if (resetSpeed) {
			this.scrollSpeedY = 0;
		}
	}

	/**
	 * Horizontal twin of scrollVertically, using mapWidth and contentWidth.
	 */
	private void scrollHorizontally(int delta, boolean resetSpeed) {
		if (this.mapWidth > this.owner.leftSlider.contentWidth) {
			int oldScrollX = this.scrollX;
			this.scrollX += delta;
			if (this.scrollX < 0) {
				this.scrollX = 0;
			}

			if (this.scrollX > this.mapWidth - this.owner.leftSlider.contentWidth) {
				this.scrollX = this.mapWidth - this.owner.leftSlider.contentWidth;
			}

			if (oldScrollX != this.scrollX) {
				this.owner.leftSlider.dirty = true;
				this.updateScrollFlags();
			}
		}
		if (resetSpeed) {
			this.scrollSpeedX = 0;
		}
	}

	/**
	 * Each flag is set only on an axis where the map exceeds the viewport. Example: map 400,
	 * content 150, scrollY 250 leaves 150 below the top, which is not more than 150, so
	 * canScrollDown is false.
	 */
	private void updateScrollFlags() {
		this.canScrollUp = false;
		this.canScrollDown = false;
		this.canScrollLeft = false;
		this.canScrollRight = false;
		if (this.mapHeight > this.owner.leftSlider.contentHeight) {
			if (this.scrollY > 0) {
				this.canScrollUp = true;
			}
			if (this.mapHeight - this.scrollY > this.owner.leftSlider.contentHeight) {
				this.canScrollDown = true;
			}
		}
		if (this.mapWidth > this.owner.leftSlider.contentWidth) {
			if (this.scrollX > 0) {
				this.canScrollLeft = true;
			}
			if (this.mapWidth - this.scrollX > this.owner.leftSlider.contentWidth) {
				this.canScrollRight = true;
			}
		}
	}

	/**
	 * Positions each arrow widget relative to the slider's content rectangle. The vertical arrows
	 * span the content width, and the side arrows span the content height. An arrow missing from
	 * effectState is skipped.
	 */
	private void layoutArrows() {
		Widget up;
		if ((up = this.effectState.findById(130)) != null) {
			up.setBoundsDefault(this.owner.originX, this.owner.originY,
					3, 0, 4,
					this.owner.leftSlider.contentY - 8, 0,
					this.owner.leftSlider.contentWidth, 0,
					ScreenController.arrowUpImage.getHeight());
		}

		Widget down;
		if ((down = this.effectState.findById(131)) != null) {
			down.setBoundsDefault(this.owner.originX, this.owner.originY,
					3, 0, 4,
					this.owner.leftSlider.contentY + this.owner.leftSlider.contentHeight
							- (ScreenController.arrowUpImage.getHeight() - 8),
					0,
					this.owner.leftSlider.contentWidth, 0,
					ScreenController.arrowUpImage.getHeight());
		}

		Widget left;
		if ((left = this.effectState.findById(132)) != null) {
			left.setBoundsDefault(this.owner.originX, this.owner.originY,
					0, this.owner.leftSlider.contentX - 8,
					3,
					this.owner.leftSlider.contentY + this.owner.leftSlider.contentHeight/2
							- this.owner.originY/2,
					0, ScreenController.arrowUpImage.getHeight(),
					0, this.owner.leftSlider.contentHeight);
		}

		Widget right;
		if ((right = this.effectState.findById(133)) != null) {
			right.setBoundsDefault(this.owner.originX, this.owner.originY,
					0,
					this.owner.leftSlider.contentX + this.owner.leftSlider.contentWidth
							- (ScreenController.arrowUpImage.getHeight() - 8),
					3,
					this.owner.leftSlider.contentY + this.owner.leftSlider.contentHeight/2 - this.owner.originY/2,
					0, ScreenController.arrowUpImage.getHeight(),
					0, this.owner.leftSlider.contentHeight);
		}

	}

	/**
	 * The cursor's pixel point is mapOffset + tile * tileSize, and the scroll puts that point at
	 * the viewport center before clamping. Example: offsetX 10, col 5, tileW 16 gives 90, and with
	 * contentWidth 120 scrollX is 30. Any fling is also stopped.
	 */
	private void centerOnCursor() {
		int cursorWorldX = GameClient.mapOffsetX + this.cursorCol*GameClient.mapTileW;
		int cursorWorldY = GameClient.mapOffsetY + this.cursorRow*GameClient.mapTileH;
		this.scrollY = cursorWorldY - this.owner.leftSlider.contentHeight/2;
		this.scrollX = cursorWorldX - this.owner.leftSlider.contentWidth/2;
		this.clampScrollPosition();
		this.scrollSpeedX = 0;
		this.scrollSpeedY = 0;
	}

	/**
	 * When the viewport is at least as large as the map on an axis, the scroll becomes minus half
	 * the gap. Example: content 200, map 160 gives -20, so the map is drawn 20 px in. Otherwise
	 * the offset is clamped to 0..map-content.
	 */
	private void clampScrollPosition() {
		if (this.owner.leftSlider.contentHeight >= this.mapHeight) {
			this.scrollY = -(this.owner.leftSlider.contentHeight - this.mapHeight)/2;
		} else {
			if (this.scrollY < 0) {
				this.scrollY = 0;
			}

			if (this.mapHeight - this.scrollY < this.owner.leftSlider.contentHeight) {
				this.scrollY = this.mapHeight - this.owner.leftSlider.contentHeight;
			}
		}

		if (this.owner.leftSlider.contentWidth >= this.mapWidth) {
			this.scrollX = -(this.owner.leftSlider.contentWidth - this.mapWidth)/2;
		} else {
			if (this.scrollX < 0) {
				this.scrollX = 0;
			}

			if (this.mapWidth - this.scrollX < this.owner.leftSlider.contentWidth) {
				this.scrollX = this.mapWidth - this.owner.leftSlider.contentWidth;
			}
		}

	}

	public final void onPointer(int pointerX, int pointerY) {
		super.onPointer(pointerX, pointerY);
		// Rebuilds the widgets after the base pointer handling.
		this.onEnter();
	}

	public final int getItemWidth(int availableWidth) {
		return Math.min(availableWidth*2/3, this.mapHeight);
	}

	public final int computeWidth() {
		return Math.min(this.owner.originX - Skin.clawInset*2, this.mapWidth);
	}

	public final void tickRepeats(boolean lowPerformance) {
		super.tickRepeats(lowPerformance);
		this.animTime += GameUtil.deltaTime;
		// The blink cycle is 1200 ms, and the cursor is hidden for the part past 700 ms. The
		// slider is repainted only on a state change.
		boolean shouldBlinkOff = this.animTime%1200L > 700L;
		if (this.blinkOn != shouldBlinkOff) {
			this.blinkOn = shouldBlinkOff;
			this.owner.leftSlider.dirty = true;
		}

		int scrollRemainderInc;
		int scrollRemainderInc1;
		if (this.scrollSpeedX != 0) {
			this.scrollRemainderX += GameUtil.deltaTime*100L;
			// A negative speed always passes this test, since the remainder is never negative. The
			// quotient is then negative and scrolls the other way; Java's % keeps the remainder's
			// sign, so it stays non-negative.
			if (this.scrollRemainderX >= this.scrollSpeedX) {
				scrollRemainderInc1 = this.scrollRemainderX/this.scrollSpeedX;
				this.scrollRemainderX %= this.scrollSpeedX;
				this.scrollHorizontally(scrollRemainderInc1, false);
				this.owner.leftSlider.dirty = true;
			}

			// Speed magnitude grows by 0.2% per ms, which slows the scroll. Example: speed 100
			// with deltaTime 50 moves 50 px this tick, and the speed becomes 110. Once the
			// magnitude reaches 5000 the fling stops.
			this.scrollSpeedX += (long)this.scrollSpeedX*200L
					*GameUtil.deltaTime/100000L;
			if (Math.abs(this.scrollSpeedX) >= 5000) {
				this.scrollSpeedX = 0;
			}
		}

		if (this.scrollSpeedY != 0) {
			this.scrollRemainderY += GameUtil.deltaTime*100L;
			if (this.scrollRemainderY >= this.scrollSpeedY) {
				scrollRemainderInc = this.scrollRemainderY/this.scrollSpeedY;
				this.scrollRemainderY %= this.scrollSpeedY;
				this.scrollVertically(scrollRemainderInc, false);
				this.owner.leftSlider.dirty = true;
			}

			this.scrollSpeedY += (long)this.scrollSpeedY*200L
					*GameUtil.deltaTime/100000L;
			if (Math.abs(this.scrollSpeedY) >= 5000) {
				this.scrollSpeedY = 0;
			}
		}

	}

	public final void onFinish() {
		super.onFinish();
	}

	public final void onOpen() {
		super.onOpen();
		if (this.owner.currentCallback != null) {
			// Opening, refreshing and cycling queue event code 1, while clearRepeatFlags queues
			// code 0.
			this.owner.queueEvent(this.owner.currentCallback, 1, (Object) null);
		}

		if (this.owner.listener != null) {
			this.owner.queueEvent(this.owner.listener, 1, (Object) null);
		}

	}

	public final void onRefresh() {
		super.onRefresh();
		if (this.owner.currentCallback != null) {
			this.owner.queueEvent(this.owner.currentCallback, 1, (Object) null);
		}

		if (this.owner.listener != null) {
			this.owner.queueEvent(this.owner.listener, 1, (Object) null);
		}

	}

	public final void onVerticalStep(int delta) {
		super.onVerticalStep(delta);
		// Key steps cancel any vertical fling.
		this.scrollVertically(delta, true);
	}

	public final void onHorizontalStep(int delta) {
		super.onHorizontalStep(delta);
		this.scrollHorizontally(delta, true);
	}

	public final void onCycle() {
		super.onCycle();
		if (this.owner.currentCallback != null) {
			this.owner.queueEvent(this.owner.currentCallback, 1, (Object) null);
		}

		if (this.owner.listener != null) {
			this.owner.queueEvent(this.owner.listener, 1, (Object) null);
		}

	}

	public final void paintContent(Widget widget, Graphics g) {
	}

	public final void drawContent(Widget widget, Graphics g) {
		int i;
		switch(widget.id) {
		// Widget 100 is the map area. The cursor and markers are drawn centered on their tile
		// points, and only while blinkOn is false.
		case 100:
			int offsetX = -this.scrollX;
			int offsetY = -this.scrollY;
			g.drawImage(GameClient.mapImage, offsetX, offsetY, 0);
			if (!this.blinkOn) {
				int cursorX = offsetX + GameClient.mapOffsetX
						+ this.cursorCol*GameClient.mapTileW;
				int cursorY = offsetY + GameClient.mapOffsetY
						+ this.cursorRow*GameClient.mapTileH;
				g.drawImage(Assets.worldMapPlayer,
						cursorX - Assets.worldMapPlayer.getWidth()/2,
						cursorY - Assets.worldMapPlayer.getHeight()/2, 0);

				for(i = 0; i < this.markers.length; ++i) {
					int[] marker = this.markers[i];
					int markerX = offsetX + GameClient.mapOffsetX
							+ marker[0]*GameClient.mapTileW;
					int markerY = offsetY + GameClient.mapOffsetY
							+ marker[1]*GameClient.mapTileH;
					g.drawImage(Assets.worldMapQuest,
							markerX - Assets.worldMapQuest.getWidth()/2,
							markerY - Assets.worldMapQuest.getHeight()/2, 0);
				}
			}

		break;
		case 130:
			if (this.canScrollUp) {
				g.drawImage(ScreenController.arrowUpImage,
						widget.width/2 - ScreenController.arrowUpImage.getWidth()/2, 0, 0);
			}
		break;
		case 131:
			if (this.canScrollDown) {
				// One up-arrow image serves all four arrows: TRANS_MIRROR_ROT180 flips it
				// vertically for down, and ROT270 and ROT90 turn it for left and right.
				g.drawRegion(ScreenController.arrowUpImage, 0, 0,
						ScreenController.arrowUpImage.getWidth(),
						ScreenController.arrowUpImage.getHeight(),
						Sprite.TRANS_MIRROR_ROT180, widget.width/2
								- ScreenController.arrowUpImage.getWidth()/2, 0, 0);
			}
		break;
		case 132:
			if (this.canScrollLeft) {
				g.drawRegion(ScreenController.arrowUpImage, 0, 0,
						ScreenController.arrowUpImage.getWidth(),
						ScreenController.arrowUpImage.getHeight(),
						Sprite.TRANS_ROT270, 0, widget.height/2
								- ScreenController.arrowUpImage.getWidth()/2, 0);
			}
		break;
		case 133:
			if (this.canScrollRight) {
				g.drawRegion(ScreenController.arrowUpImage, 0, 0,
						ScreenController.arrowUpImage.getWidth(),
						ScreenController.arrowUpImage.getHeight(),
						Sprite.TRANS_ROT90, 0, widget.height/2
								- ScreenController.arrowUpImage.getWidth()/2, 0);
			}
		break;
		default:
			ScreenController.drawSliderLabel(widget, g, "", "", "\u0292\u0293OK",
					this.owner.area, this.owner.minPos);
		}
	}

	public final void onActivate(Widget widget) {
		switch (widget.id) {
			case 0xc:
				this.onOpen();
			break;
		}
	}

	public final void onPointerEvent(Widget widget, int layoutX, int layoutY, boolean horizontal) {
	}

	public final void onPointerTapped(Widget widget, int startX, int startY) {
	}

	public final void onScroll(Widget widget, int dragX, int dragY) {
	}

	public final void onDragRegion(Widget widget, int deltaX, int deltaY, int totalDeltaX, int totalDeltaY) {
		switch(widget.id) {
		case 100:
			// The map moves opposite to the drag, so it follows the pointer. Example: deltaX 10
			// sets scrollX back by 10.
			if (deltaX != 0) {
				this.scrollHorizontally(-deltaX, true);
			}

			if (deltaY != 0) {
				this.scrollVertically(-deltaY, true);
			}
		break;

		}
	}

	/**
	 * Pressing the map stops a fling. Pressing an arrow starts a KeyRepeater repeat only if that
	 * direction can scroll, and onFocusLost stops the same pairing.
	 */
	public final void onPointerPressed(Widget widget, int pointerX, int pointerY) {
		switch(widget.id) {
			case 100:
				this.scrollSpeedX = 0;
				this.scrollSpeedY = 0;
			break;
			case 130:
				if (this.canScrollUp) {
					this.startRepeatingDown();
				}
			break;
			case 131:
				if (this.canScrollDown) {
					this.startRepeatingUp();
				}
			break;
			case 132:
				if (this.canScrollLeft) {
					this.startRepeatingLeft();
				}
			break;
			case 133:
				if (this.canScrollRight) {
					this.startRepeatingRight();
				}
			break;
		}
	}

	public final void onPointerReleased(Widget widget) {
	}

	// Stops the key repeat started by pressing an arrow widget.
	public final void onFocusLost(Widget widget) {
		switch(widget.id) {
			case 130:
				this.stopDown();
			break;
			case 131:
				this.stopUp();
			break;
			case 132:
				this.stopLeft();
			break;
			case 133:
				this.stopRight();
			break;
		}
	}

	public final void onFling(Widget widget, int velocityX, int velocityY) {
		switch(widget.id) {
		case 100:
			// The velocity is negated like a drag, and both accumulators restart from zero.
			// tickRepeats then treats the value as time per pixel.
			this.scrollSpeedX = velocityX != 0 ? -velocityX : 0;
			this.scrollRemainderX = 0;
			this.scrollSpeedY = velocityY != 0 ? -velocityY : 0;
			this.scrollRemainderY = 0;
		break;

		}
	}

	public final void onYMoved(Widget widget, int horizontal) {
		switch (widget.id) {
			case 100:
				// The arrows depend on the map widget's position and size, so they are re-laid out
				// on each move or resize.
				this.layoutArrows();
			break;
		}
	}

	public final void onYTweenEnd(Widget widget) {
		switch (widget.id) {
			case 100:
				// A finished vertical tween also refreshes the owner before the arrows are re-laid
				// out.
				this.owner.refresh();
				this.layoutArrows();
			break;
		}
	}

	public final void onXMoved(Widget widget) {
		switch (widget.id) {
			case 100:
				this.layoutArrows();
			break;
		}
	}

	public final void onHeightChanged(Widget widget, int horizontal) {
		switch (widget.id) {
			case 100:
				if (horizontal != 0) {
					this.layoutArrows();
				}
			break;
		}
	}

	public final void onXTweenEnd(Widget widget) {
	}

	public final void onWidthChanged(Widget widget, int horizontal) {
		switch (widget.id) {
			case 100:
				if (horizontal != 0) {
					this.layoutArrows();
				}
			break;
		}
	}
}
