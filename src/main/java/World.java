/*
 * Runs one level of play. Once a tick, update reads MainCanvas.keyMask and works out which keys
 * were just pressed and just released. It then moves the player, applies the entity rules, and
 * moves the monsters, shots and coins, in that order, before placing the camera. Every kind of
 * object lives in parallel arrays in EntityTypes, MonsterList, ProjectileList and PickupList,
 * where -1979 in the key array marks a free slot. reset builds the level from
 * Sprites.levelObjects, and prepareSave, writeState and readState feed the save. The draw methods
 * map world pixels to the screen with scrollX, scrollY and viewOffsetY.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

/**
 * One level in play: the player, entities, monsters, shots and coins, moved once a tick from
 * MainCanvas.keyMask. Positions are world pixels; the view starts at screen y viewOffsetY.
 */
public final class World {

    /**
     * Speeds in 1/16 px a tick.
     */
    private static final int GRAVITY = 8;
    /**
     * Set as velY and then cut by GRAVITY on the same tick, so the climb runs -112, -104 and so on
     * up to 0. That comes to 840/16, about 52 px, just over two 24 px cells.
     */
    private static final int JUMP = -120;
    /**
     * This caps the fall at 10 px a tick. The vertical move still goes one pixel at a time, so no
     * fall speed can pass through a floor.
     */
    private static final int MAX_FALL = 160;
    /**
     * 40/16 is 2.5 px a tick. subX keeps the half, so the player moves 2 and 3 px on alternate
     * ticks.
     */
    private static final int WALK = 40;

    /**
     * Shared by every World and replaced by Sprites.loadLevel. Collisions, shot hits and the
     * camera all read the map and its sizes from it.
     */
    static TileLayer tileLayer;
    int level;
    Player player = new Player();
    /**
     * Set while the death or level-exit sequence plays: input is left alone, and the soft keys
     * cannot save half-way.
     */
    boolean paused;
    /**
     * 0 means no checkpoint was touched. Otherwise Player.reset respawns at the marker whose subB
     * equals this value.
     */
    int checkpoint;
    /**
     * Raised whenever energy, shield, coins, gems or the level state change, so the HUD can be
     * repainted.
     */
    boolean hudDirty;
    int resultsTimer;
    int clearColor;
    int scrollX;
    int scrollY;
    /**
     * Takes the HUD height that Sprites holds at the moment this World is built.
     */
    int viewOffsetY = Sprites.hudHeight;
    EntityTypes entities = new EntityTypes();
    MonsterList monsters = new MonsterList();
    ProjectileList projectiles = new ProjectileList();
    PickupList pickups = new PickupList();
    /**
     * Decoration cells, four ints each: layer, x, y, colour.
     */
    private int[] decorations = new int[0];
    /**
     * One Sprite shared by every coin slot. Its size is read by addCoin, so addCoin needs reset to
     * have run first. It is null again after clear.
     */
    private Sprite coinSprite;
    /**
     * The player's sub-pixel remainders, in 1/16 px.
     */
    private int subX;
    /**
     * Feeds the edge detection in update. reset sets it to the current keyMask, so a key held
     * across a load does not count as pressed.
     */
    private int subY;
    private int lastKeys;
    /**
     * While paused, this tells the level-exit sequence (true) from the death sequence (false).
     */
    private boolean exiting;
    private int sequenceTimer;
    /**
     * Counts only unpaused ticks. updatePickups uses it to advance the coin spin every third tick.
     */
    private int ticks;
    /**
     * The Graphics of the frame being painted, for drawMarker and drawTag.
     */
    private Graphics graphics;

    final void update() {
        // A dialog over the world holds everything still until it closes.
        if (MainCanvas.dialogOpen) {
            return;
        }

        Player player = this.player;
        // During a sequence, nothing moves and input is ignored. Only the countdown runs.
        if (this.paused) {
            if (!this.exiting) {
                // The dying player blinks.
                player.blinkTimer = this.sequenceTimer;
            }
            // Death sets this to 40 and the exit to 20. The pre-decrement means the final step
            // runs on exactly that many paused ticks.
            if (--this.sequenceTimer > 0) {
                return;
            }
            // The exit goes to the results, and a death loses a life through Player.reset. Either
            // way, this tick does nothing else.
            if (this.exiting) {
                this.endLevel();
            } else {
                player.reset();
            }
            return;
        }

        int keys = MainCanvas.keyMask;
        // These are edges between the last tick and this one. For example, FIRE held last tick and
        // not now leaves FIRE set in released and clear in pressed.
        int pressed = keys & ~this.lastKeys;
        int released = this.lastKeys & ~keys;
        this.lastKeys = keys;
        this.ticks++;
        // Each tick counts as 35 ms of play time.
        player.timeMs += 35;
        if (player.blinkTimer > 0) {
            player.blinkTimer--;
        }

        this.movePlayer(keys, released);
        // Entities run after the player has moved, so standing, overlaps and riding use this
        // tick's position. A door rebuilds the arrays, so the rest of the tick is skipped.
        if (this.updateEntities(pressed)) {
            // A door has built another level.
            return;
        }
        this.updateMonsters();
        this.updateProjectiles();
        this.updatePickups();
        this.placeCamera();

        // There is no floor under the map. Falling 24 px past its bottom edge empties the energy.
        if (player.posY > World.tileLayer.mapHeight + 24) {
            player.energy = 0;
        }
        // This check catches energy lost to monsters, hazards or falling. Because paused makes
        // later ticks return early, it fires only once.
        if (player.energy <= 0) {
            this.hudDirty = true;
            this.paused = true;
            this.exiting = false;
            this.sequenceTimer = 40;
        }
    }

