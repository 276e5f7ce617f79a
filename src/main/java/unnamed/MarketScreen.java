/*
 * Runs the market menus: a main menu (100) that opens new offers (101), the player's own listings
 * (102), a text page of purchases, sales and returns (103), and search results (104).
 * copySourceItems fetches each list from the server when it is built and fills the static offers
 * array, which onItemSelected and onCommitValue later index by row. A purchase goes from
 * onCommitValue, through an optional currency exchange, to the confirmation in performAction and
 * the server request in onCommitFlag. The same list is then reopened, which reloads it. The search
 * text, selected offer id and credits are static, so they persist across screen instances.
 */
package unnamed;

import java.util.Vector;

public final class MarketScreen extends MenuScreen {

    /**
     * Sent for menu 104 only while selectedOfferId is negative; -1 in selectedOfferId means there
     * is no fixed offer to look up.
     */
    private static String searchText;
    public static long selectedOfferId;
    /**
     * Reduced by an offer's details.count after a purchase made while an offer id is selected; at
     * zero or below, runPendingAction receives true.
     */
    public static int credits;
    private String headerText;
    private String subHeaderText;
    private String footerText;
    /**
     * Replaced on each successful load of list 101, 102 or 104; rows are indexed straight into it,
     * so the shown list must be the one loaded last.
     */
    private static MarketOffer[] offers;
    private MarketOffer selectedOffer;
    /**
     * List id, 101 or 104, that is reopened after a buy is confirmed or declined.
     */
    private int pendingAction;

    static {
        MarketScreen.searchText = "";
        MarketScreen.selectedOfferId = -1L;
        MarketScreen.credits = 0;
    }

    public MarketScreen(final int n, final int n2, final String s) {
        super(n, n2, s);
        this.headerText = "";
        this.subHeaderText = "";
        this.footerText = "";
        switch (n) {
            case 100: {
                // One hint per main-menu row, in the row order that onCommitValue handles for menu
                // 100.
                super.hintItems = GameUtil.split("Посмотри на новые товары|Список того что ты выставил на продажу. Тут ты можешь забрать вещь|Твои покупки, продажи, и возвраты|Введи часть названия товара (например ВЕКС, ПРЕД, или СУН)");
                break;
            }
        }
    }

    @Override
    public final void goBackAction() {
        // When search results were opened for a fixed offer id, leaving goes through
        // CrystalShop.runPendingAction instead of the normal back step, passing whether credits
        // are used up.
        if (this.menuId == 104 && MarketScreen.selectedOfferId >= 0L) {
            CrystalShop.runPendingAction(MarketScreen.credits <= 0);
            return;
        }
        super.goBackAction();
    }

    @Override
    public final int getDefaultResult(final int n) {
        // The main menu yields -2 while Notifier.instance.busy is set; other menus, and the idle
        // case, use the superclass result.
        if (n == 100 && Notifier.instance.busy) {
            return -2;
        }
        return super.getDefaultResult(n);
    }

    @Override
    public final void onItemSelected(final int actionId, final int index) {
        super.onItemSelected(actionId, index);
        switch (actionId) {
            case 101:
            case 102:
            case 104: {
                // With no offers loaded, a selection only shows the nothing-found text and never
                // indexes offers.
                if (MarketScreen.offers.length == 0) {
                    MenuScreen.showDescription("Ничего не найдено");
                    return;
                }
                final MarketOffer selectedOffer;
                MenuScreen.showDescription((selectedOffer = MarketScreen.offers[index]).description);
                // The position range and the level-based stats are shown only when the offer's
                // HeroData carries them; stats are built for the current player's level and kind.
                if (selectedOffer.details.hasRange) {
                    MenuScreen.setPosition(selectedOffer.details.rangeMin, selectedOffer.details.rangeMax);
                }
                if (selectedOffer.details.hasLevels()) {
                    MenuScreen.applySound(selectedOffer.details.buildStats(GameClient.player.level, GameClient.player.kind));
                    return;
                }
                break;
            }
            case 103: {
                final String s;
                // Rows 0 to 2 show the three texts that copySourceItems fetched for menu 103; any
                // other row does nothing.
                switch (index) {
                    case 0: {
                        s = this.headerText;
                        break;
                    }
                    case 1: {
                        s = this.subHeaderText;
                        break;
                    }
                    case 2: {
                        s = this.footerText;
                        break;
                    }
                    default: {
                        return;
                    }
                }
                MenuScreen.showDescription(s);
            }
        }
    }

