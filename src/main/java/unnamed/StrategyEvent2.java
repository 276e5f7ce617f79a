package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One change to the player's Strategy inside an event batch. On the wire each event is a signed
 * byte element id followed by the body its subclass reads; the id picks the subclass and, within
 * it, the Strategy field the event sets.
 */
public abstract class StrategyEvent2
{
  public int elementId;

  public abstract void readFrom(DataInputStream stream) throws Exception;

  public abstract void applyTo(Strategy strategy) throws IOException;

  /**
   * Reads the element id, builds the event that handles it and reads its body.
   */
  public static StrategyEvent2 read(DataInputStream stream) throws Exception
  {
    // Read signed, so element ids above 127 arrive negative: the byte 0x89 reads as -119.
    byte id = stream.readByte();
    StrategyEvent2 event;
    // Several ids share one subclass, which tells its events apart by elementId.
    switch (id) {
    case -119: case -104: case -103: case -82: case -72: case -69:
      event = new ByteEvent();
      break;
    case -122: case -118: case -115:
      event = new ShortEvent();
      break;
    case -120: case -114:
      event = new LabelEvent();
      break;
    case -83:
      event = new NameEvent();
      break;
    case -109: case -79:
      event = new IdListEvent();
      break;
    case -112:
      event = new ProfileSection();
      break;
    case -108:
      event = new EntryList();
      break;
    case -77:
      event = new ListLoader();
      break;
    case -71:
      event = new PatchList();
      break;
    case -68:
      event = new DealAction();
      break;
    case 112: case 113: case 114: case 115: case 116: case 117: case 118: case 119: case 122: case 124: case 125:
      event = new BoolEvent();
      break;
    case 121:
      event = new ElementNameEvent();
      break;
    case 120:
      event = new ScriptCommand();
      break;
    case 123:
      event = new SlotUpdate();
      break;
    case -117: case -116: case -113: case -110: case -107: case -106: case -105: case -99: case -98: case -97:
    case -96: case -95: case -94: case -93: case -92: case -91: case -90: case -89: case -88: case -87: case -85:
    case -84: case -81: case -78: case -70:
      event = new StrategyEvent();
      break;
    default:
      // The body's length depends on the subclass, so an unknown event cannot be skipped and the
      // rest of the stream is unreadable.
      throw new IOException("unknown elementId in strateg events " + id);
    }
    // Set before readFrom so the body reader can already see which element it is reading.
    event.elementId = id;
    event.readFrom(stream);
    return event;
  }
}
