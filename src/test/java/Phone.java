import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's headless phone, once per JVM, and lets a test own the
 * ticks: Key's repaint loop is stopped and each tick is one paint of the canvas.
 */
class Phone {
    static final int CONFIRM = -6, BACK = -7;
    static Key midlet;
    static GameCanvas view;
    static Graphics g;
    static Image screen;

    static synchronized GameCanvas start() throws Exception {
        if (view != null) return view;
        Thread emulator = new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "Key"});
            }
        });
        emulator.setDaemon(true);
        emulator.start();
        for (int i = 0; i < 600 && view == null; i++) {
            Object m = MIDletBridge.getCurrentMIDlet();
            if (m instanceof Key && ((Key) m).view != null) {
                midlet = (Key) m;
                midlet.engineThread = null;
                view = midlet.view;
            } else {
                Thread.sleep(20);
            }
        }
        Thread.sleep(300);
        screen = Image.createImage(176, 220);
        g = screen.getGraphics();
        return view;
    }

    static void tick() {
        g.setClip(0, 0, 176, 220);
        view.paint(g);
    }

    static void ticks(int n) {
        for (int i = 0; i < n; i++) tick();
    }

    /** Ticks until the screen is the given state; fails after a bound. */
    static void until(int state, int max) {
        for (int i = 0; i < max && view.screenState != state; i++) tick();
        if (view.screenState != state) {
            throw new AssertionError("screen " + view.screenState + ", wanted " + state);
        }
    }

    /** How many pixels of the last tick's picture have this colour. */
    static int pixels(int rgb) {
        int[] data = new int[176 * 220];
        screen.getRGB(data, 0, 176, 0, 0, 176, 220);
        int n = 0;
        for (int pixel : data) if ((pixel & 0xFFFFFF) == rgb) n++;
        return n;
    }

    /** GameCanvas keeps these two private. */
    static FrameAnimator player() {
        return (FrameAnimator) field("player");
    }

    static FrameAnimator[] sprites() {
        return (FrameAnimator[]) field("sprites");
    }

    static Object field(String name) {
        try {
            java.lang.reflect.Field f = GameCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(view);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static int code(int action) {
        return view.getKeyCode(action);
    }

    /** One press, held for one tick. */
    static void tap(int key) {
        view.keyPressed(key);
        tick();
        view.keyReleased(key);
    }

    static void tapAction(int action) {
        tap(code(action));
    }

    static void hold(int action, int n) {
        view.keyPressed(code(action));
        ticks(n);
        view.keyReleased(code(action));
    }

    /**
     * To the main menu: from the start through the logo and the title slide; from any later
     * screen the way the pause menu's last entry goes there.
     */
    static GameCanvas toMenu() throws Exception {
        start();
        if ((view.screenState & 0x100) != 0 || view.screenState == 16) {
            until(16, 200);
            for (int i = 0; i < 100 && view.screenState == 16; i++) tap(CONFIRM);
        } else if (view.screenState != 1024) {
            view.setScreen(1024);
        }
        until(1024, 0);
        return view;
    }

    /** Writes the save as a player's earlier session left it, then continues from the menu. */
    static GameCanvas continueAt(int levelIndex) throws Exception {
        start();
        save(levelIndex);
        toMenu();
        pick(1);
        until(2048, 200);
        return view;
    }

    static void save(int levelIndex) throws Exception {
        RecordStore store = RecordStore.openRecordStore("key", true);
        byte[] data = {(byte) levelIndex};
        if (store.getNumRecords() == 0) store.addRecord(data, 0, 1);
        else store.setRecord(1, data, 0, 1);
        store.closeRecordStore();
    }

    static void clearSave() {
        try {
            RecordStore.deleteRecordStore("key");
        } catch (Exception noStoreYet) {
        }
    }

    /** The saved level index, or -1 without a save. */
    static int saved() throws Exception {
        RecordStore store = RecordStore.openRecordStore("key", true);
        try {
            return store.getNumRecords() == 1 ? store.getRecord(1)[0] : -1;
        } finally {
            store.closeRecordStore();
        }
    }

    /** Ticks until nothing moves or animates on its own and the camera is still. */
    static void rest() {
        String last = "";
        for (int i = 0; i < 300; i++) {
            String now = still();
            if (!view.scrolling && now.equals(last)) return;
            last = now;
            tick();
        }
        throw new AssertionError("the level never came to rest");
    }

    static String still() {
        StringBuilder s = new StringBuilder(view.screenState + " ");
        FrameAnimator p = player();
        int seq = p.getSequence();
        if (seq == 3 || seq == 5 || seq == 7) s.append(view.arrowFrame).append(p.getFrame());
        s.append(p.getOriginX()).append(',').append(p.getOriginY());
        for (FrameAnimator f : sprites()) {
            s.append(' ').append(f.getOriginX()).append(',').append(f.getOriginY()).append(f.isRunning());
            s.append(f.getSequence()).append(f.getFrame());
        }
        return s.toString();
    }

    /**
     * Plays moves one cell each: L, R, U or D is held until the player has moved 32 px, is
     * stopped, or a camera pan starts, then the level comes to rest.
     */
    static void play(String moves) {
        for (char move : moves.toCharArray()) {
            int key = code(move == 'L' ? Canvas.LEFT : move == 'R' ? Canvas.RIGHT : move == 'U' ? Canvas.UP : Canvas.DOWN);
            int x = player().getOriginX(), y = player().getOriginY();
            view.keyPressed(key);
            for (int i = 0; i < 14; i++) {
                tick();
                if (Math.abs(player().getOriginX() - x) >= 32 || Math.abs(player().getOriginY() - y) >= 32 || view.scrolling) break;
            }
            view.keyReleased(key);
            if (view.screenState == 2048 && player().getSequence() != 5) rest();
        }
    }

    /** Holds left or right until the player stands at x. */
    static void walkTo(int x) {
        int key = code(player().getOriginX() < x ? Canvas.RIGHT : Canvas.LEFT);
        view.keyPressed(key);
        for (int i = 0; i < 100 && player().getOriginX() != x; i++) tick();
        view.keyReleased(key);
        if (player().getOriginX() != x) throw new AssertionError("player at " + player().getOriginX() + ", wanted " + x);
    }

    /** From the main menu, picks an entry: down as many times as needed, then confirm. */
    static void pick(int entry) {
        while (view.menuIndex < entry) tapAction(Canvas.DOWN);
        while (view.menuIndex > entry) tapAction(Canvas.UP);
        tap(CONFIRM);
    }
}
