/*
 * Runs the main game menu (id 0), the world submenu (id 36) and the settings menu (id 71), turning
 * each callback from MenuScreen into a screen change, a hint text or a server request. Hint texts
 * come from hintItems, which is built once in the constructor; the settings labels are rebuilt
 * from GameClient state on each copySourceItems call. Server-backed settings send a Packet through
 * GameClient.sendRequest between loadingScreen.start and LoadingScreen.releaseResources, then
 * rebuild or reopen menu 71. A password change takes three steps: prompt 131, masked by onMessage;
 * validation in onCommitText; and confirmation 133, which stores newPassword only when the server
 * reports success.
 */
package unnamed;

import java.util.Vector;

public final class GameMenu extends MenuScreen {

	/**
	 * Holds the candidate password between validation in onCommitText (dialog 131) and the
	 * confirmed request in onCommitFlag (dialog 133); it stays empty until a valid entry is
	 * accepted.
	 */
	private String newPassword;

	public GameMenu() {
		// Id 202 matches no case in the other constructor, so this instance loads no hint texts of
		// its own.
		this(202, -2, "");
	}

	public GameMenu(int i, int j, String s) {
		super(i, j, s);
		newPassword = "";
		String s1;
		// Only ids 0 and 36 load hint texts; any other id returns before hintItems is assigned, so
		// it keeps whatever the superclass set.
		switch (i) {
		case 0: // '\0'
			s1 = "Узнай мировые новости|Пообщайся с игроками|Полюбуйся собой|\u0412\u0435\u0449\u0435\u0439: % \u0438\u0437 % \u0432\u043E\u0437\u043C\u043E\u0436\u043D\u044B\u0445.\n\u041D\u0435\u0441\u0442\u0430\u0431\u0438\u043B\u044C\u043D\u044B\u0445: %|\u041F\u043E\u043B\u0443\u0447\u0438 \u043E\u0441\u043E\u0431\u044B\u0435 \u043D\u0430\u0433\u0440\u0430\u0434\u044B!|\u041D\u0430\u0441\u0442\u0440\u043E\u0439\u043A\u0438, \u043F\u043E\u043C\u043E\u0449\u044C, \u0432\u044B\u0445\u043E\u0434";
			break;

		case 36: // '$'
			s1 = "\u041A\u0430\u0440\u0442\u0430 \u0432\u0441\u0435\u0445 \u043B\u043E\u043A\u0430\u0446\u0438\u0439 \u0438\u0433\u0440\u044B, \u0441\u043E \u0441\u0445\u0435\u043C\u043E\u0439 \u043A\u0432\u0430\u0440\u0442\u0430\u043B\u043E\u0432 \u0410\u0440\u0435\u043D\u044B \u0438 \u0422\u0430\u0432\u0435\u0440\u043D\u044B|\u0422\u0432\u043E\u0438 \u0441\u0434\u0435\u043B\u043A\u0438 \u0441 \u0434\u0440\u0443\u0433\u0438\u043C\u0438 \u0438\u0433\u0440\u043E\u043A\u0430\u043C\u0438|\u0418\u0433\u0440\u043E\u043A\u0438 \u0440\u044F\u0434\u043E\u043C \u0441 \u0442\u043E\u0431\u043E\u0439|\u041C\u0438\u0440\u043E\u0432\u044B\u0435 \u0446\u0438\u0442\u0430\u0434\u0435\u043B\u0438\r\u0414\u0430\u044E\u0442 \u0447\u043B\u0435\u043D\u0430\u043C \u043A\u043B\u0430\u043D\u0430 \u0432\u043B\u0430\u0434\u0435\u043B\u044C\u0446\u0430 \u0431\u043E\u043D\u0443\u0441 \u043A \u043E\u043F\u044B\u0442\u0443 \u0438 \u0437\u043E\u043B\u043E\u0442\u0443|\u0411\u0440\u0430\u0442\u0441\u0442\u0432\u043E \u0433\u0435\u0440\u043E\u0435\u0432 \u0441 \u043E\u0431\u0449\u0435\u0439 \u0446\u0435\u043B\u044C\u044E|\u041E\u0442\u0440\u044F\u0434|\u0422\u043E\u0440\u0433\u043E\u0432\u044B\u0435 \u043F\u0440\u0435\u0434\u043B\u043E\u0436\u0435\u043D\u0438\u044F \u043E\u0442 \u0434\u0440\u0443\u0433\u0438\u0445 \u0438\u0433\u0440\u043E\u043A\u043E\u0432|\u041F\u043E\u0441\u043C\u043E\u0442\u0440\u0435\u0442\u044C \u0431\u043E\u0438 \u0434\u0440\u0443\u0433\u0438\u0445 \u0433\u0435\u0440\u043E\u0435\u0432|\u0427\u0435\u043C\u043F\u0438\u043E\u043D\u044B \u0442\u0443\u0440\u043D\u0438\u0440\u0430 \u0438 \u0437\u0430\u044F\u0432\u043A\u0430 \u043D\u0430 \u0443\u0447\u0430\u0441\u0442\u0438\u0435 \u0432 \u043D\u0451\u043C|\u0413\u0435\u0440\u043E\u0438, \u043F\u0440\u0438\u0448\u0435\u0434\u0448\u0438\u0435 \u0432 \u0438\u0433\u0440\u0443 \u043F\u043E \u0442\u0432\u043E\u0435\u043C\u0443 \u043F\u0440\u0438\u0433\u043B\u0430\u0448\u0435\u043D\u0438\u044E|\u0412\u044B\u0431\u0435\u0440\u0438 \u0447\u0442\u043E\u0431\u044B \u0432\u0435\u0440\u043D\u0443\u0442\u044C\u0441\u044F \u0432 \u043C\u0435\u043D\u044E";
			break;

		default:
			return;
		}
		// Entries are looked up by option position, so entry 3 of menu 0, which holds three %
		// placeholders, is the one onItemSelected fills in.
		hintItems = GameUtil.split(s1);
	}

