package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.HeadlessGame.call;
import static unnamed.HeadlessGame.field;
import static unnamed.HeadlessGame.get;
import static unnamed.HeadlessGame.set;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.StandInServer;

/** Hero, inventory and pet jobs (29-34), chosen in the game's menus as a player would, against the stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HeroJobsTest {

    private static StandInServer server;

    @BeforeClass
    public static void enterWorld() throws Throwable {
        server = HeadlessGame.enterWorld("hero", "secret1");
    }

    @AfterClass
    public static void stopServer() throws Throwable {
        server.close();
    }

    @Test
    public void a_heroStatusAndThePlacesOfTheBackpack() throws Throwable {
        open(0);
        choose(2); // HERO
        choose(0); // Qualities
        assertEquals(72, field(menu(), "menuId"));
        assertEquals(20, get("unnamed.GameClient", null, "maxRounds"));
        assertEquals(11, ((int[]) get("unnamed.GameClient", null, "groupCounts")).length);
        assertEquals(10, get("unnamed.GameClient", null, "repairCost"));
        assertEquals(50, get("unnamed.GameClient", null, "minSlots"));
    }

    @Test
    public void b_aSkillIsLearntThenRefusedWithNoPointsLeft() throws Throwable {
        open(4);
        choose(1); // Skills: only the skill the level allows is listed
        assertEquals(1, ((String[]) field(menu(), "labels")).length);
        choose(0);
        choose("Изучить");
        assertEquals(1, ((int[]) player("unitCounts"))[0]);
        assertEquals(0, player("totalB"));
        open(8);
        choose("Изучить");
        assertEquals(1, ((int[]) player("unitCounts"))[0]);
    }

    @Test
    public void c_photosOpenAnEmptyList() throws Throwable {
        open(4);
        choose(3); // Photos: no request for them stands in the code
        assertEquals(1000000, field(menu(), "menuId"));
        assertEquals(4, field(menu(), "backResult"));
    }

    @Test
    public void e_inventoryActionsChangeTheItems() throws Throwable {
        open(0);
        choose(3); // INVENTORY: the hub
        assertEquals(5, field(menu(), "menuId"));
        invoke(menu(), "onKeyUp", 0); // the weapons slot
        assertEquals(2, ((String[]) field(menu(), "labels")).length);
        item(0, "Надеть");
        assertEquals(1, field(item(0), "state"));
        item(0, "Починить");
        invoke(menu(), "onFocusChanged", true);
        assertEquals(10, field(item(0), "xPos"));
        item(0, "Заточить");
        invoke(menu(), "onFocusChanged", true);
        assertEquals(1, field(item(0), "minLevel"));
        item(0, "Дать образ");
        choose(0);
        invoke(menu(), "onFocusChanged", true);
        assertEquals(6, items().size()); // the old sword gave its look and is gone
        item(0, "Снять");
        assertEquals(0, field(item(0), "state"));
        int gold = (Integer) player("gold");
        item(2, "Открыть до предела"); // both chests
        assertEquals(gold + 100, player("gold"));
        item(3, "Использовать"); // the ore: refused, then made into a ring
        assertEquals("Руда", field(item(3), "baseName"));
        invoke(menu(), "onFocusChanged", true);
        item(3, "Перековать");
        invoke(menu(), "onFocusChanged", true);
        assertEquals("Кольцо", field(item(items().size() - 1), "baseName"));
        item(1, "Использовать"); // a potion
        assertEquals(2, field(item(1), "count"));
        item(1, "Выставить");
        invoke(menu(), "onPointerDragged", 1);
        invoke(menu(), "onPointerDragged", 2);
        assertEquals(1, field(item(1), "count"));
        item(1, "Сбыть");
        invoke(menu(), "onFocusChanged", true);
        assertEquals("Волк", field(item(1), "baseName"));
    }

    @Test
    public void f_aPetIsSummonedTrainedAndRenamed() throws Throwable {
        int crystals = (Integer) player("crystals");
        item(1, "Призвать");
        assertEquals(0, player("targetX")); // the pet follows the hero
        item(1, "Обучить");
        choose(0);
        invoke(menu(), "onFocusChanged", true);
        assertEquals(1, invoke(item(1), "getLevelCount", (byte) 0));
        open(37);
        choose("Смена имени питомца");
        invoke(menu(), "onError", "Серый");
        assertEquals("Волк «Серый»", invoke(item(1), "getFullName"));
        assertEquals(crystals - 2, player("crystals"));
    }

    @Test
    public void g_theSignatureAndTheSummonedPetShowInTheProfile() throws Throwable {
        open(71);
        choose(2); // Signature
        invoke(menu(), "onError", "Привет всем");
        call("loadTerritory", 2, 36);
        assertEquals("Привет всем", get("unnamed.ProfileScreen", "instance", "about"));
        choose("Изучить"); // the hero's things, group 8 (pets) in hub slot 7
        assertEquals("Волк", ((String[]) get("unnamed.PetTrainingScreen", null, "slotLabels"))[7]);
    }

    private static Object player(String name) throws Throwable {
        return get("unnamed.GameClient", "player", name);
    }

    private static Vector<?> items() throws Throwable {
        return (Vector<?>) player("effects");
    }

    private static Object item(int index) throws Throwable {
        return items().elementAt(index);
    }

    /** Chooses the item at the backpack's index (menu 10 lists the group, so opens it first) and one of its actions. */
    private static void item(int index, String action) throws Throwable {
        set("unnamed.PetTrainingScreen", "selectedIndex", index);
        open(11);
        choose(action);
    }

    private static Object menu() throws Throwable {
        return get("unnamed.ChatInput", "instance", "currentMenu");
    }

    private static void open(int id) throws Throwable {
        invoke(get("unnamed.ChatInput", null, "instance"), "open", id);
    }

    /** Chooses the row of the current list, as the list page does. */
    private static void choose(int row) throws Throwable {
        for (int i = 0; i < 50 && (Boolean) invoke(menu(), "isBusy"); i++) {
            Thread.sleep(100);
        }
        invoke(menu(), "onPointerPressed", row);
    }

    private static void choose(String label) throws Throwable {
        String[] labels = (String[]) field(menu(), "labels");
        for (int i = 0; i < labels.length; i++) {
            if (labels[i].startsWith(label)) {
                choose(i);
                return;
            }
        }
        throw new AssertionError(label + " not in " + java.util.Arrays.toString(labels));
    }

    /**
     * Calls a method of the game through a method handle: Method.invoke, called often, makes the JVM generate an
     * accessor class that MicroEmulator's class loader cannot load.
     */
    private static Object invoke(Object target, String name, Object... args) throws Throwable {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    Object[] all = new Object[args.length + 1];
                    all[0] = target;
                    System.arraycopy(args, 0, all, 1, args.length);
                    return MethodHandles.lookup().unreflect(m).invokeWithArguments(all);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }
}
