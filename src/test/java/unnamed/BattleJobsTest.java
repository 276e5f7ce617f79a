package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.HeadlessGame.field;
import static unnamed.HeadlessGame.get;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.StandInServer;

/**
 * Battles as a new hero fights them, with the phone's keys and taps against the stand-in: the
 * monster tapped on the map and fought with the potion and the knife in one turn and the rage, the
 * clock counting each turn down; 'Нет' on the offer of the monster's object; the guard that
 * stops the hero, left unfought; the tournament applied for in the world menu, which the server
 * starts, fled by letting go on the arena's edge; heroes nearby (key 7) and the resident walked up
 * to; the records of the battles fought; a battle left by quitting the game, resumed after the next
 * start (with the finger control chosen in the start settings); a hero in a battle (another
 * player's, over a socket) tapped and challenged, auto-refused once; the instant win over an
 * outclassed guard; the war of the clan the hero created.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleJobsTest {

    private static final int FIRE = '5', BACK = -7;

    private static StandInServer server;

    @BeforeClass
    public static void enterWorld() throws Throwable {
        server = HeadlessGame.enterWorld("fighter", "secret1");
        Field peers = SocialJobsTest.class.getDeclaredField("server"); // where SocialJobsTest.Peer looks its hero up
        peers.setAccessible(true);
        peers.set(null, server);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.close();
    }

    @Test
    public void a_theMonsterTappedIsFoughtWithThePotionTheKnifeAndTheRageToAWin() throws Throwable {
        int level = (Integer) get("unnamed.GameClient", "player", "level");
        walk('6', 200); // near enough for the map to show the monster
        mapScreen();
        Object monster = java.lang.reflect.Array.get(get("unnamed.GameClient", "enemyData", "entities"), 0);
        Object canvas = get("unnamed.GameClient", null, "canvas");
        // a tap on the monster where the map shows it, tapped again while one misses it as it walks to and fro
        for (int i = 0; i < 5 && field(canvas, "lastScene") != get("unnamed.GameClient", null, "battleScreenView"); i++) {
            tapMap((Integer) field(monster, "x"), (Integer) field(monster, "y") - 4);
            Thread.sleep(1200);
            await(true, () -> field(canvas, "busy").equals(false));
        }
        battleScreen();
        Object area = get("unnamed.Area", null, "current"), own = invoke(area, null, "getUnit", 1);
        java.util.Hashtable<?, ?> slots = (java.util.Hashtable<?, ?>) field(field(area, "level"), "lookup");
        Object potion = slots.get(Byte.valueOf((byte) 0)), knife = slots.get(Byte.valueOf((byte) 1));
        Object fight = ((Map<?, ?>) field(field(field(server, "world"), "battles"), "fights")).values().iterator().next();
        java.util.Set<Object> clock = new java.util.TreeSet<Object>();
        for (int i = 0; i < 30; i++, Thread.sleep(100)) {
            clock.add(invoke(null, "unnamed.BattleScreen", "timerText")); // widget 10008
        }
        assertTrue(clock.toString(), clock.containsAll(java.util.Arrays.asList("0", "1"))
                && java.util.Arrays.asList("0", "1", "2").containsAll(clock)); // each 2 s turn counted down
        long energy = (Long) field(own, "energy");
        await(true, () -> (Long) field(own, "energy") < energy); // the foe's strike: a turn has just been played
        key('3'); // the knife, thrown at the only enemy
        key('1'); // the potion in the same turn: a heal turn (kind 14) comes back too
        await(0, () -> field(knife, "count"));
        await(1, () -> field(potion, "count"));
        await(true, () -> field(own, "energy").equals(field(fight, "own"))); // healed as the stand-in heals
        key('9'); // the rage attack
        awaitMenu(24);
        assertTrue((Boolean) get("unnamed.BattleScreen", null, "playerWon"));
        key(FIRE);
        await(level + 1, () -> get("unnamed.GameClient", "player", "level"));
        assertFalse((Boolean) field(monster, "enabled"));
        System.setProperty("stubs.respawnMs", "1000");
        await(true, () -> field(monster, "enabled")); // back, told by the map sync's event 10
        System.clearProperty("stubs.respawnMs");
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
    public void c_theTournamentAppliedForInTheWorldMenuIsStartedByTheServerAndLettingGoOnTheArenasEdgeFleesIt() throws Throwable {
        world("Турнир");
        awaitMenu(86);
        choose("Заявка");
        awaitMenu(171);
        key(FIRE); // the application (1453200), level 2 reached
        await(3, () -> get("unnamed.GameClient", "player", "battleState")); // the map sync's event 17: 'Tournament2'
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
    public void d_heroesNearbyAreRefusedInTheSafeCellsAndOutsideThemTheHeroChosenIsAttackedWhenWalkedUpToWithBattleChat() throws Throwable {
        walk('4', 80);
        key('7'); // heroes nearby, from the safe cells
        awaitMenu(40);
        assertNull(get("unnamed.GameContext", "instance", "players")); // 'Здесь нельзя нападать'
        key(BACK);
        walk('8', 90); // down to the resident's row
        walk('6', 130); // out of the safe cells
        key('7');
        awaitMenu(40);
        choose("(1)resident");
        awaitMenu(145); // 'Напасть на этого игрока?'
        key(FIRE); // 'Коснись врага!'
        walk('6', 180); // up to the resident, which paces between x 198 and 234: the attack (1300000 'IP1')
        battleScreen();
        assertEquals("resident", field(get("unnamed.BattleScreen", null, "battleResult"), "name")); // 'Приготовься к битве!'
        assertEquals("resident", field(invoke(get("unnamed.Area", null, "current"), null, "getUnit", 2), "name"));
        key('#'); // the battle chat
        Object chat = get("unnamed.GameClient", null, "loginScreen");
        await(3, () -> (Boolean) field(chat, "busy") ? -1 : field(chat, "mode"));
        ((TextField) field(chat, "input")).setString("Вперёд!");
        invoke(chat, null, "commandAction", field(chat, "sendCommand"), field(chat, "form"));
        await(true, () -> java.util.Arrays.toString((Object[]) get("unnamed.GameClient", null, "lines")).contains("fighter: Вперёд!"));
        invoke(chat, null, "commandAction", field(chat, "exitCommand"), field(chat, "form"));
        awaitMenu(25); // no order given: the resident wins
        key(FIRE);
    }

    @Test
    public void e_aRecordedBattleChosenInTheWorldMenuPlaysToItsEnd() throws Throwable {
        world("Записи боёв");
        awaitMenu(64);
        assertEquals(4, ((Object[]) get("unnamed.PasswordRules", "game", "fights")).length);
        choose("fighter - Чемпион арены");
        await(false, () -> get("unnamed.Area", null, "current") == null);
        assertFalse((Boolean) get("unnamed.BattleScreen", null, "liveBattle"));
        await(true, () -> get("unnamed.Area", null, "current") == null);
    }

    @Test
    public void f_aBattleLeftByQuittingTheGameIsResumedOnEnteringTheWorldAfterTheNextStartUntilItsEnd() throws Throwable {
        walk('6', 130); // the guard's lose range away, then up to it again
        walk('4', 56);
        walk('2', 20); // it stops the hero: the battle
        Object own = invoke(get("unnamed.Area", null, "current"), null, "getUnit", 1);
        await(true, () -> (Long) field(own, "energy") < 100L); // struck by the guard
        long energy = (Long) field(own, "energy");
        HeadlessGame.startAgain("fighter", "secret1", -1); // logged in, the world entered: the battle resumed (1320000)
        await(false, () -> get("unnamed.Area", null, "current") == null);
        Object area = get("unnamed.Area", null, "current");
        assertEquals("guard", field(invoke(area, null, "getUnit", 2), "name"));
        assertTrue((Long) field(invoke(area, null, "getUnit", 1), "energy") <= energy); // the battle as it was left
        awaitMenu(25);
        key(FIRE);
        await(0, () -> get("unnamed.GameClient", "player", "battleState"));
    }

    @Test
    public void g_aHeroThreeLevelsAboveTheGuardWinsAtOnceWhenItStopsTheHero() throws Throwable {
        synchronized (field(server, "world")) { // the hero at level 4 (the guard's 1 + OUTCLASS)
            setField(((java.util.List<?>) field(field(server, "world"), "heroes")).get(1), "level", 4);
        }
        walk('6', 130);
        walk('4', 56);
        walk('2', 20);
        await(1300004, () -> get("unnamed.GameClient", null, "lastResponseCode"));
        assertEquals(4, get("unnamed.GameClient", "player", "level"));
        assertFalse((Boolean) field(java.lang.reflect.Array.get(get("unnamed.GameClient", "enemyData", "entities"), 2), "enabled"));
        assertNull(get("unnamed.Area", null, "current"));
    }

    @Test
    public void h_aTapOnAHeroInABattleChallengesItAnAutoRefusalOnceThenTheBattleAfterTheConfirm() throws Throwable {
        HeadlessGame.startAgain("fighter", "secret1", 0); // with the touch control 'Пальцем', where a tap on a hero acts on it
        SocialJobsTest.Peer duelist = new SocialJobsTest.Peer("duelist");
        // its walk (1400000: b flags, L, z, z, then one cell: s 1, s x 162, s y 126, i 65536 ms, b facing) in the peer's values
        duelist.request(1400000, false, 0L, false, false, 0x000100A2007E0001L, false, false, false);
        duelist.request(1458000, 1, 1); // its settings refuse attacks
        assertEquals(1300001, duelist.request(1300000, "monster", 270, 126, 162, 126).readInt());
        assertEquals(1300011, duelist.request(1321000, 0).readInt()); // it fights the monster: unit type 6 on the map
        mapScreen();
        for (int i = 0; i < 3 && (Integer) get("unnamed.GameClient", "player", "x") < 108; i++) {
            tapMap(130, 60); // out of the safe cells, tapped again while the hero has not walked there
            Thread.sleep(3000);
        }
        Object fighter = ((java.util.List<?>) field(field(server, "world"), "heroes")).get(1);
        await(true, () -> (Integer) field(fighter, "x") >= 108); // as the map sync has told the server
        Object peer = actor("duelist");
        await(6, () -> field(peer, "range"));
        await(true, () -> field(peer, "posX").equals(162) && field(peer, "posY").equals(126)); // standing where it walked
        tapMap((Integer) field(peer, "posX"), (Integer) field(peer, "posY") - 10); // 1323000
        awaitMenu(246); // 'Сражаться? Противник: duelist'
        key(FIRE);
        await(1300005, () -> get("unnamed.GameClient", null, "lastResponseCode")); // 'Автоотказ от боя!'
        assertNull(get("unnamed.Area", null, "current"));
        duelist.request(1458000, 1, 0);
        mapScreen();
        tapMap((Integer) field(peer, "posX"), (Integer) field(peer, "posY") - 10);
        awaitMenu(246);
        key(FIRE);
        battleScreen();
        assertEquals("duelist", field(invoke(get("unnamed.Area", null, "current"), null, "getUnit", 2), "name"));
        key('9');
        awaitMenu(24);
        key(FIRE);
        duelist.socket.close();
    }

    /**
     * Before g_ makes the hero outclass the monster: 'Нет' on the offer of the monster's object
     * stops the offer's countdown, whose end would join the battle.
     */
    @Test
    public void fb_noOnTheOfferOfTheMonstersObjectStopsItsCountdownAndJoinsNoBattle() throws Throwable {
        walk('8', 90); // from the guard's corner down to the resident's row
        walk('6', 300);
        walk('2', 54); // up onto the monster's object (cell 8, 1)
        awaitMenu(6); // 'Сражаться? Противник: monster'
        key(BACK); // 'Нет'
        await(false, () -> field(get("unnamed.Notifier", null, "instance"), "counterActive"));
        assertNull(get("unnamed.Area", null, "current"));
        key('2'); // the up key, whose release the dialog took
        walk('4', 200);
        walk('8', 90); // away from the object, back on the resident's row
    }

    @Test
    public void i_theWarOfTheClanTheHeroCreatedIsJoinedThroughTheMapSyncAndOverOnceWon() throws Throwable {
        System.setProperty("stubs.clanWarMs", "1000");
        world("Клан");
        awaitMenu(48);
        choose("Создать клан");
        awaitMenu(105); // 'Создать свой клан?'
        key(FIRE);
        await(false, () -> get("unnamed.Area", null, "current") == null); // the map sync's event 0: 'ClanWar'
        assertEquals(true, get("unnamed.GameClient", null, "reviewRequired"));
        assertEquals("Воин чужого клана", field(invoke(get("unnamed.Area", null, "current"), null, "getUnit", 2), "name"));
        battleScreen();
        key('9');
        awaitMenu(24);
        key(FIRE);
        await(false, () -> get("unnamed.GameClient", null, "reviewRequired")); // the next map sync: no war waits
        world("Клан"); // the clan left and a new one created: the new clan's own war
        awaitMenu(48);
        choose("Покинуть клан");
        awaitMenu(116);
        key(FIRE);
        awaitMenu(48);
        choose("Создать клан");
        awaitMenu(105);
        key(FIRE);
        await(false, () -> get("unnamed.Area", null, "current") == null);
        assertEquals("Воин чужого клана", field(invoke(get("unnamed.Area", null, "current"), null, "getUnit", 2), "name"));
        battleScreen();
        key('9');
        awaitMenu(24);
        key(FIRE);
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
     * the coordinate or a battle has started; the next map sync takes it there (unless in a battle).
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
        Thread.sleep(get("unnamed.Area", null, "current") == null ? 2500 : 0);
    }

    /** A key of the phone pressed and released, through the game canvas as the device hands it on. */
    private static void key(int code) throws Throwable {
        Object canvas = get("unnamed.GameClient", null, "canvas");
        invoke(canvas, null, "keyPressed", code);
        Thread.sleep(100);
        invoke(canvas, null, "keyReleased", code);
        Thread.sleep(300);
    }

    /** A tap on the game canvas where the map shows the point (x, y) of the map. */
    private static void tapMap(int x, int y) throws Throwable {
        Object view = get("unnamed.GameClient", null, "fieldViewport");
        Object map = field(get("unnamed.GameClient", null, "battleScreen"), "mapWidget");
        Object canvas = get("unnamed.GameClient", null, "canvas");
        x += (Integer) field(map, "contentX") - (Integer) field(view, "x");
        y += (Integer) field(map, "contentY") - (Integer) field(view, "y");
        invoke(canvas, null, "pointerPressed", x, y);
        invoke(canvas, null, "pointerReleased", x, y);
        Thread.sleep(300);
    }

    /** The other hero of that name as the map shows it. */
    private static Object actor(String name) throws Exception {
        for (int i = 0; i < 100; i++, Thread.sleep(100)) {
            for (Object actor : (java.util.Vector<?>) get("unnamed.MapScreen", null, "sprites")) {
                if (name.equals(field(actor, "label"))) {
                    return actor;
                }
            }
        }
        throw new AssertionError("no hero " + name + " on the map");
    }

    /** FIRE on the map opens the game menu; its 'МИР' the world menu 36, where the row is chosen. */
    private static void world(String row) throws Throwable {
        mapScreen();
        key(FIRE);
        awaitMenu(0);
        choose("МИР");
        awaitMenu(36);
        choose(row);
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
        Object menu = null;
        for (int i = 0; i < 300; i++, Thread.sleep(100)) {
            Object panel = field(get("unnamed.ChatInput", null, "instance"), "panel");
            menu = get("unnamed.ChatInput", "instance", "currentMenu");
            if (menu != null && field(menu, "menuId").equals(id) && field(panel, "phase").equals(2)
                    && field(panel, "current") != null && !(Boolean) invoke(menu, null, "isBusy")) {
                Thread.sleep(300);
                return;
            }
        }
        throw new AssertionError("no menu " + id + " but " + (menu == null ? null : field(menu, "menuId")));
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
        for (int i = 0; i < 100 && !(field(canvas, "lastScene") == view && field(canvas, "overlayScene") == null); i++) {
            Thread.sleep(50);
        }
        Thread.sleep(100);
        return view;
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
