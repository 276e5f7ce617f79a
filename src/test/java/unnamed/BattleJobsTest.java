package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.HeadlessGame.call;
import static unnamed.HeadlessGame.field;
import static unnamed.HeadlessGame.get;
import static unnamed.HeadlessGame.set;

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
 * Battles as a new hero fights them, from the client's own calls against the stand-in: the monster
 * (index 0 on the map) lost and won (the win from a tap on it), the tournament the server starts,
 * the resident hero (id 1; refused once by its settings), the records of the battles fought, and
 * the instant win over an outclassed monster.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleJobsTest {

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
    public void a_aMonsterBattleWithOnlyThePotionDrunkIsLostOverSeveralTurns() throws Exception {
        game(() -> call("startAttack", 0, 0));
        Object area = get("unnamed.Area", null, "current");
        assertNotNull(area);
        Object view = battleScreen();
        game(() -> invoke(view, null, "onAction8"));
        game(() -> invoke(view, null, "onAction22"));
        Object potion = ((java.util.Hashtable<?, ?>) field(field(area, "level"), "lookup")).get(Byte.valueOf((byte) 0));
        for (int i = 0; i < 50 && field(potion, "count").equals(2); i++) {
            Thread.sleep(100);
        }
        assertEquals(1, field(potion, "count"));
        Object result = awaitDialog(25);
        assertFalse((Boolean) get("unnamed.BattleScreen", null, "playerWon"));
        assertTrue(((Integer) field(area, "turnNumber")) >= 4);
        assertTrue((Boolean) field(invoke(area, null, "getUnit", 1), "dead"));
        game(() -> invoke(result, null, "onSave"));
        assertNull(get("unnamed.Area", null, "current"));
        assertEquals(0, get("unnamed.GameClient", "player", "battleState"));
    }

    @Test
    public void b_theRageAttackWinsTheBattleTheHeroGainsALevelAndTheBeatenMonsterIsGone() throws Exception {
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
        rageAttack();
        Object result = awaitDialog(24);
        assertTrue((Boolean) get("unnamed.BattleScreen", null, "playerWon"));
        game(() -> invoke(result, null, "onSave"));
        assertEquals(level + 1, get("unnamed.GameClient", "player", "level"));
        assertFalse((Boolean) field(monster, "enabled"));
        game(() -> call("startAttack", 0, 0));
        assertEquals(1300002, get("unnamed.GameClient", null, "lastResponseCode"));
        assertNull(get("unnamed.Area", null, "current"));
    }

    @Test
    public void c_theServerStartsTheTournamentAfterTheApplicationAndFleeingByTheEdgeLosesIt() throws Exception {
        Object tournament = invoke(null, "unnamed.ChatInput", "findMenu", 86);
        game(() -> invoke(tournament, null, "onCommitFlag", 171, true)); // the application (1453200), level 2 reached
        for (int i = 0; i < 150 && !get("unnamed.GameClient", "player", "battleState").equals(3); i++) {
            Thread.sleep(100);
        }
        Object area = get("unnamed.Area", null, "current");
        assertEquals("Чемпион арены", field(invoke(area, null, "getUnit", 2), "name"));
        Object view = get("unnamed.GameClient", null, "battleScreenView");
        setField(view, "touchTarget", new int[] {(Integer) field(area, "mapX") + 2, (Integer) field(area, "mapY") + 60});
        setField(view, "arrowState", 5);
        game(() -> invoke(view, null, "applyAction"));
        game(() -> invoke(get("unnamed.ChatInput", "instance", "currentMenu"), null, "onCommitFlag", 165, true));
        Object result = awaitDialog(25);
        assertEquals("Ты сбежал из боя.", get("unnamed.BattleScreen", null, "resultText"));
        game(() -> invoke(result, null, "onSave"));
    }

    @Test
    public void d_noHeroIsAttackedFromTheSafeCellsOutsideThemATappedHeroIsFoughtAfterTheConfirmWithBattleChat() throws Exception {
        walk('4', 100);
        Object list = invoke(null, "unnamed.ChatInput", "findMenu", 40);
        game(() -> invoke(list, null, "copySourceItems", 40));
        assertNull(get("unnamed.GameContext", "instance", "players"));
        game(() -> call("sell", 1));
        assertEquals(1323002, get("unnamed.GameClient", null, "lastResponseCode"));

        walk('6', 120); // out of the safe cells
        game(() -> invoke(list, null, "copySourceItems", 40));
        Object[] players = (Object[]) get("unnamed.GameContext", "instance", "players");
        assertEquals("resident", field(players[0], "name"));
        Object resident = ((java.util.List<?>) field(field(server, "world"), "heroes")).get(0);
        setField(resident, "refuseAttacks", true); // as its settings' 'refuse attacks' (1458000 flag 1) sets it
        game(() -> call("sell", field(players[0], "sortKey")));
        game(() -> invoke(get("unnamed.ChatInput", "instance", "currentMenu"), null, "onCommitFlag", 246, true));
        assertEquals(1300005, get("unnamed.GameClient", null, "lastResponseCode")); // auto-refusal
        assertNull(get("unnamed.Area", null, "current"));
        setField(resident, "refuseAttacks", false);
        mapScreen();
        game(() -> call("sell", field(players[0], "sortKey")));
        Object confirm = get("unnamed.ChatInput", "instance", "currentMenu");
        assertEquals(246, field(confirm, "menuId"));
        game(() -> invoke(confirm, null, "onCommitFlag", 246, true));
        Object view = battleScreen();
        game(() -> invoke(view, null, "onAction7"));
        Object chat = get("unnamed.GameClient", null, "loginScreen");
        for (int i = 0; i < 50 && (Boolean) field(chat, "busy"); i++) {
            Thread.sleep(50);
        }
        assertEquals(3, field(chat, "mode"));
        ((javax.microedition.lcdui.TextField) field(chat, "input")).setString("Вперёд!");
        invoke(chat, null, "commandAction", field(chat, "sendCommand"), field(chat, "form"));
        String said = "";
        for (int i = 0; i < 50 && !said.contains("fighter: Вперёд!"); i++, Thread.sleep(100)) {
            said = java.util.Arrays.toString((Object[]) get("unnamed.GameClient", null, "lines"));
        }
        assertTrue(said, said.contains("fighter: Вперёд!"));
        invoke(chat, null, "commandAction", field(chat, "exitCommand"), field(chat, "form"));
        rageAttack();
        Object won = awaitDialog(24);
        game(() -> invoke(won, null, "onSave"));
    }

    @Test
    public void e_aRecordedBattlePlaysToItsEndAndAnUnknownOneIsMissing() throws Exception {
        Object records = invoke(null, "unnamed.ChatInput", "findMenu", 64);
        game(() -> invoke(records, null, "copySourceItems", 64));
        assertEquals(4, ((Object[]) get("unnamed.PasswordRules", "game", "fights")).length);
        game(() -> invoke(records, null, "onCommitValue", 64, 2));
        assertNotNull(get("unnamed.Area", null, "current"));
        assertFalse((Boolean) get("unnamed.BattleScreen", null, "liveBattle"));
        Object area = null;
        for (int i = 0; i < 200 && (area = get("unnamed.Area", null, "current")) != null; i++) {
            Thread.sleep(100);
        }
        assertNull(area);
        game(() -> call("watchReplay", 99, "#99"));
        assertNull(get("unnamed.Area", null, "current"));
        assertNull(get("unnamed.BattleScreen", null, "savedStream"));
    }

    @Test
    public void f_aBattleLeftIsResumedOnEnteringTheWorldAndRejoinedAfterTheConfirmUntilItsEnd() throws Exception {
        game(() -> call("sell", 1));
        game(() -> invoke(get("unnamed.ChatInput", "instance", "currentMenu"), null, "onCommitFlag", 246, true));
        leaveBattle();
        game(() -> call("enterWorld"));
        assertNotNull(get("unnamed.Area", null, "current"));
        leaveBattle();
        game(() -> call("requestUpgrade", 1, 0, false));
        Object confirm = get("unnamed.ChatInput", "instance", "currentMenu");
        assertEquals(6, field(confirm, "menuId"));
        game(() -> invoke(confirm, null, "onCommitFlag", 6, true));
        assertNotNull(get("unnamed.Area", null, "current"));
        Object lost = awaitDialog(25);
        game(() -> invoke(lost, null, "onSave"));
        game(() -> call("resumeBattle"));
        assertNull(get("unnamed.Area", null, "current"));
    }

    @Test
    public void g_aHeroThreeLevelsAboveTheMonsterWinsAtOnce() throws Exception {
        Object world = field(server, "world");
        Object monster = java.lang.reflect.Array.get(field(world, "creatures"), 0);
        synchronized (world) { // the hero at level 4 (the monster's 1 + OUTCLASS), the monster back
            setField(((java.util.List<?>) field(world, "heroes")).get(1), "level", 4);
            ((Map<?, ?>) field(field(world, "battles"), "beaten")).clear();
            setField(monster, "enabled", true);
        }
        game(() -> call("startAttack", 0, 0));
        assertEquals(1300004, get("unnamed.GameClient", null, "lastResponseCode"));
        assertEquals(4, get("unnamed.GameClient", "player", "level"));
        assertFalse((Boolean) field(java.lang.reflect.Array.get(get("unnamed.GameClient", "enemyData", "entities"), 0), "enabled"));
        assertNull(get("unnamed.Area", null, "current"));
    }

    @Test
    public void h_theClanWarOfTheHerosClanIsJoinedThroughTheMapSync() throws Exception {
        setField(get("unnamed.GameContext", null, "clan"), "name", "Стражи"); // as the resident's profile names it
        Object clans = invoke(null, "unnamed.ChatInput", "findMenu", 81);
        game(() -> invoke(clans, null, "onCommitFlag", 113, true)); // the application (4430000)
        Object battles = field(field(server, "world"), "battles");
        synchronized (field(server, "world")) {
            invoke(battles, null, "startClanWar", "Стражи");
        }
        for (int i = 0; i < 150 && get("unnamed.Area", null, "current") == null; i++) {
            Thread.sleep(100);
        }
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

    /** Key 6 (east) or 4 (west) held on the map until the hero has walked past x; the next map sync takes it there. */
    private static void walk(char key, int x) throws Exception {
        Object canvas = mapScreen();
        invoke(canvas, null, "keyPressed", (int) key);
        for (int i = 0; i < 200 && (key == '6') == (Integer) get("unnamed.GameClient", "player", "x") < x; i++) {
            Thread.sleep(50);
        }
        invoke(canvas, null, "keyReleased", (int) key);
        Thread.sleep(2500);
    }

    /** Key 7 pressed and released: the rage attack on the only enemy. */
    private static void rageAttack() throws Exception {
        Object view = battleScreen();
        game(() -> invoke(view, null, "onAction11"));
        game(() -> invoke(view, null, "onAction25"));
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

    /** The result dialog once its page has slid in (a page closing before it goes first), within 30 s. */
    private static Object awaitDialog(int id) throws Exception {
        for (int i = 0; i < 300; i++) {
            Object menu = get("unnamed.ChatInput", "instance", "currentMenu");
            Object slide = field(field(get("unnamed.ChatInput", "instance", "panel"), "rightSlider"), "yTween");
            if (menu != null && field(menu, "menuId").equals(id) && field(slide, "current").equals(0) && field(slide, "target").equals(0)) {
                return menu;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog " + id);
    }

    /** A method of target (or a static one of cls), private and inherited ones included. */
    private static Object invoke(Object target, String cls, String name, Object... args) throws Exception {
        Class<?> c = target != null ? target.getClass()
                : Class.forName(cls, true, get("unnamed.GameClient", null, "player").getClass().getClassLoader());
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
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
