import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 5: a hazard tile ends the level in the game-over menu; retry or back to the menu. */
public class DeathTest {

    /** On level 7, over the pads and off the right ledge onto the hazard tiles. */
    static void die() {
        Phone.walkTo(112);
        Phone.rest();
        Phone.walkTo(296);
        for (int i = 0; i < 60 && Phone.view.screenState == 2048; i++) Phone.tick();
    }

    @Test
    public void hazardEndsTheLevelThenRetryRestartsTheSavedLevelOrBackToMenu() throws Exception {
        GameCanvas view = Phone.continueAt(6);
        die();
        assertEquals(64, view.screenState);
        assertEquals(224, Phone.player().getOriginY());
        assertEquals(3, Phone.player().getSequence());

        // Entry 0: the saved level again from its start.
        Phone.tap(Phone.CONFIRM);
        assertEquals(2048, view.screenState);
        assertEquals(6, view.savedLevel);
        assertEquals(GameCanvas.playerStarts[6][0], Phone.player().getOriginX());
        assertEquals(GameCanvas.playerStarts[6][1], Phone.player().getOriginY());

        // Entry 1: the main menu.
        die();
        assertEquals(64, view.screenState);
        Phone.tapAction(Canvas.DOWN);
        Phone.tap(Phone.CONFIRM);
        assertEquals(1024, view.screenState);
    }
}
