import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class World {

    static TileLayer tileLayer;
    int level;
    Player player = new Player();
    boolean paused;
    int checkpoint;
    boolean hudDirty;
    int hudTimer;
    int clearColor;
    int scrollX;
    int scrollY;
    int viewOffsetY = Sprites.hudHeight;
    EntityTypes entities = new EntityTypes();
    MonsterList monsters = new MonsterList();
    ProjectileList projectiles = new ProjectileList();
    PickupList pickups = new PickupList();

    final void update() {
    }

    final void reset() {
    }

    final void clear() {
    }

    final void prepareSave() {
    }

    final void writeState(DataOutputStream out) throws IOException {
    }

    final void readState(DataInputStream in) throws IOException {
    }

    final void drawBackdrop(Graphics graphics) {
    }

    final void drawMid(Graphics graphics) {
    }

    final void drawFore(Graphics graphics) {
    }

    final void drawFg(Graphics graphics) {
    }

    final void drawOverlay(Graphics graphics) {
    }

    final void drawTop(Graphics graphics) {
    }

    final void drawStats(Graphics graphics, boolean results) {
    }

    final void drawMarker(int x, int y, int color, int padding, Sprite sprite, boolean filled) {
    }

    final void drawTag(int x, int y, int color, int padding, Sprite sprite, boolean filled) {
    }
}
