/*
 * Lists items fetched from the server. copySourceItems sends request 7940000 and, on reply code
 * 7940001, fills PasswordRules.current.items and appends a "(number)name" label for each item.
 * Selecting a row shows that item's description and applies its info. Committing a row stores its
 * sortKey as selectedKey and opens screen 88. The row index j indexes items directly, so the
 * labels must stay in fetched order.
 */
package unnamed;

import java.util.Vector;

public final class ListScreen extends MenuScreen
{

    public ListScreen(int i, int j, String as[])
    {
        super(i, j, as);
    }

    public final void onItemSelected(int i, int j)
    {
        showDescription(PasswordRules.current.items[j].description);
        applySound(PasswordRules.current.items[j].info);
    }

    public final Vector copySourceItems(int i)
    {
        Vector vector = super.copySourceItems(i);
        GameClient.loadingScreen.start(true);
        Packet packet = new Packet();
        try
        {
            packet.begin(7940000);
            GameClient.sendRequest(packet);
            int j;
            // With any other reply code the items are left unchanged, and only the vector from the
            // base class is returned.
            if((j = packet.in.readInt()) == 7940001)
            {
                PasswordRules.current.items = new ItemInfo[packet.in.readInt()];
                for(int k = 0; k < PasswordRules.current.items.length; k++)
                {
                    PasswordRules.current.items[k] = new ItemInfo(packet.in.readUTF(), packet.in.readUTF(), packet.in.readInt(), new Character2(packet.in));
                    PasswordRules.current.items[k].sortKey = packet.in.readInt();
                }

                for(int l = 0; l < PasswordRules.current.items.length; l++)
                    vector.addElement((new StringBuffer()).append("(").append(Integer.toString(PasswordRules.current.items[l].number)).append(")").append(PasswordRules.current.items[l].name).toString());

            }
        }
        catch(Exception exception)
        {
            // The error is only printed, and the vector built so far is still returned;
            // releaseResources runs either way.
            exception.printStackTrace();
        }
        LoadingScreen.releaseResources();
        return vector;
    }

    public final void onCommitValue(int i, int j)
        throws Exception
    {
        PasswordRules.current.selectedKey = PasswordRules.current.items[j].sortKey;
        openScreen(88);
    }
}
