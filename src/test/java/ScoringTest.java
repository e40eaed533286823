import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Strokes against par on the scorecard, the pick-up at par + 8, and the hole-out message's prize by
 * strokes - par.
 */
public class ScoringTest {

    private static int par() throws Exception {
        // Number takes whatever boxed integer type the call gives back.
        return ((Number) Emu.call("getCurrentCell", Emu.getInt("currentLevel"))).intValue();
    }

    private static int prizeFor(int strokes) throws Exception {
        // attempts is a byte field, so the value is cast before it is set.
        Emu.set("attempts", (byte) strokes);
        // With strokes set and actionTimer at -1, updateNotice works out the prize, which is read
        // from cursorY.
        Emu.set("actionTimer", -1);
        Emu.call("updateNotice");
        return Emu.getInt("cursorY");
    }

    /** Fire through the pick-up dialog (56) until the results screen shows. */
    private static void fireToResults() throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (Emu.getInt("gameState") == 56 && System.currentTimeMillis() < end) {
            Emu.key(-5);
        }
        RoundFlow.waitResults(20000);
    }

    @Test
    public void scoresAgainstParPickUpAndPrizes() throws Exception {
        RoundFlow.toMainMenuUnlocked();
        Emu.key(-5);
        // Hole 1 played out with perfect shots: the scorecard holds strokes - par.
        RoundFlow.loadAndTeeOff();
        int par = par();
        final int par1 = par;
        RoundFlow.perfectShotsUntil("the hole-out", 90000, new Emu.Check() {
            public boolean ok() throws Exception {
                return Emu.getInt("gameState") == 52 || Emu.getInt("gameState") == 56;
            }
        });
        // Holed out (52), or picked up (56) where the hole's lie keeps the ball from the cup.
        int strokes = Emu.getInt("gameState") == 52 ? Emu.getInt("attempts") : par + 9;
        fireToResults();
        byte[][] card = (byte[][]) Emu.get("answerGrid");
        assertEquals(strokes - par, card[0][0]);
        assertEquals(strokes - par, ((int[]) Emu.get("cellScores"))[0]);
        Emu.key(-5);

        // Hole 2: the stroke that reaches par + 8 picks the ball up, scored as 9.
        RoundFlow.loadAndTeeOff();
        par = par();
        Emu.waitInt("menuCursor", 2, 5000);
        // The next stroke reaches par + 8 and brings the pick-up; on a par 4, attempts 11 and
        // stroke 12.
        Emu.set("attempts", (byte) (par + 7));
        RoundFlow.perfectShotsUntil("the pick-up", 30000, new Emu.Check() {
            public boolean ok() throws Exception {
                // 52 ends the wait too, so a holed ball fails the check below rather than timing
                // out.
                return Emu.getInt("gameState") == 56 || Emu.getInt("gameState") == 52;
            }
        });
        assertEquals(9, ((byte[]) Emu.get("bitmapBuffer"))[0]);
        fireToResults();
        // The scorecard keeps hole 1 and totals both holes.
        assertEquals(strokes - par1, ((byte[][]) Emu.get("answerGrid"))[0][0]);
        // The total of both holes: hole 1 at +1 and the pick-up's 9 give 10.
        assertEquals(strokes - par1 + 9, ((int[]) Emu.get("cellScores"))[0]);
        assertEquals(9, ((byte[][]) Emu.get("answerGrid"))[0][1]);
        Emu.key(-5);

        // Hole 3 on the tee: the hole-out message's prize by strokes - par.
        RoundFlow.loadAndTeeOff();
        par = par();
        Emu.waitInt("menuCursor", 2, 5000);
        // par - 2 must still be a stroke count of at least 1.
        assertTrue(par >= 3);
        // Prizes are paid in a career only (bonusUnlocked is cleared when one starts).
        Emu.set("bonusUnlocked", false);
        assertEquals(10000, prizeFor(1));
        // On a par 3, two under par is the hole in one.
        assertEquals(par == 3 ? 10000 : 4000, prizeFor(par - 2));
        // One under pays 1500, par 500, and any score over par nothing.
        assertEquals(1500, prizeFor(par - 1));
        assertEquals(500, prizeFor(par));
        assertEquals(0, prizeFor(par + 1));
        assertEquals(0, prizeFor(par + 5));
    }
}
