/*
 * Decodes a map's state from a stream in a fixed order: map id, one skipped int, the visible and
 * active flags, the seed, and then a SpriteSheet. The origin, layout, compact flag and sizes are
 * all derived from that sheet. Read errors are rethrown unchecked.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class MapState {

    public SpriteSheet mapInfo; //read from the stream; layout is built from it
    public int mapId;
    public int seed;
    public boolean visible;
    public boolean active;

    public boolean compact;
    public int originX;
    public int originY;
    public int layoutWidth;
    public int layoutHeight;
    public int halfWidth;
    /** built from mapInfo */
    public AnimSprite layout = null;

    public MapState() {
    }

    public MapState(DataInputStream dis) {

        // An IOException is rethrown unchecked, carrying the read error's text.
        try{

            mapId = dis.readInt();
            // The value is read and dropped so that the following fields stay aligned with the
            // stream.
            dis.readInt();
            visible = dis.readBoolean();
            active = dis.readBoolean();
            seed = dis.readInt();
            mapInfo = new SpriteSheet(dis);
            // The first two frameData entries are taken as the origin, x first and then y.
            originX = mapInfo.frameData[0];
            originY = mapInfo.frameData[1];

            layout = new AnimSprite(mapInfo);

            // The flag is true whenever the sheet's frame count is not exactly one, and that
            // includes zero.
            compact = (mapInfo.frameCount != 1);
        } catch(IOException exception){
            throw new RuntimeException(exception.toString());
        }

        this.layoutWidth  = layout.frameWidth;
        this.layoutHeight = layout.frameHeight;
        // This is integer division, so a width of 7 gives a halfWidth of 3.
        halfWidth = layoutWidth/2;
    }
}
