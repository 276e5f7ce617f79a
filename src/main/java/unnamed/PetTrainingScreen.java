/*
 * Runs an inventory hub for the player's items: resetSlots sorts every entry of
 * GameClient.player.effects into hub slots by its cooldown value through SLOT_GROUPS, selectSlot
 * opens the list of one group, and executeAction offers the actions on the chosen item. The
 * MenuScreen hooks near the end of the class route each event to a named handler, and state
 * between steps lives in static fields such as selectedIndex, pendingAmount, pendingAction and the
 * indices captured for opening, sharpening and training. Each server request is a Packet whose
 * success reply is its opcode plus one, and item requests carry the item's index in effects and
 * its stamp. When gold, crystals or items run short, a CrystalShop prompt is opened with
 * PendingCall objects that hold the number of the performTask case to resume with.
 */
package unnamed;

import java.util.Vector;

/**
 * All fields are static, so every instance of this screen shares the slot arrays, the selected
 * item and the pending values, and an action is finished with whatever those fields hold when its
 * dialog or prompt answers. Menu ids in use are 5 (hub), 10 (item list), 11 (item actions), 97
 * (pet stats), 207 (appearance donors) and 74 (hub filled by loadSlots); dialogs 118-121, 208, 237
 * and 238 answer through onDialogResult, and info dialog 117 through onInfoClosed.
 */
public final class PetTrainingScreen extends MenuScreen {

    // description templates per hub slot, '%' is replaced with the item count
    public static final String[] SLOT_TEXTS = Labels.groupTexts;

    // maps hub slot index -> item group id
    public static final int[] SLOT_GROUPS = {0, 3, 6, 1, 7, 4, 2, 8, 5, 8, 9, 8, 10};

    // items of the same appearance type, offered as appearance donors
    private static Vector candidateItems = new Vector();

    // item group currently being listed
    private static int currentGroup;

    // pending action values (set by action menus, applied on confirm)
    public static int selectedIndex;
    /**
     * Quantity for the pending sale or market listing, entered in prompt 124 or set to 1 when the
     * stack holds one piece; task 4 reuses it for the number of durability points to repair.
     * Dialogs 119 and 120 and task 5 send it as it stands when they run, so it must be set before
     * them.
     */
    public static int pendingAmount;
    /**
     * handleNumberInput reads it to choose the sale branch or the listing branch; any other value
     * sends the player back to the item list. The repair action also sets it to 0.
     */
    private static int pendingAction;   // 0 = instant sale, 6 = market listing

    /**
     * Held as the object rather than as an index, so when dialog 208 is confirmed its current
     * position in effects is looked up with indexOf just before sending.
     */
    private static HeroData replacementItem = null;   // appearance donor

    /**
     * Stat index 0-7 picked in menu 97; it is set only when statUpgradable allows that stat, and
     * it is copied into trainStat when dialog 238 is confirmed.
     */
    private static byte selectedStat;
    /**
     * One entry per pet stat 0-7, rebuilt each time menu 97 is built. An entry is true while the
     * item's level count for that stat is below the last index of its table, so a table of length
     * 6 allows training at levels 0 to 4 and refuses it at 5.
     */
    private static boolean[] statUpgradable = {false, false, false, false, false, false, false, false};
    /**
     * Per-slot texts that showSlotInfo shows in place of the SLOT_TEXTS template; null falls back
     * to the template. resetSlots fills an entry from an item's label, loadSlots from tempLabels.
     */
    private static String[] slotDescriptions = new String[SLOT_GROUPS.length];
    /**
     * Per-slot labels handed to setSlots; in resetSlots a non-null entry also marks the slot as
     * taken when a further state-1 item of the same group is placed.
     */
    private static String[] slotLabels = new String[SLOT_GROUPS.length];

    /**
     * Number of the player's items whose group maps to each slot; every slot of a group gets the
     * same count, and selectSlot opens the list only when it is at least 1.
     */
    private static int[] slotCounts = new int[SLOT_GROUPS.length];
    /**
     * Values handed to setSlots together with the labels: the first slot of a group holds its item
     * count, and the other slots of that group hold -1 once any item of the group is seen.
     */
    private static int[] slotValues = new int[SLOT_GROUPS.length];
    /**
     * Optional {rangeMin, rangeMax} pair per slot, passed to MenuScreen.setPosition when the hub
     * shows that slot's info; null when the placed item has no range.
     */
    private static int[][] slotRanges = new int[SLOT_GROUPS.length][];

    /**
     * Per-slot Character2 built with buildStats from the placed item and passed to
     * MenuScreen.applySound by showSlotInfo; null skips that call.
     */
    private static Character2[] slotIcons = new Character2[SLOT_GROUPS.length];
    /**
     * Price entered in prompt 123 for the whole quantity; task 5 sends it right after
     * pendingAmount.
     */
    private static int listingPrice = 0;
    /**
     * These indices are copied from selectedIndex when the action is confirmed, so the later task,
     * which may run only after a CrystalShop prompt answers, sends the item chosen at that moment
     * even if selectedIndex has changed since.
     */
    private static int pendingIndex;       // item index for opening
    private static int feedIndex;          // item index for sharpening
    private static int trainItemIndex;     // item index for pet training
    /**
     * Copied from selectedStat when dialog 238 is confirmed and written as a single byte ahead of
     * the item index in task 8.
     */
    private static int trainStat;          // stat index for pet training

    /**
     * Defaults to menu id 106, param -1 and an empty label.
     */
    public PetTrainingScreen() {
        this(106, -1, "");
    }

    /**
     * Menu 11 gets its hint texts from one string split with GameUtil.split. Menu 97 returns
     * early, which leaves it, like every other id, with only the superclass setup.
     */
    public PetTrainingScreen(int menuId, int param, String csLabel) {
        super(menuId, param, csLabel);

        String s;
        switch (menuId) {
            case 11:
                s = "\u041d\u0430\u0434\u0435\u0442\u044c \u0432\u044b\u0431\u0440\u0430\u043d\u044b\u0439 \u043f\u0440\u0435\u0434\u043c\u0435\u0442|\u0421\u043d\u044f\u0442\u044c \u0432\u044b\u0431\u0440\u0430\u043d\u044b\u0439 \u043f\u0440\u0435\u0434\u043c\u0435\u0442|\u0418\u0441\u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u044c \u0432\u044b\u0431\u0440\u0430\u043d\u043d\u044b\u0439 \u043f\u0440\u0435\u0434\u043c\u0435\u0442 \u043f\u0440\u044f\u043c\u043e\u0439 \u0441\u0435\u0439\u0447\u0430\u0441|\u0423\u043b\u0443\u0447\u0448\u0438\u0442\u044c \u043a\u0430\u0447\u0435\u0441\u0442\u0432\u0430 \u0432\u0435\u0449\u0438 \u0437\u0430 \u0447\u0438\u0441\u0442\u044b\u0439 \u043f\u0440\u0435\u0434\u0435\u043b\u0438\u0439 \u0438\u043b\u0438 \u043a\u0440\u0438\u0441\u0442\u0430\u043b\u043b\u044b|\u0421\u0434\u0435\u043b\u0430\u0442\u044c \u0438\u0437 \u0432\u0435\u0449\u0438 \u043d\u043e\u0432\u0443\u044e \u0432\u0435\u0449\u044c|\u041e\u0442\u043a\u0440\u044b\u0442\u044c|\u041e\u0442\u043a\u0440\u044b\u0442\u044c \u043c\u0430\u043a\u0441\u0438\u043c\u0430\u043b\u044c\u043d\u043e \u0432\u043e\u0437\u043c\u043e\u0436\u043d\u043e\u0435 \u043a\u043e\u043b\u0438\u0447\u0435\u0441\u0442\u0432\u043e \u0440\u0430\u0437? (\u0441\u043a\u043e\u043b\u044c\u043a\u043e \u0445\u0432\u0430\u0442\u0438\u0442 \u043c\u0435\u0441\u0442\u0430 \u0438 \u043a\u043b\u044e\u0447\u0435\u0439)|\u041f\u0440\u0438\u0437\u0432\u0430\u0442\u044c|\u0423\u043b\u0443\u0447\u0448\u0438\u0442\u044c \u0445\u0430\u0440\u0430\u043a\u0442\u0435\u0440\u0438\u0441\u0442\u0438\u043a\u0438 \u043f\u0438\u0442\u043e\u043c\u0446\u0430, \u043e\u0431\u0443\u0447\u0438\u0432 \u0435\u0433\u043e|\u0412\u044b\u0431\u0435\u0440\u0438, \u0447\u0442\u043e\u0431\u044b \u0441\u043c\u0435\u043d\u0438\u0442\u044c \u0432\u043d\u0435\u0448\u043d\u0438\u0439 \u0432\u0438\u0434 \u0434\u0440\u0443\u0433\u043e\u0439 \u0432\u0435\u0449\u0438 \u0442\u0430\u043a\u043e\u0433\u043e \u0436\u0435 \u0442\u0438\u043f\u0430, \u043e\u0431\u0440\u0430\u0437\u0435\u0446 \u0431\u0443\u0434\u0435\u0442 \u0443\u043d\u0438\u0447\u0442\u043e\u0436\u0435\u043d|\u041f\u043e\u0447\u0438\u043d\u0438\u0442\u044c \u0432\u044b\u0431\u0440\u0430\u043d\u043d\u044b\u0439 \u043f\u0440\u0435\u0434\u043c\u0435\u0442|\u041e\u0442\u043f\u0440\u0430\u0432\u044c \u0432\u0435\u0449\u044c \u043d\u0430 \u0440\u044b\u043d\u043e\u043a, \u0437\u0430 $% \u043e\u0442 \u0432\u044b\u0431\u0440\u0430\u043d\u043d\u043e\u0439 \u0446\u0435\u043d\u044b|\u041c\u043e\u043c\u0435\u043d\u0442\u0430\u043b\u044c\u043d\u043e \u043f\u0440\u043e\u0434\u0430\u0442\u044c \u043f\u0440\u0435\u0434\u043c\u0435\u0442 \u0437\u0430 \u0433\u043e\u0441\u0443\u0434\u0430\u0440\u0441\u0442\u0432\u0435\u043d\u043d\u0443\u044e \u0446\u0435\u043d\u0443";
                super.hintItems = GameUtil.split(s);
                break;

            case 97:
                return;

            default:
                break;
        }
    }

