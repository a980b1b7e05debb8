/*
 * Draws into an off-screen 128x149 image that paint copies to the screen, and overlays a soft-key
 * label bar that can slide off the bottom on a timer. keyPressed and keyReleased map each key to a
 * game-action slot and a keypad slot. They keep per-slot press counts and set or clear bits in the
 * packed keyState mask through updateKeyState, which callers poll with takeKeyState. Presses also
 * advance two sequence matchers that set cheatUnlocked and infoRequested.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas {
   /**
    * The constructor and other methods use the literals 128 and 149 directly, so these fields
    * alone do not set the drawing size.
    */
   public final int screenWidth;
   public final int screenHeight;
   public final int leftSoftKeyCode;
   public final int rightSoftKeyCode;
   public Font font;
   public int fontHeight;
   public int menuBarHeight;
   public boolean timerEnabled;
   /**
    * Slot indices for keyPressCounts; mapKeyToSlot returns keyNoneAlt, keyUpAlt, keyDown, keyLeft,
    * keyRight and keyFire for game actions, and literals 6 to 19 for keypad keys.
    */
   public final int keyNone;
   public final int keyUp;
   public final int keyNoneAlt;
   public final int keyUpAlt;
   public final int keyDown;
   public final int keyLeft;
   public final int keyRight;
   public final int keyFire;
   public final int keyLeftAlt;
   public final int keyRightAlt;
   public final int keyFireAlt;
   public final int keyNine;
   public final int keyTen;
   public final int keyEleven;
   public final int keyStar;
   public final int keySoftLeftAlt;
   public final int keySoftRightAlt;
   public final int keyPound;
   public final int keyTwenty;
   public final int keyTwentyOne;
   public final int keyTwentyTwo;
   public final int keyZeroSlot;
   public final int keyOneSlot;
   public Command leftCommand;
   public Command rightCommand;
   /**
    * Packed key mask: bits 0 to 11 come from keypad codes, bits 16 to 20 from the left, up, right,
    * down and fire game actions, and bits 21 and 22 from the left and right soft keys.
    */
   public int keyState;
   /**
    * Twenty entries cover the highest slot index, 19, that mapKeyToSlot returns.
    */
   public int[] keyPressCounts;
   public boolean dirty;
   public Image backBuffer;
   /**
    * Time after which the menu bar starts sliding away; 0 means no slide is scheduled.
    */
   public long timerDeadline;
   /**
    * Number of ticks the slide takes; kept above zero because paintMenuBar divides by it.
    */
   public int timerSpan;
   public int timerTicks;
   public int leftLabelX;
   public int rightLabelOffset;
   public boolean cheatUnlocked;
   public boolean infoRequested;
   /**
    * Each history array is as long as its code, and historyIndex and codeIndex count how many
    * leading elements of cheatCode and secretCode have matched so far.
    */
   public int[] keyHistory;
   public int[] secretHistory;
   public int historyIndex;
   public int codeIndex;
   public int[] cheatCode;
   public int[] secretCode;
   public int lastKey;

   public GameCanvas() {
      this.screenWidth = 128;
      this.screenHeight = 149;
      this.leftSoftKeyCode = -22;
      this.rightSoftKeyCode = -21;
      this.font = Font.getFont(64, 0, 8);
      this.fontHeight = this.font.getHeight();
      this.menuBarHeight = this.fontHeight + 2;
      this.timerEnabled = false;
      this.keyNone = 0;
      this.keyUp = 1;
      this.keyNoneAlt = 0;
      this.keyUpAlt = 1;
      this.keyDown = 2;
      this.keyLeft = 3;
      this.keyRight = 4;
      this.keyFire = 5;
      this.keyLeftAlt = 6;
      this.keyRightAlt = 7;
      this.keyFireAlt = 8;
      this.keyNine = 9;
      this.keyTen = 10;
      this.keyEleven = 11;
      this.keyStar = 16;
      this.keySoftLeftAlt = 17;
      this.keySoftRightAlt = 18;
      this.keyPound = 19;
      this.keyTwenty = 20;
      this.keyTwentyOne = 21;
      this.keyTwentyTwo = 22;
      this.keyZeroSlot = 0;
      this.keyOneSlot = 1;
      this.leftCommand = null;
      this.rightCommand = null;
      this.keyPressCounts = new int[20];
      this.dirty = false;
      this.backBuffer = null;
      this.timerDeadline = 0L;
      this.timerSpan = 1;
      this.timerTicks = 0;
      this.leftLabelX = 2;
      this.rightLabelOffset = 2;
      this.cheatUnlocked = false;
      this.infoRequested = false;
      this.keyHistory = new int[4];
      this.secretHistory = new int[8];
      this.historyIndex = 0;
      this.codeIndex = 0;
      this.cheatCode = new int[]{42, 53, 54, 35};
      this.secretCode = new int[]{49, 57, 55, 55, 48, 56, 49, 53};
      this.lastKey = 0;
      // Full-screen mode hides the platform's command area, so the soft-key labels are drawn by
      // paintMenuBar.
      this.setFullScreenMode(true);
      if (this.backBuffer == null) {
         this.backBuffer = Image.createImage(128, 149);
      }

   }

   /**
    * Position 0 sets the left label and 1 the right; other positions are ignored and null removes
    * the label. A new Command is made, and the slide timer restarted when enabled, only when the
    * label text changes, so repeating the same text every frame does not reset the slide.
    */
   public void setSoftKeyLabel(int position, String label) {
      if (position == 0) {
         if (label == null) {
            this.leftCommand = null;
         } else if (this.leftCommand == null) {
            this.leftCommand = new Command(label, 1, 1);
            if (this.timerEnabled) {
               // Schedules the bar to start sliding 5000 ms from now over 14 ticks.
               this.startTimer(5000L, 14);
            }
         } else if (!this.leftCommand.getLabel().equals(label)) {
            this.leftCommand = new Command(label, 1, 1);
            if (this.timerEnabled) {
               this.startTimer(5000L, 14);
            }
         }
      } else if (position == 1) {
         if (label == null) {
            this.rightCommand = null;
         } else if (this.rightCommand == null) {
            this.rightCommand = new Command(label, 1, 2);
            if (this.timerEnabled) {
               this.startTimer(5000L, 14);
            }
         } else if (!this.rightCommand.getLabel().equals(label)) {
            this.rightCommand = new Command(label, 1, 2);
            if (this.timerEnabled) {
               this.startTimer(5000L, 14);
            }
         }
      }

   }

   /**
    * Clearing the deadline cancels any pending slide, and with ticks at 0 the bar is shown in full
    * again.
    */
   public void setTimerEnabled(boolean enabled) {
      this.timerEnabled = enabled;
      this.timerDeadline = 0L;
      this.timerSpan = 1;
      this.timerTicks = 0;
   }

   // Returns the current key bits; the soft-key bits are cleared once read.
   public int takeKeyState() {
      try {
         // The value is captured before clearing, so a held soft key is reported by one call and
         // then reads as released until it is pressed again.
         int result = this.keyState;
         if ((this.keyState & 2097152) != 0) {
            this.keyState &= -2097153;
         }

         if ((this.keyState & 4194304) != 0) {
            this.keyState &= -4194305;
         }

         return result;
      } catch (Exception e) {
         return 0;
      }
   }

   /**
    * If a key is still held when counts are cleared, its later release drops the count below zero;
    * keyReleased then clears the bit and resets the count to 0.
    */
   public void clearKeys() {
      this.keyState = 0;

      for(int index = 0; index < this.keyPressCounts.length; ++index) {
         this.keyPressCounts[index] = 0;
      }

   }

   /**
    * Creates the buffer on first use; getGraphics returns a new Graphics each call, so translation
    * and clip start at their defaults and only the font is set here.
    */
   public Graphics getBufferGraphics() {
      if (this.backBuffer == null) {
         this.backBuffer = Image.createImage(128, 149);
      }

      Graphics graphics = this.backBuffer.getGraphics();
      graphics.setFont(this.font);
      return graphics;
   }

   public void paint(Graphics graphics) {
      try {
         graphics.drawImage(this.backBuffer, 0, 0, 20);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Draws nothing when neither label is set; translation and clip are reset so the bar lands in
    * screen coordinates whatever state the caller left.
    */
   public void paintMenuBar(Graphics graphics) {
      if (this.leftCommand != null || this.rightCommand != null) {
         graphics.translate(0 - graphics.getTranslateX(), 0 - graphics.getTranslateY());
         graphics.setClip(0, 0, 128, 149);
         // After the deadline each call advances one tick, so the slide speed follows the frame
         // rate; once ticks exceed timerSpan the bar is no longer drawn.
         if (this.timerDeadline != 0L && System.currentTimeMillis() > this.timerDeadline) {
            ++this.timerTicks;
            if (this.timerTicks > this.timerSpan) {
               return;
            }
         }

         // With menuBarHeight 12 and timerSpan 14: tick 0 gives y 137, tick 7 gives 137 + 84 / 14
         // = 143, and tick 14 gives 149, just below the screen.
         int menuY = 149 - this.menuBarHeight + this.timerTicks * this.menuBarHeight / this.timerSpan;
         graphics.setColor(255, 255, 255);
         graphics.fillRect(0, menuY, 128, this.menuBarHeight);
         graphics.setColor(0, 0, 0);
         graphics.drawLine(0, menuY, 128, menuY);
         this.drawSoftKeyLabels(graphics, menuY);
      }

   }

   public void drawSoftKeyLabels(Graphics graphics, int menuY) {
      graphics.setColor(0, 0, 0);
      if (this.leftCommand != null) {
         graphics.drawString(this.leftCommand.getLabel(), this.leftLabelX, menuY + 2, 4 | 16);
      }

      if (this.rightCommand != null) {
         // Anchor RIGHT | TOP puts the label's right edge rightLabelOffset pixels in from the
         // screen edge.
         graphics.drawString(this.rightCommand.getLabel(), 128 - this.rightLabelOffset, menuY + 2, 8 | 16);
      }

   }

   /**
    * A duration of zero or less keeps the previous span, so the divisor in paintMenuBar stays
    * positive.
    */
   public void startTimer(long delayMillis, int duration) {
      this.timerDeadline = System.currentTimeMillis() + delayMillis;
      if (duration > 0) {
         this.timerSpan = duration;
      }

      this.timerTicks = 0;
   }

   public void keyPressed(int keyCode) {
      try {
         // Entering the cheatCode sequence sets cheatUnlocked.
         if (this.lastKey != keyCode) {
            // Only a key that differs from the previous press reaches here, so repeating a key
            // neither advances nor resets this match.
            this.lastKey = keyCode;
            this.keyHistory[this.historyIndex] = this.lastKey;
            if (this.keyHistory[this.historyIndex] == this.cheatCode[this.historyIndex]) {
               ++this.historyIndex;
               if (this.historyIndex >= this.cheatCode.length) {
                  this.cheatUnlocked = true;
                  this.historyIndex = 0;
               }
            } else {
               // On a mismatch the match restarts at 1 when this key is the first element of
               // cheatCode, so a wrong key that also begins the sequence is not lost.
               this.historyIndex = this.lastKey == this.cheatCode[0] ? 1 : 0;
            }
         }

         // Entering the secretCode sequence sets infoRequested; it repeats a digit, so every press
         // counts.
         this.secretHistory[this.codeIndex] = keyCode;
         if (this.secretHistory[this.codeIndex] == this.secretCode[this.codeIndex]) {
            ++this.codeIndex;
            if (this.codeIndex >= this.secretCode.length) {
               this.infoRequested = true;
               this.codeIndex = 0;
            }
         } else {
            // Same restart rule: a mismatching key equal to the first element of secretCode
            // already counts as one matched step.
            this.codeIndex = keyCode == this.secretCode[0] ? 1 : 0;
         }

         // Both mappings are applied, so a key can set a game-action bit and a digit bit at once.
         // Each slot counts its held keys for keyReleased; slot 0 holds every unmapped key, so it
         // keeps no count.
         ++this.keyPressCounts[this.mapKeyToSlot(this.lastKey, true)];
         ++this.keyPressCounts[this.mapKeyToSlot(this.lastKey, false)];
         this.keyPressCounts[0] = 0;
         this.updateKeyState(this.lastKey, true, false);
         this.updateKeyState(this.lastKey, true, true);
      } catch (Exception e) {
      }

   }

   /**
    * A bit is cleared only when its slot's count reaches zero, so two keys sharing a game action
    * keep the bit set until both are released. Keys with no slot use slot 0, whose count drops to
    * -1 and is reset, so their bits clear at once.
    */
   public void keyReleased(int keyCode) {
      try {
         int actionSlot = this.mapKeyToSlot(keyCode, true);
         int digitSlot = this.mapKeyToSlot(keyCode, false);
         --this.keyPressCounts[actionSlot];
         --this.keyPressCounts[digitSlot];
         if (this.keyPressCounts[actionSlot] <= 0) {
            this.updateKeyState(keyCode, false, true);
            this.keyPressCounts[actionSlot] = 0;
         }

         if (this.keyPressCounts[digitSlot] <= 0) {
            this.updateKeyState(keyCode, false, false);
            this.keyPressCounts[digitSlot] = 0;
         }
      } catch (Exception e) {
      }

   }

   private void updateKeyState(int keyCode, boolean pressed, boolean checkGameAction) {
      // getGameAction lets arrow keys and any keypad keys the device assigns to actions set bits
      // 16 to 20; codes with no handled action fall to the soft-key checks.
      if (checkGameAction) {
         try {
            switch(this.getGameAction(keyCode)) {
            case 1:
               if (pressed) {
                  this.keyState |= 131072;
               } else {
                  this.keyState &= -131073;
               }

               return;
            case 2:
               if (pressed) {
                  this.keyState |= 65536;
               } else {
                  this.keyState &= -65537;
               }

               return;
            case 5:
               if (pressed) {
                  this.keyState |= 262144;
               } else {
                  this.keyState &= -262145;
               }

               return;
            case 6:
               if (pressed) {
                  this.keyState |= 524288;
               } else {
                  this.keyState &= -524289;
               }

               return;
            case 8:
               if (pressed) {
                  this.keyState |= 1048576;
               } else {
                  this.keyState &= -1048577;
               }

               return;
            default:
               if (keyCode == this.leftSoftKeyCode) {
                  if (pressed) {
                     this.keyState |= 2097152;
                  } else {
                     this.keyState &= -2097153;
                  }
               } else if (keyCode == this.rightSoftKeyCode) {
                  if (pressed) {
                     this.keyState |= 4194304;
                  } else {
                     this.keyState &= -4194305;
                  }
               }
            }
         } catch (Exception e) {
         }

      } else {
         // Raw keypad codes: 48 to 57 are the digits, 42 star and 35 pound. Keys 49 and 52 share
         // bit 16, keys 51 and 54 share bit 64, and while StageCanvas.inGame is set, 49 and 51
         // also drive bit 4 with key 50.
         switch(keyCode) {
         case -22:
            if (pressed) {
               this.keyState |= 2097152;
            } else {
               this.keyState &= -2097153;
            }
            break;
         case -21:
            if (pressed) {
               this.keyState |= 4194304;
            } else {
               this.keyState &= -4194305;
            }
            break;
         case 35:
            if (pressed) {
               this.keyState |= 2048;
            } else {
               this.keyState &= -2049;
            }
            break;
         case 42:
            if (pressed) {
               this.keyState |= 1024;
            } else {
               this.keyState &= -1025;
            }
            break;
         case 48:
            if (pressed) {
               this.keyState |= 1;
            } else {
               this.keyState &= -2;
            }
            break;
         case 49:
            if (pressed) {
               if (StageCanvas.inGame) {
                  this.keyState |= 4;
               }

               this.keyState |= 16;
            } else {
               if (StageCanvas.inGame) {
                  this.keyState &= -5;
               }

               this.keyState &= -17;
            }
            break;
         case 50:
            if (pressed) {
               this.keyState |= 4;
            } else {
               this.keyState &= -5;
            }
            break;
         case 51:
            if (pressed) {
               if (StageCanvas.inGame) {
                  this.keyState |= 4;
               }

               this.keyState |= 64;
            } else {
               if (StageCanvas.inGame) {
                  this.keyState &= -5;
               }

               this.keyState &= -65;
            }
            break;
         case 52:
            if (pressed) {
               this.keyState |= 16;
            } else {
               this.keyState &= -17;
            }
            break;
         case 53:
            if (pressed) {
               this.keyState |= 32;
            } else {
               this.keyState &= -33;
            }
            break;
         case 54:
            if (pressed) {
               this.keyState |= 64;
            } else {
               this.keyState &= -65;
            }
            break;
         case 55:
            if (pressed) {
               this.keyState |= 128;
            } else {
               this.keyState &= -129;
            }
            break;
         case 56:
            if (pressed) {
               this.keyState |= 256;
            } else {
               this.keyState &= -257;
            }
            break;
         case 57:
            if (pressed) {
               this.keyState |= 512;
            } else {
               this.keyState &= -513;
            }
         }

      }
   }

   /**
    * Game actions map to slots 0 to 5; keypad codes 48 to 57 map to 6 to 15, 42 to 16, and 11, 21,
    * 22 to 17, 18, 19. Any other code, including 35, returns 0.
    */
   private int mapKeyToSlot(int keyCode, boolean checkGameAction) {
      if (checkGameAction) {
         try {
            switch(this.getGameAction(keyCode)) {
            case 1:
               return this.keyUpAlt;
            case 2:
               return this.keyLeft;
            case 5:
               return this.keyRight;
            case 6:
               return this.keyDown;
            case 8:
               return this.keyFire;
            default:
               return this.keyNoneAlt;
            }
         } catch (Exception e) {
            // getGameAction throws IllegalArgumentException for an invalid key code; that case
            // also maps to slot 0.
            return this.keyNoneAlt;
         }
      } else {
         switch(keyCode) {
         case 11:
            return 17;
         case 21:
            return 18;
         case 22:
            return 19;
         case 42:
            return 16;
         case 48:
            return 6;
         case 49:
            return 7;
         case 50:
            return 8;
         case 51:
            return 9;
         case 52:
            return 10;
         case 53:
            return 11;
         case 54:
            return 12;
         case 55:
            return 13;
         case 56:
            return 14;
         case 57:
            return 15;
         default:
            return 0;
         }
      }
   }

   /**
    * Each component is masked to its low 8 bits; packRgb(255, 128, 0) gives 0xFF8000, that is
    * 16744448, and a component of 256 wraps to 0.
    */
   public static int packRgb(int red, int green, int blue) {
      return (red & 255) << 16 | (green & 255) << 8 | blue & 255;
   }
}
