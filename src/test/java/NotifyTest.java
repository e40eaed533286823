/*
 * Puts the game on the Options screen, calls hideNotify and showNotify directly, and samples
 * frameCounter3 to show that frames stop while the game is hidden and run again afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Interruptions: hideNotify pauses the loop and silences, showNotify resumes where the game was. */
public class NotifyTest {

    @Test
    public void hideAndShow() throws Exception {
        Emu.toMainMenu();
        Emu.pick(3, "currentScreen", 18);
        Emu.call("hideNotify");
        assertTrue((Boolean) Emu.get("appPaused"));
        assertFalse((Boolean) Emu.call("isMusicPlaying"));
        // The first sleep lets any frame already under way finish, so two samples taken 500 ms
        // apart must then match.
        Thread.sleep(300);
        int frames = Emu.getInt("frameCounter3");
        Thread.sleep(500);
        assertEquals(frames, Emu.getInt("frameCounter3"));
        Emu.call("showNotify");
        Thread.sleep(500);
        assertFalse((Boolean) Emu.get("appPaused"));
        assertTrue(Emu.getInt("frameCounter3") > frames);
        assertEquals(18, Emu.getInt("currentScreen"));
        assertEquals(11, Emu.getInt("screenState"));
    }
}
