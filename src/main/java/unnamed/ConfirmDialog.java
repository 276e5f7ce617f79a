package unnamed;

/**
 * A yes/no dialog about one target (a hero or a battle).
 */
public class ConfirmDialog extends ShopScreen
{
    /**
     * This is the hero index sent when challenge 246 is accepted.
     */
    public int targetId;

    public ConfirmDialog(int menuId, int backId, String items)
    {
        super(menuId, backId, items);
    }

    /**
     * OK on the battle offer without refusal (6): into the battle.
     */
    public void onChoose(int id)
    {
        if (id == 6)
        {
            enterBattle();
            return;
        }
        super.onChoose(id);
    }

    public void onCommitFlag(int id, boolean flag) throws Exception
    {
        switch (id)
        {
            case 6:
                // battle offer: yes joins it the way a join without confirmation does; no stops
                // the offer's countdown, whose end would join it, and leaves the offer to lapse
                if (flag)
                {
                    enterBattle();
                    return;
                }
                Notifier.instance.stopCounter();
                MenuScreen.goBack();
                return;

            case 246:
                // challenge of a tapped hero: yes attacks that hero by index
                MenuScreen.goBack();
                if (flag)
                {
                    GameClient.reportStatus("", false, this.targetId, true);
                }
                return;

            default:
                super.onCommitFlag(id, flag);
        }
    }

    private static void enterBattle()
    {
        // If a battle is already running, joining starts it now; otherwise the client waits for
        // it.
        if (BattleScreen.joinRunning)
        {
            GameClient.startBattle();
        }
        else
        {
            GameClient.waitForBattle();
        }
    }
}
