/*
 * Checks the music player's state as screens change. music() ticks once before reading the state,
 * so each check sees the screen just entered.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Test;

/** Job 10: the music plays during a level while sound is on, and stops everywhere else. */
public class SoundTest {

    /** The player's state once a tick has run on the screen now shown. */
    static int music() {
        Phone.tick();
        return Phone.view.musicPlayer.player.getState();
    }

    @Test
    public void musicPlaysOnlyDuringPlayAndTheSoundScreenTurnsItOff() throws Exception {
        GameCanvas view = Phone.continueAt(0);
        assertEquals(Player.STARTED, music());
        // Confirm opens the pause menu, where the player is only prefetched, not started.
        Phone.tap(Phone.CONFIRM);
        assertEquals(Player.PREFETCHED, music());
        Phone.tap(Phone.BACK);
        assertEquals(Player.STARTED, music());
        Phone.tap(Phone.BACK);
        assertEquals(2080, view.screenState);
        assertEquals(Player.PREFETCHED, music());
        Phone.tap(Phone.BACK);
        assertEquals(Player.STARTED, music());

        Phone.toMenu();
        assertEquals(Player.PREFETCHED, music());
        Phone.pick(4);
        assertEquals(1027, view.screenState);
        // On the sound screen, down clears bit 0 of soundFlags, and the setting outlasts leaving
        // and continuing a level.
        Phone.tapAction(Canvas.DOWN);
        assertEquals(0, view.soundFlags & 1);
        Phone.tap(Phone.CONFIRM);
        assertEquals(1024, view.screenState);
        Phone.continueAt(0);
        Phone.ticks(3);
        assertEquals(0, view.soundFlags & 1);
        assertEquals(Player.PREFETCHED, music());

        Phone.toMenu();
        Phone.pick(4);
        // Up sets the sound bit again and back leaves the screen, so music starts once more in the
        // level.
        Phone.tapAction(Canvas.UP);
        Phone.tap(Phone.BACK);
        Phone.continueAt(0);
        assertEquals(Player.STARTED, music());
    }
}
