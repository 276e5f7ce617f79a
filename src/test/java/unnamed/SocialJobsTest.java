package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.HeadlessGame.call;
import static unnamed.HeadlessGame.field;
import static unnamed.HeadlessGame.get;
import static unnamed.HeadlessGame.set;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.StandInServer;

/**
 * The social jobs (chat, privates, friends, ignore, silence, neighbours and profiles, squad, clan,
 * tournament, wards) through the client's menus against the stand-in; other heroes are played by
 * plain sockets speaking the protocol.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SocialJobsTest {

    private static StandInServer server;
    private static Peer ann, bob;

    @BeforeClass
    public static void enterWorld() throws Exception {
        server = HeadlessGame.enterWorld("hero", "secret1");
        call("requestSignIn", "test"); // the hero's id comes with a log in
        ann = new Peer("ann");
        bob = new Peer("bob");
        setLevel("ann", 2);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.close();
    }

    @Test
    public void a_chatNeedsLevel2ThenALineSentAndALinePolledComeBackInTheLog() throws Exception {
        open(58);
        choose(0); // general chat at level 1
        assertEquals("", get("unnamed.GameClient", null, "chatTitle"));
        setLevel("hero", 2);
        choose(0);
        assertEquals("Общий чат", get("unnamed.GameClient", null, "chatTitle"));
        ann.chat(0, "привет всем");
        say("");
        say("здравствуй");
        awaitLog("hero: здравствуй");
        assertTrue(log().contains("ann: привет всем"));
        ann.chat(0, "как дела?");
        awaitLog("ann: как дела?"); // the map sync polls while the chat is open
    }

    @Test
    public void b_aPrivateLightsTheMailIconThePickedOrNamedPlayerOpensAPrivateChannel() throws Exception {
        ann.chat(8, "привет, герой", "hero");
        for (int i = 0; i < 100 && !(Boolean) get("unnamed.GameClient", null, "hasUnreadMail"); i++) {
            Thread.sleep(100);
        }
        assertEquals(true, get("unnamed.GameClient", null, "hasUnreadMail"));
        open(58);
        pick(3);
        assertArrayEquals(new String[] {"Приваты:", "(2)ann", "Введи имя"}, labels());
        pick(1);
        assertEquals("Приват: ann", get("unnamed.GameClient", null, "chatTitle"));
        say("и тебе привет");
        awaitLog("hero: и тебе привет");
        assertTrue(log().contains("ann: привет, герой"));
        assertEquals(false, get("unnamed.GameClient", null, "hasUnreadMail"));
        open(58);
        pick(3);
        pick(2);
        type("nobody");
        assertEquals("Приват: ann", get("unnamed.GameClient", null, "chatTitle"));
        type("bob");
        assertEquals("Приват: bob", get("unnamed.GameClient", null, "chatTitle"));
    }

    @Test
    public void c_friendsAreAddedFromTheChatWritersAndByNameAndRemoved() throws Exception {
        open(58);
        pick(4);
        assertArrayEquals(new String[] {"Твои друзья:", "Добавить в друзья"}, labels());
        pick(1);
        assertArrayEquals(new String[] {"Пишущие в чат:", "(2)ann", "Введи имя"}, labels());
        pick(1);
        answer(true);
        pick(2);
        type("nobody");
        pick(2);
        type("bob");
        open(216);
        assertArrayEquals(new String[] {"Твои друзья:", "(2)ann", "(1)bob", "Добавить в друзья", "Убрать из друзей"},
                labels());
        pick(4);
        pick(0);
        answer(true);
        assertArrayEquals(new String[] {"(1)bob"}, labels());
    }

    @Test
    public void d_playersAreIgnoredFromTheChatWritersAndByNameAndUnignored() throws Exception {
        open(58);
        pick(5);
        assertArrayEquals(new String[] {"Пишущие в чат:", "(2)ann", "Введи имя", "Твои игноры"}, labels());
        pick(1);
        answer(true);
        pick(2);
        type("bob");
        pick(3);
        assertArrayEquals(new String[] {"Игнорируемые:", "(2)ann", "(1)bob"}, labels());
        pick(1);
        answer(true);
        assertArrayEquals(new String[] {"Игнорируемые:", "(1)bob"}, labels());
    }

    @Test
    public void e_silencingAChatWriterOpensTheDurationsAndSendsTheComplaint() throws Exception {
        open(58);
        pick(6);
        assertArrayEquals(new String[] {"Молчанка:", "(2)ann"}, labels());
        pick(1);
        assertArrayEquals(new String[] {"5 минут", "10 минут", "1 час", "3 часа"}, labels());
        pick(2);
        answer(true);
        assertEquals(58, field(current(), "menuId"));
        Field social = StandInServer.class.getDeclaredField("socialJobs");
        social.setAccessible(true);
        Object reports = field(social.get(server), "reports");
        assertEquals("[hero (1): Бардак в чате!]", reports.toString());
    }

    @Test
    public void f_neighboursListTheHeroesOnTheMapAndOneOpensItsProfile() throws Exception {
        open(36);
        pick(2);
        assertArrayEquals(new String[] {"Соседи:", "(1)resident", "(2)ann", "(1)bob"}, labels());
        call("loadTerritory", 99, 1); // no such hero: 'player busy', no profile
        assertEquals(70, field(current(), "menuId"));
        pick(2);
        assertEquals(63, field(current(), "menuId"));
        assertArrayEquals(new String[] {"О герое", "Изучить", "Пригласить в отряд", "Напасть", "Приват", "Торговать",
            "Фотографии"}, labels());
        assertEquals("ann", field(field(get("unnamed.ProfileScreen", null, "instance"), "profile"), "name"));
    }

    @Test
    public void g_aProfileStudiesInvitesToSquadOrIsRefusedAttacksAndOpensAPrivate() throws Exception {
        bob.request(4550000, 2, "hero"); // bob ignores the hero: his invitation is refused
        open(70);
        pick(3);
        pick(2);
        assertEquals(null, squad("bob"));
        open(70);
        pick(2);
        pick(2);
        assertEquals("[hero, ann]", squad("ann"));
        pick(4);
        assertEquals("Приват: ann", get("unnamed.GameClient", null, "chatTitle"));
        open(63);
        pick(3);
        answer(true);
        assertEquals(ann.id, field(get("unnamed.GameClient", "battleScreen", "pointer"), "targetId"));
        open(63);
        pick(1);
        assertEquals(74, field(current(), "menuId"));
    }

    @Test
    public void h_theSquadChatsHandsOverTheLeadRefusesAKickByAMemberAndIsLeft() throws Exception {
        open(36);
        pick(5);
        assertArrayEquals(new String[] {"(2)hero", "(2)ann"}, labels());
        call("switchMenu", 5);
        assertEquals("Отряд hero", get("unnamed.GameClient", null, "chatTitle"));
        open(87);
        pick(1);
        pick(1); // make leader
        answer(true);
        assertEquals("[ann, hero]", squad("ann"));
        open(87);
        pick(0);
        pick(0); // kick: only the leader may
        answer(true);
        assertEquals("[ann, hero]", squad("ann"));
        open(87);
        pick(0);
        pick(2); // leave
        answer(true);
        assertEquals(null, squad("ann"));
        assertEquals(2, field(get("unnamed.GameClient", null, "player"), "role"));
    }

    @Test
    public void i_theTournamentRefusesALowLevelTakesAndWithdrawsAnApplicationAndListsChampions() throws Exception {
        setLevel("hero", 1);
        open(86);
        pick(1);
        answer(true); // level too low: the reason is shown, no application
        assertEquals(false, field(current(), "isApplied"));
        setLevel("hero", 2);
        pick(1);
        answer(true);
        assertEquals(true, field(current(), "isApplied"));
        assertEquals("Турнир: заявок 1", field(current(), "applyTitle"));
        pick(1);
        answer(true);
        assertEquals(false, field(current(), "isApplied"));
        pick(0);
        assertArrayEquals(new String[] {"Чемпионы:", "hero", "ann", "resident", "bob"}, labels());
    }

    @Test
    public void j_theServerInfoListsTheWards() throws Exception {
        assertArrayEquals(new String[] {"Подопечные:", "ann", "bob"}, open(43));
    }

    @Test
    public void k_aClanSeenInAProfileIsJoinedItsMembersActedOnLeftThenOwnClanTakesApplications() throws Exception {
        open(48);
        pick(3); // no clan yet
        assertArrayEquals(new String[] {"Назад"}, labels());
        open(70);
        pick(1); // the resident's profile names its clan
        assertArrayEquals(new String[] {"ɾɿДать заявку", "Всего 1 человек:", "(1)resident"}, open(81));
        pick(0);
        answer(true);
        assertArrayEquals(new String[] {"Всего 2 человек:", "(1)resident", "(2)hero"}, labels()); // a member applies no more
        call("switchMenu", 3);
        assertEquals("Клан Стражи", get("unnamed.GameClient", null, "chatTitle"));
        open(48);
        pick(3);
        assertArrayEquals(new String[] {"Друзья:", "(1)resident", "(2)hero"}, labels());
        pick(1);
        pick(3); // kick: only the leader may
        answer(true);
        assertEquals("[resident, hero]", clan("hero"));
        open(48);
        pick(8); // leave
        answer(true);
        assertEquals(null, clan("hero"));
        pick(0); // create
        answer(true);
        assertEquals("[hero]", clan("hero"));
        ann.request(4430000, "hero");
        pick(4);
        assertArrayEquals(new String[] {"Заявки:", "(2)ann"}, labels());
    }

    @Test
    public void l_theProfileCarriesClanSquadRoleAndUnreadPrivatesAndTheClanApplicationCostsItsPrice() throws Exception {
        ann.chat(8, "вступай к нам", "hero");
        open(70);
        pick(2);
        pick(2); // the hero invites ann: it leads a squad
        open(48);
        pick(8); // the hero leaves its own clan: the reply's profile has no clan, a squad it leads, one unread private
        answer(true);
        assertEquals(1, get("unnamed.GameClient", null, "unreadCount"));
        assertArrayEquals(new String[] {"Общий чат", "Чат отряда", "Приват", "Друзья", "Игнор", "Молчанка"}, open(58));
        open(87);
        pick(1);
        assertArrayEquals(new String[] {"Выгнать", "Сделать лидером", "Покинуть отряд"}, labels());
        setCrystals(1);
        open(70);
        pick(1); // the resident's clan
        open(81);
        pick(0); // 3 crystals asked, 1 held: the crystal prompt instead of the application
        assertEquals(222, field(current(), "menuId"));
        assertEquals(2, get("unnamed.CrystalShop", null, "crystalsNeeded"));
        setCrystals(5);
        open(81);
        pick(0);
        answer(true);
        assertEquals("[resident, hero]", clan("hero"));
        assertEquals(2, field(get("unnamed.GameClient", null, "player"), "crystals"));
        assertArrayEquals(new String[] {"Общий чат", "Чат клана", "Чат отряда", "Приват", "Друзья", "Игнор", "Молчанка"},
                open(58));
        open(48);
        pick(4); // a member who does not lead sees the applications too
        assertArrayEquals(new String[] {"Заявки:"}, labels());
    }

    // ---- helpers ----

    /** The hero's crystals on the stand-in, which the map sync then brings to the client. */
    private static void setCrystals(int crystals) throws Exception {
        Object h = invoke(world(), "heroNamed", "hero");
        Field f = h.getClass().getDeclaredField("crystals");
        f.setAccessible(true);
        f.setInt(h, crystals);
        // the map sync brings the changed purse to the client (event 6)
        for (int i = 0; i < 100 && !Integer.valueOf(crystals).equals(field(get("unnamed.GameClient", null, "player"), "crystals")); i++) {
            Thread.sleep(100);
        }
        assertEquals(crystals, field(get("unnamed.GameClient", null, "player"), "crystals"));
    }

    /** Opens a menu as its caller does and returns its rows. */
    private static String[] open(int id) throws Exception {
        invoke(get("unnamed.ChatInput", null, "instance"), "open", id);
        return (String[]) field(current(), "labels");
    }

    private static Object current() throws Exception {
        return get("unnamed.ChatInput", "instance", "currentMenu");
    }

    /** Picks the row of the current list (as the panel does). */
    private static void choose(int row) throws Exception {
        invoke(current(), "onPointerPressed", row);
    }

    /** Picks the row of the current list by its index before hidden rows are taken out. */
    private static void pick(int index) throws Exception {
        Object menu = current();
        invoke(menu, "onCommitValue", field(menu, "menuId"), index);
    }

    private static String[] labels() throws Exception {
        return (String[]) field(current(), "labels");
    }

    /** Answers the current yes/no question. */
    private static void answer(boolean yes) throws Exception {
        invoke(current(), "onFocusChanged", yes);
    }

    /** Sends the text of the current text input. */
    private static void type(String text) throws Exception {
        invoke(current(), "onError", text);
    }

    /** Types a line into the chat form and presses "Say". */
    private static void say(String text) throws Exception {
        Object screen = get("unnamed.GameClient", null, "loginScreen");
        Object input = field(screen, "input");
        invoke(input, "setString", text);
        for (int i = 0; i < 100 && (Boolean) field(screen, "busy"); i++) {
            Thread.sleep(50);
        }
        Method action = screen.getClass().getMethod("commandAction", javax.microedition.lcdui.Command.class,
                javax.microedition.lcdui.Displayable.class);
        action.invoke(screen, field(screen, "sendCommand"), field(screen, "form"));
        Thread.sleep(100);
        for (int i = 0; i < 100 && (Boolean) field(screen, "busy"); i++) {
            Thread.sleep(50);
        }
    }

    private static String log() throws Exception {
        return (String) invoke(field(get("unnamed.GameClient", null, "loginScreen"), "status"), "getText");
    }

    private static void awaitLog(String line) throws Exception {
        for (int i = 0; i < 100 && !log().contains(line); i++) {
            Thread.sleep(100);
        }
        assertTrue(log(), log().contains(line));
    }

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
        Object social = invoke(socialJobs(), "social", invoke(world(), "heroNamed", hero));
        Object squad = field(social, "squad");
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

    /** The hero's level on the stand-in and in the client's player state. */
    private static void setLevel(String hero, int level) throws Exception {
        Field world = StandInServer.class.getDeclaredField("world");
        world.setAccessible(true);
        Object w = world.get(server);
        Object h = invoke(w, "heroNamed", hero);
        Field f = h.getClass().getDeclaredField("level");
        f.setAccessible(true);
        f.setInt(h, level);
        if (hero.equals("hero")) {
            Object player = get("unnamed.GameClient", null, "player");
            Field l = player.getClass().getField("level");
            l.set(player, (byte) level);
        }
    }

    static Object invoke(Object target, String name, Object... args) throws Exception {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    // a method handle: Method.invoke's generated accessors can't load in the MIDlet's class loader
                    Object[] all = new Object[args.length + 1];
                    all[0] = target;
                    System.arraycopy(args, 0, all, 1, args.length);
                    try {
                        return MethodHandles.lookup().unreflect(m).invokeWithArguments(all);
                    } catch (Exception | Error e) {
                        throw e;
                    } catch (Throwable t) {
                        throw new IllegalStateException(t);
                    }
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Another player: a hero registered and in the world over a plain socket. */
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

        /** One request of ints, strings and longs; returns the reply body. */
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
