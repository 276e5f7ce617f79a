package unnamed;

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
import static unnamed.HeadlessGame.invoke;
import static unnamed.HeadlessGame.key;
import static unnamed.HeadlessGame.menu;
import static unnamed.HeadlessGame.menuId;
import static unnamed.HeadlessGame.page;
import static unnamed.HeadlessGame.rows;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.StandInServer;

/**
 * Hero, inventory and pet jobs (29-34) against the stand-in, driven as a player drives them: the phone's keys on the
 * game canvas (FIRE on the map opens the game menu, 8 steps down a list or the inventory hub, 5 chooses, the left soft
 * key says yes or submits, the right one no or back) and the on-screen keyboard of the text prompts.
 */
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
        menu("ГЕРОЙ", "Качества");
        assertEquals(72, menuId());
        prompt(" \\(1ур\\)\n0\u027a\u027b из \\d+\u027a\u027b\n500\u027c\u027d 35\u027e\u027f\n\n.*\n100\u028e\u028f из 100\u028e\u028f"); // level, purse, health
        assertEquals(20, get("unnamed.GameClient", null, "maxRounds"));
        assertEquals(11, ((int[]) get("unnamed.GameClient", null, "groupCounts")).length);
        assertEquals(10, get("unnamed.GameClient", null, "repairCost"));
        assertEquals(50, get("unnamed.GameClient", null, "minSlots"));
    }

    @Test
    public void b_aSkillChosenInTheListIsLearntThenRefusedForNoPointsAndTheLevel() throws Throwable {
        menu("ГЕРОЙ", "Умения"); // only the skill the level allows is listed
        assertEquals(Arrays.asList("(0)Сила"), rows());
        choose("Сила");
        choose("Изучить");
        awaitMenu(7); // no points left: back to the list
        assertEquals(1, ((int[]) player("unitCounts"))[0]);
        assertEquals(0, player("totalB"));
        choose("Сила");
        Vector<?> toasts = (Vector<?>) get("unnamed.Notifier", "instance", "messageQueue");
        int shown = toasts.size();
        choose("Изучить");
        assertEquals(shown + 2, toasts.size()); // no points; a level learnt needs a hero level more
        assertEquals(1, ((int[]) player("unitCounts"))[0]);
    }

    @Test
    public void c_theSwordIsSharpenedForWhatThePromptAsksToTheValueItPredicts() throws Throwable {
        item(0, "Меч");
        assertFalse(rows().contains("Призвать") || rows().contains("Обучить")); // a pet's actions
        choose("Заточить");
        Matcher prompt = prompt("Нужно (\\d+)Точильный камень (\\d+)\u027c\u027d\nШанс успеха 100%\n10\u0272\u0273 >> (\\d+)");
        int gold = (Integer) player("gold"), stones = stones();
        key(FIRE);
        awaitMenu(10);
        assertEquals(gold - Integer.parseInt(prompt.group(2)), player("gold"));
        assertEquals(stones - Integer.parseInt(prompt.group(1)), stones());
        assertEquals(Integer.parseInt(prompt.group(3)), field(item(0), "spd"));
        assertEquals(1, field(item(0), "minLevel"));
    }

    @Test
    public void d_theHubsLeftLabelRepairsTheWornThings() throws Throwable {
        item(0, "Меч");
        choose("Надеть");
        awaitMenu(10);
        key(NO); // back to the hub
        int gold = (Integer) player("gold");
        key(YES); // 'Чинить надетые'
        awaitMenu(121);
        key(FIRE);
        awaitMenu(5);
        assertEquals(10, field(item(0), "xPos"));
        assertEquals(gold - 5, player("gold"));
    }

    @Test
    public void e_inventoryActionsChangeTheItems() throws Throwable {
        act(0, "Старый меч", "Починить");
        key(FIRE);
        assertEquals(10, field(item(1), "xPos"));
        act(0, "Старый меч", "Дать образ");
        choose("Меч"); // the thing that takes the look
        prompt("Уверен что хочешь, чтобы Меч стал выглядеть как Старый меч\\?");
        key(FIRE);
        awaitMenu(10);
        assertEquals(6, items().size()); // the old sword, the sample, is gone
        assertEquals("Меч (Старый меч)", invoke(item(0), "getFullName"));
        act(0, "Меч (Старый меч)", "Снять");
        assertEquals(0, field(item(0), "state"));
        int gold = (Integer) player("gold");
        act(6, "2xСундук", "Открыть до предела"); // both chests
        assertEquals(gold + 100, player("gold"));
        key(YES); // what came of it, read
        act(1, "Руда", "Использовать"); // refused, then made into a ring
        assertEquals("Руда", field(item(3), "baseName"));
        act(1, "Руда", "Перековать");
        key(FIRE);
        assertEquals("Кольцо", field(item(items().size() - 1), "baseName"));
        act(3, "3xЗелье", "Использовать");
        assertEquals(2, field(item(1), "count"));
        act(3, "2xЗелье", "Выставить на рынок");
        key(FIRE); // how many: 1
        key(YES);
        key(FIRE); // the price: 1
        key(YES);
        awaitMenu(10);
        assertEquals(1, field(item(1), "count"));
        act(3, "Зелье", "Сбыть");
        key(FIRE);
        assertEquals("Волк", field(item(1), "baseName"));
    }

    @Test
    public void f_aPetIsSummonedTrainedForWhatThePromptAsksAndRenamed() throws Throwable {
        act(7, "Волк", "Призвать");
        assertEquals(1, field(item(1), "state"));
        item(7, "Волк");
        assertTrue(rows().contains("Обучить"));
        choose("Обучить");
        choose("Бег");
        Matcher prompt = prompt("Нужно 1 (\\d+)\u027c\u027d\nШанс успеха 100%\nСейчас бег питомца увеличен на 0%");
        int gold = (Integer) player("gold");
        key(FIRE);
        awaitMenu(10);
        assertEquals(gold - Integer.parseInt(prompt.group(1)), player("gold"));
        assertEquals(1, ((java.util.Hashtable<?, ?>) field(item(1), "attributes")).get(Byte.valueOf((byte) 0)));
        int crystals = (Integer) player("crystals");
        menu("БОНУСЫ", "Смена имени питомца");
        type("серый");
        for (int i = 0; i < 50 && field(item(1), "suffixName").equals(""); i++) {
            Thread.sleep(100);
        }
        assertEquals("Волк «серый»", invoke(item(1), "getFullName"));
        assertEquals(crystals - 1, player("crystals"));
    }

    @Test
    public void g_theSignatureReachesTheServer() throws Throwable {
        menu("НАСТРОЙКИ", "Подпись");
        type("мир");
        awaitMenu(71);
        for (Object hero : (List<?>) field(field(server, "world"), "heroes")) {
            if ("hero".equals(field(hero, "name"))) {
                assertEquals("мир", field(hero, "about"));
            }
        }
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

    /** The sharpening stones the hero holds. */
    private static int stones() throws Throwable {
        int n = 0;
        for (Object item : items()) {
            n += field(item, "stamp").equals(108L) ? (Integer) field(item, "count") : 0;
        }
        return n;
    }




    /** The text of the dialog shown now, matched from its start. */
    private static Matcher prompt(String regex) throws Throwable {
        awaitPage();
        String text = (String) field(get("unnamed.ChatInput", "instance", "currentMenu"), "pendingMessage");
        Matcher m = Pattern.compile(regex).matcher(text);
        assertTrue(text, m.lookingAt());
        return m;
    }


    /** Opens the hub's slot (from the hub or a group's list if shown), then the thing named in the list: its actions. */
    private static void item(int slot, String name) throws Throwable {
        boolean shown = get("unnamed.GameClient", "canvas", "overlayScene") != null;
        if (shown && menuId() == 10) {
            key(NO);
        }
        if (!shown || menuId() != 5) {
            menu("ИНВЕНТАРЬ");
        }
        for (int i = 0; i < 13 && !field(page(), "slotCount").equals(slot); i++) {
            key(DOWN);
        }
        key(FIRE);
        choose(name);
    }

    /** Chooses an action of a thing in the inventory, and waits for the game to handle it. */
    private static void act(int slot, String name, String action) throws Throwable {
        item(slot, name);
        choose(action);
    }


    /** Types on the prompt's on-screen keyboard (its first table): arrows to each key and FIRE; then submits. */
    private static void type(String text) throws Throwable {
        String[][] keys = ((String[][][]) get("unnamed.Labels", null, "labels"))[0];
        for (char c : text.toCharArray()) {
            awaitPage();
            for (int row = 0; row < keys.length; row++) {
                int col = Arrays.asList(keys[row]).indexOf(String.valueOf(c));
                for (int i = 0; col >= 0 && i < 10 && !field(page(), "cursorRow").equals(row); i++) {
                    key(DOWN);
                }
                for (int i = 0; col >= 0 && i < 10 && !field(page(), "cursorCol").equals(col); i++) {
                    key(RIGHT);
                }
            }
            key(FIRE);
        }
        key(YES);
    }




}
