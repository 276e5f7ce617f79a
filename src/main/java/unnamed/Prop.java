/*
 * Animated prop read from a stream as key, label, sheet index, frame and offset, and drawn with
 * the Assets.attacks sheet at sheetIndex. When it is not active, reload and draw do nothing and
 * getOffsetY returns 0.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Prop {
	public Stats renderer;
	public String key;
	public String label;
	public int sheetIndex;
	public int frame;
	public int offset;
	public boolean active;

	public Prop(DataInputStream h, boolean active) {

		this.renderer = new Stats(0);
		this.active = false;
		try {
			this.active = active;
			key = h.readUTF();
			label = h.readUTF();
			sheetIndex = h.readInt();
			frame = h.readInt();
			offset = h.readInt();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public final void reload() {
		if (!active)
			return;

		Assets.attacks[sheetIndex].advanceCursor(renderer, (int) GameUtil.deltaTime);
	}

	public final void draw(Graphics g, int x, int y) {
		if (!active)
			return;

		Assets.attacks[sheetIndex].drawAt(g, renderer, x - Assets.attacks[sheetIndex].centerX, y - getOffsetY());
	}

	/**
	 * draw subtracts this value from y: for example, centerY 30 and offset 10 draw the sheet 20
	 * above y.
	 */
	public final int getOffsetY() {
		if (!active)
			return 0;

		return Assets.attacks[sheetIndex].centerY - offset;
	}
}
