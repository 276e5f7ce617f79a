/*
 * Carries one short value read from a stream and stores it in the Strategy field chosen by
 * elementId, throwing an IOException for any other id.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ShortEvent extends StrategyEvent2
{
  public short value;

  /**
   * Reads exactly two bytes as a signed big-endian short.
   */
  public final void readFrom(DataInputStream stream) throws Exception {
    this.value = stream.readShort();
  }

  public final void applyTo(Strategy target) throws IOException
  {
    switch (this.elementId) {
      case -122:
        target.power = this.value;
        return;
      case -118:
        target.income = this.value;
        return;
      case -115:
        target.totalB = this.value;
        return;
    }
    throw new IOException("unknown elementId in applyToStrategStream in strateg events " + this.elementId);
  }
}
