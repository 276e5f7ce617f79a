package unnamed;

/**
 * A decoration placed on the map: x, y is the pixel centre of its cell, decoration indexes
 * GameClient.decorations (-1 = none) and height is the offset of its base below y.
 */
public final class Entity2
{
    /**
     * Short fields limit positions to -32768..32767 pixels.
     */
    public short x;
    public short y;
    /**
     * -1 means no decoration is drawn.
     */
    public short decoration;
    public short height;

    public Entity2(short x, short y, short decoration, short height)
    {
        this.x = x;
        this.y = y;
        this.decoration = decoration;
        this.height = height;
    }
}
