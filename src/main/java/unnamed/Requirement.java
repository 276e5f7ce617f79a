package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Map cells where an item of a ListRecord can be found. Stream order: UTF map label, a signed
 * short count of {short col, short row} pairs, then a flag and, when set, two shorts of a hint
 * area.
 */
public final class Requirement {
    public String mapLabel;
    public short[][] cellCoords = new short[0][];
    public short[] area = null;

    public Requirement(DataInputStream dis) throws Exception {
        mapLabel = dis.readUTF();
        short count = dis.readShort();
        // A negative count would throw NegativeArraySizeException at the allocation below; it is
        // reported as an IOException, like other bad stream data.
        if (count < 0) {
            throw new IOException("Invalid cell count: " + count);
        }
        cellCoords = new short[count][];
        // A short counter is enough because count is at most 32767.
        for (short i = 0; i < count; i++) {
            cellCoords[i] = new short[]{dis.readShort(), dis.readShort()};
        }
        // area stays null when the flag is false.
        area = dis.readBoolean() ? new short[]{dis.readShort(), dis.readShort()} : null;
    }
}
