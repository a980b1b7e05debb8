/*
 * Starts the game canvas once and carries out purchases: openBuy applies the bought effect that
 * PromoText.select named last to the canvas, then openCharge shows a message Alert that falls back
 * to the canvas. The static display, wallet and scene are read by the other classes, for example
 * SceneManager's static entry points through Main.scene.
 */
package unnamed;

import com.cv.sms.SmsFeeApi;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;

public class Main extends SmsFeeApi {
   public static Display display;
   public static Wallet wallet;
   public static SceneManager scene;
   public StageCanvas canvas;

   public void startApp() {
      // The null check makes a resume after pauseApp skip the setup, so only one canvas and one
      // loading thread ever exist.
      if (this.canvas == null) {
         display = Display.getDisplay(this);
         this.canvas = new StageCanvas(this);
         display.setCurrent(this.canvas);
         // canvas.startApp runs on its own thread so that this lifecycle call returns at once.
         new Thread() {
            public void run() {
               Main.this.canvas.startApp(Main.this);
            }
         }.start();
      }
   }

   public void pauseApp() {
   }

   public void destroyApp(boolean unconditional) {
      this.canvas.stopTicker();
   }

   /**
    * Hands over what PromoText.select named: 1 the helper 210, 2 a continue with 2 lives.
    */
   public void openBuy(int text) {
      if (PromoText.kind == 1) {
         this.canvas.playerState[0] = this.canvas.playerX - 32;
         this.canvas.playerState[1] = this.canvas.playerY;
         this.canvas.playerState[2] = 210;
         this.canvas.playerState[3] = 0;
      } else if (PromoText.kind == 2) {
         this.canvas.lives = 2;
         this.canvas.waiting = false;
      }
      this.openCharge(text);
   }

   public void openCharge(int text) {
      display.setCurrent(new Alert(null, Messages.texts[text], null, AlertType.INFO), this.canvas);
   }
}
