package unnamed;

/**
 * A yes/no dialog about one target (a hero or a battle).
 */
public class ConfirmDialog extends ShopScreen
{
    public int targetId;

    public ConfirmDialog(int menuId, int backId, String items)
    {
        super(menuId, backId, items);
    }
}
