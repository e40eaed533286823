import java.io.ByteArrayInputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * All game state lives in static fields, so every instance of this canvas shares one copy. Static
 * fields initialize in the order written, so an initializer that reads a field declared further
 * down sees 0, false or null.
 */
public final class GameCanvas extends Canvas implements Runnable {

    /**
     * The final modifier fixes only the reference. Elements can still be written, but the counts
     * derived from the length below are taken once, at class load.
     */
    public static final int[] cellKinds = { 0, 1, 2 };
    /**
     * An array length is not a constant expression. This count and every count built from it are
     * computed at class load, are not inlined into other classes, and cannot serve as switch case
     * labels. With three kinds, columnCount, FIRST_ROW_Y and cellCount are 3, MAX_SCALE is 4 and
     * maxIndex is 3.
     */
    public static final int columnCount = cellKinds.length;
    public static final int FIRST_ROW_Y = columnCount;
    public static final int MAX_SCALE = FIRST_ROW_Y + 1;
    /**
     * Equals MAX_SCALE - 1, the last valid index of an array holding MAX_SCALE entries.
     */
    public static final int maxIndex = MAX_SCALE - 1;
    /**
     * Runs scaleValue during class initialization. Integer division truncates toward zero, so a
     * negative quotient rounds up: -10 / 3 gives -3, not -4.
     */
    public static final int HALF_STEP = scaleValue(-27) / 3;
    public static final int cellCount = columnCount;
    /**
     * Eight rows of three values each. Rows with the same contents (1 and 4, 5 and 6) are separate
     * entries, so removing one shifts every later index.
     */
    public static final int[][] LEVEL_DATA = { 
        { 120, 62, 17 }, { 120, 270, 33 },
        { 120, 64, 17 }, { 120, 66, 17 },
        { 120, 270, 33 }, { 120, 166, 17 },
        { 120, 166, 17 }, { 120, 160, 17 }
    };

    /**
     * Integer division: 95 / (3 + 2) gives 19. A fourth kind would make it 95 / 6 = 15, with the
     * remainder dropped.
     */
    public static final int cellSize = 95 / (columnCount + 2);
    public static int timeLimit = 1500;
    public static int frameCounter2 = 0;
    public static int counter = 0;

    public static boolean introDone = false;
    public static boolean paused;
    public static int gameState2;
    public static int level;

    public static boolean exitRequested2 = false;

    public static Sprite titleFont;
    public static Sprite effectSprite;
    public static Sprite backgroundSprite;
    public static Sprite checkSprite;
    public static Sprite arrowSprite;
    public static Sprite font;
    public static Sprite fontSmall;
    public static Sprite menuSprite;
    public static Sprite bodyFont;
    public static Sprite accentFont;

    public static String playerName;
    public static int frameCounter3;

    /**
     * This and screenState start at -1, which no array index can equal, and keep that value until
     * first assigned.
     */
    public static int pendingAction = -1;
    public static int screenState = -1;
    public static int lastState;

    public static int coinValue;

    public static boolean inputReady = false;
    public static boolean paused2 = false;

    /**
     * Each value is a single bit (2 = 1 << 1, 8 = 1 << 3, 128 = 1 << 7, 512 = 1 << 9), so they can
     * be combined with | and tested with &. The four repeat, so indexes i and i + 4 give the same
     * mask.
     */
    public static int[] directionMasks = { 2, 8, 128, 512, 2, 8, 128, 512 };
    public static int directionIndex;
    /**
     * Holds the same four bits as directionMasks, but grouped differently: indexes 0 to 3 give
     * only 2 and 8, and indexes 4 to 7 give only 128 and 512.
     */
    public static int[] dragFrameSteps = { 2, 8, 2, 8, 128, 512, 128, 512 };
    public static int stepIndex;

    public static long frameTime;
    public static long elapsedTime;

    public static boolean dragging = false;

    public static Sprite[] sprites;

    public static long keyPressed;
    public static int activeIndex2 = -1;

