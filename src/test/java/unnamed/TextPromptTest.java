package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static unnamed.HeadlessGame.field;
import static unnamed.HeadlessGame.get;

import java.lang.reflect.Method;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.StandInServer;

/**
 * The game screen's text prompt (the signature of the settings menu 71) typed on its on-screen
 * keyboard with the phone's keys and the pointer, as the canvas hands them on.
 */
public class TextPromptTest {

    private static StandInServer server;

    @BeforeClass
    public static void enterTheWorld() throws Throwable {
        server = HeadlessGame.enterWorld("typist", "secret1");
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.close();
    }

    @Test
    public void theSignatureIsTypedWithKeysAndPointerAndSubmitted() throws Throwable {
        Object keyboard = openSignaturePrompt(null);
        // 53 is the MIDP key code of '5', which the canvas takes as FIRE.
        key(53); // FIRE on the first key: й
        awaitText(keyboard, "й");
        // Uses the keys '6' (54) and '8' (56). Each press moves the cursor one step and is waited
        // for.
        moveTo(keyboard, 4, 1); // а, with the arrow keys
        key(53);
        awaitText(keyboard, "йа");
        tap(keyboard, 6, 3); // the next table: Latin
        tap(keyboard, 0, 0); // q
        awaitText(keyboard, "йаq");
        // One tap on the next-table key moves from table 0 to table 1.
        assertEquals(1, field(keyboard, "tableIndex"));
        tap(keyboard, 4, 3); // space
        awaitText(keyboard, "йаq ");
        tap(keyboard, 4, 2); // b, the key under the pop-up of the key touched last
        awaitText(keyboard, "йаq b");
        // Three backspaces remove "b", " " and "q" from "йаq b", which leaves "йа".
        tap(keyboard, 7, 3); // backspace
        tap(keyboard, 7, 3);
        tap(keyboard, 7, 3);
        awaitText(keyboard, "йа");
        tap(keyboard, 8, 3); // submit: the request 1452000 goes out and the settings show again
        awaitMenu(71);
        // the stand-in keeps it as the profile that other heroes look at
        assertEquals("йа", field(HeadlessGame.invoke(field(server, "world"), "heroNamed", "typist"), "about"));

        // The earlier keyboard is passed so that a new prompt is awaited. That prompt opens
        // holding the saved signature.
        keyboard = openSignaturePrompt(keyboard);
        assertEquals("йа", field(keyboard, "text"));
        key(53);
        awaitText(keyboard, "йай");
        tap(keyboard, 9, 3); // clear: the prompt is declined and the signature stays
        awaitMenu(71);
        assertEquals("йа", get("unnamed.GameClient", "player", "nickname"));
    }

    /**
     * Item 2 of the settings menu, chosen with the keys 8 and FIRE: the settings are item 5 of the
     * game menu that FIRE opens on the map, or show again after an earlier prompt closed.
     */
    private static Object openSignaturePrompt(Object earlier) throws Exception {
        Object panel = get("unnamed.ChatInput", "instance", "panel");
        Object list = earlier;
        if (earlier == null) {
            key(53);
            list = awaitPage(panel, "unnamed.ListPage", null);
            choose(list, 5);
            awaitMenu(71);
        }
        // Waits for a ListPage other than the one just used. On the first open, the game menu is
        // excluded. On a reopen, the excluded object is the earlier keyboard, so any ListPage
        // counts.
        list = awaitPage(panel, "unnamed.ListPage", list);
        choose(list, 2);
        return awaitPage(panel, "unnamed.TextGridField", list);
    }

    private static void choose(Object list, int index) throws Exception {
        // Steps only downward with '8', up to 20 times. The wanted index must be reachable that
        // way.
        for (int i = 0; i < 20 && !Integer.valueOf(index).equals(field(list, "selectedIndex")); i++) {
            step(list, 56, "selectedIndex");
        }
        key(53);
    }

