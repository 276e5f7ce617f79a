/*
 * Loads a list of fights from the server into the shared PasswordRules.game.fights array and shows
 * each one as a menu row of its name plus label, after a header row. Selecting a row shows that
 * fight's description and plays its sound. Committing a row starts a replay using the fight's
 * sortKey and label. Rows are offset by one from the array, so fights[i] sits at menu index i+1.
 */
package unnamed;

import java.util.Vector;

public final class FightListMenu extends MenuScreen {

	public FightListMenu(int state, int lastState, String[] message) {
		super(state, lastState, message);
	}
	/**
	 * Index 0 only shows a hint text. Any other index reads fights[index-1], so the array must
	 * already have been filled by copySourceItems.
	 */
	public final void onItemSelected(int menuID, int index){
		MenuScreen.clearMenu();
		if(index == 0){
			MenuScreen.showText("Чтобы посмотреть бой, выбери его из списка");
		}else{
			MenuScreen.showText(PasswordRules.game.fights[index-1].description);
			MenuScreen.applySound(PasswordRules.game.fights[index-1].info);
		}
	}
	/**
	 * Blocks on a server round trip while the loading screen runs. The catch does not rethrow, so
	 * the loading screen is released and a possibly partial list is returned even when reading
	 * fails.
	 */
	public final Vector copySourceItems(int state) {
		Vector loaded = super.copySourceItems(state);
		GameClient.loadingScreen.start(true);
		Packet packet = new Packet();
		try {
			//запрашиваем у сервера список боев
			packet.begin( 4623000 );
			GameClient.sendRequest(packet);

			int cmd = packet.in.readInt();
            // Either of two reply codes is accepted as a fight list; any other reply adds only the
            // back item.
            if ((cmd == 4623001)
                || (cmd == 4624001)) {
                	PasswordRules.game.fights = new ItemInfo[packet.in.readInt()];
    				for (int i = 0; i < PasswordRules.game.fights.length; i++) {
    					// Each record is read in this order: two UTF strings, a Character2 read
    					// from the same stream, an int stored as sortKey, then a UTF label. This
    					// must match the server's write order exactly.
    					PasswordRules.game.fights[i] = new ItemInfo(
    							packet.in.readUTF(),
    							packet.in.readUTF(),
    							0, new Character2(packet.in) );
    					PasswordRules.game.fights[i].sortKey = packet.in.readInt();
    					PasswordRules.game.fights[i].label = packet.in.readUTF();
    				}
    				loaded.addElement("Бои:");
    				for (int i = 0; i < PasswordRules.game.fights.length; ++i) {
    					loaded.addElement(
    							new StringBuffer().append(PasswordRules.game.fights[i].name)
    							.append(" ").append(PasswordRules.game.fights[i].label).toString());
    				}
            }else{
            	loaded.addElement("Назад");
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
		LoadingScreen.releaseResources();
		return loaded;
	}

	public final void onCommitValue(int menuID, int index) throws Exception {
		if (index > 0) {
			GameClient.watchReplay(PasswordRules.game.fights[index-1].sortKey, PasswordRules.game.fights[index-1].label);
		}
	}

}
