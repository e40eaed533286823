import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * On the tee and the fairway: aim, clubs, map view, the power and accuracy meters, the flight, and
 * the out-of-bounds penalty, all from a quick round started at the main menu.
 */
public class ShotTest {

    /** Boots, starts a quick round, passes the loading and the hole intro, and waits for the aim. */
    static void startPlay() throws Exception {
        Emu.toMainMenu();
        Emu.key(-5); // Quick round
        Emu.waitInt("screenState", 3, 5000);
        Emu.waitFor("the hole loaded", 30000, new Emu.Check() {
            public boolean ok() throws Exception {
                // Fire is pressed only once pendingAction reaches 22, taken here as the hole
                // loaded.
                return Emu.getInt("pendingAction") >= 22;
            }
        });
        Thread.sleep(300);
        Emu.key(-5); // loading done
        Emu.waitInt("screenState", 15, 5000);
        Emu.key(-5); // hole intro
        waitAim();
    }

    /** Waits until the player aims and the power meter runs. */
    static void waitAim() throws Exception {
        Emu.waitFor("the aim", 30000, new Emu.Check() {
            public boolean ok() throws Exception {
                return Emu.getInt("screenState") == 4 && Emu.getInt("gameState") == 0
                        && Emu.getInt("menuCursor") == 2;
            }
        });
    }

