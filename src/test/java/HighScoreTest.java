/*
 * Checks the high-score table both by driving it as a player would and by calling its methods
 * directly. endRun sets up a fresh World with a coin count and calls MainCanvas's private
 * restartGame by reflection, which brings up a Menu for name entry. save presses a key and waits
 * for the menu's state to return to 0, and reread opens a second Menu on a store to see what was
 * written. The store keeps its rows from one test to the next, so each expected list includes the
 * rows saved before it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The high-score table (Menu) on store "Felix2": opened from the main menu, filled by the end of
 * a run with name entry, read back from the store. The tests build on each other, in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HighScoreTest extends GameTest {

    static Object current() {
        return Display.getDisplay(MidletMain.midlet).getCurrent();
    }

    /**
     * Polls the Display's current screen until it is a Menu, then returns that instance.
     */
    static Menu waitTable() throws InterruptedException {
        waitFor("the table", new Condition() {
            public boolean met() {
                return current() instanceof Menu;
            }
        });
        return (Menu) current();
    }

    static void closeTable() throws InterruptedException {
        press(RIGHT_SOFT);
        waitFor("the main menu", new Condition() {
            public boolean met() {
                // Closed once the game canvas is current again in state 4.
                return current() == MidletMain.game && MainCanvas.state == 4;
            }
        });
    }

    /** Ends a run with that many coins, as the game-over and ending screens do. */
    static Menu endRun(int coins) throws Exception {
        MainCanvas.world = new World();
        MainCanvas.world.player.coins = coins;
        Method restart = MainCanvas.class.getDeclaredMethod("restartGame");
        // restartGame is private, so access is opened before the call.
        restart.setAccessible(true);
        restart.invoke(MidletMain.game);
        return waitTable();
    }

    static String rows(Menu menu) {
        StringBuffer text = new StringBuffer();
        // Each row is a String[] of name then score, joined as name:score with single spaces.
        for (int n = 0; n < menu.items.size(); n++) {
            String[] row = (String[]) menu.items.elementAt(n);
            text.append(row[0]).append(':').append(row[1]).append(' ');
        }
        return text.toString().trim();
    }

    static Menu reread(String store) {
        return new Menu(store, MidletMain.game, TextUtil.font, -6, -7, 1, 17, 10, 154, 168);
    }

    static void save(final Menu menu, int key) throws InterruptedException {
        press(key);
        waitFor("the saved row", new Condition() {
            public boolean met() {
                return menu.state == 0;
            }
        });
    }

    @Test
    public void a_mainMenuChoiceTwoShowsTheEmptyTable() throws Exception {
        toMainMenu(RIGHT_SOFT);
        press(RIGHT);
        press(FIRE);
        assertEquals(0, waitTable().items.size());
        closeTable();
    }

    @Test
    public void b_nameEntryPutsTheRowAtItsPlaceAndSavesIt() throws Exception {
        Menu menu = endRun(40);
        // State 2 is name entry; the four presses that follow build the name BC.
        assertEquals(2, menu.state);
        press(UP);
        press(RIGHT);
        press(UP);
        press(UP);
        save(menu, FIRE);
        assertEquals("BC:40", rows(menu));
        closeTable();

        menu = endRun(70);
        // 70 beats 40, so the new row takes row 0.
        assertEquals(0, menu.row);
        save(menu, LEFT_SOFT);
        assertEquals("A:70 BC:40", rows(menu));
        closeTable();
        assertEquals("A:70 BC:40", rows(reread("Felix2")));
    }

    @Test
    public void c_blankNameKeepsABlankRow() throws Exception {
        Menu menu = endRun(55);
        // 55 falls between 70 and 40, so it takes row 1; after DOWN the name saved is blank.
        assertEquals(1, menu.row);
        press(DOWN);
        save(menu, FIRE);
        closeTable();
        assertEquals("A:70 :55 BC:40", rows(reread("Felix2")));
    }

    @Test
    public void d_rowsGoBestFirstAndStopAtEight() {
        // A store of its own keeps these rows out of "Felix2".
        Menu menu = reread("rules");
        assertTrue(menu.isHighScore(1));
        assertFalse(menu.isHighScore(0));
        int[] scores = {5, 9, 1, 9, 7, 3, 8, 2, 6, 4};
        for (int n = 0; n < scores.length; n++) {
            // Ten scores go into a table of eight places.
            menu.add(-1, menu.items, "n" + n, scores[n], false, true);
        }
        // An equal score goes below the older row; the two lowest are cut.
        assertEquals("n1:9 n3:9 n6:8 n4:7 n8:6 n0:5 n9:4 n5:3", rows(menu));
        assertFalse(menu.isHighScore(3));
        assertTrue(menu.isHighScore(4));
        menu.add(-1, menu.items, "top", 10, false, true);
        // page * 8 + row is the new row's overall index; 10 beats every row, so it lands at 0.
        assertEquals(0, menu.page * 8 + menu.row);
        assertEquals(8, menu.items.size());
    }
}
