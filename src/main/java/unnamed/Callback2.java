package unnamed;

/**
 * Returns to a menu once a crystal, gold or trade prompt opened from it has been answered.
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
        this.menu.buildList(this.menu.menuId, false);
    }
}
