/*
 * Keeps a tile-aligned window of the map in two offscreen images and updates them incrementally.
 * updateViewport sizes the window and allocates the buffers, and setClipAt or scrollTo fix which
 * tile range (clipLeft..clipRight, clipTop..clipBottom) the buffers hold. scrollTo copies the
 * previous frame, shifted by whole tiles, into the other buffer, redraws only the exposed strips
 * through drawScrolled, then swaps the buffers. markAll, markTiles and markOverlays set per-cell
 * dirty flags that drawTiles, reached through paintFrame, reads so it repaints only chosen cells;
 * these calls need updateViewport to have run first.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class TileMapRenderer {

   /**
    * The Rect last given to updateViewport, compared by reference, so passing a different Rect
    * object forces reallocation even when the size is equal.
    */
   private Object currentMap = null;
   /**
    * True when graphicsA is the scroll target and bufferB holds the latest frame; false swaps the
    * roles.
    */
   public boolean flipped;
   /**
    * Latest composed frame, which scrollTo copies from; activeGraphics belongs to the other buffer
    * and receives that copy.
    */
   public Image activeImage;
   public Graphics activeGraphics;
   public Image bufferA;
   public Graphics graphicsA;
   public Image bufferB;
   public Graphics graphicsB;
   public int cols;
   public int rows;
   /**
    * Inclusive tile range the buffers currently hold; 10000 in both clipLeft and clipTop is the
    * sentinel that markTiles and markOverlays treat as no window.
    */
   public int clipLeft;
   public int clipTop;
   public int clipRight;
   public int clipBottom;
   /**
    * Per-cell repaint flags indexed by tile offset from clipLeft/clipTop plus one; dirtyTiles
    * gates base tiles and decorations, dirtyEdges gates the right and bottom edge overlays.
    */
   public boolean[][] dirtyTiles;
   public boolean[][] dirtyEdges;

   /**
    * Puts the clip back to the sentinel, so mark calls become no-ops, and flags every cell dirty.
    */
   public final void resetClip() {
      this.clipLeft   = this.clipTop    = 10000;
      this.clipRight  = this.clipBottom = 11000;
      this.markAll(true);
   }

   /**
    * Returns false without touching anything when the size and Rect are unchanged; otherwise it
    * rebuilds buffers and flags, leaves the clip at the sentinel, and returns true.
    */
   public final boolean updateViewport(final Rect map) {
      final int newCols = (int)GameUtil.ceilDiv((long)map.width,  (long)GameSettings.gridWidth)  + 1;
      final int newRows = (int)GameUtil.ceilDiv((long)map.height, (long)GameSettings.gridHeight) + 1;

      if (newCols == this.cols && newRows == this.rows && this.currentMap == map) return false;

      this.currentMap = map;
      this.cols       = newCols;
      this.rows       = newRows;
      this.bufferA    = null;
      this.bufferB    = null;

      // Offscreen buffers are only created in mode 1.
      if (!GameClient.sound && Settings.get().mode == 1) {
         try {
            this.bufferA = Image.createImage(this.cols * GameSettings.gridWidth,
                                             this.rows * GameSettings.gridHeight);
            this.bufferB = Image.createImage(this.cols * GameSettings.gridWidth,
                                             this.rows * GameSettings.gridHeight);
         } catch (final Exception e) { e.printStackTrace(); }

         this.graphicsA     = this.bufferA.getGraphics();
         this.graphicsB     = this.bufferB.getGraphics();
         // The starting pair draws into A with B as the copy source, which matches flipped = true.
         this.activeGraphics = this.graphicsA;
         this.activeImage   = this.bufferB;
         this.flipped       = true;
      }

      // One spare cell on each side so neighbour marking stays in bounds.
      this.dirtyTiles = new boolean[cols + 2][rows + 2];
      this.dirtyEdges = new boolean[cols + 2][rows + 2];
      // Every cell starts dirty, so the first paint covers the whole window.
      this.markAll(true);
      this.clipLeft   = this.clipTop    = 10000;
      this.clipRight  = this.clipBottom = 11000;
      return true;
   }

   /**
    * Repaints only the columns newX..newX+newW-1 and rows newY..newY+newH-1 left exposed after
    * scrollTo shifted the old frame, using the same tile, decoration and edge rules as drawTiles;
    * pixel offsets are measured from tile (x1, y1).
    */
   private static void drawScrolled(final Graphics g, final TileMap map, final GameSettings[] sprites,
                                    final int x1, final int y1, final int x2, final int y2,
                                    final int newX, final int newW, final int newY, final int newH) {
      int sx;
      int sy;

      // Redraw the strip of tiles exposed along the newly-scrolled edge.
      sx = newX;
      // px starts at the strip's pixel column inside the window; for example newX = 17 and x1 = 6
      // give 11 * gridWidth.
      for (int px = (newX - x1) * GameSettings.gridWidth; sx < newX + newW; sx++, px += GameSettings.gridWidth) {
         sy = y1;
         for (int py = 0; sy <= y2; sy++, py += GameSettings.gridHeight) {
            if (sx >= 0 && sy >= 0 && sx < map.cols && sy < map.rows) {
               final TargetSlots tile = map.cells[sx][sy];
               sprites[tile.eighthIndex].config.draw(g, px, py);
               final short dec = tile.sixthIndex;
               if (dec > -1) {
                  final MapState state;
                  (state = GameClient.decorations[dec]).layout.draw(g, px - state.halfWidth + GameSettings.halfWidth,
                                             py - state.originX + GameSettings.halfHeight);
               }
            } else {
               sprites[23].config.draw(g, px, py);  // index 23 = void tile
            }
         }
      }

      // Redraw edge overlays for the strip and the column before it.
      sx = newX - 1;
      // Starts one column left of the strip because that column's right-edge overlay is drawn
      // across the boundary into the strip; rows start at y1 - 1 for the same reason with
      // bottom-edge overlays.
      for (int px = (newX - x1) * GameSettings.gridWidth - GameSettings.gridWidth;
               sx < newX + newW; sx++, px += GameSettings.gridWidth) {
         sy = y1 - 1;
         for (int py = -GameSettings.gridHeight; sy <= y2; sy++, py += GameSettings.gridHeight) {
            if (sx >= 0 && sy >= 0 && sx < map.cols && sy < map.rows) {
               final TargetSlots tile = map.cells[sx][sy];
               SpriteSheet region;
               if (tile.secondIndex > -1) {
                  region = sprites[tile.secondIndex].tiles[tile.thirdIndex];
                  g.drawRegion(region.image, region.regionX, region.regionY, region.regionWidth, region.regionHeight, 0,
                               px + GameSettings.gridWidth - GameSettings.halfFirstWidth, py, 0);
               }
               if (tile.fourthIndex > -1) {
                  region = sprites[tile.fourthIndex].tiles[tile.fifthIndex];
                  g.drawRegion(region.image, region.regionX, region.regionY, region.regionWidth, region.regionHeight, 0,
                               px, py + GameSettings.gridHeight - GameSettings.halfFirstWidth, 0);
               }
            }
         }
      }

      // Columns already redrawn above are skipped in the row strip.
      sx = 0;
      sy = 0;
      if (newW > 0) {
         // sx and sy are reused as column skip counts: a left strip (newX == x1) skips its newW
         // leftmost columns, while a right strip trims newW columns off the right through lo, so
         // corner cells are drawn once.
         if (newX == x1) sx = newW; else sy = newW;
      }

      final int lo = x2 - sy;
      int sx2;
      int px;
      // In this pass px holds the vertical pixel and py the horizontal one, which is why the draw
      // calls pass (py, px).
      for (sy = newY, px = (newY - y1) * GameSettings.gridHeight; sy < newY + newH; sy++, px += GameSettings.gridHeight) {
         sx2 = x1 + sx;
         for (int py = sx * GameSettings.gridWidth; sx2 <= lo; sx2++, py += GameSettings.gridWidth) {
            if (sx2 >= 0 && sy >= 0 && sx2 < map.cols && sy < map.rows) {
               final TargetSlots tile = map.cells[sx2][sy];
               sprites[tile.eighthIndex].config.draw(g, py, px);
               final short dec = tile.sixthIndex;
               if (dec > -1) {
                  final MapState state;
                  (state = GameClient.decorations[dec]).layout.draw(g, py - state.halfWidth + GameSettings.halfWidth,
                                             px - state.originX + GameSettings.halfHeight);
               }
            } else {
               sprites[23].config.draw(g, py, px);
            }
         }
      }

      // Edge overlays for the row strip and the row above it.
      sx2 = newY - 1;
      // Here sx2 walks rows, sy is the vertical pixel, px walks columns and py is the horizontal
      // pixel.
      for (sy = (newY - y1) * GameSettings.gridHeight - GameSettings.gridHeight; sx2 < newY + newH; sx2++, sy += GameSettings.gridHeight) {
         px = x1 - 1 + sx;
         for (int py = sx * GameSettings.gridWidth - GameSettings.gridWidth; px <= lo; px++, py += GameSettings.gridWidth) {
            if (px >= 0 && sx2 >= 0 && px < map.cols && sx2 < map.rows) {
               final TargetSlots tile = map.cells[px][sx2];
               SpriteSheet region;
               if (tile.secondIndex > -1) {
                  region = sprites[tile.secondIndex].tiles[tile.thirdIndex];
                  g.drawRegion(region.image, region.regionX, region.regionY, region.regionWidth, region.regionHeight, 0,
                               py + GameSettings.gridWidth - GameSettings.halfFirstWidth, sy, 0);
               }
               if (tile.fourthIndex > -1) {
                  region = sprites[tile.fourthIndex].tiles[tile.fifthIndex];
                  g.drawRegion(region.image, region.regionX, region.regionY, region.regionWidth, region.regionHeight, 0,
                               py, sy + GameSettings.gridHeight - GameSettings.halfFirstWidth, 0);
               }
            }
         }
      }
   }

   /**
    * Covers the spare border too; passing false is the only way flags are cleared.
    */
   public final void markAll(boolean val) {
      for (int x = 0; x < this.cols + 2; x++)
         for (int y = 0; y < this.rows + 2; y++) {
            this.dirtyTiles[x][y] = val;
            this.dirtyEdges[x][y] = val;
         }
   }

   /**
    * Flags the cell and the edge overlays of itself, its left neighbour and its upper neighbour,
    * because those neighbours' right and bottom overlays are drawn over this cell; x and y must be
    * at least 1.
    */
   private void markCell(final int x, final int y) {
      this.dirtyTiles[x][y] = true;
      this.dirtyEdges[x - 1][y] = true;
      this.dirtyEdges[x][y]     = true;
      this.dirtyEdges[x][y - 1] = true;
   }

   /**
    * Flags visible cells whose base sprite index (eighthIndex) equals dec, so the next drawTiles
    * repaints just those; it does nothing while the clip is at the sentinel.
    */
   public final void markTiles(final int dec, final TileMap map) {
      if (this.clipLeft == 10000 && this.clipTop == 10000) return;

      int x, y;
      int v1 = this.clipLeft;
      int v2 = this.clipTop;
      // The range reaches one tile past clipRight/clipBottom and is clamped to the map, so the
      // largest flag index is cols + 1: with clipLeft 5 and cols 12, clipRight is 16, and x = 17
      // gives index 13, the last slot.
      int v3 = this.clipRight  + 1;
      int v4 = this.clipBottom + 1;

      // Lower bounds clamp to 0, and x - clipLeft + 1 stays at least 1, so markCell's x - 1 and y
      // - 1 stay in range.
      if (v1 < 0) v1 = 0;
      if (v2 < 0) v2 = 0;
      if (v3 >= map.cols) v3 = map.cols - 1;
      if (v4 >= map.rows) v4 = map.rows - 1;

      for (x = v1; x <= v3; x++)
         for (y = v2; y <= v4; y++)
            if (map.cells[x][y].eighthIndex == dec)
               this.markCell(x - this.clipLeft + 1, y - this.clipTop + 1);
   }

   /**
    * Same as markTiles, but matches the decoration index (sixthIndex).
    */
   public final void markOverlays(final int dec, final TileMap map) {
      if (this.clipLeft == 10000 && this.clipTop == 10000) return;

      int x, y;
      int v1 = this.clipLeft;
      int v2 = this.clipTop;
      int v3 = this.clipRight  + 1;
      int v4 = this.clipBottom + 1;

      if (v1 < 0) v1 = 0;
      if (v2 < 0) v2 = 0;
      if (v3 >= map.cols) v3 = map.cols - 1;
      if (v4 >= map.rows) v4 = map.rows - 1;

      for (x = v1; x <= v3; x++)
         for (y = v2; y <= v4; y++)
            if (map.cells[x][y].sixthIndex == dec)
               this.markCell(x - this.clipLeft + 1, y - this.clipTop + 1);
   }

   /**
    * Repaints only flagged cells of the window x1..x2, y1..y2 into g with tile (x1, y1) at pixel
    * (0, 0); flag index dx/dy is the tile offset plus one.
    */
   public final void drawTiles(final Graphics g, final TileMap map, final GameSettings[] sprites,
                          final int x1, final int y1, final int x2, final int y2) {
      int x, y, px, py, dx, dy;

      for (x = x1, px = 0, dx = 1; x <= x2; x++, px += GameSettings.gridWidth, dx++) {
         for (y = y1, py = 0, dy = 1; y <= y2; y++, py += GameSettings.gridHeight, dy++) {
            if (this.dirtyTiles[dx][dy]) {
               if (x >= 0 && y >= 0 && x < map.cols && y < map.rows) {
                  sprites[map.cells[x][y].eighthIndex].config.draw(g, px, py);
                  if (map.cells[x][y].sixthIndex > -1) {
                     final MapState state;
                     (state = GameClient.decorations[map.cells[x][y].sixthIndex]).layout.draw(g,
                           px - state.halfWidth + GameSettings.halfWidth,
                           py - state.originX    + GameSettings.halfHeight);
                  }
               } else {
                  // Cells outside the map get sprite 23, as in drawScrolled.
                  sprites[23].config.draw(g, px, py);
               }
            }
         }
      }

      // The overlay pass runs after all base tiles so overlays land on top, and it starts one tile
      // up and left (flag index 0) because those cells' overlays reach into the window.
      for (x = x1 - 1, px = -GameSettings.gridWidth, dx = 0; x <= x2; x++, px += GameSettings.gridWidth, dx++) {
         for (y = y1 - 1, py = -GameSettings.gridHeight, dy = 0; y <= y2; y++, py += GameSettings.gridHeight, dy++) {
            if (x >= 0 && y >= 0 && x < map.cols && y < map.rows && this.dirtyEdges[dx][dy]) {
               final TargetSlots tile = map.cells[x][y];
               SpriteSheet region;
               if (tile.secondIndex > -1) {
                  region = sprites[tile.secondIndex].tiles[tile.thirdIndex];
                  g.drawRegion(region.image, region.regionX, region.regionY, region.regionWidth, region.regionHeight, 0,
                               px + GameSettings.gridWidth - GameSettings.halfFirstWidth, py, 0);
               }
               if (tile.fourthIndex > -1) {
                  region = sprites[tile.fourthIndex].tiles[tile.fifthIndex];
                  g.drawRegion(region.image, region.regionX, region.regionY, region.regionWidth, region.regionHeight, 0,
                               px, py + GameSettings.gridHeight - GameSettings.halfFirstWidth, 0);
               }
            }
         }
      }
   }

   /**
    * Draws into whichever buffer is activeImage, the latest frame; it is skipped when
    * GameClient.sound is set or mode is 2.
    */
   public final void paintFrame(final TileMap map, final GameSettings[] sprites) {
      if (GameClient.sound || Settings.get().mode == 2) return;

      if (this.flipped) this.drawTiles(this.graphicsB, map, sprites, this.clipLeft, this.clipTop, this.clipRight, this.clipBottom);
      else              this.drawTiles(this.graphicsA, map, sprites, this.clipLeft, this.clipTop, this.clipRight, this.clipBottom);
   }

   /**
    * Sets the clip to cols by rows tiles starting at the tile holding the Rect's corner, without
    * drawing; x1 = 5 with cols = 12 gives clipRight 16.
    */
   public final void setClipAt(final Rect map) {
      final int x1 = (int)GameUtil.floorDiv((long)map.x, (long)GameSettings.gridWidth);
      final int y1 = (int)GameUtil.floorDiv((long)map.y, (long)GameSettings.gridHeight);
      final int x2 = x1 + this.cols - 1;
      final int y2 = y1 + this.rows - 1;
      this.clipLeft = x1; this.clipTop = y1;
      this.clipRight = x2; this.clipBottom = y2;
   }

   /**
    * Moves the window to the Rect: no work if it stays within the held range, a clip reset plus
    * paintFrame if it no longer overlaps, otherwise a shifted copy, a strip redraw and a buffer
    * swap.
    */
   public final void scrollTo(final Rect map, final TileMap tileMap, final GameSettings[] sprites) {
      if (GameClient.sound || Settings.get().mode == 2) return;

      final int x1 = (int)GameUtil.floorDiv((long)map.x, (long)GameSettings.gridWidth);
      final int y1 = (int)GameUtil.floorDiv((long)map.y, (long)GameSettings.gridHeight);
      final int x2 = x1 + this.cols - 1;
      final int y2 = y1 + this.rows - 1;

      if (x1 >= this.clipLeft && x2 <= this.clipRight && y1 >= this.clipTop && y2 <= this.clipBottom) return;

      // Nothing from the held range can be reused, so only the clip moves, and paintFrame draws
      // the cells whose flags are set.
      if (x2 < this.clipLeft || y2 < this.clipTop || x1 > this.clipRight || y1 > this.clipBottom) {
         this.clipLeft = x1; this.clipTop = y1;
         this.clipRight = x2; this.clipBottom = y2;
         this.paintFrame(tileMap, sprites);
         return;
      }

      final int dx   = x1 - this.clipLeft;
      final int dy   = y1 - this.clipTop;
      int ox1 = 0, oy1 = 0, ox2 = 0, oy2 = 0;

      // Copies the latest frame into the other buffer shifted by whole tiles; dx = 1 moves it one
      // gridWidth left, exposing the rightmost column.
      this.activeGraphics.drawRegion(this.activeImage, 0, 0,
                                      this.activeImage.getWidth(), this.activeImage.getHeight(),
                                      Sprite.TRANS_NONE, -dx * GameSettings.gridWidth, -dy * GameSettings.gridHeight,
                                      0);

      // ox1/oy1 count the exposed columns/rows and ox2/oy2 give the first exposed tile: moving
      // right from 5..16 to 6..17 gives ox1 = 1 and ox2 = 17, while moving left exposes columns
      // starting at x1.
      if (dx > 0)      { ox1 = dx; ox2 = x2 - (ox1 - 1); }
      else if (dx < 0) { ox1 = -dx; ox2 = x1; }
      else             { ox1 = 0; ox2 = x1; }

      if (dy > 0)      { oy1 = dy; oy2 = y2 - (oy1 - 1); }
      else if (dy < 0) { oy1 = -dy; oy2 = y1; }
      else             { oy1 = 0; oy2 = y1; }

      drawScrolled(this.activeGraphics, tileMap, sprites, x1, y1, x2, y2, ox2, ox1, oy2, oy1);

      // Swap so the buffer just composed becomes activeImage for the next copy and paint.
      this.flipped = !this.flipped;
      if (this.flipped) { this.activeGraphics = this.graphicsA; this.activeImage = this.bufferB; }
      else              { this.activeGraphics = this.graphicsB; this.activeImage = this.bufferA; }

      this.clipLeft = x1; this.clipTop = y1;
      this.clipRight = x2; this.clipBottom = y2;
   }
}
