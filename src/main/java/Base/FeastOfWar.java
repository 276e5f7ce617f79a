/*
 * Entry point of the MIDlet, which runs a form-based startup dialog before handing the display to
 * the game canvas. The constructor puts the display and this MIDlet into GameClient's static
 * fields. The first startApp reads platform properties, creates the canvas, and builds one
 * anonymous CommandListener that owns a single Form. That listener moves the user from a notice,
 * to a welcome text, to either the settings screen or a memory check, and then starts the game.
 * pauseApp and startApp together save and restore the canvas pause flag, and quit resets every
 * static here so a fresh startApp rebuilds the whole flow.
 */
package Base;

import com.welvoto.framework.NativePaymentBundle;

import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.BattleNetThread;
import unnamed.ChatInput;
import unnamed.CrystalShop;
import unnamed.GameCanvas;
import unnamed.GameClient;
import unnamed.GameUtil;
import unnamed.Notifier;
import unnamed.PerfLog;
import unnamed.RenderThread;
import unnamed.Settings;
import unnamed.ShopScreen;
import unnamed.ThreadedCanvas;
import unnamed.GlobalMapThread;

/**
 * Most state lives in static fields shared with GameClient, so only one instance of this MIDlet is
 * expected to drive the game at a time.
 */
public class FeastOfWar extends MIDlet {

    /**
     * Each of the three microedition property values below is filled in by the first startApp only
     * when the property exists; otherwise it stays null.
     */
    public static String platform = null;
    public static String profiles = null;

    public static String configuration = null;

    /**
     * Never assigned in the code shown here, so it keeps its null default unless other code sets
     * it.
     */
    public static String codeBaseUrl = null;

    /**
     * Makes the one-time setup in startApp run once; quit clears it so the setup can run again.
     */
    private static boolean started = false;
    /**
     * Re-entry guard for startGame: once it is set, later startGame calls return at once until
     * quit clears it.
     */
    private static boolean busy = false;

    // 0 = not paused yet, 1 = canvas was paused before pauseApp, 2 = it was not
    private static int pausedState = 0;

    /**
     * Holds the startup dialog's listener; a non-null value also tells startApp that the dialog
     * already exists and the call is a resume.
     */
    public static CommandListener gprs = null;

    /**
     * Must run before startApp, because the listener's initializer shows its form through
     * GameClient.display and the game code reaches this MIDlet through GameClient.midlet.
     */
    public FeastOfWar() {
        Display d = Display.getDisplay(this);
        GameClient.display = d;
        GameClient.midlet = this;
        // Registers this MIDlet as the payment listener on the Settings singleton; its public
        // callback methods below are the entry points for such events.
        Settings.getInstance().setPaymentListener(this);
    }

    /**
     * Stores main data with two fixed arguments through GameClient; what they mean is defined
     * there.
     */
    public void unsupportedTextureSize() {
        GameClient.saveMainData(2, 1);
    }

    /**
     * A null payload is dropped without a message; only a failed hand-off to ShopScreen shows a
     * notice to the user.
     */
    public void onIncomeImagePick(byte[] data, String fileName, int callbackId) {
        if (data == null) {
            return;
        }
        // Passes the callback id through unchanged so ShopScreen can match the image to the
        // request that asked for it.
        try {
            ShopScreen.handleImage(callbackId, data, fileName, null, "", null);
        } catch (java.io.IOException e) {
            Notifier.instance.showMessage("\u041e\u0448\u0438\u0431\u043a\u0430");
        }
    }


    /**
     * Outside exit requests go through the same full shutdown as the dialog's exit command.
     */
    public void externalExitEvent() {
        quit();
    }

    /**
     * Keeps the array reference for the crystal shop to read later; a null array is stored as
     * given.
     */
    public void onNativePaymentsBundlesIncome(NativePaymentBundle[] bundles) {
        CrystalShop.bundles = bundles;
    }

