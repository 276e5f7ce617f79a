package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.HeadlessGame.field;
import static unnamed.HeadlessGame.get;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.StandInServer;

/** The MIDlet in MicroEmulator's headless host against the stand-in server started in-process. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StandInSessionTest {

    private static StandInServer server;

    @BeforeClass
    public static void startGame() throws Exception {
        // The server must be listening before play starts, because the first test checks that play
        // has connected and loaded its data.
        server = StandInServer.start(5190, 54001);
        HeadlessGame.play();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.close();
    }

    @Test
    public void a_playConnectsLoadsTheDataAndShowsTheLoginMenu() throws Exception {
        assertEquals(1, field(HeadlessGame.awaitMenu(), "menuId"));
    }

    @Test
    public void b_theAccountFormIsCancelledAnUnknownNameAndAWrongPasswordAreRefused() throws Throwable {
        HeadlessGame.awaitMenu(1);
        HeadlessGame.choose("Продолжить игру");
        cancel(accountForm()); // back to the login menu
        HeadlessGame.account("Продолжить игру", "nobody-here", "secret1"); // 'Неверное имя': the login menu again
        Thread.sleep(1000);
        HeadlessGame.awaitMenu(1);
        // An unknown name is refused back to the game canvas rather than to the form.
        assertEquals(get("unnamed.GameClient", null, "canvas"), ((Display) get("unnamed.GameClient", null, "display")).getCurrent());
        HeadlessGame.account("Продолжить игру", "resident", "wrong"); // 'Неверный пароль': the form again
        Object form = accountForm();
        // Polls for up to 50 × 100 ms, about 5 s, for the form to come back after the wrong
        // password; the assertion below fails if it never does.
        for (int i = 0; i < 50 && ((Display) get("unnamed.GameClient", null, "display")).getCurrent() != field(form, "form"); i++) {
            Thread.sleep(100);
        }
        assertEquals(field(form, "form"), ((Display) get("unnamed.GameClient", null, "display")).getCurrent());
        cancel(form);
    }

    @Test
    public void c_aTakenNameGetsASuggestionInTheFormAgainThenTheNewHeroEntersTheWorld() throws Throwable {
        HeadlessGame.account("Начать игру", "resident", "secret1"); // 1100012: the name is taken
        TextField name = (TextField) field(accountForm(), "nameField");
        // Waits up to about 10 s until the name field no longer holds the taken name, which means
        // the suggestion has been filled in.
        for (int i = 0; i < 100 && "resident".equals(name.getString()); i++) {
            Thread.sleep(100);
        }
        HeadlessGame.send(null, "secret1"); // the form again, with a name suggested
        for (int i = 0; i < 100 && !"map0".equals(get("unnamed.GameClient", "mapData", "mapName")); i++) {
            Thread.sleep(100);
        }
        assertEquals("map0", get("unnamed.GameClient", "mapData", "mapName"));
        String suggestion = (String) get("unnamed.GameClient", "player", "name");
        // The suggested name must differ from the taken name yet start with it.
        assertNotEquals("resident", suggestion);
        assertTrue(suggestion.startsWith("resident"));
    }

    /** Cancel on the account form: the login menu shows again (opened on a thread of its own). */
    private static void cancel(Object form) throws Throwable {
        HeadlessGame.press(form, "cancelCommand");
        // The pause gives the menu time to open on its own thread before awaitMenu checks for id
        // 1.
        Thread.sleep(500);
        HeadlessGame.awaitMenu(1);
    }

    private static Object accountForm() throws Exception {
        Object form = null;
        // Returns null if the form has not appeared within about 5 s.
        for (int i = 0; i < 50 && (form = get("unnamed.ShopScreen", null, "accountForm")) == null; i++) {
            Thread.sleep(100);
        }
        return form;
    }
}
