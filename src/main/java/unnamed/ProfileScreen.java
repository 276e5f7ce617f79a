package unnamed;

/**
 * The last player profile received from the server (request 4630000), shown by menu 63, and the
 * hero stat texts loaded with the game constants.
 */
public final class ProfileScreen
{
    /**
     * profile is final, so a newer reply has to overwrite its fields rather than replace the
     * object.
     */
    public static final ProfileScreen instance = new ProfileScreen();

    public final Profile profile = new Profile();
    public boolean isOnline;
    public String about;
    /**
     * -1 = none, here and in selected and targetId.
     */
    public int returnScreen = -1;
    public int selected = -1;
    public int targetId = -1;

    /**
     * Empty, not null, until the constants load, so readers can loop over them at once.
     */
    public String[] statNames = new String[0];
    public String[] statTitles = new String[0];
    public String[] statDescriptions = new String[0];

    public String[] slotNames = new String[0];
    public String[] slotTitles = new String[0];
    public String[] slotDescriptions = new String[0];
    public HeroData[] equipment = new HeroData[0];

    /**
     * The player the profile belongs to.
     */
    public static final class Profile
    {
        public int id = -1;
        public String name;
        public String clan;
        public Character2 avatar;
        public byte rank;
        public byte rating;
    }
}