    public static int carX;

    public static int inputFlags;

    public static int inputFlags2;

    public static int cameraX3;

    private static int fadeTimer;
    private static int pendingReleased;

    public static int cameraY2;

    public static int[] scratchValues;
    public static byte[][] dataBlocks;
    public static byte[]  dataBlock;
    public static short[] shortTable;
    public static int     currentMusicIndex = -1;
    public static boolean confirmed;

    public static boolean fireHeld2 = false;
    /**
     * Starts at -2, a value distinct from the -1 used to start pendingAction and screenState.
     */
    public static int lastKey = -2;

    public static boolean flashPending = false;

    public static Player player;
    public static ByteArrayInputStream[] soundStreams;
    public static String[] soundTypes;

    public static int[] flashOffsets = new int[5];
    public static int   flashIndex   = 0;
    public static int   bonus        = 0;
    public static int[] valueBuffer;
    /**
     * One generator serves the whole class. It is built without a fixed seed, so its sequence is
     * not repeatable from run to run.
     */
    public static Random random = new Random();

    public static final int[] colorTable2 = { 0, 0, 73728 };

    public static short[] lookupTable;
    public static byte[] arctanTable;

    /**
     * Both arrays hold 44 entries, so one index addresses an actor and its timer. Resize them
     * together.
     */
    public static Actor[] actors = new Actor[44];
    public static int[]   actorTimers = new int[44];
    public static int actorCount;

    /**
     * All six slot arrays hold four entries. A slot index outside 0 to 3 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static int[] slotX = new int[4];
    public static int[] slotY = new int[4];
    public static boolean[] slotActive = new boolean[4];
    public static int[] slotWidth = new int[4];
    public static int[] slotHeight = new int[4];
    public static int[] slotState = new int[4];

    public static byte[] levelData2;
    public static int difficulty = 0;
    public static int modeIndex;
    public static int selectedLevel;
    public static int currentLevel;
    public static int levelIndex;
    public static int cursorPos;
    /**
     * Ten rows of 18 bytes are allocated up front. cellScores and byteBuf also hold ten entries.
     */
    public static byte[][] answerGrid = new byte[10][18];
    public static int[] cellScores  = new int[10];
    public static byte[] byteBuf = new byte[10];
    public static int activeItem;
    public static int[] carPosition = new int[3];
    public static int[] position = new int[3];
    public static int scrollOffset = 0;

    /**
     * A byte: counting past 127 wraps to -128.
     */
    public static byte attempts;
    public static int currentCourse;
    public static int actionTimer;
    public static boolean autoPilot = false;

    /**
     * Five rows of three. The first values rise 0, 10, 15, 20, 25; the second are -1 or -2; the
     * third fall 4, 3, 3, 2, 1. Keep the rows in this order.
     */
    public static final int[][] difficultyTable = {
        {  0, -1, 4 }, { 10, -1, 3 }, { 15, -2, 3 },
        { 20, -2, 2 }, { 25, -2, 1 }
    };

    public static int mapWidth;
    public static int mapHeight;
    public static int[] pathX2;
    public static int[] targetPos;
    public static int cameraX;
    public static int roundCount;
    public static boolean attacking;
    public static int[] bufferA = new int[40];
    public static int doorCount;
    public static int doorIndex;
    public static int[][] cellTable;
    public static int lastInput;
    public static Actor[] actorList;
    public static int[][] gridTable;
    /**
     * Rows differ in length. The second holds four values and the others five, so index 4 exists
     * only in rows 0, 2 and 3.
     */
    public static int[][] collisionRules = {
        { 0, 2, 6, 0, 0 },
        { 1, 3, 0, 40 },
        { 1, 1, 0, 2, 0 },
        { 3, 16, 16, 16, 0 }
    };
    /**
     * Each of these three vectors is a single instance shared through the class. Anything stored
     * in one lasts only until the next write from any caller.
     */
    public static int[] tmpNormal = new int[3];
    public static int[] tmpVector = new int[3];
    public static int[] tmpResult = new int[3];

