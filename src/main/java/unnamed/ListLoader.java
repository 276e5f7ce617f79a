/*
 * Reads records of a UTF name and two ints, counted by one leading byte, and hands the array to
 * the strategy's writeRecords; readFrom must run before applyTo.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ListLoader extends StrategyEvent2 {
    public NamedValue[] entries;

    public final void readFrom(final DataInputStream input) throws Exception {
        entries = new NamedValue[input.readByte()];
        for (int i = 0; i < entries.length; i++) {
            final NamedValue entry = new NamedValue(input.readUTF(), input.readInt(),
                    input.readInt());
            entries[i] = entry;
        }
    }

    public final void applyTo(final Strategy strategy) throws IOException {
        strategy.writeRecords(entries);
    }
}
