package unnamed;

/**
 * The generic dialog and menu screen: messages, yes/no questions and text prompts opened by id,
 * and the option menus listed in ChatInput.
 */
public class ShopScreen extends MenuScreen
{
    public ShopScreen()
    {
        super(-1, -2, "");
    }

    public ShopScreen(int menuId, int backId, String items)
    {
        super(menuId, backId, items);
    }

    public final void show(int menuId, String text)
    {
        this.showWithDefaults(menuId, text);
    }

    public final void showInfo(int menuId, String text)
    {
        this.showWithDefaults(menuId, text);
    }

    public final void showFatal(int menuId, String text)
    {
        this.showBlocking(menuId, text);
    }

    public final void confirm(int menuId, String text)
    {
        this.showSingle(menuId, text);
    }

    public final void showConfirm(int menuId, String text)
    {
        this.showSingle(menuId, text);
    }

    public final void askConfirm(int menuId, String text)
    {
        this.showSingle(menuId, text);
    }

    public final void showInput(int menuId, String text, String sampleText)
    {
        this.showPair(menuId, text, sampleText);
    }

    public final void showInput(int menuId, String text, String sampleText, int wrapper)
    {
        this.showEditField(menuId, text, sampleText, wrapper);
    }
}
