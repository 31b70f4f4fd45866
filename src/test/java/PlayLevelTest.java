import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 3: playing a level through to the next one. */
public class PlayLevelTest {

    static FrameAnimator sprite(double x) {
        for (FrameAnimator s : Phone.sprites()) if (s.getOriginX() == x) return s;
        return null;
    }

    static int cameraX() {
        return Phone.view.level.getTileX() * 32 + Phone.view.level.getOffsetX();
    }

    @Test
    public void playsLevelOneThroughTheDoorIntoLevelTwo() throws Exception {
        GameCanvas view = Phone.toMenu();
        Phone.pick(0);
        Phone.until(2048, 100);
        FrameAnimator box = Phone.sprites()[0];
        FrameAnimator key = Phone.sprites()[1];

        // Off the ledge onto the box, then down to the platform beside it.
        Phone.walkTo(168);
        Phone.rest();
        assertEquals(192, Phone.player().getOriginY());
        Phone.walkTo(152);
        Phone.rest();
        assertEquals(224, Phone.player().getOriginY());
        assertEquals(152 - 96, cameraX());

        // Push the box 8 px a step until it drops to the floor, follow it, push it into the pit.
        Phone.walkTo(160);
        assertEquals(184, box.getOriginX());
        Phone.walkTo(184);
        Phone.rest();
        assertEquals(208, box.getOriginX());
        assertEquals(384, box.getOriginY());
        Phone.walkTo(200);
        Phone.rest();
        Phone.walkTo(184);
        Phone.rest();
        Phone.walkTo(216);
        Phone.rest();
        assertEquals(416, box.getOriginY());

        // Over the box to the key, and back to the door.
        Phone.walkTo(280);
        assertFalse(key.isRunning());
        assertTrue(view.keyCollected);
        assertEquals(280 - 96, cameraX());
        Phone.walkTo(80);
        Phone.tick();
        assertEquals(5, Phone.player().getSequence());
        int doorTicks = 0;
        for (int frame = view.arrowFrame; view.screenState == 2048; doorTicks++) {
            Phone.tick();
            if (view.screenState == 2048) assertEquals(++frame, view.arrowFrame);
        }
        assertEquals(GameCanvas.arrowFrames.length - 1, doorTicks);

        // Between levels; confirm once the halves and figures are in.
        assertEquals(32, view.screenState);
        Phone.ticks(40);
        Phone.tap(Phone.CONFIRM);
        assertEquals(2048, view.screenState);
        assertEquals(1, view.savedLevel);
        assertEquals(1, Phone.saved());

        // Level 2: up the ladder.
        Phone.walkTo(48);
        Phone.hold(Canvas.UP, 40);
        assertEquals(128, Phone.player().getOriginY());
        assertEquals(1, Phone.player().getSequence());
    }

    @Test
    public void walkingIntoClayDigsIt() throws Exception {
        Phone.continueAt(2);
        FrameAnimator clay = sprite(240);
        Phone.walkTo(224);
        assertEquals(3, clay.getSequence());
        Phone.rest();
        assertFalse(clay.isRunning());
        Phone.walkTo(240);
    }

    @Test
    public void pushedIceSlidesOnByItselfWithTheCamera() throws Exception {
        Phone.continueAt(4);
        FrameAnimator ice = sprite(208);
        Phone.walkTo(80);
        Phone.hold(Canvas.UP, 28);
        Phone.walkTo(184);
        Phone.walkTo(192);
        Phone.ticks(12);
        assertEquals(192, Phone.player().getOriginX());
        assertTrue(ice.getOriginX() > 240);
        assertEquals(ice.getOriginX() - 96, cameraX());
    }
}