    @Override
    public final Vector copySourceItems(final int n) {
        Vector loadItems = super.copySourceItems(n);
        switch (n) {
            case 101:
            case 102:
            case 104: {
                GameClient.loadingScreen.start(true);
                final Packet packet = new Packet();
                try {
                    // Each request code is answered with the code plus one on success.
                    int n2 = 0;
                    if (n == 102) {
                        packet.begin(3110100);
                        n2 = 3110101;
                    }
                    if (n == 104) {
                        packet.begin(3110300);
                        // A boolean tells the server which key follows: true and then the long
                        // offer id, or false and then the search text.
                        if (MarketScreen.selectedOfferId >= 0L) {
                            packet.out.writeBoolean(true);
                            packet.out.writeLong(MarketScreen.selectedOfferId);
                        } else {
                            packet.out.writeBoolean(false);
                            packet.out.writeUTF(MarketScreen.searchText);
                        }
                        n2 = 3110301;
                    }
                    if (n == 101) {
                        packet.begin(3110000);
                        n2 = 3110001;
                    }
                    GameClient.sendRequest(packet);
                    if (packet.in.readInt() == n2) {
                        // Reply layout: an offer count, then per offer a title, description,
                        // HeroData block, disabled flag and three ints. Java evaluates constructor
                        // arguments left to right, so the ints land in sellerId, itemId and price
                        // in that order.
                        MarketScreen.offers = new MarketOffer[packet.in.readInt()];
                        for (int i = 0; i < MarketScreen.offers.length; ++i) {
                            final HeroData heroData = new HeroData();
                            final String utf = packet.in.readUTF();
                            final String utf2 = packet.in.readUTF();
                            heroData.readFrom(packet.in);
                            heroData.disabled = packet.in.readBoolean();
                            MarketScreen.offers[i] = new MarketOffer(utf, utf2, packet.in.readInt(), packet.in.readInt(), packet.in.readInt(), heroData);
                            loadItems.addElement(MarketScreen.offers[i].title);
                        }
                        // With zero offers the result becomes EMPTY_LIST, so the placeholder row
                        // is dropped; a lookup by offer id exits through runPendingAction, while
                        // other cases show dialog 205, whose onChoose returns to menu 100.
                        if (MarketScreen.offers.length == 0) {
                            loadItems.addElement("Ничего не найдено");
                            if (n == 104 && MarketScreen.selectedOfferId >= 0L) {
                                MenuScreen.showToast("Ничего не найдено");
                                CrystalShop.runPendingAction(MarketScreen.credits <= 0);
                            } else {
                                this.showWithDefaults(205, "Ничего не найдено");
                            }
                            loadItems = MenuScreen.EMPTY_LIST;
                        }
                    } else {
                        // Any reply code other than the expected one counts as failure and takes
                        // the same exit as an empty lookup by id, or goes back to menu 100.
                        if (n == 104 && MarketScreen.selectedOfferId >= 0L) {
                            CrystalShop.runPendingAction(MarketScreen.credits <= 0);
                        } else {
                            MenuScreen.openScreen(100);
                        }
                        loadItems = MenuScreen.EMPTY_LIST;
                    }
                } catch (final Exception ex) {
                    ex.printStackTrace();
                }
                LoadingScreen.releaseResources();
                break;
            }
            case 103: {
                GameClient.loadingScreen.start(true);
                final Packet packet2 = new Packet();
                try {
                    // Menu 103 sends 3110200 and, on reply 3110201, reads three strings in header,
                    // sub-header, footer order; its item list is left as the superclass built it.
                    packet2.begin(3110200);
                    GameClient.sendRequest(packet2);
                    if (packet2.in.readInt() == 3110201) {
                        this.headerText = packet2.in.readUTF();
                        this.subHeaderText = packet2.in.readUTF();
                        this.footerText = packet2.in.readUTF();
                    }
                } catch (final Exception ex2) {
                    ex2.printStackTrace();
                }
                LoadingScreen.releaseResources();
                break;
            }
        }
        return loadItems;
    }

