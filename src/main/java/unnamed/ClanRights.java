package unnamed;

/**
 * Whether the player may accept applications to the clan (ClanMenu, menu 51).
 */
public final class ClanRights
{
    /**
     * These are static flags, shared by every screen that reads them.
     */
    public static boolean manager;
    public static boolean officer;
}
