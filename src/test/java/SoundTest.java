import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.media.Player;

import org.junit.Test;

/** Sound: with sound on, menu music and effects play through Players made from /snd; with sound off, none. */
public class SoundTest {

    static int playerState() throws Exception {
        Player p = (Player) Emu.get("player");
        // -1 stands for no player and matches no Player state constant.
        return p == null ? -1 : p.getState();
    }

    @Test
    public void musicAndEffectsPlayOnlyWithSoundOn() throws Exception {
        Emu.start();
        Emu.waitInt("currentScreen", 8, 20000);
        Emu.waitInt("screenState", 11, 5000);
        Emu.key(-1); // "yes" on the sound prompt
        Emu.key(-5);
        Emu.waitInt("screenState", 12, 20000);
        Emu.key(-5);
        Emu.waitInt("currentScreen", 16, 5000);
        Emu.waitInt("currentMusicIndex", 21, 10000); // menu music
        assertEquals(Player.STARTED, playerState());
        // The music ends and closes its player; a move on the menu then plays effect 17.
        Emu.waitFor("the music to end", 10000, new Emu.Check() {
            public boolean ok() throws Exception {
                return playerState() != Player.STARTED;
            }
        });
        Emu.key(-2);
        Emu.waitInt("currentMusicIndex", 17, 10000);
        assertEquals(Player.STARTED, playerState());
        // Options, sound off: the players stop and menu moves play nothing.
        while (Emu.getInt("currentIndex") != 3) {
            Emu.key(-2);
        }
        Emu.key(-5);
        Emu.waitInt("currentScreen", 18, 5000);
        // Sound was turned on at the prompt; after this right press, confirmed is false and the
        // player is gone.
        Emu.key(-4);
        assertEquals(false, Emu.get("confirmed"));
        assertNull(Emu.get("player"));
        Emu.key(-2);
        // A down and an up on the menu: neither makes a player.
        Emu.key(-1);
        Thread.sleep(500);
        assertNull(Emu.get("player"));
    }
}
