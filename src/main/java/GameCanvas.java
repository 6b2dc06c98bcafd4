import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static and shared. The static block runs once per class load, but this constructor
 * reassigns many of the same fields, so building a second canvas resets them and repoints
 * instance.
 */
public final class GameCanvas extends Canvas implements Runnable {

	public static GloftCSIV midlet;
	public static GameCanvas instance;
	public static Thread gameThread;
	private static Graphics screenGraphics;
	public static boolean running = true;
	private static int timerA = 0;
	private static int timerB = 0;
	/**
	 * Stored once when the class loads, not when the canvas is constructed.
	 */
	public static long startTime = (int) System.currentTimeMillis();
	private static boolean frameLimited = true;
	private static int[] counters = new int[10];
	private static byte phase = 0;
	private static int[] tempBuffer;
	static int currentLevel2;
	private static int[] colorTable3;
	private static int[] dataOffsets;
	private static byte[] buffer;
	private static int readPos;
	private static boolean paused = false;
	private static byte[][][] glyphData;
	private static byte[][][] paletteData;
	public static byte[] resourceBytes;
	private static int[] counters2;
	public static Sprite[] layers = new Sprite[2];
	private static int activeKeys;
	private static int cursorX2;
	private static int cursorY2;
	private static int scrollX;
	private static int scrollY;
	private static short[] tileMap;
	private static boolean dirty2;
	private static byte mode2;
	private static byte[] frameData;
	private static byte[] animBytes;
	private static boolean bufferReady = false;
	private static Graphics backBuffer3;
	private static byte[] buttonBytes;
	private static boolean soundOn;
	private static short[] effectTypes;
	private static short[] colorTable2;
	private static short[] buttonIds;
	public static int viewX;
	public static int viewY;
	public static int viewWidth;
	public static int viewHeight;
	public static int clipX;
	public static int clipY;
	public static int clipWidth;
	public static int clipHeight;
	private static int savedWidth;
	private static int savedHeight;
	private static boolean isPaused;
	private static int actionCode;
	private static int currentLevel;
	private static int cursorY;
	private static int targetX;
	private static int targetY;
	private static int targetIndex;
	private static int anchorIndex;
	private static int lastKey;
	private static int keyRepeat;
	private static boolean hasTarget;
	private static int selectedItem;
	public static int currentSprite;
	private static int dirtyFlags;
	private static int pendingAction;
	private static boolean actionPending;
	private static int menuIndex;
	public static int[] keyStates;
	private static int inputCode;
	private static short[] statusFlags;
	public static int animFrame3;
	private static Sprite[] partySprites;
	private static Sprite[] enemySprites;
	private static short[] stageScores;
	private static short[] dialogPos;
	private static short[] menuState;
	private static short[][] scoreTable;
	private static boolean fullRedraw;
	private static boolean hasResult;
	private static boolean showHud;
	private static short[] effectSlots;
	private static boolean effectsActive;
	private static byte altMode;
	private static byte subMode;
	private static byte lastMode;
	private static int rowStateFlags;
	private static int bulletTimer;
	private static int anchorX;
	private static int scrollOffset;
	private static int scrollSpeed;
	private static int scrollLimit;
	private static int scrollTarget;
	private static int highlightRow;
	private static int highlightCol;
	private static int[] rowValues;
	private static int rowOriginX;
	private static int rowOriginY;
	private static int rowSpacing;
	private static int rowHeight;
	static int focusIndex;
	private static int hoverIndex;
	private static boolean dirty3;
	private static int animFrame2;
	private static int animDelay;
	public static int activeCount4;
	private static int selectedEntry;
	private static String statusText;
	private static int dialogStep;
	private static int dialogChoice;
	private static int dialogTarget;
	private static byte[] charClassMap;
	private static byte[] charWidths;
	private static int frameCounter;
	private static short[] itemFlags;
	private static short[] entityStats;
	private static short[] entityPositions;
	private static short[][] frameCols;
	private static short[] entityPositions2;
	private static short[][] bgTiles;
	private static short[][] fgTiles;
	private static short[][] collisionTiles;
	private static short[] tileFlags;
	private static short[][] tileAnims;
	public static int[] mapWidths;
	public static int[] mapHeights;
	private static short[][] objectTable;
	private static short[][][] layerTiles;
	private static short flagBits2;
	private static short[] flagTable;
	public static byte[] saveData;
	private static byte saveSlot;
	private static short progressValue;
	private static int activeCount;
	private static boolean listFull;
	private static int activeCount2;
	private static int listCapacity;
	private static short[] activeIds;
	private static Sprite[] actors;
	private static byte[] actorStates;
	private static short[] posX;
	private static short[] posY;
	private static byte[] frameIndex;
	private static byte[] frameIndex2;
	private static byte[] actorDirs;
	private static byte[] actorLayers;
	private static byte[] actorFlags;
	private static short[] velX;
	private static short[] velY;
	private static short[] targetPosX;
	private static short[] targetPosY;
	private static short[] startPosX;
	private static short[] startPosY;
	private static byte[] actorTypes;
	private static byte[] actorTeams;
	private static short[] actorHp;
	private static short[] actorMaxHp;
	private static short[] actorDamage;
	private static byte[] actorActions;
	private static byte[] actorTimers;
	private static int[] spriteWidths;
	private static int[] heights;
	private static byte[] actorVisible;
	private static int[] boundLeft;
	private static int[] boundTop;
	private static int[] boundRight;
	private static int[] boundBottom;
	private static byte[] actorPriority;
	private static int[] sortBuffer;
	private static int[] drawOrder;
	private static int drawCount;
	private static int visibleCount;
	private static byte[][][] animationData;
	private static short[] animOffsets;
	private static short[] animLengths;
	private static int[][] frameRects;
	private static int[][] frameOrigins;
	private static int[][] frameSizes;
	private static int loadedCount;
	private static int[] loadedIds;
	private static int loadIndex;
	private static byte[] animationFrames;
	private static byte[][] animationSequences;
	private static boolean debugLog;
	private static int[] statValues;
	private static int lastScore;
	private static int[] boxX;
	private static int[] boxY;
	private static int[] boxWidth;
	private static int[] boxHeight;
	public static int[] hitCounts;
	public static int[] countdownTimers;
	private static int[] hpTable;
	private static int[] atkTable;
	private static int[] defTable;
	private static int[] speedTable;
	private static int[] expTable;
	private static int[] levelTable;
	private static int[] goldTable;
	public static int mapIndex;
	private static Image offscreenImage;
	private static Graphics offscreenGraphics;
	private static int canvasWidth;
	private static int canvasHeight;
	private static short imageCount;
	public static Sprite2[] fontFrames;
	private static Sprite2[] uiFrames;
	public static Sprite2[] portraitFrames;
	private static Sprite2[] iconFrames;
	private static Sprite2[] itemFrames;
	private static Sprite2[] effectFrames;
	private static Sprite2[] backgroundFrames;
	private static Sprite2[] tileFrames;
	private static Sprite2[] cursorFrames;
	private static Sprite2[] borderFrames;
	private static Sprite2[] buttonFrames;
	public static Sprite2[] enemyFrames;
	public static Sprite2[] heroFrames;
	private static Sprite2[] miscFrames;
	public static Sprite2 defaultSprite;
	public static int panelWidth;
	public static int panelHeight;
	public static int panelX;
	public static int panelY;
	private static int shakeX;
	private static int shakeY;
	private static short[] effectIds;
	private static Sprite[] effectActors;
	private static long[][] timerTable;
	private static int[] timerIds;
	public static int[] questFlags;
	public static boolean[] actionFlags;
	private static int[] lineBreaks;
	public static boolean bonusActive;
	private static Sprite[] mapImages;
	private static short[][][][][] mapLayers;
	private static short[][] mapEvents;
	private static int[][] animatedPos;
	private static byte mapState;
	private static int[] mapOffsets;
	private static int mapX;
	private static int mapY;
	private static int[] fadeFrom;
	private static int[] fadeTo;
	private static int[] fadeCurrent;
	private static int[] fadeSteps;
	private static int[] lineStartX;
	private static int[] lineStartY;
	private static int[] lineEndX;
	private static int[] lineEndY;
	private static short[][] textLines;
	private static int textLineCount;
	private static byte[] cheatProgress;
	private static byte[][] cheatCodes;
	private static boolean[] cheatActive;
	private static boolean cheatMode;
	private static boolean cheatsUnlocked;
	private static boolean cheatUsed;
	private static int[] messageQueue;
	private static int messageIndex;
	private static boolean messageShown;
	private static Sprite[] messageSprites;
	private static int[] messageX;
	private static int[] messageY;
	private static byte messageType;
	private static short[] slotIds;
	private static int slotCount;
	private static int slotCursor;
	private static short[][] slotTables;
	private static short slotValue;
	private static int selectedRow;
	private static int prevRow;
	private static int rowTimer;
	private static int rowCount;
	private static Sprite[] duelSprites;
	private static int[] duelX;
	private static int[] duelY;
	private static int[][] duelStats;
	private static int[][] duelMoves;
	private static int[][] duelTargets;
	private static int[][] duelOffsets;
	private static int[] duelHp;
	private static int[] duelMaxHp;
	private static int[] duelDamage;
	private static int duelTurn;
	private static int duelWinner;
	private static int rowIndex;
	private static int rowOffset;
	private static boolean rowDirty;
	private static int rewardTimer;
	private static byte rewardType;
	private static byte[] slotStates;
	private static int rowStart;
	private static boolean hasPartner;
	private static boolean isMenuOpen;
	private static int menuTimer;
	private static boolean needsReset;
	private static int pendingFlags;
	private static int pendingCount;
	private static int[] alphaMap;
	private static int alphaWidth;
	private static int alphaHeight;
	private static Random random;
	private static Sprite2 cameraTarget;
	private static Sprite backdrop;
	private static short effectId;
	private static byte phase3;
	private static int effectMask;
	private static int effectTicks;
	private static boolean needsRedraw;
	private static int[] fadePixels;
	private static int fadeWidth;
	private static int fadeHeight;
	private static Random randomSource;
	private static int[] particleX;
	private static int[] particleY;
	private static int[] particleDx;
	private static int[] particleDy;
	private static int[] particleLife;
	private static int[] particleColor;
	private static Sprite2 particleSprite;
	private static Sprite particleActor;
	private static short particleHandle;
	private static byte slotType;
	private static int savedMask;
	private static int prevMask;
	private static boolean particlesActive;
	private static int[] backdropPixels;
	private static int backdropWidth;
	private static int backdropHeight;
	private static Random effectRandom;
	private static Sprite2 effectSprite;
	private static Sprite effectBitmap;
	private static short effectHandle;
	private static byte effectState;
	private static int effectTimer;
	private static boolean effectDone;
	private static int battleType;
	private static int battleRound;
	private static int battleTimer;
	private static byte battleSubState;
	private static int battleResult;
	private static boolean leftHeld;
	private static boolean waitingInput;
	private static boolean pauseRequested;
	private static int candidateCount;
	private static int[] itemValues;
	private static int itemX;
	private static int comboCount2;
	private static int itemW;
	private static int itemH;
	private static boolean itemFlag5;
	private static byte itemType2;
	private static int itemTimer2;
	private static byte equipSlot;
	private static Sprite itemObject2;
	private static short itemShort2;
	private static int[] itemCounts;
	private static boolean itemSelected;
	private static byte shopState;
	private static int attackProgress;
	private static int lookupKey;
	private static long lastAttackMs;
	private static long nextAttackMs;
	private static Sprite attackSprite;
	private static byte attackState;
	private static int lastState;
	private static int pendingDir;
	private static boolean musicOn;
	private static boolean soundEffectsOn;
	private static boolean vibrationOn;
	private static int currentSlot;
	private static int playerCoins;
	private static int playerKills;
	private static int playerScore;
	private static int playerLevel;
	private static int playerExp;
	private static int playerHp;
	private static int playerMaxHp;
	private static boolean finishedLevel;
	private static long lastTickMs;
	private static Sprite playerObject2;
	private static short playerIcon;
	public static boolean active;
	private static int statusTimer;
	private static int[] saveBuffer;
	private static short[] stageFlags;
	private static short[] stageCounts;
	private static int stageIndex;
	private static short[] eventTypes;
	private static int[] eventArgs;
	private static short currentFrame2;
	private static short hudY;
	private static int eventReady;
	private static int hudTimer2;
	private static boolean eventRunning;
	private static int baseRow;
	private static int menuX;
	private static int menuY;
	private static int arrowX;
	private static int arrowY;
	private static int menuWidth;
	private static boolean menuOpen;
	private static byte menuMode;
	private static int cursorShift;
	private static int cursorDelta;
	private static int hudCoins;
	private static boolean awaitingKey;
	private static int holdTicks;
	private static int hudKills2;
	private static int hudTime;
	private static int hudTime2;
	private static int hudTime3;
	private static int codeDigit1;
	private static int codeDigit2;
	private static byte[] codeFirst;
	private static byte[] codeSecond;
	private static int digitPos;
	private static int digitIndex;
	private static long elapsedMs;
	private static long frameStartMs;
	private static boolean codeReady;
	private static int failCount;
	private static Sprite codeSprite;
	private static int hudValue;
	private static int hudValue2;
	private static int hudValue3;
	private static boolean hudFlag5;
	private static boolean hasKey;
	private static boolean autoMode;
	private static boolean backPending;
	private static boolean hudFlag10;
	private static boolean hudFlag11;
	private static boolean hudFlag13;
	private static short[] gridFlags;
	private static short[] fillValues;
	private static short[] columnTable;
	private static int cursorIndex;
	private static short[][] gridRows;
	private static boolean[] rowFlags;
	private static boolean hudFlag12b;
	private static int entryCount;
	private static int[][] rectTable;
	private static int commandCount;
	private static int hudValue7;
	private static int hudValue8;
	private static int hudValue9;
	private static int hudValue10;
	private static boolean hudFlag13b;
	private static short anchorY;
	private static short[][] pathX;
	private static short[][] pathY;
	private static int[][] slotPositions;
	private static int[] linkTargets;
	private static short linkCount;
	private static int linkX;
	private static int linkY;
	private static int[] frameCounts;
	private static int[] currentFrame;
	private static short[] stageFlags2;
	private static boolean hudFlag14b;
	private static int chapter;
	private static short[][] trailX;
	private static short[][] trailY;
	private static short[][] trailColor;
	private static int[] trailLength;
	private static int[] trailHead;
	private static int[] trailTimer;
	private static int[] trailSpeed;
	private static int[] trailState;
	private static byte hudByte3;
	private static byte trailType;
	private static byte trailDir;
	private static int fadeTimer;
	private static int fadeTarget;
	private static int hudValue17;
	private static int hudValue18;
	private static int hudValue19;
	private static int flashTimer;
	private static int flashColor;
	private static int flashCount;
	private static int flashDelay;
	private static boolean cutscene;
	private static int[] curRect;
	private static int[] prevRect;
	public static int dragState;
	private static int anchorY2;
	private static int dragTarget;
	private static int hudValue25;
	private static int hudValue26;
	private static int hudValue27;
	private static byte hudByte5;
	private static byte hudByte6;
	private static int hudValue28;
	private static int hudValue29;
	private static int hudValue30;
	private static int cameraX;
	private static int cameraY;
	private static int dragStart;
	private static int dragEnd;
	private static int hudValue35;
	private static int hudValue36;
	private static byte hudByte7;
	private static byte hudByte8;
	private static int hudValue37;
	private static int hudValue38;
	private static int hudValue39;
	private static int fadeStep;
	private static int barElapsed;
	private static int barDuration;
	private static boolean barIncreasing;

