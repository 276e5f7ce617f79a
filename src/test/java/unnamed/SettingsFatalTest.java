package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.HeadlessGame.field;
import static unnamed.SettingsJobsTest.await;

import org.junit.Test;

import stubs.StandInServer;

/** A connection lost in play: the fatal dialog, and the error report reaches the stand-in's port 54001. */
public class SettingsFatalTest {

    @Test
    public void aLostConnectionShowsTheFatalDialogAndReportsTheError() throws Throwable {
        StringBuffer printed = HeadlessGame.printed();
        StandInServer server = StandInServer.start(5190, 54001);
        HeadlessGame.play();
        assertEquals(1, field(HeadlessGame.awaitMenu(), "menuId"));
        server.close(); // the server stops: the game's connection is lost
        server = StandInServer.start(5190, 54001); // and is back, to take the error report
        // Only output printed after this point counts, so an error report from an earlier test in
        // the same run cannot match.
        int from = printed.length();
        HeadlessGame.account("Продолжить игру", "tester", "secret1"); // the next request
        SocialJobsTest.shown(172); // 'Соединение с сервером потеряно. Перезапустите игру.'
        await(() -> printed.indexOf("error report: ", from) > 0);
        String report = printed.substring(printed.indexOf("error report: ", from));
        // Only the report's first line is searched, so SendRequest further down would not pass.
        assertTrue(report, report.substring(0, report.indexOf('\n')).contains("SendRequest"));
        server.close();
    }
}