    public static int depth;
    public static int lastIndex = -1;
    public static boolean mapLoaded;

    public static int mapWidth2;
    public static int mapHeight2;
    public static int mapCols;
    public static int lastRow;

    public static byte[] overlayData = null;
    public static byte[] columnState;
    public static Sprite overlaySprite = null;
    public static byte[] modelBytes = null;
    public static short[] modelShorts = null;
    public static byte[] modelFlags = null;
    public static byte[] modelExtra;
    public static Sprite modelSprite = null;
    public static short[] trackShorts = null;
    public static byte[] trackBytes = null;
    public static byte[] trackFlags = null;
    public static byte[] trackExtra = null;
    public static short[] trackIndices = null;

    public static int bonusPoints;
    public static int columnRuns;
    public static byte[] levelData4;
    public static byte[] packedIndices;

    public static Sprite soundPlayer;
    public static int[] itemSizes = { 22, 20, 22, 22 };
    public static int[] animFrames;
    /**
     * Calls divFixed at class load with 655360, which is 10 × 65536, over 65536. The resulting
     * value depends on divFixed alone.
     */
    public static final int fixedOne = divFixed(655360, 65536);
    public static Sprite boardScreen;
    public static int boardIndex;

    public static int[] velocity = new int[3];
    public static int[] angles = new int[3];
    public static int[] camPos = new int[3];
    public static int[] acceleration = new int[3];
    public static int[] menuLabelIds = new int[10];
    public static short[] itemIds = new short[10];
    public static int[] cameraHistory = new int[10];
    public static int[] hitBuffer = new int[2];
    public static int[] bounds = new int[2];
    /**
     * Counts held in bytes wrap to -128 past 127.
     */
    public static byte[] depthCounts = new byte[2];
    public static int[][] frameIndexes = new int[2][];
    public static int[][] frameData2 = new int[2][];
    /**
     * frameBuffers and levelData3 each hold seven slots, which stay null until filled.
     */
    public static byte[][] frameBuffers = new byte[7][];
    public static byte[][] levelData3 = new byte[7][];

    public static byte phase2;

    public static String statusText;
    public static int statusIndex;

    public static short[] baseValues = { 4369, 8720, 2, 4608, 32, 8738, 13089, 4115, 8976, 4145, 13107, 17458, 8484, 13345, 8514 };
    public static short[] packedValues = { 4625, 4610, 4384, 4369, 4130, 289, 4114, 8704, 528, 8993, 8707, 8497, 8722,
            8467, 4402, 8483, 13073, 4896, 13345, 13075, 12609, 13090, 12836, 8771, 12852, 17426, 5169 };
    /**
     * Seven pairs. Every second entry is 256, while the first of each pair rises 232, 234, 236,
     * 240, 244, 250, 256, so the last pair holds two equal values.
     */
    public static short[] ratioTable = { 232, 256, 234, 256, 236, 256, 240, 256, 244, 256, 250, 256, 256, 256 };

    /**
     * All three tables hold seven entries and end at 65536 = 1 << 16, so an index valid for one is
     * valid for the others. Here each entry sits about 13107 (65536 / 5) below the one before:
     * 144179, 131072, 117964 and so on.
     */
    public static int[] scaleSteps = { 144179, 131072, 117964, 104857, 91750, 78643, 65536 };
    /**
     * Falls in steps of about 6553 (65536 / 10). The entry 98304 is 1.5 × 65536.
     */
    public static int[] speedSteps = { 104857, 98304, 91750, 85196, 78643, 72089, 65536 };
    /**
     * Falls in steps of about 19660 (0.3 × 65536). The entry 163840 is 2.5 × 65536.
     */
    public static int[] scoreWeightsB = { 183500, 163840, 144179, 124518, 104857, 85196, 65536 };
    public static int[] valueTable;
    public static int rankValue;
    public static int baseValue;
    public static int[] columnFlags;
    public static Sprite helpSprite;
    public static Sprite iconSprite;
    public static Sprite panelSprite;
    public static Sprite buttonSprite;
    public static Sprite cursorSprite;

