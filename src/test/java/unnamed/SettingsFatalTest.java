package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.HeadlessGame.call;
import static unnamed.HeadlessGame.field;
import static unnamed.HeadlessGame.get;
import static unnamed.SettingsJobsTest.await;
import static unnamed.SettingsJobsTest.run;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.Test;

import stubs.StandInServer;

/** A connection lost in play: the fatal dialog, and the error report reaches the stand-in's port 54001. */
public class SettingsFatalTest {

    @Test
    public void aLostConnectionShowsTheFatalDialogAndReportsTheError() throws Exception {
        final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        final PrintStream console = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                console.write(b);
                printed.write(b);
            }
        }, true));
        StandInServer server = StandInServer.start(5190, 54001);
        HeadlessGame.play();
        assertEquals(1, field(HeadlessGame.awaitMenu(), "menuId"));

        run(get("unnamed.GameClient", null, "socket"), "close");
        call("requestSignIn", "test");
        assertEquals(172, field(get("unnamed.ChatInput", "instance", "currentMenu"), "menuId"));
        await(() -> printed.toString("UTF-8").contains("error report: "));
        assertTrue(printed.toString("UTF-8").contains("SendRequest"));
        server.close();
    }
}
