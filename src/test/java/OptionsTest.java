import static org.junit.Assert.assertEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The options screen (state 8): music volume, vibration, and the exit item that saves.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsTest extends GameTest {

    /**
     * Volume then on/off, e.g. "30on" or "0off", so one string checks both fields.
     */
    static String music() {
        return Options.musicVolume + (Options.musicOn ? "on" : "off");
    }

    /**
     * The music settings met pressing key four times on the music item.
     */
    static String cycle(int key) throws Exception {
        // Starts with the settings before the first press, so the result holds five entries.
        StringBuffer seen = new StringBuffer(music());
        for (int n = 0; n < 4; n++) {
            press(key);
            seen.append(' ').append(music());
        }
        return seen.toString();
    }

    @Test
    public void a_upAndDownCycleTheMusicVolume() throws Exception {
        toMainMenu(LEFT_SOFT);
        press(RIGHT);
        press(RIGHT);
        press(FIRE);
        waitState(8);
        // From 30 up runs 30, 70, 100, then 0 with music off, then wraps to 30; down runs the same
        // ring backwards.
        assertEquals("30on 70on 100on 0off 30on", cycle(UP));
        assertEquals("30on 0off 100on 70on 30on", cycle(DOWN));
    }

    @Test
    public void b_upAndDownToggleVibration() throws Exception {
        // Tests run in name order, so this relies on a_ having left the options screen open.
        press(RIGHT);
        press(RIGHT);
        press(UP);
        assertEquals(false, Options.vibrationOn);
        press(DOWN);
        assertEquals(true, Options.vibrationOn);
    }

    @Test
    public void c_fireOnExitSavesAndReturnsToTheMenu() throws Exception {
        press(UP);
        press(LEFT);
        press(LEFT);
        press(UP);
        // Left from the music item (0) wraps to exit (3).
        press(LEFT);
        press(FIRE);
        waitState(4);
        // Fields in storedOptions order: sound on, sound volume, music on, music volume,
        // vibration.
        assertEquals("true 30 true 70 false", StartTest.storedOptions());
    }
}
