import java.io.DataInputStream;

/**
 * Opens the game's data files.
 */
public class DialogRenderer {
    // A resource of the jar by absolute name, e.g. "/task.bin".
    public static DataInputStream openStream(String name) {
        return new DataInputStream(GameCanvas.class.getResourceAsStream(name));
    }
}
