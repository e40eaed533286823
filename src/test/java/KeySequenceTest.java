import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The two key sequences checkKeySequences follows on the main menu: the unlock and the bonus. */
public class KeySequenceTest {

    /** Types the keys, then waits two frames so that a slow frame has read the last one. */
    private static void keys(String s) throws Exception {
        for (int i = 0; i < s.length(); i++) {
            // Characters go as their codes, as number keys report.
            Emu.key(s.charAt(i));
        }
        // The counter is read after the last key, so two more frames mean it has been handled.
        final int frame = Emu.getInt("frameCounter3");
        Emu.waitFor("two frames", 5000, new Emu.Check() {
            public boolean ok() throws Exception {
                return Emu.getInt("frameCounter3") >= frame + 2;
            }
        });
    }

    @Test
    public void sequencesShowTheirDialogs() throws Exception {
        Emu.toMainMenu();
        // A wrong key midway starts both sequences over.
        keys("1374");
        // After the 4 both sequences are back at their start.
        assertEquals(0, Emu.getInt("directionIndex"));
        assertFalse((Boolean) Emu.get("inputReady"));
        // 1379 twice completes the unlock sequence.
        keys("13791379");
        assertTrue((Boolean) Emu.get("inputReady"));
        assertEquals(Emu.call("getString", 3), Emu.get("playerName2"));
        // The dialog must close before the next keys reach checkKeySequences.
        Emu.waitInt("dialogState3", 0, 10000);
        // The unlock left the bonus sequence midway; a key of neither starts both over.
        keys("413137979");
        // The bonus sets the money to 9999999.
        assertEquals(9999999, Emu.getInt("bonus2"));
        assertEquals(Emu.call("getString", 4), Emu.get("playerName2"));
        assertEquals(16, Emu.getInt("currentScreen"));
    }
}
