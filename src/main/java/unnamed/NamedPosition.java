/*
 * A labelled tile position, read from and written to a data stream in the same order: the label as
 * UTF, then the column and the row as shorts. matches is true only when the label text and both
 * coordinates are equal.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class NamedPosition {
   public String label = "";
   public short tileCol = 0;
   public short tileRow = 0;

   public NamedPosition() {
   }

   public NamedPosition(String label, short tileCol, short tileRow) {
      this.label = label;
      this.tileCol = tileCol;
      this.tileRow = tileRow;
   }

   public NamedPosition(DataInputStream in) throws Exception {
      this.readFrom(in);
   }

   public void readFrom(DataInputStream in) throws Exception {
      this.label = in.readUTF();
      this.tileCol = in.readShort();
      this.tileRow = in.readShort();
   }

   public final void writeTo(DataOutputStream out) throws Exception {
      out.writeUTF(this.label);
      out.writeShort(this.tileCol);
      out.writeShort(this.tileRow);
   }

   /**
    * Gives column and row joined by a colon, such as 12:7.
    */
   public final String formatCoords() {
      return (new StringBuffer()).append(this.tileCol).append(":").append(this.tileRow).toString();
   }

   public final boolean matches(NamedPosition other) {
      return this.label.equals(other.label) && this.tileCol == other.tileCol && this.tileRow == other.tileRow?true:false;
   }
}
