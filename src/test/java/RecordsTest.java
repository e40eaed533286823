import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Records and statistics: a long drive gives the new-record popup; play fills the statistics; screen 62 shows them. */
public class RecordsTest {

    static int stat(int i) throws Exception {
        // Statistic 3 is the longest drive and statistic 6 the money won, as the checks below use
        // them.
        return ((int[]) Emu.get("buildingLevels"))[i];
    }

    @Test
    public void aLongDriveSetsARecordShownOnTheRecordsScreen() throws Exception {
        Emu.start();
        Emu.boot();
        Emu.key(-2);
        Emu.key(-5); // Career, first golfer, first tour, first event
        Emu.waitInt("currentScreen", 51, 5000);
        Emu.key(-5);
        Emu.waitInt("currentScreen", 52, 5000);
        Emu.key(-5);
        Emu.waitInt("currentScreen", 53, 5000);
        while (Emu.getInt("screenState") != 4) {
            Emu.key(-5);
        }
        Emu.set("inputReady", true); // the debug code's perfect shot (key 3) and hole skip (1 and 7)
        Thread.sleep(500);
        Emu.key('3');
        Emu.waitFor("the new-record popup", 30000, new Emu.Check() {
            public boolean ok() throws Exception {
                return Emu.getInt("dialogState3") != 0 && "New record".equals(Emu.get("menuTitle"));
            }
        });
        assertTrue(stat(3) > 0);
        // bestCost keeps the record distance, the same value as statistic 3.
        assertEquals(stat(3), Emu.getInt("bestCost"));
        // 22000 is the 20000 the money stands at plus the drive's 2000.
        assertEquals(22000, Emu.getInt("bonus2"));
        Emu.waitFor("play to go on", 20000, new Emu.Check() {
            public boolean ok() throws Exception {
                // Phase 254 holds play behind the popup; any other value means play has gone on.
                return Emu.getInt("phase") != 254;
            }
        });
        CareerTest.skipEvent();
        assertEquals(Emu.getInt("bonus2") - 20000, stat(6)); // money won, the drive's 2000 and the prize
        while (Emu.getInt("currentScreen") != 53) {
            Emu.key(-5);
        }
        for (int i = 0; i < 5 && Emu.getInt("currentScreen") != 16; i++) {
            Emu.key(-7); // back through the career screens to the main menu
        }
        // Options is main-menu row 3.
        while (Emu.getInt("currentIndex") != 3) {
            Emu.key(-2);
        }
        Emu.key(-5);
        Emu.waitInt("currentScreen", 18, 5000);
        // The Records row is found by its id, 72, not by a fixed row number.
        while ((Integer) Emu.call("getItemId", Emu.getInt("currentIndex")) != 72) {
            Emu.key(-2);
        }
        Emu.key(-5);
        Emu.waitInt("currentScreen", 62, 5000);
        Emu.key(-4);
        assertEquals(1, Emu.getInt("menuTab")); // the statistics tab
    }
}
