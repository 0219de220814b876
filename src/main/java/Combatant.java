import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One fighter of BattleScreen. side 0 is a party member (id = character slot, stats = that
 * GameCanvas.characters entry, so the battle writes straight into the party); side 1 is an enemy
 * (id = record of "/enemy.bin", stats built from that Level). count and position pick its foot
 * point in BattleScreen.lanePositions. state: 0 idle, 1 wind-up pose, 2 acting, 3 hurt, 4 fallen.
 */
public class Combatant extends Sprite {
   public static Random random = new Random();
   public int side;
   public int id;
   public String name;
   public int classIndex;
   public PlayerCharacter stats;
   public int state = 0;
   public boolean acted = false;
   public boolean dead = false;
   public boolean isBoss = false;
   public int skillId;
   public int gold;
   public int[] dropIds = new int[0];
   public int[] dropTypes = new int[0];
   public int[] dropRates = new int[0];
   public int attack;
   public int crit;
   public int defense;
   public int dodge;
   public Vector targets = new Vector();
   /**
    * 1 one target, 3 every target of a side.
    */
   public int targetMode;
   /**
    * 0 attack, 1 skill, 2 item.
    */
   public int actionKind;
   public BlockFactory skill;
   public Actor skillEffect;
   public Goods usingItem;
   /**
    * Filled on the targets by the attacker's commitAction and read when the hit lands.
    */
   public int damage;
   public boolean evaded;
   public int tint;
   public int restoreHp;
   public int restoreMp;
   public int restoreRage;
   public boolean poisoned;
   public int poisonTurns;
   public boolean sealed;
   public int sealTurns;
   public boolean buffed;
   public int buffTurns;
   public Image image;
   public int frame = 0;
   private int shownState = 0;

   public Combatant(int side, int id, int count, int position, boolean flag) {
      this.side = side;
      this.id = id;
      this.posX = BattleScreen.lanePositions[side][count - 1][position][0];
      this.posY = BattleScreen.lanePositions[side][count - 1][position][1];
      if (side == 0) {
         this.stats = GameCanvas.characters[id];
         this.name = this.stats.name;
         this.classIndex = id;
         // attributes 3 to 6: attack, crit, defense, dodge
         this.attack = this.stats.getAttribute(3);
         this.crit = this.stats.getAttribute(4);
         this.defense = this.stats.getAttribute(5);
         this.dodge = this.stats.getAttribute(6);
         this.image = GameCanvas.loadImage("/zdjs" + id + ".png");
      } else {
         Level data = GameCanvas.loadEnemy(id);
         this.stats = new PlayerCharacter();
         this.stats.level = data.level;
         this.stats.hp = this.stats.maxHp = data.hp;
         this.stats.mp = this.stats.maxMp = data.mp;
         this.stats.expGain = data.exp;
         this.name = data.name;
         this.attack = data.attack;
         this.crit = data.crit;
         this.defense = data.defense;
         this.dodge = data.dodge;
         this.gold = data.gold;
         this.isBoss = data.isBoss;
         this.skillId = data.skillId;
         this.dropIds = data.dropIds;
         this.dropTypes = data.dropTypes;
         this.dropRates = data.dropRates;
         this.image = GameCanvas.loadImage("/" + data.image + ".png");
      }

   }

   public void addTarget(Combatant target) {
      this.targets.addElement(target);
   }

   /**
    * Works out what the chosen action does to each target: damage, miss and critical tint for
    * attacks and hostile skills, restores for items and the party's friendly skills. A party
    * skill costs its mp here.
    */
   public void commitAction() {
      if (this.actionKind == 1 && this.side == 0) {
         this.stats.mp -= this.skill.mpCost;
      }

      for(int index = 0; index < this.targets.size(); ++index) {
         Combatant target = (Combatant)this.targets.elementAt(index);
         target.damage = 0;
         target.evaded = false;
         target.tint = 0;
         target.restoreHp = 0;
         target.restoreMp = 0;
         target.restoreRage = 0;
         if (this.actionKind == 2) {
            target.restoreHp = this.usingItem.hpBonus;
            target.restoreMp = this.usingItem.mpBonus;
            target.restoreRage = this.usingItem.rageBonus;
         } else if (this.actionKind == 1 && this.side == 0 && !this.skill.targetsEnemies) {
            target.restoreHp = this.skill.power;
         } else if (this.actionKind == 0 && Math.abs(random.nextInt() % 100) < target.dodge) {
            target.evaded = true;
         } else {
            target.damage = this.attack - target.defense / 2;
            if (this.actionKind == 1) {
               target.damage += this.skill.power;
            }

            if (target.damage < 1) {
               target.damage = 1;
            }

            // a critical hit does double and shows its number in yellow
            if (Math.abs(random.nextInt() % 100) < this.crit) {
               target.damage *= 2;
               target.tint = 16776960;
            }
         }
      }

   }

   public void windUp(int pose) {
      this.state = 1;
   }

   public void beginAction() {
      this.state = 2;
   }

   /**
    * An action runs frames 1 to 3 of state 2: a ranged skill casts on frame 1, an attack or melee
    * skill lands its blow on frame 2. Each is true for one frame, as update advances once a frame
    * after BattleScreen has asked.
    */
   public boolean isStriking() {
      return this.state == 2 && this.frame == 2 && (this.actionKind == 0 || this.skill.melee);
   }

   /**
    * Only ranged skills have a cast effect, as only they get a skillEffect in the skill menu.
    */
   public boolean isCasting() {
      return this.state == 2 && this.frame == 1 && this.actionKind == 1 && !this.skill.melee;
   }

   public void update() {
      // BattleScreen sets state directly (hurt, fallen), so a change restarts the frame count
      if (this.state != this.shownState) {
         this.shownState = this.state;
         this.frame = 0;
      }

      ++this.frame;
      if (this.state == 2 && this.frame >= 4 || this.state == 3 && this.frame >= 3) {
         this.state = 0;
      }

   }

   public void resetTurn() {
      this.targets.removeAllElements();
      if (this.skillEffect != null) {
         this.skillEffect.release();
         this.skillEffect = null;
      }

      this.skill = null;
      this.usingItem = null;
   }

   public int centerX() {
      return this.posX;
   }

   /**
    * The foot line: BattleScreen places effects at footY() + 1 so they sort just in front of
    * this fighter, and DamageText draws them standing on that line.
    */
   public int footY() {
      return this.posY;
   }

   public void release() {
      if (this.skillEffect != null) {
         this.skillEffect.release();
         this.skillEffect = null;
      }

      this.image = null;
   }

   /**
    * Drawn with its foot at (posX, posY). The party stands right and faces left, enemies the other
    * way: the wind-up leans back, the action steps forward, a hit knocks back, a fallen member
    * lies on its side.
    */
   public void draw(Graphics graphics) {
      int width = this.image.getWidth();
      int height = this.image.getHeight();
      int facing = this.side == 0 ? -1 : 1;
      int x = this.posX - width / 2 + BattleScreen.shakeX;
      int y = this.posY - height + BattleScreen.shakeY;
      if (this.state == 4) {
         graphics.drawRegion(this.image, 0, 0, width, height, 5, this.posX - height / 2 + BattleScreen.shakeX, this.posY - width + BattleScreen.shakeY, 0);
         return;
      }

      if (this.state == 1) {
         x -= facing * 4;
      } else if (this.state == 2) {
         x += facing * 12;
      } else if (this.state == 3) {
         x -= facing * 3;
      }

      graphics.drawImage(this.image, x, y, 0);
   }
}
