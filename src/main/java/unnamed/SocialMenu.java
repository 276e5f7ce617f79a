/*
 * Builds and drives the social menus: the chat entry menu (58), private chats or the punishment
 * list (59), the ignore lists (90, 91) and the friend menus (216, 217, 218). For most list menus,
 * copySourceItems sends a request Packet, reads back a list of ItemInfo records into the shared
 * PasswordRules.socialState.items array and returns one display row per record. onItemSelected and
 * the onCommit handlers then map the chosen row back into that same array. The static fields carry
 * state from one menu to the next, so a menu's list must be loaded before its handlers index into
 * socialState.items. Changes to friends and ignores go through sendRequest with a numeric action
 * code.
 */
package unnamed;

import java.util.Vector;

public final class SocialMenu extends MenuScreen
{

    /**
     * 0 selects the private-chat list, any other value the punishment list. onCommitValue sets it
     * in menu 58 before opening 59, and the 59 request sends it to the server.
     */
    private static int chatMode;
    /**
     * Entry picked in a list, kept so the confirmation handlers in onCommitFlag can still use its
     * name after the yes/no dialog closes.
     */
    private static ItemInfo selectedPlayer;
    /**
     * When true, menus 216 and 218 fetch the friend list from the server again. It is set before
     * the friend menus are opened and after each confirmed friend change.
     */
    public static boolean needsReload = true;

    /**
     * Only menu 58 gets hint texts. There are seven of them, matching entries 0 to 6 that
     * onCommitValue handles for that menu.
     */
    public SocialMenu(int i, int j, String s)
    {
        super(i, j, s);
        switch(i)
        {
        case 58:
            // The '|' characters separate the hints for consecutive menu entries, in the same
            // order as the entries: location chat, clan, squad, private, friends, ignore, punish.
            hintItems = GameUtil.split("Чат локации. Запрещены:" + " мат," + " грубость," + " оскорбления," + " реклама других проектов." + " Бан за:" + " куплю," + " продажу," + " обмен," + " передачу героев;" + " сделки за реальные деньги.|" + "Общайся со своим кланом|" + "Общайся со своим отрядом|" + "Приватные сообщения|" + "Просмотри список твоих друзей, добавь новых или удали старых|" + "Добавить игрока в игнорируемые или убрать из игнорируемых|" + "Наложи наказание на игрока");
            break;
        } 
    }

