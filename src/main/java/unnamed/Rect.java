/*
 * Keeps a fixed-size rectangle inside a bounding area, positioned by its centre point (targetX,
 * targetY), and can glide that centre toward a destination over a set time. The constructor and
 * the setters move the rectangle and then call clampToLimits. update advances any glide by
 * GameUtil.deltaTime and then runs an idle timer that reports when the centre has stopped changing
 * for a while. Outside the constructor, the idle flags change only in update and reset.
 */
package unnamed;

public final class Rect
{
    /**
     * Amount of accumulated deltaTime without a centre change after which the rectangle counts as
     * idle.
     */
    private int idleThreshold;
    private int idleTime;
    public boolean idle;
    /**
     * True only for the one update in which idle switched from false to true.
     */
    public boolean becameIdle;
    public int x;
    public int y;
    public int width;
    public int height;
    /**
     * Centre point; the code keeps x == targetX - halfWidth and y == targetY - halfHeight.
     */
    public int targetX;
    public int targetY;
    /**
     * Integer halves, so a width of 5 gives 2.
     */
    private int halfWidth;
    private int halfHeight;
    private int boundX;
    private int boundY;
    private int boundW;
    private int boundH;
    /**
     * animating stays true until stopAnimating; moving is true only while the interpolation has
     * not yet reached duration.
     */
    private boolean animating;
    private boolean moving;
    private int startX;
    private int startY;
    private int destX;
    private int destY;
    private int duration;
    private long elapsed;
    /**
     * Starting at -1 makes the first update see a change, unless the centre is exactly (-1, -1).
     */
    private int lastX;
    private int lastY;

    public Rect(int x, int y, int width, int height, int boundX, int boundY, int boundW, int boundH, int duration)
    {
        this.idleThreshold = 1000;
        this.idleTime = 0;
        this.idle = true;
        this.becameIdle = true;
        this.boundX = 0;
        this.boundY = 0;
        this.boundW = 0;
        this.boundH = 0;
        this.animating = false;
        this.moving = false;
        this.startX = 0;
        this.startY = 0;
        this.destX = 0;
        this.destY = 0;
        this.duration = 0;
        this.elapsed = 0L;
        this.lastX = -1;
        this.lastY = -1;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.duration = duration;
        this.boundX = boundX;
        this.boundY = boundY;
        this.boundW = boundW;
        this.boundH = boundH;
        this.halfWidth = this.width / 2;
        this.halfHeight = this.height / 2;
        this.targetX = this.x + halfWidth;
        this.targetY = this.y + halfHeight;
        // The bounds are assigned before this call, so the starting position is already clamped.
        clampToLimits();
    }

    /**
     * Clears both idle flags and the timer, so idle comes back only after another full threshold
     * of unchanged updates.
     */
    public final void reset()
    {
        idle = this.becameIdle = false;
        idleTime = 0;
    }

    private void wake()
    {
        idle = false;
        idleTime = 0;
    }

    /**
     * Like contains, but widened by mx on the left and right and by my on the top and bottom; with
     * x=10, width=20 and mx=5, it accepts x values 5 through 34.
     */
    public final boolean isInsideExpanded(int x, int y, int mx, int my)
    {
        return x >= this.x - mx && x < this.x + width + mx && y >= this.y - my && y < this.y + height + my;
    }

    /**
     * Half-open test: the right and bottom edges are excluded.
     */
    public final boolean contains(int x, int y)
    {
        return x >= this.x && x < this.x + width && y >= this.y && y < this.y + height;
    }

    /**
     * Converts the point to local coordinates and clamps it into [0, width-1] and [0, height-1].
     * codes must have at least three slots and receives rx, ry and a bit mask: 1 or 2 mean inside
     * horizontally or vertically, 4 and 8 mean left or right, 16 and 32 mean above or below. For a
     * rectangle at (10,10) of size 20x20, the point (5,15) gives (0, 5, 6) and returns true.
     */
    public final boolean clampToBounds(int px, int py, int[] codes)
    {
        boolean clamped = false;
        int code = 0;
        int rx = px - x;
        int ry = py - y;

        if (rx < 0)
        {
            rx = 0;
            code |= 4;
            clamped = true;
        }
        else if (rx >= width)
        {
            rx = width - 1;
            code |= 8;
            clamped = true;
        }
        else
        {
            code |= 1;
        }

        if (ry < 0)
        {
            ry = 0;
            code |= 16;
            clamped = true;
        }
        else if (ry >= height)
        {
            ry = height - 1;
            code |= 32;
            clamped = true;
        }
        else
        {
            code |= 2;
        }

        codes[0] = rx;
        codes[1] = ry;
        codes[2] = code;
        return clamped;
    }

