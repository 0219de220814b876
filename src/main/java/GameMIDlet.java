import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start class: creates the canvas, shows it and starts its loop. GameCanvas ends the MIDlet
 * itself with notifyDestroyed when the player quits.
 */
public class GameMIDlet extends MIDlet {
    public GameCanvas canvas;

    protected void startApp() {
        // startApp runs again after a pause (MicroEmulator's window restored); the canvas is made
        // only once, and shown once its resources are loaded. Later calls let the canvas run on.
        if (canvas == null) {
            canvas = new GameCanvas();
            canvas.start(0, this, 0);
            Display.getDisplay(this).setCurrent(canvas);
        } else {
            canvas.showNotify();
        }
    }

    // MicroEmulator calls pauseApp when its window is minimized, not the canvas's hideNotify.
    protected void pauseApp() {
        canvas.hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
    }
}
