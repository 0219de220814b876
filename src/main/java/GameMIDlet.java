import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start class: creates the canvas, shows it and starts its loop. GameCanvas ends the MIDlet
 * itself with notifyDestroyed when the player quits.
 */
public class GameMIDlet extends MIDlet {
    public GameCanvas canvas;

    protected void startApp() {
        // startApp runs again after a pause; the canvas is made only once, and shown once its
        // resources are loaded.
        if (canvas == null) {
            canvas = new GameCanvas();
            canvas.start2(0, this, 0);
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
