import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A text panel: the text wrapped to the panel's width and shown from line `selected` on.
 */
public final class Dialog {

    StringBuffer text = new StringBuffer();
    String file = "";
    /**
     * The first line shown, from 0 to count - 1.
     */
    int selected;
    /**
     * How many first lines there are: one, plus one for each line that does not fit.
     */
    int count = 1;
    boolean closable = true;
    private Vector lines = new Vector();
    private int height;

    /**
     * Reads a UTF-8 text file into text, then opens it. A missing file throws.
     */
    final void open(String file, int height, boolean show) {
        this.file = file;
        this.text.setLength(0);
        try {
            InputStream in = Assets.resourceClass.getResourceAsStream(file);
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            int c;
            while ((c = reader.read()) != -1) {
                // Carriage returns are dropped, so CRLF and LF files split into the same lines.
                if (c != '\r') {
                    this.text.append((char) c);
                }
            }
            reader.close();
        } catch (Exception e) {
            // Any read failure becomes this exception naming the file. A missing file gives a null
            // stream, which fails here too.
            throw new IllegalArgumentException(file);
        }

        this.open(height, show);
    }

    /**
     * Wraps text to the panel. A line break ends a line; an empty line starts a new paragraph.
     */
    final void open(int height, boolean show) {
        this.height = height;
        this.lines.removeAllElements();
        int width = MainCanvas.canvasWidth - 16;
        String all = this.text.toString();
        int start = 0;
        // The <= still processes the piece after the last line break, even when it is empty. Empty
        // text therefore gives one empty line, and lines is never empty.
        while (start <= all.length()) {
            int end = all.indexOf('\n', start);
            if (end < 0) {
                end = all.length();
            }
            this.wrap(all.substring(start, end).trim(), width);
            start = end + 1;
        }

        // Trailing empty lines would only scroll to nothing.
        while (this.lines.size() > 1 && ((String) this.lines.lastElement()).length() == 0) {
            this.lines.removeElementAt(this.lines.size() - 1);
        }

        int shown = this.visibleLines();
        this.count = this.lines.size() > shown ? this.lines.size() - shown + 1 : 1;
        this.selected = 0;
        MainCanvas.dialogOpen = show;
        MainCanvas.transitionTime = 0;
    }

    private void wrap(String paragraph, int width) {
        if (paragraph.length() == 0) {
            this.lines.addElement("");
            return;
        }

        StringBuffer line = new StringBuffer();
        int start = 0;
        while (start < paragraph.length()) {
            int space = paragraph.indexOf(' ', start);
            String word = paragraph.substring(start, space < 0 ? paragraph.length() : space);
            start = space < 0 ? paragraph.length() : space + 1;
            // Repeated spaces give empty words, which are skipped.
            if (word.length() == 0) {
                continue;
            }

            // A word wider than the panel is never split. It gets a line of its own.
            if (line.length() > 0 && TextUtil.textWidth(line.toString() + " " + word) > width) {
                this.lines.addElement(line.toString());
                line.setLength(0);
            }

            if (line.length() > 0) {
                line.append(' ');
            }
            line.append(word);
        }

        this.lines.addElement(line.toString());
    }

    private int visibleLines() {
        // This is at least 1, even when the panel is shorter than its two margins.
        return Math.max(1, (this.height - 2 * Sprites.margin) / TextUtil.fontHeight);
    }

    /**
     * The panel, then the lines from `selected`, with a mark when more lines follow below.
     */
    final void paint(Graphics graphics) {
        MidletMain.game.drawDialogPanel(graphics, this.height);
        // While the panel is closing, only the shrinking panel is drawn, without text.
        if (MainCanvas.transitionTime >= 1000) {
            return;
        }

        graphics.setFont(TextUtil.font);
        graphics.setColor(5261894);
        int shown = this.visibleLines();
        // Below the panel's top cap
        int y = MainCanvas.offsetY + Sprites.margin;
        for (int n = this.selected; n < this.lines.size() && n < this.selected + shown; n++) {
            TextUtil.drawTextAt((String) this.lines.elementAt(n), MainCanvas.offsetX + 8, y, graphics);
            y += TextUtil.fontHeight;
        }

        if (this.selected < this.count - 1) {
            Sprites.effectSprite.setFrame(8);
            Sprites.effectSprite.setPosition(MainCanvas.offsetX + (MainCanvas.canvasWidth - Sprites.iconW) / 2,
                    MainCanvas.offsetY + this.height - 6 - Sprites.iconH);
            Sprites.effectSprite.paint(graphics);
        }
    }

    /**
     * Plays the closing: the panel shrinks in 35 ms steps, each one painted at once, then the
     * dialog is gone.
     */
    final void close() {
        MainCanvas.transitionTime = 0;
        do {
            // 35 ms steps reach 1000 in 29 steps: 28 x 35 is 980, then the last step is clamped.
            // serviceRepaints paints each step before the next, so close returns only when the
            // closing is done.
            MainCanvas.transitionTime = Math.min(MainCanvas.transitionTime + 35, 1000);
            MidletMain.game.repaint();
            MidletMain.game.serviceRepaints();
        } while (MainCanvas.transitionTime < 1000);

        MainCanvas.dialogOpen = false;
        MainCanvas.transitionTime = 0;
    }
}
