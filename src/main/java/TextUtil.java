import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's text: strings looked up by id in /strings.txt, and the ways they are drawn.
 */
public final class TextUtil {

    static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    static int fontHeight = TextUtil.font.getHeight();
    private static Hashtable strings = null;

    /**
     * Reads /strings.txt, one "id=text" a line, on first use.
     */
    private static String lookup(String id) {
        // The table loads only once. If reading fails part-way, the entries read so far stay, and
        // every other id gives "".
        if (TextUtil.strings == null) {
            TextUtil.strings = new Hashtable();
            try {
                InputStream in = Assets.resourceClass.getResourceAsStream("/strings.txt");
                InputStreamReader reader = new InputStreamReader(in, "UTF-8");
                StringBuffer line = new StringBuffer();
                int c;
                do {
                    c = reader.read();
                    if (c == '\n' || c == -1) {
                        String entry = line.toString().trim();
                        // equals > 0 skips lines with no '=' or starting with one. Only the first
                        // '=' splits, so the text may contain more.
                        int equals = entry.indexOf('=');
                        if (equals > 0) {
                            TextUtil.strings.put(entry.substring(0, equals), entry.substring(equals + 1));
                        }
                        line.setLength(0);
                    } else {
                        // A '\r' is appended here too, but the trim on the next line end removes
                        // it.
                        line.append((char) c);
                    }
                } while (c != -1);
                reader.close();
            } catch (Exception e) {
            }
        }

        String text = (String) TextUtil.strings.get(id);
        // Unknown ids give "", never null.
        return text == null ? "" : text;
    }

    /**
     * A one-line label, as stored.
     */
    static String label(String id) {
        return TextUtil.lookup(id);
    }

    /**
     * A text that may span lines: each "\n" in the stored line becomes a line break.
     */
    static String text(String id) {
        String stored = TextUtil.lookup(id);
        StringBuffer text = new StringBuffer();
        for (int n = 0; n < stored.length(); n++) {
            // The file holds the two characters backslash and n: "a\nb" becomes two lines. A
            // backslash at the very end stays as it is.
            if (stored.charAt(n) == '\\' && n + 1 < stored.length() && stored.charAt(n + 1) == 'n') {
                text.append('\n');
                n++;
            } else {
                text.append(stored.charAt(n));
            }
        }

        return text.toString();
    }

    static int textWidth(String text) {
        return TextUtil.font.stringWidth(text);
    }

    /**
     * HUD text: one character a cell of Sprites.digitWidth, so numbers keep their place.
     */
    static void drawText(String text, int x, int y, Graphics graphics) {
        graphics.setFont(TextUtil.font);
        for (int n = 0; n < text.length(); n++) {
            // Each character starts at a fixed step, so digit columns line up whatever the glyph
            // widths.
            graphics.drawChar(text.charAt(n), x + n * Sprites.digitWidth, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    static void drawTextAt(String text, int x, int y, Graphics graphics) {
        graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * A row of the results panel, from its left edge.
     */
    static void drawRow(String text, int y, Graphics graphics) {
        graphics.drawString(text, 20, y, Graphics.TOP | Graphics.LEFT);
    }

    static void drawCentered(String text, int y, Graphics graphics) {
        // Centred on the 176-pixel width, measured in the Graphics' current font, which is not set
        // here.
        graphics.drawString(text, (176 - graphics.getFont().stringWidth(text)) / 2, y, Graphics.TOP | Graphics.LEFT);
    }
}
