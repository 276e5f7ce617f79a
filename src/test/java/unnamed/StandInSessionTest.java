package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import stubs.StandInServer;

/**
 * Starts the MIDlet in MicroEmulator's headless host against the stand-in server, as a user
 * would: OK on the notice, then PLAY. MicroEmulator loads the game's classes in its own class
 * loader, so the game's state is read and its code called by reflection through that loader.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StandInSessionTest {

    private static StandInServer server;
    private static ClassLoader game;

    @BeforeClass
    public static void startGame() throws Exception {
        server = StandInServer.start(5190, 54001);
        Headless.main(new String[] {"--propertiesjad", "feastofwar.jad", "Base.FeastOfWar"});
        MIDlet midlet = null;
        for (int i = 0; i < 200 && (midlet = MIDletBridge.getCurrentMIDlet()) == null; i++) {
            Thread.sleep(100);
        }
        game = midlet.getClass().getClassLoader();
        Object listener = null;
        for (int i = 0; i < 200 && (listener = get("Base.FeastOfWar", null, "gprs")) == null; i++) {
            Thread.sleep(100);
        }
        press(listener, "okCommand");
        press(listener, "playCommand");
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.close();
    }

    @Test
    public void a_playConnectsLoadsTheDataAndShowsTheLoginMenu() throws Exception {
        Object menu = null;
        for (int i = 0; i < 600 && (menu = get("unnamed.ChatInput", "instance", "currentMenu")) == null; i++) {
            Thread.sleep(100);
        }
        assertEquals(1, field(menu, "menuId"));
    }

    @Test
    public void b_aTakenNameGetsASuggestionThenTheNewHeroEntersTheWorld() throws Exception {
        set("unnamed.GameClient", "name", "resident");
        set("unnamed.GameClient", "password", "secret1");
        assertEquals(2, call("requestRegistration"));
        String suggestion = (String) get("unnamed.GameClient", null, "name");
        assertNotEquals("resident", suggestion);
        assertTrue(suggestion.startsWith("resident"));

        call("register");
        assertEquals("map0", get("unnamed.GameClient", "mapData", "mapName"));
        Object entities = get("unnamed.GameClient", "enemyData", "entities");
        assertTrue(java.lang.reflect.Array.getLength(entities) >= 2);
        assertEquals(suggestion, get("unnamed.GameClient", "player", "name"));
    }

    @Test
    public void c_aWrongPasswordIsRefusedAndTheRightOneLogsIn() throws Exception {
        set("unnamed.GameClient", "password", "wrong");
        assertEquals(3, call("requestSignIn", "test"));
        set("unnamed.GameClient", "password", "secret1");
        assertEquals(1, call("requestSignIn", "test"));
        set("unnamed.GameClient", "name", "nobody-here");
        assertEquals(2, call("requestSignIn", "test"));
    }

    private static void press(Object listener, String command) throws Exception {
        Method action = listener.getClass().getMethod("commandAction", Command.class, Displayable.class);
        action.setAccessible(true);
        action.invoke(listener, field(listener, command), field(listener, "form"));
    }

    /** A static field of the game, or a field of the object a static field holds. */
    private static Object get(String cls, String holder, String name) throws Exception {
        Object target = null;
        Class<?> c = Class.forName(cls, true, game);
        if (holder != null) {
            target = c.getField(holder).get(null);
            c = target.getClass();
        }
        return field(c, target, name);
    }

    private static Object field(Object target, String name) throws Exception {
        return field(target.getClass(), target, name);
    }

    private static Object field(Class<?> c, Object target, String name) throws Exception {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                // declared further up
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static void set(String cls, String name, Object value) throws Exception {
        Field f = Class.forName(cls, true, game).getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    private static Object call(String method, Object... args) throws Exception {
        for (Method m : Class.forName("unnamed.GameClient", true, game).getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(method);
    }
}
