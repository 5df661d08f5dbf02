import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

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
    boolean bossAlive;
    int bossTimer;

    MonsterList() {
        MainCanvas.fillInvalid(this.fixedX);
    }

    final void initAt(int n) {
    }

    static int maxHealth(char kind) {
        return 1;
    }

    static void drawLightning(Graphics graphics, int segments, int x1, int y1, int x2, int y2) {
    }
}
