/*
 * An event carrying an optional string, read after a presence flag, that sets a Strategy's title
 * and hasTitle.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class NameEvent extends StrategyEvent2 {
    public String text;
    public final void readFrom(DataInputStream dis) throws Exception {
    	this.text = dis.readBoolean() ? dis.readUTF() : null;
    } 

    public final void applyTo(Strategy s) throws IOException  {
        switch(super.elementId) {
            case -0x53:
                // A missing string gives hasTitle false and an empty title, so title is never null
                // after this.
                s.hasTitle = this.text != null;
                s.title = this.text == null ? "" : this.text;
                return;
   	    }
        throw new IOException("unknown elementId in applyToStrategStream in strateg events " + super.elementId);
    }
}
