/*
 * Runs the MIDlet in MicroEmulator's headless host on a background thread and drives it through
 * the emulator's DisplayAccess. Keys go in as press and release pairs, and commands go in as
 * command actions. The game's fields and back buffer are read directly. Every waiting loop calls
 * arm and then tick, so each wait gets its own 30 seconds. The static canvas and item are shared
 * by all tests of a run.
 */
package unnamed;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.cv.sms.SmsFeeApi;

/**
 * Starts the MIDlet once per test run in MicroEmulator's headless host and drives it with keys and
 * commands through the emulator's display. Every wait fails after 30 seconds.
 */
public class Emulator {
   public static final int RIGHT_SOFT = -22;
   public static final int LEFT_SOFT = -21;
   /**
    * Digit keys use their character codes: '2' is 50, '4' is 52, '5' is 53, '6' is 54 and '8' is
    * 56.
    */
   public static final int UP = 50;
   public static final int LEFT = 52;
   public static final int FIRE = 53;
   public static final int RIGHT = 54;
   public static final int DOWN = 56;
   public static StageCanvas canvas;
   /**
    * The title item the game shows: 0 开始 to 4 退出, followed from the keys sent.
    */
   public static int item;
   private static long deadline;

   public static StageCanvas start() {
      if (canvas == null) {
         new Thread() {
            public void run() {
               // Headless.main runs the emulator, so it gets its own thread while start polls
               // Main.display.
               Headless.main(new String[] {"--appclassloader", "system", "unnamed.Main"});
            }
         }.start();
         arm();
         while (Main.display == null || !(Main.display.getCurrent() instanceof StageCanvas)) {
            tick();
         }
         canvas = (StageCanvas) Main.display.getCurrent();
         // The title is ready once its soft keys read 确定 and 退出.
         waitLabels("确定", "退出");
         sleep(1000);
      }
      return canvas;
   }

   public static void arm() {
      deadline = System.currentTimeMillis() + 30000;
   }

   /**
    * One 10 ms wait of a polling loop.
    */
   public static void tick() {
      if (System.currentTimeMillis() > deadline) {
         throw new AssertionError("timed out");
      }
      sleep(10);
   }

   public static void sleep(int millis) {
      try {
         Thread.sleep(millis);
      } catch (InterruptedException e) {
         throw new RuntimeException(e);
      }
   }

   public static DisplayAccess access() {
      return MIDletBridge.getMIDletAccess(canvas.midlet).getDisplayAccess();
   }

   /**
    * Holds a key long enough for the slowest menu poll (about 120 ms), then releases it.
    */
   public static void press(int key) {
      hold(key, 150);
   }

   public static void hold(int key, int millis) {
      arm();
      access().keyPressed(key);
      sleep(millis);
      access().keyReleased(key);
      // The 40 ms after the release keeps one press apart from the next.
      sleep(40);
   }

   public static void keys(String digits) {
      for (int i = 0; i < digits.length(); i++) {
         // A character is its own key code, so "*56#" sends 42, 53, 54 and 35.
         press(digits.charAt(i));
      }
   }

   public static String label(Command command) {
      return command == null ? null : command.getLabel();
   }

   /**
    * Waits for a screen of the canvas by its soft-key labels, then lets it start polling keys.
    */
   public static void waitLabels(String right, String left) {
      arm();
      // A null label stands for no command on that soft key.
      while (!(Main.display.getCurrent() == canvas && same(right, label(canvas.rightCommand))
            && same(left, label(canvas.leftCommand)))) {
         tick();
      }
      sleep(100);
   }

   private static boolean same(String a, String b) {
      return a == null ? b == null : a.equals(b);
   }

   public static void command(Command command) {
      // Delivers the command to whatever screen is current, as choosing it on a soft key would.
      access().commandAction(command, Main.display.getCurrent());
   }

