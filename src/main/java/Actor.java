import javax.microedition.lcdui.Graphics;

/**
 * A running animation by resource name: a skill's effect held by its caster in battle, or one
 * played on the map from GameCanvas.actorList at x, y (map pixels). Mode 1 plays once and is then
 * dead; any other mode loops. The frames come from EffectCache.
 */
public class Actor {
    public String name;
    public int mode;
    public EffectCache effect;
    public boolean dead = false;
    public int x;
    public int y;

    public Actor(String animName, int mode) {
        this.name = animName;
        this.mode = mode;
        this.effect = new EffectCache(animName);
    }

    public void update() {
        this.effect.update();
        if (this.effect.isFinished()) {
            if (this.mode == 1) {
                this.dead = true;
            } else {
                this.effect.frame = 0;
            }
        }
    }

    public void draw(Graphics g) {
        this.effect.draw(g, this.x - GameCanvas.cameraX + GameCanvas.shakeOffsetX, this.y - GameCanvas.cameraY + GameCanvas.shakeOffsetY);
    }

    public void release() {
        EffectCache.unload(this.name);
    }
}
