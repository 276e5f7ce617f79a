/*
 * Reads the base record fields, then a flag and three grid ints. sizeLabel builds a text from
 * version, gridColumns and label.
 */
package unnamed;

import java.io.DataInputStream;

public final class MapSize extends SaveRecord 
{
    public boolean flag = false;
    public int gridRows, gridColumns, gridLayers;

    public MapSize(DataInputStream dis) throws Exception 
    {
        this.readFields(dis);
    }

    private void readFields(DataInputStream input) throws Exception 
    {
        this.readFrom(input);
        this.flag = input.readBoolean();
        this.gridRows = input.readInt();
        this.gridColumns = input.readInt();
        this.gridLayers = input.readInt();
    }

    public final String sizeLabel() {
        // Version 1 with 1 column returns label alone. Version 2 with 2 columns gives "2x" plus
        // label. Version 2 with 3 columns puts the separator character between 2 and 3.
        return (this.version == this.gridColumns && this.version == 1
                ? this.label
                : ((this.version == this.gridColumns ? String.valueOf(this.version) : this.version + "\u0259" + this.gridColumns) + "x" + this.label)
              );
    }
}
