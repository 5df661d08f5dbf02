import javax.microedition.lcdui.game.Sprite;

public final class EntityTypes {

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

    final void initEntity(int n) {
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
        return kind == 'f' ? 5 : 0;
    }
}
