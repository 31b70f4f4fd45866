import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Job 8: the overview map, from the back key or when the phone hides the game. */
public class OverviewTest {
    /** The colour of the placeholder /p1.png, whose crops are the mini-map's icons. */
    static final int ICONS = 0xFAA0B4;

    @Test
    public void backKeyShowsTheMiniMapAndConfirmOrBackReturns() throws Exception {
        GameCanvas view = Phone.continueAt(0);
        Phone.tick();
        assertEquals(0, Phone.pixels(ICONS));
        Phone.tap(Phone.BACK);
        assertEquals(2080, view.screenState);
        Phone.tick();
        // About forty tiles of 7 x 7 px, besides the few sprite, key, exit and player icons.
        assertTrue(Phone.pixels(ICONS) > 1500);
        Phone.tap(Phone.CONFIRM);
        assertEquals(2048, view.screenState);
        Phone.tap(Phone.BACK);
        Phone.tap(Phone.BACK);
        assertEquals(2048, view.screenState);
    }

    @Test
    public void gameHiddenByThePhoneOpensTheOverview() throws Exception {
        GameCanvas view = Phone.continueAt(0);
        Display display = Display.getDisplay(Phone.midlet);
        display.setCurrent(new Form("Incoming call"));
        for (int i = 0; i < 100 && view.screenState == 2048; i++) Thread.sleep(20);
        assertEquals(2080, view.screenState);
        display.setCurrent(view);
        Phone.ticks(5);
        assertEquals(2080, view.screenState);
        Phone.tap(Phone.CONFIRM);
        assertEquals(2048, view.screenState);
    }
}
