/*
 * Swaps MicroEmulator's host for a proxy that answers every call with an in-memory record store
 * manager, and the device for a proxy that answers with defaults. With these in place it checks
 * how GameClient frames a request and reads the reply, saves and reloads its main data and
 * rewrites an older format, and how CacheStore evicts map cache entries. freshHost runs before
 * each test, so each one starts with empty stores, unlimited space and no recent names. The
 * originals, captured when the class loads, are put back after the last test.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

/** The framing, storage and cache rules of the core, run on the host's in-memory record stores. */
public class CoreRulesTest {

    /**
     * Captured at class load, before freshHost replaces them, so restoreHost can put them back.
     */
    private static final MicroEmulator HOST = MIDletBridge.getMicroEmulator();
    private static final Device DEVICE = DeviceFactory.getDevice();
    private static final String MAIN = "NewFOWOL_main_data";
    private static final String NET = "NewFOWOL_net_data";
    /** The saved settings: spriteGraphics first, as it is clamped to 0..4 on reading. */
    private static final String[] NUMBERS = {"spriteGraphics", "currentPort", "fontSize", "cacheMode", "fontMode",
            "layoutMode", "bodyGraphics", "decorGraphics", "landGraphics", "creatureGraphics", "screenOffsetX", "screenOffsetY"};
    /** The saved flags: the first four default to true, the last two are set the other way round. */
    private static final String[] FLAGS = {"rememberLogin", "autoLogin", "music", "fullCreatures", "compactUi", "sound"};
    /**
     * The space the store manager reports; static because the anonymous manager reads it, and
     * reset to the maximum before each test.
     */
    private static int available;

    @Before
    public void freshHost() {
        DeviceFactory.setDevice((Device) quiet(Device.class)); // GameClient builds its screens as it loads
        // A new manager for each test, so records from one test are not seen in the next.
        final MemoryRecordStoreManager stores = new MemoryRecordStoreManager() {
            public int getSizeAvailable(RecordStoreImpl store) {
                return available;
            }
        };
        // Whatever method is called, the proxy returns this manager.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {MicroEmulator.class}, (proxy, method, args) -> stores));
        available = Integer.MAX_VALUE;
        // recentNames is static and would otherwise keep names from an earlier test.
        GameClient.recentNames.removeAllElements();
    }

    @AfterClass
    public static void restoreHost() throws Exception {
        MIDletBridge.setMicroEmulator(HOST);
        setStatic(DeviceFactory.class, "device", DEVICE); // the headless host builds one only where none is set
    }

    /** A device whose parts answer nothing. */
    private static Object quiet(Class<?> type) {
        return Proxy.newProxyInstance(CoreRulesTest.class.getClassLoader(), new Class[] {type}, (proxy, method, args) -> {
            Class<?> r = method == null ? Object.class : method.getReturnType(); // null while List's Command loads
            // Interfaces get another quiet proxy so chained calls do not meet null; booleans
            // answer false and ints 0.
            return r.isInterface() ? quiet(r) : r == boolean.class ? Boolean.FALSE : r == int.class ? Integer.valueOf(0) : null;
        });
    }

    @Test
    public void aRequestFrameCarriesItsBodyLengthAndTheReplyFrameIsReadBack() throws Exception {
        byte[] reply = new byte[4 + 258];
        reply[0] = 2 - 128; // 258 = 2 + 1 * 256: low byte first, each byte less 128
        reply[1] = 1 - 128;
        reply[2] = reply[3] = -128;
        // The last body byte, read back at the end.
        reply[4 + 257] = 42;
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        // Both sockets are private statics: requests go to sent, replies come from reply.
        setStatic(GameClient.class, "socketOut", sent);
        setStatic(GameClient.class, "socketIn", new ByteArrayInputStream(reply));
        Packet packet = new Packet();
        // begin writes the 4-byte request id, and 296 more bytes make a body of 300.
        packet.begin(1000001);
        packet.out.write(new byte[296]);
        assertTrue(GameClient.sendRequest(packet));
        byte[] frame = sent.toByteArray();
        assertEquals(4 + 300, frame.length);
        // 300 = 44 + 1 * 256, encoded like the reply's length.
        assertArrayEquals(new byte[] {(byte) (44 - 128), (byte) (1 - 128), -128, -128}, Arrays.copyOf(frame, 4));
        assertEquals(1000001, new DataInputStream(new ByteArrayInputStream(frame, 4, 4)).readInt());
        // The header has been consumed; only the 258 body bytes are left.
        assertEquals(258, packet.in.available());
        packet.in.skip(257);
        assertEquals(42, packet.in.readByte());
    }

