import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Menu extends Canvas {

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
    Vector items = new Vector();
    int[][] cellX = new int[1][8];
    int[][] cellY = new int[1][8];
    int page;
    int row;
    int state;

    Menu(String store, MainCanvas owner, Font font, int leftKey, int rightKey, int mode, int x, int y, int w, int h) {
    }

    final void setTop(int top) {
    }

    final boolean setLevel(int score) {
        return false;
    }

    final void select(int index) {
    }

    final void add(int index, Vector list, String name, int score, boolean edit, boolean quiet) {
    }

    final void moveCursor(int x, int y, int position) {
    }

    final void open() {
    }

    protected void paint(Graphics graphics) {
    }
}
