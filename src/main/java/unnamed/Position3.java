/*
 * Mutable holder of three integer coordinates and a flags byte, all public.
 */
package unnamed;

public final class Position3 {
    public int x;

    public int y;

    public int z;

    public byte flags;

    public Position3(final int x, final int y, final int z, final byte flags) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.flags = flags;
    }
}
