/*
 * An event carrying one UTF string, which is written into a Strategy's name or description
 * depending on elementId.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class LabelEvent extends StrategyEvent2 {
    public String text;
    public final void readFrom(DataInputStream dis) throws Exception {
    	this.text = dis.readUTF();
    } 

    public final void applyTo(Strategy s) throws IOException  {
        // -0x78 sets name and -0x72 sets description. Any other id throws, so unknown ids are
        // never silently ignored.
        switch(super.elementId) {
            case -0x78:
                s.name = this.text;
                return;
            case -0x72:
                s.description = this.text;
                return;
   	    }
        throw new IOException("unknown elementId in applyToStrategStream in strateg events " + super.elementId);
    }
}
