/*
 * Tests two GameCanvas rules on the emulated phone from Phone.start(): reorderSprite moving one
 * sprite within the array to its new draw position, and saveProgress and loadProgress on the "key"
 * record store. The sprite array is swapped in by reflection, because the field is private.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** GameCanvas rules under several jobs: draw order of sprites, and the save record. */
public class GameRulesTest {

    /**
     * Builds a 32 px wide animator on frame table 2, standing at (x, y); the tests vary only its
     * origin and its running flag.
     */
    static FrameAnimator box(int x, int y) {
        FrameAnimator a = new FrameAnimator(32, 2, ImageCache.frameSpans[2]);
        a.configure(new int[]{x, y}, -1, 0);
        return a;
    }

    static void setSprites(GameCanvas view, FrameAnimator[] sprites) throws Exception {
        Field f = GameCanvas.class.getDeclaredField("sprites");
        f.setAccessible(true);
        f.set(view, sprites);
        // spriteCount is set to the new array's length, so the count and the array agree.
        view.spriteCount = sprites.length;
    }

    @Test
    public void reorderKeepsEverySpriteAndPutsTheMovedOneInDrawOrder() throws Exception {
        GameCanvas view = Phone.start();
        FrameAnimator a = box(48, 384), dug = box(80, 384), b = box(112, 384), moved = box(144, 352);
        dug.setRunning(false);
        FrameAnimator[] sprites = {a, moved, dug, b};
        setSprites(view, sprites);
        // Moved right past a stopped sprite and into b's column, above b: drawn after it.
        moved.setOriginX(112);
        // The array is rearranged in place, so the local sprites array shows the new order.
        assertEquals(3, view.reorderSprite(1, 0));
        assertArrayEquals(new FrameAnimator[]{a, dug, b, moved}, sprites);

        // Back left past b and the stopped sprite, to stand before a.
        moved.setOriginY(384);
        moved.setOriginX(16);
        // From index 3, now at (16, 384), left of a at 48, it returns 0 and the others shift right
        // by one.
        assertEquals(0, view.reorderSprite(3, 2));
        assertArrayEquals(new FrameAnimator[]{moved, a, dug, b}, sprites);
    }

    @Test
    public void theSaveIsOneRecordAndAnythingElseReadsAsNoSave() throws Exception {
        GameCanvas view = Phone.start();
        // The store is deleted first, so the first save starts from no record.
        Phone.clearSave();
        view.savedLevel = 4;
        assertTrue(view.saveProgress());
        view.savedLevel = 9;
        // The second save overwrites the first rather than adding to it, so loading gives 9.
        assertTrue(view.saveProgress());
        view.savedLevel = 0;
        assertTrue(view.loadProgress());
        assertEquals(9, view.savedLevel);

        RecordStore store = RecordStore.openRecordStore("key", true);
        // A second record now sits beside the save, and the load then fails and leaves savedLevel
        // at 9.
        store.addRecord(new byte[]{3}, 0, 1);
        store.closeRecordStore();
        assertFalse(view.loadProgress());
        assertEquals(9, view.savedLevel);
    }
}
