import static org.junit.Assert.*;

import org.junit.Test;

/** The frame jumps that end the player's and sprites' sequences. */
public class FrameAnimatorTest {

    @Test
    public void advanceFollowsJumpEntriesButNotSkipEntriesAndRetreatFollowsNeither() {
        FrameAnimator player = new FrameAnimator(16, 0, ImageCache.frameSpans[0]);
        // Sequence 3 {7, 8, 9, 15, 15, 15, -6}: the -6 holds it on frame 5.
        player.setSequence(3);
        for (int i = 0; i < 5; i++) player.advance();
        assertEquals(5, player.getFrame());
        assertEquals(-6, player.peekNextFrame());
        player.advance();
        assertEquals(5, player.getFrame());

        // Sequence 7 ends in -50 entries, which are landed on like frames, then -15 jumps back
        // to the last of them.
        player.setSequence(7);
        player.setFrame(10);
        assertTrue(player.peekNextFrame() < 0);
        player.advance();
        assertEquals(11, player.getFrame());
        player.setFrame(14);
        player.advance();
        assertEquals(14, player.getFrame());
        // Backwards from frame 0 wraps to the jump entry itself.
        player.setFrame(0);
        player.retreat();
        assertEquals(15, player.getFrame());

        // Choosing the same sequence keeps the frame; another one rewinds.
        player.setSequence(7);
        assertEquals(15, player.getFrame());
        player.setSequence(8);
        assertEquals(0, player.getFrame());
    }
}
