/*
 * Tracks a target actor by id, along with five extra integer values that are all -1 when unset.
 */
package unnamed;

public final class TargetState
{
  public boolean active = false;
  public int targetId = -1;
  public Actor target = null;
  public int valueB = -1;
  public int valueC = -1;
  public int valueD = -1;
  public int valueE = -1;
  public int valueF = -1;

  public final void reset()
  {
    this.active = false;
    this.targetId = -1;
    this.target = null;
    this.valueB = -1;
    this.valueC = -1;
    this.valueD = -1;
    this.valueE = -1;
    this.valueF = -1;
  }

  public final void clearTarget() {
    this.target = null;
  }

  /**
   * Keeps targetId only while an actor is bound, so an id whose actor was removed by clearTarget
   * is dropped.
   */
  public final void clearIfNoTarget() {
    if (this.target == null)
      this.targetId = -1;
  }

  public final boolean isEmpty()
  {
    // valueE and valueF are not checked here.
    return (this.targetId == -1) && (this.valueB == -1) && (this.valueC == -1) && (this.valueD == -1);
  }
}
