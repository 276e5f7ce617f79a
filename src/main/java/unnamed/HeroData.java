/*
 * Holds one entry's display, availability and appearance data. readFrom decodes the appearance
 * part from a stream into levels, levelSlots and levelPairs plus an optional range. buildStats
 * combines those arrays with the player's StageData to choose one sprite id for each of 17 slots,
 * and describeTo pushes the description, the range and that Character2 into the menu. The other
 * fields are plain public values that the name, scaling and availability helpers read.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public final class HeroData {
	public int				id						= -1;
	public long				stamp					= -1L;
	public int				count					= 1;
	public int				state					= 0;
	public boolean			locked					= false;
	public boolean			visible					= false;
	public String			title					= null;
	public int				rank					= 0;
	public long				expiry					= 0L;
	/**
	 * Keys are Byte and values Integer; getLevelCount casts on that assumption.
	 */
	public Hashtable		attributes				= new Hashtable();
	public boolean			active;
	public boolean			ready;
	public boolean			blocked;
	public boolean			pending;
	public boolean			joined;
	public boolean			banned;
	public boolean			muted;
	public boolean			online;
	public int				minLevel;
	public int				maxLevel;
	public boolean			selected				= false;

	public int				xPos;
	public int				yPos;
	public int				zPos;
	public boolean			flying;
	public boolean			scripted;
	public int				baseValue;
	public int				bonusValue;
	public int				multiplier;
	public int				cooldown;
	public String			baseName;
	public String			suffixName;
	public String			description;
	public boolean			enabled;
	public boolean			hasCost;
	public boolean			hidden					= false;
	public boolean			disabled				= false;
	public byte				kindCode;
	public boolean			marked;
	public String			label;
	public byte				minTier					= -1;
	public byte				maxTier					= -1;
	public boolean			interactive				= true;
	public boolean			solid					= true;
	public boolean			hasRange				= false;
	public int				rangeMin				= -1;
	public int				rangeMax				= -1;
	public byte				sortKey;
	public String			iconName;
	public SaveRecord		equipment				= null;

	/**
	 * Empty defaults mean hasLevels is false and buildStats returns null until readFrom or
	 * copyFrom fills these arrays.
	 */
	public byte[]			levels					= new byte[0];
	public short[][]		levelSlots				= new short[0][0];
	public byte[][]			levelPairs				= new byte[0][2];

	public int				hp;
	public int				mp;
	public int				atk;
	public int				def;
	public int				spd;
	public int				luk;

	public int				exp;
	public int				gold;

	/**
	 * A key that is absent counts as 0 rather than failing.
	 */
	public final int getLevelCount(byte entryId) {
		if (!attributes.containsKey(new Byte(entryId))) {
			return 0;
		}

		return ((Integer) attributes.get(new Byte(entryId))).intValue();
	}

	public final String getFullName() {
		return new StringBuffer().append(baseName).append(suffixName).append(
				"").toString();
	}

	public final String getDisplayName() {
		return formatName(count, baseName, suffixName);
	}

	/**
	 * For example, baseValue 2, bonusValue 1, waitTicks 3 and basePrice 10 give (2 + 1 * 3) * 10 =
	 * 50.
	 */
	public final long scaleValue(long basePrice) {
		return (baseValue + bonusValue * GameClient.waitTicks) * basePrice;
	}

	/**
	 * Count 1 gives name plus description; count 3 with "Sword" and "+1" gives "3xSword+1".
	 */
	public static String formatName(int count, String name, String description) {
		return count == 1 ? new StringBuffer().append(name).append(description)
				.append("").toString() : new StringBuffer().append(count)
				.append("x").append(name).append(description).append("")
				.toString();
	}

	/**
	 * Layout: a range flag, two range ints only if the flag is set, a byte count of slots, each
	 * slot as a byte index followed by a byte length and that many shorts, then a byte count of
	 * pairs of two bytes each.
	 */
	public final void readFrom(DataInputStream stream) throws IOException {
		hasRange = stream.readBoolean();

		// When the flag is false, rangeMin and rangeMax keep whatever values they held before.
		if (hasRange) {
			rangeMin = stream.readInt();
			rangeMax = stream.readInt();
		}

		byte num = stream.readByte();
		levels = new byte[num];
		levelSlots = new short[num][];

		for (int i = 0; i < num; i++) {
			levels[i] = stream.readByte();

			levelSlots[i] = new short[stream.readByte()];

			for (int j = 0; j < levelSlots[i].length; j++) {
				levelSlots[i][j] = stream.readShort();
			}
		}

		levelPairs = new byte[stream.readByte()][];

		for (int i = 0; i < levelPairs.length; i++) {
			levelPairs[i] = new byte[2];

			levelPairs[i][0] = stream.readByte();
			levelPairs[i][1] = stream.readByte();
		}

	}

	/**
	 * The arrays are assigned by reference, so both objects share them and an element changed in
	 * one shows in the other.
	 */
	public final void copyFrom(HeroData source) throws IOException {
		hasRange = source.hasRange;
		rangeMin = source.rangeMin;
		rangeMax = source.rangeMax;

		levels = source.levels;
		levelSlots = source.levelSlots;
		levelPairs = source.levelPairs;
	}

	public final boolean hasLevels() {
		return levels.length > 0;
	}

	/**
	 * Returns null when there are no levels or when any step throws, for example from an index out
	 * of range.
	 */
	public final Character2 buildStats(int characterSet, int animationIndex) {
		if (levels.length <= 0) {
			return null;
		}

		try {
			Character2 character = new Character2();
			Vector[] pieces = new Vector[17];
			byte[] parts = new byte[17];

			for (int i = 0; i < 17; i++) {
				pieces[i] = new Vector();
				parts[i] = 0;
			}

			// Base sprite ids come from the stage data of characterSet, taking column
			// animationIndex of each frame.
			StageData stageData = StageData.all[characterSet];

			for (int i = 0; i < stageData.slots.length; i++) {
				pieces[stageData.slots[i]].removeAllElements();

				for (int j = 0; j < stageData.frames[i].length; j++) {
					pieces[stageData.slots[i]].addElement(new Short(stageData.frames[i][j][animationIndex]));
				}
			}

			// Each listed slot replaces its base list with the entry's own ids.
			for (int i = 0; i < levels.length; i++) {
				pieces[levels[i]].removeAllElements();

				for (int j = 0; j < levelSlots[i].length; j++) {
					pieces[levels[i]].addElement(new Short(levelSlots[i][j]));
				}

				// parts ends up holding, for each slot, the largest value paired with it, or 0 if
				// none; pairs (3,1) and (3,2) leave parts[3] at 2.
				for (int j = 0; j < levelPairs.length; j++) {
					if (levelPairs[j][1] > parts[levelPairs[j][0]]) {
						parts[levelPairs[j][0]] = levelPairs[j][1];
					}
				}

			}

			for (int i = 0; i < 17; i++) {
				// parts[i] selects which id in slot i's list is used, and an empty slot gives -1.
				character.stageIds[i] = (short) (pieces[i].size() > 0 ? ((Short) pieces[i].elementAt(parts[i])).shortValue() : -1);
			}

			return character;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	public final void describeTo(MenuScreen menu) {
		MenuScreen.showText(description);

		// The range is set only when one was read.
		if (hasRange) {
			MenuScreen.setPosition(rangeMin, rangeMax);
		}

		if (hasLevels()) {
			MenuScreen.applySound(buildStats(GameClient.player.characterSet, GameClient.player.animationIndex));
		}
	}

	public final void read(DataInputStream stream) throws IOException {
		readFrom(stream);
	}

	public final void showInfo(MenuScreen menu) {
		describeTo(menu);
	}

	public final long getScaledValue(long basePrice) {
		return scaleValue(basePrice);
	}

	public final boolean isAvailable(boolean hasTicket) {
		// For example, with hasCost true, the entry is available only if hasTicket is true and it
		// is visible, enabled and scripted.
		return !hidden && enabled && scripted && (!hasCost || hasTicket);
	}
}
