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

    private static void setHero(String name, int value) throws Exception {
        java.lang.reflect.Field f = client("player").getClass().getField(name);
        f.setInt(client("player"), value);
    }

    /** The stand-in's record of this test's hero. */
    private static Object serverHero() throws Exception {
        Object world = field(server, "world");
        for (Object hero : (java.util.List<?>) field(world, "heroes")) {
            if ("walker".equals(field(hero, "name"))) {
                return hero;
            }
        }
        return null;
    }

    /** Puts the hero at (x, y) on the client and the stand-in alike, as if it had walked there. */
    private static void standAt(int x, int y) throws Exception {
        Object hero = serverHero();
        synchronized (field(server, "world")) {
            java.lang.reflect.Field fx = hero.getClass().getDeclaredField("x");
            java.lang.reflect.Field fy = hero.getClass().getDeclaredField("y");
            fx.setAccessible(true);
            fy.setAccessible(true);
            fx.setInt(hero, x);
            fy.setInt(hero, y);
            setHero("x", x);
            setHero("y", y);
        }
        Thread.sleep(400);
    }

    private static int menu() throws Exception {
        Object menu = get("unnamed.ChatInput", "instance", "currentMenu");
        return menu == null ? -1 : ((Integer) field(menu, "menuId")).intValue();
    }

    /** Waits up to ms for the value the supplier gives to equal expected. */
    private static void await(Object expected, java.util.concurrent.Callable<Object> value, long ms) throws Exception {
        Object v = null;
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(100)) {
            if (expected.equals(v = value.call())) {
                return;
            }
        }
        assertEquals(expected, v);
    }

    private static int cell(int c) {
        return c * 36 + 18;
    }

    @Test
    public void a_theArrowKeysWalkTheHeroTheSyncCarriesItAndTheOthersWalkToo() throws Exception {
        int x = heroX();
        key('6', 600);
        assertTrue(heroX() > x + 10);
        await(Integer.valueOf(heroX()), () -> field(serverHero(), "x"), 3000);
        java.util.Vector<?> actors = (java.util.Vector<?>) get("unnamed.MapScreen", null, "sprites");
        await(Boolean.TRUE, () -> Boolean.valueOf(actors.size() > 0), 3000);
        await("resident", () -> field(actors.elementAt(0), "label"), 5000);
        Object monster = java.lang.reflect.Array.get(get("unnamed.GameClient", "enemyData", "entities"), 0);
        await(Integer.valueOf(cell(6)), () -> field(monster, "targetX"), 9000);
    }

    @Test
    public void b_theEastEdgeLeadsToTheSecondLocationTheSouthIsBlockedBelowLevel3() throws Exception {
        standAt(cell(8), cell(5));
        standAt(cell(8), cell(7));
        Thread.sleep(1500);
        assertEquals("map0", get("unnamed.GameClient", "mapData", "mapName"));
        standAt(cell(8), cell(3));
        standAt(cell(9), cell(3));
        await("map1", () -> get("unnamed.GameClient", "mapData", "mapName"), 5000);
        assertEquals(1, field(serverHero(), "map"));
        standAt(cell(1), cell(3));
        standAt(cell(0), cell(3));
        await("map0", () -> get("unnamed.GameClient", "mapData", "mapName"), 5000);
        assertEquals(cell(8), heroX());
    }

    /** Steps on map object n (tile n, 6 on the first location) and waits for the dialog it opens. */
    private static void stepOn(int n, int dialog) throws Exception {
        standAt(cell(n), cell(5));
        standAt(cell(n), cell(6));
        await(Integer.valueOf(dialog), () -> Integer.valueOf(menu()), 5000);
    }

    private static void ok() throws Exception {
        key('5', 100);
        Thread.sleep(300);
    }

    private static Object object(int n) throws Exception {
        return java.lang.reflect.Array.get(get("unnamed.GameClient", "mapData", "objects"), n);
    }

    @Test
    public void c_steppingOnTheMapObjectsUsesEach() throws Exception {
        int gold = ((Integer) field(serverHero(), "gold")).intValue();
        stepOn(0, 185); // 401: found gold
        assertEquals(gold + 50, ((Integer) field(client("player"), "gold")).intValue());
        assertEquals(1, field(object(0), "state"));
        ok();
        stepOn(1, 190); // 402: a quest offered, its price paid
        assertEquals(gold - 50, field(serverHero(), "gold"));
        key(-7, 100); // back
        await(Integer.valueOf(-2), () -> Integer.valueOf(menu() == 190 ? -1 : -2), 2000);
        stepOn(4, 187); // 405: carried to the other bank
        ok();
        await(Integer.valueOf(cell(4)), () -> field(client("player"), "x"), 3000);
        assertEquals(cell(1), field(client("player"), "y"));
        stepOn(5, 188); // 406: the lever lays the bridge
        ok();
        await(Integer.valueOf(1), () -> field(object(5), "state"), 3000);
        stepOn(6, 185); // 407: the rubble cleared
        ok();
        stepOn(7, 185); // 408: a sign
        ok();
        stepOn(3, 186); // 404: paid entry, then the location loads again
        ok();
        await(Integer.valueOf(gold - 100), () -> field(serverHero(), "gold"), 3000);
    }
}