    /**
     * Runs both at launch and on every resume; only the first branch is limited to one run per
     * launch.
     */
    public void startApp() {
        if (started == false) {
            started = true;
            try {
                // Each property is read on its own, and a missing one leaves its field unchanged;
                // any exception is printed and the remaining setup continues.
                java.lang.String platformVal = System.getProperty("microedition.platform");
                if (platformVal != null) {
                    platform = platformVal;
                }
                java.lang.String profilesVal = System.getProperty("microedition.profiles");
                if (profilesVal != null) {
                    profiles = profilesVal;
                }
                java.lang.String configVal = System.getProperty("microedition.configuration");
                if (configVal != null) {
                    configuration = configVal;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                this.getAppProperty("not-android-flag");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // The canvas is built only if none exists yet, and the Notifier is started along with
            // it, so its drawing always has a canvas to draw over.
            if (GameClient.canvas == null) {
                GameClient.canvas = new GameCanvas();
                Notifier.instance.start(); // its messages and countdown, drawn over the canvas
            }
        }
        // After a pause, restores the canvas paused flag to its value before pauseApp forced it
        // on: state 1 gives true, state 2 gives false, and 0 means no pause has been recorded.
        if (pausedState != 0) {
            GameClient.canvas.paused = (pausedState == 1);
        }
        // Creating the listener also shows its form, and the method then returns early, so the
        // unfreeze at the end of startApp happens only on a resume.
        if (gprs == null) {
            gprs = new CommandListener() {
                public Command exitCommand = new Command("\u0412\u044b\u0439\u0442\u0438", 7, 1);
                public Command okCommand = new Command("OK", 4, 1);
                // saveCommand has the same label and type as okCommand, but commandAction compares
                // by reference, so the two still lead to different branches.
                public Command saveCommand = new Command("OK", 4, 1);
                public Command noCommand = new Command("\u041d\u0435\u0442", 8, 1);
                public Command yesCommand = new Command("\u0414\u0430", 2, 1);
                public Command nextCommand = new Command("\u0414\u0430\u043b\u0435\u0435", 7, 1);
                public Command ignoreCommand = new Command("\u0418\u0433\u043d\u043e\u0440", 4, 1);
                public Command playCommand = new Command("\u0418\u0413\u0420\u0410\u0422\u042c", 7, 1);
                public Command settingsCommand = new Command("\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438", 4, 1);
                // Starts true and means ready: commandAction clears it while a command is being
                // handled and sets it again after, so a command that arrives meanwhile is dropped.
                public boolean commandBusy = true;
                // One form is reused for every screen of the dialog; each screen first clears it
                // through resetForm or deleteAll.
                public Form form;
                public StringItem messageItem;
                public ChoiceGroup menuAnimation;
                public TextField menuRowSize;
                public TextField bottomRowSize;
                public ChoiceGroup heroControl;
                public ChoiceGroup renderChoice;
                public ChoiceGroup heroesLevel;
                public ChoiceGroup decorationsLevel;
                public ChoiceGroup monstersLevel;
                public ChoiceGroup landscapeLevel;
                public ChoiceGroup showAuras;
                public ChoiceGroup cacheType;
                public ChoiceGroup useGraphicsMemory;
                public ChoiceGroup drawSplash;
                public ChoiceGroup notWorking;
                {
                    // Field initializers and instance blocks run in the order they are written, so
                    // all commands exist before the next block adds them to the form.
                    menuAnimation = new ChoiceGroup("\u0410\u043d\u0438\u043c\u0430\u0446\u0438\u044f \u043c\u0435\u043d\u044e:", 1);
                    menuRowSize = new TextField("\u0420\u0430\u0437\u043c\u0435\u0440 \u0441\u0442\u0440\u043e\u043a \u043c\u0435\u043d\u044e (0-9):", "0", 3, 2);
                    bottomRowSize = new TextField("\u0420\u0430\u0437\u043c\u0435\u0440 \u043d\u0438\u0436\u043d\u0435\u0439 \u0441\u0442\u0440\u043e\u043a\u0438 (0-9):", "0", 3, 2);
                    heroControl = new ChoiceGroup("\u0422\u0430\u0447 \u0443\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u0438\u0435 \u0433\u0435\u0440\u043e\u0435\u043c:", 1);
                    // Stays null unless showSettings finds both renderer modes valid; the save
                    // branch checks for null before reading it.
                    renderChoice = null;
                    heroesLevel = new ChoiceGroup("\u0413\u0435\u0440\u043e\u0438:", 1);
                    decorationsLevel = new ChoiceGroup("\u0414\u0435\u043a\u043e\u0440\u0430\u0446\u0438\u0438:", 1);
                    monstersLevel = new ChoiceGroup("\u041c\u043e\u043d\u0441\u0442\u0440\u044b:", 1);
                    landscapeLevel = new ChoiceGroup("\u041b\u0430\u043d\u0434\u0448\u0430\u0444\u0442:", 1);
                    showAuras = new ChoiceGroup("\u041e\u0442\u043e\u0431\u0440\u0430\u0436\u0430\u0442\u044c \u0430\u0443\u0440\u044b:", 1);
                    cacheType = new ChoiceGroup("\u0422\u0438\u043f \u043a\u0435\u0448\u0438\u0440\u043e\u0432\u0430\u043d\u0438\u044f (\u0443\u0441\u0442\u0430\u043d\u043e\u0432\u0438\u0442\u0435 \u0432\u0442\u043e\u0440\u043e\u0439 \u0432\u0430\u0440\u0438\u0430\u043d\u0442, \u0435\u0441\u043b\u0438 \u0442\u0435\u043b\u0435\u0444\u043e\u043d \u0437\u0430\u0433\u0440\u0443\u0436\u0430\u0435\u0442 \u0433\u0440\u0430\u0444\u0438\u043a\u0443 \u043f\u0440\u0438 \u043a\u0430\u0436\u0434\u043e\u043c \u043d\u043e\u0432\u043e\u043c \u0437\u0430\u043f\u0443\u0441\u043a\u0435 \u0438\u0433\u0440\u044b):", 1);
                    useGraphicsMemory = new ChoiceGroup("\u0418\u0441\u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u044c \u0433\u0440\u0430\u0444\u0438\u0447\u0435\u0441\u043a\u0443\u044e \u043f\u0430\u043c\u044f\u0442\u044c:", 1);
                    drawSplash = new ChoiceGroup("\u0420\u0438\u0441\u043e\u0432\u0430\u0442\u044c \u0437\u0430\u0441\u0442\u0430\u0432\u043a\u0443:", 1);
                    notWorking = new ChoiceGroup("\u0421\u043e\u0432\u0441\u0435\u043c \u043d\u0435 \u0440\u0430\u0431\u043e\u0442\u0430\u0435\u0442?", 1);
                }
                {
                    // Builds the first screen with only exit and OK and makes it current right
                    // away, so the dialog is visible as soon as startApp assigns the listener.
                    this.form = new Form("\u0421\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435");
                    this.messageItem = new StringItem("\u0412\u043d\u0438\u043c\u0430\u043d\u0438\u0435!\n", "\u041f\u041e\u0421\u041b\u0415\u0414\u041d\u0418\u0419 \u041f\u0420\u0415\u0414\u0415\u041b\nwww.game.example\n\u041d\u0430\u0447\u0430\u0432 \u0438\u0433\u0440\u0443, \u0432\u044b \u0430\u0432\u0442\u043e\u043c\u0430\u0442\u0438\u0447\u0435\u0441\u043a\u0438 \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0430\u0435\u0442\u0435 \u0441\u0432\u043e\u0451 \u0441\u043e\u0433\u043b\u0430\u0441\u0438\u0435 \u0441 \u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u044c\u0441\u043a\u0438\u043c \u0441\u043e\u0433\u043b\u0430\u0448\u0435\u043d\u0438\u0435\u043c \u0438\u0433\u0440\u044b \u0438 \u0435\u0451 \u043f\u0440\u0430\u0432\u0438\u043b\u0430\u043c\u0438. \u041e\u0437\u043d\u0430\u043a\u043e\u043c\u0438\u0442\u044c\u0441\u044f \u0441 \u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u044c\u0441\u043a\u0438\u043c \u0441\u043e\u0433\u043b\u0430\u0448\u0435\u043d\u0438\u0435\u043c \u0438 \u043f\u0440\u0430\u0432\u0438\u043b\u0430\u043c\u0438 \u043c\u043e\u0436\u043d\u043e \u043f\u043e \u0430\u0434\u0440\u0435\u0441\u0443 http://www.game.example/rules.html\n\u0414\u043b\u044f \u0438\u0433\u0440\u044b \u043d\u0435\u043e\u0431\u0445\u043e\u0434\u0438\u043c\u043e \u043f\u043e\u0441\u0442\u043e\u044f\u043d\u043d\u043e\u0435 \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435 \u043a \u0438\u043d\u0442\u0435\u0440\u043d\u0435\u0442\u0443.");
                    form.append(messageItem);
                    form.addCommand(exitCommand);
                    form.addCommand(okCommand);
                    // The anonymous object is its own listener, so every command on the form comes
                    // back to commandAction.
                    form.setCommandListener(this);
                    GameClient.display.setCurrent(form);
                }

                // Each screen starts from this: all items gone, all nine commands removed, and
                // only messageItem put back. Removing a command that is not on the form is ignored
                // by LCDUI.
                public final void resetForm() {
                    form.deleteAll();
                    form.removeCommand(this.exitCommand);
                    form.removeCommand(this.okCommand);
                    form.removeCommand(this.saveCommand);
                    form.removeCommand(this.noCommand);
                    form.removeCommand(this.yesCommand);
                    form.removeCommand(this.nextCommand);
                    form.removeCommand(this.ignoreCommand);
                    form.removeCommand(this.playCommand);
                    form.removeCommand(this.settingsCommand);
                    form.append(this.messageItem);
                    return;
                }

                // Measures the screen, loads the stored settings, then shows one control per
                // setting with the stored value selected; the save branch of commandAction reads
                // the same controls back.
                public final void showSettings() {
                    this.resetForm();
                    PerfLog.resetTimer();
                    // Cleared on every visit here, so after saving it only reports
                    // graphics-related changes made on this screen.
                    GameClient.cacheRevision = false;
                    GameClient.fontSize = 8;
                    GameClient.screenWidth = GameClient.canvas.getWidth();
                    GameClient.screenHeight = GameClient.canvas.getHeight();
                    // Clamps each side to the range 128 to 10000; for example a canvas 120 wide
                    // and 20000 high is treated as 128 by 10000.
                    if (GameClient.screenWidth < 128) {
                        GameClient.screenWidth = 128;
                    }
                    if (GameClient.screenWidth > 10000) {
                        GameClient.screenWidth = 10000;
                    }
                    if (GameClient.screenHeight < 128) {
                        GameClient.screenHeight = 128;
                    }
                    if (GameClient.screenHeight > 10000) {
                        GameClient.screenHeight = 10000;
                    }
                    // The viewport and its layout are set from the clamped size before
                    // loadMainData, so the stored values read below describe the current screen.
                    GameClient.savedWidth = GameClient.screenWidth;
                    GameClient.savedHeight = GameClient.screenHeight;
                    GameClient.viewport.setWidth(GameClient.savedWidth);
                    GameClient.viewport.setHeight(GameClient.savedHeight);
                    GameClient.layoutViewports();
                    PerfLog.setTimer(new StringBuffer().append("setSettings start").toString());
                    // Fills the GameClient fields, such as layoutMode, spriteGraphics and
                    // cacheMode, that pick the selected entries below.
                    GameClient.loadMainData();
                    PerfLog.setTimer(new StringBuffer().append("setSettings Com.LoadMainData").toString());
                    // Takes out the messageItem that resetForm put back and the two startup
                    // commands, so this screen shows only the settings controls.
                    this.form.deleteAll();
                    this.form.removeCommand(this.exitCommand);
                    this.form.removeCommand(this.okCommand);
                    PerfLog.setTimer(new StringBuffer().append("setSettings remove").toString());
                    this.form.append(new StringItem("\u041d\u0410\u0421\u0422\u0420\u041e\u0419\u041a\u0418", "\u0415\u0441\u043b\u0438 \u0438\u0433\u0440\u0430 \u043d\u0435 \u0438\u0434\u0435\u0442 \u043d\u0430 \u043c\u0430\u043a\u0441\u0438\u043c\u0430\u043b\u044c\u043d\u044b\u0445 \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0430\u0445, \u043f\u043e\u043f\u0440\u043e\u0431\u0443\u0439\u0442\u0435 \u0443\u043c\u0435\u043d\u044c\u0448\u0438\u0442\u044c \u0437\u043d\u0430\u0447\u0435\u043d\u0438\u044f \u043d\u0435\u043a\u043e\u0442\u043e\u0440\u044b\u0445 \u0438\u0437 \u043f\u0430\u0440\u0430\u043c\u0435\u0442\u0440\u043e\u0432."));
                    PerfLog.setTimer(new StringBuffer().append("setSettings append first").toString());
                    // The two text fields show the stored offsets as plain numbers; the save
                    // branch parses them back.
                    this.menuRowSize.setString(String.valueOf(GameClient.screenOffsetX));
                    this.form.append(this.menuRowSize);
                    this.bottomRowSize.setString(String.valueOf(GameClient.screenOffsetY));
                    this.form.append(this.bottomRowSize);
                    ChoiceGroup choice0 = this.heroControl;
                    choice0.append("Пальцем", null);
                    choice0.append("Виртуальный джойстик (плавающий)", null);
                    choice0.append("Направление", null);
                    choice0.append("Вирт.джойстик (слева)", null);
                    choice0.append("Вирт.джойстик (справа)", null);
                    boolean[] states0 = new boolean[] { false, false, false, false, false };
                    // stored control mode -> position in the list
                    int[] remap = new int[] { 1, 2, 3, 4, 0 };
                    // layoutMode must be 0 to 4, or this lookup throws; for example mode 4 selects
                    // list position 0, and mode 0 selects position 1.
                    int idx0 = GameClient.layoutMode;
                    states0[remap[idx0]] = true;
                    choice0.setSelectedFlags(states0);
                    this.form.append(this.heroControl);
                    Settings.getInstance();
                    // The renderer choice is offered only when the Settings singleton accepts both
                    // renderer modes 1 and 2; otherwise the current mode is kept.
                    if (Settings.isValidMode(1)) {
                        Settings.getInstance();
                        if (Settings.isValidMode(2)) {
                            this.renderChoice = new ChoiceGroup("\u0420\u0435\u043d\u0434\u0435\u0440 (\u0432\u044b\u0431\u0435\u0440\u0438\u0442\u0435 canvas \u0435\u0441\u043b\u0438 \u0447\u0430\u0442 \u043a\u0432\u0430\u0434\u0440\u0430\u0442\u0430\u043c\u0438):", 1);
                            ChoiceGroup choice1 = this.renderChoice;
                            choice1.append("Canvas(\u043d\u0430\u0434\u0435\u0436\u043d\u0435\u0435, \u043d\u043e \u043c\u0435\u0434\u043b\u0435\u043d\u043d\u0435\u0435)", null);
                            choice1.append("OpenGL(\u0431\u044b\u0441\u0442\u0440\u0435\u0435, \u043d\u043e \u0440\u0438\u0441\u043a\u043e\u0432\u0430\u043d\u043d\u043e)", null);
                            boolean[] flg = new boolean[] { false, false };
                            // Position 0 stands for mode 1 and position 1 for mode 2; if the
                            // current mode is neither, no flag is set here.
                            if (Settings.getInstance().mode == 1) {
                                flg[0] = true;
                            }
                            if (Settings.getInstance().mode == 2) {
                                flg[1] = true;
                            }
                            choice1.setSelectedFlags(flg);
                            this.form.append(this.renderChoice);
                        }
                    }
                    ChoiceGroup choice2 = this.menuAnimation;
                    choice2.append("С анимацией", null);
                    choice2.append("Без анимации", null);
                    boolean[] animStates = new boolean[] { false, false };
                    // fontMode is used directly as the position, 0 for the first entry and 1 for
                    // the second, so any other value throws here.
                    int animIdx = GameClient.fontMode;
                    animStates[animIdx] = true;
                    choice2.setSelectedFlags(animStates);
                    this.form.append(this.menuAnimation);
                    ChoiceGroup choice3 = this.heroesLevel;
                    choice3.append("Максимум", null);
                    choice3.append("Высокое", null);
                    choice3.append("Средне", null);
                    choice3.append("Низкое", null);
                    choice3.append("Минимум", null);
                    boolean[] states1 = new boolean[] { false, false, false, false, false };
                    // spriteGraphics indexes five entries (0 to 4); the three detail groups below
                    // each have two, so their stored values must be 0 or 1.
                    int idx1 = GameClient.spriteGraphics;
                    states1[idx1] = true;
                    choice3.setSelectedFlags(states1);
                    this.form.append(this.heroesLevel);
                    ChoiceGroup choice4 = this.decorationsLevel;
                    choice4.append("Максимум", null);
                    choice4.append("Средне", null);
                    boolean[] states2 = new boolean[] { false, false };
                    int idx2 = GameClient.decorGraphics;
                    states2[idx2] = true;
                    choice4.setSelectedFlags(states2);
                    this.form.append(this.decorationsLevel);
                    ChoiceGroup choice5 = this.monstersLevel;
                    choice5.append("Максимум", null);
                    choice5.append("Средне", null);
                    boolean[] states3 = new boolean[] { false, false };
                    int idx3 = GameClient.creatureGraphics;
                    states3[idx3] = true;
                    choice5.setSelectedFlags(states3);
                    this.form.append(this.monstersLevel);
                    ChoiceGroup choice6 = this.landscapeLevel;
                    choice6.append("Максимум", null);
                    choice6.append("Средне", null);
                    boolean[] states4 = new boolean[] { false, false };
                    int idx4 = GameClient.landGraphics;
                    states4[idx4] = true;
                    choice6.setSelectedFlags(states4);
                    this.form.append(this.landscapeLevel);
                    ChoiceGroup choice7 = this.showAuras;
                    choice7.append("ДА (больше памяти)", null);
                    choice7.append("НЕТ (меньше памяти)", null);
                    boolean[] states5 = new boolean[] { false, false };
                    // Position 0 means fullCreatures is true; the save branch uses the same rule,
                    // so the value round-trips.
                    int idx5 = (GameClient.fullCreatures != false) ? 0 : 1;
                    states5[idx5] = true;
                    choice7.setSelectedFlags(states5);
                    this.form.append(this.showAuras);
                    ChoiceGroup choice8 = this.cacheType;
                    choice8.append("Аппарат решает о кеше", null);
                    choice8.append("Кеш будет всегда", null);
                    choice8.append("Без кеша", null);
                    boolean[] states6 = new boolean[] { false, false, false };
                    // cacheMode is stored from 1 and list positions start at 0; for example
                    // cacheMode 3 selects position 2, and the save branch adds the 1 back.
                    int idx6 = GameClient.cacheMode - 1;
                    states6[idx6] = true;
                    choice8.setSelectedFlags(states6);
                    this.form.append(this.cacheType);
                    ChoiceGroup choice9 = this.useGraphicsMemory;
                    choice9.append("ДА (быстрота важнее)", null);
                    choice9.append("НЕТ (память важнее)", null);
                    boolean[] states7 = new boolean[] { false, false };
                    // sound true selects position 1; the same rule is reversed on save, as are the
                    // music and compactUi mappings just below.
                    int idx7 = GameClient.sound ? 1 : 0;
                    states7[idx7] = true;
                    choice9.setSelectedFlags(states7);
                    this.form.append(this.useGraphicsMemory);
                    ChoiceGroup choice10 = this.drawSplash;
                    choice10.append("ДА (больше памяти)", null);
                    choice10.append("НЕТ (меньше памяти)", null);
                    boolean[] states8 = new boolean[] { false, false };
                    int idx8 = (GameClient.music != false) ? 0 : 1;
                    states8[idx8] = true;
                    choice10.setSelectedFlags(states8);
                    this.form.append(this.drawSplash);
                    ChoiceGroup choice11 = this.notWorking;
                    choice11.append("НЕТ (если запускается)", null);
                    choice11.append("ДА (если ничего не помогает)", null);
                    boolean[] states9 = new boolean[] { false, false };
                    int idx9 = GameClient.compactUi ? 1 : 0;
                    states9[idx9] = true;
                    choice11.setSelectedFlags(states9);
                    this.form.append(this.notWorking);
                    PerfLog.setTimer(new StringBuffer().append("setSettings append other").toString());
                    // Only saveCommand is added, so leaving this screen always goes through the
                    // save branch.
                    this.form.addCommand(this.saveCommand);
                    PerfLog.setTimer(new StringBuffer().append("setSettings addCommand").toString());
                    return;
                }

                // Handles every command on the dialog form. Each branch either rebuilds the form
                // for the next screen or ends by starting the game through checkMemory, startGame
                // or the canvas start call.
                public void commandAction(Command command, Displayable displayable) {
                    if (this.commandBusy == false) {
                        return;
                    }
                    this.commandBusy = false;
                    // Exit shuts down the whole MIDlet through quit, on this screen and on every
                    // later one where exitCommand is shown.
                    if (command == this.exitCommand) {
                        quit();
                    } else if (command == this.okCommand) {
                        this.resetForm();
                        this.messageItem.setText(new StringBuffer().append("Приветствую тебя в Последнем Пределе! \n")
                            .append("Это ролевая онлайн игра для телефона, планшета, и компьютера.\n")
                            .append("Сайт игры www.game.example\n")
                            .append("Советы и подсказки на форуме forum.game.example\n")
                            .append("Для начала игры выбери ИГРАТЬ\n")
                            .append("Если игра не запускается, выбери НАСТРОЙКИ\n")
                            .append("Ярость и Удача!").toString());
                        this.form.addCommand(this.playCommand);
                        this.form.addCommand(this.settingsCommand);
                    } else if (command == this.playCommand) {
                        this.checkMemory();
                    } else if (command == this.settingsCommand) {
                        this.showSettings();
                    } else if (command == this.saveCommand) {
                        // The renderer is written only when the choice was shown; switching
                        // between modes 1 and 2 marks the cache for revision.
                        if (this.renderChoice != null) {
                            // Starts from the current mode so an unexpected selection keeps it
                            // unchanged.
                            int renderer = Settings.getInstance().mode;
                            if (this.renderChoice.getSelectedIndex() == 0) {
                                renderer = 1;
                            }
                            if (this.renderChoice.getSelectedIndex() == 1) {
                                renderer = 2;
                            }
                            if (Settings.getInstance().mode != renderer) {
                                GameClient.cacheRevision = true;
                            }
                            Settings.getInstance().setMode(renderer);
                        }

                        // These checks compare old values with the new selections, so they must
                        // come before the assignments below; only the five graphics settings mark
                        // the cache for revision.
                        if (GameClient.spriteGraphics != this.heroesLevel.getSelectedIndex()) {
                            GameClient.cacheRevision = true;
                        }
                        if (GameClient.decorGraphics != this.decorationsLevel.getSelectedIndex()) {
                            GameClient.cacheRevision = true;
                        }
                        if (GameClient.creatureGraphics != this.monstersLevel.getSelectedIndex()) {
                            GameClient.cacheRevision = true;
                        }
                        if (GameClient.landGraphics != this.landscapeLevel.getSelectedIndex()) {
                            GameClient.cacheRevision = true;
                        }
                        if (GameClient.fullCreatures != (this.showAuras.getSelectedIndex() == 0)) {
                            GameClient.cacheRevision = true;
                        }

                        // Copies every selection back into GameClient, using the reverse of the
                        // mappings showSettings applied.
                        GameClient.spriteGraphics = this.heroesLevel.getSelectedIndex();
                        GameClient.decorGraphics = this.decorationsLevel.getSelectedIndex();
                        GameClient.creatureGraphics = this.monstersLevel.getSelectedIndex();
                        GameClient.landGraphics = this.landscapeLevel.getSelectedIndex();
                        GameClient.fullCreatures = (this.showAuras.getSelectedIndex() == 0);
                        GameClient.compactUi = (this.notWorking.getSelectedIndex() == 1);
                        // Reset to 0 on every save; no control on this screen sets it.
                        GameClient.bodyGraphics = 0;
                        GameClient.cacheMode = this.cacheType.getSelectedIndex() + 1;
                        GameClient.sound = (this.useGraphicsMemory.getSelectedIndex() == 1);
                        GameClient.music = (this.drawSplash.getSelectedIndex() == 0);
                        // Empty or non-numeric text becomes 0; for example the text "x" saves
                        // screenOffsetX as 0.
                        try {
                            GameClient.screenOffsetX = Integer.parseInt(this.menuRowSize.getString());
                        } catch (NumberFormatException e) {
                            GameClient.screenOffsetX = 0;
                        }
                        try {
                            GameClient.screenOffsetY = Integer.parseInt(this.bottomRowSize.getString());
                        } catch (NumberFormatException e) {
                            GameClient.screenOffsetY = 0;
                        }
                        // Position goes straight back as fontMode, the reverse of the lookup in
                        // showSettings.
                        GameClient.fontMode = this.menuAnimation.getSelectedIndex();
                        // list position -> stored control mode
                        int[] joyControl = new int[] { 4, 0, 1, 2, 3 };
                        // Reverse of the remap table in showSettings: position 0 stores mode 4,
                        // and position 1 stores mode 0.
                        GameClient.layoutMode = joyControl[this.heroControl.getSelectedIndex()];
                        // Settings are persisted before the memory check, so they survive even if
                        // startup goes no further.
                        GameClient.saveMainData(GameClient.loadStage);
                        this.checkMemory();
                    } else if (command == this.yesCommand) {
                        GameClient.worldMap.setMode(0);
                        ((ThreadedCanvas) GameClient.canvas).start(GameClient.display);
                    } else if (command == this.noCommand) {
                        // Like the yes branch, but first resizes the viewport and rebuilds the
                        // drawing buffer and chat input, the same steps startGame takes when
                        // initGame fails.
                        GameClient.savedWidth = GameClient.screenWidth;
                        GameClient.savedHeight = GameClient.screenHeight;
                        GameClient.viewport.setWidth(GameClient.savedWidth);
                        GameClient.viewport.setHeight(GameClient.savedHeight);
                        GameClient.layoutViewports();
                        // renderer 2 is OpenGL
                        if (Settings.getInstance().mode != 2) {
                            if (!GameClient.compactUi) {
                                GameUtil.createBuffer(GameClient.viewport.width, GameClient.viewport.height);
                            } else {
                                GameUtil.createSimpleBuffer(GameClient.viewport.width, GameClient.viewport.height);
                            }
                        } else {
                            GameUtil.createSimpleBuffer(GameClient.viewport.width, GameClient.viewport.height);
                        }
                        // Resizes the chat input to the viewport just rebuilt, so its size matches
                        // the new buffer.
                        ChatInput.instance.resize(GameClient.viewport.width, GameClient.viewport.height, false);
                        GameClient.worldMap.setMode(0);
                        ((ThreadedCanvas) GameClient.canvas).start(GameClient.display);
                    } else if (command == this.ignoreCommand) {
                        // Ignore keeps the cache on: cacheMode 2 is the second cacheType option.
                        GameClient.cacheMode = 2;
                        startGame();
                    } else if (command == this.nextCommand) {
                        // Next turns the cache off: cacheMode 3 is the third cacheType option.
                        GameClient.cacheMode = 3;
                        startGame();
                    }
                    // Sets the ready flag again only after the branch has run, so a command that
                    // arrives while a branch is still running is dropped.
                    this.commandBusy = true;
                }

                // Only cacheMode 1 probes the record store; any other mode goes straight to
                // startGame.
                private void checkMemory() {
                    boolean insufficient = false;
                    // Case 1 has no break and runs on into default, where the probe result is
                    // checked.
                    switch (GameClient.cacheMode) {
                        case 1:
                            try {
                                // Opens, and creates if needed, the store with GameClient's
                                // prefix, and adds its used size to the space left to estimate
                                // what the cache can use.
                                RecordStore rs = GameClient.openStore(GameClient.getStorePrefix(), true);
                                int total = rs.getSize();
                                int available = rs.getSizeAvailable();
                                // A store of 100000 bytes with 300000 bytes free sums to 400000,
                                // below the 512000-byte limit, so the ignore and next prompt is
                                // shown instead of starting.
                                if (total + available < 512000) {
                                    insufficient = true;
                                }
                                GameClient.closeStore(rs);
                            } catch (RecordStoreException e) {
                            }
                            // fallthrough
                        default:
                            // A RecordStoreException leaves this false, so a failed probe starts
                            // the game without a prompt.
                            if (insufficient != false) {
                                this.resetForm();
                                this.messageItem.setText(new StringBuffer().append("Не удалось определить объем свободной памяти. ").append("Нажмите \"Игнор\" для дальнейшего запуска игры с кешем, ").append("или \"Далее\" для запуска без кеша. ").append("Чтобы убрать это сообщение, попробуйте включить кеш вручную, ").append("выбрав пункт \"Кеш будет всегда\" в настройках на старте игры. ").append("Если игра будет работать с ошибками, выберите опцию \"Без кеша\".").toString());
                                this.form.addCommand(this.ignoreCommand);
                                this.form.addCommand(this.nextCommand);
                                return;
                            }
                            // Reached when the probe passed, failed, or was not run.
                            startGame();
                            return;
                    }
                }

                // Starts the game once. initGame runs first, and if it reports failure the
                // viewport and buffers are rebuilt locally before the canvas is started.
                private void startGame() {
                    // The static busy flag makes a second call a no-op; nothing in this listener
                    // clears it again, only quit does.
                    if (FeastOfWar.isBusy()) {
                        return;
                    }
                    FeastOfWar.setBusy(true);
                    // The result only decides whether the buffers are rebuilt here; the canvas
                    // starts whether initGame succeeds or not.
                    boolean ok = GameClient.initGame();
                    if (!ok) {
                        GameClient.savedWidth = GameClient.screenWidth;
                        GameClient.savedHeight = GameClient.screenHeight;
                        GameClient.viewport.setWidth(GameClient.savedWidth);
                        GameClient.viewport.setHeight(GameClient.savedHeight);
                        GameClient.layoutViewports();
                        // Renderer mode 2 always gets the simple buffer; other modes get the full
                        // buffer unless compactUi is set.
                        if (Settings.getInstance().mode != 2) {
                            if (!GameClient.compactUi) {
                                GameUtil.createBuffer(GameClient.viewport.width, GameClient.viewport.height);
                            } else {
                                GameUtil.createSimpleBuffer(GameClient.viewport.width, GameClient.viewport.height);
                            }
                        } else {
                            GameUtil.createSimpleBuffer(GameClient.viewport.width, GameClient.viewport.height);
                        }
                        ChatInput.instance.resize(GameClient.viewport.width, GameClient.viewport.height, false);
                    }
                    // World map mode 0 is set before the canvas thread starts, matching the yes
                    // and no branches.
                    GameClient.worldMap.setMode(0);
                    ((ThreadedCanvas) GameClient.canvas).start(GameClient.display);
                }
            };
            // Ends the first launch here; the form shown by the listener stays current until a
            // command starts the canvas.
            return;
        }
    // Reached only on a resume, where it lifts the freeze that pauseApp put on the canvas.
    GameClient.canvas.frozen = false;
    return;
    }

    /**
     * Records whether the canvas was already paused, then pauses and freezes it, so startApp can
     * restore the old pause flag later.
     */
    public void pauseApp() {
        // Without a canvas there is nothing to pause, and pausedState keeps its old value.
        if (GameClient.canvas == null) {
            return;
        }
        // Stores 1 or 2, never 0, so the next startApp knows a pause took place.
        pausedState = (GameClient.canvas.paused != false) ? 1 : 2;
        GameClient.canvas.paused = true;
        GameClient.canvas.frozen = true;
        GameClient.canvas.pauseScenes();
        return;
    }

    /**
     * Does nothing; shutdown work is done only in quit.
     */
    public void destroyApp(boolean unconditional) {}

    /**
     * Resets every static flag in this class, stops the canvas, the two network threads and the
     * renderer, closes the socket, and then reports the MIDlet as destroyed.
     */
    public void quit() {
        Settings.getInstance();
        GameClient.isNetworkActive = false;
        GameClient.connectionFailed = false;
        // Clearing started and gprs makes a later startApp repeat the full setup and build a new
        // dialog.
        started = false;
        busy = false;
        pausedState = 0;
        gprs = null;
        // The canvas is stopped only if it was ever created.
        if (GameClient.canvas != null) {
            ((ThreadedCanvas) GameClient.canvas).stop();
        }
        // The global map and battle threads are stopped, while the render thread is only paused.
        GlobalMapThread.stop();
        BattleNetThread.stop();
        RenderThread.pause();
        // Any error while closing the socket is ignored, so notifyDestroyed is still reached.
        try {
            if (GameClient.socket != null) {
                ((Connection) GameClient.socket).close();
            }
        } catch (Exception ex2) {
            // empty
        }
        // Tells the platform this MIDlet has finished; destroyApp is not called on this path.
        this.notifyDestroyed();
        return;
    }

    /**
     * Read by startGame to refuse a second start.
     */
    public static boolean isBusy() {
        return busy;
    }

    /**
     * Returns the value it was given, so a caller can set the flag and test it in one expression.
     */
    public static boolean setBusy(boolean value) {
        busy = value;
        return value;
    }
}
