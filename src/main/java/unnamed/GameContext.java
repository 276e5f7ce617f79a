package unnamed;

import java.util.Hashtable;

/**
 * What one screen chose or loaded for the next one: the map object and quest dialog state, the
 * player lists of menus 40 and 70, the clan list and the menus' saved positions.
 */
public final class GameContext
{
    /**
     * These objects are never replaced: a field one screen writes stays until another screen
     * overwrites it.
     */
    public static final Selection instance = new Selection();
    public static final Clan clan = new Clan();
    public static final Menus current = new Menus();

    /**
     * The map object being handled and its quest dialog (QuestActionHandler), and the player list
     * of menus 40 and 70 (CommandMenu).
     */
    public static final class Selection
    {
        // -1 = no map object
        public int selectedIndex = -1;
        public String mapName;
        public String questName;
        public String questNote;
        public HeroData[] heroes = new HeroData[0];
        public HeroData[] rewards = new HeroData[0];
        public int posX;
        public int posY;
        public String promptText;
        // null until the list is loaded
        public ItemInfo[] players = null;
        /**
         * null, not an empty array, tells "not loaded yet" apart from "loaded, no players".
         */
        public int selectedEnemy;
        public int state;
        public boolean inCombat;
        public int pendingSlot;
    }

    /**
     * The member or application list of menus 51 and 81 (ClanMenu) and the member chosen in it.
     */
    public static final class Clan
    {
        public ItemInfo[] members = new ItemInfo[0];
        public boolean isLeader;
        public String name;
        /**
         * -1 = no member chosen.
         */
        public int selectedKey = -1;
    }

    public static final class Menus
    {
        // menu id (Integer) -> saved list position (Integer)
        public final Hashtable topPage = new Hashtable();
        // list position -> index in the player's effects (PetTrainingScreen)
        public int[] itemIndices = new int[0];
        // how the login form opens: 0 continue, 1 new game, 2 password by mail (MainMenu)
        public int slotImages;
    }
}
