/*
 * Decodes one item record from a stream in a fixed field order during construction, keeping a
 * name, description, count, ProfileFlags block, kind, flags and two offsets.
 */
package unnamed;

import java.io.DataInputStream;

public final class ItemData
{
    public ItemData(DataInputStream stream)
        throws Exception
    {
        offsetX = 0;
        offsetY = 0;
        read(stream);
    }

    private void read(DataInputStream stream)
        throws Exception
    {
        // Values not kept are still read so that every later field stays aligned with the stream.
        stream.readInt();
        name = stream.readUTF();
        stream.readUTF();
        description = stream.readUTF();
        count = stream.readInt();
        bounds = new ProfileFlags(stream);
        kind = stream.readInt();
        stream.readInt();
        flags = stream.readByte();
        offsetX = stream.readInt();
        offsetY = stream.readInt();
    }

    public String name;
    public String description;
    public int count;
    public ProfileFlags bounds;
    public int kind;
    public byte flags;
    public int offsetX;
    public int offsetY;
}
