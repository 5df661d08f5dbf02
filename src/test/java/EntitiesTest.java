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

    static EntityTypes entities() {
        return MainCanvas.world.entities;
    }

    /**
     * A kind standing at x on y bottom; the slot goes live last, so the world never sees it half
     * made.
     */
    static int put(char kind, int x, int bottom, int subB, int subC, int subD) {
        EntityTypes entities = entities();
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
        entities.initEntity(n);
        entities.ys[n] = bottom - entities.h[n];
        entities.xs[n] = x;
        return n;
    }

    /**
     * Holds right until the condition is met.
     */
    static void walkRightUntil(String what, Condition condition) throws InterruptedException {
        display().keyPressed(RIGHT);
        try {
            waitFor(what, condition);
        } finally {
            display().keyReleased(RIGHT);
        }
    }

    static void jump() throws InterruptedException {
        hold(UP, 100);
        Thread.sleep(900);
    }

    static void swing() throws InterruptedException {
        hold(FIRE, 80);
        Thread.sleep(300);
    }

    @Test
    public void a_coinsAndBlocks() throws Exception {
        startPlay();
        // Level 0's coins above the ledge at x 216 to 336
        place(252, 120);
        assertEquals(1, player().coins);
        assertEquals(1, player().kills2);
        // The coin block at x 504 holds 3: each bump from below pops one, then it is empty.
        int block = 199;
        while (entities().kinds[block] != 'I') {
            block--;
        }
        place(516, 168);
        int before = PlayTest.coinsLying();
        jump();
        assertEquals(2, entities().subC[block]);
        assertEquals(before + 1, PlayTest.coinsLying());
        jump();
        jump();
        jump();
        assertEquals(0, entities().subC[block]);
        assertEquals(before + 3, PlayTest.coinsLying());
        // A shield block gives 3 shield from none, once.
        int shield = put('h', 48, 144, 0, 1, 0);
        place(60, 168);
        assertEquals(-1, player().shield);
        jump();
        assertEquals(3, player().shield);
        jump();
        assertEquals(0, entities().subC[shield]);
        assertEquals(3, player().shield);
    }

    @Test
    public void b_wallLeverAndGate() throws Exception {
        int wall = put('X', 96, 168, 0, 0, 0);
        place(80, 168);
        hold(RIGHT, 40);
        place(80, 168);
        swing();
        assertEquals(-2, entities().dirFlag[wall]);
        swing();
        swing();
        assertEquals("three swings break it", -1979, entities().xs[wall]);

        put('T', 40, 168, 0, 0, 5);
        int gate = put('G', 180, 168, 0, 1, 5);
        place(160, 168);
        hold(RIGHT, 500);
        assertEquals("the closed gate blocks", 180 - player().width / 2, player().posX);
        place(48, 168);
        press(DOWN);
        Thread.sleep(600);
        assertEquals(0, entities().subC[gate]);
        assertEquals("it slid up out of the way", entities().h[gate], entities().subB[gate]);
        place(160, 168);
        walkRightUntil("passing the open gate", new Condition() {
            public boolean met() {
                return player().posX > 204;
            }
        });
    }

    @Test
    public void c_movingAndSinkingPlatforms() throws Exception {
        int platform = put('M', 30, 112, 0, 1, 0);
        entities().maxX[platform] = 130;
        entities().minX[platform] = 30;
        entities().minY[platform] = 100;
        entities().subH[platform] = 100;
        place(54, 100);
        Thread.sleep(500);
        assertEquals("rides along", entities().xs[platform] + 24, player().posX);
        assertTrue(player().posX > 60);
        assertEquals(100, player().posY);
        entities().xs[platform] = -1979;

        int sinking = put('S', 30, 112, 0, 0, 0);
        place(54, 100);
        Thread.sleep(400);
        assertTrue(entities().ys[sinking] > 100);
        assertEquals(entities().ys[sinking], player().posY);
        place(54, 168);
        Thread.sleep(2000);
        assertEquals("back up when left", 100, entities().ys[sinking]);
        entities().xs[sinking] = -1979;
    }

    @Test
    public void d_checkpointGemAndHeart() throws Exception {
        int marker = put('C', 40, 168, 2, 0, 0);
        put('\u00d5', 70, 168, 2, 0, 0);
        put('\u00cc', 100, 168, 0, 0, 0);
        player().energy = 5;
        place(30, 168);
        walkRightUntil("the heart", new Condition() {
            public boolean met() {
                return player().energy == 20;
            }
        });
        assertEquals(1, entities().subA[marker]);
        assertEquals(2, MainCanvas.world.checkpoint);
        assertEquals(1, player().unlocks[2]);
        assertEquals(1, player().kills3);
        assertEquals(20, player().energy);
    }

    @Test
    public void e_hazardCostsALifeThenTheGame() throws Exception {
        put('\u00cb', 200, 168, 0, 0, 2);
        place(170, 168);
        hold(RIGHT, 500);
        assertTrue(MainCanvas.world.paused);
        waitFor("the respawn", new Condition() {
            public boolean met() {
                return !MainCanvas.world.paused;
            }
        });
        assertEquals(2, player().lives);
        assertEquals("at checkpoint 2", 48, player().posX);
        assertEquals(20, player().energy);
        player().lives = 1;
        player().coins = 0;
        place(230, 168);
        waitState(17);
        press(FIRE);
        waitState(4);
        assertFalse(MainCanvas.storeExists("B"));
    }

    @Test
    public void f_eachKindsPredicate() {
        String kinds = "Ih8WXf\u00b3STGCM";
        String[] expected = {"isBlock", "isBlock", "isItem", "isItem", "isFlashing", "isCycling", "isCycling", "isSinkable", "isTrigger",
            "isSwitch", "isMarker", "isPair"};
        for (int n = 0; n < kinds.length(); n++) {
            char kind = kinds.charAt(n);
            String found = (EntityTypes.isBlock(kind) ? "isBlock" : "") + (EntityTypes.isItem(kind) ? "isItem" : "")
                    + (EntityTypes.isFlashing(kind) ? "isFlashing" : "") + (EntityTypes.isCycling(kind) ? "isCycling" : "")
                    + (EntityTypes.isSinkable(kind) ? "isSinkable" : "") + (EntityTypes.isTrigger(kind) ? "isTrigger" : "")
                    + (EntityTypes.isSwitch(kind) ? "isSwitch" : "") + (EntityTypes.isMarker(kind) ? "isMarker" : "")
                    + (EntityTypes.isPair(kind) ? "isPair" : "");
            assertEquals(String.valueOf(kind), expected[n], found);
        }
        assertEquals(5, EntityTypes.typeGroup('f'));
        assertFalse(EntityTypes.isBlock('\u00cb') || EntityTypes.isItem('\u00d5') || EntityTypes.isCycling('\u00cc'));
    }
}
