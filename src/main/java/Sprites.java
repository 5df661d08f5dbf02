import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The shared images and sprites, their sizes, and the level loader.
 */
public final class Sprites {

    static Sprite[] sprites;
    static boolean spritesLoaded = false;
    static Image menuArt;
    static Image logo;
    static Image mapImage;
    static int mapScroll;
    static Image splashImage;
    static Image splashIcon1;
    static Image splashIcon2;
    /**
     * The panel's top and bottom caps (frames 0 and 1).
     */
    static Sprite capSprite;
    static Sprite cornerSprite;
    static Sprite valueSprite;
    static Sprite selectorSprite;
    static Sprite effectSprite;
    static Sprite barSprite;
    static Sprite hudCorner;
    static Image[] hudImages = new Image[215];
    static int margin;
    static int panelW;
    static int cornerW;
    static int cornerH;
    static int valueW;
    static int selectorW;
    static int menuItemH;
    static int iconW;
    static int iconH;
    static int iconOffsetX;
    static int barH;
    static int barTileW;
    static int hudCornerW;
    static int hudHeight;
    static int hudPadX;
    static int digitWidth;
    /**
     * The current level's objects for World.reset: one String[] of words each, the first being
     * {"sky", RRGGBB}.
     */
    static Vector levelObjects = new Vector();
    /**
     * The game sprites: index in sprites, columns, rows. Each is the file named by its index.
     */
    private static final int[] GAME_SPRITES = {
        1, 8, 1, // player: walk 0-3, jump 4, swing 5-7
        0, 4, 1, 21, 4, 1, 24, 4, 1, 31, 4, 1, // monsters: walker, spider, brute, boss
        40, 3, 1, 41, 3, 1, 42, 1, 1, 43, 1, 1, 44, 4, 1, 45, 4, 1, 46, 2, 1, 47, 3, 1, // entity kinds
        48, 2, 1, 49, 1, 1, 50, 2, 1, 51, 1, 1, 52, 1, 1, 53, 4, 1, 54, 1, 1,
        55, 4, 1, // coin
        66, 1, 1, 67, 1, 1, 89, 1, 1, 90, 1, 1, // signs over blocks and doors
        171, 1, 1, 172, 1, 1, 173, 1, 1, // charge flashes, smallest to largest
        177, 6, 1, // spawn effect
        205, 1, 1, // marker
        211, 2, 1 // map node: unlit, lit
    };
    private static int nextSprite = 0;

    /**
     * Loads what the prompt, menu, options and dialog screens draw, when not loaded yet, and sets
     * the sizes from the images.
     */
    static void updateSprites() {
        // Sprite 210 is kept in sprites like the game sprites, but it is not in GAME_SPRITES, so
        // unloadSprites leaves it.
        if (Sprites.sprites[210] == null) {
            Sprites.sprites[210] = Assets.loadSprite("/210", 1, 1);
        }
        if (Sprites.cornerSprite == null) {
            Sprites.cornerSprite = Assets.loadSprite("/corner.png", 5, 1);
        }
        if (Sprites.valueSprite == null) {
            Sprites.valueSprite = Assets.loadSprite("/value.png", 5, 1);
        }
        if (Sprites.selectorSprite == null) {
            Sprites.selectorSprite = Assets.loadSprite("/selector.png", 7, 1);
        }
        if (Sprites.capSprite == null) {
            Sprites.capSprite = Assets.loadSprite("/caps.png", 1, 2);
        }
        if (Sprites.effectSprite == null) {
            Sprites.effectSprite = Assets.loadSprite("/effect.png", 16, 1);
        }
        if (Sprites.barSprite == null) {
            Sprites.barSprite = Assets.loadSprite("/bar.png", 2, 1);
        }

        // The cap's height is the margin and its width the panel's. offsetX is what the panel
        // leaves of the 176-pixel screen, so a 160-wide cap gives 16.
        Sprites.margin = Sprites.capSprite.getHeight();
        Sprites.panelW = Sprites.capSprite.getWidth();
        Sprites.cornerW = Sprites.cornerSprite.getWidth();
        Sprites.cornerH = Sprites.cornerSprite.getHeight();
        Sprites.valueW = Sprites.valueSprite.getWidth();
        Sprites.selectorW = Sprites.selectorSprite.getWidth();
        Sprites.menuItemH = Sprites.selectorSprite.getHeight();
        Sprites.iconW = Sprites.effectSprite.getWidth();
        Sprites.iconH = Sprites.effectSprite.getHeight();
        Sprites.iconOffsetX = Sprites.iconW / 2;
        Sprites.barH = Sprites.barSprite.getHeight();
        Sprites.barTileW = Sprites.barSprite.getWidth();
        // HUD characters sit in cells this wide; see TextUtil.drawText.
        Sprites.digitWidth = TextUtil.font.charWidth('0');
        MainCanvas.offsetX = 176 - Sprites.panelW;
        MainCanvas.canvasWidth = Sprites.panelW;
    }

    /**
     * Loads the next game sprite; after the last one spritesLoaded is set.
     */
    static void loadNextSprite() {
        // Each call loads at most one entry, so the work spreads over several calls. Calls after
        // the last entry only set the flag.
        if (Sprites.nextSprite < Sprites.GAME_SPRITES.length) {
            Sprites.loadGameSprite(Sprites.nextSprite);
            Sprites.nextSprite += 3;
        }

        // Set from the index alone, so it stays true on later calls.
        Sprites.spritesLoaded = Sprites.nextSprite >= Sprites.GAME_SPRITES.length;
    }

