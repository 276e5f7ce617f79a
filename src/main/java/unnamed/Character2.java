/*
 * Builds a character from 17 layered part slots, each naming an entry of Stage.stages whose sprite
 * for the given pose is drawn, plus an optional skill entry from GameClient.skills drawn beneath
 * the parts. A private offset pass sums the animated tileset shifts per slot, and drawing, pixel
 * hit-testing and extent measuring all use it, so the three agree on where each part sits. The
 * stream constructor, read and copy all end in init, which caches extents in bounds; this needs
 * Stage.stages and GameClient.skills loaded first. The no-argument constructor leaves bounds all
 * zero.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Character2
{
    /**
     * Index into GameClient.skills; any negative value means no skill, and every method then skips
     * the skill.
     */
    public byte skillIdx;
    /**
     * Each slot is an index into Stage.stages or negative for an empty slot; slot order is draw
     * order, so a higher slot paints over a lower one.
     */
    public short[] stageIds;
    /**
     * Extents from computeExtents: left of, right of, above and below the anchor, in pixels.
     */
    public int[] bounds;
    
    public Character2() {
        this.skillIdx = -1;
        this.stageIds = new short[17];
        this.bounds = new int[4];
        for (int i = 0; i < this.stageIds.length; ++i) {
            this.stageIds[i] = -1;
        }
    }
    
    public Character2(final DataInputStream dataInputStream) throws IOException {
        this.skillIdx = -1;
        this.stageIds = new short[17];
        this.bounds = new int[4];
        this.read(dataInputStream);
    }
    
    /**
     * The copy shares no arrays with this one; its bounds are recomputed by init rather than
     * copied.
     */
    public final Character2 copy() {
        final Character2 character2;
        (character2 = new Character2()).skillIdx = this.skillIdx;
        System.arraycopy(this.stageIds, 0, character2.stageIds, 0, 17);
        character2.init();
        return character2;
    }
    
    /**
     * Consumes exactly 35 bytes, one signed byte for the skill and then 17 big-endian shorts for
     * the slots; a short stream throws EOFException before init runs.
     */
    public final void read(final DataInputStream dataInputStream) throws IOException {
        this.skillIdx = dataInputStream.readByte();
        for (int i = 0; i < this.stageIds.length; ++i) {
            this.stageIds[i] = dataInputStream.readShort();
        }
        this.init();
    }
    
    private void init() {
        this.computeExtents((byte)0, Stage.SLOT_LOWER, true);
        // Bounds are measured for direction 0 in the lower-slot pose and leave the skill out, so
        // only the parts shape them.
        this.bounds = computeExtents((byte)0, Stage.SLOT_LOWER, false);
    }
    
    /**
     * Direction 0 returns the cached array itself, so a caller writing to it changes this
     * character's bounds; any other direction gets a fresh copy with left and right swapped to
     * match the mirrored drawing, e.g. {6, 14, 30, 2} becomes {14, 6, 30, 2}.
     */
    public final int[] getBounds(final int direction) {
        if (direction == 0) {
            return this.bounds;
        }
        final int[] array;
        System.arraycopy(this.bounds, 0, array = new int[this.bounds.length], 0, this.bounds.length);
        final int first = array[0];
        array[0] = array[1];
        array[1] = first;
        return array;
    }
    
    /**
     * Both horizontal extents take the larger of the two, giving a box symmetric about the anchor:
     * {6, 14, 30, 2} becomes {14, 14, 30, 2}.
     */
    public final int[] getExpandedBounds() {
        final int[] array;
        System.arraycopy(this.bounds, 0, array = new int[this.bounds.length], 0, this.bounds.length);
        final int max = Math.max(array[1], array[0]);
        array[0] = max;
        array[1] = max;
        return array;
    }
    
    /**
     * True only if every checked point is transparent in each drawn part, and in the skill sprite when
     * checkSkill is set and the skill's flag is on. Directions other than 0 and 1 skip the pixel
     * checks.
     */
    public final boolean isClearAt(final int x, final int y, final byte direction, final byte pose, final long time, final boolean animate, final boolean checkSkill, final int offsetY, final boolean includeFirst) {
        Prop skill;
        AnimSprite attack;
        // The skill sprite is tested with its centerX as horizontal pivot and getOffsetY as
        // vertical pivot, never flipped; a solid pixel there ends the test at once.
        if (this.skillIdx >= 0 && checkSkill && (skill = GameClient.skills[this.skillIdx]).active && !(attack = Assets.attacks[skill.sheetIndex]).checkPixel(attack.centerX + x, skill.getOffsetY() + y, time, animate, false)) {
            return false;
        }
        final short[][] offsets = computeOffsets(this.stageIds, pose, time, animate);
        // offsetY shifts every part down by the same amount, as drawOffset does, while the skill
        // check above ignores it.
        if (offsetY != 0) {
            for (int i = 0; i < offsets.length; ++i) {
                offsets[i][1] += (short)offsetY;
            }
        }
        // With includeFirst false slot 0 is never tested; empty slots and parts with no sprite for
        // this pose count as clear.
        for (int length = this.stageIds.length, j = includeFirst ? 0 : 1; j < length; ++j) {
            final short stageId;
            if ((stageId = this.stageIds[j]) < 0) {
                continue;
            }
            final Sprite img;
            if ((img = Stage.stages[stageId].sprites[pose]) == null) {
                continue;
            }
            // Picks the same frame drawParts picks for this time, so the test matches what is on
            // screen.
            final int computeFrame = AnimSprite.computeFrame(time, animate, img.columns, img.anchorX);
            switch (direction) {
                case 0: {
                    // Turns the point into frame-local pixels: anchorY is the horizontal pivot and
                    // hitX the vertical one, as in drawParts, and the part's shift is subtracted.
                    if (!img.isPixelTransparent(img.anchorY + x - offsets[j][0], img.hitX + y - offsets[j][1], computeFrame, false)) {
                        return false;
                    }
                    continue;
                }
                case 1: {
                    // For the mirrored drawing the column starts from frameWidth - anchorY, the
                    // mirrored pivot, and the last argument is true instead of false.
                    if (!img.isPixelTransparent(img.frameWidth - img.anchorY + x - offsets[j][0], img.hitX + y - offsets[j][1], computeFrame, true)) {
                        return false;
                    }
                    continue;
                }
            }
        }
        return true;
    }
    
    // Sums, per part slot, the animated offsets contributed by every stage's tileset.
    private static short[][] computeOffsets(final short[] parts, final byte pose, final long time, final boolean animate) {
        // Indexed by the part numbers in the tileset's frameTiles, so each must be below 17 or the
        // add throws ArrayIndexOutOfBoundsException.
        final short[][] offsets = new short[17][2];
        for (int i = 0; i < offsets.length; ++i) {
            offsets[i][0] = (offsets[i][1] = 0);
        }
        for (int j = 0; j < parts.length; ++j) {
            final short stageId;
            if ((stageId = parts[j]) < 0) {
                continue;
            }
            final Stage stage;
            if ((stage = Stage.stages[stageId]).tileset == null) {
                continue;
            }
            // Each animation track of the pose yields one (x, y) shift from its current frame,
            // applied to every part the track lists; a stage can move parts in slots other than
            // its own, e.g. (1, 0) and (2, -1) aimed at part 3 make (3, -1).
            for (int k = 0, length = stage.tileset.frameDurations[pose].length; k < length; ++k) {
                final short frame = AnimSprite.computeFrame(time, animate, stage.tileset.frameRects[pose][k].length, stage.tileset.frameDurations[pose][k]);
                final Offset offset = stage.tileset.frameRects[pose][k][frame];
                for (int m = 0, count = stage.tileset.frameTiles[pose][k].length; m < count; ++m) {
                    final byte part = stage.tileset.frameTiles[pose][k][m];
                    offsets[part][0] += offset.x;
                    offsets[part][1] += offset.y;
                }
            }
        }
        return offsets;
    }
    
    public final int[] getExtents(final byte direction, final byte pose) {
        return this.computeExtents(direction, pose, true);
    }
    
    /**
     * Results start from a floor of thirdWidth to each side, twoThirdsHeight above and 0 below;
     * parts can only widen them.
     */
    public final int[] computeExtents(final byte direction, final byte pose, final boolean includeSkill) {
        final int[] array;
        (array = new int[4])[0] = GameSettings.thirdWidth;
        array[1] = GameSettings.thirdWidth;
        array[2] = GameSettings.twoThirdsHeight;
        if (this.skillIdx >= 0 && includeSkill) {
            array[2] = Math.max(array[2], GameClient.skills[this.skillIdx].getOffsetY());
        }
        // Offsets are taken at the fixed time 0, so the extents do not change as the animation
        // runs.
        final short[][] computeOffsets = computeOffsets(this.stageIds, pose, 0L, true);
        for (int length = this.stageIds.length, i = 0; i < length; ++i) {
            final short stageId;
            if ((stageId = this.stageIds[i]) < 0) {
                continue;
            }
            final Sprite img;
            if ((img = Stage.stages[stageId].sprites[pose]) == null) {
                continue;
            }
            // Above the anchor is hitX minus the part's y shift; below is the rest of the frame
            // height plus that shift.
            array[2] = Math.max(array[2], img.hitX - computeOffsets[i][1]);
            array[3] = Math.max(array[3], img.frameHeight - img.hitX + computeOffsets[i][1]);
            switch (direction) {
                case 0: {
                    // For frameWidth 20, anchorY 8 and an x shift of 2, direction 0 gives left 6
                    // and right 14, and direction 1 gives left 14 and right 6; other directions
                    // update only the vertical extents.
                    array[0] = Math.max(array[0], img.anchorY - computeOffsets[i][0]);
                    array[1] = Math.max(array[1], img.frameWidth - img.anchorY + computeOffsets[i][0]);
                    continue;
                }
                case 1: {
                    array[0] = Math.max(array[0], img.frameWidth - img.anchorY + computeOffsets[i][0]);
                    array[1] = Math.max(array[1], img.anchorY - computeOffsets[i][0]);
                    continue;
                }
            }
        }
        return array;
    }
    
    public final void draw(final Graphics graphics, final int x, final int y, final byte direction, final byte pose, final long time, final boolean animate) {
        drawParts(graphics, this.stageIds, this.skillIdx, x, y, direction, pose, time, animate, (short)0, false);
    }
    
    public final void drawHighlighted(final Graphics graphics, final int x, final int y, final byte direction, final byte pose, final long time, final boolean animate, final boolean highlighted) {
        drawParts(graphics, this.stageIds, this.skillIdx, x, y, direction, pose, time, animate, (short)0, highlighted);
    }
    
    /**
     * offsetY moves only the parts; the skill and highlight stay at y.
     */
    public final void drawOffset(final Graphics graphics, final int x, final int y, final byte direction, final byte pose, final long time, final boolean animate, final short offsetY) {
        drawParts(graphics, this.stageIds, this.skillIdx, x, y, direction, pose, time, animate, offsetY, false);
    }
    
    private static void drawParts(final Graphics graphics, final short[] parts, final byte skillIndex, final int x, final int y, final byte direction, final byte pose, final long time, final boolean animate, final short offsetY, final boolean highlighted) {
        // The highlight goes first and the skill next, so both lie under the parts; both appear
        // for any direction, while parts appear only for directions 0 and 1.
        if (highlighted) {
            Assets.sprites[26].drawCentered(graphics, x, y, 0);
        }
        if (skillIndex >= 0) {
            GameClient.skills[skillIndex].draw(graphics, x, y);
        }
        final short[][] offsets = computeOffsets(parts, pose, time, animate);
        if (offsetY != 0) {
            for (int i = 0; i < offsets.length; ++i) {
                offsets[i][1] += (short)offsetY;
            }
        }
        for (int length = parts.length, j = 0; j < length; ++j) {
            final short stageId;
            if ((stageId = parts[j]) < 0) {
                continue;
            }
            final Sprite img;
            if ((img = Stage.stages[stageId].sprites[pose]) == null) {
                continue;
            }
            // Frames sit side by side in the sheet, so frame 2 of a 16-pixel-wide strip starting
            // at offsetX 0 is read from x 32.
            final int computeFrame = AnimSprite.computeFrame(time, animate, img.columns, img.anchorX);
            switch (direction) {
                case 0: {
                    graphics.drawRegion(img.image, img.offsetX + computeFrame * img.frameWidth, img.offsetY, img.frameWidth, img.frameHeight, 0, x - img.anchorY + offsets[j][0], y - img.hitX + offsets[j][1], 0);
                    continue;
                }
                case 1: {
                    // transform 2 draws the frame mirrored horizontally
                    graphics.drawRegion(img.image, img.offsetX + computeFrame * img.frameWidth, img.offsetY, img.frameWidth, img.frameHeight, 2, x - img.frameWidth + img.anchorY - offsets[j][0], y - img.hitX + offsets[j][1], 0);
                    continue;
                }
            }
        }
    }
}