    private void movePlayer(int keys, int released) {
        Player player = this.player;
        // Taken before input, so a jump can start only from ground the player already stands on.
        boolean standing = this.blocked(player, 0, 1, true);
        if ((keys & GameCanvas.LEFT_PRESSED) != 0) {
            player.velX = -World.WALK;
            player.facing = 0;
        } else if ((keys & GameCanvas.RIGHT_PRESSED) != 0) {
            player.velX = World.WALK;
            player.facing = 1;
        } else {
            player.velX = 0;
        }
        if ((keys & GameCanvas.UP_PRESSED) != 0 && standing) {
            player.velY = World.JUMP;
        }
        // Gravity applies even while standing. A blocked downward step then zeroes velY, which
        // keeps the player pressed to the floor.
        player.velY = Math.min(player.velY + World.GRAVITY, World.MAX_FALL);

        // Fire: held with shield it charges a shot; let go, it shoots when charged, else swings.
        if ((keys & GameCanvas.FIRE_PRESSED) != 0) {
            // The charge grows only while shield is above 0, and stops at 20.
            if (player.shield > 0 && player.charge < 20) {
                player.charge++;
            }
        } else if ((released & GameCanvas.FIRE_PRESSED) != 0) {
            // A charge of 1 to 5, or no shield, gives a swing. For example, releasing after 8 held
            // ticks with shield 1 fires a type 1 shot.
            if (player.charge > 5 && player.shield > 0) {
                this.shoot();
            } else {
                player.swingTimer = 6;
                player.meleeActive = true;
                this.swing();
            }
            player.charge = 0;
        }
        // A swing lasts 5 more ticks after its own: swingTimer goes 5, 4, 3, 2, 1, and animCounter
        // goes 10 to 14. At 0, meleeActive ends.
        if (player.swingTimer > 0 && --player.swingTimer == 0) {
            player.meleeActive = false;
        }

        // >> floors and &15 keeps a remainder from 0 to 15, even for negative speeds. Walking left
        // from subX 0 gives -40 >> 4 = -3 px and -40 & 15 = 8, so 2.5 px in all.
        this.subX += player.velX;
        this.moveX(this.subX >> 4);
        this.subX &= 15;
        this.subY += player.velY;
        int dy = this.subY >> 4;
        this.subY &= 15;
        // One pixel at a time: the first blocked pixel ends the move, so even a 1 px surface stops
        // the player. Only downward steps pass down as true, which lets platforms be jumped
        // through from below.
        for (int step = dy > 0 ? 1 : -1; dy != 0; dy -= step) {
            if (this.blocked(player, 0, step, step > 0)) {
                if (step < 0) {
                    // Only a blocked upward step counts as hitting a block with the head.
                    this.bumpHead();
                }
                player.velY = 0;
                this.subY = 0;
                break;
            }
            player.posY += step;
        }

        // The boss's arena holds the player once the fight has begun, at the lightning walls
        // MainCanvas draws: levels 5 and 10 widen them past the boss's range.
        MonsterList monsters = this.monsters;
        for (int n = 0; n < monsters.fixedX.length; n++) {
            if (monsters.fixedX[n] != -1979 && monsters.kinds[n] == 31 && !monsters.bossWaiting) {
                int left = monsters.rangeStart[n] - (this.level == 5 ? 48 : this.level == 10 ? 12 : 0);
                int right = monsters.rangeEnd[n] + (this.level == 5 ? 48 : this.level == 10 ? 192 : 0);
                // This sets posX directly, after both moves and without a collision check, so the
                // arena walls win over everything else.
                player.posX = Math.max(left + player.width / 2, Math.min(right - player.width / 2, player.posX));
            }
        }

        // Taken again after the move, so the animation matches where the player ended up.
        standing = this.blocked(player, 0, 1, true);
        if (player.meleeActive) {
            player.animState = 4;
            player.animCounter = 15 - player.swingTimer;
        } else if (!standing) {
            player.animState = 1;
            player.animCounter = 8;
        } else if (player.velX != 0) {
            player.animState = 0;
            // While walking, the counter runs from 0 to 19 and wraps.
            player.animCounter = (player.animCounter + 1) % 20;
        } else {
            player.animState = 2;
            player.animCounter = 0;
        }
    }

    private void moveX(int dx) {
        Player player = this.player;
        // Also used by movePlatform to carry a rider. On the first blocked pixel, the rest of dx
        // is dropped and the horizontal speed and remainder are cleared.
        for (int step = dx > 0 ? 1 : -1; dx != 0; dx -= step) {
            if (this.blocked(player, step, 0, false)) {
                player.velX = 0;
                this.subX = 0;
                return;
            }
            player.posX += step;
        }
    }

    /**
     * True when the player's box, moved by (dx, dy), meets a solid tile or entity, the map's side
     * edges, or (moving down) the top of a platform it stood on.
     */
    private boolean blocked(Player player, int dx, int dy, boolean down) {
        // The box is centred on posX and ends at the feet. right and bottom are exclusive edges.
        int left = player.posX - player.width / 2 + dx;
        int right = left + player.width;
        int bottom = player.posY + dy;
        int top = bottom - player.height;
        TileLayer layer = World.tileLayer;
        // Only the side edges of the map are walls. Above and below the map nothing blocks,
        // because tileAt treats cells outside it as empty.
        if (left < 0 || right > layer.mapWidth) {
            return true;
        }
        // In Java, -5 / 24 is 0, so a top above the map starts at row -1 explicitly. The -1 on
        // bottom keeps the exclusive edge: feet at 48 touch row 1, and a probe 1 px lower reaches
        // row 2.
        for (int row = top < 0 ? -1 : top / 24; row <= (bottom - 1) / 24; row++) {
            for (int column = left / 24; column <= (right - 1) / 24; column++) {
                if (layer.tileAt(column, row) != 0) {
                    return true;
                }
            }
        }

        EntityTypes entities = this.entities;
        for (int n = 0; n < entities.xs.length; n++) {
            // Skips free slots and entities with no horizontal overlap, using the same exclusive
            // edges.
            if (entities.xs[n] == -1979 || right <= entities.xs[n] || left >= entities.xs[n] + entities.w[n]) {
                continue;
            }
            char kind = entities.kinds[n];
            // Solid entities block from every side where the box would overlap them vertically.
            if (this.isSolid(n) && bottom > entities.ys[n] && top < entities.ys[n] + entities.h[n]) {
                return true;
            }
            // One-way surfaces: bottom - 1 equals their top only when the feet rest exactly on
            // that top before a 1 px downward step. Moving up through them, or sideways, is never
            // blocked by this test.
            if (down && (EntityTypes.isPair(kind) || EntityTypes.isSinkable(kind)) && bottom - 1 == entities.ys[n]) {
                return true;
            }
        }
        return false;
    }

    private boolean isSolid(int n) {
        char kind = this.entities.kinds[n];
        // && binds tighter than ||, so this reads block, or flashing wall, or a gate that is
        // closed (subC 1).
        return EntityTypes.isBlock(kind) || EntityTypes.isFlashing(kind) || EntityTypes.isSwitch(kind) && this.entities.subC[n] == 1;
    }

    /**
     * A jump into a block from below takes one thing out of it.
     */
    private void bumpHead() {
        Player player = this.player;
        EntityTypes entities = this.entities;
        // The pixel just above the head. The horizontal test widens the block by half the player's
        // width on each side. Only the first block found is bumped.
        int top = player.posY - player.height - 1;
        for (int n = 0; n < entities.xs.length; n++) {
            if (entities.xs[n] != -1979 && EntityTypes.isBlock(entities.kinds[n]) && top >= entities.ys[n] && top < entities.ys[n] + entities.h[n]
                    && player.posX >= entities.xs[n] - player.width / 2 && player.posX < entities.xs[n] + entities.w[n] + player.width / 2) {
                this.bump(n);
                return;
            }
        }
    }

