import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The level's tile map and the ring buffer that MainCanvas.drawWorld scrolls over it. Tile 0 is
 * empty (sky colour); tile n is column n of /tiles.png.
 */
public final class TileLayer {

    Image buffer;
    int bufferWidth;
    int bufferHeight;
    int bufferX;
    int bufferY;
    boolean bufferValid;
    int columns;
    int rows;
    int tileWidth = 24;
    int tileHeight = 24;
    int mapWidth;
    int mapHeight;
    int originX;
    int originY;
    int lastScrollX;
    int lastScrollY;
    int scrollX;
    int scrollY;
    int viewWidth;
    int viewHeight;
    private int[] map;
    private Image tiles;
    private int sky;

    TileLayer(int columns, int rows, int[] map, int sky) {
        this.columns = columns;
        this.rows = rows;
        this.map = map;
        this.sky = sky;
        this.mapWidth = columns * this.tileWidth;
        this.mapHeight = rows * this.tileHeight;
        this.viewWidth = 176;
        // The view is the 208-pixel screen less the HUD, so loadHudSprites has to run before a
        // layer is built.
        this.viewHeight = 208 - Sprites.hudHeight;
        // Whole tiles, at least one more than the view each way
        this.bufferWidth = (this.viewWidth / this.tileWidth + 2) * this.tileWidth;
        // With a 24-pixel HUD the view is 176 x 184: 7 + 2 tiles each way gives a 216 x 216
        // buffer.
        this.bufferHeight = (this.viewHeight / this.tileHeight + 2) * this.tileHeight;
        this.buffer = Image.createImage(this.bufferWidth, this.bufferHeight);
        this.tiles = Assets.loadImage("/tiles.png");
    }

    /**
     * The tile number at a cell; cells outside the map are empty.
     */
    final int tileAt(int column, int row) {
        // Outside cells read as empty, so blocked() checks the side edges itself, and rows above
        // the map are open.
        if (column < 0 || row < 0 || column >= this.columns || row >= this.rows) {
            return 0;
        }
        return this.map[column + row * this.columns];
    }

    /**
     * Draws cols x rows tiles of the map, from map index firstTile, into the buffer at (bx, by),
     * wrapping at the buffer's edges.
     */
    final void drawTiles(int bx, int by, int cols, int rows, int firstTile) {
        Graphics graphics = this.buffer.getGraphics();
        for (int row = 0; row < rows; row++) {
            // Positions wrap with %, so tiles past the buffer's edge come in at its other side.
            int y = (by + row * this.tileHeight) % this.bufferHeight;
            for (int column = 0; column < cols; column++) {
                int x = (bx + column * this.tileWidth) % this.bufferWidth;
                int index = firstTile + row * this.columns + column;
                // Indexes outside the map draw as plain sky.
                int tile = index >= 0 && index < this.map.length ? this.map[index] : 0;
                // Each cell is filled with sky first, so empty cells and transparent tile pixels
                // show none of the buffer's old content.
                graphics.setColor(this.sky);
                graphics.fillRect(x, y, this.tileWidth, this.tileHeight);
                if (tile != 0) {
                    // Tile n comes from x n * 24 of /tiles.png: tile 2 starts at x 48.
                    graphics.drawRegion(this.tiles, tile * this.tileWidth, 0, this.tileWidth, this.tileHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    static void blit(Image image, Graphics graphics, int sx, int sy, int w, int h, int dx, int dy) {
        graphics.drawRegion(image, sx, sy, w, h, 0, dx, dy, Graphics.TOP | Graphics.LEFT);
    }
}
