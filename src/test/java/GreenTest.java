import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** On the green: the green view with the putter, the cup's capture and lip-out, and a holed putt. */
public class GreenTest {

    static int putt(int[] from, int power) throws Exception {
        // A copy, so the same start serves each putt.
        int[] start = from.clone();
        // Returns 3 when the putt drops and 0 when it does not.
        return (Integer) Emu.call("computeMoveCost", 1, 10, power, start, Emu.get("targetPos"), false, false,
                false, true, false, false, 9829);
    }

    @Test
    public void puttIntoTheCup() throws Exception {
        ShotTest.startPlay();
        ShotTest.power(60);
        ShotTest.accuracy();
        Emu.waitFor("the ball at rest", 30000, new Emu.Check() {
            public boolean ok() throws Exception {
                // 11, 9 and 13 are the states where the ball is at rest.
                int s = Emu.getInt("gameState");
                return s == 11 || s == 9 || s == 13;
            }
        });
        // Faster than more shots: the ball comes to rest on the green, 5 units short of the pin.
        int[] pin = (int[]) Emu.get("targetPos");
        int[] ball = (int[]) Emu.get("position");
        ball[0] = pin[0];
        // Positions are 16.16 fixed point: 5 << 16 is 5 units.
        ball[1] = pin[1] + (5 << 16);
        Emu.key(-5);
        ShotTest.waitAim();
        // The tee shot counts one stroke, or three where it ended in a penalty.
        int strokesBefore = Emu.getInt("attempts");
        assertEquals("green view", 2, Emu.getInt("depth"));
        assertEquals("putter", 10, Emu.getInt("currentCourse"));
        // Whole units only, the fraction dropped by >> 16.
        assertEquals("aimed at the pin", pin[1] >> 16, ((int[]) Emu.get("carPos"))[1] >> 16);

        // The cup: too soft stops short, the right pace drops, too hard runs over the hole.
        assertEquals(0, putt(ball, 6));
        assertEquals(3, putt(ball, 12));
        assertEquals(0, putt(ball, 60));
        // A ball left within a short reach of the pin is given: it is holed without a putt.
        int[] near = { pin[0], pin[1] + (1 << 16), 0 };
        // 1 unit from the pin, within the reach that is given.
        Emu.set("position", near);
        Emu.call("checkArrival");
        assertTrue("gimme", (Boolean) Emu.get("autoPilot"));
        // Back at 5 units the putt is not given.
        Emu.set("position", ball);
        Emu.call("checkArrival");
        assertEquals(false, Emu.get("autoPilot"));

        // The meter's mark (lastWave) drops the putt, from short and from long.
        int[] at = (int[]) Emu.get("carPosition");
        for (int length : new int[] { 3, 30 }) {
            int[] from = { pin[0], pin[1] + (length << 16), pin[2] };
            // The mark is recomputed from the meter's position after each move.
            at[1] = from[1];
            Emu.call("updateProgress");
            // lastWave is 16.16 as well; >> 16 gives the power putt takes.
            assertEquals("putt at the mark from " + length, 3, putt(from, Emu.getInt("lastWave") >> 16));
        }
        // The meter is set back to the ball's real spot before the putt in play.
        at[1] = ball[1];
        Emu.call("updateProgress");

        // In play, the debug code's perfect shot (key 3) putts at the mark.
        Emu.set("inputReady", true);
        // '3' is sent as its character code, as number keys report.
        Emu.key('3');
        // State 5 is the shot under way, 52 the result; resultCode 3 is holed, as putt returns.
        Emu.waitInt("gameState", 5, 10000);
        Emu.waitInt("gameState", 52, 30000);
        assertEquals(3, Emu.getInt("resultCode"));
        assertEquals(strokesBefore + 1, Emu.getInt("attempts"));
        byte[] strokes = (byte[]) Emu.get("bitmapBuffer");
        // Par of the current hole, e.g. 1 + 1 - 3 = -1 for a tee shot and a putt on a par 3.
        int par = ((Number) Emu.call("getCurrentCell", Emu.getInt("currentLevel"))).intValue();
        assertEquals("strokes against par", strokesBefore + 1 - par, strokes[0]);
    }
}
