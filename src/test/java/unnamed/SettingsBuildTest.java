package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.HeadlessGame.field;
import static unnamed.HeadlessGame.get;

import org.junit.Test;

import stubs.StandInServer;

/** A server that refuses the client's build: the fatal 'game file outdated' dialog, with the new version wanted. */
public class SettingsBuildTest {

    @Test
    public void aRefusedBuildShowsTheFatalDialog() throws Exception {
        System.setProperty("stubs.build", "a newer build");
        StandInServer server = StandInServer.start(5190, 54001);
        HeadlessGame.play();
        assertEquals(172, field(HeadlessGame.awaitMenu(), "menuId"));
        assertEquals(true, get("unnamed.GameClient", null, "updateRequired"));
        server.close();
    }
}
