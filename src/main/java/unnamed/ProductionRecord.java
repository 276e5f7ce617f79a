package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Record read from a data stream, holding stat values and a list of frame headers
 */
public final class ProductionRecord {

    public ProductionRecord(DataInputStream dis) throws Exception {
        readFields(dis);
    }

    private void readFields(DataInputStream dis) throws Exception {

        enabled     = dis.readBoolean();
        baseCost    = dis.readInt();
        buildTime   = dis.readInt();
        hitPoints   = dis.readInt();
        attack      = dis.readInt();
        defense     = dis.readInt();
        range       = dis.readInt();
        // Field order here must match the stream layout exactly; each read consumes a fixed number
        // of bytes.
        typeIndex   = dis.readInt();

        int size = dis.readInt();
        if (size < 0) {
            throw new IOException("Invalid entry count: " + size);
        }

        // Initial capacity is capped at 64 so a huge count from the stream cannot pre-allocate a
        // vast buffer; growth follows the actual reads.
        Vector list = new Vector(Math.min(size, 64));
        for (int i = 0; i < size; i++) {
            list.addElement(new FrameHeader(dis));
        }

        entries = new FrameHeader[list.size()];
        list.copyInto(entries);
    }

    /**
     * Gets the cap that Area lists for this record's type.
     *
     * @return the cap for this type
     */
    public final int getTypeCap() {
        // Unlike getTypeRank, a negative typeIndex is not guarded here and indexes Area.typeCaps
        // directly.
        return Area.typeCaps[typeIndex];
    }

    public final int getTypeRank() {
        // A negative typeIndex means no type and yields -1.
        return typeIndex < 0 ? -1 :Area.typeRanks[typeIndex];
    }

    /** The Type identifier, an index into the Area type tables */
    public int typeIndex;

    public boolean enabled;

    public int baseCost;

    public int buildTime;

    public int hitPoints;
    public int attack;
    public int defense;
    public int range;

    public FrameHeader[] entries;
}
