/*
 * Tests drive a new game, moves in level 0 and saving and restoring through store "B", using a run
 * of steps that depend on each other. They run in name order, and each test starts from the screen
 * and player left by the one before: a starts play, b to d move the player with place and hold, e
 * saves and continues, f hides the canvas, and g starts a new game over a save. All of them read
 * the game through the static MainCanvas fields and player(); only h builds its own TileLayer and
 * needs no earlier state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * New game, play on level 0, saving to "B", continuing and starting over.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest extends GameTest {

    /**
     * Counts the pickups whose state is anything but -1979, the value e_ writes to mark a coin as
     * collected, so the count before saving can be compared with the count after continuing.
     */
    static int coinsLying() {
        int count = 0;
        for (int n = 0; n < MainCanvas.world.pickups.states.length; n++) {
            if (MainCanvas.world.pickups.states[n] != -1979) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void a_newGameShowsTheBriefingThenPlays() throws Exception {
        toMainMenu(LEFT_SOFT);
        press(FIRE);
        waitState(15);
        assertTrue(MainCanvas.dialogOpen);
        assertEquals("/100.d", MainCanvas.dialog.file);
        // Holding the right soft key for 40 ms while the briefing is open must not start play: the
        // state stays 15 until the dialog is closed with FIRE.
        hold(RIGHT_SOFT, 40);
        assertEquals("play waits for the briefing to close", 15, MainCanvas.state);
        press(FIRE);
        waitFor("the briefing closed", new Condition() {
            public boolean met() {
                return MainCanvas.dialog == null;
            }
        });
        press(RIGHT_SOFT);
        waitState(6);
        // Reaching play (state 6) has already written the save store "B".
        assertTrue(MainCanvas.storeExists("B"));
        assertEquals(3, player().lives);
    }

    @Test
    public void b_walkJumpAndLand() throws Exception {
        place(60, 168);
        hold(RIGHT, 700);
        assertTrue(player().posX > 90);
        assertEquals(1, player().facing);
        // keyPressed is called directly instead of press so that UP stays held while the player is
        // sampled in the air after 250 ms and on the ground after 1200 ms more.
        display().keyPressed(UP);
        Thread.sleep(250);
        assertTrue("in the air", player().posY < 150);
        display().keyReleased(UP);
        Thread.sleep(1200);
        assertEquals("landed on the ground", 168, player().posY);
    }

    @Test
    public void c_collisionOnEachSide() throws Exception {
        // The ledge of level 0 spans x 768 to 816 on row 6; the map's left edge is a wall.
        place(740, 168);
        hold(RIGHT, 1000);
        // The player stops with its centre half its width left of x 768, so posX is the horizontal
        // centre and the right side rests on the ledge's edge.
        assertEquals(768 - player().width / 2, player().posX);
        place(30, 168);
        hold(LEFT, 1000);
        assertEquals(player().width / 2, player().posX);
        // The ceiling of row 5 (x 216 to 336) ends at y 144.
        place(250, 168);
        int lowest = 168;
        display().keyPressed(UP);
        // The player's posY is sampled every 10 ms while UP is held, and the smallest value is
        // kept as the top of the jump.
        for (int n = 0; n < 20; n++) {
            lowest = Math.min(lowest, player().posY);
            Thread.sleep(10);
        }
        display().keyReleased(UP);
        // The top of the jump is 144 plus the height, so posY is the feet: the head stops at the
        // ceiling.
        assertEquals(144 + player().height, lowest);
        Thread.sleep(800);
        assertEquals(168, player().posY);
    }

    @Test
    public void d_cameraStaysInsideTheMap() throws Exception {
        place(60, 168);
        assertEquals(0, MainCanvas.world.scrollX);
        place(950, 168);
        // At x 950 the camera is clamped to the map's right and bottom edges; the viewport is 176
        // pixels wide and 208 pixels tall less viewOffsetY.
        assertEquals(World.tileLayer.mapWidth - 176, MainCanvas.world.scrollX);
        assertEquals(World.tileLayer.mapHeight - (208 - MainCanvas.world.viewOffsetY), MainCanvas.world.scrollY);
        place(480, 168);
        // In mid-map the player is centred in the 176-pixel view: 480 - 88 gives a scrollX of 392.
        assertEquals(480 - 88, MainCanvas.world.scrollX);
    }

    @Test
    public void e_softKeySavesAndContinueRestores() throws Exception {
        place(130, 168);
        player().coins = 7;
        player().energy = 13;
        // Pickup 0 is marked collected before saving, so continuing must restore the pickup states
        // as well as the position, coins and energy.
        MainCanvas.world.pickups.states[0] = -1979;
        int lying = coinsLying();
        press(LEFT_SOFT);
        waitState(4);
        assertNull(MainCanvas.world);
        press(FIRE);
        waitState(15);
        assertFalse("continue shows no briefing text", MainCanvas.dialogOpen);
        press(RIGHT_SOFT);
        waitState(6);
        assertEquals(130, player().posX);
        assertEquals(7, player().coins);
        assertEquals(13, player().energy);
        assertEquals(3, player().lives);
        assertEquals("a collected coin stays collected", lying, coinsLying());
    }

    @Test
    public void f_hiddenDuringPlaySavesAndGoesToTheMenu() throws Exception {
        place(200, 168);
        // Showing another Displayable hides the canvas, which saves the game and goes to state 4;
        // the canvas is shown again afterwards so the later tests have a display to press keys on.
        Display.getDisplay(MidletMain.midlet).setCurrent(new Form(""));
        waitState(4);
        Display.getDisplay(MidletMain.midlet).setCurrent(MidletMain.game);
        assertTrue(MainCanvas.storeExists("B"));
    }

    @Test
    public void g_newGameOverASaveAsksFirst() throws Exception {
        // Store "l3" gets a one-byte record so that both it and "B" are there to be deleted. Right
        // soft on the prompt (state 23) goes back to the menu and keeps the save, while left soft
        // confirms, deletes both stores and starts level 0.
        RecordStore store = RecordStore.openRecordStore("l3", true);
        store.addRecord(new byte[1], 0, 1);
        store.closeRecordStore();
        press(RIGHT);
        press(FIRE);
        waitState(23);
        press(RIGHT_SOFT);
        waitState(4);
        assertTrue(MainCanvas.storeExists("B"));
        press(FIRE);
        waitState(23);
        press(LEFT_SOFT);
        waitState(15);
        assertFalse(MainCanvas.storeExists("B"));
        assertFalse(MainCanvas.storeExists("l3"));
        assertEquals(0, MainCanvas.world.level);
    }

    @Test
    public void h_ringBufferWraps() {
        TileLayer layer = new TileLayer(2, 2, new int[] {1, 0, 0, 1}, 0x0000ff);
        int right = layer.bufferWidth - 24;
        int bottom = layer.bufferHeight - 24;
        // Drawing the 2x2 map from the buffer's last 24-pixel cell wraps around, so map cells 1
        // and 2 land in column 0 and row 0.
        layer.drawTiles(right, bottom, 2, 2, 0);
        int[] pixel = new int[1];
        int[][] cells = {{right, bottom}, {0, bottom}, {right, 0}, {0, 0}};
        boolean[] sky = {false, true, true, false};
        for (int n = 0; n < 4; n++) {
            layer.buffer.getRGB(pixel, 0, 1, cells[n][0] + 12, cells[n][1] + 12, 1, 1);
            // The pixel is read at the middle of each cell, and its alpha is masked off. Only the
            // 0 tiles, which are map cells 1 and 2, show the sky colour 0x0000ff.
            assertEquals("cell " + n, sky[n], (pixel[0] & 0xffffff) == 0x0000ff);
        }
    }
}
