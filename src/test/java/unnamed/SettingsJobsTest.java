package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.HeadlessGame.field;
import static unnamed.HeadlessGame.get;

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
 * Settings and system jobs in MicroEmulator's headless host against the stand-in: a
 * new hero enters the world, then works the settings menu 71, opened from the game menu, with the
 * keys and the soft keys as SocialJobsTest's user does.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsJobsTest {

    /**
     * The tests run in name order on one hero and one server, and each builds on what the earlier
     * ones left. c expects b's password, e the auto-login a turned off, and f the password b set.
     */
    private static StandInServer server;
    private static Object midlet;

    @BeforeClass
    public static void enterWorld() throws Throwable {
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
        settings("Миникарта");
        await(() -> field(player, "sound").equals(false));
        SocialJobsTest.toMap();
        await(() -> field(get("unnamed.GameClient", null, "battleScreen"), "minimapVisible").equals(false));
        settings("Миникарта");
        SocialJobsTest.toMap();
        await(() -> field(get("unnamed.GameClient", null, "battleScreen"), "minimapVisible").equals(true));

        settings("Компас");
        SocialJobsTest.shown(236);
        SocialJobsTest.choose("Только значки");
        await(() -> field(player, "flags").equals(2));

        settings("Авто-вход");
        await(() -> get("unnamed.GameClient", null, "autoLogin").equals(false)); // saved: the next start (e) asks
    }

    @Test
    public void b_aNewPasswordIsConfirmedSavedAndNeededAtTheNextLogIn() throws Exception {
        settings("Сменить пароль");
        SocialJobsTest.type("second2");
        SocialJobsTest.shown(133);
        SocialJobsTest.answer(true);
        await(() -> get("unnamed.GameClient", null, "savedPassword").equals("second2")); // needed at the next log in (f)
    }

    @Test
    public void c_aPasswordWithASpaceTheWrongLengthOrNoDigitIsRefusedBeforeSending() throws Exception {
        assertEquals(6, get("unnamed.GameClient", null, "minPasswordLength"));
        assertEquals(16, get("unnamed.GameClient", null, "maxPasswordLength"));
        settings("Сменить пароль");
        // These are refused in turn for a space, for 5 letters under the minimum of 6, for 18 over
        // the maximum of 16, and for no digit. Each one leaves menu 131 shown.
        String[] refused = {"third 3", "thrd3", "third3third3third3", "thirdthird"};
        for (String password : refused) {
            SocialJobsTest.type(password);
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

        // The width is awaited and the height is then read at once, as the viewport takes the new
        // size after this callback returns.
        run(canvas, "sizeChanged", 200, 300);
        await(() -> get("unnamed.GameClient", "viewport", "width").equals(200));
        assertEquals(300, get("unnamed.GameClient", "viewport", "height"));
        assertEquals(200, get("unnamed.GameClient", null, "savedWidth"));
    }

    @Test
    public void e_theRendererFallbackAndAutoLoginOffAreKeptForTheNextStart() throws Throwable {
        run(midlet, "unsupportedTextureSize"); // the platform's callback: stage 2 and the Canvas renderer saved
        // Output from before the restart is skipped, so the request found must come from the new
        // start.
        int from = HeadlessGame.printed().length();
        HeadlessGame.restart(-1); // quit, started again and PLAY
        // The restart makes a new MIDlet; g waits for the emulator to move away from this one.
        midlet = get("unnamed.GameClient", null, "midlet");
        assertTrue(HeadlessGame.printed().indexOf("request 1000000 (26 bytes)", from) > 0); // stage 2: the data downloaded anew, not taken from the cache
        assertEquals(false, get("unnamed.GameClient", null, "autoLogin")); // (a): no auto-login, the login menu
        SocialJobsTest.shown(1);
    }

    @Test
    public void f_theLoginMenuLogsInWithTheNewPasswordLogOutWarnsThenLeavesTheWorldAndTheKeepAliveGoesOutWhileTheMapSyncWaits() throws Throwable {
        HeadlessGame.account("Продолжить игру", null, "first1"); // the old password (b): 'Неверный пароль', the form again
        HeadlessGame.send(null, "second2");
        SocialJobsTest.await(() -> get("unnamed.GlobalMapThread", "instance", "paused").equals(false));
        settings("Выход из игры");
        SocialJobsTest.shown(134);
        SocialJobsTest.answer(true);
        SocialJobsTest.shown(1);
        assertEquals(true, get("unnamed.GlobalMapThread", "instance", "paused"));
        int from = HeadlessGame.printed().length();
        SocialJobsTest.await(() -> HeadlessGame.printed().indexOf("request 6700000", from) > 0); // after 8 s without a request
    }

    @Test
    public void g_exitGameInTheLoginMenuQuitsTheMidlet() throws Exception {
        SocialJobsTest.choose("Завершить игру");
        SocialJobsTest.shown(169);
        SocialJobsTest.answer(true);
        assertEquals(null, get("Base.FeastOfWar", null, "gprs"));
        await(() -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    /** The row of the settings, item 5 of the game menu that FIRE opens on the map. */
    private static void settings(String row) throws Exception {
        SocialJobsTest.open("НАСТРОЙКИ", row);
    }

    private static Object menu() throws Exception {
        return get("unnamed.ChatInput", "instance", "currentMenu");
    }

    /** Calls a public method of the game's object as the platform does (the MIDlet's and the canvas's callbacks). */
    static Object run(Object target, String name, Object... args) throws Exception {
        // This takes the first public method, inherited ones included, with the name and the
        // argument count. Parameter types are not compared, so overloads with one count pick
        // whichever getMethods lists first. Boxed ints unbox on invoke.
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static void await(Callable<Boolean> condition) throws Exception {
        // This polls up to 100 times, 100 ms apart, about 10 s. The condition is called once more
        // for the assertion, so one that turns true only then still passes.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.call());
    }
}