    public static short[] shortData;
    public static short[] cellShorts;
    public static byte[] cellBits2;
    public static short[] encodedOffsets;
    public static byte[] encodedData;
    public static short[] groupOffsets;
    public static byte[] groupMap;
    public static short[] gridShorts;
    public static byte[] gridBytes;

    public static int spriteIndex;
    public static Sprite statusSprite;

    public static int[] rowTops;
    public static int[] colorTable;
    public static int[] pointTable;
    public static int[] bonusTable;

    public static int[] bufferS;
    public static int[] counterB;
    public static int[] counterC;
    public static int[] counterD;
    public static int[] angleVector;
    public static int[] angularVelocity;
    public static int[] counterG;
    public static int[] tempValues;
    public static int[] tempIndices;
    public static int[] tempResults;

    public static int airborneFlag;
    public static int bestDistance;
    public static int recordValue;
    public static boolean soundOn;
    public static int bestScore;
    public static int modeTimer;

    public static byte cameraMode;
    public static int pauseFlag;
    public static int[] menuOffsets;

    public static int elapsed;
    public static int[][] routeTable;

    public static int apexTick;

    public static int bannerY;

    public static int animTick;

    public static int aimAngle;
    public static int jumpHeight;
    public static int jumpSpeed;
    public static int landTick;
    public static int bannerX;
    public static int bannerSpeed;
    public static int animStep;
    public static int aimSpeed;
    public static int aimTarget;
    public static int spinAngle;
    public static int spinSpeed;
    public static int tiltAngle;

    public static Actor slots;

    public static int[] itemIcons;

    public static int bounceOffset;
    public static int bounceVelocity;
    public static int bounceAccel;
    public static int lastWave;

    public static int barLevel;
    public static int barRemainder;
    public static int drawPhaseO;
    public static int barTarget;
    public static int barSpeed;
    public static int waveTimer;
    public static int waveCount;

    public static boolean canSwipe;
    public static boolean fireWaiting;
    public static boolean fireReleased;
    public static int swipeDistance;
    public static boolean swipeDone;

    public static Actor idles;
    public static int idleTimer;
    public static int idleFrame;
    public static int loadStep;
    public static int loadTotal;
    public static int loadProgress;

    public static boolean isLoading;
    public static byte[] bitmapBuffer;

    public static boolean loaded;
    public static int countdown;
    public static int phase;

    public static long startTime;
    public static long pauseTime;

    public static int actionCount;
    public static boolean ended;
    public static boolean won;
    public static boolean resultShown;

    public static int[] rowBuffer;
    public static int[] fillBuffer;
    public static int baseY;
    public static int baseHeight;

    public static int cursorRadiusY;
    public static int maxSteps;
    public static int stepSize;
    public static int stepCount;
    public static int cursorRadiusX;
    public static int cursorSpeed;
    public static int bgSpeed;
    public static Sprite bgSprite;
    public static int bgWidth;
    public static int bgHeight;
    public static int bgScroll;

    public static int bgOffset;

    // Blank finals below are assigned in the class's static initializer.
    public static final int[] paletteIndex;
    public static int[] paletteColors;

    public static int bossX;
    public static int bossY;
    public static int bossHealth;
    public static int bossTimer;
    public static int[] bossPattern;

    public static boolean cameraDirty;
    public static short[] cameraPath;
    public static int[] pointerTrailX;
    public static int[] pointerTrailY;
    public static int[] pointerRanks;
    public static int[] dialogLines;

    public static int pointerRank;
    public static int dialogTicks;

    public static int markerRadiusA;
    public static int markerRadiusB;
    public static int markerX;
    public static int markerY;
    public static int markerTimer;
    public static int enemyCount;
    public static int enemyTimer;
    public static int spawnDelay;
    public static int spawnIndex;

