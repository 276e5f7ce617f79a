/*
 * Holds an item's name, description, number, type codes and attached data, with sortKey starting
 * at -1 until set.
 */
package unnamed;

public final class ItemInfo {

    public String name;
    public String description;
    public int number;
    public int sortKey = -1;
    public String label;
    public byte typeCode;
    public byte subType;
    public Character2 info;

    public ItemInfo(String name, String description, int number, Character2 info) {
        this.name = name;
        this.description = description;
        this.number = number;
        this.info = info;
    }

    /**
     * Example: number 7 and name Axe give "(7)Axe", with no space between the parts.
     */
    public final String describe() {
        return "(" + this.number + ")" + this.name;
    }

}
