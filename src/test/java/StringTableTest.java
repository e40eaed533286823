import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The string table /sp gives every id the code asks for (0 to 314) a text of its own. */
public class StringTableTest {

    @Test
    public void everyIdHasText() throws Exception {
        Emu.start();
        Emu.waitInt("currentScreen", 8, 20000);
        // 0 to 314 inclusive, 315 ids; a null or an empty text both fail.
        for (int id = 0; id <= 314; id++) {
            String text = (String) Emu.call("getString", id);
            assertTrue("string " + id, text != null && text.length() > 0);
        }
    }
}
