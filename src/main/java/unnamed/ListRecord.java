/*
 * Reads a save record from a stream: first the inherited fields through readFrom, then a flag,
 * then a short-prefixed array of Requirement entries read one after another.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ListRecord extends SaveRecord{

    public ListRecord(DataInputStream dis) throws Exception{

        readFields(dis);
    }

    private void readFields(DataInputStream dis) throws Exception{

        this.readFrom(dis);
        flag = dis.readBoolean();

        // The count is read as a signed short, so a negative value is rejected here, and zero
        // gives an empty array.
        int size = dis.readShort();
        if (size < 0) {
            throw new IOException("Invalid record count: " + size);
        }
        subRecords = new Requirement[size];

        for(short s =0;s<subRecords.length;s++)
            subRecords[s] = new Requirement(dis);
    }

    public boolean flag = false;
    public Requirement[] subRecords = new Requirement[0];
}
