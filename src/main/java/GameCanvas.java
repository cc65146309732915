/*
 * Runs a small grid-based action game on a 128×118 canvas. One worker thread ticks every
 * frameDelay milliseconds: in play it updates the timer, the player, the enemies and the items,
 * and on every tick it forces a repaint. The byte field state selects the current screen. paint
 * draws that screen and also moves transitions forward (fades, level advance, splash and exit
 * timers), so drawing is part of the game logic. Key callbacks change state directly or leave a
 * held key that run replays through handleGameKey once per tick. Three record stores keep the
 * sound setting, the saved level and two unlock flags, and two SMS sends can unlock levels or skip
 * one.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Canvas supplies paint and the key callbacks, which the platform calls on its own thread, while
 * run executes on the thread started by startThread; both threads read and write the same fields.
 */
public final class GameCanvas extends Canvas implements Runnable {
	Main midlet;
	Thread gameThread;
	/**
	 * Target milliseconds per tick of run; the loop sleeps only the part of it that updating and
	 * painting did not use.
	 */
	private int frameDelay;

	/**
	 * Loop guard for run; only the exit screen sets it, once its animation ends.
	 */
	private boolean exiting; 
	/**
	 * keyPressed records the key and keyReleased clears keyHeld; while keyHeld stays set, run
	 * replays lastKey through handleGameKey once per tick, which is how a held key keeps moving
	 * the player.
	 */
	private int lastKey;
	private boolean keyHeld; 
	/**
	 * Screen code shared by run, paint and the key handlers: -3 logo zoom, -2 splash, -1 and 5
	 * loading, 0 title, 1 story, 2 play, 3 lost, 4 won, 6 main menu, 7/11 help, 8/13 about, 9
	 * pause, 10/12 settings, 14 level clear, 15 saving, 16 unlock prompt, 17 skip prompt, 18 exit.
	 * In each pair the first returns to the main menu and the second to the pause menu.
	 */
	private byte state; 
	/**
	 * Step 0–6 of loadNextAsset, advanced one step per tick; drawLoadingScreen fills loadPhase*15
	 * pixels of the bar, so step 6 fills the whole 90-pixel track.
	 */
	private byte loadPhase; 
	/**
	 * Target of the next load: 0 loads menu images and ends on the title screen, any other value
	 * loads level images and starts the level held in level.
	 */
	private byte displayMode; 
	private Random random;
	/**
	 * Paint counters: motoFrames ends the exit screen at 15, zoomStep grows by 2 per logo paint,
	 * splashTicks ends the splash at 10.
	 */
	private byte motoFrames; 
	private byte zoomStep; 
	private byte splashTicks; 
	/**
	 * Top y of the story text: set to 102 on entry, it moves up 3 pixels per paint and goes back
	 * to 102 once it reaches -190.
	 */
	private int storyScroll; 
	private static final Font font; 
	private RecordStore soundStore;
	/**
	 * One-byte record of the sound store: 0 means music off and any other value on. soundOn
	 * mirrors it, and only saveSoundSetting writes it back.
	 */
	private byte[] soundSetting; 
	private boolean soundOn; 
	/**
	 * indicatorImage holds two 18-pixel frames side by side; indicatorOffset picks one of them and
	 * flips between 0 and 18 on each draw.
	 */
	private Image indicatorImage; 
	private int indicatorOffset; 

	private String[] mainMenuItems; 
	private String[] pauseMenuItems; 
	/**
	 * Selected entry, 0–5, shared by the main and pause menus; resetMenu puts it back to 0.
	 */
	private byte menuIndex;

	/**
	 * lastTickTime is when the countdown last lost a second. After each update, minutes and
	 * seconds hold the remaining time with seconds in 1–60.
	 */
	private long lastTickTime; 
	private int seconds;
	private int minutes;

	private Image winImage; 
	private Image titleImage; 
	private Image menuImage; 

	/**
	 * 0 shows the first prompt text in states 16 and 17; 2 shows the retry text after a send has
	 * thrown.
	 */
	private byte smsResult; 
	/**
	 * Built once in the constructor and used by both send methods; the two payloads differ only in
	 * their final suffix.
	 */
	private static String smsAddress; 
	private static String smsPayloadFirst; 
	private static String smsPayloadSecond; 

	/**
	 * Two flags stored in the sms store. Index 0 lets play enter level 4 and index 1 level 7;
	 * while a flag is zero, clearing the level before it leads to the unlock prompt.
	 */
	private byte[] levelUnlocked; 
	/**
	 * Set to 1 by a successful skip send and cleared by startLevel. While it is set, the
	 * level-clear step also raises the unlock flag when the next level is 4 or 7.
	 */
	private byte purchased; 

	private Player music; 

	/**
	 * Current level, counted from 1. levelTimeTable and the map file name use level-1, and a value
	 * above 10 means the game is won.
	 */
	private byte level; 
	private Image mapImage; 
	private Image backgroundImage; 
	/**
	 * Sprite sheets of 16×24 frames, index 0 for the player and index 1 for enemies; a frame
	 * number times 16 gives the horizontal offset into the sheet.
	 */
	private Image[] personImages; 

	/**
	 * Map size from the first two bytes of the map file. Row 0 is the bottom row at y 94, each
	 * higher row sits 24 pixels above, and columns are 16 pixels wide.
	 */
	private int mapRows; 
	private int mapCols; 

	private int scrollY;

	/**
	 * Index into the four-step walk cycle, shared by left and right moves.
	 */
	private byte poseStep; 
	/**
	 * Frame of personImages[0] to draw: 0–2 during left moves, 3–5 during right moves, 6/7
	 * climbing, 8 dropping, 11/12 attacking, 13/14 and 17 draw an extra overlay. Reset sets 5 and
	 * the end of a hit sets 1.
	 */
	private int playerPose; 
	/**
	 * Ticks of protection after spawning or a hit. checkEnemyCollision ignores contact while it is
	 * above zero, and same-row enemies only step toward the player when it is zero. run lowers it
	 * by one per play tick, so 40 lasts about 4 s at 100 ms per tick.
	 */
	private int cooldown; 
	/**
	 * Pixels per step for player moves and drops. 4 divides both 16 and 24, so steps land exactly
	 * on column and row lines.
	 */
	private int moveStep; 
	private int playerX; 
	private int playerY; 
	/**
	 * Alternates 0 and 1 so that pose 17 shows overlay frames 15 and 16 on alternate paints.
	 */
	private byte toggle; 
	/**
	 * Set by a hit. run counts hurtTimer up to 10 play ticks and then clears hurt; while it is
	 * set, handleGameKey and the attack on key release do nothing.
	 */
	private boolean hurt; 
	private byte hurtTimer;

	/**
	 * Recomputed each play tick by updatePlayerMoves and cleared by updatePlayerFall when the
	 * player drops; handleGameKey reads them on the next tick.
	 */
	private boolean canMoveLeft; 
	private boolean canMoveRight; 
	private boolean canMoveUp; 
	private boolean canMoveDown;
	private boolean onGround; 

	/**
	 * {minutes, seconds} per level, indexed by level-1. It has ten rows, so level must be 1–10
	 * when startLevel runs; level 1 starts at 2:10.
	 */
	private static final int[][] levelTimeTable; 
	/**
	 * While timeFrozen is set, updateTimer counts freezeTicks up to 100 instead of counting
	 * seconds down; picking up a clock item starts it.
	 */
	private boolean timeFrozen; 
	private byte freezeTicks;

	/**
	 * Houses still standing: counted from the map at level start, lowered when a house is
	 * destroyed, raised when an enemy rebuilds one. Zero clears the level.
	 */
	private int houseCount; 
	/**
	 * Cell codes indexed [row][column]. In this code, 1 makes anything column-aligned on it drop,
	 * 10–13 allow vertical moves, 4, 5→6 and 7→8→9 are house stages, and 100–104 are one-paint
	 * markers that drawMapCells turns into 2 or 1.
	 */
	private byte[][] mapCells; 
	private Image boomImage; 
	/**
	 * Explosion drawn at the player for two paints; drawBoom advances boomFrame and clears
	 * showBoom after the second paint.
	 */
	private boolean showBoom; 
	private byte boomFrame; 

	/**
	 * Parallel per-enemy arrays, all sized together by allocEnemies; index i in each array
	 * describes the same enemy.
	 */
	private int[] enemyX;
	private int[] enemyY;
	/**
	 * Frame in personImages[1]: 0/1 left, 2/3 right, 4/5 vertical, 6 falling, 7/8 stunned, 9/10
	 * rebuilding.
	 */
	private int[] enemyFrame;
	/**
	 * Move to carry out: 18 left, 19 right, 20 up (y falls), 21 down (y rises), 22 busy.
	 * updateEnemyState has no case for 22, so a busy enemy stands still.
	 */
	private int[] enemyPose;
	/**
	 * Pixels per enemy step, set to 4 by allocEnemies.
	 */
	private int enemyStep;
	/**
	 * Both are set only when the enemy's y sits on a row line; horizontal moves wait for them.
	 */
	private boolean[] enemyAlignedLeft;
	private boolean[] enemyAlignedRight;
	private boolean[] enemyCanMoveUp;
	private boolean[] enemyCanMoveDown;
	private boolean[] enemyOnGround;
	/**
	 * Set when a fall lands or a rebuild starts. A busy enemy cannot hurt the player and spends
	 * enemyWaitTicks ticks in pose 22.
	 */
	private boolean[] enemyBusy;
	/**
	 * Direction latch for updateEnemyVertical: false while heading down, true from y 94 until the
	 * top row line.
	 */
	private boolean[] enemyAtEdge;
	private int[] enemyWaitTicks; 
	private boolean[] enemyRebuilding; 

	/**
	 * Tick counter whose parity drives blinking text and items. run steps it in play and while
	 * saving, and it goes back to 0 after reaching 256.
	 */
	private int blinkCounter; 
	/**
	 * Lives from 0 to 5, drawn as red squares over five black ones; reaching 0 loses the level.
	 */
	private int lives; 
	private Image heartImage; 
	private Image clockImage; 
	private Image homeImage; 

	/**
	 * Each of these screens has two stages: stage 0 plays the square fade and stage 1 shows the
	 * result. fadeWidth and fadeHeight are the side of each fade square and are shared by all
	 * three screens.
	 */
	private byte loseStage; 
	private byte clearStage; 
	private byte winStage; 
	private byte fadeWidth; 
	private byte fadeHeight; 
	/**
	 * Counts ticks of the saving screen; after 16 ticks run returns to the pause menu.
	 */
	private byte saveTicks; 
	private Image gameOverImage; 

	private Image propImage; 
	/**
	 * One flag for both item slots: it is set when a slot sits on code 1, 11 or 13, and cleared
	 * when the falling slot reaches a row line.
	 */
	private boolean itemFalling; 
	/**
	 * Two slots of {x, y, active, kind, age}. Active -1 means the slot is free, kind 0 restores a
	 * life and kind 1 freezes the timer, and age counts paints in play.
	 */
	private int[][] items; 

	/**
	 * Each store method opens these handles and closes them again; they are not kept open between
	 * calls.
	 */
	private RecordStore levelStore; 
	private RecordStore smsStore; 

	static {
		// Every centring and wrapping calculation uses this font's stringWidth, and paint sets it
		// on the Graphics each frame so the measured and drawn widths agree.
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

		levelTimeTable = new int[][] { { 2, 10 }, { 2, 10 }, { 2, 10 }, { 3, 10 }, { 3, 10 }, { 3, 10 }, { 3, 10 }, { 4, 10 },
				{ 4, 10 }, { 4, 10 } };
	}

	

