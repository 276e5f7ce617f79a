/*
 * A background worker that, at most about once a second, swaps a map-state packet with the server
 * and rebuilds the map's actor list from the reply. start() makes a fresh instance and thread
 * under classLock. The new instance stays paused until resume(), then loops through tickOnce()
 * every 10 ms until its running flag is cleared. Each tick chooses one request: a clan-war join, a
 * message fetch, a tournament join, or the regular sync. The sync sends quest changes, queued
 * actions, elapsed time and finished path commands, then fills MapScreen.spritesBack and raises
 * swapSprites. A failure in the sync, or an unsent sync request, stops the worker by clearing
 * running.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public final class GlobalMapThread implements Runnable {

	/**
	 * Loop condition of run(). It is cleared by stop() and by any error in the regular sync, so a
	 * failed sync ends the thread.
	 */
	private boolean running = false;
	/**
	 * True only while tickOnce() is inside tick(). pause() spins until it drops back to false.
	 */
	private boolean working = false;
	/**
	 * Starts true, so a freshly started worker does no ticks until resume() is called.
	 */
	private boolean paused = true;
	private final Object pauseLock = new Object();
	/**
	 * Counted up on every loop pass and zeroed by pause(). It is read only into pause's diagnostic
	 * text.
	 */
	private long tickCount = 0;
	/**
	 * Time of the previous regular sync. The next sync sends the difference as its elapsed value.
	 */
	private long lastTickTime = -1;
	/**
	 * Time the last tick ended. tick() returns at once while less than 1000 ms have passed, so
	 * syncs run about once a second although the loop wakes every 10 ms.
	 */
	private long lastRunTime = 0;
	/**
	 * Set when a reply names an actor index past the end of MapScreen.sprites. It is sent once
	 * with the next sync and then cleared.
	 */
	private boolean pendingFullSync = false;
	/**
	 * Set by reply event 17. The next tick sends the tournament request instead of a sync, unless
	 * the clan-war or message branch takes priority.
	 */
	private boolean immediateRequest = false;
	/**
	 * Guards each replacement of thread and instance, in start(), stop() and at the end of run().
	 */
	public static final Object classLock = new Object();
	public static Thread thread;
	public static GlobalMapThread instance = new GlobalMapThread();

	/**
	 * Short values appended by queueAction() from any thread and drained by the sync. Every access
	 * locks the vector itself.
	 */
	private final Vector pendingActions = new Vector();

	/**
	 * Seeds lastTickTime, so the first sync's elapsed value counts from construction.
	 */
	public GlobalMapThread() {
		lastTickTime = System.currentTimeMillis();
	}

	/**
	 * Makes a new instance each time. A previous worker still in its loop does not clear these
	 * statics on exit, because run() checks instance == this first.
	 */
	public static void start() {
		synchronized (classLock) {
			thread = null;
			instance = null;
			instance = new GlobalMapThread();
			instance.running = true;
			instance.paused = true;
			thread = new Thread(instance);
			thread.start();
		}
	}

	/**
	 * Only clears the flag. The thread ends after its current pass, and run() then releases the
	 * statics.
	 */
	public static void stop() {
		synchronized (classLock) {
			if (instance != null) {
				instance.running = false;
			}
		}
	}

	/**
	 * Actions go out with the next regular sync in queue order; duplicates are kept.
	 */
	public final void queueAction(short action) {
		synchronized (pendingActions) {
			pendingActions.addElement(new Short(action));
		}
	}

	/**
	 * Reads a short count, then for each cell a short x, a short y, an int cost and a flag byte.
	 * The total leaves out the last cell's cost: costs 5, 7 and 3 give 12. With keepFirstCell
	 * false the vector is cleared first; with true, cells are appended to the existing path. On a
	 * read error it reports and returns the sum so far, leaving the cells already added.
	 */
	private static int readPath(Packet packet, Vector into, boolean keepFirstCell) {
		int totalCost = 0;

		if (!keepFirstCell) {
			into.removeAllElements();
		}

		try {
			short cellCount = packet.in.readShort();
			Position3 cell;

			for (int i = 0; i < cellCount; i++) {
				short cellX = packet.in.readShort();
				short cellY = packet.in.readShort();
				int movementCost = packet.in.readInt();
				byte cellFlags = packet.in.readByte();

				if (i != cellCount - 1) {
					totalCost += movementCost;
				}

				cell = new Position3(cellX, cellY, movementCost, cellFlags);
				into.addElement(cell);
			}
		} catch (Exception e) {
			GameClient.reportError("Can't read path " + e.toString(), true, true, e);
		}

		return totalCost;
	}

	/**
	 * Writes the same layout that readPath reads, with the count as a short.
	 */
	private static void writePath(Packet packet, Vector from) {
		try {
			packet.out.writeShort(from.size());
			Position3 cell;

			for (int i = 0; i < from.size(); i++) {
				cell = (Position3) from.elementAt(i);
				packet.out.writeShort(cell.x);
				packet.out.writeShort(cell.y);
				packet.out.writeInt(cell.z);
				packet.out.writeByte(cell.flags);
			}
		} catch (Exception e) {
			GameClient.reportError("Can't send path " + e.toString(), true, true, e);
		}
	}

	private void tick() {
		long now = System.currentTimeMillis();

		// The throttle described at lastRunTime; nothing else in the tick runs.
		if (now - lastRunTime < 1000L) {
			return;
		}

		// Priority order: clan war (3), then message fetch (2), then tournament (8), then the
		// regular sync (1). Only the sync branch stamps lastSaveTime and resets retryCount. So
		// after a sync, fetch ticks follow about once a second while isChanged holds, until 10 s
		// pass or retryCount exceeds 20, and then a sync runs again.
		int protocolKey = 0;

		// Clan war is asked for only once reconnectDelayMs has passed since the last attempt. The
		// timestamp is moved forward at once, so the next attempt waits again.
		if (GameClient.reviewRequired && GameUtil.frameTime - GameClient.lastLogTime >= GameClient.reconnectDelayMs) {
			protocolKey = 3;
			GameClient.lastLogTime = GameUtil.frameTime;
		}
		else if (GameClient.isChanged && GameClient.retryCount <= 20 && System.currentTimeMillis() - GameClient.lastSaveTime < 10000L) {
			protocolKey = 2;
			GameClient.retryCount += 1;
		}
		else if (immediateRequest) {
			protocolKey = 8;
			immediateRequest = false;
		}
		else {
			protocolKey = 1;
			GameClient.lastSaveTime = System.currentTimeMillis();
			GameClient.retryCount = 0;
		}

		try {
			if (protocolKey == 8) {
				BattleScreen.battleType = 2;
				int queueStatus = GameClient.compareStatus(new Packet(), "Tournament2",
						GameClient.player.x, GameClient.player.y,
						GameClient.player.x, GameClient.player.y);

				// Status 1 asks the map screen to reload and exit. Status 6 shows a four-second
				// message, pauses this worker and returns to the main menu. Any other status is
				// ignored.
				if (queueStatus == 1) {
					MapScreen.reloadRequested = true;
					MapScreen.exitRequested = true;
				}
				else if (queueStatus == 6) {
					Notifier.instance.showTimedMessage("Нарушена целостность", 4000);
					paused = true;
					GameClient.showMainMenu();
				}
			}
			else if (protocolKey == 3) {
				BattleScreen.battleType = 2;
				int queueStatus = GameClient.compareStatus(new Packet(), "ClanWar",
						GameClient.player.x, GameClient.player.y,
						GameClient.player.x, GameClient.player.y);

				// Same handling of the status as the tournament branch.
				if (queueStatus == 1) {
					MapScreen.reloadRequested = true;
					MapScreen.exitRequested = true;
				}
				else if (queueStatus == 6) {
					Notifier.instance.showTimedMessage("Нарушена целостность", 4000);
					paused = true;
					GameClient.showMainMenu();
				}
			}
			else if (protocolKey == 1) {
				// progress marker included in the error report when parsing fails
				int trace = 0;

				try {
					trace = 1;

					// Returning here also skips the lastRunTime stamp at the end of tick(), so the
					// next pass tries again without the one-second wait.
					if (MapScreen.isSwapPending()) {
						return;
					}

					trace = 2;
					MapScreen.flushSteps();
					Packet packet = new Packet();
					trace = 3;
					packet.begin(1400000);

					// Bit 1 means a quest record follows; bit 2 means a count and the queued
					// action shorts follow.
					byte eventFlags = 0;

					if (GameState.instance.isActiveChanged()) {
						eventFlags |= 1;
					}

					synchronized (pendingActions) {
						if (pendingActions.size() > 0) {
							eventFlags |= 2;
						}
					}

					packet.out.writeByte(eventFlags);

					if ((eventFlags & 1) > 0) {
						GameState.instance.writeActiveQuest(packet.out);
					}

					if ((eventFlags & 2) > 0) {
						// The count and the loop use the same locked vector, so the written count
						// always matches the shorts after it, even if actions arrived since the
						// size check above.
						synchronized (pendingActions) {
							packet.out.writeShort(pendingActions.size());
							short pendingAction;

							for (int i = 0; i < pendingActions.size(); i++) {
								pendingAction = ((Short) pendingActions.elementAt(i)).shortValue();
								packet.out.writeShort(pendingAction);
							}

							pendingActions.removeAllElements();
						}
					}

					long currentTime = System.currentTimeMillis();
					long elapsed = currentTime - lastTickTime;
					lastTickTime = currentTime;
					packet.out.writeLong(elapsed);

					trace = 4;
					// Sent to the server and also used while parsing the reply. Name strings
					// appear in the actor rows only when this was true, so it must stay fixed for
					// the whole reply.
					boolean viewportChanged = GameClient.fieldViewport.idle;
					packet.out.writeBoolean(viewportChanged);
					packet.out.writeBoolean(pendingFullSync);
					// Cleared once written, so the full-sync request goes out exactly once per
					// trigger.
					pendingFullSync = false;

					trace = 5;
					writePath(packet, MapScreen.finishedCommands);

					trace = 6;
					if (GameClient.sendRequest(packet)) {
						trace = 7;
						int packetId = packet.in.readInt();
						trace = 8;

						switch (packetId) {
						default:
							// 1200000 is accepted without action; any other unknown id is reported
							// but does not stop the worker.
							if (packetId != 1200000) {
								GameClient.reportError("in GlobalMapTh income incorrect packet " + packetId, true, false, null);
							}
							break;
						case 1400002:
							trace = 9;
							break;
						case 1400100:
							trace = 10;
							MapScreen.exitRequested = true;
							trace = 11;
							break;
						case 1400112:
							trace = 93;
							Notifier.instance.showTimedMessage("Клиент игры\nускорен", 4000);
							paused = true;
							GameClient.showFatalError("Клиент игры\nускорен");
							break;
						case 1400113:
							trace = 92;
							// Moves the player to the two ints that follow.
							GameClient.player.x = packet.in.readInt();
							GameClient.player.y = packet.in.readInt();
							break;
						case 1400200:
							trace = 99;
							MapScreen.quitRequested = true;
							break;
						case 1400001:
							GameClient.loggedIn = false;
							trace = 12;
							// The back list is rebuilt from scratch. MapScreen.sprites is only
							// read here, to find existing actors by index.
							MapScreen.spritesBack.removeAllElements();
							trace = 13;
							int count = packet.in.readInt();

							trace = 14;
							// Declared outside the loop and read only when rank > -1. A row with
							// rank -1 carries the previous row's group id, or -1 before any row
							// set it.
							short groupId = -1;
							short actorId;
							Vector scratch;
							int newCapacity;
							int baseCount;
							short unitType;
							int posX;
							short posY;
							short side;
							short rank;
							boolean enemy;
							boolean hidden;
							String nameText;
							String subtitle;
							int unknownValue;
							boolean hasAppearance;
							Character2 appearance;
							trace = 15;
							Actor actor;

							for (int i = 0; i < count; i++) {
								trace = 16;
								actorId = packet.in.readShort();

								trace = 17;
								// The int read is an index into GameClient.enemyCount. The value
								// found there is used below when computing boostTicks.
								baseCount = GameClient.enemyCount[packet.in.readInt()];
								unitType = packet.in.readShort();
								posX = packet.in.readInt();
								posY = packet.in.readShort();
								side = packet.in.readShort();
								enemy = packet.in.readBoolean();
								hidden = packet.in.readBoolean();
								unknownValue = packet.in.readInt();
								hasAppearance = packet.in.readBoolean();
								appearance = new Character2();

								if (hasAppearance) {
									appearance.read(packet.in);
								}

								rank = packet.in.readShort();

								if (rank > -1) {
									groupId = packet.in.readShort();
								}

								trace = 18;
								newCapacity = packet.in.readInt();

								trace = 19;

								// An id of -1 builds an actor from the row alone, with no link to
								// an entry in sprites.
								if (actorId == -1) {
									trace = 20;
									scratch = new Vector();
									int pathLength = readPath(packet, scratch, false);
									trace = 21;
									nameText = "";
									subtitle = "";

									if (viewportChanged) {
										nameText = packet.in.readUTF();
										subtitle = packet.in.readUTF();
									}

									String label = subtitle;

									trace = 22;
									actor = new Actor(scratch, pathLength, nameText, label, enemy, unitType, posX, newCapacity, posY, groupId, rank, unknownValue, appearance, side);
									actor.selected = hidden;
									// the row's second flag: the hero may be talked to (MapScreen: a tapped hero reached in control mode 4)
									actor.talkable = hidden;
									// the actor's kind is also the status its marker shows (PlayerMarker: 6 in a battle, MapScreen's kind 6)
									actor.state = (byte) unitType;
									MapScreen.spritesBack.addElement(actor);

									if (scratch.size() > 0) {
										Position3 firstCell = (Position3) scratch.elementAt(0);
										actor.facing = firstCell.flags;
									}

									trace = 23;
								}
								else {
									trace = 231;

									// An index past the current list cannot be copied, so the
									// actor is built from the row as a new one and a full sync is
									// requested.
									if (actorId >= MapScreen.sprites.size()) {
										pendingFullSync = true;
										trace = 232;
										scratch = new Vector();
										int pathLength = readPath(packet, scratch, false);
										nameText = "";
										subtitle = "";
										trace = 233;

										if (viewportChanged) {
											trace = 234;

											if (enemy) {
												// The name text is parsed but not kept on this path.
												// Its bytes still have to be read so that the fields
												// after it line up.
												boolean hasOverrideName = packet.in.readBoolean();

												if (hasOverrideName) {
													trace = 235;
													TextLayout overrideName = new TextLayout();
													overrideName.parse(packet.in.readUTF(), GameClient.chatFont);
													trace = 236;
												}
											}

											trace = 237;
											boolean hasName = packet.in.readBoolean();

											if (hasName) {
												trace = 238;
												nameText = packet.in.readUTF();
												subtitle = packet.in.readUTF();
											}
										}

										trace = 239;
										actor = new Actor(scratch, pathLength, nameText, subtitle, enemy, unitType, posX, newCapacity, posY, groupId, rank, unknownValue, appearance, side);
										actor.selected = hidden;
										actor.talkable = hidden;
										actor.state = (byte) unitType;

										if (scratch.size() > 0) {
											Position3 firstCell = (Position3) scratch.elementAt(0);
											actor.facing = firstCell.flags;
										}

										MapScreen.spritesBack.addElement(actor);
										trace = 240;
									}
									else {
										trace = 24;
										Actor sourceActor = (Actor) MapScreen.sprites.elementAt(actorId);
										trace = 25;

										// The copy is taken while holding the source actor's
										// monitor. The final pass of this method takes the same
										// monitor when it copies positions back.
										synchronized (sourceActor) {
											trace = 26;
											actor = new Actor(sourceActor);
										}

										trace = 27;
										MapScreen.spritesBack.addElement(actor);
										trace = 28;
										// keepFirstCell true appends the new cells to the copied
										// path, and their cost is added to the existing
										// pathLength.
										int pathLength = readPath(packet, actor.path, true);
										actor.pathLength += pathLength;
										trace = 29;
										// Links the copy to its source index. The position pass
										// after the event switch uses this link.
										actor.lastIndex = actorId;
										actor.blocking = enemy;
										actor.selected = hidden;
										actor.talkable = hidden;
										actor.state = (byte) unitType;
										actor.range = unitType;
										actor.stepSize = newCapacity;
										actor.width = posX;
										actor.height = posY;
										actor.goalY = rank;
										actor.goalX = groupId;
										actor.straightCost = side;

										if (hasAppearance) {
											actor.animationSet = appearance;
										}

										trace = 30;

										if (viewportChanged) {
											trace = 31;

											if (enemy) {
												boolean hasOverrideName = packet.in.readBoolean();

												if (hasOverrideName) {
													trace = 32;
													TextLayout overrideName = new TextLayout();
													overrideName.parse(packet.in.readUTF(), GameClient.chatFont);
													actor.target = new TextLayout2();
													actor.target.layout(overrideName, 110, 2, (char) 0, 1, GameClient.chatFont);
													trace = 33;
												}
											}

											trace = 34;
											boolean hasName = packet.in.readBoolean();

											if (hasName) {
												trace = 35;
												actor.label = packet.in.readUTF();
												actor.text = packet.in.readUTF();
											}
										}

										trace = 36;

										// Remaining length equals pathLength minus baseCount minus
										// distanceAlong. For example, 1000 - 200 - 300 = 500 gives
										// boostTicks 100. Below 400, boostTicks keeps the value
										// copied from the source.
										if (actor.pathLength - baseCount - actor.distanceAlong >= 400) {
											actor.boostTicks = actor.pathLength - baseCount - actor.distanceAlong - 400;
										}

										trace = 37;
									}
								}
							}

							trace = 999;
							// Bit 1 means a byte count of progress events follows; bit 2 means a
							// byte count of state-change entries follows.
							byte messageFlags = packet.in.readByte();
							byte itemCount;

							if ((messageFlags & 1) > 0) {
								itemCount = packet.in.readByte();

								for (int i = 0; i < itemCount; i++) {
									GameState.instance.addProgressEvent(new DataBundle(packet.in));
								}
							}

							if ((messageFlags & 2) > 0) {
								itemCount = packet.in.readByte();

								for (int i = 0; i < itemCount; i++) {
									GameState.instance.addStateChange(new StreamedEntry(packet.in));
								}
							}

							trace = 38;
							// One event id per reply. An id with no case reads nothing more.
							int eventId = packet.in.readInt();
							int updatedCount;

							switch (eventId) {
							case 0:
								GameClient.waitingForServer = packet.in.readBoolean();
								// the server's 'waiting' flag is the clan war that this thread asks to join
								GameClient.reviewRequired = GameClient.waitingForServer;
								break;
							case 1:
								trace = 40;
								String notificationText = packet.in.readUTF();
								int notificationDuration = packet.in.readInt();
								Notifier.instance.showTimedMessage(notificationText, notificationDuration);
								break;
							case 2:
								trace = 39;
								GameClient.player.crystals = packet.in.readInt();
								Notifier.instance.showTimedMessage("Кристаллы\rполучены!", 4000);
								break;
							case 3:
								trace = 41;
								MapScreen.restartRequested = true;
								break;
							case 4:
								trace = 42;
								// Any nonzero int counts as true.
								GameClient.cacheRevision = packet.in.readInt() != 0;
								break;
							case 5:
								trace = 43;
								MenuScreen menuScreen = new ShopScreen();
								String windowTitle = packet.in.readUTF();
								menuScreen.showWithDefaults(175, windowTitle);
								int windowTimeout = packet.in.readInt();
								menuScreen.setDeadline(windowTimeout);
								break;
							case 6:
								trace = 44;
								GameClient.player.loadStrategyWith(packet.in, false, false);
								boolean hasShopData = packet.in.readBoolean();

								if (hasShopData) {
									GameState.instance.readQuests(packet.in, false);
									ShopScreen.reset();
								}
								break;
							case 7:
								trace = 45;
								GameClient.player.exp = packet.in.readInt();
								GameClient.player.level = packet.in.readInt();
								GameClient.player.stars = packet.in.readInt();
								// The threshold is the experience table value for the next level,
								// read through valueAtClamped.
								GameClient.player.expNeeded = GameClient.valueAtClamped(GameClient.experience, GameClient.player.level + 1);
								break;
							case 8:
								trace = 451;
								// Four flags in a row; each true flag starts the blink with index
								// 0 to 3.
								boolean toggleShield = packet.in.readBoolean();

								if (toggleShield) {
									GameClient.battleScreen.startBlink(0);
								}

								boolean toggleShield2 = packet.in.readBoolean();

								if (toggleShield2) {
									GameClient.battleScreen.startBlink(1);
								}

								boolean toggle3 = packet.in.readBoolean();

								if (toggle3) {
									GameClient.battleScreen.startBlink(2);
								}

								boolean toggle4 = packet.in.readBoolean();

								if (toggle4) {
									GameClient.battleScreen.startBlink(3);
								}
								break;
							case 10:
								// An id of -1 means no enemy update. A count of 0 reloads the
								// entity from the stream and resets it. Any other count is
								// followed by two ints, the new move target.
								int enemyId = packet.in.readInt();
								if (enemyId != -1) {
									updatedCount = packet.in.readInt();

									if (updatedCount == 0) {
										GameClient.enemyData.entities[enemyId].load(packet.in, false, false);
										GameClient.enemyData.entities[enemyId].reset();
									}
									else {
										int newTargetX = packet.in.readInt();
										int newTargetY = packet.in.readInt();
										GameClient.enemyData.entities[enemyId].isMoving = true;
										GameClient.enemyData.entities[enemyId].stopped = false;
										GameClient.enemyData.entities[enemyId].targetX = newTargetX;
										GameClient.enemyData.entities[enemyId].targetY = newTargetY;
										GameClient.enemyData.entities[enemyId].setTarget(newTargetX, newTargetY);
										GameClient.enemyData.entities[enemyId].refresh();
									}
								}
								break;
							case 12:
								trace = 44444;
								String promptMessage = packet.in.readUTF();
								ShopScreen promptScreen = new ShopScreen();
								promptScreen.showPair(178,
										"Не пора ли отдохнуть? Если ты ещё не устал от боев, введи букву " + promptMessage,
										"");
								break;
							case 13:
								MenuScreen dialogScreen = new ShopScreen();
								String dialogMessage = packet.in.readUTF();
								dialogScreen.showSingle(166, "Присоединиться к отряду " + dialogMessage + "?");
								dialogScreen.setDeadline(3000L);
								break;
							case 14:
								GameClient.player.faction = packet.in.readByte();
								GameClient.player.cooldown = packet.in.readInt();
								String refreshMessage = packet.in.readUTF();
								Notifier.instance.showTimedMessage(refreshMessage, 3000);
								break;
							case 15:
								// Each listed entity stops moving, and the field viewport is
								// animated to that entity's stored target.
								int moveCount = packet.in.readInt();

								for (int i = 0; i < moveCount; i++) {
									updatedCount = packet.in.readInt();
									GameClient.enemyData.entities[updatedCount].isMoving = false;
									GameClient.fieldViewport.animateTo(GameClient.enemyData.entities[updatedCount].targetX, GameClient.enemyData.entities[updatedCount].targetY);
								}
								break;
							case 17:
								// Makes the next tick send the tournament request.
								immediateRequest = true;
								break;
							case 18:
								// store the id sent by the server in its own record store
								long playerId = packet.in.readLong();
								ByteArrayOutputStream out = new ByteArrayOutputStream(8);
								DataOutputStream dos = new DataOutputStream(out);
								dos.writeLong(playerId);
								dos.flush();
								dos.close();
								byte[] record = out.toByteArray();
								out.close();

								// Failures are ignored, so a missing store does not stop the
								// handler. The store below is then created fresh and holds one
								// 8-byte record.
								try {
									RecordStore.deleteRecordStore("banned_player_id");
								}
								catch (Exception e2) {
								}

								try {
									RecordStore.deleteRecordStore("rqWPBnn_56");
								}
								catch (Exception e2) {
								}

								RecordStore rs = RecordStore.openRecordStore("rqWPBnn_56", true);
								rs.addRecord(record, 0, record.length);
								rs.closeRecordStore();

								GameClient.worldMap.setMode(3);
								break;
							case 20:
								GameClient.player.loadStrategy(packet.in);
								break;
							case 21:
								GameState.instance.readQuests(packet.in, false);
								ShopScreen.reset();
								break;
							case 22:
								boolean isAttacker = packet.in.readBoolean();
								// Settings.get() is called before isActive() is read.
								Settings.get();
								int promptChoice;

								// Prompt 226 opens only when settings are active and the flag read
								// is false; otherwise prompt 227 opens. The 3000 ms deadline is
								// put on the menu that was opened.
								if (Settings.isActive() && !isAttacker) {
									ChatInput.instance.open(226);
									promptChoice = 226;
								}
								else {
									ChatInput.instance.open(227);
									promptChoice = 227;
								}

								ChatInput.findMenu(promptChoice).setDeadline(3000L);
								GameClient.fieldViewport.reset();
								break;
							case 23:
								// First a short count of items for the battle screen, then a short
								// count of triples of shorts, each triple given to placeBlocks.
								int progressCount = packet.in.readShort();

								for (int i = 0; i < progressCount; i++) {
									short progressValue = packet.in.readShort();
									GameClient.battleScreen.queueItem(progressValue);
								}

								int updatedLength = packet.in.readShort();
								int[][] selectedEntries = new int[updatedLength][];

								for (int i = 0; i < selectedEntries.length; i++) {
									selectedEntries[i] = new int[3];
									short indexA = packet.in.readShort();
									short indexB = packet.in.readShort();
									short indexC = packet.in.readShort();
									selectedEntries[i][0] = indexA;
									selectedEntries[i][1] = indexB;
									selectedEntries[i][2] = indexC;
								}

								GameClient.mapData.placeBlocks(selectedEntries);
								break;
							case 100:
								trace = 4466;
								String reward = packet.in.readUTF();
								Notifier.instance.showTimedMessage(reward, 3000);
								GameClient.player.loadStrategyWith(packet.in, false, false);
								break;
							}

							trace = 46;

							// The source actors may have moved while the reply was parsed. Each
							// linked copy therefore takes their latest progress here. The segment
							// is rebased against the copy's startIndex: source segment 5 with
							// startIndex 3 gives 3.
							for (int i = 0; i < MapScreen.spritesBack.size(); i++) {
								trace = 47;
								if (i < MapScreen.spritesBack.size()) {
									actor = (Actor) MapScreen.spritesBack.elementAt(i);
									trace = 48;

									if (actor.lastIndex > -1) {
										trace = 49;

										if (actor.lastIndex < MapScreen.sprites.size()) {
											Actor sourceActor = (Actor) MapScreen.sprites.elementAt(actor.lastIndex);

											synchronized (sourceActor) {
												trace = 50;
												actor.segment = sourceActor.segment - actor.startIndex + 1;
												actor.distanceAlong = sourceActor.distanceAlong;
												actor.posX = sourceActor.posX;
												actor.posY = sourceActor.posY;
												actor.facing = sourceActor.facing;
												actor.waitTicks = sourceActor.waitTicks;
											}
										}
									}
								}
							}

							trace = 51;
							// Tells MapScreen that spritesBack is complete and can be swapped in.
							MapScreen.swapSprites = true;
							break;
						}
					}
					else {
						// A sync that could not be sent ends the worker.
						running = false;
						GameClient.reportError("ERROR in GlobalMapTh can't send req " + 6, true, true, null);
					}
				}
				catch (Exception e) {
					running = false;
					// The trace value says which step was reached when the read or handling
					// failed.
					GameClient.reportError("ERROR in GlobalMapTh " + trace + " " + e.toString(), true, true, e);
				}
			}
			else if (protocolKey == 2) {
				try {
					// Fetch errors are only printed; the worker keeps running.
					GameClient.fetchMessages("");
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}

			long battleNow = System.currentTimeMillis();
			// Records the time between the ends of consecutive ticks that did not return early,
			// and restarts that measurement.
			GameClient.lastBattleTime = battleNow - GameClient.sessionStart;
			GameClient.sessionStart = battleNow;
		}
		catch (Exception e) {
			running = false;
			GameClient.reportError("ERROR in GlobalMapTh BIG " + e.toString(), true, true, e);
		}

		// Stamped after failures too, so the throttle applies on every path that reaches here.
		lastRunTime = System.currentTimeMillis();
	}

	/**
	 * Does nothing if already paused. Otherwise it sets paused and yields until the current tick
	 * finishes. pauseLock is held the whole time, so resume() blocks until then. timeoutLimit only
	 * appears in the diagnostic text.
	 */
	public final void pause(int timeoutLimit) {
		synchronized (pauseLock) {
			if (paused) {
				return;
			}

			paused = true;
			long start = System.currentTimeMillis();
			long entryTime = System.currentTimeMillis();
			tickCount = 0;

			// wait until the worker leaves its current tick
			do {
				Thread.yield();

				if (System.currentTimeMillis() - start >= 60000L) {
					start = System.currentTimeMillis();

					try {
						int trace = 0;
					}
					catch (Exception e) {
						GameClient.reportError(
							"Error in Pause GlobalMapTh " + paused + " " + paused
								+ " " + working + " " + tickCount + " " + timeoutLimit
								+ " " + (System.currentTimeMillis() - entryTime)
								+ " - " + GameClient.getAppInfo(),
							true, false, e);
					}
				}
			} while (working);
		}
	}

	/**
	 * Clears the flag under pauseLock. The next loop pass ticks again.
	 */
	public final void resume() {
		synchronized (pauseLock) {
			if (!paused) {
				return;
			}

			paused = false;
		}
	}

	/**
	 * True while the map screen has an exit, quit or restart pending. No ticks run during that
	 * time.
	 */
	private static boolean needsNetwork() {
		return MapScreen.exitRequested || MapScreen.quitRequested || MapScreen.restartRequested;
	}

	public final void run() {
		while (running) {
			tickOnce();
		}

		// Cleared on exit so that a pause() caller waiting on working can finish.
		working = false;

		// A worker replaced by a later start() leaves the new instance and thread in place.
		synchronized (classLock) {
			if (instance == this) {
				instance = null;
				thread = null;
			}
		}
	}

	private void tickOnce() {
		try {
			tickCount += 1L;

			// working is set before tick() runs, so pause() sees a tick that is in progress.
			if (paused || needsNetwork()) {
				working = false;
			}
			else {
				working = true;
				tick();
			}

			try {
				// The heartbeat runs even while paused. It sends packet 6700000 once 8 s pass
				// since lastActivityTime with no network call active. Its reply is not read, and
				// errors are only printed.
				if (System.currentTimeMillis() - GameClient.lastActivityTime >= 8000L && !GameClient.isNetworkActive) {
					Packet heartbeat = new Packet();
					heartbeat.begin(6700000);
					GameClient.sendRequest(heartbeat);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}

			try {
				// Sets the loop's 10 ms pace. The once-a-second sync rate comes from lastRunTime.
				Thread.sleep(10L);
			}
			catch (Exception e) {
				e.printStackTrace();
			}

			Thread.yield();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

}
