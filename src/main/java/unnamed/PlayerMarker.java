/*
 * A pooled map effect that paints one actor from MapScreen.sprites, found by playerIndex, together
 * with its companion marker and overhead info. The companion is drawn before the body when its Y
 * is at or above the actor's and after the body otherwise, so the nearer one overlaps the farther.
 * All actor fields are read while holding the actor's monitor. obtain takes an instance from the
 * shared pool and sets its position and index, and recycle returns it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PlayerMarker extends Effect {

	public int playerIndex;

	/**
	 * The pool's prototype has every field at -1.
	 */
	private static final ObjectPool POOL = new ObjectPool(new PlayerMarker(
			(short) -1, (short) -1, (short) -1, -1));

	private PlayerMarker(short x, short y, short z, int playerIndex) {
		super(x, y, z);
		this.playerIndex = playerIndex;
	}

	public final void paint(Graphics g) {
		// Nothing is painted until the sprite list has been swapped in.
		if (!MapScreen.spritesSwapped) {
			return;
		}

		Actor player;
		if ((player = (Actor) MapScreen.sprites.elementAt(playerIndex)) == null) {
			return;
		}

		synchronized (player) {
			int saveScreenX = player.posX;
			int saveScreenY = player.posY;

		// The tile pair passed to drawUnit is taken from goalY then goalX, and both must be
		// non-negative for any companion to be drawn.
		int saveTileX   = player.goalY;
		int saveTileY   = player.goalX;

		if ((saveTileX > -1) && (saveTileY > -1)) {
			int saveMarkerX = player.petX;
			int saveMarkerY = player.petY;
			int saveMarkerFrame = player.petFacing;

				if ((saveMarkerX > -1) && (saveMarkerY <= saveScreenY)) {
					// SLOT_UPPER offsets the companion horizontally by hudWidth; any other mode
					// offsets it vertically by hudTop.
					if (player.movementMode == Stage.SLOT_UPPER)
						UnitTypes.drawUnit(g, saveMarkerX, saveMarkerY,
								saveTileX, saveTileY, saveMarkerFrame,
								GameClient.hudWidth, 0);
					else
						UnitTypes.drawUnit(g, saveMarkerX, saveMarkerY,
								saveTileX, saveTileY, saveMarkerFrame, 0,
								GameClient.hudTop);
				}
			}

			player.animationSet.drawHighlighted(g, saveScreenX, saveScreenY,
					player.facing, player.movementMode, player.elapsed, true,
					(player.highlight & 2) != 0);

			// This step height is the vertical base for every icon and badge drawn below the
			// actor.
			int maxStepHeight = UnitTypes.computeMaxStep((byte) 1, -1, -1,
					player.animationSet);

			if (player.state != 0) {
				int statusOffset = 0;

				// In idle view the status icon shifts 4 pixels right.
				if (GameClient.fieldViewport.idle)
					statusOffset = 4;

				(player.state == 6 ? Assets.sprites[25] : Assets.sprites[24])
						.drawBottomAligned(g, saveScreenX + 3 + statusOffset,
								saveScreenY + maxStepHeight - 7 - 2 + 11, 0);
			}
			if (GameClient.fieldViewport.idle) {
				String name = player.label;
				String clan = player.text;

				// The name is cut to 8 characters before the team codes are added, so the codes
				// are never cut off.
				if (name.length() > 8) {
					name = name.substring(0, 8);
				}

				switch (player.team) {
					case 0: // red player
						name = new StringBuffer().append("\u040dre").append(name)
								.append("\u040f").toString();
						break;
					case 1: // blue
						name = new StringBuffer().append("\u040dbu").append(name)
								.append("\u040f").toString();
				}

				// This centres the name on the actor: a measured width of 5 with charWidth 6 puts
				// nameX at 15 left of the actor.
				int nameX = saveScreenX
						- Font2.measureWidth(name, GameClient.chatFont)
						* GameClient.charWidth / 2;

				GameClient.chatFont.drawString(g, name, nameX, saveScreenY + 2);

				if ((clan != null) && !clan.equals("")) {
					// The clan text ends where the name begins, placing it directly to the name's
					// left.
					GameClient.titleFont.drawString(g, clan, nameX
							- clan.length() * GameClient.charWidth, saveScreenY
							+ 2);
				}
				if (player.blocking) {
					Assets.sprites[5].drawBottomAligned(g, saveScreenX,
							saveScreenY + maxStepHeight + 2, 0);

					if (player.target != null) {
						int height = player.target
								.measureHeight(GameClient.chatFont);

						// The 124 by 18 panel centres the text vertically, so a text height of 10
						// adds (18 - 10) / 2 = 4.
						player.target.paint(g, saveScreenX - 63,
								saveScreenY + maxStepHeight + 2
										- Assets.sprites[5].regionHeight + 1
										+ (18 - height) / 2, 124, 18, 0, 0,
								GameClient.chatFont);
					}
				} else {
					int eggMarkOffset = 0;

					// The badge moves 6 pixels left when a status icon is also shown, so the two
					// don't overlap.
					if (player.state != 0) {
						eggMarkOffset = -6;
					}

					if (player.count > 0) {
						Assets.sprites[10].draw(g, saveScreenX - 12
								+ eggMarkOffset, saveScreenY + maxStepHeight
								- 19 + 4, 0);

						GameClient.chatFont
								.drawString(
										g,
										String.valueOf(player.count),
										saveScreenX
												- Integer
														.toString(player.count)
														.length()
												* GameClient.charWidth / 2
												+ eggMarkOffset,
										saveScreenY + maxStepHeight - 19 + 4);
					}
				}
			} else if (player.blocking) {
				// Outside idle view only the blocking icon is drawn.
				Assets.sprites[4].drawBottomAligned(g, saveScreenX + 3,
						saveScreenY + maxStepHeight - 7 - 2 + 11, 0);
			}

			// In the second pass the companion is drawn in front of the body when it lies lower on
			// screen than the actor.
			if ((saveTileX > -1) && (saveTileY > -1)) {
				int saveMarkerX = player.petX;
				int saveMarkerY = player.petY;
				int saveMarkerFrame = player.petFacing;

				if ((saveMarkerX > -1) && (saveMarkerY > saveScreenY)) {
					if (player.movementMode == Stage.SLOT_UPPER)
						UnitTypes.drawUnit(g, saveMarkerX, saveMarkerY,
								saveTileX, saveTileY, saveMarkerFrame,
								GameClient.hudWidth, 0);
					else {
						UnitTypes.drawUnit(g, saveMarkerX, saveMarkerY,
								saveTileX, saveTileY, saveMarkerFrame, 0,
								GameClient.hudTop);
					}
				}
			}
		}
	}

	/**
	 * Returns a fresh marker with all fields at -1.
	 */
	public final Effect createEmpty() {
		return new PlayerMarker((short) -1, (short) -1, (short) -1, -1);
	}

	public final void recycle() {
		POOL.release(this);
	}

	/**
	 * Every field is overwritten, so no values from the marker's previous use carry over; colorIx
	 * becomes playerIndex.
	 */
	public static PlayerMarker obtain(short worldX, short worldY, short worldZ,
			int colorIx) {
		PlayerMarker s = (PlayerMarker) POOL.acquire();
		s.x = worldX;
		s.y = worldY;
		s.depth = worldZ;

		s.playerIndex = colorIx;
		return s;
	}
}