    private void bump(int n) {
        EntityTypes entities = this.entities;
        // subC is what the block still holds. An empty block ignores bumps.
        if (entities.subC[n] <= 0) {
            return;
        }

        entities.subC[n]--;
        entities.subB[n] = 6;
        // An 'I' block pops a coin for 12 ticks at 2 px a tick, 24 px up in all. Any other block
        // gives shield.
        if (entities.kinds[n] == 'I') {
            this.addCoin(entities.xs[n] + entities.w[n] / 2, entities.ys[n] + 6, 12);
        } else {
            // A negative shield becomes 3. Otherwise 3 is added and the total capped at 10, so 8
            // becomes 10.
            this.player.shield = this.player.shield < 0 ? 3 : Math.min(10, this.player.shield + 3);
            this.hudDirty = true;
        }
    }

    /**
     * A swing or a shot on a breakable wall; it is gone at -6.
     */
    private void hitWall(int n) {
        // dirFlag starts at 0 in addEntity, so the third hit (-6) removes the wall and frees its
        // slot.
        this.entities.dirFlag[n] -= 2;
        if (this.entities.dirFlag[n] <= -6) {
            this.entities.xs[n] = -1979;
            this.entities.sprites[n] = null;
        }
    }

    /**
     * Hits what stands within reach in front of the player: monsters, blocks and walls.
     */
    private void swing() {
        Player player = this.player;
        // The reach is hitRangeX pixels wide and starts at the edge of the box the player faces.
        // Facing right at posX 100 with width 16, it spans 108 to 128.
        int left = player.facing == 1 ? player.posX + player.width / 2 : player.posX - player.width / 2 - player.hitRangeX;
        int right = left + player.hitRangeX;
        int top = player.posY - player.height;
        EntityTypes entities = this.entities;
        for (int n = 0; n < entities.xs.length; n++) {
            if (entities.xs[n] != -1979 && World.overlaps(left, top, right, player.posY, entities.xs[n], entities.ys[n], entities.w[n], entities.h[n])) {
                if (EntityTypes.isBlock(entities.kinds[n])) {
                    this.bump(n);
                } else if (EntityTypes.isFlashing(entities.kinds[n])) {
                    this.hitWall(n);
                }
            }
        }
        MonsterList monsters = this.monsters;
        for (int n = 0; n < monsters.fixedX.length; n++) {
            if (monsters.fixedX[n] != -1979 && World.overlaps(left, top, right, player.posY, monsters.pixelX[n], monsters.fixedY[n], monsters.widths[n], monsters.heights[n])) {
                // Each monster in reach takes 1. hurtMonster ignores sleeping monsters and those
                // still in their hit cooldown.
                this.hurtMonster(n, 1);
            }
        }
    }

    private void shoot() {
        Player player = this.player;
        int type = 1;
        // For example, a charge of 20 with 3 shield gives type 3. A charge of 11 to 19 with 2
        // shield gives type 2. Anything less gives type 1.
        if (player.charge == 20 && player.shield >= 3) {
            type = 3;
        } else if (player.charge > 10 && player.shield >= 2) {
            type = 2;
        }
        ProjectileList shots = this.projectiles;
        for (int n = 0; n < shots.xs.length; n++) {
            if (shots.xs[n] == -1979) {
                int direction = player.facing == 1 ? 1 : -1;
                shots.types[n] = type;
                shots.kinds[n] = 'p';
                // The shot starts one player width ahead and flies at 6, 8 or 10 px a tick. Over
                // 40 ticks that is 240, 320 or 400 px.
                shots.xs[n] = player.posX + direction * player.width;
                shots.ys[n] = player.posY - player.height / 2;
                shots.dirX[n] = direction * (4 + 2 * type);
                shots.dirY[n] = 0;
                shots.timers[n] = 40;
                shots.bobs[n] = 0;
                shots.initAt(n);
                // The shot costs its type in shield. When all 100 slots are taken, nothing fires
                // and nothing is spent.
                player.shield -= type;
                this.hudDirty = true;
                return;
            }
        }
    }

