/*
 * Runs a small side-scrolling platform game on a 128 by 149 pixel canvas, together with its title
 * menu, help pages, loading bar and text-message purchase prompts. startApp loads the image
 * tables, starts the frame ticker thread and hands control to runGame, which loops forever between
 * the title menu and a chain of stages. Each stage is played by playStage and then scored by
 * showResult and finishStage. playStage works from arrays that buildLevel and the extract methods
 * derive from a map file, and advances one frame each time the ticker bumps frameTick. All drawing
 * goes to bufferGraphics and reaches the screen through refreshScreen, and every menu polls input
 * through readKeys, whose eight hold counters are shared by all callers.
 */
package unnamed;

import com.cv.sms.SmsFeeApi;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class StageCanvas extends GameCanvas {
	/**
	 * Result of the last purchase send: -1 while sending or after the user backs out, 0 once the
	 * owed sends have succeeded, 1 when a send throws. Callers of showMenu read it as soon as
	 * showMenu returns.
	 */
	public int sendStatus;
	/**
	 * Sends still owed by the background thread; sendSms counts it down and reports success when
	 * it reaches 0.
	 */
	public int sendCount = 1;
	/**
	 * Passed with smsCode to the midlet's SmsFeeApi and to SmsFeeApi.c; each prompt in playStage
	 * sets both before calling showMenu.
	 */
	public int smsType = 3;
	/**
	 * Price text built into the prompt lines; each prompt puts a fixed value here when the lookup
	 * result is the empty literal.
	 */
	public String feeText;
	public int level = 1;
	public String smsCode = "";
	public Main midlet;
	private int savedScore = 0;
	public Image bgImage = null;

	/**
	 * Lines shown by showExitMenu, laid out as one block whose left edge centres the widest line.
	 */
	private static final String[] footerLines = { "更多精彩游戏请",
			"访问星光游戏：", "wap.publisher.example", "WEB请访问：", "www.publisher.example" };

	public final int minX = 0;

	public final int minY = 0;

	public final int tileSize = 6;

	public final int scrollMin = 0;

	public final int scrollStep = 0;

	public final int frameDelay = 20;

	public final int frameRate = 1;

	private Graphics bufferGraphics;

	/**
	 * Rises from 0 to 32767 at index 8, returns to 0 at 16 and mirrors into negative values
	 * through index 31. Callers index it modulo 32 and divide to get pixel offsets, so dividing by
	 * 1365 gives at most 24 pixels each way.
	 */
	public int[] sineTable = { 0, 6392, 12539, 18204, 23170, 27245, 30273,
			32138, 32767, 32138, 30273, 27245, 23170, 18204, 12539, 6392, 0,
			-6392, -12539, -18204, -23170, -27245, -30273, -32138, -32767,
			-32138, -30273, -27245, -23170, -18204, -12539, -6392 };
	/**
	 * Checked at several points in playStage; while it is set, the frame loop shows the pause
	 * banner and waits for key slot 5.
	 */
	public boolean paused = false;
	/**
	 * Set by key slot 4 during play; on the next frame the return-to-menu question is shown.
	 */
	public boolean confirmMenu = false;
	/**
	 * Set when the player declines to continue after the last fixed stage; it ends runGame's stage
	 * chain and sends it back to the title.
	 */
	public boolean exitPending = false;
	/**
	 * Set by the second hidden title sequence or by beating the boss while nStage is 1, and
	 * cleared on each return to the title.
	 */
	public boolean lobbedShots = false;
	/**
	 * Set by the third hidden title sequence and by the same boss win as lobbedShots, and cleared
	 * on each return to the title.
	 */
	public boolean flagU = false;
	/**
	 * Gained from pickup 214. The player is pushed right, shots always fly right, and the first
	 * hit only costs a life point and ends the mode instead of killing.
	 */
	public boolean powerMode;
	public int lastAction = -1;

	public int highScore = 0;
	/**
	 * Highest stage index reached, capped at maxStage; the first hidden sequence plays its cue
	 * only while it is below maxStage.
	 */
	public int unlockedStage = 0;
	/**
	 * Index of the last fixed map file; stage indexes above it are built from random map pieces.
	 */
	public int maxStage = 7;
	/**
	 * Packed settings. The low 4 bits hold starting lives plus one, so 35 gives 2. Bits 4 and 5
	 * gate stopping sound and bit 5 gates resuming. Bits 8, 9 and 10 remove type 117 doors, remove
	 * type 113 and 114 doors, and block the throws of type 136.
	 */
	public int options = 35;
	/**
	 * Extra lives; losing a life with this already at 0 takes it below 0 and brings up the
	 * game-over prompt.
	 */
	public int lives;
	public int score;
	/**
	 * 0 means no shooting. Pickup 200 sets 1 and pickup 204 sets 2, and each lost life resets it
	 * to 0. Level 1 shots bounce off doors 113 and 114, level 2 shots break them.
	 */
	public int weaponLevel;
	public int difficulty = 2;
	public MIDlet app;

	/**
	 * Bit masks tested against takeKeyState; slot i of keyHold follows mask i.
	 */
	public int[] keyMasks = { 131076, 524544, 65552, 262208, 2097152,
			4194304, 1048608, 2048 };
	/**
	 * Per-slot hold counters: 0 while the key is up, 1 on the first read that sees it, then rising
	 * to 5 while held. Tests for == 1 catch fresh presses, and tests for > 0 catch holding.
	 */
	public int[] keyHold;
	/**
	 * Ends the inner key-wait loops. playStage also sets it true before play so the in-game soft
	 * key labels are drawn, and clears it after each frame's refresh.
	 */
	public boolean actionDone;
	/**
	 * Bumped by the ticker thread every frameDelay milliseconds; frame loops wait for it to
	 * change, so each frame runs at most once per tick.
	 */
	public int frameTick;
	public int scrollY = 0;

	/**
	 * Maps sprite ids 0 to 273 to slots of the sprites array, or to -1 for none; filled by
	 * loadImagesIndexed.
	 */
	public int[] imageIndex;
	/**
	 * Maps player frame ids 0 to 59 to slots of the tiles array, or to -1; filled by loadImages
	 * and read from spriteBase 20 in playStage.
	 */
	public int[] spriteIndex;
	/**
	 * True while playStage runs; refreshScreen uses it with paused to decide whether to set dirty
	 * after painting.
	 */
	public static boolean inGame = false;
	public Image titleImage = null;
	/**
	 * Ticker handshake: clearing active ends the ticker thread's loop, and the thread then sets
	 * stopped.
	 */
	public boolean active = true;
	public boolean stopped = false;
	public int resumeCue = 0;
	public boolean hidden = false;
	/**
	 * Gates the trial-end purchase prompt in playStage.
	 */
	public boolean soundOn = true;
	public boolean promoEnabled = true;
	/**
	 * While true, the follower's lifetime counter does not advance.
	 */
	public boolean showPromo;
	/**
	 * Controls the game-over prompt loop; set true at the start of each life.
	 */
	public boolean waiting = true;

	/**
	 * Frames counted in the trial round; the purchase prompt appears when it reaches 200.
	 */
	public int idleTicks;
	public int tipTimer;
	/**
	 * Record store wrapper; loadPurchase and savePurchase use record 1 of the "buy" store.
	 */
	public SaveStore db;
	public boolean purchased = false;
	/**
	 * Set when the player confirms returning to the menu; it ends the frame loop and makes
	 * playStage return false.
	 */
	public boolean quitStage = false;
	/**
	 * Follower state: x, y, sprite id (0 for none, 210 or 212) and a tick counter.
	 */
	public int[] playerState = new int[4];
	public int playerX;
	public int playerY;
	public String language = "cn";
	/**
	 * Counts drawLoading calls; the bar advances one step per five calls.
	 */
	public int loadProgress = 0;

	/**
	 * Builds the wallet from the midlet and the scene manager from the display, wallet and this
	 * canvas, so midlet must already be set, as the constructor does.
	 */
	public void initGame() {
		Main.wallet = new Wallet(midlet);
		Wallet.configure(1, 1);
		Main.scene = new SceneManager(Main.display, Main.wallet, this);
	}

	/**
	 * Run by the second title menu item: stores the wallet's coin count, then asks SceneManager to
	 * reset its scene.
	 */
	private void resetStage() {
		savedScore = Wallet.getCoins();
		SceneManager.resetScene();
	}

	/**
	 * Reads the wallet's points, writes back those points plus the amount given, then stores the
	 * coin count; finishStage passes the score divided by 140.
	 */
	private void addScore(int points) {
		savedScore = Wallet.getPoints();
		Wallet.setPoints(points + savedScore);
		savedScore = Wallet.getCoins();
	}

	/**
	 * Runs on the send thread. The midlet must implement SmsFeeApi; a failed cast or a throwing
	 * send is caught and sets sendStatus to 1. Each success lowers sendCount, and the status turns
	 * 0 once none remain.
	 */
	private void sendSms() {
		try {
			((SmsFeeApi) midlet).a(smsCode, smsType);
			sendCount--;
			if (sendCount <= 0) {
				sendStatus = 0;
			}
			sleep(10);
		} catch (Exception localException) {
			sendStatus = 1;
		}
	}

	/**
	 * Starts the send on a new thread and returns without waiting for it; showMenu polls
	 * sendStatus afterwards. With a count of 1, one successful send brings sendCount to 0 and
	 * sendStatus to 0.
	 */
	private void sendAndWait(int count) {
		// Marks the send pending before the thread starts, so a poll can never see a 0 left over
		// from an earlier send.
		sendStatus = -1;
		sendCount = count;
		new Thread() {
			public void run() {
				for (int i = 0; i < sendCount; i++) {
					StageCanvas.sendOnce(StageCanvas.this);
				}
			}
		}.start();

		System.out.println("send end");

		Main.display.setCurrent(this);
	}

	/**
	 * Shuts the midlet down: destroyApp(false) and then notifyDestroyed, which tells the platform
	 * the midlet has ended.
	 */
	private void exitGame() {
		midlet.destroyApp(false);
		midlet.notifyDestroyed();
	}

	/**
	 * Asks the platform to open a web address, then shuts down; each step has its own catch, so a
	 * failed request still exits.
	 */
	private void exitWithUrl() {
		try {
			midlet.platformRequest("http://wap.publisher.example");
		} catch (Exception localException) {
		}
		try {
			midlet.destroyApp(false);
			midlet.notifyDestroyed();
		} catch (Exception localException1) {
		}
	}

	/**
	 * Loops until the confirm key. Every caller passes bufferGraphics, so g and bufferGraphics are
	 * the same surface.
	 */
	private void showResult(Graphics g) {
		Font font = Font.getFont(0, 0, 8);
		g.setFont(font);
		while (true) {
			sleep(100);
			setOrigin(bufferGraphics, 0, 0);
			bufferGraphics.setColor(3342489);
			fillBox(bufferGraphics, 0, 0, 128, 149);
			bufferGraphics.setColor(16777215);
			// Rows start at y 34 and step 20; anchor 17 (HCENTER | TOP) centres the labels on x
			// 64.
			int i = 34;
			g.drawString("游戏积分:", 64, i, 17);
			i += 20;
			g.drawString("" + score, 54, i, 20);
			i += 20;
			g.drawString("星光积分:", 64, i, 17);
			i += 20;
			// Same 140 to 1 rate as finishStage, shown before finishStage zeroes score.
			g.drawString("" + score / 140, 54, i, 17);

			setSoftKeyLabel(1, "确定");
			setSoftKeyLabel(0, null);
			refreshScreen();
			// Returns on the first read of slot 4; the 100 ms sleep at the top of the loop paces
			// the redraws.
			if (readKeys()[4] == 1) {
				return;
			}
			sleep(20);
		}
	}

	/**
	 * Shows a centred block of texts until slot 4 or slot 5. Slot 4 starts res sends and then
	 * polls sendStatus until it leaves -1 or slot 5 is pressed. Slot 5 on its own sets sendStatus
	 * to -1, which callers treat as no purchase.
	 */
	private void showMenu(Graphics g, String[] texts, int res) {
		int _maxWidth = 0;
		Font font = Font.getFont(0, 0, 8);
		g.setFont(font);
		for (int i = 0; i < texts.length; i++) {
			if (_maxWidth < font.stringWidth(texts[i])) {
				_maxWidth = font.stringWidth(texts[i]);
			}
		}
		// Left edge shared by all lines, which centres the widest one on the 128-pixel width.
		int w = (128 - _maxWidth) / 2;
		while (true) {
			sleep(100);
			setOrigin(bufferGraphics, 0, 0);
			bufferGraphics.setColor(3342489);
			fillBox(bufferGraphics, 0, 0, 128, 149);
			bufferGraphics.setColor(16777215);
			// Each line takes the font height plus 1 pixel; the block is centred in 149 pixels and
			// then raised by 20. With 5 texts and a 12-pixel font, (149 - 65) / 2 - 20 gives a
			// first baseline of 22.
			int j = (149 - texts.length * (font.getHeight() + 1)) / 2;
			j -= 20;
			for (int i = 0; i < texts.length; i++) {
				g.drawString(texts[i], w, j, 20);
				j += font.getHeight() + 1;
			}
			setSoftKeyLabel(1, "确定");
			setSoftKeyLabel(0, "返回");
			refreshScreen();
			int[] flag = readKeys();
			if (flag[4] == 1) {
				sendAndWait(res);

				clearKeys();
				sleep(200);
				// wait until the send thread reports a result or the user backs out
				while (true) {
					flag = readKeys();

					// The wait screen is painted after refreshScreen, so each pass shows what the
					// previous pass drew.
					refreshScreen();

					bufferGraphics.setColor(3342489);
					fillBox(bufferGraphics, 0, 0, 128, 149);
					bufferGraphics.setColor(16777215);
					bufferGraphics.drawString("信息发送中", 64, 74, 17);
					// Keeps waiting only while the send is pending and slot 5 is not freshly
					// pressed; a slot 5 press leaves sendStatus at -1.
					if ((sendStatus < 0) && (flag[5] != 1)) {
						sleep(40);
					} else {
						break;
					}
				}
				break;
			}
			if (flag[5] == 1) {
				sendStatus = -1;
				break;
			}
			sleep(20);
		}
	}

	/**
	 * Shows footerLines. Slot 4 opens the web request and exits, and slot 5 exits directly; both
	 * end the midlet, so the break only matters if shutdown returns.
	 */
	private void showExitMenu(Graphics g) {
		int _maxWidth = 0;
		Font font = Font.getFont(0, 0, 8);
		g.setFont(font);
		for (int i = 0; i < footerLines.length; i++) {
			if (_maxWidth < font.stringWidth(footerLines[i])) {
				_maxWidth = font.stringWidth(footerLines[i]);
			}
		}
		int w = (128 - _maxWidth) / 2;
		while (true) {
			sleep(100);
			setOrigin(bufferGraphics, 0, 0);
			bufferGraphics.setColor(3342489);
			fillBox(bufferGraphics, 0, 0, 128, 149);
			bufferGraphics.setColor(16777215);
			int j = (149 - footerLines.length * (font.getHeight() + 1)) / 2;
			for (int i = 0; i < footerLines.length; i++) {
				g.drawString(footerLines[i], w, j, 20);
				j += font.getHeight() + 1;
			}
			setSoftKeyLabel(1, "确定");
			setSoftKeyLabel(0, "退出");
			refreshScreen();
			int[] flag = readKeys();
			if (flag[4] == 1) {
				exitWithUrl();
				break;
			}
			if (flag[5] == 1) {
				exitGame();
				break;
			}
			sleep(10);
		}
	}

	/**
	 * midlet is stored before initGame because the wallet is built from it. keyHold is sized from
	 * keyMasks so that readKeys covers every mask. The saved purchase is read last.
	 */
	public StageCanvas(Main midlet) {
		this.midlet = midlet;
		initGame();
		this.keyHold = new int[this.keyMasks.length];
		this.db = new SaveStore();
		loadPurchase();
	}

	/**
	 * Sets purchased when record 1 holds "1". Any other stored value is rewritten as "0"; when
	 * there is no record nothing is written and purchased stays false. Store errors leave the flag
	 * unchanged.
	 */
	private void loadPurchase() {
		try {
			db.open("buy");
			if (db.exists(1)) {
				if (db.read(1).equals("1")) {
					purchased = true;
				} else {
					db.write(1, "0");
					purchased = false;
				}
			}
			db.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Writes "1" to record 1 so that loadPurchase sets purchased on the next start; failures are
	 * ignored, and the purchase then lasts only for this run.
	 */
	private void savePurchase() {
		try {
			db.open("buy");
			db.write(1, "1");
			db.close();
		} catch (Exception localException) {
		}
	}

	/**
	 * Takes the current key bits and updates each slot's hold counter, capped at 5 so long holds
	 * cannot overflow it. Returns the keyHold array itself, so a later call changes what an
	 * earlier caller is holding.
	 */
	public int[] readKeys() {
		int k = takeKeyState();
		for (int i = 0; i < this.keyMasks.length; i++) {
			if ((k & this.keyMasks[i]) != 0) {
				if (++this.keyHold[i] > 5) {
					this.keyHold[i] = 5;
				}
			} else {
				this.keyHold[i] = 0;
			}
		}
		return this.keyHold;
	}

	/**
	 * Sleeps, then yields to other threads; an interruption is swallowed and callers never see it.
	 */
	public void sleep(int t) {
		try {
			Thread.sleep(t);
			Thread.yield();
		} catch (Exception localException) {
		}
	}

	/**
	 * Shows a scrollable box of helpLines when aboutFlag is true, or of contactLines otherwise,
	 * until slot 4 or slot 6. pages is the index of the first visible line; slot 0 steps it back
	 * and slot 1 forward, and each step leaves the inner loop so the box is redrawn.
	 */
	public void showHelp(boolean aboutFlag) {
		int pages = 0;
		int px = 10;

		int mx = 3; // 边距
		int my = 3; // 边距

		// Rows that fit: the screen height less the menu bar, both margins and the top and bottom
		// padding, divided by a line pitch of font height plus 2.
		int rows = (149 - menuBarHeight - my * 2 - px * 2)
				/ (fontHeight + 2);

		int vWidth = 128 - 2 * mx;
		int vHeight = px * 2 + (fontHeight + 2) * rows + 4;
		String[] vTexts;
		if (aboutFlag)
			vTexts = helpLines(); // 操作说明
		else
			vTexts = contactLines(); // 联系方式

		while (true) {
			setSoftKeyLabel(1, "确定");
			setSoftKeyLabel(0, null);
			setOrigin(bufferGraphics, 0, 0);
			// 画黑色边框
			bufferGraphics.setColor(0x000000);
			fillBox(bufferGraphics, mx - 2, my - 2, vWidth + 4, vHeight + 4);
			bufferGraphics.setColor(0xffffff);

			fillBox(bufferGraphics, mx - 1, my - 1, vWidth + 2, vHeight + 2);

			bufferGraphics.setColor(0xffd700);

			// 画背景
			fillBox(bufferGraphics, mx, my, vWidth, vHeight);

			bufferGraphics.setColor(0);
			for (int i = 0; i < rows; i++) {
				// The bound of length - 1 leaves out each array's last entry, which is an empty
				// string in both helpLines and contactLines.
				if (pages + i < vTexts.length - 1) {
					drawBlackText(bufferGraphics, vTexts[pages + i], mx + 3, my
							+ px + i * (fontHeight + 2) + 1 + fontHeight);
				}
			}

			// Three stacked lines of shrinking width form the up marker, shown when earlier lines
			// are scrolled away.
			if ((pages != 0) && (vTexts.length - 1 > rows)) {
				bufferGraphics.drawLine(128 / 2 - 2, my + px / 2 - 2,
						128 / 2 + 3, my + px / 2 - 2);
				bufferGraphics.drawLine(128 / 2 - 1, my + px / 2 - 3,
						128 / 2 + 2, my + px / 2 - 3);
				bufferGraphics.drawLine(128 / 2, my + px / 2 - 4,
						128 / 2 + 1, my + px / 2 - 4);
			}
			// Down marker, shown while pages is below its maximum of length - 1 - rows.
			if (pages < (vTexts.length - 1) - rows) {
				bufferGraphics.drawLine(128 / 2 - 2, my + vHeight - px / 2 + 2,
						128 / 2 + 3, my + vHeight - px / 2 + 2);
				bufferGraphics.drawLine(128 / 2 - 1, my + vHeight - px / 2 + 3,
						128 / 2 + 2, my + vHeight - px / 2 + 3);
				bufferGraphics.drawLine(128 / 2, my + vHeight - px / 2 + 4,
						128 / 2 + 1, my + vHeight - px / 2 + 4);
			}
			actionDone = false;
			refreshScreen();
			while (!actionDone) {
				int[] flag = readKeys();
				if (flag[0] == 1) {
					pages--;
					if (pages < 0) {
						pages = 0;
					}
					break;
				}
				if ((flag[1] == 1) && (vTexts.length > rows)) {
					pages++;
					if (pages > (vTexts.length - 1) - rows) {
						pages = (vTexts.length - 1) - rows;
					}
					break;
				}
				if (flag[4] == 1) {
					return;
				}
				if (flag[6] == 1) {
					return;
				}
				sleep(10);
			}
		}
	}

	/**
	 * Calls drawLoading eight times. Since drawLoading paints only on every fifth call, this
	 * paints once or twice and moves the bar on. Any error, out-of-memory included, is ignored,
	 * and a collection is requested afterwards.
	 */
	public void flushLoading() {
		try {
			for (int i = 0; i < 8; i++) {
				drawLoading();
			}
		} catch (Throwable localThrowable) {
		}
		System.gc();
	}

	/**
	 * playSound is an empty hook in this class; every call passes it a sound cue number.
	 */
	public void resumeGame() {
		playSound(this.resumeCue);
		this.hidden = false;
	}

	public void playSound(int cue) {
	}

	/**
	 * No body, like playSound; the try blocks around its calls catch anything an overriding
	 * version might throw.
	 */
	public void stopSound() {
	}

	/**
	 * Never returns normally. Each pass of the outer loop shows the title menu, then plays stages
	 * in order until one is lost or quit or the player declines to go on. theWantedLoop picks map
	 * file 0 to 7 directly and random pieces after that, and is split into stage (index / 4) and
	 * round (index % 4) for playStage.
	 */
	public void runGame(Image[] sprites, Image[] tiles) throws Throwable {
		mainLoop: while (true) {
			// Each return to the title starts a fresh run, so score, power mode and weapon are
			// reset here.
			score = 0;
			powerMode = false;
			weaponLevel = 0;
			playSound(7);

			int inTitleMenu = 1;
			// 标题画面的隐藏按键序列
			int[][] keySequences = { { 2, 2, 3, 3, 0, 0, 1, 1 },
					{ 0, 2, 1, 3, 0, 2, 1, 3, 0, 2, 1, 3, 0, 2, 1, 3 },
					{ 1, 1, 0, 1, 1, 0, 0, 1, 2, 3 } };
			// Progress through each hidden sequence, kept across redraws for as long as the title
			// menu stays up.
			int[] keyIndex = new int[3];
			flagU = false;
			lobbedShots = false;
			int selectedMenuItem = 0;
			while (inTitleMenu != 0) {
				setSoftKeyLabel(1, "确定");
				setSoftKeyLabel(0, "退出");
				bufferGraphics.setColor(3342489);
				fillBox(bufferGraphics, 0, 0, 128, 149);
				setOrigin(bufferGraphics, 0, this.scrollY);
				if (this.titleImage == null) {
					this.titleImage = Image.createImage("/t_cn.png");
				}
				this.drawSprite(bufferGraphics, this.titleImage, 64 - this.titleImage.getWidth()
						/ 2, 35);
				bufferGraphics.setColor(0);
				// Blanks the strip above the title picture and the lower area where the selected
				// menu item is drawn.
				fillBox(bufferGraphics, 0, -this.scrollY, 128, this.scrollY + 15);
				fillBox(bufferGraphics, 0, 96, 128, 53);

				// Centres the label plus the eight score digits: the label width, 56 pixels
				// between the first and last digit, and a 10-pixel gap.
				int hx = (128 - font.stringWidth("高分榜") - 56 - 10) / 2;

				this.drawWhiteText(bufferGraphics, "最高分", hx < 0 ? 0 : hx, 0
						+ this.fontHeight);
				hx += font.stringWidth("高分榜") + 10;

				// 绘制最高得分
				for (int i = 10000000; i > 0; i /= 10) {
					// Divisors run from 10,000,000 down to 1, printing eight digits with leading
					// zeros, so 1234 shows as 00001234.
					drawWhiteText(bufferGraphics, "" + (this.highScore / i % 10),
							hx, 1 + this.fontHeight);
					hx = hx + 8;
				}
				// Only the selected item is drawn; the arrows on either side are placed from the
				// width of the first item, whichever item is selected.
				switch (selectedMenuItem) {
				case 0:
					this.drawWhiteText(bufferGraphics, "开始",
							64 - font.stringWidth("开始") / 2, 100
									+ this.fontHeight + 5);
					break;
				case 1:
					this.drawWhiteText(bufferGraphics, "积分换奖",
							64 - font.stringWidth("积分换奖") / 2, 100
									+ this.fontHeight + 5);
					break;
				case 2:
					this.drawWhiteText(bufferGraphics, "帮助",
							64 - font.stringWidth("帮助") / 2, 100
									+ this.fontHeight + 5);
					break;
				case 3:
					this.drawWhiteText(bufferGraphics, "关于",
							64 - font.stringWidth("关于") / 2, 100
									+ this.fontHeight + 5);
					break;
				case 4:
					this.drawWhiteText(bufferGraphics, "退出",
							64 - font.stringWidth("退出") / 2, 100
									+ this.fontHeight + 5);
					break;
				default:
					break;
				}
				this.drawWhiteText(
						bufferGraphics,
						"＞",
						64
								- font.stringWidth("开始") / 2
								+ font.stringWidth("开始")
								+ 6 + 12, 100
								+ this.fontHeight + 5);
				this.drawWhiteText(
						bufferGraphics,
						"＜",
						64
								- font.stringWidth("开始") / 2
								- 6
								- font.stringWidth("＜") - 12, 100
								+ this.fontHeight + 5);

				this.actionDone = false;
				refreshScreen();
				clearKeys();
				while (!this.actionDone) {
					int[] flag = readKeys();
					for (int k = 0; k < 3; k++) {
						// A finished sequence is skipped from then on, so each can fire only once
						// per visit to the title.
						if (keySequences[k].length > keyIndex[k]) {
							for (int i = 0; i < flag.length; i++) {
								// Any other fresh press resets this sequence. The expected key is
								// then tested at the reset position, so the same press can start
								// the sequence again.
								if (flag[i] == 1 && i != keySequences[k][keyIndex[k]]) {
									keyIndex[k] = 0;
								}
							}
							if (flag[keySequences[k][keyIndex[k]]] == 1) {
								keyIndex[k]++;
								if (keySequences[k].length <= keyIndex[k]) {
									// Sequence 0 only plays the cue, and only while unlockedStage
									// is below maxStage; sequences 1 and 2 also set their flags.
									// Each completion ends the wait so the title redraws.
									if ((k == 0) && (unlockedStage < maxStage)) {
										playSound(12);
									}
									if (k == 1) {
										playSound(12);
										lobbedShots = true;
									}
									if (k == 2) {
										playSound(12);
										flagU = true;
									}
									actionDone = true;
								}
							}
						}
					}
					// Slot 5 opens the quit question; the same question is drawn again below for
					// the fifth menu item.
					if (flag[5] == 1) {
						// Sound is stopped only when bit 4 or bit 5 of options is set; with the
						// initial 35 these bits hold 2.
						if ((options >> 4 & 3) != 0) {
							try {
								stopSound();
							} catch (Throwable localThrowable1) {
							}
						}
						while (true) {
							try {
								sleep(100);
							} catch (Exception localException) {
							}
							this.setOrigin(this.bufferGraphics, 0, 0);
							this.bufferGraphics.setColor(3342489);
							this.fillBox(this.bufferGraphics, 0, 0, 128, 149);
							this.bufferGraphics.setColor(16777215);
							this.drawWhiteText(
									this.bufferGraphics,
									"确定退出游戏吗？",
									(128 - this.textWidth(
											this.font,
											"确定退出游戏吗？")) / 2,
									(149 - this.fontHeight) / 2
											+ this.fontHeight);
							this.setSoftKeyLabel(1, "是");
							this.setSoftKeyLabel(0, "否");
							this.refreshScreen();
							int[] answer = this.readKeys();
							// Yes with at least 5000 wallet coins hands over to
							// SceneManager.finishScene; otherwise the exit screen follows, and it
							// ends the midlet.
							if (answer[4] == 1) {
								if (Wallet.getCoins() >= 5000) {
									SceneManager.finishScene();
									break;
								}
								showExitMenu(bufferGraphics);
								break;
							}
							if (answer[5] == 1) {
								break;
							}
							sleep(10);
						}
						// Returns to the title redraw whatever the answer was.
						break;
					}
					if (flag[2] == 1) {
						// Adding 4 modulo 5 steps back one item with wraparound, so item 0 goes to
						// 4.
						selectedMenuItem = (selectedMenuItem + 3 + 1) % 5;
						break;
					}
					if (flag[3] == 1) {
						selectedMenuItem = (selectedMenuItem + 1) % 5;
						break;
					}
					// Only slots 4 and 6 activate the selected item; with neither pressed the wait
					// continues.
					if ((flag[4] != 1) && (flag[6] != 1)) {
						sleep(10);
						continue;
					}
					switch (selectedMenuItem) {
					case 0:
						// Start frees the title image, which is created again the next time the
						// title or the return-to-menu path needs it, and leaves the title loop.
						this.titleImage = null;
						System.gc();
						inTitleMenu = 0;
						break;
					case 1:
						// Runs resetStage, then pauses one second before the title redraws.
						resetStage();
						sleep(1000);
						break;
					case 2:
						this.showHelp(true);
						break;
					case 3:
						this.showHelp(false);
						break;
					case 4:
						if ((options >> 4 & 3) != 0) {
							try {
								this.stopSound();
							} catch (Throwable localThrowable2) {
							}
						}
						while (true) {
							sleep(100);
							this.setOrigin(this.bufferGraphics, 0, 0);
							this.bufferGraphics.setColor(3342489);
							this.fillBox(this.bufferGraphics, 0, 0, 128, 149);
							this.bufferGraphics.setColor(16777215);
							this.drawWhiteText(
									this.bufferGraphics,
									"确定退出游戏吗？",
									(128 - this.textWidth(
											this.font,
											"确定退出游戏吗？")) / 2,
									(149 - this.fontHeight) / 2
											+ this.fontHeight);
							this.setSoftKeyLabel(1, "是");
							this.setSoftKeyLabel(0, "否");
							this.refreshScreen();
							int[] answer = this.readKeys();
							if (answer[4] == 1) {
								if (Wallet.getCoins() >= 5000) {
									SceneManager.finishScene();
									break;
								}
								showExitMenu(bufferGraphics);
								break;
							}
							if (answer[5] == 1) {
								break;
							}
							sleep(10);
						}
						break;
					default:
						break;
					}
					break;
				}
				System.out.println("bLoopFlag end!");
			}

			boolean gameStateOne = false;

			// Extra lives come from the low 4 bits of options less one; the initial 35 gives 2.
			lives = (options & 0xF) - 1;

			// Stage index for this run; it counts up from 0 after each cleared stage.
			int theWantedLoop = 0;

			setSoftKeyLabel(1, null);
			setSoftKeyLabel(0, null);
			System.out.println("game begin...");
			if (gameStateOne) {
				this.bufferGraphics.setColor(3342489);
				this.fillBox(this.bufferGraphics, 0, 0, 128, 149);
			} else {
				do {
					// A map file holds 132 ground bytes, 16 header bytes in four groups of four,
					// an unsigned record count byte, and that many records of six shorts.
					byte[] map = new byte[132];
					byte[] header = new byte[16];
					int[] lines;

					System.out.println("nStage = " + theWantedLoop);
					if (theWantedLoop < maxStage + 1) {
						DataInputStream in = new DataInputStream(getClass()
								.getResourceAsStream(
										"/map" + theWantedLoop + ".dat"));

						in.readFully(map);
						in.readFully(header);
						// The count byte is read unsigned, so a file can hold up to 255 records of
						// 6 values.
						lines = new int[(in.readByte() & 0xFF) * 6];
						for (int j = 0; j < lines.length; j += 6) {
							lines[j + 0] = in.readShort();
							lines[j + 1] = in.readShort();
							lines[j + 2] = in.readShort();
							lines[j + 3] = in.readShort();
							lines[j + 4] = in.readShort();
							lines[j + 5] = in.readShort();
						}
						in.close();
					} else {
						Random _random = new Random(System.currentTimeMillis());

						// 四个地图片段的文件序号
						int[] loopIndex = new int[4];
						int[][] tempLines = new int[4][];

						// 片段接缝处高度差过大时重新拼接
						do {
							// The three seams are checked at byte pairs 33/34, 65/66 and 97/98;
							// ground bytes of 30 and 70 at any pair differ by 40 and make the loop
							// load all four pieces again.
							for (int m = 0; m < 4; m++) {
								tempLines[m] = null;
							}
							// Masking with 7 picks files 0 to 7 for the first three pieces.
							loopIndex[0] = _random.nextInt() & 0x7;
							loopIndex[1] = _random.nextInt() & 0x7;
							loopIndex[2] = _random.nextInt() & 0x7;
							// The last piece comes from file 1 or 5 on odd indexes and from file 0
							// or 4 on even ones, because any number modulo 1 is 0.
							if ((theWantedLoop & 0x1) == 1) {
								loopIndex[3] = (_random.nextInt() & 0x1) * 4
										+ 1;
							} else {
								loopIndex[3] = (_random.nextInt() & 0x1) * 4
										+ (_random.nextInt() & 0xFF) % 1;
							}

							// 第一段
							DataInputStream in = new DataInputStream(getClass()
									.getResourceAsStream(
											"/map" + loopIndex[0] + ".dat"));
							// Each piece contributes its own stretch of ground bytes and its own
							// header group, and the skips keep the stream on the file layout. Here
							// it takes bytes 0 to 33, skips 98 to reach the header at 132, takes 4
							// bytes, and skips 12 to reach the count at 148.
							in.readFully(map, 0, 34);
							in.skip(98);
							in.readFully(header, 0, 4);
							in.skip(12);
							tempLines[0] = new int[(in.readByte() & 0xFF) * 6];
							for (int j = 0; j < tempLines[0].length; j += 6) {
								tempLines[0][j + 0] = in.readShort();
								tempLines[0][j + 1] = in.readShort();
								tempLines[0][j + 2] = in.readShort();
								tempLines[0][j + 3] = in.readShort();
								tempLines[0][j + 4] = in.readShort();
								tempLines[0][j + 5] = in.readShort();
							}
							in.close();
							in = null;
							System.gc();

							// 第二段
							in = new DataInputStream(getClass()
									.getResourceAsStream(
											"/map" + loopIndex[1] + ".dat"));
							// Bytes 34 to 65: skip 34, read 32, skip 70 to reach header group two
							// at 136, read 4, then skip 8 to the count at 148.
							in.skip(34);
							in.readFully(map, 34, 32);
							in.skip(70);
							in.readFully(header, 4, 4);
							in.skip(8);
							tempLines[1] = new int[(in.readByte() & 0xFF) * 6];
							for (int j = 0; j < tempLines[1].length; j += 6) {
								tempLines[1][j + 0] = in.readShort();
								tempLines[1][j + 1] = in.readShort();
								tempLines[1][j + 2] = in.readShort();
								tempLines[1][j + 3] = in.readShort();
								tempLines[1][j + 4] = in.readShort();
								tempLines[1][j + 5] = in.readShort();
							}
							in.close();
							in = null;
							System.gc();

							// 第三段
							in = new DataInputStream(getClass()
									.getResourceAsStream(
											"/map" + loopIndex[2] + ".dat"));
							// Bytes 66 to 97: skip 66, read 32, skip 42 to reach header group
							// three at 140, read 4, then skip 4 to 148.
							in.skip(66);
							in.readFully(map, 66, 32);
							in.skip(42);
							in.readFully(header, 8, 4);
							in.skip(4);
							tempLines[2] = new int[(in.readByte() & 0xFF) * 6];
							for (int j = 0; j < tempLines[2].length; j += 6) {
								tempLines[2][j + 0] = in.readShort();
								tempLines[2][j + 1] = in.readShort();
								tempLines[2][j + 2] = in.readShort();
								tempLines[2][j + 3] = in.readShort();
								tempLines[2][j + 4] = in.readShort();
								tempLines[2][j + 5] = in.readShort();
							}
							in.close();
							in = null;
							System.gc();

							// 第四段
							in = new DataInputStream(getClass()
									.getResourceAsStream(
											"/map" + loopIndex[3] + ".dat"));
							// Bytes 98 to 131: skip 98, read 34 to reach 132, skip 12 to reach
							// header group four at 144, then read 4, which ends at the count byte.
							in.skip(98);
							in.readFully(map, 98, 34);
							in.skip(12);
							in.readFully(header, 12, 4);
							tempLines[3] = new int[(in.readByte() & 0xFF) * 6];
							for (int j = 0; j < tempLines[3].length; j += 6) {
								tempLines[3][j + 0] = in.readShort();
								tempLines[3][j + 1] = in.readShort();
								tempLines[3][j + 2] = in.readShort();
								tempLines[3][j + 3] = in.readShort();
								tempLines[3][j + 4] = in.readShort();
								tempLines[3][j + 5] = in.readShort();
							}
							in.close();
							in = null;
							System.gc();
						} while (Math.abs(map[33] - map[34]) > 36
								|| Math.abs(map[65] - map[66]) > 36
								|| Math.abs(map[97] - map[98]) > 36);

						// 只保留落在各自片段范围内的物件
						int keptCount = 0;
						// Piece m owns x values from m * 512 to m * 512 + 511, so a record at x
						// 600 is kept only when it comes from piece 1 (600 / 512 = 1). Counting
						// first lets the result array be allocated at its exact size.
						for (int m = 0; m < 4; m++) {
							for (int j = 0; j < tempLines[m].length; j += 6) {
								if (tempLines[m][j + 0] / 512 == m) {
									keptCount++;
								}
							}
						}

						lines = new int[keptCount * 6];

						int keptIndex = 0;
						for (int m = 0; m < 4; m++) {
							for (int j = 0; j < tempLines[m].length; j += 6) {
								if (tempLines[m][j + 0] / 512 == m) {
									lines[keptIndex + 0] = tempLines[m][j + 0];
									lines[keptIndex + 1] = tempLines[m][j + 1];
									lines[keptIndex + 2] = tempLines[m][j + 2];
									lines[keptIndex + 3] = tempLines[m][j + 3];
									lines[keptIndex + 4] = tempLines[m][j + 4];
									lines[keptIndex + 5] = tempLines[m][j + 5];
									keptIndex += 6;
								}
							}
						}

						for (int m = 0; m < 4; m++) {
							tempLines[m] = null;
						}
						tempLines = null;
						System.gc();
					}
					System.out.println("load map end ");
					// Stages 1 and 5, and stages 3 and 7, load extra sprites into slots that
					// loadImagesIndexed leaves empty; stages 3 and 7 also drop slot 47.
					if (theWantedLoop == 1 || theWantedLoop == 5) {
						sprites[47] = Image.createImage("/img47.png");
					}
					if (theWantedLoop == 3 || theWantedLoop == 7) {
						sprites[47] = null;
						sprites[116] = Image.createImage("/img116.png");
						sprites[117] = Image.createImage("/img117.png");
						sprites[118] = Image.createImage("/img118.png");
					}
					System.gc();
					System.gc();
					setTimerEnabled(true);

					clearKeys();

					// Index 5, for example, plays stage 1 (5 / 4) round 1 (5 % 4), which the intro
					// card shows as stage 2 round 2.
					boolean bResult = playStage(sprites, tiles, map, header,
							lines, theWantedLoop / 4, theWantedLoop % 4);
					inGame = false;
					setTimerEnabled(false);
					System.gc();

					// Only a win that reaches a new index raises unlockedStage, capped at
					// maxStage; clearing the last fixed stage also shows the all-clear screen.
					if ((bResult) && (theWantedLoop + 1 > unlockedStage)) {
						setSoftKeyLabel(1, null);
						setSoftKeyLabel(0, null);
						if ((unlockedStage = theWantedLoop + 1) > maxStage) {
							unlockedStage = maxStage;
						}
						if (theWantedLoop == maxStage) {
							// 全部通关画面
							int _lastFrame = -1;
							int blinkTimer = 90;
							playSound(2);
							while (true) {
								if (_lastFrame != this.frameTick) {
									_lastFrame = this.frameTick;
									setOrigin(this.bufferGraphics, 0, 0);
									this.bufferGraphics.setColor(0);
									fillBox(this.bufferGraphics, 0, 0, 128, 149);
									int i1 = (149 - menuBarHeight
											- this.fontHeight
											- this.fontHeight - 5) / 2;
									// blinkTimer + 38 counts down from 128 to 0, so bit 0x20 blinks
									// the text in 32-frame halves. At blinkTimer = -38 the confirm
									// key appears and the count restarts.
									if ((blinkTimer + 38 & 0x20) == 0) {
										this.drawWhiteText(
												this.bufferGraphics,
												"！！恭喜过关！！",
												64 - this.font.stringWidth(
														"！！恭喜过关！！") / 2,
												i1 + this.fontHeight
														+ this.fontHeight);
									}
									refreshScreen();
									if (--blinkTimer <= -38) {
										setSoftKeyLabel(1, "确定");
										setSoftKeyLabel(0, null);
										blinkTimer = 90;
									}
									int[] flag = readKeys();
									// Slot 4 or slot 6 leads from the blinking banner to the
									// continue question.
									if ((flag[4] != 1) && (flag[6] != 1)) {
										continue;
									}
									while (true) {
										try {
											sleep(100);
										} catch (Exception localException2) {
										}
										setOrigin(bufferGraphics, 0, 0);
										bufferGraphics.setColor(51, 0, 153);
										fillBox(bufferGraphics, 0,
												30 + scrollY, 128, 20);
										bufferGraphics.setColor(16777215);
										drawWhiteText(
												bufferGraphics,
												"继续",
												(128 - textWidth(
														font, "继续")) / 2,
												30
														+ scrollY
														+ (20 - fontHeight)
														/ 2 + fontHeight);
										setSoftKeyLabel(1, "是");
										setSoftKeyLabel(0, "否");
										refreshScreen();
										flag = readKeys();
										// Yes goes on to the random stages; no sets exitPending,
										// which ends the chain after this stage's score has been
										// shown.
										if ((flag[4] == 1) || (flag[6] == 1)) {
											break;
										}
										if (flag[5] == 1) {
											exitPending = true;
											break;
										}
										sleep(10);
									}
									break;
								}
								sleep(10);
							}
						}
					}

					// showResult runs before finishStage, so it still shows this stage's score
					// before the score is converted and zeroed.
					showResult(bufferGraphics);

					finishStage();

					System.gc();

					// A lost or quit stage goes straight back to the title; finishStage has
					// already recorded the high score.
					if (!bResult) {
						continue mainLoop;
					}

					theWantedLoop++;
				} while (!exitPending);

				if (highScore < score) {
					highScore = score;
				}
				exitPending = false;
			}
		}
	}

	/**
	 * Re-enables the promo line at the start of each life and resets PromoText and its frame
	 * timer, so the line waits 80 frames again.
	 */
	public void resetPromo() {
		this.promoEnabled = true;

		PromoText.reset();
		PromoText.setShown(false);

		tipTimer = 0;
	}

	/**
	 * Plays one map until the player clears it (true) or quits or runs out of lives (false). The
	 * outer loop runs once per life and the inner loop runs one frame per tick: keys and physics,
	 * collisions, drawing of each object list, the HUD, then refreshScreen. Object lists are plain
	 * int arrays with fixed record sizes, taken fresh from lines at each life, so objects
	 * collected or destroyed in an earlier life are back.
	 */
	public boolean playStage(Image[] sprites, Image[] images,
			byte[] map, byte[] bottoms, int[] lines, int nStage,
			int sub_nStage) {
		inGame = true;
		// 每列的地形图块和以4像素为单位的地面高度
		byte[] tileMap = new byte[map.length];
		byte[] heights = new byte[map.length * 4];

		// Stage numbers above 1 turn into a loop count: nStage 2 gives nLoop 1 and nStage 0, shown
		// as X on the intro card, while nStage 0 and 1 keep their number with nLoop 0.
		int nLoop = nStage - 1;
		if (nLoop <= 0) {
			nLoop = 0;
		} else {
			nStage = 0;
		}

		System.gc();

		// tileMap receives one tile id per column pair and heights one ground y per 4 pixels, both
		// built from map and the header groups in bottoms.
		buildLevel(sprites, tileMap, heights, map, bottoms);

		playerX = 32;

		int countGc = 0;

		// 主循环，每次失去一条命后从这里重新开始
		while (true) {
			quitStage = false;
			resetPromo();

			while (paused) {
				this.setOrigin(this.bufferGraphics, 0, 0);
				this.bufferGraphics.setColor(16766720);
				this.fillBox(this.bufferGraphics, 0, 30 + this.scrollY, 128, 20);
				this.bufferGraphics.setColor(0);
				this.drawWhiteText(this.bufferGraphics, "暂停", (128 - this
						.textWidth(this.font, "暂停")) / 2, 30 + this.scrollY
						+ (20 - this.fontHeight) / 2 + this.fontHeight + 1);
				this.actionDone = false;
				setSoftKeyLabel(0, "继续");
				setSoftKeyLabel(1, null);
				refreshScreen();
				while (!this.actionDone) {
					if (this.readKeys()[5] == 1) {
						paused = false;
						this.actionDone = true;
						break;
					}
					sleep(100);
				}
			}
			// life is the on-screen bar from 0 to 8, separate from lives; a higher nLoop starts it
			// lower, so nLoop 3 gives 8 - 2 = 6, with a floor of 2.
			int maxLife = 8;
			int autoFire = 1;
			// Two shot records of six ints: x, y, x speed, y speed, state (0 free, 1 or 2 flying
			// at that weapon level, 3 bursting, 4 bounced back) and animation frame.
			int[] shots = new int[12];
			int onGround = 0;
			int spriteBase = 20;

			int life = maxLife - (nLoop + 1) / 2;
			if (life < 2) {
				life = 2;
			}

			if (countGc++ > 20) {
				System.gc();
				countGc = 0;
			}

			// 回到当前片段的起点
			playerX = (playerX - 32) / 512 * 512 + 32;
			// playerX 1100 becomes (1068 / 512) * 512 + 32 = 1056, the start of piece 2, and
			// playerY -32 drops the player in from above the screen.
			playerY = -32;
			int xSpeed = 0;
			int ySpeed = 0;
			int direction = 1;
			int viewX = playerX;
			int _lastFrame = -1;
			int characterAni = 0;
			int lifeTicks = 0;
			int fireDelay = 0;
			int action = 0;
			int reflected = 0;
			// The sky starts at the colour of the current piece, bytes 1 to 3 of its header group.
			int skyR = bottoms[(playerX - 32) / 512 * 4 + 1] & 0xff;
			int skyG = bottoms[(playerX - 32) / 512 * 4 + 2] & 0xff;
			int skyB = bottoms[(playerX - 32) / 512 * 4 + 3] & 0xff;
			// Last usable column; the view never scrolls past mapEnd * 16 pixels, which is 2080
			// for 132 columns.
			int mapEnd = map.length - 2;
			int[] movers = extractMovers(lines);
			int moverLimit = movers.length;
			// Each list is scanned from its start index, which the drawing pass moves to the first
			// record still in view.
			int moverStart = 0;
			int[] items = extractItems(lines);
			int itemLimit = items.length;
			int itemStart = 0;
			int[] coins = extractCoins(lines);
			int coinLimit = coins.length;
			int coinStart = 0;
			int[] fruits = extractFruits(lines);
			int fruitLimit = fruits.length;
			int fruitStart = 0;
			int[] doors = extractDoors(lines);
			int doorLimit = doors.length;
			int doorStart = 0;
			int[] hazards = extractHazards(lines);
			int hzLimit = hazards.length;
			int hzStart = 0;
			// One flying projectile: x, y, sprite base (0 for none, 215 while bursting), animation
			// step, and frames of downward drift left.
			int[] convos = new int[5];
			int bossStarted = 0;
			int dying = 0;
			// Once cleared is set, scrollX drives the closing circle: -1 holds it off while the
			// boss falls, and when 256 - scrollX is no longer positive the frame shows the bonus
			// tally instead of the world.
			int cleared = 0;
			int fireReady = 0;
			int refilling = 0;
			int scrollX = 0;
			int tallyTicks = 0;
			int fruitsEaten = 0;
			int viewWidth = 128;

			setSoftKeyLabel(1, null);
			setSoftKeyLabel(0, null);
			// Round intro card for 20 ticks: stage, round, score and lives, each frame waiting for
			// frameTick to change.
			for (int n = 0; n < 20; n++) {
				setOrigin(this.bufferGraphics, 0, 0);
				this.bufferGraphics.setColor(3342489);
				this.fillBox(this.bufferGraphics, 0, 0, 128, 149);
				setOrigin(this.bufferGraphics, 0, -5);
				this.drawWhiteText(this.bufferGraphics, "关卡", 21, 44 + this.fontHeight);
				if (nLoop == 0) {
					this.drawWhiteText(this.bufferGraphics, "" + (nStage + 1), 50,
							44 + this.fontHeight);
				} else {
					this.drawWhiteText(this.bufferGraphics, "X", 50, 44
							+ this.fontHeight);
				}
				this.drawWhiteText(this.bufferGraphics, "回合", 61, 44
						+ this.fontHeight);
				this.drawWhiteText(this.bufferGraphics, "" + (sub_nStage + 1), 87,
						44 + this.fontHeight);
				this.drawWhiteText(this.bufferGraphics, "积分", 21, 59
						+ this.fontHeight);
				int r = 111;
				// Digits go right to left from the ones place, 7 pixels apart, eight in all.
				for (int m = 1; m <= 10000000; m *= 10) {
					this.drawWhiteText(this.bufferGraphics, ""
							+ (this.score / m % 10), r - 5, 59
							+ this.fontHeight);
					r -= 7;
				}

				this.drawSprite(this.bufferGraphics, sprites[imageIndex[222]], 39,
						87);
				this.drawWhiteText(this.bufferGraphics, "X", 64,
						89 + this.fontHeight);
				this.drawWhiteText(this.bufferGraphics, "" + lives, 74, 89
						+ this.fontHeight);

				setOrigin(bufferGraphics, 0, 0);

				refreshScreen();
				try {
					sleep(10);
				} catch (Exception localException3) {
				}
				while (_lastFrame == this.frameTick) {
					sleep(10);
				}
				_lastFrame = this.frameTick;
				System.gc();
			}

			actionDone = true;
			while (paused) {
				if (256 - scrollX <= 0) {
					paused = false;
					break;
				}
				this.setOrigin(this.bufferGraphics, 0, 0);
				this.bufferGraphics.setColor(16766720);
				this.fillBox(this.bufferGraphics, 0, 30 + this.scrollY, 128, 20);
				this.bufferGraphics.setColor(0);
				this.drawWhiteText(this.bufferGraphics, "暂停", (128 - this
						.textWidth(this.font, "暂停")) / 2, 30 + this.scrollY
						+ (20 - this.fontHeight) / 2 + this.fontHeight + 1);
				this.actionDone = false;
				setSoftKeyLabel(0, "继续");
				setSoftKeyLabel(1, null);
				refreshScreen();
				while (!this.actionDone) {
					if (this.readKeys()[5] == 1) {
						try {
							if ((options >> 4 & 2) != 0) {
								resumeGame();
							}
						} catch (Exception localException) {
						}
						paused = false;
						this.actionDone = true;
						break;
					}
					sleep(100);
				}
			}

			// Round index 3, the fourth round, is the boss round.
			if (sub_nStage == 3) {
				playSound(0);
			} else if (sub_nStage == 1) {
				playSound(6);
			} else {
				playSound(5);
			}
			System.gc();
			paused = false;

			clearKeys();

			idleTicks = 0;
			showPromo = false;
			playerState[2] = 0;
			waiting = true;

			while (!quitStage) {
				// 试玩结束后的计费提示
				if ((!purchased) && (soundOn) && (nStage == 0)
						&& (sub_nStage == 1) && (++idleTicks >= 200)) {
					// Reached 200 frames into round index 1 while nStage is 0, which covers stage
					// 1 and every stage shown as X, for a player without a purchase while soundOn
					// is set. The counter moves only while all the other conditions hold.
					paused = true;
					PromoText.select((byte) 0);

					smsCode = "0001";
					smsType = 6;
					feeText = SmsFeeApi.c(smsType);
					if (feeText == "") {
						feeText = "3";
					}
					// A successful send (sendStatus 0) stores the purchase; anything else opens
					// the charge screen.
					showMenu(bufferGraphics,
							new String[] { "敬爱的用户,本游戏", "试用已经结束,请按", "确认继续,本次收费",
									feeText + "元.中途取消", "无效,无其他费用." }, 1);

					if (sendStatus == 0) {
						purchased = true;
						savePurchase();
						midlet.openBuy(0);
					} else {
						midlet.openCharge(1);
					}
				}

				while (paused) {
					this.setOrigin(this.bufferGraphics, 0, 0);
					this.bufferGraphics.setColor(16766720);
					this.fillBox(this.bufferGraphics, 0, 30 + this.scrollY, 128, 20);
					this.bufferGraphics.setColor(0);
					this.drawWhiteText(this.bufferGraphics, "暂停", (128 - this
							.textWidth(this.font, "暂停")) / 2, 30 + this.scrollY
							+ (20 - this.fontHeight) / 2 + this.fontHeight + 1);
					this.actionDone = false;
					setSoftKeyLabel(0, "继续");
					setSoftKeyLabel(1, null);
					refreshScreen();
					while (!this.actionDone) {
						if (this.readKeys()[5] == 1) {
							try {
								stopSound();
								sleep(100);
								// Sound resumes only when bit 5 of options is set.
								if ((options >> 4 & 2) != 0) {
									resumeGame();
								}
							} catch (Exception localException) {
							}
							paused = false;
							this.actionDone = true;
							break;
						}
						sleep(100);
					}
				}

				while (confirmMenu) {
					try {
						sleep(100);
					} catch (Exception localException) {
					}
					setOrigin(bufferGraphics, 0, 0);
					bufferGraphics.setColor(51, 0, 153);
					fillBox(bufferGraphics, 0, 30 + scrollY, 128, 42);
					bufferGraphics.setColor(16777215);
					drawWhiteText(bufferGraphics, "确认",
							(128 - textWidth(font, "确认")) / 2, 30 + scrollY
									+ (20 - fontHeight) / 2 + fontHeight + 1);

					drawWhiteText(bufferGraphics, "返回菜单?",
							(128 - textWidth(font, "返回菜单?")) / 2, 30 + scrollY
									+ (20 - fontHeight) / 2 + fontHeight * 2
									+ 2);

					setSoftKeyLabel(1, "是");
					setSoftKeyLabel(0, "否");
					refreshScreen();
					int[] flag = readKeys();
					// Yes frees the stage-only sprites and reloads the title image before leaving;
					// the frame loop then ends on quitStage.
					if (flag[4] == 1) {
						try {
							sprites[47] = null;
							sprites[116] = null;
							sprites[117] = null;
							sprites[118] = null;
							stopSound();
							System.gc();
							titleImage = Image.createImage("/t_cn.png");
						} catch (Exception localException1) {
						}
						quitStage = true;
						confirmMenu = false;
						break;
					}
					if (flag[5] != 1) {
						sleep(10);
						continue;
					}
					try {
						if ((options >> 4 & 2) != 0) {
							resumeGame();
						}
					} catch (Exception localException2) {
					}
					this.actionDone = true;
					confirmMenu = false;
					break;
				}

				// Waits for the next tick, so the game runs at most one frame per frameDelay
				// milliseconds.
				while (_lastFrame == this.frameTick) {
					sleep(10);
				}
				_lastFrame = this.frameTick;
				playerX += xSpeed;
				// The follower is carried by the player's horizontal speed before it eases toward
				// its own target.
				playerState[0] += xSpeed;
				// The view never scrolls back: the player is held at its left edge and pushes it
				// right once more than 48 pixels in.
				if (playerX < viewX) {
					playerX = viewX;
				}
				if (playerX - viewX > 48) {
					viewX = playerX - 48;
				}
				if (viewX + viewWidth > mapEnd * 16) {
					viewX = mapEnd * 16 - viewWidth;
				}
				// Foot probes sit 2 and 13 pixels into the 16-pixel sprite; heights is indexed per
				// 4 pixels.
				int leftFoot = playerX + 2;
				int rightFoot = playerX + 13;

				if (xSpeed != 0) {
					int foot;
					if (xSpeed < 0) {
						foot = leftFoot;
					} else {
						foot = rightFoot;
					}
					// 撞墙：台阶不高时自动跳上去，否则停下
					if (heights[foot / 4] + 5 <= playerY + 32) {
						// With feet at y 60, a wall top at 50 blocks the move (50 + 5 <= 60) and,
						// since 50 + 20 >= 60, a grounded player hops with speed -10; a wall top
						// at 30 only stops the move.
						if ((onGround != 0) && (heights[foot / 4] + 20 >= playerY + 32)) {
							ySpeed = -10;
							playSound(9);
						}
						playerX -= xSpeed;
						leftFoot = playerX + 2;
						rightFoot = playerX + 13;
						xSpeed = 0;
					}
				}
				playerY += ySpeed;

				onGround = 0;
				if (dying == 0) {
					// Ground tops less the 32-pixel sprite height; landing snaps to the higher of
					// the two feet, which is the smaller y.
					int bottoml = heights[leftFoot / 4] - 32;
					int bottomr = heights[rightFoot / 4] - 32;
					if ((playerY >= bottoml) || (playerY >= bottomr)) {
						if (bottoml < bottomr) {
							playerY = bottoml;
						} else {
							playerY = bottomr;
						}
						ySpeed = 0;
						onGround = 1;
						if (action != 4) {
							action = 0;
						}
					}
					// 踏板
					for (int i = coinStart; i < coinLimit; i += 3) {
						// An unused spring sits 7 pixels lower. The first landing marks it used
						// and throws the player up at -18, after which the board acts as a plain
						// ledge.
						int coinX = coins[i + 0] + 32;
						int coinY = coins[i + 1] - 32;
						if (coins[i + 2] == 0) {
							coinY += 7;
						}
						if (coinX - viewX >= viewWidth) {
							break;
						}
						// A landing needs last frame's y (playerY - ySpeed) at or above the top
						// and this frame's y at or below it, so the player can pass up through
						// from underneath.
						if ((coinX - viewX >= -48) && (rightFoot >= coinX)
								&& (leftFoot < coinX + 16)
								&& (playerY - ySpeed <= coinY)
								&& (playerY >= coinY)) {
							playerY = coinY;
							if (coins[i + 2] == 0) {
								playSound(9);
								coins[i + 2] = 1;
								ySpeed = -18;
								action = 3;
								characterAni = 0;
							} else {
								ySpeed = 0;
								onGround = 1;
								if (action != 4) {
									action = 0;
								}
							}
						}
					}

					// 移动平台
					for (int i = moverStart; i < moverLimit; i += 8) {
						int moverX = movers[i + 0] + 32;
						int moverY = movers[i + 1] - 32;
						int moverType = movers[i + 2];
						if (moverX - viewX >= viewWidth) {
							break;
						}
						if (moverX - viewX >= -48) {
							int pad = 0;
							// Platform width by type: 64 up to 100, 32 for 101 and 102, 48 above
							// 102.
							int sw = 64;
							if (moverType > 100) {
								sw = 32;
							}
							if (moverType > 102) {
								sw = 48;
							}
							if ((rightFoot >= moverX) && (leftFoot < moverX + sw)
									&& (playerY - ySpeed <= moverY)
									&& (playerY >= moverY)) {
								playerY = moverY;
								ySpeed = 0;
								pad = 1;
								onGround = 1;
								if (action != 4) {
									action = 0;
								}
							}
							// Mode 1 moves along x and mode 2 along y, one pixel per frame in the
							// direction held in slot 7, which flips at the bounds in slots 4 and
							// 5; a rider moves the same pixel. Platforms move only while inside
							// the processed window around the view.
							if (movers[i + 3] == 1) {
								movers[i + 0] += movers[i + 7];
								if (pad != 0) {
									playerX += movers[i + 7];
								}
								if (movers[i + 0] <= movers[i + 4]) {
									movers[i + 7] = 1;
								}
								if (movers[i + 0] >= movers[i + 5]) {
									movers[i + 7] = -1;
								}
							}
							if (movers[i + 3] == 2) {
								movers[i + 1] += movers[i + 7];
								if (pad != 0) {
									playerY += movers[i + 7];
								}
								if (movers[i + 1] <= movers[i + 4]) {
									movers[i + 7] = 1;
								}
								if (movers[i + 1] >= movers[i + 5]) {
									movers[i + 7] = -1;
								}
							}
						}
					}
				}
				// Gravity adds 2 each frame; friction moves xSpeed one step toward 0 except during
				// knockback (action 5).
				ySpeed += 2;
				if (action != 5) {
					if (xSpeed < 0) {
						xSpeed++;
					}
					if (xSpeed > 0) {
						xSpeed--;
					}
				}
				// cheatUnlocked from the superclass clears the round at once: scrollX 256 makes
				// the wipe size 0, so the next frame shows the tally.
				if (super.cheatUnlocked) {
					setSoftKeyLabel(1, null);
					setSoftKeyLabel(0, null);
					stopSound();
					cleared = 1;
					scrollX = 256;
					xSpeed = 4;
					direction = 1;
					super.cheatUnlocked = false;
					if (nStage == 1 && sub_nStage == 3) {
						flagU = true;
						lobbedShots = true;
					}
				}
				// infoRequested shows a credits card until slot 4 or slot 5; paused is set so that
				// the pause banner follows it.
				if (super.infoRequested) {
					super.infoRequested = false;
					paused = true;
					stopSound();
					setSoftKeyLabel(1, "返回");
					setSoftKeyLabel(0, null);
					int[] flag;
					do {
						this.bufferGraphics.setColor(3342489);
						fillBox(this.bufferGraphics, 0, 0, 128, 149);
						this.bufferGraphics.setColor(16777215);
						this.drawWhiteText(
								this.bufferGraphics,
								"－－－－－－－－",
								(128 - this.font
										.stringWidth("－－－－－－－－")) / 2,
								74 - 2 * (this.fontHeight + 2));
						this.drawWhiteText(this.bufferGraphics, "李明 祝您 ",
								(128 - this.font.stringWidth("李明 祝您")) / 2,
								74 - (this.fontHeight + 2));
						this.drawWhiteText(this.bufferGraphics, "        玩的愉快！",
								(128 - this.font.stringWidth("        玩的愉快！")) / 2,
								74);
						this.drawWhiteText(this.bufferGraphics, "author@mail.example",
								(128 - this.font.stringWidth("author@mail.example")) / 2,
								74 + (this.fontHeight + 2));
						this.drawWhiteText(
								this.bufferGraphics,
								"－－－－－－－－",
								(128 - this.font
										.stringWidth("－－－－－－－－")) / 2,
								74 + 2 * (this.fontHeight + 2));
						refreshScreen();
						flag = readKeys();
					} while ((flag[4] != 1) && (flag[5] != 1));
				}
				if (sub_nStage < 3) {
					// 到达终点
					if (playerX >= (mapEnd - 4) * 16) {
						// Passing column mapEnd - 4 (2016 pixels when mapEnd is 130) clears a
						// normal round, and the player then walks right on its own.
						if (cleared == 0) {
							playSound(1);
						}
						cleared = 1;
						xSpeed = 4;
						direction = 1;
					}
					if (playerX >= mapEnd * 16) {
						playerX = mapEnd * 16;
					}
				} else if ((playerX >= (mapEnd - 8) * 16) || (bossStarted != 0)) {
					// 首领战：画面自动卷动
					viewX += 3;
					if (viewX + viewWidth > mapEnd * 16) {
						viewX = mapEnd * 16 - viewWidth;
					}
					// Boss setup on first entry: any power mode is spent as a hit, the life bar
					// starts refilling, and the hazard list is replaced by a boss record with x
					// near the map end, y 24, sprite 170 + 2 * nStage, 4 + 2 * nStage hit points
					// and a leftward direction.
					if (bossStarted == 0) {
						if (powerMode) {
							powerMode = false;
							characterAni = 0;
							action = 5;
							ySpeed = -10;
							xSpeed = direction * 4;
							playSound(12);
							life--;
						}
						refilling = 1;
						bossStarted = 1;
						hazards = new int[16];
						hzLimit = hazards.length;
						hzStart = 0;
						hazards[0] = (mapEnd - 2) * 16;
						hazards[1] = 24;
						hazards[2] = 170 + nStage * 2;
						hazards[3] = 4 + nStage * 2;
						hazards[5] = -1;
					}
				}

				if (cleared == 0) {
					// The refill adds one life point per frame until it passes 8, then stops.
					if (refilling != 0) {
						if (++life > 8) {
							life = 8;
							refilling = 0;
						}
						System.gc();
					} else {
						// Otherwise one point drains every 81 frames, or every 41 with follower
						// 212.
						int k = 80;
						if (playerState[2] == 212) {
							k = 40;
						}
						if (++lifeTicks > k) {
							lifeTicks = 0;
							life--;
						}
					}

					// Below 0 the death jump starts once, and characterAni then alternates between
					// 0 and 1.
					if (life < 0) {
						promoEnabled = false;
						if ((dying == 0) && (cleared == 0)) {
							action = 16;
							direction = 1;
							characterAni = 0;
							dying = 1;
							xSpeed = 0;
							ySpeed = -12;
						}
						characterAni = characterAni + 1 & 1;
					}
					if (powerMode) {
						direction = 1;
						xSpeed = 3;
					}

					// Keys are read only while the round is not cleared.
					int[] actionKeys = readKeys();
					// The pause and menu keys skip the rest of the frame; the flags they set are
					// handled at the top of the next pass.
					if (actionKeys[5] == 1) {
						try {
							stopSound();
						} catch (Exception localException4) {
						}
						paused = true;
						continue;
					}
					if (actionKeys[4] == 1) {
						try {
							stopSound();
						} catch (Exception localException5) {
						}
						confirmMenu = true;
						continue;
					}

					if ((action != 5) && (dying == 0)) {
						// Holding a direction adds 2 to xSpeed up to 3 either way, and facing
						// changes only on the ground; in power mode the speed is set outright to 2
						// or 4 and never points left.
						if (actionKeys[2] > 0) {
							if (onGround != 0) {
								direction = -1;
							}
							if (powerMode) {
								xSpeed = 2;
							} else {
								xSpeed -= 2;
								if (xSpeed < -3) {
									xSpeed = -3;
								}
							}
						}
						if (actionKeys[3] > 0) {
							if (onGround != 0) {
								direction = 1;
							}
							if (powerMode) {
								xSpeed = 4;
							} else {
								xSpeed += 2;
								if (xSpeed > 3) {
									xSpeed = 3;
								}
							}
						}
						// Jumps on a fresh slot 0 press while grounded.
						if ((actionKeys[0] == 1) && (onGround != 0)) {
							playSound(9);
							ySpeed = -12;
							action = 3;
							characterAni = 0;
						}

						// 切换自动射击
						if (actionKeys[6] == 1) {
							autoFire = autoFire != 0 ? 0 : 1;
						}

						// Slot 7 opens the protection purchase prompt; paused is set so that play
						// resumes through the pause screen.
						if (actionKeys[7] == 1) {
							paused = true;
							PromoText.select((byte) 1);

							smsCode = "0002";
							smsType = 3;
							feeText = SmsFeeApi.c(smsType);
							if (feeText == "") {
								feeText = "1.5";
							}
							showMenu(bufferGraphics, new String[] {
									"无敌精灵保护您不",
									"受任何敌人攻击.",
									"购买" + feeText + "元",
									"中途取消无效,",
									"无其他费用." }, 1);

							if (sendStatus == 0) {
								midlet.openBuy(0);
							} else {
								midlet.openCharge(1);
							}
						}
					}

					if (dying == 0) {
						if (fireDelay > 0) {
							fireDelay--;
						}
						// A shot needs a weapon, a visible target (fireReady is set by on-screen
						// objects only while autoFire is on), no cooldown and no knockback. Speed
						// is 4 plus 2 per level, 6 at level 1 and 8 at level 2, signed by facing
						// except in power mode.
						if ((weaponLevel != 0) && (fireReady != 0) && (fireDelay == 0)
								&& (action != 5)) {
							// Takes the first free of the two slots; with both busy, no shot fires
							// this frame.
							for (int k = 0; k < 12; k += 6) {
								if (shots[k + 4] == 0) {
									shots[k + 0] = playerX;
									shots[k + 1] = playerY + 8;
									if (powerMode) {
										shots[k + 2] = 4 + weaponLevel * 2;
									} else {
										shots[k + 2] = direction * (4 + weaponLevel * 2);
									}
									shots[k + 3] = 0;
									shots[k + 4] = weaponLevel;
									shots[k + 5] = 0;

									fireDelay = 5;
									action = 4;
									characterAni = 0;
									fireReady = 0;

									// With the hidden sequence that sets lobbedShots, shots are
									// lobbed upward at half speed.
									if (lobbedShots) {
										shots[k + 3] = -6;
										shots[k + 2] /= 2;
									}
									break;
								}
							}
						}
					}
				}

				// 天空颜色逐渐过渡到当前片段的颜色
				int segment;
				// One header group per 512-pixel piece; each colour channel moves one step per
				// frame toward the piece's colour, so going from 100 to 40 takes 60 frames.
				if ((segment = (playerX - 32) / 512 * 4) < bottoms.length) {
					int r = bottoms[segment + 1] & 0xFF;
					int g = bottoms[segment + 2] & 0xFF;
					int b = bottoms[segment + 3] & 0xFF;
					if (skyR > r) {
						skyR--;
					} else if (skyR < r) {
						skyR++;
					}
					if (skyG > g) {
						skyG--;
					} else if (skyG < g) {
						skyG++;
					}
					if (skyB > b) {
						skyB--;
					} else if (skyB < b) {
						skyB++;
					}
				}

				this.setOrigin(this.bufferGraphics, 0, this.scrollY);
				this.bufferGraphics.setColor(packRgb(skyR, skyG, skyB));
				this.fillBox(this.bufferGraphics, 0, 0, viewWidth, 96);
				// wipeSize falls from 256 as scrollX grows; while it is positive the world is
				// drawn, otherwise the tally.
				int wipeSize = 256 - scrollX;
				if (wipeSize > 0) {
					// Each list pass records the first visible record as the next frame's start
					// and stops at the first record beyond the right edge, so every list has to
					// run in ascending x.
					int firstItem = itemLimit;
					int it = itemStart;
					itemStart = 0;
					for (; it < itemLimit; it += 3) {
						int pv = items[it + 0] + 32 - viewX;
						if (pv > viewWidth) {
							break;
						}
						if (pv >= -48) {
							drawSprite(bufferGraphics, sprites[imageIndex[items[it + 2]]], pv, items[it + 1]);
							if (firstItem > it) {
								firstItem = it;
							}
						}
					}
					// With nothing visible the start stays 0, and the next frame scans from the
					// beginning.
					if (firstItem < itemLimit) {
						itemStart = firstItem;
					}

					int firstMover = moverLimit;
					int mv = moverStart;
					moverStart = 0;
					for (; mv < moverLimit; mv += 8) {
						int pv = movers[mv + 0] + 32 - viewX;
						if (pv > viewWidth) {
							break;
						}
						if ((pv >= -48) && (pv < viewWidth)) {
							drawSprite(bufferGraphics, sprites[imageIndex[movers[mv + 2]]], pv, movers[mv + 1]);
							if (firstMover > mv) {
								firstMover = mv;
							}
						}
					}
					if (firstMover < moverLimit) {
						moverStart = firstMover;
					}

					int firstCoin = coinLimit;
					int cn = coinStart;
					coinStart = 0;
					for (; cn < coinLimit; cn += 3) {
						int pv = coins[cn + 0] + 32 - viewX;
						if (pv > viewWidth) {
							break;
						}
						if (pv >= -48) {
							// Used springs draw sprite 116 and fresh ones 115.
							if (coins[cn + 2] > 0) {
								drawSprite(bufferGraphics, sprites[imageIndex[116]], pv, coins[cn + 1]);
							} else {
								drawSprite(bufferGraphics, sprites[imageIndex[115]], pv, coins[cn + 1]);
							}
							if (firstCoin > cn) {
								firstCoin = cn;
							}
						}
					}
					if (firstCoin < coinLimit) {
						coinStart = firstCoin;
					}

					// 水果：吃到后回复体力
					int firstFruit = fruitLimit;
					int fr = fruitStart;
					fruitStart = 0;
					for (; fr < fruitLimit; fr += 3) {
						int pv = fruits[fr + 0] + 32 - viewX;
						int r = fruits[fr + 1];
						int tile = fruits[fr + 2];
						if (pv > viewWidth) {
							break;
						}
						if (pv >= -48) {
							// The touch test uses the player's x centre (playerX + 7) and a point
							// 18 pixels below its top.
							if ((pv < playerX + 7 - viewX)
									&& (pv + 16 > playerX + 7 - viewX)
									&& (r < playerY + 18)
									&& (r + 16 > playerY + 18) && (dying == 0)) {
								// An x of -128 puts the record at -96 - viewX on screen, left of
								// the -48 cut-off, so it is never drawn or hit again; -127 works
								// the same way.
								fruits[fr + 0] = -128;
								// Tiles 105 to 107 give 1 point and 108 to 110 give 2, capped at
								// 8; eating also restarts the drain timer.
								if (tile < 108) {
									life++;
								} else {
									life += 2;
								}
								if (life > 8) {
									life = 8;
								}
								score += 100;
								fruitsEaten++;
								this.playSound(10);
								lifeTicks = 0;
							} else {
								drawSprite(this.bufferGraphics, sprites[imageIndex[tile]], pv, r);
								if (firstFruit > fr) {
									firstFruit = fr;
								}
							}
						}
					}
					if (firstFruit < fruitLimit) {
						fruitStart = firstFruit;
					}

					// 岩石和火堆
					int firstDoor = doorLimit;
					int dr = doorStart;
					doorStart = 0;
					for (; dr < doorLimit; dr += 4) {
						int pv = doors[dr + 0] + 32;
						int r = doors[dr + 1] - 32;
						int moverType = doors[dr + 2];
						if (pv - viewX > viewWidth) {
							break;
						}
						if (pv - viewX >= -48) {
							// Ids 215 to 217 are burst frames; the record advances one per frame
							// and is removed after 217.
							if (doors[dr + 2] >= 215) {
								if (++doors[dr + 2] > 217) {
									doors[dr + 0] = -127;
								} else {
									drawSprite(this.bufferGraphics, sprites[imageIndex[doors[dr + 2]]],
											pv - viewX, r + 32);
								}
							} else {
								// Contact means the player's centre lies within the door's
								// 16-pixel width and the door top is above playerY - 15.
								if ((pv < playerX + 7) && (pv + 16 > playerX + 7)
										&& (r < playerY - 15) && (dying == 0)) {
									// Follower 210 smashes the door; type 117 and above kills
									// unless in power mode; otherwise the player is knocked back
									// and loses a life point, and an active power mode is spent
									// and breaks the door.
									if (playerState[2] == 210) {
										doors[dr + 2] = 215;
									} else if ((doors[dr + 2] >= 117) && (!powerMode)) {
										action = 18;
										direction = 1;
										characterAni = 0;
										dying = 1;
										xSpeed = 0;
										ySpeed = -12;
									} else {
										if (powerMode) {
											doors[dr + 2] = 215;
											powerMode = false;
										}
										playSound(12);
										characterAni = 0;
										action = 5;
										ySpeed = -10;
										xSpeed = direction * 4;
										life--;
									}
								}
								// Types 113 and 114 react to shots: level 1 shots bounce back at
								// half speed and are counted in reflected, level 2 shots break the
								// door for 100 points.
								if ((moverType == 113) || (moverType == 114)) {
									if (autoFire != 0) {
										fireReady = 1;
									}
									for (int k = 0; k < 12; k += 6) {
										if (((shots[k + 4] == 1) || (shots[k + 4] == 2))
												&& (shots[k + 0] + 7 >= pv)
												&& (shots[k + 0] + 7 <= pv + 16)
												&& (shots[k + 1] + 7 >= r + 32)
												&& (shots[k + 1] + 7 <= r + 48)) {
											if (shots[k + 4] == 1) {
												reflected++;
												this.playSound(11);
												shots[k + 4] = 4;
												shots[k + 2] = -shots[k + 2] / 2;
											} else {
												score += 100;
												doors[dr + 0] = -128;
												shots[k + 4] = 3;
												shots[k + 5] = 0;
												this.playSound(8);
											}
										}
									}
								}
								// doors[dr + 3] / 4 & 1 switches the sprite every 4 frames; only
								// type 117 advances that counter.
								drawSprite(bufferGraphics,
										sprites[imageIndex[doors[dr + 2] + (doors[dr + 3] / 4 & 1)]],
										pv - viewX, r + 32);
								if (doors[dr + 2] == 117) {
									doors[dr + 3]++;
								}
							}
							if (firstDoor > dr) {
								firstDoor = dr;
							}
						}
					}
					if (firstDoor < doorLimit) {
						doorStart = firstDoor;
					}

					// 地面图块
					int pX = -(viewX % 16) - 32;
					int col = viewX / 16 - 2;
					for (; pX <= viewWidth; pX += 16) {
						if (tileMap[col] >= 0) {
							int lift;
							try {
								if ((imageIndex[tileMap[col]] != 4) && (imageIndex[tileMap[col]] != 7)) {
									lift = 0;
								} else {
									lift = 16;
								}
							} catch (Exception localException6) {
								lift = 0;
							}
							drawSprite(bufferGraphics, sprites[imageIndex[tileMap[col]]], pX,
									(map[col] & 0xF0) - lift);
						}
						col++;
					}

					// 敌人
					int firstHazard = hzLimit;
					int hz = hzStart;
					hzStart = 0;
					// Each enemy record has eight ints: x, y, sprite id and counters whose use
					// depends on the id. The branches set hitX1/hitY1 for player contact, and
					// _hitX2/_hitY2 with w for shot hits, along with the points, deadTile and
					// knockUp applied when shot.
					for (; hz < hzLimit; hz += 8) {
						int pv = hazards[hz + 0] + 32;
						int r = hazards[hz + 1];
						int tile = hazards[hz + 2];
						int hitX1 = -1;
						int hitY1 = -1;
						int _hitX2 = -1;
						int _hitY2 = -1;
						int w = 0;
						int points = 0;
						int deadTile = 0;
						int knockUp = 0;
						int bonus = 0;
						if (pv - viewX > viewWidth) {
							break;
						}
						if (pv - viewX >= -48) {
							// Ids 111 and 112 take the final branch.
							if ((tile != 111) && (tile != 112)) {
								// 119 starts falling once the player is less than 4 pixels to its
								// left, turns into 120 on landing, and 120 is shown for 6 frames
								// before removal.
								if (tile == 119) {
									bonus = 20;
									hitX1 = pv + 7;
									hitY1 = r + 7;
									if (hazards[hz + 1] < 80) {
										drawSprite(this.bufferGraphics, sprites[imageIndex[tile]], pv - viewX, r);
										for (int m = 0; m < 12; m += 6) {
											if (((shots[m + 4] == 1) || (shots[m + 4] == 2))
													&& (shots[m + 0] + 7 >= pv)
													&& (shots[m + 0] + 7 <= pv + 16)
													&& (shots[m + 1] + 7 >= r)
													&& (shots[m + 1] + 7 <= r + 16)) {
												score += 20;
												hazards[hz + 2] = 120;
												hazards[hz + 3] = 0;
												shots[m + 4] = 3;
												shots[m + 5] = 0;
												this.playSound(8);
											}
										}
										if ((hazards[hz + 4] > 0)
												|| (hazards[hz + 0] + 32 - playerX < 4)) {
											hazards[hz + 4] += 2;
											hazards[hz + 1] += hazards[hz + 4];
											if (hazards[hz + 1] >= heights[(hazards[hz + 0] + 7 + 32) / 4] - 16) {
												hazards[hz + 1] = heights[(hazards[hz + 0] + 7 + 32) / 4] - 16;
												hazards[hz + 2] = 120;
												hazards[hz + 3] = 0;
											}
										}
										if (autoFire != 0) {
											fireReady = 1;
										}
									} else {
										hazards[hz + 0] = -128;
									}
								} else if (tile == 120) {
									drawSprite(bufferGraphics, sprites[imageIndex[tile]], pv - viewX, r);
									if (++hazards[hz + 3] > 5) {
										hazards[hz + 0] = -128;
									}
								} else if ((tile >= 121) && (tile <= 122)) {
									// 121 and 122 swap every 3 frames, walk left 2 pixels per
									// frame at 26 above the ground, and vanish once that puts them
									// at y 64 or lower; their 30-pixel hit box bounces level 1
									// shots.
									bonus = 100;
									if (++hazards[hz + 3] > 2) {
										hazards[hz + 3] = 0;
										if (hazards[hz + 2] == 121) {
											hazards[hz + 2] = 122;
										} else {
											hazards[hz + 2] = 121;
										}
									}
									hitX1 = pv + 15;
									hitY1 = r + 15;
									drawSprite(bufferGraphics, sprites[imageIndex[tile]], pv - viewX, r);
									for (int m = 0; m < 12; m += 6) {
										if (((shots[m + 4] == 1) || (shots[m + 4] == 2))
												&& (shots[m + 0] + 7 >= pv - 15)
												&& (shots[m + 0] + 7 <= pv + 15)
												&& (shots[m + 1] + 7 >= r - 15)
												&& (shots[m + 1] + 7 <= r + 15)) {
											if (shots[m + 4] == 1) {
												reflected++;
												this.playSound(11);
												shots[m + 4] = 4;
												shots[m + 2] = -shots[m + 2] / 2;
											} else {
												score += 100;
												hazards[hz + 0] = -128;
												shots[m + 4] = 3;
												shots[m + 5] = 0;
												this.playSound(8);
											}
										}
									}
									if (hazards[hz + 0] > 0) {
										hazards[hz + 0] -= 2;
										hazards[hz + 1] = heights[(hazards[hz + 0] + 7 + 32) / 4] - 26;
										if (hazards[hz + 1] >= 64) {
											hazards[hz + 0] = -128;
										}
									}
									if (autoFire != 0) {
										fireReady = 1;
									}
								} else if ((tile >= 130) && (tile <= 131)) {
									bonus = 100;
									// Sways up to 24 pixels each way (32767 / 1365 = 24) while
									// drifting left one pixel per frame.
									int _re = r + sineTable[hazards[hz + 4] % 32] / 1365;
									if (++hazards[hz + 3] > 2) {
										hazards[hz + 3] = 0;
										if (hazards[hz + 2] == 130) {
											hazards[hz + 2] = 131;
										} else {
											hazards[hz + 2] = 130;
										}
									}
									hitX1 = pv + 7;
									hitY1 = _re + 7;
									drawSprite(this.bufferGraphics, sprites[imageIndex[tile]], pv - viewX, _re);
									_hitX2 = pv;
									_hitY2 = _re;
									w = 16;
									points = 200;
									deadTile = 132;
									knockUp = 1;
									hazards[hz + 4]++;
									hazards[hz + 0]--;
									if (autoFire != 0) {
										fireReady = 1;
									}
								} else if ((tile >= 133) && (tile <= 134)) {
									// 133 and 134 step left one pixel every 9 frames, fall onto
									// the ground under gravity, and are removed at y 80 or below.
									bonus = 10;
									if (++hazards[hz + 3] > 8) {
										hazards[hz + 3] = 0;
										if (hazards[hz + 2] == 133) {
											hazards[hz + 2] = 134;
										} else {
											hazards[hz + 2] = 133;
										}
									}
									hitX1 = pv + 7;
									hitY1 = r + 7;
									_hitX2 = pv;
									_hitY2 = r;
									w = 16;
									points = 20;
									deadTile = 135;
									knockUp = 1;
									drawSprite(this.bufferGraphics, sprites[imageIndex[tile]], pv - viewX, r);
									if (autoFire != 0) {
										fireReady = 1;
									}
									if (hazards[hz + 3] == 0) {
										hazards[hz + 0]--;
									}
									hazards[hz + 1] += (hazards[hz + 4] += 2);
									if (hazards[hz + 1] > heights[(hazards[hz + 0] + 7 + 32) / 4] - 16) {
										hazards[hz + 1] = heights[(hazards[hz + 0] + 7 + 32) / 4] - 16;
										hazards[hz + 4] = 0;
									}
									if (hazards[hz + 1] >= 80) {
										hazards[hz + 0] = -127;
									}
								} else if (tile == 136) {
									bonus = 100;
									// 把被弹开的子弹扔回来
									if ((++hazards[hz + 3] > 8) && (reflected > 0)
											&& (convos[2] == 0)
											&& ((options & 0x400) == 0)) {
										// Each throw spends one bounced shot and needs more than 8
										// frames since the last throw, no projectile already
										// flying, and options bit 10 clear.
										reflected--;
										convos[0] = hazards[hz + 0];
										convos[1] = hazards[hz + 1];
										convos[2] = 138;
										convos[3] = 0;
										convos[4] = 6;
										hazards[hz + 3] = 0;
									}
									hitX1 = pv + 7;
									hitY1 = r + 7;
									drawSprite(this.bufferGraphics, sprites[imageIndex[136]], pv - viewX, r);
									_hitX2 = pv;
									_hitY2 = r;
									w = 16;
									points = 100;
									deadTile = 137;
									knockUp = 1;
									if (autoFire != 0) {
										fireReady = 1;
									}
								} else if ((tile >= 140) && (tile < 144)) {
									// 140 to 143 wait on the ground and jump at speed -10 once
									// within 48 pixels of the player; in the air they drift left 2
									// pixels, but not into higher ground.
									bonus = 200;
									if (hazards[hz + 1] < 80) {
										if (heights[(hazards[hz + 0] + 7 + 32) / 4] - 16 <= hazards[hz + 1]) {
											hazards[hz + 4] = 0;
											hazards[hz + 1] = heights[(hazards[hz + 0] + 32 + 7) / 4] - 16;
											if (hazards[hz + 0] + 32 - playerX < 48) {
												hazards[hz + 4] = -10;
												hazards[hz + 1] -= 12;
											}
										} else {
											hazards[hz + 0] -= 2;
											if (heights[(hazards[hz + 0] + 32 + 7) / 4] - 16 <= hazards[hz + 1]) {
												hazards[hz + 0] += 2;
											}
											hazards[hz + 1] += hazards[hz + 4];
											hazards[hz + 4] += 2;
										}
										hitX1 = hazards[hz + 0] + 32 + 7;
										hitY1 = hazards[hz + 1] + 7;
										if (hazards[hz + 1] < 80) {
											if (hazards[hz + 4] == 0) {
												drawSprite(this.bufferGraphics, sprites[imageIndex[tile]], pv - viewX, r);
											} else {
												drawSprite(this.bufferGraphics, sprites[imageIndex[tile + 1]], pv - viewX, r);
											}
										}
										_hitX2 = pv;
										_hitY2 = r;
										w = 16;
										points = 100;
										if (tile <= 141) {
											deadTile = 142;
											knockUp = 0;
										} else {
											deadTile = 144;
											knockUp = 1;
										}
										if (autoFire != 0) {
											fireReady = 1;
										}
									}
								} else if ((tile != 145) && (tile != 147)) {
									if ((tile >= 149) && (tile <= 151)) {
										bonus = 100;
										// 149 to 151 change frame every 5 frames and walk left 2
										// pixels per frame.
										if (++hazards[hz + 3] > 4) {
											hazards[hz + 3] = 0;
											hazards[hz + 2] = 149 + (hazards[hz + 2] - 149 + 1) % 3;
										}
										hazards[hz + 0] -= 2;
										hitX1 = pv + 7 - 1;
										hitY1 = r + 7;
										drawSprite(this.bufferGraphics, sprites[imageIndex[tile]], pv - viewX, r);
										_hitX2 = pv;
										_hitY2 = r;
										w = 16;
										points = 100;
										deadTile = 152;
										knockUp = 1;
										if (autoFire != 0) {
											fireReady = 1;
										}
									} else if ((tile >= 153) && (tile <= 155)) {
										bonus = 100;
										// 153 to 155 change frame every other frame and stay in
										// place.
										if (++hazards[hz + 3] > 1) {
											hazards[hz + 3] = 0;
											hazards[hz + 2] = 153 + (hazards[hz + 2] - 153 + 1) % 3;
										}
										hitX1 = pv + 7 - 1;
										hitY1 = r + 7;
										drawSprite(this.bufferGraphics, sprites[imageIndex[tile]], pv - viewX, r);
										_hitX2 = pv;
										_hitY2 = r;
										w = 16;
										points = 10;
										deadTile = 156;
										knockUp = 1;
										if (autoFire != 0) {
											fireReady = 1;
										}
									} else if ((tile >= 157) && (tile <= 158)) {
										// 157 and 158 hang on a line from the top and bob between
										// the bounds in slots 3 and 4, with slot 6 giving the
										// direction.
										bonus = 50;
										if (++hazards[hz + 5] > 1) {
											hazards[hz + 5] = 0;
											hazards[hz + 2] = 157 + (hazards[hz + 2] - 157 + 1) % 2;
										}
										hitX1 = pv + 7;
										hitY1 = r + 7;
										// 吊着的蜘蛛丝
										bufferGraphics.setColor(16777215);
										drawFrame(bufferGraphics, pv + 7 - viewX, 0, 0, r + 3);
										drawSprite(this.bufferGraphics, sprites[imageIndex[tile]], pv - viewX, r);
										_hitX2 = pv;
										_hitY2 = r;
										w = 16;
										points = 50;
										deadTile = 159;
										knockUp = 1;
										if (hazards[hz + 6] == 0) {
											hazards[hz + 1]++;
										} else {
											hazards[hz + 1]--;
										}
										if (hazards[hz + 1] <= hazards[hz + 3]) {
											hazards[hz + 6] = 0;
										}
										if (hazards[hz + 1] >= hazards[hz + 4]) {
											hazards[hz + 6] = 1;
										}
										if (autoFire != 0) {
											fireReady = 1;
										}
									} else if ((tile >= 160) && (tile <= 163)) {
										// 160 to 163 wait until they are 16 pixels past the left
										// edge, then charge right 7 pixels per frame along the
										// ground and are removed at the right edge.
										bonus = 500;
										if (hazards[hz + 4] == 0) {
											if (pv - viewX <= -16) {
												hazards[hz + 4] = 1;
											}
										} else {
											if (++hazards[hz + 3] > 2) {
												hazards[hz + 3] = 0;
												hazards[hz + 2] ^= 1;
											}
											hitX1 = pv + 7;
											hitY1 = r + 7;
											drawSprite(this.bufferGraphics, sprites[imageIndex[tile]], pv - viewX, r);
											_hitX2 = pv;
											_hitY2 = r;
											w = 32;
											points = 250;
											if (tile <= 161) {
												deadTile = 162;
												knockUp = 0;
											} else {
												deadTile = 164;
												knockUp = 1;
											}
											hazards[hz + 0] += 7;
											hazards[hz + 1] = heights[(hazards[hz + 0] + 7 + 32) / 4] - 15;
											if (hazards[hz + 0] + 32 - viewX >= viewWidth) {
												hazards[hz + 0] = -128;
											}
											if (hazards[hz + 1] >= 80) {
												hazards[hz + 0] = -128;
											}
											if (autoFire != 0) {
												fireReady = 1;
											}
										}
									} else if ((tile >= 165) && (tile <= 166)) {
										bonus = 50;
										// Sways up to 7 pixels each way (32767 / 4096 = 7).
										int _re = r + sineTable[hazards[hz + 4] % 32] / 4096;
										if (++hazards[hz + 3] > 2) {
											hazards[hz + 3] = 0;
											hazards[hz + 2] = 165 + (hazards[hz + 2] - 165 + 1) % 2;
										}
										hitX1 = pv + 7;
										hitY1 = _re + 7;
										drawSprite(this.bufferGraphics, sprites[imageIndex[tile]], pv - viewX, _re);
										_hitX2 = pv;
										_hitY2 = _re;
										w = 16;
										points = 50;
										deadTile = 167;
										knockUp = 1;
										if ((hazards[hz + 4] != 1)
												|| (hazards[hz + 0] + 32 - playerX < 64)) {
											hazards[hz + 4]++;
											hazards[hz + 0]--;
											hazards[hz + 1]++;
											if (hazards[hz + 1] > 64) {
												hazards[hz + 1] = 64;
											}
										}
										if (autoFire != 0) {
											fireReady = 1;
										}
									} else if (tile == 168) {
										// 168 falls under gravity; once it is below y 80 its speed
										// is reset to the value in slot 4, which sends it back up.
										bonus = 100;
										hazards[hz + 6] += 2;
										hazards[hz + 0] += hazards[hz + 3];
										hazards[hz + 1] += hazards[hz + 6];
										hitX1 = pv + 7;
										hitY1 = r + 15;
										if (hazards[hz + 1] >= 80) {
											hazards[hz + 6] = hazards[hz + 4];
										} else {
											drawSprite(this.bufferGraphics, sprites[imageIndex[tile]],
													hazards[hz + 0] + 32 - viewX, hazards[hz + 1]);
										}
										_hitX2 = pv;
										_hitY2 = r;
										w = 32;
										points = 100;
										deadTile = 169;
										knockUp = 1;
										if (autoFire != 0) {
											fireReady = 1;
										}
									} else if ((tile >= 170) && (tile < 178)) {
										// 首领
										if (cleared != 0) {
											if (hazards[hz + 1] < 72) {
												drawSprite(bufferGraphics, sprites[imageIndex[tile + 1]],
														pv - viewX + hazards[hz + 5], hazards[hz + 1]);
												drawSprite(bufferGraphics, sprites[imageIndex[180]], pv - viewX, 26);
												hazards[hz + 1] += hazards[hz + 3];
												hazards[hz + 3] += 2;
												hazards[hz + 5]++;
												scrollX = -1;
												if (hazards[hz + 1] >= 72) {
													hazards[hz + 3] = 0;
													hazards[hz + 4] = 0;
													hazards[hz + 5] = 0;
													hazards[hz + 6] = 0;
												}
											} else {
												if (hazards[hz + 4] < 80) {
													score += 100;
													if ((hazards[hz + 3] & hazards[hz + 3] / 10) == 0) {
														drawSprite(bufferGraphics, sprites[imageIndex[180]], pv - viewX, 26);
													}
												}
												hazards[hz + 3]++;
												hazards[hz + 4]++;
												if (hazards[hz + 4] == 90) {
													scrollX = 0;
													playSound(1);
												}
											}
										} else {
											// Moves 4 pixels each time slot 4 passes a multiple of
											// 4, once every 4 frames, between (mapEnd - 4) * 16
											// and (mapEnd - 2) * 16; at the right bound it throws
											// a projectile and rests 10 frames.
											if (hazards[hz + 7] == 0) {
												int step = hazards[hz + 4] / 4;
												hazards[hz + 4] = hazards[hz + 4] + 1 & 7;
												if (step != hazards[hz + 4] / 4) {
													pv += hazards[hz + 5] * 4;
													if (pv <= (mapEnd - 4) * 16) {
														hazards[hz + 5] = 1;
													}
													if (pv >= (mapEnd - 2) * 16) {
														hazards[hz + 5] = -1;
														if (convos[2] == 0) {
															hazards[hz + 7] = 10;
															convos[0] = hazards[hz + 0] - 8;
															convos[1] = hazards[hz + 1] + 20;
															convos[2] = 181;
															convos[3] = 0;
															convos[4] = 8;
														}
													}
													hazards[hz + 0] = pv - 32;
												}
											} else {
												hazards[hz + 7]--;
											}
											// 首领的体力保存在 hazards[3]
											if ((hazards[3] > 0) && (playerX + 7 >= pv)
													&& (playerX + 7 <= pv + 24)
													&& (playerY + 16 >= 24)) {
												// Touching the boss while it has hit points left is
												// fatal.
												life = -1;
											}
											// Shots hit only after the 16-frame flash has ended;
											// the head box (x from pv to pv + 24, y from 18 to 38)
											// costs a hit point, while elsewhere level 1 shots
											// bounce.
											if (hazards[hz + 6] == 0) {
												for (int m = 0; m < 12; m += 6) {
													if ((shots[m + 4] == 1) || (shots[m + 4] == 2)) {
														if ((shots[m + 0] + 7 >= pv) && (shots[m + 0] + 7 <= pv + 24)) {
															if ((shots[m + 1] + 7 >= 18) && (shots[m + 1] + 7 <= 38)) {
																hazards[hz + 6] = 16;
																hazards[hz + 4] = 0;
																hazards[3]--;
																shots[m + 4] = 0;
																shots[m + 5] = 0;
																playSound(8);
															} else {
																if (shots[m + 4] == 1) {
																	shots[m + 4] = 4;
																	shots[m + 2] = -shots[m + 2] / 2;
																	playSound(11);
																} else {
																	shots[m + 4] = 3;
																}
																shots[m + 5] = 0;
																playSound(8);
															}
														}
														// At 0 hit points the boss starts falling from y 26
														// at speed -10 and the round counts as cleared.
														if (hazards[3] <= 0) {
															System.gc();
															hazards[hz + 1] = 26;
															hazards[hz + 3] = -10;
															hazards[hz + 4] = 0;
															hazards[hz + 5] = 0;
															cleared = 1;
															scrollX = -1;
															xSpeed = 4;
															direction = 1;
															if (nStage == 1) {
																flagU = true;
																lobbedShots = true;
															}
														}
													}
												}
											} else {
												hazards[hz + 6]--;
											}
											if (hazards[hz + 6] > 0) {
												drawSprite(bufferGraphics, sprites[imageIndex[tile + 1]], pv - viewX, 18);
											} else {
												drawSprite(bufferGraphics, sprites[imageIndex[tile + 0]], pv - viewX, 18);
											}
											if (hazards[hz + 7] == 0) {
												drawSprite(bufferGraphics, sprites[imageIndex[178 + hazards[hz + 4] / 4]], pv - viewX, 26);
											} else {
												drawSprite(bufferGraphics, sprites[imageIndex[180]], pv - viewX, 26);
											}
											if (autoFire != 0) {
												fireReady = 1;
											}
										}
									} else if ((tile != 200) && (tile != 204) && (tile != 214)) {
										// Remaining ids: 215 to 217 burst and disappear; others,
										// such as dead tiles, fall with gravity from their
										// knock-up speed and are removed at y 80.
										if ((tile >= 215) && (tile <= 217)) {
											drawSprite(this.bufferGraphics, sprites[imageIndex[tile]], pv - viewX, 26);
											if (++hazards[hz + 2] > 217) {
												hazards[hz + 0] = -127;
											}
										} else if (hazards[hz + 1] < 80) {
											drawSprite(this.bufferGraphics, sprites[imageIndex[tile]], pv - viewX, r);
											hazards[hz + 1] += hazards[hz + 3];
											hazards[hz + 3] += 2;
										} else {
											hazards[hz + 0] = -128;
										}
									} else if (r < 80) {
										drawSprite(this.bufferGraphics, sprites[imageIndex[tile]], pv - viewX, r);
										hitX1 = pv + 7;
										hitY1 = r + 7;
									}
								} else {
									// 145 and 147 fall under gravity; past y 80 their speed is
									// reset from slot 3.
									bonus = 200;
									hazards[hz + 6] += 2;
									hazards[hz + 1] += hazards[hz + 6];
									hitX1 = pv + 7;
									hitY1 = r + 7;
									if (hazards[hz + 1] >= 80) {
										hazards[hz + 6] = hazards[hz + 3];
									} else {
										drawSprite(this.bufferGraphics, sprites[imageIndex[tile]],
												hazards[hz + 0] + 32 - viewX, hazards[hz + 1]);
									}
									_hitX2 = pv;
									_hitY2 = r;
									w = 32;
									points = 100;
									if (tile == 145) {
										deadTile = 147;
										knockUp = 0;
									} else {
										deadTile = 148;
										knockUp = 1;
									}
									if (autoFire != 0) {
										fireReady = 1;
									}
								}
							} else if (r < 80) {
								// 蛋：打破后出现道具
								int _hit = 0;
								drawSprite(this.bufferGraphics, sprites[imageIndex[tile]], pv - viewX, r);
								hitX1 = pv + 7;
								hitY1 = r + 7;
								for (int m = 0; m < 12; m += 6) {
									if (((shots[m + 4] == 1) || (shots[m + 4] == 2))
											&& (shots[m + 0] + 7 >= pv)
											&& (shots[m + 0] + 7 <= pv + 16)
											&& (shots[m + 1] + 7 >= r)
											&& (shots[m + 1] + 7 <= r + 16)) {
										shots[m + 4] = 3;
										shots[m + 5] = 0;
										this.playSound(12);
										_hit = 1;
									}
								}
								// A kicked egg moves by its stored speed, falls with gravity and
								// has no contact point.
								if (hazards[hz + 6] != 0) {
									hitX1 = -1;
									hazards[hz + 0] += hazards[hz + 4];
									hazards[hz + 1] += hazards[hz + 5];
									hazards[hz + 5] += 2;
									if (hazards[hz + 1] > heights[(hazards[hz + 0] + 7 + 32) / 4] - 16) {
										_hit = 1;
										hazards[hz + 1] = heights[(hazards[hz + 0] + 7 + 32) / 4] - 16;
									}
								}
								// A shot, or a landing after a kick, hatches the egg. 111 first
								// turns into 112; after that, no weapon gives pickup 200, and
								// otherwise slot 3 values 1 and 2 give 204 and 214, 3 and 4 give
								// followers 210 and 212, and any other value removes it.
								if (_hit != 0) {
									if (tile == 111) {
										hazards[hz + 2] = 112;
									} else if (weaponLevel == 0) {
										hazards[hz + 2] = 200;
									} else if (hazards[hz + 3] == 1) {
										hazards[hz + 2] = 204;
									} else if (hazards[hz + 3] == 2) {
										hazards[hz + 2] = 214;
									} else if (hazards[hz + 3] == 3) {
										playerState[0] = hazards[hz + 0];
										playerState[1] = hazards[hz + 1];
										playerState[2] = 210;
										playerState[3] = 0;
										hazards[hz + 0] = -127;
									} else if (hazards[hz + 3] == 4) {
										playerState[0] = hazards[hz + 0];
										playerState[1] = hazards[hz + 1];
										playerState[2] = 212;
										playerState[3] = 0;
										hazards[hz + 0] = -127;
									} else {
										hazards[hz + 0] = -128;
									}
								}
								if (autoFire != 0) {
									fireReady = 1;
								}
							}
							// 子弹命中
							if ((_hitX2 >= 0) && (_hitY2 >= 0)) {
								// A shot kills the enemy: its points are scored, the sprite
								// becomes deadTile, and knockUp gives it an upward speed of -6
								// before it falls out.
								for (int m = 0; m < 12; m += 6) {
									if (((shots[m + 4] == 1) || (shots[m + 4] == 2))
											&& (shots[m + 0] + 7 >= _hitX2)
											&& (shots[m + 0] + 7 <= _hitX2 + w)
											&& (shots[m + 1] + 7 >= _hitY2)
											&& (shots[m + 1] + 7 <= _hitY2 + 16)) {
										score += points;
										hazards[hz + 2] = deadTile;
										if (knockUp != 0) {
											hazards[hz + 3] = -6;
										}
										shots[m + 4] = 3;
										shots[m + 5] = 0;
										this.playSound(8);
									}
								}
							}
							// 与主角接触
							if ((hitX1 >= 0) && (hitY1 >= 0)
									&& (playerX + 7 >= hitX1 - 6)
									&& (playerX + 7 <= hitX1 + 6)
									&& (playerY + 24 >= hitY1 - 6)
									&& (playerY + 8 <= hitY1 + 6)) {
								// The box: the player's centre x within 6 pixels of the contact
								// point, and the point between playerY + 2 and playerY + 30
								// vertically.
								System.gc();
								if ((tile != 111) && (tile != 112)) {
									if (tile == 200) {
										this.playSound(10);
										// 200 raises a weapon-less or level 1 player to level 1
										// and leaves level 2 alone; 204 always sets 2.
										if (weaponLevel != 2) {
											weaponLevel = 1;
										}
										hazards[hz + 0] = -128;
									} else if (tile == 204) {
										this.playSound(10);
										weaponLevel = 2;
										hazards[hz + 0] = -128;
									} else if (tile == 214) {
										this.playSound(10);
										powerMode = true;
										hazards[hz + 0] = -128;
									} else if (tile == 119) {
										if (playerState[2] == 210) {
											hazards[hz + 2] = 215;
											hazards[hz + 3] = 0;
										} else if (powerMode) {
											powerMode = false;
											characterAni = 0;
											action = 5;
											ySpeed = -10;
											xSpeed = direction * 4;
											playSound(12);
											life--;
										} else if (dying == 0) {
											action = 19;
											direction = 1;
											characterAni = 0;
											dying = 1;
											xSpeed = 0;
											ySpeed = -12;
										}
									} else if (playerState[2] == 210) {
										score += bonus;
										hazards[hz + 2] = 215;
										hazards[hz + 3] = 0;
									} else if (powerMode) {
										powerMode = false;
										characterAni = 0;
										action = 5;
										ySpeed = -10;
										xSpeed = direction * 4;
										playSound(12);
										life--;
										hazards[hz + 2] = 215;
										hazards[hz + 3] = 0;
									} else {
										life = -1;
									}
								} else {
									// 踢蛋
									hazards[hz + 4] = xSpeed;
									hazards[hz + 5] = -6;
									hazards[hz + 6] = 1;
								}
							}
							if (firstHazard > hz) {
								firstHazard = hz;
							}
						}
					}
					if (firstHazard < hzLimit) {
						hzStart = firstHazard;
					}

					// 飞行物
					if (convos[2] != 0) {
						if (convos[2] != 215) {
							// Flies left 3 pixels per frame, drops one pixel per frame for the
							// frames counted in slot 4, and clears once 64 pixels behind the view.
							convos[0] -= 3;
							if (convos[4] > 0) {
								convos[4]--;
								convos[1]++;
							}
							drawSprite(this.bufferGraphics, sprites[imageIndex[convos[2] + convos[3] / 4]],
									convos[0] + 32 - viewX, convos[1]);
							convos[3] = (convos[3] + 1) % 8;
							if (convos[0] + 32 < viewX - 64) {
								convos[2] = 0;
							}
							if ((dying == 0) && (cleared == 0)
									&& (playerX + 7 - 32 >= convos[0])
									&& (playerX + 7 - 32 <= convos[0] + 16)
									&& (playerY + 24 >= convos[1])
									&& (playerY + 8 <= convos[1] + 16)) {
								System.gc();
								if (playerState[2] == 210) {
									convos[2] = 0;
								} else if (powerMode) {
									powerMode = false;
									characterAni = 0;
									action = 5;
									ySpeed = -10;
									xSpeed = direction * 4;
									playSound(12);
									life--;
									convos[2] = 215;
									convos[3] = 0;
								} else {
									life = -1;
								}
							}
						} else {
							drawSprite(this.bufferGraphics, sprites[imageIndex[215 + convos[3]]],
									convos[0] + 32 - viewX, convos[1]);
							if (++convos[3] > 2) {
								convos[2] = 0;
							}
						}
					}

					// The player and HUD are drawn while playing and while the boss falls (scrollX
					// -1).
					if ((cleared == 0) || (scrollX < 0)) {
						// 主角
						if ((playerY + 32 < 96) && (playerX - viewX + 16 < viewWidth)) {
							if (powerMode) {
								characterAni = (characterAni + 1) % 8;
								if (direction < 0) {
									drawSprite(this.bufferGraphics, images[spriteIndex[spriteBase + 8 + characterAni / 4]],
											playerX - viewX, playerY);
								} else {
									drawSprite(this.bufferGraphics, images[spriteIndex[spriteBase + 6 + characterAni / 4]],
											playerX - viewX, playerY);
								}
							} else {
								// Walk frames step by 2 through 0 to 10, so characterAni / 4 picks
								// frames 0 to 2; a shot pose lasts until the counter passes 3,
								// about four frames.
								if (action == 0) {
									characterAni = (characterAni + 2) % 12;
								}
								if ((action == 4) && (++characterAni > 3)) {
									action = 0;
								}
								if (action >= 5) {
									characterAni = 0;
								}
								if (direction == 1) {
									drawSprite(this.bufferGraphics,
											images[spriteIndex[spriteBase + 0 + action + characterAni / 4]],
											playerX - viewX, playerY);
								} else {
									drawSprite(this.bufferGraphics,
											images[spriteIndex[spriteBase + 10 + action + characterAni / 4]],
											playerX - viewX, playerY);
								}
							}
						}

						// 跟随主角的精灵
						if (playerState[2] != 0) {
							// The follower's timer pauses while showPromo is set; after 200 ticks
							// the follower flies off up and left and is cleared once above the
							// screen.
							if (!showPromo) {
								playerState[3]++;
							}
							if (playerState[3] >= 200) {
								playerState[0] -= 5;
								playerState[1] -= 5;
								if (playerState[1] < 0) {
									playerState[2] = 0;
								} else {
									drawSprite(this.bufferGraphics,
											sprites[imageIndex[playerState[2] + (playerState[3] & 1)]],
											playerState[0] + 32 - viewX, playerState[1]);
								}
							} else {
								// Until then it eases 2 pixels per frame toward a point 16 left of
								// and 4 above the player.
								if (playerState[0] + 32 < playerX - 16) {
									playerState[0] += 2;
								}
								if (playerState[0] + 32 > playerX - 16) {
									playerState[0] -= 2;
								}
								if (playerState[1] < playerY - 4) {
									playerState[1] += 2;
								}
								if (playerState[1] > playerY - 4) {
									playerState[1] -= 2;
								}
								drawSprite(this.bufferGraphics,
										sprites[imageIndex[playerState[2] + (playerState[3] & 1)]],
										playerState[0] + 32 - viewX, playerState[1]);
							}
						}

						// Shots move by their speed, with y changing by half the vertical speed,
						// which grows by 1 each frame; they clear when off the view, at y 80 or
						// below, or inside the ground.
						for (int m = 0; m < 12; m += 6) {
							if (shots[m + 4] != 0) {
								shots[m + 0] += shots[m + 2];
								shots[m + 1] += shots[m + 3] / 2;
								shots[m + 3]++;
								if ((shots[m + 0] + 16 >= viewX)
										&& (shots[m + 0] <= viewX + viewWidth)
										&& (shots[m + 1] < 80)
										&& (heights[(shots[m + 0] + 8) / 4] >= shots[m + 1] + 8)) {
									if (shots[m + 4] == 1) {
										shots[m + 5] = shots[m + 5] + 1 & 3;
										drawSprite(this.bufferGraphics, sprites[imageIndex[200 + shots[m + 5]]],
												shots[m + 0] - viewX, shots[m + 1]);
									} else if (shots[m + 4] == 2) {
										shots[m + 5] = (shots[m + 5] + 1) % 3;
										drawSprite(this.bufferGraphics, sprites[imageIndex[204 + shots[m + 5]]],
												shots[m + 0] - viewX, shots[m + 1]);
									} else if (shots[m + 4] == 3) {
										drawSprite(this.bufferGraphics, sprites[imageIndex[215 + shots[m + 5]]],
												shots[m + 0] - viewX, shots[m + 1]);
										if (++shots[m + 5] >= 3) {
											shots[m + 4] = 0;
										}
									} else if (shots[m + 4] == 4) {
										shots[m + 5] = shots[m + 5] + 1 & 3;
										drawSprite(this.bufferGraphics, sprites[imageIndex[200 + shots[m + 5]]],
												shots[m + 0] - viewX, shots[m + 1]);
									}
								} else {
									shots[m + 4] = 0;
								}
							}
						}

						// 体力条
						for (int m = 0; m < 8; m++) {
							if (m < life) {
								drawSprite(this.bufferGraphics, sprites[imageIndex[253]], viewWidth - 42 + m * 5, 2);
							} else {
								drawSprite(this.bufferGraphics, sprites[imageIndex[254]], viewWidth - 42 + m * 5, 2);
							}
						}
					}
					setOrigin(bufferGraphics, 0, 0);
					// Progress marker: 112 pixels times the columns passed, over the map length;
					// at playerX 1056 of 132 columns that is 112 * 66 / 132 = 56.
					int progressX = (viewWidth - 16) * (playerX / 16) / map.length;
					bufferGraphics.setColor(0);
					fillBox(bufferGraphics, 0, scrollY + 96, 128, 149 - (scrollY + 96));
					drawSprite(bufferGraphics, sprites[imageIndex[60]], 0, scrollY + 112 - 14);
					drawSprite(bufferGraphics, sprites[imageIndex[64]], viewWidth - 16, scrollY + 112 - 14);
					drawSprite(bufferGraphics, images[spriteIndex[spriteBase]], progressX, scrollY + 96);
					setOrigin(bufferGraphics, 0, 0);
					// Soft keys are blank during the exit, and are set to pause and menu whenever
					// actionDone is true: on the first frame of a life and after leaving a pause
					// or the menu question.
					if ((cleared != 0) && (scrollX >= 0)) {
						setSoftKeyLabel(0, null);
						setSoftKeyLabel(1, null);
					} else if (actionDone) {
						System.gc();
						setSoftKeyLabel(0, "暂停");
						setSoftKeyLabel(1, "菜单");
					}

					// rr lifts the lives and fire icons from the lower bar to the top row.
					int rr = 90;

					this.bufferGraphics.setColor(0, 0, 0);
					fillBox(bufferGraphics, 0, 0, 128, scrollY);

					setOrigin(bufferGraphics, 0, 0);
					drawSprite(this.bufferGraphics, sprites[imageIndex[222]], 5, 95 - rr); // 残机

					drawWhiteText(bufferGraphics, "X", 25, 95 - rr + fontHeight);
					drawWhiteText(bufferGraphics, "" + lives, 32, 95 - rr + fontHeight);

					boolean fireFlag = true;
					boolean scoreFlag = false;

					// The fire icon is 229 with autoFire on and 228 with it off.
					if (fireFlag) {
						setOrigin(bufferGraphics, 0, 0);
						if (autoFire != 0)
							drawSprite(this.bufferGraphics, sprites[imageIndex[229]], 5, 111 - rr);
						else
							drawSprite(this.bufferGraphics, sprites[imageIndex[228]], 5, 111 - rr);
					}

					if (scoreFlag) {
						setOrigin(bufferGraphics, 0, 0);

						drawWhiteText(bufferGraphics, "积分",
								73 - this.font.stringWidth("积分") - 15, 107 - rr + this.fontHeight);
						// 绘制累计分数
						for (int m = 1, q = 125; m <= 10000000; m *= 10) {
							drawWhiteText(bufferGraphics, "" + (score / m % 10),
									-7 + q, 107 - rr + this.fontHeight);
							q -= 7;
						}
					}

					setOrigin(bufferGraphics, 0, 0);
					// 过关时以主角为中心收缩的圆形遮罩
					if ((cleared != 0) && (scrollX >= 0)) {
						promoEnabled = false;
						bufferGraphics.setColor(3342489);
						// 16 strips, each wipeSize / 16 tall, leave an opening with a half-width
						// of sineTable[m] * wipeSize / 65536; at wipeSize 256 the middle strip (m
						// = 8) is open 127 pixels each side.
						for (int m = 0; m < 16; m++) {
							int q = sineTable[m] * wipeSize / 65536;
							int bx1 = playerX + 7 - viewX - q;
							int bx2 = playerX + 7 - viewX + q;
							int by1 = playerY + 16 - wipeSize / 2 + (m + 0) * wipeSize / 16;
							int by2 = playerY + 16 - wipeSize / 2 + (m + 1) * wipeSize / 16;
							if (by1 < 0) {
								by1 = 0;
							}
							if (by2 < 0) {
								by2 = 0;
							}
							if (by2 - by1 > 0) {
								if (bx1 > 0) {
									fillBox(bufferGraphics, 0, by1, bx1, by2 - by1);
								}
								if (bx2 < 128) {
									fillBox(bufferGraphics, bx2, by1, 128 - bx2, by2 - by1);
								}
							}
						}
						if (playerY + 16 - wipeSize / 2 > 0) {
							fillBox(bufferGraphics, 0, 0, 128, playerY + 16 - wipeSize / 2);
						}
						fillBox(bufferGraphics, 0, playerY + 16 + wipeSize / 2, 128,
								149 - (playerY + 16 - wipeSize / 2));
						// scrollX grows 0, 1, 2, 4, 7, 11, 17, 26, 40, 61, 92, 139, 209, 314, so
						// the circle closes in 13 frames.
						scrollX += scrollX / 2 + 1;
						if ((playerY + 32 < 96) && (playerX - viewX + 16 < viewWidth)) {
							if (powerMode) {
								characterAni = (characterAni + 1) % 8;
								drawSprite(this.bufferGraphics, images[spriteIndex[spriteBase + 6 + characterAni / 4]],
										playerX - viewX, playerY + scrollY);
							} else {
								characterAni = (characterAni + 2) % 12;
								drawSprite(this.bufferGraphics, images[spriteIndex[spriteBase + characterAni / 4]],
										playerX - viewX, playerY + scrollY);
							}
						}
					}
				} else {
					// 过关结算
					setOrigin(bufferGraphics, 0, 0);
					// progress climbs from 0 to 16 and counts the bonus up on screen; once
					// tallyTicks passes 32 the full bonus is added and playStage returns true.
					int progress = tallyTicks;
					System.gc();
					if (progress > 16) {
						progress = 16;
					}
					// Bonus: 500 per life point, 50 per fruit and 5000 for all fruits; 6 points
					// and 4 of 4 fruits give 3000 + 200 + 5000 = 8200.
					int bonusScore = life * 500 + fruitsEaten * 50;
					if (fruitsEaten == fruitLimit / 3) {
						bonusScore += 5000;
					}
					bufferGraphics.setColor(3342489);
					fillBox(bufferGraphics, 0, 0, 128, 149);
					int heroX;
					int heroY;
					// In the boss round the hero slides from where it stood to (16, 80) over 16
					// frames.
					if (sub_nStage == 3) {
						heroX = 16 * progress / 16 + (playerX - viewX) * (16 - progress) / 16;
						heroY = 80 * progress / 16 + playerY * (16 - progress) / 16;
					} else {
						heroX = 16;
						heroY = 80;
					}
					int digitsRight = 102;
					characterAni = (characterAni + 2) % 12;
					drawSprite(bufferGraphics, images[spriteIndex[spriteBase + characterAni / 4]], heroX, heroY);
					drawWhiteText(bufferGraphics, "回合", 7, 44 + fontHeight);
					drawWhiteText(bufferGraphics, "积分", 33, 44 + fontHeight);
					int m = 1;
					int q = digitsRight + 9;
					while (m <= 10000000) {
						drawWhiteText(bufferGraphics, "" + (bonusScore * progress / 16 / m % 10), 15 + q - 5,
								45 + fontHeight);
						m *= 10;
						q -= 7;
					}
					drawWhiteText(bufferGraphics, "总", 7, 59 + fontHeight);
					drawWhiteText(bufferGraphics, "积分", 33, 59 + fontHeight);
					m = 1;
					q = digitsRight + 9;
					while (m <= 10000000) {
						drawWhiteText(bufferGraphics, "" + ((score + bonusScore * progress / 16) / m % 10),
								15 + q - 5, 60 + fontHeight);
						m *= 10;
						q -= 7;
					}
					if (tallyTicks > 32) {
						System.gc();
						score += bonusScore;
						return true;
					}
					tallyTicks++;
				}

				if (promoEnabled) {
					if (!PromoText.isDone() && ++tipTimer >= 80) {
						PromoText.draw(bufferGraphics, PromoText.lines[1][0], 25, 132, 80);
						PromoText.start();
						PromoText.setSpeed(1);
					}
					if (PromoText.isDone()) {
						PromoText.setShown(false);
						tipTimer = 0;
					}
				}
				this.actionDone = false;
				this.refreshScreen();

				// 掉出画面即失去一条命
				if (((cleared == 0) || (dying != 0)) && (playerY + 32 >= 96)) {
					System.gc();
					// Leaving the frame loop costs a life; while the round is being exited and the
					// player is not dying, falling does not count.
					break;
				}
				System.gc();
			}

			System.gc();
			// Quitting returns false after recording the high score.
			if (quitStage) {
				if (highScore < score) {
					highScore = score;
				}
				return false;
			}

			// A lost life also loses power mode and the weapon.
			powerMode = false;
			weaponLevel = 0;
			// Out of lives: the lower bar shows the game-over lines, and yes opens the continue
			// purchase. A failed send or a no returns false; on success the prompt loop keeps
			// running while waiting is set.
			if (--lives < 0) {
				this.playSound(4);
				setOrigin(this.bufferGraphics, 0, this.scrollY);
				this.bufferGraphics.setColor(0);
				fillBox(this.bufferGraphics, 0, 96, viewWidth, 53);
				if (highScore < score) {
					highScore = score;
				}
				drawWhiteText(bufferGraphics, PromoText.lines[2][0],
						64 - this.font.stringWidth(PromoText.lines[2][0]) / 2, 40 + this.fontHeight);
				drawWhiteText(bufferGraphics, PromoText.lines[2][1],
						64 - this.font.stringWidth(PromoText.lines[2][1]) / 2, 55 + this.fontHeight);

				setSoftKeyLabel(1, "是");
				setSoftKeyLabel(0, "否");
				refreshScreen();
				// 玩家继续游戏选择流程
				while (waiting) {
					int[] flag = this.readKeys();
					if (flag[4] == 1) {
						PromoText.select((byte) 2);

						smsCode = "0003";
						smsType = 3;
						feeText = SmsFeeApi.c(smsType);
						if (feeText == "") {
							feeText = "1.5";
						}
						showMenu(bufferGraphics, new String[] { "游戏结束,是否续",
								"关?按确定可拥有",
								"2命继续本次游戏",
								"购买" + feeText + "元",
								"中途取消无效,", "无其他费用." }, 1);

						if (sendStatus != 0) {
							midlet.openCharge(1);
							return false;
						}
						midlet.openBuy(0);
					}
					if (flag[5] == 1) {
						return false;
					}
					sleep(100);
				}
				continue;
			}
			// Otherwise, after a pause of one second, the next life begins from the start of the
			// current piece.
			this.playSound(3);
			sleep(1000);
		}
	}

	/**
	 * Derives the tile row and the fine height table from the ground bytes. groundBuf gets one
	 * tile id per pair of columns, or three columns on slopes, and -1 elsewhere; bgmap gets four
	 * height entries per column, with gaps set to 127 so nothing can stand there. Tile ids are the
	 * piece's base from byte 0 of its header group plus a shape offset from 0 to 4, falling back
	 * to the base when imageIndex has no image for it.
	 */
	public void buildLevel(Image[] sprites, byte[] groundBuf,
			byte[] bgmap, byte[] map, byte[] bottoms) {

		for (int i = 0; i < groundBuf.length; i++) {
			groundBuf[i] = -1;
		}

		for (int i = 0; i < bgmap.length; i++) {
			bgmap[i] = map[i / 4];

			// Bytes of 0x60 and above mark gaps.
			if (bgmap[i] >= 0x60) {
				bgmap[i] = 127;
			}
		}

		groundBuf[0] = 1;
		int l = 2;
		while (l < groundBuf.length) {
			// Columns 2 to 33 use header group 0, 34 to 65 group 1, and so on; & 3 keeps the group
			// within 0 to 3, so columns 130 and 131 map back to group 0.
			byte t = bottoms[((l - 2) / 32 & 0x3) * 4 + 0];

			if (map[l] >= 0x60) {
				l++;
			} else if (l + 2 >= groundBuf.length) {
				groundBuf[l] = (byte) (1 + t);
				if (imageIndex[groundBuf[l]] == -1) {
					groundBuf[l] = t;
				}
				l += 2;
			} else if ((map[(l + 1)] - map[l]) >= 4) {
				// 上坡
				groundBuf[l] = (byte) (4 + t);
				if (imageIndex[groundBuf[l]] == -1) {
					groundBuf[l] = t;
				}
				// Twelve entries, three columns, ramp by k * 16 / 12 from this column's byte: k =
				// 6 adds 8 and k = 11 adds 14.
				for (int k = 0; k < 12; k++) {
					bgmap[(k + l * 4)] = ((byte) (map[l] + k * 16 / 12));
				}
				l += 3;
			} else if ((map[l] - map[(l + 1)]) >= 4) {
				// 下坡
				groundBuf[l] = (byte) (3 + t);
				if (imageIndex[groundBuf[l]] == -1) {
					groundBuf[l] = t;
				}
				for (int k = 0; k < 12; k++) {
					bgmap[(k + l * 4)] = ((byte) (map[l] - k * 16 / 12));
				}
				l += 3;
			} else if (map[(l - 1)] / 16 > map[l] / 16) {
				groundBuf[l] = (byte) (0 + t);
				if (imageIndex[groundBuf[l]] == -1) {
					groundBuf[l] = t;
				}
				l += 2;
			} else if (map[(l + 2)] / 16 > map[(l + 1)] / 16) {
				groundBuf[l] = (byte) (2 + t);
				if (imageIndex[groundBuf[l]] == -1) {
					groundBuf[l] = t;
				}
				l += 2;
			} else {
				groundBuf[l] = (byte) (1 + t);
				if (imageIndex[groundBuf[l]] == -1) {
					groundBuf[l] = t;
				}
				l += 2;
			}
		}
	}

	/**
	 * Two passes: count the records with ids 105 to 110, then copy x, y and id into an exactly
	 * sized array of triples.
	 */
	public int[] extractFruits(int[] lines) {
		int t = 0;
		for (int l = 0; l < lines.length; l += 6) {
			if (lines[l + 2] < 105 || lines[l + 2] >= 111) {
				continue;
			}
			t++;
		}
		int[] buffer = new int[t * 3];
		int l = 0;
		for (int k = 0; k < lines.length; k += 6) {
			if (lines[k + 2] < 105 || lines[k + 2] >= 111) {
				continue;
			}
			buffer[(l * 3 + 0)] = lines[(k + 0)];
			buffer[(l * 3 + 1)] = lines[k + 1];
			buffer[(l * 3 + 2)] = lines[k + 2];
			l++;
		}
		return buffer;
	}

	/**
	 * Ids 1 to 92 become scenery triples of x, y and id, by the same count-then-copy scheme.
	 */
	public int[] extractItems(int[] lines) {
		int t = 0;
		for (int k = 0; k < lines.length; k += 6) {
			if (lines[k + 2] <= 0 || lines[k + 2] >= 93) {
				continue;
			}
			t++;
		}
		int[] buffer = new int[t * 3];
		int l = 0;
		for (int k = 0; k < lines.length; k += 6) {
			if (lines[k + 2] <= 0 || lines[k + 2] >= 93) {
				continue;
			}
			buffer[(l * 3 + 0)] = lines[(k + 0)];
			buffer[(l * 3 + 1)] = lines[(k + 1)];
			buffer[(l * 3 + 2)] = lines[(k + 2)];
			l++;
		}
		return buffer;
	}

	/**
	 * Ids 100 to 104 become platform records of eight ints; slots 6 and 7 start at 0.
	 */
	public int[] extractMovers(int[] lines) {
		int t = 0;
		for (int k = 0; k < lines.length; k += 6) {
			if (lines[(k + 2)] < 100 || lines[(k + 2)] >= 105) {
				continue;
			}
			t++;
		}
		int[] buffer = new int[t * 8];
		int k = 0;
		for (int l = 0; l < lines.length; l += 6) {
			if (lines[(l + 2)] < 100 || lines[(l + 2)] >= 105) {
				continue;
			}
			buffer[(k * 8 + 0)] = lines[(l + 0)];
			buffer[(k * 8 + 1)] = lines[(l + 1)];
			buffer[(k * 8 + 2)] = lines[(l + 2)];
			buffer[(k * 8 + 3)] = lines[(l + 3)];
			buffer[(k * 8 + 4)] = lines[(l + 4)];
			buffer[(k * 8 + 5)] = lines[(l + 5)];
			// 有移动范围的平台：把范围换算成绝对坐标
			if ((buffer[(k * 8 + 4)] != 0) || (buffer[(k * 8 + 5)] != 0)) {
				// A range given with mode 0 becomes mode 2, vertical, offset by y; mode 1 stays
				// horizontal, offset by x; direction 1 starts it toward the larger bound. With y
				// 40 and a range of 0 to 20, mode 0 gives bounds 40 and 60.
				if (buffer[(k * 8 + 3)] == 0) {
					buffer[(k * 8 + 3)] = 2;
					buffer[(k * 8 + 4)] += buffer[(k * 8 + 1)];
					buffer[(k * 8 + 5)] += buffer[(k * 8 + 1)];
				} else if (buffer[(k * 8 + 3)] == 1) {
					buffer[(k * 8 + 3)] = 1;
					buffer[(k * 8 + 4)] += buffer[(k * 8 + 0)];
					buffer[(k * 8 + 5)] += buffer[(k * 8 + 0)];
				}
				buffer[(k * 8 + 7)] = 1;
			}
			k++;
		}
		return buffer;
	}

	/**
	 * Keeps eggs (111) and ids 119 to 169 as eight-int records with slots 6 and 7 at 0; boss ids
	 * of 170 and above are not taken from the file, since playStage adds the boss itself.
	 */
	public int[] extractHazards(int[] lines) {
		int t = 0;
		for (int k = 0; k < lines.length; k += 6) {
			if ((lines[(k + 2)] != 111)
					&& ((lines[(k + 2)] < 119) || (lines[(k + 2)] >= 170))) {
				continue;
			}
			t++;
		}
		int[] buffer = new int[t * 8];
		int k = 0;
		for (int l = 0; l < lines.length; l += 6) {
			if ((lines[(l + 2)] != 111)
					&& ((lines[(l + 2)] < 119) || (lines[(l + 2)] >= 170))) {
				continue;
			}
			buffer[(k * 8 + 0)] = lines[(l + 0)];
			buffer[(k * 8 + 1)] = lines[(l + 1)];
			buffer[(k * 8 + 2)] = lines[(l + 2)];
			buffer[(k * 8 + 3)] = lines[(l + 3)];
			buffer[(k * 8 + 4)] = lines[(l + 4)];
			buffer[(k * 8 + 5)] = lines[(l + 5)];
			k++;
		}
		return buffer;
	}

	/**
	 * Keeps the x and y of id 115; the third slot starts at 0, the unused-spring state.
	 */
	public int[] extractCoins(int[] lines) {
		int t = 0;
		for (int l = 0; l < lines.length; l += 6) {
			if (lines[l + 2] != 115) {
				continue;
			}
			t++;
		}
		int[] buffer = new int[t * 3];
		int l = 0;
		for (int k = 0; k < lines.length; k += 6) {
			if (lines[k + 2] != 115) {
				continue;
			}
			buffer[(l * 3 + 0)] = lines[(k + 0)];
			buffer[(l * 3 + 1)] = lines[(k + 1)];
			l++;
		}
		return buffer;
	}

	/**
	 * Keeps ids 113, 114 and 117 as four-int records, leaving out 117 when options bit 8 is set
	 * and 113 and 114 when bit 9 is set; slot 3 starts at 0. Both passes have to use the same
	 * test, or the copy overruns the array or leaves zero records at the end.
	 */
	public int[] extractDoors(int[] lines) {
		int t = 0;
		for (int k = 0; k < lines.length; k += 6) {
			if (((lines[(k + 2)] != 113) && (lines[(k + 2)] != 114) && (lines[(k + 2)] != 117))
					|| ((lines[(k + 2)] == 117) && ((options & 0x100) != 0))
					|| ((lines[(k + 2)] <= 114) && ((options & 0x200) != 0))) {
				continue;
			}
			t++;
		}
		int[] buffer = new int[t * 4];
		int k = 0;
		for (int l = 0; l < lines.length; l += 6) {
			if (((lines[(l + 2)] != 113) && (lines[(l + 2)] != 114) && (lines[(l + 2)] != 117))
					|| ((lines[(l + 2)] == 117) && ((options & 0x100) != 0))
					|| ((lines[(l + 2)] <= 114) && ((options & 0x200) != 0))) {
				continue;
			}
			buffer[(k * 4 + 0)] = lines[(l + 0)];
			buffer[(k * 4 + 1)] = lines[(l + 1)];
			buffer[(k * 4 + 2)] = lines[(l + 2)];
			k++;
		}
		return buffer;
	}

	/**
	 * Startup order matters: bufferGraphics first, since every draw helper uses it; the title
	 * image before drawLoading, which lays out around it; then both image tables, the ticker that
	 * the frame loops wait on, and runGame. Any Throwable, a failed load included, ends here with
	 * a stack trace.
	 */
	public void startApp(MIDlet midlet) {
		try {
			this.app = midlet;

			this.bufferGraphics = this.getBufferGraphics();

			try {
				this.titleImage = Image.createImage("/t_cn.png");
				drawLoading();
			} catch (Exception localException1) {
			}

			// Called outside the inner try as well; if the title image failed to load, this call
			// throws and startup stops at the outer catch.
			drawLoading();

			flushLoading();

			// Each loader also fills its index array: spriteIndex here and imageIndex in the next
			// call.
			Image[] tiles = loadImages("/img2.dat");
			Image[] sprites = loadImagesIndexed("/img.dat", tiles);

			this.startTicker();

			this.refreshScreen();

			this.onInit();

			runGame(sprites, tiles);
			this.finishStage();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Records a new high score, then converts score to wallet points at 140 to 1. The remainder is
	 * dropped, so 1000 adds 7.
	 */
	public void finishStage() {
		if (highScore < score) {
			highScore = score;
		}
		addScore(score / 140);
		score = 0;
	}

	/**
	 * Empty hook, run once after loading and before runGame.
	 */
	public void onInit() {
	}

	/**
	 * frameTick advances once every frameDelay milliseconds. stopped is raised when active is cleared,
	 * which is what stopTicker waits for.
	 */
	public void startTicker() {
		new Thread() {
			public void run() {
				while (active) {
					frameTick++;
					try {
						StageCanvas.this.sleep(frameDelay);
					} catch (Exception localException) {
					}
				}
				stopped = true;
			}
		}.start();
	}

	/**
	 * Blocks until the ticker thread has exited; call it only after startTicker, because otherwise
	 * stopped is never set and the wait does not end.
	 */
	public void stopTicker() {
		active = false;
		while (!stopped) {
			try {
				sleep(10);
			} catch (Exception localException) {
			}
		}
	}

	/**
	 * Reads length-prefixed image data into slots 5 to 24; slots 0 to 4 stay empty, and 6, 12, 14,
	 * 16 and 22 reuse the image before them without reading. The .index file then gives 45 pairs
	 * of frame id and slot for spriteIndex, with -1 elsewhere. On any error it prints a trace and
	 * returns null.
	 */
	public Image[] loadImages(String path) {
		try {
			DataInputStream s = new DataInputStream(getClass()
					.getResourceAsStream(path));
			Image[] imgs = new Image[25];
			for (int i = 5; i < imgs.length; i++) {
				if (i == 6) {
					imgs[i] = imgs[5];
				} else if (i == 12) {
					imgs[i] = imgs[11];
				} else if (i == 14) {
					imgs[i] = imgs[13];
				} else if (i == 16) {
					imgs[i] = imgs[15];
				} else if (i == 22) {
					imgs[i] = imgs[21];
				} else {
					byte[] buffer = new byte[s.readInt()];
					s.readFully(buffer);
					imgs[i] = Image.createImage(buffer, 0, buffer.length);
					drawLoading();
				}
			}
			s.close();
			DataInputStream ss = new DataInputStream(getClass()
					.getResourceAsStream(path + ".index"));
			spriteIndex = new int[60];
			for (int i = 0; i < spriteIndex.length; i++) {
				spriteIndex[i] = -1;
			}
			for (int i = 0; i < 45; i++) {
				spriteIndex[ss.readShort()] = ss.readShort();
			}
			ss.close();
			System.gc();
			return imgs;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Same scheme for 180 sprite slots: listed slots alias an earlier image or are skipped without
	 * reading data, and a zero length leaves a slot null. The skip list has to match the file,
	 * since skipped slots consume nothing from the stream. The index file gives 180 pairs of
	 * sprite id and slot for imageIndex.
	 */
	public Image[] loadImagesIndexed(String path, Image[] imgs2) {
		try {
			DataInputStream s = new DataInputStream(getClass()
					.getResourceAsStream(path));
			Image[] imgs = new Image[180];

			// 重复的图片共用同一对象，未使用的序号留空
			for (int i = 1; i < imgs.length; i++) {
				if ((i == 2) || (i == 3)) {
					imgs[i] = imgs[1];
				} else if ((i == 6) || (i == 7) || (i == 8) || (i == 10)) {
					// 不使用
				} else if (i == 13) {
					imgs[i] = imgs[12];
				} else if ((i == 19) || (i == 20) || (i == 21) || (i == 24)
						|| (i == 25) || (i == 26) || (i == 27) || (i == 28)
						|| (i == 30) || (i == 33) || ((i >= 35) && (i <= 47))) {
					// 不使用
				} else if ((i == 53) || (i == 54)) {
					imgs[i] = imgs[52];
				} else if (i == 56) {
					imgs[i] = imgs[54];
				} else if (i == 64) {
					imgs[i] = imgs[63];
				} else if ((i == 65) || (i == 66)) {
					// 不使用
				} else if (i == 73) {
					imgs[i] = imgs[72];
				} else if (i == 76) {
					imgs[i] = imgs[75];
				} else if (i == 78) {
					imgs[i] = imgs[77];
				} else if (i == 88) {
					imgs[i] = imgs[87];
				} else if (i == 92) {
					imgs[i] = imgs[91];
				} else if ((i == 98) || (i == 99) || (i == 100) || (i == 101)
						|| (i == 102)) {
					// 不使用
				} else if (i == 110) {
					imgs[i] = imgs[108];
				} else if (i == 111) {
					imgs[i] = imgs[109];
				} else if ((i == 112) || (i == 113) || (i == 114) || (i == 115)
						|| (i == 116) || (i == 117) || (i == 118)) {
					// 不使用
				} else if (i == 120) {
					imgs[i] = imgs[119];
				} else if ((i == 130) || (i == 131) || (i == 133) || (i == 134)
						|| (i == 136) || (i == 138) || ((i >= 139) && (i <= 141))
						|| ((i >= 144) && (i <= 162))
						|| ((i >= 165) && (i <= 179))) {
					// 不使用
				} else {
					byte[] buffer = new byte[s.readInt()];
					if (buffer.length > 0) {
						s.readFully(buffer);
						imgs[i] = Image.createImage(buffer, 0, buffer.length);
						drawLoading();
					}
				}
			}
			s.close();
			DataInputStream ss = new DataInputStream(getClass()
					.getResourceAsStream(path + ".index"));
			imageIndex = new int[274];
			for (int i = 0; i < imageIndex.length; i++) {
				imageIndex[i] = -1;
			}
			for (int i = 0; i < imgs.length; i++) {
				imageIndex[ss.readShort()] = ss.readShort();
			}
			ss.close();
			System.gc();
			return imgs;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Paints only on every fifth call; step is calls / 5, capped at 45, and the bar fill is 4
	 * pixels per step.
	 */
	public void drawLoading() {
		if (loadProgress++ % 5 == 0) {
			int step = loadProgress / 5;
			if (step > 45) {
				step = 45;
			}
			bufferGraphics.setColor(0);
			fillBox(bufferGraphics, 0, 0, 128, 149);
			drawSprite(bufferGraphics, titleImage, (128 - titleImage.getWidth()) / 2, (149 - titleImage.getHeight()) / 2);
			drawWhiteText(bufferGraphics, "(c)ExampleCo", 34, (149 - titleImage.getHeight()) / 2 + titleImage.getHeight() + 15);
			bufferGraphics.setColor(16777215);
			int barY = 137;
			drawFrame(bufferGraphics, 19, barY, 90, 5);
			fillBox(bufferGraphics, 19, barY, step * 4, 5);
			refreshScreen();
		}
	}

	/**
	 * Anchor LEFT | BOTTOM (4 | 0x20) makes y the text's bottom, which is why callers add
	 * fontHeight to a top position.
	 */
	public void drawWhiteText(Graphics g, String s, int x, int y) {
		g.setColor(255, 255, 255);
		if (g != null && s != null) {
			g.drawString(s, x, y, 4 | 0x20);
		}
	}

	public void drawBlackText(Graphics g, String s, int x, int y) {
		g.setColor(0, 0, 0);
		if (g != null && s != null) {
			g.drawString(s, x, y, 4 | 0x20);
		}
	}

	/**
	 * Draws with LEFT | TOP (4 | 0x10); a null image is skipped, so empty sprite slots draw
	 * nothing.
	 */
	public void drawSprite(Graphics g, Image image, int x, int y) {
		if (g != null && image != null) {
			g.drawImage(image, x, y, 4 | 0x10);
		}
	}

	public void drawFrame(Graphics g, int x, int y, int w, int h) {
		if (g != null) {
			g.drawRect(x, y, w, h);
		}
	}

	public void fillBox(Graphics g, int x, int y, int w, int h) {
		if (g != null) {
			g.fillRect(x, y, w, h);
		}
	}

	/**
	 * Graphics.translate is relative, so subtracting the current translation makes the origin
	 * absolute: calling this twice with (0, 5) leaves the origin at 5, not 10.
	 */
	public void setOrigin(Graphics g, int x, int y) {
		if (g != null) {
			g.translate(x - g.getTranslateX(), y - g.getTranslateY());
		}
	}

	public int textWidth(Font font, String s) {
		if (font != null && s != null) {
			return font.stringWidth(s);
		}
		return 0;
	}

	/**
	 * Called by the platform when the canvas leaves the screen; marks it hidden and stops sound,
	 * ignoring errors.
	 */
	public void hideNotify() {
		try {
			clearKeys();
			this.hidden = true;
			stopSound();
		} catch (Exception localException) {
		}
	}

	public void showNotify() {
		clearKeys();
		refreshScreen();
	}

	/**
	 * Paints the menu bar into the buffer, clears dirty, then calls repaint and serviceRepaints,
	 * which returns once the paint is done; during unpaused play dirty is set again afterwards.
	 */
	public void refreshScreen() {
		try {
			paintMenuBar(bufferGraphics);
			super.dirty = false;
			repaint();
			this.serviceRepaints();
		} catch (Exception localException) {
		}
		if (inGame && !paused) {
			super.dirty = true;
		}
	}

	/**
	 * Lines for showHelp; the final empty string is never drawn, because showHelp stops at length
	 * - 1.
	 */
	public String[] helpLines() {
		return new String[] {"【操作说明】","","4/导航键左","--向左移动","6/导航键右","--向右移动","2/导航键上","--垂直跳起","5 自动射击","1 向左跳","3 向右跳","","在主菜单里按","数字键1向左切","换选择, 按数","字键3向右切","换选择.",""};
	}

	/**
	 * The second, empty entry is left out by showHelp in the same way, so one line shows.
	 */
	public String[] contactLines() {
		return new String[] { "010-55550000", "" };
	}

	/**
	 * Static bridge that lets the anonymous send thread call the private sendSms on the canvas
	 * given.
	 */
	public static void sendOnce(StageCanvas g) {
		g.sendSms();
	}
}
