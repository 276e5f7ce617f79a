package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * The generic dialog and menu screen: messages, yes/no questions and text prompts opened by id,
 * the option menus listed in ChatInput, and the account form of the login menu (screen 1).
 */
public class ShopScreen extends MenuScreen
{
    /**
     * The hero's quest list: its entry in ChatInput goes back to the hero menu 4.
     */
    public static final int QUEST_LIST = 200;

    /**
     * The quest screens whose saved list position reset forgets.
     */
    private static final int[] QUEST_SCREENS = {190, 191, 196, 199, 200};

    private static AccountForm accountForm;

    /**
     * No menu id of its own and no items; the dialog methods below supply the id for each call.
     */
    public ShopScreen()
    {
        super(-1, -2, "");
    }

    public ShopScreen(int menuId, int backId, String items)
    {
        super(menuId, backId, items);
    }

    /**
     * show and showInfo both go through showWithDefaults, and confirm, showConfirm and askConfirm
     * all go through showSingle; only the names differ, telling the caller's intent.
     */
    public final void show(int menuId, String text)
    {
        this.showWithDefaults(menuId, text);
    }

    public final void showInfo(int menuId, String text)
    {
        this.showWithDefaults(menuId, text);
    }

    /**
     * Unlike show, a fatal message goes through showBlocking.
     */
    public final void showFatal(int menuId, String text)
    {
        this.showBlocking(menuId, text);
    }

    public final void confirm(int menuId, String text)
    {
        this.showSingle(menuId, text);
    }

    public final void showConfirm(int menuId, String text)
    {
        this.showSingle(menuId, text);
    }

    public final void askConfirm(int menuId, String text)
    {
        this.showSingle(menuId, text);
    }

    public final void showInput(int menuId, String text, String sampleText)
    {
        this.showPair(menuId, text, sampleText);
    }

    /**
     * This overload goes through showEditField, not showPair, and passes wrapper on.
     */
    public final void showInput(int menuId, String text, String sampleText, int wrapper)
    {
        this.showEditField(menuId, text, sampleText, wrapper);
    }

    /**
     * Opens the account form the way the login menu chose (GameContext.current.slotImages): 0
     * continue (log in), 1 new game (register), 2 password by mail.
     */
    public final void show()
    {
        // slotImages is read on every call, so the login menu must set it before this opens.
        openAccountForm(GameContext.current.slotImages);
    }

    /**
     * Same as show(); HeroMenu opens it after race and gender of a new hero are chosen.
     */
    public final void open()
    {
        openAccountForm(GameContext.current.slotImages);
    }

    /**
     * Fixed modes: these two ignore slotImages.
     */
    public final void showLoginForm()
    {
        openAccountForm(0);
    }

    public final void showRegisterForm()
    {
        openAccountForm(1);
    }

    /**
     * Opens the hero's quest list; the flag is buildList's autoExecuteSingle.
     */
    public static void open(boolean autoExecuteSingle)
    {
        ChatInput.findMenu(QUEST_LIST).buildList(QUEST_LIST, autoExecuteSingle);
    }

    /**
     * Called after the quest state was read again: the saved list positions of the quest screens
     * no longer match the new lists, so they are forgotten.
     */
    public static void reset()
    {
        // Each of the five screens gets -1, the compass 199 included, although its list is not a
        // quest choice.
        for (int i = 0; i < QUEST_SCREENS.length; i++)
        {
            MenuScreen.storeValue(QUEST_SCREENS[i], -1);
        }
    }

    /**
     * The platform's picked photo (FeastOfWar.onIncomeImagePick). No request for photos stands in
     * the code, so the bytes are not sent anywhere.
     */
    public static void handleImage(int callbackId, byte[] data, String fileName, Object type, String text,
            Object extra) throws IOException
    {
    }

    private static void openAccountForm(int mode)
    {
        // Built once and reused for every mode; open() rebuilds its items each time.
        if (accountForm == null)
        {
            accountForm = new AccountForm();
        }
        accountForm.open(mode);
    }