    /**
     * Entity rules for one tick; true when a door has built another level.
     */
    private boolean updateEntities(int pressed) {
        Player player = this.player;
        EntityTypes entities = this.entities;
        int left = player.posX - player.width / 2;
        int top = player.posY - player.height;
        // Use is a fresh press of DOWN only. Holding it does not repeat doors or triggers.
        boolean use = (pressed & GameCanvas.DOWN_PRESSED) != 0;
        for (int n = 0; n < entities.xs.length; n++) {
            if (entities.xs[n] == -1979) {
                continue;
            }
            char kind = entities.kinds[n];
            // The feet must be exactly at the entity's top, with a strict horizontal overlap.
            boolean standingOn = player.posY == entities.ys[n] && player.posX + player.width / 2 > entities.xs[n]
                    && player.posX - player.width / 2 < entities.xs[n] + entities.w[n];
            if (EntityTypes.isCycling(kind)) {
                entities.subB[n] = (entities.subB[n] + 1) % (EntityTypes.typeGroup(kind) == 5 ? 12 : 14);
                // subA is 1 while the player is right of the entity's middle.
                entities.subA[n] = player.posX > entities.xs[n] + entities.w[n] / 2 ? 1 : 0;
            } else if (EntityTypes.isSinkable(kind)) {
                // Sinks up to 36 px while stood on, then rises back.
                int depth = Math.max(0, Math.min(36, entities.subD[n] + (standingOn ? 1 : -1)));
                entities.ys[n] += depth - entities.subD[n];
                if (standingOn) {
                    player.posY += depth - entities.subD[n];
                }
                entities.subD[n] = depth;
                entities.subC[n] = Math.min(2, depth / 13);
            } else if (EntityTypes.isPair(kind)) {
                this.movePlatform(n, standingOn);
            } else if (EntityTypes.isSwitch(kind)) {
                // An open gate slides up out of the way; a closed one comes back down.
                int step = entities.subC[n] == 0 ? Math.min(4, entities.h[n] - entities.subB[n]) : -Math.min(4, entities.subB[n]);
                entities.subB[n] += step;
                entities.ys[n] -= step;
            }
            // Keeps the fixed-point copy in step with the whole-pixel top after any of the moves
            // above.
            entities.py[n] = entities.ys[n] << 4;

            // The pickups and actions below need the player's box, taken after this tick's move,
            // to overlap the entity.
            if (!World.overlaps(left, top, left + player.width, player.posY, entities.xs[n], entities.ys[n], entities.w[n], entities.h[n])) {
                continue;
            }
            if (kind == '\u00d5') {
                // The low two bits of the gem number pick one of the four unlocks.
                player.unlocks[entities.subB[n] & 3] = 1;
                player.gemsFound++;
                entities.xs[n] = -1979;
                this.hudDirty = true;
            } else if (kind == '\u00cc') {
                player.energy = 20;
                entities.xs[n] = -1979;
                this.hudDirty = true;
            } else if (kind == '\u00cb') {
                // A hazard empties the energy, and update starts the death sequence on this same
                // tick.
                player.energy = 0;
            } else if (EntityTypes.isMarker(kind) && entities.subA[n] == 0) {
                entities.subA[n] = 1;
                entities.sprites[n].setFrame(1);
                this.checkpoint = entities.subB[n];
            } else if (kind == 'W') {
                this.paused = true;
                this.exiting = true;
                // The exit sequence lasts 20 ticks with the player hidden, then endLevel runs.
                this.sequenceTimer = 20;
                player.hidden = true;
            } else if (use && kind == '8') {
                this.useDoor(n);
                return true;
            } else if (use && EntityTypes.isTrigger(kind)) {
                // The trigger flips itself and every gate with the same id (subD), so a gate
                // shared by two triggers answers both.
                entities.subG[n] = 1 - entities.subG[n];
                for (int gate = 0; gate < entities.xs.length; gate++) {
                    if (entities.xs[gate] != -1979 && EntityTypes.isSwitch(entities.kinds[gate]) && entities.subD[gate] == entities.subD[n]) {
                        entities.subC[gate] = 1 - entities.subC[gate];
                    }
                }
            } else if (use && kind == '\u00b3' && this.level != 10) {
                // The sage tells the level's briefing again.
                MainCanvas.dialog = new Dialog();
                // The briefing file is named from 100 + level, so level 3 reads /103.d.
                MainCanvas.dialog.open("/" + (100 + this.level) + ".d", 208 - 2 * Sprites.margin, true);
            }
        }
        return false;
    }

    /**
     * Moves a platform one step between (minX, minY) and (maxX, subH), subC pixels a tick;
     * subA 1 while it heads back. A player standing on it rides along.
     */
    private void movePlatform(int n, boolean carrying) {
        EntityTypes entities = this.entities;
        // subA 0 heads for (maxX, subH), and 1 heads back to (minX, minY).
        int toX = entities.subA[n] == 0 ? entities.maxX[n] : entities.minX[n];
        int toY = entities.subA[n] == 0 ? entities.subH[n] : entities.minY[n];
        // Each axis moves at most subC pixels on its own. With subC 2 and 5 px to go, the steps
        // are 2, 2 and 1. A diagonal path ends with a straight leg.
        int dx = Math.max(-entities.subC[n], Math.min(entities.subC[n], toX - entities.xs[n]));
        int dy = Math.max(-entities.subC[n], Math.min(entities.subC[n], toY - entities.ys[n]));
        entities.xs[n] += dx;
        entities.ys[n] += dy;
        entities.px[n] = entities.xs[n] << 4;
        // The platform turns only once it reaches both target coordinates.
        if (entities.xs[n] == toX && entities.ys[n] == toY) {
            entities.subA[n] = 1 - entities.subA[n];
        }
        if (carrying) {
            // The rider is moved down or up directly, but sideways through moveX, so a wall can
            // push it off the platform.
            this.player.posY += dy;
            this.moveX(dx);
        }
    }

    /**
     * Saves this level as "l" + level, then goes to level subB at its door with the same subD:
     * from its own save when it has one, so both levels stay as they were left.
     */
    private void useDoor(int n) {
        // Read up front, before the calls below change the world.
        int target = this.entities.subB[n];
        int id = this.entities.subD[n];
        // The current level is stored under its own number first, so coming back through a door
        // restores it as it was left.
        MidletMain.game.saveGame("l" + this.level);
        if (MainCanvas.storeExists("l" + target)) {
            MidletMain.game.loadGame("l" + target, id, false);
        } else {
            this.level = target;
            MidletMain.game.enterLevel(false, id);
            MainCanvas.state = 6;
        }
    }

    /**
     * After the exit sequence: the stats stay for the results, and the next main level is set.
     */
    private void endLevel() {
        // The level never goes past 10.
        if (this.level < 10) {
            this.level++;
        }
        this.player.hidden = false;
        this.resultsTimer = 1000;
        this.hudDirty = true;
        MainCanvas.state = 7;
    }

