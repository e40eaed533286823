import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The rules the career and the save rest on: unlock thresholds, win types, prices and money, the record layout. */
public class CareerRulesTest {

    @BeforeClass
    public static void boot() throws Exception {
        Emu.start();
        Emu.boot();
    }

    static int[] ints(String name) throws Exception {
        return (int[]) Emu.get(name);
    }

    static int event(int tour, int i) throws Exception {
        // Each tour packs its events' states in 3 bits each, event i at bits 3i to 3i+2; 0x6db6da
        // & 7 is 2 and (0x6db6da >> 3) & 7 is 3.
        return ints("bestTimes2")[tour] >> i * 3 & 7;
    }

    static void newCareer() throws Exception {
        // Each test starts from this new-career state because the booted game is shared by the
        // whole class.
        Emu.call("loadLevel", 1);
        Emu.set("selectedLevel", 0);
        Emu.set("cursorPos", 0);
        ((int[]) Emu.get("cellScores"))[0] = 0;
        Emu.set("activeItem", 0);
        ints("cameraHistory")[0] = 0; // the player's unit, idle: money may be added
    }

    @Test
    public void eventsUnlockByPointsAndALossGivesNothing() throws Exception {
        newCareer();
        // With paused2 false the score decides the win.
        Emu.set("paused2", false);
        ((int[]) Emu.get("cellScores"))[0] = 5; // event 0 is won at 4 strokes over or better
        Emu.call("applyMove", 0, 0);
        // 5 strokes is one too many, so the money stays at the starting 20000 and no point is
        // given.
        assertEquals(20000, Emu.getInt("bonus2"));
        assertEquals(0, ints("bestLevels")[0]);
        assertEquals(1, event(0, 0));
        ((int[]) Emu.get("cellScores"))[0] = 4;
        Emu.call("applyMove", 0, 0); // won: 3000 and a point, events 1 and 2 (1 point) open
        assertEquals(23000, Emu.getInt("bonus2"));
        assertEquals(1, ints("bestLevels")[0]);
        assertEquals(2, event(0, 0));
        assertEquals(1, event(0, 1));
        assertEquals(1, event(0, 2));
        assertEquals(0, event(0, 3));
        // Two points already held, so this win reaches 3.
        ints("bestLevels")[0] = 2;
        Emu.set("cursorPos", 1);
        Emu.set("paused2", true); // won whatever the score
        Emu.call("applyMove", 0, 1); // 3 points: events 3 to 5 open, event 6 needs 5
        assertEquals(1, event(0, 3));
        assertEquals(1, event(0, 5));
        assertEquals(0, event(0, 6));
        // paused2 is a static shared by later tests, so it is put back.
        Emu.set("paused2", false);
    }

    @Test
    public void finishingATourOpensTheNext() throws Exception {
        newCareer();
        Emu.set("paused2", true);
        ints("bestLevels")[0] = 10;
        ints("bestTimes2")[0] = 0x6db6da; // events 1-6 won (3), event 0 played (2)
        assertEquals(0, Emu.call("getCellBits", Emu.getInt("columnBits"), 1)); // tour 2 locked
        Emu.call("propagateRow", 0, 0);
        assertEquals(3, event(0, 0));
        assertEquals(1, event(1, 0)); // its first event is new
        assertEquals(1, Emu.call("getCellBits", Emu.getInt("columnBits"), 1)); // the tour is NEW
        Emu.set("paused2", false);
    }

    @Test
    public void winTypes() throws Exception {
        newCareer();
        Emu.set("cursorPos", 3); // type 1 (65536): the score must equal the limit
        ((int[][][]) Emu.get("levelData"))[0][3][8] = 65536 | 2;
        ((int[]) Emu.get("cellScores"))[0] = 2;
        assertTrue((Boolean) Emu.call("isLevelWon"));
        ((int[]) Emu.get("cellScores"))[0] = 1;
        assertFalse((Boolean) Emu.call("isLevelWon"));
        Emu.set("cursorPos", 6); // type 2 (131072), limit 5: slot 0's level at most 4
        ((byte[]) Emu.get("byteBuf"))[0] = 4;
        assertTrue((Boolean) Emu.call("isLevelWon"));
        ((byte[]) Emu.get("byteBuf"))[0] = 5;
        assertFalse((Boolean) Emu.call("isLevelWon"));
        Emu.set("cursorPos", 4); // type 3 (196608): a majority of the holes played
        Emu.set("cellCountInUse", 3);
        Emu.set("focusIndex", 1);
        byte[][] grid = (byte[][]) Emu.get("answerGrid");
        grid[0][0] = 3;
        grid[1][0] = 4;
        grid[0][1] = 3;
        grid[1][1] = 4;
        assertTrue((Boolean) Emu.call("isLevelWon"));
        // One hole worse than its counterpart turns the result.
        grid[0][1] = 5;
        assertFalse((Boolean) Emu.call("isLevelWon"));
        ((int[][][]) Emu.get("levelData"))[0][3][8] = 65535;
    }

    @Test
    public void upgradePricesAndMoney() throws Exception {
        newCareer();
        // One 4-bit level per stat, stat 0 lowest: 0x5321 is levels 1, 2, 3 and 5.
        Emu.set("coins", (short) 0x5321);
        assertEquals(30000, Emu.call("getUpgradeCost", 0)); // level 1's 20000, slot 0 adds 10000
        assertEquals(35000, Emu.call("getUpgradeCost", 1));
        assertEquals(55000, Emu.call("getUpgradeCost", 2));
        Emu.set("bonus2", 40000);
        Emu.set("rankValue", 0);
        // 55000 is more than the 40000 held, so nothing is bought.
        Emu.set("currentIndex", 2); // too dear
        Emu.call("tryBuyUpgrade");
        Emu.set("currentIndex", 3); // level 5 is the top
        Emu.call("tryBuyUpgrade");
        // Neither purchase went through.
        assertEquals(0, Emu.getInt("rankValue"));
        Emu.set("coins", (short) 0x6666);
        Emu.call("addUpgrade", 0x1111); // each stat stays at 6
        assertEquals(0x6666, Emu.getInt("coins"));
    }

    @Test
    public void theRecordLayout() throws Exception {
        newCareer();
        Emu.set("bonus2", 0x01020304);
        Emu.set("coins", (short) 0x1234);
        Emu.call("persistState", true);
        // "PG10" is the record store the save writes to.
        RecordStore rs = MIDletBridge.getRecordStoreManager().openRecordStore("PG10", false);
        byte[] r = rs.getRecord(rs.enumerateRecords(null, null, false).nextRecordId());
        assertEquals(379, r.length);
        assertEquals(4, r[0]);
        assertEquals(0, r[3]); // a career
        assertEquals(1, r[4]); // its golfer
        // Values are stored low byte first: coins at 5 and 6, bonus2 from byte 7 (0x04) to byte 10
        // (0x01).
        assertEquals(0x34, r[5]);
        assertEquals(0x12, r[6]);
        assertEquals(0x04, r[7]);
        assertEquals(0x01, r[10]);
        // 138 + 241 = 379, the record length asserted above.
        assertEquals(138, Emu.getInt("offsetFont")); // then the round snapshot, keyState[241]
    }
}
