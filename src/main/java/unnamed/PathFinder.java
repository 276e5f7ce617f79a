/*
 * Plans a pixel route for a box-shaped object across a grid of tiles. routePath turns the start
 * and end pixels into cells and asks searchPath for a breadth-first cell path, using the shared
 * steps and queue buffers. It then shifts the end point so the box stays clear of blocked cells
 * and walks the cell path, appending turn points to the caller's Vector of short[]{x, y} pairs
 * through addWaypoint. addWaypoint splits any move that is neither straight nor 45 degrees into a
 * straight leg and a diagonal leg. Direction codes, as addWaypoint assigns them, are odd for
 * straight moves (1 is +x, 3 is +y, 5 is -x, 7 is -y) and even for diagonals (0 is +x-y, 2 is
 * +x+y, 4 is -x+y, 6 is -x-y).
 */
package unnamed;

import java.util.Vector;

public final class PathFinder {
	/**
	 * Per-cell breadth-first step count, indexed width * y + x, where -1 marks a cell not yet
	 * reached; it keeps the last search's values after searchPath returns.
	 */
	public short[] steps;
	/**
	 * Pairs of cell coordinates in visiting order, sized at two shorts per cell because each cell
	 * is queued at most once; entries are appended and never removed.
	 */
	private short[] queue;
	private int width;
	private int height;

	/**
	 * Both buffers are sized once, so the TileMap searched must stay width by height cells for the
	 * steps indexing to match.
	 */
	public PathFinder(int width, int height) {
		steps = new short[width * height];
		queue = new short[width * height * 2];
		this.width = width;
		this.height = height;
	}