    // -------------------------------------------------------
    // NAVIGATION
    // -------------------------------------------------------
    public final void goBackAction() {
        // Backing out of the item list rebuilds every slot from the current items and hands them
        // to setSlots for menu 5 instead of taking the superclass back step, so counts changed by
        // an action show up at once.
        if (menuId == 10) {   // item list -> rebuild slots and return to hub
            resetSlots(false, false);
            return;
        }
        super.goBackAction();
    }

    /**
     * Menu 5 answers -2 in compact mode and 0 otherwise, and menu 74 answers 63. Other ids go to
     * MenuScreen's getDefaultResult through super, which bypasses this class's own
     * getDefaultResult override that calls back into this method.
     */
    public final int getMenuState(int i) {
        switch (i) {
            case 5:
                if (Notifier.instance.compactMode) {
                    return -2;
                }
                return 0;
            case 74:
                return 63;
        }
        return super.getDefaultResult(i);
    }

    // Shows the info text of a menu entry
    public final void handleCommand(int bits, int packetId) {
        // For menu 10 packetId is the row in the list and itemIndices turns it into the index in
        // effects; for menu 11 it is the action index, for 97 the stat index, and for 207 the
        // index into candidateItems.
        switch (bits) {
            case 10: {
                HeroData listed = (HeroData) GameClient.player.effects.elementAt(GameContext.current.itemIndices[packetId]);
                listed.showInfo(this);
                return;
            }

            case 11:
                // Sharpening hint: while minLevel is below maxLevel the text carries the next
                // level, so minLevel 2 with maxLevel 5 shows 3; at the limit a fixed text is shown
                // instead.
                if (packetId == 3) {
                    HeroData item = (HeroData) GameClient.player.effects.elementAt(selectedIndex);
                    MenuScreen.showText(item.minLevel < item.maxLevel
                            ? GameUtil.format("\u0423\u043b\u0443\u0447\u0448\u0438\u0442\u044c \u043f\u0440\u0435\u0434\u043c\u0435\u0442 \u0434\u043e [+%]",
                            String.valueOf(item.minLevel + 1))
                            : "\u041f\u0440\u0435\u0434\u0435\u043b\u044c\u043d\u0430\u044f \u0437\u0430\u0442\u043e\u0447\u043a\u0430");
                    return;
                }
                if (packetId == 4) {
                    HeroData item = (HeroData) GameClient.player.effects.elementAt(selectedIndex);
                    MenuScreen.showText(item.description);
                    return;
                }
                if (packetId == 7) {
                    HeroData item = (HeroData) GameClient.player.effects.elementAt(selectedIndex);
                    MenuScreen.showText(item.label);
                    return;
                }
                if (packetId == 5) {
                    HeroData item = (HeroData) GameClient.player.effects.elementAt(selectedIndex);
                    MenuScreen.showText(item.iconName);
                    return;
                }
                // The market hint fills '$' with repairCost, the same percent that
                // handleNumberInput takes as the listing fee.
                if (packetId == 11) {
                    MenuScreen.showText(GameUtil.replaceCharAll("\u041e\u0442\u043f\u0440\u0430\u0432\u044c \u0432\u0435\u0449\u044c \u043d\u0430 \u0440\u044b\u043d\u043e\u043a, \u0437\u0430 $% \u043e\u0442 \u0432\u044b\u0431\u0440\u0430\u043d\u043d\u043e\u0439 \u0446\u0435\u043d\u044b",
                            '$', new String[]{String.valueOf(GameClient.repairCost)}));
                    return;
                }
                // The instant-sale hint shows instantSellPercent, the percent applied to baseValue
                // in the sale dialog.
                if (packetId == 12) {
                    MenuScreen.showText(new StringBuffer()
                            .append("\u041c\u043e\u043c\u0435\u043d\u0442\u0430\u043b\u044c\u043d\u043e \u043f\u0440\u043e\u0434\u0430\u0442\u044c \u043f\u0440\u0435\u0434\u043c\u0435\u0442 \u0437\u0430 ")
                            .append(GameClient.instantSellPercent).append("% \u043e\u0442 \u0446\u0435\u043d\u044b").toString());
                    return;
                }
                // Actions without their own text fall to MenuScreen's onItemSelected; calling it
                // through super skips this class's override, which would route straight back here.
                super.onItemSelected(bits, packetId);
                break;

            case 97:
                // Shows the same requirements text that training dialog 238 shows, for the stat
                // under the cursor.
                MenuScreen.showText(describeStat(packetId, (HeroData) GameClient.player.effects.elementAt(selectedIndex)));
                return;

            case 207:
                ((HeroData) candidateItems.elementAt(packetId)).showInfo(this);
                return;

            default:
                break;
        }
    }

    /**
     * Events for the two number prompts, price 123 and quantity 124, reopen the action menu 11;
     * other ids are ignored.
     */
    public final void showCommand(int bits) {
        switch (bits) {
            case 123:
            case 124:
                MenuScreen.openMenu(11);
                return;
        }
    }

    /**
     * Only the hub (5) asks; the answer to dialog 121 reaches onDialogResult, which runs task 2
     * when confirmed and task 1 otherwise. The viewer hub 74 offers no repair.
     */
    public final void confirmRepairAll(int bits) {
        String str;
        switch (bits) {
            case 5:
                str = "\u041f\u043e\u0447\u0438\u043d\u0438\u0442\u044c \u0432\u0441\u0435 \u043d\u0430\u0434\u0435\u0442\u044b\u0435 \u0432\u0435\u0449\u0438";
                this.showDialog(121, str);
                return;
            case 74:
                return;
        }
    }

    public final Vector buildMenuItems(final int menuId) {
        // The base list comes from MenuScreen through super, because this class's own
        // copySourceItems routes back into this method.
        Vector buildMenuItems = super.copySourceItems(menuId);

        switch (menuId) {

            // Opening the hub rebuilds the slots, whose content goes out through setSlots inside
            // resetSlots, so no list items are returned.
            case 5:
                resetSlots(false, false);
                return MenuScreen.EMPTY_LIST;

            // Item list of the current group: items in state 1 first, marked
            case 10: {
                // The first pass counts the group's items and how many of them are in state 1;
                // readyCount decides where the other items start in itemIndices.
                int readyCount = 0;
                int total = 0;
                for (int index = 0; index < GameClient.player.effects.size(); ++index) {
                    if (((HeroData) GameClient.player.effects.elementAt(index)).cooldown == currentGroup) {
                        if (((HeroData) GameClient.player.effects.elementAt(index)).state == 1) {
                            ++readyCount;
                        }

                        ++total;
                    }
                }

                // An empty group sends the player back to the hub and returns null instead of a
                // list.
                if (total == 0) {
                    goBackAction();
                    return null;
                }

                GameContext.current.itemIndices = new int[total];
                int otherPos = -1;
                int readyPos = -1;
                // In the second pass state-1 rows are inserted at readyPos, which keeps their
                // order ahead of the rest, while other rows are appended and stored after
                // readyCount. With an empty base list and group items A (state 0), B (1), C (0), D
                // (1) at effects 0-3, the rows become B, D, A, C and itemIndices becomes {1, 3, 0,
                // 2}.
                for (int index = 0; index < GameClient.player.effects.size(); ++index) {
                    HeroData item = (HeroData) GameClient.player.effects.elementAt(index);
                    if (item.cooldown == currentGroup) {
                        if (item.state == 1) {
                            ++readyPos;
                            GameContext.current.itemIndices[readyPos] = index;
                            // State-1 rows get a two-character prefix before the display name.
                            buildMenuItems.insertElementAt("\u025e\u025f" + item.getDisplayName(), readyPos);
                        } else {
                            ++otherPos;
                            GameContext.current.itemIndices[otherPos + readyCount] = index;
                            buildMenuItems.addElement(item.getDisplayName());
                        }
                    }
                }
                break;
            }

            // Item actions: set the flags of the actions, then let super build
            case 11: {
                // Flags are cleared and set again on every build, each setFlag taking an action
                // index 0-12 as used by the cases of executeAction, so the marks follow the item's
                // fields as they are now.
                clearFlags();
                HeroData item = (HeroData) GameClient.player.effects.elementAt(selectedIndex);
                // Equip (0) and take off (1) are both marked when the item's group has a count
                // below 1 in groupCounts, unless it is group 8 with a kindCode of 0 or more, and
                // also when the item is not interactive; otherwise state 0 marks only 1 and any
                // other state marks only 0.
                if (GameClient.groupCounts[item.cooldown] < 1 && (item.cooldown != 8 || item.kindCode < 0) || !item.interactive) {
                    setFlag(0);
                    setFlag(1);
                } else if (item.state != 0) {
                    setFlag(0);
                } else {
                    setFlag(1);
                }
                if (!item.locked) setFlag(2);
                if (item.maxLevel <= 0) setFlag(3);
                if (!item.flying) setFlag(4);
                if (item.sortKey == 0) { setFlag(5); setFlag(6); }
                // Summon and train belong to pets: an item with a pet index (kindCode, as in the
                // equip check above). The marked block also carries the sharpening readiness of
                // any item, so it does not tell a pet.
                if (item.kindCode < 0) { setFlag(7); setFlag(8); }
                if (item.minTier < 0) setFlag(9);
                // Repair is marked when zPos is negative, when xPos has reached yPos, or when yPos
                // is not positive; xPos 30 with yPos 30 marks it.
                if (item.zPos < 0 || item.xPos >= item.yPos || item.yPos <= 0) setFlag(10);
                // A hidden item marks both market (11) and instant sale (12); otherwise an item
                // that is not enabled or has hasCost set marks only the market.
                if (item.hidden) { setFlag(11); setFlag(12); } else if (!item.enabled || item.hasCost) { setFlag(11); }
                // The list is fetched again after the flags are set, replacing the copy taken at
                // the top of the method.
                buildMenuItems = super.copySourceItems(menuId);
                break;
            }

            // Pet stats: which stats can still be trained, with their current levels
            case 97: {
                HeroData item = (HeroData) GameClient.player.effects.elementAt(selectedIndex);
                // Each stat is compared against its own table, in stat order levelPrice,
                // panelAStats, panelCStats, panelBStats, panelDStats, panelEStats, panelFStats,
                // panelGStats, the same order that describeStat uses.
                statUpgradable = new boolean[]{item.getLevelCount((byte) 0) < GameClient.levelPrice.length - 1, item.getLevelCount((byte) 1) < GameClient.panelAStats.length - 1, item.getLevelCount((byte) 2) < GameClient.panelCStats.length - 1, item.getLevelCount((byte) 3) < GameClient.panelBStats.length - 1, item.getLevelCount((byte) 4) < GameClient.panelDStats.length - 1, item.getLevelCount((byte) 5) < GameClient.panelEStats.length - 1, item.getLevelCount((byte) 6) < GameClient.panelFStats.length - 1, item.getLevelCount((byte) 7) < GameClient.panelGStats.length - 1};
                HeroData pet = (HeroData) GameClient.player.effects.elementAt(selectedIndex);
                // Each row gets its current level in parentheses, with the row index used as the
                // stat byte, so the base list for menu 97 must list the stats in order 0-7; level
                // 3 turns a row into "(3)" followed by its text.
                for (int index = 0; index < buildMenuItems.size(); ++index) {
                    buildMenuItems.setElementAt("(" + pet.getLevelCount((byte) index) + ")" + buildMenuItems.elementAt(index), index);
                }
                break;
            }

            // Appearance donors
            case 207:
                // Rows follow the order of candidateItems, so the packetId of a choice indexes
                // that vector directly in handleCommand and executeAction.
                for (int index = 0; index < candidateItems.size(); ++index) {
                    buildMenuItems.addElement(((HeroData) candidateItems.elementAt(index)).getDisplayName());
                }
                break;

            default:
                break;
        }

        return buildMenuItems;
    }

