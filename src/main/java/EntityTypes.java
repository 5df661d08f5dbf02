import javax.microedition.lcdui.game.Sprite;

/**
 * The level's entities, one slot each in parallel arrays; xs -1979 marks an empty slot. The kind
 * is the level file's character; xs, ys is the top-left corner in world pixels.
 */
public final class EntityTypes {

    /**
     * The kinds in the order of their sprites, from Sprites.sprites[40].
     */
    private static final String KINDS = "Ih8WXf\u00b3STGCM\u00cb\u00d5\u00cc";

    int[] xs = new int[200];
    int[] ys = new int[200];
    int[] px = new int[200];
    int[] py = new int[200];
    int[] w = new int[200];
    int[] h = new int[200];
    char[] kinds = new char[200];
    Sprite[] sprites = new Sprite[200];
    boolean[] visible = new boolean[200];
    Sprite overlaySprite;
    int[] dirFlag = new int[200];
    int[] subA = new int[200];
    int[] subB = new int[200];
    int[] subC = new int[200];
    int[] subD = new int[200];
    int[] subE = new int[200];
    int[] subG = new int[200];
    int[] subH = new int[200];
    int[] minX = new int[200];
    int[] minY = new int[200];
    int[] maxX = new int[200];

    EntityTypes() {
        MainCanvas.fillInvalid(this.xs);
    }

    /**
     * Rebuilds a slot's sprite, size and fixed-point position from its saved fields. The hazard
     * is kept by its anchor, 72 px below its surface, and is subD cells wide.
     */
    final void initEntity(int n) {
        char kind = this.kinds[n];
        // A kind's position in KINDS picks its sprite, so KINDS must keep the order of the
        // sprites.
        this.sprites[n] = new Sprite(Sprites.sprites[40 + EntityTypes.KINDS.indexOf(kind)]);
        this.w[n] = this.sprites[n].getWidth();
        this.h[n] = this.sprites[n].getHeight();
        if (kind == '\u00cb') {
            // Each subD cell is 24 px: subD 3 gives a box 72 px wide.
            this.w[n] = this.subD[n] * 24;
            this.h[n] = 72;
            this.ys[n] -= 72;
        }
        if (EntityTypes.isMarker(kind)) {
            this.sprites[n].setFrame(this.subA[n]);
        }
        // Positions are kept in 4-bit fixed point: x 100 becomes px 1600.
        this.px[n] = this.xs[n] << 4;
        this.py[n] = this.ys[n] << 4;
    }

    static boolean isItem(char kind) {
        return kind == '8' || kind == 'W';
    }

    static boolean isBlock(char kind) {
        return kind == 'I' || kind == 'h';
    }

    static boolean isFlashing(char kind) {
        return kind == 'X';
    }

    static boolean isCycling(char kind) {
        return kind == 'f' || kind == '\u00b3';
    }

    static boolean isSinkable(char kind) {
        return kind == 'S';
    }

    static boolean isTrigger(char kind) {
        return kind == 'T';
    }

    static boolean isPair(char kind) {
        return kind == 'M';
    }

    static boolean isSwitch(char kind) {
        return kind == 'G';
    }

    static boolean isMarker(char kind) {
        return kind == 'C';
    }

    static int typeGroup(char kind) {
        // Only 'f' is in group 5; the other cycling kind stays in group 0.
        return kind == 'f' ? 5 : 0;
    }
}
