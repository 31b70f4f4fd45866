import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 11: the main menu's last entry releases the music and ends the MIDlet. */
public class ExitTest {

    @Test
    public void exitReleasesTheMusicAndEndsTheMidlet() throws Exception {
        GameCanvas view = Phone.toMenu();
        assertNotNull(view.musicPlayer.player);
        Phone.pick(5);
        assertEquals(259, view.screenState);
        for (int i = 0; i < 20 && Phone.midlet.view != null; i++) Phone.tick();
        assertNull(Phone.midlet.view);
        assertNull(view.musicPlayer.player);
        assertNotSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
