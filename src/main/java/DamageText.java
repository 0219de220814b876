import javax.microedition.lcdui.Graphics;

/**
 * A passing battle effect. type 0 plays the animation resourceName, type 1 floats a number up
 * (value below 0 is damage, above 0 a restore; style 1 with value 0 is a miss), type 2 is the
 * ring shown above a caster while it gathers a ranged skill.
 */
public class DamageText extends Sprite {
   public int type;
   public int value;
   public int style;
   public int tint = 0;
   public String resourceName;
   public EffectCache effect;
   public boolean finished = false;
   public int velocityX = 0;
   public int velocityY = 0;
   public int frame = 0;

   public DamageText(int type, int value, int x, int y, int style, String resourceName) {
      this.type = type;
      this.value = value;
      this.posX = x;
      this.posY = y;
      this.style = style;
      this.resourceName = resourceName;
      if (type == 0) {
         this.effect = new EffectCache(resourceName);
      }

   }

   public void setVelocity(int vx, int vy) {
      this.velocityX = vx;
      this.velocityY = vy;
   }

   public void update() {
      ++this.frame;
      if (this.type == 0) {
         this.effect.update();
         this.posX += this.velocityX;
         this.posY += this.velocityY;
      } else if (this.type == 1) {
         this.finished = this.frame >= 8;
      } else {
         this.finished = this.frame >= 6;
      }

   }

   public void draw(Graphics graphics) {
      int x = this.posX + BattleScreen.shakeX;
      int y = this.posY + BattleScreen.shakeY;
      // posY is the foot line of the fighter it belongs to, which keeps it sorted in front of it
      if (this.type == 0) {
         this.effect.draw(graphics, x, y - this.effect.image.getHeight() / 2);
      } else if (this.type == 1) {
         String text;
         if (this.style == 1 && this.value == 0) {
            text = "MISS";
            graphics.setColor(16777215);
         } else if (this.value < 0) {
            text = String.valueOf(-this.value);
            // tint marks a critical hit; plain damage is red
            graphics.setColor(this.tint != 0 ? this.tint : 16711680);
         } else {
            text = "+" + this.value;
            graphics.setColor(65280);
         }

         // numbers start 30 px above the foot and rise 2 px a frame
         graphics.setFont(GameCanvas.font);
         graphics.drawString(text, x, y - 30 - this.frame * 2, 17);
      } else {
         // a ring widening round the caster
         graphics.setColor(16776960);
         graphics.drawArc(x - 20 - this.frame * 2, y - 20 - this.frame * 2, 40 + this.frame * 4, 40 + this.frame * 4, 0, 360);
      }

   }
}