    /** The panel's page once it is one of the named class other than the given one, and in play. */
    private static Object awaitPage(Object panel, String type, Object other) throws Exception {
        Object page = null;
        // Polls up to 100 × 100 ms = 10 s. The sleep sits in the update clause, so a page that is
        // found at once is not delayed.
        for (int i = 0; i < 100; i++, Thread.sleep(100)) {
            page = field(panel, "current");
            if (page != other && page != null && page.getClass().getName().equals(type)
                    && (Integer) field(panel, "phase") > 1) { // the page is in play
                break;
            }
        }
        // These are checked after the loop, so a timeout fails here and names the class that was
        // found.
        assertEquals(type, page.getClass().getName());
        assertNotSame(other, page);
        Thread.sleep(300);
        return page;
    }

    private static void awaitMenu(int id) throws Exception {
        for (int i = 0; i < 100 && !Integer.valueOf(id).equals(field(HeadlessGame.awaitMenu(), "menuId")); i++) {
            Thread.sleep(100);
        }
        assertEquals(id, field(HeadlessGame.awaitMenu(), "menuId"));
    }

    private static void awaitText(Object keyboard, String text) throws Exception {
        for (int i = 0; i < 50 && !text.equals(field(keyboard, "text")); i++) {
            Thread.sleep(100);
        }
        assertEquals(text, field(keyboard, "text"));
    }

    /** A press and release of a phone key on the game's canvas, handled in one frame. */
    private static void key(int code) throws Exception {
        Object canvas = get("unnamed.GameClient", null, "canvas");
        // Both the press and the release are sent. The 300 ms afterwards gives the frame time to
        // handle them.
        canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, code);
        canvas.getClass().getMethod("keyReleased", int.class).invoke(canvas, code);
        Thread.sleep(300);
    }

    /** Steps the cursor with the keys 6 and 8 until it stands on the key at col, row. */
    private static void moveTo(Object keyboard, int col, int row) throws Exception {
        for (int i = 0; i < 20 && !Integer.valueOf(col).equals(field(keyboard, "cursorCol")); i++) {
            step(keyboard, 54, "cursorCol");
        }
        for (int i = 0; i < 20 && !Integer.valueOf(row).equals(field(keyboard, "cursorRow")); i++) {
            step(keyboard, 56, "cursorRow");
        }
        assertEquals(col, field(keyboard, "cursorCol"));
        assertEquals(row, field(keyboard, "cursorRow"));
    }

    /** One press of an arrow key, waited for until the cursor moves. */
    private static void step(Object keyboard, int code, String axis) throws Exception {
        Object from = field(keyboard, axis);
        key(code);
        // Waits up to 3 s for the axis to change. If it never moves, this returns without failing,
        // and the caller's bounded loop and assertions catch that.
        for (int i = 0; i < 30 && from.equals(field(keyboard, axis)); i++) {
            Thread.sleep(100);
        }
    }

    /** A touch on the middle of the key at col, row, at the screen point the keyboard draws it. */
    private static void tap(Object keyboard, int col, int row) throws Exception {
        Method layout = keyboard.getClass().getMethod("computeLayout");
        // cell[0] and cell[1] are the grid origin inside the slider content, and cell[2] and
        // cell[3] are one key's width and height. For example, origin (10, 20), a 24 × 30 cell and
        // key (4, 3) give contentX + 10 + 96 + 12 and contentY + 20 + 90 + 15.
        int[] cell = (int[]) layout.invoke(keyboard);
        // The owner's left slider supplies the screen offset of the drawn content.
        Object slider = field(field(keyboard, "owner"), "leftSlider");
        int x = (Integer) field(slider, "contentX") + cell[0] + col * cell[2] + cell[2] / 2;
        int y = (Integer) field(slider, "contentY") + cell[1] + row * cell[3] + cell[3] / 2;
        Object canvas = get("unnamed.GameClient", null, "canvas");
        canvas.getClass().getMethod("pointerPressed", int.class, int.class).invoke(canvas, x, y);
        canvas.getClass().getMethod("pointerReleased", int.class, int.class).invoke(canvas, x, y);
        Thread.sleep(300);
    }
}
