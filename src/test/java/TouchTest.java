import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Touch: the menus driven by pointer events on the regions updateScreen lays out. */
public class TouchTest {

    private static void tapTo(int x, int y, String field, int value) throws Exception {
        Emu.tap(x, y);
        Emu.waitInt(field, value, 5000);
        Thread.sleep(800);
    }

    @Test
    public void menusByTouch() throws Exception {
        Emu.toMainMenu();
        // Main menu rows are 33 px apart from y 142: the second row is Career.
        tapTo(73, 187, "currentScreen", 51);
        // The Back plate (right soft key).
        tapTo(200, 286, "currentScreen", 16);
        // The arrow under the rows moves the cursor down, the one above moves it up.
        Emu.tap(73, 286);
        // The arrow under the rows is at y 286, the same height as the Back plate.
        assertEquals(2, Emu.getInt("currentIndex"));
        // The up arrow is at y 117, above the first row at 142.
        Emu.tap(73, 117);
        assertEquals(1, Emu.getInt("currentIndex"));
        // A drag moves the highlight without choosing; the release on a row chooses it.
        Emu.call("pointerPressed", 73, 154);
        Thread.sleep(150);
        Emu.call("pointerDragged", 73, 253);
        Thread.sleep(150);
        assertEquals(3, Emu.getInt("currentIndex"));
        assertEquals(16, Emu.getInt("currentScreen"));
        Emu.call("pointerReleased", 73, 253);
        // The release chooses Options; its rows start at 81, 109, 137, 165, so y 175 is in the
        // fourth, Help.
        Emu.waitInt("currentScreen", 18, 5000);
        Thread.sleep(800);
        // Options rows (5 of them without a career) are 28 px apart from y 81: Help is the fourth.
        tapTo(120, 175, "currentScreen", 60);
        // Help: the right half of the page bar turns the page, the left half turns it back.
        Emu.tap(150, 42);
        assertEquals(1, Emu.getInt("roundDelay"));
        Emu.tap(80, 42);
        assertEquals(0, Emu.getInt("roundDelay"));
        tapTo(200, 286, "currentScreen", 18);
        tapTo(200, 286, "currentScreen", 16);
        // Exit's confirm: the second row is No, back to the menu.
        Emu.pick(1, "currentScreen", 7);
        // y 172 on Exit's confirm is the No row.
        tapTo(120, 172, "currentScreen", 16);
    }
}
