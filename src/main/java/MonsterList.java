import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * The level's monsters in parallel arrays; fixedX -1979 marks an empty slot. The kind indexes
 * Sprites.sprites: 0 walker, 21 spider, 24 brute, 31 boss. fixedX is 4-bit fixed point, fixedY a
 * pixel y. States: 0 not seen yet, 1 spawning, 2 spider on its thread, 3 walking, 4 dying, 6 boss
 * waiting, 8 boss flying, 23 boss casting its orb ring.
 */
public final class MonsterList {

    int[] fixedX = new int[50];
    int[] fixedY = new int[50];
    int[] pixelX = new int[50];
    int[] pixelY = new int[50];
    int[] widths = new int[50];
    int[] heights = new int[50];
    char[] kinds = new char[50];
    Sprite[] sprites = new Sprite[50];
    boolean[] visible = new boolean[50];
    int[] facing = new int[50];
    int[] states = new int[50];
    int[] stateTimers = new int[50];
    int[] animTick = new int[50];
    int[] healths = new int[50];
    int[] modes = new int[50];
    int[] hitTimers = new int[50];
    int[] speeds = new int[50];
    int[] turns = new int[50];
    int[] steps = new int[50];
    int[] bobs = new int[50];
    int[] rangeStart = new int[50];
    int[] rangeMid = new int[50];
    int[] rangeEnd = new int[50];
    int curKind;
    int curState;
    boolean bossWaiting;
    int bossTimer;

    MonsterList() {
        MainCanvas.fillInvalid(this.fixedX);
    }

    /**
     * Rebuilds a slot's sprite, size and pixel position from its saved fields.
     */
    final void initAt(int n) {
        // The kind is used directly as the sprite index: kind 24 uses Sprites.sprites[24].
        this.sprites[n] = new Sprite(Sprites.sprites[this.kinds[n]]);
        this.widths[n] = this.sprites[n].getWidth();
        this.heights[n] = this.sprites[n].getHeight();
        // fixedX 1600 gives pixel x 100. fixedY is already in pixels.
        this.pixelX[n] = this.fixedX[n] >> 4;
        this.pixelY[n] = this.fixedY[n];
    }

    static int maxHealth(char kind) {
        switch (kind) {
            // These cases are the kind values 24 and 31, compared as chars.
            case 24:
                return 4;
            case 31:
                return 12;
            default:
                return 1;
        }
    }

    /**
     * A jagged line from (x1, y1) to (x2, y2): each joint is pushed sideways at random.
     */
    static void drawLightning(Graphics graphics, int segments, int x1, int y1, int x2, int y2) {
        int lastX = x1;
        int lastY = y1;
        // With segments 0 or less the loop does not run and nothing is drawn.
        for (int n = 1; n <= segments; n++) {
            // The multiply comes before the divide to keep precision. From x 0 to 10 in 3
            // segments, the joints fall at 3, 6 and 10.
            int x = x1 + (x2 - x1) * n / segments;
            int y = y1 + (y2 - y1) * n / segments;
            // The last point is not moved, so the line ends exactly at (x2, y2).
            if (n < segments) {
                // Each joint moves -3 to 3 px on each axis.
                x += Assets.randomInt(7) - 3;
                y += Assets.randomInt(7) - 3;
            }
            graphics.drawLine(lastX, lastY, x, y);
            lastX = x;
            lastY = y;
        }
    }
}
