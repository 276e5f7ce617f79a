package unnamed;

/**
 * Actions on a clan member chosen in menu 51 (menu 55), and its submenu 57.
 */
public final class FriendMenu extends MenuScreen
{
    public FriendMenu(int id, int parentId, String items)
    {
        super(id, parentId, items);
    }
}
