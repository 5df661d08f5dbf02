import org.junit.BeforeClass;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Starts the real MIDlet in MicroEmulator, headless, once per test class (each class runs in a
 * JVM of its own), and presses keys through the emulator's display as a phone's keypad does.
 */
public abstract class GameTest {

    /**
     * Soft keys have negative codes; the others are keypad digits 2, 4, 5, 6 and 8 (Canvas.KEY_NUM
     * codes).
     */
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int UP = 50;
    static final int LEFT = 52;
    static final int FIRE = 53;
    static final int RIGHT = 54;
    static final int DOWN = 56;

    @BeforeClass
    public static void startMidlet() throws Exception {
        // With the record stores kept in memory, each class starts with no saves or scores.
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "MidletMain"});
        waitFor("the sound prompt", new Condition() {
            public boolean met() {
                // game is checked first because the state means nothing before the MIDlet has set
                // it.
                return MidletMain.game != null && MainCanvas.state == 21;
            }
        });
    }

    interface Condition {
        boolean met();
    }

    static void waitFor(String what, Condition condition) throws InterruptedException {
        // After 20 seconds the wait fails and the message names the state reached, which shows
        // where play stalled.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.met()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (state " + MainCanvas.state + ")");
            }
            Thread.sleep(10);
        }
    }

    static void waitState(final int state) throws InterruptedException {
        waitFor("state " + state, new Condition() {
            public boolean met() {
                return MainCanvas.state == state;
            }
        });
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(MidletMain.midlet).getDisplayAccess();
    }

    /**
     * Holds a key for ms milliseconds, then lets it go.
     */
    static void hold(int key, int ms) throws InterruptedException {
        display().keyPressed(key);
        Thread.sleep(ms);
        display().keyReleased(key);
        // The pause lets the game see the release before the next key comes.
        Thread.sleep(40);
    }

    static void press(int key) throws InterruptedException {
        hold(key, 40);
    }

    /**
     * Answers the sound prompt and waits for the main menu, skipping the splash.
     */
    static void toMainMenu(int answer) throws InterruptedException {
        press(answer);
        waitState(2);
        press(FIRE);
        waitState(4);
    }

    /**
     * From the sound prompt to play on level 0: new game, briefing closed, right soft key.
     */
    static void startPlay() throws InterruptedException {
        toMainMenu(LEFT_SOFT);
        press(FIRE);
        waitState(15);
        playFromBriefing();
    }

    /**
     * Closes the briefing on the map and plays the level.
     */
    static void playFromBriefing() throws InterruptedException {
        press(FIRE);
        press(RIGHT_SOFT);
        waitState(6);
    }

    static Player player() {
        return MainCanvas.world.player;
    }

    /**
     * Puts the feet at (x, y) and lets the world settle.
     */
    static void place(int x, int y) throws InterruptedException {
        // Positions are in sixteenths of a pixel: x 60 becomes 960.
        player().teleport(x << 4, y << 4, false);
        // This gives the world a moment to settle after the move.
        Thread.sleep(150);
    }
}
