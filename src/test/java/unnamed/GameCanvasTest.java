/*
 * Checks GameCanvas key handling away from the running game. Each key code sets one bit in
 * keyState while held, and takeKeyState consumes the soft-key bits. StageCanvas.readKeys turns the
 * bits into per-frame hold counts, and typed digit codes set flags.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The key bits the game reads, the hold counts built on them, and the two key codes.
 */
public class GameCanvasTest {
   @BeforeClass
   public static void startMidlet() {
      Emulator.start();
   }

   private static void type(GameCanvas keys, String digits) {
      for (int i = 0; i < digits.length(); i++) {
         keys.keyPressed(digits.charAt(i));
         keys.keyReleased(digits.charAt(i));
      }
   }

   @Test
   public void keysSetTheirBitsUntilReleased() {
      GameCanvas keys = new GameCanvas();
      keys.keyPressed(-1);
      // 131072 is 1 << 17, 32 is 1 << 5 and 2048 is 1 << 11; each release clears its bit, so
      // keyState ends at 0.
      assertEquals(131072, keys.keyState);
      keys.keyReleased(-1);
      keys.keyPressed(53);
      assertEquals(32, keys.keyState);
      keys.keyReleased(53);
      keys.keyPressed(35);
      assertEquals(2048, keys.keyState);
      keys.keyReleased(35);
      assertEquals(0, keys.keyState);
   }

   @Test
   public void softKeyBitsAreTakenOnce() {
      GameCanvas keys = new GameCanvas();
      keys.keyPressed(-22);
      // 2097152 is 1 << 21 and 4194304 is 1 << 22; the second take returns 0 because the first one
      // cleared the bit.
      assertEquals(2097152, keys.takeKeyState());
      assertEquals(0, keys.takeKeyState());
      keys.keyPressed(-21);
      assertEquals(4194304, keys.takeKeyState());
      assertEquals(0, keys.takeKeyState());
   }

   @Test
   public void readKeysCountsHoldsUpToFive() {
      StageCanvas stage = Emulator.spare();
      stage.keyPressed(56);
      assertEquals(1, stage.readKeys()[1]);
      assertEquals(2, stage.readKeys()[1]);
      // Without the cap, these five reads would take the count to 7.
      for (int i = 0; i < 5; i++) {
         stage.readKeys();
      }
      assertEquals(5, stage.readKeys()[1]);
      stage.keyReleased(56);
      assertEquals(0, stage.readKeys()[1]);
      stage.keyPressed(-22);
      // The soft key counts only once, since its bit is taken on the first read.
      assertEquals(1, stage.readKeys()[4]);
      assertEquals(0, stage.readKeys()[4]);
   }

   @Test
   public void codesCountOnlyWhenWhole() {
      GameCanvas keys = new GameCanvas();
      type(keys, "19773");
      // Typing "19773" and then "0815" sends 197730815, which holds no 19770815, so the code must
      // arrive as one unbroken run.
      type(keys, "0815");
      assertFalse(keys.infoRequested);
      type(keys, "19770815");
      assertTrue(keys.infoRequested);
      type(keys, "*5#");
      assertFalse(keys.cheatUnlocked);
      type(keys, "*56#");
      assertTrue(keys.cheatUnlocked);
   }
}
