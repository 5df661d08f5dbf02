import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * The start: creates the game canvas once and hands the display to it.
 */
public class MidletMain extends MIDlet {

    static MidletMain midlet;
    static MainCanvas game;

    protected void startApp() {
        // startApp runs again after every pause; the game is built only the first time.
        if (MidletMain.midlet != null) {
            return;
        }

        MidletMain.midlet = this;
        MainCanvas.titleImage = Assets.loadImage("/title.png");
        MidletMain.game = new MainCanvas();
        // MicroEmulator measures the displayable already shown when a canvas repaints in its
        // showNotify; a blank form is shown first so there is one.
        Display.getDisplay(this).setCurrent(new Form(""));
        Display.getDisplay(this).setCurrent(MidletMain.game);
        MidletMain.game.startGame();
        // startGame enters the sound prompt without drawing it.
        MidletMain.game.repaint();
    }

    /**
     * Nothing to do: MainCanvas.hideNotify has already saved a game in play.
     */
    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // Closes the music player.
        Options.reset();
    }

    static void quit() {
        // The platform does not call destroyApp when a MIDlet ends itself with notifyDestroyed, so
        // quit calls it first.
        MidletMain.midlet.destroyApp(true);
        MidletMain.midlet.notifyDestroyed();
    }
}
