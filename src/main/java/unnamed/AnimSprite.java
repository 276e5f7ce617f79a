/*
 * Plays a horizontal strip of equal-width frames, taken either from a whole image loaded by path
 * or from a region of a SpriteSheet. update feeds delta time into elapsed and steps currentFrame
 * in frameDuration units, and the draw overloads cut frame f at sourceX + f * frameWidth. The
 * Stats-based methods keep progress in the caller's object instead (points as time, bonus as
 * frame, active as done), so one sprite can drive many independent animations. drawTimed and
 * checkPixel skip stored state and derive the frame from an absolute time through computeFrame.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class AnimSprite {

    public Image image;
    // sourceX, sourceY, width and height are used if this is a region over a SpriteSheet
    public int sourceX;
    public int sourceY;
    public int imageWidth;
    public int imageHeight;
    public int frameWidth;
    public int frameHeight;
    public int frameCount;
    /**
     * Time units per frame. It is a divisor in all frame math, so it must be positive.
     */
    public int frameDuration;
    // time counter
    public int elapsed;
    public int currentFrame;
    public boolean frameChanged;
    private String name = "";
    public int centerX, centerY;

    /**
     * Frame height is the full image height, and the frame count is however many whole frameWidth
     * columns fit across the image.
     */
    public AnimSprite(final int frameWidth, final int frameDuration, final String path) {
        try {
            image = Image.createImage(path);
        } catch (final Exception e) {
            e.printStackTrace();
        }

        this.frameWidth = frameWidth;
        this.frameHeight = image.getHeight();
        // Integer division drops any leftover columns; a 100 px strip with 32 px frames gives 3
        // frames.
        frameCount = image.getWidth() / frameWidth;
        this.frameDuration = frameDuration;
        // constructor common operations
        elapsed = 0;
        currentFrame = 0;
        frameChanged = false;

        sourceX = 0;
        sourceY = 0;
        imageWidth = image.getWidth();
        imageHeight = image.getHeight();

        centerX = this.frameWidth / 2;
        centerY = frameHeight / 2;
    }

    /**
     * Frame width is the region width split evenly, so a 96 px region with 3 frames gives 32 px
     * frames. The per-frame duration comes from the sheet's frameDataLength.
     */
    public AnimSprite(final SpriteSheet sheet) {
        image = sheet.image;
        name = sheet.imagePath;
        sourceX = sheet.regionX;
        sourceY = sheet.regionY;
        imageWidth = sheet.regionWidth;
        imageHeight = sheet.regionHeight;
        frameWidth = imageWidth / sheet.frameCount;
        frameHeight = imageHeight;
        frameCount = sheet.frameCount;
        frameDuration = sheet.frameDataLength;
        // constructor common operations
        elapsed = 0;
        currentFrame = 0;
        frameChanged = false;

        centerX = frameWidth / 2;
        centerY = frameHeight / 2;
    }

    /**
     * With frameDuration 100 and 3 frames, elapsed 250 gives frame 2. At elapsed 350, looping
     * gives 3 % 3 = 0, while non-looping holds the last frame, 2, because 350 >= 300.
     */
    public static short computeFrame(final long elapsed, final boolean loop, final int frameCounts, final int frameDuration) {
        return (short) (loop ? elapsed / frameDuration % frameCounts : elapsed >= frameCounts * frameDuration ? frameCounts - 1 : elapsed / frameDuration);
    }

    public final void update() {
        advance(GameUtil.deltaTime);
    }

    // Advance animation frame

    private void advance(final long elapsedTime) {
        try {
            frameChanged = false;

            elapsed += elapsedTime;
            while (elapsed >= frameDuration) {
                currentFrame++;
                frameChanged = true;

                if (currentFrame >= frameCount) {
                    currentFrame -= frameCount;
                }

                elapsed -= frameDuration;
            }
        } catch (final Exception e) {
            e.printStackTrace();
            throw new RuntimeException("Error in AnimSprite " + name);
        }
    }

    // Is the animation at a finished position?

    public final boolean isFinished(final int t) {
        // With 3 frames of 100, t = 300 counts as finished and t = 299 does not.
        if (t / frameDuration >= frameCount) return true;
        return false;
    }

    // Frame number at time t (ignoring loops)

    public final int frameIndexAt(final int t) {
        // The result is clamped into 0..frameCount-1, so a negative t gives 0 and a late t holds
        // the last frame.
        return Math.max(0, Math.min(t / frameDuration, frameCount - 1));
    }

    // Advance animation frame

    public final void advanceCursor(final Stats cursor, final int elapsedTime) {
        try {
            frameChanged = false;

            cursor.points += elapsedTime;
            while (cursor.points >= frameDuration) {
                cursor.bonus++;
                if (cursor.bonus >= frameCount) {
                    cursor.active = true;
                    cursor.bonus -= frameCount;
                }
                cursor.points -= frameDuration;
            }
        } catch (final Exception e) {
            e.printStackTrace();
            throw new RuntimeException("Error in AnimSprite " + name);
        }
    }

    /**
     * Time is still added while active, but frames stop moving. On reaching the end, bonus is
     * pinned to the last frame instead of wrapping.
     */
    public final void advanceClamped(final Stats cursor, final int elapsedTime) {
        try {
            cursor.points += elapsedTime;

            if (cursor.active) {
                return;
            }

            frameChanged = false;

            while (cursor.points >= frameDuration) {
                cursor.bonus++;
                if (cursor.bonus >= frameCount) {
                    cursor.active = true;
                    cursor.bonus = frameCount - 1;
                }
                cursor.points -= frameDuration;
            }

        } catch (final Exception e) {
            e.printStackTrace();
            throw new RuntimeException("Error in AnimSprite " + name);
        }
    }

    // Drawing the current frame

    public final void draw(final Graphics g, final int x, final int y) {
        // Clamping keeps the source rectangle inside the strip even if currentFrame was set too
        // high from outside.
        final int f = Math.min(frameCount - 1, currentFrame);
        try {
            // In MIDP Graphics an anchor of 0 is treated as TOP | LEFT, so (x, y) is the frame's
            // top-left corner.
            g.drawRegion(image, sourceX + f * frameWidth, sourceY, frameWidth, frameHeight, 0, x, y, 0);
        } catch (final Exception e) {
            e.printStackTrace();
            throw new RuntimeException("Error in AnimSprite " + name);
        }

    }

    public final void draw(final Graphics g, final int frame, final int x, final int y) {
        draw(g, frame, x, y, false);
    }

    public final void draw(final Graphics g, final int frame, final int x, final int y, final boolean transform) {
        final int f = Math.min(frameCount - 1, frame);
        try {
            // TRANS_MIRROR flips the frame horizontally, for example to face the other way.
            g.drawRegion(image, sourceX + f * frameWidth, sourceY, frameWidth, frameHeight, transform ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x, y,
                    0);
        } catch (final Exception e) {
            e.printStackTrace();
            throw new RuntimeException("Error in AnimSprite " + name);
        }

    }

    public final void drawAt(final Graphics g, final Stats cursor, final int x, final int y) {
        drawAt(g, cursor, x, y, false);
    }

    private void drawAt(final Graphics g, final Stats cursor, final int x, final int y, final boolean transform) {
        try {
            // The frame is read from the caller's cursor rather than from currentFrame.
            final int f = Math.min(frameCount - 1, cursor.bonus);
            // draws from a clip source an area of the specified size, setting it in the destination specified as anchor
            g.drawRegion(image, sourceX + f * frameWidth, sourceY, frameWidth, frameHeight, transform ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x, y,
                    0);

        } catch (final Exception e) {
            e.printStackTrace();
            throw new RuntimeException("Error in AnimSprite " + name);
        }
    }

    public final void drawTimed(final Graphics g, long elapsedTime, final boolean loop, final int x, final int y, final boolean transform) {
        try {
            // The frame depends only on the time passed in, so no update call is needed before
            // drawing.
            final short f = computeFrame(elapsedTime, loop, frameCount, frameDuration);
            // draws from a clip source an area of the specified size, setting it in the destination specified as anchor
            g.drawRegion(image, sourceX + f * frameWidth, sourceY, frameWidth, frameHeight, transform ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x, y,
                    0);
        } catch (final Exception e) {
            e.printStackTrace();
            throw new RuntimeException("Error in AnimSprite " + name);
        }
    }

    /**
     * Reads and clears the flag, so only the first caller after a frame step sees true.
     */
    public final boolean takeFrameChanged() {
        final boolean b = frameChanged;
        frameChanged = false;
        return b;
    }

    /**
     * pixelX and pixelY are local to the frame. Out-of-range coordinates, and any exception, both
     * report true.
     */
    public final boolean checkPixel(final int pixelX, final int pixelY, final long currentTime, final boolean loop, final boolean flip) {
        if (pixelX < 0 || pixelY < 0 || pixelX >= frameWidth || pixelY >= frameHeight) {
            return true;
        }

        try {
            short f = computeFrame(currentTime, loop, frameCount, frameDuration);

         Settings.getInstance();

         // When flip is set, the column is mirrored, so pixelX 0 in a 32 px frame samples column
         // 31.
         return Settings.isTransparentPixel(image, sourceX + f * frameWidth + (flip ? frameWidth - 1 - pixelX : pixelX), sourceY + pixelY);


        } catch (final Exception e) {
            e.printStackTrace();
        }
        return true;
    }

}
