import javax.microedition.lcdui.Graphics;

/**
 * A point on the map: the focus of a camera pan (GameCanvas.camera), and the base of everything
 * placed on the map (Hero, BattleScene, Npc, Effect). x and y are the centre in map pixels;
 * fixedX/fixedY are the same in thousandths, speedX/speedY the pan step in thousandths per tick.
 */
public class Camera {
    public int id;
    public int x;
    public int y;
    public int fixedX;
    public int fixedY;
    public int speedX;
    public int speedY;

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
        this.fixedX = x * 1000;
        this.fixedY = y * 1000;
    }

    public int getX() {
        return this.x;
    }

    public int getY() {
        return this.y;
    }

    /**
     * The pan focus is not drawn; the map's objects draw themselves here, at x, y less the camera
     * and plus the shake offsets.
     */
    public void draw(Graphics g) {
    }
}
