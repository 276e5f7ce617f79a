package unnamed;

/**
 * Four values of the constants reply (GameClient.loadConstants), which hands them on to the map
 * creatures: Entity.catchRangeSq, loseRangeSq, escapeRatio and routes, in this order.
 */
public final class LevelTable
{
    /**
     * Set only by the constants reply; 0 and null until it arrives.
     */
    public static int baseExp;
    public static int expStep;
    public static int maxLevel;
    public static int[][][] table;
}