    private static void loadGameSprite(int entry) {
        int index = Sprites.GAME_SPRITES[entry];
        if (Sprites.sprites[index] == null) {
            // The file name is the bare index, e.g. /55 for the coin, cut into that entry's
            // columns and rows.
            Sprites.sprites[index] = Assets.loadSprite("/" + index, Sprites.GAME_SPRITES[entry + 1], Sprites.GAME_SPRITES[entry + 2]);
        }
    }

    /**
     * Loads the game sprites still missing (the splash may have been skipped) and drops the menu
     * art, which play never draws.
     */
    static void loadGameSprites() {
        // The menu art is dropped and collected before the loads, so both never have to be in
        // memory at once.
        Sprites.menuArt = null;
        System.gc();
        // Entries loadNextSprite already loaded are skipped, because loadGameSprite only loads
        // empty slots.
        for (int entry = 0; entry < Sprites.GAME_SPRITES.length; entry += 3) {
            Sprites.loadGameSprite(entry);
        }
    }

    static void loadHudSprites() {
        Sprites.hudCorner = Assets.loadSprite("/hud.png", 2, 1);
        Sprites.hudCornerW = Sprites.hudCorner.getWidth();
        Sprites.hudHeight = Sprites.hudCorner.getHeight();
        // Only slots 140 to 143 and 212 of the 215 are filled here.
        Sprites.hudImages[212] = Assets.loadImage("/212");
        for (int n = 140; n < 144; n++) {
            Sprites.hudImages[n] = Assets.loadImage("/" + n);
        }
        // The width of image 212 is the HUD's side padding.
        Sprites.hudPadX = Sprites.hudImages[212].getWidth();
    }

    /**
     * Drops the game and HUD sprites; the screens' own sprites stay.
     */
    static void unloadSprites() {
        // Only the indexes listed in GAME_SPRITES are cleared, so 210 and the screens' sprites
        // stay.
        for (int entry = 0; entry < Sprites.GAME_SPRITES.length; entry += 3) {
            Sprites.sprites[Sprites.GAME_SPRITES[entry]] = null;
        }
        MainCanvas.clearArray(Sprites.hudImages);
        Sprites.hudCorner = null;
        World.tileLayer = null;
        Sprites.levelObjects.removeAllElements();
        // Reset so that the next round of loadNextSprite starts from the first entry again.
        Sprites.nextSprite = 0;
        Sprites.spritesLoaded = false;
        System.gc();
    }

    /**
     * Reads /levelN.txt: the sky line, the grid (one character a 24x24 cell) and the object
     * lines. The grid becomes World.tileLayer; every other cell and line is kept for World.reset.
     */
    static void loadLevel(int level) {
        Vector lines = new Vector();
        try {
            InputStream in = Assets.resourceClass.getResourceAsStream("/level" + level + ".txt");
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            StringBuffer line = new StringBuffer();
            int c;
            // Lines are trimmed and blank ones dropped, so the indexes below count only non-blank
            // lines. '\r' is skipped, so CRLF files read the same.
            do {
                c = reader.read();
                if (c == '\n' || c == -1) {
                    if (line.toString().trim().length() > 0) {
                        lines.addElement(line.toString().trim());
                    }
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append((char) c);
                }
            } while (c != -1);
            reader.close();
        } catch (Exception e) {
            // Any failure while opening or reading becomes one IllegalArgumentException naming the
            // level.
            throw new IllegalArgumentException("level " + level);
        }

        Sprites.levelObjects.removeAllElements();
        // The first non-blank line is the sky line; its second word is read as hex below.
        String[] sky = Sprites.split((String) lines.elementAt(0));
        Sprites.levelObjects.addElement(sky);
        // Grid lines are those without a space; object lines follow them.
        int rows = 0;
        while (rows + 1 < lines.size() && ((String) lines.elementAt(rows + 1)).indexOf(' ') < 0) {
            rows++;
        }
        // The first grid row sets the width. Cells missing from shorter rows stay 0 (empty), and
        // longer rows are cut.
        int columns = ((String) lines.elementAt(1)).length();
        int[] map = new int[columns * rows];
        for (int row = 0; row < rows; row++) {
            String cells = (String) lines.elementAt(row + 1);
            for (int column = 0; column < columns && column < cells.length(); column++) {
                char cell = cells.charAt(column);
                if (cell == '#') {
                    // '#' is tile 1 and '.' is empty. Any other character becomes an object {char,
                    // column, row}, such as P or c, that World.reset reads like an object line.
                    map[column + row * columns] = 1;
                } else if (cell != '.') {
                    Sprites.levelObjects.addElement(new String[] {String.valueOf(cell), String.valueOf(column), String.valueOf(row)});
                }
            }
        }
        for (int n = rows + 1; n < lines.size(); n++) {
            Sprites.levelObjects.addElement(Sprites.split((String) lines.elementAt(n)));
        }

        // The old layer, with its buffer, is released and collected before the new one is made.
        World.tileLayer = null;
        System.gc();
        // The sky word is hex: ff8000 gives 0xff8000.
        World.tileLayer = new TileLayer(columns, rows, map, Integer.parseInt(sky[1], 16));
    }

    /**
     * Splits on spaces and drops empty words: "m  21 3" gives {m, 21, 3}.
     */
    private static String[] split(String line) {
        Vector words = new Vector();
        int start = 0;
        while (start < line.length()) {
            int space = line.indexOf(' ', start);
            if (space < 0) {
                space = line.length();
            }
            if (space > start) {
                words.addElement(line.substring(start, space));
            }
            start = space + 1;
        }
        String[] result = new String[words.size()];
        words.copyInto(result);
        return result;
    }
}