    public static int[] enemySpeed;
    public static int[] enemyHealth;
    public static int animPhase;

    public static int angleFrom;
    public static int targetAngle;
    public static int angleLast;
    public static int distanceValue;
    public static int distanceTarget;
    public static int turnSpeed;
    public static int turnDirection;
    public static int[] enemyFlags;
    public static int activeCount;
    public static int maxActive;

    public static int[] camRight;
    public static int[] carVecB;
    public static int[] tmpVecB;
    public static int[] projectedX;
    public static int[] projectedY;
    public static int[] projectedZ;
    public static int[] carForward;
    public static int[] carSide;

    public static int[] bulletX;
    public static int[] bulletY;
    public static int[] bulletSpeed;
    public static int[] bulletDamage;
    public static int boostLevel;
    public static int bounceOffset2;

    public static Sprite hudSprite;
    public static Actor fontSprite;
    public static Actor shadowActor;

    public static int[] cameraDir;
    public static int[] cameraUp;
    public static int dirY2;
    public static int dirX2;
    public static int cellX;
    public static int cellY;
    public static int cellDepth;
    public static int[] lightDir;
    public static int[] viewDir;
    public static int[] upDir;

    public static short[] shortTable2;
    public static int animFrame;
    public static boolean animLooping;

    public static int bossPhase;
    public static int bossFrame;
    public static int[] bossOffsets;

    public static Actor playerActor;
    public static Actor rivalActor;
    public static Actor ballActor;
    public static Actor goalActor;
    public static Actor markerActor;
    public static Actor cursorActor;
    public static int[] hudValues;
    public static int[] hudPositions;
    public static int hudMode;

    public static boolean backgroundDrawn;
    public static boolean foregroundDrawn;
    public static int cosD;
    public static int sinD;
    public static int angleD;
    public static boolean aborted;
    public static boolean retried;
    public static byte[][] layerData;
    public static byte[] edgeFlags;
    public static byte[] edgeColors;

    public static short[] edgeZ;
    public static short[] edgeX;
    public static short[] edgeY;
    public static byte[] edgeMark;
    public static int edgeCount;

    public static boolean flipped;
    public static int[][] tileMap;
    public static boolean mapDirty;
    public static boolean mapReady;
    public static int bonusCount;
    public static boolean bonusShown;
    public static boolean bonusCollected;

    public static int countC;
    public static int[] countValues;
    public static int centerX;
    public static int centerY;
    public static int[] columnDeltas;
    public static int[] rowDeltas;
    public static int cursorY2;
    public static int cursorX;

    public static int dragEndY;
    public static int dragEndX;
    public static int dragOffsetX;
    public static int dragOffsetY;
    public static boolean dragMoved;

    public static Image offscreenImage;
    public static Graphics offscreenGraphics;
    public static Image backImage;
    public static Graphics backBuffer;
    public static Graphics screenGraphics;

    public static int[] mapTileX;
    public static int[] mapTileY;
    public static int[] mapTileFlags;
    public static int[] dirY;
    public static int[] dirX;
    public static int[] glyphCodes;
    public static int[] glyphWidths;

    public static int[] hitCount;
    public static int[] hitTimes;
    public static int[] hitPoints;
    public static int pageY;
    public static int buttonGap;
    public static int buttonWidth;
    public static int buttonHeight;
    public static int pageX;
    public static int pageCount;
    public static int pageIndex;
    public static int itemIndex;
    public static Sprite pageSprite;
    public static Sprite itemSprite;

