/**
 * The player's sprite on the map (GameCanvas.hero), kind 0. It keeps the trail of its
 * last positions, newest first, that the followers walk on: follower n stands n * SPACING steps
 * back.
 */
public class Hero extends BattleScene {
    // steps between two members of the party line: 16 px at the walking speed of 4
    public static final int SPACING = 4;
    public int speed = 4;
    // where the walk under way leads, one step on; null while he stands. A cut-scene that takes
    // control stops him by it (GameCanvas.updateGame).
    public int[] moveTarget;
    public int width = 16;
    public int height = 16;
    public boolean active = true;
    public int[] trailX = new int[SPACING * 2 + 1];
    public int[] trailY = new int[SPACING * 2 + 1];

    public Hero() {
        super(0);
    }

    /**
     * A placement gathers the whole trail, and so the party, on the new spot.
     */
    public void setPosition(int x, int y) {
        super.setPosition(x, y);
        for (int i = 0; i < this.trailX.length; i++) {
            this.trailX[i] = x;
            this.trailY[i] = y;
        }
    }

    public void update() {
        super.update();
        this.moveTarget = this.dx != 0 || this.dy != 0 ? new int[]{this.x + this.dx, this.y + this.dy} : null;
    }

    public void undoMove() {
        this.x = this.lastX;
        this.y = this.lastY;
    }

    /**
     * Moves the trail with the hero when he is nudged round a corner. Axis 0 is x, 1 is y.
     */
    public void shiftHistory(int axis, int delta) {
        for (int i = 0; i < this.trailX.length; i++) {
            if (axis == 0) {
                this.trailX[i] += delta;
            } else {
                this.trailY[i] += delta;
            }
        }
    }

    /**
     * After the walls are checked: a step that stood adds the new position to the trail.
     */
    public void afterMove() {
        if (this.x == this.lastX && this.y == this.lastY) return;
        for (int i = this.trailX.length - 1; i > 0; i--) {
            this.trailX[i] = this.trailX[i - 1];
            this.trailY[i] = this.trailY[i - 1];
        }
        this.trailX[0] = this.x;
        this.trailY[0] = this.y;
    }

    public void stop() {
        this.dx = 0;
        this.dy = 0;
        this.moving = 0;
        this.moveTarget = null;
    }

    // back to the standing pose
    public void resetPose() {
        this.frame = 0;
    }

    // back under the player's control
    public void initialize() {
        this.state = 1;
        this.moveTarget = null;
    }

    // keys are lost while the game is hidden, so the hero must not walk on by himself
    public void onHide() {
        this.stop();
    }
}
