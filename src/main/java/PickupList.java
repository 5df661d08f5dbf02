import javax.microedition.lcdui.game.Sprite;

public final class PickupList {

    int[] states = new int[100];
    int[] xs = new int[100];
    int[] ys = new int[100];
    byte[] widths = new byte[100];
    byte[] heights = new byte[100];
    int[] facing = new int[100];
    int[] frames = new int[100];
    Sprite[] sprites = new Sprite[100];
    boolean[] visible = new boolean[100];

    PickupList() {
        MainCanvas.fillInvalid(this.states);
    }
}
