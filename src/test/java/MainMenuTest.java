import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Main menu (16): moving over the items, wrapping, soft keys, each item leading where it says. */
public class MainMenuTest {

    private static int item(int row) throws Exception {
        return ((Number) Emu.call("getItemId", row)).intValue();
    }

    @Test
    public void itemsLeadWhereTheySay() throws Exception {
        Emu.toMainMenu();
        // No saved round: Continue (9) is removed, Quick round (10) comes first, Exit (15) last.
        assertEquals(5, Emu.getInt("itemCount"));
        assertEquals(10, item(0));
        assertEquals(15, item(4));
        // Up from the first row wraps to the last; down from the last wraps to the first.
        Emu.key(-1);
        // Five items, so the last row is 4.
        assertEquals(4, Emu.getInt("currentIndex"));
        Emu.key(-2);
        assertEquals(0, Emu.getInt("currentIndex"));
        // Neither soft key leaves the main menu.
        Emu.key(-7);
        Emu.key(-6);
        // Time for a soft key to have acted, were it to leave the menu.
        Thread.sleep(500);
        assertEquals(16, Emu.getInt("currentScreen"));
        // Options, then back with the right soft key: the menu comes back on the Options row.
        Emu.pick(3, "currentScreen", 18);
        Emu.key(-7);
        Emu.waitInt("currentScreen", 16, 5000);
        // Coming back keeps the index instead of resetting it to 0.
        assertEquals(3, Emu.getInt("currentIndex"));
        // Practice opens the golfer select (54); Career without a career opens golfer select 51.
        Emu.key(-1);
        Emu.pick(0, "currentScreen", 54);
        Emu.key(-7);
        Emu.waitInt("currentScreen", 16, 5000);
        // Up again to Career on row 1.
        Emu.key(-1);
        Emu.pick(0, "currentScreen", 51);
        Emu.key(-7);
        Emu.waitInt("currentScreen", 16, 5000);
        // Exit asks (confirm type 0); Quick round starts loading a hole (screenState 3).
        Emu.pick(3, "currentScreen", 7);
        assertEquals(0, Emu.getInt("confirmType"));
        // The right soft key does nothing on a confirm; its No (selected first) goes back.
        Emu.key(-7);
        Thread.sleep(300);
        assertEquals(7, Emu.getInt("currentScreen"));
        Emu.pick(0, "currentScreen", 16);
        // Down from Exit wraps to Quick round on row 0.
        Emu.key(-2);
        Emu.pick(0, "screenState", 3);
        assertTrue(Emu.getInt("selectedUnit") >= 0);
    }
}