    /**
     * The quest list shows the titles of the hero's quests; other screens list their own items.
     */
    public Vector copySourceItems(int id)
    {
        // 190 lists the offered quests and 191 their rewards. A null array gives an empty list,
        // but a null entry throws.
        if (id == 190 || id == 191)
        {
            // the quests a map object offers and their rewards (QuestActionHandler.acceptQuest)
            HeroData[] rows = id == 190 ? GameContext.instance.heroes : GameContext.instance.rewards;
            Vector names = new Vector();
            for (int i = 0; rows != null && i < rows.length; i++)
            {
                names.addElement(rows[i].baseName);
            }
            return names;
        }
        if (id == 199)
        {
            // the compass: the tracked quest as its HUD widget shows it (MapScreen, widget 10020)
            Vector lines = new Vector();
            GameState quests = GameState.instance;
            // Unless both the quest and its lines are set, the compass list is empty.
            if (quests.activeQuest != null && quests.activeLines != null)
            {
                lines.addElement(quests.activeQuest.header.title);
                // A negative time leaves out the timer line, so the rows are: title, then seconds
                // if any, then the quest's lines.
                if (quests.getRemainingSeconds() >= 0)
                {
                    lines.addElement("" + quests.getRemainingSeconds());
                }
                for (int i = 0; i < quests.activeLines.length; i++)
                {
                    lines.addElement(quests.activeLines[i]);
                }
            }
            return lines;
        }
        // Every other id is listed by MenuScreen.
        if (id != QUEST_LIST)
        {
            return super.copySourceItems(id);
        }
        Vector titles = new Vector();
        for (int i = 0; i < GameState.instance.quests.size(); i++)
        {
            // The quests vector must hold only RuleSet objects; anything else throws
            // ClassCastException here.
            titles.addElement(((RuleSet) GameState.instance.quests.elementAt(i)).header.title);
        }
        return titles;
    }

    public void onItemSelected(int id, int index)
    {
        if (id == QUEST_LIST)
        {
            // An index at or past the end of a list that has changed since it was shown does
            // nothing.
            if (index < GameState.instance.quests.size())
            {
                MenuScreen.showText(((RuleSet) GameState.instance.quests.elementAt(index)).header.description);
            }
            return;
        }
        super.onItemSelected(id, index);
    }

    public void onCommitValue(int id, int index) throws Exception
    {
        // Ids not listed here do nothing. In onChoose and onCommitFlag, by contrast, the default
        // goes back.
        switch (id)
        {
            case QUEST_LIST:
                // the chosen quest becomes the tracked one (GameState tells the player so)
                if (index < GameState.instance.quests.size())
                {
                    GameState.instance.setActiveQuest((RuleSet) GameState.instance.quests.elementAt(index));
                }
                // Goes back even when the index matched no quest.
                MenuScreen.goBack();
                return;

            case 61:
                // chat font: the lcdui font sizes small, medium and large, as menu 71 reads them
                GameClient.fontSize = index == 0 ? 8 : (index == 1 ? 0 : 16);
                GameClient.saveMainData(GameClient.loadStage);
                MenuScreen.openScreen(71);
                return;

            case 206:
                // The items are in reverse order: item 0 gives 2, item 1 gives 1, item 2 gives 0.
                GameClient.player.hudMode = 2 - index;
                MenuScreen.openScreen(71);
                return;

            case 236:
                // menu 71 shows rankCode 3, 1, 2 and any other value as items 0 to 3
                GameClient.player.rankCode = index == 0 ? 3 : (index == 1 ? 1 : (index == 2 ? 2 : 0));
                // the same bits are the compass the map screen draws: 1 its text, 2 its icons
                GameClient.player.flags = GameClient.player.rankCode;
                MenuScreen.openScreen(71);
                return;

            case 190:
                // a quest offered: its rewards (191 goes back to 190)
                MenuScreen.openScreen(191);
                return;

            case 191:
            case 226:
            case 227:
                MenuScreen.goBack();
                return;

            case 60:
                // no request for a silence duration stands in the code: the choice goes to the
                // moderators as the social menu's complaint about the chat (its yes/no answer)
                ChatInput.findMenu(59).showSingle(60, "Пожаловаться модераторам на этого игрока?");
                return;
        }
    }