    private void updateMonsters() {
        Player player = this.player;
        MonsterList monsters = this.monsters;
        for (int n = 0; n < monsters.fixedX.length; n++) {
            if (monsters.fixedX[n] == -1979) {
                continue;
            }
            int kind = monsters.kinds[n];
            // A hit sets -10, and this counts it back up, so a monster cannot be hurt again for 10
            // ticks.
            if (monsters.hitTimers[n] < 0) {
                monsters.hitTimers[n]++;
            }
            if (kind == 31) {
                // The boss's bob runs from -10 up to 10 and jumps back, 21 ticks a round.
                monsters.bobs[n] = monsters.bobs[n] < 10 ? monsters.bobs[n] + 1 : -10;
            }
            switch (monsters.states[n]) {
                case 0:
                    // Monsters sleep until they are first on screen. They then wake for 18 ticks,
                    // after which spiders go to 2, the boss to 6 and the rest to 3.
                    if (MainCanvas.isOnScreen(monsters.pixelX[n], monsters.fixedY[n], monsters.widths[n], monsters.heights[n])) {
                        monsters.states[n] = 1;
                        monsters.animTick[n] = 0;
                    }
                    break;
                case 1:
                    if (++monsters.animTick[n] >= 18) {
                        monsters.states[n] = kind == 21 ? 2 : kind == 31 ? 6 : 3;
                        monsters.animTick[n] = 0;
                    }
                    break;
                case 2: {
                    // The spider goes down its thread to rangeEnd and back up to rangeStart.
                    int y = monsters.fixedY[n] + (monsters.modes[n] == 0 ? monsters.speeds[n] : -monsters.speeds[n]);
                    // Example: with rangeEnd 120 and speed 1, reaching 120 stops the spider there
                    // and sends it back up. modes 0 is down.
                    if (y >= monsters.rangeEnd[n] || y <= monsters.rangeStart[n]) {
                        y = Math.max(monsters.rangeStart[n], Math.min(monsters.rangeEnd[n], y));
                        monsters.modes[n] = 1 - monsters.modes[n];
                        monsters.turns[n]++;
                    }
                    monsters.fixedY[n] = y;
                    monsters.animTick[n] = (monsters.animTick[n] + 1) % 12;
                    break;
                }
                case 3:
                    this.walk(n, monsters.speeds[n]);
                    monsters.animTick[n] = (monsters.animTick[n] + 1) % 12;
                    break;
                case 4:
                    if (++monsters.animTick[n] >= 8) {
                        // The slot is free now, so the position copy and the touch check must not
                        // run for it.
                        this.killMonster(n);
                        continue;
                    }
                    break;
                case 6:
                    // The boss waits for its intro to be read.
                    if (!monsters.bossWaiting) {
                        monsters.states[n] = 8;
                        monsters.stateTimers[n] = 0;
                    }
                    break;
                case 8:
                    this.walk(n, monsters.speeds[n]);
                    // While walking, the boss drifts at most 2 px a tick toward rangeMid, 48 px
                    // above where it started. After 80 ticks it casts (state 23) for 100 ticks,
                    // then goes back.
                    monsters.fixedY[n] += Math.max(-2, Math.min(2, monsters.rangeMid[n] - monsters.fixedY[n]));
                    if (++monsters.stateTimers[n] >= 80) {
                        monsters.states[n] = 23;
                        monsters.stateTimers[n] = 0;
                    }
                    break;
                case 23:
                    // The ring sweeps the floor: the boss comes down until its middle is at the
                    // player's feet, so a jump lets the orbs pass below.
                    monsters.fixedY[n] += Math.max(-2, Math.min(2, player.posY - monsters.widths[n] / 2 - 2 - monsters.fixedY[n]));
                    if (++monsters.stateTimers[n] >= 100) {
                        monsters.states[n] = 8;
                        monsters.stateTimers[n] = 0;
                    }
                    break;
                default:
                    break;
            }
            // fixedY holds whole pixels, unlike fixedX, so the copy needs no shift.
            monsters.pixelY[n] = monsters.fixedY[n];

            // Touching hurts, but not the casting boss: its orb ring does the damage then.
            int state = monsters.states[n];
            if (state != 0 && state != 1 && state != 4 && state != 6 && state != 23 && !player.hidden
                    && World.overlaps(player.posX - player.width / 2, player.posY - player.height, player.posX + player.width / 2, player.posY,
                            monsters.pixelX[n], monsters.fixedY[n], monsters.widths[n], monsters.heights[n])) {
                // Damage is 5 from the boss, 4 from kind 24 and 2 from the rest. Player.damage
                // ignores it while the player blinks.
                player.damage(kind == 31 ? 5 : kind == 24 ? 4 : 2);
            }
        }
    }

    /**
     * Patrols between rangeStart and rangeEnd, turning at each end.
     */
    private void walk(int n, int speed) {
        MonsterList monsters = this.monsters;
        int x = monsters.pixelX[n] + (monsters.facing[n] == 1 ? speed : -speed);
        // Touching a bound counts as a turn. For example, rangeStart 48, rangeEnd 120 and width
        // 24: reaching x 96 clamps there and turns.
        if (x <= monsters.rangeStart[n] || x + monsters.widths[n] >= monsters.rangeEnd[n]) {
            x = Math.max(monsters.rangeStart[n], Math.min(monsters.rangeEnd[n] - monsters.widths[n], x));
            monsters.facing[n] = 1 - monsters.facing[n];
            monsters.turns[n]++;
        }
        // fixedX is 4-bit fixed point, and pixelX is its whole-pixel copy.
        monsters.fixedX[n] = x << 4;
        monsters.pixelX[n] = x;
        monsters.steps[n]++;
    }

    private void hurtMonster(int n, int amount) {
        MonsterList monsters = this.monsters;
        int state = monsters.states[n];
        // Sleeping, waking, dying and waiting monsters take no damage, and neither do monsters in
        // their hit cooldown.
        if (state == 0 || state == 1 || state == 4 || state == 6 || monsters.hitTimers[n] < 0) {
            return;
        }
        monsters.healths[n] -= amount;
        monsters.hitTimers[n] = -10;
        if (monsters.healths[n] <= 0) {
            monsters.healths[n] = 0;
            // State 4 plays for 8 ticks in updateMonsters before killMonster frees the slot.
            monsters.states[n] = 4;
            monsters.animTick[n] = 0;
        }
    }

    /**
     * A dead monster counts, drops a coin and is gone; the beaten boss ends the chapter or the
     * game.
     */
    private void killMonster(int n) {
        MonsterList monsters = this.monsters;
        this.player.monstersKilled++;
        // The dropped coin pops for 8 ticks, 16 px up.
        this.addCoin(monsters.pixelX[n] + monsters.widths[n] / 2, monsters.fixedY[n] + monsters.heights[n] / 2, 8);
        monsters.fixedX[n] = -1979;
        monsters.sprites[n] = null;
        if (monsters.kinds[n] == 31) {
            MainCanvas.dialog = new Dialog();
            // Only the boss of level 10 changes the state. Other bosses just show /end1.d.
            if (this.level == 10) {
                MainCanvas.dialog.open("/end2.d", 208 - 2 * Sprites.margin, true);
                MainCanvas.state = 16;
            } else {
                MainCanvas.dialog.open("/end1.d", 208 - 2 * Sprites.margin, true);
            }
        }
    }

    private void updateProjectiles() {
        ProjectileList shots = this.projectiles;
        for (int n = 0; n < shots.xs.length; n++) {
            if (shots.xs[n] == -1979) {
                continue;
            }
            shots.xs[n] += shots.dirX[n];
            shots.ys[n] += shots.dirY[n];
            shots.bobs[n] = shots.bobs[n] < 2 ? shots.bobs[n] + 1 : -2;
            // A shot ends when its 40 ticks run out or when its centre enters a solid tile.
            boolean spent = --shots.timers[n] <= 0 || World.tileLayer.tileAt(shots.xs[n] / 24, shots.ys[n] / 24) != 0;
            int left = shots.xs[n] - shots.widths[n] / 2;
            int top = shots.ys[n] - shots.heights[n] / 2;
            MonsterList monsters = this.monsters;
            // Only the first monster overlapped is hit, and its damage is the shot's type. The
            // shot is spent even if hurtMonster ignores the hit.
            for (int m = 0; !spent && m < monsters.fixedX.length; m++) {
                if (monsters.fixedX[m] != -1979 && monsters.states[m] != 4
                        && World.overlaps(left, top, left + shots.widths[n], top + shots.heights[n], monsters.pixelX[m], monsters.fixedY[m], monsters.widths[m], monsters.heights[m])) {
                    this.hurtMonster(m, shots.types[n]);
                    spent = true;
                }
            }
            EntityTypes entities = this.entities;
            for (int e = 0; !spent && e < entities.xs.length; e++) {
                // Any solid entity stops the shot. Blocks give out their contents and walls crack,
                // while closed gates just absorb it.
                if (entities.xs[e] != -1979 && this.isSolid(e)
                        && World.overlaps(left, top, left + shots.widths[n], top + shots.heights[n], entities.xs[e], entities.ys[e], entities.w[e], entities.h[e])) {
                    if (EntityTypes.isBlock(entities.kinds[e])) {
                        this.bump(e);
                    } else if (EntityTypes.isFlashing(entities.kinds[e])) {
                        this.hitWall(e);
                    }
                    spent = true;
                }
            }
            if (spent) {
                shots.xs[n] = -1979;
                shots.images[n] = null;
            }
        }
    }