	public final void onItemSelected(int id, int option) {
		switch (id) {
		case 0: // '\0'
			// Option 3 of menu 0 fills the placeholders in order with the collected count, the
			// capacity maxRounds + bonus + power, and unstableCount; for example 4, 10+2+1 and 0
			// give the values 4, 13 and 0.
			if (option == 3) {
				showText(GameUtil.fillPercentAll(hintItems
						.elementAt(3).toString(),
						new String[] {
								String.valueOf(GameClient.player.getCollected()),
								String.valueOf(GameClient.maxRounds
										+ GameClient.player.bonus
										+ GameClient.player.power),
								String.valueOf(GameClient.player.unstableCount) }));
				return;
			}
			// fall through

		default:
			// Other options of menu 0 fall through to here on purpose, so the superclass handles
			// them like any other menu.
			super.onItemSelected(id, option);
			return;

		case 71: // 'G'
			String s;
			// Each settings option shows a fixed hint; an option outside 0 to 12 returns without
			// showing anything.
			switch (option) {
			case 0: // '\0'
				s = "Прочти помощь по игре";
				break;

			case 1: // '\001'
				// Option 1 builds a session summary from the avatar id, the traffic counters
				// bytesReceived and bytesSent, and the session length formatTime(frameTime -
				// connectTime).
				s = new StringBuffer()
						.append("\u0410\u0432\u0430\u0442\u0430\u0440\u043A\u0430:\nhttp://game.example/\navatars/get.php?id=")
						.append(GameClient.player.avatarId).append("\n")
						.append("\u0422\u0440\u0430\u0444\u0438\u043A \u0437\u0430 \u0442\u0435\u043A\u0443\u0449\u0438\u0439 \u0441\u0435\u0430\u043D\u0441\r\u041F\u0440\u0438\u043D\u044F\u0442\u043E ")
						.append(GameClient.bytesReceived)
						.append(" \u0431\u0430\u0439\u0442\r\u041F\u0435\u0440\u0435\u0434\u0430\u043D\u043E ")
						.append(GameClient.bytesSent)
						.append(" \u0431\u0430\u0439\u0442\r\u0414\u043B\u0438\u0442\u0435\u043B\u044C\u043D\u043E\u0441\u0442\u044C \u0441\u0435\u0430\u043D\u0441\u0430 \r")
						.append(GameUtil
								.formatTime(GameUtil.frameTime
										- GameClient.connectTime))
						.toString();
				break;

			case 2: // '\002'
				s = "\u0417\u0430\u0434\u0430\u0439 \u0442\u0435\u043A\u0441\u0442 \u043E \u0441\u0435\u0431\u0435, \u0432\u0438\u0434\u043D\u044B\u0439 \u0432\u0441\u0435\u043C \u0438\u0433\u0440\u043E\u043A\u0430\u043C";
				break;

			case 3: // '\003'
				s = "\u0412\u044B\u0431\u0435\u0440\u0438, \u0447\u0442\u043E\u0431\u044B \u0441\u043C\u0435\u043D\u0438\u0442\u044C \u0440\u0430\u0437\u043C\u0435\u0440 \u0448\u0440\u0438\u0444\u0442\u0430 \u0432 \u0447\u0430\u0442\u0435";
				break;

			case 4: // '\004'
				s = "\u0412\u044B\u0431\u0435\u0440\u0438 \u0440\u0435\u0436\u0438\u043C \u043F\u043E\u043A\u0430\u0437\u0430 \u043C\u0438\u043D\u0438\u043A\u0430\u0440\u0442\u044B, \u0437\u043E\u043B\u043E\u0442\u0430, \u0442\u0430\u0439\u043C\u0435\u0440\u043E\u0432, \u0438 \u0442.\u043F.";
				break;

			case 5: // '\005'
				s = "\u0412\u044B\u0431\u0435\u0440\u0438 \u0440\u0435\u0436\u0438\u043C \u043F\u043E\u043A\u0430\u0437\u0430 \u043A\u043E\u043C\u043F\u0430\u0441\u0430";
				break;

			case 6: // '\006'
				s = "\u0412\u044B\u0431\u0435\u0440\u0438 \u043F\u043E\u043A\u0430\u0437\u044B\u0432\u0430\u0442\u044C \u043C\u0438\u043D\u0438\u043A\u0430\u0440\u0442\u0443 \u0438\u043B\u0438 \u043D\u0435\u0442";
				break;

			case 7: // '\007'
				s = "\u0412\u044B\u0431\u0435\u0440\u0438 \u0447\u0442\u043E\u0431\u044B \u043E\u0442\u043A\u043B\u043E\u043D\u044F\u0442\u044C \u043F\u0440\u0435\u0434\u043B\u043E\u0436\u0435\u043D\u0438\u044F \u043E \u0442\u043E\u0440\u0433\u043E\u0432\u043B\u0435";
				break;

			case 8: // '\b'
				s = "\u0412\u044B\u0431\u0435\u0440\u0438 \u0447\u0442\u043E\u0431\u044B \u043E\u0442\u043A\u0430\u0437\u044B\u0432\u0430\u0442\u044C\u0441\u044F \u043E\u0442 \u0432\u044B\u0437\u043E\u0432\u043E\u0432 \u043D\u0430 \u0431\u043E\u0439 \u043D\u0430 \u0442\u0435\u0445 \u043A\u0430\u0440\u0442\u0430\u0445 \u0433\u0434\u0435 \u044D\u0442\u043E \u0440\u0430\u0437\u0440\u0435\u0448\u0435\u043D\u043E";
				break;

			case 9: // '\t'
				s = "\u0412\u044B\u0431\u0435\u0440\u0438 \u0447\u0442\u043E\u0431\u044B \u043E\u0442\u043A\u0430\u0437\u044B\u0432\u0430\u0442\u044C\u0441\u044F \u043E\u0442 \u043F\u0440\u0438\u0433\u043B\u0430\u0448\u0435\u043D\u0438\u0439 \u0432 \u0433\u0440\u0443\u043F\u043F\u0443 \u0430\u0432\u0442\u043E\u043C\u0430\u0442\u0438\u0447\u0435\u0441\u043A\u0438";
				break;

			case 10: // '\n'
				s = "\u0412\u044B\u0431\u0435\u0440\u0438 \u0447\u0442\u043E\u0431\u044B \u0432\u0445\u043E\u0434\u0438\u0442\u044C \u0432 \u0438\u0433\u0440\u0443 \u0431\u0435\u0437 \u0432\u0432\u043E\u0434\u0430 \u043F\u0430\u0440\u043E\u043B\u044F";
				break;

			case 11: // '\013'
				s = "\u0421\u043C\u0435\u043D\u0438 \u0441\u0432\u043E\u0439 \u043F\u0430\u0440\u043E\u043B\u044C";
				break;

			case 12: // '\f'
				s = "\u041F\u043E\u043A\u0438\u043D\u0443\u0442\u044C \u0438\u0433\u0440\u0443? \u041F\u043E\u0441\u043B\u0435 \u0432\u044B\u0445\u043E\u0434\u0430 \u0432 \u043E\u043F\u0430\u0441\u043D\u043E\u0439 \u0437\u043E\u043D\u0435, \u0442\u0432\u043E\u0439 \u0433\u0435\u0440\u043E\u0439 \u043D\u0430\u0445\u043E\u0434\u0438\u0442\u0441\u044F \u0432 \u0438\u0433\u0440\u0435 \u0435\u0449\u0451 60 \u0441\u0435\u043A\u0443\u043D\u0434, \u0438 \u043C\u043E\u0436\u0435\u0442 \u0431\u044B\u0442\u044C \u0430\u0442\u0430\u043A\u043E\u0432\u0430\u043D \u0431\u0435\u0437 \u0442\u0435\u0431\u044F \u0434\u0440\u0443\u0433\u0438\u043C\u0438 \u0433\u0435\u0440\u043E\u044F\u043C\u0438. \u041E\u043F\u0430\u0441\u043D\u044B\u0435 \u0437\u043E\u043D\u044B \u043F\u043E\u043C\u0435\u0447\u0435\u043D\u044B \u043A\u0440\u0430\u0441\u043D\u044B\u043C \u043D\u0430 \u043A\u0430\u0440\u0442\u0435 \u043C\u0438\u0440\u0430 (МЕНЮ-Мир-Карта)";
				break;

			default:
				return;
			}
			showText(s);
			break;
		}
	}

