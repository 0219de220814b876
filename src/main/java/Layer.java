import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The speaker's portrait, standing on the dialog bar (GameCanvas.portraits, two slots). A placement
 * up to 4 puts it in slot 0 on the left, a higher one in slot 1 on the right, mirrored. The picture
 * "/face" + stageId + ".png" holds two 64x80 frames side by side: mouth shut, mouth open. The
 * mouth moves while the page is typed: the dialog calls finish() on every tick the page is fully
 * shown, before update().
 */
public class Layer {
    public static final int WIDTH = 64;
    public static final int HEIGHT = 80;
    // one portrait per speaker of GameCanvas.stages, loaded once at start-up
    public static Image[] faces;
    public int stageId;
    public int placement;
    public Image image;
    public boolean talking = true;
    public boolean pageShown = false;
    public int tick = 0;

    public Layer(int stageId, int placement) {
        this.stageId = stageId;
        this.placement = placement;
        this.image = faces[stageId];
    }

    // Needs GameCanvas.stages loaded first.
    public static void preload() {
        faces = new Image[GameCanvas.stages.length];
        for (int i = 0; i < faces.length; i++) {
            faces[i] = GameCanvas.loadImage("/face" + i + ".png");
        }
    }

    // The page is fully shown: the mouth shuts.
    public void finish() {
        this.pageShown = true;
    }

    public void update() {
        this.talking = !this.pageShown;
        this.pageShown = false;
        this.tick++;
    }

    public void dispose() {
        this.image = null;
    }

    public void draw(Graphics g) {
        // the mouth opens every other pair of ticks while talking
        int frame = this.talking && this.tick / 2 % 2 == 1 ? 1 : 0;
        int y = GameCanvas.screenHeight - GameCanvas.bottomBarHeight - HEIGHT;
        if (this.placement <= 4) {
            GameCanvas.drawRegionClip(g, this.image, frame * WIDTH, 0, WIDTH, HEIGHT, 0, 0, y, 0);
        } else {
            GameCanvas.drawRegionClip(g, this.image, frame * WIDTH, 0, WIDTH, HEIGHT, 2, GameCanvas.screenWidth - WIDTH, y, 0);
        }
    }
}
