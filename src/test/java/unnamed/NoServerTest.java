package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.HeadlessGame.field;
import static unnamed.HeadlessGame.get;

import org.junit.Test;

/** PLAY with no server on any of the client's ports: the fatal 'no connection' dialog stays up. */
public class NoServerTest {

    @Test
    public void playWithoutAServerShowsTheNoConnectionDialog() throws Exception {
        HeadlessGame.play();
        Object menu = HeadlessGame.awaitMenu();
        assertEquals(172, field(menu, "menuId"));
        // The half second gives a dialog that closes itself time to go. The checks below then
        // prove the fatal dialog is still up.
        Thread.sleep(500);
        Object panel = get("unnamed.ChatInput", "instance", "panel");
        assertEquals("unnamed.OkScreen", field(panel, "current").getClass().getName());
        assertEquals(panel, get("unnamed.GameClient", "canvas", "overlayScene"));
    }
}
