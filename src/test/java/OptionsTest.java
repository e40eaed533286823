import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Options (18): sound, vibration, difficulty; Help pages, About scrolling, Records tabs, Reset. */
public class OptionsTest {

    @Test
    public void optionsAndTheirPages() throws Exception {
        Emu.toMainMenu();
        // A career (golfer chosen) brings Records and Reset into the options.
        Emu.pick(1, "currentScreen", 51);
        Emu.pick(0, "currentScreen", 52);
        // The right soft key leaves the tour screen for the main menu (16).
        Emu.key(-7);
        Emu.waitInt("currentScreen", 16, 5000);
        Emu.pick(2, "currentScreen", 18);
        // Seven rows with a career; TouchTest sees five without one.
        assertEquals(7, Emu.getInt("itemCount"));
        // Sound: right turns it on, left off again.
        Emu.key(-4);
        assertTrue((Boolean) Emu.get("confirmed"));
        Emu.key(-3);
        assertFalse((Boolean) Emu.get("confirmed"));
        // Difficulty steps with right and left.
        Emu.key(-2);
        Emu.key(-2);
        Emu.key(-4);
        assertEquals(1, Emu.getInt("difficulty"));
        Emu.key(-3);
        assertEquals(0, Emu.getInt("difficulty"));
        // Help: 12 pages, left from the first wraps to the last; back returns to the Help row.
        Emu.pick(1, "currentScreen", 60);
        // roundDelay holds the Help page, 0 to 11 here.
        Emu.key(-4);
        assertEquals(1, Emu.getInt("roundDelay"));
        // From page 1, the first left gives 0 and the second wraps to 11, the last of 12 pages.
        Emu.key(-3);
        Emu.key(-3);
        assertEquals(11, Emu.getInt("roundDelay"));
        Emu.key(-7);
        Emu.waitInt("currentScreen", 18, 5000);
        // Back returns to the Help row, row 3.
        assertEquals(3, Emu.getInt("currentIndex"));
        // About: the text scrolls by itself, down moves it faster up the page.
        Emu.pick(1, "currentScreen", 61);
        int y = Emu.getInt("creditsY");
        Emu.key(-2);
        // One down press must move the text more than 9 px up the page.
        assertTrue(Emu.getInt("creditsY") < y - 9);
        Emu.key(-7);
        Emu.waitInt("currentScreen", 18, 5000);
        // Records: two tabs, right and left wrap between them.
        Emu.pick(1, "currentScreen", 62);
        Emu.key(-4);
        assertEquals(1, Emu.getInt("menuTab"));
        Emu.key(-4);
        assertEquals(0, Emu.getInt("menuTab"));
        Emu.key(-7);
        Emu.waitInt("currentScreen", 18, 5000);
        // Reset: confirm type 3 starts on No, which returns; Yes erases the career.
        Emu.pick(1, "currentScreen", 7);
        assertEquals(3, Emu.getInt("confirmType"));
        Emu.pick(0, "currentScreen", 18);
        // bonusUnlocked stays false while a career exists and turns true once it is erased.
        assertFalse((Boolean) Emu.get("bonusUnlocked"));
        // Fire on the Reset row opens the confirm again; up then moves from No to Yes.
        Emu.key(-5);
        Emu.waitInt("currentScreen", 7, 5000);
        Emu.key(-1);
        Emu.pick(0, "currentScreen", 18);
        assertTrue((Boolean) Emu.get("bonusUnlocked"));
    }
}
