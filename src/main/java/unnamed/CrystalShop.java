/*
 * Runs the in-game crystal shop: it builds the top-up menu (screen 37) and its sub-screens,
 * previews prices as the player browses, and turns confirmed choices into request packets whose
 * replies reload the player's state. Row choices in onCommitValue open numeric prompts or yes/no
 * dialogs. Chosen amounts are parked in static fields (goldAmount, heroAmount and the like) and
 * read back when onCommitFlag gets the answer. The static helpers showCrystalPrompt,
 * showExchangePrompt and showTradePrompt store caller callbacks in static fields, then open a
 * fresh CrystalShop dialog. The commit, choose and back handlers later run one of those callbacks
 * and null the fields. Most server exchanges follow one order: start the loading screen, send,
 * read a reply code (request code plus 1 for success, plus 2 for too few crystals), reload the
 * player on success, then release the loading screen.
 */
package unnamed;

import com.welvoto.framework.NativePaymentBundle;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;

public final class CrystalShop extends MenuScreen {
    /**
     * The id decides which hint texts the screen carries; ids other than 37 and 82 keep whatever
     * the superclass set up.
     */
    public CrystalShop(int id, int returnId, String p) {
        super(id, returnId, p);
        switch (id) {
            case 37:
                // The eleven '|'-separated hints line up with the eleven rows of screen 37 (0 to
                // 10) that onCommitValue handles. The first hint still holds raw % markers;
                // onItemSelected row 0 fills them from the current rate when that row is
                // highlighted.
                this.hintItems = GameUtil.split(
                        "Пополни баланс кристаллов\nПримерный курс: 10\u027e\u027f=%руб=%грн\nПомощь: www.game.example/pay/"
                                + "|" + "Пополни баланс кристаллов\nПримерный курс: 10\u027e\u027f=10руб=3грн\nПринимаем смс, QIWI, Webmoney, Visa, Mastercard, Yandex.Деньги, платежные терминалы, кассы, банковские отделения, и еще более 150 видов платежей. Помощь: www.game.example/pay/"
                                + "|" + "Пополни баланс кристаллов\nПримерный курс: 10\u027e\u027f=10руб=3грн\nПринимаем смс, QIWI, Webmoney, Visa, Mastercard, Yandex.Деньги, платежные терминалы, кассы, банковские отделения, и еще более 150 видов платежей. Помощь: www.game.example/pay/"
                                + "|" + GameUtil.fillPercent("Получи %\u027c\u027d за %\u027e\u027f", '%', new String[]{String.valueOf(GameClient.waitTicks), "1"})
                                + "|" + GameUtil.fillPercent("Заново расставь баллы по умениям за %\u027e\u027f", '%', new String[]{String.valueOf(GameClient.maxQueue)})
                                + "|" + "Обрети ГЕРОИЗМ и получай больше опыта и золота от боев с монстрами!"
                                + "|" + GameUtil.fillPercent("Безопасность позволяет отказываться от любых нападений других игроков."
                                + " Цена %\u027e\u027f за % мин", '%', new String[]{String.valueOf(GameClient.rowLimit), String.valueOf(GameClient.rechargeTime / 60L / 1000L)})
                                + "|" + GameUtil.fillPercent("Увеличь размер инвентаря +1 место за %\u027e\u027f", '%', new String[]{String.valueOf(GameClient.colLimit)})
                                + "|" + GameUtil.fillPercent("Смени расу своего героя за %\u027e\u027f", '%', new String[]{String.valueOf(GameClient.maxSkillSlots)})
                                + "|" + GameUtil.fillPercent("Смени пол своего героя за %\u027e\u027f", '%', new String[]{String.valueOf(GameClient.scoreLimit)})
                                + "|" + GameUtil.fillPercent("Смени имя своему питомцу за %\u027e\u027f", '%', new String[]{String.valueOf(GameClient.minLevel)})
                );
                break;
            case 82:
                // Screen 82 has two rows (selection 0 and 1), so it gets two hints; onCommitValue
                // maps them to dialogs 159 and 160.
                this.hintItems = GameUtil.split("Выбери пол" + "|" + "Выбери пол");
                break;
        }
    }

    public final int getDefaultResult(int k) {
        // While the menus are open from the map (its HUD buttons, offerGold(true)), every key
        // maps to -2, so going back returns to the game.
        if (Notifier.instance.menuOpen) {
            return -2;
        }

        return super.getDefaultResult(k);
    }

    /**
     * Handles the single-button dialogs. 149, 150 and 229 just return to screen 37; 150 is the
     * manual-SMS instruction that onCommitFlag shows when automatic sending fails. 232 and 233 are
     * the payment confirmations reached from bundle lists 230 and 231.
     */
    public final void onChoose(int action) {
        switch (action) {
            case 149:
            case 150:
            case 229:
                // No return follows, but the switch ends here, so the method ends too.
                MenuScreen.openScreen(37);
                break;

            case 232:
                // Screen 232 is only reached after a yes on crystal prompt 222 in non-web mode, so
                // the confirm callback stored by showCrystalPrompt runs only now. With no
                // callback, it goes back a screen.
                if (confirmAction != null) {
                    confirmAction.execute();
                } else {
                    MenuScreen.goBack();
                }
                // Both crystal-prompt callbacks are cleared so that a later dialog cannot run a
                // callback left from this prompt.
                declineAction = confirmAction = null;
                return;

            case 233:
                // Screen 233 comes from the exchange path (224 to 231), which runs
                // insufficientAction here, just as 224 does in web mode.
                if (insufficientAction != null) {
                    insufficientAction.execute();
                } else {
                    MenuScreen.goBack();
                }
                insufficientAction = sufficientAction = null;
                return;
        }
    }

    /**
     * Backing out of a bundle list counts as declining the pending prompt. 230 belongs to the
     * crystal prompt and 231 to the exchange prompt. Every other screen uses the superclass
     * behaviour.
     */
    public final void goBackAction() {
        switch (menuId) {
            case 230:
                if (declineAction != null) {
                    declineAction.execute();
                } else {
                    MenuScreen.goBack();
                }
                declineAction = confirmAction = null;
                return;

            case 231:
                if (insufficientAction != null) {
                    insufficientAction.execute();
                } else {
                    MenuScreen.goBack();
                }
                insufficientAction = sufficientAction = null;
                return;

            default:
                super.goBackAction();
                return;
        }
    }

