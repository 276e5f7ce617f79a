/*
 * Immutable-by-convention record of an offer's name, level, icon, description, sound and cost.
 */
package unnamed;

public final class SmsOffer
{
    public String name;
    public int level;
    public String icon;
    public String description;
    public String sound;
    public int cost;

    public SmsOffer(String name, int level, String icon, String description, String sound, int cost)
    {
        this.name = name;
        this.level = level;
        this.icon = icon;
        this.description = description;
        this.sound = sound;
        this.cost = cost;
    }

    /**
     * Same as the six-argument constructor; token is accepted but not stored.
     */
    public SmsOffer(String name, int level, String icon, String description, String sound, int cost, Object token)
    {
        this(name, level, icon, description, sound, cost);
    }
}
