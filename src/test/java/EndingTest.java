import static org.junit.Assert.*;

import org.junit.Test;

/** Job 12: after level 20 the ending shows, and confirm there returns to the main menu. */
public class EndingTest {

    @Test
    public void confirmAfterLevelTwentyShowsTheEndingThenTheMenu() throws Exception {
        GameCanvas view = Phone.continueAt(19);
        // Level 20 solved: dig and push a way through to the key, then back to the door.
        Phone.play("LULLLRRRUULLLLLLLLRRRRRRRRRRRR");
        assertTrue(view.keyCollected);
        Phone.until(32, 40);
        Phone.ticks(40);
        Phone.tap(Phone.CONFIRM);
        assertEquals(128, view.screenState);
        assertEquals(19, view.savedLevel);

        // The figure slides in; confirm is taken once it has settled.
        Phone.ticks(8);
        assertEquals(252, view.menuIndex);
        Phone.tap(Phone.CONFIRM);
        assertEquals(1024, view.screenState);
    }
}
