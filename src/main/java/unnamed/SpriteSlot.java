/*
 * Groups head, body, legs, feet and weapon actors with an accessory entity and three ids. Every id
 * starts at -1 and every reference at null to mark it unset.
 */
package unnamed;

public final class SpriteSlot {


    public int headId;
    public int bodyId;
    public Actor head;
    public Actor body;
    public Actor legs;
    public Actor feet;
    public Actor weapon;
    public Entity accessory;
    public int colorId;

    public SpriteSlot()
    {
        headId = -1;
        bodyId = -1;
        head = null;
        body = null;
        legs = null;
        feet = null;
        weapon = null;
        accessory = null;
        colorId = -1;
    }
}
