package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.*;

/**
 * Text measured and wrapped with a font as the server sends it, and a list page opened on the menu
 * controller, the game canvas's overlay scene, driven by keys and pointer events queued on the
 * canvas and dispatched one frame at a time.
 */
public class InterfaceRulesTest {

    private static Font2 font;
    private static GameCanvas canvas;
    private static Method frame;
    private static boolean ownMidlet;
    private ScreenController menu;
    /** What the list reported to its callback: "sel id" for a selection, "pick id" for a choice. */
    private final Vector events = new Vector();

    @BeforeClass
    public static void startDevice() throws Exception {
        if (DeviceFactory.getDevice() == null) {
            EmulatorContext context = new EmulatorContext() {
                DisplayComponent component = new NoUiDisplayComponent();
                InputMethod input = new J2SEInputMethod();
                DeviceDisplay display = new J2SEDeviceDisplay(this);
                FontManager fonts = new J2SEFontManager();
                public DisplayComponent getDisplayComponent() { return component; }
                public InputMethod getDeviceInputMethod() { return input; }
                public DeviceDisplay getDeviceDisplay() { return display; }
                public FontManager getDeviceFontManager() { return fonts; }
                public InputStream getResourceAsStream(String name) { return getClass().getResourceAsStream(name); }
                public boolean platformRequest(String url) { return false; }
            };
            DeviceFactory.setDevice(DeviceImpl.create(context, InterfaceRulesTest.class.getClassLoader(),
                    DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
        }
        if (MIDletBridge.getCurrentMIDlet() == null) {
            // lcdui loads images through the class of this thread's MIDlet
            ownMidlet = true;
            new MIDlet() {
                protected void startApp() {}
                protected void pauseApp() {}
                protected void destroyApp(boolean unconditional) {}
            };
        }
        // a font as the server sends it: cells for the first 100 glyph codes, each 3 wide but the
        // space 2, '.' 1 and 'W' 9 (over the cell), 8 high, in code order, spacing 1
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        InputStream png = InterfaceRulesTest.class.getResourceAsStream("/Data/All/Font2.png");
        byte[] image = new byte[png.available()];
        new DataInputStream(png).readFully(image);
        out.writeInt(image.length);
        out.write(image);
        out.writeInt(100);
        for (int i = 0; i < 100; i++) out.writeInt(i == 0 ? 2 : i == '.' - ' ' ? 1 : i == 'W' - ' ' ? 9 : 3);
        for (int i = 0; i < 100; i++) out.writeInt(8);
        out.writeInt(100);
        for (int i = 0; i < 100; i++) out.writeInt(i);
        out.writeInt(1);
        font = new Font2(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), 8);
        canvas = new GameCanvas();
        GameClient.gameCanvas = canvas;
        ScreenController.loadImages();
        frame = GameCanvas.class.getDeclaredMethod("updateScenes");
        frame.setAccessible(true);
    }

    @AfterClass
    public static void leaveDevice() {
        if (ownMidlet) MIDletBridge.setThreadMIDletContext(null);
    }

    @Test
    public void markupColoursTheGlyphsAfterItUntilReset() {
        Font2.colorTable.put("rd", new int[] {255, 0, 0});
        TextLayout text = new TextLayout();
        text.parse("\u0001rda\u0003a\u0002000128255a\u0001zza", font);
        assertArrayEquals(new int[] {0xFF0000, -1, 0x0080FF, 0xFFFFFF}, text.colors);
    }

    private static int[] wrap(String s, int maxLines) {
        TextLayout text = new TextLayout();
        text.parse(s, font);
        TextLayout2 lines = new TextLayout2();
        lines.layout(text, 20, maxLines, '.', 1, font);
        assertEquals(lines.lineWidths.length * 8 + (lines.lineWidths.length - 1), lines.measureHeight(font));
        return lines.lineWidths;
    }

    @Test
    public void textWrapsAtTheLastFittingSpaceAtNewlinesAndInsideAWordTooLong() {
        assertArrayEquals(new int[] {4 + 4 + 3 + 4 + 4, 8, 8}, wrap("aa aa aa\naa", -1));
        assertArrayEquals(new int[] {20, 8}, wrap("aaaaaaa", -1));
        // cut at one line, whose last glyph becomes the ellipsis
        assertArrayEquals(new int[] {4 + 4 + 3 + 4 + 2}, wrap("aa aa aa", 1));
    }

    /** A list of 12 rows (12 high, 2 apart; ids 10..21) with row 2 selected, as menus open one. */
    @Before
    public void openList() throws Exception {
        menu = new ScreenController();
        menu.setup(font, font, false, 2, 0, 2, 240, 300, null);
        String[] labels = new String[12];
        int[] ids = new int[12];
        for (int i = 0; i < 12; i++) {
            labels[i] = "item" + i;
            ids[i] = 10 + i;
        }
        menu.openListPage(labels, ids, "", 2, new Callback() {
            public void onTimer(int id) { events.addElement("sel " + id); }
            public void onPointerPressed(int id) { events.addElement("pick " + id); }
        }, null);
        frame();
        events.removeAllElements();
    }

    /** One frame of the game loop: queued input to the top scene, then its frame work. */
    private static void frame() throws Exception {
        frame.invoke(canvas);
    }

    private static void tap(int x, int y) throws Exception {
        canvas.pointerPressed(x, y);
        canvas.pointerReleased(x, y);
        frame();
    }

    @Test
    public void fireKeyAndATapOnOkChooseTheSelectedItemButACancelledTapDoesNot() throws Exception {
        canvas.keyPressed(Canvas.KEY_NUM5);
        canvas.keyReleased(Canvas.KEY_NUM5);
        frame();
        Widget ok = menu.current.effectState.findById(12);
        tap(ok.contentX + 1, ok.contentY + 1);
        // a press released, or dragged, past the tap slop is no tap
        canvas.pointerPressed(ok.contentX + 1, ok.contentY + 1);
        canvas.pointerReleased(ok.contentX + 20, ok.contentY + 1);
        canvas.pointerPressed(ok.contentX + 1, ok.contentY + 1);
        canvas.pointerDragged(ok.contentX + 20, ok.contentY + 1);
        canvas.pointerReleased(ok.contentX + 1, ok.contentY + 1);
        frame();
        assertEquals(Arrays.asList("pick 12", "pick 12"), events);
    }

    @Test
    public void aHeldKeyStepsAtOnceThenAfterTheDelayThenEachPeriodUntilReleased() throws Exception {
        frame(); // so the press frame's own clock step is short
        // the list repeats 600 ms after the press, then every 300 ms, keeping the remainder
        canvas.keyPressed(Canvas.KEY_NUM2);
        frame();
        long[] waits = {500, 150, 250};
        for (int i = 0; i < waits.length; i++) {
            GameUtil.deltaTime = waits[i];
            menu.endFrame();
            assertEquals(i + 1, events.size());
        }
        canvas.keyReleased(Canvas.KEY_NUM2);
        frame();
        GameUtil.deltaTime = 1000;
        menu.endFrame();
        assertEquals(3, events.size());
    }

    @Test
    public void draggingScrollsTheListNoFurtherThanItsLastRow() throws Exception {
        Widget body = menu.leftSlider;
        int x = body.contentX + 10;
        canvas.pointerPressed(x, body.contentY + 70);
        canvas.pointerDragged(x, body.contentY + 30);
        canvas.pointerDragged(x, body.contentY - 200);
        canvas.pointerReleased(x, body.contentY - 200);
        frame();
        // 12 rows of 12 + 2 in an 82-high view scroll to 84 at most: row 7 is the second in view
        tap(x, body.contentY + 15);
        assertEquals(Arrays.asList("sel 17"), events);
    }

    @Test
    public void aShorterListKeepsTheSelectionInsideIt() throws Exception {
        menu.updateList(new String[] {"a", "b"}, new int[] {30, 31}, 7);
        canvas.keyPressed(Canvas.KEY_NUM5);
        frame();
        assertEquals(Arrays.asList("sel 31", "pick 31"), events);
    }

    @Test
    public void diagonalPairsWinOverTheLastPressedKey() {
        InputState pad = new InputState();
        pad.keysDown[1] = pad.keysDown[3] = pad.keysDown[5] = true;
        pad.computeDirection();
        assertEquals(2, pad.direction);
        pad.clearKeys();
        pad.keysDown[2] = pad.keysDown[6] = true;
        pad.computeDirection();
        assertEquals(6, pad.direction);
    }
}
