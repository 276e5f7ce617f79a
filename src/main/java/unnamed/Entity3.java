/*
 * Holds an integer X, Y pair with a two-slot offsets array that starts at zero.
 */
package unnamed;

public class Entity3 {

    public int X;

    public int Y;

    public int[] offsets = new int[2];

    /**
     * Returns 1 for positive input, 5 for negative and 0 for zero.
     */
    public static int signOf(int i) {
        byte b;
        if (i > 0) {
            b = 1;
        } else if (i < 0) {
            b = 5;
        } else {
            b = 0;
        }
        return b;
    }

    public Entity3(int X, int Y) {
        this.X = X;
        this.Y = Y;
        this.offsets[0] = 0;
        this.offsets[1] = 0;
    }
}
