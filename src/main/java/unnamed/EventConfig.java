package unnamed;

/**
 * Event settings from the constants reply (GameClient.loadConstants), kept in the order the
 * reply carries them.
 */
public final class EventConfig
{
    /**
     * All fields are static. They stay zero or null until a constants reply is read, and each
     * reply overwrites them.
     */
    public static int firstLimit;
    public static int secondLimit;
    public static int[] rewards;
    public static int[] prices;
    public static int[] levels;
    public static int minPlayers;
    public static int maxPlayers;
    public static int duration;
    public static int cooldown;
    public static int entryCost;
    public static int[] teamSizes;
    public static int[] teamLevels;
    public static int winBonus;
    public static int loseBonus;
    public static int roundTime;
    public static int roundCount;
    public static int pauseTime;
    public static int maxRounds;
    public static int penalty;
}
