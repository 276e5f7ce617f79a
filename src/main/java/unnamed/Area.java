package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The battle arena: the rule tables of the battle, its units, the local player's slot, the orders
 * queued for the next turn and the turns received. One arena is current at a time.
 *
 * Stream layout read by the constructor (the same in reply 1300106 and in the battle start
 * block):
 *   cols:i rows:i, n:i [dx:i dy:i]*n (layer offsets), I[] sideOf, I[] levelThresholds,
 *   I[] levelColors, I[] damageScale, potencyMinScale:i potencyMaxScale:i, popupDuration:i
 *   timeBonusStep:i, I[] effectSprites, I[] typeCaps, I[] typeRanks, I[] upgradeScale,
 *   x:i y:i (tile origin on the map), turnLength:i (ms a turn plays), elapsed:L, turnNumber:i,
 *   the local player's LevelData, n:i [Unit]*n.
 * I[] is n:i followed by n ints.
 */
public final class Area
{
    /**
     * Only one arena is current. The static tables below belong to whichever arena was built last,
     * so constructing a second arena rewrites them under the current one.
     */
    private static Area current;

    /**
     * size[0] is columns and size[1] is rows; turn kind 3 overwrites both.
     */
    public static int[] size = new int[2];
    public static int[][] layerOffsets;
    public static int[] sideOf;
    public static int[] levelThresholds;
    public static int[] levelColors;
    public static int[] damageScale;
    public static int potencyMinScale;
    public static int potencyMaxScale;
    public static int popupDuration;
    public static int timeBonusStep;
    public static int[] effectSprites;
    public static int[] typeCaps;
    public static int[] typeRanks;
    /** Per-mille scale of a stat for each upgrade level. */
    public static int[] upgradeScale;
    /** Battle time at which the current turn has played out; projectiles land then. */
    public static int currentTime;

    public LevelData level;
    public int x;
    public int y;
    public int mapX;
    public int mapY;
    public int viewLeft;
    public int viewTop;
    public int viewRight;
    public int viewBottom;
    public int turnLength;
    public long elapsed;
    /** Time since the current turn started, in ms. */
    public long startTime;
    public int turnStart;
    public int turnNumber;
    public boolean running;
    /** Action icon drawn over the local player's units: the pending action, or -1. */
    public int time = -1;
    public boolean orderPending;
    public int pendingTarget = -1;
    public int pendingAction = -1;
    public int pendingCount;

    private final Vector units = new Vector();
    private final Vector orders = new Vector();
    private final SortedNodeList drawList = new SortedNodeList();

    public Area(TileMap map, DataInputStream in) throws Exception
    {
        size[0] = in.readInt();
        size[1] = in.readInt();
        layerOffsets = new int[in.readInt()][];
        for (int i = 0; i < layerOffsets.length; i++) {
            layerOffsets[i] = new int[]{in.readInt(), in.readInt()};
        }
        sideOf = readInts(in);
        levelThresholds = readInts(in);
        levelColors = readInts(in);
        damageScale = readInts(in);
        potencyMinScale = in.readInt();
        potencyMaxScale = in.readInt();
        popupDuration = in.readInt();
        timeBonusStep = in.readInt();
        effectSprites = readInts(in);
        typeCaps = readInts(in);
        typeRanks = readInts(in);
        upgradeScale = readInts(in);

        x = in.readInt();
        y = in.readInt();
        turnLength = in.readInt();
        elapsed = in.readLong();
        turnNumber = in.readInt();
        level = new LevelData(this, in);
        for (int n = in.readInt(); n > 0; n--) {
            units.addElement(new Unit(in));
        }

        // The arena has a one-tile border around its cols x rows playing field.
        mapX = (x - 1) * GameSettings.gridWidth;
        mapY = (y - 1) * GameSettings.gridHeight;
        viewLeft = mapX;
        viewTop = mapY;
        // The view spans cols + 2 tiles, clipped to the map. For example, 10 columns show 12 tiles
        // unless the map is narrower.
        viewRight = Math.min(mapX + (size[0] + 2) * GameSettings.gridWidth, map.pixelWidth);
        viewBottom = Math.min(mapY + (size[1] + 2) * GameSettings.gridHeight, map.pixelHeight);
        // currentTime equals elapsed here, so isWaitingForServer is true at once and the first
        // turn can be read immediately.
        turnStart = (int) elapsed;
        currentTime = turnStart;
    }