	/**
	 * Appends the route to waypoints with the end point last. Entries already in the vector count:
	 * the last one is the previous point for the next addition, and any entry sends the final step
	 * down the sliding branch. tileSize and tileHeight are the cell size in pixels; objectWidth
	 * and objectHeight are the box size.
	 */
	public final synchronized void routePath(Vector waypoints, TileMap tileMap, short startPixelX, short startPixelY, short endPixelX, short endPixelY, short tileSize, short tileHeight, short objectWidth, short objectHeight) {
		// Only the end point is clamped into the map's pixel area, for example 0 to tileSize *
		// width - 1 horizontally; the start is used as given.
		if (endPixelX < 0) endPixelX = 0;
		if (endPixelY < 0) endPixelY = 0;
		if (endPixelX >= tileSize * width) endPixelX = (short)(tileSize * width - 1);
		if (endPixelY >= tileHeight * height) endPixelY = (short)(tileHeight * height - 1);
		short targetCellX = (short) GameUtil.floorDiv((long) endPixelX, (long) tileSize);
		short targetCellY = (short) GameUtil.floorDiv((long) endPixelY, (long) tileHeight);
		short startCellX = (short) GameUtil.floorDiv((long) startPixelX, (long) tileSize);
		short startCellY = (short) GameUtil.floorDiv((long) startPixelY, (long) tileHeight);
		// The path lists the cells after the start cell. It ends at the target cell or, if that is
		// unreachable, at the reached cell scored closest to it, and it is empty when no cell
		// beats the start.
		short[][] path = searchPath(tileMap, startCellX, startCellY, targetCellX, targetCellY);
		// sameCell is true when the end point lies in a cell the object will actually reach,
		// either the start cell or the path's last cell.
		boolean sameCell = false;
		if (startCellX == targetCellX && startCellY == targetCellY) {
			sameCell = true;
		} else if (path.length > 0 && targetCellX == path[path.length - 1][0] && targetCellY == path[path.length - 1][1]) {
			sameCell = true;
		}
		// These are integer halves: with tileSize 16 and objectWidth 6, halfBoxW is 3, so a cell's
		// inner x limits for the box centre are left + 4 and left + 12.
		int halfCellW = tileSize / 2;
		int halfCellH = tileHeight / 2;
		int halfBoxW = objectWidth / 2;
		int halfBoxH = objectHeight / 2;
		short adjustedX;
		short adjustedY;
		if (sameCell) {
			// push the target away from blocked neighbouring pixels so the object box fits
			if (tileMap.isBlockedAtPixelCell((short)(endPixelX + halfBoxW), (short)(endPixelY - halfBoxH)) || tileMap.isBlockedAtPixelCell((short)(endPixelX + halfBoxW), (short)(endPixelY + halfBoxH))) {
				// If the box's right edge is over a blocked cell, the centre moves left: for cell
				// 1, tileSize 16 and halfBoxW 3, x becomes 32 - 1 - 3 = 28, putting the box's
				// right edge on pixel 31.
				adjustedX = (short)((targetCellX + 1) * tileSize - 1 - halfBoxW);
				endPixelX = adjustedX;
			}
			// This check runs after the right-side one, so when both sides are blocked the left
			// clamp wins.
			if (tileMap.isBlockedAtPixelCell((short)(endPixelX - halfBoxW), (short)(endPixelY - halfBoxH)) || tileMap.isBlockedAtPixelCell((short)(endPixelX - halfBoxW), (short)(endPixelY + halfBoxH))) {
				adjustedX = (short)(targetCellX * tileSize + 1 + halfBoxW);
				endPixelX = adjustedX;
			}
			// If the box's top edge touches a blocked cell, the centre drops to top + 1 +
			// halfBoxH.
			if (tileMap.isBlockedAtPixelCell((short)(endPixelX + halfBoxW), (short)(endPixelY - halfBoxH)) || tileMap.isBlockedAtPixelCell((short)(endPixelX - halfBoxW), (short)(endPixelY - halfBoxH))) {
				adjustedY = (short)(targetCellY * tileHeight + 1 + halfBoxH);
				endPixelY = adjustedY;
			}
			// This runs after the top check, so when both edges are blocked the bottom clamp wins.
			if (tileMap.isBlockedAtPixelCell((short)(endPixelX + halfBoxW), (short)(endPixelY + halfBoxH)) || tileMap.isBlockedAtPixelCell((short)(endPixelX - halfBoxW), (short)(endPixelY + halfBoxH))) {
				adjustedY = (short)((targetCellY + 1) * tileHeight - 1 - halfBoxH);
				endPixelY = adjustedY;
			}
		}
		int difX;
		int difY;
		// When the target is unreachable, the end point is pulled into the last path cell per
		// axis, to the inner limit facing the target. For example, target cell 5, last cell 3,
		// tileSize 16 and halfBoxW 3 give x = 64 - 3 - 1 = 60; an axis whose cells match keeps its
		// pixel.
		if (!sameCell && path.length > 0) {
			// target unreachable: clamp it into the closest reached cell
			difX = targetCellX - path[path.length - 1][0];
			if (difX > 0) {
				adjustedX = (short)((path[path.length - 1][0] + 1) * tileSize - halfBoxW - 1);
				endPixelX = adjustedX;
			} else if (difX < 0) {
				adjustedX = (short)(path[path.length - 1][0] * tileSize + halfBoxW + 1);
				endPixelX = adjustedX;
			}
			difY = targetCellY - path[path.length - 1][1];
			if (difY > 0) {
				adjustedY = (short)((path[path.length - 1][1] + 1) * tileHeight - halfBoxH - 1);
				endPixelY = adjustedY;
			} else if (difY < 0) {
				adjustedY = (short)(path[path.length - 1][1] * tileHeight + halfBoxH + 1);
				endPixelY = adjustedY;
			}
		}
		// A run is a series of equal moves. lastDirection is its direction, segmentStartCell the
		// cell where it began and currentX/Y the object's pixel at its start, while the hasMust
		// flags record blocked cells seen beside straight runs.
		int lastDirection = -1;
		short segmentStartCellX = startCellX;
		short segmentStartCellY = startCellY;
		short currentX = startPixelX;
		short currentY = startPixelY;
		short prevCellX = startCellX;
		short prevCellY = startCellY;
		boolean hasMustEast = false;
		boolean hasMustWest = false;
		boolean hasMustSouth = false;
		boolean hasMustNorth = false;
		// A change of direction closes the current run and emits turn points; the new move may
		// then add a sidestep away from a wall.
		for (int index = 0; index < path.length; ++index) {
			short nextCellX = path[index][0];
			short nextCellY = path[index][1];
			int direction = Walker.directionOf(nextCellX - prevCellX, nextCellY - prevCellY);
			if (lastDirection != -1 && direction != lastDirection) {
				// break turn leaves this switch without adding a waypoint, but the run is still
				// reset below.
				turn:
				switch (lastDirection) {
					case 0:
					case 2:
					case 4:
					// After a diagonal run, the pixel is projected forward by the cells crossed
					// and slid back onto lines through the last cell. Those lines are offset from
					// the cell centre by (half cell - half box - 1) times the run's
					// Walker.DIRECTIONS components, which is 4 for tileSize 16 and halfBoxW 3. A
					// turn into a straight move bounds the slid coordinate to the box-inset cell.
					case 6: {
						short segmentX = currentX;
						short segmentY = currentY;
						// A diagonal run shifts both axes by the cells crossed times the cell
						// size; for example, cells 2 to 5 at tileSize 16 add 48.
						short segmentEndX = (short)(segmentX + (prevCellX - segmentStartCellX) * tileSize);
						short segmentEndY = (short)(segmentY + (prevCellY - segmentStartCellY) * tileHeight);
						int cellLeft = prevCellX * tileSize;
						int cellTop = prevCellY * tileHeight;
						short[] corner = slideAlongEdge((short)(cellLeft + halfCellW - (halfCellW - halfBoxW - 1) * Walker.DIRECTIONS[lastDirection][0]), (short)(cellTop + halfCellH - (halfCellH - halfBoxH - 1) * Walker.DIRECTIONS[lastDirection][1]), segmentX, segmentY, segmentEndX, segmentEndY, direction == 7 || direction == 3, direction == 5 || direction == 1, cellLeft + halfBoxW, cellTop + halfBoxH, cellLeft + tileSize - halfBoxW, cellTop + tileHeight - halfBoxH);
						currentX = corner[0];
						currentY = corner[1];
						addWaypoint(waypoints, currentX, currentY, startPixelX, startPixelY);
						break;
					}
					// After a straight run, the coordinate along that run goes to the inner limit
					// where the box first lies wholly inside the last cell, here left + 1 +
					// halfBoxW. A turn onto the other straight axis also snaps that axis to the
					// inner limit on the side of the new move. Reversals and other turns add
					// nothing.
					case 1:
						switch (direction) {
							case 0:
							case 2:
								currentX = (short)(prevCellX * tileSize + 1 + halfBoxW);
								break;
							case 3:
								currentX = (short)(prevCellX * tileSize + 1 + halfBoxW);
								currentY = (short)((prevCellY + 1) * tileHeight - 1 - halfBoxH);
								break;
							case 7:
								currentX = (short)(prevCellX * tileSize + 1 + halfBoxW);
								currentY = (short)(prevCellY * tileHeight + 1 + halfBoxH);
								break;
							default:
								break turn;
						}
						addWaypoint(waypoints, currentX, currentY, startPixelX, startPixelY);
						break;
					// After a +y run, y takes the top inner limit, and x goes to the limit toward
					// a new straight x move.
					case 3:
						switch (direction) {
							case 1:
								currentX = (short)((prevCellX + 1) * tileSize - 1 - halfBoxW);
								break;
							case 2:
							case 4:
								break;
							case 5:
								currentX = (short)(prevCellX * tileSize + 1 + halfBoxW);
								break;
							default:
								break turn;
						}
						currentY = (short)(prevCellY * tileHeight + 1 + halfBoxH);
						addWaypoint(waypoints, currentX, currentY, startPixelX, startPixelY);
						break;
					// After a -x run, x takes the right inner limit, and a turn to +y or -y also
					// snaps y toward that move.
					case 5:
						switch (direction) {
							case 3:
								currentX = (short)((prevCellX + 1) * tileSize - 1 - halfBoxW);
								currentY = (short)((prevCellY + 1) * tileHeight - 1 - halfBoxH);
								break;
							case 4:
							case 6:
								currentX = (short)((prevCellX + 1) * tileSize - 1 - halfBoxW);
								break;
							case 7:
								currentX = (short)((prevCellX + 1) * tileSize - 1 - halfBoxW);
								currentY = (short)(prevCellY * tileHeight + 1 + halfBoxH);
								break;
							default:
								break turn;
						}
						addWaypoint(waypoints, currentX, currentY, startPixelX, startPixelY);
						break;
					// After a -y run, y takes the bottom inner limit, and x goes to the limit
					// toward a new straight x move.
					case 7:
						switch (direction) {
							case 0:
							case 6:
								break;
							case 1:
								currentX = (short)((prevCellX + 1) * tileSize - 1 - halfBoxW);
								break;
							case 5:
								currentX = (short)(prevCellX * tileSize + 1 + halfBoxW);
								break;
							default:
								break turn;
						}
						currentY = (short)((prevCellY + 1) * tileHeight - 1 - halfBoxH);
						addWaypoint(waypoints, currentX, currentY, startPixelX, startPixelY);
						break;
					default:
						break;
				}

				// The new run starts at the last cell, and wall sightings from the old run are not
				// carried over.
				hasMustEast = false;
				hasMustWest = false;
				hasMustSouth = false;
				hasMustNorth = false;
				segmentStartCellX = prevCellX;
				segmentStartCellY = prevCellY;
			}

			// On a straight move, if the box would reach into the row or column beside it and that
			// neighbour of the next cell is blocked, the object first steps out diagonally by the
			// overlap.
			switch (direction) {
				case 1:
				case 5: {
					int walkOffset = 0;
					int offset = 0;
					// For example, tileHeight 16, halfBoxH 4 and currentY 18 give 18 % 16 = 2 < 5,
					// so offset is 3 and y moves to 21.
					if (currentY % tileHeight < halfBoxH + 1) {
						walkOffset = -1;
						offset = halfBoxH + 1 - currentY % tileHeight;
					} else if (tileHeight - currentY % tileHeight < halfBoxH + 1) {
						walkOffset = 1;
						offset = tileHeight - currentY % tileHeight - (halfBoxH + 1);
					}

					if (walkOffset != 0 && tileMap.isBlockedCell(nextCellX, (short)(nextCellY + walkOffset))) {
						// The forward shift equals |offset|, so the sidestep is an exact 45-degree
						// move that addWaypoint stores as a single point.
						currentX += direction == 1 ? Math.abs(offset) : -Math.abs(offset);
						currentY += offset;
						addWaypoint(waypoints, currentX, currentY, startPixelX, startPixelY);
					}

					// Walls beside the run are remembered for shaping the final step.
					if (tileMap.isBlockedCell(nextCellX, (short)(nextCellY - 1))) {
						hasMustNorth = true;
					}

					if (tileMap.isBlockedCell(nextCellX, (short)(nextCellY + 1))) {
						hasMustSouth = true;
					}
					break;
				}
				case 3:
				case 7: {
					int walkOffset = 0;
					int offset = 0;
					// This is the same overlap test on x for a +y or -y move: it pushes right off
					// the left column or left off the right column.
					if (currentX % tileSize < halfBoxW + 1) {
						walkOffset = -1;
						offset = halfBoxW + 1 - currentX % tileSize;
					} else if (tileSize - currentX % tileSize < halfBoxW + 1) {
						walkOffset = 1;
						offset = tileSize - currentX % tileSize - (halfBoxW + 1);
					}

					if (walkOffset != 0 && tileMap.isBlockedCell((short)(nextCellX + walkOffset), nextCellY)) {
						currentX += offset;
						currentY += direction == 3 ? Math.abs(offset) : -Math.abs(offset);
						addWaypoint(waypoints, currentX, currentY, startPixelX, startPixelY);
					}

					// Walls on either side of a vertical run are remembered for the final step.
					if (tileMap.isBlockedCell((short)(nextCellX - 1), nextCellY)) {
						hasMustWest = true;
					}

					if (tileMap.isBlockedCell((short)(nextCellX + 1), nextCellY)) {
						hasMustEast = true;
					}
					break;
				}
				default:
					break;
			}

			lastDirection = direction;
			prevCellX = nextCellX;
			prevCellY = nextCellY;
		}

		// When waypoints exist, the last one is normally slid onto the end point's lines. It stays
		// put when the run was vertical and the end x hugs a side where a wall was flagged, or
		// when the run was horizontal and the end y hugs such a side.
		if (waypoints.size() >= 1) {
			boolean mustApplyFinalWaypoint = true;
			if (lastDirection == 7 || lastDirection == 3) {
				if (endPixelX % tileSize < halfBoxW + 1 && hasMustWest) {
					mustApplyFinalWaypoint = false;
				}
				if (tileSize - endPixelX % tileSize < halfBoxW + 1 && hasMustEast) {
					mustApplyFinalWaypoint = false;
				}
			}

			if (lastDirection == 5 || lastDirection == 1) {
				if (endPixelY % tileHeight < halfBoxH + 1 && hasMustNorth) {
					mustApplyFinalWaypoint = false;
				}
				if (tileHeight - endPixelY % tileHeight < halfBoxH + 1 && hasMustSouth) {
					mustApplyFinalWaypoint = false;
				}
			}

			if (mustApplyFinalWaypoint) {
				short[] lastWp = (short[]) waypoints.elementAt(waypoints.size() - 1);
				// The last waypoint's incoming leg, which starts at the point before it or at the
				// start, is cut where it crosses x == endPixelX or y == endPixelY, with no bounds.
				// The array is changed in place, so the stored waypoint moves.
				short[] ret = slideAlongEdge(endPixelX, endPixelY,
						waypoints.size() >= 2 ? ((short[]) waypoints.elementAt(waypoints.size() - 2))[0] : startPixelX,
						waypoints.size() >= 2 ? ((short[]) waypoints.elementAt(waypoints.size() - 2))[1] : startPixelY,
						lastWp[0], lastWp[1], false, false, -1, -1, -1, -1);
				lastWp[0] = ret[0];
				lastWp[1] = ret[1];
			}

			// When the end point hugs a flagged wall across the last run's axis, the final
			// addWaypoint is forced to split straight-first instead of choosing by previous
			// direction.
			boolean canRotate = false;
			if (endPixelX % tileSize < halfBoxW + 1) {
				canRotate = hasMustWest;
			} else if (tileSize - endPixelX % tileSize < halfBoxW + 1) {
				canRotate = hasMustEast;
			}

			boolean canRotateY = false;
			if (endPixelY % tileHeight < halfBoxH + 1) {
				canRotateY = hasMustNorth;
			} else if (tileHeight - endPixelY % tileHeight < halfBoxH + 1) {
				canRotateY = hasMustSouth;
			}

			if ((lastDirection == 1 || lastDirection == 5) && canRotateY) {
				addWaypoint(waypoints, endPixelX, endPixelY, startPixelX, startPixelY, true, true);
			} else if ((lastDirection == 7 || lastDirection == 3) && canRotate) {
				addWaypoint(waypoints, endPixelX, endPixelY, startPixelX, startPixelY, true, true);
			} else {
				addWaypoint(waypoints, endPixelX, endPixelY, startPixelX, startPixelY);
			}
		} else {
			// With no waypoints yet, the split order is forced. It is straight-first after a
			// straight run and diagonal-first after a diagonal run or an empty path, where
			// lastDirection stays -1.
			addWaypoint(waypoints, endPixelX, endPixelY, startPixelX, startPixelY, true, lastDirection == 7 || lastDirection == 3 || lastDirection == 5 || lastDirection == 1);
		}
	}