    /**
     * Receives yes/no answers; id is the dialog id given to showSingle or showWithDefaults, and ok
     * is true on yes. Most branches end by reopening screen 37. Branches that hand off to another
     * dialog or screen return early instead.
     */
    public final void onCommitFlag(final int id, boolean ok) throws Exception {
        PendingCall cb;
        switch (id) {
            case 151:
                if (ok) {
                    // The SMS number comes from playerNickname and the text from playerTitle. When
                    // sendSms returns false, the player is shown the text and number to send by
                    // hand in dialog 150. The method returns without reopening 37, because
                    // onChoose does that when 150 is dismissed.
                    if (!GameClient.sendSms(GameClient.playerNickname, GameClient.playerTitle)) {
                        showWithDefaults(150, "Автоматическая отправка смс из игры через этот телефон невозможна.\rЧтобы добавить себе кристаллов, отправь смс:\r\"" + GameClient.playerTitle + "\"\rбез кавычек, на номер\r" + GameClient.playerNickname + "\rСтоимость сообщения " + GameClient.enlistPrice + " без НДС.");
                        return;
                    }
                    GameClient.loadingScreen.start(true);
                    Packet pck = new Packet();
                    // Request 1454000 is sent after a successful send, and its reply is not read.
                    pck.begin(1454000);
                    GameClient.sendRequest(pck);
                    LoadingScreen.releaseResources();
                    MenuScreen.showToast("Отправка смс" + "\r" + "прошла успешно!");
                } else {
                    MenuScreen.showToast("Отправка смс отменена!");
                }
                MenuScreen.openScreen(37);
                return;

            case 152:
                if (ok) {
                    // Builds the SMS body from the offer chosen in list 85 (pendingSms),
                    // zero-padded to fixed widths. For example, slot 12, cost 5 and account 4321
                    // give "<sound>_lastlimit_00012_05_00004321".
                    String msg = pendingSms.sound + "_lastlimit_" + GameUtil.padLeft(String.valueOf(GameClient.selectedSlot), '0', 5) + "_" + GameUtil.padLeft(String.valueOf(pendingSms.cost), '0', 2) + "_" + GameUtil.padLeft(String.valueOf(GameClient.player.accountId), '0', 8);
                    if (!GameClient.sendSms(pendingSms.icon, msg)) {
                        showWithDefaults(150, "Автоматическая отправка смс из игры через этот телефон невозможна.\rЧтобы добавить себе кристаллов, отправь смс:\r\"" + msg + "\"\rбез кавычек, на номер\r" + pendingSms.icon + "\r" + pendingSms.description);
                        return;
                    }
                    MenuScreen.showToast("Отправка смс" + "\r" + "прошла успешно!");
                } else {
                    MenuScreen.showToast("Отправка смс отменена!");
                }
                MenuScreen.openScreen(37);
                return;

            case 154:
                if (ok) {
                    // goldAmount is the crystal count picked in numeric prompt 161.
                    // exchangeCrystals shows its own message on failure, so its result is ignored
                    // here.
                    exchangeCrystals(goldAmount);
                }
                MenuScreen.openScreen(37);
                return;

            case 155:
                if (ok) {
                    // Skill reset costs maxQueue crystals; the same check was done in
                    // onCommitValue row 4, and the server can still refuse with 1457002.
                    if (GameClient.player.crystals < GameClient.maxQueue) {
                        Notifier.instance.showTimedMessage("Не хватает кристаллов!", 2000);
                    } else {
                        GameClient.loadingScreen.start(true);
                        Packet pckOut = new Packet();
                        pckOut.begin(1457000);
                        pckOut.out.writeInt(GameClient.group);
                        GameClient.sendRequest(pckOut);
                        try {
                            // Reply codes other than the two listed are ignored silently, and a
                            // read failure is only printed. In both cases the loading screen is
                            // still released below.
                            switch (pckOut.in.readInt()) {
                                case 1457001:
                                    GameClient.player.loadStrategy(pckOut.in);
                                    break;
                                case 1457002:
                                    Notifier.instance.showTimedMessage("Не хватает кристаллов!", 2000);
                                    break;
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        LoadingScreen.releaseResources();
                    }
                }
                MenuScreen.openScreen(37);
                return;

            case 156:
                if (ok) {
                    int amount = heroAmount;
                    // Total cost is units times the per-unit price of the chosen premium type; for
                    // example, 3 units at 20 give 60, so at least 60 crystals are needed. heroType
                    // was set in onCommitValue case 92.
                    if (amount * GameClient.defaultCounts[heroType] > GameClient.player.crystals) {
                        Notifier.instance.showTimedMessage("Не хватает кристаллов!", 2000);
                    } else {
                        GameClient.loadingScreen.start(true);
                        Packet pckOut = new Packet();
                        pckOut.begin(6200000);
                        pckOut.out.writeInt(amount);
                        pckOut.out.writeByte(heroType);
                        GameClient.sendRequest(pckOut);
                        try {
                            switch (pckOut.in.readInt()) {
                                case 6200001:
                                    GameClient.player.loadStrategy(pckOut.in);
                                    Notifier.instance.showTimedMessage("Героизм\rдействует!", 3000);
                                    break;
                                case 6200002:
                                    Notifier.instance.showTimedMessage("Не хватает кристаллов!", 2000);
                                    break;
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        LoadingScreen.releaseResources();
                    }
                }
                MenuScreen.openScreen(37);
                return;

            case 157:
                if (ok) {
                    int amount = safetyAmount;
                    // Same check as the hero branch, with rowLimit as the per-unit price of
                    // safety; for example, 2 units at 15 need 30 crystals.
                    if (amount * GameClient.rowLimit > GameClient.player.crystals) {
                        Notifier.instance.showTimedMessage("Не хватает кристаллов!", 2000);
                    } else {
                        GameClient.loadingScreen.start(true);
                        Packet pckOut = new Packet();
                        pckOut.begin(6201000);
                        pckOut.out.writeInt(amount);
                        GameClient.sendRequest(pckOut);
                        try {
                            switch (pckOut.in.readInt()) {
                                case 6201001:
                                    GameClient.player.loadStrategy(pckOut.in);
                                    Notifier.instance.showTimedMessage("Ты теперь\rв безопасности!", 3000);
                                    break;
                                case 6201002:
                                    Notifier.instance.showTimedMessage("Не хватает кристаллов!", 2000);
                                    break;
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        LoadingScreen.releaseResources();
                    }
                }
                MenuScreen.openScreen(37);
                return;

            case 158:
                if (ok) {
                    int amount = inventoryAmount;
                    // colLimit is the crystal price of one extra inventory slot, and amount is the
                    // number of slots.
                    if (amount * GameClient.colLimit > GameClient.player.crystals) {
                        Notifier.instance.showTimedMessage("Не хватает кристаллов!", 2000);
                    } else {
                        GameClient.loadingScreen.start(true);
                        Packet pckOut = new Packet();
                        pckOut.begin(6300000);
                        pckOut.out.writeInt(amount);
                        GameClient.sendRequest(pckOut);
                        try {
                            switch (pckOut.in.readInt()) {
                                case 6300001:
                                    GameClient.player.loadStrategy(pckOut.in);
                                    Notifier.instance.showTimedMessage("Инвентарь расширен!", 3000);
                                    break;
                                case 6300002:
                                    Notifier.instance.showTimedMessage("Не хватает кристаллов!", 2000);
                                    break;
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        LoadingScreen.releaseResources();
                    }
                }
                MenuScreen.openScreen(37);
                return;

            case 159:
            case 160:
                if (ok) {
                    // When crystals are short, the crystal prompt takes over and the method
                    // returns without reopening 37.
                    if (GameClient.scoreLimit > GameClient.player.crystals) {
                        showCrystalPrompt(new PendingCall(new Callback2(this), 0), GameClient.scoreLimit);
                        return;
                    }

                    GameClient.loadingScreen.start(true);
                    Packet pckOut = new Packet();
                    pckOut.begin(4675000);
                    // Dialog 159 sends 0 and 160 sends 1, matching rows 0 and 1 of screen 82.
                    pckOut.out.writeByte(id == 159 ? 0 : 1);
                    GameClient.sendRequest(pckOut);
                    try {
                        switch (pckOut.in.readInt()) {
                            case 4675001:
                                GameClient.player.loadStrategy(pckOut.in);
                                Notifier.instance.showTimedMessage("Пол сменен!", 3000);
                                break;
                            case 4675002:
                                Notifier.instance.showTimedMessage("Не хватает кристаллов!", 2000);
                                break;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    LoadingScreen.releaseResources();
                }
                MenuScreen.openScreen(37);
                break;

            // Answer to the crystal prompt. In web mode, a yes opens the payment page for the
            // shortfall and then runs the confirm callback at once, while a no runs the decline
            // callback. In native mode, a yes only opens bundle list 230 and leaves the callbacks
            // stored for 232 or the back action.
            case 222:
                Settings.get();
                if (Settings.isWebPaymentMode()) {
                    PendingCall ca;
                    if (ok) {
                        // crystalsNeeded is -1 when the prompt was opened with no positive need.
                        // In that case openPaymentPage leaves the amount off the page request.
                        openPaymentPage(crystalsNeeded);
                        ca = confirmAction;
                    } else {
                        ca = declineAction;
                    }
                    if (ca != null) {
                        ca.execute();
                    } else {
                        MenuScreen.goBack();
                    }
                    declineAction = confirmAction = null;
                    return;
                }
                if (ok) {
                    MenuScreen.openScreen(230);
                    return;
                }
                if (declineAction != null) {
                    declineAction.execute();
                } else {
                    MenuScreen.goBack();
                }
                declineAction = confirmAction = null;
                return;

            // Answer to the exchange prompt shown when the player has enough crystals.
            // sufficientAction runs only if the exchange succeeds; a failed exchange or a no both
            // run insufficientAction.
            case 223:
                if (ok) {
                    if (exchangeCrystals(exchangeAmount)) {
                        cb = sufficientAction;
                    } else {
                        cb = insufficientAction;
                    }
                } else {
                    cb = insufficientAction;
                }
                if (cb != null) {
                    cb.execute();
                } else {
                    MenuScreen.goBack();
                }
                insufficientAction = sufficientAction = null;
                return;

            // Answer to the exchange prompt shown when crystals are short. Here exchangeAmount is
            // the number of crystals to buy, not to exchange.
            case 224:
                Settings.get();
                if (Settings.isWebPaymentMode()) {
                    if (ok) {
                        openPaymentPage(exchangeAmount);
                    }
                    if (insufficientAction != null) {
                        insufficientAction.execute();
                    } else {
                        MenuScreen.goBack();
                    }
                    insufficientAction = sufficientAction = null;
                    return;
                }
                if (ok) {
                    MenuScreen.openScreen(231);
                    return;
                }
                if (insufficientAction != null) {
                    insufficientAction.execute();
                } else {
                    MenuScreen.goBack();
                }
                insufficientAction = sufficientAction = null;
                return;

            case 225:
                if (ok) {
                    // On yes, the wanted item's id and count are handed to the market search, and
                    // chat input 104 is opened. positiveAction and negativeAction stay stored, to
                    // be run later through runPendingAction.
                    MarketScreen.selectedOfferId = pendingPurchase.id;
                    MarketScreen.credits = pendingPurchase.version;
                    MenuScreen.storeValue(104, -1);
                    ChatInput.instance.open(104);
                    return;
                }
                runPendingAction(false);
                return;
        }
    }

    /**
     * Returns true only when the server answers 1456001 and the player has been reloaded. A local
     * shortage, a 1456002 answer, any other code or a read failure all give false. Only the upper
     * bound is checked before sending.
     */
    private static boolean exchangeCrystals(int i) throws IOException {
        boolean result = false;
        if (i > GameClient.player.crystals) {
            Notifier.instance.showTimedMessage("Не хватает кристаллов!", 2000);
        } else {
            GameClient.loadingScreen.start(true);
            Packet pckOut = new Packet();
            pckOut.begin(1456000);
            pckOut.out.writeInt(i);
            GameClient.sendRequest(pckOut);
            try {
                switch (pckOut.in.readInt()) {
                    case 1456001:
                        GameClient.player.loadStrategy(pckOut.in);
                        result = true;
                        break;
                    case 1456002:
                        Notifier.instance.showTimedMessage("Не хватает кристаллов!", 2000);
                        break;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            LoadingScreen.releaseResources();
        }
        return result;
    }

    /**
     * Updates the description text as the highlight moves. Rows 1, 2 and 5 of screen 37, and any
     * screen not listed, fall through to the superclass.
     */
    public final void onItemSelected(int id, int sel) {
        switch (id) {
            case 37:
                switch (sel) {
                    case 0:
                        String[] rates = new String[2];
                        Settings.get();
                        // Settings.getRate() is scaled with integer division; for example, a rate
                        // of 1000 gives "10" and "3", and a rate of 1250 gives "12" and "3".
                        rates[0] = String.valueOf(Settings.getRate() * 10 / 1000);
                        Settings.get();
                        rates[1] = String.valueOf(Settings.getRate() * 3 / 1000);
                        MenuScreen.showDescription(GameUtil.fillPercent("Пополни баланс кристаллов\nПримерный курс: 10\u027e\u027f=%руб=%грн\nПомощь: www.game.example/pay/", '%', rates));
                        return;
                    case 3:
                        MenuScreen.showDescription(GameUtil.fillPercent("Получи %\u027c\u027d за %\u027e\u027f", '%', new String[]{String.valueOf(GameClient.waitTicks), "1"}));
                        return;
                    case 4:
                        MenuScreen.showDescription(GameUtil.fillPercent("Заново расставь баллы по умениям за %\u027e\u027f", '%', new String[]{String.valueOf(GameClient.maxQueue)}));
                        return;
                    case 6:
                        MenuScreen.showDescription(GameUtil.fillPercent("Безопасность позволяет отказываться от любых нападений других игроков." + " Цена %\u027e\u027f за % мин", '%', new String[]{String.valueOf(GameClient.rowLimit), String.valueOf(GameClient.rechargeTime / 60L / 1000L)}));
                        return;
                    case 7:
                        MenuScreen.showDescription(GameUtil.fillPercent("Увеличь размер инвентаря +1 место за %\u027e\u027f", '%', new String[]{String.valueOf(GameClient.colLimit)}));
                        return;
                    case 8:
                        MenuScreen.showDescription(GameUtil.fillPercent("Смени расу своего героя за %\u027e\u027f", '%', new String[]{String.valueOf(GameClient.maxSkillSlots)}));
                        return;
                    case 9:
                        MenuScreen.showDescription(GameUtil.fillPercent("Смени пол своего героя за %\u027e\u027f", '%', new String[]{String.valueOf(GameClient.scoreLimit)}));
                        return;
                    case 10:
                        MenuScreen.showDescription(GameUtil.fillPercent("Смени имя своему питомцу за %\u027e\u027f", '%', new String[]{String.valueOf(GameClient.minLevel)}));
                        return;
                    default:
                        super.onItemSelected(id, sel);
                        return;
                }
            case 85:
                // smsOffers is filled in copySourceItems for screen 85 in the same order as the
                // rows, so sel indexes both.
                MenuScreen.showDescription("СМС на номер " + ((SmsOffer) smsOffers.elementAt(sel)).icon + "\r" + ((SmsOffer) smsOffers.elementAt(sel)).description + "\r" + "ты получишь " + ((SmsOffer) smsOffers.elementAt(sel)).level + "\u027e\u027f");
                return;
            case 92:
                // Index sel fills four markers in order: itemNames[sel] as the experience factor,
                // itemTitles[sel] as the gold factor, defaultCounts[sel] as the price, and
                // newReleaseTime converted from milliseconds to minutes.
                MenuScreen.showDescription(GameUtil.fillPercentAll("Обрети ГЕРОИЗМ и получай в % раз больше опыта и в % раз больше золота от боев с монстрами! Цена %\u027e\u027f за % минут.", new String[]{GameClient.itemNames[sel], GameClient.itemTitles[sel], String.valueOf(GameClient.defaultCounts[sel]), String.valueOf(GameClient.newReleaseTime / 1000L / 60L)}));
                return;
            case 228:
            case 230:
            case 231:
                MenuScreen.showDescription(GameUtil.fillPercentAll("Купить %\u027e\u027f за %", new String[]{String.valueOf(bundles[sel].units), bundles[sel].name}));
                // This case breaks rather than returning, so after the bundle text the superclass
                // handler below runs as well.
                break;
        }
        super.onItemSelected(id, sel);
    }

    /**
     * With min true, menuOpen makes getDefaultResult and onMove(161) leave the shop instead of
     * returning to screen 37. The prompt lets the player pick 1 up to the current crystal balance.
     */
    public final void offerGold(boolean min) {
        if (min) {
            Notifier.instance.menuOpen = true;
        }
        showNumericPrompt(161, 1, GameClient.player.crystals, "\u027e\u027f");
    }

    /**
     * Confirming a numeric prompt stores the amount, then asks a yes/no question. onCommitFlag
     * reads the stored amount under the mapped id: 161 to 154, 162 to 156, 163 to 157 and 164 to
     * 158.
     */
    public final void onChooseAt(int id, int amount) {

        switch (id) {
            case 161:
                goldAmount = amount;
                this.showSingle(154, "Получить золото?" + "\n" + "Цена " + amount + "\u027e\u027f. " + "+" + GameClient.waitTicks * amount + " золотых в твой кошелек!");
                break;
            case 162:
                heroAmount = amount;
                // newReleaseTime is in milliseconds per unit. For example, 1800000 times 3 is
                // 5400000, which gives 1 hour (integer division) and 90 % 60 = 30 minutes.
                this.showSingle(156, "Стать героем?" + "\n" + "Цена " + amount * GameClient.defaultCounts[heroType] + "\u027e\u027f. " + "Стать героем на " + GameClient.newReleaseTime * amount / 60L / 60L / 1000L + " часов " + GameClient.newReleaseTime * amount / 60L / 1000L % 60L + " минут");
                break;
            case 163:
                safetyAmount = amount;
                this.showSingle(157, "Получить безопасность?" + "\n" + "Цена " + amount * GameClient.rowLimit + "\u027e\u027f. " + "Получить безопасность на " + GameClient.rechargeTime * amount / 60L / 1000L + " минут");
                break;
            case 164:
                inventoryAmount = amount;
                this.showSingle(158, "Расширить инвентарь?" + "\n" + "Цена " + amount * GameClient.colLimit + "\u027e\u027f. " + "+" + amount + " мест в твой инвентарь!");
                break;
        }

    }

    /**
     * Cancelling a numeric prompt: the hero prompt goes back to list 92 and the others go back to
     * screen 37, except the gold prompt when menuOpen is set.
     */
    public final void onMove(int id) {
        switch (id) {
            case 161:
                if (Notifier.instance.menuOpen) {
                    MenuScreen.goBack();
                    return;
                }
                MenuScreen.openScreen(37);
                break;
            case 162:
                MenuScreen.openScreen(92);
                break;
            case 163:
                MenuScreen.openScreen(37);
                break;
            case 164:
                MenuScreen.openScreen(37);
                break;
        }
    }

    /**
     * Live preview while the numeric value changes; it uses the same price formulas as onChooseAt,
     * so the two must stay in step.
     */
    public final void onMoveAt(int id, int amount) {

        switch (id) {
            case 161:
                MenuScreen.showDescription("Сколько кристаллов потратить?" + "\n" + "Ты получишь " + amount * GameClient.waitTicks + "\u027c\u027d");
                break;
            case 162:
                MenuScreen.showDescription("Ты потратишь " + amount * GameClient.defaultCounts[heroType] + "\u027e\u027f и станешь героем на " + amount * GameClient.newReleaseTime / 60L / 60L / 1000L + " часов " + amount * GameClient.newReleaseTime / 60L / 1000L % 60L + " минут");
                break;
            case 163:
                MenuScreen.showDescription("Ты потратишь " + amount * GameClient.rowLimit + "\u027e\u027f и получишь \u030e\u030fбезопасность на " + amount * GameClient.rechargeTime / 60L / 1000L + " минут!");
                break;
            case 164:
                // Current capacity is shown as the sum of maxRounds and the player's bonus and
                // power.
                MenuScreen.showDescription("Ты переносишь " + (GameClient.maxRounds + GameClient.player.bonus + GameClient.player.power) + " мест. " + "За " + amount * GameClient.colLimit + "\u027e\u027f" + " ты получишь +" + amount + " мест");
                break;
        }
    }

    public final Vector copySourceItems(int id) {
        // The top-up screen rebuilds its items every time. The native entry and the two web
        // entries are each shown or hidden based on the billing mode current at that moment.
        // selectIndex hides a row.
        if (id == 37) {
            clearSelection();
            Settings.get();
            if (Settings.isNativeHidden()) {
                selectIndex(0);
            }
            Settings.get();
            // The two web-payment rows (selections 1 and 2) appear when web mode is off, or when
            // the session is valid and connected.
            if (Settings.isWebPaymentMode()
                    && !(GameClient.isSessionValid() && GameClient.isConnected())) {
                selectIndex(1);
                selectIndex(2);
            }
            return super.copySourceItems(id);
        }
        // Screens other than 37 start from the superclass items and get their rows appended.
        Vector v0 = super.copySourceItems(id);
        switch (id) {
            case 85:
                GameClient.loadingScreen.start(true);
                Packet pckOut = new Packet();
                try {
                    // The offer list is requested for the selected slot each time the screen is
                    // built. smsOffers is replaced, not appended to, so its indexes always match
                    // the rows added below.
                    pckOut.begin(7810000);
                    pckOut.out.writeInt(GameClient.getSelectedSlot());
                    GameClient.sendRequest(pckOut);
                    switch (pckOut.in.readInt()) {
                        case 7810001:
                            smsOffers = new Vector();
                            int count = pckOut.in.readInt();
                            for (int i = 0; i < count; i++) {
                                // Each record is read in a fixed field order: text, int, three
                                // texts, int. This must match the SmsOffer constructor and the
                                // server layout, or every later record is misread.
                                SmsOffer currentOffer = new SmsOffer(pckOut.in.readUTF(), pckOut.in.readInt(), pckOut.in.readUTF(), pckOut.in.readUTF(), pckOut.in.readUTF(), pckOut.in.readInt());
                                smsOffers.addElement(currentOffer);
                                v0.addElement(currentOffer.name + " +" + currentOffer.level + "\u027e\u027f");
                            }

                            break;
                        default:
                            // On an unexpected reply, a placeholder row is added and the screen
                            // backs out. If reading fails partway, the offers read so far stay
                            // listed.
                            v0.addElement("error");
                            MenuScreen.showToast("Ошибка");
                            this.goBackAction();
                            break;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                LoadingScreen.releaseResources();
                break;

            case 92:
                // One row per itemNames entry; the row index becomes heroType in onCommitValue and
                // indexes defaultCounts.
                for (int i = 0; i < GameClient.itemNames.length; i++) {
                    v0.addElement(GameUtil.fillPercentAll("Премиум x% за %\u027e\u027f", new String[]{GameClient.itemNames[i], String.valueOf(GameClient.defaultCounts[i])}));
                }
                break;

            case 228:
            case 230:
            case 231:
                // Bundles are loaded once and cached in the static field, so all three bundle
                // screens (228, 230, 231) share them.
                if (bundles == null) {
                    GameClient.loadingScreen.start(true);
                    try {
                        Settings.get().loadOffers();
                        // the offers are filled in asynchronously by the billing layer
                        while (bundles == null) {
                            // The loop has no timeout; it keeps yielding until something assigns
                            // bundles.
                            Thread.yield();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    LoadingScreen.releaseResources();
                }
                // Bundles can still be null here if loading the offers failed above.
                for (int i = 0; bundles != null && i < bundles.length; i++) {
                    v0.addElement(GameUtil.fillPercentAll("+%\u027e\u027f за %", new String[]{String.valueOf(bundles[i].units), bundles[i].name}));
                }
                break;
        }
        return v0;
    }

    /**
     * Pet rename. Any reply code reopens 37, but only 4650001 reloads the player with the new
     * state. A cancel also just reopens 37.
     */
    public final void onCommitText(int id, boolean ok, String txt) throws Exception {
        switch (id) {
            case 182:
                if (ok) {
                    GameClient.loadingScreen.start(true);
                    Packet pck = new Packet();
                    try {
                        pck.begin(4650000);
                        pck.out.writeUTF(txt);
                        GameClient.sendRequest(pck);
                        switch (pck.in.readInt()) {
                            case 4650001:
                                GameClient.player.loadStrategy(pck.in);
                                MenuScreen.openScreen(37);
                                break;
                            default:
                                MenuScreen.openScreen(37);
                                break;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    LoadingScreen.releaseResources();
                    return;
                }
                MenuScreen.openScreen(37);
                break;
        }
    }

    /**
     * Handles a row being picked. For screen 37, the price of every paid row is checked against
     * the balance first. When short, the row opens the crystal prompt instead of its own dialog.
     */
    public final void onCommitValue(int id, int sel) throws Exception {
        switch (id) {
            case 37:
                switch (sel) {
                    case 0:
                        Settings.get();
                        if (Settings.isNativeEnabled()) {
                            // 228 is the native bundle list; its rows come from bundles.
                            MenuScreen.openScreen(228);
                            return;
                        }
                        MenuScreen.showToast("Платежи отключены!");
                        return;
                    case 1:
                        // -1 opens the web payment page with no amount.
                        openPaymentPage(-1);
                        return;
                    case 2:
                        String nextPayUrl = "http://wap.nextpay.ru/shop/index.php?root_folder_id=YOUR_FOLDER_ID";

                        ((MIDlet) GameClient.midlet).platformRequest(nextPayUrl);
                        return;
                    case 3:
                        // A non-positive balance cannot cover even one crystal, so the crystal
                        // prompt asks for 1.
                        if (GameClient.player.crystals <= 0) {
                            CrystalShop.showCrystalPrompt(new PendingCall(new Callback2(this), 0), 1);
                            return;
                        }
                        offerGold(false);
                        return;
                    case 4:
                        if (GameClient.player.crystals < GameClient.maxQueue) {
                            CrystalShop.showCrystalPrompt(new PendingCall(new Callback2(this), 0), GameClient.maxQueue);
                            return;
                        }

                        showSingle(155, "Сбросить умения?" + "\n" + "Цена " + Integer.toString(GameClient.maxQueue) + "\u027e\u027f. " + "Все баллы умений снимаются в запас, и затем ты сможешь расставить их заново, как угодно.");
                        return;
                    case 5:
                        MenuScreen.openScreen(92);
                        return;
                    case 6:
                        if (GameClient.player.crystals < GameClient.rowLimit) {
                            CrystalShop.showCrystalPrompt(new PendingCall(new Callback2(this), 0), GameClient.rowLimit);
                            return;
                        }
                        // The upper bound is how many units the balance covers; for example, 25
                        // crystals at rowLimit 10 allow at most 2.
                        showNumericPrompt(163, 1, GameClient.player.crystals / GameClient.rowLimit, "");
                        return;
                    case 7:
                        if (GameClient.player.crystals < GameClient.colLimit) {
                            CrystalShop.showCrystalPrompt(new PendingCall(new Callback2(this), 0), GameClient.colLimit);
                            return;
                        }
                        showNumericPrompt(164, 1, GameClient.player.crystals / GameClient.colLimit, "");
                        return;
                    case 8:
                        // Row 8 sets PasswordRules.current.active before opening screen 2.
                        PasswordRules.current.active = true;
                        MenuScreen.openScreen(2);
                        return;
                    case 9:
                        MenuScreen.openScreen(82);
                        return;
                    case 10:
                        // Both player.id and player.petId must be non-negative for the rename to
                        // go ahead.
                        if (GameClient.player.id < 0 || GameClient.player.petId < 0) {
                            MenuScreen.showToast("У вас нет питомца");
                            return;
                        }

                        if (GameClient.player.crystals < GameClient.minLevel) {
                            CrystalShop.showCrystalPrompt(new PendingCall(new Callback2(this), 0), GameClient.minLevel);
                            return;
                        }
                        showPair(182, "Напиши имя питомца", "");
                        return;
                    default:
                        return;
                }
            case 82:
                // Picking the gender the hero already has only shows a notice.
                if (GameClient.player.solid == sel) {
                    Notifier.instance.showTimedMessage("Это твой текущий пол!", 3000);
                    return;
                }
                switch (sel) {
                    case 0:
                        this.showSingle(159, "Сменить пол героя на мужской за " + GameClient.scoreLimit + "\u027e\u027f?");
                        break;
                    case 1:
                        this.showSingle(160, "Сменить пол героя на женский за " + GameClient.scoreLimit + "\u027e\u027f?");
                        break;
                    default:
                        break;
                }
                return;
            case 85:
                SmsOffer so = (SmsOffer) smsOffers.elementAt(sel);
                // pendingSms is read back in onCommitFlag 152 to build the SMS.
                pendingSms = so;
                this.showSingle(152, "Отправить СМС?" + "\r" + so.level + "\u027e\u027f" + "\n" + so.description);
                return;
            case 92:
                heroType = (byte) sel;
                if (GameClient.player.crystals < GameClient.defaultCounts[heroType]) {
                    CrystalShop.showCrystalPrompt(new PendingCall(new Callback2(this), 0), GameClient.defaultCounts[heroType]);
                } else if (GameClient.player.baseName < 0 || heroType == GameClient.player.baseName) {
                    this.showNumericPrompt(162, 1, GameClient.player.crystals / GameClient.defaultCounts[heroType], "");
                } else {
                    Notifier.instance.showTimedMessage("Активен другой премиум!", 3000);
                }
                return;
            // Each bundle list maps to its own confirmation: 228 to 229, 230 to 232 and 231 to
            // 233. The onChoose handler for the confirmation decides what runs next.
            case 228:
                Settings.get();
                showWithDefaults(229, "Пожалуйста, подтвердите оплату. После успешной покупки кристаллы поступят персонажу в течении нескольких минут.");
                return;
            case 230:
                Settings.get();
                showWithDefaults(232, "Пожалуйста, подтвердите оплату. После успешной покупки кристаллы поступят персонажу в течении нескольких минут.");
                return;
            case 231:
                Settings.get();
                showWithDefaults(233, "Пожалуйста, подтвердите оплату. После успешной покупки кристаллы поступят персонажу в течении нескольких минут.");
                return;
        }
    }

    /**
     * Opens the payment page through platformRequest with the player's account id. The "&out="
     * part is added only for a positive amount; for example, 15 adds "&out=15" and -1 adds
     * nothing.
     */
    private static void openPaymentPage(int i)
            throws ConnectionNotFoundException {
        ((MIDlet) GameClient.midlet)
                .platformRequest(
                        "https://secure.xsolla.com/paystation2/index.php?marketplace=mobile&theme=100&country=RU&project=YOUR_PROJECT_ID&v1="
                                + GameClient.player.accountId + (i > 0 ? "&out=" + i : ""));
    }

    /**
     * Shorthand that uses the same callback for both yes and no.
     */
    public static void showCrystalPrompt(PendingCall confirm, int needed) {
        showCrystalPrompt(confirm, confirm, needed, null, null, null);
    }

    public static void showCrystalPrompt(PendingCall confirm, PendingCall decline, int needed) {
        showCrystalPrompt(confirm, decline, needed, null, null, null);
    }

    public static void showCrystalPrompt(PendingCall confirm,
                                         PendingCall decline, int needed, String pre) {
        showCrystalPrompt(confirm, decline, needed, pre, null, null);
    }

    public static void showCrystalPrompt(PendingCall confirm,
                                         PendingCall decline, int needed, String pre, String post,
                                         String override) {
        // The callbacks live in static fields because the dialog below is a new CrystalShop
        // instance.
        confirmAction = confirm;
        declineAction = decline;
        // crystalsNeeded is the shortfall: needing 50 with 20 in hand gives 30. A need of zero or
        // less gives -1 and the generic message.
        crystalsNeeded = needed > 0 ? needed - GameClient.player.crystals : -1;
        // override replaces the whole text. Otherwise pre goes on its own line before the
        // template, and post follows after a blank line.
        String msg = override != null ? override : (pre != null ? pre
                + "\n" : "")
                + (needed > 0 ? "У тебя %now\u027e\u027f, нужно еще %needdelta\u027e\u027f. Получить кристаллы?"
                : "Не хватает кристаллов: сейчас %now\u027e\u027f. Получить кристаллы?") + (post != null ? "\n\n"
                + post : "");
        msg = GameUtil.replaceAll(msg, "%now", String.valueOf(GameClient.player.crystals));
        // The templates have no %needval marker, so only text in pre, post or override is
        // affected.
        msg = GameUtil.replaceAll(msg, "%needval", String.valueOf(needed));
        msg = GameUtil.replaceAll(msg, "%needdelta", String.valueOf(crystalsNeeded));
        // Id 222 matches no constructor case, so no hints are set; the answer arrives in
        // onCommitFlag case 222.
        CrystalShop cs = new CrystalShop(222, -1, "");
        cs.showSingle(222, msg);
    }

    public static void showExchangePrompt(PendingCall sufficient,
                                          PendingCall insufficient, long needed) {
        showExchangePrompt(sufficient, insufficient, needed, needed, null, null, null, -1, -1);
    }

    public static void showExchangePrompt(PendingCall sufficient,
                                          PendingCall insufficient, long needed, String pre) {
        showExchangePrompt(sufficient, insufficient, needed, needed, pre, null, null, -1, -1);
    }

    public static void showExchangePrompt(PendingCall sufficient,
                                          PendingCall insufficient, long needed, long maximum, String pre,
                                          String post, String override) {
        showExchangePrompt(sufficient, insufficient, needed, maximum, pre, post, override, -1, -1);
    }

    public static void showExchangePrompt(PendingCall sufficient,
                                          PendingCall insufficient, long needed, long maximum, String pre,
                                          String post, String override, int first, int second) {
        sufficientAction = sufficient;
        insufficientAction = insufficient;
        exchangeAmount = 0;
        // Gold amounts are converted to crystals, rounding up by waitTicks gold per crystal. For
        // example, 250 gold at 100 gold per crystal needs 3 crystals. This local variable shadows
        // the static crystalsNeeded, which stays unchanged.
        int crystalsNeeded = (int) GameUtil.ceilDiv(needed, (long) GameClient.waitTicks);
        int crystalsMax = (int) GameUtil.ceilDiv(maximum, (long) GameClient.waitTicks);
        String msg;
        int screenId;
        // The dialog id encodes the case: 223 means there are enough crystals to exchange now, and
        // 224 means crystals must be bought first.
        if (GameClient.player.crystals >= crystalsNeeded) {
            msg = override != null ? override : (pre != null ? pre + "\n" : "")
                    + (needed == maximum ? "У тебя %now\u027c\u027d, нужно еще %needdelta\u027c\u027d. Обменять %crysch"
                    + "\u027e\u027f на %goldch\u027c\u027d и продолжить?" : "У тебя %now\u027c\u027d, нужно еще хотя бы %needdeltamin\u027c\u027d,"
                    + " но рекомендуется %needdeltamax\u027c\u027d. Обменять %crysch"
                    + "\u027e\u027f на %goldch\u027c\u027d и продолжить?") + (post != null ? "\n\n" + post : "");
            // The exchange is capped by the balance; for example, a balance of 5 with a maximum of
            // 4 exchanges 4.
            exchangeAmount = Math.min(GameClient.player.crystals, crystalsMax);
            screenId = 223;
        } else {
            msg = override != null ? override : (pre != null ? pre + "\n" : "")
                    + (needed == maximum ? "У тебя %now\u027c\u027d, нужно еще %needdelta\u027c\u027d, и кристаллов не хватает."
                    + " Купить %crysch"
                    + "\u027e\u027f для дальнейшего обмена на %goldch\u027c\u027d?" : "У тебя %now\u027c\u027d, нужно еще хотя бы %needdeltamin\u027c\u027d,"
                    + " но рекомендуется %needdeltamax\u027c\u027d. Кристаллов не хватает,"
                    + " купить %crys"
                    + "ch\u027e\u027f для дальнейшего обмена на %goldch\u027c\u027d?") + (post != null ? "\n\n" + post : "");
            // Buys only the gap to the maximum; for example, a maximum of 4 with a balance of 1
            // buys 3.
            exchangeAmount = crystalsMax - GameClient.player.crystals;
            screenId = 224;
        }
        // In this prompt %now is the gold balance, not crystals.
        msg = GameUtil.replaceAll(msg, "%now", String.valueOf(GameClient.player.gold));
        // The longer markers (%needvalmin, %needvalmax, %needdeltamin, %needdeltamax) are replaced
        // before their prefixes %needval and %needdelta. Reversing the order would leave stray
        // "min" or "max" text behind.
        msg = GameUtil.replaceAll(msg, "%needvalmin", String.valueOf(needed));
        msg = GameUtil.replaceAll(msg, "%needvalmax", String.valueOf(maximum));
        msg = GameUtil.replaceAll(msg, "%needval", String.valueOf(needed));
        msg = GameUtil.replaceAll(msg, "%needdeltamin", String.valueOf(needed - GameClient.player.gold));
        msg = GameUtil.replaceAll(msg, "%needdeltamax", String.valueOf(maximum - GameClient.player.gold));
        msg = GameUtil.replaceAll(msg, "%needdelta", String.valueOf(needed - GameClient.player.gold));
        msg = GameUtil.replaceAll(msg, "%crysch", String.valueOf(exchangeAmount));
        // The gold gained is the exchanged crystals times waitTicks.
        msg = GameUtil.replaceAll(msg, "%goldch", String.valueOf(exchangeAmount * GameClient.waitTicks));
        CrystalShop cs = new CrystalShop(screenId, -1, "");
        // The boolean passed after null is true only when first or second is non-negative; the
        // shorter overloads pass -1 for both.
        cs.showPlain(screenId, msg, false, null, first >= 0 || second >= 0, first, second, false, (int[][]) null);
    }

    public static void showTradePrompt(PendingCall confirm,
                                       PendingCall decline, SaveRecord obj) {
        showTradePrompt(confirm, decline, obj, null, null, null);
    }

    public static void showTradePrompt(PendingCall confirm,
                                       PendingCall decline, SaveRecord obj, String pre) {
        showTradePrompt(confirm, decline, obj, pre, null, null);
    }

    public static void showTradePrompt(PendingCall confirm,
                                       PendingCall decline, SaveRecord obj, String pre,
                                       String post, String override) {
        // The trade prompt keeps its own callback pair and item, separate from the crystal and
        // exchange prompts, for use by runPendingAction.
        positiveAction = confirm;
        negativeAction = decline;
        pendingPurchase = obj;
        String msg = override != null ? override : (pre != null ? pre
                + "\n" : "")
                + "Требуется %needval."
                + " Поискать эту вещь на рынке?" + (post != null ? "\n\n" + post : "");
        // %needval becomes the count, an "x" and the label; for example, version 3 and label
        // "Sword" give "3xSword".
        msg = GameUtil.replaceAll(msg, "%needval", new StringBuffer().append(obj.version)
                .append("x")
                .append(obj.label).toString());
        CrystalShop cs = new CrystalShop(225, -1, "");
        cs.showSingle(225, msg);
    }

    /**
     * Runs the positive or negative trade callback, or with none stored, finishes the chat input.
     * All trade state is then cleared, so each prompt's callbacks run at most once through here.
     */
    public static void runPendingAction(boolean ok) {
        PendingCall cb = ok ? positiveAction : negativeAction;
        if (cb != null) {
            cb.execute();
        } else {
            ChatInput.instance.finish();
        }

        pendingPurchase = null;
        negativeAction = null;
        positiveAction = null;
    }

    /**
     * Shared by the three bundle screens; it stays null until the billing layer fills it after
     * loadOffers.
     */
    public static NativePaymentBundle[] bundles = null;

    /**
     * Amounts picked in numeric prompts 164, 163, 162 and 161, kept until the matching yes/no
     * answer.
     */
    public static int inventoryAmount = 0,
            safetyAmount = 0,
            heroAmount = 0,
            goldAmount = 0;

    /**
     * Index of the chosen premium row in screen 92; it indexes defaultCounts, itemNames and
     * itemTitles.
     */
    public static byte heroType = 0;

    /**
     * Trade-prompt callbacks, run and cleared by runPendingAction.
     */
    public static PendingCall positiveAction = null;

    public static PendingCall negativeAction = null;

    public static SaveRecord pendingPurchase = null;

    /**
     * Exchange-prompt callbacks, run by dialogs 223, 224 and 233 and by backing out of 231.
     */
    public static PendingCall sufficientAction = null;
    public static PendingCall insufficientAction = null;

    /**
     * Crystals to exchange (dialog 223) or to buy (dialog 224), set by showExchangePrompt.
     */
    public static int exchangeAmount = 0;

    /**
     * Crystal-prompt callbacks, run by dialog 222, dialog 232 or backing out of 230.
     */
    public static PendingCall confirmAction = null;
    public static PendingCall declineAction = null;

    /**
     * Crystal shortfall passed to the payment page; -1 means no amount.
     */
    public static int crystalsNeeded = -1;

    /**
     * Offers for screen 85, index-aligned with its rows.
     */
    public static Vector smsOffers = new Vector();
    /**
     * Offer picked in screen 85, read by onCommitFlag 152.
     */
    private static SmsOffer pendingSms;
}
