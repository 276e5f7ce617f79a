/*
 * Skips a leading UTF string, builds a SpriteSheet from the rest of the stream, and copies the
 * sheet's first two frameData entries as frame width and height.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class SpriteLoader
{
    public SpriteSheet sheet;
   
    public int frameWidth;
    public int frameHeight;

    public SpriteLoader(DataInputStream in)
    {
        try
        {
            in.readUTF();
            sheet = new SpriteSheet(in);
            
            frameWidth  = sheet.frameData[0];
            frameHeight = sheet.frameData[1];
            
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

}
