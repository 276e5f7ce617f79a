package unnamed;

import java.util.Vector;

public final class HeroMenu extends MenuScreen 
{
    public HeroMenu(int menuTitle, int textColor, String[] styleParts)
    {
	super(menuTitle, textColor, styleParts);
    }

    /**
     * Without an active PasswordRules there are two entries per stage, one per gender, with
     * matching description indexes; when active there is one per stage, for the player's gender.
     */
    public final Vector loadItems(int mediaIndex) {
        Vector items = super.loadItems(mediaIndex);
    
        this.descriptions = new Vector();
        
        this.clearItems();
        int i;
        if(PasswordRules.current.active) {
            for(i = 0; i < StageData.all.length; ++i) {
                StageData s = StageData.all[i];
                items.addElement(s.labels[GameClient.player.gender]); 
                this.descriptions.addElement(s.texts[GameClient.player.gender]);
                // Stages with loop false still take a slot so indexes stay aligned, but their
                // entries are hidden.
                if(!s.loop) {
                    this.hideItem(items.size() - 1);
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
                    this.hideItem(items.size() - 2);
                    this.hideItem(items.size() - 1);
                }
            }
        }
        
        return items;
    }
    
    public final void onSelect(int i, int index) {
        MenuScreen.setHint(this.descriptions.elementAt(index).toString());
        StageData stageData;
        if(PasswordRules.current.active) {
            stageData = StageData.all[index];
            i = GameClient.player.gender;
        } else {
            // Decodes the two-per-stage layout: index 5 is stage 2, gender 1.
            stageData = StageData.all[index / 2];
            i = index % 2;
        }
        MenuScreen.showDetails(stageData.getFrame(i));
    }

    public final int mapKeyCode(int key) {
        if(PasswordRules.current.active) {
            // While PasswordRules is active every key maps to command 37, whatever key was
            // pressed.
            return 37;
        }
        return super.mapKeyCode(key);
    }
    
    public final void onConfirm(int menuId, boolean deadMenu) throws Exception {
        Packet io;
        switch(menuId) {
            case 0x6c:
                if(deadMenu) {
                    // The price compared against gold is GameClient.maxSkillSlots; too little
                    // opens the crystal prompt for that amount.
                    if(GameClient.player.gold >= GameClient.maxSkillSlots) {
                        GameClient.loadingScreen.start(true);
                        (io = new Packet()).begin(1457200);
                        io.output.writeInt(GameClient.groupId);
                        GameClient.sendRequest(io);
                        try {
                            switch(io.input.readInt()) {
                                case 1457201:
                                    GameClient.player.readUpdate(io.input);
                                    break;
                                case 1457202:
                                    Notifier.display.show("Не хватает кристаллов!", 2000);
                                    break;
                            }
                        } catch(Exception ee) {
                            ee.printStackTrace();
                        }
                        // Loading resources are released even when the request throws, since the
                        // exception is caught above.
                        LoadingScreen.releaseResources();
                    } else {
                        CrystalShop.showCrystalPrompt(new Callback(new Callback2(this), 0), GameClient.maxSkillSlots);
                        break;
                    }
                }
                // Reached after a purchase attempt or when deadMenu is false, but not after the
                // crystal prompt, which breaks first.
                MenuScreen.setCommand(37);
        }
    }
    
    public final void onMenuSelect(int menuId, int index) throws Exception 
    {
        int gender, race;
        if(PasswordRules.current.active) {
            race = index;
            gender = GameClient.player.gender;
        } else {
            race = index / 2;
            gender = index % 2;
        }

        if(PasswordRules.current.active) {
            // Choosing the current race again is refused before any charge or prompt.
            if(race == GameClient.player.race) {
                Notifier.display.show("Это твоя раса", 4000);
                return;
            }
            // The chosen race is stored in groupId before confirmation; the 0x6c confirm handler
            // sends it.
            GameClient.groupId = race;
            if(GameClient.player.gold >= GameClient.maxSkillSlots) {
                this.showConfirm(0x6c, "Цена " + Integer.toString(GameClient.maxSkillSlots) + "\u027e\u027f. Сменить расу героя?");
                return;
            }
            CrystalShop.showCrystalPrompt(new Callback(new Callback2(this), 0), GameClient.maxSkillSlots);
            return;
        }

        GameClient.groupId = race;
        GameClient.sideId = gender;
        (new ShopScreen()).open();
    }
}
