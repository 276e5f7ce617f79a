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
    public static void enterTheWorld() throws Throwable {
        server = StandInServer.start(5190, 54001);
        HeadlessGame.play();
        HeadlessGame.awaitMenu();
        Thread.sleep(1000);
        set("unnamed.GameClient", "name", "walker");
        set("unnamed.GameClient", "password", "secret1");
        call("register");
        Thread.sleep(1500);
    }

    @AfterClass
    public static void stopServer() throws Throwable {
        server.close();
    }

    private static Object client(String name) throws Throwable {
        return get("unnamed.GameClient", null, name);
    }

    private static int heroX() throws Throwable {
        return ((Integer) field(client("player"), "x")).intValue();
    }

    /** Holds a key of the phone for ms, through the game canvas as the device hands it on. */
    private static void key(int code, long ms) throws Throwable {
        Object canvas = client("canvas");
        invoke(canvas, "keyPressed", code);
        Thread.sleep(ms);
        invoke(canvas, "keyReleased", code);
        Thread.sleep(100);
    }

    private static void setHero(String name, int value) throws Throwable {
        java.lang.reflect.Field f = client("player").getClass().getField(name);
        f.setInt(client("player"), value);
    }

    /** The stand-in's record of this test's hero. */
    private static Object serverHero() throws Throwable {
        Object world = field(server, "world");
        for (Object hero : (java.util.List<?>) field(world, "heroes")) {
            if ("walker".equals(field(hero, "name"))) {
                return hero;
            }
        }
        return null;
    }

    /** Puts the hero at (x, y) on the client and the stand-in alike, as if it had walked there. */
    private static void standAt(int x, int y) throws Throwable {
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

    private static int menu() throws Throwable {
        Object menu = get("unnamed.ChatInput", "instance", "currentMenu");
        return menu == null ? -1 : ((Integer) field(menu, "menuId")).intValue();
    }

    /** Waits up to ms for the value the supplier gives to equal expected. */
    private static void await(Object expected, Value value, long ms) throws Throwable {
        Object v = null;
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(100)) {
            if (expected.equals(v = value.call())) {
                return;
            }
        }
        assertEquals(expected, v);
    }

    /** Queues a server event for this test's client (World.event), as the stand-in does when its state calls for one. */
    private static void serverEvent(int id, byte[] payload) throws Throwable {
        for (Object account : ((java.util.Map<?, ?>) field(field(server, "world"), "accounts")).values()) {
            if (field(account, "hero") == serverHero()) {
                java.lang.reflect.Method event = Class.forName("stubs.World").getDeclaredMethod("event",
                        field(account, "session").getClass(), int.class, byte[].class);
                event.setAccessible(true);
                event.invoke(null, field(account, "session"), id, payload);
            }
        }
    }

    interface Value {
        Object call() throws Throwable;
    }

    private static int cell(int c) {
        return c * 36 + 18;
    }

    @Test
    public void a_theArrowKeysWalkTheHeroTheSyncCarriesItAndTheOthersWalkToo() throws Throwable {
        int x = heroX();
        key('6', 600);
        assertTrue(heroX() > x + 10);
        await(Boolean.TRUE, () -> Boolean.valueOf(field(serverHero(), "x").equals(Integer.valueOf(heroX()))), 3000);
        java.util.Vector<?> actors = (java.util.Vector<?>) get("unnamed.MapScreen", null, "sprites");
        await(Boolean.TRUE, () -> Boolean.valueOf(actors.size() > 0), 3000);
        await("resident", () -> field(actors.elementAt(0), "label"), 5000);
        Object monster = java.lang.reflect.Array.get(get("unnamed.GameClient", "enemyData", "entities"), 0);
        await(Integer.valueOf(cell(6)), () -> field(monster, "targetX"), 9000);
        Object npc = java.lang.reflect.Array.get(get("unnamed.GameClient", "enemyData", "entities"), 1);
        await(Boolean.TRUE, () -> field(npc, "showingBubble"), 9000); // the NPC greets on its walk
    }

    private static Object resident() throws Throwable {
        return ((java.util.Vector<?>) get("unnamed.MapScreen", null, "sprites")).elementAt(0);
    }

    /** Taps the map where x, y of the map show. */
    private static void tapMap(int x, int y) throws Throwable {
        Object view = client("fieldViewport");
        Object map = field(client("battleScreen"), "mapWidget");
        x += ((Integer) field(map, "contentX")).intValue() - ((Integer) field(view, "x")).intValue();
        y += ((Integer) field(map, "contentY")).intValue() - ((Integer) field(view, "y")).intValue();
        invoke(client("canvas"), "pointerPressed", x, y);
        invoke(client("canvas"), "pointerReleased", x, y);
    }

    @Test
    public void aa_anotherHeroIsSeenWhereItWalksAndStandsAndATapOnItInFingerControlOpensItsProfile() throws Throwable {
        for (int i = 0; i < 8; i++, Thread.sleep(400)) { // the resident paces between cells 5 and 6 of row 2
            assertEquals(cell(2), field(resident(), "posY"));
            int x = ((Integer) field(resident(), "posX")).intValue();
            assertTrue("resident at " + x, x >= cell(5) && x <= cell(6));
        }
        set("unnamed.GameClient", "layoutMode", Integer.valueOf(4)); // 'Пальцем' (the start settings' touch control)
        standAt(cell(4), cell(2));
        Thread.sleep(600); // the camera settles on the hero
        tapMap(((Integer) field(resident(), "posX")).intValue(), cell(2) - 10);
        shown(63); // 4630000: the resident's profile, whose 'Attack' challenges it
        assertEquals("resident", field(get("unnamed.ProfileScreen", "instance", "profile"), "name"));
        key(-7, 100); // back to the game
        await(Boolean.FALSE, WorldJobsTest::busy, 3000);
        set("unnamed.GameClient", "layoutMode", Integer.valueOf(1));
    }

    @Test
    public void b_theEastEdgeLeadsToTheSecondLocationTheSouthIsBlockedBelowLevel3() throws Throwable {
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
    private static void stepOn(int n, int dialog) throws Throwable {
        standAt(cell(n), cell(5));
        standAt(cell(n), cell(6));
        await(Integer.valueOf(dialog), () -> Integer.valueOf(menu()), 5000);
    }

    private static void ok() throws Throwable {
        key('5', 100);
        await(Boolean.FALSE, WorldJobsTest::busy, 2000);
    }

    /** Waits for menu id to show and its page to settle (keys pressed while a page slides in are dropped). */
    private static void shown(int id) throws Throwable {
        await(Integer.valueOf(id), () -> Integer.valueOf(menu()), 3000);
        Object panel = get("unnamed.ChatInput", "instance", "panel");
        await(Integer.valueOf(2), () -> field(panel, "phase"), 3000);
        Thread.sleep(200);
    }

    private static Object busy() throws Throwable {
        Object chat = get("unnamed.ChatInput", null, "instance");
        return invoke(chat, "isBusy");
    }

    /** Calls a public method of the game through a method handle (Method.invoke fails in MicroEmulator's loader once inflated). */
    private static Object invoke(Object target, String name, Object... args) throws Throwable {
        for (java.lang.reflect.Method m : target.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                Object[] all = new Object[args.length + 1];
                all[0] = target;
                System.arraycopy(args, 0, all, 1, args.length);
                return java.lang.invoke.MethodHandles.publicLookup().unreflect(m).invokeWithArguments(all);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Object object(int n) throws Throwable {
        return java.lang.reflect.Array.get(get("unnamed.GameClient", "mapData", "objects"), n);
    }

    @Test
    public void c_steppingOnTheMapObjectsUsesEach() throws Throwable {
        int gold = ((Integer) field(serverHero(), "gold")).intValue();
        stepOn(0, 185); // 401: found gold
        assertEquals(gold + 50, ((Integer) field(client("player"), "gold")).intValue());
        assertEquals(1, field(object(0), "state"));
        ok();
        stepOn(4, 187); // 405: carried to the other bank
        ok();
        await(Integer.valueOf(cell(4)), () -> field(client("player"), "x"), 3000);
        assertEquals(cell(1), field(client("player"), "y"));
        Thread.sleep(2500); // the map syncs leave it there
        assertEquals(cell(1), field(client("player"), "y"));
        assertEquals(cell(1), field(serverHero(), "y"));
        stepOn(5, 188); // 406: the lever lays the bridge
        ok();
        await(Integer.valueOf(1), () -> field(object(5), "state"), 3000);
        stepOn(6, 185); // 407: the rubble cleared
        ok();
        stepOn(7, 185); // 408: a sign
        ok();
        stepOn(1, 190); // 402: a quest offered, its price paid
        assertEquals(gold - 50, field(serverHero(), "gold"));
        shown(190);
        key('5', 100); // its rewards
        shown(191);
        key(-7, 100);
        shown(190);
        key(-7, 100); // back to the game
        await(Boolean.FALSE, WorldJobsTest::busy, 2000);
        stepOn(3, 186); // 404: paid entry into the second location
        ok();
        await("map1", () -> get("unnamed.GameClient", "mapData", "mapName"), 5000);
        assertEquals(gold - 100, field(serverHero(), "gold"));
    }

    /** Taps the middle of a HUD widget. */
    private static void tap(Object widget) throws Throwable {
        int x = ((Integer) field(widget, "contentX")).intValue() + ((Integer) field(widget, "contentWidth")).intValue() / 2;
        int y = ((Integer) field(widget, "contentY")).intValue() + ((Integer) field(widget, "contentHeight")).intValue() / 2;
        invoke(client("canvas"), "pointerPressed", x, y);
        invoke(client("canvas"), "pointerReleased", x, y);
    }

    private static Object dialog(String name) throws Throwable {
        return field(get("unnamed.ChatInput", "instance", "currentMenu"), name);
    }

    @Test
    public void ca_the403RewardIsTakenWithTheGoldItCostsAHeroShortOfItIsToldWhatItLacks() throws Throwable {
        standAt(cell(1), cell(3)); // back to the first location
        standAt(cell(0), cell(3));
        await("map0", () -> get("unnamed.GameClient", "mapData", "mapName"), 5000);
        serverGold(150);
        await(Integer.valueOf(150), () -> field(client("player"), "gold"), 4000);
        stepOn(2, 223); // 4140312: 200 gold, the crystals to exchange for it offered
        assertTrue((String) dialog("pendingMessage"), ((String) dialog("pendingMessage")).contains("нужно еще 50"));
        key(-7, 100);
        await(Boolean.FALSE, WorldJobsTest::busy, 3000);
        serverGold(500);
        await(Integer.valueOf(500), () -> field(client("player"), "gold"), 4000);
        stepOn(2, 189); // 4140311: the offer
        ok(); // 4140320: taken
        await(Integer.valueOf(300), () -> field(client("player"), "gold"), 3000);
        standAt(cell(2), cell(5)); // off the object, which would offer it again
    }

    @Test
    public void da_theCompassSetToAlwaysShowsTheTrackedQuestAndATapListsIt() throws Throwable {
        key('5', 100); // SETTINGS > Compass > Always
        shown(0);
        for (int i = 0; i < 5; i++) {
            key('8', 100);
        }
        key('5', 100);
        shown(71);
        for (int i = 0; i < 5; i++) {
            key('8', 100);
        }
        key('5', 100);
        shown(236);
        key('5', 100);
        shown(71);
        key(-7, 100);
        shown(0);
        for (int i = 0; i < 5; i++) {
            key('2', 100); // the menu keeps its row: back to the first
        }
        key(-7, 100);
        await(Boolean.FALSE, WorldJobsTest::busy, 3000);
        Object compass = field(client("battleScreen"), "compassWidget");
        await(Boolean.TRUE, () -> field(compass, "visible"), 3000);
        tap(compass);
        shown(199);
        assertEquals(java.util.Arrays.asList("Весть старосте", "\u03690/1"), java.util.Arrays.asList((String[]) dialog("labels")));
        key(-7, 100);
        await(Boolean.FALSE, WorldJobsTest::busy, 3000);
    }

    @Test
    public void g_theCrystalsEventOfTheMapSyncGivesTheHeroItsCrystals() throws Throwable {
        serverEvent(2, new byte[] {0, 0, 0, 42});
        await(Integer.valueOf(42), () -> field(client("player"), "crystals"), 4000);
    }

    @Test
    public void d_fireOpensTheGameMenuItsWorldMenuTheWorldMapAndBackReturnsTheDigitKeysAndHudTooAct() throws Throwable {
        key('5', 100); // FIRE on the map
        shown(0);
        key('5', 100); // WORLD
        shown(36);
        key('5', 100); // Map
        shown(96);
        key(-7, 100); // back
        shown(36);
        key(-7, 100);
        shown(0);
        key(-7, 100); // back to the game
        await(Boolean.FALSE, WorldJobsTest::busy, 3000);
        key('1', 100); // the digit keys: 1 the shop, opened from the map as the HUD opens it: back returns to the game
        shown(37);
        key(-7, 100);
        await(Boolean.FALSE, WorldJobsTest::busy, 3000);
        tap(field(client("battleScreen"), "timerWidget")); // the HUD's map icon
        shown(96);
        key(-7, 100);
        shown(36);
        key(-7, 100);
        shown(0);
        key(-7, 100);
        await(Boolean.FALSE, WorldJobsTest::busy, 3000);
    }

    @Test
    public void e_theTakenQuestIsListedHandedInForItsRewardThenTheLevelIsTooLowForTheNext() throws Throwable {
        key('5', 100); // HERO > Quests
        shown(0);
        key('8', 100);
        key('8', 100);
        key('5', 100);
        shown(4);
        key('8', 100);
        key('8', 100);
        key('5', 100);
        shown(200);
        assertEquals("Весть старосте", ((String[]) field(get("unnamed.ChatInput", null, "instance"), "currentMenu").getClass()
                .getSuperclass().getDeclaredField("labels").get(get("unnamed.ChatInput", "instance", "currentMenu")))[0]);
        key(-7, 100);
        shown(4);
        key(-7, 100);
        shown(0);
        key(-7, 100);
        await(Boolean.FALSE, WorldJobsTest::busy, 3000);
        standAt(cell(1), cell(3)); // back to the first location
        standAt(cell(0), cell(3));
        await("map0", () -> get("unnamed.GameClient", "mapData", "mapName"), 5000);
        int gold = ((Integer) field(serverHero(), "gold")).intValue();
        Object quest = ((java.util.Vector<?>) get("unnamed.GameState", "instance", "quests")).elementAt(0);
        stepOn(8, 185); // 409, the elder: the quest's place visited (its zone's next quest wants level 3)
        ok();
        // the map sync counts the visit on the stand-in, whose quest state (event 21) follows
        await(Boolean.FALSE, () -> Boolean.valueOf(quest == ((java.util.Vector<?>) get("unnamed.GameState", "instance", "quests")).elementAt(0)), 3000);
        standAt(cell(2), cell(3));
        standAt(cell(2), cell(4));
        await(Integer.valueOf(195), () -> Integer.valueOf(menu()), 5000); // 409, the well: the quest handed in
        assertEquals(gold + 200, field(serverHero(), "gold"));
        ok();
        await(Integer.valueOf(2), () -> field(client("player"), "level"), 3000); // level up (event 7)
        await(Boolean.TRUE, () -> Boolean.valueOf(menu() == 226 || menu() == 227), 3000); // rate the game (event 22)
        Thread.sleep(3000); // the prompt takes no answer for its first 3 s
        key('5', 100);
        await(Boolean.FALSE, WorldJobsTest::busy, 3000);
        standAt(cell(8), cell(4));
        stepOn(8, 185); // nothing to hand in, and the next quest wants level 3
        ok();
        stepOn(1, 185); // 402 again: the quest was taken
        ok();
        stepOn(2, 189); // 403: a level-2 hero is offered the reward free
        ok();
    }

    @Test
    public void f_thePointerWalksTheHeroInEachControlMode() throws Throwable {
        Object canvas = client("canvas");
        Object view = client("fieldViewport");
        Object screen = client("battleScreen");
        for (int mode = 0; mode <= 4; mode++) {
            set("unnamed.GameClient", "layoutMode", Integer.valueOf(mode));
            if (mode == 4) { // the map finds paths for taps only if loaded in this mode: the server's restart reloads it
                serverEvent(3, new byte[0]);
                await(Boolean.TRUE, () -> Boolean.valueOf(get("unnamed.GameClient", "mapData", "renderer") != null), 5000);
            }
            standAt(cell(1), cell(2));
            Thread.sleep(600); // the camera settles on the hero
            Object field = field(screen, mode == 2 || mode == 3 ? "cursorWidget" : "mapWidget");
            int x = mode == 2 || mode == 3 ? ((Integer) field(field, "contentX")).intValue() + ((Integer) field(field, "contentWidth")).intValue() / 2
                    : heroX() - ((Integer) field(view, "x")).intValue() + ((Integer) field(field, "contentX")).intValue();
            int y = mode == 2 || mode == 3 ? ((Integer) field(field, "contentY")).intValue() + ((Integer) field(field, "contentHeight")).intValue() / 2
                    : cell(2) - ((Integer) field(view, "y")).intValue() + ((Integer) field(field, "contentY")).intValue();
            invoke(canvas, "pointerPressed", x + (mode == 4 ? 72 : 0), y);
            if (mode != 4) {
                Thread.sleep(100);
                invoke(canvas, "pointerDragged", x + 40, y);
                Thread.sleep(700);
            }
            invoke(canvas, "pointerReleased", x + (mode == 4 ? 72 : 40), y);
            final int start = cell(1);
            await(Boolean.TRUE, () -> Boolean.valueOf(heroX() > start + 10), 3000);
        }
        set("unnamed.GameClient", "layoutMode", Integer.valueOf(1));
    }

    @Test
    public void h_theKeepAliveGoesOutWhileTheMapSyncPauses() throws Throwable {
        Object sync = get("unnamed.GlobalMapThread", null, "instance");
        invoke(sync, "pause", 3000);
        long paused = System.currentTimeMillis();
        Thread.sleep(9000);
        long last = ((Long) client("lastActivityTime")).longValue();
        invoke(sync, "resume");
        assertTrue(last - paused >= 7000); // 6700000 after 8 s without a request
    }

    @Test
    public void i_aHeroThatJumpsIsPutBackWhereTheServerHasIt() throws Throwable {
        int x = ((Integer) field(serverHero(), "x")).intValue();
        setHero("x", x + 5 * 36); // farther than a second's walk
        await(Integer.valueOf(x), () -> field(client("player"), "x"), 4000); // 1400113
    }

    /** What the stand-in prints (each request it answers), from the first call on. */
    private static final StringBuffer printed = new StringBuffer();

    private static int printedFrom() {
        if (printed.length() == 0) {
            System.setOut(new java.io.PrintStream(new java.io.FilterOutputStream(System.out) {
                @Override
                public void write(int b) throws java.io.IOException {
                    super.write(b);
                    printed.append((char) b);
                }
            }, true));
            printed.append(' ');
        }
        return printed.length();
    }

    private static Object battle(String name) throws Throwable {
        return get("unnamed.BattleScreen", null, name);
    }

    @Test
    public void j_theGuardStopsTheHeroThatComesUpAndTheGameAsksToFightIt() throws Throwable {
        int from = printedFrom();
        standAt(cell(1), cell(1));
        standAt(cell(1), cell(0)); // within the catch range the constants give (Entity.catchRangeSq)
        await(Boolean.TRUE, () -> Boolean.valueOf(printed.indexOf("request 1300000", from) > 0), 3000);
        Thread.sleep(500);
        standAt(cell(1), cell(1));
        assertEquals(-1, printed.indexOf("request 1300000", printed.indexOf("request 1300000", from) + 1)); // once
        assertEquals(0, battle("battleType")); // a creature of the map: the guard
        assertEquals(2, battle("targetUnitId"));
        await(Integer.valueOf(25), () -> Integer.valueOf(menu()), 20000); // the guard's battle, left unfought, is lost
        Thread.sleep(1000);
        key(53, 100); // OK on the result
        await(Integer.valueOf(0), () -> field(client("player"), "battleState"), 5000);
    }

    private static byte[] payload(Object... values) throws Throwable {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
        for (Object v : values) {
            if (v instanceof String) {
                out.writeUTF((String) v);
            } else if (v instanceof Byte) {
                out.writeByte(((Byte) v).intValue());
            } else if (v instanceof Long) {
                out.writeLong(((Long) v).longValue());
            } else if (v instanceof Boolean) {
                out.writeBoolean(((Boolean) v).booleanValue());
            } else {
                out.writeInt(((Integer) v).intValue());
            }
        }
        return bytes.toByteArray();
    }

    private static void serverGold(int gold) throws Throwable {
        synchronized (field(server, "world")) {
            java.lang.reflect.Field f = serverHero().getClass().getDeclaredField("gold");
            f.setAccessible(true);
            f.setInt(serverHero(), gold);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void l_theMapSyncsEventsReloadTheHeroAndShowTheirPromptsNoticesAndFlags() throws Throwable {
        int gold = ((Integer) field(serverHero(), "gold")).intValue();
        serverGold(gold - 7); // paid with no state in the answer: 6 reloads the hero
        await(Integer.valueOf(gold - 7), () -> field(client("player"), "gold"), 4000);
        serverGold(gold + 30); // a lot sold: 100 tells the sum and reloads the hero
        await(Integer.valueOf(gold + 30), () -> field(client("player"), "gold"), 4000);
        serverEvent(14, payload(Byte.valueOf((byte) 1), 5000, "Перерыв между боями: 5 с."));
        await(Integer.valueOf(5000), () -> field(client("player"), "cooldown"), 4000);
        assertEquals((byte) 1, field(client("player"), "faction"));
        serverEvent(18, payload(Long.valueOf(77L))); // the ban id kept on the phone
        await(Integer.valueOf(3), () -> field(client("worldMap"), "mode"), 4000);
        assertEquals(77L, call("readBanId"));
        synchronized (field(server, "world")) { // another hero speaks in the general chat: 8 blinks its HUD icon
            ((java.util.List<String>) field(field(server, "world"), "chat")).add("resident: Привет!");
        }
        await(Boolean.TRUE, () -> ((boolean[]) field(client("battleScreen"), "animActive"))[0], 8000);
        serverEvent(5, payload("Подарок дня", 500)); // a timed window
        await(Integer.valueOf(175), () -> Integer.valueOf(menu()), 4000);
        serverEvent(12, payload("Ж")); // the rest prompt
        await(Integer.valueOf(178), () -> Integer.valueOf(menu()), 4000);
        serverEvent(13, payload("resident")); // the squad invite
        await(Integer.valueOf(166), () -> Integer.valueOf(menu()), 4000);
    }

    @Test
    public void k_steppingOnTheMonsterAsksForABattleWithIt() throws Throwable {
        int from = printedFrom();
        standAt(cell(8), cell(2)); // the monster object (type 0) stands on cell (8, 1)
        standAt(cell(8), cell(1));
        await(Boolean.TRUE, () -> Boolean.valueOf(printed.indexOf("request 1300000", from) > 0), 3000);
        assertEquals(1, battle("battleType")); // a map object: the monster's
        assertEquals(9, battle("targetUnitId"));
    }
}
