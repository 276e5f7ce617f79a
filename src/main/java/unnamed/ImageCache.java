/*
 * Loads packs of images in numbered chunks, either from the network or from locally stored chunks,
 * decodes each entry into an Image and keeps it in a shared name-keyed table that getImage reads.
 * Each chunk holds the chunk count (read from chunk 0 only), an image count, then per image a UTF
 * name, an int size and the bytes. loadImagePack returns the media index just past the last chunk.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ImageCache
{
    /**
     * Shared by all callers. A later image with the same name replaces the earlier one.
     */
    public static Hashtable images = new Hashtable();
    /**
     * Set before the size check, so it names the entry being read if an exception leaves the
     * loader.
     */
    public static String lastLoadedName = null;

    public static int loadImagePack(String name, String title, int mediaIndexStart, int[] args, boolean doCache, boolean isFinal, int offset) throws Exception
	{
	    // One-element array used as an out parameter for the end index.
	    int[] mediaIndexEnd = new int[1];
	    loadImagePackPart(
	        name, title, mediaIndexStart, args, doCache, isFinal, offset, 
	        mediaIndexEnd
	    );
	    return mediaIndexEnd[0];
	}

    private static void loadImagePackPart(String name, String title, int mediaIndexStart, int[] args, boolean doCache, boolean isFinal, int offset, int[] mediaIndexEnd) throws Exception
    {
        int idx = 0;
        // Starts at 1 so the loop runs at least once; the real count is read from chunk 0.
        int chunks = 1;
        Packet pco = new Packet();
        do
        {
            GameClient.loadingScreen.showText((doCache ? "[Кэш]" : "[Сеть]") + name + " " + (idx + 1) + "/" + chunks);
            if (doCache)
            {
                if (isFinal)
                    pco.in = GameClient.readNet(mediaIndexStart + idx);
            }
            else
            {
                pco = new Packet(isFinal);
                // The request carries opcode 1000000, then offset, each of args, and the chunk
                // index.
                pco.begin(1000000);
                pco.out.writeInt(offset);
                for (int argIndex = 0; argIndex < args.length; argIndex++)
                    pco.out.writeInt(args[argIndex]);
                pco.out.writeInt(idx);
                GameClient.sendRequest(pco);
                // The leading int of the reply is skipped.
                pco.in.readInt();
                if (isFinal)
                {
                    // The raw reply is stored under mediaIndexStart+idx, the same slot a
                    // cache-mode call reads for that chunk.
                    GameClient.writeNet(mediaIndexStart + idx, pco.rawData);
                    pco.rawData = null;
                }
            }
            if (idx == 0)
                chunks = pco.in.readInt();
            int imageCount = pco.in.readInt();
            for (int i = 0; i < imageCount; i++)
            {
                GameClient.loadingScreen.showText(title + " " + i + "/" + imageCount);
                lastLoadedName = pco.in.readUTF();
                int imageSize = pco.in.readInt();
                // The size is checked against the bytes left in the chunk before the array is
                // allocated.
                if (imageSize < 0 || imageSize > pco.in.available())
                    throw new IOException("Invalid image size " + imageSize + " for " + lastLoadedName);
                byte[] imageData = new byte[imageSize];
                pco.in.readFully(imageData);
                images.put(lastLoadedName, Image.createImage(imageData, 0, imageData.length));
                Settings.get();
            }
            pco.in.close();
        }
        while (++idx < chunks);
        // For example, start 10 with 3 chunks returns 13.
        mediaIndexEnd[0] = mediaIndexStart + chunks;
    }

    public static Image getImage(String name)
    {
        return (Image)images.get(name);
    }
}
