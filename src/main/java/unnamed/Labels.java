package unnamed;

/**
 * Text tables read by the screens; each table has the size its readers index.
 */
public final class Labels
{
    // keyboard tables of TextGridField: table, row, key; the last four keys of the last row of
    // table 0 are next table, backspace, submit and clear, and every table keeps them there, since
    // the field finds them by place. Table 0 is Cyrillic, table 1 Latin (the email prompt 210
    // opens it), table 2 the digits and signs. Neighbouring keys with one label are one key (space).
    // Backspace wears the icon NumberInputItem gives it; submit and clear the yes and no icons of
    // the field's own buttons.
    public static String[][][] labels = {
        {
            { "й", "ц", "у", "к", "е", "н", "г", "ш", "щ", "з" },
            { "х", "ф", "ы", "в", "а", "п", "р", "о", "л", "д" },
            { "ж", "э", "я", "ч", "с", "м", "и", "т", "ь", "б" },
            { "ю", "ё", "ъ", "-", " ", " ", "ABC", "\u033a\u033b", "\u0292\u0293", "\u0294\u0295" }
        },
        {
            { "q", "w", "e", "r", "t", "y", "u", "i", "o", "p" },
            { "a", "s", "d", "f", "g", "h", "j", "k", "l", "@" },
            { "z", "x", "c", "v", "b", "n", "m", ".", "_", "-" },
            { ",", "!", "?", " ", " ", ":", "123", "\u033a\u033b", "\u0292\u0293", "\u0294\u0295" }
        },
        {
            { "1", "2", "3", "4", "5", "6", "7", "8", "9", "0" },
            { "@", ".", "_", "-", "+", "!", "?", ",", ":", ";" },
            { "(", ")", "/", "*", "#", "$", "%", "&", "=", "'" },
            { "\"", "~", "[", " ", " ", "]", "АБВ", "\u033a\u033b", "\u0292\u0293", "\u0294\u0295" }
        }
    };

    // notices of Selection: 1 the skill is learned, 2 no points left, 4 not enough income
    public static String[] texts = { "", "Умение изучено!", "Нет свободных баллов", "", "Не хватает дохода" };

    // values of the settings menu 71, items 3, 4 and 5 (GameMenu): the items of the menus 61, 206
    // and 236 that set them, which ChatInput hands in once it holds those menus
    public static String[] difficultyLabels = blank(3);
    public static String[] gradeLabels = blank(3);
    /**
     * Four entries, not three: menu 71 shows rankCode as items 0 to 3 (ShopScreen, menu 236).
     */
    public static String[] rankLabels = blank(4);

    // one per hub slot of PetTrainingScreen (SLOT_GROUPS), shown for a slot with nothing in it;
    // '%' takes the count of the backpack's items of the slot's group
    public static String[] groupTexts = repeat("Пусто. Вещей для этого места в рюкзаке: %", 13);

    /**
     * Empty strings rather than nulls, so a reader can show an entry before ChatInput hands in the
     * menus' items.
     */
    private static String[] blank(int count)
    {
        return repeat("", count);
    }

    /**
     * Every entry refers to the same String; strings are immutable, so assigning one entry
     * replaces only that entry. A count of 0 gives an empty array; a negative count throws
     * NegativeArraySizeException.
     */
    private static String[] repeat(String text, int count)
    {
        String[] table = new String[count];
        for (int i = 0; i < count; i++)
        {
            table[i] = text;
        }
        return table;
    }
}
