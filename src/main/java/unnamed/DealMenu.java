/*
 * Drives the trade screens: the list of the player's deals (245), the editor for one deal (239)
 * and a picker of items to add to it (243), plus the numeric and yes/no prompts they open (240,
 * 241, 242, 244). copySourceItems builds each screen's labels and fills a parallel vector of the
 * objects behind them. The other callbacks read that vector by row index, so it must match the
 * labels currently shown. Each change to a deal is a blocking request through Packet and
 * GameClient.sendRequest, followed by loadStrategy and a reopened or rebuilt editor. dealId,
 * tradePartnerId, returnScreen and selectedItemId carry state between these callbacks.
 */
package unnamed;

import java.util.Vector;

public final class DealMenu extends MenuScreen {
    /**
     * These sentinels are compared only by reference. Each row of the deal editor stores one of
     * them, or a Pair whose first element is one, in actionTokens, so distinct Object instances
     * are enough to tell the rows apart.
     */
    private static final Object giveHeaderMarker = new Object();
    private static final Object giveGoldMarker = new Object();
    private static final Object addItemMarker = new Object();
    private static final Object giveItemMarker = new Object();
    private static final Object agreeMarker = new Object();
    private static final Object cancelMarker = new Object();
    private static final Object receiveHeaderMarker = new Object();
    private static final Object receiveGoldMarker = new Object();
    private static final Object receiveItemMarker = new Object();
    /**
     * The constructor is private, so callers reach the menu through this field.
     */
    public static final DealMenu instance = new DealMenu();

    // -1 = new deal
    public int dealId = -1;
    // only used to create new deals
    public int tradePartnerId = -1;
    // return screen when creating new deals or viewing a specific deal
    public int returnScreen = -1;
    // used when adding/dropping items
    public int selectedItemId = -1;

    // row -> Transition
    private Vector dealEntries = new Vector();
    /**
     * Holds one token per label row of screen 239, in the same order. copySourceItems rebuilds it
     * and onResult clears it when that screen closes, so a callback's index is valid only for the
     * list last built.
     */
    private Vector actionTokens = new Vector();
    /**
     * Holds the heroes behind each row of screen 243, parallel to its labels and rebuilt with
     * them.
     */
    private Vector sellableItems = new Vector();

    private DealMenu() {
        // 239 = deal edit, 243 = sell item, 245 = deal list
        super(new int[] {239, 243, 245}, -2, "");
    }

    /**
     * Shows a hint for the highlighted row. On screen 239 the row's token picks the text, and item
     * rows on either side of the deal let the hero describe itself. If the deal is no longer
     * found, no hint is shown.
     */
    public final void onItemSelected(int screen, int index) {
        switch (screen) {
            case 239: {
                Transition deal;
                if ((deal = GameClient.player.findItemById(dealId)) == null) {
                    return;
                }
                Account myBranch = deal.getBranchById(GameClient.player.currentId);
                Account partner = deal.getOtherBranch(GameClient.player.currentId);
                Object action = actionTokens.elementAt(index);
                if (action == giveHeaderMarker) {
                    showText(GameUtil.fillPercent("Твои предложения\nдля %", partner.name));
                } else if (action == giveGoldMarker) {
                    // For the gold row the hint also states the tax the currently offered gold
                    // would cost.
                    showTaxPrompt(myBranch.gold, deal);
                } else if (action == addItemMarker) {
                    showText("Нажми, чтобы добавить вещи к обмену");
                } else if (action == receiveHeaderMarker) {
                    showText(GameUtil.fillPercent("%\nдаст взамен", partner.name));
                } else if (action == receiveGoldMarker) {
                    showText(GameUtil.replaceCharAll("Ты получишь $\u027C\u027D", '$', new String[] { String.valueOf(partner.gold) }));
                } else if (action == agreeMarker) {
                    String msg;
                    if (myBranch.agreed) {
                        msg = "Ты согласился на обмен на этих условиях.\nНажми, чтобы убрать согласие.";
                    } else {
                        msg = "Нажми, чтобы подтвердить обмен на этих условиях";
                    }
                    showText(msg);
                } else if (action == cancelMarker) {
                    showText("Нажми, чтобы полностью закрыть сделку");
                } else if (action instanceof Pair) {
                    HeroData item = (HeroData) ((Pair) action).second;
                    item.describeTo(this);
                }
            } break;
            case 245: {
                Transition deal = (Transition) dealEntries.elementAt(index);
                showText(GameUtil.fillPercent("Нажми для редактирования сделки с %", deal.getOtherBranch(GameClient.player.currentId).name));
            } break;

            case 243: {
                HeroData item = (HeroData) sellableItems.elementAt(index);
                item.describeTo(this);
            } break;

            default:
                super.onItemSelected(screen, index);
                break;
        }
    }

