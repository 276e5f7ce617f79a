package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.HeadlessGame.call;
import static unnamed.HeadlessGame.field;
import static unnamed.HeadlessGame.get;
import static unnamed.HeadlessGame.set;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import stubs.StandInServer;

/**
 * Settings and system jobs (issue 17) in MicroEmulator's headless host against the stand-in: a
 * new hero enters the world, then works the settings menu 71 the way its list and dialog pages
 * hand on a choice (ChatInput.dispatch, MenuScreen.onError for a typed text).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsJobsTest {

    private static StandInServer server;
    private static Object midlet;

    @BeforeClass
    public static void enterWorld() throws Exception {
        server = HeadlessGame.enterWorld("settler", "first1");
        midlet = get("unnamed.GameClient", null, "midlet");
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.close();
    }

    @Test
    public void a_settingsTurnTheMinimapOffAndOnShowCompassIconsOnlyAndAutoLoginOffSaved() throws Exception {
        Object player = get("unnamed.GameClient", null, "player");
        assertEquals(true, field(player, "sound"));
        await(() -> field(get("unnamed.GameClient", null, "battleScreen"), "minimapVisible").equals(true));
        choose(71, 6);
        assertEquals(false, field(player, "sound"));
        await(() -> field(get("unnamed.GameClient", null, "battleScreen"), "minimapVisible").equals(false));
        choose(71, 6);
        await(() -> field(get("unnamed.GameClient", null, "battleScreen"), "minimapVisible").equals(true));

        choose(71, 5);
        run(get("unnamed.ChatInput", null, "instance"), "dispatch", 2);
        assertEquals(2, field(player, "flags"));

        choose(71, 10);
        assertEquals(false, get("unnamed.GameClient", null, "autoLogin"));
        set("unnamed.GameClient", "autoLogin", true);
        call("loadMainData");
        assertEquals(false, get("unnamed.GameClient", null, "autoLogin"));
    }

    @Test
    public void b_aNewPasswordIsConfirmedSavedAndNeededAtTheNextLogIn() throws Exception {
        choose(71, 11);
        type("second2");
        assertEquals(133, field(menu(), "menuId"));
        run(get("unnamed.ChatInput", null, "instance"), "dispatch", 0);
        assertEquals("second2", get("unnamed.GameClient", null, "savedPassword"));

        set("unnamed.GameClient", "password", "first1");
        assertEquals(3, call("requestSignIn", "test"));
        set("unnamed.GameClient", "password", "second2");
        assertEquals(1, call("requestSignIn", "test"));
    }

    @Test
    public void c_aPasswordWithASpaceTheWrongLengthOrNoDigitIsRefusedBeforeSending() throws Exception {
        assertEquals(6, get("unnamed.GameClient", null, "minPasswordLength"));
        assertEquals(16, get("unnamed.GameClient", null, "maxPasswordLength"));
        choose(71, 11);
        String[] refused = {"third 3", "thrd3", "third3third3third3", "thirdthird"};
        for (String password : refused) {
            type(password);
            assertEquals(password, 131, field(menu(), "menuId"));
        }
        assertEquals("second2", get("unnamed.GameClient", null, "savedPassword"));
    }

    @Test
    public void d_pauseAndResumeGoOnAndANewScreenSizeIsLaidOutAndSaved() throws Exception {
        Object canvas = get("unnamed.GameClient", null, "canvas");
        run(midlet, "pauseApp");
        assertEquals(true, field(canvas, "frozen"));
        run(midlet, "startApp");
        assertEquals(false, field(canvas, "frozen"));
        assertEquals(false, field(canvas, "paused"));

        run(canvas, "sizeChanged", 200, 300);
        await(() -> get("unnamed.GameClient", "viewport", "width").equals(200));
        assertEquals(300, get("unnamed.GameClient", "viewport", "height"));
        assertEquals(200, get("unnamed.GameClient", null, "savedWidth"));
    }

    @Test
    public void e_theRendererFallbackIsStoredForTheNextStart() throws Exception {
        set("unnamed.GameClient", "loadStage", 3);
        run(midlet, "unsupportedTextureSize");
        set("unnamed.GameClient", "loadStage", 3);
        call("loadMainData");
        assertEquals(2, get("unnamed.GameClient", null, "loadStage"));
        Object settings = run(Class.forName("unnamed.Settings", true, midlet.getClass().getClassLoader()), "get");
        assertEquals(1, field(settings, "mode"));
    }

    @Test
    public void f_logOutWarnsThenLeavesTheWorldForTheLoginMenuWhichLogsInAgain() throws Exception {
        choose(71, 12);
        assertEquals(134, field(menu(), "menuId"));
        run(get("unnamed.ChatInput", null, "instance"), "dispatch", 0);
        assertEquals(1, field(menu(), "menuId"));
        assertEquals(true, get("unnamed.GlobalMapThread", "instance", "paused"));
        call("signIn", "test");
        assertEquals(false, get("unnamed.GlobalMapThread", "instance", "paused"));
        choose(71, 12);
        run(get("unnamed.ChatInput", null, "instance"), "dispatch", 0);
        assertEquals(1, field(menu(), "menuId"));
    }

    @Test
    public void g_exitGameInTheLoginMenuQuitsTheMidlet() throws Exception {
        choose(1, 3);
        assertEquals(169, field(menu(), "menuId"));
        run(get("unnamed.ChatInput", null, "instance"), "dispatch", 0);
        assertEquals(null, get("Base.FeastOfWar", null, "gprs"));
        await(() -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    /** Opens a list menu and picks an item the way the list page hands it on. */
    private static void choose(int menuId, int item) throws Exception {
        Object chat = get("unnamed.ChatInput", null, "instance");
        run(chat, "open", menuId);
        run(chat, "dispatch", item);
    }

    /** Sends a text from the edit page open now, as its OK does. */
    private static void type(String text) throws Exception {
        run(menu(), "onError", text);
    }

    private static Object menu() throws Exception {
        return get("unnamed.ChatInput", "instance", "currentMenu");
    }

    /** Calls a method, private ones included, of an object or (target a Class) a static one. */
    static Object run(Object target, String name, Object... args) throws Exception {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target instanceof Class ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.call());
    }
}
