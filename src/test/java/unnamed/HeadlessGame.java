package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless host, as a user would: OK on the notice, then PLAY.
 * MicroEmulator loads the game's classes in its own class loader, so the game's state is read and
 * its code called by reflection through that loader.
 */
final class HeadlessGame {

    private static ClassLoader game;

    static void play() throws Exception {
        press(startForm(), "playCommand");
    }

    /** Starts the MIDlet and answers OK on its notice: the start form's listener, with PLAY and SETTINGS. */
    static Object startForm() throws Exception {
        return startForm(null);
    }

    /**
     * startForm with the phone's record stores of the game run before (records), which the host's
     * new emulator would start empty: a phone keeps them when the game quits.
     */
    private static Object startForm(RecordStoreManager records) throws Exception {
        MIDlet old = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--propertiesjad", "feastofwar.jad", "Base.FeastOfWar"});
        MIDlet midlet = null;
        for (int i = 0; i < 200 && ((midlet = MIDletBridge.getCurrentMIDlet()) == null || midlet == old
                || !midlet.getClass().getName().equals("Base.FeastOfWar")); i++) {
            Thread.sleep(100);
        }
        if (records != null) {
            ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(records);
        }
        game = midlet.getClass().getClassLoader();
        Object listener = null;
        for (int i = 0; i < 200 && (listener = get("Base.FeastOfWar", null, "gprs")) == null; i++) {
            Thread.sleep(100);
        }
        press(listener, "okCommand");
        return listener;
    }

    /**
     * Starts the stand-in server in-process and the MIDlet, and registers a new hero that enters the
     * world through the login menu's 'Начать игру', the hero menu and the account form.
     */
    static stubs.StandInServer enterWorld(String name, String password) throws Throwable {
        stubs.StandInServer server = stubs.StandInServer.start(5190, 54001);
        play();
        awaitMenu();
        account("Начать игру", name, password);
        awaitMap();
        return server;
    }

    /** Waits, up to 30 s, until the world is entered and the map takes the keys. */
    static void awaitMap() throws Exception {
        Object canvas = get("unnamed.GameClient", null, "canvas");
        for (int i = 0; i < 300 && !(field(canvas, "lastScene") != null
                && "MapScreen".equals(field(canvas, "lastScene").getClass().getSimpleName())
                && field(canvas, "overlayScene") == null); i++) {
            Thread.sleep(100);
        }
    }

    /**
     * The game quit by the phone's exit (FeastOfWar.externalExitEvent) and started again in the
     * host: OK on the notice, then PLAY (control < 0) or the start settings with a touch control
     * chosen (its place in the list) saved. Returns true once the game has logged in by itself
     * (auto-login), false once it shows the login menu.
     */
    static boolean restart(int control) throws Throwable {
        MIDlet old = MIDletBridge.getCurrentMIDlet();
        RecordStoreManager records = MIDletBridge.getRecordStoreManager();
        old.getClass().getMethod("externalExitEvent").invoke(old);
        Object form = startForm(records);
        if (control < 0) {
            press(form, "playCommand");
        } else {
            press(form, "settingsCommand");
            ((ChoiceGroup) field(form, "heroControl")).setSelectedIndex(control, true);
            press(form, "saveCommand");
        }
        for (int i = 0; i < 600; i++, Thread.sleep(100)) {
            if (get("unnamed.GameClient", null, "loggedIn").equals(true)) {
                return true;
            }
            if (get("unnamed.ChatInput", "instance", "currentMenu") != null && menuId() == 1) {
                return false;
            }
        }
        return false;
    }

    /**
     * The game started again (restart); unless it logs in by itself (auto-login), 'Продолжить игру'
     * in the login menu and the hero's name and password sent.
     */
    static void startAgain(String name, String password, int control) throws Throwable {
        if (!restart(control)) {
            account("Продолжить игру", name, password);
        }
    }

    private static StringBuffer printed;

    /** What is printed from the first call on: the stand-in prints each request it answers and each error report. */
    static synchronized StringBuffer printed() {
        if (printed == null) {
            printed = new StringBuffer(" ");
            PrintStream console = System.out;
            System.setOut(new PrintStream(new OutputStream() {
                @Override
                public void write(int b) {
                    console.write(b);
                    printed.append((char) b);
                }
            }, true));
        }
        return printed;
    }

    /** The menu the client shows last, once it shows one within a minute. */
    static Object awaitMenu() throws Exception {
        Object menu = null;
        for (int i = 0; i < 600 && (menu = get("unnamed.ChatInput", "instance", "currentMenu")) == null; i++) {
            Thread.sleep(100);
        }
        return menu;
    }

    static void press(Object listener, String command) throws Exception {
        Method action = listener.getClass().getMethod("commandAction", Command.class, Displayable.class);
        action.setAccessible(true);
        action.invoke(listener, field(listener, command), field(listener, "form"));
    }

    /** A class of the game, as its class loader holds it. */
    static Class<?> type(String cls) throws Exception {
        return Class.forName(cls, true, game);
    }