	static {
		new Random();
		saveSlot = -1;
		// Per-actor data is kept as parallel arrays of 250 slots: the same index in each array
		// describes one actor. A capacity change has to touch every one of these arrays together.
		activeIds = new short[250];
		actors = new Sprite[250];
		actorStates = new byte[250];
		posX = new short[250];
		posY = new short[250];
		frameIndex = new byte[250];
		frameIndex2 = new byte[250];
		actorDirs = new byte[250];
		actorLayers = new byte[250];
		actorFlags = new byte[250];
		velX = new short[250];
		velY = new short[250];
		targetPosX = new short[250];
		targetPosY = new short[250];
		startPosX = new short[250];
		startPosY = new short[250];
		actorTypes = new byte[250];
		actorTeams = new byte[250];
		actorHp = new short[250];
		actorMaxHp = new short[250];
		actorDamage = new short[250];
		actorActions = new byte[250];
		actorTimers = new byte[250];
		spriteWidths = new int[250];
		heights = new int[250];
		actorVisible = new byte[250];
		boundLeft = new int[250];
		boundTop = new int[250];
		boundRight = new int[250];
		boundBottom = new int[250];
		actorPriority = new byte[250];
		sortBuffer = new int[4];
		loadedCount = 0;
		debugLog = false;
		statValues = new int[23];
		boxX = new int[5];
		boxY = new int[5];
		boxWidth = new int[5];
		boxHeight = new int[5];
		hitCounts = new int[5];
		countdownTimers = new int[5];
		hpTable = new int[5];
		atkTable = new int[5];
		defTable = new int[5];
		speedTable = new int[5];
		expTable = new int[5];
		levelTable = new int[5];
		goldTable = new int[5];
		mapIndex = 0;
		panelWidth = 90;
		// Scales panelWidth by 240/320: 90 * 240 = 21600, then / 320 = 67 after integer
		// truncation. Multiplying first matters, since 240 / 320 alone is 0 in int arithmetic.
		panelHeight = 90 * 240 / 320;
		cheatProgress = new byte[15];
		// One row per cheat slot, matching cheatProgress and cheatActive, which also have 15
		// entries. The rows stay null until the constructor assigns them.
		cheatCodes = new byte[15][];
		cheatActive = new boolean[15];
		cheatMode = false;
		// Queue of 200 entries. messageIndex starts at -1, which no array index takes.
		messageQueue = new int[200];
		messageIndex = -1;
		messageShown = false;
		duelSprites = new Sprite[2];
		duelX = new int[2];
		duelY = new int[2];
		// Every duel array has two entries, indexed the same way, with per-entry rows of 6 stats
		// and 2 values each for moves, targets and offsets.
		duelStats = new int[2][6];
		duelMoves = new int[2][2];
		duelTargets = new int[2][2];
		duelOffsets = new int[2][2];
		duelHp = new int[2];
		duelMaxHp = new int[2];
		duelDamage = new int[2];
		duelTurn = -1;
		duelWinner = -2;
		rowDirty = false;
		menuTimer = 0;
		effectId = -1;
		needsRedraw = false;
		// Particle data is six parallel arrays of 32 slots sharing one index.
		particleX = new int[32];
		particleY = new int[32];
		particleDx = new int[32];
		particleDy = new int[32];
		particleLife = new int[32];
		particleColor = new int[32];
		particleHandle = -1;
		particlesActive = false;
		effectHandle = -1;
		waitingInput = false;
		pauseRequested = false;
		lookupKey = -1;
		lastAttackMs = 0L;
		nextAttackMs = 0L;
		attackSprite = null;
		attackState = 0;
		pendingDir = -1;
		playerObject2 = null;
		playerIcon = -1;
		saveBuffer = new int[6];
		stageIndex = -1;
		codeDigit1 = -1;
		codeDigit2 = -1;
		codeFirst = new byte[]{45, 45, 45};
		codeSecond = new byte[]{45, 45, 45};
		digitIndex = -1;
		codeReady = false;
		hudFlag10 = true;
		hudFlag13 = false;
		rectTable = new int[16][4];
		commandCount = 0;
		hudFlag13b = true;
		hudValue18 = -1;
		flashTimer = -1;
		flashColor = 0;
		flashCount = -1;
		flashDelay = 0;
		hudValue19 = 0;
		hudValue29 = 50;
		hudValue30 = 50;
		hudValue38 = 50;
		hudValue39 = 50;
	}

