/*
 * Menu screen for one catalog entry, the one whose index is the static selected2. It prepends a
 * header showing the player's current level of that entry and can show the current value or next
 * level's value as text. Committing choice 1 checks the points, income and level limits, then
 * sends an upgrade request and reloads the player's strategy from the reply.
 */
package unnamed;

import java.util.Vector;

public final class Selection
    extends MenuScreen
{
    public static int selected2 = 0;

    public Selection(int index, int choice, String[] items)
    {
        super(index, choice, items);
    }

    private static String buildLabel(int index, int offsetPreview, boolean productionMode)
    {
        // productionMode picks iconName as the label, otherwise soundName.
        String name = productionMode ? Catalog.entries[index].iconName : Catalog.entries[index].soundName;
        int total;

        // For slotIndex 0 the shown number is the level itself; otherwise it is looked up in
        // values, and a level past the last index yields the fixed maximum-level message instead.
        if (Catalog.entries[index].slotIndex == 0)
        {
            total = GameClient.player.unitTotals[index] + offsetPreview;
        }
        else if (GameClient.player.unitTotals[index] + offsetPreview > Catalog.entries[index].values.length - 1)
        {
            return "Навык максимального уровня";
        }
        else
        {
            total = Catalog.entries[index].valueAt(GameClient.player.unitTotals[index] + offsetPreview);
        }

        int value = total;
        // The value is printed as a fixed-point number with unlockCost as the divisor. With value
        // 1205 and cost 100, whole is 12 and fraction is 5; cost 100 gives unlockDigits 2, and
        // fraction 5 gives fractionDigits 1, so one zero is padded and the text becomes name +
        // "12.05". Trailing zeros are kept, so 1250 shows as "12.50".
        int whole = value / Catalog.entries[index].unlockCost;
        int fraction = Math.abs(value % Catalog.entries[index].unlockCost);
        int unlockDigits = 0;
        int fractionDigits = 0;
        String text = name + whole;

        if (fraction > 0)
        {
            for (int n = Catalog.entries[index].unlockCost; (n /= 10) > 0; ++unlockDigits);

            for (int n = fraction; (n /= 10) > 0; ++fractionDigits);

            ++fractionDigits;
            String prefix = text + ".";

            for (int k = fractionDigits; k < unlockDigits; ++k)
            {
                prefix = prefix + "0";
            }

            text = prefix + fraction;
        }

        text = text + Catalog.entries[index].hint;
        // The hint and the player's point balance follow, separated by two carriage returns.
        text = text + "\r\rЗапас баллов:" + Integer.toString(GameClient.player.totalB);
        return text;
    }

    /**
     * Choice 0 shows the current value with the iconName label; choice 1 previews the next level,
     * with offset 1, under the soundName label. Any other choice is ignored.
     */
    public final void onItemSelected(int index, int choice)
    {
        int slot;
        boolean production;

        if (choice == 0)
        {
            slot = selected2;
            production = true;
        }
        else if (choice == 1)
        {
            slot = selected2;
            production = false;
        }
        else
        {
            return;
        }

        MenuScreen.showText(buildLabel(slot, production ? 0 : 1, production));
    }

    public final Vector copySourceItems(int index)
    {
        Vector result = super.copySourceItems(index);
        // The header "(level)title" is inserted at position 0, ahead of the items copied by the
        // superclass.
        result.insertElementAt("(" + Integer.toString(GameClient.player.unitTotals[selected2]) + ")" + Catalog.entries[selected2].title, 0);
        clearSelection();

        // When the entry's requirement for the player's kind exceeds income, item 1 is selected
        // instead.
        if (Catalog.entries[selected2].requiredIds[GameClient.player.kind] > GameClient.player.income)
        {
            selectIndex(1);
        }

        return result;
    }

    public final void onCommitValue(int index, int choice)
        throws Exception
    {
        switch (choice)
        {
            case 1:
                // All three checks run even after one fails, so several toasts can appear at once.
                boolean ready = true;

                if (GameClient.player.totalB <= 0)
                {
                    MenuScreen.showToast(Labels.texts[2]);
                    ready = false;
                }

                if (Catalog.entries[selected2].requiredIds[GameClient.player.kind] + GameClient.player.unitCounts[selected2] > GameClient.player.income)
                {
                    MenuScreen.showToast(Labels.texts[4]);
                    ready = false;
                }

                if (GameClient.player.unitTotals[selected2] + 1 > Catalog.entries[selected2].values.length - 1)
                {
                    MenuScreen.showToast("Не допускается");
                    ready = false;
                }

                if (ready)
                {
                    GameClient.loadingScreen.start(true);
                    Packet request = new Packet();

                    try
                    {
                        // The request carries only selected2. Player state is reloaded only when
                        // the first int of the reply equals 1402001.
                        request.begin(1402000);
                        request.out.writeInt(selected2);
                        GameClient.sendRequest(request);
                        int code;

                        if ((code = request.in.readInt()) == 1402001)
                        {
                            GameClient.player.loadStrategy(request.in);
                        }
                    }
                    catch (Exception ex)
                    {
                        Exception copy = ex;
                        ex.printStackTrace();
                    }

                    // Resource release, reopening the menu and the final toast happen even after
                    // an exception, which is only printed.
                    LoadingScreen.releaseResources();
                    // Back to the skills list (menu 7) when no points are left, else this skill's menu 8.
                    MenuScreen.openScreen(GameClient.player.totalB == 0 ? 7 : 8);
                    MenuScreen.showToast(Labels.texts[1]);
                }

                return;

            default:
        }
    }
}
