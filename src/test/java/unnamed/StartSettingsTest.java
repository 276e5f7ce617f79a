package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.HeadlessGame.call;
import static unnamed.HeadlessGame.field;
import static unnamed.HeadlessGame.get;
import static unnamed.HeadlessGame.set;

import javax.microedition.lcdui.ChoiceGroup;

import org.junit.Test;

import stubs.StandInServer;

/** The start form's settings (job 2): a choice is saved, read back at the next start, and followed by the game. */
public class StartSettingsTest {

    @Test
    public void theMenusWithoutAnimationAreSavedAndKept() throws Exception {
        StandInServer server = StandInServer.start(5190, 54001);
        Object form = HeadlessGame.startForm();
        HeadlessGame.press(form, "settingsCommand");
        ((ChoiceGroup) field(form, "menuAnimation")).setSelectedIndex(1, true); // 'Без анимации'
        HeadlessGame.press(form, "saveCommand");
        assertEquals(1, field(HeadlessGame.awaitMenu(), "menuId")); // the game starts: the login menu
        assertEquals(false, field(get("unnamed.ChatInput", "instance", "panel"), "isModal")); // no slide-in
        set("unnamed.GameClient", "fontMode", 0); // the next start reads the saved record
        call("loadMainData");
        assertEquals(1, get("unnamed.GameClient", null, "fontMode"));
        server.close();
    }
}
