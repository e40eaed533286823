import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The boot: logo, loading, the sound prompt, the "press any key" splash, then the main menu. */
public class BootTest {

    @Test
    public void bootsToTheMainMenu() throws Exception {
        Emu.start();
        // Logo and loading come before screen 8, hence the longer wait than for the later steps.
        Emu.waitInt("currentScreen", 8, 20000);
        Emu.waitInt("screenState", 11, 5000);
        Emu.key(-5);
        Emu.waitInt("screenState", 12, 5000);
        Emu.key(-5);
        Emu.waitInt("currentScreen", 16, 5000);
        Emu.waitInt("screenState", 11, 5000);
        // Five or more, because Continue is listed only when a round is saved.
        assertTrue(Emu.getInt("itemCount") >= 5);
    }
}
