package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One entry of a strategy's schedule: a target point and an amount. Stream order: int x, int y,
 * int amount.
 */
public final class Item {
    public int x;
    public int y;
    public int amount;

    /**
     * The reads keep stream order x, y, amount; swapping any two misreads this entry and every one
     * after it.
     */
    public final void readFrom(DataInputStream dis) throws IOException {
        x = dis.readInt();
        y = dis.readInt();
        amount = dis.readInt();
    }
}
