/*
 * Checks that continuing with no save starts stage 0 and that continuing at stage 12 starts that
 * stage, by comparing the saved level, the player's start column and the sprite count against the
 * GameCanvas tables.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 6: continue starts the saved level, or level 1 without a save. */
public class ContinueTest {

    @Test
    public void continueStartsTheSavedLevelOrLevelOne() throws Exception {
        GameCanvas view = Phone.toMenu();
        Phone.clearSave();
        Phone.pick(1);
        Phone.until(2048, 100);
        // Level one is index 0 here, since savedLevel and the stage tables count from 0.
        assertEquals(0, view.savedLevel);
        assertEquals(GameCanvas.stageSpriteTypes[0].length, Phone.sprites().length);

        Phone.continueAt(12);
        assertEquals(12, view.savedLevel);
        assertEquals(GameCanvas.playerStarts[12][0], Phone.player().getOriginX());
        assertEquals(GameCanvas.stageSpriteTypes[12].length, Phone.sprites().length);
        assertEquals(12, Phone.saved());
    }
}
