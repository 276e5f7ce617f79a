/*
 * Tagged record read from a stream: a kind byte and an int id, followed by a payload whose layout
 * depends on kind. Only the fields belonging to that kind are filled; the rest keep their
 * constructor defaults.
 */
package unnamed;

import java.io.DataInputStream;

public final class Turn
{
    public byte kind;
    public int id;

    public int startX;
    public int startY;
    public int endX;
    public int endY;
    public boolean flag;
    public int[] values;

    public ProductionRecord attachment;

    public int attachmentId;

    public int originX;
    public int originY;
    public long timeA;
    public long timeB;
    public long timeC;
    public int sizeW;
    public int sizeH;
    public int[] offsets;
    public int delay;
    public int[] scales;
    public int rate;
    public byte mode;
    public int spanW;
    public int spanH;
    public int offsetX;
    public int offsetY;
    public int targetX;
    public int targetY;
    public int slot;
    public int phase;
    public long durationA;
    public long durationB;
    public long durationC;
    public int[] listItems;
    public Unit child;

    public int gridX;
    public int gridY;
    public int variant;
    public ItemData effect;

    public int layer;
    public Unit overlay;
    public int alpha;
    public int tint;

    public Turn(DataInputStream input)
        throws Exception
    {
        // The arrays are pre-sized to two because the readers for kinds 0 and 2 fill them by
        // index.
        this.values = new int[2];
        this.attachment = null;
        // -1 marks that no kind 1 payload was read.
        this.attachmentId = -1;
        this.offsets = new int[2];
        this.scales = new int[2];
        this.listItems = null;
        this.child = null;
        this.effect = null;

        // A null stream yields an empty record with kind 0, id 0 and only the defaults.
        if (input != null)
        {
            readFrom(input);
        }
    }

    private void readFrom(DataInputStream in)
        throws Exception
    {
        int count;

        kind = in.readByte();
        id = in.readInt();

        // A kind outside 0 to 14 consumes only the kind byte and the id.
        switch (kind)
        {
            case 0:
                startX = in.readInt();
                startY = in.readInt();
                endX = in.readInt();
                endY = in.readInt();
                flag = in.readBoolean();
                values[0] = in.readInt();
                values[1] = in.readInt();
                break;

            case 1:
                attachment = new ProductionRecord(in);
                attachmentId = in.readInt();
                break;

            case 2:
                originX = in.readInt();
                originY = in.readInt();
                timeA = in.readLong();
                timeB = in.readLong();
                timeC = in.readLong();
                sizeW = in.readInt();
                sizeH = in.readInt();
                offsets[0] = in.readInt();
                offsets[1] = in.readInt();
                delay = in.readInt();
                scales[0] = in.readInt();
                scales[1] = in.readInt();
                rate = in.readInt();
                mode = in.readByte();
                break;

            case 3:
                spanW = in.readInt();
                spanH = in.readInt();
                break;

            case 4:
                slot = in.readInt();
                break;

            case 5:
                // The first int of a kind 5 payload is read and discarded; then a count and that
                // many ints follow.
                in.readInt();
                listItems = new int[in.readInt()];

                for (count = 0; count < listItems.length; ++count)
                {
                    listItems[count] = in.readInt();
                }

                break;

            case 6:
                // A kind 6 payload is a single int that is read and discarded.
                in.readInt();
                break;

            case 7:
                child = new Unit(in);
                break;

            case 8:
                gridX = in.readInt();
                gridY = in.readInt();
                break;

            case 9:
                phase = in.readInt();
                durationA = in.readLong();
                durationB = in.readLong();
                durationC = in.readLong();
                break;

            case 10:
                offsetX = in.readInt();
                offsetY = in.readInt();
                break;

            case 11:
                targetX = in.readInt();
                targetY = in.readInt();
                break;

            case 12:
                variant = in.readInt();
                effect = new ItemData(in);
                break;

            case 13:
                layer = in.readInt();
                overlay = new Unit(in);
                break;

            case 14:
                // alpha comes from a signed byte, so it ranges from -128 to 127, and tint comes
                // from a signed short.
                alpha = in.readByte();
                tint = in.readShort();
                break;
        }
    }
}
