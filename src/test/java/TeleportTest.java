import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

/** Job 4: teleport pads send the player, or a pushed box, to another free pad. */
public class TeleportTest {
    /** The colour of the placeholder /s1.png: pads and the trail overlay. */
    static final int PAD_SHEET = 0x00C8C8;

    @Test
    public void playerOnAPadCentreGoesToTheNextFreePadWithTrailAndPan() throws Exception {
        GameCanvas view = Phone.continueAt(6);
        Phone.tick();
        int padPixels = Phone.pixels(PAD_SHEET);
        Phone.walkTo(112);
        FrameAnimator player = Phone.player();
        assertEquals(7, player.getSequence());
        Phone.ticks(3);
        assertTrue(view.trailIndex > 1);
        assertTrue(Phone.pixels(PAD_SHEET) > padPixels);
        // The pad after the one stood on in the ring, (8, 4), is claimed.
        assertEquals(1, MapTables.tileCoords[6][1][1][2]);
        for (int i = 0; i < 20 && !view.scrolling; i++) Phone.tick();
        assertTrue(view.scrolling);
        assertEquals(272, player.getOriginX());
        assertEquals(128, player.getOriginY());
        Phone.rest();
        assertEquals(272 - 96, view.level.getTileX() * 32 + view.level.getOffsetX());
        assertEquals(128 - 96, view.level.getTileY() * 32 + view.level.getOffsetY());
    }

    @Test
    public void pushedBoxTeleportsAndTheSpritesStayInDrawOrder() throws Exception {
        Phone.continueAt(6);
        FrameAnimator[] start = Phone.sprites().clone();
        FrameAnimator box = start[0];
        Phone.walkTo(112);
        Phone.rest();
        // Down onto the boxes' platform, dig the clay, push the first box off the left edge.
        Phone.walkTo(248);
        Phone.rest();
        Phone.walkTo(160);
        Phone.rest();
        Phone.walkTo(104);
        Phone.rest();
        assertEquals(384, box.getOriginY());
        // Down beside it, and push it onto the floor pad.
        Phone.walkTo(56);
        Phone.rest();
        Phone.walkTo(88);
        assertEquals(112, box.getOriginX());
        Phone.tick();
        assertEquals(7, box.getSequence());
        Phone.rest();
        assertEquals(272, box.getOriginX());
        assertEquals(128, box.getOriginY());

        FrameAnimator[] now = Phone.sprites();
        assertEquals(new HashSet<FrameAnimator>(Arrays.asList(start)), new HashSet<FrameAnimator>(Arrays.asList(now)));
        for (int i = 1; i < now.length; i++) {
            assertTrue(now[i - 1].getOriginX() <= now[i].getOriginX());
        }
    }
}
