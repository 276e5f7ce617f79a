package unnamed;

import java.util.Vector;

// A uniform spatial hash grid that accelerates neighbourhood queries.
// The world is divided into cells of at most 660 px per side; each cell
// stores a Vector of entity indices so nearby-object searches only touch
// entities in the surrounding cells rather than the whole map.


public final class SpatialGrid
{
  public Vector[][] buckets;
  public int cols;
  public int rows;
  public int cellWidth;
  public int cellHeight;
  public Entity[] entities;

  // Progress marker of findTarget, kept for diagnostics.
  public static int lastStep;

  public final void initGrid(TileMap map)
  {int i;
    int width = map.pixelWidth;
    int height = map.pixelHeight;
    
    // Adding one keeps every cell at most 660 px wide and guarantees at least one column. Example:
    // a 1400 px map gives 3 columns of 466 px.
    this.cols = width / 660 + 1;
    this.rows = height / 660 + 1;
    // Integer division can leave a few pixels past the last full cell. Positions in that remainder
    // are placed in the last column or row.
    this.cellWidth = width / this.cols;
    this.cellHeight = height / this.rows;
    this.buckets = new Vector[this.cols][this.rows];
    
    for(  i = 0; i < this.cols; ++i)
      
        for (int j = 0; j < this.rows; ++j)
          this.buckets[i][j] = new Vector();
  }

  /**
   * Records the entity's cell on the entity itself so findTarget can tell when it has moved to a
   * different cell.
   */
  private void placeInCell(int index)
  {
    this.entities[index].cellCol = Math.min(this.entities[index].x / this.cellWidth, this.cols - 1);
    this.entities[index].cellRow = Math.min(this.entities[index].y / this.cellHeight, this.rows - 1);
    this.buckets[this.entities[index].cellCol][this.entities[index].cellRow].addElement(new Integer(index));
  }

  /**
   * Appends without clearing, so call it only on freshly built buckets; otherwise each index is
   * listed twice.
   */
  public final void rebuildAll()
  {
    for(int i = 0; i < this.entities.length; ++i)
      this.placeInCell(i);
  }

  // Visits the 2x2 block of cells nearest to the strategy's position, updates
  // the entities found there and returns the index of the last one hit, or -1.
  public final int findTarget(Rect rect, Strategy strategy, TileMap map, SortedNodeList nodeList, PathMover pathMover)
  {
    lastStep = 10000;
    int result = -1;
    int startX;
    int endX;
    if(this.cols == 1)
    {
      lastStep = 10100;
      startX = 0;
      endX = 0;
    }
    else
    {
      lastStep = 10200;
      // Picks the two columns nearest the position: the one to the left when x is in the left half
      // of its cell, otherwise the one to the right. A negative start wraps to the last column.
      if(strategy.x % this.cellWidth < this.cellWidth / 2)
      {
        lastStep = 10300;
        startX = strategy.x / this.cellWidth - 1;
        if(startX < 0)
        {
          startX += this.cols;
        }

        endX = startX;
      }
      else
      {
        lastStep = 10400;
        startX = strategy.x / this.cellWidth;
        endX = startX;
      }

      // endX may equal cols. The loop below folds it back with modulo, so the block wraps around
      // the map edge.
      ++endX;
    }

    lastStep = 10500;
    int startY;
    int endY;
    if(this.rows == 1)
    {
      lastStep = 10600;
      startY = 0;
      endY = 0;
    }
    else
    {
      // Same choice for rows as for columns above, wrapping at the top edge.
      if(strategy.y % this.cellHeight < this.cellHeight / 2)
      {
        lastStep = 10700;
        startY = strategy.y / this.cellHeight - 1;
        if(startY < 0)
        {
          startY += this.rows;
        }

        endY = startY;
      }
      else
      {
        lastStep = 10800;
        startY = strategy.y / this.cellHeight;
        endY = startY;
      }

      ++endY;
    }

    lastStep = 10900;
    for(int cell = startX; cell <= endX; ++cell)
    {
      lastStep = 11000 + cell;
      int cellX = cell;
      if(cell >= this.cols)
      {
        cellX = cell % this.cols;
      }

      for(int cellY = startY; cellY <= endY; ++cellY)
      {
        lastStep = 12000 + cellY;
        int cellYIdx = cellY;
        if(cellY >= this.rows)
        {
          cellYIdx = cellY % this.rows;
        }

        lastStep = 13000 + cellY;

        // Iterates backwards because an entity that has changed cell is removed at k. Removing the
        // current element then leaves the indices still to be visited unchanged.
        for(int k = this.buckets[cellX][cellYIdx].size() - 1; k >= 0; --k)
        {
          lastStep = 14000 + cellY;
          int entityIdx = ((Integer)this.buckets[cellX][cellYIdx].elementAt(k)).intValue();
          lastStep = 15000 + cellY;
          Entity e = this.entities[entityIdx];
          if(!e.enabled)
          {
            continue;
          }

          lastStep = 16000 + cellY;
          boolean inView;
          // The 11 and 36 are the extent passed to the containment test for an entity's drawn
          // footprint.
          if(rect.isInsideExpanded(e.x, e.y, 11, 36))
          {
            lastStep = 18000 + cellY;
            // Queues the on-screen entity for depth-sorted drawing, keyed by its y.
            nodeList.insertSorted(TileObject.obtain((short)e.x, (short)e.y, (short)e.y, (short)entityIdx));
            inView = true;
          }
          else
          {
            inView = false;
          }

          e.onScreen = inView;
          lastStep = 19000 + cellY;
          if(e.update(rect, strategy, map))
          {
            lastStep = 20000 + cellY;
            // Only control modes 0 and 1 report a hit. If several entities are hit, the last one
            // scanned wins.
            if(GameClient.layoutMode == 0 || GameClient.layoutMode == 1)
            {
              result = entityIdx;
            }
          }

          lastStep = 21000 + cellY;
          int col = Math.min(e.x / this.cellWidth, this.cols - 1);
          int row = Math.min(e.y / this.cellHeight, this.rows - 1);
          lastStep = 22000 + cellY;
          // A re-bucketed entity is added to its new cell first and then removed from this one. If
          // the new cell is visited later in this pass, that entity is updated a second time.
          if(col != e.cellCol || row != e.cellRow)
          {
            lastStep = 23000 + cellY;
            this.placeInCell(entityIdx);
            this.buckets[cellX][cellYIdx].removeElementAt(k);
          }

          pathMover.syncTargetPosition(entityIdx, e);
        }
      }
    }

    return result;
  }
}
