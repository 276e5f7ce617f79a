/*
 * Record read from a stream: first the fields read by the inherited readFrom, then two strings,
 * three ints and a list of names. Each name may carry an optional pair of short coordinates.
 */
package unnamed;

import java.io.DataInputStream;

public final class Trigger
    extends SaveRecord
{
    public String title;
    public String label2;
    public int widthUnits;
    public int heightUnits;
    public int weight;
    public String[] names = new String[0];
    public short[][] coords = new short[0][];
    // The same values under the names RuleSet reads them by.
    public String tag;
    public short[][] areas = new short[0][];

    public Trigger(DataInputStream input)
        throws Exception
    {
        readFields(input);
    }

    private void readFields(DataInputStream input)
        throws Exception
    {
        // The base-class fields must come first in the stream, ahead of label2.
        readFrom(input);
        label2 = input.readUTF();
        title = input.readUTF();
        widthUnits = input.readInt();
        heightUnits = input.readInt();
        weight = input.readInt();
        names = new String[input.readShort()];
        coords = new short[names.length][];

        for (short i = 0; i < names.length; ++i)
        {
            names[i] = input.readUTF();
            // A true flag is followed by two shorts; a false flag leaves that slot null.
            coords[i] = input.readBoolean() ? new short[] {input.readShort(), input.readShort()} : null;
        }
        tag = title;
        // areas is the same array object as coords, not a copy, so changes through one are seen
        // through the other.
        areas = coords;

    }
}
