/*
 * Plain holder for a rectangle's position and size plus a kind byte, an index and a slot; the
 * constructor takes the four geometry values before kind, index and slot.
 */
package unnamed;

public final class Order
{
    public byte kind;
    public int index;
    public int x;
    public int y;
    public int width;
    public int height;
    public int slot;

    public Order(int x, int y, int width, int height, byte kind, int index, int slot)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.kind = kind;
        this.index = index;
        this.slot = slot;
    }
}
