/*
 * Plays the game end to end through Emulator, one job per test, in name order on a single MIDlet.
 * The tests share state: Emulator.item must match the title selection when each test begins, j04
 * compares against the helpPage that j03 recorded, and Wallet points carry over unless a test sets
 * them. Purchases are steered with setPaid, which each test puts back to false after the 成功！
 * alert.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import java.util.Arrays;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The jobs of ../shared/JOBS.md, played in order through the running MIDlet; each test starts and
 * ends on the title. The exit comes last, since it ends the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageCanvasJobsTest {
   /**
    * Set by j03, so j04 depends on running after it.
    */
   private static int[] helpPage;

   @BeforeClass
   public static void startMidlet() {
      start();
   }

   /**
    * The title's item label, below the title image.
    */
   private static int[] menuLabel() {
      return snapshot(0, 100, 128, 30);
   }

   /**
    * Opens the points screen from the title, which waits a second before it reads keys again.
    */
   private static void openPoints() {
      press(RIGHT_SOFT);
      arm();
      // The points screen is a Form, so its arrival is detected by its type.
      while (!(current() instanceof Form)) {
         tick();
      }
      sleep(1100);
   }

   /**
    * A line of the points screen.
    */
   private static String line(int index) {
      // Form.append of a String adds a StringItem, so get(0) is the points line and get(1) is the
      // coins line.
      return ((StringItem) ((Form) current()).get(index)).getText();
   }

   private static int[] page() {
      return snapshot(0, 0, 128, 120);
   }

   /**
    * Walks right until the first fruit of map 0 is eaten.
    */
   private static void eatFruit() {
      // The key is held down through access instead of press, so the player keeps walking until
      // the score reaches 100.
      access().keyPressed(RIGHT);
      arm();
      while (canvas.score < 100) {
         tick();
      }
      access().keyReleased(RIGHT);
   }

   /**
    * Drops the player into map 0's first hole and waits for the life to go.
    */
   private static void fall() {
      int lives = canvas.lives;
      teleport(420);
      arm();
      while (canvas.lives == lives) {
         tick();
      }
   }

   /**
    * Falls until no life is left, which brings the continue prompt.
    */
   private static void loseAllLives() {
      fall();
      // The loop runs until lives drops below 0, which is when the continue prompt appears.
      while (canvas.lives >= 0) {
         nextLife();
         fall();
      }
      waitLabels("是", "否");
   }

   private static void nextLife() {
      arm();
      // Waiting for the empty left soft key first makes sure the pause between lives has begun
      // before waitPlaying looks for 暂停.
      while (canvas.leftCommand != null) {
         tick();
      }
      waitPlaying();
   }

   private static void cheat() {
      // "*56#" clears the round, which ends on the result screen with only 确定.
      keys("*56#");
      waitLabels("确定", null);
   }

   @Test
   public void j01StartShowsTitleWithImages() {
      // Image slot 222 and sprite slot 20 are filled once the title is up.
      assertTrue(canvas.imageIndex[222] >= 0 && canvas.spriteIndex[20] >= 0);
      int[] first = menuLabel();
      press(RIGHT);
      assertFalse(Arrays.equals(first, menuLabel()));
      press(LEFT);
      assertArrayEquals(first, menuLabel());
   }

   @Test
   public void j02TitleMenuCyclesBothWaysAndOpensTheItem() {
      int[] first = menuLabel();
      // From item 0, this takes four right presses to reach the last item.
      select(4);
      int[] last = menuLabel();
      press(RIGHT);
      assertArrayEquals(first, menuLabel());
      press(LEFT);
      assertArrayEquals(last, menuLabel());
      // The two presses above went right and then left without updating item, so it is set to 4 to
      // match the screen.
      item = 4;
      press(FIRE);
      // Fire on 退出 asks first, and LEFT_SOFT, which is 否, keeps the MIDlet running.
      waitLabels("是", "否");
      press(LEFT_SOFT);
      waitLabels("确定", "退出");
   }

   @Test
   public void j03HelpScrollsAndReturns() {
      // From item 4, this wraps through 0 and 1 to 2.
      select(2);
      press(FIRE);
      waitLabels("确定", null);
      helpPage = page();
      press(DOWN);
      assertFalse(Arrays.equals(helpPage, page()));
      press(UP);
      assertArrayEquals(helpPage, page());
      int[] last;
      // Presses DOWN until the page stops changing, which means it is the last page.
      do {
         last = page();
         press(DOWN);
      } while (!Arrays.equals(last, page()));
      // The last page's bottom row is the help's last line, as drawn on the page's background.
      int height = canvas.fontHeight + 2;
      // For example, fontHeight 12 and menuBarHeight 16 give height 14, (149 − 16 − 26) / 14 = 7
      // rows, and bottom = 14 + 98 − 2 = 110.
      int bottom = 14 + (149 - canvas.menuBarHeight - 26) / height * height - 2;
      Image line = Image.createImage(122, height);
      Graphics g = line.getGraphics();
      g.setColor(0xffd700);
      g.fillRect(0, 0, 122, height);
      g.setColor(0);
      g.setFont(canvas.font);
      // The expected row is drawn in black on 0xffd700 in the canvas font, and it must match the
      // screen pixel for pixel.
      g.drawString("换选择.", 3, height, Graphics.LEFT | Graphics.BOTTOM);
      int[] expected = new int[122 * height];
      line.getRGB(expected, 0, 122, 0, 0, 122, height);
      assertArrayEquals(expected, snapshot(3, bottom - height, 122, height));
      press(RIGHT_SOFT);
      waitLabels("确定", "退出");
   }

   @Test
   public void j04AboutShowsContactAndReturns() {
      select(3);
      press(RIGHT_SOFT);
      waitLabels("确定", null);
      int[] about = page();
      assertFalse(Arrays.equals(helpPage, about));
      // DOWN leaves the about page unchanged because it fits on one screen.
      press(DOWN);
      assertArrayEquals(about, page());
      press(RIGHT_SOFT);
      waitLabels("确定", "退出");
   }

   @Test
   public void j05RoundIsPlayedToTheResultAndPaysTheWallet() {
      play();
      int start = canvas.playerX;
      eatFruit();
      assertEquals(100, canvas.score);
      assertTrue(canvas.playerX > start);
      int ground = canvas.playerY;
      // A smaller playerY is higher up, so the jump shows as a Y below ground; the second loop
      // waits for the landing.
      access().keyPressed(UP);
      arm();
      while (canvas.playerY >= ground) {
         tick();
      }
      access().keyReleased(UP);
      while (canvas.playerY != ground) {
         tick();
      }
      // The promo line scrolls through the bottom bar, then starts over.
      while (PromoText.offset < 60) {
         tick();
      }
      int[] bar = snapshot(25, 120, 80, 12);
      // 0xFFFFFFFF is the white in which the promo line is drawn.
      assertTrue(Arrays.toString(bar).contains(String.valueOf(0xFFFFFFFF)));
      while (PromoText.scrolling) {
         tick();
      }
      // x 2016 reaches the end of the round, which brings up the result screen.
      teleport(2016);
      waitLabels("确定", null);
      assertFalse(StageCanvas.inGame);
      int score = canvas.score;
      assertTrue(score > 100);
      int points = Wallet.getPoints();
      press(RIGHT_SOFT);
      waitPlaying();
      // For example, a score of 1540 adds 1540 / 140 = 11 points, capped at 5000.
      assertEquals(Math.min(5000, points + score / 140), Wallet.getPoints());
      assertEquals(score, canvas.highScore);
      quit();
   }

   @Test
   public void j06FallsCostLivesUntilTheContinuePrompt() throws Exception {
      play();
      eatFruit();
      int lives = canvas.lives;
      fall();
      assertEquals(lives - 1, canvas.lives);
      nextLife();
      // A new life starts at x 32.
      assertEquals(32, canvas.playerX);
      loseAllLives();
      // 是 on the continue prompt opens the purchase confirm; its 确定 charges, and when unpaid the
      // charge fails and the round goes to the result screen.
      press(RIGHT_SOFT);
      waitLabels("确定", "返回");
      press(RIGHT_SOFT);
      alert("失败!");
      waitLabels("确定", null);
      press(RIGHT_SOFT);
      waitLabels("确定", "退出");
      assertTrue(canvas.highScore >= 100);

      play();
      loseAllLives();
      // When paid, the continue succeeds and lives reads 2, the value Main.openBuy gives a bought
      // continue.
      setPaid(true);
      press(RIGHT_SOFT);
      waitLabels("确定", "返回");
      press(RIGHT_SOFT);
      alert("成功！");
      setPaid(false);
      assertEquals(2, canvas.lives);
      nextLife();
      loseAllLives();
      // 否 declines the continue and goes to the result screen.
      press(LEFT_SOFT);
      waitLabels("确定", null);
      press(RIGHT_SOFT);
      waitLabels("确定", "退出");
      // The game is back on its first title item.
      item = 0;
   }

   @Test
   public void j07PauseStopsPlayUntilResumed() {
      play();
      press(LEFT_SOFT);
      waitLabels(null, "继续");
      assertTrue(canvas.paused);
      int x = canvas.playerX;
      // 300 ms spans several frames, so a running game would have moved the player.
      hold(RIGHT, 300);
      assertEquals(x, canvas.playerX);
      press(LEFT_SOFT);
      waitPlaying();
      hold(RIGHT, 300);
      assertTrue(canvas.playerX > x);
      quit();
   }

   @Test
   public void j08MenuAsksBeforeReturningToTitle() {
      play();
      press(RIGHT_SOFT);
      waitLabels("是", "否");
      press(LEFT_SOFT);
      waitLabels("菜单", "暂停");
      assertTrue(StageCanvas.inGame);
      quit();
   }

   @Test
   public void j09TrialEndAsksToBuyAndKeepsTheBoughtState() throws Exception {
      play();
      // Clearing round one leads into the next round, where the trial end asks to buy soon after
      // play starts.
      cheat();
      press(RIGHT_SOFT);
      waitPlaying();
      waitLabels("确定", "返回");
      press(RIGHT_SOFT);
      alert("失败!");
      assertFalse(canvas.purchased);
      // A refused purchase leaves a paused screen, and 继续 asks again.
      waitLabels(null, "继续");
      press(LEFT_SOFT);
      waitLabels("确定", "返回");
      setPaid(true);
      press(RIGHT_SOFT);
      alert("成功！");
      setPaid(false);
      assertTrue(canvas.purchased);
      // A new StageCanvas also reads as purchased, so the bought state outlives the canvas that
      // bought it.
      assertTrue(spare().purchased);
      waitLabels(null, "继续");
      press(LEFT_SOFT);
      waitPlaying();
      quit();
   }

   @Test
   public void j10PoundBuysTheInvincibleHelper() throws Exception {
      play();
      // '#' in play buys the helper that the promo line offers.
      press('#');
      waitLabels("确定", "返回");
      press(RIGHT_SOFT);
      alert("失败!");
      assertEquals(0, canvas.playerState[2]);
      waitLabels(null, "继续");
      press(LEFT_SOFT);
      waitPlaying();
      setPaid(true);
      press('#');
      waitLabels("确定", "返回");
      press(RIGHT_SOFT);
      alert("成功！");
      setPaid(false);
      assertEquals(210, canvas.playerState[2]);
      waitLabels(null, "继续");
      press(LEFT_SOFT);
      waitPlaying();
      // Map 0's walker comes at the player and bursts on the helper, for its 100 points.
      int lives = canvas.lives;
      // x 560 puts the player in the walker's path.
      teleport(560);
      arm();
      while (canvas.score < 100) {
         tick();
      }
      // The extra second lets any hit on the player show up in lives.
      sleep(1000);
      assertEquals(lives, canvas.lives);
      quit();
   }

   @Test
   public void j11PointsScreenUploadsThroughTheBilling() throws Exception {
      Wallet.setPoints(0);
      // From the title's first item, this is one press to the right.
      select(1);
      openPoints();
      assertEquals(Messages.texts[10] + "0\n", line(0));
      command(Main.scene.upload);
      alert(Messages.texts[15]);
      command(Main.scene.menu);
      waitLabels("确定", "退出");

      Wallet.setPoints(70);
      // openPoints again uses item 1, which the return to the title left selected.
      openPoints();
      assertEquals(Messages.texts[10] + "70\n", line(0));
      // Coins equal points at the default rate of 1.
      assertEquals(Messages.texts[21] + "70\n", line(1));
      command(Main.scene.upload);
      waitTitle(Messages.texts[18]);
      command(Main.scene.send);
      alert(Messages.texts[13]);
      assertEquals(70, Wallet.getPoints());
      command(Main.scene.upload);
      waitTitle(Messages.texts[18]);
      setPaid(true);
      command(Main.scene.send);
      alert(Messages.texts[12]);
      setPaid(false);
      assertEquals(0, Wallet.getPoints());
      assertEquals("0", ScoreStore.readScore(Wallet.STORE));
      command(Main.scene.menu);
      waitLabels("确定", "退出");
   }

   @Test
   public void j13LaterRoundsEndInTheBossAllClearAndRandomLevels() {
      play();
      for (int loop = 0; loop < 8; loop++) {
         // In the fourth round, the player is left to lose a life before the code clears the
         // round.
         if (loop == 3) {
            // The boss round scrolls on by itself near its end: the hero slides left on screen.
            teleport(1952);
            int x = -1;
            while (x < 0) {
               x = heroX();
            }
            while (heroX() >= x) {
               tick();
            }
            int lives = canvas.lives;
            while (canvas.lives == lives) {
               tick();
            }
            nextLife();
         }
         cheat();
         // After the eighth clear, the result screen first asks 是 or 否, and 是 leads to a further
         // 确定 screen.
         if (loop == 7) {
            press(RIGHT_SOFT);
            waitLabels("是", "否");
            press(RIGHT_SOFT);
            waitLabels("确定", null);
         }
         press(RIGHT_SOFT);
         waitPlaying();
      }
      int x = canvas.playerX;
      // The round after the all clear still responds to the right key.
      hold(RIGHT, 300);
      assertTrue(canvas.playerX > x);
      quit();
   }

   @Test
   public void j14CheatCodeClearsTheRound() {
      play();
      cheat();
      // The code ends the round with the player still near the start and the score raised.
      assertTrue(canvas.playerX < 100);
      assertTrue(canvas.score > 0);
      press(RIGHT_SOFT);
      waitPlaying();
      quit();
   }

   @Test
   public void j15SecretCodeShowsTheGreeting() {
      play();
      keys("19770815");
      waitLabels("返回", null);
      // The greeting pauses play, and 返回 leads to the paused screen.
      assertTrue(canvas.paused);
      press(RIGHT_SOFT);
      waitLabels(null, "继续");
      press(LEFT_SOFT);
      waitPlaying();
      quit();
   }

   @Test
   public void j16TitleSequenceSetsTheLobbedShotsFlag() {
      assertFalse(canvas.lobbedShots);
      // Each 2486 includes a left press (4) and a right press (6), so the title selection and item
      // end where they began.
      keys("2486248624862486");
      assertTrue(canvas.lobbedShots);
   }

   @Test
   public void j99ExitAsksForUploadOverFiveThousandThenExits() {
      Wallet.setPoints(5000);
      press(LEFT_SOFT);
      waitLabels("是", "否");
      press(RIGHT_SOFT);
      // At 5000 points, exit stops for finishScene: the upload alert first, then the points
      // screen.
      alert(Messages.texts[24]);
      assertEquals(Messages.texts[10] + "5000\n", line(0));
      command(Main.scene.menu);
      waitLabels("确定", "退出");

      Wallet.setPoints(0);
      select(4);
      press(FIRE);
      waitLabels("是", "否");
      press(RIGHT_SOFT);
      arm();
      // Waits for one pixel of the screen the game draws after the exit is confirmed at 0 points,
      // before the title returns.
      while (pixel(2, 100) != 0xFF330099) {
         tick();
      }
      waitLabels("确定", "退出");
      // The key is pressed without a release, and the wait ends when MicroEmulator drops the
      // MIDlet's context.
      access().keyPressed(LEFT_SOFT);
      arm();
      while (MIDletBridge.getMIDletContext(canvas.midlet) != null) {
         tick();
      }
      assertTrue(canvas.stopped);
   }
}
