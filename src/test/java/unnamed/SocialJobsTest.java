package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.HeadlessGame.field;
import static unnamed.HeadlessGame.get;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.StandInServer;

/**
 * The social jobs (chat, privates, friends, ignore, silence, neighbours and profiles, squad,
 * tournament, wards, clan) as a new hero's user works them: the game menu opened with
 * FIRE on the map, rows chosen with the keys 8 and FIRE, questions answered with the soft keys,
 * text typed with taps on the keyboard's keys, HUD icons tapped, the chat form's commands pressed,
 * the level 2 won in a battle. Other heroes are played by plain sockets speaking the protocol.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SocialJobsTest {

    private static StandInServer server;
    private static Peer ann, bob;

    @BeforeClass
    public static void enterWorld() throws Throwable {
        server = HeadlessGame.enterWorld("hero", "secret1");
        ann = new Peer("ann");
        bob = new Peer("bob");
        setLevel("ann", 2);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.close();
    }

    @Test
    public void a_theGeneralChatAndTheTournamentNeedLevel2WhichABattleWonGivesThenALineSentAndALinePolledComeBackInTheLog()
            throws Exception {
        open("ЧАТ", "Общий чат"); // level 1: a notice, no chat
        assertEquals("", get("unnamed.GameClient", null, "chatTitle"));
        open("МИР", "Турнир");
        shown(86);
        choose("Заявка");
        answer(true); // level too low: the reason is shown, no application
        shown(86);
        assertEquals(false, field(menu(), "isApplied"));
        winABattle();
        open("ЧАТ", "Общий чат");
        await(() -> get("unnamed.GameClient", null, "chatTitle").equals("Общий чат"));
        ann.chat(0, "привет всем");
        say("здравствуй");
        awaitLog("hero: здравствуй");
        assertTrue(log().contains("ann: привет всем"));
        ann.chat(0, "как дела?");
        awaitLog("ann: как дела?"); // the map sync polls while the chat is open
        leaveChat();
    }

    @Test
    public void b_aPrivateLightsTheMailIconWhichOpensThePrivatesAndANamedPlayerOpensAPrivateChannel() throws Exception {
        open("ЧАТ", "Общий чат");
        ann.chat(8, "привет, герой", "hero");
        await(() -> get("unnamed.GameClient", null, "hasUnreadMail").equals(true)); // the chat's poll carries the flag
        leaveChat();
        Object mail = field(get("unnamed.GameClient", null, "battleScreen"), "mailWidget");
        await(() -> field(mail, "visible").equals(true));
        tap(mail);
        shown(59);
        assertArrayEquals(new String[] {"Приваты:", "(2)ann", "Введи имя"}, labels());
        choose("(2)ann");
        await(() -> get("unnamed.GameClient", null, "chatTitle").equals("Приват: ann"));
        say("и тебе привет");
        awaitLog("hero: и тебе привет");
        assertTrue(log().contains("ann: привет, герой"));
        assertEquals(false, get("unnamed.GameClient", null, "hasUnreadMail"));
        leaveChat();
        open("ЧАТ", "Приват", "Введи имя");
        type("nobody"); // 'player not found': no channel
        assertEquals("Приват: ann", get("unnamed.GameClient", null, "chatTitle"));
        open("ЧАТ", "Приват", "Введи имя");
        type("bob");
        await(() -> get("unnamed.GameClient", null, "chatTitle").equals("Приват: bob"));
        leaveChat();
    }

    @Test
    public void c_friendsAreAddedFromTheChatWritersAndByNameAndRemoved() throws Exception {
        open("ЧАТ", "Друзья");
        assertArrayEquals(new String[] {"Твои друзья:", "Добавить в друзья"}, labels());
        choose("Добавить в друзья");
        shown(217);
        assertArrayEquals(new String[] {"Пишущие в чат:", "(2)ann", "Введи имя"}, labels());
        choose("(2)ann");
        answer(true);
        shown(217);
        choose("Введи имя");
        type("bob");
        shown(217);
        back();
        shown(216);
        assertArrayEquals(new String[] {"Твои друзья:", "(2)ann", "(1)bob", "Добавить в друзья", "Убрать из друзей"},
                labels());
        choose("Убрать из друзей");
        shown(218);
        choose("(2)ann");
        answer(true);
        shown(218);
        assertArrayEquals(new String[] {"(1)bob"}, labels());
        toMap();
    }

    @Test
    public void d_playersAreIgnoredFromTheChatWritersAndByNameAndUnignored() throws Exception {
        open("ЧАТ", "Игнор");
        assertArrayEquals(new String[] {"Пишущие в чат:", "(2)ann", "Введи имя", "Твои игноры"}, labels());
        choose("(2)ann");
        answer(true);
        shown(90);
        choose("Введи имя");
        type("bob");
        shown(90);
        bob.chat(8, "ты меня слышишь?", "hero"); // a private of a hero the hero ignores is not shown
        open("ЧАТ", "Приват", "Введи имя");
        type("bob");
        await(() -> get("unnamed.GameClient", null, "chatTitle").equals("Приват: bob"));
        say("кто здесь?");
        awaitLog("hero: кто здесь?");
        assertFalse(log().contains("bob: ты меня слышишь?"));
        leaveChat();
        open("ЧАТ", "Игнор", "Твои игноры");
        shown(91);
        assertArrayEquals(new String[] {"Игнорируемые:", "(2)ann", "(1)bob"}, labels());
        choose("(2)ann");
        answer(true);
        shown(91);
        assertArrayEquals(new String[] {"Игнорируемые:", "(1)bob"}, labels());
        choose("(1)bob");
        answer(true);
        toMap();
    }

    @Test
    public void e_silencingAChatWriterOpensTheDurationsAndSendsTheComplaint() throws Exception {
        open("ЧАТ", "Молчанка");
        assertArrayEquals(new String[] {"Молчанка:", "(2)ann"}, labels());
        choose("(2)ann");
        shown(60);
        assertArrayEquals(new String[] {"5 минут", "10 минут", "1 час", "3 часа"}, labels());
        choose("1 час");
        answer(true);
        shown(58);
        assertEquals("[hero (1): Бардак в чате!]", field(socialJobs(), "reports").toString());
        toMap();
    }

    @Test
    public void f_neighboursListTheHeroesOnTheMapAndOneOpensItsProfile() throws Exception {
        open("МИР", "Соседи");
        assertArrayEquals(new String[] {"Соседи:", "(1)resident", "(2)ann", "(1)bob"}, labels());
        choose("(2)ann");
        shown(63);
        assertArrayEquals(new String[] {"О герое", "Изучить", "Пригласить в отряд", "Напасть", "Приват", "Торговать",
            "Фотографии"}, labels());
        assertEquals("ann", field(field(get("unnamed.ProfileScreen", null, "instance"), "profile"), "name"));
        choose("Изучить"); // the hero's equipment
        shown(74);
        toMap();
    }

    @Test
    public void g_anInviteIsRefusedByAnIgnoringHeroAutoRefusedByOneWhoRefusesGroupsThenTakenAndAProfileAttacks()
            throws Exception {
        bob.request(4550000, 2, "hero"); // bob ignores the hero
        profile("(1)bob", "Пригласить в отряд");
        assertEquals(null, squad("bob"));
        ann.request(1458000, 2, 1); // ann's settings refuse groups
        profile("(2)ann", "Пригласить в отряд");
        assertEquals(null, squad("ann"));
        ann.request(1458000, 2, 0);
        profile("(2)ann", "Пригласить в отряд");
        assertEquals("[hero, ann]", squad("ann"));
        java.util.Vector<?> notices = (java.util.Vector<?>) field(get("unnamed.Notifier", null, "instance"), "messageQueue");
        assertTrue(!notices.isEmpty()); // the invites' notices ('Приглашение отправлено' last), 3 s each
        await(() -> notices.isEmpty());
        choose("Напасть");
        answer(true);
        await(() -> field(get("unnamed.GameClient", "battleScreen", "directionPad"), "targetId").equals(ann.id));
        toMap();
    }

    @Test
    public void h_aNewHerosSquadRoleComesWithTheMapSyncItsOwnRowOnlyLeavesAndTheLeadIsHandedOverAndLeft()
            throws Exception {
        await(() -> field(get("unnamed.GameClient", null, "player"), "role").equals(1)); // the player reload
        open("ЧАТ", "Чат отряда");
        await(() -> get("unnamed.GameClient", null, "chatTitle").equals("Отряд hero"));
        leaveChat();
        open("МИР", "Отряд");
        assertArrayEquals(new String[] {"(2)hero", "(2)ann"}, labels());
        choose("(2)hero");
        shown(88);
        assertArrayEquals(new String[] {"Покинуть отряд"}, labels());
        back();
        shown(87);
        choose("(2)ann");
        shown(88);
        assertArrayEquals(new String[] {"Выгнать", "Сделать лидером", "Покинуть отряд"}, labels());
        choose("Сделать лидером");
        answer(true);
        shown(87);
        assertEquals("[ann, hero]", squad("ann"));
        await(() -> field(get("unnamed.GameClient", null, "player"), "role").equals(0));
        choose("(2)ann");
        shown(88);
        assertArrayEquals(new String[] {"Покинуть отряд"}, labels());
        back();
        shown(87);
        choose("(2)hero");
        shown(88);
        choose("Покинуть отряд");
        answer(true);
        shown(36);
        assertEquals(null, squad("ann"));
        assertEquals(2, field(get("unnamed.GameClient", null, "player"), "role"));
        toMap();
    }

    @Test
    public void i_theTournamentListsTheChampionsByLevel() throws Exception {
        open("МИР", "Турнир");
        shown(86);
        choose("Рейтинг");
        shown(39);
        assertArrayEquals(new String[] {"Чемпионы:", "hero", "ann", "resident", "bob"}, labels());
        toMap();
    }

    @Test
    public void j_theWardsListTheHeroesThatNamedTheHeroAsTheirMaster() throws Exception {
        open("МИР", "Подопечные");
        shown(43);
        assertArrayEquals(new String[] {"Подопечные:", "ann", "bob"}, labels());
        toMap();
    }

    @Test
    public void k_aClanIsCreatedChatsTakesApplicationsListsMembersAndIsLeftWithTheUnreadPrivatesInTheState()
            throws Exception {
        open("МИР", "Клан", "Соклановцы"); // no clan yet
        shown(51);
        assertArrayEquals(new String[] {"Назад"}, labels());
        back();
        shown(48);
        choose("Создать клан");
        answer(true);
        shown(48);
        assertEquals("[hero]", clan("hero"));
        open("ЧАТ", "Чат клана");
        await(() -> get("unnamed.GameClient", null, "chatTitle").equals("Клан hero"));
        leaveChat();
        ann.request(4430000, "hero");
        open("МИР", "Клан", "Заявки");
        shown(51);
        assertArrayEquals(new String[] {"Заявки:", "(2)ann"}, labels());
        back();
        shown(48);
        choose("Соклановцы");
        shown(51);
        assertArrayEquals(new String[] {"Друзья:", "(2)hero"}, labels());
        back();
        ann.chat(8, "вступай к нам", "hero");
        choose("Покинуть клан"); // the reply's player state: no clan, one unread private
        answer(true);
        shown(48);
        assertEquals(null, clan("hero"));
        assertEquals(1, get("unnamed.GameClient", null, "unreadCount"));
        toMap();
    }

    // ---- the user's keys and taps ----

    /** A press and release of a phone key on the game's canvas. */
    static void key(int code) throws Exception {
        Object canvas = get("unnamed.GameClient", null, "canvas");
        invoke(canvas, "keyPressed", code);
        invoke(canvas, "keyReleased", code);
        Thread.sleep(150);
        HeadlessGame.awaitPage(); // the key handled, as a user sees before the next
    }

    /** A tap on a widget of the game's canvas. */
    private static void tap(Object widget) throws Exception {
        int x = (Integer) field(widget, "contentX") + (Integer) field(widget, "contentWidth") / 2;
        int y = (Integer) field(widget, "contentY") + (Integer) field(widget, "contentHeight") / 2;
        Object canvas = get("unnamed.GameClient", null, "canvas");
        invoke(canvas, "pointerPressed", x, y);
        invoke(canvas, "pointerReleased", x, y);
    }

    /** FIRE on the map opens the game menu; then the rows named are chosen one after the other. */
    static void open(String... rows) throws Exception {
        toMap();
        key(53);
        for (int i = 0; i < 30 && field(panel(), "current") == null; i++) {
            Thread.sleep(100);
            if (i % 10 == 9 && field(panel(), "current") == null) {
                key(53); // a press the map let pass (it opens the menu only to a hero standing still)
            }
        }
        shown(0);
        for (int i = 0; i < rows.length; i++) {
            Object list = page("ListPage");
            choose(rows[i]);
            if (i < rows.length - 1) {
                await(() -> field(panel(), "current") != list);
            }
        }
    }

    /** The row of the list shown whose label ends or starts with the text, highlighted with key 8 and chosen with FIRE. */
    static void choose(String row) throws Exception {
        Object list = page("ListPage");
        String[] labels = (String[]) field(list, "itemLabels");
        int index = -1;
        for (int i = 0; i < labels.length && index < 0; i++) {
            index = labels[i].endsWith(row) || labels[i].startsWith(row) ? i : -1;
        }
        assertTrue(row + " not in " + Arrays.toString(labels), index >= 0);
        for (int i = 0; i < labels.length && !Integer.valueOf(index).equals(field(list, "selectedIndex")); i++) {
            Object from = field(list, "selectedIndex");
            key(56);
            await(() -> !from.equals(field(list, "selectedIndex")));
        }
        key(53);
    }

    /** The soft keys on the yes/no question shown: left yes, right no. */
    static void answer(boolean yes) throws Exception {
        page("MessagePage");
        key(yes ? -6 : -7);
    }

    /** The right soft key: back to the menu before. */
    private static void back() throws Exception {
        Object list = page("ListPage");
        key(-7);
        await(() -> field(panel(), "current") != list);
    }

    /** The right soft key until no page is shown and the map takes the keys. */
    static void toMap() throws Exception {
        Object canvas = get("unnamed.GameClient", null, "canvas");
        for (int i = 0; i < 10 && !(field(panel(), "current") == null
                && field(canvas, "lastScene").getClass().getSimpleName().equals("MapScreen")
                && field(canvas, "overlayScene") == null); i++) {
            if (field(panel(), "current") != null && (Integer) field(panel(), "phase") == 2) {
                key(-7);
            }
            Thread.sleep(300);
        }
    }

    /**
     * Typed on the keyboard of the text page shown, with taps on its keys: backspace over the text it holds, the
     * next-table key until a letter's table shows, the letter's key; then its submit key.
     */
    static void type(String text) throws Exception {
        Object keyboard = page("TextGridField");
        HeadlessGame.awaitPage(); // a tap counts once no page slides and no input waits
        while (!field(keyboard, "text").equals("")) {
            tapKey(keyboard, "text", (Integer) field(keyboard, "backspaceCol"), (Integer) field(keyboard, "backspaceRow"));
        }
        for (char c : text.toCharArray()) {
            for (int t = 0; t < 3 && place(keyboard, c) == null; t++) {
                tapKey(keyboard, "tableIndex", (Integer) field(keyboard, "nextTableCol"),
                        (Integer) field(keyboard, "nextTableRow"));
            }
            int[] key = place(keyboard, c);
            tapKey(keyboard, "text", key[0], key[1]);
        }
        tapKey(keyboard, null, (Integer) field(keyboard, "submitCol"), (Integer) field(keyboard, "submitRow"));
        Thread.sleep(1000);
    }

    /** The column and row of the letter's key in the keyboard's table shown, or null. */
    private static int[] place(Object keyboard, char c) throws Exception {
        String[][] keys = ((String[][][]) field(keyboard, "labels"))[(Integer) field(keyboard, "tableIndex")];
        for (int row = 0; row < keys.length; row++) {
            int col = Arrays.asList(keys[row]).indexOf(String.valueOf(c));
            if (col >= 0) {
                return new int[] {col, row};
            }
        }
        return null;
    }

    /** A tap on the middle of the keyboard's key at col, row, waited for until the field named changes (null: none). */
    private static void tapKey(Object keyboard, String changes, int col, int row) throws Exception {
        Object before = changes == null ? null : field(keyboard, changes);
        int[] cell = (int[]) invoke(keyboard, "computeLayout");
        Object slider = field(field(keyboard, "owner"), "leftSlider");
        int x = (Integer) field(slider, "contentX") + cell[0] + col * cell[2] + cell[2] / 2;
        int y = (Integer) field(slider, "contentY") + cell[1] + row * cell[3] + cell[3] / 2;
        Object canvas = get("unnamed.GameClient", null, "canvas");
        invoke(canvas, "pointerPressed", x, y);
        invoke(canvas, "pointerReleased", x, y);
        if (changes != null) {
            await(() -> !field(keyboard, changes).equals(before));
        }
    }

    /**
     * A battle won for the level it gives, as a user wins it: key 6 held on the map until the hero has walked near
     * the monster, the monster tapped where the map shows it, the rage (key 9) on the battle screen, the result closed.
     */
    private static void winABattle() throws Exception {
        toMap();
        int level = (Integer) get("unnamed.GameClient", "player", "level");
        Object canvas = get("unnamed.GameClient", null, "canvas");
        invoke(canvas, "keyPressed", 54);
        await(() -> (Integer) get("unnamed.GameClient", "player", "x") >= 200);
        invoke(canvas, "keyReleased", 54);
        Thread.sleep(2500); // the next map sync takes the hero there
        Object battle = get("unnamed.GameClient", null, "battleScreenView");
        // tapped again, as a user would, while a tap misses the monster that walks to and fro
        for (int i = 0; i < 5 && field(canvas, "lastScene") != battle; i++) {
            Object monster = java.lang.reflect.Array.get(get("unnamed.GameClient", "enemyData", "entities"), 0);
            Object view = get("unnamed.GameClient", null, "fieldViewport");
            Object map = field(get("unnamed.GameClient", null, "battleScreen"), "mapWidget");
            int x = (Integer) field(monster, "x") + (Integer) field(map, "contentX") - (Integer) field(view, "x");
            int y = (Integer) field(monster, "y") - 4 + (Integer) field(map, "contentY") - (Integer) field(view, "y");
            invoke(canvas, "pointerPressed", x, y);
            invoke(canvas, "pointerReleased", x, y);
            Thread.sleep(1500);
            await(() -> field(canvas, "busy").equals(false));
        }
        await(() -> field(canvas, "lastScene") == battle && field(canvas, "overlayScene") == null);
        Thread.sleep(100);
        key(57); // the rage attack
        shown(24);
        key(53);
        await(() -> get("unnamed.GameClient", "player", "level").equals(level + 1));
    }

    /** A row of the neighbours chosen, then a row of its profile. */
    private static void profile(String hero, String row) throws Exception {
        open("МИР", "Соседи", hero);
        shown(63);
        choose(row);
        Thread.sleep(500);
    }

    /** Types a line into the chat form and presses "Say", as its command does. */
    private static void say(String text) throws Exception {
        Object screen = get("unnamed.GameClient", null, "loginScreen");
        invoke(field(screen, "input"), "setString", text);
        await(() -> field(screen, "busy").equals(false));
        command(screen, "sendCommand");
        Thread.sleep(100);
        await(() -> field(screen, "busy").equals(false));
    }

    /** The chat form's "Leave" command, pressed again while the form still waits for its opening to end. */
    private static void leaveChat() throws Exception {
        Object screen = get("unnamed.GameClient", null, "loginScreen");
        Object canvas = get("unnamed.GameClient", null, "canvas");
        for (int i = 0; i < 20 && (Boolean) field(canvas, "paused"); i++) {
            await(() -> field(screen, "busy").equals(false));
            command(screen, "exitCommand");
            Thread.sleep(300);
        }
        toMap();
    }

    private static void command(Object screen, String command) throws Exception {
        Method action = screen.getClass().getMethod("commandAction", javax.microedition.lcdui.Command.class,
                javax.microedition.lcdui.Displayable.class);
        action.invoke(screen, field(screen, command), field(screen, "form"));
    }

    // ---- what the game shows ----

    private static Object panel() throws Exception {
        return get("unnamed.ChatInput", "instance", "panel");
    }

    static Object menu() throws Exception {
        return get("unnamed.ChatInput", "instance", "currentMenu");
    }

    /** The page of the named class once it is shown and in play. */
    private static Object page(String type) throws Exception {
        await(() -> field(panel(), "current") != null && field(panel(), "current").getClass().getSimpleName().equals(type)
                && (Integer) field(panel(), "phase") == 2);
        Thread.sleep(200);
        return field(panel(), "current");
    }

    /** The menu once it is shown and its page in play. */
    static void shown(int id) throws Exception {
        for (int i = 0; i < 150 && !(menu() != null && field(menu(), "menuId").equals(id)
                && (Integer) field(panel(), "phase") == 2 && field(panel(), "current") != null); i++) {
            Thread.sleep(100);
        }
        Object page = field(panel(), "current");
        assertEquals("menu " + id + ", page " + (page == null ? null : page.getClass().getSimpleName()), id,
                field(menu(), "menuId"));
        Thread.sleep(200);
    }

    private static String[] labels() throws Exception {
        return (String[]) field(page("ListPage"), "itemLabels");
    }

    private static String log() throws Exception {
        return (String) invoke(field(get("unnamed.GameClient", null, "loginScreen"), "status"), "getText");
    }

    private static void awaitLog(String line) throws Exception {
        await(() -> log().contains(line));
    }

    static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 150 && !condition.call(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.call());
    }

    // ---- the stand-in ----

    private static Object world() throws Exception {
        Field world = StandInServer.class.getDeclaredField("world");
        world.setAccessible(true);
        return world.get(server);
    }

    private static Object socialJobs() throws Exception {
        Field social = StandInServer.class.getDeclaredField("socialJobs");
        social.setAccessible(true);
        return social.get(server);
    }

    /** The members of the hero's squad on the stand-in, or null. */
    private static String squad(String hero) throws Exception {
        Object squad = field(invoke(socialJobs(), "social", invoke(world(), "heroNamed", hero)), "squad");
        return squad == null ? null : names(field(squad, "members"));
    }

    /** The members of the hero's clan on the stand-in, or null. */
    private static String clan(String hero) throws Exception {
        Object clan = field(invoke(socialJobs(), "social", invoke(world(), "heroNamed", hero)), "clan");
        return clan == null ? null : names(field(clan, "members"));
    }

    private static String names(Object heroes) throws Exception {
        StringBuilder s = new StringBuilder("[");
        for (Object h : (java.util.List<?>) heroes) {
            s.append(s.length() > 1 ? ", " : "").append(field(h, "name"));
        }
        return s.append("]").toString();
    }

    /** The level of another player's hero (a Peer, which fights no battle) on the stand-in. */
    private static void setLevel(String hero, int level) throws Exception {
        Object h = invoke(world(), "heroNamed", hero);
        Field f = h.getClass().getDeclaredField("level");
        f.setAccessible(true);
        f.setInt(h, level);
    }

    /** HeadlessGame's method-handle call, for the steps here that throw only exceptions. */
    static Object invoke(Object target, String name, Object... args) throws Exception {
        try {
            return HeadlessGame.invoke(target, name, args);
        } catch (Exception | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new IllegalStateException(t);
        }
    }

    /** Another player: a hero registered and in the world over a plain socket, the test's hero its master. */
    static final class Peer {
        final Socket socket;
        final DataInputStream in;
        final int id;

        Peer(String name) throws Exception {
            socket = new Socket("127.0.0.1", 5190);
            in = new DataInputStream(socket.getInputStream());
            DataInputStream reply = request(1100050, name, "pw", "", -1L, 0, 0, 0, "", false, "newlastlimit075", false,
                    false, "", "hero", "", 0);
            assertEquals(1100011, reply.readInt());
            request(1200000, 1);
            id = (Integer) field(invoke(world(), "heroNamed", name), "id");
        }

        /** One request of ints, strings, booleans and longs; returns the reply body. */
        DataInputStream request(Object... fields) throws IOException {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(body);
            for (Object f : fields) {
                if (f instanceof Integer) {
                    out.writeInt((Integer) f);
                } else if (f instanceof Boolean) {
                    out.writeBoolean((Boolean) f);
                } else if (f instanceof Long) {
                    out.writeLong((Long) f);
                } else {
                    out.writeUTF((String) f);
                }
            }
            byte[] b = body.toByteArray();
            byte[] frame = new byte[4 + b.length];
            for (int k = 0; k < 4; k++) {
                frame[k] = (byte) ((b.length >> (8 * k) & 0xff) ^ 0x80);
            }
            System.arraycopy(b, 0, frame, 4, b.length);
            socket.getOutputStream().write(frame);
            byte[] head = new byte[4];
            in.readFully(head);
            int length = 0;
            for (int k = 0; k < 4; k++) {
                length |= ((head[k] ^ 0x80) & 0xff) << (8 * k);
            }
            byte[] reply = new byte[length];
            in.readFully(reply);
            return new DataInputStream(new java.io.ByteArrayInputStream(reply));
        }

        /** Opens a channel (0 general, 8 by name) and says a line in it. */
        void chat(int channel, String text, Object... partner) throws IOException {
            Object[] open = new Object[2 + partner.length];
            open[0] = 4500000;
            open[1] = channel;
            System.arraycopy(partner, 0, open, 2, partner.length);
            request(open);
            request(1421000, text);
        }
    }
}
