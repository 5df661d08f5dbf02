import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The high-score table: at most 8 rows of name and score, best first, kept in one record of the
 * record store named by the first constructor argument. The record is an int row count, then for
 * each row writeUTF(name) and writeInt(score). State 0 shows the table, state 2 is name entry for
 * the row that add() inserted.
 */
public final class Menu extends Canvas {

    private static final int MAX_ROWS = 8;
    private static final int MAX_LETTERS = 8;
    // The letters name entry cycles through, in order; up and down wrap at the ends.
    private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ ";

    int menuX;
    int menuY;
    int menuW;
    int textX;
    int textW;
    int itemX;
    int itemW;
    int listX;
    int listWidth;
    int textColor;
    int selColor;
    int bgColor;
    // Each element is a String[]{name, score}: the score is kept as text because it is only drawn
    // and compared, and the compare parses it.
    Vector items = new Vector();
    /**
     * One page is a placeholder; layout() replaces both arrays.
     */
    int[][] cellX = new int[1][Menu.MAX_ROWS];
    int[][] cellY = new int[1][Menu.MAX_ROWS];
    int page;
    int row;
    int state;

    private String store;
    private MainCanvas owner;
    private Font font;
    private int leftKey;
    private int rightKey;
    // Bit 1 draws the rank ("1.") before each name; MainCanvas passes 1.
    private int mode;
    private int listHeight;
    private int top;
    private int rowHeight;
    private int perPage;
    // Name entry: the letters as typed (untrimmed so the cursor keeps its place), the row being
    // edited, the letter at the cursor and the cursor's screen position.
    private StringBuffer entry = new StringBuffer();
    private int editIndex = -1;
    private int cursor;
    private int cursorX;
    private int cursorY;

    Menu(String store, MainCanvas owner, Font font, int leftKey, int rightKey, int mode, int x, int y, int w, int h) {
        this.store = store;
        this.owner = owner;
        this.font = font;
        this.leftKey = leftKey;
        this.rightKey = rightKey;
        this.mode = mode;
        this.menuX = x;
        this.menuY = y;
        this.menuW = w;
        this.listHeight = h;
        this.textX = x;
        this.textW = w;
        this.itemX = x;
        this.itemW = w;
        this.listX = x;
        this.listWidth = w;
        // Each row is the font height plus 2; the text is drawn 1 px below the row's top.
        this.rowHeight = font.getHeight() + 2;
        this.top = y;
        this.setFullScreenMode(true);
        // Loaded here, not in open(), so isHighScore can answer at once and a row added before
        // open() is not overwritten by the stored table.
        this.load();
        this.layout();
    }

    final void setTop(int top) {
        this.top = top;
        this.layout();
    }

    /**
     * True when the score earns a row: the table has room, or it beats the lowest row.
     */
    final boolean isHighScore(int score) {
        // A score of 0 or less never earns a row, even when the table has room.
        if (score <= 0) {
            return false;
        }
        // The compare is strict, so a score that ties the lowest row does not displace it.
        return this.items.size() < Menu.MAX_ROWS || score > Menu.scoreAt(this.items, this.items.size() - 1);
    }

    final void select(int index) {
        this.layout();
        // The index is clamped to the pages that exist.
        this.page = Math.max(0, Math.min(index, this.cellX.length - 1));
        this.row = 0;
    }

