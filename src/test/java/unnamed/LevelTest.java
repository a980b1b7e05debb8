/*
 * Tests StageCanvas.buildLevel and the extract methods on a spare canvas with hand-made data, so
 * the running game's level is left alone. buildLevel fills one tile per map column and four
 * heights per column, which is 132 tiles and 528 heights here.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * How a map becomes ground, heights and object lists.
 */
public class LevelTest {
   private static StageCanvas stage;

   @BeforeClass
   public static void startMidlet() {
      Emulator.start();
      stage = Emulator.spare();
   }

   @Test
   public void buildLevelMakesHolesAndSlopesAndFallsBackToTheBaseTile() {
      byte[] map = new byte[132];
      // Every column starts at map value 64; heights[39], in column 9, shows that this becomes
      // height 64.
      Arrays.fill(map, (byte) 64);
      map[10] = 0x70;
      map[11] = 0x70;
      map[20] = 48;
      byte[] bottoms = {1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0};
      stage.imageIndex = new int[274];
      // Only image slots 1 and 5 are filled, so any tile that needs another slot has no image of
      // its own.
      Arrays.fill(stage.imageIndex, -1);
      stage.imageIndex[1] = 1;
      stage.imageIndex[5] = 5;
      byte[] tiles = new byte[132];
      byte[] heights = new byte[528];
      stage.buildLevel(null, tiles, heights, map, bottoms);
      // Tile 2, the plain ground of base 1, has no image.
      assertEquals(1, tiles[2]);
      // Columns 10 and 11 at 0x70 become holes: they have no tile, and their heights, indices 40
      // to 47, are 127.
      assertEquals(-1, tiles[10]);
      assertEquals(-1, tiles[11]);
      for (int i = 40; i < 48; i++) {
         assertEquals(127, heights[i]);
      }
      assertEquals(64, heights[39]);
      // From column 20 at 48 the ground slopes down to 64.
      assertEquals(5, tiles[20]);
      // Index 80 is the first height of column 20; indices 86, 91 and 92 lie in columns 21, 22 and
      // 23.
      assertEquals(48, heights[80]);
      assertEquals(56, heights[86]);
      assertEquals(62, heights[91]);
      assertEquals(64, heights[92]);
   }

   @Test
   public void extractKeepsEachKindOfRecord() {
      int[] lines = {
         0, 40, 105, 0, 0, 0,
         16, 40, 110, 0, 0, 0,
         32, 40, 111, 2, 0, 0,
         48, 30, 1, 0, 0, 0,
         64, 30, 92, 0, 0, 0,
         80, 30, 93, 0, 0, 0,
         96, 64, 100, 0, -16, 0,
         112, 64, 104, 1, -8, 8,
         128, 64, 101, 0, 0, 0,
         144, 48, 113, 0, 0, 0,
         160, 48, 117, 0, 0, 0,
         176, 48, 115, 0, 0, 0,
         192, 48, 119, 0, 0, 0,
         208, 48, 169, 0, 0, 0,
         224, 48, 170, 0, 0, 0,
         240, 48, 112, 0, 0, 0};
      // Records are six ints each; fruits and items keep x, y and kind, and kinds 93, 112 and 170
      // land in no list at all.
      assertArrayEquals(new int[] {0, 40, 105, 16, 40, 110}, stage.extractFruits(lines));
      assertArrayEquals(new int[] {48, 30, 1, 64, 30, 92}, stage.extractItems(lines));
      // Movers grow to eight ints: 104 and 120 equal 112 − 8 and 112 + 8, and 48 and 64 equal 64 −
      // 16 and 64 + 0.
      assertArrayEquals(new int[] {96, 64, 100, 2, 48, 64, 0, 1, 112, 64, 104, 1, 104, 120, 0, 1,
            128, 64, 101, 0, 0, 0, 0, 0}, stage.extractMovers(lines));
      assertArrayEquals(new int[] {32, 40, 111, 2, 0, 0, 0, 0, 192, 48, 119, 0, 0, 0, 0, 0,
            208, 48, 169, 0, 0, 0, 0, 0}, stage.extractHazards(lines));
      // Coins keep x and y, with 0 in place of the kind.
      assertArrayEquals(new int[] {176, 48, 0}, stage.extractCoins(lines));
      assertArrayEquals(new int[] {144, 48, 113, 0, 160, 48, 117, 0}, stage.extractDoors(lines));
      stage.options = 35 | 0x100;
      assertArrayEquals(new int[] {144, 48, 113, 0}, stage.extractDoors(lines));
      stage.options = 35 | 0x200;
      assertArrayEquals(new int[] {160, 48, 117, 0}, stage.extractDoors(lines));
   }
}
