import java.io.DataInputStream;
import java.io.IOException;

/**
 * One level's stats of a party member, as GameCanvas.loadPlayer reads it from /playerN.bin. A
 * level record is seven ints: max hp, max mp, attack, crit, defence, dodge and the experience
 * that level needs to reach the next.
 */
public class PlayerData {
    public String name;
    public String profession;
    public int maxHp;
    public int maxMp;
    public int attack;
    public int crit;
    public int defense;
    public int dodge;
    public int nextLevelExp;

    public void read(DataInputStream in) throws IOException {
        maxHp = in.readInt();
        maxMp = in.readInt();
        attack = in.readInt();
        crit = in.readInt();
        defense = in.readInt();
        dodge = in.readInt();
        nextLevelExp = in.readInt();
    }

    public static void skip(DataInputStream in) throws IOException {
        in.skipBytes(7 * 4);
    }
}
