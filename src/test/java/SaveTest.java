import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Saving: the "PG10" record is written where the code saves and read at start; Continue resumes a round. */
public class SaveTest {

    static byte[] record() throws Exception {
        RecordStore rs = MIDletBridge.getRecordStoreManager().openRecordStore("PG10", false);
        // Reads the first record the enumeration gives.
        return rs.getRecord(rs.enumerateRecords(null, null, false).nextRecordId());
    }

    @Test
    public void continueResumesASavedRoundAfterARestart() throws Exception {
        Emu.start();
        Emu.boot();
        assertEquals(10, Emu.call("getItemId", 0)); // no Continue yet
        Emu.key(-2);
        Emu.key(-5); // Career
        Emu.waitInt("currentScreen", 51, 5000);
        Emu.key(-5); // first golfer
        Emu.waitInt("currentScreen", 52, 5000);
        Emu.key(-5); // first tour
        Emu.waitInt("currentScreen", 53, 5000);
        while (Emu.getInt("screenState") != 4) {
            Emu.key(-5); // first event, through its loading and intro
        }
        // The host pauses the game (it saves), then the game starts again.
        MIDletBridge.getMIDletAccess(Emu.midlet()).pauseApp();
        byte[] saved = record();
        // The record is exactly offsetTotal bytes long; SaveTest's second half relies on a
        // different length being refused.
        assertEquals(Emu.getInt("offsetTotal"), saved.length);
        assertEquals(4, saved[0]);
        // The byte at hasSavedOffset is 1 while a round is saved.
        assertEquals(1, saved[Emu.getInt("hasSavedOffset")]);
        EmuRestart.restart();
        Emu.boot();
        // bonusUnlocked false shows a career was read back from the record.
        assertEquals(false, Emu.get("bonusUnlocked")); // a career is loaded
        // Continue (id 9) now heads the menu; before the save the first item was 10.
        assertEquals(9, Emu.call("getItemId", 0)); // Continue
        Emu.key(-5);
        Emu.waitInt("screenState", 3, 5000);
        assertEquals(5, Emu.getInt("modeIndex"));
        assertEquals(0, Emu.getInt("selectedLevel"));
        assertEquals(0, Emu.getInt("cursorPos"));

        // A record of another length is refused: the defaults (no career, no round) stand.
        RecordStore rs = MIDletBridge.getRecordStoreManager().openRecordStore("PG10", false);
        // One byte longer, the rest unchanged, so only the length differs.
        byte[] longer = new byte[saved.length + 1];
        System.arraycopy(saved, 0, longer, 0, saved.length);
        rs.setRecord(rs.enumerateRecords(null, null, false).nextRecordId(), longer, 0, longer.length);
        EmuRestart.restart();
        Emu.boot();
        // With the record refused, bonusUnlocked is true and no dialog shows, as on a first start.
        assertTrue((Boolean) Emu.get("bonusUnlocked"));
        assertFalse((Boolean) Emu.get("dialogShown"));
        assertEquals(10, Emu.call("getItemId", 0));
    }
}
