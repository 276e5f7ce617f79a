/*
 * Checks GameUtil's splitting, placeholder filling, number formatting, rounding division and URL
 * encoding on fixed inputs.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

public class GameUtilTest {

    @Test
    public void splitKeepsEmptyFields() {
        Vector parts = GameUtil.split("a||b");
        assertEquals(3, parts.size());
        assertEquals("", parts.elementAt(1));
        // An empty string gives no parts, not one empty part.
        assertEquals(0, GameUtil.split("").size());
    }

    @Test
    public void placeholdersAreFilledInOrder() {
        assertEquals("7 of 9", GameUtil.fillPercentAll("% of %", new String[] {"7", "9"}));
    }

    @Test
    public void numbersAreFormatted() {
        assertEquals("-1.5", GameUtil.formatDecimal(-150, 2));
        assertEquals("0.005", GameUtil.formatDecimal(5, 3));
        assertEquals("12.05", GameUtil.formatRatio(1205, 100));
        // Java's % gives -1 here; mod gives 4.
        assertEquals(4, GameUtil.mod(-1, 5));
    }

    @Test
    public void divisionRoundsTowardTheRightInfinity() {
        assertEquals(4, GameUtil.ceilDiv(7, 2));
        // -7 / 2 = -3.5 rounds down to -4, where Java's / gives -3.
        assertEquals(-4, GameUtil.floorDiv(-7, 2));
    }

    @Test
    public void urlEncodingEscapesSpacesAndMultibyteText() throws Exception {
        assertEquals("a%20b", GameUtil.urlEncode("a b"));
        // The letter's two UTF-8 bytes, in lowercase hex.
        assertEquals("%d0%af", GameUtil.urlEncode("\u042f"));
    }
}
