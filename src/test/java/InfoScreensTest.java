import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 9: version text and the scrolling instructions from the main menu. */
public class InfoScreensTest {

    @Test
    public void versionTextAndInstructionsScrollAndBackReturns() throws Exception {
        GameCanvas view = Phone.toMenu();
        Phone.pick(2);
        assertEquals(1025, view.screenState);
        Phone.tap(Phone.BACK);
        assertEquals(1024, view.screenState);

        Phone.pick(3);
        assertEquals(1026, view.screenState);
        Phone.hold(Canvas.DOWN, 5);
        assertEquals(5, view.menuIndex);
        // Scrolling stops with the last six lines shown.
        Phone.hold(Canvas.DOWN, 60);
        assertEquals(GameCanvas.introLines.length - 6, view.menuIndex);
        Phone.hold(Canvas.UP, 60);
        assertEquals(0, view.menuIndex);
        Phone.tap(Phone.BACK);
        assertEquals(1024, view.screenState);
    }
}
