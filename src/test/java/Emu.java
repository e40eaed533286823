import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts GloftPG09 in MicroEmulator headless (record stores in memory), reads and writes
 * GameCanvas's static state through the MIDlet's class loader, and sends key and pointer events to the
 * canvas as the platform does.
 */
public final class Emu {

    private Emu() {
    }

    /** Starts the MIDlet and waits until its canvas is the current displayable. */
    public static void start() throws Exception {
        // Record stores live in memory, so they last only as long as this JVM.
        Headless.main(new String[] { "--rms", "memory", "--propertiesjad",
                "src/main/resources/META-INF/MANIFEST.MF", "GloftPG09" });
        // Returns only once GameCanvas is current, so the reflection below finds its class loaded.
        waitFor("the canvas to be current", 10000, new Check() {
            public boolean ok() throws Exception {
                return canvas() != null;
            }
        });
    }

    public static MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    public static Displayable canvas() throws Exception {
        MIDlet m = midlet();
        if (m == null) {
            return null;
        }
        Displayable d = Display.getDisplay(m).getCurrent();
        // Compared by name, since GameCanvas is loaded by the MIDlet's class loader, not the
        // test's.
        return d != null && d.getClass().getName().equals("GameCanvas") ? d : null;
    }

    public static Class<?> game() throws Exception {
        // false keeps this lookup from initializing the class; the statics read are those of the
        // MIDlet's loader.
        return Class.forName("GameCanvas", false, midlet().getClass().getClassLoader());
    }

    private static Field field(String name) throws Exception {
        Field f = game().getDeclaredField(name);
        // Needed for private fields.
        f.setAccessible(true);
        return f;
    }

    public static Object get(String name) throws Exception {
        // null target: only static fields can be read this way.
        return field(name).get(null);
    }

    public static int getInt(String name) throws Exception {
        // Through Number, so byte, short and int fields all read as int.
        return ((Number) get(name)).intValue();
    }

    public static void set(String name, Object value) throws Exception {
        // The value must fit the field's type, e.g. a Short for a short field; an Integer there is
        // rejected.
        field(name).set(null, value);
    }

    /** Calls a static or instance method of GameCanvas by name (the first with that many arguments). */
    public static Object call(String name, Object... args) throws Exception {
        // Overloads are told apart by argument count only, and getDeclaredMethods returns them in
        // no set order.
        for (Method m : game().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                // Instance methods run on the current canvas, which is null when none is current.
                return m.invoke(java.lang.reflect.Modifier.isStatic(m.getModifiers()) ? null : canvas(), args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Presses and releases a MIDP key code, a frame apart, as a person would. */
    public static void key(int code) throws Exception {
        call("keyPressed", code);
        Thread.sleep(150);
        call("keyReleased", code);
        Thread.sleep(150);
    }

    public static void tap(int x, int y) throws Exception {
        call("pointerPressed", x, y);
        Thread.sleep(150);
        call("pointerReleased", x, y);
        Thread.sleep(150);
    }

    public interface Check {
        boolean ok() throws Exception;
    }

    public static void waitFor(String what, long millis, Check check) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!check.ok()) {
            // The check runs before the deadline test, so it is tried at least once even with a
            // zero wait.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /** Waits until a static int of GameCanvas has the given value. */
    public static void waitInt(final String name, final int value, long millis) throws Exception {
        waitFor(name + " == " + value, millis, new Check() {
            public boolean ok() throws Exception {
                return getInt(name) == value;
            }
        });
    }

    /** Answers the sound prompt and the splash of a started or restarted game, up to the main menu. */
    public static void boot() throws Exception {
        waitInt("currentScreen", 8, 20000);
        // screenState 11 is the prompt waiting for a key; 12 is the splash after it.
        waitInt("screenState", 11, 5000);
        // Fire takes the prompt's No, so the sound stays off.
        key(-5);
        waitInt("screenState", 12, 5000);
        key(-5);
        waitInt("currentScreen", 16, 5000);
    }

    /** Starts the game, boots as BootTest does (the prompt's No: sound off) and waits for the main menu. */
    public static void toMainMenu() throws Exception {
        start();
        boot();
        waitInt("screenState", 11, 5000);
        Thread.sleep(500);
    }

    /** Moves the cursor to a row, presses fire and waits for the blink to carry the choice out. */
    public static void pick(int down, String field, int value) throws Exception {
        for (int i = 0; i < down; i++) {
            key(-2);
        }
        key(-5);
        waitInt(field, value, 5000);
        // The field can change before the blink ends; the pause lets it end before the next key.
        Thread.sleep(800);
    }
}

/** Restart within the same JVM, where the in-memory record stores live. */
final class EmuRestart {

    private EmuRestart() {
    }

    /** Ends the game loop and so its MIDlet, then starts GloftPG09 again (fresh statics, same record stores). */
    static void restart() throws Exception {
        final Displayable old = Emu.canvas();
        final MIDlet midlet = Emu.midlet();
        // Setting the flag directly stands in for Exit's confirm dialog.
        Emu.set("quitRequested", true); // the loop ends and the game thread destroys its MIDlet
        Emu.waitFor("the MIDlet to end", 10000, new Emu.Check() {
            public boolean ok() throws Exception {
                // The context is gone once the MIDlet has been destroyed.
                return MIDletBridge.getMIDletContext(midlet) == null;
            }
        });
        ((org.microemu.app.Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        Emu.waitFor("the restarted canvas", 10000, new Emu.Check() {
            public boolean ok() throws Exception {
                // Compared with the old canvas, or the ending one could still pass as current.
                return Emu.canvas() != null && Emu.canvas() != old;
            }
        });
    }
}