    private void updatePickups() {
        Player player = this.player;
        PickupList pickups = this.pickups;
        for (int n = 0; n < pickups.states.length; n++) {
            if (pickups.states[n] == -1979) {
                continue;
            }
            // A popping coin rises 2 px a tick; all coins spin, turning over each round.
            if (pickups.states[n] > 0) {
                pickups.states[n]--;
                pickups.ys[n] -= 2;
            }
            // A round has 4 frames at one frame every third tick, so 12 ticks. The coin turns over
            // each time the frame wraps to 0.
            if (this.ticks % 3 == 0 && (pickups.frames[n] = (pickups.frames[n] + 1) % 4) == 0) {
                pickups.facing[n] = 1 - pickups.facing[n];
            }
            // The coin's box is centred on its position. Coins can be taken while still popping.
            if (World.overlaps(player.posX - player.width / 2, player.posY - player.height, player.posX + player.width / 2, player.posY,
                    pickups.xs[n] - pickups.widths[n] / 2, pickups.ys[n] - pickups.heights[n] / 2, pickups.widths[n], pickups.heights[n])) {
                pickups.states[n] = -1979;
                player.coins++;
                player.coinsTaken++;
                this.hudDirty = true;
            }
        }
    }

    private void addCoin(int x, int y, int pop) {
        PickupList pickups = this.pickups;
        // The first free slot is used. With all 100 taken, the coin is dropped without a trace.
        for (int n = 0; n < pickups.states.length; n++) {
            if (pickups.states[n] == -1979) {
                pickups.states[n] = pop;
                pickups.xs[n] = x;
                pickups.ys[n] = y;
                pickups.widths[n] = (byte) this.coinSprite.getWidth();
                pickups.heights[n] = (byte) this.coinSprite.getHeight();
                pickups.sprites[n] = this.coinSprite;
                pickups.frames[n] = 0;
                pickups.facing[n] = 1;
                return;
            }
        }
    }

    private static boolean overlaps(int left, int top, int right, int bottom, int x, int y, int width, int height) {
        // Edges are exclusive: boxes that only touch, such as right 10 against x 10, do not
        // overlap.
        return right > x && left < x + width && bottom > y && top < y + height;
    }

    /**
     * The camera follows the player and stays inside the map.
     */
    private void placeCamera() {
        TileLayer layer = World.tileLayer;
        int viewHeight = 208 - this.viewOffsetY;
        // Example: with mapWidth 480 and posX 50, min(304, -38) is -38 and max gives 0. A map
        // narrower than 176 px also pins the camera to 0.
        this.scrollX = Math.max(0, Math.min(layer.mapWidth - 176, this.player.posX - 88));
        // Centres the view on the middle of the player's box, then keeps it inside the map.
        this.scrollY = Math.max(0, Math.min(layer.mapHeight - viewHeight, this.player.posY - this.player.height / 2 - viewHeight / 2));
    }

    /**
     * Builds the level that Sprites.loadLevel read: the player at P, coins, entities, monsters
     * and decorations, with the per-level counters at 0.
     */
    final void reset() {
        // Frees every slot, so stale objects from the previous level cannot stay.
        MainCanvas.fillInvalid(this.entities.xs);
        MainCanvas.fillInvalid(this.monsters.fixedX);
        MainCanvas.fillInvalid(this.projectiles.xs);
        MainCanvas.fillInvalid(this.pickups.states);
        Player player = this.player;
        player.monstersKilled = 0;
        player.monstersTotal = 0;
        player.coinsTaken = 0;
        player.coinsTotal = 0;
        player.gemsFound = 0;
        player.gemsTotal = 0;
        player.hitsTaken = 0;
        player.timeMs = 0;
        // A copy of the shared player sprite, with its own frame and position.
        player.sprite = new Sprite(Sprites.sprites[1]);
        // The box is 8 px narrower and 6 px shorter than a frame.
        player.width = player.sprite.getWidth() - 8;
        player.height = player.sprite.getHeight() - 6;
        player.offsetX = player.sprite.getWidth() / 2;
        player.offsetY = player.sprite.getHeight() + 6;
        player.velX = 0;
        player.velY = 0;
        player.blinkTimer = 0;
        player.charge = 0;
        player.swingTimer = 0;
        player.meleeActive = false;
        player.hurtTimer = 0;
        player.alertTimer = 0;
        player.hidden = false;
        player.alertPending = 1;
        this.coinSprite = new Sprite(Sprites.sprites[55]);
        this.paused = false;
        this.exiting = false;
        this.resultsTimer = 0;
        this.subX = 0;
        this.subY = 0;
        // Keys held during loading will not count as fresh presses on the first tick.
        this.lastKeys = MainCanvas.keyMask;
        this.monsters.bossWaiting = true;
        this.monsters.bossTimer = 1000;
        this.decorations = new int[0];

        // Entities and monsters take slots in the order their lines come.
        int entity = 0;
        int monster = 0;
        for (int n = 0; n < Sprites.levelObjects.size(); n++) {
            String[] words = (String[]) Sprites.levelObjects.elementAt(n);
            String type = words[0];
            if (type.equals("sky")) {
                this.clearColor = Integer.parseInt(words[1], 16);
                continue;
            }
            int column = Integer.parseInt(words[1]);
            int row = Integer.parseInt(words[2]);
            if (type.equals("P")) {
                // + binds tighter than <<, so the whole sum is shifted into fixed point. Column 2,
                // row 3 puts the feet at (60, 96).
                player.teleport(column * 24 + 12 << 4, row * 24 + 24 << 4, false);
            } else if (type.equals("c")) {
                // Coins from the map sit at rest in the centre of their cell.
                this.addCoin(column * 24 + 12, row * 24 + 12, 0);
                player.coinsTotal++;
            } else if (type.equals("m")) {
                this.addMonster(monster++, words);
            } else if (type.equals("d")) {
                // The array grows by one record of four ints for each decoration.
                int[] more = new int[this.decorations.length + 4];
                System.arraycopy(this.decorations, 0, more, 0, this.decorations.length);
                more[this.decorations.length] = World.value(words, "layer", 0);
                more[this.decorations.length + 1] = column * 24;
                more[this.decorations.length + 2] = row * 24;
                // The colour is hex RRGGBB, grey when not given.
                more[this.decorations.length + 3] = Integer.parseInt(World.text(words, "color", "808080"), 16);
                this.decorations = more;
            } else {
                // Any other object line becomes an entity whose kind is its first character.
                this.addEntity(entity++, type.charAt(0), column, row, words);
            }
        }
    }

