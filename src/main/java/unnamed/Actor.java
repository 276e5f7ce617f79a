/*
 * Moves an actor along a path of Position3 cells, where each cell's z holds the cost of the leg
 * into that cell. advance turns elapsed ticks into progress and moves segment past each leg whose
 * cost is used up. recalcPosition then turns segment and progress into a grid position, a facing
 * and a movement mode, and pauses at cells through the waitFor and advance pair. createSprite
 * reads whatever position and facing recalcPosition last set.
 */
package unnamed;

import java.util.Vector;

public final class Actor {
	public TextLayout2 target;
	public String label;
	public String text;
	public Vector path;
	public boolean selected;
	public boolean blocking;
	public byte facing;
	public long elapsed;
	public byte movementMode;
	public boolean waiting;
	public boolean ready;
	public int waitTicks;
	public int waitLimit;
	public int petX;
	public int petY;
	public int petFacing;
	public int lastIndex;
	public int startIndex;
	public int segment;
	public int distanceAlong;
	public int stepSize;
	public int boostTicks;
	public int range;
	public int pathLength;
	public int width;
	public int height;
	public int posX;
	public int posY;
	public int goalX;
	public int goalY;
	public int id;
	public Character2 animationSet;
	public short straightCost;
	public byte state;
	public int highlight;
	public int team;
	public boolean talkable;
	public int count;

	/**
	 * Defaults are set first and then overwritten by the arguments, so goalRange ends up in id and
	 * ePC ends up in pathLength.
	 */
	public Actor(Vector path, int ePC, String label, String text, boolean colliding, int range, int width, int step, int height,
			int goalX, int goalY, int goalRange, Character2 chars, short straightCost) {
		facing = 0;
		petX = -1;
		petY = -1;
		petFacing = 1;
		id = -1;
		selected = false;
		animationSet = new Character2();
		elapsed = 0L;
		movementMode = Stage.SLOT_LOWER;
		this.straightCost = 29;
		state = 0;
		this.label = label;
		this.text = text;
		this.blocking = colliding;
		this.range = range;
		this.width = width;
		stepSize = step;
		this.height = height;
		this.goalX = goalX;
		this.goalY = goalY;
		this.id = goalRange;
		this.path = path;

		pathLength = ePC;
		animationSet = chars;
		this.straightCost = straightCost;
		waitTicks = 0;
		ready = false;
		waiting = false;
		segment = 1;
		distanceAlong = 0;
		lastIndex = -1;
	}

	/**
	 * Copies only the unfinished part of the other actor's path, from its cell segment-1 on, and
	 * restarts segment at 1. The copy's first leg is therefore the one the other actor was on, and
	 * distanceAlong carries over to keep the same point on that leg.
	 */
	public Actor(Actor other) {
		facing = 0;
		petX = -1;
		petY = -1;
		petFacing = 1;
		id = -1;
		selected = false;
		animationSet = new Character2();
		elapsed = 0L;
		movementMode = Stage.SLOT_LOWER;
		straightCost = 29;
		state = 0;

		path = new Vector();
		int pathLength = other.path.size();

		label = other.label;
		text = other.text;
		range = other.range;
		target = other.target;

		goalY = other.goalY;
		goalX = other.goalX;
		id = other.id;

		posX = other.posX;
		posY = other.posY;

		facing = other.facing;
		movementMode = other.movementMode;
		elapsed = other.elapsed;

		petX = other.petX;
		petY = other.petY;
		petFacing = other.petFacing;
		blocking = other.blocking;
		selected = other.selected;

		width = other.width;
		height = other.height;

		this.pathLength = 0;

		waitTicks = 0;
		ready = other.ready;
		waiting = other.waiting;

		// Raises a zero segment on the source actor itself, so the copy loop never starts at index
		// -1.
		if (other.segment == 0) {
			other.segment = 1;
		}

		startIndex = other.segment;

		// The cell the path ends in, where the actor holds until the next sync, is left out: the
		// sync's cells are appended after the copy (GlobalMapThread.readPath).
		for (int i = other.segment - 1; i < pathLength - 1; ++i) {

			Position3 next = (Position3) other.path.elementAt(i);
			path.addElement(new Position3(next.x, next.y, next.z, next.flags));
			// In the copy, pathLength becomes the sum of the copied legs' costs rather than a
			// value passed in.
			this.pathLength += next.z;
		}

		segment = 1;

		lastIndex = -1;
		distanceAlong = other.distanceAlong;
		animationSet = other.animationSet;
		straightCost = other.straightCost;
	}

