/**
 * A quest from /task.bin. state: 0 not begun, 1 the current quest (what key 7 shows), 2 done.
 */
public class Quest {
    public int state;
    public int itemId;
    public String text;

    public Quest(int state, int itemId, String name, String text) {
        this.state = state;
        this.itemId = itemId;
        this.text = text;
    }

    public void reset() {
        state = 0;
    }

    public void activate() {
        state = 1;
    }
}
