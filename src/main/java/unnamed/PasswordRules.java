package unnamed;

/**
 * The password rule of the change-password prompt, and the lists of the squad, fight and social
 * screens with the entry chosen in them.
 */
public final class PasswordRules
{
    public static final Squad current = new Squad();
    public static final Fights game = new Fights();
    public static final Social socialState = new Social();

    /**
     * The squad list of menu 87 (ListScreen) and the member chosen for menu 88; active is the mode
     * of the race menu 2 (HeroMenu): true changes the race of the hero, false picks race and
     * gender of a new one.
     */
    public static final class Squad
    {
        public ItemInfo[] items = new ItemInfo[0];
        public int selectedKey = -1;
        public boolean active;
    }

    /**
     * The fights that can be watched (FightListMenu).
     */
    public static final class Fights
    {
        public ItemInfo[] fights = new ItemInfo[0];
        public boolean useNetworkCache;
    }

    /**
     * The player list of the current social screen and the player chosen in it (SocialMenu).
     */
    public static final class Social
    {
        public ItemInfo[] items = new ItemInfo[0];
        /**
         * -1 = no player chosen.
         */
        public int targetId = -1;
    }

    /**
     * A password needs digits and other characters both, as the prompt asks ("letters and
     * digits"): it is weak when it has no digit or nothing but digits.
     */
    public static boolean isWeak(String password)
    {
        // "abc" and "1234" are weak, "abc1" is not, and an empty password is weak because it has
        // no digit. Character.isDigit also accepts digits of other scripts; spaces and signs count
        // as other characters, so "12 34" passes.
        boolean digit = false;
        boolean other = false;
        for (int i = 0; i < password.length(); i++)
        {
            if (Character.isDigit(password.charAt(i)))
            {
                digit = true;
            }
            else
            {
                other = true;
            }
        }
        return !digit || !other;
    }
}
