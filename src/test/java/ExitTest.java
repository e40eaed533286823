import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Exit from the main menu: confirm type 0, No returns to the menu, Yes ends the loop and destroys the MIDlet. */
public class ExitTest {

    @Test
    public void exitConfirm() throws Exception {
        Emu.toMainMenu();
        // Exit is the fifth row, four down.
        Emu.pick(4, "currentScreen", 7);
        assertEquals(0, Emu.getInt("confirmType"));
        // No is selected first.
        assertEquals(1, Emu.getInt("currentIndex"));
        // Fire on the selected No.
        Emu.pick(0, "currentScreen", 16);
        assertFalse((Boolean) Emu.get("quitRequested"));
        Emu.pick(0, "currentScreen", 7);
        // Up moves from No to Yes.
        Emu.key(-1);
        Emu.key(-5);
        Emu.waitFor("GloftPG09 to be destroyed", 5000, new Emu.Check() {
            public boolean ok() throws Exception {
                // Either no MIDlet is current or it is another one.
                return Emu.midlet() == null || !Emu.midlet().getClass().getName().equals("GloftPG09");
            }
        });
    }
}
