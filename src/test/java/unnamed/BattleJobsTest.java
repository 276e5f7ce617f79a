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

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.StandInServer;

/**
 * Battles as a new hero fights them, from the client's own calls against the stand-in: the monster
 * (index 0 on the map) lost and won, the tournament the server starts, the resident hero (id 1),
 * and the records of the battles fought.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleJobsTest {

    private static StandInServer server;

    @BeforeClass
    public static void enterWorld() throws Exception {
        server = StandInServer.start(5190, 54001);
        HeadlessGame.play();
        HeadlessGame.awaitMenu();
        set("unnamed.GameClient", "name", "fighter");
        set("unnamed.GameClient", "password", "secret1");
        call("register");
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.close();
    }

    @Test
    public void a_aMonsterBattleLeftWithoutOrdersIsLostOverSeveralTurns() throws Exception {
        call("startAttack", 0, 0);
        Object area = get("unnamed.Area", null, "current");
        assertNotNull(area);
        Object result = awaitDialog(25);
        assertFalse((Boolean) get("unnamed.BattleScreen", null, "playerWon"));
        assertTrue(((Integer) field(area, "turnNumber")) >= 4);
        assertTrue((Boolean) field(invoke(area, null, "getUnit", 1), "dead"));
        invoke(result, null, "onSave");
        assertNull(get("unnamed.Area", null, "current"));
        assertEquals(0, get("unnamed.GameClient", "player", "battleState"));
    }

    @Test
    public void b_theRageAttackWinsTheBattleTheHeroGainsALevelAndTheBeatenMonsterIsGone() throws Exception {
        int level = (Integer) get("unnamed.GameClient", "player", "level");
        call("startAttack", 0, 0);
        rageAttack();
        Object result = awaitDialog(24);
        assertTrue((Boolean) get("unnamed.BattleScreen", null, "playerWon"));
        invoke(result, null, "onSave");
        assertEquals(level + 1, get("unnamed.GameClient", "player", "level"));
        Object monster = java.lang.reflect.Array.get(get("unnamed.GameClient", "enemyData", "entities"), 0);
        assertFalse((Boolean) field(monster, "enabled"));
        call("startAttack", 0, 0);
        assertEquals(1300002, get("unnamed.GameClient", null, "lastResponseCode"));
        assertNull(get("unnamed.Area", null, "current"));
    }

    @Test
    public void c_theServerStartsTheTournamentAfterTheLevelAndFleeingByTheEdgeLosesIt() throws Exception {
        for (int i = 0; i < 150 && !get("unnamed.GameClient", "player", "battleState").equals(3); i++) {
            Thread.sleep(100);
        }
        Object area = get("unnamed.Area", null, "current");
        assertEquals("Чемпион арены", field(invoke(area, null, "getUnit", 2), "name"));
        Object view = get("unnamed.GameClient", null, "battleScreenView");
        setField(view, "touchTarget", new int[] {(Integer) field(area, "mapX") + 2, (Integer) field(area, "mapY") + 60});
        setField(view, "arrowState", 5);
        invoke(view, null, "applyAction");
        invoke(get("unnamed.ChatInput", "instance", "currentMenu"), null, "onCommitFlag", 165, true);
        Object result = awaitDialog(25);
        assertEquals("Ты сбежал из боя.", get("unnamed.BattleScreen", null, "resultText"));
        invoke(result, null, "onSave");
    }

    @Test
    public void d_noHeroIsAttackedFromTheSafeCellsOutsideThemATappedHeroIsFoughtAfterTheConfirm() throws Exception {
        Object list = invoke(null, "unnamed.ChatInput", "findMenu", 40);
        invoke(list, null, "copySourceItems", 40);
        assertNull(get("unnamed.GameContext", "instance", "players"));
        call("sell", 1);
        assertEquals(1323002, get("unnamed.GameClient", null, "lastResponseCode"));

        invoke(get("unnamed.GameClient", null, "player"), null, "setPosition", 4 * 36 + 18, 2 * 36 + 18);
        Thread.sleep(2500); // the next map sync takes the hero there
        invoke(list, null, "copySourceItems", 40);
        Object[] players = (Object[]) get("unnamed.GameContext", "instance", "players");
        assertEquals("resident", field(players[0], "name"));
        call("sell", field(players[0], "sortKey"));
        Object confirm = get("unnamed.ChatInput", "instance", "currentMenu");
        assertEquals(246, field(confirm, "menuId"));
        invoke(confirm, null, "onCommitFlag", 246, true);
        rageAttack();
        invoke(awaitDialog(24), null, "onSave");
    }

    @Test
    public void e_aRecordedBattlePlaysToItsEndAndAnUnknownOneIsMissing() throws Exception {
        Object records = invoke(null, "unnamed.ChatInput", "findMenu", 64);
        invoke(records, null, "copySourceItems", 64);
        assertEquals(4, ((Object[]) get("unnamed.PasswordRules", "game", "fights")).length);
        invoke(records, null, "onCommitValue", 64, 2);
        assertNotNull(get("unnamed.Area", null, "current"));
        assertFalse((Boolean) get("unnamed.BattleScreen", null, "liveBattle"));
        Object area = null;
        for (int i = 0; i < 200 && (area = get("unnamed.Area", null, "current")) != null; i++) {
            Thread.sleep(100);
        }
        assertNull(area);
        call("watchReplay", 99, "#99");
        assertNull(get("unnamed.Area", null, "current"));
        assertNull(get("unnamed.BattleScreen", null, "savedStream"));
    }

    /** Key 7 pressed and released: the rage attack on the only enemy. */
    private static void rageAttack() throws Exception {
        Object view = get("unnamed.GameClient", null, "battleScreenView");
        invoke(view, null, "onAction11");
        invoke(view, null, "onAction25");
    }

    /** The result dialog once it shows, within 30 s. */
    private static Object awaitDialog(int id) throws Exception {
        for (int i = 0; i < 300; i++) {
            Object menu = get("unnamed.ChatInput", "instance", "currentMenu");
            if (menu != null && field(menu, "menuId").equals(id)) {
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
