/*
 * Builds a menu of stage entries from StageData.all and handles highlighting and committing them.
 * There are two layouts. When PasswordRules.current.active is set, each stage gets one entry in
 * the player's gender variant. Otherwise each stage gets two entries, variant 0 then variant 1, so
 * menu index k means stage k/2 and variant k%2. copySourceItems fills the item list and a parallel
 * descriptions vector, which onItemSelected then reads by the same index. onCommitValue either
 * stores group and country and opens ShopScreen, or, in active mode, shows a priced confirmation
 * dialog (id 0x6c) that onCommitFlag handles by sending a request.
 */
package unnamed;

import java.util.Vector;

public final class HeroMenu extends MenuScreen 
{
    /**
     * Parallel to the item list from copySourceItems: element k is the text for menu entry k, so
     * both must always be appended together.
     */
    private Vector descriptions;

    public HeroMenu(int menuTitle, int textColor, String[] styleParts)
    {
	super(menuTitle, textColor, styleParts);
    }

    public final Vector copySourceItems(int mediaIndex) {
        Vector items = super.copySourceItems(mediaIndex);
    
        // Rebuilt on every call. Indexes here match item indexes only when the vector from super
        // holds no entries of its own.
        this.descriptions = new Vector();
        
        // The selection is cleared first so that only the non-loop stages of this build end up
        // selected.
        this.clearSelection();
        int i;
        if(PasswordRules.current.active) {
            for(i = 0; i < StageData.all.length; ++i) {
                StageData s = StageData.all[i];
                // The player's gender picks which of the two label and text variants this layout
                // shows.
                items.addElement(s.labels[GameClient.player.gender]); 
                this.descriptions.addElement(s.texts[GameClient.player.gender]);
                if(!s.loop) {
                    // size()-1 is the entry appended just above.
                    this.selectIndex(items.size() - 1);
                }
            }
        } else {
            for(i = 0; i < StageData.all.length; ++i) {
                StageData s = StageData.all[i];
                items.addElement(s.labels[0]); 
                items.addElement(s.labels[1]);
                this.descriptions.addElement(s.texts[0]);
                this.descriptions.addElement(s.texts[1]);
                if(!s.loop) {
                    // Both variants just added are selected. With 3 entries before, the new ones
                    // sit at 3 and 4, that is size-2 and size-1.
                    this.selectIndex(items.size() - 2);
                    this.selectIndex(items.size() - 1);
                }
            }
        }
        
        return items;
    }
    
    public final void onItemSelected(int i, int index) {
        // The same index addresses descriptions, which copySourceItems built in step with the
        // items.
        MenuScreen.showText(this.descriptions.elementAt(index).toString());
        StageData stageData;
        if(PasswordRules.current.active) {
            stageData = StageData.all[index];
            i = GameClient.player.gender;
        } else {
            // Two entries per stage, so index 5 gives stage 2, variant 1.
            stageData = StageData.all[index / 2];
            i = index % 2;
        }
        // The parameter i is reused to hold the variant; its incoming value is never read.
        MenuScreen.applySound(stageData.getFrame(i));
    }

    public final int getDefaultResult(int key) {
        if(PasswordRules.current.active) {
            // In active mode the default result is always 37, the same number onCommitFlag passes
            // to openScreen.
            return 37;
        }
        return super.getDefaultResult(key);
    }
    
    public final void onCommitFlag(int menuId, boolean deadMenu) throws Exception {
        Packet io;
        switch(menuId) {
            // Dialog id raised by onCommitValue. The request and payment happen only when deadMenu
            // is true; when it is false, control goes straight to openScreen(37).
            case 0x6c:
                if(deadMenu) {
                    // If the crystal count is below maxSkillSlots, the crystal prompt is shown and
                    // break skips openScreen.
                    if(GameClient.player.crystals >= GameClient.maxSkillSlots) {
                        GameClient.loadingScreen.start(true);
                        (io = new Packet()).begin(1457200);
                        // GameClient.group already holds the stage index chosen in onCommitValue.
                        io.out.writeInt(GameClient.group);
                        GameClient.sendRequest(io);
                        try {
                            // Reply 1457201 carries a strategy that is loaded into the player,
                            // reply 1457202 shows a not-enough-crystals message, and any other
                            // code is ignored. Read errors are printed and swallowed, so
                            // releaseResources below still runs.
                            switch(io.in.readInt()) {
                                case 1457201:
                                    GameClient.player.loadStrategy(io.in);
                                    break;
                                case 1457202:
                                    Notifier.instance.showTimedMessage("Не хватает кристаллов!", 2000);
                                    break;
                            }
                        } catch(Exception ee) {
                            ee.printStackTrace();
                        }
                        LoadingScreen.releaseResources();
                    } else {
                        CrystalShop.showCrystalPrompt(new PendingCall(new Callback2(this), 0), GameClient.maxSkillSlots);
                        break;
                    }
                }
                // Reached after a paid request and whenever deadMenu is false.
                MenuScreen.openScreen(37);
        }
    }
    
    public final void onCommitValue(int menuId, int index) throws Exception 
    {
        int gender, race;
        // Same index-to-stage mapping as onItemSelected.
        if(PasswordRules.current.active) {
            race = index;
            gender = GameClient.player.gender;
        } else {
            race = index / 2;
            gender = index % 2;
        }

        if(PasswordRules.current.active) {
            // Picking the player's current race only shows a message and commits nothing.
            if(race == GameClient.player.race) {
                Notifier.instance.showTimedMessage("Это твоя раса", 4000);
                return;
            }
            // Stored before the dialog so that onCommitFlag can send it once the choice is
            // confirmed.
            GameClient.group = race;
            if(GameClient.player.crystals >= GameClient.maxSkillSlots) {
                // The price shown is maxSkillSlots, the same amount onCommitFlag checks the
                // crystal count against.
                this.showSingle(0x6c, "Цена " + Integer.toString(GameClient.maxSkillSlots) + "\u027e\u027f. Сменить расу героя?");
                return;
            }
            CrystalShop.showCrystalPrompt(new PendingCall(new Callback2(this), 0), GameClient.maxSkillSlots);
            return;
        }

        // Outside active mode there is no cost check, and country receives the variant (0 or 1).
        GameClient.group = race;
        GameClient.country = gender;
        (new ShopScreen()).open();
    }
}
