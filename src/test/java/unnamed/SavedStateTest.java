/*
 * Checks that ScoreStore keeps only the last write, and that finishStage turns the score into
 * wallet points, saves them and clears the score.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * What the record stores keep: the one record of ScoreStore and the wallet's points.
 */
public class SavedStateTest {
   @BeforeClass
   public static void startMidlet() {
      Emulator.start();
   }

   @Test
   public void scoreStoreKeepsTheLastWrite() {
      ScoreStore.writeScore("123", "test");
      assertEquals("123", ScoreStore.readScore("test"));
      ScoreStore.writeScore("45", "test");
      assertEquals("45", ScoreStore.readScore("test"));
   }

   @Test
   public void roundPointsAddUpToTheCapAndSurviveARestart() {
      StageCanvas stage = Emulator.spare();
      Wallet.setPoints(10);
      // 1539 / 140 is 10 in integer division, so the 10 points become 20.
      stage.score = 1400 + 139;
      stage.finishStage();
      assertEquals(20, Wallet.getPoints());
      assertEquals(0, stage.score);
      new Wallet(stage.midlet);
      assertEquals(20, Wallet.getPoints());
      // 698600 / 140 is 4990, and 20 + 4990 = 5010 is clamped to 5000.
      stage.score = 140 * 4990;
      stage.finishStage();
      assertEquals(5000, Wallet.getPoints());
      // Points go back to 0 for the tests that follow.
      Wallet.setPoints(0);
   }
}
