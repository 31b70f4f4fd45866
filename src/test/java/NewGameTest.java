import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Job 2: a new game shows the two loading bars and starts level 1, and the save names it. */
public class NewGameTest {

    @Test
    public void loadsFramesAndPagesThenStartsLevelOneAndSavesIt() throws Exception {
        GameCanvas view = Phone.toMenu();
        Phone.save(7);
        Phone.pick(0);
        assertEquals(513, view.screenState);
        int frameSteps = 0;
        while (view.screenState == 513) {
            Phone.tick();
            frameSteps++;
        }
        // One step per set sheet, per frame and per move on (5 sets, 41 frames), then the
        // tick that moves on to the level pages.
        assertEquals(51 + 1, frameSteps);
        Image[][] playerFrames = view.resources.getImages(0);
        assertEquals(25, playerFrames[1].length);
        assertEquals(playerFrames[1][24].getWidth(), playerFrames[0][24].getWidth());
        assertNotNull(view.resources.getImages(4)[0][0]);

        // Level pages: two calls for each of the five stages (backgrounds, map, three sheets).
        StringBuilder modes = new StringBuilder();
        while (view.screenState == 514) {
            Phone.tick();
            modes.append(view.sceneMode);
        }
        // The eleventh tick finds the ten pages built and starts the level.
        assertEquals("00112233444", modes.toString());
        assertEquals(3, view.level.spriteImages.length);
        assertNotNull(view.level.spriteImages[2]);

        assertEquals(2048, view.screenState);
        assertEquals(0, view.savedLevel);
        assertEquals(GameCanvas.playerStarts[0][0], Phone.player().getOriginX());
        assertEquals(0, Phone.saved());
    }

    @Test
    public void secondNewGameStartsWithoutLoadingAgain() throws Exception {
        GameCanvas view = Phone.toMenu();
        Phone.pick(0);
        Phone.until(2048, 100);
        Phone.toMenu();
        Phone.pick(0);
        assertEquals(2048, view.screenState);
    }
}
