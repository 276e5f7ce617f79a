package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One side of a deal (Transition): the player, the gold and items that side offers, and whether
 * it has agreed to the terms.
 */
public final class Account
{
    public int id;
    public String name;
    public boolean online;
    public long gold;
    public HeroData[] heroes;
    public boolean agreed;

    /**
     * Field order: int id, UTF name, boolean online, long gold, short item count and the items
     * in the layout of the player's own items (Strategy.readEffect), boolean agreed.
     */
    public Account(DataInputStream in) throws IOException
    {
        id = in.readInt();
        name = in.readUTF();
        online = in.readBoolean();
        gold = in.readLong();
        // The count is a signed short; a negative value makes the array allocation throw.
        heroes = new HeroData[in.readShort()];
        for (int i = 0; i < heroes.length; i++)
        {
            heroes[i] = Strategy.readEffect(in);
        }
        agreed = in.readBoolean();
    }

    /**
     * Puts this side's terms into other, the stored copy of the same side, and tells whether the
     * gold or the items differ from what other held.
     */
    public final boolean apply(Account other)
    {
        // The loop runs only when the item counts match, so other.heroes[i] is always in range. It
        // stops at the first difference.
        boolean changed = other.gold != gold || other.heroes.length != heroes.length;
        for (int i = 0; !changed && i < heroes.length; i++)
        {
            changed = other.heroes[i].id != heroes[i].id || other.heroes[i].count != heroes[i].count;
        }
        // Name, online state and agreement are copied even when nothing changed; the return value
        // covers only gold and items.
        other.name = name;
        other.online = online;
        other.gold = gold;
        // After this, both accounts hold the same array, not two copies.
        other.heroes = heroes;
        other.agreed = agreed;
        return changed;
    }

    /**
     * New terms void an agreement given to the old ones.
     */
    public final void settle()
    {
        agreed = false;
    }

    public final String label()
    {
        return name;
    }
}
