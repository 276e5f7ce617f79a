/*
 * Reads an element index and a replacement name from a stream, then writes that name into the
 * description of the HeroData entry at that index in a strategy's effects.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ElementNameEvent extends StrategyEvent2 {

    public short elementIndex;//index into <code>strategy.effects</code>

    public String elementName;//overrides current element name

    public final void readFrom(DataInputStream dis) throws Exception {

        elementIndex = dis.readShort();
        elementName = dis.readUTF();
    }

    public final void applyTo(Strategy strategy) throws IOException{

        // Only elementId 121 is handled, and any other value raises an IOException; readFrom must
        // run first so that elementIndex and elementName are set.
        switch (elementId) {
            case 121:
                ((HeroData) strategy.effects.elementAt(elementIndex)).description =
                        elementName;
                break;
            default:
                throw new IOException("unknown elementId in applyToStrategStream in strateg events " + elementId);
        }
    }
}
