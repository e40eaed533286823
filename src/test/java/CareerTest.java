import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Career: new career, tour hub, event list, an event won (prize, points, unlocks), the pro shop, continue or start anew. */
public class CareerTest {

    static int event(int tour, int i) throws Exception {
        return ((int[]) Emu.get("bestTimes2"))[tour] >> i * 3 & 7; // 0 locked, 1 new, 2 open, 3 won, 4 perfect
    }

    static boolean locked(int item) throws Exception {
        return (Boolean) Emu.call("isFlagSet3", item);
    }

    static void until(int screen, int key) throws Exception {
        // Ten presses at most, so a wrong path fails the assert instead of looping on.
        for (int i = 0; i < 10 && Emu.getInt("currentScreen") != screen; i++) {
            Emu.key(key);
        }
        assertEquals(screen, Emu.getInt("currentScreen"));
    }

    /** The debug code's hole skip (1 and 7 held together) ends the event as won. */
    static void skipEvent() throws Exception {
        // Set directly, as the unlock key sequence does on the main menu.
        Emu.set("inputReady", true);
        for (int i = 0; i < 20 && Emu.getInt("currentScreen") != 13; i++) {
            Emu.call("keyPressed", (int) '1');
            Emu.call("keyPressed", (int) '7');
            // Both keys are held across frames; the 800 ms gives the hole time to end before
            // trying again.
            Thread.sleep(200);
            Emu.call("keyReleased", (int) '1');
            Emu.call("keyReleased", (int) '7');
            Thread.sleep(800);
        }
        Emu.waitInt("currentScreen", 13, 5000);
    }

    @Test
    public void anEventWonPaysAndUnlocksThenTheShopSells() throws Exception {
        Emu.start();
        Emu.boot();
        // Down to Career, the second row.
        Emu.key(-2);
        Emu.key(-5); // Career: no career yet, so golfer select
        Emu.waitInt("currentScreen", 51, 5000);
        Emu.key(-5);
        Emu.waitInt("currentScreen", 52, 5000);
        assertFalse(locked(0));
        assertTrue(locked(1) && locked(2)); // tours 2 and 3
        assertEquals(20000, Emu.getInt("bonus2"));
        Emu.key(-5);
        Emu.waitInt("currentScreen", 53, 5000);
        assertEquals(1, event(0, 0)); // new
        assertEquals(0, event(0, 1)); // locked
        // Fire through the event's screens until play starts (screenState 4).
        while (Emu.getInt("screenState") != 4) {
            Emu.key(-5);
        }
        skipEvent();
        Emu.key(-5);
        Emu.waitInt("dialogState3", 2, 5000);
        assertEquals("The event is won!", Emu.get("playerName2")); // 266
        until(53, -5);
        assertEquals(23000, Emu.getInt("bonus2")); // the prize
        assertEquals(1, ((int[]) Emu.get("bestLevels"))[0]); // points
        assertEquals(3, event(0, 0)); // won
        assertEquals(1, event(0, 1)); // unlocked by the point
        assertEquals(0, event(0, 3)); // needs 3 points

        // Pro shop: the fourth stat for 20000 through the confirm dialog.
        until(52, -7);
        // The fourth stat is row 3.
        while (Emu.getInt("currentIndex") != 3) {
            Emu.key(-2);
        }
        Emu.key(-5);
        Emu.waitInt("currentScreen", 56, 5000);
        Emu.key(-1);
        assertEquals(20000, Emu.call("getUpgradeCost", 3));
        Emu.key(-5);
        Emu.waitInt("currentScreen", 7, 5000);
        assertEquals(5, Emu.getInt("confirmType"));
        Emu.key(-1); // yes
        Emu.key(-5);
        Emu.waitInt("currentScreen", 56, 5000);
        // 23000 - 20000 = 3000.
        assertEquals(3000, Emu.getInt("bonus2"));
        assertEquals(2, Emu.call("getUpgradeLevel", 3));

        // Career again from the main menu: continue? No starts a new one.
        until(16, -7);
        // Id 11 is Career.
        while ((Integer) Emu.call("getItemId", Emu.getInt("currentIndex")) != 11) {
            Emu.key(-2);
        }
        Emu.key(-5);
        Emu.waitInt("currentScreen", 57, 5000);
        // Down moves from Yes to No.
        Emu.key(-2); // no
        Emu.key(-5);
        Emu.waitInt("currentScreen", 51, 5000);
        // A new career puts the money back to 20000 and the events to their start.
        assertEquals(20000, Emu.getInt("bonus2"));
        assertEquals(1, event(0, 0));
    }
}
