package unnamed;

import static org.junit.Assert.*;

import java.io.*;
import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.EmulatorContext;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;

/**
 * The world's rules through its own readers, fed map sections and sprite streams. On the map '.' is
 * land, '~' water (blocking land), '#' a rock (visible decoration), '=' a bridge (active, on water).
 */
public class WorldRulesTest {

    /**
     * Read once when the class loads, while gridWidth is 36. The land-tile test resets gridWidth
     * to this value.
     */
    private static final int T = GameSettings.gridWidth; // square tiles, 36 px
    /**
     * JUnit creates a new instance for each test, so each test starts with empty bytes.
     */
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(bytes);
    /**
     * MAP[y].charAt(x): rows are y and columns are x, four rows of six.
     */
    private static final String[] MAP = {"..#.~.", "..#.~.", "..~.~.", "..=.~."}; // rows, top first

    @BeforeClass
    public static void setUpDeviceAndLands() throws Exception {
        // lcdui images need a device, set up as MicroEmulator's headless host does
        Field context = Headless.class.getDeclaredField("context");
        context.setAccessible(true);
        DeviceFactory.setDevice(DeviceImpl.create((EmulatorContext) context.get(new Headless()),
                WorldRulesTest.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
        // Land plot 0 is open and plot 1 blocks. loadMap gives both water and bridge plot 1.
        GameClient.landPlots = new GameSettings[] {new GameSettings(), new GameSettings()};
        GameClient.landPlots[1].blocking = true;
        // Decoration 0 ('#') is visible, and decoration 1 ('=') is active. The tests expect the
        // rock to block and the bridge to clear the water under it.
        GameClient.decorations = new MapState[] {new MapState(), new MapState()};
        GameClient.decorations[0].visible = true;
        GameClient.decorations[1].active = true;
        GameClient.layoutMode = 4; // the mode that routes taps through the path finder
    }

    @AfterClass
    public static void restoreTheClient() {
        // Puts back the client's static state for other test classes.
        GameClient.layoutMode = 1;
        GameClient.landPlots = null;
        GameClient.decorations = null;
    }

    @Test
    public void aLoadedMapBlocksWaterRocksAndItsOutsideButNotBridges() throws Exception {
        TileMap map = loadMap();
        // 6 columns × 36 = 216 px.
        assertEquals(6 * T, map.pixelWidth);
        // (2, 0) is a rock, (2, 2) water, (2, 3) the bridge, and (-1, 0) lies outside the map.
        assertTrue(map.isBlockedTile(2, 0));
        assertTrue(map.isBlockedTile(2, 2));
        assertFalse(map.isBlockedTile(2, 3));
        assertTrue(map.isBlockedTile(-1, 0));
    }

    @Test
    public void aRouteGoesRoundBlockedTilesOrStopsAtTheNearestReachableCell() throws Exception {
        TileMap map = loadMap();
        // Row 0 has a rock in column 2, so the route must go round it.
        short[] end = route(map, T / 2, T / 2, 3 * T + T / 2, T / 2);
        assertEquals(3 * T + T / 2, end[0]);
        assertEquals(T / 2, end[1]);
        // cell (5, 1) lies behind the water: the route ends in cell (3, 1), its box clear of the water
        end = route(map, T / 2, T / 2, 5 * T + T / 2, T + T / 2);
        // 4 × 36 − 6 − 1 = 137: the box's right edge at 143 stays short of the water at 144.
        assertEquals(4 * T - 6 - 1, end[0]);
        assertEquals(T + T / 2, end[1]);
    }

    @Test
    public void aServerMoveWalksACreatureToItsTargetAndABlockedTileStopsIt() throws Exception {
        TileMap map = loadMap();
        out.writeInt(2); // section 6: creatures standing at their one waypoint (x, y, wait, bubble)
        for (int i = 0; i < 2; i++) {
            // Creature 0 starts at (18, 126), cell (0, 3); creature 1 at (54, 54), cell (1, 1).
            put(out, "creature", "", "", 1, T / 2 + i * T, 3 * T + T / 2 - i * 2 * T, 0, 0, false, "", false);
            put(out, true, 1, 0, 0, 10, 0, 1, 0, 0, false, 0); // route 1 stands, speed 10 ms a step
        }
        map.loadStage(null, sent(), null, 5);
        Entity overBridge = GameClient.enemyData.entities[0];
        Entity intoRock = GameClient.enemyData.entities[1];
        overBridge.setTarget(3 * T + T / 2, 3 * T + T / 2);
        intoRock.setTarget(3 * T + T / 2, T + T / 2);
        Rect view = new Rect(0, 0, 200, 250, 0, 0, map.pixelWidth, map.pixelHeight, 700);
        // 30 frames of 100 ms at 10 ms a step are plenty for either walk.
        GameUtil.deltaTime = 100L;
        for (int frame = 0; frame < 30; frame++) {
            assertFalse(overBridge.update(view, Strategy.instance, map));
            intoRock.update(view, Strategy.instance, map);
        }
        assertEquals(3 * T + T / 2, overBridge.x);
        assertEquals(3 * T + T / 2, overBridge.y);
        assertFalse(overBridge.isMoving);
        // its box, from x - 5 to x + 5, stops at the rock's edge
        assertEquals(2 * T - 6, intoRock.x);
    }

    @Test
    public void theCameraKeepsToTheMapWhenPlacedOrGlidingAndCentresOnASmallerMap() {
        // as GameClient sets the field's camera on entering a 1000 x 200 map (no margins)
        Rect camera = new Rect(0, 0, 200, 250, 0, 0, 1, 1, 700);
        camera.setBounds(0, 0, 1000, 200);
        camera.setPosition(30, 100);
        // x = 30 − 100 is below 0, so it is held at the left edge.
        assertEquals(0, camera.x);
        // The map is 200 high and the view 250, so it is centred: (200 − 250) / 2 = −25.
        assertEquals(-25, camera.y);
        GameUtil.deltaTime = 350L; // half of the 700 ms glide
        camera.animateTo(300, 100);
        camera.update();
        assertEquals(200, camera.targetX);
        camera.update();
        assertEquals(300, camera.targetX);
        // once arrived, a new target is taken at once, and the edge still holds
        camera.animateTo(990, 100);
        camera.update();
        // 990 is past the right limit of 1000 − 200 = 800.
        assertEquals(800, camera.x);
    }

    @Test
    public void anOffScreenMarkIsPinnedToTheCameraEdgeWithAnAnchorFacingInward() {
        Rect camera = new Rect(100, 100, 200, 250, 0, 0, 1000, 1000, 700);
        int[] mark = new int[3];
        // Inside the view: false, and the mark is relative to the view, (150 − 100, 200 − 100).
        assertFalse(camera.clampToBounds(150, 200, mark));
        assertArrayEquals(new int[] {50, 100, Graphics.HCENTER | Graphics.VCENTER}, mark);
        assertTrue(camera.clampToBounds(20, 200, mark));
        assertArrayEquals(new int[] {0, 100, Graphics.LEFT | Graphics.VCENTER}, mark);
        assertTrue(camera.clampToBounds(400, 400, mark));
        // The last pixel of a 200 × 250 view.
        assertArrayEquals(new int[] {199, 249, Graphics.RIGHT | Graphics.BOTTOM}, mark);
    }

    @Test
    public void aLandTileFromItsStreamSetsTheGridAndLoopsItsFrames() throws Exception {
        ImageCache.images.put("land", Image.createImage(80, 60));
        for (int sheet = 0; sheet < 5; sheet++) { // the tile, then its four edges
            put(out, "land", 0, 0, 80, sheet == 0 ? 30 : 20, 2, 150, 0);
        }
        put(out, true, 3, 0x336699);
        GameSettings land = new GameSettings(sent());
        // Read before the reset: the stream set the grid to 40 × 30.
        int[] grid = {GameSettings.gridWidth, GameSettings.gridHeight};
        // Resets the grid to 36 px, since the test order is not fixed.
        GameSettings.gridWidth = GameSettings.gridHeight = T;
        assertArrayEquals(new int[] {40, 30}, grid);
        assertTrue(land.blocking);
        assertEquals(0x336699, land.color);
        // 350 = 2 × 150 + 50: the loop wraps to frame 0 with 50 ms over, and 100 ms more passes
        // 150.
        GameUtil.deltaTime = 350L; // two frames of 150 ms: round to frame 0, 50 ms over
        land.config.update();
        assertEquals(0, land.config.currentFrame);
        GameUtil.deltaTime = 100L;
        land.config.update();
        assertEquals(1, land.config.currentFrame);
    }

    @Test
    public void bodiesAreReadBackToBackAndARegionOutsideItsImageFailsTheRead() throws Exception {
        ImageCache.images.put("body", Image.createImage(64, 32));
        put(out, "a", true, "body", 0, 0, 64, 32, 4, 100, 4, 3, -7, 1, 2); // frame data: x, y, right, left
        put(out, "b", false, "body", 32, 0, 32, 16, 2, 100, 4, 5, 6, 7, 8);
        DataInputStream in = sent();
        FrameInfo first = new FrameInfo(in);
        assertEquals(-7, first.offsetY);
        assertEquals(-8, first.paddingTop);
        assertEquals(7, new FrameInfo(in).paddingRight);
        // Both bodies consume the stream exactly.
        assertEquals(0, in.available());
        bytes.reset();
        // 40 + 32 = 72 overruns the 64 px image.
        put(out, "body", 40, 0, 32, 16, 2, 100, 0);
        try {
            new SpriteSheet(sent());
            fail("a region past the image's right edge was read");
        } catch (IOException expected) {
            // the sheet names its image and the width that does not fit
        }
    }

    /** Routes a 12 x 12 box as a tap on the map does; every leg is straight or diagonal and clear. */
    private static short[] route(TileMap map, int fromX, int fromY, int toX, int toY) {
        Vector route = new Vector();
        map.forwardToRenderer(route, (short) fromX, (short) fromY, (short) toX, (short) toY, (short) 12, (short) 12);
        for (int i = 0; i < route.size(); i++) {
            short[] point = (short[]) route.elementAt(i);
            int dx = point[0] - fromX, dy = point[1] - fromY;
            assertTrue("leg " + i + " bends", dx == 0 || dy == 0 || Math.abs(dx) == Math.abs(dy));
            // Every pixel of the leg, both ends included, with the 12 × 12 box's corners at ±6.
            for (int step = Math.max(Math.abs(dx), Math.abs(dy)); step >= 0; step--) {
                int x = point[0] - step * Integer.signum(dx), y = point[1] - step * Integer.signum(dy);
                assertFalse("leg " + i + " crosses a blocked tile at " + x + "," + y, map.isBlockedAtPixel(x - 6, y - 6)
                        || map.isBlockedAtPixel(x + 6, y - 6) || map.isBlockedAtPixel(x - 6, y + 6) || map.isBlockedAtPixel(x + 6, y + 6));
            }
            // Each leg starts where the last one ended.
            fromX = point[0];
            fromY = point[1];
        }
        // Throws if the route is empty.
        return (short[]) route.lastElement();
    }

    /** Sections 3 (size, land layer, decoration-tile layer) and 5 (each cell's decorations, objects). */
    private TileMap loadMap() throws IOException {
        // 6 columns, 4 rows.
        put(out, 6, 4);
        for (int layer = 0; layer < 2; layer++) {
            out.writeInt(6);
            for (int x = 0; x < 6; x++) {
                out.writeInt(4);
                for (int y = 0; y < 4; y++) {
                    // Water and bridge both get blocking plot 1; the decoration-tile layer is all
                    // −1.
                    out.writeShort(layer == 1 ? -1 : "~=".indexOf(MAP[y].charAt(x)) >= 0 ? 1 : 0);
                }
            }
        }
        for (int x = 0; x < 6; x++) {
            for (int y = 0; y < 4; y++) {
                // '#' gives decoration 0 and '=' decoration 1, matching the decorations array.
                int decoration = "#=".indexOf(MAP[y].charAt(x));
                out.writeShort(decoration < 0 ? 0 : 1);
                if (decoration >= 0) { // x, y, decoration, height
                    put(out, (short) (x * T + T / 2), (short) (y * T + T / 2), (short) decoration, (short) 0);
                }
            }
        }
        // No objects.
        out.writeInt(0);
        DataInputStream in = sent();
        // The stream already holds its own copy, so tests can write fresh data after this.
        bytes.reset();
        TileMap map = new TileMap();
        map.loadStage(null, in, null, 2);
        map.loadStage(null, in, null, 4);
        // Both stages consume the stream exactly.
        assertEquals(0, in.available());
        return map;
    }

    private static void put(DataOutputStream out, Object... fields) throws IOException {
        for (Object field : fields) {
            if (field instanceof String) {
                out.writeUTF((String) field);
            } else if (field instanceof Boolean) {
                out.writeBoolean((Boolean) field);
            } else if (field instanceof Short) {
                out.writeShort((Short) field);
            } else {
                out.writeInt((Integer) field);
            }
        }
    }

    private DataInputStream sent() {
        // A copy of everything written so far.
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }
}