    private void addEntity(int n, char kind, int column, int row, String[] words) {
        EntityTypes entities = this.entities;
        entities.kinds[n] = kind;
        entities.dirFlag[n] = 0;
        entities.subA[n] = World.value(words, "sign", 0);
        entities.subB[n] = 0;
        entities.subC[n] = 0;
        entities.subD[n] = World.value(words, "id", 0);
        entities.subE[n] = 0;
        entities.subG[n] = 0;
        if (EntityTypes.isBlock(kind)) {
            // Coin blocks ('I') hold 3 by default and other blocks 1. Only the coins of 'I' blocks
            // count toward the level's total.
            entities.subC[n] = World.value(words, "coins", kind == 'I' ? 3 : 1);
            if (kind == 'I') {
                this.player.coinsTotal += entities.subC[n];
            }
        } else if (kind == '8') {
            entities.subB[n] = World.value(words, "level", 0);
        } else if (EntityTypes.isSwitch(kind)) {
            // Gates start closed and solid.
            entities.subC[n] = 1;
        } else if (EntityTypes.isMarker(kind)) {
            entities.subA[n] = 0;
            // The levels number their checkpoints apart within a chapter, since checkpoint
            // carries into the next level until /end1.d resets it.
            entities.subB[n] = World.value(words, "n", 1);
        } else if (kind == '\u00cb') {
            entities.subD[n] = World.value(words, "w", 1);
            // A lava value of 1 makes drawFore paint it orange, and any other value blue.
            entities.subC[n] = World.value(words, "lava", 0);
        } else if (kind == '\u00d5') {
            entities.subB[n] = World.value(words, "gem", 0);
            this.player.gemsTotal++;
        } else if (EntityTypes.isPair(kind)) {
            entities.subC[n] = World.value(words, "speed", 1);
        }

        // Kinds stand on the bottom of their cell, centred when narrower; the hazard is kept by
        // its anchor, and initEntity raises it.
        entities.xs[n] = column * 24;
        entities.ys[n] = row * 24 + 24;
        entities.initEntity(n);
        if (kind != '\u00cb') {
            // Example: a kind 16 px wide moves 4 px right to sit centred in its cell.
            if (entities.w[n] < 24) {
                entities.xs[n] += (24 - entities.w[n]) / 2;
            }
            // This moves ys from the cell's bottom to the entity's top.
            entities.ys[n] -= entities.h[n];
        }
        if (EntityTypes.isPair(kind)) {
            entities.minX[n] = entities.xs[n];
            entities.minY[n] = entities.ys[n];
            // The far end is the left edge of column x2. The far y is set so the platform's bottom
            // lands on the bottom of row y2.
            entities.maxX[n] = World.value(words, "x2", column) * 24;
            entities.subH[n] = World.value(words, "y2", row) * 24 + 24 - entities.h[n];
        }
        entities.px[n] = entities.xs[n] << 4;
        entities.py[n] = entities.ys[n] << 4;
    }

    /**
     * m KIND COL ROW from=A to=B: walkers, brutes and the boss keep between columns A and B, a
     * spider between rows A and B.
     */
    private void addMonster(int n, String[] words) {
        MonsterList monsters = this.monsters;
        // The kind is written as a number, such as 21 for a spider.
        char kind = (char) Integer.parseInt(words[1]);
        int column = Integer.parseInt(words[2]);
        int row = Integer.parseInt(words[3]);
        monsters.kinds[n] = kind;
        // fixedX is 4-bit fixed point. initAt runs before the height is used below, and fixedY is
        // set again after it.
        monsters.fixedX[n] = column * 24 << 4;
        monsters.fixedY[n] = 0;
        monsters.initAt(n);
        monsters.fixedY[n] = row * 24 + 24 - monsters.heights[n];
        // The range defaults to the monster's own cell, which leaves no room to move.
        int from = World.value(words, "from", kind == 21 ? row : column);
        int to = World.value(words, "to", kind == 21 ? row : column);
        monsters.rangeStart[n] = from * 24;
        // Walkers span from the left of column A to the right of column B, so from=2 to=5 gives 48
        // to 144. Spiders run between the tops of rows A and B.
        monsters.rangeEnd[n] = kind == 21 ? to * 24 : to * 24 + 24;
        if (kind == 21) {
            monsters.fixedY[n] = monsters.rangeStart[n];
        }
        // 48 px above where it stands. The boss hovers toward this in state 8.
        monsters.rangeMid[n] = monsters.fixedY[n] - 48;
        monsters.pixelY[n] = monsters.fixedY[n];
        monsters.healths[n] = MonsterList.maxHealth(kind);
        monsters.speeds[n] = kind == 31 ? 2 : 1;
        monsters.facing[n] = 1;
        monsters.states[n] = 0;
        monsters.stateTimers[n] = 0;
        monsters.animTick[n] = 0;
        monsters.hitTimers[n] = 0;
        monsters.modes[n] = 0;
        monsters.turns[n] = 0;
        monsters.steps[n] = 0;
        monsters.bobs[n] = 0;
        this.player.monstersTotal++;
        // Each monster adds one coin to the total, for the coin it drops.
        this.player.coinsTotal++;
    }

    private static String text(String[] words, String key, String fallback) {
        // Options are key=value words after the position. The first match wins, and the fallback
        // is used when none matches.
        for (int n = 3; n < words.length; n++) {
            if (words[n].startsWith(key + "=")) {
                return words[n].substring(key.length() + 1);
            }
        }
        return fallback;
    }