	/**
	 * Reads the sound and unlock records before the first paint, then starts on the splash screen
	 * and builds the SMS destination and payloads.
	 */
	public GameCanvas(Main midlet) {
		this.frameDelay = 100;
		this.random = new Random();
		// Default of music on. loadSoundSetting replaces this array with the stored record, and
		// initSoundStore writes this default on first run.
		this.soundSetting = new byte[] { 1 };
		this.indicatorImage = null;
		this.mainMenuItems = new String[] { "开始游戏", "读取进度", "游戏设置", "帮    助", "关    于", "退    出" };
		this.pauseMenuItems = new String[] { "继续游戏", "存储进度", "游戏设置", "帮    助", "关    于", "退    出" };
		this.winImage = null;
		this.titleImage = null;
		this.menuImage = null;
		// Both flags start at zero; loadSmsState overwrites them from the store.
		this.levelUnlocked = new byte[2];
		this.music = null;
		this.mapImage = null;
		this.backgroundImage = null;
		this.personImages = new Image[2];
		this.poseStep = 0;
		this.toggle = 0;
		this.boomImage = null;
		this.showBoom = false;
		this.heartImage = null;
		this.clockImage = null;
		this.homeImage = null;
		this.gameOverImage = null;
		this.propImage = null;
		// Two item slots of five ints each; startLevel marks both free.
		this.items = new int[2][5];
		
		this.midlet = midlet;
		this.setFullScreenMode(true);

		this.loadSoundSetting();
		this.loadSmsState();

		// Splash screen; any nonzero key or 10 paints move on to loading.
		this.state = -2;

		int year;
		int month;
		Calendar calendar;
		// Calendar field 1 is YEAR and field 2 is MONTH counted from 0, hence the month + 1 below.
		year = (calendar = Calendar.getInstance()).get(1);
		month = calendar.get(2);

		// Picks one of two SMS destinations from the current year and month.
		GameCanvas.smsAddress = ((year >= 2007 && month + 1 >= 11) ? "sms://10665550100" : "sms://5550100");

		// Both payloads embed the application properties Channel and console; a missing property
		// is appended as the text null.
		final String appProperty = midlet.getAppProperty("Channel");
		final String appProperty2 = midlet.getAppProperty("console");
		GameCanvas.smsPayloadFirst = new StringBuffer().append("4503TJ-002-").append(appProperty).append("-21-").append(appProperty2).append("-1")
				.toString();
		GameCanvas.smsPayloadSecond = new StringBuffer().append("4503TJ-002-").append(appProperty).append("-21-").append(appProperty2).append("-2")
				.toString();
	}

	/**
	 * Call once after construction; the thread ends when exiting becomes true or run throws.
	 */
	public final void startThread() {
		(this.gameThread = new Thread(this)).start();

	}

	/**
	 * Writes both unlock flags as record 1 and creates the record first when the store is empty. A
	 * failure is only printed, so the stored flags stay as they were.
	 */
	private void saveSmsState() {
		try {
			this.smsStore = RecordStore.openRecordStore("sms", true);

			if (this.smsStore.getNumRecords() == 0) {
				// On an empty store addRecord returns ID 1, which the setRecord below writes to.
				initSmsStore();
			}

			final byte[] array = { this.levelUnlocked[0], this.levelUnlocked[1] };
			this.smsStore.setRecord(1, array, 0, array.length);
			this.smsStore.closeRecordStore();
		} catch (Exception ex) {
			System.out.println(new StringBuffer().append("saveSms():").append(ex.getMessage()).toString());
		}
	}

	/**
	 * Adds a two-byte record of zeros so both later levels start locked; it opens the store again
	 * and replaces smsStore with that handle.
	 */
	private void initSmsStore() {
		byte[] array = new byte[2];
		final byte b = 0;
		array[1] = b;
		array[0] = b;
		try {
			(this.smsStore = RecordStore.openRecordStore("sms", true)).addRecord(array, 0, array.length);
		} catch (Exception ex) {
			System.out.println(new StringBuffer().append("initSms:").append(ex.getMessage()).toString());
		}
	}

	/**
	 * Reads the unlock flags during construction; on any failure levelUnlocked keeps its zeros.
	 */
	private void loadSmsState() {
		try {
			this.smsStore = RecordStore.openRecordStore("sms", true);
			if (this.smsStore.getNumRecords() == 0) {
				initSmsStore();
			}
			final byte[] record = this.smsStore.getRecord(1);
			this.levelUnlocked[0] = record[0];
			this.levelUnlocked[1] = record[1];
			this.smsStore.closeRecordStore();
		} catch (Exception ex) {
			System.out.println(new StringBuffer().append("readSms():").append(ex.getMessage()).toString());
		}
	}

	/**
	 * Stores the current level as one byte in record 1 of the lv store; the pause menu's save
	 * entry calls it.
	 */
	private void saveLevel() {
		try {
			this.levelStore = RecordStore.openRecordStore("lv", true);

			if (this.levelStore.getNumRecords() == 0) {
				this.initLevelStore();
			}
			final byte[] array = { this.level };
			this.levelStore.setRecord(1, array, 0, array.length);
			this.levelStore.closeRecordStore();
		} catch (Exception ex) {
			System.out.println(new StringBuffer().append("saveGame():").append(ex.getMessage()).toString());
		}
	}

	/**
	 * First-run record holding level 1, so loading a game before any save starts level 1.
	 */
	private void initLevelStore() {
		final byte[] array = { 1 };
		try {
			(this.levelStore = RecordStore.openRecordStore("lv", true)).addRecord(array, 0, array.length);
		} catch (Exception ex) {
			System.out.println(new StringBuffer().append("initGameSave:").append(ex.getMessage()).toString());
		}
	}

	/**
	 * Sets level from the stored byte; on failure level keeps its current value.
	 */
	private void loadLevel() {
		try {
			this.levelStore = RecordStore.openRecordStore("lv", true);
			if (this.levelStore.getNumRecords() == 0) {
				this.initLevelStore();
			}
			this.level = this.levelStore.getRecord(1)[0];
			this.levelStore.closeRecordStore();
		} catch (Exception ex) {
			System.out.println(new StringBuffer().append("readGame():").append(ex.getMessage()).toString());
		}
	}

	/**
	 * Stores the current soundSetting as the first record; loadSoundSetting calls it only when the
	 * store is empty.
	 */
	private void initSoundStore() {
		try {
			(this.soundStore = RecordStore.openRecordStore("rpgSound", true)).addRecord(this.soundSetting, 0, this.soundSetting.length);
		} catch (Exception ex) {
			System.out.println(new StringBuffer().append("initSoundRecordStore:").append(ex.getMessage()).toString());
		}
	}

	private void loadSoundSetting() {
		try {
			this.soundStore = RecordStore.openRecordStore("rpgSound", true);

			if (this.soundStore.getNumRecords() == 0) {
				this.initSoundStore();
			}
			// The array read from the store replaces the default; only byte 0 is used.
			this.soundSetting = this.soundStore.getRecord(1);
			if (this.soundSetting[0] == 0) {
				this.soundOn = false;
			} else {
				this.soundOn = true;
			}
			this.soundStore.closeRecordStore();
		} catch (Exception ex) {
			System.out.println(new StringBuffer().append("readSoundRecordStore is Exception.").append(ex.getMessage()).toString());
		}
	}

	/**
	 * Copies soundOn into byte 0 and overwrites record 1; the record exists because
	 * loadSoundSetting creates it during construction.
	 */
	private void saveSoundSetting() {
		try {
			if (!this.soundOn) {
				this.soundSetting[0] = 0;
			} else if (this.soundOn) {
				this.soundSetting[0] = 1;
			}
			this.soundStore = RecordStore.openRecordStore("rpgSound", true);
			this.soundStore.setRecord(1, this.soundSetting, 0, this.soundSetting.length);
			this.soundStore.closeRecordStore();
		} catch (Exception ex) {
			System.out.println(new StringBuffer().append("saveSound:").append(ex.getMessage()).toString());
		}
	}

	/**
	 * Draws the text eight times in the outline colour, shifted one pixel in each direction, then
	 * once on top in the main colour. Anchor 20 is TOP|LEFT, as in every drawString here.
	 */
	private static void drawShadowText(final Graphics graphics, final String text, final int x, final int y, final int outlineRed, final int outlineGreen,
			final int outlineBlue, final int red, final int green, final int blue) {
		graphics.setColor(outlineRed, outlineGreen, outlineBlue);
		graphics.drawString(text, x - 1, y - 1, 20);
		graphics.drawString(text, x + 1, y - 1, 20);
		graphics.drawString(text, x - 1, y + 1, 20);
		graphics.drawString(text, x + 1, y + 1, 20);
		graphics.drawString(text, x - 1, y, 20);
		graphics.drawString(text, x + 1, y, 20);
		graphics.drawString(text, x, y - 1, 20);
		graphics.drawString(text, x, y + 1, 20);
		graphics.setColor(red, green, blue);
		graphics.drawString(text, x, y, 20);
	}

	private static long now() {
		return System.currentTimeMillis();
	}

	/**
	 * Returns null when the resource cannot be read. The loading steps only load into fields that
	 * are still null, so the next load tries a failed image again.
	 */
	private static Image loadImage(final String s) {
		try {
			return Image.createImage(s);
		} catch (IOException e) {
			System.out.println(new StringBuffer().append("createImage is Exception:").append(e.getMessage()).append(".").append(s).toString());
			return null;
		}
	}

	/**
	 * b 1 puts the 18×11 indicator at x 2 and any other value puts it at x 108, both at y 105.
	 * Each call shows the next of the two frames, so it animates at the paint rate; the clip goes
	 * back to the full screen afterward.
	 */
	private void drawIndicator(final Graphics graphics, final byte b) {
		int n = (b == 1) ? 2 : 108;

		graphics.setClip(n, 105, 18, 11);
		graphics.drawImage(this.indicatorImage, n - this.indicatorOffset, 105, 20);
		if ((this.indicatorOffset += 18) >= 36) {
			this.indicatorOffset = 0;
		}
		graphics.setClip(0, 0, 128, 118);
	}

	/**
	 * Draws a white 90×4 track at (19, 88) and a red fill of loadPhase*15 pixels over it; for
	 * example, phase 3 fills 45 pixels, half the track.
	 */
	private void drawLoadingScreen(final Graphics graphics) {
		graphics.setColor(255, 255, 255);

		graphics.fillRect(19, 88, 90, 4);

		graphics.drawString("游戏中按＃键可以", (128 - GameCanvas.font.stringWidth("游戏中按＃键可以")) / 2, 20, 20);
		graphics.drawString("发短信直接过关。", (128 - GameCanvas.font.stringWidth("发短信直接过关。")) / 2, 39, 20);

		graphics.setColor(255, 0, 0);

		graphics.fillRect(19, 88, this.loadPhase * 15, 4);
	}

	/**
	 * Items sit 18 pixels apart starting at y 5; the selected item is drawn again with
	 * drawShadowText over its plain copy.
	 */
	private void drawPauseMenu(final Graphics graphics) {
		graphics.setColor(0, 0, 255);
		graphics.fillRect(29, 0, 70, 118);
		graphics.setColor(39, 167, 122);
		graphics.fillRect(30, 2, 68, 114);
		graphics.setColor(0, 0, 0);
		for (int i = 0; i < this.pauseMenuItems.length; ++i) {
			graphics.drawString(this.pauseMenuItems[i], (128 - GameCanvas.font.stringWidth(this.pauseMenuItems[i])) / 2, 5 + i * 18, 20);
		}
		drawShadowText(graphics, this.pauseMenuItems[this.menuIndex], (128 - GameCanvas.font.stringWidth(this.pauseMenuItems[this.menuIndex])) / 2,
				5 + this.menuIndex * 18, 197, 113, 2, 255, 255, 255);
	}

	/**
	 * Clearing keyHeld stops run from replaying a key that was still down when the menu changed.
	 */
	private void resetMenu() {
		this.exiting = false;
		this.keyHeld = false;
		this.menuIndex = 0;
	}

	/**
	 * Returns 0 to |n|-1. nextInt can be negative, so the remainder is taken before abs: -7 % 4 is
	 * -3, which gives 3. n must not be 0.
	 */
	private int randomInt(final int n) {
		return Math.abs(this.random.nextInt() % n);
	}

	// ----------------------------------------
	// 游戏流程与资源加载
	// ----------------------------------------