    /**
     * Inserts a row into list: at index, or by score when index is -1 (below equal scores, so an
     * older row keeps its place). The table is cut to 8 rows and page/row point at the new row.
     * quiet skips the repaint, for a caller that adds several rows before showing the table.
     */
    final void add(int index, Vector list, String name, int score, boolean edit, boolean quiet) {
        int at = index;
        if (at < 0) {
            at = 0;
            // The <= places the new row after equal scores. With 500, 300, 300 in the table, a new
            // 300 goes to index 3.
            while (at < list.size() && score <= Menu.scoreAt(list, at)) {
                at++;
            }
        }
        // An explicit index past the end is clamped to the end.
        at = Math.min(at, list.size());
        list.insertElementAt(new String[]{name == null ? "" : name.trim(), String.valueOf(score)}, at);
        // The cut can drop the new row itself, as when a ninth row lands at index 8. at then
        // equals size, and page, row and name entry are left as they were.
        while (list.size() > Menu.MAX_ROWS) {
            list.removeElementAt(list.size() - 1);
        }
        // layout runs before page/row are set, because perPage and the page count can change with
        // the new row.
        this.layout();
        if (at < list.size()) {
            this.page = at / this.perPage;
            this.row = at % this.perPage;
            if (edit) {
                this.editIndex = at;
                this.entry.setLength(0);
                this.entry.append(name == null ? "" : name);
                // Entry starts at the first letter. moveCursor pads an empty name to 'A', so the
                // cursor always has a letter.
                this.moveCursor(this.cellX[this.page][this.row], this.cellY[this.page][this.row], 0);
            }
        }
        if (!quiet) {
            this.repaint();
        }
    }

    /**
     * Puts the name-entry cursor at letter position of the name that starts at x, y. A letter
     * the name does not have yet starts as 'A'.
     */
    final void moveCursor(int x, int y, int position) {
        this.cursorX = x;
        this.cursorY = y;
        // The cursor stays within the 8 letters, 0 to 7.
        this.cursor = Math.max(0, Math.min(position, Menu.MAX_LETTERS - 1));
        // The padding keeps charAt(cursor) valid for changeLetter and paintRow.
        while (this.entry.length() <= this.cursor) {
            this.entry.append('A');
        }
        this.storeName();
    }

    final void open() {
        this.layout();
        this.repaint();
    }

    protected void keyPressed(int keyCode) {
        int action = this.actionOf(keyCode);
        if (this.state == 2) {
            if (action == Canvas.UP || keyCode == Canvas.KEY_NUM2) {
                this.changeLetter(1);
            } else if (action == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
                this.changeLetter(-1);
            } else if (action == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) {
                // Right stops at the last letter. Left needs no check because moveCursor clamps it
                // at 0.
                if (this.cursor < Menu.MAX_LETTERS - 1) {
                    this.moveCursor(this.cursorX, this.cursorY, this.cursor + 1);
                }
            } else if (action == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) {
                this.moveCursor(this.cursorX, this.cursorY, this.cursor - 1);
            } else if (action == Canvas.FIRE || keyCode == Canvas.KEY_NUM5 || keyCode == this.leftKey) {
                this.storeName();
                // A table with a new row reaches the store only here, when the name is confirmed.
                this.save();
                this.editIndex = -1;
                this.state = 0;
            }
            this.repaint();
            return;
        }
        if (keyCode == this.leftKey || keyCode == this.rightKey) {
            this.owner.closeMenu();
        } else if (action == Canvas.UP || action == Canvas.DOWN) {
            // Only matters when the rows do not fit on one page.
            int step = action == Canvas.UP ? -1 : 1;
            this.page = Math.max(0, Math.min(this.page + step, this.cellX.length - 1));
            this.repaint();
        }
    }

