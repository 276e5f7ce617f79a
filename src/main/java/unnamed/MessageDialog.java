package unnamed;

/**
 * The dialog screen of the login and registration flow.
 */
public class MessageDialog extends ShopScreen
{
}
