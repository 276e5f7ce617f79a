/*
 * Profile submenu with four hinted items. While Notifier.instance.busy is set, the default result
 * becomes -2 instead of the base value. Committing index 0 to 3 opens the status view, menu 7,
 * ShopScreen.open(false) or menu 67.
 */
package unnamed;

public final class ProfileMenu extends MenuScreen {

	public ProfileMenu(int state, int lastState, String message) {
		super(state, lastState, message);
		hintItems = GameUtil.split("Твои качества|Посмотри свои умения|Твои квесты|Фотографии");
	}
	public final int getDefaultResult(int index){
		if(Notifier.instance.busy){
			return -2;
		}else{
			return super.getDefaultResult(index);
		}
	}
	public final void onCommitValue(int menuID, int index) throws Exception {
		switch(index){
		case 0:
			new GameMenu().showStatus();
		break;
		case 1:
			//открывает умения
			MenuScreen.openMenu(7);
		break;
		case 2:
			ShopScreen.open(false);
		break;
		case 3:
			// useNetworkCache is copied from the player's active flag before menu 67 opens.
			PasswordRules.game.useNetworkCache = GameClient.player.active;
			MenuScreen.openMenu(67);
		break;
		}
	}

}
