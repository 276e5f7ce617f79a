/*
 * Holds records read from a stream into the static array all, shown by a progress line per record.
 * Per record the stream gives two labels, two skipped ints, a sized int list, two texts, a loop
 * flag, then per slot a slot index byte and pairs of shorts. getFrame builds a Character2 from one
 * element of each slot's first pair.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class StageData {
	public static StageData[] all;

	public boolean loop;
	public int[] sizes;
	public String[] labels;
	public String[] texts;
	public byte[] slots;
	public short[][][] frames;

	public StageData() {
		this.loop = false;
		// Default sizes; load always replaces them.
		this.sizes = new int[]{29, 21, 29, 21, 29, 21, 29, 21, 10, 10};
	}

	public final Character2 getFrame(int idx) {
		Character2 character = new Character2();

		for(int slot = 0; slot < this.slots.length; ++slot) {
			// idx picks element 0 or 1 of the slot's first pair, so it must be 0 or 1, and every
			// slot needs at least one pair.
			character.stageIds[this.slots[slot]] = this.frames[slot][0][idx];
		}

		return character;
	}

	public static void load(DataInputStream input) throws IOException {
		all = new StageData[input.readInt()];

		for(int i = 0; i < all.length; ++i) {
			GameClient.loadingScreen.showText("\u0420\u0430\u0441\u0430 " + (i + 1) + "/" + all.length);
			StageData stage = new StageData();
			all[i] = stage;
			stage.labels = new String[]{input.readUTF(), input.readUTF()};
			// Two ints are read and discarded to keep the stream aligned.
			input.readInt();
			input.readInt();
			stage.sizes = new int[input.readInt()];

			for(int j = 0; j < stage.sizes.length; ++j) {
				stage.sizes[j] = input.readInt();
			}

			stage.texts = new String[]{input.readUTF(), input.readUTF()};
			stage.loop = input.readBoolean();
			// Counts are signed bytes, so only 0..127 give a valid array length.
			stage.slots = new byte[input.readByte()];
			stage.frames = new short[stage.slots.length][][];

			for(int j = 0; j < stage.slots.length; ++j) {
				stage.slots[j] = input.readByte();
				stage.frames[j] = new short[input.readByte()][];

				for(int k = 0; k < stage.frames[j].length; ++k) {
					stage.frames[j][k] = new short[2];
					stage.frames[j][k][0] = input.readShort();
					stage.frames[j][k][1] = input.readShort();
				}
			}
		}

	}
}
