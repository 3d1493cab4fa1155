/*
 * Runs a city-building strategy game on one full-screen canvas. A background thread, started from
 * showNotify, steps a state machine keyed by screenState on each frame, then repaints, waits for
 * paint to finish and sleeps out the rest of the frame delay. Key handlers only record input in
 * shared static fields (heldKey, pendingKey, softKey), so input takes effect on the next frame.
 * While screenState is 40, gameScreen picks the in-game view: city map, stat sheet, sub-menus,
 * number entry, yearly report or battle. processYear and the battle code collect a year's changes
 * as deltas, and applyYearResult commits them. Preferences, a saved game and a ten-entry score
 * table are kept in record stores.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas
implements Runnable, CommandListener {
	/**
	 * Value of softKey when no soft or fire key is waiting. Every handler resets softKey to this
	 * after acting, so a key press is acted on once.
	 */
	private static final int KEY_NONE = 0;

	/**
	 * The raw key codes below are compared directly against keyCode in keyPressed. Together,
	 * KEY_SOFT_LEFT, KEY_FIRE_ALT and KEY_FIRE count as confirm in every handler, and
	 * KEY_SOFT_RIGHT counts as back.
	 */
	private static final int KEY_SOFT_LEFT = -6;

	private static final int KEY_SOFT_RIGHT = -7;

	private static final int KEY_UP = -1;

	private static final int KEY_DOWN = -2;

	private static final int KEY_LEFT = -3;

	private static final int KEY_RIGHT = -4;

	private static final int KEY_FIRE_ALT = -10;

	private static final int KEY_FIRE = -5;

	private static final int KEY_EXTRA = -8;

	private static final int KEY_SPECIAL = -50;

	/**
	 * The digit keys 2, 8, 4 and 6 (character codes 50, 56, 52, 54) act as up, down, left and
	 * right when getGameAction maps a key to no direction.
	 */
	private static final int KEY_2 = 50;

	private static final int KEY_8 = 56;

	private static final int KEY_4 = 52;

	private static final int KEY_6 = 54;

	/**
	 * The logical layout is 176 by 208. Most drawing uses fixed coordinates in this box, and
	 * originX/originY center it on larger canvases.
	 */
	public static final int SCREEN_WIDTH = 176;

	public static final int SCREEN_HEIGHT = 208;

	/**
	 * The real canvas size, read once in the constructor. It is used to reset the clip to the
	 * whole canvas after clipped drawing.
	 */
	private static int canvasWidth;

	private static int canvasHeight;

	/**
	 * Large plain system font. fontHeight and every panel size are derived from it in the
	 * constructor.
	 */
	private static final Font baseFont =
			Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);

	public static Font currentFont;

	/**
	 * Anchor values are sums of Graphics constants: 20 is TOP|LEFT (16+4), 17 is TOP|HCENTER
	 * (16+1), 24 is TOP|RIGHT (16+8) and 3 is VCENTER|HCENTER (2+1).
	 */
	private static final int ANCHOR_TOP_LEFT = 20;

	private static final int ANCHOR_TOP_CENTER = 17;

	private static final int ANCHOR_TOP_RIGHT = 24;

	private static final int ANCHOR_CENTER = 3;

	/**
	 * Colors are packed 0xRRGGBB ints as passed to Graphics.setColor. COLOR_LINE_LIGHT and
	 * COLOR_LINE_DARK are drawn as two adjacent one-pixel lines to give a bevel.
	 */
	private static final int COLOR_CREAM = 16777130;

	private static final int COLOR_DARK_BLUE = 9386;

	private static final int COLOR_WHITE = 16777215;

	private static final int COLOR_BROWN = 6767414;

	private static final int COLOR_PALE_GREEN = 11916915;

	private static final int COLOR_DARK_PURPLE = 2228258;

	private static final int COLOR_LIGHT_BLUE = 12316415;

	private static final int COLOR_GREEN = 6008672;

	private static final int COLOR_CRIMSON = 14483524;

	private static final int COLOR_STEEL_BLUE = 8432352;

	private static final int COLOR_LINE_LIGHT = 9335893;

	private static final int COLOR_LINE_DARK = 5587758;

	/**
	 * Offset that centers the 176x208 layout on the canvas. For example, a 240x320 canvas gives
	 * originX = (240-176)>>1 = 32 and originY = (320-208)>>1 = 56.
	 */
	private static int originX;

	private static int originY;

	/**
	 * Size of the small centered frame drawn for screenState 18 (showInfoPage), derived from
	 * fontHeight in the constructor.
	 */
	private static int frameWidth;

	private static int frameHeight;

	/**
	 * Created on the second frame of screenState 0. randomInt depends on it, so no game logic may
	 * run before that frame.
	 */
	private static Random random;

	private static Leud midlet;

	/**
	 * Main menu rows. handleSelection maps cursor 0 to a new game, 1 to load, 2 to the tips pages
	 * and 3 to exit.
	 */
	private static final String[] mainMenu = new String[] {
		"开始游戏",
		"载入进度",
		"游戏帮助",
		"退出游戏"
	};

	/**
	 * In-game budget menu. The selected row index becomes the number-entry action code 0 to 5
	 * directly.
	 */
	private static final String[] economyMenu = new String[] {
		"农业",
		"商业",
		"制造",
		"筑城",
		"防灾",
		"救济"
	};

	/**
	 * Military menu. Row 0 becomes action 10 (recruit), row 1 becomes action 11 (march out), and
	 * row 2 only shows a bandit report dialog.
	 */
	private static final String[] militaryMenu = new String[] {
		"征兵",
		"出征",
		"军事情报"
	};

	/**
	 * Tax menu. Rows map to actions 20 and 21.
	 */
	private static final String[] taxMenu = new String[] {
		"农业税率",
		"商业税率"
	};

	/**
	 * Trade menu. Rows map to actions 30 to 33: buy food, buy weapons, sell food, sell weapons.
	 */
	private static final String[] tradeMenu = new String[] {
		"买入粮食",
		"买入兵器",
		"卖出粮食",
		"卖出兵器"
	};

	/**
	 * System menu, handled by updateState when gameScreen is 15. Rows are tips, save, load and
	 * quit to title.
	 */
	private static final String[] systemMenu = new String[] {
		"游戏帮助",
		"保存游戏",
		"载入进度",
		"结束游戏"
	};

	/**
	 * Lines shown by the panel views (screenState 8 and 17) and the scroll view (16/116). Its size
	 * bounds scrolling in both.
	 */
	public static Vector textLines;

	/**
	 * In panel views this is the index of the first visible line. In the scroll view (16/116) it
	 * is the number of pixels the text has moved up.
	 */
	private static int scrollOffset;

	/**
	 * Panel geometry comes from fontHeight. With a 16 px font: panelHeight = 18*5+29 = 119,
	 * panelWidth = 16*7+20 = 132, panelY = (208-119)>>1 = 44, panelX = (176-132)>>1 = 22.
	 */
	private static int panelHeight;

	private static int panelWidth;

	private static int panelY;

	private static int panelX;

	private static final int MAX_PAGE_ITEMS = 14;

	private static final int COL_LIMIT = 14;

	private static int spareX;

	private static int spareY;

	/**
	 * Height of currentFont. Rows step by fontHeight+2 in menus and by fontHeight+1 in text views.
	 */
	private static int fontHeight;

	/**
	 * Highlighted row of whichever menu is active. The formation screen reuses it as the button
	 * index (0 change, 1 fight, 2 retreat), and drawPanel tests it when choosing whether to draw
	 * the portrait.
	 */
	private static int cursor;

	/**
	 * Row count of the active menu. Cursor movement wraps modulo this, so it must be set whenever
	 * a menu opens (getMenuSize for in-game menus).
	 */
	private static int menuCount;

	/**
	 * Outer state read by run and paint. Main values: 0 splash/init, 2-3 title, 8 tips, 9 score
	 * table, 11 name entry, 12 region pick, 13 new-game setup, 16/116 scrolling text, 17-19
	 * dialogs, 20 main menu, 23 options, 24 help menu, 40 in game, 100 image loading.
	 */
	public static int screenState;

	/**
	 * State seen on the previous frame. Several states compare it with their own value to run a
	 * one-off step on their first frame.
	 */
	public static int lastScreenState;

	/**
	 * In-game view used while screenState is 40. 0 is the city map, 10 the stat sheet, 11-15 the
	 * sub-menus, 20 number entry, 21 the year report, 22 and 24 year-end steps, 23 the final
	 * verdict, and 30-32 battle. It is 100 until a game starts.
	 */
	private static int gameScreen;

	// direction of the key being held down
	private static int heldKey;

	// direction of the last key press, consumed once
	private static int pendingKey;

	/**
	 * Set whenever the in-game view changes. drawMap clears it but draws every frame regardless,
	 * so it does not gate drawing.
	 */
	private static boolean sceneDirty;

	/**
	 * Set by hideNotify and exitGame. run returns at the top of its next frame, and paint returns
	 * at once while it is set.
	 */
	private static boolean paused;

	/**
	 * Handshake between run and paint: run sets it before repainting and spins until paint clears
	 * it. It is volatile so that the spinning thread sees the write made on the paint thread.
	 */
	private static volatile boolean repaintPending;

	/**
	 * When set, drawPanel draws the role portrait and title without checking cursor. The main-menu
	 * and system-menu tip entries set it.
	 */
	private static boolean helpMode = false;

	/**
	 * Three option flags toggled on the options screen (screenState 23) and stored as bits 0 to 2
	 * of preference byte 0.
	 */
	private static boolean firstOption;

	private static boolean secondOption;

	private static boolean thirdOption;

	/**
	 * True between startGame and the end of a game. Menu screens draw the city map behind them
	 * when it is set and the plain background otherwise; state 8 uses it to decide where back
	 * returns to.
	 */
	private static boolean gameStarted;

	/**
	 * While set, a dialog or the title screen waits. keyPressed clears it (or scrolls, in states 9
	 * and 17), and run then moves on to nextState.
	 */
	private static boolean dialogHold;

	/**
	 * Target length of the current frame in milliseconds. run sleeps for whatever remains after
	 * the frame's work, so a value of 1 means the next frame runs almost immediately.
	 */
	private static int frameDelay;

	/**
	 * Throttles key repeat. In run and handleSelection it flips 0/1, so a held direction acts on
	 * every second frame. In updateState it counts up, so a held key acts from the third held
	 * frame onward on every frame.
	 */
	private static int repeatToggle;

	/**
	 * One-shot request for paint to redraw the backdrop under menu states 20, 23 and 24. paint
	 * clears it after drawing.
	 */
	private static boolean redrawBackground;

	/**
	 * Last confirm or back key code, kept until the next frame's handler reads it and resets it to
	 * KEY_NONE.
	 */
	private static int softKey;

	/**
	 * Percent shown by the loading bar. paint draws it as loadProgress*76/100 px, so 50 gives a 38
	 * px bar.
	 */
	private static int loadProgress;

	public static long startDelay;

	private static boolean forceRedraw;

	private static final int KEY_1 = 49;

	/**
	 * Frame timing: run takes the start time before the state step and sleeps frameDelay minus the
	 * elapsed time.
	 */
	private static long frameStart;

	private static long frameElapsed;

	/**
	 * Shared static loop counters. drawNumber, drawPanel, increaseValue, recordScore and the save
	 * and load code all reuse them, so a method that uses one must not be called from inside
	 * another method's loop over the same counter.
	 */
	private static int loopI;

	private static int loopJ;

	/**
	 * Scratch value shared by many methods. It does not survive a call into another method that
	 * also writes it; for example, processYear sets it only after updatePrices has overwritten it.
	 */
	private static int tempValue;

	private static int scoreValue;

	/**
	 * Scratch drawing positions, overwritten by each drawing method, including drawNumber.
	 */
	private static int drawX;

	private static int drawY;

	private static int spareWidth;

	private static int highlightWidth;

	private static int textX;

	private static int textY;

	/**
	 * Full-screen image for the current screen, replaced as screens change. Callers set it to null
	 * before loading the next one, so the old image is not referenced while the new one is
	 * created.
	 */
	public static Image background;

	/**
	 * 5 px border strips. drawFrame uses the top and left halves for one side of the frame and the
	 * bottom and right halves for the opposite side.
	 */
	private static Image borderHImage;

	private static Image borderVImage;

	private static Image toolImage;

	/**
	 * Reused for several sheets: the stat icon sheet (info.png) in game, read by drawIcon in 17x18
	 * cells; the key prompt (waitkey.png) on the title; and four stacked 42x18 region labels
	 * (name.png) on the region screen.
	 */
	private static Image infoImage;

	/**
	 * Portrait strip of 16 px cells. drawPanel selects cell dialogMode-1.
	 */
	private static Image manImage;

	private static Image gate1Image;

	private static Image gate2Image;

	private static Image wallImage;

	private static Image wall1Image;

	private static Image wall2Image;

	private static Image farmImage;

	private static Image makeImage;

	private static Image marketImage;

	private static Image towerImage;

	private static Image palaceImage;

	private static Image streetImage;

	/**
	 * Formation sheets of 29 px cells, one per formation. The clip is set to one cell and the
	 * image is shifted left by formation*29.
	 */
	private static Image soldier1Image;

	private static Image soldier2Image;

	/**
	 * Two 21 px clash frames. The battle view alternates between them with animFrame.
	 */
	private static Image fightImage;

	/**
	 * Farmer sprite with two 8 px frames stacked vertically. drawMap shifts it up 8 px to show the
	 * second frame.
	 */
	private static Image farmerImage;

	/**
	 * Digit strip of 7 px cells for 0 to 9. drawNumber clips to one cell and shifts the image left
	 * by digit*7.
	 */
	private static Image numberImage;

	/**
	 * Marker drawn above the digit being edited on the number-entry screen.
	 */
	private static Image arrowImage;

	/**
	 * Two 14 px arrow frames side by side. Drawn at x 67 under a clip at 81, it shows the right
	 * frame (buy); drawn at 81, it shows the left frame (sell).
	 */
	private static Image arrow2Image;

	/**
	 * Sign glyph sheet. drawNumber reads the plus glyph at offset 33 and the minus glyph one 9 px
	 * row below it.
	 */
	private static Image yesNoImage;

	/**
	 * Gold per point of farming growth. processYear divides the farm budget by it (350 gold gives
	 * 3 points), and smaller budgets get a warning on entry.
	 */
	private static final int MIN_FARM_FUNDS = 100;

	/**
	 * Food each soldier eats per year, charged in processYear. It is also the threshold for
	 * low-food warnings.
	 */
	private static final int SOLDIER_FOOD = 20;

	/**
	 * Food taken per soldier sent on an expedition (action 11).
	 */
	private static final int SOLDIER_RATION = 20;

	/**
	 * Food is priced per lot of 100. Trades compute amount/FOOD_LOT*price with integer division,
	 * so 250 food counts as 2 lots.
	 */
	private static final int FOOD_LOT = 100;

	/**
	 * Budget divisors for commerce, manufacturing, defense and prevention growth, used the same
	 * way as MIN_FARM_FUNDS.
	 */
	private static final int MIN_TRADE_FUNDS = 200;

	private static final int MIN_MAKE_FUNDS = 300;

	private static final int MIN_DEFENSE_FUNDS = 1000;

	private static final int MIN_PREVENTION_FUNDS = 400;

	private static final int MIN_RELIEF_FOOD = 2000;

	/**
	 * Governor name from the TextBox. It is stored in preferences, the saved game and the score
	 * table.
	 */
	private static String playerName;

	/**
	 * Years elapsed, from 0. Screens show year+630, and reaching 50 ends the game after that
	 * year's report.
	 */
	private static int year;

	/**
	 * Treasury. applyYearResult keeps it between 0 and 9,999,999, and the number-entry checks
	 * reject amounts that would leave that range.
	 */
	private static int gold;

	private static int food;

	private static int weapons;

	private static int population;

	private static int soldiers;

	/**
	 * Development levels: farming, commerce and manufacturing run 0 to 999; loyalty, defense and
	 * prevention run 0 to 100. Clamping happens when deltas are committed in applyYearResult.
	 */
	private static int farming;

	private static int commerce;

	private static int manufacturing;

	private static int loyalty;

	private static int defense;

	private static int prevention;

	/**
	 * Tax rates in percent, entered as 0 to 100. They feed the yearly income, population growth
	 * and loyalty.
	 */
	private static int farmTax;

	private static int tradeTax;

	/**
	 * Amounts budgeted this year. They are taken from gold (reliefFood from food) on entry, turned
	 * into deltas by processYear, and cleared by applyYearResult(0).
	 */
	private static int farmFunds;

	private static int tradeFunds;

	private static int makeFunds;

	private static int reliefFood;

	private static int defenseFunds;

	private static int preventionFunds;

	/**
	 * Trade prices per food lot and per weapon, re-rolled by updatePrices at each year start and
	 * at startGame.
	 */
	private static int foodSellPrice;

	private static int weaponSellPrice;

	private static int foodBuyPrice;

	private static int weaponBuyPrice;

	/**
	 * Bandits outside the city. -1 marks a defeat by battle: the next processYear then resets it
	 * to 0 without growth, and regrowth starts the year after.
	 */
	private static int bandits;

	/**
	 * Soldiers on the battle screen. They are taken out of soldiers when a battle starts and added
	 * back in gameScreen 32.
	 */
	private static int armySize;

	/**
	 * Bandit count when the battle began. Attack spoils in applyBattleResult scale with it.
	 */
	private static int enemyCount;

	/**
	 * Formations 0 to 2. battleOutcome compares the player's formation with the enemy's.
	 */
	private static int formation;

	private static int enemyFormation;

	/**
	 * Losses from the latest battle round. -1 also acts as a "not yet checked" flag for the
	 * year-end steps in gameScreen 22.
	 */
	private static int ownLosses;

	private static int enemyLosses;

	/**
	 * This year's changes. They are shown signed on the report screen (gameScreen 21), and
	 * applyYearResult updates them to the amounts actually applied after clamping.
	 */
	private static int goldDelta;

	private static int foodDelta;

	private static int weaponDelta;

	private static int populationDelta;

	private static int farmingDelta;

	private static int commerceDelta;

	private static int manufacturingDelta;

	private static int defenseDelta;

	private static int preventionDelta;

	private static int loyaltyDelta;

	/**
	 * Soldiers lost to hunger this year, shown in a dialog by the year-end steps and then cleared.
	 */
	private static int desertions;

	/**
	 * 0 means no disaster, 1 a drought and 2 a flood. It is set to -1 once its dialog has been
	 * shown.
	 */
	private static int disaster;

	/**
	 * Random event 0 to 19. Only values 1 to 7 have effects and texts. It is set to -1 once shown.
	 */
	private static int randomEvent;

	/**
	 * True when bandits attack the city, false for an expedition. It decides the loss formulas,
	 * the retreat button and where the battle returns to.
	 */
	private static boolean defending;

	/**
	 * Number-entry action code: 0-5 budgets, 10 recruit, 11 expedition, 20-21 tax rates, 30-33
	 * trades. Both the drawing and the commit step switch on it.
	 */
	private static int action;

	/**
	 * Power of ten being edited. 0 is the units digit; higher values sit further left on screen.
	 */
	private static int digitCursor;

	/**
	 * Number of digits shown and editable, with leading zeros.
	 */
	private static int digitCount;

	/**
	 * Lowest digit the cursor may reach. Food trades use 2, so food changes only in hundreds.
	 */
	private static int minDigit;

	/**
	 * Bounds for increaseValue and decreaseValue. A negative maxValue means no limit apart from
	 * 99,999,999.
	 */
	private static int minValue;

	private static int maxValue;

	/**
	 * Value being entered on the number-entry screen.
	 */
	private static int amount;

	/**
	 * Budget already committed for the item being edited. The screen shows gold + previousAmount -
	 * amount, so a budget can be changed without spending it twice.
	 */
	private static int previousAmount;

	/**
	 * Value before the last digit change. updateState restores it when the new value breaks a
	 * resource check.
	 */
	private static int savedAmount;

	/**
	 * Frame counter: it animates the farmers on the map and steps the battle animation.
	 */
	private static int animFrame;

	/**
	 * Name length limit for the TextBox and for score-table names. It matches the 20 name bytes (2
	 * per char) kept in preferences and saves.
	 */
	private static final int MAX_NAME_LENGTH = 10;

	/**
	 * Current tip, 0 to 9. It wraps at 10 and is stored in preference byte 9.
	 */
	private static int adviceIndex;

	/**
	 * Score from the final verdict. While it is above 0, drawFrame draws the background instead of
	 * a filled panel; recordScore resets it.
	 */
	private static long finalScore;

	private static final int REGION_COUNT = 4;

	private static int region;

	/**
	 * Selected toolbar slot on the map, 0 to 6. Slot 6 ends the year.
	 */
	private static int toolbarIndex;

	private static String dialogTitle;

	/**
	 * Frames a dialog stays up, counted in run's 100 ms dialog frames. 3000 ms gives 30 frames; -1
	 * waits for a key.
	 */
	private static int dialogTimer;

	/**
	 * Text rows per panel. With a 16 px font: (208-(16+20))/(16+1) = 10.
	 */
	private static int visibleLines;

	/**
	 * State entered when the current dialog or text page ends.
	 */
	private static int nextState;

	/**
	 * Panel heading: 0 shows the given title, 1 the help role, 2 the civil adviser and 3 the
	 * general, each with a portrait cell.
	 */
	private static int dialogMode;

	/**
	 * Score table of ten names and scores, filled by loadScores and kept sorted high to low by
	 * recordScore.
	 */
	private static String scoreNames[];

	private static int scores[];

	private static TextBox nameBox;

	private static Command okCommand;

	/**
	 * Row of the score just added, shown in crimson. -1 when the table was not opened for a new
	 * score.
	 */
	private static int newScoreIndex;

	private static Command backCommand;

	/**
	 * Set by showHelp. In state 8, confirm then does not page to the next tip.
	 */
	private static boolean helpFromMenu = false;

	/**
	 * When true, drawScene draws a fully built preview city for one frame instead of the real one.
	 * Key 0 also clears it.
	 */
	private static boolean demoMode = false;

	private static boolean newGameStarted = false;

	/**
	 * When set, the tips panel shows only the back label.
	 */
	private static boolean returnOnly = false;

	private static boolean mapDrawn = false;

	boolean keyFlag = false;

	Command returnCommand = new Command("返回", Command.OK, 1);

	Command exitCommand = new Command("", Command.EXIT, 1);

	/**
	 * Key code of digit 0 (character '0').
	 */
	public static final int KEY_0 = 48;

	/**
	 * Loads an image from the "/res" resource folder. It returns null if the image cannot be
	 * created, and callers store the result without checking.
	 */
	public static Image loadImage(String s)
	{
		try
		{
			return Image.createImage("/res" + s);
		}
		catch (Exception e1)
		{
			System.out.println("img error");
			return null;
		}

	}

	private static void applySettings()
	{
	}

	/**
	 * Starts in screenState 0 with lastScreenState -1, so the first run frame takes the one-off
	 * splash branch. Leud.threadStopped is set so that showNotify starts the game thread once the
	 * canvas is shown. The layout is derived from the font here, and the splash image is loaded
	 * before the canvas is made current.
	 */
	public GameCanvas(Leud midlet)
	{
		screenState = 0;
		lastScreenState = -1;
		gameScreen = 100;
		paused = true;
		Leud.threadStopped = true;
		GameCanvas.midlet = midlet;
		canvasWidth = this.getWidth();
		canvasHeight = this.getHeight();
		// Shifting right by 1 halves the spare space; a canvas smaller than the layout gives a
		// negative origin.
		originX = (canvasWidth - SCREEN_WIDTH) >> 1;
		originY = (canvasHeight - SCREEN_HEIGHT) >> 1;
		currentFont = baseFont;
		fontHeight = currentFont.getHeight();
		// Five rows of fontHeight+2 plus 29 px of frame and title.
		panelHeight = (fontHeight + 2) * 5 + 29;
		panelWidth = fontHeight * 7 + 20;
		panelY = (SCREEN_HEIGHT - panelHeight) >> 1;
		panelX = (SCREEN_WIDTH - panelWidth) >> 1;
		frameWidth = fontHeight * 8 + 16;
		frameHeight = (fontHeight + 2) * 3 + 16;
		spareX = 0;
		spareY = 0;
		startDelay = 1000L;
		repaintPending = false;
		dialogHold = false;
		forceRedraw = false;
		gameStarted = false;
		background = loadImage("/first.png");
		Leud.display.setCurrent(this);
	}

	/**
	 * Stops the game thread on its next frame via paused and raises Leud.exitRequested for the
	 * midlet.
	 */
	private static void exitGame()
	{
		paused = true;
		Leud.exitRequested = true;
	}

	/**
	 * Opens a wrapped-text dialog (screenState 17) that returns to state. Null or empty text skips
	 * the dialog and switches to state at once. A delay of 0 or more is converted to 100 ms frames
	 * (3000 becomes 30); a negative delay means the dialog waits for a key. mode picks the heading
	 * drawn by drawPanel.
	 */
	private static void showDialog(String title, String text, int delay, int state, int mode)
	{
		if ( text == null || text == "" )
		{
			screenState = state;
			return;
		}
		dialogTitle = title;
		Leud.wrapText(text);
		if ( delay >= 0 )
		{
			dialogTimer = delay / 100;
		}
		else
		{
			dialogTimer = -1;
		}
		screenState = 17;
		dialogMode = mode;
		scrollOffset = 0;
		nextState = state;
	}

	/**
	 * Shows text that scrolls up from the bottom over txtback.png, then continues to state. paint
	 * moves state 16 to 116 after the first draw, and run stops the scroll once all lines have
	 * passed or back is pressed.
	 */
	private static void showTextPage(String text, int state)
	{
		background = null;
		background = loadImage("/txtback.png");
		Leud.wrapText(text);
		screenState = 16;
		scrollOffset = 0;
		nextState = state;
	}

	/**
	 * Shows tip adviceIndex, numbered from 1, in the tips panel (state 8) with the help heading.
	 * run's state-8 branch handles paging.
	 */
	private static void showAdvice()
	{
		Leud.wrapText((adviceIndex + 1) + ". " + getHelpText());
		screenState = 8;
		dialogMode = 1;
		scrollOffset = 0;
	}

	/**
	 * Builds the dialog text with showDialog, then overrides the state to 8 so the tips rules
	 * apply; helpFromMenu stops paging and returnOnly shows only back.
	 */
	private static void showHelp()
	{
		showDialog(
				"",
				"       游戏帮助 \n"
				+ " 城市模拟建设游戏。罗马非一日建成，将在你的指挥下一天天完成。你会体验建设的艰辛、战斗的激情和成功的喜悦，带领帝国走向伟大的复兴！\n"
				+ "按键操作\n方向键:控制光标移动;\n左功能键:确认选择;\n右功能键:取消,返回.\n客服电话:\n 010- 55501234\n Email:\n support@service.example",
				-1, 0, 0);
		screenState = 8;
		helpFromMenu = true;
		returnOnly = true;
	}

	/**
	 * Shows a one-line message centered in a small frame (state 18). Null or empty skips to state.
	 * The delay works as in showDialog.
	 */
	private static void showInfoPage(String message, int delay, int state)
	{
		if ( message == null || message == "" )
		{
			screenState = state;
			return;
		}
		dialogTitle = message;
		if ( delay >= 0 )
		{
			dialogTimer = delay / 100;
		}
		else
		{
			dialogTimer = -1;
		}
		screenState = 18;
		nextState = state;
	}

	/**
	 * Enters state 19, for which paint draws nothing new, so the screen last drawn stays visible
	 * until the timer ends or a key is pressed; then state is entered.
	 */
	private static void showTimedPage(int delay, int state)
	{
		if ( delay >= 0 )
		{
			dialogTimer = delay / 100;
		}
		else
		{
			dialogTimer = -1;
		}
		screenState = 19;
		nextState = state;
	}

	/**
	 * Shows contact info as a dialog that returns to the help menu (24), and asks for the backdrop
	 * to be redrawn.
	 */
	private static void showServiceInfo()
	{
		showDialog("客服", "凯撒－帝国复兴 v1.0\n" + "客服热线：（010)55505678\n"
				+ "Email: Service@help.example\n", -1, 24, 0);
		redrawBackground = true;
	}

	/**
	 * Help text dialog that returns to the help menu (24).
	 */
	private static void showGameHelp()
	{
		showDialog(
				"游戏帮助",
				"城市模拟建设游戏。罗马非一日建成，将在你的指挥下一天天完成。你会体验建设的艰辛、战斗的激情和成功的喜悦，带领帝国走向伟大的复兴！\n"
				+ "按键操作\n" + "方向键：控制光标移动;\n左功能键:确认选择;\n右功能键：取消、返回.\n  客服热线：（010)55505678\n"
				+ "Email: Service@help.example\n",
				-1, 24, 0);
		redrawBackground = true;
	}

	/**
	 * Draws the in-game view picked by gameScreen at fixed layout coordinates: the city for 0,
	 * framed menus and the stat sheet below 20, number entry for 20, the report for 21, and battle
	 * for 30/31. It swallows IllegalStateException.
	 */
	static private void drawScene( Graphics g )
	{
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		try
		{
			if ( gameScreen == 0 )
			{
				// The preview draws a fixed fully built city once and sets gameScreen back to 100.
				if ( demoMode )
				{
					// preview of a fully built city
					int previewFarming = 10000;
					int previewCommerce = 10000;
					int previewManufacturing = 10000;
					int previewDefense = 100;
					int previewPopulation = 1000000;
					g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
					g.drawImage(background, 0, 0, ANCHOR_TOP_LEFT);
					g.drawString("理想的罗马帝国4444444444!", 40, 90, ANCHOR_TOP_LEFT);
					drawX = 36;
					drawY = 42;
					if ( previewFarming > 400 )
						g.drawImage(farmImage, drawX + 60, drawY - 41, ANCHOR_TOP_LEFT);
					if ( previewFarming > 0 )
						g.drawImage(farmImage, drawX + 2, drawY - 45, ANCHOR_TOP_LEFT);
					if ( previewFarming > 100 )
						g.drawImage(farmImage, drawX - 42, drawY - 20, ANCHOR_TOP_LEFT);
					if ( previewFarming > 600 )
						g.drawImage(farmImage, drawX - 63, drawY + 12, ANCHOR_TOP_LEFT);
					if ( previewFarming > 800 )
						g.drawImage(farmImage, drawX - 73, drawY - 48, ANCHOR_TOP_LEFT);
					if ( previewFarming > 200 )
						g.drawImage(farmImage, drawX + 70, drawY + 77, ANCHOR_TOP_LEFT);

					if ( previewCommerce > 800 )
						g.drawImage(marketImage, drawX + 51, drawY - 10, ANCHOR_TOP_LEFT);
					if ( previewCommerce > 0 )
						g.drawImage(marketImage, drawX + 31, drawY + 1, ANCHOR_TOP_LEFT);
					if ( previewManufacturing > 100 )
						g.drawImage(makeImage, drawX + 11, drawY + 12, ANCHOR_TOP_LEFT);
					if ( previewManufacturing > 800 )
						g.drawImage(makeImage, drawX + 70, drawY - 1, ANCHOR_TOP_LEFT);
					if ( manufacturing > 400 )
						g.drawImage(makeImage, drawX + 50, drawY + 10, ANCHOR_TOP_LEFT);
					if ( previewCommerce > 200 )
						g.drawImage(marketImage, drawX + 30, drawY + 21, ANCHOR_TOP_LEFT);
					if ( previewManufacturing > 200 )
						g.drawImage(makeImage, drawX + 10, drawY + 32, ANCHOR_TOP_LEFT);
					if ( previewCommerce > 400 )
						g.drawImage(marketImage, drawX - 10, drawY + 43, ANCHOR_TOP_LEFT);

					if ( previewPopulation > 5000 )
						g.drawImage(streetImage, drawX, drawY, ANCHOR_TOP_LEFT);
					if ( previewPopulation > 18000 )
						g.drawImage(towerImage, drawX + 100, drawY - 21, ANCHOR_TOP_LEFT);
					if ( previewPopulation > 40000 )
						g.drawImage(palaceImage, drawX + 66, drawY + 23, ANCHOR_TOP_LEFT);
					if ( previewManufacturing > 600 )
						g.drawImage(makeImage, drawX + 112, drawY + 44, ANCHOR_TOP_LEFT);
					if ( manufacturing > 0 )
						g.drawImage(makeImage, drawX + 92, drawY + 55, ANCHOR_TOP_LEFT);
					if ( previewCommerce > 100 )
						g.drawImage(marketImage, drawX + 72, drawY + 66, ANCHOR_TOP_LEFT);
					if ( previewCommerce > 600 )
						g.drawImage(marketImage, drawX + 52, drawY + 77, ANCHOR_TOP_LEFT);
					if ( previewDefense > 0 )
						g.drawImage(wallImage, drawX - 38, drawY + 54, ANCHOR_TOP_LEFT);
					if ( previewDefense > 0 )
						g.drawImage(wallImage, drawX + 30, drawY + 88, ANCHOR_TOP_LEFT);
					if ( previewDefense > 14 )
						g.drawImage(wallImage, drawX + 74, drawY + 110, ANCHOR_TOP_LEFT);
					if ( previewDefense > 96 )
						g.drawImage(wall2Image, drawX - 24, drawY + 53, ANCHOR_TOP_LEFT);
					else
						if ( previewDefense > 56 )
							g.drawImage(wall1Image, drawX - 22, drawY + 59, ANCHOR_TOP_LEFT);
					if ( previewDefense > 42 )
						g.drawImage(wall1Image, drawX + 3, drawY + 71, ANCHOR_TOP_LEFT);
					if ( previewDefense > 70 )
						g.drawImage(gate2Image, drawX + 8, drawY + 64, ANCHOR_TOP_LEFT);
					else
						if ( previewDefense > 28 )
							g.drawImage(gate1Image, drawX + 8, drawY + 71, ANCHOR_TOP_LEFT);
					if ( previewDefense > 42 )
						g.drawImage(wall1Image, drawX + 23, drawY + 81, ANCHOR_TOP_LEFT);
					if ( previewDefense > 96 )
						g.drawImage(wall2Image, drawX + 49, drawY + 89, ANCHOR_TOP_LEFT);
					else
						if ( previewDefense > 56 )
							g.drawImage(wall1Image, drawX + 51, drawY + 95, ANCHOR_TOP_LEFT);

					// Leaving 100 here means the preview lasts a single frame unless gameScreen is
					// set to 0 again.
					gameScreen = 100;
				}
				else
				{
					// Each building image appears once its stat passes a threshold. For example,
					// farming 250 shows the three farms gated at >0, >100 and >200.
					g.drawImage(background, 0, 0, ANCHOR_TOP_LEFT);
					drawX = 36;
					drawY = 42;
					if ( farming > 400 )
						g.drawImage(farmImage, drawX + 60, drawY - 41, ANCHOR_TOP_LEFT);
					if ( farming > 0 )
						g.drawImage(farmImage, drawX + 2, drawY - 45, ANCHOR_TOP_LEFT);
					if ( farming > 100 )
						g.drawImage(farmImage, drawX - 42, drawY - 20, ANCHOR_TOP_LEFT);
					if ( farming > 600 )
						g.drawImage(farmImage, drawX - 63, drawY + 12, ANCHOR_TOP_LEFT);
					if ( farming > 800 )
						g.drawImage(farmImage, drawX - 73, drawY - 48, ANCHOR_TOP_LEFT);
					if ( farming > 200 )
						g.drawImage(farmImage, drawX + 70, drawY + 77, ANCHOR_TOP_LEFT);

					if ( commerce > 800 )
						g.drawImage(marketImage, drawX + 51, drawY - 10, ANCHOR_TOP_LEFT);
					if ( commerce > 0 )
						g.drawImage(marketImage, drawX + 31, drawY + 1, ANCHOR_TOP_LEFT);
					if ( manufacturing > 100 )
						g.drawImage(makeImage, drawX + 11, drawY + 12, ANCHOR_TOP_LEFT);
					if ( manufacturing > 800 )
						g.drawImage(makeImage, drawX + 70, drawY - 1, ANCHOR_TOP_LEFT);
					if ( manufacturing > 400 )
						g.drawImage(makeImage, drawX + 50, drawY + 10, ANCHOR_TOP_LEFT);
					if ( commerce > 200 )
						g.drawImage(marketImage, drawX + 30, drawY + 21, ANCHOR_TOP_LEFT);
					if ( manufacturing > 200 )
						g.drawImage(makeImage, drawX + 10, drawY + 32, ANCHOR_TOP_LEFT);
					if ( commerce > 400 )
						g.drawImage(marketImage, drawX - 10, drawY + 43, ANCHOR_TOP_LEFT);

					if ( population > 5000 )
						g.drawImage(streetImage, drawX, drawY, ANCHOR_TOP_LEFT);
					if ( population > 18000 )
						g.drawImage(towerImage, drawX + 100, drawY - 21, ANCHOR_TOP_LEFT);
					if ( population > 40000 )
						g.drawImage(palaceImage, drawX + 66, drawY + 23, ANCHOR_TOP_LEFT);
					if ( manufacturing > 600 )
						g.drawImage(makeImage, drawX + 112, drawY + 44, ANCHOR_TOP_LEFT);
					if ( manufacturing > 0 )
						g.drawImage(makeImage, drawX + 92, drawY + 55, ANCHOR_TOP_LEFT);
					if ( commerce > 100 )
						g.drawImage(marketImage, drawX + 72, drawY + 66, ANCHOR_TOP_LEFT);
					if ( commerce > 600 )
						g.drawImage(marketImage, drawX + 52, drawY + 77, ANCHOR_TOP_LEFT);
					if ( defense > 0 )
						g.drawImage(wallImage, drawX - 38, drawY + 54, ANCHOR_TOP_LEFT);
					if ( defense > 0 )
						g.drawImage(wallImage, drawX + 30, drawY + 88, ANCHOR_TOP_LEFT);
					if ( defense > 14 )
						g.drawImage(wallImage, drawX + 74, drawY + 110, ANCHOR_TOP_LEFT);
					if ( defense > 96 )
						g.drawImage(wall2Image, drawX - 24, drawY + 53, ANCHOR_TOP_LEFT);
					else
						if ( defense > 56 )
							g.drawImage(wall1Image, drawX - 22, drawY + 59, ANCHOR_TOP_LEFT);
					if ( defense > 42 )
						g.drawImage(wall1Image, drawX + 3, drawY + 71, ANCHOR_TOP_LEFT);
					if ( defense > 70 )
						g.drawImage(gate2Image, drawX + 8, drawY + 64, ANCHOR_TOP_LEFT);
					else
						if ( defense > 28 )
							g.drawImage(gate1Image, drawX + 8, drawY + 71, ANCHOR_TOP_LEFT);
					if ( defense > 42 )
						g.drawImage(wall1Image, drawX + 23, drawY + 81, ANCHOR_TOP_LEFT);
					if ( defense > 96 )
						g.drawImage(wall2Image, drawX + 49, drawY + 89, ANCHOR_TOP_LEFT);
					else
						if ( defense > 56 )
							g.drawImage(wall1Image, drawX + 51, drawY + 95, ANCHOR_TOP_LEFT);
					// Toolbar strip along the bottom at y 180, with a bevel line above it.
					g.drawImage(toolImage, 0, 180, ANCHOR_TOP_LEFT);
					g.setColor(COLOR_LINE_LIGHT);
					g.drawLine(0, 178, SCREEN_WIDTH, 178);
					g.setColor(COLOR_LINE_DARK);
					g.drawLine(0, 179, SCREEN_WIDTH, 179);
				}

			}
			else
				if ( gameScreen < 20 )
				{
					drawFrame(g, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
					String txt;
					switch ( gameScreen )
					{
					case 10:
						// Year 0 is shown as 630.
						txt = (year + 630) + "年 " + getKingdomName(region);
						break;
					case 11:
						txt = "内政预算";
						break;
					case 12:
						txt = "军事";
						break;
					case 13:
						txt = "税收";
						break;
					case 14:
						txt = "交易";
						break;
					case 15:
						txt = "系统";
						break;
					default:
						txt = "";
						break;
					}
					g.setColor(COLOR_WHITE);
					g.drawString(txt, 88, 8, ANCHOR_TOP_CENTER);
					g.setColor(0);
					g.drawString(txt, 89, 9, ANCHOR_TOP_CENTER);
					if ( gameScreen == 10 )
					{
						// Stat sheet: icon cells from infoImage with each stat's value beside it.
						drawIcon(g, 10, 30, 0);
						drawIcon(g, 10, 50, 1);
						drawIcon(g, 10, 70, 3);
						drawIcon(g, 10, 90, 2);
						drawIcon(g, 88, 90, 4);
						drawIcon(g, 10, 110, 6);
						drawIcon(g, 62, 110, 7);
						drawIcon(g, 114, 110, 8);
						drawIcon(g, 10, 130, 9);
						drawIcon(g, 62, 130, 10);
						drawIcon(g, 114, 130, 11);
						// The clip is reset to the whole canvas because drawIcon leaves it on the
						// last icon.
						g.setClip(0, 0, canvasWidth, canvasHeight);
						drawNumber(g, gold, 30, 33, 0, true, false);
						drawNumber(g, food, 30, 53, 0, true, false);
						drawNumber(g, population, 30, 73, 0, true, false);
						drawNumber(g, weapons, 30, 93, 0, true, false);
						drawNumber(g, soldiers, 108, 93, 0, true, false);
						drawNumber(g, farming, 30, 113, 0, true, false);
						drawNumber(g, commerce, 82, 113, 0, true, false);
						drawNumber(g, manufacturing, 134, 113, 0, true, false);
						drawNumber(g, loyalty, 30, 133, 0, true, false);
						drawNumber(g, defense, 82, 133, 0, true, false);
						drawNumber(g, prevention, 134, 133, 0, true, false);
					}
					else
					{
						// Menu rows start at panelY+12 and step fontHeight+2; the selected row
						// gets a 164 px brown bar with white text.
						textX = 7;
						textY = panelY + 12;
						loopI = 0;
						loopJ = textY;
						while ( loopI < menuCount )
						{
							g.setColor(COLOR_DARK_PURPLE);
							if ( cursor == loopI )
							{
								g.setColor(COLOR_BROWN);
								highlightWidth = 164;
								g.fillRect(textX - 1, loopJ - 1, highlightWidth,
										fontHeight + 2);
								g.setColor(COLOR_WHITE);
							}
							if ( gameScreen == 11 )
							{
								g.drawString(economyMenu[loopI], textX, loopJ, ANCHOR_TOP_LEFT);
							}
							else
								if ( gameScreen == 12 )
								{
									g.drawString(militaryMenu[loopI], textX, loopJ, ANCHOR_TOP_LEFT);
								}
								else
									if ( gameScreen == 13 )
									{
										g.drawString(taxMenu[loopI], textX, loopJ, ANCHOR_TOP_LEFT);
									}
									else
										if ( gameScreen == 14 )
										{
											g.drawString(tradeMenu[loopI], textX, loopJ, ANCHOR_TOP_LEFT);
										}
										else
											if ( gameScreen == 15 )
											{
												// The system menu is drawn indented at x 50, unlike
												// the other menus.
												g.drawString(systemMenu[loopI], 50, loopJ, ANCHOR_TOP_LEFT);
											}
							g.setColor(0);
							loopI++;
							loopJ += fontHeight + 2;
						}
					}

				}
				else
					if ( gameScreen == 20 )
					{
						drawFrame(g, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
						g.setColor(COLOR_WHITE);
						g.drawString(getLabelText(action), 88, 6, ANCHOR_TOP_CENTER);
						g.setColor(0);
						g.drawString(getLabelText(action), 89, 7, ANCHOR_TOP_CENTER);
						// Budgets preview the gold left after the change, gold + previousAmount -
						// amount. For example, gold 4000, committed 500 and amount 800 show 3700.
						if ( action < 5 )
						{
							drawIcon(g, 10, 50, 0);
							drawNumber(g, gold + previousAmount - amount, 30, 53, 0, true,
									false);
							g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
							g.drawString("支出:", 11, 116, ANCHOR_TOP_LEFT);
						}
						else
							if ( action == 5 )
							{
								drawIcon(g, 10, 50, 1);
								drawNumber(g, food + previousAmount - amount, 30, 53, 0,
										true, false);
								g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
								g.drawString("发放:", 11, 116, ANCHOR_TOP_LEFT);
							}
							else
								if ( action == 10 )
								{
									// Each recruit costs 100 gold, one weapon and one citizen;
									// amount 5 shows gold reduced by 500.
									drawIcon(g, 10, 30, 0);
									drawNumber(g, gold - amount * 100, 30, 33,
											0, true, false);
									drawIcon(g, 10, 50, 2);
									drawNumber(g, weapons - amount, 30, 53, 0,
											true, false);
									drawIcon(g, 10, 70, 3);
									drawNumber(g, population - amount, 30, 73, 0,
											true, false);
									drawIcon(g, 88, 30, 4);
									drawNumber(g, soldiers + amount, 108, 33, 0,
											true, false);
									g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
									g.drawString("收编:", 11, 116, ANCHOR_TOP_LEFT);
								}
								else
									if ( action == 11 )
									{
										// Expedition preview: soldiers left in the city and food
										// left after SOLDIER_RATION per marching soldier.
										drawIcon(g, 10, 30, 4);
										drawNumber(g, soldiers - amount, 30, 33, 0,
												true, false);
										drawIcon(g, 10, 50, 1);
										drawNumber(g, food - amount * SOLDIER_RATION, 30,
												53, 0, true, false);
										g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
										g.drawString("士兵:", 11, 116, ANCHOR_TOP_LEFT);
									}
									else
										if ( action != 20 && action != 21 )
										{
											if ( action >= 30 && action <= 33 )
											{
												drawIcon(g, 65, 30, 0);
												int goldChange;
												int stock;
												if ( action == 30 )
												{
													drawNumber(g, foodBuyPrice, 62, 60, 0,
															false, false);
													// Food is priced per 100-food lot with truncating
													// division: amount 250 at price 24 gives -250/100*24
													// = -48.
													goldChange = -amount / FOOD_LOT * foodBuyPrice;
													stock = food + amount;
													drawIcon(g, 94, 30, 1);
												}
												else
													if ( action == 31 )
													{
														goldChange = -amount * weaponBuyPrice;
														stock = weapons + amount;
														drawIcon(g, 94, 30, 2);
														drawNumber(g, weaponBuyPrice, 62, 60, 0,
																false, false);
													}
													else
														if ( action == 32 )
														{
															goldChange = amount / FOOD_LOT * foodSellPrice;
															stock = food - amount;
															drawIcon(g, 94, 30, 1);
															drawNumber(g, foodSellPrice, 62, 60, 0,
																	false, false);
														}
														else
														{
															goldChange = amount * weaponSellPrice;
															stock = weapons - amount;
															drawIcon(g, 94, 30, 2);
															drawNumber(g, weaponSellPrice, 62, 60, 0,
																	false, false);
														}
												drawNumber(g, gold + goldChange, 62,
														33, 0, false, false);
												drawNumber(g, stock, 114, 33, 0, true, false);
												// The clip limits arrow2Image to one 14 px frame;
												// the x position chooses which frame shows.
												g.setClip(81, 62, 14, 8);
												if ( action < 32 )
												{
													g.drawImage(arrow2Image, 67, 62,
															ANCHOR_TOP_LEFT);
												}
												else
												{
													g.drawImage(arrow2Image, 81, 62,
															ANCHOR_TOP_LEFT);
												}
												// Unit label next to the price: 1 for weapons, 100
												// for food lots.
												if ( action != 30 && action != 32 )
												{
													drawNumber(g, 1L, 114, 60,
															0, true, false);
												}
												else
												{
													drawNumber(g, FOOD_LOT,
															114, 60, 0, true, false);
												}
												g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
												if ( action < 32 )
												{
													g.drawString("买入:", 11, 116,
															ANCHOR_TOP_LEFT);
												}
												else
												{
													g.drawString("卖出:", 11, 116,
															ANCHOR_TOP_LEFT);
												}
											}
										}
										else
										{
											g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
											g.drawString("新税率:", 30, 70,
													ANCHOR_TOP_LEFT);
											g.setClip(100, 118, 13, 13);
											g.drawImage(numberImage, 30, 118,
													ANCHOR_TOP_LEFT);
										}

						// The amount is drawn with digitCount fixed digits. The marker goes above
						// digitCursor at 70 + (digitCount-digitCursor-1)*8; with 7 digits and
						// cursor 2 that is x 102.
						drawNumber(g, amount, 71, 120, digitCount, true, false);
						g.drawImage(arrowImage, 70 + (digitCount - digitCursor - 1) * 8, 109,
								ANCHOR_TOP_LEFT);
					}
					else
						if ( gameScreen == 21 )
						{
							drawFrame(g, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
							g.setColor(COLOR_WHITE);
							g.drawString("报告", 88, 6, ANCHOR_TOP_CENTER);
							g.setColor(0);
							g.drawString("报告", 89, 7, ANCHOR_TOP_CENTER);
							drawIcon(g, 10, 30, 0);
							drawIcon(g, 10, 50, 1);
							drawIcon(g, 10, 70, 2);
							drawIcon(g, 10, 90, 3);
							drawIcon(g, 10, 110, 6);
							drawIcon(g, 88, 110, 7);
							drawIcon(g, 10, 130, 8);
							drawIcon(g, 88, 130, 9);
							drawIcon(g, 10, 150, 10);
							drawIcon(g, 88, 150, 11);
							g.setClip(0, 0, canvasWidth, canvasHeight);
							// Report deltas are drawn with a sign, so losses show a minus.
							drawNumber(g, goldDelta, 30, 33, 0, true, true);
							drawNumber(g, foodDelta, 30, 53, 0, true, true);
							drawNumber(g, weaponDelta, 30, 73, 0, true, true);
							drawNumber(g, populationDelta, 30, 93, 0, true, true);
							drawNumber(g, farmingDelta, 30, 113, 0, true, true);
							drawNumber(g, commerceDelta, 108, 113, 0, true, true);
							drawNumber(g, manufacturingDelta, 30, 133, 0, true, true);
							drawNumber(g, loyaltyDelta, 108, 133, 0, true, true);
							drawNumber(g, defenseDelta, 30, 153, 0, true, true);
							drawNumber(g, preventionDelta, 108, 153, 0, true, true);
						}
						else
							if ( gameScreen == 30 )
							{
								drawFrame(g, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
								g.setColor(COLOR_WHITE);
								g.drawString("布阵", 88, 6, ANCHOR_TOP_CENTER);
								g.setColor(0);
								g.drawString("布阵", 89, 7, ANCHOR_TOP_CENTER);
								drawIcon(g, 10, 40, 4);
								drawNumber(g, armySize, 30, 43, 0, true, false);
								drawIcon(g, 149, 40, 5);
								drawNumber(g, bandits, 147, 43, 0, false, false);
								// The clip shows one 29 px formation cell. Formation 1 shifts the
								// sheet 29 px left.
								g.setClip(20, 80, 29, 29);
								g.drawImage(soldier1Image, 20 - formation * 29, 80, ANCHOR_TOP_LEFT);
								g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
								g.setColor(COLOR_WHITE);
								g.drawString(getFormationName(formation), 55, 85, ANCHOR_TOP_LEFT);
								g.setColor(16720384);
								g.drawString(getFormationName(formation), 55, 85, ANCHOR_TOP_LEFT);
								g.setColor(0);
								g.drawString("克  " + getBeatenFormationName(formation), 70, 105,
										ANCHOR_TOP_LEFT);

								g.setColor(COLOR_LINE_LIGHT);
								g.drawLine(8, 128, 168, 128);
								g.setColor(COLOR_LINE_DARK);
								g.drawLine(8, 129, 168, 129);
								g.setColor(COLOR_BROWN);
								// Button highlight at 21+cursor*45, under the labels drawn at 22,
								// 67 and 112.
								g.fillRect(21 + cursor * 45, 145, 44, fontHeight + 2);
								if ( cursor == 0 )
									g.setColor(COLOR_WHITE);
								else
									g.setColor(0);
								g.drawString("换阵", 22, 146, ANCHOR_TOP_LEFT);
								if ( cursor == 1 )
									g.setColor(COLOR_WHITE);
								else
									g.setColor(0);
								g.drawString("战斗", 67, 146, ANCHOR_TOP_LEFT);
								// The retreat button exists only when attacking; updateState
								// limits cursor to 0..1 when defending.
								if ( !defending )
								{
									if ( cursor == 2 )
										g.setColor(COLOR_WHITE);
									else
										g.setColor(0);
									g.drawString("撤退", 112, 146, ANCHOR_TOP_LEFT);
								}
								g.setColor(0);

							}
							else
								if ( gameScreen == 31 )
								{
									drawFrame(g, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
									g.setColor(COLOR_WHITE);
									g.drawString("战斗", 88, 6, ANCHOR_TOP_CENTER);
									g.setColor(0);
									g.drawString("战斗", 89, 7, ANCHOR_TOP_CENTER);
									drawIcon(g, 10, 40, 4);
									drawNumber(g, armySize, 30, 43, 0, true, false);
									drawIcon(g, 149, 40, 5);
									drawNumber(g, bandits, 147, 43, 0, false, false);

									g.setClip(55, 80, 29, 29);
									g.drawImage(soldier1Image, 55 - formation * 29, 80, ANCHOR_TOP_LEFT);
									g.setClip(92, 80, 29, 29);
									g.drawImage(soldier2Image, 92 - enemyFormation * 29, 80, ANCHOR_TOP_LEFT);
									// For animFrame 0 to 3 the clash icon alternates frames. From
									// 4 on, this round's losses are shown as negative numbers.
									if ( animFrame < 4 )
									{
										g.setClip(78, 84, 21, 21);
										g.drawImage(fightImage, 78 - ((animFrame & 1) != 0 ? 0 : 21), 84,
												ANCHOR_TOP_LEFT);
									}
									else
									{
										drawNumber(g, -ownLosses, 80, 130, 0,
												false, true);
										drawNumber(g, -enemyLosses, 96, 130, 0,
												true, true);
									}
									g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
								}
			// Soft-key labels for menus, number entry and the formation screen.
			if ( gameScreen <= 20 && gameScreen != 0 || gameScreen == 30 )
			{
				if ( gameScreen != 10 )
				{
					g.setColor(0xffff00);
					g.drawString("确定", 6, 202, Graphics.LEFT | Graphics.BOTTOM);
					g.drawString("返回", 174, 202, Graphics.RIGHT | Graphics.BOTTOM);
				}
				if ( gameScreen != 30 )
				{
					g.setColor(0xffff00);
					g.drawString("确定", 6, 202, Graphics.LEFT | Graphics.BOTTOM);
					g.drawString("返回", 174, 202, Graphics.RIGHT | Graphics.BOTTOM);
				}
			}
			g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			// Divider under the number-entry preview.
			if ( gameScreen == 20 )
			{
				g.setColor(COLOR_LINE_LIGHT);
				g.drawLine(8, 160, 168, 160);
				g.setColor(COLOR_LINE_DARK);
				g.drawLine(8, 161, 168, 161);
			}
		}
		catch (IllegalStateException e1)
		{
		}
	}

	/**
	 * Draws cell index of a 3-column grid of 17x18 icons by clipping to the cell and shifting the
	 * sheet. Index 4 is column 1, row 1, so the sheet shifts by (17, 18).
	 */
	private static void drawIcon(Graphics g, int x, int y, int index)
	{
		g.setClip(x, y, 17, 18);
		g.drawImage(infoImage, x - index % 3 * 17,
				y - index / 3 * 18, ANCHOR_TOP_LEFT);
	}

	/**
	 * Game loop. Each frame runs the step for screenState, then (except during name entry)
	 * repaints and blocks until paint has cleared repaintPending, then sleeps out the rest of
	 * frameDelay. Running the step before the repaint means every frame shows the state the step
	 * just produced.
	 */
	public void run()
	{
		while (true)
		{
			// hideNotify sets paused, and the thread ends here. Setting Leud.threadStopped lets the
			// next showNotify start a fresh thread.
			if ( paused )
			{
				// Exits the thread; showNotify starts a new one when the canvas is shown again.
				Leud.threadStopped = true;
				return;
			}

			frameStart = System.currentTimeMillis();
			switch (screenState)
			{
			// On the first frame, only lastScreenState is recorded and a 1 ms delay is set, so the
			// splash is painted before the heavier setup on the next frame.
			case 0:
				if ( lastScreenState != 0 )
				{
					lastScreenState = 0;
					frameDelay = 1;
					break;
				}
				// The score arrays must exist before loadScores fills them.
				scoreNames = new String[10];
				scores = new int[10];
				finalScore = 0L;
				// Rows that fit below the title in a panel; drawPanel and the scroll bounds use
				// it.
				visibleLines = (SCREEN_HEIGHT - (fontHeight + 20)) / (fontHeight + 1);
				softKey = KEY_NONE;
				sceneDirty = false;
				redrawBackground = false;
				newScoreIndex = -1;
				playerName = "";
				cursor = 0;
				menuCount = mainMenu.length;
				random = new Random();
				okCommand = new Command("\u786e\u5b9a", Command.OK, 1);
				backCommand = new Command("\u8fd4\u56de", Command.BACK, 1);
				loadScores();

				// mbox.png becomes the background before the 2200 ms splash hold ends.
				background = null;
				background = loadImage("/mbox.png");
				screenState = 1;
				loadProgress = 0;
				thirdOption = true;
				secondOption = true;
				firstOption = true;
				adviceIndex = 0;
				loadPrefs();
				// Holds this frame for 2200 ms before moving to state 1.
				frameDelay = 2200;
				break;
			// States 1 and 2 each pass through in one frame, leading to image loading (100) and
			// the title wait (3).
			case 1:
				frameDelay = 1;
				screenState = 100;
				lastScreenState = 1;
				break;
			case 2:
				lastScreenState = 2;
				frameDelay = 1;
				screenState = 3;
				break;
			// On entering from 2, dialogHold is armed so the title waits. keyPressed clears it on
			// any key, and the next frame opens the main menu.
			case 3:
				frameDelay = 200;
				if ( lastScreenState == 2 )
					dialogHold = true;
				else
					if ( !dialogHold )
					{
						screenState = 20;
						menuCount = mainMenu.length;
						cursor = 0;
						frameDelay = 1;
						redrawBackground = true;
					}
				lastScreenState = 3;
				break;
			// Records the final score. recordScore then switches to the score table (9) or the
			// title (2).
			case 4:
				background = null;
				background = loadImage("/title.png");
				recordScore(finalScore);
				break;
			// A score below 250 skips the table and returns to the title.
			case 5:
				background = null;
				background = loadImage("/title.png");
				screenState = 2;
				finalScore = 0L;
				break;

			// Dialog and panel states share one handler running at 100 ms frames.
			case 8:
			case 9:
			case 17:
			case 18:
			case 19:
				frameDelay = 100;
				// Entering any of these except the tips panel (8) arms dialogHold so it waits for
				// the timer or a key.
				if ( lastScreenState != screenState && screenState != 8 )
					dialogHold = true;
				lastScreenState = screenState;
				// Only states 17 to 19 count down. A timer of -1 never reaches 0, so those dialogs
				// wait for a key.
				if ( dialogTimer > 0 && screenState >= 17 )
					dialogTimer--;
				// Scrolling for states 8, 9 and 17. Negative directions move up to offset 0;
				// positive ones move down while the last visible row is above the end. For
				// example, 12 lines with 10 rows in state 17 allow offsets up to 2. State 8 keeps
				// one row fewer, and the score table always has 10 rows.
				if ( screenState <= 17 )
				{
					tempValue = 0;
					if ( pendingKey != 0 )
					{
						tempValue = pendingKey;
						pendingKey = 0;
						repeatToggle = 0;
					}
					else
						if ( heldKey != 0 )
						{
							repeatToggle = repeatToggle + 1 & 1;
							if ( repeatToggle == 0 )
							{
								tempValue = heldKey;
							}
						}
					if ( tempValue < 0 )
					{
						if ( scrollOffset > 0 )
							scrollOffset--;
					}
					else
						if ( tempValue > 0 && scrollOffset + (screenState == 8 ? visibleLines - 1
								: visibleLines) < (screenState == 9 ? 10
								: textLines.size()) )
						{
							scrollOffset++;
						}
				}
				// Tips panel: confirm shows the next tip unless opened through showHelp, and back
				// advances the stored tip, saves preferences and returns to the game (40) or the
				// main menu (20). The index wraps at 10 tips.
				if ( screenState == 8 )
				{
					if ( softKey != KEY_SOFT_LEFT && softKey != KEY_FIRE_ALT
							&& softKey != KEY_FIRE )
					{
						if ( softKey == KEY_SOFT_RIGHT )
						{
							adviceIndex++;
							if ( adviceIndex >= 10 || adviceIndex < 0 )
								adviceIndex = 0;
							savePrefs();
							if ( gameStarted )
								screenState = 40;
							else
							{
								redrawBackground = true;
								screenState = 20;
							}
						}
					}
					else
						if ( !helpFromMenu )
						{
							adviceIndex++;
							if ( adviceIndex >= 10 || adviceIndex < 0 )
								adviceIndex = 0;
							showAdvice();
						}
					softKey = KEY_NONE;
					break;
				}
				// A dialog ends when its timer hits 0 in states 17-19, or once a key has cleared
				// dialogHold.
				if ( ((screenState >= 17) && (dialogTimer == 0)) || !dialogHold )
				{
					// The score table returns to the help menu when it was not opened for a new
					// score, and to the title after a new score.
					if ( screenState == 9 )
					{
						if ( newScoreIndex < 0 )
						{
							screenState = 24;
							redrawBackground = true;
						}
						else
						{
							newScoreIndex = -1;
							screenState = 2;
						}
					}
					else
						screenState = nextState;
					dialogHold = false;
					frameDelay = 1;
					scrollOffset = 0;
					softKey = KEY_NONE;
				}
				break;
			// Name entry: the TextBox is on screen and the canvas is not repainted; commandAction
			// moves on to 12.
			case 11:
				frameDelay = 120;
				lastScreenState = 11;
				break;
			// Region choice: left or up steps back, right or down steps forward, wrapping over 0
			// to 3. Confirm shows the intro text with the chosen region and name, which continues
			// to 13.
			case 12:
				tempValue = 0;
				if ( softKey != KEY_SOFT_LEFT && softKey != KEY_FIRE_ALT
						&& softKey != KEY_FIRE )
				{
					if ( pendingKey != 0 )
					{
						tempValue = pendingKey;
						pendingKey = 0;
						repeatToggle = 0;
					}
					else
						if ( heldKey != 0 )
						{
							repeatToggle = repeatToggle + 1 & 1;
							if ( repeatToggle == 0 )
							{
								tempValue = heldKey;
							}
						}
					if ( tempValue < 0 )
					{
						region--;
						if ( region < 0 )
							region = 3;
					}
					else
						if ( tempValue > 0 )
						{
							region++;
							if ( region >= REGION_COUNT )
								region = 0;
						}
				}
				else
				{
					showTextPage(
							"\u51ef\u6492\u5927\u5e1d\u5357\u5317\u5f81\u6218\uff0c\u5efa\u7acb\u4e86\u5f3a\u5927\u7684\u7f57\u9a6c\u5e1d\u56fd\uff0c\u4f46\u7f57\u9a6c\u975e\u4e00\u65e5\u5efa\u6210\uff0c\u6b64\u65f6\u7684"
							+ getKingdomName(region)
							+ "\u571f\u5730\u8d2b\u7620\u3001\u707e\u5bb3\u4e0d\u65ad\uff1b\u6c11\u5fc3 \u4e0d\u5b89\u3001\u4eba\u53e3\u7a00\u5c11\uff1b\u76d7\u8d3c\u7316\u7357\u3001\u4e0d\u65f6\u6ecb\u6270\uff1b\u5546\u8def\u4e0d\u901a\u3001\u56fd\u5e93\u7a7a\u865a\u3002\n"
							+ playerName
							+ "\u53d7\u547d\u6cbb\u7406\u6b64\u5730\uff0c\u4e3a\u671f50\u5e74\u3002\n\u51ef\u6492\u5927\u5e1d\u4f1a\u6839\u636e\u6700\u540e\u7684\u529f\u8fc7 \u8fdb\u884c\u8d4f\u7f5a\uff0c\u529f\u7ee9\u5353\u8457\u5c06\u88ab\u52a0\u5c01\u7235\u4f4d\uff0c\u5982\u679c\u4e0d\u52aa\u529b\uff0c\u4e5f\u53ef\u80fd\u88ab\u8d2c\u4e3a\u5974\u96b6\u3002",
							13);
					frameDelay = 1;
				}
				softKey = KEY_NONE;
				break;
			// Sets starting values for the chosen region, loads the game images and enters the
			// city map.
			case 13:
				setDifficulty();
				startGame();
				frameDelay = 1;
				gameScreen = 0;
				screenState = 40;
				break;
			// Scroll step: 1 px per 100 ms frame, plus 3 px while down is held or pressed. It ends
			// once scrollOffset-180 reaches the text height or back is pressed; 10 lines of a 16
			// px font end at offset 180+170 = 350.
			case 16:
				lastScreenState = screenState;
				if ( pendingKey == 2 || heldKey == 2 )
				{
					scrollOffset += 3;
					pendingKey = 0;
				}
				frameDelay = 100;
				scrollOffset++;

				if ( scrollOffset - SCREEN_HEIGHT + 28
						< textLines.size() * (fontHeight + 1)
						&& softKey != KEY_SOFT_RIGHT )
					break;
				screenState = nextState;
				dialogHold = false;
				frameDelay = 1;
				scrollOffset = 0;
				softKey = KEY_NONE;
				break;
			// Main menu, options and help menu share handleSelection at 120 ms frames.
			case 20:
			case 23:
			case 24:
				frameDelay = 120;
				lastScreenState = screenState;
				handleSelection();
				break;
			// In-game step at 130 ms frames; updateState handles the timed steps and all keys.
			case 40:
				frameDelay = 130;
				lastScreenState = 40;
				updateState();
				break;
			// The first visit loads all images while updating the progress bar, then holds 1800
			// ms; the next visit shows the title.
			case 100:
				if ( lastScreenState != 100 )
				{
					loadImages();
					System.gc();
					refreshScreen(100);
					lastScreenState = 100;
					frameDelay = 1800;
					break;
				}
				background = null;
				background = loadImage("/title.png");
				screenState = 2;
				frameDelay = 1;
				break;
			case 116:
				lastScreenState = screenState;
				if ( pendingKey == 2 || heldKey == 2 )
				{
					scrollOffset += 3;
					pendingKey = 0;
				}
				frameDelay = 100;
				scrollOffset++;

				if ( scrollOffset - SCREEN_HEIGHT + 28
						< textLines.size() * (fontHeight + 1)
						&& softKey != KEY_SOFT_RIGHT )
					break;
				screenState = nextState;
				dialogHold = false;
				frameDelay = 1;
				scrollOffset = 0;
				softKey = KEY_NONE;
				break;
			default:
				break;
			}
			// State 11 is skipped because the TextBox is current and there is nothing to paint.
			if ( screenState != 11 )
			{
				repaintPending = true;
				this.repaint();
				this.serviceRepaints();
				// wait until paint() has run
				while (repaintPending) {}
			}
			// A frame that took longer than frameDelay starts the next one without sleeping.
			frameElapsed = System.currentTimeMillis() - frameStart;
			if ( frameElapsed < frameDelay )
				try
				{
					Thread.sleep(frameDelay - frameElapsed);
				}
				catch (Exception e1)
				{
				}
		}
	}

	/**
	 * Main menu (20), options (23) and help menu (24). Back leaves each menu, any direction moves
	 * the cursor with wrap-around, and confirm runs the selected row. softKey is consumed at the
	 * end, and exceptions are swallowed.
	 */
	private void handleSelection()
	{
		try
		{
			// Back goes from the main menu to the title, and from options (after saving
			// preferences) or the help menu to the main menu.
			if ( softKey == KEY_SOFT_RIGHT )
			{
				switch (screenState)
				{
				case 20:
					screenState = 2;
					break;
				case 23:
					savePrefs();
					menuCount = mainMenu.length;
					screenState = 20;
					cursor = 0;
					break;
				case 24:
					screenState = 20;
					menuCount = mainMenu.length;
					cursor = 0;
					break;
				default:
					break;
				}
			}
			else
				if ( softKey != KEY_SOFT_LEFT && softKey != KEY_FIRE_ALT && softKey != KEY_FIRE )
				{
					// A fresh press acts at once; a held key repeats on every second frame through
					// repeatToggle.
					tempValue = 0;
					if ( pendingKey != 0 )
					{
						tempValue = pendingKey;
						pendingKey = 0;
						repeatToggle = 0;
					}
					else
						if ( heldKey != 0 )
						{
							repeatToggle = repeatToggle + 1 & 1;
							if ( repeatToggle == 0 )
							{
								tempValue = heldKey;
							}
						}
					// Up and left both count as negative and move the cursor up; right and down
					// move it down.
					if ( tempValue < 0 )
					{
						cursor--;
						if ( cursor < 0 )
							cursor = menuCount - 1;
					}
					else
						if ( tempValue > 0 )
						{
							cursor++;
							if ( cursor >= menuCount )
								cursor = 0;
						}
				}
				else
				{
					switch (screenState)
					{
					case 20:
						switch (cursor)
						{
						// New game: state 11 stops repainting while the name TextBox is shown. The
						// map and region-label images are loaded now for the region screen that
						// follows.
						case 0:
							newGameStarted = true;
							screenState = 11;
							region = 0;
							background = null;
							infoImage = null;
							background = loadImage("/map.png");
							infoImage = loadImage("/name.png");

							// The box starts with the last saved name and is limited to
							// MAX_NAME_LENGTH characters.
							nameBox = new TextBox("输入您的名字", playerName, MAX_NAME_LENGTH, TextField.ANY);
							nameBox.addCommand(okCommand);
							Leud.display.setCurrent(nameBox);
							nameBox.setCommandListener(this);
							break;
						// A successful load goes straight to the city map. Otherwise a notice
						// shows for 2 s and returns to this menu.
						case 1:
							if ( loadGame() )
							{
								startGame();
								screenState = 40;
								gameScreen = 0;
								break;
							}
							if ( !gameStarted )
							{
								redrawBackground = true;
							}
							showInfoPage("没有进度", 2000, screenState);
							break;
						case 2:
							// Tips start from the first page with helpMode set, so drawPanel
							// always shows the heading.
							helpMode = true;
							adviceIndex = 0;
							showAdvice();
							break;
						case 3:
							exitGame();
							break;
						default:
							break;
						}
						cursor = 0;
						break;
					case 21:
						switch (cursor)
						{
						case 0:
							showServiceInfo();
							break;
						case 1:
							gameStarted = false;
							screenState = 2;
							background = null;
							infoImage = null;
							background = loadImage("/title.png");
							infoImage = loadImage("/waitkey.png");
							break;
						default:
							break;
						}
						break;
					case 23:
						switch (cursor)
						{
						case 0:
							firstOption = !firstOption;
							break;
						case 1:
							secondOption = !secondOption;
							break;
						case 2:
							thirdOption = !thirdOption;
							applySettings();
							break;
						default:
							break;
						}
						break;
					case 24:
						switch (cursor)
						{
						case 0:
							showGameHelp();
							break;
						case 1:
							adviceIndex = 0;
							showAdvice();
							break;
						default:
							break;
						}
						break;
					default:
						break;
					}
				}
			// Clearing softKey here means a confirm is not seen again by the next frame.
			softKey = KEY_NONE;
		}
		catch (Exception e1)
		{
		}
	}

	/**
	 * Returns a value from 0 to bound-1; bound must be positive. processYear's disaster roll
	 * passes at least 2.
	 */
	private static int randomInt(int bound)
	{
		return Math.abs(random.nextInt()) % bound;
	}

	/**
	 * Clears every yearly delta and event flag. It runs at each year start and when an expedition
	 * begins, so battle spoils are applied on their own.
	 */
	private static void resetTurnStats()
	{
		populationDelta = 0;
		weaponDelta = 0;
		foodDelta = 0;
		goldDelta = 0;
		manufacturingDelta = 0;
		commerceDelta = 0;
		farmingDelta = 0;
		loyaltyDelta = 0;
		preventionDelta = 0;
		defenseDelta = 0;
		randomEvent = 0;
		disaster = 0;
		desertions = 0;
	}

	/**
	 * Starts a new year: resets the deltas, re-rolls prices, grows the bandits, rolls a random
	 * event, converts budgets into growth deltas, charges soldiers' food and may cause a disaster.
	 * Everything is collected in deltas; the year-end steps in gameScreen 22 show the events and
	 * then call applyYearResult(0).
	 */
	private static void processYear()
	{
		// -1 marks the attack check and the threat warning in gameScreen 22 as pending for this
		// year.
		enemyLosses = -1;
		ownLosses = -1;
		resetTurnStats();
		updatePrices();
		// Bandit growth scales with the economy. Farming 100, commerce 80 and manufacturing 10
		// give 190/18 = 10.
		tempValue = (farming + commerce + manufacturing) / 18;
		// Bandits beaten last year (-1) return as 0 with no growth this year.
		if ( bandits == -1 )
		{
			bandits = 0;
		}
		else
			if ( bandits == 0 )
			{
				// From 0, about the base value is added, varied by up to ±10% and by a further -10
				// to +9, and at least 1.
				tempValue += tempValue * (randomInt(20) - 10) / 100;
				tempValue += randomInt(20) - 10;
				if ( tempValue < 1 )
					tempValue = 1;
				bandits += tempValue;
				enemyLosses = 0;
			}
			else
			{
				// A small band (under 70% of the base) grows by 3/5 of the base. A larger one
				// grows by 10-39% of itself; 10 bandits at 10% gives 1.
				if ( bandits < tempValue * 7 / 10 )
					tempValue = tempValue * 3 / 5;
				else
				{
					tempValue = bandits * (10 + randomInt(30)) / 100;
					if ( tempValue < 1 )
						tempValue = randomInt(20);
				}
				bandits += tempValue;
			}
		// Only values 1 to 7 of the 20 have effects, and none happen once year exceeds 49.
		randomEvent = randomInt(20);
		if ( year > 49 )
			randomEvent = 0;
		// Budgets become growth points by whole divisions; defenseFunds 2500 gives 2 defense
		// points.
		farmingDelta = farmFunds / MIN_FARM_FUNDS;
		commerceDelta = tradeFunds / MIN_TRADE_FUNDS;
		manufacturingDelta = makeFunds / MIN_MAKE_FUNDS;
		defenseDelta = defenseFunds / MIN_DEFENSE_FUNDS;
		preventionDelta = preventionFunds / MIN_PREVENTION_FUNDS;
		// Event effects: street repairs cost gold, donations add weapons, theft takes gold and
		// food, plague kills 5-9% of the people, new land adds 3-5% farming, merchants add 3-5%
		// commerce, and fire removes 2-4% of commerce and manufacturing.
		switch (randomEvent)
		{
		case 1:
			goldDelta -= randomInt(10) * 100 + 1200;
			break;
		case 2:
			weaponDelta = randomInt(30) + 20;
			break;
		case 3:
			goldDelta -= randomInt(5) * 100 + 400;
			foodDelta -= randomInt(8) * 100 + 1800;
			break;
		case 4:
			tempValue = population * (5 + randomInt(5)) / 100;
			if ( tempValue < 1 )
				tempValue = 1;
			populationDelta -= tempValue;
			break;
		case 5:
			tempValue = farming * (randomInt(3) + 3) / 100;
			if ( tempValue < 1 )
				tempValue = 1;
			farmingDelta += tempValue;
			break;
		case 6:
			tempValue = commerce * (randomInt(3) + 3) / 100;
			if ( tempValue < 1 )
				tempValue = 1;
			commerceDelta += tempValue;
			break;
		case 7:
			tempValue = commerce * (randomInt(3) + 2) / 100;
			if ( tempValue < 1 )
				tempValue = 1;
			commerceDelta -= tempValue;
			tempValue = manufacturing * (randomInt(3) + 2) / 100;
			if ( tempValue < 1 )
				tempValue = 1;
			manufacturingDelta -= tempValue;
			break;
		default:
			break;
		}
		// each soldier eats 20 food a year
		if ( food + foodDelta < soldiers * SOLDIER_FOOD )
		{
			// When food plus this year's change cannot feed everyone, half of the unfed soldiers
			// desert (at least 1) and all food is eaten. With 100 soldiers and 1000 food, 50 are
			// fed and 25 desert.
			desertions = (soldiers - food / SOLDIER_FOOD) / 2;
			if ( desertions <= 0 )
				desertions = 1;
			soldiers -= desertions;
			foodDelta = -food;
		}
		else
			foodDelta -= soldiers * SOLDIER_FOOD;
		// Prevention is capped at 100 before the roll, so the roll bound stays at most 16.
		if ( preventionDelta + prevention > 100 )
			preventionDelta = 100 - prevention;
		// A disaster happens when this roll is 0. Prevention 30 gives bound 6, a 1 in 6 chance;
		// prevention 100 gives 1 in 16.
		disaster = randomInt((prevention + preventionDelta) / 7 + 2);
		// Forcing 1 sends the last year to the no-disaster branch.
		if ( year > 49 )
			disaster = 1;
		if ( disaster == 0 )
		{
			// Re-rolls 0 to 9 to choose the kind by region: region 0 floods on 5 of 10 values,
			// region 1 on 8, region 2 on 9 and region 3 on 1; other values give a drought.
			disaster = randomInt(10);

			// Each stat loses 3-6% (prevention 5-9%, population 2-6%), and at least 1.
			tempValue = farming * (3 + randomInt(4)) / 100;
			if ( tempValue < 1 )
				tempValue = 1;
			farmingDelta -= tempValue;
			tempValue = commerce * (3 + randomInt(4)) / 100;
			if ( tempValue < 1 )
				tempValue = 1;
			commerceDelta -= tempValue;
			tempValue = manufacturing * (3 + randomInt(4)) / 100;
			if ( tempValue < 1 )
				tempValue = 1;
			manufacturingDelta -= tempValue;
			tempValue = defense * (3 + randomInt(4)) / 100;
			if ( tempValue < 1 )
				tempValue = 1;
			defenseDelta -= tempValue;
			tempValue = (prevention + preventionDelta) * (5 + randomInt(5)) / 100;
			if ( tempValue < 1 )
				tempValue = 1;
			preventionDelta -= tempValue;
			tempValue = loyalty * (3 + randomInt(4)) / 100;
			if ( tempValue < 1 )
				tempValue = 1;
			loyaltyDelta -= tempValue;
			tempValue = population * (2 + randomInt(5)) / 100;
			if ( tempValue < 1 )
				tempValue = 1;
			populationDelta -= tempValue;

			// 1 = drought, 2 = flood, the odds depend on the region
			switch (region)
			{
			case 0:
				if ( disaster < 5 )
					disaster = 2;
				else
					disaster = 1;
				break;
			case 1:
				if ( disaster < 8 )
					disaster = 2;
				else
					disaster = 1;
				break;
			case 2:
				if ( disaster < 9 )
					disaster = 2;
				else
					disaster = 1;
				break;
			case 3:
			default:
				if ( disaster < 1 )
					disaster = 2;
				else
					disaster = 1;
				break;
			}
		}
		else
			disaster = 0;
	}

	/**
	 * Commits the deltas. Mode 0 is the year end: each stat is clamped to its range and its delta
	 * rewritten to what was really applied, then loyalty, population, income and weapons are added
	 * and the budgets cleared. Any other mode, used after an expedition, applies only loyalty.
	 * Both modes then apply gold and food within 0 to 9,999,999 and add weaponDelta.
	 */
	private static void applyYearResult(int mode)
	{
		if ( mode == 0 )
		{
			if ( preventionDelta + prevention > 100 )
			{
				preventionDelta = 100 - prevention;
				prevention = 100;
			}
			else
				if ( prevention + preventionDelta < 0 )
				{
					preventionDelta = -prevention;
					prevention = 0;
				}
				else
					prevention += preventionDelta;

			// Clamping rewrites the delta so the report shows the real change. Farming 990 with
			// +20 becomes 999 with delta +9.
			if ( farmingDelta + farming > 999 )
			{
				farmingDelta = 999 - farming;
				farming = 999;
			}
			else
				if ( farmingDelta + farming < 0 )
				{
					farmingDelta = -farming;
					farming = 0;
				}
				else
					farming += farmingDelta;

			if ( commerceDelta + commerce > 999 )
			{
				commerceDelta = 999 - commerce;
				commerce = 999;
			}
			else
				if ( commerceDelta + commerce < 0 )
				{
					commerceDelta = -commerce;
					commerce = 0;
				}
				else
					commerce += commerceDelta;

			if ( manufacturingDelta + manufacturing > 999 )
			{
				manufacturingDelta = 999 - manufacturing;
				manufacturing = 999;
			}
			else
				if ( manufacturingDelta + manufacturing < 0 )
				{
					manufacturingDelta = -manufacturing;
					manufacturing = 0;
				}
				else
					manufacturing += manufacturingDelta;

			if ( defenseDelta + defense > 100 )
			{
				defenseDelta = 100 - defense;
				defense = 100;
			}
			else
				if ( defenseDelta + defense < 0 )
				{
					defenseDelta = -defense;
					defense = 0;
				}
				else
					defense += defenseDelta;

			// Each 2000 food of relief adds one loyalty point.
			loyaltyDelta += reliefFood / MIN_RELIEF_FOOD;

			// tax rates change the loyalty
			tempValue = 0;
			// Tax effect on loyalty. Below 60 combined (and each under 60) gives 3 - sum/20, so
			// 20+20 gives +1. Above 80 combined gives (80-sum)/6, so 50+40 gives -1. Otherwise a
			// rate above 70 gives -2, and anything else 0; the starting 40+40 gives 0.
			if ( farmTax + tradeTax < 60 && farmTax < 60 && tradeTax < 60 )
				tempValue = 3 - (farmTax + tradeTax) / 20;
			else
				if ( farmTax + tradeTax > 80 )
					tempValue = (80 - farmTax - tradeTax) / 6;
				else
					if ( farmTax > 70 || tradeTax > 70 )
						tempValue = -2;
			// Loyalty above 80 only comes from a positive tax effect. Other gains stop at 80, and
			// the tax bonus may take loyalty on to at most 100. For example, loyalty 78, relief +5
			// and tax +1 gives 81 with delta +3.
			if ( loyaltyDelta + loyalty + tempValue > 80 )
			{
				if ( tempValue > 0 && loyaltyDelta + loyalty > 80 )
				{
					if ( loyalty < 80 )
					{
						loyaltyDelta = 80 - loyalty + tempValue;
						loyalty = 80 + tempValue;
					}
					else
						if ( loyalty + tempValue > 100 )
						{
							loyaltyDelta = 100 - loyalty;
							loyalty = 100;
						}
						else
						{
							loyaltyDelta = tempValue;
							loyalty += tempValue;
						}
				}
				else
					if ( tempValue > 0 )
					{
						loyaltyDelta += tempValue;
						loyalty += loyaltyDelta;
					}
					else
					{
						loyaltyDelta = 80 - loyalty;
						loyalty = 80;
					}

			}
			else
			{
				// Otherwise deltas apply freely, with loyalty floored at 0.
				loyaltyDelta += tempValue;
				if ( loyaltyDelta + loyalty < 0 )
				{
					loyaltyDelta = -loyalty;
					loyalty = 0;
				}
				else
					loyalty += loyaltyDelta;
			}
			// Manufacturing level is added as weapons each year.
			weaponDelta += manufacturing;

			// Population growth per thousand from four factors. Region 0's start: loyalty 75 gives
			// 37, taxes 40/40 give 0, defense 30 gives 9 and buildings 190/75 give 2, so 48‰ of
			// 3500 is 168 people.
			int loyaltyFactor = (loyalty - 60) * 5 / 2;
			int taxFactor = (40 - (farmTax + tradeTax >> 1)) * 3 / 4;
			int defenseFactor = defense * 3 / 10;
			int buildingFactor = (farming + commerce + manufacturing) / 75;
			// The long cast keeps population times the factor sum from overflowing int.
			tempValue = (int) ((long) population * (loyaltyFactor + taxFactor + defenseFactor + buildingFactor) / 1000L);
			populationDelta += tempValue;

			// growth gets slower for big cities
			if ( populationDelta > 0 )
			{
				// Yearly growth caps by size: 1% above 500,000, 2% above 400,000, 5% above 300,000
				// and 10% above 200,000. For example, 450,000 with +20,000 (4%) is cut to 9,000.
				if ( population > 500000 )
				{
					if ( populationDelta * 100L / population > 1L )
						populationDelta = population / 100;
				}
				else
					if ( population > 400000 )
					{
						if ( populationDelta * 100L / population > 2L )
							populationDelta = population / 50;
					}
					else
						if ( population > 300000 )
						{
							if ( populationDelta * 100L / population > 5L )
								populationDelta = population / 20;
						}
						else
							if ( population > 200000 && populationDelta * 100L / population > 10L )
							{
								populationDelta = population / 10;
							}
			}

			// Population never falls below 50.
			if ( populationDelta + population < 50 )
			{
				populationDelta = 50 - population;
				population = 50;
			}
			else
				population += populationDelta;

			// Income uses the updated population. Population 3300, commerce 100 and trade tax 40
			// give 3300*100*40/3300 = 4000 gold; population 3500, farming 100 and farm tax 40 give
			// 17500 food.
			goldDelta = (int) (goldDelta + (long) population * commerce * tradeTax / 3300L);
			foodDelta = (int) (foodDelta + (long) population * farming * farmTax / 800L);
			// This year's budgets are spent and cleared for the next year.
			farmFunds = 0;
			tradeFunds = 0;
			makeFunds = 0;
			reliefFood = 0;
			defenseFunds = 0;
			preventionFunds = 0;
		}
		else
		{
			// Expedition result: only loyalty is applied, clamped to 0..100.
			loyalty += loyaltyDelta;
			if ( loyalty > 100 )
				loyalty = 100;
			else
				if ( loyalty < 0 )
					loyalty = 0;
		}

		// Gold and food are clamped to 0..9,999,999, with the delta rewritten to match.
		if ( gold + goldDelta < 0 )
		{
			goldDelta = -gold;
			gold = 0;
		}
		else
			if ( gold + goldDelta > 9999999 )
			{
				goldDelta = 9999999 - gold;
				gold = 9999999;
			}
			else
				gold += goldDelta;

		if ( food + foodDelta < 0 )
		{
			foodDelta = -food;
			food = 0;
		}
		else
			if ( food + foodDelta > 9999999 )
			{
				foodDelta = 9999999 - food;
				food = 9999999;
			}
			else
			{
				food += foodDelta;
			}

		weapons += weaponDelta;
	}

	/**
	 * Adds battle consequences to the deltas without applying them. Mode 0 is a win, any other
	 * value a loss. A defended win still costs the city 1-9% of each stat; an attack win brings
	 * spoils. A loss costs more when defending and only loyalty when attacking. Both wins add one
	 * loyalty point.
	 */
	private static void applyBattleResult(int mode)
	{
		if ( mode == 0 )
		{
			// Even a successful defence damages the city: 1-4% of most stats, 5-9% of defense,
			// each at least 1.
			if ( defending )
			{
				tempValue = farming * (2 + randomInt(3)) / 100;
				if ( tempValue <= 0 )
					tempValue = 1;
				farmingDelta -= tempValue;
				tempValue = commerce * (1 + randomInt(3)) / 100;
				if ( tempValue <= 0 )
					tempValue = 1;
				commerceDelta -= tempValue;
				tempValue = manufacturing * (1 + randomInt(3)) / 100;
				if ( tempValue <= 0 )
					tempValue = 1;
				manufacturingDelta -= tempValue;
				tempValue = defense * (5 + randomInt(5)) / 100;
				if ( tempValue <= 0 )
					tempValue = 1;
				defenseDelta -= tempValue;
				tempValue = prevention * (1 + randomInt(3)) / 100;
				if ( tempValue <= 0 )
					tempValue = 1;
				preventionDelta -= tempValue;
				tempValue = population * (2 + randomInt(3)) / 100;
				if ( tempValue <= 0 )
					tempValue = 1;
				populationDelta -= tempValue;
				loyaltyDelta++;
			}
			else
			{
				// Spoils per bandit at the start: 85-114 gold, 150-209 food and 0.60-0.99 weapons;
				// 20 bandits bring 1700-2280 gold.
				tempValue = enemyCount * (85 + randomInt(30));
				if ( tempValue <= 0 )
					tempValue = 1;
				goldDelta += tempValue;
				tempValue = enemyCount * (150 + randomInt(60));
				if ( tempValue <= 0 )
					tempValue = 1;
				foodDelta += tempValue;
				tempValue = enemyCount * (60 + randomInt(40)) / 100;
				if ( tempValue <= 0 )
					tempValue = 1;
				weaponDelta += tempValue;
				loyaltyDelta++;
			}
		}
		else
			if ( defending )
			{
				// A lost defence costs 5-9% of the economy, 7-12% of defense and population, and
				// 8-14% of loyalty.
				tempValue = farming * (5 + randomInt(5)) / 100;
				if ( tempValue <= 0 )
					tempValue = 1;
				farmingDelta -= tempValue;
				tempValue = commerce * (5 + randomInt(5)) / 100;
				if ( tempValue <= 0 )
					tempValue = 1;
				commerceDelta -= tempValue;
				tempValue = manufacturing * (5 + randomInt(5)) / 100;
				if ( tempValue <= 0 )
					tempValue = 1;
				manufacturingDelta -= tempValue;
				tempValue = defense * (7 + randomInt(6)) / 100;
				if ( tempValue <= 0 )
					tempValue = 1;
				defenseDelta -= tempValue;
				tempValue = prevention * (5 + randomInt(5)) / 100;
				if ( tempValue <= 0 )
					tempValue = 1;
				preventionDelta -= tempValue;
				tempValue = loyalty * (8 + randomInt(7)) / 100;
				if ( tempValue <= 0 )
					tempValue = 1;
				loyaltyDelta -= tempValue;
				tempValue = population * (7 + randomInt(6)) / 100;
				if ( tempValue <= 0 )
					tempValue = 1;
				populationDelta -= tempValue;
			}
			else
			{
				// A lost expedition costs 3-6% of loyalty.
				tempValue = loyalty * (3 + randomInt(4)) / 100;
				if ( tempValue <= 0 )
					tempValue = 1;
				loyaltyDelta -= tempValue;
			}
	}

	/**
	 * Row count for the toolbar slot's menu. The city and next-year slots have no menu and give 0.
	 */
	private static int getMenuSize()
	{
		switch (toolbarIndex)
		{
		case 1:
			return economyMenu.length;
		case 2:
			return militaryMenu.length;
		case 3:
			return taxMenu.length;
		case 4:
			return tradeMenu.length;
		case 5:
			return systemMenu.length;
		default:
			return 0;
		}
	}

	// 0 = draw, -1 = our formation is beaten, 1 = our formation wins
	private static int battleOutcome()
	{
		// Each formation loses to the next one, wrapping: 0 loses to 1, 1 to 2 and 2 to 0, and
		// beats the remaining one.
		if ( formation == enemyFormation )
			return 0;
		if ( formation == enemyFormation - 1 )
			return -1;
		if ( formation == 2 && enemyFormation == 0 )
			return -1;
		return 1;
	}

	/**
	 * In-game frame step. First the automatic step for gameScreen runs (animation, year-end steps,
	 * final verdict, battle rounds); then keys are handled for whatever view that step left, with
	 * back, directions and confirm in that order. softKey is consumed at the end.
	 */
	private void updateState()
	{
		switch (gameScreen)
		{
		// The counter wraps before int overflow.
		case 0:
			animFrame++;
			if ( animFrame > 1073741823 )
				animFrame = 0;
			break;
		// Any confirm or back key closes the stat sheet.
		case 10:
			if ( softKey != KEY_NONE )
			{
				gameScreen = 0;
				sceneDirty = true;
				softKey = KEY_NONE;
			}
			break;
		// The report drawn this frame stays on screen through the key-wait page. gameScreen is
		// already set to the map, or to the verdict after year 50, for when the player returns.
		case 21:
			sceneDirty = true;
			if ( year < 50 )
			{
				gameScreen = 0;
			}
			else
			{
				gameScreen = 23;
			}
			toolbarIndex = 0;
			showTimedPage(-1, 40);
			break;
		// Year-end steps, one per visit; each dialog returns to state 40 and the next visit
		// continues: attack check, desertions, disaster, random event, bandit warning, then the
		// commit and report. Each step marks itself done (flags set to 0 or -1), so it is not
		// repeated.
		case 22:
			if ( enemyLosses == -1 )
			{
				enemyLosses = 0;
				tempValue = 0;
				// The test passes when bandits exceed 80% of the soldiers; with 100 soldiers, 85
				// bandits gives -15. With no soldiers it stays 0, so any bandits attack.
				if ( soldiers > 0 )
					tempValue = (bandits - soldiers) * 100 / soldiers;
				if ( bandits > 0 && tempValue > -20 )
				{
					// randomInt(1) returns 0, so the attack follows whenever the test above
					// passes.
					tempValue = randomInt(1);
					if ( tempValue == 0 )
					{
						gameScreen = 24;
						showDialog(null, "不好了，盗贼入侵了，约有" + bandits + "人。", 3000,
								40, 3);
					}
				}
			}
			else
				if ( desertions > 0 )
				{
					showDialog(null, "由于粮食接济不上，有" + desertions + "个士兵逃跑了。", 3000,
							40, 3);
					desertions = 0;
				}
				else
					if ( disaster > 0 )
					{
						// The disaster's losses are already in the deltas from processYear; this
						// only announces them.
						showDialog(null, getKingdomName(region)
								+ "发生了" + (disaster == 1 ? "旱灾" : "水灾") + "。", 3000, 40, 2);
						disaster = -1;
					}
					else
						if ( randomEvent > 0 && randomEvent <= 7 )
						{
							showDialog(null, getEventText(randomEvent), 3000, 40, 2);
							randomEvent = -1;
						}
						else
							if ( ownLosses == -1 )
							{
								// Warns when bandits exceed 75% of the soldiers but no attack
								// happened.
								ownLosses = 0;
								tempValue = 0;
								if ( soldiers > 0 )
									tempValue = (bandits - soldiers) * 100 / soldiers;
								if ( bandits > 0 && tempValue > -25 )
								{
									showDialog(null, "城外约有" + bandits + "个盗贼，对城市构成威胁。",
											3000, 40, 3);
								}
							}
							else
							{
								// All of the year's events, including any defence battle, are in
								// the deltas by now and are committed together.
								applyYearResult(0);
								animFrame = 0;
								gameScreen = 21;
								sceneDirty = true;
							}
			break;
		// Final verdict: the score is population/200, ranked from the top title at 1000 (200,000
		// people) down to the lowest at 250. Below 250 the governor is demoted, and the flow skips
		// the score table (state 5 instead of 4).
		case 23:
		{
			finalScore = calcFinalScore();
			String rank = null;
			if ( finalScore >= 1000L )
			{
				rank = "王";
			}
			else
				if ( finalScore >= 800L )
				{
					rank = "公";
				}
				else
					if ( finalScore >= 600L )
					{
						rank = "侯";
					}
					else
						if ( finalScore >= 450L )
						{
							rank = "伯";
						}
						else
							if ( finalScore >= 350L )
							{
								rank = "子";
							}
							else
								if ( finalScore >= 250L )
								{
									rank = "男";
								}
			String text;
			if ( rank != null )
				text = "凯撒大帝有令：" + playerName + "治理" + getKingdomName(region)
						+ "功勋卓著，特封爵位\u201c" + rank + "\u201d。";
			else
				text = "凯撒大帝有令：" + playerName + "治理" + getKingdomName(region) + "期间"
						+ "严重失职，贬为奴隶，以儆效尤。";
			background = null;
			infoImage = null;
			background = loadImage("/txtback.png");
			infoImage = loadImage("/waitkey.png");
			// Waits for a key, since a negative delay sets no timer.
			showDialog("令旨", text, -1, finalScore >= 250L ? 4 : 5, 0);
			gameStarted = false;
			break;
		}
		// Bandit attack: every soldier goes into the battle; they return as armySize when
		// gameScreen 32 resolves it.
		case 24:
			defending = true;
			enemyCount = bandits;
			// The battle adds to the year's deltas, which applyYearResult(0) applies after it.
			if ( soldiers <= 0 )
			{
				// With no defenders the loss is applied at once, and the year-end steps continue
				// from 22.
				applyBattleResult(1);
				gameScreen = 22;
				showDialog(null, "由于城内没有军队，无法抵挡盗贼的进攻，损失惨重。", 3000, 40, 3);
			}
			else
			{
				// The background is dropped while the battle sheets load, and gameScreen 32 loads
				// field.png again.
				armySize = soldiers;
				background = null;
				soldier1Image = loadImage("/soldier1.png");
				soldier2Image = loadImage("/soldier2.png");
				fightImage = loadImage("/fight.png");
				formation = 0;
				cursor = 0;
				gameScreen = 30;
				sceneDirty = true;
			}
			soldiers = 0;
			break;
		// Battle round: animFrame 0 to 2 animate, 3 resolves the losses, and 4 pauses 1 s on a
		// key-wait page before returning to the formation screen, or to resolution when a side is
		// gone.
		case 31:
			if ( animFrame < 3 )
			{
				animFrame++;
			}
			else if ( animFrame >= 4 )
			{
				if ( armySize == 0 || bandits == 0 )
					gameScreen = 32;
				else
					gameScreen = 30;
				cursor = 0;
				showTimedPage(1000, 40);
			}
			else
			{
				animFrame++;
				// Own losses scale with bandits and enemy losses with armySize, and the formation
				// matchup shifts both; defense adds to enemy losses only when defending. A
				// defended draw with 100 against 100 and defense 30 costs 20-22 soldiers and 22-24
				// bandits.
				tempValue = battleOutcome();
				if ( defending )
				{
					if ( tempValue < 0 )
					{
						ownLosses = bandits * (390 + randomInt(20)) / 1400;
						enemyLosses = armySize * (190 + defense + randomInt(20)) / 1400;
					}
					else
						if ( tempValue > 0 )
						{
							ownLosses = bandits * (190 + randomInt(20)) / 1400;
							enemyLosses = armySize * (390 + defense + randomInt(20)) / 1400;
						}
						else
						{
							ownLosses = bandits * (290 + randomInt(20)) / 1400;
							enemyLosses = armySize * (290 + defense + randomInt(20)) / 1400;
						}
				}
				else
				{
					if ( tempValue < 0 )
					{
						ownLosses = bandits * (440 + randomInt(20)) / 1400;
						enemyLosses = armySize * (190 + randomInt(20)) / 1400;
					}
					else
						if ( tempValue > 0 )
						{
							ownLosses = bandits * (240 + randomInt(20)) / 1400;
							enemyLosses = armySize * (390 + randomInt(20)) / 1400;
						}
						else
						{
							ownLosses = bandits * (340 + randomInt(20)) / 1400;
							enemyLosses = armySize * (290 + randomInt(20)) / 1400;
						}
				}
				// At least one loss per side per round, and never more than that side has.
				if ( ownLosses <= 0 )
					ownLosses = 1;
				if ( enemyLosses <= 0 )
					enemyLosses = 1;
				if ( armySize - ownLosses <= 0 )
				{
					ownLosses = armySize;
					armySize = 0;
				}
				else
					armySize -= ownLosses;
				if ( bandits - enemyLosses <= 0 )
				{
					enemyLosses = bandits;
					bandits = 0;
				}
				else
					bandits -= enemyLosses;
			}
			sceneDirty = true;
			break;
		// Resolution: no bandits left is a win, marked by bandits = -1 so next year skips their
		// growth. Survivors rejoin the garrison. An expedition's result is applied at once; a
		// defence returns to the year-end steps, so the result is committed with the rest of the
		// year.
		case 32:
			if ( bandits == 0 )
			{
				bandits = -1;
			}
			if ( bandits > 0 )
			{
				applyBattleResult(1);
				if ( defending )
				{
					showDialog(null, "没能抵挡住盗贼的进攻，城市损失惨重，人民对你的信任度降低了。",
							3000, 40, 3);
				}
				else
				{
					showDialog(null, "我军失败了，人民对你的信任度降低了。",
							3000, 40, 3);
				}
			}
			else
			{
				applyBattleResult(0);
				if ( defending )
				{
					showDialog(null, "终于挡住了盗贼的进攻，人民更加信赖你，但城市也遭受不少损失。",
							3000, 40, 3);
				}
				else
				{
					showDialog(null, "我军胜利了，得到不少战利品，人民更加信赖你。",
							3000, 40, 3);
				}
			}
			soldiers += armySize;
			if ( !defending )
				applyYearResult(1);
			ownLosses = 0;
			enemyLosses = 0;
			soldier1Image = null;
			soldier2Image = null;
			fightImage = null;
			background = loadImage("/field.png");
			if ( defending )
				gameScreen = 22;
			else
				gameScreen = 0;
			sceneDirty = true;
			break;
		default:
			break;
		}
		// Back closes a sub-menu to the map, or number entry to the menu its action came from,
		// without committing the entry.
		if ( softKey == KEY_SOFT_RIGHT )
		{
			if ( gameScreen >= 11 && gameScreen <= 15 )
			{
				gameScreen = 0;
				sceneDirty = true;
			}
			else
				if ( gameScreen == 20 )
				{
					if ( action < 10 )
					{
						gameScreen = 11;
					}
					else if ( action < 20 )
					{
						gameScreen = 12;
					}
					else if ( action < 30 )
					{
						gameScreen = 13;
					}
					else if ( action < 40 )
					{
						gameScreen = 14;
					}
					sceneDirty = true;
				}
		}
		else
			if ( softKey != KEY_SOFT_LEFT && softKey != KEY_FIRE_ALT && softKey != KEY_FIRE )
			{
				// A fresh press acts once; a held key repeats every frame from its third held
				// frame.
				tempValue = 0;
				if ( pendingKey != 0 )
				{
					tempValue = pendingKey;
					pendingKey = 0;
					repeatToggle = 0;
				}
				else
					if ( heldKey != 0 )
					{
						repeatToggle++;
						if ( repeatToggle > 1 )
							tempValue = heldKey;
					}
				// Left and right move over the seven toolbar slots with wrap-around.
				if ( gameScreen == 0 )
				{
					switch (tempValue)
					{
					case -1:
						toolbarIndex--;
						if ( toolbarIndex < 0 )
							toolbarIndex = 6;
						break;
					case 1:
						toolbarIndex++;
						if ( toolbarIndex >= 7 )
							toolbarIndex = 0;
						break;
					default:
						break;
					}
				}
				else
					if ( gameScreen >= 11 && gameScreen <= 15 )
					{
						// Up and down wrap through the rows; left and right jump 4 rows only when
						// the target row exists.
						switch (tempValue)
						{
						case -2:
							cursor--;
							if ( cursor < 0 )
								cursor = menuCount - 1;
							break;
						case -1:
							if ( cursor - 4 >= 0 )
								cursor -= 4;
							break;
						case 1:
							if ( cursor + 4 < menuCount )
								cursor += 4;
							break;
						case 2:
							cursor++;
							if ( cursor >= menuCount )
								cursor = 0;
							break;
						default:
							break;
						}
						sceneDirty = true;
					}
					else
						if ( gameScreen == 20 )
						{
							// Up raises and down lowers the selected digit; left and right move
							// the digit cursor. A raise is undone when it breaks a resource limit
							// for the action. A lower is undone when the gold or food refunded
							// would pass 9,999,999.
							switch (tempValue)
							{
							case -2:
								savedAmount = amount;
								increaseValue(digitCursor);
								if ( action == 10 )
								{
									// Recruits need 100 gold and one weapon each; food sent out
									// needs SOLDIER_RATION per soldier.
									if ( gold - amount * 100 >= 0 && weapons - amount >= 0 )
										break;
									amount = savedAmount;
									break;
								}
								if ( action == 11 )
								{
									if ( food - amount * SOLDIER_RATION < 0 )
										amount = savedAmount;
									break;
								}
								if ( action == 30 )
								{
									if ( gold - amount / FOOD_LOT * foodBuyPrice < 0 )
									{
										amount = savedAmount;
										break;
									}
									if ( food + amount > 9999999 )
										amount = savedAmount;
									break;
								}
								if ( action == 31 )
								{
									if ( gold - amount * weaponBuyPrice < 0 )
									{
										amount = savedAmount;
										break;
									}
									if ( weapons + amount > 9999999 )
										amount = savedAmount;
									break;
								}
								if ( action == 32 )
								{
									if ( gold + amount / FOOD_LOT * foodSellPrice > 9999999 )
										amount = savedAmount;
									break;
								}
								if ( action == 33 && gold + amount * weaponSellPrice > 9999999 )
									amount = savedAmount;
								break;
							// Left moves to a higher power of ten (further left on screen),
							// limited to digitCount-1; right stops at minDigit.
							case -1:
								digitCursor++;
								if ( digitCursor >= digitCount )
									digitCursor = digitCount - 1;
								break;
							case 1:
								digitCursor--;
								if ( digitCursor < minDigit )
									digitCursor = minDigit;
								break;
							case 2:
								savedAmount = amount;
								decreaseValue(digitCursor);
								if ( action == 0 )
								{
									if ( gold + farmFunds - amount > 9999999 )
										amount = savedAmount;
									break;
								}
								if ( action == 1 )
								{
									if ( gold + tradeFunds - amount > 9999999 )
										amount = savedAmount;
									break;
								}
								if ( action == 2 )
								{
									if ( gold + makeFunds - amount > 9999999 )
										amount = savedAmount;
									break;
								}
								if ( action == 3 )
								{
									if ( gold + defenseFunds - amount > 9999999 )
										amount = savedAmount;
									break;
								}
								if ( action == 4 )
								{
									if ( gold + preventionFunds - amount > 9999999 )
										amount = savedAmount;
									break;
								}
								if ( action == 5 && food + reliefFood - amount > 9999999 )
									amount = savedAmount;
								break;
							default:
								break;
							}
							sceneDirty = true;
						}
						else
							if ( gameScreen == 30 )
							{
								// The cursor wraps over two buttons when defending and three when
								// attacking.
								switch (tempValue)
								{
								case -1:
									cursor--;
									if ( cursor < 0 )
										cursor = defending ? 1 : 2;
									break;
								case 1:
									cursor++;
									if ( cursor > (defending ? 1 : 2) )
										cursor = 0;
									break;
								default:
									break;
								}
								sceneDirty = true;
							}
			}
			else
			{
				// Confirm on the map opens the slot's view; confirm in a menu opens number entry;
				// confirm in number entry commits.
				switch (gameScreen)
				{
				case 0:
					switch (toolbarIndex)
					{
					case 0:
						gameScreen = 10;
						sceneDirty = true;
						break;
					case 1:
						cursor = 0;
						gameScreen = 11;
						sceneDirty = true;
						break;
					case 2:
						cursor = 0;
						gameScreen = 12;
						sceneDirty = true;
						break;
					case 3:
						cursor = 0;
						gameScreen = 13;
						sceneDirty = true;
						break;
					case 4:
						cursor = 0;
						gameScreen = 14;
						sceneDirty = true;
						break;
					case 5:
						cursor = 0;
						gameScreen = 15;
						sceneDirty = true;
						break;
					// Next year: the year is simulated now and shown for 800 ms, then the year-end
					// steps in gameScreen 22 run.
					case 6:
						year++;
						processYear();
						gameScreen = 22;
						toolbarIndex = 0;
						showInfoPage((year + 630) + "年", 800, 40);
						break;
					default:
						break;
					}
					// Sets the row count for whichever menu was just opened.
					menuCount = getMenuSize();
					break;
				// Number-entry setup. The defaults are 7 digits, a maximum of the current gold and
				// the cursor on units; each menu then adjusts them.
				case 11:
				case 12:
				case 13:
				case 14:
					action = 0;
					digitCount = 7;
					minDigit = 0;
					maxValue = gold;
					minValue = 0;
					digitCursor = minDigit;
					amount = 0;
					if ( gameScreen == 11 )
					{
						// Budgets start at the committed value with the maximum raised by it, so
						// with 1000 gold and 300 already on farms the range is 0..1300, starting
						// at 300. The cursor starts on hundreds, or on thousands for defense and
						// relief.
						digitCursor = 2;
						action = cursor;
						if ( action == 0 )
							previousAmount = farmFunds;
						else
							if ( action == 1 )
								previousAmount = tradeFunds;
							else
								if ( action == 2 )
									previousAmount = makeFunds;
								else
									if ( action == 3 )
									{
										previousAmount = defenseFunds;
										digitCursor = 3;
									}
									else
										if ( action == 4 )
											previousAmount = preventionFunds;
										else
											if ( action == 5 )
											{
												previousAmount = reliefFood;
												digitCursor = 3;
												maxValue = food;
											}
						amount = previousAmount;
						maxValue += previousAmount;
					}
					else
						if ( gameScreen == 12 )
						{
							// Recruit and expedition open number entry; the report row only shows
							// a dialog and leaves this menu open, because break exits before
							// gameScreen is set to 20.
							if ( cursor == 0 )
								action = 10;
							else
							{
								if ( cursor != 1 )
								{
									if ( cursor == 2 )
									{
										if ( bandits <= 0 )
										{
											showDialog(null, "附近没有发现盗贼。", 3000,
													40, 3);
											break;
										}
										showDialog(null, "城外约有"
												+ bandits + "名盗贼经常出没。", 3000, 40, 3);
									}
									break;
								}
								if ( bandits <= 0 )
								{
									showDialog(null, "附近没有发现盗贼。", 3000,
											40, 3);
									break;
								}
								action = 11;
								maxValue = soldiers;
							}
						}
						else
							if ( gameScreen == 13 )
							{
								// Tax entry: 3 digits up to 100, starting at the current rate with
								// the cursor on tens.
								digitCount = 3;
								maxValue = 100;
								action = cursor + 20;
								if ( action == 20 )
									amount = farmTax;
								else
									amount = tradeTax;
								digitCursor = 1;
							}
							else
								if ( gameScreen == 14 )
								{
									// Buying has no fixed maximum, since the gold checks in the
									// key handler limit it; selling is capped by stock. Food
									// trades move in hundreds.
									action = cursor + 30;
									maxValue = -1;
									if ( action == 30 )
									{
										minDigit = 2;
									}
									else
										if ( action == 32 )
										{
											maxValue = food;
											minDigit = 2;
										}
										else
											if ( action == 33 )
											{
												maxValue = weapons;
											}
									digitCursor = minDigit;
								}
					gameScreen = 20;
					sceneDirty = true;
					break;
				// System menu: tips, save, load, or quit to the title screen, which ends the game.
				case 15:
					switch (cursor)
					{
					case 0:
						helpMode = true;
						adviceIndex = 0;
						showAdvice();
						break;
					// Saves immediately and returns to the map.
					case 1:
						saveGame();
						gameScreen = 0;
						break;
					case 2:
						if ( loadGame() )
						{
							startGame();
							gameScreen = 0;
							break;
						}
						showInfoPage("没有进度", 2000, screenState);
						break;
					case 3:
						background = null;
						infoImage = null;
						background = loadImage("/title.png");
						infoImage = loadImage("/waitkey.png");
						screenState = 2;
						gameStarted = false;
						helpMode = false;
						helpFromMenu = false;
						returnOnly = false;
						newGameStarted = false;
						break;
					default:
						break;
					}
					sceneDirty = true;
					break;
				// Commits the entry. Budgets refund the old amount and charge the new one, so gold
				// changes by previous minus new. Advisory warnings are collected in text and shown
				// after the view returns to its menu.
				case 20:
				{
					String text = null;
					switch (action)
					{
					case 0:
						gold += farmFunds - amount;
						farmFunds = amount;
						if ( amount > 0 )
						{
							if ( farming >= 999 )
							{
								text = "农业已经没有发展的余地了。";
								break;
							}
							if ( amount < MIN_FARM_FUNDS )
							{
								text = "农业投入" + amount + "两黄金太少了，可能没有效果。";
							}
						}
						break;
					case 1:
						gold += tradeFunds - amount;
						tradeFunds = amount;
						if ( amount > 0 )
						{
							if ( commerce >= 999 )
							{
								text = "商业已经没有发展的余地了。";
								break;
							}
							if ( amount < MIN_TRADE_FUNDS )
							{
								text = "商业投入" + amount + "两黄金太少了，可能没有效果。";
							}
						}
						break;
					case 2:
						gold += makeFunds - amount;
						makeFunds = amount;
						if ( amount > 0 )
						{
							if ( manufacturing >= 999 )
							{
								text = "制造已经没有发展的余地了。";
								break;
							}
							if ( amount < MIN_MAKE_FUNDS )
							{
								text = "制造投入" + amount + "两黄金太少了，可能没有效果。";
							}
						}
						break;
					case 3:
						gold += defenseFunds - amount;
						defenseFunds = amount;
						if ( amount > 0 )
						{
							if ( defense >= 100 )
							{
								text = "城防已经没有发展的余地了。";
								break;
							}
							if ( amount < MIN_DEFENSE_FUNDS )
							{
								text = "城防投入" + amount + "两黄金太少了，可能没有效果。";
							}
						}
						break;
					case 4:
						gold += preventionFunds - amount;
						preventionFunds = amount;
						if ( amount > 0 )
						{
							if ( prevention >= 100 )
							{
								text = "防灾已经没有发展的余地了。";
								break;
							}
							if ( amount < MIN_PREVENTION_FUNDS )
							{
								text = "防灾投入" + amount + "两黄金太少了，可能没有效果。";
							}
						}
						break;
					case 5:
						// Relief works like the gold budgets but moves food.
						food += reliefFood - amount;
						reliefFood = amount;
						if ( amount != 0 )
						{
							if ( loyalty >= 80 )
							{
								text = "靠救济已经无法提高民心了。";
								break;
							}
							// Warns when the food left cannot feed the soldiers for the year.
							if ( food < soldiers * SOLDIER_FOOD )
							{
								text = "剩余的粮食太少了，士兵可能会逃跑。";
								break;
							}
							if ( amount < MIN_RELIEF_FOOD )
							{
								text = "救济百姓" + amount + "石粮食太少了，可能没有效果。";
							}
						}
						break;
					// The checks during entry kept gold and weapons from going negative.
					case 10:
						gold -= amount * 100;
						weapons -= amount;
						soldiers += amount;
						population -= amount;
						break;
					// An expedition of zero soldiers does nothing. Otherwise the deltas are reset
					// so that only this battle's result is applied at its end.
					case 11:
						if ( amount > 0 )
						{
							defending = false;
							soldiers -= amount;
							food -= amount * SOLDIER_RATION;
							armySize = amount;
							enemyCount = bandits;
							resetTurnStats();
							background = null;
							soldier1Image = loadImage("/soldier1.png");
							soldier2Image = loadImage("/soldier2.png");
							fightImage = loadImage("/fight.png");
							formation = 0;
							gameScreen = 30;
							cursor = 0;
							sceneDirty = true;
						}
						break;
					case 20:
						farmTax = amount;
						if ( farmTax > 40 )
							text = "农业税" + amount + "%太高了，百姓可能会不满。";
						break;
					case 21:
						tradeTax = amount;
						if ( tradeTax > 40 )
							text = "商业税" + amount + "%太高了，百姓可能会不满。";
						break;
					case 30:
						food += amount;
						gold -= amount / FOOD_LOT * foodBuyPrice;
						break;
					case 31:
						weapons += amount;
						gold -= amount * weaponBuyPrice;
						break;
					case 32:
						food -= amount;
						gold += amount / FOOD_LOT * foodSellPrice;
						if ( food < soldiers * SOLDIER_FOOD )
						{
							text = "库存的粮食太少了，士兵可能会逃跑。";
						}
						break;
					case 33:
						weapons -= amount;
						gold += amount * weaponSellPrice;
						break;
					default:
						break;
					}
					// Returns to the menu matching the action's code range; an expedition stays on
					// the battle screen.
					if ( action < 10 )
						gameScreen = 11;
					else
						if ( action != 11 )
						{
							if ( action < 20 )
								gameScreen = 12;
							else
								if ( action < 30 )
									gameScreen = 13;
								else
									if ( action < 40 )
										gameScreen = 14;
						}
					sceneDirty = true;
					// Warnings show as an advisor dialog with the help heading, for 3 s.
					if ( text != null )
						showDialog(null, playerName + "大人: \n" + text, 3000, 40, 1);
					break;
				}
				// Change cycles the formation 0 to 2, fight starts a round against a random enemy
				// formation, and retreat (attack only) resolves the battle with the bandits still
				// standing, which counts as a loss.
				case 30:
					if ( cursor == 0 )
					{
						formation++;
						if ( formation >= 3 )
							formation = 0;
					}
					else
						if ( cursor == 1 )
						{
							gameScreen = 31;
							animFrame = 0;
							ownLosses = 0;
							enemyLosses = 0;
							enemyFormation = randomInt(3);
						}
						else
							if ( cursor == 2 && !defending )
							{
								gameScreen = 32;
							}
					sceneDirty = true;
					break;
				default:
					break;
				}
			}
		softKey = KEY_NONE;
	}

	/**
	 * Adds 10^digit to amount and undoes it when that passes maxValue (or 99,999,999 when there is
	 * no maximum). Amount 950 on the hundreds digit with maximum 1000 stays 950.
	 */
	private static void increaseValue(int digit)
	{
		if ( digit < 0 || digit >= digitCount )
			return;
		int preVal = amount;
		int step = 1;
		for (loopI = 0; loopI < digit; loopI++)
			step *= 10;
		amount += step;
		if ( maxValue >= 0 && amount > maxValue )
			amount = preVal;
		else
			if ( maxValue < 0 && amount > 99999999 )
				amount = preVal;
	}

	/**
	 * Subtracts 10^digit and undoes it when the result would be below minValue or 0. Amount 50 on
	 * the hundreds digit stays 50.
	 */
	private static void decreaseValue(int digit)
	{
		if ( digit < 0 || digit >= digitCount )
			return;
		if ( amount <= 0 )
			return;
		int preVal = amount;
		int step = 1;
		for (loopI = 0; loopI < digit; loopI++)
			step *= 10;
		amount -= step;
		if ( minValue >= 0 && amount < minValue )
			amount = preVal;
		else
			if ( amount < 0 )
				amount = preVal;
	}

	/**
	 * Forces a synchronous repaint of the loading bar while loadImages runs on the game thread,
	 * waiting the same way run does.
	 */
	private void refreshScreen( int progress )
	{
		loadProgress = progress;
		repaintPending = true;
		this.repaint();
		this.serviceRepaints();
		while (repaintPending) {}
	}

	/**
	 * Starts a game thread when the canvas becomes visible after a pause. The pending input is
	 * cleared so keys pressed while hidden are not acted on.
	 */
	public void showNotify()
	{
		if ( paused )
		{
			paused = false;
			// Leud.threadStopped is set by the constructor and by run() as it exits, so this check
			// stops a second thread from starting when the canvas is shown again.
			if ( Leud.threadStopped )
			{
				System.gc();
				Leud.threadStopped = false;
				heldKey = 0;
				pendingKey = 0;
				softKey = KEY_NONE;
				new Thread(this).start();
			}
		}
	}

	/**
	 * The game thread stops at the top of its next frame.
	 */
	public void hideNotify()
	{
		paused = true;
	}

	/**
	 * Draws the confirm and back labels in yellow at the bottom corners.
	 */
	public void drawSoftKeys( Graphics g )
	{
		g.setColor(0xffff00);
		g.drawString("\u786e\u5b9a",
				6, 202, Graphics.LEFT | Graphics.BOTTOM);
		g.drawString("\u8fd4\u56de", 174, 202,
				Graphics.RIGHT | Graphics.BOTTOM);
	}

	/**
	 * Draws the view for screenState and clears repaintPending at the end; run waits for that, so
	 * every path through here must reach the last line. The font, color, stroke and clip are reset
	 * before and after.
	 */
	public void paint( Graphics g )
	{
		if ( paused )
		{
			repaintPending = false;
			return;
		}

		g.setFont(currentFont);
		g.setColor(0);
		g.setStrokeStyle(Graphics.SOLID);

		if ( gameScreen == 100 )
		{
			g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		}

		switch (screenState)
		{
		// Splash image centered in the layout.
		case 0:
			g.drawImage(background, originX + 88, originY + 104, ANCHOR_CENTER);
			break;
		// Title background with the key prompt near the bottom.
		case 2:
		case 3:
			g.drawImage(background, originX, originY, ANCHOR_TOP_LEFT);
			g.drawImage(infoImage, originX + 88, originY + 175, ANCHOR_TOP_CENTER);
			break;
		case 8:
			drawPanel(g, "", textLines.size());
			break;
		case 9:
			drawPanel(g, "排行榜", 10);
			break;
		// Region screen: the map under a framed title, and the chosen region's name label taken
		// from the stacked label sheet. Region r is drawn shifted up 18*r px inside a clip at its
		// place on the map.
		case 12:
			drawFrame(g, originX, originY, SCREEN_WIDTH, SCREEN_HEIGHT);
			g.setClip(originX + 5, originY + 27, 166, 5);
			g.drawImage(borderHImage, originX + 5, originY + 22, ANCHOR_TOP_LEFT);
			g.setClip(0, 0, canvasWidth, canvasHeight);

			g.setColor(COLOR_WHITE);
			g.drawString("选择领土", originX + 88, originY + 9, ANCHOR_TOP_CENTER);
			g.setColor(0);
			g.drawString("选择领土", originX + 88 + 1, originY + 10,
					ANCHOR_TOP_CENTER);

			g.drawImage(background, originX + 5, originY + 32, ANCHOR_TOP_LEFT);
			switch (region)
			{
			case 0:
				g.setClip(originX + 27, originY + 112, 42, 18);
				g.drawImage(infoImage, originX + 27, originY + 112, ANCHOR_TOP_LEFT);
				break;
			case 1:
				g.setClip(originX + 88, originY + 118, 42, 18);
				g.drawImage(infoImage, originX + 88, originY + 118 - 18,
						ANCHOR_TOP_LEFT);
				break;
			case 2:
				g.setClip(originX + 136, originY + 152, 42, 18);
				g.drawImage(infoImage, originX + 136, originY + 152 - 36,
						ANCHOR_TOP_LEFT);
				break;
			case 3:
				g.setClip(originX + 12, originY + 156, 42, 18);
				g.drawImage(infoImage, originX + 12, originY + 156 - 54,
						ANCHOR_TOP_LEFT);
				break;
			default:
				break;
			}
			g.setColor(0xffff00);
			g.drawString("确定", 6, 202, Graphics.LEFT | Graphics.BOTTOM);
			g.drawString("返回", 174, 202, Graphics.RIGHT | Graphics.BOTTOM);
			g.setClip(0, 0, canvasWidth, canvasHeight);
			break;
		// Drawn once as 16, then switched to 116 so that later frames use the 116 branches, which
		// behave the same.
		case 16:
			drawScrollList(g);
			screenState = 116;
			break;
		case 17:
			drawPanel(g, dialogTitle, textLines.size());
			break;
		case 18:
			drawFrame(g, originX + ((SCREEN_WIDTH - frameWidth) >> 1), originY
					+ ((SCREEN_HEIGHT - frameHeight) >> 1), frameWidth,
					frameHeight);
			g.drawString(dialogTitle, originX + 88, originY + ((SCREEN_HEIGHT - fontHeight) >> 1),
					ANCHOR_TOP_CENTER);
			break;
		case 20:
		case 23:
		case 24:
			// The backdrop is redrawn only when requested: the map during a game, otherwise the
			// plain background.
			if ( redrawBackground || forceRedraw )
			{
				if ( !gameStarted )
					g.drawImage(background, originX, originY, ANCHOR_TOP_LEFT);
				else
					drawMap(g);
				redrawBackground = false;
			}
			drawFrame(g, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			g.setColor(0xffff00);
			g.drawString("确定", 6, 202, Graphics.LEFT | Graphics.BOTTOM);
			g.drawString("返回", 174, 202, Graphics.RIGHT | Graphics.BOTTOM);

			textX = originX + 88;
			// Main menu rows centered at x 88 from panelY+15, with the selected row on a brown
			// bar.
			for (loopI = 0, loopJ = originY + panelY + 15; loopI < menuCount; loopI++, loopJ +=
				fontHeight + 2)
			{
				g.setColor(COLOR_DARK_PURPLE);
				if ( cursor == loopI )
				{
					g.setColor(COLOR_BROWN);
					g.fillRect(originX + panelX + 7, loopJ - 1, panelWidth
							- 14, fontHeight + 2);
					g.setColor(COLOR_WHITE);
				}
				if ( screenState == 20 )
				{
					g.drawString(mainMenu[loopI], textX, loopJ, ANCHOR_TOP_CENTER);

					g.setColor(0xffff00);
					g.drawString("确定", 6, 202, Graphics.LEFT | Graphics.BOTTOM);
					g.drawString("返回", 174, 202, Graphics.RIGHT | Graphics.BOTTOM);
				}
				else if ( screenState == 23 )
				{
				}
				g.setColor(0);
			}
			break;
		case 40:
			drawMap(g);
			break;
		// Loading bar up to 76 px wide; progress 80 fills 60 px.
		case 100:
			if ( lastScreenState != 100 )
				g.drawImage(background, originX + 24, originY + 44, ANCHOR_TOP_LEFT);
			textX = loadProgress * 76 / 100;
			g.setColor(1613055);
			g.fillRect(originX + 26 + 24, originY + 112 + 44, textX, 4);
			g.setColor(0);
			break;
		case 116:
			drawScrollList(g);
			lastScreenState = 116;
			break;
		default:
			break;
		}

		g.setFont(currentFont);
		g.setColor(0);
		g.setStrokeStyle(Graphics.SOLID);

		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		// Releases run's wait for this frame.
		repaintPending = false;
	}

	// text scrolling upwards from the bottom of the screen
	private static void drawScrollList(Graphics g)
	{
		g.drawImage(background, originX, originY, ANCHOR_TOP_LEFT);
		g.setClip(7, 7, 162, 180);

		int topIndex = (scrollOffset - SCREEN_HEIGHT + 28) / (fontHeight + 1);
		if ( topIndex < 0 )
			topIndex = 0;
		int bottomIndex = scrollOffset / (fontHeight + 1);
		if ( bottomIndex >= textLines.size() )
			bottomIndex = textLines.size() - 1;

		drawY = originY + 7 + SCREEN_HEIGHT - 28 - scrollOffset + topIndex
				* (fontHeight + 1);
		for (loopI = topIndex; loopI <= bottomIndex; loopI++)
		{
			g.drawString(textLines.elementAt(loopI).toString(), 7, drawY, ANCHOR_TOP_LEFT);
			drawY += fontHeight + 1;
		}
	}

	/**
	 * Draws a text panel: frame, heading (role portrait and name, or the given title), a dotted
	 * scroll track with a thumb, and rows from scrollOffset. State 9 draws ranked score rows; the
	 * others draw textLines. In the tips panel (8), two font heights are kept free for the
	 * soft-key labels.
	 */
	private static void drawPanel( Graphics g, String str, int lineCount )
	{
		drawFrame(g, originX, originY, SCREEN_WIDTH, SCREEN_HEIGHT);
		if ( dialogMode > 0 )
		{
			String title;
			switch (dialogMode)
			{
			case 1:
				title = "帮助";
				break;
			case 2:
				title = "文官";
				break;
			default:
				title = "武将";
				break;
			}
			if ( !helpMode )
			{
				if ( cursor == 1 )
				{
					g.setClip(originX + 63, originY + 7, 16, 16);
					// Portrait cell dialogMode-1 of the 16 px strip.
					g.drawImage(manImage, originX + 63 - (dialogMode - 1) * 16, originY + 7,
							ANCHOR_TOP_LEFT);
					g.setClip(0, 0, canvasWidth, canvasHeight);
					g.setColor(COLOR_WHITE);
					g.drawString(title, originX + 82, originY + 7, ANCHOR_TOP_LEFT);
					g.setColor(0);
					g.drawString(title, originX + 83, originY + 8, ANCHOR_TOP_LEFT);
				}
			}
			else
			{
				g.setClip(originX + 63, originY + 7, 16, 16);
				g.drawImage(manImage, originX + 63 - (dialogMode - 1) * 16, originY + 7,
						ANCHOR_TOP_LEFT);
				g.setClip(0, 0, canvasWidth, canvasHeight);
				g.setColor(COLOR_WHITE);
				g.drawString(title, originX + 82, originY + 7, ANCHOR_TOP_LEFT);
				g.setColor(0);
				g.drawString(title, originX + 83, originY + 8, ANCHOR_TOP_LEFT);
			}
		}
		else
		{
			drawX = originX + 88;
			g.setColor(COLOR_WHITE);
			g.drawString(str, drawX, originY + 7, ANCHOR_TOP_CENTER);

			g.setColor(0);
			g.drawString(str, drawX + 1, originY + 8, ANCHOR_TOP_CENTER);
		}

		if ( screenState == 9 )
			g.setFont(baseFont);

		// Track length: 208-fontHeight-20, or one more font height less for the tips panel; 172 px
		// with a 16 px font in state 17.
		if ( screenState == 8 )
			loopI = SCREEN_HEIGHT - fontHeight * 2 - 20;
		else
			loopI = SCREEN_HEIGHT - fontHeight - 20;
		drawY = originY + fontHeight + 11;
		textX = originX + 6;

		// scroll bar track
		drawX = originX + SCREEN_WIDTH - 8;
		g.setColor(COLOR_LIGHT_BLUE);
		g.setStrokeStyle(Graphics.DOTTED);
		g.drawLine(drawX, drawY, drawX, drawY + loopI);
		g.setStrokeStyle(Graphics.SOLID);

		if ( screenState == 8 )
			tempValue = visibleLines - 1;
		else
			tempValue = visibleLines;

		// Thumb position is scrollOffset*track/lineCount and its length visible*track/lineCount,
		// at least 4. With 20 lines, 10 visible, offset 5 and a 172 px track: top 43, length 86.
		if ( lineCount > tempValue )
		{
			g.setColor(COLOR_DARK_PURPLE);
			textY = scrollOffset * loopI / lineCount;
			loopJ = tempValue * loopI / lineCount;
			if ( loopJ < 4 )
				loopJ = 4;
			g.fillRect(drawX - 1, drawY + textY, 3, loopJ);
		}
		// Near the end, fewer rows are drawn.
		if ( lineCount - scrollOffset < tempValue )
			tempValue = lineCount - scrollOffset;
		g.setColor(0);
		textY = originY + fontHeight + 11;
		// The loop goes one row past the visible count, so a partial bottom row is drawn when a
		// line exists for it.
		for (loopI = 0; loopI <= tempValue; loopI++)
		{
			if ( screenState == 9 && scrollOffset + loopI == newScoreIndex )
			{
				g.setColor(COLOR_CRIMSON);
			}

			if ( loopI != tempValue || scrollOffset + loopI < lineCount )
			{
				if ( screenState == 9 )
				{
					g.drawString(
							(scrollOffset + loopI + 1)
							+ "."
							+ scoreNames[scrollOffset + loopI],
							textX, textY, ANCHOR_TOP_LEFT);
					scoreValue = scores[scrollOffset + loopI];
					// Empty slots (score 0) show a placeholder name and no number.
					if ( scoreValue != 0 )
						g.drawString(Integer.toString(scoreValue), originX + SCREEN_WIDTH - 10, textY, ANCHOR_TOP_RIGHT);
				}
				else
					g.drawString(textLines.elementAt(scrollOffset + loopI).toString(),
							textX, textY, ANCHOR_TOP_LEFT);
			}
			g.setColor(0);
			textY += fontHeight + 1;
		}

		// Tips panel labels: next and back, or only back when returnOnly is set.
		if ( screenState == 8 )
		{
			if ( !returnOnly )
			{
				g.setColor(0xffff00);
				g.drawString("\u4e0b\u4e00\u4e2a",
						6, 202, Graphics.LEFT | Graphics.BOTTOM);
				g.drawString("\u8fd4\u56de", 174, 202,
						Graphics.RIGHT | Graphics.BOTTOM);
			}
			else
			{
				g.setColor(0xffff00);
				g.drawString("\u8fd4\u56de",
						174, 206, Graphics.RIGHT | Graphics.BOTTOM);
			}
		}
	}

	/**
	 * Draws the in-game view through drawScene. On the city map it adds the blinking farmers, the
	 * toolbar selection box and a label for the selected slot above the toolbar.
	 * IllegalStateException is swallowed.
	 */
	private static void drawMap( Graphics g )
	{
		try
		{
			if ( sceneDirty )
			{
				sceneDirty = false;
			}
			drawScene(g);
			if ( gameScreen == 0 )
			{
				drawX = 36;
				drawY = 42;
				// farmers blink between two frames
				tempValue = animFrame & 7;
				// The second farmer frame shows for 3 of every 8 frames.
				if ( tempValue < 3 )
					tempValue = 8;
				else
					tempValue = 0;
				// Farmers appear beside the farms gated by the same farming thresholds in
				// drawScene.
				if ( farming > 400 )
				{
					g.setClip(drawX + 95, drawY - 31, 8, 8);
					g.drawImage(farmerImage, drawX + 95, drawY - 31 - tempValue, ANCHOR_TOP_LEFT);
				}
				if ( farming > 0 )
				{
					g.setClip(drawX + 35, drawY - 25, 8, 8);
					g.drawImage(farmerImage, drawX + 35, drawY - 25 - tempValue, ANCHOR_TOP_LEFT);
				}
				if ( farming > 100 )
				{
					g.setClip(drawX, drawY, 8, 8);
					g.drawImage(farmerImage, drawX, drawY - tempValue, ANCHOR_TOP_LEFT);
				}
				if ( farming > 600 )
				{
					g.setClip(drawX - 30, drawY + 35, 8, 8);
					g.drawImage(farmerImage, drawX - 30, drawY + 35 - tempValue, ANCHOR_TOP_LEFT);
				}
				if ( farming > 800 )
				{
					g.setClip(drawX - 25, drawY - 20, 8, 8);
					g.drawImage(farmerImage, drawX - 25, drawY - 20 - tempValue, ANCHOR_TOP_LEFT);
				}
				if ( farming > 200 )
				{
					g.setClip(drawX + 100, drawY + 90, 8, 8);
					g.drawImage(farmerImage, drawX + 100, drawY + 90 - tempValue, ANCHOR_TOP_LEFT);
				}

				g.setClip(0, 0, canvasWidth, canvasHeight);

				g.setColor(COLOR_LINE_LIGHT);
				// Two offset rectangles mark the selected 25 px toolbar slot.
				g.drawRect(originX + toolbarIndex * 25, originY + 180, 25, 25);
				g.setColor(COLOR_LINE_DARK);
				g.drawRect(originX + toolbarIndex * 25 + 1, originY + 181, 25, 25);

				String label;
				switch (toolbarIndex)
				{
				case 0:
					label = "城市";
					break;
				case 1:
					label = "内政";
					break;
				case 2:
					label = "军事";
					break;
				case 3:
					label = "税收";
					break;
				case 4:
					label = "交易";
					break;
				case 5:
					label = "系统";
					break;
				default:
					label = "下一年";
					break;
				}
				textX = g.getFont().stringWidth(label) + 1;

				// The next-year label sits at the right edge; other labels start at their slot.
				if ( toolbarIndex < 6 )
					drawX = originX + toolbarIndex * 25;
				else
					drawX = originX + SCREEN_WIDTH - textX - 2;
				// Label box sits just above the toolbar at y 180.
				tempValue = 180 - g.getFont().getHeight() - 2;

				g.setColor(3351054);
				g.drawRect(drawX, originY + tempValue, textX + 1, g.getFont().getHeight() + 1);
				g.setColor(COLOR_LINE_DARK);
				g.fillRect(drawX + 1, originY + tempValue + 1, textX, g.getFont().getHeight());
				g.setColor(COLOR_WHITE);
				g.drawString(label, drawX + 2, originY + tempValue + 1, ANCHOR_TOP_LEFT);
				g.setColor(0);
			}

			g.setColor(0);
		}
		catch (IllegalStateException ile) {}
		mapDrawn = true;
	}

	/**
	 * Draws a value with the digit strip. size 0 uses its natural width with a 7 px step; a
	 * positive size draws that many digits, with leading zeros, at an 8 px step. With right set,
	 * startX is the leftmost digit's x; otherwise the digits end just before startX. Negative
	 * values draw nothing unless hasSign is set. The clip is reset to the whole canvas at the end.
	 */
	private static void drawNumber( Graphics g, long value, int startX, int startY, int size,
			boolean right, boolean hasSign )
	{
		// Zero at natural width has no digits to count, so a single 0 glyph is drawn.
		if ( value == 0L && size == 0 )
		{
			if ( !right ) {
				startX -= 7;
			}
			g.setClip(startX, startY, 7, 11);
			g.drawImage(numberImage, startX, startY, ANCHOR_TOP_LEFT);
		}
		else if ( value >= 0L || hasSign )
		{
			// 305 at natural width from x 30: three digits drawn right to left at 44, 37 and 30.
			int length = size;
			int sign = value < 0L ? -1 : 1;
			int step = length == 0 ? 7 : 8;

			long remain = Math.abs(value);

			if ( length == 0 ) {
				long rest = remain;
				while (rest > 0L) {
					rest /= 10L;
					length++;
				}
			}

			// With a sign, the digits move 10 px right to leave room for it on the left.
			if ( right )
			{
				drawX = startX + (length - 1) * step;
				if ( hasSign ) drawX += 10;
			}
			else
			{
				drawX = startX - step;
			}

			for (loopI = 0; loopI < length; loopI++, drawX -= step)
			{
				int digit;
				// Once the value runs out, the remaining fixed-width positions get leading zeros.
				if ( remain == 0L )
					digit = 0;
				else
				{
					digit = (int) (remain % 10L);
					remain /= 10L;
				}

				g.setClip(drawX, startY, 7, 11);
				g.drawImage(numberImage, drawX - digit * 7, startY, ANCHOR_TOP_LEFT);
			}
			// After the loop, drawX is one step left of the leftmost digit; the sign goes 2 px
			// further left.
			if ( hasSign )
			{
				drawX -= 2;
				if ( sign < 0 )
				{
					g.setClip(drawX, startY + 3, 9, 4);
					g.drawImage(yesNoImage, drawX - 33, startY + 3 - 9, ANCHOR_TOP_LEFT);
				}
				else
				{
					g.setClip(drawX, startY + 1, 9, 9);
					g.drawImage(yesNoImage, drawX - 33, startY + 1, ANCHOR_TOP_LEFT);
				}
			}
		}

		g.setClip(0, 0, canvasWidth, canvasHeight);
	}

	/**
	 * The border is four 5 px image strips. While a final score is pending, the background is
	 * drawn under it; otherwise the inside is filled with steel blue.
	 */
	private static void drawFrame(Graphics g, int x, int y, int width, int height)
	{
		if ( finalScore > 0L )
		{
			g.drawImage(background, 0, -5, ANCHOR_TOP_LEFT);
		}

		// Works on the inner rectangle; a full-screen frame has its inside at 5,5 with size
		// 166x198.
		x += 5;
		y += 5;
		width -= 10;
		height -= 10;
		// Each strip is clipped to its side's length. The bottom and right sides show the second 5
		// px half of their strip image, because the image is drawn 5 px before the clip.
		g.setClip(x, y - 5, width, 5);
		g.drawImage(borderHImage, x, y - 5, ANCHOR_TOP_LEFT);
		g.setClip(x, y + height, width, 5);
		g.drawImage(borderHImage, x, y + height - 5, ANCHOR_TOP_LEFT);
		g.setClip(x - 5, y - 5, 5, height + 10);
		g.drawImage(borderVImage, x - 5, y - 5, ANCHOR_TOP_LEFT);
		g.setClip(x + width, y - 5, 5, height + 10);
		g.drawImage(borderVImage, x + width - 5, y - 5, ANCHOR_TOP_LEFT);
		g.setClip(0, 0, canvasWidth, canvasHeight);
		if ( finalScore <= 0L )
		{
			g.setColor(COLOR_STEEL_BLUE);
			g.fillRect(x, y, width, height);
			g.setColor(0);
		}
	}

	/**
	 * Runs on the UI event thread and only records input for the game thread. Soft and fire keys
	 * go to softKey; directions (from getGameAction or the 2/4/6/8 keys) set heldKey and
	 * pendingKey to -2 up, -1 left, 1 right, 2 down.
	 */
	public void keyPressed( int keyCode )
	{
		keyFlag = false;
		// Key 0 leaves the preview for the city view.
		if ( keyCode == KEY_0 && demoMode )
		{
			demoMode = false;
			gameScreen = 0;
		}

		try
		{
			// A waiting dialog takes the key: in the score table and text dialogs (9, 17), up and
			// down scroll and any other key dismisses; elsewhere any key dismisses.
			if ( dialogHold )
			{
				if ( screenState != 9 && screenState != 17 )
				{
					dialogHold = false;
					softKey = KEY_NONE;
					pendingKey = 0;
					heldKey = 0;
				}
				else
				{
					int gameAction = getGameAction(keyCode);
					if ( gameAction != Canvas.UP && keyCode != KEY_2 )
					{
						if ( gameAction != Canvas.DOWN && keyCode != KEY_8 )
						{
							dialogHold = false;
							softKey = KEY_NONE;
							pendingKey = 0;
							heldKey = 0;
						}
						else
						{
							heldKey = 2;
							pendingKey = 2;
						}
					}
					else
					{
						heldKey = -2;
						pendingKey = -2;
					}
				}
			}
			else
				if ( keyCode != KEY_SOFT_LEFT && keyCode != KEY_FIRE_ALT
						&& keyCode != KEY_SOFT_RIGHT && keyCode != KEY_FIRE )
				{
					// Directions count only on in-game, menu and dialog screens, not on the
					// splash, title or loading screens.
					if ( screenState >= 7 && screenState <= 40 || screenState >= 60 )
					{
						switch ( getGameAction( keyCode ) )
						{
							case Canvas.UP:
								heldKey = -2;
								pendingKey = -2;
								break;
							case Canvas.LEFT:
								heldKey = -1;
								pendingKey = -1;
								break;
							case Canvas.RIGHT:
								heldKey = 1;
								pendingKey = 1;
								break;
							case Canvas.DOWN:
								heldKey = 2;
								pendingKey = 2;
								break;
							default:
								switch ( keyCode )
								{
									case KEY_2:
										heldKey = -2;
										pendingKey = -2;
										break;
									case KEY_4:
										heldKey = -1;
										pendingKey = -1;
										break;
									case KEY_6:
										heldKey = 1;
										pendingKey = 1;
										break;
									case KEY_8:
										heldKey = 2;
										pendingKey = 2;
										break;
									default:
										break;
								}
								break;
						}
					}
				}
				else
				{
					// Soft-key and fire codes are kept in softKey until the next frame handles them.
					softKey = keyCode;
				}
		}
		catch ( IllegalStateException ile )
		{
		}
	}

	/**
	 * Any release stops the repeat. pendingKey is left alone, so a short tap is still handled
	 * once.
	 */
	public void keyReleased( int keyCode )
	{
		heldKey = 0;
	}

	/**
	 * Loads every shared game image, updating the loading bar at 50, 60 and 80 percent between
	 * groups.
	 */
	private void loadImages()
	{
		arrowImage = loadImage("/arrow.png");
		arrow2Image = loadImage("/arrow2.png");
		toolImage = loadImage("/tool.png");
		borderHImage = loadImage("/border1.png");
		borderVImage = loadImage("/border2.png");

		refreshScreen(50);
		farmerImage = loadImage("/fman.png");

		refreshScreen(60);
		gate1Image = loadImage("/gate1.png");
		gate2Image = loadImage("/gate2.png");
		wallImage = loadImage("/wall.png");
		wall1Image = loadImage("/wall1.png");
		wall2Image = loadImage("/wall2.png");
		farmImage = loadImage("/farm.png");
		makeImage = loadImage("/make.png");
		marketImage = loadImage("/market.png");

		refreshScreen(80);
		towerImage = loadImage("/tower.png");
		palaceImage = loadImage("/palace.png");
		streetImage = loadImage("/street.png");
		infoImage = loadImage("/waitkey.png");
		numberImage = loadImage("/num.png");
		yesNoImage = loadImage("/yesno.png");
		manImage = loadImage("/man.png");
	}

	// byte 0: option bits, byte 9: advice index, bytes 10..29: player name
	private static void savePrefs()
	{
		try
		{
			// Preferences are record 1 of the "para" store. setRecord throws
			// InvalidRecordIDException when it does not exist yet, and addRecord then creates it;
			// in a new store the first record gets id 1.
			RecordStore rs = RecordStore.openRecordStore( "para", true );

			byte res[] = new byte[30];
			res[0] = 0;
			res[0] |= firstOption ? 1 : 0;
			res[0] |= (secondOption ? 1 : 0) << 1;
			res[0] |= (thirdOption ? 1 : 0) << 2;
			res[9] = (byte) adviceIndex;
			// Copies two bytes per name character; a 10-character name fills bytes 10 to 29.
			System.arraycopy( Leud.stringToBytes(playerName), 0, res, 10, playerName.length() << 1 );

			loopI = 10 + (playerName.length() << 1);
			while ( loopI < 30 )
			{
				res[loopI] = 0;
				++loopI;
			}

			try
			{
				rs.setRecord(1, res, 0, res.length);
			}
			catch ( InvalidRecordIDException e )
			{
				try
				{
					rs.addRecord(res, 0, res.length);
				}
				catch ( Exception e1 )
				{
				}
			}
			catch ( Exception e )
			{
			}
			rs.closeRecordStore();
		}
		catch ( Exception e )
		{
			System.out.println( "savepara err" );
		}
	}

	private static void loadPrefs()
	{
		try
		{
			// Any failure, including a missing record, leaves the values set in state 0 and prints
			// a message; the store is closed in finally either way.
			RecordStore rs = RecordStore.openRecordStore( "para", true );
			byte record[];
			try
			{
				record = rs.getRecord( 1 );
			}
			finally
			{
				rs.closeRecordStore();
			}
			firstOption = (record[0] & 1) > 0;
			secondOption = (record[0] & 2) > 0;
			thirdOption = (record[0] & 4) > 0;
			// A negative stored index becomes the first tip.
			adviceIndex = record[9];
			if ( adviceIndex < 0 )
				adviceIndex = 0;
			playerName = Leud.bytesToString(record, 10, 29).trim();
		}
		catch ( Exception e )
		{
			System.out.println( "readPara err" );
		}
		applySettings();
	}

	/**
	 * Saves the game as one 118-byte record: 23 ints at offsets 0 to 88 (economy, taxes, this
	 * year's budgets and prices), region at 92, year at 93, name at 94 to 113, bandits at 114. It
	 * is record 1 of the "game" store, created on first save as in savePrefs.
	 */
	private static void saveGame()
	{
		byte res[] = new byte[118];

		Leud.writeInt( res, 0, gold );
		Leud.writeInt( res, 4, food );
		Leud.writeInt( res, 8, weapons );
		Leud.writeInt( res, 12, population );
		Leud.writeInt( res, 16, soldiers );
		Leud.writeInt( res, 20, farming );
		Leud.writeInt( res, 24, commerce );
		Leud.writeInt( res, 28, manufacturing );
		Leud.writeInt( res, 32, loyalty );
		Leud.writeInt( res, 36, defense );
		Leud.writeInt( res, 40, prevention );
		Leud.writeInt( res, 44, farmTax );
		Leud.writeInt( res, 48, tradeTax );
		Leud.writeInt( res, 52, farmFunds );
		Leud.writeInt( res, 56, tradeFunds );
		Leud.writeInt( res, 60, makeFunds );
		Leud.writeInt( res, 64, reliefFood );
		Leud.writeInt( res, 68, defenseFunds );
		Leud.writeInt( res, 72, preventionFunds );
		Leud.writeInt( res, 76, foodSellPrice );
		Leud.writeInt( res, 80, weaponSellPrice );
		Leud.writeInt( res, 84, foodBuyPrice );
		Leud.writeInt( res, 88, weaponBuyPrice );
		res[92] = (byte) region;
		res[93] = (byte) year;

		// Unused name bytes up to 113 are zeroed so a shorter name does not keep old characters.
		System.arraycopy( Leud.stringToBytes(playerName), 0, res, 94, playerName.length() << 1 );

		loopI = 94 + (playerName.length() << 1);
		while ( loopI < 114 )
		{
			res[loopI] = 0;
			++loopI;
		}
		Leud.writeInt( res, 114, bandits );

		try
		{
			RecordStore rs = RecordStore.openRecordStore( "game", true );

			try
			{
				rs.setRecord(1, res, 0, res.length);
			}
			catch ( InvalidRecordIDException e )
			{
				try
				{
					rs.addRecord(res, 0, res.length);
				}
				catch ( Exception e1 )
				{
				}
			}
			catch ( Exception e )
			{
			}
			rs.closeRecordStore();
		}
		catch ( Exception e )
		{
			System.out.println( "savegame err" );
		}
	}

	/**
	 * Restores the 118-byte save written by saveGame. It returns false when the record is missing,
	 * unreadable, the wrong length or has a region outside 0..3. The region is checked before any
	 * game field is overwritten. The caller must then call startGame to reload images and prices.
	 */
	private static boolean loadGame()
	{
		try
		{
			RecordStore rs = RecordStore.openRecordStore( "game", true );
			byte record[];
			try
			{
				record = rs.getRecord( 1 );
			}
			finally
			{
				rs.closeRecordStore();
			}

			if ( record.length != 118 )
				return false;
			if ( record[92] < 0 || record[92] > 3 )
				return false;
			region = record[92];

			gold = Leud.readInt( record, 0 );
			food = Leud.readInt( record, 4 );
			weapons = Leud.readInt( record, 8 );
			population = Leud.readInt( record, 12 );
			soldiers = Leud.readInt( record, 16 );
			farming = Leud.readInt( record, 20 );
			commerce = Leud.readInt( record, 24 );
			manufacturing = Leud.readInt( record, 28 );
			loyalty = Leud.readInt( record, 32 );
			defense = Leud.readInt( record, 36 );
			prevention = Leud.readInt( record, 40 );
			farmTax = Leud.readInt( record, 44 );
			tradeTax = Leud.readInt( record, 48 );
			farmFunds = Leud.readInt( record, 52 );
			tradeFunds = Leud.readInt( record, 56 );
			makeFunds = Leud.readInt( record, 60 );
			reliefFood = Leud.readInt( record, 64 );
			defenseFunds = Leud.readInt( record, 68 );
			preventionFunds = Leud.readInt( record, 72 );
			foodSellPrice = Leud.readInt( record, 76 );
			weaponSellPrice = Leud.readInt( record, 80 );
			foodBuyPrice = Leud.readInt( record, 84 );
			weaponBuyPrice = Leud.readInt( record, 88 );
			bandits = Leud.readInt( record, 114 );

			// Year is read as a signed byte, which covers the 0 to 50 range used by the game.
			year = record[93];
			playerName = Leud.bytesToString(record, 94, 113).trim();
			return true;
		}
		catch ( Exception e )
		{
			return false;
		}
	}

	/**
	 * Starting values for the chosen region: year 0, both taxes 40%, no budgets. Regions 0 to 3 go
	 * from the most resources and fewest bandits to the least resources and most bandits.
	 */
	private static void setDifficulty()
	{
		year = 0;
		farmTax = 40;
		tradeTax = 40;
		farmFunds = 0;
		tradeFunds = 0;
		makeFunds = 0;
		reliefFood = 0;
		defenseFunds = 0;
		preventionFunds = 0;
		switch (region)
		{
		case 0:
			gold = 5000;
			food = 10000;
			weapons = 30;
			population = 3500;
			soldiers = 100;
			farming = 100;
			commerce = 80;
			manufacturing = 10;
			loyalty = 75;
			defense = 30;
			prevention = 30;
			bandits = 10;
			break;
		case 1:
			gold = 3000;
			food = 8000;
			weapons = 20;
			population = 3000;
			soldiers = 60;
			farming = 100;
			commerce = 60;
			manufacturing = 10;
			loyalty = 70;
			defense = 15;
			prevention = 25;
			bandits = 15;
			break;
		case 2:
			gold = 2000;
			food = 6000;
			weapons = 20;
			population = 2500;
			soldiers = 50;
			farming = 80;
			commerce = 40;
			manufacturing = 8;
			loyalty = 65;
			defense = 10;
			prevention = 20;
			bandits = 20;
			break;
		case 3:
			gold = 1500;
			food = 3500;
			weapons = 10;
			population = 2000;
			soldiers = 80;
			farming = 70;
			commerce = 25;
			manufacturing = 5;
			loyalty = 60;
			defense = 10;
			prevention = 15;
			bandits = 50;
			break;
		default:
			break;
		}

	}

	/**
	 * Switches to the in-game images, re-rolls prices and resets the view and input. It keeps the
	 * economy, so it serves both new and loaded games.
	 */
	private static void startGame()
	{
		gameStarted = true;
		background = null;
		infoImage = null;
		background = loadImage("/field.png");
		infoImage = loadImage("/info.png");
		finalScore = 0L;
		toolbarIndex = 0;
		animFrame = 0;
		updatePrices();
		sceneDirty = true;
		scrollOffset = 0;
		softKey = KEY_NONE;
		heldKey = 0;
	}

	// prices get better as commerce grows
	private static void updatePrices()
	{
		// Below commerce 200, a penalty widens the food price spread: commerce 80 gives 8-80/25 =
		// 5, a sell price of 17 to 21 and a buy price 12 to 15 above that.
		tempValue = (commerce >= 200 ? 0 : (8 - commerce / 25));
		foodSellPrice = (22 + randomInt(5)) - tempValue;
		foodBuyPrice = foodSellPrice + 2 + randomInt(4) + (tempValue << 1);

		// Weapons use a larger penalty, 50-commerce/4: commerce 80 gives 30, a sell price of 10 to
		// 14 and a buy price 65 to 68 above it.
		tempValue = (commerce >= 200 ? 0 : (50 - commerce / 4));
		weaponSellPrice = (40 + randomInt(5)) - tempValue;
		weaponBuyPrice = weaponSellPrice + 5 + randomInt(4) + (tempValue << 1);
		// With low commerce the sell price can go negative, so it is raised to 1 and the buy price
		// kept above it.
		if (weaponSellPrice < 1) weaponSellPrice = 1;
		if (weaponBuyPrice <= weaponSellPrice) weaponBuyPrice = weaponSellPrice + 1;
	}

	/**
	 * Region names for indexes 0 to 3; any other index gives an empty string.
	 */
	private static String getKingdomName(final int id)
	{
		switch (id)
		{
		case 0:
			return "罗马";
		case 1:
			return "马其顿";
		case 2:
			return "拜占庭";
		case 3:
			return "迦太基";
		default:
			return "";
		}
	}

	/**
	 * Texts for random events 1 to 7, in the same order as the effects in processYear.
	 */
	private static String getEventText(final int id)
	{
		switch (id)
		{
		case 1:
			return "支出一些黄金用于修整街道。";
		case 2:
			return "为了保卫城市，百姓捐献了一些兵器。";
		case 3:
			return "仓库失窃，丢失了一些黄金和粮食。";
		case 4:
			return "发生瘟疫，一些百姓死亡。";
		case 5:
			return "百姓在城外进行开垦，农田增加了。";
		case 6:
			return "外地商队来到此地，商业更加活跃了。";
		case 7:
			return "发生大火，烧毁了一些房屋。";
		default:
			return "";
		}
	}

	/**
	 * Number-entry headings keyed by action code.
	 */
	private static String getLabelText(int id)
	{
		switch (id)
		{
		case 0:
			return "农业";
		case 1:
			return "商业";
		case 2:
			return "制造";
		case 3:
			return "城防";
		case 4:
			return "防灾";
		case 5:
			return "救济";
		case 10:
			return "征兵";
		case 11:
			return "出征";
		case 20:
			return "农业税率";
		case 21:
			return "商业税率";
		case 30:
			return "买入粮食";
		case 31:
			return "买入兵器";
		case 32:
			return "卖出粮食";
		case 33:
			return "卖出兵器";
		default:
			return "";
		}
	}

	/**
	 * Formation names for 0 to 2, in the order used by the sprite sheets and battleOutcome.
	 */
	private static String getFormationName(final int id)
	{
		switch (id)
		{
			case 0:
				return "锋矢阵";
			case 1:
				return "鹤翼阵";
			case 2:
				return "方圆阵";
			default:
				return "";
		}
	}

	// the formation beaten by the given one
	private static String getBeatenFormationName(final int id)
	{
		switch (id)
		{
			case 0:
				return "方圆阵";
			case 1:
				return "锋矢阵";
			case 2:
				return "鹤翼阵";
			default:
				return "";
		}
	}

	/**
	 * The ten tips, indexed 0 to 9, matching the wrap at 10 in run.
	 */
	private static String getHelpText()
	{
		switch (adviceIndex)
		{
			case 0:
				return "你将成为帝国的统治者,军团的最高统帅,体验建设的艰辛,战斗的激情和成功的喜悦,带领帝国走向伟大的复兴！\n";
			case 1:
				return "按键操作:\n方向键:控制光标移动;\n左功能键:确认选择;\n右功能键:取消,返回.";
			case 2:
				return "客服电话:\n（010)55505678\nEmail:\nService@help.example";
			case 3:
				return "罗马非一日建成，你的职责就是在50年内把所在城市建设成为最繁华的都市。";
			case 4:
				return "都市的繁华程度主要从人口的数量来衡量。要想最后封王，就要让城市人口达到20万以上。皇上加封的爵位从高到低依次为：王、公、侯、伯、子、男。";
			case 5:
				return "年收入的多少除了和税率有关，还与农业、商业的发达程度以及城市人口相关。民心高了，才会有更多的人来到你的城市；反之，人们会纷纷逃离。";
			case 6:
				return "想更多的人来到你的城市，就要尽量提高农业、商业、制造和城防，降低税率。税收是把双刃剑，高税收可以带来短期内更多的收入，但是也会降低民心";
			case 7:
				return "除了税收，另一个重要的收入方法就是交易。可以进行粮食、兵器的买卖。充分利用交易，是加快城市发展的关键";
			case 8:
				return "城外的盗贼会不断增长，城市越富饶，盗贼也会越多。要有足够的士兵来保卫城市。";
			case 9:
				return "不要让盗贼袭击城市，一是增加军队和城防以提高威慑力，二是以攻为守，主动出击。战斗中可以变阵，共有三种阵形且相互克制。";
			default:
				return "";
		}
	}

	/**
	 * Score is population/200, at least 1; 45,000 people give 225, which is below the lowest
	 * title.
	 */
	private static int calcFinalScore()
	{
		int rank = population / 200;
		if ( rank <= 0 )
			rank = 1;
		return rank;
	}

	/**
	 * Handles the name TextBox. OK with a non-empty name saves it to preferences and goes to the
	 * region screen; with an empty name the box stays up.
	 */
	public void commandAction(Command command, Displayable screen)
	{
		if ( command == returnCommand )
			Leud.display.setCurrent(this);
		if ( command == okCommand )
		{
			if ( nameBox.getString().compareTo( "" ) != 0 )
			{
				playerName = nameBox.getString();
				savePrefs();
				startDelay = 1000L;
				screenState = 12;
				Leud.display.setCurrent(this);
			}
		}
		else
			if ( command == backCommand )
			{
				// Back goes to the options screen.
				screenState = 23;
				redrawBackground = true;
				Leud.display.setCurrent(this);
			}
	}

	/**
	 * Inserts score into the descending table and shows it. The new score goes after equal scores
	 * and before any empty slot. A score beating none of ten filled slots goes straight to the
	 * title.
	 */
	private void recordScore( long score )
	{
		loopI = 0;
		while ( loopI < 10 && scores[loopI] > 0 && score <= scores[loopI] )
		{
			loopI++;
		}
		if ( loopI >= 10 )
		{
			finalScore = 0L;
			screenState = 2;
			return;
		}
		newScoreIndex = loopI;
		// Shifts lower entries down one place, dropping the tenth.
		for (loopI = 8; loopI >= newScoreIndex; loopI--)
		{
			scoreNames[loopI + 1] = scoreNames[loopI];
			scores[loopI + 1] = scores[loopI];
		}

		scores[newScoreIndex] = (int) score;
		scoreNames[newScoreIndex] = playerName;
		// The table is saved before it is shown.
		saveScores();
		finalScore = 0L;
		screenState = 9;
		scrollOffset = newScoreIndex;
		// Scrolls so the new row is visible without going past the last full page; with 10 visible
		// rows the offset is 0.
		if ( scrollOffset > 10 - visibleLines )
			scrollOffset = 10 - visibleLines;
		if ( scrollOffset < 0 )
			scrollOffset = 0;

		softKey = KEY_NONE;
	}

	// each record: 2 bytes score, then the name as 16-bit chars
	private static void loadScores()
	{
		try
		{
			// Reads records 1 to 10 of "top10". A 1-byte record is an empty slot, and a missing id
			// is created as one, so saveScores can later overwrite all ten.
			RecordStore rs = RecordStore.openRecordStore( "top10", true );
			byte record[] = new byte[22];
			for (loopI = 0; loopI < 10; loopI++)
			{
				try
				{
					record = rs.getRecord( loopI + 1 );
					if ( record.length <= 1 )
					{
						scores[loopI] = 0;
						scoreNames[loopI] = "无";
					}
					else
					{
						// Score is two unsigned bytes, high byte first. Java bytes are signed, so
						// negative values get 256 added: bytes 3 and -124 give 3*256+132 = 900.
						scores[loopI] = record[0];
						if ( scores[loopI] < 0 )
							scores[loopI] += 256;
						scores[loopI] <<= 8;
						tempValue = record[1];
						if ( tempValue < 0 )
							tempValue += 256;
						scores[loopI] += tempValue;
						scoreNames[loopI] = Leud.bytesToString( record, 2, record.length - 1 );
					}
				}
				catch ( InvalidRecordIDException e )
				{
					record[0] = 0;
					rs.addRecord( record, 0, 1 );
					scores[loopI] = 0;
					scoreNames[loopI] = "无";
				}
			}

			rs.closeRecordStore();
		}
		catch ( Exception e )
		{
			System.out.println( "load top10 err" );
		}
	}

	private static void saveScores()
	{
		try
		{
			RecordStore rs = RecordStore.openRecordStore( "top10", true );
			byte record[] = new byte[22];
			for (loopI = 0; loopI < 10; loopI++)
			{
				// Empty slots are written back as 1-byte records.
				if ( scores[loopI] <= 0 )
				{
					record[0] = 0;
					rs.setRecord( loopI + 1, record, 0, 1 );
					continue;
				}
				record[0] = (byte) (scores[loopI] >> 8);
				record[1] = (byte) (scores[loopI] & 0xff);
				int length = scoreNames[loopI].length();
				if ( length > MAX_NAME_LENGTH )
					length = MAX_NAME_LENGTH;
				int pos = 2;
				// Each name character is written low byte first, up to MAX_NAME_LENGTH characters,
				// in the 22-byte record.
				for (loopJ = 0; loopJ < length; loopJ++)
				{
					char c = scoreNames[loopI].charAt( loopJ );
					record[pos++] = (byte) (c & 0xff);
					record[pos++] = (byte) (c >> 8);
				}

				for (loopJ = pos; loopJ < record.length; loopJ++)
					record[loopJ] = 0;
				rs.setRecord( loopI + 1, record, 0, record.length );
			}

			rs.closeRecordStore();
		}
		catch ( Exception e )
		{
			System.out.println( "save top10 err" );
		}
	}
}