    /**
     * OK on a message page.
     */
    public void onChoose(int id)
    {
        switch (id)
        {
            case 172:
                // fatal error: an outdated client first opens the download link
                if (GameClient.updateRequired && GameClient.downloadUrl.length() > 0)
                {
                    try
                    {
                        GameClient.midlet.platformRequest(GameClient.downloadUrl);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                GameClient.midlet.quit();
                return;

            case 24:
            case 25:
                // OK on the won or lost battle's result closes the battle (1600000)
                MenuScreen.goBack();
                BattleScreen.finishBattle();
                return;

            case 173:
                // hero still in game: OK leaves the countdown that would log in again
                Notifier.instance.stopCounter();
                MenuScreen.openScreen(1);
                return;

            case 189:
                // the 403 object's reward offered: OK takes it (4140320)
                ChatInput.instance.finish();
                QuestActionHandler.syncState(GameContext.instance.selectedIndex);
                return;

            case 186:
            case 187:
            case 188:
                // a map object's terms (paid entry, move, use): OK uses the object regardless
                // (QuestActionHandler keeps the object's index in GameContext.selectedIndex)
                ChatInput.instance.finish();
                QuestActionHandler.instance.activate(GameContext.instance.selectedIndex, true);
                return;

            default:
                MenuScreen.goBack();
        }
    }

    public void onCommitFlag(int id, boolean flag) throws Exception
    {
        switch (id)
        {
            case 169:
                if (flag)
                {
                    GameClient.midlet.quit();
                    return;
                }
                MenuScreen.openScreen(1);
                return;

            case 165:
                // leaving a replay ends it the way the server's end of replay does; in a live
                // battle the same flag is the flight (BattleNetThread sends 1300200)
                if (flag)
                {
                    BattleScreen.loadingBattle = true;
                }
                MenuScreen.goBack();
                return;

            case 234:
                if (flag)
                {
                    // Yes opens the quest list without autoExecuteSingle; no goes back.
                    open(false);
                    return;
                }
                MenuScreen.goBack();
                return;

            default:
                MenuScreen.goBack();
        }
    }

    public void onCommitText(int id, boolean success, String text) throws Exception
    {
        switch (id)
        {
            case 177:
                // contact data refused at registration: the new one is sent with the form again
                if (success)
                {
                    // The address changes only on success. Cancel reopens the registration form
                    // and keeps the old address.
                    GameClient.address = text;
                    GameClient.register();
                    return;
                }
                // Always registration mode, whatever slotImages holds.
                openAccountForm(1);
                return;

            case 210:
                // no request for binding an email stands in the code
                MenuScreen.openScreen(1);
                return;

            default:
                MenuScreen.goBack();
        }
    }

    /**
     * The account form: name and password (name only for the password by mail, which has no
     * request in the code). Send logs in or registers on a thread of its own, as the text inputs
     * do; Cancel returns to the login menu.
     */
    private static final class AccountForm implements CommandListener
    {
        private final Form form = new Form("");
        /**
         * 512 is the field's maximum size. setString throws IllegalArgumentException when
         * GameClient.name is longer than that.
         */
        private final TextField nameField = new TextField("", "", 512, TextField.ANY);
        private final TextField passwordField = new TextField("", "", 512, TextField.PASSWORD);
        /**
         * commandAction compares commands by identity, so these must be the same instances as
         * selectScreen's. selectScreen must therefore exist when the form is first built.
         */
        private final Command sendCommand = GameClient.selectScreen.sendCommand;
        private final Command cancelCommand = GameClient.selectScreen.cancelCommand;
        private int mode;

        AccountForm()
        {
            this.form.addCommand(this.sendCommand);
            this.form.addCommand(this.cancelCommand);
            this.form.setCommandListener(this);
        }

        final void open(int mode)
        {
            this.mode = mode;
            // An Item can belong to only one container. Appending a field still in the form throws
            // IllegalStateException, so the form is cleared first.
            this.form.deleteAll();
            this.nameField.setString(GameClient.name);
            this.form.append(this.nameField);
            // Mode 2 asks only for the name; its Send is handled as Cancel in commandAction.
            if (mode != 2)
            {
                // The password starts empty each time; the name is refilled from GameClient.name.
                this.passwordField.setString("");
                this.form.append(this.passwordField);
            }
            // Set before the form is shown and cleared in close(), so the flag covers exactly the
            // time the form is on screen.
            GameClient.canvas.textInputOpen = true;
            GameClient.display.setCurrent(this.form);
        }

        private void close()
        {
            GameClient.canvas.textInputOpen = false;
            GameClient.display.setCurrent(GameClient.canvas);
        }

        public final void commandAction(Command c, Displayable d)
        {
            if (c == this.cancelCommand || (c == this.sendCommand && this.mode == 2))
            {
                this.close();
                // off the UI thread, as the send below: the canvas shown again pauses its scenes under
                // its own lock, while the menu's list takes the panel's lock, then the canvas's
                new Thread(new Runnable()
                {
                    public void run()
                    {
                        ChatInput.instance.open(1);
                    }
                }).start();
                return;
            }
            if (c != this.sendCommand)
            {
                return;
            }
            // The fields are read before close() hides the form.
            GameClient.name = this.nameField.getString();
            GameClient.password = this.passwordField.getString();
            // the saved password is what auto-login uses on the next start
            if (GameClient.rememberLogin)
            {
                // With rememberLogin off, savedPassword keeps whatever it held before.
                GameClient.savedPassword = GameClient.password;
            }
            this.close();
            // Copied into a final local so the thread sees the mode fixed at send time, even if
            // the form is reopened meanwhile.
            final boolean register = this.mode == 1;
            new Thread(new Runnable()
            {
                public void run()
                {
                    if (register)
                    {
                        GameClient.register();
                    }
                    else
                    {
                        GameClient.signIn((String) null);
                    }
                }
            }).start();
        }
    }
}
