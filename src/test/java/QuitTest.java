import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Quit (choice 5) ends the MIDlet. Started without --quit, MicroEmulator does not call System.exit
 * on notifyDestroyed: it drops the MIDlet's context and starts its launcher, so the JVM lives on.
 */
public class QuitTest extends GameTest {

    @Test
    public void quitEndsTheMidlet() throws Exception {
        toMainMenu(RIGHT_SOFT);
        // Left from new game (1) wraps to quit (5).
        press(LEFT);
        // Kept, since the ended MIDlet has no context to look its display up by.
        DisplayAccess keys = display();
        // Pressed and later released through the kept reference, since the display can't be looked
        // up once the MIDlet has ended.
        keys.keyPressed(FIRE);
        waitFor("the MIDlet's end", new Condition() {
            public boolean met() {
                return MIDletBridge.getMIDletContext(MidletMain.midlet) == null;
            }
        });
        keys.keyReleased(FIRE);
        // The launcher being current shows the emulator carried on instead of exiting.
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof org.microemu.app.launcher.Launcher);
        // Ending the MIDlet leaves the state at 0.
        assertTrue(MainCanvas.state == 0);
    }
}