	// Moves the segment end (nextX, nextY) back onto the lines x == endPixelX / y == endPixelY,
	// optionally only when the resulting coordinate stays within the given bounds.
	private static short[] slideAlongEdge(short endPixelX, short endPixelY, int x, int y, int nextX, int nextY, boolean limitX, boolean limitY, int minX, int minY, int maxX, int maxY) {
		// sign holds the new coordinate on the other axis, not a sign. The segment is treated as
		// straight or 45-degree, so that axis moves back by the same distance; for example,
		// (10,10) to (30,30) with endPixelX 20 gives (20,20).
		int sign;
		if (x != nextX) {
			if (x < nextX) {
				if (x <= endPixelX && nextX >= endPixelX) {
					sign = nextY - y == 0 ? nextY : nextY - (nextY - y > 0 ? nextX - endPixelX : -(nextX - endPixelX));
					// The bounds are half-open, with the minimum included and the maximum
					// excluded.
					if (!limitY || sign >= minY && sign < maxY) {
						nextX = endPixelX;
						nextY = sign;
					}
				}
			} else if (nextX <= endPixelX && x >= endPixelX) {
				sign = nextY - y == 0 ? nextY : nextY - (nextY - y > 0 ? endPixelX - nextX : -(endPixelX - nextX));
				if (!limitY || sign >= minY && sign < maxY) {
					nextX = endPixelX;
					nextY = sign;
				}
			}
		}

		// This pass tests the point the x pass may already have moved, while x and y still mark
		// the segment's start.
		if (y != nextY) {
			if (y < nextY) {
				if (y <= endPixelY && nextY >= endPixelY) {
					sign = nextX - x == 0 ? nextX : nextX - (nextX - x > 0 ? nextY - endPixelY : -(nextY - endPixelY));
					if (!limitX || sign >= minX && sign < maxX) {
						nextY = endPixelY;
						nextX = sign;
					}
				}
			} else if (nextY <= endPixelY && y >= endPixelY) {
				sign = nextX - x == 0 ? nextX : nextX - (nextX - x > 0 ? endPixelY - nextY : -(endPixelY - nextY));
				if (!limitX || sign >= minX && sign < maxX) {
					nextY = endPixelY;
					nextX = sign;
				}
			}
		}

		short[] ret = new short[]{(short)nextX, (short)nextY};
		return ret;
	}