	/**
	 * Square test with edges included: with posX 100, any x from 76 to 124 passes.
	 */
	public final boolean isNear(int x, int y) {
		if (x < posX - 24 || x > posX + 24 || y < posY - 24 || y > posY + 24)
			return false;

		return true;
	}

	/**
	 * Progress grows by tDelta, and by twice that while boostTicks lasts. Then segment moves past
	 * each leg whose z is below the progress, carrying the remainder over: progress 70 with legs
	 * costing 40 and 50 moves segment once and leaves 30.
	 */
	public final void advance(int tDelta) {

		if (waiting) {

			waitTicks += tDelta;
			if (waitTicks >= waitLimit) {
				ready = true;
				waiting = false;
			}
		}
		elapsed += tDelta;
		distanceAlong += tDelta;
		if (boostTicks > 0) {
			distanceAlong += tDelta;
			boostTicks -= tDelta;
		}
		if (segment >= path.size()) {
			return;
		}
		for (; segment < path.size() && distanceAlong > ((Position3) path.elementAt(segment)).z; segment++) {
			distanceAlong -= ((Position3) path.elementAt(segment)).z;
		}
	}

	/**
	 * The first call arms a wait of waitTime ticks and returns false. advance counts waitTicks and
	 * sets ready once waitLimit is reached, after which one call returns true and clears both
	 * flags. Calls made while already waiting keep the ticks counted so far and only update the
	 * limit.
	 */
	private boolean waitFor(int waitTime) {
		if (ready) {
			ready = false;
			waiting = false;

			return true;
		}

		if (!waiting) {
			waitTicks = 0;
		}
		waitLimit = waitTime;
		waiting = true;

		return false;
	}

	private void resetWait() {
		ready = false;
		waiting = false;
	}