    /**
     * Gives the result when a screen is left without a choice. The editor goes to returnScreen,
     * which may be -1, and the item picker goes back to the editor. The deal list yields -2 while
     * the notifier is busy and 36 otherwise.
     */
    public final int getDefaultResult(int screen) {
        switch (screen) {
            case 239:
                return returnScreen;

            case 243:
                return 239;

            case  245:
                if (Notifier.instance.busy) {
                    return -2;
                } else {
                    return 36;
                }
                
            default:
                return super.getDefaultResult(screen);
        }
    }

    public final Vector copySourceItems(int screen) {
        switch (screen) {
            case 239: {
                Transition deal;

                // A negative dealId means a deal with tradePartnerId is wanted. An existing one is
                // reused by its id; otherwise the server is asked to create one.
                if (dealId < 0) {
                    if ((deal = GameClient.player.findItem(tradePartnerId)) == null) {
                        GameClient.loadingScreen.start(true);
                        GameClient.loadingScreen.start(true);
                        Packet packet = new Packet();
                        try {
                            packet.begin(4360010);
                            packet.out.writeInt(tradePartnerId);
                            GameClient.sendRequest(packet);
                            // Only the success reply carries the new deal id and state. On the
                            // other replies dealId is left unchanged and only an error is shown.
                            int response = packet.in.readInt();
                            if (response == 4360011) {
                                dealId = packet.in.readInt(); // dealId
                                GameClient.player.loadStrategy(packet.in);
                            } else if (response == 4360017) {
                                showError("Автоотказ от торговли!");
                            } else {
                                showError("Сделка невозможна");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        LoadingScreen.releaseResources();
                    } else {
                        dealId = deal.id;
                    }
                }

                // Remembers which token the cursor was on, so the same row can be picked again
                // after the list is rebuilt.
                int index = getSavedValue();
                Object selected = null;
                if (index >= 0 && index < actionTokens.size()) {
                    selected = actionTokens.elementAt(index);
                }

                Vector itemLabels = new Vector();
                actionTokens.removeAllElements();

                if ((deal = GameClient.player.findItemById(dealId)) != null) {
                    // Works out the seconds for the notifier countdown. elapsed is now minus
                    // startTime plus duration, and the rest of pollIntervalMs goes to ceilDiv with
                    // 1000. For example, now - startTime = 5000, duration = 2000 and
                    // pollIntervalMs = 30000 give elapsed 7000 and ceilDiv(23000, 1000).
                    long elapsed = System.currentTimeMillis() - deal.startTime + deal.duration;
                    
                    Notifier.instance.startCounter( (int)GameUtil.ceilDiv(GameClient.pollIntervalMs - elapsed, 1000), -1);
                    
                    Account myBranch = deal.getBranchById(GameClient.player.currentId);
                    Account partner = deal.getOtherBranch(GameClient.player.currentId);

                    // yourGive
                    itemLabels.addElement("Ты отдашь:"); 
                    actionTokens.addElement(giveHeaderMarker);
                    // Each row added here checks whether it carries the remembered token and, if
                    // so, moves index to its new place. With the cursor on the add-item row at
                    // index 3 (header, gold, one hero, add), one more offered hero moves both that
                    // row and the cursor to index 4.
                    if (selected == giveHeaderMarker) {
                    	index = itemLabels.size() - 1;
                    }
                    itemLabels.addElement(GameUtil.fillPercentAll("Золото %\u027C\u027D", new String[] { String.valueOf(myBranch.gold) }));
                    actionTokens.addElement(giveGoldMarker);
                    if (selected == giveGoldMarker) {
                    	index = itemLabels.size() - 1;
                    }
                    for (int i = 0; i < myBranch.heroes.length; i++) {
                        HeroData hero = myBranch.heroes[i];
                        itemLabels.addElement(hero.getDisplayName());
                        actionTokens.addElement(new Pair(giveItemMarker, hero));
                        // Item rows get new Pair tokens on every rebuild, so the remembered row is
                        // matched by its side marker and the hero id rather than by reference.
                        if (selected instanceof Pair
                          && ((Pair) selected).first == giveItemMarker
                          && ((HeroData) ((Pair) selected).second).id == hero.id
                        ) {
                        	index = itemLabels.size() - 1;
                        }
                    }
                    itemLabels.addElement("Добавить вещь");
                    actionTokens.addElement(addItemMarker);
                    if (selected == addItemMarker) {
                    	index = itemLabels.size() - 1;
                    }

                    // yourReceive
                    itemLabels.addElement("Ты получишь:");
                    actionTokens.addElement(receiveHeaderMarker);
                    if (selected == receiveHeaderMarker) {
                    	index = itemLabels.size() - 1;
                    }
                    itemLabels.addElement(GameUtil.fillPercentAll("Золото %\u027C\u027D", new String[] { String.valueOf(partner.gold) }));
                    actionTokens.addElement(receiveGoldMarker);
                    if (selected == receiveGoldMarker) {
                    	index = itemLabels.size() - 1;
                    }
                    for (int i = 0; i < partner.heroes.length; i++) {
                        HeroData hero = partner.heroes[i];
                        itemLabels.addElement(hero.getDisplayName());
                        actionTokens.addElement(new Pair(receiveItemMarker, hero));
                        if (selected instanceof Pair
                          && ((Pair) selected).first == receiveItemMarker
                          && ((HeroData) ((Pair) selected).second).id == hero.id
                        ) {
                        	index = itemLabels.size() - 1;
                        }
                    }

                    // agree, cancel
                    itemLabels.addElement(myBranch.agreed ? "Согласился" : "Согласен?");
                    actionTokens.addElement(agreeMarker);
                    if (selected == agreeMarker) {
                    	index = itemLabels.size() - 1;
                    }
                    itemLabels.addElement("Отказаться");
                    actionTokens.addElement(cancelMarker);
                    if (selected == cancelMarker) {
                    	index = itemLabels.size() - 1;
                    }

                    // If the remembered token is gone, for example a removed hero, index keeps its
                    // old value and is stored unchanged.
                    storeCurrent(index);
                } else {
                    // the deal is closed, or it could not be created
                    itemLabels = EMPTY_LIST;
                    returnToParent();
                }

                return itemLabels;
            }

            case 245: {
                Vector itemLabels = new Vector();
                dealEntries.removeAllElements();
                // Every entry of player.items is treated as a deal, and dealEntries keeps the
                // deals in label order for the row callbacks.
                for (int i = 0; i < GameClient.player.items.size(); i++) {
                    Transition deal = (Transition) GameClient.player.items.elementAt(i);
                    dealEntries.addElement(deal);

                    // online marker before the partner's name
                    Account partner = deal.getOtherBranch(GameClient.player.currentId);
                    itemLabels.addElement((partner.online ? "\u036a\u036b" : "") + partner.name);
                }

                return itemLabels;
            }

            case 243: {
                sellableItems.removeAllElements();

                Vector itemLabels = new Vector();
                Transition deal = GameClient.player.findItemById(dealId);
                for (int i = 0; i < GameClient.player.effects.size(); i++) {
                    HeroData hero = (HeroData) GameClient.player.effects.elementAt(i);
                    // A hero is listed if its state is 0 and isAvailable accepts it. The flag
                    // passed in is true only when the current deal exists and is finished.
                    if (hero.isAvailable(deal != null && deal.finished)
                        && hero.state == 0) {
                        sellableItems.addElement(hero);
                        itemLabels.addElement(hero.getDisplayName());
                    }
                }

                return itemLabels;
            }

            default:
                return super.copySourceItems(screen);
        }
    }

    /**
     * Formats the offered gold, its tax and the rate. The tax is ceilDiv(gold * currentSpeed,
     * 100), so gold 250 at currentSpeed 3 passes 750 and 100.
     */
    private void showTaxPrompt(long gold, Transition deal) {
        showText(GameUtil.replaceCharAll(
            "Ты отдашь $\u027C\u027D и налог $\u027C\u027D ($%)",
            '$', new String[] { String.valueOf(gold), String.valueOf(GameUtil.ceilDiv((gold * deal.currentSpeed()), 100)), String.valueOf(deal.currentSpeed()) }));
    }

    /**
     * Previews the tax while the amount in prompt 240 changes, recomputed for the value now under
     * the cursor.
     */
    public final void onMoveAt(int screen, int gp) {
        switch (screen) {
            case 240: {
                Transition deal;
                if ((deal = GameClient.player.findItemById(dealId)) == null) {
                    return;
                }
                showTaxPrompt(gp, deal);
            } break;
        }
    }

    /**
     * Handles confirmed numeric prompts: 240 sets this player's gold in the deal, and 244 is the
     * count of the item to add.
     */
    public final void onChooseAt(int screen, int gp) {
        switch (screen) {
            case 240: {
                Transition deal = GameClient.player.findItemById(dealId);
                Account myBranch = deal == null ? null : deal.getBranchById(GameClient.player.currentId);
                // The request is skipped when the chosen amount equals the gold already offered; a
                // missing deal or branch still sends it. Either way the editor is reopened.
                if (myBranch == null || myBranch.gold != gp) {
                    GameClient.loadingScreen.start(true);
                    Packet packet = new Packet();
                    try {
                        packet.begin(4360020);
                        packet.out.writeInt(dealId);
                        packet.out.writeLong(gp);
                        GameClient.sendRequest(packet);
                        int response = packet.in.readInt();
                        if (response == 4360021) {
                            GameClient.player.loadStrategy(packet.in);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }      
                    LoadingScreen.releaseResources();
                }
                openScreen(239);
            } break;

            case 244: {
                sendSell(gp);
            } break;
        }
    }

    /**
     * Handles back navigation. The gold prompt and the item picker return to the editor, and the
     * count prompt returns to the picker; other screens are ignored.
     */
    public final void onMove(int type) {
        int nextScreen;
        switch (type) {
            case  240:
            case  243:
                nextScreen = 239;
                break;
                
            case 244:
                nextScreen = 243;
                break;

            default:
                return;
        }
        openScreen(nextScreen);
    }

    
    /**
     * Acts on the chosen row, resolving the index through the vectors filled by copySourceItems,
     * so it must come from the list currently shown.
     */
    public final void onCommitValue(int screen, int index) throws Exception {
        switch (screen) {
            case 239: {
                Transition deal;
                if ((deal = GameClient.player.findItemById(dealId)) == null) {
                    return;
                }
                Account myBranch = deal.getBranchById(GameClient.player.currentId);
                Object action = actionTokens.elementAt(index);
                if (action == giveGoldMarker) {
                    // Finds the most gold that still fits the balance once tax is added: balance *
                    // 100 / (100 + rate). With balance 1030 and currentSpeed 3 this is 103000 /
                    // 103 = 1000, and the 100L keeps the product in long arithmetic.
                    int payAmount = (int) (GameClient.player.balance * 100L / (100 + deal.currentSpeed()));
                    // Opens prompt 240 at the gold already offered, with 0 and payAmount as the
                    // bounds; onMoveAt and onChooseAt handle it from there.
                    showNumber(240, (int) myBranch.gold, 0, payAmount, "");
                } else if (action == addItemMarker) {
                    // A positive tutorialStep caps the items this player may offer, so with
                    // tutorialStep 3 and three items already in, the error is shown. At 0 or below
                    // there is no cap.
                    if (GameClient.tutorialStep >= 1 && myBranch.heroes.length >= GameClient.tutorialStep) {
                        showError(GameUtil.fillPercent("Не больше %\nвещей в сделке", String.valueOf(GameClient.tutorialStep)));
                    } else {
                        openScreen(243);
                    }
                } else if (action == agreeMarker) {
                    GameClient.loadingScreen.start(true);
                    Packet packet = new Packet();
                    try {
                        packet.begin(4360040);
                        packet.out.writeInt(dealId);
                        // Sends the toggled agreement, so the same row both gives and withdraws
                        // consent.
                        packet.out.writeBoolean(!myBranch.agreed);
                        GameClient.sendRequest(packet);
                        int response = packet.in.readInt();
                        if (response == 4360041) {
                            GameClient.player.loadStrategy(packet.in);
                            // Only this reply carries the finished flag and, when it is set, the
                            // other party's name. The reads must follow that layout.
                            boolean finished = packet.in.readBoolean();
                            if (finished) {
                                String otherName = packet.in.readUTF();
                                setBackAndShow(returnScreen, otherName);
                            }
                        } else if (response == 4360043) {
                            GameClient.player.loadStrategy(packet.in);
                        }
                    } finally {
                        LoadingScreen.releaseResources();
                    }
                    // Refreshes the hint so the agree row's text matches the new agreement state.
                    onItemSelected(screen, index);
                } else if (action == cancelMarker) {
                    showSingle(241, "Уверен, что хочешь полностью отклонить сделку?");
                } else if (action instanceof Pair && ((Pair) action).first == giveItemMarker) {
                    HeroData item = (HeroData) ((Pair) action).second;
                    // The remove confirmation on screen 242 reads selectedItemId.
                    selectedItemId = item.id;
                    showSingle(242, GameUtil.fillPercent("Убрать %?", item.getDisplayName()));
                }
            } break;

            case 243: {
                HeroData item = (HeroData) sellableItems.elementAt(index);
                selectedItemId = item.id;
                // Items with a count above 1 ask how many through prompt 244, from 1 to count;
                // single items are sent at once.
                if (item.count > 1) {
                    showNumber(244, 1, 1, item.count, "Сколько штук продать?");
                } else {
                    sendSell(1);
                }
            } break;

            case 245: {
                // Passes partner id -1 because the deal already exists, and sets the list as the
                // return screen.
                openDeal(((Transition) dealEntries.elementAt(index)).id, -1, 245);
            } break;
        }
    }

    /**
     * Offers count units of selectedItemId in the current deal. Local state is replaced only on
     * success, errors are printed, and the editor is reopened regardless.
     */
    private void sendSell(int count) {
        GameClient.loadingScreen.start(true);
        Packet packet = new Packet();
        try {
            packet.begin(4360030);
            packet.out.writeInt(dealId);
            packet.out.writeInt(selectedItemId);
            packet.out.writeInt(count);
            GameClient.sendRequest(packet);
            int response = packet.in.readInt();
            if (response == 4360031) {
                GameClient.player.loadStrategy(packet.in);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            LoadingScreen.releaseResources();
        }
        openScreen(239);
    }

    
    /**
     * Handles yes/no prompts: 241 closes the whole deal and 242 removes the item picked in
     * onCommitValue. Declining either returns to the editor.
     */
    public final void onCommitFlag(int screen, boolean confirmed) throws Exception {
        switch (screen) {
            case 241: {
                if (confirmed) {
                    GameClient.loadingScreen.start(true);
                    Packet packet = new Packet();
                    try {
                        packet.begin(4360050);
                        packet.out.writeInt(dealId);
                        GameClient.sendRequest(packet);
                        int response = packet.in.readInt();
                        if (response == 4360051) {
                            GameClient.player.loadStrategy(packet.in);
                        }
                    } finally {
                        LoadingScreen.releaseResources();
                    }
                    // The menu leaves the deal after a confirmed cancel even when the reply is not
                    // the success code.
                    returnToParent();
                } else {
                    openScreen(239);
                }
            } break;
            
            case 242: {
                if (confirmed) {
                    GameClient.loadingScreen.start(true);
                    Packet packet = new Packet();
                    try {
                        packet.begin(4360030);
                        packet.out.writeInt(dealId);
                        packet.out.writeInt(selectedItemId);
                        packet.out.writeInt(0); // removes the hero
                        GameClient.sendRequest(packet);
                        int response = packet.in.readInt();
                        if (response == 4360031) {
                            GameClient.player.loadStrategy(packet.in);
                        }
                    } finally {
                        LoadingScreen.releaseResources();
                    }
                }

                openScreen(239);
            } break;
        }
    }
    


    /**
     * Drops a screen's cached row vector when it closes. Leaving the editor also stops the
     * countdown started in copySourceItems.
     */
    public final void onResult(int id) {
        super.onResult(id);
        switch (id) {
            case 243:
                sellableItems.removeAllElements();
                break;
                
            case 245:
                dealEntries.removeAllElements();
                break;
        

            case 239:
                actionTokens.removeAllElements();
                Notifier.instance.stopCounter();
                break;
        }
    }
    
    /**
     * Opens the editor. Pass an existing deal id with partnerId -1, or dealId -1 with a partner id
     * to find or create a deal in copySourceItems. returnTo decides where the editor goes on back
     * or close.
     */
    public final void openDeal(int dealId, int partnerId, int returnTo) {
        returnScreen = returnTo;
        this.dealId = dealId;
        tradePartnerId = partnerId;
        ChatInput.instance.open(239);
    }
    
	/**
	 * Rebuilds the editor only when it is the active menu and shows the updated deal.
	 */
	public final void onDealUpdate(int dealId) {
        if (ChatInput.instance.isBusy()) {
            switch (ChatInput.instance.currentMenu.menuId) {
                case 239:
                    if (this.dealId == dealId) {
                        buildList(239, true);
                    }
                    break;
            }
        }
	}

    /**
     * Leaves the editor only if it is showing the deal that was closed; other menus are left
     * alone.
     */
    public final void onDealClosed(int dealId) {
        if (ChatInput.instance.isBusy()) {
            switch (ChatInput.instance.currentMenu.menuId) {
                case 239:
                    if (this.dealId == dealId) {
                        returnToParent();
                    }
                    break;
            }
        }
    }

    /**
     * Falls back to MenuScreen.goBack when returnScreen is -1.
     */
    private void returnToParent() {
        if (returnScreen >= 0) {
            openScreen(returnScreen);
        } else {
            MenuScreen.goBack();
        }
    }
}
