/*
 * Holds eight short slot indexes, an active flag and two Entity2 arrays. Every index starts at -1,
 * and reset returns all fields to their starting values and drops both array references.
 */
package unnamed;

public final class TargetSlots
{
  public short firstIndex = -1;
  public short secondIndex = -1;
  public short thirdIndex = -1;
  public short fourthIndex = -1;
  public short fifthIndex = -1;
  public short sixthIndex = -1;
  public short seventhIndex = -1;
  public short eighthIndex = -1;
  public boolean active = false;
  public Entity2[] itemsA;
  public Entity2[] itemsB;

  public final void reset()
  {
    this.firstIndex = -1;
    this.secondIndex = -1;
    this.thirdIndex = -1;
    this.fourthIndex = -1;
    this.fifthIndex = -1;
    this.sixthIndex = -1;
    this.seventhIndex = -1;
    this.eighthIndex = -1;
    this.active = false;
    this.itemsA = null;
    this.itemsB = null;
  }
}