    /**
     * Shows help text for the highlighted row j of menu i. Row 0 is the header added by
     * copySourceItems, so player row j maps to items[j - 1], except in menu 218, which has no
     * header. Trailing action rows are matched from the end using getItemCount().
     */
    public final void onItemSelected(int i, int j)
    {
        switch(i)
        {
        case 59:
            MenuScreen.clearMenu();
            // In private mode the list ends with a name-entry row at index items.length + 1. For
            // example, with 3 items, row 0 is the header, rows 1 to 3 are players and row 4 is
            // name entry. Punishment mode adds no such row.
            if(j == PasswordRules.socialState.items.length + 1 && chatMode == 0)
            {
                MenuScreen.showDescription("Введи имя того, с кем ты хочешь начать общение в привате.");
                return;
            }
            if(j == 0)
            {
                if(chatMode == 0)
                    MenuScreen.showDescription("Для привата, выбери героя из списка");
                else
                    MenuScreen.showDescription("Для наказания, выбери героя из списка");
                return;
            } else
            {
                MenuScreen.showDescription(PasswordRules.socialState.items[j - 1].description);
                MenuScreen.applySound(PasswordRules.socialState.items[j - 1].info);
                return;
            }

        case 218:
            MenuScreen.clearMenu();
            // Menu 218 rows are the bare friend list, so j indexes items directly.
            MenuScreen.showDescription(PasswordRules.socialState.items[j].description);
            MenuScreen.applySound(PasswordRules.socialState.items[j].info);
            return;

        case 216:
            MenuScreen.clearMenu();
            // Friend menu layout is header, friends, "add", "remove". With 2 friends,
            // getItemCount() is 5, so row 4 is remove and row 3 is add.
            if(j == getItemCount() - 1)
            {
                MenuScreen.showDescription("Выбери, чтобы убрать желаемого героя из списка друзей");
                return;
            }
            if(j == getItemCount() - 2)
            {
                MenuScreen.showDescription("Выбери, чтобы добавить желаемого героя в список друзей");
                return;
            }
            if(j == 0)
            {
                // '%' is replaced with the current friend count.
                MenuScreen.showDescription(GameUtil.replaceCharAll("У тебя в друзьях % героев", '%', new String[] {
                    String.valueOf(PasswordRules.socialState.items.length)
                }));
                return;
            } else
            {
                MenuScreen.showDescription(PasswordRules.socialState.items[j - 1].description);
                MenuScreen.applySound(PasswordRules.socialState.items[j - 1].info);
                return;
            }

        case 217:
            MenuScreen.clearMenu();
            // Menu 217 has a header, the chat writers, and one trailing name-entry row.
            if(j == getItemCount() - 1)
            {
                MenuScreen.showDescription("Введи имя того, кого ты хочешь добавить в список друзей");
                return;
            }
            if(j == 0)
            {
                MenuScreen.showDescription("Для добавления в друзья, выбери героя из списка");
                return;
            } else
            {
                MenuScreen.showDescription(PasswordRules.socialState.items[j - 1].description);
                MenuScreen.applySound(PasswordRules.socialState.items[j - 1].info);
                return;
            }

        case 90:
            MenuScreen.clearMenu();
            // Menu 90 layout is header, players, name entry, "your ignores". The second-to-last
            // row therefore types a name and the last row leads to menu 91.
            if(j == getItemCount() - 2)
            {
                MenuScreen.showDescription("Введи имя того, кого ты хочешь игнорировать");
                return;
            }
            if(j == 0)
            {
                MenuScreen.showDescription("Для игнорирования, выбери героя из списка");
                return;
            }
            if(j == getItemCount() - 1)
            {
                MenuScreen.showDescription("Выбери, чтобы увидеть список заигнорированных");
                return;
            } else
            {
                MenuScreen.showDescription(PasswordRules.socialState.items[j - 1].description);
                MenuScreen.applySound(PasswordRules.socialState.items[j - 1].info);
                return;
            }

        case 91:
            MenuScreen.clearMenu();
            // Menu 91 has only the header and entries, with no trailing action rows.
            if(j == 0)
            {
                MenuScreen.showDescription("Для того, чтобы убрать из игнорируемых, выбери героя из списка");
                return;
            } else
            {
                MenuScreen.showDescription(PasswordRules.socialState.items[j - 1].description);
                MenuScreen.applySound(PasswordRules.socialState.items[j - 1].info);
                return;
            }
        }
        // Menu ids not handled above fall through to the base class.
        super.onItemSelected(i, j);
    }

