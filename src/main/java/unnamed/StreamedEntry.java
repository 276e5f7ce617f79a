/*
 * Reads an int id and then an ItemRecord body from the stream, in that order, when constructed.
 */
package unnamed;

import java.io.DataInputStream;

public final class StreamedEntry {
   public int id;
   public ItemRecord body;

   public StreamedEntry(DataInputStream stream) throws Exception {
      this.readFields(stream);
   }

   private void readFields(DataInputStream stream) throws Exception {
      this.id = stream.readInt();
      this.body = new ItemRecord();
      this.body.readFrom(stream);
   }
}
