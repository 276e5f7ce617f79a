package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.HeadlessGame.field;
import static unnamed.HeadlessGame.get;
import static unnamed.HeadlessGame.printed;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.StandInServer;

/**
 * The world's jobs: a new hero enters the stand-in's map and walks with the keys, then,
 * with the finger control chosen in the start settings, taps its way to the map objects, the
 * location edges and the monster, and uses the menus.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldJobsTest {

    private static StandInServer server;

    @BeforeClass
    public static void enterTheWorld() throws Throwable {
        server = HeadlessGame.enterWorld("walker", "secret1");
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

    private static int heroY() throws Throwable {
        return ((Integer) field(client("player"), "y")).intValue();
    }

    /** Holds a key of the phone for ms, through the game canvas as the device hands it on. */
    private static void key(int code, long ms) throws Throwable {
        Object canvas = client("canvas");
        invoke(canvas, "keyPressed", code);
        Thread.sleep(ms);
        invoke(canvas, "keyReleased", code);
        Thread.sleep(100);
    }

    /** Whether the map takes the input: no menu, dialog or loading screen over it. */
    private static boolean onMap() throws Throwable {
        return field(get("unnamed.ChatInput", "instance", "panel"), "current") == null && field(client("canvas"), "overlayScene") == null
                && "MapScreen".equals(field(client("canvas"), "lastScene").getClass().getSimpleName());
    }

    /**
     * Key 2, 4, 6 or 8 held on the map until the hero has walked to the coordinate or a dialog has
     * opened; a dialog takes the key's release, so the hero walks on after it until the key is
     * pressed and released again.
     */
    private static void walk(char key, int to) throws Throwable {
        String axis = key == '6' || key == '4' ? "x" : "y";
        boolean onward = key == '6' || key == '8';
        invoke(client("canvas"), "keyPressed", (int) key);
        for (int i = 0; i < 500 && onMap() && onward == ((Integer) field(client("player"), axis)).intValue() < to; i++) {
            Thread.sleep(20);
        }
        invoke(client("canvas"), "keyReleased", (int) key);
    }

    /**
     * A tap on cell (col, row) in the finger control: the hero walks there (using the location's
     * edge there) and stops on an object it reaches, whose dialog opens.
     */
    private static void go(int col, int row) throws Throwable {
        await(Boolean.TRUE, () -> Boolean.valueOf(onMap()), 3000);
        String map = mapName();
        tapMap(cell(col), cell(row));
        await(Boolean.TRUE, () -> Boolean.valueOf(!onMap() || !map.equals(mapName()) || heroX() == cell(col) && heroY() == cell(row)), 15000);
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

    private static int menu() throws Throwable {
        Object menu = get("unnamed.ChatInput", "instance", "currentMenu");
        return menu == null ? -1 : ((Integer) field(menu, "menuId")).intValue();
    }

    /** Waits up to ms for the value the supplier gives to equal expected. */
    private static void await(Object expected, Value value, long ms) throws Throwable {
        Object v = null;
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(50)) {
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

    private static String mapName() throws Throwable {
        return (String) get("unnamed.GameClient", "mapData", "mapName");
    }

    @Test
    public void a_theArrowKeysWalkTheHeroTheSyncCarriesItAndTheOthersWalkToo() throws Throwable {
        int x = heroX();
        walk('4', cell(0)); // west along row 2 to the first column
        assertTrue(heroX() < x - 36);
        await(Boolean.TRUE, () -> Boolean.valueOf(field(serverHero(), "x").equals(Integer.valueOf(heroX()))), 3000);
        java.util.Vector<?> actors = (java.util.Vector<?>) get("unnamed.MapScreen", null, "sprites");
        await(Boolean.TRUE, () -> Boolean.valueOf(actors.size() > 0), 3000);
        await("resident", () -> field(actors.elementAt(0), "label"), 5000);
        Object monster = java.lang.reflect.Array.get(get("unnamed.GameClient", "enemyData", "entities"), 0);
        await(Integer.valueOf(cell(6)), () -> field(monster, "targetX"), 9000);
        Object npc = java.lang.reflect.Array.get(get("unnamed.GameClient", "enemyData", "entities"), 1);
        await(Boolean.TRUE, () -> field(npc, "showingBubble"), 9000); // the NPC greets on its walk
    }

    @Test
    public void b_keyEightWalksOnto401ItsGoldIsFoundTheHeroWalksOnAfterTheDialogToTheSouthEdgeBlockedBelowLevel3() throws Throwable {
        int gold = ((Integer) field(serverHero(), "gold")).intValue();
        int from = printed().length();
        walk('8', cell(7)); // south down the first column: 401 (row 6) stops the walk with its dialog
        shown(185); // found gold
        assertEquals(gold + 50, ((Integer) field(client("player"), "gold")).intValue());
        assertEquals(1, field(object(0), "state"));
        ok(); // the key's release went to the dialog: the hero walks on into the last row, the south edge
        await(Boolean.TRUE, () -> Boolean.valueOf(printed().indexOf("request 6100000 (16 bytes) -> reply 6100002", from) > 0), 5000);
        key('8', 100); // pressed and released again: the hero stops
        Thread.sleep(300); // the release handled
        int y = heroY();
        Thread.sleep(500);
        assertEquals(y, heroY());
        assertEquals("map0", mapName()); // 'Проход заблокирован'
        assertEquals(0, field(serverHero(), "map"));
    }

    /** Taps the map where x, y of the map show. */
    private static void tapMap(int x, int y) throws Throwable {
        Object view = client("fieldViewport");
        String at = "";
        for (int i = 0; i < 30 && !at.equals(at = field(view, "x") + "," + field(view, "y")); i++) {
            Thread.sleep(100); // the camera settles on the hero
        }
        Object map = field(client("battleScreen"), "mapWidget");
        x -= ((Integer) field(view, "x")).intValue();
        y -= ((Integer) field(view, "y")).intValue();
        assertTrue(x + "," + y + " off the screen", x >= 0 && y >= 0 && x < ((Integer) field(view, "width")).intValue()
                && y < ((Integer) field(view, "height")).intValue());
        x += ((Integer) field(map, "contentX")).intValue();
        y += ((Integer) field(map, "contentY")).intValue();
        invoke(client("canvas"), "pointerPressed", x, y);
        invoke(client("canvas"), "pointerReleased", x, y);
    }

    @Test
    public void c_thePointerWalksTheHeroInEachControlModeChosenInTheStartSettings() throws Throwable {
        int[] modes = {4, 0, 1, 2, 3}; // the control of each place in the start settings' list
        for (int control : new int[] {1, 3, 4, 2, 0}) { // the finger control last
            HeadlessGame.startAgain("walker", "secret1", control);
            HeadlessGame.awaitMap();
            assertEquals(modes[control], client("layoutMode"));
            Thread.sleep(600); // the camera settles on the hero
            int y = heroY();
            if (control == 0) {
                go(0, y / 36 - 1); // a tap on the cell above
            } else { // dragged up from the joystick (the left or right one) or the hero
                Object screen = client("battleScreen"), view = client("fieldViewport");
                Object widget = field(screen, control == 3 || control == 4 ? "cursorWidget" : "mapWidget");
                int px = control == 3 || control == 4 ? ((Integer) field(widget, "contentX")).intValue() + ((Integer) field(widget, "contentWidth")).intValue() / 2
                        : heroX() - ((Integer) field(view, "x")).intValue() + ((Integer) field(widget, "contentX")).intValue();
                int py = control == 3 || control == 4 ? ((Integer) field(widget, "contentY")).intValue() + ((Integer) field(widget, "contentHeight")).intValue() / 2
                        : y - ((Integer) field(view, "y")).intValue() + ((Integer) field(widget, "contentY")).intValue();
                Object canvas = client("canvas");
                invoke(canvas, "pointerPressed", px, py);
                Thread.sleep(100);
                invoke(canvas, "pointerDragged", px, py - 40);
                Thread.sleep(700);
                invoke(canvas, "pointerReleased", px, py - 40);
            }
            await(Boolean.TRUE, () -> Boolean.valueOf(heroY() < y - 10), 3000);
        }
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

    private static Object dialog(String name) throws Throwable {
        return field(get("unnamed.ChatInput", "instance", "currentMenu"), name);
    }

    @Test
    public void d_aTapOn402TakesItsQuestAndOn403ItsRewardForGoldAHeroShortOfItIsToldWhatItLacks() throws Throwable {
        int gold = ((Integer) field(serverHero(), "gold")).intValue();
        go(1, 6); // 402: a quest offered, its price paid
        shown(190);
        assertEquals(gold - 100, field(serverHero(), "gold"));
        key('5', 100); // its rewards
        shown(191);
        key(-7, 100);
        shown(190);
        key(-7, 100); // back to the game
        await(Boolean.FALSE, WorldJobsTest::busy, 2000);
        serverGold(150);
        await(Integer.valueOf(150), () -> field(client("player"), "gold"), 4000);
        go(2, 6); // 403 (4140312): 200 gold, the crystals to exchange for it offered
        shown(223);
        assertTrue((String) dialog("pendingMessage"), ((String) dialog("pendingMessage")).contains("нужно еще 50"));
        key(-7, 100);
        await(Boolean.FALSE, WorldJobsTest::busy, 3000);
        serverGold(500);
        await(Integer.valueOf(500), () -> field(client("player"), "gold"), 4000);
        go(2, 5); // off the object and on again
        go(2, 6); // 4140311: the offer
        shown(189);
        ok(); // 4140320: taken
        await(Integer.valueOf(300), () -> field(client("player"), "gold"), 3000);
    }

    /** Taps the middle of a HUD widget. */
    private static void tap(Object widget) throws Throwable {
        int x = ((Integer) field(widget, "contentX")).intValue() + ((Integer) field(widget, "contentWidth")).intValue() / 2;
        int y = ((Integer) field(widget, "contentY")).intValue() + ((Integer) field(widget, "contentHeight")).intValue() / 2;
        invoke(client("canvas"), "pointerPressed", x, y);
        invoke(client("canvas"), "pointerReleased", x, y);
    }

    @Test
    public void e_theCompassSetToAlwaysShowsTheTrackedQuestAndATapListsIt() throws Throwable {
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

    /**
     * From the second location, row 6 at its west edge: the first location (the stand-in puts the
     * hero on its last column, on the row it left from, row 6: the elder's cell).
     */
    private static void back() throws Throwable {
        go(1, 6);
        await(Integer.valueOf(cell(6)), () -> field(serverHero(), "y"), 3000);
        go(0, 6);
        await("map0", WorldJobsTest::mapName, 5000);
    }

    @Test
    public void f_404PaysTheEntryIntoTheSecondLocationTheWestEdgeLeadsBackOntoTheQuestsPlaceTheEastEdgeToTheSecondAgain() throws Throwable {
        int gold = ((Integer) field(serverHero(), "gold")).intValue();
        go(3, 6); // 404: paid entry into the second location
        shown(186);
        ok();
        await("map1", WorldJobsTest::mapName, 5000);
        assertEquals(1, field(serverHero(), "map"));
        assertEquals(gold - 50, field(serverHero(), "gold"));
        Object quest = ((java.util.Vector<?>) get("unnamed.GameState", "instance", "quests")).elementAt(0);
        back(); // its west edge: back to the first location, on the 409 of the quest's place (the elder)
        shown(185);
        ok();
        // the map sync counts the visit on the stand-in, whose quest state (event 21) follows
        await(Boolean.FALSE, () -> Boolean.valueOf(quest == ((java.util.Vector<?>) get("unnamed.GameState", "instance", "quests")).elementAt(0)), 3000);
        go(9, 6); // the east edge
        await("map1", WorldJobsTest::mapName, 5000);
        back();
        assertEquals(cell(8), heroX());
        shown(185);
        ok();
    }

    @Test
    public void g_theSignsTheLeverAndTheFerryAreUsedTheFerryCarriesTheHeroAcross() throws Throwable {
        go(7, 6); // 408: a sign
        shown(185);
        ok();
        go(6, 6); // 407: the rubble cleared
        shown(185);
        ok();
        go(5, 6); // 406: the lever lays the bridge
        shown(188);
        ok();
        await(Integer.valueOf(1), () -> field(object(5), "state"), 3000);
        go(4, 6); // 405: carried to the other bank
        shown(187);
        ok();
        await(Integer.valueOf(cell(4)), () -> field(client("player"), "x"), 3000);
        assertEquals(cell(1), field(client("player"), "y"));
        Thread.sleep(2500); // the map syncs leave it there
        assertEquals(cell(1), field(client("player"), "y"));
        assertEquals(cell(1), field(serverHero(), "y"));
    }

    private static Object resident() throws Throwable {
        return ((java.util.Vector<?>) get("unnamed.MapScreen", null, "sprites")).elementAt(0);
    }

    @Test
    public void h_anotherHeroIsSeenWhereItWalksAndStandsAndATapOnItOpensItsProfile() throws Throwable {
        for (int i = 0; i < 8; i++, Thread.sleep(400)) { // the resident paces between cells 5 and 6 of row 2
            assertEquals(cell(2), field(resident(), "posY"));
            int x = ((Integer) field(resident(), "posX")).intValue();
            assertTrue("resident at " + x, x >= cell(5) && x <= cell(6));
        }
        await(Boolean.TRUE, () -> Boolean.valueOf(field(resident(), "posX").equals(Integer.valueOf(cell(5)))), 4000); // where it stands
        tapMap(cell(5), cell(2) - 10);
        shown(63); // 4630000: the resident's profile, whose 'Attack' challenges it
        assertEquals("resident", field(get("unnamed.ProfileScreen", "instance", "profile"), "name"));
        key(-7, 100); // back to the game
        await(Boolean.FALSE, WorldJobsTest::busy, 3000);
    }

    @Test
    public void i_fireOpensTheGameMenuItsWorldMenuTheWorldMapAndBackReturnsTheDigitKeysAndHudTooAct() throws Throwable {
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
    public void j_theTakenQuestIsListedAndHandedInAtTheWellForItsRewardAndALevel() throws Throwable {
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
        assertEquals("Весть старосте", ((String[]) dialog("labels"))[0]);
        key(-7, 100);
        shown(4);
        key(-7, 100);
        shown(0);
        key(-7, 100);
        await(Boolean.FALSE, WorldJobsTest::busy, 3000);
        int gold = ((Integer) field(serverHero(), "gold")).intValue();
        go(2, 4); // 409, the well: the quest handed in
        shown(195);
        assertEquals(gold + 200, field(serverHero(), "gold"));
        ok();
        await(Integer.valueOf(2), () -> field(client("player"), "level"), 3000); // level up (event 7)
        await(Boolean.TRUE, () -> Boolean.valueOf(menu() == 226 || menu() == 227), 3000); // rate the game (event 22)
        Thread.sleep(3000); // the prompt takes no answer for its first 3 s
        key('5', 100);
        await(Boolean.FALSE, WorldJobsTest::busy, 3000);
        go(3, 3); // off the object, which offers itself again to a hero that stays 10 s (a tap above it is one on it)
    }

    @Test
    public void k_theCrystalsEventOfTheMapSyncGivesTheHeroItsCrystals() throws Throwable {
        serverEvent(2, new byte[] {0, 0, 0, 42});
        await(Integer.valueOf(42), () -> field(client("player"), "crystals"), 4000);
    }

    private static Object battle(String name) throws Throwable {
        return get("unnamed.BattleScreen", null, name);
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
        serverSet("gold", gold);
    }

    private static void serverSet(String name, int value) throws Throwable {
        synchronized (field(server, "world")) {
            java.lang.reflect.Field f = serverHero().getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.setInt(serverHero(), value);
        }
    }

    /** The ban id the phone keeps (its first record store), or -1. */
    private static long banId() throws Throwable {
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("rqWPBnn_56", false);
        try {
            return new java.io.DataInputStream(new java.io.ByteArrayInputStream(store.getRecord(1))).readLong();
        } finally {
            store.closeRecordStore();
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void n_theMapSyncsEventsReloadTheHeroAndShowTheirPromptsNoticesAndFlags() throws Throwable {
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
        assertEquals(77L, banId());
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
    public void l_aHeroTheServerHasElsewhereIsPutThereOnItsNextStep() throws Throwable {
        serverSet("x", cell(8)); // farther than a second's walk from where the hero stands, (3, 3)
        serverSet("y", cell(3));
        key('4', 300); // the next step (1400000) is put back there (1400113)
        await(Boolean.TRUE, () -> Boolean.valueOf(heroX() == cell(8) && heroY() == cell(3)), 4000);
    }

    @Test
    public void m_aTapOnTheMonsterWalksTheHeroToItAndAsksForABattleWithIt() throws Throwable {
        int from = printed().length();
        go(8, 1); // the monster object (type 0) stands on cell (8, 1)
        await(Boolean.TRUE, () -> Boolean.valueOf(printed().indexOf("request 1300000", from) > 0), 3000);
        assertEquals(1, battle("battleType")); // a map object: the monster's
        assertEquals(9, battle("targetUnitId"));
    }
}
