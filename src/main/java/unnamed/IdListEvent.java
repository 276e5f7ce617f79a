/*
 * Decodes a short list of ids and hands it to a Strategy field chosen by the inherited elementId;
 * readFrom must run before applyTo.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class IdListEvent extends StrategyEvent2
{

    public int[] values;


    public final void readFrom(final DataInputStream dis) throws Exception
    {
        // The length is a signed byte, so there are at most 127 entries, and each short is
        // sign-extended into an int.
        this.values = new int[dis.readByte()];
        for (int i = 0; i < this.values.length; i++)
        {
            this.values[i] = dis.readShort();
        }
    }

    public final void applyTo(final Strategy strateg) throws IOException
    {
        // The array is assigned by reference, not copied. Any elementId other than -109 or -79 is
        // rejected with an IOException.
        switch (super.elementId)
        {
        case -109:
            strateg.unitCounts = this.values;
            break;
        case -79:
            strateg.unitBonuses = this.values;
            break;
        default:
            throw new IOException("unknown elementId in applyToStrategStream in strateg events " + super.elementId);
        }
    }
}
