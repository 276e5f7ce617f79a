/*
 * Reads a slot index, a mode byte and an optional SaveRecord from the stream, then stores the mode
 * as sortKey and the record as equipment on the HeroData at that index in the strategy's effects.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class SlotUpdate extends StrategyEvent2 {
   public short slot;
   public byte mode;
   public SaveRecord attachment;

   public SlotUpdate() {
      this.attachment = null;
   }

   public final void readFrom(DataInputStream stream) throws Exception {
      this.slot = stream.readShort();
      this.mode = stream.readByte();
      this.attachment = SaveRecord.readOptional(stream);
   }

   public final void applyTo(Strategy strategy) throws IOException {
      HeroData hero;
      (hero = (HeroData)strategy.effects.elementAt(this.slot)).sortKey = this.mode;
      hero.equipment = this.attachment;
   }
}