	public final void recalcPosition() {
		if (segment >= path.size()) {
			posX = 0;
			posY = 0;
			return;
		}

		int type = 8;
		int dx2 = 1;
		int dy2 = 1;

		Position3 nt1 = (Position3) path.elementAt(segment);
		Position3 nt2 = (Position3) path.elementAt(segment - 1);

		int dx = nt1.x - nt2.x;
		int dy = nt1.y - nt2.y;
		int absX = dx;
		int absY = dy;

		// Leg with no movement: a cost above 50 switches to the lower slot at once, otherwise the
		// switch happens only after a 50-tick wait.
		if (dx == 0 && dy == 0) {
			posX = nt1.x;
			posY = nt1.y;

			if (nt1.z > 50) {
				resetWait();
			} else {
				if (!waitFor(50))
					return;
			}
			setModeWalk();
			facing = nt1.flags;

			return;
		}

		if (dx < 0) {
			dx2 = -1;
			absX = -dx;
		}

		if (dy < 0) {
			dy2 = -1;
			absY = -dy;
		}

		// Only the sign of dx decides facing in the switches below: types 0 and 2 (dx >= 0) give
		// facing 0, and types 4 and 6 give facing 1.
		if (dx >= 0 && dy >= 0)
			type = 2;
		else if (dx >= 0 && dy <= 0)
			type = 0;
		else if (dx <= 0 && dy <= 0)
			type = 6;
		else if (dx <= 0 && dy >= 0)
			type = 4;

		// cost of one diagonal step: straight cost scaled by 1/sin(45 degrees)
		short diagonalCost = (short) (int) (1000L * straightCost / 707L);

		// A leg is walked as min(absX, absY) diagonal steps followed by straight ones. With
		// straightCost 29 a diagonal step costs 29000/707 = 41. For absX 3 and absY 1 the leg
		// costs 41 + 2*29 = 99, and progress 60 is past the diagonal step with (60-41)/29 = 0
		// straight steps.
		if (absX > absY) {
			int diagonalDistance = diagonalCost * absY;
			// Leg finished: stand on its end cell, and after a 300-tick wait take the lower slot
			// and use the cell's flags as facing.
			if (diagonalDistance + straightCost * (absX - absY) < distanceAlong) {
				posX = nt1.x;
				posY = nt1.y;
				if (waitFor(300)) {
					setModeWalk();
					facing = nt1.flags;

				}

				return;
			}
			if (diagonalDistance > distanceAlong) {

				int steps = distanceAlong / diagonalCost;
				posX = nt2.x + steps * dx2;
				posY = nt2.y + steps * dy2;
				switch (type) {
				case 2:
				case 1:
				case 0:
					facing = 0;
					break;

				case 6:
				case 5:
				case 4:
					facing = 1;
					break;

				default:
					break;
				}
			} else {
				int steps = (distanceAlong - diagonalDistance) / straightCost;
				posX = nt2.x + (absY + steps) * dx2;
				posY = nt2.y + absY * dy2;
				if (dx > 0)
					facing = 0;
				else
					facing = 1;
			}
			resetWait();
			setModeRun();

		} else {

			int diagonalDistance = diagonalCost * absX;
			if (diagonalDistance + straightCost * (absY - absX) < distanceAlong) {
				posX = nt1.x;
				posY = nt1.y;
				if (waitFor(300)) {
					setModeWalk();
					facing = nt1.flags;
				}

				return;
			}
			if (diagonalDistance > distanceAlong) {

				int steps = distanceAlong / diagonalCost;
				posX = nt2.x + steps * dx2;
				posY = nt2.y + steps * dy2;
				switch (type) {
				case 2:
				case 1:
				case 0:

					facing = 0;
					break;

				case 6:
				case 5:
				case 4:

					facing = 1;
					break;

				default:
					break;
				}
			} else {
				// The straight phase along y leaves facing unchanged.
				int steps = (distanceAlong - diagonalDistance) / straightCost;
				posX = nt2.x + absX * dx2;
				posY = nt2.y + (absX + steps) * dy2;

			}
			resetWait();
			setModeRun();

		}

	}

	/**
	 * elapsed restarts only on an actual mode change, so repeated calls do not reset it.
	 */
	private void setModeWalk() {
		if (movementMode != Stage.SLOT_LOWER) {
			movementMode = Stage.SLOT_LOWER;
			elapsed = 0L;
		}
	}

	private void setModeRun() {
		if (movementMode != Stage.SLOT_UPPER) {
			movementMode = Stage.SLOT_UPPER;
			elapsed = 0L;
		}
	}

	/**
	 * direction 0, 1 and 2 map to 2, 4 and 3, and any other value maps to 2. Each of the animation
	 * bounds for the current facing is reduced by 2, and the third and fourth are passed in
	 * swapped order.
	 */
	public final SelectionMarker createSprite(int direction, TileMap map) {
		int[] d = animationSet.getBounds(facing);
		switch (direction) {
		case 0:
			direction = 2;
			break;
		case 1:
			direction = 4;
			break;
		case 2:
			direction = 3;
			break;
		default:
			direction = 2;
			break;
		}

		return new SelectionMarker((short) posX, (short) posY, (short) (map.pixelHeight + GameSettings.gridHeight), d[0] - 2,
				d[1] - 2, d[3] - 2, d[2] - 2, direction);
	}

	public final SortedNodeList collectEffects(int direction, TileMap map) {
		SortedNodeList list = new SortedNodeList();
		list.insertSorted(createSprite(direction, map));
		return list;
	}
}
