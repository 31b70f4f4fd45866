/*
 * Drives the pause menu over a level continued at index 0. Confirm opens state 2064 and entry 0
 * resumes play at 2048. Entries 1 to 3 each open their own screen, and back returns first to the
 * menu and then to play. Entry 4 leaves for the main menu at 1024.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 7: the pause menu over a running level. */
public class PauseTest {

    @Test
    public void pauseMenuResumesOpensItsScreensAndLeavesForTheMainMenu() throws Exception {
        GameCanvas view = Phone.continueAt(0);
        Phone.tap(Phone.CONFIRM);
        assertEquals(2064, view.screenState);
        Phone.pick(0);
        assertEquals(2048, view.screenState);

        int[] screens = {2065, 2066, 2067};
        for (int entry = 1; entry <= 3; entry++) {
            Phone.tap(Phone.CONFIRM);
            Phone.pick(entry);
            assertEquals(screens[entry - 1], view.screenState);
            Phone.tap(Phone.BACK);
            assertEquals(2064, view.screenState);
            // The second back closes the pause menu, so each pass of the loop starts from play.
            Phone.tap(Phone.BACK);
            assertEquals(2048, view.screenState);
        }

        // The level stood still meanwhile.
        assertEquals(GameCanvas.playerStarts[0][0], Phone.player().getOriginX());
        Phone.tap(Phone.CONFIRM);
        Phone.pick(4);
        assertEquals(1024, view.screenState);
    }
}