    private static int[] readInts(DataInputStream in) throws Exception
    {
        // A negative count makes the array allocation throw.
        int[] values = new int[in.readInt()];
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readInt();
        }
        return values;
    }

    public static Area currentArea()
    {
        return current;
    }

    /**
     * Null ends the battle: its units and orders are dropped with it.
     */
    public static void setCurrentArea(Area area)
    {
        // Only a switch to null clears the arena. Replacing one arena with another leaves the old
        // arena's units and orders in it.
        if (current != null && area == null) {
            current.running = false;
            current.units.removeAllElements();
            current.orders.removeAllElements();
        }
        current = area;
    }

    public static Unit[] getUnits()
    {
        Area area;
        // current is read once, so a concurrent setCurrentArea cannot swap it between the check
        // and the use.
        if ((area = current) == null) {
            return new Unit[0];
        }
        // The copy is made under the lock, so callers loop over a snapshot while turns add or
        // remove units.
        synchronized (area.units) {
            Unit[] result = new Unit[area.units.size()];
            area.units.copyInto(result);
            return result;
        }
    }

    /**
     * The living units that belong to the local player.
     */
    public static Unit[] getActiveUnits()
    {
        Unit[] all = getUnits();
        Vector own = new Vector();
        for (int i = 0; i < all.length; i++) {
            // A unit counts as the player's when its teamId equals the local player's mapId.
            if (!all[i].dead && all[i].teamId == current.level.mapId) {
                own.addElement(all[i]);
            }
        }
        Unit[] result = new Unit[own.size()];
        own.copyInto(result);
        return result;
    }

    public static Unit getUnitByIndex(int index)
    {
        Area area;
        return (area = current) == null ? null : area.getUnit(index);
    }

    public final Unit getUnit(int index)
    {
        synchronized (units) {
            for (int i = 0; i < units.size(); i++) {
                Unit unit;
                // index is the id used by turns; the first match wins.
                if ((unit = (Unit) units.elementAt(i)).index == index) {
                    return unit;
                }
            }
        }
        return null;
    }

    /**
     * A stat raised by an upgrade level, from the per-mille upgrade scale.
     */
    public static long scaleStat(int stat, int level)
    {
        // Worked example: stat 200 at a scale of 1500 gives 300. The long product keeps large
        // stats from overflowing int. level must index upgradeScale.
        return (long) stat * upgradeScale[level] / 1000L;
    }

    /**
     * The energy gauge of a unit: its cap raised by the gauge stat in percent.
     */
    public static long computeMaxGauge(long cap, int stat)
    {
        // Worked example: cap 1000 with stat 25 gives 1250.
        return cap * (100 + stat) / 100L;
    }

    /**
     * Advances the visual timers (popups, hit flash, skill and death animations) of every unit.
     */
    public static void tickAll()
    {
        Unit[] all = getUnits();
        for (int i = 0; i < all.length; i++) {
            all[i].tick((int) GameUtil.deltaTime);
        }
    }

    public final void init()
    {
        running = true;
        startTime = 0L;
        time = -1;
    }

    /**
     * Per-frame clocks: battle time, the turn countdown and each living unit's own clock.
     */
    public final void update()
    {
        long dt = GameUtil.deltaTime;
        elapsed += dt;
        startTime += dt;
        Unit[] all = getUnits();
        for (int i = 0; i < all.length; i++) {
            Unit unit = all[i];
            if (!unit.dead) {
                // A dead unit's clock and stun time stop advancing.
                unit.elapsed += (int) dt;
                if (unit.stunned) {
                    unit.stunTime += dt;
                }
            }
        }
        // The icon shows only while an order is pending.
        time = orderPending ? pendingAction : -1;
    }

    /**
     * While the battle runs, poison drains and regeneration refills the units' energy.
     */
    public final void tick()
    {
        // Nothing drains or refills after endTurn or after the arena is dropped.
        if (!running) {
            return;
        }
        Unit[] all = getUnits();
        for (int i = 0; i < all.length; i++) {
            Unit unit = all[i];
            if (unit.poisoned > 0) {
                unit.updateTimer(GameUtil.deltaTime);
            }
            if (unit.regen > 0) {
                unit.addTime(GameUtil.deltaTime);
            }
        }
    }

    public final void onEnergyDepleted(int index)
    {
        Unit unit;
        if ((unit = getUnit(index)) != null && !unit.dead) {
            unit.die();
        }
    }

    /**
     * Dead units lie on the ground beneath the living ones.
     */
    public final void drawTerrain(Graphics g)
    {
        Unit[] all = getUnits();
        for (int i = 0; i < all.length; i++) {
            if (all[i].dead) {
                all[i].draw(g, -1);
            }
        }
    }

    /**
     * Living units drawn back to front by their y, then the projectiles in flight.
     */
    public final void drawUnits(Graphics g)
    {
        Unit[] all = getUnits();
        for (int i = 0; i < all.length; i++) {
            Unit unit = all[i];
            if (!unit.dead) {
                // Living units are sorted by their y, so lower units are drawn over higher ones.
                drawList.insertSorted(UnitCell.obtain((short) unit.X, (short) unit.Y, (short) unit.Y, (short) unit.index, this));
            }
        }
        for (Effect cell = drawList.head; cell != null; cell = cell.next) {
            cell.paint(g);
        }
        // Cells are rebuilt every frame, so the list is emptied after painting.
        drawList.clear();
        for (int i = 0; i < all.length; i++) {
            if (!all[i].dead) {
                all[i].drawAim(g);
            }
        }
    }

    public final void queueOrder(Order order)
    {
        synchronized (orders) {
            orders.addElement(order);
        }
    }

    /**
     * Takes the orders queued since the last call.
     */
    public final Order[] getOrders()
    {
        synchronized (orders) {
            Order[] result = new Order[orders.size()];
            orders.copyInto(result);
            // The queue is drained, so each order is handed out once.
            orders.removeAllElements();
            return result;
        }
    }

    /**
     * True once the current turn has played out, so the next one may be read.
     */
    public final boolean isWaitingForServer()
    {
        // currentTime is static and is moved forward only by applyTurns.
        return elapsed >= currentTime;
    }

    /**
     * Starts a new turn and applies its events in order.
     *
     * Events by Turn.kind, on the unit Turn.id:
     * 0 strike toward (endX, endY) from (startX, startY); flag = hit, values = {target id, damage};
     * 1 unit type record: cap from hitPoints, rank from the type, attachmentId = projectile sprite;
     * 3 arena size spanW x spanH; 4 the item in slot used (one fewer left); 5 units listItems leave;
     * 6 unit dies; 7 child unit joins (or replaces the unit of its index); 8 unit moves to
     * (gridX, gridY); 9 unit stunned while phase > 0; 10 projectile origin offsetX/offsetY;
     * 11 projectile toward unit targetX, leaving at battle time targetY; 12 item effect granted
     * to the local player; 13 overlay takes the unit's place; 14 status icon alpha and energy
     * change tint. Kind 2 carries nothing the client shows. A reply with no turns (the server
     * answers each poll at once) starts no new turn: the turn's clock and playing time run on.
     */
    public final void applyTurns(Turn[] turns)
    {
        if (orderPending) {
            // pendingCount counts every reply while an order is pending, empty replies included.
            pendingCount++;
        }
        if (turns.length == 0) {
            return;
        }
        turnStart = (int) elapsed;
        // Worked example: elapsed 5000 and turnLength 1000 give a turn that plays until 6000.
        currentTime = turnStart + turnLength;
        startTime = 0L;
        Unit[] all = getUnits();
        // moving is cleared first, so only units moved by this turn's kind 8 events animate.
        for (int i = 0; i < all.length; i++) {
            all[i].moving = false;
        }
        // Events are applied in the order received. A unit that joins by kind 7 exists only for
        // the events after that one.
        for (int i = 0; i < turns.length; i++) {
            apply(turns[i]);
        }
    }

    private void apply(Turn turn)
    {
        // The unit is looked up once, before the event applies; for kinds 7 and 13 it may be null.
        Unit unit = getUnit(turn.id);
        switch (turn.kind) {
        case 0:
            BattleScreen.queueBattleEffect(turn.flag, turn.values[0], turn.endX, turn.endY);
            Unit target;
            if (turn.flag && (target = getUnit(turn.values[0])) != null) {
                target.startHitFlash();
                // The unit faces by comparing the strike's start and end x.
                target.setDirection(turn.startX > turn.endX);
                changeEnergy(target, -turn.values[1]);
            }
            break;
        case 1:
            if (unit != null) {
                unit.energyCap = turn.attachment.hitPoints;
                unit.maxGauge = computeMaxGauge(unit.energyCap, unit.gaugeStat);
                unit.rank = turn.attachment.getTypeRank();
                unit.spriteId = turn.attachmentId;
            }
            break;
        case 3:
            size[0] = turn.spanW;
            size[1] = turn.spanH;
            break;
        case 4:
            ItemData item;
            // Items are keyed by the slot as a Byte. The count never drops below zero here.
            if ((item = (ItemData) level.lookup.get(new Byte((byte) turn.slot))) != null && item.count > 0) {
                item.count--;
            }
            break;
        case 5:
            for (int i = 0; i < turn.listItems.length; i++) {
                Unit leaving;
                if ((leaving = getUnit(turn.listItems[i])) != null) {
                    // The lock is taken per removal; getUnit takes the same lock, which Java
                    // allows on the holding thread.
                    synchronized (units) {
                        units.removeElement(leaving);
                    }
                }
            }
            break;
        case 6:
            if (unit != null) {
                unit.die();
            }
            break;
        case 7:
            putUnit(turn.child);
            break;
        case 8:
            if (unit != null) {
                // moving is set only when the position really changes.
                unit.moving = unit.X != turn.gridX || unit.Y != turn.gridY;
                unit.X = turn.gridX;
                unit.Y = turn.gridY;
            }
            break;
        case 9:
            if (unit != null) {
                unit.stunned = turn.phase > 0;
                // The stun clock restarts with each kind 9 event and grows in update.
                unit.stunTime = 0L;
            }
            break;
        case 10:
            if (unit != null) {
                unit.offsetX = turn.offsetX;
                unit.offsetY = turn.offsetY;
            }
            break;
        case 11:
            if (unit != null) {
                unit.partnerId = turn.targetX;
                unit.startTime = turn.targetY;
            }
            break;
        case 12:
            // Only effects for the local player are kept.
            if (turn.id == level.mapId) {
                level.addEntry(turn.effect);
            }
            break;
        case 13:
            if (unit != null) {
                unit.copyFrom(turn.overlay);
            } else {
                putUnit(turn.overlay);
            }
            break;
        case 14:
            if (unit != null) {
                unit.addEffect((byte) turn.alpha);
                changeEnergy(unit, turn.tint);
            }
            break;
        }
    }

    private void putUnit(Unit unit)
    {
        synchronized (units) {
            Unit old;
            if ((old = getUnit(unit.index)) != null) {
                // A replaced unit keeps its place in the list.
                units.setElementAt(unit, units.indexOf(old));
            } else {
                units.addElement(unit);
            }
        }
    }

    /**
     * Changes a unit's energy within 0..maxGauge and shows the change above it; a unit left
     * without energy dies.
     */
    private static void changeEnergy(Unit unit, long delta)
    {
        // Worked examples: energy 30 with delta -50 gives 0 and the unit dies; maxGauge 100,
        // energy 90 and delta +20 give 100. deltaValue shows the requested change, not the clamped
        // one.
        unit.energy = Math.max(0L, Math.min(unit.maxGauge, unit.energy + delta));
        unit.showDelta = true;
        unit.deltaValue = delta;
        unit.displayTimer = 0;
        // The dead check keeps a unit from dying twice.
        if (unit.energy <= 0L && !unit.dead) {
            unit.die();
        }
    }

    /**
     * The battle is over: no more orders are taken.
     */
    public final void endTurn()
    {
        running = false;
        orderPending = false;
        pendingAction = -1;
        synchronized (orders) {
            orders.removeAllElements();
        }
    }
}
