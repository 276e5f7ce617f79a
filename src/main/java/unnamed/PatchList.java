/*
 * Reads a list of edits from a stream and replays them on a Strategy's effects vector, where each
 * edit either removes an element or inserts an effect read by Strategy.readEffect. readFrom must
 * run before applyTo, because entries stays null until then.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class PatchList
    extends StrategyEvent2
{
    public Slot[] entries;

    public final void readFrom(DataInputStream input)
        throws Exception
    {
        // The entry count is a signed short; only kind 1 entries carry an effect after their byte
        // kind and short value.
        entries = new Slot[input.readShort()];

        for (int i = 0; i < entries.length; ++i)
        {
            Slot slot;

            if ((slot = new Slot(input.readByte(), input.readShort(), null)).kind == 1)
            {
                slot.target = Strategy.readEffect(input);
            }

            entries[i] = slot;
        }
    }

    public final void applyTo(Strategy target)
        throws IOException
    {
        // offset is the net shift from earlier edits and is added only to removal indexes, while
        // insertions use their stored value as is. For example, removals at 2 then 5 delete index
        // 2 and then index 4, because offset is -1 by then.
        int offset = 0;

        for (int i = 0; i < entries.length; ++i)
        {
            Slot entry;

            if ((entry = entries[i]).kind == 0)
            {
                target.effects.removeElementAt(entry.value + offset);
                --offset;
            }

            if (entry.kind == 1)
            {
                target.effects.insertElementAt(entry.target, entry.value);
                ++offset;
            }
        }

    }
}
