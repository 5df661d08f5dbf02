import javax.microedition.lcdui.Image;

public final class ProjectileList {

    int[] xs = new int[100];
    int[] ys = new int[100];
    int[] dirX = new int[100];
    int[] dirY = new int[100];
    int[] timers = new int[100];
    int[] types = new int[100];
    char[] kinds = new char[100];
    int[] bobs = new int[100];
    Image[] images = new Image[100];
    int[] widths = new int[100];
    int[] heights = new int[100];
    boolean[] visible = new boolean[100];

    ProjectileList() {
        MainCanvas.fillInvalid(this.xs);
    }

    final void initAt(int n) {
    }
}
