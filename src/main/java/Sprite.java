import javax.microedition.lcdui.Graphics;

/**
 * Something BattleScreen draws in its sorted sprite list: a fighter or a battle effect. The list
 * is kept in order of order, then posY, so lower sprites cover higher ones.
 */
public abstract class Sprite {
   public int posX;
   public int posY;
   public int order = 0;

   public abstract void draw(Graphics graphics);
}
