import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * All state is static and shared. The static block runs once per class load, but this constructor
 * reassigns many of the same fields, so building a second canvas resets them and repoints
 * instance.
 */
public final class GameCanvas extends Canvas implements Runnable {

	public static GloftCSIV midlet;
	public static GameCanvas instance;
	public static Thread gameThread;
	private static Random random2;
	private static Graphics screenGraphics;
	public static boolean midletPaused = true;
	private static int paintCount = 0;
	// passed to advanceScripts() while tasks are being drained
	private static int frameDelta = 0;
	public static long lastFrameTime = System.currentTimeMillis();
	private static boolean frameLimited = true;
	private static int[] frameTimes = new int[10];
	private static byte frameTimeIndex = 0;
	private static int[] selectionRect;
	static int stateTop;
	/**
	 * Indexed by stateTop. The low 31 bits hold the state id and the top bit marks the state
	 * as entered, so every state test masks with Integer.MAX_VALUE.
	 */
	private static int[] stateStack;
	private static int[] stateArgStarts;
	private static byte[] stateArgs;
	private static int stateArgPos;
	private static boolean paused = false;
	private static byte[][][] chunkTable;
	/** Cached chunk data, per bank; null while a bank is not loaded. */
	private static byte[][][] bankCache;
	/** Bank number of each block. */
	public static byte[] blockBanks;
	/** Position of each block within its bank. */
	private static int[] blockPositions;
	public static Sprite[] fonts = new Sprite[2];
	private static int keysPressed;
	private static int keysHeld;
	private static int keysDown;
	private static int newPresses;
	private static int newReleases;
	/** Sine values for 0 to 90 degrees. */
	private static short[] sineTable;
	private static boolean bottomPanelDirty;
	private static byte softKeyPalette;
	private static byte[] leftSoftKeyLabel;
	private static byte[] rightSoftKeyLabel;
	private static boolean musicRestartPending = false;
	private static Graphics drawGraphics;
	private static byte[] numberDigits;
	private static boolean scriptHasControl;
	private static short[] pendingElementPages;
	private static short[] pendingElementIds;
	private static short[] animationIds;
	public static int viewX;
	public static int viewY;
	public static int viewWidth;
	public static int viewHeight;
	public static int viewClipX;
	public static int viewClipY;
	public static int viewClipWidth;
	public static int viewClipHeight;
	private static int sceneWidth;
	private static int sceneHeight;
	private static boolean cameraPlaced;
	private static int revealStart;
	private static int revealEnd;
	// ── Tick counter ──
	private static int tickValue;
	private static int tickAccumulator;
	private static int tickState;
	private static int dialogRevealStart;
	private static int tickSpeed;
	private static int drawnCharCount;
	private static int shownCharCount;
	private static boolean dialogTextComplete;
	private static int currentLocation;
	public static int loadedLocation;
	private static int taskLocation;
	private static int previousLocation;
	private static boolean gameCompleted;
	private static int returnLocation;
	public static int[] boundsRect;
	private static int dirtyFlags;
	private static short[] customClip;
	public static int visibleObjectMask;
	private static Sprite[] uiSprites;
	private static Sprite[] onDemandSprites;
	private static short[] caseStats;
	private static short[] difficultiesDone;
	private static short[] latestRatings;
	private static short[][] scoreTable;
	private static boolean commandButtonOn;
	private static boolean letterboxShown;
	private static boolean inventoryButtonOn;
	private static short[] textBubble;
	private static boolean textBubbleShown;
	private static byte menuColumn;
	private static byte menuRow;
	private static byte menuPage;
	private static int creditsScrollSpeed;
	private static int creditsScrollY;
	private static int creditsScrollFixed;
	private static int creditsScrollMin;
	private static int creditsScrollMax;
	private static int scrollTimer;
	private static int appliedScrollStep;
	private static int rightSoftKey;
	private static int leftSoftKey;
	private static int[] wheelToolOffsets;
	private static int wheelToolCount;
	private static int wheelVisibleRows;
	private static int wheelTopShift;
	private static int wheelBottomShift;
	static int focusIndex;
	private static int hoverIndex;
	private static boolean hotspotHintsShown;
	private static int hintIdleTimer;
	private static int hotspotFilter;
	public static int shownObjectKinds;
	private static int scriptWaitTimer;
	private static String bannerCountText;
	private static int bannerEntity;
	private static int dialogChoice;
	private static int dialogTarget;
	private static byte[] charMap;
	private static byte[] charClassMap;
	private static int savedFontStyle;
	private static short[] fontShadowColors;
	// item entries are triples: flags, definition index << 8, count
	private static short[] itemEntries;
	private static short[] entityPositions3;
	private static short[][] itemTable;
	private static short[] locationRecords;
	private static short[][] locationItemIds;
	private static short[][] stageCellRefs;
	private static short[][] characterRecords;
	private static short[] toolEntries;
	private static short[][] helpLists;
	public static int[] objectDefData;
	public static int[] objectDefOffsets;
	private static short[][] nodeTable;
	private static short[][][] mapCells;
	private static short gameFlags;
	private static short[] saveSectionSizes;
	public static byte[] saveData;
	private static byte saveSlot;
	private static short chosenDifficulty;
	private static int pageStepCount;
	private static boolean listFull;
	private static int animSlotsUsed;
	private static int menuItemBlinkMs;
	/**
	 * Free list of animation slot ids; the first animSlotsUsed entries are in use and the rest are
	 * free, in order.
	 */
	private static short[] animSlotIds;
	private static Sprite[] animSprites;
	private static byte[] animPalettes;
	private static short[] animPosX;
	private static short[] animPosY;
	private static byte[] animSequences;
	private static byte[] animSequenceFrames;
	private static byte[] animFrameTimers;
	private static byte[] animGroups;
	private static byte[] animEndModes;
	private static short[] animDrawnX;
	private static short[] animDrawnY;
	private static short[] animBoxX;
	private static short[] animBoxY;
	private static short[] animBoxWidth;
	private static short[] animBoxHeight;
	private static byte[] queuedAnims;
	private static byte[] queuedEndModes;
	private static short[] animEndEvents;
	private static short[] frameFlag10Events;
	private static short[] frameFlag20Events;
	private static byte[] animStateBits;
	private static byte[] animMirrorFlags;
	/**
	 * 16.16 fixed point, so 65536 is a scale of 1.0.
	 */
	private static int[] animTickSteps;
	private static int[] animClocks;
	private static byte[] animClipModes;
	private static int[] appliedAnimTargets;
	private static int[] animTargets;
	private static int[] prevAnimTargetArgs;
	private static int[] animTargetArgs;
	private static byte[] animTargetKinds;
	private static int[] frameBoundsRect;
	// stack of up to five queued task ids, filled from index 4 downwards
	private static int[] queuedScripts;
	private static int scriptQueueTop;
	private static int currentScript;
	private static byte[][][] scriptTracks;
	private static short[] scriptIds;
	private static short[] scriptClocks;
	private static int[][] trackPositions;
	private static int[][] trackResumePoints;
	private static int[][] trackUnitIds;
	private static int scriptStateFlags;
	private static int[] pendingCommand;
	private static int scriptTicks;
	private static byte[] commandArgSizes;
	private static byte[][] finishedScripts;
	private static boolean arrivalHotspotPicked;
	private static int[] pendingEvents;
	private static int pendingEventCount;
	private static int[] cameraCenterX;
	private static int[] cameraCenterY;
	private static int[] cameraWidth;
	private static int[] cameraHeight;
	public static int[] drawnCameraX;
	public static int[] drawnCameraY;
	private static int[] cameraFixedX;
	private static int[] cameraFixedY;
	private static int[] cameraBoundLeft;
	private static int[] cameraBoundRight;
	private static int[] cameraBoundTop;
	private static int[] cameraBoundBottom;
	private static int[] cameraFollowModes;
	public static int cameraIndex;
	private static Image backBuffer;
	private static Graphics backGraphics;
	private static int backBufferWidth;
	private static int backBufferHeight;
	private static short objectCount;
	public static Sprite2[] objects;
	private static Sprite2[] groupThreeObjects;
	public static Sprite2[] hotspots;
	private static Sprite2[] groupSixObjects;
	private static Sprite2[] interrogationTopics;
	private static Sprite2[] triggerObjects;
	private static Sprite2[] interrogationQuestions;
	private static Sprite2[] groupNineObjects;
	private static Sprite2[] groupTenObjects;
	private static Sprite2[] sprites;
	private static Sprite2[] groupFourObjects;
	public static Sprite2[] fake3dActors;
	public static Sprite2[] real3dActors;
	private static Sprite2[] groupTwelveObjects;
	public static Sprite2 locationObject;
	public static int projScaleY;
	public static int projScaleX;
	public static int fake3dActorCount;
	public static int real3dActorCount;
	private static int objectLoadPos;
	private static int spriteSetCount;
	private static short[] usedSpriteSets;
	private static Sprite[] spriteSetSheets;
	private static long[][] triggerConditions;
	private static int[] locationObjectCounts;
	public static int[] objectStates;
	public static boolean[] objectStateSaved;
	private static int[] locationOrder;
	public static boolean bonusActive;
	private static Sprite[] layerTileSheets;
	private static short[][][][][] layerCells;
	private static short[][] layerSizes;
	private static int[][] layerTileSizes;
	private static byte layerCount;
	private static int[] usedTileIds;
	private static int lookAheadX;
	private static int lookAheadY;
	// ── Cursor snapshots ──
	private static int[] cursorPixelX;
	private static int[] cursorPixelY;
	private static int[] cursorAnimIds;
	private static int[] boundMinX;
	private static int[] boundMaxX;
	private static int[] boundMinY;
	private static int[] boundMaxY;
	/**
	 * State flags per cursor level.
	 * Low 4 bits: state type; bits 4-15: cursor style flags.
	 */
	private static int[] cursorStateFlags;
	private static short[][] cursorMarkers;
	private static int activeCursor;
	private static byte[] cheatProgress;
	private static byte[][] cheatCodes;
	private static boolean[] cheatActive;
	private static boolean recordMode;
	private static boolean skipCheatOn;
	private static boolean scoreDialogCheat;
	private static int[] lineEndBuffer;
	private static int panelLabelId;
	private static boolean leftButtonFlashing;
	private static Sprite[] cachedImages;
	private static int[] cacheKeys;
	private static int[] cacheUses;
	private static byte cacheIndex;
	private static short[] dialogHistory;
	private static int historyCount;
	private static int historyPos;
	private static short[][] searchRows;
	private static short searchKey;
	private static int panelTailX;
	private static int panelTailY;
	private static int alignMode;
	private static int panelY;
	private static Sprite[] portraitSprites;
	private static int[] portraitCharacters;
	private static int[] portraitAnims;
	private static int[][] portraitSavedStates;
	private static int[][] portraitPositions;
	private static int[][] portraitSlideStarts;
	private static int[][] portraitSlideEnds;
	private static int[] portraitFadeStarts;
	private static int[] portraitFadeEnds;
	private static int[] portraitFadeLevels;
	private static int speakerAlign;
	private static int prevSpeakerAlign;
	private static int portraitSlideMs;
	private static int portraitSlidePhase;
	private static boolean dialogJustEntered;
	private static int textProgress;
	private static byte textPageIndex;
	private static byte[] textPageLines;
	private static int textLineCount;
	private static boolean interrogationDialog;
	private static boolean isMenuOpen;
	private static int bannerBlinkMs;
	private static boolean locationJustEntered;
	private static int closeUpSavedMask;
	private static int closeUpMask;
	private static int[] powderPixels;
	private static int powderWidth;
	private static int powderHeight;
	private static Random powderRandom;
	private static Sprite2 powderTarget;
	private static Sprite powderSprite;
	private static short powderCursorAnim;
	private static byte powderState;
	private static int powderMask;
	private static int powderSavedMask;
	private static boolean powderFirstResume;
	private static int[] splashPixels;
	private static int splashWidth;
	private static int splashHeight;
	private static Random splashRandom;
	private static int[] particleX;
	private static int[] particleY;
	private static int[] particleAngles;
	private static int[] particleSizes;
	private static int[] particleMaxSizes;
	private static int[] particleChildCounts;
	private static Sprite2 splashTarget;
	private static Sprite splashSprite;
	private static short splashCursorAnim;
	private static byte splashState;
	private static int splashMask;
	private static int splashSavedMask;
	private static boolean splashFirstResume;
	private static int[] scrubPixels;
	private static int scrubWidth;
	private static int scrubHeight;
	private static Random scrubRandom;
	private static Sprite2 scrubTarget;
	private static Sprite scrubSprite;
	private static short scrubCursorAnim;
	private static byte scrubState;
	private static int scrubTimer;
	private static boolean scrubDone;
	private static int terminalType;
	private static int scrubMask;
	private static int scrubSavedMask;
	private static byte codeEntryState;
	private static int choiceUnitSlot;
	private static boolean savedHudWindowShown;
	private static boolean miniGameOpen;
	private static boolean miniGameResumed;
	private static int itemCount;
	private static int[] itemListUnits;
	private static int itemListPos;
	private static int itemListKind;
	private static int itemListAction;
	private static int itemListFlagMask;
	private static boolean itemListChosen;
	private static byte itemType2;
	private static int chosenEvidenceSlot;
	private static byte itemListFromScript;
	private static Sprite selectionAnim;
	private static short selectionAnimFrame;
	private static int[] candidateItems;
	private static boolean menuDisabled;
	private static byte slideState;
	private static int slideProgress;
	private static int savedItemMenuChoice;
	private static long logoFrameCount;
	private static long logoElapsedMs;
	private static Sprite logoSprite;
	private static byte logoPhase;
	private static int interrogationRow;
	private static int interrogationNodeId;
	private static boolean playerHasControl;
	private static boolean hudWindowShown;
	private static boolean bottomPanelShown;
	private static int interrogationMode;
	private static int prevInterrogationMode;
	private static int presentedEvidence;
	private static int topicChoice;
	private static int questionChoice;
	private static int questionCount;
	private static int topicCount;
	private static int missingTopicCount;
	private static boolean evidenceRequested;
	private static long inputCooldownStart;
	private static Sprite interrogationImage;
	private static short interrogationAnim;
	public static boolean interrogationActive;
	private static int missingNodeId;
	private static int[] savedObjectStates;
	private static short[] listedTopics;
	private static short[] listedQuestions;
	private static int solvedTopic;
	private static short[] eventTypes;
	private static int[] eventArgs;
	private static short loadStepCount;
	private static short loadStepsDone;
	private static int loadScreenKind;
	private static int loadingTipFrame;
	private static boolean awaitingLoadConfirm;
	private static int wheelRow;
	private static int wheelTargetRow;
	private static int menuX;
	private static int menuY;
	private static int arrowX;
	private static int arrowY;
	private static int boxCameraFollow;
	private static boolean wheelScrolling;
	private static byte wheelLabelOnLeft;
	private static int wheelCursorOffset;
	private static int wheelArrowStep;
	private static int wheelConfirmMs;
	private static boolean wheelConfirmed;
	private static int wheelHintTimer;
	private static int wheelScrollMs;
	private static int wheelEaseOffset;
	private static int wheelScrollPixels;
	private static int wheelMissCount;
	private static int firstDropdownChoice;
	private static int secondDropdownChoice;
	private static byte[] codeFirst;
	private static byte[] codeSecond;
	private static int digitPos;
	private static int typingCode;
	private static long elapsedMs;
	private static long prevElapsedMs;
	private static boolean codeReady;
	private static int failCount;
	private static Sprite terminalSprite;
	private static int terminalButton;
	private static int firstDropdownFrame;
	private static int secondDropdownFrame;
	private static boolean dropdownAnimating;
	private static boolean inMainMenu;
	private static boolean pauseMenuOpen;
	private static boolean backPending;
	private static boolean soundEnabled;
	private static boolean keepMenuSequences;
	private static boolean hudFlag13;
	private static short[] boxTemplates;
	private static short[] boxRecords;
	private static short[] boxQueueOrders;
	private static int boxDepth;
	private static short[][] commandTable;
	private static boolean[] blinkingMenuItems;
	private static boolean hudFlag12b;
	private static int boxFullHeight;
	private static int[][] queuedPopups;
	private static int queuedPopupCount;
	private static int boxOpenWidth;
	private static int boxOpenHeight;
	private static int boxLeft;
	private static int boxTop;
	private static boolean hudFlag13b;
	private static short messageId;
	private static short[][] pageSoftKeys;
	private static short[][] pageElements;
	private static int[][] pageOffsets;
	private static int[] statePages;
	private static short nestedPaintDepth;
	private static int pagePaintX;
	private static int pagePaintY;
	private static int[] pageRepaintFlags;
	private static int[] pageRedrawMasks;
	/**
	 * Three shorts per entry: offset 1 is a command and offset 2 a sound selector.
	 */
	private static short[] softKeys;
	private static boolean menuMusicPaused;
	private static int cursorAreaCommand;
	private static short[][] menuItemLabels;
	private static short[][] menuItemStyles;
	// option state 16 marks a disabled option
	private static short[][] menuItemStates;
	private static int[] trailLength;
	private static int[] menuItemCounts;
	private static int[] menuSelections;
	private static int[] menuVisibleStarts;
	private static int[] menuVisibleEnds;
	private static byte activeMenu;
	private static byte textScrollLine;
	private static byte textScrollLimit;
	private static int resumeRedrawFrames;
	private static int resumeMusicDelay;
	private static int resumeMusicId;
	private static int flashDuration;
	private static int flashPeriod;
	/**
	 * Negative means no flash is running.
	 */
	private static int flashTimer;
	private static int flashColor;
	private static int marqueeStartFrame;
	private static int flashPhase;
	private static boolean cutscene;
	private static int[] transitionStarts;
	private static int[] transitionTargets;
	public static int viewShakeX;
	private static int viewShakeY;
	/**
	 * Elapsed time of the view shake; negative means idle.
	 */
	private static int viewShakeElapsed;
	private static int viewShakePhaseX;
	private static int viewShakePhaseY;
	private static int viewShakeDuration;
	private static byte viewShakeDirX;
	private static byte viewShakeDirY;
	private static int viewShakeAmplitude;
	private static int viewShakePeriodX;
	private static int viewShakePeriodY;
	private static int panelShakeX;
	private static int panelShakeY;
	private static int panelShakeElapsed;
	private static int panelShakePhaseX;
	private static int panelShakePhaseY;
	private static int panelShakeDuration;
	private static byte panelShakeDirX;
	private static byte panelShakeDirY;
	private static int panelShakeAmplitude;
	private static int panelShakePeriodX;
	private static int panelShakePeriodY;
	private static int barColor;
	private static int barElapsed;
	private static int barDuration;
	private static boolean barIncreasing;

	static {
		new Random();
		saveSlot = -1;
		// Per-actor data is kept as parallel arrays of 250 slots: the same index in each array
		// describes one actor. A capacity change has to touch every one of these arrays together.
		animSlotIds = new short[250];
		animSprites = new Sprite[250];
		animPalettes = new byte[250];
		animPosX = new short[250];
		animPosY = new short[250];
		animSequences = new byte[250];
		animSequenceFrames = new byte[250];
		animFrameTimers = new byte[250];
		animGroups = new byte[250];
		animEndModes = new byte[250];
		animDrawnX = new short[250];
		animDrawnY = new short[250];
		animBoxX = new short[250];
		animBoxY = new short[250];
		animBoxWidth = new short[250];
		animBoxHeight = new short[250];
		queuedAnims = new byte[250];
		queuedEndModes = new byte[250];
		animEndEvents = new short[250];
		frameFlag10Events = new short[250];
		frameFlag20Events = new short[250];
		animStateBits = new byte[250];
		animMirrorFlags = new byte[250];
		animTickSteps = new int[250];
		animClocks = new int[250];
		animClipModes = new byte[250];
		appliedAnimTargets = new int[250];
		animTargets = new int[250];
		prevAnimTargetArgs = new int[250];
		animTargetArgs = new int[250];
		animTargetKinds = new byte[250];
		frameBoundsRect = new int[4];
		scriptStateFlags = 0;
		arrivalHotspotPicked = false;
		pendingEvents = new int[23];
		cameraCenterX = new int[5];
		cameraCenterY = new int[5];
		cameraWidth = new int[5];
		cameraHeight = new int[5];
		drawnCameraX = new int[5];
		drawnCameraY = new int[5];
		cameraFixedX = new int[5];
		cameraFixedY = new int[5];
		cameraBoundLeft = new int[5];
		cameraBoundRight = new int[5];
		cameraBoundTop = new int[5];
		cameraBoundBottom = new int[5];
		cameraFollowModes = new int[5];
		cameraIndex = 0;
		projScaleY = 90;
		// Scales projScaleY by 240/320: 90 * 240 = 21600, then / 320 = 67 after integer
		// truncation. Multiplying first matters, since 240 / 320 alone is 0 in int arithmetic.
		projScaleX = 90 * 240 / 320;
		cheatProgress = new byte[15];
		// One row per cheat slot, matching cheatProgress and cheatActive, which also have 15
		// entries. The rows stay null until the constructor assigns them.
		cheatCodes = new byte[15][];
		cheatActive = new boolean[15];
		recordMode = false;
		// Queue of 200 entries. panelLabelId starts at -1, which no array index takes.
		lineEndBuffer = new int[200];
		panelLabelId = -1;
		leftButtonFlashing = false;
		portraitSprites = new Sprite[2];
		portraitCharacters = new int[2];
		portraitAnims = new int[2];
		// Every portrait array has two entries, one per portrait, indexed the same way, with 6
		// saved states each and an x, y pair each for the position and the slide's start and end.
		portraitSavedStates = new int[2][6];
		portraitPositions = new int[2][2];
		portraitSlideStarts = new int[2][2];
		portraitSlideEnds = new int[2][2];
		portraitFadeStarts = new int[2];
		portraitFadeEnds = new int[2];
		portraitFadeLevels = new int[2];
		speakerAlign = -1;
		prevSpeakerAlign = -2;
		dialogJustEntered = false;
		bannerBlinkMs = 0;
		powderCursorAnim = -1;
		powderFirstResume = false;
		// Particle data is six parallel arrays of 32 slots sharing one index.
		particleX = new int[32];
		particleY = new int[32];
		particleAngles = new int[32];
		particleSizes = new int[32];
		particleMaxSizes = new int[32];
		particleChildCounts = new int[32];
		splashCursorAnim = -1;
		splashFirstResume = false;
		scrubCursorAnim = -1;
		miniGameOpen = false;
		miniGameResumed = false;
		savedItemMenuChoice = -1;
		logoFrameCount = 0L;
		logoElapsedMs = 0L;
		logoSprite = null;
		logoPhase = 0;
		interrogationNodeId = -1;
		interrogationImage = null;
		interrogationAnim = -1;
		savedObjectStates = new int[6];
		solvedTopic = -1;
		firstDropdownChoice = -1;
		secondDropdownChoice = -1;
		codeFirst = new byte[]{45, 45, 45};
		codeSecond = new byte[]{45, 45, 45};
		typingCode = -1;
		codeReady = false;
		soundEnabled = true;
		hudFlag13 = false;
		queuedPopups = new int[16][4];
		queuedPopupCount = 0;
		hudFlag13b = true;
		flashDuration = -1;
		flashTimer = -1;
		flashColor = 0;
		marqueeStartFrame = -1;
		flashPhase = 0;
		flashPeriod = 0;
		viewShakePeriodX = 50;
		viewShakePeriodY = 50;
		panelShakePeriodX = 50;
		panelShakePeriodY = 50;
	}

	// Fills a triangle with horizontal scanlines, after sorting its corners by y.
	private static void fillTriangle(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3) {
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
		stateStack = new int[16];
		stateArgStarts = new int[16];
		stateArgs = new byte[64];
		stateTop = -1;
		stateArgPos = 0;
		currentLocation = -1;
		previousLocation = -1;
		gameCompleted = false;
		drawGraphics = screenGraphics;
		GameState.init(midlet);
		numberDigits = new byte[8];
		animationIds = new short[27];
		// All 27 button ids start at -1 rather than the array's default 0.
		for (int idx = 0; idx < 27; idx++) {
			animationIds[idx] = -1;
		}
		playerHasControl = true;
		bottomPanelShown = true;
		hudWindowShown = true;
		listedTopics = new short[64];
		listedQuestions = new short[64];
		dialogHistory = new short[64];
		resetQueue();
		textPageLines = new byte[64];
		resetSegments();
		viewShakeElapsed = -1;
		barDuration = -1;
		barIncreasing = true;
		revealStart = -1;
		revealEnd = -1;
		dialogTextComplete = false;
		initTransitions();
		boundsRect = new int[4];
		objectCount = 0;
		bonusActive = false;
		Sprite2 sprite = new Sprite2();
		locationObject = sprite;
		// These arrays are filled in only when the Sprite2 constructor left them null, so arrays
		// it already made are kept. Sizes are 8 params and 16 values.
		if (sprite.attributes == null) {
			sprite.attributes = new int[8];
		}
		if (sprite.extras == null) {
			sprite.extras = new int[16];
		}
		customClip = new short[4];
		wheelRow = 0;
		menuX = 0;
		uiSprites = new Sprite[10];
		onDemandSprites = new Sprite[5];
		textBubble = new short[3];
		textBubbleShown = false;
		initImageCache();
		// Stays -1 until a state is recorded. showNotify calls saveCharacterObjects only once this is 0 or
		// more.
		interrogationRow = -1;
		hudFlag12b = false;
		bannerCountText = null;
		caseStats = new short[26];
		chosenDifficulty = 0;
		difficultiesDone = new short[3];
		for (int idx = 0; idx < difficultiesDone.length; idx++) {
			difficultiesDone[idx] = 0;
		}
		latestRatings = new short[4];
		for (int idx = 0; idx < 4; idx++) {
			latestRatings[idx] = 0;
		}
		scoreTable = new short[3][4];
		for (int row = 0; row < 3; row++) {
			for (int col = 0; col < 4; col++) {
				scoreTable[row][col] = 0;
			}
		}
		resumeRedrawFrames = -1;
		resumeMusicDelay = 0;
		dialogTarget = -1;
		inMainMenu = false;
		pauseMenuOpen = false;
		backPending = false;
		statePages = new int[16];
		// Every level's page starts at -1, with nestedPaintDepth at 0.
		for (int idx = 0; idx < statePages.length; idx++) {
			statePages[idx] = -1;
		}
		nestedPaintDepth = 0;
		pageRepaintFlags = new int[26];
		pageRedrawMasks = new int[26];
		pageOffsets = new int[26][2];
		for (int idx = 0; idx < 26; idx++) {
			pageOffsets[idx][0] = 0;
			pageOffsets[idx][1] = 0;
		}
		cursorAreaCommand = -1;
		// The 5 menu lists hold up to 64 items each, stored as parallel label, style and state
		// arrays. The per-list counters hold 5 entries.
		menuItemLabels = new short[5][64];
		menuItemStyles = new short[5][64];
		menuItemStates = new short[5][64];
		trailLength = new int[5];
		menuItemCounts = new int[5];
		menuSelections = new int[5];
		menuVisibleStarts = new int[5];
		menuVisibleEnds = new int[5];
		activeMenu = 0;
		rightSoftKey = -1;
		leftSoftKey = -1;
		wheelToolOffsets = new int[11];
		focusIndex = -1;
		hoverIndex = -1;
		scriptWaitTimer = -1;
		itemListKind = -1;
		dialogChoice = -1;
		listFull = false;
		wheelMissCount = 0;
		// eventTypes and eventArgs are parallel arrays of 200 entries sharing one index.
		eventTypes = new short[200];
		eventArgs = new int[200];
		// OR with 0xffff sets all 16 bits (0xFFFF, which is -1 as a short). The mask then clears
		// bit 0x20, leaving 0xFFDF, or -33 as a short.
		gameFlags = (short) ((gameFlags |= 0xffff) & ~0x20);
		boxRecords = new short[224];
		boxQueueOrders = new short[16];
		boxDepth = 0;
		(fontShadowColors = new short[13])[0] = 0;
		fontShadowColors[0] = 0;
		fontShadowColors[1] = 0;
		fontShadowColors[1] = 0;
		fontShadowColors[1] = 0;
		fontShadowColors[2] = 0;
		fontShadowColors[3] = 0;
		fontShadowColors[1] = 0;
		(itemEntries = new short[9])[0] = 0;
		itemEntries[1] = -1;
		itemEntries[2] = -1;
		itemEntries[2] = -1;
		itemEntries[2] = 0;
		itemEntries[2] = -1;
		itemEntries[2] = -1;
		itemEntries[2] = -1;
		itemEntries[2] = -1;
		pendingElementPages = new short[25];
		pendingElementIds = new short[25];
		// Each of the 25 pending element slots starts with both page and element at -1.
		for (int idx = 0; idx < 25; idx++) {
			pendingElementPages[idx] = -1;
			pendingElementIds[idx] = -1;
		}
		miniGameOpen = false;
		animSlotsUsed = 0;
		resetAnimations();
		// This runs before the cheat codes below are assigned, so cheatCodes rows are still null
		// during this call and anything it triggers.
		pushState(6);
		// Six-digit key sequences, one per cheat slot (slot 9 stays empty)
		cheatCodes[0] = new byte[]{3, 0, 7, 4, 0, 6};
		skipCheatOn = false;
		cheatCodes[1] = new byte[]{3, 1, 3, 1, 2, 8};
		cheatCodes[2] = new byte[]{0, 7, 3, 1, 9, 0};
		cheatCodes[3] = new byte[]{7, 6, 4, 3, 7, 6};
		cheatCodes[5] = new byte[]{3, 9, 7, 1, 0, 0};
		cheatCodes[4] = new byte[]{1, 7, 9, 3, 0, 0};
		// Codes 6 to 8 share their first five digits and differ only in the last one. A comparison
		// must cover all six digits to tell them apart.
		cheatCodes[6] = new byte[]{2, 4, 7, 3, 0, 1};
		cheatCodes[7] = new byte[]{2, 4, 7, 3, 0, 2};
		cheatCodes[8] = new byte[]{2, 4, 7, 3, 0, 3};
		// Codes 10 to 14 likewise share the prefix 9, 0, 3, 7, 1 and differ only in their last
		// digit.
		cheatCodes[10] = new byte[]{9, 0, 3, 7, 1, 2};
		cheatCodes[11] = new byte[]{9, 0, 3, 7, 1, 3};
		cheatCodes[12] = new byte[]{9, 0, 3, 7, 1, 4};
		cheatCodes[13] = new byte[]{9, 0, 3, 7, 1, 0};
		cheatCodes[14] = new byte[]{9, 0, 3, 7, 1, 9};
	}

	/**
	 * Runs each time the canvas becomes visible. It is synchronized on this canvas, so it cannot
	 * overlap other synchronized methods of the same instance.
	 */
	public final synchronized void showNotify() {
		clearKeys();
		// saveCharacterObjects runs only when all three conditions hold: interrogationActive is true, a state has been
		// recorded (interrogationRow starts at -1), and savedObjectStates exists. savedObjectStates is allocated with 6
		// entries in the static block.
		if (interrogationActive && interrogationRow >= 0 && savedObjectStates != null) {
			saveCharacterObjects(interrogationRow, savedObjectStates);
		}
		// Called on every showNotify, so midlet must be assigned before the canvas is first shown,
		// or this throws NullPointerException.
		midlet.startApp();
	}

	public final void hideNotify() {
		clearKeys();
		if (interrogationActive) {
			if (savedObjectStates != null) {
				for (int i = 0; i < savedObjectStates.length; i++) {
					savedObjectStates[i] = 6;
				}
			}
			restoreCharacterObjects(interrogationRow, savedObjectStates);
		}
		midlet.pauseApp();
	}

	public final void run() {
		lastFrameTime = System.currentTimeMillis();

		while (gameThread != null) {
			Thread.yield();
			long elapsed;
			// Frames are limited to one every 33 ms while frameLimited is set.
			if (!midletPaused) {
				// A negative elapsed time, meaning the clock went backwards, also lets the frame
				// through.
				if (!frameLimited || (elapsed = System.currentTimeMillis() - lastFrameTime) < 0L || elapsed >= 33L) {
					repaint();
					serviceRepaints();
					if (GameState.phase == null) {
						continue;
					}
					try {
						Thread.sleep(250L);
					} catch (Exception _ex) {
					}
					// Once GameState.phase is set, the loop ends and destroyApp runs.
					gameThread = null;
					break;
				}
			}
		}
		midlet.destroyApp(true);
	}

	public final void paint(Graphics screenGraphics) {
		if (midletPaused) {
			return;
		}

		long now = System.currentTimeMillis();
		frameDelta = (int) (now - lastFrameTime);
		// Average the frame time over the last ten frames.
		frameTimes[GameCanvas.frameTimeIndex++] = frameDelta;
		int averageDelta = 0;
		for (int i = 0; i < frameTimes.length; i++) {
			averageDelta += frameTimes[i];
		}
		// Rounded up, so that frames shorter than a millisecond still add up to the time that passed.
		averageDelta = (averageDelta + frameTimes.length - 1) / frameTimes.length;
		if (GameCanvas.frameTimeIndex >= frameTimes.length) {
			GameCanvas.frameTimeIndex = 0;
		}
		frameDelta = averageDelta;
		// An average of 142 ms or more is clamped, and lastFrameTime moves only 142 ms. For example,
		// at 200 ms the other 58 ms carries into the next frame's delta instead of being lost.
		if (frameDelta < 142) {
			lastFrameTime = now;
		} else {
			frameDelta = 142;
			lastFrameTime += 142;
		}

		// Last frame's values are latched before newPresses and newReleases are cleared for this frame.
		keysPressed = newPresses;
		keysHeld = keysDown;
		newPresses = 0;
		newReleases = 0;
		// Each sequence entry is a bit index, so values must be 0..31. A sequence advances only
		// while the matching flag is set, and any other active key restarts it. Finishing a
		// sequence toggles cheatActive[i] for the handlers below.
		for (int i = 0; i < 15; i++) {
			if (cheatCodes[i] != null) {
				int keyBit = 1 << cheatCodes[i][cheatProgress[i]];
				if (isKeyPressed(keyBit)) {
					cheatProgress[i]++;
					if (cheatProgress[i] >= cheatCodes[i].length) {
						cheatActive[i] = !cheatActive[i];
						cheatProgress[i] = 0;
					}
				} else if (anyKeyPressed()) {
					cheatProgress[i] = 0;
				}
			}
		}
		if (cheatActive[0]) {
			skipCheatOn = !skipCheatOn;
			cheatActive[0] = false;
		}
		if (cheatActive[1]) {
			clearSaveData();
			saveRecordStore();
			GameCanvas.gameThread = null;
		}
		if (cheatActive[2]) {
			if ((stateStack[stateTop] & Integer.MAX_VALUE) == 17) {
				SoundManager.playIndexed(78);
				confirmChoice(true, 520);
			}
			cheatActive[2] = false;
		}
		if (cheatActive[3]) {
			if (currentLocation == 1) {
				for (int i = 0; i < locationRecords.length / 12; i++) {
					locationRecords[i * 12] = 2;
				}
				for (int i = 0; i < hotspots.length; i++) {
					setSlotState(loadedLocation, hotspots[i].slot, 6, (short) hotspots[i].attributes[1], true);
				}
				selectFirstTarget();
			}
			cheatActive[3] = false;
		}
		if (cheatActive[4]) {
			if (inMainMenu) {
				gameFlags |= 32;
			}
			cheatActive[4] = false;
		}
		if (cheatActive[5]) {
			for (int i = 0; i < toolEntries.length / 6; i++) {
				setSlotValue(i * 6, 1);
			}
			buildIndexList();
			cheatActive[5] = false;
			writeSection(7);
		}
		if (cheatActive[6]) {
			for (int i = 2; i < itemEntries.length / 3; i++) {
				int j = i * 3;
				short flags = itemEntries[j];
				// Entries 4..85 are touched only when low-byte bits 4 and 2 are both clear. The
				// 0xf00 field 1024 is kept with 4 added; anything else becomes 516 (0x204). Either
				// way bit 4 ends up set.
				if (i > 3 && i < 86
						&& ((flags & 0xff) & 4) != 4
						&& ((flags & 0xff) & 2) != 2) {
					if ((flags & 0xf00) != 1024) {
						itemEntries[j] = 516;
					} else {
						itemEntries[j] = (short) ((flags & 0xf00) | 4);
					}
				}
			}
			cheatActive[6] = false;
			writeSection(8);
			writeSection(9);
		}
		if (cheatActive[7]) {
			for (int i = 2; i < itemEntries.length / 3; i++) {
				int slot = i * 3;
				if (i > 86 && i < 91) {
					itemEntries[slot] = 4;
				}
			}
			scoreDialogCheat = true;
			cheatActive[7] = false;
			writeSection(8);
			writeSection(9);
		}
		if (cheatActive[8]) {
			for (int i = 0; i < itemEntries.length / 3; i++) {
				int tableIndex;
				// Arithmetic shift of a short gives -1 for any value -256..-1, and those rows have
				// no table.
				if ((tableIndex = itemEntries[i * 3 + 1] >> 8) != -1) {
					for (short entry = 8; entry < itemTable[tableIndex].length / 2; entry++) {
						int entryOffset = entry << 1;
						// Entries from 8 on are two shorts each. Only the low byte of the first is
						// replaced by 1; the upper bits stay.
						itemTable[tableIndex][entryOffset] &= -256;
						itemTable[tableIndex][entryOffset] |= 1;
					}
				}
			}
			cheatActive[8] = false;
			writeSection(8);
			writeSection(9);
		}
		if (cheatActive[9]) {
			checkConditions(triggerConditions, -1L, -1);
			cheatActive[9] = false;
		}
		if (cheatActive[10]) {
			saveSlot = 2;
			loadRecordStore();
			readAllSections();
			saveSlot = -1;
			saveRecordStore();
			cheatActive[10] = false;
		}
		if (cheatActive[11]) {
			saveSlot = 3;
			loadRecordStore();
			readAllSections();
			saveSlot = -1;
			saveRecordStore();
			cheatActive[11] = false;
		}
		if (cheatActive[12]) {
			saveSlot = 4;
			loadRecordStore();
			readAllSections();
			saveSlot = -1;
			saveRecordStore();
			cheatActive[12] = false;
		}
		if (cheatActive[13]) {
			recordMode = true;
			cheatActive[13] = false;
		}
		if (GameState.pending) {
			if (cheatActive[14]) {
				openDialog(24, 0, false);
				cheatActive[14] = false;
			}
		}

		// Kept in a static field so helpers such as drawBottomPanel draw to this frame's Graphics.
		// It must be set before updateState runs.
		GameCanvas.screenGraphics = screenGraphics;
		updateState(stateTop, 2);
		updateState(stateTop, 3);

		// Blinking "Rec" marker.
		if (recordMode) {
			// Shows for roughly the second half of every 2000 ms of lastFrameTime, so the marker
			// blinks about once a second.
			if (lastFrameTime % 2000L > 1000L) {
				screenGraphics.setClip(0, 0, 128, 160);
				screenGraphics.setColor(16711680);
				screenGraphics.fillArc(127 >> 1, 1, 2, 2, 0, 360);
				screenGraphics.drawString("Rec", 64, 6, Graphics.HCENTER | Graphics.BASELINE);
			}
		}
		paintCount++;
	}

	private static void drawBottomPanel() {
		if (isMessageActive()) {
			return;
		}
		drawGraphics.setClip(0, 147, 128, 160 - 147);
		drawGraphics.setColor(0);
		drawGraphics.fillRect(0, 147, 128, 13);
		setTextShadow(fonts[0], 0);
		screenGraphics.setClip(0, 145, 128, 160 - 145);
		if (leftSoftKeyLabel != null) {
			fonts[0].setPalette(softKeyPalette);
			fonts[0].drawText(screenGraphics, leftSoftKeyLabel, 1, 160 - 1, Graphics.BOTTOM | Graphics.LEFT);
		}
		if (rightSoftKeyLabel != null) {
			fonts[0].setPalette(softKeyPalette);
			fonts[0].drawText(screenGraphics, rightSoftKeyLabel, 127, 160 - 1, Graphics.BOTTOM | Graphics.RIGHT);
		}
		bottomPanelDirty = false;
	}

	private static void setSoftKeyLabels(int rightLabelId, int leftLabelId) {
		// Only the low 16 bits are compared, so 65535 also means no chunk.
		byte[] rightLabel = (short) rightLabelId != -1 ? getChunk((short) rightLabelId) : null;
		byte[] leftLabel = (short) leftLabelId != -1 ? getChunk((short) leftLabelId) : null;

		if (leftSoftKeyLabel != leftLabel || rightSoftKeyLabel != rightLabel) {
			bottomPanelDirty = true;
		}
		leftSoftKeyLabel = leftLabel;
		rightSoftKeyLabel = rightLabel;
	}

	// Unsigned 16-bit little-endian value.
	private static int readShortLE(byte[] buffer, int index) {
		return (buffer[index] & 0xFF) + ((buffer[index + 1] & 0xFF) << 8);
	}

	private static int readIntBE(byte[] buffer, int index) {
		return ((buffer[index] & 0xFF) << 24) + ((buffer[index + 1] & 0xFF) << 16) + ((buffer[index + 2] & 0xFF) << 8) + ((buffer[index + 3]) & 0xFF);
	}

	// 32-bit little-endian value.
	private static int readIntLE(byte[] buffer, int index) {
		return ((buffer[index + 3] & 0xFF) << 24) + ((buffer[index + 2] & 0xFF) << 16) + ((buffer[index + 1] & 0xFF) << 8) + ((buffer[index]) & 0xFF);
	}

	/**
	 * Big-endian, the reverse byte order of writeShort. Returns the index after the last byte.
	 */
	private static int writeInt(byte[] buffer, int index, int value) {
		buffer[index++] = (byte) (value >>> 24);
		buffer[index++] = (byte) (value >> 16);
		buffer[index++] = (byte) (value >> 8);
		buffer[index++] = (byte) (value);
		return index;
	}

	/**
	 * Low byte first, matching readShortLE. For example, 0x1234 is stored as 0x34, 0x12.
	 */
	private static int writeShort(byte[] buffer, int index, int value) {
		buffer[index++] = (byte) value;
		buffer[index++] = (byte) (value >> 8);
		return index;
	}

	private static short[] readShortArray(DataInputStream stream, int length) {
		try {
			// The count read is multiplied by length. If the stream ends early, the rest of the
			// array stays zero; if the count can't be read, the result is null.
			short[] array = new short[stream.readInt() * length];
			try {
				for (int i = 0; i < array.length; i++) {
					array[0 + i] = stream.readShort();
				}
			} catch (Exception _ex) {
			}
			return array;
		} catch (Exception _ex) {
			return null;
		}
	}

	private static int[] readIntArray(DataInputStream stream, int length) {
		try {
			int[] array = new int[stream.readInt()];
			try {
				for (int i = 0; i < array.length; i++) {
					array[0 + i] = stream.readInt();
				}
			} catch (Exception _ex) {
			}
			return array;
		} catch (Exception _ex) {
			return null;
		}
	}

	private static byte[] readByteArray(DataInputStream stream, int length) {
		try {
			// Any read error, or a negative count, gives null rather than a partial array.
			byte[] array = new byte[stream.readInt()];
			for (int i = 0; i < array.length; i++) {
				array[i] = stream.readByte();
			}
			return array;
		} catch (Exception _ex) {
			return null;
		}
	}

	/**
	 * stateTop of -1 means an empty stack. A set high bit on the old top is cleared, with
	 * updateState(…, 4), before the new state is entered. stateArgPos is saved so popTop can restore
	 * it.
	 */
	private static void pushState(int state) {
		if (stateTop >= 0) {
			if ((stateStack[stateTop] & Integer.MIN_VALUE) != 0) {
				stateStack[stateTop] &= Integer.MAX_VALUE;
				updateState(stateTop, 4);
			}
		}
		stateStack[++stateTop] = state;
		stateArgStarts[stateTop + 1] = stateArgPos;
		updateState(stateTop, 0);
	}

	private static void popTop() {
		if ((stateStack[stateTop] & Integer.MIN_VALUE) != 0) {
			stateStack[stateTop] &= Integer.MAX_VALUE;
			updateState(stateTop, 4);
		}
		updateState(stateTop, 1);
		// Marks the slot empty and drops the level before restoring stateArgPos saved at push time.
		stateStack[stateTop--] = -1;
		stateArgPos = stateArgStarts[stateTop + 1];
	}

	/**
	 * Without force, only the top is replaced. With force, the whole stack is emptied first.
	 */
	private static void enterState(int state, boolean force) {
		if (stateTop >= 0) {
			popTop();
		}
		if (force) {
			while (stateTop >= 0) {
				popTop();
			}
		}
		pushState(state);
	}

	public static final void popToState(int state) {
		// Never pops level 0. If the state is absent, the stack is left with just the bottom
		// entry.
		while (stateTop > 0 && (stateStack[stateTop] & Integer.MAX_VALUE) != state) {
			popTop();
		}
	}

	/**
	 * Requires a non-empty stack; the high-bit marker is masked off.
	 */
	private static int currentState() {
		return stateStack[stateTop] & Integer.MAX_VALUE;
	}

    /**
     * Runs one phase of one script step. type is the step kind; the same numbers appear in the low
     * 31 bits of stateStack, which several branches test against their own case number. val is the
     * step index. ev selects the phase: 0 reads the step's record from stateArgs at stateArgStarts and
     * sets it up, 1 tears it down, 2 runs one frame of logic, 3 draws, 5 turns the step's sprites
     * and input on, and 4 turns them off again. In every phase, bit 0 of dirtyFlags asks the draw
     * phase for a full redraw. A animationIds entry of -1 means no animation, and release() always
     * returns the value to store back. Types without a case are ignored.
     */
    private static void dispatchEvent(int state, int screen, int phase) {
        switch (state) {
            case 0: {
                if (phase == 2) {
                    if (portraitSlidePhase == 0) {
                        advanceTicks();
                        if (interrogationDialog) {
                            if (!canAdvance() && dialogTextComplete) {
                                // This bit test on the current actor's attributes[6] recurs throughout
                                // the partner handling. Every occurrence must stay in step, or the
                                // menu state and the enabled buttons will disagree.
                                if (((short) interrogationTopics[listedTopics[topicChoice]].attributes[6] & 2) == 0) {
                                    isMenuOpen = true;
                                    setObjectField(1, 8, 7, 4100);
                                    enableSideMenus();
                                }
                            }
                            // Rewrites the next step's record in place as int 2, int 0, int -1 and
                            // the byte 1, in that order, before switching to redraw mode 4. The
                            // reader of that record expects exactly this layout and writeInt's
                            // byte order, and stateTop + 1 must be a valid step.
                            if (evidenceRequested) {
                                evidenceRequested = false;
                                stateArgPos = stateArgStarts[stateTop + 1];
                                writeInt(stateArgs, stateArgPos, 2);
                                stateArgPos += 4;
                                writeInt(stateArgs, stateArgPos, 0);
                                stateArgPos += 4;
                                writeInt(stateArgs, stateArgPos, -1);
                                stateArgPos += 4;
                                stateArgs[stateArgPos++] = 1;
                                pushState(4);
                                interrogationMode = 4;
                            } else if (isMenuOpen) {
                                if (((short) interrogationTopics[listedTopics[topicChoice]].attributes[6] & 2) == 0 && isKeyPressed(65536)) {
                                    if (isScriptWaiting()) {
                                        addEvent(13);
                                    }
                                    popTop();
                                    if (topicCount > 1) {
                                        if (questionCount <= 1) {
                                            interrogationMode = 1;
                                        } else {
                                            interrogationMode = 2;
                                        }
                                    } else {
                                        interrogationMode = 0;
                                        popTop();
                                        if (missingNodeId >= 0) {
                                            startScript(missingNodeId);
                                        }
                                    }
                                }
                            }
                        }
                        // && binds tighter than ||, so advancing needs dialogTextComplete, or a blocked
                        // required event, or skipCheatOn, on top of the confirm key.
                        if (isKeyPressed(262176) && (dialogTextComplete || currentScript != -1 && isCellMarked(currentLocation, currentScript) || skipCheatOn)) {
                            if (!isMenuOpen && advanceSegment()) {
                                refreshDialogueText(true);
                            } else if (!interrogationDialog) {
                                if (isScriptWaiting()) {
                                    addEvent(13);
                                }
                                popTop();
                            } else if (((short) interrogationTopics[listedTopics[topicChoice]].attributes[6] & 2) != 0) {
                                if (isScriptWaiting()) {
                                    addEvent(13);
                                }
                                popTop();
                                // Column 4 exists only in rows of length 5 or more. It holds the
                                // index of another row in nodeTable, whose column 0 is the
                                // entity selected next.
                                short nodeId = (short) interrogationTopics[listedTopics[topicChoice]].attributes[1];
                                int row = findRecordIndex(nodeTable, nodeId);
                                if (nodeTable[row].length - 1 >= 4) {
                                    short nextRow = nodeTable[row][4];
                                    startScript(nodeTable[nextRow][0]);
                                }
                                interrogationMode = 1;
                            }
                        } else if (isKeyPressed(2064) && hasPendingSegment() && dialogTextComplete) {
                            if (textProgress != 0) {
                                // Paging back uses the line count one entry below the current one,
                                // never below index 0.
                                int prevPage = textPageIndex > 0 ? textPageIndex - 1 : 0;
                                textProgress -= textPageLines[prevPage];
                            } else if (canContinue()) {
                                textProgress = 0;
                                historyPos++;
                            }
                            refreshDialogueText(true);
                        } else if (isKeyPressed(8256) && dialogTextComplete && advanceSegment()) {
                            refreshDialogueText(true);
                        }
                        if (interrogationDialog) {
                            if (((short) interrogationTopics[listedTopics[topicChoice]].attributes[6] & 2) == 0 && isMenuOpen) {
                                toggleObjectFlag(4, 0, true);
                                setObjectField(1, 8, 7, 4100);
                                enableSideMenus();
                                if (isCameraSettled() && dialogTextComplete) {
                                    if (isKeyPressed(4352)) {
                                        if (selectNextItem(1)) {
                                            loadObjectBounds(4, 0);
                                            addWindowFlags(4, 4);
                                        }
                                    } else if (isKeyPressed(1028)) {
                                        if (selectPreviousItem(1)) {
                                            loadObjectBounds(4, 0);
                                            addWindowFlags(4, 4);
                                        }
                                    } else {
                                        int command;
                                        if (isKeyPressed(262176) && (command = findCommand(14)) != -1) {
                                            setAnimationFlag(animationIds[20], false);
                                            setAnimationFlag(animationIds[21], false);
                                            toggleObjectFlag(statePages[stateTop], 1, false);
                                            // The command key packs the table row into the high 16
                                            // bits and command * 4 into the low 16. The shift
                                            // binds tighter than &, and & tighter than |. Command
                                            // 3 gives 0xe000c, so its two arguments are
                                            // commandTable[14][14] and commandTable[14][15]. The
                                            // row 14 here has to match the findCommand(14) call
                                            // just above.
                                            int key = 0xe0000 | command << 2 & 0xffff;
                                            handleCommand(commandTable[key >> 16][(key & 0xffff) + 2], commandTable[key >> 16][(key & 0xffff) + 3]);
                                        }
                                    }
                                }
                            } else {
                                toggleObjectFlag(4, 0, false);
                                setAnimationFlag(animationIds[20], false);
                                setAnimationFlag(animationIds[21], false);
                            }
                            if (presentedEvidence >= 0) {
                                if (isScriptWaiting()) {
                                    addEvent(13);
                                }
                                popTop();
                            }
                        }
                        dirtyFlags |= 1;
                        advanceScripts(frameDelta);
                        handleMenuKeys();
                        if (animationIds[8] != -1) {
                            // Portrait animations run only while the current step's type, in the
                            // low 31 bits of stateStack, is still 0.
                            setAnimationFlag(animationIds[8], (stateStack[stateTop] & Integer.MAX_VALUE) == 0);
                        }
                        if (animationIds[9] != -1) {
                            setAnimationFlag(animationIds[9], (stateStack[stateTop] & Integer.MAX_VALUE) == 0);
                        }
                        if (portraitSprites[0] != null && animationIds[8] == -1) {
                            if (portraitSprites[1] != null && animationIds[9] == -1) {
                                int ax = 128 - getLevelOffset(portraitCharacters[1], portraitAnims[1]);
                                // The y position anchors each portrait's base to the bottom of the
                                // view, whatever its height.
                                int ay = viewY + viewHeight - (getLevelValue(portraitCharacters[1], portraitAnims[1]) - 1);
                                // alignMode 16 swaps the sides: the second portrait is placed at
                                // the left edge and the first at the right.
                                if (alignMode == 16) {
                                    ax = 0 + getLevelOffset(portraitCharacters[1], portraitAnims[1]);
                                }
                                portraitPositions[1][0] = ax;
                                portraitPositions[1][1] = ay;
                                animationIds[9] = release(animationIds[9]);
                                animationIds[9] = addAnimation(portraitSprites[1], portraitSprites[1].paletteCount - 1, ax, ay + 1, portraitAnims[1] >= 0 ? portraitAnims[1] : 0, 5, 3, false, false, -1, -1, 0, alignMode == 16 ? 1 : 0, 4);
                                setAnimTarget(animationIds[9], 0, -1);
                                appliedAnimTargets[animationIds[9]] = -2;
                            }
                            int ax = 0 + getLevelOffset(portraitCharacters[0], portraitAnims[0]);
                            int ay = viewY + viewHeight - (getLevelValue(portraitCharacters[0], portraitAnims[0]) - 1);
                            if (alignMode == 16) {
                                ax = 128 - getLevelOffset(portraitCharacters[0], portraitAnims[0]);
                            } else if (alignMode == 32) {
                                // The subtraction binds before >> 1, so this is (128 - offset) /
                                // 2. An offset of 40 gives 44, which places the first portrait in
                                // the left half.
                                ax = 128 - getLevelOffset(portraitCharacters[0], portraitAnims[0]) >> 1;
                            }
                            portraitPositions[0][0] = ax;
                            portraitPositions[0][1] = ay;
                            animationIds[8] = release(animationIds[8]);
                            // The first portrait shows its last frame only when a second portrait
                            // exists; alone, it uses frame 0.
                            animationIds[8] = addAnimation(portraitSprites[0], portraitSprites[1] != null ? portraitSprites[0].paletteCount - 1 : 0, ax, ay + 1, 0, 5, 3, false, false, -1, -1, 0, alignMode == 0 ? 1 : 0, 4);
                            setAnimTarget(animationIds[8], 0, -1);
                            appliedAnimTargets[animationIds[8]] = -2;
                            prevSpeakerAlign = speakerAlign;
                            speakerAlign = alignMode;
                            // slide the two portraits when the speaker changes
                            if ((dialogJustEntered || speakerAlign != prevSpeakerAlign) && portraitSprites[1] != null) {
                                portraitSlideStarts[0][0] = portraitPositions[0][0] + (speakerAlign == 0 ? -20 : 20);
                                portraitSlideStarts[1][0] = portraitPositions[1][0];
                                portraitSlideEnds[0][0] = portraitPositions[0][0];
                                portraitSlideEnds[1][0] = portraitPositions[1][0] + (speakerAlign == 0 ? 20 : -20);
                                portraitSlideStarts[0][1] = portraitPositions[0][1];
                                portraitSlideStarts[1][1] = portraitPositions[1][1];
                                portraitSlideEnds[0][1] = portraitPositions[0][1];
                                portraitSlideEnds[1][1] = portraitPositions[1][1];
                                portraitFadeStarts[0] = 64;
                                portraitFadeStarts[1] = 255;
                                portraitFadeEnds[0] = 255;
                                portraitFadeEnds[1] = 64;
                                // On entry with an unchanged speaker there is nothing to slide.
                                // Copying the end state into the start state and setting portraitSlideMs
                                // above 100 places both portraits at rest at once. portraitSlidePhase stays
                                // 0, so the transition phase never runs.
                                if (dialogJustEntered && speakerAlign == prevSpeakerAlign) {
                                    portraitSlideMs = 101;
                                    for (int i = 0; i < portraitSlideStarts.length; ++i) {
                                        for (int j = 0; j < portraitSlideStarts[i].length; ++j) {
                                            portraitSlideStarts[i][j] = portraitSlideEnds[i][j];
                                        }
                                        portraitFadeStarts[i] = portraitFadeEnds[i];
                                    }
                                } else {
                                    portraitSlidePhase = 1;
                                    portraitSlideMs = 0;
                                }
                                for (int i = 0; i < portraitSlideStarts.length; ++i) {
                                    for (int j = 0; j < portraitSlideStarts[i].length; ++j) {
                                        portraitPositions[i][j] = portraitSlideStarts[i][j];
                                    }
                                    portraitFadeLevels[i] = portraitFadeStarts[i];
                                }
                                setAnimTarget(animationIds[8], 255 - portraitFadeLevels[0], -1);
                                setAnimTarget(animationIds[9], 255 - portraitFadeLevels[1], -1);
                                appliedAnimTargets[animationIds[8]] = -2;
                                appliedAnimTargets[animationIds[9]] = -2;
                                dirtyFlags |= 1;
                            }
                        }
                        dialogJustEntered = false;
                    } else if (portraitSlidePhase == 1) {
                        // portraitSlideMs is a millisecond counter over 0..100. It is clamped to 100 on
                        // the last pass so the interpolation lands exactly on the end values, and
                        // the first portrait is then set back to its portraitAnims[0] sequence.
                        if (portraitSlideMs > 100) {
                            portraitSlideMs = 100;
                            portraitSlidePhase = 0;
                            setAnimSequence(animationIds[8], portraitAnims[0] >= 0 ? portraitAnims[0] : 0, 0);
                        }
                        for (int i = 0; i < portraitSlideEnds.length; ++i) {
                            for (int j = 0; j < portraitSlideEnds[i].length; ++j) {
                                // Linear interpolation over 100 ms: a start of 40, an end of 60
                                // and a portraitSlideMs of 50 give 50. The fade values use the same rule.
                                int posDelta = portraitSlideEnds[i][j] - portraitSlideStarts[i][j];
                                int posStep = posDelta * portraitSlideMs / 100;
                                portraitPositions[i][j] = portraitSlideStarts[i][j] + posStep;
                            }
                            int fadeDelta = portraitFadeEnds[i] - portraitFadeStarts[i];
                            int fadeStep = fadeDelta * portraitSlideMs / 100;
                            portraitFadeLevels[i] = portraitFadeStarts[i] + fadeStep;
                        }
                        setAnimTarget(animationIds[8], 255 - portraitFadeLevels[0], -1);
                        setAnimTarget(animationIds[9], 255 - portraitFadeLevels[1], -1);
                        appliedAnimTargets[animationIds[8]] = -2;
                        appliedAnimTargets[animationIds[9]] = -2;
                        dirtyFlags |= 1;
                        portraitSlideMs += frameDelta;
                    }
                } else if (phase == 3) {
                    addEvent(20);
                    if ((dirtyFlags & 1) == 1) {
                        if (animationIds[8] != -1) {
                            setPosition(animationIds[8], portraitPositions[0][0], portraitPositions[0][1]);
                        }
                        if (animationIds[9] != -1) {
                            setPosition(animationIds[9], portraitPositions[1][0], portraitPositions[1][1]);
                        }
                        paintStateBelow(screen, 1);
                        setClipMode(drawGraphics, 0);
                        // The tail point is moved with the camera only when both coordinates are
                        // set, so -1 keeps meaning no tail.
                        drawPanel(2 + panelShakeX, panelY + panelShakeY, 124, 31, panelTailX + (panelTailX != -1 && panelTailY != -1 ? panelShakeX : 0), panelTailY + (panelTailX != -1 && panelTailY != -1 ? panelShakeY : 0), alignMode == 0, 0, -2236963);
                        setPosition(animationIds[24], 2 + panelShakeX + 7, panelY + panelShakeY + 15);
                        setPosition(animationIds[25], 2 + panelShakeX + 124 - 7, panelY + panelShakeY + 15);
                    }
                    setClipMode(drawGraphics, 0);
                    int textX = 2 + panelShakeX;
                    int textY = panelY + panelShakeY;
                    byte pageLines = textPageLines[textPageIndex];
                    boolean finished;
                    if (messageId < 0) {
                        finished = true;
                    } else {
                        setTextStyle(fonts[0], 0);
                        setTextShadow(fonts[0], 0);
                        byte[] message;
                        int ticks = clampTicks((message = getChunk(messageId)).length);
                        setRevealRange(dialogRevealStart, ticks);
                        textY += 15;
                        drawWrappedText(fonts[0], drawGraphics, message, textX + 18, textY, 6, textProgress, pageLines, 3);
                        // The text counts as finished once drawnCharCount reaches a non-zero shownCharCount.
                        // A negative messageId counts as finished at once. dialogTextComplete takes this
                        // result and gates advancing in the update phase.
                        if (shownCharCount != 0 && drawnCharCount != 0 && drawnCharCount >= shownCharCount) {
                            tickState = -1;
                            finished = true;
                        } else {
                            finished = false;
                        }
                    }
                    dialogTextComplete = finished;
                    if (interrogationDialog && isMenuOpen) {
                        if (((short) interrogationTopics[listedTopics[topicChoice]].attributes[6] & 2) == 0) {
                            addEvent(277);
                        }
                    }
                    // The continue arrow sits 9 units in from the panel's right edge and 9 above
                    // its bottom. The panel is 124 by 31, starting 2 units from the left.
                    int y = panelY + panelShakeY + 31 - 7 - 2;
                    int x = 2 + panelShakeX + 124 - 9;
                    // Arrow lifecycle: it is created once the text is finished and no advance is
                    // pending, kept in place while no advance is possible, and released as soon as
                    // one is.
                    if (!canAdvance() && animationIds[0] == -1 && !isMenuOpen && dialogTextComplete) {
                        animationIds[0] = release(animationIds[0]);
                        animationIds[0] = addAnimation(uiSprites[2], 0, x, y, 10, 5, 2, false, false, -1, -1, 0, 0, 2);
                    } else if (!canAdvance() && animationIds[0] != -1) {
                        setPosition(animationIds[0], x, y);
                    } else if (canAdvance() && animationIds[0] != -1) {
                        animationIds[0] = release(animationIds[0]);
                    }
                    // Buttons 24 and 25 are updated only for steps whose high bit is set in
                    // stateStack.
                    if ((stateStack[screen] & Integer.MIN_VALUE) == 0) {
                        break;
                    }
                    if (animationIds[25] != -1) {
                        if (dialogTextComplete && !isAnimShown(animationIds[25])) {
                            setAnimationFlag(animationIds[25], true);
                        } else if (!dialogTextComplete) {
                            setAnimationFlag(animationIds[25], false);
                        }
                    }
                    if (animationIds[24] == -1) {
                        break;
                    }
                    if (!dialogTextComplete || isAnimShown(animationIds[24])) {
                        if (!dialogTextComplete) {
                            setAnimationFlag(animationIds[24], false);
                        }
                        break;
                    }
                    setAnimationFlag(animationIds[24], true);
                } else if (phase == 0) {
                    if (currentLocation == 3) {
                        setLabelText(-1, 0);
                    }
                    // The dialog record holds five ints in this order: dialog id, layout flags,
                    // first portrait entity, its depth (negatives become 0), and second portrait
                    // entity. Further fields are not read here. The second portrait's depth
                    // is always 0.
                    stateArgPos = stateArgStarts[stateTop];
                    int dialogId = readIntBE(stateArgs, stateArgPos);
                    stateArgPos += 4;
                    int layout = readIntBE(stateArgs, stateArgPos);
                    stateArgPos += 4;
                    portraitCharacters[0] = readIntBE(stateArgs, stateArgPos);
                    stateArgPos += 4;
                    portraitAnims[0] = readIntBE(stateArgs, stateArgPos);
                    stateArgPos += 4;
                    portraitAnims[0] = portraitAnims[0] < 0 ? 0 : portraitAnims[0];
                    portraitCharacters[1] = readIntBE(stateArgs, stateArgPos);
                    stateArgPos += 4;
                    portraitAnims[1] = 0;
                    resetSegments();
                    // Layout bits 4 to 7 give the alignment (0, 16 or 32), and bit 8 marks a
                    // partner dialog.
                    alignMode = layout & 0xf0;
                    interrogationDialog = (layout & 0x100) == 256;
                    portraitSprites[0] = null;
                    portraitSprites[1] = null;
                    animationIds[8] = -1;
                    animationIds[9] = -1;
                    animationIds[24] = -1;
                    animationIds[25] = -1;
                    // Every entered dialog is appended to the history, and the read position
                    // starts at its end.
                    dialogHistory[historyCount++] = (short) dialogId;
                    historyPos = historyCount;
                    if (interrogationDialog) {
                        isMenuOpen = false;
                        activeMenu = 0;
                        setStateWindow(4);
                        setAnimationFlag(animationIds[20], false);
                        setAnimationFlag(animationIds[21], false);
                        toggleObjectFlag(4, 1, true);
                        if (interrogationDialog) {
                            inputCooldownStart = System.currentTimeMillis();
                        }
                    }
                    if (portraitCharacters[0] != -1) {
                        // Column 0 of an entity row selects which pair of columns to read, and the
                        // image id sits at 3 + 2 * that value. A column 0 of 2 reads column 7.
                        portraitSprites[0] = getCachedImage(characterRecords[portraitCharacters[0]][3 + (characterRecords[portraitCharacters[0]][0] << 1)]);
                        if (portraitCharacters[1] != -1) {
                            portraitSprites[1] = getCachedImage(characterRecords[portraitCharacters[1]][3 + (characterRecords[portraitCharacters[1]][0] << 1)]);
                        }
                        // The tail x is half the 128-wide screen, halved again for alignment 32.
                        // It is -1 when there is no portrait.
                        panelTailX = 64;
                        if (alignMode == 32) {
                            panelTailX >>= 1;
                        } else if (alignMode == 16) {
                            panelTailX = 64;
                        }
                    } else {
                        panelTailX = -1;
                    }
                    panelTailY = 45;
                    // The 31-high panel ends at y 45, where the tail points.
                    panelY = 45 - 31;
                    applyStyleFlag(fonts[1], false);
                    applyStyleFlag(fonts[0], false);
                    applyStyleAlt(fonts[1], false);
                    applyStyleAlt(fonts[0], false);
                    pageStepCount = 0;
                    dialogJustEntered = true;
                    saveCharacterObjects(portraitCharacters[0], portraitSavedStates[0]);
                    saveCharacterObjects(portraitCharacters[1], portraitSavedStates[1]);
                } else if (phase == 1) {
                    restoreCharacterObjects(portraitCharacters[0], portraitSavedStates[0]);
                    restoreCharacterObjects(portraitCharacters[1], portraitSavedStates[1]);
                    if (animationIds[8] != -1) {
                        animationIds[8] = release(animationIds[8]);
                    }
                    if (animationIds[9] != -1) {
                        animationIds[9] = release(animationIds[9]);
                    }
                    releaseImage(portraitSprites[0]);
                    releaseImage(portraitSprites[1]);
                    portraitSprites[0] = null;
                    portraitAnims[0] = -1;
                    portraitCharacters[0] = -1;
                    portraitSprites[1] = null;
                    portraitAnims[1] = -1;
                    portraitCharacters[1] = -1;
                    isMenuOpen = false;
                    // A partner dialog stays flagged only while topicCount is above 1.
                    if (interrogationDialog && topicCount <= 1) {
                        interrogationDialog = false;
                    }
                    popDialogueHistory();
                    animationIds[24] = release(animationIds[24]);
                    animationIds[25] = release(animationIds[25]);
                    animationIds[0] = release(animationIds[0]);
                    gameCompleted = false;
                } else if (phase == 5) {
                    if (interrogationDialog) {
                        showLabelText(locationObject.extras[7]);
                        configureMenu(-1, 5, currentLocation != 1 ? locationObject.extras[8] : 0, locationObject.extras[9]);
                        buildMenu(14, 2560, 0);
                    }
                    setObjectField(1, 8, 7, -1);
                    // pageStepCount is reset on entry, so only the first resume after entering
                    // refreshes the menu with true.
                    refreshDialogueText(pageStepCount++ == 0);
                    disableTopMenus();
                    disableBottomMenus();
                    if (animationIds[8] != -1) {
                        setAnimationFlag(animationIds[8], true);
                    }
                    if (animationIds[9] != -1) {
                        setAnimationFlag(animationIds[9], true);
                    }
                    if (animationIds[25] != -1) {
                        setAnimationFlag(animationIds[25], true);
                    }
                    if (animationIds[24] != -1) {
                        setAnimationFlag(animationIds[24], true);
                    }
                    if (animationIds[0] != -1) {
                        setAnimationFlag(animationIds[0], true);
                    }
                    if (interrogationDialog && ((short) interrogationTopics[listedTopics[topicChoice]].attributes[6] & 2) == 0 && isMenuOpen) {
                        if (animationIds[20] != -1) {
                            setAnimationFlag(animationIds[20], true);
                        }
                        if (animationIds[21] != -1) {
                            setAnimationFlag(animationIds[21], true);
                        }
                    }
                } else if (phase == 4) {
                    if (animationIds[8] != -1) {
                        setAnimationFlag(animationIds[8], false);
                    }
                    if (animationIds[9] != -1) {
                        setAnimationFlag(animationIds[9], false);
                    }
                    if (animationIds[25] != -1) {
                        setAnimationFlag(animationIds[25], false);
                    }
                    if (animationIds[24] != -1) {
                        setAnimationFlag(animationIds[24], false);
                    }
                    if (animationIds[0] != -1) {
                        setAnimationFlag(animationIds[0], false);
                    }
                    if (interrogationDialog) {
                        toggleObjectFlag(4, 0, false);
                    }
                    if (animationIds[20] != -1) {
                        setAnimationFlag(animationIds[20], false);
                    }
                    if (animationIds[21] != -1) {
                        setAnimationFlag(animationIds[21], false);
                    }
                    disableSideMenus();
                }
                break;
            }
            case 1: {
                if (phase == 2) {
                    if (locationJustEntered) {
                        readSectionsForMode();
                        writeSectionsForMode();
                        saveRecordStore();
                        locationJustEntered = false;
                    }
                    updateCursor();
                    // cursorPixelX, cursorPixelY and cameraFixedX/Y are in 8.8 fixed point, while
                    // cameraCenterX/Y hold whole units. Compare and store each in its own scale. Mode
                    // 0 snaps to the cursor, and mode 1 never follows it.
                    int newTX = cursorPixelX[activeCursor] >> 8;
                    if (cameraCenterX[cameraIndex] != newTX) {
                        if (cameraFollowModes[cameraIndex] == 0) {
                            cameraCenterX[cameraIndex] = newTX;
                            cameraFixedX[cameraIndex] = cursorPixelX[activeCursor];
                        } else if (cameraFollowModes[cameraIndex] != 1) {
                            if (cameraFollowModes[cameraIndex] == 2) {
                                // Camera mode 2 eases toward the cursor at 24576 fixed-point units
                                // per second, which is 96 whole units per second after the >> 8. A
                                // 50 ms frame moves 1228, about 4.8 units. The step is clamped to
                                // ±distance, so the camera lands exactly on the target and never
                                // overshoots.
                                int speed = (int) (24576L * frameDelta / 1000L);
                                int target = newTX << 8;
                                int distance = Math.abs(target - cameraFixedX[cameraIndex]);
                                int step = clampValue(cameraFixedX[cameraIndex] < target ? speed : -speed, -distance, distance);
                                cameraFixedX[cameraIndex] += step;
                                cameraCenterX[cameraIndex] = cameraFixedX[cameraIndex] >> 8;
                                if (hoverIndex != -1) {
                                    focusSprite(hoverIndex);
                                }
                            } else if (cameraFollowModes[cameraIndex] == 3) {
                                // Mode 3 pads the offset by 31 (25 for Y) before comparing it with
                                // half the view. It scrolls by the look-ahead only when the
                                // look-ahead points the same way the cursor has moved.
                                int xDelta = newTX - cameraCenterX[cameraIndex];
                                int pX = lookAheadX >> 8;
                                if (xDelta < 0) {
                                    xDelta -= 31;
                                    if (xDelta < -(viewWidth >> 1) && pX < 0) {
                                        setCameraPosition(cameraCenterX[cameraIndex] + pX << 8, cameraCenterY[cameraIndex] << 8);
                                    }
                                } else {
                                    xDelta += 31;
                                    if (xDelta > viewWidth >> 1 && pX > 0) {
                                        setCameraPosition(cameraCenterX[cameraIndex] + pX << 8, cameraCenterY[cameraIndex] << 8);
                                    }
                                }
                            }
                        }
                    }
                    int playerTY = cursorPixelY[activeCursor] >> 8;
                    if (cameraCenterY[cameraIndex] != playerTY) {
                        if (cameraFollowModes[cameraIndex] == 0) {
                            cameraCenterY[cameraIndex] = playerTY;
                            cameraFixedY[cameraIndex] = cursorPixelY[activeCursor];
                        } else if (cameraFollowModes[cameraIndex] != 1) {
                            if (cameraFollowModes[cameraIndex] == 2) {
                                int speed = (int) (24576L * frameDelta / 1000L);
                                int target = playerTY << 8;
                                int distance = Math.abs(target - cameraFixedY[cameraIndex]);
                                int step = clampValue(cameraFixedY[cameraIndex] < target ? speed : -speed, -distance, distance);
                                cameraFixedY[cameraIndex] += step;
                                cameraCenterY[cameraIndex] = cameraFixedY[cameraIndex] >> 8;
                                if (hoverIndex != -1) {
                                    focusSprite(hoverIndex);
                                }
                            } else if (cameraFollowModes[cameraIndex] == 3) {
                                int yDelta = playerTY - cameraCenterY[cameraIndex];
                                int pY = lookAheadY >> 8;
                                if (yDelta < 0) {
                                    yDelta -= 25;
                                    if (yDelta < -(viewHeight >> 1) && pY < 0) {
                                        setCameraPosition(cameraCenterX[cameraIndex] << 8, cameraCenterY[cameraIndex] + pY << 8);
                                    }
                                } else {
                                    yDelta += 25;
                                    if (yDelta > viewHeight >> 1 && pY > 0) {
                                        setCameraPosition(cameraCenterX[cameraIndex] << 8, cameraCenterY[cameraIndex] + pY << 8);
                                    }
                                }
                            }
                        }
                    }
                    // A right bound that overshoots 128, the screen width used by the full-screen
                    // clips, by fewer than 12 units is snapped back to 128.
                    if (cameraBoundRight[cameraIndex] > 128 && cameraBoundRight[cameraIndex] - 128 < 12) {
                        cameraBoundRight[cameraIndex] = 128;
                    }
                    // The limits are inset by half the sprite size, so the camera centre stops
                    // where the sprite's edge meets the bound. A 0..256 bound with a 128-wide
                    // sprite lets the centre move over 64..192 only. The target is clamped before
                    // setCameraPosition, so every camera mode obeys the bounds.
                    int lft = cameraBoundLeft[cameraIndex] + (cameraWidth[cameraIndex] >> 1);
                    int rgt = cameraBoundRight[cameraIndex] - (cameraWidth[cameraIndex] >> 1);
                    int tp = cameraBoundTop[cameraIndex] + (cameraHeight[cameraIndex] >> 1);
                    int btm = cameraBoundBottom[cameraIndex] - (cameraHeight[cameraIndex] >> 1);
                    cameraFixedX[cameraIndex] = clampValue(cameraFixedX[cameraIndex], lft << 8, rgt << 8);
                    cameraFixedY[cameraIndex] = clampValue(cameraFixedY[cameraIndex], tp << 8, btm << 8);
                    setCameraPosition(cameraFixedX[cameraIndex], cameraFixedY[cameraIndex]);
                    // Selection, sprites and scripts advance only after the camera has been
                    // clamped and placed, so they see this frame's view.
                    updateSelection();
                    updateHoverFocus();
                    advanceScripts(frameDelta);
                    // Input is handled on the confirm key only when the stack slot is absent or
                    // its high state is neither 512 nor 1024, and, in mode 1, only when there is
                    // no saved data.
                    if ((!hasValidStackSlot() || getCursorStyle() != 512 && getCursorStyle() != 1024) && (currentLocation != 1 || !hasSavedData()) && isKeyPressed(262176)) {
                        handleInput();
                    }
                    handleMenuKeys();
                    if (currentLocation == 1 && !hasActiveTasks()) {
                        advanceTicks();
                    }
                } else if (phase == 3) {
                    drawOverlay(drawGraphics);
                    if (caseStats[25] != 2 && (gameFlags & 8) == 8) {
                        drawHud();
                    }
                    if (textBubbleShown) {
                        int tW = fonts[0].measureText(getChunk(textBubble[2]), -1, -1, false, false) + 8 + 8;
                        // The bubble is tW wide including 16 units of padding. Its centre is
                        // pulled back so the right edge stays within 128; a centre below 0 is
                        // moved to tW / 2, which puts the left edge at 0.
                        if (textBubble[0] + (tW >> 1) > 128) {
                            textBubble[0] = (short) (128 - (tW >> 1));
                        } else if (textBubble[0] < 0) {
                            textBubble[0] = (short) (tW >> 1);
                        }
                        drawPanel(textBubble[0] - (tW >> 1), textBubble[1] - 9, tW, 18, -1, -1, false, 0, -2236963);
                        drawResource(textBubble[2], textBubble[0] - (tW >> 1), textBubble[1] - 9, tW, 18, 2560, false);
                    }
                    addWindowFlags(8, 1);
                    drawGroup(drawGraphics, 3, true);
                    if (currentLocation == 1 && terminalType != 5) {
                        addEvent(20);
                    } else {
                        drawOverlays();
                    }
                    if (!scriptHasControl && bannerCountText != null && hasCursorFlags(1, 15) && nestedPaintDepth == 0) {
                        int id;
                        if (currentLocation == 3 && (id = getEntityIconIndex(bannerEntity)) != -1) {
                            bannerCountText = "" + countItems(2, 516, id);
                        }
                        bannerBlinkMs += frameDelta;
                        int iconIndex;
                        // While the countdown item's count is 0 or less, the timer is held at 0,
                        // which keeps the icon shown without blinking.
                        if ((iconIndex = getEntityIconIndex(bannerEntity)) != -1 && countItems(2, 516, iconIndex) <= 0) {
                            bannerBlinkMs = 0;
                        }
                        computeEntityBounds(bannerEntity);
                        measureFrame(uiSprites[5], -1, 48);
                        int iW = boundsRect[2];
                        byte[] countBytes = bannerCountText.getBytes();
                        int textW = fonts[0].measureSpan(countBytes, 0, countBytes.length - 1);
                        int labelW = 0;
                        if (getEntityTextId(bannerEntity) != -1) {
                            byte[] label = getChunk(getEntityTextId(bannerEntity));
                            labelW = 0 + fonts[0].measureSpan(label, 0, label.length - 1);
                        }
                        computeEntityBounds(bannerEntity);
                        // The banner holds the label, the value text and the icon, plus 22 units
                        // of padding. It is centred on the measured frame and clamped to stay 1
                        // unit inside the view on both sides.
                        int tW = labelW + textW + iW + 18 + 4;
                        int bannerX = clampValue(boundsRect[0] + (boundsRect[2] >> 1) - (tW >> 1), 1, viewWidth - tW - 1);
                        // The banner is 15 high and sits 4 units above the measured frame.
                        int bannerY = boundsRect[1] - 15 - 4;
                        screenGraphics.setClip(0, 0, 128, 160);
                        drawPanel(bannerX, bannerY, tW, 15, -1, -1, false, 0, -2236963);
                        if (getEntityTextId(bannerEntity) != -1) {
                            drawTextBlock(getChunk(getEntityTextId(bannerEntity)), bannerX + 6, bannerY, tW, 15, 2048, 0, false);
                        }
                        // blink the icon: visible for 500 ms, hidden until 750 ms
                        if (bannerBlinkMs <= 500) {
                            uiSprites[5].drawFrame(screenGraphics, 48, bannerX + labelW + 12, bannerY, 0);
                        } else if (bannerBlinkMs >= 750) {
                            bannerBlinkMs = 0;
                        }
                        drawTextBlock(bannerCountText.getBytes(), bannerX + iW + labelW + 12 + 4, bannerY, tW, 15, 2048, 0, false);
                    }
                } else if (phase == 0) {
                    stateArgPos = stateArgStarts[stateTop];
                    currentLocation = readIntBE(stateArgs, stateArgPos);
                    stateArgPos += 4;
                    writeSection(2);
                    saveRecordStore();
                    // Bit 3 of gameFlags selects visibleObjectMask 19 instead of 3, the same bit that
                    // gates the HUD drawing.
                    visibleObjectMask = (gameFlags & 8) == 8 ? 19 : 3;
                    buildStageEvents(currentLocation, true);
                    if (currentLocation == 0) {
                        removeMarkerEvent(15);
                    }
                    pushState(8);
                    focusIndex = -1;
                    cameraPlaced = false;
                    interrogationDialog = false;
                    locationJustEntered = true;
                } else if (phase == 1) {
                    hideHud();
                    previousLocation = currentLocation;
                    flashDuration = -1;
                    removeEvent(7);
                    viewShakeElapsed = -1;
                    removeEvent(6);
                    // Leaving mode 0 moves on to returnLocation when one is set; -1 means stay.
                    if (currentLocation == 0 && returnLocation != -1) {
                        currentLocation = returnLocation;
                    }
                    if (loadedLocation == currentLocation) {
                        writeSectionsForMode();
                        saveRecordStore();
                    }
                    if (locationObject.extras[12] != -1) {
                        SoundManager.releaseSound(locationObject.extras[12]);
                    }
                    unloadObjects();
                    triggerConditions = null;
                    releaseLoadedSheets();
                    if (layerTileSheets[0] != null) {
                        layerTileSheets[0].dispose();
                        layerTileSheets[0] = null;
                        layerCells[0] = null;
                    }
                    animationIds[1] = release(animationIds[1]);
                    releaseElement(8, 1);
                    resetElement(8, 4);
                    leftButtonFlashing = false;
                    toggleOptionRow();
                    panelLabelId = -1;
                    setObjectField(1, 8, 4, 3);
                    setObjectField(1, 8, 3, 4);
                    // locationRecords holds 12 entries per mode, and entry 7 is a tile reference whose
                    // high byte indexes chunkTable. Mode 2 reads index 31, and -1 means nothing to
                    // free.
                    int slotBase = currentLocation * 12;
                    short tileRef;
                    if ((tileRef = locationRecords[slotBase + 7]) != -1) {
                        chunkTable[tileRef >> 8] = null;
                    }
                    cameraPlaced = false;
                    textBubbleShown = false;
                    inventoryButtonOn = false;
                    slideBarsOut(1);
                    playerHasControl = true;
                    releasePendingElements();
                    popCursor(false, true);
                    flushQueuedPopups(true);
                    locationJustEntered = false;
                    // All large tables are dropped before this point, so the collection can
                    // reclaim them before the next step loads.
                    System.gc();
                    Thread.yield();
                } else if (phase == 5) {
                    resetAll(true);
                    setAllActive(false);
                    markAllDirty();
                    setView(0, 12, 128, 108);
                    sceneWidth = locationObject.extras[13];
                    sceneHeight = locationObject.extras[14];
                    resetParallax(-1);
                    if (!cameraPlaced) {
                        setCameraPosition(locationObject.extras[4] << 8, locationObject.extras[5] << 8);
                        setCameraBounds(0, sceneWidth, 0, sceneHeight);
                        setCameraFollow(3);
                        pushCursor(locationObject.extras[4] << 8, locationObject.extras[5] << 8, locationObject.extras[6], 0, sceneWidth, 0, sceneHeight + viewY, 0);
                        setSelectedFlag(true);
                    }
                    showLabelText(locationObject.extras[7]);
                    setHudVisible(true);
                    int flags = 4611;
                    // dialogTarget survives only when the selected entity's extras[4] is 65536,
                    // and that case also picks the other target flags.
                    if (hotspots != null && focusIndex != -1 && focusIndex < hotspots.length) {
                        if (hotspots[focusIndex].extras[4] == 65536) {
                            flags = 8450;
                        } else {
                            dialogTarget = -1;
                        }
                    } else {
                        dialogTarget = -1;
                    }
                    configureMenu(flags, 5, currentLocation != 1 ? locationObject.extras[8] : 0, locationObject.extras[9]);
                    updateItemCounts(currentLocation);
                    selectFirstTarget();
                    // Modes 1, 3 and 4 override the targets set just above with their own flags,
                    // and in mode 1 the last argument is 0 while saved data exists.
                    if (currentLocation == 1) {
                        hideCaseRows();
                        configureMenu(4100, 5, currentLocation != 1 ? locationObject.extras[8] : 0, currentLocation == 1 && hasSavedData() ? 0 : locationObject.extras[9]);
                        updateTargetState();
                        showLabelText(locationObject.extras[7]);
                        if (!cameraPlaced) {
                            setCameraFollow(2);
                            setCameraPosition(cursorPixelX[activeCursor], cursorPixelY[activeCursor]);
                        }
                    } else if (currentLocation == 3) {
                        checkItemTriggers(false, true);
                        if (!cameraPlaced) {
                            setCameraFollow(2);
                        }
                        setObjectFlags(8, 8, 768, 768);
                        marqueeStartFrame = paintCount;
                        configureMenu(4100, 5, currentLocation != 1 ? locationObject.extras[8] : 0, currentLocation == 1 && hasSavedData() ? 0 : locationObject.extras[9]);
                    } else if (currentLocation == 4) {
                        configureMenu(4100, 5, currentLocation != 1 ? locationObject.extras[8] : 0, currentLocation == 1 && hasSavedData() ? 0 : locationObject.extras[9]);
                        if (scoreDialogCheat) {
                            updateStatsFromRank();
                        }
                    }
                    focusIndex = -1;
                    hotspotFilter = 16;
                    shownObjectKinds = 1;
                    // cameraPlaced marks that the camera has been placed once, so later resumes keep
                    // the current view instead of jumping back to the player.
                    cameraPlaced = true;
                    // Music restarts only after a mini-game or another screen has set musicRestartPending, and
                    // only when the location has a clip; the flag is then cleared.
                    if (musicRestartPending && locationObject.extras[12] != -1) {
                        SoundManager.stopAll();
                        SoundManager.play(locationObject.extras[12], 2);
                        musicRestartPending = false;
                    }
                    setSelectedFlag(true);
                    if (currentLocation == 0) {
                        pushState(9);
                    }
                } else if (phase == 4) {
                    setAllActive(true);
                    if (caseStats[25] != 2 && (gameFlags & 8) == 8) {
                        drawHud();
                    }
                    if ((getCursorStyle() & 0x80) != 128) {
                        setSelectedFlag(false);
                    }
                    if (currentLocation == 3) {
                        setObjectFlags(8, 8, 512, 768);
                    }
                }
                break;
            }
            case 2: {
                if (phase == 2) {
                    updateCursor();
                    updateHoverFocus();
                    advanceScripts(frameDelta);
                    handleMenuKeys();
                    if (!removeEvent(11) && (!isKeyPressed(65536) || isScriptRunning())) {
                        if (isKeyPressed(262176)) {
                            handleInput();
                        }
                    } else {
                        if (interrogationActive && isKeyPressed(65536) && !isScriptRunning()) {
                            interrogationMode = 1;
                        }
                        if (isScriptWaiting() && isKeyPressed(65536)) {
                            cancelAllTasks();
                        }
                        if (!Sprite2.findTargetedEntity(16)) {
                            popTop();
                        }
                    }
                } else if (phase == 3) {
                    drawOverlay(drawGraphics);
                    drawBottomPanel();
                    drawGraphics.setClip(viewX, viewY, viewWidth, viewHeight);
                    if (caseStats[25] != 2 && (gameFlags & 8) == 8) {
                        drawHud();
                    }
                    if (nestedPaintDepth == 0) {
                        drawGroup(drawGraphics, 3, true);
                    }
                    addWindowFlags(8, 1);
                    drawOverlays();
                } else if (phase == 0) {
                    stateArgPos = stateArgStarts[stateTop];
                    closeUpMask = readIntBE(stateArgs, stateArgPos);
                    stateArgPos += 4;
                    closeUpSavedMask = hotspotFilter;
                    // The overlay's bits are added to shownObjectKinds on entry and on resume, and
                    // removed again on exit. The previous hotspotFilter is kept in closeUpSavedMask for
                    // restoring.
                    shownObjectKinds |= closeUpMask;
                    hotspotFilter = closeUpMask;
                    setCursorFlags(closeUpMask);
                } else if (phase == 1) {
                    hotspotFilter = closeUpSavedMask;
                    shownObjectKinds &= ~closeUpMask;
                    closeUpMask = closeUpSavedMask;
                    if (interrogationActive) {
                        focusIndex = -1;
                    }
                    addEvent(268);
                } else if (phase == 5) {
                    shownObjectKinds |= closeUpMask;
                    hotspotFilter = closeUpMask;
                    setView(0, 12, 128, 108);
                    sceneWidth = viewWidth;
                    sceneHeight = viewHeight;
                    setCursorFlags(closeUpMask);
                    // Bit 7 of the state's high part keeps the camera as it is. The camera is
                    // configured here, and deactivated on pause, only when that bit is clear.
                    if ((getCursorStyle() & 0x80) != 128) {
                        // selectionRect holds a rectangle as x, y, width and height. The camera is
                        // centred on its middle and bounded by its edges, all converted to
                        // view-relative screen units, with the centre in 8.8 fixed point.
                        pushCursor(worldToScreenX(selectionRect[0] + selectionRect[2] / 2) - viewX << 8, worldToScreenY(selectionRect[1] + selectionRect[3] / 2) - viewY << 8, cursorStateFlags[activeCursor], worldToScreenX(selectionRect[0]) - viewX, worldToScreenX(selectionRect[0] + selectionRect[2]) - viewX, worldToScreenY(selectionRect[1]) - viewY, worldToScreenY(selectionRect[1] + selectionRect[3]) - viewY, 0);
                        addCursorFlags(251658240);
                        clearCursorFlags(33554432);
                    }
                    focusIndex = -1;
                    configureMenu(4611, 5, currentLocation != 1 ? locationObject.extras[8] : 0, locationObject.extras[9]);
                    setSelectedFlag(true);
                } else if (phase == 4) {
                    if (caseStats[25] != 2 && (gameFlags & 8) == 8) {
                        drawHud();
                    }
                    if ((getCursorStyle() & 0x80) != 128) {
                        setSelectedFlag(false);
                        popCursor(false, true);
                    }
                }
                break;
            }
            case 4: {
                if (phase == 2) {
                    if (slideState == 0) {
                        // Shop slide states: 0 places the list, 1 slides it in over 100 ms, 2
                        // takes input, 3 slides it out, and 4 finishes the purchase.
                        setWindowOffset(statePages[screen], 0, getWindowHeight(statePages[screen]));
                        slideState = 1;
                        slideProgress = 0;
                        if (itemCount > 1) {
                            loadObjectBounds(statePages[screen], 3);
                            int leftArrowX = boundsRect[0] + 3 + pageOffsets[statePages[screen]][0];
                            int rightArrowX = boundsRect[0] + boundsRect[2] - 6 + pageOffsets[statePages[screen]][0];
                            drawSlotIcons(leftArrowX, 109, rightArrowX, 109, 3);
                        }
                        dirtyFlags |= 1;
                    } else if (slideState == 1) {
                        slideProgress += frameDelta;
                        int fullWidth = getWindowHeight(statePages[screen]);
                        if (slideProgress > 100) {
                            slideProgress = 100;
                            slideState = 2;
                        }
                        // The offset shrinks from the full width to 0 as slideProgress goes from 0
                        // to 100. A width of 80 at 25 gives 60. Sliding out runs the same formula
                        // backwards.
                        int slideOffset = fullWidth - fullWidth * slideProgress / 100;
                        setWindowOffset(statePages[screen], pageOffsets[statePages[screen]][0], slideOffset);
                        if (itemCount > 1) {
                            loadObjectBounds(statePages[screen], 3);
                            int leftArrowX = boundsRect[0] + 3 + pageOffsets[statePages[screen]][0];
                            int rightArrowX = boundsRect[0] + boundsRect[2] - 6 + pageOffsets[statePages[screen]][0];
                            drawSlotIcons(leftArrowX, 109, rightArrowX, 109, 3);
                        }
                        dirtyFlags |= 1;
                    }
                    if (slideState == 2) {
                        if (isKeyPressed(8256)) {
                            showItemDetails(itemListPos + 1, screen);
                        } else if (isKeyPressed(2064)) {
                            showItemDetails(itemListPos - 1, screen);
                        } else if (isKeyPressed(4352)) {
                            moveSelection(menuSelections[activeMenu] + 1, false);
                            dirtyFlags |= 1;
                        } else if (isKeyPressed(1028)) {
                            moveSelection(menuSelections[activeMenu] - 1, false);
                            dirtyFlags |= 1;
                        } else if (isKeyPressed(81920) && menuItemCounts[2] > 0 || itemCount <= 0) {
                            slideState = 3;
                            itemListAction = -1;
                        } else if (isKeyPressed(65536) && menuItemCounts[2] == 0) {
                            slideState = 3;
                            itemListAction = -1;
                        } else if (interrogationDialog) {
                            if (isKeyPressed(262176)) {
                                presentedEvidence = itemListUnits[itemListPos];
                                slideState = 3;
                                itemListAction = -1;
                            }
                        } else if (itemListAction != -1 && isKeyPressed(393248)) {
                            slideState = 3;
                        }
                        if (itemCount > 1) {
                            loadObjectBounds(statePages[screen], 3);
                            int leftArrowX = boundsRect[0] + 3 + pageOffsets[statePages[screen]][0];
                            // The arrows are centred vertically on the area, allowing for their
                            // 11-unit height.
                            int leftArrowY = boundsRect[1] + (boundsRect[3] - 11 >> 1) + pageOffsets[statePages[screen]][1];
                            int rightArrowX = boundsRect[0] + boundsRect[2] - 6 + pageOffsets[statePages[screen]][0];
                            int rightArrowY = boundsRect[1] + (boundsRect[3] - 11 >> 1) + pageOffsets[statePages[screen]][1];
                            drawSlotIcons(leftArrowX, leftArrowY, rightArrowX, rightArrowY, 3);
                        }
                    } else if (slideState == 3) {
                        slideProgress -= frameDelta;
                        int fullWidth = getWindowHeight(statePages[screen]);
                        // The purchase resolves only once the slide-out is complete. Every branch
                        // resets slideProgress to 0, so the width formula below never sees a
                        // negative value.
                        if (slideProgress < 0) {
                            if (itemListAction != -1) {
                                int unit = itemListUnits[itemListPos];
                                // itemEntries holds 3 shorts per unit. The high byte of the second
                                // one selects the itemTable row, which holds the script id in
                                // column 3 and the cost input in column 13. Unit 4 reads
                                // itemEntries[13].
                                int entryBase = unit * 3;
                                if (itemListAction == 1) {
                                    if (countMatchingItems(itemListAction, itemTable[itemEntries[entryBase + 1] >> 8][13]) > 0) {
                                        short script = itemTable[itemEntries[entryBase + 1] >> 8][3];
                                        itemListChosen = true;
                                        slideProgress = 0;
                                        slideState = 4;
                                        if (script != -1) {
                                            queueTask(script);
                                            startNextTask();
                                        }
                                    } else {
                                        // When the cost check fails, a message is shown and the
                                        // shop returns to state 0, so the list slides in again.
                                        startDialogue(1922, 0, -1, 0, -1, 0);
                                        slideProgress = 0;
                                        slideState = 0;
                                    }
                                } else {
                                    short script = itemTable[itemEntries[entryBase + 1] >> 8][3];
                                    itemListChosen = true;
                                    slideProgress = 0;
                                    slideState = 4;
                                    if (script != -1) {
                                        queueTask(script);
                                        startNextTask();
                                    }
                                }
                            } else {
                                slideProgress = 0;
                                slideState = 4;
                            }
                        }
                        int slideOffset = fullWidth - fullWidth * slideProgress / 100;
                        setWindowOffset(statePages[screen], pageOffsets[statePages[screen]][0], slideOffset);
                        if (itemCount > 1) {
                            loadObjectBounds(statePages[screen], 3);
                            int leftArrowX = boundsRect[0] + 3 + pageOffsets[statePages[screen]][0];
                            int rightArrowX = boundsRect[0] + boundsRect[2] - 6 + pageOffsets[statePages[screen]][0];
                            drawSlotIcons(leftArrowX, 109, rightArrowX, 109, 3);
                        }
                        dirtyFlags |= 1;
                    } else if (slideState == 4) {
                        setAnimationFlag(animationIds[18], false);
                        setAnimationFlag(animationIds[19], false);
                        if (itemListAction != -1) {
                            if (itemListChosen && !hasSavedData()) {
                                itemListChosen = false;
                                popTop();
                                if (itemListAction == 4) {
                                    // Purchase types 3, 4 and 5 set flag 520 directly. Types 1 and
                                    // 2 choose between 520 and 528 depending on inputCooldownElapsed().
                                    confirmChoice(true, 520);
                                } else if (itemListAction == 5) {
                                    confirmChoice(true, 520);
                                } else if (itemListAction != 2 && itemListAction != 1) {
                                    if (itemListAction == 3) {
                                        confirmChoice(true, 520);
                                    }
                                } else if (inputCooldownElapsed()) {
                                    showPopup(2524, -1, 133, -1);
                                    confirmChoice(true, 520);
                                } else {
                                    showPopup(2523, -1, 133, -1);
                                    confirmChoice(true, 528);
                                }
                            }
                        } else {
                            popTop();
                        }
                    }
                    handleMenuKeys();
                    advanceScripts(frameDelta);
                } else if (phase == 3) {
                    if ((dirtyFlags & 1) == 1) {
                        markDirty(screen);
                        paintStateBelow(screen, 1);
                        activeMenu = 4;
                        addEvent(20);
                        paintWindow(statePages[screen], 0, 0);
                        if (selectionAnim != null && itemListPos != -1) {
                            loadObjectBounds(statePages[screen], 12);
                            int iX = boundsRect[0] + pageOffsets[statePages[screen]][0];
                            int iY = boundsRect[1] + pageOffsets[statePages[screen]][1];
                            int areaW = boundsRect[2];
                            int areaH = boundsRect[3];
                            drawGraphics.setClip(iX, iY, areaW, areaH);
                            if (itemListKind != 1) {
                                measureFrame(selectionAnim, -1, selectionAnimFrame);
                                // The preview is centred in the area, except in shop type 1, where
                                // it is drawn at the area's corner.
                                iX += areaW - boundsRect[2] >> 1;
                                iY += areaH - boundsRect[3] >> 1;
                            }
                            selectionAnim.drawFrame(drawGraphics, selectionAnimFrame, iX, iY, 0);
                        }
                    }
                } else if (phase == 0) {
                    toggleOptionRow();
                    stateArgPos = stateArgStarts[stateTop];
                    itemListKind = readIntBE(stateArgs, stateArgPos);
                    stateArgPos += 4;
                    itemListFlagMask = readIntBE(stateArgs, stateArgPos);
                    stateArgPos += 4;
                    // The shop record holds three ints (type, category, purchase type) followed by
                    // one flag byte.
                    itemListAction = readIntBE(stateArgs, stateArgPos);
                    stateArgPos += 4;
                    itemListFromScript = stateArgs[stateArgPos];
                    stateArgPos++;
                    if (itemListKind == 0) {
                        setStateWindow(0);
                    } else {
                        setStateWindow(1);
                    }
                    int slot = statePages[screen];
                    if (itemListKind == 1) {
                        toggleObjectFlag(slot, 5, false);
                        toggleObjectFlag(slot, 6, false);
                        toggleObjectFlag(slot, 7, false);
                        setObjectField(1, slot, 12, 3276);
                        setObjectField(2, slot, 12, 2184);
                        setObjectBounds(slot, 12, 2, 73, 30, 40);
                        setObjectBounds(slot, 10, 33, 73, 90, 40);
                        setObjectBounds(slot, 8, 33, 72, 93, 42);
                        setObjectBounds(slot, 9, 34, 73, 91, 40);
                    } else if (itemListKind == 2) {
                        toggleObjectFlag(slot, 5, true);
                        toggleObjectFlag(slot, 6, true);
                        toggleObjectFlag(slot, 7, true);
                        setObjectField(1, slot, 12, 4095);
                        setObjectField(2, slot, 12, 4095);
                        setObjectBounds(slot, 12, 3, 76, 24, 24);
                        setObjectBounds(slot, 10, 30, 73, 90, 38);
                        setObjectBounds(slot, 8, 29, 73, 96, 41);
                        setObjectBounds(slot, 9, 29, 74, 94, 39);
                    }
                    itemListPos = 0;
                    itemListChosen = false;
                    slideState = 0;
                } else if (phase == 1) {
                    itemCount = 0;
                    itemListUnits = null;
                    selectionAnim = null;
                    bottomPanelShown = true;
                } else if (phase == 5) {
                    bottomPanelShown = false;
                    bottomPanelShown = true;
                    disableTopMenus();
                    disableBottomMenus();
                    dirtyFlags |= 1;
                    if (itemListKind == 0) {
                        // Each shop type collects units from its own range, and the list size
                        // becomes itemCount.
                        itemListUnits = filterItems(itemListFlagMask, itemListAction, 2, 3, true);
                    } else if (itemListKind == 1) {
                        itemListUnits = filterItems(itemListFlagMask, itemListAction, 87, 91, true);
                    } else if (itemListKind == 2) {
                        itemListUnits = filterItems(itemListFlagMask, itemListAction, 4, 86, true);
                    }
                    loadObjectBounds(statePages[screen], 3);
                    if (itemCount > 1) {
                        drawSlotIconsForward(boundsRect[0] + 7, boundsRect[1] + (boundsRect[3] - 11 >> 1), boundsRect[0] + boundsRect[2] - 14, boundsRect[1] + (boundsRect[3] - 11 >> 1), 3);
                    }
                    if (!midletPaused) {
                        showItemDetails(itemListPos, screen);
                    }
                    if (interrogationActive) {
                        bottomPanelShown = true;
                        setObjectField(1, 8, 7, 4614);
                    }
                    if (currentLocation == 3) {
                        setLabelText(-1, 0);
                    }
                    // The camera is centred on the tracked sprite. viewHeight - (viewHeight >> 1)
                    // rounds half the height up, so 107 gives 54.
                    pushCursor(cameraCenterX[cameraIndex] - (cameraWidth[cameraIndex] >> 1) + (viewWidth >> 1) << 8, cameraCenterY[cameraIndex] - (cameraHeight[cameraIndex] >> 1) + (viewHeight - (viewHeight >> 1)) << 8, cursorStateFlags[activeCursor], 0, sceneWidth, 12, 160, 0);
                    setSelectedFlag(false);
                    toggleObjectFlag(4, 0, false);
                    if (itemCount <= 0) {
                        popTop();
                    }
                } else if (phase == 4) {
                    popCursor(false, true);
                }
                break;
            }
            case 5: {
                updateItemMenu(screen, phase);
                break;
            }
            case 6: {
                if (phase == 2) {
                    long elapsed = logoElapsedMs;
                    // logoElapsedMs is kept non-negative before the frame time is added, so a negative
                    // starting value cannot delay the 3000 ms check.
                    if (elapsed < 0L) {
                        elapsed = 0L;
                    }
                    logoElapsedMs = elapsed + frameDelta;
                    logoFrameCount += 1L;
                    if (logoPhase != 0) {
                        if (logoPhase == 2) {
                            if (loadStepCount == 0) {
                                allocChunkCache();
                            } else if (loadStepCount == 1) {
                                initFonts();
                            } else if (loadStepCount == 2) {
                                unpackBank(2, 16);
                            } else {
                                // Once the three load steps have run, loadStepCount is set to -100. The
                                // increment below keeps it negative, which is what allows the 3000
                                // ms exit. Without the sentinel it would keep counting up and only
                                // the 90-frame rule could end the phase.
                                loadStepCount = -100;
                            }
                            loadStepCount++;
                            // The phase ends when at least 3000 ms have passed and the steps are
                            // done, or on every 90th frame, whichever comes first. On exit the
                            // splash images are dropped before the memory is reclaimed.
                            if (logoElapsedMs >= 3000L && loadStepCount < 0 || logoFrameCount % 90L == 0L) {
                                markAnimForRemoval(findSprite(logoSprite, 0));
                                short extra;
                                if ((extra = findSprite(logoSprite, -1)) >= 0) {
                                    markAnimForRemoval(extra);
                                }
                                logoSprite = null;
                                System.gc();
                                logoFrameCount = 0L;
                                logoElapsedMs = 0L;
                                loadStepCount = 0;
                                logoPhase = 3;
                                break;
                            }
                            return;
                        }
                        if (logoPhase == 3 && (logoElapsedMs >= 3000L || logoFrameCount % 90L == 0L)) {
                            logoFrameCount = 0L;
                            buildStartEvents();
                            enterState(8, false);
                            break;
                        }
                        return;
                    }
                    // In phase 0 loadStepCount may only be 0 or 1; any other value becomes the -100
                    // sentinel. The same 3000 ms / 90-frame rule then decides when to leave.
                    if (loadStepCount != 1 && loadStepCount != 0) {
                        loadStepCount = -100;
                    }
                    loadStepCount++;
                    if ((logoElapsedMs < 3000L || loadStepCount >= 0) && logoFrameCount % 90L != 0L) {
                        return;
                    }
                    markAnimForRemoval(findSprite(logoSprite, 0));
                    short extra;
                    if ((extra = findSprite(logoSprite, -1)) >= 0) {
                        markAnimForRemoval(extra);
                    }
                    logoSprite = null;
                    System.gc();
                    openPopup(92, 0, 2);
                } else if (phase == 3) {
                    int blankColor = 0;
                    // MIDP setColor uses only the low 24 bits, so -1 fills the screen white during
                    // phase 2 and 0 fills it black otherwise.
                    if (logoPhase == 2) {
                        blankColor = -1;
                    } else if (logoPhase == 3) {
                        blankColor = 0;
                    }
                    screenGraphics.setColor(blankColor);
                    screenGraphics.setClip(0, 0, 128, 160);
                    screenGraphics.fillRect(0, 0, 128, 160);
                    if (logoPhase == 3) {
                        drawResource(4119, 0, 0, 128, 160, 2624, false);
                        break;
                    }
                    return;
                } else if (phase == 0) {
                    loadStepCount = 0;
                    logoElapsedMs = 0L;
                    logoFrameCount = 0L;
                    logoPhase = 0;
                    loadIndex();
                    loadBank(9);
                    openPopup(91, 0, 0);
                    break;
                } else if (phase == 1) {
                    bankCache[9] = null;
                    fonts[1] = null;
                    System.gc();
                    break;
                } else if (phase == 5) {
                    if (logoSprite != null) {
                        setAnimationFlag(findSprite(logoSprite, 0), true);
                    }
                } else {
                    return;
                }
                // Reached only from the resume branch and from the phase-0 exit after openPopup.
                // Every other branch returns or breaks out of the switch before this line.
                logoFrameCount = 0L;
                return;
            }
            case 7: {
                updateInterrogation(screen, phase);
                break;
            }
            case 8: {
                runPhase(screen, phase);
                break;
            }
            case 9: {
                updateAboutScreen(screen, phase);
                break;
            }
            case 10: {
                if (phase == 2) {
                    if (anyKeyPressed()) {
                        cutscene = true;
                        enterState(11, true);
                    }
                } else if (phase == 3) {
                    paintWindow(statePages[screen], 0, 0);
                } else if (phase == 0) {
                    setStateWindow(5);
                    backPending = false;
                    pushEvent(9, 131166);
                    pushEvent(10, -1);
                    loadScreenKind = 3;
                    cutscene = true;
                    pushState(8);
                } else if (phase == 5 && cutscene) {
                    cutscene = false;
                    SoundManager.playIndexed(71);
                }
                break;
            }
            case 11: {
                if (phase == 2) {
                    if (isKeyPressed(4352) && selectNextItem(1) || isKeyPressed(1028) && selectPreviousItem(1)) {
                        loadObjectBounds(6, 4);
                        addWindowFlags(6, 4);
                        break;
                    }
                    if (isKeyPressed(393248)) {
                        SoundManager.playIndexed(80);
                        int command;
                        if ((command = findCommand(0)) != -1) {
                            // Row 0 of commandTable. Entry n's two arguments sit at n * 4 + 2 and
                            // n * 4 + 3.
                            int key = 0 | command << 2 & 0xffff;
                            handleCommand(commandTable[key >> 16][(key & 0xffff) + 2], commandTable[key >> 16][(key & 0xffff) + 3]);
                        }
                    }
                } else if (phase == 3) {
                    if ((stateStack[stateTop] & Integer.MAX_VALUE) != 11) {
                        buildMenu(0, 2560, 0);
                    }
                    addWindowFlags(statePages[screen], 1);
                    activeMenu = 0;
                    paintWindow(statePages[screen], 0, 0);
                } else if (phase == 0) {
                    setStateWindow(6);
                    // Without an active SoundManager2, option 2 is set to state 1 and its view is
                    // set up; otherwise option 2 is state 4.
                    if (!SoundManager2.active) {
                        setObjectFlags(6, 5, 4096, -1);
                        setObjectBounds(6, 5, -1, -1, 0, 0);
                        setCommandStatus(0, 2, 1);
                    } else {
                        setCommandStatus(0, 2, 4);
                    }
                    setCommandStatus(0, 4, scoreTable[0][0] == 0 && scoreTable[1][0] == 0 && scoreTable[2][0] == 0 ? 1 : 4);
                    setCommandStatus(0, 0, hasSavedData() ? 4 : 1);
                    buildMenu(0, 2560, 0);
                    pushState(8);
                    resetList(0);
                    hudWindowShown = false;
                    bottomPanelShown = false;
                    if (!keepMenuSequences) {
                        backPending = false;
                        pushEvent(9, 131166);
                        pushEvent(9, 196797);
                    }
                    keepMenuSequences = false;
                    inMainMenu = true;
                    loadScreenKind = 3;
                    pushEvent(10, -1);
                    setStateWindow(6);
                    statePages[stateTop] = -1;
                } else if (phase == 1) {
                    if (!keepMenuSequences) {
                        backPending = true;
                        releaseClip(2);
                        releaseClip(3);
                    }
                    inMainMenu = false;
                    SoundManager.stopAll();
                    SoundManager.releaseSound(71);
                    setTextStyle(fonts[0], 0);
                    setTextStyle(fonts[1], 4);
                    hudWindowShown = true;
                    bottomPanelShown = true;
                } else if (phase == 5) {
                    setView(0, 0, 128, 160);
                    buildMenu(0, 2560, 0);
                    if (inMainMenu && cutscene) {
                        cutscene = false;
                        SoundManager.playIndexed(71);
                    }
                }
                break;
            }
            case 12: {
                if (phase == 2) {
                    int keyType = 0;
                    // Only the first matching key counts, so the wider masks must stay ahead of
                    // the single bits they contain.
                    if (isKeyPressed(393216)) {
                        keyType = 25;
                    } else if (isKeyPressed(65536)) {
                        keyType = 26;
                    } else if (isKeyPressed(1024)) {
                        keyType = 21;
                    } else if (isKeyPressed(4096)) {
                        keyType = 32;
                    } else if (isKeyPressed(2048)) {
                        keyType = 23;
                    } else if (isKeyPressed(8192)) {
                        keyType = 24;
                    } else if (isKeyPressed(2)) {
                        keyType = 2;
                    } else if (isKeyPressed(4)) {
                        keyType = 3;
                    } else if (isKeyPressed(8)) {
                        keyType = 4;
                    } else if (isKeyPressed(16)) {
                        keyType = 5;
                    } else if (isKeyPressed(32)) {
                        keyType = 6;
                    } else if (isKeyPressed(64)) {
                        keyType = 7;
                    } else if (isKeyPressed(128)) {
                        keyType = 8;
                    } else if (isKeyPressed(256)) {
                        keyType = 9;
                    } else if (isKeyPressed(512)) {
                        keyType = 10;
                    } else if (isKeyPressed(1)) {
                        keyType = 1;
                    } else if (isKeyPressed(16384)) {
                        keyType = 11;
                    }
                    if (SoundManager2.handleKey(keyType)) {
                        handleCommand(34, 1);
                    }
                    break;
                }
                if (phase == 3) {
                    SoundManager2.draw(drawGraphics);
                    break;
                }
                if (phase == 0) {
                    gameFlags &= ~0x10;
                    writeSection(1);
                    saveRecordStore();
                    // Chunk 4099 is decoded as UTF-8. Any failure is swallowed and the step stays
                    // open without a session.
                    try {
                        SoundManager2.open(new String(getChunk(4099), "UTF-8"), 0);
                        break;
                    }
                    catch (Exception e) {
                        break;
                    }
                }
                break;
            }
            case 13: {
                if (phase == 2) {
                    boolean fireAccepts = false;
                    boolean changed = false;
                    switch (statePages[screen]) {
                        case 18:
                        case 19:
                            changed = true;
                            fireAccepts = true;
                            break;
                        case 20: {
                            boolean stepped;
                            if (pageStepCount < 10) {
                                // Entry 20 fills its value over at most 10 update frames, dividing
                                // latestRatings[level] by 10 - pageStepCount. With a rating of 90, it shows 9 first,
                                // 45 at the ninth frame and 90 at the tenth. The pageStepCount < 10
                                // guard keeps the divisor from reaching 0. The level is limited to
                                // 0..3.
                                int level = clampValue(findTopSlot() - 2, 0, 3);
                                setObjectField(1, 20, 13, latestRatings[level] / (10 - pageStepCount));
                                pageStepCount++;
                                stepped = true;
                            } else {
                                stepped = false;
                            }
                            if (stepped) {
                                changed = true;
                            }
                        }
                        // falls through to the shared handling of entry 21
                        case 21:
                            bottomPanelDirty = true;
                            fireAccepts = true;
                            break;
                        default:
                            break;
                    }
                    menuInput: {
                        if (isKeyPressed(4352)) {
                            changed |= updateDialog(statePages[screen], menuPage, menuRow + 1);
                        } else if (isKeyPressed(1028)) {
                            changed |= updateDialog(statePages[screen], menuPage, menuRow - 1);
                        } else if (isKeyPressed(8256)) {
                            changed |= updateDialog(statePages[screen], menuPage + 1, 0);
                        } else if (isKeyPressed(2064)) {
                            changed |= updateDialog(statePages[screen], menuPage - 1, 0);
                        } else if (isKeyPressed(0x40020 | (fireAccepts ? 131072 : 0))) {
                            // Every entry except 18 (when its condition fails) and 19 leaves the
                            // block early. Only those two reach the shared confirmation below.
                            switch (statePages[screen]) {
                                case 5:
                                case 17:
                                    popTop();
                                    break menuInput;
                                case 18:
                                    if (caseStats[25] == 1 && difficultiesDone[1] == 0 && findTopSlot() > 4) {
                                        popTop();
                                        openDialog(19, 93, false);
                                        break menuInput;
                                    }
                                    break;
                                case 19:
                                    break;
                                case 20:
                                    playerHasControl = true;
                                    popTop();
                                    if (findTopSlot() > 4) {
                                        updateStatsFromRank();
                                        break menuInput;
                                    }
                                    addEvent(13);
                                    break menuInput;
                                case 21:
                                    popTop();
                                    if (!inMainMenu) {
                                        addEvent(13);
                                    }
                                    break menuInput;
                                case 22:
                                    handleCommand(28, 0);
                                    break menuInput;
                                case 24:
                                    handleCommand(20, 0);
                                    break menuInput;
                                case 25:
                                    handleCommand(3, 0);
                                    SoundManager.playIndexed(80);
                                    break menuInput;
                                default:
                                    break menuInput;
                            }
                            popTop();
                            playerHasControl = false;
                            pageStepCount = 0;
                            int labelWidth = fonts[0].measureText(getChunk(4870), -1, -1, false, false);
                            int valueWidth = fonts[0].measureText(getChunk(4871 + caseStats[25]), -1, -1, false, false);
                            int totalWidth = labelWidth + valueWidth + 3;
                            // centre the label and its value on one line
                            loadObjectBounds(20, 4);
                            boundsRect[2] = (128 - totalWidth >> 1) + labelWidth;
                            setObjectBounds(20, 4, boundsRect[0], boundsRect[1], boundsRect[2], boundsRect[3]);
                            loadObjectBounds(20, 5);
                            boundsRect[0] = (totalWidth + 128 >> 1) - valueWidth;
                            boundsRect[2] = 128 - boundsRect[0];
                            setObjectBounds(20, 5, boundsRect[0], boundsRect[1], boundsRect[2], boundsRect[3]);
                            // The value's text id is offset by caseStats[25], matching the width
                            // measured above.
                            setObjectField(1, 20, 5, 4871 + caseStats[25]);
                            openDialog(20, 93, false);
                        }
                    }
                    if (changed) {
                        markDirty(screen);
                    }
                    break;
                }
                if (phase == 3) {
                    if ((dirtyFlags & 1) == 1 && (!pauseMenuOpen || statePages[screen] != 22)) {
                        paintStateBelow(screen, 1);
                        if (statePages[screen] == 21 && inMainMenu) {
                            drawObject(6, 0, false);
                        }
                        if (statePages[screen] == 25) {
                            buildMenu(2, 2560, 0);
                        }
                    }
                    activeMenu = 0;
                    // In auto mode entry 22 is drawn 20 units higher and never gets the full
                    // redraw.
                    if (pauseMenuOpen && statePages[screen] == 22) {
                        paintWindow(statePages[screen], 0, -20);
                        break;
                    }
                    paintWindow(statePages[screen], 0, 0);
                    break;
                }
                if (phase == 0) {
                    stateArgPos = stateArgStarts[stateTop];
                    int pageId = readIntBE(stateArgs, stateArgPos);
                    stateArgPos += 4;
                    int spriteId = readIntBE(stateArgs, stateArgPos);
                    stateArgPos += 4;
                    setStateWindow(pageId);
                    if (spriteId > 0) {
                        onDemandSprites[1] = createSequence(spriteId, 0, true, false, 0);
                    }
                    if (statePages[screen] == 18) {
                        if (animationIds[3] != -1) {
                            short oldAnim = animationIds[3];
                            releaseImage(animSprites[oldAnim]);
                            animationIds[3] = release(animationIds[3]);
                        }
                        animationIds[3] = addAnimation(getElementSprite(24, 0), 0, 57, 67, 0, 5, 3, false, false, -1, -1, 0, 1, 2);
                    }
                    if (statePages[screen] == 19) {
                        if (animationIds[3] != -1) {
                            short oldAnim = animationIds[3];
                            releaseImage(animSprites[oldAnim]);
                            animationIds[3] = release(animationIds[3]);
                        }
                        animationIds[3] = addAnimation(getElementSprite(24, 3), 0, 71, 67, 0, 5, 3, false, false, -1, -1, 0, 0, 2);
                    }
                    break;
                }
                if (phase == 1) {
                    // The sprite id is re-read from the second field of the record, the same one
                    // the entry phase loaded, so only a sprite that was loaded is released.
                    stateArgPos = stateArgStarts[stateTop] + 4;
                    int spriteId = readIntBE(stateArgs, stateArgPos);
                    stateArgPos += 4;
                    if (spriteId > 0 && onDemandSprites[1] != null) {
                        onDemandSprites[1].dispose();
                        onDemandSprites[1] = null;
                    }
                    if (statePages[screen] == 18 || statePages[screen] == 19) {
                        animationIds[3] = release(animationIds[3]);
                    }
                    break;
                }
                if (phase == 5) {
                    updateDialog(statePages[screen], menuPage, menuRow);
                    if (statePages[screen] == 23) {
                        setAnimationFlag(animationIds[16], true);
                        setAnimationFlag(animationIds[17], true);
                    }
                    dirtyFlags |= 1;
                    addWindowFlags(statePages[screen], 1);
                    break;
                }
                break;
            }
            case 14: {
                if (phase == 2) {
                    if (!pauseMenuOpen) {
                        updateCursor();
                    }
                    handleMenuKeys();
                    int targetLeft = getTopWindowField(7);
                    int targetWidth = getTopWindowField(9) << 8;
                    boolean growing;
                    // the box opens step by step before it takes input
                    if (boxLeft < targetLeft) {
                        boxLeft = clampValue(boxLeft + 1, 0, targetLeft);
                        growing = true;
                    } else if (boxOpenWidth < targetWidth) {
                        // The width grows at about 862/256 ≈ 3.37 times its full width per second.
                        // The rate is truncated to whole pixels by the >> 8 << 8, then scaled by
                        // the frame time, and the long products avoid int overflow. For a
                        // 100-pixel box, the rate is 336 px/s, and a 50 ms frame adds 4300 in 8.8
                        // fixed point (about 16.8 px), so the box opens in roughly 0.3 s.
                        boxOpenWidth = clampValue(boxOpenWidth + (int) ((long) ((int) ((long) targetWidth * 862 >> 8) >> 8 << 8) * frameDelta / 1000L), 0, targetWidth);
                        growing = true;
                    } else if (boxOpenHeight < boxFullHeight) {
                        // The same rate rule as the width. boxFullHeight is already in 8.8 fixed
                        // point here because the resume phase shifted it left by 8.
                        int heightStep = (int) ((long) boxFullHeight * 862 >> 8) >> 8;
                        boxOpenHeight = clampValue(boxOpenHeight + (int) ((long) (heightStep << 8) * frameDelta / 1000L), 0, boxFullHeight);
                        growing = true;
                    } else {
                        growing = false;
                    }
                    if (growing && !skipCheatOn) {
                        addWindowFlags(10, 1);
                        break;
                    }
                    if (isKeyPressed(393248)) {
                        int optionSet;
                        if ((optionSet = getTopWindowField(11)) != -1) {
                            int command;
                            if ((command = findCommand(optionSet)) != -1) {
                                // The same packing as the other command lookups, with the row
                                // taken from the box's option set. For optionSet 2 and command 5, key is
                                // 0x20014, so handleCommand receives commandTable[2][22] and
                                // commandTable[2][23]. When handleCommand returns false, the box
                                // stays open and is only marked for redraw.
                                int key = optionSet << 16 | command << 2 & 0xffff;
                                if (handleCommand(commandTable[key >> 16][(key & 0xffff) + 2], commandTable[key >> 16][(key & 0xffff) + 3])) {
                                    break;
                                }
                            }
                            dirtyFlags |= 1;
                            break;
                        }
                        popTop();
                        if (isScriptWaiting()) {
                            addEvent(13);
                        }
                        break;
                    }
                    if (isKeyPressed(4352)) {
                        selectNextItem(1);
                        dirtyFlags |= 1;
                        break;
                    }
                    if (isKeyPressed(1028)) {
                        selectPreviousItem(1);
                        dirtyFlags |= 1;
                        break;
                    }
                    break;
                }
                if (phase == 3) {
                    addEvent(20);
                    if (inMainMenu && isFocusInRange()) {
                        dirtyFlags |= 1;
                    } else if (!inMainMenu) {
                        dirtyFlags |= 1;
                    }
                    // && binds first: (!hudFlag13b && pauseMenuOpen), or (the box's mode is non-zero and
                    // the step above is a box). boxQueueOrders is indexed by boxDepth - 1, so this relies
                    // on the entry phase having raised boxDepth.
                    if (!hudFlag13b && pauseMenuOpen || boxQueueOrders[boxDepth - 1] != 0 && stateAbove(screen) == 14) {
                        if ((dirtyFlags & 1) == 1) {
                            paintStateBelow(screen, 1);
                        }
                        break;
                    }
                    if ((dirtyFlags & 1) == 1) {
                        if (stateAbove(screen) != 14) {
                            paintStateBelow(screen, 1);
                        } else {
                            int previous;
                            // A box step whose previous step is also a box redraws only its slot
                            // here when that step's type differs. The dim fill below applies only
                            // when bit 1 of box parameter 4 is set.
                            if (((previous = screen - 1) >= 0 ? stateStack[previous] & Integer.MAX_VALUE : -1) != 14) {
                                paintStateBelow(screen, 1);
                                break;
                            }
                        }
                        dirtyFlags |= 1;
                        if ((getTopWindowField(4) & 2) == 2) {
                            fillStripes(0, viewX, terminalType != 0 ? 0 : viewY, viewWidth, viewHeight + (terminalType != 0 ? viewY : 0), 2, drawGraphics);
                        }
                    }
                    setClipMode(drawGraphics, 0);
                    activeMenu = 1;
                    int boxX = boxLeft;
                    int boxY = boxTop;
                    int boxW = boxOpenWidth >> 8;
                    int boxH = boxOpenHeight >> 8;
                    int style = getTopWindowField(6);
                    int iconSet = getTopWindowField(2);
                    int titleId = getTopWindowField(0);
                    int textId = getTopWindowField(1);
                    int iconFrame = getTopWindowField(3);
                    int options = getTopWindowField(11);
                    if ((dirtyFlags & 1) == 1 || isFocusInRange()) {
                        int belowIconY = 0;
                        int belowIconHeight = 0;
                        drawPanel(boxX, boxY, boxW, boxH, -1, -1, false, 0, -2236963);
                        if (!isFocusInRange()) {
                            int contentX = boxX + 7;
                            int contentWidth = boxW - 7 - 7;
                            int contentY = boxY + 4;
                            int contentHeight = boxH - 4 - 4;
                            if (iconFrame > -1) {
                                measureFrame(uiSprites[5], 12, 0);
                                int iconWidth = boundsRect[2];
                                int iconHeight = boundsRect[3];
                                setAnimationFlag(animationIds[5], true);
                                int iconX = contentX;
                                int iconY = contentY + (contentHeight >> 1) - (iconHeight >> 1);
                                measureFrame(uiSprites[iconSet & 0x7f], iconFrame, 0);
                                if (boundsRect[2] < iconWidth) {
                                    iconX += iconWidth - boundsRect[2] >> 1;
                                } else {
                                    iconWidth = boundsRect[2];
                                }
                                if (boundsRect[3] < iconHeight) {
                                    iconY = contentY + (contentHeight - boundsRect[3] >> 1);
                                }
                                setPosition(animationIds[5], iconX, iconY);
                                contentX += iconWidth + 2;
                                contentWidth -= iconWidth + 2;
                                belowIconY = contentY + (iconHeight + 3);
                                belowIconHeight = contentHeight - (iconHeight + 3);
                            }
                            if (titleId > -1) {
                                int titleStyle = 584;
                                if (textId < 0 && options < 0) {
                                    titleStyle = 2632;
                                }
                                int lineCount = drawResource(titleId, contentX, contentY, contentWidth, contentHeight, titleStyle, false);
                                // Each text block moves the next one down by its line count times
                                // the font's height (masked to 8 bits), plus 3, plus the gaps
                                // between lines. The font layer is chosen by the low 2 bits of titleStyle.
                                contentY = contentY + ((lineCount * fonts[titleStyle & 3].heights[0] & 0xff) + 3) + (lineCount - 1) * fonts[titleStyle & 3].getLineSpacing();
                                contentHeight = contentHeight - ((lineCount * fonts[titleStyle & 3].heights[0] & 0xff) + 3) - (lineCount - 1) * fonts[titleStyle & 3].getLineSpacing();
                            }
                            if (textId > -1) {
                                int lineCount = drawResource(textId, contentX, contentY, contentWidth, contentHeight, 576, false);
                                contentY = contentY + ((lineCount * fonts[0].heights[0] & 0xff) + 3) + (lineCount - 1) * fonts[0].getLineSpacing();
                                contentHeight = contentHeight - ((lineCount * fonts[0].heights[0] & 0xff) + 3) - (lineCount - 1) * fonts[0].getLineSpacing();
                            }
                            if (options > -1) {
                                // Options start below the icon when the icon is taller than the
                                // text above.
                                if (iconFrame > -1 && belowIconY > contentY) {
                                    contentY = belowIconY;
                                    contentHeight = belowIconHeight;
                                }
                                drawMenuItems(contentX, contentY, contentWidth, contentHeight, style);
                            }
                            dirtyFlags &= ~1;
                        }
                    }
                    if ((getTopWindowField(4) & 1) == 1 && !isFocusInRange()) {
                        int arrowTop = boxTop + (boxOpenHeight >> 8) + 3;
                        addWindowFlags(14, 1);
                        paintWindow(14, 110, arrowTop);
                    }
                    break;
                }
                if (phase == 0) {
                    // boxDepth counts nested boxes from 0 to 16. Every entry must be matched by
                    // the decrement on exit, because the box records are indexed by boxDepth - 1.
                    boxDepth = clampValue(boxDepth + 1, 0, 16);
                    resetFocus();
                    if (isScriptRunning()) {
                        setScriptWait(6, 0);
                    }
                    int titleId = getTopWindowField(0);
                    if (titleId == 6405) {
                        SoundManager.playIndexed(83);
                    } else if (titleId == 6403) {
                        SoundManager.playIndexed(84);
                    } else if (titleId == 6406 || titleId == 6402) {
                        SoundManager.playIndexed(82);
                    }
                    break;
                }
                if (phase == 1) {
                    if (pauseMenuOpen && getTopWindowField(11) == 1) {
                        paused = true;
                        clearPendingFlag();
                        pauseMenuOpen = false;
                        SoundManager.stopAll();
                        if (!miniGameOpen) {
                            SoundManager.play(locationObject.extras[12], 2);
                        }
                        musicRestartPending = false;
                    }
                    animationIds[5] = release(animationIds[5]);
                    animationIds[6] = release(animationIds[6]);
                    boxDepth = clampValue(boxDepth - 1, 0, 16);
                    resetFocus();
                    break;
                }
                if (phase == 5) {
                    activeMenu = 1;
                    int optionSet;
                    if ((optionSet = getTopWindowField(11)) != -1) {
                        buildMenu(optionSet, getTopWindowField(5), 1);
                    }
                    boxFullHeight = measureDialogHeight(getTopWindowField(9), getTopWindowField(0), getTopWindowField(1), getTopWindowField(2), getTopWindowField(3), getTopWindowField(11));
                    if ((getTopWindowField(4) & 4) == 4) {
                        // Bit 2 of parameter 4 centres the box in the view. Each box record is 14
                        // shorts, and fields 7 and 8 are the ones read back through getTopWindowField(7)
                        // and (8) as left and top. A 100-wide box in a 128-wide view starts at
                        // viewX + 14.
                        boxRecords[(boxDepth - 1) * 14 + 7] = (short) (viewX + (viewWidth >> 1) - (getTopWindowField(9) >> 1));
                        boxRecords[(boxDepth - 1) * 14 + 8] = (short) (viewY + (viewHeight >> 1) - (boxFullHeight >> 1));
                    }
                    boxFullHeight <<= 8;
                    boxLeft = getTopWindowField(7);
                    boxTop = getTopWindowField(8);
                    // A box that already has a size reopens at full size. Otherwise it grows from
                    // 3072, which is 12 units in fixed point.
                    if (boxOpenWidth != -1 && boxOpenHeight != -1) {
                        boxOpenWidth = getTopWindowField(9) << 8;
                        boxOpenHeight = boxFullHeight;
                    } else {
                        boxOpenWidth = 3072;
                        boxOpenHeight = 3072;
                    }
                    disableTopMenus();
                    disableBottomMenus();
                    if ((getTopWindowField(4) & 1) != 1) {
                        setObjectField(1, 8, 7, 4614);
                    }
                    if (getTopWindowField(3) > -1) {
                        animationIds[5] = release(animationIds[5]);
                        animationIds[5] = addAnimation(uiSprites[getTopWindowField(2) & 0x7f], 0, -130, -130, getTopWindowField(3), 6, 2, false, false, -1, -1, 0, 0, 2);
                        setAnimationFlag(animationIds[5], false);
                    }
                    int titleId;
                    // Only those four title ids, and only with boxCameraFollow equal to 1, keep the
                    // camera on the cursor. Every other box resets the camera.
                    if ((titleId = getTopWindowField(0)) != 6405 && titleId != 6403 && titleId != 6406 && titleId != 6402 || boxCameraFollow != 1) {
                        pushCursor(0, 0, 0, 0, 0, 12, 160, 0);
                        break;
                    }
                    pushCursor(cursorPixelX[activeCursor], cursorPixelY[activeCursor], cursorStateFlags[activeCursor], boundMinX[activeCursor], boundMaxX[activeCursor], boundMinY[activeCursor], boundMaxY[activeCursor], 0);
                    break;
                }
                if (phase != 4) break;
                animationIds[5] = release(animationIds[5]);
                animationIds[6] = release(animationIds[6]);
                popCursor(false, true);
                // Resetting the scroll applies only to the page whose first item is 3588.
                if (menuItemLabels[activeMenu][0] != 3588) break;
                menuSelections[activeMenu] = 0;
                break;
            }
            case 16: {
                updateToolWheel(screen, phase);
                break;
            }
            case 17: {
                if (phase == 2) {
                    // Mini-game types 1 to 4 finish on their first update frame; only type 5, the code
                    // terminal, runs frame by frame.
                    if (terminalType == 1) {
                        confirmChoice(true, 520);
                        popTop();
                        break;
                    }
                    if (terminalType == 2) {
                        confirmChoice(true, 520);
                        popTop();
                        break;
                    }
                    if (terminalType == 3) {
                        confirmChoice(true, 520);
                        popTop();
                        break;
                    }
                    if (terminalType == 4) {
                        confirmChoice(true, 520);
                        popTop();
                        break;
                    }
                    if (terminalType == 5) {
                        runCodeEntryStep();
                    }
                    break;
                }
                if (phase == 3) {
                    if (codeEntryState != 0 && terminalType == 5) {
                        paintTerminal(drawGraphics, screen);
                    }
                    break;
                }
                if (phase == 0) {
                    SoundManager.stopAll();
                    stateArgPos = stateArgStarts[stateTop];
                    terminalType = readIntBE(stateArgs, stateArgPos);
                    stateArgPos += 4;
                    unpackBank(3, -1);
                    // choiceUnitSlot starts 4 below dialogChoice.
                    choiceUnitSlot = dialogChoice - 4;
                    // hudWindowShown is saved here and restored on exit, because mini-games other than type
                    // 5 hide the HUD window.
                    savedHudWindowShown = hudWindowShown;
                    if (terminalType != 5) {
                        hudWindowShown = false;
                    }
                    disableTopMenus();
                    disableBottomMenus();
                    if (terminalType == 5) {
                        terminalSprite = createSequence(132, 0, true, false, 0);
                        pushCursor(cameraCenterX[cameraIndex] << 8, cameraCenterY[cameraIndex] << 8, 16842768, 0, 0, 0, 0, 0);
                        setSelectedFlag(true);
                        codeEntryState = 0;
                        clearBottomBar();
                    }
                    miniGameOpen = true;
                    miniGameResumed = false;
                    break;
                }
                if (phase == 1) {
                    miniGameOpen = false;
                    if (terminalType == 5) {
                        releaseClip(4);
                        terminalSprite = null;
                        // A code entry that ended in codeEntryState 4 keeps its cursor level and
                        // marks the state -1 instead.
                        if (codeEntryState == 4) {
                            codeEntryState = -1;
                        } else {
                            popCursor(false, true);
                        }
                    }
                    terminalType = 0;
                    hudWindowShown = savedHudWindowShown;
                    // musicRestartPending makes the next world resume restart the level music.
                    musicRestartPending = true;
                    break;
                }
                if (phase == 5) {
                    if (terminalType != 4 && terminalType != 5) {
                        pushCursor(viewWidth >> 1 << 8, viewHeight - (viewHeight >> 1) << 8, cursorStateFlags[activeCursor], 0, sceneWidth, 12, 160, 0);
                    }
                    setLabelText(-1, 0);
                    if (terminalType == 5) {
                        clearBottomBar();
                    }
                    miniGameResumed = true;
                    break;
                }
                if (phase == 4 && miniGameResumed) {
                    if (terminalType == 3) {
                        setAnimationFlag(animationIds[20], false);
                        setAnimationFlag(animationIds[21], false);
                    }
                    setObjectField(1, 8, 7, -1);
                    setLabelText(-1, 0);
                    if (terminalType != 4 && terminalType != 5) {
                        popCursor(false, true);
                    }
                }
                break;
            }
            case 19: {
                updatePowder(phase);
                break;
            }
            case 20: {
                updateSplash(phase);
                break;
            }
            case 23: {
                updateScrub(phase);
                break;
            }
            case 24: {
                if (phase == 2) {
                    // The low 2 bits of menuColumn hold the choice, 1 meaning on, and the value 4
                    // marks the screen as shown. Left moves from 0 to 1 and right from 1 to 0.
                    if (isKeyPressed(1028) && (menuColumn & 3) == 0) {
                        menuColumn = 5;
                    } else if (isKeyPressed(4352) && (menuColumn & 3) == 1) {
                        menuColumn = 4;
                    } else if (isKeyPressed(393248)) {
                        // The choice updates both SoundManager.enabled and soundEnabled before
                        // moving to the next screen.
                        soundEnabled = SoundManager.enabled = (menuColumn & 3) == 1;
                        enterState(10, false);
                    }
                    break;
                }
                if (phase == 3) {
                    // Nothing is drawn until the resume phase has set the shown bit.
                    if (menuColumn >> 2 != 1) {
                        break;
                    }
                    screenGraphics.setColor(expandColor(0));
                    screenGraphics.setClip(0, 0, 128, 160);
                    screenGraphics.fillRect(0, 0, 128, 160);
                    if ((menuColumn & 3) == 1) {
                        drawGradientRect(0, 78, 128, 10, 1660, 1079, false, true);
                        drawSlotIconsForward(72, 79, 52, 79, 0);
                    } else {
                        drawGradientRect(0, 88, 128, 10, 1660, 1079, false, true);
                        drawSlotIconsForward(72, 89, 52, 89, 0);
                    }
                    fonts[1].drawText(screenGraphics, getChunk(4096), 64, 66, 3);
                    fonts[1].drawText(screenGraphics, getChunk(3593), 64, 82, 3);
                    fonts[1].drawText(screenGraphics, getChunk(3588), 64, 92, 3);
                    bottomPanelDirty = true;
                    break;
                }
                if (phase == 5) {
                    resetList(0);
                    // The screen opens with the current sound setting preselected.
                    menuColumn = (byte) ((SoundManager.enabled ? 1 : 0) | 4);
                    break;
                }
                break;
            }
            default:
                break;
        }
    }

    private static void drawAnimation(Graphics g, int entityIndex, boolean isMainFrame)
    {
        Sprite sprite;
        // Hidden or missing actors get zeroed bounds, so no stale box from an earlier frame
        // remains.
        if( (sprite = animSprites[entityIndex]) == null || (animStateBits[entityIndex] & 8) != 0 || (animStateBits[entityIndex] & 64) == 0)
        {
            animBoxX[entityIndex] = 0;
            animBoxY[entityIndex] = 0;
            animBoxWidth[entityIndex] = 0;
            animBoxHeight[entityIndex] = 0;
            return;
        }
		
        byte palette = animPalettes[entityIndex];
        int savedPalette = sprite.getPalette();
		
        sprite.setPalette(palette);
        if(isMainFrame)
            setClipMode(g, animClipModes[entityIndex]);
        sprite.draw(g, animSequences[entityIndex], animSequenceFrames[entityIndex], animPosX[entityIndex], animPosY[entityIndex], animMirrorFlags[entityIndex]);
        // Restores the actor's own animation only when it was changed for this draw.
        if(palette != savedPalette)
            sprite.setPalette(savedPalette);
        animDrawnX[entityIndex] = animPosX[entityIndex];
        animDrawnY[entityIndex] = animPosY[entityIndex];
        sprite.getFrameBounds(frameBoundsRect, animSequences[entityIndex], animSequenceFrames[entityIndex], 0, 0, 0);
        // Bounds come in 8.8 fixed point; a left edge of -1280 puts the box 5 pixels left of animPosX.
        animBoxX[entityIndex] = (short)(animPosX[entityIndex] + (frameBoundsRect[0] >> 8));
        animBoxY[entityIndex] = (short)(animPosY[entityIndex] + (frameBoundsRect[1] >> 8));
        // The subtraction happens before the shift, so left -1280 and right 2560 give a width of
        // 15.
        animBoxWidth[entityIndex] = (short)(frameBoundsRect[2] - frameBoundsRect[0] >> 8);
        animBoxHeight[entityIndex] = (short)(frameBoundsRect[3] - frameBoundsRect[1] >> 8);
		
	}

    private static short findSprite(Sprite sprite, int channelIndex)
    {
		
        // A channelIndex of -1 matches any channel; the first match in animSlotIds order wins.
        for(int k = 0; k < animSlotsUsed; k++)
        {
            short slot = animSlotIds[k];
            if(animSprites[slot] == sprite && (animSequences[slot] == channelIndex || channelIndex == -1))
                return slot;
        }
        return -1;
    }

    public static final void setAnimClipMode(short targetIndex, int clipMode)
    {
        if(targetIndex < 0)
            return;
        animClipModes[targetIndex] = (byte)clipMode;
    }

    public static final void setAnimTarget(short index, int target, int targetArg)
    {
        if(index < 0)
            return;
        // -1 means unset, so the previous target is kept only when one was actually set.
        if(animTargets[index] != -1)
            appliedAnimTargets[index] = animTargets[index];
        animTargets[index] = target;
        if(animTargetArgs[index] != -1)
            prevAnimTargetArgs[index] = animTargetArgs[index];
        animTargetArgs[index] = targetArg;
    }

    private static boolean isTaskQueueEmpty()
    {
        // scriptQueueTop counts down as ids are pushed, so 5 means nothing is queued.
        if(scriptQueueTop == 5)
            return true;
        return false;
    }

    private static void clearTaskQueue()
    {
        if(queuedScripts == null)
            queuedScripts = new int[5];
        for(int i = 0; i < 5; i++)
            queuedScripts[i] = -1;

        scriptQueueTop = 5;
		currentScript = -1;
    }

    /**
     * Pushes index onto the stack of queued task ids. Returns false for a negative id, for an id
     * already queued, or when all five slots are used (scriptQueueTop 0).
     */
    private static boolean queueTask(int index)
    {
        if(index < 0)
            return false;
        boolean found = false;
        for(int i = 4; i >= scriptQueueTop; i--)
            if(queuedScripts[i] == index)
            {
                found = true;
                break;
            }

        if(found || scriptQueueTop == 0)
            return false;
        queuedScripts[--scriptQueueTop] = index;
        return true;
    }

    // each entry ends with a little-endian 16-bit value
    private static void resetTrackPositions(int script)
    {
        byte tracks[][] = scriptTracks[script];
        for(int j = 0; j < tracks.length; j++)
        {
            byte track[] = tracks[j];
            // For example, final bytes 0x34, 0x12 give 0x1234 = 4660. Each entry needs at least
            // two bytes.
            trackPositions[script][j] = (track[track.length - 2] & 0xff) + ((track[track.length - 1] & 0xff) << 8);
        }

    }

    private static void processQueue()
    {
        // Bit 8 is set before the first check and again after every advanceScripts call, so it
        // stays set for the whole drain.
        for(scriptStateFlags |= 8; hasActiveTasks(); advanceScripts(frameDelta))
			scriptStateFlags |= 8;

        cancelAllTasks();
    }

    private static boolean startNextTask()
    {
        if(hasActiveTasks() || isTaskQueueEmpty())
        {
            checkConditions(triggerConditions, -1L, -1);
            return false;
        }
        // Index 4 holds the earliest pushed id, so tasks start in the order they were queued.
        currentScript = scriptQueueTop < 0 || scriptQueueTop >= 5 ? -1 : queuedScripts[4];
        if(currentScript < 0)
        {
            checkConditions(triggerConditions, -1L, -1);
            return false;
        }
        resetTrackPositions(currentScript);
        // Read before scriptStateFlags is overwritten below, so the drain runs only if bit 8 was already
        // set.
        boolean wasFastForwarding = isFastForwarding();
        int script = currentScript;
        if(script >= 0)
        {
            // Saves taskLocation so cancelTask can rebuild sections with the value in force when
            // this task started.
            taskLocation = currentLocation;
            // Zero marks the task active, since every check treats a value of zero or more as
            // running.
            scriptClocks[script] = 0;
            scriptStateFlags = 1;
			scriptTicks = 83;
        }
        if(wasFastForwarding)
            processQueue();
        return true;
    }

    private static void cancelTask(int index)
    {
        if(!flushQueuedPopups(false))
            return;
        for(int i = 4; i >= scriptQueueTop; i--)
            if(queuedScripts[i] == index)
            {
                // Shifts the newer entries one slot toward index 4 to close the gap, keeping the
                // earliest id at index 4.
                for(int j = i; j >= scriptQueueTop; j--)
                    if(j == 0)
                        queuedScripts[0] = -1;
                    else
                        queuedScripts[j] = queuedScripts[j - 1];

                scriptQueueTop++;
                break;
            }

        // Read before scriptStateFlags is cleared so bit 8 can be restored while more tasks are still
        // queued.
        boolean wasFastForwarding = isFastForwarding();
        // Any negative value counts as inactive; -2 marks a cancelled task.
        scriptClocks[index] = -2;
        for(int j = 0; j < trackResumePoints[index].length; j++)
            trackResumePoints[index][j] = 0;

        scriptStateFlags = 0;
        if(wasFastForwarding && !isTaskQueueEmpty())
            scriptStateFlags |= 8;
        clearScriptWait();
        if(objects != null)
        {
            // Swaps in the saved mode only for writeSectionsForMode, then puts
            // currentLocation back.
            int savedLocation = currentLocation;
            currentLocation = taskLocation;
            writeSectionsForMode();
            currentLocation = savedLocation;
        }
    }

    private static void flagPending()
    {
        if(isScriptRunning())
            scriptStateFlags |= 2;
    }

    private static void clearPendingFlag()
    {
        if(pendingCommand[0] == -1)
            scriptStateFlags &= 0xfffffffd;
    }

    private static boolean isScriptWaiting()
    {
        if((scriptStateFlags & 2) != 0)
            return true;
        return false;
    }

    private static boolean isFastForwarding()
    {
        if((scriptStateFlags & 8) != 0)
            return true;
        return false;
    }

    private static int findSlotIndex(int id)
    {
        for(int i = 0; i < scriptIds.length; i++)
            if(scriptIds[i] == id)
                return i;

        return -1;
    }

    private static boolean hasActiveTasks()
    {
        if(scriptClocks != null)
        {
            for(int i = 0; i < scriptClocks.length; i++)
                if(scriptClocks[i] >= 0)
                    return true;

        }
        return false;
    }

    private static boolean isActive(int targetIndex)
    {
        if(targetIndex <= -1)
            return false;
        if(scriptClocks != null && targetIndex < scriptClocks.length && scriptClocks[targetIndex] >= 0)
            return true;
        return false;
    }

    private static boolean isScriptRunning()
    {
        // Bit 2 is set only while tasks are active and it was not already set.
        if(isScriptWaiting())
            return false;
        return hasActiveTasks();
    }

    private static void setScriptWait(int command, int limit)
    {
        flagPending();
        pendingCommand[0] = command;
        pendingCommand[1] = limit;
    }

    private static void clearScriptWait()
    {
        for(int i = 0; i < 2; i++)
            pendingCommand[i] = -1;

		clearPendingFlag();
        hoverIndex = -1;
    }

    private static void cancelAllTasks()
    {
        if(!isTaskQueueEmpty())
            clearTaskQueue();
        if(scriptTracks == null)
            return;
        for(int i = 0; i < scriptIds.length; i++)
            if(scriptClocks[i] >= 0)
                cancelTask(i);

    }

    private static boolean isFrozen()
    {
        if((scriptStateFlags & 4) != 0)
            return true;
        return false;
    }

	// Runs the script tracks; one script step is executed for every 83 accumulated ticks.
	private static void advanceScripts(int ticks) {
		if (scriptIds == null) {
			return;
		}
		// Command 13 is checked on every call, before the 83-tick gate, so flag 262176 can push
		// 278 even when no step is due.
		if (13 == pendingCommand[0]) {
			if (isKeyPressed(262176)) {
				addEvent(278);
			}
		}
		scriptTicks += ticks;
		if (scriptTicks < 83) {
			return;
		}
		// scriptTicks is reduced by every due step here. Steps skipped by the isScriptWaiting() return below
		// are not carried into the next call.
		int steps = scriptTicks / 83;
		scriptTicks -= steps * 83;
		for (int step = 0; step < steps; step++) {
			if (pendingCommand[0] != -1) {
				int cmd = pendingCommand[0];
				int limit = pendingCommand[1];
				int target = -1;
				switch (cmd) {
					case 0:
						if (anyKeyPressed()) {
							clearScriptWait();
						}
						break;
					case 1: target = 7; break;
					case 2:
						// The sign bit of the stateStack entry is masked off before comparing, so
						// only the low 31 bits select the skip case.
						if (taskLocation == 12 && currentScript == 13 && (stateStack[stateTop] & Integer.MAX_VALUE) == 4) {
							break;
						}
						// scriptWaitTimer is -1 while idle. The first step only arms it at 0, later
						// steps add frameDelta, and reaching the limit from pendingCommand[1]
						// disarms it and resets the targets.
						if (scriptWaitTimer == -1) {
							scriptWaitTimer = 0;
							break;
						}
						scriptWaitTimer += frameDelta;
						if (scriptWaitTimer >= limit) {
							scriptWaitTimer = -1;
							clearScriptWait();
						}
						break;
					case 3: target = 6; break;
					case 4: target = 3; break;
					case 5: target = 8; break;
					case 6: target = 13; break;
					case 7: target = 4; break;
					case 8: target = 17; break;
					case 9: target = 18; break;
					case 10: target = 19; break;
					case 11: target = 10; break;
					case 12: target = 12; break;
					case 13:
						setObjectField(1, 8, 7, 4100);
						target = 22;
						break;
				}
				if (target != -1) {
					if (isFastForwarding()) {
						addEvent(target);
					}
					if (removeEvent(target)) {
						clearScriptWait();
					}
				} else if (isFastForwarding()) {
					clearScriptWait();
				}
			}
			// While a target is pending, no script track advances in this step or any later step
			// of this call.
			if (isScriptWaiting()) {
				return;
			}
			for (int entity = 0; entity < scriptIds.length; entity++) {
				// A negative scriptClocks entry disables the entity's scripts. Otherwise it is the
				// entity's script clock. "now" takes the value before the increment, so the first
				// step of an entity sees tick 0.
				if (scriptClocks[entity] >= 0) {
					int idle = 1;
					byte[][] tracks = scriptTracks[entity];
					short now = scriptClocks[entity]++;
					for (int track = 0; track < tracks.length; track++) {
						Sprite2 unit = null;
						byte[] code = tracks[track];
						// Track layout: byte 0 is the kind, byte 1 the flag, then records. Each
						// record is a 2-byte little-endian stamp, a 1-byte command count, then
						// that many commands, each a 2-byte code plus its arguments. The track is
						// finished once the saved position is within the last two bytes.
						if (trackPositions[entity][track] < code.length - 2) {
							byte kind = code[0];
							byte flag = code[1];
							// Kind 2 tracks drive a unit found through trackUnitIds. Kind 1 tracks
							// move the position through setPosition.
							if (kind == 2) {
								unit = findUnitById(trackUnitIds[entity][track]);
							}
							int pos = trackPositions[entity][track];
							int targetX = 0;
							int targetY = 0;
							short lastMatch = -1;
							// Little-endian 16-bit read: bytes 0x34, 0x12 give 0x1234. The cast to
							// short makes 0xFFFF read as -1.
							short stamp = (short) ((code[pos] & 0xff) + ((code[pos + 1] & 0xff) << 8));
							pos += 2;
							byte count = code[pos++];
							int startIndex = 0;
							// A non-zero low half means this record was suspended part way.
							// Execution resumes at the stored command index, and the byte offset
							// is taken from the high half. The slot is then cleared so the resume
							// happens only once.
							if ((trackResumePoints[entity][track] & 0xffff) != 0) {
								startIndex = trackResumePoints[entity][track] & 0xffff;
								pos = trackResumePoints[entity][track] >> 16;
								trackResumePoints[entity][track] = 0;
							}
							for (int op = startIndex; op < count; op++) {
								short cmdCode = (short) ((code[pos] & 0xff) + ((code[pos + 1] & 0xff) << 8));
								pos += 2;
								// Codes 100 and up are engine commands. Their argument length
								// comes from getCommandArgLength, and the code always skips by that
								// length, not by how many bytes a case read. getCommandArgLength must
								// therefore match each case's argument layout.
								if (cmdCode >= 100) {
									if (!isFastForwarding()) {
										// Command 142 sets bit 4 of scriptStateFlags when the entity is
										// blocked in the current mode or bit 2 of gameFlags is
										// clear. Command 143 clears bit 4 again, but only while
										// isFrozen() holds.
										if (cmdCode == 142 && (isCellMarked(currentLocation, entity) || (gameFlags & 2) != 2)) {
											scriptStateFlags |= 4;
										}
									}
									if (!isFastForwarding()) {
										if (cmdCode == 143 && isFrozen()) {
											scriptStateFlags &= ~4;
										}
									}
									// While frozen, engine commands are stepped over without
									// running.
									if (isFrozen()) {
										pos += getCommandArgLength(cmdCode);
									} else {
										int argPos = pos;
										int cmdLen = getCommandArgLength(cmdCode);
										// Engine commands fire only on the exact tick of their
										// record. Records reached late are skipped without effect.
										if (now == stamp) {
											switch (cmdCode) {
												case 101:
													if (!isFastForwarding()) {
														short dialogId = (short) readShortLE(code, argPos);
														argPos += 2;
														short mode = (short) readShortLE(code, argPos);
														argPos += 2;
														short layout = (short) readShortLE(code, argPos);
														argPos += 2;
														short portrait1 = (short) readShortLE(code, argPos);
														argPos += 2;
														short portrait1Anim = (short) readShortLE(code, argPos);
														argPos += 2;
														short portrait2 = (short) readShortLE(code, argPos);
														argPos += 2;
														short dialogExtra = (short) readShortLE(code, argPos);
														// Only mode == 2 applies the six values. Any other
														// value clears gameThread.
														if (mode == 2) {
															startDialogue(dialogId, layout, portrait1, portrait1Anim, portrait2, dialogExtra);
															removeAllEvents(13);
															setScriptWait(6, 0);
														} else {
															gameThread = null;
														}
													}
													break;
												case 102:
													flushQueuedPopups(false);
													break;
												case 103: {
													short location = (short) readShortLE(code, argPos);
													argPos += 2;
													short objectNumber = (short) readShortLE(code, argPos);
													argPos += 2;
													short state = (short) readShortLE(code, argPos);
													int sum = objectNumber;
													// Turns the script's index objectNumber into an index inside
													// objects by subtracting the sizes of the
													// qualifying earlier groups.
													for (int k = 0; k < locationObjectCounts.length; k++) {
														if (k < location && locationOrder[k] <= location) {
															sum -= locationObjectCounts[locationOrder[k]];
														}
													}
													short idx = (short) sum;
													Sprite2 sprite;
													// Only the current sprite passes its slot value from
													// objects. For other sprites -1 is passed.
													if (location == loadedLocation) {
														sprite = objects[idx];
														if (interrogationActive && topicChoice >= 0 && questionCount > 1) {
															Sprite2 topic = interrogationTopics[listedTopics[topicChoice]];
															if (((short) topic.attributes[6] & 2) == 0) {
																setSideMenusEnabled((state & 2) != 0);
															}
														}
														setSlotState(location, idx, state, (short) sprite.attributes[1], true);
													} else {
														setSlotState(location, idx, state, -1, true);
													}
													break;
												}
												case 104: {
													short command = (short) readShortLE(code, argPos);
													argPos += 2;
													short limit = (short) readShortLE(code, argPos);
													setScriptWait(command, limit);
													break;
												}
												case 105: {
													short screenType = (short) readShortLE(code, argPos);
													argPos += 2;
													int value = readIntLE(code, argPos);
													removeAllEvents(18);
													if (!isFastForwarding()) {
														if (screenType == 1) {
															// Each of these writes puts a 4-byte value at the
															// current level's data offset. The pushState number
															// that follows depends on screenType, and an unlisted screenType
															// writes nothing.
															stateArgPos = stateArgStarts[stateTop + 1];
															writeInt(stateArgs, stateArgPos, value);
															stateArgPos += 4;
															pushState(19);
														} else if (screenType == 6) {
															stateArgPos = stateArgStarts[stateTop + 1];
															writeInt(stateArgs, stateArgPos, value);
															stateArgPos += 4;
															pushState(20);
														} else if (screenType == 7) {
															stateArgPos = stateArgStarts[stateTop + 1];
															writeInt(stateArgs, stateArgPos, value);
															stateArgPos += 4;
															pushState(22);
														} else if (screenType == 8) {
															stateArgPos = stateArgStarts[stateTop + 1];
															writeInt(stateArgs, stateArgPos, value);
															stateArgPos += 4;
															pushState(23);
														}
													}
													break;
												}
												case 107:
													if (!isFastForwarding()) {
														addEvent(265);
													}
													setScriptWait(11, 0);
													break;
												case 108: {
													short action = (short) readShortLE(code, argPos);
													argPos += 2;
													short value = (short) readShortLE(code, argPos);
													handleAction(action, value);
													break;
												}
												case 109: {
													short listKind = (short) readShortLE(code, argPos);
													argPos += 2;
													short flagMask = (short) readShortLE(code, argPos);
													argPos += 2;
													short listAction = (short) readShortLE(code, argPos);
													if (!isFastForwarding()) {
														stateArgPos = stateArgStarts[stateTop + 1];
														writeInt(stateArgs, stateArgPos, listKind);
														stateArgPos += 4;
														writeInt(stateArgs, stateArgPos, flagMask);
														stateArgPos += 4;
														writeInt(stateArgs, stateArgPos, listAction);
														stateArgPos += 4;
														// The three values are followed by a marker byte of
														// 1. During a repeat they are kept in itemListKind,
														// itemListFlagMask and itemListAction instead of being written.
														stateArgs[stateArgPos++] = 1;
														if (listKind == 3) {
															pushState(5);
														} else if (!(currentLocation == 3) || (currentLocation == 3 && bannerBlinkMs > 0)) {
															pushState(4);
														}
													} else {
														itemListKind = listKind;
														itemListFlagMask = flagMask;
														itemListAction = listAction;
													}
													break;
												}
												case 110: {
													short hotspot = (short) findEntityIndex((short) readShortLE(code, argPos));
													focusIndex = hotspot;
													moveTo((hotspots[hotspot].getScreenX() + (hotspots[hotspot].extras[2] >> 1)) << 8, (hotspots[hotspot].getScreenY() + (hotspots[hotspot].extras[3] >> 1)) << 8);
													break;
												}
												case 113: {
													if (caseStats[25] == 1 && findTopSlot() > 2) {
														gameFlags &= ~4;
													}
													int rank = findTopSlot() - 1;
													byte[] data = getChunk(0x1001);
													// Sets the last byte of the chunk to a digit
													// character. This only yields a single digit while
													// rank is 0 to 9.
													data[data.length - 1] = (byte) (rank + '0');
													fonts[0].measure(data, false);
													int sumRank = 0;
													int ratioCount = 0;
													if (caseStats[21] + caseStats[24] > 0) {
														// Accuracy-style ratio with caseStats[24] weighted
														// at half. Example: [20] = 30, [21] = 40, [24] = 20
														// gives 300000 / (4000 + 1000) = 60. The guard above
														// keeps the denominator from being zero.
														sumRank += clampValue(caseStats[20] * 100 * 100 / (caseStats[21] * 100 + caseStats[24] * 50 * 100 / 100), 0, 100);
														++ratioCount;
													}
													if (caseStats[23] > 0) {
														sumRank += clampValue(caseStats[22] * 100 / caseStats[23], 0, 100);
														++ratioCount;
													}
													int avgStat = (caseStats[16] + caseStats[17] + caseStats[18] + caseStats[19]) / 4;
													int avgRank = ratioCount > 0 ? sumRank / ratioCount : 0;
													// With no caseStats[1], the percentage falls back
													// to half of the average rank.
													int pct = clampValue(caseStats[1] > 0 ? caseStats[0] * 100 / caseStats[1] : avgRank >> 1, 0, 100);
													int mult = 25;
													if (caseStats[25] == 1) {
														mult = 50;
													} else if (caseStats[25] == 2) {
														mult = 100;
													}
													// Weighted rating scaled by difficulty. Example: pct
													// 80, avgStat 50, avgRank 60, mult 50 gives (2000 +
													// 1500 + 1800) * 50 / 100 = 2650. The limits are
													// scaled the same way: gold needs 3000 and silver
													// 1750, so this rating is silver.
													int rating = (pct * 25 + avgStat * 30 + avgRank * 30) * mult / 100;
													int[] silverLimit = new int[]{3500, 3500, 3500, 3500};
													int[] goldLimit = new int[]{6000, 6000, 6000, 6000};
													// The table column is clamped to 0..3 so
													// findTopSlot() values outside 2..5 still index the
													// four-entry arrays.
													int rankIndex = clampValue(findTopSlot() - 2, 0, 3);
													latestRatings[rankIndex] = (short) rating;
													// The table keeps the best rating per difficulty and
													// rank. latestRatings always takes the latest one.
													if (scoreTable[caseStats[25]][rankIndex] < rating) {
														scoreTable[caseStats[25]][rankIndex] = (short) rating;
													}
													clearCaseStats();
													int msgId = rankIndex == 3 ? 4884 : 4876;
													if (rating >= goldLimit[rankIndex] * mult / 100) {
														msgId = rankIndex == 3 ? 4882 : 4874;
													} else if (rating >= silverLimit[rankIndex] * mult / 100) {
														msgId = rankIndex == 3 ? 4883 : 4875;
													}
													setObjectField(1, 18, 5, msgId);
													// Rounds to tenths: 84 gives 8 and 85 gives 9.
													setObjectField(1, 20, 9, (pct + 5) / 10);
													setObjectField(1, 20, 11, (avgRank + 5) / 10);
													openDialog(18, 93, false);
													setScriptWait(6, 0);
													break;
												}
												case 114: {
													if (recordMode) {
														appendRecordTo(findTopSlot() <= 0 ? "CSI" : "CSI" + "_0" + findTopSlot());
													}
													break;
												}
												case 116:
													checkItemTriggers(true, false);
													break;
												case 118:
													clearSaveData();
													// The flags are set before the sections are written
													// and the record store is saved, so the saved data
													// includes them.
													if (caseStats[25] == 1) {
														gameFlags |= 32;
													}
													difficultiesDone[caseStats[25]] = 1;
													gameFlags |= 1;
													writeSection(1);
													writeSection(4);
													saveRecordStore();
													gameCompleted = true;
													handleAction(1, 0);
													break;
												case 119: {
													short entityId = (short) readShortLE(code, argPos);
													if (!isFastForwarding()) {
														focusIndex = (short) findEntityIndex(entityId);
														handleInput();
													}
													break;
												}
												case 121: {
													short recordIndex = (short) readShortLE(code, argPos);
													argPos += 2;
													short newCount = (short) readShortLE(code, argPos);
													int base = recordIndex * 12;
													if (locationRecords[base] < 1 && newCount >= 1 && recordIndex != 1 && !isFastForwarding()) {
														// Key 1 never shows this panel. For other keys it
														// appears only when the count rises from below 1 to
														// at least 1.
														showPopup(6404, locationRecords[base + 2], 133, 18);
													}
													if (setItemCount(recordIndex, newCount)) {
														writeSection(5);
														writeSection(6);
													}
													break;
												}
												case 122: {
													short arg1 = (short) readShortLE(code, argPos);
													argPos += 2;
													short arg2 = (short) readShortLE(code, argPos);
													argPos += 2;
													short level = (short) (readShortLE(code, argPos) & 255);
													int key = arg1 | arg2;
													// The key's high byte is the row and the low byte
													// the column. Each column uses two shorts: the level
													// in the low byte at col * 2 and a value at col * 2
													// + 1.
													int row = key >> 8;
													int col;
													int colIdx = (col = key & 255) << 1;
													// Levels only ever rise. A lower or equal level is
													// ignored, and the update keeps the entry's high
													// byte.
													if ((itemTable[row][colIdx] & 255) < level) {
														itemTable[row][colIdx] &= -256;
														itemTable[row][colIdx] |= level;
														long packed = packKey(2, level, key);
														checkConditions(triggerConditions, packed, -1);
														int rowBase = row << 8;
														if (col > 7 && rowBase != 0) {
															if (level == 1) {
																if (rowBase == 256) {
																	if (!isFastForwarding()) {
																		showPopup(6405, itemTable[row][(col << 1) + 1], 133, 22);
																	}
																} else if (!isFastForwarding()) {
																	showPopup(6403, itemTable[row][(col << 1) + 1], 133, 12);
																}
																updateCaseCounts();
															} else if (level == 2 && rowBase == 256) {
																updateCaseCounts();
																if (!isFastForwarding()) {
																	showPopup(6408, itemTable[row][(col << 1) + 1], 133, 22);
																}
															}
														}
													}
													break;
												}
												case 123: {
													short tool = (short) readShortLE(code, argPos);
													argPos += 2;
													short value = (short) readShortLE(code, argPos);
													if (setSlotValue(tool * 6, value)) {
														buildIndexList();
													}
													break;
												}
												case 124: {
													short entry = (short) readShortLE(code, argPos);
													argPos += 2;
													short value = (short) readShortLE(code, argPos);
													int oldValue = setItemState(entry, value);
													// A change counts only when the low byte differs
													// from the requested one and the oldValue's low byte is
													// not 16.
													boolean changedFlag = (oldValue & 255) != (value & 255) && (oldValue & 255) != 16;
													short sIdx;
													short itemVal = (sIdx = itemEntries[entry * 3 + 1]) != -1 ? itemTable[sIdx >> 8][1] : -1;
													// Entries 87 to 90 and entries 4 to 85 report
													// through different panels. Entry 86 and anything
													// outside these ranges show nothing.
													if (entry > 86 && entry < 91) {
														if (changedFlag && (0xff & value & 4) == 4 && !isFastForwarding()) {
															showPopup(6406, itemVal, 133, 19);
														}
													} else if (entry > 3 && entry < 86 && changedFlag) {
														if ((0xff & value & 4) == 4) {
															int row2 = itemEntries[entry * 3 + 1] >> 8;
															short rowVal = itemTable[row2][11];
															if (!isFastForwarding()) {
																showPopup(6402, itemVal, 135, rowVal);
															}
															if (hudWindowShown && !letterboxShown && !scriptHasControl && currentLocation != 3) {
																updateItemCounts(currentLocation);
															}
														} else if ((0xff & value & 32) == 32 && !isFastForwarding()) {
															showPopup(6400, itemVal, 133, 6);
														}
													}
													break;
												}
												case 125: {
													byte row = code[argPos++];
													byte shown = code[argPos++];
													if (!isFastForwarding()) {
														if (row == 0) {
															locationObject.extras[8] = shown;
															if (shown == 0) {
																disableTopMenus();
															}
														} else if (row == 1) {
															locationObject.extras[9] = shown;
															if (shown == 0) {
																disableBottomMenus();
															}
														}
													}
													break;
												}
												case 126: {
													short item = (short) readShortLE(code, argPos);
													argPos += 2;
													short value = (short) readShortLE(code, argPos);
													itemEntries[item * 3 + 2] = value;
													break;
												}
												case 128: {
													short left = (short) readShortLE(code, argPos);
													argPos += 2;
													short right = (short) readShortLE(code, argPos);
													// Halves the coordinates with truncation: 50 gives
													// 60000 / 24 / 100 = 25, and 51 also gives 25.
													short minX = (short) (left * 12 * 100 / 24 / 100);
													short maxX = (short) (right * 12 * 100 / 24 / 100);
													if (!isFastForwarding()) {
														setCursorBounds(minX, maxX, 0, sceneHeight + viewY);
													}
													break;
												}
												case 129: {
													short arg1 = (short) readShortLE(code, argPos);
													argPos += 2;
													int value = readIntLE(code, argPos);
													if (!isFastForwarding()) {
														setSelectedFlag(arg1 == 0);
														setCursorFlags(value | getCursorType());
													}
													break;
												}
												case 130: {
													short x = (short) readShortLE(code, argPos);
													argPos += 2;
													short y = (short) readShortLE(code, argPos);
													if (!isFastForwarding()) {
														moveTo(x << 8, y << 8);
													}
													break;
												}
												case 132: {
													short soundId = (short) readShortLE(code, argPos);
													if (!isFastForwarding()) {
														SoundManager.playIndexed(soundId);
													}
													break;
												}
												case 134: {
													short arg1 = (short) readShortLE(code, argPos);
													argPos += 2;
													short arg2 = (short) readShortLE(code, argPos);
													stateArgPos = stateArgStarts[stateTop + 1];
													writeInt(stateArgs, stateArgPos, arg1);
													stateArgPos += 4;
													writeInt(stateArgs, stateArgPos, arg2);
													stateArgPos += 4;
													pushState(7);
													break;
												}
												case 135:
													if (interrogationActive) {
														popTop();
													}
													break;
												case 139:
													if (solvedTopic > -1) {
														setSlotState(loadedLocation, interrogationTopics[solvedTopic].slot, 0, -1, true);
														setSlotState(loadedLocation, interrogationTopics[solvedTopic].slot, 4, -1, true);
													}
													break;
												case 140:
													if (solvedTopic > -1) {
														setSlotState(loadedLocation, interrogationTopics[solvedTopic].slot, 6, -1, true);
													}
													break;
												case 149: {
													short value = (short) readShortLE(code, argPos);
													argPos += 2;
													short itemKey = (short) readShortLE(code, argPos);
													argPos += 2;
													short column = (short) readShortLE(code, argPos);
													argPos += 2;
													short textId = (short) readShortLE(code, argPos);
													if (itemFieldEquals((short) (itemKey >> 8), column, value)) {
														showPopup(-1, textId, 133, -1);
													}
													break;
												}
												case 152: {
													int color = readIntLE(code, argPos);
													// The 24-bit color occupies four bytes in the
													// stream, so the following arguments start four
													// bytes later.
													argPos += 4;
													short duration = (short) readShortLE(code, argPos);
													argPos += 2;
													short period = (short) readShortLE(code, argPos);
													if (!isFastForwarding()) {
														flashDuration = duration;
														flashColor = color;
														flashPeriod = period;
														flashTimer = 0;
														removeEvent(7);
													}
													break;
												}
												case 153: {
													byte show = code[argPos++];
													short duration = (short) readShortLE(code, argPos);
													if (!isFastForwarding()) {
														if (show == 1) {
															if (!letterboxShown) {
																letterboxShown = true;
																cutscene = true;
																setTransitionStart(1, 0, 0, 0, 128, 0, 0);
																setTransitionTarget(1, duration, duration, 0, 0, 128, 12, 0);
																setTransitionStart(0, 0, 0, 147, 128, 33, 0);
																setTransitionTarget(0, duration, duration, 0, 114, 128, 33, 0);
																markDirty(0);
															}
														} else if (show == 0) {
															slideBarsOut(duration);
														}
													}
													break;
												}
												case 154: {
													short duration = (short) readShortLE(code, argPos);
													argPos += 2;
													short amplitude = (short) readShortLE(code, argPos);
													argPos += 2;
													short periodX = (short) readShortLE(code, argPos);
													argPos += 2;
													short periodY = (short) readShortLE(code, argPos);
													if (!isFastForwarding()) {
														viewShakeElapsed = 0;
														viewShakePhaseX = 0;
														viewShakePhaseY = 0;
														viewShakePeriodX = periodX;
														viewShakePeriodY = periodY;
														viewShakeAmplitude = amplitude;
														viewShakeDuration = duration;
														viewShakeDirX = 0;
														viewShakeDirY = 0;
														removeEvent(6);
													}
													break;
												}
												case 155: {
													short duration = (short) readShortLE(code, argPos);
													argPos += 2;
													short amplitude = (short) readShortLE(code, argPos);
													argPos += 2;
													short rawPeriodX = (short) readShortLE(code, argPos);
													argPos += 2;
													short rawPeriodY = (short) readShortLE(code, argPos);
													if (!isFastForwarding()) {
														// The periods are forced to at least 1.
														short periodY = rawPeriodY <= 0 ? 1 : rawPeriodY;
														short periodX = rawPeriodX <= 0 ? 1 : rawPeriodX;
														panelShakeElapsed = 0;
														panelShakePhaseX = 0;
														panelShakePhaseY = 0;
														panelShakePeriodX = periodX;
														panelShakePeriodY = periodY;
														panelShakeDirX = 0;
														panelShakeDirY = 0;
														panelShakeDuration = duration;
														panelShakeAmplitude = amplitude;
														removeEvent(14);
														SoundManager.playIndexed(86);
													}
													break;
												}
												case 156:
													if (!isFastForwarding()) {
														stopShakes();
													}
													break;
												case 157: {
													short button = (short) readShortLE(code, argPos);
													if (!isFastForwarding()) {
														if (button == 0) {
															toggleObjectFlag(8, 4, false);
															setObjectField(1, 8, 4, 3);
															// The old animation is released before its id in
															// animationIds is replaced.
															animationIds[1] = release(animationIds[1]);
															animationIds[1] = addAnimation(uiSprites[0], 0, 3, 122, 0, 6, 2, false, false, -1, -1, 0, 0, 2);
															leftButtonFlashing = true;
														} else if (button == 1) {
															toggleObjectFlag(8, 3, false);
															animationIds[2] = release(animationIds[2]);
															animationIds[2] = addAnimation(uiSprites[0], 0, 109, 122, 1, 6, 2, false, false, -1, -1, 0, 0, 2);
														}
													}
													break;
												}
												case 159:
													scriptHasControl = true;
													pushCursor(cursorPixelX[activeCursor], cursorPixelY[activeCursor], cursorStateFlags[activeCursor], boundMinX[activeCursor], boundMaxX[activeCursor], boundMinY[activeCursor], boundMaxY[activeCursor], 0);
													setSelectedFlag(false);
													playerHasControl = false;
													focusIndex = -1;
													break;
												case 160:
													resetPendingState();
													break;
												case 162: {
													short x = (short) readShortLE(code, argPos);
													argPos += 2;
													short y = (short) readShortLE(code, argPos);
													argPos += 2;
													short textId = (short) readShortLE(code, argPos);
													if (!isFastForwarding()) {
														textBubble[0] = (short) worldToScreenX(x);
														textBubble[1] = (short) worldToScreenY(y);
														textBubble[2] = textId;
														textBubbleShown = true;
													}
													break;
												}
												case 163:
													if (!isFastForwarding()) {
														textBubbleShown = false;
													}
													break;
												case 167: {
													short arg1 = (short) readShortLE(code, argPos);
													stateArgPos = stateArgStarts[stateTop + 1];
													writeInt(stateArgs, stateArgPos, arg1);
													stateArgPos += 4;
													pushState(17);
													break;
												}
												case 170: {
													int value = readIntLE(code, argPos);
													if (!isFastForwarding()) {
														stateArgPos = stateArgStarts[stateTop + 1];
														writeInt(stateArgs, stateArgPos, value);
														stateArgPos += 4;
														pushState(2);
													}
													break;
												}
												case 171:
													if (!isFastForwarding()) {
														addEvent(267);
														if ((hotspotFilter & 64) != 0 || (hotspotFilter & 128) != 0 || (hotspotFilter & 256) != 0 || (hotspotFilter & 512) != 0 || (hotspotFilter & 1024) != 0 || (hotspotFilter & 2048) != 0 || (hotspotFilter & 4096) != 0) {
															setScriptWait(12, 0);
														}
													}
													break;
												case 173: {
													short mode = (short) readShortLE(code, argPos);
													if (!isFastForwarding()) {
														setCameraFollow(mode);
													}
													break;
												}
												case 176: {
													short arg1 = (short) readShortLE(code, argPos);
													argPos += 2;
													// The second 2-byte argument is skipped, and the
													// third is used as the count.
													argPos += 2;
													setItemCount(arg1, (short) readShortLE(code, argPos));
													break;
												}
												case 177:
													break;
											}
										}
										// Resumes after the command by its table length, not by
										// argPos.
										pos += cmdLen;
										// Suspends mid-record when a command raises a target. The
										// decrement undoes this step's clock increment so the same
										// tick is replayed, and the return ends the whole call.
										// The resume index is at least 1, so it is never mistaken
										// for the empty value 0.
										if (isScriptWaiting() && op + 1 != count && !isFastForwarding()) {
											// resume point: next opcode index in the low 16 bits, byte offset in the high 16 bits
											trackResumePoints[entity][track] = op + 1 & 0xffff | (short) pos << 16;
											scriptClocks[entity]--;
											return;
										}
									}
									continue;
								}
								// While frozen, movement commands are stepped over by their
								// argument size without any effect.
								if (isFrozen()) {
									switch (cmdCode) {
										case 11:
										case 12:
										case 21:
										case 31:
										case 41:
											pos += 2;
											pos += 2;
											break;
										case 13:
											pos++;
											pos += 2;
											pos += 2;
											break;
										case 22:
										case 32:
										case 42:
											pos++;
											break;
										case 23:
										case 43:
											pos += 4;
											break;
										case 24:
										case 44:
											pos += 4;
											break;
									}
									continue;
								}
								switch (cmdCode) {
									case 11:
									case 12:
									case 21:
									case 31:
									case 41: {
										int newX = (short) ((code[pos] & 255) + ((code[pos + 1] & 255) << 8));
										pos += 2;
										int newY = (short) ((code[pos] & 255) + ((code[pos + 1] & 255) << 8));
										pos += 2;
										// -1 keeps the current coordinate: the unit's value for
										// unit tracks, otherwise the camera position.
										if (newX == -1) {
											int fallback;
											if (unit != null) {
												fallback = (short) unit.attributes[2];
											} else {
												fallback = cameraCenterX[cameraIndex];
											}
											newX = fallback;
										}
										if (newY == -1) {
											int fallback;
											if (unit != null) {
												fallback = (short) unit.attributes[3];
											} else {
												fallback = cameraCenterY[cameraIndex];
											}
											newY = fallback;
										}
										// Only records that have not passed yet set the
										// destination. A passed record leaves the target at 0, 0.
										if (now <= stamp) {
											targetX = newX;
											targetY = newY;
											// Code 11 shifts the destination by 64, 54.
											if (cmdCode == 11) {
												targetX += 64;
												targetY += 54;
											}
											lastMatch = stamp;
										}
										// With flag 1 the move is spread over the remaining ticks
										// further down. Any other flag jumps straight to the
										// target, converted to 8-bit fixed point.
										if (flag != 1) {
											if (kind == 1) {
												setCameraPosition(targetX << 8, targetY << 8);
											} else if (unit != null) {
												unit.setAttribute(2, targetX);
												unit.setAttribute(3, targetY);
											}
										}
										continue;
									}
									case 13: {
										short slot = (short) (code[pos++] & 255);
										short dx = (short) ((code[pos] & 255) + ((code[pos + 1] & 255) << 8));
										pos += 2;
										short dy = (short) ((code[pos] & 255) + ((code[pos + 1] & 255) << 8));
										pos += 2;
										Sprite2 other;
										// Moves relative to another unit of this entity, chosen by
										// the slot byte. The move aims at that unit's centre: half
										// the sheet bounds, or half of anchors 2 and 3 for kind 1
										// units.
										if (now <= stamp && (other = findUnitById(trackUnitIds[entity][slot])) != null) {
											short baseX = (short) other.attributes[2];
											short baseY = (short) other.attributes[3];
											targetX = baseX + dx;
											targetY = baseY + dy;
											if (other.hasSpriteSet()) {
												measureFrame(other.sprite, (short) other.attributes[5], 0);
												targetX += boundsRect[2] >> 1;
												targetY += boundsRect[3] >> 1;
											} else {
												if (other.kind == 1) {
													targetX += other.extras[2] >> 1;
													targetY += other.extras[3] >> 1;
												}
											}
											moveTo(targetX << 8, targetY << 8);
											lastMatch = stamp;
										}
										continue;
									}
									case 22:
									case 32:
									case 42:
										// Sets unit value 5 from the byte. The byte is always
										// consumed, even when no unit is bound.
										if (stamp <= now) {
											byte value = code[pos];
											if (unit != null) {
												unit.setAttribute(5, value);
											}
										}
										++pos;
										continue;
									case 23:
									case 43:
										pos += 4;
										continue;
									case 24:
									case 44:
										pos += 4;
										continue;
									case 34:
									case 35:
									case 36:
										pos += 2;
									// Codes 34 to 36 carry one extra 2-byte field and then fall
									// through. The argument count is (code - 34) % 3 + 1, so 34
									// and 37 take one field, 35 and 38 two, and 36 and 39 three.
									// Code 36 therefore consumes 8 bytes.
									case 37:
									case 38:
									case 39:
										int argCount;
										if ((argCount = (cmdCode - 34) % 3 + 1) >= 1) {
											pos += 2;
										}
										if (argCount >= 2) {
											pos += 2;
										}
										if (argCount >= 3) {
											pos += 2;
										}
								}
								continue;
							}
							// The saved position moves past this record only once its stamp has
							// been reached. An earlier position is re-read on the next step.
							if (stamp == now) {
								trackPositions[entity][track] = pos;
							} else if (stamp < now) {
								trackPositions[entity][track] = pos;
							}
							// The entity stays busy while any track has records left or a target
							// is pending.
							if (trackPositions[entity][track] < code.length - 2 || isScriptWaiting()) {
								idle = 0;
							}
							if (lastMatch >= 0 && flag == 1) {
								if (kind == 1) {
									// Linear steps toward the target that land exactly on tick
									// lastMatch. Example: target 100, current 40, lastMatch 5, now
									// 2 gives 60 / 4 = 15 per step. On the last tick the divisor
									// is 1. The addition binds before << 8, so the sum is what
									// gets converted to fixed point.
									int dxStep = (targetX - cameraCenterX[cameraIndex]) / (lastMatch - now + 1);
									int dyStep = (targetY - cameraCenterY[cameraIndex]) / (lastMatch - now + 1);
									setCameraPosition(cameraCenterX[cameraIndex] + dxStep << 8, cameraCenterY[cameraIndex] + dyStep << 8);
								} else if (unit != null) {
									int stepX = (targetX - (short) unit.attributes[2]) / (lastMatch - now + 1);
									int stepY = (targetY - (short) unit.attributes[3]) / (lastMatch - now + 1);
									unit.setAttribute(2, (short) unit.attributes[2] + stepX);
									unit.setAttribute(3, (short) unit.attributes[3] + stepY);
								}
							}
						}
					}
					// When every track is done, the entity's task is cancelled, it is marked as
					// finished in finishedScripts for slot taskLocation, and the next task starts.
					if (idle != 0) {
						cancelTask(entity);
						resetTrackPositions(entity);
						finishedScripts[taskLocation][entity] = 1;
						startNextTask();
					}
				}
			}
		}
	}

    /**
     * Ids start at 100, so id 100 reads commandArgSizes[0]; smaller ids are outside the table.
     */
    private static int getCommandArgLength(int command)
    {
        return commandArgSizes[command - 100];
    }

    // Sends every queued rectangle as a command unless discard is set, then empties the queue.
    private static boolean flushQueuedPopups(boolean discard)
    {
        if(queuedPopupCount > 0)
        {
            if(!discard)
            {
                for(int index = queuedPopupCount - 1; index >= 0; index--)
                {
                    loadWindowTemplate(0);
                    setWindowField(0, queuedPopups[index][0]);
                    setWindowField(1, queuedPopups[index][1]);
                    setWindowField(2, queuedPopups[index][2]);
                    setWindowField(3, queuedPopups[index][3]);
                    setWindowField(8, viewY + 19);
                    // The order number counts up in sending order. With three queued rectangles,
                    // index 2 is sent first as 0 and index 0 last as 2.
                    boxQueueOrders[boxDepth] = (short)(queuedPopupCount - 1 - index);
                    pushState(14);
                }
            }
            queuedPopupCount = 0;
            // With rectangles queued, the result is discard itself; with an empty queue it is
            // always true.
            return discard;
        }
        return true;
    }

    private static boolean isCellMarked(int row, int column)
    {
        // Only the value 1 counts as marked.
        if(finishedScripts[row][column] == 1)
            return true;
        return false;
    }

    public static final int getAnimSequence(int index)
    {
        if(index <= -1)
            return 0;
        return animSequences[index];
    }

    public static final int getAnimFrame(int index)
    {
        if(index <= -1)
            return 0;
        return animSequenceFrames[index];
    }

    public static final int getAnimDrawFlags(int index)
    {
        if(index <= -1)
            return 0;
        return animMirrorFlags[index];
    }

    /**
     * Unknown modes leave the current clip unchanged. Mode 4 needs customClip to hold x, y, width
     * and height.
     */
    public static final void setClipMode(Graphics graphics, int mode)
    {
        if(mode == 0)
        {
            graphics.setClip(0, 0, 129, 161);
            return;
        }
        if(mode == 1)
        {
            // The clip rectangle is inclusive, hence the extra pixel in each direction.
            graphics.setClip(viewClipX, viewClipY, viewClipWidth + 1, viewClipHeight + 1);
            return;
        }
        if(mode == 2)
        {
            graphics.setClip(0, 12, 128, 108);
            return;
        }
        if(mode == 3)
        {
            graphics.setClip(menuX + 1, menuY + 1, 20, 75);
            return;
        }
        if(mode == 4)
        {
            graphics.setClip(customClip[0], customClip[1], customClip[2], customClip[3]);
            return;
        }
        if(mode == 5)
            graphics.setClip(2 + panelShakeX, panelY + panelShakeY, 124, 41);
    }

    /**
     * Negative ids stand for no image and are never locked.
     */
    private static boolean isAnimShown(short animId)
    {
        if(animId >= 0)
        {
            if((animStateBits[animId] & 0x40) != 0)
                return true;
            return false;
        }
        return false;
    }

    /**
     * Negative ids are ignored, so a slot without an image can be passed directly.
     */
    public static final void markAnimForRemoval(short animId)
    {
        if(animId >= 0)
            animStateBits[animId] |= 0x10;
    }

    // Events flagged with 0x100 are only added once.
    private static void addEvent(int event)
    {
        if(pendingEventCount < 23)
        {
            if((event & 0xff) == 0)
                return;
            if((event & 0x100) == 0 || findEvent(event) < 0)
            {
                pendingEvents[pendingEventCount] = event;
                pendingEventCount++;
            }
        }
    }

    // Events flagged with 0x200 are found but kept in the list.
    private static boolean removeEvent(int event)
    {
        int position;
        if((position = findEvent(event)) == -1)
            return false;
        if((pendingEvents[position] & 0x200) == 0)
        {
            int index = position;
            pendingEventCount--;
            for(; index < pendingEventCount; index++)
                pendingEvents[index] = pendingEvents[index + 1];
        }
        return true;
    }

    private static void removeAllEvents(int event)
    {
        while(removeEvent(event)) {}
    }

    private static int findEvent(int event)
    {
        // Matching uses the event code in the low byte only; flag bits are ignored.
        int code = event & 0xff;
        for(int index = 0; index < pendingEventCount; index++)
            if((pendingEvents[index] & 0xff) == code)
                return index;
        return -1;
    }

    private static void setCameraBounds(int minX, int maxX, int minY, int maxY)
    {
        cameraBoundLeft[cameraIndex] = minX;
        cameraBoundRight[cameraIndex] = maxX;
        cameraBoundTop[cameraIndex] = minY;
        cameraBoundBottom[cameraIndex] = maxY;
    }

    public static final int getCameraX()
    {
        return cameraCenterX[cameraIndex];
    }

    public static final int getCameraY()
    {
        return cameraCenterY[cameraIndex];
    }

    public static final int getCameraWidth()
    {
        return cameraWidth[cameraIndex];
    }

    public static final int getCameraHeight()
    {
        return cameraHeight[cameraIndex];
    }

    // Positions are given in 8-bit fixed point.
    private static void setCameraPosition(int fixedX, int fixedY)
    {
        cameraFixedX[cameraIndex] = fixedX;
        cameraFixedY[cameraIndex] = fixedY;
        cameraCenterX[cameraIndex] = cameraFixedX[cameraIndex] >> 8;
        cameraCenterY[cameraIndex] = cameraFixedY[cameraIndex] >> 8;
        cameraWidth[cameraIndex] = 128;
        cameraHeight[cameraIndex] = 108;
    }

    private static void setCameraFollow(int mode)
    {
        cameraFollowModes[cameraIndex] = mode;
    }

    public static final int worldToScreenX(int x)
    {
        // The camera position is the view centre, so the left edge is cameraCenterX + viewShakeX -
        // width / 2. Camera x 200 with width 128 and no offset puts the left edge at 136, so world
        // x 200 lands at 64 + viewX.
        return x - (cameraCenterX[cameraIndex] + viewShakeX - (cameraWidth[cameraIndex] >> 1)) + viewX;
    }

    public static final int worldToScreenY(int y)
    {
        return y - (cameraCenterY[cameraIndex] + viewShakeY - (cameraHeight[cameraIndex] >> 1)) + viewY;
    }

    public static final int screenToWorldX(int x)
    {
        // This does not subtract viewX, so it inverts worldToScreenX only when viewX is 0.
        return x + (cameraCenterX[cameraIndex] + viewShakeX - (cameraWidth[cameraIndex] >> 1));
    }

    public static final int screenToWorldY(int y)
    {
        return y + (cameraCenterY[cameraIndex] + viewShakeY - (cameraHeight[cameraIndex] >> 1));
    }

    private static void drawBackBuffer(Graphics graphics, int x, int y)
    {
        graphics.drawImage(backBuffer, x, y, Graphics.TOP | Graphics.LEFT);
    }

    private static void unloadObjects()
    {
        for(int index = 0; index < pendingEventCount; index++)
            pendingEvents[index] = 0;
        pendingEventCount = 0;
        objectCount = 0;
        for(int index = 0; index < objects.length; index++)
        {
            Sprite2 object = objects[index];
            if(object.animationId != -1)
            {
                markAnimForRemoval(object.animationId);
                object.animationId = -1;
                object.alive = false;
            }
            updateAnimations(0, true, 0);
            object.attributes = null;
            object.extras = null;
            object.sprite = null;
            object.alive = false;
        }
        objects = null;
        locationObject = null;
        groupThreeObjects = null;
        hotspots = null;
        groupSixObjects = null;
        interrogationTopics = null;
        triggerObjects = null;
        interrogationQuestions = null;
        groupNineObjects = null;
        groupTenObjects = null;
        sprites = null;
        fake3dActors = null;
        groupTwelveObjects = null;
        real3dActors = null;
        real3dActorCount = 0;
        // Clearing usedTileIds lets the next collectUsedTiles start from an empty list.
        usedTileIds = null;
    }

    // Copies the map cells into layer 0, sized from the location object's dimensions and tile size.
    private static void buildMainLayer()
    {
        short columns = (short)(locationObject.extras[13] / locationObject.extras[1]);
        short rows = (short)(locationObject.extras[14] / locationObject.extras[2]);
        layerCells[0] = new short[rows][columns][][];
        short[][][][] layer = layerCells[0];
        for(int row = 0; row < rows; row++)
        {
            for(int column = 0; column < columns; column++)
            {
                int length = mapCells[row * columns + column].length;
                layer[row][column] = new short[length][];
                for(int entry = 0; entry < length; entry++)
                {
                    int entryLength = mapCells[row * columns + column][entry].length;
                    layer[row][column][entry] = new short[entryLength];
                    for(int value = 0; value < entryLength; value++)
                        layer[row][column][entry][value] = mapCells[row * columns + column][entry][value];
                }
            }
        }
        layerSizes[0][0] = columns;
        layerSizes[0][1] = rows;
        layerTileSizes[0][0] = locationObject.extras[1];
        layerTileSizes[0][1] = locationObject.extras[2];
    }

    public static final boolean isTileUsed(int tileId)
    {
        if(usedTileIds == null)
            return false;
        for(int index = 0; index < usedTileIds.length; index++)
            if(usedTileIds[index] == tileId)
                return true;
        return false;
    }

    /**
     * firstColumn is inclusive and lastColumn exclusive. Each entry holds an object index, a frame
     * and a sprite index, in that order.
     */
    private static void drawLayerRow(Graphics graphics, int firstColumn, int lastColumn, int row, int layer)
    {
        for(int column = firstColumn; column < lastColumn; column++)
        {
            for(int entry = 0; entry < layerCells[layer][row][column].length; entry++)
            {
                short spriteIndex = layerCells[layer][row][column][entry][2];
                // The clip is placed at the tile's position wrapped into the buffer; column 5 with
                // 12-pixel tiles and a wrap width of 48 gives 60 % 48 = 12.
                drawTile(graphics, layerCells[layer][row][column][entry][0], layerCells[layer][row][column][entry][1], 0, spriteIndex, column * layerTileSizes[layer][0] % backBufferWidth,
                        row * layerTileSizes[layer][1] % backBufferHeight, true, column * layerTileSizes[layer][0], row * layerTileSizes[layer][1]);
            }
        }
    }

    private static void drawTile(Graphics graphics, int objectIndex, int frame, int variant, int spriteIndex, int clipLeft, int clipTop, boolean wrap, int worldX, int worldY)
    {
        // The clip is always 12x12, whatever the layer's tile size.
        graphics.setClip(clipLeft, clipTop, 12, 12);
        // A value of -1 in any of the three fields marks an empty entry, and nothing is drawn for
        // it.
        if(objectIndex != -1 && spriteIndex != -1 && frame != -1)
        {
            // This is the whole-wrap offset of the tile: worldX 60 with a wrap width of 48 gives
            // -48.
            int wrapX = -(worldX / backBufferWidth) * backBufferWidth;
            int wrapY = -(worldY / backBufferHeight) * backBufferHeight;
            Sprite2 object = objects[objectIndex];
            if((object.attributes[6] & 4) != 0)
            {
                int x = wrapX + objects[objectIndex].getScreenX();
                int y = wrapY + objects[objectIndex].getScreenY();
                Sprite.bind(graphics);
                objects[objectIndex].sprite.drawFrame(frame, 0, spriteIndex, x, y, 0);
            }
        }
    }

    private static void loadLookupTables(int resourceId)
    {
        byte[] data = readBlock(resourceId);
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
        try
        {
            int tableCount;
            nodeTable = new short[tableCount = stream.readInt()][];
            for(int table = 0; table < tableCount; table++)
            {
                int length = stream.readInt();
                nodeTable[table] = new short[length];
                for(int index = 0; index < length; index++)
                    nodeTable[table][index] = (short)(stream.readByte() & 0xff);
            }
            return;
        }
        catch(Exception e)
        {
            return;
        }
    }

    // Collects the distinct tile ids of the map and prepares the layer tables.
    private static int collectUsedTiles()
    {
        int result = 0;
        for(int cell = 0; cell < mapCells.length; cell++)
        {
            for(int entry = 0; entry < mapCells[cell].length; entry++)
            {
                short tileId;
                if(!isTileUsed(tileId = mapCells[cell][entry][0]))
                {
                    int[] grown;
                    if(usedTileIds == null)
                        usedTileIds = grown = new int[1];
                    else
                        grown = new int[usedTileIds.length + 1];
                    for(int index = 0; index < usedTileIds.length; index++)
                        grown[index] = usedTileIds[index];
                    grown[grown.length - 1] = tileId;
                    usedTileIds = grown;
                }
            }
        }
        if(usedTileIds != null)
            result = 1;
        layerCount = (byte)result;
        layerTileSheets = new Sprite[19];
        layerCells = new short[19][][][][];
        layerSizes = new short[19][4];
        layerTileSizes = new int[19][4];
        return result;
    }

    private static void loadObjects(int resourceId, int group)
    {
        byte[] data = readBlock(resourceId);
        int[] counts = new int[13];
        byte recordSize;
        // First pass counts the records of each category.
        for(int offset = 0; offset < data.length; offset += 16 + (recordSize - 8 << 2) + 1)
        {
            recordSize = (byte)((data[offset + 8] & 0xff) + 4);
            short definition = (short)readShortLE(data, offset);
            counts[objectDefData[objectDefOffsets[definition] + 2]]++;
        }
        // The objects array takes its size from objectCount, which must already hold the total
        // record count. It is created only when missing, so later groups reuse it.
        objectLoadPos = objectCount;
        if(objects == null)
        {
            spriteSetCount = 0;
            objects = new Sprite2[objectLoadPos];
        }
        if(fake3dActors == null)
            fake3dActors = new Sprite2[20];
        if(real3dActors == null)
            real3dActors = new Sprite2[20];
        if(group == 23)
        {
            groupFourObjects = new Sprite2[counts[4]];
            groupThreeObjects = new Sprite2[counts[3]];
        }
        if(group == 24)
            hotspots = new Sprite2[counts[1] + counts[2]];
        if(group == 25)
            groupSixObjects = new Sprite2[counts[6]];
        if(group == 26)
            interrogationTopics = new Sprite2[counts[7]];
        if(group == 27)
            triggerObjects = new Sprite2[counts[8]];
        if(group == 28)
            interrogationQuestions = new Sprite2[counts[5]];
        if(group == 29)
            groupNineObjects = new Sprite2[counts[9]];
        if(group == 30)
            groupTenObjects = new Sprite2[counts[10]];
        if(group == 31)
            sprites = new Sprite2[counts[11]];
        if(group == 32)
            groupTwelveObjects = new Sprite2[counts[12]];
        // The counts are reset so that the second pass can use them as write positions within each
        // group array.
        objectLoadPos = 0;
        for(int category = 0; category < 13; category++)
            counts[category] = 0;
        byte nextSize;
        // Second pass creates the objects of the requested group.
        for(int offset = 0; offset < data.length; offset += 16 + (nextSize - 8 << 2) + 1)
        {
            nextSize = (byte)((data[offset + 8] & 0xff) + 4);
            short definition = (short)readShortLE(data, offset);
            int category = objectDefData[objectDefOffsets[definition] + 2];
            switch(group)
            {
                case 23:
                {
                    if(category == 0)
                    {
                        objects[objectLoadPos] = new Sprite2();
                        // If several category 0 records exist, the last one loaded becomes
                        // locationObject.
                        locationObject = objects[objectLoadPos];
                        Sprite2 object = objects[objectLoadPos];
                        object.read(data, offset);
                        objectLoadPos++;
                        if(object.hasSpriteSet())
                            spriteSetCount++;
                        break;
                    }
                    if(category == 4)
                    {
                        objects[objectLoadPos] = new Sprite2();
                        groupFourObjects[counts[4]] = objects[objectLoadPos];
                        Sprite2 object = groupFourObjects[counts[4]];
                        object.read(data, offset);
                        objectLoadPos++;
                        counts[4]++;
                        if(object.hasSpriteSet())
                            spriteSetCount++;
                        break;
                    }
                    // Records that are neither category 0 nor 4 are offered to group 3, which
                    // skips any other category.
                    addObjectToGroup(offset, groupThreeObjects, 3, category, counts, data);
                    break;
                }
                case 24:
                    if(addObjectToGroup(offset, hotspots, 1, category, counts, data))
                        objects[objectLoadPos - 1].hidden = category == 2;
                    break;
                case 25:
                    addObjectToGroup(offset, groupSixObjects, 6, category, counts, data);
                    break;
                case 26:
                    addObjectToGroup(offset, interrogationTopics, 7, category, counts, data);
                    break;
                case 27:
                    addObjectToGroup(offset, triggerObjects, 8, category, counts, data);
                    break;
                case 28:
                    addObjectToGroup(offset, interrogationQuestions, 5, category, counts, data);
                    break;
                case 29:
                    addObjectToGroup(offset, groupNineObjects, 9, category, counts, data);
                    break;
                case 30:
                    addObjectToGroup(offset, groupTenObjects, 10, category, counts, data);
                    break;
                case 31:
                    addObjectToGroup(offset, sprites, 11, category, counts, data);
                    break;
                case 32:
                    addObjectToGroup(offset, groupTwelveObjects, 12, category, counts, data);
                    break;
                default:
                    break;
            }
        }
    }

    // Category 1 also accepts records of category 2.
    private static boolean addObjectToGroup(int offset, Sprite2[] group, int groupCategory, int category, int[] counts, byte[] data)
    {
        if(groupCategory != category)
        {
            if(groupCategory != 1)
            {
                // objectLoadPos still moves past a skipped record to keep slots aligned with record
                // order.
                objectLoadPos++;
                return false;
            }
            if(category != 2)
            {
                objectLoadPos++;
                return false;
            }
        }
        objects[objectLoadPos] = new Sprite2();
        group[counts[groupCategory]] = objects[objectLoadPos];
        Sprite2 object = group[counts[groupCategory]];
        object.read(data, offset);
        counts[groupCategory]++;
        objectLoadPos++;
        if(object.hasSpriteSet())
            spriteSetCount++;
        return true;
    }

    // Replaces each object's sprite set id by its index in the list of distinct ids.
    private static void compactSpriteSets()
    {
        // There are never more distinct ids than sprite objects, so spriteSetCount is enough
        // room. Ids 7, 3, 7 become 0, 1, 0, with usedSpriteSets {7, 3}. Afterwards
        // spriteSetCount holds the number of distinct sets.
        short[] distinct = new short[spriteSetCount];
        spriteSetCount = 0;
        for(int index = 0; index < objects.length; index++)
        {
            Sprite2 object;
            // Slots of groups that were never loaded stay null and are skipped.
            if(objects[index] != null && (object = objects[index]).hasSpriteSet())
            {
                int position;
                for(position = 0; position < spriteSetCount && distinct[position] != object.spriteSet; position++) {}
                if(position < spriteSetCount)
                {
                    object.spriteSet = (short)position;
                } else
                {
                    distinct[spriteSetCount] = object.spriteSet;
                    object.spriteSet = (short)spriteSetCount;
                    spriteSetCount++;
                }
            }
        }
        usedSpriteSets = new short[spriteSetCount];
        System.arraycopy(distinct, 0, usedSpriteSets, 0, spriteSetCount);
    }

    /**
     * Every entry of spriteSetSheets must be non-null when released.
     */
    private static void releaseLoadedSheets()
    {
        if(spriteSetSheets != null)
        {
            for(int index = 0; index < spriteSetSheets.length; index++)
                spriteSetSheets[index].dispose();
            spriteSetSheets = null;
        }
    }

    private static void initObjects() {
        for (int i = 0; i < objects.length; i++) {
            if (objects[i] != null && !objects[i].locked) {
                Sprite2 unit = objects[i];
                unit.slot = i;
                if (unit.kind == 3 && unit.hasSpriteSet()) {
                    unit.sprite = spriteSetSheets[unit.spriteSet];
                }
                if (unit.sprite == null) {
                    unit.animationId = addSimpleAnimation(null, 0, 0, 0, 0, 0, 0, true, 0);
                } else {
                    int level;
                    // extras[4] picks the level: 1 gives 2, 2 or 4 gives 1, anything else gives 3.
                    if (unit.extras[4] == 1) {
                        level = 2;
                    } else if (unit.extras[4] == 2 || unit.extras[4] == 4) {
                        level = 1;
                    } else {
                        level = 3;
                    }
                    // The previous animation handle is released before a new one is added.
                    unit.animationId = release(unit.animationId);
                    Sprite sprite = unit.sprite;
                    short x = (short) unit.attributes[2];
                    short y = (short) unit.attributes[3];
                    unit.animationId = addSimpleAnimation(sprite, 0, x, y, (short) unit.attributes[5], 0, level, true, 0);
                }
                short animId = unit.animationId;
                int clipMode;
                // Units of type 3 whose extras[3] is 1 or 65536 get clip mode 1. All others get clip mode
                // 4.
                if (unit.kind == 3 && (unit.extras[3] == 1 || unit.extras[3] == 65536)) {
                    clipMode = 1;
                } else {
                    clipMode = 4;
                }
                setAnimClipMode(animId, clipMode);
                setAnimTarget(unit.animationId, unit.slot, 0);
                unit.activate();
                unit.unfreeze();
                // Cleared last so the unit starts its first frame as not dirty.
                unit.dirty = false;
            }
        }
        for (int i = 0; i < hotspots.length; i++) {
            if (hotspots[i] != null && !hotspots[i].locked) {
                Sprite2 entity = hotspots[i];
                // The low 16 bits of attributes[1] are the id looked up in nodeTable.
                int record = findRecordIndex(nodeTable, (short) entity.attributes[1]);
                if (entity.hidden) {
                    int[] oldAttrs = new int[entity.extras.length];
                    for (int j = 0; j < entity.extras.length; j++) {
                        oldAttrs[j] = entity.extras[j];
                    }
                    // Shift the old extras up by four to make room for the owner data
                    entity.extras = new int[11];
                    // Copies oldAttrs[0..5] into extras[4..9]. extras[10] is left for the owner id
                    // and extras[0..3] for owner data.
                    for (int j = 0; j + 4 < entity.extras.length - 1; j++) {
                        entity.extras[j + 4] = oldAttrs[j];
                    }
                    // Column 2 of the entity's record is a row index, and column 0 of that row is
                    // the owner's id.
                    short ownerRecord = nodeTable[record][2];
                    short ownerId = nodeTable[ownerRecord][0];
                    Sprite2 owner = findUnitById(ownerId);
                    entity.renderType = owner.renderType;
                    entity.setAttribute(2, (short) owner.attributes[2]);
                    entity.setAttribute(3, (short) owner.attributes[3]);
                    entity.extras[0] = owner.extras[0];
                    entity.extras[1] = owner.extras[1];
                    // measureFrame writes into the static boundsRect array, which is read straight
                    // after. Another call in between would change extras[2] and extras[3].
                    measureFrame(owner.sprite, (short) owner.attributes[5], 0);
                    entity.extras[2] = boundsRect[2];
                    entity.extras[3] = boundsRect[3];
                    entity.extras[10] = ownerId;
                } else {
                    entity.extras[10] = -1;
                }
                short firstLink = -1;
                short secondLink = -1;
                // A record with fewer than five columns leaves secondLink at -1. Fewer than four
                // also leaves firstLink at -1.
                if (nodeTable[record].length - 1 >= 4) {
                    short linkRecord = nodeTable[record][4];
                    secondLink = nodeTable[linkRecord][0];
                }
                if (nodeTable[record].length - 1 >= 3) {
                    short linkRecord = nodeTable[record][3];
                    firstLink = nodeTable[linkRecord][0];
                }
                entity.extras[8] = firstLink;
                entity.extras[9] = secondLink;
                // Setting this makes each entity go through this setup only once.
                entity.locked = true;
            }
        }
    }

    private static void loadScripts(int resourceId) {
        byte[] data = readBlock(resourceId);
        if (data != null && data.length > 0) {
            int pos = 0;
            // Counts and words in the file are little-endian: bytes 0x05, 0x01 give 5 + 256 = 261.
            short count = (short) ((data[0] & 0xff) + ((data[1] & 0xff) << 8));
            pos += 2;
            scriptTracks = new byte[count][][];
            scriptIds = new short[count];
            trackPositions = new int[count][];
            trackUnitIds = new int[count][];
            trackResumePoints = new int[count][];
            for (int s = 0; s < count; s++) {
                scriptIds[s] = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                pos += 2;
                byte pageCount = data[pos++];
                // Two bytes after the page count are skipped and not kept.
                pos += 2;
                scriptTracks[s] = new byte[pageCount][];
                trackPositions[s] = new int[pageCount];
                trackUnitIds[s] = new int[pageCount];
                trackResumePoints[s] = new int[pageCount];
                for (int page = 0; page < pageCount; page++) {
                    int start = pos;
                    byte pageType = data[pos++];
                    // The byte after the page type is skipped. Only type 2 pages carry the extra
                    // two-byte parameter.
                    pos++;
                    if (pageType == 2) {
                        int unitId = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8);
                        trackUnitIds[s][page] = unitId;
                        pos += 2;
                    }
                    short lineCount = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                    pos += 2;
                    int bodyStart = pos;
                    // Walk the commands only to find where this page ends
                    for (int line = 0; line < lineCount; line++) {
                        // Each line starts with a two-byte field that is skipped here. The scan
                        // below reads the same layout.
                        pos += 2;
                        byte commandCount = data[pos++];
                        for (int c = 0; c < commandCount; c++) {
                            short command = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                            pos += 2;
                            if (command >= 100) {
                                // Commands of 100 and above take their operand length from
                                // commandArgSizes. Below 100 the sizes are fixed by the switch.
                                pos += getCommandArgLength(command);
                            } else {
                                switch (command) {
                                    case 11:
                                    case 12:
                                    case 21:
                                    case 31:
                                    case 41:
                                        pos += 2;
                                        pos += 2;
                                        // continue moves on to the next command, so these cases
                                        // never reach the shared size formula after the switch.
                                        // Only the cases that break reach it.
                                        continue;
                                    case 13:
                                        pos++;
                                        pos += 2;
                                        pos += 2;
                                        continue;
                                    case 22:
                                    case 32:
                                    case 42:
                                        pos++;
                                        continue;
                                    case 23:
                                    case 24:
                                    case 43:
                                    case 44:
                                        pos += 4;
                                        continue;
                                    case 34:
                                    case 35:
                                    case 36:
                                        pos += 2;
                                        break;
                                    case 37:
                                    case 38:
                                    case 39:
                                        break;
                                    default:
                                        // Commands below 100 that are not listed carry no operand
                                        // bytes.
                                        continue;
                                }
                                // Only commands 34 to 39 reach here, and they add (command - 34) %
                                // 3 + 1 two-byte words: 34 and 37 skip 2 bytes, 35 and 38 skip 4,
                                // 36 and 39 skip 6. Commands 34 to 36 also skipped 2 bytes above,
                                // so 36 skips 8 in all.
                                pos += ((command - 34) % 3 + 1) << 1;
                            }
                        }
                    }
                    int length = pos - start;
                    // Two extra bytes are reserved at the end of the copy for the body offset, so
                    // pageData.length is always the page length plus 2.
                    scriptTracks[s][page] = new byte[length + 2];
                    trackPositions[s][page] = bodyStart - start;
                    System.arraycopy(data, start, scriptTracks[s][page], 0, length);
                    // The body offset is stored in the last two bytes, low byte first
                    scriptTracks[s][page][length] = (byte) trackPositions[s][page];
                    scriptTracks[s][page][length + 1] = (byte) (trackPositions[s][page] >> 8);
                }
            }
            scriptClocks = new short[count];
            // pendingCommand is created once and kept across later loads. Only its first slot is
            // reset below.
            if (pendingCommand == null) {
                pendingCommand = new int[2];
            }
            scriptStateFlags = 0;
            for (int s = 0; s < scriptClocks.length; s++) {
                scriptClocks[s] = -1;
            }
            for (int s = 0; s < scriptIds.length; s++) {
                byte[][] pages = scriptTracks[s];
                for (int page = 0; page < pages.length; page++) {
                    byte[] pageData = pages[page];
                    // The offsets are read back from the trailing two bytes of each page. This
                    // gives the same value stored during parsing.
                    trackPositions[s][page] = (pageData[pageData.length - 2] & 0xff) + ((pageData[pageData.length - 1] & 0xff) << 8);
                }
            }
            pendingCommand[0] = -1;
            clearTaskQueue();
            arrivalHotspotPicked = false;
        }
        if (triggerObjects != null) {
            triggerConditions = new long[triggerObjects.length][];
            for (int t = 0; t < triggerObjects.length; t++) {
                Sprite2 trigger = triggerObjects[t];
                int record = findRecordIndex(nodeTable, (short) trigger.attributes[1]);
                // Fields 3 and 4 of the trigger's record are row indexes into nodeTable.
                // Column 0 of those rows gives the script id and the target.
                short scriptId = nodeTable[nodeTable[record][3]][0];
                short target = nodeTable[nodeTable[record][4]][0];
                int script = findSlotIndex(scriptId);
                long[] entries;
                if (scriptIds == null) {
                    entries = null;
                } else {
                    long[] found = null;
                    byte[][] pages = scriptTracks[script];
                    for (int page = 0; page < pages.length; page++) {
                        byte[] pageData = pages[page];
                        // With zero lines the body offset equals pageData.length - 2, so only
                        // pages with at least one line are scanned.
                        if (trackPositions[script][page] < pageData.length - 2) {
                            int pos = trackPositions[script][page];
                            // Skips the line's two-byte header. Only the first line of each page
                            // is examined.
                            pos += 2;
                            byte commandCount = pageData[pos++];
                            int used = 0;
                            // Two more slots than commands keep room for the trigger index and
                            // target written after the scan. Each page with lines replaces found,
                            // so the last such page wins.
                            found = new long[commandCount + 2];
                            for (int c = 0; c < commandCount; c++) {
                                short command = (short) ((pageData[pos] & 0xff) + ((pageData[pos + 1] & 0xff) << 8));
                                pos += 2;
                                if (command == 145 || command == 146 || command == 147 || command == 148) {
                                    int kind = 1;
                                    short first = (short) readShortLE(pageData, pos);
                                    pos += 2;
                                    short second = (short) readShortLE(pageData, pos);
                                    pos += 2;
                                    if (command == 146) {
                                        kind = 2;
                                        short extra = (short) readShortLE(pageData, pos);
                                        pos += 2;
                                        // For command 146 the third word is ORed into the second,
                                        // and the first keeps only its low 8 bits.
                                        second |= extra;
                                        first &= 0xff;
                                    } else if (command == 147) {
                                        kind = 4;
                                    } else if (command == 148) {
                                        kind = 5;
                                    }
                                    found[used++] = packKey(kind, first, second);
                                }
                            }
                        }
                    }
                    entries = found;
                }
                triggerConditions[t] = entries;
                // The last two slots hold the trigger index and its target
                int last = triggerConditions[t].length - 2;
                triggerConditions[t][last] = t;
                triggerConditions[t][last + 1] = target;
            }
        }
    }

    private static void computeLayerOrder() {
        // Computed only once. locationOrder must be set to null before this will recompute it.
        if (locationOrder != null) {
            return;
        }
        // locationRecords holds rows of 12 shorts, with depth in column 3. Depths are shifted so the
        // smallest becomes 0: depths 5, 7, 5 give 0, 2, 0.
        locationOrder = new int[locationRecords.length / 12];
        int minDepth = 99999;
        for (int i = 0; i < locationRecords.length / 12; i++) {
            int row = i * 12;
            if (minDepth > locationRecords[row + 3]) {
                minDepth = locationRecords[row + 3];
            }
        }
        for (int i = 0; i < locationRecords.length / 12; i++) {
            locationOrder[i] = locationRecords[i * 12 + 3] - minDepth;
        }
    }

    private static int sumSizesBefore(int target) {
        int total = 0;
        int layer;
        // Sums the sizes of the entries before the first one equal to target, skipping values
        // outside locationObjectCounts. If target is absent, all valid entries are summed.
        for (int i = 0; i < locationOrder.length && (layer = locationOrder[i]) != target; i++) {
            if (layer < locationObjectCounts.length) {
                total += locationObjectCounts[layer];
            }
        }
        return total;
    }

    private static void drawOverlay(Graphics graphics) {
        if (viewClipHeight > 0) {
            // The camera position is recorded before the overlay layer is rendered.
            drawnCameraX[cameraIndex] = cameraCenterX[cameraIndex];
            drawnCameraY[cameraIndex] = cameraCenterY[cameraIndex];
            setClipMode(drawGraphics, 1);
            drawGroup(graphics, 0, true);
        }
    }

    /**
     * Expects every slot in objects to be non-null and compares only the low 16 bits of attributes[1].
     * Returns null when nothing matches.
     */
    private static Sprite2 findUnitById(int id) {
        for (int i = 0; i < objects.length; i++) {
            if ((short) objects[i].attributes[1] == id) {
                return objects[i];
            }
        }
        return null;
    }

    private static int findTopicIndex(int id) {
        for (int i = 0; i < interrogationTopics.length; i++) {
            if ((short) interrogationTopics[i].attributes[1] == id) {
                return i;
            }
        }
        return -1;
    }

    private static int findQuestionIndex(int id) {
        for (int i = 0; i < interrogationQuestions.length; i++) {
            if ((short) interrogationQuestions[i].attributes[1] == id) {
                return i;
            }
        }
        return -1;
    }

    private static Sprite2 findPreviousUnit(Sprite2 from, int kind) {
        // The search starts just before from, or at the last slot when from is null. It returns
        // null when from is at index 0.
        if (objects != null && (from == null || from.slot > 0)) {
            Sprite2 start;
            if (from == null) {
                start = objects[objects.length - 1];
            } else {
                start = objects[from.slot - 1];
            }
            Sprite2 candidate = null;
            for (int i = start.slot; i >= 0; i--) {
                if ((candidate = objects[i]).kind == 3 && candidate.kind == 3) {
                    if (candidate.extras[3] == kind) {
                        return candidate;
                    }
                }
            }
            return candidate;
        }
        return null;
    }

    private static int findEntityIndex(int id) {
        for (int i = 0; i < hotspots.length; i++) {
            if ((short) hotspots[i].attributes[1] == id) {
                return i;
            }
        }
        return -1;
    }

    private static void setAllActive(boolean active) {
        if (objects != null) {
            if (active) {
                for (int i = 0; i < objects.length; i++) {
                    if (objects[i] != null) {
                        objects[i].activate();
                    }
                }
            } else {
                for (int i = 0; i < objects.length; i++) {
                    if (objects[i] != null) {
                        objects[i].deactivate();
                    }
                }
            }
        }
    }

    private static void resetAll(boolean unused) {
        if (objects != null) {
            for (int i = 0; i < objects.length; i++) {
                if (objects[i] != null) {
                    objects[i].freeze();
                }
            }
        }
    }

    private static void markAllDirty() {
        if (objects != null) {
            for (int i = 0; i < objects.length; i++) {
                if (objects[i] != null) {
                    objects[i].dirty = true;
                }
            }
        }
    }

    /**
     * Only at location 3 do entities whose id matches one of the fixed object slots get an icon.
     * A match-less entity gives -1, and other locations always give 0.
     */
    private static int getEntityIconIndex(int index) {
        if (currentLocation == 3) {
            int icon = -1;
            if ((short) hotspots[index].attributes[1] == (short) objects[16].attributes[1]) {
                icon = 0;
            } else if ((short) hotspots[index].attributes[1] == (short) objects[11].attributes[1]) {
                icon = 3;
            } else if ((short) hotspots[index].attributes[1] == (short) objects[17].attributes[1]) {
                icon = 2;
            } else if ((short) hotspots[index].attributes[1] == (short) objects[9].attributes[1]) {
                icon = 1;
            } else if ((short) hotspots[index].attributes[1] == (short) objects[12].attributes[1]) {
                icon = 4;
            } else if ((short) hotspots[index].attributes[1] == (short) objects[8].attributes[1]) {
                icon = 5;
            }
            return icon;
        }
        return 0;
    }

    /**
     * Same slot matching as getEntityIconIndex. It gives -1 when nothing matches or when the
     * location is not 3.
     */
    private static int getEntityTextId(int index) {
        if (currentLocation == 3) {
            int textId = -1;
            if ((short) hotspots[index].attributes[1] == (short) objects[16].attributes[1]) {
                textId = 8460;
            } else if ((short) hotspots[index].attributes[1] == (short) objects[11].attributes[1]) {
                textId = 8457;
            } else if ((short) hotspots[index].attributes[1] == (short) objects[17].attributes[1]) {
                textId = 8458;
            } else if ((short) hotspots[index].attributes[1] == (short) objects[9].attributes[1]) {
                textId = 8459;
            } else if ((short) hotspots[index].attributes[1] == (short) objects[12].attributes[1]) {
                textId = 8480;
            } else if ((short) hotspots[index].attributes[1] == (short) objects[8].attributes[1]) {
                textId = 8498;
            }
            return textId;
        }
        return -1;
    }

    private static void triggerMatching(int kind, int animId, int state) {
        if (objects == null) {
            return;
        }
        for (int i = 0; i < objects.length; i++) {
            if (objects[i] != null) {
                // A unit's kind is found through objectDefOffsets by attributes[0], then through objectDefData.
                short unitKind = (short) objectDefData[objectDefOffsets[(short) objects[i].attributes[0]]];
                if (unitKind == kind && (short) objects[i].attributes[5] == animId) {
                    setSlotState(loadedLocation, objects[i].slot, state, (short) objects[i].attributes[1], false);
                }
            }
        }
    }

    private static void resetParallax(int unused) {
        for (int i = 0; i < layerCount; i++) {
            // Each parallax layer's position is reset to the negative tile size divided by that
            // layer's own factors in columns 0 and 1.
            layerTileSizes[i][2] = -backBufferWidth / layerTileSizes[i][0];
            layerTileSizes[i][3] = -backBufferHeight / layerTileSizes[i][1];
        }
        drawnCameraX[cameraIndex] = -1;
        drawnCameraY[cameraIndex] = -1;
    }

    public static final void drawBackground(int x, int y, int width, int height) {
        // Java % keeps the dividend's sign, so the offset lies strictly between -backBufferHeight and
        // backBufferHeight. For example, camera 100, shake 0, viewHeight 160 and backBufferHeight 64 give
        // -(100 - 80) % 64 = -20, plus viewY.
        int drawY = -(cameraCenterY[cameraIndex] + viewShakeY - (viewHeight >> 1)) % backBufferHeight + viewY;
        int drawX = -(cameraCenterX[cameraIndex] + viewShakeX - 64) % backBufferWidth;
        int clipY = clampValue(y, viewClipY, viewClipY + viewHeight - height);
        drawGraphics.setClip(x, clipY, width, height);
        // Tile the background in a 2x2 grid to cover the wrap-around
        drawBackBuffer(drawGraphics, drawX, drawY);
        drawBackBuffer(drawGraphics, drawX + backBufferWidth, drawY);
        drawBackBuffer(drawGraphics, drawX, drawY + backBufferHeight);
        drawBackBuffer(drawGraphics, drawX + backBufferWidth, drawY + backBufferHeight);
    }

    private static int getItemState(int index) {
        // itemEntries holds rows of three values. This returns the first value of the row.
        return itemEntries[index * 3];
    }

	private static int readItemField(int index) {
		int row = index >> 8;
		// The low byte picks an even column, the rest the row: index 0x0305 reads itemTable[3][10]
		// as an unsigned byte.
		int col = (index & 0xff) << 1;
		return itemTable[row][col] & 0xff;
	}

	// kind in bits 60-63, sub in bits 32-59, value in the low bits
	private static long packKey(int kind, int sub, int value) {
		// sub is kept to 28 bits; packKey(2, 5, 7) gives 0x2000000500000007.
		return ((((long) kind) << 60) & 0xF000000000000000L) | ((((long) sub) << 32) & 0x0FFFFFFF00000000L) | value;
	}

	// Each row holds packed conditions, then the index of the entity that must be active, then the entity to select.
	private static void checkConditions(long[][] conditions, long target, int extra) {
		if (conditions == null) {
			return;
		}
		int rows = conditions.length;
		for (int row = 0, last = rows - 1; row <= last; row++) {
			// A target of -1 lets any row whose conditions hold select its entity.
			boolean triggered = (target == -1L);
			int condCount = conditions[row].length - 2;
			boolean all = true;
			if (triggerObjects[(int) conditions[row][condCount]].isEnabled()) {
				for (int c = 0; c < condCount; c++) {
					int type = (int) ((conditions[row][c] & 0xF000000000000000L) >> 60);
					int value = (int) ((conditions[row][c] & 0x0FFFFFFF00000000L) >> 32);
					int arg = (int) (conditions[row][c] & 0x00000000FFFFFFFFL);
					boolean match;
					int got = -1;

					if (type == 1) {
						int point = getItemState(arg);
						// For thresholds 32, 8 and 4 the point matches once its low byte reaches
						// the threshold (exactly 32 for 32), otherwise the whole point value must
						// equal value.
						if (value == 32) {
							got = ((point & 0xff) == 32) ? 32 : point;
						} else if (value == 8) {
							got = ((point & 0xff) >= 8) ? 8 : point;
						} else if (value == 4 && (point & 0xff) >= 4) {
							got = 4;
						} else {
							got = point;
						}
						match = (got == value);
					} else if (type == 2) {
						got = readItemField(arg);
						match = (got == value);
					} else if (type == 3) {
						match = (gameFlags & value) == value;
					} else if (type == 4) {
						Sprite2 entity;
						if ((entity = findUnitById(arg)) != null) {
							// A missing unit reads as -1.
							got = (short) entity.attributes[6];
						} else {
							got = -1;
						}
						match = (got == value);
					} else if (type == 5) {
						// With arg above 0 and a nonzero value, the slot index must also equal arg
						// - 1.
						match = (arg > 0 && value != 0) ? (value == interrogationMode && topicChoice >= 0 && (arg - 1) == listedTopics[topicChoice]) : (value == interrogationMode);
					} else {
						// Unknown condition types never match: value is at most 0x0FFFFFFF after
						// the mask and shift, while got stays -1.
						match = (got == value);
					}

					if (match == false) {
						all = false;
						break;
					}
					// The row counts as triggered by target when their kind, sub and the top four
					// bits of the low word agree; the low 28 bits are ignored here.
					if ((target & ~0xfffffffL) == (conditions[row][c] & ~0xfffffffL)) {
						triggered = true;
					}
				}
			} else {
				all = false;
			}

			// Nothing is selected while tasks are still active.
			if (all && triggered && hasActiveTasks() == false) {
				startScript((int) conditions[row][condCount + 1]);
			}
		}
	}

	private static boolean hasValidStackSlot() {
		return cursorStateFlags != null && activeCursor >= 0 && activeCursor < cursorStateFlags.length;
	}

	private static void setCursorFlags(int value) {
		// Only activeCursor below 0 is guarded; readers such as getCursorType assume a valid level.
		if (activeCursor >= 0) {
			cursorStateFlags[activeCursor] = value;
		}
	}

	private static void addCursorFlags(int value) {
		if (activeCursor >= 0) {
			cursorStateFlags[activeCursor] |= value;
		}
	}

	private static void clearCursorFlags(int value) {
		if (activeCursor >= 0) {
			cursorStateFlags[activeCursor] &= ~value;
		}
	}

	/**
	 * True only when every bit of mask is set both in the current flags and in value;
	 * hasCursorFlags(2, 15) tests bit 1.
	 */
	private static boolean hasCursorFlags(int mask, int value) {
		return (cursorStateFlags[activeCursor] & value & mask) == mask;
	}

	private static int getCursorType() {
		return (cursorStateFlags[activeCursor] & 0xF);
	}

	private static int getCursorStyle() {
		return (cursorStateFlags[activeCursor] & 0xfff0);
	}

	private static void setCursorBounds(int minX, int maxX, int minY, int maxY) {
		boundMinX[activeCursor] = minX;
		boundMaxX[activeCursor] = maxX;
		boundMinY[activeCursor] = minY;
		boundMaxY[activeCursor] = maxY;
	}

	private static void moveTo(int x, int y) {
		cursorPixelX[activeCursor] = x;
		cursorPixelY[activeCursor] = y;
	}

	private static void flushSlots() {
		if (activeCursor >= 0) {
			for (int slot = 0; slot < 6; slot++) {
				release(cursorMarkers[activeCursor][slot]);
				cursorMarkers[activeCursor][slot] = -1;
			}
		}
		// Runs even when no level is open.
		updateAnimations(-1, true, 0);
	}

	private static void pushCursor(int x, int y, int flags, int minX, int maxX, int minY, int maxY, int anim) {
		// At most five levels (indexes 0 to 4); the current level's slots are released before the
		// new level allocates its own.
		if (activeCursor >= 4) {
			return;
		}
		flushSlots();
		++activeCursor;
		cursorStateFlags[activeCursor] = flags;
		moveTo(x, y);
		setCursorBounds(minX, maxX, minY, maxY);
		cursorAnimIds[activeCursor] = anim;
		refreshSlots();
		hideSlots();
	}

	private static void popCursor(boolean restore, boolean reopen) {
		if (activeCursor < 0) {
			return;
		}
		// Decided before popping, because it reads the popped level's cursorAnimIds; a level whose low
		// anim byte is 15 is popped again while 271 is free.
		boolean again = reopen && (cursorAnimIds[activeCursor] & 0xFF) == 15 && (!removeEvent(271));
		flushSlots();
		int savedX = cursorPixelX[activeCursor], savedY = cursorPixelY[activeCursor];
		if (--activeCursor >= 0) {
			if (restore) {
				moveTo(savedX, savedY);
			}
			refreshSlots();
			hideSlots();
		}
		if (again) {
			popCursor(restore, reopen);
		}
	}

	private static void setSelectedFlag(boolean on) {
		if (on) {
			addCursorFlags(1);
		} else {
			clearCursorFlags(1);
		}
	}

	private static void refreshSlots() {
		release(cursorMarkers[activeCursor][0]);
		cursorMarkers[activeCursor][0] = -1;
		release(cursorMarkers[activeCursor][1]);
		cursorMarkers[activeCursor][1] = -1;
		release(cursorMarkers[activeCursor][2]);
		cursorMarkers[activeCursor][2] = -1;
		release(cursorMarkers[activeCursor][3]);
		cursorMarkers[activeCursor][3] = -1;
		release(cursorMarkers[activeCursor][4]);
		cursorMarkers[activeCursor][4] = -1;
		release(cursorMarkers[activeCursor][5]);
		cursorMarkers[activeCursor][5] = -1;
		updateAnimations(-1, true, 0);

		// Slot 0 carries the level's animation and slot 1 the second edge marker; slots 2 to 5 are
		// the four corner markers. All start disabled.
		cursorMarkers[activeCursor][0] = addAnimation(uiSprites[2], 0, 0, 0, 0, 4, 2, false, false, -1, -1, cursorAnimIds[activeCursor], 0, 2);
		cursorMarkers[activeCursor][1] = addSimpleAnimation(uiSprites[2], 0, 0, 0, 0, 4, 2, false, 2);
		cursorMarkers[activeCursor][2] = addSimpleAnimation(uiSprites[2], 0, 0, 0, 4, 3, 2, false, 2);
		cursorMarkers[activeCursor][3] = addSimpleAnimation(uiSprites[2], 0, 0, 0, 5, 3, 2, false, 2);
		cursorMarkers[activeCursor][4] = addSimpleAnimation(uiSprites[2], 0, 0, 0, 6, 3, 2, false, 2);
		cursorMarkers[activeCursor][5] = addSimpleAnimation(uiSprites[2], 0, 0, 0, 7, 3, 2, false, 2);

		for (int slot = 0; slot < 6; ++slot) {
			setAnimationFlag(cursorMarkers[activeCursor][slot], false);
		}
	}

	private static void focusSprite(int index) {
		int centerX = hotspots[index].getScreenX() + (hotspots[index].extras[2] >> 1);
		int centerY = hotspots[index].getScreenY() + (hotspots[index].extras[3] >> 1);

		int curX = cursorPixelX[activeCursor] >> 8;
		int curY = cursorPixelY[activeCursor] >> 8;

		// The cursor is left alone while it sits within 2 pixels of the centre on either axis
		// without being on it; for example cursor x 100, centre x 102 does not move.
		if ((Math.abs(curX - centerX) <= 2 && curX != centerX) || (Math.abs(curY - centerY) <= 2 && curY != centerY)) {
			return;
		}

		moveTo(centerX << 8, centerY << 8);

		if (currentLocation == 1) {
			updateTargetState();
			setLabelText(hotspots[index].extras[6], 1);
		} else {
			setLabelText(hotspots[index].extras[6], 0);
		}
	}

	private static boolean isCameraSettled() {
		return drawnCameraX[cameraIndex] == cameraCenterX[cameraIndex] && drawnCameraY[cameraIndex] == cameraCenterY[cameraIndex];
	}

	private static void updateSelection() {
		int state = getCursorType();
		if ((state & 0x01) == 0x01) {
			state = getCursorStyle();
			if ((state & 0x10) == 0x10 || (state & 0x80) == 0x80 || (state & 0x100) == 0x100 || (state & 0x200) == 0x200 || (state & 0x400) == 0x400 || (state & 0x1000) == 0x1000
					|| (state & 0x800) == 0x800) {
				setPosition(cursorMarkers[activeCursor][0], worldToScreenX(cursorPixelX[activeCursor] >> 8) + viewShakeX, worldToScreenY(cursorPixelY[activeCursor] >> 8) + viewShakeY);
			}
			if ((state & 0x20) == 0x20) {
				int x0, y0;
				if (focusIndex == -1) {
					return;
				}
				computeEntityBounds(focusIndex);
				int width = boundsRect[2];
				int height = boundsRect[3];
				// Corner markers are inset by 4 pixels: a box at (10,20) sized 30x16 puts them at
				// (10,20), (10,32), (36,20) and (36,32).
				setPosition(cursorMarkers[activeCursor][2], x0 = boundsRect[0], y0 = boundsRect[1]);
				setPosition(cursorMarkers[activeCursor][3], x0, y0 + height - 4);
				setPosition(cursorMarkers[activeCursor][4], x0 + width - 4, y0);
				setPosition(cursorMarkers[activeCursor][5], x0 + width - 4, y0 + height - 4);
				if ((state & 0x40) == 0x40 || (state & 0x100) == 0x100) {
					setPosition(cursorMarkers[activeCursor][0], x0, y0 + (height >> 1) - 4);
					setPosition(cursorMarkers[activeCursor][1], x0 + width, y0 + (height >> 1) - 4);
				}
			}
		}
	}

	private static void hideSlots() {
		for (int slot = 0; slot < 6; ++slot) {
			if (cursorMarkers[activeCursor][slot] != -1) {
				setPosition(cursorMarkers[activeCursor][slot], -130, -130);
			}
		}
	}

	private static void updateCursor() {
		if (activeCursor < 0) {
			return;
		}
		if (removeEvent(271)) {
			popCursor(true, false);
			if (activeCursor < 0) {
				return;
			}
		}

		int state = getCursorType();

		if ((state & 0x01) == 0x01) {
			state = getCursorStyle();
			setAnimationFlag(cursorMarkers[activeCursor][0], ((state & 0x10) == 0x10) || ((state & 0x40) == 0x40) || ((state & 0x80) == 0x80) || ((state & 0x100) == 0x100) || ((state & 0x200) == 0x200)
					|| ((state & 0x400) == 0x400) || ((state & 0x1000) == 0x1000) || ((state & 0x800) == 0x800));
			setAnimationFlag(cursorMarkers[activeCursor][1], (state & 0x40) == 0x40);
			boolean enableSlots = (state & 0x20) == 0x20 && focusIndex != -1;
			setAnimationFlag(cursorMarkers[activeCursor][2], enableSlots);
			setAnimationFlag(cursorMarkers[activeCursor][3], enableSlots);
			setAnimationFlag(cursorMarkers[activeCursor][4], enableSlots);
			setAnimationFlag(cursorMarkers[activeCursor][5], enableSlots);
		} else {
			for (int slot = 0; slot < 6; ++slot) {
				setAnimationFlag(cursorMarkers[activeCursor][slot], false);
			}
		}
		// Bits 16 to 19 choose how the cursor scrolls; only the first matching mode runs.
		if (((state = (cursorStateFlags[activeCursor]) & 0xf0000) & 0x10000) == 65536) {
			lookAheadX = computeScroll(lookAheadX, 8776, 2194, 4096, 49152);
			lookAheadY = computeScroll(lookAheadY, 4992, 1038, 4096, 49152);
			if (!(currentState() == 20 || currentState() == 19 || currentState() == 2)) {
				moveTo(cursorPixelX[activeCursor] + lookAheadX, cursorPixelY[activeCursor] + lookAheadY);
			} else {
				int clampY;
				if ((clampY = (cursorPixelY[activeCursor] + lookAheadY) >> 8) > 108) {
					// 27648 is 108 pixels in 8.8 fixed point, the lowest row allowed in states 20,
					// 19 and 2.
					moveTo(cursorPixelX[activeCursor] + lookAheadX, 27648);
				} else {
					moveTo(cursorPixelX[activeCursor] + lookAheadX, clampY << 8);
				}
			}
		} else if ((state & 524288) == 524288) {
			lookAheadX = computeScroll(lookAheadX, 8256, 2064, 4096, 49152);
			lookAheadY = computeScroll(lookAheadY, 4352, 1028, 4096, 49152);
			moveTo(cursorPixelX[activeCursor] + lookAheadX, cursorPixelY[activeCursor] + lookAheadY);
		} else if ((state & 131072) == 131072) {
			int target = focusIndex;
			selectTarget: {
				if (isKeyPressed(8256)) {
					target = findNextSelectable(focusIndex);
				} else {
					if (!isKeyPressed(2064)) {
						break selectTarget;
					}
					// previous selectable entity before the focused one, else the last selectable one
					int found = -1;
					int fallback = -1;
					// Selectable means extras[4] is not 16 and bit 1 of attributes[6] is set; stepping
					// back wraps to the last selectable entity.
					for (int k = hotspots.length - 1; k >= 0; k--) {
						if (hotspots[k].extras[4] != 16 && ((short) hotspots[k].attributes[6] & 2) == 2) {
							if (k < focusIndex) {
								found = k;
								break;
							}
							if (fallback == -1) {
								fallback = k;
							}
						}
					}
					target = found != -1 ? found : fallback;
				}
				updateTargetState();
			}
			if (target != -1) {
				hoverIndex = target;
				focusSprite(target);
			}
		}
		// Bits 24 to 27 choose the clamp box; positions are clamped in whole pixels and stored
		// back shifted by 8.
		if (((state = (cursorStateFlags[activeCursor]) & 0xf000000) & 0x1000000) == 16777216) {
			cursorPixelX[activeCursor] = clampValue((cursorPixelX[activeCursor]) >> 8, (cameraCenterX[cameraIndex] - (cameraWidth[cameraIndex] >> 1)), cameraCenterX[cameraIndex] + (cameraWidth[cameraIndex] >> 1)) << 8;
			if (getCursorStyle() == 0x200 || getCursorStyle() == 0x400) {
				if (getCursorStyle() == 0x200) {
					measureFrame(uiSprites[2], 12, 0);
				}
				if (getCursorStyle() == 0x400) {
					measureFrame(uiSprites[2], 13, 0);
				}
				cursorPixelY[activeCursor] = clampValue((cursorPixelY[activeCursor]) >> 8, (cameraCenterY[cameraIndex] - (cameraHeight[cameraIndex] >> 1)) - (boundsRect[1]), cameraCenterY[cameraIndex] + (cameraHeight[cameraIndex] >> 1)) << 8;
			} else {
				cursorPixelY[activeCursor] = clampValue((cursorPixelY[activeCursor]) >> 8, (cameraCenterY[cameraIndex] - (cameraHeight[cameraIndex] >> 1)), cameraCenterY[cameraIndex] + (cameraHeight[cameraIndex] >> 1)) << 8;
			}
			moveTo(cursorPixelX[activeCursor], cursorPixelY[activeCursor]);
		} else if ((state & 33554432) == 33554432) {
			cursorPixelX[activeCursor] = clampValue(cursorPixelX[activeCursor] >> 8, boundMinX[activeCursor], boundMaxX[activeCursor]) << 8;
			cursorPixelY[activeCursor] = clampValue(cursorPixelY[activeCursor] >> 8, boundMinY[activeCursor], boundMaxY[activeCursor]) << 8;
			moveTo(cursorPixelX[activeCursor], cursorPixelY[activeCursor]);
		} else if ((state & 67108864) == 67108864) {
			cursorPixelX[activeCursor] = clampValue(cursorPixelX[activeCursor] >> 8, cameraCenterX[cameraIndex] - 64, cameraCenterX[cameraIndex] + 64) << 8;
			cursorPixelY[activeCursor] = clampValue(cursorPixelY[activeCursor] >> 8, cameraCenterY[cameraIndex] - 80, cameraCenterY[cameraIndex] + 80) << 8;
			moveTo(cursorPixelX[activeCursor], cursorPixelY[activeCursor]);
		} else if ((state & 134217728) == 134217728) {
			cursorPixelX[activeCursor] = clampValue(cursorPixelX[activeCursor] >> 8, cameraCenterX[cameraIndex] - 64, cameraCenterX[cameraIndex] + 64) << 8;
			cursorPixelY[activeCursor] = clampValue(cursorPixelY[activeCursor] >> 8, cameraCenterY[cameraIndex] - 72, cameraCenterY[cameraIndex] + 72) << 8;
			moveTo(cursorPixelX[activeCursor], cursorPixelY[activeCursor]);
		}
		state = getCursorStyle();
		int modeState = getCursorType();
		if ((state & 0x10) == 0x10) {
			// Bit 0x02 of the type selects the alternate frame of each pair.
			if ((modeState & 0x02) != 0x02 && getAnimSequence(cursorMarkers[activeCursor][0]) != 0) {
				initAnimation(cursorMarkers[activeCursor][0], 0, 2, 2);
			} else if ((modeState & 0x02) == 0x02 && getAnimSequence(cursorMarkers[activeCursor][0]) != 1) {
				initAnimation(cursorMarkers[activeCursor][0], 1, 2, 2);
			}
		}
		if ((state & 0x80) == 0x80) {
			boolean isConfirmStart = false;
			if ((modeState & 0x02) != 0x02 && getAnimSequence(cursorMarkers[activeCursor][0]) != 2) {
				isConfirmStart = true;
				initAnimation(cursorMarkers[activeCursor][0], 2, 2, 2);
			} else if ((modeState & 0x02) == 0x02 && getAnimSequence(cursorMarkers[activeCursor][0]) != 3) {
				isConfirmStart = true;
				initAnimation(cursorMarkers[activeCursor][0], 3, 2, 2);
			}
			// The id cycles through 8474 to 8478 with the frame counter, and only when the
			// non-alternate confirm animation is started.
			if (isConfirmStart && (modeState & 0x02) != 0x02 && terminalType != 4 && !pauseMenuOpen) {
				startDialogue((paintCount % 5) + 8474, 0, -1, 0, -1, 0);
				removeAllEvents(13);
			}
		}
		if ((state & 0x40) == 0x40) {
			if (getAnimSequence(cursorMarkers[activeCursor][0]) != 8) {
				initAnimation(cursorMarkers[activeCursor][0], 8, 2, 2);
			}
			if (getAnimSequence(cursorMarkers[activeCursor][1]) != 9) {
				initAnimation(cursorMarkers[activeCursor][1], 9, 2, 2);
			}
		}
		if ((state & 0x100) == 0x100) {
			if (getAnimSequence(cursorMarkers[activeCursor][0]) != 11) {
				initAnimation(cursorMarkers[activeCursor][0], 11, 2, 2);
			}
		}
		if ((state & 0x200) == 0x200) {
			if (getAnimSequence(cursorMarkers[activeCursor][0]) != 12) {
				initAnimation(cursorMarkers[activeCursor][0], 12, 2, 2);
			}
		}
		if ((state & 0x400) == 0x400) {
			if (getAnimSequence(cursorMarkers[activeCursor][0]) != 13) {
				initAnimation(cursorMarkers[activeCursor][0], 13, 2, 2);
			}
		}
		if ((state & 0x800) == 0x800) {
			if (getAnimSequence(cursorMarkers[activeCursor][0]) != 14) {
				initAnimation(cursorMarkers[activeCursor][0], 14, 2, 2);
			}
		}
		if ((state & 0x1000) == 0x1000) {
			if (getAnimSequence(cursorMarkers[activeCursor][0]) != 15) {
				initAnimation(cursorMarkers[activeCursor][0], 15, 2, 2);
			}
		}
		short spriteId = cursorMarkers[activeCursor][0];
		int animValue = cursorAnimIds[activeCursor];
		if (spriteId >= 0) {
			animEndEvents[spriteId] = (short) animValue;
		}
		updateSelection();
		if (currentLocation != 1 && (hotspotFilter & 524288) == 0 && getCursorStyle() != 0x200 && getCursorStyle() != 0x400) {
			int px = worldToScreenX(cursorPixelX[activeCursor] >> 8) + viewShakeX;
			int py = worldToScreenY(cursorPixelY[activeCursor] >> 8) + viewShakeY;

			// Row 120 and below in local coordinates is the lower strip; entering it pushes the
			// next entry's origin and box once, until bit 1 is set.
			if (py >= 120) {
				if (!hasCursorFlags(2, 15)) {
					int newX = cameraCenterX[cameraIndex] << 8;
					int newY = cameraCenterY[cameraIndex] << 8;
					int left = cameraBoundLeft[cameraIndex];
					int right = cameraBoundRight[cameraIndex];
					int top = cameraBoundTop[cameraIndex];
					int bottom = cameraBoundBottom[cameraIndex];
					cameraIndex++;
					setCameraPosition(newX, newY);
					setCameraBounds(left, right, top, bottom);
					setCameraFollow(1);
					// 0x8010013 = type 3 (selected plus alternate frame), style 0x10, look-ahead
					// scroll 0x10000 and the ±64/±72 clamp 0x8000000.
					setCursorFlags(134283283);
					setObjectField(1, 8, 7, -1);
					dialogTarget = -1;
					setObjectFlags(8, 5, 8192, 0);
				}

				// A 9x9 box centred on the cursor is tested against each region; cursorAreaCommand stops the
				// setup from repeating every frame.
				if (commandButtonOn && overlaps(px - 4, py - 4, 9, 9, 3, 122, 17, 19)) {
					if (cursorAreaCommand != 7) {
						cursorAreaCommand = 7;
						addCursorFlags(2);
						setObjectField(1, 8, 7, 6144);
						dialogTarget = -1;
						toggleObjectFlag(8, 6, true);
						setObjectField(1, 8, 4, 9);
						setObjectField(1, 8, 3, 4);
					}
				} else if (inventoryButtonOn && overlaps(px - 4, py - 4, 9, 9, 109, 122, 13, 22)) {
					if (cursorAreaCommand != 21) {
						cursorAreaCommand = 21;
						addCursorFlags(2);
						setObjectField(1, 8, 7, 4608);
						dialogTarget = -1;
						toggleObjectFlag(8, 6, true);

						setObjectField(1, 8, 3, 10);
						setObjectField(1, 8, 4, 3);
					}
				} else {
					cursorAreaCommand = -1;
					setObjectField(1, 8, 7, -1);
					setObjectField(1, 8, 4, 3);
					setObjectField(1, 8, 3, 4);
				}
			} else if (hasCursorFlags(2, 15)) {
				cursorAreaCommand = -1;
				setObjectField(1, 8, 4, 3);
				setObjectField(1, 8, 3, 4);
				setObjectField(1, 8, 7, 4611);
				// 0x1010031 = type 1, styles 0x10 and 0x20, look-ahead scroll 0x10000 and the
				// entry-box clamp 0x1000000.
				setCursorFlags(16842801);
				// Never goes below 0.
				if (--cameraIndex < 0) {
					cameraIndex = 0;
				}
			}
		}
	}

	public static Sprite createSequence(int id, int palette, boolean loop, boolean reverse, int extra) {
		Sprite sprite = new Sprite();
		sprite.loadData(readBlock(id), 0);
		if (extra > 0) {
			int prev = sprite.paletteCount - 1;
			for (int k = 0; k < extra; ++k) {
				// palettes must have room for extra more entries; each copies the last palette that
				// was loaded.
				sprite.palettes[sprite.paletteCount] = Sprite.shadePalette(6, sprite.palettes[prev]);
				++sprite.paletteCount;
			}
		}
		// id 121 always loops.
		if (id == 121) {
			loop = true;
		}
		if (loop) {
			if (palette == -1) {
				for (int k = 0; k < sprite.paletteCount; ++k) {
					sprite.setPaletteCycle(k, 0, -1, -1);
				}
			} else {
				sprite.setPaletteCycle(palette, 0, -1, -1);
			}
		}
		return sprite;
	}

	public static final void setTextStyle(Sprite sprite, int tick) {
		if (null != sprite) {
			int index;
			// Four ticks per frame, clamped to the last one: tick 13 gives frame 3, and any tick
			// past the end holds the final frame.
			if ((index = tick >> 2) < sprite.paletteCount) {
				sprite.setPalette(index);
			} else {
				sprite.setPalette(sprite.paletteCount - 1);
			}
			setTextShadow(sprite, tick);
		}
	}

	private static void setTextShadow(Sprite sprite, int tick) {
		if (null != sprite) {
			int index;
			if ((index = tick >> 2) >= sprite.paletteCount) {
				index = sprite.paletteCount - 1;
			}
			// Layers 0 and 1 take their value from fontShadowColors and itemEntries at the same clamped
			// frame; other sprites only change frame.
			if (sprite == fonts[0]) {
				sprite.setShadow(fontShadowColors[index]);
			} else if (sprite == fonts[1]) {
				sprite.setShadow(itemEntries[index]);
			}
		}
	}

    /**
     * Runs the entry just below the given stack index with the given dirty flags raised.
     */
    private static void paintStateBelow(int index, int flags) {
        // The flags stay raised only for the nested run and are then cleared to 0, not restored.
        // nestedPaintDepth is raised only for the nested run as well, and is then lowered again.
        dirtyFlags |= flags;
        nestedPaintDepth++;
        int prev = index - 1;
        if (prev >= 0) {
            if (statePages[prev] != -1) {
                addWindowFlags(statePages[prev], 1);
            }
            // The top bit of a stateStack entry is a flag, so it is masked off to get the node
            // id. At index 0 there is no entry below, and only the flags are touched.
            dispatchEvent(stateStack[prev] & 0x7FFFFFFF, prev, 3);
        }
        nestedPaintDepth--;
        dirtyFlags = 0;
    }

    private static int stateAbove(int startIndex) {
        int next = startIndex + 1;
        // Valid stack indices run up to stateTop inclusive. Past the top, this returns -1.
        if (next <= stateTop) {
            return stateStack[next] & 0x7FFFFFFF;
        }
        return -1;
    }

    private static void drawHud() {
        int entityCount = hotspots.length;
        int paletteOffset = 0;
        Random rng = null;

        for (int i = 0; i < entityCount; ++i) {
            Sprite2 entity = hotspots[i];
            // Only entities with bit 2 of attribute 6 get a HUD marker. Attribute 5 holds the
            // marker animation id plus 1, where 0 means none and -1 means it must be created.
            if (((short) entity.attributes[6] & 2) == 0) {
                continue;
            }
            // With bit 1 set, an entity whose extras[4] is exactly 65536 passes even when its bits
            // do not match.
            if ((hotspotFilter & 1) != 0) {
                int kind = hotspots[i].extras[4];
                if ((hotspotFilter & kind) == 0) {
                    if (hotspots[i].extras[4] != 65536) {
                        continue;
                    }
                }
            } else if ((hotspotFilter & hotspots[i].extras[4]) == 0) {
                continue;
            }
            if (!hotspotHintsShown) {
                if ((short) hotspots[i].attributes[5] <= 0) {
                    continue;
                }
                // While not paused, existing markers are finished and unfrozen, and attribute 5 is
                // set to -1 so they are rebuilt on the next paused pass.
                markFinished((short) ((short) hotspots[i].attributes[5] - 1));
                unfreeze((short) ((short) hotspots[i].attributes[5] - 1));
                hotspots[i].setAttribute(5, -1);
                continue;
            }
            if (currentLocation == 3) {
                int iconIndex = getEntityIconIndex(i);
                if (iconIndex != -1 && countItems(2, 516, iconIndex) <= 0) {
                    continue;
                }
            }
            if ((short) hotspots[i].attributes[5] == -1) {
                // One generator serves the whole pass and is created only if a marker is built.
                if (rng == null) {
                    rng = new Random(System.currentTimeMillis());
                }
                Sprite markerSprite = uiSprites[6];
                Sprite2 targetEntity = hotspots[i];
                // Markers are centred using half the entity's width and height from extras[2] and
                // extras[3].
                int centerX = worldToScreenX(hotspots[i].getScreenX()) + (hotspots[i].extras[2] >> 1);
                int centerY = worldToScreenY(hotspots[i].getScreenY()) + (hotspots[i].extras[3] >> 1);
                int markerId = addAnimation(markerSprite, 0, centerX, centerY, 2, 5, 2, false, false, -1, -1, 0, 0, 2);
                targetEntity.setAttribute(5, markerId + 1);
                setAnimSequence((short) ((short) hotspots[i].attributes[5] - 1), 2, paletteOffset);
                int offsetStep = Math.abs(rng.nextInt()) % 3 + 1;
                int frameCount = markerSprite.getFrameCount(2);
                // Each new marker starts further along the palette by frameCount/offsetStep,
                // wrapping around. For example, 6 frames with step 2 moves the offset from 0 to 3.
                paletteOffset = (paletteOffset + (frameCount + frameCount / offsetStep)) % frameCount;
            } else if ((short) hotspots[i].attributes[5] > 0) {
                setPosition((short) ((short) hotspots[i].attributes[5] - 1),
                        worldToScreenX(hotspots[i].getScreenX()) + (hotspots[i].extras[2] >> 1),
                        worldToScreenY(hotspots[i].getScreenY()) + (hotspots[i].extras[3] >> 1));
            }
        }
    }

    /**
     * Speed is stored in 8.8 fixed point, and anything at or below zero becomes 1. For example, a
     * speed of 30 is stored as 7680.
     */
    private static void resetTicks(int speed) {
        int rate;
        if (speed > 0) {
            rate = speed;
        } else {
            rate = 1;
        }
        tickState = 0;
        tickValue = 0;
        tickAccumulator = 0;
        dialogRevealStart = 0;
        tickSpeed = rate << 8;
    }

    /**
     * Once tickValue reaches maxAdvance, tickState latches at -1. From then on this always returns
     * maxAdvance and advanceTicks stops counting, until resetTicks is called.
     */
    private static int clampTicks(int maxAdvance) {
        if (tickState == -1) {
            return maxAdvance;
        }
        if (tickValue >= maxAdvance) {
            tickState = -1;
            return maxAdvance;
        }
        return tickValue;
    }

    /**
     * tickState is -1 once the ticks are clamped, so no further advance happens after that.
     */
    private static void advanceTicks() {
        if (tickState >= 0) {
            tickState++;
        }
        if (tickState >= 1) {
            // The fractional part stays in the accumulator between frames, but the remainder of
            // the division by 1000 is dropped each frame. For example, tickSpeed 7680 with a 50 ms
            // frame adds 384, giving tickValue 1 with 128/256 carried over. tickSpeed times
            // frameDelta is an int product.
            tickAccumulator += tickSpeed * frameDelta / 1000;
            tickValue = tickAccumulator >> 8;
            tickState = 0;
        }
    }

    /**
     * The clip rectangle is left set on gfx afterwards. stride must be positive or the loop never
     * ends.
     */
    private static void fillStripes(int color, int x, int y, int width, int height, int stride,
                                    Graphics gfx) {
        gfx.setColor(color);
        gfx.setClip(x, y, width, height);
        int right = x + width;
        int yEnd = y + height;
        while (y < yEnd) {
            // Each line reaches x + width, one pixel past the area, and the clip cuts that last
            // pixel off.
            gfx.drawLine(x, y, right, y);
            y += stride;
        }
    }

    /**
     * Sets the character range revealed by the next wrapped text draw.
     */
    public static final void setRevealRange(int start, int end) {
        // Both bounds count from the start of the line at lineStart, not from the start of text.
        // drawWrappedText resets them to -1, so they apply to a single call only.
        revealStart = start;
        revealEnd = end;
    }

    private static void applyEscapes(Sprite font, byte[] text, int start, int end) {
        int limit = end;
        if (limit > text.length) {
            limit = text.length;
        }
        // Every '^' is followed by one control byte, which is replayed on the font. The loop
        // always starts at 0, so the font state matches everything before the segment. The start
        // argument is not read.
        for (int i = 0; i < limit; ++i) {
            int escape = text[i] & 0xFF;
            if (escape == '^') {
                ++i;
                font.applyControl(text[i]);
            }
        }
    }

    public static final int drawWrappedText(Sprite font, Graphics canvas,
                                            byte[] text, int x, int y, int anchor,
                                            int lineStart, int lineCount, int totalLines) {
        int wrappedLineCount = 0;
        int length = text.length;
        int[] lineEnds = lineEndBuffer;
        // lineEndBuffer must hold one slot per CR or LF byte plus one. A CR LF pair counts as two
        // breaks with an empty line between them.
        for (int i = 0; i < length; ++i) {
            byte b = text[i];
            if (b == 10 || b == 13) {
                lineEnds[wrappedLineCount++] = i;
            }
        }
        // The final entry marks the end of the last line, so an empty text still yields one line.
        lineEnds[wrappedLineCount++] = length;

        int visibleLines = lineCount == -1 ? wrappedLineCount : lineCount;
        int layoutLines = totalLines == -1 ? wrappedLineCount : totalLines;

        // This is the pixel distance between baselines, combining the font's extra spacing and the
        // height of its first glyph row.
        int lineHeight = font.getLineSpacing() + (font.heights[0] & 0xFF);
        if ((anchor & Graphics.BOTTOM) != 0) {
            // Bit 32 anchors the block at its last line. Bit 2 centres it, because the multiply
            // happens before the shift. For example, lineHeight 10 with 3 lines moves y up 20 for
            // bit 32 and 10 for bit 2.
            y -= lineHeight * (layoutLines - 1);
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= lineHeight * (layoutLines - 1) >> 1;
        }

        Sprite.textWidth = 0;
        // Spacing falls only between lines, but every line adds its glyph height. For example,
        // spacing 2, glyph height 8 and 3 lines gives 28.
        Sprite.textHeight = font.getLineSpacing() * (layoutLines - 1) + (font.heights[0] & 0xFF) * layoutLines;

        int lineLimit = lineStart + visibleLines;
        if (lineLimit > wrappedLineCount) {
            lineLimit = wrappedLineCount;
        }

        if (lineStart > 0) {
            int priorLine = lineStart - 1;
            // This turns the relative reveal bounds into absolute text offsets by adding the start
            // of the first shown line.
            revealStart += lineEnds[priorLine] + 1;
            revealEnd += lineEnds[priorLine] + 1;
            if (revealEnd >= text.length) {
                revealEnd = text.length;
            }
        }

        // Never stop right after an escape marker
        if (revealEnd > 0 && revealEnd < text.length) {
            int guard = text[revealEnd - 1] & 0xFF;
            if (guard == '^') {
                ++revealEnd;
            }
        }

        drawnCharCount = 0;
        if (lineLimit > 0) {
            // Character count of the shown lines, excluding the break bytes.
            shownCharCount = lineEnds[lineLimit - 1] - 1 - (lineStart > 0 ? lineEnds[lineStart - 1] + 2 : 1);
        } else {
            shownCharCount = revealEnd - 1;
        }

        for (int idx = lineStart; idx < lineLimit; ++idx) {
            int drawX = x;
            // Each segment starts just past the previous break byte, so the break itself is never
            // drawn.
            int segmentStart = idx > 0 ? lineEnds[idx - 1] + 1 : 0;
            int segmentEnd = lineEnds[idx];
            if (revealEnd != -1 && revealEnd < segmentEnd) {
                segmentEnd = revealEnd;
            }
            if (revealEnd != -1 && segmentStart > revealEnd) {
                break;
            }
            if (revealStart <= segmentEnd) {
                // A reveal start inside this line draws the part before it only for measuring. The
                // visible draw then begins at drawX, offset by that width plus one character
                // gap.
                if (revealStart > segmentStart) {
                    applyEscapes(font, text, 0, segmentStart);
                    Sprite.textStart = segmentStart;
                    Sprite.textEnd = revealStart;
                    font.measure(text, true);
                    drawX += Sprite.measuredWidth;
                    if (Sprite.textWidth < Sprite.measuredWidth) {
                        Sprite.textWidth = Sprite.measuredWidth;
                    }
                    if (Sprite.measuredWidth > 0) {
                        drawX += font.getCharSpacing();
                    }
                    Sprite.textStart = revealStart;
                } else {
                    // This limit is one byte further than the other branch, so a control pair
                    // right at the segment start is also applied.
                    applyEscapes(font, text, 0, segmentStart + 1);
                    Sprite.textStart = segmentStart;
                }
                Sprite.textEnd = segmentEnd;
                font.drawText(canvas, text, drawX, y, anchor);
                // drawnCharCount ends as the number of bytes actually drawn.
                drawnCharCount += Sprite.textEnd - Sprite.textStart;
            }
            y += lineHeight;
        }

        // Clearing the range makes later measure and draw calls on the font use the whole text
        // again.
        Sprite.textStart = -1;
        Sprite.textEnd = -1;
        if (lineStart > 0) {
            revealEnd -= lineEnds[lineStart - 1] + 1;
        }
        dialogRevealStart = 0;
        revealStart = -1;
        revealEnd = -1;
        applyStyleFlag(font, false);
        applyStyleAlt(font, false);
        // This is the number of lines found in text, not the number drawn.
        return wrappedLineCount;
    }

    public static final void applyStyleFlag(Sprite font, boolean bold) {
        if (font == null) {
            return;
        }
        // The style is scaled by 4 to match frame numbers. Only style 1 keeps frame 4, and every
        // other style falls back to frame 0. The bold argument is not read here.
        int style = font.getPalette() << 2;
        int target = 0;
        if (style == 4) {
            target = 4;
        }
        setTextStyle(font, target);
    }

    public static final void applyStyleAlt(Sprite font, boolean bold) {
        if (font == null) {
            return;
        }
        int style = font.getPalette() << 2;
        int target = 0;
        // The current frame is remembered before switching to 8, so clearing the flag restores it.
        // Saving is skipped when already at 8 so a repeated call keeps the earlier value.
        if (bold) {
            if (style != 8) {
                savedFontStyle = style;
            }
            target = 8;
        } else {
            target = savedFontStyle;
        }
        setTextStyle(font, target);
    }

    private static void initFonts() {
        int j;
        // The tables are built once and shared by both fonts through static fields on Sprite.
        if (charMap == null) {
            charMap = new byte[256];
            for (j = 0; j < 32; ++j) {
                charMap[j] = 0;
            }
            // Bytes 32 and above map to glyph byte-32, for example 'A' (65) to glyph 33. Bytes
            // below 32 share glyph 0 with the space.
            for (j = 32; j < 256; ++j) {
                charMap[j] = (byte) (j - 32);
            }
        }

        if (charClassMap == null) {
            charClassMap = new byte[256];
            for (j = 0; j < 256; ++j) {
                charClassMap[j] = 0;
            }

            charClassMap[0] = -107;
            charClassMap[8] = -109;
            charClassMap[9] = -111;
            charClassMap[25] = -112;
            charClassMap[30] = -108;
            charClassMap[31] = -64;
            charClassMap[32] = -63;
            charClassMap[33] = -62;
            charClassMap[34] = -61;
            charClassMap[35] = -60;
            charClassMap[38] = -57;
            charClassMap[39] = -56;
            charClassMap[40] = -55;
            charClassMap[41] = -54;
            charClassMap[42] = -53;
            charClassMap[43] = -52;
            charClassMap[44] = -51;
            charClassMap[45] = -50;
            charClassMap[46] = -49;
            charClassMap[48] = -47;
            charClassMap[49] = -46;
            charClassMap[50] = -45;
            charClassMap[51] = -44;
            charClassMap[52] = -43;
            charClassMap[53] = -42;
            charClassMap[56] = -39;
            charClassMap[57] = -38;
            charClassMap[58] = -37;
            charClassMap[59] = -36;
            charClassMap[60] = 124;
            charClassMap[62] = 125;
            charClassMap[80] = 126;
            charClassMap[86] = -123;
            charClassMap[104] = -120;
            charClassMap[105] = 127;
            charClassMap[107] = -128;
            charClassMap[130] = -126;
            charClassMap[161] = -125;
            charClassMap[163] = -124;
            charClassMap[134] = -121;
            charClassMap[169] = 91;

            for (j = 144; j <= 175; ++j) {
                charClassMap[j + 40] = (byte) (j - 52);
            }
        }

        if (fonts[0] == null) {
            fonts[0] = createSequence(34, -1, false, true, 0);
            Sprite.charMap = charMap;
            Sprite.charClasses = charClassMap;
            // Glyph 0 has width zero, so control bytes and spaces add only letter spacing.
            fonts[0].charWidths[0] = 0;
            fonts[0].charWidths[1] = 5;
            fonts[0].charWidths[2] = 5;
            fonts[0].charWidths[3] = 5;
            fonts[0].charWidths[4] = 5;
            fonts[0].charWidths[5] = 5;
            fonts[0].charWidths[6] = 5;
            fonts[0].charWidths[7] = 5;
            fonts[0].charWidths[8] = 5;
            fonts[0].charWidths[9] = 5;
            fonts[0].charWidths[10] = 4;
            fonts[0].charWidths[11] = 5;
            fonts[0].charWidths[12] = 4;
            fonts[0].charWidths[13] = 5;
            fonts[0].charWidths[14] = 5;
            fonts[0].charWidths[15] = 5;
            fonts[0].charWidths[16] = 5;
            fonts[0].charWidths[17] = 5;
            fonts[0].charWidths[18] = 5;
            fonts[0].charWidths[19] = 5;
            fonts[0].charWidths[20] = 5;
            fonts[0].charWidths[21] = 5;
            fonts[0].charWidths[22] = 5;
            fonts[0].charWidths[23] = 5;
            fonts[0].charWidths[24] = 5;
        }
        // Fonts are created once, but their frame and spacing are reapplied on every call.
        setTextStyle(fonts[0], 0);
        setTextShadow(fonts[0], 0);

        if (fonts[1] == null) {
            fonts[1] = createSequence(35, -1, false, true, 0);
            Sprite.charMap = charMap;
            Sprite.charClasses = charClassMap;
            fonts[1].charWidths[0] = 0;
            fonts[1].charWidths[1] = 7;
            fonts[1].charWidths[2] = 7;
            fonts[1].charWidths[3] = 6;
            fonts[1].charWidths[4] = 7;
            fonts[1].charWidths[5] = 7;
            fonts[1].charWidths[6] = 7;
            fonts[1].charWidths[7] = 6;
            fonts[1].charWidths[8] = 6;
            fonts[1].charWidths[9] = 6;
            fonts[1].charWidths[10] = 4;
            fonts[1].charWidths[11] = 4;
            fonts[1].charWidths[12] = 3;
            fonts[1].charWidths[13] = 7;
            fonts[1].charWidths[14] = 7;
            fonts[1].charWidths[15] = 7;
            fonts[1].charWidths[16] = 7;
            fonts[1].charWidths[17] = 7;
            fonts[1].charWidths[18] = 7;
            fonts[1].charWidths[19] = 4;
            fonts[1].charWidths[20] = 7;
            fonts[1].charWidths[21] = 7;
            fonts[1].charWidths[22] = 7;
            fonts[1].charWidths[23] = 7;
            fonts[1].charWidths[24] = 7;
        }

        fonts[1].setLetterSpacing(3);
        setTextStyle(fonts[1], 4);
        setTextShadow(fonts[1], 4);
        fonts[0].setLetterSpacing(3);
    }

    private static void updateItemCounts(int slot) {
        short[] itemIds = locationItemIds[slot];
        int size = itemIds.length;

        // Counts entries with bit 0 clear, and all entries, whose 0x1000 bit matches the filter
        int freeCount = 0;
        int totalCount = 0;

        // With slot 2 and active, only entries with bit 0x1000 set are counted. In every other
        // case only entries with that bit clear are counted.
        if (slot == 2 && interrogationActive) {
            for (int i = 0; i < size; i++) {
                if ((0xFF & getItemState(itemIds[i]) & 1) != 1 && (0xF000 & getItemState(itemIds[i]) & 0x1000) == 0x1000) {
                    freeCount++;
                }
                if ((0xF000 & getItemState(itemIds[i]) & 0x1000) == 0x1000) {
                    totalCount++;
                }
            }
        } else {
            for (int i = 0; i < size; i++) {
                if ((0xFF & getItemState(itemIds[i]) & 1) != 1 && (0xF000 & getItemState(itemIds[i]) & 0x1000) != 0x1000) {
                    freeCount++;
                }
                if ((0xF000 & getItemState(itemIds[i]) & 0x1000) != 0x1000) {
                    totalCount++;
                }
            }
        }

        setObjectField(1, 10, 2, freeCount);
        setObjectField(1, 10, 4, totalCount);

        if (freeCount > 0) {
            setObjectField(1, 10, 1, 11);
        }

        // Rows are disabled in modes 3 and 4, and in mode 1 while tasks run, for slots 3 and 4, or
        // with no focused entity.
        boolean enable = true;
        if (currentLocation == 4) enable = false;
        if (currentLocation == 3) enable = false;

        if (currentLocation == 1 && hasActiveTasks()) {
            enable = false;
        }
        if (currentLocation == 1 && (slot == 3 || slot == 4)) {
            enable = false;
        }
        if (currentLocation == 1 && focusIndex < 0) {
            enable = false;
        }

        // Toggle rows 1..4 for container 10
        for (int row = 1; row <= 4; row++) {
            toggleObjectFlag(10, row, enable);
        }
    }

    private static int findTopSlot() {
        // Scans rows 12 down to 8 and maps the first hit to 5 down to 1. Zero means none was
        // found.
        for (int i = 12; i > 7; --i) {
            if (itemFieldEquals(0, i, 1)) {
                return i - 6 - 1;
            }
        }
        return 0;
    }

    private static void updateCaseCounts() {
        int slot = findTopSlot();
        // findTopSlot can return 5, but stageCellRefs is only indexed up to 4.
        if (slot > 4) {
            slot = 4;
        }

        int count1 = 0;
        int count2 = 0;

        short[] cellRefs = stageCellRefs[slot];
        int size = cellRefs.length;

        for (int i = 0; i < size; i++) {
            int v = readItemField(cellRefs[i]);

            if (v == 1) {
                count1++;
                continue;
            }
            if (v == 2) {
                count2++;
            }
        }

        setObjectField(1, 10, 6, count2);
        // Field 8 shows the combined count of tiles with value 1 or 2. Other values are ignored.
        setObjectField(1, 10, 8, count1 + count2);

        if (count2 > 0) {
            setObjectField(1, 10, 5, 15);
        }

        // Enable elements 5..8 in section 10
        for (int row = 5; row <= 8; row++) {
            toggleObjectFlag(10, row, true);
        }
    }

    private static void handleInput() {
        if (!playerHasControl) {
            return;
        }

        // This snapshot of the frame number is taken before any early return.
        marqueeStartFrame = paintCount;

        if (focusIndex != -1) {
            setStatusRow(7);
            Sprite2 target = hotspots[focusIndex];

            int toolIndex = target.extras[5];
            if (toolIndex != -1) {
                // Records in toolEntries are 6 shorts wide, and bit 0 of the first one
                // selects the animation path instead of selection.
                int toolFlags = toolEntries[toolIndex * 6];
                if ((toolFlags & 0x00000001) == 1) {
                    setLabelText(hotspots[focusIndex].extras[7], 0);
                    clearKeys();
                    pushState(0x00000010);
                    return;
                }
            }

            startScript(hotspots[focusIndex].extras[8]);
            return;
        }

        boolean inLowerStrip = hasCursorFlags(2, 15);
        // A pending cursorAreaCommand runs once and is then cleared to -1.
        if (inLowerStrip && cursorAreaCommand != -1) {
            handleCommand(cursorAreaCommand, 0);
            cursorAreaCommand = -1;
            return;
        }

        if (hasCursorFlags(16, 65520) && (hasCursorFlags(1, 15) || hasCursorFlags(2, 15))) {
            pushCursor(
                    cursorPixelX[activeCursor],
                    cursorPixelY[activeCursor],
                    cursorStateFlags[activeCursor],
                    boundMinX[activeCursor],
                    boundMaxX[activeCursor],
                    boundMinY[activeCursor],
                    boundMaxY[activeCursor],
                    0x0000010F
            );

            clearCursorFlags(16);

            addCursorFlags(128 | (hasCursorFlags(2, 15) ? 2 : 0));
        }
    }

    private static void enableSideMenus() {
        toggleObjectFlag(8, 5, true);
        toggleObjectFlag(8, 7, true);
        toggleObjectFlag(8, 6, true);
    }

    private static void enableBottomMenus() {
        toggleObjectFlag(8, 2, true);
        toggleObjectFlag(8, 3, true);

        inventoryButtonOn = true;
        setAnimationFlag(animationIds[2], true);

        // While button 2 exists, row 3 is switched back off right after being enabled.
        if (animationIds[2] != -1) {
            toggleObjectFlag(8, 3, false);
            setObjectField(1, 8, 3, 4);
        }
    }

    private static void disableSideMenus() {
        toggleObjectFlag(8, 5, false);
        toggleObjectFlag(8, 7, false);
        toggleObjectFlag(8, 6, false);
    }

    private static void disableTopMenus() {
        toggleObjectFlag(8, 1, false);
        toggleObjectFlag(8, 4, false);
        setObjectField(1, 8, 4, 3);
        commandButtonOn = false;

        setAnimationFlag(animationIds[1], false);
    }

    private static void disableBottomMenus() {
        toggleObjectFlag(8, 2, false);
        toggleObjectFlag(8, 3, false);
        inventoryButtonOn = false;
        setAnimationFlag(animationIds[2], false);

        if (animationIds[2] != -1) {
            toggleObjectFlag(8, 3, false);
        }
    }

    private static void toggleOptionRow() {
        // release returns the id to keep, so it must be written back into animationIds.
        animationIds[2] = release(animationIds[2]);
        releaseElement(8, 2);
        resetElement(8, 3);
    }

    private static short makeLabelIcon(int labelId) {
        // Add a simple animation with zero offsets into uiSprites[5]
        short effectId = addAnimation(uiSprites[5], 0, 0, 0,
                labelId, 2, 2,
                false, false,
                -1, -1,
                0, 0, 2);

        // New label icons start hidden until a caller shows them.
        setAnimationFlag(effectId, false);
        return effectId;
    }

    private static void drawSlotIcons(int x1, int y1, int x2, int y2, int mode) {
        if (mode == 0) {
            setPosition(animationIds[22], x1 + 2, y1);
            setPosition(animationIds[23], x2 + 2, y2);

            setAnimationFlag(animationIds[22], true);
            setAnimationFlag(animationIds[23], true);
            return;
        }

        if (mode == 1) {
            setPosition(animationIds[16], x2 + 2, y1);
            setPosition(animationIds[17], x1 + 2, y2);

            setAnimationFlag(animationIds[16], true);
            setAnimationFlag(animationIds[17], true);
            return;
        }
        if (mode == 2) {
            setPosition(animationIds[16], x1 + 2, y1);
            setPosition(animationIds[17], x2 + 2, y2);

            setAnimationFlag(animationIds[16], true);
            setAnimationFlag(animationIds[17], true);
            return;
        }
        if (mode == 3) {
            setPosition(animationIds[18], x1 + 3, y1);
            setPosition(animationIds[19], x2 + 3, y2);

            setAnimationFlag(animationIds[18], true);
            setAnimationFlag(animationIds[19], true);
        }
    }

    private static void drawSlotIconsForward(int x1, int y1, int x2, int y2, int mode) {
        drawSlotIcons(x1, y1, x2, y2, mode);
    }

    private static void setStatusRow(int statusCode) {
        setObjectField(1, 8, 5, statusCode);

        // Status codes 6 and 7 draw the stripe with value 8, and all others with 0.
        if (statusCode == 7 || statusCode == 6) {
            showIndicator(8, 7, 8);
        } else {
            showIndicator(8, 7, 0);
        }
    }

    private static void refreshMenuState() {
        if (currentLocation == 3 || currentLocation == 4) {
            toggleObjectFlag(10, 3, false);
            toggleObjectFlag(10, 4, false);
        } else {
            toggleObjectFlag(10, 3, true);
            toggleObjectFlag(10, 4, true);
        }
    }

    private static void showLabelText(int index) {
        setLabelText(index, 0);
        addWindowFlags(10, 1);
    }

    private static void configureMenu(int statusMode, int dragHandleIcons, int showTopRow, int showOptionsRow) {
        setStatusRow(5);
        setObjectField(1, 8, 7, statusMode);

        if (statusMode != -1) {
            enableSideMenus();
        } else {
            disableSideMenus();
        }

        if (showTopRow == 1) {
            toggleObjectFlag(8, 1, true);
            toggleObjectFlag(8, 4, true);

            setObjectField(1, 8, 4, 3);

            commandButtonOn = true;
            setAnimationFlag(animationIds[1], true);

            // While button 1 exists, row 4 stays disabled even though the top row is shown.
            if (animationIds[1] != -1) {
                toggleObjectFlag(8, 4, false);
                setObjectField(1, 8, 4, 3);
            }
        } else {
            disableTopMenus();
        }

        if (showOptionsRow == 1) {
            enableBottomMenus();
        } else {
            disableBottomMenus();
        }

        toggleObjectFlag(8, 6, false);
    }

    private static void handleMenuKeys() {
        if (!playerHasControl) {
            return;
        }

        // The 0x4000 command returns early, so 0x8000 is not handled in the same frame.
        if (inventoryButtonOn && isKeyPressed(0x4000)) {
            handleCommand(21, 0);
            return;
        }

        if (commandButtonOn && isKeyPressed(0x8000)) {
            if (currentLocation == 1) {
                // In mode 1, the node on top of the stack decides the command: 45 for node 17, and
                // 46 otherwise.
                int node = stateStack[stateTop] & 0x7FFFFFFF;
                if (node == 17) {
                    handleCommand(45, 0);
                } else {
                    handleCommand(46, 0);
                }
            } else {
                handleCommand(7, 0);
            }
        }

    }

    private static void drawOverlays() {
        if (hudWindowShown) {
            paintWindow(10, 0, 0);
            drawTransitions(screenGraphics);
        }
        if (bottomPanelShown) {
            paintWindow(8, 0, 0);
            drawTransitions(screenGraphics);
        }
    }

    private static void setHudVisible(boolean visible) {
        toggleObjectFlag(10, 9, visible);
        // Hiding also sets field 1 to -1.
        if (!visible) {
            setObjectField(1, 10, 9, -1);
        }
    }

    private static void setLabelText(int labelId, int anim) {
        setObjectField(1, 8, 8, labelId);
        setObjectField(0, 8, 8, anim);
        // Ticks restart only when labelId differs from the last one and anim is 1. A repeated
        // call leaves the running animation alone.
        if (panelLabelId != labelId) {
            panelLabelId = labelId;
            if (anim == 1) {
                resetTicks(8);
            }
        }
    }

    // Reads a three-level table of shorts, each level prefixed by its length.
    private static void loadLevelLayouts(int index) {
        byte[] bytes = readBlock(index);
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(bytes));
        try {
            int count;
            int i;
            // Each level is an int count followed by that many entries, and the innermost entries
            // are shorts. A read error is swallowed. A truncated block leaves later rows null, and
            // a failure on the first count keeps the previous mapCells.
            mapCells = new short[count = stream.readInt()][][];
            for (i = 0; i < count; i++) {
                int subCount = stream.readInt();
                mapCells[i] = new short[subCount][];
                for (int j = 0; j < subCount; j++) {
                    int len = stream.readInt();
                    mapCells[i][j] = new short[len];
                    for (int k = 0; k < len; k++) {
                        mapCells[i][j][k] = stream.readShort();
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    private static void resetPendingState() {
        // scriptHasControl is cleared before the reset, so the work runs once per setting.
        if (scriptHasControl) {
            scriptHasControl = false;
            popCursor(false, true);
            slideBarsOut(1);
            playerHasControl = true;
            addWindowFlags(10, 1);
            addWindowFlags(8, 1);
        }
    }

    private static void slideBarsOut(int slot) {
        // Runs once each time letterboxShown is set; clearing it first makes a second call do nothing.
        if (!letterboxShown) {
            return;
        }
        letterboxShown = false;
        startTransitionFromTarget(1, 1, 0);
        setTransitionTarget(1, slot, slot, 0, 0, 128, 0, 0);
        startTransitionFromTarget(0, 0, 0);
        setTransitionTarget(0, slot, slot, 0, 147, 128, 33, 0);
        resetFontSpacing(0);
    }

    private static boolean setItemCount(int index, int count) {
        // Entries are twelve shorts, and only the first holds the count. Returns whether it
        // changed.
        int base = index * 12;
        if (locationRecords[base] != count) {
            locationRecords[base] = (short) count;
            return true;
        }
        return false;
    }

    private static boolean setSlotValue(int index, int value) {
        // Always writes; returns true when the new value differs from the old one.
        short old = toolEntries[index];
        toolEntries[index] = (short) value;
        if (old != value) {
            return true;
        }
        return false;
    }

    private static void setSlotState(int menu, int spriteIndex, int state, int param, boolean enabled) {
        if (menu != -1) {
            Sprite2 sprite;
            // A kind-7 sprite whose attribute 6 has bit 4 set refuses state 4. The call then
            // changes nothing, not even the enabled flag.
            if ((sprite = objects[spriteIndex]).kind == 7) {
                if (((short) sprite.attributes[6] & 4) != 0 && state == 4) {
                    return;
                }
            }
            int slotIndex = sumSizesBefore(menu) + spriteIndex;
            objectStateSaved[slotIndex] = enabled;
            if (objectStates[slotIndex] != state) {
                objectStates[slotIndex] = state;
                // Only the current menu pushes the state to the sprite and runs the timeline
                // checks; other menus just record it.
                if (loadedLocation == menu) {
                    sprite.setAttribute(6, objectStates[slotIndex]);
                    long key = packKey(4, state, param);
                    checkConditions(triggerConditions, key, -1);
                    if (interrogationMode == 1 || interrogationMode == 5) {
                        buildInterrogationList();
                    }
                }
            }
        }
    }

    private static void updateHoverFocus() {
        if (hotspots == null) {
            return;
        }
        if (scriptHasControl || hasActiveTasks()) {
            return;
        }
        int prevFocus = focusIndex;
        focusIndex = -1;
        int length = hotspots.length;
        int hitCount = 0;
        int baseIndex = currentLocation * 12;
        int stopFlag = 0;
        // Outside state 7 the timer adds frame time until it reaches 10000, or 20000 when
        // caseStats[25] is nonzero. hotspotHintsShown then stops it.
        if ((stateStack[stateTop] & 0x7FFFFFFF) != 7) {
            if (!hotspotHintsShown) {
                hintIdleTimer += frameDelta;
            }
            if (hintIdleTimer >= (caseStats[25] == 0 ? 10000 : 20000)) {
                hotspotHintsShown = true;
            }
        }
        // Find the first active entity under the cursor that matches the current filter bits.
        for (int i = 0; i < length; i++) {
            boolean hit = false;
            int bits = hotspots[i].extras[4];
            if (((short) hotspots[i].attributes[6] & 2) != 0) {
                // When filter bit 1 is set, entities of kind 65536 pass even without a matching
                // filter bit.
                if ((hotspotFilter & 1) == 0) {
                    if ((hotspotFilter & hotspots[i].extras[4]) == 0) {
                        continue;
                    }
                } else {
                    if ((hotspotFilter & hotspots[i].extras[4]) == 0) {
                        if (hotspots[i].extras[4] != 65536) {
                            continue;
                        }
                    }
                }
                // Cursor positions carry 8 fractional bits. The hit box is 9x9, centred on the
                // cursor's whole-pixel position.
                int cursorX = cursorPixelX[activeCursor] >> 8;
                int cursorY = cursorPixelY[activeCursor] >> 8;
                // Kind-16 entities are counted instead of hit-tested. The one at position count-1
                // among them, with count taken from locationRecords for the current mode, is chosen
                // once; after that arrivalHotspotPicked blocks it. Setting hitCount to 1000 stops any
                // further match in this pass.
                if (bits == 16) {
                    if ((hotspotFilter & 0x10) != 0
                            && locationRecords[baseIndex] > 1
                            && !arrivalHotspotPicked
                            && locationRecords[baseIndex] - 1 > 0) {
                        hitCount++;
                        if (hitCount == locationRecords[baseIndex] - 1) {
                            hitCount = 1000;
                            hit = true;
                            stopFlag = 1;
                            arrivalHotspotPicked = true;
                        }
                    }
                } else {
                    int entityX = hotspots[i].getScreenX();
                    int entityY = hotspots[i].getScreenY();
                    int rectWidth = hotspots[i].extras[2];
                    hit = overlaps(cursorX - 4, cursorY - 4, 9, 9, entityX, entityY, rectWidth,
                            hotspots[i].extras[3]);
                }
                if (hit) {
                    if ((hotspotFilter & bits) != 0
                            || (bits == 65536 && (hotspotFilter & 1) != 0)) {
                        focusIndex = i;
                        break;
                    }
                }
            }
        }
        // Bit 0x10 lasts for a single scan, after which the filter falls back to bit 1 alone.
        if ((hotspotFilter & 0x10) != 0) {
            hotspotFilter = 1;
        }
        if (focusIndex != -1) {
            int targetCode = hotspots[focusIndex].extras[6];
            // While the focus is unchanged, the status text is built only once, while it is still
            // null.
            if (prevFocus == focusIndex) {
                int iconIndex;
                if (bannerCountText == null && currentLocation == 3 && (iconIndex = getEntityIconIndex(focusIndex)) != -1) {
                    bannerCountText = new StringBuffer().append("").append(countItems(2, 516, iconIndex)).toString();
                    bannerEntity = focusIndex;
                    return;
                }
            } else {
                setLabelText(targetCode, 0);
                bannerCountText = null;
                int iconIndex;
                if (currentLocation == 3 && (iconIndex = getEntityIconIndex(focusIndex)) != -1) {
                    bannerCountText = new StringBuffer().append("").append(countItems(2, 516, iconIndex)).toString();
                    bannerEntity = focusIndex;
                }
                if ((hotspotFilter & 1) != 0 || (hotspotFilter & 0x10000) != 0
                        || (hotspotFilter & 0x40) != 0 || (hotspotFilter & 0x80) != 0
                        || (hotspotFilter & 0x100) != 0 || (hotspotFilter & 0x200) != 0
                        || (hotspotFilter & 0x400) != 0 || (hotspotFilter & 0x800) != 0
                        || (hotspotFilter & 0x1000) != 0) {
                    if ((hotspotFilter & 0x40) != 0 || (hotspotFilter & 0x80) != 0
                            || (hotspotFilter & 0x100) != 0 || (hotspotFilter & 0x200) != 0
                            || (hotspotFilter & 0x400) != 0 || (hotspotFilter & 0x800) != 0
                            || (hotspotFilter & 0x1000) != 0) {
                        int code;
                        if ((code = hotspots[focusIndex].extras[7]) == -1 || targetCode != -1) {
                            setObjectField(1, 8, 7, 0x1203);
                        } else {
                            setObjectField(1, 8, 7, code);
                        }
                    } else if (hotspots[focusIndex].extras[4] == 65536) {
                        int code;
                        if ((code = hotspots[focusIndex].extras[7]) != -1
                                && dialogTarget == -1) {
                            dialogTarget = getObjectField(1, 8, 7);
                            setObjectField(1, 8, 7, code);
                        }
                    } else if (dialogTarget != -1) {
                        setObjectField(1, 8, 7, dialogTarget);
                        dialogTarget = -1;
                    } else if (currentLocation == 3 || currentLocation == 1) {
                        setObjectField(1, 8, 7, hotspots[focusIndex].extras[7]);
                    }
                    setStatusRow(6);
                    toggleObjectFlag(8, 6, true);
                    if (currentLocation == 1) {
                        updateTargetState();
                        setLabelText(targetCode, 1);
                    }
                }
                if (currentLocation == 3) {
                    marqueeStartFrame = paintCount;
                }
                startScript(hotspots[focusIndex].extras[9]);
                // A kind-16 pick selects its entity but keeps the previous focus.
                if (stopFlag != 0) {
                    focusIndex = prevFocus;
                    return;
                }
            }
        } else {
            if (prevFocus != -1) {
                if ((hotspotFilter & 1) != 0 || (hotspotFilter & 0x10000) != 0
                        || (hotspotFilter & 0x40) != 0 || (hotspotFilter & 0x80) != 0
                        || (hotspotFilter & 0x100) != 0 || (hotspotFilter & 0x200) != 0
                        || (hotspotFilter & 0x400) != 0 || (hotspotFilter & 0x800) != 0
                        || (hotspotFilter & 0x1000) != 0) {
                    setStatusRow(5);
                }
            }
            // With nothing focused, drop any saved value and reset the animation, so the next
            // focus counts as a change.
            dialogTarget = -1;
            setLabelText(-1, 0);
            if (!hasCursorFlags(2, 15)) {
                setObjectField(1, 8, 7, 0x1203);
            }
            toggleObjectFlag(8, 6, false);
        }
    }

    private static int getSelectedValue() {
        short value = -1;
        if (focusIndex != -1) {
            if (hotspots[focusIndex].extras[8] != -1) {
                // Entries in toolEntries are six shorts, and this takes the fifth short of
                // the entry named by property 5. Returns -1 when nothing has focus or property 8
                // is -1.
                int offset = hotspots[focusIndex].extras[5] * 6;
                value = toolEntries[offset + 4];
            }
        }
        return value;
    }

    private static int setItemState(int index, int value) {
        // Three shorts per entry. The first is replaced and its old value returned. The timeline
        // is checked on every call, even when the value is unchanged.
        int base = index * 3;
        short old = itemEntries[base];
        itemEntries[base] = (short) value;
        long key = packKey(1, value, index);
        checkConditions(triggerConditions, key, -1);
        return old;
    }

    public static final void startScript(int index) {
        // -1 means there is no entity to select.
        if (index == -1) {
            return;
        } else {
            queueTask(findSlotIndex(index));
            startNextTask();
        }
    }

    // Screen rectangle of an entity, widened to at least 10x10 around its centre.
    private static void computeEntityBounds(int index) {
        boundsRect[0] = worldToScreenX(hotspots[index].getScreenX());
        boundsRect[1] = worldToScreenY(hotspots[index].getScreenY());
        boundsRect[2] = hotspots[index].extras[2];
        if (boundsRect[2] < 10) {
            // Shift binds looser than minus, so this is (10 - width) >> 1. A width of 4 moves x
            // left by 3 and becomes 10, keeping the centre.
            boundsRect[0] -= 10 - boundsRect[2] >> 1;
            boundsRect[2] = 10;
        }
        boundsRect[3] = hotspots[index].extras[3];
        if (boundsRect[3] < 10) {
            boundsRect[1] -= 10 - boundsRect[3] >> 1;
            boundsRect[3] = 10;
        }
    }

    private static void setStateWindow(int index) {
        // Ignored while pageSoftKeys is null or when index is -1.
        if (pageSoftKeys != null && index != -1) {
            statePages[stateTop] = index;
            redrawStateWindow(stateTop);
        }
    }

    private static void redrawStateWindow(int level) {
        if (statePages[level] != -1) {
            addWindowFlags(statePages[level], 1);
        }
    }

    private static void markElementOfType(int obj, int code) {
        int length = pageElements[obj].length;
        int slot = 0;
        // Compares field 0 of each object and marks only the first match. Nothing happens when no
        // object matches.
        for (int i = 0; i < length; i += 8) {
            if (pageElements[obj][i] == code) {
                setWindowBit(obj, slot);
                return;
            }
            slot++;
        }
    }

    private static void setObjectField(int field, int obj, int index, int value) {
        int pos = (index << 3) + field;
        // The value is written, and the object marked changed with flag 8192, only when it
        // differs. It is stored as a short, so anything outside -32768..32767 wraps.
        if (pageElements[obj][pos] != value) {
            pageElements[obj][pos] = (short) value;
            setObjectFlags(obj, index, 8192, 0);
        }
    }

    // Each object takes eight shorts in its layer's table.
    private static int getObjectField(int field, int obj, int index) {
        return pageElements[obj][(index << 3) + field];
    }

    private static void setObjectFlags(int obj, int index, int setMask, int clearMask) {
        // Field 2 holds the flag bits. The clear mask is applied before the set mask, so a bit
        // named in both ends up set.
        int flagPos = (index << 3) + 2;
        setWindowBit(obj, index);
        pageElements[obj][flagPos] &= ~(short) clearMask;
        pageElements[obj][flagPos] |= (short) setMask;
    }

    private static void setObjectBounds(int obj, int index, int x, int y, int width, int height) {
        setObjectField(3, obj, index, x);
        setObjectField(4, obj, index, y);
        setObjectField(5, obj, index, width);
        setObjectField(6, obj, index, height);
    }

    private static void loadObjectBounds(int obj, int index) {
        boundsRect[0] = getObjectField(3, obj, index);
        boundsRect[1] = getObjectField(4, obj, index);
        boundsRect[2] = getObjectField(5, obj, index);
        boundsRect[3] = getObjectField(6, obj, index);
    }

    private static int getWindowHeight(int obj) {
        int minY = 65536;
        int maxY = -65536;
        for (int k = 0; k < pageElements[obj].length / 8; k++) {
            int top;
            // Spans fields 4 and 6 of every object, taking the smallest start and the largest
            // start+length. With no objects the result is -65536 - 65536 = -131072.
            int bottom = (top = getObjectField(4, obj, k)) + getObjectField(6, obj, k);
            if (minY > top) {
                minY = top;
            }
            if (maxY < bottom) {
                maxY = bottom;
            }
        }
        return maxY - minY;
    }

    private static void setWindowOffset(int index, int x, int y) {
        pageOffsets[index][0] = x;
        pageOffsets[index][1] = y;
    }

    private static void clearObjectFlags(int obj, int index, int mask) {
        pageElements[obj][(index << 3) + 2] &= ~(short) mask;
    }

    private static void toggleObjectFlag(int obj, int index, boolean on) {
        int flagPos = (index << 3) + 2;
        // Turning it on clears bit 0x1000, and turning it off sets the bit. The object is marked
        // for redraw only when the bit actually changes, so repeated calls do nothing.
        if ((pageElements[obj][flagPos] & 0x1000) == 4096 && on
                || (pageElements[obj][flagPos] & 0x1000) != 4096 && !on) {
            setWindowBit(obj, index);
            if ((pageElements[obj][flagPos] & 0x1000) == 4096 && on) {
                pageElements[obj][flagPos] &= ~0x1000;
            } else {
                pageElements[obj][flagPos] |= 0x1000;
            }
        }
    }

    private static void paintWindow(int layer, int x, int y) {
        boolean clipped = false;
        pagePaintX = x;
        pagePaintY = y;
        // Flags 1 and 2 repaint the whole 128x160 screen, and flag 4 repaints only the rectangle
        // in boundsRect. Each branch resets the layer's mask to -1.
        if (hasWindowFlags(layer, 1)) {
            drawGraphics.setClip(0, 0, 128, 160);
            int[] masks = pageRedrawMasks;
            int mask = masks[layer];
            masks[layer] = -1;
            bottomPanelDirty = (stateStack[stateTop] & 0x7FFFFFFF) != 10;
        } else if (hasWindowFlags(layer, 2)) {
            drawGraphics.setClip(0, 0, 128, 160);
            int[] masks = pageRedrawMasks;
            int mask = masks[layer];
            masks[layer] = -1;
            bottomPanelDirty = true;
        } else if (hasWindowFlags(layer, 4)) {
            drawGraphics.setClip(boundsRect[0], boundsRect[1], boundsRect[2], boundsRect[3]);
            clipped = true;
            int[] masks = pageRedrawMasks;
            int mask = masks[layer];
            masks[layer] = -1;
        }
        int cx;
        int cy;
        int cwidth;
        int cheight;
        if (pageElements != null) {
            int length = pageElements[layer].length;
            cx = 0;
            cy = 0;
            cwidth = 0;
            cheight = 0;
            if (clipped) {
                cx = drawGraphics.getClipX();
                cy = drawGraphics.getClipY();
                cwidth = drawGraphics.getClipWidth();
                cheight = drawGraphics.getClipHeight();
            }
            int slot = 0;
            // Objects are eight shorts each; slot counts objects while offset steps through the
            // table. An object is drawn when its own bit is set, or when field 7 names another
            // slot whose bit is set. A changed parent therefore redraws its children.
            for (int offset = 0; offset < length; offset += 8) {
                if (hasWindowBit(layer, slot)
                        || pageElements[layer][offset + 7] != -1
                        && hasWindowBit(layer, pageElements[layer][offset + 7])) {
                    if (clipped) {
                        // Restore the saved clip before every object, because drawing one object
                        // may narrow the clip for the next.
                        drawGraphics.setClip(cx, cy, cwidth, cheight);
                    }
                    drawObject(layer, slot, clipped);
                }
                slot++;
            }
        }
        // This layer's count starts again from zero after each paint.
        pageRepaintFlags[layer] = 0;
    }

    private static Sprite getElementSprite(int id, int index) {
        if (id == 16) {
            return onDemandSprites[1];
        }
        if (id == 19) {
            return uiSprites[3];
        }
        if (id == 20) {
            return uiSprites[5];
        }
        if (id == 21) {
            return onDemandSprites[2];
        }
        if (id == 24) {
            if (index != -1) {
                // The image id is at element 3 + 2*row[0]; with row[0] = 2 that is element 7.
                // Returns null for index -1 or any id not listed.
                return getCachedImage(characterRecords[index][3 + (characterRecords[index][0] << 1)]);
            }
            return null;
        }
        if (id == 25) {
            return uiSprites[2];
        }
        if (id == 18) {
            return uiSprites[0];
        }
        if (id == 17) {
            return uiSprites[1];
        }
        if (id == 22) {
            return onDemandSprites[3];
        }
        return null;
    }

    private static void drawObject(int index, int slot, boolean nested) {
        // Each object takes eight shorts in the table.
        int i = slot << 3;
        // Slot layout: 0 type, 1 value or chunk id, 2 flags, 3 and 4 x and y offset, 5 and 6 width
        // and height, 7 linked slot or negative. The position adds the anchor and the table's own
        // offset.
        short type = pageElements[index][i];
        short value = pageElements[index][i + 1];
        short offsetX = pageElements[index][i + 3];
        short offsetY = pageElements[index][i + 4];
        short width = pageElements[index][i + 5];
        short height = pageElements[index][i + 6];
        short flags = pageElements[index][i + 2];
        short linkedSlot = pageElements[index][i + 7];
        short drawX = (short)(offsetX + (pagePaintX + pageOffsets[index][0]));
        short drawY = (short)(offsetY + (pagePaintY + pageOffsets[index][1]));
        // Top-level objects, and those flagged 0x2000, 0x4000 or 0x8000, clip to their own box.
        // Other nested objects clip to their box grown by 2 px and cut to the caller's clip, and
        // they draw nothing when that overlap is empty.
        if(!nested || (flags & 0x2000) == 8192 || (flags & 0x4000) == 16384 || (flags & 0x8000) == 32768) {
            drawGraphics.setClip(drawX, drawY, width, height);
        } else {
            int clipX = drawGraphics.getClipX();
            int clipY = drawGraphics.getClipY();
            int clipW = drawGraphics.getClipWidth();
            int clipH = drawGraphics.getClipHeight();
            int clampedX = clampValue(drawX - 2, clipX, clipX + clipW);
            int clampedY = clampValue(drawY - 2, clipY, clipY + clipH);
            int clampedW = clampValue(drawX + width + 2, clipX, clipX + clipW) - clampedX;
            int clampedH = clampValue(drawY + height + 2, clipY, clipY + clipH) - clampedY;
            if(clampedW > 0 && clampedH > 0) {
                drawGraphics.setClip(clampedX, clampedY, clampedW, clampedH);
            } else {
                return;
            }
        }

        // The linked slot is drawn first, inside the clip just set, so this object paints over it.
        // Each linked slot is drawn the same way, so a chain of links must end in a negative slot.
        if(linkedSlot >= 0) {
            drawObject(index, linkedSlot, true);
        }

        boolean hidden = false;
        if((flags & 4096) != 0) {
            clearWindowBit(index, slot);
            hidden = true;
        } else if((flags & 16384) != 0) {
            // Blinking objects stay hidden for half of each second.
            if(index != 10 || !pauseMenuOpen) {
                if(lastFrameTime % 1000L > 500L) {
                    hidden = true;
                }
            }
        }

        if(hidden) {
            return;
        }

        switch(type) {
            case 0: {
                drawResource(value, drawX, drawY, width, height, flags, false);
                break;
            }
            case 1: {
                if(value < 0) {
                    break;
                }

                byte[] text = getChunk(value);
                boolean partial = false;
                if(text != null) {
                    int clipX = drawGraphics.getClipX();
                    int clipY = drawGraphics.getClipY();
                    int clipW = drawGraphics.getClipWidth();
                    int clipH = drawGraphics.getClipHeight();
                    // The clip grows 3 px above and below the box so glyph parts outside the line
                    // box are not cut. The caller's clip is put back after drawing.
                    drawGraphics.setClip(drawX, drawY - 3, width, height + 6);
                    // Flags layout: bits 0-1 font layer, bits 2-5 style, bit 6 wraps to several
                    // lines, bits 8-9 horizontal alignment, bits 10-11 vertical alignment. The
                    // anchors are the MIDP Graphics constants LEFT 4, RIGHT 8, HCENTER 1, TOP 16,
                    // BOTTOM 32, VCENTER 2.
                    int fontIndex = flags & 3;
                    int textX = drawX;
                    int textY = drawY;
                    int anchor;
                    if((flags & 768) == 0) {
                        anchor = Graphics.LEFT;
                    } else if((flags & 768) == 256) {
                        anchor = Graphics.RIGHT;
                        textX += width;
                    } else {
                        anchor = Graphics.HCENTER;
                        textX += width >> 1;
                    }

                    if((flags & 3072) == 0) {
                        anchor |= Graphics.TOP;
                    } else if((flags & 3072) == 1024) {
                        anchor |= Graphics.BOTTOM;
                        textY += height;
                    } else {
                        anchor |= Graphics.VCENTER;
                        textY += height >> 1;
                    }

                    int lines = 1;
                    setTextStyle(fonts[fontIndex], flags & 60);
                    int visibleLength = clampTicks(text.length);
                    // While a reveal is in progress (tickState not -1), only the first
                    // visibleLength characters are drawn, and the text counts as partial.
                    if(tickState != -1) {
                        setRevealRange(0, visibleLength);
                        partial = true;
                    } else {
                        setRevealRange(0, text.length);
                    }

                    if((flags & 64) == 64) {
                        lines = (byte)fonts[fontIndex].countLines(text, width);
                    }

                    // Drop lines until the text fits the box height.
                    while(lines * ((fonts[fontIndex].heights[0] & 255) + fonts[fontIndex].getLineSpacing()) - fonts[fontIndex].getLineSpacing() > height) {
                        // For example, a glyph height of 10, padding of 2 and a box of 30: three
                        // lines need 34 px, so two lines (22 px) are kept.
                        --lines;
                    }

                    // dialogRevealStart is saved and restored so that drawing this text leaves it unchanged.
                    int savedRevealStart = dialogRevealStart;
                    drawWrappedText(fonts[fontIndex], drawGraphics, text, textX, textY, anchor, 0, lines, lines);
                    dialogRevealStart = savedRevealStart;
                    drawGraphics.setClip(clipX, clipY, clipW, clipH);
                }

                // flags is a local copy. The 0x8000 set here only decides whether the bit is set
                // again at the end; the table entry keeps its value.
                if(partial) {
                    flags |= 0x8000;
                } else {
                    flags &= ~0x8000;
                }
                break;
            }
            case 2: {
                formatNumber(value, numberDigits, 2, '\0');
                drawTextBlock(numberDigits, drawX, drawY, width, height, flags, 0, false);
                break;
            }
            case 3: {
                formatNumber(value, numberDigits, 1, ',');
                drawTextBlock(numberDigits, drawX, drawY, width, height, flags, 0, false);
                break;
            }
            case 4: {
                drawMenuItems(drawX, drawY, width, height, flags);
                break;
            }
            case 5: {
                drawPanel(drawX, drawY, width, height, -1, -1, false, 0, -2236963);
                break;
            }
            case 6: {
                // The window menuVisibleStarts..menuVisibleEnds covers the whole list only when it starts at 0
                // and ends at the last item. Otherwise the back arrow shows while the current item
                // is past 0, and the forward arrow while items remain after menuVisibleEnds.
                boolean allVisible = menuVisibleStarts[activeMenu] == 0 && menuVisibleEnds[activeMenu] + 1 == menuItemCounts[activeMenu];
                boolean scrollable = !allVisible;
                drawSelectedPair(drawX, drawY + 2, height - 4 - 1, scrollable && menuSelections[activeMenu] > 0, scrollable && menuVisibleEnds[activeMenu] + 1 < menuItemCounts[activeMenu], animationIds[12], animationIds[13]);
                break;
            }
            case 7: {
                if(!pauseMenuOpen && !isMessageActive()) {
                    boolean showLeft = true;
                    boolean showRight = true;
                    // The sign bit is masked off before comparing the level kind. Kind 7 with a
                    // single item hides both arrows.
                    if((stateStack[stateTop] & Integer.MAX_VALUE) == 7) {
                        showRight = menuItemCounts[activeMenu] != 1;
                        showLeft = showRight;
                    }

                    // The width grows 16 px per item up to five steps: 3 items give (4<<4)+5 = 69,
                    // and any count above 4 gives 85.
                    short pairWidth = (short)(((menuItemCounts[activeMenu] > 4 ? 5 : menuItemCounts[activeMenu] + 1) << 4) + 5);
                    short pairX;
                    if(groupNineObjects[0].extras[2] == 0) {
                        pairX = (short)(width >> 1);
                    } else {
                        pairX = (short)(getLevelOffset(interrogationRow, 0) - 11 + (width >> 1));
                    }

                    drawSelectedPair(pairX, drawY, pairWidth, showLeft, showRight, animationIds[20], animationIds[21]);
                }
                break;
            }
            case 8: {
                if(value == -1) {
                    break;
                }

                byte[] text = getChunk(value);
                // An 11 px column on the right is kept for the arrows. textScrollLine is the first line
                // shown, and textScrollLimit is how many lines remain beyond those drawn. The arrows show
                // when lines lie above or below the visible ones.
                byte totalLines = (byte)fonts[flags & 3].countLines(text, width - 11);
                byte shownLines = (byte)drawTextBlock(text, drawX, drawY + 4, width - 11, height, flags, textScrollLine, false);
                textScrollLimit = (byte)(totalLines - shownLines);
                drawSelectedPair(drawX + width - 11, drawY, height, textScrollLine > 0, textScrollLine + shownLines < totalLines, animationIds[14], animationIds[15]);
                break;
            }
            case 9: {
                if(value < 0) {
                    break;
                }

                drawGraphics.setColor(expandColor(value));
                if((flags & 15) == 1) {
                    drawGraphics.fillRect(drawX, drawY, width, height);
                } else if((flags & 15) == 2) {
                    // drawRect covers width+1 by height+1 pixels, hence the -1 to match the filled
                    // size.
                    drawGraphics.drawRect(drawX, drawY, width - 1, height - 1);
                } else if((flags & 15) == 4) {
                    drawGraphics.fillRect(drawX, drawY, width, height);
                }
                break;
            }
            case 10: {
                drawGradientRect(drawX, drawY, width, height, value, flags, false, false);
                break;
            }
            case 11: {
                drawGradientRect(drawX, drawY, width, height, value, flags, true, false);
                break;
            }
            case 12: {
                drawGradientRect(drawX, drawY, width, height, value, flags, false, true);
                break;
            }
            case 13: {
                drawGradientRect(drawX, drawY, width, height, value, flags, true, true);
                break;
            }
            case 14: {
                Sprite icon = getElementSprite(16, -1);
                int iconX = drawX;
                // Icons are spaced a tenth of the width apart, so more than 10 run past the box.
                // The first pageStepCount icons use frame 0 and the rest frame 1.
                int step = width / 10;
                int count = 0;
                while(count < value) {
                    icon.drawFrame(drawGraphics, count < pageStepCount ? 0 : 1, iconX, drawY, 0);
                    iconX += step;
                    ++count;
                }

                break;
            }
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22: {
                // This keeps the 19 px item on the 128 px wide screen by pinning it at 128 - 19 =
                // 109.
                if(type == 22 && drawX + 19 > 128) {
                    drawX = 109;
                    drawGraphics.setClip(109, drawY, width, height);
                }

                Sprite sprite = getElementSprite(type, -1);
                drawSprite(sprite, value, drawX, drawY, width, height, flags);
                break;
            }
            case 23: {
                Sprite sprite = getElementSprite(type, -1);
                if(sprite == null) {
                    break;
                }

                int frames = sprite.getFrameCount(value);
                // This maps loadStepsDone+1 out of loadStepCount onto the sprite's frames, clamped to the
                // last frame. For example, 8 frames, loadStepsDone 3 and loadStepCount 16 give 4*8/16 = 2.
                // loadStepCount must not be zero.
                int frame = (loadStepsDone + 1) * frames / loadStepCount;
                if(frame >= frames) {
                    frame = frames - 1;
                }

                measureFrame(sprite, value, frame);
                drawGraphics.setClip(drawX, drawY, width, height);
                sprite.draw(drawGraphics, value, frame, drawX, drawY, 0);
                break;
            }
            case 24: {
                // Any existing actor image is released before the sprite is fetched. An animation
                // is only added while animationIds[3] is -1, and its id is then kept there.
                if(animationIds[3] != -1) {
                    short actorIndex = animationIds[3];
                    releaseImage(animSprites[actorIndex]);
                }

                Sprite sprite = getElementSprite(type, value);
                if(sprite == null) {
                    break;
                }

                if(animationIds[3] != -1) {
                    break;
                }

                int frame = loadingTipFrame <= -1 ? 0 : loadingTipFrame;
                measureFrame(sprite, frame, 0);
                // The animation box sits up and to the left of drawX, drawY, by the size measureFrame
                // leaves in boundsRect.
                int animX = drawX - boundsRect[2];
                int animY = drawY - boundsRect[3];
                int animW = boundsRect[2];
                int animH = boundsRect[3];
                drawGraphics.setClip(animX, animY, animW, animH);
                animationIds[3] = release(animationIds[3]);
                animationIds[3] = addAnimation(sprite, 0, animX, animY, frame, 5, 2, false, false, -1, -1, 0, 0, 2);
                break;
            }
            case 25: {
                // This type passes flags, not value, as the sprite argument and the frame.
                Sprite sprite = getElementSprite(type, flags);
                if(sprite == null) {
                    break;
                }

                if(animationIds[6] != -1) {
                    break;
                }

                measureFrame(sprite, flags, 0);
                int animW = boundsRect[2];
                int animH = boundsRect[3];
                drawGraphics.setClip(drawX, drawY, animW, animH);
                animationIds[6] = release(animationIds[6]);
                animationIds[6] = addAnimation(sprite, 0, drawX, drawY, flags, 5, 2, false, false, -1, -1, 0, 0, 2);
                break;
            }
            case 26: {
                if(menuItemCounts[activeMenu] > 0) {
                    int count = menuItemCounts[activeMenu];
                    // Division binds before the shift: width of 60 with 3 items gives (60/3)<<1 = 40
                    // px per item.
                    int itemWidth = width / count << 1;
                    if(0 == menuSelections[activeMenu]) {
                        count = 2;
                    }

                    drawItemsBackward(drawY, height, flags, drawX + width - itemWidth, drawY, itemWidth, count, 0);
                    drawItemsBackward(drawY, height, flags, drawX + width - itemWidth, drawY, itemWidth, count, menuSelections[activeMenu]);
                }
                break;
            }
            default:
                break;
        }
        clearWindowBit(index, slot);
        clearObjectFlags(index, slot, 8192);
        // The slot's bit is cleared after every draw, and only blinking (0x4000) or partially
        // revealed text (0x8000) sets it again. Objects hidden above return before this point, so
        // they keep whatever bit state they had.
        if((flags & 16384) == 16384 || (flags & 32768) == 32768) {
            setWindowBit(index, slot);
        }
    }

    /**
     * A negative id draws nothing and returns 0 lines.
     */
    private static int drawResource(int resourceId, int x, int y, int w, int h, int flags, boolean unusedFlag) {
        if(resourceId < 0) {
            return 0;
        }

        return drawTextBlock(getChunk((short)resourceId), x, y, w, h, flags, 0, false);
    }

    /**
     * Draws a text chunk in the box and returns the number of lines drawn. Null data returns 0 and
     * leaves the clip untouched.
     */
    private static int drawTextBlock(byte[] data, int x, int y, int w, int h, int flags, int lineOffset, boolean measureOnly) {
        if(data == null) {
            return 0;
        }

        int oldClipX = drawGraphics.getClipX();
        int oldClipY = drawGraphics.getClipY();
        int oldClipW = drawGraphics.getClipWidth();
        int oldClipH = drawGraphics.getClipHeight();
        drawGraphics.setClip(x, y - 3, w, h + 6);
        int drawX = x;
        int drawY = y;
        int textSpan = 0;
        int anchor;
        int fontIndex = flags & 3;
        boolean needExtraDraw = false;
        if((flags & 768) == 0) {
            anchor = Graphics.LEFT;
        } else if((flags & 768) == 256) {
            anchor = Graphics.RIGHT;
            drawX = drawX + w;
        } else if((flags & 768) == 768) {
            // Scrolling text: a second copy follows the first to wrap around.
            anchor = Graphics.LEFT;
            textSpan = fonts[fontIndex].measureText(data, -1, -1, false, false) + 20;
            // Scrolling text repeats every textSpan+20 px, which is the text width plus 40. A
            // second copy is drawn once the box reaches past the end of the first. For example,
            // text 60 px wide gives textSpan 80; with shift 30 and a box of 64, 84 > 70, so both
            // copies are drawn.
            int shift = (paintCount - marqueeStartFrame) % (textSpan + 20);
            drawX = drawX - shift;
            needExtraDraw = w + 20 > textSpan - shift + 20;
            drawX = drawX + 20;
        } else {
            anchor = Graphics.HCENTER;
            drawX = drawX + (w >> 1);
        }

        if((flags & 3072) == 0) {
            anchor = anchor | Graphics.TOP;
        } else if((flags & 3072) == 1024) {
            anchor = anchor | Graphics.BOTTOM;
            drawY = drawY + h;
        } else {
            anchor = anchor | Graphics.VCENTER;
            drawY = drawY + (h >> 1);
        }

        int lines = 1;
        int style = flags & 60;
        setTextStyle(fonts[fontIndex], style);
        setRevealRange(0, data.length);
        if((flags & 64) == 64) {
            lines = (byte)fonts[fontIndex].countLines(data, w);
        }

        // Measuring returns the wrapped line count before it is cut to the box height, and draws
        // nothing. The caller's clip is still restored.
        if(measureOnly) {
            drawGraphics.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
            return lines;
        }

        // Drop lines until the text fits the box height.
        while(lines * ((fonts[fontIndex].heights[0] & 255) + fonts[fontIndex].getLineSpacing()) - fonts[fontIndex].getLineSpacing() > h) {
            --lines;
        }

        int savedRevealStart = dialogRevealStart;
        drawWrappedText(fonts[fontIndex], drawGraphics, data, drawX, drawY, anchor, lineOffset, lines, lines);
        // The text range and style are set again before the second copy, as they were before the
        // first.
        if(needExtraDraw) {
            setRevealRange(0, data.length);
            setTextStyle(fonts[fontIndex], style);
            drawWrappedText(fonts[fontIndex], drawGraphics, data, drawX + textSpan + 20, drawY, anchor, lineOffset, lines, lines);
        }

        dialogRevealStart = savedRevealStart;
        drawGraphics.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
        return lines;
    }

    /**
     * Draws the decoration for one list slot. box holds x, y, w, h, and box[0] and box[2] come
     * back shrunk by any icon drawn. Returns the text style to use, which may be changed here.
     * Returns 0 when h is not positive; kind 0 returns style with box unchanged.
     */
    private static int drawSlotState(int kind, int[] box, int style, int slot) {
        boolean isCurrent = slot == menuSelections[activeMenu];
        int x = box[0];
        int y = box[1];
        int w = box[2];
        int h = box[3];
        if(h <= 0) {
            return 0;
        }

        if(!isCurrent && (kind == 8 || kind == 16) && menuItemStates[activeMenu][slot] == 8) {
            drawLabelMarker(y, h, fonts[0], menuItemLabels[activeMenu][slot]);
        }

        switch(kind) {
            case 0:
                return style;
            case 1:
                // The icon is drawn, and 12 px reserved for it, only when the font's line height
                // fits in the slot.
                if((fonts[style & 3].heights[0] & 255) <= h) {
                    uiSprites[5].drawFrame(drawGraphics, 19, x, y, 0);
                    x += 12;
                    w -= 12;
                }
                break;
            case 2:
            case 4:
                if((fonts[style & 3].heights[0] & 255) <= h) {
                    uiSprites[5].drawFrame(drawGraphics, 4, x, y, 0);
                    x += 8;
                    w -= 8;
                }
                break;
            case 8:
                if(isCurrent) {
                    drawGradientRect(x - 1, y + (h >> 1) - 5, w + 2, 11, 1079, 1079, true, true);
                    if(menuItemStates[activeMenu][slot] == 8) {
                        drawLabelMarker(y, h, fonts[1], menuItemLabels[activeMenu][slot]);
                    }

                    byte[] resource = getChunk(menuItemLabels[activeMenu][slot]);
                    int width = fonts[0].measureText(resource, -1, -1, false, false);
                    // Subtraction binds before the shift, so the line is centred on the 128 px
                    // screen. A width of 60 runs from (68>>1)-4 = 30 to 188>>1 = 94.
                    drawSlotIcons((128 - width >> 1) - 4, y + (h >> 1) - 5 + 2, width + 128 >> 1, y + (h >> 1) - 5 + 2, 1);
                    if(menuItemLabels[activeMenu][slot] == 6144 && pauseMenuOpen && leftButtonFlashing) {
                        // menuItemBlinkMs is shared by all slots, and each call adds frameDelta. The
                        // style switches after 500 ms and the tick resets after 1000.
                        menuItemBlinkMs += frameDelta;
                        if(menuItemBlinkMs > 500) {
                            style = 2569;
                        } else {
                            style = 2565;
                        }

                        if(menuItemBlinkMs > 1000) {
                            menuItemBlinkMs = 0;
                        }
                    }
                } else {
                    if(menuItemLabels[activeMenu][slot] == 6144 && pauseMenuOpen && leftButtonFlashing) {
                        menuItemBlinkMs += frameDelta;
                        if(menuItemBlinkMs > 500) {
                            style = 2568;
                        } else {
                            style = 2560;
                        }

                        if(menuItemBlinkMs > 1000) {
                            menuItemBlinkMs = 0;
                        }
                    }
                }
                break;
            case 16:
                if(isCurrent) {
                    if((stateStack[stateTop] & Integer.MAX_VALUE) == 11) {
                        byte[] resource = getChunk(menuItemLabels[activeMenu][slot]);
                        drawGradientRect(2, y + (h >> 1) - 5, 124, 11, 1079, 1079, false, true);
                        if(menuItemStates[activeMenu][slot] == 8) {
                            drawLabelMarker(y, h, fonts[0], menuItemLabels[activeMenu][slot]);
                        }

                        int width = fonts[0].measureText(resource, -1, -1, true, false);
                        if(menuItemLabels[activeMenu][slot] == 3075 && (gameFlags & 16) == 16) {
                            drawSlotIcons((128 - width >> 1) - 4 - 5, 160 + (h >> 1) - 5 + 2, (width + 128 >> 1) + 7, 160 + (h >> 1) - 5 + 2, 1);
                        } else {
                            drawSlotIcons((128 - width >> 1) - 4 - 5, y + (h >> 1) - 5 + 2, (width + 128 >> 1) + 7, y + (h >> 1) - 5 + 2, 1);
                        }
                    }

                    if(menuItemLabels[activeMenu][slot] == 3075) {
                        style = 2572;
                    } else {
                        style = 2568;
                    }
                } else {
                    if(menuItemLabels[activeMenu][slot] == 3075) {
                        style = 2572;
                    }
                }
                break;
            case 32: {
                if(groupNineObjects[0].extras[2] == 0) {
                    x = 0;
                } else {
                    x = getLevelOffset(interrogationRow, 0) - 11;
                }

                drawGraphics.setClip(x, y + (h >> 1) - 9, w, 18);
                fonts[1].setPalette(0);
                byte[] chunkData = getChunk(menuItemLabels[activeMenu][slot]);
                fonts[1].measure(chunkData, false);
                if(isCurrent) {
                    // A flagged slot under action 4 alternates the two colours each half second,
                    // whether selected or not. Otherwise the selected slot uses 1691 and the
                    // others 1111.
                    if(statePages[stateTop] == 4 && blinkingMenuItems[slot] && lastFrameTime % 1000L <= 500L) {
                        drawGraphics.setColor(expandColor(1111));
                    } else {
                        drawGraphics.setColor(expandColor(1691));
                    }

                    drawGraphics.fillRoundRect(x + 2, y + (h >> 1) - 9 + 1, w - 4, 16, 4, 4);
                } else {
                    if(statePages[stateTop] == 4 && blinkingMenuItems[slot]) {
                        if(lastFrameTime % 1000L > 500L) {
                            drawGraphics.setColor(expandColor(1691));
                        } else {
                            drawGraphics.setColor(expandColor(1111));
                        }
                    } else {
                        drawGraphics.setColor(expandColor(1111));
                    }

                    drawGraphics.fillRoundRect(x + 2, y + (h >> 1) - 9 + 1, w - 4, 16, 4, 4);
                }

                drawGraphics.setColor(0);
                drawGraphics.drawRoundRect(x + 2, y + (h >> 1) - 9 + 1, w - 4, 16, 4, 4);
                break;
            }
            case 64: {
                // The arrow head takes 1.5 h to the left of the bar; h of 8 gives 12 px.
                int arrowWidth = h + (h >> 1);
                int rectX = x + arrowWidth;
                int rectW = w - arrowWidth;
                int tipX = x + arrowWidth;
                style = 2560;
                int color = expandColor(616);
                int borderColor = expandColor(0);
                if(isCurrent) {
                    color = expandColor(1691);
                    borderColor = expandColor(0);
                }

                // Slots whose action is 16 always use the unselected colours and style 2564.
                if(menuItemStates[activeMenu][slot] == 16) {
                    style = 2564;
                    color = expandColor(616);
                    borderColor = expandColor(0);
                }

                // Arrow head left of the bar: an outline triangle, then a smaller filled one.
                int midY = y + h;
                drawGraphics.setClip(0, 0, 128, 160);
                int x1 = tipX;
                int y1 = midY + h;
                int x2 = tipX - h;
                int y2 = midY;
                int x3 = tipX;
                int y3 = midY - h;
                // The clip keeps only rows y+1 to y+h, the upper half of the triangle around midY.
                // The inner triangle is 1 px narrower and 2 px shorter at each end, which leaves a
                // border.
                drawGraphics.setClip(0, midY - h + 1, 128, h);
                drawGraphics.setColor(borderColor);
                fillTriangle(drawGraphics, x1, y1, x2, y2, x3, y3);
                x1--;
                y1 -= 2;
                x2++;
                x3--;
                y3 += 2;
                drawGraphics.setColor(color);
                fillTriangle(drawGraphics, x1, y1, x2, y2, x3, y3);
                drawGraphics.setColor(borderColor);
                drawGraphics.drawLine(x2, y2, x1, y2);
                // The clip is h+2 tall so the border row at y+h is kept.
                drawGraphics.setClip(rectX, y, rectW, h + 2);
                drawGraphics.setColor(color);
                drawGraphics.fillRect(rectX, y, rectW, h);
                drawGraphics.setColor(borderColor);
                drawGraphics.drawRect(rectX - 1, y, rectW, h);
                drawGraphics.drawRect(rectX - 1, y + h, rectW, 0);
                break;
            }
            default:
                break;
        }

        box[0] = x;
        box[2] = w;
        return style;
    }

    private static void drawLabelMarker(int y, int h, Sprite font, int textId) {
        font.setPalette(0);
        font.measure(getChunk(textId), false);
        // The marker at x 117, 6 px wide, stays inside the 128 px screen, and its 8 px height is
        // centred on the slot.
        drawSprite(getElementSprite(20, -1), 22, 117, y + (h >> 1) - 4, 6, 8, 0);
    }

    /** Draws frame 'frame' of the sprite, aligned inside the box (x, y, boxWidth, boxHeight) according to the style flags. */
    private static void drawSprite(Sprite sprite, int frame, int x, int y, int boxWidth, int boxHeight, int style) {
        if (sprite == null) return;
        if (frame < 0) return;

        // The alignment below reads boundsRect[2] and boundsRect[3] after this call, so it must come
        // first.
        measureFrame(sprite, -1, frame);
        // 0x100 aligns right and 0x200 centres horizontally; 0x400 and 0x800 do the same
        // vertically. For example, a 40-wide box with boundsRect[2] = 10 under 0x200 gives x + 15.
        if ((style & 0x100) == 0x100) x += boxWidth - boundsRect[2];
        else if ((style & 0x200) == 0x200) x += (boxWidth - boundsRect[2]) >> 1;
        if ((style & 0x400) == 0x400) y += boxHeight - boundsRect[3];
        else if ((style & 0x800) == 0x800) y += (boxHeight - boundsRect[3]) >> 1;
        sprite.drawFrame(drawGraphics, frame, x, y, 0);
    }

    /** Draws a rounded panel with a border; optionally draws an icon at (tailX, tailY). */
    private static void drawPanel(int x, int y, int width, int height, int tailX, int tailY, boolean defaultAlign, int reserved, int borderColor) {
        // The border is one pixel wider on every side than the black fill drawn over it.
        drawGraphics.setClip(x - 1, y - 1, width + 1 + 1, height + 1 + 1);
        drawGraphics.setColor(borderColor);
        drawGraphics.fillRoundRect(x - 1, y - 1, width + 1 + 1, height + 1 + 1, 8, 8);

        // This clip reaches 10 pixels below the filled panel and stays set after the method
        // returns.
        drawGraphics.setClip(x, y, width, height + 8 + 1 + 1);
        drawGraphics.setColor(0x000000);
        drawGraphics.fillRoundRect(x, y, width, height, 8, 8);

        if (tailX != -1 && tailY != -1) {
            int icon = defaultAlign ? 4 + 1 : 4 + 2;
            uiSprites[5].drawFrame(drawGraphics, icon, tailX, tailY, 0);
        }
    }

    /** Draws the active page's items top-down inside the box; menuVisibleEnds gets the last item that fits. */
    private static void drawMenuItems(int x, int y, int width, int height, int listMode) {
        // An empty page draws nothing and leaves menuVisibleEnds unchanged.
        if (menuItemCounts[activeMenu] <= 0) return;

        y += 4;
        height -= 4;
        int startY = y;

        if (listMode == 16)
            setObjectFlags(6, 5, 0x1000, -1);
        for (int i = menuVisibleStarts[activeMenu]; i < menuItemCounts[activeMenu]; i++) {
            int contentX = x;
            int contentW = width;
            int maxH = height - (startY - y);
            int style = menuItemStyles[activeMenu][i];
            if ((style & 0x800) == 0x800)
                if (9 < maxH)
                    maxH = 9; // single-line items are capped in height
            boundsRect[0] = contentX;
            boundsRect[1] = startY;
            boundsRect[2] = contentW;
            boundsRect[3] = maxH;

            if (nestedPaintDepth == 0)
                style = drawSlotState(listMode, boundsRect, style, i);
            contentX = boundsRect[0];
            contentW = boundsRect[2];
            // The 9-pixel cap is applied again because drawSlotState may return a different style.
            if ((style & 0x800) == 0x800)
                if (9 < maxH)
                    maxH = 9;
            // An id of -1 marks the end of the page's entries.
            if (menuItemLabels[activeMenu][i] == -1)
                break;

            byte[] text = getChunk(menuItemLabels[activeMenu][i]);
            // This adds one pixel per item, so the offset grows down the list.
            if (listMode == 8) startY++;

            int value = drawTextBlock(text, contentX, startY, contentW, maxH, style, 0, false);

            menuVisibleEnds[activeMenu] = i;
            // An item counts as drawn only if both passes of drawTextBlock return the same non-zero
            // line count. Otherwise menuVisibleEnds drops back to the previous item. If the first item
            // fails, menuVisibleEnds ends at menuVisibleStarts - 1.
            if (drawTextBlock(text, contentX, startY, contentW, maxH, style, 0, true) == value && value != 0) {
                if (menuItemLabels[activeMenu][i] == 3075 && (gameFlags & 0x10) == 0x10) {
                    fonts[style & 3].measureSpan(text, 0, text.length - 1);
                    setObjectFlags(6, 5, 0x4000, -1);
                    setObjectBounds(6, 5, 109, startY, 19, 7);
                }
                // The advance uses the line height of the layer picked by item 0's style, not item
                // i's. For example, height 10 and 2 lines give 10*2 + 3 = 23 pixels, plus the gap
                // below.
                startY += (fonts[menuItemStyles[activeMenu][0] & 3].heights[0] & 0xFF) * value + 3 * (value - 1);
                if (listMode == 32) {
                    startY += 9;
                } else {
                    startY += 3;
                }
            } else {
                // the item does not fit completely
                menuVisibleEnds[activeMenu]--;
                break;
            }
        }
    }

    /** Draws the items endIndex-1 down to startIndex of the active page, moving left for each one. */
    private static void drawItemsBackward(int top, int bottom, int listMode, int x, int y, int width, int endIndex, int startIndex) {
        for (int i = endIndex - 1; i >= startIndex; i--) {
            int maxH = bottom - (y - top);
            int style = menuItemStyles[activeMenu][i];
            boundsRect[0] = x;
            boundsRect[1] = y;
            boundsRect[2] = width;
            boundsRect[3] = maxH;
            if (nestedPaintDepth == 0)
                style = drawSlotState(listMode, boundsRect, style, i);
            // The text is indented by 1.5 times the item height, e.g. height 12 -> 18 pixels.
            int cx = boundsRect[0] + (boundsRect[3] + (boundsRect[3] >> 1));
            int availableWidth = boundsRect[2] - (boundsRect[3] + (boundsRect[3] >> 1));

            byte[] text = getChunk(menuItemLabels[activeMenu][i]);
            int value = drawTextBlock(text, cx, y + 1, availableWidth, maxH, style, 0, false);

            menuVisibleEnds[activeMenu] = i;
            byte lineCount = (byte) fonts[style & 3].countLines(text, availableWidth);
            // A zero line count or a mismatch with countLines marks the item as not fitting;
            // menuVisibleEnds goes back one.
            if (value == 0 || lineCount != value) {
                menuVisibleEnds[activeMenu]--;
                return;
            }

            // Shifts left by (width / 3) * 2, e.g. width 90 -> 60. The shift evaluates as (width /
            // 3) << 1.
            x -= width / 3 << 1;
        }
    }

    /**
     * Fills a rectangle with a gradient from c1 to c2 (12-bit colors). Runs horizontally if 'horizontal' is set,
     * else vertically; with 'mirrored' the gradient turns back at the middle.
     */
    private static void drawGradientRect(int x, int y, int w, int h, int c1, int c2, boolean mirrored, boolean horizontal) {
        int start;
        int end;
        int mid;
        int steps;
        if (horizontal) {
            start = x;
            end = x + w;
            mid = (mirrored) ? (start + (w >> 1)) : end;
            steps = w;
        } else {
            start = y;
            end = y + h;
            mid = (mirrored) ? (start + (h >> 1)) : end;
            steps = h;
        }
        c1 = expandColor(c1);
        c2 = expandColor(c2);
        // Equal colors take this path, which also skips the per-step division.
        if (c1 == c2) {
            drawGraphics.setColor(c1);
            drawGraphics.fillRect(x, y, w, h);
            return;
        }
        int red = (c1 >> 16) & 0xff;
        int green = (c1 >> 8) & 0xff;
        int blue = c1 & 0xff;
        int stepRed = ((c2 >> 16) & 0xff) - red;
        int stepGreen = ((c2 >> 8) & 0xff) - green;
        int stepBlue = (c2 & 0xff) - blue;
        // Deltas are per pixel in 1/128 units. For example, red 0x00 -> 0xFF over 128 steps gives
        // 255, about 2 per pixel. Steps must be non-zero whenever the colors differ.
        stepRed = (stepRed << 7) / steps;
        stepGreen = (stepGreen << 7) / steps;
        stepBlue = (stepBlue << 7) / steps;
        red <<= 7;
        green <<= 7;
        blue <<= 7; // channels kept in 7-bit fixed point
        for (int i = start; i < end; i++) {
            // With mirrored the deltas still span the full length. The middle only reaches the color
            // halfway between c1 and c2, then runs back toward c1.
            if (i > mid) {
                mid = end;
                stepRed = -stepRed;
                stepGreen = -stepGreen;
                stepBlue = -stepBlue;
            }
            // Graphics.setColor uses only the low 24 bits, so the alpha byte has no effect.
            drawGraphics.setColor(0xFF000000 | ((red >> 7) << 16) | ((green >> 7) << 8) | (blue >> 7));
            if (horizontal) {
                drawGraphics.fillRect(i, y, 1, h);
            } else {
                drawGraphics.fillRect(x, i, w, 1);
            }
            red += stepRed;
            green += stepGreen;
            blue += stepBlue;
        }
    }

    /** Expands a 12-bit 0xRGB color to 0xRRGGBB. */
    private static int expandColor(int rgb) {
        // Each nibble is doubled, e.g. 0xABC -> 0xABABC here -> 0xAABBCC below. Input must fit in
        // 12 bits. Higher bits end up in other channels.
        rgb = ((rgb & ~0xF) << 8) | rgb;
        rgb = ((rgb & ~0xFF00) << 4) | (rgb & ~0xFF0);
        return rgb;
    }

    /** Sets the right and left soft keys; (-1, -1) clears both labels. */
    private static void setSoftKeys(int rightKey, int leftKey) {
        rightSoftKey = rightKey;
        leftSoftKey = leftKey;
        // Only the pair (-1, -1) clears the labels. Any other pair must index softKeys at rightKey*3
        // for the right label and leftKey*3 for the left, which is one table with stride 3 for both.
        if (rightKey == -1 && leftKey == -1)
            setSoftKeyLabels(-1, -1);
        else
            setSoftKeyLabels(softKeys[rightSoftKey * 3], softKeys[leftSoftKey * 3]);
    }

    private static void markDirty(int level) {
        redrawStateWindow(level);
        if (hudWindowShown) addWindowFlags(10, 1);
        if (bottomPanelShown) addWindowFlags(8, 1);
        dirtyFlags |= 1;
        bottomPanelDirty = true;
    }

    private static void clearPageEntries(int page) {
        for (int i = 0; i < 64; i++) {
            menuItemLabels[page][i] = -1;
            menuItemStyles[page][i] = 0;
            menuItemStates[page][i] = 4;
        }
        menuItemCounts[page] = 0;
        // Any change of entries with an action set re-runs the same three lookups as a selection
        // change in moveSelection.
        if (statePages[stateTop] != -1) {
            markElementOfType(statePages[stateTop], 4);
            markElementOfType(statePages[stateTop], 26);
            markElementOfType(statePages[stateTop], 6);
        }
    }

    /** Moves the selection of the active page to 'target', skipping entries of type 2. Returns true if it changed. */
    private static boolean moveSelection(int target, boolean wrap) {
        if (menuItemCounts[activeMenu] == 0) return false;

        boolean selected = false;
        int candidate;

        if ((stateStack[stateTop] & Integer.MAX_VALUE) == 4) {
            // In mode 4 (top bit of stateStack ignored), the upper limit is the last entry only
            // while some entries lie past menuVisibleEnds. When everything fits, the limit is the current
            // selection, so a move can only go back.
            candidate = clampValue(target, 0, menuVisibleEnds[activeMenu] + 1 < menuItemCounts[activeMenu] ? menuItemCounts[activeMenu] - 1 : menuSelections[activeMenu]);
        } else {
            candidate = clampValue(target, 0, menuItemCounts[activeMenu] - 1);
        }

        // Wrapping replaces the clamped candidate entirely, whatever the mode.
        if (wrap)
            candidate = wrapIndex(target, 0, menuItemCounts[activeMenu] - 1);

        int curr = menuSelections[activeMenu];
        if (menuItemStates[activeMenu][candidate] == 2) {
            // keep stepping in the direction of the move
            if (wrap)
                menuSelections[activeMenu] = wrapIndex(target + (target - curr), 0, menuItemCounts[activeMenu] - 1);
            else
                menuSelections[activeMenu] = clampValue(target + (target - curr), 0, menuItemCounts[activeMenu] - 1);

            // This loop stops only on an entry whose type is not 2. With clamping, a type-2 entry
            // at either end of the page keeps it at that end forever. A zero step (target equal to
            // the current selection) never moves it. Callers must avoid both.
            while (menuItemStates[activeMenu][menuSelections[activeMenu]] == 2) {
                if (wrap)
                    menuSelections[activeMenu] = wrapIndex(menuSelections[activeMenu] + (target - curr), 0, menuItemCounts[activeMenu] - 1);
                else
                    menuSelections[activeMenu] = clampValue(menuSelections[activeMenu] + (target - curr), 0, menuItemCounts[activeMenu] - 1);
            }
        } else {
            menuSelections[activeMenu] = candidate;
        }

        if (curr != menuSelections[activeMenu]) {
            if (activeMenu == 1) {
                dirtyFlags |= 1;
            } else {
                if (statePages[stateTop] != -1) {
                    markElementOfType(statePages[stateTop], 4);
                    markElementOfType(statePages[stateTop], 26);
                    markElementOfType(statePages[stateTop], 6);
                }
            }
            selected = true;
        }

        // Mode 4 always scrolls so the selected entry is on top. Other modes keep the visible span
        // (menuVisibleEnds - menuVisibleStarts) and shift it just enough to show the selection.
        if ((stateStack[stateTop] & Integer.MAX_VALUE) == 4) {
            menuVisibleStarts[activeMenu] = menuSelections[activeMenu];
        } else if (menuSelections[activeMenu] < menuVisibleStarts[activeMenu]) {
            menuVisibleStarts[activeMenu] = menuSelections[activeMenu]; // scrolled from the top
        } else if (menuSelections[activeMenu] > menuVisibleEnds[activeMenu]) {
            menuVisibleStarts[activeMenu] = menuSelections[activeMenu] - (menuVisibleEnds[activeMenu] - menuVisibleStarts[activeMenu]); // scrolled from the bottom
        }
        return selected;
    }

    private static void addPageEntry(int id, int style, int action, int page) {
        menuItemLabels[page][menuItemCounts[page]] = (short) id;
        menuItemStyles[page][menuItemCounts[page]] = (short) style;
        menuItemStates[page][menuItemCounts[page]] = (short) action;
        menuItemCounts[page]++;
    }

    /** Shows or hides the two marker actors id1 (at the top) and id2 (at the bottom) of the given area. */
    private static void drawSelectedPair(int x, int y, int span, boolean showFirst, boolean showSecond, short id1, short id2) {
        if (nestedPaintDepth > 0) return;
        if (showFirst) {
            Sprite sprite = animSprites[id1];
            measureFrame(sprite, getAnimSequence(id1), 0);
            setPosition(id1, x, y);
            setAnimationFlag(id1, showFirst);
        } else {
            setAnimationFlag(id1, false);
        }
        if (showSecond) {
            Sprite sprite = animSprites[id2];
            measureFrame(sprite, getAnimSequence(id2), 0);
            setPosition(id2, x, y + span - boundsRect[3]);
            setAnimationFlag(id2, showSecond);
        } else {
            setAnimationFlag(id2, false);
        }
    }

    /** Fills the page with the entries of commandTable[commandId]; entries with bit 1 are left out. */
    private static void buildMenu(int commandId, int style, int page) {
        clearPageEntries(page);
        resetList(page);

        // The selection is restored from menuRow, or from caseStats[25] while a banner is up.
        if (commandId == 2) {
            menuSelections[page] = (nestedPaintDepth == 0) ? menuRow : caseStats[25];
        }

        for (int i = 0; i < commandTable[commandId].length / 4; i++) {
            // Packs the table row in the high 16 bits and the entry start (4 shorts per entry) in
            // the low 16. The entry holds status, frame id, command and modifier in that order.
            int ofs = ((commandId << 16) | ((i << 2) & 0xFFFF));
            short status = commandTable[ofs >> 16][ofs & 0xFFFF];
            // Status bit 1 hides an entry. Bit 2 clears style bits 0x3C and sets 4, e.g. 2560
            // (0xA00) -> 0xA04. The status itself becomes the entry type, and entries of exactly 2
            // are skipped by moveSelection.
            if ((status & 1) != 1) {
                if ((status & 2) != 2)
                    addPageEntry(commandTable[ofs >> 16][(ofs & 0xFFFF) + 1], style, status, page);
                else
                    addPageEntry(commandTable[ofs >> 16][(ofs & 0xFFFF) + 1], (style & 0xFFC3) | 4, status, page);
            }
        }
    }

    /** Returns the entry of commandTable[commandId] for the selected item if it can be run, else -1. */
    private static int findCommand(int commandId) {
        for (int i = 0; i < (commandTable[commandId].length / 4); i++) {
            int offset = ((commandId << 16) | ((i << 2) & 0xFFFF));
            if (commandTable[offset >> 16][(offset & 0xFFFF) + 1] == menuItemLabels[activeMenu][menuSelections[activeMenu]]) {
                // Bits 4 or 8 make the entry runnable. The first entry matching the selected id
                // ends the search either way, so later duplicates are never reached.
                if ((commandTable[offset >> 16][offset & 0xFFFF] & 4) == 4 || (commandTable[offset >> 16][offset & 0xFFFF] & 8) == 8) {
                    return i;
                } else {
                    if ((commandTable[offset >> 16][offset & 0xFFFF] & 0x10) == 0x10)
                        return -1;
                    if ((commandTable[offset >> 16][offset & 0xFFFF] & 2) == 2)
                        return -1;
                    break;
                }
            }
        }
        return -1;
    }

    /**
     * Runs command 'cmd'. With flag 0x1000 in 'modifier' the entity 'cmd' is selected instead; with flag 0x2000
     * everything is cleared afterwards. Returns true when it cleared.
     */
    private static boolean handleCommand(int cmd, int modifier) {

        if ((modifier & 0x1000) == 0x1000) startScript(cmd);
        else switch (cmd) {
            case 1:
                returnLocation = currentLocation;
                previousLocation = 0;
                keepMenuSequences = true;
                pushState(9);
                break;
            case 2:
                for (int i = 0; i < 3; i++) {
                    if (i == 2 && (gameFlags & 0x20) != 0x20)
                        setCommandStatus(2, i + 0, 2);
                    else
                        setCommandStatus(2, i + 0, (short) (difficultiesDone[i] == 1 ? 8 : 4));
                }
                buildMenu(2, 2560, 0);
                openDialog(25, 0, false);
                break;
            case 3: {
                int idx = findCommand(2);
                if (idx != -1) {
                    int ofs = ((2 << 16) | ((idx << 2) & 0xFFFF));
                    // Runs the command and modifier stored in columns 2 and 3 of the selected entry of
                    // table 2.
                    handleCommand(commandTable[ofs >> 16][(ofs & 0xFFFF) + 2], commandTable[ofs >> 16][(ofs & 0xFFFF) + 3]);
                }
                break;
            }
            case 4:
                loadWindowTemplate(6);
                pushState(14);
                break;
            case 6:
                loadWindowTemplate(4);
                pushState(14);
                inMainMenu = true;
                break;
            case 7:
                if (currentLocation == 3)
                    setLabelText(-1, 0);
                loadWindowTemplate(3);
                pushState(14);
                break;
            case 8:
                // The low 12 bits of modifier are kept for case 37, which this case falls back to when
                // nothing is saved.
                chosenDifficulty = (short) (modifier & 0x0FFF);
                if (hasSavedData()) {
                    loadWindowTemplate(9);
                    pushState(14);
                    break;
                }
                // The same modifier is passed on, so a 0x2000 flag clears once inside and once more
                // here.
                handleCommand(37, modifier);
                break;
            case 9:
                loadWindowTemplate(5);
                pushState(14);
                break;
            case 10:
                refreshMenuState();
                toggleObjectFlag(10, 3, true);
                toggleObjectFlag(10, 4, true);
                toggleObjectFlag(10, 7, true);
                toggleObjectFlag(10, 8, true);
                previousLocation = -1;
                pushEvent(40, -1);
                pushEvent(49, -1);
                if (currentLocation == 0)
                    currentLocation = 1;
                handleAction(1, currentLocation);
                break;
            case 11:
                saveRecordStore();
                gameThread = null;
                break;
            case 13:
                updateStatsFromRank();
                break;
            case 14:
                loadWindowTemplate(10);
                pushState(14);
                break;
            case 15:
                popTop();
                openItemList(0xc05, 0);
                break;
            case 16:
                popTop();
                openItemList(0xe08, 1);
                break;
            case 17:
                popTop();
                openItemList(0x1124, 2);
                break;
            case 18:
                popTop();
                loadWindowTemplate(10);
                pushState(14);
                break;
            case 19:
                readSectionsForMode();
                handleAction(1, modifier & 0x0FFF);
                break;
            case 20:
                enterState(12, true);
                break;
            case 21:
                // The record is an int action (3), an int 0, an int -1 and a zero byte, 13 bytes
                // in all from the level's offset.
                stateArgPos = stateArgStarts[stateTop + 1];
                writeInt(stateArgs, stateArgPos, 3);
                stateArgPos += 4;
                writeInt(stateArgs, stateArgPos, 0);
                stateArgPos += 4;
                writeInt(stateArgs, stateArgPos, -1);
                stateArgPos += 4;
                stateArgs[stateArgPos++] = 0;
                pushState(5);
                break;
            case 22:
                menuItemBlinkMs = 0;
                SoundManager.stopAll();
                // Tile value 4 enables an option and 1 disables it. Option 1 is enabled only in
                // modes 9 to 11, and option 2 only outside them.
                setCommandStatus(1, 2, (commandButtonOn && playerHasControl && currentLocation != 9 && currentLocation != 10 && currentLocation != 11) ? 4 : 1);
                setCommandStatus(1, 3, (inventoryButtonOn && playerHasControl) ? 4 : 1);
                setCommandStatus(1, 1, (currentLocation == 9 || currentLocation == 10 || currentLocation == 11) ? 4 : 1);
                if (currentLocation == 3)
                    setLabelText(-1, 0);
                loadWindowTemplate(8);
                flagPending();
                pauseMenuOpen = true;
                pushState(14);
                musicRestartPending = true;
                break;
            case 24:
                // entries 9..12 of page 22 show the on/off state of the settings
                setObjectField(1, 22, 9, SoundManager.enabled ? 3593 : 3588);
                setObjectField(1, 22, 10, (gameFlags & 0x4) == 0x4 ? 3593 : 3588);
                setObjectField(1, 22, 11, (gameFlags & 0x8) == 0x8 ? 3593 : 3588);
                setObjectField(1, 22, 12, (gameFlags & 0x2) == 0x2 ? 3593 : 3588);
                updateDialog(22, 0, 0);
                openDialog(22, 0, false);
                break;
            case 26:
                // Rows 9..12 of page 22 sit at a stride of 8 with the state in column 1. 3593
                // means on, matching what case 24 writes.
                soundEnabled = SoundManager.enabled = pageElements[22][(9 << 3) + 1] == 3593;
                if (pageElements[22][(10 << 3) + 1] == 3593)
                    gameFlags |= 0x4;
                else
                    gameFlags &= ~0x4;
                if (pageElements[22][(11 << 3) + 1] == 3593)
                    gameFlags |= 0x8;
                else
                    gameFlags &= ~0x8;
                if (pageElements[22][(12 << 3) + 1] == 3593)
                    gameFlags |= 0x2;
                else
                    gameFlags &= ~0x2;
                // Flags are updated before writing and saving so the stored record holds the new
                // values. This case returns without checking 0x2000.
                writeSection(1);
                saveRecordStore();
                popTop();
                return true;
            case 27:
                // Puts sound back to the value taken in case 26, undoing toggles made by case 28.
                if (soundEnabled != SoundManager.enabled)
                    SoundManager.enabled = !SoundManager.enabled;
                modifier |= 0x2000;
                break;
            case 28: {
                // The toggled row follows menuRow. Only row 9 (sound) takes effect at once; the
                // others wait for case 26.
                int row = 9 + menuRow;
                int turnOn = pageElements[22][(row << 3) + 1] != 3593 ? 1 : 0;
                addWindowFlags(22, 1);
                setObjectField(1, 22, row, turnOn != 0 ? 3593 : 3588);
                if (row == 9) {
                    if (turnOn != 0) {
                        inMainMenu = true;
                        SoundManager.enabled = true;
                    } else {
                        SoundManager.stopAll();
                        SoundManager.enabled = false;
                    }
                }
                // The feedback sound plays only when sound is on after the toggle.
                if (SoundManager.enabled) {
                    SoundManager.playIndexed(80);
                }
                break;
            }
            case 29:
                addEvent(269);
                break;
            case 31:
                popTop();
                stateArgPos = stateArgStarts[stateTop + 1];
                writeInt(stateArgs, stateArgPos, 1);
                stateArgPos += 4;
                pushState(17);
                break;
            case 32:
                addEvent(272);
                break;
            case 34:
                if (modifier == 0) readSectionsForMode();
                stateArgPos = stateArgStarts[stateTop + 1];
                writeInt(stateArgs, stateArgPos, 0);
                stateArgPos += 4;
                enterState(11, true);
                break;
            case 35:
                writeAllSections();
                writeSectionsForMode();
                saveRecordStore();
                showPopup(0x1503, -1, 0x85, -1);
                break;
            case 36:
                if (scriptHasControl)
                    processQueue();
                resetMessage();
                break;
            case 37:
                caseStats[25] = chosenDifficulty;
                clearCaseStats();
                // A value of 2 turns off the three setting bits 4, 8 and 2; any other value turns
                // them all on.
                if (caseStats[25] == 2) {
                    gameFlags &= ~4;
                    gameFlags &= ~8;
                    gameFlags &= ~2;
                } else {
                    gameFlags |= 4;
                    gameFlags |= 8;
                    gameFlags |= 2;
                }
                refreshMenuState();
                previousLocation = -1;
                toggleObjectFlag(10, 3, true);
                toggleObjectFlag(10, 4, true);
                toggleObjectFlag(10, 7, true);
                toggleObjectFlag(10, 8, true);
                pushEvent(40, -1);
                pushEvent(14, -1);
                queueCommonEvents();
                handleAction(1, 12);
                break;
            case 38:
                if (boxDepth > 0 && getTopWindowField(11) == 4 && isScriptWaiting()) {
                    addEvent(13);
                }
                modifier |= 0x2000;
                break;
            case 39: {
                toggleObjectFlag(3, 0, false);
                setAnimationFlag(animationIds[20], false);
                setAnimationFlag(animationIds[21], false);
                if (isScriptWaiting())
                    addEvent(13);
                popTop();
                Sprite2 entity = interrogationTopics[listedTopics[topicChoice]];
                short entityId = (short) entity.attributes[1];
                int row = findRecordIndex(nodeTable, entityId);
                // Column 3, if present, names a linked row whose column 0 is the entity to select.
                if (nodeTable[row].length - 1 >= 3) {
                    short linkedRow = nodeTable[row][3];
                    startScript(nodeTable[linkedRow][0]);
                }
                interrogationMode = 3;
                caseStats[24]++;
                break;
            }
            case 41:
                toggleObjectFlag(4, 0, false);
                setAnimationFlag(animationIds[20], false);
                setAnimationFlag(animationIds[21], false);
                evidenceRequested = true;
                break;
            case 42:
            case 43:
            case 44:
                // Commands 42, 43 and 44 map to actions 0, 1 and 2, written in the same 13-byte
                // layout as case 21.
                itemListKind = (cmd == 43) ? 1 : ((cmd == 44) ? 2 : 0);
                stateArgPos = stateArgStarts[stateTop + 1];
                writeInt(stateArgs, stateArgPos, itemListKind);
                stateArgPos += 4;
                writeInt(stateArgs, stateArgPos, 0);
                stateArgPos += 4;
                writeInt(stateArgs, stateArgPos, -1);
                stateArgPos += 4;
                stateArgs[stateArgPos++] = 0;
                pushState(4);
                break;
            case 45:
                cancelAllTasks();
                removeAllEvents(11);
                addEvent(267);
                break;
            case 46:
                stateArgPos = stateArgStarts[stateTop + 1];
                writeInt(stateArgs, stateArgPos, 5);
                stateArgPos += 4;
                pushState(17);
                break;
            default:
                break;
        }
        if ((modifier & 0x2000) == 0x2000) {
            popTop();
            return true;
        }
        return false;
    }

	private static void handleAction(int nAction, int nValue)
	{
		switch (nAction)
		{
			case 0:
				pushState(nValue);
			break;
			case 1:
			{
				if (currentLocation == 1)
					SoundManager.playIndexed(80);

				popToState(1);
				// Taken after popToState, so the offset is that of the level current after the
				// pop.
				stateArgPos = stateArgStarts[stateTop + 1];
				writeInt(stateArgs, stateArgPos, nValue);
				stateArgPos += 4;
				enterState(1, false);
			}
			break;
			case 2:
				handleAction(1, 1);
			break;
			case 4:
				handleCommand(7, 0);
			break;
		}
	}

	/**
	 * Returns the first selectable entity after startIndex, else the first selectable one overall,
	 * else -1. Kind 16 is skipped, and bit 2 of attributes[6] marks selectable.
	 */
	private static int findNextSelectable(int startIndex)
	{
		int bestIndex = -1;
		for (int i = 0; i < hotspots.length; i++)
		{
			int kind = hotspots[i].extras[4];
			if (kind == 16)
				continue;
			if ((hotspots[i].attributes[6] & 2) == 2)
			{
				if (i > startIndex)
					return i;
				if (bestIndex == -1)
					bestIndex = i;
			}
		}
		return bestIndex;
	}

	private static void selectFirstTarget()
	{
		int target = -1;
		if (previousLocation != -1)
		{
			int base = previousLocation * 12;
			if (locationRecords[base + 9] != -1 && locationRecords[base] >= 1)
			{
				Sprite2 unit = findUnitById(locationRecords[base + 9]);
				target = (short)findEntityIndex((short)unit.attributes[1]);
			}
		}
		if (target == -1)
			target = findNextSelectable(target);
		if (target <= -1)
			return;
		// focusIndex overrides the choice, but only once some target exists.
		if (focusIndex != -1)
			target = focusIndex;
		hoverIndex = target;
		focusSprite(target);
	}

	private static void updateTargetState()
	{
		if (currentLocation == 1)
		{
			if (!hasActiveTasks() && focusIndex >= 0)
			{
				for (int i = 0; i < locationRecords.length / 12; i++)
				{
					int base = i * 12;
					if (locationRecords[base + 9] == -1 || locationRecords[base] <= 0)
						continue;
					short targetIndex = -1;
					Sprite2 unit = findUnitById(locationRecords[base + 9]);
					if (unit != null)
						targetIndex = (short)findEntityIndex((short)unit.attributes[1]);
					if (targetIndex != -1 && targetIndex == focusIndex && (isCameraSettled() || paused))
					{
						updateItemCounts(i);
						updateCaseCounts();
						setHudVisible(true);
						addWindowFlags(10, 1);
						return;
					}
				}
			}
			else
				updateItemCounts(0);
			setHudVisible(false);
			addWindowFlags(10, 1);
		}
		// Not reached when a matching slot returned early above.
		paused = false;
	}

	private static void loadRecordStore()
	{
		// Stays null if opening or reading the store throws, since exceptions are swallowed.
		saveData = null;
		RecordStore rs = null;
		try
		{
			String s = "CSI";
			
			// The store is CSI, or CSI_0n when saveSlot is n > 0.
			if (saveSlot > 0)
				s += "_0" + saveSlot;
			rs = RecordStore.openRecordStore(s, true);
			// A new store gets one zeroed record of the full sectionOffset(32) size. Record 1 is
			// the only one read or overwritten later.
			if (rs.getNumRecords() == 0)
			{
				saveData = new byte[sectionOffset(32)];
				clearSaveData();
				rs.addRecord(saveData, 0, sectionOffset(32));
			}
			else
				saveData = rs.getRecord(1);
			rs.closeRecordStore();
		}
		catch (Exception exception) {}
	}

	private static void saveRecordStore()
	{
		RecordStore rs = null;
		try
		{
			String s = "CSI";
			
			if (saveSlot > 0)
				s += "_0" + saveSlot;
			rs = RecordStore.openRecordStore(s, true);
			// Overwrites record 1, which must already exist.
			rs.setRecord(1, saveData, 0, sectionOffset(32));
			rs.closeRecordStore();
		}
		catch (Exception exception) {}
	}

	private static void appendRecordTo(String s)
	{
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore(s, true);
			// Each call adds another record.
			if (saveData != null)
				rs.addRecord(saveData, 0, saveData.length);
			rs.closeRecordStore();
		}
		catch (Exception exception) {}
	}

	private static boolean hasSavedData()
	{
		// Bit 0 of gameFlags forces false; otherwise any nonzero section marker counts as saved
		// data.
		if ((gameFlags & 0x1) != 1)
		{
			int markerCount = saveSectionSizes[0];

			for (int j = 0; j < markerCount; j++)
				if (saveData[j] != 0)
					return true;
		}
		return false;
	}

	/**
	 * Zeroes only the section markers, so later readSection calls skip every section while the
	 * section bytes remain.
	 */
	private static void clearSaveData()
	{
		int markerCount = saveSectionSizes[0];
		for (int i = 0; i < markerCount; i++)
			saveData[i] = 0;
		if (objectStates != null)
		{
			int stateCount = objectStates.length;
			for (int j = 0; j < stateCount; j++)
			{
				objectStates[j] = -1;
				objectStateSaved[j] = true;
			}
		}
	}

	private static void writeAllSections()
	{
		for (int i = 1; i < 10; i++)
			writeSection(i);
	}

	private static void readAllSections()
	{
		for (int i = 1; i < 10; i++)
			readSection(i);
	}

	private static void writeSectionsForMode()
	{
		// mode must be 0..12 so that 11 + mode names one of the map sections 11..23.
		if (currentLocation < 0 || currentLocation >= 13)
			return;
		writeSection(2);
		writeSection(11 + currentLocation);
		writeSection(5);
		writeSection(6);
		writeSection(7);
		writeSection(8);
		writeSection(9);
		writeSection(3);
		writeSection(4);
	}

	private static void readSectionsForMode()
	{
		if (currentLocation < 0 || currentLocation >= 13)
			return;
		readSection(2);
		// Runs after section 2 has been read, so 11 + mode uses the mode just loaded.
		readSection(11 + currentLocation);
		readSection(5);
		readSection(6);
		readSection(7);
		readSection(8);
		readSection(9);
		readSection(3);
		readSection(4);
	}

	/**
	 * Start of a section in saveData is the sum of the sizes in saveSectionSizes before it. saveSectionSizes[0] is
	 * the block of one-byte written markers, so with sizes starting {24, 2, 2} section 1 starts at
	 * 24 and section 3 at 28. sectionOffset(32) is the size of the whole record.
	 */
	private static int sectionOffset(int nCount)
	{
		int nResult = 0;
		for (int i = 0; i < nCount; i++)
			nResult += saveSectionSizes[i];
		return nResult;
	}

	/**
	 * Stores only the low byte of every step-th short, one byte per entry.
	 */
	private static void writeShortsAsBytes(short[] source, int srcIdx, int step, int dstOffset, int length)
	{
		for (int i = dstOffset, j = srcIdx; i < dstOffset + length; i++, j += step)
			saveData[i] = (byte)source[j];
	}

	/**
	 * Two bytes per value, so length counts bytes: 174 bytes hold 87 values. Returns the offset
	 * just past the last word.
	 */
	private static int writeShortsAsWords(short[] source, int srcIdx, int step, int dstOffset, int length)
	{
		int i = dstOffset;
		int j = srcIdx;
		for (; i < dstOffset + length; i += 2, j += step)
			writeShort(saveData, i, source[j]);
		return i;
	}

	// A stored value of 66 leaves the destination unchanged
	private static int readShortsFromBuffer(short[] dest, int startIdx, int step, int offset, int count)
	{
		int i = offset;
		int j = startIdx;
		for (; i < offset + count; i += 2, j += step)
		{
			short nVal = (short)readShortLE(saveData, i);
			if (nVal != 66)
				dest[j] = nVal;
		}
		return i;
	}

	private static void readBytesIntoShorts(short[] dest, int startIdx, int step, int offset, int count)
	{
		int i = offset;
		int j = startIdx;
		for (; i < offset + count; i++, j += step)
		{
			// Read as unsigned 0..255. Only the low byte is replaced and the high byte kept.
			int nVal = saveData[i] & 255;
			if (nVal != 66)
			{
				dest[j] &= ~0xFF;
				dest[j] |= nVal;
			}
		}
	}

	private static void writeSection(int section)
	{
		int offset = sectionOffset(section);
		int count = saveSectionSizes[section];
		if (section == 1)
			writeShort(saveData, offset, gameFlags);
		else if (section == 2)
			writeShort(saveData, offset, currentLocation);
		else if (section == 3)
		{
			// Each value takes two bytes. The order is caseStats, the 4 latestRatings, then the 3x4
			// scoreTable, and readSection reads it in the same order.
			for (int i = 0; i < caseStats.length; i++)
			{
				writeShort(saveData, offset, caseStats[i]);
				offset += 2;
			}
			for (int i = 0; i < 4; i++)
			{
				writeShort(saveData, offset, latestRatings[i]);
				offset += 2;
			}
			for (int i = 0; i < 3; i++)
				for (int j = 0; j < 4; j++)
				{
					writeShort(saveData, offset, scoreTable[i][j]);
					offset += 2;
				}
		}
		else if (section == 4)
			writeShortsAsBytes(difficultiesDone, 0, 1, offset, count);
		else if (section == 5)
			writeShortsAsBytes(locationRecords, 0, 12, offset, count);
		else if (section == 6)
			writeShortsAsBytes(locationRecords, 1, 12, offset, count);
		else if (section == 7)
			writeShortsAsBytes(toolEntries, 0, 6, offset, count);
		else if (section == 8)
		{
			// Layout is 87 bytes from itemEntries[2], [5], ..., then 87 two-byte words from
			// itemEntries[0], [3], ..., then 12 words from itemEntries[261..272]. 87 * 3 = 261, so
			// the tail follows the strided part. readSection must keep this order.
			writeShortsAsBytes(itemEntries, 2, 3, offset, 87);
			offset += 87;
			int nOffset = writeShortsAsWords(itemEntries, 0, 3, offset, 174);
			writeShortsAsWords(itemEntries, 261, 1, nOffset, 24);
		}
		else if (section == 9)
		{
			for (int i = 0; i < itemTable.length; i++)
				if (itemTable[i] != null)
					for (int j = 0; j < itemTable[i].length; j++)
					{
						writeShort(saveData, offset, itemTable[i][j]);
						offset += 2;
					}
		}
		else if (section >= 11 && section < 24)
		{
			// Sections 11..23 share one area holding the data of every map
			int nOffset = sectionOffset(11);
			for (int mapIndex = 0; mapIndex < locationObjectCounts.length; mapIndex++)
			{
				// Every map's marker is set, because this one pass writes all maps whichever
				// section was asked for.
				saveData[(mapIndex + 11) - 1] = 1;
				int flagOffset = sumSizesBefore(mapIndex);
				for (int i2 = 0; i2 < finishedScripts[mapIndex].length; i2++)
					saveData[nOffset++] = finishedScripts[mapIndex][i2];
				for (int spriteIdx = 0; spriteIdx < locationObjectCounts[mapIndex]; spriteIdx++)
				{
					if (loadedLocation != -1 && mapIndex != -1 && objectStateSaved[flagOffset + spriteIdx])
						saveData[nOffset] = (byte)objectStates[flagOffset + spriteIdx];
					nOffset++;
				}
			}
		}
		// Marks the section as written; readSection skips any section whose marker is still 0 and
		// leaves memory as it is.
		saveData[section - 1] = 1;
	}

	private static void readSection(int section)
	{
		if (saveData[section - 1] == 0)
			return;
		int offset = sectionOffset(section);
		int count = saveSectionSizes[section];
		if (section == 1)
		{
			short val = (short)readShortLE(saveData, offset);
			if (val != 66)
			{
				// gameFlags is a short, so this replaces it whole.
				gameFlags &= ~0xFFFF;
				gameFlags |= val;
			}
		}
		else
		{
			if (section == 2)
			{
				short val = (short)readShortLE(saveData, offset);
				if (val != 66)
					currentLocation = val;
				return;
			}
			if (section == 3)
			{
				// No 66 check here; every stored value replaces the field.
				for (int i = 0; i < caseStats.length; i++)
				{
					caseStats[i] = (short)readShortLE(saveData, offset);
					offset += 2;
				}
				for (int i = 0; i < 4; i++)
				{
					latestRatings[i] = (short)readShortLE(saveData, offset);
					offset += 2;
				}
				for (int i = 0; i < 3; i++)
					for (int j = 0; j < 4; j++)
					{
						scoreTable[i][j] = (short)readShortLE(saveData, offset);
						offset += 2;
					}
			}
			else if (section == 4)
				readBytesIntoShorts(difficultiesDone, 0, 1, offset, count);
			else if (section == 5)
				readBytesIntoShorts(locationRecords, 0, 12, offset, count);
			else if (section == 6)
				readBytesIntoShorts(locationRecords, 1, 12, offset, count);
			else if (section == 7)
				readBytesIntoShorts(toolEntries, 0, 6, offset, count);
			else if (section == 8)
			{
				// Same layout as writeSection; a stored 66 keeps the current value.
				readBytesIntoShorts(itemEntries, 2, 3, offset, 87);
				offset += 87;
				int nOffset = readShortsFromBuffer(itemEntries, 0, 3, offset, 174);
				readShortsFromBuffer(itemEntries, 261, 1, nOffset, 24);
			}
			else if (section == 9)
			{
				if (itemTable == null)
					return;
				for (int i = 0; i < itemTable.length; i++)
					if (itemTable[i] != null)
						for (int j = 0; j < itemTable[i].length; j++)
						{
							itemTable[i][j] = (short)readShortLE(saveData, offset);
							offset += 2;
						}
			}
			else if (section >= 11 && section < 24)
			{
				int nOffset = sectionOffset(11);
				for (int mapIndex = 0; mapIndex < locationObjectCounts.length; mapIndex++)
				{
					int flagOffset = sumSizesBefore(mapIndex);
					for (int i2 = 0; i2 < finishedScripts[mapIndex].length; i2++)
						finishedScripts[mapIndex][i2] = saveData[nOffset++];
					for (int spriteIdx = 0; spriteIdx < locationObjectCounts[mapIndex]; spriteIdx++)
					{
						if (loadedLocation != -1 && mapIndex != -1)
						{
							objectStates[flagOffset + spriteIdx] = saveData[nOffset];
							// Only for the map now loaded. A stored 66 or -1 takes the sprite's
							// current attributes[6] instead and, if its flag is set, writes it back
							// into saveData.
							if (loadedLocation == mapIndex)
								if (objectStates[flagOffset + spriteIdx] != 66 && objectStates[flagOffset + spriteIdx] != -1)
									objects[spriteIdx].setAttribute(6, (byte)objectStates[flagOffset + spriteIdx]);
								else
								{
									objectStates[flagOffset + spriteIdx] = (short)objects[spriteIdx].attributes[6];
									if (objectStateSaved[flagOffset + spriteIdx])
										saveData[nOffset] = (byte)objectStates[flagOffset + spriteIdx];
								}
						}
						nOffset++;
					}
				}
			}
			return;
		}
	}

	private static void clearCaseStats()
	{
		// Index 25 keeps the rank, which updateStatsFromRank uses as a scoreTable row, so it must
		// stay 0..2.
		for (int i = 0; i < caseStats.length; i++)
			if (i != 25)
				caseStats[i] = 0;
	}

	private static void incrementCounters(boolean countAlso)
	{
		if (countAlso)
			caseStats[22]++;
		caseStats[23]++;
	}

	private static void updateStatsFromRank()
	{
		openDialog(21, 0, false);
		menuPage = (byte)caseStats[25];
		setObjectField(1, 21, 6, 4871 + menuPage);
		setObjectField(1, 21, 8, scoreTable[menuPage][0]);
		setObjectField(1, 21, 14, scoreTable[menuPage][2]);
		setObjectField(1, 21, 17, scoreTable[menuPage][3]);
		// Total of score columns 0, 2 and 3.
		setObjectField(1, 21, 20, scoreTable[menuPage][0] + scoreTable[menuPage][2] + scoreTable[menuPage][3]);
		updateDialog(21, menuPage, 0);
	}

	private static short[][] readShortTable(DataInputStream in, int idx)
	{
		try
		{
			// A count, then that many rows. Any read error returns null and drops rows already
			// read.
			short[][] nTable = new short[in.readInt()][];
			for (int i = 0; i < nTable.length; i++)
				nTable[i] = readShortArray(in, idx);
			return nTable;
		}
		catch (Exception exception)
		{
			return null;
		}
	}

	/**
	 * Writes value right-aligned into buffer[0..7] as ASCII digits, with 0 bytes as left padding,
	 * so buffer needs at least 8 entries. nDigits is the minimum digit count: 5 with nDigits 3
	 * gives "005". A nonzero sep takes every fourth place from the right, so 12345 with ',' gives
	 * "12,345".
	 */
	private static void formatNumber(int value, byte[] buffer, int nDigits, char sep)
	{
		for (int i = 0; i < buffer.length; i++)
			buffer[i] = 0;
		if (value == 0 && nDigits == 1)
		{
			buffer[7] = 48;
			return;
		}
		for (int pos = 7; pos >= 0; pos--)
		{
			if (value <= 0 && pos < 8 - nDigits)
				buffer[pos] = 0;
			else if (sep != 0 && ((8 - pos) % 4) == 0)
				buffer[pos] = (byte)sep;
			else
			{
				buffer[pos] = (byte)(48 + value % 10);
				value /= 10;
			}
		}
	}

	private static boolean isPointInRect(int px, int py, int rx, int ry, int unused, int rh)
	{
		// The width is fixed at 73 and the fifth argument is not read. Edges count as inside.
		if (px >= rx && py >= ry && px <= rx + 73 && py <= ry + rh)
			return true;
		return false;
	}

	private static boolean overlaps(int ax1, int ay1, int aw, int ah, int bx1, int by1, int bw, int bh)
	{
		// Strict comparisons: rectangles that only share an edge do not overlap.
		if (bx1 < ax1 + aw && bx1 + bw > ax1 && by1 < ay1 + ah && by1 + bh > ay1)
			return true;
		return false;
	}

	/**
	 * currentVal is the previous result. A held key adds 4096 per 1000 units of frameDelta in its
	 * direction, first resetting to 0 if moving the other way. With no key the result is 0. The
	 * cap scales the same way: frameDelta 50 and maxSpeed 2000 give ±100, while one frame adds
	 * 204.
	 */
	private static int computeScroll(int currentVal, int negKey, int posKey, int unused, int maxSpeed)
	{
		int fullScroll = maxSpeed * frameDelta / 1000;
		int scroll = 0;
		if (isKeyHeld(negKey))
		{
			if (currentVal < 0)
				currentVal = 0;
			scroll = currentVal + (4096 * frameDelta / 1000);
		}
		else if (isKeyHeld(posKey))
		{
			if (currentVal > 0)
				currentVal = 0;
			scroll = currentVal - (4096 * frameDelta / 1000);
		}
		return clampValue(scroll, -fullScroll, fullScroll);
	}

	public static final void measureFrame(Sprite spr, int anim, int frame)
	{
		if (anim >= 0)
			spr.computeBounds(boundsRect, anim, frame, 0, 0, 0);
		else
			spr.computeFrameBounds(boundsRect, frame, 0, 0, 0);
		// Turns the right and bottom edges into width and height.
		boundsRect[2] -= boundsRect[0];
		boundsRect[3] -= boundsRect[1];
	}

	private static int wrapIndex(int current, int unused, int max)
	{
		// One step past either end wraps: with max 4, -1 gives 4 and 5 gives 0. Farther values
		// shift by the overshoot and are clamped, so -10 gives 0.
		if (current < 0)
			current = clampValue(max - (0 - (current + 1)), 0, max);
		else if (current > max)
			current = clampValue(0 + (current - 1 - max), 0, max);
		return current;
	}

	private static int clampValue(int nValue, int nMin, int nMax)
	{
		if (nValue < nMin)
			nValue = nMin;
		else if (nValue > nMax)
			nValue = nMax;
		return nValue;
	}

	private static void initImageCache()
	{
		cachedImages = new Sprite[3];
		cacheKeys = new int[3];
		cacheUses = new int[3];
		cacheIndex = 0;
		for (int i = 0; i < 3; i++)
		{
			cacheKeys[i] = -1;
			cacheUses[i] = 0;
		}
	}

	/**
	 * Three-slot cache keyed by sequence id. Each hit or load adds a use that releaseImage gives
	 * back. A miss takes the first slot with no uses, else the round-robin slot, disposing its
	 * sprite before loading.
	 */
	private static Sprite getCachedImage(int key)
	{
		Sprite image = null;
		int cacheHit = -1;
		for (int i = 0; i < cacheKeys.length; i++)
			if (key == cacheKeys[i])
			{
				cacheHit = i;
				break;
			}
		if (cacheHit == -1)
		{
			int emptySlot = -1;
			for (int i2 = 0; i2 < cacheUses.length; i2++)
				if (cacheUses[i2] == 0)
				{
					emptySlot = i2;
					break;
				}
			if (emptySlot != -1)
				cacheIndex = (byte)emptySlot;
			cacheKeys[cacheIndex] = -1;
			if (cachedImages[cacheIndex] != null)
				cachedImages[cacheIndex].dispose();
			cachedImages[cacheIndex] = null;
			System.gc();
			cacheKeys[cacheIndex] = key;
			cachedImages[cacheIndex] = createSequence(key, -1, false, false, 1);
			cacheUses[cacheIndex]++;
			image = cachedImages[cacheIndex];
			// (i + 4) % 3 equals (i + 1) % 3, the next round-robin slot.
			cacheIndex = (byte)((cacheIndex + 4) % 3);
		}
		else
			for (int i3 = 0; i3 < cacheKeys.length; i3++)
				if (key == cacheKeys[i3])
				{
					cacheUses[i3]++;
					image = cachedImages[i3];
					break;
				}
		return image;
	}

	private static void releaseImage(Sprite image)
	{
		int index = -1;
		for (int i = 0; i < cacheKeys.length && image != null; i++)
			if (image == cachedImages[i])
			{
				index = i;
				break;
			}
		// The count never drops below 0, and sprites not in the cache are ignored.
		if (index != -1 && cacheUses[index] > 0)
			cacheUses[index]--;
	}

	private static void resetQueue()
	{
		historyCount = 0;
		historyPos = 0;
	}

	private static boolean canContinue()
	{
		if (historyPos < historyCount)
			return true;
		return false;
	}

	/**
	 * table must be sorted ascending on column 0.
	 */
	private static int findRecordIndex(short[][] table, int key)
	{
		searchRows = table;
		searchKey = (short)key;
		return binarySearchRow(0, table.length - 1);
	}

	// Searches rows lo..hi (inclusive) for a first column equal to searchKey
	private static int binarySearchRow(int lo, int hi)
	{
		if (hi < lo)
			return -1;
		int mid = (lo + hi) >> 1;
		short rowVal = searchRows[mid][0];
		if (rowVal == searchKey)
			return mid;
		if (rowVal < searchKey)
			return binarySearchRow(mid + 1, hi);
		return binarySearchRow(lo, mid - 1);
	}

	private static void startDialogue(int dialogId, int layout, int firstCharacter, int firstAnim, int secondCharacter, int unread)
	{
		// The six values fill consecutive 4-byte slots from the current level's offset.
		stateArgPos = stateArgStarts[stateTop + 1];
		writeInt(stateArgs, stateArgPos, dialogId);
		stateArgPos += 4;
		writeInt(stateArgs, stateArgPos, layout);
		stateArgPos += 4;
		writeInt(stateArgs, stateArgPos, firstCharacter);
		stateArgPos += 4;
		writeInt(stateArgs, stateArgPos, firstAnim);
		stateArgPos += 4;
		writeInt(stateArgs, stateArgPos, secondCharacter);
		stateArgPos += 4;
		writeInt(stateArgs, stateArgPos, unread);
		stateArgPos += 4;
		pushState(0);
	}

	/**
	 * Each row holds a count n at [0]; per level L a triple starts at 5 + 2n + 3L with the offset
	 * first and the value next. For n = 2 and level 1 getLevelOffset reads index 12 and this reads
	 * 13. Negative arguments count as 0.
	 */
	private static int getLevelValue(int slotIdx, int level)
	{
		if (slotIdx < 0)
			slotIdx = 0;
		if (level < 0)
			level = 0;
		return characterRecords[slotIdx][6 + (characterRecords[slotIdx][0] << 1) + (level * 3)];
	}

	private static int getLevelOffset(int slotIdx, int level)
	{
		if (slotIdx < 0)
			slotIdx = 0;
		if (level < 0)
			level = 0;
		return characterRecords[slotIdx][5 + (characterRecords[slotIdx][0] << 1) + (level * 3)];
	}

    private static void refreshDialogueText(boolean reset) {
        if (reset)
            resetTicks(60);
        short segmentId = -1;
        // historyPos is 1-based and is used only while it is at most historyCount. Otherwise no
        // segment is loaded.
        if (historyPos > 0 && historyPos <= historyCount)
            segmentId = dialogHistory[historyPos - 1];
        if (segmentId >= 0) {
            byte[] chunk = getChunk(messageId = segmentId);
            setTextStyle(fonts[0], 0);
            setTextShadow(fonts[0], 0);

            int total = fonts[0].countLines(chunk, 88);
            textLineCount = total;
            int rem = total % 3;
            // Items are split into groups of 3, rounded up. A lone trailing 1 is avoided by making
            // the last two groups 2 each: total 7 gives 3, 2, 2 and total 4 gives 2, 2. A
            // remainder of 2, or a single group, keeps 3 per entry.
            int segments = total / 3 + ((rem == 0) ? 0 : 1);
            textPageIndex = 0;
            for (int i = 0, pos = 0; i < segments; i++) {
                textPageLines[i] = 3;
                if (i == segments - 1 && (total % 3) == 1 && i > 0) {
                    textPageLines[i] = (byte) ((total % 3) + 1);
                    textPageLines[i - 1] = 2;
                }
                // textPageIndex ends as the index of the group that starts at textProgress. textProgress 3 with
                // groups 3, 2, 2 stops after one step, giving 1.
                if (pos < textProgress) {
                    pos += textPageLines[i];
                    textPageIndex++;
                }
            }
        }

        if (hasPendingSegment()) {
            // Each button is created only while its id is -1, so repeated refreshes do not add a
            // second animation.
            if (animationIds[24] == -1)
                animationIds[24] = addAnimation(uiSprites[5], 0, 0, 0, 13, 5, 2, false, false, -1, -1, 0, 0, 2);
            if (canAdvance()) {
                if (animationIds[25] == -1)
                    animationIds[25] = addAnimation(uiSprites[5], 0, 0, 0, 11, 5, 2, false, false, -1, -1, 0, 0, 2);
            } else
                animationIds[25] = release(animationIds[25]);
        } else {
            animationIds[24] = release(animationIds[24]);
            if (canAdvance()) {
                if (animationIds[25] == -1)
                    animationIds[25] = addAnimation(uiSprites[5], 0, 0, 0, 11, 5, 2, false, false, -1, -1, 0, 0, 2);
            } else
                animationIds[25] = release(animationIds[25]);
        }
        dirtyFlags |= 1;
    }

    private static void resetSegments() {
        textLineCount = 0;
        textProgress = 0;
        textPageIndex = 0;
        textPageLines[0] = 3;
    }

    private static boolean advanceSegment() {
        // Advance only if the next group still starts before textLineCount, the item total.
        if (textProgress + textPageLines[textPageIndex] < textLineCount) {
            textProgress += textPageLines[textPageIndex];
            return true;
        }
        return false;
    }

    private static boolean hasPendingSegment() {
        if (textProgress == 0 && !canContinue())
            return false;
        return true;
    }

    private static boolean canAdvance() {
        if (textProgress + textPageLines[textPageIndex] < textLineCount)
            return true;
        return false;
    }

    // Stores the current group value of each listed entry and sets it to 0.
    private static void saveCharacterObjects(int index, int[] saved) {
        if (index >= 0) {
            // Row layout: element 0 is the pair count, then id and slot pairs at 1 + 2i and 2 +
            // 2i. saved needs at least that many entries.
            for (int i = 0; i < characterRecords[index][0]; i++) {
                short id = characterRecords[index][1 + (i << 1)];
                short slot = characterRecords[index][1 + (i << 1) + 1];
                // value stays -1 when no sprite matches or loadedLocation is -1, and restore skips
                // those entries.
                int value = -1;
                if (objects != null) {
                    for (int k = 0; k < objects.length; k++) {
                        if (objects[k] != null
                                && (short) objectDefData[objectDefOffsets[(short) objects[k].attributes[0]]] == id
                                && (short) objects[k].attributes[5] == slot) {
                            if (loadedLocation != -1)
                                value = objectStates[sumSizesBefore(loadedLocation) + objects[k].slot];
                            break;
                        }
                    }
                }
                saved[i] = value;
                triggerMatching(characterRecords[index][1 + (i << 1)], characterRecords[index][1 + (i << 1) + 1], 0);
            }
        }
    }

    // Puts back the values stored by saveCharacterObjects.
    private static void restoreCharacterObjects(int index, int[] saved) {
        if (index >= 0) {
            for (int i = 0; i < characterRecords[index][0]; i++) {
                if (saved[i] != -1) {
                    triggerMatching(characterRecords[index][1 + (i << 1)], characterRecords[index][1 + (i << 1) + 1], saved[i]);
                    // Resetting the entry to -1 makes a second restore with the same array do
                    // nothing.
                    saved[i] = -1;
                }
            }
        }
    }

    // The x and width arguments are not used: the view always starts at 0 and is 128 wide.
    private static void setView(int x, int y, int width, int height) {
        viewX = 0;
        viewY = y;
        viewWidth = 128;
        viewHeight = height;
        viewClipX = 0;
        viewClipY = y;
        viewClipWidth = 128;
        viewClipHeight = height;
    }

    private static boolean checkItemTriggers(boolean drawAlert, boolean allowUse) {
        // Entities 4..85 are scanned, three shorts each: flags at e * 3, and the item index in the
        // high byte of e * 3 + 1.
        for (int i = 0; i < 82; i++) {
            // Both bits of each mask must be set. An entity matching 520 never reaches the 528
            // test, so it uses item column 5, not 7.
            if ((itemEntries[(3 + i + 1) * 3] & 520) == 520) {
                if (drawAlert)
                    setItemState(3 + i + 1, 264);
                if (allowUse) {
                    int dataIdx = itemEntries[(3 + i + 1) * 3 + 1] >> 8;
                    short cmd;
                    if ((cmd = itemTable[dataIdx][5]) != -1 && !isActive(cmd)) {
                        queueTask(cmd);
                        startNextTask();
                        // Returns on the first command started, so later entities are neither
                        // marked nor used in this call.
                        return true;
                    }
                }
            } else if ((itemEntries[(3 + i + 1) * 3] & 528) == 528) {
                if (drawAlert)
                    setItemState(3 + i + 1, 516);
                if (allowUse) {
                    int dataIdx = itemEntries[(3 + i + 1) * 3 + 1] >> 8;
                    short cmd;
                    if ((cmd = itemTable[dataIdx][7]) != -1 && !isActive(cmd)) {
                        queueTask(cmd);
                        startNextTask();
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static void updateSprites() {
        for (int i = 0; i < hotspots.length; i++)
            setSlotState(loadedLocation, hotspots[i].slot, 6, (short) hotspots[i].attributes[1], true);
    }

    private static void computeBounds(int mask) {
        Sprite2 unit = findPreviousUnit(null, mask);
        int[] b = new int[4];
        b[0] = 0x10000;
        b[1] = 0x10000;
        b[2] = 0;
        b[3] = 0;

        while (unit != null) {
            if (unit.sprite != null && unit.kind == 3 && unit.extras[3] == mask) {
                if ((short) unit.attributes[2] < b[0])
                    b[0] = (short) unit.attributes[2];
                if ((short) unit.attributes[3] < b[1])
                    b[1] = (short) unit.attributes[3];
                // w and h are read from boundsRect after measureFrame for this unit's frame, so the call
                // must stay before those reads.
                measureFrame(unit.sprite, (short) unit.attributes[5], 0);
                int h = boundsRect[3];
                int w = boundsRect[2];
                if (b[2] < (short) unit.attributes[2] + w)
                    b[2] = (short) unit.attributes[2] + w;
                if (b[3] < (short) unit.attributes[3] + h)
                    b[3] = (short) unit.attributes[3] + h;
            }
            unit = findPreviousUnit(unit, mask);
        }
        // The 0x10000 sentinel lies above any short coordinate, so it survives only when no unit
        // matched. selectionRect is then null and drawSelectionBox draws nothing.
        selectionRect = (b[0] == 0x10000 && b[0] == 0x10000) ? null : b;
        if (selectionRect != null) {
            selectionRect[0] += viewX;
            selectionRect[1] += viewY;
            // Edges become sizes after the shift by the view. Left 10 and right 50 at viewX 0 give
            // x 10 and width 40. Top 5 and bottom 30 at viewY 12 give y 17 and height 25.
            selectionRect[2] += viewX - selectionRect[0];
            selectionRect[3] += viewY - selectionRect[1];
        }
    }

    private static void drawSelectionBox() {
        if (selectionRect != null) {
            Graphics g = drawGraphics;
            int left = viewX;
            int top = viewY;
            int width = viewWidth;
            int height = viewHeight;
            int selLeft = selectionRect[0];
            int selTop = selectionRect[1];
            int selRight = selectionRect[0] + selectionRect[2];
            int selBottom = selectionRect[1] + selectionRect[3];
            // Four stripe bands cover the view outside the selection: full-height strips left and
            // right, then bands above and below between selLeft and selRight.
            fillStripes(-2142220160, left, top, selLeft - left, height, 2, g);
            fillStripes(-2142220160, selRight, top, left + width - selRight, height, 2, g);
            fillStripes(-2142220160, selLeft, top, selRight - selLeft, selTop - top, 2, g);
            fillStripes(-2142220160, selLeft, selBottom, selRight - selLeft, top + height - selBottom, 2, g);
        }
    }

    private static void updatePowder(int event) {
        switch (event) {
            case 0:
                stateArgPos = stateArgStarts[stateTop];
                powderMask = readIntBE(stateArgs, stateArgPos);
                stateArgPos += 4;

                // The previous hotspotFilter is kept in powderSavedMask and put back in case 1.
                powderSavedMask = hotspotFilter;
                shownObjectKinds |= powderMask;
                hotspotFilter = powderMask;
                powderRandom = new Random(System.currentTimeMillis());

                // Walks the units until a loaded one is found. Its frame 0 sets the size of
                // powderPixels.
                while (powderTarget == null || !powderTarget.hasSpriteSet())
                    powderTarget = findPreviousUnit(powderTarget, 131072);
                powderState = 0;
                powderTarget.sprite.editFrame(0);
                powderWidth = powderTarget.sprite.getWidth(0);
                powderHeight = powderTarget.sprite.getHeight(0);
                powderPixels = new int[powderWidth * powderHeight];
                for (int i = 0; i < powderPixels.length; i++) {
                    int noise = 160 + ((powderRandom.nextInt() & 255) * (255 - 160)) / 255;
                    noise &= 255;
                    // noise spans 160..255: r = 0 gives 160 and r = 255 gives 160 + 95 = 255. The
                    // top byte stays 0, so every entry starts fully transparent when drawRGB
                    // blends alpha.
                    powderPixels[i] = (noise << 16) | (noise << 8) | (noise);
                }
                powderFirstResume = true;
                break;
            case 1:
                hotspotFilter = powderSavedMask;
                // Clears every powderMask bit, including any that were already set before case 0.
                shownObjectKinds &= ~powderMask;
                if (interrogationActive)
                    focusIndex = -1;
                powderTarget.sprite.clear();
                powderTarget.sprite.unload();
                powderRandom = null;
                powderPixels = null;
                powderTarget = null;
                addEvent(266);
                break;
            case 2:
                updateCursor();
                updateHoverFocus();
                advanceScripts(frameDelta);
                handleMenuKeys();

                if (removeEvent(9) || (isKeyPressed(65536) && !isScriptRunning())) {
                    if (isScriptWaiting() && isKeyPressed(65536))
                        cancelAllTasks();
                    // Without flag 16 the frame ends after popTop, which skips the brush step.
                    if (!Sprite2.findTargetedEntity(16)) {
                        popTop();
                        break;
                    }

                } else if (isKeyHeld(262176)) {
                    handleInput();
                }
                if (powderState == 0) {
                    if (powderTarget != null) {
                        int tx = powderTarget.getScreenX();
                        int ty = powderTarget.getScreenY();
                        // Cursor positions are 8-bit fixed point, and >> 8 gives whole pixels:
                        // 0x1400 becomes 20.
                        int cx = cursorPixelX[activeCursor] >> 8;
                        int cy = cursorPixelY[activeCursor] >> 8;
                        int localX = worldToScreenX(cx);
                        int localY = worldToScreenY(cy);

                        // +21 centres the effect on the 42 x 42 box tested below.
                        setPosition(powderCursorAnim, localX + 21, localY + 21);

                        if (overlaps(cx, cy, 42, 42, tx, ty, powderTarget.sprite.getWidth(0), powderTarget.sprite.getHeight(0)) && isKeyHeld(393248)) {
                            int handX = cx - tx;
                            int handY = cy - ty;
                            // Java's % keeps the sign, so each jitter lies in -17..17. The clamps
                            // below keep the 42 x 42 box inside the sprite.
                            handX += powderRandom.nextInt() % 18;
                            handY += powderRandom.nextInt() % 18;
                            if (handX < 0 || handX > powderTarget.sprite.getWidth(0) - 42) {
                                if (handX < 0)
                                    handX = 0;
                                else
                                    handX = (powderTarget.sprite.getWidth(0) - 42);
                            }
                            if (handY < 0 || handY > powderTarget.sprite.getHeight(0) - 42) {
                                if (handY < 0)
                                    handY = 0;
                                else
                                    handY = (powderTarget.sprite.getHeight(0) - 42);
                            }

                            brushCircle(handX, handY, 1);
                            if (coveragePercent(112, 0, 1) > 50) {
                                powderState = 1;
                                powderCursorAnim = release(powderCursorAnim);
                                powderCursorAnim = addAnimation(powderSprite, 0, localX, localY, 0, 5, 2, false, false, -1, -1, 0, 0, 2);
                            }
                        }
                    }
                } else if (powderState == 1) {
                    if (powderTarget != null) {
                        int tx = powderTarget.getScreenX();
                        int ty = powderTarget.getScreenY();
                        int cx = cursorPixelX[activeCursor] >> 8;
                        int cy = cursorPixelY[activeCursor] >> 8;
                        int localX = worldToScreenX(cx);
                        int localY = worldToScreenY(cy);

                        setPosition(powderCursorAnim, localX, localY);
                        if (overlaps(cx - 20, cy - 20, 40, 40, tx, ty, powderTarget.sprite.getWidth(0), powderTarget.sprite.getHeight(0))) {
                            int handX = cx - tx;
                            int handY = cy - ty;

                            int xStart = 0, xEnd = 42;
                            int yStart = 0, yEnd = 42;
                            // Clip the 42 x 42 brush box so that handX + x and handY + y stay
                            // inside the map. If nothing remains, both passes are skipped.
                            if (handX < 0)
                                xStart = 0 - handX;
                            if (handX + 42 > powderWidth)
                                xEnd = 42 - ((handX + 42) - powderWidth);
                            if (handY < 0)
                                yStart = 0 - handY;
                            if (handY + 42 > powderHeight)
                                yEnd = 42 - ((handY + 42) - powderHeight);
                            if (xEnd > xStart && yEnd > yStart) {
                                int sum = 0;
                                for (int y = yStart; y < yEnd; y++) {
                                    for (int x = xStart; x < xEnd; x++) {
                                        int dx = x - 20;
                                        int dy = y - 20;
                                        int dist = (dx * dx) + (dy * dy);
                                        // dist is squared, so only pixels within radius 20 of
                                        // (20,20) are touched.
                                        if (dist < 400) {
                                            // powderPixels and the sprite's pixel arrays share the row
                                            // width powderWidth, which is frame 0's width taken in
                                            // case 0.
                                            int pos = ((handY + y) * powderWidth) + (handX + x);
                                            int rgb = powderPixels[pos];
                                            int alpha = (rgb >>> 24);
                                            // Strength falls from 9 at the centre (dist 0) to 0 at
                                            // the rim. At dist 200 it is 9 * 200 / 400 = 4.
                                            int darken = (9 * (400 - dist)) / 400;
                                            alpha -= darken;
                                            // When alpha runs out, darken is cut by the shortfall,
                                            // so the pixel gains only what the alpha lost. Alpha 5
                                            // with darken 9 gives alpha 0 and darken 5.
                                            if (alpha < 0) {
                                                darken += alpha;
                                                alpha = 0;
                                            }

                                            powderPixels[pos] = (alpha << 24) | (rgb & 16777215);

                                            int value = powderTarget.sprite.levels[pos] & 255;
                                            value += darken;

                                            sum += value;
                                            if (value > 255)
                                                value = 255;

                                            powderTarget.sprite.levels[pos] = (byte) value;
                                        }
                                    }
                                }
                                // The divisor is the whole clipped box, corners outside the circle
                                // included, so the average sits below the mean of the painted
                                // pixels. An unclipped box divides by 42 * 42 = 1764. Each value
                                // is added to sum before the 255 clamp.
                                sum /= (xEnd - xStart) * (yEnd - yStart);
                                if (sum > 255)
                                    sum = 255;

                                for (int y = yStart; y < yEnd; y++) {
                                    for (int x = xStart; x < xEnd; x++) {
                                        int dx = x - 20;
                                        int dy = y - 20;
                                        int dist = (dx * dx) + (dy * dy);
                                        if (dist < 400) {
                                            int pos = ((handY + y) * powderWidth) + (handX + x);
                                            int value = powderTarget.sprite.levels[pos] & 255;
                                            // (1 * (400 - dist)) / 400 is 1 only at dist 0, the
                                            // brush centre (20,20), so a pixel above the average
                                            // drops only there. The rise below is 2 at the centre,
                                            // 1 while dist is at most 200, and 0 beyond.
                                            if (value > sum) {
                                                value -= (1 * (400 - dist)) / 400;
                                                if (value < sum)
                                                    value = sum;
                                            } else if (value < sum) {
                                                value += (2 * (400 - dist)) / 400;
                                                if (value > sum)
                                                    value = sum;
                                            }

                                            powderTarget.sprite.levels[pos] = (byte) value;

                                            int planeAlpha = powderTarget.sprite.mask[pos] & 255;
                                            // Plane 0 stores the grey scaled by the pixel's alpha.
                                            // Value 200 with alpha 128 gives 100.
                                            powderTarget.sprite.alphas[0][pos] = (byte) ((value * planeAlpha / 255));
                                        }
                                    }
                                }
                            }
                            if (coveragePercent(64, 0, 1) < 8) {
                                powderState = 2;
                            }
                        }
                    }
                } else if (powderState == 2) {
                    powderCursorAnim = release(powderCursorAnim);
                    powderCursorAnim = -1;
                    powderSprite = null;
                    powderTarget.sprite.clear();
                    // -1 matches none of the phase branches, so later ticks skip the brush work.
                    powderState = -1;
                    addEvent(274);
                }
                break;
            case 3:
                drawOverlay(drawGraphics);
                if (powderPixels != null && powderTarget != null) {
                    int x = worldToScreenX(powderTarget.getScreenX());
                    int y = worldToScreenY(powderTarget.getScreenY());
                    // The map is drawn with the clip opened to the whole 128 x 160 screen. The
                    // view clip is set again before the selection box so the stripes stay inside
                    // the view.
                    drawGraphics.setClip(0, 0, 128, 160);
                    drawGraphics.drawRGB(powderPixels, 0, powderWidth, x, y, powderWidth, powderHeight, true);
                }
                if (caseStats[25] != 0x2 && (gameFlags & 8) == 8)
                    drawHud();
                addEvent(20);
                drawGraphics.setClip(viewX, viewY, viewWidth, viewHeight);
                drawSelectionBox();

                break;
            case 4:
                if (caseStats[25] != 0x2 && (gameFlags & 8) == 8)
                    drawHud();
                popCursor(false, true);
                powderCursorAnim = release(powderCursorAnim);
                break;
            case 5:
                shownObjectKinds |= powderMask;
                hotspotFilter = powderMask;

                setView(0, 12, 128, 108);
                sceneWidth = viewWidth;
                sceneHeight = viewHeight;
                int inset = 0;
                // The inset equals the brush half-size used in phase 0 (21) and phase 1 (20). It
                // shifts both ends of the x and y ranges around the target.
                if (powderState == 0)
                    inset = 21;
                else if (powderState == 1)
                    inset = 20;

                // The target centre is in 8-bit fixed point. cameraCenterX 100, width 40 and viewWidth 128
                // give (100 - 20 + 64) << 8 = 36864. The y half uses viewHeight - viewHeight / 2,
                // which rounds up for odd heights.
                pushCursor((
                                (cameraCenterX[cameraIndex] -
                                ((cameraWidth[cameraIndex] >> 1)) +
                                (viewWidth >> 1)
                                        )) << 8,
                        (
                                (cameraCenterY[cameraIndex] -
                                ((cameraHeight[cameraIndex] >> 1)) +
                                (viewHeight - (viewHeight >> 1))
                                )) << 8,

                        cursorStateFlags[activeCursor], powderTarget.getScreenX() - inset, powderTarget.getScreenX() - inset + powderTarget.sprite.getWidth(0), powderTarget.getScreenY() - inset, powderTarget.getScreenY() - inset + powderTarget.sprite.getHeight(0), 0);
                // Clear the 4-bit field in bits 24-27, then set it to 2.
                clearCursorFlags(15 << 24);
                addCursorFlags(2 << 24);
                focusIndex = -1;
                configureMenu(7424, 5, ((currentLocation != 1) ? locationObject.extras[8] : 0), locationObject.extras[9]);

                setSelectedFlag(false);
                // powderSprite is taken from uiSprites[8] only on the first entry after case 0; later
                // entries reuse it.
                if (powderFirstResume)
                    powderSprite = uiSprites[8];
                powderCursorAnim = release(powderCursorAnim);
                powderCursorAnim = addAnimation(powderSprite, 0, 0, 0, ((powderState == 1) ? 0 : 1), 5, 2, false, false, -1, -1, 0, 0, 2);
                powderFirstResume = false;
                break;
        }
    }

    private static void addParticle(int x, int y, int angle, int size, int count) {
        for (int i = 0; i < 32; i++) {
            // A particle slot is free while its alpha is 0, and 1 claims it. With all 32 in use
            // the particle is dropped.
            if (particleSizes[i] == 0) {
                particleSizes[i] = 1;
                particleX[i] = x;
                particleY[i] = y;
                particleAngles[i] = angle;
                particleMaxSizes[i] = size;
                particleChildCounts[i] = count;
                return;
            }
        }
    }

    // event: 0 enter, 1 leave, 2 update, 3 paint, 4 pause, 5 resume
    private static void updateSplash(int event) {
        if (event == 2) {
            updateCursor();
            updateHoverFocus();
            advanceScripts(frameDelta);
            handleMenuKeys();
            // Input is handled only while slot 9 is free and either flag 65536 is clear or input
            // is pending. Otherwise fire is handled, and unless Sprite2 state 16 holds, everything
            // is cleared and this update ends.
            if (!removeEvent(9) && (!isKeyPressed(65536) || isScriptRunning())) {
                if (isKeyHeld(262176)) {
                    handleInput();
                }
            } else {
                if (isScriptWaiting() && isKeyPressed(65536)) {
                    cancelAllTasks();
                }
                if (!Sprite2.findTargetedEntity(16)) {
                    popTop();
                    return;
                }
            }
            if (splashState == 0) {
                if (splashTarget != null) {
                    int targetX = splashTarget.getScreenX();
                    int targetY = splashTarget.getScreenY();
                    // Cursor positions are stored with 8 fraction bits, and the shift gives whole
                    // pixels. For example, 0x1A80 >> 8 = 26.
                    int worldX = cursorPixelX[activeCursor] >> 8;
                    int worldY = cursorPixelY[activeCursor] >> 8;
                    int screenX = worldToScreenX(worldX);
                    int screenY = worldToScreenY(worldY);
                    setPosition(splashCursorAnim, screenX, screenY);
                    if (overlaps(worldX - 25, worldY - 25, 50, 50, targetX, targetY, splashTarget.sprite.getWidth(0),
                            splashTarget.sprite.getHeight(0)) && isKeyPressed(393248)) {
                        // A new all-direction blob with maximum size 50 and 6 children is added at
                        // the cursor, relative to the target, only while the 50x50 square around
                        // the cursor overlaps the target.
                        addParticle(worldX - targetX, worldY - targetY, -1, 50, 6);
                    }
                    boolean blobFinished = false;
                    for (int slot = 0; slot < 32; slot++) {
                        if (particleSizes[slot] > 0) {
                            int size;
                            if ((size = particleSizes[slot]) != 0) {
                                int maxSize = particleMaxSizes[slot];
                                int centerX = particleX[slot];
                                int centerY = particleY[slot];
                                if (size < maxSize) {
                                    int half = maxSize * 1 / 2;
                                    // This is taken before growing so that children spawn only on
                                    // the one update where the size crosses half, never again on
                                    // later updates.
                                    boolean belowHalf = size < half;
                                    // The growth step is at least 1. A maxSize of 50 grows by 1 +
                                    // 100/50 = 3 per update, and a maxSize of 20 grows by 1 + 0 =
                                    // 1.
                                    size += Math.max(1, 1 + maxSize * 2 / 50);
                                    particleSizes[slot] = size;
                                    if (size >= maxSize) {
                                        particleSizes[slot] = maxSize;
                                    } else if (belowHalf && size >= half) {
                                        // past half size the blob throws off smaller blobs
                                        int count = particleChildCounts[slot];
                                        int direction;
                                        // A direction of -1 scatters children all around. Any
                                        // other direction limits them to a 90 degree cone centred
                                        // on it.
                                        int spread = (direction = particleAngles[slot]) == -1 ? 360 : 90;
                                        for (int k = 0; k < count; k++) {
                                            // nextInt() % spread can be negative, between -(spread
                                            // - 1) and spread - 1, added to the cone's lower edge.
                                            int angle = (direction - (spread >> 1) + splashRandom.nextInt() % spread + 360) % 360;
                                            // Sine values are treated as fixed point with 14
                                            // fraction bits, hence the shift by 14, and sine(angle
                                            // + 90) serves as the cosine. Each child starts 3/8 of
                                            // the parent's size from its centre, gets 7/8 of its
                                            // maximum size and two fewer children. For example, 50
                                            // with 6 gives 43 with 4, then 37 with 2, then 32 with
                                            // 0, which spawns nothing.
                                            addParticle(centerX + (sine(angle + 90) * (size * 3 / 8) >> 14),
                                                    centerY + (sine(angle) * (size * 3 / 8) >> 14), angle, maxSize * 7 / 8, count - 2);
                                        }
                                    }
                                }
                                int radius;
                                // The circle is drawn in a size-by-size box whose top-left corner
                                // is the centre minus the radius.
                                int radiusSq = (radius = size / 2) * radius;
                                int startX = 0;
                                int endX = size;
                                int startY = 0;
                                int endY = size;
                                int left = centerX - radius;
                                int top = centerY - radius;
                                // The four clamps skip the columns and rows of the box that fall
                                // outside the layer, so the index below stays inside splashPixels.
                                if (left < 0) {
                                    startX = 0 - left;
                                }
                                if (left + endX > splashWidth) {
                                    endX -= left + endX - splashWidth;
                                }
                                if (top < 0) {
                                    startY = 0 - top;
                                }
                                if (top + endY > splashHeight) {
                                    endY -= top + endY - splashHeight;
                                }
                                if (size < maxSize) {
                                    // growing: darken the splash layer inside the circle
                                    for (int row = startY; row < endY; row++) {
                                        for (int col = startX; col < endX; col++) {
                                            int dx = col - radius;
                                            int dy = row - radius;
                                            int distSq;
                                            if ((distSq = dx * dx + dy * dy) < radiusSq) {
                                                int index = (top + row) * splashWidth + (left + col);
                                                int pixel;
                                                int newAlpha;
                                                // The growing blob adds up to 128 alpha at the
                                                // centre, falling off with squared distance, and the
                                                // total is capped at 255. At distSq = radiusSq / 4
                                                // it adds 96.
                                                if ((newAlpha = ((pixel = splashPixels[index]) >>> 24)
                                                        + 128 * (radiusSq - distSq) / radiusSq) > 255) {
                                                    newAlpha = 255;
                                                }
                                                splashPixels[index] = pixel & 0xffffff | newAlpha << 24;
                                            }
                                        }
                                    }
                                } else {
                                    // full size: move alpha from the splash layer onto the target
                                    int removed = 0;
                                    for (int row = startY; row < endY; row++) {
                                        for (int col = startX; col < endX; col++) {
                                            int dx = col - radius;
                                            int dy = row - radius;
                                            int distSq;
                                            if ((distSq = dx * dx + dy * dy) < radiusSq) {
                                                int index = (top + row) * splashWidth + (left + col);
                                                int pixel;
                                                int alpha = (pixel = splashPixels[index]) >>> 24;
                                                // At most 3 alpha per pixel moves per update. It is
                                                // largest at the centre and falls to 0 at the rim,
                                                // since it is linear in squared distance.
                                                int amount = 3 * (radiusSq - distSq) / radiusSq;
                                                int newAlpha;
                                                // When less alpha is left than the planned amount,
                                                // only what remains is moved, so removed counts the
                                                // alpha actually taken.
                                                if ((newAlpha = alpha - amount) <= 0) {
                                                    amount += newAlpha;
                                                    newAlpha = 0;
                                                }
                                                removed += amount;
                                                splashPixels[index] = pixel & 0xffffff | newAlpha << 24;
                                                int newLevel;
                                                // The target level gains twice the alpha removed,
                                                // capped at 255. The displayed alpha is that level
                                                // scaled by the target's mask, so a mask byte of 0
                                                // keeps the pixel invisible.
                                                if ((newLevel = (splashTarget.sprite.levels[index] & 0xff) + (amount << 1)) > 255) {
                                                    newLevel = 255;
                                                }
                                                splashTarget.sprite.levels[index] = (byte) newLevel;
                                                int mask = splashTarget.sprite.mask[index] & 0xff;
                                                splashTarget.sprite.alphas[0][index] = (byte) (newLevel * mask / 255);
                                            }
                                        }
                                    }
                                    // A full-size blob that moved less than 160 alpha in total
                                    // this update counts as spent, and its slot is freed.
                                    if (removed < 160) {
                                        particleSizes[slot] = 0;
                                    }
                                }
                            }
                            if (particleSizes[slot] == 0) {
                                blobFinished = true;
                            }
                        }
                    }
                    // This check runs only on an update where some slot reached size 0. Coverage
                    // means that over 90% of pixels with a mask above 160 have a level above 112.
                    if (blobFinished && coveragePercent(160, 112, 8) > 90) {
                        splashState = 2;
                        return;
                    }
                }
            } else if (splashState == 2) {
                // The release result is discarded and -1 is stored. State -1 matches neither
                // branch, so this teardown and event 274 happen once.
                splashCursorAnim = release(splashCursorAnim);
                splashCursorAnim = -1;
                splashSprite = null;
                splashTarget.sprite.clear();
                splashState = -1;
                addEvent(274);
                return;
            }
        } else {
            if (event == 3) {
                drawOverlay(drawGraphics);
                if (splashPixels != null && splashTarget != null) {
                    int screenX = worldToScreenX(splashTarget.getScreenX());
                    int screenY = worldToScreenY(splashTarget.getScreenY());
                    // The overlay is drawn with the full 128x160 clip, and the view clip is
                    // restored before the HUD.
                    drawGraphics.setClip(0, 0, 128, 160);
                    drawGraphics.drawRGB(splashPixels, 0, splashWidth, screenX, screenY, splashWidth, splashHeight, true);
                }
                if (caseStats[25] != 2 && (gameFlags & 8) == 8) {
                    drawHud();
                }
                addEvent(20);
                drawGraphics.setClip(viewX, viewY, viewWidth, viewHeight);
                drawSelectionBox();
                return;
            }
            if (event == 0) {
                // A script record starts with a 4-byte big-endian mask, and stateArgPos is moved
                // past it.
                stateArgPos = stateArgStarts[stateTop];
                splashMask = readIntBE(stateArgs, stateArgPos);
                stateArgPos += 4;
                // The previous active mask is kept so that leaving restores it. Leaving also
                // removes the bits that entering added to shownObjectKinds.
                splashSavedMask = hotspotFilter;
                shownObjectKinds |= splashMask;
                hotspotFilter = splashMask;
                splashRandom = new Random(System.currentTimeMillis());
                // The search continues from the previous result and exits only once it returns a
                // ready unit.
                while (splashTarget == null || !splashTarget.hasSpriteSet()) {
                    splashTarget = findPreviousUnit(splashTarget, 1048576);
                }
                splashState = 0;
                splashTarget.sprite.editFrame(0);
                splashWidth = splashTarget.sprite.getWidth(0);
                splashHeight = splashTarget.sprite.getHeight(0);
                splashPixels = new int[splashWidth * splashHeight];
                for (int y = 0; y < splashHeight; y++) {
                    for (int x = 0; x < splashWidth; x++) {
                        // Each pixel gets a grey between 224 and 239 from a ripple pattern. With
                        // sine at 0 the shade is 224 + 2032/255 = 231. The alpha bits are left at
                        // 0, so the layer draws nothing until blobs darken it.
                        int shade = 224 + (127 + (sine((x * x + y * y) / 10) * 127 >> 14) << 4) / 255 & 0xff;
                        splashPixels[y * splashWidth + x] = shade << 16 | shade << 8 | shade;
                    }
                }
                // The blob slots are reset so blobs from an earlier entry do not carry over.
                for (int slot = 0; slot < 32; slot++) {
                    particleSizes[slot] = 0;
                }
                // Only the first resume after entry picks uiSprites[8]. Later resumes reuse
                // splashSprite.
                splashFirstResume = true;
                computeBounds(splashMask);
                return;
            }
            if (event == 1) {
                hotspotFilter = splashSavedMask;
                shownObjectKinds &= ~splashMask;
                if (interrogationActive) {
                    focusIndex = -1;
                }
                splashTarget.sprite.clear();
                splashTarget.sprite.unload();
                splashRandom = null;
                splashPixels = null;
                splashTarget = null;
                addEvent(266);
                return;
            }
            if (event == 5) {
                shownObjectKinds |= splashMask;
                hotspotFilter = splashMask;
                setView(0, 12, 128, 108);
                sceneWidth = viewWidth;
                sceneHeight = viewHeight;
                // The shift by 8 applies to the whole sum, giving the same fixed-point form as the
                // cursor. The vertical term uses the larger half of viewHeight: for 108 it is 54.
                pushCursor(cameraCenterX[cameraIndex] - (cameraWidth[cameraIndex] >> 1) + (viewWidth >> 1) << 8,
                        cameraCenterY[cameraIndex] - (cameraHeight[cameraIndex] >> 1) + (viewHeight - (viewHeight >> 1)) << 8,
                        cursorStateFlags[activeCursor], splashTarget.getScreenX(),
                        splashTarget.getScreenX() + splashTarget.sprite.getWidth(0), splashTarget.getScreenY(),
                        splashTarget.getScreenY() + splashTarget.sprite.getHeight(0), 0);
                clearCursorFlags(251658240);
                addCursorFlags(33554432);
                focusIndex = -1;
                int menuValue;
                // In menu mode 1, 0 is passed instead of locationObject.extras[8].
                if (currentLocation != 1) {
                    menuValue = locationObject.extras[8];
                } else {
                    menuValue = 0;
                }
                configureMenu(7435, 5, menuValue, locationObject.extras[9]);
                setSelectedFlag(false);
                if (splashFirstResume) {
                    splashSprite = uiSprites[8];
                }
                splashCursorAnim = release(splashCursorAnim);
                splashCursorAnim = addAnimation(splashSprite, 0, 0, 0, 1, 5, 2, false, false, -1, -1, 0, 0, 2);
                splashFirstResume = false;
                computeBounds(splashMask);
                return;
            }
            if (event == 4) {
                if (caseStats[25] != 2 && (gameFlags & 8) == 8) {
                    drawHud();
                }
                // Pause releases the animation, and resume creates it again.
                popCursor(false, true);
                splashCursorAnim = release(splashCursorAnim);
            }
        }
    }

    /**
     * Each call moves up to 8 alpha per pixel from the scrub layer onto the target's level. A
     * brushed pixel at the cap of 160 is empty after 20 calls.
     */
    private static void fadeScrubMask() {
        int length = scrubPixels.length;
        for (int i = 0; i < length; i++) {
            int pixel;
            int alpha = (pixel = scrubPixels[i]) >>> 24;
            int gain = 8;
            int newAlpha;
            if ((newAlpha = alpha - 8) < 0) {
                // Only the alpha actually left is added to the level, so the level gains exactly
                // what the layer lost.
                gain = newAlpha + 8;
                newAlpha = 0;
            }
            scrubPixels[i] = pixel & 0xffffff | newAlpha << 24;
            int newLevel;
            if ((newLevel = (scrubTarget.sprite.levels[i] & 0xff) + gain) > 255) {
                newLevel = 255;
            }
            scrubTarget.sprite.levels[i] = (byte) newLevel;
            int mask = scrubTarget.sprite.mask[i] & 0xff;
            // As for the splash, the displayed alpha is the level scaled by the mask.
            scrubTarget.sprite.alphas[0][i] = (byte) (newLevel * mask / 255);
        }
    }

    // event: 0 enter, 1 leave, 2 update, 3 paint, 4 pause, 5 resume
    private static void updateScrub(int event) {
        if (event == 2) {
            updateCursor();
            updateHoverFocus();
            advanceScripts(frameDelta);
            handleMenuKeys();
            if (!removeEvent(9) && (!isKeyPressed(65536) || isScriptRunning())) {
                if (isKeyHeld(262176)) {
                    handleInput();
                }
            } else {
                if (isScriptWaiting() && isKeyPressed(65536)) {
                    cancelAllTasks();
                }
                if (!Sprite2.findTargetedEntity(16)) {
                    popTop();
                    return;
                }
            }
            if (scrubState == 0) {
                // When this flag is set, brushing starts (state 1) and the timer restarts.
                if (isKeyPressed(262176)) {
                    initAnimation(scrubCursorAnim, 2, 2, 2);
                    scrubState = 1;
                    scrubTimer = 0;
                }
                if (scrubTarget != null) {
                    int worldX = cursorPixelX[activeCursor] >> 8;
                    int worldY = cursorPixelY[activeCursor] >> 8;
                    int screenX = worldToScreenX(worldX);
                    int screenY = worldToScreenY(worldY);
                    setPosition(scrubCursorAnim, screenX, screenY);
                }
                fadeScrubMask();
                // The reveal is complete when over 80% of pixels with a mask above 130 have a
                // level above 112.
                if (coveragePercent(130, 112, 6) > 80) {
                    scrubState = 2;
                    scrubTimer = 0;
                    return;
                }
            } else {
                if (scrubState == 1) {
                    scrubTimer += frameDelta;
                    if (scrubSprite != null && scrubTarget != null) {
                        int targetX = scrubTarget.getScreenX();
                        int targetY = scrubTarget.getScreenY();
                        int worldX = cursorPixelX[activeCursor] >> 8;
                        int worldY = cursorPixelY[activeCursor] >> 8;
                        int screenX = worldToScreenX(worldX);
                        int screenY = worldToScreenY(worldY);
                        setPosition(scrubCursorAnim, screenX, screenY);
                        measureFrame(scrubTarget.sprite, getAnimSequence(scrubTarget.animationId), (short) scrubTarget.attributes[5]);
                        // Brushing stops for good once scrubDone is set at the end of state 2.
                        if (overlaps(worldX - 25, worldY - 25, 50, 50, targetX, targetY, boundsRect[2], boundsRect[3]) && !scrubDone) {
                            // Brush coordinates are the top-left of a 35-pixel box. The -17
                            // centres it on the point, and the rest shifts it by -7 plus a random
                            // value between -14 and 14.
                            brushCircle(worldX - targetX - 7 + scrubRandom.nextInt() % 15 - 17,
                                    worldY - targetY - 7 + scrubRandom.nextInt() % 15 - 17, 6);
                        }
                    }
                    // After 1000 accumulated frameDelta units, brushing ends and state 0 resumes.
                    if (scrubTimer >= 1000) {
                        scrubState = 0;
                        initAnimation(scrubCursorAnim, 1, 2, 2);
                    }
                    // Fading runs in every state, so the brush and the fade work against each
                    // other.
                    fadeScrubMask();
                    return;
                }
                if (scrubState == 2) {
                    fadeScrubMask();
                    // State 2 keeps fading for 1000 units, then clears the target and posts 274
                    // once.
                    if ((scrubTimer += frameDelta) >= 1000) {
                        scrubTarget.sprite.clear();
                        scrubState = 0;
                        initAnimation(scrubCursorAnim, 1, 2, 2);
                        scrubDone = true;
                        addEvent(274);
                        return;
                    }
                }
            }
        } else {
            if (event == 3) {
                drawOverlay(drawGraphics);
                if (scrubPixels != null && scrubTarget != null) {
                    int screenX = worldToScreenX(scrubTarget.getScreenX());
                    int screenY = worldToScreenY(scrubTarget.getScreenY());
                    drawGraphics.setClip(0, 0, 128, 160);
                    drawGraphics.drawRGB(scrubPixels, 0, scrubWidth, screenX, screenY, scrubWidth, scrubHeight, true);
                }
                if (caseStats[25] != 2 && (gameFlags & 8) == 8) {
                    drawHud();
                }
                drawGraphics.setClip(0, 0, 128, 160);
                drawSelectionBox();
                addEvent(20);
                return;
            }
            if (event == 0) {
                stateArgPos = stateArgStarts[stateTop];
                scrubMask = readIntBE(stateArgs, stateArgPos);
                stateArgPos += 4;
                scrubSavedMask = hotspotFilter;
                shownObjectKinds |= scrubMask;
                hotspotFilter = scrubMask;
                scrubRandom = new Random(System.currentTimeMillis());
                while (scrubTarget == null || !scrubTarget.hasSpriteSet()) {
                    scrubTarget = findPreviousUnit(scrubTarget, scrubMask);
                }
                scrubState = 0;
                scrubTimer = 0;
                scrubDone = false;
                scrubTarget.sprite.editFrame(0);
                scrubWidth = scrubTarget.sprite.getWidth(0);
                scrubHeight = scrubTarget.sprite.getHeight(0);
                int count;
                scrubPixels = new int[count = scrubWidth * scrubHeight];
                for (int i = 0; i < count; i++) {
                    // Each pixel gets random noise. Red is 0, green is 179 to 224, blue is 204 to
                    // 255, and alpha is 0, so the layer starts invisible.
                    int noise = scrubRandom.nextInt() & 0xff;
                    int green = 179 + noise * 45 / 255 & 0xff;
                    int blue = 204 + noise * 51 / 255 & 0xff;
                    scrubPixels[i] = 0 | green << 8 | blue;
                }
                computeBounds(scrubMask);
                return;
            }
            if (event == 1) {
                hotspotFilter = scrubSavedMask;
                shownObjectKinds &= ~scrubMask;
                if (interrogationActive) {
                    focusIndex = -1;
                }
                scrubTarget.sprite.clear();
                scrubTarget.sprite.unload();
                scrubRandom = null;
                scrubPixels = null;
                scrubTarget = null;
                addEvent(266);
                return;
            }
            if (event == 5) {
                shownObjectKinds |= scrubMask;
                hotspotFilter = scrubMask;
                setView(0, 12, 128, 108);
                sceneWidth = viewWidth;
                sceneHeight = viewHeight;
                pushCursor(cameraCenterX[cameraIndex] - (cameraWidth[cameraIndex] >> 1) + (viewWidth >> 1) << 8,
                        cameraCenterY[cameraIndex] - (cameraHeight[cameraIndex] >> 1) + (viewHeight - (viewHeight >> 1)) << 8,
                        cursorStateFlags[activeCursor], scrubTarget.getScreenX(),
                        scrubTarget.getScreenX() + scrubTarget.sprite.getWidth(0), scrubTarget.getScreenY(),
                        scrubTarget.getScreenY() + scrubTarget.sprite.getHeight(0), 0);
                clearCursorFlags(251658240);
                addCursorFlags(33554432);
                focusIndex = -1;
                int menuValue;
                if (currentLocation != 1) {
                    menuValue = locationObject.extras[8];
                } else {
                    menuValue = 0;
                }
                configureMenu(7432, 5, menuValue, locationObject.extras[9]);
                setSelectedFlag(false);
                // Pause clears scrubSprite, so every resume after a pause rebuilds the animation.
                // Otherwise it is rebuilt only in state 0.
                if (scrubState == 0 || scrubSprite == null) {
                    scrubSprite = uiSprites[9];
                    scrubCursorAnim = release(scrubCursorAnim);
                    scrubCursorAnim = addAnimation(scrubSprite, 0, 0, 0, 1, 5, 2, false, false, -1, -1, 0, 0, 2);
                }
                computeBounds(scrubMask);
                return;
            }
            if (event == 4) {
                if (caseStats[25] != 2 && (gameFlags & 8) == 8) {
                    drawHud();
                }
                popCursor(false, true);
                scrubTarget.sprite.clear();
                scrubCursorAnim = release(scrubCursorAnim);
                scrubCursorAnim = -1;
                scrubSprite = null;
            }
        }
    }

    // percentage of covered pixels: kind 1 checks the overlay, 8 the splash target, others the scrub target
    private static int coveragePercent(int maskThreshold, int levelThreshold, int kind) {
        // Kind 1 counts overlay pixels whose alpha exceeds maskThreshold and ignores
        // levelThreshold. It returns 0 without an overlay.
        if (kind == 1) {
            if (powderPixels == null) {
                return 0;
            }
            int covered = 0;
            for (int i = 0; i < powderPixels.length; i++) {
                if (powderPixels[i] >>> 24 > maskThreshold) {
                    covered++;
                }
            }
            return covered * 100 / powderPixels.length;
        }
        Sprite2 target;
        if ((target = kind == 8 ? splashTarget : scrubTarget) != null && target.sprite.levels != null) {
            int covered = 0;
            int total = 0;
            int length = target.sprite.levels.length;
            for (int i = 0; i < length; i++) {
                // Only pixels whose mask exceeds maskThreshold are counted, so the transparent
                // surroundings do not dilute the result. For example, 372 covered out of 400 gives
                // 93. No counted pixels gives 0.
                if ((target.sprite.mask[i] & 0xff) > maskThreshold) {
                    total++;
                    if ((target.sprite.levels[i] & 0xff) > levelThreshold) {
                        covered++;
                    }
                }
            }
            if (total <= 0) {
                return 0;
            }
            return covered * 100 / total;
        }
        return 0;
    }

    /**
     * x and y are the top-left of the brush box, not its centre. Kind 1 paints the overlay with
     * radius 21, strength 32 and cap 224. Any other kind paints the scrub layer with radius 17,
     * strength 34 and cap 160.
     */
    private static void brushCircle(int x, int y, int kind) {
        int strength = kind == 1 ? 32 : 34;
        int maxAlpha = kind == 1 ? 224 : 160;
        int radius = kind == 1 ? 21 : 17;
        int width = kind == 1 ? powderWidth : scrubWidth;
        int height = kind == 1 ? powderHeight : scrubHeight;
        int[] pixels = kind == 1 ? powderPixels : scrubPixels;
        int startX = 0;
        int endX = kind == 1 ? 42 : 35;
        int startY = 0;
        int endY = kind == 1 ? 42 : 35;
        int radiusSq = radius * radius;
        if (x < 0) {
            startX = 0 - x;
        }
        if (x + endX > width) {
            endX -= x + endX - width;
        }
        if (y < 0) {
            startY = 0 - y;
        }
        if (y + endY > height) {
            endY -= y + endY - height;
        }
        for (int row = startY; row < endY; row++) {
            for (int col = startX; col < endX; col++) {
                int dx = col - radius;
                int dy = row - radius;
                int distSq;
                if ((distSq = dx * dx + dy * dy) < radiusSq) {
                    int index = (y + row) * width + (x + col);
                    int pixel;
                    int newAlpha;
                    // The centre gains the full strength, falling to 0 at the rim. An alpha
                    // already above the cap is pulled down to it.
                    if ((newAlpha = ((pixel = pixels[index]) >>> 24) + strength * (radiusSq - distSq) / radiusSq) > maxAlpha) {
                        newAlpha = maxAlpha;
                    }
                    pixels[index] = pixel & 0xffffff | newAlpha << 24;
                }
            }
        }
    }

    private static void confirmChoice(boolean flag, int choice) {
        // This needs at least 4 items and a real choice. The setItemState call receives
        // chosenEvidenceSlot + 4, which equals dialogTarget. Event 272 is posted either way.
        if ((chosenEvidenceSlot = dialogTarget - 4) > -1 && choice != -1) {
            setItemState(chosenEvidenceSlot + 4, choice);
        }
        addEvent(272);
    }

    private static boolean itemMatches(int mode, int value, int offset) {
        if (mode == 1) {
            // The high byte of the second word picks the itemTable row, and column 13 of that row
            // must equal value. Mode 1 also needs bits 1 and 2 clear and bit 0x400 set in the flag
            // word.
            if (itemTable[itemEntries[offset + 1] >> 8][13] == value && (0xff & itemEntries[offset] & 2) != 2
                    && (0xff & itemEntries[offset] & 1) != 1 && (0xf00 & itemEntries[offset] & 0x400) == 1024) {
                return true;
            }
            return false;
        }
        if (mode == 2) {
            // Mode 2 accepts either bits 0x400 and 0x2 both set, or the mode-1 flags when value is
            // 2. Any other mode never matches.
            if (itemTable[itemEntries[offset + 1] >> 8][13] == value && (itemEntries[offset] & 0x402) == 1026
                    || itemTable[itemEntries[offset + 1] >> 8][13] == value && (0xff & itemEntries[offset] & 2) != 2
                    && (0xff & itemEntries[offset] & 1) != 1 && (0xf00 & itemEntries[offset] & 0x400) == 1024
                    && itemTable[itemEntries[offset + 1] >> 8][13] == 2) {
                return true;
            }
            return false;
        }
        return false;
    }

    private static int countMatchingItems(int mode, int value) {
        int count = 0;
        for (int i = 0; i < 82; i++) {
            // Records are 3 shorts long. The scan covers 82 of them, starting at offset 12 and
            // ending at 255, and reads up to index 256.
            if (itemMatches(mode, value, (i + 3 + 1) * 3)) {
                count++;
            }
        }
        return count;
    }

    private static boolean itemFieldEquals(int tile, int column, int value) {
        // Only the low byte of the even entry column * 2 is compared.
        if ((itemTable[tile][column << 1] & 0xff) == value) {
            return true;
        }
        return false;
    }

    private static void showItemDetails(int requestedSlot, int windowSlot) {
        selectionAnim = null;
        selectionAnimFrame = 0;
        itemListPos = -1;
        clearPageEntries(4);
        resetList(4);
        activeMenu = 4;
        setObjectFlags(statePages[windowSlot], windowRows(itemListKind), 2, 65535);
        if (itemCount > 0) {
            // The requested slot is clamped into range. When no item matches, only the emptied
            // window setup happens.
            itemListPos = clampValue(requestedSlot, 0, itemCount - 1);
            loadObjectBounds(statePages[windowSlot], 3);
            if (itemCount > 1) {
                // The subtraction binds before the shift, so the 11-pixel arrows sit at (height -
                // 11) / 2 inside the box.
                drawSlotIcons(boundsRect[0] + 3, boundsRect[1] + (boundsRect[3] - 11 >> 1), boundsRect[0] + boundsRect[2] - 6, boundsRect[1] + (boundsRect[3] - 11 >> 1), 3);
            }
            int itemIndex = itemListUnits[itemListPos];
            int defIndex = itemEntries[itemIndex * 3 + 1] >> 8;
            int windowId = statePages[windowSlot];
            if (itemListKind == 0) {
                setObjectField(1, windowId, 4, itemTable[defIndex][1]);
            } else if (itemListKind == 1) {
                addPageEntry(itemTable[defIndex][3], 64, 4, 4);
                addPageEntry(itemTable[defIndex][5], 64, 4, 4);
                addPageEntry(itemTable[defIndex][7], 64, 4, 4);
                // Items from 87 map to animations from 114, so group 1 items 87 to 90 use 114 to
                // 117.
                selectionAnim = createSequence(114 + (itemIndex - 87), 0, false, false, 0);
                selectionAnimFrame = 5;
                setObjectField(1, windowId, 4, itemTable[defIndex][1]);
            } else if (itemListKind == 2) {
                dialogTarget = itemListUnits[itemListPos];
                short frame;
                if ((frame = itemTable[defIndex][11]) != -1) {
                    // selectionAnim was cleared on entry, so the shared uiSprites[7] is tried
                    // first and animation 121 is loaded only if that slot is empty.
                    if (selectionAnim == null) {
                        selectionAnim = uiSprites[7];
                    }
                    if (selectionAnim == null) {
                        selectionAnim = createSequence(121, 0, false, false, 0);
                    }
                    selectionAnimFrame = frame;
                }
                setObjectField(1, windowId, 4, itemTable[defIndex][1]);
                setObjectField(1, windowId, 5, itemListPos + 1);
                setObjectField(1, windowId, 7, itemCount);
            }
            setObjectFlags(statePages[windowSlot], windowRows(itemListKind), 2, 65535);
            // Definition rows hold pairs, with the text of field f at index 2f + 1. A row of
            // length 20 lists fields 8 and 9 from indexes 17 and 19.
            int lastField = itemTable[defIndex].length / 2 - 1;
            for (int field = 8; field <= lastField; field++) {
                if (itemFieldEquals(defIndex, field, 1)) {
                    addPageEntry(itemTable[defIndex][(field << 1) + 1], 64, 4, 4);
                }
            }
            // A negative cursor means nothing is selected, so option 0 is used.
            moveSelection(menuSelections[activeMenu] < 0 ? 0 : menuSelections[activeMenu], false);
            if (itemListAction == 0) {
                setStatusRow(6);
                setObjectField(1, 8, 7, 4115);
            } else if (itemListAction == 2) {
                setStatusRow(6);
                setObjectField(1, 8, 7, 4117);
            } else if (itemListAction == 1) {
                // Soft key set 6 appears only when the definition's entry 13 evaluates above zero
                // for this action; otherwise set 5 appears.
                if (countMatchingItems(itemListAction, itemTable[itemEntries[itemListUnits[itemListPos] * 3 + 1] >> 8][13]) > 0) {
                    setStatusRow(6);
                } else {
                    setStatusRow(5);
                }
                setObjectField(1, 8, 7, 4114);
            } else if (itemListAction == 3) {
                setStatusRow(6);
                setObjectField(1, 8, 7, 4116);
            }
            addWindowFlags(statePages[windowSlot], 1);
            dirtyFlags |= 1;
        }
    }

    private static int windowRows(int mode) {
        if (mode == 0) {
            return 7;
        }
        return 10;
    }

    private static int[] filterItems(int flagMask, int category, int from, int to, boolean storeCount) {
        int found = 0;
        int[] result;
        // The array is sized to the full item count, not to the matches. Unused tail entries stay
        // 0, so callers must rely on itemCount or a matching count. If from or to exceeds the
        // item count, nothing is collected and the count is 0.
        if ((result = new int[itemEntries.length / 3]).length >= to && result.length >= from) {
            for (int item = from; item < to; item++) {
                int base = item * 3;
                if (flagMask == 0) {
                    if (locationJustEntered) {
                        // With flagMask 0, an item matches on flag bit 4 or 8. When locationJustEntered is
                        // set, its count must also be exactly 1.
                        if (((0xff & itemEntries[base] & 4) == 4 || (0xff & itemEntries[base] & 8) == 8) && itemEntries[base + 2] == 1) {
                            // Item indexes are narrowed to byte, so only items below 128 come
                            // through intact; the ranges used here end at 91.
                            result[found++] = (byte) item;
                        }
                    } else if ((0xff & itemEntries[base] & 4) == 4 || (0xff & itemEntries[base] & 8) == 8) {
                        result[found++] = (byte) item;
                    }
                } else if ((itemEntries[base] & flagMask) == flagMask) {
                    // A category of -1 matches any item; otherwise it must equal the definition's
                    // entry 9.
                    if (category == -1) {
                        result[found++] = (byte) item;
                    } else if (category == itemTable[itemEntries[base + 1] >> 8][9]) {
                        result[found++] = (byte) item;
                    }
                }
            }
        }
        if (storeCount) {
            itemCount = found;
        }
        return result;
    }

    private static int countFilteredItems(int flagMask, int category, int from, int to) {
        int count = 0;
        // This must keep the same filter rules as filterItems, because the count decides whether
        // filterItems' results are used.
        if (itemEntries.length / 3 >= to && itemEntries.length / 3 >= from) {
            for (int item = from; item < to; item++) {
                int base = item * 3;
                if (flagMask == 0) {
                    if (locationJustEntered) {
                        if (((0xff & itemEntries[base] & 4) == 4 || (0xff & itemEntries[base] & 8) == 8) && itemEntries[base + 2] == 1) {
                            count++;
                        }
                    } else if ((0xff & itemEntries[base] & 4) == 4 || (0xff & itemEntries[base] & 8) == 8) {
                        count++;
                    }
                } else if ((itemEntries[base] & flagMask) == flagMask) {
                    if (category == -1) {
                        count++;
                    } else if (category == itemTable[itemEntries[base + 1] >> 8][9]) {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    private static int countItems(int group, int flagMask, int category) {
        // The ranges are half-open: group 0 is item 2 only, group 1 is items 87 to 90, group 2 is
        // items 4 to 85. Any other group counts 0.
        if (group == 0) {
            return countFilteredItems(flagMask, category, 2, 3);
        }
        if (group == 1) {
            return countFilteredItems(flagMask, category, 87, 91);
        }
        if (group == 2) {
            return countFilteredItems(flagMask, category, 4, 86);
        }
        return 0;
    }

    private static void updateItemMenu(int windowSlot, int phase) {
        if (phase == 2) {
            if (slideState == 0) {
                setWindowOffset(statePages[windowSlot], 0, getWindowHeight(statePages[windowSlot]));
                slideState = 1;
                slideProgress = 0;
                dirtyFlags |= 1;
            } else if (slideState == 1) {
                slideProgress += frameDelta;
                int distance = getWindowHeight(statePages[windowSlot]);
                if (slideProgress > 100) {
                    slideProgress = 100;
                    slideState = 2;
                }
                // Multiplying before dividing keeps integer precision. With distance 80 and 25
                // percent the offset is 80 - 2000 / 100 = 60, and at 100 percent the window sits
                // at offset 0.
                int offset = distance - distance * slideProgress / 100;
                setWindowOffset(statePages[windowSlot], pageOffsets[statePages[windowSlot]][0], offset);
                dirtyFlags |= 1;
            }
            // This is an if, not an else-if, so input is handled in the same frame that the
            // slide-in reaches 100 percent.
            if (slideState == 2) {
                if (isKeyPressed(8256) && !menuDisabled) {
                    int previous = menuSelections[activeMenu];
                    int before;
                    // skip disabled options
                    do {
                        before = menuSelections[activeMenu];
                        selectNextItem(1);
                    } while (menuSelections[activeMenu] < menuItemCounts[activeMenu] && before != menuSelections[activeMenu] && menuItemStates[activeMenu][menuSelections[activeMenu]] == 16);
                    if (menuSelections[activeMenu] < menuItemCounts[activeMenu] && before != menuSelections[activeMenu]) {
                        dirtyFlags |= 1;
                    } else {
                        menuSelections[activeMenu] = previous;
                    }
                } else if (isKeyPressed(2064) && !menuDisabled) {
                    int previous = menuSelections[activeMenu];
                    int before;
                    do {
                        before = menuSelections[activeMenu];
                        selectPreviousItem(1);
                    } while (menuSelections[activeMenu] >= 0 && before != menuSelections[activeMenu] && menuItemStates[activeMenu][menuSelections[activeMenu]] == 16);
                    if (menuSelections[activeMenu] >= 0 && before != menuSelections[activeMenu]) {
                        dirtyFlags |= 1;
                    } else {
                        menuSelections[activeMenu] = previous;
                    }
                } else if (isKeyPressed(393248) && !menuDisabled) {
                    int option;
                    if ((option = findCommand(13)) != -1) {
                        // Shifts bind tighter than & and |, so this is 0xd0000 | ((option << 2) &
                        // 0xffff): the high half selects commandTable[13] and the low half is
                        // option * 4. Each option owns four shorts, and the call passes the third
                        // and fourth; option 1 gives 0xd0004, which reads [13][6] and [13][7].
                        int target = 0xd0000 | option << 2 & 0xffff;
                        handleCommand(commandTable[target >> 16][(target & 0xffff) + 2], commandTable[target >> 16][(target & 0xffff) + 3]);
                    }
                } else if (isKeyPressed(81920)) {
                    slideState = 3;
                }
            } else if (slideState == 3) {
                // The slide-out mirrors the slide-in. Reaching 0 percent moves to state 4, which
                // closes the screen on the next update.
                slideProgress -= frameDelta;
                int distance = getWindowHeight(statePages[windowSlot]);
                if (slideProgress < 0) {
                    slideProgress = 0;
                    slideState = 4;
                }
                int offset = distance - distance * slideProgress / 100;
                setWindowOffset(statePages[windowSlot], pageOffsets[statePages[windowSlot]][0], offset);
                dirtyFlags |= 1;
            } else if (slideState == 4) {
                popTop();
            }
            handleMenuKeys();
            // Timers advance only while state bits 0x200, 0x400 and 0x800 are all clear; otherwise
            // an event is sent instead.
            if ((cursorStateFlags[activeCursor] & 0x200) != 512 && (cursorStateFlags[activeCursor] & 0x400) != 1024 && (cursorStateFlags[activeCursor] & 0x800) != 2048) {
                advanceScripts(frameDelta);
                return;
            }
            setCursorFlags(16842801);
            return;
        }
        if (phase == 3) {
            // Phase 3 acts only when a redraw is pending.
            if ((dirtyFlags & 1) == 1) {
                markDirty(windowSlot);
                paintStateBelow(windowSlot, 1);
                activeMenu = 2;
                addEvent(20);
                paintWindow(statePages[windowSlot], 0, 0);
                return;
            }
        } else if (phase == 0) {
            resetMessage();
            // skip the three header ints of the script entry
            stateArgPos = stateArgStarts[stateTop];
            stateArgPos += 4;
            stateArgPos += 4;
            stateArgPos += 4;
            // The script argument is the single byte right after the header.
            itemListFromScript = stateArgs[stateArgPos];
            stateArgPos++;
            menuDisabled = false;
            if (isScriptRunning()) {
                setScriptWait(6, 0);
            }
            setStateWindow(2);
            slideState = 0;
            if (inMainMenu) {
                pauseMenuOpen = false;
                return;
            }
        } else if (phase == 1) {
            if (isScriptWaiting()) {
                addEvent(13);
            }
            clearPageEntries(2);
            resetList(2);
            savedItemMenuChoice = -1;
            candidateItems = null;
            bottomPanelShown = true;
            if (inMainMenu) {
                pauseMenuOpen = true;
                return;
            }
        } else {
            if (phase == 5) {
                // Option 0 is enabled only if group 0 has an item whose definition sets at least
                // one field from 8 up. candidateItems[0] is valid because the count is above zero.
                if (countItems(0, 0, -1) > 0) {
                    candidateItems = filterItems(0, -1, 2, 3, false);
                    int defIndex = itemEntries[candidateItems[0] * 3 + 1] >> 8;
                    int setFields = 0;
                    for (int field = itemTable[defIndex].length / 2 - 1; field >= 8; field--) {
                        if (itemFieldEquals(defIndex, field, 1)) {
                            setFields++;
                        }
                    }
                    if (setFields > 0) {
                        setCommandStatus(13, 0, 4);
                    } else {
                        setCommandStatus(13, 0, 16);
                    }
                } else {
                    setCommandStatus(13, 0, 16);
                }
                if (countItems(1, 0, -1) > 0) {
                    setCommandStatus(13, 1, 4);
                } else {
                    setCommandStatus(13, 1, 16);
                }
                if (countItems(2, 0, -1) > 0) {
                    setCommandStatus(13, 2, 4);
                } else {
                    setCommandStatus(13, 2, 16);
                }
                // The menu ignores navigation and selection when all three options are disabled;
                // the back key still works.
                menuDisabled = getCommandStatus(13, 0) == 16 && getCommandStatus(13, 1) == 16 && getCommandStatus(13, 2) == 16;
                activeMenu = 2;
                buildMenu(13, 2560, 2);
                if (!menuDisabled) {
                    // The cursor starts on the first enabled option, but a saved choice overrides
                    // it. Phase 1 resets savedItemMenuChoice to -1.
                    if (getCommandStatus(13, 0) == 4) {
                        menuSelections[activeMenu] = 0;
                    } else if (getCommandStatus(13, 1) == 4) {
                        menuSelections[activeMenu] = 1;
                    } else if (getCommandStatus(13, 2) == 4) {
                        menuSelections[activeMenu] = 2;
                    }
                }
                if (savedItemMenuChoice > -1) {
                    menuSelections[activeMenu] = savedItemMenuChoice;
                }
                bottomPanelShown = false;
                bottomPanelShown = true;
                disableTopMenus();
                enableSideMenus();
                setObjectField(1, 8, 7, 4618);
                if (interrogationActive) {
                    bottomPanelShown = true;
                    setObjectField(1, 8, 7, 4614);
                }
                if (currentLocation == 3) {
                    setLabelText(-1, 0);
                }
                // The shift applies to the whole sum, giving 8 fractional bits. With cameraCenterX 10,
                // width 40 and viewWidth 176: 10 - 20 + 88 = 78, passed as 19968. Using
                // viewHeight - (viewHeight >> 1) rounds odd heights up, so 207 gives 104.
                pushCursor(cameraCenterX[cameraIndex] - (cameraWidth[cameraIndex] >> 1) + (viewWidth >> 1) << 8, cameraCenterY[cameraIndex] - (cameraHeight[cameraIndex] >> 1) + (viewHeight - (viewHeight >> 1)) << 8,
                        cursorStateFlags[activeCursor], 0, sceneWidth, 12, 160, 0);
                setSelectedFlag(false);
                return;
            }
            if (phase == 4) {
                popCursor(false, true);
            }
        }
    }

    private static void openPopup(int animId, int variant, int type) {
        logoSprite = createSequence(animId, 0, true, false, 0);
        measureFrame(logoSprite, 0, 0);
        // This centres the current boundsRect size on the point (64, 80).
        addAnimation(logoSprite, 0, 64 - (boundsRect[2] >> 1), 80 - (boundsRect[3] >> 1), 0, 5, 3, false, false, -1, -1, 258, 0, 2);
        logoElapsedMs = 0L;
        loadStepCount = 0;
        logoPhase = (byte) type;
    }

    private static int pickReplyIndex() {
        short group = nodeTable[findRecordIndex(nodeTable, interrogationNodeId)][2];
        // missingTopicCount must be above zero or the modulo throws ArithmeticException. It is set by
        // buildInterrogationList, so that must have run for the same interrogationNodeId. The slot cycles with
        // paintCount over the last missingTopicCount entries of the group.
        int slot = nodeTable[group].length - 1 - paintCount % missingTopicCount;
        short child = nodeTable[group][slot];
        short nodeId = nodeTable[child][0];
        for (int index = 0; index < groupNineObjects.length; index++) {
            // attributes[1] is compared as a short. -1 means no roster entry has the chosen node id.
            if ((short) groupNineObjects[index].attributes[1] == nodeId) {
                return index;
            }
        }
        return -1;
    }

    private static void buildInterrogationList() {
        clearPageEntries(3);
        resetList(3);
        int count = 0;
        if (interrogationMode == 2) {
            short groupId = (short) interrogationTopics[listedTopics[topicChoice]].attributes[1];
            int group = findRecordIndex(nodeTable, groupId);
            // Slots 0 to 2 of a group node are header fields, so children start at slot 3. Walking
            // down adds lines in reverse slot order.
            for (int slot = nodeTable[group].length - 1; slot >= 3; slot--) {
                short child = nodeTable[group][slot];
                short nodeId;
                int questionIndex;
                if ((questionIndex = findQuestionIndex(nodeId = nodeTable[child][0])) >= 0) {
                    addPageEntry((short) interrogationQuestions[questionIndex].extras[0], 2560, 4, 3);
                    listedQuestions[count++] = nodeId;
                }
            }
            questionCount = count;
        } else {
            short group = nodeTable[findRecordIndex(nodeTable, interrogationNodeId)][2];
            int slot = nodeTable[group].length - 1;
            missingTopicCount = 0;
            short firstId;
            // Slot 3 is checked separately: if its node has no member, its id is kept in
            // missingNodeId. The loop below stops before slot 3.
            if (findTopicIndex(firstId = nodeTable[nodeTable[group][3]][0]) < 0) {
                missingNodeId = firstId;
            }
            topicCount = 0;
            for (; slot > 3; slot--) {
                short child = nodeTable[group][slot];
                int topicIndex;
                // topicCount counts every member found, but only members with attributes[6] bit 4 are
                // listed. Bit 2 picks style 2628 over 2624. presentedEvidence is not updated in this
                // branch.
                if ((topicIndex = findTopicIndex(nodeTable[child][0])) >= 0) {
                    topicCount++;
                    short flags;
                    if (((flags = (short) interrogationTopics[topicIndex].attributes[6]) & 4) != 0) {
                        int style;
                        if ((flags & 2) != 0) {
                            style = 2628;
                        } else {
                            style = 2624;
                        }
                        addPageEntry((short) interrogationTopics[topicIndex].extras[0], style, 4, 3);
                        listedTopics[count++] = (short) topicIndex;
                    }
                } else {
                    missingTopicCount++;
                }
            }
        }
        if (interrogationMode == 1 && !midletPaused) {
            redrawList();
            redrawMenu();
        }
    }

    private static boolean inputCooldownElapsed() {
        // Exactly 500 ms since the last input already counts as elapsed.
        if (System.currentTimeMillis() - inputCooldownStart >= 500L) {
            return true;
        }
        return false;
    }

    /**
     * Dispatches one screen event. Event 0 enters, 2 updates one frame, 3 draws, 5 resumes, 4
     * suspends and 1 leaves; any other value does nothing.
     */
    private static void updateInterrogation(int slot, int event) {
        if (event == 2) {
            updateCursor();
            updateHoverFocus();
            // Input is handled only when nothing else is in progress. A running flash or view
            // shake, script control, an active task or a queued task skips the whole state machine,
            // but scripts and frame still advance below.
            if (flashDuration < 0 && viewShakeElapsed < 0 && !scriptHasControl && !hasActiveTasks() && isTaskQueueEmpty()) {
                // The timer restarts only when entering mode 1 or 2 from a different mode, not on
                // every frame spent in them.
                if (interrogationMode != prevInterrogationMode && (interrogationMode == 1 || interrogationMode == 2)) {
                    inputCooldownStart = System.currentTimeMillis();
                }
                prevInterrogationMode = interrogationMode;
                // Clears any preview animation each frame; mode 2 starts it again for the
                // highlighted slot.
                setLabelText(-1, 0);
                switch (interrogationMode) {
                    case 1:
                        // With one topic or fewer there is nothing to choose, so the else path
                        // below goes straight to mode 2 with slot 0.
                        if (topicCount > 1) {
                            toggleObjectFlag(3, 0, true);
                            toggleObjectFlag(statePages[stateTop], 1, true);
                            setObjectField(1, 8, 7, 4100);
                            if (inputCooldownElapsed()) {
                                if (isKeyPressed(4352)) {
                                    selectNextItem(1);
                                    break;
                                }
                                if (isKeyPressed(1028)) {
                                    selectPreviousItem(1);
                                    break;
                                }
                                if (isKeyPressed(262176)) {
                                    toggleObjectFlag(3, 0, false);
                                    toggleObjectFlag(3, 1, false);
                                    setAnimationFlag(animationIds[20], false);
                                    setAnimationFlag(animationIds[21], false);
                                    // The highlighted entry of the current page becomes the slot
                                    // used by modes 2 to 4.
                                    topicChoice = menuSelections[activeMenu];
                                    interrogationMode = 2;
                                    buildInterrogationList();
                                    // Each mode change re-runs the timeline check with -1
                                    // arguments.
                                    checkConditions(triggerConditions, -1L, -1);
                                    break;
                                }
                                // Modes 9, 10 and 11 and a negative missingNodeId suppress this
                                // selection.
                                if (isKeyPressed(65536) && currentLocation != 9 && currentLocation != 10 && currentLocation != 11 && missingNodeId >= 0) {
                                    startScript(missingNodeId);
                                }
                            }
                            break;
                        }
                        toggleObjectFlag(3, 0, false);
                        toggleObjectFlag(3, 1, false);
                        setAnimationFlag(animationIds[20], false);
                        setAnimationFlag(animationIds[21], false);
                        topicChoice = 0;
                        interrogationMode = 2;
                        buildInterrogationList();
                        checkConditions(triggerConditions, -1L, -1);
                        break;
                    case 2:
                        {
                            // With at most one question, selection is skipped: questionChoice is
                            // forced to 0 and mode 3 begins at once.
                            if (questionCount <= 1) {
                                toggleObjectFlag(3, 0, false);
                                setAnimationFlag(animationIds[20], false);
                                setAnimationFlag(animationIds[21], false);
                                questionChoice = 0;
                                // Column 3 of the matching row is itself a row index into
                                // nodeTable, and column 0 of that second row is the script to
                                // start. Only values above 0 are started.
                                short scriptRow = nodeTable[findRecordIndex(nodeTable, listedQuestions[questionChoice])][3];
                                short scriptId;
                                if ((scriptId = nodeTable[scriptRow][0]) > 0) {
                                    startScript(scriptId);
                                }
                                interrogationMode = 3;
                                checkConditions(triggerConditions, -1L, -1);
                                break;
                            }
                            toggleObjectFlag(3, 0, true);
                            toggleObjectFlag(statePages[stateTop], 1, true);
                            setObjectField(1, 8, 7, 4100);
                            Sprite2 topic = interrogationTopics[listedTopics[topicChoice]];
                            setLabelText(topic.extras[0], 0);
                            if (inputCooldownElapsed()) {
                                if (isKeyPressed(4352)) {
                                    selectNextItem(1);
                                    break;
                                }
                                if (isKeyPressed(1028)) {
                                    selectPreviousItem(1);
                                    break;
                                }
                                if (isKeyPressed(262176)) {
                                    toggleObjectFlag(3, 0, false);
                                    setAnimationFlag(animationIds[20], false);
                                    setAnimationFlag(animationIds[21], false);
                                    setLabelText(-1, 0);
                                    questionChoice = menuSelections[activeMenu];
                                    short scriptRow = nodeTable[findRecordIndex(nodeTable, listedQuestions[questionChoice])][3];
                                    short scriptId;
                                    if ((scriptId = nodeTable[scriptRow][0]) > 0) {
                                        startScript(scriptId);
                                    }
                                    interrogationMode = 3;
                                    checkConditions(triggerConditions, -1L, -1);
                                    break;
                                }
                                // Backing out returns to mode 1 and rebuilds its list.
                                if (isKeyPressed(65536)) {
                                    interrogationMode = 1;
                                    buildInterrogationList();
                                }
                            }
                            break;
                        }
                    case 3:
                        {
                            Sprite2 question = interrogationQuestions[findQuestionIndex(listedQuestions[questionChoice])];
                            // extras[1] equal to 1 marks the last step; only then can mode 4 be
                            // reached.
                            boolean isLast = question.extras[1] == 1;
                            if (questionCount > 1) {
                                // Counters change only for actors whose attribute 6 has bit 2
                                // clear, and only when there was a real choice (topicCount > 1).
                                if (((short) interrogationTopics[listedTopics[topicChoice]].attributes[6] & 2) == 0) {
                                    incrementCounters(isLast);
                                }
                            }
                            if (isLast) {
                                int questionRow = findRecordIndex(nodeTable, listedQuestions[questionChoice]);
                                // A row longer than four entries (length - 1 > 3) starts the
                                // script named through column 4 and stays in mode 3. A shorter row
                                // moves on to mode 4.
                                if (nodeTable[questionRow].length - 1 > 3) {
                                    short scriptRow = nodeTable[questionRow][4];
                                    startScript(nodeTable[scriptRow][0]);
                                } else {
                                    interrogationMode = 4;
                                }
                            } else {
                                int replyIndex = pickReplyIndex();
                                int replyId = groupNineObjects[replyIndex].extras[0];
                                if (interrogationRow >= 0) {
                                    // flags is 16 when the reply's extras[2] is 0, otherwise 0.
                                    // The same rule is used in mode 4.
                                    int flags = groupNineObjects[replyIndex].extras[2] == 0 ? 16 : 0;
                                    startDialogue(replyId, flags, interrogationRow, question.extras[2], 0, 0);
                                }
                                // Returns to whichever selection mode applies: 2 when several
                                // questions exist, 1 otherwise.
                                interrogationMode = questionCount > 1 ? 2 : 1;
                            }
                            checkConditions(triggerConditions, -1L, -1);
                            break;
                        }
                    case 4:
                        {
                            int evidence = presentedEvidence;
                            short topicIndex = listedTopics[topicChoice];
                            short topicNodeId = (short) interrogationTopics[topicIndex].attributes[1];
                            int topicRow = findRecordIndex(nodeTable, topicNodeId);
                            int lastColumn;
                            int matched;
                            // Rows with at least four entries use their last entry as the item
                            // row. Shorter rows never match, so mode 4 falls back to mode 3.
                            if ((lastColumn = nodeTable[topicRow].length - 1) >= 3) {
                                short itemId = nodeTable[topicRow][lastColumn];
                                short itemKey = nodeTable[itemId][0];
                                int triggerIndex = 0;
                                int found;
                                while (true) {
                                    // Linear search for the trigger object whose attribute 1 equals
                                    // the key; -1 when none matches.
                                    if (triggerIndex >= triggerObjects.length) {
                                        found = -1;
                                        break;
                                    }
                                    if ((short) triggerObjects[triggerIndex].attributes[1] == itemKey) {
                                        found = triggerIndex;
                                        break;
                                    }
                                    triggerIndex++;
                                }
                                if (found >= 0) {
                                    // A found trigger matches only if presentedEvidence equals its
                                    // extras[0]. A missing trigger counts as matched.
                                    matched = evidence == triggerObjects[found].extras[0] ? 1 : 0;
                                } else {
                                    matched = 1;
                                }
                            } else {
                                matched = 0;
                            }
                            // Statistics are kept only when a direction was entered and attribute
                            // 6 bit 2 is clear. caseStats[21] counts attempts and
                            // caseStats[20] counts successes.
                            if (presentedEvidence != -1) {
                                if (((short) interrogationTopics[listedTopics[topicChoice]].attributes[6] & 2) == 0) {
                                    if (matched != 0) {
                                        caseStats[20]++;
                                    }
                                    caseStats[21]++;
                                }
                            }
                            if (matched != 0) {
                                // On success the slot is marked with state 6 and remembered as
                                // solvedTopic before returning to mode 1.
                                setSlotState(loadedLocation, interrogationTopics[listedTopics[topicChoice]].slot, 6, -1, true);
                                solvedTopic = listedTopics[topicChoice];
                                short solvedNodeId = (short) interrogationTopics[listedTopics[topicChoice]].attributes[1];
                                int solvedRow = findRecordIndex(nodeTable, solvedNodeId);
                                // Same length test as in mode 3 (length - 1 >= 4), so column 4
                                // exists before it is read.
                                if (nodeTable[solvedRow].length - 1 >= 4) {
                                    short scriptRow = nodeTable[solvedRow][4];
                                    startScript(nodeTable[scriptRow][0]);
                                }
                                interrogationMode = 1;
                                buildInterrogationList();
                                presentedEvidence = -1;
                            } else {
                                int replyIndex = pickReplyIndex();
                                int replyId = groupNineObjects[replyIndex].extras[1];
                                if (interrogationRow >= 0) {
                                    startDialogue(replyId, groupNineObjects[replyIndex].extras[2] == 0 ? 16 : 0, interrogationRow, 0, 0, 0);
                                }
                                interrogationMode = 3;
                                // presentedEvidence is reset on both paths, so each attempt needs a new
                                // input.
                                presentedEvidence = -1;
                            }
                            checkConditions(triggerConditions, -1L, -1);
                            break;
                        }
                    case 5:
                        toggleObjectFlag(3, 0, false);
                        setAnimationFlag(animationIds[20], false);
                        setAnimationFlag(animationIds[21], false);
                        break;
                    default:
                        break;
                }
            }
            advanceScripts(frameDelta);
            handleMenuKeys();
            return;
        }
        if (event == 3) {
            // Modes 1 and 2 draw from page 3; every other mode uses page 0.
            if (interrogationMode != 1 && interrogationMode != 2) {
                activeMenu = 0;
            } else {
                activeMenu = 3;
            }
            paintStateBelow(slot, 1);
            int variant = 0;
            if (interrogationMode == 2) {
                variant = findUnitById(listedQuestions[menuSelections[activeMenu]]).extras[2];
            }
            // The level sprite is drawn only for levels whose action id is 3 and only when a base
            // offset was loaded.
            if (statePages[stateTop] == 3) {
                int frame = interrogationMode == 2 ? variant : 0;
                if (interrogationRow >= 0) {
                    setClipMode(drawGraphics, 0);
                    int side;
                    // side 0 mirrors the offset from x = 128. For example, an offset of 20 gives x
                    // 108 on side 0 and x 20 otherwise.
                    int drawX = (side = groupNineObjects[0].extras[2]) == 0 ? 128 - getLevelOffset(interrogationRow, frame) : 0 + getLevelOffset(interrogationRow, frame);
                    int drawY = viewY + viewHeight - getLevelValue(interrogationRow, frame) + 1;
                    // The animation is created once, on the first draw after entering (interrogationAnim
                    // is -1). Later frames only move it, and change its frame only when that
                    // differs.
                    if (interrogationAnim < 0) {
                        interrogationAnim = addAnimation(interrogationImage, 0, drawX, drawY, frame, 5, 3, false, false, -1, -1, 0, side == 0 ? 0 : 1, 4);
                    } else {
                        setPosition(interrogationAnim, drawX, drawY);
                        if (getAnimSequence(interrogationAnim) != frame) {
                            setAnimSequence(interrogationAnim, frame, 0);
                        }
                    }
                    setAnimTarget(interrogationAnim, 0, -1);
                }
            }
            addWindowFlags(3, 1);
            paintWindow(statePages[slot], 0, 0);
            addEvent(20);
            return;
        }
        if (event == 0) {
            clearPageEntries(3);
            resetList(3);
            setStateWindow(3);
            setAnimationFlag(animationIds[20], false);
            setAnimationFlag(animationIds[21], false);
            toggleObjectFlag(statePages[stateTop], 1, false);
            // Each level's data starts with two big-endian ints, interrogationRow then interrogationNodeId.
            // stateArgPos ends 8 bytes past the level's offset.
            stateArgPos = stateArgStarts[stateTop];
            interrogationRow = readIntBE(stateArgs, stateArgPos);
            stateArgPos += 4;
            interrogationNodeId = readIntBE(stateArgs, stateArgPos);
            stateArgPos += 4;
            interrogationMode = 1;
            presentedEvidence = -1;
            topicChoice = -1;
            missingNodeId = -1;
            // The image is loaded once and kept until event 1 releases it. A negative interrogationRow
            // means no image and no drawn sprite.
            if (interrogationImage == null && interrogationRow >= 0) {
                // Column 3 + 2 * entry 0; for example, entry 0 equal to 2 picks column 7.
                interrogationImage = getCachedImage(characterRecords[interrogationRow][3 + (characterRecords[interrogationRow][0] << 1)]);
                // -1 makes the next draw create the animation.
                interrogationAnim = -1;
            }
            interrogationActive = true;
            saveCharacterObjects(interrogationRow, savedObjectStates);
            return;
        }
        if (event == 1) {
            if (savedObjectStates != null) {
                for (int index = 0; index < savedObjectStates.length; index++) {
                    // Every save entry is set to 6 before the links are released.
                    savedObjectStates[index] = 6;
                }
            }
            restoreCharacterObjects(interrogationRow, savedObjectStates);
            releaseImage(interrogationImage);
            interrogationMode = 0;
            // -1 marks these as unset; the draw path checks interrogationRow >= 0 and interrogationAnim < 0.
            interrogationRow = -1;
            interrogationNodeId = -1;
            presentedEvidence = -1;
            topicChoice = -1;
            interrogationImage = null;
            // Progress is written to the record store only when the loaded location is the
            // current one.
            if (loadedLocation == currentLocation) {
                writeSectionsForMode();
                saveRecordStore();
            }
            hudWindowShown = true;
            bottomPanelShown = true;
            interrogationActive = false;
            slideBarsOut(1);
            cutscene = false;
            return;
        }
        if (event == 5) {
            saveCharacterObjects(interrogationRow, savedObjectStates);
            hudWindowShown = true;
            bottomPanelShown = true;
            setAnimationFlag(animationIds[20], false);
            setAnimationFlag(animationIds[21], false);
            toggleObjectFlag(statePages[stateTop], 1, false);
            updateItemCounts(currentLocation);
            updateCaseCounts();
            int menuValue;
            // Mode 1 always passes 0 as the menu value.
            if (currentLocation != 1) {
                menuValue = locationObject.extras[8];
            } else {
                menuValue = 0;
            }
            configureMenu(4100, 5, menuValue, locationObject.extras[9]);
            if (!midletPaused && (interrogationMode == 1 || interrogationMode == 5)) {
                buildInterrogationList();
            }
            focusIndex = -1;
            // Positions are scaled by 256, that is 8 fractional bits. For example, 10 becomes
            // 2560.
            int startX = locationObject.extras[4] << 8;
            int startY = locationObject.extras[5] << 8;
            pushCursor(startX, startY, locationObject.extras[6], 0, sceneWidth, 0, sceneHeight + viewY, 0);
            // 983040 is 0xF0000, which clears bits 16 to 19. Bit 18 (262144) is then set again on
            // its own.
            clearCursorFlags(983040);
            addCursorFlags(262144);
            setSelectedFlag(false);
            return;
        }
        if (event == 4) {
            setAnimationFlag(animationIds[20], false);
            setAnimationFlag(animationIds[21], false);
            toggleObjectFlag(statePages[stateTop], 1, false);
            toggleObjectFlag(3, 0, false);
            popCursor(false, true);
            // The handle is released only if an animation was created; it takes the value release
            // returns.
            if (interrogationAnim >= 0) {
                interrogationAnim = release(interrogationAnim);
            }
        }
    }

    // Appends an event type and its argument to the event queue.
    private static void pushEvent(int type, int arg) {
        // No bounds check: once loadStepCount reaches the array length, the next push throws
        // ArrayIndexOutOfBoundsException. The type is narrowed to a byte, so types above 127 wrap
        // negative. All types shown stay within 0 to 50.
        eventTypes[loadStepCount] = (byte) type;
        eventArgs[loadStepCount] = arg;
        loadStepCount++;
    }

    // Removes the first queued event of type 15, shifting the later ones down.
    private static void removeMarkerEvent(int unused) {
        // Only the first type-15 event is removed and the order of the rest is kept. If none is
        // queued, nothing changes.
        for (int index = 0; index < loadStepCount; index++) {
            if (eventTypes[index] == 15) {
                for (int next = index + 1; next < loadStepCount; next++) {
                    eventTypes[next - 1] = eventTypes[next];
                    eventArgs[next - 1] = eventArgs[next];
                }
                loadStepCount--;
                return;
            }
        }
    }

    /**
     * Shared tail queued after the start events. The order of the pushes is the order the events
     * are queued.
     */
    private static void queueCommonEvents() {
        pushEvent(21, -1);
        pushEvent(49, -1);
        pushEvent(38, -1);
        pushEvent(39, -1);
        pushEvent(36, -1);
        pushEvent(48, -1);
    }

    /**
     * Queues the fixed start sequence and clears loadScreenKind; buildStageEvents sets it to 1
     * instead.
     */
    private static void buildStartEvents() {
        pushEvent(20, -1);
        pushEvent(7, -1);
        pushEvent(41, 1);
        pushEvent(41, 2);
        pushEvent(41, 4);
        pushEvent(2, 7);
        pushEvent(3, -1);
        pushEvent(0, -1);
        pushEvent(8, -1);
        queueCommonEvents();
        pushEvent(12, -1);
        pushEvent(13, -1);
        pushEvent(11, -1);
        // Block 95 holds the ids queued as type-5 events, one per entry, in file order.
        byte[] data = readBlock(95);
        short[] ids = readShortArray(new DataInputStream(new ByteArrayInputStream(data)), 1);
        for (int index = 0; index < ids.length; index++) {
            // Index in the high half, id in the low half.
            pushEvent(5, index << 16 | ids[index] & 0xffff);
        }
        pushEvent(46, 7);
        pushEvent(4, -1);
        pushEvent(1, -1);
        pushEvent(47, -1);
        pushEvent(6, -1);
        pushEvent(45, -1);
        loadScreenKind = 0;
    }

    private static void buildStageEvents(int stage, boolean unused) {
        // Each stage owns 12 shorts in locationRecords. Stage 2, for example, reads entries 27 to 30,
        // 31, 32 and 34.
        int base = stage * 12;
        short commonArg = locationRecords[base + 3];
        short headArg = locationRecords[base + 5];
        short tailArg = locationRecords[base + 6];
        short closingArg = locationRecords[base + 4];
        objectCount = locationRecords[base + 10];
        // Event 40 is queued only when previousLocation is not below 0.
        if (previousLocation > -1) {
            pushEvent(40, -1);
        }
        pushEvent(49, -1);
        pushEvent(2, 33);
        pushEvent(34, 0);
        pushEvent(22, headArg);
        pushEvent(23, commonArg);
        pushEvent(24, commonArg);
        pushEvent(25, commonArg);
        pushEvent(26, commonArg);
        pushEvent(27, commonArg);
        pushEvent(28, commonArg);
        pushEvent(29, commonArg);
        pushEvent(30, commonArg);
        pushEvent(31, commonArg);
        pushEvent(32, commonArg);
        pushEvent(33, commonArg);
        // One type-18 event per rank from 0 to objectCount - 1. An objectCount of 0 or less queues none.
        for (int index = 0; index < objectCount; index++) {
            pushEvent(18, index);
        }
        pushEvent(35, tailArg);
        pushEvent(19, -1);
        pushEvent(37, closingArg);
        pushEvent(46, 33);
        // Only the upper byte is passed. The arithmetic shift keeps the sign, so for example
        // 0x0305 gives 3.
        pushEvent(43, locationRecords[base + 7] >> 8);
        // This is the marker that removeMarkerEvent takes out of the queue.
        pushEvent(15, -1);
        pushEvent(34, 0);
        pushEvent(16, -1);
        pushEvent(17, -1);
        pushEvent(50, -1);
        pushEvent(10, -1);
        loadScreenKind = 1;
    }

    private static void releaseClip(int index) {
        // The slot is cleared whether or not it held a clip, so a second call only clears it
        // again.
        if (onDemandSprites[index] != null) {
            onDemandSprites[index].dispose();
        }
        onDemandSprites[index] = null;
    }

    // Phase 0 enters, 1 leaves, 2 runs the next queued loading step, 3 draws the loading screen.
    private static void runPhase(int screen, int phase) {
        // The whole step is skipped while a fade runs, so the queue only moves on once the fade
        // ends. loadStepsDone is advanced only at the bottom of this branch, so a case that returns early
        // is run again on the next call.
        if (phase == 2) {
            if (isMessageActive()) {
                return;
            }
            short type = eventTypes[loadStepsDone];
            int arg = eventArgs[loadStepsDone];
            switch (type) {
            case 0:
                if (backBuffer == null) {
                    // The back buffer is created once at 144 by 120 and reused on later loads.
                    backBuffer = Image.createImage(144, 120);
                    backBufferWidth = 144;
                    backBufferHeight = 120;
                }
                if (backGraphics == null) {
                    backGraphics = backBuffer.getGraphics();
                }
                break;
            case 1:
                animationIds[22] = makeLabelIcon(3);
                animationIds[23] = makeLabelIcon(1);
                animationIds[18] = makeLabelIcon(14);
                animationIds[19] = makeLabelIcon(15);
                animationIds[20] = makeLabelIcon(16);
                animationIds[21] = makeLabelIcon(17);
                animationIds[16] = makeLabelIcon(2);
                animationIds[17] = makeLabelIcon(0);
                animationIds[13] = makeLabelIcon(8);
                animationIds[12] = makeLabelIcon(7);
                animationIds[15] = makeLabelIcon(21);
                animationIds[14] = makeLabelIcon(20);
                cursorMarkers = new short[5][6];
                boundMinX = new int[5];
                boundMaxX = new int[5];
                boundMinY = new int[5];
                boundMaxY = new int[5];
                cursorPixelX = new int[5];
                cursorPixelY = new int[5];
                cursorAnimIds = new int[5];
                cursorStateFlags = new int[5];

                // Every grid cell starts at -1, and activeCursor starts at -1 as well.
                for (int row = 0; row < 5; ++row) {
                    for (int col = 0; col < 6; ++col) {
                        cursorMarkers[row][col] = -1;
                    }

                    cursorStateFlags[row] = 0;
                }

                activeCursor = -1;
                break;
            case 2:
                loadBank(arg);
                break;
            case 3:
                initFonts();
                break;
            case 4:
                hotspotFilter = 1;
                customClip[0] = 0;
                customClip[1] = 12;
                customClip[2] = 128;
                customClip[3] = 108;
                visibleObjectMask = (gameFlags & 8) == 8 ? 19 : 3;
                break;
            case 5:
                // arg packs the slot in its high 16 bits and the resource in its low 16. For
                // example, 0x00030005 puts resource 5 in slot 3.
                uiSprites[arg >> 16] = createSequence(arg & 0xffff, -1, true, false, 0);
                break;
            case 6:
                SoundManager.reset();
                loadBank(8);
                SoundManager.getStream(71);
                SoundManager.getStream(72);
                SoundManager.getStream(73);
                SoundManager.getStream(74);
                SoundManager.getStream(75);
                SoundManager.getStream(76);
                SoundManager.getStream(77);
                SoundManager.getStream(78);
                SoundManager.getStream(79);
                SoundManager.getStream(80);
                SoundManager.getStream(81);
                SoundManager.getStream(82);
                SoundManager.getStream(83);
                SoundManager.getStream(84);
                SoundManager.getStream(85);
                SoundManager.getStream(86);
                SoundManager.getStream(87);
                SoundManager.getStream(88);
                SoundManager.getStream(89);
                SoundManager.getStream(90);
                // Bank 8 is only needed while the sounds are prepared, so its cache entry is
                // dropped straight after.
                bankCache[8] = null;
                break;
            case 7:
                allocChunkCache();
                break;
            case 8: {
                byte[] block = readBlock(36);
                DataInputStream stream;
                // The tables are read back to back from one stream, so this order must match the
                // block layout exactly.
                pageSoftKeys = readShortTable(stream = new DataInputStream(new ByteArrayInputStream(block)), 3);
                pageElements = readShortTable(stream, 8);
                boxTemplates = readShortArray(stream, 14);
                commandTable = readShortTable(stream, 4);
                softKeys = readShortArray(stream, 3);
                blinkingMenuItems = new boolean[2];
                break;
            }
            case 9: {
                // Same packing as step 5: the slot is in the high half and the resource in the low
                // half. A slot that is already filled is kept.
                int slot = arg >> 16;
                int resource = arg & 0xffff;
                if (onDemandSprites[slot] == null) {
                    onDemandSprites[slot] = createSequence(resource, 0, true, false, 0);
                }
                break;
            }
            // Every path through this step returns before loadStepsDone is advanced, so the queue stays
            // here and repeats the step until another state takes over.
            case 10:
                if (awaitingLoadConfirm) {
                    if (isKeyPressed(262176)) {
                        popTop();
                    }

                    return;
                }

                if (statePages[screen] == 12) {
                    toggleObjectFlag(12, 10, true);
                    toggleObjectFlag(12, 9, true);
                    toggleObjectFlag(12, 11, false);
                    awaitingLoadConfirm = true;
                    frameLimited = true;
                    return;
                }

                popTop();
                return;
            case 11:
                // Step 13 has just loaded the save; sections 1..9 (flags, location, scores) are read
                // back so the main menu's continue row and the new-game question see it.
                readAllSections();
                break;
            case 12: {
                byte[] block = readBlock(42);
                DataInputStream stream;
                saveSectionSizes = readShortArray(stream = new DataInputStream(new ByteArrayInputStream(block)), 1);
                int total = 0;

                for (int i = 0; i < locationObjectCounts.length; ++i) {
                    total += locationObjectCounts[i];
                    // This step relies on locationObjectCounts and finishedScripts from step 21, so step 21
                    // must run first. Entries from index 11 onward take each group's item count
                    // plus its collision byte length.
                    saveSectionSizes[i + 11] = (short) (locationObjectCounts[i] + finishedScripts[i].length);
                }

                // Both arrays get one slot per item across all groups. Every slot starts at -1 and
                // true.
                objectStates = new int[total];
                objectStateSaved = new boolean[total];

                for (int i = 0; i < total; ++i) {
                    objectStates[i] = -1;
                    objectStateSaved[i] = true;
                }

                computeLayerOrder();
                break;
            }
            case 13:
                loadRecordStore();
                break;
            case 14:
                clearSaveData();
                saveRecordStore();
                break;
            case 15:
                // Bit 0 is cleared before the sections are written, so the saved data never has it
                // set.
                gameFlags &= ~1;
                writeAllSections();
                saveRecordStore();
                break;
            case 16:
                initObjects();
                writeSection(2);
                readSectionsForMode();
                writeSectionsForMode();
                buildIndexList();
                break;
            case 17:
                if (locationObject.extras[12] != -1) {
                    SoundManager.getStream(locationObject.extras[12]);
                    musicRestartPending = true;
                }
                break;
            case 18: {
                Sprite2 sprite = objects[arg];
                if (spriteSetSheets == null) {
                    // The array is sized from spriteSetCount only on first use. spriteSetCount is then set to
                    // 0 at the end of this step.
                    spriteSetSheets = new Sprite[spriteSetCount];
                }

                if (sprite.hasSpriteSet()) {
                    Sprite sheet = spriteSetSheets[sprite.slot];
                    // The lookup goes through objectDefOffsets and then objectDefData, so step 20 must
                    // have loaded both.
                    int resource = objectDefData[objectDefOffsets[(short) sprite.attributes[0]]];
                    if (objects[arg].hasSpriteSet() && sheet == null) {
                        (sheet = createSequence(resource, -1, true, false, 0)).setPalette(0);
                    }

                    spriteSetSheets[sprite.slot] = sheet;
                }

                spriteSetCount = 0;
                usedSpriteSets = null;
                break;
            }
            case 19:
                collectUsedTiles();
                buildMainLayer();
                break;
            case 20: {
                byte[] block = readBlock(43);
                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(block));

                // A failed read is swallowed and leaves the field with its previous value. Later
                // reads in the same try block are skipped.
                try {
                    objectDefData = readIntArray(stream, 1);
                    objectDefOffsets = readIntArray(stream, 1);
                    commandArgSizes = readByteArray(stream, 1);
                } catch (Exception ex) {
                }

                byte[] paletteBlock = readBlock(70);
                DataInputStream paletteStream = new DataInputStream(new ByteArrayInputStream(paletteBlock));

                try {
                    sineTable = readShortArray(paletteStream, 1);
                } catch (Exception ex) {
                }
                break;
            }
            case 21: {
                byte[] block = readBlock(37);
                DataInputStream stream;
                locationRecords = readShortArray(stream = new DataInputStream(new ByteArrayInputStream(block)), 12);
                locationItemIds = readShortTable(stream, 1);
                stageCellRefs = readShortTable(stream, 1);
                int count;
                // locationRecords holds rows of 12 shorts. Column 10 is the group's item count and
                // column 11 its collision byte length. For example, 36 shorts give 3 rows, and row
                // 1 reads indices 22 and 23.
                locationObjectCounts = new int[count = locationRecords.length / 12];
                finishedScripts = new byte[count][];

                for (int i = 0; i < count; i++) {
                    int base = i * 12;
                    locationObjectCounts[i] = locationRecords[base + 10];
                    finishedScripts[i] = new byte[locationRecords[base + 11]];
                }
                break;
            }
            case 22:
                loadLookupTables(arg);
                break;
            case 23:
                loadObjects(arg, 23);
                break;
            case 24:
                loadObjects(arg, 24);
                break;
            case 25:
                loadObjects(arg, 25);
                break;
            case 26:
                loadObjects(arg, 26);
                break;
            case 27:
                loadObjects(arg, 27);
                break;
            case 28:
                loadObjects(arg, 28);
                break;
            case 29:
                loadObjects(arg, 29);
                break;
            case 30:
                loadObjects(arg, 30);
                break;
            case 31:
                loadObjects(arg, 31);
                break;
            case 32:
                loadObjects(arg, 32);
                break;
            case 33:
                compactSpriteSets();
                break;
            case 35:
                loadLevelLayouts(arg);
                break;
            case 36: {
                byte[] block = readBlock(40);
                DataInputStream stream;
                helpLists = readShortTable(stream = new DataInputStream(new ByteArrayInputStream(block)), 4);
                resetCursorPos();
                break;
            }
            case 37:
                loadScripts(arg);
                loadedLocation = currentLocation;
                break;
            case 38: {
                byte[] block = readBlock(38);
                DataInputStream stream;
                itemTable = readShortTable(stream = new DataInputStream(new ByteArrayInputStream(block)), 2);
                itemEntries = readShortArray(stream, 3);
                readShortTable(stream, 1);
                break;
            }
            case 39: {
                byte[] block = readBlock(39);
                DataInputStream stream;
                toolEntries = readShortArray(stream = new DataInputStream(new ByteArrayInputStream(block)), 6);
                resetCursorPos();
                break;
            }
            case 40:
                if (loadScreenKind != 4) {
                    setStateWindow(12);
                    // characterRecords[0][0] holds a count n, and the two values used start at 1 +
                    // 2n. For example, with n = 2 and a row length of 30, there are (30 - 26) / 2
                    // = 2 pairs after the header. With paintCount 5 the offset is 22 + (5 % 2 <<
                    // 1) = 24, so field 7 reads index 29 and loadingTipFrame reads index 28.
                    setObjectField(1, 12, 5, characterRecords[0][1 + (characterRecords[0][0] << 1)]);
                    setObjectField(1, 12, 6, characterRecords[0][2 + (characterRecords[0][0] << 1)]);
                    setObjectField(1, 12, 3, 0);
                    int offset = 22 + (paintCount
                            % ((characterRecords[0].length - (22 + (characterRecords[0][0] << 1))) / 2) << 1);
                    setObjectField(1, 12, 7, characterRecords[0][offset + 1 + (characterRecords[0][0] << 1)]);
                    loadingTipFrame = characterRecords[0][offset + (characterRecords[0][0] << 1)];
                    if (currentLocation != -1) {
                        // With a mode selected, field 8 takes column 2 of that mode's 12-short row
                        // in locationRecords. Without one it gets -1.
                        setObjectField(1, 12, 8, locationRecords[currentLocation * 12 + 2]);
                    } else {
                        setObjectField(1, 12, 8, -1);
                    }
                }

                showMessage(0, 2000, true);
                break;
            case 41:
                unpackBank(arg, -1);
                break;
            case 43:
                if (arg != -1) {
                    unpackBank(0, arg);
                }
                break;
            case 45:
                enterState(24, false);
                return;
            case 46:
                bankCache[arg] = null;
                break;
            case 47:
                unpackBank(6, -1);
                break;
            case 48: {
                byte[] block = readBlock(41);
                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(block));

                try {
                    characterRecords = readShortTable(stream, 1);
                } catch (Exception ex) {
                }
                break;
            }
            case 49:
                SoundManager.stopAll();
                break;
            case 50:
                checkConditions(triggerConditions, -1L, -1);
                break;
            default:
                break;
            }

            ++loadStepsDone;
            return;
        }
        if (phase == 3) {
            if (!isMessageActive()) {
                if (statePages[screen] != -1) {
                    paintWindow(statePages[screen], 0, 0);
                    // loadStepCount must be at least 2 here, or the division by zero throws. For
                    // example, with loadStepCount = 11 and loadStepsDone = 5, progress is 5 * 96 / 10 = 48,
                    // so the bar runs from x 40 to 88, centred inside the 96 pixel outline that
                    // starts at x 16.
                    int progress = loadStepsDone * 96 / (loadStepCount - 1);
                    screenGraphics.setClip(0, 0, 128, 160);
                    screenGraphics.setColor(-38400);
                    screenGraphics.fillRect(64 - (progress >> 1), 133, progress, 3);
                    screenGraphics.setColor(-2236963);
                    screenGraphics.drawRect(16, 133, 96, 3);
                    return;
                }

                if (loadScreenKind == 0) {
                    screenGraphics.setColor(0);
                    screenGraphics.setClip(0, 0, 128, 160);
                    screenGraphics.fillRect(0, 0, 128, 160);
                    if (fonts[1] != null) {
                        if (logoSprite != null) {
                            // The logo sprite is released and disposed before font 1 draws its text in
                            // its place, and this happens only once because logoSprite is cleared.
                            release(findSprite(logoSprite, 0));
                            logoSprite.dispose();
                            logoSprite = null;
                        }

                        fonts[1].drawText(screenGraphics, getChunk(4099), 64, 80, Graphics.HCENTER | Graphics.VCENTER);
                        screenGraphics.setColor(-38400);
                        // In this view the bar grows by 2 pixels per completed step, and the
                        // outline is 2 * loadStepCount pixels wide, both centred on x 64.
                        screenGraphics.fillRect(64 - loadStepsDone, 131, loadStepsDone << 1, 3);
                        screenGraphics.setColor(-2236963);
                        screenGraphics.drawRect(64 - loadStepCount, 131, loadStepCount << 1, 3);
                        return;
                    }
                } else if (loadScreenKind == 2) {
                    drawResource(4099, 0, 112, 128, 6, 2304, false);
                    return;
                }
            }
        } else if (phase == 0) {
            // Entering restarts the loading queue at its first step.
            loadStepsDone = 0;
            resetMessage();
            // For loadScreenKind values other than 0 and 2, the object flags are switched and the rest
            // of entry is skipped.
            if (loadScreenKind != 0 && loadScreenKind != 2) {
                toggleObjectFlag(12, 9, false);
                toggleObjectFlag(12, 10, false);
                toggleObjectFlag(12, 11, true);
                toggleObjectFlag(12, 3, true);
                return;
            }
        } else if (phase == 1) {
            // Leaving clears the step count and the HUD timer, so the next load starts from an
            // empty state.
            loadingTipFrame = -1;
            loadStepCount = 0;
            if (loadScreenKind == 4) {
                showMessage(0, 2000, false);
            }

            if (backPending) {
                releaseClip(2);
                return;
            }
        } else if (phase == 5) {
            awaitingLoadConfirm = false;
            frameLimited = false;
        } else if (phase == 4) {
            if (animationIds[3] != -1) {
                short animSlot = animationIds[3];
                releaseImage(animSprites[animSlot]);
                // The slot takes whatever release returns instead of keeping the old id.
                animationIds[3] = release(animationIds[3]);
            }

            frameLimited = true;
        }
    }

    /**
     * The first int of each of data files 0 to 7 is summed to size the chunk table. If a file
     * fails to open or read, summing stops and the table is sized from the files counted so far.
     */
    private static void allocChunkCache() {
        chunkTable = null;
        int total = 0;

        try {
            for (int i = 0; i < 8; ++i) {
                DataInputStream stream = openDataFile(i + 0);
                total += stream.readInt();
                stream.close();
            }
        } catch (Exception ex) {
        }

        chunkTable = new byte[total][][];
    }

    private static void unpackBank(int bank, int chunk) {
        loadBank(bank);

        int first;
        // This finds the first blockBanks entry that belongs to the bank. The bank's chunks are
        // taken to be consecutive from there, one per entry in bankCache[bank]. If no entry
        // matches, first equals blockBanks.length.
        for (first = 0; first < blockBanks.length && blockBanks[first] != bank; first++) {
        }

        // A non-negative chunk is an absolute chunk index, and only that one chunk is unpacked. A
        // negative chunk unpacks every chunk in the bank.
        if (chunk >= 0) {
            loadChunk(chunk);
        } else {
            for (int i = 0; i < bankCache[bank].length; ++i) {
                loadChunk(first + i);
            }
        }

        // The raw bank is dropped once its chunks have been unpacked into chunkTable.
        bankCache[bank] = null;
    }

    // Format: unsigned short entry count, then per entry a length byte (255 means an
    // unsigned short length follows) and the entry bytes.
    private static byte[][] loadChunk(int index) {
        // Chunks are unpacked once and cached. Any read error leaves the slot null, so null is
        // returned and the next call tries again.
        if (chunkTable[index] == null) {
            try {
                DataInputStream stream;
                byte[][] entries = new byte[(stream = new DataInputStream(new ByteArrayInputStream(readBlock(index))))
                        .readUnsignedShort()][];

                for (int i = 0; i < entries.length; ++i) {
                    int length;
                    if ((length = stream.readUnsignedByte()) == 255) {
                        length = stream.readUnsignedShort();
                    }

                    entries[i] = new byte[length];
                    stream.readFully(entries[i]);
                }

                chunkTable[index] = entries;
                stream.close();
            } catch (Exception ex) {
            }
        }

        return chunkTable[index];
    }

    private static void resetCursorPos() {
        wheelRow = 0;
        wheelTargetRow = 0;
    }

    private static void setWheelRow(int row) {
        wheelRow = row;
        wheelTargetRow = row;
        wheelScrolling = false;
        wheelScrollPixels = 0;
        setAnimationFlag(animationIds[4], true);
        animationIds[7] = release(animationIds[7]);
        // The value read is the fourth of the six values in the entry selected through
        // wheelTargetRow + wheelCursorOffset.
        setObjectField(1, 8, 7, toolEntries[wheelToolOffsets[wrapIndex(wheelTargetRow + wheelCursorOffset, 0, wheelToolCount - 1)] + 3]);
    }

    private static void moveCursor(int delta) {
        if (wheelConfirmed) {
            return;
        }

        // Rows are 22 pixels tall. The arrow stays inside the visible window, which starts 7
        // pixels below menuY. The bound is tested with a full row, but the arrow moves half a row
        // per call: 11 pixels for delta 1.
        if (arrowY + delta * 22 > menuY + 7 && arrowY + delta * 22 < menuY + 7 + wheelVisibleRows * 22) {
            arrowY += delta * 22 >> 1;
            wheelArrowStep = delta;
            wheelScrolling = false;
            setPosition(animationIds[4], arrowX, arrowY);
        } else {
            wheelArrowStep = 0;
            wheelTargetRow = wrapIndex(wheelRow + delta, 0, wheelToolCount - 1);
            wheelScrolling = true;
        }

        marqueeStartFrame = paintCount;
        wheelScrollPixels = 0;
        wheelScrollMs = 0;
        wheelEaseOffset = 0;
        // A scroll animation is started only when the list really moved to a different row.
        if (wheelTargetRow != wheelRow && wheelScrolling) {
            int offsetY;
            int direction;
            if (wheelTargetRow != wrapIndex(wheelRow + 1, 0, wheelToolCount - 1)) {
                offsetY = 1;
                direction = 0;
            } else {
                offsetY = 70 + wheelTopShift * 22 + wheelBottomShift * 22 + 1;
                direction = 1;
            }

            addAnimation(uiSprites[4], 0, menuX + 9, menuY + offsetY, direction, 5, 1, false, false, -1, -1, 0, 0, 2);
            setAnimClipMode(animationIds[4], 2);
        }
    }

    // Collects the offsets of all six-value entries whose first value has bit 0 set.
    private static void buildIndexList() {
        wheelToolCount = 0;

        for (int i = 0; i < toolEntries.length / 6; ++i) {
            int offset = i * 6;
            if ((toolEntries[offset] & 1) == 1) {
                wheelToolOffsets[wheelToolCount] = offset;
                ++wheelToolCount;
            }
        }
    }

  /**
   * state 0 opens the list, 1 closes it, 2 runs each frame, 3 draws it, 4 and 5 suspend and resume
   * it.
   */
  private static void updateToolWheel(int screen, int state) {
    if (state == 2) {
      setLabelText(toolEntries[wheelToolOffsets[wrapIndex(wheelTargetRow + wheelCursorOffset, 0, wheelToolCount - 1)] + 2], 0);
      if (wheelArrowStep != 0) {
        // The shift stays within [-2 - wheelTopShift, 2 + wheelBottomShift]. With 3 visible rows that is
        // -2..2.
        wheelCursorOffset = clampValue(wheelCursorOffset + wheelArrowStep, -2 - wheelTopShift, 2 + wheelBottomShift);
        // Moves half a row per step: a delta of 1 gives 11 pixels, and -1 gives -11 with the
        // arithmetic shift.
        arrowY += wheelArrowStep * 22 >> 1;
        setPosition(animationIds[4], arrowX, arrowY);
        setObjectField(1, 8, 7, toolEntries[wheelToolOffsets[wrapIndex(wheelTargetRow + wheelCursorOffset, 0, wheelToolCount - 1)] + 3]);
        wheelArrowStep = 0;
      } 
      if (removeEvent(2))
        setStatusRow(8); 
      if (wheelConfirmed) {
        wheelConfirmMs += frameDelta;
        wheelHintTimer = 0;
      } else {
        wheelHintTimer += frameDelta;
      } 
      if (wheelTargetRow != wheelRow && wheelScrolling) {
        // Scrolls the list towards the new row for 500 ms, then commits the selection.
        if ((wheelScrollMs += frameDelta) > 500) {
          setWheelRow(wheelTargetRow);
        } else {
          // Triangle over the 500 ms scroll: 0 at the start, 250 at 250 ms, back to 0 at 500 ms.
          int fade = 250 - Math.abs(250 - wheelScrollMs);
          int step;
          // Fixed-point easing toward a target offset of 0 to 11 pixels. For example, at fade 125
          // the fraction is 125*65536/250>>8 = 128, and 2816*128>>8>>8 = 5. The long cast is
          // needed because fade<<24 overflows int once fade exceeds 127.
          if ((step = ((int)(2816L * ((int)(((long)(fade << 8) << 16) / (250 << 8) >> 8)) >> 8) >> 8) - wheelEaseOffset) == 0)
            step = 1; 
          wheelEaseOffset += step;
          int absStep = Math.abs(step);
          // The accumulated absolute motion becomes the row scroll offset in state 3, capped in
          // effect by the 22 pixel row height.
          wheelScrollPixels += absStep;
        } 
      } else if (isKeyPressed(4352)) {
        moveCursor(1);
      } else if (isKeyPressed(1028)) {
        moveCursor(-1);
      } else {
        if (isKeyPressed(65536) || removeEvent(5)) {
        	popTop();
          return;
        } 
        if (isKeyPressed(393248))
          wheelConfirmed = true; 
        // 500 ms after a confirm, the highlighted value is compared with the selection.
        // caseStats[0] counts matches and caseStats[1] counts all attempts.
        if (wheelConfirmMs > 500) {
          setStatusRow(7);
          int offset = wheelToolOffsets[wrapIndex(wheelRow + wheelCursorOffset, 0, wheelToolCount - 1)];
          int selected = getSelectedValue();
          short slotValue = toolEntries[offset + 4];
          if (slotValue == selected)
            caseStats[0] = (short)(caseStats[0] + 1); 
          caseStats[1] = (short)(caseStats[1] + 1);
          if (slotValue == selected) {
            if (focusIndex != -1) {
              startScript(hotspots[focusIndex].extras[8]);
            } 
            addEvent(261);
            wheelMissCount = 0;
            return;
          } 
          wheelConfirmed = false;
          wheelConfirmMs = 0;
          int dialogueId = 6410;
          // The first miss uses 6410. Later misses pick 6411 to 6414 from the frame counter.
          if (wheelMissCount != 0)
            dialogueId += paintCount % 4 + 1; 
          startDialogue(dialogueId, 0, -1, -1, -1, 0);
          wheelMissCount++;
        } 
      } 
      handleMenuKeys();
      return;
    } 
    if (state == 3) {
      setWindowBit(8, 8);
      paintStateBelow(screen, 0);
      int rowCount = wheelVisibleRows;
      int firstCell = wrapIndex(wheelRow - 2 - wheelTopShift, 0, wheelToolCount - 1);
      int scrollOffset = 0;
      int hasPending;
      // While scrolling, one extra row is drawn. Moving to the next row shifts the rows up by
      // wheelScrollPixels. Otherwise drawing starts one row earlier and comes down from -22.
      if ((hasPending = (wheelTargetRow != wheelRow && wheelScrolling) ? 1 : 0) != 0) {
        rowCount++;
        if (wheelTargetRow == wrapIndex(wheelRow + 1, 0, wheelToolCount - 1)) {
          scrollOffset = -wheelScrollPixels;
        } else {
          firstCell = wrapIndex(wheelRow - 2 - wheelTopShift - 1, 0, wheelToolCount - 1);
          scrollOffset = wheelScrollPixels - 22;
        } 
      } 
      int iconX = menuX + 3;
      int rowY = menuY + 10;
      // Row content is clipped to the interior between the 7 pixel top and bottom borders.
      screenGraphics.setClip(menuX, menuY + 7, 24, 22 * wheelVisibleRows);
      int selected = getSelectedValue();
      for (int row = 0; row < rowCount; row++) {
        int cellPos = wrapIndex(firstCell + row, 0, wheelToolCount - 1);
        int cellBase = wheelToolOffsets[cellPos];
        short rowValue = toolEntries[cellBase + 4];
        // This equals wheelCursorOffset + 2 + wheelTopShift, the cursor's row within the visible window.
        if (row == -(-wheelCursorOffset + (-2 - wheelTopShift))) {
          uiSprites[3].setPalette(wheelConfirmed ? 2 : 0);
          if (rowValue == getSelectedValue())
            wheelHintTimer = 0; 
        } else if (rowValue == getSelectedValue() && !wheelConfirmed) {
          // The top nibble of wheelHintTimer is a phase tag and the low 24 bits count milliseconds. The
          // idle matching row is highlighted after 1041 ms and restored 208 ms later, but only
          // while gameFlags bit 0x4 is set.
          if ((wheelHintTimer & 0xF0000000) == 0 && (
            wheelHintTimer & 0xFFFFFF) >= 1041 && (gameFlags & 0x4) == 4) {
            uiSprites[3].setPalette(2);
            // 0xF0000000 marks the highlight phase with its count reset to zero.
            wheelHintTimer = -268435456;
          } else if ((wheelHintTimer & 0xF0000000) == -268435456 && (
            wheelHintTimer & 0xFFFFFF) >= 208 && (gameFlags & 0x4) == 4) {
            uiSprites[3].setPalette(0);
            wheelHintTimer = 0;
          } else {
            uiSprites[3].setPalette(1);
          } 
        } else {
          uiSprites[3].setPalette(1);
        } 
        screenGraphics.setClip(menuX, menuY + 7, 24, wheelVisibleRows * 22);
        uiSprites[3].drawFrame(screenGraphics, 5, iconX, rowY + scrollOffset, 0);
        uiSprites[3].drawFrame(screenGraphics, rowValue, iconX, rowY + scrollOffset, 0);
        // The clip is widened to include both borders so the marker at animationIds[7] can overlap
        // them.
        screenGraphics.setClip(menuX, menuY, 24, 7 + wheelVisibleRows * 22 + 7);
        if (animationIds[7] != -1 && rowValue == selected)
          if ((row == 0 && hasPending != 0) || (row == rowCount && hasPending == 0)) {
            animationIds[7] = release(animationIds[7]);
          } else {
            setPosition(animationIds[7], menuX + 7, rowY + scrollOffset + 6);
          }  
        rowY += 22;
      } 
      for (int row = 0; row < wheelVisibleRows; row++) {
        if (row == 0)
          uiSprites[4].drawFrame(screenGraphics, 0, menuX, menuY, 0); 
        if (row == wheelVisibleRows - 1)
          uiSprites[4].drawFrame(screenGraphics, 9, menuX, menuY + 7 + wheelVisibleRows * 22, 0);
        uiSprites[4].drawFrame(screenGraphics, 2, menuX, menuY + 7 + row * 22, 0);
      } 
      if (nestedPaintDepth == 0) {
        screenGraphics.setClip(0, 0, 128, 160);
        if (wheelLabelOnLeft == 1) {
          drawPanel(menuX - 66 - 7, menuY + 7 + -(-wheelCursorOffset + (-2 - wheelTopShift)) * 22 + 4, 66, 14, -1, -1, false, 0, -2236963);
          drawResource(toolEntries[wheelToolOffsets[wrapIndex(wheelRow + wheelCursorOffset, 0, wheelToolCount - 1)] + 1], menuX - 66 - 7, menuY + 7 + -(-wheelCursorOffset + (-2 - wheelTopShift)) * 22 + 4, 66, 14, 2560, false);
        } else {
          drawPanel(menuX + 24 + 7, menuY + 7 + -(-wheelCursorOffset + (-2 - wheelTopShift)) * 22 + 4, 66, 14, -1, -1, false, 0, -2236963);
          drawResource(toolEntries[wheelToolOffsets[wrapIndex(wheelRow + wheelCursorOffset, 0, wheelToolCount - 1)] + 1], menuX + 24 + 7, menuY + 7 + -(-wheelCursorOffset + (-2 - wheelTopShift)) * 22 + 4, 66, 14, 2560, false);
        } 
      } 
      uiSprites[3].setPalette(3);
      return;
    } 
    if (state == 0) {
      SoundManager.playIndexed(87);
      setStateWindow(11);
      setObjectFlags(8, 8, 768, 768);
      // Positions are stored with 8 fractional bits. The shifts at the following lines convert
      // back to pixels.
      pushCursor(cameraCenterX[cameraIndex] << 8, cameraCenterY[cameraIndex] << 8, 262160, boundMinX[activeCursor], boundMaxX[activeCursor], boundMinY[activeCursor], boundMaxY[activeCursor], 0);
      int menuLeft = worldToScreenX(cursorPixelX[activeCursor] >> 8);
      int menuTop = worldToScreenY(cursorPixelY[activeCursor] >> 8);
      // Between 1 and 3 rows are visible, even if there are more cells.
      wheelVisibleRows = clampValue(wheelToolCount, 1, 3);
      // Java integer division truncates toward zero. With 1 row, wheelTopShift is -1 and wheelBottomShift is
      // -1. With 2 rows they are 0 and -1. With 3 rows both are 0.
      wheelTopShift = (3 - wheelVisibleRows) / -2;
      wheelBottomShift = (4 - wheelVisibleRows) / -2;
      // 7 pixel border, 22 pixels per row, 7 pixel border. Three rows give 80.
      int menuHeight = 7 + wheelVisibleRows * 22 + 7;
      // The menu opens 11 pixels to the right of the cursor if 67 more pixels fit within 128.
      // Otherwise it opens 33 pixels to the left.
      if (menuLeft + 11 + 22 + 34 < 128) {
        menuLeft += 11;
      } else {
        menuLeft -= 33;
      } 
      // On the right half, the 66 pixel label panel is drawn left of the menu. Otherwise it goes
      // to the right, and the menu is pulled left until the panel fits.
      if (menuLeft > 64) {
        wheelLabelOnLeft = 1;
      } else {
        wheelLabelOnLeft = 0;
        if (menuLeft + 24 + 10 + 66 > 128) {
          menuLeft -= menuLeft + 24 + 11 + 66 - 128;
        } 
      } 
      // The menu is centred on the cursor but kept between y 12 and 120 - height. For a height of
      // 80 that is 12..40.
      int menuY0 = clampValue(menuTop - (menuHeight >> 1), 12, 120 - menuHeight);
      menuX = menuLeft;
      menuY = menuY0;
      wheelConfirmed = false;
      wheelConfirmMs = 0;
      wheelHintTimer = 0;
      wheelTargetRow = wheelRow;
      animationIds[4] = release(animationIds[4]);
      arrowX = menuX + 24 - 3;
      arrowY = menuY + wheelTopShift * 22 + 51 + 8;
      int iconSlot = 2;
      if (wheelLabelOnLeft == 0) {
        arrowX = menuX + 3;
        iconSlot = 3;
      } 
      animationIds[4] = release(animationIds[4]);
      animationIds[4] = addAnimation(uiSprites[4], 0, arrowX, arrowY, iconSlot, 5, 2, false, false, -1, -1, 0, 0, 2);
      setAnimClipMode(animationIds[4], 2);
      disableBottomMenus();
      addWindowFlags(8, 1);
      return;
    } 
    if (state == 1) {
      setLabelText(-1, 0);
      animationIds[4] = release(animationIds[4]);
      setObjectFlags(8, 8, 512, 768);
      releaseElement(8, 6);
      wheelCursorOffset = 0;
      popCursor(false, true);
      return;
    } 
    if (state == 5) {
      setSelectedFlag(false);
      showLabelText(hotspots[focusIndex].extras[7]);
      int countValue;
      if (currentLocation != 1) {
        countValue = locationObject.extras[8];
      } else {
        countValue = 0;
      } 
      configureMenu(4611, 5, countValue, locationObject.extras[9]);
      setStatusRow(8);
      toggleObjectFlag(8, 6, true);
      if (wheelTargetRow == wheelRow || !wheelScrolling)
        setWheelRow(wheelRow); 
      setAnimationFlag(animationIds[4], true);
      setSelectedFlag(false);
      disableBottomMenus();
      addWindowFlags(8, 1);
      return;
    } 
    if (state == 4) {
      setAnimationFlag(animationIds[4], false);
      animationIds[7] = release(animationIds[7]);
    } 
  }
  
  private static boolean hasDuplicateNeighbor() {
    // Side effect: choiceUnitSlot is set to dialogChoice - 4, so base equals dialogChoice. Records
    // are 3 shorts wide, and the high byte of the second short selects the itemTable row.
    int base = (choiceUnitSlot = dialogChoice - 4) + 3 + 1;
    int count = countMatchingItems(itemListAction, (itemTable[(itemEntries[base * 3 + 1] >> 8)])[13]) + 1;
    short kind = (itemTable[(itemEntries[base * 3 + 1] >> 8)])[13];
    // Sized for the matches counted plus the first entry. The scan below must not find more than
    // countMatchingItems reported.
    int[] ids = new int[count];
    int[] positions = new int[count];
    int matchCount = 0;
    positions[matchCount++] = choiceUnitSlot;
    ids[0] = (itemTable[(itemEntries[base * 3 + 1] >> 8)])[15];
    int nextBase = 12;
    // Scans 82 records starting at itemEntries index 12 and skips the one at choiceUnitSlot.
    for (int i = 0; i < 82; i++) {
      if (nextBase != -1 && choiceUnitSlot != i && (itemTable[(itemEntries[nextBase + 1] >> 8)])[15] != -1 && 
        itemMatches(itemListAction, kind, nextBase)) {
        positions[matchCount] = i;
        ids[matchCount++] = (itemTable[(itemEntries[nextBase + 1] >> 8)])[15];
      } 
      nextBase += 3;
    } 
    // True only if another matching record shares column 15 with the first one.
    for (int i = 0; i < positions.length; i++) {
      if (i > 0 && ids[0] == ids[i])
        return true; 
    } 
    return false;
  }
  
  private static void runCodeEntryStep() {
    if (removeEvent(11)) {
    	popTop();
      codeEntryState = -1;
    } 
    if (codeEntryState == 0) {
      firstDropdownChoice = -1;
      secondDropdownChoice = -1;
      for (int index = 0; index < 3; index++) {
        codeFirst[index] = 45;
        codeSecond[index] = 45;
        // Position 0 of the first code is fixed to digit 0, so entry starts at position 1. The
        // second code starts at position 0.
        codeFirst[0] = 48;
      } 
      typingCode = -1;
      digitPos = 1;
      elapsedMs = 0L;
      prevElapsedMs = 0L;
      failCount = 0;
      terminalButton = -1;
      codeReady = false;
      dropdownAnimating = false;
      firstDropdownFrame = -1;
      secondDropdownFrame = -1;
      codeEntryState = 1;
    } else if (codeEntryState == 1) {
      updateCursor();
      advanceScripts(frameDelta);
      prevElapsedMs = elapsedMs;
      elapsedMs += frameDelta;
      if (dropdownAnimating)
        if (terminalButton == 1) {
          if (firstDropdownFrame < terminalSprite.getFrameCount(2) - 1)
            firstDropdownFrame++; 
          if (secondDropdownFrame > -1)
            secondDropdownFrame--; 
        } else if (terminalButton == 3) {
          if (secondDropdownFrame < terminalSprite.getFrameCount(2) - 1)
            secondDropdownFrame++; 
          if (firstDropdownFrame > -1)
            firstDropdownFrame--; 
        } else if (firstDropdownFrame > -1) {
          firstDropdownFrame--;
        } else if (secondDropdownFrame > -1) {
          secondDropdownFrame--;
        } else {
          dropdownAnimating = false;
        }  
      // Shows the reminder once per minute, when elapsed time crosses a multiple of 60000, for
      // example at 60000..60499 ms. Nothing is shown in the first 10 s.
      if (elapsedMs > 10000L && elapsedMs % 60000L < 500L && prevElapsedMs % 60000L > 500L)
        showPopup(6415, -1, 133, -1); 
      // 45 marks an unfilled position. Both choices and all six positions must be filled before
      // the submit button is enabled.
      if (firstDropdownChoice != -1 && secondDropdownChoice != -1 && codeFirst[0] != 45 && codeFirst[1] != 45 && codeFirst[2] != 45 && codeSecond[0] != 45 && codeSecond[1] != 45 && codeSecond[2] != 45) {
        codeReady = true;
      } else {
        codeReady = false;
      } 
      if (typingCode != -1) {
        setSelectedFlag(false);
        byte key = -1;
        // The lowest set key bit 0..9 becomes the digit, stored as its character code (key + 48).
        for (int bit = 0; bit < 10; bit++) {
          if (isKeyPressed(1 << bit)) {
            key = (byte)bit;
            break;
          } 
        } 
        if (key >= 0)
          if (typingCode == 0) {
            codeFirst[digitPos++] = (byte)(key + 48);
            if (digitPos > 2) {
              typingCode = -1;
              digitPos = 1;
            } 
          } else {
            codeSecond[digitPos++] = (byte)(key + 48);
            if (digitPos > 2) {
              typingCode = -1;
              digitPos = 0;
            } 
          }  
      } else {
        setSelectedFlag(true);
        if (isKeyPressed(262176)) {
          int k;
          // A choice is taken only when its dropdown animation has reached the last frame.
          if (firstDropdownFrame == terminalSprite.getFrameCount(2) - 1 && isPointInRect(worldToScreenX(cursorPixelX[activeCursor] >> 8), 
              worldToScreenY(cursorPixelY[activeCursor] >> 8), 60, 49, 73, 30)) {
            // The rectangle covers y 49..78. Bands of 10 pixels give -1, 0 and 1, and -1 leaves
            // the choice unset.
            firstDropdownChoice = (worldToScreenY(cursorPixelY[activeCursor] >> 8) - 49) / 10 - 1;
            terminalButton = -1;
        } else if (secondDropdownFrame == terminalSprite.getFrameCount(2) - 1 && isPointInRect(worldToScreenX(cursorPixelX[activeCursor] >> 8), 
          worldToScreenY(cursorPixelY[activeCursor] >> 8), 60, 71, 73, 30)) {
          // Same banding as above, starting at y 71.
          secondDropdownChoice = (worldToScreenY(cursorPixelY[activeCursor] >> 8) - 71) / 10 - 1;
          terminalButton = -1;
        } else if (isPointInRect(worldToScreenX(cursorPixelX[activeCursor] >> 8), 
              worldToScreenY(cursorPixelY[activeCursor] >> 8), 60, 57, 73, 14)) {
            terminalButton = 1;
            dropdownAnimating = true;
            typingCode = -1;
          } else if (isPointInRect(worldToScreenX(cursorPixelX[activeCursor] >> 8), 
            worldToScreenY(cursorPixelY[activeCursor] >> 8), 60, 79, 73, 14)) {
            terminalButton = 3;
            dropdownAnimating = true;
            typingCode = -1;
          } else if (isPointInRect(worldToScreenX(cursorPixelX[activeCursor] >> 8), 
            worldToScreenY(cursorPixelY[activeCursor] >> 8), -4, 57, 73, 14)) {
            terminalButton = 0;
            typingCode = 0;
            for (k = 0; k < 3; k++)
              codeFirst[k] = 45; 
            codeFirst[0] = 48;
            digitPos = 1;
          } else if (isPointInRect(worldToScreenX(cursorPixelX[activeCursor] >> 8), 
            worldToScreenY(cursorPixelY[activeCursor] >> 8), -4, 79, 73, 14)) {
            terminalButton = 2;
            typingCode = 1;
            for (k = 0; k < 3; k++)
              codeSecond[k] = 45; 
            digitPos = 0;
          } else if (codeReady && isPointInRect(worldToScreenX(cursorPixelX[activeCursor] >> 8), 
            worldToScreenY(cursorPixelY[activeCursor] >> 8), 28, 101, 73, 14)) {
            // Only one fixed combination of both choices and both digit codes is accepted.
            if (firstDropdownChoice == 0 && secondDropdownChoice == 1 && codeFirst[0] == 48 && 
              codeFirst[1] == 51 && codeFirst[2] == 56 && codeSecond[0] == 49 && codeSecond[1] == 49 && codeSecond[2] == 54) {
              codeEntryState = 2;
              popCursor(false, true);
            } else if (failCount >= 5) {
              showPopup(6415, -1, 133, -1);
            } else {
              showPopup(5645, -1, 133, -1);
              failCount++;
            } 
            terminalButton = 4;
          } else {
            terminalButton = -1;
          }  
        } 
      } 
    } else if (codeEntryState == 2) {
      int index = findRecordIndex(nodeTable, (short) objects[13].attributes[1]);
      startScript(nodeTable[index][3]);
      codeEntryState = 4;
      addEvent(267);
    } else if (codeEntryState == 3) {
      codeEntryState = -1;
    } 
    handleMenuKeys();
  }
  
  /**
   * Open height of a dropdown for each animation frame. Frames past 3 stay at 36.
   */
  private static int rowHeightFor(int index) {
    if (index == 0)
      return 16; 
    if (index == 1)
      return 20; 
    if (index == 2)
      return 24; 
    if (index == 3)
      return 30; 
    return 36;
  }
  
  /**
   * For a 16 pixel row the offset is 10 for -1, 0 for 0 and -10 for 1. It falls to 0 at full
   * height so the chosen line stays centred.
   */
  private static int submenuOffsetFor(int sign, int rowHeight) {
    if (sign == -1)
      return 15 - (rowHeight - 6) / 2; 
    if (sign == 0)
      return 0; 
    return (rowHeight - 6) / 2 - 15;
  }
  
  private static void paintTerminal(Graphics graphics, int screen) {
    paintStateBelow(screen, 1);
    graphics.setClip(0, 0, 128, 160);
    if (codeEntryState == 4) {
      graphics.setClip(0, 0, 128, 160);
      addWindowFlags(8, 1);
      drawOverlays();
      return;
    } 
    graphics.setColor(0);
    graphics.fillRect(0, 12, 128, 20);
    graphics.setColor(16777215);
    graphics.drawLine(0, 13, 128, 13);
    graphics.drawLine(0, 30, 128, 30);
    drawResource(5657, 0, 12, 128, 20, 2560, false);
    graphics.setClip(0, 32, 128, 87);
    graphics.setColor(616);
    graphics.fillRect(0, 32, 127, 86);
    graphics.setColor(16777215);
    graphics.drawRect(0, 32, 127, 86);
    drawResource(5667, 0, 32, 64, 21, 2560, false);
    drawResource(5668, 64, 32, 64, 21, 2560, false);
    terminalSprite.drawAnimFrame((4 == terminalButton) ? 1 : 0, 0, 64, 108, 0);
    // Button centres are x 32 or 96, and y 63 for slots 0 and 1 or 85 for slots 2 and 3, using
    // integer division.
    for (int slot = 0; slot < 4; slot++)
      terminalSprite.drawAnimFrame(0, 0, 0 + 128 * (slot % 2) / 2 + 32, 32 + 87 * (slot / 2 + 1) / 4 + 10, 0); 
    for (int slot = 0; slot < 4; slot++) {
      // Only odd slots have dropdowns. Even slots get the highlight frame when selected.
      if (dropdownAnimating && (slot & 0x1) == 1) {
        if (slot == 1 && firstDropdownFrame > -1)
          terminalSprite.drawAnimFrame(2, firstDropdownFrame, 0 + 128 * (slot % 2) / 2 + 32, 32 + 87 * (slot / 2 + 1) / 4 + 10, 0); 
        if (slot == 3 && secondDropdownFrame > -1)
          terminalSprite.drawAnimFrame(2, secondDropdownFrame, 0 + 128 * (slot % 2) / 2 + 32, 32 + 87 * (slot / 2 + 1) / 4 + 10, 0); 
      } 
      if (terminalButton == slot && (slot & 0x1) == 0)
        terminalSprite.drawAnimFrame(1, 0, 0 + 128 * (slot % 2) / 2 + 32, 32 + 87 * (slot / 2 + 1) / 4 + 10, 0); 
    } 
    if (dropdownAnimating) {
      if (firstDropdownFrame > -1) {
        int rowHeight = rowHeightFor(firstDropdownFrame);
        graphics.setClip(64, 64 - rowHeight / 2 + 3, 64, rowHeight - 6);
        int rowOffset = submenuOffsetFor(firstDropdownChoice, rowHeight);
        fonts[0].setPalette(2);
        fonts[0].drawText(screenGraphics, getChunk(4614), 96, rowOffset + 53, Graphics.HCENTER | Graphics.VCENTER);
        fonts[0].setPalette(0);
        fonts[0].drawText(screenGraphics, getChunk(5658), 96, rowOffset + 64, Graphics.HCENTER | Graphics.VCENTER);
        fonts[0].setPalette(0);
        fonts[0].drawText(screenGraphics, getChunk(5659), 96, rowOffset + 75, Graphics.HCENTER | Graphics.VCENTER);
      } 
      if (secondDropdownFrame > -1) {
        int rowHeight = rowHeightFor(secondDropdownFrame);
        graphics.setClip(64, 86 - rowHeight / 2 + 3, 64, rowHeight - 6);
        int rowOffset = submenuOffsetFor(secondDropdownChoice, rowHeight);
        fonts[0].setPalette(2);
        fonts[0].drawText(screenGraphics, getChunk(4614), 96, rowOffset + 75, Graphics.HCENTER | Graphics.VCENTER);
        fonts[0].setPalette(0);
        fonts[0].drawText(screenGraphics, getChunk(5660), 96, rowOffset + 86, Graphics.HCENTER | Graphics.VCENTER);
        fonts[0].setPalette(0);
        fonts[0].drawText(screenGraphics, getChunk(5661), 96, rowOffset + 97, Graphics.HCENTER | Graphics.VCENTER);
      } 
    } 
    graphics.setClip(0, 0, 128, 160);
    if (firstDropdownFrame == -1)
      drawResource((firstDropdownChoice == -1) ? 4614 : ((firstDropdownChoice == 0) ? 5658 : 5659), 64, 53, 64, 21, 0xA00 | ((firstDropdownChoice == -1) ? 4 : 0), false); 
    if (secondDropdownFrame == -1)
      drawResource((secondDropdownChoice == -1) ? 4614 : ((secondDropdownChoice == 0) ? 5660 : 5661), 64, 75, 64, 21, 0xA00 | ((secondDropdownChoice == -1) ? 4 : 0), false); 
    graphics.setClip(0, 0, 128, 160);
    drawResource(5662, 0, 97, 128, 21, 0xA00 | (codeReady ? 8 : 4), false);
    byte[] digitBuf = { 0 };
    for (int slot = 0; slot < 3; slot++) {
      digitBuf[0] = codeFirst[slot];
      // Unfilled positions blink, drawn only in the second half of each 2000 ms.
      if (digitBuf[0] != 45 || elapsedMs % 2000L >= 1000L)
        drawTextBlock(digitBuf, 22 + slot * 21 / 3, 53, 7, 21, 2560, 0, false); 
      digitBuf[0] = codeSecond[slot];
      if (digitBuf[0] != 45 || elapsedMs % 2000L >= 1000L)
        drawTextBlock(digitBuf, 22 + slot * 21 / 3, 75, 7, 21, 2560, 0, false); 
    } 
    graphics.setClip(0, 0, 128, 160);
    addWindowFlags(8, 1);
    drawOverlays();
  }

    private static void updateAboutScreen(int screen, int action) {
        if (action == 2) {
            if (!isKeyPressed(65536) && !removeEvent(5)) {
                if (isKeyHeld(1028)) {
                    // Holding up or digit 2 (1024 | 4) slows or reverses the scroll by 13 px/s per
                    // second (3328 in 8.8). Speed stays within ±33 px/s (±8448).
                    creditsScrollSpeed = clampValue(creditsScrollSpeed - (int) (3328L * frameDelta / 1000L), -8448, 8448);
                } else if (isKeyHeld(4352)) {
                    // Holding down or digit 8 (4096 | 256) speeds the scroll up at the same rate.
                    creditsScrollSpeed = clampValue(creditsScrollSpeed + (int) (3328L * frameDelta / 1000L), -8448, 8448);
                } else if (creditsScrollSpeed < 5120) {
                    // With no key held, speed eases back toward 20 px/s at 15 px/s per second. The
                    // clamp bound is 5120 here so it cannot overshoot the resting speed.
                    creditsScrollSpeed = clampValue(creditsScrollSpeed + (int) (3840L * frameDelta / 1000L), -8448, 5120);
                } else if (creditsScrollSpeed > 5120) {
                    creditsScrollSpeed = clampValue(creditsScrollSpeed - (int) (3840L * frameDelta / 1000L), 5120, 8448);
                }
            } else {
                if (gameCompleted) {
                    backPending = true;
                }
                if (Settings.resumeGame && gameCompleted) {
                    openDialog(24, 0, false);
                } else {
                    handleCommand(34, 1);
                }
            }
            int progress;
            // Progress is the time since the last reset as a fraction of one second in 8.8 fixed
            // point, scrollTimer * 256 / 1000 capped at 256. For example, 500 ms gives 128. This
            // assumes frameDelta is in milliseconds, as the /1000L scaling elsewhere also does.
            if ((progress = (int) (((long) (scrollTimer << 8) << 16) / 256000L >> 8)) > 256) {
                progress = 256;
            }
            // creditsScrollSpeed is pixels per second in 8.8 fixed point, so 5120 is 20 px/s. Only the
            // difference from the step already applied is added. Each frame moves the text by
            // speed times elapsed fraction without rounding error building up within the second.
            creditsScrollFixed += (int) ((long) creditsScrollSpeed * progress >> 8) - appliedScrollStep;
            appliedScrollStep = (int) ((long) creditsScrollSpeed * progress >> 8);
            // After one second, the timer and the applied step start again from zero. The full
            // second's movement has already been added to creditsScrollFixed.
            if (scrollTimer << 8 > 256000) {
                scrollTimer = 0;
                appliedScrollStep = 0;
            }
            // the text wraps around when it scrolls past either end
            if ((creditsScrollY = creditsScrollFixed >> 8) < creditsScrollMin) {
                creditsScrollFixed = (creditsScrollY = creditsScrollMax) << 8;
            } else if (creditsScrollY > creditsScrollMax) {
                creditsScrollFixed = (creditsScrollY = creditsScrollMin) << 8;
            }
            markDirty(screen);
            scrollTimer += frameDelta;
            return;
        }
        if (action == 3) {
            byte[] text = getChunk(8192);
            int lineHeight = 6 + fonts[0].getLineSpacing();
            // When creditsScrollY is negative, the text starts below the top of the clip. Otherwise the
            // first visible line is offset upward by the part of it already scrolled off. For
            // example, lineHeight 14 and creditsScrollY 30 give firstLine 2 and startY 10.
            int startY = creditsScrollY < 0 ? -creditsScrollY + 12 : 12 - creditsScrollY % lineHeight;
            int firstLine = creditsScrollY < 0 ? 0 : creditsScrollY / lineHeight;
            // One extra line covers the partly visible line at the bottom of the 110-pixel clip.
            int visibleLines = 110 / lineHeight + 1;
            paintStateBelow(screen, 1);
            paintWindow(statePages[screen], 0, 0);
            drawGraphics.setClip(0, 12, 128, 110);
            setRevealRange(0, text.length);
            // 64 is the centre of the 128-pixel width.
            drawWrappedText(fonts[0], drawGraphics, text, 64, startY, Graphics.HCENTER | Graphics.TOP, firstLine, visibleLines, visibleLines);
            return;
        }
        if (action == 0) {
            setStateWindow(7);
            unpackBank(5, -1);
            byte[] version = midlet.getAppProperty("MIDlet-Version").getBytes();
            byte[] text = getChunk(8192);
            fonts[0].wrapText(text, 123, false);
            // put the application version in place of the "X." marker
            int pos = 0;
            while (pos < text.length) {
                // The marker is an 'X' followed by '.'. The version bytes overwrite the marker and
                // the bytes after it, so the text needs that many bytes of room there.
                if (text[pos] != 88 || text[pos + 1] != 46) {
                    pos++;
                    continue;
                }
                // The line break goes right after where the version will end. It is written before
                // the copy because the copy advances pos.
                text[pos + version.length] = 13;
                for (int k = 0; k < version.length; k++) {
                    text[pos++] = version[k];
                }
                break;
            }
            int lineHeight = 6 + fonts[0].getLineSpacing();
            int lineCount = 0;
            for (byte c : text) {
                if (c == 10 || c == 13) {
                    lineCount++;
                }
            }
            // The text starts 110 pixels down, just below the clipped area, so it scrolls in from
            // the bottom. creditsScrollMax lets the last line leave the top before wrapping back.
            creditsScrollY = -110;
            creditsScrollFixed = -110 << 8;
            creditsScrollSpeed = 5120;
            creditsScrollMin = -110;
            creditsScrollMax = (lineCount + 1) * lineHeight;
            scrollTimer = 0;
            removeEvent(5);
            return;
        }
        if (action == 1) {
            chunkTable[32] = null;
            gameCompleted = false;
            return;
        }
        if (action == 5) {
            setView(0, 12, 128, 108);
            inMainMenu = false;
            pauseMenuOpen = false;
            return;
        }
        if (action == 4) {
            popCursor(false, true);
        }
    }

    private static void loadWindowTemplate(int template) {
        // Each window record is 14 shorts. boxDepth is the slot being built, and the top window
        // is at boxDepth - 1.
        System.arraycopy(boxTemplates, template * 14, boxRecords, boxDepth * 14, 14);
    }

    private static void setWindowField(int field, int value) {
        // -1 keeps the template's value for that field.
        if (value != -1) {
            boxRecords[boxDepth * 14 + field] = (short) value;
        }
    }

    private static int getTopWindowField(int field) {
        return boxRecords[(boxDepth - 1) * 14 + field];
    }

    private static boolean isFocusInRange() {
        // Only the upper bound is tested, so the -1 set by resetFocus also counts as in range.
        if (boxOpenHeight < boxFullHeight) {
            return true;
        }
        return false;
    }

    private static void resetFocus() {
        boxOpenHeight = -1;
        boxOpenWidth = -1;
    }

    private static void showPopup(int titleId, int textId, int iconId, int iconFrame) {
        // while busy the popup is queued and shown later
        if (hasActiveTasks() && interrogationMode != 5) {
            queuedPopups[queuedPopupCount][0] = titleId;
            queuedPopups[queuedPopupCount][1] = textId;
            queuedPopups[queuedPopupCount][2] = iconId;
            queuedPopups[queuedPopupCount++][3] = iconFrame;
            return;
        }
        loadWindowTemplate(0);
        setWindowField(0, titleId);
        setWindowField(1, textId);
        setWindowField(2, iconId);
        setWindowField(3, iconFrame);
        setWindowField(8, viewY + 19);
        pushState(14);
    }

    private static int measureDialogHeight(int width, int titleId, int textId, int spriteId, int frame, int listId) {
        int iconHeight = 0;
        int titleHeight = 0;
        int textHeight = 0;
        // Text gets the width minus 7 pixels of padding on each side. An icon takes away its width
        // plus 2 more.
        int textWidth = width - 7 - 7;
        if (frame >= 0) {
            // boundsRect is measured again for the icon after sprite 5. This makes boundsRect[3]
            // hold the icon's height, not the other frame's.
            measureFrame(uiSprites[spriteId & 0x7f], frame, 0);
            textWidth -= boundsRect[2] + 2;
            measureFrame(uiSprites[5], 12, 0);
            measureFrame(uiSprites[spriteId & 0x7f], frame, 0);
            iconHeight = boundsRect[3];
        }
        if (titleId >= 0) {
            setTextStyle(fonts[0], 8);
            int lines = fonts[0].countLines(getChunk((short) titleId), textWidth);
            titleHeight = ((lines * fonts[0].heights[0] & 0xff) + 3)
                    + (lines - 1) * fonts[0].getLineSpacing();
        }
        if (textId >= 0) {
            setTextStyle(fonts[0], 0);
            int lines = fonts[0].countLines(getChunk((short) textId), textWidth);
            textHeight = ((lines * fonts[0].heights[0] & 0xff) + 3)
                    + (lines - 1) * fonts[0].getLineSpacing();
        }
        int height;
        if (iconHeight > titleHeight + textHeight) {
            height = iconHeight + 0;
        } else {
            height = 0 + (titleHeight + textHeight);
        }
        if (listId > -1) {
            height += 8;
            int fontIndex = getTopWindowField(6) & 3;
            for (int item = menuVisibleStarts[activeMenu]; item < menuItemCounts[activeMenu]; item++) {
                int lines = fonts[fontIndex].countLines(getChunk(menuItemLabels[activeMenu][item]), width);
                int itemHeight = (lines * fonts[fontIndex].heights[0] & 0xff)
                        + (lines - 1) * fonts[fontIndex].getLineSpacing();
                if (item < menuItemCounts[activeMenu] - 1) {
                    itemHeight += 3;
                }
                // stop once the items no longer fit in the window
                if (height + itemHeight > getTopWindowField(10)) {
                    break;
                }
                height += itemHeight;
            }
        }
        // Adds 11 pixels for the frame around the content.
        height += 11;
        return clampValue(height, 0, height);
    }

    private static boolean hasWindowFlags(int window, int flags) {
        // True only when every bit in flags is set.
        if ((pageRepaintFlags[window] & flags) == flags) {
            return true;
        }
        return false;
    }

    private static boolean hasWindowBit(int window, int bit) {
        if ((pageRedrawMasks[window] & 1 << bit) == 1 << bit) {
            return true;
        }
        return false;
    }

    private static void addWindowFlags(int window, int flags) {
        pageRepaintFlags[window] |= flags;
    }

    private static void setWindowBit(int window, int bit) {
        pageRedrawMasks[window] |= 1 << bit;
    }

    private static void clearWindowBit(int window, int bit) {
        pageRedrawMasks[window] &= ~(1 << bit);
    }

    private static void showIndicator(int unusedA, int unusedB, int flags) {
        setObjectFlags(8, 7, flags, 60);
    }

    private static void releaseElement(int unused, int element) {
        setObjectFlags(8, element, 32768, 0);
        clearObjectFlags(8, element, 16384);
        for (int k = 0; k < 25; k++) {
            // Only the first matching slot is cleared. -1 marks a free slot in both parallel
            // arrays.
            if (pendingElementPages[k] == 8 && pendingElementIds[k] == element) {
                pendingElementPages[k] = -1;
                pendingElementIds[k] = -1;
                return;
            }
        }
    }

    private static void releasePendingElements() {
        for (int k = 0; k < 25; k++) {
            if (pendingElementPages[k] != -1 && pendingElementIds[k] != -1) {
                clearObjectFlags(pendingElementPages[k], pendingElementIds[k], 16384);
                pendingElementPages[k] = -1;
                pendingElementIds[k] = -1;
            }
        }
    }

    private static void resetElement(int unused, int element) {
        clearObjectFlags(8, element, 32768);
    }

    private static void resetFontSpacing(int unused) {
        setTextStyle(fonts[0], 0);
        softKeyPalette = (byte) fonts[0].getPalette();
    }

    private static boolean selectPreviousItem(int unused) {
        return moveSelection(menuSelections[activeMenu] - 1, true);
    }

    private static boolean selectNextItem(int unused) {
        return moveSelection(menuSelections[activeMenu] + 1, true);
    }

    private static void resetList(int list) {
        menuSelections[list] = 0;
        menuVisibleStarts[list] = 0;
        menuVisibleEnds[list] = 0;
    }

    private static void setCommandStatus(int row, int column, int value) {
        // Row and column are packed into one int and unpacked again, so this writes
        // grid[row][column * 4]. For example, column 3 writes index 12. Column * 4 must stay below
        // 65536.
        commandTable[(row << 16 | column << 2 & 0xffff) >> 16][(row << 16 | column << 2 & 0xffff) & 0xffff] = (short) value;
    }

    private static int getCommandStatus(int unused, int column) {
        // The row is always 13 here.
        return commandTable[(13 << 16 | column << 2 & 0xffff) >> 16][(13 << 16 | column << 2 & 0xffff) & 0xffff];
    }

    private static void openItemList(int titleId, int list) {
        getElementSprite(19, -1).setPalette(3);
        setObjectField(1, 23, 3, titleId);
        menuColumn = (byte) list;
        textScrollLine = 0;
        updateDialog(23, 0, 0);
        openDialog(23, 0, false);
    }

    private static void openDialog(int dialog, int arg, boolean unused) {
        menuRow = 0;
        menuPage = 0;
        if (dialog == 25) {
            // Dialog 25 starts with the cursor at 1 when difficultiesDone[1] is 0, otherwise at 2.
            menuRow = (byte) (difficultiesDone[1] == 0 ? 1 : 2);
        }
        // The dialog id and argument are written as two 4-byte values at the start of the slot of
        // state stateTop + 1.
        stateArgPos = stateArgStarts[stateTop + 1];
        writeInt(stateArgs, stateArgPos, dialog);
        stateArgPos += 4;
        writeInt(stateArgs, stateArgPos, arg);
        stateArgPos += 4;
        pushState(13);
    }

    private static boolean updateDialog(int dialog, int action, int value) {
        switch (dialog) {
            case 21:
                {
                    menuPage = (byte) wrapIndex(action, 0, 2);
                    setObjectField(1, 21, 6, 4871 + menuPage);
                    setObjectField(1, 21, 8, scoreTable[menuPage][0]);
                    setObjectField(1, 21, 11, scoreTable[menuPage][1]);
                    setObjectField(1, 21, 14, scoreTable[menuPage][2]);
                    setObjectField(1, 21, 17, scoreTable[menuPage][3]);
                    setObjectField(1, 21, 20, scoreTable[menuPage][0] + scoreTable[menuPage][1] + scoreTable[menuPage][2] + scoreTable[menuPage][3]);
                    int fontIndex = pageElements[21][(6 << 3) + 2] & 3;
                    int titleWidth = fonts[fontIndex].measureText(getChunk(4871 + menuPage), -1, -1, false, false);
                    // The markers are placed either side of the title, centred on x 64.
                    drawSlotIcons(64 - ((titleWidth >> 1) + 8 + 2), 16, 64 + ((titleWidth >> 1) + 4 + 2 + 1), 16, 2);
                    return true;
                }
            case 22:
                {
                    if (action != 0) {
                        handleCommand(28, 0);
                    } else {
                        int next = wrapIndex(value, 0, 3);
                        // step over the rows that are not available
                        if (caseStats[25] == 1 && findTopSlot() >= 2 && next == 1) {
                            next += next - menuRow;
                        }
                        if (caseStats[25] == 2 && (next == 1 || next == 2)) {
                            // If rows 1 and 2 are both unavailable, the cursor skips two rows.
                            // From 0 it goes to 3, and from 3 it goes to 0.
                            next += next - menuRow << 1;
                        }
                        menuRow = (byte) wrapIndex(next, 0, 3);
                    }
                    if (soundEnabled) {
                        setObjectFlags(22, 1, 1, -1);
                    } else {
                        setObjectFlags(22, 1, 129, -1);
                    }
                    // Rows are 19 pixels apart starting at y 77. In the compact layout the markers
                    // sit 20 pixels higher.
                    int rowY = 79 + menuRow * 19 - 2;
                    setObjectBounds(22, 4, 2, rowY, 124, 11);
                    for (int row = 0; row < 4; row++) {
                        int valueSlot = ((row + 9) << 3) + 2;
                        int labelSlot = ((row + 5) << 3) + 2;
                        if (menuRow == row) {
                            pageElements[22][valueSlot] = 520;
                        } else {
                            pageElements[22][valueSlot] = 512;
                            pageElements[22][labelSlot] = 516;
                            if (caseStats[25] == 1 && findTopSlot() >= 2 && row == 1) {
                                pageElements[22][valueSlot] = 516;
                                pageElements[22][labelSlot] = 520;
                            }
                            if (caseStats[25] == 2 && (row == 1 || row == 2)) {
                                pageElements[22][valueSlot] = 516;
                                pageElements[22][labelSlot] = 520;
                            }
                        }
                    }
                    if (soundEnabled) {
                        drawSlotIcons(40, rowY + 2 - 20, 86, rowY + 2 - 20, 1);
                    } else {
                        drawSlotIcons(40, rowY + 2, 86, rowY + 2, 1);
                    }
                    addWindowFlags(22, 1);
                    break;
                }
            case 23:
                // Each list entry is 4 shorts. Entry + 0 is written into element 5's first field
                // and entry + 1 into element 5's value. Entries + 2 and + 3 go to elements 6 and
                // 7.
                menuPage = (byte) wrapIndex(action, 0, helpLists[menuColumn].length / 4 - 1);
                textScrollLine = menuRow = (byte) clampValue(value, 0, textScrollLimit);
                if (value == 0) {
                    if (soundEnabled) {
                        setObjectFlags(23, 1, 1, -1);
                    } else {
                        setObjectFlags(23, 1, 129, -1);
                    }
                    int entry = menuPage << 2;
                    setObjectField(1, 23, 6, helpLists[menuColumn][entry + 2]);
                    setObjectField(1, 23, 7, helpLists[menuColumn][entry + 3]);
                    // A negative first short hides element 5. Element 6 then gets width 124
                    // instead of 132.
                    if (helpLists[menuColumn][entry] > -1) {
                        pageElements[23][5 << 3] = helpLists[menuColumn][entry];
                        setObjectField(1, 23, 5, helpLists[menuColumn][entry + 1]);
                        toggleObjectFlag(23, 5, true);
                        setObjectBounds(23, 6, 2, 63, 132, 21);
                    } else {
                        toggleObjectFlag(23, 5, false);
                        setObjectBounds(23, 6, 2, 63, 124, 21);
                    }
                    drawSlotIcons(4, 70, 120, 70, 2);
                    addWindowFlags(23, 1);
                    break;
                }
                addWindowFlags(23, 1);
                break;
            case 25:
                if (action == 0) {
                    moveSelection(value, true);
                    menuRow = (byte) menuSelections[activeMenu];
                    setObjectField(1, 25, 7, 4877 + menuRow);
                    addWindowFlags(25, 1);
                }
                break;
            default:
                break;
        }
        return false;
    }

    private static void initTransitions() {
        cutscene = true;
        // Two slots: a start record is 7 ints (x, y, colour, width, height, elapsed, active). A
        // target record is 8 ints (x, y, colour, width, height, active, durationX, durationY). -1
        // marks a slot as unused.
        transitionStarts = new int[14];
        transitionTargets = new int[16];
        for (int k = 0; k < transitionStarts.length; k++) {
            transitionStarts[k] = -1;
        }
        for (int k = 0; k < transitionTargets.length; k++) {
            transitionTargets[k] = -1;
        }
    }

    private static void startTransitionFromTarget(int slot, int target, int unused) {
        int start = slot * 7;
        int source = target << 3;
        // The target's rectangle and colour become the new start, and elapsed restarts at 0.
        transitionStarts[start] = transitionTargets[source];
        transitionStarts[start + 1] = transitionTargets[source + 1];
        transitionStarts[start + 2] = transitionTargets[source + 2];
        transitionStarts[start + 3] = transitionTargets[source + 3];
        transitionStarts[start + 4] = transitionTargets[source + 4];
        transitionStarts[start + 5] = 0;
        transitionStarts[start + 6] = 1;
    }

    private static void setTransitionStart(int slot, int unusedA, int unusedB, int y, int unusedC, int height, int unusedD) {
        int start = slot * 7;
        transitionStarts[start] = 0;
        transitionStarts[start + 1] = y;
        transitionStarts[start + 2] = 0;
        transitionStarts[start + 3] = 128;
        transitionStarts[start + 4] = height;
        transitionStarts[start + 5] = 0;
        transitionStarts[start + 6] = 1;
    }

    private static void setTransitionTarget(int slot, int durationX, int durationY, int unusedA, int y, int unusedB, int height, int unusedC) {
        int target = slot << 3;
        transitionTargets[target] = 0;
        transitionTargets[target + 1] = y;
        transitionTargets[target + 2] = 0;
        transitionTargets[target + 3] = 128;
        transitionTargets[target + 4] = height;
        transitionTargets[target + 6] = durationX;
        transitionTargets[target + 7] = durationY;
        transitionTargets[target + 5] = 1;
    }

    private static void drawTransitions(Graphics graphics) {
        if (cutscene && transitionStarts != null && transitionTargets != null) {
            for (int slot = 0; slot < 2; slot++) {
                int start = slot * 7;
                int target = slot << 3;
                if (transitionStarts[start + 6] != -1 && transitionTargets[target + 5] != -1) {
                    int elapsed = transitionStarts[start + 5] << 8;
                    int durationX = transitionTargets[target + 6] << 8;
                    int durationY = transitionTargets[target + 7] << 8;
                    // progress in 8.8 fixed point
                    int progressX = (int) (((long) elapsed << 16) / durationX >> 8);
                    int progressY = (int) (((long) elapsed << 16) / durationY >> 8);
                    int deltaX = transitionTargets[target] - transitionStarts[start] << 8;
                    int deltaY = transitionTargets[target + 1] - transitionStarts[start + 1] << 8;
                    int deltaW = transitionTargets[target + 3] - transitionStarts[start + 3] << 8;
                    int deltaH = transitionTargets[target + 4] - transitionStarts[start + 4] << 8;
                    int stepX = (int) ((long) progressX * deltaX >> 8);
                    // x, y and width all follow durationX. Only the height follows durationY.
                    int stepY = (int) ((long) progressX * deltaY >> 8);
                    int stepW = (int) ((long) progressX * deltaW >> 8);
                    int stepH = (int) ((long) progressY * deltaH >> 8);
                    int x = transitionStarts[start] + (stepX >> 8);
                    int y = transitionStarts[start + 1] + (stepY >> 8);
                    int w = transitionStarts[start + 3] + (stepW >> 8);
                    int h = transitionStarts[start + 4] + (stepH >> 8);
                    graphics.setColor(transitionTargets[target + 2]);
                    // The clip is left at the rectangle, so later drawing must set its own clip.
                    graphics.setClip(x, y, w, h);
                    graphics.fillRect(x, y, w, h);
                }
            }
        }
    }

    private static void stopShakes() {
        viewShakeElapsed = -1;
        panelShakeElapsed = -1;
        panelShakeX = 0;
        panelShakeY = 0;
        addEvent(270);
    }

    private static int interpolate(int elapsed, int to, int from, int duration, int direction) {
        int progress;
        // Progress is elapsed * 256 / duration, capped at 256. For example, from 0, to 100,
        // elapsed 500 and duration 1000 give 50. With direction 0 and elapsed 250, progress
        // becomes 256 - 64 = 192, giving 75. A zero duration throws ArithmeticException.
        if ((progress = (int) (((long) (elapsed << 8) << 16) / (duration << 8) >> 8)) > 256) {
            progress = 256;
        }
        if (direction == 0) {
            progress = 256 - progress;
        }
        int range = to - from;
        return from + ((int) ((long) (range << 8) * progress >> 8) >> 8);
    }

    private static boolean isMessageActive() {
        if (barDuration > 0) {
            return true;
        }
        return false;
    }

    private static void resetMessage() {
        barElapsed = 0;
        barDuration = -1;
        removeEvent(8);
    }

    private static void showMessage(int unusedA, int unusedB, boolean blocking) {
        resetMessage();
        barColor = 0;
        // The message stays active while barDuration is above 0. resetMessage sets it to -1.
        barDuration = 2000;
        barIncreasing = blocking;
        bottomPanelDirty = true;
    }

    protected final void keyPressed(int keyCode) {
        int key = mapKey(keyCode);
        // Only newPresses, newReleases and keysDown change here. isKeyPressed and isKeyHeld read
        // keysPressed and keysHeld.
        newPresses |= key;
        keysDown |= key;
    }

    protected final void keyReleased(int keyCode) {
        int key = mapKey(keyCode);
        newReleases |= key;
        keysDown &= ~key;
    }

    private static boolean isKeyHeld(int keys) {
        if ((keysHeld & keys) != 0) {
            return true;
        }
        return false;
    }

    private static boolean anyKeyPressed() {
        if (keysPressed != 0) {
            return true;
        }
        return false;
    }

    private static boolean isKeyPressed(int keys) {
        if ((keysPressed & keys) != 0) {
            return true;
        }
        return false;
    }

    private static void clearKeys() {
        keysPressed = 0;
        keysHeld = 0;
        keysDown = 0;
        newPresses = 0;
        newReleases = 0;
    }

    // translates a device key code into the game's key bit
    private int mapKey(int keyCode) {
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            // Digits 0 to 9 map to bits 0 to 9. For example, '5' (53) gives 32.
            return 1 << keyCode - Canvas.KEY_NUM0;
        }
        if (keyCode == -1) {
            return 1024;
        }
        if (keyCode == -3) {
            return 2048;
        }
        if (keyCode == -2) {
            return 4096;
        }
        if (keyCode == -4) {
            return 8192;
        }
        if (keyCode == -5) {
            return 262144;
        }
        if (keyCode == Canvas.KEY_STAR) {
            return 32768;
        }
        if (keyCode == Canvas.KEY_POUND) {
            return 16384;
        }
        if (keyCode == -6) {
            return 131072;
        }
        if (keyCode == -7) {
            return 65536;
        }
        if (keyCode == 6) {
            return 131072;
        }
        if (keyCode == 7) {
            return 65536;
        }
        int gameAction;
        if ((gameAction = getGameAction(keyCode)) != 0) {
            keyCode = gameAction;
        }
        // Canvas game actions UP, LEFT, DOWN, RIGHT and FIRE map to the same bits as raw codes -1,
        // -3, -2, -4 and -5.
        if (keyCode == Canvas.UP) {
            return 1024;
        }
        if (keyCode == Canvas.LEFT) {
            return 2048;
        }
        if (keyCode == Canvas.DOWN) {
            return 4096;
        }
        if (keyCode == Canvas.RIGHT) {
            return 8192;
        }
        if (keyCode == Canvas.FIRE) {
            return 262144;
        }
        if (keyCode == Canvas.KEY_POUND) {
            return 16384;
        }
        if (keyCode == Canvas.KEY_STAR) {
            return 32768;
        }
        // Unmapped keys give 0, so pressing them sets no bit.
        return 0;
    }

    private static int sine(final int angle) {
        // Folds any angle into 0 to 90 by symmetry. For example, 270 becomes -sine(90) and 450
        // becomes sine(90).
        if (angle >= 360) {
            return sine(angle - 360);
        } else if (angle < 0) {
            return sine(angle + 360);
        } else if (angle > 180) {
            return -sine(angle - 180);
        } else if (angle > 90) {
            return sine(180 - angle);
        } else {
            return GameCanvas.sineTable[angle];
        }
    }

    private static DataInputStream openResource(final String name) {
        return new DataInputStream(
                ("").getClass().getResourceAsStream("/"+name)
        );
    }

    private static void loadIndex()
    {
        try {
            DataInputStream dis = openResource("info.bar");
            // Any read failure is silently swallowed, leaving this and the later fields as they
            // were.
            bankCache = new byte[dis.readUnsignedByte()][][];
            blockBanks = new byte[dis.readInt()];
            blockPositions = new int[blockBanks.length];
            for (int i=0; i < blockBanks.length; i++) {
                int info = dis.readInt();
                // The top bit is dropped, so banks run from 0 to 127. The low 24 bits give the
                // position, so 0x03000005 is bank 3, position 5.
                blockBanks[i] = (byte) ((info >> 24) & 0x7f);
                blockPositions[i] = info & (0xffffff);
            }
            dis.close();
        }
        catch (Exception e) { }
    }

    /** Opens the data file of a bank, named with a three-digit bank number. */
    private static DataInputStream openDataFile(final int bank) {
        String bankStr = "00" + bank;
        // Keeps only the last three digits, so bank 7 opens data007.bar.
        bankStr = bankStr.substring(bankStr.length() - 3, bankStr.length());
        return openResource("data" + bankStr + ".bar");
    }

    /** Returns a block, from the cache if its bank is loaded, else read from the bank's file. */
    public static final byte[] readBlock(final int id) {
        final byte bank = blockBanks[id];
        final int offset = blockPositions[id];

        // Stays null if the bank file cannot be read.
        byte[] chunk = null;
        if (bankCache[bank] == null) {
            final DataInputStream dis = openDataFile(bank);
            try {
                dis.readInt(); // Skip number of chunks.
                int count = offset;
                // Each chunk is an int length followed by that many bytes, the same layout
                // loadBank reads. Skipping offset chunks lands on the wanted one.
                while (--count >= 0) { // Skip preceding chunks.
                    dis.readFully(new byte[dis.readInt()]);
                }
                chunk = new byte[dis.readInt()];
                dis.readFully(chunk);
                dis.close();
            } catch (Exception e) { }
        }
        else {
            chunk = bankCache[bank][offset];
        }

        return chunk;
    }

    /** Loads all chunks of a bank into the cache. */
    private static void loadBank(final int bank)
    {
        if (bankCache[bank] == null) {
            final DataInputStream dis = openDataFile(bank);
            try {
                bankCache[bank] = new byte[dis.readInt()][];
                for (int i=0; i < bankCache[bank].length; i++) {
                    bankCache[bank][i] = new byte[dis.readInt()];
                    dis.readFully(bankCache[bank][i]);
                }
                dis.close();
            } catch (Exception e) { }
        }
    }

    /**
     * Returns the chunk stored under a packed index.
     * @param idx chunk index: group in the high bits, entry in the low 8 bits
     */
    private static byte[] getChunk(final int idx) {
        // For example, 0x0305 selects chunkTable[3][5].
        return chunkTable[idx >> 8][idx & 255];
    }

    public static final void updateState(final int level, final int phase) {
        GameCanvas.drawGraphics = GameCanvas.screenGraphics;
        if (phase == 2 && isMessageActive()) {
            clearKeys();
        }
        // the top bit of a state entry marks that the state has been entered
        if (phase == 3 && (GameCanvas.stateStack[GameCanvas.stateTop] & Integer.MIN_VALUE) == 0x0) {
            // Nothing is painted until a first update (code 2) has marked the state entered.
            return;
        }
        // The first update of a state sets the entered bit and then runs code 5 on the same slot,
        // so cursor choice and markDirty happen once before the regular update continues. Setting
        // the bit first keeps later updates from repeating this.
        if (phase == 2 && (GameCanvas.stateStack[GameCanvas.stateTop] & Integer.MIN_VALUE) == 0x0) {
            GameCanvas.stateStack[GameCanvas.stateTop] |= Integer.MIN_VALUE;
            updateState(level, 5);
        }
        if (((phase == 0 || phase == 4) && ((GameCanvas.stateStack[GameCanvas.stateTop] & Integer.MAX_VALUE) == 1 || (GameCanvas.stateStack[GameCanvas.stateTop] & Integer.MAX_VALUE) == 2 || (GameCanvas.stateStack[GameCanvas.stateTop] & Integer.MAX_VALUE) == 3)) || isKeyPressed(393248)) {
            GameCanvas.hintIdleTimer = 0;
            GameCanvas.hotspotHintsShown = false;
        }
        // dispatchEvent sees the state id without the entered bit and runs for every code, before
        // the generic handling below.
        dispatchEvent(GameCanvas.stateStack[GameCanvas.stateTop] & Integer.MAX_VALUE, level, phase);
        switch (phase) {
            case 1: {
                GameCanvas.statePages[level] = -1;
                break;
            }
            case 2: {
                // While busy, outside state 13 and unless the current level's action is 18, the
                // cursor is forced to (0, 0) and the per-state choice is skipped. This reads
                // statePages at stateTop, not at level.
                commandCheck:
                {
                    if (GameCanvas.letterboxShown && (GameCanvas.stateStack[GameCanvas.stateTop] & Integer.MAX_VALUE) != 0xD) {
                        if (GameCanvas.statePages[GameCanvas.stateTop] != 18) {
                            setSoftKeys(0, 0);
                            break commandCheck;
                        }
                    }
                    switch (GameCanvas.stateStack[GameCanvas.stateTop] & Integer.MAX_VALUE) {
                        case 0: {
                            if (GameCanvas.isMenuOpen && (GameCanvas.interrogationTopics[GameCanvas.listedTopics[GameCanvas.topicChoice]].attributes[6] & 0x2) == 0x0) {
                                setSoftKeys(2, 8);
                                break;
                            }
                            break;
                        }
                        case 17: {
                            if (GameCanvas.terminalType == 1) {
                                if (GameCanvas.codeEntryState == 6 && !hasActiveTasks()) {
                                    setSoftKeys(24, 9);
                                    break;
                                }
                                setSoftKeys(0, 9);
                                break;
                            }
                            break;
                        }
                        case 7: {
                            if (GameCanvas.statePages[GameCanvas.stateTop] != -1) {
                                if (GameCanvas.nestedPaintDepth == 0 && !GameCanvas.isMenuOpen && (GameCanvas.currentLocation == 9 || GameCanvas.currentLocation == 10 || GameCanvas.currentLocation == 11) && GameCanvas.questionCount > 1) {
                                    if (GameCanvas.interrogationMode == 2) {
                                        setSoftKeys(GameCanvas.pageSoftKeys[GameCanvas.statePages[GameCanvas.stateTop]][0], GameCanvas.pageSoftKeys[GameCanvas.statePages[GameCanvas.stateTop]][1]);
                                    }
                                    else {
                                        setSoftKeys(0, GameCanvas.pageSoftKeys[GameCanvas.statePages[GameCanvas.stateTop]][1]);
                                    }
                                }
                                break;
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                // Column selection wins when both flags are set. Offset 1 of the entry goes to
                // handleCommand; offset 2 picks sound 81 for 0 or 80 for 1, and any other value
                // plays nothing.
                int softKey = -1;
                if (isKeyPressed(65536) && GameCanvas.rightSoftKey != -1) {
                    softKey = GameCanvas.rightSoftKey;
                }
                else if (isKeyPressed(131072) && GameCanvas.leftSoftKey != -1) {
                    softKey = GameCanvas.leftSoftKey;
                }
                if (softKey != -1) {
                    handleCommand(GameCanvas.softKeys[softKey * 3 + 1], 0);
                    if (GameCanvas.softKeys[softKey * 3 + 2] == 0) {
                        SoundManager.playIndexed(81);
                    }
                    if (GameCanvas.softKeys[softKey * 3 + 2] == 1) {
                        SoundManager.playIndexed(80);
                    }
                }
                final int viewShakeDelta = GameCanvas.frameDelta;
                // The limit is tested before this frame's delta is added, so the motion runs one
                // frame past viewShakeDuration. On finish both anchors return to 0 and event 262 is
                // pushed once.
                if (GameCanvas.viewShakeElapsed >= 0) {
                    if (GameCanvas.viewShakeElapsed > GameCanvas.viewShakeDuration) {
                        GameCanvas.viewShakeElapsed = -1;
                        GameCanvas.viewShakeX = 0;
                        GameCanvas.viewShakeY = 0;
                        addEvent(262);
                    }
                    else {
                        GameCanvas.viewShakeElapsed += viewShakeDelta;
                        GameCanvas.viewShakePhaseX += viewShakeDelta;
                        GameCanvas.viewShakePhaseY += viewShakeDelta;
                        // Each axis swings between +viewShakeAmplitude and -viewShakeAmplitude with its own
                        // period, viewShakePeriodX for X and viewShakePeriodY for Y. When the phase reaches
                        // the period it restarts at 0 and the direction byte flips, so any
                        // overshoot is dropped rather than carried.
                        GameCanvas.viewShakeX = interpolate(GameCanvas.viewShakePhaseX, GameCanvas.viewShakeAmplitude, -GameCanvas.viewShakeAmplitude, GameCanvas.viewShakePeriodX, GameCanvas.viewShakeDirX);
                        if (GameCanvas.viewShakePhaseX >= GameCanvas.viewShakePeriodX) {
                            GameCanvas.viewShakePhaseX = 0;
                            GameCanvas.viewShakeDirX = (byte)((GameCanvas.viewShakeDirX == 0) ? 1 : 0);
                        }
                        GameCanvas.viewShakeY = interpolate(GameCanvas.viewShakePhaseY, GameCanvas.viewShakeAmplitude, -GameCanvas.viewShakeAmplitude, GameCanvas.viewShakePeriodY, GameCanvas.viewShakeDirY);
                        if (GameCanvas.viewShakePhaseY >= GameCanvas.viewShakePeriodY) {
                            GameCanvas.viewShakePhaseY = 0;
                            GameCanvas.viewShakeDirY = (byte)((GameCanvas.viewShakeDirY == 0) ? 1 : 0);
                        }
                    }
                }
                final int panelShakeDelta = GameCanvas.frameDelta;
                // The same scheme for the camera: panelShakeElapsed is the elapsed counter, panelShakeDuration the
                // limit, panelShakeAmplitude the amplitude, and panelShakePeriodX and panelShakePeriodY the periods;
                // stopShakes ends it.
                if (GameCanvas.panelShakeElapsed >= 0) {
                    if (GameCanvas.panelShakeElapsed > GameCanvas.panelShakeDuration) {
                        stopShakes();
                    }
                    else {
                        GameCanvas.panelShakeElapsed += panelShakeDelta;
                        GameCanvas.panelShakePhaseX += panelShakeDelta;
                        GameCanvas.panelShakePhaseY += panelShakeDelta;
                        GameCanvas.panelShakeX = interpolate(GameCanvas.panelShakePhaseX, GameCanvas.panelShakeAmplitude, -GameCanvas.panelShakeAmplitude, GameCanvas.panelShakePeriodX, GameCanvas.panelShakeDirX);
                        if (GameCanvas.panelShakePhaseX >= GameCanvas.panelShakePeriodX) {
                            GameCanvas.panelShakePhaseX = 0;
                            GameCanvas.panelShakeDirX = (byte)((GameCanvas.panelShakeDirX == 0) ? 1 : 0);
                        }
                        GameCanvas.panelShakeY = interpolate(GameCanvas.panelShakePhaseY, GameCanvas.panelShakeAmplitude, -GameCanvas.panelShakeAmplitude, GameCanvas.panelShakePeriodY, GameCanvas.panelShakeDirY);
                        if (GameCanvas.panelShakePhaseY >= GameCanvas.panelShakePeriodY) {
                            GameCanvas.panelShakePhaseY = 0;
                            GameCanvas.panelShakeDirY = (byte)((GameCanvas.panelShakeDirY == 0) ? 1 : 0);
                        }
                    }
                }
                final int flashDelta = GameCanvas.frameDelta;
                // flashPhase cycles through 0..flashPeriod, and the paint step fills the view only
                // when it has just wrapped to 0. With flashPeriod = 100 and a delta of 50 the phase
                // runs 50, 100, then 150 wraps to 0, so every third frame flashes. After
                // flashDuration the flash ends, event 263 is pushed, and both values go to -1.
                if (GameCanvas.flashTimer >= 0) {
                    GameCanvas.flashTimer += flashDelta;
                    if ((GameCanvas.flashPhase += flashDelta) > GameCanvas.flashPeriod) {
                        GameCanvas.flashPhase = 0;
                    }
                    if (GameCanvas.flashTimer > GameCanvas.flashDuration) {
                        addEvent(263);
                        GameCanvas.flashTimer = -1;
                        GameCanvas.flashDuration = -1;
                    }
                }
                final int transitionDelta = GameCanvas.frameDelta;
                // Two tracks, with transitionStarts using seven ints per track and transitionTargets eight. A track
                // runs while both of its active fields are 1. Its elapsed value at transitionStarts offset
                // 5 raises any target it has passed up to itself, so once both targets are reached
                // they equal it. Event 260 or 261 (256 + 4 + track) then fires and the track is
                // switched off. Until then flags 10 and 8 are set every frame unless busy.
                if (GameCanvas.cutscene && GameCanvas.transitionStarts != null && GameCanvas.transitionTargets != null) {
                    for (int i = 0; i < 2; ++i) {
                        if (GameCanvas.transitionStarts[i * 7 + 6] == 1 && GameCanvas.transitionTargets[i * 8 + 5] == 1) {
                            GameCanvas.transitionStarts[i * 7 + 5] += transitionDelta;
                            if (GameCanvas.transitionStarts[i * 7 + 5] >= GameCanvas.transitionTargets[i * 8 + 6]) {
                                GameCanvas.transitionTargets[i * 8 + 6] = GameCanvas.transitionStarts[i * 7 + 5];
                            }
                            if (GameCanvas.transitionStarts[i * 7 + 5] >= GameCanvas.transitionTargets[i * 8 + 7]) {
                                GameCanvas.transitionTargets[i * 8 + 7] = GameCanvas.transitionStarts[i * 7 + 5];
                            }
                            if (GameCanvas.transitionStarts[i * 7 + 5] == GameCanvas.transitionTargets[i * 8 + 6] && GameCanvas.transitionStarts[i * 7 + 5] == GameCanvas.transitionTargets[i * 8 + 7]) {
                                addEvent(256 + i + 4);
                                GameCanvas.transitionStarts[i * 7 + 6] = 0;
                                GameCanvas.transitionTargets[i * 8 + 5] = 0;
                            }
                            else if (!GameCanvas.letterboxShown) {
                                addWindowFlags(10, 1);
                                addWindowFlags(8, 1);
                            }
                        }
                    }
                }
                if (GameCanvas.objects != null) {
                    for (int j = 0; j < GameCanvas.objects.length; ++j) {
                        if (GameCanvas.objects[j] != null && GameCanvas.objects[j].alive) {
                            final Sprite2 obj = GameCanvas.objects[j];
                            if (obj.alive) {
                                // Attribute 6 bit 0x4 makes a sprite a candidate for display, and
                                // every rule below can only hide it again. When visibleObjectMask is not
                                // -1 it is a mask that attributes[4] must share a bit with.
                                if ((obj.attributes[6] & 0x4) != 0x0) {
                                    obj.activate();
                                    if (GameCanvas.visibleObjectMask != -1 && (obj.attributes[4] & GameCanvas.visibleObjectMask) == 0x0) {
                                        obj.deactivate();
                                    }
                                    // Kinds 1 and 2 need a bit shared between shownObjectKinds and
                                    // extras[4]. Bit 0x10000 in extras[4] waives this only
                                    // while bit 0 of shownObjectKinds is clear. Kind 4 shows only with
                                    // bit 0 set, and kind 3 needs a bit shared with extras[3].
                                    if (obj.kind == 1 || obj.kind == 2) {
                                        if ((GameCanvas.shownObjectKinds & 0x1) != 0x0 && (GameCanvas.shownObjectKinds & obj.extras[4]) == 0x0) {
                                            obj.deactivate();
                                        }
                                        else if ((GameCanvas.shownObjectKinds & obj.extras[4]) == 0x0 && (obj.extras[4] & 0x10000) == 0x0) {
                                            obj.deactivate();
                                        }
                                    }
                                    else if (obj.kind == 4) {
                                        if ((GameCanvas.shownObjectKinds & 0x1) == 0x0) {
                                            obj.deactivate();
                                        }
                                    }
                                    else if (obj.kind == 3 && (GameCanvas.shownObjectKinds & obj.extras[3]) == 0x0) {
                                        obj.deactivate();
                                    }
                                }
                                else {
                                    obj.deactivate();
                                }
                                // Hidden sprites are still updated; attribute 6 bit 0x2 selects
                                // unfreeze instead of freeze.
                                if ((obj.attributes[6] & 0x2) != 0x0) {
                                    obj.unfreeze();
                                }
                                else {
                                    obj.freeze();
                                }
                            }
                        }
                    }
                }
                // Animations stand still in auto mode, during a fade and in state 14.
                if (!GameCanvas.pauseMenuOpen && !isMessageActive() && (GameCanvas.stateStack[GameCanvas.stateTop] & Integer.MAX_VALUE) != 0xE) {
                    updateAnimations(-1, false, GameCanvas.frameDelta);
                }
                // Set to 4 on code 7, so level is marked dirty on the next four updates.
                if (GameCanvas.resumeRedrawFrames > 0) {
                    --GameCanvas.resumeRedrawFrames;
                    markDirty(level);
                }
                if (GameCanvas.resumeMusicDelay > 0) {
                    // At most 75 is taken per update, so a long frame cannot cut the wait short; a
                    // 1000 timer needs at least 14 updates (13 × 75 = 975). Once the timer is at
                    // or below 0 this block is not entered again, so the sound or music starts
                    // only once.
                    GameCanvas.resumeMusicDelay -= Math.min(GameCanvas.frameDelta, 75);
                    // With sound 71 prepared (menuMusicPaused, set on code 6), the end plays it if the
                    // target is 71 and otherwise only clears the flag. Without it, any target of 0
                    // or more starts as music.
                    if (GameCanvas.resumeMusicDelay <= 0 && GameCanvas.menuMusicPaused) {
                        if (GameCanvas.resumeMusicId == 71) {
                            SoundManager.playIndexed(GameCanvas.resumeMusicId);
                        }
                        GameCanvas.menuMusicPaused = false;
                    }
                    else if (GameCanvas.resumeMusicDelay <= 0 && GameCanvas.resumeMusicId >= 0) {
                        SoundManager.play(GameCanvas.resumeMusicId, 2);
                    }
                }
                if (hasValidStackSlot() && (getCursorStyle() == 512 || getCursorStyle() == 1024 || getCursorStyle() == 2048)) {
                    setObjectField(1, 8, 7, -1);
                }
                break;
            }
            case 4: {
                // Leaving saves the active page's current frame, which code 7 restores, and clears
                // flag 64 on buttons 12 to 19, 22 and 23.
                GameCanvas.menuVisibleStarts[GameCanvas.activeMenu] = GameCanvas.menuSelections[GameCanvas.activeMenu];
                clearKeys();
                setAnimationFlag(GameCanvas.animationIds[22], false);
                setAnimationFlag(GameCanvas.animationIds[23], false);
                setAnimationFlag(GameCanvas.animationIds[16], false);
                setAnimationFlag(GameCanvas.animationIds[17], false);
                setAnimationFlag(GameCanvas.animationIds[18], false);
                setAnimationFlag(GameCanvas.animationIds[19], false);
                setAnimationFlag(GameCanvas.animationIds[12], false);
                setAnimationFlag(GameCanvas.animationIds[13], false);
                setAnimationFlag(GameCanvas.animationIds[14], false);
                setAnimationFlag(GameCanvas.animationIds[15], false);
                break;
            }
            case 5: {
                markDirty(level);
                // With an action on level and no banner, the cursor is the action's pair from
                // pageSoftKeys, adjusted per state. In state 7 outside a menu, modes 9 to 11 zero
                // the first value. State 4 zeroes the second unless an item is equipped or the
                // combo count is 3, and state 5 zeroes it while frozen. State 9 uses (23, 0) while
                // a dialog is open. State 13 uses (0, 1) for action 21 when the key is held. While
                // a banner shows, the cursor is left as it is.
                if (GameCanvas.statePages[level] != -1) {
                    if (GameCanvas.nestedPaintDepth == 0) {
                        if ((GameCanvas.stateStack[GameCanvas.stateTop] & Integer.MAX_VALUE) == 0x7) {
                            if (!GameCanvas.isMenuOpen) {
                                if (GameCanvas.currentLocation != 9 && GameCanvas.currentLocation != 10 && GameCanvas.currentLocation != 11) {
                                    setSoftKeys(GameCanvas.pageSoftKeys[GameCanvas.statePages[level]][0], GameCanvas.pageSoftKeys[GameCanvas.statePages[level]][1]);
                                }
                                else {
                                    setSoftKeys(0, GameCanvas.pageSoftKeys[GameCanvas.statePages[level]][1]);
                                }
                            }
                            else {
                                setSoftKeys(GameCanvas.pageSoftKeys[GameCanvas.statePages[level]][0], GameCanvas.pageSoftKeys[GameCanvas.statePages[level]][1]);
                            }
                        }
                        else if ((GameCanvas.stateStack[GameCanvas.stateTop] & Integer.MAX_VALUE) == 0x4) {
                            if ((GameCanvas.itemListFromScript != 0 && GameCanvas.itemListAction != -1) || GameCanvas.itemListKind == 3) {
                                setSoftKeys(GameCanvas.pageSoftKeys[GameCanvas.statePages[level]][0], GameCanvas.pageSoftKeys[GameCanvas.statePages[level]][1]);
                            }
                            else {
                                setSoftKeys(GameCanvas.pageSoftKeys[GameCanvas.statePages[level]][0], 0);
                            }
                        }
                        else if ((GameCanvas.stateStack[GameCanvas.stateTop] & Integer.MAX_VALUE) == 0x5) {
                            if (GameCanvas.menuDisabled) {
                                setSoftKeys(GameCanvas.pageSoftKeys[GameCanvas.statePages[level]][0], 0);
                            }
                            else {
                                setSoftKeys(GameCanvas.pageSoftKeys[GameCanvas.statePages[level]][0], GameCanvas.pageSoftKeys[GameCanvas.statePages[level]][1]);
                            }
                        }
                        else if ((GameCanvas.stateStack[GameCanvas.stateTop] & Integer.MAX_VALUE) == 0x9) {
                            if (GameCanvas.gameCompleted) {
                                setSoftKeys(23, 0);
                            }
                            else {
                                setSoftKeys(GameCanvas.pageSoftKeys[GameCanvas.statePages[level]][0], GameCanvas.pageSoftKeys[GameCanvas.statePages[level]][1]);
                            }
                        }
                        else if ((GameCanvas.stateStack[GameCanvas.stateTop] & Integer.MAX_VALUE) == 0xD) {
                            if (GameCanvas.statePages[level] == 21 && GameCanvas.inMainMenu) {
                                setSoftKeys(0, 1);
                            }
                            else {
                                setSoftKeys(GameCanvas.pageSoftKeys[GameCanvas.statePages[level]][0], GameCanvas.pageSoftKeys[GameCanvas.statePages[level]][1]);
                            }
                        }
                        else {
                            setSoftKeys(GameCanvas.pageSoftKeys[GameCanvas.statePages[level]][0], GameCanvas.pageSoftKeys[GameCanvas.statePages[level]][1]);
                        }
                    }
                }
                else {
                    // Without an action each state has a fixed default; states not listed keep the
                    // current cursor.
                    switch (GameCanvas.stateStack[GameCanvas.stateTop] & Integer.MAX_VALUE) {
                        case 0: {
                            if ((getCursorStyle() & 0x80) == 0x80) {
                                setSoftKeys(0, 0);
                                break;
                            }
                            setSoftKeys(0, (GameCanvas.currentLocation == 1) ? 9 : 8);
                            break;
                        }
                        case 1: {
                            setSoftKeys(GameCanvas.locationObject.extras[11], GameCanvas.locationObject.extras[10]);
                            break;
                        }
                        case 2: {
                            setSoftKeys(3, 9);
                            break;
                        }
                        case 3: {
                            setSoftKeys(3, 9);
                            break;
                        }
                        case 7: {
                            if (!GameCanvas.isMenuOpen) {
                                setSoftKeys(GameCanvas.locationObject.extras[11], GameCanvas.locationObject.extras[10]);
                            }
                            break;
                        }
                        case 8: {
                            setSoftKeys(-1, -1);
                            break;
                        }
                        case 12: {
                            setSoftKeys(0, 0);
                            break;
                        }
                        case 14: {
                            setSoftKeys(getTopWindowField(12), getTopWindowField(13));
                            break;
                        }
                        case 17: {
                            if (GameCanvas.terminalType == 5) {
                                setSoftKeys(GameCanvas.locationObject.extras[11], GameCanvas.locationObject.extras[10]);
                                break;
                            }
                            setSoftKeys(0, 9);
                            break;
                        }
                        case 19: {
                            setSoftKeys(3, 9);
                            break;
                        }
                        case 20: {
                            setSoftKeys(3, 9);
                            break;
                        }
                        case 22: {
                            setSoftKeys(3, 9);
                            break;
                        }
                        case 23: {
                            setSoftKeys(3, 9);
                            break;
                        }
                        case 24: {
                            setSoftKeys(0, 5);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                // Key state is cleared only after the cursor has been chosen.
                clearKeys();
                break;
            }
            case 3: {
                // Outside mode 1 the rectangles and bottom panel are drawn first. In mode 1 the
                // bottom panel is drawn last, over everything, and flag 10 is set.
                if (GameCanvas.currentLocation != 1) {
                    drawTransitions(GameCanvas.screenGraphics);
                    if (GameCanvas.bottomPanelDirty) {
                        drawBottomPanel();
                    }
                }
                // Groups are drawn back to front from 6 to 2. Group 3 is never drawn here, and
                // group 4 is left out in state 0.
                for (int k = 6; k >= 2; --k) {
                    if ((GameCanvas.stateStack[GameCanvas.stateTop] & Integer.MAX_VALUE) != 0x0 || k != 4) {
                        if (k != 3) {
                            drawGroup(GameCanvas.drawGraphics, k, true);
                        }
                    }
                }
                // Requests 20 and 21 are consumed when painted, so each request redraws once.
                if (removeEvent(20)) {
                    removeAllEvents(20);
                    // In auto mode, action 22 takes the same path as action 23.
                    if (GameCanvas.statePages[level] == 23 || (GameCanvas.pauseMenuOpen && GameCanvas.statePages[level] == 22)) {
                        addWindowFlags(10, 1);
                        if (GameCanvas.hudWindowShown) {
                            paintWindow(10, 0, 0);
                            drawTransitions(GameCanvas.screenGraphics);
                        }
                    }
                    else {
                        addWindowFlags(8, 1);
                        drawOverlays();
                    }
                }
                if (removeEvent(21)) {
                    removeAllEvents(21);
                    // Layer 4 is painted over group 2, so group 2 is drawn again on top; an
                    // alignMode other than 0 shifts the layer 80 pixels left.
                    if (GameCanvas.alignMode == 0) {
                        paintWindow(4, 0, 0);
                    }
                    else {
                        paintWindow(4, -80, 0);
                    }
                    addWindowFlags(4, 1);
                    drawGroup(GameCanvas.drawGraphics, 2, true);
                }
                final Graphics screen = GameCanvas.screenGraphics;
                if (GameCanvas.flashTimer >= 0 && GameCanvas.flashPhase <= 0) {
                    setClipMode(GameCanvas.drawGraphics, 1);
                    screen.setColor(GameCanvas.flashColor);
                    screen.fillRect(GameCanvas.viewX, GameCanvas.viewY, GameCanvas.viewWidth, GameCanvas.viewHeight);
                }
                if (isMessageActive()) {
                    final int barDelta = GameCanvas.frameDelta;
                    if (GameCanvas.barDuration > 0) {
                        // When the bar ends, event 264 is pushed once and barDuration becomes -1,
                        // which stops both this block and the drawing below; barElapsed still gets
                        // this frame's delta after being zeroed.
                        if (GameCanvas.barElapsed > GameCanvas.barDuration) {
                            addEvent(264);
                            GameCanvas.barElapsed = 0;
                            GameCanvas.barDuration = -1;
                        }
                        GameCanvas.barElapsed += barDelta;
                    }
                    final Graphics graphics = GameCanvas.drawGraphics;
                    if (GameCanvas.barDuration > 0) {
                        // Progress on a 0..256 scale, which reduces to barElapsed * 256 /
                        // barDuration; 250 elapsed of 1000 gives 64. The shifts by 8 are done in
                        // int before widening, so this holds only while both values stay below
                        // 2^23.
                        int progress = (int)(((long)(GameCanvas.barElapsed << 8) << 16) / (GameCanvas.barDuration << 8) >> 8);
                        if (progress > 256) {
                            progress = 256;
                        }
                        if (!GameCanvas.barIncreasing) {
                            progress = 256 - progress;
                        }
                        // Stripe height is progress / 16, from 0 to 16 rows; progress = 64 gives 4. The ten
                        // stripes start 16 rows apart, so at 256 they cover rows 0 to 159 across
                        // the 128-pixel width.
                        final int stripeHeight = (int)((long)progress << 12 >> 8) >> 8;
                        graphics.setColor(0);
                        graphics.fillRect(0, 160, 128, 0);
                        for (int stripe = 0; stripe < 10; ++stripe) {
                            fillStripes(GameCanvas.barColor, 0, stripe << 4, 128, stripeHeight, 1, graphics);
                        }
                    }
                }
                if (GameCanvas.currentLocation == 1 && GameCanvas.bottomPanelDirty) {
                    drawBottomPanel();
                    addWindowFlags(10, 1);
                    break;
                }
                break;
            }
            case 7: {
                GameCanvas.paused = true;
                // Entering runs code 5 first to choose the cursor, then restores the page frame
                // saved by code 4.
                updateState(level, 5);
                GameCanvas.menuSelections[GameCanvas.activeMenu] = GameCanvas.menuVisibleStarts[GameCanvas.activeMenu];
                // Command 22 is issued on entry only outside states 4, 5, 8, 9, 10, 11, 12, 13,
                // 14, 16 and 24. It also needs the canvas not busy, no fade, mode other than -1,
                // and not state 0 with bit 0x80 of the high state set.
                if ((GameCanvas.stateStack[GameCanvas.stateTop] & Integer.MAX_VALUE) != 0x4) {
                    if ((GameCanvas.stateStack[GameCanvas.stateTop] & Integer.MAX_VALUE) != 0x5) {
                        if ((GameCanvas.stateStack[GameCanvas.stateTop] & Integer.MAX_VALUE) != 0x8) {
                            if ((GameCanvas.stateStack[GameCanvas.stateTop] & Integer.MAX_VALUE) != 0xE) {
                                if ((GameCanvas.stateStack[GameCanvas.stateTop] & Integer.MAX_VALUE) != 0xD) {
                                    if ((GameCanvas.stateStack[GameCanvas.stateTop] & Integer.MAX_VALUE) != 0x9) {
                                        if ((GameCanvas.stateStack[GameCanvas.stateTop] & Integer.MAX_VALUE) != 0xB) {
                                            if ((GameCanvas.stateStack[GameCanvas.stateTop] & Integer.MAX_VALUE) != 0x18) {
                                                if ((GameCanvas.stateStack[GameCanvas.stateTop] & Integer.MAX_VALUE) != 0xC) {
                                                    if ((GameCanvas.stateStack[GameCanvas.stateTop] & Integer.MAX_VALUE) != 0x10) {
                                                        if ((GameCanvas.stateStack[GameCanvas.stateTop] & Integer.MAX_VALUE) != 0xA) {
                                                            if (!GameCanvas.letterboxShown) {
                                                                if (((GameCanvas.stateStack[GameCanvas.stateTop] & Integer.MAX_VALUE) != 0x0 || (getCursorStyle() & 0x80) != 0x80) && !isMessageActive() && GameCanvas.currentLocation != -1) {
                                                                    if (GameCanvas.currentLocation == 1 && GameCanvas.paused) {
                                                                        GameCanvas.focusIndex = GameCanvas.hoverIndex;
                                                                    }
                                                                    handleCommand(22, 0);
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Without the key and outside state 10, the player's music (extras[12]) starts
                // after a 1000 wait, except in state 8, in auto mode or when the player has none.
                // With the key or in state 10, the target is 71 instead.
                if (!GameCanvas.inMainMenu && (GameCanvas.stateStack[GameCanvas.stateTop] & Integer.MAX_VALUE) != 0xA) {
                    if ((GameCanvas.stateStack[GameCanvas.stateTop] & Integer.MAX_VALUE) != 0x8 && !GameCanvas.pauseMenuOpen && GameCanvas.locationObject != null && GameCanvas.locationObject.extras[12] != -1) {
                        SoundManager.stopAll();
                        GameCanvas.resumeMusicDelay = 1000;
                        GameCanvas.resumeMusicId = GameCanvas.locationObject.extras[12];
                        GameCanvas.musicRestartPending = false;
                    }
                }
                else {
                    GameCanvas.resumeMusicDelay = 1000;
                    GameCanvas.resumeMusicId = 71;
                }
                GameCanvas.resumeRedrawFrames = 4;
                // State 13 gets an immediate update and paint on entry. In auto mode with action
                // 22, auto mode is off for those two calls, so animations advance and the paint
                // takes the non-auto path; it is then restored.
                if ((GameCanvas.stateStack[GameCanvas.stateTop] & Integer.MAX_VALUE) == 0xD) {
                    if (GameCanvas.pauseMenuOpen && GameCanvas.statePages[level] == 22) {
                        GameCanvas.pauseMenuOpen = false;
                        updateState(level, 2);
                        updateState(level, 3);
                        GameCanvas.pauseMenuOpen = true;
                        break;
                    }
                    updateState(level, 2);
                    updateState(level, 3);
                    break;
                }
                break;
            }
            case 6: {
                // Sound 71 is prepared only if it is not already, then leave handling (code 4)
                // runs before the sound is stopped and released.
                if (!GameCanvas.menuMusicPaused) {
                    GameCanvas.menuMusicPaused = SoundManager.isMusicPlaying(71);
                }
                updateState(level, 4);
                SoundManager.stopAll();
                SoundManager.closeAll();
                break;
            }
        }
    }

    /**
     * Restores the free list to the identity order 0..249, so every animation array must hold at
     * least 250 entries.
     */
    private static void resetAnimations() {
        GameCanvas.animSlotsUsed = 0;
        for (short id = 0; id < 250; ++id) {
            GameCanvas.animSlotIds[id] = id;
            GameCanvas.animSprites[id] = null;
            GameCanvas.animTickSteps[id] = 65536;
            GameCanvas.animClocks[id] = 0;
            GameCanvas.appliedAnimTargets[id] = -2;
            GameCanvas.animTargets[id] = -1;
            GameCanvas.prevAnimTargetArgs[id] = -2;
            GameCanvas.animTargetArgs[id] = -1;
        }
    }

    /**
     * Takes the next free slot and returns its id, or -1 when all 250 are in use. Values are
     * narrowed when stored: x, y and endEvent to short; palette, group, endMode, mirrorFlags and
     * targetKind to byte. Out-of-range values wrap.
     */
    private static short addAnimation(final Sprite sprite, final int palette, final int x, final int y, final int sequence, final int group, final int endMode, final boolean b, final boolean b2, final int n7, final int n8, final int endEvent, final int mirrorFlags, final int targetKind) {
        if (GameCanvas.animSlotsUsed >= 250) {
            System.out.println("Maximum number animations reached.");
            return -1;
        }
        final short id = GameCanvas.animSlotIds[GameCanvas.animSlotsUsed];
        ++GameCanvas.animSlotsUsed;
        GameCanvas.animDrawnX[id] = 0;
        GameCanvas.animDrawnY[id] = 0;
        GameCanvas.animBoxX[id] = 0;
        GameCanvas.animBoxY[id] = 0;
        GameCanvas.animBoxWidth[id] = 0;
        GameCanvas.animBoxHeight[id] = 0;
        GameCanvas.frameFlag10Events[id] = 0;
        GameCanvas.frameFlag20Events[id] = 0;
        GameCanvas.animStateBits[id] = 0;
        GameCanvas.animMirrorFlags[id] = 0;
        final int n18 = 0;
        if (id >= 0) {
            GameCanvas.animSprites[id] = sprite;
            GameCanvas.animPalettes[id] = (byte)palette;
            GameCanvas.animPosX[id] = (short)x;
            GameCanvas.animPosY[id] = (short)y;
            GameCanvas.animMirrorFlags[id] = (byte)mirrorFlags;
            setAnimSequence(id, sequence, 0);
            GameCanvas.animGroups[id] = (byte)group;
            GameCanvas.animEndModes[id] = (byte)endMode;
            GameCanvas.animStateBits[id] |= (byte)(b ? 1 : 0);
            GameCanvas.animStateBits[id] |= (byte)((n18 != 0) ? 2 : 0);
            // Bit 64 is the bit setAnimationFlag toggles, so a new animation starts with it set;
            // queuedAnims and queuedEndModes start at -1.
            GameCanvas.animStateBits[id] |= 64;
            GameCanvas.queuedAnims[id] = -1;
            GameCanvas.queuedEndModes[id] = -1;
            GameCanvas.animEndEvents[id] = (short)endEvent;
            GameCanvas.animTickSteps[id] = 65536;
            GameCanvas.animClocks[id] = 0;
            setAnimClipMode(id, 0);
            GameCanvas.animTargetKinds[id] = (byte)targetKind;
        }
        return id;
    }

    /**
     * The animation gets palette 0, end event 0 and mirror flags 0; the last argument becomes its
     * targetKind.
     */
    public static final short addSimpleAnimation(final Sprite sprite, final int n, final int x, final int y, final int sequence, final int group, final int endMode, final boolean b, final int targetKind) {
        return addAnimation(sprite, 0, x, y, sequence, group, endMode, b, false, -1, -1, 0, 0, targetKind);
    }

    /**
     * Restarts an existing slot on sequence and resets its endMode and targetKind to 2, its queued
     * animation to -1, and its queued end mode and end event to 0. Negative ids are ignored.
     */
    private static void initAnimation(final short spriteId, final int sequence, final int n3, final int n4) {
        if (spriteId >= 0) {
            setAnimSequence(spriteId, sequence, 0);
            GameCanvas.animEndModes[spriteId] = 2;
            GameCanvas.queuedAnims[spriteId] = -1;
            GameCanvas.queuedEndModes[spriteId] = 0;
            GameCanvas.animEndEvents[spriteId] = 0;
            GameCanvas.animTargetKinds[spriteId] = 2;
        }
    }

    /**
     * Sets or clears bit 64; -65 is ~64, so other bits stay. Bit 32 is set every time, even when
     * bit 64 did not change. Negative ids, such as -1 from a full addAnimation, are ignored.
     */
    public static final void setAnimationFlag(final short spriteId, final boolean visible) {
        if (spriteId < 0) {
            return;
        }
        if (visible) {
            GameCanvas.animStateBits[spriteId] |= 64;
        }
        else {
            GameCanvas.animStateBits[spriteId] &= -65;
        }
        GameCanvas.animStateBits[spriteId] |= 32;
    }

    /**
     * This sets the animation and frame and takes the timer from that frame's duration; the timer
     * stays 0 when the slot has no sprite. Negative ids, such as the -1 returned by release, are
     * ignored.
     */
    private static void setAnimSequence(short spriteId, int sequence, int frame) {
        if (spriteId < 0) {
            return;
        }
        animSequences[spriteId] = (byte) sequence;
        animSequenceFrames[spriteId] = (byte) frame;
        animFrameTimers[spriteId] = 0;
        if (animSprites[spriteId] != null) {
            animFrameTimers[spriteId] = (byte) animSprites[spriteId].frameDuration(sequence, frame);
        }
        animStateBits[spriteId] |= 0x20;
    }

    private static void markFinished(short spriteId) {
        if (spriteId < 0) {
            return;
        }
        animStateBits[spriteId] |= 8;
    }

    /**
     * While bit 4 is set, updateAnimations skips the sprite entirely.
     */
    public static final void freeze(short spriteId) {
        if (spriteId < 0) {
            return;
        }
        animStateBits[spriteId] |= 4;
    }

    public static final void unfreeze(short spriteId) {
        if (spriteId < 0) {
            return;
        }
        animStateBits[spriteId] &= ~4;
    }

    /**
     * Coordinates are stored as shorts, so values outside -32768..32767 wrap.
     */
    public static final void setPosition(short spriteId, int x, int y) {
        if (spriteId < 0) {
            return;
        }
        animPosX[spriteId] = (short) x;
        animPosY[spriteId] = (short) y;
    }

    public static final void setAnimPalette(short spriteId, int palette) {
        if (spriteId < 0) {
            return;
        }
        animPalettes[spriteId] = (byte) palette;
    }

    /**
     * The removed id is swapped with the last active one, so list order is not kept. Target A is
     * reset to -2 against B's -1, so the two never match and the next targeted draw reapplies its
     * frame.
     */
    private static void removeActiveAt(int index) {
        if (animSlotsUsed > 0) {
            --animSlotsUsed;
            short id = animSlotIds[index];
            animSlotIds[index] = animSlotIds[animSlotsUsed];
            animSlotIds[animSlotsUsed] = id;
            animSprites[id] = null;
            animTargets[id] = -1;
            appliedAnimTargets[id] = -2;
            animTargetArgs[id] = -1;
            prevAnimTargetArgs[id] = -2;
        }
    }

    /**
     * This always returns -1, so callers can write id = release(id). The slot is only marked here;
     * it leaves the active list during a later updateAnimations.
     */
    public static final short release(short spriteId) {
        if (spriteId != -1) {
            markFinished(spriteId);
            // Unfreezing is required here. The update loop skips frozen sprites before it checks
            // the finished bit, so a frozen sprite would never get its removal mark.
            unfreeze(spriteId);
            spriteId = -1;
        }
        return spriteId;
    }

    public static final void updateAnimations(int kind, boolean skipUpdate, int delta) {
        int idx;
        // Marked sprites are removed even when skipUpdate is set.
        for (idx = 0; idx < animSlotsUsed; ++idx) {
            short spriteId = animSlotIds[idx];
            if ((animStateBits[spriteId] & 16) != 0) {
                // The id swapped in from the end now sits at idx, so idx is stepped back to test
                // it too.
                removeActiveAt(idx);
                --idx;
            }
        }
        if (skipUpdate) {
            return;
        }
        for (idx = 0; idx < animSlotsUsed; ++idx) {
            short id = animSlotIds[idx];
            // A kind of -1 updates every group; any other value updates only the sprites whose
            // group equals kind.
            if (kind != -1 && kind != animGroups[id]) {
                continue;
            }
            if (id < 0 || (animStateBits[id] & 4) != 0) {
                continue;
            }
            boolean finished = (animStateBits[id] & 8) != 0;
            if (finished) {
                // finished sprites are dropped on the next update
                animStateBits[id] |= 0x10;
            }
            Sprite sprite = animSprites[id];
            if (finished) {
                continue;
            }
            // advance the 16.16 fixed-point clock and take whole ticks from it
            animTickSteps[id] = (int) (((long) (delta << 16) << 32) / 6553600L >> 16);
            animClocks[id] += animTickSteps[id];
            int ticks;
            // Only whole ticks are taken off and the fraction is kept. For example, elapsed
            // 0x18000 yields one tick and leaves 0x8000 for the next update.
            if (animClocks[id] >= 65536) {
                ticks = animClocks[id] >> 16;
                animClocks[id] -= ticks << 16;
            } else {
                ticks = 0;
            }
            // The sign bit of the level's stateStack entry is masked off before the comparison.
            if (animTargets[id] != -1 && (stateStack[stateTop] & Integer.MAX_VALUE) != 8) {
                int target = animTargets[id];
                byte targetKind = animTargetKinds[id];
                Sprite2 obj;
                if (targetKind == 0 && objects != null && target < objects.length && objects[target].animationId == id
                        && (obj = objects[target]).alive) {
                    // Bit 2 of attributes[6] enables this per-update placement, and bit 1 shifts x by
                    // boundsRect[2].
                    if (((short) obj.attributes[6] & 2) != 0) {
                        if (obj.kind == 3 && obj.sprite != null) {
                            int px = obj.getScreenX();
                            int py = obj.getScreenY();
                            int dx = worldToScreenX(px);
                            int dy = worldToScreenY(py);
                            setAnimPalette(obj.animationId, obj.extras[2]);
                            if (((short) obj.attributes[6] & 1) != 0) {
                                dx += boundsRect[2];
                            }
                            setPosition(obj.animationId, dx, dy);
                            // The layer is redrawn only while the camera position differs from the
                            // one last recorded in drawnCameraX and drawnCameraY.
                            if (isTileUsed(obj.slot) && obj.slot == 1
                                    && (drawnCameraX[cameraIndex] != cameraCenterX[cameraIndex]
                                    || drawnCameraY[cameraIndex] != cameraCenterY[cameraIndex])) {
                                boolean incremental = true;
                                // These are the tile column and row under the top-left corner of
                                // the view, clamped to 0 below.
                                int startX = (cameraCenterX[cameraIndex] + viewShakeX - (viewWidth >> 1)) / layerTileSizes[0][0];
                                int startY = (cameraCenterY[cameraIndex] + viewShakeY - (viewHeight >> 1)) / layerTileSizes[0][1];
                                if (startX < 0) {
                                    startX = 0;
                                }
                                if (startY < 0) {
                                    startY = 0;
                                }
                                int layerNo = 0;
                                int tileW = layerTileSizes[layerNo][0];
                                int tileH = layerTileSizes[layerNo][1];
                                int cx = backBufferWidth / tileW;
                                int cy = backBufferHeight / tileH;
                                int stopXStart = startX;
                                int stopXEnd = startX;
                                int stopYStart = startY;
                                int stopYEnd = startY;
                                // work out which columns and rows came into view since the last scroll
                                if (layerTileSizes[layerNo][2] < startX) {
                                    stopXStart = layerTileSizes[layerNo][2] + cx;
                                    stopXEnd = startX + cx;
                                    if (stopXStart < stopXEnd - cx) {
                                        stopXStart = stopXEnd - cx;
                                    }
                                    if (stopXEnd > layerSizes[layerNo][0]) {
                                        stopXEnd = layerSizes[layerNo][0];
                                    }
                                } else if (startX < layerTileSizes[layerNo][2]) {
                                    stopXEnd = layerTileSizes[layerNo][2];
                                    stopXStart = startX;
                                    if (stopXEnd > stopXStart + cx) {
                                        stopXEnd = stopXStart + cx;
                                    }
                                    if (stopXStart < 0) {
                                        stopXStart = 0;
                                    }
                                }
                                if (layerTileSizes[layerNo][3] < startY) {
                                    stopYStart = layerTileSizes[layerNo][3] + cy;
                                    stopYEnd = startY + cy;
                                    if (stopYStart < stopYEnd - cy) {
                                        stopYStart = stopYEnd - cy;
                                    }
                                    if (stopYEnd > layerSizes[layerNo][1]) {
                                        stopYEnd = layerSizes[layerNo][1];
                                    }
                                } else if (startY < layerTileSizes[layerNo][3]) {
                                    stopYEnd = layerTileSizes[layerNo][3];
                                    stopYStart = startY;
                                    if (stopYEnd > stopYStart + cy) {
                                        stopYEnd = stopYStart + cy;
                                    }
                                    if (stopYStart < 0) {
                                        stopYStart = 0;
                                    }
                                }
                                // The new start is stored only after the ranges are worked out,
                                // because the comparisons above need the previous values.
                                layerTileSizes[layerNo][2] = startX;
                                layerTileSizes[layerNo][3] = startY;
                                if (incremental) {
                                    // Three passes cover the newly visible area without overlap.
                                    // The first draws the new columns in rows above the new row
                                    // strip, the second draws the new rows across the view width,
                                    // and the third draws the new columns in rows below that
                                    // strip. Passes for an axis that did not scroll come out
                                    // empty.
                                    if (stopXStart < stopXEnd) {
                                        int rowEnd = stopYStart;
                                        if (stopYStart > layerSizes[layerNo][1]) {
                                            rowEnd = layerSizes[layerNo][1];
                                        }
                                        int rowStart = startY;
                                        if (startY < 0) {
                                            rowStart = 0;
                                        }
                                        for (int row = rowStart; row < rowEnd; row++) {
                                            drawLayerRow(backGraphics, stopXStart, stopXEnd, row, layerNo);
                                        }
                                    }
                                    if (stopYStart < stopYEnd) {
                                        int colEnd;
                                        if ((colEnd = startX + cx) > layerSizes[layerNo][0]) {
                                            colEnd = layerSizes[layerNo][0];
                                        }
                                        for (int row = stopYStart; row < stopYEnd; row++) {
                                            drawLayerRow(backGraphics, startX, colEnd, row, layerNo);
                                        }
                                    }
                                    if (stopXStart < stopXEnd) {
                                        int rowEnd;
                                        if ((rowEnd = startY + cy) > layerSizes[layerNo][1]) {
                                            rowEnd = layerSizes[layerNo][1];
                                        }
                                        int rowStart = stopYEnd;
                                        if (stopYEnd < 0) {
                                            rowStart = 0;
                                        }
                                        for (int row = rowStart; row < rowEnd; row++) {
                                            drawLayerRow(backGraphics, stopXStart, stopXEnd, row, layerNo);
                                        }
                                    }
                                } else {
                                    int drawX = -((cameraCenterX[cameraIndex] - (viewWidth >> 1)) % tileW);
                                    int firstY = -((cameraCenterY[cameraIndex] - (viewHeight >> 1)) % tileH);
                                    for (int col = stopXStart; col < stopXEnd; col++) {
                                        int drawY = firstY;
                                        for (int row = stopYStart; row < stopYEnd; row++) {
                                            for (int k = 0; k < layerCells[layerNo][row][col].length; k++) {
                                                short tile = layerCells[layerNo][row][col][k][2];
                                                drawTile(backGraphics, layerCells[layerNo][row][col][k][0],
                                                        layerCells[layerNo][row][col][k][1], 0, tile, drawX,
                                                        drawY, true, 0, 0);
                                            }
                                            drawY += tileH;
                                        }
                                        drawX += tileW;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            if (sprite != null) {
                // Each tick counts the frame timer down, and the frame changes only when the timer
                // reaches 0 or less.
                while (ticks > 0) {
                    byte timer = (byte) (animFrameTimers[id] - 1);
                    animFrameTimers[id] = timer;
                    if (timer <= 0) {
                        int nextFrame = animSequenceFrames[id] + 1;
                        byte anim = animSequences[id];
                        int frameCount = sprite.getFrameCount(anim);
                        // Bit 0x20 is raised whenever the frame changes, as setAnimSequence also does.
                        animStateBits[id] |= 0x20;
                        // At the end of an animation, mode 1 switches to the queued animation in
                        // queuedAnims, clears the queue and takes queuedEndModes as its new mode; with
                        // nothing queued it finishes instead. Mode 2 loops to frame 0, and mode 3
                        // holds the last frame and freezes. Each of these endings pushes
                        // animEndEvents.
                        if (nextFrame >= frameCount) {
                            if (animEndModes[id] == 1) {
                                if (queuedAnims[id] != -1) {
                                    byte queued = animSequences[id] = queuedAnims[id];
                                    animEndModes[id] = queuedEndModes[id];
                                    queuedAnims[id] = -1;
                                    nextFrame = 0;
                                    animFrameTimers[id] = (byte) sprite.frameDuration(queued, 0);
                                } else {
                                    animStateBits[id] |= 8;
                                    addEvent(animEndEvents[id]);
                                }
                            } else if (animEndModes[id] == 2) {
                                nextFrame = 0;
                                animFrameTimers[id] = (byte) sprite.frameDuration(anim, 0);
                                addEvent(animEndEvents[id]);
                            } else if (animEndModes[id] == 3) {
                                nextFrame = frameCount - 1;
                                animFrameTimers[id] = (byte) sprite.frameDuration(anim, nextFrame);
                                animStateBits[id] |= 4;
                                addEvent(animEndEvents[id]);
                            }
                            animSequenceFrames[id] = (byte) nextFrame;
                        } else {
                            int flags;
                            // When a frame is entered, its flag 0x10 pushes frameFlag10Events and its
                            // flag 0x20 pushes frameFlag20Events.
                            if (((flags = sprite.frameFlags(anim, nextFrame)) & 0x10) != 0) {
                                addEvent(frameFlag10Events[id]);
                            }
                            if ((flags & 0x20) != 0) {
                                addEvent(frameFlag20Events[id]);
                            }
                            animSequenceFrames[id] = (byte) nextFrame;
                            animFrameTimers[id] = (byte) sprite.frameDuration(anim, nextFrame);
                        }
                    }
                    // After the first tick, a sprite that has become frozen or finished stops
                    // using up ticks. This way a large delta cannot run it past its end or its
                    // held frame.
                    if (--ticks > 0 && (animStateBits[id] & 0xc) != 0) {
                        ticks = 0;
                    }
                }
            }
        }
    }

    /**
     * Only sprites of group kind are drawn. A sprite takes the special path only when it is not
     * finished, has bit 0x40 set and has a target. When useDefault is false, that path has already
     * drawn the sprite or chose not to, so the plain drawAnimation is skipped.
     */
    private static void drawGroup(Graphics graphics, int kind, boolean flag) {
        for (int idx = 0; idx < animSlotsUsed; ++idx) {
            short spriteId = animSlotIds[idx];
            if (animGroups[spriteId] != kind) {
                continue;
            }
            if ((animStateBits[spriteId] & 8) == 0 && (animStateBits[spriteId] & 0x40) != 0 && animTargets[spriteId] != -1) {
                int target = animTargets[spriteId];
                byte targetKind = animTargetKinds[spriteId];
                boolean useDefault;
                if (targetKind == 0) {
                    if (objects != null && target < objects.length && objects[target].animationId == spriteId) {
                        Sprite2 obj = objects[target];
                        Graphics gfx = drawGraphics;
                        if (obj.alive) {
                            if (((short) obj.attributes[6] & 4) != 0) {
                                if (obj.kind != 1 && obj.kind != 2) {
                                    // The camera position is recorded both before and after this
                                    // full redraw. As a result, the next updateAnimations sees no
                                    // scroll and does not repeat the redraw incrementally.
                                    if (obj.kind == 4) {
                                        // redraw the whole first tile layer at the object's place
                                        drawnCameraX[cameraIndex] = cameraCenterX[cameraIndex];
                                        drawnCameraY[cameraIndex] = cameraCenterY[cameraIndex];
                                        int sx = worldToScreenX(obj.getScreenX());
                                        int sy = worldToScreenY(obj.getScreenY());
                                        int originX = sx + viewX - (cameraCenterX[cameraIndex] - (cameraWidth[cameraIndex] >> 1));
                                        int layerNo = 0;
                                        int tileW = layerTileSizes[layerNo][0];
                                        int tileH = layerTileSizes[layerNo][1];
                                        // Columns are culled to those overlapping 0..128 plus one
                                        // tile width; rows are not culled.
                                        int maxX = Math.abs(128);
                                        int drawX = originX;
                                        for (int col = 0; col < layerSizes[layerNo][0]; col++) {
                                            if (drawX + tileW >= 0 && drawX <= maxX + tileW) {
                                                int drawY = sy;
                                                for (int row = 0; row < layerSizes[layerNo][1]; row++) {
                                                    for (int k = 0; k < layerCells[layerNo][row][col].length; k++) {
                                                        short tile = layerCells[layerNo][row][col][k][2];
                                                        gfx.setClip(drawX, drawY, layerTileSizes[layerNo][0], layerTileSizes[layerNo][1]);
                                                        // A value of -1 marks an empty cell. The low 14 bits
                                                        // are the tile index and the top two bits the
                                                        // transform, so 0xC005 is tile 5 with transform 3.
                                                        if (tile != -1) {
                                                            layerTileSheets[layerNo].drawFrame(gfx, tile & 0x3fff, drawX, drawY,
                                                                    (tile & 0xc000) >> 14);
                                                        }
                                                    }
                                                    drawY += tileH;
                                                }
                                            }
                                            drawX += tileW;
                                        }
                                        drawnCameraX[cameraIndex] = cameraCenterX[cameraIndex];
                                        drawnCameraY[cameraIndex] = cameraCenterY[cameraIndex];
                                        drawBackground(viewClipX, viewClipY, viewClipWidth, viewClipHeight);
                                        useDefault = false;
                                    } else if (obj.kind == 3 && (obj.sprite != null || obj.renderType == 3)) {
                                        if (obj.renderType == 2) {
                                            if ((short) obj.attributes[7] == 0) {
                                                short worldX = (short) obj.attributes[2];
                                                short worldY = (short) obj.attributes[3];
                                                int depth = obj.extras[0];
                                                // This is a perspective projection: the offset from
                                                // the camera is multiplied by the scale, divided by
                                                // depth, and then centred in the view. Dividing y by
                                                // -depth flips it. depth must not be 0. For example,
                                                // an offset of 64, projScaleX 2 and depth 4 gives 32
                                                // pixels right of centre.
                                                int screenX = (worldX - (cameraCenterX[cameraIndex] + viewShakeX)) * projScaleX / depth + (viewWidth >> 1) + viewX;
                                                int screenY = worldY * projScaleY / -depth + (viewHeight >> 1) + viewY;
                                                setClipMode(gfx, 1);
                                                obj.sprite.draw(gfx, getAnimSequence(obj.animationId), getAnimFrame(obj.animationId), screenX, screenY,
                                                        getAnimDrawFlags(obj.animationId));
                                            } else {
                                                int fromX = obj.extras[5];
                                                int fromY = obj.extras[6];
                                                int fromDepth = obj.extras[7];
                                                int toX = obj.extras[8];
                                                int toY = obj.extras[9];
                                                int toDepth = obj.extras[10];
                                                int fromOffX = obj.extras[11];
                                                int fromOffY = obj.extras[12];
                                                int toOffX = obj.extras[13];
                                                int toOffY = obj.extras[14];
                                                measureFrame(obj.sprite, getAnimSequence(obj.animationId), getAnimFrame(obj.animationId));
                                                int frameH = boundsRect[3];
                                                int frameW = boundsRect[2];
                                                boolean vertical = (short) obj.attributes[7] == 1;
                                                int x1 = (fromX - (cameraCenterX[cameraIndex] + viewShakeX)) * projScaleX / fromDepth + (viewWidth >> 1) + viewX;
                                                int x2 = (toX - (cameraCenterX[cameraIndex] + viewShakeX)) * projScaleX / toDepth + (viewWidth >> 1) + viewX;
                                                int y1 = fromY * projScaleY / -fromDepth + (viewHeight >> 1) + viewY;
                                                int y2 = toY * projScaleY / -toDepth + (viewHeight >> 1) + viewY;
                                                int steps;
                                                if (vertical) {
                                                    steps = y2 - y1;
                                                } else {
                                                    steps = x2 - x1;
                                                }
                                                // draw the frame one pixel line at a time, stretched between both ends
                                                for (int step = 0; step < steps; step++) {
                                                    // t is step/steps in 1/256ths, so step 2 of 4 gives
                                                    // 128. The end-point offsets are blended by the same
                                                    // factor.
                                                    int t = (int) (((long) (step << 8) << 16) / (steps << 8) >> 8);
                                                    int drawX = x1 - fromOffX + ((int) ((long) (x2 - x1 - (toOffX - fromOffX)
                                                            << 8) * t >> 8) >> 8);
                                                    int drawY = y1 - fromOffY + ((int) ((long) (y2 - y1 - (toOffY - fromOffY)
                                                            << 8) * t >> 8) >> 8);
                                                    if (vertical) {
                                                        // The clip is a single pixel line, so each paint
                                                        // shows only that slice of the frame.
                                                        gfx.setClip(drawX, y1 + step, frameW, 1);
                                                    } else {
                                                        gfx.setClip(x1 + step, drawY, 1, frameH);
                                                    }
                                                    obj.sprite.draw(gfx, getAnimSequence(obj.animationId), getAnimFrame(obj.animationId), drawX, drawY,
                                                            getAnimDrawFlags(obj.animationId));
                                                }
                                            }
                                            useDefault = false;
                                        } else if (obj.renderType != 3) {
                                            if (isTileUsed(obj.slot) && obj.slot == 1) {
                                                drawnCameraX[cameraIndex] = cameraCenterX[cameraIndex];
                                                drawnCameraY[cameraIndex] = cameraCenterY[cameraIndex];
                                                drawBackground(viewClipX, viewClipY, viewClipWidth, viewClipHeight);
                                                useDefault = false;
                                            } else if (isTileUsed(obj.slot)) {
                                                useDefault = false;
                                            } else {
                                                useDefault = true;
                                            }
                                        } else {
                                            useDefault = true;
                                        }
                                    } else {
                                        useDefault = true;
                                    }
                                } else {
                                    useDefault = false;
                                }
                            } else {
                                useDefault = true;
                            }
                        } else {
                            useDefault = true;
                        }
                    } else {
                        useDefault = true;
                    }
                } else if (targetKind == 4) {
                    Sprite sprite;
                    if ((sprite = animSprites[spriteId]) != null) {
                        // The clip is reset to the full 128x160 buffer because the other paths in
                        // this method leave a per-tile or per-line clip behind.
                        drawGraphics.setClip(0, 0, 128, 160);
                        // copyPalette runs only when the target has changed since the last draw.
                        if (appliedAnimTargets[spriteId] != animTargets[spriteId]) {
                            sprite.copyPalette(1, target);
                            appliedAnimTargets[spriteId] = animTargets[spriteId];
                        }
                        // The sprite is drawn once on layer 0 and once on layer 1, and is left on
                        // layer 1 afterwards.
                        setAnimPalette(spriteId, 0);
                        drawAnimation(drawGraphics, spriteId, true);
                        setAnimPalette(spriteId, 1);
                        drawAnimation(drawGraphics, spriteId, true);
                    }
                    useDefault = false;
                } else {
                    useDefault = true;
                }
                if (!useDefault) {
                    continue;
                }
            }
            drawAnimation(graphics, spriteId, true);
        }
    }

	/**
	 * Shows (true) or hides (false) the side menu rows 5, 6 and 7 of window 8.
	 */
	private static void setSideMenusEnabled(boolean on) {
		if (on) {
			enableSideMenus();
		} else {
			disableSideMenus();
		}
	}

	// Dialog exit: drops the history entry that dialog enter pushed, so a resumed outer dialog reads its own text again.
	private static void popDialogueHistory() {
		if (historyCount > 0) {
			historyCount--;
		}
		historyPos = historyCount;
	}

	// World exit: hides HUD row 9 of window 10, which world resume turned on with setHudVisible(true).
	private static void hideHud() {
		setHudVisible(false);
	}

	// Location-1 resume: turns off the case rows 5-8 of window 10 (updateCaseCounts turns them on) before updateTargetState runs.
	private static void hideCaseRows() {
		for (int row = 5; row <= 8; row++) {
			toggleObjectFlag(10, row, false);
		}
	}

	// Code terminal enter/resume: empty bottom bar (no status text, side rows 5-7 off); the terminal draws its own screen.
	private static void clearBottomBar() {
		setObjectField(1, 8, 7, -1);
		disableSideMenus();
	}

	// First half of markDirty(stateTop): repaint the window showing the rebuilt list page.
	private static void redrawList() {
		redrawStateWindow(stateTop);
		dirtyFlags |= 1;
	}

	// Second half of markDirty: repaint the HUD windows 10 and 8 when they are shown.
	private static void redrawMenu() {
		if (hudWindowShown) {
			addWindowFlags(10, 1);
		}
		if (bottomPanelShown) {
			addWindowFlags(8, 1);
		}
		bottomPanelDirty = true;
	}
}
