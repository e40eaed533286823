import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Pause menu (6) in play: opened by the pause button, resume, restart, options, main menu, exit. */
public class PauseMenuTest {

    // The HUD rebuilds its buttons every frame on the game thread, so a tap that lands mid-rebuild
    // finds no button; a person taps again, and so does this.
    private static void pauseButton() throws Exception {
        for (int i = 0; i < 3 && Emu.getInt("currentScreen") != 6; i++) {
            Thread.sleep(500);
            Emu.tap(15, 20);
            Thread.sleep(500);
        }
        Emu.waitInt("currentScreen", 6, 5000);
        // Lets the menu settle before the next key, the same 800 ms the other menu waits use.
        Thread.sleep(800);
    }

    @Test
    public void pauseMenuItems() throws Exception {
        ShotTest.startPlay();
        pauseButton();
        // 11 is the shown state of a menu screen, as on every menu in these tests.
        assertEquals(11, Emu.getInt("screenState"));
        // Resume goes back to play.
        Emu.pick(0, "screenState", 4);
        pauseButton();
        // The right soft key does not leave the pause menu.
        Emu.key(-7);
        assertEquals(6, Emu.getInt("currentScreen"));
        // Restart asks (confirm 1); No returns to the pause menu.
        Emu.pick(1, "currentScreen", 7);
        assertEquals(1, Emu.getInt("confirmType"));
        Emu.pick(0, "currentScreen", 6);
        // Options, and back to the pause menu.
        Emu.pick(1, "currentScreen", 18);
        Emu.key(-7);
        Emu.waitInt("currentScreen", 6, 5000);
        Thread.sleep(800);
        // Exit asks (confirm 0); No returns.
        Emu.pick(2, "currentScreen", 7);
        assertEquals(0, Emu.getInt("confirmType"));
        Emu.pick(0, "currentScreen", 6);
        // Restart, Yes: the hole starts again in play.
        Emu.key(-1);
        Emu.key(-1);
        Emu.key(-1);
        Emu.pick(0, "currentScreen", 7);
        assertEquals(1, Emu.getInt("confirmType"));
        // Up moves the confirm from No to Yes.
        Emu.key(-1);
        Emu.pick(0, "screenState", 4);
        // Main menu asks (confirm 2); Yes leaves the round for the main menu.
        pauseButton();
        // From Resume, three rows down is Main menu.
        Emu.pick(3, "currentScreen", 7);
        assertEquals(2, Emu.getInt("confirmType"));
        Emu.key(-1);
        Emu.pick(0, "currentScreen", 16);
        assertEquals(11, Emu.getInt("screenState"));
    }
}
