package unnamed;

/**
 * Holds points, a bonus and an active flag; reset returns all three to zero, zero and false.
 */
public final class Stats {

    public int points = 0;
    public int bonus = 0;
    public boolean active = false;

    public Stats(int n) {
    }

    public final void reset() {
        this.points = 0;
        this.bonus = 0;
        this.active = false;
    }

}
