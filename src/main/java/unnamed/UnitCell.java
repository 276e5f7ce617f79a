/*
 * Pooled draw item that paints one unit, looked up by index in an Area at paint time and drawn
 * with that area's time; a missing unit draws nothing. obtain takes a cell from a static pool and
 * fills position, depth, index and area, and recycle drops the area and returns the cell.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class UnitCell extends Effect {

    /**
     * Shared by all cells and seeded with a blank cell holding -1 fields and no area.
     */
    private static final ObjectPool pool = new ObjectPool(new UnitCell((short) -1, (short) -1, (short) -1, (short) -1, null));

    private short index;

    private Area world;

    private UnitCell(short x, short y, short squirrel, short index, Area world) {
        super(x, y, squirrel);
        this.index = index;
        this.world = world;
    }

    public final void paint(Graphics g) {
        Unit unit;

        // world must be set; an obtained UnitCell always has one
        if ((unit = this.world.getUnit(this.index)) != null) {
            unit.draw(g, this.world.time);
        }
    }

    public final Effect createEmpty() {
        return new UnitCell((short) -1, (short) -1, (short) -1, (short) -1, null);
    }

    public final void recycle() {
        this.world = null;
        pool.release(this);
    }

    public static UnitCell obtain(short x, short y, short squirrel, short index, Area world) {
        UnitCell cell;
        (cell = (UnitCell) pool.acquire()).x = x;
        cell.y = y;
        cell.depth = squirrel;
        cell.index = index;
        cell.world = world;
        return cell;
    }
}
