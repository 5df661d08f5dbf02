import javax.microedition.lcdui.game.Sprite;

/**
 * Coins. states -1979 marks an empty slot, 0 a coin at rest, above 0 the ticks left of its pop
 * out of a block or a monster. xs, ys is the centre in world pixels.
 */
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
        // Every slot starts empty. addCoin fills the first slot still at -1979, so when all 100
        // are in use a new coin is not added.
        MainCanvas.fillInvalid(this.states);
    }
}
