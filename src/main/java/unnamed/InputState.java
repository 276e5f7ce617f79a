package unnamed;

/**
 * Holds eight key flags and a target that is resolved later by id.
 */
public final class InputState
{
  public boolean pressed = false;
  public long lastTime = 0L;

  public boolean[] keysDown = new boolean[8];

  /**
   * Direction 8 means no direction; 0 to 7 correspond to keysDown indices.
   */
  public int direction = 8;
  public int targetId = -1;
  public Actor target = null;

  // Called at the start of each frame: bindTarget resolves the actor again by id, and
  // applyTarget drops an id whose actor was not found.
  public final void update() {
    this.target = null;
  }

  public final void applyTarget(SortedNodeList destination) {
    // An id without a resolved actor is cleared entirely so a lost target is not kept.
    if ((this.targetId >= 0) && (this.target == null)) {
      this.target = null;
      reset();
    }

    if (this.target != null)
      destination.merge(this.target.collectEffects(1, GameClient.mapData));
  }

  public final void reset()
  {
    this.targetId = -1;
    this.target = null;
  }

  public final void bindTarget(Actor actor) {
    // Binds only when an id is set and the actor's id matches it.
    if ((this.targetId >= 0) && (actor.id == this.targetId))
      this.target = actor;
  }

  public final void clearKeys()
  {
    for (int i = 0; i < this.keysDown.length; i++) {
      this.keysDown[i] = false;
    }

    this.direction = 8;
  }

  // diagonal combinations take priority, otherwise the last pressed key wins
  public final void computeDirection() {
    this.direction = 8;

    if ((this.keysDown[7]) && (this.keysDown[1])) {
      this.direction = 0;
      return;
    }
    if ((this.keysDown[1]) && (this.keysDown[3])) {
      this.direction = 2;
      return;
    }
    if ((this.keysDown[3]) && (this.keysDown[5])) {
      this.direction = 4;
      return;
    }
    if ((this.keysDown[5]) && (this.keysDown[7])) {
      this.direction = 6;
      return;
    }

    // With no diagonal pair, the highest pressed index wins since the loop keeps overwriting.
    for (int i = 0; i < 8; i++)
      if (this.keysDown[i])
        this.direction = i;
  }
}