	public final int getDefaultResult(int id) {
		// The busy check replaces the superclass result for every menu id, not only the ones
		// handled in this class.
		if (Notifier.instance.busy)
			return -2;
		else
			return super.getDefaultResult(id);
	}

	public final Vector copySourceItems(int id) {
		Vector vector;
		switch (id) {
		default:
			return super.copySourceItems(id);

		// For the world menu the selection is cleared and then marked from player state: having no
		// items marks option 1 and state 2 marks option 5, and both can apply at once. The list
		// itself still comes from the superclass call after the switch.
		case 36: // '$'
			clearSelection();
			if (GameClient.player.getItemCount() == 0)
				selectIndex(1);
			if (GameClient.player.state == 2)
				selectIndex(5);
			break;

		case 71: // 'G'
			// The superclass list must have at least 11 entries, because entries 3 to 10 are
			// rewritten in place below.
			vector = super.copySourceItems(id);
			int diffIndex;
			// fontSize 8 maps to label 0, fontSize 0 to label 1, and any other value to label 2.
			if (GameClient.fontSize == 8)
				diffIndex = 0;
			else if (GameClient.fontSize == 0)
				diffIndex = 1;
			else
				diffIndex = 2;
			int rankIndex;
			// rankCode 3, 1 and 2 map to labels 0, 1 and 2; any other code, such as 0, maps to
			// label 3.
			if (GameClient.player.rankCode == 3)
				rankIndex = 0;
			else if (GameClient.player.rankCode == 1)
				rankIndex = 1;
			else if (GameClient.player.rankCode == 2)
				rankIndex = 2;
			else
				rankIndex = 3;
			vector.setElementAt((String) vector.elementAt(3)
					+ ": " + Labels.difficultyLabels[diffIndex], 3);
			// The grade label is picked in reverse order: hudMode 0 uses index 2 and hudMode 2
			// uses index 0, so hudMode must stay within 0 to 2.
			vector.setElementAt((String) vector.elementAt(4)
					+ ": " + Labels.gradeLabels[2 - GameClient.player.hudMode],
					4);
			vector.setElementAt((String) vector.elementAt(5)
					+ ": " + Labels.rankLabels[rankIndex], 5);

			String s1;
			// Entries 6 to 10 each get one of two two-character prefixes, the first pair for a set
			// flag and the second for a cleared one, so the list shows the state of each switch.
			if (GameClient.player.sound)
				s1 = "\u0292\u0293";
			else
				s1 = "\u0294\u0295";
			vector.setElementAt(s1 + (String) vector.elementAt(6), 6);
			if (GameClient.player.vibration)
				s1 = "\u0292\u0293";
			else
				s1 = "\u0294\u0295";
			vector.setElementAt(s1 + (String) vector.elementAt(7), 7);
			if (GameClient.player.autoBattle)
				s1 = "\u0292\u0293";
			else
				s1 = "\u0294\u0295";
			vector.setElementAt(s1 + (String) vector.elementAt(8), 8);
			if (GameClient.player.autoRepair)
				s1 = "\u0292\u0293";
			else
				s1 = "\u0294\u0295";
			vector.setElementAt(s1 + (String) vector.elementAt(9), 9);
			if (GameClient.autoLogin)
				s1 = "\u0292\u0293";
			else
				s1 = "\u0294\u0295";
			vector.setElementAt(s1 + (String) vector.elementAt(10), 10);
			// Only this branch returns the decorated copy; the other branches reach the plain
			// superclass call at the end.
			return vector;
		}
		return super.copySourceItems(id);
	}