    /** Locks the power meter on its way up at or past the given percent, checking its bounds. */
    static void power(int percent) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // bounceOffset is 16.16 fixed point: 100 % is 100 << 16 = 6553600.
        int prev = Emu.getInt("bounceOffset");
        while (true) {
            int b = Emu.getInt("bounceOffset");
            assertTrue("power meter within 0..100 %", b >= 0 && b <= 100 << 16);
            // b > prev locks only on the way up; 95 % is 95 << 16 = 6225920. After 20 s it fires
            // anyway.
            if (b > prev && b >= percent << 16 || System.currentTimeMillis() > end) {
                break;
            }
            prev = b;
            Thread.sleep(5);
        }
        Emu.key(-5);
    }

    /** Locks the accuracy meter near its centre, checking its bounds. */
    static void accuracy() throws Exception {
        // menuCursor 6 is the accuracy meter.
        Emu.waitInt("menuCursor", 6, 5000);
        int prev = Emu.getInt("bounceOffset");
        while (true) {
            int b = Emu.getInt("bounceOffset");
            assertTrue("accuracy meter within -10..10", b >= -10 << 16 && b <= 10 << 16);
            // Locks 1 to 3 units from centre while moving toward it. b >> 16 floors, so -0.5
            // counts as -1.
            if (b < prev && b >> 16 >= 1 && b >> 16 <= 3 || b > prev && b >> 16 >= -3 && b >> 16 <= -1) {
                break;
            }
            prev = b;
            Thread.sleep(5);
        }
        Emu.key(-5);
    }

    static int unit(String vector, int i) throws Exception {
        // Whole units of a 16.16 value: 0x00A48000 gives 164.
        return ((int[]) Emu.get(vector))[i] >> 16;
    }

    @Test
    public void aimSwingFlightAndOutOfBounds() throws Exception {
        startPlay();
        assertEquals(0, Emu.getInt("depth"));
        assertEquals(0, Emu.getInt("attempts"));
        int teeX = unit("position", 0);
        int teeY = unit("position", 1);

        // Tile shading: above 128 every channel, blue too, brightens toward white.
        assertEquals(0xFFFDFDFD, ((Integer) Emu.call("blendColor", 0xFF000000, 255)).intValue());
        // A hole with no units (no pin object) still builds its view.
        int units = Emu.getInt("endTick");
        // endTick is put back so play goes on with the hole's own count.
        Emu.set("endTick", 0);
        Emu.call("buildTrack");
        Emu.set("endTick", units);
        // With the pin marker at the left, the terrain panel slides out and rests at its limit. The aim
        // turns 300 of 4096 angle units to the right, so the marker is left on any hole, near or far.
        int[] aim = (int[]) Emu.get("carPos");
        int[] ahead = aim.clone();
        int[] lie = (int[]) Emu.get("carPosition");
        // Screen y grows downward, so y is taken lie - ahead for a standard angle; 300 of 4096
        // units is 300 * 2π / 4096 = 300π / 2048 rad, about 26°.
        double turned = Math.atan2(lie[1] - ahead[1], ahead[0] - lie[0]) - 300 * Math.PI / 2048;
        double reach = Math.hypot(ahead[0] - lie[0], ahead[1] - lie[1]);
        // Same reach at the turned angle; the y sign flips back to screen direction.
        aim[0] = lie[0] + (int) (reach * Math.cos(turned));
        aim[1] = lie[1] - (int) (reach * Math.sin(turned));
        Emu.set("cameraDirty", true);
        Emu.waitInt("bonusCount", -74, 10000);
        // Ten samples 37 ms apart: the panel holds at -74 and neither overshoots nor slides back.
        for (int i = 0; i < 10; i++) {
            assertEquals("panel at its limit", -74, Emu.getInt("bonusCount"));
            Thread.sleep(37);
        }
        aim[0] = ahead[0];
        aim[1] = ahead[1];
        Emu.set("cameraDirty", true);
        Thread.sleep(300);

        // Clubs: '#' and '*' step through them; up/down set the distance and choose the club.
        int club = Emu.getInt("currentCourse");
        Emu.key('#');
        assertNotEquals(club, Emu.getInt("currentCourse"));
        Emu.key('*');
        assertEquals(club, Emu.getInt("currentCourse"));
        int distance = Emu.getInt("distanceValue");
        // Up is held through keyPressed and keyReleased for 600 ms rather than given as one press.
        Emu.call("keyPressed", -1);
        Thread.sleep(600);
        Emu.call("keyReleased", -1);
        Thread.sleep(200);
        assertTrue(Emu.getInt("distanceValue") > distance);
        // Key 0 switches to the map view, again to the free look, and again back to the 3D view.
        Emu.key('0');
        Emu.waitInt("depth", 1, 3000);
        Emu.key('0');
        Emu.waitInt("gameState", 48, 3000);
        Emu.key('0');
        Emu.waitInt("depth", 0, 3000);
        waitAim();

        // Out of bounds: turn left, then (faster than the keys) aim square to the left edge, take
        // the driver and hit it full.
        int angle = Emu.getInt("angleFrom");
        // Left is held for a second; angleFrom grows as the aim turns left.
        Emu.call("keyPressed", -3);
        Thread.sleep(1000);
        Emu.call("keyReleased", -3);
        Thread.sleep(200);
        assertTrue("turned left", Emu.getInt("angleFrom") > angle);
        aim = (int[]) Emu.get("carPos");
        aim[0] = 0;
        // x 0 is the left edge; y stays on the tee's row, both in 16.16.
        aim[1] = teeY << 16;
        Emu.set("cameraDirty", true);
        while (Emu.getInt("currentCourse") != 0) {
            Emu.key('*');
        }
        power(95);
        accuracy();
        // 5 is the ball in flight and 9 its penalty; resultCode 2 is out of bounds, and 19 follows
        // with the penalty.
        Emu.waitInt("gameState", 5, 10000);
        Emu.waitInt("gameState", 9, 30000);
        assertEquals(2, Emu.getInt("resultCode"));
        Emu.waitInt("gameState", 19, 10000);
        Emu.waitFor("the penalty", 5000, new Emu.Check() {
            public boolean ok() throws Exception {
                return Emu.getInt("phase") >= 4;
            }
        });
        assertEquals("one stroke and two penalty strokes", 3, Emu.getInt("attempts"));

        // Back on the tee: a shot at the aim point flies and comes to rest on the course.
        waitAim();
        // After the penalty the ball is back on the tee.
        assertEquals(teeX, unit("position", 0));
        assertEquals(teeY, unit("position", 1));
        power(60);
        accuracy();
        Emu.waitInt("gameState", 5, 10000);
        // The ball comes to rest (11), or, on a hole where the aim point lies beyond water or the
        // edge, meets its penalty (9).
        Emu.waitFor("the ball at rest or its penalty", 30000, new Emu.Check() {
            public boolean ok() throws Exception {
                return Emu.getInt("gameState") == 11 || Emu.getInt("gameState") == 9;
            }
        });
        if (Emu.getInt("gameState") == 11) {
            assertEquals(0, Emu.getInt("resultCode"));
            // More than 100 units up the screen from the tee, since y falls as the ball goes
            // forward.
            assertTrue("the ball flew", teeY - unit("position", 1) > 100);
        } else {
            assertTrue(Emu.getInt("resultCode") == 1 || Emu.getInt("resultCode") == 2);
        }
    }
}
