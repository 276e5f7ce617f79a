/*
 * Moves an int toward a target over time, driven by GameUtil.deltaTime. advance steps the value
 * one unit for each full duration of time that has built up. advanceTowardsGoal, and update
 * through it, interpolate in a straight line from origin to goal. A set snap makes the next call
 * jump straight to the target, and every call clears it.
 */
package unnamed;

public final class ValueTracker {

    /**
     * Resets current, origin and goal to value, so the next update sees a changed goal and
     * restarts its timing toward target; elapsed itself is not touched.
     */
    public final void setState(int value, int target, long duration) {
        this.origin = value;
        this.current = value;
        this.goal = value;
        this.target = target;
        this.duration = duration;
    }

    public final void copyTo(ValueTracker other) {
        other.current = this.current;
        other.target = this.target;
        other.duration = this.duration;
        other.origin = this.origin;
        other.goal = this.goal;
        other.elapsed = this.elapsed;
        other.snap = this.snap;
    }

    public final void setImmediate(int value) {
        this.current = value;
        this.target = value;
        this.origin = value;
        this.goal = value;
    }

    /**
     * Attempts to move to a new target value, taking into consideration the delta time.
     *
     * @param targetValue The value to move to
     * @param immediate   Indicates whether the change should happen immediately
     * @param duration    The amount of time for each unit step
     * @return True if the value changed, false otherwise
     */
    public final boolean advance(int targetValue, boolean immediate, long duration) {
        boolean changed;
        changed = false;
        if (this.current != targetValue) {
            if (!immediate && !this.snap) {
                // Time adds up here at 100 times deltaTime, so duration is measured in those
                // scaled units.
                this.elapsed += 100L * GameUtil.deltaTime;

                if (duration > 0L && this.elapsed >= duration) {
                    // For example, duration 50 with elapsed 130 gives 2 steps and leaves 30
                    // carried over, and current never moves past targetValue.
                    long steps = this.elapsed / duration;
                    this.elapsed %= duration;

                    if (targetValue > this.current)
                        this.current = (int) ((long) this.current +
                                (long) Math.min(targetValue - this.current, steps));
                    else
                        this.current = (int) ((long) this.current -
                                (long) Math.min(this.current - targetValue, steps));

                    // Reaching the target drops the leftover time, so the next move starts from
                    // zero.
                    if (targetValue == this.current)
                        this.elapsed = 0L;

                    changed = true;
                }
            } else {
                this.current = targetValue;
                changed = true;
            }
        }

        this.snap = false;
        return changed;
    }

    /**
     * Moves toward target using the stored duration.
     */
    public final boolean update(boolean immediate) {
        return advanceTowardsGoal(this.target, immediate, this.duration);
    }

    public final boolean advanceTowardsGoal(int goal, boolean immediate, long duration) {
        boolean changed;

        changed = false;
        if (goal != this.goal) {
            this.origin = this.current;
            this.goal = goal;
            // Starting at minus deltaTime cancels the addition below, so a new goal begins with
            // elapsed 0 and current stays at origin on this call.
            this.elapsed = -GameUtil.deltaTime;
        }

        if (this.current != this.goal) {
            if (immediate || this.snap) {
                this.current = this.goal;
                changed = true;
            } else {
                this.elapsed += GameUtil.deltaTime;

                // A duration of zero or less is replaced by 1 so that the division below cannot
                // divide by zero.
                if (duration <= 0L)
                    duration = 1L;
                // Clamping elapsed keeps the interpolated value from going past goal.
                if (this.elapsed > duration)
                    this.elapsed = duration;

                // For example, origin 10, goal 30, duration 200 and elapsed 50 give 50*20/200+10 =
                // 15.
                goal = (int) (this.elapsed * (long) (this.goal - this.origin) /
                        duration + (long) this.origin);

                if (this.current != goal) {
                    this.current = goal;
                    changed = true;
                }

            }
        }
        this.snap = false;
        return changed;
    }

    public int current;
    public int target;
    public long duration;
    public int origin;
    public int goal;
    public long elapsed;

    public boolean snap;
}