    public static int[] itemCount;
    public static int scrollX;
    public static int scrollY;
    public static int scrollSpeed;
    public static int scrollLimit;
    public static boolean scrolling;
    public static int rankCount;
    public static int[][] rankTable;
    public static int[][] scoreTable;
    public static byte[] saveData;
    public static int[][] recordTable;
    public static int recordIndex;
    public static int recordCount;
    public static int totalScore;
    public static int stageScore;
    public static int stageTime;
    public static int stageBonus;
    public static int stageRank;
    public static int[] stageScores;
    public static boolean newRecord;
    public static int menuIndex;
    public static int menuCount;
    public static int menuTop;
    public static int menuScroll;
    public static int menuX;
    public static int menuY;
    public static int menuWidth;
    public static int menuHeight;
    public static int textX;
    public static int textY;
    public static int textWidth;
    public static int textHeight;
    public static int textLine;
    public static int textLineCount;
    public static int[] textOffsets;
    public static boolean textDone;
    public static boolean textScrolling;
    public static boolean textVisible;
    public static int[][] textLayout;
    public static int keyRepeat;
    public static int keyDelay;
    public static boolean keyLocked;
    /**
     * Hashtable synchronizes each call and throws NullPointerException on a null key or value, so
     * an entry cannot be stored as null.
     */
    public static Hashtable resourceCache;
    public static int resourceCount;
    public static int resourceIndex;
    public static int[] resourceSizes;
    public static int[] resourceOffsets;
    public static int screenWidth;
    public static int screenHeight;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static int viewScale;
    public static boolean fullScreen;
    public static int tickCount;
    public static short[] curveX;
    public static short[] curveY;
    public static int curveIndex;
    public static int curveLength;
    public static String titleText;
    public static String subtitleText;
    public static int messageTimer;
    public static boolean messageShown;
    public static Sprite messageSprite;
    public static int messageX;
    public static int messageY;
    public static int messageWidth;
    public static Sprite logoSprite;
    public static Sprite splashSprite;
    public static int splashTimer;
    public static int splashStep;
    public static int[] splashColors;
    public static boolean soundEnabled;
    public static boolean vibraEnabled;
    public static int volume;
    public static int musicIndex;
    public static int musicState;
    public static int musicLoops;
    public static int effectIndex;
    public static int effectTimer;
    public static boolean musicPlaying;
    public static int lapCount;
    public static int lapTime;
    public static int[] lapTimes;
    public static String[] menuLabels;
    public static int menuLabelCount;
    public static String helpText;
    public static boolean helpShown;
    public static int helpPage;
    public static String versionText;
    public static int[] lineBreaks;
    public static int[][] wrapTable;
    public static boolean wrapDirty;
    public static boolean wrapReady;
    public static int wrapWidth;
    public static int wrapLines;
    public static int wrapIndex;
    public static int wrapOffset;
    public static byte[] wrapBuffer;
    public static int charWidth;
    public static int charHeight;
    public static int charSpacing;
    public static int lineSpacing;
    public static int lineHeight;
    public static int[] charWidths;
    public static int charCount;
    public static int[] charOffsets;
    /**
     * Blank finals like these must be assigned exactly once in the static initializer, or the
     * class does not compile. A method called from that initializer before the assignment reads
     * null or 0.
     */
    public static final int[][][] layoutTable;
    public static final int layoutCount;
    public static int[] layoutValues;
    public static byte[][] levelBlocks;
    public static byte levelMode;
    public static int[] levelScores;
    public static int levelCount;
    public static int[] unlockedLevels;
    public static int[] levelStars;
    public static boolean levelsLoaded;
    public static boolean levelsSaved;
    public static int saveSlot;
    public static int saveVersion;
    public static boolean saveDirty;
    public static int loadIndex;
    public static int loadCount;
    public static boolean loadFailed;
    public static boolean loadDone;
    public static Sprite loadingSprite;
    public static int loadingX;
    public static int loadingY;
    public static int loadingWidth;
    public static int loadingFrame;
    public static String loadingText;
    public static short[] loadingOffsets;
    public static int[] shakeOffsets;
    public static int shakeTimer;
    public static int[] flashColors;
    public static int flashTimer;
    public static boolean flashOn;
    public static short checksum;
    public static byte checkFlags;
    public static int checkValue;
    public static String errorText;
    public static int[][] hintTable;
    public static int[] hintIds;
    public static int hintIndex;
    public static int hintTimer;
    public static int hintX;
    public static int hintY;
    public static int hintWidth;

