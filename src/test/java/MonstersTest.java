/*
 * Checks monster behaviour against the running game. putMonster fills MonsterList's parallel
 * arrays in a free slot, shotsFlying counts live projectiles, and waitMonster polls one slot's
 * state. The tests run in name order on one game: a_ starts play on level 0, and the later ones
 * reuse the player and world it leaves, each clearing its own monsters by writing -1979 into
 * fixedX. toBoss jumps straight to a boss level, answers the intro dialog and waits for the boss
 * to reach state 8; beatBoss then finishes it with one swing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Fights on level 0 (ground top at y 168), then the bosses of levels 5 and 10.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MonstersTest extends GameTest {

    static MonsterList monsters() {
        return MainCanvas.world.monsters;
    }

    /**
     * A monster in a free slot, as loadGame rebuilds one; the slot goes live last.
     */
    static int putMonster(int kind, int x, int y, int from, int to, int state) {
        MonsterList monsters = monsters();
        // Searches down from slot 49 for a free slot, one with -1979 in fixedX.
        int n = 49;
        while (monsters.fixedX[n] != -1979) {
            n--;
        }
        monsters.kinds[n] = (char) kind;
        monsters.fixedY[n] = y;
        monsters.rangeStart[n] = from;
        monsters.rangeEnd[n] = to;
        monsters.states[n] = state;
        // Starts at full health for its kind.
        monsters.healths[n] = MonsterList.maxHealth((char) kind);
        monsters.hitTimers[n] = 0;
        monsters.speeds[n] = 1;
        monsters.facing[n] = 1;
        monsters.modes[n] = 0;
        monsters.initAt(n);
        monsters.pixelX[n] = x;
        // fixedX is the pixel x shifted left by 4, that is times 16: x 90 gives 1440.
        monsters.fixedX[n] = x << 4;
        return n;
    }

    static int shotsFlying() {
        int count = 0;
        // A slot counts as live whenever its xs is not -1979.
        for (int n = 0; n < 100; n++) {
            if (MainCanvas.world.projectiles.xs[n] != -1979) {
                count++;
            }
        }
        return count;
    }

    static void waitMonster(final int n, final int state) throws InterruptedException {
        waitFor("monster state " + state, new Condition() {
            public boolean met() {
                return monsters().states[n] == state;
            }
        });
    }

    /**
     * Goes straight to a boss level, in front of its boss, and waits for its intro.
     */
    static int toBoss(int level, int x, int y) throws InterruptedException {
        MainCanvas.world.level = level;
        MidletMain.game.enterLevel(false, -1);
        // Set straight to play, state 6, without going through the briefing.
        MainCanvas.state = 6;
        place(x, y);
        int boss = 0;
        // Kind 31 is the boss; this takes the lowest slot holding it.
        while (monsters().kinds[boss] != 31) {
            boss++;
        }
        waitFor("the boss's intro", new Condition() {
            public boolean met() {
                return MainCanvas.dialogOpen && MainCanvas.dialog.file.equals("/200.d");
            }
        });
        press(FIRE);
        // The boss reaches state 8 once the intro is closed.
        waitMonster(boss, 8);
        return boss;
    }

    /**
     * Lets the boss come down to cast, then strikes it from the side with its last point.
     */
    static void beatBoss(int boss) throws InterruptedException {
        waitMonster(boss, 23);
        Thread.sleep(1000);
        // Health set to 1, so one hit finishes it.
        monsters().healths[boss] = 1;
        player().facing = 1;
        // The player stands 30 px left of pixelX + 24, facing right (facing 1), so the swing
        // reaches the boss.
        place(monsters().pixelX[boss] + 24 - 30, player().posY);
        hold(FIRE, 80);
    }

    @Test
    public void a_swingDefeatsAWalkerAndTouchHurts() throws Exception {
        startPlay();
        // Level 0's walker patrols x 528 to 720.
        place(560, 168);
        // Slot 0 holds level 0's walker; the strike waits until it is in state 3.
        waitMonster(0, 3);
        int coins = PlayTest.coinsLying();
        player().facing = 1;
        // 10 px left of the walker, facing right.
        place(monsters().pixelX[0] - 10, 168);
        hold(FIRE, 80);
        waitFor("the walker gone", new Condition() {
            public boolean met() {
                return monsters().fixedX[0] == -1979;
            }
        });
        assertEquals(1, player().monstersKilled);
        assertEquals("it dropped a coin", coins + 1, PlayTest.coinsLying());

        // A new walker at x 90 patrolling 80 to 200, so placing the player at 100 touches it.
        int walker = putMonster(0, 90, 144, 80, 200, 3);
        place(100, 168);
        // One touch leaves energy at 18 and counts one hit taken.
        assertEquals(18, player().energy);
        assertEquals(1, player().hitsTaken);
        assertTrue("blinking", player().blinkTimer > 0);
        monsters().fixedX[walker] = -1979;
    }

    @Test
    public void b_chargedShotHitsABrute() throws Exception {
        // A brute, kind 24, at x 200, 70 px ahead of the player placed at 130.
        int brute = putMonster(24, 200, 136, 200, 240, 3);
        place(130, 168);
        player().facing = 1;
        player().shield = 3;
        // Holding FIRE for 1200 ms charges a shot that uses all 3 shield.
        hold(FIRE, 1200);
        waitFor("the shot and its hit", new Condition() {
            public boolean met() {
                return player().shield == 0 && shotsFlying() == 0;
            }
        });
        assertEquals("a full charge with 3 shield is a type 3 shot", 1, monsters().healths[brute]);
        assertEquals(0, player().shield);
        // With no shield left, holding fire only swings.
        hold(FIRE, 800);
        // Gives a shot 60 ms to appear if one were fired.
        Thread.sleep(60);
        assertEquals(0, shotsFlying());
        assertTrue(player().meleeActive);
        monsters().fixedX[brute] = -1979;
    }

    @Test
    public void c_spiderGoesDownAndUpAndSaves() throws Exception {
        // Starts at y 24, the top of its range of 24 to 110, in state 2.
        final int spider = putMonster(21, 40, 24, 24, 110, 2);
        place(150, 168);
        waitFor("the bottom of the thread", new Condition() {
            public boolean met() {
                return monsters().fixedY[spider] == 110;
            }
        });
        waitFor("climbing again", new Condition() {
            public boolean met() {
                return monsters().fixedY[spider] < 100;
            }
        });
        // A shot in flight and the spider survive a save and load.
        player().shield = 1;
        // Facing 0 fires left, toward the spider at x 40; the dirX of -6 checked after the load
        // shows that direction.
        player().facing = 0;
        hold(FIRE, 400);
        waitFor("the shot", new Condition() {
            public boolean met() {
                return shotsFlying() == 1;
            }
        });
        // State 0 stops the ticks, so nothing moves between the save and the reads.
        MainCanvas.state = 0;
        Thread.sleep(100);
        MidletMain.game.saveGame("T");
        // Read after the save while ticks are stopped, so they match what was written.
        int y = monsters().fixedY[spider];
        int shotX = MainCanvas.world.projectiles.xs[0];
        int timer = MainCanvas.world.projectiles.timers[0];
        // Loaded onto the briefing (state 15), nothing moves while the fields are read; its map
        // is drawn meanwhile.
        Sprites.mapImage = Assets.loadImage("/map.png");
        MidletMain.game.loadGame("T", -1, true);
        assertEquals(15, MainCanvas.state);
        int n = 0;
        // The load may use another slot, so the live kind-21 monster is found again.
        while (monsters().kinds[n] != 21 || monsters().fixedX[n] == -1979) {
            n++;
        }
        assertEquals(y, monsters().fixedY[n]);
        assertEquals(1, monsters().modes[n]);
        assertEquals(2, monsters().states[n]);
        assertEquals(shotX, MainCanvas.world.projectiles.xs[0]);
        assertEquals(timer, MainCanvas.world.projectiles.timers[0]);
        assertEquals(-6, MainCanvas.world.projectiles.dirX[0]);
        // Back to play, so the shot can fly until it ends.
        MainCanvas.state = 6;
        waitFor("the shot's end", new Condition() {
            public boolean met() {
                return shotsFlying() == 0;
            }
        });
    }

    /**
     * Holds a key until the player stops moving.
     */
    static void walkToAWall(int key) throws InterruptedException {
        display().keyPressed(key);
        int last;
        // Samples posX every 300 ms and stops once two samples match, the player held at a wall.
        do {
            last = player().posX;
            Thread.sleep(300);
        } while (player().posX != last);
        display().keyReleased(key);
    }

    @Test
    public void d_levelFiveArenaHoldsAtItsDrawnWalls() throws Exception {
        player().energy = 20;
        toBoss(5, 1000, 192);
        // MainCanvas draws the walls 48 px outside the boss's range of x 912 to 1200.
        place(900, 192);
        walkToAWall(LEFT);
        // The left wall stands at 864 = 912 - 48; the player's left edge is posX minus half the
        // width.
        assertEquals(864, player().posX - player().width / 2);
        place(1220, 192);
        walkToAWall(RIGHT);
        // The right wall stands at 1248 = 1200 + 48, met by the player's right edge.
        assertEquals(1248, player().posX + player().width / 2);
    }

    @Test
    public void d_levelFiveBossRingAndDefeat() throws Exception {
        player().energy = 20;
        int boss = toBoss(5, 1000, 192);
        // Once the intro is answered the boss is no longer waiting.
        assertFalse(monsters().bossWaiting);
        // Standing under the casting boss, the orb ring hits.
        waitMonster(boss, 23);
        // At pixelX + 24 the player stands right under the boss.
        place(monsters().pixelX[boss] + 24, 192);
        waitFor("the ring's hit", new Condition() {
            public boolean met() {
                // Energy was set to 20, so the ring's hit leaves it at 10.
                return player().energy == 10;
            }
        });
        waitMonster(boss, 8);
        // Set to 1 so that its reset to 0 after /end1.d can be seen.
        MainCanvas.world.checkpoint = 1;
        beatBoss(boss);
        waitFor("the chapter's end", new Condition() {
            public boolean met() {
                return MainCanvas.dialogOpen && MainCanvas.dialog.file.equals("/end1.d");
            }
        });
        assertEquals(-1979, monsters().fixedX[boss]);
        press(FIRE);
        waitFor("closing /end1.d resetting the checkpoint", new Condition() {
            public boolean met() {
                return MainCanvas.dialog == null && MainCanvas.world.checkpoint == 0;
            }
        });
        assertEquals(6, MainCanvas.state);
    }

    @Test
    public void e_finalBossEndsTheGame() throws Exception {
        player().coins = 5;
        player().energy = 20;
        int boss = toBoss(10, 880, 168);
        beatBoss(boss);
        // State 16 shows the closing dialog /end2.d; FIRE then leads to the high-score table.
        waitState(16);
        assertEquals("/end2.d", MainCanvas.dialog.file);
        press(FIRE);
        waitFor("the high-score table", new Condition() {
            public boolean met() {
                return Display.getDisplay(MidletMain.midlet).getCurrent() instanceof Menu;
            }
        });
    }
}
