/** Shared steps of the round-flow tests: boot to the main menu, the debug unlock, and a hole's load and intro. */
final class RoundFlow {

    private RoundFlow() {
    }

    /** Boots to the main menu and keys in the debug unlock (1 3 7 9 twice) that checkKeySequences follows there. */
    static void toMainMenuUnlocked() throws Exception {
        Emu.toMainMenu();
        Thread.sleep(500);
        for (int k : new int[] { '1', '3', '7', '9', '1', '3', '7', '9' }) {
            Emu.key(k);
        }
        // inputReady is what the later debug keys need (3 perfect shot, 7 hole skip).
        if (!(Boolean) Emu.get("inputReady")) {
            throw new AssertionError("debug unlock not taken");
        }
        // Lets the menu settle after the eight keys before the caller goes on.
        Thread.sleep(1500);
    }

    /** From the loading screen (3): waits for the load, fire to the intro (15), fire into play (4). */
    static void loadAndTeeOff() throws Exception {
        Emu.waitInt("screenState", 3, 5000);
        // Loading (3) and intro (15) both take fire; the loop keeps pressing until play or 30 s,
        // and notes whether the intro was seen.
        boolean intro = false;
        long end = System.currentTimeMillis() + 30000;
        int st;
        while (((st = Emu.getInt("screenState")) == 3 || st == 15) && System.currentTimeMillis() < end) {
            intro |= st == 15;
            Emu.key(-5);
            Thread.sleep(300);
        }
        // A run that passed from loading straight to play fails here even though it reached 4.
        if (!intro) {
            throw new AssertionError("no hole intro");
        }
        Emu.waitInt("screenState", 4, 5000);
    }

    /** Plays the human's shots with the debug perfect shot (key 3) until the check holds. */
    static void perfectShotsUntil(String what, long millis, Emu.Check check) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                // The message carries the four states the loop reads, to show where play stuck.
                throw new AssertionError("timed out waiting for " + what + " gs=" + Emu.getInt("gameState") + " mc="
                        + Emu.getInt("menuCursor") + " act=" + Emu.getInt("activeItem") + " ph=" + Emu.getInt("phase"));
            }
            // Key 3 is pressed only at the aim, the state ShotTest.waitAim waits for, so it never
            // falls on another screen.
            if (Emu.getInt("screenState") == 4 && Emu.getInt("activeItem") == 0 && Emu.getInt("gameState") == 0
                    && Emu.getInt("menuCursor") == 2) {
                Emu.key('3');
            } else if (Emu.getInt("gameState") == 56) {
                // The stroke limit's pick-up message, where a hole's lie kept the ball from the cup.
                Emu.key(-5);
            }
            Thread.sleep(100);
        }
    }

    /** Waits for the results screen (13) to be shown after a hole. */
    static void waitResults(long millis) throws Exception {
        Emu.waitFor("the results screen", millis, new Emu.Check() {
            public boolean ok() throws Exception {
                return Emu.getInt("currentScreen") == 13 && Emu.getInt("screenState") == 11;
            }
        });
        // 500 ms after the results show, before the caller's fire.
        Thread.sleep(500);
    }
}
