/*
 * Mutable pair of short x and y values, both zero when built empty.
 */
package unnamed;

public final class Offset
{
    public short x;
    public short y;

    public Offset()
    {
    }

    public Offset(short x, short y)
    {
        this.x = x;
        this.y = y;
    }
}