	public final void onMessage(String s) {
		// The superclass sees the message first; the masking below changes what the chat panel
		// shows, and only while the password prompt (131) is open.
		super.onMessage(s);
		switch (menuId) {
		case 131:
			// mask every typed character of the password except the last one
			if (s.length() >= 1) {
				// Every character except the last is shown as '*', so "abc7" is displayed as
				// "***7"; an empty message adds nothing.
				String s1 = "";
				for (int i = 0; i < s.length() - 1; i++)
					s1 = new StringBuffer().append(s1).append("*").toString();

				s1 = s1
						+ s.charAt(s.length() - 1);
				ChatInput.instance.panel.showMessage(s1);
			}
			break;
		}
	}

	public final void onCommitValue(int i, int j) throws Exception {
		switch (i) {
		case 71: // 'G'
			// Settings options open screens, edit fields or dialogs; option 1 and any unlisted
			// option do nothing here.
			switch (j) {
			default:
				return;

			case 0: // '\0'
				MenuScreen.openScreen(19);
				return;

			case 2: // '\002'
				// The about-me field is prefilled with the player's nickname, and its answer
				// arrives in onCommitText with id 130.
				showEditField(130,
						"\u041D\u0430\u043F\u0438\u0448\u0438 \u0442\u0435\u043A\u0441\u0442 \u043E \u0441\u0435\u0431\u0435",
						GameClient.player.nickname, 0);
				return;

			case 3: // '\003'
				MenuScreen.openScreen(61);
				return;

			case 4: // '\004'
				MenuScreen.openScreen(206);
				return;

			case 5: // '\005'
				MenuScreen.openScreen(236);
				return;

			case 11: // '\013'
				// The prompt shows the allowed length range from minPasswordLength to
				// maxPasswordLength; the answer arrives in onCommitText with id 131.
				showPair(
						131,
						new StringBuffer()
								.append("\u0412\u0432\u0435\u0434\u0438 \u043D\u043E\u0432\u044B\u0439 \u043F\u0430\u0440\u043E\u043B\u044C (\u043E\u0431\u044F\u0437\u0430\u0442\u0435\u043B\u044C\u043D\u043E ")
								.append(GameClient.minPasswordLength)
								.append("\u0259")
								.append(GameClient.maxPasswordLength)
								.append(" \u0441\u0438\u043C\u0432\u043E\u043B\u043E\u0432, ")
								.append("\u0431\u0443\u043A\u0432\u044B \u0438 \u0446\u0438\u0444\u0440\u044B)")
								.toString(), "");
				return;

			case 12: // '\f'
				// The answer to confirmation 134 is handled in onCommitFlag.
				showSingle(134,
						"\u0422\u044B \u0443\u0432\u0435\u0440\u0435\u043D?");
				return;

			case 7: // '\007'
			case 8: // '\b'
			case 9: // '\t'
			case 6: // '\006'
				// Options 6 to 9 change a flag on the server: the request carries a selector code
				// followed by the inverse of the current local value, so autoBattle true sends
				// selector 1 and then 0.
				GameClient.loadingScreen.start(true);
				Packet packet = new Packet();
				try {
					packet.begin(1458000);
					boolean val = false;
					switch (j) {
					case 6: // '\006'
						val = GameClient.player.sound;
						// The int written after the request code selects which flag the server
						// toggles: minimap 5, refusals of deals 0, of attacks 1, of groups 2.
						packet.out.writeInt(5);
						break;
					case 7: // '\007'
						val = GameClient.player.vibration;
						packet.out.writeInt(0);
						break;

					case 8: // '\b'
						val = GameClient.player.autoBattle;
						packet.out.writeInt(1);
						break;

					case 9: // '\t'
						val = GameClient.player.autoRepair;
						packet.out.writeInt(2);
						break;
					}
					// Writes 1 when the flag is currently off and 0 when it is on.
					packet.out.writeInt(!val ? 1 : 0);
					GameClient.sendRequest(packet);
					// Only reply code 1458001 counts as success; the player's state is then
					// reloaded from the same reply stream, so the local flags follow the server
					// rather than the value that was sent.
					if (packet.in.readInt() == 1458001) {
						GameClient.player.loadStrategy(packet.in);
						showNotice("\u0423\u0441\u043F\u0435\u0445!");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Resources are released and the list is rebuilt even after a failure, so the
				// prefixes drawn by copySourceItems match whatever state was loaded.
				LoadingScreen.releaseResources();
				buildList(71, true);
				return;

			case 10: // '\n'
				// Auto-login is a local toggle only, persisted through saveMainData; no request is
				// sent.
				GameClient.autoLogin = !GameClient.autoLogin;
				GameClient.saveMainData(GameClient.loadStage);
				buildList(71, true);
				return;
			}

		case 0: // '\0'
			// Main menu options open screens directly, except option 3, which resets the slots of
			// a new PetTrainingScreen; unlisted options return.
			switch (j) {
			case 1: // '\001'
				MenuScreen.openScreen(58);
				return;
			case 2: // '\002'
				MenuScreen.openScreen(4);
				return;
			case 3: // '\003'
				(new PetTrainingScreen()).resetSlots(true, false);
				return;
			case 4: // '\004'
				MenuScreen.openScreen(37);
				return;
			case 5: // '\005'
				MenuScreen.openScreen(71);
				return;
			case 0: // '\0'
				MenuScreen.openScreen(36);
				return;
			}
			return;

		case 36: // '$'
			// World menu option 0 opens the map with quest markers through openMap; options above
			// 9 do nothing.
			switch (j) {
			default:
				return;

			case 2: // '\002'
				MenuScreen.openScreen(70);
				return;

			case 4: // '\004'
				MenuScreen.openScreen(48);
				return;

			case 5: // '\005'
				MenuScreen.openScreen(87);
				return;

			case 6: // '\006'
				MenuScreen.openScreen(100);
				return;

			case 7: // '\007'
				MenuScreen.openScreen(64);
				return;

			case 0: // '\0'
				openMap();
				return;

			case 1: // '\001'
				MenuScreen.openScreen(245);
				return;

			case 3: // '\003'
				MenuScreen.openScreen(94);
				return;

			case 8: // '\b'
				MenuScreen.openScreen(86);
				return;

			case 9: // '\t'
				MenuScreen.openScreen(43);
				return;
			}
		}
	}

	public final void onChoose(int i) {
		switch (i) {
		default:
			return;

		case 72: // 'H'
			// Dialog 72 is the status text built by showStatus; while the Notifier is busy it goes
			// back instead of opening screen 4.
			if (Notifier.instance.busy)
				MenuScreen.goBack();
			else
				MenuScreen.openScreen(4);
			return;
		}
	}

	public final void onCommitFlag(int i, boolean flag) throws Exception {
		switch (i) {
		default:
			return;

		case 134: // '\206'
			// Confirmation 134 comes from settings option 12: yes calls requestLeaveClan, no
			// returns to the settings menu.
			if (flag)
				GameClient.requestLeaveClan();
			else
				MenuScreen.openScreen(71);
			return;

		case 133: // '\205'
			// Confirmation 133 sends newPassword, which onCommitText set; on reply 4670001 the
			// password and the saved password are replaced and persisted, and then the settings
			// menu is reopened.
			if (flag) {
				GameClient.loadingScreen.start(true);
				try {
					Packet packet = new Packet();
					packet.begin(4670000);
					packet.out.writeUTF(newPassword);
					GameClient.sendRequest(packet);
					if (packet.in.readInt() == 4670001) {
						GameClient.player.loadStrategy(packet.in);
						GameClient.password = newPassword;
						GameClient.savedPassword = newPassword;
						GameClient.saveMainData(GameClient.loadStage);
						Notifier.instance.showTimedMessage("Пароль сменен!", 4000);
						MenuScreen.openScreen(71);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// When the request fails or is rejected, the loading screen is released but no
				// screen is opened and no notice is shown.
				LoadingScreen.releaseResources();
				return;
			} else {
				MenuScreen.openScreen(71);
				return;
			}
		}
	}

	public final void onCommitText(int i, boolean flag, String s)
			throws Exception {
		switch (i) {
		case 132: // '\204'
			if (flag) {
				boolean valid = true;
				// An empty text skips the request entirely; in every case the settings menu is
				// reopened afterwards.
				if (s.equals(""))
					valid = false;
				if (valid) {
					GameClient.loadingScreen.start(true);
					Packet packet = new Packet();
					int packetType = 1459000;
					try {
						packet.begin(packetType);
						packet.out.writeUTF(s);
						packet.out.writeInt(0);
						GameClient.sendRequest(packet);
						// The reply code is read but not checked, so the player is not told the
						// result.
						packet.in.readInt();
					} catch (Exception e) {
						e.printStackTrace();
					}
					LoadingScreen.releaseResources();
				}
			}
			MenuScreen.openScreen(71);
			break;

		case 131: // '\203'
			if (flag) {
				// The checks run in order: any space, then a length outside
				// minPasswordLength..maxPasswordLength, then PasswordRules.isWeak; only a
				// candidate that passes all three is stored and sent for confirmation.
				if (s.indexOf(" ") >= 0) {
					Notifier.instance
							.showMessage("\u041D\u0435\u043B\u044C\u0437\u044F \u0438\u0441\u043F\u043E\u043B\u044C\u0437\u043E\u0432\u0430\u0442\u044C \u043F\u0440\u043E\u0431\u0435\u043B \u0432 \u043F\u0430\u0440\u043E\u043B\u0435");
					return;
				}
				if (s.length() < GameClient.minPasswordLength
						|| s.length() > GameClient.maxPasswordLength) {
					// After a length error the method breaks without opening a screen, so the
					// player can try again.
					Notifier.instance
							.showMessage("\u041D\u0435\u0432\u0435\u0440\u043D\u0430\u044F \u0434\u043B\u0438\u043D\u0430 \u043F\u0430\u0440\u043E\u043B\u044F");
				} else {
					if (PasswordRules.isWeak(s)) {
						Notifier.instance
								.showMessage("\u041D\u0443\u0436\u043D\u044B \u0431\u0443\u043A\u0432\u044B \u0438 \u0441\u0438\u043C\u0432\u043E\u043B\u044B!");
						return;
					}
					newPassword = s;
					showSingle(
							133,
							"\u0421\u043C\u0435\u043D\u0438\u0442\u044C \u043F\u0430\u0440\u043E\u043B\u044C?");
					return;
				}
			} else {
				MenuScreen.openScreen(71);
				return;
			}
			break;

		case 65: // 'A'
			// In dialog 65, cancel opens screen 36 and accept opens screen 64.
			if (!flag)
				MenuScreen.openScreen(36);
			else
				MenuScreen.openScreen(64);
			break;

		case 130: // '\202'
			if (flag) {
				// The local nickname is updated before the request is sent, so it keeps the new
				// text whatever the server replies.
				GameClient.player.nickname = s;
				GameClient.loadingScreen.start(true);
				Packet packet = new Packet();
				int packetId = 1452000;
				try {
					packet.begin(packetId);
					packet.out.writeUTF(s);
					GameClient.sendRequest(packet);
					packet.in.readInt();
				} catch (Exception e) {
					e.printStackTrace();
				}
				LoadingScreen.releaseResources();
			}
			MenuScreen.openScreen(71);
			break;
		}
	}

	public final void onSecondary(int i) {
		switch (i) {
		default:
			return;

		// Request 96 is opened by openMap; while the Notifier is busy it goes back, otherwise it
		// returns to the world menu.
		case 96: // '`'
			if (Notifier.instance.busy)
				MenuScreen.goBack();
			else
				MenuScreen.openScreen(36);
			return;
		}
	}

	public final void openMap() {
		// Each marker is the first two values of one row of the active quest's hits; with no
		// active quest an empty array is passed, so the map opens without markers.
		RuleSet rules = GameState.instance.activeQuest;
		int battles[][];
		if (rules != null) {
			battles = new int[rules.hits.length][];
			for (int i = 0; i < rules.hits.length; i++)
				battles[i] = (new int[] { rules.hits[i][0], rules.hits[i][1] });

		} else {
			battles = new int[0][];
		}
		openRequest(
				96,
				GameClient.playerNickname,
				battles);
	}

	public final void showStatus() {
		// The header lists the title, the level, experience against expNeeded, gold and crystals,
		// and each number is followed by a fixed two-character symbol.
		String s = GameClient.player.title + " ("
				+ Integer.toString(GameClient.player.level) + "\u0443\u0440)\n"
				+ Integer.toString(GameClient.player.exp)
				+ "\u027A\u027B" + " \u0438\u0437 "
				+ Integer.toString(GameClient.player.expNeeded) + "\u027A\u027B"
				+ '\n' + Integer.toString(GameClient.player.gold)
				+ "\u027C\u027D" + ' ' + GameClient.player.crystals
				+ "\u027E\u027F";
		if (GameClient.player.effectId >= 0) {
			// effectTime is in milliseconds; for example 5,400,000 ms is 90 minutes, which gives
			// hours 1 and minutes 30.
			long minutes = GameClient.player.effectTime / 1000L / 60L % 60L;
			long hours = GameClient.player.effectTime / 1000L / 60L / 60L;
			s = s + "\n\u02E6\u02E7" + "\u0413\u0435\u0440\u043E\u0439 "
					+ "\u0435\u0449\u0435 "
					+ hours
					+ "\u0447 "
					+ minutes
					+ "\u043C";
		}
		if (GameClient.player.boosted) {
			// boostTime is shown the same way; minutes are the remainder mod 60 and hours are not
			// wrapped, so 90,000,000 ms gives 25 h 0 m.
			long minutes = GameClient.player.boostTime / 1000L / 60L % 60L;
			long hours = GameClient.player.boostTime / 1000L / 60L / 60L;
			s = s + "\n\u030E\u030F" + "\u0411\u0435\u0437\u043E"
					+ "\u043F\u0430\u0441\u043D\u043E\u0441\u0442\u044C "
					+ "\u0435\u0449\u0435 "
					+ hours
					+ "\u0447 "
					+ minutes
					+ "\u043C";
		}
		String s1 = "";
		// Only units with a positive count are listed; the first gets a newline prefix and the
		// rest get a comma, giving for example "\n(2)title, (1)title".
		for (int i = 0; i < Catalog.count; i++) {
			if (GameClient.player.unitCounts[i] <= 0)
				continue;
			s1 = s1
					+ (s1.length() == 0 ? "\n"
							: ", ")
					+ "("
					+ GameClient.player.unitCounts[i] + ")"
					+ Catalog.entries[i].title;
		}

		// The reward range scales rewardBase by rewardStep and by rewardMaxBonus in thousandths;
		// timeMs 12,345 prints as "12.3". The rate is 60000 / intervalMs / gridWidth, with one
		// decimal taken from 600000 / intervalMs / gridWidth % 10, so intervalMs 1000 and
		// gridWidth 4 give "15.0"; both divisors must be nonzero.
		showWithDefaults(72, s + "\n\n"
				+ GameClient.player.rewardBase * GameClient.rewardStep / 1000
				+ "\u0259"
				+ GameClient.player.rewardBase * GameClient.rewardMaxBonus / 1000
				+ "\u0272\u0273" + " в "
				+ GameClient.player.timeMs / 1000 + '.'
				+ GameClient.player.timeMs % 1000 / 100
				+ " сек\n"
				+ GameClient.player.incomeRate
				+ "\u028E\u028F"
				+ " из "
				+ GameClient.player.maxIncome
				+ "\u028E\u028F"
				+ '\n'
				+ 60000 / GameClient.player.intervalMs
				/ GameSettings.gridWidth
				+ '.'
				+ 600000 / GameClient.player.intervalMs
				/ GameSettings.gridWidth % 10 + "\u0268\u0269"
				+ ' '
				+ GameClient.player.goldAmount
				+ "\u026E\u026F"
				+ ' '
				+ GameClient.player.silverAmount
				+ "\u0270\u0271"
				+ '\n'
				+ s1);
	}

}
