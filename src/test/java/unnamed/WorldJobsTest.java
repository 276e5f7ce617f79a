package unnamed;

import static org.junit.Assert.assertEquals;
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

/** The world's jobs (issue 12): a new hero enters the stand-in's map and walks, uses menus and objects. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldJobsTest {

    private static StandInServer server;

    @BeforeClass
    public static void enterTheWorld() throws Exception {
        server = StandInServer.start(5190, 54001);
        HeadlessGame.play();
        HeadlessGame.awaitMenu();
        set("unnamed.GameClient", "name", "walker");
        set("unnamed.GameClient", "password", "secret1");
        call("register");
        Thread.sleep(1500);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.close();
    }

    private static Object client(String name) throws Exception {
        return get("unnamed.GameClient", null, name);
    }

    private static int heroX() throws Exception {
        return ((Integer) field(client("player"), "x")).intValue();
    }

    /** Holds a key of the phone for ms, through the game canvas as the device hands it on. */
    private static void key(int code, long ms) throws Exception {
        Object canvas = client("canvas");
        canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, code);
        Thread.sleep(ms);
        canvas.getClass().getMethod("keyReleased", int.class).invoke(canvas, code);
        Thread.sleep(100);
    }

    @Test
    public void a_theArrowKeysWalkTheHeroAndTheMapSyncCarriesTheSteps() throws Exception {
        int x = heroX();
        key('6', 600);
        System.out.println("scene " + field(client("canvas"), "currentScene") + " x " + x + " -> " + heroX());
        assertTrue(heroX() > x);
        Thread.sleep(2500);
    }
}
