import javax.microedition.lcdui.Image;

/**
 * The player's shots, 100 slots; xs -1979 marks an empty one. xs, ys is the centre in world
 * pixels, dirX the speed in pixels a tick, timers the ticks left, types 1 to 3 the strength.
 */
public final class ProjectileList {

    private Image[] shotImages = new Image[3];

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
        // Only xs marks a free slot; the other arrays keep old values until a shot fills the slot.
        MainCanvas.fillInvalid(this.xs);
    }

    /**
     * Rebuilds a slot's image and size from its type.
     */
    final void initAt(int n) {
        // types run 1 to 3, giving cache index 0 to 2 and the files /shot1.png to /shot3.png.
        int type = this.types[n] - 1;
        if (this.shotImages[type] == null) {
            // Each type's image loads once and is shared by every slot of that type.
            this.shotImages[type] = Assets.loadImage("/shot" + this.types[n] + ".png");
        }
        this.images[n] = this.shotImages[type];
        this.widths[n] = this.images[n].getWidth();
        this.heights[n] = this.images[n].getHeight();
    }
}
