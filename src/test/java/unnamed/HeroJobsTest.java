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
 * key says yes or submits, the right one no or back), the number prompts' digits, and on the map the keys that walk.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HeroJobsTest {

    /**
     * There is one world for the whole class. The tests run in name order, and each one relies on
     * the hero, gold and items that the earlier ones left.
     */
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
        // Gold and stones are read before FIRE, so the differences below are exactly the price
        // that the prompt showed.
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
        // Gold is read before the repair, so the check below is the repair's cost alone.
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
        // The sample is consumed by giving the look, which leaves six entries.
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
        // The new ring is appended, so it is the last entry.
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
    public void f_aPetIsSummonedAndTrainedForWhatThePromptAsks() throws Throwable {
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
        // The attributes are looked up with a Byte key, because Hashtable.get compares with equals
        // and an Integer 0 would not match.
        assertEquals(1, ((java.util.Hashtable<?, ?>) field(item(1), "attributes")).get(Byte.valueOf((byte) 0)));
    }

    @Test
    public void g_theStatusShowsTheExperienceWithinTheLevelAndABattleWonRaisesTheLevelWhereItSaidAndAddsTheRest() throws Throwable {
        menu("ГЕРОЙ", "Качества");
        prompt(" \\(1ур\\)\n0\u027a\u027b из 300\u027a\u027b\n");
        // Up to 10 NOs close open menus back to the map, since keys for walking only act there.
        for (int i = 0; i < 10 && get("unnamed.GameClient", "canvas", "overlayScene") != null; i++) {
            key(NO);
        }
        walk('8', 126); // down to the monster's row
        walk('6', 300); // east until the monster stops the hero: its battle
        Object view = get("unnamed.GameClient", null, "battleScreenView");
        // This waits at most 100 × 50 ms, about 5 s, until the battle screen is the last scene and
        // no overlay covers it.
        for (int i = 0; i < 100 && !(get("unnamed.GameClient", "canvas", "lastScene") == view
                && get("unnamed.GameClient", "canvas", "overlayScene") == null); i++) {
            Thread.sleep(50);
        }
        Thread.sleep(100); // keys pressed before the battle screen takes them are dropped
        key('9'); // the rage attack, then a strike each turn
        awaitMenu(24); // won: 400
        key(FIRE);
        // This polls for up to 100 × 100 ms, about 10 s, because the experience arrives later than
        // the battle's result screen.
        for (int i = 0; i < 100 && !player("exp").equals(100); i++) {
            Thread.sleep(100); // the map sync's event 7
        }
        menu("ГЕРОЙ", "Качества");
        prompt(" \\(2ур\\)\n100\u027a\u027b из 400\u027a\u027b\n"); // 300 of it made level 2
    }

    @Test
    public void h_noOnAShortfallPromptGoesBackToTheListItCameFromWhereARowWorks() throws Throwable {
        menu("МИР", "Соседи", "resident");
        choose("Торговать");
        choose("Золото 0\u027c\u027d"); // all the gold but its tax given to the resident: the most the prompt allows
        // The greatest amount the prompt allows is typed digit by digit, leaving the hero too
        // little gold for the dialogs that follow.
        for (char digit : String.valueOf(field(page(), "maxValue")).toCharArray()) {
            // The cursor runs over the keys 1 to 9, then 0, so a digit d sits in column (d + 9) %
            // 10. For example, '1' is column 0, '9' is column 8 and '0' is column 9. The loop
            // stops after 12 steps, so a column that is never reached cannot hang the test.
            for (int i = 0; i < 12 && !field(page(), "cursorCol").equals((digit - '0' + 9) % 10); i++) {
                key(RIGHT); // the keys 1 to 9, then 0
            }
            key(FIRE);
        }
        key(YES);
        awaitMenu(239);
        choose("Согласен?");
        awaitMenu(1000000);
        item(0, "Меч (Старый меч)");
        noOnTheShortfall(11, "Заточить", "Заточить", 237);
        item(7, "Волк");
        choose("Обучить");
        noOnTheShortfall(97, "Бег", "Притягивание", 238);
    }

    /**
     * In the list shown, the row whose prompt (dialog) asks more gold than the hero has; its yes, then 'Нет' on the
     * shortfall prompt: the list again as it was, where the next row chosen opens its dialog.
     */
    private static void noOnTheShortfall(int list, String row, String next, int dialog) throws Throwable {
        List<String> shown = rows();
        choose(row);
        key(FIRE);
        prompt("У тебя \\d+\u027c\u027d, нужно еще");
        key(NO);
        // NO on the shortfall must return to the list it came from, with the same rows.
        awaitMenu(list);
        assertEquals(shown, rows());
        choose(next);
        awaitMenu(dialog);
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
            // The literal must be a Long, because a boxed Long never equals an Integer of the same
            // value. Every entry with this stamp adds its count, so several stacks add up.
            n += field(item, "stamp").equals(108L) ? (Integer) field(item, "count") : 0;
        }
        return n;
    }

    /** The text of the dialog shown now, matched from its start. */
    private static Matcher prompt(String regex) throws Throwable {
        awaitPage();
        String text = (String) field(get("unnamed.ChatInput", "instance", "currentMenu"), "pendingMessage");
        Matcher m = Pattern.compile(regex).matcher(text);
        // lookingAt anchors only at the start, so text after the pattern is allowed. A failure
        // prints the whole dialog text.
        assertTrue(text, m.lookingAt());
        return m;
    }

    /** Opens the hub's slot (from the hub or a group's list if shown), then the thing named in the list: its actions. */
    private static void item(int slot, String name) throws Throwable {
        boolean shown = get("unnamed.GameClient", "canvas", "overlayScene") != null;
        // If a group's list is shown, NO goes back to the hub. menuId() is read again afterwards,
        // so a hub reached this way is not opened a second time.
        if (shown && menuId() == 10) {
            key(NO);
        }
        if (!shown || menuId() != 5) {
            menu("ИНВЕНТАРЬ");
        }
        // This steps down at most 13 times. If the slot is never reached, FIRE still opens
        // whichever slot is selected.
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

    /** Holds a key on the map (6 east, 8 south) until the hero is at the coordinate or a battle has started. */
    private static void walk(char key, int to) throws Throwable {
        Object canvas = get("unnamed.GameClient", null, "canvas");
        invoke(canvas, "keyPressed", (int) key);
        // The wait is at most 200 × 50 ms, about 10 s. Key '6' is checked against x and any other
        // key against y. A non-null current Area ends the walk early, because that is how a battle
        // shows.
        for (int i = 0; i < 200 && get("unnamed.Area", null, "current") == null && (Integer) player(key == '6' ? "x" : "y") < to; i++) {
            Thread.sleep(50);
        }
        invoke(canvas, "keyReleased", (int) key);
    }
}
