package unnamed;

/**
 * Returns to a menu's list once a crystal, gold or trade prompt opened from it has been answered. The prompt may
 * have been opened from a dialog or a number page the menu showed after its list (its menuId then is theirs), so the
 * list is built again under the menu's own id, as opening that menu builds it (ChatInput.open).
 */
public final class Callback2 implements ActionTarget
{
    private final MenuScreen menu;

    public Callback2(MenuScreen menu)
    {
        this.menu = menu;
    }

    public final void performAction(int value)
    {
        // The answer value is unused; the list is always rebuilt from itemIds[0].
        this.menu.buildList(this.menu.itemIds[0], false);
    }
}