    public final void handleNumberInput(int bits, int packetId) {

        switch (bits) {

            // Market price entered
            case 123:
                // A price only applies to a market listing; in any other state the player returns
                // to the item list.
                if (pendingAction != 6) {
                    MenuScreen.openMenu(10);
                    return;
                }

                listingPrice = packetId;
                // The listing fee is the price times repairCost percent in int arithmetic,
                // truncated, so price 1000 at 5 gives 50. With less gold the exchange prompt gets
                // a PendingCall with 5 and the fee as the amount; with enough gold task 5 runs at
                // once.
                int fee = packetId * GameClient.repairCost / 100;
                if (GameClient.player.gold < fee) {
                    CrystalShop.showExchangePrompt(new PendingCall(this, 5), new PendingCall(new Callback2(this), -1), (long) fee, "\u041d\u0430\u0434\u043e %needval\u027c\u027d \u0437\u0430 \u043e\u0442\u043f\u0440\u0430\u0432\u043a\u0443 \u043d\u0430 \u0440\u044b\u043d\u043e\u043a.");
                    return;
                }

                this.performTask(5);
                return;

            // Amount to sell entered
            case 124:
                // Instant sale: the amount is stored for dialog 119, and the confirm text is built
                // from up to two parts.
                if (pendingAction == 0) {
                    HeroData item = (HeroData) GameClient.player.effects.elementAt(selectedIndex);
                    pendingAmount = packetId;
                    String text = "\u041f\u0440\u043e\u0434\u0430\u0442\u044c \u0437\u0430";
                    // The first part shows when baseValue is positive or when there is no
                    // multiplier part, so the text never lacks both; amount 3, baseValue 40 and 50
                    // percent give 60.
                    if (item.baseValue > 0 || item.multiplier <= 0) {
                        text = new StringBuffer().append(text).append(" ").append(pendingAmount * item.baseValue * GameClient.instantSellPercent / 100).append("\u027c\u027d").toString();
                    }

                    // The second part is amount times multiplier, so 3 times 2 gives 6; both parts
                    // show when both fields are positive.
                    if (item.multiplier > 0) {
                        text = new StringBuffer().append(text).append(" ").append(pendingAmount * item.multiplier).append("\u027e\u027f").toString();
                    }

                    this.showDialog(119, text);
                    return;
                }

                if (pendingAction != 6) {
                    MenuScreen.openMenu(10);
                    return;
                }

                // Market listing: the amount is stored, then price prompt 123 is bounded by
                // percents of getScaledValue(amount) taken from minSlots and maxWaitMs; a value of
                // 200 with 50 and 300 gives a range of 100 to 600.
                pendingAmount = packetId;
                HeroData listed = (HeroData) GameClient.player.effects.elementAt(selectedIndex);
                long value = listed.getScaledValue(pendingAmount);
                openQuantityPrompt(123, (int) (value * GameClient.minSlots / 100L), (int) (value * GameClient.maxWaitMs / 100L), "\u027c\u027d", GameUtil.replaceCharAll("\u041f\u043e \u043a\u0430\u043a\u043e\u0439 \u0446\u0435\u043d\u0435? \u0426\u0435\u043d\u0430 \u0443\u043a\u0430\u0437\u044b\u0432\u0430\u0435\u0442\u0441\u044f \u0437\u0430 \u0432\u0441\u0435 \u0432\u0435\u0449\u0438. \u0421\u0442\u043e\u0438\u043c\u043e\u0441\u0442\u044c \u0440\u0430\u0437\u043c\u0435\u0449\u0435\u043d\u0438\u044f \u043d\u0430 \u0440\u044b\u043d\u043a\u0435 $% \u043e\u0442 \u0443\u043a\u0430\u0437\u0430\u043d\u043d\u043e\u0439 \u0446\u0435\u043d\u044b.", '$', new String[]{String.valueOf(GameClient.repairCost)}));
                return;
        }
    }

    public final void showSlotInfo(int bits, int index) {
        switch (bits) {
            case 5: {
                // Hub info shows the slot's own description if set, else its SLOT_TEXTS template
                // with '%' replaced by the slot count, e.g. 4. A range pair, when present, is
                // passed to setPosition after the text.
                String description = slotDescriptions[index];
                boolean hasRange = slotRanges[index] != null;
                int rangeFrom = -1;
                int rangeTo = -1;
                if (hasRange) {
                    rangeFrom = slotRanges[index][0];
                    rangeTo = slotRanges[index][1];
                }

                int count = slotCounts[index];
                MenuScreen.showText(description != null ? description : GameUtil.replaceCharAll(SLOT_TEXTS[index], '%', new String[]{String.valueOf(count)}));
                if (hasRange) {
                    MenuScreen.setPosition(rangeFrom, rangeTo);
                }

                // Without an icon the method returns here; with one it falls through to applySound
                // after the switch.
                if (slotIcons[index] == null) {
                    return;
                }
                break;
            }
            // The viewer hub 74 shows the same text without a range; loadSlots leaves slotCounts
            // at 0, so a template there shows 0.
            case 74: {
                String description = slotDescriptions[index];
                int count = slotCounts[index];
                MenuScreen.showText(description != null ? description : GameUtil.replaceCharAll(SLOT_TEXTS[index], '%', new String[]{String.valueOf(count)}));
                if (slotIcons[index] == null) {
                    return;
                }
                break;
            }
            default:
                return;
        }
        MenuScreen.applySound(slotIcons[index]);
    }

    public final void selectSlot(int itemId, int index) {
        switch (itemId) {
            case 5:
                // Empty slots do nothing; otherwise currentGroup is set to the slot's group, which
                // buildMenuItems filters on when it builds menu 10. All slots of one group, such
                // as 7, 9 and 11 for group 8, open the same list.
                if (slotCounts[index] >= 1) {
                    currentGroup = SLOT_GROUPS[index];
                    MenuScreen.openMenu(10);
                }
                break;
            case 74:
                // Slots of the viewer hub 74 open nothing.
                return;
        }
    }

