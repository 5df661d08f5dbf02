/*
 * Drives the running game through GameTest's emulated keypad to check entity rules. It writes
 * entities straight into the world's parallel arrays with put, moves the player with place, and
 * reads the arrays back after real ticks. The methods run in name order on one shared game: a_
 * starts play on level 0, later tests build on the level and player state left behind, and e_ and
 * j_ move on to later levels. Entities added for one check are often freed afterwards by writing
 * -1979 into xs, so they don't act in the next one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Entity rules on level 0 (ground top at y 168 left of x 336), with entities put in free slots
 * as loadGame rebuilds them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EntitiesTest extends GameTest {

    /**
     * Read through MainCanvas.world on every call rather than cached, so it follows whichever
     * world is current after a load or level change.
     */
    static EntityTypes entities() {
        return MainCanvas.world.entities;
    }

    /**
     * A kind standing at x on y bottom; the slot goes live last, so the world never sees it half
     * made.
     */
    static int put(char kind, int x, int bottom, int subB, int subC, int subD) {
        EntityTypes entities = entities();
        // Searches downward from slot 199 for the highest free slot, one whose xs holds -1979; the
        // same marker is written back into xs to free a slot.
        int n = 199;
        while (entities.xs[n] != -1979) {
            n--;
        }
        entities.kinds[n] = kind;
        entities.subA[n] = 0;
        entities.subB[n] = subB;
        entities.subC[n] = subC;
        entities.subD[n] = subD;
        entities.dirFlag[n] = 0;
        // h is read only after initEntity, so the top comes out as bottom minus the height this
        // kind and these fields give; a height of 24 on bottom 144 gives ys 120.
        entities.initEntity(n);
        entities.ys[n] = bottom - entities.h[n];
        // Writing xs also takes the slot out of the free pool, so the next put searches below it.
        entities.xs[n] = x;
        return n;
    }

    /**
     * Holds right until the condition is met.
     */
    static void walkRightUntil(String what, Condition condition) throws InterruptedException {
        display().keyPressed(RIGHT);
        // The finally releases RIGHT even when waitFor times out, so a failed wait doesn't leave
        // the key held for the tests after it.
        try {
            waitFor(what, condition);
        } finally {
            display().keyReleased(RIGHT);
        }
    }

    /**
     * Holds right until the world pauses: at the exit, or in a hazard's death sequence.
     */
    static void walkRightUntilPaused(String what) throws InterruptedException {
        walkRightUntil(what, new Condition() {
            public boolean met() {
                return MainCanvas.world.paused;
            }
        });
    }

    /**
     * Walks right into a hazard and waits for the respawn.
     */
    static void loseALife(String what) throws InterruptedException {
        // Two waits: paused turning on marks the hit, and turning off marks the respawn, so the
        // caller resumes with the player back in play.
        walkRightUntilPaused(what);
        waitFor("the respawn", new Condition() {
            public boolean met() {
                return !MainCanvas.world.paused;
            }
        });
    }

    /**
     * The 900 ms pause lets the jump, and any bump it causes, play out, so each call counts as one
     * bump.
     */
    static void jump() throws InterruptedException {
        hold(UP, 100);
        Thread.sleep(900);
    }

    /**
     * Three calls in a row are what b_ needs to break a wall.
     */
    static void swing() throws InterruptedException {
        hold(FIRE, 80);
        Thread.sleep(300);
    }

    @Test
    public void a_coinsAndBlocks() throws Exception {
        // This is the only test here that starts play; the others go on from the state it leaves.
        startPlay();
        // Level 0's coins above the ledge at x 216 to 336
        place(252, 120);
        // Placing the player at (252, 120) touches a coin there, so the held count and the level's
        // tally each rise by one.
        assertEquals(1, player().coins);
        assertEquals(1, player().coinsTaken);
        // The coin block at x 504 holds 3: each bump from below pops one, then it is empty.
        int block = 199;
        // Scanned downward like put, so this finds the 'I' in the highest slot.
        while (entities().kinds[block] != 'I') {
            block--;
        }
        // At x 516, under the block at 504, each jump bumps it from below.
        place(516, 168);
        int before = PlayTest.coinsLying();
        jump();
        // subC counts the coins left in the block: 3 minus one bump gives 2.
        assertEquals(2, entities().subC[block]);
        assertEquals(before + 1, PlayTest.coinsLying());
        // Three more jumps: two empty the block, and the last bumps it while empty, so subC stays
        // at 0 and the coins lying stay at before + 3.
        jump();
        jump();
        jump();
        assertEquals(0, entities().subC[block]);
        assertEquals(before + 3, PlayTest.coinsLying());
        // A shield block gives 3 shield from none, once.
        int shield = put('h', 48, 144, 0, 1, 0);
        place(60, 168);
        // -1 is the shield before any block gives one; the first bump sets it to 3.
        assertEquals(-1, player().shield);
        jump();
        assertEquals(3, player().shield);
        jump();
        // The second bump finds subC spent to 0, so the shield stays at 3.
        assertEquals(0, entities().subC[shield]);
        assertEquals(3, player().shield);
    }

    @Test
    public void b_wallLeverAndGate() throws Exception {
        // A wall at x 96 on the ground, just right of the player placed at 80.
        int wall = put('X', 96, 168, 0, 0, 0);
        place(80, 168);
        // The short press turns the player to face the wall; the second place undoes any step it
        // made.
        hold(RIGHT, 40);
        place(80, 168);
        swing();
        // After one swing the wall's dirFlag reads -2.
        assertEquals(-2, entities().dirFlag[wall]);
        swing();
        swing();
        assertEquals("three swings break it", -1979, entities().xs[wall]);

        // Lever and gate both carry subD 5; pressing DOWN at the lever further on opens this gate.
        put('T', 40, 168, 0, 0, 5);
        int gate = put('G', 180, 168, 0, 1, 5);
        place(160, 168);
        hold(RIGHT, 800);
        // Walking from 160 stops with the player's right edge on the gate's x 180, so posX, the
        // centre, is 180 minus half the width.
        assertEquals("the closed gate blocks", 180 - player().width / 2, player().posX);
        place(48, 168);
        // DOWN at x 48 works the lever at x 40, and 600 ms gives the gate time to slide.
        hold(DOWN, 100);
        Thread.sleep(600);
        assertEquals(0, entities().subC[gate]);
        // subB has grown to the gate's full height h, the point at which it no longer blocks.
        assertEquals("it slid up out of the way", entities().h[gate], entities().subB[gate]);
        place(160, 168);
        walkRightUntil("passing the open gate", new Condition() {
            public boolean met() {
                // posX above 204 shows the player got past x 180, where the gate stood.
                return player().posX > 204;
            }
        });
    }

    @Test
    public void c_movingAndSinkingPlatforms() throws Exception {
        // The test sets the platform's travel by hand: x from 30 to 130, with minY and subH at
        // 100.
        int platform = put('M', 30, 112, 0, 1, 0);
        entities().maxX[platform] = 130;
        entities().minX[platform] = 30;
        entities().minY[platform] = 100;
        entities().subH[platform] = 100;
        // Feet at y 100 rest on the platform top, and x 54 is 24 past its x 30, the offset a rider
        // keeps.
        place(54, 100);
        Thread.sleep(500);
        assertEquals("rides along", entities().xs[platform] + 24, player().posX);
        assertTrue(player().posX > 60);
        assertEquals(100, player().posY);
        // Freed so it stops carrying the player during the next checks.
        entities().xs[platform] = -1979;

        int sinking = put('S', 30, 112, 0, 0, 0);
        place(54, 100);
        Thread.sleep(400);
        // The rider's weight pushes the platform's ys past 100, and the feet stay level with its
        // top.
        assertTrue(entities().ys[sinking] > 100);
        assertEquals(entities().ys[sinking], player().posY);
        place(54, 168);
        // With the player back on the ground, 2 s is enough for the platform to rise back to ys
        // 100.
        Thread.sleep(2000);
        assertEquals("back up when left", 100, entities().ys[sinking]);
        entities().xs[sinking] = -1979;
    }

    @Test
    public void d_checkpointGemAndHeart() throws Exception {
        // The marker at x 40 has subB 2, and so does the entity at x 70; walking right passes both
        // before the one at x 100.
        int marker = put('C', 40, 168, 2, 0, 0);
        put('\u00d5', 70, 168, 2, 0, 0);
        put('\u00cc', 100, 168, 0, 0, 0);
        // Starting at 5 makes the refill to 20 show that the entity at x 100 was reached.
        player().energy = 5;
        place(30, 168);
        walkRightUntil("the heart", new Condition() {
            public boolean met() {
                return player().energy == 20;
            }
        });
        // The marker's subA turns 1 and its subB 2 becomes the world's checkpoint, while the
        // entity at x 70 leaves unlocks[2] at 1 and gemsFound at 1.
        assertEquals(1, entities().subA[marker]);
        assertEquals(2, MainCanvas.world.checkpoint);
        assertEquals(1, player().unlocks[2]);
        assertEquals(1, player().gemsFound);
        assertEquals(20, player().energy);
    }

    @Test
    public void e_exitShowsResultsThenTheNextLevel() throws Exception {
        // Kept to show that the results screen leaves coinsTaken as it was.
        int coins = player().coinsTaken;
        // Level 0's exit stands at x 912.
        place(880, 168);
        walkRightUntilPaused("the exit");
        // State 7 is the results screen after the exit; by then the level number has moved on to
        // 1.
        waitState(7);
        assertEquals(1, MainCanvas.world.level);
        assertEquals(coins, player().coinsTaken);
        assertEquals("three coins in the block, six lying, one from the walker", 10, player().coinsTotal);
        assertEquals(1, player().monstersTotal);
        assertTrue(player().timeMs > 0);
        press(FIRE);
        // FIRE leaves the results for level 1's briefing, state 15, whose dialog file is checked.
        waitState(15);
        assertEquals("/101.d", MainCanvas.dialog.file);
        playFromBriefing();
        // coinsTaken starts again from 0 on the new level.
        assertEquals(0, player().coinsTaken);
    }

    @Test
    public void f_doorToABonusLevelAndBack() throws Exception {
        // Level 1's door at x 816 leads to level 11, whose door at x 48 leads back.
        place(400, 48);
        // Dropped at (400, 48) on level 1 and given 800 ms to settle before the counts are read.
        Thread.sleep(800);
        int coins = player().coins;
        int coinsTaken = player().coinsTaken;
        int lying = PlayTest.coinsLying();
        // x 828 is the door's x 816 plus 12; DOWN there takes the door.
        place(828, 144);
        hold(DOWN, 100);
        waitFor("level 11", new Condition() {
            public boolean met() {
                return MainCanvas.world.level == 11 && MainCanvas.state == 6;
            }
        });
        // Arrives at 60, 12 past level 11's door at 48, the same offset as 828 from 816.
        assertEquals("at the matching door", 60, player().posX);
        // Placing at (444, 168) on level 11 takes a coin there.
        place(444, 168);
        assertEquals(coins + 1, player().coins);
        place(60, 168);
        hold(DOWN, 100);
        waitFor("level 1 again", new Condition() {
            public boolean met() {
                return MainCanvas.world.level == 1 && MainCanvas.state == 6;
            }
        });
        // Back at 828, the spot the player left from.
        assertEquals(828, player().posX);
        assertEquals("the bonus coin is kept", coins + 1, player().coins);
        assertEquals("level 1 as it was left", coinsTaken, player().coinsTaken);
        assertEquals(lying, PlayTest.coinsLying());
    }

    @Test
    public void g_eachCategorySavesAndLoads() throws Exception {
        // Per kind the fields its branch of saveGame writes (subB for all), and values for A, B,
        // C, D and G.
        String kinds = "\u00b3MSTI8GC\u00cb\u00d5X";
        String[] saved = {"BG", "ABCD", "BCD", "ABCDG", "ABCD", "ABD", "ABCD", "AB", "BCD", "B", "B"};
        int[][] values = {{0, 5, 0, 0, 1}, {1, 6, 2, 4, 0}, {0, 7, 1, 7, 0}, {1, 2, 3, 3, 1}, {1, 8, 2, 9, 0},
            {2, 11, 0, 4, 0}, {1, 12, 1, 3, 0}, {1, 3, 0, 0, 0}, {0, 4, 1, 2, 0}, {0, 3, 0, 0, 0}, {0, 9, 0, 0, 0}};
        // State 0 stops the ticks, so nothing moves between these writes and the save.
        MainCanvas.state = 0;
        Thread.sleep(100);
        for (int n = 0; n < kinds.length(); n++) {
            // Each kind stands at its own x, 1200 + 30n on bottom 144, so it can be found again by
            // x after the load; kind 3 stands at 1290.
            int slot = put(kinds.charAt(n), 1200 + 30 * n, 144, values[n][1], values[n][2], values[n][3]);
            entities().subA[slot] = values[n][0];
            entities().subG[slot] = values[n][4];
            // dirFlag, subE and the range fields get the same values in every slot; dirFlag and
            // subE are checked for each kind, the ranges only on the 'M'.
            entities().dirFlag[slot] = -4;
            entities().subE[slot] = 1;
            entities().minX[slot] = 7;
            entities().maxX[slot] = 8;
            entities().minY[slot] = 9;
            entities().subH[slot] = 10;
        }
        MidletMain.game.saveGame("T");
        // Loaded onto the briefing (state 15), nothing moves; its map is drawn meanwhile.
        Sprites.mapImage = Assets.loadImage("/map.png");
        MidletMain.game.loadGame("T", -1, true);
        for (int n = 0; n < kinds.length(); n++) {
            int slot = 0;
            // The load may place an entity in another slot, so it is found by its x.
            while (entities().xs[slot] != 1200 + 30 * n) {
                slot++;
            }
            char kind = kinds.charAt(n);
            int[] loaded = {entities().subA[slot], entities().subB[slot], entities().subC[slot], entities().subD[slot], entities().subG[slot]};
            for (int field = 0; field < 5; field++) {
                // Only the fields saved for this kind are compared; 'X' saves only B, so its A, C,
                // D and G are not checked.
                if (saved[n].indexOf("ABCDG".charAt(field)) >= 0) {
                    assertEquals(kind + " sub" + "ABCDG".charAt(field), values[n][field], loaded[field]);
                }
            }
            // ys must come back as bottom 144 minus the height, whatever fields are saved.
            assertEquals(kind + " ys", 144 - entities().h[slot], entities().ys[slot]);
            assertEquals(-4, entities().dirFlag[slot]);
            assertEquals(1, entities().subE[slot]);
        }
        int platform = 0;
        // The 'M' at x 1200 or beyond is the one put here, not one of the level's own.
        while (entities().kinds[platform] != 'M' || entities().xs[platform] < 1200) {
            platform++;
        }
        assertEquals(7, entities().minX[platform]);
        assertEquals(9, entities().minY[platform]);
        assertEquals(8, entities().maxX[platform]);
        assertEquals(10, entities().subH[platform]);
        // Back to play, state 6, for the next test.
        MainCanvas.state = 6;
    }

    @Test
    public void h_hazardCostsALifeThenTheGame() throws Exception {
        // Placing the player on the marker at x 40 takes checkpoint 2, so the respawn below lands
        // at x 48.
        put('C', 40, 144, 2, 0, 0);
        place(48, 144);
        // A hazard at x 200; walking right from 170 reaches it.
        put('\u00cb', 200, 144, 0, 0, 2);
        place(170, 144);
        loseALife("the hazard");
        assertEquals(2, player().lives);
        assertEquals("at checkpoint 2", 48, player().posX);
        assertEquals(20, player().energy);
        // With one life and no coins left, the next hit at x 230 ends the game, shown as state 17.
        player().lives = 1;
        player().coins = 0;
        place(230, 144);
        waitState(17);
        press(FIRE);
        waitState(4);
        // After FIRE returns to the main menu, state 4, the store "B" no longer exists.
        assertFalse(MainCanvas.storeExists("B"));
    }

    @Test
    public void i_eachKindsPredicate() {
        String kinds = "Ih8WXf\u00b3STGCM";
        String[] expected = {"isBlock", "isBlock", "isItem", "isItem", "isFlashing", "isCycling", "isCycling", "isSinkable", "isTrigger",
            "isSwitch", "isMarker", "isPair"};
        for (int n = 0; n < kinds.length(); n++) {
            char kind = kinds.charAt(n);
            // Every predicate that holds is appended, so a kind matching two predicates, or none,
            // fails against its single expected name.
            String found = (EntityTypes.isBlock(kind) ? "isBlock" : "") + (EntityTypes.isItem(kind) ? "isItem" : "")
                    + (EntityTypes.isFlashing(kind) ? "isFlashing" : "") + (EntityTypes.isCycling(kind) ? "isCycling" : "")
                    + (EntityTypes.isSinkable(kind) ? "isSinkable" : "") + (EntityTypes.isTrigger(kind) ? "isTrigger" : "")
                    + (EntityTypes.isSwitch(kind) ? "isSwitch" : "") + (EntityTypes.isMarker(kind) ? "isMarker" : "")
                    + (EntityTypes.isPair(kind) ? "isPair" : "");
            assertEquals(String.valueOf(kind), expected[n], found);
        }
        assertEquals(5, EntityTypes.typeGroup('f'));
        // None of these three kinds is a block, an item or cycling, in the order checked.
        assertFalse(EntityTypes.isBlock('\u00cb') || EntityTypes.isItem('\u00d5') || EntityTypes.isCycling('\u00cc'));
    }

    @Test
    public void j_checkpointStaysWithItsLevel() throws Exception {
        // From the main menu left by h_, FIRE starts a new game at its briefing.
        press(FIRE);
        waitState(15);
        playFromBriefing();
        // Jumps to level 3 by setting the level and entering it again.
        MainCanvas.world.level = 3;
        MidletMain.game.enterLevel(true, -1);
        playFromBriefing();
        // Level 3's checkpoint stands at x 792, its exit at x 1128.
        place(770, 168);
        walkRightUntil("the checkpoint", new Condition() {
            public boolean met() {
                return MainCanvas.world.checkpoint != 0;
            }
        });
        place(1100, 168);
        walkRightUntilPaused("the exit");
        waitState(7);
        press(FIRE);
        waitState(15);
        playFromBriefing();
        // Leaving level 3 by its exit leads to level 4.
        assertEquals(4, MainCanvas.world.level);
        // Level 4's water lies in the pit from x 336, before its checkpoint.
        place(320, 168);
        loseALife("the water");
        // The checkpoint taken on level 3 is not carried over: the respawn is at level 4's start,
        // x 60.
        assertEquals("at level 4's start", 60, player().posX);
    }
}
