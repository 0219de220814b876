import java.io.DataInputStream;
import java.io.IOException;

/**
 * A chest's content from /chest.bin: int gold, int entry count, then per entry int type (0 item,
 * 1 equipment), int id, int min, int max.
 */
public class Reward {
    public boolean opened;
    public int gold;
    public RewardEntry[] entries;

    public void read(DataInputStream in) throws IOException {
        gold = in.readInt();
        entries = new RewardEntry[in.readInt()];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = new RewardEntry();
            entries[i].type = in.readInt();
            entries[i].id = in.readInt();
            entries[i].min = in.readInt();
            entries[i].max = in.readInt();
        }
    }
}
