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
        server = StandInServer.start(5190, 54001);
        HeadlessGame.play();
        HeadlessGame.awaitMenu();
        set("unnamed.GameClient", "name", "buyer");
        set("unnamed.GameClient", "password", "secret1");
        call("register");
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.close();
    }

    private static Object menu() throws Throwable {
        return get("unnamed.ChatInput", "instance", "currentMenu");
    }

    /** Runs a method of the menu page shown (the panel's callbacks). */
    private static void on(String method, Object arg) throws Throwable {
        Object menu = menu();
        for (Class<?> c = menu.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(method) && m.getParameterTypes().length == (arg == null ? 0 : 1)) {
                    // a method handle: reflection's generated accessors do not load in the MIDlet's loader
                    m.setAccessible(true);
                    MethodHandle h = MethodHandles.lookup().unreflect(m).bindTo(menu);
                    if (arg == null) {
                        h.invoke();
                    } else {
                        h.invokeWithArguments(arg);
                    }
                    return;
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
        assertTrue(message(), message().contains("на номер\r7132"));
        assertEquals(5, player("crystals"));
    }

    @Test
    public void c_goldForCrystals() throws Throwable {
        openShop();
        pick("Золото"); // how many crystals, 1 to all 5
        assertEquals(161, menuId());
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
}
