import java.io.DataInputStream;
import java.io.IOException;

/**
 * One enemy record of "/enemy.bin" (GameCanvas.loadEnemy). The file is a UTF header, an int
 * count, then per enemy: UTF name, UTF image, int level, hp, mp, attack, crit, defense, dodge,
 * exp, gold, boolean boss, int skillId, int drop count and per drop int id, type, rate.
 */
public class Level {
   public int index;
   public String name;
   public String image;
   public int level;
   public int hp;
   public int mp;
   public int attack;
   public int crit;
   public int defense;
   public int dodge;
   public int exp;
   public int gold;
   public boolean isBoss;
   public int skillId;
   public int[] dropIds;
   public int[] dropTypes;
   public int[] dropRates;

   public Level(int index) {
      this.index = index;
   }

   public void read(DataInputStream in) throws IOException {
      this.name = in.readUTF();
      this.image = in.readUTF();
      this.level = in.readInt();
      this.hp = in.readInt();
      this.mp = in.readInt();
      this.attack = in.readInt();
      this.crit = in.readInt();
      this.defense = in.readInt();
      this.dodge = in.readInt();
      this.exp = in.readInt();
      this.gold = in.readInt();
      this.isBoss = in.readBoolean();
      this.skillId = in.readInt();
      int count = in.readInt();
      this.dropIds = new int[count];
      this.dropTypes = new int[count];
      this.dropRates = new int[count];

      for(int i = 0; i < count; ++i) {
         this.dropIds[i] = in.readInt();
         this.dropTypes[i] = in.readInt();
         this.dropRates[i] = in.readInt();
      }

   }

   public static void skip(DataInputStream in) throws IOException {
      new Level(-1).read(in);
   }
}
