import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Job 1: the MIDlet starts, the logo shows while the assets load, the title slide plays. */
public class StartTest {

    @Test
    public void logoWhileAssetsLoadThenTitleSlideThenMenu() throws Exception {
        GameCanvas view = Phone.start();
        List<Integer> screens = new ArrayList<Integer>();
        screens.add(view.screenState);
        for (int i = 0; i < 40 && view.screenState != 16; i++) {
            Phone.tick();
            if (view.screenState != screens.get(screens.size() - 1)) screens.add(view.screenState);
        }
        assertEquals("[257, 258, 16]", screens.toString());
        assertEquals(15, view.characterImages.length);
        assertNotNull(view.menuImages[17]);
        assertNotNull(view.levelSelectImages[2]);

        // The title slides in, then its tiles drop; the screen waits there for confirm.
        Phone.ticks(60);
        assertEquals(16, view.screenState);
        assertEquals(120, view.menuIndex);
        assertEquals(GameCanvas.levelTileSizes.length, view.fadeSteps);
        Phone.tap(Phone.CONFIRM);
        assertEquals(1024, view.screenState);
    }
}
