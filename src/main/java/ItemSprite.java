import javax.microedition.lcdui.Graphics;

/**
 * A thing rather than a person (variant 17): one 16x16 picture, "/role17.png", with no steps or
 * directions.
 */
public class ItemSprite extends BattleScene {
    public ItemSprite(int variant) {
        super(variant);
    }

    public void draw(Graphics g) {
        if (!this.visible) return;
        g.drawImage(this.image, this.x - 8 - GameCanvas.cameraX + GameCanvas.shakeOffsetX, this.y - 8 - GameCanvas.cameraY + GameCanvas.shakeOffsetY, 0);
    }
}
