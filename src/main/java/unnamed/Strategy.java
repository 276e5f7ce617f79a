/*
 * Keeps the player's state in one shared Walker singleton: profile values, income and gold,
 * carried effects (HeroData), deals (Transition items) and a schedule of Items. readStrategy
 * parses either a full snapshot, read by readBody into a scratch Strategy, or a batch of
 * StrategyEvent2 deltas, each tagged with a version, and queues it in one of two static pending
 * vectors. applyPending later applies one queued entry only when its version follows the
 * singleton's, copying snapshots in with copyTo and then deriving the display fields. tick
 * advances income, timers, animation and the trail point each frame, and update moves the walker
 * by the elapsed time. collectCosts backs canAfford, buyAll and pickAffordable by subtracting held
 * effect counts from required amounts.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Strategy extends Walker {

	/**
	 * The object every screen reads: snapshots are copied into it by copyTo rather than replacing
	 * it, so references held elsewhere keep pointing at current data.
	 */
	public static final Strategy instance = new Strategy(240, 240, 0, 0, 0, 0);

	/**
	 * -1 means no state is applied yet, and applyPending then accepts a snapshot of any version;
	 * after that only version + 1 is accepted. clearPending sets it back to -1.
	 */
	private int version = -1;

	/**
	 * Deals as Transition objects; replaceItem puts the newest one at index 0.
	 */
	public Vector items = new Vector();
	public boolean locked = false;
	public boolean paused = false;
	public boolean enabled = false;
	public int level = 3;
	public int speed = 1;
	public boolean visible = true;
	public boolean hasTitle = false;
	public String title = "";
	public boolean flagF = false;
	public int phase = 0;
	public byte mode;

	public int counter;
	/**
	 * Rows of three strings, the text followed by two ints written as decimal strings; readRecords
	 * and writeRecords rebuild it while holding lock.
	 */
	public String[][] records = new String[0][];
	public final Object lock = new Object();
	public Vector effects = new Vector();
	/**
	 * elapsedMs gathers frame time until whole seconds are turned into income; remainderMs holds
	 * the thousandths of income not yet added to incomeRate.
	 */
	public int elapsedMs;
	public int remainderMs;
	public int score = 0;
	/**
	 * 0 idle and 1 collecting; tick counts time toward income only in these two states.
	 */
	public int state;
	public boolean ready;
	/**
	 * -1 in either coordinate means no trail figure; applyPending sets both from the first
	 * schedule entry.
	 */
	public int targetX = -1;
	public int targetY = -1;
	/**
	 * The trail point that tick steps toward the walker's position and draw paints the figure at.
	 */
	public int pathX = -1;
	public int pathY = -1;
	/**
	 * Set to 1 when the trail point steps left (pathX decreases) and 0 when it steps right.
	 */
	public int facing = 1;
	public int reserve;
	public int stock;
	public int bonus;
	public boolean boosted = false;
	public long boostTime = 0L;
	public byte effectId = -1;
	public long effectTime = 0L;
	public int power = 0;
	public int range = 0;
	public String name;
	public String description;
	public int cost;
	public int tier;
	public int income;
	public int gold;
	public int crystals;
	public int kind;
	public byte animState = 0;
	public long animTime = 0L;
	/**
	 * The animation slot used on the previous tick; when the slot changes, animTime restarts at 0.
	 */
	public int lastKind = -1;
	/**
	 * Milliseconds per straight step in update; diagonal steps take about 1.414 times longer.
	 */
	public int intervalMs = 1000;
	public Character2 sprite = new Character2();
	public int baseA;
	public int baseB;
	public int baseC;
	public int maxIncome;
	public int maxA;
	public int maxB;
	public int maxC;
	public int limitA;
	public int limitB;
	public int limitC;
	public int limitD;
	public int extraA;
	public int extraB;
	public int spreadA;
	public int spreadB;
	public int minValue;
	public int maxValue;
	public int incomeRate;
	public int bonusA;
	public int bonusB;
	public int[] unitCounts;
	public int[] unitBonuses;
	public int[] unitTotals;
	public int totalA;
	public int totalB;
	/**
	 * Twenty totals that recalcShares sums over all Catalog entries.
	 */
	public int[] shares = new int[20];
	public Vector subStrategies = new Vector();
	public Vector schedule = new Vector();
	/**
	 * Whether gold was zero on the last tick; tick recalculates shares only when this flips.
	 */
	public boolean paidOut;
	public static int lastValue;
	public static int lastCount;

	/**
	 * Queued snapshots and event batches waiting for applyPending; each vector is synchronized on
	 * itself, since readStrategy adds to them and applyPending removes from them.
	 */
	private static final Vector pendingStrategies = new Vector();
	private static final Vector pendingEvents = new Vector();
	public int spareValue = 0;

	/** Walker size set from the game constants; Strategy.setBounds takes them at start. */
	public static int defaultWidth;
	public static int defaultHeight;

	/** Own branch id in deals, and the player's account ids. */
	public int currentId;
	public int id;
	public int accountId;
	public int petId;
	public int worldId;
	/** The experience the level table asks for the next level (set wherever level is read). */
	public int expNeeded;
	/** The level the map screen draws with this frame (MapScreen copies level into it). */
	public int displayLevel;
	/** 0 on the map, 3 in a battle, 4 on the battle result screen. */
	public int battleState;
	/** 2 hides the battle chat and menu icon. */
	public int playMode;

	// Profile values shown by the menus and compared before a purchase. experience is the hero's
	// experience in all (the player state's totalA), whose growth applyBattleUpdate shows.
	public int experience;
	public int strength;
	public int dexterity;
	public int vitality;
	public int reputation;
	public int rank;
	public int rankCode;
	/** HUD display (menu 206): 2 always, 1 only while the view is still, 0 never. */
	public int hudMode = 2;
	public int stars;
	public byte faction;
	public int cooldown;
	public int gender;
	public int race;
	public int role;
	public int clanRank;
	public int clanStatus;
	public boolean hasClan;
	public boolean locationAllowed;
	public boolean active;
	public int team;
	public int flags;
	public int attackBonus;
	public int avatarId;
	public int baseName;
	public int solid;
	public int iconId;
	public int iconTier;
	public Character2 maxSlots;
	public int characterSet;
	public int animationIndex;
	public String nickname = "";
	public long balance;
	public int unstableCount;
	public int goldAmount;
	public int silverAmount;
	/** Experience within the level, shown against expNeeded: the map sync's event 7 brings it with the level. */
	public int exp;
	public int rewardBase;
	public int timeMs;
	public int screenX;
	public int screenY;
	public boolean selectFirstItem;

	// Settings the game menu toggles.
	public boolean sound;
	public boolean vibration;
	public boolean autoBattle;
	public boolean autoRepair;

	public final int getTeamId() {
		return team;
	}

	/**
	 * The effects the player carries (disabled ones do not count).
	 */
	public final int getCollected() {
		return countActive();
	}

	/**
	 * Stops walking: the unit stands idle until the next move.
	 */
	public final void pause() {
		// 8 is the direction update treats as standing still: it clears pathStep and keeps the
		// current animState.
		direction = 8;
	}

	/**
	 * One step toward (tx, ty) on the map.
	 */
	public final void moveToward(final TileMap map, final int tx, final int ty) {
		// Takes at most one step; a blocked step (tryMove returning false) is ignored here.
		tryMove(directionTo(tx, ty), map);
	}

	/**
	 * Only the singleton and the scratch snapshots in readStrategy are built here. The unit arrays
	 * start at Catalog.count, but readBody replaces unitCounts and unitBonuses with arrays as long
	 * as the stream says, which is why recalcShares checks the lengths.
	 */
	private Strategy(final int x, final int y, final int pathStep, final int offsetA, final int offsetB, final int offsetC) {
		super(x, y, pathStep, offsetA, offsetB, offsetC);
		cost = 0;
		bonusB = 0;

		elapsedMs = 0;
		remainderMs = 0;
		effects.removeAllElements();

		state = 0;

		unitCounts = new int[Catalog.count];
		unitBonuses = new int[Catalog.count];
		unitTotals = new int[Catalog.count];
	}

	/**
	 * Writes the offsets onto the singleton and drops all queued updates, so the next snapshot is
	 * accepted whatever its version.
	 */
	public static void setBounds(final int offsetA, final int offsetB, final int offsetC, final int offsetD) {
		instance.offsetA = offsetA;
		instance.offsetB = offsetB;
		instance.offsetC = offsetC;
		instance.offsetD = offsetD;
		clearPending();
	}

	public static void clearPending() {
		synchronized (pendingStrategies) {
			pendingStrategies.removeAllElements();
		}
		synchronized (pendingEvents) {
			pendingEvents.removeAllElements();
		}
		instance.version = -1;
	}

	public final int getItemCount() {
		return items.size();
	}

	/**
	 * Returns the first deal in which either branch has this id, and null when none does.
	 */
	public final Transition findItem(final int id) {
		for (int i = 0; i < items.size(); i++) {
			Transition item;
			if ((item = (Transition) items.elementAt(i)).firstBranch.id == id)
				return item;
			if (item.secondBranch.id == id)
				return item;
		}
		return null;
	}

	/**
	 * Matches the deal's own id, not the ids of its branches.
	 */
	public final Transition findItemById(final int id) {
		for (int i = 0; i < items.size(); i++) {
			Transition item;
			if ((item = (Transition) items.elementAt(i)).id == id)
				return item;
		}
		return null;
	}

	/**
	 * Removes only the first deal with this id and returns it, or null when nothing matched.
	 */
	public final Transition removeItem(final int id) {
		for (int i = 0; i < items.size(); i++) {
			Transition item;
			if ((item = (Transition) items.elementAt(i)).id == id) {
				items.removeElementAt(i);
				return item;
			}
		}
		return null;
	}

	/**
	 * Removes at most one old deal with the same id and always inserts newItem at the front, even
	 * when nothing matched; returns the removed deal or null.
	 */
	public final Transition replaceItem(final Transition newItem) {
		Transition old = null;
		for (int i = 0; i < items.size(); i++) {
			Transition candidate;
			if ((candidate = (Transition) items.elementAt(i)).id == newItem.id) {
				items.removeElementAt(i);
				old = candidate;
				break;
			}
		}
		items.insertElementAt(newItem, 0);
		return old;
	}

	/**
	 * Counts every effect with this stamp, including disabled ones and ones not yet ready.
	 */
	public final int sumEffects(final long id) {
		int total = 0;
		final Enumeration enumeration = effects.elements();
		while (enumeration.hasMoreElements()) {
			HeroData hero;
			if ((hero = (HeroData) enumeration.nextElement()).stamp == id)
				total += hero.count;
		}
		return total;
	}

	/**
	 * True when collectCosts leaves no outstanding cost, which includes an empty costs array.
	 */
	public final boolean canAfford(final SaveRecord[] costs, final boolean checkReady) {
		final Hashtable hashtable;
		if ((hashtable = collectCosts(costs, checkReady)).size() <= 0)
			return true;
		else
			return false;
	}

	/**
	 * Returns the costs the held effects do not cover, each with its remaining amount, and an
	 * empty array when everything is covered. The order follows the Hashtable's key enumeration,
	 * which is not sorted.
	 */
	public final SaveRecord[] buyAll(final SaveRecord[] costs, final boolean checkReady) {
		final Hashtable hashtable;
		final SaveRecord[] bought = new SaveRecord[(hashtable = collectCosts(costs, checkReady)).size()];

		int i = 0;
		final Enumeration enumeration = hashtable.keys();
		while (enumeration.hasMoreElements()) {
			bought[i] = (SaveRecord) hashtable.get((Long) enumeration.nextElement());
			i++;
		}

		return bought;
	}

	/**
	 * First merges costs by id: the first copy stored for an id takes later duplicates' version
	 * added into it, so [id 5 v 3, id 5 v 2] becomes one record needing 5. Then each effect with a
	 * matching stamp takes its count off: an effect with count 4 leaves 1, and a further count of
	 * 1 removes the key. With checkReady set, effects whose xPos is below their yPos are skipped.
	 */
	private Hashtable collectCosts(final SaveRecord[] costs, final boolean checkReady) {
		final Hashtable hashtable = new Hashtable();

		// Walks from the end, so the record copied for an id is its last occurrence in the array.
		for (int i = costs.length - 1; i >= 0; i--) {
			final SaveRecord cost = costs[i];
			final Long key = new Long(cost.id);
			SaveRecord existing;

			if ((existing = (SaveRecord) hashtable.get(key)) == null) {
				hashtable.put(key, cost.copy());
			} else {
				existing.version += cost.version;
			}

		}

		final Enumeration enumeration = effects.elements();
		while (enumeration.hasMoreElements()) {
			final HeroData hero = (HeroData) enumeration.nextElement();

			if (checkReady && hero.xPos < hero.yPos)
				continue;

			final Long key = new Long(hero.stamp);
			final SaveRecord record;
			if ((record = (SaveRecord) hashtable.get(key)) != null) {
				final int remaining;
				if ((remaining = record.version - hero.count) <= 0) {
					hashtable.remove(key);
				} else {
					record.version = remaining;
				}
			}
		}

		return hashtable;
	}

	/**
	 * Looks only at ids still outstanding after collectCosts. For each one, any option with that
	 * id whose flag is false makes the result null at once; otherwise the first matching option is
	 * kept and is returned as soon as a second match is found. With nothing outstanding the result
	 * is null. Keys come in unsorted Hashtable order, so with several outstanding ids the outcome
	 * can depend on that order.
	 */
	public final ListRecord pickAffordable(final ListRecord[] options, final boolean checkReady) {
		final Hashtable hashtable = collectCosts(options, checkReady);
		ListRecord chosen = null;

		final Enumeration enumeration = hashtable.keys();
		while (enumeration.hasMoreElements()) {
			final long longValue = ((Long) enumeration.nextElement()).longValue();
			for (int i = 0; i < options.length; i++)
				if (((SaveRecord) options[i]).id == longValue)
					if (!options[i].flag)
						return null;
					else if (chosen != null)
						return chosen;
					else
						chosen = options[i];

		}

		return chosen;
	}

	/**
	 * The same subtraction as collectCosts for a single id, without merging: needing 5 and holding
	 * counts 2 and 3 gives 0, which is true.
	 */
	public final boolean hasEnough(final long id, int needed, final boolean checkReady) {
		final Enumeration enumeration = effects.elements();
		while (enumeration.hasMoreElements()) {
			final HeroData hero;
			if ((hero = (HeroData) enumeration.nextElement()).stamp == id && !(checkReady && hero.xPos < hero.yPos))
				needed -= hero.count;
		}

		if (needed <= 0)
			return true;
		else
			return false;
	}

	public final int getTotalLimit() {
		return GameClient.maxRounds + bonus + power;
	}

	/**
	 * Effects whose disabled flag is false.
	 */
	public final int countActive() {
		return effects.size() - countFinished();
	}

	private int countFinished() {
		int finished = 0;
		for (int i = effects.size() - 1; i >= 0; i--) {
			final HeroData hero;
			if ((hero = (HeroData) effects.elementAt(i)).disabled)
				finished++;
		}

		return finished;
	}

	/**
	 * Returns the walker to idle at (x, y). Clearing paidOut means that a following tick with gold
	 * at zero recalculates shares. The trail point starts on the walker, and facing is picked at
	 * random.
	 */
	private void resetState(final int x, final int y) {
		setPosition(x, y);
		elapsedMs = 0;
		remainderMs = 0;
		state = 0;
		animTime = 0L;
		paidOut = false;
		pathX = this.x;
		pathY = this.y;
		facing = GameUtil.randomInt(2) == 0 ? 1 : 0;
	}

	public final void reset(final int x, final int y) {
		resetState(x, y);
	}

	/**
	 * Each entry's level is its count plus its bonus (0 when unitBonuses is shorter), capped at
	 * the last index of its values: count 3 and bonus 2 with 4 values gives 3. applyTo adds into
	 * sums, which is folded into shares and zeroed before the next entry. The loop stops at the
	 * shorter of Catalog.count and unitCounts.length.
	 */
	private void recalcShares() {
		for (int i = 0; i < 20; i++)
			shares[i] = 0;

		if (unitTotals.length != unitCounts.length)
			unitTotals = new int[unitCounts.length];
		final int[] sums = new int[20];
		for (int i = 0; i < Catalog.count && i < unitCounts.length; i++) {
			unitTotals[i] = unitCounts[i] + (i < unitBonuses.length ? unitBonuses[i] : 0);
			unitTotals[i] = Math.min(unitTotals[i], Catalog.entries[i].values.length - 1);
			Catalog.entries[i].applyTo(sums, unitTotals[i]);
			for (int n = 0; n < 20; n++) {
				shares[n] += sums[n];
				sums[n] = 0;
			}
		}
	}

	/**
	 * Returns 0 normally, 2 when any step was blocked, and 1 when the target is reached, which
	 * stops the stepping. Time left over after the last whole step stays in pathStep for the next
	 * call.
	 */
	public final int update(final TileMap map, final int newDirection, final boolean advanceTime, final boolean checkTarget, final int tx, final int ty) {
		int result = 0;
		direction = newDirection;
		if (newDirection != 8) {
			if (advanceTime)
				pathStep += GameUtil.deltaTime;

			long step = intervalMs;
			// diagonal directions take longer per step
			if (newDirection % 2 == 0)
				step = step * 1000L / 707L;

			while (pathStep >= step) {
				if (!tryMove(newDirection, map))
					result = 2;

				if (checkTarget && x == tx && y == ty) {
					result = 1;
					break;
				}

				pathStep -= step;
			}
		} else {
			pathStep = 0;
		}

		// Directions 0 to 2 select animState 0 and 4 to 6 select 1; 3, 7 and 8 keep the previous
		// value.
		switch (direction) {
		default:
			break;

		case 0:
		case 1:
		case 2:
			animState = 0;
			break;

		case 4:
		case 5:
		case 6:
			animState = 1;
			break;
		}

		return result;
	}

	public final void tick() {
		// Time counts only while idle or collecting.
		if (state == 0 || state == 1)
			elapsedMs += GameUtil.deltaTime;

		final int prevIncome = incomeRate;
		// Each whole second adds maxIncome * baseA / 6 thousandths, computed in long so the
		// product cannot overflow int. With maxIncome 100 and baseA 30, that is 500 per second, so
		// two seconds add 1 to incomeRate and leave 0.
		while (elapsedMs >= 1000) {
			remainderMs += (int) ((long) maxIncome * (long) baseA / 6L);
			elapsedMs -= 1000;
		}

		if (remainderMs / 1000 > 0) {
			incomeRate += remainderMs / 1000;
			remainderMs %= 1000;
		}

		final int cap = maxIncome;
		// Any value above maxIncome ends up as maxIncome.
		if (incomeRate > cap)
			incomeRate = incomeRate >= cap ? cap : prevIncome;

		boolean changed = false;

		// Shares are recalculated only when gold crosses between zero and positive, which
		// paidOut tracks.
		if (gold <= 0) {
			gold = 0;
			if (!paidOut) {
				paidOut = true;
				changed = true;
				gold = 0;

				for (int n = 0; n < schedule.size(); n++)
					if (((Item) schedule.elementAt(n)).amount != 0)
						schedule.elementAt(n);
			}
		} else if (paidOut) {
			paidOut = false;
			changed = true;

			for (int n = 0; n < schedule.size(); n++)
				schedule.elementAt(n);

		}

		if (changed)
			recalcShares();

		// A negative effectId means no timed effect; the timer counts down by frame time and
		// clears the id at zero.
		if (effectId >= 0) {
			effectTime -= GameUtil.deltaTime;
			if (effectTime <= 0L) {
				effectTime = 0L;
				effectId = -1;
			}
		}

		if (boosted) {
			boostTime -= GameUtil.deltaTime;
			if (boostTime <= 0L) {
				boostTime = 0L;
				boosted = false;
			}
		}

		// The upper slot is used while moving and the lower one otherwise; draw picks the same
		// slot.
		final byte due = isMoving() ? Stage.SLOT_UPPER : Stage.SLOT_LOWER;
		if (lastKind != due) {
			animTime = 0L;
			lastKind = due;
		} else {
			animTime += GameUtil.deltaTime;
		}

		// Moves the trail point one unit per pass until its squared distance is at most
		// GameClient.panelY. While the point is below the walker (dy < 0), it aims for pathX = x -
		// ringWidth instead of x. The return ends tick, which has nothing after the loop.
		if (targetX > -1 && targetY > -1) {
			// step the trail point toward the current position until it is close enough
			while (true) {
				final int dx = x - pathX;
				final int dy = y - pathY;
				if (dx * dx + dy * dy <= GameClient.panelY)
					return;
				if (dy < 0) {
					if (dx < GameClient.ringWidth) {
						pathX--;
						facing = 1;
					}
					if (dx > GameClient.ringWidth) {
						pathX++;
						facing = 0;
					}
					pathY--;
				} else {
					if (dx < 0) {
						pathX--;
						facing = 1;
					}
					if (dx > 0) {
						pathX++;
						facing = 0;
					}
					if (dy > 0)
						pathY++;
				}
			}
		}
	}

	/**
	 * Aims at the point reflected through the walker's own position, so it steps away: at (10, 10)
	 * with (12, 10) it heads toward (8, 10).
	 */
	public final void mirrorMove(final TileMap map, final int mx, final int my) {
		tryMove(directionTo(x + x - mx, y + y - my), map);
	}

	/**
	 * The trail figure is drawn before the sprite when it is at or above the walker and after the
	 * sprite when it is below, so the lower one overlaps the other. Idle and moving pass different
	 * final arguments to drawUnit.
	 */
	public final void draw(final Graphics graphics) {
		final boolean hasTarget;
		if ((hasTarget = targetY > -1 && targetX > -1) && pathY <= y)
			if (isIdle())
				UnitTypes.drawUnit(graphics, pathX, pathY, targetX, targetY, facing, 0, GameClient.hudTop);
			else
				UnitTypes.drawUnit(graphics, pathX, pathY, targetX, targetY, facing, GameClient.hudWidth, 0);
		sprite.draw(graphics, x, y, animState, isMoving() ? Stage.SLOT_UPPER : Stage.SLOT_LOWER, animTime, true);
		if (hasTarget && pathY > y)
			if (isIdle())
				UnitTypes.drawUnit(graphics, pathX, pathY, targetX, targetY, facing, 0, GameClient.hudTop);
			else
				UnitTypes.drawUnit(graphics, pathX, pathY, targetX, targetY, facing, GameClient.hudWidth, 0);

	}

	/**
	 * Only the idle state 0 changes to collecting; any other state is left alone.
	 */
	public final void startCollecting() {
		if (state == 0)
			state = 1;
	}

	public final void stopCollecting() {
		if (state == 1)
			state = 0;
	}

	/**
	 * Vectors and arrays (items, effects, schedule, subStrategies, unit arrays, records) are
	 * assigned by reference, so target shares them with this snapshot. Position, pathStep, state
	 * and the income timers are not copied, so the singleton keeps its place and timing.
	 * recalcShares runs last because it needs the new unit arrays.
	 */
	private void copyTo(final Strategy target) {
		target.version = version;
		target.name = name;
		target.kind = kind;
		target.cost = cost;
		target.income = income;
		target.gold = gold;
		target.bonusB = bonusB;
		target.totalA = totalA;
		target.totalB = totalB;
		target.bonusA = bonusA;
		target.intervalMs = intervalMs;
		target.sprite = sprite;
		target.description = description;
		target.crystals = crystals;
		target.spreadA = spreadA;
		target.minValue = minValue;
		target.maxValue = maxValue;
		target.spreadB = spreadB;
		target.unitCounts = unitCounts;
		target.unitBonuses = unitBonuses;
		target.subStrategies = subStrategies;
		target.schedule = schedule;
		target.reserve = reserve;
		target.stock = stock;
		target.bonus = bonus;
		target.boosted = boosted;
		target.boostTime = boostTime;
		target.effectId = effectId;
		target.effectTime = effectTime;
		target.power = power;
		target.tier = tier;
		target.effects = effects;
		target.range = range;
		target.maxIncome = maxIncome;
		target.maxA = maxA;
		target.maxB = maxB;
		target.limitA = limitA;
		target.limitB = limitB;
		target.limitC = limitC;
		target.baseB = baseB;
		target.baseC = baseC;
		target.maxC = maxC;
		target.limitD = limitD;
		target.ready = ready;
		target.incomeRate = incomeRate;
		target.baseA = baseA;
		target.targetY = targetY;
		target.targetX = targetX;
		target.paused = paused;
		target.locked = locked;
		target.enabled = enabled;
		target.speed = speed;
		target.level = level;
		target.expNeeded = expNeeded;
		target.visible = visible;
		// The flags of the settings menu (1458000 flags 0, 1, 2 and 5) arrive in the stream as
		// locked, paused, enabled and visible.
		target.vibration = locked;
		target.autoBattle = paused;
		target.autoRepair = enabled;
		target.sound = visible;
		target.hasTitle = hasTitle;
		target.title = title;
		target.mode = mode;
		target.counter = counter;
		target.flagF = flagF;
		target.items = items;
		target.records = records;
		target.score = score;
		target.extraA = extraA;
		target.extraB = extraB;
		target.recalcShares();
	}

	/**
	 * The count is one signed byte. The array is replaced and filled while holding lock, so
	 * readers that also hold lock never see a row half-filled.
	 */
	public final void readRecords(final DataInputStream stream) throws IOException {
		final byte count = stream.readByte();
		synchronized (lock) {
			records = new String[count][];
			for (int i = 0; i < count; i++) {
				records[i] = new String[3];
				records[i][0] = stream.readUTF();
				records[i][1] = String.valueOf(stream.readInt());
				records[i][2] = String.valueOf(stream.readInt());
			}

		}
	}

	/**
	 * Builds the same three-string rows as readRecords from NamedValue text, value and kind.
	 */
	public final void writeRecords(final NamedValue[] values) throws IOException {
		synchronized (lock) {
			records = new String[values.length][];
			for (int i = 0; i < values.length; i++) {
				records[i] = new String[3];
				records[i][0] = values[i].text;
				records[i][1] = String.valueOf(values[i].value);
				records[i][2] = String.valueOf(values[i].kind);
			}

		}
	}

	/**
	 * Applies on this thread and blocks until the singleton reaches the version it read.
	 */
	public final void loadStrategy(final DataInputStream stream) {
		loadStrategyWith(stream, true, true);
	}

	/**
	 * Errors, including the wait timeout, are reported through GameClient.reportError rather than
	 * thrown to the caller.
	 */
	public final void loadStrategyWith(final DataInputStream stream, final boolean applyNow, final boolean waitForVersion) {
		try {
			Strategy.readStrategy(stream, applyNow, waitForVersion);
		} catch (final Exception e) {
			GameClient.reportError("can't load strateg", true, true, e);
		}
	}

	/**
	 * Wire layout: an int version and a boolean; true is followed by a full body, false by a short
	 * count and that many events. The 120-event warning does not limit the count.
	 */
	private static void readStrategy(final DataInputStream stream, final boolean applyNow, final boolean waitForVersion) throws Exception {
		final int version = stream.readInt();
		final boolean isStrategy;
		if ((isStrategy = stream.readBoolean()) && Strategy.instance.version >= 0)
			System.out.println((new StringBuffer()).append("WARNING income full strateg ").append(Strategy.instance.version).append(" -> ").append(version).toString());

		if (isStrategy) {
			final Strategy strategy;
			(strategy = new Strategy(0, 0, 0, 0, 0, 0)).version = version;
			strategy.readBody(stream);
			synchronized (pendingStrategies) {
				pendingStrategies.addElement(strategy);
			}
		} else {
			final short count;
			if ((count = stream.readShort()) > 120)
				System.out.println((new StringBuffer()).append("WARNING load many strateg events ").append(count).toString());

			final StrategyEvent2[] events = new StrategyEvent2[count];
			for (int i = 0; i < count; i++)
				events[i] = StrategyEvent2.read(stream);
			synchronized (pendingEvents) {
				pendingEvents.addElement(new Pair(new Integer(version), events));
			}
		}
		final long startMillis = System.currentTimeMillis();
		// With waitForVersion, the loop yields until the singleton reaches this version. If
		// applyNow is false, it relies on another thread calling processPending. After 60000 ms it
		// throws.
		while (version != Strategy.instance.version && waitForVersion) {
			if (applyNow)
				applyPending();
			if (version != Strategy.instance.version && System.currentTimeMillis() - startMillis >= 60000L)
				throw new Exception((new StringBuffer()).append("Can't load strateg, waiting correct version is too long ").append(Strategy.instance.version).append(" -> ").append(version)
						.toString());
			Thread.yield();
		}
		if (!waitForVersion && applyNow)
			applyPending();
	}

	/**
	 * Applies at most one queued entry per call, so a backlog takes several calls to drain.
	 */
	public static void processPending() {
		try {
			applyPending();
		} catch (final Exception e) {
			GameClient.reportError("Error in processStrategPullsWithThrow", true, true, e);
		}
	}

	/**
	 * Picks the lowest version in each queue. Example: the singleton at 4 with a snapshot 5 and
	 * events 6 queued applies 5 now and 6 on the next call. When versions are equal, the snapshot
	 * is preferred. An entry below the current version throws; entries further ahead stay queued.
	 */
	private static void applyPending() throws Exception {
		boolean applied = false;
		Strategy next = null;

		synchronized (pendingStrategies) {
			for (int index = 0; index < pendingStrategies.size(); index++) {
				final Strategy candidate = (Strategy) pendingStrategies.elementAt(index);
				if (next == null || candidate.version < next.version)
					next = candidate;
			}
		}
		Pair nextEvent = null;

		synchronized (pendingEvents) {
			for (int index = 0; index < pendingEvents.size(); index++) {
				final Pair candidate = (Pair) pendingEvents.elementAt(index);
				if (nextEvent == null || ((Integer) candidate.first).intValue() < ((Integer) nextEvent.first).intValue())
					nextEvent = candidate;
			}
		}
		// Before any state exists, only a snapshot can be applied, and its version is taken as it
		// is; event batches wait.
		if (Strategy.instance.version < 0) {
			if (next != null) {
				synchronized (pendingStrategies) {
					pendingStrategies.removeElement(next);
				}
				next.copyTo(Strategy.instance);
				applied = true;
			}
		} else if (next != null && next.version == Strategy.instance.version + 1) {
			synchronized (pendingStrategies) {
				pendingStrategies.removeElement(next);
			}
			next.copyTo(Strategy.instance);
			applied = true;
		} else if (nextEvent != null && ((Integer) nextEvent.first).intValue() == Strategy.instance.version + 1) {
			synchronized (pendingEvents) {
				pendingEvents.removeElement(nextEvent);
			}
			final StrategyEvent2[] branches;
			// An empty batch still advances the version but leaves applied false, so the derived
			// fields below are not refreshed.
			applied = (branches = (StrategyEvent2[]) nextEvent.second).length > 0;
			for (int index = 0; index < branches.length; index++)
				branches[index].applyTo(Strategy.instance);
			Strategy.instance.expNeeded = GameClient.valueAtClamped(GameClient.experience, Strategy.instance.level + 1);
			Strategy.instance.version = ((Integer) nextEvent.first).intValue();
		} else if (next != null || nextEvent != null) {
			int index = -1;
			if (nextEvent != null)
				index = ((Integer) nextEvent.first).intValue();
			if (next != null && (index == -1 || next.version < index))
				index = next.version;

			if (index != -1 && index < Strategy.instance.version)
				throw new IOException((new StringBuffer()).append("Can't apply strateg version ").append(index).append(" -> ").append(Strategy.instance.version).toString());
		}
		if (applied) {
			Strategy.instance.targetY = -1;
			Strategy.instance.targetX = -1;
			if (Strategy.instance.schedule.size() > 0) {
				Strategy.instance.targetY = ((Item) Strategy.instance.schedule.firstElement()).y;
				Strategy.instance.targetX = ((Item) Strategy.instance.schedule.firstElement()).x;
			}
			// The first schedule entry is the summoned pet (body, head), drawn after the player; -1 = no pet.
			Strategy.instance.petId = Strategy.instance.targetX;
			// The trail point restarts at a fixed offset from the walker, and tick pulls it back
			// in.
			Strategy.instance.pathX = Strategy.instance.x + GameClient.mapRadius;
			Strategy.instance.pathY = Strategy.instance.y + GameClient.penaltyMin;
			// The profile's social values: the clan's tag is the title (drawn before the name, as
			// other heroes' clans are), mode the squad role (1 leads, 2 in none, as leaving a squad
			// sets it), counter the unread private messages the HUD counts, flagF whether the hero
			// may silence a chat writer. A hero in a clan applies to none (menu 81 hides the row).
			Strategy.instance.locationAllowed = Strategy.instance.hasTitle;
			Strategy.instance.selectFirstItem = Strategy.instance.hasTitle;
			Strategy.instance.role = Strategy.instance.mode;
			Strategy.instance.clanStatus = Strategy.instance.mode;
			Strategy.instance.hasClan = Strategy.instance.flagF;
			GameClient.unreadCount = Strategy.instance.counter;
			// The purse the deal's gold prompt reads (DealMenu, 240), the heroism tier the shop
			// compares a new one with (menu 92), the race kind carries and the gender, the byte after
			// the appearance, that the shop's race and gender lists compare with (menus 2 and 82).
			Strategy.instance.balance = Strategy.instance.gold;
			Strategy.instance.baseName = Strategy.instance.effectId;
			Strategy.instance.race = Strategy.instance.kind;
			Strategy.instance.gender = Strategy.instance.spreadA;
			Strategy.instance.solid = Strategy.instance.spreadA;
			Strategy.instance.experience = Strategy.instance.totalA;
			Strategy.instance.recalcShares();
			GameClient.checkForUpdates(true);
		}
	}

	/**
	 * Reads fields in the exact order the stream sends them, so any change must match the sender.
	 * bonusA and bonusB are set to 0 and minValue and maxValue to their extremes rather than read.
	 */
	private void readBody(final DataInputStream stream) throws IOException {
		name = stream.readUTF();
		kind = stream.readByte();
		income = stream.readShort();
		gold = stream.readInt();

		bonusB = 0;

		totalA = stream.readInt();
		totalB = stream.readShort();

		bonusA = 0;

		description = stream.readUTF();
		crystals = stream.readInt();

		sprite.read(stream);
		spreadA = stream.readByte();

		minValue = Integer.MAX_VALUE;
		maxValue = 0;
		spreadB = stream.readInt();

		unitCounts = new int[stream.readByte()];
		for (int i = 0; i < unitCounts.length; i++)
			unitCounts[i] = stream.readShort();

		subStrategies.removeAllElements();

		byte itemCount;
		itemCount = stream.readByte();

		schedule.removeAllElements();
		for (int i = 0; i < itemCount; i++) {
			schedule.addElement(new Item());
			((Item) schedule.lastElement()).readFrom(stream);
		}

		reserve = stream.readInt();
		stock = stream.readInt();
		bonus = stream.readInt();
		tier = stream.readByte();
		effectId = stream.readByte();
		effectTime = stream.readLong();
		boosted = stream.readBoolean();
		boostTime = stream.readLong();

		power = stream.readInt();

		readEffects(stream);

		maxIncome = stream.readInt();

		maxA = stream.readInt();
		maxB = stream.readInt();
		maxC = stream.readInt();

		limitA = stream.readInt();
		limitB = stream.readInt();
		limitC = stream.readInt();
		limitD = stream.readInt();

		baseB = stream.readInt();
		baseC = stream.readInt();
		intervalMs = stream.readInt();
		extraA = stream.readInt();
		extraB = stream.readInt();

		ready = stream.readBoolean();
		incomeRate = stream.readInt();
		baseA = stream.readInt();

		hasTitle = stream.readBoolean();
		if (hasTitle)
			title = stream.readUTF();
		else
			title = "";
		mode = stream.readByte();
		counter = stream.readInt();
		flagF = stream.readBoolean();
		unitBonuses = new int[stream.readByte()];
		for (int i = 0; i < unitBonuses.length; i++)
			unitBonuses[i] = stream.readShort();

		score = stream.readInt();

		readRecords(stream);
		locked = stream.readBoolean();
		paused = stream.readBoolean();
		enabled = stream.readBoolean();
		speed = stream.readByte();
		visible = stream.readBoolean();
		level = stream.readByte();
		// expNeeded comes from the experience table at level + 1, as applyPending also computes
		// after event batches.
		expNeeded = GameClient.valueAtClamped(GameClient.experience, level + 1);
		items.removeAllElements();

		final short itemTotal;
		itemTotal = stream.readShort();
		for (int i = 0; i < itemTotal; i++)
			items.addElement(new Transition(stream));

	}

	/**
	 * Sets scripted on every held effect.
	 */
	public final void markEffectsDone() {
		for (int i = 0; i < effects.size(); i++) {
			final HeroData hero;
			(hero = (HeroData) effects.elementAt(i)).scripted = true;
		}
	}

	/**
	 * A short count of effects comes first; range is the int that follows the last effect.
	 */
	private void readEffects(final DataInputStream stream) throws IOException {
		effects.removeAllElements();
		final short count;
		count = stream.readShort();

		for (int i = 0; i < count; i++) {
			final HeroData hero = readEffect(stream);
			effects.addElement(hero);
		}

		range = stream.readInt();
	}

	/**
	 * Optional parts depend on flags read just before them: sortKey 2 adds an equipment record,
	 * any positive sortKey adds an icon name, locked adds title, rank, expiry and visible, and
	 * marked adds a label and eight flags.
	 */
	public static HeroData readEffect(final DataInputStream stream) throws IOException {
		final HeroData hero;
		(hero = new HeroData()).id = stream.readInt();
		hero.stamp = stream.readInt();
		hero.count = stream.readShort();
		hero.state = stream.readByte();
		hero.xPos = stream.readInt();
		hero.minLevel = stream.readInt();
		hero.solid = stream.readBoolean();
		final byte attrCount;
		attrCount = stream.readByte();
		hero.attributes.clear();
		for (int i = 0; i < attrCount; i++)
			hero.attributes.put(new Byte(stream.readByte()), new Integer(stream.readInt()));

		hero.selected = stream.readBoolean();
		hero.sortKey = stream.readByte();
		if (hero.sortKey == 2)
			hero.equipment = SaveRecord.readOptional(stream);
		if (hero.sortKey > 0)
			hero.iconName = stream.readUTF();
		hero.locked = stream.readBoolean();
		if (hero.locked) {
			hero.title = stream.readUTF();
			hero.rank = stream.readInt();
			hero.expiry = stream.readLong();
			hero.visible = stream.readBoolean();
		}
		hero.maxLevel = stream.readInt();
		hero.baseName = stream.readUTF();
		hero.suffixName = stream.readUTF();
		hero.description = stream.readUTF();
		hero.readFrom(stream);
		hero.cooldown = stream.readByte();
		hero.baseValue = stream.readInt();
		hero.multiplier = stream.readInt();
		hero.bonusValue = stream.readInt();
		hero.enabled = stream.readBoolean();
		hero.hasCost = stream.readBoolean();
		hero.hidden = stream.readBoolean();
		hero.disabled = stream.readBoolean();
		hero.zPos = stream.readInt();
		hero.yPos = stream.readInt();
		hero.flying = stream.readBoolean();
		hero.interactive = stream.readBoolean();
		hero.minTier = stream.readByte();
		hero.maxTier = stream.readByte();
		hero.scripted = stream.readBoolean();
		hero.kindCode = stream.readByte();
		hero.marked = stream.readBoolean();

		if (hero.marked) {
			hero.label = stream.readUTF();
			hero.active = stream.readBoolean();
			hero.ready = stream.readBoolean();
			hero.blocked = stream.readBoolean();
			hero.pending = stream.readBoolean();
			hero.joined = stream.readBoolean();
			hero.banned = stream.readBoolean();
			hero.muted = stream.readBoolean();
			hero.online = stream.readBoolean();
		}
		hero.hp = stream.readInt();
		hero.mp = stream.readInt();
		hero.atk = stream.readInt();
		hero.def = stream.readInt();
		hero.spd = stream.readInt();
		hero.luk = stream.readInt();
		hero.exp = stream.readInt();
		hero.gold = stream.readInt();
		return hero;
	}

	/** Recomputes the quest targets marked on the current map for this player. */
	public final void refreshMarks() {
		GameState.instance.refreshAll(GameClient.mapData, GameClient.enemyData, this);
	}
}
