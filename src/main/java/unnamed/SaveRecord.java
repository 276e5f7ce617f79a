package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

// ── SaveRecord ────────────────────────────────────────────────────────────────
// An id, a version and a label, read from a stream.



public class SaveRecord
{
  public long id;   // -1 until set
  public int version;
  public String label;

  public SaveRecord()
  {
    // Id -1 marks a record that has not been set; version defaults to 1.
    this.id = -1L;
    this.version = 1;
  }

  public SaveRecord(long id, int kind, String name)
  {
    this.id = id;
    this.version = kind;
    this.label = name;
  }

  public SaveRecord(DataInputStream in) throws Exception
  {
    this.id = -1L;
    this.version = 1;
    this.readFrom(in);
  }

  /**
   * Makes a new record sharing the same label reference.
   */
  public final SaveRecord copy()
  {
    return new SaveRecord(this.id, this.version, this.label);
  }

  /**
   * Field order is long id, int version, then UTF label. Writers must match it exactly.
   */
  public final void readFrom(DataInputStream in) throws IOException
  {
    this.id = in.readLong();
    this.version = in.readInt();
    this.label = in.readUTF();
  }

  // Reads a presence flag, then the record if present; null otherwise.
  public static SaveRecord readOptional(DataInputStream in) throws IOException
  {
    // A false flag consumes only that one byte, leaving the stream positioned at the next field.
    if(in.readBoolean())
    {
      SaveRecord r = new SaveRecord();
      r.readFrom(in);
      return r;
    }
    return null;
  }
}