	// 发送开启后续关卡的短信
	private void sendContinueSms() {
		// On a successful send, the level that the clear step already counted up starts loading,
		// and the matching unlock flag is set and saved if that level is 4 or 7. Any exception
		// sets smsResult to 2, so the prompt stays up with the retry text.
		try {
			MessageConnection messageConn = null;
			TextMessage smsMsg = null;
			messageConn = (MessageConnection) Connector.open(GameCanvas.smsAddress);
			smsMsg = (TextMessage) messageConn.newMessage("text");
			smsMsg.setAddress(GameCanvas.smsAddress);
			smsMsg.setPayloadText(GameCanvas.smsPayloadFirst);
			messageConn.send(smsMsg);

			this.displayMode = 1;
			this.state = 5;
			if (this.level == 4) {
				this.levelUnlocked[0] = 1;
			} else if (this.level == 7) {
				this.levelUnlocked[1] = 1;
			}

			this.saveSmsState();
			if (messageConn != null) {
				try {
					messageConn.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		} catch (Exception ex) {
			this.smsResult = 2;
		}
	}

	// 发送“跳转下一关”短信
	private void sendNextLevelSms() {
		// A successful send jumps to stage 0 of the level-clear fade and sets purchased. The clear
		// step then counts the level up as if all houses were gone, and unlocks level 4 or 7 if
		// that is next. A failure keeps state 17 and shows the retry text.
		try {
			MessageConnection messageConn = null;
			TextMessage smsMsg = null;

			messageConn = (MessageConnection) Connector.open(GameCanvas.smsAddress);

			smsMsg = (TextMessage) messageConn.newMessage("text");
			smsMsg.setAddress(GameCanvas.smsAddress);
			smsMsg.setPayloadText(GameCanvas.smsPayloadSecond);
			messageConn.send(smsMsg);

			this.state = 14;
			this.fadeWidth = (this.fadeHeight = (this.clearStage = 0));
			this.purchased = 1;

			if (messageConn != null) {
				try {
					messageConn.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		} catch (Exception ex) {
			this.smsResult = 2;
		}
	}

	/**
	 * The platform calls this when the canvas leaves the screen. Only during play does it switch
	 * to the pause menu and stop the music; other screens keep their state.
	 */
	protected final void hideNotify() {
		if (this.state == 2) {
			this.state = 9;
			if (this.soundOn) {
				this.stopMusic();
			}
		}
	}

	/**
	 * Creates and prefetches a player from a resource stream. If creation throws, null comes back
	 * and startMusic's call to setLoopCount ends up in its own catch.
	 */
	private Player loadMusic(final String s, final String s2) {
		Player player = null;

		try {
			final InputStream resourceAsStream = this.getClass().getResourceAsStream(s);
			(player = Manager.createPlayer(resourceAsStream, s2)).prefetch();
		} catch (Exception ex) {
			System.out.println(new StringBuffer().append("createPlayer:").append(ex.getMessage()).toString());
		}
		return player;
	}

	/**
	 * n 0 plays the menu tune and n 1 the level tune, looping without end (loop count -1). This
	 * replaces music without stopping the old player, so callers call stopMusic first.
	 */
	private void startMusic(final int n) {
		final String[] array = { "/mid/0.mid", "/mid/1.mid" };
		try {
			this.music = null;
			this.music = this.loadMusic(array[n], "audio/midi");
			this.music.setLoopCount(-1);
			this.music.start();
		} catch (Exception ex) {
			System.out.println(new StringBuffer().append("musicStart:").append(ex.getMessage()).toString());
		}
	}

	/**
	 * Stops, closes and drops the player; with no player it does nothing.
	 */
	private void stopMusic() {
		try {
			if (this.music != null) {
				this.music.stop();
				this.music.close();
				this.music = null;
			}
		} catch (Exception ex) {
			System.out.println(new StringBuffer().append("musicClose: ").append(ex.toString()).toString());
		}
	}

	// 每帧加载一部分菜单或关卡资源
	private void loadNextAsset() {
		// Each call does one step and moves on to the next, so a load spreads over seven ticks and
		// the bar is repainted between steps. Step 6 ends loading: menu mode shows the title
		// (state 0), level mode sets state 2 and calls startLevel, and both restart music if it is
		// on.
		switch (this.loadPhase) {
		case 0:
			if (this.displayMode == 0) {
				if (this.indicatorImage == null) {
					this.indicatorImage = loadImage("/main/ok.png");
				}
			} else {
				// A level load drops the menu images; the next menu load reloads them because its
				// steps check for null.
				this.titleImage = (this.menuImage = null);
			}
			this.loadPhase = 1;
			break;
		case 1:
			if (this.displayMode == 0) {
				if (this.titleImage == null) {
					this.titleImage = loadImage("/main/main.png");
				}
			} else {
				// Map and background are reloaded on every level load: levels 1–3, 8 and 9 use set
				// 0 and the other levels set 1.
				this.mapImage = (this.backgroundImage = null);

				if (this.level == 1 || this.level == 2 || this.level == 3 || this.level == 8 || this.level == 9) {
					this.mapImage = loadImage("/ingame/map0.png");
					this.backgroundImage = loadImage("/ingame/back0.png");
				} else {
					this.mapImage = loadImage("/ingame/map1.png");
					this.backgroundImage = loadImage("/ingame/back1.png");
				}

				if (this.propImage == null) {
					this.propImage = loadImage("/ingame/prop.png");
				}
			}
			this.loadPhase = 2;
			break;
		case 2:
			if (this.displayMode == 0) {
				if (this.menuImage == null) {
					this.menuImage = loadImage("/main/menu.png");
				}
			} else {
				if (this.heartImage == null) {
					this.heartImage = loadImage("/ingame/heart.png");
				}
				if (this.clockImage == null) {
					this.clockImage = loadImage("/ingame/clock.png");
				}
				if (this.homeImage == null) {
					this.homeImage = loadImage("/ingame/home.png");
				}
				if (this.boomImage == null) {
					this.boomImage = loadImage("/ingame/boom.png");
				}
			}
			this.loadPhase = 3;
			break;
		case 3:
			if (this.displayMode != 0 && this.gameOverImage == null) {
				this.gameOverImage = loadImage("/over/over.png");
			}
			this.loadPhase = 4;
			break;
		case 4:
			// The win image is loaded while level 9 or 10 is loading, so a game resumed at level 10
			// has it too. Nothing clears it afterward, so it is still cached for the win screen.
			if (this.displayMode != 0 && this.winImage == null && this.level >= 9) {
				this.winImage = loadImage("/main/win.png");
			}
			this.loadPhase = 5;
			break;
		case 5:
			if (this.displayMode != 0) {
				for (int i = 0; i < this.personImages.length; ++i) {
					if (this.personImages[i] == null) {
						this.personImages[i] = loadImage(new StringBuffer().append("/ingame/person").append(i).append(".png").toString());
					}
				}
			}
			this.loadPhase = 6;
			break;
		case 6:
			if (this.displayMode == 0) {
				this.state = 0;
				this.loadPhase = 0;
				if (this.soundOn) {
					this.stopMusic();
					this.startMusic(0);
				}
			} else {
				this.state = 2;
				this.startLevel();
				this.loadPhase = 0;
				if (this.soundOn) {
					this.stopMusic();
					this.startMusic(1);
				}
			}
			break;
		}
	}

	/**
	 * Resets a level from its map. countHouses loads the map first, and spawnEnemies needs the
	 * mapRows and mapCols it sets. houseCount is zeroed first because countHouses only adds. The
	 * clock comes from levelTimeTable and starts counting now.
	 */
	private void startLevel() {
		this.hurtTimer = 0; // 受伤计时
		this.houseCount = 0;
		this.blinkCounter = 0;
		this.lives = 5;

		this.countHouses();

		this.resetPlayerPosition();

		this.spawnEnemies();
		this.seconds = 0;
		this.minutes = 0;

		// Frees both item slots.
		for (int i = 0; i < 2; ++i) {
			this.items[i][2] = -1;
		}

		// Replaces the zeros set above with the level's starting time.
		this.seconds = GameCanvas.levelTimeTable[this.level - 1][1];
		this.minutes = GameCanvas.levelTimeTable[this.level - 1][0];
		this.timeFrozen = false;
		this.freezeTicks = 0;
		this.lastTickTime = now();

		this.showBoom = false;
		this.purchased = 0;
	}

	/**
	 * Called once per play tick. A second comes off whenever at least 1000 ms have passed since
	 * lastTickTime, and seconds at 0 wraps to 60 while a minute comes off. Trace: 1:01 → 1:00
	 * wraps to 0:60; later 0:01 → 0:00 wraps to -1:60, and minutes -1 loses the level.
	 */
	private final void updateTimer() {
		// While frozen, lastTickTime is not moved, so the first check after the freeze takes a
		// second at once.
		if (this.timeFrozen) {
			++this.freezeTicks;
			if (this.freezeTicks >= 100) {
				this.timeFrozen = false;
			}
			return;
		}
		if (now() - this.lastTickTime >= 1000L) {
			--this.seconds;
			if (this.seconds <= 0) {
				this.seconds = 60;
				--this.minutes;
			}
			if (this.minutes == -1) {
				this.state = 3;
				this.fadeWidth = (this.fadeHeight = 0);
				this.loseStage = 0;
				if (this.soundOn) {
					this.stopMusic();
				}
			}
			this.lastTickTime = now();
		}
	}

	/**
	 * Puts the player in the bottom-left cell (x 0, y 94 = row 0) with pose 5 and 40 ticks of
	 * protection.
	 */
	private void resetPlayerPosition() {
		this.playerX = 0;
		this.playerY = 94;
		this.playerPose = 5;
		this.cooldown = 40;
		this.moveStep = 4;
	}

	/**
	 * Reads /data/map{level-1}.bin: a signed row-count byte, a column-count byte, then rows*cols
	 * cell bytes, one row after another. Read errors are swallowed, and cells not yet read stay 0.
	 */
	private void loadMap() {
		final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream(
				new StringBuffer().append("/data/map").append(String.valueOf(this.level - 1)).append(".bin").toString()));
		try {
			this.mapRows = dataInputStream.readByte();
			this.mapCols = dataInputStream.readByte();
			this.mapCells = new byte[this.mapRows][this.mapCols];
			for (int i = 0; i < this.mapRows; ++i) {
				for (int j = 0; j < this.mapCols; ++j) {
					this.mapCells[i][j] = dataInputStream.readByte();
				}
			}
			dataInputStream.close();
		} catch (Exception ex) {
		}
	}

	/**
	 * Counts each house once, by its first-stage code (4, 5 or 7), however many hits it needs.
	 */
	private void countHouses() {
		this.scrollY = 0;
		this.loadMap();

		for (int i = 0; i < this.mapRows; ++i) {
			for (int j = 0; j < this.mapCols; ++j) {
				if (this.mapCells[i][j] == 4 || this.mapCells[i][j] == 5 || this.mapCells[i][j] == 7) {
					++this.houseCount;
				}
			}
		}
		System.out.println(new StringBuffer().append("iFlatNumber:").append(this.mapRows).append("   iCellNumber:").append(this.mapCols)
				.append("   houseNumber:").append(this.houseCount).toString());
	}

	private static int cellToX(final int n) {
		return 16 * n;
	}

	/**
	 * Row index to top y, counted up from the bottom: row 0 → 94, row 1 → 70, row 3 → 22.
	 */
	private static int rowToY(final int n) {
		return 118 - (n + 1) * 24;
	}

	/**
	 * Keeps the player at screen y 72 once it climbs above that. For example, playerY 46 gives
	 * scrollY 26, and below y 72 scrollY is 0. paint undoes the translate with the same scrollY
	 * before drawing the HUD.
	 */
	private void scrollCamera(final Graphics graphics) {
		if (this.playerY <= 72) {
			graphics.translate(0, this.scrollY = 72 - this.playerY);
		} else {
			this.scrollY = 0;
		}
	}

	// ----------------------------------------
	// 游戏绘制
	// ----------------------------------------

	public final void paint(final Graphics graphics) {
		// Clears to black on every paint. Several cases also change game state here instead of in
		// run (fades, level advance, splash and exit counters, markers in drawMapCells, item ages
		// in drawItems), so each of them happens once per painted frame.
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, 128, 118);
		graphics.setFont(GameCanvas.font);
		switch (this.state) {
		case -3: // 徽标缩放
			graphics.setColor(16777215);
			graphics.fillRect(0, 0, 128, 118);
			this.zoomStep += 2;
			// The clip square has a side of 10*zoomStep and is centred on (64, 59); once that side
			// passes 128 the zoom ends.
			if (this.zoomStep * 5 * 2 > 128) {
				this.state = -2;
				return;
			}
			try {
				final Image logo = Image.createImage("/logo/logo1.png");
				graphics.setClip(64 - 5 * this.zoomStep, 59 - 5 * this.zoomStep, this.zoomStep * 5 * 2, this.zoomStep * 5 * 2);
				// Anchor 3 is HCENTER|VCENTER, which centres the logo on (64, 59).
				graphics.drawImage(logo, 64, 59, 3);
			} catch (IOException ex) {
			}
			return;
		case -2: // 启动画面
			++this.splashTicks;
			graphics.setColor(255, 255, 255);
			graphics.fillRect(0, 0, 128, 118);
			try {
				final Image splash = Image.createImage("/logo/splash.png");
				graphics.drawImage(splash, (128 - splash.getWidth()) / 2, (118 - splash.getHeight()) / 2, 20);
			} catch (Exception ex) {
			}
			// After 10 paints, about a second at the default frame delay, loading begins.
			if (this.splashTicks >= 10) {
				this.state = -1;
				this.splashTicks = 0;
			}
			return;
		case -1:
			this.drawLoadingScreen(graphics);
			return;
		case 0:
			graphics.drawImage(this.titleImage, 0, 0, 20);
			this.drawIndicator(graphics, (byte) 2);
			return;
		case 1: // 开场故事滚动
			graphics.setColor(255, 255, 255);
			graphics.setClip(0, 0, 128, 102);
			// Characters per line are the screen width over one glyph's width, minus one; with a
			// 12-pixel glyph that is 128/12 - 1 = 9.
			drawWrappedText(graphics,
					"雷奥国的人民过着平静而和谐的生活，然后这一切都随着大卡国的入侵而结束。他们侵占了雷奥国的土地，在上面兴建坚固的城堡与战壕。雷奥国的小王子机智勇敢，他毅然的拿起武器做起了反抗！",
					128 / GameCanvas.font.stringWidth("我") - 1, 8, this.storyScroll, 18);
			this.storyScroll -= 3;
			if (this.storyScroll <= -190) {
				this.storyScroll = 102;
			}
			graphics.setClip(0, 0, 128, 118);
			this.drawIndicator(graphics, (byte) 2);
			return;
		case 2: // 游戏进行中
			// The scrolled parts are drawn first; the HUD is drawn after undoing the translate, so
			// it stays fixed at the top.
			this.scrollCamera(graphics);
			this.drawBackground(graphics);
			this.drawMapCells(graphics);
			this.drawItems(graphics);
			// The 30×25 explosion is placed at (-8, -7) from the player so it surrounds the 16×24
			// sprite.
			if (this.showBoom) {
				this.drawBoom(graphics, this.playerX - 8, this.playerY - 7);
			}
			this.drawEnemies(graphics);
			this.drawPlayer(graphics);
			graphics.translate(0, -this.scrollY);
			graphics.setClip(0, 0, 128, 118);
			this.drawHud(graphics);
			return;
		case 3: // 游戏失败
			if (this.loseStage == 0) {
				this.scrollCamera(graphics);
				this.drawBackground(graphics);
				this.drawMapCells(graphics);
				if (this.showBoom) {
					this.drawBoom(graphics, this.playerX - 8, this.playerY - 7);
				}
				this.drawEnemies(graphics);
				this.drawPlayer(graphics);
				graphics.translate(0, -this.scrollY);
				graphics.setClip(0, 0, 128, 118);
				this.drawHud(graphics);
				graphics.setColor(0, 0, 0);
				// Fills a 7×7 grid of squares spaced 20 pixels apart, and each paint grows them by
				// 3. After the paint at size 24 the squares overlap into solid black and the stage
				// ends, which is nine paints (sizes 0, 3, …, 24).
				for (int i = 0; i < 7; ++i) {
					for (int j = 0; j < 7; ++j) {
						graphics.fillRect(i * 20, j * 20, this.fadeWidth, this.fadeHeight);
					}
				}
				this.fadeHeight += 3;
				this.fadeWidth += 3;
				if (this.fadeWidth < 25 && this.fadeHeight < 25) {
					return;
				}
				this.loseStage = 1;
				return;
			}
			// Stage 1 waits for keyPressed: -22 goes to the main menu and -21 retries the level.
			if (this.loseStage == 1) {
				graphics.drawImage(this.gameOverImage, 0, 0, 20);
				graphics.setColor(0, 0, 0);
				graphics.drawString("返回主菜单", 128 - GameCanvas.font.stringWidth("返回主菜单") - 2, 103, 20);
				graphics.drawString("继续本关", 2, 103, 20);
			}
			return;
		case 4: // 游戏胜利
			if (this.winStage == 0) {
				graphics.setColor(255, 255, 255);
				graphics.fillRect(0, 0, 128, 118);
				graphics.setColor(0, 0, 0);
				for (int i = 0; i < 7; ++i) {
					for (int j = 0; j < 7; ++j) {
						graphics.fillRect(i * 20, j * 20, this.fadeWidth, this.fadeHeight);
					}
				}
				this.fadeHeight += 3;
				this.fadeWidth += 3;
				if (this.fadeWidth < 25 && this.fadeHeight < 25) {
					return;
				}
				this.winStage = 1;
				return;
			}
			if (this.winStage == 1) {
				graphics.drawImage(this.winImage, 0, 0, 20);
				graphics.setColor(0, 0, 0);
				graphics.drawString("返回主菜单", 128 - GameCanvas.font.stringWidth("返回主菜单") - 2, 103, 20);
			}
			return;
		case 5: // 加载中
			this.drawLoadingScreen(graphics);
			// The level number appears only when a level is loading.
			if (this.displayMode != 0) {
				drawShadowText(graphics, new StringBuffer().append("关卡: ").append(this.level).toString(),
						(128 - GameCanvas.font.stringWidth(new StringBuffer().append("关卡: ").append(this.level).toString())) / 2, 59, 197, 113, 2,
						255, 255, 255);
			}
			return;
		case 6: // 主菜单
			graphics.drawImage(this.titleImage, 0, 0, 20);
			graphics.drawImage(this.menuImage, 14, 85, 20);
			drawShadowText(graphics, this.mainMenuItems[this.menuIndex], (128 - GameCanvas.font.stringWidth(this.mainMenuItems[this.menuIndex])) / 2, 96,
					197, 113, 2, 255, 255, 255);
			this.drawIndicator(graphics, (byte) 2);
			return;
		case 7:
		case 11: // 帮助
			graphics.setColor(255, 255, 255);
			drawWrappedText(graphics, "游戏中上下左右控制人物走动等动作，按５键和确认键攻击房子。每关摧毁完所有的房子即可过关。",
					128 / GameCanvas.font.stringWidth("我") - 1, 10, 10, 18);
			graphics.setClip(0, 0, 128, 118);
			this.drawIndicator(graphics, (byte) 1);
			return;
		case 8:
		case 13: { // 关于
			graphics.setColor(255, 255, 255);
			final String[] aboutLines = { "公司名称：", "示例软件", "开发工作室", "联系电话：", "010-55501234", "电子信箱：", "info@studio.example" };
			for (int i = 0; i < aboutLines.length; ++i) {
				graphics.drawString(aboutLines[i], 10, 2 + i * 18, 20);
			}
			this.drawIndicator(graphics, (byte) 1);
			return;
		}
		case 9: // 暂停菜单
			// Pause shows the game scene unchanged under the menu; run only updates in state 2,
			// and drawItems only ages items in state 2.
			this.scrollCamera(graphics);
			this.drawBackground(graphics);
			this.drawMapCells(graphics);
			this.drawItems(graphics);
			this.drawEnemies(graphics);
			this.drawPlayer(graphics);
			graphics.translate(0, -this.scrollY);
			graphics.setClip(0, 0, 128, 118);
			this.drawHud(graphics);
			this.drawPauseMenu(graphics);
			return;
		case 10:
		case 12: // 游戏设置
			graphics.setColor(255, 255, 255);
			graphics.drawString("游戏设置", 10, 10, 20);
			graphics.drawString("游 戏 音 乐:", 20, 40, 20);
			graphics.drawString("开", 20, 60, 20);
			graphics.drawString("关", 70, 60, 20);
			if (this.soundOn) {
				drawShadowText(graphics, "开", 20, 60, 197, 113, 2, 255, 255, 255);
			} else {
				drawShadowText(graphics, "关", 70, 60, 197, 113, 2, 255, 255, 255);
			}
			this.drawIndicator(graphics, (byte) 1);
			return;
		case 14: // 关卡完成
			if (this.clearStage == 0) {
				this.scrollCamera(graphics);
				this.drawBackground(graphics);
				this.drawMapCells(graphics);
				if (this.showBoom) {
					this.drawBoom(graphics, this.playerX - 8, this.playerY - 7);
				}
				this.drawEnemies(graphics);
				this.drawPlayer(graphics);
				graphics.translate(0, -this.scrollY);
				graphics.setClip(0, 0, 128, 118);
				this.drawHud(graphics);
				graphics.setColor(0, 0, 0);
				for (int i = 0; i < 7; ++i) {
					for (int j = 0; j < 7; ++j) {
						graphics.fillRect(i * 20, j * 20, this.fadeWidth, this.fadeHeight);
					}
				}
				this.fadeHeight += 3;
				this.fadeWidth += 3;
				if (this.fadeWidth < 25 && this.fadeHeight < 25) {
					return;
				}
				this.clearStage = 1;
				return;
			}
			if (this.clearStage == 1) {
				// This runs once, because every path below changes state. The level goes up first,
				// so the unlock checks look at the level about to start.
				++this.level;
				if (this.purchased != 0) {
					switch (this.level) {
					case 4:
						this.levelUnlocked[0] = 1;
						break;
					case 7:
						this.levelUnlocked[1] = 1;
						break;
					}
				}
				// 第 4 关与第 7 关需要短信开启
				if ((this.level == 4 && this.levelUnlocked[0] == 0) || (this.level == 7 && this.levelUnlocked[1] == 0)) {
					// The prompt keeps the level that was just counted up: a successful send loads
					// it and declining returns to the main menu.
					this.state = 16;
					return;
				}
				// A level above 10 means the last level is done, and the win screen starts its own
				// fade.
				if (this.level <= 10) {
					this.displayMode = 1;
					this.state = 5;
					return;
				}
				this.state = 4;
				this.fadeHeight = 0;
				this.fadeWidth = 0;
				this.winStage = 0;
				if (this.soundOn) {
					this.stopMusic();
				}
			}
			return;
		case 15: // 保存中
			this.scrollCamera(graphics);
			this.drawBackground(graphics);
			this.drawMapCells(graphics);
			this.drawItems(graphics);
			this.drawEnemies(graphics);
			this.drawPlayer(graphics);
			graphics.translate(0, -this.scrollY);
			graphics.setClip(0, 0, 128, 118);
			this.drawHud(graphics);
			this.drawPauseMenu(graphics);
			graphics.setColor(0, 0, 255);
			graphics.fillRect(0, 44, 128, 30);
			graphics.setColor(39, 167, 122);
			graphics.fillRect(5, 49, 118, 20);
			// The label blinks on even ticks of blinkCounter, which run advances in state 15.
			if (this.blinkCounter % 2 == 0) {
				drawShadowText(graphics, "保存中.", (128 - GameCanvas.font.stringWidth("保存中.")) / 2, 52, 197, 113, 2, 255, 255, 255);
			}
			return;
		case 16: // 付费开启后续关卡提示
			graphics.setColor(0, 0, 255);
			graphics.fillRect(14, 9, 100, 100);
			graphics.setColor(39, 167, 122);
			graphics.fillRect(15, 10, 98, 98);
			graphics.setColor(0, 0, 0);
			if (this.smsResult == 0) {
				drawWrappedText(graphics, "发送短信开启后面３关，永久可用，资费２元", 5, 20, 15, 18);
			} else if (this.smsResult == 2) {
				drawWrappedText(graphics, "发送短信失败？是否继续发送？短信收费２元。", 5, 20, 15, 18);
			}
			graphics.setColor(255, 255, 255);
			graphics.drawString("是", 128 - GameCanvas.font.stringWidth("否") - 2, 100, 20);
			graphics.drawString("否", 2, 100, 20);
			return;
		case 17: // 短信跳关提示
			graphics.setColor(0, 0, 255);
			graphics.fillRect(14, 9, 100, 100);
			graphics.setColor(39, 167, 122);
			graphics.fillRect(15, 10, 98, 98);
			graphics.setColor(0, 0, 0);
			if (this.smsResult == 0) {
				drawWrappedText(graphics, "发送短信直接跳至下一关？资费每次２元。", 5, 20, 15, 18);
			} else if (this.smsResult == 2) {
				drawWrappedText(graphics, "发送短信失败。是否继续发送？短信收费２元。", 5, 20, 15, 18);
			}
			graphics.setColor(255, 255, 255);
			graphics.drawString("是", 128 - GameCanvas.font.stringWidth("否") - 2, 100, 20);
			graphics.drawString("否", 2, 100, 20);
			return;
		case 18: // 退出画面
			graphics.setColor(255, 255, 255);
			graphics.fillRect(0, 0, 128, 118);
			try {
				graphics.drawImage(Image.createImage("/moto.png"), 64, 59, 3);
				++this.motoFrames;
				if (this.motoFrames >= 15) {
					this.exiting = true;
					this.midlet.destroyApp(true);
				}
			} catch (IOException ex) {
			}
			return;
		default:
			return;
		}
	}

	/**
	 * Each cell is clipped to its 16×24 slot and the map strip is shifted so that frame (code-1)
	 * lands in it.
	 */
	private void drawMapCells(final Graphics graphics) {
		for (int n = 0; n < this.mapRows; ++n) {
			for (int n2 = 0; n2 < this.mapCols; ++n2) {
				final int cellToX = cellToX(n2);
				final int rowToY = rowToY(n);
				graphics.setClip(cellToX, rowToY, 16, 24);
				graphics.drawImage(this.mapImage, cellToX - 16 * (this.mapCells[n][n2] - 1), rowToY, 20);
				// Markers 100–104 set showBoom and are replaced in the same pass: house markers
				// 100–103 become 2 and 104 becomes 1. It is drawing, not the tick, that finishes
				// an attack.
				switch (this.mapCells[n][n2]) {
				case 100:
					this.showBoom = true;
					this.mapCells[n][n2] = 2;
					break;
				case 101:
					this.showBoom = true;
					this.mapCells[n][n2] = 2;
					break;
				case 102:
					this.showBoom = true;
					this.mapCells[n][n2] = 2;
					break;
				case 103:
					this.showBoom = true;
					this.mapCells[n][n2] = 2;
					break;
				case 104:
					this.showBoom = true;
					this.mapCells[n][n2] = 1;
					break;
				}
			}
		}
	}

	/**
	 * Two 30-pixel frames; the second paint resets boomFrame and hides the explosion.
	 */
	private void drawBoom(final Graphics graphics, final int n, final int n2) {
		graphics.setClip(n, n2, 30, 25);
		graphics.drawImage(this.boomImage, n - 30 * this.boomFrame, n2, 20);
		if (++this.boomFrame >= 2) {
			this.boomFrame = 0;
			this.showBoom = false;
		}
		graphics.setClip(0, 0, 128, 118);
	}

	/**
	 * Drawn at -scrollY inside the translated view, so the background stays fixed on screen while
	 * the map scrolls.
	 */
	private void drawBackground(final Graphics graphics) {
		graphics.setClip(0, 0 - this.scrollY, 128, 118);
		graphics.drawImage(this.backgroundImage, 0, 0 - this.scrollY, 20);
	}

	/**
	 * Draws frame playerPose, then for poses 13, 14 and 17 an overlay frame on top. Poses 13 and
	 * 14 swap on each paint.
	 */
	private void drawPlayer(final Graphics graphics) {
		graphics.setClip(this.playerX, this.playerY, 16, 24);
		graphics.drawImage(this.personImages[0], this.playerX - 16 * this.playerPose, this.playerY, 20);
		switch (this.playerPose) {
		case 13:
			graphics.drawImage(this.personImages[0], this.playerX - 208, this.playerY, 20);
			this.playerPose = 14;
			break;
		case 14:
			graphics.drawImage(this.personImages[0], this.playerX - 224, this.playerY, 20);
			this.playerPose = 13;
			break;
		case 17:
			this.drawPlayerToggle(graphics);
			break;
		}
	}

	/**
	 * Overlays frame 15 (offset 240) or 16 (offset 256) and flips toggle, so pose 17 flickers
	 * between them.
	 */
	private void drawPlayerToggle(final Graphics graphics) {
		if (this.toggle == 0) {
			graphics.drawImage(this.personImages[0], this.playerX - 240, this.playerY, 20);
			this.toggle = 1;
			return;
		}
		if (this.toggle == 1) {
			graphics.drawImage(this.personImages[0], this.playerX - 256, this.playerY, 20);
			this.toggle = 0;
		}
	}

	/**
	 * Replaces every per-enemy array, so the enemy count can change between levels. Each enemy
	 * starts grounded and idle with frame 0 and 10 wait ticks.
	 */
	private void allocEnemies(final int n) {
		this.enemyX = new int[n];
		this.enemyY = new int[n];
		this.enemyWaitTicks = new int[n];
		this.enemyFrame = new int[n];
		this.enemyPose = new int[n];
		this.enemyCanMoveDown = new boolean[n];
		this.enemyCanMoveUp = new boolean[n];
		this.enemyAlignedLeft = new boolean[n];
		this.enemyAlignedRight = new boolean[n];
		this.enemyBusy = new boolean[n];
		this.enemyRebuilding = new boolean[n];
		this.enemyOnGround = new boolean[n];
		this.enemyAtEdge = new boolean[n];
		this.enemyStep = 4;

		for (int i = 0; i < this.enemyFrame.length; ++i) {
			this.enemyFrame[i] = 0;
			this.enemyBusy[i] = false;
			this.enemyAtEdge[i] = false;
			this.enemyOnGround[i] = true;
			this.enemyWaitTicks[i] = 10;
			this.enemyRebuilding[i] = false;
		}
	}

	/**
	 * Two enemies for levels 1–3, three for 4–7 and four for 8–10. Start cells are random, with
	 * the column bound taken from mapRows and the row bound from mapCols-4, so randomInt needs
	 * both to be nonzero.
	 */
	private void spawnEnemies() {
		if (this.level >= 0 && this.level <= 3) {
			this.allocEnemies(2);
			for (int i = 0; i < 2; ++i) {
				this.enemyX[i] = cellToX(this.randomInt(this.mapRows));
				this.enemyY[i] = rowToY(this.randomInt(this.mapCols - 4));
			}
		} else if (this.level >= 4 && this.level <= 7) {
			this.allocEnemies(3);
			for (int j = 0; j < 3; ++j) {
				this.enemyX[j] = cellToX(this.randomInt(this.mapRows));
				this.enemyY[j] = rowToY(this.randomInt(this.mapCols - 4));
			}
		} else if (this.level >= 8 && this.level <= 10) {
			this.allocEnemies(4);
			for (int k = 0; k < 4; ++k) {
				this.enemyX[k] = cellToX(this.randomInt(this.mapRows));
				this.enemyY[k] = rowToY(this.randomInt(this.mapCols - 4));
			}
		}
	}

	private void drawEnemies(final Graphics graphics) {
		for (int i = 0; i < this.enemyX.length; ++i) {
			graphics.setClip(this.enemyX[i], this.enemyY[i], 16, 24);
			graphics.drawImage(this.personImages[1], this.enemyX[i] - 16 * this.enemyFrame[i], this.enemyY[i], 20);
		}
	}

	/**
	 * Same floor formula as playerRow: y 71–94 gives row 0 and y 70 gives row 1, so an enemy
	 * partway up counts in the lower row. Results below 0 become 0.
	 */
	private int enemyRow(final int n) {
		int n2;
		if ((n2 = (118 - this.enemyY[n]) / 24 - 1) < 0) {
			n2 = 0;
		}
		return n2;
	}

	/**
	 * Clamped to 0..mapCols-1, so the wrap positions -16 and 128 map to the edge columns.
	 */
	private int enemyCol(final int n) {
		int n2;
		if ((n2 = this.enemyX[n] / 16) < 0) {
			n2 = 0;
		}
		if (n2 >= this.mapCols) {
			n2 = this.mapCols - 1;
		}
		return n2;
	}

	/**
	 * Only enemy 0 rebuilds. On each tick that it stands idle on a code 2 or 3 cell, on a column
	 * line, showing a walk frame and outside the player's column, there is a 1-in-10 chance that
	 * it puts back a code-4 house; that adds to houseCount and starts a rebuild.
	 */
	private void enemyRebuildHouse(final int n) {
		if (n == 0) {
			final int enemyCol = this.enemyCol(n);
			final int enemyRow = this.enemyRow(n);

			if (this.mapCells[enemyRow][enemyCol] == 2 || this.mapCells[enemyRow][enemyCol] == 3) {
				if (!this.enemyBusy[n] && (128 - this.enemyX[n]) % 16 == 0 && (this.enemyFrame[n] == 0 || this.enemyFrame[n] == 1 || this.enemyFrame[n] == 2 || this.enemyFrame[n] == 3)
						&& this.playerCol() != enemyCol) {
					if (this.randomInt(10) == 1) {
						this.enemyRebuilding[n] = true;
						this.enemyBusy[n] = true;
						this.mapCells[enemyRow][enemyCol] = 4;
						++this.houseCount;
					}
				}
			}
		}
	}

	/**
	 * Same rules as updatePlayerMoves, but without the column-alignment and edge-column checks,
	 * and the climb-back threshold is 1 pixel instead of 4.
	 */
	private void updateEnemySensors(final int n) {
		this.enemyCanMoveDown[n] = false;
		this.enemyAlignedLeft[n] = false;
		this.enemyAlignedRight[n] = false;
		this.enemyCanMoveUp[n] = false;
		final int enemyCol = this.enemyCol(n);
		final int enemyRow = this.enemyRow(n);
		if (enemyRow > 0 && enemyRow < this.mapRows - 1) {
			if (this.mapCells[enemyRow - 1][enemyCol] == 10 || this.mapCells[enemyRow - 1][enemyCol] == 11 || this.mapCells[enemyRow - 1][enemyCol] == 12
					|| this.mapCells[enemyRow - 1][enemyCol] == 13) {
				this.enemyCanMoveDown[n] = true;
			}
			if (this.mapCells[enemyRow][enemyCol] == 10 || this.mapCells[enemyRow][enemyCol] == 11 || this.mapCells[enemyRow][enemyCol] == 12
					|| this.mapCells[enemyRow][enemyCol] == 13) {
				this.enemyCanMoveUp[n] = true;
				if (this.enemyY[n] <= rowToY(enemyRow) - 1) {
					this.enemyCanMoveDown[n] = true;
				}
			}
		}
		if ((118 - this.enemyY[n]) % 24 == 0) {
			this.enemyAlignedLeft[n] = true;
			this.enemyAlignedRight[n] = true;
		}
		if (enemyRow == 0 && (this.mapCells[enemyRow][enemyCol] == 10 || this.mapCells[enemyRow][enemyCol] == 12)) {
			this.enemyCanMoveUp[n] = true;
			this.enemyCanMoveDown[n] = true;
		}
		if (enemyRow == this.mapRows - 1) {
			switch (this.mapCells[enemyRow - 1][enemyCol]) {
			case 10:
			case 11:
			case 12:
			case 13:
				this.enemyCanMoveDown[n] = true;
				break;
			}
		}
		// The bottom row line (y 94) and the top row line bound vertical moves.
		if (this.enemyY[n] >= 94) {
			this.enemyCanMoveDown[n] = false;
		}
		if (this.enemyY[n] <= 118 - this.mapRows * 24) {
			this.enemyCanMoveUp[n] = false;
		}
	}

	/**
	 * For each enemy, in this order: sense, fall, count down busy time, carry out the current
	 * pose, check for a hit, maybe rebuild, then choose the next pose. A pose chosen at the end
	 * usually takes effect on the next tick.
	 */
	private void updateEnemies() {
		for (int i = 0; i < this.enemyX.length; ++i) {
			this.updateEnemySensors(i);
			this.updateEnemyFall(i);
			this.updateEnemyCooldown(i);
			this.updateEnemyState(i);
			this.checkEnemyCollision(i);
			// Rebuilding starts from level 3.
			if (this.level > 2) {
				this.enemyRebuildHouse(i);
			}
			// Levels 1–3: one chaser that defaults left, the rest default right. Levels 4–10 add a
			// vertical patroller as enemy 0.
			if (this.level >= 0 && this.level <= 3) {
				if (i == 0) {
					this.updateEnemyPatrol(i);
				} else {
					this.updateEnemyReverse(i);
				}
			} else if (this.level >= 4 && this.level <= 7) {
				if (i == 0) {
					this.updateEnemyVertical(i);
				} else if (i == 1) {
					this.updateEnemyPatrol(i);
				} else if (i == 2) {
					this.updateEnemyReverse(i);
				}
			} else if (this.level >= 8 && this.level <= 10) {
				if (i == 0) {
					this.updateEnemyVertical(i);
				} else if (i == 1) {
					this.updateEnemyPatrol(i);
				} else if (i == 2 || i == 3) {
					this.updateEnemyReverse(i);
				}
			}
		}
	}

	/**
	 * Heads down while it can, otherwise right, until it reaches y 94. It then latches enemyAtEdge
	 * and heads up while it can, otherwise left, until the top row line clears the latch.
	 */
	private void updateEnemyVertical(final int n) {
		if (this.enemyY[n] == 118 - this.mapRows * 24 || !this.enemyAtEdge[n]) {
			this.enemyAtEdge[n] = false;
			if (!this.enemyCanMoveDown[n]) {
				this.enemyPose[n] = 19;
			} else {
				this.enemyPose[n] = 21;
			}
		}
		if (this.enemyY[n] == 94 || this.enemyAtEdge[n]) {
			this.enemyAtEdge[n] = true;
			if (!this.enemyCanMoveUp[n]) {
				this.enemyPose[n] = 18;
			} else {
				this.enemyPose[n] = 20;
			}
		}
	}

	/**
	 * Chases the player. On the same y it goes right only when left of the player with cooldown 0,
	 * and left otherwise. When higher (smaller y) it climbs down if it can, snapping to the
	 * climbable column; when lower it climbs up if it can; if not, it walks left.
	 */
	private void updateEnemyPatrol(final int n) {
		final int enemyRow = this.enemyRow(n);
		if (this.enemyY[n] == this.playerY) {
			if (this.enemyX[n] < this.playerX && this.cooldown == 0) {
				this.enemyPose[n] = 19;
			} else {
				this.enemyPose[n] = 18;
			}
		} else if (this.enemyY[n] < this.playerY) {
			if (this.enemyCanMoveDown[n]) {
				this.enemyPose[n] = 21;
				this.alignToCellBelow(n, enemyRow, this.enemyCol(n));
				return;
			}
			this.enemyPose[n] = 18;
		} else if (this.enemyCanMoveUp[n]) {
			this.enemyPose[n] = 20;
		} else {
			this.enemyPose[n] = 18;
		}
	}

	/**
	 * Makes the same choices as updateEnemyPatrol, except that when no vertical move is open it
	 * walks right instead of left.
	 */
	private void updateEnemyReverse(final int n) {
		final int enemyRow = this.enemyRow(n);
		if (this.enemyY[n] == this.playerY) {
			if (this.enemyX[n] >= this.playerX || this.cooldown != 0) {
				this.enemyPose[n] = 18;
			} else {
				this.enemyPose[n] = 19;
			}
		} else if (this.enemyY[n] < this.playerY) {
			if (this.enemyCanMoveDown[n]) {
				this.enemyPose[n] = 21;
				this.alignToCellBelow(n, enemyRow, this.enemyCol(n));
				return;
			}
			this.enemyPose[n] = 19;
		} else if (this.enemyCanMoveUp[n]) {
			this.enemyPose[n] = 20;
		} else {
			this.enemyPose[n] = 19;
		}
	}

	/**
	 * The two 16×24 boxes count as touching only when they overlap by at least 2 pixels on each
	 * axis. Example: enemy x 0 and player x 14 touch, player x 15 does not. Busy enemies and any
	 * contact while cooldown is above 0 are ignored.
	 */
	private void checkEnemyCollision(final int n) {
		if (this.enemyX[n] + 16 - 2 >= this.playerX && this.enemyY[n] + 24 - 2 >= this.playerY && this.playerX + 16 - 2 >= this.enemyX[n]
				&& this.playerY + 24 - 2 >= this.enemyY[n] && !this.enemyBusy[n] && this.cooldown == 0) {
			// A hit at one life loses the level; otherwise it gives 40 ticks of protection, pose
			// 17 and blocked keys.
			--this.lives;
			if (this.lives <= 0) {
				this.state = 3;
				this.fadeWidth = (this.fadeHeight = 0);
				this.loseStage = 0;
				if (this.soundOn) {
					this.stopMusic();
				}
			} else {
				this.cooldown = 40;
				this.playerPose = 17;
				this.hurt = true;
				this.hurtTimer = 0;
			}
		}
	}

	/**
	 * An enemy column-aligned on a code-1 cell drops 4 pixels per tick with frame 6. Once it is no
	 * longer over a hole, a frame-6 enemy under a code-1 cell in the row above finishes its drop
	 * to the row line, then becomes busy.
	 */
	private void updateEnemyFall(final int n) {
		this.enemyOnGround[n] = true;
		final int enemyCol = this.enemyCol(n);
		final int enemyRow = this.enemyRow(n);
		if (this.mapCells[enemyRow][enemyCol] == 1 && this.enemyX[n] == enemyCol * 16) {
			this.enemyOnGround[n] = false;
		}
		if (!this.enemyOnGround[n]) {
			this.enemyPose[n] = 21;
			this.enemyFrame[n] = 6;
			this.enemyY[n] += this.enemyStep;
			return;
		}
		if (this.enemyFrame[n] == 6 && enemyRow < this.mapRows - 1 && this.mapCells[enemyRow + 1][enemyCol] == 1) {
			if (this.enemyY[n] < 118 - (enemyRow + 1) * 24) {
				this.enemyY[n] += this.enemyStep;
				return;
			}
			if (this.enemyY[n] > 118 - (enemyRow + 1) * 24) {
				int n2;
				// Snaps up to the row line when the enemy went past it. Example: y 97 gives 24 -
				// 21 = 3, so y becomes 94.
				if ((n2 = 24 - (118 - this.enemyY[n]) % 24) != 24) {
					this.enemyY[n] -= n2;
				}
			}
			this.enemyBusy[n] = true;
		}
	}

	/**
	 * Carries out enemyPose. Horizontal moves need the row-line flags, and vertical moves snap x
	 * onto a climbable column afterward.
	 */
	private void updateEnemyState(final int n) {
		switch (this.enemyPose[n]) {
		case 18: {
			if (this.enemyAlignedLeft[n]) {
				this.enemyX[n] -= this.enemyStep;
				if (this.enemyFrame[n] == 0) {
					this.enemyFrame[n] = 1;
				} else if (this.enemyFrame[n] == 1) {
					this.enemyFrame[n] = 0;
				} else {
					this.enemyFrame[n] = 0;
				}
			}
			// Stepping off an edge onto a cell that is not code 1 wraps to the other side: x -16
			// becomes 128 and 128 becomes -16.
			if (this.mapCells[this.enemyRow(n)][this.enemyCol(n)] != 1 && this.enemyX[n] == -16) {
				this.enemyX[n] = 128;
				return;
			}
			break;
		}
		case 19: {
			if (this.enemyAlignedRight[n]) {
				this.enemyX[n] += this.enemyStep;
				if (this.enemyFrame[n] == 2) {
					this.enemyFrame[n] = 3;
				} else if (this.enemyFrame[n] == 3) {
					this.enemyFrame[n] = 2;
				} else {
					this.enemyFrame[n] = 2;
				}
			}
			if (this.mapCells[this.enemyRow(n)][this.enemyCol(n)] != 1 && this.enemyX[n] == 128) {
				this.enemyX[n] = -16;
				return;
			}
			break;
		}
		case 20: {
			if (this.enemyCanMoveUp[n]) {
				this.enemyY[n] -= this.enemyStep;
				if (this.enemyFrame[n] == 4) {
					this.enemyFrame[n] = 5;
				} else if (this.enemyFrame[n] == 5) {
					this.enemyFrame[n] = 4;
				} else {
					this.enemyFrame[n] = 4;
				}
			}
			this.alignToCell(n, this.enemyRow(n), this.enemyCol(n));
			break;
		}
		case 21: {
			if (this.enemyCanMoveDown[n]) {
				this.enemyY[n] += this.enemyStep;
				// Frame 6, the falling frame, is kept while moving down.
				if (this.enemyFrame[n] != 6) {
					if (this.enemyFrame[n] == 4) {
						this.enemyFrame[n] = 5;
					} else if (this.enemyFrame[n] == 5) {
						this.enemyFrame[n] = 4;
					} else {
						this.enemyFrame[n] = 4;
					}
				}
			}
			this.alignToCellBelow(n, this.enemyRow(n), this.enemyCol(n));
		}
		default:
		}
	}

	/**
	 * A busy enemy spends 10 ticks in pose 22, flipping frames 7/8 after a fall or 9/10 while
	 * rebuilding. Then the counter goes back to 10 and the enemy is free again.
	 */
	private void updateEnemyCooldown(final int n) {
		if (this.enemyBusy[n]) {
			if (!this.enemyRebuilding[n]) {
				if (this.enemyWaitTicks[n] > 0) {
					this.enemyPose[n] = 22;
					--this.enemyWaitTicks[n];
					if (this.enemyFrame[n] == 7) {
						this.enemyFrame[n] = 8;
					} else if (this.enemyFrame[n] == 8) {
						this.enemyFrame[n] = 7;
					} else {
						this.enemyFrame[n] = 7;
					}
				} else {
					this.enemyWaitTicks[n] = 10;
					this.enemyBusy[n] = false;
				}
			} else if (this.enemyWaitTicks[n] > 0) {
				this.enemyPose[n] = 22;
				--this.enemyWaitTicks[n];
				if (this.enemyFrame[n] == 9) {
					this.enemyFrame[n] = 10;
				} else if (this.enemyFrame[n] == 10) {
					this.enemyFrame[n] = 9;
				} else {
					this.enemyFrame[n] = 9;
				}
			} else {
				this.enemyWaitTicks[n] = 10;
				this.enemyBusy[n] = false;
				this.enemyRebuilding[n] = false;
			}
		}
	}

	/**
	 * Draws a 20-pixel bar at the top with lives as squares 7 pixels apart, the time as x
	 * minutes:seconds, and the houses left as x count.
	 */
	private void drawHud(final Graphics graphics) {
		graphics.setColor(39, 167, 122);
		graphics.fillRect(0, 0, 128, 20);
		graphics.drawImage(this.heartImage, 5, 7, 20);
		graphics.drawImage(this.clockImage, 53, 5, 20);

		if ((this.minutes == 0 && this.seconds <= 30) || this.timeFrozen) {
			// 时间紧迫或冻结时闪烁显示
			if (this.blinkCounter % 2 == 0) {
				// The time has no zero padding, so 2 minutes 5 seconds shows as x2:5.
				drawShadowText(graphics, new StringBuffer().append("x").append(this.minutes).append(":").append(this.seconds).toString(), 65, 6, 197, 113,
						2, 255, 255, 255);
			}
		} else {
			drawShadowText(graphics, new StringBuffer().append("x").append(this.minutes).append(":").append(this.seconds).toString(), 65, 6, 197, 113,
					2, 255, 255, 255);
		}

		// Life squares
		for (int i = 0; i < 5; ++i) {
			graphics.setColor(0, 0, 0);
			graphics.fillRect(15 + i * 7, 7, 5, 5);
		}
		for (int i = 0; i < this.lives; ++i) {
			graphics.setColor(255, 0, 0);
			graphics.fillRect(15 + i * 7, 7, 5, 5);
		}

		// House icon
		graphics.drawImage(this.homeImage, 95, 5, 20);
		drawShadowText(graphics, new StringBuffer().append("x").append(this.houseCount).toString(), 107, 6, 197, 113, 2, 255, 255, 255);
	}

	/**
	 * All four flags are cleared, then recomputed from the cells at the player's row and column.
	 * Later checks override earlier ones, so keep their order. canMoveDown gates the key that
	 * increases playerY (toward lower rows) and canMoveUp gates the one that decreases it.
	 */
	private void updatePlayerMoves() {
		this.canMoveDown = false;
		this.canMoveLeft = false;
		this.canMoveRight = false;
		this.canMoveUp = false;

		final int playerCol = this.playerCol();
		final int playerRow = this.playerRow();

		// Check up/down reachable cells
		if (playerRow > 0 && playerRow < this.mapRows - 1) {
			// The cell in row-1, one row lower on screen, decides whether the player can climb
			// down into it.
			if (this.mapCells[playerRow - 1][playerCol] == 10 || this.mapCells[playerRow - 1][playerCol] == 12
					|| this.mapCells[playerRow - 1][playerCol] == 11 || this.mapCells[playerRow - 1][playerCol] == 13) {
				this.canMoveDown = true;
			}
			if (this.mapCells[playerRow][playerCol] == 10 || this.mapCells[playerRow][playerCol] == 12 || this.mapCells[playerRow][playerCol] == 11
					|| this.mapCells[playerRow][playerCol] == 13) {
				this.canMoveUp = true;
				// Partway up a climbable cell, at least 4 pixels above its line, the player may
				// also go back down. Example: row 1's line is y 70, so this applies at y 66 or
				// less.
				if (this.playerY <= rowToY(playerRow) - 4) {
					this.canMoveDown = true;
				}
			}
		}

		// If on cell boundary, horizontal moves allowed
		if ((118 - this.playerY) % 24 == 0) {
			this.canMoveLeft = true;
			this.canMoveRight = true;
		}

		// Edge horizontal handling
		if (playerCol == 0 && this.mapCells[playerRow][playerCol + 1] == 1) {
			// At either edge column, stepping inward onto a code-1 cell is allowed even off a row
			// line.
			this.canMoveRight = true;
		}
		if (playerCol == this.mapCols - 1 && this.mapCells[playerRow][playerCol - 1] == 1) {
			this.canMoveLeft = true;
		}

		// Row 0 special-case
		if (playerRow == 0 && (this.mapCells[playerRow][playerCol] == 10 || this.mapCells[playerRow][playerCol] == 12)) {
			this.canMoveUp = true;
			this.canMoveDown = true;
		}

		// Last row special-case
		if (playerRow == this.mapRows - 1) {
			switch (this.mapCells[playerRow - 1][playerCol]) {
			case 10:
			case 11:
			case 12:
			case 13:
				this.canMoveDown = true;
				break;
			}
		}

		// Cannot climb when X not aligned
		if (this.playerX % 16 != 0) {
			this.canMoveDown = false;
			this.canMoveUp = false;
		}

		// Lowest screen row
		if (this.playerY >= 94) {
			this.canMoveDown = false;
		}
		// Highest map row
		if (this.playerY <= 118 - this.mapRows * 24) {
			this.canMoveUp = false;
		}
	}

	/**
	 * The player drops 4 pixels when standing column-aligned on a code-1 cell, or while between
	 * row lines under a code-1 cell in the row above. Example: at y 90 the row is 0 and rowToY(0)
	 * is 94, so if cell (1, col) is 1 the drops continue down to 94.
	 */
	private void updatePlayerFall() {
		this.onGround = true;

		boolean shouldDrop = false;

		final int playerCol = this.playerCol();
		final int playerRow = this.playerRow();

		if (this.mapCells[playerRow][playerCol] == 1 && this.playerX == cellToX(playerCol)) {
			this.onGround = false;
		}

		if (this.onGround && (playerRow >= this.mapRows - 1 || this.mapCells[playerRow + 1][playerCol] != 1 || this.playerY == rowToY(playerRow))) {
			shouldDrop = false;
		} else {
			shouldDrop = true;
		}
		if (shouldDrop) {
			this.playerY += this.moveStep;
			this.canMoveDown = false;
			this.canMoveLeft = false;
			this.canMoveRight = false;
			this.canMoveUp = false;
			// A drop clears every move flag, so on the next tick movement keys do nothing and only
			// the attack pose still toggles.
			this.playerPose = 8;
		}
	}

	/**
	 * perLine is characters per line and must be positive. Line count is length/perLine + 1, so
	 * a length that is an exact multiple of perLine draws an empty last line.
	 */
	private static void drawWrappedText(final Graphics graphics, final String text, final int perLine, final int x, final int y, final int lineHeight) {
		final int lineCount = text.length() / perLine + 1;
		for (int i = 0; i < lineCount; ++i) {
			String line;
			if (i < lineCount - 1) {
				line = text.substring(perLine * i, perLine * i + perLine);
			} else {
				line = text.substring(perLine * i);
			}
			graphics.drawString(line, x, y + lineHeight * i, 20);
		}
	}

	/**
	 * Snaps x onto a climbable column in row n: onto column n2 if x is within 8 pixels to its
	 * right, or onto n2+1 if within 8 pixels to its left. i -1 moves the player; otherwise enemy i
	 * moves, and it snaps onto n2 at any distance.
	 */
	private void alignToCell(final int i /* -1:player */, final int n, final int n2) {
		if (i == -1) {
			// player
			if (this.mapCells[n][n2] == 10 || this.mapCells[n][n2] == 12 || this.mapCells[n][n2] == 11 || this.mapCells[n][n2] == 13) {
				if (this.playerX - 8 <= n2 * 16) {
					this.playerX = n2 * 16;
				}
			}
			if (n2 < this.mapCols - 1
					&& (this.mapCells[n][n2 + 1] == 10 || this.mapCells[n][n2 + 1] == 12 || this.mapCells[n][n2 + 1] == 11 || this.mapCells[n][n2 + 1] == 13)
					&& this.playerX + 8 >= (n2 + 1) * 16) {
				this.playerX = (n2 + 1) * 16;
			}
		} else {
			if (this.mapCells[n][n2] == 10 || this.mapCells[n][n2] == 12 || this.mapCells[n][n2] == 11 || this.mapCells[n][n2] == 13) {
				if (this.enemyX[i] != n2 * 16) {
					this.enemyX[i] = n2 * 16;
				}
			}
			if (n2 < this.mapCols - 1
					&& (this.mapCells[n][n2 + 1] == 10 || this.mapCells[n][n2 + 1] == 12 || this.mapCells[n][n2 + 1] == 11 || this.mapCells[n][n2 + 1] == 13)
					&& this.enemyX[i] + 8 >= (n2 + 1) * 16) {
				this.enemyX[i] = (n2 + 1) * 16;
			}
		}
	}

	/**
	 * Same snapping as alignToCell, but tested against the row below (n-1). Nothing happens on row
	 * 0.
	 */
	private void alignToCellBelow(final int i /* -1:player */, int n, int n2) {
		if (i == -1) {
			if (n > 0
					&& (this.mapCells[n - 1][n2] == 10 || this.mapCells[n - 1][n2] == 12 || this.mapCells[n - 1][n2] == 11
							|| this.mapCells[n - 1][n2] == 13)
					&& this.playerX - 8 <= n2 * 16) {
				this.playerX = n2 * 16;
			}
			if (n > 0
					&& n2 < this.mapCols - 1
					&& (this.mapCells[n - 1][n2 + 1] == 10 || this.mapCells[n - 1][n2 + 1] == 12 || this.mapCells[n - 1][n2 + 1] == 11
							|| this.mapCells[n - 1][n2 + 1] == 13) && this.playerX + 8 >= (n2 + 1) * 16) {
				this.playerX = (n2 + 1) * 16;
			}
		} else {
			if (n > 0
					&& (this.mapCells[n - 1][n2] == 10 || this.mapCells[n - 1][n2] == 12 || this.mapCells[n - 1][n2] == 11 || this.mapCells[n - 1][n2] == 13)) {
				if (this.enemyX[i] != n2 * 16) {
					this.enemyX[i] = n2 * 16;
				}
			}
			if (n > 0
					&& n2 < this.mapCols - 1
					&& (this.mapCells[n - 1][n2 + 1] == 10 || this.mapCells[n - 1][n2 + 1] == 12 || this.mapCells[n - 1][n2 + 1] == 11 || this.mapCells[n - 1][n2 + 1] == 13)
					&& this.enemyX[i] + 8 >= (n2 + 1) * 16) {
				this.enemyX[i] = (n2 + 1) * 16;
			}
		}
	}

	/**
	 * If the player is at most 8 pixels above row n's line, or anywhere below it, y snaps to the
	 * line. Example: row 0's line is 94, so y 88 becomes 94.
	 */
	private void snapPlayerRow(final int n) {
		if (118 - (n + 1) * 24 - this.playerY <= 8) {
			this.playerY = 118 - (n + 1) * 24;
		}
	}

	/**
	 * Row from y by floor division: y 71–94 gives row 0 and y 70 gives row 1. Results below 0
	 * become 0.
	 */
	private int playerRow() {
		int n;
		if ((n = (118 - this.playerY) / 24 - 1) < 0) {
			n = 0;
		}
		return n;
	}

	/**
	 * Clamped to 0..mapCols-1, so the wrap positions at -16 and 128 map to the edge columns.
	 */
	private int playerCol() {
		int n;
		if ((n = this.playerX / 16) < 0) {
			n = 0;
		}
		if (n >= this.mapCols) {
			n = this.mapCols - 1;
		}
		return n;
	}

	/**
	 * (x+9)/16 picks the column that most of the sprite covers: x 6 gives column 0 and x 7 gives
	 * column 1. Attacks happen only on column lines, where this equals playerCol.
	 */
	private int playerCenterCol() {
		int n;
		if ((n = (this.playerX + 9) / 16) < 0) {
			n = 0;
		}
		if (n >= this.mapCols) {
			n = this.mapCols - 1;
		}
		return n;
	}

	/**
	 * Hits the cell at the player's row and centre column. A code-4 house falls in one hit, 5 in
	 * two (via 6) and 7 in three (via 8 and 9). The final hit writes a 100–102 marker, lowers
	 * houseCount, may drop an item while houses remain, and clears the level at zero.
	 */
	private void interactCell() {
		final int playerRow = this.playerRow();
		final int playerCenterCol = this.playerCenterCol();

		switch (this.mapCells[playerRow][playerCenterCol]) {
		case 4: {
			this.mapCells[playerRow][playerCenterCol] = 100;

			--this.houseCount;

			// One-hit houses have a 1-in-4 item chance, with columns 1..mapCols-2 and rows
			// 1..mapRows-2. The cases below use 1 in 3, with columns from 0 to mapCols-2 and rows
			// from 0 to mapRows-2.
			if (this.randomInt(4) == 1 && this.houseCount > 0) {
				this.addItem(cellToX(this.randomInt(this.mapCols - 2) + 1), rowToY(this.randomInt(this.mapRows - 2) + 1), this.randomInt(2));
			}

			if (this.houseCount <= 0) {
				this.state = 14;
				this.fadeWidth = (this.fadeHeight = 0);
				this.clearStage = 0;
				if (this.soundOn) {
					this.stopMusic();
				}
			}
			break;
		}
		case 5:
			this.mapCells[playerRow][playerCenterCol] = 6;
			break;
		case 6: {
			this.mapCells[playerRow][playerCenterCol] = 101;

			--this.houseCount;
			if (this.randomInt(3) == 1 && this.houseCount > 0) {
				this.addItem(cellToX(this.randomInt(this.mapCols - 1)), rowToY(this.randomInt(this.mapRows - 1)), this.randomInt(2));
			}
			if (this.houseCount <= 0) {
				this.state = 14;
				this.fadeWidth = (this.fadeHeight = 0);
				this.clearStage = 0;
				if (this.soundOn) {
					this.stopMusic();
				}
			}
			break;
		}
		case 7:
			this.mapCells[playerRow][playerCenterCol] = 8;
			break;
		case 8:
			this.mapCells[playerRow][playerCenterCol] = 9;
			break;
		case 9: {
			this.mapCells[playerRow][playerCenterCol] = 102;

			--this.houseCount;
			if (this.randomInt(3) == 1 && this.houseCount > 0) {
				this.addItem(cellToX(this.randomInt(this.mapCols - 1)), rowToY(this.randomInt(this.mapRows - 1)), this.randomInt(2));
			}

			if (this.houseCount <= 0) {
				this.state = 14;
				this.fadeWidth = (this.fadeHeight = 0);
				this.clearStage = 0;
				if (this.soundOn) {
					this.stopMusic();
				}
			}
			break;
		}
		case 12:
			this.mapCells[playerRow][playerCenterCol] = 103;
			this.convertFloorCells(playerRow, playerCenterCol);
			break;
		}
	}

	/**
	 * Walks up from row n while the cell above is code 13, turning each one into marker 104, which
	 * drawMapCells then makes code 1.
	 */
	private void convertFloorCells(final int n, final int n2) {
		for (int n3 = n; n3 < this.mapRows - 1 && this.mapCells[n3 + 1][n2] == 13; ++n3) {
			this.mapCells[n3 + 1][n2] = 104;
		}
	}

	/**
	 * Fills the first free slot with age 0; when both slots are taken, the new item is dropped.
	 */
	private void addItem(final int n, final int n2, final int n3) {
		for (int i = 0; i < 2; ++i) {
			if (this.items[i][2] == -1) {
				this.items[i][0] = n;
				this.items[i][1] = n2;
				this.items[i][2] = 1;
				this.items[i][4] = 0;
				this.items[i][3] = n3;
				break;
			}
		}
	}

	/**
	 * Age advances here, once per paint in play, so a pause or a save stops it. Items blink from
	 * age 80 and free their slot at 100.
	 */
	private void drawItems(final Graphics graphics) {
		for (int i = 0; i < 2; ++i) {
			if (this.items[i][2] != -1) {
				graphics.setClip(this.items[i][0], this.items[i][1], 16, 24);
				if (this.items[i][4] < 80 || this.blinkCounter % 2 == 0) {
					graphics.drawImage(this.propImage, this.items[i][0] - 16 * this.items[i][3], this.items[i][1], 20);
				}
				if (this.state == 2 && ++this.items[i][4] >= 100) {
					this.items[i][2] = -1;
				}
			}
		}
	}

	/**
	 * Same row and column formulas as for the player, applied to an item slot's position.
	 */
	private int itemRow(final int n) {
		int n2;
		if ((n2 = (118 - this.items[n][1]) / 24 - 1) < 0) {
			n2 = 0;
		}
		return n2;
	}

	private int itemCol(final int n) {
		int n2;
		if ((n2 = this.items[n][0] / 16) < 0) {
			n2 = 0;
		}
		if (n2 >= this.mapCols) {
			n2 = this.mapCols - 1;
		}
		return n2;
	}

	/**
	 * For each active slot: start falling over code 1, 11 or 13, fall, then test for pickup with
	 * the same 2-pixel overlap used for enemy contact. A heart adds a life up to 5, and a clock
	 * freezes the timer for 100 ticks. Either way the slot is freed.
	 */
	private void updateItems() {
		for (int i = 0; i < 2; ++i) {
			if (this.items[i][2] != -1) {
				if (this.mapCells[this.itemRow(i)][this.itemCol(i)] == 1 || this.mapCells[this.itemRow(i)][this.itemCol(i)] == 11
						|| this.mapCells[this.itemRow(i)][this.itemCol(i)] == 13) {
					this.itemFalling = true;
				}

				// Falls 6 pixels per tick until y reaches a row line. Because 24 is a multiple of
				// 6, it lands exactly. itemFalling is one field shared by both slots.
				if (this.itemFalling) {
					this.items[i][1] += 6;
					if ((118 - this.items[i][1]) % 24 == 0) {
						this.itemFalling = false;
					}
				}

				if (this.items[i][0] + 16 - 2 >= this.playerX && this.items[i][1] + 24 - 2 >= this.playerY && this.playerX + 16 - 2 >= this.items[i][0]
						&& this.playerY + 24 - 2 >= this.items[i][1]) {
					if (this.items[i][3] == 0) {
						if (this.lives < 5) {
							++this.lives;
						}
					} else if (this.items[i][3] == 1) {
						this.timeFrozen = true;
						this.freezeTicks = 0;
					}
					this.items[i][2] = -1;
				}
			}
		}
	}

	/**
	 * Each pass replays a held key, does the per-state work, then calls repaint and
	 * serviceRepaints, which waits for paint, so paint's state changes land in the same tick. The
	 * rest of frameDelay is slept: a 30 ms pass sleeps 70 ms. Any exception ends the loop and the
	 * thread.
	 */
	public final void run() {
		try {
			long now = 0L;
			long n = 0L;

			while (!this.exiting) {
				now = now();

				if (this.keyHeld) {
					this.handleGameKey(this.lastKey);
				}

				// Loading moves forward one step per tick.
				if (this.state == -1 || this.state == 5) { // loading
					this.loadNextAsset();
				} else if (this.state == 15) {
					// The record was written before this state began; the saving screen shows for
					// 16 ticks and then returns to pause.
					++this.saveTicks;
					if (this.saveTicks > 15) {
						this.state = 9;
					}
					if (this.blinkCounter < 256) {
						++this.blinkCounter;
					} else {
						this.blinkCounter = 0;
					}
				} else if (this.state == 2) {
					// Order matters: movement flags must be recomputed before updatePlayerFall can
					// clear them for a drop.
					this.updateTimer();
					this.updatePlayerMoves();
					this.updatePlayerFall();
					this.updateEnemies();

					// 受伤后的无敌时间递减
					if (this.cooldown > 0) --this.cooldown;

					// items update
					this.updateItems();

					if (this.hurt) {
						++this.hurtTimer;
						if (this.hurtTimer >= 10) {
							this.hurt = false;
							this.playerPose = 1;
						}
					}

					if (this.blinkCounter < 256) {
						++this.blinkCounter;
					} else {
						this.blinkCounter = 0;
					}
				}

				this.repaint();
				this.serviceRepaints();

				n = now();
				System.gc(); // 显式建议 GC

				// 控制帧率
				if (n - now < this.frameDelay) {
					Thread.sleep(this.frameDelay - (n - now));
				}
			}
		} catch (Exception ex) {
			System.out.println(new StringBuffer().append("Thread is Exception:").append(ex.getMessage()).toString());
		}
	}

	public final void keyPressed(final int n) {
		// A hit blocks the keys in play only; hurt counts down in play alone.
		if (this.hurt && this.state == 2) {
			return;
		}
		// Every accepted key is held for run, but handleGameKey acts on it only in play.
		this.lastKey = n;
		this.keyHeld = true;
		// Any nonzero key skips the logo and the splash.
		if ((this.state == -3 || this.state == -2) && n != 0) {
			this.state = -1;
		}

		switch (this.state) {
		case 10: { // 主菜单中的设置
			// The new setting is stored only when leaving with -21.
			if (n == -2 || n == Canvas.KEY_NUM4) {
				this.soundOn = true;
			} else if (n == -5 || n == Canvas.KEY_NUM6) {
				this.soundOn = false;
			}

			// Leaving stores the setting, then stops the menu tune or restarts it to match.
			if (n == -21) {
				this.state = 6;
				this.saveSoundSetting();
				if (!this.soundOn) {
					this.stopMusic();
				} else {
					this.stopMusic();
					this.startMusic(0);
				}
			}
			break;
		}
		case 12: { // 暂停中的设置
			if (n == -2 || n == Canvas.KEY_NUM4) {
				this.soundOn = true;
			} else if (n == -5 || n == Canvas.KEY_NUM6) {
				this.soundOn = false;
			}

			if (n == -21) {
				this.state = 9;
				this.saveSoundSetting();
			}
			break;
		}
		case 6: { // 主菜单
			if (n == -22 || n == -20 || n == Canvas.KEY_NUM5) { // Selection OK keys
				switch (this.menuIndex) {
				// A new game starts at level 1 with the story; a confirm key there starts loading.
				case 0:
					this.state = 1;
					this.storyScroll = 102;
					this.level = 1;
					this.resetMenu();
					if (this.soundOn) {
						this.stopMusic();
					}
					break;
				case 1:
					// Loads the saved level number and starts loading that level from its map.
					this.loadLevel();
					this.displayMode = 1;
					this.state = 5;
					if (this.soundOn) {
						this.stopMusic();
					}
					break;
				case 2:
					this.state = 10;
					break;
				case 3:
					this.state = 7;
					break;
				case 4:
					this.state = 8;
					break;
				case 5:
					if (this.soundOn) {
						this.stopMusic();
					}
					this.state = 18;
					break;
				}
			} else if (n == -2) { // left
				// Left and right wrap through the six entries: 0 goes to 5 and 5 goes to 0.
				--this.menuIndex;
				if (this.menuIndex < 0) {
					this.menuIndex = 5;
				}
			} else if (n == -5) { // right
				++this.menuIndex;
				if (this.menuIndex > 5) {
					this.menuIndex = 0;
				}
			}
			break;
		}
		case 7:
		case 8: { // 帮助/关于
			if (n == -21) {
				this.state = 6;
			}
			break;
		}
		case 0: { // 标题
			if (n == -22 || n == -20) {
				this.state = 6;
			}
			break;
		}
		case 1: { // 开场故事
			if (n == -22 || n == -20) {// OK button or confirm
				this.displayMode = 1;
				this.state = 5;
			}
			break;
		}
		case 3: {
			// 游戏失败
			if (this.loseStage == 1) {
				if (n == -22) { // 返回主菜单
					this.displayMode = 0;
					this.state = 5;
				} else if (n == -21) { // 继续本关
					this.displayMode = 1;
					this.state = 5;
				}
			}
			break;
		}
		case 2: { // 游戏进行中
			// -22 pauses and # opens the skip prompt; both stop the music.
			if (n == -22) { // 暂停
				this.state = 9;
				if (this.soundOn) {
					this.stopMusic();
				}
			} else if (n == Canvas.KEY_POUND) { // '#' 短信跳关
				this.state = 17;
				if (this.soundOn) {
					this.stopMusic();
				}
			}
			break;
		}
		case 9: { // 暂停菜单
			// -21 resumes play directly, whichever entry is selected.
			if (n == -21) {
				this.state = 2;
				if (this.soundOn) {
					this.stopMusic();
					this.startMusic(1);
				}
			} else if (n == -22 || n == -20 || n == Canvas.KEY_NUM5) {
				switch (this.menuIndex) {
				case 0:
					this.state = 2;
					if (this.soundOn) {
						this.stopMusic();
						this.startMusic(1);
					}
					break;
				case 1:
					// Saving stores only the level number, so a loaded game restarts that level
					// from its map.
					this.saveLevel();
					this.state = 15;
					this.saveTicks = 0;
					break;
				case 2:
					this.state = 12;
					break;
				case 3:
					this.state = 11;
					break;
				case 4:
					this.state = 13;
					break;
				case 5:
					// This entry leads back to the main menu through a menu load, not to the exit
					// screen.
					this.displayMode = 0;
					this.state = 5;
					this.resetMenu();
					break;
				}
			} else if (n == -1) {
				// The pause menu moves with -1 and -6, while the main menu uses -2 and -5.
				--this.menuIndex;
				if (this.menuIndex < 0) {
					this.menuIndex = 5;
				}
			} else if (n == -6) {
				++this.menuIndex;
				if (this.menuIndex > 5) {
					this.menuIndex = 0;
				}
			}
			break;
		}
		case 11:
		case 13: { // 暂停中的帮助/关于
			if (n == -21) {
				this.state = 9;
			}
			break;
		}
		case 4: { // 游戏胜利界面
			if (n == -22 || n == -20) {
				if (this.winStage == 1) {
					this.displayMode = 0;
					this.state = 5;
				}
			}
			break;
		}
		case 16: { // 付费提示窗口
			// -21 declines and returns to the main menu; -22 tries the send, which starts the
			// level when it succeeds.
			if (n == -21) {
				this.displayMode = 0;
				this.state = 5;
			} else if (n == -22) {
				this.sendContinueSms();
			}
			break;
		}
		case 17: { // 发送短信窗口
			if (n == -21) {
				// Declining resumes play and restarts the level tune.
				this.state = 2;
				if (this.soundOn) {
					this.stopMusic();
					this.startMusic(1);
				}
			} else if (n == -22) {
				this.sendNextLevelSms();
			}
		}
		}
	}

	// -------------------------
	// 输入处理
	// -------------------------
	public final void keyReleased(final int n) {
		// Letting go of a key stops the held move, even while a hit blocks the keys.
		this.keyHeld = false;
		if (this.hurt) {
			return;
		}

		// The player must sit exactly on a column line and a row line; 128 is a multiple of 16, so
		// the first test holds for any x that is.
		if (this.state == 2 && (this.lastKey == Canvas.KEY_NUM5 || this.lastKey == -20) && (128 - this.playerX) % 16 == 0 && (118 - this.playerY) % 24 == 0) {
			// 松开攻击键时攻击所在格子
			this.interactCell();
		}
	}

	/**
	 * Called from run once per tick while a key is held, so a held direction moves 4 pixels per
	 * tick using the flags from the previous tick's updatePlayerMoves.
	 */
	private void handleGameKey(final int n) {
		if (this.hurt) {
			return;
		}
		if (this.state == 2) {
			switch (n) {
			case -20:
			case Canvas.KEY_NUM5: {
				// A held attack key flips between poses 11 and 12 every tick; the hit itself
				// happens on release.
				if (this.playerPose == 11) {
					this.playerPose = 12;
				} else {
					this.playerPose = 11;
				}
				break;
			}
			case -6:
			case Canvas.KEY_NUM8: {
				// Down increases y; after each step x snaps onto a climbable column in the row
				// below.
				if (this.canMoveDown) {
					this.playerY += this.moveStep;
					if (this.playerPose == 6) {
						this.playerPose = 7;
					} else if (this.playerPose == 7) {
						this.playerPose = 6;
					} else {
						this.playerPose = 6;
					}
				}
				this.alignToCellBelow(-1, this.playerRow(), this.playerCol());
				break;
			}
			case -1:
			case Canvas.KEY_NUM2: {
				// Up decreases y; x then snaps onto a climbable column in the current row.
				if (this.canMoveUp) {
					this.playerY -= this.moveStep;
					if (this.playerPose == 6) {
						this.playerPose = 7;
					} else if (this.playerPose == 7) {
						this.playerPose = 6;
					} else {
						this.playerPose = 6;
					}
				}
				this.alignToCell(-1, this.playerRow(), this.playerCol());
				break;
			}
			case -2:
			case Canvas.KEY_NUM4: {
				if (!this.hurt && this.canMoveLeft) {
					this.playerX -= this.moveStep;

					// poseStep is shared with the right-hand cycle, so changing direction
					// continues from the same step.
					final int[] array = { 0, 1, 2, 1 };
					this.playerPose = array[this.poseStep];
					if (++this.poseStep >= array.length) {
						this.poseStep = 0;
					}
				}
				// Unless the player is dropping, a walk snaps y onto the row line when it is
				// within 8 pixels above it.
				if (this.playerPose != 8) {
					this.snapPlayerRow(this.playerRow());
				}
				// Walking left past -16 reappears at 128, and walking right to 128 reappears at
				// -16.
				if (this.playerX < -16) {
					this.playerX = 128;
				}
				break;
			}
			case -5:
			case Canvas.KEY_NUM6: {
				if (!this.hurt && this.canMoveRight) {
					this.playerX += this.moveStep;

					final int[] array2 = { 3, 4, 5, 4 };
					this.playerPose = array2[this.poseStep];
					if (++this.poseStep >= array2.length) {
						this.poseStep = 0;
					}
				}
				if (this.playerPose != 8) {
					this.snapPlayerRow(this.playerRow());
				}
				if (this.playerX >= 128) {
					this.playerX = -16;
				}
				break;
			}
			}
		}
	}

}
