import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One playing battle animation, with the frame strips shared by name. "/name.png" holds square
 * frames side by side; it is loaded on first use and dropped by unload once no effect uses it.
 */
public class EffectCache {
   public static final int LENGTH = 5;
   public static final int HIT_FRAME = 2;
   private static Hashtable images = new Hashtable();
   private static Hashtable useCounts = new Hashtable();
   public Image image;
   public int frame = 0;
   public int hitFrame;

   public EffectCache(String name) {
      this.image = (Image)images.get(name);
      if (this.image == null) {
         this.image = GameCanvas.loadImage("/" + name + ".png");
         images.put(name, this.image);
         useCounts.put(name, new Integer(0));
      }

      useCounts.put(name, new Integer(((Integer)useCounts.get(name)).intValue() + 1));
      // The death and arrow animations only show. Every other one lands a hit on HIT_FRAME: a
      // skill's, and the spark of a melee skill's blow, its second hit.
      this.hitFrame = name.equals("M15") || name.equals("E13") ? -1 : HIT_FRAME;
   }

   public static void unload(String name) {
      Integer count = (Integer)useCounts.get(name);
      if (count != null) {
         if (count.intValue() <= 1) {
            useCounts.remove(name);
            images.remove(name);
         } else {
            useCounts.put(name, new Integer(count.intValue() - 1));
         }
      }

   }

   public void update() {
      ++this.frame;
   }

   /**
    * True on the one frame the animation's hit lands.
    */
   public boolean isHitFrame() {
      return this.frame == this.hitFrame;
   }

   public boolean isFinished() {
      return this.frame >= LENGTH;
   }

   /**
    * Draws the current frame centred on (x, y).
    */
   public void draw(Graphics graphics, int x, int y) {
      int size = this.image.getHeight();
      int frames = this.image.getWidth() / size;
      if (frames < 1) {
         frames = 1;
         size = this.image.getWidth();
      }

      GameCanvas.drawImageClip(graphics, this.image, this.frame * frames / LENGTH * size, 0, size, this.image.getHeight(), 0, x - size / 2, y - this.image.getHeight() / 2, 0);
   }
}