    public final void executeAction(int menuId, int packetId) throws Exception {

        switch (menuId) {

            // Item list: select an item and open its actions
            case 10: {
                // The row index is mapped to the item's index in effects through the table built
                // with the list; an item whose scripted flag is false stops here with an alert.
                selectedIndex = GameContext.current.itemIndices[packetId];
                HeroData item = (HeroData) GameClient.player.effects.elementAt(selectedIndex);
                if (!item.scripted) {
                    MenuScreen.showAlert("\u0412\u0435\u0449\u044c \u043d\u0435\u0441\u0442\u0430\u0431\u0438\u043b\u044c\u043d\u0430!");
                    return;
                }

                MenuScreen.openMenu(11);
                return;
            }

            // Item actions
            case 11: {
                HeroData item = (HeroData) GameClient.player.effects.elementAt(selectedIndex);
                HeroData sale;
                switch (packetId) {
                    // Equip, take off, use
                    case 0:
                    case 1:
                    case 2: {
                        // Take off (1) always goes to the server; equip (0) and use (2) do so only
                        // when the item is scripted, and otherwise end with the alert after this
                        // block.
                        if (packetId != 0 && packetId != 2 || item.scripted) {
                            // The loading screen is started before the request and released after
                            // it whether or not the request threw, and the list is reopened in
                            // both cases.
                            GameClient.loadingScreen.start(true);
                            Packet packet = new Packet();

                            try {
                                int opcode;
                                if (packetId == 0) {
                                    opcode = 4310000;
                                } else if (packetId == 1) {
                                    opcode = 4320000;
                                } else {
                                    opcode = 4332000;
                                }

                                packet.begin(opcode);
                                packet.out.writeInt(selectedIndex);
                                packet.out.writeLong(item.stamp);
                                GameClient.sendRequest(packet);
                                int reply = packet.in.readInt();
                                // Any of the three success codes is accepted whichever action was
                                // sent; only then is the reply passed to applyBattleUpdate.
                                if (reply != 4310001 && reply != 4320001 && reply != 4332001) {
                                    if (packetId == 0) {
                                        MenuScreen.showAlert("\u041d\u0435\u043b\u044c\u0437\u044f \u043d\u0430\u0434\u0435\u0442\u044c!");
                                    } else if (packetId == 1) {
                                        MenuScreen.showAlert("\u041d\u0435\u043b\u044c\u0437\u044f \u0441\u043d\u044f\u0442\u044c!");
                                    } else {
                                        MenuScreen.showAlert("\u041d\u0435\u043b\u044c\u0437\u044f \u0438\u0441\u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u044c!");
                                    }
                                } else {
                                    GameClient.applyBattleUpdate(packet);
                                    if (packetId == 0) {
                                        MenuScreen.showAlert("\u041d\u0430\u0434\u0435\u0442\u043e!");
                                    } else if (packetId == 1) {
                                        MenuScreen.showAlert("\u0421\u043d\u044f\u0442\u043e!");
                                    } else {
                                        MenuScreen.showAlert("\u0418\u0441\u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u043d\u043e!");
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            LoadingScreen.releaseResources();
                            MenuScreen.openMenu(10);
                            return;
                        }

                        MenuScreen.showAlert("\u0412\u0435\u0449\u044c \u043d\u0435\u0441\u0442\u0430\u0431\u0438\u043b\u044c\u043d\u0430!");
                        return;
                    }

                    // Sharpening: show requirements and the stat changes
                    case 3: {
                        HeroData upgraded = (HeroData) GameClient.player.effects.elementAt(selectedIndex);
                        // At the limit nothing is asked; otherwise bonus is the percent from
                        // experience at the next level, and dialog 237 lists the item count from
                        // eventIds and the cost from buildCosts at the current level, then the
                        // chance from dropChances.
                        if (upgraded.minLevel >= upgraded.maxLevel) {
                            MenuScreen.showAlert("\u0414\u043e\u0441\u0442\u0438\u0433\u043d\u0443\u0442 \u043f\u0440\u0435\u0434\u0435\u043b");
                            return;
                        }

                        int bonus = GameClient.valueAtClamped(GameClient.experience, upgraded.minLevel + 1);
                        // Each stat line shows only when its scaled field is nonzero: the left
                        // value (spd, luk, exp or gold) is printed as it is, and the right value
                        // is the field times (100 + bonus) / 100 in long, so hp 200 with bonus 10
                        // gives 220. The luk line gets '+' on both sides when mp is positive.
                        this.showDialog(237, new StringBuffer().append("\u041d\u0443\u0436\u043d\u043e ")
                                .append(GameClient.valueAtClamped(GameClient.eventIds, upgraded.minLevel)).append(GameClient.roomName).append(" ")
                                .append(GameClient.valueAtClamped(GameClient.buildCosts, upgraded.minLevel)).append("\u027c\u027d\n")
                                .append("\u0428\u0430\u043d\u0441 \u0443\u0441\u043f\u0435\u0445\u0430 ")
                                .append(GameClient.valueAtClamped(GameClient.dropChances, upgraded.minLevel)).append("%")
                                .append(upgraded.hp == 0 ? ""
                                : new StringBuffer().append("\n").append(upgraded.spd).append("\u0272\u0273")
                                .append(" >> ").append((long) upgraded.hp * (100 + bonus) / 100L).append("\u0272\u0273")
                                .toString())
                                .append(upgraded.mp == 0 ? ""
                                : new StringBuffer().append("\n").append(upgraded.mp > 0 ? "+" : "").append(upgraded.luk)
                                .append("\u028e\u028f").append(" >> ").append(upgraded.mp > 0 ? "+" : "")
                                .append((long) upgraded.mp * (100 + bonus) / 100L).append("\u028e\u028f").toString())
                                .append(upgraded.atk == 0 ? ""
                                : new StringBuffer().append("\n").append(upgraded.exp).append("\u026e\u026f")
                                .append(" >> ").append((long) upgraded.atk * (100 + bonus) / 100L).append("\u026e\u026f")
                                .toString())
                                .append(upgraded.def == 0 ? ""
                                : new StringBuffer().append("\n").append(upgraded.gold).append("\u0270\u0271")
                                .append(" >> ").append((long) upgraded.def * (100 + bonus) / 100L).append("\u0270\u0271")
                                .toString()).toString());
                        return;
                    }

                    // Make a new item out of this one
                    case 4:
                        // Task 6 checks resources and asks with dialog 118 before any request is
                        // sent.
                        this.performTask(6);
                        return;

                    // Open
                    case 5: {
                        HeroData opened = (HeroData) GameClient.player.effects.elementAt(selectedIndex);
                        // pendingIndex is captured before any check, so task 9, run directly or
                        // from the trade prompt, opens this item.
                        pendingIndex = selectedIndex;
                        if (!opened.scripted) {
                            MenuScreen.showAlert("\u0412\u0435\u0449\u044c \u043d\u0435\u0441\u0442\u0430\u0431\u0438\u043b\u044c\u043d\u0430!");
                            return;
                        }

                        // sortKey 3 refuses, sortKey 1 opens at once, and any other value needs
                        // equipment: when it is present a trade prompt opens whose PendingCall
                        // carries 9, else a shortage alert is shown.
                        if (opened.sortKey == 3) {
                            MenuScreen.showAlert("\u041f\u0440\u043e\u0447\u043d\u043e\u0441\u0442\u044c \u043d\u0430 \u043d\u0443\u043b\u0435");
                            return;
                        }

                        if (opened.sortKey != 1) {
                            if (opened.equipment != null) {
                                CrystalShop.showTradePrompt(new PendingCall(this, 9), new PendingCall(new Callback2(this), 0), opened.equipment);
                                return;
                            }

                            MenuScreen.showAlert("\u041d\u0435 \u0445\u0432\u0430\u0442\u0430\u0435\u0442\r\u0432\u0435\u0449\u0435\u0439!");
                            return;
                        }

                        this.performTask(9);
                        return;
                    }

                    // Open as many times as possible
                    case 6: {
                        HeroData opened = (HeroData) GameClient.player.effects.elementAt(selectedIndex);
                        if (!opened.scripted) {
                            MenuScreen.showAlert("\u0412\u0435\u0449\u044c \u043d\u0435\u0441\u0442\u0430\u0431\u0438\u043b\u044c\u043d\u0430!");
                            return;
                        }

                        if (opened.sortKey == 3) {
                            MenuScreen.showAlert("\u041f\u0440\u043e\u0447\u043d\u043e\u0441\u0442\u044c \u043d\u0430 \u043d\u0443\u043b\u0435");
                            return;
                        }

                        if (opened.sortKey != 1) {
                            MenuScreen.showAlert("\u041d\u0435 \u0445\u0432\u0430\u0442\u0430\u0435\u0442\r\u0432\u0435\u0449\u0435\u0439!");
                            return;
                        }

                        // Only sortKey 1 opens in bulk. On success the server text goes to info
                        // dialog 117 and onInfoClosed reopens the list when it closes; on a
                        // failure reply or an exception the list is reopened here. loadStrategy
                        // reads the player state after either reply.
                        boolean shown = false;
                        GameClient.loadingScreen.start(true);
                        Packet packet = new Packet();

                        try {
                            packet.begin(4339000);
                            packet.out.writeInt(selectedIndex);
                            packet.out.writeLong(opened.stamp);
                            GameClient.sendRequest(packet);
                            int reply = packet.in.readInt();
                            if (reply == 4339001) {
                                this.showInfoDialog(117, packet.in.readUTF());
                                shown = true;
                            } else {
                                MenuScreen.showAlert("\u041d\u0435\u0443\u0434\u0430\u0447\u0430");
                            }

                            GameClient.player.loadStrategy(packet.in);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        LoadingScreen.releaseResources();
                        if (!shown) {
                            MenuScreen.openMenu(10);
                        }
                        return;
                    }

                    // Summon
                    case 7: {
                        HeroData summoned = (HeroData) GameClient.player.effects.elementAt(selectedIndex);
                        if (!summoned.scripted) {
                            MenuScreen.showAlert("\u0412\u0435\u0449\u044c \u043d\u0435\u0441\u0442\u0430\u0431\u0438\u043b\u044c\u043d\u0430!");
                            return;
                        }

                        // Summoning needs xPos above 0; the alert depends on the reply, and the
                        // player state is reloaded either way.
                        if (summoned.xPos <= 0) {
                            MenuScreen.showAlert("\u041f\u0440\u043e\u0447\u043d\u043e\u0441\u0442\u044c \u043d\u0430 \u043d\u0443\u043b\u0435");
                            return;
                        }

                        GameClient.loadingScreen.start(true);
                        Packet packet = new Packet();

                        try {
                            packet.begin(4337000);
                            packet.out.writeInt(selectedIndex);
                            packet.out.writeLong(summoned.stamp);
                            GameClient.sendRequest(packet);
                            int reply = packet.in.readInt();
                            MenuScreen.showAlert(reply == 4337001 ? "\u041f\u0440\u0438\u0437\u044b\u0432 \u0443\u0434\u0430\u0447\u0435\u043d" : "\u041f\u0440\u0438\u0437\u044b\u0432 \u043d\u0435\u0443\u0434\u0430\u0447\u0435\u043d");
                            GameClient.player.loadStrategy(packet.in);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        LoadingScreen.releaseResources();
                        MenuScreen.openMenu(10);
                        return;
                    }

                    // Pet training
                    case 8:
                        MenuScreen.openMenu(97);
                        return;

                    // Appearance change: collect items of the same appearance type
                    case 9:
                        // Donors must share the appearance type: another item whose maxTier equals
                        // this item's minTier and is not negative. The vector is cleared first so
                        // repeated visits do not pile up, and it stays filled for menu 207 and
                        // dialog 208.
                        if (item.solid) {
                            candidateItems.removeAllElements();
                            for (int index = 0; index < GameClient.player.effects.size(); ++index) {
                                HeroData other = (HeroData) GameClient.player.effects.elementAt(index);
                                if (other.maxTier == item.minTier && other.maxTier >= 0 && index != selectedIndex) {
                                    candidateItems.addElement(other);
                                }
                            }

                            if (candidateItems.size() <= 0) {
                                MenuScreen.showAlert("\u041d\u0435\u0442 \u043f\u043e\u0434\u0445\u043e\u0434\u044f\u0449\u0438\u0445 \u0432\u0435\u0449\u0435\u0439");
                                return;
                            }

                            MenuScreen.openMenu(207);
                            return;
                        }

                        MenuScreen.showAlert("\u041d\u0435\u043b\u044c\u0437\u044f \u0438\u0441\u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u044c!");
                        return;

                    // Repair
                    case 10: {
                        pendingAction = 0;
                        HeroData repaired = (HeroData) GameClient.player.effects.elementAt(selectedIndex);
                        // This is the gold cost of one point of durability, rounded up. The
                        // prompt is passed the cost of one point and the cost of a full repair.
                        // For repairPrice 100, maxDurability 30 and durability 10, that is 4 and
                        // 67.
                        if (GameClient.player.gold < GameUtil.ceilDiv((long) repaired.zPos, (long) repaired.yPos)) {
                            // The confirm callback runs task 4, which sizes the repair to the
                            // gold the player holds.
                            CrystalShop.showExchangePrompt(new PendingCall(this, 4), new PendingCall(new Callback2(this), -1), GameUtil.ceilDiv((long) repaired.zPos, (long) repaired.yPos), GameUtil.ceilDiv((long) (repaired.zPos * (repaired.yPos - repaired.xPos)), (long) repaired.yPos), (String) null, (String) null, (String) null);
                            return;
                        }

                        this.performTask(4);
                        return;
                    }

                    // Send to the market
                    case 11:
                        // Market and instant sale share these checks and differ only in
                        // pendingAction. A stack of one skips the quantity prompt by calling
                        // handleNumberInput(124, 1) directly.
                        sale = (HeroData) GameClient.player.effects.elementAt(selectedIndex);
                        if (!sale.scripted) {
                            MenuScreen.showAlert("\u0412\u0435\u0449\u044c \u043d\u0435\u0441\u0442\u0430\u0431\u0438\u043b\u044c\u043d\u0430!");
                            return;
                        }

                        if (sale.hidden) {
                            MenuScreen.showAlert("\u0412\u0435\u0449\u044c \u043d\u0435\u0441\u0431\u044b\u0432\u0430\u0435\u043c\u0430\u044f!");
                            return;
                        }

                        pendingAction = 6;
                        if (sale.count == 1) {
                            this.handleNumberInput(124, 1);
                            return;
                        }
                        break;

                    // Sell instantly
                    case 12:
                        sale = (HeroData) GameClient.player.effects.elementAt(selectedIndex);
                        if (!sale.scripted) {
                            MenuScreen.showAlert("\u0412\u0435\u0449\u044c \u043d\u0435\u0441\u0442\u0430\u0431\u0438\u043b\u044c\u043d\u0430!");
                            return;
                        }

                        if (sale.hidden) {
                            MenuScreen.showAlert("\u0412\u0435\u0449\u044c \u043d\u0435\u0441\u0431\u044b\u0432\u0430\u0435\u043c\u0430\u044f!");
                            return;
                        }

                        pendingAction = 0;
                        if (sale.count == 1) {
                            this.handleNumberInput(124, 1);
                            return;
                        }
                        break;

                    default:
                        return;
                }
                // Reached only from market or instant sale with a count other than 1, so sale is
                // always set; the prompt offers 1 up to the whole count.
                openQuantityPrompt(124, 1, sale.count, "", "\u0421\u043a\u043e\u043b\u044c\u043a\u043e \u0448\u0442\u0443\u043a \u043f\u0440\u043e\u0434\u0430\u0442\u044c?");
                break;
            }

            // Pet stat chosen for training
            case 97:
                // statUpgradable comes from the last build of menu 97; a stat at the end of its
                // table gets the limit alert instead of dialog 238.
                if (statUpgradable[packetId]) {
                    selectedStat = (byte) packetId;
                    this.showDialog(238, describeStat(selectedStat, (HeroData) GameClient.player.effects.elementAt(selectedIndex)));
                    return;
                }

                MenuScreen.showAlert("\u0414\u043e\u0441\u0442\u0438\u0433\u043d\u0443\u0442 \u043f\u0440\u0435\u0434\u0435\u043b");
                return;

            // Appearance donor chosen
            case 207: {
                // The donor is stored for dialog 208; the question fills its first '%' with the
                // donor's full name and the second with the selected item's.
                replacementItem = (HeroData) candidateItems.elementAt(packetId);
                HeroData item = (HeroData) GameClient.player.effects.elementAt(selectedIndex);
                String text = GameUtil.replaceCharAll("\u0423\u0432\u0435\u0440\u0435\u043d \u0447\u0442\u043e \u0445\u043e\u0447\u0435\u0448\u044c, \u0447\u0442\u043e\u0431\u044b % \u0441\u0442\u0430\u043b \u0432\u044b\u0433\u043b\u044f\u0434\u0435\u0442\u044c \u043a\u0430\u043a %?\n\u041e\u0431\u0440\u0430\u0437\u0435\u0446 \u0431\u0443\u0434\u0435\u0442 \u0443\u043d\u0438\u0447\u0442\u043e\u0436\u0435\u043d", '%', new String[]{replacementItem.getFullName(), item.getFullName()});
                this.showDialog(208, text);
                return;
            }

            default:
                break;
        }
    }

    /**
     * This hook is answered with no action.
     */
    public final void onIgnored(final int index, final int mode) {
    }

    // Dialog answered: server round-trips for the confirmed actions
    public final void onDialogResult(int param, boolean confirmed) throws Exception {
        // heroIdx copies selectedIndex on entry; cases 119 and 120 use it, while the others read
        // selectedIndex or their captured index.
        int heroIdx = selectedIndex;

        switch (param) {

            // Make a new item
            case 118:
                // Making a new item: on success the server text is shown after '+', and the player
                // state is reloaded for any reply. Declining returns to the action menu.
                if (confirmed) {
                    GameClient.loadingScreen.start(true);
                    Packet packet = new Packet();
                    HeroData item = (HeroData) GameClient.player.effects.elementAt(selectedIndex);

                    try {
                        packet.begin(4335000);
                        packet.out.writeInt(selectedIndex);
                        packet.out.writeLong(item.stamp);
                        GameClient.sendRequest(packet);
                        int reply = packet.in.readInt();
                        MenuScreen.showAlert(reply == 4335001
                                ? new StringBuffer().append("+").append(packet.in.readUTF()).toString()
                                : "\u041d\u0435\u0443\u0434\u0430\u0447\u0430");
                        GameClient.player.loadStrategy(packet.in);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    LoadingScreen.releaseResources();
                    MenuScreen.openMenu(10);
                    return;
                }

                MenuScreen.openMenu(11);
                return;

            // Sell instantly
            case 119:
                // Instant sale of pendingAmount pieces; here the player state is reloaded only on
                // success. Both answers end in the item list.
                if (confirmed) {
                    GameClient.loadingScreen.start(true);
                    Packet packet = new Packet();
                    HeroData item = (HeroData) GameClient.player.effects.elementAt(heroIdx);

                    try {
                        packet.begin(4330000);
                        packet.out.writeInt(heroIdx);
                        packet.out.writeLong(item.stamp);
                        packet.out.writeInt(pendingAmount);
                        GameClient.sendRequest(packet);
                        int reply = packet.in.readInt();
                        if (reply == 4330001) {
                            GameClient.player.loadStrategy(packet.in);
                            MenuScreen.showAlert("\u041f\u0440\u043e\u0434\u0430\u043d\u043e!");
                        } else {
                            MenuScreen.showAlert("\u041d\u0435 \u043f\u0440\u043e\u0434\u0430\u043d\u043e!");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    LoadingScreen.releaseResources();
                }

                MenuScreen.openMenu(10);
                return;

            // Repair
            case 120:
                // Repair of pendingAmount points, the number task 4 worked out from the gold; the
                // reply decides the alert, and both answers end in the item list.
                if (confirmed) {
                    GameClient.loadingScreen.start(true);
                    Packet packet = new Packet();
                    HeroData item = (HeroData) GameClient.player.effects.elementAt(heroIdx);

                    try {
                        packet.begin(4331000);
                        packet.out.writeInt(heroIdx);
                        packet.out.writeLong(item.stamp);
                        packet.out.writeInt(pendingAmount);
                        GameClient.sendRequest(packet);
                        int reply = packet.in.readInt();
                        if (reply == 4331001) {
                            GameClient.player.loadStrategy(packet.in);
                            MenuScreen.showAlert("\u041e\u0442\u0440\u0435\u043c\u043e\u043d\u0442\u0438\u0440\u043e\u0432\u0430\u043d\u043e!");
                        } else {
                            MenuScreen.showAlert("\u041d\u0435 \u043e\u0442\u0440\u0435\u043c\u043e\u043d\u0442\u0438\u0440\u043e\u0432\u0430\u043d\u043e!");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    LoadingScreen.releaseResources();
                }

                MenuScreen.openMenu(10);
                return;

            // Repair all equipped items
            case 121:
                // Task 2 sends the repair; task 1 only rebuilds the slots, since both cases reach
                // the resetSlots call at the end of performTask.
                this.performTask(confirmed ? 2 : 1);
                break;

            // Appearance change
            case 208:
                // Both items' indices and stamps are sent, the donor's index looked up at send
                // time. Declining returns to the action menu.
                if (confirmed) {
                    GameClient.loadingScreen.start(true);
                    Packet packet = new Packet();
                    HeroData item = (HeroData) GameClient.player.effects.elementAt(selectedIndex);

                    try {
                        packet.begin(4350000);
                        packet.out.writeInt(selectedIndex);
                        packet.out.writeLong(item.stamp);
                        packet.out.writeInt(GameClient.player.effects.indexOf(replacementItem));
                        packet.out.writeLong(replacementItem.stamp);
                        GameClient.sendRequest(packet);
                        int reply = packet.in.readInt();
                        MenuScreen.showAlert(reply == 4350001 ? "\u0423\u0441\u043f\u0435\u0445!"
                                : "\u041d\u0435\u0443\u0434\u0430\u0447\u0430");
                        GameClient.player.loadStrategy(packet.in);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    LoadingScreen.releaseResources();
                    MenuScreen.openMenu(10);
                    return;
                }

                MenuScreen.openMenu(11);
                return;

            // Sharpening: pay with items and gold
            case 237:
                // feedIndex is captured so task 7, run here or from a prompt, sharpens this item.
                // A ready item skips the item check and pays gold; an unready one skips the gold
                // check. Either prompt carries 7 to resume with, and after a prompt or alert the
                // method ends without changing menu.
                if (confirmed) {
                    HeroData feedHero = (HeroData) GameClient.player.effects.elementAt(selectedIndex);
                    feedIndex = selectedIndex;
                    boolean feedOk = true;
                    if (!feedHero.ready) {
                        // If the item is not ready, the upgrade item is needed instead of
                        // gold. The trade prompt opens only when the player lacks the item and
                        // safeMode is on. In every other case a "not enough items" alert is shown.
                        if (!GameClient.player.hasEnough(GameClient.upgradeItemId, GameClient.valueAtClamped(GameClient.eventIds, feedHero.minLevel), false) && GameClient.extraOfferEnabled) {
                            // The trade record asks for the same count from eventIds and the same
                            // roomName label that dialog 237 showed.
                            CrystalShop.showTradePrompt(new PendingCall(this, 7), new PendingCall(new Callback2(this), 0), new SaveRecord(GameClient.upgradeItemId, GameClient.valueAtClamped(GameClient.eventIds, feedHero.minLevel), GameClient.roomName));
                        } else {
                            MenuScreen.showAlert("\u041d\u0435 \u0445\u0432\u0430\u0442\u0430\u0435\u0442\r\u0432\u0435\u0449\u0435\u0439!");
                        }
                        feedOk = false;
                    } else {
                        // The gold cost is taken at the current level, clamped to the last
                        // entry of the table.
                        int feedCost = GameClient.buildCosts[Math.min(feedHero.minLevel, GameClient.buildCosts.length - 1)];
                        // The prompt shows the cost in gold (the icon of the repair), so gold is
                        // checked and a shortfall offers the exchange of crystals, as for a repair.
                        if (GameClient.player.gold < feedCost) {
                            CrystalShop.showExchangePrompt(new PendingCall(this, 7), new PendingCall(new Callback2(this), 0), feedCost);
                            feedOk = false;
                        }
                    }
                    if (feedOk) {
                        this.performTask(7);
                        return;
                    }
                    break;
                }
                MenuScreen.openMenu(11);
                return;

            // Pet training: pay with items and gold
            case 238:
                if (confirmed) {
                    // trainItemIndex and trainStat are captured for task 8. The switch picks, per
                    // stat, the item's readiness flag, its level count, the needed item id and
                    // label, and whether the trade offer is enabled; an index outside 0-7 keeps
                    // the defaults, which take the not-ready path.
                    HeroData buffHero = (HeroData) GameClient.player.effects.elementAt(selectedIndex);
                    trainItemIndex = selectedIndex;
                    trainStat = selectedStat;
                    boolean buffReady = false;
                    int buffMax = 0;
                    int buffItemId = 0;
                    String buffLabel = "";
                    boolean buffEnabled = false;
                    switch (selectedStat) {
                        case 0:
                            buffReady = buffHero.active;
                            buffMax = buffHero.getLevelCount((byte) 0);
                            buffItemId = GameClient.incomeId;
                            buffLabel = GameClient.speedItemName;
                            buffEnabled = GameClient.incomeEnabled;
                            break;
                        case 1:
                            buffReady = buffHero.ready;
                            buffMax = buffHero.getLevelCount((byte) 1);
                            buffItemId = GameClient.requirementsId;
                            buffLabel = GameClient.pullItemName;
                            buffEnabled = GameClient.requirementsEnabled;
                            break;
                        case 2:
                            buffReady = buffHero.blocked;
                            buffMax = buffHero.getLevelCount((byte) 2);
                            buffItemId = GameClient.hazeId;
                            buffLabel = GameClient.recoilItemName;
                            buffEnabled = GameClient.hazeEnabled;
                            break;
                        case 3:
                            buffReady = buffHero.pending;
                            buffMax = buffHero.getLevelCount((byte) 3);
                            buffItemId = GameClient.vesselId;
                            buffLabel = GameClient.allyItemName;
                            buffEnabled = GameClient.vesselEnabled;
                            break;
                        case 4:
                            buffReady = buffHero.joined;
                            buffMax = buffHero.getLevelCount((byte) 4);
                            buffItemId = GameClient.lodkaId;
                            buffLabel = GameClient.freezeItemName;
                            buffEnabled = GameClient.lodkaEnabled;
                            break;
                        case 5:
                            buffReady = buffHero.banned;
                            buffMax = buffHero.getLevelCount((byte) 5);
                            buffItemId = GameClient.safeHouseId;
                            buffLabel = GameClient.burnItemName;
                            buffEnabled = GameClient.safeHouseEnabled;
                            break;
                        case 6:
                            buffReady = buffHero.muted;
                            buffMax = buffHero.getLevelCount((byte) 6);
                            buffItemId = GameClient.madarahcId;
                            buffLabel = GameClient.rangeItemName;
                            buffEnabled = GameClient.madarahcEnabled;
                            break;
                        case 7:
                            buffReady = buffHero.online;
                            buffMax = buffHero.getLevelCount((byte) 7);
                            buffItemId = GameClient.activityId;
                            buffLabel = GameClient.healthItemName;
                            buffEnabled = GameClient.activityEnabled;
                            break;
                        default:
                            break;
                    }
                    boolean buffOk = true;
                    if (!buffReady) {
                        // Same pattern as sharpening with the training tables: an unready pet
                        // needs trainItemCount of the stat's item at its level, traded for only
                        // when it is lacking and the offer is enabled, while a ready pet pays
                        // baseCosts at its level in gold; both prompts carry 8. These are the
                        // tables describeStat shows.
                        if (!GameClient.player.hasEnough(buffItemId, GameClient.valueAtClamped(GameClient.trainItemCount, buffMax), false) && buffEnabled) {
                            CrystalShop.showTradePrompt(new PendingCall(this, 8), new PendingCall(new Callback2(this), 0), new SaveRecord(buffItemId, GameClient.valueAtClamped(GameClient.trainItemCount, buffMax), buffLabel));
                        } else {
                            MenuScreen.showAlert("\u041d\u0435 \u0445\u0432\u0430\u0442\u0430\u0435\u0442\r\u0432\u0435\u0449\u0435\u0439!");
                        }
                        buffOk = false;
                    } else {
                        // The gold cost comes from baseCosts at the current level, clamped to
                        // the table's last entry.
                        int buffCost = GameClient.baseCosts[Math.min(buffMax, GameClient.baseCosts.length - 1)];
                        if (GameClient.player.gold < buffCost) {
                            CrystalShop.showExchangePrompt(new PendingCall(this, 8), new PendingCall(new Callback2(this), 0), buffCost);
                            buffOk = false;
                        }
                    }
                    if (buffOk) {
                        this.performTask(8);
                    }
                    return;
                }
                // Declining returns to the stat list.
                MenuScreen.openMenu(97);
                return;

            default:
                break;
        }
    }

    // MenuScreen's hooks, answered by this screen's handlers
    public final int getDefaultResult(int id) {
        // Each MenuScreen hook below forwards to one handler of this class. Handlers that need the
        // base behaviour call it through super, which skips these overrides and so cannot loop
        // back.
        return getMenuState(id);
    }

    public final void onItemSelected(int id, int index) {
        handleCommand(id, index);
    }

    public final void onMove(int id) {
        showCommand(id);
    }

    // The hub's left label ('Чинить надетые', RingMenu.onClose) sends event 5, onDestroy -> onHold
    public final void onHold(int id) {
        confirmRepairAll(id);
    }

    public final Vector copySourceItems(int id) {
        // buildMenuItems starts from super.copySourceItems, so this override does not recurse.
        return buildMenuItems(id);
    }

    public final void onChooseAt(int id, int value) {
        handleNumberInput(id, value);
    }

    public final void onAlternate(int id, int index) {
        showSlotInfo(id, index);
    }

    public final void onSecondaryAt(int id, int index) {
        selectSlot(id, index);
    }

    public final void onCommitValue(int id, int value) throws Exception {
        executeAction(id, value);
    }

    public final void onCommitFlag(int id, boolean flag) throws Exception {
        onDialogResult(id, flag);
    }

    public final void onChoose(int id) {
        onInfoClosed(id);
    }

    /**
     * Thin wrappers over MenuScreen calls: clearSelection and selectIndex back the action flags,
     * showSingle the confirm dialogs, showWithDefaults info dialog 117, showTextMenu the number
     * prompts and showSelectionList the hub slots.
     */
    private void clearFlags() {
        clearSelection();
    }

    private void setFlag(int index) {
        selectIndex(index);
    }

    private void showDialog(int menuId, String text) {
        showSingle(menuId, text);
    }

    private void showInfoDialog(int menuId, String text) {
        showWithDefaults(menuId, text);
    }

    private void openQuantityPrompt(int menuId, int min, int max, String unit, String text) {
        showTextMenu(menuId, min, max, unit, text);
    }

    private void setSlots(int menuId, String[] labels, int[] values, boolean grid, Character2 icons) {
        showSelectionList(menuId, labels, values, grid, icons);
    }

    /**
     * Public entry to performTask; the numbers it takes match those given to the PendingCall
     * objects built in this class.
     */
    public final void performAction(int value) {
        performTask(value);
    }

    /**
     * Tasks 1 and 2 break out of the switch and end by rebuilding the slots, except when task 2
     * opens its exchange prompt; every other task returns inside its case, and unknown numbers do
     * nothing.
     */
    public final void performTask(int task) {
        switch (task) {
            case 1:
                break;
            case 2: {
                // missing stays 0 unless the server reports success, so a failure reply or an
                // exception never opens the prompt. A positive amount opens an exchange prompt
                // whose confirm call carries 2 to repair again and whose cancel call carries 1, a
                // plain rebuild.
                long missing = 0L;
                GameClient.loadingScreen.start(true);
                Packet packet = new Packet();

                try {
                    // Repair all equipped items
                    packet.begin(4333000);
                    GameClient.sendRequest(packet);
                    int reply = packet.in.readInt();
                    if (reply == 4333001) {
                        int spent = packet.in.readInt();
                        missing = packet.in.readLong();
                        GameClient.player.loadStrategy(packet.in);
                        MenuScreen.showAlert("\u041f\u043e\u0447\u0438\u043d\u0435\u043d\u043e \u043d\u0430 " + spent + "\u027c\u027d");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                LoadingScreen.releaseResources();
                if (missing > 0L) {
                    CrystalShop.showExchangePrompt(new PendingCall(this, 2), new PendingCall(this, 1), missing, "\u0414\u043b\u044f \u043f\u043e\u043b\u043d\u043e\u0439 \u043f\u043e\u0447\u0438\u043d\u043a\u0438 \u043d\u0443\u0436\u043d\u043e \u0435\u0449\u0435 %needval\u027c\u027d.");
                    return;
                }
                break;
            }
            case 4: {
                // Repair as much durability as the gold allows
                HeroData qtyHero = (HeroData) GameClient.player.effects.elementAt(selectedIndex);
                // This is the number of points the gold can pay for, capped at the missing
                // durability. The multiplication is done in long, so a large gold count cannot
                // overflow. For 20 gold, repairPrice 100, maxDurability 30 and durability 10:
                // min(6, 20) = 6.
                int qtyLimit = qtyHero.zPos > 0 ? (int) Math.min((long) GameClient.player.gold * qtyHero.yPos / qtyHero.zPos, qtyHero.yPos - qtyHero.xPos) : qtyHero.yPos - qtyHero.xPos;
                pendingAmount = qtyLimit;
                // The shown cost is rounded up. For 6 points, 6*100/30 = 20 gold, and
                // durability becomes 16/30.
                String text = new StringBuffer().append("\u041f\u043e\u0447\u0438\u043d\u0438\u0442\u044c \u0437\u0430 ").append(GameUtil.ceilDiv((long) (qtyLimit * qtyHero.zPos), (long) qtyHero.yPos)).append("\u027c\u027d? \u041f\u0440\u043e\u0447\u043d\u043e\u0441\u0442\u044c \u0441\u0442\u0430\u043d\u0435\u0442 ").append(qtyHero.xPos + qtyLimit).append("/").append(qtyHero.yPos).toString();
                this.showDialog(120, text);
                return;
            }
            // Listing with pendingAmount and listingPrice; reply 3110402 gets a failure alert,
            // other non-success replies get none, and the list reopens in every case.
            case 5: {
                GameClient.loadingScreen.start(true);
                Packet packet = new Packet();

                try {
                    // Send to the market
                    HeroData item = (HeroData) GameClient.player.effects.elementAt(selectedIndex);
                    packet.begin(3110400);
                    packet.out.writeInt(selectedIndex);
                    packet.out.writeLong(item.stamp);
                    packet.out.writeInt(pendingAmount);
                    packet.out.writeInt(listingPrice);
                    GameClient.sendRequest(packet);
                    int reply = packet.in.readInt();
                    if (reply == 3110401) {
                        GameClient.applyBattleUpdate(packet);
                        MenuScreen.showAlert("\u041e\u0442\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u043e \u043d\u0430 \u0440\u044b\u043d\u043e\u043a");
                    } else if (reply == 3110402) {
                        MenuScreen.showAlert("\u041f\u0440\u043e\u0432\u0430\u043b!");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                LoadingScreen.releaseResources();
                MenuScreen.openMenu(10);
                return;
            }
            case 6: {
                // An item that is not visible needs resources first: gold short of expiry opens
                // the exchange prompt, crystals short of rank the crystal prompt, both carrying 6
                // to resume with; if neither falls short, an alert ends it. A visible item goes to
                // dialog 118 with its description.
                HeroData boughtHero = (HeroData) GameClient.player.effects.elementAt(selectedIndex);
                if (!boughtHero.scripted) {
                    MenuScreen.showAlert("\u0412\u0435\u0449\u044c \u043d\u0435\u0441\u0442\u0430\u0431\u0438\u043b\u044c\u043d\u0430!");
                    return;
                }
                if (!boughtHero.visible) {
                    if (boughtHero.expiry > GameClient.player.gold) {
                        CrystalShop.showExchangePrompt(new PendingCall(this, 6), new PendingCall(new Callback2(this), 0), boughtHero.expiry);
                        return;
                    }
                    if (boughtHero.rank > GameClient.player.crystals) {
                        CrystalShop.showCrystalPrompt(new PendingCall(this, 6), new PendingCall(new Callback2(this), 0), boughtHero.rank);
                        return;
                    }
                    MenuScreen.showAlert("\u041d\u0435 \u0445\u0432\u0430\u0442\u0430\u0435\u0442\r\u0440\u0435\u0441\u0443\u0440\u0441\u043e\u0432!");
                    return;
                }
                this.showDialog(118, boughtHero.description);
                return;
            }
            // Sharpens the item at feedIndex; the player state is read before the reply code picks
            // the alert, so it is reloaded after a failure too.
            case 7: {
                GameClient.loadingScreen.start(true);
                Packet packet = new Packet();

                try {
                    // Sharpening
                    HeroData item = (HeroData) GameClient.player.effects.elementAt(feedIndex);
                    packet.begin(4334000);
                    packet.out.writeInt(feedIndex);
                    packet.out.writeLong(item.stamp);
                    GameClient.sendRequest(packet);
                    int reply = packet.in.readInt();
                    GameClient.player.loadStrategy(packet.in);
                    if (reply == 4334001) {
                        MenuScreen.showAlert("\u0417\u0430\u0442\u043e\u0447\u043a\u0430 \u0443\u0441\u043f\u0435\u0448\u043d\u0430!");
                    } else {
                        MenuScreen.showAlert("\u0417\u0430\u0442\u043e\u0447\u043a\u0430 \u043d\u0435 \u0443\u0434\u0430\u043b\u0430\u0441\u044c");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                LoadingScreen.releaseResources();
                MenuScreen.openMenu(10);
                return;
            }
            // Training writes the stat as one byte before the item index and stamp; the state
            // reload and the alerts follow the sharpening pattern.
            case 8: {
                GameClient.loadingScreen.start(true);
                Packet packet = new Packet();

                try {
                    // Pet training
                    HeroData item = (HeroData) GameClient.player.effects.elementAt(trainItemIndex);
                    packet.begin(4338000);
                    packet.out.writeByte(trainStat);
                    packet.out.writeInt(trainItemIndex);
                    packet.out.writeLong(item.stamp);
                    GameClient.sendRequest(packet);
                    int reply = packet.in.readInt();
                    GameClient.player.loadStrategy(packet.in);
                    if (reply == 4338001) {
                        MenuScreen.showAlert("\u041e\u0431\u0443\u0447\u0435\u043d\u0438\u0435 \u0443\u0441\u043f\u0435\u0448\u043d\u043e");
                    } else {
                        MenuScreen.showAlert("\u041e\u0431\u0443\u0447\u0435\u043d\u0438\u0435 \u043d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                LoadingScreen.releaseResources();
                MenuScreen.openMenu(10);
                return;
            }
            // Opens the item at pendingIndex; a success reply carries a text, shown after '+',
            // that is read before the player state which follows it.
            case 9: {
                GameClient.loadingScreen.start(true);
                Packet packet = new Packet();

                try {
                    // Open
                    HeroData item = (HeroData) GameClient.player.effects.elementAt(pendingIndex);
                    packet.begin(4336000);
                    packet.out.writeInt(pendingIndex);
                    packet.out.writeLong(item.stamp);
                    GameClient.sendRequest(packet);
                    int reply = packet.in.readInt();
                    String result;
                    if (reply == 4336001) {
                        String gained = packet.in.readUTF();
                        result = new StringBuffer().append("+").append(gained).toString();
                    } else {
                        result = "\u041d\u0435\u0443\u0434\u0430\u0447\u0430";
                    }

                    MenuScreen.showAlert(result);
                    GameClient.player.loadStrategy(packet.in);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                LoadingScreen.releaseResources();
                MenuScreen.openMenu(10);
                return;
            }
            default:
                return;
        }
        this.resetSlots(false, false);
    }

    // first hub slot of a group, or -1
    private static int indexOfGroup(int group) {
        // Group 8 occurs at slots 7, 9 and 11, so this returns 7; a group missing from
        // SLOT_GROUPS, such as 11, gives -1.
        for (int index = 0; index < SLOT_GROUPS.length; ++index) {
            if (SLOT_GROUPS[index] == group) {
                return index;
            }
        }

        return -1;
    }

    // all hub slot indices of a group
    private static Vector groupIndices(int group) {
        // Group 8 gives {7, 9, 11}; every other group in the table gives one slot, and a group not
        // in the table an empty vector.
        Vector indices = new Vector();

        for (int index = 0; index < SLOT_GROUPS.length; ++index) {
            if (SLOT_GROUPS[index] == group) {
                indices.addElement(new Integer(index));
            }
        }

        return indices;
    }

    // Rebuilds the hub slots from the player's items
    public final void resetSlots(boolean updateMode, boolean compact) {
        // compactMode changes only when updateMode is true; getMenuState reads it for menu 5.
        if (updateMode) {
            Notifier.instance.compactMode = compact;
        }

        // All per-slot arrays are wiped first, so slots of groups that no longer have items end up
        // empty.
        for (int index = 0; index < slotCounts.length; ++index) {
            slotCounts[index] = 0;
        }

        for (int index = 0; index < slotValues.length; ++index) {
            slotValues[index] = 0;
        }

        for (int index = 0; index < slotDescriptions.length; ++index) {
            slotDescriptions[index] = null;
        }

        for (int index = 0; index < slotRanges.length; ++index) {
            slotRanges[index] = null;
        }

        for (int index = 0; index < slotLabels.length; ++index) {
            slotLabels[index] = null;
        }

        for (int index = 0; index < slotIcons.length; ++index) {
            slotIcons[index] = null;
        }

        for (int index = 0; index < GameClient.player.effects.size(); ++index) {
            HeroData item = (HeroData) GameClient.player.effects.elementAt(index);
            int slot = indexOfGroup(item.cooldown);
            Vector slots = groupIndices(item.cooldown);
            // Items whose group has no slot are skipped. Each slot of the group counts the item;
            // the first keeps a running value, the others hold -1. Two group-8 items give count 2
            // at slots 7, 9 and 11, value 2 at slot 7 and -1 at 9 and 11.
            if (slot >= 0) {
                for (int n = 0; n < slots.size(); ++n) {
                    int slotIndex = (Integer) slots.elementAt(n);
                    slotCounts[slotIndex]++;
                    slotValues[slotIndex] = n == 0 ? slotValues[slotIndex] + 1 : -1;
                }

                // Only state-1 items take a label, description, range and icon.
                if (item.state == 1) {
                    // move on to the next slot of the group while the current one is taken
                    int n = 0;
                    // The loop's first step re-reads the first slot, then walks the group's list.
                    // For group 8 with slot 7 taken it stops at 9, with 7 and 9 taken at 11, and
                    // with all three taken it ends on 11, which is then written over; a one-slot
                    // group always writes to its only slot, so a later state-1 item replaces an
                    // earlier one.
                    for (; slotLabels[slot] != null && n <= slots.size() - 1; slot = (Integer) slots.elementAt(n), n++) {}

                    if (slot >= 0 && slot <= SLOT_GROUPS.length - 1) {
                        slotLabels[slot] = item.baseName;
                        slotDescriptions[slot] = item.label;
                        if (item.hasRange) {
                            slotRanges[slot] = new int[]{item.rangeMin, item.rangeMax};
                        }

                        // The icon is built only for items with levels, from the player's iconId
                        // and iconTier.
                        if (item.hasLevels()) {
                            slotIcons[slot] = item.buildStats(GameClient.player.iconId, GameClient.player.iconTier);
                        }
                    }
                }
            }
        }

        // Labels and values go to hub menu 5 in list layout, with the player's sprite.
        setSlots(5, slotLabels, slotValues, false, GameClient.player.sprite);
    }

    // Fills the slots from given data (viewing another player's items)
    public final void loadSlots(int targetId, int maxTier,
            String[] tempDescs, String[] tempCounts, String[] tempLabels,
            HeroData[] tempHeroes, Character2 leftIconPool) {
        for (int index = 0; index < slotCounts.length; ++index) {
            slotCounts[index] = 0;
        }

        for (int index = 0; index < slotValues.length; ++index) {
            slotValues[index] = 0;
        }

        for (int index = 0; index < slotDescriptions.length; ++index) {
            slotDescriptions[index] = null;
        }

        for (int index = 0; index < slotRanges.length; ++index) {
            slotRanges[index] = null;
        }

        for (int index = 0; index < slotLabels.length; ++index) {
            slotLabels[index] = null;
        }

        for (int index = 0; index < slotIcons.length; ++index) {
            slotIcons[index] = null;
        }

        // The loop runs over group ids 0 to tempCounts.length - 1 and fills only the first slot of
        // each group, so group 8 fills slot 7 while 9 and 11 stay empty. slotDescriptions is
        // filled from tempLabels and slotLabels from tempDescs, with empty strings stored as null.
        for (int index = 0; index < tempCounts.length; ++index) {
            int slot = indexOfGroup(index);
            slotDescriptions[slot] = tempLabels[index] != null && tempLabels[index].length() > 0 ? tempLabels[index] : null;
            slotLabels[slot] = tempDescs[index] != null && tempDescs[index].length() > 0 ? tempDescs[index] : null;
            if (tempHeroes[index] != null && tempHeroes[index].hasLevels()) {
                slotIcons[slot] = tempHeroes[index].buildStats(targetId, maxTier);
            }
        }

        // Slots whose group id is at or past tempCounts.length get a '?' label; with a length of
        // 9, the slots of groups 9 and 10 do.
        for (int index = 0; index < SLOT_GROUPS.length; ++index) {
            if (SLOT_GROUPS[index] >= tempCounts.length) {
                slotLabels[index] = "?";
            }
        }

        // Shown as menu 74 in grid layout, with no values and with the given icon pool; slotCounts
        // stays 0.
        setSlots(74, slotLabels, null, true, leftIconPool);
    }

    // Requirements and effect of training a pet stat
    private static String describeStat(int statIndex, HeroData hero) {
        String itemName = "";
        int level = 0;
        String progress = "";
        // Each stat reads its level count and its own table: the value at that level, then either
        // the value at the next level or, once the level reaches the table's last index, a limit
        // line. Level 2 in a table of length 5 shows entries 2 and 3; level 4 shows the limit
        // line.
        switch (statIndex) {
            case 0:
                itemName = GameClient.speedItemName;
                level = hero.getLevelCount((byte) 0);
                progress = GameUtil.replaceCharAll("Сейчас бег питомца увеличен на $%\n", '$', new String[]{Integer.toString(GameClient.valueAtClamped(GameClient.levelPrice, level))});
                progress = progress + (level >= GameClient.levelPrice.length - 1 ? "Максимально." : GameUtil.replaceCharAll("После обучения бег станет больше на $%", '$', new String[]{Integer.toString(GameClient.valueAtClamped(GameClient.levelPrice, level + 1))}));
                break;
            case 1:
                itemName = GameClient.pullItemName;
                level = hero.getLevelCount((byte) 1);
                progress = GameUtil.replaceCharAll("Сейчас притягивание питомца $\n", '$', new String[]{Integer.toString(GameClient.valueAtClamped(GameClient.panelAStats, level))});
                progress = progress + (level >= GameClient.panelAStats.length - 1 ? "Максимально." : GameUtil.replaceCharAll("После обучения притягивание станет равно $", '$', new String[]{Integer.toString(GameClient.valueAtClamped(GameClient.panelAStats, level + 1))}));
                break;
            case 2:
                itemName = GameClient.recoilItemName;
                level = hero.getLevelCount((byte) 2);
                progress = GameUtil.replaceCharAll("Сейчас отдача питомца $%\n", '$', new String[]{Integer.toString(GameClient.valueAtClamped(GameClient.panelCStats, level))});
                progress = progress + (level >= GameClient.panelCStats.length - 1 ? "Максимально." : GameUtil.replaceCharAll("После обучения отдача станет $%", '$', new String[]{Integer.toString(GameClient.valueAtClamped(GameClient.panelCStats, level + 1))}));
                break;
            case 3:
                itemName = GameClient.allyItemName;
                level = hero.getLevelCount((byte) 3);
                progress = GameUtil.replaceCharAll("Сейчас усиление от союзников у питомца $%\n", '$', new String[]{Integer.toString(GameClient.valueAtClamped(GameClient.panelBStats, level))});
                progress = progress + (level >= GameClient.panelBStats.length - 1 ? "Максимально." : GameUtil.replaceCharAll("После обучения усиление от союзников станет $%", '$', new String[]{Integer.toString(GameClient.valueAtClamped(GameClient.panelBStats, level + 1))}));
                break;
            case 4:
                itemName = GameClient.freezeItemName;
                level = hero.getLevelCount((byte) 4);
                // Stat 4's values go through formatRatio against 1000 instead of being printed as
                // integers.
                progress = GameUtil.replaceCharAll("Сейчас питомец замораживает на $ с\n", '$', new String[]{GameUtil.formatRatio(GameClient.valueAtClamped(GameClient.panelDStats, level), 1000)});
                progress = progress + (level >= GameClient.panelDStats.length - 1 ? "Максимально." : GameUtil.replaceCharAll("После обучения питомец станет замораживать на $ с", '$', new String[]{GameUtil.formatRatio(GameClient.valueAtClamped(GameClient.panelDStats, level + 1), 1000)}));
                break;
            case 5:
                itemName = GameClient.burnItemName;
                level = hero.getLevelCount((byte) 5);
                progress = GameUtil.replaceCharAll("Сейчас поджог питомца $% от силы удара\n", '$', new String[]{Integer.toString(GameClient.valueAtClamped(GameClient.panelEStats, level))});
                progress = progress + (level >= GameClient.panelEStats.length - 1 ? "Максимально." : GameUtil.replaceCharAll("После обучения поджог станет $% от силы удара питомца", '$', new String[]{Integer.toString(GameClient.valueAtClamped(GameClient.panelEStats, level + 1))}));
                break;
            case 6:
                itemName = GameClient.rangeItemName;
                level = hero.getLevelCount((byte) 6);
                progress = GameUtil.replaceCharAll("Сейчас дальность удара питомца увеличена на $%\n", '$', new String[]{Integer.toString(GameClient.valueAtClamped(GameClient.panelFStats, level))});
                progress = progress + (level >= GameClient.panelFStats.length - 1 ? "Максимально." : GameUtil.replaceCharAll("После обучения дальность удара станет больше на $%", '$', new String[]{Integer.toString(GameClient.valueAtClamped(GameClient.panelFStats, level + 1))}));
                break;
            case 7:
                itemName = GameClient.healthItemName;
                level = hero.getLevelCount((byte) 7);
                progress = GameUtil.replaceCharAll("Сейчас здоровье питомца увеличено на $%\n", '$', new String[]{Integer.toString(GameClient.valueAtClamped(GameClient.panelGStats, level))});
                progress = progress + (level >= GameClient.panelGStats.length - 1 ? "Максимально." : GameUtil.replaceCharAll("После обучения здоровье станет больше на $%", '$', new String[]{Integer.toString(GameClient.valueAtClamped(GameClient.panelGStats, level + 1))}));
                break;
            default:
                break;
        }

        // The closing lines list the item count from trainItemCount, the cost from baseCosts and
        // the chance from goldBonus, all at the current level; dialog 238 checks the same count
        // and cost before training.
        String result = "Нужно " + GameClient.valueAtClamped(GameClient.trainItemCount, level) + itemName + " " + GameClient.valueAtClamped(GameClient.baseCosts, level) + "\u027c\u027d" + "\n";
        result = result + "Шанс успеха " + GameClient.valueAtClamped(GameClient.goldBonus, level) + "%\n";
        result = result + progress;
        return result;
    }

    // Info box closed
    public final void onInfoClosed(int i) {
        // Closing the result of bulk opening returns to the item list; other info boxes leave the
        // menu as it is.
        switch (i) {
            case 117:
                MenuScreen.openMenu(10);
                break;
            default:
                break;
        }
    }
}