    /**
     * The game action of a key, 0 for the soft keys and for keys the phone does not map.
     */
    private int actionOf(int keyCode) {
        // Soft keys are matched by code only, so a phone that also maps them to a game action does
        // not trigger both.
        if (keyCode == this.leftKey || keyCode == this.rightKey) {
            return 0;
        }
        try {
            // getGameAction throws IllegalArgumentException for a key code that is not valid.
            return this.getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    protected void paint(Graphics g) {
        this.owner.drawMenuScreen(g);
        g.setFont(this.font);
        int centre = this.listX + this.listWidth / 2;
        g.setColor(this.textColor);
        String title = this.owner.menuLabel(0);
        g.drawString(title, centre - this.font.stringWidth(title) / 2, this.menuY + 2, Graphics.TOP | Graphics.LEFT);

        int first = this.page * this.perPage;
        // At least one row is kept, so the box still holds the empty-table message.
        int shown = Math.max(1, Math.min(this.perPage, this.items.size() - first));
        int bottom = this.top + shown * this.rowHeight + 2;
        this.owner.drawMenuBox(g, this.listX, this.top - 2, this.listWidth, shown * this.rowHeight + 4);
        if (this.items.size() == 0) {
            String empty = this.owner.menuLabel(4);
            g.setColor(this.textColor);
            g.drawString(empty, centre - this.font.stringWidth(empty) / 2, this.top + 1, Graphics.TOP | Graphics.LEFT);
        }
        for (int n = 0; n < shown && first + n < this.items.size(); n++) {
            this.paintRow(g, first + n, n);
        }

        // The clip is reset after the rows, so the prompt and soft keys can draw anywhere.
        g.setClip(0, 0, this.getWidth(), this.getHeight());
        if (this.state == 2) {
            this.paintLines(g, this.owner.menuLabel(3), bottom + 4, centre);
            this.owner.drawLeftSoftKey(g, this.owner.menuLabel(2));
        } else {
            this.owner.drawRightSoftKey(g, this.owner.menuLabel(1));
        }
    }

    private void paintRow(Graphics g, int index, int slot) {
        String[] entryRow = (String[]) this.items.elementAt(index);
        boolean editing = this.state == 2 && index == this.editIndex;
        int y = this.cellY[this.page][slot];
        // The row's fill is kept inside its cell.
        g.setClip(this.itemX, y, this.itemW, this.rowHeight);
        this.owner.drawMenuItem(g, this.itemX, y, this.itemW, this.rowHeight, editing, false);
        // Text is clipped to the list box, so a long name is cut at the box edge.
        g.setClip(this.listX, this.top - 2, this.listWidth, this.perPage * this.rowHeight + 4);
        g.setColor(editing ? this.selColor : this.textColor);
        int textY = y + 1;
        if ((this.mode & 1) != 0) {
            g.drawString((index + 1) + ".", this.textX, textY, Graphics.TOP | Graphics.LEFT);
        }
        String name = editing ? this.entry.toString() : entryRow[0];
        int nameX = this.cellX[this.page][slot];
        g.drawString(name, nameX, textY, Graphics.TOP | Graphics.LEFT);
        // The score is right-aligned at the right edge of the text area.
        g.drawString(entryRow[1], this.textX + this.textW, textY, Graphics.TOP | Graphics.RIGHT);
        if (editing) {
            // Underline the letter at the cursor; a space gets the width of an 'A' so it shows.
            int at = this.cursorX + this.font.stringWidth(name.substring(0, this.cursor));
            // charAt(cursor) is valid because moveCursor padded entry past the cursor.
            int w = Math.max(this.font.charWidth(name.charAt(this.cursor)), this.font.charWidth('A'));
            g.fillRect(at, this.cursorY + this.font.getHeight() - 1, w, 2);
        }
    }

    /**
     * Draws text centred on centre, broken into lines at spaces to fit the list width.
     */
    private void paintLines(Graphics g, String text, int y, int centre) {
        g.setColor(this.textColor);
        int start = 0;
        while (start < text.length()) {
            int end = text.length();
            // The line is shortened to earlier spaces while it is too wide. A single word wider
            // than the list stays on one line.
            while (this.font.substringWidth(text, start, end - start) > this.listWidth && text.lastIndexOf(' ', end - 1) > start) {
                end = text.lastIndexOf(' ', end - 1);
            }
            String line = text.substring(start, end).trim();
            g.drawString(line, centre - this.font.stringWidth(line) / 2, y, Graphics.TOP | Graphics.LEFT);
            y += this.font.getHeight();
            // The +1 skips the space the line was broken at.
            start = end + 1;
        }
    }

    /**
     * Steps the letter at the cursor through A-Z and space, wrapping.
     */
    private void changeLetter(int step) {
        int count = Menu.LETTERS.length();
        int letter = Menu.LETTERS.indexOf(this.entry.charAt(this.cursor));
        // A letter not in LETTERS counts as 'A'. Adding count keeps a step back positive: 'A' with
        // -1 gives (0 - 1 + 27) % 27 = 26, the space.
        letter = ((letter < 0 ? 0 : letter) + step + count) % count;
        this.entry.setCharAt(this.cursor, Menu.LETTERS.charAt(letter));
        this.storeName();
    }

    /**
     * Copies the typed name, trimmed, into the edited row; a blank name stays an empty string.
     */
    private void storeName() {
        if (this.editIndex >= 0 && this.editIndex < this.items.size()) {
            ((String[]) this.items.elementAt(this.editIndex))[0] = this.entry.toString().trim();
        }
    }

    /**
     * Rows per page from the list height, then each row's name position.
     */
    private void layout() {
        // "8. " is the widest rank an 8-row table draws.
        int rankW = (this.mode & 1) != 0 ? this.font.stringWidth("8. ") : 0;
        // Rows that fit from top down to menuY + listHeight. With menuY 10, listHeight 100, top 30
        // and rowHeight 14, that is 80 / 14 = 5.
        this.perPage = Math.max(1, (this.menuY + this.listHeight - this.top) / this.rowHeight);
        // The division rounds up: 8 rows at 5 per page give 2 pages.
        int pages = Math.max(1, (this.items.size() + this.perPage - 1) / this.perPage);
        this.cellX = new int[pages][this.perPage];
        this.cellY = new int[pages][this.perPage];
        for (int p = 0; p < pages; p++) {
            for (int n = 0; n < this.perPage; n++) {
                this.cellX[p][n] = this.textX + rankW;
                this.cellY[p][n] = this.top + n * this.rowHeight;
            }
        }
        // Keeps page inside the new page count.
        this.page = Math.min(this.page, pages - 1);
    }

    private static int scoreAt(Vector list, int index) {
        try {
            return Integer.parseInt(((String[]) list.elementAt(index))[1]);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Reads the table; a missing or damaged store leaves it empty (or with the rows read so far).
     */
    private void load() {
        this.items.removeAllElements();
        RecordStore rs = null;
        try {
            // false does not create a missing store. Opening then throws, and the catch leaves the
            // table empty.
            rs = RecordStore.openRecordStore(this.store, false);
            RecordEnumeration records = rs.enumerateRecords(null, null, false);
            if (records.hasNextElement()) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(records.nextRecord()));
                // A stored count above 8 is capped, so a damaged record cannot grow the table.
                int count = Math.min(in.readInt(), Menu.MAX_ROWS);
                for (int n = 0; n < count; n++) {
                    String name = in.readUTF();
                    this.items.addElement(new String[]{name, String.valueOf(in.readInt())});
                }
            }
            records.destroy();
        } catch (Exception e) {
            // No table yet.
        }
        Menu.close(rs);
    }

    /**
     * Rewrites the store with the current table, as its only record.
     */
    private void save() {
        RecordStore rs = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // This layout must match load(): the count, then the name and int score of each row.
            out.writeInt(this.items.size());
            for (int n = 0; n < this.items.size(); n++) {
                out.writeUTF(((String[]) this.items.elementAt(n))[0]);
                out.writeInt(Menu.scoreAt(this.items, n));
            }
            byte[] data = bytes.toByteArray();
            try {
                // Deleting first leaves the new record as the store's only one, which is the one
                // load() reads.
                RecordStore.deleteRecordStore(this.store);
            } catch (Exception e) {
                // Nothing stored yet.
            }
            rs = RecordStore.openRecordStore(this.store, true);
            rs.addRecord(data, 0, data.length);
        } catch (Exception e) {
            // A full or failing store loses the table but not the game.
        }
        Menu.close(rs);
    }

    private static void close(RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }
}
