package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ImageCache
{
    public static Hashtable images = new Hashtable();
    public static String lastLoadedName = null;

    /**
     * Returns the record index just past the chunks of this pack, which is mediaIndexStart plus
     * the chunk count.
     */
    public static int loadImagePack(String name, String title, int mediaIndexStart, int[] args, boolean doCache, boolean isFinal, int offset) throws Exception
	{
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
        int chunks = 1;
        Packet pco = new Packet();
        // The first chunk carries the chunk count; the loop runs at least once and stops once idx
        // reaches that count.
        do
        {
            GameClient.loadingScreen.showText((doCache ? "[Кэш]" : "[Сеть]") + name + " " + (idx + 1) + "/" + chunks);
            if (doCache)
            {
                // In cache mode with isFinal false no record is read, so pco.input stays as the
                // fresh Packet left it.
                if (isFinal)
                    pco.input = GameClient.readNetRecord(mediaIndexStart + idx);
            }
            else
            {
                pco = new Packet(isFinal);
                pco.begin(1000000);
                pco.output.writeInt(offset);
                for (int argIndex = 0; argIndex < args.length; argIndex++)
                    pco.output.writeInt(args[argIndex]);
                pco.output.writeInt(idx);
                GameClient.sendRequest(pco);
                // The leading response int is read and ignored before the payload.
                pco.input.readInt();
                if (isFinal)
                {
                    // Each received chunk is stored under its own record index, so a later cached
                    // load can read the same sequence back.
                    GameClient.writeNetRecord(mediaIndexStart + idx, pco.data);
                    pco.data = null;
                }
            }
            if (idx == 0)
                chunks = pco.input.readInt();
            int imageCount = pco.input.readInt();
            for (int i = 0; i < imageCount; i++)
            {
                GameClient.loadingScreen.showText(title + " " + i + "/" + imageCount);
                lastLoadedName = pco.input.readUTF();
                int imageSize = pco.input.readInt();
                // The size is checked against the bytes left so a corrupt length fails with a
                // message rather than a huge allocation.
                if (imageSize < 0 || imageSize > pco.input.available())
                    throw new IOException("Invalid image size " + imageSize + " for " + lastLoadedName);
                byte[] imageData = new byte[imageSize];
                pco.input.readFully(imageData);
                // A name loaded again replaces the earlier image in the shared table.
                images.put(lastLoadedName, Image.createImage(imageData, 0, imageData.length));
                Settings.refresh();
            }
            pco.input.close();
        }
        while (++idx < chunks);
        mediaIndexEnd[0] = mediaIndexStart + chunks;
    }

    public static Image getImage(String name)
    {
        return (Image)images.get(name);
    }
}
