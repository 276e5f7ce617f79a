/*
 * Reads one record from a stream. It skips two strings, reads the name, skips another string and
 * an int, then reads two flags, a byte-counted list of entries each parsed by Item.readFrom, and
 * finally the description.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/// Record read from a data stream: a name, two flags, a list of
/// entries and a description.
public final class NpcInfo {
    public String name;
    public Item[] entries;
    public String description;
    public boolean flagA;
    public boolean flagB = false;

    public final void read(DataInputStream ds) {
        try {
            ds.readUTF();
            ds.readUTF();
            name = ds.readUTF();
            ds.readUTF();
            ds.readInt();
            flagA = ds.readBoolean();
            flagB = ds.readBoolean();
            byte count = ds.readByte();
            // Counts can be 0 to 127; a negative count or any IOException ends reading silently
            // and leaves the later fields unset.
            if (count < 0) {
                throw new IOException("negative entry count");
            }
            entries = new Item[count];
            for (int i = 0; i < count; i++) {
                entries[i] = new Item();
                entries[i].readFrom(ds);
            }
            description = ds.readUTF();
        } catch (IOException ex) {}
    }
}
