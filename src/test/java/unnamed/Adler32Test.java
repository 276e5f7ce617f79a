/*
 * Compares the project's Adler32 with java.util.zip.Adler32 on one 10000-byte buffer, fed whole
 * and in two ranges.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Adler32Test {

    /** Over 3800 bytes the running sums are reduced between blocks; the result must match java.util.zip. */
    @Test
    public void matchesKnownChecksumPastOneBlock() {
        byte[] data = new byte[10000];
        for (int i = 0; i < data.length; i++) {
            // The bytes cycle from 255 down to 249, all negative as signed bytes, so a match shows
            // update reads them as unsigned.
            data[i] = (byte) (255 - i % 7);
        }
        java.util.zip.Adler32 known = new java.util.zip.Adler32();
        known.update(data, 0, data.length);

        Adler32 checksum = new Adler32();
        checksum.update(data);
        assertEquals(known.getValue(), checksum.getValue());

        Adler32 inParts = new Adler32();
        inParts.updateRange(data, 0, 5000);
        // This range resumes from the sums the first call left.
        inParts.updateRange(data, 5000, 5000);
        assertEquals(known.getValue(), inParts.getValue());
    }
}
