/*
 * Reads a table of animation sets from a DataInputStream into the static sets array. loadAll reads
 * a short set count. For each set it shows a progress message on the loading screen, then reads
 * three layers in a fixed order (lower, upper, extra), using the Stage slot constants as indexes.
 * Each layer is a byte frame count followed by that many frames. Each frame is a byte-counted tile
 * list, a short duration and a byte-counted list of short x/y offset pairs.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/// Animation sequences loaded from a stream. For each of three layers,
/// every frame holds a tile-index array, a duration and a list of offsets.
public final class AnimationSet {
    /**
     * Assigned before any set is read, so if a read throws partway the array keeps null entries
     * for the sets not yet loaded.
     */
    public static AnimationSet[] sets;

    public byte[][][] frameTiles;
    public short[][] frameDurations;
    public Offset[][][] frameRects;

    public AnimationSet() {
        // Each outer array has three slots, one per layer; readLayer later fills each slot with
        // arrays sized to that layer's frame count.
        this.frameTiles = new byte[3][][];
        this.frameDurations = new short[3][];
        this.frameRects = new Offset[3][][];
    }

    private void readLayers(DataInputStream ds) throws IOException {
        readLayer(ds, Stage.SLOT_LOWER);
        readLayer(ds, Stage.SLOT_UPPER);
        readLayer(ds, Stage.SLOT_EXTRA);
    }

    private void readLayer(DataInputStream ds, byte layerIndex) throws IOException {
        int frameCount = readCount(ds);
        this.frameTiles[layerIndex] = new byte[frameCount][];
        this.frameDurations[layerIndex] = new short[frameCount];
        this.frameRects[layerIndex] = new Offset[frameCount][];
        readFrames(ds, this.frameTiles[layerIndex],
            this.frameDurations[layerIndex],
            this.frameRects[layerIndex]);
    }

    private static void readFrames(DataInputStream ds,
            byte[][] tiles, short[] durations,
            Offset[][] rects) throws IOException {
        for (int i = 0; i < tiles.length; i++) {
            int tileCount = readCount(ds);
            tiles[i] = new byte[tileCount];
            for (int j = 0; j < tileCount; j++) {
                tiles[i][j] = ds.readByte();
            }
            durations[i] = ds.readShort();
            int rectCount = readCount(ds);
            rects[i] = new Offset[rectCount];
            for (int j = 0; j < rectCount; j++) {
                rects[i][j] = new Offset(ds.readShort(), ds.readShort());
            }
        }
    }

    private static int readCount(DataInputStream ds) throws IOException {
        // readByte is signed, so a count above 127 in the data comes back negative and is rejected
        // here; valid counts range from 0 to 127.
        int n = ds.readByte();
        if (n < 0) {
            throw new IOException("negative count: " + n);
        }
        return n;
    }

    public static void loadAll(DataInputStream ds) throws IOException {
        int count = ds.readShort();
        if (count < 0) {
            throw new IOException("negative count: " + count);
        }
        sets = new AnimationSet[count];
        for (int i = 0; i < sets.length; i++) {
            GameClient.loadingScreen.showText(new StringBuffer()
                .append("\u041f\u0440\u043e\u0433\u0440\u0430\u043c\u043c\u043d\u0430\u044f \u0430\u043d\u0438\u043c\u0430\u0446\u0438\u044f ")
                .append(i + 1).append("/").append(sets.length).toString());
            AnimationSet set = new AnimationSet();
            sets[i] = set;
            set.readLayers(ds);
        }
    }
}
