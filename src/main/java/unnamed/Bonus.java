package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One kill requirement of a quest. Stream order: UTF id, UTF label, int required, int min, int
 * max, then a signed short count of map names, each followed by a flag and, when set, two short
 * hint coordinates.
 */
public final class Bonus {
    public String id;
    public String label;
    public int required;
    public int min;
    public int max;
    public String[] params = new String[0];
    public short[][] areas = new short[0][];
    // The same values under the names RuleSet and GameState read them by.
    public String name;
    public String key;
    public int limit;

    public Bonus(DataInputStream dis) throws Exception {
        id = dis.readUTF();
        label = dis.readUTF();
        required = dis.readInt();
        min = dis.readInt();
        max = dis.readInt();
        // These fields mirror id and required exactly and are never read from the stream
        // separately.
        name = id;
        key = id;
        limit = required;
        // The count is a signed short. A negative value is rejected before any array is made; zero
        // leaves both arrays empty.
        short count = dis.readShort();
        if (count < 0) {
            throw new IOException("Invalid map count: " + count);
        }
        params = new String[count];
        areas = new short[count][];
        for (short i = 0; i < count; i++) {
            params[i] = dis.readUTF();
            // The entry is null when the map has no hint coordinates.
            areas[i] = dis.readBoolean() ? new short[]{dis.readShort(), dis.readShort()} : null;
        }
    }
}
