/**
 * A map trigger. Type 2 runs its script when the player presses OK beside an actor of target's
 * kind (GameCanvas.updateGame); type 0 runs it when the hero walks into its area (x, y, width,
 * height in map pixels). script names the script for AudioPlayer.create; target is the actor
 * of the map with the trigger's kind (the hero for kind 0).
 */
public class Trigger {
    public int type;
    public BattleScene target;
    public String script;
    public int x;
    public int y;
    public int width;
    public int height;
    // the hero was inside the area at the last check; a load never fires on the spot
    private boolean inside = true;

    /**
     * Fires a walk-on trigger once each time the hero enters its area; true if it fired.
     */
    public boolean check() {
        if (this.type != 0) return false;
        Hero hero = GameCanvas.hero;
        boolean in = GameCanvas.rectsOverlap(hero.x - 6, hero.y - 4, 12, 8, this.x, this.y, this.width, this.height);
        boolean fire = in && !this.inside;
        this.inside = in;
        if (fire) {
            AudioPlayer.run(AudioPlayer.create(this.script, this.target, false));
        }
        return fire;
    }
}
