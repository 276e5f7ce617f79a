/*
 * Reads a fixed record of fourteen ints and four booleans and keeps six of the ints. Every value
 * is read so the stream ends up positioned after the record.
 */
package unnamed;

import java.io.DataInputStream;

public final class StatsRecord 
{
    public int[] pair = new int[2];
    public int countA = 0;
    public int valueB = 0;
    public int valueC = 0;
    public int valueD = 0;

    public final void readFrom(DataInputStream dis) throws Exception 
    {
        this.pair[0] = dis.readInt();
        this.pair[1] = dis.readInt();
        // Unused values are still read to stay aligned. Note that countA comes after valueB in the
        // stream.
        dis.readInt();
        this.valueB = dis.readInt();
        dis.readInt();
        dis.readInt();
        this.countA = dis.readInt();
        dis.readInt();
        dis.readInt();
        this.valueC = dis.readInt();
        this.valueD = dis.readInt();
    
        dis.readInt();
        dis.readInt();
        dis.readInt();
        dis.readBoolean();
        dis.readBoolean();
        dis.readBoolean();
        dis.readBoolean();
    }
}