    /**
     * Returns the row labels for menu i. A server-backed menu starts the loading screen, sends a
     * request code and reads a status int; only the matching success code (the request code plus
     * 1) leads to parsing the list. Exceptions are printed and the partly filled vector is
     * returned. In each of these branches LoadingScreen.releaseResources runs after both success
     * and failure.
     */
    public final Vector copySourceItems(int i)
    {
        Vector vector = null;
        switch(i)
        {
        case 58:
            // Marks entries through selectIndex according to player state (location permission,
            // clan status 2, no clan) before the base class copies the items.
            clearSelection();
            if(!GameClient.player.locationAllowed)
                selectIndex(1);
            if(GameClient.player.clanStatus == 2)
                selectIndex(2);
            if(!GameClient.player.hasClan)
                selectIndex(6);
            vector = super.copySourceItems(i);
            break;

        case 59:
        {
            vector = new Vector();
            GameClient.loadingScreen.start(true);
            Packet packet = new Packet();
            try
            {
                packet.begin(4520000);
                // chatMode is the only request field; the header row text below depends on it too.
                packet.out.writeInt(chatMode);
                GameClient.sendRequest(packet);
                int k = 0;
                // Any other status yields a single "nobody nearby" row and leaves
                // socialState.items as it was from the previous load.
                if((k = packet.in.readInt()) == 4520001)
                {
                    vector.addElement(chatMode != 0 ? "Молчанка:" : "Приваты:");
                    PasswordRules.socialState.items = new ItemInfo[packet.in.readInt()];
                    for(int l = 0; l < PasswordRules.socialState.items.length; l++)
                    {
                        // Java evaluates arguments left to right, so the stream is read in field
                        // order: two UTF strings, an int, then Character2 reads its own fields
                        // from the same stream.
                        PasswordRules.socialState.items[l] = new ItemInfo(packet.in.readUTF(), packet.in.readUTF(), packet.in.readInt(), new Character2(packet.in));
                        // sortKey follows each record. onCommitValue later passes it to
                        // selectOption or stores it as targetId.
                        PasswordRules.socialState.items[l].sortKey = packet.in.readInt();
                        vector.addElement(PasswordRules.socialState.items[l].describe());
                    }

                    if(chatMode == 0)
                        vector.addElement("Введи имя");
                } else
                {
                    vector.addElement("Рядом никого нет!");
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            LoadingScreen.releaseResources();
            break;
        }

        case 90:
        {
            vector = new Vector();
            GameClient.loadingScreen.start(true);
            Packet packet = new Packet();
            try
            {
                // Menus 90 and 217 send the same request code and parse the same reply; they
                // differ only in the trailing action rows.
                packet.begin(4540000);
                GameClient.sendRequest(packet);
                int j = 0;
                if((j = packet.in.readInt()) == 4540001)
                {
                    vector.addElement("Пишущие в чат:");
                    PasswordRules.socialState.items = new ItemInfo[packet.in.readInt()];
                    for(int k = 0; k < PasswordRules.socialState.items.length; k++)
                    {
                        PasswordRules.socialState.items[k] = new ItemInfo(packet.in.readUTF(), packet.in.readUTF(), packet.in.readInt(), new Character2(packet.in));
                        PasswordRules.socialState.items[k].sortKey = packet.in.readInt();
                        vector.addElement(PasswordRules.socialState.items[k].describe());
                    }

                    // These two trailing rows are the ones onItemSelected and onCommitValue find
                    // at getItemCount() - 2 and - 1.
                    vector.addElement("Введи имя");
                    vector.addElement("Твои игноры");
                } else
                {
                    vector.addElement("Ошибка");
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            LoadingScreen.releaseResources();
            break;
        }

        case 91:
        {
            vector = new Vector();
            GameClient.loadingScreen.start(true);
            Packet packet = new Packet();
            try
            {
                packet.begin(4560000);
                GameClient.sendRequest(packet);
                int i1 = 0;
                if((i1 = packet.in.readInt()) == 4560001)
                {
                    vector.addElement("Игнорируемые:");
                    PasswordRules.socialState.items = new ItemInfo[packet.in.readInt()];
                    for(int j1 = 0; j1 < PasswordRules.socialState.items.length; j1++)
                    {
                        PasswordRules.socialState.items[j1] = new ItemInfo(packet.in.readUTF(), packet.in.readUTF(), packet.in.readInt(), new Character2(packet.in));
                        PasswordRules.socialState.items[j1].sortKey = packet.in.readInt();
                        vector.addElement(PasswordRules.socialState.items[j1].describe());
                    }

                } else
                {
                    vector.addElement("Ошибка");
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            LoadingScreen.releaseResources();
            break;
        }

        case 216:
        case 218:
            // The friend list is fetched only when needsReload is set. Both 216 and 218 parse it
            // the same way, then build different rows from it.
            if(needsReload)
            {
                vector = new Vector();
                GameClient.loadingScreen.start(true);
                Packet packet = new Packet();
                try
                {
                    packet.begin(4570000);
                    GameClient.sendRequest(packet);
                    int response = 0;
                    if((response = packet.in.readInt()) == 4570001)
                    {
                        PasswordRules.socialState.items = new ItemInfo[packet.in.readInt()];
                        for(int k1 = 0; k1 < PasswordRules.socialState.items.length; k1++)
                        {
                            PasswordRules.socialState.items[k1] = new ItemInfo(packet.in.readUTF(), packet.in.readUTF(), packet.in.readInt(), new Character2(packet.in));
                            PasswordRules.socialState.items[k1].sortKey = packet.in.readInt();
                        }

                        // The header and row layout depend on which menu asked for the list.
                        switch(i)
                        {
                        case 216:
                            addFriendItems(vector);
                            break;

                        case 218:
                            // appendPlayerNames can replace the vector with EMPTY_LIST, so its
                            // return value is the one kept.
                            vector = appendPlayerNames(vector);
                            break;
                        }
                    } else
                    {
                        vector.addElement("Ошибка");
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
                LoadingScreen.releaseResources();
                break;
            }
            // no reload requested: rebuild from the already loaded friend list
            switch(i)
            {
            case 216:
                addFriendItems(null);
                return vector;

            case 218:
                vector = appendPlayerNames(null);
                return vector;
            }
            break;

        case 217:
        {
            vector = new Vector();
            GameClient.loadingScreen.start(true);
            Packet packet = new Packet();
            try
            {
                // Same request as menu 90; this menu adds a name-entry row but no ignore-list row.
                packet.begin(4540000);
                GameClient.sendRequest(packet);
                int l1 = 0;
                if((l1 = packet.in.readInt()) == 4540001)
                {
                    vector.addElement("Пишущие в чат:");
                    PasswordRules.socialState.items = new ItemInfo[packet.in.readInt()];
                    for(int i2 = 0; i2 < PasswordRules.socialState.items.length; i2++)
                    {
                        PasswordRules.socialState.items[i2] = new ItemInfo(packet.in.readUTF(), packet.in.readUTF(), packet.in.readInt(), new Character2(packet.in));
                        PasswordRules.socialState.items[i2].sortKey = packet.in.readInt();
                        vector.addElement(PasswordRules.socialState.items[i2].describe());
                    }

                    vector.addElement("Введи имя");
                } else
                {
                    vector.addElement("Ошибка");
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            LoadingScreen.releaseResources();
            break;
        }

        default:
            vector = super.copySourceItems(i);
            break;
        }
        return vector;
    }

    /**
     * Appends a header, one row per friend, then "add" and "remove" in that order. The handlers
     * rely on that order, treating the second-to-last row as add and the last as remove. With an
     * empty list it calls selectIndex on the last row.
     */
    private void addFriendItems(Vector vector)
    {
        vector.addElement("Твои друзья:");
        for(int i = 0; i < PasswordRules.socialState.items.length; i++)
            vector.addElement(PasswordRules.socialState.items[i].describe());

        vector.addElement("Добавить в друзья");
        vector.addElement("Убрать из друзей");
        if(PasswordRules.socialState.items.length <= 0)
            selectIndex(vector.size() - 1);
    }

    /**
     * Builds the removal list for menu 218 with no header, so row j is items[j]. When the list is
     * empty it adds a "list is empty" row, opens menu 216 and returns MenuScreen.EMPTY_LIST in
     * place of the vector it built.
     */
    private Vector appendPlayerNames(Vector vector)
    {
        for(int j = 0; j < PasswordRules.socialState.items.length; j++)
            vector.addElement(PasswordRules.socialState.items[j].describe());

        if(PasswordRules.socialState.items.length <= 0)
        {
            vector.addElement("Список пуст");
            MenuScreen.openMenu(216);
            vector = MenuScreen.EMPTY_LIST;
        }
        return vector;
    }

    /**
     * Handles yes/no confirmations. On yes it sends the action, and after either answer it reopens
     * the list the dialog came from. Action codes passed to sendRequest: 2 adds an ignore (111), 0
     * is used for both 112 and 219, and 1 adds a friend (221).
     */
    public final void onCommitFlag(int i, boolean flag)
        throws Exception
    {
        switch(i)
        {
        default:
            // Any id not listed sends request 1459000 with a fixed text and the int 1, then
            // returns to menu 58.
            if(flag)
            {
                GameClient.loadingScreen.start(true);
                Packet packet = new Packet();
                try
                {
                    packet.begin(1459000);
                    packet.out.writeUTF("Бардак в чате!");
                    packet.out.writeInt(1);
                    GameClient.sendRequest(packet);
                    MenuScreen.showToast("Сообщение отправлено");
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
                LoadingScreen.releaseResources();
            }
            MenuScreen.openMenu(58);
            break;

        case 111:
            // selectedPlayer was stored by onCommitValue for menu 90 just before showSingle(111).
            if(flag)
                sendRequest(selectedPlayer.name, 2);
            MenuScreen.openMenu(90);
            break;

        case 112:
            if(flag)
                sendRequest(selectedPlayer.name, 0);
            MenuScreen.openMenu(91);
            break;

        case 219:
            if(flag)
            {
                // Forces the reopened menu 218 to fetch the list again after the change.
                needsReload = true;
                sendRequest(selectedPlayer.name, 0);
            }
            MenuScreen.openMenu(218);
            break;

        case 221:
            if(flag)
            {
                needsReload = true;
                sendRequest(selectedPlayer.name, 1);
            }
            MenuScreen.openMenu(217);
            break;
        }
    }

    /**
     * For menus 58 and 59, returns -2 while Notifier.instance.busy is set; otherwise the base
     * class decides.
     */
    public final int getDefaultResult(int i)
    {
        if((i == 58 || i == 59) && Notifier.instance.busy)
            return -2;
        else
            return super.getDefaultResult(i);
    }

    /**
     * Acts on the confirmed row j of menu i, using the same row layouts as onItemSelected.
     */
    public final void onCommitValue(int i, int j)
        throws Exception
    {
        switch(i)
        {
        default:
            break;

        case 58:
            switch(j)
            {
            case 0:
            case 1:
                // Entry 0 needs level 2; below that the player only gets a toast and no switch.
                // Entry 1 has no level check.
                if(j == 0 && GameClient.player.level < 2)
                {
                    MenuScreen.showToast("Нужно быть уровня 2");
                    break;
                }
                if(j == 0)
                    GameClient.switchMenu(0);
                if(j == 1)
                    GameClient.switchMenu(3);
                break;

            case 2:
                GameClient.switchMenu(5);
                break;

            case 3:
                // chatMode must be set before openMenu(59), because copySourceItems for 59 reads
                // it when the list loads.
                chatMode = 0;
                MenuScreen.openMenu(59);
                break;

            case 4:
                // Makes the friends menu fetch a fresh list instead of reusing the one already
                // loaded.
                needsReload = true;
                MenuScreen.openMenu(216);
                break;

            case 5:
                MenuScreen.openMenu(90);
                break;

            case 6:
                chatMode = 1;
                MenuScreen.openMenu(59);
                break;
            }
            break;

        case 59:
            // In private mode the name-entry row opens text prompt 110, and a player row calls
            // selectOption with its sortKey. In punishment mode a player row stores its sortKey as
            // targetId and opens menu 60. Row 0 does nothing.
            if(j == PasswordRules.socialState.items.length + 1 && chatMode == 0)
                showPair(110, "Напиши имя", "");
            else
            if(j > 0)
                if(chatMode == 0)
                    GameClient.selectOption(PasswordRules.socialState.items[j - 1].sortKey);
                else
                {
                    PasswordRules.socialState.targetId = PasswordRules.socialState.items[j - 1].sortKey;
                    MenuScreen.openMenu(60);
                }
            break;

        case 90:
            // The last row opens the ignore list and the second-to-last asks for a name, matching
            // the rows added in copySourceItems.
            if(j == getItemCount() - 1)
            {
                MenuScreen.openMenu(91);
                break;
            }
            if(j == getItemCount() - 2)
            {
                showPair(109, "Введи имя того, кого ты хочешь игнорировать", "");
                break;
            }
            if(j > 0)
            {
                selectedPlayer = PasswordRules.socialState.items[j - 1];
                showSingle(111, (new StringBuffer()).append("Добавить игрока ").append(PasswordRules.socialState.items[j - 1].name).append(" в список игнорируемых?").toString());
            }
            break;

        case 91:
            if(j > 0)
            {
                selectedPlayer = PasswordRules.socialState.items[j - 1];
                showSingle(112, (new StringBuffer()).append("Убрать игрока ").append(PasswordRules.socialState.items[j - 1].name).append(" из списка игнорируемых?").toString());
            }
            break;

        case 216:
            // Last row opens the removal list 218 and second-to-last opens the add menu 217; any
            // other row past the header selects that friend.
            if(j == getItemCount() - 1)
            {
                MenuScreen.openMenu(218);
                break;
            }
            if(j == getItemCount() - 2)
            {
                // Menu 217 fetches on every open anyway, so this flag takes effect on the next 216
                // or 218 load.
                needsReload = true;
                MenuScreen.openMenu(217);
                break;
            }
            if(j > 0)
            {
                selectedPlayer = PasswordRules.socialState.items[j - 1];
                GameClient.selectOption(selectedPlayer.sortKey);
            }
            break;

        case 217:
            if(j == getItemCount() - 1)
            {
                showPair(220, "Введи имя того, кого ты хочешь доавить с список друзей", "");
                break;
            }
            if(j > 0)
            {
                selectedPlayer = PasswordRules.socialState.items[j - 1];
                showSingle(221, GameUtil.replaceCharAll("Добавить % в список друзей?", '%', new String[] {
                    selectedPlayer.name
                }));
            }
            break;

        case 218:
            // No header row in menu 218, so j indexes items directly.
            selectedPlayer = PasswordRules.socialState.items[j];
            showSingle(219, GameUtil.replaceCharAll("Уверен что хочешь удалить % из списка друзей?", '%', new String[] {
                selectedPlayer.name
            }));
            break;
        }
    }

    /**
     * Handles typed-name prompts; flag is true when the player confirms. 109 ignores the typed
     * name (code 2), 220 adds a friend by name (code 1), and 110 opens a private chat by name.
     */
    public final void onCommitText(int i, boolean flag, String s)
        throws Exception
    {
        switch(i)
        {
        case 109:
            if(flag)
                sendRequest(s, 2);
            MenuScreen.openMenu(90);
            break;

        case 110:
            // Cancelling returns to menu 58. Confirming stays where it is and only shows a timed
            // message if GameClient.changeName reports failure.
            if(!flag)
            {
                MenuScreen.openMenu(58);
            } else
            {
                boolean success = GameClient.changeName(s);
                if(!success)
                    Notifier.instance.showTimedMessage("Игрок не найден", 3000);
            }
            break;

        case 220:
            if(flag)
                sendRequest(s, 1);
            MenuScreen.openMenu(217);
            break;
        }
    }

    /**
     * Sends request 4550000 with an action code and a player name, then shows a success or failure
     * message based on the reply status alone. An exception is only printed, with no message
     * shown, and the loading screen is released in every case.
     */
    private static void sendRequest(String s, int i)
    {
        GameClient.loadingScreen.start(true);
        Packet packet = new Packet();
        try
        {
            packet.begin(4550000);
            packet.out.writeInt(i);
            packet.out.writeUTF(s);
            GameClient.sendRequest(packet);
            int j = 0;
            // Only the status int is read; the reply carries nothing else that this code uses.
            if((j = packet.in.readInt()) == 4550001)
            {
                Notifier.instance.showMessage("Успех!");
            } else
            {
                Notifier.instance.showMessage("Провал!");
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        LoadingScreen.releaseResources();
    }
}
