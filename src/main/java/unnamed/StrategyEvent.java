package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

// An event carrying one int value. The element id held by the superclass
// selects which Strategy field receives that value.
public final class StrategyEvent extends StrategyEvent2
{
  public int value;

  /**
   * Reads exactly one big-endian int from the stream; call it before applyToStrategy, since value
   * stays 0 until then.
   */
  public final void readValue(DataInputStream in) throws Exception
  {
    this.value = in.readInt();
  }
  
  /**
   * Copies the value into the field chosen by elementId. Only the listed negative ids are
   * accepted; any other id throws IOException so an unexpected id is reported rather than dropped.
   */
  public final void applyToStrategy(Strategy strategy) throws IOException {
	    // `super.elementId` selects the field; `this.value` is assigned to it.

	    switch (super.elementId) {
	        // Ids are not contiguous: gaps such as -115 or -86 fall through to the default and
	        // throw. Adding a Strategy field needs a matching case here.
	        case -117:
	            strategy.eventValue117 = this.value; break;

	        case -116:
	            strategy.eventValue116 = this.value; break;

	        case -113:
	            strategy.eventValue113 = this.value; break;

	        case -110:
	            strategy.eventValue110 = this.value; break;

	        case -107:
	            strategy.eventValue107 = this.value; break;

	        case -106:
	            strategy.eventValue106 = this.value; break;

	        case -105:
	            strategy.eventValue105 = this.value; break;

	        case -99:
	            strategy.eventValue99 = this.value; break;

	        case -98:
	            strategy.eventValue98 = this.value; break;

	        case -97:
	            strategy.eventValue97 = this.value; break;

	        case -96:
	            strategy.eventValue96 = this.value; break;

	        case -95:
	            strategy.eventValue95 = this.value; break;

	        case -94:
	            strategy.eventValue94 = this.value; break;

	        case -93:
	            strategy.eventValue93 = this.value; break;

	        case -92:
	            strategy.eventValue92 = this.value; break;

	        case -91:
	            strategy.eventValue91 = this.value; break;

	        case -90:
	            strategy.eventValue90 = this.value; break;

	        case -89:
	            strategy.eventValue89 = this.value; break;

	        case -88:
	            strategy.eventValue88 = this.value; break;

	        case -87:
	            strategy.eventValue87 = this.value; break;

	        case -85:
	            strategy.eventValue85 = this.value; break;

	        case -84:
	            strategy.eventValue84 = this.value; break;

	        case -81:
	            strategy.eventValue81 = this.value; break;

	        case -78:
	            strategy.eventValue78 = this.value; break;

	        case -70:
	            strategy.eventValue70 = this.value; break;

	        // Nothing in the strategy is changed when the id is unknown.
	        default:
	            throw new IOException("unknown elementId in applyToStrategStream in strateg events " + super.elementId);
	    }
	  }
  
    
}
