package unnamed;

/**
 * Actions on a clan member chosen in menu 51 (menu 55), and its submenu 57. The member's actions
 * that ask the server are the clan actions of GameClient.performAction on a target (dialogs 108,
 * 110, 127, 128 and 129, in the order of the menu's items); trade opens a deal as the profile
 * does. Giving from the treasury, transitions and "this is you" have no request in the code and
 * do nothing; ranks open the (empty) submenu 57.
 */
public final class FriendMenu extends MenuScreen
{
    public FriendMenu(int id, int parentId, String items)
    {
        super(id, parentId, items);
    }

    /**
     * Only menu 55 acts here; items 1 and 5, and any index not listed, do nothing.
     */
    public final void onCommitValue(int id, int index) throws Exception
    {
        if (id != 55)
        {
            return;
        }
        switch (index)
        {
            case 0:
                showSingle(108, "Отправиться к этому герою?");
                break;
            case 2:
                // The deal targets the member kept in GameContext.clan.selectedKey; 55 is this
                // menu's own id.
                DealMenu.instance.openDeal(-1, GameContext.clan.selectedKey, 55);
                break;
            case 3:
                showSingle(110, "Выгнать из клана?");
                break;
            case 4:
                MenuScreen.openScreen(57);
                break;
            case 6:
                showSingle(127, "Бои с монстрами: разрешить или запретить этому герою?");
                break;
            case 7:
                showSingle(128, "Бои с героями: разрешить или запретить этому герою?");
                break;
            case 8:
                showSingle(129, "Отдать власть в клане этому герою?");
                break;
            default:
                break;
        }
    }

    /**
     * Yes sends the dialog id itself as the action, so each dialog id above must be an action of
     * GameClient.performAction. Either answer returns to the clan list 51.
     */
    public final void onCommitFlag(int id, boolean yes) throws Exception
    {
        if (yes)
        {
            GameClient.performAction(id);
        }
        MenuScreen.openScreen(51);
    }
}