	/**
	 * Plain addition, where the split order comes from the previous move's direction.
	 */
	private void addWaypoint(Vector waypoints, short nextX, short nextY, short startPixelX, short startPixelY) {
		addWaypoint(waypoints, nextX, nextY, startPixelX, startPixelY, false, false);
	}

	// Appends (nextX, nextY); if the move is neither straight nor a pure diagonal, a corner point is inserted first.
	// When turnClockWise is set, clockWise decides whether the straight part comes first.
	private static void addWaypoint(Vector waypoints, short nextX, short nextY, short startPixelX, short startPixelY, boolean turnClockWise, boolean clockWise) {
		// The previous point is the last stored waypoint, or the start when the vector is empty.
		short lastX = startPixelX;
		short lastY = startPixelY;
		if (waypoints.size() > 0) {
			short[] lastWp = (short[]) waypoints.elementAt(waypoints.size() - 1);
			lastX = lastWp[0];
			lastY = lastWp[1];
		}

		int xDelta = Math.abs(nextX - lastX);
		int yDelta = Math.abs(nextY - lastY);
		// Straight moves (one delta zero) and exact 45-degree moves are stored as one point; any
		// other move gets a corner point first.
		if (xDelta != yDelta && xDelta != 0 && yDelta != 0) {
			boolean straightFirst = false;
			if (turnClockWise) {
				straightFirst = clockWise;
			} else {
				int dx = nextX - lastX;
				int dy = nextY - lastY;
				int straightDirection;
				int diagonalDirection;
				// The larger delta picks the straight axis, and the signs of both deltas pick the
				// diagonal code.
				if (xDelta > yDelta) {
					straightDirection = dx > 0 ? 1 : 5;
					diagonalDirection = dy > 0 ? (straightDirection == 1 ? 2 : 4) : (straightDirection == 1 ? 0 : 6);
				} else {
					straightDirection = dy > 0 ? 3 : 7;
					diagonalDirection = dx > 0 ? (straightDirection == 3 ? 2 : 0) : (straightDirection == 3 ? 4 : 6);
				}

				// This is the direction of the move that ended at the previous point. It stays -1
				// for an empty vector, which leaves straightFirst false, so the first split goes
				// diagonal-first.
				int previousDirection = -1;
				if (waypoints.size() > 0) {
					if (waypoints.size() > 1) {
						short[] prevWp = (short[]) waypoints.elementAt(waypoints.size() - 2);
						previousDirection = Walker.directionOf(lastX - prevWp[0], lastY - prevWp[1]);
					} else {
						previousDirection = Walker.directionOf(lastX - startPixelX, lastY - startPixelY);
					}
				}

				// Distances wrap around the eight codes, so 7 to 1 is 2 rather than 6, and ties go
				// diagonal-first. For example, with previous 1, straight 1 and diagonal 2, 0 < 1
				// gives straight first.
				if (previousDirection != -1) {
					// prefer the part whose direction is closer (on the 8-direction circle) to the previous move
					straightFirst = Math.min(Math.abs(straightDirection - previousDirection), Math.min(Math.abs(straightDirection + 8 - previousDirection), Math.abs(straightDirection - 8 - previousDirection)))
							< Math.min(Math.abs(diagonalDirection - previousDirection), Math.min(Math.abs(diagonalDirection + 8 - previousDirection), Math.abs(diagonalDirection - 8 - previousDirection)));
				}
			}

			// From (0,0) to (10,4), straight-first stores (6,0) and then (10,4), while
			// diagonal-first stores (4,4) and then (10,4).
			if (straightFirst) {
				if (xDelta > yDelta) {
					waypoints.addElement(new short[]{(short)(lastX + (nextX - lastX) - (nextX - lastX > 0 ? yDelta : -yDelta)), lastY});
				} else {
					waypoints.addElement(new short[]{lastX, (short)(lastY + (nextY - lastY) - (nextY - lastY > 0 ? xDelta : -xDelta))});
				}
			} else if (xDelta > yDelta) {
				waypoints.addElement(new short[]{(short)(lastX + (nextX - lastX > 0 ? yDelta : -yDelta)), nextY});
			} else {
				waypoints.addElement(new short[]{nextX, (short)(lastY + (nextY - lastY > 0 ? xDelta : -xDelta))});
			}
		}

		waypoints.addElement(new short[]{nextX, nextY});
	}

