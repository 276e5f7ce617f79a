/*
 * Builds a font descriptor from a stream: it skips a UTF string, reads a visibility flag and lets
 * SpriteSheet read the rest, then copies the sheet's first four frameData values into offsets and
 * side paddings.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/// A sprite sheet read from a stream together with its offsets and
/// paddings.
public final class FrameInfo {
    public SpriteSheet font;
    public boolean visible = true;
    public int paddingTop;
    public int paddingLeft = 0;
    public int paddingRight = 0;
    public int offsetY;
    public int spacing;
    public int offsetX;

    public FrameInfo() {}

    public FrameInfo(DataInputStream ds) {
        try {
            ds.readUTF(); // ignored
            this.visible = ds.readBoolean();
            this.font = new SpriteSheet(ds);
            this.offsetX = this.font.frameData[0];
            this.offsetY = this.font.frameData[1];
            this.paddingRight = this.font.frameData[2];
            this.paddingLeft = this.font.frameData[3];
            // Top padding is minus half the frame width and spacing is minus the region height, so
            // a 16-pixel-wide frame gives paddingTop -8.
            this.paddingTop = -this.font.frameWidth / 2;
            this.spacing = -this.font.regionHeight;
        } catch (IOException ex) {
            // On failure the trace is printed and any fields not yet set keep their defaults.
            ex.printStackTrace();
        }
    }
}
