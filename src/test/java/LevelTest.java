import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

/** The board rules the jobs rest on: collision flags, pad claims, group windows, load stages. */
public class LevelTest {
    final Level level = Level.create();

    static FrameAnimator walker(int width, int x, int y) {
        FrameAnimator a = new FrameAnimator(width, 0, ImageCache.frameSpans[0]);
        a.configure(new int[]{x, y}, 0, 0);
        return a;
    }

    int flags(int x, int y) {
        return level.collidesWith(walker(16, x, y), x, y, 0);
    }

    @Test
    public void collisionFlagsOfTilesByWhereTheWalkerStands() {
        level.setLevel((byte) 0);
        assertEquals(256, flags(16, 64));
        assertEquals(256 | 512, flags(144, 96));
        // Inside the cell of the tile at column 2, and just past its reach of half the walker's
        // width.
        assertEquals(256 | 0x400, flags(57, 128));
        assertEquals(256, flags(56, 128));
        level.setLevel((byte) 1);
        // Ladder cells report 0x20 from one tile above down to their top; the top tile reports
        // 0x80 only when standing exactly at its top.
        assertEquals(256 | 0x20, flags(48, 288));
        assertEquals(256 | 0x80 | 0x20, flags(48, 128));
        assertEquals(256, flags(48, 120));
        level.setLevel((byte) 6);
        assertEquals(256 | 16, flags(304, 224));
    }

    @Test
    public void padsRecordTheCellStopAtTheCentreAndClaimTheNextFreePadOfTheRing() {
        level.setLevel((byte) 6);
        FrameAnimator walker = walker(16, 104, 384);
        assertEquals(256 | 0x40, level.collidesWith(walker, 104, 384, 1));
        assertFalse(walker.isStopped());
        assertEquals(256 | 0x40, level.collidesWith(walker, 112, 384, 1));
        assertTrue(walker.isStopped());
        assertArrayEquals(new int[]{1, 0}, walker.getOffset());

        assertArrayEquals(new int[]{8, 4, 1}, level.pickTarget(walker));
        assertArrayEquals(new int[]{1, 1}, walker.getOffset());
        assertArrayEquals(new int[]{10, 4, 1}, level.pickTarget(walker));
        // From the third pad the ring reaches the first, which nobody claimed.
        assertArrayEquals(new int[]{3, 12, 1}, level.pickTarget(walker));
        assertNull(level.pickTarget(walker));

        level.clearSprite(walker);
        assertArrayEquals(new int[]{-1, -1}, walker.getOffset());
        assertEquals(-1, MapTables.tileCoords[6][1][0][2]);
        assertNull(level.lookupSpot(walker));
        assertNull(level.pickTarget(walker));
    }

    int[] window(String name) throws Exception {
        Field f = Level.class.getDeclaredField(name);
        f.setAccessible(true);
        return (int[]) f.get(level);
    }

    @Test
    public void groupWindowsFollowTheCameraOnlyAtTheScreenCentre() throws Exception {
        level.setLevel((byte) 0);
        int[][][] tiles = MapTables.tileCoords[0];
        level.initColumn(144, 0);
        int end = window("groupEnd")[0];
        assertTrue(tiles[0][end][0] * 32 < 144 + 192);
        assertTrue(end == tiles[0].length - 1 || tiles[0][end + 1][0] * 32 >= 144 + 192);

        level.pushRight(400, 95, 0);
        assertEquals(0, window("groupStart")[0]);
        assertEquals(end, window("groupEnd")[0]);
        level.pushRight(400, 96, 0);
        int start = window("groupStart")[0];
        assertTrue(start > 0);
        assertTrue(tiles[0][start][0] * 32 < 400 - 128 || start == tiles[0].length - 1);
        assertTrue(window("groupEnd")[0] > end);

        level.pushLeft(144, 96, 0);
        int back = window("groupStart")[0];
        assertTrue(back < start);
        assertTrue(tiles[0][back - 1][0] * 32 <= 144 - 128);
        assertTrue(window("groupEnd")[0] < tiles[0].length - 1);
    }

    @Test
    public void eachLoadStageTakesTwoCallsFromPageZero() throws Exception {
        Phone.start();
        level.init();
        assertEquals(10, level.getPageCount());
        level.setPage(0);
        level.applyOne();
        assertEquals(0, level.getMode());
        assertEquals(1, level.getSelection());
        level.applyOne();
        assertEquals(1, level.getMode());
        level.applyTwo();
        level.applyTwo();
        level.applyThree();
        assertNotNull(level.spriteImages[0]);
        assertNull(level.spriteImages[1]);
        // A non-zero page restarts at stage 0 with the first call only moving the stage on.
        level.setPage(5);
        level.applyOne();
        assertEquals(1, level.getMode());
        assertEquals(6, level.getSelection());
    }
}
