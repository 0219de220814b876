import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An actor on the map: the hero (Hero), party followers (kind 0-2, followIndex set), people to
 * talk to, and sprites a script spawns (GameCanvas.addSprite). The sprite sheet "/role" + kind +
 * ".png" holds 16x24 frames, two steps across and the four directions down.
 */
public class BattleScene extends Camera {
    public int kind;
    public int linkId;
    public boolean visible = true;
    // 1 up, 2 down, 3 left, 4 right
    public int direction = 2;
    public int dx;
    public int dy;
    public int moving;
    public int lastX;
    public int lastY;
    // place in the party line behind the hero; -1 = not a follower
    public int followIndex = -1;
    public boolean talkable;
    // 1 = normal (the hero under the player's control), 12 = walls ignored
    public int state = 1;
    public int frame;
    public Image image;

    public BattleScene(int variant) {
        this.kind = variant;
        this.image = TileMap.image("role" + variant);
    }

    public void setPosition(int x, int y) {
        super.setPosition(x, y);
        this.lastX = x;
        this.lastY = y;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    /**
     * Steps onto the leader's trail, followIndex * Hero.SPACING steps behind him.
     */
    public void follow(Hero leader, int followIndex) {
        int i = followIndex * Hero.SPACING;
        this.dx = leader.trailX[i] - this.x;
        this.dy = leader.trailY[i] - this.y;
        this.face();
    }

    public void update() {
        this.lastX = this.x;
        this.lastY = this.y;
        this.x += this.dx;
        this.y += this.dy;
        this.frame = this.moving != 0 ? 1 - this.frame : 0;
    }

    private void face() {
        if (this.dx == 0 && this.dy == 0) return;
        if (Math.abs(this.dx) >= Math.abs(this.dy)) {
            this.direction = this.dx < 0 ? 3 : 4;
        } else {
            this.direction = this.dy < 0 ? 1 : 2;
        }
    }

    public void draw(Graphics g) {
        // followers show only while their member is in the party
        if (!this.visible || this.followIndex != -1 && GameCanvas.partyFlags[this.kind] != 1) return;
        // the feet are 4 px below the centre
        GameCanvas.drawImageClip(g, this.image, this.frame * 16, (this.direction - 1) * 24, 16, 24, 0,
                this.x - 8 - GameCanvas.cameraX + GameCanvas.shakeOffsetX, this.y - 20 - GameCanvas.cameraY + GameCanvas.shakeOffsetY, 0);
    }

    public void dispose() {
        this.image = null;
    }
}
