/*
 * Decodes a list of Item records from a stream, preceded by a signed byte count, then installs
 * that list as a Strategy's schedule after clearing its sub-strategies.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class EntryList
    extends StrategyEvent2
{
    public EntryList()
    {
        entries = new Vector();
    }

    public void readFrom(DataInputStream stream)
        throws Exception
    {
        int count = stream.readByte();
        entries.removeAllElements();
        for (int i = 0; i < count; i++)
        {
            entries.addElement(new Item());
            ((Item)entries.lastElement()).readFrom(stream);
        }

    }

    public void applyTo(Strategy raw)
        throws IOException
    {
        raw.subStrategies.removeAllElements();
        // The Vector is assigned rather than copied, so a later readFrom on this object clears and
        // refills the Strategy's schedule too.
        raw.schedule = entries;
    }

    public Vector entries;
}