    @Override
    public final void onCommitValue(final int n, final int n2) throws Exception {
        switch (n) {
            case 100: {
                switch (n2) {
                    case 0: {
                        // Rows 0 to 2 open menus 101 to 103; row 3 opens text input 141, prefilled
                        // with the last search.
                        MenuScreen.openScreen(101);
                        break;
                    }
                    case 1: {
                        MenuScreen.openScreen(102);
                        break;
                    }
                    case 2: {
                        MenuScreen.openScreen(103);
                        break;
                    }
                    case 3: {
                        this.showPair(141, "Введи часть названия товара (например ВЕКС, ПРЕД, или СУН)", MarketScreen.searchText);
                        break;
                    }
                }
                return;
            }
            case 101:
            case 102:
            case 104: {
                // Nothing can be chosen when the loaded list is empty.
                if (MarketScreen.offers.length == 0) {
                    return;
                }
                // An own listing (102) asks for a return through dialog 143, with the offer title
                // put in place of the '$' in the prompt.
                if (n == 102) {
                    this.selectedOffer = MarketScreen.offers[n2];
                    this.showSingle(143, GameUtil.replaceCharAll("Вернуть $?", '$', new String[] { this.selectedOffer.title }));
                    return;
                }
                if (n == 104 || n == 101) {
                    this.selectedOffer = MarketScreen.offers[n2];
                    this.pendingAction = n;
                    // Example: a price of 50 with 80 gold goes straight to the buy confirmation; a
                    // price of 120 with 80 gold first shows CrystalShop's exchange prompt for 120,
                    // passing PendingCall objects for this screen and for a Callback2.
                    if (this.selectedOffer.price <= GameClient.player.gold) {
                        this.performAction(1);
                        return;
                    }
                    CrystalShop.showExchangePrompt(new PendingCall(this, 1), new PendingCall(new Callback2(this), 0), this.selectedOffer.price, null);
                }
            }
        }
    }

    @Override
    public final void performAction(final int n) {
        switch (n) {
            case 1: {
                // Each '$' is filled in turn, the first by the title and the second by the price,
                // so title Sword and price 30 fill both slots of the buy prompt.
                this.showSingle(142, GameUtil.replaceCharAll("Купить $ за $\u027c\u027d?", '$', new String[] { this.selectedOffer.title, String.valueOf(this.selectedOffer.price) }));
            }
        }
    }

    @Override
    public final void onCommitText(final int n, final boolean b, final String str) throws Exception {
        switch (n) {
            case 141: {
                // Cancelled input returns to menu 100; accepted input stores the text, clears the
                // offer id so that 104 searches by text, calls storeValue(104, -1) and opens the
                // results.
                int n2 = 100;
                if (b) {
                    MarketScreen.searchText = str;
                    MarketScreen.selectedOfferId = -1L;
                    MenuScreen.storeValue(104, -1);
                    n2 = 104;
                }
                MenuScreen.openScreen(n2);
            }
        }
    }

    @Override
    public final void onChoose(final int n) {
        switch (n) {
            case 205: {
                MenuScreen.openScreen(100);
            }
        }
    }

    @Override
    public final void onCommitFlag(final int n, final boolean b) throws Exception {
        switch (n) {
            case 142: {
                if (b) {
                    GameClient.loadingScreen.start(true);
                    final Packet packet = new Packet();
                    try {
                        packet.begin(3110500);
                        packet.out.writeInt(this.selectedOffer.sellerId);
                        packet.out.writeInt(this.selectedOffer.itemId);
                        GameClient.sendRequest(packet);
                        // Reply 3110501 means the purchase went through: the rest of the reply
                        // goes to GameClient.applyBattleUpdate. Credits drop by details.count only
                        // for a lookup by offer id, so 3 credits and a count of 1 leave 2.
                        if (packet.in.readInt() == 3110501) {
                            GameClient.applyBattleUpdate(packet);
                            if (MarketScreen.selectedOfferId >= 0L) {
                                MarketScreen.credits -= this.selectedOffer.details.count;
                            }
                            MenuScreen.showToast("Успех!");
                        } else {
                            MenuScreen.showToast("Провал!");
                        }
                    } catch (final Exception ex) {
                        ex.printStackTrace();
                    }
                    LoadingScreen.releaseResources();
                    // Whether the buy is confirmed or declined, the list it came from
                    // (pendingAction) is reopened, and reopening reloads it from the server.
                    MenuScreen.openScreen(this.pendingAction);
                    return;
                }
                MenuScreen.openScreen(this.pendingAction);
                return;
            }
            case 143: {
                if (b) {
                    GameClient.loadingScreen.start(true);
                    final Packet packet2 = new Packet();
                    try {
                        // A return sends 3110600 with the seller and item ids, and 3110601 means
                        // success; menu 102 is reopened whether the return was confirmed, declined
                        // or failed.
                        packet2.begin(3110600);
                        packet2.out.writeInt(this.selectedOffer.sellerId);
                        packet2.out.writeInt(this.selectedOffer.itemId);
                        GameClient.sendRequest(packet2);
                        if (packet2.in.readInt() == 3110601) {
                            GameClient.applyBattleUpdate(packet2);
                            MenuScreen.showToast("Успех!");
                        } else {
                            MenuScreen.showToast("Провал!");
                        }
                    } catch (final Exception ex2) {
                        ex2.printStackTrace();
                    }
                    LoadingScreen.releaseResources();
                }
                MenuScreen.openScreen(102);
            }
        }
    }

}
