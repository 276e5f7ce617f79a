/*
 * Models a unit on the map that walks, reacts to a target, and is drawn with optional blinking, a
 * speech bubble or a bonus badge. load reads its settings from a stream, and respawnAt turns them
 * into a starting mode, per-direction step delays and a squared sight range; update must not run
 * before that. Each frame, update advances the walk-cycle counters and checks the target's
 * distance, returning true on a catch. Otherwise it switches between idle, patrol, route, evade,
 * approach and return modes, picks a destination and spends accumulated time on steps through
 * tryMove. render draws the current state from the same fields.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Entity extends Walker
{
    /**
     * Step cost per direction returned by directionTo, filled by respawnAt: odd indices get speed,
     * even indices get speed*1404/1000; the step loop subtracts the entry for each step it takes.
     */
    public int[] stepDelays;
    /**
     * Position, mode and moving flag taken when the target first comes into sight (or written by
     * setTarget); restoreTarget puts them back.
     */
    public int savedX, savedY, savedMode;
    public boolean isMoving;
    /**
     * Time spent in the current mode, reset by setMode; the step loop spends it in stepDelays
     * units, and ROUTE mode compares it with each route point's wait value.
     */
    public int stateTime;
    public boolean enabled;
    public Waypoint[] waypoints;
    /**
     * stepCount is the walk-cycle frame, bouncing between 0 and frameCounts[row]; tickAccumulator
     * keeps the leftover time below one stepDurations entry.
     */
    public int stepCount, tickAccumulator;
    public int mode, routeType;
    public boolean movingForward;
    /**
     * Index of the last waypoint or route point reached; -1 on a fresh route, so the next point is
     * entry 0.
     */
    public int pathIndex;
    /**
     * Square of range, so it can be compared with squared distances without a square root.
     */
    public int sightRangeSq;
    public int speed, range, reactionType;
    public boolean idle, showHighlight;
    /**
     * Decimal-packed: the low four digits are the shown bonus and the rest a multiplier that
     * render clamps to 1..6; for example, 30042 shows 42 with multiplier 3.
     */
    public int bonusCode = 0;
    public int idleTime;
    public int spawnCount;
    public String levelName;
    public String dialogText = "";
    public int cellCol, cellRow;
    public boolean onScreen;
    public boolean highlighted, revealed;
    public int id, level;
    public boolean locked;
    public String aiMode;
    public int routeIndex;
    public int spriteWidth, spriteHeight;
    public int facing;
    public TextLayout2 bubble;
    public int bubbleTime;
    public int waitTime;
    public boolean savedMoving;
    public boolean showingBubble;
    public boolean specialFlag;
    // Movement modes: stand still, walk the waypoints, follow a random route,
    // move away from the target, move towards the target, return to the saved spot
    private static final int IDLE = 0, PATROL = 1, ROUTE = 2, EVADE = 3, APPROACH = 4, RETURN = 5;
    /**
     * Shared route table [route][point] of {dx, dy, wait}, with offsets relative to waypoints[0];
     * it must be filled before any ROUTE entity respawns, because randomInt(routes.length) picks
     * one.
     */
    public static int[][][] routes;
    public boolean alerted;
    /**
     * Indexed by animation row (0 standing, 1 moving); with both counts at 1, stepCount alternates
     * between 0 and 1.
     */
    public static final int[] frameCounts = { 1, 1 };
    /**
     * Duration of one walk-cycle frame per row: 333 while standing, 100 while moving.
     */
    public static final int[] stepDurations = { 3 * 111, 100 };
    /**
     * Squared distances shared by all entities: within catchRangeSq update reports a catch, and
     * alert re-arms only at loseRangeSq or beyond; escapeRatio is in tenths of sightRangeSq.
     */
    public static int catchRangeSq;
    public static int loseRangeSq;
    public static int escapeRatio;

    /**
     * While blink is set, blinkVisible toggles every 200 time units in render, and the entity can
     * neither act nor catch.
     */
    private boolean blink = false;
    private long blinkTime;
    private boolean blinkVisible;

    public Entity()
    {
        super(0, 0, 5, 10, 5, 2);
        showingBubble = false;
        resetStepCounters();

        facing = 1;
        bubble = new TextLayout2();
        bubbleTime = 0;
        waitTime = 0;

        stepDelays = new int[10];
        stateTime = 0;

        // A ROUTE entity starts before the first point of a random route; any other starts at
        // waypoint 0.
        if (routeType == 2) {
            pathIndex = -1;
            routeIndex = GameUtil.randomInt(routes.length);
        }
        else {
            pathIndex = 0;
            routeIndex = 0;
        }

        isMoving = false;
        idle = true;
        showHighlight = false;
        alerted = true;

        // facing 1 means left and 0 means right, matching how update sets it from the sign of the
        // x change.
        facing = GameUtil.randomInt(2) == 0 ? 1 : 0;
    }

    /**
     * Always restarts the mode timer, but restarts the walk cycle only when switching between
     * standing and moving, so going from one moving mode to another keeps the animation running.
     */
    private void setMode(int m)
    {
        mode = m;
        boolean prevMoving = isMoving;
        isMoving = mode != IDLE;
        stateTime = 0;
        if (prevMoving != isMoving) {
            resetStepCounters();
        }
    }

    /**
     * Starts in the hidden phase, and the first toggle comes 200 units after GameUtil.frameTime.
     */
    public final void startBlink() {
        blink = true;
        blinkVisible = false;
        blinkTime = GameUtil.frameTime;
    }
    public final boolean isVisible() {
        return !blink || blinkVisible;
    }
    public final void stopBlink() {
        blink = false;
        blinkVisible = false;
    }

    /**
     * Skips drawing entirely during a blink's hidden phase. The bubble takes precedence over the
     * bonus badge, and the badge is drawn only when showCombatInfo is set.
     */
    public final void render(Graphics g, boolean showCombatInfo)
    {
        if(blink) {
            if(GameUtil.frameTime - blinkTime > 200L) {
                blinkTime = GameUtil.frameTime;
                blinkVisible = !blinkVisible;
            }
            if(!blinkVisible) {
                return;
            }
        }

        if (showHighlight) {
            Assets.sprites[26].drawCentered(g, x, y, 0);
        }

        // The walk-cycle frame goes to drawUnit's north-step argument, negated, while moving, and
        // to the south-step argument while standing.
        int southStep = 0;
        int northStep = 0;
        if (isMoving) {
            northStep = -stepCount;
        }
        else {
            southStep = stepCount;
        }
        UnitTypes.drawUnit(g, x, y, spriteWidth, spriteHeight, facing, northStep, southStep);

        // The vertical offset from computeMaxStep for direction 0 anchors both the bubble and the
        // badge relative to the unit.
        int defaultMaxStep = UnitTypes.computeMaxStep(0, spriteWidth, spriteHeight, null);
        if (showingBubble) {
            Assets.sprites[5].drawBottomAligned(g, x, y + defaultMaxStep, 0);
            int h = bubble.measureHeight(GameClient.chatFont);
            // The text box is 124 wide, starting 63 left of x, and the text is centered in an
            // 18-high strip by (18 - h) / 2.
            bubble.paint(g, x - 63, y + defaultMaxStep - Assets.sprites[5].regionHeight + 1 + (18 - h) / 2,
                    124, 18, 0, 0, GameClient.chatFont);
        }
        else if (bonusCode > 0 && showCombatInfo)
        {
            // compareLevels minus one indexes heartIndices, so its result must be at least 1.
            int cmp = GameClient.compareLevels(bonusCode % 10000, GameClient.player.attackBonus);
            Assets.sprites[Assets.heartIndices[cmp - 1]].draw(g, x - 12, y + defaultMaxStep - 19 + 4, 0);
            int bonus = bonusCode % 10000;
            int mult = bonusCode / 10000;
            if (mult <= 0) {
                mult = 1;
            }
            if (mult > 6) {
                mult = 6;
            }

            // Number and 9-wide icon are centered together: with 2 glyphs and charWidth 6, total
            // width is 21, the number starts at x-11 and the icon at x+2.
            GameClient.chatFont.drawString(g, String.valueOf(bonus),
                    x - (Font2.glyphCount(Integer.toString(bonus), GameClient.chatFont) * GameClient.charWidth + 9) / 2 - 1,
                    y + defaultMaxStep - 19 + 4);
            Assets.sprites[Assets.buffIndices[mult - 1]].draw(g,
                    x + (Font2.glyphCount(Integer.toString(bonus), GameClient.chatFont) * GameClient.charWidth - 9) / 2 + 1,
                    y + defaultMaxStep - 21 + 4, 0);
        }
    }

    private void resetStepCounters()
    {
        tickAccumulator = 0;
        movingForward = true;
        stepCount = 0;
    }

    /**
     * setMode derives isMoving from the mode, so the saved flag is written afterwards; a ROUTE
     * entity saved while waiting stays standing.
     */
    private void restoreTarget()
    {
        x = savedX;
        y = savedY;
        setMode(savedMode);
        isMoving = savedMoving;
    }

    /**
     * aiMode must have been loaded, since it is dereferenced here.
     */
    public final boolean canAct()
    {
        return !blink && alerted && enabled && !aiMode.equals("no");
    }

    /**
     * Returns true only when the target is caught; every other path returns false after moving the
     * entity.
     */
    public final boolean update(Rect view, Strategy target, TileMap map) {
        showHighlight = false;
        tickAccumulator = (int)((long)tickAccumulator + GameUtil.deltaTime);
        int animRow = 0;
        if (isMoving) {
            animRow = 1;
        }

        // Consumes whole frame durations: 250 units while moving gives two frame steps and leaves
        // 50.
        while(tickAccumulator >= stepDurations[animRow]) {
            if (movingForward) {
                ++stepCount;
                if (stepCount == frameCounts[animRow]) {
                    movingForward = false;
                }
            } else {
                --stepCount;
                if (stepCount == 0) {
                    movingForward = true;
                }
            }

            tickAccumulator -= stepDurations[animRow];
        }

        int dx = x - target.x;
        int dy = y - target.y;
        int distSq = dx * dx + dy * dy;
        // A catch needs the entity to be un-blinking, alerted and enabled, with squared distance
        // within catchRangeSq.
        if (!blink && distSq <= catchRangeSq && alerted && enabled) {
            return true;
        } else {
            // Once alert is lost, it comes back only after the target has moved at least
            // loseRangeSq away.
            if (!alerted) {
                alerted = distSq >= loseRangeSq;
            }

            // Only non-chasing, non-fleeing modes look for the target. The spot is not saved while
            // returning, so the original spot is kept.
            if (mode != EVADE && mode != APPROACH) {
                if (distSq <= sightRangeSq && alerted) {
                    if (mode != RETURN) {
                        savedX = x;
                        savedY = y;
                        savedMode = mode;
                        savedMoving = isMoving;
                    }

                    // reactionType 0 flees and 2 chases; any other value ignores the target.
                    if (reactionType == 0) {
                        setMode(EVADE);
                    } else if (reactionType == 2) {
                        setMode(APPROACH);
                    }
                }
            } else if (distSq >= sightRangeSq * escapeRatio / 10 || !alerted) {
                setMode(RETURN);
            }

            stateTime = (int)((long)stateTime + GameUtil.deltaTime);
            waitTime = (int)((long)waitTime - GameUtil.deltaTime);
            if (showingBubble) {
                bubbleTime = (int)((long)bubbleTime - GameUtil.deltaTime);
                if (bubbleTime <= 0) {
                    bubbleTime = 0;
                    showingBubble = false;
                }
            }

            // The destination defaults to the current position; a directionTo result of 8 or more
            // is treated as having arrived.
            int targetX = x;
            int targetY = y;
            if (mode == PATROL) {
                if (waitTime <= 0) {
                    isMoving = true;
                    waitTime = 0;
                    // Heads for the waypoint after the last one reached, wrapping to 0.
                    int next = pathIndex + 1 >= waypoints.length ? 0 : pathIndex + 1;
                    targetX = waypoints[next].position[0];
                    targetY = waypoints[next].position[1];
                } else {
                    isMoving = false;
                }
            } else {
                int next;
                if (mode == ROUTE) {
                    // While standing at a route point, waits until stateTime reaches the next
                    // point's wait value, then sets off.
                    next = pathIndex + 1 >= routes[routeIndex].length ? 0 : pathIndex + 1;
                    if (!isMoving) {
                        if (stateTime >= routes[routeIndex][next][2]) {
                            resetStepCounters();
                            isMoving = true;
                            stateTime = 0;
                            ++pathIndex;
                            // After the last point, starts over at -1 on a randomly chosen route.
                            if (pathIndex >= routes[routeIndex].length - 1) {
                                pathIndex = -1;
                                routeIndex = GameUtil.randomInt(routes.length);
                            }

                            targetX = waypoints[0].position[0] + routes[routeIndex][pathIndex + 1][0];
                            targetY = waypoints[0].position[1] + routes[routeIndex][pathIndex + 1][1];
                        }
                    } else {
                        targetX = waypoints[0].position[0] + routes[routeIndex][next][0];
                        targetY = waypoints[0].position[1] + routes[routeIndex][next][1];
                    }
                } else if (mode == EVADE) {
                    targetX = x + x - target.x;
                    targetY = y + y - target.y;
                    // Stops fleeing at 90% of the give-up distance: 2500*15*9/100 = 3375 against a
                    // give-up value of 3750.
                    if (distSq >= sightRangeSq * escapeRatio * 9 / 100) {
                        targetX = x;
                        targetY = y;
                    }
                } else if (mode == APPROACH) {
                    targetX = target.x;
                    targetY = target.y;
                } else if (mode == RETURN) {
                    targetX = savedX;
                    targetY = savedY;
                    // A non-idle entity whose saved spot lies outside the view expanded by 11 and
                    // 36 jumps straight back instead of walking.
                    if (!idle && !view.isInsideExpanded(savedX, savedY, 11, 36)) {
                        restoreTarget();
                    }
                }
            }

            int dir = directionTo(targetX, targetY);
            // Clears banked time on arrival so it cannot be spent later as a burst of steps.
            if (dir >= 8 && mode != IDLE && mode != ROUTE) {
                stateTime = 0;
            }

            // A standing entity turns to face the target.
            if (mode == IDLE && target.x - x < 0) {
                facing = 1;
            } else if (mode == IDLE && target.x - x > 0) {
                facing = 0;
            }

            if (dir < 8) {
                // Takes as many steps as stateTime covers, paying stepDelays for the current
                // direction each time, and stops on arrival.
                for(boolean stepping = true; stateTime >= stepDelays[dir] && stepping; this.stateTime -= this.stepDelays[dir]) {
                    int prevX = x;
                    int prevY = y;
                    this.tryMove(dir, map);
                    if (x - prevX < 0) {
                        this.facing = 1;
                    } else if (x - prevX > 0) {
                        this.facing = 0;
                    }

                    dir = this.directionTo(targetX, targetY);
                    // In ROUTE mode, a step that leaves the position unchanged skips to the next
                    // point so the entity does not stall.
                    if (mode == ROUTE && dir < 8 && prevX == x && prevY == y) {
                        ++this.pathIndex;
                        if (this.pathIndex >= routes[this.routeIndex].length - 1) {
                            this.pathIndex = -1;
                            this.routeIndex = GameUtil.randomInt(routes.length);
                        }
                    }

                    if (dir >= 8) {
                        stepping = false;
                        if (mode == PATROL) {
                            // Advances to the next waypoint and loads its wait and bubble. A
                            // waypoint marked isLastPoint teleports the entity to the following
                            // one and repeats, so a chain of such points is passed through at
                            // once.
                            do {
                                ++pathIndex;
                                if (pathIndex >= waypoints.length) {
                                    pathIndex = 0;
                                }

                                waitTime = waypoints[pathIndex].waitTicks;
                                showingBubble = waypoints[pathIndex].showsBubble;
                                if (showingBubble) {
                                    TextLayout text = new TextLayout();
                                    text.parse(waypoints[pathIndex].bubbleText, GameClient.chatFont);
                                    bubble.layout(text, 110, 2, '\0', 1, GameClient.chatFont);
                                    bubbleTime = waypoints[pathIndex].bubbleDuration;
                                }

                                if (waypoints[pathIndex].isLastPoint) {
                                    int next = pathIndex + 1 >= waypoints.length ? 0 : pathIndex + 1;
                                    x = waypoints[next].position[0];
                                    y = waypoints[next].position[1];
                                }
                            }
                            while (waypoints[pathIndex].isLastPoint);
                        } else if (mode == ROUTE) {
                            // A ROUTE entity stands at each reached point until that point's wait
                            // elapses.
                            resetStepCounters();
                            isMoving = false;
                        } else if (mode == RETURN) {
                            restoreTarget();
                        }
                    }
                }
            }

            return false;
        }
    }

    /**
     * Reads must follow the stream's field order exactly, including the two integers that are read
     * and dropped. On an IOException the error is reported and loading continues; respawn then
     * needs at least one waypoint.
     */
    public final void load(DataInputStream is, boolean hasWaypoints, boolean respawn)
    {
        try
        {
            levelName = is.readUTF();
            dialogText = is.readUTF();
            aiMode = is.readUTF();
            if (hasWaypoints) {
                int wc = is.readInt();
                waypoints = new Waypoint[wc];

                for (int i = 0; i < wc; i++) {
                    waypoints[i] = new Waypoint();
                    waypoints[i].position[0] = is.readInt();
                    waypoints[i].position[1] = is.readInt();
                    waypoints[i].waitTicks = is.readInt();
                    waypoints[i].bubbleDuration = is.readInt();
                    waypoints[i].showsBubble = is.readBoolean();
                    waypoints[i].bubbleText = is.readUTF();
                    waypoints[i].isLastPoint = is.readBoolean();
                }
            }

            enabled = is.readBoolean();
            if (hasWaypoints) {
                routeType = is.readInt();
            }

            spriteWidth = is.readInt();
            spriteHeight = is.readInt();
            if (hasWaypoints) {
                speed = is.readInt();
                range = is.readInt();
            }

            reactionType = is.readInt();
            is.readInt();
            bonusCode = is.readInt();
            specialFlag = is.readBoolean();
            is.readInt();
        }
        catch (IOException e) {
            GameClient.reportError("Can't load enemy", false, true, e);
        }

        if (respawn) {
            respawnAt(waypoints[0].position[0], waypoints[0].position[1]);
        }

    }

    /** Map-sync event 10: the server's new destination for this entity, and whether it has stopped. */
    public boolean stopped;
    public int targetX, targetY;

    /** Walks to the given point with the RETURN mode's walking, then stands idle there. */
    public final void setTarget(int px, int py) {
        // setMode(RETURN) leaves chase or flee and heads for savedX and savedY; arriving restores
        // IDLE with no movement.
        savedX = px;
        savedY = py;
        savedMode = IDLE;
        savedMoving = false;
        setMode(RETURN);
    }

    /** Restarts the walk cycle for a new destination. */
    public final void refresh() {
        resetStepCounters();
    }

    /** After a full record from the server: takes up its route mode and speeds again where it stands. */
    public final void reset() {
        respawnAt(x, y);
    }

    /**
     * Maps routeType to a mode (1 → IDLE, 0 → PATROL, 2 → ROUTE, and any other value used
     * unchanged as the mode), then rebuilds step delays and sight range from speed and range.
     */
    public final void respawnAt(int px, int py) {
        setPosition(px, py);
        int newMode = routeType;
        if (routeType == 1) {
            newMode = 0;
        } else if (routeType == 0) {
            newMode = 1;
        }

        setMode(newMode);

        for(int i = 1; i < 10; i += 2) {
            stepDelays[i] = speed;
        }

        // even-numbered directions take longer steps
        for(int i = 0; i < 10; i += 2) {
            // With speed 100, these entries become 140 while the odd ones stay at 100.
            stepDelays[i] = (speed * 1404) / 1000;
        }

        sightRangeSq = range * range;
        if (routeType == 2) {
            pathIndex = -1;
            routeIndex = GameUtil.randomInt(routes.length);
        } else {
            pathIndex = 0;
        }

    }

    /**
     * One patrol stop: x/y position, how long to wait there, an optional bubble text and how long
     * it shows (5000 by default), and whether arriving jumps on to the next stop.
     */
    public static final class Waypoint
    {
        public int[] position = new int[2];
        public int waitTicks = 0;
        public boolean showsBubble = false;
        public String bubbleText = "";
        public int bubbleDuration = 5000;
        public boolean isLastPoint = false;
    }
}