    /** A static field of the game, or a field of the object a static field holds (null while it holds none). */
    static Object get(String cls, String holder, String name) throws Exception {
        Object target = null;
        Class<?> c = Class.forName(cls, true, game);
        if (holder != null) {
            target = c.getField(holder).get(null);
            if (target == null) {
                return null;
            }
            c = target.getClass();
        }
        return field(c, target, name);
    }

    static Object field(Object target, String name) throws Exception {
        return field(target.getClass(), target, name);
    }

    private static Object field(Class<?> c, Object target, String name) throws Exception {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                // declared further up
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** The phone's keys as the canvas takes them: FIRE, the arrows 8 and 6, the left (yes) and right (no) soft keys. */
    static final int FIRE = '5', DOWN = '8', RIGHT = '6', YES = -6, NO = -7;

    static int menuId() throws Throwable {
        return (Integer) field(get("unnamed.ChatInput", "instance", "currentMenu"), "menuId");
    }

    static Object page() throws Throwable {
        return field(get("unnamed.ChatInput", "instance", "panel"), "current");
    }

    static List<String> rows() throws Throwable {
        awaitPage();
        return Arrays.asList((String[]) field(page(), "itemLabels"));
    }

    /** From the map, FIRE opens the game menu; then each row named is chosen in turn. */
    static void menu(String... path) throws Throwable {
        for (int i = 0; i < 10 && get("unnamed.GameClient", "canvas", "overlayScene") != null; i++) {
            key(NO);
        }
        key(FIRE);
        for (String row : path) {
            choose(row);
        }
    }

    static void awaitMenu(int id) throws Throwable {
        for (int i = 0; i < 100 && (menuId() != id || page() == null); i++) { // the menu and its page shown
            Thread.sleep(100);
        }
        assertEquals(id, menuId());
        awaitPage();
    }

    /** A key of the phone pressed and released on the game canvas, once the shown page takes keys. */
    static void key(int code) throws Throwable {
        awaitPage();
        Object canvas = get("unnamed.GameClient", null, "canvas");
        invoke(canvas, "keyPressed", code);
        invoke(canvas, "keyReleased", code);
        Thread.sleep(150);
        awaitPage();
    }

    /** Waits while a page slides or waits to be shown, a request runs or queued input is not yet handled. */
    static void awaitPage() throws Exception {
        Object panel = get("unnamed.ChatInput", "instance", "panel");
        Object canvas = get("unnamed.GameClient", null, "canvas");
        for (int i = 0; i < 200; i++) {
            Object slide = field(field(panel, "leftSlider"), "yTween");
            if (field(panel, "pending") == null && ((Vector<?>) field(panel, "eventQueue")).isEmpty()
                    && ((Vector<?>) field(canvas, "eventQueue")).isEmpty() && field(canvas, "busy").equals(false)
                    && field(slide, "current").equals(field(slide, "target"))) {
                return;
            }
            Thread.sleep(50);
        }
    }

    /**
     * Calls a method of the game through a method handle: Method.invoke, called often, makes the JVM generate an
     * accessor class that MicroEmulator's class loader cannot load.
     */
    static Object invoke(Object target, String name, Object... args) throws Throwable {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    Object[] all = new Object[args.length + 1];
                    all[0] = target;
                    System.arraycopy(args, 0, all, 1, args.length);
                    return MethodHandles.lookup().unreflect(m).invokeWithArguments(all);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Steps down the list shown to the row (its text, or its end after an icon or a count), then FIRE. */
    static void choose(String row) throws Throwable {
        highlight(row);
        key(FIRE);
    }

    static void highlight(String row) throws Throwable {
        List<String> rows = rows();
        for (int n = 0; n <= rows.size(); n++) {
            int at = (Integer) field(page(), "selectedIndex");
            if (at >= 0 && rows.get(at).endsWith(row)) {
                return;
            }
            key(DOWN);
        }
        throw new AssertionError(row + " not in " + rows);
    }

    /**
     * A row of the login menu chosen with the keys ('Начать игру' goes on through the first row of the
     * hero menu), then the account form sent with the name and password typed.
     */
    static void account(String row, String name, String password) throws Throwable {
        awaitMenu(1);
        choose(row);
        if ("Начать игру".equals(row)) {
            awaitMenu(2);
            key(FIRE);
        }
        send(name, password);
    }

    /** The account form, once the display shows it, sent with the name (null: the one it shows) and password typed. */
    static void send(String name, String password) throws Throwable {
        Object form = null;
        for (int i = 0; i < 100 && !((form = get("unnamed.ShopScreen", null, "accountForm")) != null
                && field(form, "form") == ((Display) get("unnamed.GameClient", null, "display")).getCurrent()); i++) {
            Thread.sleep(100);
        }
        if (name != null) {
            ((TextField) field(form, "nameField")).setString(name);
        }
        ((TextField) field(form, "passwordField")).setString(password);
        press(form, "sendCommand");
    }
}
