/*
 * Holder pairing a kind byte and a short value with a HeroData target.
 */
package unnamed;

public final class Slot {
    public byte kind = 0;

    public short value = 0;

    public HeroData target = null;

    public Slot(byte kind, short value, HeroData target) {
        this.kind = kind;
        this.value = value;
        this.target = target;
    }
}
