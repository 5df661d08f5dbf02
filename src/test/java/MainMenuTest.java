import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Left and right cycle the main menu; "continue" (0) is in the cycle only when store "B" exists.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest extends GameTest {

    static int menuChoice() throws Exception {
        // menuChoice is a private static field, so it is read through reflection with no instance.
        Field field = MainCanvas.class.getDeclaredField("menuChoice");
        field.setAccessible(true);
        return field.getInt(null);
    }

    /**
     * The choices met pressing key six times from the current one.
     */
    static String cycle(int key) throws Exception {
        StringBuffer seen = new StringBuffer().append(menuChoice());
        for (int n = 0; n < 6; n++) {
            press(key);
            seen.append(' ').append(menuChoice());
        }
        return seen.toString();
    }

    @Test
    public void a_withoutSaveTheCycleSkipsContinue() throws Exception {
        toMainMenu(RIGHT_SOFT);
        // Right from 5 wraps to 1, since 0 is skipped without a save.
        assertEquals("1 2 3 4 5 1 2", cycle(RIGHT));
        assertEquals("2 1 5 4 3 2 1", cycle(LEFT));
    }

    @Test
    public void b_withSaveContinueIsReachable() throws Exception {
        RecordStore store = RecordStore.openRecordStore("B", true);
        // One record is enough for the store to exist.
        store.addRecord(new byte[] {0}, 0, 1);
        store.closeRecordStore();
        // Back from the instructions, showMainMenu looks for the save again.
        for (int n = 0; n < 3; n++) {
            press(RIGHT);
        }
        press(FIRE);
        waitState(11);
        press(FIRE);
        waitState(4);
        // The menu comes back on choice 4, the instructions, so the cycle starts there.
        assertEquals("4 5 0 1 2 3 4", cycle(RIGHT));
        assertEquals("4 3 2 1 0 5 4", cycle(LEFT));
    }
}
