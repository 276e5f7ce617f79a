/*
 * Holds a map as a cols×rows grid of cell slots and answers queries about it: which object is near
 * or under a pixel, whether a cell blocks movement, which map edge is open, and what to draw.
 * loadStage fills the grid from numbered stream sections. After stage 6 it places objects, spawn
 * blocks and extra entities and builds a preview image with 2×2 pixels per cell. Each entity sits
 * in two per-cell arrays at once: itemsA of the cell under its foot point (y plus height) and
 * itemsB of the cell of its anchor point (y), so every add or remove touches both and then
 * recomputes the foot cell's blocking flag. Tile edits go through recordAndSet and undoChanges,
 * while entity edits made with tracking are rolled back by commitPending.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {

    // Entity queued in movedEntities or addedEntities until commitPending runs
    private static final class PendingEntity {
        public Entity2 entity;

        PendingEntity(Entity2 entity) {
            this.entity = entity;
        }
    }

    /**
     * Takes cell coordinates, not pixels, and is true only inside 0..cols-1 by 0..rows-1.
     */
    private boolean isInBounds(int x, int y) {
        return x >= 0 && y >= 0 && x < cols && y < rows;
    }

    // Returns the object index, -2 if an object is in range but not available, -1 if none
    public final int findNearbyObject(int pixelX, int pixelY, boolean ignoreCooldown) {
        // Scans the 3×3 cells around the pixel's cell in NEIGHBOR_OFFSETS order and returns the
        // first object that is selectable and passes the time test. An object that is in range but
        // fails either test only sets the result to -2, and the scan goes on. With a grid width of
        // 24, pixelX 50 falls in column 2, so columns 1 to 3 are checked.
        int col = (int) GameUtil.floorDiv(pixelX, GameSettings.gridWidth);
        int row = (int) GameUtil.floorDiv(pixelY, GameSettings.gridHeight);
        int result = -1;

        for (int i = 0; i < NEIGHBOR_OFFSETS.length; i++) {
            int nx = col + NEIGHBOR_OFFSETS[i][0];
            int ny = row + NEIGHBOR_OFFSETS[i][1];
            if (!isInBounds(nx, ny)) continue;

            short idx = cells[nx][ny].seventhIndex;
            if (idx > -1) {
                MapObject obj = objects[idx];
                int dx = obj.pixelX - pixelX;
                int dy = obj.pixelY - pixelY;
                // This is a square test, not a circle: both axis distances must be strictly below
                // hitRadius, so a distance equal to the radius misses.
                if (Math.abs(dx) < obj.hitRadius && Math.abs(dy) < obj.hitRadius) {
                    // Unless ignoreCooldown is set, frameTime must be at least 10000 past the
                    // object's timestamp.
                    if (obj.isSelectable(this) && (ignoreCooldown || GameUtil.frameTime - obj.timestamp >= 10000L)) {
                        return idx;
                    }
                    result = -2;
                }
            }
        }

        return result;
    }

    /**
     * Returns the side of an open edge whose border cell holds the pixel: 2 for the first column,
     * 0 for the last column, 3 for the first row, 1 for the last row, or -1. The checks run in
     * that order, so a corner cell reports its column side when that edge is open and falls back
     * to its row side otherwise. Because the tests use <= and >=, cells beyond the map count as
     * the nearest border.
     */
    public final int getEdgeSide(int pixelX, int pixelY) {
        int col = (int) GameUtil.floorDiv(pixelX, GameSettings.gridWidth);
        int row = (int) GameUtil.floorDiv(pixelY, GameSettings.gridHeight);

        if (col <= 0 && edgeOpen[2]) return 2;
        if (col >= cols - 1 && edgeOpen[0]) return 0;
        if (row <= 0 && edgeOpen[3]) return 3;
        if (row >= rows - 1 && edgeOpen[1]) return 1;

        return -1;
    }

    /**
     * Unlike findNearbyObject there is no early return. All nine cells are tested and the last hit
     * in NEIGHBOR_OFFSETS order wins, so an object in a lower or further-right cell beats one
     * above or to the left. The result is -1 when nothing is hit, and skipMovable is only passed
     * on to isHit.
     */
    public final int findTouchingObject(int pixelX, int pixelY, boolean skipMovable) {
        int col = (int) GameUtil.floorDiv(pixelX, GameSettings.gridWidth);
        int row = (int) GameUtil.floorDiv(pixelY, GameSettings.gridHeight);
        short result = -1;

        for (int i = 0; i < NEIGHBOR_OFFSETS.length; i++) {
            int nx = col + NEIGHBOR_OFFSETS[i][0];
            int ny = row + NEIGHBOR_OFFSETS[i][1];
            if (!isInBounds(nx, ny)) continue;

            if (cells[nx][ny].seventhIndex > -1) {
                MapObject obj = objects[cells[nx][ny].seventhIndex];
                if (obj.isHit(pixelX, pixelY, skipMovable, this)) {
                    result = cells[nx][ny].seventhIndex;
                }
            }
        }

        return result;
    }

    /**
     * Matches entities by value (x, y, decoration, height), not by identity, and removes only the
     * first match. It returns a new array one shorter, or the same array unchanged when nothing
     * matches. Removing index 1 from three items copies item 0, then copies item 2 into slot 1.
     */
    private static Entity2[] removeEntity(Entity2[] arr, Entity2 target) {
        int index = -1;
        int length = arr.length;

        for (int i = 0; i < length; i++) {
            Entity2 e = arr[i];
            if (e.x == target.x && e.y == target.y
                && e.decoration == target.decoration
                && e.height == target.height) {
                index = i;
                break;
            }
        }

        if (index >= 0) {
            Entity2[] newArr = new Entity2[arr.length - 1];
            if (index > 0) System.arraycopy(arr, 0, newArr, 0, index);
            // newArr.length - index is the number of items behind the removed slot.
            if (newArr.length - index > 0) System.arraycopy(arr, index + 1, newArr, index, newArr.length - index);
            return newArr;
        } else {
            return arr;
        }
    }

    /**
     * A cell blocks when any of its foot entities has a visible decoration. It also blocks when
     * its land plot is blocking and none of those entities has an active decoration. So an active
     * decoration makes a blocking plot passable, while a visible one blocks even open ground. Only
     * itemsA is read.
     */
    private boolean isBlocked(int col, int row) {
        boolean hasVisible = false;
        boolean hasActive = false;

        Entity2[] entities = cells[col][row].itemsA;
        for (int i = 0; i < entities.length; i++) {
            Entity2 e = entities[i];
            if (e.decoration >= 0) {
                if (GameClient.decorations[e.decoration].visible) hasVisible = true;
                if (GameClient.decorations[e.decoration].active) hasActive = true;
            }
        }

        if ((GameClient.landPlots[cells[col][row].eighthIndex].blocking && !hasActive)
            || hasVisible) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Each entry is {col, row, decoration}. The cell's foot entities are cleared without tracking
     * and replaced by one entity at the cell centre with height 0. Setting seventhIndex to -1
     * afterwards detaches any object from the cell, so the object lookups skip it. The refresh and
     * the preview rebuild run once, after all entries.
     */
    public final void placeBlocks(int[][] positions) {
        for (int i = 0; i < positions.length; i++) {
            int col = positions[i][0];
            int row = positions[i][1];

            removeCellEntities(col, row);
            addEntity(new Entity2(
                (short) (col * GameSettings.gridWidth + GameSettings.gridWidth / 2),
                (short) (row * GameSettings.gridHeight + GameSettings.gridHeight / 2),
                (short) positions[i][2], (short) 0));

            cells[col][row].seventhIndex = -1;
        }

        Notifier.instance.refresh();
        rebuildImage();
    }

    /**
     * Adds the entities without tracking, then refreshes and rebuilds the preview once.
     */
    private void addEntities(Entity2[] items) {
        for (int i = 0; i < items.length; i++) {
            addEntity(items[i]);
        }

        Notifier.instance.refresh();
        rebuildImage();
    }

    /**
     * Works out the transition on the border with the right neighbour and on the border with the
     * cell below. Each cell starts with its own plot on all four sides, and applyNeighborTiles may
     * replace two of them. Of the two facing sides (side 1 here against side 3 of the right cell,
     * side 2 against side 0 of the lower cell), the tile whose plot has the smaller priority value
     * is stored together with the side it came from. Equal priorities store -1.
     */
    private void linkCells(int col, int row) {
        // Negative indices arrive from setCellTile's calls for the cells above and to the left.
        // The last column has no right neighbour.
        if (col >= 0 && col < cols - 1 && row >= 0) {
            short a = cells[col][row].eighthIndex;
            short b = cells[col + 1][row].eighthIndex;
            short[] sideA = {a, a, a, a};
            short[] sideB = {b, b, b, b};

            applyNeighborTiles(col, row, sideA);
            applyNeighborTiles(col + 1, row, sideB);

            if (GameClient.landPlots[sideA[1]].priority < GameClient.landPlots[sideB[3]].priority) {
                cells[col][row].secondIndex = sideA[1];
                cells[col][row].thirdIndex = 1;
            } else if (GameClient.landPlots[sideA[1]].priority > GameClient.landPlots[sideB[3]].priority) {
                cells[col][row].secondIndex = sideB[3];
                cells[col][row].thirdIndex = 3;
            } else {
                cells[col][row].secondIndex = -1;
            }
        }

        // The last row has no cell below it.
        if (row >= 0 && row < rows - 1 && col >= 0) {
            short top = cells[col][row].eighthIndex;
            short bot = cells[col][row + 1].eighthIndex;
            short[] tileA = {top, top, top, top};
            short[] tileB = {bot, bot, bot, bot};

            applyNeighborTiles(col, row, tileA);
            applyNeighborTiles(col, row + 1, tileB);

            if (GameClient.landPlots[tileA[2]].priority < GameClient.landPlots[tileB[0]].priority) {
                cells[col][row].fourthIndex = tileA[2];
                cells[col][row].fifthIndex = 2;
            } else if (GameClient.landPlots[tileA[2]].priority > GameClient.landPlots[tileB[0]].priority) {
                cells[col][row].fourthIndex = tileB[0];
                cells[col][row].fifthIndex = 0;
            } else {
                cells[col][row].fourthIndex = -1;
            }
        }
    }

    /**
     * A decoration with a non-negative mapId overrides two adjacent sides. mapId / 10 is the tile
     * and mapId % 10 picks the pair: 0 gives sides 0,1; 1 gives 1,2; 2 gives 2,3; 3 gives 3,0. For
     * example, mapId 53 puts tile 5 on sides 3 and 0. Remainders 4 to 9 change nothing.
     */
    private void applyNeighborTiles(int col, int row, short[] tiles) {
        if (cells[col][row].sixthIndex < 0) return;

        MapState ms = GameClient.decorations[cells[col][row].sixthIndex];
        if (ms.mapId < 0) return;

        switch (ms.mapId % 10) {
            case 0: tiles[0] = (short)(ms.mapId / 10); tiles[1] = (short)(ms.mapId / 10); break;
            case 1: tiles[1] = (short)(ms.mapId / 10); tiles[2] = (short)(ms.mapId / 10); break;
            case 2: tiles[2] = (short)(ms.mapId / 10); tiles[3] = (short)(ms.mapId / 10); break;
            case 3: tiles[3] = (short)(ms.mapId / 10); tiles[0] = (short)(ms.mapId / 10); break;
        }
    }

    /**
     * Only a real change relinks. Relinking this cell refreshes its right and bottom borders, the
     * cell above refreshes the top border, and the cell to the left refreshes the left border, so
     * all four transitions touching the cell are updated.
     */
    private void setCellTile(int col, int row, short tile) {
        if (cells[col][row].eighthIndex != tile) {
            cells[col][row].eighthIndex = tile;
            linkCells(col, row);
            linkCells(col, row - 1);
            linkCells(col - 1, row);
        }
    }

    /**
     * Replays undoLog newest first, so a cell changed several times gets its earliest saved tile
     * last. A cell set from 1 to 2 to 3 logs 1 and then 2, and the replay sets 2 and then 1. The
     * log is emptied afterwards, so a second call does nothing.
     */
    public final void undoChanges() {
        int size = undoLog.size();
        for (int i = size - 1; i >= 0; i--) {
            Cell c = (Cell) undoLog.elementAt(i);
            setCellTile(c.col, c.row, c.type);
        }
        undoLog.removeAllElements();
    }

    /**
     * The current tile must be logged before setCellTile overwrites it.
     */
    public final void recordAndSet(int col, int row, short tile) {
        undoLog.addElement(new Cell(this, col, row, cells[col][row].eighthIndex));
        setCellTile(col, row, tile);
    }

    /**
     * Rolls back tracked entity edits. Entities added with tracking are removed first. Then each
     * entity taken out by clearCellEntities has its foot cell cleared and is added back. All those
     * cells are cleared before any entity is re-added, so an entity restored earlier is not wiped
     * when two of them share a foot cell. The clearing does not track, so movedEntities does not
     * grow while it is being looped over.
     */
    public final void commitPending() {
        int size;
        size = addedEntities.size();
        for (int i = 0; i < size; i++) {
            removeEntityFromCell(((PendingEntity) addedEntities.elementAt(i)).entity);
        }

        size = movedEntities.size();
        for (int i = size - 1; i >= 0; i--) {
            PendingEntity pe = (PendingEntity) movedEntities.elementAt(i);
            // Uses the foot row (y plus height), the same cell addEntityTracked files itemsA
            // under.
            removeCellEntities(pe.entity.x / GameSettings.gridWidth, (pe.entity.y + pe.entity.height) / GameSettings.gridHeight);
        }
        for (int i = size - 1; i >= 0; i--) {
            addEntity(((PendingEntity) movedEntities.elementAt(i)).entity);
        }

        movedEntities.removeAllElements();
        addedEntities.removeAllElements();
    }

    /**
     * Untracked form, used by internal placement.
     */
    private void removeCellEntities(int col, int row) {
        takeCellEntities(col, row, false);
    }

    /**
     * Tracked form: the removed entities are queued in movedEntities so that commitPending can put
     * them back.
     */
    public final void clearCellEntities(int col, int row) {
        takeCellEntities(col, row, true);
    }

    /**
     * Empties the cell's foot list and removes each of those entities from the itemsB of its
     * anchor cell, then recomputes the blocking flag. An already empty cell returns at once and
     * its flag is left as it is.
     */
    private Entity2[] takeCellEntities(int col, int row, boolean saveForUndo) {
        Entity2[] items = cells[col][row].itemsA;
        if (items.length <= 0) return items;

        cells[col][row].itemsA = new Entity2[0];

        for (int i = 0; i < items.length; i++) {
            final Entity2 entity = items[i];
            if (saveForUndo) {
                movedEntities.addElement(new PendingEntity(entity));
            }

            // The anchor cell comes from y alone, without height.
            short tc = (short) (entity.x / GameSettings.gridWidth);
            short tr = (short) (entity.y / GameSettings.gridHeight);
            cells[tc][tr].itemsB = removeEntity(cells[tc][tr].itemsB, entity);
        }

        cells[col][row].active = isBlocked(col, row);
        return items;
    }

    private void addEntity(Entity2 x) {
        addEntityTracked(x, false);
    }

    /**
     * Appends the entity to itemsA of its foot cell and to itemsB of its anchor cell, each time
     * copying into an array one longer. With a grid height of 24, y 36 and height 20 give foot row
     * 56 / 24 = 2 and anchor row 36 / 24 = 1. Only the foot cell's flag is recomputed, because
     * isBlocked reads itemsA alone.
     */
    public final void addEntityTracked(Entity2 entity, boolean saveForUndo) {
        int col = entity.x / GameSettings.gridWidth;
        int row = (entity.y + entity.height) / GameSettings.gridHeight;
        Entity2[] items;

        items = cells[col][row].itemsA;
        Entity2[] newItems = new Entity2[items.length + 1];
        System.arraycopy(items, 0, newItems, 0, items.length);
        newItems[newItems.length - 1] = entity;
        cells[col][row].itemsA = newItems;
        cells[col][row].active = isBlocked(col, row);

        col = entity.x / GameSettings.gridWidth;
        row = entity.y / GameSettings.gridHeight;
        items = cells[col][row].itemsB;
        newItems = new Entity2[items.length + 1];
        System.arraycopy(items, 0, newItems, 0, items.length);
        newItems[newItems.length - 1] = entity;
        cells[col][row].itemsB = newItems;

        if (saveForUndo) {
            addedEntities.addElement(new PendingEntity(entity));
        }
    }

    /**
     * Mirrors addEntityTracked. Removal is by value, so the first equal entry goes, and it need
     * not be the same instance.
     */
    private void removeEntityFromCell(Entity2 entity) {
        int col = entity.x / GameSettings.gridWidth;
        int row = (entity.y + entity.height) / GameSettings.gridHeight;

        cells[col][row].itemsA = removeEntity(cells[col][row].itemsA, entity);
        cells[col][row].active = isBlocked(col, row);

        col = entity.x / GameSettings.gridWidth;
        row = entity.y / GameSettings.gridHeight;
        cells[col][row].itemsB = removeEntity(cells[col][row].itemsB, entity);
    }

    /**
     * Places a decoration at the centre of the cell. First it clears every entity whose foot lies
     * where the new entity's foot will fall, and height can move that cell down. With a grid
     * height of 24, row 3 and height 30 give (72 + 12 + 30) / 24 = 4.
     */
    public final void addEntityAt(int col, int row, int decoration, short height) {
        removeCellEntities(col, (row * GameSettings.gridHeight + GameSettings.gridHeight / 2 + height) / GameSettings.gridHeight);
        addEntity(new Entity2(
            (short) (col * GameSettings.gridWidth + GameSettings.gridWidth / 2),
            (short) (row * GameSettings.gridHeight + GameSettings.gridHeight / 2),
            (short) decoration, height));
    }


    /**
     * Registers each object in its cell and shows it by state. State 0 places its primary sprite
     * when it has one, and state 1 places its secondary sprite. State 2 clears the foot cell at
     * pixelY plus height and unregisters the object. Any other state is only registered.
     */
    private void indexObjects() {
        for (short i = 0; i < objects.length; i++) {
            cells[objects[i].tileX][objects[i].tileY].seventhIndex = i;

            if (objects[i].state == 0 && objects[i].spriteIndex > -1) {
                addEntityAt(objects[i].tileX, objects[i].tileY, objects[i].spriteIndex, objects[i].height);
            }

            if (objects[i].state == 1) {
                addEntityAt(objects[i].tileX, objects[i].tileY, objects[i].secondarySpriteIndex, objects[i].height);
            }

            if (objects[i].state == 2) {
                removeCellEntities(objects[i].tileX, (objects[i].pixelY + objects[i].height) / GameSettings.gridHeight);
                cells[objects[i].tileX][objects[i].tileY].seventhIndex = -1;
            }
        }
    }

    /**
     * Marks each label's cell with the label's index for updateVisibleCells. spawnCoords needs at
     * least as many positions as there are labels.
     */
    private void indexObjectCells() {
        for (short i = 0; i < sprites.length; i++) {
            cells[spawnCoords[0][i]][spawnCoords[1][i]].firstIndex = i;
        }
    }

    /**
     * Reads a count of UTF strings, each parsed with the chat font and laid out with width 72. It
     * then reads a separate count of int pairs into spawnCoords[0] and spawnCoords[1].
     */
    private void readSpriteTable(DataInputStream dis, Font2 font) throws IOException {
        sprites = null;
        int count = dis.readInt();
        TextLayout layout = new TextLayout();
        sprites = new TextLayout2[count];

        for (int i = 0; i < count; i++) {
            sprites[i] = new TextLayout2();
            layout.parse(dis.readUTF(), GameClient.chatFont);
            sprites[i].layout(layout, 72, 1, font);
        }

        count = dis.readInt();
        spawnCoords[0] = new int[count];
        spawnCoords[1] = new int[count];
        for (int i = 0; i < count; i++) {
            spawnCoords[0][i] = dis.readInt();
            spawnCoords[1][i] = dis.readInt();
        }
    }

    /**
     * Turns the rectangle into an inclusive cell range, clamps it into the map, and refills
     * visibleIds with the label indices found in it. Because the range is clamped rather than
     * rejected, a rectangle lying fully off the map still scans the nearest border cells.
     */
    public final void updateVisibleCells(Rect bounds) {
        int left = (int) GameUtil.floorDiv(bounds.x, GameSettings.gridWidth);
        int top = (int) GameUtil.floorDiv(bounds.y, GameSettings.gridHeight);
        int right = (int) GameUtil.floorDiv(bounds.x + bounds.width, GameSettings.gridWidth);
        int bottom = (int) GameUtil.floorDiv(bounds.y + bounds.height, GameSettings.gridHeight);

        if (left < 0) left = 0;
        if (left > cols - 1) left = cols - 1;
        if (top < 0) top = 0;
        if (top > rows - 1) top = rows - 1;
        if (right < 0) right = 0;
        if (right > cols - 1) right = cols - 1;
        if (bottom < 0) bottom = 0;
        if (bottom > rows - 1) bottom = rows - 1;

        visibleIds.removeAllElements();
        for (int x = left; x <= right; x++) {
            for (int y = top; y <= bottom; y++) {
                if (cells[x][y].firstIndex > -1) {
                    visibleIds.addElement(new Integer(cells[x][y].firstIndex));
                }
            }
        }
    }

    /**
     * Paints the labels found by the last updateVisibleCells call. The offsets centre a box of
     * width 72 on the cell horizontally and put its top 12 above the cell centre.
     */
    public final void drawSprites(Graphics g, Font2 font) {
        int size = visibleIds.size();
        int ox = GameSettings.gridWidth / 2 - 36;
        int oy = GameSettings.gridHeight / 2 - 12;
        for (int i = 0; i < size; i++) {
            int idx = ((Integer) visibleIds.elementAt(i)).intValue();
            sprites[idx].paint(g,
                spawnCoords[0][idx] * GameSettings.gridWidth + ox,
                spawnCoords[1][idx] * GameSettings.gridHeight + oy,
                72, 100, 0, 0, font);
        }
    }

    public final boolean isBlockedAtPixel(int pixelX, int pixelY) {
        return isBlockedTile((int) GameUtil.floorDiv(pixelX, GameSettings.gridWidth),
                             (int) GameUtil.floorDiv(pixelY, GameSettings.gridHeight));
    }

    /**
     * When an area is given, only the area's rectangle matters and the cells' contents are not
     * read.
     */
    public final boolean isBlockedForArea(int pixelX, int pixelY, Area area) {
        return isBlockedFor((int) GameUtil.floorDiv(pixelX, GameSettings.gridWidth),
                            (int) GameUtil.floorDiv(pixelY, GameSettings.gridHeight), area);
    }

    public final boolean isBlockedTile(int col, int row) {
        boolean result;
        return result = isBlockedFor(col, row, null);
    }

    /**
     * Area.size is static, so every area is tested against the same size. Without an area,
     * anything off the map counts as blocked, and otherwise the cell's cached active flag decides.
     */
    private boolean isBlockedFor(int col, int row, Area area) {
        if (area != null) {
            if (col < area.x || row < area.y || col >= area.x + Area.size[0]
                || row >= area.y + Area.size[1]) {
                return true;
            } else {
                return false;
            }
        }

        if (col < 0 || row < 0 || col >= cols || row >= rows || cells[col][row].active) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Allocates a new image on every call.
     */
    private void rebuildImage() {
        mapImage = Image.createImage(cols * 2, rows * 2);
        paintCells(mapImage.getGraphics());
    }

    /**
     * Each cell takes its land plot colour unless a decoration on one of its anchored entities has
     * a non-negative seed, which is used instead. If there are several, the last one in itemsB
     * wins.
     */
    private void paintCells(Graphics g) {
        for (int x = 0; x < cols; x++) {
            for (int y = 0; y < rows; y++) {
                Entity2[] items = cells[x][y].itemsB;
                int color = GameClient.landPlots[cells[x][y].eighthIndex].color;

                for (int i = 0; i < items.length; i++) {
                    Entity2 e = items[i];
                    if (e.decoration >= 0 && GameClient.decorations[e.decoration].seed >= 0) {
                        color = GameClient.decorations[e.decoration].seed;
                    }
                }

                g.setColor(color);
                g.fillRect(x * 2, y * 2, 2, 2);
            }
        }
    }

    /**
     * Does nothing when stage 4 made no PathFinder. The coordinates are passed on in the order
     * they were received, together with this map and the cell size.
     */
    public final void forwardToRenderer(Vector dest, short fromRow, short fromCol, short toRow, short toCol, short gridW, short gridH) {
        if (renderer == null) return;
        renderer.routePath(dest, this, fromRow, fromCol, toRow, toCol,
            (short) GameSettings.gridWidth, (short) GameSettings.gridHeight, gridW, gridH);
    }

    /**
     * Applies one numbered section of map data, and each section needs what earlier ones built.
     * Stage 2 must come before 3 and 4 (size and cells), 4 before 16, 18 and stage 6's
     * post-processing (objects), and 5 before 7 (enemy entities). Any exception is printed and
     * swallowed, and the early return then skips stage 6's post-processing.
     */
    public final void loadStage(Packet pkt, DataInputStream dis, Font2 font, int stage) {
        try {
            if (stage == 1) {
                // A new map drops the previous map's pending entity edits, tile undo entries and
                // visible labels.
                movedEntities.removeAllElements();
                addedEntities.removeAllElements();
                undoLog.removeAllElements();
                visibleIds.removeAllElements();

                layerCount = dis.readInt();
                timeoutMs = dis.readInt();
                shortTimeoutMs = dis.readInt();
                flags = dis.readInt();
                // Read and discarded so that the following fields stay aligned.
                dis.readInt();
                readSpriteTable(dis, font);

                for (int i = 0; i < edgeOpen.length; i++) {
                    edgeOpen[i] = dis.readBoolean();
                }
            }

            if (stage == 2) {
                cols = dis.readInt();
                rows = dis.readInt();
                pixelWidth = cols * GameSettings.gridWidth;
                pixelHeight = rows * GameSettings.gridHeight;

                // Reuses the existing cell objects, reset, when the size is unchanged.
                if (cells == null || cells.length != cols || cells[0].length != rows) {
                    cells = new TargetSlots[cols][];
                    for (int x = 0; x < cols; x++) {
                        cells[x] = new TargetSlots[rows];
                        for (int y = 0; y < rows; y++) {
                            cells[x][y] = new TargetSlots();
                        }
                    }
                } else {
                    for (int x = 0; x < cols; x++) {
                        for (int y = 0; y < rows; y++) {
                            cells[x][y].reset();
                        }
                    }
                }

                // Each grid is prefixed by an int and each column by another; both are discarded.
                // Cells arrive column by column.
                dis.readInt();
                for (int x = 0; x < cols; x++) {
                    dis.readInt();
                    for (int y = 0; y < rows; y++) {
                        cells[x][y].eighthIndex = dis.readShort();
                    }
                }

                dis.readInt();
                for (int x = 0; x < cols; x++) {
                    dis.readInt();
                    for (int y = 0; y < rows; y++) {
                        cells[x][y].sixthIndex = dis.readShort();
                    }
                }
            }

            if (stage == 3) {
                // Same layout as stage 2, with one more discarded int before each cell's pair of
                // shorts.
                dis.readInt();
                for (int x = 0; x < cols; x++) {
                    dis.readInt();
                    for (int y = 0; y < rows; y++) {
                        dis.readInt();
                        cells[x][y].secondIndex = dis.readShort();
                        cells[x][y].thirdIndex = dis.readShort();
                    }
                }

                dis.readInt();
                for (int x = 0; x < cols; x++) {
                    dis.readInt();
                    for (int y = 0; y < rows; y++) {
                        dis.readInt();
                        cells[x][y].fourthIndex = dis.readShort();
                        cells[x][y].fifthIndex = dis.readShort();
                    }
                }
            }

            if (stage == 4) {
                // These temporary lists gather entities by anchor cell while the foot lists are
                // read, and then become itemsB.
                Vector[][] grid = new Vector[cols][];
                for (int c = 0; c < cols; c++) {
                    grid[c] = new Vector[rows];
                }

                // Only layout mode 4 makes a new PathFinder. Otherwise the previous renderer, or
                // null, stays.
                switch (GameClient.layoutMode) {
                    case 4:
                        renderer = new PathFinder(cols, rows);
                        break;
                }

                int cells_x, cells_y;

                for (cells_x = 0; cells_x < cols; cells_x++) {
                    for (cells_y = 0; cells_y < rows; cells_y++) {
                        grid[cells_x][cells_y] = new Vector();
                    }
                }

                for (cells_x = 0; cells_x < cols; cells_x++) {
                    for (cells_y = 0; cells_y < rows; cells_y++) {
                        // Each cell gives a count, then four shorts per entity in the constructor
                        // order used elsewhere for x, y, decoration and height.
                        short len = dis.readShort();
                        cells[cells_x][cells_y].itemsA = new Entity2[len];

                        for (int j = 0; j < len; j++) {
                            cells[cells_x][cells_y].itemsA[j] = new Entity2(dis.readShort(), dis.readShort(), dis.readShort(), dis.readShort());
                            Entity2 e = cells[cells_x][cells_y].itemsA[j];
                            Vector v = grid[e.x / GameSettings.gridWidth][e.y / GameSettings.gridHeight];
                            v.addElement(e);
                        }

                        // The flag can be computed now, because isBlocked reads only this cell's
                        // itemsA.
                        cells[cells_x][cells_y].active = isBlocked(cells_x, cells_y);
                    }
                }

                for (cells_x = 0; cells_x < cols; cells_x++) {
                    for (cells_y = 0; cells_y < rows; cells_y++) {
                        cells[cells_x][cells_y].itemsB = new Entity2[grid[cells_x][cells_y].size()];
                        int len = cells[cells_x][cells_y].itemsB.length;

                        for (int j = 0; j < len; j++) {
                            cells[cells_x][cells_y].itemsB[j] = (Entity2) grid[cells_x][cells_y].elementAt(j);
                        }
                    }
                }

                // Each object is built with its index and then reads its own data.
                objects = null;
                objects = new MapObject[dis.readInt()];

                for (int i = 0; i < objects.length; i++) {
                    objects[i] = new MapObject(i);
                    objects[i].read(dis);
                }
            }

            // Overwrites the state of the first len objects, so stage 4 must have made at least
            // that many.
            if (stage == 16) {
                int len = dis.readInt();
                for (int i = 0; i < len; i++) {
                    objects[i].state = dis.readInt();
                }
            }

            if (stage == 5) {
                GameClient.enemyData.entities = null;
                GameClient.enemyData.entities = new Entity[dis.readInt()];

                for (int i = 0; i < GameClient.enemyData.entities.length; i++) {
                    GameClient.enemyData.entities[i] = new Entity();
                    GameClient.enemyData.entities[i].load(dis, true, true);
                }
            }

            if (stage == 6) {
                // This section reads from pkt.in, not dis. The spawn entries are {col, row,
                // decoration} triples, kept until the post-processing below hands them to
                // placeBlocks.
                pendingSpawns = new int[pkt.in.readInt()][];
                for (int i = 0; i < pendingSpawns.length; i++) {
                    pendingSpawns[i] = new int[3];
                    pendingSpawns[i][0] = pkt.in.readInt();
                    pendingSpawns[i][1] = pkt.in.readInt();
                    pendingSpawns[i][2] = pkt.in.readInt();
                }

                // The extra entities get height 0.
                pendingEntities = new Entity2[pkt.in.readShort()];
                for (int i = 0; i < pendingEntities.length; i++) {
                    pendingEntities[i] = new Entity2(pkt.in.readShort(), pkt.in.readShort(), pkt.in.readShort(), (short) 0);
                }

                mapName = pkt.in.readUTF();
                label = mapName; // quests and their rules name the map by label
                isLoaded = pkt.in.readBoolean();
                hasBorder = pkt.in.readBoolean();
                isDirty = pkt.in.readBoolean();
            }

            if (stage == 7) {
                int received;
                // A count mismatch reports a fatal error, but reading still goes on with the
                // existing entity count.
                if ((received = dis.readInt()) != GameClient.enemyData.entities.length) {
                    GameClient.showFatalError("Ошибка на этапе 7.2");
                }

                for (int i = 0; i < GameClient.enemyData.entities.length; i++) {
                    GameClient.enemyData.entities[i].id = dis.readInt();
                    GameClient.enemyData.entities[i].enabled = dis.readBoolean();
                    GameClient.enemyData.entities[i].level = dis.readInt();
                    GameClient.enemyData.entities[i].locked = dis.readBoolean();
                    GameClient.enemyData.entities[i].setPosition(dis.readInt(), dis.readInt());
                }
            }

            if (stage == 18) {
                zones = new TriggerGroup[dis.readShort()];
                int[] dataIndices = new int[zones.length];

                // Maps each type-409 object's linkIndex to the object's position; a zone with no
                // such object gets 0. A linkIndex outside the zone count throws, and the catch
                // below swallows it.
                for (int i = 0; i < objects.length; i++) {
                    if (objects[i].type == 409) {
                        dataIndices[objects[i].linkIndex] = i;
                    }
                }

                for (int i = 0; i < zones.length; i++) {
                    zones[i] = new TriggerGroup(dis, dataIndices[i]);
                }
                hasQuestMarks = zones.length > 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // Runs only when stage 6 was read without error. indexObjects must come before
        // placeBlocks, so that the spawn blocks clear their cells' object index last.
        // pendingSpawns is dropped once it has been applied.
        if (stage == 6) {
            GameClient.enemyData.initGrid(this);
            GameClient.enemyData.rebuildAll();
            indexObjectCells();
            indexObjects();
            placeBlocks(pendingSpawns);
            addEntities(pendingEntities);
            pendingSpawns = (int[][]) null;
            rebuildImage();
        }
    }


    /**
     * Widens the view by the largest decoration extents, so decorations anchored outside it but
     * reaching into it are still collected. Cells are visited row by row. Each anchored entity
     * with a decoration goes in as a pooled item sorted by y plus height plus the decoration's
     * originY, and each registered object adds its drawables.
     */
    public final void collectRenderItems(Rect bounds, SortedNodeList list) {
        int left = (int) GameUtil.floorDiv(bounds.x - GameClient.maxDecorHeight, GameSettings.gridWidth);
        int top = (int) GameUtil.floorDiv(bounds.y - GameClient.maxDecorWidth, GameSettings.gridHeight);
        int right = (int) GameUtil.floorDiv(bounds.x + bounds.width + GameClient.maxDecorDepth, GameSettings.gridWidth);
        int bottom = (int) GameUtil.floorDiv(bounds.y + bounds.height + GameClient.maxDecorX, GameSettings.gridHeight);

        if (left < 0) left = 0;
        if (left > cols - 1) left = cols - 1;
        if (top < 0) top = 0;
        if (top > rows - 1) top = rows - 1;
        if (right < 0) right = 0;
        if (right > cols - 1) right = cols - 1;
        if (bottom < 0) bottom = 0;
        if (bottom > rows - 1) bottom = rows - 1;

        for (int y = top; y <= bottom; y++) {
            for (int x = left; x <= right; x++) {
                Entity2[] items = cells[x][y].itemsB;
                for (int i = 0; i < items.length; i++) {
                    Entity2 e = items[i];
                    if (e.decoration >= 0) {
                        list.insertSorted(
                            SpritePoolItem.obtain(
                                e.x, e.y,
                                (short) (e.y + e.height + GameClient.decorations[e.decoration].originY),
                                e.decoration
                            )
                        );
                    }
                }

                short k;
                if ((k = cells[x][y].seventhIndex) >= 0) {
                    Effect[] obj = objects[k].getDrawables(this);
                    if (obj != null) {
                        for (int j = 0; j < obj.length; j++) {
                            list.insertSorted(obj[j]);
                        }
                    }
                }
            }
        }
    }

    /**
     * Needs the zones from stage 18; each zone is given its own index.
     */
    public final void updateZones(Strategy strategy, GameState state) {
        for (int i = 0; i < zones.length; i++) {
            zones[i].updateStatus(this, i, strategy, state);
        }
    }

    /**
     * Short-typed form of isBlockedTile.
     */
    public final boolean isBlockedCell(short col, short row) {
        return isBlockedTile(col, row);
    }

    /**
     * Short-typed form of isBlockedAtPixel.
     */
    public final boolean isBlockedAtPixelCell(short pixelX, short pixelY) {
        return isBlockedAtPixel(pixelX, pixelY);
    }

    public int cols, rows;
    public int pixelWidth, pixelHeight;
    /**
     * Indexed [col][row]. In each cell, eighthIndex is the land plot and sixthIndex a decoration.
     * secondIndex/thirdIndex hold the transition on the right border with its side, and
     * fourthIndex/fifthIndex the one on the lower border. seventhIndex is the object, firstIndex a
     * label, and active the cached blocking flag.
     */
    public TargetSlots[][] cells;
    /**
     * Entities removed by clearCellEntities, waiting for commitPending.
     */
    private Vector movedEntities = new Vector();
    /**
     * Entities added with tracking, waiting for commitPending.
     */
    private Vector addedEntities = new Vector();
    /**
     * One entry per tile change, holding the cell's earlier tile, oldest first.
     */
    public Vector undoLog = new Vector();
    public TextLayout2[] sprites;
    /**
     * Read as pairs: spawnCoords[0] holds columns and spawnCoords[1] rows.
     */
    public int[][] spawnCoords = new int[2][];
    public Vector visibleIds = new Vector();
    public MapObject[] objects;
    public int layerCount = 1;
    public int timeoutMs = 30000;
    public int shortTimeoutMs = 3000;
    public int flags;
    /**
     * Indexed by the side numbers that getEdgeSide returns.
     */
    public boolean[] edgeOpen = new boolean[4];
    public String label;
    /**
     * Non-null only between stage 6's read and its post-processing.
     */
    private int[][] pendingSpawns;
    private Entity2[] pendingEntities;
    public String mapName;
    public String dataVersion;
    public boolean hasBorder;
    public boolean isLoaded;
    public boolean isDirty;
    /** Set when section 18 brought quest trigger zones, whose targets the player marks on this map. */
    public boolean hasQuestMarks;
    public Image mapImage;
    public TriggerGroup[] zones;
    /**
     * Null unless stage 4 ran in layout mode 4.
     */
    public PathFinder renderer = null;
    /**
     * Nine offsets including the centre, ordered row above, same row, row below, each left to
     * right. findTouchingObject's last-hit rule depends on this order.
     */
    public static final int[][] NEIGHBOR_OFFSETS = {{-1,-1},{0,-1},{1,-1},{-1,0},{0,0},{1,0},{-1,1},{0,1},{1,1}};

}