    public static Sprite mainSprites;
    public static Actor mainActor;
    public static int mainFrame;
    public static int mainX;
    public static int mainY;
    public static int mainTimer;

    public static final int[] colorPalette;

    public static int patternCache;
    private static int[] layoutY;

    /**
     * None of these offsets is a compile-time constant, so other classes read the value at run
     * time rather than copying a number in when they compile. Each must be assigned exactly once
     * during static initialization.
     */
    public static final int offsetSpriteIds;
    public static final int bestScoreOffset;
    public static final int offsetPalette;
    public static final int bestLevelOffset;
    public static final int offsetMap;
    public static final int boardOffset;
    public static final int offsetLevels;
    public static final int cellOffset;
    public static final int offsetEntries;
    public static final int offsetStrings;
    public static final int hasSavedOffset;
    public static final int offsetOptions;
    public static final int offsetSound;
    public static final int recordSize;
    public static byte[] recordData;

    public static int dragStartX;
    public static int dragStartY;
    public static int captionIndex;

    public static int glyphCount;

    public static boolean isSoundReady;
    public static boolean holdExpired;

    public static boolean buttonHeld;
    public static boolean buttonPressed;
    public static boolean buttonReleased;

    public static int regionRowA;
    public static int regionColumn;
    public static int regionIndex;
    /**
     * Vector synchronizes each method on its own. A size check followed by a remove takes the lock
     * twice, so another thread can change the queue in between.
     */
    public static Vector eventQueue;
    public static Worker worker;
    public static int eventCount;
    public static int eventIndex;
    public static int eventTimer;
    public static int eventType;
    public static int eventValue;
    public static Actor eventActor;
    public static boolean eventPending;
    public static boolean eventHandled;
    public static int eventDelay;
    public static boolean keyUp;
    public static boolean keyDown;
    public static boolean keyLeft;
    public static boolean keyRight;
    public static boolean keyFire;
    public static boolean keySoft;
    public static long lastKeyTime;
    public static boolean pointerDown;
    public static boolean pointerDragged;
    public static boolean pointerReleased;
    public static int pointerX;
    public static boolean pointerInside;
    public static boolean pointerMoved;

    public static int uiBaseId;
    public static int titleId;
    public static int startId;
    public static int continueId;
    public static int optionsId;
    public static int helpId;
    public static int aboutId;
    public static int exitId;
    public static int backId;
    public static int okId;
    public static int cancelId;
    public static int yesId;
    public static int noId;
    public static int soundId;
    public static int musicId;
    public static int uiId15;
    public static int uiId16;
    public static int uiId17;
    public static int uiId18;
    public static int uiId19;
    public static int uiId20;
    public static int pauseId;
    public static int resumeId;
    public static int uiId23;
    public static int uiId24;
    public static int uiId25;
    public static int uiId26;
    public static int uiId27;
    public static int option1Id;
    public static int option2Id;
    public static int option3Id;
    public static int option4Id;
    public static int option5Id;
    public static int gridId1;
    public static int gridId2;
    public static int gridId3;
    public static int gridId4;
    public static int gridId5;
    public static int gridLabelId;

    public static int uiId39;
    public static int flagTarget;
    public static int uiId41;
    public static int flagCenter;
    public static int iconId;
    public static int uiId44;
    public static int uiId45;
    public static int uiId46;
    public static int uiId47;
    public static int uiId48;
    public static int uiId49;
    public static int regionDragF;
    public static int uiId51;
    public static int uiId52;
    public static int uiId53;
    public static int uiId54;
    public static int uiId55;
    public static int uiId56;
    public static int uiId57;
    public static int uiId58;
    public static int uiId59;
    public static int uiId60;

    public static int flagStripC;
    public static int flagStripD;
    public static int stripLeftId;
    public static int stripRightId;
    public static int stripCount;

}
