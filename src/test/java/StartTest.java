/*
 * Tests the first-launch sound prompt, the splash and loading sequence, and a second start reading
 * options back from record store "A". The tests run in name order: a's answer to the prompt writes
 * the store that c later reads. A daemon thread started before any test logs every state change
 * into a shared buffer, which b checks against the expected sequence.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The sound prompt, the title and splash, and a second start reading the stored options back.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest extends GameTest {

    /**
     * The recorder appends each new state here, space-separated; it is read from the test thread.
     */
    static final StringBuffer states = new StringBuffer();

    /**
     * Samples the state every millisecond: the loading state lasts only one 35 ms tick.
     */
    @BeforeClass
    public static void recordStates() {
        // Sampling every millisecond catches the loading state, which lasts a single tick.
        Thread recorder = new Thread() {
            public void run() {
                int last = -1;
                while (true) {
                    int state = MainCanvas.state;
                    if (state != last) {
                        states.append(' ').append(state);
                        last = state;
                    }
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        // As a daemon thread, the endless loop does not keep the JVM alive.
        recorder.setDaemon(true);
        recorder.start();
    }

    /**
     * Record 1 of store "A" in MainCanvas's order.
     */
    static String storedOptions() throws Exception {
        // The store is opened without creating it, so it must already have been written. Its
        // fields are read in the same order options() prints them.
        RecordStore store = RecordStore.openRecordStore("A", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        String options = in.readBoolean() + " " + in.readByte() + " " + in.readBoolean() + " " + in.readByte() + " " + in.readBoolean();
        store.closeRecordStore();
        return options;
    }

    static String options() {
        return Options.soundOn + " " + Options.soundVolume + " " + Options.musicOn + " " + Options.musicVolume + " " + Options.vibrationOn;
    }

    @Test
    public void a_rightSoftKeyTurnsAllOffAndSaves() throws Exception {
        assertEquals("true 30 true 30 true", options());
        press(RIGHT_SOFT);
        waitState(2);
        // The right soft key turns sound and music off with volume 0 but leaves vibration on, and
        // stores the same values.
        assertEquals("false 0 false 0 true", options());
        assertEquals("false 0 false 0 true", storedOptions());
    }

    @Test
    public void b_fireSkipsTheSplashThroughLoadingToTheMenu() throws Exception {
        long start = System.currentTimeMillis();
        press(FIRE);
        waitState(4);
        // Unskipped, the splash alone runs 6 s.
        assertTrue(System.currentTimeMillis() - start < 3000);
        // The recorder runs on its own thread and may lag behind waitState, so the test waits
        // until it has logged 4.
        waitFor("the recorder", new Condition() {
            public boolean met() {
                return states.toString().endsWith(" 4");
            }
        });
        // The sequence must be 21, then 2 and 18, and end at 4. States 1 and 0 are allowed but not
        // required.
        assertTrue(states.toString(), states.toString().matches(" 21 (1 )?2 18( 0)? 4"));
    }

    @Test
    public void c_secondStartReadsTheStoreAndLeftSoftKeyRaisesZeroVolumes() throws Exception {
        // What startApp does, on the event thread so no paint of the menu runs meanwhile.
        display().getDisplay().callSerially(new Runnable() {
            public void run() {
                MainCanvas.titleImage = Assets.loadImage("/title.png");
                MidletMain.game.startGame();
            }
        });
        waitState(21);
        assertEquals("false 0 false 0 true", options());
        press(LEFT_SOFT);
        waitState(2);
        // Starting from the stored zero volumes, the left soft key sets both volumes to 70 and
        // turns them on, and saves them.
        assertEquals("true 70 true 70 true", options());
        assertEquals("true 70 true 70 true", storedOptions());
    }
}
