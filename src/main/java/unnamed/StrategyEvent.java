/*
 * Holds one int read from a stream and stores it into exactly one Strategy field, chosen by the
 * elementId inherited from StrategyEvent2. readFrom must run before applyTo, and applyTo throws
 * for any element id it does not list.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

// An event carrying one int value. The element id held by the superclass
// selects which Strategy field receives that value.
public final class StrategyEvent extends StrategyEvent2
{
  /**
   * Zero until readFrom runs.
   */
  public int value;

  /**
   * Reads exactly one big-endian int from the stream; call it before applyTo, since value
   * stays 0 until then.
   */
  public final void readFrom(DataInputStream in) throws Exception
  {
    // A truncated stream throws EOFException before the assignment, so value keeps its earlier
    // content.
    this.value = in.readInt();
  }
  
  /**
   * Each call changes one field and leaves every other Strategy field as it was; applying the same
   * event twice just writes the same value again.
   */
  public final void applyTo(Strategy strategy) throws IOException {
	    // `super.elementId` selects the field; `this.value` is assigned to it.

	    switch (super.elementId) {
	        // Ids are negative and not contiguous: gaps such as -115, -100 or -86 are not accepted
	        // and reach the default branch.
	        case -117:
	            strategy.gold = this.value; break;

	        case -116:
	            strategy.totalA = this.value; break;

	        case -113:
	            strategy.crystals = this.value; break;

	        case -110:
	            strategy.spreadB = this.value; break;

	        case -107:
	            strategy.reserve = this.value; break;

	        case -106:
	            strategy.stock = this.value; break;

	        case -105:
	            strategy.bonus = this.value; break;

	        case -99:
	            strategy.maxIncome = this.value; break;

	        case -98:
	            strategy.maxA = this.value; break;

	        case -97:
	            strategy.maxB = this.value; break;

	        case -96:
	            strategy.maxC = this.value; break;

	        case -95:
	            strategy.limitA = this.value; break;

	        case -94:
	            strategy.limitB = this.value; break;

	        case -93:
	            strategy.limitC = this.value; break;

	        case -92:
	            strategy.limitD = this.value; break;

	        case -91:
	            strategy.baseB = this.value; break;

	        case -90:
	            strategy.baseC = this.value; break;

	        case -89:
	            strategy.intervalMs = this.value; break;

	        case -88:
	            strategy.extraA = this.value; break;

	        case -87:
	            strategy.extraB = this.value; break;

	        case -85:
	            strategy.incomeRate = this.value; break;

	        case -84:
	            strategy.baseA = this.value; break;

	        case -81:
	            strategy.counter = this.value; break;

	        case -78:
	            strategy.score = this.value; break;

	        case -70:
	            strategy.range = this.value; break;

	        // An unlisted id throws IOException carrying the id, so a caller reading events from a
	        // stream sees it as a read failure, and nothing is written to strategy.
	        default:
	            throw new IOException("unknown elementId in applyToStrategStream in strateg events " + super.elementId);
	    }
	  }
  
    
}
