/*
 * Reads a name, a kind and a counted list of strings from a stream. Each string is followed by a
 * boolean, and when it is true two shorts follow and are kept in itemFlags at the same index.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A named record holding an array of strings, each with an optional pair of short values
 */
public final class StringArrayRecord {

    public StringArrayRecord(DataInputStream dis) throws Exception {
        readFields(dis);
    }

    private void readFields(DataInputStream dis) throws Exception {

        name = dis.readUTF();
        kind = dis.readShort();

        short count = dis.readShort();
        // A negative count is rejected, and zero leaves both arrays empty.
        if (count < 0) {
            throw new IOException("Invalid item count: " + count);
        }
        items = new String[count];
        itemFlags = new short[items.length][];

        for (short entry = 0; entry < items.length; entry++) {
            items[entry] = dis.readUTF();
            // The shorts are read in order, so a pair written as 3 then 8 gives {3, 8}; when the
            // flag is false the slot stays null.
            itemFlags[entry] = dis.readBoolean() ? new short[]{dis.readShort(), dis.readShort()} : null;
        }
    }

    public String name;
    public short kind;

    public String[] items = new String[0];
    public short[][] itemFlags = new short[0][0];
}
