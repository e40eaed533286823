import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The start: GloftPG09 makes the one GameCanvas current and its thread runs frames. */
public class StartTest {

    @Test
    public void canvasBecomesCurrentAndRunsFrames() throws Exception {
        Emu.start();
        // final for the anonymous Check; more than 5 frames within 5 s shows the thread running.
        final int first = Emu.getInt("frameCounter3");
        Emu.waitFor("frames to advance", 5000, new Emu.Check() {
            public boolean ok() throws Exception {
                return Emu.getInt("frameCounter3") > first + 5;
            }
        });
        assertTrue(Emu.canvas() != null);
    }
}
