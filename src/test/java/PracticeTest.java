/*
 * Unlocks the menus with the debug sequence, then uses keys to reach Practice, its golfer select
 * and its hole picker. It checks that the round loads the chosen course and hole with levelIndex
 * 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Practice: golfer select (54), course and hole picker (55), that hole, then back to the main menu. */
public class PracticeTest {

    @Test
    public void pickedHoleIsPlayed() throws Exception {
        RoundFlow.toMainMenuUnlocked();
        Emu.key(-2);
        Emu.key(-2);
        assertEquals(12, Emu.call("getItemId", Emu.getInt("currentIndex")));
        Emu.key(-5);
        Emu.waitInt("currentScreen", 54, 3000);
        Emu.key(-5);
        Emu.waitInt("currentScreen", 55, 3000);
        Emu.key(-4); // course 2
        Emu.key(-5); // to the hole row
        Emu.key(-4); // next unlocked hole
        // The picker keeps the course in selectedLevel and the hole in currentLevel, and both are
        // compared again after loading.
        int course = Emu.getInt("selectedLevel");
        int hole = Emu.getInt("currentLevel");
        assertEquals(1, course);
        assertFalse((Boolean) Emu.call("isOpenCell", course, hole));
        Emu.key(-5);
        RoundFlow.loadAndTeeOff();
        assertEquals(0, Emu.getInt("levelIndex"));
        assertEquals(course, Emu.getInt("selectedLevel"));
        assertEquals(hole, Emu.getInt("currentLevel"));
        // Key 7 skips the hole through the unlocked debug keys, so the results screen follows
        // without play.
        Emu.key('7');
        RoundFlow.waitResults(10000);
        Emu.key(-5);
        Emu.waitInt("currentScreen", 16, 5000);
    }
}
