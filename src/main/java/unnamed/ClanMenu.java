/*
 * Builds and drives two clan screens over a request/reply protocol: screen 51 lists either the
 * clan's applications or its members, and screen 81 lets the player apply to the clan named in
 * GameContext.clan. copySourceItems sends the request, stores the decoded entries in
 * GameContext.clan.members and turns them into rows. onItemSelected fills the detail pane for the
 * highlighted row, while onCommitValue and onCommitFlag act on a chosen row or on a yes/no dialog.
 * The row offsets in the selection handlers match the header rows added in copySourceItems, so the
 * two must change together.
 */
package unnamed;

import java.util.Vector;

public final class ClanMenu extends MenuScreen {
	/**
	 * Text read from the candidate reply and shown when row 1 of screen 81 is highlighted; it
	 * stays empty until such a reply succeeds.
	 */
	private String	clanName	= "";

	public ClanMenu(int id, int openKind, String[] localePrefixes) {
		super(id, openKind, localePrefixes);
	}

	public ClanMenu(int id, int openKind, String items) {
		super(id, openKind, items);
	}

	/**
	 * Extends the base rows of screens 51 and 81 with rows fetched from the server; any other id
	 * returns the base rows unchanged. Each fetch runs behind the loading screen, and because read
	 * errors are caught inside, releaseResources is reached even when the reply is malformed.
	 */
	public final Vector copySourceItems(int id) {
		Vector vector = super.copySourceItems(id);
		switch (id) {
			case 51: {
				GameClient.loadingScreen.start(true);
				Packet pt = new Packet();
				try {
					// The row of menu 48 chosen decides: Applications (isLeader) asks for the clan's
					// applications, Members for its members; either reply carries the same layout.
					pt.begin(GameContext.clan.isLeader ? 4470000 : 4440000);
					GameClient.sendRequest(pt);
					// sendRequest leaves the reply in pt.in, and its first int is the status code
					// that picks which rows follow.
					int result = pt.in.readInt();

					if (result == 4440001 || result == 4470001) {
						// Each entry is read as two UTF strings, an int, a Character2 decoded from
						// the same stream, then a sort key int; this order must match the reply
						// layout exactly or every later entry is misread.
						GameContext.clan.members = new ItemInfo[pt.in.readInt()];

						for (int i = 0; i < GameContext.clan.members.length; i++) {
							GameContext.clan.members[i] = new ItemInfo(pt.in.readUTF(), pt.in.readUTF(), pt.in.readInt(), new Character2(pt.in));
							GameContext.clan.members[i].sortKey = pt.in.readInt();
						}

						// The header becomes row 0, which is why the handlers for screen 51
						// subtract one from the row index.
						vector.addElement(GameContext.clan.isLeader ? "Заявки:" : "Друзья:");

						for (int i = 0; i < GameContext.clan.members.length; i++) {
							// Rows read "(number)name", so number 7 and name Rook give "(7)Rook".
							vector.addElement(new StringBuffer().append("(").append(Integer.toString(GameContext.clan.members[i].number)).append(")").append(GameContext.clan.members[i].name).toString());
						}
					}

					// This status adds only a back row and leaves the member array untouched.
					if (result == 4341002) {
						vector.addElement("Назад");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				LoadingScreen.releaseResources();
				break;
			}
			case 81: {// MODE_CANDIDATE_CLAN
						// refreshes the whole vector so that menu items are
						// not appended twice
				clearSelection();
				if (GameClient.player.selectFirstItem) {
					selectIndex(0);
				}
				vector = super.copySourceItems(id);

				// GET CANDIDATES
				GameClient.loadingScreen.start(true);
				Packet pt = new Packet();
				try {
					// The candidate request is the command int followed by the clan name as UTF.
					pt.out.writeInt(6500000);
					pt.out.writeUTF(GameContext.clan.name);
					GameClient.sendRequest(pt);
					int status = pt.in.readInt();

					if (status == 6500001) {
						// The clan text comes before the count, so it must be read first.
						clanName = pt.in.readUTF();

						GameContext.clan.members = new ItemInfo[pt.in.readInt()];
						for (int i = 0; i < GameContext.clan.members.length; i++) {
							GameContext.clan.members[i] = new ItemInfo(pt.in.readUTF(), pt.in.readUTF(), pt.in.readInt(), new Character2(pt.in));
							GameContext.clan.members[i].sortKey = pt.in.readInt();

						}

						// Row 0 is the apply row and row 1 the total, e.g. 3 entries give "Всего 3
						// человек:"; entries therefore start at row 2.
						vector.addElement("ɾ\u027fДать заявку");
						vector.addElement(new StringBuffer().append("Всего ").append(GameContext.clan.members.length).append(" человек:").toString());
						for (int i = 0; i < GameContext.clan.members.length; i++) {
							vector.addElement(new StringBuffer().append("(").append(Integer.toString(GameContext.clan.members[i].number)).append(")").append(GameContext.clan.members[i].name).toString());
						}
					} else {
						// Any status other than success finishes the chat input and adds no rows.
						ChatInput.instance.finish();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				LoadingScreen.releaseResources();
				break;
			}// end MODE_CANDIDATE_CLAN
			default:
				break;
		}
		return vector;
	}

	public final void onItemSelected(int id, int ix) {
		switch (id) {
			case 51:
				MenuScreen.clearMenu();

				// Row 0 is the header, so it shows guidance that depends on the leader flag and on
				// the manager or officer right.
				if (ix == 0) {
					if (GameContext.clan.isLeader) {
						if (ClanRights.manager || ClanRights.officer) {
							MenuScreen.showText("Для действий, выбери заявку из списка");
						} else {
							MenuScreen.showText("У тебя недостаточно прав, чтобы принимать заявки, ты можешь только смотреть кто просится в клан");
						}
					} else {
						MenuScreen.showText("Для действий, выбери героя из списка");
					}
				} else {
					// Subtracting one skips the header, so row 3 shows members[2].
					MenuScreen.showText(GameContext.clan.members[ix - 1].description);
					MenuScreen.applySound(GameContext.clan.members[ix - 1].info);
				}
				break;
			case 81:
				MenuScreen.clearMenu();

				if (ix == 0) {
					// The quoted price is penaltyFactor, the same amount checked against the
					// player's crystals in onCommitValue.
					MenuScreen.showText("Подай заявку на вступление в клан. Цена " + GameClient.penaltyFactor + "\u027e\u027f" + "\rПреимущества клана:\n" + "- низкие налоги\n" + "- бонусы от цитадели\n" + "- общий кланов" + "ый приват\n" + "- призыв друга к себе\n" + "- помощь при нападении\n" + "- кланов" + "ая иконка");

				} else if (ix == 1) {
					MenuScreen.showText(clanName);
				} else {
					// Subtracting two skips the apply row and the total row, so row 2 shows
					// members[0].
					MenuScreen.showText(GameContext.clan.members[ix - 2].description);
					MenuScreen.applySound(GameContext.clan.members[ix - 2].info);
				}
				break;
			default:
				break;
		}
	}

	public final void onCommitFlag(int id, boolean yes) throws Exception {
    	switch (id) {
			case 105:
			case 116: {
				if (yes) {
					// The action runs only on yes, but screen 48 is reopened either way.
					GameClient.performAction(id);
				}
				MenuScreen.openScreen(48);
				break;
			}
			case 113: {
				if (yes) {
					GameClient.loadingScreen.start(true);
					Packet pt = new Packet();

					try {
						pt.begin(4430000);// sends the application to
													// the clan
						pt.out.writeUTF(GameContext.clan.name);
						GameClient.sendRequest(pt);

						int result = pt.in.readInt();
						// Only the success status goes on to read the player's updated state from
						// the rest of the reply.
						if (result == 4430001) {
							GameClient.player.loadStrategy(pt.in);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					LoadingScreen.releaseResources();
				}

				MenuScreen.openScreen(81);// reopen the candidate clan menu
											// to reload it
				break;
			}
			default:
				break;
		}
	}

	public final void onCommitValue(int id, int ix) throws Exception {
    	switch (id) {
			case 48: {
				// The clan menu. Members and applications are the two lists of menu 51; create and
				// leave are the two clan actions of GameClient.performAction without a target
				// (dialogs 105 and 116). About us, icon, treasury, its funding and events have no
				// request in the code and do nothing.
				switch (ix) {
					case 0:
						showSingle(105, "Создать свой клан?");
						break;
					case 3:
					case 4:
						// Row 4 sets isLeader to true and row 3 to false, and screen 51 reads this
						// flag to choose which list to request.
						GameContext.clan.isLeader = ix == 4;
						MenuScreen.openScreen(51);
						break;
					case 8:
						showSingle(116, "Покинуть клан?");
						break;
					case 9:
						MenuScreen.openScreen(80);
						break;
					default:
						break;
				}
				break;
			}
			case 51: {
				// Row 0 is the header and does nothing when committed.
				if (ix > 0) {
					// The chosen entry's sort key is stored both as the clan selection and as the
					// profile target before either follow-up opens.
					GameContext.clan.selectedKey = GameContext.clan.members[ix - 1].sortKey;
					ProfileScreen.instance.targetId = GameContext.clan.selectedKey;

					if (GameContext.clan.isLeader) {
						// Only leaders with the manager or officer right get the accept dialog;
						// other leaders get no response.
						if (GameContext.clan.isLeader && (ClanRights.manager || ClanRights.officer)) {
							new ShopScreen().showConfirm(53, "Принять этого героя в клан?");
						}
					} else {
						MenuScreen.openScreen(55);
					}
				}
				break;
			}
			case 81: {
				if (ix == 0) {
					// The level check comes first, then the crystal check; e.g. startRank 10 with
					// level 9 shows "Нужно быть уровня 10" and never reaches the price.
					if (GameClient.player.level < GameClient.startRank) {
						MenuScreen.showText(new StringBuffer().append("Нужно быть уровня ").append(GameClient.startRank).toString());
					} else {
						if (GameClient.player.crystals < GameClient.penaltyFactor) {
							// When crystals are short, the shop prompt opens with a callback to
							// this menu instead of the confirmation dialog.
							CrystalShop.showCrystalPrompt(new PendingCall(new Callback2(this), 0), GameClient.penaltyFactor);
							
						}
						else{
							// Confirmation 113 is handled in onCommitFlag, which sends the
							// application.
							showSingle(113, new StringBuffer().append("Уверен что хочешь подать заявку в клан ").append(GameContext.clan.name).append("? Это будет стоить ").append(GameClient.penaltyFactor).append("\u027e\u027f")
									.toString());
						}
					}
				}
				break;
			}
			default:
				break;
		}
	}
}
