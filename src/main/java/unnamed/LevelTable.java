package unnamed;

/**
 * Experience settings from the constants reply (GameClient.loadConstants).
 */
public final class LevelTable
{
    public static int baseExp;
    public static int expStep;
    public static int maxLevel;
    public static int[][][] table;
}
