package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.HeadlessGame.field;
import static unnamed.HeadlessGame.get;

import javax.microedition.lcdui.ChoiceGroup;

import org.junit.Test;

import stubs.StandInServer;

/** The start form's settings (job 2): a choice is saved, read back at the next start, and followed by the game. */
public class StartSettingsTest {

    @Test
    public void theMenusWithoutAnimationAreSavedAndKept() throws Throwable {
        // This test starts its own server because it does not share one through @BeforeClass.
        StandInServer server = StandInServer.start(5190, 54001);
        Object form = HeadlessGame.startForm();
        HeadlessGame.press(form, "settingsCommand");
        ((ChoiceGroup) field(form, "menuAnimation")).setSelectedIndex(1, true); // 'Без анимации'
        HeadlessGame.press(form, "saveCommand");
        assertEquals(1, field(HeadlessGame.awaitMenu(), "menuId")); // the game starts: the login menu
        assertEquals(false, field(get("unnamed.ChatInput", "instance", "panel"), "isModal")); // no slide-in
        HeadlessGame.restart(-1); // quit, started again and PLAY: the saved record is read
        // These are checked after the restart, so the values come from the saved record and not
        // from the form set above.
        assertEquals(1, get("unnamed.GameClient", null, "fontMode"));
        assertEquals(1, HeadlessGame.menuId());
        assertEquals(false, field(get("unnamed.ChatInput", "instance", "panel"), "isModal"));
        server.close();
    }
}
