/*
 * Reads one save slot from a stream. A negative slot id marks the slot as empty, and in that case
 * nothing more is read.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class SaveState
{

    public int slot;
    public int level;
    public boolean active;
    public Character2 data;
    public String title;

    public SaveState()
    
    {
        slot = -1;
        level = 1;
        active = false;
        data = null;
        title = "";
    }

    public final void load(DataInputStream dis)
        throws IOException
    {
        
 		slot = dis.readInt();
 		// Slot 0 counts as filled; level, title, active flag and Character2 data follow in that
 		// order.
 		if(slot >= 0) {
 		    level = dis.readInt();
 		    title = dis.readUTF();
 		    active = dis.readBoolean();
 		    data = new Character2(dis);
 		} else {
 		    data = null;
 		    level = 1;
 		    // An empty slot sets title to null, unlike the constructor's empty string.
 		    title = null;
 		    active = false;
 		}
    }
}
