import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A CPU opponent in a two-player event: its turn is planned and played, fire skips it, the turn comes back. */
public class CpuTurnTest {

    @Test
    public void cpuTurnIsPlayedAndSkippable() throws Exception {
        RoundFlow.toMainMenuUnlocked();
        // The event list (53) starts an event this way; event 4 of course 1 is a two-player match.
        Emu.call("loadLevel", 0, 4, false);
        RoundFlow.loadAndTeeOff();
        assertEquals(1, Emu.getInt("levelIndex"));
        assertEquals(1, ((int[]) Emu.get("cameraHistory"))[1]);
        Emu.Check cpuOrHoleOver = new Emu.Check() {
            public boolean ok() throws Exception {
                // activeItem 1 is the CPU's turn; gameState 16 is the hole over.
                return Emu.getInt("activeItem") == 1 || Emu.getInt("gameState") == 16;
            }
        };
        RoundFlow.perfectShotsUntil("the CPU's turn", 60000, cpuOrHoleOver);
        // Where a hole ends before the CPU has a turn, the next hole is played.
        for (int hole = 0; hole < 2 && Emu.getInt("activeItem") != 1; hole++) {
            RoundFlow.waitResults(20000);
            Emu.key(-5);
            RoundFlow.loadAndTeeOff();
            RoundFlow.perfectShotsUntil("the CPU's turn", 60000, cpuOrHoleOver);
        }
        // Its shot is replayed from the plan (state 14, then the swing and flight).
        Emu.waitFor("the CPU's stroke", 3000, new Emu.Check() {
            public boolean ok() throws Exception {
                // At least one stroke counted and past state 14 means the planned shot is under
                // way.
                return Emu.getInt("attempts") >= 1 && Emu.getInt("gameState") != 14;
            }
        });
        long start = System.currentTimeMillis();
        // Fire is pressed until the turn comes back, bounded by 15 seconds.
        while (Emu.getInt("activeItem") == 1 && System.currentTimeMillis() - start < 15000) {
            Emu.key(-5);
        }
        assertEquals(0, Emu.getInt("activeItem"));
        // A skipped turn must end well within the bound, not run out its full play.
        assertTrue(System.currentTimeMillis() - start < 15000);
    }
}