    private static int value(String[] words, String key, int fallback) {
        // A value that is not a decimal number makes parseInt throw.
        return Integer.parseInt(World.text(words, key, String.valueOf(fallback)));
    }

    /**
     * Drops everything the world holds.
     */
    final void clear() {
        MainCanvas.fillInvalid(this.entities.xs);
        MainCanvas.fillInvalid(this.monsters.fixedX);
        MainCanvas.fillInvalid(this.projectiles.xs);
        MainCanvas.fillInvalid(this.pickups.states);
        MainCanvas.clearArray(this.entities.sprites);
        MainCanvas.clearArray(this.monsters.sprites);
        MainCanvas.clearArray(this.projectiles.images);
        MainCanvas.clearArray(this.pickups.sprites);
        this.entities.overlaySprite = null;
        this.player.sprite = null;
        this.coinSprite = null;
        this.decorations = new int[0];
    }

    /**
     * Brings the derived positions up to date before MainCanvas writes the save.
     */
    final void prepareSave() {
        for (int n = 0; n < this.entities.xs.length; n++) {
            // px and py are the fixed-point copies of the whole-pixel positions.
            this.entities.px[n] = this.entities.xs[n] << 4;
            this.entities.py[n] = this.entities.ys[n] << 4;
        }
        for (int n = 0; n < this.monsters.fixedX.length; n++) {
            // pixelX comes back from fixedX, while fixedY is already in pixels.
            this.monsters.pixelX[n] = this.monsters.fixedX[n] >> 4;
            this.monsters.pixelY[n] = this.monsters.fixedY[n];
        }
    }

    /**
     * What MainCanvas does not save itself: the camera and the coins still lying about.
     */
    final void writeState(DataOutputStream out) throws IOException {
        out.writeInt(this.scrollX);
        out.writeInt(this.scrollY);
        PickupList pickups = this.pickups;
        int count = 0;
        for (int n = 0; n < pickups.states.length; n++) {
            if (pickups.states[n] != -1979) {
                count++;
            }
        }
        // The count comes first, so readState knows how many records follow. Free slots are never
        // written.
        out.writeInt(count);
        for (int n = 0; n < pickups.states.length; n++) {
            if (pickups.states[n] != -1979) {
                out.writeInt(pickups.xs[n]);
                out.writeInt(pickups.ys[n]);
                // Only the low byte of the state is kept, which holds the pop ticks of 0, 8 or 12
                // set here.
                out.writeByte(pickups.states[n]);
            }
        }
    }

    final void readState(DataInputStream in) throws IOException {
        this.scrollX = in.readInt();
        this.scrollY = in.readInt();
        // Old coins are dropped before the saved ones are added. addCoin uses coinSprite, so this
        // must run after reset.
        MainCanvas.fillInvalid(this.pickups.states);
        int count = in.readInt();
        for (int n = 0; n < count; n++) {
            int x = in.readInt();
            int y = in.readInt();
            this.addCoin(x, y, in.readByte());
        }
    }

    final void drawBackdrop(Graphics graphics) {
        this.drawLayer(graphics, 0);
    }

    final void drawMid(Graphics graphics) {
        this.drawLayer(graphics, 1);
    }

    /**
     * The fore layer, with the water and lava in front of what stands in them.
     */
    final void drawFore(Graphics graphics) {
        this.drawLayer(graphics, 2);
        EntityTypes entities = this.entities;
        for (int n = 0; n < entities.xs.length; n++) {
            if (entities.xs[n] != -1979 && entities.kinds[n] == '\u00cb') {
                // Orange for lava and blue for water, drawn over whatever stands in it.
                graphics.setColor(entities.subC[n] == 1 ? 0xe04010 : 0x2060e0);
                graphics.fillRect(entities.xs[n] - this.scrollX, entities.ys[n] - this.scrollY + this.viewOffsetY, entities.w[n], entities.h[n]);
            }
        }
    }

    final void drawFg(Graphics graphics) {
        this.drawLayer(graphics, 3);
    }

    final void drawOverlay(Graphics graphics) {
        this.drawLayer(graphics, 4);
    }

    final void drawTop(Graphics graphics) {
        this.drawLayer(graphics, 5);
    }

    private void drawLayer(Graphics graphics, int layer) {
        // Kept for drawTag, which has no Graphics of its own.
        this.graphics = graphics;
        for (int n = 0; n < this.decorations.length; n += 4) {
            if (this.decorations[n] == layer) {
                graphics.setColor(this.decorations[n + 3]);
                // Each decoration fills one 24x24 cell, mapped from world pixels to the screen.
                graphics.fillRect(this.decorations[n + 1] - this.scrollX, this.decorations[n + 2] - this.scrollY + this.viewOffsetY, 24, 24);
            }
        }
    }

    /**
     * The level number, and with the results the run's coins, above the results panel.
     */
    final void drawStats(Graphics graphics, boolean results) {
        graphics.setFont(TextUtil.font);
        graphics.setColor(0xffffff);
        TextUtil.drawText(String.valueOf(this.level), 4, 0, graphics);
        if (results) {
            String coins = String.valueOf(this.player.coins);
            // Right-aligned 4 px from the edge: 123 coins with digitWidth 6 start at x 154.
            TextUtil.drawText(coins, 176 - coins.length() * Sprites.digitWidth - 4, 0, graphics);
        }
    }

    /**
     * drawTag at a world position, in the frame being painted.
     */
    final void drawMarker(int x, int y, int color, int size, Sprite sprite, boolean filled) {
        // Converts world pixels to the screen the same way the layers do.
        this.drawTag(x - this.scrollX, y - this.scrollY + this.viewOffsetY, color, size, sprite, filled);
    }

    /**
     * The sprite centred on (x, y) in a frame at least size pixels across, filled or outlined in
     * color. It draws on the Graphics of the frame being painted, which the layers keep.
     */
    final void drawTag(int x, int y, int color, int size, Sprite sprite, boolean filled) {
        // The frame is 4 px wider and taller than the sprite unless size is larger. A 16 px sprite
        // with size 12 gets a 20 px frame.
        int width = Math.max(size, sprite.getWidth() + 4);
        int height = Math.max(size, sprite.getHeight() + 4);
        // This is the Graphics kept by the last drawLayer call, so a layer must be drawn earlier
        // in the same frame.
        Graphics graphics = this.graphics;
        graphics.setColor(color);
        if (filled) {
            graphics.fillRect(x - width / 2, y - height / 2, width, height);
        } else {
            graphics.drawRect(x - width / 2, y - height / 2, width, height);
        }
        sprite.setPosition(x - sprite.getWidth() / 2, y - sprite.getHeight() / 2);
        sprite.paint(graphics);
    }
}
