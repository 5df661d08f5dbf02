import javax.microedition.lcdui.game.Sprite;

/**
 * The player. posX, posY is the middle of the feet in world pixels; the box is width x height
 * above it. Velocities are in 1/16 px a tick.
 */
public final class Player {

    /**
     * Knock-back speed when hurt, upward.
     */
    private static final int KNOCK_BACK = -60;

    int posX;
    int posY;
    int velX;
    int velY;
    int width;
    int height;
    int offsetX;
    int offsetY;
    /**
     * 1 right, 0 left.
     */
    int facing = 1;
    Sprite sprite;
    /**
     * 0 walk, 1 in the air, 2 standing, 4 swinging.
     */
    int animState;
    int animCounter;
    int bobPhase;
    /**
     * Ticks left of the current swing.
     */
    int swingTimer;
    /**
     * The next knock-back's speed, negative being up; a hit puts the usual one back.
     */
    int knockBack = Player.KNOCK_BACK;
    /**
     * Blink ticks after a hit; no damage while above 0, hidden on odd ones.
     */
    int blinkTimer;
    int energy;
    int shield;
    int coins;
    int lives;
    int score;
    int[] unlocks = new int[4];
    int[] slotKind = new int[8];
    int[] slotCount = new int[8];
    int[] slotState = new int[8];
    int monstersKilled;
    int monstersTotal;
    int coinsTaken;
    int coinsTotal;
    int gemsFound;
    int gemsTotal;
    int hitsTaken;
    int timeMs;
    int hurtTimer;
    int alertTimer;
    int alertPending;
    boolean hidden;
    int charge;
    boolean meleeActive;
    int hitRangeX = 20;

    /**
     * Puts the feet at (fx, fy), given in 4-bit fixed point.
     */
    final void teleport(int fx, int fy, boolean keepSpeed) {
        // The shifts drop the 4-bit fraction: fx 1600 puts the feet at x 100.
        this.posX = fx >> 4;
        this.posY = fy >> 4;
        if (!keepSpeed) {
            this.velX = 0;
            this.velY = 0;
        }
    }

    final void damage(int amount) {
        // A hit during blink or after death does nothing, so one contact cannot take energy twice,
        // and hitsTaken counts only hits that land.
        if (this.blinkTimer > 0 || this.energy <= 0) {
            return;
        }

        // Energy stops at 0, and World.update starts the death sequence once it is 0.
        this.energy = Math.max(0, this.energy - amount);
        this.hurtTimer = 1000;
        this.blinkTimer = 40;
        this.velY = this.knockBack;
        // A changed knockBack lasts for one hit only.
        this.knockBack = Player.KNOCK_BACK;
        this.hitsTaken++;
        MainCanvas.world.hudDirty = true;
        Options.buzz(100);
    }

    /**
     * Ends the death sequence: a life is lost; with lives left play goes on from the last
     * checkpoint (or the start), else the game-over splash shows.
     */
    final void reset() {
        World world = MainCanvas.world;
        this.lives--;
        world.hudDirty = true;
        if (this.lives <= 0) {
            this.lives = 0;
            Sprites.splashImage = Assets.loadImage("/over.png");
            Sprites.splashIcon1 = Assets.loadImage("/icon1.png");
            Sprites.splashIcon2 = Assets.loadImage("/icon2.png");
            MainCanvas.state = 17;
            return;
        }

        EntityTypes entities = world.entities;
        // x stays -1 until a spot is found, and the P search runs only while x < 0, so a reached
        // checkpoint wins over the start.
        int x = -1;
        int y = 0;
        for (int n = 0; n < entities.xs.length; n++) {
            // checkpoint 0 means none reached, so no marker matches then. When several markers
            // share the number, the last one in the list wins.
            if (entities.xs[n] != -1979 && EntityTypes.isMarker(entities.kinds[n]) && world.checkpoint != 0 && entities.subB[n] == world.checkpoint) {
                x = entities.xs[n] + entities.w[n] / 2;
                y = entities.ys[n] + entities.h[n];
            }
        }
        for (int n = 0; x < 0 && n < Sprites.levelObjects.size(); n++) {
            String[] start = (String[]) Sprites.levelObjects.elementAt(n);
            if (start[0].equals("P")) {
                // Cell to pixels gives the bottom middle of the cell, where the feet stand: column
                // 3, row 2 gives x 84, y 72.
                x = Integer.parseInt(start[1]) * 24 + 12;
                y = Integer.parseInt(start[2]) * 24 + 24;
            }
        }

        // teleport takes 4-bit fixed point, hence the shifts. It also zeroes the speed.
        this.teleport(x << 4, y << 4, false);
        this.energy = 20;
        this.blinkTimer = 0;
        this.charge = 0;
        this.meleeActive = false;
        world.paused = false;
        world.scrollX = -1;
        MainCanvas.state = 6;
    }
}
