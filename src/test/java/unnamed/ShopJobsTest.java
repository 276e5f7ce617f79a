package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.HeadlessGame.call;
import static unnamed.HeadlessGame.field;
import static unnamed.HeadlessGame.get;
import static unnamed.HeadlessGame.set;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.StandInServer;

/**
 * The crystal shop, paid services, market and deals, chosen in the menus as a player would (the
 * list, yes/no, number and text pages call the menu's own handlers) by a new hero with the
 * stand-in's 5 crystals and 500 gold.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopJobsTest {

    private static StandInServer server;

    @BeforeClass
    public static void enterWorld() throws Throwable {
        server = HeadlessGame.enterWorld("buyer", "secret1");
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.close();
    }

    private static Object menu() throws Throwable {
        return get("unnamed.ChatInput", "instance", "currentMenu");
    }

    /** Runs a method of the menu page shown (the panel's callbacks). */
    private static Object on(String method, Object arg) throws Throwable {
        Object menu = menu();
        for (Class<?> c = menu.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(method) && m.getParameterTypes().length == (arg == null ? 0 : 1)) {
                    // a method handle: reflection's generated accessors do not load in the MIDlet's loader
                    m.setAccessible(true);
                    MethodHandle h = MethodHandles.lookup().unreflect(m).bindTo(menu);
                    return arg == null ? h.invoke() : h.invokeWithArguments(arg);
                }
            }
        }
        throw new NoSuchMethodException(method);
    }

    /** Chooses a row of the list shown, or enters a number on the number page. */
    private static void pick(int row) throws Throwable {
        on("onPointerPressed", row);
    }

    /** Chooses the row with this label. */
    private static void pick(String label) throws Throwable {
        int row = Arrays.asList(rows()).indexOf(label);
        assertTrue(label + " in " + Arrays.toString(rows()), row >= 0);
        pick(row);
    }

    private static void yes() throws Throwable {
        on("onFocusChanged", true);
    }

    private static void open(int menuId) throws Throwable {
        Object chat = get("unnamed.ChatInput", null, "instance");
        MethodHandles.lookup().unreflect(chat.getClass().getMethod("open", int.class)).invoke(chat, menuId);
    }

    private static int menuId() throws Throwable {
        return (Integer) field(menu(), "menuId");
    }

    private static String[] rows() throws Throwable {
        return (String[]) field(menu(), "labels");
    }

    private static String message() throws Throwable {
        return (String) field(menu(), "pendingMessage");
    }

    private static int player(String name) throws Throwable {
        return ((Number) get("unnamed.GameClient", "player", name)).intValue();
    }

    /** BONUSES in the game menu opens the shop at the prices the constants reply names. */
    private static void openShop() throws Throwable {
        open(0);
        pick(4);
        assertEquals(37, menuId());
    }

    @Test
    public void a_nativeBundlesAreListedConfirmedAndNeverCredited() throws Throwable {
        openShop();
        assertEquals("+\u027e\u027fКристаллы", rows()[0]);
        pick(0);
        assertEquals(228, menuId());
        assertArrayEquals(new String[] {"+24\u027e\u027f за 33 р.", "+48\u027e\u027f за 64 р."}, rows());
        pick(1);
        assertEquals(229, menuId());
        on("onSave", null);
        assertEquals(37, menuId());
        pick(1); // the web payment page opens through the host
        assertEquals(5, player("crystals"));
    }

    @Test
    public void b_smsOffersComeFromTheServerAndAFailedSendShowsTheManualText() throws Throwable {
        open(85);
        assertEquals(Arrays.asList("Кристаллы +10\u027e\u027f", "Кристаллы +35\u027e\u027f"), Arrays.asList(rows()));
        pick(0);
        assertEquals(152, menuId());
        yes();
        assertEquals(150, menuId());
        assertTrue(message(), message().contains("_lastlimit_00000_01_" + String.format("%08d", player("currentId")) + "\"\rбез кавычек, на номер\r7132"));
        assertEquals(5, player("crystals"));
    }

    private static void tapGold() throws Throwable {
        Object map = get("unnamed.GameClient", null, "battleScreen");
        Object gold = field(map, "goldWidget");
        for (Method m : map.getClass().getMethods()) {
            if (m.getName().equals("onActivate")) {
                MethodHandles.lookup().unreflect(m).invoke(map, gold);
            }
        }
    }

    @Test
    public void c_goldForCrystalsFromTheHudGold() throws Throwable {
        tapGold();
        assertEquals(161, menuId()); // how many crystals, 1 to all 5
        assertEquals(-2, on("getDefaultResult", 161)); // back returns to the game
        on("onPointerDragged", 1);
        assertEquals(154, menuId());
        yes();
        assertEquals(4, player("crystals"));
        assertEquals(520, player("gold"));
    }

    @Test
    public void d_paidServicesAreChargedUntilTheCrystalsFallShort() throws Throwable {
        openShop();
        pick("Премиум"); // the tiers: x2 for 2 crystals a period, x3 for 8
        assertArrayEquals(new String[] {"Премиум x2 за 2\u027e\u027f", "Премиум x3 за 8\u027e\u027f"}, rows());
        pick(0);
        on("onPointerDragged", 1);
        yes();
        assertEquals(2, player("crystals"));
        openShop();
        pick("Вместимость"); // a place for 1 crystal
        on("onPointerDragged", 2);
        assertEquals(158, menuId());
        yes();
        assertEquals(0, player("crystals"));
        openShop();
        pick("Переобучение"); // for 3 crystals: the prompt to get crystals instead
        assertEquals(222, menuId());
        assertTrue(message(), message().startsWith("У тебя 0\u027e\u027f, нужно еще 3"));
    }

    @Test
    public void e_marketOffersBuyEventsAndSearch() throws Throwable {
        open(36);
        pick("Рынок");
        assertEquals(100, menuId());
        pick("Предложения");
        assertArrayEquals(new String[] {"Меч ВЕКС", "Щит ПРЕД", "3xЗелье СУН"}, rows());
        pick(0);
        assertEquals(142, menuId());
        yes();
        assertEquals(400, player("gold"));
        assertArrayEquals(new String[] {"Щит ПРЕД", "3xЗелье СУН"}, rows());
        open(103);
        on("onTimer", 2); // the Purchases row shows what was bought
        assertTrue((String) field(menu(), "footerText"), ((String) field(menu(), "footerText")).startsWith("Меч ВЕКС за 120"));
        open(100);
        pick("Поиск");
        on("onError", "пред");
        assertEquals(104, menuId());
        assertArrayEquals(new String[] {"Щит ПРЕД"}, rows());
        pick(0); // 900 gold is more than the hero holds: exchange crystals first
        assertEquals(224, menuId());
        open(100);
        pick("Поиск");
        on("onError", "булава");
        assertEquals(205, menuId());
        assertEquals("Ничего не найдено", message());
    }

    /** A stand-in object reached from the server the test started. */
    private static Object stub(Object target, String name) throws Exception {
        java.lang.reflect.Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    private static Object hero(int id) throws Exception {
        Method byId = stub(server, "world").getClass().getDeclaredMethod("heroById", int.class);
        byId.setAccessible(true);
        return byId.invoke(stub(server, "world"), id);
    }

    @Test
    public void f_ownGoodsAreWithdrawn() throws Throwable {
        // a ring the hero put on the market (the inventory's 'put on market' hands lots to ShopJobs)
        Class<?> goods = Class.forName("stubs.ShopJobs$Goods");
        java.lang.reflect.Constructor<?> make = goods.getDeclaredConstructor(int.class, String.class, String.class, int.class);
        make.setAccessible(true);
        Method put = stub(server, "shopJobs").getClass().getDeclaredMethod("putOnMarket", hero(1).getClass(), goods, int.class);
        put.setAccessible(true);
        put.invoke(stub(server, "shopJobs"), hero(player("currentId")), make.newInstance(99, "Кольцо", "", 1), 50);
        open(100);
        pick("Твои товары");
        assertArrayEquals(new String[] {"Кольцо"}, rows());
        pick(0);
        assertEquals(143, menuId());
        yes();
        assertEquals(205, menuId()); // reopened: nothing left on sale
    }

    private static void trade() throws Throwable {
        Object deals = get("unnamed.DealMenu", null, "instance");
        MethodHandles.lookup().unreflect(deals.getClass().getMethod("openDeal", int.class, int.class, int.class))
                .invoke(deals, -1, 1, 63); // 'Trade' in the resident's profile
    }

    @Test
    public void g_dealWithGoldAndAnItemIsAgreedAndCarriedOut() throws Throwable {
        trade();
        assertEquals(239, menuId());
        assertArrayEquals(new String[] {"Ты отдашь:", "Золото 0\u027c\u027d", "Добавить вещь", "Ты получишь:",
                "Золото 0\u027c\u027d", "Согласен?", "Отказаться"}, rows());
        assertTrue((Boolean) get("unnamed.Notifier", "instance", "counterActive"));
        assertTrue((Integer) get("unnamed.Notifier", "instance", "counterValue") > 170); // of 180 s
        pick(1);
        on("onPointerDragged", 100);
        assertEquals("Золото 100\u027c\u027d", rows()[1]);
        // the sword bought on the market goes in (the inventory list 243 offers the hero's items)
        Object deals = get("unnamed.DealMenu", null, "instance");
        java.lang.reflect.Field item = deals.getClass().getDeclaredField("selectedItemId");
        item.set(deals, 1);
        Method sell = deals.getClass().getDeclaredMethod("sendSell", int.class);
        sell.setAccessible(true);
        MethodHandles.lookup().unreflect(sell).invoke(deals, 1);
        assertEquals("Меч ВЕКС", rows()[2]);
        pick(2);
        yes(); // taken out again
        assertEquals("Добавить вещь", rows()[2]);
        pick("Согласен?"); // the resident, played by no client, agrees: the deal is done
        assertEquals("resident", message());
        assertEquals(290, player("gold")); // 100 and 10% tax
        assertEquals(0, ((java.util.Vector<?>) get("unnamed.GameClient", "player", "items")).size());
    }

    @Test
    public void h_aRefusingPartnerAndACancelledDeal() throws Throwable {
        java.lang.reflect.Field refuses = hero(1).getClass().getDeclaredField("refuseDeals");
        refuses.setAccessible(true);
        refuses.set(hero(1), true);
        trade();
        assertEquals("Автоотказ от торговли!", field(get("unnamed.DealMenu", null, "instance"), "pendingMessage"));
        refuses.set(hero(1), false);
        trade();
        open(36);
        pick("Сделки"); // the open deals, the partner online
        assertArrayEquals(new String[] {"\u036a\u036bresident"}, rows());
        pick(0);
        assertEquals(239, menuId());
        pick("Отказаться");
        assertEquals(241, menuId());
        yes();
        assertEquals(0, ((java.util.Vector<?>) get("unnamed.GameClient", "player", "items")).size());
    }

    @Test
    public void i_theServerRefusesWhatTheHeroCannotPay() throws Throwable {
        // a client that thinks it holds 50 crystals and 5000 gold; the hero holds none and 290
        java.lang.reflect.Field crystals = get("unnamed.GameClient", null, "player").getClass().getField("crystals");
        crystals.set(get("unnamed.GameClient", null, "player"), 50);
        openShop();
        pick("Смена пола");
        pick(1);
        yes();
        openShop();
        pick("Смена имени питомца");
        on("onError", "Шарик");
        openShop();
        pick("Безопасность");
        on("onPointerDragged", 1);
        yes();
        openShop();
        pick("Смена расы");
        pick(1);
        yes();
        tapGold();
        on("onPointerDragged", 10);
        yes();
        assertEquals(50, player("crystals")); // no state came back
        java.lang.reflect.Field gold = get("unnamed.GameClient", null, "player").getClass().getField("gold");
        gold.set(get("unnamed.GameClient", null, "player"), 5000);
        open(100);
        pick("Предложения");
        pick("Щит ПРЕД");
        yes();
        assertArrayEquals(new String[] {"Щит ПРЕД", "3xЗелье СУН"}, rows()); // still on sale
        assertEquals(0, stub(hero(player("currentId")), "crystals"));
    }
}
