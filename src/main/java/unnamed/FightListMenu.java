package unnamed;

import java.util.Vector;

public final class FightListMenu extends MenuScreen {

	public FightListMenu(int state, int lastState, String[] message) {
		super(state, lastState, message);
	}
	public final void onSelectFight(int menuID, int index){
		MenuScreen.clearPage();
		// Index 0 is the "Бои:" header, so fight i is at list index i+1.
		if(index == 0){
			MenuScreen.setText("Чтобы посмотреть бой, выбери его из списка");
		}else{
			MenuScreen.setText(PasswordRules.game.fights[index-1].description);
			MenuScreen.setInfo(PasswordRules.game.fights[index-1].info);
		}
	}
	public final Vector loadItems(int state) {
		Vector loaded = super.loadItems(state);
		GameClient.loadingScreen.start(true);
		Packet packet = new Packet();
		try {
			//запрашиваем у сервера список боев
			packet.setCommand( 4623000 );
			GameClient.sendRequest(packet);

			int cmd = packet.input.readInt();
            if ((cmd == 4623001)
                || (cmd == 4624001)) {
                	PasswordRules.game.fights = new ItemInfo[packet.input.readInt()];
    				for (int i = 0; i < PasswordRules.game.fights.length; i++) {
    					// The read order must match the server's record: two strings, a character,
    					// an int key and a label.
    					PasswordRules.game.fights[i] = new ItemInfo(
    							packet.input.readUTF(),
    							packet.input.readUTF(),
    							0, new Character2(packet.input) );
    					PasswordRules.game.fights[i].sortKey = packet.input.readInt();
    					PasswordRules.game.fights[i].label = packet.input.readUTF();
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

	public final void onItemSelected(int menuID, int index) throws Exception {
		// Index 0 is the header and starts no battle.
		if (index > 0) {
			GameClient.registerBattle(PasswordRules.game.fights[index-1].sortKey, PasswordRules.game.fights[index-1].label);
		}
	}

}