	// Fills a triangle with horizontal scanlines, after sorting its corners by y.
	private static void drawRect(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3) {
		// Moves the corner with the smallest y into slot 1, swapping x along with y so each corner
		// stays intact. If corner 1 already has the smallest y, nothing moves.
		if (y2 <= y1 && y2 <= y3) {
			int tx = x1;
			x1 = x2;
			x2 = tx;
			int ty = y1;
			y1 = y2;
			y2 = ty;
		} else if (y3 <= y1 && y3 <= y2) {
			int tx = x1;
			x1 = x3;
			x3 = tx;
			int ty = y1;
			y1 = y3;
			y3 = ty;
		}
		// With the top corner fixed, this orders the other two so that y1 <= y2 <= y3.
		if (y3 < y2) {
			int tx = x2;
			x2 = x3;
			x3 = tx;
			int ty = y2;
			y2 = y3;
			y3 = ty;
		}
		// y is shared by both loops. After the upper half it is y2 + 1, so row y2 is drawn only
		// once. With a flat top (y2 == y1) the first loop is skipped, and the second loop starts
		// at y1.
		int y = y1;
		// dx/dy describe the long edge from corner 1 to corner 3, which bounds every scanline. dy
		// is zero only when all three y are equal. Both guards below then fail, so nothing is
		// drawn and nothing divides by zero.
		int dx = x3 - x1;
		int dy = y3 - y1;
		// Skipping this when y2 == y1 avoids dividing by y2 - y1 = 0.
		if (y2 > y1) {
			for (; y <= y2; y++) {
				// Worked case: corners (0,0), (10,10), (0,20). At y = 5 the span runs from 0 + 10
				// * 5 / 10 = 5 to 0 + 0 * 5 / 20 = 0. Integer division truncates toward zero.
				graphics.drawLine(x1 + (x2 - x1) * (y - y1) / (y2 - y1), y, x1 + dx * (y - y1) / dy, y);
			}
		}
		if (y3 > y2) {
			for (; y <= y3; y++) {
				// Lower half: the edge from corner 2 to corner 3 against the same long edge. In
				// the example, at y = 15 the left end is 10 + (-10) * 5 / 10 = 5.
				graphics.drawLine(x2 + (x3 - x2) * (y - y2) / (y3 - y2), y, x1 + dx * (y - y1) / dy, y);
			}
		}
	}

