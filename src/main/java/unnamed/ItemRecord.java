/*
 * Holds one item entry read from a stream: two shorts, an int array, then an optional two-short
 * range preceded by a boolean flag.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ItemRecord 
{
	public short typeId = -1;
    public short subtypeId = -1;
    public int[] values = new int[0];
    public short[] range = null;

    public final void readFrom(DataInputStream dis) throws IOException {
        this.typeId = dis.readShort();
        this.subtypeId = dis.readShort();
        this.values = RuleSet.readIntArray(dis);
        // Array initializers evaluate left to right, so the first short read becomes range[0].
        this.range = dis.readBoolean() ? new short[] {dis.readShort(), dis.readShort()} : null;
    }
}
