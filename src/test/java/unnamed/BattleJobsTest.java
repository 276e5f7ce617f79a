package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.HeadlessGame.call;
import static unnamed.HeadlessGame.field;
import static unnamed.HeadlessGame.get;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.StandInServer;

/**
 * Battles as a new hero fights them, with the phone's keys and taps against the stand-in: the
 * monster tapped (index 0 on the map) and fought with the potion, the knife and the rage; the
 * guard that stops the hero, left unfought; the tournament the server starts, fled by letting go
 * on the arena's edge; heroes nearby (key 7) and the resident hero (id 1; refused once by its settings);
 * the records of the battles fought, a battle resumed, the instant win over an outclassed
 * creature and the clan war.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleJobsTest {

    private static final int FIRE = '5', BACK = -7;

    private static StandInServer server;

    @BeforeClass
    public static void enterWorld() throws Exception {
        server = HeadlessGame.enterWorld("fighter", "secret1");
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.close();
    }

    @Test
    public void a_theMonsterTappedIsFoughtWithThePotionTheKnifeAndTheRageToAWin() throws Throwable {
        int level = (Integer) get("unnamed.GameClient", "player", "level");
        walk('6', 200); // near enough for the map to show the monster
        Object canvas = mapScreen();
        Object monster = java.lang.reflect.Array.get(get("unnamed.GameClient", "enemyData", "entities"), 0);
        Object view = get("unnamed.GameClient", null, "fieldViewport");
        Object map = field(get("unnamed.GameClient", null, "battleScreen"), "mapWidget");
        int x = (Integer) field(monster, "x") - (Integer) field(view, "x") + (Integer) field(map, "contentX");
        int y = (Integer) field(monster, "y") - 4 - (Integer) field(view, "y") + (Integer) field(map, "contentY");
        invoke(canvas, null, "pointerPressed", x, y); // a tap on the monster where the map shows it
        invoke(canvas, null, "pointerReleased", x, y);
        battleScreen();
        Object area = get("unnamed.Area", null, "current"), own = invoke(area, null, "getUnit", 1);
        java.util.Hashtable<?, ?> slots = (java.util.Hashtable<?, ?>) field(field(area, "level"), "lookup");
        Object potion = slots.get(Byte.valueOf((byte) 0)), knife = slots.get(Byte.valueOf((byte) 1));
        Object fight = ((Map<?, ?>) field(field(field(server, "world"), "battles"), "fights")).values().iterator().next();
        key('3'); // the knife, thrown at the only enemy
        await(0, () -> field(knife, "count"));
        await(60L, () -> field(own, "energy")); // the foe's second strike
        key('1'); // the potion: a heal turn (kind 14) comes back
        await(1, () -> field(potion, "count"));
        await(true, () -> field(own, "energy").equals(field(fight, "own"))); // healed as the stand-in heals
        key('9'); // the rage attack
        awaitMenu(24);
        assertTrue((Boolean) get("unnamed.BattleScreen", null, "playerWon"));
        key(FIRE);
        await(level + 1, () -> get("unnamed.GameClient", "player", "level"));
        assertFalse((Boolean) field(monster, "enabled"));
    }

    @Test
    public void b_theGuardStopsTheHeroOffersItsBattleWithItsLevelAndTimerAndLeftUnfoughtItIsLost() throws Throwable {
        walk('4', 56);
        walk('2', 20); // up to the guard in the north-west corner: it stops the hero
        Object area = get("unnamed.Area", null, "current");
        assertEquals("guard", field(invoke(area, null, "getUnit", 2), "name"));
        assertEquals("Уровень 1", field(get("unnamed.BattleScreen", null, "battleResult"), "description"));
        assertTrue((Integer) field(get("unnamed.Notifier", null, "instance"), "counterValue") > 20); // the offer's 20 s + 10
        awaitMenu(25);
        assertTrue(((Integer) field(area, "turnNumber")) >= 4);
        assertTrue((Boolean) field(invoke(area, null, "getUnit", 1), "dead"));
        key(FIRE);
        await(0, () -> get("unnamed.GameClient", "player", "battleState"));
        assertNull(get("unnamed.Area", null, "current"));
    }

    @Test
    public void c_theServerStartsTheTournamentAfterTheApplicationAndLettingGoOnTheArenasEdgeFleesIt() throws Throwable {
        Object tournament = invoke(null, "unnamed.ChatInput", "findMenu", 86); // no menu of the client opens 86
        game(() -> invoke(tournament, null, "onCommitFlag", 171, true)); // the application (1453200), level 2 reached
        await(3, () -> get("unnamed.GameClient", "player", "battleState"));
        Object area = get("unnamed.Area", null, "current");
        assertEquals("Чемпион арены", field(invoke(area, null, "getUnit", 2), "name"));
        battleScreen();
        Object canvas = get("unnamed.GameClient", null, "canvas");
        invoke(canvas, null, "pointerPressed", 88, 100);
        invoke(canvas, null, "pointerDragged", 10, 100); // held at the screen's west edge: the arena scrolls to its own
        Thread.sleep(1500);
        invoke(canvas, null, "pointerDragged", 6, 100);
        invoke(canvas, null, "pointerReleased", 6, 100); // let go on the arena's west edge: flee
        awaitMenu(165);
        key(FIRE);
        awaitMenu(25);
        assertEquals("Ты сбежал из боя.", get("unnamed.BattleScreen", null, "resultText"));
        key(FIRE);
    }

    @Test
    public void d_heroesNearbyAreAttackedOutsideTheSafeCellsATappedHeroIsFoughtAfterTheConfirmWithBattleChat() throws Throwable {
        walk('4', 80);
        key('7'); // heroes nearby, from the safe cells
        awaitMenu(40);
        assertNull(get("unnamed.GameContext", "instance", "players")); // 'Здесь нельзя нападать'
        key(BACK);
        game(() -> call("sell", 1));
        assertEquals(1323002, get("unnamed.GameClient", null, "lastResponseCode"));

        walk('6', 130); // out of the safe cells
        key('7');
        awaitMenu(40);
        Object[] players = (Object[]) get("unnamed.GameContext", "instance", "players");
        assertEquals("resident", field(players[0], "name"));
        choose("(1)resident");
        awaitMenu(145); // 'Напасть на этого игрока?'
        key(FIRE);
        // the map keeps the hero chosen, to attack it once the hero comes near it (MapScreen.checkTriggers)
        await(1, () -> field(field(get("unnamed.GameClient", null, "battleScreen"), "directionPad"), "targetId"));

        Object resident = ((java.util.List<?>) field(field(server, "world"), "heroes")).get(0);
        setField(resident, "refuseAttacks", true); // as its settings' 'refuse attacks' (1458000 flag 1) sets it
        game(() -> call("sell", field(players[0], "sortKey")));
        awaitMenu(246);
        key(FIRE);
        await(1300005, () -> get("unnamed.GameClient", null, "lastResponseCode")); // auto-refusal
        assertNull(get("unnamed.Area", null, "current"));
        setField(resident, "refuseAttacks", false);
        mapScreen();
        game(() -> call("sell", field(players[0], "sortKey")));
        awaitMenu(246);
        key(FIRE);
        battleScreen();
        key('#'); // the battle chat
        Object chat = get("unnamed.GameClient", null, "loginScreen");
        await(3, () -> (Boolean) field(chat, "busy") ? -1 : field(chat, "mode"));
        ((javax.microedition.lcdui.TextField) field(chat, "input")).setString("Вперёд!");
        invoke(chat, null, "commandAction", field(chat, "sendCommand"), field(chat, "form"));
        await(true, () -> java.util.Arrays.toString((Object[]) get("unnamed.GameClient", null, "lines")).contains("fighter: Вперёд!"));
        invoke(chat, null, "commandAction", field(chat, "exitCommand"), field(chat, "form"));
        battleScreen();
        key('9');
        awaitMenu(24);
        key(FIRE);
    }

    @Test
    public void e_aRecordedBattleChosenInTheWorldMenuPlaysToItsEndAndAnUnknownOneIsMissing() throws Throwable {
        mapScreen();
        key(FIRE); // the game menu
        awaitMenu(0);
        choose("МИР");
        awaitMenu(36);
        choose("Записи боёв");
        awaitMenu(64);
        assertEquals(4, ((Object[]) get("unnamed.PasswordRules", "game", "fights")).length);
        choose("fighter - Чемпион арены");
        await(false, () -> get("unnamed.Area", null, "current") == null);
        assertFalse((Boolean) get("unnamed.BattleScreen", null, "liveBattle"));
        await(true, () -> get("unnamed.Area", null, "current") == null);
        game(() -> call("watchReplay", 99, "#99"));
        assertNull(get("unnamed.Area", null, "current"));
        assertNull(get("unnamed.BattleScreen", null, "savedStream"));
    }

    @Test
    public void f_aBattleLeftIsResumedOnEnteringTheWorldAndRejoinedAfterTheConfirmUntilItsEnd() throws Throwable {
        mapScreen();
        game(() -> call("sell", 1));
        awaitMenu(246);
        key(FIRE);
        leaveBattle();
        game(() -> call("enterWorld"));
        assertNotNull(get("unnamed.Area", null, "current"));
        leaveBattle();
        game(() -> call("requestUpgrade", 1, 0, false));
        awaitMenu(6);
        key(FIRE);
        battleScreen();
        awaitMenu(25);
        key(FIRE);
        await(0, () -> get("unnamed.GameClient", "player", "battleState"));
        game(() -> call("resumeBattle"));
        assertNull(get("unnamed.Area", null, "current"));
    }

    @Test
    public void g_aHeroThreeLevelsAboveTheGuardWinsAtOnceWhenItStopsTheHero() throws Throwable {
        synchronized (field(server, "world")) { // the hero at level 4 (the guard's 1 + OUTCLASS)
            setField(((java.util.List<?>) field(field(server, "world"), "heroes")).get(1), "level", 4);
        }
        walk('6', 130); // the guard's lose range away: it catches the hero again
        walk('4', 56);
        walk('2', 20);
        await(1300004, () -> get("unnamed.GameClient", null, "lastResponseCode"));
        assertEquals(4, get("unnamed.GameClient", "player", "level"));
        assertFalse((Boolean) field(java.lang.reflect.Array.get(get("unnamed.GameClient", "enemyData", "entities"), 2), "enabled"));
        assertNull(get("unnamed.Area", null, "current"));
    }

    @Test
    public void h_theClanWarOfTheHerosClanIsJoinedThroughTheMapSync() throws Throwable {
        setField(get("unnamed.GameContext", null, "clan"), "name", "Стражи"); // as the resident's profile names it
        Object clans = invoke(null, "unnamed.ChatInput", "findMenu", 81); // no menu of the client opens 81
        game(() -> invoke(clans, null, "onCommitFlag", 113, true)); // the application (4430000)
        Object battles = field(field(server, "world"), "battles");
        synchronized (field(server, "world")) {
            invoke(battles, null, "startClanWar", "Стражи");
        }
        await(false, () -> get("unnamed.Area", null, "current") == null);
        assertEquals(true, get("unnamed.GameClient", null, "reviewRequired"));
        assertEquals("Воин чужого клана", field(invoke(get("unnamed.Area", null, "current"), null, "getUnit", 2), "name"));
        leaveBattle();
    }

    /** The game left mid-battle (as quitting does): the battle's thread stopped, its arena dropped, the map shown. */
    private static void leaveBattle() throws Exception {
        invoke(null, "unnamed.BattleNetThread", "stop");
        for (int i = 0; i < 100 && get("unnamed.BattleNetThread", null, "thread") != null; i++) {
            Thread.sleep(20);
        }
        game(() -> {
            invoke(get("unnamed.GameClient", null, "battleScreen"), null, "enterScreen", true);
            return invoke(null, "unnamed.Area", "setCurrentArea", (Object) null);
        });
    }

    /** The game's canvas once the map takes input (the last result dialog slides away first). */
    private static Object mapScreen() throws Exception {
        Object canvas = get("unnamed.GameClient", null, "canvas");
        for (int i = 0; i < 100 && !(field(canvas, "lastScene").getClass().getSimpleName().equals("MapScreen") && field(canvas, "overlayScene") == null); i++) {
            Thread.sleep(50);
        }
        return canvas;
    }

    /**
     * Key 6 (east), 4 (west), 8 (south) or 2 (north) held on the map until the hero has walked to
     * the coordinate or a battle has started; the next map sync takes it there.
     */
    private static void walk(char key, int to) throws Throwable {
        Object canvas = mapScreen();
        String axis = key == '6' || key == '4' ? "x" : "y";
        boolean onward = key == '6' || key == '8';
        invoke(canvas, null, "keyPressed", (int) key);
        for (int i = 0; i < 200 && get("unnamed.Area", null, "current") == null
                && onward == (Integer) get("unnamed.GameClient", "player", axis) < to; i++) {
            Thread.sleep(50);
        }
        invoke(canvas, null, "keyReleased", (int) key);
        Thread.sleep(2500);
    }

    /** A key of the phone pressed and released, through the game canvas as the device hands it on. */
    private static void key(int code) throws Throwable {
        Object canvas = get("unnamed.GameClient", null, "canvas");
        invoke(canvas, null, "keyPressed", code);
        Thread.sleep(100);
        invoke(canvas, null, "keyReleased", code);
        Thread.sleep(300);
    }

    /** A tap on the game canvas. */
    private static void tap(int x, int y) throws Throwable {
        Object canvas = get("unnamed.GameClient", null, "canvas");
        invoke(canvas, null, "pointerPressed", x, y);
        Thread.sleep(100);
        invoke(canvas, null, "pointerReleased", x, y);
        Thread.sleep(300);
    }


    /** Key 8 pressed until the list shown highlights the row that starts with label, then FIRE on it. */
    private static void choose(String label) throws Throwable {
        for (int i = 0; i < 30; i++) {
            Object page = field(get("unnamed.ChatInput", "instance", "panel"), "current");
            if (page != null && page.getClass().getSimpleName().equals("ListPage") && (Integer) field(page, "selectedIndex") >= 0
                    && ((String[]) field(page, "itemLabels"))[(Integer) field(page, "selectedIndex")].contains(label)) {
                key(FIRE);
                return;
            }
            key('8');
        }
        throw new AssertionError("no row " + label);
    }

    /** The menu or dialog once its page has slid in (a page closing before it goes first), within 30 s. */
    private static void awaitMenu(int id) throws Exception {
        for (int i = 0; i < 300; i++) {
            Object menu = get("unnamed.ChatInput", "instance", "currentMenu");
            Object slide = field(field(get("unnamed.ChatInput", "instance", "panel"), "rightSlider"), "yTween");
            if (menu != null && field(menu, "menuId").equals(id) && field(slide, "current").equals(0) && field(slide, "target").equals(0)
                    && !(Boolean) invoke(menu, null, "isBusy")) {
                Thread.sleep(300);
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no menu " + id);
    }

    /** Waits up to 20 s for the value to be expected. */
    private static void await(Object expected, Callable<Object> value) throws Exception {
        Object seen = null;
        for (int i = 0; i < 200 && !expected.equals(seen = value.call()); i++) {
            Thread.sleep(100);
        }
        assertEquals(expected, seen);
    }

    /** The battle screen once the game's input goes to it (keys pressed before are dropped). */
    private static Object battleScreen() throws Exception {
        Object view = get("unnamed.GameClient", null, "battleScreenView");
        Object canvas = get("unnamed.GameClient", null, "canvas");
        for (int i = 0; i < 100; i++) {
            game(() -> null);
            if (field(canvas, "lastScene") == view && field(canvas, "overlayScene") == null) {
                break;
            }
            Thread.sleep(50);
        }
        return view;
    }

    /**
     * Runs a step of the player between two frames of the game's thread, as the game runs its input
     * (that thread takes the canvas's input queue lock at the start of each frame; where it waits
     * for the lock elsewhere, the lock is let go so that the frame goes on).
     */
    private static Object game(Callable<Object> step) throws Exception {
        Object lock = field(get("unnamed.GameClient", null, "canvas"), "queueLock");
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(2)) {
            synchronized (lock) {
                for (int i = 0; i < 20; i++, Thread.sleep(5)) {
                    String at = waitingAt();
                    if (at.equals("updateScenes")) {
                        return step.call();
                    } else if (at.length() > 0) {
                        break;
                    }
                }
            }
        }
        throw new AssertionError("the game's thread runs no frames");
    }

    /** The method where the game's thread waits for a lock, or "". */
    private static String waitingAt() {
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            StackTraceElement[] stack = t.getValue();
            for (int i = 0; i < stack.length; i++) {
                if (stack[i].getMethodName().equals("runFrame") && t.getKey().getState() == Thread.State.BLOCKED) {
                    return stack[0].getMethodName();
                }
            }
        }
        return "";
    }

    /**
     * A method of target (or a static one of cls), private and inherited ones included, through a
     * method handle (reflection's generated accessors do not load in the MIDlet's class loader).
     */
    private static Object invoke(Object target, String cls, String name, Object... args) throws Exception {
        Class<?> c = target != null ? target.getClass() : HeadlessGame.type(cls);
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    MethodHandle h = MethodHandles.lookup().unreflect(m);
                    try {
                        return (target == null ? h : h.bindTo(target)).invokeWithArguments(args);
                    } catch (Exception | Error e) {
                        throw e;
                    } catch (Throwable e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static void setField(Object target, String name, Object value) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }
}
