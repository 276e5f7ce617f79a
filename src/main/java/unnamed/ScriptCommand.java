/*
 * Reads a short index and a HeroData payload from a stream, then copies the payload into the
 * HeroData already stored at that index in the strategy's effects vector.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/// Updates the hero entry at an index with data read from the stream.
public final class ScriptCommand extends StrategyEvent2 {
    public short index;
    public HeroData payload;

    public final void readFrom(DataInputStream ds) throws Exception {
        index = ds.readShort();
        payload = new HeroData();
        payload.read(ds);
    }

    public final void applyTo(Strategy strategy) throws IOException {
        // Indexes outside 0 to size-1 raise an IOException before any access; the element at the
        // index must be a HeroData, or the cast fails.
        if (index < 0 || index >= strategy.effects.size()) {
            throw new IOException("hero index out of range: " + index);
        }
        HeroData target = (HeroData)strategy.effects.elementAt(index);
        target.copyFrom(payload);
    }
}
