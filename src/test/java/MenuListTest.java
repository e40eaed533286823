import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The list rules the menus rest on: locked rows do not act, and the event list (53) does not wrap. */
public class MenuListTest {

    @Test
    public void lockedRowsAndTheListThatDoesNotWrap() throws Exception {
        Emu.toMainMenu();
        // Career is row 1; then golfer select, tour hub and event list.
        Emu.pick(1, "currentScreen", 51);
        Emu.pick(0, "currentScreen", 52);
        Emu.pick(0, "currentScreen", 53);
        // Up from the first event stays on it.
        Emu.key(-1);
        // No wrap here, unlike the main menu.
        assertEquals(0, Emu.getInt("currentIndex"));
        // The second event of a new career is locked: fire leaves the list where it was, and the
        // Select label goes.
        Emu.key(-2);
        assertTrue((Boolean) Emu.call("isFlagSet3", 1));
        Emu.key(-5);
        Thread.sleep(800);
        assertEquals(53, Emu.getInt("currentScreen"));
        assertEquals(11, Emu.getInt("screenState"));
        // groundY at -1 goes with the Select label gone.
        assertEquals(-1, Emu.getInt("groundY"));
        // Down from the last event stays on it.
        int last = Emu.getInt("itemCount") - 1;
        // From row 1 these presses go one past the end; staying on the last row shows there is no
        // wrap.
        for (int i = 1; i <= last; i++) {
            Emu.key(-2);
        }
        assertEquals(last, Emu.getInt("currentIndex"));
    }
}
