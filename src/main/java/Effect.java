import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An encounter marker on the map ("/encounter.png", 16x16). Touching an active one starts a
 * battle whose enemies are rolled around level; it is then spent until the hero has stepped off
 * it.
 */
public class Effect extends Camera {
    public int level;
    public boolean active = true;
    public Image image = TileMap.image("encounter");

    public Effect(int level, int x, int y) {
        this.level = level;
        this.setPosition(x, y);
    }

    public void update() {
        Hero hero = GameCanvas.hero;
        // the same boxes GameCanvas.checkEncounters tests
        if (!this.active && !GameCanvas.rectsOverlap(hero.x - 6, hero.y - 4, 12, 8, this.x - 8, this.y - 8, 16, 16)) {
            this.active = true;
        }
    }

    public void draw(Graphics g) {
        if (!this.active) return;
        g.drawImage(this.image, this.x - 8 - GameCanvas.cameraX + GameCanvas.shakeOffsetX, this.y - 8 - GameCanvas.cameraY + GameCanvas.shakeOffsetY, 0);
    }

    public void dispose() {
        this.image = null;
    }
}