	// Breadth-first search over the cell grid (8 directions, no corner cutting).
	// If the target is unreachable, the path leads to the reached cell closest to it.
	private synchronized short[][] searchPath(TileMap tileMap, short startX, short startY, short targetX, short targetY) {
		// Identical cells return an empty path without touching the buffers.
		if (startX == targetX && startY == targetY) {
			return new short[0][];
		}
		// Any exception, such as a start cell outside the grid indexing past steps, prints its
		// trace and yields an empty path.
		try {
			int length = 0;
			for (int cell = steps.length - 1; cell >= 0; cell--) {
				steps[cell] = -1;
			}
			// queue keeps every cell ever queued. length counts the cells of finished layers and
			// queueLength those of the current layer, so children are appended right after it.
			int queueLength = 1;
			queue[0] = startX;
			queue[1] = startY;
			steps[width * startY + startX] = 0;
			// As a fallback the search tracks the lowest-scoring visited cell; the start is
			// included and always replaces the initial maximum.
			int foundScore1 = Integer.MAX_VALUE;
			short foundLastX = -1;
			short foundLastY = -1;
			short step = 0;
			boolean found = false;
			// octile distance estimate, scaled by 100
			int startDx = Math.abs(targetX - startX);
			int startDy = Math.abs(targetY - startY);
			int startDiagonal = Math.min(startDx, startDy);
			// 141 approximates 100 times the square root of two; for example, dx 3 and dy 1 score
			// 141 + 200 = 341.
			int startScore = 141 * startDiagonal + 100 * (Math.max(startDx, startDy) - startDiagonal);
			if (startScore < foundScore1) {
				foundScore1 = startScore;
				foundLastX = startX;
				foundLastY = startY;
			}

			// found is only tested between layers, so the rest of the layer where the target
			// appears is still expanded.
			while (!found && queueLength > 0) {
				// step becomes the layer number stored for cells queued in this pass.
				step++;
				int index = length;
				int end = length + queueLength;
				length = queueLength + length;
				queueLength = 0;
				for (; index < end; index++) {
					int qIndex = index * 2;
					short qX = queue[qIndex];
					short qY = queue[qIndex + 1];
					int cellIndex = width * qY + qX;
					// The flags start true so an off-grid neighbour counts as blocked for the
					// diagonal checks. In bounds, each flag takes the map's answer even for
					// visited cells, because the assignment runs before the steps test.
					boolean blockedRight = true;
					boolean blockedLeft = true;
					boolean blockedDown = true;
					boolean blockedUp = true;
					short rightX = (short)(qX + 1);
					short leftX = (short)(qX - 1);
					short downY = (short)(qY + 1);
					short upY = (short)(qY - 1);

					// A cell gets its step when queued, so it is queued once, and its step is its
					// fewest-move count from the start.
					if (rightX < width && !(blockedRight = tileMap.isBlockedCell(rightX, qY)) && steps[cellIndex + 1] == -1) {
						if (rightX == targetX && qY == targetY) {
							found = true;
						}
						int dx = Math.abs(targetX - rightX);
						int dy = Math.abs(targetY - qY);
						int diagonal = Math.min(dx, dy);
						int score = 141 * diagonal + 100 * (Math.max(dx, dy) - diagonal);
						if (score < foundScore1) {
							foundScore1 = score;
							foundLastX = rightX;
							foundLastY = qY;
						}
						steps[cellIndex + 1] = step;
						int slot = (length + queueLength) * 2;
						queueLength++;
						queue[slot] = rightX;
						queue[slot + 1] = qY;
					}

					if (leftX >= 0 && !(blockedLeft = tileMap.isBlockedCell(leftX, qY)) && steps[cellIndex - 1] == -1) {
						if (leftX == targetX && qY == targetY) {
							found = true;
						}
						int dx = Math.abs(targetX - leftX);
						int dy = Math.abs(targetY - qY);
						int diagonal = Math.min(dx, dy);
						int score = 141 * diagonal + 100 * (Math.max(dx, dy) - diagonal);
						if (score < foundScore1) {
							foundScore1 = score;
							foundLastX = leftX;
							foundLastY = qY;
						}
						steps[cellIndex - 1] = step;
						int slot = (length + queueLength) * 2;
						queueLength++;
						queue[slot] = leftX;
						queue[slot + 1] = qY;
					}

					if (downY < height && !(blockedDown = tileMap.isBlockedCell(qX, downY)) && steps[cellIndex + width] == -1) {
						if (qX == targetX && downY == targetY) {
							found = true;
						}
						int dx = Math.abs(targetX - qX);
						int dy = Math.abs(targetY - downY);
						int diagonal = Math.min(dx, dy);
						int score = 141 * diagonal + 100 * (Math.max(dx, dy) - diagonal);
						if (score < foundScore1) {
							foundScore1 = score;
							foundLastX = qX;
							foundLastY = downY;
						}
						steps[cellIndex + width] = step;
						int slot = (length + queueLength) * 2;
						queueLength++;
						queue[slot] = qX;
						queue[slot + 1] = downY;
					}

					if (upY >= 0 && !(blockedUp = tileMap.isBlockedCell(qX, upY)) && steps[cellIndex - width] == -1) {
						if (qX == targetX && upY == targetY) {
							found = true;
						}
						int dx = Math.abs(targetX - qX);
						int dy = Math.abs(targetY - upY);
						int diagonal = Math.min(dx, dy);
						int score = 141 * diagonal + 100 * (Math.max(dx, dy) - diagonal);
						if (score < foundScore1) {
							foundScore1 = score;
							foundLastX = qX;
							foundLastY = upY;
						}
						steps[cellIndex - width] = step;
						int slot = (length + queueLength) * 2;
						queueLength++;
						queue[slot] = qX;
						queue[slot + 1] = upY;
					}

					// A diagonal needs the cell itself and both shared orthogonal neighbours free,
					// so no blocked corner is cut.
					if (rightX < width && downY < height && steps[cellIndex + 1 + width] == -1 && !tileMap.isBlockedCell(rightX, downY) && !blockedRight && !blockedDown) {
						if (rightX == targetX && downY == targetY) {
							found = true;
						}
						int dx = Math.abs(targetX - rightX);
						int dy = Math.abs(targetY - downY);
						int diagonal = Math.min(dx, dy);
						int score = 141 * diagonal + 100 * (Math.max(dx, dy) - diagonal);
						if (score < foundScore1) {
							foundScore1 = score;
							foundLastX = rightX;
							foundLastY = downY;
						}
						steps[cellIndex + 1 + width] = step;
						int slot = (length + queueLength) * 2;
						queueLength++;
						queue[slot] = rightX;
						queue[slot + 1] = downY;
					}

					if (rightX < width && upY >= 0 && steps[cellIndex + 1 - width] == -1 && !tileMap.isBlockedCell(rightX, upY) && !blockedRight && !blockedUp) {
						if (rightX == targetX && upY == targetY) {
							found = true;
						}
						int dx = Math.abs(targetX - rightX);
						int dy = Math.abs(targetY - upY);
						int diagonal = Math.min(dx, dy);
						int score = 141 * diagonal + 100 * (Math.max(dx, dy) - diagonal);
						if (score < foundScore1) {
							foundScore1 = score;
							foundLastX = rightX;
							foundLastY = upY;
						}
						steps[cellIndex + 1 - width] = step;
						int slot = (length + queueLength) * 2;
						queueLength++;
						queue[slot] = rightX;
						queue[slot + 1] = upY;
					}

					if (leftX >= 0 && downY < height && steps[cellIndex - 1 + width] == -1 && !tileMap.isBlockedCell(leftX, downY) && !blockedLeft && !blockedDown) {
						if (leftX == targetX && downY == targetY) {
							found = true;
						}
						int dx = Math.abs(targetX - leftX);
						int dy = Math.abs(targetY - downY);
						int diagonal = Math.min(dx, dy);
						int score = 141 * diagonal + 100 * (Math.max(dx, dy) - diagonal);
						if (score < foundScore1) {
							foundScore1 = score;
							foundLastX = leftX;
							foundLastY = downY;
						}
						steps[cellIndex - 1 + width] = step;
						int slot = (length + queueLength) * 2;
						queueLength++;
						queue[slot] = leftX;
						queue[slot + 1] = downY;
					}

					if (leftX >= 0 && upY >= 0 && steps[cellIndex - 1 - width] == -1 && !tileMap.isBlockedCell(leftX, upY) && !blockedLeft && !blockedUp) {
						if (leftX == targetX && upY == targetY) {
							found = true;
						}
						int dx = Math.abs(targetX - leftX);
						int dy = Math.abs(targetY - upY);
						int diagonal = Math.min(dx, dy);
						int score = 141 * diagonal + 100 * (Math.max(dx, dy) - diagonal);
						if (score < foundScore1) {
							foundScore1 = score;
							foundLastX = leftX;
							foundLastY = upY;
						}
						steps[cellIndex - 1 - width] = step;
						int slot = (length + queueLength) * 2;
						queueLength++;
						queue[slot] = leftX;
						queue[slot + 1] = upY;
					}
				}
			}

			// The fallback cell is used only when the target was never reached; if that cell is
			// the start, distance is 0 and the path is empty.
			short pathX = targetX;
			short pathY = targetY;
			if (!found) {
				if (foundScore1 == Integer.MAX_VALUE) {
					return new short[0][];
				}
				pathX = foundLastX;
				pathY = foundLastY;
			}

			// walk back from the end cell along decreasing step numbers
			short distance = steps[width * pathY + pathX];
			// output[k - 1] holds the cell at step k, so the start (step 0) is left out and the
			// end cell is last.
			short[][] output = new short[distance][];
			if (distance > 0) {
				output[distance - 1] = new short[]{pathX, pathY};
			}

			// Each earlier cell is a neighbour whose step is one lower. Orthogonal neighbours are
			// tried before diagonals, and a diagonal back-step is taken only past two free
			// orthogonal cells, as in the search.
			for (int pathIndex = distance - 2; pathIndex >= 0; pathIndex--) {
				int oneNeighbourIndex = width * pathY + pathX;
				if (pathX + 1 < width && steps[oneNeighbourIndex + 1] == pathIndex + 1) {
					pathX++;
				} else if (pathX - 1 >= 0 && steps[oneNeighbourIndex - 1] == pathIndex + 1) {
					pathX--;
				} else if (pathY + 1 < height && steps[oneNeighbourIndex + width] == pathIndex + 1) {
					pathY++;
				} else if (pathY - 1 >= 0 && steps[oneNeighbourIndex - width] == pathIndex + 1) {
					pathY--;
				} else if (pathX + 1 < width && pathY + 1 < height && steps[oneNeighbourIndex + 1 + width] == pathIndex + 1 && !tileMap.isBlockedCell((short)(pathX + 1), pathY) && !tileMap.isBlockedCell(pathX, (short)(pathY + 1))) {
					pathX++;
					pathY++;
				} else if (pathX - 1 >= 0 && pathY + 1 < height && steps[oneNeighbourIndex - 1 + width] == pathIndex + 1 && !tileMap.isBlockedCell((short)(pathX - 1), pathY) && !tileMap.isBlockedCell(pathX, (short)(pathY + 1))) {
					pathX--;
					pathY++;
				} else if (pathX + 1 < width && pathY - 1 >= 0 && steps[oneNeighbourIndex + 1 - width] == pathIndex + 1 && !tileMap.isBlockedCell((short)(pathX + 1), pathY) && !tileMap.isBlockedCell(pathX, (short)(pathY - 1))) {
					pathX++;
					pathY--;
				} else if (pathX - 1 >= 0 && pathY - 1 >= 0 && steps[oneNeighbourIndex - 1 - width] == pathIndex + 1 && !tileMap.isBlockedCell((short)(pathX - 1), pathY) && !tileMap.isBlockedCell(pathX, (short)(pathY - 1))) {
					pathX--;
					pathY--;
				} else {
					continue;
				}

				output[pathIndex] = new short[]{pathX, pathY};
			}

			return output;
		} catch (Exception e) {
			e.printStackTrace();
			return new short[0][];
		}
	}
}
