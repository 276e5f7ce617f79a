/*
 * Carries one byte value and stores it in the single Strategy field chosen by elementId; an
 * unrecognized id raises an IOException.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ByteEvent extends StrategyEvent2
{
  public byte value;

  public final void readFrom(DataInputStream stream) throws Exception {
    this.value = stream.readByte();
  }

  public final void applyTo(Strategy target) throws IOException
  {
    // Each of the six accepted ids returns right after its one assignment, so reaching the throw
    // means the id matched none of them.
    switch (this.elementId) {
      case -104:
        target.tier = this.value;
        return;
      case -119:
        target.x = this.value;
        return;
      case -72:
        target.speed = this.value;
        return;
      case -69:
        target.level = this.value;
        return;
      case -82:
        target.mode = this.value;
        return;
      case -103:
        target.effectId = this.value;
        return;
    }
    throw new IOException("unknown elementId in applyToStrategStream in strateg events " + this.elementId);
  }
}
