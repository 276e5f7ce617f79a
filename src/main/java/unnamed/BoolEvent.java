/*
 * Carries one boolean update for a single entry of a strategy's effects list. readFrom takes an
 * index and the flag from a stream, and applyTo uses the event's elementId to choose which
 * HeroData field receives the flag. An elementId outside the listed cases makes applyTo throw an
 * IOException and change nothing.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class BoolEvent extends StrategyEvent2
{
  public short elementIndex;
  public boolean flag;

  /**
   * Reads a short index and then a one-byte boolean, so the stream must hold them in that order.
   */
  public final void readFrom(DataInputStream stream)
    throws Exception {
    this.elementIndex = stream.readShort();
    this.flag = stream.readBoolean();
  }

  public final void applyTo(Strategy strategy) throws IOException
  {
    HeroData hero;
    // Each case casts the entry at elementIndex to HeroData, so that position must hold a
    // HeroData. Ids 125 and 114 both write the blocked field.
    switch (this.elementId) {
    case 125:
      hero = (HeroData)strategy.effects.elementAt(this.elementIndex);
      hero.blocked = this.flag;
      return;
    case 114:
      hero = (HeroData)strategy.effects.elementAt(this.elementIndex);
      hero.blocked = this.flag;
      return;
    case 117:
      hero = (HeroData)strategy.effects.elementAt(this.elementIndex);
      hero.joined = this.flag;
      return;
    case 118:
      hero = (HeroData)strategy.effects.elementAt(this.elementIndex);
      hero.ready = this.flag;
      return;
    case 119:
      hero = (HeroData)strategy.effects.elementAt(this.elementIndex);
      hero.active = this.flag;
      return;
    case 115:
      hero = (HeroData)strategy.effects.elementAt(this.elementIndex);
      hero.muted = this.flag;
      return;
    case 122:
      hero = (HeroData)strategy.effects.elementAt(this.elementIndex);
      hero.visible = this.flag;
      return;
    case 112:
      hero = (HeroData)strategy.effects.elementAt(this.elementIndex);
      hero.online = this.flag;
      return;
    case 124:
      hero = (HeroData)strategy.effects.elementAt(this.elementIndex);
      hero.selected = this.flag;
      return;
    case 116:
      hero = (HeroData)strategy.effects.elementAt(this.elementIndex);
      hero.pending = this.flag;
      return;
    case 113:
      hero = (HeroData)strategy.effects.elementAt(this.elementIndex);
      hero.banned = this.flag;
      return;
    }

    throw new IOException("unknown elementId in applyToStrategStream in strateg events " + this.elementId);
  }
}
