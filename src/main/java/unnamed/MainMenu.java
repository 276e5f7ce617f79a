/*
 * Main menu that shows one hint line per item and, when an item is committed, sets the current
 * slot mode and then opens a screen, a shop screen or an exit confirmation.
 */
package unnamed;

public final class MainMenu extends MenuScreen {

	public MainMenu(int defaultItemId, int paintCategory, String defaultList) {
		super(defaultItemId, paintCategory, defaultList);
		this.hintItems = GameUtil.split(
				"Выбери и начни новую игру|Продолжи игру с места последнего выхода|Выбери для получения пароля на почту|Выйти из игры");
	}

	public final void onCommitValue(int selectedId, int menuId) throws Exception {
		// The second argument is the chosen item index, since MenuScreen passes the index second,
		// so cases 0 to 3 follow the four hint lines.
		switch (menuId) {
			case 0:
				GameContext.current.slotImages = 1;
				PasswordRules.current.active = false;
				MenuScreen.openScreen(2);
				break;
			case 1:
				GameContext.current.slotImages = 0;
				new ShopScreen().show();
				break;
			case 2:
				GameContext.current.slotImages = 2;
				new ShopScreen().show();
				break;
			case 3:
				new ShopScreen().showConfirm(169, "Выйти из игры?");
		}
	}

	public final void onCommitText(int menuId, boolean finishLoop, String code) throws Exception {
	}
}
