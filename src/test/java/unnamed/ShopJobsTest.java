package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.HeadlessGame.DOWN;
import static unnamed.HeadlessGame.FIRE;
import static unnamed.HeadlessGame.NO;
import static unnamed.HeadlessGame.RIGHT;
import static unnamed.HeadlessGame.YES;
import static unnamed.HeadlessGame.awaitMenu;
import static unnamed.HeadlessGame.awaitPage;
import static unnamed.HeadlessGame.choose;
import static unnamed.HeadlessGame.field;
import static unnamed.HeadlessGame.get;
import static unnamed.HeadlessGame.highlight;
import static unnamed.HeadlessGame.invoke;
import static unnamed.HeadlessGame.key;
import static unnamed.HeadlessGame.menu;
import static unnamed.HeadlessGame.menuId;
import static unnamed.HeadlessGame.page;
import static unnamed.HeadlessGame.rows;

import java.io.DataInputStream;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.StandInServer;

/**
 * The crystal shop, paid services, market and deals (jobs 35-39) as a new hero's user works them, with the stand-in's
 * starting purse (500 gold and the crystals for each service once): the phone's keys on the game canvas (FIRE on the
 * map opens the game menu, 8 steps down a list, 5 chooses or presses the keyboard's key, 6 steps right, the left soft
 * key says yes or submits, the right one no or back), the HUD's gold tapped. The other side of a deal is the
 * stand-in's resident or another player over a socket (SocialJobsTest.Peer).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopJobsTest {

    private static StandInServer server;
    /** Another player, the other side of the deals of i and j (kept: a socket no longer held is closed). */
    private static SocialJobsTest.Peer trader;

    @BeforeClass
    public static void enterWorld() throws Throwable {
        server = HeadlessGame.enterWorld("buyer", "secret1");
        java.lang.reflect.Field peers = SocialJobsTest.class.getDeclaredField("server"); // where a Peer looks its hero up
        peers.setAccessible(true);
        peers.set(null, server);
    }

    @AfterClass
    public static void stopServer() throws Throwable {
        server.close();
    }

    @Test
    public void a_theHudGoldChangesACrystalForGold() throws Throwable {
        int crystals = player("crystals"), gold = player("gold");
        Object widget = field(get("unnamed.GameClient", null, "battleScreen"), "goldWidget");
        Object canvas = get("unnamed.GameClient", null, "canvas");
        // This polls up to 10 s for the gold widget to show over the map. It goes on without
        // failing when the wait runs out.
        for (int i = 0; i < 100 && !(field(widget, "visible").equals(true) && field(canvas, "lastScene") != null
                && field(canvas, "lastScene").getClass().getSimpleName().equals("MapScreen")); i++) {
            Thread.sleep(100);
        }
        Thread.sleep(500); // the HUD slides in
        // The tap lands in the widget's middle: contentX 10 and contentWidth 40 give x 30.
        int x = (Integer) field(widget, "contentX") + (Integer) field(widget, "contentWidth") / 2;
        int y = (Integer) field(widget, "contentY") + (Integer) field(widget, "contentHeight") / 2;
        invoke(canvas, "pointerPressed", x, y);
        invoke(canvas, "pointerReleased", x, y);
        awaitMenu(161); // how many crystals
        type("1");
        awaitMenu(154);
        key(YES);
        assertEquals(crystals - 1, player("crystals"));
        assertEquals(gold + 20, player("gold"));
    }

    @Test
    public void b_aNativeBundleIsConfirmedAndNeverCredited() throws Throwable {
        int crystals = player("crystals");
        menu("БОНУСЫ", "+\u027e\u027fКристаллы");
        awaitMenu(228);
        assertEquals(Arrays.asList("+24\u027e\u027f за 33 р.", "+48\u027e\u027f за 64 р."), rows());
        choose("+48\u027e\u027f за 64 р.");
        awaitMenu(229); // 'confirm the payment'
        key(YES);
        awaitMenu(37);
        assertEquals(crystals, player("crystals"));
    }

    @Test
    public void c_eachPaidServiceChangesTheHeroAsItsTextSays() throws Throwable {
        menu("ГЕРОЙ", "Умения");
        choose("Сила");
        choose("Изучить");
        awaitMenu(7);
        menu("БОНУСЫ", "Переобучение");
        key(YES);
        awaitMenu(37);
        assertEquals(1, player("totalB")); // the point learnt is back in the pool
        assertEquals(0, ((int[]) get("unnamed.GameClient", "player", "unitCounts"))[0]);
        choose("Премиум");
        choose("Премиум x2 за 2\u027e\u027f");
        type("1"); // periods of 30 minutes
        key(YES);
        awaitMenu(37);
        assertEquals((byte) 0, get("unnamed.GameClient", "player", "effectId"));
        // One 30-minute period is 1 800 000 ms; asking only for more than 29 minutes allows for
        // the time the steps took.
        assertTrue((Long) get("unnamed.GameClient", "player", "effectTime") > 29 * 60000L);
        choose("Безопасность");
        type("1");
        key(YES);
        awaitMenu(37);
        assertEquals(true, get("unnamed.GameClient", "player", "boosted"));
        choose("Вместимость");
        type("1");
        key(YES);
        awaitMenu(37);
        assertEquals(21, invoke(get("unnamed.GameClient", null, "player"), "getTotalLimit"));
        choose("Смена расы");
        awaitMenu(2);
        choose("race 2 m");
        key(YES);
        awaitMenu(37);
        assertEquals(1, player("race"));
        choose("Смена пола");
        choose("Женский");
        key(YES);
        awaitMenu(37);
        assertEquals(1, player("solid"));
        int crystals = player("crystals");
        choose("Смена пола"); // the gender it has now is not sold again
        choose("Женский");
        assertEquals(82, menuId());
        assertEquals(crystals, player("crystals"));
    }

    @Test
    public void d_thePetsNewNameCostsThePriceTheShopShows() throws Throwable {
        act(7, "Волк", "Призвать");
        awaitMenu(10);
        int crystals = player("crystals");
        menu("БОНУСЫ");
        highlight("Смена имени питомца");
        assertEquals("Смени имя своему питомцу за 1\u027e\u027f", hint());
        key(FIRE);
        type("бим");
        awaitMenu(37);
        assertEquals(crystals - 1, player("crystals"));
        assertTrue(names().contains("Волк «бим»"));
        choose("Переобучение"); // no crystals left: the prompt to get them
        awaitMenu(222);
        assertTrue(pending().startsWith("У тебя 0\u027e\u027f, нужно еще 3"));
    }

    @Test
    public void e_aLotBoughtOnTheMarketLandsInTheBackpackAndSearchFindsLots() throws Throwable {
        int gold = player("gold");
        menu("МИР", "Рынок", "Предложения");
        assertEquals(Arrays.asList("Меч ВЕКС", "Щит ПРЕД", "3xЗелье СУН"), rows());
        choose("Меч ВЕКС");
        awaitMenu(142);
        key(YES);
        awaitMenu(101);
        assertEquals(Arrays.asList("Щит ПРЕД", "3xЗелье СУН"), rows());
        assertEquals(gold - 120, player("gold"));
        assertTrue(names().contains("Меч ВЕКС"));
        key(NO);
        choose("Поиск");
        type("пред");
        awaitMenu(104);
        assertEquals(Arrays.asList("Щит ПРЕД"), rows());
        key(NO);
        choose("Поиск");
        type("булава");
        awaitMenu(205);
        assertEquals("Ничего не найдено", pending());
    }

    @Test
    public void f_ownGoodsAreListedAndWithdrawnToTheBackpack() throws Throwable {
        act(3, "3xЗелье", "Выставить на рынок");
        key(FIRE); // how many: 1
        key(YES);
        key(FIRE); // the price: 1
        key(YES);
        awaitMenu(10);
        assertEquals(2, potions());
        menu("МИР", "Рынок", "Твои товары");
        assertEquals(Arrays.asList("Зелье"), rows());
        choose("Зелье");
        awaitMenu(143);
        key(YES);
        awaitMenu(205); // reopened: nothing left on sale
        assertEquals(3, potions());
    }

    @Test
    public void g_aDealWithGoldUpToThePurseLessTaxAndABoughtThingIsAgreedAndCarriedOut() throws Throwable {
        trade("resident");
        assertEquals(Arrays.asList("Ты отдашь:", "Золото 0\u027c\u027d", "Добавить вещь", "Ты получишь:",
                "Золото 0\u027c\u027d", "Согласен?", "Отказаться"), rows());
        int gold = player("gold");
        choose("Золото 0\u027c\u027d");
        awaitMenu(240);
        // The cap leaves room for the 10 % tax. 500 gold gives 500 * 100 / 110 = 454 with integer
        // division, and giving 100 then costs 110, as checked below.
        assertEquals(gold * 100 / 110, field(page(), "maxValue")); // all the gold but its 10 % tax
        type("100");
        awaitMenu(239);
        choose("Добавить вещь");
        awaitMenu(243);
        assertTrue(rows().contains("Меч ВЕКС")); // bought on the market
        choose("Меч ВЕКС");
        awaitMenu(239);
        assertEquals(Arrays.asList("Золото 100\u027c\u027d", "Меч ВЕКС"), rows().subList(1, 3));
        choose("Меч ВЕКС");
        key(YES); // taken out again (242)
        awaitMenu(239);
        assertEquals("Добавить вещь", rows().get(2));
        choose("Добавить вещь");
        choose("Меч ВЕКС");
        awaitMenu(239);
        // The resident's gold is read before the agreement, so the check after it sees only this
        // deal's 100.
        Object resident = hero("resident");
        int residentGold = (Integer) field(resident, "gold");
        choose("Согласен?"); // the resident, played by no client, agrees: the deal is done
        awaitMenu(1000000);
        assertEquals("resident", pending());
        assertEquals(gold - 110, player("gold"));
        assertFalse(names().contains("Меч ВЕКС"));
        assertEquals(residentGold + 100, field(resident, "gold"));
        assertTrue(field(resident, "items").toString(), ((List<?>) field(resident, "items")).stream()
                .anyMatch(item -> "Меч ВЕКС".equals(name(item))));
    }

    @Test
    public void h_aPartnerRefusingDealsOrGoneIsToldInANoticeOverItsProfileAndAnOpenDealIsCancelledFromTheDealsList()
            throws Throwable {
        SocialJobsTest.Peer seller = new SocialJobsTest.Peer("seller");
        seller.request(1458000, 0, 1); // another player's settings refuse deals
        trade("seller");
        assertTrue(noticed("Автоотказ от торговли!"));
        awaitMenu(63); // the profile stays under the notice
        seller.socket.close(); // it leaves the game
        await(() -> field(hero("seller"), "inWorld").equals(false));
        choose("Торговать");
        assertTrue(noticed("Сделка невозможна"));
        awaitMenu(63);
        trade("resident");
        menu("МИР", "Сделки"); // the open deals, the partner online
        assertEquals(Arrays.asList("\u036a\u036bresident"), rows());
        choose("resident");
        awaitMenu(239);
        choose("Отказаться");
        awaitMenu(241);
        key(YES);
        assertEquals(0, deals().size());
    }

    @Test
    public void i_aDealOfferedByAnotherPlayerIsToldWithItsRowAndEachChangeOfItsTermsOrAgreementComesUntilItIsCancelled()
            throws Throwable {
        trader = new SocialJobsTest.Peer("trader");
        // The reply's first int is its code and the next is the deal's id, which every later
        // request of this deal carries.
        DataInputStream offer = trader.request(4360010, player("currentId"));
        assertEquals(4360011, offer.readInt());
        int deal = offer.readInt();
        await(() -> noticed("Новая сделка\nс trader\n(МЕНЮ-Мир-Сделки)")); // the map sync's event -68
        menu("МИР", "Сделки");
        choose("trader");
        awaitMenu(239);
        trader.request(4360020, deal, 50L); // the open deal shows its gold
        await(() -> rows().get(4).equals("Золото 50\u027c\u027d"));
        choose("Согласен?");
        await(() -> rows().contains("Согласился"));
        trader.request(4360020, deal, 60L); // new terms void the agreement
        await(() -> noticed("Условия обмена\nс trader изменились") && rows().contains("Согласен?"));
        trader.request(4360040, deal, true);
        await(() -> field(field(deals().get(0), "firstBranch"), "agreed").equals(true)); // the offering side's
        trader.request(4360050, deal); // cancelled: the deal and its page leave the client
        await(() -> deals().isEmpty() && menuId() != 239);
    }

    @Test
    public void j_aDealOfferedToAnotherPlayerLapsesAfterItsTimeAndLeavesTheClient() throws Throwable {
        // This is set before the deal opens and cleared once it has lapsed, so only this deal gets
        // the 5 s life.
        System.setProperty("stubs.dealMs", "5000");
        trade("trader");
        awaitMenu(239);
        await(() -> deals().isEmpty() && menuId() == 63); // back to the profile it was opened from
        System.clearProperty("stubs.dealMs");
    }

    /** The inventory's hub slot, then the thing named in its list, then the action named. */
    private static void act(int slot, String name, String action) throws Throwable {
        menu("ИНВЕНТАРЬ");
        // This steps down at most 13 times until the page's slotCount equals the slot. FIRE then
        // opens whichever slot it reached.
        for (int i = 0; i < 13 && !field(page(), "slotCount").equals(slot); i++) {
            key(DOWN);
        }
        key(FIRE);
        choose(name);
        choose(action);
    }

    /** 'Trade' in a hero's profile, from the neighbours of the world menu. */
    private static void trade(String hero) throws Throwable {
        menu("МИР", "Соседи", hero);
        awaitMenu(63);
        choose("Торговать");
        awaitPage();
    }

    private static int player(String name) throws Throwable {
        return ((Number) get("unnamed.GameClient", "player", name)).intValue();
    }

    /** The names of the things in the backpack. */
    private static List<String> names() throws Throwable {
        List<String> names = new java.util.ArrayList<String>();
        for (Object item : (Vector<?>) get("unnamed.GameClient", "player", "effects")) {
            names.add((String) invoke(item, "getFullName"));
        }
        return names;
    }

    /** The potions in the backpack. */
    private static int potions() throws Throwable {
        return (Integer) invoke(get("unnamed.GameClient", null, "player"), "sumEffects", 103L);
    }

    /** A hero of the stand-in, by name. */
    private static Object hero(String name) throws Throwable {
        // getDeclaredMethod with setAccessible reaches heroNamed whatever its access. The world is
        // read twice, once for its class and once as the target.
        Method named = field(server, "world").getClass().getDeclaredMethod("heroNamed", String.class);
        named.setAccessible(true);
        return named.invoke(field(server, "world"), name);
    }

    private static String name(Object item) {
        try {
            // The checked exception is wrapped so the stream lambda in g can call this.
            return (String) field(item, "name");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The client's open deals. */
    private static Vector<?> deals() throws Throwable {
        return (Vector<?>) get("unnamed.GameClient", "player", "items");
    }

    /**
     * Whether a notice shown or queued (Notifier) spells the text: its glyphs, as the dialog font maps the text's
     * letters (Font2.classify), spaces and line breaks left out.
     */
    private static boolean noticed(String text) throws Throwable {
        Class<?> font = HeadlessGame.type("unnamed.Font2");
        // classify takes the letter, the font and the letter before it, so one letter can map to
        // different glyphs. The first letter is given a space as the one before.
        MethodHandle glyph = MethodHandles.lookup().unreflect(font.getMethod("classify", char.class, font, char.class));
        List<Integer> wanted = new ArrayList<Integer>();
        for (int i = 0; i < text.length(); i++) {
            wanted.add((Integer) glyph.invoke(text.charAt(i), get("unnamed.GameClient", null, "dialogFont"),
                    i > 0 ? text.charAt(i - 1) : ' '));
        }
        // Ids of zero or less are dropped on both sides, so the way the notice wraps its lines
        // does not matter, only the order of the glyphs.
        wanted.removeIf(id -> id <= 0);
        for (Object notice : (Vector<?>) get("unnamed.Notifier", "instance", "messageQueue")) {
            List<Integer> shown = new ArrayList<Integer>();
            // Each queued notice is an array whose first element holds the glyph lines.
            for (int[] line : (int[][]) field(((Object[]) notice)[0], "lines")) {
                Arrays.stream(line).filter(id -> id > 0).forEach(shown::add);
            }
            // The whole sequence must match, so a notice holding the text plus more does not
            // count.
            if (shown.equals(wanted)) {
                return true;
            }
        }
        return false;
    }

    private interface Check {
        boolean holds() throws Throwable;
    }

    /** Waits up to 20 s for the check to hold. */
    private static void await(Check check) throws Throwable {
        for (int i = 0; i < 200 && !check.holds(); i++) {
            Thread.sleep(100);
        }
        assertTrue(check.holds());
    }

    /** The text of the dialog shown now. */
    private static String pending() throws Throwable {
        awaitPage();
        return (String) field(get("unnamed.ChatInput", "instance", "currentMenu"), "pendingMessage");
    }

    /** The description shown for the highlighted row. */
    private static String hint() throws Throwable {
        awaitPage();
        Object panel = get("unnamed.ChatInput", "instance", "panel");
        // A pending top page, when there is one, is the page shown over topPage.
        Object top = field(panel, "pendingTop") != null ? field(panel, "pendingTop") : field(panel, "topPage");
        return (String) field(top, "text");
    }

    /**
     * Types on the keyboard of the text or number page shown (its table now), after backspaces over the text a text
     * page holds: arrows to each key and FIRE; then submits.
     */
    private static void type(String text) throws Throwable {
        // This waits up to 5 s for the keyboard page, then for the page to be idle.
        for (int i = 0; i < 50 && !HeadlessGame.type("unnamed.TextGridField").isInstance(page()); i++) {
            Thread.sleep(100);
        }
        awaitPage();
        // Backspace is pressed at most as many times as the starting text is long, and only while
        // clearCol is not negative. A page with clearCol below zero keeps its text.
        for (int n = ((String) field(page(), "text")).length(); n > 0 && (Integer) field(page(), "clearCol") >= 0; n--) {
            press((Integer) field(page(), "backspaceRow"), (Integer) field(page(), "backspaceCol"));
        }
        for (char c : text.toCharArray()) {
            // Only the table shown now is searched. A character on no row of it gets no press, and
            // a character on two rows is pressed on each.
            String[][] keys = ((String[][][]) field(page(), "labels"))[(Integer) field(page(), "tableIndex")];
            for (int row = 0; row < keys.length; row++) {
                if (Arrays.asList(keys[row]).contains(String.valueOf(c))) {
                    press(row, Arrays.asList(keys[row]).indexOf(String.valueOf(c)));
                }
            }
        }
        key(YES);
    }

    /**
     * This takes row before column, the reverse of SocialJobsTest's tapKey. The cursor moves only
     * down and right, up to 10 and 12 steps, so a key above or to the left is reached only if the
     * cursor wraps. FIRE is pressed wherever it stops.
     */
    private static void press(int row, int col) throws Throwable {
        for (int i = 0; i < 10 && !field(page(), "cursorRow").equals(row); i++) {
            key(DOWN);
        }
        for (int i = 0; i < 12 && !field(page(), "cursorCol").equals(col); i++) {
            key(RIGHT);
        }
        key(FIRE);
    }
}
