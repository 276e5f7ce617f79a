/*
 * Holds a static table of entries decoded from a Packet stream. Each entry has display strings,
 * required ids, a target slot and a per-level value table. load must run before entries or
 * indexTable are used; until then, count keeps its default.
 */
package unnamed;

import java.io.IOException;

public final class Catalog {

	public String title;
	public String subtitle;
	public String iconName;
	public String soundName;
	public String hint;
	public int unlockCost;
	public int[] requiredIds;
	public int slotIndex;
	public int[] values;
	public static Catalog[] entries;
	public static int count = 19;
	public static int[] indexTable;

	public Catalog() {

	}

	/**
	 * Reads the length-prefixed index table and then count entries, showing progress on the
	 * loading screen. An IOException is printed and leaves the arrays partly filled.
	 */
	public static void load(Packet h) {
		try {
			indexTable = new int[readLength(h)];

			for (int i = 0; i < indexTable.length; ++i) {
				indexTable[i] = h.in.readInt();
			}

			count = readLength(h);
			entries = new Catalog[count];

			for (int i = 0; i < count; ++i) {
				GameClient.loadingScreen.showText("Навык\r" + i + "/" + count);

				entries[i] = new Catalog();
				entries[i].title = h.in.readUTF();
				entries[i].subtitle = h.in.readUTF();

				entries[i].iconName = h.in.readUTF();
				entries[i].soundName = h.in.readUTF();
				entries[i].hint = h.in.readUTF();

				entries[i].requiredIds = new int[readLength(h)];

				for (int j = 0; j < entries[i].requiredIds.length; ++j) {
					entries[i].requiredIds[j] = h.in.readInt();
				}

				entries[i].slotIndex = h.in.readInt();
				entries[i].unlockCost = h.in.readInt();
				entries[i].values = new int[readLength(h)];

				for (int j = 0; j < entries[i].values.length; ++j) {
					entries[i].values[j] = h.in.readInt();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static int readLength(Packet h) throws IOException {
		int length = h.in.readInt();
		if (length < 0)
			throw new IOException("Invalid length: " + length);
		return length;
	}

	/**
	 * Levels past the end return the last value: with three values, level 5 returns values[2].
	 */
	public final int valueAt(int level) {
		if (level > values.length - 1)
			return  values[values.length - 1];

		return values[level];
	}

	public final void applyTo(int[] stats, int level) {
		stats[slotIndex] = values[level];
	}

}
