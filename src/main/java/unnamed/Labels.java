package unnamed;

/**
 * Text tables read by the screens. The game's own texts for them are not part of the code, so
 * every entry is empty; each table has the size its readers index.
 */
public final class Labels
{
    // keyboard tables of TextGridField: table, row, key; the last four keys of the last row of
    // table 0 are next table, backspace, submit and clear
    public static String[][][] labels = { { blank(4) } };

    // notices of Selection, indices 1, 2 and 4
    public static String[] texts = blank(5);

    // values of the settings menu 71, items 3, 4 and 5 (GameMenu)
    public static String[] difficultyLabels = blank(3);
    public static String[] gradeLabels = blank(3);
    public static String[] rankLabels = blank(4);

    // one per hub slot of PetTrainingScreen (SLOT_GROUPS); '%' takes the item count
    public static String[] groupTexts = blank(13);

    private static String[] blank(int count)
    {
        String[] table = new String[count];
        for (int i = 0; i < count; i++)
        {
            table[i] = "";
        }
        return table;
    }
}