    @Test
    public void theSavedMainDataIsReadBackAsWrittenAndADownloadedStoreIsKept() throws Exception {
        setSettings(true);
        GameClient.name = "hero";
        GameClient.savedPassword = "secret1";
        GameClient.recentNames.addElement(new TimedLabel("hero", 11L));
        GameClient.recentNames.addElement(new TimedLabel("other", 12L));
        GameClient.saveMainData(3, 1);
        byte[] saved = CacheStore.readRecord(MAIN, 0);
        // This net store must survive loadMainData.
        put(NET, new byte[8]);
        // Every setting changed, so only a real read can restore them.
        setSettings(false);
        GameClient.name = "";
        GameClient.savedPassword = null;
        GameClient.recentNames.removeAllElements();
        GameClient.loadMainData();

        for (int i = 0; i < NUMBERS.length; i++) {
            assertEquals(NUMBERS[i], i + 1, GameClient.class.getField(NUMBERS[i]).getInt(null));
        }
        for (int i = 0; i < FLAGS.length; i++) {
            assertEquals(FLAGS[i], i >= 4, GameClient.class.getField(FLAGS[i]).getBoolean(null));
        }
        assertEquals("secret1", GameClient.savedPassword);
        // loadMainData then saves what it read, so the name, stage and recent names show there too
        assertArrayEquals(saved, CacheStore.readRecord(MAIN, 0));
        assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains(NET));
    }

    @Test
    public void anOlderFormatIsRewrittenInTheCurrentOneAndAnInterruptedDownloadIsDropped() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // An older format number, then the fields in that format's order.
        out.writeInt(30007);
        out.writeInt(5190);
        out.writeLong(0L); // width and height
        out.writeInt(1);
        out.writeUTF("old");
        out.writeInt(2); // the download stage the last run stopped in
        out.writeBoolean(true);
        put(MAIN, bytes.toByteArray());
        // A second record, which the rewrite does not keep.
        put(MAIN, new byte[3]);
        // The net store of the interrupted download, which loading deletes.
        put(NET, new byte[8]);
        GameClient.loadMainData();
        assertEquals("old", GameClient.name);
        assertEquals(30022, new DataInputStream(new ByteArrayInputStream(CacheStore.readRecord(MAIN, 0))).readInt());
        assertNull(CacheStore.readRecord(MAIN, 1));
        assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains(NET));
    }

    @Test
    public void aNewMapCacheEntryEvictsTheOldestEntriesUntilItFits() throws Exception {
        GameClient.cacheMode = 1;
        String[] keys = {"13@1@1", "13@2@1", "13@3@1"};
        for (int i = 0; i < keys.length; i++) {
            // With ample space, each key gets one record of 30, 20 and 10 bytes, in that order.
            assertTrue(CacheStore.reserveSpace(keys[i], 200000));
            CacheStore.appendRecord(keys[i], new byte[30 - 10 * i], 0);
        }
        // No free space from here on, so room can come only from eviction.
        available = 0;
        // Oldest first: dropping 30 bytes falls short of 45, dropping the 20-byte entry too makes
        // 50, so the 10-byte entry stays.
        assertTrue(CacheStore.reserveSpace("13@4@1", 45));
        String[] kept = CacheStore.listStores("13@");
        Arrays.sort(kept);
        assertArrayEquals(new String[] {"13@3@1", "13@4@1"}, kept);
        assertEquals(10, CacheStore.readRecord("13@3@1", 0).length);
        assertNull(CacheStore.readRecord("13@3@1", 1));

        // The remaining entries cannot free 1000 bytes: false, no store for the key, and both
        // entries left.
        assertFalse(CacheStore.reserveSpace("13@5@1", 1000));
        assertNull(CacheStore.listStores("13@5@"));
        assertEquals(2, CacheStore.listStores("13@").length);
    }

    private static void put(String name, byte[] data) throws Exception {
        // Creates the store if absent and adds one record.
        RecordStore store = RecordStore.openRecordStore(name, true);
        store.addRecord(data, 0, data.length);
        store.closeRecordStore();
    }

    /** The settings as saved (1, 2, 3, ... and the flags against their defaults), or all changed. */
    private static void setSettings(boolean saved) throws Exception {
        for (int i = 0; i < NUMBERS.length; i++) {
            // Saved: field i holds i + 1; otherwise 0.
            GameClient.class.getField(NUMBERS[i]).setInt(null, saved ? i + 1 : 0);
        }
        for (int i = 0; i < FLAGS.length; i++) {
            // Saved: flags 4 and 5 true and the rest false; otherwise the reverse.
            GameClient.class.getField(FLAGS[i]).setBoolean(null, (i >= 4) == saved);
        }
    }

    private static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        // The field is looked up on the class itself and opened, so private statics can be set.
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
