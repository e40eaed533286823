import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/** Quick round from the main menu: three holes, each loaded and introduced, then the results and the menus. */
public class QuickRoundTest {

    @Test
    public void threeHolesThenResultsAndBackToTheMenu() throws Exception {
        RoundFlow.toMainMenuUnlocked();
        assertEquals(10, Emu.call("getItemId", Emu.getInt("currentIndex")));
        Emu.key(-5);
        Emu.waitInt("screenState", 3, 3000);
        // levelIndex 2 and three cells in use mark the three-hole quick round.
        assertEquals(2, Emu.getInt("levelIndex"));
        assertEquals(3, Emu.getInt("cellCountInUse"));
        int[] holes = new int[3];
        for (int h = 0; h < 3; h++) {
            RoundFlow.loadAndTeeOff();
            // One number per hole, assuming 18 holes a course: course 1, hole 4 gives 1 * 18 + 4 =
            // 22.
            holes[h] = Emu.getInt("selectedLevel") * 18 + Emu.getInt("currentLevel");
            // Key 7 is the debug skip of this hole.
            Emu.key('7');
            RoundFlow.waitResults(10000);
            Emu.key(-5);
        }
        // Only back-to-back holes are compared; the first and third may match.
        assertNotEquals(holes[0], holes[1]);
        assertNotEquals(holes[1], holes[2]);
        Emu.waitInt("currentScreen", 16, 5000);
        Emu.waitInt("screenState", 11, 2000);
    }
}
