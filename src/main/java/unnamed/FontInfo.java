package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A font sent by the server: the PNG bytes of the glyph image, the width and height of each
 * glyph in image order, the glyph code of each image cell and the spacing after each glyph.
 * Stream layout: int n, n bytes; int c, c widths (int); c heights (int); int m, m codes (int);
 * int spacing.
 */
public final class FontInfo
{
    public byte[] imageData;
    public int[] charWidths;
    public int[] charHeights;
    public int[] charMap;
    public int spacing;

    public FontInfo(DataInputStream in) throws IOException
    {
        // readFully blocks until all n bytes arrive, so a stream that ends early throws
        // EOFException instead of leaving part of the image.
        imageData = new byte[in.readInt()];
        in.readFully(imageData);
        int count = in.readInt();
        charWidths = new int[count];
        charHeights = new int[count];
        // All widths come before all heights, not as pairs; reading them in one loop would
        // misalign every later field.
        for (int i = 0; i < count; i++)
            charWidths[i] = in.readInt();
        for (int i = 0; i < count; i++)
            charHeights[i] = in.readInt();
        charMap = new int[in.readInt()];
        for (int i = 0; i < charMap.length; i++)
            charMap[i] = in.readInt();
        spacing = in.readInt();
    }
}