   /**
    * Waits for an Alert with the text and dismisses it as its Done key does.
    */
   public static void alert(String text) {
      arm();
      while (!(Main.display.getCurrent() instanceof Alert)) {
         tick();
      }
      Alert alert = (Alert) Main.display.getCurrent();
      if (!text.equals(alert.getString())) {
         throw new AssertionError("alert " + alert.getString() + ", expected " + text);
      }
      command(Alert.DISMISS_COMMAND);
      // Waits until the Alert has given way, so that the next wait does not see it.
      while (Main.display.getCurrent() == alert) {
         tick();
      }
   }

   public static Displayable current() {
      return Main.display.getCurrent();
   }

   public static void waitTitle(String title) {
      arm();
      while (current() == null || !title.equals(current().getTitle())) {
         tick();
      }
   }

   /**
    * Moves the title selection to the item, the way the right key does.
    */
   public static void select(int target) {
      // Only moves right, wrapping after item 4: going from 3 to 1 takes three presses, 3 to 4 to
      // 0 to 1.
      while (item != target) {
         press(RIGHT);
         item = (item + 1) % 5;
      }
   }

   /**
    * Starts a round from the title and waits until its frames run.
    */
   public static void play() {
      select(0);
      press(RIGHT_SOFT);
      waitPlaying();
   }

   public static void waitPlaying() {
      arm();
      while (!StageCanvas.inGame || !"暂停".equals(label(canvas.leftCommand))) {
         tick();
      }
   }

   /**
    * From play: 菜单, 是, then 确定 on the result screen, back to the title's first item.
    */
   public static void quit() {
      press(RIGHT_SOFT);
      waitLabels("是", "否");
      press(RIGHT_SOFT);
      waitLabels("确定", null);
      press(RIGHT_SOFT);
      waitLabels("确定", "退出");
      item = 0;
   }

   /**
    * Moves the player by writing playerX until the game keeps it.
    */
   public static void teleport(int x) {
      arm();
      // The loop ends as soon as playerX is at or past x, and it writes the value again while the
      // game sets it back.
      while (canvas.playerX < x) {
         canvas.playerX = x;
         tick();
      }
   }

   public static int[] snapshot(int x, int y, int width, int height) {
      int[] rgb = new int[width * height];
      // Reads ARGB pixels of the game's back buffer row by row, with width as the scan length, so
      // pixel (i, j) is at j * width + i.
      canvas.backBuffer.getRGB(rgb, 0, width, x, y, width, height);
      return rgb;
   }

   public static int pixel(int x, int y) {
      return snapshot(x, y, 1, 1)[0];
   }

   /**
    * The hero's left edge on screen, found by the colour of its standing frames; -1 when not shown.
    */
   public static int heroX() {
      int[] play = snapshot(0, 0, 128, 96);
      // Columns are scanned left to right, each from top to bottom, so the first column with a
      // matching pixel is the left edge.
      for (int x = 0; x < 128; x++) {
         for (int y = 0; y < 96; y++) {
            if (play[y * 128 + x] == 0xFF005AFF) {
               return x;
            }
         }
      }
      return -1;
   }

   /**
    * A second StageCanvas of the running MIDlet, for rules tested off the running game; Main keeps
    * the running game's wallet and points screen.
    */
   public static StageCanvas spare() {
      SceneManager scene = Main.scene;
      Wallet wallet = Main.wallet;
      // After this call, Main.scene and Main.wallet are the running game's objects again, whatever
      // the constructor set.
      StageCanvas stage = new StageCanvas(canvas.midlet);
      Main.scene = scene;
      Main.wallet = wallet;
      return stage;
   }

   public static void setPaid(boolean paid) throws Exception {
      // setBoolean with a null target works only on a static field; the tests set paid to true
      // where they expect a charge to report 成功！, and set it back to false afterwards.
      Field field = SmsFeeApi.class.getDeclaredField("paid");
      field.setAccessible(true);
      field.setBoolean(null, paid);
   }
}
