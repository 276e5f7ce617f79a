/*
 * Reads a fixed binary header from a DataInputStream in big-endian order: an int version, two
 * longs, a run of ints, and then a short-prefixed table of ints. readFrom's order is the format,
 * and it differs from the declaration order; for example, the margins come right after speed, and
 * the loop values come last. If the stream ends early, an exception propagates out of the
 * constructor.
 */
package unnamed;

import java.io.DataInputStream;

public final class FrameHeader
{
    public long timestamp = 0;
    public long duration = 0;
    public int flags = 0;
    public int width = 0;
    public int height = 0;
    public int depth = 0;
    public int[] origin = new int[2];
    public int count = 0;
    public int[] size = new int[2];
    public int startFrame = 0;
    public int endFrame = 0;
    public int speed = 0;
    public int loopStart = 0;
    public int loopEnd = 0;
    public int loopCount = 0;
    public int marginLeft = 0;
    public int marginTop = 0;
    public int marginRight = 0;
    public int marginBottom = 0;
    public int paddingX = 0;
    public int paddingY = 0;
    public int scaleX = 0;
    public int scaleY = 0;
    public int offsetX = 0;
    public int offsetY = 0;
    public int clipX = 0;
    public int clipY = 0;
    public int clipWidth = 0;
    public int clipHeight = 0;
    public int mode = 0;
    public int[] indexTable = new int[0];
	public int version;

    public FrameHeader(DataInputStream in) throws Exception
    {
        readFrom(in);
    }

    private void readFrom(DataInputStream in) throws Exception
    {
        version = in.readInt();
        timestamp = in.readLong();
        duration = in.readLong();
        flags = in.readInt();
        width = in.readInt();
        height = in.readInt();
        depth = in.readInt();
        origin[0] = in.readInt();
        origin[1] = in.readInt();
        count = in.readInt();
        size[0] = in.readInt();
        size[1] = in.readInt();
        startFrame = in.readInt();
        endFrame = in.readInt();
        speed = in.readInt();
        
        marginLeft = in.readInt();
        marginTop = in.readInt();
        marginRight = in.readInt();
        marginBottom = in.readInt();
        paddingX = in.readInt();
        paddingY = in.readInt();
        scaleX = in.readInt();
        scaleY = in.readInt();
        offsetX = in.readInt();
        offsetY = in.readInt();
        clipX = in.readInt();
        clipY = in.readInt();
        clipWidth = in.readInt();
        clipHeight = in.readInt();
        mode = in.readInt();
        // The loop values are read after mode, not next to speed where they are declared.
        loopStart = in.readInt();
        loopEnd = in.readInt();
        loopCount = in.readInt();
                
        // The count is a signed short: a count of 3 reads 12 more bytes, and a negative count
        // makes array creation throw.
        indexTable = new int[in.readShort()];
        for (int i = 0; i < indexTable.length; i++) {
            indexTable[i] = in.readInt();
        }
    }

}