	public GameCanvas() {
		// In MIDP, full-screen mode can change the size getWidth() and getHeight() report, and may
		// trigger sizeChanged. It is set before the rest of setup.
		setFullScreenMode(true);
		// instance is assigned before GameState.init and the other calls below run. Any of them
		// that reads instance sees this canvas.
		instance = this;
		colorTable3 = new int[16];
		dataOffsets = new int[16];
		buffer = new byte[64];
		currentLevel2 = -1;
		readPos = 0;
		selectedItem = -1;
		pendingAction = -1;
		actionPending = false;
		backBuffer3 = screenGraphics;
		GameState.init(midlet);
		buttonBytes = new byte[8];
		buttonIds = new short[27];
		// All 27 button ids start at -1 rather than the array's default 0.
		for (int idx = 0; idx < 27; idx++) {
			buttonIds[idx] = -1;
		}
		musicOn = true;
		vibrationOn = true;
		soundEffectsOn = true;
		stageFlags = new short[64];
		stageCounts = new short[64];
		slotIds = new short[64];
		initSlotTables();
		slotStates = new byte[64];
		initSlotStates();
		dragTarget = -1;
		barDuration = -1;
		barIncreasing = true;
		actionCode = -1;
		currentLevel = -1;
		hasTarget = false;
		resetTargets();
		keyStates = new int[4];
		imageCount = 0;
		bonusActive = false;
		Sprite2 sprite = new Sprite2();
		defaultSprite = sprite;
		// These arrays are filled in only when the Sprite2 constructor left them null, so arrays
		// it already made are kept. Sizes are 8 params and 16 values.
		if (sprite.params == null) {
			sprite.params = new int[8];
		}
		if (sprite.values == null) {
			sprite.values = new int[16];
		}
		statusFlags = new short[4];
		baseRow = 0;
		menuX = 0;
		partySprites = new Sprite[10];
		enemySprites = new Sprite[5];
		effectSlots = new short[3];
		effectsActive = false;
		initEffects();
		// Stays -1 until a state is recorded. showNotify calls resolveLinks only once this is 0 or
		// more.
		lastState = -1;
		hudFlag12b = false;
		statusText = null;
		stageScores = new short[26];
		progressValue = 0;
		dialogPos = new short[3];
		for (int idx = 0; idx < dialogPos.length; idx++) {
			dialogPos[idx] = 0;
		}
		menuState = new short[4];
		for (int idx = 0; idx < 4; idx++) {
			menuState[idx] = 0;
		}
		scoreTable = new short[3][4];
		for (int row = 0; row < 3; row++) {
			for (int col = 0; col < 4; col++) {
				scoreTable[row][col] = 0;
			}
		}
		fadeTimer = -1;
		fadeTarget = 0;
		dialogTarget = -1;
		hasKey = false;
		autoMode = false;
		backPending = false;
		linkTargets = new int[16];
		// Every link slot starts at -1, with linkCount at 0.
		for (int idx = 0; idx < linkTargets.length; idx++) {
			linkTargets[idx] = -1;
		}
		linkCount = 0;
		frameCounts = new int[26];
		currentFrame = new int[26];
		slotPositions = new int[26][2];
		for (int idx = 0; idx < 26; idx++) {
			slotPositions[idx][0] = 0;
			slotPositions[idx][1] = 0;
		}
		chapter = -1;
		// Trails are 5 rows of 64 points, stored as parallel x, y and color arrays. The per-trail
		// counters hold 5 entries.
		trailX = new short[5][64];
		trailY = new short[5][64];
		trailColor = new short[5][64];
		trailLength = new int[5];
		trailHead = new int[5];
		trailTimer = new int[5];
		trailSpeed = new int[5];
		trailState = new int[5];
		hudByte3 = 0;
		highlightRow = -1;
		highlightCol = -1;
		rowValues = new int[11];
		focusIndex = -1;
		hoverIndex = -1;
		selectedEntry = -1;
		comboCount2 = -1;
		dialogChoice = -1;
		listFull = false;
		hudTime3 = 0;
		// eventTypes and eventArgs are parallel arrays of 200 entries sharing one index.
		eventTypes = new short[200];
		eventArgs = new int[200];
		// OR with 0xffff sets all 16 bits (0xFFFF, which is -1 as a short). The mask then clears
		// bit 0x20, leaving 0xFFDF, or -33 as a short.
		flagBits2 = (short) ((flagBits2 |= 0xffff) & ~0x20);
		fillValues = new short[224];
		columnTable = new short[16];
		cursorIndex = 0;
		(itemFlags = new short[13])[0] = 0;
		itemFlags[0] = 0;
		itemFlags[1] = 0;
		itemFlags[1] = 0;
		itemFlags[1] = 0;
		itemFlags[2] = 0;
		itemFlags[3] = 0;
		itemFlags[1] = 0;
		(entityStats = new short[9])[0] = 0;
		entityStats[1] = -1;
		entityStats[2] = -1;
		entityStats[2] = -1;
		entityStats[2] = 0;
		entityStats[2] = -1;
		entityStats[2] = -1;
		entityStats[2] = -1;
		entityStats[2] = -1;
		effectTypes = new short[25];
		colorTable2 = new short[25];
		// Each of the 25 effect slots starts with both type and color at -1.
		for (int idx = 0; idx < 25; idx++) {
			effectTypes[idx] = -1;
			colorTable2[idx] = -1;
		}
		waitingInput = false;
		activeCount2 = 0;
		resetActors();
		// This runs before the cheat codes below are assigned, so cheatCodes rows are still null
		// during this call and anything it triggers.
		changeState(6);
		// Six-digit key sequences, one per cheat slot (slot 9 stays empty)
		byte[] code0 = {3, 0, 7, 4, 0, 6};
		cheatCodes[0] = code0;
		cheatsUnlocked = false;
		byte[] code1 = {3, 1, 3, 1, 2, 8};
		cheatCodes[1] = code1;
		byte[] code2 = {0, 7, 3, 1, 9, 0};
		cheatCodes[2] = code2;
		byte[] code3 = {7, 6, 4, 3, 7, 6};
		cheatCodes[3] = code3;
		byte[] code5 = {3, 9, 7, 1, 0, 0};
		cheatCodes[5] = code5;
		byte[] code4 = {1, 7, 9, 3, 0, 0};
		cheatCodes[4] = code4;
		// Codes 6 to 8 share their first five digits and differ only in the last one. A comparison
		// must cover all six digits to tell them apart.
		byte[] code6 = {2, 4, 7, 3, 0, 1};
		cheatCodes[6] = code6;
		byte[] code7 = {2, 4, 7, 3, 0, 2};
		cheatCodes[7] = code7;
		byte[] code8 = {2, 4, 7, 3, 0, 3};
		cheatCodes[8] = code8;
		// Codes 10 to 14 likewise share the prefix 9, 0, 3, 7, 1 and differ only in their last
		// digit.
		byte[] code10 = {9, 0, 3, 7, 1, 2};
		cheatCodes[10] = code10;
		byte[] code11 = {9, 0, 3, 7, 1, 3};
		cheatCodes[11] = code11;
		byte[] code12 = {9, 0, 3, 7, 1, 4};
		cheatCodes[12] = code12;
		byte[] code13 = {9, 0, 3, 7, 1, 0};
		cheatCodes[13] = code13;
		byte[] code14 = {9, 0, 3, 7, 1, 9};
		cheatCodes[14] = code14;
	}

	/**
	 * Runs each time the canvas becomes visible. It is synchronized on this canvas, so it cannot
	 * overlap other synchronized methods of the same instance.
	 */
	public final synchronized void showNotify() {
		clearKeyState();
		// resolveLinks runs only when all three conditions hold: active is true, a state has been
		// recorded (lastState starts at -1), and saveBuffer exists. saveBuffer is allocated with 6
		// entries in the static block.
		if (active && lastState >= 0 && saveBuffer != null) {
			resolveLinks(lastState, saveBuffer);
		}
		// Called on every showNotify, so midlet must be assigned before the canvas is first shown,
		// or this throws NullPointerException.
		midlet.startApp();
	}
}
