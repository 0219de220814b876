import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A treasure chest on the map. chestIndex points into GameCanvas.chests, whose opened flag is
 * saved with the game; "/chest.png" holds the closed and the open chest, 16x16 each.
 */
public class Npc extends Camera {
    public int chestIndex;
    public boolean visible = true;
    public boolean opened;
    public int frame;
    public Image image = TileMap.image("chest");

    public Npc(int chestIndex, int x, int y) {
        this.chestIndex = chestIndex;
        this.setPosition(x, y);
        this.update();
    }

    // the chest table is the record of what was opened, also across saves and maps
    public void update() {
        this.opened = GameCanvas.chests[this.chestIndex].opened;
        this.frame = this.opened ? 1 : 0;
    }

    public void draw(Graphics g) {
        GameCanvas.drawImageClip(g, this.image, this.frame * 16, 0, 16, 16, 0,
                this.x - 8 - GameCanvas.cameraX + GameCanvas.shakeOffsetX, this.y - 8 - GameCanvas.cameraY + GameCanvas.shakeOffsetY, 0);
    }

    public void dispose() {
        this.image = null;
    }
}
