/*
 * Menu screen that fetches service text and a list of names from the server, then shows the text
 * again when any item is selected.
 */
package unnamed;

import java.util.Vector;

public final class ServerInfoMenu extends MenuScreen
{

    /**
     * Static, so every instance shows the text from the most recent fetch.
     */
    private static String servicesInfo = "";


    public ServerInfoMenu(final int acceptOpertor, final int menuTile,
            final String[] createTime)
    {
        super(acceptOpertor, menuTile, createTime);
    }

    public final void onItemSelected(final int actionName, final int j)
    {
        MenuScreen.showText(servicesInfo);
    }

    /**
     * Sends request 4200000 and expects reply code 4200001, followed by a UTF text, an int count
     * and that many UTF names. The error text is set before the request, so a thrown exception or
     * any other reply code leaves it in place. The heading and the names are appended only on
     * success, and the loading screen is released either way.
     */
    public final Vector copySourceItems(final int country)
    {
        final Vector img = super.copySourceItems(country);
        GameClient.loadingScreen.start(true);
        int actionCode = 4200000;
        final Packet packet = new Packet();
        servicesInfo = "Произошла ошибка!";
        try
        {
            packet.begin(actionCode);
            GameClient.sendRequest(packet);
            actionCode = packet.in.readInt();
            if (actionCode == 4200001)
            {
                servicesInfo = packet.in.readUTF();
                img.addElement("Подопечные:");
                final int size = packet.in.readInt();
                for (int i = 0; i < size; i++)
                {
                    img.addElement(packet.in.readUTF());
                }
            }
        } catch (final Exception e)
        {
            e.printStackTrace();
        }
        LoadingScreen.releaseResources();
        MenuScreen.showText(servicesInfo);
        return img;
    }
}
