package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.HeadlessGame.call;
import static unnamed.HeadlessGame.field;
import static unnamed.HeadlessGame.get;
import static unnamed.HeadlessGame.set;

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
    public void b_aTakenNameGetsASuggestionThenTheNewHeroEntersTheWorld() throws Exception {
        set("unnamed.GameClient", "name", "resident");
        set("unnamed.GameClient", "password", "secret1");
        assertEquals(2, call("requestRegistration"));
        String suggestion = (String) get("unnamed.GameClient", null, "name");
        assertNotEquals("resident", suggestion);
        assertTrue(suggestion.startsWith("resident"));

        call("register");
        assertEquals("map0", get("unnamed.GameClient", "mapData", "mapName"));
        Object entities = get("unnamed.GameClient", "enemyData", "entities");
        assertTrue(java.lang.reflect.Array.getLength(entities) >= 2);
        assertEquals(suggestion, get("unnamed.GameClient", "player", "name"));
    }

    @Test
    public void c_aWrongPasswordIsRefusedAndTheRightOneLogsIn() throws Exception {
        set("unnamed.GameClient", "password", "wrong");
        assertEquals(3, call("requestSignIn", "test"));
        set("unnamed.GameClient", "password", "secret1");
        assertEquals(1, call("requestSignIn", "test"));
        set("unnamed.GameClient", "name", "nobody-here");
        assertEquals(2, call("requestSignIn", "test"));
    }
}