    /**
     * When the bounds are no wider than the rectangle, it is centred on them; boundX=0, boundW=100
     * and width=120 give x=-10. Otherwise the left check and then the right check pull it back
     * inside. The vertical axis follows the same rules, and the early return only skips the
     * vertical edge checks.
     */
    private void clampToLimits()
    {
        if (boundW <= width)
        {
            x = boundX + (boundW - width) / 2;
            targetX = x + halfWidth;
        }
        else
        {
            if (x < boundX)
            {
                x = boundX;
                targetX = x + halfWidth;
            }

            if (x + width > boundX + boundW)
            {
                x = boundX + boundW - width;
                targetX = x + halfWidth;
            }
        }

        if (boundH <= height)
        {
            y = boundY + (boundH - height) / 2;
            targetY = y + halfHeight;
            return;
        }

        if (y < boundY)
        {
            y = boundY;
            targetY = y + halfHeight;
        }

        if (y + height > boundY + boundH)
        {
            y = boundY + boundH - height;
            targetY = y + halfHeight;
        }
    }

    public final void stopAnimating()
    {
        animating = false;
    }

    /**
     * The start point and elapsed are reset only when no animation is active, so retargeting
     * during a glide keeps the original start and elapsed time and only changes the destination.
     */
    public final void animateTo(int targetX, int targetY)
    {
        if (!animating)
        {
            moving = true;
            startX = this.targetX;
            startY = this.targetY;
            elapsed = 0L;
        }

        destX = targetX;
        destY = targetY;
        animating = true;
    }

    public final void update()
    {
        if (animating)
        {
            int ix;
            int iy;

            if (moving)
            {
                elapsed += GameUtil.deltaTime;
                elapsed = Math.min(elapsed, duration);
                // Linear interpolation in long arithmetic so the product cannot overflow int;
                // start 0, dest 100, duration 500 and elapsed 250 give 50.
                ix = (int)((long)(destX - startX) * elapsed / (long)duration + (long)startX);
                iy = (int)((long)(destY - startY) * elapsed / (long)duration + (long)startY);

                if (elapsed == duration)
                {
                    // Once the end is reached, later updates keep holding the centre at
                    // destX/destY until stopAnimating is called.
                    moving = false;
                    elapsed = 0L;
                }
            }
            else
            {
                ix = destX;
                iy = destY;
            }

            if (targetX != ix || targetY != iy)
            {
                targetX = ix;
                x = targetX - halfWidth;
                targetY = iy;
                y = targetY - halfHeight;
                // Clamping runs after the move, so the centre can stop short of the destination
                // when the bounds block it.
                clampToLimits();
            }
        }

        // Any change of the centre since the previous update restarts the idle timer.
        if (lastX != targetX || lastY != targetY)
        {
            wake();
        }

        becameIdle = false;
        boolean wasIdle = idle;

        if (!idle)
        {
            idleTime += GameUtil.deltaTime;

            if (idleTime >= idleThreshold)
            {
                idle = true;
            }
        }

        if (!wasIdle && idle)
        {
            becameIdle = true;
        }

        lastX = targetX;
        lastY = targetY;
    }

    /**
     * Positions by centre and cancels any glide; when the centre is unchanged, nothing happens at
     * all.
     */
    public final void setPosition(int targetX, int targetY)
    {
        if (this.targetX != targetX || this.targetY != targetY)
        {
            this.targetX = targetX;
            x = this.targetX - halfWidth;
            this.targetY = targetY;
            y = this.targetY - halfHeight;
            clampToLimits();
            stopAnimating();
        }
    }

    /**
     * Positions by the top-left corner and derives the centre from it, then cancels any glide.
     */
    public final void setX(int x)
    {
        if (this.x != x)
        {
            this.x = x;
            targetX = this.x + halfWidth;
            clampToLimits();
            stopAnimating();
        }
    }

    public final void setY(int y)
    {
        if (this.y != y)
        {
            this.y = y;
            targetY = this.y + halfHeight;
            clampToLimits();
            stopAnimating();
        }
    }

    /**
     * Keeps the centre fixed and recomputes x around it; unlike the position setters, it does not
     * stop an animation.
     */
    public final void setWidth(int width)
    {
        if (this.width != width)
        {
            this.width = width;
            halfWidth = this.width / 2;
            x = targetX - halfWidth;
            clampToLimits();
        }
    }

    public final void setHeight(int height)
    {
        if (this.height != height)
        {
            this.height = height;
            halfHeight = this.height / 2;
            y = targetY - halfHeight;
            clampToLimits();
        }
    }

    /**
     * Always re-clamps, even when the bounds are unchanged.
     */
    public final void setBounds(int boundX, int boundY, int boundW, int boundH)
    {
        this.boundX = boundX;
        this.boundY = boundY;
        this.boundH = boundH;
        this.boundW = boundW;
        clampToLimits();
    }
}
