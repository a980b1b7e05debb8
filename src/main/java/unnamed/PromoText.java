/*
 * Holds the purchase texts and a right-to-left ticker whose state is all static: callers set speed
 * and scrolling, each draw advances offset, and isDone reports when the text has fully left the
 * box.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The purchase texts and the promo line that scrolls right to left through a box in the bottom
 * bar.
 */
public class PromoText {
   /**
    * 0 the trial end, 1 the in-play promo line, 2 the game-over prompt.
    */
   public static final String[][] lines = new String[][]{{"试玩已经结束"}, {"按#键购买无敌精灵,不受任何敌人攻击!"}, {"游戏结束", "是否续关?"}};
   /**
    * The purchase PromoText.select named last, read by Main.openBuy.
    */
   public static byte kind;
   public static int offset;
   public static int speed;
   public static boolean scrolling;
   public static int span;

   public static void select(byte kind) {
      PromoText.kind = kind;
   }

   public static void reset() {
      offset = 0;
      speed = 0;
   }

   public static void setShown(boolean shown) {
      scrolling = shown;
      offset = 0;
   }

   public static void start() {
      scrolling = true;
   }

   public static void setSpeed(int pixels) {
      speed = pixels;
   }

   /**
    * span is set only by draw, so before the first draw it is 0 and isDone is true as soon as
    * scrolling is set.
    */
   public static boolean isDone() {
      return scrolling && offset >= span;
   }

   /**
    * Draws the text in white on the line that ends at y, inside x to x + width, moved left by the
    * scroll offset, then moves it on by speed while scrolling.
    */
   public static void draw(Graphics g, String text, int x, int y, int width) {
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      int height = g.getFont().getHeight();
      g.setClip(x, y - height, width, height);
      g.setColor(255, 255, 255);
      // At offset 0 the text's left edge sits on the box's right edge; the anchor 4 | 0x20 is LEFT
      // | BOTTOM.
      g.drawString(text, x + width - offset, y, 4 | 0x20);
      g.setClip(clipX, clipY, clipWidth, clipHeight);
      // For example, width 80 and text 200 wide give span 280, which offset reaches after 140
      // draws at speed 2.
      span = width + g.getFont().stringWidth(text);
      if (scrolling) {
         offset += speed;
      }
   }
}
