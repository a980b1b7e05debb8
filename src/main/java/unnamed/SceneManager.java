/*
 * Builds the points Form and its upload confirm Form, and answers the commands of both in one
 * listener. Every return to the points screen builds a new Form, so points and coins are read
 * fresh from Wallet. The static entry points go through Main.scene, which must be set before they
 * are called. An upload leaves the listener on a new thread and ends in an Alert that falls back
 * to the points screen.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * The points screen (积分换奖): the unsent points and coins, their upload, the website and the
 * way back to the game's title.
 */
public class SceneManager implements CommandListener {
   private final Display display;
   private final Wallet wallet;
   private final StageCanvas canvas;
   public final Command upload = new Command(Messages.texts[3], Command.SCREEN, 1);
   public final Command website = new Command(Messages.texts[26], Command.SCREEN, 2);
   public final Command menu = new Command(Messages.texts[23], Command.BACK, 3);
   public final Command send = new Command(Messages.texts[9], Command.OK, 1);
   public final Command back = new Command(Messages.texts[2], Command.BACK, 2);

   public SceneManager(Display display, Wallet wallet, StageCanvas canvas) {
      this.display = display;
      this.wallet = wallet;
      this.canvas = canvas;
   }

   public static void resetScene() {
      Main.scene.display.setCurrent(Main.scene.pointsForm());
   }

   /**
    * Asks for an upload (over 5000), then shows the points screen.
    */
   public static void finishScene() {
      Main.scene.alert(Messages.texts[24]);
   }

   private Form pointsForm() {
      Form form = new Form(Messages.texts[7]);
      form.append(Messages.texts[10] + Wallet.getPoints() + "\n");
      form.append(Messages.texts[21] + Wallet.getCoins() + "\n");
      form.append(Messages.texts[11]);
      form.append(Messages.texts[25]);
      form.addCommand(this.upload);
      form.addCommand(this.website);
      form.addCommand(this.menu);
      form.setCommandListener(this);
      return form;
   }

   private void alert(String text) {
      // Because the Form is built only when the Alert is shown, after a good upload it reads 0
      // points instead of the 70 that were there before.
      this.display.setCurrent(new Alert(null, text, null, AlertType.INFO), this.pointsForm());
   }

   public void commandAction(Command command, Displayable displayable) {
      if (command == this.upload) {
         // With no points there is nothing to send, so no confirm screen appears.
         if (Wallet.getPoints() == 0) {
            this.alert(Messages.texts[15]);
         } else {
            Form confirm = new Form(Messages.texts[18]);
            // The fee is Wallet's yuan per upload, 1 unless configure changed it.
            confirm.append(Messages.texts[17] + Wallet.getFee() + Messages.texts[28]);
            confirm.addCommand(this.send);
            confirm.addCommand(this.back);
            confirm.setCommandListener(this);
            this.display.setCurrent(confirm);
         }
      } else if (command == this.send) {
         // Wallet.upload makes the charge call, and running it here keeps commandAction from
         // waiting on it.
         new Thread() {
            public void run() {
               SceneManager.this.alert(Wallet.upload() ? Messages.texts[12] : Messages.texts[13]);
            }
         }.start();
      } else if (command == this.back) {
         this.display.setCurrent(this.pointsForm());
      } else if (command == this.website) {
         try {
            // platformRequest can throw, for example when the platform cannot open the address;
            // any exception is shown as text 27.
            this.canvas.midlet.platformRequest("http://" + Messages.texts[20]);
         } catch (Exception e) {
            this.alert(Messages.texts[27]);
         }
      } else if (command == this.menu) {
         this.display.setCurrent(this.canvas);
      }
   }
}
