import java.io.DataInputStream;
import java.io.IOException;

/**
 * A piece of equipment's record in /goods.bin; GameCanvas.equips[i] is built from equipRecords[i].
 * The record: name, info, kind, power, icon, then 14 stats, of which 0 slot, 1 wearer, 2 level
 * needed, 3 price, 9 hp bonus and 13 mp bonus are used.
 */
public class ItemSpec {
    public String name;
    public String info;
    public int kind;
    public int power;
    public int iconId;
    public int[] stats = new int[14];

    public ItemSpec(int index) {
    }

    public void read(DataInputStream in) throws IOException {
        name = in.readUTF();
        info = in.readUTF();
        kind = in.readInt();
        power = in.readInt();
        iconId = in.readInt();
        for (int i = 0; i < stats.length; i++) {
            stats[i] = in.readInt();
        }
    }
}
