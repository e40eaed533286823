import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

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
     * Runs abs during class initialization. Integer division truncates toward zero, so a
     * negative quotient rounds up: -10 / 3 gives -3, not -4.
     */
    public static final int HALF_STEP = absolute(-27) / 3;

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

    public static boolean quitRequested = false;

    public static Sprite menuFont;

    public static Sprite accentFont;

    public static String playerName;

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

    private static int fadeTimer;

    private static int pendingReleased;

    public static int cameraY2;

    public static int[] scratchValues;

    public static byte[][] resourceData;

    public static byte[] dataBlock;

    public static short[] shortTable;

    public static int currentMusicIndex = -1;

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

    public static int flashIndex = 0;

    public static int bonus = 0;

    public static int[] valueBuffer;

    /**
     * One generator serves the whole class. It is built without a fixed seed, so its sequence is
     * not repeatable from run to run.
     */
    public static Random random = new Random();

    public static final int[] colorTable2 = {0, 0, 73728};

    public static short[] lookupTable;

    public static byte[] arctanTable;

    /**
     * Both arrays hold 44 entries, so one index addresses an actor and its timer. Resize them
     * together.
     */
    public static Actor[] actors = new Actor[44];

    public static int[] actorTimers = new int[44];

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

    public static int[] cellScores = new int[10];

    public static byte[] byteBuf = new byte[10];

    public static int[] carPosition = new int[3];

    public static int[] position = new int[3];

    /**
     * A byte: counting past 127 wraps to -128.
     */
    public static byte attempts;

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

    public static byte statusIndex;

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
    public static int[] scaleSteps = {144179, 131072, 117964, 104857, 91750, 78643, 65536};

    /**
     * Falls in steps of about 6553 (65536 / 10). The entry 98304 is 1.5 × 65536.
     */
    public static int[] speedSteps = { 104857, 98304, 91750, 85196, 78643, 72089, 65536 };

    /**
     * Falls in steps of about 19660 (0.3 × 65536). The entry 163840 is 2.5 × 65536.
     */
    public static int[] scoreWeightsB = {183500, 163840, 144179, 124518, 104857, 85196, 65536};

    public static int[] valueTable;

    public static short[] columnFlags;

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

    public static byte[] slots;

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

    public static Actor idleTimer;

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

    public static Sprite hudSprite;

    public static Actor fontSprite;

    public static Actor shadowActor;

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

    public static int sinD;

    public static int angleD;

    public static boolean aborted;

    public static boolean retried;

    public static byte[] layerData = null;

    public static byte[] edgeFlags;

    public static byte[] edgeColors;

    public static short[] edgeZ;

    public static short[] edgeX;

    public static short[] edgeY;

    public static byte[] edgeMark;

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

    public static Image backgroundImage;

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

    public static short[] glyphWidths;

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

    public static int itemCount;

    public static int scrollX;

    public static int scrollY;

    public static int scrollSpeed;

    public static int scrollLimit;

    public static boolean scrolling;

    public static int rankCount;

    public static int[][] rankTable;

    public static int[] scoreTable;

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

    public static short[] textOffsets;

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
    public static final int[][][] levelData;

    public static final int upgradeCount;

    public static int[] layoutValues;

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

    public static int[] patternCache;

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

    public static final int offsetFont;

    public static final int offsetTotal;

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

    public static int backButtonId;

    public static int titleId;

    public static int startId;

    public static int noButtonId;

    public static int leftButtonId;

    public static int regionRight;

    public static int aboutId;

    public static int dialogId;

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

    public static int flagStripA;

    public static int flagStripB;

    public static int flagStripC;

    public static int flagStripD;

    public static int stripLeftId;

    public static int stripRightId;

    public static int stripCount;

    public static final int lastLevel = levelCount - 1;

    public static int bonusValue;

    public static int[] bitMasks;

    public static Sprite activeFont;

    public static int rankIndex;

    public static int[] rankPercents;

    public static int[] counterH;


    public static int[][] pathPoints;

    public static int pathPointCount;

    public static int drawPhase;

    public static boolean touchActive;

    public static boolean bonusReady;

    public static int comboCount;

    public static int killCount;

    public static int costLimit;

    public static int blinkCounter;

    public static boolean isBlocked;

    public static boolean hasExit;

    public static int branchLimit;

    public static int[] exitPath;

    public static int[] enemyHp;

    public static int[] camBase;

    public static int[] carVecA;

    public static int[] tmpVecA;

    public static boolean finished;

    public static int bonusTotal;

    public static int[] cellFlags;

    public static int[] pathLengths;

    public static int[] pathTurns;

    public static byte[][] frameData;

    public static byte[] frameIndexMap;

    public static byte[] frameBytes;

    public static boolean edgesReady;

    public static int[][] shadeTable;

    public static int drawCount;

    public static int[] drawOrder;

    public static int cursorY;

    public static boolean gameStarted;

    public static int[] mapTileIds;

    public static int[] mapTileHp;

    public static int[] mapTileCost;

    public static int[] colorCycle;

    public static int[][] keyframes;

    public static int[][] levelRewards;

    public static int[] bestPose;

    public static int[] moveCounts;

    public static boolean hasSave;

    public static int[][] moveLog;

    public static boolean isStageActive;

    public static int[] cacheEntries;

    public static int[] eventState;

    public static int bestDist;

    public static int hoveredItem;

    public static boolean hoverLocked;

    public static int groundY;

    public static int[] keyState;

    public static boolean dialogShown;

    public static boolean isPopupShown;

    public static int popupId;

    public static boolean popupClosing;

    public static int[] itemFlags;

    public static String[] itemLabels;

    public static int[] optionValues;

    public static int[][] iconPositions;

    public static boolean blinkOn;

    public static boolean flashReady;

    public static int blinkCounter2;

    public static int blinkPhase;

    public static int lastFocus;

    public static int nextFocus;


    public static int focusOffset;

    public static int[] cellIndices;

    public static int cellCountInUse;

    public static int[] bestScores2;

    public static int[] bestLevels;

    public static byte[][] boardRows;

    public static byte difficulty3;

    public static int[] bestTimes2;

    public static int selectedUnit;

    public static int[] pathX;

    public static int[] pathY;

    public static int pathLength;

    public static boolean bossActive;

    public static boolean isUnitDragging;

    public static Sprite currentMenu;

    public static int levelUnlocked;

    public static int[] savedState;

    public static boolean bonusUnlocked;

    public static int bonusTime;

    public static int[][] bestScores3;

    public static int[] buildingLevels;

    public static int bufferPos;

    public static int bufferLimit;

    public static int bufferMark;

    public static int bufferFlags;

    public static boolean hasCursor;

    public static boolean isFlagA;

    public static boolean dragActive;

    public static boolean isFlagC;

    public static boolean focusOnSub;

    public static int cursorScreenX;

    public static int cursorScreenY;

    public static int listItemWidth;

    public static Vector buttons;

    public static TouchButton eventListener;

    // App pause (hideNotify/pause until showNotify/resume); paused is the music-resume flag
    public static boolean appPaused;

    public static int fadeMode;

    public static int fadeStep;

    public static int extraHeight;

    static {
        int[] delaysDefault = {30000, 27000, 24000, 21000, 18000, 15000, 12000};
        int[] delaysShort = {26400, 24000, 21600, 19200, 16800, 14400, 12000};
        int[] delaysLong = {33600, 30000, 26400, 22800, 19200, 15600, 12000};
        // 1 << 0, 1 << 4, 1 << 8 and 1 << 12: the lowest bit of each nibble that lowNibble through
        // highNibble read.
        bitMasks = new int[]{1, 16, 256, 4096};
        baseValue = 10000;
        layoutY = new int[]{10000, 20000, 35000, 55000, 80000, 100000, 100000, 100000, 100000, 100000};
        activeFont = null;
        rankIndex = 0;
        rankPercents = new int[]{87, 100, 100, 71, 0, 100, 80};
        int[] offsetPair = {45, 0};
        counterB = new int[3];
        counterC = new int[3];
        counterD = new int[3];
        angleVector = new int[3];
        angularVelocity = new int[3];
        counterG = new int[3];
        counterH = new int[3];
        bufferS = new int[3];
        // Only the outer array is created; each of the 1000 entries stays null until assigned.
        pathPoints = new int[1000][];
        pathPointCount = 0;
        itemIcons = new int[]{13, 14, 7, 8, 9, 10, 11, 12};
        drawPhase = 0;
        touchActive = false;
        canSwipe = false;
        fireWaiting = false;
        animTick2 = 0;
        bonusReady = true;
        difficulty2 = 3;
        comboCount = 0;
        killCount = 0;
        costLimit = 0;
        blinkCounter = 0;
        isLoading = false;
        bitmapBuffer = new byte[2];
        phase = 0;
        isBlocked = false;
        hasExit = false;
        rowBuffer = new int[1];
        branchLimit = 0;
        bgOffset = 0;
        paletteIndex = new int[]{1, 19, 37};
        exitPath = new int[3];
        enemyHp = new int[24];
        enemySpeed = new int[24];
        enemyFlags = new int[32];
        camBase = new int[3];
        camRight = new int[3];
        carVecA = new int[3];
        carVecB = new int[3];
        tmpVecA = new int[3];
        tmpVecB = new int[3];
        projectedX = new int[3];
        projectedY = new int[3];
        bulletX = new int[12];
        bulletY = new int[3];
        bulletSpeed = new int[3];
        bulletDamage = new int[12];
        finished = false;
        bonusTotal = 0;
        bossPhase = 0;
        cellFlags = new int[49];
        pathLengths = new int[166];
        int scale = 0;
        // Rows 0 to 164 are computed. Entry 165 repeats row 164's value, because scale still holds
        // it when the loop ends.
        for (int row = 0; row < 165; row++) {
            scale = computeRowScale(row);
            pathLengths[row] = scale;
        }
        pathLengths[165] = scale;
        pathTurns = new int[]{0, 1, 2, 3, 4, 3, 5};
        backgroundDrawn = false;
        frameData = new byte[165][];
        frameIndexMap = new byte[165];
        frameBytes = new byte[10725];
        edgeX = new short[250];
        edgeY = new short[250];
        edgeZ = new short[250];
        edgeMark = new byte[250];
        edgesReady = false;
        shadeTable = new int[129][2];
        flipped = true;
        int[] shadowColors = {8421504, 16390157, 4373916, 4373916, 4373916};
        int[] textColors = {16777215, 16773120, 10485590, 15859711, 15757312};
        drawCount = 0;
        drawOrder = new int[400];
        columnDeltas = new int[15];
        rowDeltas = new int[15];
        cursorX = 0;
        cursorY = 0;
        dragStartX = 0;
        dragStartY = 0;
        captionIndex = 0;
        dragEndY = 0;
        gameStarted = false;
        backgroundImage = null;
        offscreenGraphics = null;
        // backImage and backBuffer are the same 264x330 image and context as the offscreen pair,
        // so drawing through either changes both.
        backgroundImage = Image.createImage(264, 330);
        offscreenGraphics = backgroundImage.getGraphics();
        backImage = backgroundImage;
        backBuffer = offscreenGraphics;
        mapTileIds = new int[70];
        mapTileX = new int[70];
        mapTileY = new int[70];
        mapTileFlags = new int[70];
        dirX = new int[70];
        dirY = new int[70];
        glyphCodes = new int[70];
        mapTileHp = new int[70];
        mapTileCost = new int[70];
        hitCount = new int[70];
        colorCycle = new int[20];
        keyframes = new int[][]{{30, 7}, {25, 6}, {25, 6}, {25, 6}, {20, 5}, {15, 5}, {15, 5}, {10, 4}};
        levelRewards = new int[2][3];
        bestPose = new int[3];
        moveCounts = new int[2];
        hasSave = true;
        moveLog = new int[32][];
        isStageActive = true;
        cacheEntries = new int[64];
        eventState = new int[256];
        bestDist = -1;
        hoveredItem = -1;
        hoverLocked = false;
        groundY = 184;
        hintIndex = 183;
        keyState = new int[241];
        dialogShown = false;
        isPopupShown = false;
        popupId = -1;
        popupClosing = false;
        itemFlags = new int[18];
        itemLabels = new String[18];
        optionValues = new int[]{77, 64, 74, -1, -1, -1, -1};
        iconPositions = new int[][]{{77, 78}, {64, 65}, {74, 76}, {0, 0}, {0, 0}, {0, 0}, {0, 0}};
        blinkOn = false;
        flashReady = false;
        blinkCounter2 = 0;
        blinkPhase = 0;
        lastFocus = -1;
        nextFocus = -1;
        cellStates = new byte[18];
        focusIndex = 0;
        focusOffset = 0;
        scrollSpeed = 10;
        cellIndices = new int[3];
        cellCountInUse = 0;
        bestScores2 = new int[columnCount * 2];
        levelData = new int[][][]{{{221, 0, 1, 3000, 5, 3, 1, 3, 4}, {223, 1, 1, 4000, 5, 2, 4, 9, 3, 3},
                {225, 1, 1, 6000, 10, 0, 1, 9, 5}, {227, 3, 1, 4000, 5, 4, 7, 7, 65535},
                {229, 3, 1, 6000, 8, 1, 8, 13, 196608, 3, 1}, {231, 3, 1, 8000, 10, 0, 10, 18, 3},
                {233, 5, 1, 15000, 20, 0, 1, 18, 131077}},
                {{235, 0, 1, 5000, 5, 2, 1, 9, 3, 3}, {237, 0, 1, 10000, 8, 0, 1, 9, 3},
                {239, 0, 1, 5000, 3, 4, 5, 5, 65535}, {241, 2, 1, 6000, 5, 2, 7, 18, 0, 3},
                {243, 2, 1, 8000, 3, 1, 1, 18, 196608, 6, 2}, {245, 2, 1, 10000, 8, 0, 10, 18, 131075},
                {247, 5, 1, 20000, 12, 0, 1, 18, 131074}},
                {{249, 0, 1, 6000, 3, 2, 4, 9, 1, 3}, {251, 0, 1, 10000, 3, 1, 1, 18, 196608, 6, 3},
                {253, 0, 1, 13000, 4, 0, 1, 9, 0}, {255, 2, 1, 15000, 2, 4, -1, -1, 65534},
                {257, 2, 1, 15000, 4, 1, 1, 18, 196608, 9, 4}, {259, 2, 1, 12000, 4, 0, 10, 18, 65535},
                {261, 5, 1, 30000, 127, 0, 1, 18, 131073}}};
        // With the table as written this is 7 + 7 + 7 = 21.
        upgradeCount = levelData[0].length + levelData[1].length + levelData[2].length;
        bestLevels = new int[columnCount];
        boardRows = new byte[columnCount][];
        difficulty3 = 2;
        bestTimes2 = new int[columnCount];
        selectedUnit = -1;
        pathX = new int[8];
        pathY = new int[8];
        pathLength = 0;
        bossActive = false;
        isUnitDragging = false;
        currentMenu = null;
        currentLevel = 0;
        currentTextId = -1;
        levelStars = new int[10];
        levelUnlocked = 0;
        savedState = new int[9];
        bonusUnlocked = true;
        bonusTime = 20000;
        bestScores3 = new int[columnCount][3];
        buildingLevels = new int[7];
        // Shot reach in percent by lie (scaledCost): rough 0, bunker 3 and deep rough 6 fall short.
        bonusCounters = new int[]{90, 100, 100, 70, 100, 100, 80};
        colorPalette = new int[]{68, 2228278, 4456495, 6684706, 8912922, 11141142, 15073298, 16711686};
        saveSlot = -1;
        offsetSpriteIds = 4 * columnCount;
        bestScoreOffset = 16 + offsetSpriteIds;
        offsetPalette = 4 * columnCount;
        bestLevelOffset = bestScoreOffset + offsetPalette;
        offsetMap = 4 * columnCount;
        boardOffset = bestLevelOffset + offsetMap;
        offsetLevels = upgradeCount;
        // Each offset is the previous end plus a block size, so resizing one block moves every
        // later offset. With columnCount 10: 40, 56, 96, 136, 157, 277, 305, 306, 547, 548.
        cellOffset = boardOffset + offsetLevels;
        offsetEntries = 4 * columnCount * 3;
        offsetStrings = cellOffset + offsetEntries;
        hasSavedOffset = offsetStrings + 28;
        offsetFont = hasSavedOffset + 1;
        offsetTotal = offsetFont + 241;
        recordSize = offsetTotal + 1;
        saveBuffer = null;
        bufferPos = 0;
        bufferLimit = 0;
        bufferMark = 0;
        bufferFlags = 0;
        hasCursor = true;
        isFlagA = false;
        dragActive = false;
        isFlagC = false;
        focusOnSub = false;
        cursorScreenX = 0;
        cursorScreenY = 0;
        listItemWidth = 0;
        buttons = new Vector(10);
        eventListener = null;
        pressX = 0;
        pressY = 0;
        dragSteps = 0;
        isSessionOpen = false;
        animating = false;
        animStep = 0;
        isOnline = true;
        keyLocked = false;
        isSynced = false;
        isSoundReady = true;
        holdExpired = true;
        dialogBusy = false;
        lastNetworkTime = 0L;
        exitRequested = false;
        fireHeld = false;
        buttonHeld = true;
        needsRedraw = true;
        // Consecutive button ids
        backButtonId = 0;
        titleId = backButtonId + 1;
        startId = titleId + 1;
        noButtonId = startId + 1;
        leftButtonId = noButtonId + 1;
        regionRight = leftButtonId + 1;
        aboutId = regionRight + 1;
        dialogId = aboutId + 1;
        backId = dialogId + 1;
        okId = backId + 1;
        cancelId = okId + 1;
        yesId = cancelId + 1;
        noId = yesId + 1;
        soundId = noId + 1;
        musicId = soundId + 1;
        uiId15 = musicId + 1;
        uiId16 = uiId15 + 1;
        uiId17 = uiId16 + 1;
        uiId18 = uiId17 + 1;
        uiId19 = uiId18 + 1;
        uiId20 = uiId19 + 1;
        pauseId = uiId20 + 1;
        resumeId = pauseId + 1;
        uiId23 = resumeId + 1;
        uiId24 = uiId23 + 1;
        uiId25 = uiId24 + 1;
        uiId26 = uiId25 + 1;
        uiId27 = uiId26 + 1;
        option1Id = uiId27 + 1;
        option2Id = option1Id + 1;
        option3Id = option2Id + 1;
        option4Id = option3Id + 1;
        option5Id = option4Id + 1;
        gridId1 = option5Id + 1;
        gridId2 = gridId1 + 1;
        gridId3 = gridId2 + 1;
        gridId4 = gridId3 + 1;
        gridId5 = gridId4 + 1;
        gridLabelId = gridId5 + 1;
        uiId39 = gridLabelId + 1;
        flagTarget = uiId39 + 1;
        uiId41 = flagTarget + 1;
        flagCenter = uiId41 + 1;
        iconId = flagCenter + 1;
        uiId44 = iconId + 1;
        uiId45 = uiId44 + 1;
        uiId46 = uiId45 + 1;
        uiId47 = uiId46 + 1;
        uiId48 = uiId47 + 1;
        uiId49 = uiId48 + 1;
        regionDragF = uiId49 + 1;
        uiId51 = regionDragF + 1;
        uiId52 = uiId51 + 1;
        uiId53 = uiId52 + 1;
        uiId54 = uiId53 + 1;
        uiId55 = uiId54 + 1;
        uiId56 = uiId55 + 1;
        uiId57 = uiId56 + 1;
        uiId58 = uiId57 + 1;
        flagStripA = uiId58 + 1;
        flagStripB = flagStripA + 1;
        flagStripC = flagStripB + 1;
        flagStripD = flagStripC + 1;
        stripLeftId = flagStripD + 1;
        stripRightId = stripLeftId + 1;
        stripCount = stripRightId + 1;
    }

    // True when any of the top four flag bits of the tile entry is set
    private static boolean hasFlag(int index) {
        if ((cameraHistory[index] & 0xf0000000) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Low 28 bits with the flag bits removed, so the result is never negative.
     */
    private static int maskOf(int index) {
        return cameraHistory[index] & 0xfffffff;
    }

    /**
     * Converts from 16.16 fixed point. The arithmetic shift rounds toward negative infinity:
     * 0x18000 (1.5) gives 1, and -0x18000 gives -2.
     */
    private static int high16(int value) {
        return value >> 16;
    }

    /**
     * Overflows once the magnitude reaches 32768: 32768 << 16 wraps to a negative value.
     */
    private static int toFixed(int value) {
        return value << 16;
    }

    /**
     * Integer.MIN_VALUE comes back unchanged and still negative.
     */
    private static int absolute(int value) {
        if (value >= 0) {
            return value;
        }
        return -value;
    }

    private static int min(int first, int second) {
        if (first <= second) {
            return first;
        }
        return second;
    }

    private static int max(int first, int second) {
        if (first >= second) {
            return first;
        }
        return second;
    }

    private static int lowNibble(int value) {
        return value >> 0 & 0xf;
    }

    private static int secondNibble(int value) {
        return value >> 4 & 0xf;
    }

    private static int thirdNibble(int value) {
        return value >> 8 & 0xf;
    }

    private static int highNibble(int value) {
        return value >> 12 & 0xf;
    }

    private static int quarterExtraHeight() {
        return extraHeight >> 2;
    }

    private static int paddedWidth() {
        return 240 + extraHeight;
    }

    /**
     * Assumes 8 columns per row; row 2, column 3 gives 19. A column outside 0..7 lands in another
     * row.
     */
    private static int slotIndex(int row, int column) {
        return (row << 3) + column;
    }

    private static boolean isDemo() {
        return false;
    }

    private static boolean isTrial() {
        return false;
    }

    private static boolean isDebug() {
        return false;
    }

    // Scales between the 16-pixel design grid and the 22-pixel screen grid
    private static int toScreenX(int value) {
        return value * 22 / 16;
    }

    private static int toScreenY(int value) {
        return value * 22 / 16;
    }

    private static int toLogicalX(int value) {
        return value * 16 / 22;
    }

    private static int toWorldY(int value) {
        return value * 16 / 22;
    }

    /**
     * The multiply happens before the shift, so 16.16 inputs above about 1489.0 overflow int.
     */
    private static int worldToScreenX(int value) {
        return value * 22 / 16 >> 16;
    }

    private static int worldToScreenY(int value) {
        return value * 22 / 16 >> 16;
    }

    /**
     * Truncates toward zero, unlike a right shift: -3 gives -1, where -3 >> 1 gives -2.
     */
    private static int halveX(int value) {
        return value * 8 / 16;
    }

    private static int halveY(int value) {
        return value * 8 / 16;
    }

    /**
     * Truncates toward zero, so pixel -1 maps to tile 0 with offset -1.
     */
    private static int tileIndex(int pixels) {
        return pixels / 22;
    }

    private static int tileOffset(int pixels) {
        return pixels % 22;
    }

    private static int tileToPixel(int tiles) {
        return tiles * 22;
    }

    private static void clipTo(Graphics graphics, int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    private static void setDrawColor(Graphics graphics, int color) {
        graphics.setColor(color);
    }

    public GameCanvas() {
        setFullScreenMode(true);
        Display.getDisplay(GloftPG09.getInstance()).setCurrent(this);
        // The thread starts inside the constructor, so run can begin before construction returns.
        new Thread(this).start();
    }

    /**
     * Music restarts here only in state 4 with sound on; other states resume silent.
     */
    public final void showNotify() {
        setFullScreenMode(true);
        // No setCurrent(this) here: the canvas is already being shown, and MicroEmulator answers
        // every setCurrent with a new hideNotify/showNotify pair, which would repeat forever.
        Thread.yield();
        appPaused = false;
        dirtyMask = -1;
        resetInput(0);
        switch (screenState) {
            case 4:
                if (confirmed) {
                    playMusic(level);
                }
                break;
            default:
                break;
        }
    }

    public final void hideNotify() {
        // The music id is only recorded when nothing is recorded yet, so a second hide without a
        // resume keeps the first recorded id.
        if (isMusicPlaying() && !paused) {
            paused = isMusicPlaying();
            level = currentMusicIndex;
        }
        stopSounds();
        resetInput(0);
        dirtyMask = -1;
        // Clears dirtyMask and sets gameState2 before pause(), which sets dirtyMask again only
        // if the game was not already paused.
        gameState2 = 10;
        switch (screenState) {
            case 11:
                if (currentScreen == 7) {
                    currentIndex = 1;
                }
                // This test runs after the one above, so menu 7 with item 4 ends with currentIndex 0
                // even though the first test set it to 1.
                if (currentScreen == 7 && confirmType == 4 || currentScreen == 57) {
                    currentIndex = 0;
                }
                break;
            default:
                break;
        }
        Thread.yield();
        pause();
    }

    // The canvas stays current while paused. A second setCurrent(this) would make MicroEmulator
    // send showNotify and then a queued hideNotify, which pauses the loop again.
    public final void resume() {
        appPaused = false;
    }

    /**
     * Only the first call after a resume sets dirtyMask; repeated calls change nothing.
     */
    public static void pause() {
        if (!appPaused) {
            appPaused = true;
            dirtyMask = 16777215;
        }
    }

    public static void stopAndSave() {
        stopSounds();
        persistState(true);
    }

    private static void stopSounds() {
        stopMusic();
        clearSoundQueue();
    }

    private static int getMenuState() {
        return menuFrames;
    }

    private static void setScreen(int state) {
        clearButtons();
        // screenState is still the old state here, so the extra button depends on the state being
        // left, not the one being entered.
        if (screenState != 4 && (currentScreen >= 51 && currentScreen <= 62 || currentScreen == 18)) {
            addButton(163, 275, 77, 22, titleId);
        }
        needsRedraw = true;
        screenState = state;
        pendingAction = -1;
    }

    // Mode 1 darkens the screen, mode 2 brightens it again, 0 is no fade
    private static void setFadeMode(int mode) {
        fadeMode = mode;
        int steps;
        switch (fadeMode) {
            case 1:
            case 2:
                steps = 3;
                break;
            default:
                steps = -1;
                break;
        }
        fadeStep = steps;
    }

    private static void startFade() {
        setFadeMode(1);
    }

    private static void stopFade() {
        setFadeMode(0);
    }

    private static boolean isFading() {
        if (0 != fadeMode) {
            return true;
        }
        return false;
    }

    /**
     * Mode 1 counts fadeStep from 3 down to 0, then switches to mode 2, which counts 3 to 0 and
     * then stops. Returns true only while mode 1 is running; the call that switches to mode 2
     * already returns false.
     */
    private static boolean updateFade() {
        if (!isFading()) {
            return false;
        }
        if (fadeStep <= 0) {
            if (fadeMode >= 2) {
                stopFade();
            } else if (fadeMode == 1) {
                setFadeMode(2);
            } else {
                setFadeMode(fadeMode + 1);
            }
        } else {
            fadeStep--;
        }
        if (fadeMode == 2) {
            return false;
        }
        return true;
    }

    private static void drawFade(Graphics graphics) {
        if (!isFading()) {
            return;
        }
        int alpha;
        switch (fadeMode) {
            case 1:
                // Darkening alpha by step: 3 gives 0, 2 gives 85, 1 gives 170, 0 gives 255. Mode 2
                // runs the same values in reverse.
                alpha = 255 - fadeStep * 255 / 3;
                break;
            case 2:
                alpha = fadeStep * 255 / 3;
                break;
            default:
                return;
        }
        // Covers a fixed 240x297 area, not the whole 264x330 offscreen image.
        fillPatternCache(alpha << 24 | 1052688);
        tileBackground(graphics, 0, 0, 240, 297);
    }

    // Draws the text four times shifted by one pixel in the outline palette, then once on top
    private static void drawOutlinedText(Graphics graphics, Sprite font, String text, int x, int y, int anchor,
                                           int outlinePalette, int textPalette) {
        font.setPalette(outlinePalette);
        font.drawString(graphics, text, x - 1, y, anchor);
        font.drawString(graphics, text, x, y - 1, anchor);
        font.drawString(graphics, text, x + 1, y, anchor);
        font.drawString(graphics, text, x, y + 1, anchor);
        font.setPalette(textPalette);
        font.drawString(graphics, text, x, y, anchor);
    }

    private static void markUnlocked() {
        inputReady = true;
    }

    // Follows two secret key sequences; any other key resets both
    private static void checkKeySequences() {
        int matched = 0;
        if (isHeld(directionMasks[directionIndex])) {
            matched = 1;
            directionIndex++;
            if (directionIndex == directionMasks.length) {
                markUnlocked();
                directionIndex = 0;
                showDialog(getString(3), null, -1, 148, 3, true, 30);
            }
        }
        // Both sequences are tested against the same key, so one key can advance both. A key that
        // advances one leaves the other's position as it was.
        if (isHeld(dragFrameSteps[stepIndex])) {
            matched = 1;
            stepIndex++;
            if (stepIndex == dragFrameSteps.length) {
                // The grant depends on bonusUnlocked, but applyBonus runs and the state is saved
                // either way.
                if (bonusUnlocked) {
                    loadLevel(5);
                }
                clearBuffers();
                stepIndex = 0;
                persistState(true);
                showDialog(getString(4), null, -1, 148, 3, true, 30);
            }
        }
        // The reset needs a hit on this mask and no advance on either sequence, so a key that
        // matches one sequence never clears the other.
        if (isHeld(-13631489) && matched == 0) {
            directionIndex = 0;
            stepIndex = 0;
        }
    }

    public final void run() {
        // Falls back to "1.0.0" when the MIDlet-Version property is absent.
        playerName = GloftPG09.getInstance().getAppProperty("MIDlet-Version");
        if (playerName == null) {
            playerName = "1.0.0";
        }
        setScreen(0);
        // Runs once, with the state already set to 0, before the first frame.
        persistState(false);
        elapsedTime = System.currentTimeMillis();
        while (!quitRequested) {
            long frameStart = System.currentTimeMillis();
            try {
                Thread.sleep(10L);
            } catch (Exception e) {}
            updateScreen();
            // Input is still polled while paused, but the update and the frame wait are skipped.
            // The loop then turns roughly every 10 ms.
            if (appPaused) {
                continue;
            }
            refreshScreen();
            try {
                long elapsed;
                // Wait until at least 66 ms have passed since the frame started
                do {
                    elapsed = System.currentTimeMillis() - frameStart;
                    Thread.sleep(0L);
                } while (elapsed < 66L && elapsed >= 0L);
            } catch (Exception e) {}
            // The shift binds looser than the subtraction, so the whole elapsed time is shifted:
            // 66 ms becomes 66 << 12 = 270336. Paused iterations skip this line and the next, so
            // the first frame after a pause measures the whole paused span.
            frameTime = System.currentTimeMillis() - elapsedTime << 12;
            elapsedTime = System.currentTimeMillis();
        }
        // Reached only after quitRequested is set; destroyApp runs on the game thread.
        GloftPG09.getInstance().destroyApp(true);
    }

	public static final int BASE_SIZE = columnCount;

	public static final int BASE_SIZE_NEXT = BASE_SIZE + 1;

	/**
	 * Equals BASE_SIZE.
	 */
	public static final int BASE_SIZE_PREV = BASE_SIZE_NEXT - 1;

	public static final int[][] TEXT_ANCHORS = { { 120, 62, 17 }, { 120, 270, 33 }, { 120, 64, 17 },
			{ 120, 66, 17 }, { 120, 270, 33 }, { 120, 166, 17 }, { 120, 166, 17 }, { 120, 160, 17 } };

	public static final int CELL_SIZE = 95 / (GameCanvas.columnCount + 2);

	public static int counter2 = 0;

	public static int stateParam;

	public static boolean optionOn = false;

	public static boolean secondOptionOn = false;

	/**
	 * These are the bits keyToFlag gives key codes 49, 51, 55 and 57.
	 */
	public static int[] skipFrameId = { 2, 8, 2, 8, 128, 512, 128, 512 };

	public static long loadStartTime;

	public static short[] stringOffsets;

	public static int[] levelSequence;

	public static short[] bigCharWidths;

	public static byte stageFlag;

	public static int[] slotTable;

	public static int scoreValue;

	public static int[] rowHeights = { 22, 20, 22, 22 };

	public static final int FIXED_RATIO = divFixed(655360, 65536);

	public static int gameState;

	public static int[] selectionValues = new int[3];

	public static Sprite frameSprites;

	public static int[] bestScores;

	public static int[] bestTimes;

	public static boolean slotsLoaded;

	public static Actor charMenu;

	public static Actor loadingActor;

	public static int scoreCount;

	public static int menuCursor;

	public static int dialogCursor;

	public static int dialogTimer;

	public static Sprite finalScreen;

	public static int slotCount;

	public static int slotOffset;

	public static Actor helpPanel;

	public static Actor boardSprite;

	public static Actor bannerSprite;

	public static int saveCursor;

	public static int levelScreenTimer;

	public static byte[] moveTable;

	public static int dialogState3;

	public static Sprite resultScreen;

	public static int currentScreen;

	public static Sprite arrowSprites;

	public static Sprite winScreen;

	public static int currentIndex;

	public static int menuFrames;

	public static byte defaultEdgeFlag;

	public static String headline;

	public static int effectWidth;

	public static int overlayX;

	public static int overlayY;

	public static Actor loadingActor2;

	public static boolean animating;

	public static boolean isOnline;

	public static boolean canExit;

	public static boolean dialogBusy;

	public static boolean exitRequested;

	public static boolean fireHeld;

	/**
	 * serviceRepaints blocks until the pending paint has finished.
	 */
	private void refreshScreen() {
		repaint();
		serviceRepaints();
	}

	public final void paint(Graphics g) {
		if (flashPending && !isPlayerStarted()) {
			// Plays one flashOffsets entry per frame, at most five, and stops when bonus runs out.
			if (flashIndex < 5 && bonus > 0) {
				requestMusic(flashOffsets[flashIndex]);
			}
			flashIndex++;

			--bonus;
			if (bonus <= 0 || flashIndex >= 5) {
				flashIndex = 0;
				bonus = 0;
				flashPending = false;
			}
		}

		shiftInputs();
		advanceState();
		try {
			switch (screenState) {
			case 0:
				clipTo(g, 0, 0, 240, 297);
				// -1 gives white, since setColor uses only the low 24 bits.
				g.setColor(-1);
				g.fillRect(0, 0, 240, 297);

				if (pendingAction <= 3) {
					break;
				}
				// title is revealed from left to right
				if (pendingAction > 24) {
					clipTo(g, 0, 0, 240, 297);
				} else {
					final int titleW = titleFont.getFrameWidth(0);
					final int offX = 120 - titleW / 2;
					final int adjX = titleW * (pendingAction - 3) / 20;
					clipTo(g, offX, 0, adjX, 297);
				}
				titleFont.drawFrame(g, 0, 120, 148, 0, 0, 0);
				break;

			case 1:
				if (arrowSprites != null) {
					if (dirtyMask != 0) {
						clipTo(g, 0, 0, 240, 297);
						arrowSprites.drawFrame(g, 3, 120, 148, 0, 0, 0);
						dirtyMask = 0;
					}
					// draw loading text
					g.setColor(8264);
					g.fillRect(0, 285, 240, 12);
					String loadingStr = getString(81) + "...";
					// The width is measured with all three dots, so the centred x stays fixed
					// while pendingAction & 3 shows zero to three of them. "240 - w >> 1" parses
					// as (240 - w) / 2.
					font.measureText(loadingStr);
					loadingStr = loadingStr.substring(0, loadingStr.length() - 3 + (pendingAction & 3));
					font.setPalette(0);
					font.drawString(g, loadingStr, 240 - Sprite.textWidth >> 1, 291, 6);
				}
				break;

			case 3:
				drawHoleLoading(g);
				break;

			case 4:
				paintScene(g);
				break;

			case 11:
				paintMenuScreen(g);
				paintDialog(g);
				break;

			case 12:
				paintSplash(g);
				break;

			case 15:
				drawLevelScreen(g);
				break;

			default:
				break;
			}
		} catch (Exception e) { // pass (skip) current drawing process
		}

		if (fireHeld2) {
			startPendingMusic();
		}
		if (isOnline && (animating || dialogBusy) && screenState == 4 && gameState == 0
				&& depth == 1) {
			drawScene(g, overlayX, overlayY);
		}
		if (screenState == 11 && currentScreen == 13) {
			// blinking hint
			if (getMenuState() % 20 > 10) {
				String exitString = getString(82);
				font.setPalette(0);
				if (currentScreen == 13) {
					font.drawString(g, exitString, 120, 287, 33);
				} else {
					font.drawString(g, exitString, 120, 282, 33);
				}
			}
			dirtyMask = -1;
		}
		setDrawColor(g, 0);
		// Fills the 12-pixel strip under the play area with the current color.
		g.setClip(0, 297, 240, 12);
		g.fillRect(0, 297, 240, 12);
	}

	private static void advanceState() {
		try {
			++frameCounter3;
			++frameCount;
			++pendingAction;
			if (screenState != 4) {
				++menuFrames;
			}

			if (!bossActive) {
				if (3 == screenState) {
					paused = false;
				}

				// The post-decrement counts the popup down every frame and keeps going below zero.
				// Only the frame where it reaches 0 can resume the paused music.
				if (gameState2-- > 0) {
					// message popup
					dirtyMask = -1;

					if (gameState2 == 0 && paused && confirmed) {
						paused = false;
						playMusic(level);
						level = -1;
					}
				}
			}
			if (restartRequested) {
				playMusic(21);
				restartRequested = false;
			}
			switch (screenState) {
			case 0:
				loadStageResources(pendingAction);
				return;

			case 1:
				if (pendingAction >= 1) {
					loadScreenData(pendingAction);
					return;
				}
				return;

			case 3:
				runLoadStep(pendingAction);
				return;

			case 4:
				// 0x10000 is the bit keyToFlag gives key code -6.
				if ((inputFlags2 & 0x10000) != 0 && fireHeld) {
					dragging = true;
				}

				// Opening the menu skips updateGame for this frame.
				if (dragging && buttonHeld && isInGame()) {
					dragging = false;
					openMainMenu();
					break;
				}

				updateGame();
				return;

			case 5:
				gameStarted = true;
				exitRequested = false;
				if (dialogShown) {
					selectNextRow(-1);
					dismissDialog();
				} else {
					dismissDialog();
					// The scorecard is cleared once a round, by initRound, not at every hole.
					setLevel2(0);
					startRound();
				}
				setScreen(4);
				// Blocks presses for the first three frames of the new screen.
				resetInput(3);
				return;

			case 11:
				// key input
				handleKey();
				// animation, etc
				updateDialog();

				// -13631489 is ~0xD00000, so any new key press except the bits of key codes -10
				// and -8 closes the dialog.
				if (dialogState3 == 2 && (isHeld(-13631489) || exitRequested) && currentScreen != 13) {
					dismissDialog();
					return;
				}
				return;

			case 12:
				checkExitRequest();
				return;

			case 15:
				updateLevel();
				return;

			default:
				return;
			}
			return;
		} catch (Exception e) {
			return;
		}
	}

	// little-endian 16-bit values
	private static int[] unpackInts16(byte[] data, int count) {
		int i = 0;
		int[] array = new int[count];

		while (i < count) {
			// Reads 2 * count bytes. Values are unsigned, 0 to 65535; for example, bytes 0x34,
			// 0x12 give 0x1234.
			array[i] = (data[i << 1] & 0xFF) + ((data[(i << 1) + 1] & 0xFF) << 8);
			i++;
		}

		return array;
	}

	// little-endian 32-bit values
	private static int[] unpackInts32(byte[] bytes) {
		// Trailing bytes beyond a multiple of four are ignored.
		int[] arr = new int[bytes.length >> 2];
		for (int i = 0; i < arr.length; i++) {
			arr[i] = (bytes[(i << 2)] & 0xff) + ((bytes[(i << 2) + 1] & 0xff) << 8)
					+ ((bytes[(i << 2) + 2] & 0xff) << 16)
					+ ((bytes[(i << 2) + 3] & 0xff) << 24);
		}
		return arr;
	}

	private static short[] unpackShorts(byte[] bytes) {
		short[] arr = new short[bytes.length >> 1];
		int index = 0;
		for (int i = 0; i < arr.length; i++) {
			arr[i] = (short) ((bytes[index++] & 0xff) + ((bytes[index++] & 0xff) << 8));
		}
		return arr;
	}

	/**
	 * Writes the low byte first and returns the offset after the two bytes.
	 */
	static private int writeShort(byte[] buffer, int offset, short value) {
		buffer[offset++] = (byte) (value & 0xff);
		buffer[offset++] = (byte) ((value >>> 8) & 0xff);
		return (offset);
	}

	static private int writeInt(byte[] buffer, int offset, int value) {
		buffer[offset++] = (byte) (value & 0xff);
		buffer[offset++] = (byte) ((value >>> 8) & 0xff);
		buffer[offset++] = (byte) ((value >>> 16) & 0xff);
		buffer[offset++] = (byte) ((value >>> 24) & 0xff);
		return offset;
	}

	static private short readShort(byte[] buffer, int offset) {
		// The cast sign-extends, so bytes 0xFF, 0xFF read as -1.
		return (short) ((buffer[offset++] & 0xff) | ((buffer[offset] & 0xff) << 8));
	}

	static private int readInt(byte[] buffer, int offset) {
		return (buffer[offset++] & 0xff) | ((buffer[offset++] & 0xff) << 8)
				| ((buffer[offset++] & 0xff) << 16)
				| ((buffer[offset] & 0xff) << 24);
	}

	// blends the second color over the alpha of the first one
	private static int blendColor2(int paramColor1, int paramColor2) {
		int alpha = (paramColor1 >> 24) & 0xff;
		int r1 = paramColor1 & 0xff0000;
		int g1 = paramColor1 & 0xff00;
		int b1 = paramColor1 & 0xff;
		int inverse = 256 - alpha;
		return ((paramColor2 & 0xff0000) * inverse + r1 * alpha & ~0xffffff
				| (paramColor2 & 0xff00) * inverse + g1 * alpha & 0xff0000
				| (paramColor2 & 0xff) * inverse + b1 * alpha & 0xff00) >> 8;
	}

	// boot loading, one step per frame
	private static void loadStageResources(int no) {
		switch (no) {
		case 0:
			loadResources("/d1");
			return;

		case 1:
			loadStartTime = System.currentTimeMillis();
			titleFont = new Sprite();
			titleFont.load(getResource(0), 0);
			return;

		case 2:
			frameSprites = new Sprite();
			frameSprites.load(getResource(1), 0);
			frameSprites.cacheModule(0, 0, -1, -1);
			frameSprites.finishCache();
			return;

		case 3:
			return;

		case 24:
			return;

		case 25:
			effectSprite = new Sprite();
			effectSprite.load(getResource(2), 0);
			listItemWidth = 2 * effectSprite.getModuleWidth(0, 0);
			checkSprite = new Sprite();
			checkSprite.load(getResource(13), 0);
			backgroundSprite = new Sprite();
			backgroundSprite.load(getResource(12), 0);
			arrowSprite = new Sprite();
			arrowSprite.load(getResource(14), 0);
			arrowSprites = new Sprite();
			arrowSprites.load(getResource(10), 0);
			winScreen = new Sprite();
			winScreen.load(getResource(11), 0);
			resultScreen = new Sprite();
			resultScreen.load(getResource(15), 0);

			checkSprite.cacheModule(0, 0, -1, -1);
			checkSprite.finishCache();

			backgroundSprite.cacheModule(0, 0, -1, -1);
			backgroundSprite.finishCache();

			arrowSprite.cacheModule(0, 0, -1, -1);
			arrowSprite.finishCache();
			return;

		case 26:
			font = new Sprite();
			font.load(getResource(4), 0);
			font.charSpacing = 1;

			fontSmall = new Sprite();
			fontSmall.load(getResource(5), 0);
			fontSmall.charSpacing = 0;

			menuSprite = new Sprite();
			menuSprite.load(getResource(6), 0);
			menuSprite.charSpacing = 0;

			menuFont = new Sprite();
			menuFont.load(getResource(7), 0);
			menuFont.charSpacing = 0;

			accentFont = new Sprite();
			accentFont.load(getResource(8), 0);
			accentFont.charSpacing = 0;
			return;

		case 27:
			Sprite.sharedTable = getResource(9);

			animFrames = unpackInts32(getResource(23));
			bestScores = unpackInts32(getResource(20));
			bestTimes = unpackInts32(getResource(22));
			rowTops = unpackInts32(getResource(21));
			pointTable = unpackInts32(getResource(24));
			bonusTable = unpackInts32(getResource(25));
			colorTable = unpackInts32(getResource(26));
			final byte levelBytes[];
			levelSequence = new int[(levelBytes = getResource(27)).length];
			// Bytes are masked so the sequence holds 0 to 255.
			for (int i = levelBytes.length - 1; i >= 0; i--) {
				levelSequence[i] = levelBytes[i] & 0x000000ff;
			}
			moveTable = getResource(28);
			levelData2 = getResource(29);
			bigCharWidths = unpackShorts(getResource(16));
			arctanTable = getResource(19);
			// Closes "/d1" before step 28 opens "/sp".
			releaseResources();
			break;

		case 28:
			loadResources("/sp");
			loadStringTable(getResource(0), getResource(1));
			return;

		case 29:
			// keep the title on screen for at least five seconds
			if (System.currentTimeMillis() - loadStartTime < 5000L) {
				--pendingAction;
				return;
			}

			fontSmall.lineSpacing = 4;
			menuSprite.lineSpacing = 6;
			font.lineSpacing = 4;
			font.lineSpacing = 4;
			menuFont.lineSpacing = 4;
			font.lineSpacing = 4;
			accentFont.lineSpacing = 4;

			setScreen(1);
			titleFont = null;
			headline = getString(19 + defaultEdgeFlag);
			break;

		default:
			return;
		}

		System.gc();
	}

	// loading screen, one step per frame
	private static void loadScreenData(int no) {
		switch (no) {
		case 1:
			return;

		case 2:
			loadSounds();
			sprites = new Sprite[32];
			loadResources("/t");
			loadSection(31, 0);
			loadingActor = new Actor();
			loadingActor.init(sprites[31], 0);
			loadingActor.setAnimation(0);
			loadingActor2 = new Actor();
			loadingActor2.init(sprites[31], 1);
			loadingActor2.setAnimation(1);
			releaseResources();
			return;

		case 3:
			loadResources("/s1");
			return;

		case 15:
			loadResources("/s2");
			return;

		case 21:
			loadResources("/s3");
			return;

		case 24:
			loadResources("/s4");
			return;

		case 38:
			// Releases "/s4" before the actors below read sprites 5, 12, 16, 18, 19 and 25.
			releaseResources();
			boardScreen = sprites[16];
			finalScreen = sprites[18];

			helpPanel = new Actor();
			helpPanel.init(sprites[19], 4);
			boardSprite = new Actor();
			boardSprite.init(sprites[5], 0);
			bannerSprite = new Actor();
			bannerSprite.init(sprites[12], 0);
			bannerSprite.setPosition(0, 0);
			bannerSprite.setFrame(0);
			cursorActor = new Actor();
			cursorActor.init(sprites[25], 0);
			idleTimer = new Actor();
			idleTimer.init(sprites[19], 15);
			charMenu = new Actor();
			charMenu.init(sprites[19], 7);

			setupMenuImages();
			initSlotTable();
			System.gc();
			return;

		case 39:
			enterScreen(8, false);
			currentIndex = 1;
			break;

		default:
			// each archive step loads one sprite slot
			if (no > 3 && no < 15) {
				int id = no - 3 - 1;
				loadSection(0 + id, id);
				return;
			}
			if (no > 15 && no < 21) {
				int id = no - 15 - 1;
				loadSection(11 + id, id);
				return;
			}
			if (no > 21 && no < 24) {
				int id = no - 21 - 1;
				loadSection(16 + id, id);
				return;
			}
			if (no > 24 && no <= 37) {
				int id = no - 24 - 1;
				loadSection(18 + id, id);
				return;
			}
			break;
		}
	}

	// Called once when the sprites are loaded; the code shows nothing for it to prepare.
	private static void setupMenuImages() {
	}

	private static void loadSection(int index, int id) {
		// Slots 2, 6 and 9 are never loaded and stay null. A missing resource or any exception
		// also leaves the slot unset.
		if (index != 6 && index != 9) {
			try {
				if (index == 2) {
					return;
				}

				byte[] data;
				if ((data = getResource(id)) == null) {
					return;
				}

				sprites[index] = new Sprite();
				sprites[index].load(data, 0);

				releaseResource(id);
				System.gc();
				// Sprites listed here skip pre-caching of their modules.
				if (index != 0 && index != 23 && index != 16 && index != 17 && index != 12 && index != 30
						&& index != 18 && index != 28 && index != 19 && index != 24 && index != 26
						&& index != 5 && index != 1 && index != 10) {
					for (int i = 0; i < sprites[index].moduleCount; i++) {
						sprites[index].cacheModule(i, 0, -1, -1);
					}
					sprites[index].finishCache();
				}

				if (index == 0) {
					// Sprite 0 alone keeps its source data after loading.
					sprites[index].keepData = true;
				}
				System.gc();
				return;
			} catch (Exception e) {
				return;
			}
		}
	}

	private static void drawChoiceDialog(Graphics g) {
		if (levelIndex != 2 && levelIndex != 1) {
			drawBorderBox(g, 5, 88, 230, 120);

			font.setPalette(7);
			font.drawString(g, getString(83), 120, 98, 17);

			// The hint is picked only on the first frame, so it stays the same while the dialog
			// shows.
			if (pendingAction == 0) {
				activeIndex2 = randomRange(84, 94);
			}
			String str = getString(activeIndex2);

			short[] boldWidth = font.wrapText(str, 220);
			font.setPalette(0);
			font.drawWrapped(g, str, boldWidth, 120, 155, 0, -1, 3);
			if (activeIndex2 == 85) {
				sprites[31].drawFrame(g, 11, 125, 141, 0, 0, 0);
			}
		} else {
			int option_max = getMaxSlots();
			int size = 20 * (option_max + 2);
			// The table is centred in the 297-pixel area with room for a header and one spare row.
			// For example, 3 slots give size 100 and top 102.
			int top = (297 - size) / 2 + 4;

			drawBorderBox(g, 1, top, 238, size);
			int h = top - 2 - 4;
			h += 20;

			font.setPalette(0);
			font.drawString(g, getString(18), 12, h, 3);
			font.drawString(g, getString(17), 82, h, 3);
			font.drawString(g, getString(16), 172, h, 3);
			font.drawString(g, getString(162), 221, h, 3);

			h += 2;
			g.setColor(0x00CCCCCC);
			g.fillRect(1, h + 10, 238, 1);
			g.fillRect(23, top, 1, size);
			g.fillRect(141, top, 1, size);
			g.fillRect(203, top, 1, size);

			h += 6;

			for (int i = 0; i < option_max; i++) {
				h += 20;

				int consume = (modeIndex == 0) ? cellIndices[i] : selectedLevel;
				int limit = slotValue(i);

				menuFont.setPalette(i == focusIndex ? 1 : 2);
				menuFont.drawString(g, "" + (i + 1), 12, h, 3);
				menuFont.drawString(g, getString(35 + cellKinds[consume]), 82, h, 3);
				menuFont.drawString(g, "" + (limit + 1), 172, h, 3);
				menuFont.drawString(g, "" + getCellByte(consume, limit), 221, h, 3);
			}
		}
	}

	private static void drawHoleLoading(Graphics g) {
		if (pendingAction < 0) {
			return;
		}

		// The backdrop and dialog are redrawn only on the first frame or when dirtyMask is set.
		if (dirtyMask != 0 || pendingAction == 0) {
			arrowSprites.drawFrame(offscreenGraphics, 3, 120, 148, 0, 0, 0);
			g.drawImage(backgroundImage, 0, 0, 0);

			arrowSprites.begin();
			arrowSprites.setAlpha(179);
			arrowSprites.drawFrame(g, 4, 120, 14, 0, 0, 0);
			arrowSprites.end();

			String alt = "";
			if (modeIndex == 5) {
				alt = getString(levelData[selectedLevel][cursorPos][0]);
			} else if (modeIndex == 0) {
				alt = getString(10);
			} else if (modeIndex == 1) {
				alt = getString(12);
			}

			fontSmall.setPalette(0);
			fontSmall.drawString(g, alt, 120, 14, 3);

			drawChoiceDialog(g);

			dirtyMask = 0;
		}

		// From step 22 loading is over, so the exit hint blinks and canExit is set.
		if (pendingAction >= 22) {
			canExit = true;

			// blinking hint
			if (getMenuState() % 20 > 10) {
				String exitString = getString(82);
				font.setPalette(0);
				font.drawString(g, exitString, 120, 282, 33);
			}
			// Forces the full redraw above on the next frame, which erases the hint during its off
			// phase.
			dirtyMask = -1;

			return;
		}

		canExit = false;

		// progress bar
		sprites[29].drawFrame(g, 0, 120, 277, 0, 0, 0);
		int w = sprites[29].getFrameWidth(1);
		int h = sprites[29].getFrameHeight(0);

		// The bar fills in 21 steps: at pendingAction 7 the clip is a third of the frame width,
		// and from 21 it is full.
		clipTo(g, 120 - w / 2, 277, w * pendingAction / 21 - 0, h);
		sprites[29].drawFrame(g, 1, 120, 277, 0, 0, 0);

		clipTo(g, 0, 0, 240, 297);

		String loadingStr = getString(81) + "...";
		font.measureText(loadingStr);
		loadingStr = loadingStr.substring(0, loadingStr.length() - 3 + (pendingAction & 3));

		font.setPalette(0);
		font.drawString(g, loadingStr, 240 - Sprite.textWidth >> 1, 272, 36);
	}

	private static void resetInput(int i) {
		carX = i;
		inputFlags = 0;
		inputFlags2 = 0;
		cameraX3 = 0;
		fadeTimer = 0;
		pendingReleased = 0;
	}

	// Key Input Methods ==================================================
	public final void keyPressed(int key) {
		// While carX counts down, new presses are dropped; releases are still recorded, so keys
		// held across the block are cleared.
		if (carX > 0) {
			return;
		}
		fadeTimer |= keyToFlag(key);
	}

	public final void keyReleased(int key) {
		pendingReleased |= keyToFlag(key);
	}

	// maps a key code to its input bit
	private static int keyToFlag(int keyCode) {
		switch (keyCode) {
		case -10:
			return 1048576;
		case -8:
			return 4194304;
		case -7:
			return 32768;
		case -6:
			return 65536;
		case -5:
			return 16384;
		case -4:
			return 8192;
		case -3:
			return 4096;
		case -2:
			return 2048;
		case -1:
			return 1024;
		case 0:
			return 2097152;
		case 23:
			return 131072;
		case 35:
			return 524288;
		case 42:
			return 262144;
		case 48:
			return 1;
		case 49:
			return 2;
		case 50:
			return 4;
		case 51:
			return 8;
		case 52:
			return 16;
		case 53:
			return 32;
		case 54:
			return 64;
		case 55:
			return 128;
		case 56:
			return 256;
		case 57:
			return 512;
		default:
			return 0;
		}
	}

	// applies pending key events; inputFlags2 keeps the keys newly pressed this frame
	private static void shiftInputs() {
		// carX is the number of frames left in which presses are ignored; resetInput(3) blocks
		// three frames.
		if (carX > 0) {
			carX--;
		}

		// Must run before the OR below; in reverse order a quick tap would be lost.
		inputFlags &= ~pendingReleased;
		inputFlags |= fadeTimer;
		// Keeps only releases of keys pressed since the last call, so they apply next frame; older
		// releases were already applied above.
		pendingReleased &= fadeTimer;
		fadeTimer = 0;
		inputFlags2 = inputFlags & ~cameraX3;
		cameraX3 = inputFlags;
	}

	/**
	 * Tests inputFlags2, so this is true only on the frame a key goes down, not while it stays
	 * held.
	 */
	private static boolean isHeld(int key) {
		return ((inputFlags2 & key) != 0);
	}

    public static ByteArrayInputStream[] inputStreams;

    public static String[] labelTexts;

    private static boolean hasFlag2(int flag) {
        if ((cameraX3 & flag) != 0) {
            return true;
        }
        return false;
    }

    // Archive layout: 16-bit entry count, then 32-bit little-endian offsets, then the entry bytes.
    private static boolean loadResources(String path) {
        releaseResources();
        try {
            System.gc();
            InputStream stream;
            cameraY2 = (stream = "a".getClass().getResourceAsStream(path)).read() & 255;
            cameraY2 += (stream.read() & 255) << 8;
            resourceOffsets = new int[cameraY2];
            for (int i = 0; i < cameraY2; i++) {
                resourceOffsets[i] = stream.read() & 255;
                resourceOffsets[i] += (stream.read() & 255) << 8;
                resourceOffsets[i] += (stream.read() & 255) << 16;
                resourceOffsets[i] += (stream.read() & 255) << 24;
            }
            resourceData = new byte[cameraY2][];
            int size;
            for (int i = 0; i < cameraY2 - 1; i++) {
                if ((size = resourceOffsets[i + 1] - resourceOffsets[i]) > 0) {
                    resourceData[i] = new byte[size];
                    new DataInputStream(stream).readFully(resourceData[i]);
                }
            }
            stream.close();
            System.gc();
        } catch (Exception ignored) {
            return false;
        }
        return true;
    }

    private static void releaseResources() {
        resourceOffsets = null;
        resourceData = (byte[][]) null;
        cameraY2 = 0;
        System.gc();
    }

    private static void releaseResource(int index) {
        if (index < 0 || index >= cameraY2 - 1 || resourceData == null) {
            return;
        }
        resourceData[index] = (byte[]) null;
    }

    private static byte[] getResource(int index) {
        return resourceData[index];
    }

    private static void loadStringTable(byte[] data, byte[] offsets) {
        dataBlock = data;
        int i;
        int count = (offsets[0] & 255) | ((offsets[1] & 255) << 8);
        int previous = 0;
        shortTable = new short[count];
        for (i = 0; i < count; i++) {
            shortTable[i] = (short) ((offsets[i * 2 + 2] & 255) + ((offsets[i * 2 + 3] & 255) << 8));
        }
    }

    // Prefixes the stored bytes with a big-endian length so they can be read as modified UTF-8.
    private static String getString(int index) {
        int i;
        int previous = index == 0 ? 0 : shortTable[index - 1] & '\uffff';
        if ((i = (shortTable[index] & '\uffff') - previous - 1) == 0) {
            return "";
        }
        try {
            byte[] buf = new byte[i + 2];
            System.arraycopy(dataBlock, previous, buf, 2, i);
            buf[0] = (byte) (i >> 8 & 255);
            buf[1] = (byte) (i & 255);
            DataInputStream stream;
            return (stream = new DataInputStream(new ByteArrayInputStream(buf))).readUTF();
        } catch (Exception ignored) {
            return "";
        }
    }

    private static String encodeChar(int c) {
        return new StringBuffer().append("\u0001").append((char) c).toString();
    }

    private static void loadSounds() {
        try {
            loadResources("/snd");
            int index = 0;
            inputStreams = new ByteArrayInputStream[27];
            labelTexts = new String[27];
            for (int i = 0; i < 27; i++) {
                byte[] data;
                if ((data = getResource(i)) != null) {
                    inputStreams[i] = new ByteArrayInputStream(data);
                    labelTexts[i] = detectMimeType(data);
                }
            }
            releaseResources();
        } catch (Exception ignored) {
            return;
        }
    }

    private static void requestMusic(int index) {
        if (!confirmed || index < 0) {
            return;
        }
        if ((currentMusicIndex != 23 && currentMusicIndex != 24 || !isPlayerStarted()) && !isMusicPlaying() || index == 20) {
            lastKey = index;
            fireHeld2 = true;
        }
    }

    private static void playMusic(int index) {
        requestMusic(index);
    }

    private static void startPendingMusic() {
        if (!confirmed || lastKey < 0) {
            return;
        }
        if (inputStreams[lastKey] == null) {
            return;
        }
        if (isMusicPlaying()) {
            lastKey = -2;
            fireHeld2 = false;
            return;
        }
        try {
            fireHeld2 = false;
            stopMusic();
            inputStreams[lastKey].reset();
            player = Manager.createPlayer(inputStreams[lastKey], labelTexts[lastKey]);
            player.prefetch();
            ((VolumeControl) ((Controllable) player).getControl("VolumeControl")).setLevel(100);
            player.start();
            currentMusicIndex = lastKey;
            lastKey = -2;
        } catch (Exception ignored) {
            return;
        }
    }

    private static int stopMusic() {
        try {
            if (player != null) {
                player.stop();
                player.close();
            }
            player = null;
            currentMusicIndex = -1;
        } catch (Exception ignored) {
            player = null;
            currentMusicIndex = -1;
        }
        return -1;
    }

    private static void silenceMusic() {
        stopMusic();
    }

    private static void queueSound(int index) {
        if (!confirmed || index < 0) {
            return;
        }
        if ((currentMusicIndex != 23 && currentMusicIndex != 24 || !isPlayerStarted()) && !isMusicPlaying()) {
            if (flashIndex + bonus < 5) {
                bonus++;
                flashOffsets[flashIndex + bonus - 1] = index;
            }
            flashPending = true;
        }
    }

    private static void clearSoundQueue() {
        flashPending = false;
        flashIndex = 0;
        bonus = 0;
    }

    private static boolean isPlayerStarted() {
        if (player != null) {
            try {
                if (player.getState() != 400) {
                    return false;
                }
                return true;
            } catch (Exception ignored) {
                return false;
            }
        }
        return false;
    }

    private static boolean isMusicPlaying() {
        int musicFlag = currentMusicIndex != 21 && currentMusicIndex != 22 && currentMusicIndex != 23 && currentMusicIndex != 24 ? 0 : 1;
        if (isPlayerStarted() && musicFlag != 0) {
            return true;
        }
        return false;
    }

    // Picks the content type from the file's magic bytes (RIFF, #!AMR, cmid), MIDI otherwise.
    private static String detectMimeType(byte[] data) {
        if (data[0] == 82 && data[1] == 73 && data[2] == 70 && data[3] == 70) {
            return "audio/x-wav";
        }
        if (data[0] == 35 && data[1] == 33 && data[2] == 65 && data[3] == 77 && data[4] == 82) {
            return "audio/amr";
        }
        if (data[0] == 99 && data[1] == 109 && data[2] == 105 && data[3] == 100) {
            return "audio/pmd";
        }
        return "audio/midi";
    }

    private static int signum(int value) {
        if (value == 0) {
            return 0;
        }
        if (value < 0) {
            return -1;
        }
        return 1;
    }

    // Integer square root: recurses on value / 4 and refines the doubled result by one bit.
    private static long sqrtLong(long value) {
        if (value == 0L) {
            return 0L;
        }
        long guess;
        long sub;
        long half;
        if ((half = value >> 2) >= 4294967296L) {
            sub = sqrtLong(half);
        } else {
            sub = approxSqrt(half);
        }
        guess = (sub << 1) + 1L;
        if (value < guess * guess) {
            return guess - 1L;
        }
        return guess;
    }

    // Table-driven integer square root for values below 2^32.
    private static long approxSqrt(long value) {
        int shifted = 0;
        if (value >= 2147483647L) {
            value >>= 16;
            shifted = 1;
        }
        int n = (int) value;
        if (value < 0L) {
            n = -n;
        }
        int estimate = 0;
        int root;
        if (n >= 65536) {
            int table;
            int exp;
            if (n >= 16777216) {
                if (n >= 268435456) {
                    if (n >= 1073741824) {
                        table = levelSequence[n >> 24];
                        exp = 8;
                    } else {
                        table = levelSequence[n >> 22];
                        exp = 7;
                    }
                } else if (n >= 67108864) {
                    table = levelSequence[n >> 20];
                    exp = 6;
                } else {
                    table = levelSequence[n >> 18];
                    exp = 5;
                }
            } else if (n >= 1048576) {
                if (n >= 4194304) {
                    table = levelSequence[n >> 16];
                    exp = 4;
                } else {
                    table = levelSequence[n >> 14];
                    exp = 3;
                }
            } else if (n >= 262144) {
                table = levelSequence[n >> 12];
                exp = 2;
            } else {
                table = levelSequence[n >> 10];
                exp = 1;
            }
            int scaled;
            root = ((scaled = table << exp) + 1 + n / scaled) / 2;
        } else {
            if (n < 256) {
                int small = levelSequence[n] >> 4;
                if (shifted != 0) {
                    small <<= 8;
                }
                return small;
            }
            if (n >= 4096) {
                if (n >= 16384) {
                    root = (levelSequence[n >> 8] >> 0) + 1;
                } else {
                    root = (levelSequence[n >> 6] >> 1) + 1;
                }
            } else if (n >= 1024) {
                root = (levelSequence[n >> 4] >> 2) + 1;
            } else {
                root = (levelSequence[n >> 2] >> 3) + 1;
            }
        }
        if (root * root > n) {
            root--;
        }
        if (shifted != 0) {
            root <<= 8;
        }
        return root;
    }

    private static int mulFixed(int a, int b) {
        return (int) ((long) a * b >> 16);
    }

    private static long mulFixedLong(long a, long b) {
        return a * b >> 16;
    }

    private static int divFixed(int divisor, int dividend) {
        if (divisor == 0) {
            divisor = 1;
        }
        return (int) (((long) dividend << 16) / divisor);
    }

    private static int scaleFixed(int value, int num, int den) {
        return mulFixed(num, divFixed(den, value));
    }

    // 16.16 fixed-point square root by eight Newton iterations.
    private static long fixedSqrt(long value) {
        long guess = value + 65536L >> 1;
        for (int i = 0; i < 8; i++) {
            guess = guess + (value << 16) / guess >> 1;
        }
        return guess;
    }

    private static int squareFixed(int value) {
        return mulFixed(value, value);
    }

    private static int randomBelow(int bound) {
        return absolute(random.nextInt()) % bound;
    }

    private static void setVector(int[] v, int x, int y, int z) {
        v[0] = x;
        v[1] = y;
        v[2] = z;
    }

    private static void copyVector(int[] to, int[] from) {
        to[0] = from[0];
        to[1] = from[1];
        to[2] = from[2];
    }

    private static void copyToLong(long[] to, int[] from) {
        to[0] = from[0];
        to[1] = from[1];
        to[2] = from[2];
    }

    private static void subtractVectors(int[] result, int[] from, int[] to) {
        result[0] = to[0] - from[0];
        result[1] = to[1] - from[1];
        result[2] = to[2] - from[2];
    }

    private static int vectorLength(int[] v) {
        long squared;
        squared = ((long) v[0] * v[0] >> 16) + ((long) v[1] * v[1] >> 16) + ((long) v[2] * v[2] >> 16);
        return (int) fixedSqrt(squared);
    }

    private static void addVectors(int[] to, int[] from) {
        to[0] += from[0];
        to[1] += from[1];
        to[2] += from[2];
    }

    private static void addToLong(long[] to, int[] from) {
        to[0] += from[0];
        to[1] += from[1];
        to[2] += from[2];
    }

    private static void subtractFrom(int[] to, int[] from) {
        to[0] -= from[0];
        to[1] -= from[1];
        to[2] -= from[2];
    }

    private static void scaleVector(int[] v, int scale) {
        v[0] = (int) ((long) v[0] * scale >> 16);
        v[1] = (int) ((long) v[1] * scale >> 16);
        v[2] = (int) ((long) v[2] * scale >> 16);
    }

    private static void scaleLongVector(long[] v, long scale) {
        v[0] = v[0] * scale >> 16;
        v[1] = v[1] * scale >> 16;
        v[2] = v[2] * scale >> 16;
    }

    private static void crossProduct(int[] result, int[] a, int[] b) {
        long ax = a[0];
        long ay = a[1];
        long az = a[2];
        long bx = b[0];
        long by = b[1];
        long bz = b[2];
        result[0] = (int) (ay * bz - az * by >> 16);
        result[1] = (int) (az * bx - ax * bz >> 16);
        result[2] = (int) (ax * by - ay * bx >> 16);
    }

    private static int dotProduct(int[] a, int[] b) {
        return (a[0] >> 8) * (b[0] >> 8) + (a[1] >> 8) * (b[1] >> 8) + (a[2] >> 8) * (b[2] >> 8);
    }

    private static void normalizeVector(int[] v) {
        long x = v[0];
        long y = v[1];
        long z = v[2];
        long squared;
        long length;
        if ((length = fixedSqrt(squared = x * x + y * y + z * z >> 16)) == 0L) {
            length = 1L;
        }
        v[0] = (int) ((x << 16) / length);
        v[1] = (int) ((y << 16) / length);
        v[2] = (int) ((z << 16) / length);
    }

    private static void rotateVector(int[] v, int angle) {
        int x = v[0];
        int y = v[1];
        int cos = cosDegrees(angle);
        int sin = sinDegrees(angle);
        v[0] = mulFixed(x, cos) - mulFixed(y, sin);
        v[1] = mulFixed(y, cos) + mulFixed(x, sin);
    }

    private static void rotate2D(int[] v, int cos, int sin) {
        long x = v[0];
        long y = v[1];
        v[0] = (int) (x * cos - y * sin >> 12);
        v[1] = (int) (y * cos + x * sin >> 12);
    }

    private static long distanceSquared(int[] a, int[] b) {
        long dx = (long) a[0] - b[0];
        long dy = (long) a[1] - b[1];
        long squared;
        return squared = (dx * dx >> 16) + (dy * dy >> 16);
    }

    private static int distanceFixed(int[] a, int[] b) {
        long dx = a[0] - b[0];
        long dy = a[1] - b[1];
        long squared;
        return (int) (sqrtLong(squared = dx * dx + dy * dy) >> 16);
    }

    private static long distanceSquaredLong(int[] a, int[] b) {
        long dx = a[0] - b[0];
        long dy = a[1] - b[1];
        long squared;
        return sqrtLong(squared = dx * dx + dy * dy);
    }

    private static void transformPoint(int[] out, int[] p, int[] matrix) {
        long x = p[0];
        long y = p[1];
        long z = p[2];
        out[0] = (int) ((x * matrix[0] + y * matrix[3] + z * matrix[6] >> 16) + matrix[9]);
        out[1] = (int) ((x * matrix[1] + y * matrix[4] + z * matrix[7] >> 16) + matrix[10]);
        out[2] = (int) ((x * matrix[2] + y * matrix[5] + z * matrix[8] >> 16) + matrix[11]);
    }

    private static void projectPoint(int[] out, int[] p) {
        long depth;
        if ((depth = -p[2]) > -65536L) {
            out[0] = 0;
            out[1] = 0;
            return;
        }
        long scale = 35184372088832L / depth >> 6;
        out[0] = 120 - (int) (scale * p[0] >> 32);
        out[1] = 187 + (int) (scale * p[1] >> 32);
    }

    // Builds a 3x3 rotation plus translation (12 entries) looking from eye towards target.
    private static void lookAtMatrix(int[] out, int[] eye, int[] target) {
        long dx = target[0] - eye[0];
        long dy = target[1] - eye[1];
        long dz = target[2] - eye[2];
        long squared;
        long length = fixedSqrt(squared = dx * dx + dy * dy + dz * dz >> 16);
        long nx = (dx << 16) / length;
        long ny = (dy << 16) / length;
        long nz = (dz << 16) / length;
        long squared2;
        long length2 = fixedSqrt(squared2 = ny * ny + nx * nx >> 16);
        long ax = (-ny << 16) / length2;
        long ay = (nx << 16) / length2;
        long bx = -nz * ay >> 16;
        long by = nz * ax >> 16;
        long bz = nx * ay - ny * ax >> 16;
        out[0] = (int) ax;
        out[1] = (int) bx;
        out[2] = (int) nx;
        out[3] = (int) ay;
        out[4] = (int) by;
        out[5] = (int) ny;
        out[6] = 0;
        out[7] = (int) bz;
        out[8] = (int) nz;
        long ex = eye[0];
        long ey = eye[1];
        long ez = eye[2];
        out[9] = -(int) (ax * ex + ay * ey >> 16);
        out[10] = -(int) (bx * ex + by * ey + bz * ez >> 16);
        out[11] = -(int) (nx * ex + ny * ey + nz * ez >> 16);
    }

    private static void projectPointAlt(int[] out, int[] p) {
        long depth;
        if ((depth = -p[2]) > -65536L) {
            out[0] = 0;
            out[1] = 0;
            return;
        }
        long scale = 35184372088832L / depth >> 6;
        out[0] = 120 - (int) (scale * p[0] >> 32);
        out[1] = 148 + (int) (scale * p[1] >> 32);
    }

    // Angles here use 4096 units per full turn; the table holds one quarter wave.
    private static int sinFixed(int angle) {
        int phase;
        if ((phase = angle & 4095) > 2048) {
            int reduced;
            if ((reduced = phase - 2048) > 1024) {
                return -bigCharWidths[2048 - reduced];
            }
            return -bigCharWidths[reduced];
        }
        if (phase > 1024) {
            return bigCharWidths[2048 - phase];
        }
        return bigCharWidths[phase];
    }

    private static int cosFixed(int angle) {
        return sinFixed(angle + 1024);
    }

    private static int sinDegrees(int degrees) {
        return sinFixed(degrees * 4096 / 360) << 4;
    }

    private static int cosDegrees(int degrees) {
        return cosFixed(degrees * 4096 / 360) << 4;
    }

    private static int angleBetween(int x, int y) {
        return atan2Vectors(x, y) * 360 >> 12;
    }

    // Octant-based arctangent returning 0..4095 for a full turn.
    private static int atan2Fixed(int x, int y) {
        int index;
        int absX;
        int absY;
        if (x == 0) {
            if (y >= 0) {
                return 1024;
            }
            return 3072;
        }
        if (x > 0) {
            if (y >= 0) {
                if (x >= y) {
                    index = y * 512 / x;
                    return ((arctanTable[index] & 255) << 1) + 1;
                }
                index = x * 512 / y;
                return 1023 - ((arctanTable[index] & 255) << 1);
            }
            absY = -y;
            if (x >= absY) {
                index = absY * 512 / x;
                return 4095 - ((arctanTable[index] & 255) << 1);
            }
            index = x * 512 / absY;
            return 3073 + ((arctanTable[index] & 255) << 1);
        }
        absX = -x;
        if (y >= 0) {
            if (absX >= y) {
                index = y * 512 / absX;
                return 2047 - ((arctanTable[index] & 255) << 1);
            }
            index = absX * 512 / y;
            return 1025 + ((arctanTable[index] & 255) << 1);
        }
        absY = -y;
        if (absX >= absY) {
            index = absY * 512 / absX;
            return 2049 + ((arctanTable[index] & 255) << 1);
        }
        index = absX * 512 / absY;
        return 3071 - ((arctanTable[index] & 255) << 1);
    }

    private static int atan2Vectors(int x, int y) {
        return atan2Fixed(x >> 8, -(y >> 8));
    }

    private static int randomRange(int min, int max) {
        return absolute(random.nextInt()) % (max - min + 1) + min;
    }

    // Moves the free-slot cursor to the first unused actor slot at or after min(index, cursor).
    private static void updateChannelCursor(int index) {
        int next = 0;
        boolean searching;
        if (index < actorCount) {
            next = index;
            searching = false;
        } else {
            searching = true;
        }
        while (true) {
            if (searching) {
                if (actorCount < 44) {
                    if ((actorTimers[actorCount] & 131072) == 0) {
                        return;
                    }
                    next = actorCount + 1;
                    searching = false;
                    continue;
                }
                return;
            }
            actorCount = next;
            searching = true;
        }
    }

    private static int playChannel(int spriteIndex, int frame, int param, int flags) {
        if (actorCount >= 44) {
            return -1;
        }
        actors[actorCount] = new Actor();
        actors[actorCount].init(sprites[spriteIndex], frame);
        actors[actorCount].setFrame(param);
        actors[actorCount].flags = flags & 255;
        actorTimers[actorCount] = 131072 | flags & -256;
        int slot;
        updateChannelCursor(slot = actorCount);
        return slot;
    }

    private static void setChannel(int index, int spriteIndex, int frame, int flags) {
        if (actors[index] == null) {
            actors[index] = new Actor();
        }
        actors[index].init(sprites[spriteIndex], frame);
        actors[index].flags = flags & 255;
        actorTimers[index] = 131072 | flags & -256;
        if (index == actorCount) {
            updateChannelCursor(index);
        }
    }

    private static void setChannelVolume(int index, int volume) {
        if (actors[index] == null) {
            return;
        }
        actors[index].setAnimation(volume);
    }

    private static void releaseChannel(int index) {
        actors[index] = null;
        actorTimers[index] = 0;
        updateChannelCursor(index);
    }

    private static void drawLayer(int index, Graphics graphics, int x, int y) {
        if (!isFlagSet(index)) {
            return;
        }
        drawSlot(index, graphics, x, y);
        updateSlot(index);
    }

    public static final int cellPadding = absolute(-27) / 3;

    public static final int kindCount = columnCount;

    public static int tickDelay = 1500;

    public static int pendingKey;

    public static int heldKeys;

    public static Sprite mainSprite;

    public static int nextScreen = -1;

    public static int screenTimer;

    public static int menuSelection;

    public static int menuOffset;

    public static int pendingState = -1;

    public static int keyHoldTime;

    public static String[] textLines;

    public static int[] scoreDigits = new int[5];

    public static int laneCount;

    public static int holdTimer;

    public static int noticeTimer;

    public static int[][] collisionMap;

    public static int[] hitTimers = new int[3];

    public static int stateTimer;

    public static byte[] cellMarkers = null;

    public static byte[] carBytes;

    public static Sprite dialogFont = null;

    public static byte[] engineBytes = null;

    public static short[] cellIndex = null;

    public static byte[] cellBits;

    public static Sprite hudLayer = null;

    public static byte[] doorData = null;

    public static short[] tileMask = null;

    public static byte[][] levelBlocks = new byte[7][];

    public static int bestRecord;

    private static void updateSlot(int slot) {
        // While bossActive is set, no slot advances.
        if (bossActive) {
            return;
        }
        if (actors[slot] == null) {
            return;
        }
        // A finished actor is released when bit 0x80000 is set and keeps updating when bit 0x40000
        // is set. Otherwise it stays frozen.
        if (actors[slot].isDone()) {
            if ((actorTimers[slot] & 0x00080000) != 0) {
                releaseChannel(slot);
                return;
            }
            if ((actorTimers[slot] & 0x00040000) == 0) {
                return;
            }
        }
        actors[slot].update(frameTime);
    }

    private static void drawSlot(int slot, Graphics graphics, int x, int y) {
        if (actors[slot] == null) {
            return;
        }
        // Only slot 0 follows scrollOffset.
        if (slot == 0) {
            x += scrollOffset;
        }
        actors[slot].setPosition(x, y);
        actors[slot].draw(graphics);
    }

    private static boolean isSlotDone(int slot) {
        // An empty slot counts as finished.
        if (actors[slot] == null) {
            return true;
        }
        return actors[slot].isDone();
    }

    private static boolean isFlagSet(int slot) {
        if ((actorTimers[slot] & 0x00020000) != 0) {
            return true;
        }
        return false;
    }

    private static void initSlotTable() {
        // 262144 is 0x40000, the bit updateSlot tests to keep finished actors updating.
        setChannel(0, 16, 0, 262144);
        setChannel(11, 20, 0, 262144);
        setChannel(2, 20, 1, 262144);
        setChannel(1, 20, 2, 262144);
        setChannel(4, 20, 3, 262144);
        setChannel(5, 20, 4, 262144);
        setChannel(6, 20, 5, 262144);
        setChannel(7, 20, 6, 262144);
        setChannel(8, 20, 7, 262144);
        setChannel(9, 20, 8, 262144);
        setChannel(10, 20, 9, 262144);
    }

    public static int[] slotCurrent = new int[4];

    public static int[] slotMode = new int[4];

    public static boolean[] columnLocked = new boolean[4];

    public static int[] channelVolumes = new int[4];

    public static int[] channelPans = new int[4];

    public static int[] slotSpeed = new int[4];

    private static boolean stepSlotMotion(int slot) {
        // Slots with bit 4 never move here and report idle.
        if ((slotMode[slot] & 4) != 0) {
            return false;
        }
        if ((slotMode[slot] & 1) != 0 && columnLocked[slot]) {
            int[] target;
            int index;
            int value;
            // Snaps to the target when less than one step remains, so it cannot overshoot. The
            // slot unlocks on arrival, and the result says whether it is still moving.
            if (absolute(slotCurrent[slot] - channelPans[slot]) < absolute(slotSpeed[slot])) {
                target = slotCurrent;
                index = slot;
                value = channelPans[slot];
            } else {
                target = slotCurrent;
                index = slot;
                value = target[index] + slotSpeed[slot];
            }
            target[index] = value;
            if (slotCurrent[slot] == channelPans[slot]) {
                columnLocked[slot] = false;
            }
        }
        return columnLocked[slot];
    }

    // positions are stored with 10 fractional bits
    private static void setSlotMotion(int slot, int target, int flags, int speedDiv) {
        // Flag bit 4 marks an instant move, so the slot is left unlocked and snapped to target.
        columnLocked[slot] = (flags & 4) == 0;
        if (!columnLocked[slot]) {
            slotCurrent[slot] = target << 10;
        }
        // channelVolumes keeps the start and channelPans the target, both with 10 fractional bits.
        // The step speed is derived from their difference.
        channelVolumes[slot] = slotCurrent[slot];
        channelPans[slot] = target << 10;
        slotMode[slot] = flags;
        if ((flags & 1) != 0) {
            if (speedDiv == 0) {
                speedDiv = 64;
            }
            // Example: speedDiv 0 becomes 64, so the divisor is 16. A move from 0 to 5 (0 to 5120)
            // then gets 320 per step and lands in 16 steps. speedDiv must stay within 1..1024 or
            // the divisor becomes 0.
            int divisor = 1024 / speedDiv;
            slotSpeed[slot] = (channelPans[slot] - channelVolumes[slot]) / divisor;
            return;
        }
    }

    private static int slotPosition(int slot) {
        return slotCurrent[slot] >> 10;
    }

    private static void releaseResources2() {
        silenceMusic();
        autoPilot = false;
        cellMarkers = null;
        engineBytes = null;
        carBytes = null;
        dialogFont = null;
        hudLayer = null;
        cellIndex = null;
        cellBits = null;
        creditsLayer = null;
        glyphWidths = null;
        mapTilesA = null;
        cellBits = null;
        cellIndex2 = null;
        doorData = null;
        columnState = null;
        tileMask = null;
        helpSprite = null;
        flagBlocks = null;
        gridTiles = null;
        columnEnds = null;
        gridVisible = null;
        gridScreenX = null;
        gridScreenY = null;
        cellTable = null;
        collisionMap = null;
        actorList = null;
        candidateBoards = null;
        pathX2 = null;
        targetPos = null;
        // pathPoints and moveLog are emptied element by element rather than dropped, so they must
        // not be null here.
        for (int i = 0; i < pathPoints.length; i++) {
            pathPoints[i] = null;
        }
        for (int i = 0; i < 2; i++) {
            frameData2[i] = null;
            frameIndexes[i] = null;
        }
        carPos = null;
        camPos = null;
        for (int i = 0; i < moveLog.length; i++) {
            moveLog[i] = null;
        }
        playerName2 = null;
        menuTitle = null;
        shadowX = null;
        shadowY = null;
        soundPlayer = null;
        overlayLayer = null;
        fillBuffer = null;
        bannerSprites = null;
        alternateTiles = null;
        overlayLayer = null;
        // Runs after every reference above is cleared, so the collector can reclaim them.
        System.gc();
    }

    private static byte getCurrentCell(int index) {
        return getCellByte(selectedLevel, index);
    }

    private static byte getCellByte(int level, int index) {
        // levelData2 is laid out in rows of 18 bytes chosen through cellKinds, so level must be
        // 0..2 and index 0..17.
        return levelData2[cellKinds[level] * 18 + index];
    }

    // low 6 bits hold the level, the top 2 bits the trend against the previous level
    private static void setSlotLevel(int slot, int level) {
        // Example: level 5 after a stored 3 gives trend 2, stored as 5 | 2 << 6 = 0x85. Trend 1
        // means it fell. Trend 0 means unchanged, or that focusIndex is 0. Levels above 63 lose
        // their high bits.
        int trend = 0;
        if (focusIndex > 0) {
            int current;
            int direction;
            if ((current = getSlotLevel(slot)) < level) {
                direction = 2;
                trend = direction;
            } else if (current > level) {
                direction = 1;
                trend = direction;
            }
        }
        byteBuf[slot] = (byte) ((level & 0x3f) | (trend << 6));
    }

    private static int getSlotLevel(int slot) {
        return byteBuf[slot] & 0x3f;
    }

    private static int getSlotTrend(int slot) {
        // The mask keeps only bits 6 and 7 after the byte is widened with its sign, giving 0..2 as
        // written.
        return (byteBuf[slot] & 0xc0) >> 6;
    }

    private static void saveState(int slot) {
        hitBuffer[slot] = carPosition[0];
        bounds[slot] = carPosition[1];
        depthCounts[slot] = attempts;
    }

    private static void restoreState(int slot) {
        int x = hitBuffer[slot];
        int y = bounds[slot];
        // Only x and y are saved, so the third coordinate is recomputed from checkBlock.
        int value = checkBlock(x, y);
        setVector(carPosition, x, y, value);
        setVector(position, x, y, value);
        attempts = depthCounts[slot];
    }

    private static void advanceIndex() {
        int next;
        // Walks to the other of the two units, skipping any whose tileValue is 10. If none qualifies,
        // the active unit stays and nothing is saved or restored.
        for (int current = activeItem; (next = (current + 1) % 2) != activeItem && maskOf(next) == 10; current = next) {
        }
        if (next != activeItem) {
            // Saving before switching keeps each unit's position and attempts in its own entry of
            // hitBuffer, bounds and depthCounts.
            saveState(activeItem);
            activeItem = next;
            restoreState(next);
        }
    }

    private static int getVoiceCount(int kind) {
        switch (kind) {
            case 0:
            case 2:
                return 10;
            case 1:
                return 2;
            case 3:
            case 4:
                return 1;
            default:
                return -1;
        }
    }

    /**
     * Writes this round's values into column focusIndex of answerGrid, adds them to each slot's
     * running cellScores, then re-ranks.
     */
    private static void computeWeights(int kind) {
        int column = focusIndex;
        int count;
        // Two-voice kinds take both values from bitmapBuffer. Ten-voice kinds take only slot 0
        // from it and roll the rest.
        if ((count = getVoiceCount(kind)) == 2) {
            for (int i = 0; i < count; i++) {
                answerGrid[i][column] = bitmapBuffer[i];
                cellScores[i] += answerGrid[i][column];
            }
        } else if (count == 10) {
            int first = 0;
            answerGrid[0][column] = bitmapBuffer[0];
            cellScores[0] += answerGrid[0][column];
            for (int i = 1; i < count; i++) {
                short item;
                // Sums the four nibbles of the item id. The first difficultyTable row whose
                // threshold is not below the sum is used, and sums above 25 use the last row.
                // Example: a sum of 12 passes thresholds 0 and 10 but not 15, giving row 2 and
                // randomRange(-2, 3).
                int score = lowNibble(item = itemIds[i]) + secondNibble(item) + thirdNibble(item) + highNibble(item);
                int row;
                for (row = 0; row < difficultyTable.length && score > difficultyTable[row][0]; row++) {
                }
                if (row >= difficultyTable.length) {
                    row = difficultyTable.length - 1;
                }
                int value = randomRange(difficultyTable[row][1], difficultyTable[row][2]);
                answerGrid[i][column] = (byte) value;
                cellScores[i] += answerGrid[i][column];
            }
        } else {
            // One-voice kinds take only slot 0 from bitmapBuffer, and so does any unknown kind.
            int first = 0;
            answerGrid[0][column] = bitmapBuffer[0];
            cellScores[0] += answerGrid[0][column];
        }
        sortWeights(levelIndex);
    }

    /**
     * Ranks slots by ascending cellScores and stores each rank through setSlotLevel, so the trend
     * bits record the move against the previous rank. Kinds with at most one voice are left alone.
     */
    private static void sortWeights(int kind) {
        int count;
        if ((count = getVoiceCount(kind)) <= 1) {
            return;
        }
        // order[j] holds the rank given to slot j, or -1 while unranked.
        int[] order = new int[count];
        for (int i = 0; i < order.length; i++) {
            order[i] = -1;
        }
        int done = 0;
        int prev = -1;
        int filled = 0;
        while (done == 0) {
            // Unranked slots with the same score as the one just ranked share its rank, so ranks
            // skip after ties. Scores 5, 3, 3 give slots 1 and 2 rank 0 and slot 0 rank 2.
            if (prev >= 0) {
                int level = getSlotLevel(prev);
                int weight = cellScores[prev];
                for (int j = 0; j < count; j++) {
                    if (order[j] < 0 && cellScores[j] == weight) {
                        order[j] = level;
                        setSlotLevel(j, level);
                        // levelStars lists slot numbers in ranking order and needs room for count
                        // entries.
                        levelStars[filled] = j;
                        filled++;
                    }
                }
                prev = -1;
                continue;
            }
            // The lowest score among unranked slots takes the next rank. Ties go to the earlier
            // slot here and are picked up by the branch above.
            int pick;
            for (pick = 0; pick <= order.length - 1 && order[pick] >= 0; pick++) {
            }
            if (pick > order.length - 1) {
                done = 1;
                continue;
            }
            for (int k = 0; k < count; k++) {
                if (order[k] < 0 && k != pick && cellScores[pick] > cellScores[k]) {
                    pick = k;
                }
            }
            int rank = filled;
            order[pick] = rank;
            setSlotLevel(pick, rank);
            levelStars[filled] = pick;
            filled++;
            prev = pick;
        }
    }

    /**
     * Bubble sort on column 1 that swaps whole rows. Only the first bestRecord rows take part,
     * each needs at least 11 ints, and equal keys keep their order.
     */
    private static void sortTrackTable() {
        for (int end = bestRecord - 1; end >= 0; end--) {
            for (int j = 1; j <= end; j++) {
                if (cellTable[j - 1][1] > cellTable[j][1]) {
                    for (int k = 0; k < 11; k++) {
                        int temp = cellTable[j - 1][k];
                        cellTable[j - 1][k] = cellTable[j][k];
                        cellTable[j][k] = temp;
                    }
                }
            }
        }
    }

    /**
     * Upper-bound binary search over the first bestRecord rows, which must be sorted by column 1
     * as sortTrackTable leaves them. It returns the first row whose key exceeds value, or
     * bestRecord when none does. Row 0 is always read.
     */
    private static int findTrackIndex(int value) {
        int low = 0;
        int high = bestRecord - 1;
        search:
        while (true) {
            int end = high;
            int mid;
            for (; end - low > 1; low = mid) {
                mid = low + end >> 1;
                if (value < cellTable[mid][1]) {
                    high = mid;
                    continue search;
                }
            }
            if (cellTable[low][1] > value) {
                return low;
            }
            if (cellTable[end][1] > value) {
                return end;
            }
            return end + 1;
        }
    }

    /**
     * bufferA holds doorCount rectangles as left, top, width and height, and its 40 ints allow at
     * most 10. Edges count as inside, and water positions never hit.
     */
    private static boolean hitTestRect(int[] point) {
        if (isWaterPos(point)) {
            return false;
        }
        for (int i = 0; i < doorCount; i++) {
            int left = bufferA[(i << 2) + 0];
            if (point[0] >= left) {
                int width = bufferA[(i << 2) + 2];
                if (point[0] <= left + width) {
                    int top = bufferA[(i << 2) + 1];
                    if (point[1] >= top) {
                        int height = bufferA[(i << 2) + 3];
                        if (point[1] <= top + height) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private static void findCollision(int[] hit, int[] from, int[] to) {
        // 4718592 is 72 << 16, so the rows scanned run from 72 units before from[1] to 72 units
        // past to[1]. The first row that reports a hit wins.
        int startIndex = findTrackIndex(from[1] - 4718592);
        int endIndex = findTrackIndex(to[1] + 4718592);
        if (startIndex < endIndex) {
            for (int i = startIndex; i < endIndex; i++) {
                if (testCollision(hit, from, to, i)) {
                    return;
                }
            }
        } else {
            // When the window runs backwards, the scan goes from startIndex - 1 down to endIndex.
            for (int i = startIndex - 1; i >= endIndex; i--) {
                if (testCollision(hit, from, to, i)) {
                    return;
                }
            }
        }
        // A failed testCollision can leave hit[0] at 1 from the box pre-test, so the no-hit result
        // is written here explicitly.
        hit[0] = 0;
    }

    private static boolean testCollision(int[] hit, int[] from, int[] to, int segment) {
        hit[0] = 0;
        setVector(tmpVector, cellTable[segment][0], cellTable[segment][1], 0);
        computeContact(hit, 3, from, to, tmpVector);
        if (hit[0] == 0) {
            return false;
        }
        // Column 3 of a row picks the response. Types 0 and 31 use the rule-1 circle, type 1 uses
        // the rule-2 circle and only outside water, and other types never hit.
        switch (cellTable[segment][3]) {
            case 0:
            case 31:
                // The circle test is skipped while halfDistance to the row's point is below
                // collisionRules[1][1], the rule-1 radius of 3.
                if (halfDistance(carPosition, tmpVector) < collisionRules[1][1]) {
                    break;
                }
                computeContact(hit, 1, from, to, tmpVector);
                if (hit[0] == 1) {
                    hit[1] = segment;
                    return true;
                }
                break;
            case 1:
                if (!isWaterPos(carPosition)) {
                    computeContact(hit, 2, from, to, tmpVector);
                    if (hit[0] == 1) {
                        hit[1] = segment;
                        // Replaces the 16384 written by the circle test for this type.
                        hit[6] = 65536;
                        return true;
                    }
                }
                break;
            default:
                break;
        }
        // Every path that does not return true marks the segment as -1.
        hit[1] = -1;
        return false;
    }

    private static void computeContact(int[] hit, int kind, int[] from, int[] to, int[] center) {
        int shape;
        int[] out;
        int outIndex;
        int outValue;
        switch (shape = collisionRules[kind][0]) {
            case 1: {
                // circle of the given radius against the movement segment, solved as a quadratic
                int zMin = collisionRules[kind][2] << 16;
                int zMax = collisionRules[kind][3] << 16;
                // If both ends lie below or both lie above the height range, the move cannot
                // touch, whatever its x and y.
                if (from[2] < zMin && to[2] < zMin) {
                    hit[0] = 0;
                    return;
                }
                if (from[2] > zMax && to[2] > zMax) {
                    hit[0] = 0;
                    return;
                }
                long x0 = from[0] - center[0];
                long y0 = from[1] - center[1];
                long x1 = to[0] - center[0];
                long y1 = to[1] - center[1];
                long radius = collisionRules[kind][1] << 16;
                // Cheap reject when both ends lie beyond the same side of the square around the
                // centre.
                if (x0 < -radius && x1 < -radius || x0 > radius && x1 > radius || y0 < -radius && y1 < -radius || y0 > radius && y1 > radius) {
                    hit[0] = 0;
                    return;
                }
                // Drops 8 fractional bits before the squares and products below to keep them
                // smaller in the long arithmetic.
                long fx = x0 >> 8;
                long fy = y0 >> 8;
                long tx = x1 >> 8;
                long ty = y1 >> 8;
                long r;
                long rSq = (r = radius >> 8) * r;
                long qa = (tx - fx) * (tx - fx) + (ty - fy) * (ty - fy);
                long qb;
                long disc;
                
                // With D = to - from and F = from - center, this is b*b - 4ac for a*t*t + b*t + c
                // = 0, where a = qa, b = qb = 2(D·F) and c = |F|² - r². A negative value means the
                // line never comes within the radius.
                if ((disc = (qb = ((tx - fx) * fx + (ty - fy) * fy)<<1)* qb-(qa * (fx * fx + fy * fy - rSq) << 2)) < 0L) {
                    hit[0] = 0;
                    return;
                }
                // A zero-length move gives a = 0, which the root formula below would divide by.
                if (qa == 0L) {
                    hit[0] = 0;
                    return;
                }

                long root = sqrtLong(disc);
                
                long negB;

                // This is (-b ± root) / (2a) scaled by 1024. Shifting by 9 rather than 10 folds
                // the halving into the scale, so t runs 0..1024 across the move.
                long t0 = ((negB = -qb) + root << 9) / qa;
                long t1 = (negB - root << 9) / qa;
                if (t0 > t1) {
                    long tmp = t0;
                    t0 = t1;
                    t1 = tmp;
                }
                
                // Rejects when the circle is entered after the move ends or left before it starts.
                if (t0 > (1 << 10) || t1 < 0) {
                    hit[0] = 0;
                    return;
                } else {
                    // A negative entry time means the start point is already inside the circle, so
                    // contact is placed at from.
                    long clamped = t0 < (long)0 ? (long)0 : t0;
                    // Overwrites the caller's to[] with the contact point and restores the 8
                    // dropped fractional bits. to[2] is left as it was.
                    to[0] = (int) (from[0] + ((tx - fx) * clamped / (1 << 10) << 8));
                    to[1] = (int) (from[1] + ((ty - fy) * clamped / (1 << 10) << 8));
                    // The hit vector is the direction from the centre to the contact minus the
                    // unit direction of travel, renormalized.
                    hitTimers[0] = to[0] - center[0];
                    hitTimers[1] = to[1] - center[1];
                    hitTimers[2] = 0;
                    normalizeVector(hitTimers);
                    tmpNormal[0] = to[0] - from[0];
                    tmpNormal[1] = to[1] - from[1];
                    tmpNormal[2] = 0;
                    normalizeVector(tmpNormal);
                    hitTimers[0] -= tmpNormal[0];
                    hitTimers[1] -= tmpNormal[1];
                    normalizeVector(hitTimers);
                    // Hit layout: [0] is 1 when touched, [1] the segment, [2..4] the contact
                    // point, [6] a weight of 16384 and [7..9] the hit vector.
                    hit[0] = 1;
                    hit[1] = 0;
                    hit[2] = to[0];
                    hit[3] = to[1];
                    hit[4] = to[2];
                    hit[7] = hitTimers[0];
                    hit[8] = hitTimers[1];
                    hit[9] = hitTimers[2];
                    out = hit;
                    outIndex = 6;
                    outValue = 16384;
                    break;
                }
            }
            case 3: {
                // axis-aligned box test against the segment's bounds
                int minX = center[0] - mulFixed(collisionRules[kind][1] << 16, 32768);
                int maxX = center[0] + mulFixed(collisionRules[kind][1] << 16, 32768);
                int minY = center[1] - mulFixed(collisionRules[kind][2] << 16, 32768);
                int maxY = center[1] + mulFixed(collisionRules[kind][2] << 16, 32768);
                int fromX = from[0];
                int toX = to[0];
                int fromY = from[1];
                int toY = to[1];
                // Only the endpoints are compared, so this is a coarse pre-test. It reports 1
                // whenever the segment's bounding box overlaps the box. The box sizes come from
                // collisionRules[kind][1] and [2], scaled by 32768, which is one half in 16.16.
                if (fromX < minX && toX < minX || fromX > maxX && toX > maxX || fromY < minY && toY < minY || fromY > maxY && toY > maxY) {
                    out = hit;
                    outIndex = 0;
                    outValue = 0;
                    break;
                }
                out = hit;
                outIndex = 0;
                outValue = 1;
                break;
            }
            default:
                return;
        }
        out[outIndex] = outValue;
    }

    private static void startLevel(int newDepth) {
        depth = newDepth;
        clearButtons();
        needsRedraw = true;
        inputFlags = 0;
        fadeTimer = 0;
        gameStarted = true;
        bonusTotal = -134;
    }

    private static void updateGame() {
        // A running fade suspends the whole update. updateHolePlay is skipped in state 48, and the
        // rest runs only when screenState is 4.
        if (updateFade()) {
            return;
        }
        updateState();
        charMenu.update(frameTime);
        if (gameState != 48) {
            updateHolePlay();
        }
        if (screenState != 4) {
            return;
        }
        // hintLocked latches, so finishTurn runs at most once while it stays set. States 14 and 0
        // latch without finishing the turn.
        if (isUnitActive(activeItem) && ((inputFlags2 & 16416) != 0 || canAdvance) && !hintLocked && gameState != 11 && gameState != 48) {
            canAdvance = true;
            hintLocked = true;
            if (gameState != 14 && gameState != 0) {
                finishTurn();
            }
        }
        switch (gameState) {
            case 0:
                tickStateMachine();
                switch (depth) {
                    case 0:
                        if (isUnitIdle(activeItem)) {
                            updateInput2();
                        }
                        break;
                    case 1:
                        updateInput();
                        break;
                    case 2:
                        handleKeys();
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                checkHits();
                break;
            case 5:
                if (attacking) {
                    updateRotation();
                }
                updateTick();
                break;
            case 6:
                handleKeys();
                break;
            case 9:
                tickWaitTimer();
                break;
            case 11:
                tickRecovery();
                break;
            case 13:
                tickAction();
                break;
            case 14:
                resumeSearch();
                break;
            case 16:
                for (int i = 0; i < 2; i++) {
                    // Clears the top four bits of the first two cameraHistory entries before
                    // resources are released and screen 13 is entered.
                    cameraHistory[i] &= 0x0FFFFFFF;
                }
                releaseResources2();
                loadMenuSprites();
                enterScreen(13, true);
                break;
            case 18:
                if (attacking) {
                    updateRotation();
                }
                handleInput();
                break;
            case 30:
                updateMove();
                break;
            case 41:
                updateMessage();
                break;
            case 48:
                clampPosition();
                break;
            case 52:
                updateNotice();
                break;
            case 56:
                updateHint();
                break;
            default:
                break;
        }
        switch (depth) {
            case 0:
                updateAimPoint();
                return;
            case 1:
                updateMovement();
                break;
            case 2:
                updateCamera();
                return;
            default:
                break;
        }
    }

    private static void paintScene(Graphics graphics) {
        switch (depth) {
            case 0:
                paintGame2(graphics);
                break;
            case 1:
                paintWorld(graphics);
                break;
            case 2:
                paintScene2(graphics);
                break;
            default:
                break;
        }
        if (gameState != 48) {
            paintDialog(graphics);
        }
        if (gameState == 56) {
            drawPrompt(graphics);
        }
        paintScene3(graphics);
        // Drawn last so the fade covers everything else.
        drawFade(graphics);
    }

    public static Sprite creditsLayer;

    public static short[] mapTilesA;

    public static int dirtyFlags;

    public static Sprite overlayLayer;

    public static int[] flagBlocks;

    public static short[] gridTiles;

    public static int[] gridScreenX;

    public static int[] gridScreenY;

    public static int[] gridVisible;

    public static int[] columnEnds;

    public static int[] carPos;

    public static int[][] candidateBoards;

    public static boolean canAdvance;

    public static boolean hintLocked;

    public static short[] shadowX;

    public static short[] shadowY;

    public static String playerName2;

    public static String menuTitle;

    public static boolean needsRedraw;

    public static int tilt;

    public static boolean hitFlash;

    public static int[] barWidths = {22, 20, 22, 22};

    public static int frameIndex;

    public static int arrowX;

    public static int arrowY;

    public static int resultCode;

    public static int bonusPoints2;

    public static int backdropFrame;

    public static int brakeForce;

    public static int drawPhaseL;

    public static Actor cursor;

    public static long bestTime;

    public static long savedTime;

    public static int bufferJ;

    public static int blinkTimer;

    public static int bufferP;

    public static int stepCounter;

    public static Actor leftArrow;

    public static Actor fadeEffect;

    public static boolean autoPilot2;

    public static boolean flagE;


    public static Image background;

    public static int checkpointCount;

    public static int countT;

    public static int cacheCount;

    public static int dialogHeight;

    public static boolean flagP;

    /**
     * The camera values and hitFlash used here are cleared at the end, so each one counts for a
     * single launch.
     */
    private static void launchShot() {
        // Outside the settled band of -4..4 the brake is dropped. In water, drawPhaseL also takes
        // 4 with the sign of the level.
        if (getSettledLevel() < -4 || getSettledLevel() > 4) {
            if (isWaterPos(carPosition))
                drawPhaseL = (0 + (((getSettledLevel() > 0) ? 1 : -1) * 4));
            brakeForce = 0;
        }
        if (isPutter(currentCourse))
            attacking = false;
        if (isUnitIdle(activeItem)) {
            int lastFlag2 = getFrameOffsetFor(currentCourse);
            int v12 = brakeForce * lastFlag2 / 100;
            int i = findSegmentIndexScaled(v12);
            if (hitFlash)
                i += 5;
            // Example: level -25 on course 3 gives temp 2 and v2 = 8 * 2 * 4 = 64. Doubled that is
            // 128, and 128 / 11 = 11.
            int temp = -getSettledLevel() / 10;
            int v2 = 8 * temp * (1 + currentCourse);
            v2 *= 2;
            v2 /= 11;
            // In water on band 1, difficulty 0 quarters the value and difficulty 2 scales it by
            // 1.5. Everywhere else, difficulty 1 scales it by 1.5 and difficulty 2 doubles it.
            if (isWaterPos(carPosition) && levelBand(currentCourse) == 1) {
                if (difficulty == 0) {
                    v2 >>= 2;
                } else if (difficulty == 2) {
                    v2 *= 3;
                    v2 /= 2;
                }
            } else if (difficulty == 1) {
                v2 *= 3;
                v2 >>= 1;
            } else if (difficulty == 2) {
                v2 <<= 1;
            }
            int v4 = getItemRate(activeItem);
            // The item rate removes ninths of the value, so a rate of 9 cancels it.
            v2 -= v2 * v4 / 9;
            int v3 = v2 >> 2;
            // Converts degrees into units where 180 degrees is 2048, so 45 becomes 512.
            int angle = v3 * 2048 / 180;
            int v16 = 4000 + 5829;
            resultCode = simulateStep(levelBand(currentCourse), currentCourse, i, position,
                    angleFrom - angle, true, attacking, false, true, true,
                    false, v16);
            // In water, a result of 3 triggers retries with the brake cut by 15.0 and then by 25.0
            // in 16.16 fixed point. A cut that leaves zero or less skips that retry.
            if (isWaterPos(carPosition) && resultCode == 3) {
                int v10 = brakeForce - (15 << 16);
                if (v10 > 0) {
                    int lastDepth3 = getFrameOffsetFor(currentCourse);
                    int v13 = v10 * lastDepth3 / 100;
                    int v15 = findSegmentIndexScaled(v13);
                    int v100 = 4000 + 5829;
                    resultCode = simulateStep(levelBand(currentCourse),
                            currentCourse, v15, position, angleFrom - angle, true,
                            attacking, false, true, false, false, v100);
                    if (resultCode == 3) {
                        int lastBonus = brakeForce - (25 << 16);
                        if (lastBonus > 0) {
                            int v17 = getFrameOffsetFor(currentCourse);
                            int v102 = lastBonus * v17 / 100;
                            int v152 = findSegmentIndexScaled(v102);
                            int v1003 = 4000 + 5829;
                            resultCode = simulateStep(levelBand(currentCourse),
                                    currentCourse, v152, position, angleFrom - angle, true,
                                    attacking, false, true, false, false, v1003);
                            // cameraMode becomes 2 only when even the 25.0 cut still ends in 3.
                            if (resultCode == 3)
                                cameraMode = 2;
                        }
                        int v171 = getFrameOffsetFor(currentCourse);
                        int t = brakeForce * v171 / 100;
                        // After a repeated 3, the final run uses the full brake speed plus 40
                        // instead of i.
                        i = findSegmentIndexScaled(t) + 40;
                        // Otherwise a repeated 3 sets mode 1, and an already set mode is never
                        // lowered here.
                        if (cameraMode == 0)
                            cameraMode = 1;
                    }
                    // This last run overwrites the retry results, so resultCode reflects only this
                    // run.
                    int v1001 = 4000 + 5829;
                    resultCode = simulateStep(levelBand(currentCourse),
                            currentCourse, i, position, angleFrom - angle, true,
                            attacking, false, true, true, false, v1001);
                }
            }
        }
        cameraX = 0;
        tilt = 0;
        hitFlash = false;
    }

    private static void updateFrame() {
        int r;
        if (currentCourse <= 2) {
            r = 0;
        } else if (currentCourse <= 6) {
            r = 3;
        } else if (currentCourse <= 8) {
            int d = getTileIndex(carPosition);
            if (d == 1) {
                r = 5;
            } else {
                r = 6;
            }
        } else {
            r = 8;
        }
        resetMenuOffset(r);
    }

    /**
     * Courses map to five groups. Courses 7 and 8 split by the tile under the car, and tile 1 goes
     * to group 2.
     */
    private static int terrainGroup(int currentCourse) {
        if (currentCourse <= 2) {
            return 0;
        }
        if (currentCourse <= 6) {
            return 1;
        }
        if (currentCourse <= 8) {
            int d = getTileIndex(carPosition);
            if (d == 1) {
                return 2;
            }
            return 3;
        }
        return 4;
    }

    /**
     * This refreshes only on a real change, so setting the same course twice does nothing.
     */
    private static void setLevel2(int togroup) {
        if (togroup != currentCourse) {
            currentCourse = togroup;
            refreshLevel();
        }
    }

    /**
     * The group is cached in lastIndex for the frame setters. The idle frame is skipped only while
     * depth is 2 and the lead actor is still animating.
     */
    private static void refreshLevel() {
        int id = terrainGroup(currentCourse);
        lastIndex = id;
        if (depth != 2 || actors[0].isDone()) {
            setIdleFrame();
        }
        updateHold();
    }

    private static void setIdleFrame() {
        int r;
        int gid = lastIndex;
        r = gid == 4 ? 7 : gid == 3 ? 4 : gid == 2 ? 4 : gid == 1 ? 2 : 1;
        resetMenuOffset(r);
    }

    private static void setRunFrame() {
        int r;
        int gid = lastIndex;
        r = gid == 4 ? 9 : gid == 3 ? 15 : gid == 2 ? 14 : gid == 1 ? 13 : 12;
        resetMenuOffset(r);
    }

    private static void setStandFrame() {
        resetMenuOffset(7);
    }

    private static void checkHits() {
        handleInput2();
        int v4 = actors[0].frame;
        int v1 = actors[0].sprite.frameCount(actors[0].animation) - 5;
        // hitFlash can only be earned during the last five frames of the current animation.
        if (v4 > v1) {
            if (isUnitIdle(activeItem)) {
                // Addition binds tighter than &, so the mask is 16416 and either bit 14 or bit 5
                // counts.
                if (!isWaterPos(carPosition) && (inputFlags2 & 16384 + (1 << 5)) != 0) {
                    if (getSettledLevel() >= -4 && getSettledLevel() <= 4) {
                        hitFlash = true;
                    }
                }
            }
        }
        if (isRowFlagged()) {
            int id;
            if (levelBand(currentCourse) == 1) {
                if (getSettledLevel() >= -4 && getSettledLevel() <= 4) {
                    id = 15;
                    requestMusic(id);
                }
            } else {
                // Courses 0..2, courses 7..8 and all others pick sounds 12, 13 and 14.
                if (currentCourse >= 0 && currentCourse <= 2) {
                    id = 12;
                } else if (currentCourse >= 7 && currentCourse <= 8) {
                    id = 13;
                } else {
                    id = 14;
                }
                requestMusic(id);
            }
            if (!isWaterPos(carPosition)) {
                if (resultCode != 2 && resultCode != 1) {
                    int v7 = brakeForce - lastWave;
                    // The sound needs the brake within 5.0 (16.16) of lastWave and drawPhaseL
                    // below 4 in size.
                    if (absolute(v7) < 5 << 16) {
                        if (absolute(drawPhaseL) < 4) {
                            queueSound(4);
                        }
                    }
                }
            }
            beginPhase(18);
            if (depth == 2)
                gameStarted = true;
            if (hitFlash)
                finished = true;
        }
    }

    private static void handleInput() {
        if (!isRowFlagged()) {
            handleInput2();
            if (getSettledLevel() < -4 || getSettledLevel() > 4)
                return;
        } else if (getSettledLevel() < -4 || getSettledLevel() > 4) {
            resetInput(5);
            setScreen(fontSmall, 7);
            String levelName = getString(152);
            layoutTextWrapped(levelName, 120, 148, 3, 7, 102, 20);
            setRunFrame();
            beginPhase(13);
            resultCode = -1;
            int tp = phase - 2;
            waitTicks(20, tp, true);
            requestMusic(1);
            int turnDir = getTileIndex(carPosition);
            int posTile = -1;
            // Only tiles 3, 6 and 0 get a fade effect, using frames 5, 7 and 6 of sprites[22].
            // Other tiles leave fadeEffect as it was.
            if (turnDir == 3) {
                posTile = 5;
            } else if (turnDir == 6) {
                posTile = 7;
            } else if (turnDir == 0) {
                posTile = 6;
            }
            if (posTile >= 0) {
                fadeEffect = new Actor();
                fadeEffect.init(sprites[22], posTile);
                fadeEffect.setPosition(120, 267);
            }
            return;
        }
        if (!isRowFlagged())
            return;
        launchShot();
        int v6 = targetPos[1] - carPosition[1];
        int v4 = targetPos[0] - carPosition[0];
        int v7 = angleBetween(v4, v6);
        buildSideCamera(v7);
        beginPhase(5);
        // Away from depth 2, a dry landing restarts the round from the new position and skips the
        // frame set below.
        if (depth != 2) {
            if (!isWaterPos(position)) {
                setIdleFrame();
                startRound();
                setCamera(position);
                return;
            }
        }
        resetMenuOffset(9);
    }

    private static void updateTick() {
        if (ended)
            return;
        // arrowX walks along pathPoints by arrowY points per tick. arrowY is recomputed below for
        // the next tick.
        arrowX += arrowY;
        int stepTaken = arrowY;
        // This fires on the one tick whose step window contains bestDistance.
        if (arrowX - bestDistance < arrowY && arrowX - bestDistance >= 0)
            requestMusic(7);
        if (bannerY == arrowX)
            requestMusic(16);
        if (bonusPoints2 == arrowX && backdropFrame != -2)
            queueSound(backdropFrame);
        arrowY = 1;
        // Holding fire outside autopilot moves five points per tick.
        if (isUnitIdle(activeItem))
            if ((inputFlags & (1 << 5) + 16384) != 0)
                if (!autoPilot)
                    arrowY = 5;
        if (arrowX < frameIndex) {
            int i = 0;
            // cacheEntries holds pairs of (path index, kind). Only the first pair inside the
            // window just crossed is checked, and kind 3 stops the camera.
            while (i < cacheCount) {
                int s = cacheEntries[i << 1];
                if (s >= arrowX - stepTaken && s < arrowX + 1) {
                    if (cacheEntries[(i << 1) + 1] == 3) {
                        tilt = 0;
                        cameraX = 0;
                    }
                    break;
                }
                i++;
            }
            // Enabled events whose path index falls in the coming step window are marked and
            // placed at that path point.
            for (int i2 = 0; i2 < 32; i2++) {
                int p = eventState[slotIndex(i2, 0)];
                int en = eventState[slotIndex(i2, 1)];
                if (en == 1) {
                    if (p >= arrowX && p < arrowX + arrowY) {
                        eventState[slotIndex(i2, 2)] = 1;
                        eventState[slotIndex(i2, 4)] = pathPoints[p][0];
                        eventState[slotIndex(i2, 5)] = pathPoints[p][1];
                    }
                }
            }
            // arrowX is below frameIndex here, which keeps this index inside pathPoints.
            copyVector(position, pathPoints[arrowX]);
            return;
        } else if (attacking && resultCode == 0) {
            int t0 = getTileIndex(counterC);
            switch (t0) {
                case 0:
                    tilt >>= 1;
                    cameraX >>= 1;
                    break;
                case 1:
                    break;
                case 2:
                    break;
                case 3:
                    tilt = 0;
                    cameraX = 0;
                    break;
            }
            int angle = tilt;
            rotateVector(bufferS, angle);
            rotateVector(angularVelocity, angle);
            copyVector(velocity, bufferS);
            normalizeVector(velocity);
            scaleVector(velocity, cameraX * 65536);
            addVectors(bufferS, velocity);
            int pf = levelBand(currentCourse);
            int v4 = 4000 + 5829;
            resultCode = computeMoveCost(pf, currentCourse, 0, position, carPos, true, false, false, true, true, true, v4);
            attacking = false;
            return;
        }
        // Results are acted on only after the motion settles.
        if (!isSettled())
            return;
        switch (resultCode) {
            case 0:
                actionTimer = 60;
                beginPhase(11);
                copyVector(position, pathPoints[frameIndex - 1]);
                int res = getTileAt(position);
                int v4 = getLowNibble(res);
                if (isWaterPos(carPosition) && res == 2)
                    flagP = true;
                else
                    showDialog(null, null, res, 148, 0, true, 30);
                if (v4 == 3 || v4 == 6 || v4 == 0)
                    queueSound(6);
                break;
            case 1:
                actionTimer = 52;
                beginPhase(9);
                String msg = new StringBuffer().append(getString(159)).append("\n").append(getString(160)).toString();
                setScreen(menuSprite, 0);
                setOverlay(fontSmall, 0);
                layoutTextWrapped(msg, 120, 148, 3, 7, 105, 20);
                copyVector(position, pathPoints[0]);
                queueSound(6);
                break;
            case 2:
                actionTimer = 26;
                beginPhase(9);
                String msg2 = new StringBuffer().append(getString(158)).append("\n").append(getString(160)).toString();
                setScreen(menuSprite, 6);
                setOverlay(fontSmall, 0);
                layoutTextWrapped(msg2, 120, 148, 3, 7, 105, 20);
                copyVector(position, pathPoints[0]);
                queueSound(6);
                break;
            case 3:
                int var = attempts - getCurrentCell(currentLevel);
                // The count is stored only for items with no flag whose mask is not 10.
                if (!hasFlag(activeItem) && maskOf(activeItem) != 10) {
                    bitmapBuffer[activeItem] = (byte) var;
                }
                // The top nibble of cameraHistory marks the item as done. updateItemFlags clears
                // or sets the same nibble.
                cameraHistory[activeItem] |= 0xf0000000;
                actionTimer = -1;
                beginPhase(11);
                copyVector(position, pathPoints[frameIndex - 1]);
                break;
        }
    }

    private static boolean isSettled() {
        return !columnLocked[0] && !columnLocked[1];
    }

    private static void tickWaitTimer() {
        // The timer is compared against -1, so the phase changes one tick after it reaches 0, and
        // it then parks at 0.
        actionTimer--;
        if (actionTimer < 0) {
            actionTimer = 0;
            updateHeight(position);
            beginPhase(19);
        }
    }

    private static void tickRecovery() {
        actionTimer--;
        // Fire or flagP ends the wait at once.
        if ((inputFlags2 & 16384 + (1 << 5)) != 0 || flagP)
            actionTimer = -1;
        if (actionTimer < 0) {
            actionTimer = -1;
            beginPhase(41);
            autoPilot = false;
            flagP = false;
            if (isLocked())
                endAction();
        }
    }

    private static void endAction() {
        if (resultCode == 3) {
            beginPhase(52);
            actionTimer = -1;
            return;
        }
        beginPhase(19);
    }

    private static void tickAction() {
        if (isRowFlagged()) {
            attempts++;
            actionCount++;
            if (isWaterPos(carPosition))
                setStandFrame();
            else
                setIdleFrame();
            beginPhase(19);
        }
    }

    private static void drawPrompt(Graphics g) {
        if (dialogState3 == 2) {
            int u = getMenuState();
            u %= 20;
            // blinks: visible for the first half of every 20 ticks
            if (u < 10) {
                font.setPalette(2);
                font.drawString(g, getString(178), 120, dialogHeight + 113 - 5, 33);
            }
        }
    }

    private static void updateHint() {
        if (!isRowFlagged() && depth != 1) {
            handleInput2();
        } else if (dialogState3 == 0) {
            showDialog(new StringBuffer().append(getString(195))
                    .append("\n\n").toString(),
                    getString(196), 0, 65649, 3, false, 0);
            scheduleDelay(Integer.MAX_VALUE, 5);
        }
    }

    private static Sprite getLayer(int level) {
        return sprites[level];
    }

    private static Sprite getTileLayer(int n) {
        // Only levels of kind 2 use alternateTiles, and only for rows whose column 9 holds 11 or
        // 12.
        if (cellKinds[selectedLevel] == 2) {
            if (cellTable[n][9] != 11 && cellTable[n][9] != 12)
                return bannerSprites;
            else
                return alternateTiles;
        } else
            return bannerSprites;
    }

    private static void clearRegions() {
        for (int i = 0; i < rowDeltas.length; i++) {
            rowDeltas[i] = 0;
        }
    }

    private static void resetLevel() {
        for (int i = 0; i < 2; i++) {
            hitBuffer[i] = pathX2[0];
            bounds[i] = pathX2[1];
            updateItemFlags(i);
            moveCounts[i] = checkpointCount - 1;
            for (int j = 0; j < 3; j++) {
                levelRewards[i][j] = 0;
            }
        }
        activeItem = 0;
        activateLayer();
        restoreState(0);
    }

    private static void updateItemFlags(int n) {
        int[] b;
        int flag;
        int not;
        int v = getVoiceCount(levelIndex);
        if (n == 0) {
            b = cameraHistory;
            flag = n;
            // 15 << 28 ^ -1 clears the top four bits of the entry and keeps the rest.
            not = 15 << 28 ^ -1;
            b[flag] &= not;
        } else if (v == 2 && n < 2) {
            cameraHistory[n] &= 15 << 28 ^ -1;
        } else if (v == 10) {
            b = cameraHistory;
            flag = n;
            not = 15 << 28;
            b[flag] |= not;
        }
        byte v2 = 0;
        phase2 = v2;
        byte v3 = 0;
        depthCounts[n] = v3;
    }

    private static void resetGame(boolean z) {
        autoPilot2 = false;
        bossActive = false;
        countT = 0;
        clearRegions();
        position[1] = 0;
        position[0] = 0;
        resetLevel();
        setLevel2(0);
        carPos = new int[3];
        camPos = new int[3];
        chooseNextTarget();
        setIdleFrame();
        rollWind();
        finish();
        clearFlags();
        phase = 0;
        bestTime = 0L;
        ended = false;
        savedTime = 0L;
        bufferJ = 0;
        candidateIndex = -1;
        flagE = false;
        countC = 0;
        cameraX = 0;
        tilt = 0;
        clearSlots2();
        autoPilot = false;
        allocEdgeBuffers();
        if (z) {
            if (isTrial()) {
                beginPhase(0);
                startLevel(-1);
            } else {
                beginPhase(0);
                startRound2();
            }
            dismissDialog();
            silenceMusic();
            int n = cellKinds[selectedLevel];
            int index = 23 + n;
            playMusic(index);
            setScreen(4);
            resetInput(0);
            gameStarted = true;
        }
        hitFlash = false;
        loaded = false;
        countT = 0;
        statusText = null;
        fontSprite = null;
        leftArrow = null;
        prepareReplay();
        // The loop has no body; it runs until replayStep returns true.
        while (!replayStep()) {
        }
    }

    private static int blockAt(int[] a) {
        int a1 = a[0];
        int a2 = a[1];
        return checkBlock(a1, a2);
    }

    /**
     * Inside the map this is always 0; only points outside ask terrainHeight.
     */
    private static int checkBlock(int x, int y) {
        if (x >= 0 && y >= 0 && x < mapWidth && y < mapHeight)
            return 0;
        else
            return terrainHeight(x, y);
    }

    private static int getTileAt(int[] a) {
        if (!isInsideMap(a))
            return barWidths[cellKinds[selectedLevel]];
        // Positions are 16.16 fixed point; the shift keeps whole pixels.
        return getTileId(a[0] >> 16, a[1] >> 16);
    }

    private static int toTileType(int code) {
        // Only the low 24 bits are compared, so the top byte of a palette entry never changes the
        // result. Colors not listed give -1.
        switch (code & 16777215) {
            case 4991:
                return 20;
            case 6579300:
                return 5;
            case 8831544:
                return 1;
            case 16777200:
                return 16;
            case 16777201:
                return 17;
            case 16777202:
                return 18;
            case 16777203:
                return 21;
            case 8323072:
                return 19;
            case 9600819:
                return 22;
            case 14214805:
                return 3;
            case 11456598:
                return 2;
            case 6660902:
                return 0;
            case 4419094:
                return 6;
            case 8695980:
                return 4;
            default:
                return -1;
        }
    }

    /**
     * px and py are whole pixels. Cells are 16 pixels wide, so pixel 37 lies in cell 2.
     */
    private static int getTileId(int px, int py) {
        // Anything off the map reads as the border type that the current level's kind selects from
        // barWidths.
        if (px < 0 || py < 0
                || (px >> 4) >= mapWidth2
                || (py >> 4) >= mapHeight2)
            return barWidths[cellKinds[selectedLevel]];
        int index = (px >> 4) + (py >> 4) * mapWidth2;
        int cellID = cellIndex[index] & 0xFFFF;
        int tileID = cellMarkers[index] & 0xFF;
        // 65535 marks a cell with no per-pixel data. Its type comes straight from engineBytes
        // through the cell marker.
        if (cellID == 65535)
            return (engineBytes[tileID] & 0xFF);
        int code = readTileType(px, py, index);
        if (code < 0) {
            return (engineBytes[tileID] & 0xFF);
        }
        return code;
    }

    private static int readTileType(int px, int py, int index) {
        short[] tileTypeInfo;
        int tileTypeInfoOffset;
        int absCellID = cellIndex[index] & 0xFFFF;
        // Cell ids past the end of glyphWidths continue in mapTilesA, so id glyphWidths.length + 2
        // reads mapTilesA[2].
        if (absCellID >= glyphWidths.length) {
            tileTypeInfo = mapTilesA;
            tileTypeInfoOffset = absCellID - glyphWidths.length;
        } else {
            tileTypeInfo = glyphWidths;
            tileTypeInfoOffset = absCellID;
        }
        short cellID2 = tileTypeInfo[tileTypeInfoOffset];
        int fStart = (creditsLayer.frameOffsets[cellID2] & 0xFFFFFFFF);
        int py2 = toScreenY(py) % 22;
        int px2 = toScreenX(px) % 22;
        // two flip bits per cell: bit 0 mirrors horizontally, bit 1 vertically
        int flipCode = cellBits[index >> 2] >> (6 - ((index & 3) << 1));
        // Four cells share one byte of cellBits, with the first cell in the top two bits. Index 5
        // reads byte 1 shifted right by 4.
        flipCode = flipCode & 3;
        if ((flipCode & 1) != 0) {
            px2 = 22 - px2 - 1;
        }
        if ((flipCode & 2) != 0) {
            py2 = 22 - py2 - 1;
        }
        // Cells are 22 by 22 pixels at four bits per pixel, so two pixels share a byte. Pixel (3,
        // 1) is offset 25, which is byte 12.
        int offset = (py2 * 22 + px2);
        int tileOfs = (offset / 2);
        int nib = 0;
        // The nibble is chosen by the parity of the pixel offset within the cell: an odd
        // position takes the low four bits, an even one the high four.
        if (offset % 2 == 1) {
            nib = creditsLayer.pixelData[fStart + tileOfs];
        } else {
            nib = creditsLayer.pixelData[fStart + tileOfs] >> 4;
        }
        // The pixel is mapped through palette 0. The resulting color, not the raw index, decides
        // the tile type.
        nib = creditsLayer.palettes[0][nib & 15];
        int code = toTileType(nib);
        // An unlisted color gives -1, so callers fall back to the per-cell default in engineBytes.
        if (code < 0) {
            return -1;
        }
        return code;
    }

    /**
     * Unlike getTileId, coordinates off the map are pulled onto the nearest edge cell instead of
     * returning the border type.
     */
    private static int getClampedTile(int px, int py) {
        int cellX = px >> 4;
        int cellY = py >> 4;
        if (px < 0) {
            cellX = 0;
            px = 0;
        }
        // Past the right edge, px becomes 15, the last pixel column of a 16-pixel cell.
        if (cellX >= mapWidth2) {
            cellX = mapWidth2 - 1;
            px = 15;
        }
        if (py < 0) {
            cellY = 0;
            py = 0;
        }
        if (cellY >= mapHeight2) {
            cellY = mapHeight2 - 1;
            py = 15;
        }
        int index = (cellX + cellY * mapWidth2);
        int cellID = (cellIndex[index] & 0xFFFF);
        int tileID = (cellMarkers[index] & 0xFF);
        if (cellID == 0xFFFF) {
            return (engineBytes[tileID] & 0xFF);
        }
        int code = readTileType(px, py, index);
        if (code < 0) {
            return (engineBytes[tileID] & 0xFF);
        }
        return code;
    }

    private static boolean isFlagSet2(int code) {
        if ((code & (1 << 4)) != 0)
            return true;
        else
            return false;
    }

    /**
     * Negative codes mean no tile and become -1. Otherwise the low four bits are the terrain
     * index, and bit 4 is a separate flag read by isFlagSet2.
     */
    private static int getLowNibble(int code) {
        if (code < 0)
            return -1;
        return code & 15;
    }

    private static int getTileIndex(int[] a) {
        return getLowNibble(getTileAt(a));
    }

    private static int getTileIndexAt(int ix, int iy) {
        return getLowNibble(getTileId(ix, iy));
    }

    private static int getClampedIndex(int px, int py) {
        return getLowNibble(getClampedTile(px, py));
    }

    private static int getTileShape(int[] a) {
        int ix = a[0] >> 16;
        int iy = a[1] >> 16;
        int cellX = ix >> 4;
        int cellY = iy >> 4;
        int index = cellX + cellY * mapWidth2;
        // Points outside the map read as 11, and so do cells marked 65535.
        if (ix < 0 || iy < 0 || cellX >= mapWidth2
                || cellY >= mapHeight2)
            return 11;
        int cellID = cellIndex2[index] & 0xFFFF;
        if (cellID == 65535)
            return 11;
        int tileID = cellID;
        int inTileX = ix & 0xF;
        int inTileY = iy & 0xF;
        // Each tile has 16 rows of 16-bit masks in tileMask, and bit 15 is column 0, so inTileX 3
        // tests 0x1000. A set bit reads as solid, code 11.
        int mask = (32768 >> inTileX);
        if ((tileMask[(tileID << 4) + inTileY] & mask) != 0)
            return 11;
        // columnState picks a three-value record in animFrames. Only the signs of its first two
        // values are used.
        int off = columnState[tileID] * 3;
        if (off < 0 || off > animFrames.length)
            return 11;
        int v0 = animFrames[off];
        int v1 = animFrames[off + 1];
        // The sign pairs map to nine codes. Both zero gives 11, the same code as solid or outside.
        // For example, a negative first value with a positive second gives 6.
        if (v0 < 0) {
            if (v1 < 0)
                return 10;
            else if (v1 == 0)
                return 8;
            else
                return 6;
        } else if (v0 == 0) {
            if (v1 < 0)
                return 4;
            else if (v1 == 0)
                return 11;
            else
                return 1;
        } else {
            if (v1 < 0)
                return 9;
            else if (v1 == 0)
                return 7;
            else
                return 5;
        }
    }

    public static int selectedIndex;

    public static int cameraY;

    /**
     * Three rows of nine (27 / 3), read as difficulty * 9 + (type - 1).
     */
    public static short[] iconCodes = {4625, 4610, 4384, 4369, 4130, 289, 4114, 8704, 528, 8993, 8707, 8497, 8722, 8467, 4402,
            8483, 13073, 4896, 13345, 13075, 12609, 13090, 12836, 8771, 12852, 17426, 5169};

    /**
     * Read as levelBand + 2 * item cost, so cost must be 0 to 6. The factor is out of 256, so 232
     * scales 100 points to 90.
     */
    public static short[] iconCodesAlt = {232, 256, 234, 256, 236, 256, 240, 256, 244, 256, 250, 256, 256, 256};

    /**
     * 16.16 factors from 1.6 down to 1.0 in steps of 0.1.
     */
    public static int[] stepTableB = {104857, 98304, 91750, 85196, 78643, 72089, 65536};

    public static short[] cellValues;

    public static int columnStride;

    public static int dialogState2;

    public static Graphics graphicsContext;

    public static Hashtable hashCache;

    public static int lastSelected;

    public static short coins;

    private static byte mirrorTile(int i, int i2) {
        // Inputs outside 0..15 return 16. Bit 1 maps i to (24 - i) % 16 and bit 2 maps it to 16 -
        // i, so with both bits 3 becomes 5 and then 11.
        if (i >= 16 || i < 0) {
            return (byte) 16;
        }
        if ((i2 & 1) != 0) {
            i = (24 - i) % 16;
        }
        if ((i2 & 2) != 0) {
            i = 16 - i;
        }
        return (byte) i;
    }

    private static void sampleTileColor(int[] iArr, int i, int i2) {
        int i3 = i >> 16;
        int i4 = i2 >> 16;
        // Positions are 16.16 fixed point: >>16 gives pixels and >>4 gives the 16-pixel cell, so
        // pixel (37, 20) lies in cell column 2, row 1. This index is only used after the bounds
        // check below.
        int i5 = (i3 >> 4) + ((i4 >> 4) * mapWidth2);
        if (i3 < 0 || i4 < 0 || (i3 >> 4) >= mapWidth2 || (i4 >> 4) >= mapHeight2) {
            copyVector(iArr, colorTable2);
            return;
        }
        if (getTileIndexAt(i3, i4) == 2) {
            // Blocks are 8 pixels square, measured from (bossX, bossY), with rows columnStride
            // blocks wide and three ints per block. An index outside flagBlocks falls through to
            // the default vector.
            int length = (((i3 - bossX) / 8) + (((i4 - bossY) / 8) * columnStride)) * 3;
            if (length >= 0 && length < flagBlocks.length) {
                // Only the first two components are scaled by fixedOne; the third is used as
                // stored.
                setVector(iArr, mulFixed(flagBlocks[length + 0], fixedOne), mulFixed(flagBlocks[length + 1], fixedOne), flagBlocks[length + 2]);
                normalizeVector(iArr);
                return;
            }
        } else {
            int tileIndex = cellIndex2[i5] & 0xffff;
            // Each tile has 16 mask shorts, one per pixel row, and bit 15 is the leftmost pixel.
            // Pixel (37, 20) therefore tests row 4 of its tile with mask 32768 >> 5. 65535 in
            // cellIndex2 marks a cell with no tile.
            if (tileIndex != 65535 && (tileMask[(tileIndex << 4) + (i4 & 0xf)] & (32768 >> (i3 & 0xf))) == 0) {
                int i6 = columnState[tileIndex] * 3;
                if (i6 >= 0 && i6 < animFrames.length) {
                    setVector(iArr, animFrames[i6], animFrames[i6 + 1], animFrames[i6 + 2]);
                    normalizeVector(iArr);
                    return;
                }
            }
        }
        // Reached when neither a block entry nor a tile mask entry applies.
        copyVector(iArr, colorTable2);
    }

    private static boolean isWaterPos(int[] iArr) {
        return isWaterCell(iArr[0], iArr[1]);
    }

    private static boolean isWaterCell(int i, int i2) {
        return getTileIndexAt(i >> 16, i2 >> 16) == 2;
    }

    private static boolean isBunkerPos(int[] iArr) {
        return getTileIndexAt(iArr[0] >> 16, iArr[1] >> 16) == 3;
    }

    private static boolean isRoughPos(int[] iArr) {
        return getTileIndexAt(iArr[0] >> 16, iArr[1] >> 16) == 0;
    }

    private static boolean isDeepRoughPos(int[] iArr) {
        return getTileIndexAt(iArr[0] >> 16, iArr[1] >> 16) == 6;
    }

    private static void updateHeight(int[] iArr) {
        iArr[2] = blockAt(iArr);
    }

    private static boolean isInsideMap(int[] iArr) {
        return iArr[0] >= 0 && iArr[1] >= 0 && iArr[0] < mapWidth && iArr[1] < mapHeight;
    }

    private static void setActiveLayer(int i) {
        // Skips setPalette when the palette is already current.
        if (boardScreen.palette == i) {
            return;
        }
        boardScreen.setPalette(i);
    }

    private static void activateLayer() {
        // Item values are 1-based and palettes 0-based. With no active item, the last selection
        // decides the palette.
        setActiveLayer((activeItem == 0 ? lastSelected : maskOf(activeItem)) - 1);
    }

    private static void computeMenuOffset(int i) {
        if (lastIndex == 4) {
            if (i != 7) {
                scrollOffset = -40;
            } else {
                scrollOffset = -40;
            }
        } else if (lastIndex == 3) {
            if (i != 4) {
                scrollOffset = -48;
            } else {
                scrollOffset = -53;
            }
        } else if (lastIndex == 2) {
            if (i != 4) {
                scrollOffset = -40;
            } else {
                scrollOffset = -53;
            }
        } else if (lastIndex == 1) {
            if (i != 2) {
                scrollOffset = -51;
            } else {
                scrollOffset = -55;
            }
        } else {
            scrollOffset = -76;
        }
    }

    private static void resetMenuOffset(int i) {
        computeMenuOffset(i);
        setChannelVolume(0, i);
    }

    private static boolean isRowFlagged() {
        return isSlotDone(0);
    }

    private static void handleInput2() {
        if (isRowFlagged() && isUnitActive(activeItem) && canAdvance || bossActive) {
            return;
        }
        updateSlot(0);
    }

    private static void beginPhase(int i) {
        clearButtons();
        needsRedraw = true;
        // x &= ~x always yields 0, so both fields are cleared before gameState changes.
        fadeTimer &= ~fadeTimer;
        inputFlags &= ~inputFlags;
        gameState = i;
    }

    private static void runTurnUpdate() {
        computeWeights(levelIndex);
        setSlot(findClosedSlot(), currentLevel, true);
        // z is true when focus is on the last slot, which makes this the final turn.
        boolean z = focusIndex == getMaxSlots() - 1;
        if (modeIndex == 5) {
            // In mode 5 on level 1, a result decided before the last slot makes the loop call
            // setSlotData for every remaining slot. It fills each column left (row 0 gets 1 for a
            // majority, other rows 0), adds each column to cellScores, and
            // forces z so the round closes now.
            if (levelIndex == 1 && !z && (hasMajority() || isLevelWon())) {
                int voiceCount = getVoiceCount(levelIndex);
                int freeSlot = findClosedSlot();
                int majority = hasMajority() ? 1 : 0;
                int i = freeSlot;
                while (i < getMaxSlots()) {
                    for (int i2 = 0; i2 < voiceCount; i2++) {
                        if (i2 == 0) {
                            answerGrid[i2][i] = (byte) majority;
                        } else {
                            answerGrid[i2][i] = (byte) 0;
                        }
                        cellScores[i2] = answerGrid[i2][i] + cellScores[i2];
                    }
                    setSlot(i, slotValue(i), true);
                    i++;
                }
                z = true;
            }
            selectCell();
            // On the final turn the move is applied with keyState[0]; otherwise the state is saved
            // and selectedLevel is kept in keyState[1].
            if (z) {
                dialogShown = false;
                applyMove(selectedLevel, keyState[0]);
            } else {
                saveState();
                keyState[1] = selectedLevel;
            }
        } else {
            selectCell();
        }
        recordRound(z);
        dismissDialog();
        finish();
        beginPhase(16);
        startLevel(-1);
        phase = -1;
        clearFlags();
        resetInput(1);
        persistState(true);
    }

    private static String getLabel(int i) {
        // Slot 0 in mode 5 shows headline instead of a string id.
        return (i != 0 || modeIndex != 5) ? getString(menuLabelIds[i]) : headline;
    }

    private static String stripFirstWord(String str) {
        int indexOf = str.indexOf(" ");
        // Without a space the string is returned whole. "a b c" gives "b c" and " x" gives "x".
        if (indexOf < 0) {
            return str;
        }
        return str.substring(indexOf + 1, str.length());
    }

    private static int getItemCost(int i) {
        return lowNibble(itemIds[i]);
    }

    private static int getItemRate(int i) {
        return secondNibble(itemIds[i]);
    }

    private static int getItemRange(int i) {
        return thirdNibble(itemIds[i]);
    }

    private static int getItemSpeed(int i) {
        return highNibble(itemIds[i]);
    }

    private static int scaleLevel(int i) {
        // Equals (i + 5) * 10, so i = 3 gives 80.
        return ((i + 5) * 100) / 10;
    }

    private static int getBaseStat(int i, int i2) {
        return ((baseValues[(i2 * 5) + (i - 1)]));
    }

    /**
     * Returns a 16.16 multiplier for the tile under the car. Kinds 6, 0 and 3 depend on item
     * range, kind 2 is 0.75 (49152) and any other kind is 1.0.
     */
    private static int getMoveCost() {
        int tileIndexAt = getTileIndexAt(carPosition[0] >> 16, carPosition[1] >> 16);
        if (tileIndexAt == 6) {
            return scaleSteps[getItemRange(activeItem)];
        }
        if (tileIndexAt == 0) {
            return stepTableB[getItemRange(activeItem)];
        }
        if (tileIndexAt == 3) {
            return scoreWeightsB[getItemRange(activeItem)];
        }
        if (tileIndexAt == 3) {
            return scoreWeightsB[getItemRange(activeItem)];
        }
        if (tileIndexAt == 2) {
            return 49152;
        }
        return 65536;
    }

    private static int getMoveCostScaled() {
        // Four times the cost, so 1.0 becomes 262144. The largest table entry, 183500, gives
        // 734000, well inside int range.
        return getMoveCost() * 4;
    }

    private static int getGridStep() {
        return 16;
    }

    private static int getCellStat(int i, int i2) {
        int i3 = levelData[i][i2][10];
        // A stored value equal to defaultEdgeFlag reads as 5.
        return i3 == defaultEdgeFlag ? 5 : i3;
    }

    private static void setItemValue(int i, int i2) {
        // The type is recorded even for 10, which leaves itemIds and the label unchanged.
        // isUnitActive treats only types 1 to 5 as active.
        cameraHistory[i] = i2;
        int i3 = difficulty;
        int i4;
        switch (i2) {
            case 10:
                return;
                
            case 0:
                // Type 0 takes coins in mode 5 and uses row 2 of baseValues with label 19 +
                // lastSelected in mode 1. In any other mode it uses the difficulty row. Every mode
                // except 1 gets label 163.
                if (modeIndex == 5) {
                    itemIds[i] = coins;
                    i4 = 163;
                    menuLabelIds[i] = i4;
                    return;
                }
                if (modeIndex == 1) {
                    itemIds[i] = ((baseValues[i4 = 10 + (lastSelected - 1)]));
                    menuLabelIds[i] = 19 + lastSelected;
                    return;
                } else {
                    itemIds[i] = ((baseValues[i4 = (i3 * 5) + (lastSelected - 1)]));
                    i4 = 163;
                    menuLabelIds[i] = i4;
                    return;
                }
                
            default:
                // With ten voices the icon set is used with labels from 26; otherwise baseValues
                // is used with labels from 20.
                if (getVoiceCount(levelIndex) == 10) {
                    itemIds[i] = iconCodes[(i3 * (iconCodes.length / 3)) + (i2 - 1)];
                    menuLabelIds[i] = 26 + i2 - 1;
                    return;
                } else {
                    itemIds[i] = ((baseValues[(i3 * 5) + (i2 - 1)]));
                    menuLabelIds[i] = 19 + i2;
                    return;
                }
        }
    }

    private static int levelBand(int i) {
        // Indexes up to 8 fall in band 0 and higher ones in band 1.
        return i <= 8 ? 0 : 1;
    }

    private static int getFrameSequence(int i) {
        // frameIndexes and frameData2 have two rows, so activeItem must be 0 or 1 here.
        return frameIndexes[activeItem][i];
    }

    private static int getFrameOffsetFor(int i) {
        return frameData2[activeItem][i];
    }

    private static int scalePoint(int i) {
        short s = iconCodesAlt[levelBand(i) + (2 * getItemCost(activeItem))];
        return (pointTable[i] * s) >> 8;
    }

    private static int scaleUnitScale(int i) {
        // Multiplying by 256 and shifting back returns the entry unchanged unless the product
        // overflows, which needs an absolute value of 2^23 or more.
        return (bonusTable[i] * 256) >> 8;
    }

    private static boolean isUnitIdle(int i) {
        return maskOf(i) == 0;
    }

    private static boolean isUnitActive(int i) {
        return cameraHistory[i] >= 1 && cameraHistory[i] <= 5;
    }

    private static boolean isLocked() {
        return false;
    }

    private static int getMaxSlots() {
        return cellCountInUse;
    }

    private static void updateMessage() {
        if (!isRowFlagged()) {
            handleInput2();
        }
        if (actionTimer == -1) {
            String str = "";
            byte b = 0;
            byte b2 = -2;
            boolean z2 = false;
            boolean z3 = false;
            if ((phase2 & (1 << activeItem)) == 0 && !isDemo() && !isWaterPos(carPosition) && getTileIndex(position) == 2 && attempts < getCurrentCell(currentLevel) - 1) {
                z3 = true;
                if (resultCode != 3) {
                    b = 1;
                    str = new StringBuffer().append(str).append(getString(140)).toString();
                    b2 = 5;
                }
            }
            if (isUnitIdle(activeItem) && !isWaterPos(carPosition) && !isDemo() && isWaterPos(position) && halfDistance(position, targetPos) < 6 && resultCode != 3) {
                if (b != 0) {
                    str = new StringBuffer().append(str).append("\n").toString();
                }
                str = new StringBuffer().append(str).append(getString(139)).toString();
                b = 1;
                z2 = true;
                b2 = 3;
            }
            if (isUnitIdle(activeItem) && !isDemo()) {
                // Strings 150 and 141 are prepended, so either one ends up on the first line above
                // the earlier hints.
                if (z3 && brakeForce == lastWave && getSettledLevel() == 0) {
                    str = new StringBuffer().append(getString(150)).append("\n").append(str).toString();
                } else if (getTileIndex(position) == 2 && !isWaterPos(carPosition) && !z2 && resultCode != 3) {
                    str = new StringBuffer().append(getString(141)).append("\n").append(str).toString();
                    b = 1;
                }
            }
            if (b != 0) {
                // Returning here skips the countdown and leaves actionTimer at -1, so the same
                // message is rebuilt on the next call.
                if (isDialogActive()) {
                    return;
                }
                requestMusic(b2);
                setScreen(menuSprite, 0);
                setOverlay(fontSmall, 0);
                layoutTextWrapped(str, 120, 148, 3, 6, 106, 25);
                actionTimer = 35;
            }
            if (z3) {
                // One bit per activeItem in phase2 stops this hint repeating for that item. phase2
                // is a byte, so only items 0 to 7 fit.
                phase2 |= (1 << activeItem);
            }
        }
        // If no message was built, the timer goes from -1 to -2 here and the action ends on this
        // same call.
        actionTimer--;
        // Any input bit in mask 16416 cuts the message short.
        if ((inputFlags2 & 16416) != 0) {
            finish();
            actionTimer = 0;
        }
        if (actionTimer <= 0) {
            actionTimer = -1;
            if (isUnitIdle(activeItem) || !canAdvance) {
                endAction();
                return;
            } else {
                beginPhase(19);
                return;
            }
        }
        return;
    }

    private static void updateNotice() {
        if (actionTimer < 0) {
            cursorY = 0;
            // attempts2 is attempts counted relative to getCurrentCell(currentLevel). Cases -3 to
            // 3 use fixed strings 130 to 136.
            int attempts2 = attempts - getCurrentCell(currentLevel);
            String str = "";
            int i = 0;
            byte b = 7;
            int i2 = 105;
            int i3 = 0;
            statusText = null;
            // A single attempt overrides the relative cases and gives the largest bonus, 10000.
            if (attempts == 1) {
                i = 129;
                b = 3;
                i2 = 104;
                if (!isDemo()) {
                    requestMusic(20);
                }
                resetMenuOffset(10);
                i3 = 10000;
            } else {
                switch (attempts2) {
                    case -3:
                        b = 3;
                        i2 = 104;
                        i = 130;
                        if (!isDemo()) {
                            queueSound(20);
                        }
                        resetMenuOffset(10);
                        i3 = 8000;
                        break;
                    case -2:
                        b = 0;
                        i2 = 106;
                        i = 131;
                        if (!isDemo()) {
                            queueSound(20);
                        }
                        resetMenuOffset(10);
                        i3 = 4000;
                        break;
                    case -1:
                        b = 0;
                        i2 = 106;
                        i = 132;
                        if (!isDemo()) {
                            queueSound(20);
                        }
                        resetMenuOffset(10);
                        i3 = 1500;
                        break;
                    case 0:
                        i = 133;
                        if (!isDemo()) {
                            queueSound(5);
                        }
                        resetMenuOffset(10);
                        i3 = 500;
                        break;
                    case 1:
                        i = 134;
                        if (!isDemo()) {
                            queueSound(6);
                        }
                        resetMenuOffset(11);
                        break;
                    case 2:
                        i = 135;
                        if (!isDemo()) {
                            queueSound(6);
                        }
                        resetMenuOffset(11);
                        break;
                    case 3:
                        i = 136;
                        if (!isDemo()) {
                            queueSound(6);
                        }
                        resetMenuOffset(11);
                        break;
                    default:
                        // Here attempts2 is -4 or lower or 4 or higher. For -5 the text is "5"
                        // followed by string 138.
                        if (attempts2 <= 0) {
                            str = new StringBuffer().append(0 - attempts2).append(getString(138)).toString();
                            resetMenuOffset(10);
                            if (!isDemo()) {
                                queueSound(20);
                            }
                            i3 = 4000;
                            break;
                        } else {
                            str = new StringBuffer().append(attempts2).append(getString(137)).toString();
                            resetMenuOffset(11);
                            if (!isDemo()) {
                                queueSound(6);
                            }
                            break;
                        }
                }
            }
            if (isUnitIdle(activeItem) && !isWaterPos(carPosition) && attempts2 <= 0) {
                startRound2();
                resetMenuOffset(10);
            }
            // The bonus is kept only when it is positive, not already unlocked and the unit is
            // idle.
            if (i3 > 0 && !bonusUnlocked && isUnitIdle(activeItem)) {
                cursorY = i3;
                statusText = formatWithPrefix(i3);
            }
            if (!isDemo()) {
                if (i != 0) {
                    str = getString(i);
                }
                // Landing exactly on the target uses menu frame 4 instead of 0.
                if (attempts2 == 0) {
                    setScreen(menuSprite, 4);
                } else {
                    setScreen(menuSprite, 0);
                }
                layoutTextWrapped(str, 120, 113, 3, b, i2, 20);
            }
            actionTimer = 50;
            persistState(true);
        }
        if (isRowFlagged()) {
            actionTimer = isLocked() ? -1 : actionTimer - 1;
            // While the row is flagged the counter drops by two per call, so the 50 set above
            // lasts 25 calls. When locked it is forced to -1 and the phase ends on this call.
            boolean z = actionTimer-- <= 0;
            if (z) {
                beginPhase(19);
                statusText = null;
                return;
            }
            return;
        }
        handleInput2();
        return;
    }

    private static void loadMainAssets() {
        // Each cell kind has three resources in a row: the header, then the B and C data.
        int i = cellKinds[selectedLevel] * 3;
        // Any failure inside ends loading at that point without a report, and fields already
        // assigned keep their new values.
        try {
            loadResources("/s");
            byte[] header = getResource(0 + i);
            packedIndices = getResource((2 + i));
            levelData4 = getResource((1 + i));
            soundPlayer = new Sprite();
            soundPlayer.load(getResource(9), 0);
            for (int i2 = 0; i2 <= 6; i2++) {
                frameBuffers[i2] = getResource(10 + i2);
                levelData3[i2] = getResource(17 + i2);
            }
            // The first two header bytes are read unsigned; decodeShorts starts after the third.
            bonusPoints = header[0] & 255;
            columnRuns = header[1] & 255;
            cellValues = decodeShorts(header);
            // Resources are released before frames are cached, and the decoded ids are dropped
            // once handed to setTiles.
            releaseResources();
            System.gc();
            System.gc();
            for (int i3 = 0; i3 < cellValues.length; i3++) {
                // Negative ids are left uncached but are still passed to setTiles.
                if (cellValues[i3] >= 0) {
                    soundPlayer.cacheModule(0, cellValues[i3], cellValues[i3], -1);
                }
            }
            soundPlayer.setTiles(cellValues.length, cellValues);
            soundPlayer.finishCache();
            cellValues = null;
            System.gc();
        } catch (Exception e) {
        }
    }

    private static void loadStageAssets(int i) {
        int i2 = cellKinds[i];
        bannerSprites = new Sprite();
        bannerSprites.load(getResource(1 + i2), 0);
        releaseResource(1 + i2);
        System.gc();
        // Only cell kind 2 loads the extra tile set from resource 4.
        if (i2 == 2) {
            alternateTiles = new Sprite();
            alternateTiles.load(getResource(4), 0);
            releaseResource(4);
            System.gc();
        }
        bannerSprites.cacheModule(0, 0, -1, -1);
        bannerSprites.finishCache();
        if (alternateTiles != null) {
            alternateTiles.cacheModule(0, 0, -1, -1);
            alternateTiles.finishCache();
        }
        System.gc();
    }

    private static void loadMenuAssets(short[] sArr) {
        loadResources("/m1");
        Sprite sprite = new Sprite();
        sprite.load(getResource(0), 0);
        releaseResource(0);
        releaseResources();
        System.gc();
        creditsLayer = sprite;
        // The copy means later changes to the caller's array do not reach glyphWidths.
        glyphWidths = new short[sArr.length];
        System.arraycopy(sArr, 0, glyphWidths, 0, sArr.length);
    }

    private static void uploadTiles(short[] sArr, int i) {
        for (int i2 = 0; i2 < sArr.length; i2++) {
            if (sArr[i2] >= 0) {
                dialogFont.cacheModule(0, sArr[i2], sArr[i2], -1);
            }
        }
        // The count is passed separately from sArr.length, and negative ids reach setTiles
        // uncached.
        dialogFont.setTiles(i, sArr);
    }

    private static void uploadOverlay(short[] sArr, int i) {
        for (int i2 = 0; i2 < sArr.length; i2++) {
            if (sArr[i2] >= 0) {
                hudLayer.cacheModule(0, sArr[i2], sArr[i2], -1);
            }
        }
        hudLayer.setTiles(i, sArr);
    }

    private static short[] loadTileData(short[] sArr, short[] sArr2) {
        try {
            loadResources("/m");
            byte[] columnBytes = getResource(0);
            columnState = new byte[sArr2.length];
            for (int i = 0; i < sArr2.length; i++) {
                // Holds one byte per tile id looked up in the resource; negative ids leave 0.
                if (sArr2[i] >= 0) {
                    columnState[i] = columnBytes[sArr2[i]];
                }
            }
            releaseResource(0);
            System.gc();
            dialogFont = new Sprite();
            dialogFont.load(getResource(1), 0);
            releaseResource(1);
            System.gc();
            helpSprite = new Sprite();
            helpSprite.load(getResource(2), 0);
            releaseResource(2);
            System.gc();
            byte[] engineSource = getResource(3);
            engineBytes = new byte[sArr.length];
            for (int i2 = 0; i2 < sArr.length; i2++) {
                // Holds one byte per tile id; negative ids leave 0.
                if (sArr[i2] >= 0) {
                    engineBytes[i2] = engineSource[sArr[i2]];
                }
            }
            releaseResource(3);
            releaseResources();
            System.gc();
        } catch (Exception e) {
        }
        // Returns the same array it was given.
        return sArr;
    }

    private static short[] loadMapAssets(short[] sArr) {
        loadMenuAssets(sArr);
        try {
            loadResources("/m2");
            hudLayer = new Sprite();
            hudLayer.load(getResource(0), 0);
            releaseResource(0);
            releaseResources();
            System.gc();
        } catch (Exception e) {
        }
        return sArr;
    }

    // Little-endian 16-bit values following a 3-byte header.
    private static short[] decodeShorts(byte[] bArr) {
        // A trailing odd byte is ignored. Input of 2 to 4 bytes gives an empty array, and fewer
        // than 2 bytes make the size negative, which throws. Bytes 52, 18 decode to 4660, and 255,
        // 255 decode to -1.
        short[] sArr = new short[(bArr.length - 3) / 2];
        int i = 3;
        for (int i2 = 0; i2 < sArr.length; i2++) {
            sArr[i2] = (short) ((bArr[i++] & 255) + ((bArr[i++] & 255) << 8));
        }
        return sArr;
    }

    public static int frameCount;

    public static long elapsedTime1;

    public static byte[] cellData = null;

    public static short[] glyphWidths2;

    public static Sprite dialogSprites;

    public static int blockCount;

    public static int levelTileCount;

    public static boolean skipWait;

    /**
     * Marks with -1 every byte whose tile in p0 is negative. Bytes are read unsigned, so a marker
     * of -1 looks up entry 255 and p0 must cover every value used.
     */
    private static void remapTiles(short[] p0, byte[] p1) {
        for (int i = 0; i < p1.length; ++i)
            if (p0[p1[i] & 255] < 0)
                p1[i] = -1;
    }

    /**
     * Runs one step of loading a level; the stage selects what is loaded.
     */
    private static void loadStage(int levelIndex, int stage) {
        switch (stage) {
            case 0:
                {
                    loadResources("/ig");
                    dialogSprites = new Sprite();
                    dialogSprites.load(getResource(0), 0);
                    return;
                }
            case 1:
                {
                    loadStageAssets(selectedLevel);
                    releaseResources();
                    // Nine levels share one resource file, and each level owns ten consecutive
                    // entries. For example, level 20 opens "/h2" and starts at entry 20.
                    loadResources(new StringBuffer().append("/h").append(levelIndex / 9).toString());
                    selectedIndex = levelIndex % 9 * 10;
                    return;
                }
            case 2:
                {
                    int frame = currentCellIndex() + 1;
                    gridTiles = new short[dialogSprites.getFrameWidth(frame) * dialogSprites.getFrameHeight(frame)];
                    int[] pixels = dialogSprites.framePixels(frame);
                    for (int i = 0; i < gridTiles.length; i++) {
                        // Only the low eight bits of each pixel are kept as the tile number.
                        gridTiles[i] = (short) (pixels[i] & 0xff);
                    }
                    // The grid is one cell wider and higher than the frame. For a 20x15 frame this
                    // gives 21x16, and row 15 and column 20 copy row 14 and column 19.
                    columnStride = dialogSprites.getFrameWidth(frame) + 1;
                    bufferP = dialogSprites.getFrameHeight(frame) + 1;
                    // copy the grid into one that is one cell wider and higher, repeating the last row and column
                    short[] padded = new short[columnStride * bufferP];
                    int width = dialogSprites.getFrameWidth(frame);
                    int height = dialogSprites.getFrameHeight(frame);
                    for (int row = 0; row < bufferP; row++) {
                        int srcRow = row < height ? row : height - 1;
                        for (int col = 0; col < columnStride; col++) {
                            int srcCol = col < width ? col : width - 1;
                            padded[row * columnStride + col] = gridTiles[srcRow * width + srcCol];
                        }
                    }
                    gridTiles = padded;
                    dialogSprites = null;
                    System.gc();
                    return;
                }
            case 3:
                // These read order must match the ten-entry layout counted from selectedIndex in
                // stage 1.
                cellBits2 = getResource(0 + selectedIndex);
                cellMarkers = getResource(1 + selectedIndex);
                carBytes = getResource(2 + selectedIndex);
                encodedData = getResource(3 + selectedIndex);
                cellData = getResource(4 + selectedIndex);
                cellBits = getResource(5 + selectedIndex);
                groupMap = getResource(6 + selectedIndex);
                overlayData = getResource(7 + selectedIndex);
                doorData = getResource(8 + selectedIndex);
                gridBytes = getResource(9 + selectedIndex);
                return;
            case 4:
                releaseResources();
                return;
            case 5:
                // The first two bytes hold the column and row counts, read unsigned, so each is at
                // most 255.
                mapCols = cellBits2[0] & 0xff;
                lastRow = cellBits2[1] & 0xff;
                mapWidth2 = mapCols;
                mapHeight2 = lastRow;
                cellValues = decodeShorts(cellBits2);
                cellBits2 = null;
                System.gc();
                glyphWidths2 = decodeShorts(encodedData);
                encodedData = null;
                System.gc();
                columnFlags = decodeShorts(groupMap);
                groupMap = null;
                System.gc();
                System.gc();
                return;
            case 7:
                cellValues = loadTileData(cellValues, columnFlags);
                System.gc();
                return;
            case 8:
                remapTiles(cellValues, cellMarkers);
                remapTiles(columnFlags, overlayData);
                cellIndex2 = new short[overlayData.length];
                for (int i = 0; i < overlayData.length; i++) {
                    // -1 stays as the empty marker; every other byte becomes an unsigned index
                    // from 0 to 255.
                    cellIndex2[i] = overlayData[i] != -1 ? (short) (overlayData[i] & 0xff) : -1;
                }
                overlayData = null;
                buildTileMask(columnFlags);
                return;
            case 9:
                hashCache = new Hashtable<>();
                levelTileCount = columnState.length;
                compactTileTable(cellValues);
                cellValues = null;
                System.gc();
                return;
            case 10:
                cellValues = loadMapAssets(glyphWidths2);
                remapTiles(cellValues, cellData);
                System.gc();
                return;
            case 11:
                compactTileImages(glyphWidths2);
                columnFlags = null;
                helpSprite = null;
                glyphWidths2 = null;
                System.gc();
                return;
            case 12:
                compactPalette();
                return;
            case 13:
                {
                    // Cells are 16 pixels wide and positions use 16.16 fixed point. For example,
                    // 40 columns become 640 << 16. The largest count, 255, still fits in an int.
                    mapWidth = mapWidth2 * 16 * 65536;
                    mapHeight = mapHeight2 * 16 * 65536;
                    Vector checkpoints = new Vector<>();
                    doorCount = 0;
                    bestRecord = 0;
                    cellTable = new int[800][];
                    // A record may carry at most 16 values, which is the size of this array.
                    int[] values = new int[16];
                    int pos = 0;
                    // each record: a count, then that many little-endian 16-bit values; the first is the type
                    while (pos < gridBytes.length) {
                        int count = gridBytes[pos++] & 0xff;
                        for (int i = 0; i < count; i++) {
                            // Each value is sign-extended from 16 bits, so 0xFFFF reads as -1.
                            values[i] = (short) ((gridBytes[pos++] & 0xff) + ((gridBytes[pos++] & 0xff) << 8));
                        }
                        switch (values[0]) {
                            case 1:
                                // Only a record whose third value is 0 sets pathX2; a later such
                                // record replaces it.
                                if (values[3] == 0) {
                                    pathX2 = new int[3];
                                    pathX2[0] = toLogicalX(values[1] << 16);
                                    pathX2[1] = toWorldY(values[2] << 16);
                                }
                                continue;
                            case 2:
                                // cellTable has room for 800 type-2 records. Stored fields go to
                                // slots 0, 1, 3, 9, 4 and 10, in record order.
                                cellTable[bestRecord] = new int[11];
                                cellTable[bestRecord][0] = toLogicalX(values[1] << 16);
                                cellTable[bestRecord][1] = toWorldY(values[2] << 16);
                                cellTable[bestRecord][3] = values[3];
                                cellTable[bestRecord][9] = values[4];
                                cellTable[bestRecord][4] = values[5];
                                cellTable[bestRecord][10] = values[6];
                                // A type of 1 marks the target; if there are several, the last one
                                // wins. Stage 13 copies it into candidate slot 0, so the level
                                // data is expected to contain one.
                                if (cellTable[bestRecord][3] == 1) {
                                    targetPos = new int[3];
                                    targetPos[0] = cellTable[bestRecord][0];
                                    targetPos[1] = cellTable[bestRecord][1];
                                }
                                bestRecord++;
                                continue;
                            case 3:
                                // Unlike the other records, these coordinates are not shifted left
                                // by 16 before conversion.
                                bossX = toLogicalX(values[1]);
                                bossY = toWorldY(values[2]);
                                if (values[3] + 1 == columnStride && values[4] + 1 == bufferP) {
                                    columnStride = values[3] + 1;
                                    bufferP = values[4] + 1;
                                }
                                continue;
                            case 5:
                                {
                                    int[] point = new int[3];
                                    point[0] = toLogicalX(values[1] << 16);
                                    point[1] = toWorldY(values[2] << 16);
                                    point[2] = 0;
                                    checkpoints.addElement(point);
                                    continue;
                                }
                            case 8:
                                // Doors past the tenth are ignored so bufferA's 40 slots are not
                                // exceeded.
                                if (doorCount < 10) {
                                    bufferA[(doorCount << 2) + 0] = toLogicalX(values[1] << 16);
                                    bufferA[(doorCount << 2) + 1] = toWorldY(values[2] << 16);
                                    bufferA[(doorCount << 2) + 2] = toLogicalX(values[3] << 16);
                                    bufferA[(doorCount << 2) + 3] = toWorldY(values[4] << 16);
                                    doorCount++;
                                }
                                continue;
                            default:
                                continue;
                        }
                    }
                    // Slot 0 is reserved for the target position, so there is one slot more than
                    // the number of checkpoints.
                    checkpointCount = checkpoints.size() + 1;
                    candidateBoards = new int[checkpointCount][];
                    for (int i = 1; i < candidateBoards.length; i++) {
                        candidateBoards[i] = (int[]) checkpoints.elementAt(i - 1);
                    }
                    // order the checkpoints by their y coordinate
                    for (int i = checkpointCount - 1; i >= 1; i--) {
                        for (int j = i - 1; j >= 1; j--) {
                            if (candidateBoards[i][1] < candidateBoards[j][1]) {
                                for (int k = 0; k < 3; k++) {
                                    int tmp = candidateBoards[i][k];
                                    candidateBoards[i][k] = candidateBoards[j][k];
                                    candidateBoards[j][k] = tmp;
                                }
                            }
                        }
                    }
                    candidateBoards[0] = new int[3];
                    copyVector(candidateBoards[0], targetPos);
                    gridBytes = null;
                    sortTrackTable();
                    cellBits2 = null;
                    cellValues = null;
                    encodedData = null;
                    glyphWidths2 = null;
                    groupMap = null;
                    columnFlags = null;
                    doorData = null;
                    gridBytes = null;
                    mapReady = true;
                    System.gc();
                    return;
                }
            case 14:
                resetLevel();
                break;
            default:
                break;
        }
    }

    /**
     * Packs a 16x16 bit mask per tile; a pixel value of 128 sets a bit.
     */
    private static void buildTileMask(short[] tiles) {
        // Each tile gets 16 rows starting at i << 4. Negative tiles keep all-zero rows.
        tileMask = new short[16 * tiles.length];
        for (int i = 0; i < tiles.length; i++) {
            short tile;
            if ((tile = tiles[i]) >= 0) {
                int base = i << 4;
                int[] pixels = helpSprite.framePixels(tile);
                for (int row = 0; row < 16; row++) {
                    short bits = 0;
                    for (int col = 0; col < 16; col++) {
                        int index = toScreenY(row) * 22 + toScreenX(col);
                        // Column 0 ends up in the highest bit (bit 15) and column 15 in bit 0.
                        bits = (short) ((bits << 1) | ((pixels[index] & 0xff) == 128 ? 1 : 0));
                    }
                    tileMask[base + row] = bits;
                }
            }
        }
    }

    private static void runLoadStep(int step) {
        // Any exception ends the current step silently, and the caller moves on.
        try {
            switch (step) {
                case 0:
                    focusIndex = findClosedSlot();
                    paused2 = false;
                    effectSprite = null;
                    arrowSprite = null;
                    resetState();
                    return;
                case 1:
                    return;
                case 2:
                    loadMainAssets();
                    return;
                case 3:
                    startLevel(-1);
                    return;
                case 19:
                    initLevel();
                    return;
                case 20:
                    buildTerrain();
                    return;
                case 21:
                    // Both players are set up, and each one's frame tables are chosen by its skin.
                    for (int i = 0; i < 2; i++) {
                        loadPlayer(i);
                        int skin = getItemCost(i);
                        frameData2[i] = unpackInts16(frameBuffers[skin], 11);
                        frameIndexes[i] = unpackInts16(levelData3[skin], 11);
                    }
                    resetGame(false);
                    return;
                case 22:
                    dirtyMask = -1;
                    return;
                case 23:
                    // stay on this step until a key is pressed or waiting is skipped
                    if (!isHeld(-13631489) && !skipWait) {
                        pendingAction--;
                        break;
                    }
                    skipWait = false;
                    resetState();
                    playMusic(23 + cellKinds[selectedLevel]);
                    if (!confirmed) {
                        level = 23 + cellKinds[selectedLevel];
                    }
                    refreshCaptions();
                    queueSound(15);
                    return;
                default:
                    // Steps 4 to 18 run loading stages 0 to 14; for example, step 4 runs stage 0
                    // and step 18 runs stage 14.
                    if (step >= 4) {
                        if (step > 18) {
                            return;
                        }
                        loadStage(currentCellIndex(), step - 1 - 3);
                        return;
                    }
                    break;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Re-applies player i's type, so the skin that step 21 reads next comes from current stats.
     */
    private static void loadPlayer(int i) {
        setItemValue(i, maskOf(i));
    }

    /**
     * Loading is over: sets up the hole-intro screen and switches to it.
     */
    private static void refreshCaptions() {
        initLevel2();
        setScreen(15);
    }

    private static int bestScoreAt(int col, int row) {
        // Each table is laid out as rows of seven entries. For example, col 2 and row 3 read index
        // 23.
        return bestScores[row * 7 + col];
    }

    private static int bestTimeAt(int col, int row) {
        return bestTimes[row * 7 + col];
    }

    private static int getSpriteY(int col, int row) {
        return rowTops[row * 7 + col];
    }

    /**
     * A slot is enabled only if it lies in 0..10 and between firstSlot and lastSlot.
     */
    private static boolean isSlotDisabled(int slot) {
        if (slot >= getMinRow() && slot <= lastSlot() && slot >= 0 && slot < 11) {
            return false;
        }
        return true;
    }

    /**
     * Starts at the first enabled slot, even if its value is below minValue. It then moves up
     * through enabled slots and stops at the first one whose value is below minValue.
     */
    private static void selectNextRow(int minValue) {
        int slot;
        for (slot = getMinRow(); slot < 11 && isSlotDisabled(slot); slot++) {}
        for (int i = slot + 1; i < 11; i++) {
            if (!isSlotDisabled(i)) {
                if (clampCost(i) < minValue) {
                    break;
                }
                slot = i;
            }
        }
        setLevel2(slot);
        updateHold();
    }

    /**
     * The ranges are: on the green slots 9..10, in a bunker, rough or deep rough 3..8, and on any
     * other lie 0..8. firstSlot never exceeds lastSlot, so at least one slot is always enabled.
     */
    private static int getMinRow() {
        if (isWaterPos(carPosition)) {
            return 9;
        }
        if (!isBunkerPos(carPosition) && !isRoughPos(carPosition) && !isDeepRoughPos(carPosition)) {
            return 0;
        }
        return 3;
    }

    private static int lastSlot() {
        if (isWaterPos(carPosition)) {
            return 10;
        }
        return 8;
    }

    private static int computeMoveCost(int i1, int i2, int i3, int[] from, int[] to, boolean z1, boolean z2, boolean z3,
            boolean z4, boolean z5, boolean z6, int i4) {
        // Turns the target point into the heading of the offset from "from" to "to", then runs
        // simulateStep with that heading.
        return simulateStep(i1, i2, i3, from, atan2Vectors(to[0] - from[0], to[1] - from[1]), z1, z2, z3, z4, z5, z6, i4);
    }

   public static int lastPhase = -2;

   public static int[] cameraDir = new int[3];

   public static int collisionState;

   public static int anchorX;

   public static int clickCount;

   public static int bestCost;

   public static int cameraAngle;

   public static int startMarker;

   public static int windSpeed;

   public static int windDirection;

   // Runs the flight and roll of a shot; all vectors are 16.16 fixed point.
   private static int simulateStep(
      int ballType, int club, int power, int[] start, int angle, boolean withSpin, boolean firstBounceOnly, boolean flatGround,
      boolean checkObstacles, boolean recordPath, boolean resume, int step
   ) {
      int loft = scaleUnitScale(club) << 16;
      int clubAngle = colorTable[club] << 16;
      // With resume set, all state keeps its values from the previous call and only the loop runs,
      // so the step is not multiplied by ten again.
      if (!resume) {
         if (!flatGround) {
            power = scaledCost(power);
         }

         // power acts as a percentage. power * scalePoint(club) must stay below 32768, or the
         // product with 65536 overflows int.
         int launchSpeed = power * (scalePoint(club) << 16) / 100;
         resultCode = 0;
         arrowX = 0;
         arrowY = 1;
         // 10000 here, and 1000 for elapsed and cameraAngle, mean "not set yet". Later checks
         // compare against exactly these values.
         bestDistance = 10000;
         clearFrameIndex();
         elapsed = 1000;
         cameraAngle = 1000;
         startMarker = 0;
         boostLevel = 0;
         addPathPoint(start[0], start[1], start[2]);
         updateHeight(position);
         velocity[0] = cosFixed(angle) << 4;
         velocity[1] = -sinFixed(angle) << 4;
         airborneFlag = clubAngle;
         int speed = scaleFixed(5767168, launchSpeed, 3932160);
         int ratio = divFixed(3932160, loft);
         int backspin = mulFixed(mulFixed(205887, 9175), ratio);
         setVector(counterG, 0, 0, 0);
         if (withSpin) {
            setVector(counterG, 65536 * windSpeed, 0, 0);
            rotateVector(counterG, windDirection);
            counterG[1] = -counterG[1];
         }

         // Crossing the vertical axis with the horizontal direction gives a horizontal spin axis
         // square to the line of flight.
         setVector(angularVelocity, 0, 0, 65536);
         crossProduct(angularVelocity, angularVelocity, velocity);
         scaleVector(angularVelocity, -backspin);
         copyVector(counterC, start);
         copyVector(bufferS, velocity);
         // This is reduced to whole degrees for sinDegrees and cosDegrees; 0 means the shot starts
         // rolling.
         airborneFlag = divFixed(655360, airborneFlag) >> 16;
         bufferS[2] = sinDegrees(airborneFlag);
         bufferS[0] = mulFixed(cosDegrees(airborneFlag), bufferS[0]);
         bufferS[1] = mulFixed(cosDegrees(airborneFlag), bufferS[1]);
         scaleVector(bufferS, speed);
         // The initial horizontal direction is kept so applyForces can tell when the ball turns
         // back.
         setVector(counterB, velocity[0], velocity[1], 0);
         setVector(angleVector, 0, 0, 0);
         if (airborneFlag == 0) {
            // A ground start uses a step ten times longer, rolls at once and snaps to terrain
            // height. Setting elapsed to 0 keeps the first-roll frame from being recorded.
            step *= 10;
            startRolling();
            counterC[2] = terrainHeight(counterC[0], counterC[1]);
            elapsed = 0;
         } else {
            collisionState = 0;
         }

         soundOn = false;
         bestScore = 0;
         anchorX = 0;
         bonusPoints2 = -1;
         apexTick = -1;
         bannerY = -1;
         backdropFrame = -2;
         cacheCount = 0;
         if (recordPath) {
            clearSlots2();
         }

         clickCount = 0;
      }

      int[] previous = new int[3];
      copyVector(previous, counterC);
      int[] hit = new int[10];
      int iterations = 0;
      int stopped = 0;
      int groundSpeed;

      // The loop runs while horizontal speed is at least 16384 (0.25). It also runs at or above
      // 6553 (about 0.1) while rolling within the goal radius. It stops below 6553, after 1000
      // steps, or on a stop tile. The isNearGoal calls in the condition can also steer bufferS.
      do {
         switch (collisionState) {
            case 0:
               integrateMotion(angularVelocity, counterG, bufferS, counterC, angleVector, step);
               break;
            case 1:
            case 2:
               {
                  int tile;
                  if (flatGround) {
                     if (airborneFlag != 0) {
                        tile = 1;
                     } else {
                        tile = 2;
                     }
                  } else {
                     if ((tile = getTileAt(counterC)) == 4) {
                        stopped = 1;
                        resultCode = 1;
                     }

                     if (isFlagSet2(tile)) {
                        stopped = 1;
                        resultCode = 2;
                     }
                  }

                  if (flatGround) {
                     copyVector(counterD, colorTable2);
                  } else {
                     sampleTileColor(counterD, counterC[0], counterC[1]);
                     if (counterD[0] != 0 || counterD[1] != 0) {
                        // Doubling the vertical part before normalising halves the tangent of the
                        // slope: (x, 0, z) becomes the direction of (x, 0, 2z).
                        counterD[2] <<= 1;
                        normalizeVector(counterD);
                     }
                  }

                  applyForces(bufferS, counterC, angleVector, counterD, step, bestTimeAt(getLowNibble(tile), ballType));
                  break;
               }
            default:
               break;
         }

         if (!isInsideMap(counterC) && !flatGround) {
            resultCode = 2;
            break;
         }

         if (checkObstacles && collisionState == 0) {
            checkTrackSegment(pathPoints[frameIndex - 1], counterC, hit);
         }

         if ((clickCount & 1) != 0 && bannerY < 0) {
            bannerY = frameIndex;
         }

         // Ball has reached the ground while in flight.
         if (counterC[2] < 0 && collisionState == 0) {
            if (flatGround) {
               copyVector(counterD, colorTable2);
            } else {
               sampleTileColor(counterD, counterC[0], counterC[1]);
            }

            int tile;
            if (flatGround) {
               tile = 1;
            } else {
               tile = getTileAt(counterC);
               if (recordPath) {
                  switch (getLowNibble(tile)) {
                     case 0:
                        addSlot(frameIndex, 3);
                        backdropFrame = 10;
                        break;
                     case 1:
                        addSlot(frameIndex, 2);
                        backdropFrame = 9;
                        break;
                     case 2:
                        backdropFrame = 9;
                        break;
                     case 3:
                        addSlot(frameIndex, 0);
                        backdropFrame = 8;
                        break;
                     case 4:
                        addSlot(frameIndex, 1);
                        bonusPoints2 = frameIndex;
                        backdropFrame = 11;
                        break;
                     case 6:
                        addSlot(frameIndex, 4);
                        backdropFrame = 10;
                        break;
                     default:
                        break;
                  }
               }
            }

            // This compares the whole tile value, while the cases above use only its low nibble.
            if (tile == 4) {
               resultCode = 1;
               break;
            }

            if (isFlagSet2(tile)) {
               resultCode = 2;
               break;
            }

            if (getLowNibble(tile) == 1 && (counterD[0] != 0 || counterD[1] != 0)) {
               int[] direction = new int[3];
               copyVector(direction, bufferS);
               normalizeVector(direction);
               int alignment = dotProduct(direction, counterD);
               if (absolute(alignment) < 50000) {
                  // The subtraction binds before the shift, so each part becomes (normal -
                  // direction) / 2. The result is not normalised again.
                  counterD[0] = counterD[0] - direction[0] >> 1;
                  counterD[1] = counterD[1] - direction[1] >> 1;
                  counterD[2] = counterD[2] - direction[2] >> 1;
               }
            }

            if (tile == 6) {
               bufferS[0] = 0;
               bufferS[1] = 0;
            }

            // This removes the normal part of the velocity; the restitution below puts it back
            // reflected and scaled by bestScoreAt.
            int normalSpeed = dotProduct(bufferS, counterD);
            bufferS[0] -= mulFixed(normalSpeed, counterD[0]);
            bufferS[1] -= mulFixed(normalSpeed, counterD[1]);
            bufferS[2] -= mulFixed(normalSpeed, counterD[2]);
            if ((clickCount & 3) != 0) {
               angularVelocity[0] = 0;
               angularVelocity[1] = 0;
               angularVelocity[2] = 0;
               tilt = 0;
               cameraX = 0;
               counterH[0] = 0;
               counterH[1] = 0;
            }

            int torqueX = mulFixed(counterD[1], bufferS[2]) - mulFixed(counterD[2], bufferS[1]);
            int torqueY = mulFixed(counterD[2], bufferS[0]) - mulFixed(counterD[0], bufferS[2]);
            int torqueZ = mulFixed(counterD[0], bufferS[1]) - mulFixed(counterD[1], bufferS[0]);
            int spinX = mulFixed(counterD[1], angularVelocity[2]) - mulFixed(counterD[2], angularVelocity[1]);
            int spinY = mulFixed(counterD[2], angularVelocity[0]) - mulFixed(counterD[0], angularVelocity[2]);
            int spinZ = mulFixed(counterD[0], angularVelocity[1]) - mulFixed(counterD[1], angularVelocity[0]);
            // With rowTopAt at 1.0 this factor is 0.5 * (7 - 5) = 1.0 and spinGain is 0, so
            // tangent speed is kept and spin is untouched. At 5/7 the factor is 0 and only the
            // spin term remains.
            int friction = mulFixed(32768, mulFixed(458752, getSpriteY(getLowNibble(tile), ballType)) - 327680);
            bufferS[0] = mulFixed(65536 - getSpriteY(getLowNibble(tile), ballType), spinX) + mulFixed(friction, bufferS[0]);
            bufferS[1] = mulFixed(65536 - getSpriteY(getLowNibble(tile), ballType), spinY) + mulFixed(friction, bufferS[1]);
            bufferS[2] = mulFixed(65536 - getSpriteY(getLowNibble(tile), ballType), spinZ) + mulFixed(friction, bufferS[2]);
            int spinGain = mulFixed(165536, getSpriteY(getLowNibble(tile), ballType) - 65536);
            angularVelocity[0] += mulFixed(spinGain, torqueX);
            angularVelocity[1] += mulFixed(spinGain, torqueY);
            angularVelocity[2] += mulFixed(spinGain, torqueZ);
            int restitution = mulFixed(normalSpeed, bestScoreAt(getLowNibble(tile), ballType));
            bufferS[0] -= mulFixed(restitution, counterD[0]);
            bufferS[1] -= mulFixed(restitution, counterD[1]);
            bufferS[2] -= mulFixed(restitution, counterD[2]);
            setVector(counterG, 0, 0, 0);
            // An upward speed from 0 to 2000 after a bounce ends flight, unless only the first
            // bounce is wanted.
            if (bufferS[2] >= 0 && bufferS[2] <= 2000 && !firstBounceOnly) {
               startRolling();
            }

            counterC[2] = 0;
            soundOn = true;
            // bestScore counts bounces; the first bounce wipes the spin and takes over
            // bonusPoints2.
            if (bestScore++ == 0) {
               bonusPoints2 = frameIndex;
               angularVelocity[0] = 0;
               angularVelocity[1] = 0;
               angularVelocity[2] = 0;
            }

            if (firstBounceOnly) {
               break;
            }
         }

         // soundOn is true on a bounce step, so this covers that step and every rolling step.
         if (!flatGround && (soundOn || collisionState != 0)) {
            resolveTargetCollision(angularVelocity, bufferS, counterC, previous, angleVector, step);
            bounceOffset2 = 1;
            if (resultCode == 3) {
               break;
            }
         }

         if (recordPath) {
            if (elapsed == 1000 && collisionState == 1) {
               elapsed = frameIndex;
            }

            if (cameraAngle == 1000 && resultCode == 3) {
               cameraAngle = frameIndex;
            }

            // This adds five points at 1/6 to 5/6 of each step; the step endpoints themselves are
            // not added.
            if (step != 9829 && collisionState != 2) {
               for (int i = 1; i < 6; i++) {
                  addPathPoint(
                     previous[0] + (counterC[0] - previous[0]) * i / 6,
                     previous[1] + (counterC[1] - previous[1]) * i / 6,
                     previous[2] + (counterC[2] - previous[2]) * i / 6
                  );
               }
            } else {
               addPathPoint(counterC[0], counterC[1], counterC[2]);
            }
         }

         copyVector(previous, counterC);
         setVector(cameraDir, bufferS[0], bufferS[1], 0);
         if ((groundSpeed = vectorLength(cameraDir)) < 32768 && startMarker == 0) {
            startMarker = frameIndex;
         }
      } while ((groundSpeed >= 16384 || (airborneFlag == 0 || groundSpeed >= 6553)
            && (groundSpeed >= 16384 || collisionState == 1 && isNearGoal(counterC, bufferS))
            && (groundSpeed >= 6553 || !isNearGoal(counterC, bufferS))) && ++iterations < 1000 && stopped == 0);

      if (clickCount != 0 && resultCode != 2 && isFlagSet2(getTileAt(counterC))) {
         resultCode = 2;
      }

      cameraMode = 0;
      // A bestDistance below 10000 overrides results 1 and 2.
      if (bestDistance < 10000) {
         resultCode = 3;
         if (cameraAngle == 1000) {
            cameraAngle = frameIndex;
         }
      }

      addPathPoint(counterC[0], counterC[1], counterC[2]);
      if (recordPath && !firstBounceOnly) {
         int tailLength = 20;
         if (resultCode == 1 || resultCode == 2) {
            tailLength = 2;
         }

         int x = counterC[0];
         int y = counterC[1];
         int z = counterC[2];
         int stepX = 0;
         int stepY = 0;
         int stepZ = 0;
         int moveX = 0;
         int moveY = 0;
         int moveZ = 0;
         // Pull the trail end towards the target.
         if (resultCode == 3) {
            stepX = 2 * (targetPos[0] - x) / 225;
            stepY = 2 * (targetPos[1] - y) / 225;
            stepZ = 2 * (targetPos[2] - z) / 225;
            moveX = 15 * stepX;
            moveY = 15 * stepY;
            moveZ = 15 * stepZ;
         }

         for (int i = 0; i < tailLength; i++) {
            addPathPoint(x, y, z);
            if (i < 15) {
               moveX -= stepX;
               moveY -= stepY;
               moveZ -= stepZ;
               x += moveX;
               y += moveY;
               z += moveZ;
            }
         }
      }

      // This is the distance from the first to the last trail point.
      bestCost = halfDistance(pathPoints[0], pathPoints[frameIndex - 1]);
      return resultCode;
   }

   private static void checkTrackSegment(int[] from, int[] to, int[] hit) {
      // Only hit[0] is cleared; the other entries keep older values.
      if (from[0] == to[0] && from[1] == to[1]) {
         hit[0] = 0;
         return;
      }

      findCollision(hit, from, to);
      int cell;
      if (hit[0] == 1 && (cell = hit[1]) != -1) {
         long along = (long) bufferS[0] * hit[7] + (long) bufferS[1] * hit[8] + (long) bufferS[2] * hit[9] >> 16;
         // Shifting by 15 instead of 16 subtracts the normal part twice, mirroring the velocity
         // across the plane given by hit[7..9].
         bufferS[0] -= (int) (along * hit[7] >> 15);
         bufferS[1] -= (int) (along * hit[8] >> 15);
         bufferS[2] -= (int) (along * hit[9] >> 15);
         bufferS[0] = (int) ((long) bufferS[0] * hit[6] >> 16);
         bufferS[1] = (int) ((long) bufferS[1] * hit[6] >> 16);
         // Surface type 31 leaves the vertical speed unscaled and forces it upward.
         if (cellTable[cell][3] == 31) {
            if (bufferS[2] < 0) {
               bufferS[2] = -bufferS[2];
            }
         } else {
            bufferS[2] = (int) ((long) bufferS[2] * hit[6] >> 16);
         }

         // This sets one bit per surface type. Java uses only the low five bits of the shift
         // count, so type 31 sets the sign bit and types above 31 share bits with lower ones.
         clickCount |= 1 << cellTable[cell][3];
         recordVisit(cellTable[cell][3]);
      }
   }

   // One flight step: gravity, drag along the velocity and lift.
   private static void integrateMotion(int[] spin, int[] wind, int[] vel, int[] pos, int[] accel, int step) {
      int speed = vectorLength(vel);
      int spinRatio = divFixed(speed, vectorLength(spin));
      int airFactor = divFixed(6635, mulFixed(mulFixed(mulFixed(mulFixed(1018, 2407), speed), speed), 1008));
      int liftCoeff = 4547 + mulFixed(spinRatio, 64744);
      int dragCoeff = mulFixed(spinRatio, 12384) + mulFixed(96012, squareFixed(spinRatio));
      int dragFactor = mulFixed(dragCoeff, airFactor);
      int liftFactor = mulFixed(liftCoeff, airFactor);
      setVector(accel, 0, 0, -2108555);
      int dragAccel = -mulFixed(2108555, dragFactor);
      copyVector(cameraDir, vel);
      normalizeVector(cameraDir);
      copyVector(acceleration, cameraDir);
      scaleVector(acceleration, dragAccel);
      accel[0] += acceleration[0];
      accel[1] += acceleration[1];
      accel[2] += acceleration[2];
      int liftAccel = mulFixed(2108555, liftFactor);
      copyVector(acceleration, cameraDir);
      scaleVector(acceleration, liftAccel);
      accel[0] += wind[0];
      accel[1] += wind[1];
      accel[2] += liftAccel;
      // Velocity moves first, then position advances by the mean of the old and new velocity. The
      // longs keep that sum from overflowing.
      long oldX = vel[0];
      long oldY = vel[1];
      long oldZ = vel[2];
      vel[0] += mulFixed(accel[0], step);
      vel[1] += mulFixed(accel[1], step);
      vel[2] += mulFixed(accel[2], step);
      int avgX = (int) ((vel[0] + oldX) / 2L);
      int avgY = (int) ((vel[1] + oldY) / 2L);
      int avgZ = (int) ((vel[2] + oldZ) / 2L);
      pos[0] += mulFixed(avgX, step);
      pos[1] += mulFixed(avgY, step);
      pos[2] += mulFixed(avgZ, step);
      // This records the first descending step before any bounce.
      if (apexTick < 0 && bestScore == 0 && avgZ < 0) {
         apexTick = frameIndex;
      }

      // This runs on the step after a bounce and reads bufferS directly; the only call passes
      // bufferS as vel. After five bounces, or an upward speed below 1000, horizontal speed is
      // halved and the ball rolls.
      if (soundOn) {
         if (bestScore > 4 || bufferS[2] >= 0 && bufferS[2] < 1000) {
            bufferS[0] = bufferS[0] / 2;
            bufferS[1] = bufferS[1] / 2;
            startRolling();
         }

         soundOn = false;
      }
   }

   /**
    * Switches to rolling and turns the side push counterH into the direction of travel for the
    * next 50 rolling steps.
    */
   private static void startRolling() {
      collisionState = 1;
      pauseFlag = 50;
      copyVector(velocity, bufferS);
      normalizeVector(velocity);
      // Bit 1 of clickCount, a hit on surface type 1, leaves counterH as it was.
      if ((clickCount & 2) == 0) {
         counterH[0] = cameraX * velocity[0] - tilt * velocity[1];
         counterH[1] = cameraX * velocity[1] + tilt * velocity[0];
      }
   }

   // One rolling step on the surface with the given normal.
   private static void applyForces(int[] vel, int[] pos, int[] accel, int[] normal, int step, int rollFriction) {
      int onSpecial = getTileIndex(pos) == 3 ? 1 : 0;
      // For a ground start moving below 256 on both axes, the slope stops pushing sideways. This
      // writes into the caller's normal array.
      if (airborneFlag == 0 && absolute(vel[0]) < 256 && absolute(vel[1]) < 256) {
         normal[0] = 0;
         normal[1] = 0;
      }

      long into = dotProduct(vel, normal);
      long tangentX = vel[0] - (into * normal[0] >> 16);
      long tangentY = vel[1] - (into * normal[1] >> 16);
      long tangentZ = vel[2] - (into * normal[2] >> 16);
      accel[0] = 0;
      accel[1] = 0;
      accel[2] = -2108555;
      // On surface type 3, full gravity stays instead of only its part along the slope.
      if (onSpecial == 0) {
         long gravityIn = dotProduct(accel, normal);
         accel[0] -= (int) (gravityIn * normal[0] >> 16);
         accel[1] -= (int) (gravityIn * normal[1] >> 16);
         accel[2] -= (int) (gravityIn * normal[2] >> 16);
      }

      // pauseFlag drops on every call, even when the push is skipped; the push shrinks by a tenth
      // each step.
      if (pauseFlag-- > 0 && !isInBounds(pos) && onSpecial == 0) {
         accel[0] += counterH[0];
         accel[1] += counterH[1];
         counterH[0] = counterH[0] * 9 / 10;
         counterH[1] = counterH[1] * 9 / 10;
      }

      long friction = rollFriction;
      if (cameraMode == 1 && anchorX >= 1) {
         friction <<= 3;
      }

      accel[0] = (int) (accel[0] - (friction * tangentX >> 16));
      accel[1] = (int) (accel[1] - (friction * tangentY >> 16));
      accel[2] = (int) (accel[2] - (friction * tangentZ >> 16));
      long oldX = vel[0];
      long oldY = vel[1];
      vel[0] += mulFixed(accel[0], step);
      vel[1] += mulFixed(accel[1], step);
      vel[2] += mulFixed(accel[2], step);
      // Stop once the ball starts moving against its initial direction.
      if (cameraMode == 0 && collisionState != 2 && !isNearGoal(counterC, bufferS) && airborneFlag == 0
            && divFixed(mulFixed(vectorLength(vel), vectorLength(counterB)), dotProduct(vel, counterB)) >> 4 < 0) {
         vel[0] = 0;
         vel[1] = 0;
         vel[2] = 0;
         return;
      }

      // Only x and y move here; pos[2] is left unchanged.
      int avgX = (int) ((vel[0] + oldX) / 2L);
      int avgY = (int) ((vel[1] + oldY) / 2L);
      pos[0] += mulFixed(avgX, step);
      pos[1] += mulFixed(avgY, step);
   }

   private static boolean isNearGoal(int[] pos, int[] vel) {
      // Shifting by 8 leaves 1/256 units. So 294912 = 768² is a radius of 3.0, and 36864 = 192² is
      // a radius of 0.75.
      long dx = targetPos[0] - pos[0] >> 8;
      long dy = targetPos[1] - pos[1] >> 8;
      long distanceSq = dx * dx + dy * dy;
      if (cameraMode > 0) {
         return false;
      }

      if (distanceSq < 294912L) {
         // Inside 0.75 the velocity is turned straight at the target as a side effect of the
         // check.
         if (distanceSq < 36864L) {
            aimAtTarget(pos, vel);
         }

         return true;
      }

      return false;
   }

   // Turns the horizontal velocity towards the target, keeping its speed.
   private static void aimAtTarget(int[] pos, int[] vel) {
      long dx = targetPos[0] - pos[0] >> 8;
      long dy = targetPos[1] - pos[1] >> 8;
      long distance = sqrtLong(dx * dx + dy * dy);
      long vx = vel[0] >> 8;
      long vy = vel[1] >> 8;
      long speed = sqrtLong(vx * vx + vy * vy);
      // The cast applies to the quotient before the shift back to 16.16.
      vel[0] = (int) (dx * speed / distance) << 8;
      vel[1] = (int) (dy * speed / distance) << 8;
      setVector(cameraDir, vel[0], vel[1], 0);
      // Below 1.0 the speed is multiplied by 3.5, since 163840 is 2.5 added on top.
      if (vectorLength(cameraDir) < 65536) {
         vel[0] += mulFixed(vel[0], 163840);
         vel[1] += mulFixed(vel[1], 163840);
      }
   }

    public static final int MAX_INDEX = columnCount;

    public static final int CELL_COUNT = MAX_INDEX + 1;

    public static int inputWord0;

    public static int inputWord1;

    public static int inputWord3;

    public static int inputWord4;

    public static boolean optionEnabled = false;

    public static int selectionIndex;

    public static int[] auxVector = new int[3];

    public static int auxCounter;

    public static int auxState;

    public static byte[] extraBytes;

    public static int[] probeVector = new int[3];

    public static String messageText;

    public static int meterAccel;

    public static int drawPhaseP;

    public static int animTick2;

    public static int angularVelocity2;

    public static int dragAccum;

    public static int boundsRunLength;

    public static Vector itemList;

    // Sweeps the segment previous -> position against the target circle and bounces or captures.
    private static void resolveTargetCollision(int[] extraVector, int[] velocity, int[] position, int[] previous,
                                               int[] extraVector2, int extraValue) {
        int forwardAngle = atan2Vectors(position[0] - previous[0], position[1] - previous[1]);

        // Pushes both sweep ends ahead along the heading by 28672 scaled by the fixed-point
        // sine/cosine (>> 12). The test therefore runs on a point leading the object.
        long offsetX = 28672 * cosFixed(forwardAngle) >> 12;
        long offsetY = -28672 * sinFixed(forwardAngle) >> 12;

        long relStartX = previous[0] + offsetX - targetPos[0];
        long relStartY = previous[1] + offsetY - targetPos[1];
        long relPosX = position[0] - targetPos[0];
        long relPosY = position[1] - targetPos[1];
        long relEndX = relPosX + offsetX;
        long relEndY = relPosY + offsetY;

        // Box rejection: if both shifted ends lie more than 49152 away on either axis, the sweep
        // cannot reach the target.
        if (min(absolute((int) relStartY), absolute((int) relEndY)) > 49152) {
            return;
        }
        if (min(absolute((int) relStartX), absolute((int) relEndX)) > 49152) {
            return;
        }

        // Drops 8 bits before squaring so the coefficients stay within long range. After the 49152
        // box test an axis is at most 192 in these units, and the radii become 160 (160² = 25600)
        // and 192 (192² = 36864).
        long startX = relStartX >> 8;
        long startY = relStartY >> 8;
        long endX = relEndX >> 8;
        long endY = relEndY >> 8;

        // Coefficients of |start + t*(end - start)|² = r² for the sweep relative to the target: a
        // = |d|², b = 2·d·start, c = |start|².
        long aCoeff = (endX - startX) * (endX - startX) + (endY - startY) * (endY - startY);
        long bCoeff = (endX - startX) * startX + (endY - startY) * startY << 1;
        long cCoeff = startX * startX + startY * startY;

        boolean captured = false;

        if (aCoeff != 0L) {
            boolean touchingSurface = collisionState == 2;
            boolean startOverlapPlanet = false;

            if (!touchingSurface) {
                long posX = relPosX >> 8;
                long posY = relPosY >> 8;
                long startDistSq = posX * posX + posY * posY;

                if (startDistSq < 25600L) {
                    touchingSurface = true;
                    startOverlapPlanet = true;
                } else {
                    // Parameter of closest approach, -b/2a, in 1/256 steps of the segment. It is
                    // only a hit if it lands in 0..256 and the closest point is inside radius 160.
                    long closestT = -(bCoeff << 7) / aCoeff;
                    long remainingT = 256L - closestT;

                    long closestX = remainingT * startX + closestT * endX >> 8;
                    long closestY = remainingT * startY + closestT * endY >> 8;
                    long closestDistSq = closestX * closestX + closestY * closestY;

                    touchingSurface = closestDistSq < 25600L
                            && closestT >= 0L
                            && closestT <= 256L;
                }

                // With cameraMode above zero, surface contact is never detected here.
                if (cameraMode > 0) {
                    touchingSurface = false;
                    startOverlapPlanet = false;
                }
            }

            long cTerm;
            int restitution;
            // The surface uses radius 160 and restitution 128. Anything else is tested against the
            // larger radius 192 with restitution 100.
            if (touchingSurface) {
                cTerm = cCoeff - 25600L;
                restitution = 128;
                collisionState = 2;
                // bestDistance keeps the lowest frameIndex at which the surface was reached. Entry is
                // handled only the first time, and a captured sweep returns before any bounce.
                if (bestDistance > frameIndex) {
                    bestDistance = frameIndex;
                    aimAtTarget(position, velocity);
                    captured = true;
                }
                if (startOverlapPlanet) {
                    return;
                }
            } else {
                cTerm = cCoeff - 36864L;
                restitution = 100;
            }

            long discriminant = bCoeff * bCoeff - (aCoeff * cTerm << 2);
            // Without a real root the sweep misses the circle. A contact that is already on the
            // surface keeps going with D = 0, so both roots collapse to -b/2a.
            if (discriminant < 0L) {
                if (collisionState != 2) {
                    return;
                }
                discriminant = 0L;
            }

            long sqrtDiscriminant = approxSqrt(discriminant);
            long negB = -bCoeff;

            // Both roots of the quadratic are scaled so that 1024 means the whole segment. For
            // example, (x << 9) / a equals x * 512 / a, and the root (-b ± sqrt(D)) / 2a then
            // comes out multiplied by 1024.
            int tStart = (int) ((negB + sqrtDiscriminant << 9) / aCoeff);
            int tEnd = (int) ((negB - sqrtDiscriminant << 9) / aCoeff);

            if (tStart > tEnd) {
                int tmp = tStart;
                tStart = tEnd;
                tEnd = tmp;
            }

            if (tStart > 1024) {
                if (collisionState != 2) {
                    return;
                }
                tEnd = 1024;
            }
            if (tEnd < 0) {
                if (collisionState != 2) {
                    return;
                }
                tEnd = 0;
            }
            if (tEnd > 1024) {
                return;
            }

            if (cameraMode == 0 && collisionState == 2 || anchorX < 1) {
                // Moves the position to the hit point at tEnd/1024 of the way along the sweep. The
                // offset is added to both ends, so end - start equals position - previous shifted
                // right by 8. Dividing by 4 restores the 1024 scale, since 256 * 4 = 1024.
                position[0] = (int) (previous[0] + (endX - startX) * tEnd / 4L);
                position[1] = (int) (previous[1] + (endY - startY) * tEnd / 4L);
            }

            if (captured) {
                return;
            }

            anchorX++;

            if (cameraMode == 0 || anchorX <= 1) {
                long toCenterX = targetPos[0] - position[0];
                long toCenterY = targetPos[1] - position[1];

                if (cameraMode != 0) {
                    long dirLen = sqrtLong(toCenterX * toCenterX + toCenterY * toCenterY);
                    if (dirLen == 0L) {
                        dirLen = 1L;
                    }
                    // Turns the direction to the centre into a 16.16 unit vector. The length is
                    // clamped to 1 above so that a zero vector cannot divide by zero.
                    toCenterX = (toCenterX << 16) / dirLen;
                    toCenterY = (toCenterY << 16) / dirLen;

                    copyVector(angles, velocity);
                    angles[2] = 0;
                    normalizeVector(angles);

                    long dot = angles[0] * toCenterX + angles[1] * toCenterY >> 16;

                    // moving straight at the center: deflect by a random angle
                    if (dot > 65000L) {
                        // Either sign is chosen with equal chance. The rotated velocity, reversed,
                        // then replaces the normal.
                        int spreadAngle = (randomRange(0, 1) == 0 ? 1 : -1) * randomRange(341, 682);
                        int sinSpread = sinFixed(spreadAngle);
                        int cosSpread = cosFixed(spreadAngle);

                        rotate2D(angles, cosSpread, sinSpread);

                        toCenterX = -angles[0];
                        toCenterY = -angles[1];
                    }
                }

                long centerLen = sqrtLong(toCenterX * toCenterX + toCenterY * toCenterY);
                if (centerLen == 0L) {
                    centerLen = 1L;
                }

                long normalX = (toCenterX << 16) / centerLen;
                long normalY = (toCenterY << 16) / centerLen;

                long dot = velocity[0] * normalX + velocity[1] * normalY >> 16;

                if (cameraMode != 0) {
                    restitution = 256;
                }

                if (cameraMode == 1 || collisionState == 2) {
                    // Reflection v -= (1 + e/256)(v·n)n. With e = 256 the normal component is
                    // mirrored. With e = 128, 1.5 times it is removed, which leaves -0.5 times.
                    long dvx = (dot * normalX >> 16) * (256 + restitution) / 256L;
                    long dvy = (dot * normalY >> 16) * (256 + restitution) / 256L;

                    velocity[0] -= (int) dvx;
                    velocity[1] -= (int) dvy;
                }
            }
            return;
        }

        // a == 0 means position equals previous, so there is nothing to sweep. This counts as
        // contact only if already touching, or if the squared distance is within 10 of 25600.
        if (collisionState != 2 && cCoeff - 25600L > 10L) {
            return;
        }
        collisionState = 2;
        resultCode = 3;
        if (bestDistance > frameIndex) {
            bestDistance = frameIndex;
        }
    }

    private static void clearFrameIndex() {
        frameIndex = 0;
    }

    private static void addPathPoint(int x, int planetIndex, int state) {
        // Points beyond the array's capacity are dropped and frameIndex stays put.
        if (frameIndex >= pathPoints.length) {
            return;
        }

        pathPoints[frameIndex] = new int[3];
        pathPoints[frameIndex][0] = x;
        pathPoints[frameIndex][1] = planetIndex;
        pathPoints[frameIndex][2] = state;

        // boundsRunLength counts the in-bounds points since the last out-of-bounds one.
        if (isWithinBounds(x, planetIndex)) {
            if (frameIndex > 0) {
                int[] prev = pathPoints[frameIndex - 1];
                if (!isWithinBounds(prev[0], prev[1])) {
                    boundsRunLength = 0;
                }
            }
            boundsRunLength++;
        }

        frameIndex++;
    }

    private static void aimAtClubRange() {
        long totalRouteDistance =
                distanceAtPercent(currentCourse, scaledCost(100));

        boolean startOverlap = false;
        if (isWaterPos(carPosition)) {
            long dMidWaterToTargetSq =
                    halfDistance(carPosition, targetPos);

            // In water with the target within reach, the end point is the target itself and no
            // projection is done.
            copyVector(carPos, targetPos);

            if (totalRouteDistance >= dMidWaterToTargetSq) {
                startOverlap = true;
            }
        }

        if (!startOverlap) {
            int dirAngle = atan2Vectors(
                    carPos[0] - carPosition[0],
                    carPos[1] - carPosition[1]);

            long dirXScaled = ((totalRouteDistance << 16) * cosFixed(dirAngle)) >> 11;
            long dirYScaled = ((totalRouteDistance << 16) * sinFixed(dirAngle)) >> 11;

            carPos[0] = carPosition[0] + (int) dirXScaled;
            // y is subtracted, so a positive sine moves the point toward smaller y.
            carPos[1] = carPosition[1] - (int) dirYScaled;

            long currentDist =
                    distance(carPosition, carPos) >> 16;

            int xSign = (dirXScaled > 0) ? +1 : (dirXScaled < 0 ? -1 : 0);
            int ySign = (dirYScaled > 0) ? +1 : (dirYScaled < 0 ? -1 : 0);

            // nudge the end point until its distance matches exactly
            while (currentDist != totalRouteDistance) {
                int xStep = (currentDist < totalRouteDistance) ? xSign : -xSign;
                int yStep = (currentDist < totalRouteDistance) ? ySign : -ySign;

                dirXScaled += xStep * (1 << 12);
                dirYScaled += yStep * (1 << 12);

                carPos[0] = carPosition[0] + (int) dirXScaled;
                carPos[1] = carPosition[1] - (int) dirYScaled;

                currentDist =
                        distance(carPosition, carPos) >> 16;
            }
        }

        angularVelocity2 = 0;
        dragAccum = 0;
        updateProgress();
    }

    // Binary search for the percent whose speed matches targetDistance; -1 if out of range.
    private static int findSegmentIndex(int targetDistance) {
        int minV = 0;
        int maxV = getFrameSequence(currentCourse);
        int low  = 0;
        int high = 100;

        for (;;) {
            if (low >= high) return high;

            if (targetDistance < minV || targetDistance > maxV) return -1;

            int middle = (high + low) >> 1;
            int firstSameCost = speedAtPercent(currentCourse, middle);

            if (low == middle) return high;
            if (high == middle) return high;

            if (firstSameCost == targetDistance) return middle;

            if (firstSameCost >= targetDistance) {
                maxV = firstSameCost;
                high = middle;
            } else {
                minV = firstSameCost;
                low  = middle;
            }
        }
    }

    /**
     * Same search over distanceAtPercentScaled (16.16). maxV is the value at 100 percent.
     */
    private static int findSegmentIndexScaled(int targetDistance) {
        int minV = 0;
        int maxV = getFrameOffsetFor(currentCourse) << 16;
        int low  = 0;
        int high = 100;

        for (;;) {
            if (low >= high) return high;

            if (targetDistance < minV || targetDistance > maxV) return -1;

            int middle = (high + low) >> 1;
            int firstSameCost = distanceAtPercentScaled(currentCourse, middle);

            if (low == middle) return high;
            if (high == middle) return high;

            if (firstSameCost == targetDistance) return middle;

            if (firstSameCost >= targetDistance) {
                maxV = firstSameCost;
                high = middle;
            } else {
                minV = firstSameCost;
                low  = middle;
            }
        }
    }

    private static int predictLanding(int baseCourse) {
        // Probe point 2097152 (32 in 16.16) toward negative y from the player.
        setVector(probeVector,
                position[0],
                position[1] - 2097152,
                0);

        computeMoveCost(
                levelBand(currentCourse),
                currentCourse,
                baseCourse,
                position,
                probeVector,
                false,
                true,
                true,
                false,
                false,
                false,
                9829);

        // bestCost is read after moveToward has run.
        return bestCost;
    }

    /**
     * Band 1 grows linearly with the percent, every other band quadratically. For example, an
     * offset of 200 at 50 percent gives 100 and 50 respectively.
     */
    private static int distanceAtPercent(int baseCourse, int percent) {
        if (levelBand(baseCourse) == 1)
            return (getFrameOffsetFor(baseCourse) * percent) / 100;
        else
            return (getFrameOffsetFor(baseCourse) * percent * percent) / (100 * 100);
    }

    private static int distanceAtPercentScaled(int baseCourse, int percent) {
        if (levelBand(baseCourse) == 1)
            return ((getFrameOffsetFor(baseCourse) << 16) * percent) / 100;
        else
            return ((getFrameOffsetFor(baseCourse) * percent * percent) / (100 * 100)) << 16;
    }

    private static int speedAtPercent(int baseCourse, int percent) {
        if (levelBand(baseCourse) == 1)
            return (getFrameSequence(baseCourse) * percent) / 100;
        else
            return (getFrameSequence(baseCourse) * percent * percent) / (100 * 100);
    }

    private static void chooseNextTarget() {
        cameraDirty = true;
        int percent = 100;
        int ansDist = halfDistance(carPosition, candidateBoards[0]);
        boolean done = false;

        if (isUnitIdle(activeItem)) {
            copyVector(carPos, candidateBoards[0]);

            int dist = halfDistance(carPosition, carPos);

            if (!hitTestRect(carPosition))
                percent = scaledCost(100);

            long maxDistance = distanceAtPercent(getMinRow(), percent);
            int travelled;

            if (dist >= maxDistance) {
                long dirX = (carPos[0] - carPosition[0]) / dist >> 1;
                long dirY = (carPos[1] - carPosition[1]) / dist >> 1;

                carPos[0] = (int) (carPosition[0] + ((maxDistance * dirX) << 1));
                carPos[1] = (int) (carPosition[1] + ((maxDistance * dirY) << 1));

                int collision = getTileAt(carPos);

                // Tile 2 is accepted at once. The first tile 1 seen is kept as a fallback in case
                // no tile 2 turns up. Any other tile leaves carPos at its last tried value.
                if (collision != 2) {
                    int[] firstFreePosition = null;
                    if (collision == 1) {
                        firstFreePosition = new int[3];
                        copyVector(firstFreePosition, carPos);
                    }

                    // Search limit in degrees. Integer division gives 512*360/4096 = 45 in water
                    // and 819*360/4096 = 71 otherwise.
                    int maxAngle = (isWaterPos(carPosition) ? 512 : 819) * 360 / 4096;
                    boolean found = false;
                    int[] p1 = new int[3];

                    // try growing angles on both sides of the direct line
                    for (int angle = 5; angle <= maxAngle && !found; angle += 5) {
                        copyVector(p1, carPos);

                        // Tries +angle and then -angle from the same saved point. The angle is
                        // negated twice per outer pass, so it is positive again before += 5.
                        for (int dir = 1; dir >= 0; dir--) {
                            subtractFrom(carPos, carPosition);
                            rotateVector(carPos, angle);
                            addVectors(carPos, carPosition);

                            int tile = getTileAt(carPos);
                            if (tile == 2) {
                                found = true;
                                done = true;
                                break;
                            }

                            if (firstFreePosition == null && tile == 1) {
                                firstFreePosition = new int[3];
                                copyVector(firstFreePosition, carPos);
                            }

                            copyVector(carPos, p1);
                            angle = -angle;
                        }
                    }

                    if (!found && firstFreePosition != null) {
                        copyVector(carPos, firstFreePosition);
                        done = true;
                    }
                } else {
                    done = true;
                }

                travelled = (int) maxDistance;
            } else {
                copyVector(carPos, candidateBoards[0]);
                done = true;
                travelled = dist;
            }

            selectNextRow(travelled);
        }

        if (!done) {
            int segmentPercent = 100;
            copyVector(carPos, candidateBoards[0]);
            int i = 0;
            int firstDistance = ansDist;

            while (!done) {
                done = true;
                // i is not reset between passes, so a retry resumes at the next candidate. The
                // first candidate that findTarget accepts is used.
                for (; i < checkpointCount; i++) {
                    int[] p = candidateBoards[i];

                    int candidateDist = halfDistance(carPosition, p);

                    if (findTarget(candidateDist)) {
                        copyVector(carPos, p);
                        segmentPercent = findSegmentIndex(candidateDist);
                        ansDist = candidateDist;
                        break;
                    }
                }

                if (!hitTestRect(carPosition))
                    segmentPercent = scaledCost(segmentPercent);

                counter2 = segmentPercent;

                long d = distanceAtPercent(currentCourse, segmentPercent);

                // Guards the divisions below against a zero distance.
                if (ansDist == 0) ansDist = 1;

                long dirX = (carPos[0] - carPosition[0]) / ansDist >> 1;
                long dirY = (carPos[1] - carPosition[1]) / ansDist >> 1;

                // In water and within reach of the target, the car snaps straight to it.
                if (isWaterPos(carPosition) && ansDist < getFrameOffsetFor(currentCourse)) {
                    carPos[0] = targetPos[0];
                    carPos[1] = targetPos[1];
                } else {
                    carPos[0] = (int) (carPosition[0] + ((d * dirX) << 1));
                    carPos[1] = (int) (carPosition[1] + ((d * dirY) << 1));
                }

                if (isUnitIdle(activeItem)) {
                    d = min(clampCost(getMinRow()), ansDist);

                    carPos[0] = (int) (carPosition[0] + ((d * dirX) << 1));
                    carPos[1] = (int) (carPosition[1] + ((d * dirY) << 1));

                    int collision = getTileAt(carPos);

                    if (collision != 2) {
                        int[] r = null;

                        if (collision == 1) {
                            r = new int[3];
                            copyVector(r, carPos);
                        }

                        // If the landing is blocked and the next candidate is closer to board 0
                        // than the first distance, that candidate is retried before any angle
                        // search.
                        if (i < checkpointCount - 1
                                && halfDistance(candidateBoards[i + 1], candidateBoards[0]) < firstDistance) {
                            i++;
                            done = false;
                            continue;
                        }

                        boolean found = false;
                        int[] p1 = new int[3];

                        for (int angle = 5; angle <= 30 && !found; angle += 5) {
                            copyVector(p1, carPos);

                            for (int dir = 1; dir >= 0; dir--) {
                                subtractFrom(carPos, carPosition);
                                rotateVector(carPos, angle);
                                addVectors(carPos, carPosition);

                                int tile = getTileAt(carPos);
                                if (tile == 2) {
                                    found = true;
                                    done = true;
                                    break;
                                }

                                if (r == null && tile == 1) {
                                    r = new int[3];
                                    copyVector(r, carPos);
                                }

                                copyVector(carPos, p1);
                                angle = -angle;
                            }
                        }

                        if (!found && r != null) {
                            copyVector(carPos, r);
                            done = true;
                        }
                    } else {
                        done = true;
                    }
                }

                selectNextRow((int) d);
            }
        }

        angularVelocity2 = 0;
        dragAccum = 0;
    }

    private static void rollWind() {
        windSpeed = 0;
        // windSpeed stays 0 while locked.
        if (isLocked())
            return;
        int lo;
        int hi;
        switch (difficulty) {
            case 0:
                lo = 0;
                hi = 3;
                break;
            case 1:
                lo = 0;
                hi = 6;
                break;
            default:
                lo = 3;
                hi = 9;
                break;
        }

        windSpeed = randomRange(lo, hi);

        int randomIndex = randomBelow(8);
        // Direction is a multiple of 45.
        windDirection = 45 * randomIndex;
    }

    private static void updateAimAngle() {
        aimAngle = 90 + windDirection - angleBetween(carPos[0] - position[0],
                carPos[1] - position[1]);

        // A single correction, so the raw angle must stay within one turn of 0..359.
        if (aimAngle < 0) aimAngle += 360;
        if (aimAngle >= 360) aimAngle -= 360;
    }

    private static void drawWindIndicator(Graphics g, int index) {
        // Drawn only while the item is idle and gameState is 0.
        if (!isUnitIdle(activeItem) || gameState != 0) return;

        int discardY = 45 - (font.getLineHeight() + font.lineSpacing);
        if (windSpeed == 0) {
            String effectText = getString(172);
            accentFont.setPalette(0);
            accentFont.drawString(g, effectText,
                    235,
                    45 - (accentFont.getLineHeight()),
                    24);
        } else {
            if (charMenu.animation != itemIcons[index])
                charMenu.setAnimation(itemIcons[index]);

            discardY -= 12;
            charMenu.setPosition(17 * 12, discardY);
            charMenu.draw(g);

            String count = new StringBuffer()
                    .append(windSpeed)
                    .append(" ")
                    .append(getString(171))
                    .toString();

            accentFont.setPalette(0);
            accentFont.drawString(g, count,
                    17 * 12,
                    45 - (accentFont.getLineHeight()),
                    17);
        }
    }

    private static int getSettledLevel() {
        return drawPhaseL - 0;
    }

    private static void startAccuracyMeter() {
        // Negative, so the meter first moves down from the 655360 it starts at.
        bounceAccel = -getMoveCost();
        meterAccel = 0;
    }

    private static void updateProgress() {
        // Half the distance plus one unit in 16.16. The result is a percent of clampCost in 16.16,
        // capped at 100 << 16 = 6553600.
        long reach = (distanceSquaredLong(carPosition, carPos) >> 1) + 65536L;
        long maxReach = clampCost(currentCourse);
        lastWave = reach >= maxReach << 16 ? 6553600 : (int) (reach * 100L / maxReach);
        int powerPercent = lastWave >> 16;
        barLevel = powerPercent + (getGridStep() >> 1);
        barRemainder = barLevel - getGridStep();
        // keep the window inside 0..100
        if (barLevel > 100) {
            barRemainder -= barLevel - 100;
            barLevel = 100;
        }
        if (barRemainder < 0) {
            barLevel += -barRemainder;
            barRemainder = 0;
        }
    }

    private static void startSwing() {
        bounceOffset = 0;
        brakeForce = 0;
        updateProgress();
        menuCursor = 1;
    }

    private static void scheduleRestart() {
        // State 9 counts drawPhaseO down from 6 and restarts the race when it reaches 0.
        menuCursor = 9;
        drawPhaseO = 6;
    }

    private static boolean isAwaitingShot() {
        // States 0..2 come before the power press is confirmed.
        if (menuCursor <= 2) {
            return true;
        }
        return false;
    }

    /**
     * Shot flow: 1 starts the meter, 2 runs the power meter, then 3 and 5 wait six ticks each. 6
     * runs the accuracy meter, 8 launches, and 9 and 10 count down.
     */
    private static void tickStateMachine() {
        if (ended) return;

        boolean actionPressed =
                (inputFlags2 & 0x4020) != 0;

        // Flag 0x8 launches at once with the ideal power and zero accuracy.
        if (inputReady && (inputFlags2 & 0x8) != 0) {
            menuCursor = 8;
            brakeForce = lastWave;
            drawPhaseL = 0;
        }

        switch (menuCursor) {
            case 0:
                return;

            case 1:
                bounceAccel = getMoveCostScaled();
                meterAccel = 0;
                menuCursor = 2;
                return;

            case 2:
                if (actionPressed) {
                    canSwipe = true;
                    fireWaiting = true;
                }

                // confirm the press one tick later
                if (fireWaiting) {
                    if (animTick2 < 1) {
                        animTick2++;
                    } else {
                        fireReleased = true;
                        animTick2 = 0;
                        fireWaiting = false;
                    }
                }

                if (canSwipe && fireReleased) {
                    canSwipe = false;
                    fireReleased = false;
                    bonusReady = false;

                    if (screenState == 4 && gameState == 0 && depth == 2) {
                        bonusReady = true;
                    }

                    brakeForce = bounceOffset;
                    // In water the accuracy meter is skipped and the shot launches with zero
                    // accuracy.
                    if (isWaterPos(position)) {
                        drawPhaseL = 0;
                        menuCursor = 8;
                    } else {
                        menuCursor = 3;
                        drawPhaseP = 0;
                    }

                    dragAccum = 0;
                    angularVelocity2 = 0;
                    return;
                }

                bounceAccel += meterAccel;
                bounceOffset += bounceAccel;

                // The power meter bounces between 0 and 6553600, that is 0..100 percent in 16.16.
                if (bounceOffset > 6553600) {
                    bounceOffset = 6553600;
                    bounceAccel = -bounceAccel;
                    bounceAccel -= meterAccel;
                    return;
                }
                if (bounceOffset <= 0) {
                    bounceOffset = 0;
                    bounceAccel = -bounceAccel;
                    return;
                }
                break;

            case 3:
                if (drawPhaseP > 5) {
                    menuCursor = 5;
                    drawPhaseP = 0;
                    startAccuracyMeter();
                    bounceOffset = 655360;
                    return;
                }
                drawPhaseP++;
                return;

            case 4:
                bounceOffset -= absolute(bounceAccel);
                if (bounceOffset <= 0) {
                    menuCursor = 5;
                    bounceOffset = 655360;
                    return;
                }
                break;

            case 5:
                if (drawPhaseP > 5) {
                    drawPhaseP = 0;
                    menuCursor = 6;
                    return;
                }
                drawPhaseP++;
                return;

            case 6:
                if (actionPressed) {
                    canSwipe = true;
                    fireWaiting = true;
                }

                if (fireWaiting) {
                    if (animTick2 < 1) {
                        animTick2++;
                    } else {
                        fireReleased = true;
                        animTick2 = 0;
                        fireWaiting = false;
                    }
                }

                if (canSwipe && fireReleased) {
                    canSwipe = false;
                    fireReleased = false;
                    bonusReady = true;
                    // Accuracy is the integer part of the meter, in -10..10.
                    drawPhaseL = bounceOffset >> 16;
                    menuCursor = 8;
                    return;
                }

                bounceAccel += meterAccel;
                bounceOffset += bounceAccel;

                // The accuracy meter bounces between -655360 and 655360 (±10 in 16.16).
                if (bounceOffset <= -655360) {
                    bounceOffset = -655360;
                    bounceAccel = -bounceAccel;
                    bounceAccel += meterAccel;
                    return;
                }
                if (bounceOffset >= 655360) {
                    bounceOffset = 655360;
                    bounceAccel = -bounceAccel;
                    bounceAccel -= meterAccel;
                    return;
                }
                break;

            case 8:
                if (levelBand(currentCourse) == 1) {
                    resetMenuOffset(8);
                } else {
                    updateFrame();
                }

                attacking = (levelBand(currentCourse) != 1);
                beginPhase(2);

                resetInput(0);

                backgroundDrawn = false;
                return;

            case 9:
                drawPhaseO--;
                if (drawPhaseO <= 0) {
                    drawPhaseO = 0;
                    startSwing();
                    return;
                }
                break;

            case 10:
                drawPhaseO--;
                if (drawPhaseO <= 0) {
                    drawPhaseO = 0;
                    resetState();
                }
                break;

            default:
                break;
        }
    }

    public static int roundCounter;

    public static int difficulty2;

    public static int dialogType;

    public static int roundDelay;

    private static void resetState() {
        beginPhase(0);
        backgroundDrawn = false;
        if (isWaterPos(position)) {
            setStandFrame();
        }
        menuCursor = -1;
    }

    private static void drawHighlight(Graphics graphics) {
        int offset = 0;
        // menuCursor 9 slides the panel down by 5 pixels per drawPhaseO step, and 10 slides it
        // back. drawPhaseO 0 to 6 gives offsets 0 to 30.
        if (menuCursor == 9) {
            offset = drawPhaseO * 5;
        } else if (menuCursor == 10) {
            offset = (6 - drawPhaseO) * 5;
        }
        drawPanel(graphics, 0, offset);
    }

    private static void drawPanel(Graphics graphics, int x, int y) {
        // Drawn only for item 0 or on screen 60.
        if (activeItem != 0 && currentScreen != 60) {
            return;
        }
        // When depth is 2 the panel is narrower: the count bar is left out and the timer bar is
        // drawn 27 pixels further left. x is restored before the header.
        boolean flag = depth != 2;
        if (flag) {
            graphics.setColor(0);
            graphics.drawRect(x + 36 - 1, y + 282 - 1, 160, 14);
        } else {
            x -= 27;
            graphics.setColor(0);
            graphics.drawRect(x + 88 - 1, y + 282 - 1, 108, 14);
        }
        drawTimerBar(graphics, x, y);
        if (flag) {
            drawCountBar(graphics, x, y);
        } else {
            x += 27;
        }
        drawHeader(graphics, x, y);
        if (screenState == 11 && currentScreen == 60) {
            if (roundDelay != 0) {
                sprites[31].drawFrame(graphics, 4, 4 + 234, y + 297, 0, 0, 0);
            }
        } else {
            idleTimer.setPosition(240, 297 + y);
            idleTimer.draw(graphics);
            idleTimer.update(frameTime);
        }
        if (canSwipe && fireWaiting) {
            sprites[31].drawFrame(graphics, 5, 240, 297, 0, 0, 0);
        }
    }

    private static void drawHeader(Graphics graphics, int x, int y) {
        sprites[31].drawFrame(graphics, 1, 0, 297 + y, 0, 0, 0);
        drawOutlinedText(graphics, font, getString(114 + currentCourse),
                x + 23, 288 + y, 3, 12, 0);
    }

    private static void drawTimerBar(Graphics graphics, int x, int y) {
        graphics.setColor(16777215);
        graphics.drawRect(x + 88, y + 282, 106, 12);
        graphics.setColor(0);
        graphics.drawRect(x + 88 + 1, y + 282 + 1, 104, 10);
        graphics.setColor(3487029);
        graphics.fillRect(x + 90, y + 284, 103, 9);
        sprites[27].drawFrame(graphics, 5, 90 + x, 278 + y, 0, 0, 0);
        sprites[27].drawFrame(graphics, 4, 141 + x, 278 + y, 0, 0, 0);
        sprites[27].drawFrame(graphics, 3, 193 + x + 0, 278 + y, 0, 0, 0);
        int i1 = 0;
        // bar values are 16.16 fixed-point percentages mapped onto the 103-pixel bar
        if (menuCursor == 0 || menuCursor == 9) {
            i1 = 90 + (lastWave >> 16) * 103 / 100 + 0;
        } else {
            int i2 = isAwaitingShot() ? bounceOffset : brakeForce;
            // For example, 50.0 in 16.16 gives 50*103/100 = 51 pixels of fill.
            int i3 = (i2 >> 16) * 103 / 100;
            // flag blinks the fill on drawPhaseP parity while menuCursor is 3.
            boolean flag = menuCursor == 3 && drawPhaseP % 2 < 1;
            if (!flag) {
                graphics.setClip(90 + x, 284 + y, i3, 9);
                drawVerticalGradient(graphics, 90 + x, 284 + y, 51, 9, -1118720, -12541912);
                drawVerticalGradient(graphics, 141 + x, 284 + y, 52, 9, -1171456, -1118720);
                // The clip is set back to the full 240x297 area, not to whatever clip was in force
                // before.
                graphics.setClip(0, 0, 240, 297);
            }
            int i4 = 90 + (lastWave >> 16) * 103 / 100 - 1;
            graphics.setColor(16777215);
            graphics.fillRect(i4 + x, 284 + y, 1, 9);
            i1 = i4 + 0;
            if ((isAwaitingShot() || menuCursor == 3) && !flag) {
                sprites[27].drawFrame(graphics, 1, 90 + i3 + x, 284 + y - 1, 0, 0, 0);
            }
            // At 100.0 (100*65536) or more, string 167 is drawn above the end of the fill.
            if (menuCursor >= 3 && i2 >= 100 * 65536 && !flag) {
                accentFont.setPalette(4);
                accentFont.drawString(graphics, getString(167), 90 + i3 + x - 12, 284 + y + 4 - 25, 6);
            }
        }
        // Tick marks fall every 103/20 = 5.15 pixels, kept in 16.16 so the fraction doesn't drift.
        // The 10th lands at 90+51.5 = 141, the midpoint marker, and every 5th is taller.
        int i5 = (90 << 16) + (103 * 65536 / 20);
        for (int i6 = 1; i6 < 20; i6++) {
            int i4 = 2;
            if (i6 == 10) {
                i4 = 4;
            } else if (i6 % 5 == 0) {
                i4 = 3;
            }
            graphics.setColor(16777215);
            graphics.fillRect((i5 >> 16) + x, 284 + y, 1, i4);
            i5 += 103 * 65536 / 20;
        }
        sprites[27].drawFrame(graphics, 0, i1 + x, 284 + y + 9, 0, 0, 0);
    }

    private static void drawCountBar(Graphics graphics, int x, int y) {
        graphics.setColor(16777215);
        graphics.drawRect(x + 36, y + 282, 52, 12);
        graphics.setColor(0);
        graphics.drawRect(x + 36 + 1, y + 282 + 1, 50, 10);
        drawVerticalGradient(graphics, 63 + x + 0, 284 + y, 24, 9, -12260354, -16776961);
        drawVerticalGradient(graphics, 38 + x, 284 + y, 25, 9, -16776961, -12260354);
        // These two strips meet at x 63, marking the centre of the 38..88 bar.
        drawVerticalGradient(graphics, 59 + x - 1, 284 + y, 4, 9, -16711936, -16776961);
        drawVerticalGradient(graphics, 63 + x - 1, 284 + y, 4, 9, -16776961, -16711936);
        if (menuCursor >= 4 && menuCursor <= 8) {
            int i2 = (menuCursor == 6 || menuCursor == 5 || menuCursor == 8) ? bounceOffset >> 16 : bounceAccel;
            // && binds tighter than ||, so only state 5 blinks on drawPhaseP parity.
            if (menuCursor == 6 || menuCursor == 4 || menuCursor == 8 || menuCursor == 5 && drawPhaseP % 2 < 1) {
                int i3 = 0;
                int i4 = 0;
                if (menuCursor == 4) {
                    i3 = (bounceOffset >> 16) * 103 / 100;
                    i4 = 89;
                } else {
                    // The marker moves 2.5 pixels per unit from the centre at 63. An i2 of 10
                    // reaches 88, the right edge, and -10 reaches 38.
                    i3 = i2 * 50 / 20;
                    i4 = 63;
                }
                sprites[27].drawFrame(graphics, 1, i4 + i3 + x, 284 + y - 1, 0, 0, 0);
            }
        }
    }

    /**
     * Brings the panel back on a course change. While sliding out or hidden, it restarts sliding
     * in from 6. While held, the remaining hold becomes 6. While sliding in, nothing changes.
     */
    private static void updateHold() {
        if (difficulty2 >= 2) {
            comboCount = 6;
            difficulty2 = 0;
        } else if (difficulty2 == 1) {
            comboCount = 6;
        }
    }

    /**
     * Returns early when already sliding out, so repeated calls don't restart the slide.
     */
    private static void setHold() {
        if (difficulty2 == 2) {
            return;
        }
        comboCount = 6;
        difficulty2 = 2;
    }

    /**
     * difficulty2 drives this panel: 0 slides it in, 1 holds it, 2 slides it out and 3 hides it.
     * Each comboCount step is 20 pixels, so counting 6 to 0 spans 120 pixels.
     */
    private static void drawStatus(Graphics graphics) {
        if (difficulty2 == 3) {
            return;
        }
        int level = currentCourse;
        int yOff = 0;
        if (difficulty2 == 2) {
            yOff = 0 + (6 - comboCount) * 20;
        } else if (difficulty2 == 0) {
            yOff = 0 + comboCount * 20;
        }
        int icon = 27;
        // Courses 0-2 use frame 25, courses 3-8 use frame 24, and any other course uses frame 27.
        if (level >= 0 && level <= 2) {
            icon = 25;
        } else if (level >= 3 && level <= 8) {
            icon = 24;
        }
        sprites[19].drawFrame(graphics, icon, yOff + 238, 297, 0, 0, 0);
        int panelW = 50;
        drawPanel(graphics, 188 + yOff, 207, panelW, 27, -1);
        drawOutlinedText(graphics, font, getString(114 + level), yOff + 213, 211, 17,
                0 | 8 | 4, 0 | 1);
        accentFont.setPalette(2);
        accentFont.drawString(graphics, new StringBuffer().append("").append(formatValueUnit(clampCost(level))).toString(), 213 + yOff, 230, 0 | 32 | 1);
    }

    /**
     * Called once per tick. State 0 lasts 7 ticks (6 down to -1) and state 1 lasts 16. State 3
     * parks comboCount at Integer.MAX_VALUE and ticking stops.
     */
    private static void tickPhase() {
        if (difficulty2 == 3) {
            return;
        }
        comboCount--;
        if (comboCount < 0) {
            if (difficulty2 == 0) {
                comboCount = 15;
                difficulty2 = 1;
            } else if (difficulty2 == 1) {
                setHold();
            } else if (difficulty2 == 2) {
                comboCount = Integer.MAX_VALUE;
                difficulty2 = 3;
            }
        }
    }

    private static void initRound(int mode) {
        modeIndex = mode;
        phase = 0;
        clearFlags();
        // clearProgress runs only on the first call after isLoading is set.
        if (isLoading) {
            isLoading = false;
            clearProgress();
        }
    }

    private static void updateHolePlay() {
        if (isDialogActive() && dialogType == 5) {
            if ((inputFlags2 & 0x4020) != 0) {
                dismissDialog();
            }
        }
        // Holding 130 jumps straight to phase 4, except while phase is 5. With 2 also held, the
        // remaining slots from focusIndex are filled first.
        if (inputReady && phase != 5) {
            if (!isLocked() && isHeld(130)) {
                if (isHeld(2)) {
                    for (int i2 = focusIndex; i2 < getMaxSlots() - 1; i2++) {
                        setSlot(i2, slotValue(i2), true);
                    }
                    focusIndex = getMaxSlots() - 1;
                    paused2 = true;
                }
                phase = 4;
                clearSoundQueue();
                for (int i = 0; i < 2; i++) {
                    // Sets the top four bits of both items' cameraHistory. bitmapBuffer[0] takes
                    // the level limit only when levelIndex is 4, and bitmapBuffer[1] is always 1.
                    cameraHistory[i] |= 0xf0000000;
                    bitmapBuffer[i] = (byte) ((i == 0) ? ((levelIndex == 4) ? getLevelLimit(selectedLevel, cursorPos) : 0) : 1);
                }
                backgroundDrawn = false;
            }
        }
        int i2 = 0;
        switch (phase) {
            case 0:
                copyVector(carPosition, pathX2);
                copyVector(position, carPosition);
                attempts = 0;
                killCount = 0;
                costLimit = halfDistance(carPosition, targetPos);
                for (int i3 = 0; i3 < 2; i3++) {
                    bitmapBuffer[i3] = 0;
                    saveState(i3);
                }
                phase = 1;
                resetInput(1);
                // Only in trial mode does phase 0 fall through into phase 1 within the same call.
                // Otherwise phase 1 starts on the next call.
                if (!isTrial()) {
                    break;
                }
            case 1:
                // hasExit makes this setup run once per entry into phase 1. clearFlags resets it
                // before phase 1 is re-entered.
                if (!hasExit) {
                    hasExit = true;
                    copyVector(carPosition, position);
                    if (loaded) {
                        checkArrival();
                        // The turn moves on unless killCount is exactly 1 and that attempt either
                        // left the car farther than costLimit or started the automatic approach.
                        // In that case the same item plays again.
                        if (killCount != 1 || (halfDistance(position, targetPos) <= costLimit
                                && !autoPilot)) {
                            killCount = 0;
                            costLimit = halfDistance(position, targetPos);
                            // Skips every item whose flag is set. At least one must be clear, or
                            // this loop never ends.
                            do {
                                advanceIndex();
                            } while (hasFlag(activeItem));
                            checkArrival();
                            canAdvance = !hasSave;
                            activateLayer();
                        }
                        loaded = false;
                    }
                    if (isUnitIdle(activeItem)) {
                        resetInput(0);
                    }
                    chooseNextTarget();
                    beginPhase(0);
                    drawPhaseL = 0;
                    cameraX = 0;
                    roundCounter = 0;
                    startLevel(-1);
                    startRound2();
                    String message = null;
                    if (autoPilot) {
                        int strIndex = 154;
                        setScreen(menuSprite, 0);
                        layoutTextWrapped(getString(strIndex), 120, 148, 3, 7, 105, 25);
                    } else if (isWaterPos(carPosition)) {
                        int strIndex = 155;
                        // l2 relates attempts to the current cell. The values -3, -2 and -1 pick
                        // strings 157, 156 and 155, and only -1 also queues sound 2 outside demo
                        // mode. Any other value shows no message.
                        int l2 = attempts + 1 - getCurrentCell(currentLevel);
                        switch (l2) {
                            case -3:
                                strIndex = 157;
                                message = getString(strIndex);
                                break;
                            case -2:
                                strIndex = 156;
                                message = getString(strIndex);
                                break;
                            case -1:
                                strIndex = 155;
                                message = getString(strIndex);
                                if (!isDemo()) {
                                    queueSound(2);
                                    break;
                                }
                                break;
                        }
                    }
                    if (isTrial()) {
                        message = null;
                    }
                    if (message != null) {
                        setScreen(menuSprite, 0);
                        layoutTextWrapped(message, 120, 148, 3, 7, 105, 15);
                        break;
                    }
                } else {
                    if (autoPilot) {
                        i2 = 30;
                        beginPhase(i2);
                    } else if (isUnitActive(activeItem) && !isBlocked) {
                        isBlocked = true;
                        beginRound(cameraHistory[activeItem] - 1);
                        i2 = 14;
                        beginPhase(i2);
                    }
                    // Stays in phase 1, one call at a time, until gameState reaches 5.
                    if (gameState == 5) {
                        phase++;
                        if (isUnitIdle(activeItem)) {
                            attempts++;
                            killCount++;
                        }
                        clearFlags();
                        break;
                    }
                }
                break;
            case 2:
                if (gameState == 19) {
                    phase = 3;
                    resetInput(0);
                    break;
                }
                break;
            case 3:
                resetInput(0);
                dismissDialog();
                if (isUnitIdle(activeItem)) {
                    checkNewRecord();
                }
                // && binds tighter than ||, so resultCode 1 adds the two-attempt penalty even when
                // the item is not idle.
                if (isUnitIdle(activeItem) && resultCode == 2 || resultCode == 1) {
                    attempts += 2;
                    killCount = 2;
                }
                clearFlags();
                // Keeps phase 254 if a delay was scheduled during this step, rather than
                // overwriting it.
                if (phase != 254) {
                    phase = 4;
                }
                resetInput(0);
                break;
            case 4:
                if (isDemo()) {
                    phase = 1;
                    return;
                }
                // For example, with getCurrentCell at 4 the item counts as finished once attempts
                // reaches 12.
                if (isUnitIdle(activeItem) && !hasFlag(activeItem) && attempts >= getCurrentCell(currentLevel) + 9 - 1) {
                    if (activeItem == 0 && !hasFlag(0) && maskOf(0) != 10) {
                        bitmapBuffer[activeItem] = 9;
                    }
                    cameraHistory[activeItem] |= 0xf0000000;
                }
                if (isUnitIdle(activeItem) && hasFlag(activeItem)) {
                    // Runs once, for index 1 only.
                    for (int i3 = 1; i3 < 2; i3++) {
                        if (!hasFlag(1)) {
                            recordMove(1);
                        }
                    }
                }
                if (isUnitIdle(activeItem) && bitmapBuffer[activeItem] == 9) {
                    if (isWaterPos(carPosition)) {
                        resetMenuOffset(11);
                    }
                    beginPhase(56);
                    // -1 matches no case, so this method does nothing further until phase is
                    // changed.
                    phase = -1;
                } else {
                    phase = 5;
                }
                break;
            case 5:
                // Waits until pageY is 4.
                if (pageY != 4) {
                    break;
                }
                boolean anyOpen = false;
                for (int i3 = 0; i3 < 2; i3++) {
                    if (maskOf(i3) != 10 && !hasFlag(i3)) {
                        anyOpen = true;
                    }
                }
                if (anyOpen) {
                    saveState(activeItem);
                    startFade();
                }
                // With no item still open, the turn ends. Otherwise loaded makes the next phase 1
                // re-check arrival, but only when resultCode is neither 1 nor 2 and
                // getSettledLevel is within -4..4.
                if (anyOpen == false) {
                    actionTimer = -1;
                    resetInput(5);
                    runTurnUpdate();
                } else {
                    if (resultCode != 2 && resultCode != 1 && getSettledLevel() >= -4 && getSettledLevel() <= 4) {
                        loaded = true;
                    }
                    clearFlags();
                    phase = 1;
                    if (isUnitIdle(activeItem)) {
                        resetInput(0);
                    }
                }
                break;
            case 6:
                phase = 1;
                resetInput(0);
                break;
            // waiting phase set by scheduleDelay
            case 254:
                pollDelay();
                break;
            // waiting phase set by waitTicks
            case 255:
                tickDelay();
                break;
            default:
                break;
        }
    }

    /**
     * Scans from lastSlot down to firstSlot and selects the first unlocked course whose
     * getFrameSequence is at least minCost. If none qualifies, the lowest row is selected and
     * false is returned.
     */
    private static boolean findTarget(int minCost) {
        for (int slot = lastSlot(); slot >= getMinRow(); slot--) {
            if (!isSlotDisabled(slot)) {
                int i1;
                if ((i1 = getFrameSequence(slot)) >= minCost) {
                    setLevel2(slot);
                    return true;
                }
            }
        }
        setLevel2(getMinRow());
        return false;
    }

    private static void startMove() {
        autoPilot = true;
        countdown = 0;
        actionTimer = 4;
    }

    private static void updateMove() {
        actionTimer--;
        if ((inputFlags2 & 0x4020) != 0) {
            // startMove sets actionTimer to 4, so fire cannot skip the move during its first three
            // frames.
            if (actionTimer <= 0) {
                finish();
                // A skip before step 2 still counts the attempt that step 1 would have added.
                if (countdown < 2) {
                    attempts++;
                    killCount++;
                }
                // Jumps straight to the finishing step. Case 7 returns before countdown would be
                // reassigned.
                countdown = 7;
            }
        }
        int next = countdown + 1;
        switch (countdown) {
            // Steps 0 and 1 return without advancing, so each waits across frames until its
            // condition holds.
            case 0:
                if (isFinished()) {
                    resetMenuOffset(8);
                } else {
                    return;
                }
                break;
            case 1:
                if (isRowFlagged()) {
                    requestMusic(15);
                    attempts++;
                    killCount++;
                } else {
                    return;
                }
                break;
            case 2:
                int stepX = 0;
                int stepY = 0;
                if (actors[0].isDone()) {
                    resetMenuOffset(9);
                }
                // Both offsets are shifted down 8 bits first so that dx*dx + dy*dy stays inside a
                // long. Each offset is then below 2^24, so the sum stays below 2^49.
                long dx = (long) (targetPos[0] - carPosition[0]) >> 8;
                long dy = (long) (targetPos[1] - carPosition[1]) >> 8;
                long dist = approxSqrt(dx * dx + dy * dy);
                // Guards the division below when the car already sits on the target.
                if (dist == 0) {
                    dist = 1;
                }
                // unit direction scaled by 256
                long scale = 16777216L / dist;
                // dx*scale>>8 works out to dx/dist*65536, so stepX and stepY together form a unit
                // vector in 16.16 fixed point.
                stepY = (int) (dy * scale >> 8);
                stepX = (int) (dx * scale >> 8);
                // 36864 is 192 squared. Once distanceSquared falls to that, the car snaps onto the
                // target instead of stepping past it.
                if (distanceSquared(targetPos, position) > 36864L) {
                    // stepX and stepY are at most 65536. Multiplying by 16384 gives at most 2^30,
                    // which still fits an int, and the shift turns that into at most 16384
                    // position units per frame along the line to the target.
                    position[0] += stepX * 8192 * 2 >> 16;
                    position[1] += stepY * 8192 * 2 >> 16;
                    return;
                }
                copyVector(position, targetPos);
                next = 3;
                break;
            case 7:
                // frameIndex must be at least 1 here.
                copyVector(pathPoints[frameIndex - 1], targetPos);
                resultCode = 3;
                bestCost = 0;
                arrowX = frameIndex;
                requestMusic(7);
                beginPhase(5);
                updateTick();
                cameraHistory[activeItem] |= 0xf0000000;
                phase = 2;
                saveState(activeItem);
                setIdleFrame();
                return;
        }
        countdown = next;
    }

    /**
     * autoPilot is cleared first, so it is true only when this call starts the move. Within 52000
     * of the target, an active item without a save snaps there and counts an attempt. Otherwise
     * the car drives in via startMove.
     */
    private static void checkArrival() {
        autoPilot = false;
        long dist;
        if (!hasFlag(activeItem) && (dist = halfDistanceLong(position, targetPos)) <= 52000) {
            if (isUnitActive(activeItem) && !hasSave) {
                copyVector(position, targetPos);
                cameraHistory[activeItem] |= 0xf0000000;
                attempts++;
            } else {
                startMove();
            }
        }
    }

    /**
     * startTime holds the wait length and bestTime the frame it began. Phase 254 runs pollDelay
     * until frameCount has moved past it, then switches to next.
     */
    private static void scheduleDelay(int delay, int next) {
        resetInput(3);
        bestTime = frameCount;
        startTime = delay;
        actionCount = next;
        phase = 254;
        ended = true;
    }

    /**
     * startTime 0 means no wait is armed. With once true, the first call arms it (next of -1 means
     * phase+1), and later calls only check expiry. Expiry resets startTime to 0 so the next wait
     * can be armed.
     */
    private static void waitTicks(int ticks, int next, boolean once) {
        if (once && startTime == 0) {
            startTime = ticks;
            bestTime = frameCount;
            actionCount = next != -1 ? next : phase + 1;
            phase = 255;
        } else if (frameCount - bestTime > startTime) {
            if (isUnitIdle(activeItem)) {
                resetInput(0);
            }
            clearFlags();
            phase = actionCount;
            startTime = 0;
        }
    }

    private static void pollDelay() {
        // Fire zeroes the length, so the wait ends as soon as frameCount moves past bestTime.
        if ((inputFlags2 & 0x4020) != 0) {
            startTime = 0;
            resetInput(2);
        }
        // Keys are swallowed every frame of the wait, so nothing else reacts to them.
        consumeKeys(0);
        if (frameCount - bestTime > startTime) {
            phase = actionCount;
            startTime = 0;
            ended = false;
        }
    }

    private static void tickDelay() {
        waitTicks(0, -1, false);
        // Any input or exit request cuts the wait short, taking effect at the next check.
        if (inputFlags2 != 0 || exitRequested) {
            startTime = 0;
        }
    }

    private static void clearFlags() {
        isBlocked = false;
        hasExit = false;
    }

    /**
     * If keys are down but none is in mask, all input is dropped and true is returned. Otherwise
     * only the masked bits survive. A mask of 0 therefore clears any input.
     */
    private static boolean consumeKeys(int mask) {
        if ((inputFlags & mask) == 0 && inputFlags != 0) {
            inputFlags = 0;
            inputFlags2 = 0;
            return true;
        }
        inputFlags &= mask;
        inputFlags2 &= mask;
        return false;
    }

    private static boolean isPutter(int level) {
        if (level >= 9) {
            return true;
        }
        return false;
    }

    /**
     * Wraps from 10 back to firstSlot. At least one course must be unlocked, or the loop never
     * ends.
     */
    private static void selectNext() {
        int idx = currentCourse;
        do {
            idx = idx + 1;
            if (idx > 10) {
                idx = getMinRow();
            }
        } while (isSlotDisabled(idx));
        setLevel2(idx);
        aimAtClubRange();
        updateHold();
    }

    /**
     * Wraps from firstSlot up to 10. At least one course must be unlocked, or the loop never ends.
     */
    private static void selectPrev() {
        int idx = currentCourse;
        do {
            idx = idx - 1;
            if (idx < getMinRow()) {
                idx = 10;
            }
        } while (isSlotDisabled(idx));
        setLevel2(idx);
        aimAtClubRange();
        updateHold();
    }

    public static int currentScore = 0;

    public static int previousScore = 0;

    public static int animationFrame;

    public static byte[] loadedFontIndexes;

    public static byte[][] levelDataArr = new byte[7][];

    public static String userName;

    public static int resultVal;

    public static int resultLevel;

    public static int nitroTime;

    public static int bestPoints;

    public static int slideDelay;

    public static int branchCount;

    public static int maxOffsetX;

    public static int offsetX;

    public static int confirmButton;

    public static int endTick;

    public static boolean flagBlink;

    // Draws a line whose colour fades from startColor to endColor, alpha-blended over the background image.
    private static void drawGradientLine(Graphics graphics, int x1, int y1, int x2, int y2, int startColor, int endColor) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        if (dx == 0 && dy == 0) {
            return;
        }
        int xd = 1;
        int yd = 1;
        if (dx < 0) {
            xd = -1;
            dx = -dx;
        }
        if (dy < 0) {
            yd = -1;
            dy = -dy;
        }
        // channels kept with 14 fractional bits: alpha, red, green, blue
        int startA = (startColor >> 24 & 0xff) << 14;
        int startR = (startColor >> 16 & 0xff) << 14;
        int startG = (startColor >> 8 & 0xff) << 14;
        int startB = (startColor & 0xff) << 14;
        int endA = (endColor >> 24 & 0xff) << 14;
        int endR = (endColor >> 16 & 0xff) << 14;
        int endG = (endColor >> 8 & 0xff) << 14;
        int endB = (endColor & 0xff) << 14;
        if (dy < dx) {
            int mx = x1;
            int my = y1;
            int error = 0;
            int dx2 = dx << 1;
            int dy2 = dy << 1;
            int na = startA;
            int nr = startR;
            int ng = startG;
            int nb = startB;
            // The loop always runs because dx > dy >= 0 here, and the early return above keeps
            // both from being zero, so this division never sees zero. m is 1/dx in 16.16, so each
            // step moves a channel by about (end - start) / dx; fading alpha from 0 to 255 over dx
            // = 100 gives a step of 41756, about 2.55 levels per pixel.
            int m = 65536 / dx;
            int stepA = (int) ((long) (endA - startA) * m >> 16);
            int stepR = (int) ((long) (endR - startR) * m >> 16);
            int stepG = (int) ((long) (endG - startG) * m >> 16);
            int stepB = (int) ((long) (endB - startB) * m >> 16);
            // The loop stops when mx reaches x2, so the end pixel itself is never drawn.
            while (mx != x2) {
                if (mx >= 0 && my >= 0 && mx < 264 && my < 330) {
                    // Blending reads from backgroundImage, not from what has already been drawn,
                    // so overlapping lines do not build up. rowBuffer must hold at least one int.
                    backgroundImage.getRGB(rowBuffer, 0, 1, mx, my, 1, 1);
                    int oR = (rowBuffer[0] & 0xff0000) >> 16;
                    int oG = (rowBuffer[0] & 0xff00) >> 8;
                    int oB = rowBuffer[0] & 0xff;
                    int alpha = na >> 14;
                    // Weights alpha and 256 - alpha add up to 256, so taking the high byte of each
                    // sum (& 0xff00, then the final >> 8) divides the blend by 256.
                    int inverse = 256 - alpha;
                    setDrawColor(graphics,
                            ((oR * inverse + (nr >> 14 & 0xff) * alpha & 0xff00) << 16
                            | (oG * inverse + (ng >> 14 & 0xff) * alpha & 0xff00) << 8
                            | oB * inverse + (nb >> 14 & 0xff) * alpha & 0xff00) >> 8);
                    graphics.drawLine(mx, my, mx, my);
                }
                mx += xd;
                // Midpoint step: the minor axis advances once the doubled error passes the major
                // length, then drops back by twice that length.
                if ((error += dy2) > dx) {
                    my += yd;
                    error -= dx2;
                }
                na += stepA;
                nr += stepR;
                ng += stepG;
                nb += stepB;
            }
        } else {
            int mx = x1;
            int my = y1;
            int error = 0;
            int dy2 = dy << 1;
            int dx2 = dx << 1;
            int na = startA;
            int nr = startR;
            int ng = startG;
            int nb = startB;
            // dy > 0 here because dy >= dx and the two are never both zero.
            int m = 65536 / dy;
            int stepA = (int) ((long) (endA - startA) * m >> 16);
            int stepR = (int) ((long) (endR - startR) * m >> 16);
            int stepG = (int) ((long) (endG - startG) * m >> 16);
            int stepB = (int) ((long) (endB - startB) * m >> 16);
            while (my != y2) {
                if (mx >= 0 && my >= 0 && mx < 264 && my < 330) {
                    backgroundImage.getRGB(rowBuffer, 0, 1, mx, my, 1, 1);
                    int oR = (rowBuffer[0] & 0xff0000) >> 16;
                    int oG = (rowBuffer[0] & 0xff00) >> 8;
                    int oB = rowBuffer[0] & 0xff;
                    int alpha = na >> 14;
                    int inverse = 256 - alpha;
                    setDrawColor(graphics,
                            ((oR * inverse + (nr >> 14 & 0xff) * alpha & 0xff00) << 16
                            | (oG * inverse + (ng >> 14 & 0xff) * alpha & 0xff00) << 8
                            | oB * inverse + (nb >> 14 & 0xff) * alpha & 0xff00) >> 8);
                    graphics.drawLine(mx, my, mx, my);
                }
                my += yd;
                if ((error += dx2) > dy) {
                    mx += xd;
                    error -= dy2;
                }
                na += stepA;
                nr += stepR;
                ng += stepG;
                nb += stepB;
            }
        }
    }

    // MicroEmulator's Graphics.drawRGB writes the pixels straight into the image, with no clip,
    // translation or alpha blending, and throws past the image edge; an RGB image drawn with
    // drawImage gets all three.
    private static void drawRGB(Graphics g, int[] rgb, int offset, int scan, int x, int y, int w, int h,
            boolean alpha) {
        int[] pixels = rgb;
        if (offset != 0 || scan != w || rgb.length != w * h) {
            pixels = new int[w * h];
            for (int row = 0; row < h; row++) {
                System.arraycopy(rgb, offset + row * scan, pixels, row * w, w);
            }
        }
        g.drawImage(Image.createRGBImage(pixels, w, h, alpha), x, y, 20);
    }

    private static void fillTiles(Graphics graphics2, int x, int y, int m, int n, int half, int color) {
        // Tile counts round up, so the filled area can overshoot the requested size by up to 59
        // pixels right and below.
        int a = (m % 60 == 0) ? (m / 60) : (1 + m / 60);
        int b = (n % 60 == 0) ? (n / 60) : (1 + n / 60);
        // Sprite.pixelBuffer must hold at least 3600 ints, one 60x60 tile.
        int[] buffer = Sprite.pixelBuffer;
        // color becomes the alpha byte, and a negative value is raised to 0. half supplies only
        // its low 24 RGB bits.
        if (color < 0) {
            color = 0;
        }
        for (int i = 0; i < 3600; i++) {
            buffer[i] = (color << 24) | (half & 0xffffff);
        }
        for (int i = 0; i < a; i++) {
            for (int k = 0; k < b; k++) {
                drawRGB(graphics2, buffer, 0, 60, x + i * 60, y + k * 60, 60, 60, true);
            }
        }
    }

    private static void drawVerticalGradient(Graphics graphics2, int x, int y, int m, int n, int half, int color) {
        // fillBuffer is shared by both gradient methods and only ever grows.
        if (fillBuffer == null || fillBuffer.length < m * n) {
            fillBuffer = new int[m * n];
        }
        int a = half >> 24 & 0xff;
        int r = half >> 16 & 0xff;
        int g = half >> 8 & 0xff;
        int b = half & 0xff;
        half = color >> 24 & 0xff;
        int rA = color >> 16 & 0xff;
        int gA = color >> 8 & 0xff;
        int bA = color & 0xff;
        for (int i = 0; i < m; i++) {
            // t runs from 0 up to just under 256 across the m columns. Column 0 takes `color`
            // fully and later columns move toward `half`; with m = 4, t is 0, 64, 128 and 192.
            // Each column is one colour, so the colour changes along x.
            int t = (i << 8) / m;
            int c = (a * t + half * (255 - t) >> 8 << 24) + (r * t + rA * (255 - t) >> 8 << 16) + (g * t + gA * (255 - t) >> 8 << 8) + (b * t + bA * (255 - t) >> 8);
            for (int k = 0; k < n; k++) {
                fillBuffer[i + k * m] = c;
            }
        }
        drawRGB(graphics2, fillBuffer, 0, m, x, y, m, n, true);
    }

    private static void drawHorizontalGradient(Graphics graphics2, int x, int y, int m, int n, int half, int color) {
        if (fillBuffer == null || fillBuffer.length < m * n) {
            fillBuffer = new int[m * n];
        }
        int a = half >> 24 & 0xff;
        int r = half >> 16 & 0xff;
        int g = half >> 8 & 0xff;
        int b = half & 0xff;
        half = color >> 24 & 0xff;
        int rA = color >> 16 & 0xff;
        int gA = color >> 8 & 0xff;
        int bA = color & 0xff;
        for (int i = 0; i < n; i++) {
            // t runs across the n rows, and each row is one colour, so the colour changes along y.
            int t = (i << 8) / n;
            int c = (a * t + half * (255 - t) >> 8 << 24) + (r * t + rA * (255 - t) >> 8 << 16) + (g * t + gA * (255 - t) >> 8 << 8) + (b * t + bA * (255 - t) >> 8);
            int p = i * m;
            for (int k = 0; k < m; k++) {
                fillBuffer[p + k] = c;
            }
        }
        drawRGB(graphics2, fillBuffer, 0, m, x, y, m, n, true);
    }

    private static int distance(int[] p, int[] q) {
        long dx = p[0] - q[0];
        long dy = p[1] - q[1];
        // The squares are taken in long so that 16.16 coordinates cannot overflow. The result is
        // halved.
        return (int)(sqrtLong(dx * dx + dy * dy) >> 1);
    }

    private static void clampScroll() {
        boolean flag = false;
        // carPos is held within [0, size - 65536]. That is one whole 16.16 unit inside the far
        // edge, so the fromFixed of the position stays below the map size.
        if (carPos[0] < 0) {
            carPos[0] = 0;
            flag = true;
        }
        if (carPos[1] < 0) {
            carPos[1] = 0;
            flag = true;
        }
        if (carPos[0] >= mapWidth) {
            carPos[0] = mapWidth - 65536;
            flag = true;
        }
        if (carPos[1] >= mapHeight) {
            carPos[1] = mapHeight - 65536;
            flag = true;
        }
        // Any clamp stops rotation and drag so input does not keep pushing against the edge.
        if (flag) {
            angularVelocity2 = 0;
            dragAccum = 0;
            distanceValue = distance(position, carPos);
        }
    }

    // Whether the rectangle overlaps the map panel at its open position.
    private static boolean hitsRegion(int x, int y, int w, int h) {
        // The panel spans x from 238 - baseY to 238 and y from 85 to 85 + baseHeight. The tests
        // are strict, so a rectangle that only touches an edge does not count.
        return 238 - baseY < x + w && 238 > x && 85 < y + h && 85 + baseHeight > y;
    }

    private static void updateMotion() {
        slideDelay--;
        // The panel's goal is re-evaluated only when dirty bit 2 is set and the countdown has run
        // out. Covered content sends it out (state 3); otherwise it slides in (state 1). States: 0
        // hidden, 1 sliding in, 2 open, 3 sliding out.
        if ((dirtyFlags & 2) != 0 && slideDelay <= 0) {
            int rx = offsetX - 5;
            int ry = dialogTicks - 22;
            // The cursor box is tested only while dirty bit 1 is set.
            boolean hit = (dirtyFlags & 1) != 0 && hitsRegion(rx, ry, 10, 44);
            if (depth == 1) {
                int oX = toScreenX(high16(camPos[0])) - 0;
                int oY = toScreenY(high16(camPos[1])) - 0;
                if (gameState != 48) {
                    int tx = worldToScreenX(carPos[0]) - oX;
                    int ty = worldToScreenY(carPos[1]) - oY;
                    if (!hit) {
                        hit = hitsRegion(tx - 10, ty - 6, 20, 12);
                    }
                }
                for (int i = 0; i < 2; i++) {
                    if (hit) {
                        break;
                    }
                    if (activeItem == i || maskOf(i) == 10 || hasFlag(i)) {
                        continue;
                    }
                    hit = hitsRegion(worldToScreenX(hitBuffer[i]) - oX - 3, worldToScreenY(bounds[i]) - oY - 3, 6, 6);
                }
                if (!hit) {
                    hit = hitsRegion(worldToScreenX(carPosition[0]) - oX - 3, worldToScreenY(carPosition[1]) - oY - 3, 6, 6);
                }
            }
            // The countdown is rearmed to 6 and bit 2 cleared, so the next check waits for a new
            // request.
            branchLimit = hit ? 3 : 1;
            slideDelay = 6;
            dirtyFlags &= -3;
        }
        switch (branchLimit) {
            case 1:
                branchCount -= quarterExtraHeight();
                if (branchCount < 238) {
                    branchCount = 238;
                    branchLimit = 2;
                    slideDelay = 6;
                    // Returning here skips nothing now, but it marks the moment the panel becomes
                    // fully open.
                    return;
                }
                break;
            case 3:
                branchCount += quarterExtraHeight();
                if (branchCount > paddedWidth()) {
                    branchCount = paddedWidth();
                    branchLimit = 0;
                }
                break;
            default:
                break;
        }
    }

    private static void resetMotion() {
        branchLimit = 0;
        branchCount = paddedWidth();
        dirtyFlags &= -3;
    }

    private static void drawPoints(Graphics graphics2, int x, int y) {
        // Nothing is drawn once the panel's left edge is at or past x = 240.
        if (x - baseY >= 240) {
            return;
        }
        overlayLayer.drawFrame(graphics2, 0, x - baseY, y, 0, 0, 0);
        if (gameState != 48) {
            int fx0 = divFixed(maxSteps, carPosition[0]);
            int fy0 = divFixed(maxSteps, carPosition[1]);
            int fx1 = divFixed(maxSteps, carPos[0]);
            int fy1 = divFixed(maxSteps, carPos[1]);
            int x0 = x + high16(fx0) + bgOffset - baseY;
            int y0 = y + high16(fy0) + blinkTimer;
            int x1 = x + high16(fx1) + bgOffset - baseY;
            int y1 = y + high16(fy1) + blinkTimer;
            int cell = getTileAt(carPos);
            boolean flag = cell == 4 || isFlagSet2(cell) || flagE;
            if (flag) {
                setDrawColor(graphics2, 0xff0000);
                graphics2.drawLine(x1 - 2, y1 - 2, x1 + 2, y1 + 2);
                graphics2.drawLine(x1 - 2, y1 + 2, x1 + 2, y1 - 2);
            } else {
                setDrawColor(graphics2, 0xffffff);
                graphics2.drawRect(x1 - 2, y1 - 2, 4, 4);
            }
            setDrawColor(graphics2, flag ? 0xff0000 : 5866);
            graphics2.drawLine(x0, y0, x1, y1);
            if (flag) {
                accentFont.setPalette(1);
            } else {
                accentFont.setPalette(0);
            }
            // The distance label appears only while the panel is fully open. Near the right edge
            // it is anchored at 238 so it stays inside the panel.
            if (branchLimit == 2) {
                String txt = formatValueUnit(distanceValue >> 16);
                accentFont.measureText(txt);
                if (x1 < 238 - Sprite.textWidth / 2) {
                    accentFont.drawString(graphics2, txt, x1, y1 + 6, 17);
                } else {
                    accentFont.drawString(graphics2, txt, 238, y1 + 6, 24);
                }
            }
        } else {
            int fx0 = divFixed(maxSteps, exitPath[0]);
            int fy0 = divFixed(maxSteps, exitPath[1]);
            int x0 = x + high16(fx0) + bgOffset - baseY;
            int y0 = y + high16(fy0) + blinkTimer;
            setDrawColor(graphics2, 0xffffff);
            graphics2.drawRect(x0 - cursorRadiusX, y0 - cursorRadiusY, 2 * cursorRadiusX, 2 * cursorRadiusY);
        }
        if (depth == 1) {
            accentFont.setPalette(0);
            String txt = formatValueUnit(halfDistance(targetPos, position));
            if (x > 240) {
                accentFont.drawString(graphics2, txt, x - baseY / 2 + 5, y - 6, 33);
            } else {
                accentFont.drawString(graphics2, txt, 235, y - 6, 40);
            }
        }
    }

    private static void initLevel() {
        loadResources("/mnmp");
        overlayLayer = new Sprite();
        // selectedLevel indexes cellKinds, so it must be 0 to 2.
        overlayLayer.load(getResource(paletteIndex[cellKinds[selectedLevel]] + currentLevel), 0);
        overlayLayer.cacheModule(0, 0, -1, -1);
        overlayLayer.finishCache();
        releaseResources();
        // Panel metrics are read only after finishCache(). maxSteps must be set before bgOffset and
        // blinkTimer, which scale path points by it.
        baseY = overlayLayer.getFrameWidth(0);
        baseHeight = overlayLayer.getFrameHeight(0);
        maxOffsetX = absolute(pathX2[1] - targetPos[1]);
        bufferJ = absolute(overlayLayer.getCell(0, 0) - overlayLayer.getCell(0, 1));
        maxSteps = divFixed(bufferJ << 16, maxOffsetX);
        bgOffset = absolute(overlayLayer.getColumnValue(0, 0)) - high16(divFixed(maxSteps, pathX2[0]));
        blinkTimer = absolute(overlayLayer.getCell(0, 0)) - high16(divFixed(maxSteps, pathX2[1]));
        cursorRadiusX = high16(toScreenX(divFixed(maxSteps, toLogicalX(120) << 16 >> 1)));
        cursorRadiusY = high16(toScreenX(divFixed(maxSteps, toLogicalX(148) << 16 >> 1)));
        // Comes last so every new level starts with the panel hidden.
        resetMotion();
    }

    private static void buildTerrain() {
        int total = columnStride * bufferP;
        // Heights are flipped (h becomes 255 - h) before computeNormals reads them, so this loop
        // must stay first. Calling it twice restores the old values.
        for (int z = 0; z < bufferP; z++) {
            for (int x = 0; x < columnStride; x++) {
                int idx = x + z * columnStride;
                gridTiles[idx] = (short)(255 - gridTiles[idx]);
            }
        }
        flagBlocks = new int[3 * total];
        computeNormals();
        int size = 20 * 20;
        gridScreenX = new int[size];
        gridScreenY = new int[size];
        gridVisible = new int[size];
        columnEnds = new int[size];
        animPhase = 0;
        int count = 0;
        // enemyFlags must have room for every cellTable row whose column 4 has bit 4 set.
        for (int i = 0; i < bestRecord; i++) {
            if ((cellTable[i][4] & 4) != 0) {
                enemyFlags[count++] = i;
            }
        }
        activeCount = count;
        endTick = activeCount;
    }

    private static void computeNormals() {
        // These are shared static vectors; computing normals overwrites whatever velocity, angles
        // and cameraDir held before.
        int[] up = velocity;
        int[] t = angles;
        int[] p = cameraDir;
        // Starts at 1 because each point reads the row above and the column to the left. Each
        // normal is stored at the top-left corner cell (idx - 1 - columnStride), so the last row
        // and column of flagBlocks stay zero.
        for (int z = 1; z < bufferP; z++) {
            for (int x = 1; x < columnStride; x++) {
                int idx = x + z * columnStride;
                // The low 4 bits of each height are dropped before scaling by 2048.
                int i_xz = (gridTiles[idx - 1 - columnStride] >> 4) << 11;
                int i_x = (gridTiles[idx - columnStride] >> 4) << 11;
                int i_z = (gridTiles[idx - 1] >> 4) << 11;
                int dhdx = i_x - i_xz;
                int dhdz = i_z - i_xz;
                // Slopes are clamped to ±4096 so one sharp step cannot tilt the normal past that
                // limit.
                if (absolute(dhdx) > 4096) {
                    dhdx = signum(dhdx) * 4096;
                }
                if (absolute(dhdz) > 4096) {
                    dhdz = signum(dhdz) * 4096;
                }
                setVector(t, 524288, 0, dhdx);
                setVector(p, 0, 524288, dhdz);
                crossProduct(up, t, p);
                normalizeVector(up);
                int o = (idx - 1 - columnStride) * 3;
                flagBlocks[o++] = up[0];
                flagBlocks[o++] = up[1];
                flagBlocks[o] = up[2];
            }
        }
    }

    private static void updateHeights() {
        int[] pos = isWaterPos(carPosition) ? carPosition : targetPos;
        int height = terrainHeight(pos[0], pos[1]) >> 11;
        for (int z = 0; z < 20; z++) {
            for (int x = 0; x < 20; x++) {
                int idx = x + z * 20;
                int h = columnEnds[idx] & 0xff;
                // Only columns with a nonzero columnStarts entry are recoloured; the others stay
                // zero.
                if (gridVisible[idx] != 0) {
                    gridVisible[idx] = shadeColor((height - h) >> 1);
                }
            }
        }
    }

    // Half-transparent colour for a height difference: grey near zero, blue above, green below.
    private static int shadeColor(int value) {
        int y = absolute(value);
        // Ranges: |value| < 5 gives a fixed colour, 5 to 40 ramps, beyond ±40 gives a fixed
        // colour. All results have top byte 0x80.
        if (y < 5) {
            return -2137063527;
        } else if (value > 0) {
            if (value > 40) {
                return -2141473281;
            }
            return 0x80000000 | (40 - value) * 91 / 40 << 16 | (40 - value) * 23296 / 40 << 8 | 255;
        } else if (value < -40) {
            return -2130732199;
        }

        return 0x80ff0000 | (40 + value) * 155 / 40 << 8 | (40 + value) * 0xff0000 / 40;
    }

    private static void startPlacing() {
        setSelectionActive(true);
        flagBlink = false;
        actorTimers[0] &= -2;
        angularVelocity2 = 0;
        dragAccum = 0;
        autoPilot2 = false;
        animPhase = 0;
        if (levelBand(currentCourse) != 1) {
            setLevel2(lastSlot());
        }
        confirmButton = atan2Vectors(carPos[0] - carPosition[0], carPos[1] - carPosition[1]);
        // targetAngle comes from the target, and angleFrom starts at the car's heading toward
        // carPos.
        targetAngle = atan2Vectors(targetPos[0] - position[0], targetPos[1] - position[1]);
        angleFrom = confirmButton;
        cameraDirty = true;
        buildTrack();
        if (gameState == 0) {
            setStandFrame();
        }
        startLevel(2);
        mapReady = true;
        scheduleRestart();
    }

    // Whether the next rotation step leaves the window of the given width around the target angle.
    private static boolean inAngleRange(int width) {
        // A still rotation never counts as leaving.
        if (angularVelocity2 == 0) {
            return false;
        }
        int hi = targetAngle + width;
        int lo = targetAngle - width;
        int a0 = angleFrom + angularVelocity2;
        // When the window wraps past 0 or past 4096, the predicted angle is moved to the same side
        // of the circle before comparing. The bounds are exclusive, so landing exactly on lo or hi
        // counts as leaving.
        if (lo < 0 && hi > 0) {
            if (a0 > 2048) {
                a0 -= 4096;
            }
        } else if (lo < 4096 && hi > 4096) {
            if (a0 < 2048) {
                a0 += 4096;
            }
        }
        if (a0 < hi && a0 > lo) {
            return false;
        }
        return true;
    }

    private static void wrapAngle() {
        angleFrom += angularVelocity2;
        // A single add of 4096 only works while one step is smaller than a full turn; maxSpeed is
        // 16.
        if (angleFrom < 0) {
            angleFrom += 4096;
        } else if (angleFrom < 4096) {
            return;
        }

        angleFrom %= 4096;
    }

    private static void handleKeys() {
        aborted = false;
        // Rotation speeds up by 2 per tick to at most 16, so full speed takes 8 ticks. Drag moves
        // 8192 per tick up to 655360, which is 10.0 in 16.16.
        updateRotation(2, 16, 8192, 655360);
        if ((inputFlags2 & 0x40000) != 0) {
            selectPrev();
            cameraDirty = true;
        }
        if ((inputFlags2 & 0x80000) != 0) {
            selectNext();
            cameraDirty = true;
        }
    }

    private static void updateRotation(int step, int maxSpeed, int dragStep, int maxDrag) {
        // Pressing the opposite direction resets the speed to zero first, so the turn reverses at
        // once. If both masks are set, the positive one wins. Releasing every key stops the turn
        // at once.
        if ((inputFlags & 0x1010) != 0) {
            if (angularVelocity2 < 0) {
                angularVelocity2 = 0;
            }
            angularVelocity2 += step;
            if (angularVelocity2 > maxSpeed) {
                angularVelocity2 = maxSpeed;
            }

        } else if ((inputFlags & 0x2040) != 0) {
            if (angularVelocity2 > 0) {
                angularVelocity2 = 0;
            }
            angularVelocity2 -= step;
            if (angularVelocity2 < -maxSpeed) {
                angularVelocity2 = -maxSpeed;
            }

        } else {
            angularVelocity2 = 0;
        }
        if ((inputFlags & 0x404) != 0) {
            dragAccum += dragStep;
            if (dragAccum > maxDrag) {
                dragAccum = maxDrag;
            }

        } else if ((inputFlags & 0x900) != 0) {
            dragAccum -= dragStep;
            if (dragAccum < -maxDrag) {
                dragAccum = -maxDrag;
            }

        } else {
            dragAccum = 0;
        }
    }

    public static final int[] animFramePattern = {0, 1, 2};

    public static int UNITS_PRODUCED_BASE = 1500;

    public static int documentID = 0;

    public static int documentPosition = 0;

    public static int documentID2;

    public static int nDocuments;

    public static int itemID = -1;

    public static int costs2;

    public static int documentID3;

    public static int documentPosition3;

    public static boolean unitIdleFlag = false;

    public static String[] itemstring;

    public static int[] actors_timer = new int[44];

    public static int rows;

    public static byte[] depositGrades = null;

    public static byte[] adjacency;

    public static int[] tmpPoint = new int[3];

    public static byte[][] layerBytes = new byte[7][];

    public static byte[][] layerBytes2 = new byte[7][];

    public static boolean slotFlag;

    public static int heightIndex;

    public static int endMarker;

    public static int backdropIndex;

    public static int screenIndex;

    public static int targetMarkerX;

    public static int targetMarkerY;

    public static int dialogState;

    public static int targetScreenX;

    public static int targetScreenY;

    public static int positionScreenY;

    // Bilinear interpolation of the height map; outside the grid the nearest cell is used as is.
    private static int terrainHeight(int x, int y) {
        int cellX = ((x >> 16) - bossX) / 8;
        int cellY = ((y >> 16) - bossY) / 8;
        boolean clamped = false;
        if (cellX < 0) {
            cellX = 0;
            clamped = true;
        }

        // The last column and row also count as clamped, because interpolation reads index + 1 and
        // index + columnStride.
        if (cellX >= columnStride - 1) {
            cellX = columnStride - 1;
            clamped = true;
        }

        if (cellY < 0) {
            cellY = 0;
            clamped = true;
        }

        if (cellY >= bufferP - 1) {
            cellY = bufferP - 1;
            clamped = true;
        }

        int index = cellX + cellY * columnStride;
        if (clamped) {
            return gridTiles[index] << 11;
        }
        short h00 = gridTiles[index];
        short h10 = gridTiles[index + 1];
        short h01 = gridTiles[index + columnStride];
        short h11 = gridTiles[index + columnStride + 1];
        long dx = x - (cellX * 8 + bossX << 16);
        long dy = y - (cellY * 8 + bossY << 16);
        // dx and dy are 16.16 offsets inside the 8-unit cell, so 524288 (8 << 16) is the cell size
        // and 274877906944 is its square, 2^38. The sum is the blend scaled by 2^38. Dividing by
        // 64 and shifting by 21 removes 2^27, which leaves height << 11, the same scale as the
        // clamped branch. At dx = dy = 0 the result is exactly h00 << 11.
        return (int) ((dy * dx * (h00 - h10 - h01 + h11) + dy * 524288L * (h01 - h00)
                + dx * 524288L * (h10 - h00) + 274877906944L * h00) / 64L >> 21);
    }

    private static void buildTrack() {
        int sin = sinFixed(confirmButton);
        int cos = cosFixed(confirmButton);
        int groundZ = terrainHeight(carPosition[0], carPosition[1]);
        // projectedX lies 2000 units along the heading at ground height, and projectedY lies 24
        // units the other way and 15 units up. The sin and cos products are divided by 4096 (>>
        // 12); (2000 << 16) * 4096 is about 5.4e11, hence the long arithmetic.
        projectedX[0] = carPosition[0] + (int) ((long) (2000 << 16) * (long) cos >> 12);
        projectedX[1] = carPosition[1] - (int) ((long) (2000 << 16) * (long) sin >> 12);
        projectedX[2] = groundZ;
        projectedY[0] = carPosition[0] - (int) ((long) (24 << 16) * (long) cos >> 12);
        projectedY[1] = carPosition[1] + (int) ((long) (24 << 16) * (long) sin >> 12);
        projectedY[2] = groundZ + (15 << 16);
        lookAtMatrix(bulletX, projectedY, projectedX);
        int[] cameraAngles = angles;
        int[] tmpPt = tmpPoint;
        int[] vU = velocity;
        int[] vV = acceleration;
        // vU is the horizontal direction from projectedX toward projectedY. Zeroing z before
        // normalizing keeps the grid steps flat on the map.
        subtractVectors(vU, projectedY, projectedX);
        vU[2] = 0;
        normalizeVector(vU);
        copyVector(vV, vU);
        rotate2D(vV, cosFixed(1 << 8 + 2), sinFixed(1 << 8 + 2));

        for (int row = 0; row < 20; ++row) {
            for (int col = 0; col < 20; ++col) {
                int index = col + row * 20;
                // Columns sit from -9.5 to +9.5 steps of vV * 8 around the car, which puts the car
                // midway between columns 9 and 10. Row 1 passes through the car, and row 0 lies
                // one step toward projectedX.
                tmpPt[0] = carPosition[0] + ((col - 10) * vV[0] * 8 + (vV[0] * 8 >> 1) + (row - 1) * vU[0] * 8);
                tmpPt[1] = carPosition[1] + ((col - 10) * vV[1] * 8 + (vV[1] * 8 >> 1) + (row - 1) * vU[1] * 8);
                tmpPt[2] = terrainHeight(tmpPt[0], tmpPt[1]);
                // Shifting by 11 returns heights to the gridTiles scale.
                columnEnds[index] = (short) (tmpPt[2] >> 11);
                // A point is visible only with positive map coordinates on tile id 2. The painters
                // skip any segment with an invisible end.
                gridVisible[index] = tmpPt[0] > 0 && tmpPt[1] > 0 && getTileId(tmpPt[0] >> 16, tmpPt[1] >> 16) == 2 ? 1 : 0;
                transformPoint(cameraAngles, tmpPt, bulletX);
                projectPoint(tmpPt, cameraAngles);
                gridScreenX[index] = tmpPt[0];
                gridScreenY[index] = tmpPt[1];
            }
        }

        updateHeights();
        targetPos[2] = terrainHeight(targetPos[0], targetPos[1]);
        tmpPt[0] = targetPos[0];
        tmpPt[1] = targetPos[1];
        tmpPt[2] = targetPos[2];
        transformPoint(cameraAngles, tmpPt, bulletX);
        projectPoint(tmpPt, cameraAngles);
        targetMarkerX = tmpPt[0];
        targetMarkerY = tmpPt[1];
        pointerRank = 0;
        // Outside the band from 175 to 297 the marker is set to -1, which the range check on
        // targetMarkerX in paintScene2 rejects.
        if (targetMarkerY < 175 || targetMarkerY > 297) {
            targetMarkerX = -1;
            targetMarkerY = -1;
        }

        position[2] = terrainHeight(position[0], position[1]);
        tmpPt[0] = position[0];
        tmpPt[1] = position[1];
        tmpPt[2] = position[2];
        transformPoint(cameraAngles, tmpPt, bulletX);
        projectPoint(tmpPt, cameraAngles);
        dialogState = tmpPt[0];
        dialogState2 = tmpPt[1];
        activeCount = endTick;

        for (int k = 0; k < activeCount; ++k) {
            int unit = enemyFlags[k];
            tmpPt[0] = cellTable[unit][0];
            tmpPt[1] = cellTable[unit][1];
            // Units are projected at a fixed height of 4 units (4 << 16), not at terrain height.
            tmpPt[2] = 262144;
            // halfDistance must run before transformPoint, because transformPoint and projectPoint
            // overwrite tmpPt with camera-space and then screen values.
            int dist = halfDistance(carPosition, tmpPt);
            transformPoint(cameraAngles, tmpPt, bulletX);
            projectPoint(tmpPt, cameraAngles);
            cellTable[unit][6] = tmpPt[0];
            cellTable[unit][7] = tmpPt[1];
            int size;
            if (cellTable[unit][3] == 5) {
                // Type 5 units within 100 pixels of y = 262, where paintMarker draws, get size 3.
                size = absolute(262 - cellTable[unit][7]) < 100 ? 3 : 1;
            } else if (cellTable[unit][3] == 1) {
                // Type 1 sizes also go into pointerRank, so the last type 1 unit in enemyFlags
                // sets the pointer frame.
                pointerRank = size = dist < 2 ? 12 : (dist < 4 ? 10 : (dist < 8 ? 8 : (dist < 16 ? 6 : 4)));
            } else {
                size = dist < 2 ? 12 : (dist < 3 ? 10 : (dist < 4 ? 8 : (dist < 6 ? 6 : (dist < 10 ? 4 : (dist < 16 ? 2 : 0)))));
            }

            cellTable[unit][8] = size;
        }

        // Sort the active units by screen y, back to front.
        boolean swapped;
        do {
            swapped = false;

            for (int k = 0; k < activeCount - 1; ++k) {
                int first = enemyFlags[k];
                int second = enemyFlags[k + 1];
                if (cellTable[first][7] > cellTable[second][7]) {
                    enemyFlags[k] = second;
                    enemyFlags[k + 1] = first;
                    swapped = true;
                }
            }
        } while (swapped);

        // Drop units that lie below the visible area.
        if (activeCount == 0) {
            return;
        }
        do {
            // This reads enemyFlags[activeCount - 1], so at least one active unit is needed on
            // entry. The list is sorted by screen y, so trimming from the end removes every unit
            // at or below y = 262 and keeps the rest.
            int last = enemyFlags[activeCount - 1];
            if (cellTable[last][7] < 262) {
                return;
            }
            activeCount--;
        } while (activeCount != 0);
    }

    private static void buildSideCamera(int angle) {
        int sin = sinFixed(angle);
        int cos = cosFixed(angle);
        int groundZ = terrainHeight(targetPos[0], targetPos[1]);
        bulletY[0] = targetPos[0] + (int) ((long) (2000 << 16) * (long) cos >> 12);
        bulletY[1] = targetPos[1] - (int) ((long) (2000 << 16) * (long) sin >> 12);
        bulletY[2] = groundZ;
        // This uses the same layout as buildTrack but around targetPos, with the near point 20
        // units back and 20 units up. updateScreenPositions reads bulletDamage, so this must run
        // first.
        bulletSpeed[0] = targetPos[0] - (int) ((long) (20 << 16) * (long) cos >> 12);
        bulletSpeed[1] = targetPos[1] + (int) ((long) (20 << 16) * (long) sin >> 12);
        bulletSpeed[2] = groundZ + (20 << 16);
        lookAtMatrix(bulletDamage, bulletSpeed, bulletY);
    }

    private static void updateTrailPoints() {
        int[] cameraAngles = angles;
        int[] point = tmpPoint;
        int growth;
        // With growth capped at 3, the radii are at most 33 and 37.
        if ((growth = halfDistance(carPosition, position) / 5) > 3) {
            growth = 3;
        }

        markerRadiusA = 30 + growth;
        markerRadiusB = 34 + growth;
        position[2] = terrainHeight(position[0], position[1]);
        point[0] = position[0];
        point[1] = position[1];
        point[2] = position[2];
        transformPoint(cameraAngles, point, bulletX);
        projectPoint(point, cameraAngles);
        dialogState = point[0];
        dialogState2 = point[1];
        // In state 5 the trail arrays keep their previous values.
        if (gameState != 5) {
            int deltaX = carPosition[0] - carPos[0];
            int deltaY = carPosition[1] - carPos[1];
            int lastZ = 0;

            // Step 23 is 23/24 of the way from carPos to carPosition and step 0 is carPos itself,
            // so carPosition is never sampled. deltaX * step stays within int only while the delta
            // is below about 2^31 / 23, roughly 1425 units in 16.16.
            for (int step = 23; step >= 0; --step) {
                point[0] = carPos[0] + deltaX * step / 24;
                point[1] = carPos[1] + deltaY * step / 24;
                int z;
                // A zero height reuses the last non-zero height from samples nearer carPosition.
                // Before any non-zero sample the height stays 0.
                if ((z = terrainHeight(point[0], point[1])) != 0) {
                    lastZ = z;
                }

                point[2] = lastZ;
                transformPoint(cameraAngles, point, bulletX);
                projectPoint(point, cameraAngles);
                enemyHp[step] = point[0];
                enemySpeed[step] = point[1];
            }
        }
    }

    private static void updateCamera() {
        ++animPhase;
        aborted = false;
        if (inAngleRange(1 << 8 + 1)) {
            angularVelocity2 = 0;
        }

        if (cameraDirty) {
            // A dirty camera rederives its angle and distance from the current carPos, so the
            // orbit continues from where it stands.
            angleFrom = atan2Vectors(carPos[0] - position[0], carPos[1] - position[1]);
            angularVelocity2 = 0;
            distanceValue = distance(position, carPos);
            dragAccum = 0;
        }

        wrapAngle();
        distanceValue += dragAccum;
        // The distance is held between 1 unit (1 << 16) and clampCost(firstSlot()) units.
        if (distanceValue < 1 << 16) {
            distanceValue = 1 << 16;
        }

        int maxDistance = clampCost(getMinRow()) << 16;
        if (distanceValue > maxDistance) {
            distanceValue = maxDistance;
        }

        boolean still = (angularVelocity2 == 0 && dragAccum == 0);
        if (dragAccum != 0) {
            selectNextRow(distanceValue >> 16);
        }

        // carPos is recomputed only while rotating or dragging; otherwise it keeps its current
        // value.
        if (!still) {
            int angle = angleFrom;
            // carPos is placed on a circle around position at angleFrom, with the y term
            // subtracted as in buildTrack. These products shift by 11, not 12, so at the same
            // sin/cos scale the offset is twice distanceValue.
            long shiftX = (long) cosFixed(angle) * (long) distanceValue >> 11;
            long shiftY = (long) sinFixed(angle) * (long) distanceValue >> 11;
            carPos[0] = position[0] + (int) shiftX;
            carPos[1] = position[1] - (int) shiftY;
            clampScroll();
        }

        cameraDirty = false;
    }

    private static void paintTerrainTiles(Graphics g) {
        clipTo(g, 0, 0, 240, 297);
        drawColumns(g, 175);
        paintBackdrop();
        if (gameState != 0) {
            return;
        }

        updateHeights();

        for (int row = 0; row < 20; ++row) {
            // This pass pairs each point with its right neighbour, so col stops at 18. The pass
            // below pairs each point with index + 20.
            for (int col = 0; col < 19; ++col) {
                int index = col + row * 20;
                int next = index + 1;
                int visibleA = gridVisible[index];
                int visibleB = gridVisible[next];
                if (visibleA != 0 && visibleB != 0) {
                    int x1 = gridScreenX[index];
                    int y1 = gridScreenY[index];
                    // A projected (0, 0) is treated as having no position, and its segments are
                    // skipped.
                    if (x1 != 0 || y1 != 0) {
                        int x2 = gridScreenX[next];
                        int y2 = gridScreenY[next];
                        if (x2 != 0 || y2 != 0) {
                            drawGradientLine(offscreenGraphics, x1, y1, x2, y2, visibleA, visibleB);
                        }
                    }
                }
            }
        }

        for (int col = 0; col < 20; ++col) {
            for (int row = 0; row < 19; ++row) {
                int index = col + row * 20;
                int next = index + 20;
                int visibleA = gridVisible[index];
                int visibleB = gridVisible[next];
                if (visibleA != 0 && visibleB != 0) {
                    int x1 = gridScreenX[index];
                    int y1 = gridScreenY[index];
                    if (x1 != 0 || y1 != 0) {
                        int x2 = gridScreenX[next];
                        int y2 = gridScreenY[next];
                        if (x2 != 0 || y2 != 0) {
                            drawGradientLine(offscreenGraphics, x1, y1, x2, y2, visibleA, visibleB);
                        }
                    }
                }
            }
        }
    }

    // Moving dots along the grid lines; their speed and direction follow the slope.
    private static void paintTerrainShimmer(Graphics g) {
        setDrawColor(g, blendColor2(-805306369, -816329437));

        for (int row = 0; row < 20; ++row) {
            for (int col = 0; col < 19; ++col) {
                int index = col + row * 20;
                int next = index + 1;
                if (gridVisible[index] != 0 && gridVisible[next] != 0) {
                    int slope;
                    int weightB;
                    int weightA;
                    if ((slope = columnEnds[next] - columnEnds[index]) < 0) {
                        // Int overflow keeps the low 16 bits exact, so the mask still cycles
                        // cleanly as animPhase grows. The two weights always sum to 65536, so the
                        // shift by 16 lands on the segment. A negative slope starts the dot at
                        // index and a positive one at next, so either way it runs toward the lower
                        // end. One height step moves it 200/65536 of the segment per frame, about
                        // 328 frames per pass. A flat segment holds the dot at next.
                        weightB = -slope * 200 * animPhase & 0xffff;
                        weightA = 65536 - weightB;
                    } else {
                        weightA = slope * 200 * animPhase & 0xffff;
                        weightB = 65536 - weightA;
                    }

                    int x1 = gridScreenX[index];
                    int y1 = gridScreenY[index];
                    if (x1 != 0 || y1 != 0) {
                        int x2 = gridScreenX[next];
                        int y2 = gridScreenY[next];
                        if (x2 != 0 || y2 != 0) {
                            g.fillRect(weightA * x1 + weightB * x2 >> 16, weightA * y1 + weightB * y2 >> 16, 1, 1);
                        }
                    }
                }
            }
        }

        for (int col = 0; col < 20; ++col) {
            for (int row = 0; row < 19; ++row) {
                int index = col + row * 20;
                int next = index + 20;
                if (gridVisible[index] != 0 && gridVisible[next] != 0) {
                    int slope;
                    int weightB;
                    int weightA;
                    if ((slope = columnEnds[next] - columnEnds[index]) < 0) {
                        weightB = -slope * 200 * animPhase & 0xffff;
                        weightA = 65536 - weightB;
                    } else {
                        weightA = slope * 200 * animPhase & 0xffff;
                        weightB = 65536 - weightA;
                    }

                    int x1 = gridScreenX[index];
                    int y1 = gridScreenY[index];
                    if (x1 != 0 || y1 != 0) {
                        int x2 = gridScreenX[next];
                        int y2 = gridScreenY[next];
                        if (x2 != 0 || y2 != 0) {
                            g.fillRect(weightA * x1 + weightB * x2 >> 16, weightA * y1 + weightB * y2 >> 16, 1, 1);
                        }
                    }
                }
            }
        }
    }

    private static void paintScene2(Graphics g) {
        // The off-screen terrain is rebuilt only before paintBackdrop has run (paintBackdrop sets
        // autoPilot2) or when gameStarted asks for one refresh.
        if (!autoPilot2 || gameStarted) {
            paintTerrainTiles(offscreenGraphics);
            gameStarted = false;
        }

        clipTo(g, 0, 0, 240, 297);
        g.drawImage(backgroundImage, 0, 0, 0);
        boolean markerVisible = targetMarkerX >= 0 && targetMarkerX < 240;
        // animFramePattern has three entries, so selectedLevel must be 0 to 2 here and in
        // paintBackdrop.
        sprites[5].drawFrame(g, 0 + animFramePattern[selectedLevel], 120, 187, 0, 0, 0);

        int boardFrame = 0;
        if (getMaxSlots() == 18) {
            boardFrame = 1;
        }

        boardSprite.setFrame(boardFrame);
        boardSprite.setPosition(120, 187);
        boardSprite.draw(g);
        boardSprite.update(frameTime);
        if (markerVisible) {
            Sprite pointer;
            (pointer = sprites[1]).drawFrame(g, pointerRank, targetMarkerX, targetMarkerY, 0, 0, 0);
        }

        if (gameState == 0 && angularVelocity2 == 0 && dragAccum == 0) {
            paintTerrainShimmer(g);
        }

        updateTrailPoints();
        if (gameState == 0 && isUnitIdle(activeItem) && !autoPilot) {
            // The dashed trail starts at position's screen point, so the first segment joins that
            // point to step 23.
            int lastX = dialogState;
            int lastY = dialogState2;
            // needsRedraw is raised whenever either end of the trail moves on screen.
            if (bufferPos != enemyHp[0] || bufferLimit != enemySpeed[0]) {
                needsRedraw = true;
                bufferPos = enemyHp[0];
                bufferLimit = enemySpeed[0];
            }

            if (bufferMark != dialogState || bufferFlags != dialogState2) {
                needsRedraw = true;
                bufferMark = dialogState;
                bufferFlags = dialogState2;
            }

            setDrawColor(g, -222);

            // Dashed line: the drawn segments swap every two frames.
            for (int step = 23; step >= 0; --step) {
                int pointX = enemyHp[step];
                int pointY = enemySpeed[step];
                boolean evenPhase = (frameCount & 3) < 2;
                boolean evenStep = ((step & 1)) == 0;
                if (evenPhase == evenStep) {
                    g.drawLine(lastX, lastY, pointX, pointY);
                }

                lastX = pointX;
                lastY = pointY;
            }
        }

        switch (gameState) {
            case 2:
            case 11:
            case 18:
            case 41:
            case 52:
            case 56:
                break;
            case 5:
                if (isWaterPos(carPosition)) {
                    handleInput2();
                }
                break;
            // When isRowFlagged is false, these cases fall through to default and handle input.
            case 19:
            case 54:
                if (isRowFlagged()) {
                    break;
                }
            default:
                handleInput2();
        }

        if (!hasFlag(activeItem)) {
            // During countdown 4 to 7 the label is drawn twice: first a translucent copy offset by
            // 2, then the full label clipped to a band around dialogState2.
            if (autoPilot && countdown > 3 && countdown <= 7) {
                int textHeight = finalScreen.getFrameHeight(24);
                int baseY = dialogState2 + 6;
                finalScreen.begin();
                finalScreen.setAlpha(153);
                drawSprite(g, 40, dialogState + 2, baseY + 2);
                finalScreen.end();
                clipTo(g, 0, dialogState2 - textHeight / 2 - 3, 240, textHeight);
                drawSprite(g, 24, dialogState, baseY);
                clipTo(g, 0, 0, 240, 297);
            } else if (arrowX <= bestDistance || gameState != 5) {
                finalScreen.begin();
                finalScreen.setAlpha(153);
                drawSprite(g, markerRadiusB, dialogState + 0, dialogState2 + 0);
                finalScreen.end();
                drawSprite(g, markerRadiusA, dialogState, dialogState2);
            }
        }

        paintMarker(g, 120, 262);
        drawSlot(0, g, 120, 262);
        if ((gameState == 5 || gameState == 30) && !autoPilot) {
            paintTarget(g, 164, 80);
        }

        clipTo(g, 0, 0, 240, 297);
        drawStatus(g, 95, 5, 20);
        drawMenuPanel(g);
        if (gameState == 0 || gameState == 2) {
            drawHighlight(g);
        }

        drawHoleInfo(g);
        drawHud(g);
        if (statusText != null) {
            fontSmall.setPalette(1);
            fontSmall.drawString(g, statusText, 120, 153, 17);
        }
    }

    private static void paintMarker(Graphics g, int x, int y) {
        Sprite shadow;
        (shadow = sprites[17]).begin();
        shadow.setAlpha(160);
        shadow.drawFrameAt(g, actors[0].animation, actors[0].frame, x + scrollOffset, y + 0, 0, 0, 0);
        shadow.end();
    }

    // Draws the backdrop into the off-screen buffer and marks the buffer as prepared.
    private static void paintBackdrop() {
        sprites[26].drawFrame(offscreenGraphics, 0 + animFramePattern[selectedLevel], 120, 187, 0, 0, 0);
        autoPilot2 = true;
    }

    private static boolean isInBounds(int[] point) {
        return isWithinBounds(point[0], point[1]);
    }

    private static boolean isWithinBounds(int x, int y) {
        // This is a square 4.375 units (286720) on each side of targetPos, edges included.
        int left = targetPos[0] - 286720;
        int top = targetPos[1] - 286720;
        return x >= left && x <= left + 573440 && y >= top && y <= top + 573440;
    }

    private static void drawMiniMap(Graphics g, int x, int y) {
        g.setClip(x, y, 72, 136);
        sprites[25].drawFrame(g, 1, x, y, 0, 0, 0);
    }

    private static void updateScreenPositions() {
        int[] cameraAngles = angles;
        int[] point = tmpPoint;
        targetPos[2] = terrainHeight(targetPos[0], targetPos[1]);
        point[0] = targetPos[0];
        point[1] = targetPos[1];
        point[2] = targetPos[2];
        transformPoint(cameraAngles, point, bulletDamage);
        projectPointAlt(point, cameraAngles);
        targetScreenX = point[0];
        targetScreenY = point[1];
        position[2] = terrainHeight(position[0], position[1]);
        point[0] = position[0];
        point[1] = position[1];
        point[2] = position[2];
        transformPoint(cameraAngles, point, bulletDamage);
        projectPointAlt(point, cameraAngles);
        menuHeight = point[0];
        positionScreenY = point[1];
    }

    private static void paintTarget(Graphics g, int x, int y) {
        if (!isWaterPos(position)) {
            return;
        }
        if (elapsed <= arrowX && boundsRunLength >= 15 || gameState2 == 2) {
            updateScreenPositions();
            // The inset is 72 by 136, centred on the target with 36 and 68 on each side. It shows
            // only when position falls inside that box on screen. The target is drawn at x + 36, y
            // + 65.
            if (absolute(targetScreenY - positionScreenY) <= 68 && absolute(targetScreenX - menuHeight) <= 36) {
                int left = targetScreenX - 36;
                int top = targetScreenY - 68;
                drawMiniMap(g, x, y);
                sprites[25].drawFrame(g, 6, targetScreenX - left + x + 0, targetScreenY - top + y - 3, 0, 0, 0);
                g.setClip(x, y, 72, 136);
                if (arrowX >= bestDistance && bounceOffset2 < 15) {
                    // Tripling leaves 0 at 0. If position, drawn with the offset, is still above
                    // the target, the offset is raised to bring it level.
                    bounceOffset2 += 2 * bounceOffset2;
                    if (positionScreenY + bounceOffset2 < targetScreenY) {
                        bounceOffset2 += targetScreenY - positionScreenY - bounceOffset2;
                    }
                } else if (arrowX < bestDistance) {
                    sprites[25].drawFrame(g, 8, menuHeight - left + x + 0, positionScreenY - top + y + bounceOffset2 - 6, 0, 0, 0);
                }
                cursorActor.setPosition(menuHeight - left + x + 0, positionScreenY - top + y + bounceOffset2 - 6);
                cursorActor.draw(g);
                if (startMarker == 0 || arrowX < startMarker) {
                    cursorActor.update(frameTime);
                }

                if (arrowX > bestDistance) {
                    sprites[25].drawFrame(g, 7, targetScreenX - left + x + 0, targetScreenY - top + y - 3, 0, 0, 0);
                }

                // The full clip is restored before frame 0 is drawn, so frame 0 is not cut to the
                // inset.
                g.setClip(0, 0, 240, 297);
                sprites[25].drawFrame(g, 0, x, y, 0, 0, 0);
            }
        }
    }

    private static void startRound()
    {
        setSelectionActive(false);
        animPhase = 0;
        allocVertexArrays();
        // Angles from the origin to the aim point and to the target. Turn and drift are zeroed so
        // a round starts at rest.
        angleFrom = atan2Vectors(carPos[0] - position[0], carPos[1] - position[1]);
        targetAngle = atan2Vectors(targetPos[0] - position[0], targetPos[1] - position[1]);
        angularVelocity2 = 0;
        dragAccum = 0;
        gameStarted = true;
        if(depth == 0)
        {
            finish();
        }
        if(!isLocked() && gameState == 0)
        {
            String s = (new StringBuffer()).append(encodeChar(5)).append(formatValueUnit(halfDistance(position, targetPos))).append(encodeChar(6)).append(" ").append(getString(2)).toString();
            setScreen(accentFont, 0);
            layoutTextWrapped(s, 120, 5, 17, 7, 104, 40);
        }
        startLevel(1);
        if(gameState == 5)
        {
            resetMotion();
        } else
        {
            dirtyFlags |= 2;
        }
        if(aborted)
        {
            // Builds a unit vector from the origin to the aim point in 16.16. The offset is cut to
            // whole units so the squared length fits in a long. A zero length is forced to 1 to
            // avoid dividing by zero, and 65536 / length is the reciprocal. For example, a (3, 4)
            // offset with approxSqrt returning 5 gives a reciprocal of 13107, so dirX2 = 39321 and
            // dirY2 = 52428, about 0.6 and 0.8. The reciprocal is truncated, so long offsets lose
            // precision, and a length over 65536 units gives zero.
            long l = (long)(carPos[0] - position[0]) >> 16;
            long l1 = (long)(carPos[1] - position[1]) >> 16;
            long l2;
            if((l2 = approxSqrt(l * l + l1 * l1)) == 0L)
            {
                l2 = 1L;
            }
            long l3 = 65536L / l2;
            dirX2 = (int)(l * l3);
            dirY2 = (int)(l1 * l3);
        }
        if(finished)
        {
            setScreen(fontSmall, 1);
            layoutTextWrapped(getString(181), 120, 113, 3, 7, 105, 20);
            finished = false;
        }
    }

    private static void setCamera(int ai[])
    {
        clampScroll(ai[0], ai[1]);
    }

    // Centres the view on the given point and keeps it inside the map
    private static void clampScroll(int i, int j)
    {
        // 0x570000 and 0x6c0000 are 87 and 108 in 16.16, half of the 174 x 216 view that
        // drawMapObjects draws. Taking them off gives the top-left corner that puts the point at the
        // centre.
        camPos[0] = i - 0x570000;
        camPos[1] = j - 0x6c0000;
        if(camPos[0] < 0)
        {
            camPos[0] = 0;
        }
        // This is the largest top-left x that keeps the view inside a map 16 units per column. The
        // shift applies to the whole difference: mapWidth2 = 20 gives (320 - 174) << 16. This
        // clamp runs after the zero clamp, so a map narrower than the view leaves a negative
        // position.
        int k = 16 * mapWidth2 - 174 << 16;
        if(camPos[0] > k)
        {
            camPos[0] = k;
        }
        if(camPos[1] < 0)
        {
            camPos[1] = 0;
        }
        int l = 16 * mapHeight2 - 216 << 16;
        if(camPos[1] > l)
        {
            camPos[1] = l;
        }
        setSlotMotion(0, camPos[0] >> 16, 4, 0);
        setSlotMotion(1, camPos[1] >> 16, 4, 0);
        snapCamera();
        // Every hard reposition resets this to 512. The path scroll in paintWorld then raises it
        // by one per frame, up to 768.
        bufferSize = 512;
    }

    private static void snapCamera()
    {
        int i = camPos[0] >> 16;
        int j = camPos[1] >> 16;
        int k = toScreenX(i);
        int l = toScreenY(j);
        // Rounds the screen position down to an even pixel and maps it back. The camera always
        // lands on an even screen pixel, and the fractional bits of camPos are dropped.
        int i1 = k & ~1;
        int j1 = l & ~1;
        int k1 = toLogicalX(i1);
        int l1 = toWorldY(j1);
        camPos[0] = k1 << 16;
        camPos[1] = l1 << 16;
    }

    private static void updateInput()
    {
        // Restarts from the current aim point, which becomes both the new origin and carPosition.
        // The angles are then recomputed against the newly chosen target.
        if(inputReady && (inputFlags2 & 0x200) != 0)
        {
            setVector(position, carPos[0], carPos[1], 0);
            copyVector(carPosition, position);
            chooseNextTarget();
            angleFrom = atan2Vectors(carPos[0] - position[0], carPos[1] - position[1]);
            targetAngle = atan2Vectors(targetPos[0] - position[0], targetPos[1] - position[1]);
            angularVelocity2 = 0;
            dragAccum = 0;
            cameraDirty = true;
        }
        // Each of these branches returns early, so the rest of the input handling is skipped for
        // that call. That includes clearing buttonReleased at the end.
        if((inputFlags2 & 1) != 0)
        {
            beginTransition(true);
            return;
        }
        if((inputFlags2 & 0x40000) != 0)
        {
            selectPrev();
            setCamera(carPos);
            cameraDirty = true;
            return;
        }
        if((inputFlags2 & 0x80000) != 0)
        {
            selectNext();
            setCamera(carPos);
            cameraDirty = true;
            return;
        }
        // Fire acts one call late. The first call counts animTick2 up to 1, and the next call sets
        // fireReleased, so startRound2 runs in that same call.
        if((inputFlags2 & 0x4020) != 0)
        {
            canSwipe = true;
            fireWaiting = true;
        }
        if(fireWaiting)
        {
            if(animTick2 < 1)
            {
                animTick2++;
            } else
            {
                fireReleased = true;
                animTick2 = 0;
                fireWaiting = false;
            }
        }
        if(canSwipe && fireReleased)
        {
            canSwipe = false;
            fireReleased = false;
            fadeTimer = 0;
            inputFlags = 0;
            startRound2();
            return;
        }
        // Turning ramps by 2 per call up to ±16. Any velocity in the other direction is dropped to
        // 0 first, so a reversal takes effect at once.
        if((inputFlags & 0x1010) != 0)
        {
            if(angularVelocity2 < 0)
            {
                angularVelocity2 = 0;
            }
            angularVelocity2 += 2;
            if(angularVelocity2 > 16)
            {
                angularVelocity2 = 16;
            }
        } else
        if((inputFlags & 0x2040) != 0)
        {
            if(angularVelocity2 > 0)
            {
                angularVelocity2 = 0;
            }
            angularVelocity2 -= 2;
            if(angularVelocity2 < -16)
            {
                angularVelocity2 = -16;
            }
        } else
        if(buttonHeld || !buttonReleased)
        {
            // With no turn key, velocity is kept only while buttonReleased is set and the button
            // is not held. buttonReleased is cleared at the end of every call that gets that far,
            // so this lasts one call.
            angularVelocity2 = 0;
        }
        // Distance drift ramps by 1 per call up to ±10, with the same release rule as turning.
        // Unlike turning, a reversal is not zeroed first.
        if((inputFlags & 0x404) != 0)
        {
            dragAccum++;
            if(dragAccum > 10)
            {
                dragAccum = 10;
            }
        } else
        if((inputFlags & 0x900) != 0)
        {
            dragAccum--;
            if(dragAccum < -10)
            {
                dragAccum = -10;
            }
        } else
        if(buttonHeld || !buttonReleased)
        {
            dragAccum = 0;
        }
        buttonReleased = false;
    }

    private static int halfDistance(int ai[], int ai1[])
    {
        int i = distanceFixed(ai, ai1);
        return i >> 1;
    }

    private static long halfDistanceLong(int ai[], int ai1[])
    {
        long l = distanceSquaredLong(ai, ai1);
        return l >> 1;
    }

    private static void updateRotation()
    {
        // cameraX and tilt move by 1 per call within -4..4. The keys that raise angularVelocity2
        // lower tilt.
        if((inputFlags & 0x404) != 0)
        {
            if(cameraX < 4)
            {
                cameraX++;
            }
        } else
        if((inputFlags & 0x900) != 0 && cameraX > -4)
        {
            cameraX--;
        }
        if((inputFlags & 0x1010) != 0)
        {
            if(tilt > -4)
            {
                tilt--;
            }
        } else
        if((inputFlags & 0x2040) != 0 && tilt < 4)
        {
            tilt++;
        }
    }

    private static int scaledCost(int i)
    {
        if(hitTestRect(position))
        {
            i += 10;
        }
        int j = getTileIndex(position);
        int k = 100;
        if(j == 0 || j == 3 || j == 6)
        {
            k = bonusCounters[j];
        }
        // The cost is scaled by a percentage. bonusCounters supplies it only on tile indices 0, 3
        // and 6; everywhere else it is 100. For example, 110 (after the +10) at 50 percent gives
        // 55. Division truncates, and negative results become 0.
        if((i = i * k / 100) < 0)
        {
            i = 0;
        }
        return i;
    }

    private static int clampCost(int i)
    {
        int j = 0;
        j = scaledCost(100);
        return distanceAtPercent(i, j);
    }

    private static void updateMovement()
    {
        if(cameraDirty)
        {
            distanceValue = distance(position, carPos);
            dragAccum = 0;
        }
        if(inAngleRange(819))
        {
            angularVelocity2 = 0;
        }
        wrapAngle();
        // distanceValue is in 16.16, while the drift adds whole units. The result is held between
        // 1.0 and the clampCost limit, which is also in whole units.
        distanceValue += dragAccum << 16;
        if(distanceValue < 0x10000)
        {
            distanceValue = 0x10000;
        }
        int i = clampCost(getMinRow()) << 16;
        if(distanceValue > i)
        {
            distanceValue = i;
        }
        // The aim point is recomputed only when the aim changed or cameraDirty was set.
        // cameraDirty is one-shot and is cleared below.
        boolean flag = angularVelocity2 != 0 || dragAccum != 0;
        if(cameraDirty || flag)
        {
            selectNextRow(distanceValue >> 16);
            updateProgress();
        }
        if(flag || cameraDirty)
        {
            int j = angleFrom;
            // Adding 32767 is a rounding bias of just under 0.5 in 16.16. The y component is
            // subtracted, so a positive sine moves the aim point toward smaller y.
            int k = distanceValue + 32767;
            long l = ((long)cosFixed(j) * (long)k) >> 11;
            long l1 = ((long)sinFixed(j) * (long)k) >> 11;
            carPos[0] = position[0] + (int)l;
            carPos[1] = position[1] - (int)l1;
            clampScroll();
            mapDirty = true;
            dirtyFlags |= 2;
        }
        previewShotPath();
        cameraDirty = false;
        if(flag && aborted)
        {
            // This is the same normalisation as in startRound, rerun only when the aim moved this
            // call.
            long l2 = (long)(carPos[0] - position[0]) >> 16;
            long l3 = (long)(carPos[1] - position[1]) >> 16;
            long l4;
            if((l4 = approxSqrt(l2 * l2 + l3 * l3)) == 0L)
            {
                l4 = 1L;
            }
            long l5 = 65536L / l4;
            dirX2 = (int)(l2 * l5);
            dirY2 = (int)(l3 * l5);
        }
        if(gameState == 0)
        {
            // While in state 0, the camera follows the aim point on every call.
            setCamera(carPos);
            if(aborted)
            {
                // This is the dot product of (hitCount2, cosD) with the unit direction. Each
                // factor is shifted down 8 bits first so the product stays within int, which
                // leaves a 16.16 result. 49152 is 0.75, so the round restarts once the absolute
                // value passes 0.75, whether the two point the same way or opposite ways.
                int i1 = (hitCount2 >> 8) * (dirX2 >> 8) + (cosD >> 8) * (dirY2 >> 8);
                int j1;
                if((j1 = absolute(i1)) > 49152)
                {
                    startRound2();
                }
            }
            idleTimer.update(frameTime);
        }
        tickPhase();
        animPhase++;
    }

    private static void drawHoleInfo(Graphics g)
    {
        if(isDemo() || gameState != 0 || !isUnitIdle(activeItem) || hasFlag(activeItem) || isDialogActive() || !isFinished())
        {
            return;
        }
        // The panel slides in from the left. While bonusTotal is below 16 it moves 30 per frame,
        // then it snaps to 16. Starting from 0, it shows once at 30 before settling.
        bonusTotal = bonusTotal < 16 ? bonusTotal + 30 : 16;
        font.setPalette(0);
        int i = 16 + bonusTotal;
        g.setColor(13640760);
        g.fillRect(i, 4, 35, 16);
        sprites[19].drawFrame(g, 88, i + 5, 12, 0, 0, 0);
        font.drawString(g, (new StringBuffer()).append("").append(currentLevel + 1).toString(), i + 26, 12, 3);
        // The three top cells are 35 + 70 + 35 = 140 wide. This matches the 140-wide second row
        // and the 139 x 31 outline, which drawRect draws one pixel larger.
        i += 35;
        g.setColor(2267679);
        g.fillRect(i, 4, 70, 16);
        font.drawString(g, stripFirstWord(getLabel(activeItem)), i + 35, 12, 3);
        g.setColor(0);
        g.fillRect(i, 4, 1, 16);
        i += 70;
        g.setColor(6119005);
        g.fillRect(i, 4, 35, 16);
        font.drawString(g, getScoreText(0), i + 17, 12, 3);
        g.setColor(0);
        g.fillRect(i, 4, 1, 16);
        i = 16 + bonusTotal;
        g.setColor(6863888);
        g.fillRect(i, 20, 140, 16);
        font.drawString(g, (new StringBuffer()).append(getString(161)).append(" ").append(attempts + 1).toString(), i + 2, 28, 6);
        font.drawString(g, (new StringBuffer()).append(getString(162)).append(" ").append(getCurrentCell(currentLevel)).toString(), i + 140 - 2, 28, 10);
        g.setColor(0);
        g.fillRect(i, 20, 140, 1);
        g.setColor(0);
        g.drawRect(16 + bonusTotal, 4, 139, 31);
    }

    // Draws a label next to a point, moving it and its anchor so it stays on screen
    private static void drawLabelAt(Graphics g, Sprite sprite, String s, int i, int j, int k, int l, int i1, int j1)
    {
        sprite.measureText(s);
        int k1 = Sprite.textWidth / 2;
        int l1 = i;
        int i2 = j + k;
        // Anchor bits are the Graphics constants. Clearing HCENTER (1) and LEFT (4) and setting
        // RIGHT (8) pins the right edge of the text at x 238. The next branch does the reverse at
        // x 4.
        if(l1 + k1 > 238)
        {
            l1 = 238;
            l = l & ~1 & ~4 | 8;
        } else
        if(l1 - k1 < 4)
        {
            l1 = 4;
            l = l & ~1 & ~8 | 4;
        }
        // A label that would run past y 295 switches from TOP (16) to BOTTOM (32) and sits k above
        // the point instead of below it.
        if(j < 295 && i2 + sprite.getLineHeight() > 295)
        {
            l = l & ~0x10 & ~2 | 0x20;
            i2 = j - k;
        }
        // The visibility test uses the original point, not the moved label; -1 marks a label that
        // is not drawn.
        if(j > 297 || j < 0 || i > 240 || i < 0)
        {
            i2 = -1;
        }
        if(i2 != -1)
        {
            drawOutlinedText(g, sprite, s, l1, i2, l, i1, j1);
        }
    }

    private static void paintWorld(Graphics g)
    {
        if(gameState == 48)
        {
            setCamera(exitPath);
        }
        int i = high16(camPos[0]);
        int j = high16(camPos[1]);
        scrollView2(i, j);
        paintView(g);
        clipTo(g, 0, 0, 240, 297);
        drawMapObjects(g, 0, 0, i, j, 174, 216);
        int k = 0;
        int i1 = toScreenX(i) - k;
        int j1 = toScreenY(j) - k;
        if(gameState == 0)
        {
            buildGrid(i1, j1);
            drawGrid(g, 7, 7);
            drawShading(g, 7, 7);
        }
        offsetX = k - worldToScreenX(camPos[0] - targetPos[0]);
        dialogTicks = k - worldToScreenY(camPos[1] - targetPos[1]);
        // -2 is ~1, so bit 0 is cleared here before it is recomputed.
        dirtyFlags &= -2;
        // bit 0 marks the target as lying inside the visible area
        if(offsetX >= 0 && dialogTicks >= 0 && offsetX < 240 && dialogTicks < 297)
        {
            dirtyFlags |= 1;
        }
        int k1 = worldToScreenX(position[0]) - i1;
        int l1 = worldToScreenY(position[1]) - j1;
        int i2 = worldToScreenX(carPos[0]) - i1;
        int j2 = worldToScreenY(carPos[1]) - j1;
        bufferPos = i2;
        bufferLimit = j2;
        bufferMark = k1;
        bufferFlags = l1;
        int l2;
        if((l2 = getTileAt(carPos)) == 4 || isFlagSet2(l2))
        {
            if(gameState == 0)
            {
                setDrawColor(g, 0xff0000);
                g.drawLine(k1, l1, i2, j2);
            }
        } else
        if(gameState == 0 || gameState == 2)
        {
            drawCompass(g);
        }
        boolean flag = gameState == 17 || gameState == 19 || gameState == 48;
        if(!isLocked() || gameState == 48)
        {
            for(int i3 = 0; i3 < 2; i3++)
            {
                if(activeItem != i3 && maskOf(i3) != 10 && !hasFlag(i3))
                {
                    int j3 = worldToScreenX(hitBuffer[i3]) - i1;
                    int k3 = worldToScreenY(bounds[i3]) - j1;
                    sprites[21].drawFrame(g, 1, j3, k3, 0, 0, 0);
                }
            }

            int l3 = worldToScreenX(carPosition[0]) - i1;
            int i4 = worldToScreenY(carPosition[1]) - j1;
            if(gameState != 0)
            {
                sprites[21].drawFrame(g, 0, l3, i4, 0, 0, 0);
            }
            if(flag)
            {
                if(gameState == 17)
                {
                    font.setPalette(--blinkCounter % 2);
                }
                if(!isWaterPos(carPosition))
                {
                    String s = getLabel(activeItem);
                    drawLabelAt(g, font, s, l3, i4, 8, 17, 12, 3);
                }
                font.setPalette(0);
            }
        }
        if(gameState == 0)
        {
            // Flagged tiles use string 158. Other tiles use 104 plus the low nibble of the tile,
            // giving ids 104 to 119.
            String s1 = getString(isFlagSet2(l2) ? 158 : 104 + getLowNibble(l2));
            boolean flag1 = l2 == 4 || isFlagSet2(l2) || flagE;
            if(!flag1)
            {
                int j5;
                if((j5 = getTileShape(carPos)) >= 0)
                {
                    drawLayer(j5, g, i2, j2);
                }
            } else
            {
                drawLayer(2, g, i2, j2);
                if(flagE)
                {
                    s1 = getString(169);
                }
            }
            int k5 = flag1 ? 0 : 12;
            int l5 = flag1 ? 2 : 1;
            String s2 = getString(114 + currentCourse);
            font.measureText(s1);
            int i6 = Sprite.textWidth / 2;
            int j6 = i2 + 0;
            // 17 is TOP|HCENTER. At the edges, 24 (TOP|RIGHT) and 20 (TOP|LEFT) keep the name
            // within x 4..238, as in drawLabelAt.
            int k6 = 17;
            if(j6 + i6 > 238)
            {
                j6 = 238;
                k6 = 24;
            } else
            if(j6 - i6 < 4)
            {
                j6 = 4;
                k6 = 20;
            }
            font.measureText(s1);
            // The course name sits one line height plus 6 pixels below the tile name drawn at j2 +
            // 37.
            drawOutlinedText(g, font, s2, j6, j2 + 37 + Sprite.textHeight + 6, k6, k5, l5);
            int j4 = flag1 ? 2 : 7;
            drawOutlinedText(g, font, s1, j6, j2 + 37, k6, k5, j4);
        }
        if(isUnitIdle(activeItem))
        {
            updateMotion();
            drawPoints(g, branchCount, 85);
        }
        if((gameState == 0 || gameState == 11 || gameState == 19 || gameState == 2) && !hasFlag(activeItem))
        {
            drawSprite(g, 39, k1 + 1, l1 + 1);
            drawSprite(g, 27, k1, l1);
            bossPhase = 27;
        }
        if(gameState == 5)
        {
            drawLandingEffects(g, i1, j1);
            if(arrowX < frameIndex)
            {
                int k4[];
                // l4 is minus half of k4[2], so k7 comes from k4[0] plus half of k4[2]. k8 is the
                // whole-unit part of k4[2], halved.
                int l4 = -((k4 = pathPoints[arrowX])[2] >> 1);
                int j7 = k4[2];
                int k7 = worldToScreenX(k4[0] - l4) - i1;
                int l7 = worldToScreenY(k4[1] + j7) - j1;
                int i8 = worldToScreenX(k4[0]) - i1;
                int j8 = worldToScreenY(k4[1]) - j1;
                int k8 = k4[2] >> 16 >> 1;
                if(k4[2] >> 16 > 0 && arrowX < cameraAngle)
                {
                    drawSprite(g, 38, k7, l7);
                } else
                if(arrowX < cameraAngle)
                {
                    drawSprite(g, 39, i8 + 1, j8 + 1);
                }
                if(arrowX < cameraAngle)
                {
                    int l8 = angleToScale(k8, 1);
                    if(startMarker == 0 || arrowX < startMarker)
                    {
                        // animFrame cycles through 0, 1, 2.
                        animFrame = (animFrame + 1) % 3;
                    }
                    drawMenuItem(g, l8, i8, j8);
                }
                int i9 = k4[0];
                int j9 = k4[1] - k4[2];
                if(arrowX == 0)
                {
                    // The first path point jumps the camera there. Later points, up to elapsed,
                    // scroll toward it instead.
                    clampScroll(i9, j9);
                } else
                if(arrowX < elapsed)
                {
                    bufferSize++;
                    if(bufferSize > 768)
                    {
                        bufferSize = 768;
                    }
                    scrollView(i9, j9);
                }
                paintTarget(g, 164, 80);
            }
        }
        clipTo(g, 0, 0, 240, 297);
        drawStatus(g, 95, 5, 20);
        if(gameState == 48)
        {
            // Corner brackets 15 pixels long, set 10 pixels in from each edge of the 240 x 297
            // view.
            setDrawColor(g, 0xffff2222);
            g.drawLine(10, 10, 25, 10);
            g.drawLine(10, 10, 10, 25);
            g.drawLine(230, 10, 215, 10);
            g.drawLine(230, 10, 230, 25);
            g.drawLine(230, 287, 215, 287);
            g.drawLine(230, 287, 230, 272);
            g.drawLine(10, 287, 25, 287);
            g.drawLine(10, 287, 10, 272);
        } else
        {
            drawMenuPanel(g);
        }
        if(gameState == 0 && depth == 1)
        {
            sprites[31].drawFrame(g, 12, 240, 297, 0, 0, 0);
            if(focusOnSub)
            {
                sprites[31].drawFrame(g, 5, 240, 297, 0, 0, 0);
            }
        }
        // (windDirection * 10 + 225) / 450 is windDirection / 45 rounded to nearest, then kept to
        // 0..7. For example, windDirection 23 gives 1.
        drawWindIndicator(g, (windDirection * 10 + 225) / 450 & 7);
        if(gameState == 5 && attacking)
        {
            sprites[19].drawFrame(g, 30, 180, 247, 0, 0, 0);
            // With no tilt and no turn, both arrow actors are dropped, so the next input plays its
            // animation from the start.
            if(cameraX == 0 && tilt == 0)
            {
                sprites[19].drawFrame(g, 31, 180, 247, 0, 0, 0);
                leftArrow = null;
                fontSprite = null;
            } else
            {
                int i7 = -1;
                if(tilt > 0)
                {
                    i7 = 1;
                }
                if(tilt < 0)
                {
                    i7 = 0;
                }
                if(i7 != -1)
                {
                    // The actor is created on demand and dropped once its animation is done. A
                    // tilt above 0 plays animation 1, and a tilt below 0 plays animation 0.
                    if(leftArrow == null)
                    {
                        leftArrow = new Actor();
                        leftArrow.init(sprites[19], i7);
                        leftArrow.setPosition(180, 247);
                    }
                    leftArrow.draw(g);
                    if(leftArrow.isDone())
                    {
                        leftArrow = null;
                    } else
                    {
                        leftArrow.update(frameTime);
                    }
                }
                i7 = -1;
                if(cameraX > 0)
                {
                    i7 = 2;
                }
                if(cameraX < 0)
                {
                    i7 = 3;
                }
                if(i7 != -1)
                {
                    if(fontSprite == null)
                    {
                        fontSprite = new Actor();
                        fontSprite.init(sprites[19], i7);
                        fontSprite.setPosition(180, 247);
                    }
                    fontSprite.draw(g);
                    if(fontSprite.isDone())
                    {
                        fontSprite = null;
                    } else
                    {
                        fontSprite.update(frameTime);
                    }
                }
            }
        }
        drawHoleInfo(g);
        drawOverlay(g);
        drawHud(g);
    }

    // Draws the status message over the map view, as the 3D and green views do
    private static void drawOverlay(Graphics g)
    {
        if(statusText != null)
        {
            fontSmall.setPalette(1);
            fontSmall.drawString(g, statusText, 120, 153, 17);
        }
    }

    public static int flagLifetime = 0;

    public static int flagAngle = 0;

    public static int flagTimer;

    public static int itemStartX;

    public static int destX = -1;

    public static int[] bonusCounters;

    public static int bufferSize;

    /**
     * Each entry is {x, y, anchor}. 17 is TOP | HCENTER and 33 is BOTTOM | HCENTER, about x 120.
     */
    public static final int[][] TEXT_POSITIONS = {{120, 62, 17}, {120, 270, 33}, {120, 64, 17}, {120, 66, 17}, {120, 270, 33},
            {120, 166, 17}, {120, 166, 17}, {120, 160, 17}};

    public static int holdTime = 1500;

    public static int selSum = 0;

    public static int selectionValid = 0;

    public static int previousIndex = -1;

    public static int levelWidth;

    public static int originX;

    public static int originY;

    public static int hoverIndex = -1;

    public static int lastKeyPressed = -2;

    public static String[] messages;

    public static int seedValue = 0;

    public static final int[] START_OFFSET = {0, 0, 73728};

    public static int trackCount;

    public static byte[] keyBuffer = new byte[10];

    public static int[] waypoints;

    public static int layerCount;

    public static byte[][] byteTables = new byte[7][];

    public static short[] tileCodes = {4625, 4610, 4384, 4369, 4130, 289, 4114, 8704, 528, 8993, 8707, 8497, 8722, 8467, 4402,
            8483, 13073, 4896, 13345, 13075, 12609, 13090, 12836, 8771, 12852, 17426, 5169};

    public static int placingState;

    public static int steeringValue;

    public static int[] vertX;

    public static int[] vertY;

    public static int[] vertColor;

    private static void drawStatus(Graphics g, int x, int y, int anchor) {
        String s1 = null;
        String s2 = null;
        int strOff1 = 0;

        switch (gameState) {
            case 5:
                strOff1 = 1;
                if (17 == anchor) {
                    s1 = formatValueUnit(halfDistance(targetPos, position));
                } else {
                    s2 = formatValueUnit(halfDistance(targetPos, position));
                }
                break;
            case 48:
                strOff1 = 2;
                y -= 3;
                s1 = getString(179);
                break;
            default:
                break;
        }

        // With anchor 17 (TOP | HCENTER), only s1 is drawn, in the game type's style. Any other
        // anchor draws s1 in style 2 and then s2 in style 1, at the same point.
        if (17 == anchor) {
            if (s1 == null) {
                return;
            }
            drawOutlinedText(g, font, s1, x, y, anchor, 0, strOff1);
            return;
        } else if (s1 != null) {
            drawOutlinedText(g, font, s1, x, y, anchor, 0, 2);
        }

        if (s2 == null) {
            return;
        }
        drawOutlinedText(g, font, s2, x, y, anchor, 0, 1);
    }

    /**
     * Centres the view on the given fixed-point position, clamped to the map.
     */
    private static void scrollView(int x, int y) {
        // 348 << 14 equals 87 << 16, which is half of the 174-pixel view width, so the given point
        // ends up centred. Likewise, 432 << 14 is 108 pixels, half of the 216-pixel height.
        x -= 348 << 14;
        y -= 432 << 14;

        if (x < 0) {
            x = 0;
        }
        // The largest left edge is the map width in pixels minus the view width; for example, 20
        // tiles give 320 - 174 = 146. The upper clamp runs last, so a map narrower than the view
        // produces a negative position.
        int maxPos = (mapWidth2 * 16 - 174) << 16;
        if (x > maxPos) {
            x = maxPos;
        }

        if (y < 0) {
            y = 0;
        }
        maxPos = (mapHeight2 * 16 - 216) << 16;
        if (y > maxPos) {
            y = maxPos;
        }
        // The camera eases toward the target through slots 0 and 1. camPos takes the stepped slot
        // position, not the target itself.
        setSlotMotion(0, x >> 16, 1, bufferSize);
        stepSlotMotion(0);
        setSlotMotion(1, y >> 16, 1, bufferSize);
        stepSlotMotion(1);

        camPos[0] = slotPosition(0) << 16;
        camPos[1] = slotPosition(1) << 16;

        snapCamera();
    }

    private static void drawLandingEffects(Graphics g, int dsx, int dsy) {
        int rx;
        int ry;
        for (int i2 = 0; i2 < 32; i2++) {
            // Both field 1 and field 2 must be 1 for an entry to be drawn. Field 2 is cleared once
            // its layer's animation finishes, so each entry plays through only once.
            if (eventState[slotIndex(i2, 1)] == 1 && eventState[slotIndex(i2, 2)] == 1) {
                rx = toScreenX(high16(eventState[slotIndex(i2, 4)]));
                ry = toScreenY(high16(eventState[slotIndex(i2, 5)]));
                drawLayer(eventState[slotIndex(i2, 3)], g, rx - dsx, ry - dsy);
                if (isSlotDone(eventState[slotIndex(i2, 3)])) {
                    eventState[slotIndex(i2, 2)] = 0;
                }
            }
        }
    }

    private static void drawTrackObjects(Graphics objectLayer, int dx, int dy, int isx, int isy, int width, int height) {
        // Only the rows between the track indices for the visible band, widened by 120 pixels
        // above and below, are scanned. The same 120-pixel margin filters x below.
        int y1 = findTrackIndex((isy - 120) << 16);
        int y2 = findTrackIndex((isy + height + 120) << 16);
        int x1 = isx - 120;
        int x2 = isx + width + 120;
        int xshift = dx - toScreenX(isx);
        int yshift = dy - toScreenY(isy);
        for (int t = y1; t < y2; t++) {
            if ((cellTable[t][4] & 1) != 0 && cellTable[t][3] != 31) {
                int px = cellTable[t][0] >> 16;
                int py = cellTable[t][1] >> 16;
                if (x1 <= px && px <= x2) {
                    int layerIdx = cellTable[t][3];
                    int mode = 0;
                    Sprite layer = getLayer(layerIdx);
                    // Layer 1 always uses frame 29, whatever the row stores.
                    int frameIdx = layerIdx == 1 ? 29 : cellTable[t][9];
                    if (frameIdx >= 0 && layer != null) {
                        layer.drawFrame(objectLayer, frameIdx, toScreenX(px) + xshift, toScreenY(py) + yshift, cellTable[t][10], 0, mode);
                    }
                }
            }
        }
    }

    private static void drawMapObjects(Graphics g, int dsx, int dsy, int isx, int isy, int width, int height) {
        int xshift = dsx - toScreenX(isx);
        int yshift = dsy - toScreenY(isy);
        for (int u = 0; u < lastInput; u++) {
            // The loop stops at the first empty actor slot. Later actors are not drawn, and the
            // candidate overlay below is skipped as well.
            if (actorList[u] == null) {
                return;
            }
            int screenX = (toScreenX(collisionMap[u][0]) >> 16) + xshift;
            int screenY = (toScreenY(collisionMap[u][1]) >> 16) + yshift;
            if (screenX >= -120 && screenY >= -120 && screenX <= width + 120 && screenY <= height + 120) {
                actorList[u].setPosition(screenX, screenY);
                actorList[u].draw(g);

                // Each visible actor advances its animation on about half of the frames, chosen at
                // random.
                if (randomBelow(2) == 0) {
                    actorList[u].update(frameTime);
                }
            }
        }

        if (candidateIndex >= 0) {
            int px = cellTable[candidateIndex][0] >> 16;
            int py = cellTable[candidateIndex][1] >> 16;
            int layerIdx1 = cellTable[candidateIndex][3];
            if (getLayer(layerIdx1) != null) {
                // Mode 1 applies only to this one paint and is reset to 0 straight after, so the
                // layer's other users are not affected.
                getLayer(layerIdx1).setPalette(1);

                getLayer(layerIdx1).drawFrame(g, cellTable[candidateIndex][9], toScreenX(px) + xshift, toScreenY(py) + yshift, cellTable[candidateIndex][10], 0, 0);
                getLayer(layerIdx1).setPalette(0);
            }
        }
    }

    private static void drawCompass(Graphics g) {
        // alternates the dash colour every two segments, shifting each frame
        int m = 3 - (frameCount & 3);
        if (bossActive) {
            m = 0;
        }
        int xoff = 0 - worldToScreenX(camPos[0]);
        int yoff = 0 - worldToScreenY(camPos[1]);
        int ox = xoff + worldToScreenX(position[0]);
        int oy = yoff + worldToScreenY(position[1]);
        int dx = carPos[0] - position[0];
        int dy = carPos[1] - position[1];
        // The course angle is given in tenths of a degree and is converted to 4096 units per turn;
        // for example, 450 becomes 512.
        int angle = colorTable[currentCourse] * 4096 / 3600;
        // The arc's peak height is half the car-to-position distance times the tangent of the
        // course angle.
        int len = (int) approxSqrt(((long) dx * (long) dx) + ((long) dy * (long) dy) >> 16) * sinFixed(angle) / (2 * cosFixed(angle)) >> 8;
        int k;
        int kx;
        int ky;
        int nx;
        int ny;
        nx = ox;
        ny = oy;
        for (k = 0; k < 32; k++) {
            kx = xoff + worldToScreenX((position[0] + (dx * k >> 5)));
            // For k from 0 to 31, the sine argument runs from 0 up to just under 2048, so the
            // offset rises and falls like a half-wave. The last point is 31/32 of the way to
            // carPos, and the >> 12 removes the sine's fixed-point scale.
            ky = yoff + worldToScreenY((position[1] + (dy * k >> 5))) - (len * sinFixed(k * 2048 >> 5) >> 12);
            // Bit 1 of m gives two yellow segments followed by two green ones. The starting phase
            // shifts with frameCount, except while the boss is active.
            setDrawColor(g, (m & 2) != 0 ? 0xFFFF22 : 0x77AA00);
            m++;
            g.drawLine(nx, ny, kx, ky);
            nx = kx;
            ny = ky;
        }

    }

    private static void drawMenuPanel(Graphics g) {
        if (isUnitIdle(activeItem) || hasFlag(activeItem)) {
            return;
        }
        clipTo(g, 0, 0, 240, 297);
        setDrawColor(g, 0x000000);
        g.fillRect(0, 0, 240, 34);
        setDrawColor(g, 0x00ffff);
        g.fillRect(0, 32, 240, 2);
        String buf2 = !canAdvance
                ? new StringBuffer().append(getString(19 + maskOf(activeItem))).append("\n").append(getString(174)).toString()
                : getString(175);
        font.setPalette(7);
        // The text wraps at 200 pixels and is centred on x 120.
        short[] lengths = font.wrapText(buf2, 200);
        font.drawWrapped(g, buf2, lengths, 120, 17, 0, -1, 3);
    }

    private static void drawMenuItem(Graphics g, int index, int position, int baseFrame) {
        // HALF_STEP is 27 / 3 = 9, so index is capped at 190. 100 maps to frame 27 and 190 maps to
        // 0. There is no lower cap, so 90 gives 30.
        if (index > 100 + HALF_STEP * 10) {
            index = 100 + HALF_STEP * 10;
        }
        bossPhase = 27 - ((index - 100) / 10 * 3);
        drawSprite(g, bossPhase + animFrame, position, baseFrame);
    }

    private static void drawSprite(Graphics graphics, int frame, int x, int y) {
        int w = finalScreen.getFrameWidth(frame);
        int h = finalScreen.getFrameHeight(frame);

        // frames below 38 are drawn centred on the point
        if (frame < 38) {
            finalScreen.drawFrame(graphics, frame, x - (w >> 1), y - (h >> 1), 0, 0, 0);
        } else {
            finalScreen.drawFrame(graphics, frame, x, y, 0, 0, 0);
        }
    }

    private static int angleToScale(int a, int scale) {
        return (100 + (100 * a / (50 - a))) << (scale - 1);
    }

    private static void allocVertexArrays() {
        if (vertColor == null) {
            // 49 entries, one per vertex of the 7 by 7 grid.
            vertColor = new int[49];
        }
        if (vertX == null) {
            vertX = new int[49];
        }
        if (vertY == null) {
            vertY = new int[49];
        }
        if (shortTable2 == null) {
            shortTable2 = new short[49];
        }
    }

    private static int fixedDiv(int a, int b) {
        // The divide happens before the shift, so a 16.16 value becomes a whole 8-pixel cell
        // number. For example, 100 << 16 divided by 8 is 12.5 << 16, which gives cell 12.
        return (a / b) >> 16;
    }

    private static void buildGrid(int tileScaleX, int tileScaleY) {
        cellX = fixedDiv(carPos[0], 8);
        cellY = fixedDiv(carPos[1], 8);

        // The grid origin sits 3 cells (7 >> 1) left of and above the car's cell, which centres
        // the 7 by 7 grid on it.
        vertX[0] = worldToScreenX((cellX * 8) << 16) - tileScaleX - halveX(22) * (7 >> 1);
        vertY[0] = worldToScreenY((cellY * 8) << 16) - tileScaleY - halveY(22) * (7 >> 1);

        int k = 0;
        int yOff = vertY[0];
        int xOff;
        for (int y = 0; y < 7; y++) {
            xOff = vertX[0];
            for (int x = 0; x < 7; x++) {
                cellFlags[x + y * 7] = cellType(x - (7 >> 1), y - (7 >> 1));
                // 1000 is only a placeholder, and the second loop overwrites it.
                shortTable2[x + y * 7] = 1000;
                vertX[k] = xOff;
                xOff += halveX(22);
                vertY[k] = yOff;
                k++;
            }

            yOff += halveY(22);
        }

        // Index 24 is cell (3,3), the car's own cell, and it is the height reference.
        shortTable2[24] = 0;
        // This second pass must follow the first, because heightDelta reads neighbouring cellFlags
        // entries, and those must all be filled in before it runs.
        for (int y = 0; y < 7; y++) {
            for (int x = 0; x < 7; x++) {
                int map = x + y * 7;
                if (x != 3 || y != 3) { // the centre cell keeps height 0
                    shortTable2[x + y * 7] = heightDelta(x, y);
                }
                vertColor[map] = colorForHeight(shortTable2[x + y * 7]);
            }

        }
    }

    private static int colorForHeight(short delta) {
        int c;
        if (delta == 0) {
            c = 0x9EFF99;
        } else {
            if (delta > 0) {
                c = 0xFF9B59;
            } else {
                c = 0x5BB5FF;
            }
        }
        return c;
    }

    private static short heightDelta(int x, int y) {
        int dirX = signum(x - (7 >> 1));
        int dirY = signum(y - (7 >> 1));
        short dh;

        dh = 0;
        // walk from the cell back to the centre, summing slope steps
        while (dirX != 0 && dirX * (x - (7 >> 1)) > 0) {
            // Horizontal steps read bits 4 and 8 of the cell passed through, and vertical steps
            // read bits 1 and 2. Each set bit moves the height by 5, with the sign depending on
            // the walk direction.
            if ((cellFlags[(x - dirX) + y * 7] & 4) > 0) {
                dh = (short) (dirX > 0 ? dh - 5 : (dirX < 0 ? dh + 5 : dh));
            }
            if ((cellFlags[(x - dirX) + y * 7] & 8) > 0) {
                dh = (short) (dirX > 0 ? dh + 5 : (dirX < 0 ? dh - 5 : dh));
            }
            x -= dirX;
        }

        // The x walk has already brought x to column 3, so the vertical part of the path always
        // runs down the centre column.
        while (dirY != 0 && dirY * (y - (7 >> 1)) > 0) {
            if ((cellFlags[x + (y - dirY) * 7] & 1) > 0) {
                dh = (short) (dirY > 0 ? dh - 5 : (dirY < 0 ? dh + 5 : dh));
            }
            if ((cellFlags[x + (y - dirY) * 7] & 2) > 0) {
                dh = (short) (dirY > 0 ? dh + 5 : (dirY < 0 ? dh - 5 : dh));
            }
            y -= dirY;
        }

        return dh;
    }

    private static int cellType(int x, int y) {
        int cx = cellX + x;
        int cy = cellY + y;
        cx *= 8;
        cy *= 8;
        int tx = cx >> 4;
        int ty = cy >> 4;
        int rawIdx = tx + ty * mapWidth2;
        int idx = 0;
        // Outside
        if (cx < 0 || cy < 0 || tx >= mapWidth2 || ty >= mapHeight2) {
            return 0;
        }
        idx = cellIndex2[rawIdx] & 0xFFFF;
        if (idx == 0xFFFF) {
            return 0;
        }
        // Each tile holds 16 mask rows, one per pixel row, with bit 15 for column 0; a set bit
        // marks the pixel as blocked, and such a cell reports type 0.
        int data = tileMask[(idx << 4) + (cy & 0xF)];
        if ((data & (0x8000 >> (cx & 0xF))) != 0) {
            return 0;
        }
        idx = columnState[idx];
        idx *= 3;
        if (idx < 0 || idx > animFrames.length) {
            return 0;
        }
        // The code keeps only the signs of the first two entries of the triple. A negative first
        // entry sets bit 8 and a positive one sets bit 4; a negative second entry sets bit 2 and a
        // positive one bit 1. For example, a = -3 and b = 7 give 9.
        int a = animFrames[idx];
        int b = animFrames[idx + 1];

        if (a < 0) {
            if (b < 0) {
                return 10;
            }
            if (b == 0) {
                return 8;
            }
            return 9;
        }
        if (a == 0) {
            if (b < 0) {
                return 2;
            }
            if (b == 0) {
                return 0;
            }
            return 1;
        }
        if (b < 0) {
            return 6;
        }
        if (b == 0) {
            return 4;
        }
        return 5;
    }

    private static void drawGrid(Graphics g, int lineX, int lineY) {
        if (gameState != 0) {
            return;
        }

        for (int y = 0; y < lineY; y++) {
            // Horizontal edges are drawn first, then vertical ones, each coloured by its starting
            // vertex; this only happens in game type 0.
            for (int x = 0; x < lineX - 1; x++) {
                int i = x + y * lineX;
                setDrawColor(g, vertColor[i]);
                g.drawLine(0 + vertX[i], 0 + vertY[i], 0 + vertX[(x + 1) + y * lineX], 0 + vertY[(x + 1) + y * lineX]);
            }
        }
        for (int x = 0; x < lineX; x++) {
            for (int y = 0; y < lineY - 1; y++) {
                int i = x + y * lineX;
                setDrawColor(g, vertColor[i]);
                g.drawLine(0 + vertX[i], 0 + vertY[i], 0 + vertX[x + (y + 1) * lineX], 0 + vertY[x + (y + 1) * lineX]);
            }
        }
    }

    private static void drawShading(Graphics g, int lineX, int lineY) {
        int dh;
        int a;
        int b;
        int x;
        int y;
        if (gameState != 0) {
            return;
        }

        int i = 0;
        setDrawColor(g, (~0));
        for (int iy = 0; iy < lineY; iy++) {
            for (int ix = 0; ix < lineX - 1; ix++) {
                // The dot moves along each edge at a speed that grows with its height difference,
                // and the % wraps it back to the start. With animPhase 10 and dh 5, a = 10000 of
                // 65536. A flat edge gives a = 0, so the dot sits on the far vertex.
                dh = shortTable2[i + 1] - shortTable2[i];
                if (dh < 0) {
                    b = (animPhase * (-dh) * 200) % 65536;
                    a = 65536 - b;
                } else {
                    a = (animPhase * dh * 200) % 65536;
                    b = 65536 - a;
                }
                x = (a * vertX[i] + b * vertX[i + 1]) >> 16;
                y = (a * vertY[i] + b * vertY[i + 1]) >> 16;
                g.drawLine(x - 1, y, x, y);
                i++;
            }
            // This extra step skips the last vertex of each row, which has no right-hand
            // neighbour.
            i++;
        }
        for (int ix = 0; ix < lineX; ix++) {
            for (int iy = 0; iy < lineY - 1; iy++) {
                i = ix + iy * lineX;
                dh = shortTable2[i + lineX] - shortTable2[i];
                if (dh < 0) {
                    b = (animPhase * (-dh) * 200) % 65536;
                    a = 65536 - b;
                } else {
                    a = (animPhase * dh * 200) % 65536;
                    b = 65536 - a;
                }
                x = (a * vertX[i] + b * vertX[i + lineX]) >> 16;
                y = (a * vertY[i] + b * vertY[i + lineX]) >> 16;
                g.drawLine(x, y - 1, x, y);
            }
        }
    }

    // ---- Game logic ----

    private static int rankOf(int index) {
        return pathTurns[index];
    }

    private static void startRound2() {
        // A car resting on water goes back to placing instead of starting the round.
        if (isWaterPos(carPosition)) {
            startPlacing();
            return;
        }

        setSelectionActive(true);

        angularVelocity2 = 0;
        dragAccum = 0;
        cameraAngle2 = 0;
        if (0 != depth) {
            autoPilot2 = false;
        }
        backgroundDrawn = false;
        angleFrom = atan2Vectors(carPos[0] - carPosition[0], carPos[1] - carPosition[1]);
        targetAngle = atan2Vectors(targetPos[0] - carPosition[0], targetPos[1] - carPosition[1]);
        hitCount2 = cosFixed(angleFrom);
        cosD = sinFixed(angleFrom);
        angleLast = angleFrom;
        updateAimAngle();
        if (gameState == 0) {
            setIdleFrame();
        }
        startLevel(0);
        dirtyFlags |= 2;

        int power = (int) (65536L * cosFixed(aimAngle * 4096 / 360) * windSpeed / 77824L);
        int dir = power >= 0 ? -1 : 1;
        // When |power| is below 1 << 16, steps ranges from 4 down to 1. For example, a power of
        // 40000 gives steps 4 - 2 = 2 and a delta of -32768. A power of 0 gives steps 4 and a
        // delta of -16384, since dir is -1 for any power of 0 or more.
        int steps = 4 - (absolute(power) >> 14);
        int delta = steps == 0 ? dir * 65536 : dir * (65536 / steps);

        fillColumnDeltas(delta);
        copyVector(acceleration, carPos);
        subtractFrom(acceleration, carPosition);
        acceleration[2] = 0;
        copyVector(cameraDir, acceleration);
        normalizeVector(cameraDir);
        // 655360 is 10 << 16, so the point lies 10 units from carPosition along the direction
        // toward carPos, with z dropped.
        scaleVector(cameraDir, 655360);
        rotate2D(cameraDir, 0, -4096);
        addVectors(cameraDir, carPosition);
        int cell;
        flagBlink = !isFlagSet2(cell = getTileAt(cameraDir)) && cell != 4 ? false : false;
        updateAimPoint();

        if (0 == depth) {
            bannerSprite.setFrame(0);
            bannerSprite.frame = bannerSprite.sprite.frameCount(0) / 2;
        }
        scheduleRestart();
    }

    private static void allocEdgeBuffers() {
        for (int i = 0; i < 165; i++) {
            frameData[i] = new byte[200];
        }
        for (int i = 0; i < 165; i++) {
            frameIndexMap[i] = 0;
        }
    }

    private static void setMapByte(int y, int x, int value) {
        // Rows are 65 bytes apart.
        frameBytes[y * 65 + x] = (byte) value;
    }

    private static byte getMapByte(int y, int x) {
        return frameBytes[y * 65 + x];
    }

    private static void clearEdges() {
        edgeCount = 0;
    }

    private static void addEdge(int startPoint, int endPoint, int direction) {
        edgeX[edgeCount] = (short) startPoint;
        edgeY[edgeCount] = (short) endPoint;
        edgeZ[edgeCount] = (short) direction;
        edgeMark[edgeCount] = (byte) (0x00);
        edgeCount++;
    }

    private static void sortEdges() {
        short startPoint, endPoint, direction;
        boolean swapped;
        // bubble sort by row, then by column
        do {
            swapped = false;
            for (int i = 0; i < edgeCount - 1; i++) {
                if ((edgeY[i] > edgeY[i + 1]) || (edgeY[i] == edgeY[i + 1] && edgeX[i] > edgeX[i + 1])) {
                    endPoint = edgeY[i];
                    edgeY[i] = edgeY[i + 1];
                    edgeY[i + 1] = endPoint;
                    startPoint = edgeX[i];
                    edgeX[i] = edgeX[i + 1];
                    edgeX[i + 1] = startPoint;
                    direction = edgeZ[i];
                    edgeZ[i] = edgeZ[i + 1];
                    edgeZ[i + 1] = direction;
                    swapped = true;
                }
            }
        } while (swapped);
        // mark the first and last edge of each row holding more than one edge
        int currentY = -1;
        int startIndex = -1;
        int endIndex = 0;
        int count = 0;
        for (int i = 0; i < edgeCount; i++) {
            if (edgeY[i] != currentY) { // new row
                endIndex = i - 1;
                if (startIndex != -1 && endIndex != -1 && (count = endIndex - startIndex + 1) > 1) {
                    edgeMark[startIndex] = 2;
                    edgeMark[endIndex] = 3;
                }
                startIndex = i;
                currentY = edgeY[i];
            } else {
                edgeMark[i] = ((byte) (i & 1));
            }
        }
        // The last row has no following row to close it, so it is closed here.
        endIndex = edgeCount - 1;
        if (startIndex != -1 && endIndex != -1 && (count = endIndex - startIndex + 1) > 1) {
            edgeMark[startIndex] = 2;
            edgeMark[endIndex] = 3;
        }
    }

    public static final int trackCells = columnCount;

    public static int fogOfWar;

    public static int auxTimer;

    public static int auxStep;

    public static boolean isDirty;

    public static boolean overlayHidden;

    private static void drawShadows() {
        clearEdges();
        // 491520 is 7.5 in 16.16 fixed point, so x * scale >> 16 maps map column 0..64 to 0..480
        // pixels. Subtracting from 480 mirrors it, so x = 64 lands at 0.
        int scale = 491520;
        // frameBytes holds 65 columns per row
        for (int x = 0; x <= 64; x++) {
            int rowStart = x;
            byte prev = frameBytes[rowStart];
            rowStart += 65;
            for (int y = 1; y < 165; y++) {
                byte curr;
                if ((curr = frameBytes[rowStart]) != 4 && curr != 5 && prev == 4) {
                    int scan = rowStart;
                    int rowEnd;
                    // The shadow height is the run of kind 4 above row y. rowEnd stays above 0 and
                    // above y - 15, so the height is at most 14.
                    for (rowEnd = y - 1; rowEnd > 0 && rowEnd > y - 15; rowEnd--) {
                        scan -= 65;
                        if (frameBytes[scan] != 4) {
                            break;
                        }
                    }
                    // 165 - (y + 1) flips the map row so that map row 0 lands at screen row 164.
                    addEdge(480 - (x * scale >> 16), 165 - 1 * (y + 1), (y - rowEnd) * 1);
                }
                prev = curr;
                rowStart += 65;
            }
        }
        sortEdges();
    }

    private static void drawTerrainStripes() {
        int y = 165;
        int scale = 491520;

        for (int x = 0; x < 165; x++) {
            --y;
            byte kind = getMapByte(x, 64);
            byte prev = (byte) -1;
            int len = 1;
            int bx = 0;
            int col1 = -1;
            int col2 = -1;
            int drawn = 0;

            for (int i = 63; i >= 0; i--) {
                if ((prev = getMapByte(x, i)) != kind) {
                    // flush run
                    int value = rankOf(kind);
                    // Run length goes from map cells to pixels (× 7.5) and is drawn in 30-pixel
                    // pieces rounded up. Five cells give 37 pixels and 2 pieces; the overhang is
                    // covered by the next run, which is drawn later at bx.
                    len = len * scale >> 16;
                    int bx2 = bx;
                    int chunks = (len + 29) / 30;

                    for (int k = 0; k < chunks; k++) {
                        drawStripe(y, value, bx2, 30);
                        bx2 += 30;
                    }

                    // draw boundary segment from previous run
                    if (col2 != -1) {
                        drawStripe(y, col1, drawn, 8);
                        drawStripe(y, col2, drawn, 8);
                    }

                    // Boundary frames are 2 * rank + 7 for the left kind and 2 * rank + 6 for the
                    // right. They are drawn 8 wide at the start of the next run, on the next
                    // flush.
                    col1 = (rankOf(kind) << 1) + 7;
                    col2 = (rankOf(prev) << 1) + 6;

                    bx += len;
                    kind = prev;
                    drawn = bx;
                    len = 1;
                } else {
                    len++;
                }
            }

            {
                // final flush
                int value = rankOf(prev);
                len = len * scale >> 16;
                int bx2 = bx;
                int chunks = (len + 29) / 30;

                for (int k = 0; k < chunks; k++) {
                    drawStripe(y, value, bx2, 30);
                    bx2 += 30;
                }

                if (col2 != -1) {
                    drawStripe(y, col1, drawn, 8);
                    drawStripe(y, col2, drawn, 8);
                }
            }
        }
    }

    private static void drawStripe(int y, int value, int drawn, int w) {
		// The stripe texture repeats every 23 rows.
		int i = y % 23;
		Image ti = frameSprites.images[0][value];
		// the buffer is 264 wide; the part past it goes to the upper rows
		if (drawn + w < 264) {
			offscreenGraphics.drawRegion(ti, 0, i, w, 1, 0, drawn, y + 165, 0);
		} else if (drawn >= 264) {
			offscreenGraphics.drawRegion(ti, 0, i, w, 1, 0, drawn - 264, y, 0);
		} else {
			int w1 = 264 - drawn;
            // draw the first (w1) part at the bottom 'y + 165'
			offscreenGraphics.drawRegion(ti, 0, i, w1, 1, 0, drawn, y + 165, 0);
			// draw the remaining 'w - w1' part at the top rows 'y'
			offscreenGraphics.drawRegion(ti, w1, i, w - w1, 1, 0, 0, y, 0);
		}
	}

    private static int computeRowScale(int rowNr) {
        int offset;
        int start;
        int decay;

        // rows below 144 grow slowly, the rest steeply
        if (rowNr < 144) {
            offset = 0;
            start = rowNr;
            decay = 31857;
        } else {
            offset = 4587520;
            start = rowNr - 144;
            decay = 717775;
        }

        offset += start * decay;

        // Clamp to non-negative
        if (offset < 0) {
            offset = 0;
        }

        return offset;
    }

    private static void renderTrackFrame() {
        clipTo(offscreenGraphics, 0, 0, 264, 330);
        // isDirty selects angleLast, and is cleared once this frame is rendered.
        int a = isDirty ? angleLast : angleFrom;

        // The values are shifted by 4 so a 4096 = 1.0 trig value becomes 65536 = 1.0 in 16.16. The
        // >> 12 after multiplying by cosFixed elsewhere treats 4096 as 1.0.
        camRight[0] = cosFixed(a) << 4;
        camRight[1] = -sinFixed(a) << 4;
        camRight[2] = 0;

        // The view edges are camRight turned either way by 750 angle units (of a 4096-unit circle,
        // per the & 0xfff wrap elsewhere).
        long have = sinFixed(750);
        long want = cosFixed(750);

        copyVector(carVecA, camRight);
        rotate2D(carVecA, (int) want, (int) -have);
        copyVector(carVecB, camRight);
        rotate2D(carVecB, (int) want, (int) have);
        copyVector(velocity, camRight);
        // -1638400 is -25.0 in 16.16, so camBase sits 25 units back along camRight from the car.
        scaleVector(velocity, -1638400);
        setVector(camBase, carPosition[0] + velocity[0], carPosition[1] + velocity[1], 0);

        int rowNr;
        for (int x = 0; x < 165; x++) {
            rowNr = computeRowScale(x);
            copyVector(tmpVecA, carVecA);
            scaleVector(tmpVecA, rowNr);
            int acc = 0;
            // Per column the angle advances by 1536000 >> 16 ≈ 23.4 units, and 64 steps give 64 *
            // 1536000 >> 16 = 1500. That is twice 750, so the columns sweep the whole fan between
            // the two edge vectors.
            int off = 1536000;

            for (int y = 64; y >= 0; acc += off, y--) {
                long mx = (long) tmpVecA[0] << 1;
                long my = (long) tmpVecA[1] << 1;
                long cos = cosFixed(acc >> 16);
                long sin = sinFixed(acc >> 16);
                int tmpKind = getClampedIndex(camBase[0] + (int) (mx * cos - my * sin >> 12) >> 16,
                                              camBase[1] + (int) (my * cos + mx * sin >> 12) >> 16);
                setMapByte(x, y, tmpKind);
            }
        }

        drawShadows();
        projectObjects();
        drawTerrainStripes();

        drawHorizontalGradient(offscreenGraphics, 0, 0, 216, 65, 0, -2130706433);
        drawHorizontalGradient(offscreenGraphics, 0, 165, 264, 65, 0, -2130706433);
        // Setting this caches the frame; paintGame2 re-renders only while it is false.
        autoPilot2 = true;
        isDirty = false;
    }

    private static void projectObjects() {
        collectVisibleObjects();
        sortVisibleByDepth();
        mapDirty = true;

        int acc = 0;
        int y = 165;
        for (int x = 0; x < 165; x++) {
            --y;
            copyVector(tmpVecA, carVecA);
            scaleVector(tmpVecA, acc);
            copyVector(tmpVecB, carVecB);
            scaleVector(tmpVecB, acc);
            // The tmp vectors above are scaled by the previous row's value and acc is updated only
            // afterwards. As a result row 0 uses 0, and its zero-length span is caught below.
            acc = computeRowScale(x);
            long dAll = distanceSquaredLong(tmpVecA, tmpVecB);
            if (dAll == 0L) {
                // A zero span would divide by zero at the screen-x step, so it is replaced with
                // 1.0.
                dAll = 1L << 16;
            }

            // The integer part of the squared row scale is compared with the squared distance
            // stored in column 5. An object is placed on the first row that reaches it, and column
            // 8 == 0 keeps it from being placed again.
            long l = (long) acc * (long) acc; long l2 = l >> 32;
            for (int i = 0; i < countC; i++) {
                int cell2 = drawOrder[i];
                if (cellTable[cell2][8] == 0 && cellTable[cell2][5] <= l2) {
                    long dx = cellTable[cell2][0] - camBase[0] - (tmpVecA[0] << 1);
                    long dy = cellTable[cell2][1] - camBase[1] - (tmpVecA[1] << 1);
                    long dot = dy * camRight[0] - dx * camRight[1] >> 1;

                    // The dot product is divided before multiplying by 480, which keeps the
                    // intermediate within long range at the cost of precision.
                    int scrX = absolute((int) (dot / dAll * 480L >> 16));
                    cellTable[cell2][6] = scrX;
                    cellTable[cell2][7] = y;

                    int col;
                    // Nearer rows (larger y) get larger frames. Rows from 90 down get -1 and rows
                    // under 4 get 0; drawing happens only for frames above 0, and a 0 leaves the
                    // object open for later rows.
                    if (y < 4) {
                        col = 0;
                    } else if (y < 8) {
                        col = 2;
                    } else if (y < 15) {
                        col = 4;
                    } else if (y < 25) {
                        col = 6;
                    } else if (y < 40) {
                        col = 8;
                    } else if (y < 60) {
                        col = 10;
                    } else if (y < 90) {
                        col = 12;
                    } else {
                        col = -1;
                    }

                    // Type 1 is always given a visible frame (12 if it is too near), and
                    // pointerRank follows it.
                    if (cellTable[cell2][3] == 1) {
                        if (col < 0) {
                            col = 12;
                        }
                        pointerRank = col;
                    }

                    cellTable[cell2][8] = col;
                }
            }
        }
        autoPilot2 = true;
    }

    private static void drawHorizon(Graphics ob) {
        if (overlayHidden) {
            return;
        }

        int acc = cameraAngle2 << 16;
        int slope = -(acc / 135);

        int y = 0;
        while (y < 169 && y < 165) {
            int sc = 120 + high16(acc);
            int off = 4;
            if (y + 4 > 165) {
                off = 165 - y;
            }

            // The two regions undo the split made in drawStripe: the bottom half (264 wide) is
            // read from row y + 165 and the top half (216 wide) from row y. Both are shifted by
            // sc, so the horizon turns with cameraAngle2.
            drawImageRegion(ob, backgroundImage, sc, y + 165, 264 - sc, off, 0, 0, 132 + y, 0);

            drawImageRegion(ob, backgroundImage, 0, y, 216, off, 0, 264 - sc, 132 + y, 0);
            acc += slope * 4;
            y += 4;
        }
    }

    /** Marks the view for reprojection; when inactive, also clears the current candidate. */
    private static void setSelectionActive(boolean active) {
        mapDirty = true;

        if (active) {
            return;
        }

        flagE = false;
        candidateIndex = -1;
    }

    private static void previewShotPath() {
        // mapDirty is cleared here, so the move is computed once per reprojection.
        if (gameState == 0 && isUnitIdle(activeItem) && mapDirty) {
            mapDirty = false;
            int movePoints =
                findSegmentIndexScaled(distanceValue);

              computeMoveCost(                levelBand(currentCourse),currentCourse,            	movePoints,position,
                carPos,  true,
                true,false,false,true,
                false,9829
            );
            findBlockingObject();
            return;
        }
    }

    private static void findBlockingObject() {
        int[] out = new int[10];
        candidateIndex = -1;
        flagE = false;
        // The first colliding path segment decides. A type 1 hit clears the candidate and still
        // ends the search.
        for (int i = 0; i < frameIndex - 1; i++) {
            int idx = i;
            copyVector(angles, pathPoints[idx + 1]);
            findCollision(out, pathPoints[idx], angles);
            if (out[0] != 1) {
                continue;
            }

            flagE = true;
            candidateIndex = out[1];
            if (cellTable[candidateIndex][3] == 1) {
                flagE = false;
                candidateIndex = -1;
            }
            break;
        }
    }

    private static void paintGame2(Graphics gof) {
        if (!autoPilot2) {
            renderTrackFrame();
        }

        if (!backgroundDrawn) {
           clipTo(offscreenGraphics, 0, 0, 240, 297);
            backgroundDrawn = true;
        }

        clipTo(gof, 0, 0, 240, 297);
        clipTo(gof, 0, 0, 240, 297);

        drawColumns(gof, 132);
        drawHorizon(gof);
        clearPointer(gof);
        drawObjects(gof);
        drawStatusHud(gof);

        if (isUnitIdle(activeItem)) {
            drawSpeedGauge(gof);
        }

        if (gameState == 0
            || gameState == 18
            || (gameState == 19 && resultCode != 3)
            || gameState == 13
            || gameState == 2) {

            finalScreen.begin();
            finalScreen.setAlpha(153);
            drawSprite(gof, 40, 122, 269);
            finalScreen.end();
            drawSprite(gof, 24, 120, 267);
        }

        // input is not handled in these states
        if (gameState == 2 || gameState == 11 || gameState == 18
            || gameState == 41 || gameState == 52 || gameState == 56) {

        } else {
            if (gameState == 19 || gameState == 54) {
                if (isRowFlagged()) {

                } else {
                    handleInput2();
                }
            } else {
                handleInput2();
            }
        }

            // Bit 0 of actorTimers[0] mirrors flagBlink every frame.
            if (flagBlink) {
                actorTimers[0] |= 1;
            } else {
                actorTimers[0] &= ~1;
            }

        paintMarker(gof, 120, 267);
        drawSlot(0, gof, 120, 267);

        if (fadeEffect != null) {
            fadeEffect.draw(gof);
        }

        if (!bannerSprite.isDone()) {
            // Alpha runs from 60% of 256 at the animation's midpoint down to 20% at either end.
            // total must be at least 2, or total / 2 is 0 and the division throws.
            int total = bannerSprite.sprite.frameCount(bannerSprite.animation);
            int delta = Math.abs(total / 2 - bannerSprite.frame);
            int scale = 60 - delta * 40 / (total / 2);
            bannerSprite.sprite.setAlpha(scale * 256 / 100);

            bannerSprite.draw(gof);
        }

        if (isUnitIdle(activeItem)) {
            if (flagBlink) {
                shadowGoalTile();
            }
            updateMotion();
            drawPoints(gof, branchCount, 85);
        }

        clipTo(gof, 0, 0, 240, 297);
        drawMenuPanel(gof);

        // This rounds aimAngle to one of 8 sectors of 45: 30 gives 525 / 450 = 1, and 360 gives 8,
        // which & 7 wraps to 0.
        drawWindIndicator(gof, (aimAngle * 10 + 225) / 450 & 7);

        if (gameState == 0 || gameState == 2) {
            drawHighlight(gof);
        }
        drawStatus(gof);
        drawHoleInfo(gof);

        if (statusText != null) {
            fontSmall.setPalette(1);
            fontSmall.drawString(gof,statusText,120,153,17);
        }

        	drawHud(gof);

        if (bonusReady) {
            if ((inputFlags & 0x1010) != 0) {
                sprites[31].drawFrame(gof,14,110,148,0,0,0);
            } else if ((inputFlags & 0x2040) != 0) {
                sprites[31].drawFrame(gof,13,130,148,0,0,0);
            }
        }
    }

    // Called only while flagBlink is set, and flagBlink is never set to true, so nothing is done.
    private static void shadowGoalTile() {
    }

    private static void drawStatusHud(Graphics g) {
        // The terrain panel slides left by 10 per frame while the pointer center is left of 89.
        // Otherwise it slides back by 10, snapping to 0 once within 10.
        bonusCount = 79 > centerX - 10
                ? bonusCount < -64 ? -74 : bonusCount - 10
                : bonusCount < -10 ? bonusCount + 10 : 0;

        int terrain = getTileIndex(carPosition);
        int terrain2 = -1;
        // Only terrains 0, 1, 3 and 6 have an icon; the others draw nothing. Names come from
        // string id 104 + terrain.
        switch (terrain) {
            case 0:
                terrain2 = 71;
                break;
            case 1:
                terrain2 = 70;
                break;
            case 3:
                terrain2 = 73;
                break;
            case 6:
                terrain2 = 72;
                break;

        }

        if (terrain2 >= 0) {
            sprites[19].drawFrame(g,terrain2,39 + bonusCount,65,0,0,0);
            String terrainName2 = getString(104 + terrain);
            drawWrappedText(g, font, terrainName2,39 + bonusCount, 57 ,17,12,0,12);
        }
    }

        private static void drawWrappedText(Graphics g, Sprite f, String txt, int x, int y,
			int anchor, int color, int bgColor, int rowOffset) {
		int startIndex = 0, endIndex, row = 0;
		// Each newline starts a row rowOffset lower. A trailing newline draws an empty last row,
		// and when color equals bgColor, bgColor is used as the plain text style.
		do {
			endIndex = txt.indexOf("\n", startIndex);
			if (endIndex != -1) {

				if (color != bgColor)
					drawOutlinedText(g, f, txt.substring(startIndex, endIndex), x, y + (row * rowOffset),
							anchor, color, bgColor);
				else {
					f.setPalette(bgColor);
					f.drawString(g, txt.substring(startIndex, endIndex), x, y + (row * rowOffset), anchor);
				}
				startIndex = endIndex + 1;
				row++;
			} else {

				if (color != bgColor)
					drawOutlinedText(g, f, txt.substring(startIndex, txt.length()), x, y + (row * rowOffset),
							anchor, color, bgColor);
				else {
					f.setPalette(bgColor);
					f.drawString(g, txt.substring(startIndex, txt.length()), x, y + (row * rowOffset), anchor);
				}
			}
		} while (endIndex != -1);
	}

    private static void sortVisibleByDepth() {
        // bubble sort by distance
        for (int j = countC - 1; j >= 0; j--) {
            for (int i = 1; i <= j; i++) {
                if (cellTable[drawOrder[i - 1]][5] > cellTable[drawOrder[i]][5]) {
                    int im = drawOrder[i - 1];
                    drawOrder[i - 1] = drawOrder[i];
                    drawOrder[i] = im;
                }
            }
        }
    }

    private static void drawSpeedGauge(Graphics gn) {
        int pos;
        if (offsetX >= 0 && offsetX < 240) {
            pos = offsetX;
        } else {
            int ang = targetAngle2;
            long cos = cosFixed(ang);
            long sin = sinFixed(ang);
            long dx = targetPos[0] - carPosition[0];
            long dy = -(targetPos[1] - carPosition[1]);
            // relative angle to the target, wrapped to -2048..2047
            int angle = atan2Vectors((int) (dx * cos + dy * sin >> 12), -(int) (dy * cos - dx * sin >> 12)) & 0xfff;
            if (angle > 2048) {
                angle -= 4096;
            }
            if (angle < -2048) {
                angle += 4096;
            }
            // 750 angle units span 480 pixels from the center at 120, so angle 750 gives -360,
            // which is then clamped to 20.
            pos = 120 - angle * 480 / 750;
        }

        int x = pos;
        if (pos > 220) {
			if (helpPanel.animation != 5)
				helpPanel.setAnimation(5);
			x = 220;
		} else if (x < 20) {
			if (helpPanel.animation != 6)
				helpPanel.setAnimation(6);
			x = 20;
		} else {
			if (helpPanel.animation != 4)
				helpPanel.setAnimation(4);
		}

        centerX = x;
        helpPanel.setPosition(centerX, 71);
        helpPanel.draw(gn);
        helpPanel.update(frameTime);
        String ds = formatValueUnit(halfDistance(carPosition, targetPos));
        drawOutlinedText(gn, font, ds, centerX, 48, 17, 0, 2);
    }

    private static void drawObjects(Graphics g) {
        drawVisibleSprites(g, 0);
    }

    private static void drawVisibleSprites(Graphics osgx, int cY) {
        int cellNumber;
        int cell;
        int xp;
        int yp;
        Sprite sprite;
        int acc = cameraAngle2 << 16;
        int slope = (cameraAngle2 << 16) / 135;

        offsetX = -1;
        dirtyFlags &= ~1;

        for (int x = countC - 1; x >= 0; x--) {
            cellNumber = drawOrder[x];

            // The sprite is shifted by the same per-row horizon offset that drawHorizon applies,
            // so it stays fixed to the ground.
            xp = cellTable[cellNumber][6]
                - (acc - slope * cellTable[cellNumber][7] >> 16)
                - 120;
            yp = cellTable[cellNumber][7] + 132 + cY;

            if ((cell = cellTable[cellNumber][8]) > 0) {
                switch (cellTable[cellNumber][3]) {

                    case 0:
                        sprite = getTileLayer(cellNumber);
                        break;

                    case 1:
                        dirtyFlags |= 1;
                        offsetX = xp;
                        dialogTicks = yp;
                        // Type 1 frames sit 15 after the distance frame.
                        cell = cell - 0 + 15;
                        sprite = getLayer(1);
                        break;

                    case 5:
                        continue;

                    default:
                        if ((cellTable[cellNumber][4] & 2) != 0) {
                            sprite = getLayer(cellTable[cellNumber][3]);
                        } else {
                            continue;
                        }

                }

                if (sprite != null) {
                    sprite.drawFrame(osgx, cell, xp, yp, 0, 0, 0);
                }
            }
        }
    }

    private static void clearPointer(Graphics og) {
        resetPointer(0);
    }

    private static void resetPointer(int globalX) {
        offsetX = -1;
        dirtyFlags &= ~1;
    }

    private static void collectVisibleObjects() {
        countC = 0;
        long pN1x, pN1y, pN1h,
        pN2x, pN2y, pN2h,
        pN3x, pN3y, pN3h;

        long[] northwestX = new long[3];
        long[] northwestY = new long[3];
        long[] southeastX = new long[3];
        long[] southeastY = new long[3];
        copyToLong(northwestX, carVecA);
        copyToLong(northwestY, carVecB);
        scaleLongVector(northwestX, 0L);
        scaleLongVector(northwestY, 0L);
        addToLong(northwestX, camBase);
        addToLong(northwestY, camBase);
        copyToLong(southeastX, carVecA);
        copyToLong(southeastY, carVecB);
        scaleLongVector(southeastX, 19660800L);
        scaleLongVector(southeastY, 19660800L);
        addToLong(southeastX, camBase);
        addToLong(southeastY, camBase);


        pN1x = (southeastX[1] - northwestX[1]); pN1y = -southeastX[0] + northwestX[0];

        long n1Part1 = mulFixedLong(northwestX[0], -southeastX[1] + northwestX[1]); long n1Part2 =
                mulFixedLong(northwestX[1], southeastX[0] - northwestX[0]); pN1h = n1Part1 + n1Part2;

        pN2x = (southeastY[1] - northwestY[1]); pN2y = -southeastY[0] + northwestY[0];

        long n2Part1 = mulFixedLong(northwestY[0], -southeastY[1] + northwestY[1]); long n2Part2 =
                mulFixedLong(northwestY[1], southeastY[0] - northwestY[0]); pN2h = n2Part1 + n2Part2;

        pN3x = (northwestX[1] - northwestY[1]); pN3y = -northwestX[0] + northwestY[0];

        long n3Part1 = mulFixedLong(northwestY[0], -northwestX[1] + northwestY[1]); long n3Part2 =
                mulFixedLong(northwestY[1], northwestX[0] - northwestY[0]); pN3h = n3Part1 + n3Part2;

        // The y-range spans camBase and the points reached along the two edges and camRight. Only
        // cells indexed from findTrackIndex(minY) up to, but not including, findTrackIndex(maxY)
        // are tested.
        int polarWorld = mulFixed(131072, 19660800);
        int northY = camBase[1] + mulFixed(carVecA[1], polarWorld);
        int southY = camBase[1] + mulFixed(carVecB[1], polarWorld);
        int polarY = camBase[1] + mulFixed(camRight[1], polarWorld);
        int minY = northY;
        int maxY = northY;
        if (minY > southY) {
            minY = southY;
        }
        if (minY > polarY) {
            minY = polarY;
        }
        if (minY > camBase[1]) {
            minY = camBase[1];
        }
        if (maxY < southY) {
            maxY = southY;
        }
        if (maxY < polarY) {
            maxY = polarY;
        }
        if (maxY < camBase[1]) {
            maxY = camBase[1];
        }
        int first = findTrackIndex(minY);
        int last = findTrackIndex(maxY);
        long ellGet;
        for (int i = first; i < last; i++) {
            if (((cellTable[i][4]) & 2) != 0) {
                int px = cellTable[i][0]; int py = cellTable[i][1];
                // keep only cells inside the view triangle
                ellGet = (mulFixedLong(px, pN3x) + mulFixedLong(py, pN3y)) + pN3h;
                if (ellGet > 0L) {
                    continue;
                }
                // A cell is kept only if it lies on the inner side of both view edges, from
                // camBase out to 300 units (19660800 = 300.0) along carVecA and carVecB.
                ellGet = (mulFixedLong(px, pN1x) + mulFixedLong(py, pN1y)) + pN1h;
                if (ellGet > 0L) {
                    continue;
                }
                ellGet = (mulFixedLong(px, pN2x) + mulFixedLong(py, pN2y)) + pN2h;
                if (ellGet < 0L) {
                    continue;
                }
                // Coordinates are shifted by 17, so dist <= 360000 keeps cells within 600 (600² =
                // 360000) of camBase in those units.
                int dx = camBase[0] - px >> 17;
                int dy = camBase[1] - py >> 17;
                int dist = dx * dx + dy * dy;
                if (dist <= 360000) {
                    drawOrder[countC++] = i;
                    // Column 8 is cleared so projectObjects can place the cell this frame.
                    cellTable[i][8] = 0;
                    cellTable[i][5] = dist;
                }
            }
        }
        targetAngle2 = atan2Vectors((carPos[0] - camBase[0]), (carPos[1] - camBase[1]));
    }

  public static int stateValue;

  public static int stateStep;

  public static int keyFlags;

  public static int pointerY;

  public static Sprite backdrop;

  public static int[] dragOrigin = new int[2];

  public static int score;

  public static boolean targetHit;

  public static int hitDepth;

  public static Sprite currentScreen2;

  public static Sprite altFont;

  public static int overlayValue;

  public static int stackDepth;

  /**
   * Sets the per-strip scroll speed. For kind 0, the top two strips stay still and the next two
   * move at half speed. Otherwise the top four stay still. Example: length 6 and kind 0 give {d,
   * d, d/2, d/2, 0, 0}. selectedLevel must index cellKinds (0..2).
   */
  private static void fillColumnDeltas(int totalDelta) {
    boolean storeHalf;
    int top;

    if (cellKinds[selectedLevel] == 0) {
      top = columnDeltas.length - 1 - 2;
      storeHalf = true;
    } else {
      top = columnDeltas.length - 1 - 4;
      storeHalf = false;
    }

    for (int i = top + 1; i < columnDeltas.length; ++i) {
      columnDeltas[i] = 0;
    }

    // in the first kind the two topmost active columns move at half speed
    if (storeHalf) {
      columnDeltas[top--] = totalDelta >> 1;
      columnDeltas[top--] = totalDelta >> 1;
    }

    for (int i = top; i >= 0; --i) {
      columnDeltas[i] = totalDelta;
    }
  }

  /**
   * Each strip is 22 pixels high and the strips are stacked upward from bottom. Offsets advance
   * only while gameState is neither 2 nor 18 and windSpeed is non-zero.
   */
  private static void drawColumns(final Graphics g, final int bottom) {
    if (gameState != 2 && gameState != 18 && windSpeed != 0) {
      for (int i = columnRuns - 1; i >= 0; --i) {
        rowDeltas[i] += columnDeltas[i];
      }
    }

    final int worldBase = cameraAngle2;
    final int worldWidth = bonusPoints * 22;
    int dataOffset = 0;
    int screenY = bottom - columnRuns * 22;

    for (int col = 0; col < columnRuns; ++col) {
      // rowDeltas holds 16.16 fixed-point offsets. The result is wrapped into 0..worldWidth-1 so
      // the strip repeats horizontally.
      int wrappedX = worldBase + (rowDeltas[col] >> 16);

      for (; wrappedX < 0; wrappedX += worldWidth) {
      }
      while (wrappedX >= worldWidth) {
        wrappedX -= worldWidth;
      }

      int startIndex = tileIndex(wrappedX);
      // The loop runs to count inclusive, adding one tile to cover the partly visible tile at the
      // right edge of the 240 pixel width.
      int count = tileIndex(wrappedX + 240 + 1) - startIndex;
      int screenX = -tileOffset(wrappedX);

      for (int i = 0; i <= count; ++i) {
        final int cell = startIndex + dataOffset;
        // Rotations are packed 2 bits per cell, four to a byte, with the first cell in the top
        // bits. Example: cell 5 is byte 1 shifted right by 4.
        final int rotation = (packedIndices[cell >> 2] >> 6 - ((cell & 3) << 1)) & 3;
        soundPlayer.drawTile(g, levelData4[cell], screenX, screenY, rotation);
        startIndex++;
        if (startIndex >= bonusPoints) {
          startIndex = 0;
        }
        screenX += 22;
      }

      // Each strip uses its own row of bonusPoints tiles.
      dataOffset += bonusPoints;
      screenY += 22;
    }
  }

  /**
   * Bit 1 of inputFlags2 starts a round in any intro phase. The other controls act only in
   * gameState 0.
   */
  private static void updateInput2() {
    aborted = false;

    if (!isAwaitingShot()) {
      return;
    }

    if ((inputFlags2 & 1) != 0) {
      startRound();
      return;
    }

    if (gameState != 0) {
      return;
    }

    if ((inputFlags2 & 131072) != 0) {
      flipped = !flipped;
    }

    if ((inputFlags2 & 262144) != 0) {
      selectPrev();
      dirtyFlags |= 2;
      cameraDirty = true;
    }

    if ((inputFlags2 & 524288) != 0) {
      selectNext();
      dirtyFlags |= 2;
      cameraDirty = true;
    }

    if ((inputFlags & 0x1010) != 0) {
      angularVelocity2 = 15;

      // At the ±120 edge, turning either stops while locked or ends the intro by starting the
      // round.
      if (cameraAngle2 <= -120) {
        if (isLocked()) {
          angularVelocity2 = 0;
        } else {
          aborted = true;
          startRound();
          return;
        }
      }
    } else if ((inputFlags & 0x2040) != 0) {
      angularVelocity2 = -15;
      if (cameraAngle2 >= 120) {
        if (isLocked()) {
          angularVelocity2 = 0;
        } else {
          aborted = true;
          startRound();
          return;
        }
      }
    } else {
      angularVelocity2 = 0;
    }

    // dragAccum ramps by one per frame and is held within -10..10. Releasing both direction flags
    // resets it to 0.
    if ((inputFlags & 0x0404) != 0) {
      ++dragAccum;
      if (dragAccum <= 10) {
        return;
      }
      dragAccum = 10;
    } else {
      if ((inputFlags & 0x0900) == 0) {
        dragAccum = 0;
        return;
      }

      --dragAccum;
      if (dragAccum >= -10) {
        return;
      }
      dragAccum = -10;
    }
  }

  /**
   * distanceValue is 16.16 fixed point, kept between 1.0 and the limit from
   * clampCost(firstSlot()). It changes by dragAccum whole units per frame.
   */
  private static void updateAimPoint() {
    if (cameraDirty) {
      angleFrom = atan2Vectors(carPos[0] - carPosition[0],
          carPos[1] - carPosition[1]);
      distanceValue = distance(carPosition, carPos);
      angularVelocity2 = 0;
      dragAccum = 0;
    }

    if (inAngleRange(819)) {
      angularVelocity2 = 0;
    }

    final int prevVelocity = angularVelocity2;
    wrapAngle();
    distanceValue += dragAccum << 16;
    if (distanceValue < 65536) {
      distanceValue = 65536;
    }

    final int maxDistance = clampCost(getMinRow()) << 16;
    if (distanceValue > maxDistance) {
      distanceValue = maxDistance;
    }

    final boolean moved = prevVelocity != 0 || dragAccum != 0;
    if (moved) {
      selectNextRow(distanceValue >> 16);
      dirtyFlags |= 2;
    }

    if (moved || cameraDirty) {
      final long dxFixed = (long) cosFixed(angleFrom) * distanceValue >> 11;
      final long dyFixed = (long) sinFixed(angleFrom) * distanceValue >> 11;
      carPos[0] = carPosition[0] + (int) dxFixed;
      // Subtracted, so a positive sine moves the position toward smaller y.
      carPos[1] = carPosition[1] - (int) dyFixed;
      clampScroll();
      mapDirty = true;
    }

    if (angularVelocity2 != 0 || cameraDirty) {
      final int actorScale = isWaterPos(carPosition) ? 832 : 1500;
      // Angles wrap at 4096. With scale 1500 the limit is 375, which maps to exactly 480 * 375 /
      // 1500 = 120, the clamp bound. With 832 the limit is 208.
      final int localAngleLimit = actorScale * 120 / 480;
      int angleDiff = angleLast - angleFrom;

      if (angleDiff < -localAngleLimit) {
        angleDiff += 4096;
        angleDiff %= 4096;
      } else if (angleDiff > localAngleLimit) {
        angleDiff -= 4096;
        angleDiff %= 4096;
      }

      cameraAngle2 = 480 * angleDiff / actorScale;
      if (cameraAngle2 < -120) {
        cameraAngle2 = -120;
      }
      if (cameraAngle2 > 120) {
        cameraAngle2 = 120;
      }

      if (cameraAngle2 >= -120 && cameraAngle2 <= 120) {
        targetAngle2 = atan2Vectors(carPos[0] - camBase[0],
            carPos[1] - camBase[1]);
      }

      updateAimAngle();
      backgroundDrawn = false;
      dirtyFlags |= 2;
    }

    final int aimDistance = halfDistance(camBase, carPos);
    checkHit(aimDistance);

    if (fadeEffect != null) {
      if (fadeEffect.isDone()) {
        fadeEffect = null;
      } else {
        fadeEffect.update(frameTime);
      }
    }

    tickPhase();

    if (angularVelocity2 < 0) {
      if (!bannerSprite.isDone()) {
        bannerSprite.update(frameTime);
      }
    } else if (angularVelocity2 > 0) {
      // A positive velocity plays the banner backwards. The flag is restored right after so other
      // updates see it forward.
      bannerSprite.reversed = true;
      if (!bannerSprite.isDone()) {
        bannerSprite.update(frameTime);
      }
      bannerSprite.reversed = false;
    }

    // Cleared last, so the recompute steps above run once per change.
    cameraDirty = false;
    idleTimer.update(frameTime);
  }

  /**
   * Runs the aim test once per map change, and only while the active unit is idle and nothing is
   * locked. The first rectangle that contains the test point wins and sets bit 0 of clickCount.
   */
  private static void checkHit(final int aimDistance) {
    if (mapDirty) {
      hitDepth = -1;
      targetHit = false;
    }

    if (!isUnitIdle(activeItem)) {
      return;
    }

    if (!mapDirty || isLocked()) {
      return;
    }

    mapDirty = false;
    final int stepScaled = (cameraAngle2 << 16) / 135;
    final int distSq = aimDistance * aimDistance;

    for (int i = countC - 1; i >= 0; --i) {
      final int obj = drawOrder[i];

      switch (cellTable[obj][3]) {
        case 0:
        case 31:
          // Only objects within aimDistance are tested. That keeps the 16.16 ratio under the
          // square root at most 1.0.
          if (cellTable[obj][5] > distSq) {
            continue;
          }

          final int baseX = cellTable[obj][6];
          final int baseY = cellTable[obj][7];
          final int cameraScaledX = ((cameraAngle2 << 16) - stepScaled * baseY) >> 16;
          final int localOffsetX = baseX - cameraScaledX - 120;
          final int worldOffsetY = baseY + 132;
          final int[] drawArgs = new int[4];
          int normalizedDistance = 128 - (128 * (int) approxSqrt((long) ((cellTable[obj][5] << 16) / distSq)) >> 8);
          int[] shadeRow = shadeTable[normalizedDistance];
          final Sprite targetActor = getTileLayer(obj);

          if (cellTable[obj][8] < 0) {
            continue;
          }

          if (targetActor == null) {
            continue;
          }
          final int tileCount = targetActor.getRectCount(cellTable[obj][8]);
          for (int t = 0; t < tileCount; ++t) {
            if (targetActor == null) {
              continue;
            }
            if (targetActor.getRectCount(cellTable[obj][8]) <= 0) {
              continue;
            }

            targetActor.getRect(drawArgs, cellTable[obj][8], t);

            // Positive rectangle y values are taken 255 lower.
            if (drawArgs[1] > 0) {
              drawArgs[1] -= 255;
            }

            drawArgs[0] += localOffsetX;
            drawArgs[1] += worldOffsetY;
            // Turns width and height into right and bottom edges for the inclusive containment
            // test.
            drawArgs[2] += drawArgs[0];
            drawArgs[3] += drawArgs[1];

            final int testPointX = shadeRow[0];
            final int testPointY = shadeRow[1];
            if (testPointX >= drawArgs[0] && testPointY >= drawArgs[1] && testPointX <= drawArgs[2] && testPointY <= drawArgs[3]) {
              hitDepth = 128 - normalizedDistance;
              targetHit = true;
              clickCount |= 1;
              return;
            }

            // later rectangles are tested against the middle row
            normalizedDistance = 64;
            shadeRow = shadeTable[64];
          }
          break;

        default:
          break;
      }
    }
  }

  private static void drawHud(final Graphics g) {
    if (screenState != 4 || isInGame()) {
      if (dragging && !buttonHeld) {
        g.setColor(15533863);
        g.drawRect(1, 3, 30, 33);
        g.setColor(10745012);
      } else {
        g.setColor(30888);
        g.fillRect(1, 3, 30, 33);
        g.setColor(-4853247);
      }

      g.fillRect(2, 4, 28, 31);
      sprites[31].drawFrame(g, 0, 6, 10, 0, 0, 0);
    }
  }

  private static void drawRegion(final int x, final int y, final int w, final int h) {
    GameCanvas.clipTo(offscreenGraphics, x, y, w, h);
  }

  /**
   * Marker value 255 and layer-B value 65535 mean an empty cell. Layer-B keys beyond glyphWidths
   * are always drawn with rotation 0.
   */
  private static void drawCell(final Graphics g, final int index, int x, int y) {
    if (depth == 1) {
      if (index < 0 || index >= GameCanvas.cellMarkers.length) {
        return;
      }

      int key;
      int layer;
      if ((key = GameCanvas.cellMarkers[index] & 255) != 255) {
        final int rot = GameCanvas.carBytes[index >> 2] >> 6 - ((index & 3) << 1) & 3;
        GameCanvas.dialogFont.drawTile(g, key, x, y, rot);
      }

      if ((key = GameCanvas.cellIndex[index] & 0xffff) != 65535) {
        if (key < GameCanvas.glyphWidths.length) {
          layer = GameCanvas.cellBits[index >> 2] >> 6 - ((index & 3) << 1) & 3;
        } else {
          layer = 0;
        }

        GameCanvas.hudLayer.drawTile(g, key, x, y, layer);
      }
    }

  }

  /**
   * Scrolls the 12 by 15 tile window toward a target given in 16 units per tile. Only the newly
   * exposed strip is redrawn. A jump of a whole window or more, or the first call after
   * gameStarted, redraws everything.
   */
  private static void scrollView2(final int targetX, final int targetY) {
    final int mapW = GameCanvas.mapWidth2;
    final int mapH = GameCanvas.mapHeight2;
    int c = 0;
    boolean fullCopy = gameStarted;

    int delta;
    if (!fullCopy) {
      delta = targetX - (GameCanvas.dragStartX << 4);
      if (delta < 0) {
        // Rounds up. Example: delta -1 gives one column, and -17 gives two.
        c = -delta + 15 >> 4;
        if (c >= 12) {
          fullCopy = true;
        } else {
          GameCanvas.dragStartX -= c;
          GameCanvas.captionIndex -= c;
          if (GameCanvas.captionIndex < 0) {
            // captionIndex and dragEndY stay in 0..11 and 0..14 as offsets into the ring buffer.
            GameCanvas.captionIndex += 12;
          }

          GameCanvas.drawWindow(GameCanvas.dragStartX, GameCanvas.dragStartY, c, 15);
        }
      } else if (delta > 18) {
        c = delta - 1 >> 4;
        if (c >= 12) {
          fullCopy = true;
        } else {
          // Keeps the window inside the map width when scrolling right.
          if (GameCanvas.dragStartX + 12 + c > mapW) {
            c = mapW - 12 - GameCanvas.dragStartX;
          }

          GameCanvas.dragStartX += c;
          GameCanvas.captionIndex += c;
          if (GameCanvas.captionIndex >= 12) {
            GameCanvas.captionIndex -= 12;
          }

          GameCanvas.drawWindow(GameCanvas.dragStartX + 12 - c, GameCanvas.dragStartY, c, 15);
        }
      }
    }

    if (!fullCopy) {
      delta = targetY - (GameCanvas.dragStartY << 4);
      if (delta < 0) {
        c = -delta + 15 >> 4;
        if (c >= 15) {
          fullCopy = true;
        } else {
          GameCanvas.dragStartY -= c;
          GameCanvas.dragEndY -= c;
          if (GameCanvas.dragEndY < 0) {
            GameCanvas.dragEndY += 15;
          }

          GameCanvas.drawWindow(GameCanvas.dragStartX, GameCanvas.dragStartY, 12, c);
        }
      } else if (delta > 24) {
        c = delta - 1 >> 4;
        if (c >= 15) {
          fullCopy = true;
        } else {
          if (GameCanvas.dragStartY + 15 + c > mapH) {
            c = mapH - 15 - GameCanvas.dragStartY;
          }

          GameCanvas.dragStartY += c;
          GameCanvas.dragEndY += c;
          if (GameCanvas.dragEndY >= 15) {
            GameCanvas.dragEndY -= 15;
          }

          GameCanvas.drawWindow(GameCanvas.dragStartX, GameCanvas.dragStartY + 15 - c, 12, c);
        }
      }
    }

    if (fullCopy) {
      GameCanvas.dragStartX = targetX >> 4;
      GameCanvas.dragStartY = targetY >> 4;
      GameCanvas.captionIndex = 0;
      GameCanvas.dragEndY = 0;
      // Past the right or bottom edge, the window is pinned and the excess goes into the ring
      // offset instead.
      if (GameCanvas.dragStartX > mapW - 12) {
        GameCanvas.captionIndex = GameCanvas.dragStartX - (mapW - 12);
        GameCanvas.dragStartX = mapW - 12;
      }

      if (GameCanvas.dragStartY > mapH - 15) {
        GameCanvas.dragEndY = GameCanvas.dragStartY - (mapH - 15);
        GameCanvas.dragStartY = mapH - 15;
      }

      if (GameCanvas.bossActive) {
        GameCanvas.captionIndex = 0;
        GameCanvas.dragEndY = 0;
      }

      // A negative top row draws only the rows from 0 that exist.
      if (GameCanvas.dragStartY < 0) {
        GameCanvas.drawWindow(GameCanvas.dragStartX, 0, 12, 15 + GameCanvas.dragStartY);
      } else {
        GameCanvas.drawWindow(GameCanvas.dragStartX, GameCanvas.dragStartY, 12, 15);
      }
    }

    // Cleared so that only one full redraw is forced.
    GameCanvas.gameStarted = false;
    GameCanvas.cursorX = targetX;
    GameCanvas.cursorY2 = targetY;
  }

  private static void drawWindow(int x, int y, final int w, final int h) {
    final int mapW = GameCanvas.mapWidth2;
    int right = x + w;
    int bottom = y + h;
    if (x < GameCanvas.dragStartX) {
      x = GameCanvas.dragStartX;
    }

    if (right > GameCanvas.dragStartX + 12) {
      right = GameCanvas.dragStartX + 12;
    }

    if (y < GameCanvas.dragStartY) {
      y = GameCanvas.dragStartY;
    }

    if (bottom > GameCanvas.dragStartY + 15) {
      bottom = GameCanvas.dragStartY + 15;
    }

    // The area is first clipped to the 12 by 15 tile window. A request lying wholly outside it
    // draws nothing and flushes nothing.
    if (x < right && y < bottom) {
      GameCanvas.drawRegion(0, 0, 264, 330);
      // Map cells are stored row by row, so cell (x, y) is at y * mapW + x.
      int c = y * mapW;
      // The ring offsets captionIndex and dragEndY turn a map tile into its slot in the wrapping
      // buffer.
      int startX = tileToPixel((x + (GameCanvas.captionIndex - GameCanvas.dragStartX)) % 12);
      int startY = tileToPixel((y + (GameCanvas.dragEndY - GameCanvas.dragStartY)) % 15);
      if (w == 1) {
        int py = startY;

        for (int i = y; i < bottom; ++i) {
          if (py >= 330) {
            py -= 330;
          }

          drawCell(GameCanvas.offscreenGraphics, x + c, startX, py);
          c += mapW;
          py += 22;
        }
      } else if (h == 1) {
        int px = startX;

        for (int i = x; i < right; ++i) {
          if (px >= 264) {
            px -= 264;
          }

          drawCell(GameCanvas.offscreenGraphics, i + c, px, startY);
          px += 22;
        }
      } else {
        int px = startX;

        for (int i = x; i < right; ++i) {
          if (px >= 264) {
            px -= 264;
          }

          int col = c;
          int py = startY;
          for (int j = y; j < bottom; ++j) {
            if (py >= 330) {
              py -= 330;
            }

            drawCell(GameCanvas.offscreenGraphics, i + col, px, py);
            col += mapW;
            py += 22;
          }

          px += 22;
        }
      }

      // the buffer wraps every 12 columns and 15 rows, so the area is flushed in up to four pieces
      final int colStart = (x + GameCanvas.captionIndex - GameCanvas.dragStartX) % 12;
      final int colEnd = (right - 1 + GameCanvas.captionIndex - GameCanvas.dragStartX) % 12 + 1;
      final int rowStart = (y + GameCanvas.dragEndY - GameCanvas.dragStartY) % 15;
      final int rowEnd = (bottom - 1 + GameCanvas.dragEndY - GameCanvas.dragStartY) % 15 + 1;
      int lastX;
      int lastY;
      int lastW;
      int lastH;
      if (colStart < colEnd) {
        if (rowStart < rowEnd) {
          lastX = colStart;
          lastY = rowStart;
          lastW = colEnd - colStart;
          lastH = rowEnd - rowStart;
        } else {
          GameCanvas.drawWrapped(colStart, rowStart, colEnd - colStart, 15 - rowStart);
          lastX = colStart;
          lastY = 0;
          lastW = colEnd - colStart;
          lastH = rowEnd;
        }
      } else if (rowStart < rowEnd) {
        GameCanvas.drawWrapped(colStart, rowStart, 12 - colStart, rowEnd - rowStart);
        lastX = 0;
        lastY = rowStart;
        lastW = colEnd;
        lastH = rowEnd - rowStart;
      } else {
        GameCanvas.drawWrapped(colStart, rowStart, 12 - colStart, 15 - rowStart);
        GameCanvas.drawWrapped(colStart, 0, 12 - colStart, rowEnd);
        GameCanvas.drawWrapped(0, rowStart, colEnd, 15 - rowStart);
        lastX = 0;
        lastY = 0;
        lastW = colEnd;
        lastH = rowEnd;
      }

      GameCanvas.drawWrapped(lastX, lastY, lastW, lastH);
    }
  }

  /**
   * Turns a buffer tile rectangle back into map units (16 per tile) by undoing the ring offsets.
   * Nothing is drawn unless depth is 1.
   */
  private static void drawWrapped(final int x, final int y, final int w, final int h) {
    final int pw = tileToPixel(w);
    final int ph = tileToPixel(h);
    final int px = tileToPixel(x);
    final int py = tileToPixel(y);
    GameCanvas.drawRegion(px, py, pw, ph);
    int col = x - GameCanvas.captionIndex;
    if (col < 0) {
      col += 12;
    }
    final int lx = (col + GameCanvas.dragStartX) << 4;
    int row = y - GameCanvas.dragEndY;
    if (row < 0) {
      row += 15;
    }
    final int ly = (row + GameCanvas.dragStartY) << 4;
    switch (GameCanvas.depth) {
      case 1:
        GameCanvas.drawTrackObjects(GameCanvas.offscreenGraphics, px, py, lx, ly, pw, ph);
        break;
      default:
        break;
    }

  }

  /**
   * Copies the ring buffer to a 240 by 297 view in up to four pieces. The split point is where the
   * buffer wraps at 264 and 330.
   */
  private static void paintView(final Graphics g) {
    GameCanvas.screenGraphics = g;
    final int baseX = GameCanvas.tileToPixel(GameCanvas.captionIndex);
    final int baseY = GameCanvas.tileToPixel(GameCanvas.dragEndY);
    // The cursor counts 16 units per tile and tiles are 22 pixels wide. Example: 8 units past the
    // window edge is 8 * 22 / 16 = 11 pixels.
    int offX = baseX + (GameCanvas.cursorX - GameCanvas.dragStartX * 16) * 22 / 16;
    int offY = baseY + (GameCanvas.cursorY2 - GameCanvas.dragStartY * 16) * 22 / 16;
    if (offX > 264) {
      offX -= 264;
    }

    if (offY > 330) {
      offY -= 330;
    }

    // With offX at most 24, the 240 pixel view ends by 264 and needs no horizontal split. The same
    // holds for offY at most 33, since 33 + 297 = 330.
    boolean applyX = offX < baseX || offX <= 24;
    boolean applyY = offY < baseY || offY <= 33;
    int rx;
    int ry;
    int rw;
    int rh;
    int tx;
    int ty;
    if (applyX) {
      if (applyY) {
        rx = 0;
        ry = 0;
        rw = 240;
        rh = 297;
        tx = 0 - offX;
        ty = 0 - offY;
      } else {
        final int splitH = 330 - offY;
        GameCanvas.drawOffsetRegion(0, 0, 240, splitH, 0 - offX, 0 - offY);
        rx = 0;
        ry = 0 + splitH;
        rw = 240;
        rh = 297 - splitH;
        tx = 0 - offX;
        ty = 0 + splitH;
      }
    } else if (applyY) {
      final int splitW = 264 - offX;
      GameCanvas.drawOffsetRegion(0, 0, splitW, 297, 0 - offX, 0 - offY);
      rx = 0 + splitW;
      ry = 0;
      rw = 240 - splitW;
      rh = 297;
      tx = 0 + splitW;
      ty = 0 - offY;
    } else {
      final int splitW = 264 - offX;
      final int splitH = 330 - offY;
      GameCanvas.drawOffsetRegion(0, 0, splitW, splitH, 0 - offX, 0 - offY);
      GameCanvas.drawOffsetRegion(0 + splitW, 0, 240 - splitW, splitH, 0 + splitW, 0 - offY);
      GameCanvas.drawOffsetRegion(0, 0 + splitH, splitW, 297 - splitH, 0 - offX, 0 + splitH);
      rx = 0 + splitW;
      ry = 0 + splitH;
      rw = 240 - splitW;
      rh = 297 - splitH;
      tx = 0 + splitW;
      ty = 0 + splitH;
    }

    GameCanvas.drawOffsetRegion(rx, ry, rw, rh, tx, ty);
    // screenGraphics is only meant to be set while this method is drawing.
    GameCanvas.screenGraphics = null;
  }

  private static void drawOffsetRegion(final int cx, final int cy, final int cw, final int ch, final int tx, final int ty) {
    GameCanvas.clipTo(GameCanvas.screenGraphics, cx, cy, cw, ch);
    GameCanvas.screenGraphics.drawImage(GameCanvas.backgroundImage, tx, ty, 0);
  }

  /**
   * Replaces the screen stack with a single entry and removes any overlay.
   */
  private static void setScreen(final Sprite n, final int h) {
    GameCanvas.currentScreen2 = n;
    GameCanvas.stackDepth = 1;
    GameCanvas.colorCycle[0] = h;
    GameCanvas.altFont = null;
  }

  private static void setOverlay(final Sprite n, final int h) {
    GameCanvas.altFont = n;
    GameCanvas.overlayValue = h;
  }

	public static int[] targetVector = new int[3];

	public static int introMode;

	public static int columnX;

	public static int listY;

	public static int gravity;

	public static int gridX;

	public static int cornerX;

	public static int cycleIndex;

	public static boolean isWrapped;

	public static int candX;

	public static int candY;

	public static int bannerY2;

	public static int arrowX2;

	public static int arrowY2;

	public static int currentSet;

	public static boolean foundBetter;

	public static int curCost;

	public static int curPoint;

	public static int cursorGroup;

	public static int iconRight;

	public static int angleStart;

	public static int angleEnd;

	public static int bestAngle;

	public static int labelRight;

	public static int endAngle;

	public static int angleCursor;

	public static int evalCount;

	public static int searchCount;

	public static int poseTotal;

	private static void layoutTextAt(String text, int x, int y, int flags, int introArg, int columnArg, int gapArg, boolean wrap) {
		isWrapped = wrap;
		glyphCount = 0;
		buttonGap = gapArg;
		pageY = 0;
		introMode = introArg;
		columnX = columnArg;
		cycleIndex = 0;
		
		int[] breaks = new int[10];
		int lines = Sprite.findBreaks(text, 0, text.length(), '\n', breaks);
		
		int lineAdv = currentScreen2.getLineHeight() + currentScreen2.lineSpacing;
		int lineAdv2 = 0;
		int tmpY;
		int tmpOff;
		int tmpSpan;
		cornerX = -1;
		
		if (altFont != null && lines >= 2) {
			lineAdv2 = altFont.getLineHeight() + altFont.lineSpacing;
			if ((flags & 0x20) != 0) {
				tmpY = y;
				tmpOff = lineAdv + lineAdv2 * (lines - 2);
				y = tmpY - tmpOff;
			}
			else if ((flags & 2) != 0) {
				tmpY = y;
				tmpSpan = lineAdv + lineAdv2 * (lines - 2);
				tmpOff = tmpSpan >> 1;
				y = tmpY - tmpOff;
			}
		}
		else if ((flags & 0x20) != 0) {
			tmpY = y;
			tmpOff = lineAdv * (lines - 1);
			y = tmpY - tmpOff;
		}
		else if ((flags & 2) != 0) {
			tmpY = y;
			tmpSpan = lineAdv * (lines - 1);
			tmpOff = tmpSpan >> 1;
			y = tmpY - tmpOff;
		}
		
		int lineY = y;
		
		for (int line = 0; line < lines; line++) {
			if (altFont != null && line > 0) {
				if (cornerX < 0) {
					cornerX = glyphCount;
				}
				Sprite.segStart = breaks[line] + 1;
				Sprite.segEnd = breaks[line + 1];
				
				String sub = text.substring(breaks[line] + 1, breaks[line + 1]);
				short[] spans;
				if ((spans = altFont.wrapText(sub, 236))[0] > 1) {
					for (int k = 0; k < spans[0]; k++) {
						Sprite.segStart = k > 0 ? spans[(k - 1) * 2 + 1] : 0;
						Sprite.segEnd = spans[2 * k + 1];
						if (sub.charAt(Sprite.segEnd - 1) == ' ')
							Sprite.segEnd--;
						if (sub.charAt(Sprite.segStart) == ' ')
							Sprite.segStart++;
						drawGlyphs(sub, x, lineY, flags, altFont);
						lineY += lineAdv2;
					}
					continue;
				} else {
					drawGlyphs(text, x, lineY, flags, altFont);
				}
				lineY += lineAdv2;
			} else {
				Sprite.segStart = breaks[line] + 1;
				Sprite.segEnd = breaks[line + 1];
				if (line == 0) {
					String sub = text.substring(breaks[line] + 1, breaks[line + 1]);
					short[] spans;
					if ((spans = currentScreen2.wrapText(sub, 236))[0] > 1) {
						lineY -= (spans[0] - 1) * lineAdv / 2;
						for (int k = 0; k < spans[0]; k++) {
							Sprite.segStart = k > 0 ? spans[(k - 1) * 2 + 1] : 0;
							Sprite.segEnd = spans[2 * k + 1];
							if (text.charAt(Sprite.segEnd - 1) == ' ')
								Sprite.segEnd--;
							if (text.charAt(Sprite.segStart) == ' ')
								Sprite.segStart++;
							drawGlyphs(text, x, lineY, flags, currentScreen2);
							lineY += lineAdv;
						}
						continue;
					}
				}
				drawGlyphs(text, x, lineY, flags, currentScreen2);
				lineY += lineAdv;
			}
		}
		Sprite.segStart = -1;
		Sprite.segEnd = -1;
		if (altFont != null) {
			Sprite.segStart = -1;
			Sprite.segEnd = -1;
		}
	}

	private static void layoutTextWrapped(String text, int x, int y, int flags, int arg, int arg2, int arg3){
		layoutTextAt(text, x, y, flags, arg, arg2, arg3, true);
	}

	// Appends the glyphs of the current text segment to the glyph list, storing each one's target position
	private static void drawGlyphs(String text, int x, int y, int flags, Sprite font) {
		int startY = y - font.lineSpacing;
		if ((flags & 0x2B) != 0) {
			font.measureText(text);
			int tmpX;
			int offX;
			if ((flags & 8) != 0) {
				tmpX = x;
				offX = Sprite.textWidth;
				x = tmpX - offX;
			}
			else if ((flags & 1) != 0) {
				tmpX = x;
				offX = Sprite.textWidth >> 1;
				x = tmpX - offX;
			}
			int tmpY;
			int offY;
			if ((flags & 0x20) != 0) {
				tmpY = startY;
				offY = Sprite.textHeight;
				startY = tmpY - offY;
			} else if ((flags & 0x2) != 0) {
				tmpY = startY;
				offY = Sprite.textHeight >> 1;
				startY = tmpY - offY;
			}
		}
		int curX = x;
		int curY = startY;
		int start = Sprite.segStart >= 0 ? Sprite.segStart : 0;
		int end = Sprite.segEnd >= 0 ? Sprite.segEnd : text.length();

		for (int k = start; k < end; k++) {
			char ch;
			if ((ch = text.charAt(k)) <= ' ') {
				if (ch == ' ') {
					int nextX = curX;
					curX = nextX + (font.spaceWidth(0) + font.charSpacing);
				}
				else if (ch == '\u0001') {
					// Colour change marker followed by the colour code
					glyphCodes[glyphCount++] = 255;
					k++;
					glyphCodes[glyphCount++] = text.charAt(k);
				}
				continue;
			}
			int glyph;
			if (ch <= '\u00FF') {
				glyph = Sprite.sharedTable[ch] & 0xFF;
			} else {
				int idx;
				if ((idx = "\u0411\u0413\u0414\u04163\u0418\u0419\u041B\u041F\u0423\u0424\u0426\u0427\u0428\u0429\u042A\u042B\u042C\u0417\u042E\u042F\u0410\u0412\u0421\u0415\u041D\u041A\u041C\u041E\u0420\u0422\u0425\u0423?-\u042D\u0401\u011E\u0130\u015E\u010C\u011A\u0158\u0160\u0164\u010E\u010E\u00DD\u017D\u0147\u016E\u0106\u015A\u0143\u0179\u017B\u017B\u017B\u017B\u017B\u017B\u0104\u0118\u0141\u0141\u00BA"
					.indexOf(ch)) < 0)
					continue;
				
				glyph = idx + 86;
			}
			mapTileHp[glyphCount] = curX;
			mapTileCost[glyphCount] = curY;
			glyphCodes[glyphCount] = glyph;
			glyphCount++;

			int nextX = curX;
			curX = nextX + (font.glyphAdvance(glyph) + font.charSpacing);
		}
	}

	// Sets the start and target positions of every glyph for the given transition mode
	private static void initParticles(int mode) {
		listY = 36000;
		gravity = 0;
		gridX = 34000;
		for (int i = 0; i < glyphCount; i++) {
			switch (mode) {
			case 0:
				int rand1 = randomRange(0, 4095);
				int span = randomRange(240, 297);
				mapTileIds[i] = 120 + (span * cosFixed(rand1) >> 12);
				mapTileX[i] = 148 + (span * sinFixed(rand1) >> 12);
				hitCount[i] = 2;
				break;
			
			case 3:
				mapTileIds[i] = mapTileHp[i];
				mapTileX[i] = i < (glyphCount >> 1) ? -randomRange(1, 297) : (297 + randomRange(0, 297));
				hitCount[i] = 2;
				break;
				
			case 4:
				mapTileIds[i] = -randomRange(1, 240);
				mapTileX[i] = mapTileCost[i];
				hitCount[i] = 2;
				break;
				
			case 6:
				mapTileIds[i] = i < (glyphCount >> 1) ? -randomRange(1, 240) : (240 + randomRange(0, 240));
				mapTileX[i] = mapTileCost[i];
				hitCount[i] = 2;
				break;
				
			case 7:
				mapTileIds[i] = mapTileHp[i] - 240;
				mapTileX[i] = mapTileCost[i];
				hitCount[i] = 2;
				break;
				
			case 102:
				mapTileHp[i] = mapTileIds[i];
				mapTileCost[i] = 297 + randomRange(0, 297);
				hitCount[i] = 2;
				break;
				
			case 104:
				mapTileHp[i] = -randomRange(1, 240);
				mapTileCost[i] = mapTileX[i];
				hitCount[i] = 2;
				break;
				
			case 105:
				mapTileHp[i] = 240 + randomRange(0, 240);
				mapTileCost[i] = mapTileX[i];
				hitCount[i] = 2;
				break;
				
			case 106:
				mapTileHp[i] = i < (glyphCount >> 1) ? -randomRange(1, 240) : (240 + randomRange(0, 240));
				mapTileCost[i] = mapTileX[i];
				hitCount[i] = 2;
				break;
			}
			mapTileIds[i] <<= 16;
			mapTileX[i] <<= 16;
			mapTileHp[i] <<= 16;
			mapTileCost[i] <<= 16;
			mapTileY[i] = 0;
			mapTileFlags[i] = 0;
			dirX[i] = 0;
			dirY[i] = 0;
		}
	}

	private static void updateState() {
		switch (pageY) {
		case 0:
			initParticles(introMode);
			pageY = 1;
		case 1:
			if (!particlesSettled()) {
				return;
			}
			pageY = 2;
			break;
		case 2:
			cycleIndex++;
			if (cycleIndex >= stackDepth) {
				cycleIndex = 0;
			}
			if (buttonGap == -10000 || buttonGap-- > 0) {
				return;
			}
			for (int i = 0; i < glyphCount; i++) {
				mapTileIds[i] >>= 16;
				mapTileX[i] >>= 16;
				mapTileHp[i] >>= 16;
				mapTileCost[i] >>= 16;
			}
			initParticles(columnX);
			pageY = 3;
			break;
		case 3:
			if (particlesSettled())
				pageY = 4;
		default:
			break;
		}
	}

	// Moves each glyph toward its target; returns true once none is moving any more
	private static boolean particlesSettled() {
		boolean allDone = true;
		for (int i = 0; i < glyphCount; i++) {
			Sprite font = cornerX >= 0 && i >= cornerX ? altFont : currentScreen2;
			
			if (glyphCodes[i] == 255) {
				i++;
			}
			else if (hitCount[i] > 0) {
				int vx = (int) ((long) (mapTileHp[i] - mapTileIds[i]) * gridX >> 16);
				int vy = (int) ((long) (mapTileCost[i] - mapTileX[i]) * gridX >> 16);
				int ax = vx - (int) ((long) mapTileY[i] * listY >> 16);
				int ay = vy - (int) ((long) mapTileFlags[i] * listY >> 16);
				ay += gravity;
				if (dirX[i] * ax < 0 || dirY[i] * ay < 0)
					hitCount[i]--;
				
				dirX[i] = ax > 0 ? 1 : -1;
				dirY[i] = ay > 0 ? 1 : -1;
				mapTileY[i] += ax;
				mapTileFlags[i] += ay;
				mapTileIds[i] += mapTileY[i];
				mapTileX[i] += mapTileFlags[i];
				
				if (gravity != 0) {
					int px = mapTileIds[i] >> 16;
					int py = mapTileX[i] >> 16;
					int floorY = 297 - font.getLineHeight() - font.lineSpacing;
					boolean dead = false;
					if (py > floorY) {
						hitCount[i]--;
						if (hitCount[i] > 0) {
							mapTileX[i] = (floorY << 1) - py << 16;
							mapTileFlags[i] = -(mapTileFlags[i] >> 2);
						}
						else {
							mapTileX[i] = -297 * 65536;
							dead = true;
						}
					}
					if (px < 0 || px > 240 || py < 0 || dead) {
						mapTileHp[i] = -240 * 65536;
						mapTileCost[i] = -297 * 65536;
						hitCount[i] = 0;
					}
				}
				allDone = false;
			} else {
				mapTileIds[i] = mapTileHp[i];
				mapTileX[i] = mapTileCost[i];
			}
		}
		return allDone;
	}

	private static void paintScene3(Graphics graphics) {
		if (currentScreen2 != null && pageY < 4 && pageY > 0) {
			if (isWrapped) {
			}
			clipTo(graphics, 0, 0, 240, 297);
			int savedColor = currentScreen2.palette;
			int colorVal2;
			int colorValue = colorVal2 = colorCycle[cycleIndex];
			currentScreen2.setPalette(colorValue);
			if (cornerX >= 0) {
				altFont.setPalette(overlayValue);
			}
			for (int i = 0; i < glyphCount; i++) {
				if (glyphCodes[i] == 255) {
					i++;
					int color;
					if ((color = glyphCodes[i]) == 32)
						color = colorVal2;
					currentScreen2.setPalette(color);
				}
				else {
					(cornerX >= 0 && i >= cornerX ? altFont : currentScreen2)
							.drawFrame(graphics, glyphCodes[i], (mapTileIds[i] >> 16) + (cornerX >= 0 && i >= cornerX ? 0 : 0),
									mapTileX[i] >> 16, 0, 0, 0);
				}
			}
			currentScreen2.setPalette(savedColor);
			clipTo(graphics, 0, 0, 240, 297);

		}
	}

	private static boolean isFinished() {
		if (pageY == 4)
			return true;
			
		return false;
	}

	private static void finish() {
		pageY = 4;
	}

	private static void beginRound(int set) {
		poseTotal = moveCounts[activeItem] & 0xff;
		arrowX2 = moveCounts[activeItem] >> 8 & 0xff;
		currentSet = set;
		hintY = 0;
		selectCandidate(0);
		copyVector(bestPose, candidateBoards[arrowX2]);
		moveCounts[activeItem] = (arrowX2 << 8) + (moveCounts[activeItem] & 0xff);
		attacking = false;
		canAdvance = !hasSave;
		hintLocked = false;
		hitFlash = false;
	}

	private static void chooseNextStep() {
		if (isWaterPos(position)) {
			startPhase();
			return;
		}
		initSearch();
	}

	// Picks the first candidate from start on that lies closer than the threshold
	private static void selectCandidate(int start) {
		int threshold = speedAtPercent(0, scaledCost(100));
		for (int i = start; i < checkpointCount; i++) {
			int dist;
			if ((dist = halfDistance(candidateBoards[i], position)) >= threshold);
				
			else {
				arrowX2 = i;
				return;
			}
		}
	}

	private static void initSearch() {
		arrowY2 = 10000;
		searchCount = 0;
		evalCount = 0;
		curCost = halfDistance(position, candidateBoards[arrowX2]);
		curPoint = keyframes[currentSet][0] << 16;
		if (arrowX2 == 0) {
			curPoint = keyframes[currentSet][1];
		}
		cursorGroup = 0;
		iconRight = 8;
		hintY = 1;
		foundBetter = false;
	}

	private static void stepSearch() {
		int startEvals = evalCount;
		boolean found = false;
		
		while (cursorGroup <= iconRight && !found) {
			int g = cursorGroup;
			found = tryCandidate(curCost, curPoint, arrowX2, 0, g);
			cursorGroup++;
			if (evalCount - startEvals > 1)
				break;
		}
		
		if (cursorGroup > iconRight || found) {
			if (!foundBetter) {
				if (arrowX2 < poseTotal) {
					arrowX2++;
					selectCandidate(arrowX2);
					initSearch();
					iconRight = 8;
					return;
				}
				copyVector(bestPose, candidateBoards[arrowX2]);
				candX = 8;
			}
			hintY = 3;
		}
	}

	private static void startPhase() {
		candY = 1;
		arrowX2 = 0;
		int dist = halfDistance(position, candidateBoards[0]);
		candX = 10;
		if (dist > getFrameSequence(10))
			candX = 9;
			
		bannerY2 = mulFixed(6553600, dist << 16);
		bannerY2 = divFixed(getFrameSequence(candX) << 16, bannerY2);
		bannerY2 += 10;
		bannerY2 = min(100, bannerY2 >> 16);
		bannerY2 = max(20, bannerY2);
		resultCode = computeMoveCost(candY, candX, bannerY2, position, candidateBoards[0], false, false, false, false, false, false, 9829);
		if (resultCode == 3) {
			hintY = 3;
			return;
		}
		copyVector(velocity, pathPoints[frameIndex - 1]);
		subtractFrom(velocity, position);
		copyVector(targetVector, candidateBoards[0]);
		subtractFrom(targetVector, position);
		labelRight = angleBetween(targetVector[0], targetVector[1]);
		endAngle = angleBetween(velocity[0], velocity[1]);
		
		// Bring the angle difference into -180..180
		int diff;
		if ((diff = endAngle - labelRight) > 180) {
			diff -= 360;
		}
		
		if (diff < -180) {
			diff += 360;
		}
		
		angleStart = min(0, diff);
		angleEnd = max(0, diff);
		bestAngle = angleStart;
		angleCursor = angleStart;
		copyVector(bestPose, candidateBoards[0]);
		bestDist = 10000;
		hintY = 2;
	}

	// Tries up to five rotation angles per call and keeps the one closest to the path direction
	private static void refinePhase() {
		for (int i = 0; i < 5; i++) {
			if (angleCursor > angleEnd) {
				break;
			}
			copyVector(acceleration, bestPose);
			subtractFrom(acceleration, position);
			rotateVector(acceleration, angleCursor);
			addVectors(acceleration, position);
			resultCode = computeMoveCost(candY, candX, bannerY2, position, acceleration, false, false, false, false, false, false, 9829);
			if (resultCode == 3) {
				bestAngle = angleCursor;
				break;
			}
			copyVector(velocity, pathPoints[frameIndex - 1]);
			subtractFrom(velocity, position);
			copyVector(targetVector, candidateBoards[0]);
			subtractFrom(targetVector, position);
			labelRight = angleBetween(targetVector[0], targetVector[1]);
			endAngle = angleBetween(velocity[0], velocity[1]);
			int dist;
			if ((dist = absolute(endAngle - labelRight)) < bestDist) {
				bestAngle = angleCursor;
				bestDist = dist;
			}
			angleCursor++;
		}
		
		if (resultCode == 3 || angleCursor > angleEnd) {
			subtractFrom(bestPose, position);
			rotateVector(bestPose, bestAngle);
			addVectors(bestPose, position);
			hintY = 3;
		}
	}

    public static final int indexLimit = maxIndex + 1;

    public static Actor selectedActor;

    public static int logIndex;

    // picks a random move for the active unit from the move table and applies it
    private static void searchMove() {
        setLevel2(candX);
        // Positions are 16.16 fixed point; shifting by 16 gives the integer part.
        int tileType = getTileIndexAt(position[0] >> 16, position[1] >> 16);
        int column = 0;
        int moveFlag = 1;
        int row;
        if (tileType == 2) {
            row = getItemSpeed(activeItem);
            column = 4;
            moveFlag = 3;
        } else if (tileType != 0 && tileType != 3 && tileType != 6) {
            row = getItemRate(activeItem);
        } else {
            row = getItemRange(activeItem);
            column = 2;
            moveFlag = 2;
            predictLanding(bannerY2);
        }
        // && binds tighter than ||, so row 6 is forced either on tile 2 when the stored tile is
        // also 2, or whenever the counter in [2] is positive.
        if (tileType == 2 && levelRewards[activeItem][0] == 2 || levelRewards[activeItem][2] > 0) {
            row = 6;
        }
        // moveTable has 6 bytes per row, read as (low, high) pairs at columns 0, 2 and 4; both
        // values are halved before use.
        byte lowValue = moveTable[row * 6 + column];
        byte highValue = moveTable[row * 6 + column + 1];
        int min = lowValue / 2;
        int max = highValue / 2;
        // Once the item has used this kind of move, the lower bound drops to zero.
        if ((levelRewards[activeItem][1] & moveFlag) != 0) {
            min = 0;
        }
        int angle = randomRange(min, max);
        if (randomBelow(2) != 0) {
            angle = -angle;
        }
        // This rotates bestPose about position: shift it to the origin, rotate, then shift it
        // back.
        subtractFrom(bestPose, position);
        rotateVector(bestPose, angle);
        addVectors(bestPose, position);
        resultCode = computeMoveCost(candY, candX, bannerY2, position, bestPose,
                isStageActive, false, false, false, false, false, 9829);
        levelRewards[activeItem][0] = getTileIndex(position);
        levelRewards[activeItem][1] |= moveFlag;
        if (resultCode != 2 && resultCode != 1) {
            levelRewards[activeItem][2] = 0;
            // Keeps bits 8..15 of the count and adds arrowX2 below them. The counter in [2] resets
            // only on a result other than 1 or 2.
            moveCounts[activeItem] = arrowX2 + (moveCounts[activeItem] & 0xff00);
        } else {
            levelRewards[activeItem][2] = levelRewards[activeItem][2] + 1;
        }
    }

    private static void playTurn() {
        attempts++;
        killCount++;
        // Results 1 and 2 count three attempts in total and set killCount to 2, so the snap check
        // in finishTurn is skipped this turn.
        if (resultCode == 2 || resultCode == 1) {
            attempts += 2;
            killCount = 2;
        }
        // With canAdvance set, the turn ends here, before the pose is stored in carPos.
        if (canAdvance) {
            finishTurn();
            return;
        }
        copyVector(carPos, bestPose);
        if (candY == 1) {
            resetMenuOffset(8);
        } else {
            updateFrame();
        }
        beginPhase(2);
        backgroundDrawn = false;
    }

    private static boolean tryCandidate(int targetCost, int tolerance, int boardIndex, int y, int x) {
        // targetCost is shifted into 16.16 to match the comparison inside searchTarget.
        int found = searchTarget(position, candidateBoards[boardIndex], targetCost << 16, y, x, tolerance);
        searchCount++;
        copyVector(velocity, pathPoints[frameIndex - 1]);
        if (resultCode != 2 && resultCode != 1) {
            int tile;
            if ((tile = getTileIndex(velocity)) == 3) {
                return false;
            }
            int distance = halfDistance(targetPos, velocity);
            // arrowY2 holds the smallest distance to targetPos found so far. Only a strictly
            // closer landing replaces the stored candidate, so ties keep the earlier one.
            if (arrowY2 > distance) {
                arrowY2 = distance;
                candX = x;
                candY = y;
                bannerY2 = found;
                foundBetter = true;
                copyVector(bestPose, candidateBoards[boardIndex]);
                // Returns true only for a new best landing on tile 1 or 2; a landing on tile 3 is
                // rejected outright.
                if (tile == 1 || tile == 2) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    // bisects the move value until the resulting cost is close enough to the target
    private static int searchTarget(int[] pos, int[] board, int targetCost, int y, int x, int tolerance) {
        int low = 4;
        int high = 100;
        int iterations = 0;
        int step = 10;
        int direction = 0;
        int value = bannerY2;
        int lastValue;
        // The step starts at 10 and halves each time the direction flips, while low and high close
        // in on the last values that undershot or overshot. Starting at 30, a cost that is too
        // high gives 20; a cost that is then too low halves the step and gives 25. The search ends
        // after five evaluations, on leaving the bounds, or once within tolerance, and it always
        // returns the value evaluated last.
        do {
            lastValue = value;
            computeMoveCost(y, x, value, pos, board, isStageActive, false, false, false, false, false, 9829);
            evalCount++;
            int next;
            if (bestCost << 16 > targetCost) {
                int tile;
                // An overshoot is accepted at once when it ends on tile 1 or 2 and costs no more
                // than the distance to the target.
                if (((tile = getTileIndex(pathPoints[frameIndex - 1])) == 1 || tile == 2)
                        && bestCost <= halfDistance(position, targetPos)) {
                    return lastValue;
                }
                high = value;
                if (direction == 1) {
                    step >>= 1;
                }
                direction = -1;
                next = value - step;
            } else {
                low = value;
                if (direction == -1) {
                    step >>= 1;
                }
                direction = 1;
                next = value + step;
            }
            value = next;
            // Here next equals value, so this checks the new value against both bounds. A value
            // below 4 or above 100 ends the search.
            if (next < low || value > high) {
                return lastValue;
            }
            iterations++;
        } while (absolute((bestCost << 16) - targetCost) > tolerance && iterations < 5);
        return lastValue;
    }

    private static void resumeSearch() {
        loadSavedMove();
    }

    private static void finishTurn() {
        canAdvance = true;
        hintLocked = true;
        dismissDialog();
        finish();
        resetInput(0);
        if (isUnitActive(activeItem)) {
            // Results 0 and 3 move the unit to the last path point; any other result puts it back
            // at carPosition.
            if (resultCode != 0 && resultCode != 3) {
                copyVector(position, carPosition);
            } else {
                copyVector(position, pathPoints[frameIndex - 1]);
                copyVector(carPosition, position);
                if (resultCode == 3) {
                    // Setting the top four bits of cameraHistory marks the unit; recordMove sets
                    // the same mark.
                    cameraHistory[activeItem] |= 0xf0000000;
                    bitmapBuffer[activeItem] = (byte) (attempts - getCurrentCell(currentLevel));
                }
            }
            int proceed = 1;
            if (!hasFlag(activeItem) && killCount == 1) {
                long distance;
                // This check applies only when the unit has no flag and killCount is 1. Shifted by
                // 16, like the costLimit comparison below, 52000 is about 0.79. Within that
                // distance the unit is placed on the target and one more attempt is counted.
                if ((distance = halfDistanceLong(position, targetPos)) <= 52000L) {
                    copyVector(position, targetPos);
                    attempts++;
                    cameraHistory[activeItem] |= 0xf0000000;
                    bitmapBuffer[activeItem] = (byte) (attempts - getCurrentCell(currentLevel));
                } else if (distance >> 16 > costLimit) {
                    beginPhase(14);
                    proceed = 0;
                }
            }
            if (proceed != 0) {
                phase = 5;
                beginPhase(-1);
                return;
            }
        } else {
            beginPhase(5);
            phase = 2;
            // This index counts back arrowY entries from the last path point.
            arrowX = frameIndex - arrowY - 1;
            clearSlots2();
            int scrollX = pathPoints[arrowX][0];
            int scrollY = pathPoints[arrowX][1] - pathPoints[arrowX][2];
            // On water, the round is not started and the scroll is left unchanged.
            if (isWaterPos(carPosition)) {
                return;
            }
            startRound();
            clampScroll(scrollX, scrollY);
        }
    }

    private static void recordMove(int unit) {
        // logIndex is truncated to a byte here.
        attempts = (byte) logIndex;
        cameraHistory[unit] |= 0xf0000000;
        bitmapBuffer[unit] = (byte) (attempts - getCurrentCell(currentLevel));
    }

    // restores the next recorded move and replays it
    private static void loadSavedMove() {
        int[] entry;
        // countT advances one entry per call; prepareReplay resets it to 0.
        candY = (entry = moveLog[countT++])[0];
        candX = entry[1];
        bannerY2 = entry[2];
        position[0] = entry[3];
        position[1] = entry[4];
        position[2] = entry[5];
        bestPose[0] = entry[6];
        bestPose[1] = entry[7];
        bestPose[2] = entry[8];
        resultCode = computeMoveCost(candY, candX, bannerY2, position, bestPose,
                isStageActive, false, false, false, true, false, 9829);
        playTurn();
    }

    private static void prepareReplay() {
        activeItem = 1;
        copyVector(position, pathX2);
        logIndex = 0;
        countT = 0;
        isStageActive = true;
        if (isUnitActive(activeItem)) {
            chooseNextTarget();
        }
    }

    private static boolean replayStep() {
        if (!isUnitActive(activeItem)) {
            resetLevel();
            return true;
        }
        beginRound(cameraHistory[activeItem] - 1);
        hintY = 0;
        boolean done = false;
        while (!done) {
            // Logging stops one entry short of the array length. When the log is full,
            // prepareReplay resets the counters and the stage flag is cleared.
            if (logIndex >= moveLog.length - 1) {
                prepareReplay();
                isStageActive = false;
                return false;
            }
            // The loop ends only through case 3, which logs one move, or through a full log.
            switch (hintY) {
                case 0:
                    chooseNextStep();
                    continue;
                case 1:
                    stepSearch();
                    continue;
                case 2:
                    refinePhase();
                    continue;
                case 3:
                    {
                        searchMove();
                        int[] lastPoint = pathPoints[frameIndex - 1];
                        int[] entry;
                        (entry = new int[9])[0] = candY;
                        entry[1] = candX;
                        entry[2] = bannerY2;
                        entry[3] = position[0];
                        entry[4] = position[1];
                        entry[5] = position[2];
                        entry[6] = bestPose[0];
                        entry[7] = bestPose[1];
                        entry[8] = bestPose[2];
                        moveLog[logIndex++] = entry;
                        if (resultCode == 0 || resultCode == 3) {
                            copyVector(position, lastPoint);
                        }
                        done = true;
                        continue;
                    }
                default:
                    continue;
            }
        }
        if (resultCode != 3) {
            return false;
        }
        resetLevel();
        chooseNextTarget();
        return true;
    }

    // builds one tile image per distinct (tile, overlay, orientations) combination
    private static void compactTileTable(short[] tiles) {
        Hashtable combinations = new Hashtable();
        int added = 0;
        int length = tiles.length;
        int cellCount = mapWidth2 * mapHeight2;
        for (int cell = 0; cell < cellCount; cell++) {
            int overlay;
            int tile;
            if ((overlay = cellIndex2[cell] & 0xffff) != 65535 && (tile = cellMarkers[cell] & 0xff) != 255) {
                // Each byte holds four cells at two bits each, with the first cell in the top
                // bits. For example, cell 5 reads byte 1 shifted right by 4, which is bits 4..5.
                int tileOrientation = carBytes[cell >> 2] >> 6 - ((cell & 3) << 1) & 3;
                int overlayOrientation = doorData[cell >> 2] >> 6 - ((cell & 3) << 1) & 3;
                // packs overlay orientation, tile orientation, overlay index and tile index
                Integer key = new Integer(overlayOrientation << 30 | tileOrientation << 28 | (overlay & 0xffff) << 14 | tile & 0xffff);
                if (!combinations.containsKey(key)) {
                    // New slots are numbered after the existing tiles.length entries, so existing
                    // tile indices keep their meaning.
                    int slot = length + added;
                    combinations.put(key, new Integer(slot & 0xffff));
                    // cellMarkers keeps only the low 8 bits of the slot.
                    cellMarkers[cell] = (byte) slot;
                    added++;
                } else {
                    Integer slot = (Integer) combinations.get(key);
                    cellMarkers[cell] = (byte) (slot.intValue() & 0xffff);
                }
                Integer overlayKey = new Integer(overlayOrientation << 30 | overlay & 0xffff);
                // Each distinct (orientation, overlay) pair is collected once and numbered from
                // levelTileCount; compactPalette later uses these numbers.
                if (!hashCache.containsKey(overlayKey)) {
                    hashCache.put(overlayKey, new Integer(levelTileCount & 0xffff));
                    levelTileCount++;
                }
            }
        }
        // This is called with the enlarged count before any image is built into the new slots.
        uploadTiles(tiles, added + length);
        byte[] newEngineBytes = new byte[length + added];
        // Existing attributes are copied first, and each new slot then takes the attribute of the
        // tile it was built from. Every slot is written exactly once, so the arbitrary Hashtable
        // order does not matter.
        System.arraycopy(engineBytes, 0, newEngineBytes, 0, engineBytes.length);
        Enumeration keys = combinations.keys();
        while (keys.hasMoreElements()) {
            Integer key = (Integer) keys.nextElement();
            Integer slotValue = (Integer) combinations.get(key);
            int overlayOrientation = key.intValue() >> 30 & 3;
            int tileOrientation = key.intValue() >> 28 & 3;
            int overlay = key.intValue() >> 14 & 0x3fff;
            int tile = key.intValue() & 0x3fff;
            int slot = slotValue.intValue() & 0xffff;
            buildTileImage(dialogFont, (short) tile, columnFlags[overlay], slot, tileOrientation, overlayOrientation);
            newEngineBytes[slot] = engineBytes[tile];
        }
        engineBytes = newEngineBytes;
        dialogFont.refresh();
        System.gc();
    }

    private static void compactTileImages(short[] tiles) {
        Hashtable combinations = new Hashtable();
        int added = 0;
        int length = tiles.length;
        int cellCount = mapWidth2 * mapHeight2;
        // Sized to match cellData, which may be longer than the map; entries past the map stay -1.
        cellIndex = new short[cellData.length];
        for (int cell = 0; cell < cellIndex.length; cell++) {
            cellIndex[cell] = -1;
        }
        for (int cell = 0; cell < cellCount; cell++) {
            int overlay;
            // Cells without an overlay keep their raw tile index, and a raw 0xff tile stays -1.
            if ((overlay = cellIndex2[cell] & 0xffff) == 65535) {
                if (cellData[cell] != -1) {
                    cellIndex[cell] = (short) (cellData[cell] & 0xff);
                }
            } else {
                int tile;
                if ((tile = cellData[cell] & 0xff) != 255) {
                    int tileOrientation = cellBits[cell >> 2] >> 6 - ((cell & 3) << 1) & 3;
                    int overlayOrientation = doorData[cell >> 2] >> 6 - ((cell & 3) << 1) & 3;
                    Integer key = new Integer(overlayOrientation << 30 | tileOrientation << 28 | (overlay & 0xffff) << 14 | tile & 0xffff);
                    if (!combinations.containsKey(key)) {
                        int slot = length + added;
                        combinations.put(key, new Integer(slot & 0xffff));
                        cellIndex[cell] = (short) slot;
                        added++;
                    } else {
                        Integer slot = (Integer) combinations.get(key);
                        cellIndex[cell] = (short) (slot.intValue() & 0xffff);
                    }
                    Integer overlayKey = new Integer(overlayOrientation << 30 | overlay & 0xffff);
                    if (!hashCache.containsKey(overlayKey)) {
                        hashCache.put(overlayKey, new Integer(levelTileCount & 0xffff));
                        levelTileCount++;
                    }
                }
            }
        }
        // cellData is dropped only after every cell has been remapped into cellIndex.
        cellData = null;
        uploadOverlay(tiles, added + length);
        int baseLength = tiles.length;
        mapTilesA = new short[added];
        Enumeration keys = combinations.keys();
        while (keys.hasMoreElements()) {
            Integer key = (Integer) keys.nextElement();
            Integer slotValue = (Integer) combinations.get(key);
            int overlayOrientation = key.intValue() >> 30 & 3;
            int tileOrientation = key.intValue() >> 28 & 3;
            int overlay = key.intValue() >> 14 & 0x3fff;
            int tile = key.intValue() & 0x3fff;
            int slot = slotValue.intValue() & 0xffff;
            buildTileImage(hudLayer, (short) tile, columnFlags[overlay], slot, tileOrientation, overlayOrientation);
            // New slots start at tiles.length, so subtracting it indexes mapTilesA from zero.
            mapTilesA[slot - baseLength] = glyphWidths[tile];
        }
        hudLayer.refresh();
        System.gc();
    }

    // remaps overlay indices to the compacted table and builds the oriented copies
    private static void compactPalette() {
        // This must run after compactTileTable and compactTileImages. Those passes read the
        // original overlay indices from cellIndex2 and fill hashCache, which this pass rewrites
        // and then discards. Cells whose key is missing from hashCache keep their old index.
        int cellCount = mapWidth2 * mapHeight2;
        for (int cell = 0; cell < cellCount; cell++) {
            int overlay;
            if ((overlay = cellIndex2[cell] & 0xffff) != 65535) {
                int orientation = doorData[cell >> 2] >> 6 - ((cell & 3) << 1) & 3;
                Integer key = new Integer(orientation << 30 | overlay & 0xffff);
                if (hashCache.containsKey(key)) {
                    Integer slot = (Integer) hashCache.get(key);
                    cellIndex2[cell] = (short) (slot.intValue() & 0xffff);
                }
            }
        }
        byte[] newColumnState = new byte[levelTileCount];
        // levelTileCount must be at least the old table length, otherwise this copy throws.
        System.arraycopy(columnState, 0, newColumnState, 0, columnState.length);
        short[] newTileMask = new short[16 * levelTileCount];
        System.arraycopy(tileMask, 0, newTileMask, 0, tileMask.length);
        Enumeration keys = hashCache.keys();
        while (keys.hasMoreElements()) {
            Integer key = (Integer) keys.nextElement();
            Integer slotValue = (Integer) hashCache.get(key);
            int overlay = key.intValue() >> 0 & 0xffff;
            int orientation = key.intValue() >> 30 & 3;
            int slot = slotValue.intValue() & 0xffff;
            newColumnState[slot] = mirrorTile(columnState[overlay], orientation);
            // Each tile mask is 16 shorts long, so tile n starts at n << 4.
            copyRotatedTile(newTileMask, slot << 4, tileMask, overlay << 4, orientation);
        }
        columnState = newColumnState;
        tileMask = newTileMask;
        helpSprite = null;
        columnFlags = null;
        hashCache = null;
        // With hashCache set to null, calling either compaction pass after this would fail on the
        // null hashCache.
        levelTileCount = -1;
        System.gc();
    }

    // copies a 16-row bit mask, mirrored according to the orientation 0..3
    private static void copyRotatedTile(short[] dst, int dstOffset, short[] src, int srcOffset, int orientation) {
        switch (orientation) {

            case 1: // mirror the bits of each row
                // This reverses the 16 bits, so 0x0001 becomes 0x8000. The sign-extending shift
                // refills bit 15, but by then pass k has already read original bit k.
                for (int k = 0; k < 16; k++) {
                    short row = src[srcOffset + k];
                    short out = 0;
                    for (int b = 16; b > 0; b--) {
                        out = (short) ((out << 1) | (row & 1));
                        row >>= 1;
                    }
                    dst[dstOffset + k] = out;
                }
                break;

            case 2: // reverse the row order
                for (int k = 0; k < 16; k++) {
                    dst[dstOffset + k] = src[srcOffset + (15 - k)];
                }
                break;

            case 3: // reverse the row order and mirror the bits of each row
                for (int k = 0; k < 16; k++) {
                    short row = src[srcOffset + (15 - k)];
                    short out = 0;
                    for (int b = 16; b > 0; b--) {
                        out = (short) ((out << 1) | (row & 1));
                        row >>= 1;
                    }
                    dst[dstOffset + k] = out;
                }
                break;

            default: // straight copy
                for (int k = 0; k < 16; k++) {
                    dst[dstOffset + k] = src[srcOffset + k];
                }
                break;
        }
    }

    // mirrors or rotates a 22x22 RGB pixel buffer in place
    private static void rotatePixels(int[] px, int orientation) {
        switch (orientation) {
            case 1: // horizontal mirror
                for (int y = 0; y < 22; y++) {
                    int i = y * 22;
                    int j = i + 22 - 1;
                    // Eleven pairs cover all 22 pixels of a row, so no middle pixel is left over.
                    int pairs = 11;
                    while (pairs > 0) {
                        int tmp = px[i];
                        px[i] = px[j];
                        px[j] = tmp;
                        pairs--;
                        i++;
                        j--;
                    }
                }
                break;
            case 2: // vertical mirror
                for (int x = 0; x < 22; x++) {
                    int i = x;
                    // 462 is 21 * 22, the first pixel of the last row.
                    int j = 462 + x;
                    int pairs = 11;
                    while (pairs > 0) {
                        int tmp = px[i];
                        px[i] = px[j];
                        px[j] = tmp;
                        pairs--;
                        i += 22;
                        j -= 22;
                    }
                }
                break;
            case 3: // 180 degree rotation
                // Pixel p swaps with pixel 483 - p. Eleven full rows make 242 pairs, exactly half
                // of the 484 pixels, so every pixel moves once.
                for (int y = 0; y < 11; y++) {
                    int i = y * 22;
                    int j = (21 - y) * 22 + 22 - 1;
                    int pairs = 22;
                    if (y == 11) {
                        pairs = 11;
                    }
                    while (pairs > 0) {
                        int tmp = px[i];
                        px[i] = px[j];
                        px[j] = tmp;
                        pairs--;
                        i++;
                        j--;
                    }
                }
                break;
            default:
                return;
        }
    }

    // shades a tile image with the brightness values of an overlay image
    private static void buildTileImage(Sprite sprite, short tileA, short tileB, int slot, int rotBase, int rotOverlay) {
        boolean transparent = false;
        int[] pixels = new int[484];
        // The rotation below works on this copy, not on the array returned by framePixels.
        System.arraycopy(sprite.framePixels(tileA), 0, pixels, 0, 484);
        int[] overlay = helpSprite.framePixels(tileB);
        rotatePixels(pixels, rotBase & 3);
        rotatePixels(overlay, rotOverlay & 3);
        // Only the low 8 bits of the overlay pixel are used as the shade. Pixels whose alpha byte
        // is zero are left unchanged and make the image keep its alpha channel.
        for (int i = 0; i < 484; i++) {
            int shade = overlay[i];
            if ((pixels[i + 0] & ~0xffffff) == 0) {
                transparent = true;
            } else {
                pixels[i + 0] = blendColor(pixels[i + 0], shade & 0xff);
            }
        }
        sprite.images[0][slot] = Image.createRGBImage(pixels, 22, 22, transparent);
    }

    // darkens the color below 128, brightens it above 128, keeps the alpha
    private static int blendColor(int color, int alpha) {
        if (alpha == 128) {
            return color;
        }
        int red = color >> 16 & 0xff;
        int green = color >> 8 & 0xff;
        int blue = color & 0xff;
        int redTarget;
        int greenTarget;
        int blueBase;
        int blueValue;
        int blueWeight;
        if (alpha < 128) {
            // Below 128, each channel is scaled by alpha / 128. For example, alpha 64 turns red
            // 200 into 100.
            redTarget = 0 * (128 - alpha) + red * alpha >> 7;
            greenTarget = 0 * (128 - alpha) + green * alpha >> 7;
            blueBase = 0 * (128 - alpha);
            blueValue = blue;
            blueWeight = alpha;
        } else {
            alpha -= 128;
            // Above 128, each channel moves toward 255 by (alpha - 128) / 128. For example, alpha
            // 192 turns red 100 into (255*64 + 100*64) >> 7 = 177. At the top end, (255*127 + 255)
            // >> 7 is still 255, so no channel exceeds 8 bits.
            redTarget = 255 * alpha + red * (128 - alpha) >> 7;
            greenTarget = 255 * alpha + green * (128 - alpha) >> 7;
            blueBase = 255 * alpha;
            blueValue = blue;
            blueWeight = 128 - alpha;
        }
        return color & ~0xffffff
                | (redTarget & 0xff) << 16
                | (greenTarget & 0xff) << 8
                | blueBase + blueValue * blueWeight >> 7 & 0xff;
    }

    // appends a (frame, value) pair unless the value repeats the last one
    private static boolean recordVisit(int value) {
        // True when cacheCount is 0 or the last stored value differs. Entry n occupies indices 2n
        // and 2n + 1.
        if (cacheCount != 0 && cacheEntries[(cacheCount - 1 << 1) + 1] != value || cacheCount == 0) {
            // Stores the index of the last path point.
            cacheEntries[cacheCount << 1] = frameIndex - 1;
            cacheEntries[(cacheCount << 1) + 1] = value;
            cacheCount++;
            return true;
        }
        return false;
    }

    private static void clearSlots2() {
        for (int i = 0; i < 32; i++) {
            eventState[slotIndex(i, 1)] = 0;
            eventState[slotIndex(i, 2)] = 0;
            Actor actor;
            // eventState holds 8 ints per slot. Channels are released only for slots whose actor
            // uses sprites[22].
            if ((actor = actors[eventState[(i << 3) + 3]]) != null && actor.sprite == sprites[22]) {
                releaseChannel(eventState[slotIndex(i, 3)]);
            }
        }
    }

    private static void addSlot(int value, int channel) {
        // Takes the first slot whose field 1 is 0. If all 32 slots are busy, nothing is added and
        // no channel is played.
        for (int i = 0; i < 32; i++) {
            if (eventState[slotIndex(i, 1)] == 0) {
                eventState[slotIndex(i, 0)] = value;
                eventState[slotIndex(i, 1)] = 1;
                eventState[slotIndex(i, 2)] = 0;
                eventState[slotIndex(i, 3)] = playChannel(22, channel, 0, 0);
                return;
            }
        }
    }

    public static int frameTick;

    public static short _decTab_table[];

    public static int setWordIndex;

    public static int savedMenuState;

    public static int animOffset;

    public static int dialogCenterY;

    public static boolean autoClose;

    public static int dialogTextX;

    public static int previousDialogState;

    public static int dialogSelection;

    public static boolean isNameEntry;

    public static int listHeight;

    public static int listWidth;

    public static int listTop;

    public static int headerHeight;

    public static int previousMenuHeight;

    public static int previousMenuWidth;

    public static byte cellStates[];

    public static int columnBits;

    public static int bonus2;

    private static void clampPosition() {
        // steps are 11 units in 16.16 fixed point
        if ((inputFlags & 0x1010) != 0) {
            // Left is tested before right, and up before down below, so holding both keys of a
            // pair moves only one way.
            setVector(exitPath, exitPath[0] - 720896, exitPath[1], exitPath[2]);
        } else if ((inputFlags & 0x2040) != 0) {
            setVector(exitPath, exitPath[0] + 720896, exitPath[1], exitPath[2]);
        }

        if ((inputFlags & 0x404) != 0) {
            setVector(exitPath, exitPath[0], exitPath[1] - 720896, exitPath[2]);
        } else if ((inputFlags & 0x900) != 0) {
            setVector(exitPath, exitPath[0], exitPath[1] + 720896, exitPath[2]);
        }

        // 0x3d54 is the union of the four direction masks above, so any movement key sets dirty
        // bit 2.
        if ((inputFlags & 0x3d54) != 0) {
            dirtyFlags |= 2;
        }

        // The margins 120 and 148 are half of the 240 x 297 clip used throughout (148 rounded
        // down), shifted into 16.16. mapWidth and mapHeight are compared directly, so they are in
        // 16.16 too.
        if (exitPath[0] < toLogicalX(120) << 16) {
            exitPath[0] = toLogicalX(120) << 16;
        }
        // The upper bound is applied last, so on a map narrower than both margins it wins.
        if (exitPath[0] > (mapWidth - (toLogicalX(120) << 16))) {
            exitPath[0] = (mapWidth - (toLogicalX(120) << 16));
        }

        if (exitPath[1] < (toLogicalX(148) << 16)) {
            exitPath[1] = (toLogicalX(148) << 16);
        }
        if (exitPath[1] > (mapHeight - (toLogicalX(148) << 16))) {
            exitPath[1] = mapHeight - (toLogicalX(148) << 16);
        }
        if ((inputFlags2 & 1) != 0) {
            // Zeroing hoveredItem first makes endTransition take the startRound2 path.
            hoveredItem = 0;
            endTransition();
            mapReady = false;
        }

        idleTimer.update(frameTime);
    }

    private static void beginTransition(boolean moveCar) {
        // savedMenuState is only taken from a non-map state, so entering again while in the map
        // keeps the state endTransition returns to.
        if (gameState != 0x30) {
            savedMenuState = gameState;

            // endTransition reads hoveredItem: 0 or 2 restarts with startRound2, anything else
            // with startRound.
            hoveredItem = depth;
        }

        setSelectionActive(false);
        beginPhase(0x30);
        if (depth != 1) {
            startRound();
        }

        branchLimit = 1;

        if (moveCar) {
            copyVector(exitPath, carPos);
        }

        pauseDialog();
        finish();
    }

    private static void endTransition() {
        // finish runs before the state is restored, and resumeDialog runs after beginPhase so its
        // gameState check sees the restored state.
        finish();
        beginPhase(savedMenuState);

        if (hoveredItem != 0 && hoveredItem != 2)
            startRound();
        else
            startRound2();
        resumeDialog();
        resetInput(1);
    }

    private static void showDialog(String message, String description,
    		int selection, int paramC, int paramI, boolean paramZ, int paramT) {
    	playerName2 = message;
    	menuTitle = description;
    	dialogSelection = selection;
    	// The low 16 bits give the centre line. Bit 16 moves it down and bit 17 moves it up, each
    	// by half the height taken as at least 74.
    	dialogCenterY = paramC & 0xffff;
        animOffset = 1;

    	dialogState3 = 1;
    	dialogType = paramI;
    	autoClose = paramZ;
    	dialogTimer = paramT;
        if (menuTitle != null)
        	shadowY = dialogType == 0 ? font
                    .wrapText(menuTitle, 210) : font.wrapText(menuTitle,
                    230);
        // Type 0 reaches here only without a title, so the titled case inside serves type 4 with
        // selection 0: 2 title lines give 8 + 3 * 10 = 38.
        if ((dialogType == 0 && menuTitle == null)
                || (dialogType == 4 && dialogSelection == 0)) {
            if (menuTitle != null)
            	dialogHeight = 8 + (shadowY[0] + 1) * 10;
            else
            	dialogHeight = 28;
        } else if (dialogType == 1
                || dialogType == 4
                || dialogType == 0) {
            // This allows one row more than above: 3 lines give 8 + 5 * 10 = 58.
            if (menuTitle != null)
            	dialogHeight = 8 + (shadowY[0] + 2) * 10;
            else
            	dialogHeight = 38;
        } else {
        	dialogTextX = 120;
        	shadowX = font.wrapText(playerName2, 230);
            int scan = font.lineSpacing;
            int scanR = 2;
            // Painting types 3 and 5 uses the same gaps, setting spacing to 5 for type 5.
            if (dialogType != 3) {
                scan = 5;
                scanR = 4;
            }
            // Element 0 of the measure result is used as the line count. For example, type 5 with
            // 2 lines and a 12-pixel line height gives 4 * 4 + 2 * (12 + 5) = 50.
            dialogHeight = 4 * scanR + shadowX[0]
                    * (font.getLineHeight() + scan);
            if (menuTitle != null)
            	dialogHeight += 3 * font.getLineHeight();

            if (menuTitle != null)
            	dialogHeight += 14;
            if ((paramC & 0x10000) != 0)
            	dialogCenterY += max(74, dialogHeight) >> 1;
            if ((paramC & 0x20000) != 0)
            	dialogCenterY -= max(74, dialogHeight) >> 1;
        }
    }

    private static void hideDialog() {
        animOffset = 1;
    	dialogState3 = 0;
    }

    private static void dismissDialog() {
        hideDialog();
    }

    private static void pauseDialog() {
    	// Without this guard a second pause would store 4 as the previous state, and the dialog
    	// could never be resumed.
    	if (dialogState3 == 4)
            return;
    	previousDialogState = dialogState3;

    	dialogState3 = 4;
    }

    private static void resumeDialog() {
    	// While the map view (state 0x30) is active the dialog stays paused; endTransition calls
    	// this again after leaving it.
    	if (dialogState3 == 4 && gameState != 0x30)
            dialogState3 = previousDialogState;
    }

    private static void paintDialog(Graphics g) {

    	updateDialog();
    	// updateDialog runs from here, so the dialog advances one step per paint; states 0 and 4
    	// draw nothing.
    	if (dialogState3 == 0 || dialogState3 == 4) {
            return;
        }

        g.setColor(0x0094DB);
    	if (dialogType == 0) {
            g.setClip(0, 0, 240, 297);
            fillTiles(g, 0, 0, 240, 297, 0, 100);
    	} else if (animOffset == 240) {
            drawBorderBox(g, 1,
                    dialogCenterY - dialogHeight / 2 - 0,
                    240 - 2, dialogHeight);

            g.setClip(0, 0, 240, 297);
        }
    	// Text is drawn only once the dialog has fully slid in, while type 0 still fills the
    	// screen during the slide.
    	if (animOffset != 240) {
            return;
        }

        font.setPalette(0);
        fontSmall.setPalette(0);

        font.setPalette(0);
        int midX = 120;
    	int y = dialogCenterY;
    	switch (dialogType) {
            case 0: {
                int savedSelection = dialogSelection;
                String label = getString(104 + getLowNibble(dialogSelection));
                menuSprite.setPalette(1);
                drawWrappedText(g, menuSprite, label,
                        midX - 4, y + 4, 3, 1, 1, 30);

                int c = 0;
                if (dialogSelection == 0) {
                    c = 5;
                } else if (dialogSelection == 3) {
                    c = 2;
                } else if (dialogSelection == 6) {
                    c = 5;
                } else if (dialogSelection == 1) {
                    c = 3;
                } else if (dialogSelection == 2) {
                    c = 4;
                }

                // The first call above draws the label at (-4, +4) in colour 1 as a shadow behind
                // this one.
                drawWrappedText(g, menuSprite, label, midX, y, 3, c, c, 30);
                dialogSelection = savedSelection;
            }
                break;
    		case 1:
    			setDrawColor(g, 0xF48100);
                g.fillRect(0, dialogCenterY - 12, 240, 25);
                font.drawString(g, playerName2, midX, dialogCenterY - dialogHeight / 2 + 4 + 2,
                        17);

                fontSmall.drawString(g, getString(147), midX, dialogCenterY - 2,
                        3);
    			font.drawString(g, menuTitle, midX,
    					dialogCenterY + dialogHeight / 2 - 4, 33);
    			break;
    		case 4:
    			setDrawColor(g, 0xF48100);
                g.fillRect(0, dialogCenterY - dialogHeight / 2 + 4, 240, 25);
                fontSmall.drawString(g, playerName2, midX, dialogCenterY - dialogHeight / 2
                        + 4 + 0, 17);

    			if (dialogSelection > 0) {
    				font.drawWrapped(g, menuTitle, shadowY, midX,
                            dialogCenterY + 2, 0, -1, 3);
                    font.drawString(g, formatWithPrefix(dialogSelection), midX, dialogCenterY
                            + dialogHeight / 2 - 4, 33);

                } else {
                    font.drawWrapped(g, menuTitle, shadowY, midX,
                            dialogCenterY + dialogHeight / 2 - 4, 0, -1, 33);
    			}
    			break;
    		case 3:
    		case 5: {

                if (menuTitle != null) {
                    setDrawColor(g, 0xF48100);
                    g.fillRect(2, dialogCenterY - dialogHeight / 2 + 6, 240 - 2
                            * 2, 12);
                    font.drawString(g, menuTitle, midX, dialogCenterY - dialogHeight / 2
                            + 13 - 1, 3);
                    y += 8;
                }
                if (dialogType != 3) {
                    font.lineSpacing = 5;
                    y += 4;
                }
                shadowX = font.wrapText(playerName2, 230);
                font.drawWrapped(g, playerName2, shadowX, dialogTextX, y, 0,
                        -1, 3);
                // The font is shared, so spacing goes back to 4; leaving 5 would widen every later
                // text.
                font.lineSpacing = 4;
            }
    			break;
    	}
    }

    private static void updateDialog() {
        switch (dialogState3) {
            case 1:
                // Slide-in from 1 takes eight steps (1, 31, ..., 211, then 241 clamped to 240)
                // before the dialog accepts keys.
                animOffset += 30;
                if (animOffset >= 240) {
                    animOffset = 240;
                    dialogState3 = 2;
                    resetInput(2);
                }
            break;
            case 2: {
                dialogTimer--;

                // Dismissing hides at once with no slide-out; only auto-close goes through state
                // 3. A timer of T starts the slide-out after T + 1 frames in state 2.
                if ((inputFlags2 & 0x4020) != 0)
                    dismissDialog();
                else if (autoClose) {
                    if (dialogTimer < 0)
                        dialogState3 = 3;
                }

            }
            break;
            case 3:
                animOffset -= 50;
                if (animOffset <= 0) {
                    // Slide-out from 240 runs 190, 140, 90, 40, -10. The -10 is held at 0 for one
                    // frame, and the next step reaches exactly -50, which hides the dialog.
                    if (animOffset == -50) {
                        dialogState3 = 0;
                    }
                    animOffset = 0;
                }
            break;
        }
    }

    private static boolean isDialogActive() {
    	if (dialogState3 != 0) {
            return true;
        }

        return false;
    }

    private static void drawPanel(Graphics g, int x, int y, int w, int h, int type) {
        drawPanelFrame(g, -1, 0xFFFFFF, x, y, w, h, type, 0);
    }

    private static void drawPanelFrame(Graphics g, int stringId, int titleColor,
            int x, int y, int w, int h, int type, int e) {
        g.setColor(0xFFFFFF);
        // The white fill leaves 5-pixel corner squares for frames 1-4 of resultScreen; the black
        // 1-pixel outline covers only the straight edges.
        g.fillRect(x + 5, y + 5, w - 10, h - 10);
        g.fillRect(x + 5, y, w - 10, 5);
        g.fillRect(x, y + 5, 5, h - 5 - 5);
        g.fillRect(x + w - 5, y + 5, 5, h - 5 - 5);
        g.fillRect(x + 5, y + h - 5, w - 10, 5);

        g.setColor(0);
        g.fillRect(x + 5, y, w - 10, 1);
        g.fillRect(x, y + 5, 1, h - 5 - 5);
        g.fillRect(x + w - 1, y + 5, 1, h - 5 - 5);
        g.fillRect(x + 5, y + h - 1, w - 10, 1);

        resultScreen.drawFrame(g, 1, x, y, 0, 0, 0);
        resultScreen.drawFrame(g, 2, x + w, y, 0, 0, 0);
        resultScreen.drawFrame(g, 4, x, y + h, 0, 0, 0);
        resultScreen.drawFrame(g, 3, x + w, y + h, 0, 0, 0);

        if (stringId != -1) {
            int titleY = y + 5;
            int centerX = x + (w >> 1);
            g.setColor(titleColor);
            // The title band's top two rows widen by one pixel per side per row before the
            // 19-pixel body, giving a stepped top. e shifts the title left.
            g.fillRect(x + 5, titleY - 2, w - 10, 1);
            g.fillRect(x + 5 - 1, titleY - 1, w - 10 + 2, 1);
            g.fillRect(x + 5 - 2, titleY, w - 10 + (2 << 1), 19);

            font.setPalette(1);
            font.drawString(g, getString(stringId), centerX - e, y + 4 + 9, 3);
        }

        // type adds one extra frame at a corner; other values add none.
        if (type == 0) {
            resultScreen.drawFrame(g, 5, x, y + h, 0, 0, 0);
        } else if (type == 1) {
            resultScreen.drawFrame(g, 6, x + w, y + h, 0, 0, 0);
        } else if (type == 2) {
            resultScreen.drawFrame(g, 0, x + w - 20, y, 3, 0, 0);
        } else if (type == 3) {
            resultScreen.drawFrame(g, 0, x + w - 20, y + h, 1, 0, 0);
        }
    }

	private static boolean isInGame() {
		return (gameState != 16) && (gameState != 56);
	}

    private static void openMainMenu() {
        pauseDialog();
        resetScroll2();
        enterScreen(6, false);
    }

    private static void handleKeyAction(int key) {
        int id;
        switch (key) {
            case 58: {
                resumeDialog();
                // forceRedraw is held true only for the duration of popState.
                if (bossActive) {
                    forceRedraw = true;
                    popState();
                    forceRedraw = false;
                    bossActive = false;
                }
                setScreen(4);
                // This sets paused only when it is not already set, and only for a level other
                // than -1.
                if (!paused)
                    paused = level != -1;
                resetInput(0);
                autoPilot2 = false;
                backgroundDrawn = false;

                gameStarted = true;

                requestMusic(level);
                isDirty = true;
            }
                return;
            case 59:
                bonusReady = true;
                id = 1;
                break;
            case 60:
                enterScreen(18, false);
                return;
            case 61:
                id = 2;
                break;
            case 62:
                id = 0;
                break;
            default:
                return;
        }
        selectMode(id);
    }

    private static void setSoftKeys(int y, int type) {
        groundY = y;
        hintIndex = type;
    }

    private static void paintHint(Graphics g) {
        if ((dirtyMask & 4) != 0) {
            boolean staticScreen = currentScreen == 16;
            // Screen 16 skips the begin/end bracket around the arrow frames.
            if (!staticScreen) {
                arrowSprites.begin();
                arrowSprites.setAlpha(153);
            }

            // A negative hintIndex hides the hint, as does screen 6 or 7 while screenState is 11.
            if (hintIndex >= 0 && (screenState != 11
                    || currentScreen != 6 && currentScreen != 7)) {
                if (isFlagC) {
                    arrowSprites.drawFrame(g, 8, 200, 288, 0, 0, 0);
                } else {
                    arrowSprites.drawFrame(g, 0, 200, 288, 0, 0, 0);
                }
                font.setPalette(0);
                font.drawString(g, getString(hintIndex), 200, 288, 3);
            }
            if (!staticScreen) {
                arrowSprites.end();
            }
            dirtyMask = -1;
        }
    }

    // Copies the progress and board into keyState.
    private static void saveState() {
        // Layout: 0-2 header, 3-20 cellStates, 21-200 answerGrid row by row (10 x 18), 201-210
        // cellScores, 211-220 byteBuf, 221-230 menuLabelIds, 231-240 cameraHistory. keyState needs
        // at least 241 entries, and byte values are sign-extended when widened.
        keyState[0] = cursorPos;
        keyState[1] = selectedLevel;
        keyState[2] = cellCountInUse;

        for (int y = 0; y < 18; ++y) {
            keyState[3 + y] = cellStates[y];
        }
        for (int y = 0; y < 10; ++y)
            for (int x = 0; x < 18; ++x)
                keyState[21 + y * 18 + x] = answerGrid[y][x];

        for (int i = 0; i < 10; ++i)
            keyState[201 + i] = cellScores[i];

        for (int i = 0; i < 10; ++i)
            keyState[211 + i] = byteBuf[i];

        for (int i = 0; i < 10; ++i)
            keyState[221 + i] = menuLabelIds[i];

		for (int i = 0; i < 10; ++i) {
			// The mask keeps the low 28 bits, so a negative entry is saved as a positive value; -1
			// becomes 268435455.
			keyState[231 + i] = cameraHistory[i] & 0xFFFFFFF;
		}

        // dialogShown marks that keyState holds a snapshot; resetGame2 and loadLevel clear it.
        dialogShown = true;
    }

    private static void clearBuffers() {
        // The sentinels are -1 for scores and times, Integer.MAX_VALUE for best levels, and all
        // bits set in columnBits.
        bonus2 = 9999999;

        columnBits = -1;
        for (int i = 0; i < bestScores2.length; i++) {
            bestScores2[i] = -1;
        }
        for (int i = 0; i < bestTimes2.length; i++) {
        	bestTimes2[i] = -1;
        }
        for (int i = 0; i < bestLevels.length; i++) {
        	bestLevels[i] = Integer.MAX_VALUE;
        }

    }

    private static void resetGame2(boolean earnBonus) {

        bonusUnlocked = true;
        defaultEdgeFlag = 0;
        coins = 0;
        bonus2 = 20000;
        headline = "";
        difficulty3 = 2;
        for (int i = 0; i < columnCount; i++) {
            setColumnBits(i, 0);
        }
        // All columns are cleared first and then only column 0 is set, matching cell (0, 0) and
        // bestLevels[0] below.
        setColumnBits(0, 1);
        for (int i = 0; i < columnCount; i++) {
            for (int j = 0; j < 18; j++) {
            	setCellState(i, j, 2);
            }
        }
        for (int i = 0; i < bestTimes2.length; i++) {
            bestTimes2[i] = 0;
        }
        setCellValue(0, 0, 1);
        for (int i = 0; i < bestLevels.length; i++) {
            bestLevels[i] = -1;
        }
        bestLevels[0] = 0;

        for (int z = 0; z < boardRows.length; z++) {
            // Each row is sized from levelData, so boardRows must not be longer than levelData.
            boardRows[z] = new byte[levelData[z].length];
            for (int y = 0; y < boardRows[z].length; y++) {
                boardRows[z][y] = 0;
            }
        }

        dialogShown = false;

        // Zeroing keyState along with dialogShown drops any saved snapshot.
        for (int i = 0; i < keyState.length; i++) {
            keyState[i] = 0;
        }

        clearProgress();

        resetScores();

        if (earnBonus) {
            persistState(true);
        }
    }

    private static void loadLevel(int stageIndex) {
        // resetGame2 does not persist here, so state is written once, after the stage values are
        // set.
        resetGame2(false);
        dialogShown = false;

        defaultEdgeFlag = (byte) stageIndex;

        // The stat is cut to 16 bits and stored in a short, so 40000 reads back as -25536.
        coins = (short) (getBaseStat(stageIndex, 0) & 0xFFFF);

        headline = getString(19 + defaultEdgeFlag);

        bonusUnlocked = false;
        persistState(true);
        isNameEntry = false;

    }

    private static void drawBorderBox(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);

        // The background image is redrawn under the box except on screen states 3 and 4 or while a
        // boss is active.
        if (screenState != 4 && !bossActive && screenState != 3) {
            g.drawImage(backgroundImage, 0, 0, 0);
        }

        // d is the corner frame width. The middle band spans the full width, and the top and
        // bottom strips fill between the corners; with h = 60 and d = 8 the middle band is 44
        // high.
        int d = winScreen.getFrameWidth(0);
        fillPatternCache(-939515830);
        tileBackground(g, x, y + d, w, h - (d << 1));
        tileBackground(g, x + d, y, w - (d << 1), d);
        tileBackground(g, x + d, y + h - d, w - (d << 1), d);
        winScreen.begin();
        winScreen.setAlpha(200);
        winScreen.drawFrame(g, 0, x, y, 0, 0, 0);
        winScreen.drawFrame(g, 0, x, y + h, 2, 0, 0);
        winScreen.drawFrame(g, 0, x + w, y, 1, 0, 0);
        winScreen.drawFrame(g, 0, x + w, y + h, 3, 0, 0);
        winScreen.end();
        g.setColor(0xcccccc);
        g.drawLine(x, y + d, x, y + h - d - 1);
        g.drawLine(x + w - 1, y + d, x + w - 1, y + h - d - 1);
        g.drawLine(x + d, y, x + w - d - 1, y);
        g.drawLine(x + d, y + h - 1, x + w - d - 1, y + h - 1);
        // Callers rely on the clip being back to the full screen.
        g.setClip(0, 0, 240, 297);
    }

    private static void resetScroll2() {
        listHeight = -1;
        listWidth = 0;
        previousMenuHeight = -1;
        previousMenuWidth = 0;
        setSlotMotion(3, -1, 4, 0);
        setSlotMotion(2, 0, 4, 0);
    }

    private static void initScroll(int height, int headerMask, int width) {
        listHeight = 0;
        listWidth = 0;
        previousMenuHeight = 0;
        previousMenuWidth = 0;

        listTop = height;
        headerHeight = height - (headerMask / 2);

        setSlotMotion(3, 0, 4, 0);
        setSlotMotion(3, headerMask, 1, 512);

        setSlotMotion(2, 0, 4, 0);
        setSlotMotion(2, width, 1, 512);

        isPopupShown = false;
    }

    private static void updateMenuHeight() {
        previousMenuWidth = listWidth;
        // Slot 2 drives listWidth and slot 3 drives listHeight, whatever the method names say.
        stepSlotMotion(2);
        listWidth = slotPosition(2);
    }

    private static void updateMenuWidth() {
        previousMenuHeight = listHeight;
        stepSlotMotion(3);
        listHeight = slotPosition(3);
    }

    private static void updateScroll2() {
        if (listHeight == -1) {
            return;
        }
        // Opening (isPopupShown false) grows the width first and the height once the width stops;
        // closing shrinks the height first, then the width.
        if (!isPopupShown) {
            updateMenuHeight();
            if (listWidth == previousMenuWidth)
                updateMenuWidth();
        } else {
            updateMenuWidth();
            if (listHeight == previousMenuHeight)
                updateMenuHeight();
        }

        if (listHeight != previousMenuHeight || listWidth != previousMenuWidth) {
            // 0xffb sets every low bit except 4, so the hint drawn by paintHint is not repainted
            // while the box moves.
            dirtyMask |= 0xffb;
        } else {
            // A closing box ends with its width at -1, as aimed by initMenuBox, and only then is
            // removed by listHeight = -1.
            if (listWidth < 0) {
                isPopupShown = false;
                listWidth = 0;
                listHeight = -1;
            }
        }
    }

    private static void initMenuBox() {
        for (int y = 0; y < 18; ++y) {
            itemLabels[y] = null;
        }
        setSlotMotion(2, -1, 1, 384);
        setSlotMotion(3, 0, 1, 384);
        isPopupShown = true;
    }

    private static void paintMenu2(Graphics g) {
        // -1 means no box; resetScroll2 sets it, and updateScroll2 sets it again on close.
        if (listHeight == -1) {
            return;
        }
        // 6 pixels are trimmed from top and bottom: listHeight 100 at listTop 150 gives a box at y
        // 106, 88 high.
        drawMenuBox(g, (240 - listWidth) / 2, listTop - listHeight / 2 + 6, listWidth,
                listHeight - 12);
    }

    private static void drawMenuBox(Graphics g, int x, int y, int w, int h) {
        drawBorderBox(g, x, y, w, h);
    }

    private static boolean isFlagSet3(int flag) {
		// Tests the sign bit of the flag word.
		return (itemFlags[flag] & 0x80000000) != 0;
    }

	public static final int[] GROUP_ROWS = { 0, 1, 2 };

	public static final int GROUP_COUNT = GameCanvas.columnCount;

	public static final int GROUP_MENU_SIZE = GROUP_COUNT + 1;

	/**
	 * The last menu index is GROUP_COUNT, the one entry after the groups.
	 */
	public static final int GROUP_MENU_LAST = GROUP_MENU_SIZE - 1;

	public static final int GROUP_WRAP = GameCanvas.columnCount;

	/**
	 * Integer division, rounded down.
	 */
	public static final int GROUP_GAP = 95 / (GameCanvas.columnCount + 2);

	public static int nextState = -1;

	/**
	 * 655360 is 10 × 65536.
	 */
	public static final int FIXED_TEN = divFixed(655360, 65536);

	public static int[][] frameSets = new int[2][];

	public static short[] shapeMasks = { 4369, 8720, 2, 4608, 32, 8738, 13089, 4115, 8976, 4145, 13107, 17458, 8484,
	        13345, 8514 };

	public static int[] columnPositions;

	public static int[] rowPositions;

	public static Sprite pieceSprite;

	public static short[] levelOffsets;

	public static short[] tileData;

	public static short[] tileOffsets;

	public static int[] tempX;

	public static int[] tempY;

	public static long lastTime;

	public static boolean dirty;

	public static int layoutLeft;

	public static int layoutTop;

	public static int layoutRight;

	public static int layoutBottom;

	public static int layoutStepX;

	public static int layoutStepY;

	public static int layoutColumns;

	public static int layoutRows;

	public static int closeTimer;

	public static int optionTimer;

	public static int quitTimer;

	public static int storyTimer;

	public static int helpTimer;

	public static int skillTimer;

	public static int buttonCounter;

	public static boolean vibrateDisabled;

	public static boolean vibrateEnabled;

	public static int confirmType;

	public static int highlightTimer;

	public static boolean hasTitle;

	public static int titleHeight;

	public static String menuFooter;

	public static boolean selectPressed;

	public static boolean selectReady;

	public static int scrollTop;

	public static int lastSelection;

	public static int soundSelection;

	public static int unlockCount;

	public static int revealHeight;

	public static boolean selectionFlash;

	public static boolean levelChosen;

	// bit 30 of an item's flags hides it from the cursor
	private static boolean isHidden(int index)
	{
		if ((itemFlags[index] & 0x40000000) != 0)
		{
			return true;
		}
		return false;
	}

	// bit 29 of an item's flags marks it as new
	private static boolean isNew(int index)
	{
		if ((itemFlags[index] & 0x20000000) != 0)
		{
			return true;
		}
		return false;
	}

	// the low 29 bits hold the item's text id
	private static int getItemId(int index)
	{
		return itemFlags[index] & 0x1fffffff;
	}

	private static int findItem(int itemId)
	{
		for (int i = 0; i < itemCount; i++)
		{
			if (!isHidden(i) && getItemId(i) == itemId)
			{
				return i;
			}
		}
		// Returns 0 both when the id is absent and when only hidden rows match, so a miss looks
		// the same as the first row.
		return 0;
	}

	private static void setMarked(int index, boolean on)
	{
		if (on)
		{
			itemFlags[index] = itemFlags[index] | 0x80000000;
		}
		else
		{
			itemFlags[index] = itemFlags[index] & 0x7fffffff;
		}
	}

	private static void setHidden(int index, boolean on)
	{
		if (on)
		{
			itemFlags[index] = itemFlags[index] | 0x40000000;
		}
		else
		{
			itemFlags[index] = itemFlags[index] & 0xbfffffff;
		}
	}

	private static void setNew(int index, boolean on)
	{
		if (on)
		{
			itemFlags[index] = itemFlags[index] | 0x20000000;
		}
		else
		{
			itemFlags[index] = itemFlags[index] & 0xdfffffff;
		}
	}

	private static void setMenuItem(int index, int itemId)
	{
		setMenuItem(index, itemId, false, false);
	}

	private static void setMenuItem(int index, int itemId, boolean marked, boolean hidden)
	{
		// Writing the id replaces every flag bit. Bits 31 and 30 are then set again, but bit 29
		// comes from the id, so ids must fit in the low 29 bits.
		itemFlags[index] = itemId;
		setMarked(index, marked);
		setHidden(index, hidden);
	}

	// steps the selected option's value, wrapping inside its range, and applies it
	private static void changeOption(int delta)
	{
		int[] values = optionValues;
		int[][] ranges = iconPositions;
		if (values[currentIndex] == -1)
		{
			return;
		}
		// Marks the row for redraw as bit 4 + selection. Java masks int shift counts to 5 bits, so
		// rows past index 27 reuse the low bits (index 28 sets bit 0).
		dirtyMask |= 1 << 4 + currentIndex;
		// Values wrap inside the inclusive range: with [74, 76], 76 + 1 becomes 74 and 74 - 1
		// becomes 76. A value of -1 marks a row with nothing to change.
		values[currentIndex] += delta;
		if (values[currentIndex] > ranges[currentIndex][1])
		{
			values[currentIndex] = ranges[currentIndex][0];
		}
		if (values[currentIndex] < ranges[currentIndex][0])
		{
			values[currentIndex] = ranges[currentIndex][1];
		}
		// Sound is on only when option 0 holds exactly 77; any other value stops it.
		confirmed = optionValues[0] == 77;
		if (!confirmed)
		{
			stopSounds();
		}
		else if (currentScreen == 18)
		{
			queueSound(12);
		}
		if (optionValues[1] >= 0)
		{
			vibrateEnabled = optionValues[1] == 64;
		}
		vibrateDisabled = !vibrateEnabled;
		// Level options start at 74, so 74 gives optionLevel 0 and 76 gives 2.
		if (optionValues[2] >= 74)
		{
			difficulty = optionValues[2] - 74;
		}
	}

	private static void handleLevelSelectInput()
	{
		if ((inputFlags2 & 0x8000) != 0)
		{
			clearButtons();
			addButton(20, 105, 58, 52, leftButtonId);
			addButton(160, 105, 58, 52, regionRight);
			addButton(78, 105, 82, 52, flagCenter);
			addButton(163, 275, 77, 22, titleId);
			// Back from the item row returns to the group row; back from the group row closes the
			// menu.
			if (currentIndex == 1)
			{
				currentIndex = 0;
				return;
			}
			popState();
			return;
		}
		int step = 0;
		if ((inputFlags2 & 0x2040) != 0)
		{
			step = 1;
		}
		else if ((inputFlags2 & 0x1010) != 0)
		{
			step = -1;
		}
		if (step != 0)
		{
			if (currentIndex == 1)
			{
				do
				{
					// Adding 18 before the modulo keeps the index non-negative: 0 - 1 + 18 gives
					// 17. The loop skips locked items, so the group needs at least one unlocked
					// item or it never ends.
					currentLevel = (currentLevel + step + 18) % 18;
				} while (isOpenCell(selectedLevel, currentLevel));
			}
			else
			{
				// Java's % keeps the sign of the dividend, so stepping back from 0 gives -1. The
				// check below turns that into the last group.
				selectedLevel = (selectedLevel + step) % GROUP_WRAP;
				if (step < 0 && selectedLevel < 0)
				{
					selectedLevel = GROUP_WRAP - 1;
				}
				if (step > 0 && selectedLevel >= GROUP_WRAP)
				{
					selectedLevel = 0;
				}
			}
		}
		if ((inputFlags2 & 0x14020) != 0)
		{
			levelChosen = true;
			if (currentIndex == 1)
			{
				// Items are stored from 0 but started from 1.
				startGame(selectedLevel, currentLevel + 1, 1, 0);
				return;
			}
			currentIndex = 1;
		}
	}

	private static void handleKeys2()
	{
		// Back does nothing in states 6 and 7.
		if ((inputFlags2 & 0x8000) != 0 && (currentScreen == 6 || currentScreen == 7))
		{
			return;
		}
		if ((inputFlags2 & 0x8000) != 0)
		{
			selectReady = false;
			switch (currentScreen)
			{
				case 6:
					handleKeyAction(58);
					return;
				case 7:
				case 57:
					// silentClose is raised only for the duration of closeMenu.
					forceRedraw = true;
					popState();
					forceRedraw = false;
					return;
				case 18:
					if (bossActive)
					{
						musicPlaying = false;
					}
					forceRedraw = true;
					popState();
					forceRedraw = false;
					return;
				case 51:
					if (isNameEntry)
					{
						persistState(false);
						headline = getString(19 + defaultEdgeFlag);
						isNameEntry = false;
					}
					popState();
					return;
				case 52:
				case 53:
				case 54:
				case 55:
				case 56:
					popState();
					break;
				default:
					break;
			}
			return;
		}
		if ((inputFlags2 & 0x404) == 0)
		{
			if ((inputFlags2 & 0x900) != 0)
			{
				// List 53 does not wrap: down stops at the last row and up stops at 0. Other lists
				// wrap around.
				if (53 != currentScreen || currentIndex < itemCount - 1)
				{
					dirtyMask |= 1 << 4 + currentIndex;
					// Hidden rows are skipped. The list needs at least one visible row or this
					// loop never ends.
					do
					{
						selectNextItem();
					} while (isHidden(currentIndex));
					// The old and new rows are both marked dirty, plus bit 0x1000, so both redraw.
					dirtyMask |= 1 << 4 + currentIndex | 0x1000;
					highlightTimer = 0;
				}
				else
				{
					currentIndex = itemCount - 1;
				}
			}
		}
		else if (53 == currentScreen && currentIndex <= 0)
		{
			currentIndex = 0;
		}
		else
		{
			dirtyMask |= 1 << 4 + currentIndex;
			do
			{
				selectPrevious();
			} while (isHidden(currentIndex));
			dirtyMask |= 1 << 4 + currentIndex | 0x1000;
			highlightTimer = 0;
		}
		// In these three states left and right also move the selection, the same as up and down.
		if (51 == currentScreen || 54 == currentScreen || 52 == currentScreen)
		{
			if ((inputFlags2 & 0x1010) == 0)
			{
				if ((inputFlags2 & 0x2040) != 0)
				{
					dirtyMask |= 1 << 4 + currentIndex;
					do
					{
						selectNextItem();
					} while (isHidden(currentIndex));
					dirtyMask |= 1 << 4 + currentIndex | 0x1000;
					highlightTimer = 0;
				}
			}
			else
			{
				dirtyMask |= 1 << 4 + currentIndex;
				do
				{
					selectPrevious();
				} while (isHidden(currentIndex));
				dirtyMask |= 1 << 4 + currentIndex | 0x1000;
				highlightTimer = 0;
			}
		}
		if (currentScreen == 18)
		{
			if ((inputFlags2 & 0x2040) != 0)
			{
				changeOption(1);
			}
			else if ((inputFlags2 & 0x1010) != 0)
			{
				changeOption(-1);
			}
		}
		if ((inputFlags2 & 0x10000) != 0)
		{
			return;
		}
		if ((inputFlags2 & 0x14020) != 0)
		{
			selectPressed = true;
			menuFrames = 0;
		}
		// In states 51, 54 and 52, with pendingState 11, readiness is forced, so the choice acts
		// without waiting for the blink.
		if (screenState == 11 && (currentScreen == 51 || currentScreen == 54 || currentScreen == 52))
		{
			selectReady = true;
		}
		if (isFlagSet3(currentIndex))
		{
			selectPressed = false;
		}
		// A choice is carried out only when it is both pressed and ready. drawMenuItem sets
		// selectReady once the bar has blinked past blinkCounter 2, so a pressed item acts only
		// after frames have been drawn.
		if (selectPressed && selectReady)
		{
			selectPressed = false;
			selectReady = false;
			selectionFlash = true;
			inputFlags = 0;
			fadeTimer = 0;
			if (!isFlagSet3(currentIndex))
			{
				switch (currentScreen)
				{
					case 6:
						handleKeyAction(getItemId(currentIndex));
						break;
					case 7:
						if (currentIndex == 0 && confirmType == 2)
						{
							queueSound(12);
							resetGame();
						}
						handleConfirm();
						break;
					case 8:
						startSession();
						break;
					case 16:
						activateMenuItem();
						break;
					case 18:
						activateItem();
						break;
					case 51:
						loadLevel(currentIndex + 1);
						enterScreen(52, true);
						dirtyMask = -1;
						break;
					case 52:
						if (isFlagSet3(currentIndex))
						{
							break;
						}
						// Rows below GROUP_COUNT are groups. The one extra row at GROUP_MENU_LAST
						// opens menu 56.
						if (currentIndex < GROUP_COUNT)
						{
							selectedLevel = currentIndex;
							enterScreen(53, false);
							dirtyMask = -1;
							break;
						}
						if (currentIndex == GROUP_MENU_LAST)
						{
							enterScreen(56, false);
						}
						break;
					case 53:
						loadLevel(selectedLevel, currentIndex, false);
						if (isMarkedColumn(selectedLevel))
						{
							setColumnBits(selectedLevel, 2);
						}
						if (isMarkedCell(selectedLevel, currentIndex))
						{
							setCellValue(selectedLevel, currentIndex, 2);
						}
						persistState(true);
						break;
					case 54:
						// Slots are numbered from 1, so row 0 picks slot 1.
						lastSelected = currentIndex + 1;
						enterScreen(55, false);
						dirtyMask = -1;
						break;
					case 56:
						tryBuyUpgrade();
						break;
					case 57:
						int nextMenu;
						if (currentIndex == 0)
						{
							if (dialogShown)
							{
								forceRedraw = true;
								popState();
								forceRedraw = false;
								selectMode(4);
								break;
							}
							nextMenu = 52;
						}
						else
						{
							if (!bonusUnlocked)
							{
								isNameEntry = true;
							}
							resetGame2(false);
							nextMenu = 51;
						}
						enterScreen(nextMenu, true);
						break;
					default:
						break;
				}
			}
		}
		// Each call reveals 80 more pixels until all rows, 80 apiece, are shown.
		if (currentScreen == 16 && revealHeight < 80 * itemCount)
		{
			revealHeight += 80;
			dirtyMask = -1;
		}
		if (isHeld(15700))
		{
			dirtyMask = -1;
		}
	}

	private static void checkSelectionSound()
	{
		if ((currentScreen == 16 || currentScreen == 6 || currentScreen == 53 || currentScreen == 18 || currentScreen == 57
		        || currentScreen == 7 || currentScreen == 56) && currentIndex != soundSelection)
		{
			soundSelection = currentIndex;
			queueSound(17);
		}
	}

	private static boolean hasScrollingList()
	{
		if (currentScreen != 16 && currentScreen != 6 && currentScreen != 53 && currentScreen != 18)
		{
			return false;
		}
		return true;
	}

	// keeps the selected entry inside the visible window of the list
	private static void updateScroll()
	{
		if (!hasScrollingList())
		{
			return;
		}
		int visibleRows = Integer.MAX_VALUE;
		if (currentScreen == 16)
		{
			visibleRows = 4;
		}
		else if (currentScreen == 6 || currentScreen == 53)
		{
			visibleRows = 5;
		}
		if (currentIndex != lastSelection)
		{
			// A negative lastSelection forces a recompute. Moving down, the window ends at the
			// selection: with 5 rows and selection 7, scrollTop becomes 3 and rows 3 to 7 show.
			if (lastSelection < 0 || currentIndex >= scrollTop + visibleRows || currentIndex < scrollTop)
			{
				if (currentIndex > lastSelection)
				{
					scrollTop = currentIndex - visibleRows + 1;
					if (scrollTop < 0)
					{
						scrollTop = 0;
					}
				}
				else
				{
					// Moving up, the window starts at the selection, clamped so it stays full at
					// the end of the list.
					scrollTop = currentIndex;
					if (scrollTop > itemCount - visibleRows)
					{
						scrollTop = itemCount - visibleRows;
					}
				}
			}
			lastSelection = currentIndex;
		}
	}

	private static void selectNextItem()
	{
		currentIndex++;
		if (currentIndex >= itemCount)
		{
			currentIndex = 0;
		}
		setSelection(currentIndex);
	}

	private static void selectPrevious()
	{
		currentIndex--;
		if (currentIndex < 0)
		{
			currentIndex = itemCount - 1;
		}
		setSelection(currentIndex);
	}

	private static void setSelection(int newSelection)
	{
		currentIndex = newSelection;
	}

	private static void openList(boolean withTitle, int state, int height)
	{
		hasTitle = withTitle;
		// Marks bits 0 to 23 dirty, covering every row bit up to index 19.
		dirtyMask |= 0xffffff;
		setSelection(0);
		// Each row is 28 pixels, matching the step in drawMenuList, plus 16 of padding: 5 rows
		// give 156. Any height other than -1 overrides the computed one.
		int listHeight = itemCount * 28 + 16;
		if (withTitle)
		{
			menuFont.wrapText(titleText, 224);
			titleHeight = Sprite.wrappedLines[0] * (menuFont.getLineHeight() + menuFont.lineSpacing) + 7;
			listHeight += titleHeight;
		}
		if (menuFooter != null)
		{
			font.wrapText(menuFooter, 224);
			listHeight += Sprite.wrappedLines[0] * (font.getLineHeight() + font.lineSpacing) + 5;
		}
		if (height != -1)
		{
			listHeight = height;
		}
		initScroll(state, listHeight, 230);
		highlightTimer = 0;
	}

	private static void drawMenuItem(Graphics graphics, int y, int index, boolean selected, int valueTextId,
	        boolean centered, boolean numbered)
	{
		if (selected)
		{
			arrowSprites.drawFrame(graphics, 1, 120, y + 0 - 4, 0, 0, 0);
			if (selectPressed && !selectReady)
			{
				// blink the bar before the choice is accepted
				int frame;
				// Alternates between the selected frame 1 and the plain frame 7 to blink the bar.
				if (menuFrames % 2 == 0)
				{
					frame = 1;
				}
				else
				{
					frame = 7;
				}
				arrowSprites.drawFrame(graphics, frame, 120, y + 0 - 4, 0, 0, 0);
				selectionFlash = false;
				if (menuFrames > 2)
				{
					selectReady = true;
					menuFrames = 0;
				}
			}
		}
		else
		{
			arrowSprites.drawFrame(graphics, 7, 120, y + 0 - 4, 0, 0, 0);
		}
		String label = getString(getItemId(index));
		if (isFlagSet3(index))
		{
			menuFont.setPalette(selected ? 1 : 2);
		}
		else
		{
			menuFont.setPalette(selected ? 1 : 0);
		}
		if (numbered)
		{
			label = new StringBuffer().append(index + 1).append(". ").append(label).toString();
		}
		if (centered)
		{
			menuFont.drawString(graphics, label, 120, y + 0 + 4, 17);
		}
		else
		{
			menuFont.drawString(graphics, label, 15, y + 0 + 4, 20);
			if (itemLabels[index] != null)
			{
				menuFont.drawString(graphics, getString(79), 225, y + 0 + 4, 24);
			}
		}
		// Badges show on 5 of every 10 frames. The new badge takes precedence over the disabled
		// icon, which takes precedence over the completion marks.
		if (getMenuState() % 10 < 5)
		{
			if (isNew(index))
			{
				accentFont.setPalette(6);
				accentFont.drawString(graphics, getString(103), 229, y + 0 + 8, 10);
			}
			else if (isFlagSet3(index))
			{
				backgroundSprite.drawFrame(graphics, 10, 216, y + 0 - 2, 0, 0, 0);
			}
			else if (currentScreen == 53)
			{
				if (isSpecialCell(selectedLevel, index))
				{
					arrowSprite.drawFrame(graphics, 1, 207, y + 0 + 1, 0, 0, 0);
				}
				else if (isBlockedCell(selectedLevel, index))
				{
					arrowSprite.drawFrame(graphics, 0, 207, y + 0 + 1, 0, 0, 0);
				}
			}
		}
		if (valueTextId != -1)
		{
			menuFont.setPalette(selected ? 1 : 0);
			String valueText = getString(valueTextId);
			int[][] ranges = iconPositions;
			// Arrows appear only on the selected row, and only when its range holds more than one
			// value.
			if (selected && ranges[index][1] != ranges[index][0])
			{
				valueText = new StringBuffer().append("< ").append(valueText).append(" >").toString();
			}
			menuFont.drawString(graphics, valueText, 180, y + 0 + 4, 17);
		}
	}

	private static void drawMenuList(Graphics graphics, int pass, int[] valueTextIds)
	{
		clipTo(graphics, 0, listTop - listHeight / 2 + 0, 240, listHeight);
		int y = headerHeight + 8 + 5;
		if (hasTitle)
		{
			menuFont.setPalette(0);
			menuFont.wrapText(titleText, 224);
			menuFont.drawWrapped(graphics, titleText, Sprite.wrappedLines, 120, y + 1 + 0, 0, -1, 17);
			y += titleHeight;
		}
		y++;
		for (int i = 0; i < itemCount; i++)
		{
			int itemBit = 1 << 4 + i;
			// Passes other than 0 draw nothing but still clear each row's dirty bit.
			if (pass == 0)
			{
				if (valueTextIds == null)
				{
					drawMenuItem(graphics, y, i, i == currentIndex, -1, true, false);
				}
				else
				{
					drawMenuItem(graphics, y, i, i == currentIndex, valueTextIds[i], false, false);
				}
			}
			dirtyMask &= ~itemBit;
			y += 28;
		}
		if (menuFooter != null)
		{
			y++;
			font.setPalette(2);
			font.wrapText(menuFooter, 224);
			font.drawWrapped(graphics, menuFooter, Sprite.wrappedLines, 120, y + 1, 0, -1, 17);
		}
		// Restores the clip to the full 240 by 297 area.
		clipTo(graphics, 0, 0, 240, 297);
		if (highlightTimer > 0)
		{
			highlightTimer--;
			// Keeps the selected row dirty while the highlight timer counts down.
			dirtyMask |= 1 << 4 + currentIndex;
		}
	}

	private static String formatWithPrefix(int value)
	{
		return new StringBuffer().append(getString(298)).append(formatNumber(value)).toString();
	}

	private static String formatValueUnit(int value)
	{
		return new StringBuffer().append(formatNumber(value)).append(" ").append(getString(1)).toString();
	}

	private static String formatSigned(int value)
	{
		// Only positive values get "+"; zero has no sign and negatives keep their own.
		return new StringBuffer().append(value > 0 ? "+" : "").append(value).toString();
	}

	// writes the number with a comma between each group of three digits
	private static String formatNumber(int value)
	{
		String separator = ",";
		String result = "";
		int rest = value;
		if (value <= 0)
		{
			rest = -rest;
		}
		int digits = 0;
		// The do-while writes at least one digit, so 0 gives "0". 1234567 gives "1,234,567" and
		// -1234 gives "-1,234".
		do
		{
			if (digits == 3)
			{
				result = new StringBuffer().append(separator).append(result).toString();
				digits = 0;
			}
			result = new StringBuffer().append("").append(rest % 10).append(result).toString();
			digits++;
		} while ((rest /= 10) > 0);
		if (value < 0)
		{
			result = new StringBuffer().append("-").append(result).toString();
		}
		return result;
	}

	private static void clearProgress()
	{
		for (int i = 0; i < answerGrid.length; i++)
		{
			for (int j = 0; j < answerGrid[0].length; j++)
			{
				answerGrid[i][j] = 0;
			}
		}
		for (int i = 0; i < cellScores.length; i++)
		{
			cellScores[i] = 0;
		}
		for (int i = 0; i < byteBuf.length; i++)
		{
			byteBuf[i] = 0;
		}
		// The bound is taken from groupFlags, so groupMarks must be at least that long. Marks
		// reset to -1, not 0.
		for (int i = 0; i < byteBuf.length; i++)
		{
			levelStars[i] = -1;
		}
	}

	private static int currentCellIndex()
	{
		return cellIndex(selectedLevel, currentLevel);
	}

	private static int cellIndex(int group, int item)
	{
		// Each group row spans 18 cells: group row 2, item 5 gives 41. The group must index
		// GROUP_ROWS.
		return GROUP_ROWS[group] * 18 + item;
	}

	// the low 7 bits of a slot hold its value
	private static int slotValue(int index)
	{
		return cellStates[index] & 0x7f;
	}

	private static boolean isSlotOpen(int index)
	{
		if ((cellStates[index] & 0x80) == 0)
		{
			return true;
		}
		return false;
	}

	private static boolean containsSlotValue(int value)
	{
		for (int i = 0; i < cellStates.length; i++)
		{
			// The open or closed bit is ignored, and cleared slots hold 0, so a search for 0
			// matches after clearSlots.
			if (slotValue(i) == value)
			{
				return true;
			}
		}
		return false;
	}

	private static void setSlot(int index, int value, boolean open)
	{
		// The value keeps only 7 bits (130 is stored as 2). Bit 7 set means the slot is closed.
		cellStates[index] = (byte) (value & 0x7f);
		cellStates[index] |= open ? 0 : 128;
	}

	private static void clearSlots()
	{
		for (int i = 0; i < cellStates.length; i++)
		{
			cellStates[i] = 0;
		}
		focusIndex = 0;
	}

	private static int findClosedSlot()
	{
		for (int i = 0; i < cellStates.length; i++)
		{
			if (!isSlotOpen(i))
			{
				return i;
			}
		}
		// Returns -1 when every slot is open.
		return -1;
	}

	private static int getUnlockCount()
	{
		return unlockCount;
	}

	// leaves the round when it is quit to the main menu (confirm type 2), as the end of a round does
	private static void resetGame()
	{
		dismissDialog();
		beginPhase(16);
	}

   public static int spareCount;

   public static short[] cellIndex2 = (short[])null;

   public static byte[] columnState = (byte[])null;

   public static int pendingDialog;

   public static boolean isHidden;

   public static int savedScreen;

   public static int lastResult;

   private static void layoutCells(final int level, final int mode, final int kind, final int lo, final int hi) {
      // lo and hi are 1-based and inclusive; they become 0-based indices here. A lo or hi of 0 or
      // less leaves a negative bound, which mode 4 treats as "pick at random".
      final int levelLo = lo - 1, levelHi = hi - 1;
      clearSlots();
      switch (mode) {
         case 0:
         case 3: {
            cellCountInUse = levelHi - levelLo + 1;
            for (int cell = levelLo; cell <= levelHi; cell++) {
               setSlot(cell - levelLo, cell, false);
            }
            break;
         }
         case 1:
         case 2: {
            cellCountInUse = (mode == 1) ? levelData[level][cursorPos][9] : ((kind == 5) ? levelData[level][cursorPos][9] : 3);
            final int start = levelLo;
            final int end = levelHi;
            for (int slot = 0; slot < cellCountInUse; slot++) {
               // With kind 0 each slot takes its own column and the level argument is not used for
               // it, which lets startNewGame pass -1 here. Any index at or past columnCount is
               // replaced by a random column.
               final int x = (kind == 0) ? slot : level;
               // Starting at -1 makes isOpenCell report the cell as open, so the loop below always
               // draws at least once. The range start..end must hold a taken cell that no slot
               // uses yet; with none, the draw repeats without end.
               int y = -1;
               final int column = (x < columnCount) ? x : randomRange(0, columnCount - 1);
               if (kind == 0) {
                  cellIndices[slot] = column;
               }
               // pick random cells until one is taken and not yet used
               while (isOpenCell(column, y) || containsSlotValue(y)) {
                  y = randomRange(start, end);
               }
               setSlot(slot, y, false);
            }
            break;
         }
         case 4: {
            cellCountInUse = 1;
            if (levelLo < 0 || levelHi < 0) {
               final int[] unitIds = new int[18];
               int length = 0;
               // At least one of the 18 cells must match the target; with none, length stays 0 and
               // the random range below is empty.
               final int targetUnitId = 3 - getLevelLimit(selectedLevel, cursorPos);
               for (int idx = 0; idx < 18; idx++) {
                  if (getCurrentCell(idx) == targetUnitId) {
                     unitIds[length++] = idx;
                  }
               }
               setSlot(0, unitIds[randomRange(0, length - 1)], false);
            } else {
               setSlot(0, levelLo, false);
            }
            break;
         }
      }
   }

   private static boolean selectCell() {
      if (findClosedSlot() >= 0) {
         selectedRow = cellStates[findClosedSlot()] & 0x7F;
         selectedColumn = (modeIndex == 0) ? cellIndices[findClosedSlot()] : selectedLevel;
         return true;
      }
      selectedRow = -1;
      selectedColumn = -1;
      return false;
   }

   private static void loadLevel(int levelGroup, int levelModifier, boolean resume) {
      isLoading = true;
      initRound(5);
      currentLevel = -1;
      // Layout of keyState when resuming: [0] cursorPos, [1] selectedLevel, [2] cellCountInUse,
      // [3..20] cellStates, [21..200] answerGrid as 10 rows of 18, [201..210] cellScores,
      // [211..220] byteBuf, [232..240] item values 1 to 9.
      if (resume) {
         selectedLevel = keyState[1];
         cursorPos = keyState[0];
         cellCountInUse = keyState[2];
         for (int i = 0; i < 18; i++) {
            cellStates[i] = (byte)keyState[3 + i];
         }
         levelIndex = levelData[selectedLevel][cursorPos][5];
      } else {
         cursorPos = levelModifier;
         levelIndex = levelData[levelGroup][cursorPos][5];
         layoutCells(levelGroup, levelIndex, modeIndex, levelData[levelGroup][cursorPos][6], levelData[levelGroup][cursorPos][7]);
      }
      selectCell();
      currentLevel = selectedRow;
      selectedLevel = selectedColumn;
      lastSelected = defaultEdgeFlag;
      setItemValue(0, 0);
      if (resume) {
         for (int i = 1; i < 10; i++) {
            // Only the low 28 bits of each saved item value are kept; 268435455 is 0x0FFFFFFF.
            setItemValue(i, keyState[231 + i] & 268435455);
         }
         for (int i = 0; i < 10; i++) {
            for (int j = 0; j < 18; j++) {
               answerGrid[i][j] = (byte)keyState[21 + i * 18 + j];
            }
         }
         for (int i = 0; i < 10; i++) {
            cellScores[i] = keyState[201 + i];
         }
         for (int i = 0; i < 10; i++) {
            byteBuf[i] = (byte)keyState[211 + i];
         }
      } else {
         for (int i = 1; i < 10; i++) {
            setItemValue(i, 10);
         }
         int levelINIT;
         // For a count of 2 the inner loop runs exactly once and sets item 1. For 10 it overwrites
         // items 1 to 9 with their own index, replacing the 10 set just above.
         if ((levelINIT = getVoiceCount(levelIndex)) == 2) {
            for (int j = 1; j < levelINIT; j++) {
               setItemValue(1, getCellStat(selectedLevel, cursorPos));
            }
         } else if (levelINIT == 10) {
            for (int j = 1; j < 10; j++) {
               setItemValue(j, j);
            }
         }
         // Only a fresh start saves; a resumed game keeps the state it was read from.
         saveState();
      }
      setScreen(3);
   }

   private static void startGame(int levelGroup, int modeGroup, int levelModifier, int modeId) {
      isLoading = true;
      initRound(levelModifier);
      levelIndex = modeId;
      int hi = modeGroup;
      int lo = hi;
      if (2 == levelIndex) {
         lo = 1;
         hi = 18;
      }
      layoutCells(levelGroup, levelIndex, levelModifier, lo, hi);
      selectCell();
      currentLevel = selectedRow;
      selectedLevel = selectedColumn;
      setItemValue(0, 0);
      for (int i = 1; i < 10; i++) {
         setItemValue(i, i);
      }
      setScreen(3);
   }

   private static void startNewGame() {
      lastSelected = randomRange(1, 5);
      startGame(-1, -1, 0, 2);
   }

   // Values are packed as 3-bit fields, one per index.
   private static int getCellBits(final int cell, final int cellId) {
      // For example, for cell 43 (binary 101011) and index 1, 43 >> 3 & 7 gives 5. A 32-bit int
      // holds ten whole fields, indices 0 to 9.
      return cell >> cellId * 3 & 7;
   }

   private static int setCellBits(final int cell, final int cellId, final int c) {
      // The old field is cleared before OR-ing, but c must lie in 0..7, or its extra bits spill
      // into the neighbouring fields. For example, setCellBits(0, 2, 5) is 320.
      return (cell & ~(7 << cellId * 3)) | (c << cellId * 3);
   }

   private static boolean isEmptyColumn(int column) {
      // An out-of-range column reads as empty here, but as not marked in isMarkedColumn.
      if (column < 0 || column >= columnCount) {
         return true;
      }
      return getCellBits(columnBits, column) == 0;
   }

   private static boolean isMarkedColumn(int column) {
      if (column < 0 || column >= columnCount) {
         return false;
      }
      return getCellBits(columnBits, column) == 1;
   }

   private static void setColumnBits(final int group, final int group2) {
      columnBits = setCellBits(columnBits, group, group2);
   }

   private static boolean isOpenCell(int column, int id) {
      if (id < 0 || column < 0 || cellIndex(column, id) >= 54) {
         return true;
      }
      // Each column uses two ints of nine 3-bit fields: ids 0 to 8 are in the first and 9 to 17 in
      // the second. Negative ids or columns count as open.
      return getCellBits(bestScores2[column * 2 + id / 9], id % 9) == 0;
   }

   private static void setCellState(final int cell, final int cellId, final int group) {
      final int n = cell * 2 + cellId / 9;
      bestScores2[n] = setCellBits(bestScores2[n], cellId % 9, group);
   }

   private static int getLevelFlags(final int levelGroup, final int levelModifier) {
      return levelData[levelGroup][levelModifier][8] & 0xFFFF0000;
   }

   private static short getLevelLimit(final int levelGroup, final int levelModifier) {
      return (short)(levelData[levelGroup][levelModifier][8] & 0xFFFF);
   }

   private static boolean isLevelWon() {
      if(paused2) return true;

      boolean levelConditionsMet = true;
      // Entry [8] packs a win type in the high 16 bits and a limit in the low 16. For example,
      // 0x00020005 gives type 0x20000 (131072) and limit 5, so the level is won when slot 0's
      // level is at most 4.
      switch (getLevelFlags(selectedLevel, cursorPos)) {
         case 131072: {
            if (getSlotLevel(0) <= getLevelLimit(selectedLevel, cursorPos) - 1) {
               return true;
            }
            return false;
         }

         case 0:
         case 65536: {
            if (getLevelFlags(selectedLevel, cursorPos) == 0) {
               // Type 0 wins when the score stays at or under the limit; type 1 (65536) needs the
               // score to equal it exactly.
               if (cellScores[0] > getLevelLimit(selectedLevel, cursorPos)) {
                  return false;
               }
               return true;
            } else {
               if (cellScores[0] != getLevelLimit(selectedLevel, cursorPos)) {
                  return false;
               }
               return true;
            }
         }

         // Tied positions drop out of the pool and a strict majority of the rest wins. With 5
         // slots and one tie, 4 remain and 4/2+1 = 3 wins are needed. On the last slot, the round
         // is also won when wins are not fewer than losses.
         case 196608: {
            int availableCards = getMaxSlots();
            int currentScore_1 = 0;
            int currentScore_2 = 0;
            for (int i = 0; i <= focusIndex; i++) {
               if (answerGrid[0][i] < answerGrid[1][i]) {
                  currentScore_1++;
               } else if (answerGrid[0][i] == answerGrid[1][i]) {
                  availableCards--;
               } else {
                  currentScore_2++;
               }
            }
            if (currentScore_1 >= availableCards / 2 + 1) {
               return true;
            }
            if (focusIndex == getMaxSlots() - 1) {
               if (currentScore_1 >= currentScore_2) {
                  return true;
               }
               return false;
            }
            return false;
         }

         // An unrecognised win type counts as won.
         default: {
            return levelConditionsMet;
         }
      }
   }

   /**
    * Same majority rule as type 3 in isLevelWon, but counting positions where row 0 is higher,
    * with no fallback on the last slot.
    */
   private static boolean hasMajority() {
      int availableCards = getMaxSlots();
      int currentScore_1 = 0;
      for (int i = 0; i <= focusIndex; i++) {
         if (answerGrid[0][i] > answerGrid[1][i]) {
            currentScore_1++;
         } else if (answerGrid[0][i] == answerGrid[1][i]) {
            availableCards--;
         }
      }
      if (currentScore_1 >= availableCards / 2 + 1) {
         return true;
      }
      return false;
   }

   private static void applyMove(int levelGroup, int levelModifier) {
      int level = 0;
      int bonus = 0;
      int cells = 0;
      boolean levelConditionsMet = isLevelWon();
      if (isFilledCell(levelGroup, levelModifier) && levelConditionsMet) {
         final int maxLevel = levelData[levelGroup][levelModifier][2];
         level = maxLevel;
      } else if (isBlockedCell(levelGroup, levelModifier)) {
         final int maxLevel = 0;
         level = maxLevel;
      }
      if (levelConditionsMet) {
         final int bonusMax = levelData[levelGroup][levelModifier][3];
         bonus = bonusMax;
         // The leftover is clamped to 0..127 so it fits the byte added to boardRows.
         if ((cells = levelData[levelGroup][levelModifier][4] - getSlotLevel(0)) < 0) {
            cells = 0;
         }
         if (cells > 127) {
            cells = 127;
         }
      }
      bestLevels[levelGroup] += level;
      addBonus(bonus);
      boardRows[levelGroup][levelModifier] += (byte)cells;
      if (levelConditionsMet) {
         propagateRow(levelGroup, levelModifier);
      }
   }

   private static int getScoreBonus() {
      int n = 127;
      for (int i = 0; i < boardRows.length; i++) {
         for (int j = 0; j < boardRows[i].length; j++) {
            n -= boardRows[i][j];
         }
      }
      // The result never goes below 1. It becomes 2 when the remaining count reaches 1 or less,
      // unless the last cell of the last column is in state 3 or 4.
      if (n <= 1) {
         n = (!isBlockedCell(columnCount - 1, levelData[columnCount - 1].length - 1) && !isSpecialCell(columnCount - 1, levelData[columnCount - 1].length - 1)) ? 2 : 1;
      }
      return n;
   }

   private static void updateStatus() {
      // Once every row has been finished the status stays at 3 and is never checked again.
      if (difficulty3 > 2) {
         return;
      }
      difficulty3 = 3;
      for (int i = 0; i < columnCount; i++) {
         if (!isRowFinished(i)) {
            difficulty3 = 2;
            break;
         }
      }
   }

   private static void propagateRow(final int group, final int group2) {
      for (int i = 0; i < levelData[group].length; i++) {
         if (i == group2) {
            int n;
            // A cell's state advances one step per call and stops at 4. When it reaches 3 and the
            // whole row is in state 3 or 4, the next column's total is reset and its cell 0 is
            // advanced in turn. The recursion depth is bounded by columnCount.
            if ((n = getCellBits(bestTimes2[group], i) + 1) > 4) {
               n = 4;
            }
            setCellValue(group, i, n);
            if (isRowFinished(group) && n == 3 && group < columnCount - 1) {
               bestLevels[group + 1] = 0;
               propagateRow(group + 1, 0);
            }
         } else if (bestLevels[group] >= levelData[group][i][1] && isFreeCell(group, i)) {
            setCellValue(group, i, 1);
            if (isEmptyColumn(group)) {
               setColumnBits(group, 1);
            }
         }
      }
      updateStatus();
   }

   private static boolean isFreeCell(int levelGroup, int levelModifier) {
      return getCellBits(bestTimes2[levelGroup], levelModifier) == 0;
   }

   private static boolean isMarkedCell(int levelGroup, int levelModifier) {
      return getCellBits(bestTimes2[levelGroup], levelModifier) == 1;
   }

   private static boolean isFilledCell(final int levelGroup, final int levelModifier) {
      // States 1 and 2 both count as filled; 3 is blocked and 4 is special.
      return getCellBits(bestTimes2[levelGroup], levelModifier) == 2 || getCellBits(bestTimes2[levelGroup], levelModifier) == 1;
   }

   private static boolean isBlockedCell(int levelGroup, int levelModifier) {
      return getCellBits(bestTimes2[levelGroup], levelModifier) == 3;
   }

   private static boolean isSpecialCell(int levelGroup, int levelModifier) {
      return getCellBits(bestTimes2[levelGroup], levelModifier) == 4;
   }

   private static boolean isRowEmpty(int levelGroup) {
      for (int i = 0; i < levelData[levelGroup].length; i++) {
         if (!isFreeCell(levelGroup, i)) {
            return false;
         }
      }
      return true;
   }

   /**
    * A row is finished only when every cell is in state 3 or 4.
    */
   private static boolean isRowFinished(int levelGroup) {
      for (int i = 0; i < levelData[levelGroup].length; i++) {
         if (!isBlockedCell(levelGroup, i) && !isSpecialCell(levelGroup, i)) {
            return false;
         }
      }
      return true;
   }

   private static void setCellValue(final int group, final int group2, final int group3) {
      bestTimes2[group] = setCellBits(bestTimes2[group], group2, group3);
   }

   private static void pushState() {
      // The stack holds at most 8 entries (indices 0 to 7); when it is full the push is dropped
      // without notice.
      if (selectedUnit == 7) {
         return;
      }
      ++selectedUnit;
      pathY[selectedUnit] = currentScreen;
      // List screens store the item's value instead of its position, and popState maps it back
      // with findSlot.
      pathX[selectedUnit] = (hasScrollingList() ? getItemId(currentIndex) : currentIndex);
   }

   /**
    * Requires a non-empty stack; selectedUnit must be at least 0.
    */
   private static void popState() {
      enterScreen(pathY[selectedUnit], true);
      if (pathY[selectedUnit] == 16 && !forceRedraw && confirmed && !isInGame()) {
         playMusic(21);
      }
      final int d = hasScrollingList() ? findItem(pathX[selectedUnit]) : pathX[selectedUnit];
      setSelection(d);
      lastResult = d;
      soundSelection = currentIndex;
      --selectedUnit;
   }

   private static void resetStateStack() {
      selectedUnit = -1;
   }

   private static void handleKey() {
      if (currentScreen == 16 || currentScreen == 6) {
         checkKeySequences();
      }
      switch (currentScreen) {
         case 16: {
            if ((inputFlags2 & 0xD04) != 0x0) {
               dirtyMask = -1;
            }
         }
         // falls through
         default: {
            if (bossActive) {
               dirtyMask = -1;
            }
            handleKeys2();
            break;
         }
         case 52: 
         case 53: {
            int groundY2 = -1;
            if (!isFlagSet3(currentIndex)) {
               groundY2 = 184;
            }
            // 184 shows the hint and -1 hides it; a full repaint is requested only when this
            // changes.
            if (groundY != groundY2) {
               setSoftKeys(groundY2, 183);
               dirtyMask = -1;
            }
            handleKeys2();
            break;
         }
         case 56: {
            int groundY2 = -1;
            if (getUpgradeCost(currentIndex) <= bonus2 && getUpgradeLevel(currentIndex) < 5) {
               groundY2 = 184;
            }
            if (groundY != groundY2) {
               setSoftKeys(groundY2, 183);
               dirtyMask = -1;
            }
            handleKeys2();
            break;
         }
         case 55: {
            handleLevelSelectInput();
            break;
         }
         case 60: {
            handleMenuInput2();
            break;
         }
         case 61: {
            updateCredits();
            break;
         }
         case 62: {
            handleTabInput();
            break;
         }
         case -1: {
            // Dialog 9999 waits until listHeight drops below 0, then goes to screen 12. Other
            // dialogs restore the saved screen once listHeight reaches 0, before enterScreen runs.
            if (pendingDialog == 9999) {
               if (listHeight < 0) {
                  resetScroll2();
                  setScreen(12);
                  playMusic(21);
               }
               break;
            }
            if (listHeight <= 0) {
               resetScroll2();
               currentScreen = savedScreen;
               enterScreen(pendingDialog, isHidden);
               if (lastResult != -1) {
                  setSelection(lastResult);
               }
               break;
            }
            break;
         }
         case 13: {
            handleResultInput();
            break;
         }
      }
      updateScroll();
      checkSelectionSound();
      updateScroll2();
   }

   private static void paintMenuScreen(final Graphics graphics2) {
      clipTo(graphics2, 0, 0, 240, 297);
      if ((dirtyMask & 0x1) != 0x0) {
         switch (currentScreen) {
            case -1: {
               if (pendingDialog == 9999) {
                  graphics2.drawImage(backgroundImage, 0, 0, 0);
                  dirtyMask = -1;
                  break;
               }
               if (bossActive) {
                  paintScene(graphics2);
                  break;
               }
               graphics2.drawImage(backgroundImage, 0, 0, 0);
               break;
            }
            case 6: 
            case 7: 
            case 57: {
               clipTo(offscreenGraphics, 0, 0, 240, 297);
               arrowSprites.drawFrame(offscreenGraphics, 3, 120, 148, 0, 0, 0);
               graphics2.drawImage(backgroundImage, 0, 0, 0);
               break;
            }
            case 8: 
            case 9: {
               graphics2.drawImage(backgroundImage, 0, 0, 0);
               dirtyMask = -1;
               break;
            }
            case 13:
            case 18:
            case 51:
            case 52:
            case 53:
            case 54: 
            case 55: 
            case 56: 
            case 60:
            case 61:
            case 62: {
               clipTo(offscreenGraphics, 0, 0, 240, 297);
               arrowSprites.drawFrame(offscreenGraphics, 3, 120, 148, 0, 0, 0);
               graphics2.drawImage(backgroundImage, 0, 0, 0);
               if (currentScreen == 13 && isDialogActive()) {
                  dirtyMask = -1;
                  break;
               }
               arrowSprites.begin();
               arrowSprites.setAlpha(179);
               arrowSprites.drawFrame(graphics2, 4, 120, 13, 0, 0, 0);
               arrowSprites.end();
               dirtyMask = -1;
               break;
            }
            case 16: {
               drawMainMenuBackground(graphics2);
               break;
            }
         }
         // Bit 0 requests the full background; once it is drawn, bits 1 and 2 are set so the
         // layers above repaint. Setting -1 in a case above still loses bit 0 here, while the -1
         // set by screens 51, 52 and 54 below forces a full repaint on the next frame.
         dirtyMask &= 0xFFFFFFFE;
         dirtyMask |= 0x6;
      }
      if ((dirtyMask & 0x4) != 0x0 || bossActive) {
         if (currentScreen != -1 || pendingDialog != 9999) {
            paintHint(graphics2);
         }
      }
      switch (currentScreen) {
         case 6: {
            paintMenu2(graphics2);
            break;
         }
         case 13:
         case 16:
         case 51:
         case 52:
         case 54:
         case 60:
         case 61:
         case 62: {
            break;
         }
         case 55: {
            // With listHeight at -1 the options screen draws nothing beyond the background and
            // hint.
            if (listHeight == -1) {
               return;
            }
            drawMenuBox(graphics2, (240 - listWidth) / 2, 65, listWidth, 180);
            break;
         }
         default: {
            paintMenu2(graphics2);
            break;
         }
      }
      switch (currentScreen) {
         case 6: {
            paintList(graphics2);
            return;
         }
         case 7:
         case 8:
         case 9: {
            drawMenuList(graphics2, 0, null);
            return;
         }
         case 13: {
            paintResults(graphics2);
            return;
         }
         case 16: {
            paintMenu(graphics2);
            return;
         }
         case 18: {
            fontSmall.setPalette(0);
            fontSmall.drawString(graphics2, titleText, 120, 13, 3);
            drawMenuList(graphics2, 0, optionValues);
            paintTextRow(graphics2, 259);
            return;
         }
         case 51: {
            drawGolferSelect(graphics2, false);
            dirtyMask = -1;
            return;
         }
         case 52: {
            drawChoiceScreen(graphics2);
            dirtyMask = -1;
            return;
         }
         case 53: {
            drawScrollList(graphics2);
            return;
         }
         case 54: {
            drawGolferSelect(graphics2, true);
            dirtyMask = -1;
            return;
         }
         case 55: {
            drawOptionsMenu(graphics2);
            return;
         }
         case 56: {
            drawInventoryList(graphics2);
            return;
         }
         case 57: {
            drawHelpScreen(graphics2);
            return;
         }
         case 60: {
            drawRoundPanel(graphics2);
            return;
         }
         case 61: {
            paintCredits(graphics2);
            return;
         }
         case 62: {
            drawTabPanel(graphics2);
            break;
         }
         default: {
            break;
         }
      }
   }

   private static boolean isDemoMode() {
      return false;
   }

   private static void paintMenu(final Graphics graphics) {
      int i = 142;
      // At most 4 items are shown. The gap is (240 - 25n)/(n - 1), capped at 8; for n = 4 it is
      // 140/3 = 46, so 8 is used. Requires at least two items, or the division or the modulo below
      // is by zero.
      final int n = (itemCount > 4) ? 4 : itemCount;
      int n2;
      if ((n2 = (240 - 25 * n) / (n - 1)) > 8) {
         n2 = 8;
      }
      final int first = scrollTop;
      for (int j = first; j < first + n; j++) {
         final int i2 = j % itemCount;
         // Disabled items are skipped without using up a row.
         if (!isHidden(i2)) {
            drawSlotButton(graphics, 73, i, i2, i2 == currentIndex);
            i += 25 + n2;
         }
      }
      final Sprite sprite = sprites[19];
      final int n3 = 127;
      // The arrows are placed as if 4 rows were shown. With a gap of 8: 142 + 33*4 - 8 + 15 = 281.
      final int y = 142 + (25 + n2) * 4 - n2 + 15;
      cursorScreenX = n3;
      cursorScreenY = y;
      int n4 = n3;
      int n5 = y;
      // The arrows shift by one pixel for 8 of every 16 ticks.
      if (getMenuState() % 16 < 8) {
         --n4;
         ++n5;
      }
      sprite.drawFrame(graphics, 92, 73, n4, 0, 0, 0);
      sprite.drawFrame(graphics, 93, 73, n5, 0, 0, 0);
   }

   private static void paintList(final Graphics graphics) {
      clipTo(graphics, 0, listTop - listHeight / 2 + 0, 240, listHeight);
      int rowY = headerHeight + 8 + 1 + 0;
      final int first = scrollTop;
      // Five rows 28 pixels apart, wrapping past the last item back to the first.
      for (int i = first; i < first + 5 + 0; i++) {
         final int i2 = i % itemCount;
         drawMenuItem(graphics, rowY, i2, i2 == currentIndex, -1, true, false);
         rowY += 28;
      }
      clipTo(graphics, 0, 0, 240, 297);
   }

   private static void drawCentered(final Graphics graphics, final Sprite sprite, int frame, int x, int y) {
      // Frames 7 and 5 alternate with the next frame, offset by one pixel, for 6 of every 12
      // ticks.
      if ((frame == 7 || frame == 5) && getMenuState() % 12 < 6) {
         ++frame;
         ++x;
         ++y;
      }
      sprite.drawFrame(graphics, frame, x - (sprite.getFrameWidth(frame) >> 1), y - (sprite.getFrameHeight(frame) >> 1), 0, 0, 0);
   }

   private static void drawProgressBar(final Graphics graphics, final int level, final int level2, int n, final int n2) {
      n += 0;
      final int width = backgroundSprite.getFrameWidth(0) - 2;
      final int height = backgroundSprite.getFrameHeight(0) - 2;
      graphics.setClip(0, 0, 240, 297);
      backgroundSprite.drawFrame(graphics, 0, n, n2, 0, 0, 0);
      // The fill is clipped to level2 percent of the frame's inner width. For example, a frame 102
      // wide at 50 percent shows 50 pixels.
      graphics.setClip(n, n2 + 0, level2 * width / 100, height);
      backgroundSprite.drawFrame(graphics, 11 + level, n, n2, 0, 0, 0);
      graphics.setClip(0, 0, 240, 297);
   }

	public static int pendingScreen = -1;

	public static int pendingSelection = -1;

	public static int frameDelay;

	public static int lives;

	public static int combo;

	public static short[] textLengths;

	public static int[] scores;

	public static int[] unlockFlags;

	public static int[] stageRecords;

	public static int[] palette;

	public static boolean dataLoaded;

	public static boolean keyReleased;

	public static boolean repaintNeeded;

	public static int keyCode;

	public static int dragX;

	public static int dragY;

	// bit (4 + row) marks a menu row that has to be redrawn
	public static int dirtyMask;

	public static boolean menuReady;

	/**
	 * Draws the four stat labels with a bar and a number next to each one. Rows are 15 pixels
	 * apart and the bars sit 95 pixels right of x.
	 */
	private static void drawStatRows(Graphics g, int x, int y, boolean preview) {
		int offset = 0;
		int statSet;
		// The preview uses the highlighted 0-based currentIndex plus one. Other screens use
		// coins.
		if (preview) {
			statSet = getBaseStat(currentIndex + 1, 2);
		} else if (currentScreen == 51) {
			statSet = getBaseStat(currentIndex + 1, 0);
		} else {
			statSet = (int) coins;
		}

		x += offset;
		font.setPalette(0);
		font.drawString(g, getString(207), x, y + 1, 20);
		font.drawString(g, getString(208), x, y + 16, 20);
		font.drawString(g, getString(209), x, y + 31, 20);
		font.drawString(g, getString(210), x, y + 46, 20);
		x += 95;
		int barLength = scaleLevel(lowNibble(statSet));
		// The shown number is (stat + 5) * 10, so a stat of 3 is shown as 80.
		int value = (lowNibble(statSet) + 5) * 10;
		drawProgressBar(g, 0, barLength, x, y + 0 + 0);
		font.drawString(g, "" + value, x - 3, y + 0 + 1, 24);
		drawProgressBar(g, 1, scaleLevel(secondNibble(statSet)), x, y + 15 + 0);
		value = (secondNibble(statSet) + 5) * 10;
		font.drawString(g, "" + value, x - 3, y + 15 + 1, 24);
		drawProgressBar(g, 2, scaleLevel(thirdNibble(statSet)), x, y + 30 + 0);
		value = (thirdNibble(statSet) + 5) * 10;
		font.drawString(g, "" + value, x - 3, y + 30 + 1, 24);
		drawProgressBar(g, 3, scaleLevel(highNibble(statSet)), x, y + 45 + 0);
		value = (highNibble(statSet) + 5) * 10;
		font.drawString(g, "" + value, x - 3, y + 45 + 1, 24);
	}

	private static void drawGolferSelect(Graphics g, boolean preview) {
		fontSmall.setPalette(0);
		fontSmall.drawString(g, titleText, 120, 14, 3);
		fontSmall.drawString(g, getString(20 + currentIndex), 120, 44, 3);
		fillPatternCache(-2012209078);

		for (int index = 0; index < 5; ++index) {
			int column = index;
			int left;
			int y;
			// Indices 0 to 2 form the top row at x 60, 120 and 180, y 100. Indices 3 and 4 are
			// centred below at x 90 and 150, y 160.
			if (index < 3) {
				left = 60;
				y = 100;
			} else {
				left = 90;
				y = 160;
				column = index % 3;
			}
			int x = left + column * 60;

			drawCentered(g, checkSprite, 0 + index, x, y);
			if (index == currentIndex) {
				drawCentered(g, backgroundSprite, 5, x, y);
			} else {
				tileBackground(g, x - 25, y - 25, 50, 50);
			}
		}

		paintTextRow(g, 261);
		drawStatRows(g, 35, 200, preview);
	}

	private static void drawChoiceScreen(Graphics g) {
		fontSmall.setPalette(0);
		fontSmall.drawString(g, titleText, 120, 14, 3);
		drawStatRows(g, 65, 54, false);
		// defaultEdgeFlag counts from 1 here, while the portrait and the text id 20 + n count from
		// 0.
		drawCentered(g, checkSprite, 0 + defaultEdgeFlag - 1, 32, 85);
		font.drawString(g, getString(20 + defaultEdgeFlag - 1), 120, 44, 3);
		drawOutlinedText(g, font, getString(206) + formatNumber(bonus2), 227, 114, 24,
				12, 0);
		fillPatternCache(-2012209078);

		for (int slot = 0; slot < MAX_SCALE; ++slot) {
			int column = slot;
			int y;
			// Slots 0 and 1 sit at y 165 and slots 2 and 3 at y 232. Both pairs use x 56 and 184.
			if (slot < 2) {
				y = 165;
			} else {
				y = 227;
				y += 5;
				column = slot % 2;
			}
			int x = 56 + column * 128;

			drawCentered(g, backgroundSprite, slot < FIRST_ROW_Y ? 1 + cellKinds[slot] : 4, x, y - 8 - 3);
			font.setPalette(0);
			font.drawString(g, getString(slot < FIRST_ROW_Y ? 35 + cellKinds[slot] : 38),
					x, y + 35 + 2 - 10, 33);
			if (slot == currentIndex) {
				drawCentered(g, backgroundSprite, 7, x, y - 8 - 3);
			}

			if (isFlagSet3(slot)) {
				tileBackground(g, x - 39, y - 25 - 8 - 3, 78, 50);
				drawCentered(g, backgroundSprite, 10, x, y - 8 - 3);
			} else if (isMarkedColumn(slot) && getMenuState() % 10 < 5) {
				accentFont.setPalette(6);
				accentFont.drawString(g, getString(103), x, y + 1 - 8 + 0, 3);
			}
		}

		paintTextRow(g, 262);
	}

	private static void drawScrollList(Graphics g) {
		fontSmall.setPalette(0);
		fontSmall.drawString(g, titleText, 120, 14, 3);
		drawCentered(g, backgroundSprite, 1 + cellKinds[selectedLevel], 45, 60);
		font.drawString(g, getString(35 + cellKinds[selectedLevel]), 45, 90, 17);
		// 306 while at most one character is completed. After that, 279 until the last character
		// is completed, then 278 until character 1 is, then 277.
		String description = getString(completedCount() <= 1 ? 306
				: (!isRowFinished(columnCount - 1) ? 279 : (!isRowFinished(1) ? 278 : 277)));
		font.wrapText(description, 144);
		font.drawWrapped(g, description, Sprite.wrappedLines, 92, 60, 0, -1, 6);
		// Limits drawing to the list band centred on listTop. The clip is reset to the full
		// 240 x 297 screen below.
		clipTo(g, 0, listTop - listHeight / 2 + 0, 240, listHeight);
		int y = headerHeight + 8 + 3 + 0;
		int first = scrollTop;

		for (int position = first; position < first + 5; ++position) {
			// Five rows are drawn starting at firstIndex. Positions past the end wrap to the start
			// of the list.
			int item = position % itemCount;
			drawMenuItem(g, y, item, item == currentIndex, -1, true, false);
			y += 28;
		}

		clipTo(g, 0, 0, 240, 297);
		// The up arrow is hidden on the first item and the down arrow on the last.
		if (currentIndex != 0) {
			sprites[19].drawFrame(g, 61, 120, listTop - listHeight / 2 - 0 - -6 + 0,
					0, 0, 0);
		}

		if (currentIndex != itemCount - 1) {
			sprites[19].drawFrame(g, 60, 120, listTop + listHeight / 2 + 0 + 0 - 6 + 0,
					0, 0, 0);
		}

		paintTextRow(g, 261);
		dirtyMask = -1;
	}

	private static void drawOptionsMenu(Graphics g) {
		fontSmall.setPalette(0);
		fontSmall.drawString(g, titleText, 120, 14, 3);
		int y = 75;

		for (int item = 0; item < itemCount; ++item) {
			// '+' binds tighter than '<<', so this is 1 << (4 + item). Row 0 uses bit 4, which is
			// 16.
			int rowBit = 1 << 4 + item;
			drawMenuItem(g, y, item, item == currentIndex, -1, true, false);
			dirtyMask &= ~rowBit;
			y += 110;
		}

		drawCentered(g, backgroundSprite, 1 + cellKinds[selectedLevel], 120, 136);
		font.setPalette(0);
		font.drawString(g, getString(35 + cellKinds[selectedLevel]), 120, 170, 17);
		int bounce = 0;
		if (getMenuState() % 20 < 10) {
			bounce = 1;
		}

		String variantName = getString(39 + currentLevel);
		int arrowY;
		// The arrows go next to the variant name at y 215 when row 1 is selected, and next to the
		// character at y 136 otherwise.
		if (currentIndex == 1) {
			menuFont.setPalette(1);
			arrowY = 215;
		} else {
			menuFont.setPalette(0);
			arrowY = 136;
		}

		menuFont.drawString(g, variantName, 120, 215, 3);
		menuFont.setPalette(1);
		menuFont.drawString(g, "<  ", 70 - bounce, arrowY, 10);
		menuFont.drawString(g, "  >", 170 + bounce, arrowY, 6);
		paintTextRow(g, 261);
	}

	private static void drawInventoryList(Graphics g) {
		fontSmall.setPalette(0);
		fontSmall.drawString(g, titleText, 120, 14, 3);
		fontSmall.setPalette(0);
		fontSmall.drawString(g, getString(206) + formatNumber(bonus2), 10, 180, 20);
		clipTo(g, 0, listTop - listHeight / 2, 240, listHeight);
		int y = headerHeight + 8 + 5;
		// Stays 5 if no row matches the selection.
		int selectedLevel = 5;

		for (int row = 0; row < itemCount; ++row) {
			boolean selected = row == currentIndex;
			if (selected) {
				arrowSprites.drawFrame(g, 1, 120, y - 7 + 0,
						0, 0, 0);
				menuFont.setPalette(1);
				if (selectPressed) {
					if (menuFrames % 2 == 0) {
						arrowSprites.drawFrame(g, 1, 120, y - 7
								+ 0, 0, 0, 0);
					} else {
						arrowSprites.drawFrame(g, 7, 120, y - 7
								+ 0, 0, 0, 0);
					}

					selectionFlash = false;
					if (menuFrames > 2) {
						selectReady = true;
						menuFrames = 0;
					}
				}
			} else {
				arrowSprites.drawFrame(g, 7, 120, y - 7 + 0,
						0, 0, 0);
				menuFont.setPalette(0);
			}

			int price = getUpgradeCost(row);
			// Levels are offset by 5. The shown value is level + 1, capped at 10. A level of 10 or
			// more counts as maxed: it is drawn in palette 2 and shows no price.
			int level = 5 + getUpgradeLevel(row);
			if (row == currentIndex) {
				selectedLevel = level;
			}

			int shownLevel = level + 1;
			if (level >= 10) {
				shownLevel = 10;
			}

			boolean maxed = level >= 10;
			if (maxed) {
				menuFont.setPalette(2);
			}

			menuFont.drawString(g, getString(getItemId(row)) + getString(211) + shownLevel, 15,
					y + 2, 20);
			if (!maxed) {
				// Affordable prices use palette 0 when selected and 3 when not. Prices above bonus2
				// use palette 2 when selected and 1 when not.
				if (price <= bonus2) {
					if (row == currentIndex) {
						font.setPalette(0);
					} else {
						font.setPalette(3);
					}
				} else if (row == currentIndex) {
					font.setPalette(2);
				} else {
					font.setPalette(1);
				}

				font.drawString(g, formatNumber(price), 223, y + 4, 24);
			}

			dirtyMask = -1;
			y += 28;
		}

		clipTo(g, 0, 188, 240, 109);
		drawStatRows(g, 40, 205, false);
		// Blinks for 2 of every 4 ticks and shows the next level's bar over the selected stat row.
		// x 135 is 40 + 95 and the row offset is 15 per row, matching drawStatRows. This only
		// lines up for selections 0 to 3.
		if ((frameCounter3 & 3) < 2 && selectedLevel < 10) {
			int rowOffset = currentIndex * 15;
			drawProgressBar(g, currentIndex, scaleLevel(selectedLevel - 5 + 1), 135,
					205 + rowOffset + 0);
		}

		clipTo(g, 0, 0, 240, 297);
	}

	private static void drawHelpScreen(Graphics g) {
		drawMenuList(g, 0, null);
		drawStatRows(g, 65, 172, false);
		drawCentered(g, checkSprite, 0 + defaultEdgeFlag - 1, 32, 195);
		font.setPalette(0);
		font.drawString(g, headline, 120, 154, 3);
		font.drawString(g, getString(206) + formatNumber(bonus2), 227, 232, 24);
		menuFont.setPalette(0);
		menuFont.drawString(g, getString(216), 5, 134, 20);
		g.setColor(13421772);
		g.drawLine(10, 249, 220, 249);
		String heading = getString(217);
		font.setPalette(12);
		font.drawString(g, heading, 16, 257, 20);
		font.setPalette(0);
		font.drawString(g, heading, 15, 256, 20);
		String names = "";

		for (int character = 0; character < FIRST_ROW_Y; ++character) {
			if (!isEmptyColumn(character) && !isRowFinished(character)) {
				if (names != "") {
					names = names + ", ";
				}

				names = names + getString(35 + cellKinds[character]);
			}
		}

		font.setPalette(0);
		font.wrapText(names, 220);
		font.drawWrapped(g, names, Sprite.wrappedLines, 120, 267, 0, -1, 17);
	}

	private static void drawEffectOverlay() {
		if (effectSprite != null) {
			Graphics target = offscreenGraphics;
			effectSprite.setPalette(1);
			effectSprite.drawFrame(target, 4, 0, 0, 0, 0, 0);
			effectSprite.setPalette(0);
		}
	}

	private static void drawMainMenuBackground(Graphics g) {
		g.drawImage(backgroundImage, 0, 0, 0);
		// timeLimit loops over 0 to 37. Its start value of 1500 makes the first call begin at 0.
		if (timeLimit > 37) {
			timeLimit = 0;
		}

		if (timeLimit < 12) {
			// Fades from 50 at frame 0 to 0 at frame 11, for example 50 - 250 / 11 = 28 at frame
			// 5. Scaled to 0..256, 50 becomes 128. The frame moves 20 pixels per frame, from x -30
			// to 190.
			int alpha = 50 - (50 * timeLimit) / 11;
			if (alpha < 0) {
				alpha = 0;
			}

			sprites[19].begin();
			sprites[19].setAlpha(alpha * 256 / 100);
			sprites[19].drawFrame(g, 91, -30 + timeLimit * 20, 0, 0, 0,
					0);
			sprites[19].end();
		}

		++timeLimit;
	}

	private static void drawSlotButton(Graphics g, int x, int y, int row,
			boolean selected) {
		int rowBit = 1 << 4 + row;
		y += 0;
		// Rows whose dirty bit is clear are not repainted.
		if ((dirtyMask & rowBit) != 0) {
			effectSprite.setPalette(0);
			if (selected) {
				effectSprite.drawFrame(g, 1, x, y, 0, 0, 0);
				menuFont.setPalette(1);
				// While selectPressed is set, the button alternates each frame and every row stays dirty.
				// Once menuFrames passes 2, selectReady is set and the counter restarts.
				if (selectPressed) {
					if (menuFrames % 2 == 0) {
						effectSprite.drawFrame(g, 1, x, y, 0, 0, 0);
						menuFont.setPalette(1);
					} else {
						effectSprite.drawFrame(g, 0, x, y, 0, 0, 0);
						menuFont.setPalette(0);
					}

					dirtyMask = -1;
					selectionFlash = false;
					if (menuFrames > 2) {
						selectReady = true;
						menuFrames = 0;
					}
				}
			} else {
				effectSprite.drawFrame(g, 0, x, y, 0, 0, 0);
				menuFont.setPalette(0);
			}

			int textId = getItemId(row);
			// Locked rows show text 79 instead of their own label.
			if (isFlagSet3(row)) {
				textId = 79;
			}

			menuFont.drawString(g, getString(textId), x - 62, y + 12 + 0, 6);
		}
	}

	/**
	 * Removes the first entry with this text id and shifts later entries down. Does nothing if the
	 * id is not present. Only flagWords is shifted.
	 */
	private static void removeMenuItem(int textId) {
		int index;
		for (index = 0; index < itemCount && getItemId(index) != textId; ++index) {
		}

		if (index < itemCount) {
			for (int next = index + 1; next < itemCount; ++next) {
				itemFlags[next - 1] = itemFlags[next];
			}

			--itemCount;
		}

	}

	/**
	 * keepState false stores the current menu state first. Screen ids choose the title, entries
	 * and soft keys. The list is opened unless the screen opts out.
	 */
	private static void enterScreen(int screen, boolean keepState) {
		int listY = 148;
		if (!keepState) {
			pushState();
		}

		currentScreen = screen;
		boolean openMenu = true;
		boolean centered = false;
		int listTopY = -1;
		menuFooter = null;
		if (screen == 6) {
			if (!paused && isMusicPlaying()) {
				level = currentMusicIndex;
			}

			// A resumable level switches the start state to 3.
			if (level >= 0) {
				gameState2 = 3;
			}

			stopMusic();
			clearSoundQueue();
			titleText = getString(57);
			itemCount = 5;

			for (int item = 0; item < itemCount; ++item) {
				setMenuItem(item, 58 + item);
				itemLabels[item] = null;
			}

			listTopY = 148;
			bossActive = true;
			setSoftKeys(184, 183);
		} else if (screen == 18) {
			titleText = getString(66);
			itemCount = 7;

			for (int item = 0; item < itemCount; ++item) {
				setMenuItem(item, 67 + item);
				itemLabels[item] = null;
			}

			// Option values are set before entries are removed. A hidden option's value is set to
			// -1.
			optionValues[0] = confirmed ? 77 : 78;
			optionValues[1] = vibrateEnabled ? 64 : 65;
			optionValues[2] = 74 + difficulty;
			if (bossActive) {
				if (!isAvailable(1)) {
					removeMenuItem(68);
					optionValues[1] = -1;
				}

				removeMenuItem(69);
				optionValues[2] = -1;
				removeMenuItem(71);
				removeMenuItem(73);
			}

			// Removing an id that is already gone does nothing, so 73 may be removed twice.
			if (bonusUnlocked) {
				removeMenuItem(72);
				removeMenuItem(73);
			}

			setSoftKeys(184, 183);
		} else if (screen == 7) {
			if (confirmType == 4) {
				titleText = getString(219);
				menuFooter = getString(220);
			} else {
				titleText = getString(63);
			}

			itemCount = 2;
			setMenuItem(0, 64);
			setMenuItem(1, 65);
			centered = true;
			setSoftKeys(184, 183);
		} else if (screen == 57) {
			titleText = getString(214);
			menuFooter = getString(215);
			itemCount = 2;
			setMenuItem(0, 64);
			setMenuItem(1, 65);
			centered = true;
			listY = 65;
			setSoftKeys(184, 183);
		} else if (screen == 8) {
			titleText = getString(5);
			itemCount = 2;
			setMenuItem(0, 64);
			setMenuItem(1, 65);
			centered = true;
			arrowSprites.drawFrame(offscreenGraphics, 3, 120, 148, 0, 0, 0);
			setSoftKeys(184, -1);
		} else if (screen == 16) {
			arrowSprites.drawFrame(offscreenGraphics, 3, 120, 148,
					0, 0, 0);
			bossActive = false;
			titleText = getString(8);
			itemCount = 7;

			for (int item = 0; item < itemCount; ++item) {
				setMenuItem(item, 9 + item, isDemoMode(), isDemoMode());
				itemLabels[item] = null;
			}

			removeMenuItem(13);
			if (!dialogShown) {
				removeMenuItem(9);
			}

			if (bonusUnlocked) {
				removeMenuItem(72);
			}

			// This screen skips openList and starts one screen width (240) off to the left for its
			// slide-in.
			revealHeight = -240;
			openMenu = false;
			menuReady = false;
			currentIndex = 0;
			setSoftKeys(184, -1);
			timeLimit = 0;
			drawEffectOverlay();
		} else if (screen == 13) {
			titleText = getString(95);
			setSoftKeys(185, -1);
		} else if (screen == 60) {
			titleText = getString(70);
			setSoftKeys(-1, 183);
		} else if (screen == 61) {
			titleText = getString(71);
			setSoftKeys(-1, 183);
		} else if (screen == 62) {
			titleText = getString(72);
			setSoftKeys(-1, 183);
		} else if (screen == 51 || screen == 54) {
			titleText = getString(197);
			itemCount = 5;

			for (int item = 0; item < itemCount; ++item) {
				setMenuItem(item, 20 + item, false, false);
				itemLabels[item] = null;
			}

			centered = false;
			setSoftKeys(184, 183);
		} else if (screen == 52) {
			titleText = getString(199);
			itemCount = MAX_SCALE;

			for (int item = 0; item < itemCount; ++item) {
				// The last slot is never disabled, even when isEmptyColumn is true for it.
				setMenuItem(item, 39 + item, isEmptyColumn(item) && item != maxIndex, false);
				itemLabels[item] = null;
				setNew(item, isMarkedColumn(item));
			}

			centered = false;
			setSoftKeys(184, 183);
		} else if (screen == 53) {
			titleText = getString(204);
			itemCount = levelData[selectedLevel].length;

			for (int item = 0; item < itemCount; ++item) {
				// Element 0 of each stage entry is the text id of the entry.
				setMenuItem(item, levelData[selectedLevel][item][0],
						isFreeCell(selectedLevel, item), false);
				itemLabels[item] = null;
				setNew(item, isMarkedCell(selectedLevel, item));
			}

			listTopY = 152;
			centered = false;
			listY = 174;
			setSoftKeys(184, 183);
		} else if (screen == 55) {
			titleText = getString(205);
			itemCount = 2;

			for (int item = 0; item < itemCount; ++item) {
				setMenuItem(item, 212 + item, false, false);
				itemLabels[item] = null;
			}

			centered = false;
			setSoftKeys(184, 183);
			// Outside a game, character and variant go back to 0 on this screen.
			if (!bossActive) {
				selectedLevel = 0;
				currentLevel = 0;
			}

			levelChosen = true;
		} else if (screen == 56) {
			titleText = getString(38);
			itemCount = 4;

			for (int item = 0; item < itemCount; ++item) {
				setMenuItem(item, 207 + item, false, false);
				itemLabels[item] = null;
			}

			centered = false;
			listY = 105;
			setSoftKeys(184, 183);
		} else {
			setSoftKeys(184, 183);
		}

		if (openMenu) {
			// In a game the list position is always 148, overriding any value set per screen.
			if (bossActive) {
				listY = 148;
			}

			openList(centered, listY, listTopY);
		}

		setScreen(11);
		// For these dialog types the second entry (text 65) starts selected. This runs after
		// openList, so soundSelection below records it.
		if (screen == 7) {
			switch (confirmType) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 5:
				currentIndex = 1;
				break;
			default:
				break;
			}
		}

		resetHintScroll();
		lastSelection = -1;
		soundSelection = currentIndex;
		dirtyMask = -1;
	}

	// Number of tours whose events are all finished
	private static int completedCount() {
		int count = 0;
		for (int i = 0; i < columnCount; ++i) {
			if (isRowFinished(i)) {
				++count;
			}
		}
		return count;
	}

	// Feature 1 is the vibrator: vibrate(0) reports whether the device lets the game use one
	private static boolean isAvailable(int feature) {
		return Display.getDisplay(GloftPG09.getInstance()).vibrate(0);
	}

	private static void selectMode(int type) {
		confirmType = type;
		enterScreen(7, false);
	}

	private static void activateItem() {
		switch (getItemId(currentIndex)) {
		case 67:
		case 68:
		case 69:
			changeOption(1);
			break;
		case 70:
			saveSettings();
			break;
		case 71:
			showCredits();
			break;
		case 72:
			resetTabs();
			break;
		case 73:
			// Opens the confirm dialog with type 3, which starts on the second entry.
			selectMode(3);
			break;
		default:
			break;
		}

		queueSound(12);
		// Marks only the activated row for redraw. The bit is 1 << (4 + currentIndex).
		dirtyMask |= 1 << 4 + currentIndex;
	}

  public static Sprite titleFont;
  public static Sprite effectSprite;
  public static Sprite backgroundSprite;

  public static Sprite checkSprite;
  public static Sprite arrowSprite;
  public static Sprite font;
  public static Sprite fontSmall;
  public static Sprite menuSprite;

  public static int frameCounter3,
  pendingAction = -1;

  public static int inputFlags2;
  public static int cameraX3;

  public static int activeItem;
  public static int scrollOffset = 0;
  public static int currentCourse;

  public static int mapWidth;
  public static int mapHeight;

  public static int rankValue = 0,
  baseValue;

  public static Sprite bannerSprites;
  public static Sprite alternateTiles;

  public static int[] colorTable;
  public static int[] pointTable;
  public static int[] bonusTable;
  public static int[] bufferS;

  public static int animTimer;
  public static int activeCount;
  public static int boostLevel;
  public static int bounceOffset2;

  public static int bestScore2;

  public static int cameraAngle2,
  targetAngle2;

  public static int hitCount2;
  public static int cosD;
  public static int edgeCount;
  public static int candidateIndex;

  public static int focusIndex;
  public static int selectedRow;
  public static int selectedColumn;

  public static boolean forceRedraw;
  public static boolean restartRequested;

  public static int currentTextId;
  public static int currentLevel2;

  public static int creditsY;

  public static int creditsHeight;

  public static String creditText;

  public static short[] creditLines;

  private static int getUpgradeLevel(final int i1) {
    switch (i1) {
      case 0:
        return GameCanvas.lowNibble(GameCanvas.coins);
      case 1:
        return GameCanvas.secondNibble(GameCanvas.coins);
      case 2:
        return GameCanvas.thirdNibble(GameCanvas.coins);
      case 3:
        return GameCanvas.highNibble(GameCanvas.coins);
      default:
        return 0;
    }
  }

  private static int getUpgradeCost(final int n) {
    switch (n) {
      case 0:
        // The price is looked up by the slot's current level, and slot 0 also adds baseValue.
        return GameCanvas.layoutY[GameCanvas.lowNibble(GameCanvas.coins)] + GameCanvas.baseValue;
      case 1:
        return GameCanvas.layoutY[GameCanvas.secondNibble(GameCanvas.coins)];
      case 2:
        return GameCanvas.layoutY[GameCanvas.thirdNibble(GameCanvas.coins)];
      case 3:
        return GameCanvas.layoutY[GameCanvas.highNibble(GameCanvas.coins)];
      default:
        // Any other slot costs 100000, which is bought only if bonus2 reaches it.
        return 100000;
    }
  }

  private static void tryBuyUpgrade() {
    // No purchase is offered once the slot's level reaches 5, although addUpgrade itself caps at
    // 6.
    if (GameCanvas.getUpgradeLevel(GameCanvas.currentIndex) >= 5) {
      return;
    }
    final int cost = getUpgradeCost(currentIndex);
    if (cost <= bonus2) {
      // rankValue carries the price until the case-5 branch of handleConfirm subtracts it from
      // bonus2. Nothing is deducted here.
      GameCanvas.rankValue = cost;
      GameCanvas.selectMode(5);
    }
  }

  // each nibble of coins holds one level, capped at 6
  private static void addUpgrade(final int n) {
    GameCanvas.coins += n;
    // Each mask tests one nibble against 6 and clears only that nibble. For example, 0x0016 plus 1
    // gives 0x0017, and the low nibble 7 is set back to 6, giving 0x0016. 24576, 1536 and 96 are
    // 0x6000, 0x600 and 0x60.
    if ((GameCanvas.coins & 0xF000) > 24576) {
      GameCanvas.coins = (short) ((GameCanvas.coins & 0xFFF) | 0x6000);
    }
    if ((GameCanvas.coins & 0xF00) > 1536) {
      GameCanvas.coins = (short) ((GameCanvas.coins & 0xF0FF) | 0x600);
    }
    if ((GameCanvas.coins & 0xF0) > 96) {
      GameCanvas.coins = (short) ((GameCanvas.coins & 0xFF0F) | 0x60);
    }
    if ((GameCanvas.coins & 0xF) > 6) {
      GameCanvas.coins = (short) ((GameCanvas.coins & 0xFFF0) | 0x6);
    }
  }

  private static void handleConfirm() {
    if (currentIndex == 0) {
      switch (confirmType) {
        case 0: {
          quitRequested = true;
          return;
        }
        case 1: {
          popState();
          // Two pops leave both the dialog and the screen beneath it before the game resets.
          popState();
          resetGame(true);
          return;
        }
        case 2: {
          GameCanvas.level = -1;
          releaseResources2();
          loadMenuSprites();
          GameCanvas.fontSmall.lineSpacing = 4;
          resetLevel(true);
          return;
        }
        case 3: {
          resetGame2(true);
          popState();
          return;
        }
        case 4: {
          loadLevel(-1, -1, true);
          setScreen(3);
          return;
        }
        case 5: {
          // The confirmation screen is popped before the price is deducted and the menu is
          // rebuilt.
          popState();
          bonus2 -= GameCanvas.rankValue;
          addUpgrade(GameCanvas.bitMasks[GameCanvas.currentIndex]);
          // The new levels are written back into the active item's entry, and dirtyMask -1 sets
          // every bit so the whole screen is repainted.
          GameCanvas.itemIds[GameCanvas.activeItem] = GameCanvas.coins;
          GameCanvas.dirtyMask = -1;
          persistState(true);
        }
      }
    } else if (confirmType == 4) {
      enterScreen(52, true);
    } else {
      // forceRedraw is true only for this one popState and is cleared straight after.
      GameCanvas.forceRedraw = true;
      popState();
      GameCanvas.forceRedraw = false;
    }
  }

  private static void resetLevel(final boolean bl) {
    clearRegions();
    releaseResources2();
    // restartRequested is only raised when both the caller asks for it and the session was
    // confirmed.
    if (bl && GameCanvas.confirmed) {
      GameCanvas.restartRequested = true;
    }
    persistState(true);
    GameCanvas.selectedUnit = 1;
    if (!bl) {
      GameCanvas.forceRedraw = true;
    }
    popState();
    GameCanvas.forceRedraw = false;
    // popState rebuilds the menu, which can shrink the item list, so the cursor is sent back to the first item when it
    // falls off the end.
    if (currentIndex >= GameCanvas.itemCount) {
      GameCanvas.currentIndex = 0;
    }
  }

  private static void activateMenuItem() {
    // Disabled or locked items ignore activation.
    if (isHidden(GameCanvas.currentIndex) || isFlagSet3(GameCanvas.currentIndex)) {
      return;
    }
    switch (getItemId(GameCanvas.currentIndex)) {
      case 15:
        GameCanvas.selectMode(0);
        return;
      case 10:
        // The menu is pushed first so that popping from the game returns here.
        pushState();
        startNewGame();
        return;
      case 9:
        pushState();
        loadLevel(GameCanvas.keyState[1], GameCanvas.keyState[0], true);
        setScreen(3);
        return;
      case 12:
        enterScreen(54, false);
        return;
      case 14:
        enterScreen(18, false);
        return;
      case 11:
        if (GameCanvas.bonusUnlocked) {
          enterScreen(51, false);
        } else {
          enterScreen(57, false);
        }
    }
  }

  private static void startSession() {
    // Only the first item starts a confirmed session, and only that one plays music.
    GameCanvas.confirmed = (currentIndex == 0);
    if (GameCanvas.confirmed) {
      playMusic(22);
    }
    initMenuBox();
    GameCanvas.currentScreen = -1;
    resetStateStack();
    GameCanvas.pendingDialog = 9999;
    GameCanvas.optionValues[0] = (GameCanvas.confirmed ? 77 : 78);
  }

  private static void checkExitRequest() {
    if (GameCanvas.inputFlags2 != 0 || GameCanvas.exitRequested) {
      // The request is cleared before the screen changes, so one press opens screen 16 once.
      GameCanvas.exitRequested = false;
      enterScreen(16, false);
      if (GameCanvas.confirmed) {
        stopMusic();
        playMusic(21);
      }
    }
  }

  private static void paintSplash(final Graphics graphics) {
    if (GameCanvas.pendingAction == -1) {
      // the splash picture is drawn into the offscreen buffer only once
      if (!GameCanvas.isUnitDragging) {
        loadResources("/spl");
        GameCanvas.currentMenu = new Sprite();
        GameCanvas.currentMenu.load(getResource(0), 0);
        GameCanvas.currentMenu.drawFrame(GameCanvas.offscreenGraphics, 0, 0, 148, 0, 0, 0);
        GameCanvas.currentMenu = null;
        System.gc();
        // The flag flips after the first load, so the splash resource is decoded into the
        // offscreen buffer once and the sprite is dropped for collection.
        GameCanvas.isUnitDragging = !GameCanvas.isUnitDragging;
      }
      GameCanvas.effectSprite.drawFrame(GameCanvas.offscreenGraphics, 2, 120, 295, 0, 0, 0);
      GameCanvas.fontSmall.setPalette(0);
    }
    clipTo(graphics, 0, 0, 240, 297);
    graphics.drawImage(GameCanvas.backgroundImage, 0, 0, 0);
    fillPatternCache(-1342169016);
    tileBackground(graphics, 0, 165, 240, 14);
    // The prompt is shown for 7 of every 15 frames.
    if (GameCanvas.frameCounter3 % 15 < 7) {
      GameCanvas.font.setPalette(0);
      GameCanvas.font.drawString(graphics, getString(82), 120, 172, 3);
    }
  }

  private static void loadMenuSprites() {
    // checkSprite is loaded only when one of the other three sprites is missing. Its own null
    // check alone never triggers loading "/d1".
    if ((GameCanvas.effectSprite == null || GameCanvas.backgroundSprite == null) || GameCanvas.arrowSprite == null) {
      loadResources("/d1");
      if (GameCanvas.effectSprite == null) {
        GameCanvas.effectSprite = new Sprite();
        GameCanvas.effectSprite.load(getResource(2), 0);
      }
      if (GameCanvas.backgroundSprite == null) {
        GameCanvas.backgroundSprite = new Sprite();
        GameCanvas.backgroundSprite.load(getResource(12), 0);
        GameCanvas.backgroundSprite.cacheModule(0, 0, -1, -1);
        GameCanvas.backgroundSprite.finishCache();
      }
      if (GameCanvas.checkSprite == null) {
        GameCanvas.checkSprite = new Sprite();
        GameCanvas.checkSprite.load(getResource(13), 0);
        GameCanvas.checkSprite.cacheModule(0, 0, -1, -1);
        GameCanvas.checkSprite.finishCache();
      }
      if (GameCanvas.arrowSprite == null) {
        GameCanvas.arrowSprite = new Sprite();
        GameCanvas.arrowSprite.load(getResource(14), 0);
        GameCanvas.arrowSprite.cacheModule(0, 0, -1, -1);
        GameCanvas.arrowSprite.finishCache();
      }
      // Resources are released only after every missing sprite has been loaded from them.
      releaseResources();
    }
  }

  private static int getHintTextId() {
    if (currentScreen == 52) {
      // A negative index shows no hint, and paintHintBar then draws an empty bar.
      if (currentIndex < 0) {
        return -1;
      }
      if (currentIndex == GameCanvas.maxIndex) {
        return 203;
      }
      if (isFlagSet3(currentIndex)) {
        if (currentIndex == 1) {
          return 201;
        }
        return 202;
      } else {
        return 200;
      }
    } else {
      if (currentScreen == 51 || currentScreen == 54) {
        return 272 + currentIndex;
      }
      if (currentScreen == 55) {
        if (currentIndex == 0) {
          return 307;
        }
        return 308;
      }
      final int value = getItemId(currentIndex);
      switch (value) {
        case 73:
          return 313;
        case 10:
          return 186;
        case 11:
          return 187;
        case 12:
          return 188;
        case 13:
          return 189;
        case 14:
          return 190;
        case 71:
          return 191;
        case 15:
          return 192;
        case 72:
          return 314;
        case 67:
          return 309;
        case 68:
          return 310;
        case 69:
          return 311;
        case 70:
          return 312;
        default:
          // Values 221 to 261 map to text value + 1, or to 80 while the item is locked.
          if (value >= 221 && value <= 261) {
            if (isFlagSet3(currentIndex)) {
              return 80;
            }
            return value + 1;
          } else {
            return 194;
          }
      }
    }
  }

  private static void resetHintScroll() {
    GameCanvas.currentLevel2 = 120;
  }

  private static void paintTextRow(final Graphics graphics, final int n) {
    final int textId = getHintTextId();
    // A new text restarts the scroll from x 120. Otherwise it keeps its position between frames.
    if (GameCanvas.currentTextId != textId) {
      GameCanvas.currentTextId = textId;
      resetHintScroll();
    }
    graphics.setColor(8266);
    graphics.fillRect(0, n - 1, 240, 15);
    // The bar background is painted even when there is no text to show.
    if (GameCanvas.currentTextId < 0) {
      return;
    }
    String tmpString = getString(GameCanvas.currentTextId);
    final int n2;
    if (currentScreen == 53) {
      if ((n2 = tmpString.indexOf("*")) >= 0) {
        tmpString = new StringBuffer().append(tmpString.substring(0, n2))
            .append(getString(19 + getCellStat(selectedLevel, currentIndex))).append(tmpString.substring(n2 + 1, tmpString.length())).toString();
      }
    } else if (currentScreen == 52 && GameCanvas.currentTextId == 201) {
      if ((n2 = tmpString.indexOf("*")) >= 0) {
        tmpString = new StringBuffer().append(tmpString.substring(0, n2))
            .append(getString(35 + GameCanvas.cellKinds[currentIndex - 1])).append(tmpString.substring(n2 + 1, tmpString.length())).toString();
      }
    }
    GameCanvas.font.setPalette(0);
    // measureText sets Sprite.textWidth, which the width test and advanceScroll read, so it must
    // run first.
    GameCanvas.font.measureText(tmpString);
    final int textY = n + 7;
    // text wider than the bar scrolls, shorter text is centred
    if (Sprite.textWidth < 236) {
      GameCanvas.font.drawString(graphics, tmpString, 120, textY, 3);
    } else {
      GameCanvas.font.drawString(graphics, tmpString, GameCanvas.currentLevel2, textY, 6);
    }
    advanceScroll(Sprite.textWidth);
  }

  private static void advanceScroll(final int i) {
    GameCanvas.currentLevel2 -= 2;
    // The text moves 2 px per call and restarts at the right edge of the screen only after x has
    // passed minus its width. For example, a width of 300 runs from 120 down to -302 before
    // jumping to 240. This runs even while short text is drawn centred.
    if (GameCanvas.currentLevel2 < -i) {
      GameCanvas.currentLevel2 = 240;
    }
  }

  private static void showCredits() {
    GameCanvas.creditText = new StringBuffer().append(replaceFirst(getString(287), "*", GameCanvas.playerName)).append("\n\n").append(getString(288))
        .append("\n\n").append(getString(289)).toString();
    GameCanvas.creditsY = 191;
    GameCanvas.creditLines = GameCanvas.font.wrapText(GameCanvas.creditText, 232);
    // The first entry returned by wrapText is used as the line count. For example, 10 lines with
    // spacing 4 and line height 12 give 160 px.
    GameCanvas.creditsHeight = GameCanvas.creditLines[0] * (GameCanvas.font.lineSpacing + GameCanvas.font.getLineHeight());
    enterScreen(61, false);
  }

  private static void updateCredits() {
    if (isHeld(32768)) {
      popState();
      GameCanvas.dirtyMask = -1;
      return;
    }
    GameCanvas.creditsY = ((hasFlag2(2304) ? (GameCanvas.creditsY - 12)
        : (hasFlag2(1028) ? (GameCanvas.creditsY + 12) : (GameCanvas.creditsY - 3))));
    // wrap around once the text has left the visible area
    if (GameCanvas.creditsY + GameCanvas.creditsHeight < 60) {
      GameCanvas.creditsY = 257;
    } else {
      if (GameCanvas.creditsY <= 257) {
        return;
      }
      GameCanvas.creditsY = 60 - GameCanvas.creditsHeight;
    }
  }

  private static void paintCredits(final Graphics graphics) {
    GameCanvas.fontSmall.setPalette(0);
    GameCanvas.fontSmall.drawString(graphics, GameCanvas.titleText, 120, 13, 3);
    drawBorderBox(graphics, 2, 60, 236, 197);
    // The clip sits one pixel inside the panel so scrolled text never covers its border.
    graphics.setClip(3, 61, 234, 195);
    GameCanvas.font.setPalette(0);
    GameCanvas.font.drawWrapped(graphics, GameCanvas.creditText, GameCanvas.creditLines, 120, GameCanvas.creditsY, 0, -1, 17);
  }

  private static String replaceFirst(String substring, final String s, final String str) {
    final int index;
    if ((index = substring.indexOf(s)) >= 0) {
      // index + 1 skips exactly one character, so s must be one character long, as the "*" passed
      // here is. A string without s is returned unchanged.
      substring = new StringBuffer().append(substring.substring(0, index)).append(str).append(substring.substring(index + 1)).toString();
    }
    return substring;
  }

  private static void handleResultInput() {
    if (isDialogActive()) {
      if (!isDialogActive() || GameCanvas.isHeld(-13631489)) {
        dismissDialog();
        // levelUnlocked runs 1 then 2 then 0. At 1, dismissing shows the extra dialog and moves to
        // 2. At 2, the next dismissal stops on screen 52 and skips screen 53.
        if (GameCanvas.levelUnlocked == 1) {
          int n = 1;
          for (int i = 0; i < GameCanvas.columnCount; ++i) {
            if (!isRowFinished(i)) {
              n = 0;
            }
          }
          showDialog(getString(((n != 0) ? 306 : 305)), getString(182), 0, 148,
              3, false, Integer.MAX_VALUE);
          GameCanvas.levelUnlocked = 2;
          return;
        }
        loadMenuSprites();
        GameCanvas.fontSmall.lineSpacing = 4;
        resetLevel(false);
        int n2;
        if (GameCanvas.difficulty3 == 3) {
          n2 = 16;
        } else {
          enterScreen(52, false);
          if (GameCanvas.levelUnlocked == 2) {
            GameCanvas.levelUnlocked = 0;
            return;
          }
          n2 = 53;
        }
        enterScreen(n2, false);
      }
      return;
    }
    // levelIndex 4 advances without waiting for a key.
    if (GameCanvas.isHeld(-13631489) || GameCanvas.levelIndex == 4) {
      // A pending selectedRow starts that level directly and skips the result dialogs.
      if (GameCanvas.selectedRow >= 0) {
        GameCanvas.currentLevel = GameCanvas.selectedRow;
        GameCanvas.selectedLevel = GameCanvas.selectedColumn;
        GameCanvas.phase = 0;
        setScreen(3);
        return;
      }
      if (GameCanvas.modeIndex == 5) {
        GameCanvas.levelUnlocked = 0;
        if (isLevelWon()) {
          showDialog(getString(266), getString(264), 0, 148, 3, false, Integer.MAX_VALUE);
          // The unlock dialog is queued only when the row is finished and its two cell bits read
          // 2. Setting them to 3 keeps it from firing again.
          if (isRowFinished(GameCanvas.selectedLevel) && getCellBits(GameCanvas.columnBits, GameCanvas.selectedLevel) == 2) {
            GameCanvas.levelUnlocked = 1;
            setColumnBits(GameCanvas.selectedLevel, 3);
          }
        } else {
          showDialog(getString(265), getString(263), 0, 148, 3, false, Integer.MAX_VALUE);
        }
        GameCanvas.dirtyMask = -1;
        return;
      }
      loadMenuSprites();
      GameCanvas.fontSmall.lineSpacing = 4;
      resetLevel(true);
    }
  }

  private static String getSlotName(final int n) {
    final String path = getLabel(n);
    GameCanvas.font.measureText(path);
    return stripFirstWord(path);
  }

  private static String getScoreText(final int n) {
    return formatSigned(GameCanvas.cellScores[n]);
  }

  private static String getAnswerText(final int i, final int j) {
    return formatSigned(GameCanvas.answerGrid[i][j]);
  }

  private static void paintResults(final Graphics graphics) {
    if (isDialogActive()) {
      paintDialog(graphics);
      return;
    }
    final int voiceCount = getVoiceCount(GameCanvas.levelIndex);
    // levelIndex 2 is tested before the voice count, so it always gets the round table.
    if (GameCanvas.levelIndex == 2) {
      paintRoundTable(graphics);
      return;
    }
    if (voiceCount == 10) {
      paintRankTable(graphics);
      return;
    }
    if (voiceCount == 2) {
      drawRoundHistory(graphics);
      return;
    }
    if (GameCanvas.levelIndex == 3) {
      drawSummaryChart(graphics);
    }
  }

  private static void paintRoundTable(final Graphics graphics) {
    GameCanvas.fontSmall.setPalette(0);
    GameCanvas.fontSmall.drawString(graphics, GameCanvas.titleText, 120, 13, 3);
    drawBorderBox(graphics, 1, 47, 238, 220);
    final int n = 57;
    GameCanvas.font.setPalette(1);
    GameCanvas.font.drawString(graphics, getString(100), 16, n, 17);
    GameCanvas.font.drawString(graphics, getString(99), 35, n, 20);
    GameCanvas.font.drawString(graphics, "1", 131, n, 17);
    GameCanvas.font.drawString(graphics, "2", 157, n, 17);
    GameCanvas.font.drawString(graphics, "3", 183, n, 17);
    GameCanvas.font.drawString(graphics, getString(102), 218, n, 17);
    graphics.fillRect(1, 70, 238, 1);
    int n2 = n + 26;
    int n3 = -1;
    for (int i = 0; i < 10; ++i) {
      final int n4 = GameCanvas.levelStars[i];
      // Odd rows are striped, and slot 0's row uses its own pattern in any position.
      if (i % 2 == 1 || n4 == 0) {
        fillPatternCache((n4 == 0) ? -922812416 : -939491584);
        tileBackground(graphics, 2, n2 - 6, 236, 18);
      }
      GameCanvas.font.setPalette(0);
      // The rank is printed only when it differs from the row above, so tied slots share one
      // number. A separator line marks each new rank except the first row.
      if (getSlotLevel(n4) + 1 != n3) {
        n3 = getSlotLevel(n4) + 1;
        GameCanvas.font.drawString(graphics, "" + (getSlotLevel(n4) + 1), 16, n2 + 0, 17);
        if (i != 0) {
          graphics.setColor(13421772);
          graphics.fillRect(1, n2 - 6, 238, 1);
        }
      }
      GameCanvas.font.drawString(graphics, getSlotName(n4), 35, n2 + 0, 20);
      // the current round's column is highlighted
      if (GameCanvas.focusIndex >= 0) {
        GameCanvas.font.setPalette((GameCanvas.focusIndex == 0) ? 7 : 0);
        GameCanvas.font.drawString(graphics, getAnswerText(n4, 0), 140, n2 + 0, 24);
      }
      // Round columns appear only up to focusIndex, and the current round is drawn in palette 7.
      if (GameCanvas.focusIndex >= 1) {
        GameCanvas.font.setPalette((GameCanvas.focusIndex == 1) ? 7 : 0);
        GameCanvas.font.drawString(graphics, getAnswerText(n4, 1), 166, n2 + 0, 24);
      }
      if (GameCanvas.focusIndex >= 2) {
        GameCanvas.font.setPalette((GameCanvas.focusIndex == 2) ? 7 : 0);
        GameCanvas.font.drawString(graphics, getAnswerText(n4, 2), 192, n2 + 0, 24);
      }
      GameCanvas.font.setPalette(0);
      GameCanvas.font.drawString(graphics, getScoreText(n4), 231, n2 + 0, 24);
      n2 += 18;
    }
    graphics.setColor(13421772);
    graphics.fillRect(29, 47, 1, 23);
    graphics.fillRect(118, 47, 1, 220);
    graphics.fillRect(144, 47, 1, 220);
    graphics.fillRect(170, 47, 1, 220);
    graphics.fillRect(196, 47, 1, 220);
  }

  private static void paintRankTable(final Graphics graphics) {
    GameCanvas.fontSmall.setPalette(0);
    GameCanvas.fontSmall.drawString(graphics, GameCanvas.titleText, 120, 13, 3);
    drawBorderBox(graphics, 179, 31, 60, 25);
    GameCanvas.font.setPalette(0);
    int n = 0;
    // n sums the current cell of every round up to and including focusIndex. Each row's total
    // below is its cellScores entry plus n.
    for (int i = 0; i <= GameCanvas.focusIndex; ++i) {
      n += getCurrentCell(slotValue(i));
    }
    GameCanvas.font.drawString(graphics, new StringBuffer().append(getString(162)).append(" ").append(n).toString(), 209, 43, 3);
    String string = new StringBuffer().append(encodeChar(0)).append(getString(35 + GameCanvas.cellKinds[GameCanvas.selectedLevel])).append(encodeChar(0))
        .append(" ").append(getString(303)).append("\n ").toString();
    if (GameCanvas.modeIndex != 1) {
      string = new StringBuffer().append(string).append(getString(304)).append(" ").append(GameCanvas.focusIndex + 1).toString();
    }
    // wrapText leaves its result in Sprite.wrappedLines, which drawWrapped reads on the next line.
    GameCanvas.font.wrapText(string, 170);
    GameCanvas.font.drawWrapped(graphics, string, Sprite.wrappedLines, 90, 53, 0, -1, 33);
    drawBorderBox(graphics, 1, 57, 238, 220);
    final int n2 = 67;
    GameCanvas.font.setPalette(1);
    GameCanvas.font.drawString(graphics, getString(100), 16, n2, 17);
    GameCanvas.font.drawString(graphics, getString(99), 35, n2, 20);
    GameCanvas.font.drawString(graphics, getString(102), 134, n2, 17);
    GameCanvas.font.drawString(graphics, getString(218), 175, n2, 17);
    GameCanvas.font.drawString(graphics, getString(101), 217, n2, 17);
    graphics.fillRect(1, 80, 238, 1);
    int n3 = n2 + 26;
    GameCanvas.font.setPalette(0);
    int n4 = -1;
    for (int j = 0; j < 10; ++j) {
      final int n5 = GameCanvas.levelStars[j];
      if (j % 2 == 1 || n5 == 0) {
        fillPatternCache((n5 == 0) ? -922812416 : -939491584);
        tileBackground(graphics, 2, n3 - 6, 236, 18);
      }
      if (getSlotLevel(n5) + 1 != n4) {
        n4 = getSlotLevel(n5) + 1;
        GameCanvas.font.drawString(graphics, "" + n4, 15, n3 + 0, 17);
        if (j != 0) {
          graphics.setColor(13421772);
          graphics.fillRect(1, n3 - 6, 238, 1);
        }
      }
      GameCanvas.font.drawString(graphics, getSlotName(n5), 35, n3 + 0, 20);
      GameCanvas.font.drawString(graphics, "" + (GameCanvas.cellScores[n5] + n), 133, n3 + 0, 17);
      final int trend = getSlotTrend(n5);
      // Bit 1 takes precedence over bit 2, and with neither bit set a dash is drawn.
      if ((trend & 0x1) != 0x0) {
        GameCanvas.sprites[19].drawFrame(graphics, 0, 179, n3 + 4, 2, 0, 0);
      } else if ((trend & 0x2) != 0x0) {
        GameCanvas.sprites[19].drawFrame(graphics, 0, 179, n3 + 4, 0, 0, 0);
      } else {
        GameCanvas.font.drawString(graphics, "-", 175, n3 + 0, 17);
      }
      GameCanvas.font.drawString(graphics, getScoreText(n5), 226, n3 + 0, 24);
      n3 += 18;
    }
    graphics.setColor(13421772);
    graphics.fillRect(29, 57, 1, 24);
    graphics.fillRect(196, 57, 1, 220);
    graphics.fillRect(154, 57, 1, 220);
    graphics.fillRect(112, 57, 1, 220);
  }

    public static short[] stringLengths;

    public static int reachableTime;

    public static int roundScore;

    public static int[] scoreBuffer;

    public static int stateDepth;

    public static Actor idleActor;

    public static int selection;

    public static int selectionCount;

    public static int menuTab;

    public static int introOverlayX;

    public static int introOverlayY;

    public static int playerX;

    public static int playerY;

    public static int markerStep;

    public static int markerCount;

    public static int markerStartX;

    private static void drawRoundHistory(Graphics g) {
        fontSmall.setPalette(0);
        fontSmall.drawString(g, titleText, 120, 13, 3);
        int columnCount = getMaxSlots();
        // The columns span x = 78 to 195 (78 + 117). For example, 3 slots are 39 wide each. A slot
        // count of 0 would throw here.
        int colWidth = 117 / columnCount;

        drawBorderBox(g, 1, 113, 238, 90);
        int y = 125;
        font.setPalette(1);
        font.drawString(g, getString(99), 7, y, 20);
        for (int col = 0; col < columnCount; col++) {
            font.drawString(g, "" + (col + 1), 78 + colWidth * col + colWidth / 2, y, 17);
        }
        font.drawString(g, getString(102), 217, y, 17);
        g.fillRect(1, 142, 238, 1);

        y += 32;
        font.setPalette(0);
        for (int row = 0; row < 2; row++) {
            // With only two rows, both rows are tinted. Row 0 uses one pattern and row 1 the
            // other.
            if (row % 2 == 1 || row == 0) {
                fillPatternCache(row == 0 ? -922812416 : -939491584);
                tileBackground(g, 2, y - 7, 236, 22);
            }
            font.drawString(g, getSlotName(row), 7, y, 20);
            int succCount = 0;
            for (int col = 0; col < columnCount; col++) {
                // A column is marked "O" when this row's item is not greater than any row's item
                // in that column, so ties with the smallest value still count. Only columns up to
                // focusIndex are shown.
                if (col <= focusIndex) {
                    String succStr = "O";
                    succCount++;
                    for (int row2 = 0; row2 < 2; row2++) {
                        // row2 also covers the current row, but comparing equal values never flips
                        // the mark.
                        if (answerGrid[row][col] > answerGrid[row2][col]) {
                            succStr = "X";
                            succCount--;
                            break;
                        }
                    }
                    font.drawString(g, succStr, 78 + colWidth * col + colWidth / 2, y, 17);
                }
            }
            font.drawString(g, "" + succCount, 217, y, 17);
            y += 22;
        }

        g.setColor(13421772);
        for (int col = 0; col < columnCount; col++) {
            g.fillRect(78 + col * colWidth, 113, 1, 90);
        }
        // 195 = 78 + 117 is the right edge of the round columns.
        g.fillRect(195, 113, 1, 90);
    }

    private static void drawSummaryChart(Graphics g) {
        fontSmall.setPalette(0);
        fontSmall.drawString(g, titleText, 120, 13, 3);
        drawBorderBox(g, 1, 128, 238, 60);
        g.setColor(13421772);
        for (int i = 0; i < 3; i++) {
            // The columns start at 103, 133 and 163, each 30 wide with its centre 15 further
            // right. The rule at 193 closes the last column.
            g.fillRect(103 + i * 30, 128, 1, 60);
        }
        g.fillRect(193, 128, 1, 60);
        font.setPalette(1);
        font.drawString(g, getString(99), 7, 138, 20);
        for (int i = 0; i < 3; i++) {
            font.drawString(g, "" + (i + 1), 103 + 30 * i + 15, 138, 17);
        }
        font.drawString(g, getString(102), 216, 138, 17);
        g.fillRect(1, 154, 238, 1);
        font.setPalette(0);
        font.drawString(g, getSlotName(0), 7, 168, 20);
        for (int i = 0; i < 3; i++) {
            if (i <= focusIndex) {
                font.drawString(g, getAnswerText(0, i), 103 + 30 * i + 15, 168, 17);
            }
        }
        font.drawString(g, getScoreText(0), 216, 168, 17);
    }

    /**
     * Writes slots 0 to 8, so levelBestTime needs at least 9 entries. restoreSettings reads the same
     * slots back, except slot 4.
     */
    private static void saveSettings() {
        savedState[0] = menuCursor;
        savedState[1] = difficulty2;
        savedState[2] = currentCourse;
        savedState[3] = actors[0].animation;
        savedState[4] = activeItem;
        savedState[5] = bounceOffset;
        savedState[6] = brakeForce;
        savedState[7] = depth;
        savedState[8] = lastWave;
        menuCursor = 2;
        bounceOffset = 0;
        difficulty2 = 1;
        setLevel2(4);
        setIdleFrame();
        sprites[16].setPalette(4);
        depth = 1;
        // 6553600 is 100 << 16. In handleMenuInput2 this gives brakeForce on page 3 and half of it
        // (50 << 16) as bounceOffset on pages 1 to 11.
        lastWave = 6553600;
        roundDelay = 0;
        enterScreen(60, false);
    }

    /**
     * Must run only after saveSettings has filled levelBestTime, because every field here is
     * overwritten from it.
     */
    private static void restoreSettings() {
        menuCursor = savedState[0];
        difficulty2 = savedState[1];
        setLevel2(savedState[2]);
        actors[0].setAnimation(savedState[3]);
        activateLayer();
        bounceOffset = savedState[5];
        brakeForce = savedState[6];
        depth = savedState[7];
        lastWave = savedState[8];
        popState();
        dirtyMask = -1;
    }

    private static void handleMenuInput2() {
        if (isHeld(32768)) {
            restoreSettings();
            return;
        }
        // 12368 is the bitwise OR of 4112 and 8256 (0x1010 | 0x2040 = 0x3050), so this passes when
        // either direction group is held.
        if (isHeld(12368)) {
            if (isHeld(4112)) {
                roundDelay--;
                if (roundDelay < 0) {
                    roundDelay = 11;
                }
            }
            if (isHeld(8256)) {
                roundDelay++;
                if (roundDelay >= 12) {
                    roundDelay = 0;
                }
            }
            dirtyMask = -1;
            if (roundDelay == 3) {
                menuCursor = 6;
                bounceOffset = 0;
                brakeForce = lastWave;
            } else {
                menuCursor = 2;
                bounceOffset = roundDelay == 0 ? 0 : lastWave >> 1;
            }
        }
    }

    private static void drawRoundPanel(Graphics g) {
        // A dirtyMask of 0 skips the whole redraw. Any other value repaints the panel.
        if (dirtyMask == 0) {
            return;
        }
        fontSmall.setPalette(0);
        fontSmall.drawString(g, titleText, 120, 13, 3);
        font.setPalette(0);
        font.drawString(g, "" + (roundDelay + 1) + " / " + 12, 120, 40, 3);

        sprites[19].drawFrame(g, 62, 88, 40, 0, 0, 0);
        sprites[19].drawFrame(g, 63, 146, 40, 0, 0, 0);

        drawBorderBox(g, 1, 56, 238, 220);
        String text = "";
        int txtX = 120;
        int txtY = 166;
        int txtAln = 3;
        if (roundDelay >= 7) {
            // Pages 7 to 11 each join two strings: page 7 uses 85 and 86, and page 11 uses 93 and
            // 94, the last string the cap allows.
            int strIdx = 85 + (roundDelay - 7) * 2;
            for (int i = 0; i < 2 && strIdx + i <= 94; i++) {
                text += getString(strIdx + i);
                // The blank-line separator goes only between the pair, never after the second
                // string.
                if (strIdx + i < 94 && i != 1) {
                    text += "\n\n\n";
                }
            }
        } else {
            // Pages 0 to 6 take string 280 + page and their position from LEVEL_DATA. Page 7 never
            // reaches this branch, so its LEVEL_DATA row is never read here.
            text = getString(roundDelay + 280);
            txtX = LEVEL_DATA[roundDelay][0];
            txtY = LEVEL_DATA[roundDelay][1];
            txtAln = LEVEL_DATA[roundDelay][2];
        }
        short[] charImage = font.wrapText(text, 234);
        font.setPalette(0);
        font.drawWrapped(g, text, charImage, txtX, txtY + 3, 0, -1, txtAln);

        // Page 7 draws only this marker. The switch draws nothing further for pages 7 to 11.
        if (roundDelay == 7) {
            sprites[31].drawFrame(g, 11, txtX - 15, txtY - 36, 0, 0, 0);
        }
        switch (roundDelay) {
            case 0:
                sprites[31].drawFrame(g, 11, txtX - 48, txtY + 18, 0, 0, 0);
                drawSprite(g, 24, 120, 244);
                drawSlot(0, g, 120, 244);
                drawPanel(g, 0, -23);
                sprites[19].drawFrame(g, 24, 233, 274, 0, 0, 0);
                break;
            case 1:
                drawSprite(g, 24, 120, 224);
                drawSlot(0, g, 120, 224);
                sprites[19].drawFrame(g, 84, 31, 148, 0, 0, 0);
                sprites[19].drawFrame(g, 85, 209, 148, 0, 0, 0);
                break;
            case 2:
                sprites[31].drawFrame(g, 10, txtX - 72, txtY + 3, 0, 0, 0);
                drawSprite(g, 24, 120, 244);
                drawSlot(0, g, 120, 244);
                drawPanel(g, 0, -23);
                sprites[19].drawFrame(g, 87, 192, 220, 0, 0, 0);
                break;
            case 3:
                sprites[31].drawFrame(g, 10, txtX - 72, txtY + 3, 0, 0, 0);
                drawSprite(g, 24, 120, 244);
                drawSlot(0, g, 120, 244);
                drawPanel(g, 2, -23);
                sprites[19].drawFrame(g, 87, 64, 226, 0, 0, 0);
                break;
            case 4:
                drawSprite(g, 0, 120, 136);
                sprites[19].drawFrame(g, 84, 85, 136, 0, 0, 0);
                sprites[19].drawFrame(g, 85, 155, 136, 0, 0, 0);
                sprites[19].drawFrame(g, 86, 120, 101, 0, 0, 0);
                sprites[19].drawFrame(g, 87, 120, 171, 0, 0, 0);
                break;
            case 5:
                sprites[31].drawFrame(g, 15, txtX - 78, txtY + 0, 0, 0, 0);
                break;
            case 6:
                sprites[31].drawFrame(g, 16, txtX - 77, txtY + 5, 0, 0, 0);
                break;
            case 7:
                break;
        }
        dirtyMask = -1;
    }

    /**
     * Does nothing unless the active unit is idle, so a bonus earned while it moves is dropped.
     */
    private static void addBonus(int val) {
        if (!isUnitIdle(activeItem)) {
            return;
        }
        bonus2 += val;
        buildingLevels[6] += val;
    }

    /**
     * Integer.MAX_VALUE marks an empty best-score slot. drawScoreTable leaves such slots blank,
     * and recordRound replaces any smaller score.
     */
    private static void resetScores() {
        for (int key_differences = 0; key_differences < bestScores3.length; key_differences++) {
            for (int key_differences3 = 0; key_differences3 < bestScores3[key_differences].length; key_differences3++) {
                bestScores3[key_differences][key_differences3] = Integer.MAX_VALUE;
            }
        }
        for (int key_differences = 0; key_differences < buildingLevels.length; key_differences++) {
            buildingLevels[key_differences] = 0;
        }
    }

    private static void recordRound(boolean isCompleted) {
        // While bonusUnlocked is set, no round statistics or bonuses are recorded.
        if (bonusUnlocked) {
            return;
        }
        if (cursorY > 0) {
            addBonus(cursorY);
        }

        if (isCompleted) {
            // Only levelIndex 0 maps a combination of level data columns 6 and 7 to a slot, from 0
            // to 2. Any other combination leaves k at -1 and records nothing.
            int k = -1;
            if (levelIndex == 0) {
                int initMode = levelData[selectedLevel][cursorPos][6];
                int priceMode = levelData[selectedLevel][cursorPos][7];
                if (initMode == 1 && priceMode == 9) {
                    k = 0;
                } else if (initMode == 10 && priceMode == 18) {
                    k = 1;
                } else if (initMode == 1 && priceMode == 18) {
                    k = 2;
                }
            }
            // A lower score is better: the stored value is replaced only by a strictly smaller
            // one.
            if (k >= 0 && bestScores3[selectedLevel][k] > cellScores[0]) {
                bestScores3[selectedLevel][k] = cellScores[0];
            }
            if (isLevelWon() && getVoiceCount(levelIndex) == 2) {
                buildingLevels[5]++;
            }
        }
        // Only codes -1, -2 and -3 are tallied, into counters 0 to 2. Other values are ignored.
        switch (answerGrid[0][focusIndex]) {
            case -1:
                buildingLevels[0]++;
                break;
            case -2:
                buildingLevels[1]++;
                break;
            case -3:
                buildingLevels[2]++;
                break;
        }
    }

    // Stores a new record result and awards its bonus with a message
    private static void checkNewRecord() {
        if (bonusUnlocked) {
            return;
        }
        if (!isUnitIdle(activeItem)) {
            return;
        }
        // Results of type 1 or 2, or with a slope outside -4..4, never count as a record.
        if (resultCode != 2 && resultCode != 1 && getSettledLevel() >= -4 && getSettledLevel() <= 4) {
            int bonus = 0;
            String message = null;
            // Mode 4 tracks counter 4 (type-3 results only, bonus 3000). Every other mode tracks
            // counter 3 (bonus 2000).
            if (lastIndex == 4) {
                if (resultCode == 3 && bestCost > buildingLevels[4]) {
                    buildingLevels[4] = bestCost;
                    bonus = 3000;
                    message = getString(149) + " " + encodeChar(1) + formatValueUnit(bestCost) + encodeChar(0);
                }
            } else if (bestCost > buildingLevels[3]) {
                buildingLevels[3] = bestCost;
                bonus = 2000;
                message = getString(148) + " " + encodeChar(1) + formatValueUnit(bestCost) + encodeChar(0);
            }
            if (bonus > 0) {
                addBonus(bonus);
                String title = getString(147);
                String text = message + "\n\n + " + formatWithPrefix(bonus);
                showDialog(text, title, -1, 148, 5, true, 60);
                // The timer returns to phase once the 60-tick message ends, while the game
                // stays paused.
                scheduleDelay(60, phase);
                queueSound(5);
                setPaused(true);
            }
        }
    }

    // Freezes play (the flag scheduleDelay sets and pollDelay clears) while a popup shows
    private static void setPaused(boolean on) {
        ended = on;
    }

    private static void resetTabs() {
        menuTab = 0;
        enterScreen(62, false);
    }

    private static void handleTabInput() {
        if (isHeld(32768)) {
            popState();
            dirtyMask = -1;
            return;
        }
        if (isHeld(12368)) {
            if (isHeld(4112)) {
                // The two tabs wrap around in both directions.
                menuTab--;
                if (menuTab < 0) {
                    menuTab = 1;
                }
            }
            if (isHeld(8256)) {
                menuTab++;
                if (menuTab >= 2) {
                    menuTab = 0;
                }
            }
            dirtyMask = -1;
        }
    }

    private static void drawTabPanel(Graphics g) {
        if (dirtyMask == 0) {
            return;
        }
        fontSmall.setPalette(0);
        fontSmall.drawString(g, titleText, 120, 13, 3);
        font.setPalette(0);
        font.drawString(g, "" + (menuTab + 1) + " / " + 2, 120, 40, 3);

        sprites[19].drawFrame(g, 62, 90, 40, 0, 0, 0);
        sprites[19].drawFrame(g, 63, 145, 40, 0, 0, 0);

        if (menuTab == 0) {
            drawScoreTable(g);
        } else if (menuTab == 1) {
            drawStatsTable(g);
        }
        dirtyMask = -1;
    }

    private static void drawScoreTable(Graphics g) {
        drawBorderBox(g, 5, 101, 230, 95);
        g.setColor(13421772);
        // Separators at 96, 142 and 188 put the column centres at 119, 165 and 211.
        g.fillRect(96, 101, 1, 95);
        g.fillRect(142, 101, 1, 95);
        g.fillRect(188, 101, 1, 95);
        int y = 111;
        font.setPalette(1);
        font.drawString(g, getString(16), 50, y, 17);
        font.drawString(g, getString(299), 119, y, 17);
        font.drawString(g, getString(300), 165, y, 17);
        font.drawString(g, getString(102), 211, y, 17);
        g.fillRect(5, y + cellSize - 5, 230, 1);

        y += cellSize + 8;
        for (int i = 0; i < columnCount; i++) {
            font.setPalette(0);
            font.drawString(g, getString(35 + cellKinds[i]), 50, y, 17);
            // bestScores3 needs at least columnCount rows of three entries each.
            if (bestScores3[i][0] != Integer.MAX_VALUE) {
                font.drawString(g, formatSigned(bestScores3[i][0]), 119, y, 17);
            }
            if (bestScores3[i][1] != Integer.MAX_VALUE) {
                font.drawString(g, formatSigned(bestScores3[i][1]), 165, y, 17);
            }
            if (bestScores3[i][2] != Integer.MAX_VALUE) {
                font.drawString(g, formatSigned(bestScores3[i][2]), 211, y, 17);
            }
            y += 18;
        }
    }

    private static void drawStatsTable(Graphics g) {
        drawBorderBox(g, 5, 83, 230, 180);
        font.setPalette(0);
        font.drawString(g, getString(291), 14, 95, 6);
        font.drawString(g, "" + buildingLevels[0], 224, 95, 10);
        g.fillRect(5, 106, 230, 1);

        font.drawString(g, getString(292), 14, 117, 6);
        font.drawString(g, "" + buildingLevels[1], 224, 117, 10);
        g.fillRect(5, 128, 230, 1);

        font.drawString(g, getString(293), 14, 139, 6);
        font.drawString(g, "" + buildingLevels[2], 224, 139, 10);
        g.fillRect(5, 150, 230, 1);

        font.drawString(g, getString(294), 14, 161, 6);
        font.drawString(g, formatValueUnit(buildingLevels[3]), 224, 161, 10);
        g.fillRect(5, 172, 230, 1);

        font.drawString(g, getString(295), 14, 183, 6);
        font.drawString(g, formatValueUnit(buildingLevels[4]), 224, 183, 10);
        g.fillRect(5, 194, 230, 1);

        font.drawString(g, getString(296), 14, 205, 6);
        font.drawString(g, "" + buildingLevels[5], 224, 205, 10);
        g.fillRect(5, 216, 230, 1);

        font.setPalette(7);
        font.drawString(g, getString(297), 14, 227, 6);
        font.drawString(g, formatWithPrefix(buildingLevels[6]), 224, 227, 10);
        g.fillRect(5, 238, 230, 1);

        font.setPalette(0);
        font.drawString(g, getString(302), 14, 249, 6);
        font.drawString(g, "" + getScoreBonus(), 224, 249, 10);
    }

    private static void drawImageRegion(Graphics g, Image img, int x_src, int y_src, int width, int height, int transform, int x_dest, int y_dest, int anchor) {
        g.drawRegion(img, x_src, y_src, width, height, transform, x_dest, y_dest, anchor);
    }

    private static void initLevel2() {
        markerStartX = 22 + baseY;
        markerX = markerStartX;
        playerX = 167;
        introOverlayX = 22;
        introOverlayY = 190;
        playerY = 165;
        markerY = 190 + absolute(overlayLayer.getCell(0, 0)) - baseHeight / 2;
        // Half of the distance in whole units (positions are 16.16 fixed point)
        int distance = pathX2[1] - targetPos[1] >> 16 >> 1;
        markerCount = distance / 100;
        if (distance % 100 > 50) {
            markerCount++;
        }
        // distance is 0 when the two positions are less than two whole units apart, and this
        // division then throws ArithmeticException.
        markerStep = bufferJ * 100 / distance;
        if (markerCount > 7) {
            markerCount = 7;
        }
        loadResources("/mnmp");
        mainSprites = new Sprite();
        mainSprites.load(getResource(0), 0);
        playerActor = new Actor();
        playerActor.init(mainSprites, 0);
        // Each kind owns 18 consecutive frames; kind 2 at level 20 gives 2 * 18 + 20 % 18 = 38.
        // selectedLevel must stay below cellKinds.length.
        int frameIdx = cellKinds[selectedLevel] * 18 + currentLevel % 18;
        playerActor.setAnimation(frameIdx);
        playerActor.setPosition(playerX, playerY);
        // The sprite reads getResource(0) before the resources are released, so the load must stay
        // above this call.
        releaseResources();
        resetInput(1);
    }

    private static void updateLevel() {
        playerActor.setPosition(playerX, playerY);
        playerActor.update(frameTime);
        // -13631489 is ~0x00D00000, so any held key outside those three bits leaves the screen.
        if (isHeld(-13631489) || exitRequested) {
            beginPhase(0);
            setScreen(5);
            // The references are dropped so the sprites can be collected. drawLevelScreen must not
            // run after this.
            playerActor = null;
            mainSprites = null;
            backgroundSprite = null;
            checkSprite = null;
        }
        // Input is reset again while the overlay, player or marker have not yet reached their rest
        // positions.
        if (introOverlayX > 22 || playerX < 167 || markerX > markerStartX) {
            resetInput(1);
        }
    }

    private static void drawLevelScreen(Graphics g) {
        clipTo(g, 0, 0, 240, 297);
        arrowSprites.drawFrame(g, 3, 120, 148, 0, 0, 0);
        overlayLayer.drawFrame(g, 0, introOverlayX, introOverlayY - baseHeight / 2, 0, 0, 0);
        playerActor.draw(g);
        backgroundSprite.drawFrame(g, 1 + cellKinds[selectedLevel], 20, 40, 0, 0, 0);
        // The bound is inclusive, so markerCount + 1 markers are drawn, at most 8.
        for (int key_differences = 0; key_differences <= markerCount; key_differences++) {
            drawRowMarker(g, key_differences, markerX, markerY - markerStep * key_differences);
        }
        // The entry box appears only once the overlay is at x = 22 or beyond.
        if (introOverlayX >= 22) {
            drawSelectedEntry(g, focusIndex, 121, 33, 108, 70);
        }
        // The hint blinks, showing for 7 of every 15 menu ticks.
        if (carX == 0 && getMenuState() % 15 < 7) {
            fontSmall.setPalette(0);
            String text = getString(82);
            // drawWrapped below reads Sprite.wrappedLines rather than a returned array, so this wrap
            // must run just before it.
            fontSmall.wrapText(text, 230);
            fontSmall.drawWrapped(g, text, Sprite.wrappedLines, 120, 292, 0, -1, 33);
        }
    }

    public static int gridY;

    public static int cornerY;

    public static int animCounter;

    public static int lastAnimIndex;

    /**
     * Non-null only inside persistState; every call drops it at the end.
     */
    public static byte[] saveBuffer;

    public static boolean isSessionOpen;

    public static int activeRegion;

    /**
     * Draws a tapering dash line. Pieces of 1, 2, 3 and 39 px start at x, x+2, x+5 and x+9,
     * followed by a 3x3 dot centred on (x+49, y).
     */
    private static void drawRowMarker(Graphics graphics, int index, int x, int y) {
        setDrawColor(graphics, colorPalette[index]);
        graphics.fillRect(x + 0, y, 1, 1);
        graphics.fillRect(x + 1 + 1 + 0, y, 2, 1);
        graphics.fillRect(x + 3 + 2 + 0, y, 3, 1);
        graphics.fillRect(x + 6 + 3 + 0, y, 39, 1);
        graphics.fillRect(x + 6 + 3 + 39 + 0, y - 1, 3, 3);
        accentFont.setPalette(0);
        // Labels show index * 100, so index 3 gives 300. Once animCounter reaches 10, or for
        // lastAnimIndex, a marker is labelled above the line. Before that only index 0 gets a
        // label, and it goes below the line.
        if (animCounter >= 10 || index == lastAnimIndex) {
            accentFont.drawString(graphics, formatValueUnit(index * 100), x + 6 + 4 + 39 + 0, y - 2, 40);
        } else {
            if (index != 0) {
                return;
            }
            accentFont.drawString(graphics, formatValueUnit(index * 100), x + 6 + 4 + 39 + 0, y + 2, 24);
        }
    }

    private static void drawSelectedEntry(Graphics graphics, int index, int x, int y, int width, int height) {
        // level indexes cellKinds, so it must be 0..2; the type string ids are then 35..37.
        int level = modeIndex == 0 ? cellIndices[index] : selectedLevel;
        int slot = slotValue(index);
        drawBorderBox(graphics, x, y, width, height);
        int midX = x + (width / 2);
        menuFont.setPalette(index == focusIndex ? 1 : 2);
        y += 4;
        menuFont.drawString(graphics, getString(35 + cellKinds[level]), midX, y, 17);
        y += 15;
        menuFont.drawString(graphics, getString(39 + slot), midX, y, 17);
        menuFont.setPalette(index == focusIndex ? 0 : 2);
        // Screen 15 inserts a distance line; other screens skip 20 px instead.
        if (screenState == 15) {
            y += menuFont.getLineHeight() + 8;
            menuFont.drawString(graphics, formatValueUnit(halfDistance(targetPos, pathX2)), midX, y, 17);
            y += 15;
        } else {
            y += 20;
        }
        menuFont.drawString(graphics, new StringBuffer().append(getString(162)).append(" ").append(getCellByte(level,
                slot)).toString(), midX, y, 17);
    }

    private static void fillPatternCache(int value) {
        if (patternCache == null) {
            patternCache = new int[256];
        }
        // All 256 entries always hold the same value, so checking entry 0 is enough to skip a
        // refill. A fresh array is all zero, so value 0 needs no fill.
        if (patternCache[0] != value) {
            for (int i = 0; i < patternCache.length; i++) {
                patternCache[i] = value;
            }
        }
    }

    private static void tileBackground(Graphics graphics, int x, int y, int width, int height) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // Restrict drawing to the intersection of the area and the current clip
        graphics.setClip(x > clipX ? x : clipX, y > clipY ? y : clipY, (x + width < clipX + clipWidth ? x + width :
                clipX + clipWidth) - (x > clipX ? x : clipX), (y + height < clipY + clipHeight ? y + height :
                clipY + clipHeight) - (y > clipY ? y : clipY));
        // Tiles start at the area's top-left corner in 16 px steps. The last column and row may
        // overhang the area and are cut off by the clip set above.
        for (int width2 = x; width2 < width + x; width2 += 16) {
            for (int height2 = y; height2 < height + y; height2 += 16) {
                drawRGB(graphics, patternCache, 0, 16, width2, height2, 16, 16, true);
            }
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    // Writes the game state to the record store when write is true, otherwise loads it
    private static void persistState(boolean write) {
        // Record layout: byte 0 is tag 4, byte 1 hasSave, 2 difficulty, 3 bonusUnlocked, 4
        // defaultEdgeFlag, 5-6 coins, 7-10 bonus2, 11 difficulty3, 12-15 columnBits, then
        // bestScores2 as 3 ints from byte 16. The remaining blocks sit at the named offsets.
        // Writer and reader must keep the same order and offsets, and offsetTotal must equal the
        // record length.
        RecordStore store = null;
        RecordEnumeration enumeration = null;
        if (write) {
            saveBuffer = new byte[offsetTotal];
            saveBuffer[0] = 4;
            saveBuffer[1] = (byte) (hasSave ? 1 : 0);
            saveBuffer[2] = (byte) difficulty;
            saveBuffer[3] = (byte) (bonusUnlocked ? 1 : 0);
            saveBuffer[4] = defaultEdgeFlag;
            writeShort(saveBuffer, 5, coins);
            writeInt(saveBuffer, 7, bonus2);
            saveBuffer[11] = difficulty3;
            writeInt(saveBuffer, 12, columnBits);
            for (int i = 0; i < columnCount; i++) {
                writeInt(saveBuffer, 16 + (i * 4), bestScores2[i]);
            }
            for (int i = 0; i < columnCount; i++) {
                writeInt(saveBuffer, bestScoreOffset + (i * 4), bestTimes2[i]);
            }
            for (int i = 0; i < columnCount; i++) {
                writeInt(saveBuffer, bestLevelOffset + (i * 4), bestLevels[i]);
            }
            int k = 0;
            // Board rows are flattened row by row; loading relies on boardRows having the same row
            // lengths as when saved.
            for (int row = 0; row < boardRows.length; row++) {
                for (int col = 0; col < boardRows[row].length; col++) {
                    saveBuffer[boardOffset + k] = boardRows[row][col];
                    k++;
                }
            }
            for (int row = 0; row < columnCount; row++) {
                for (int col = 0; col < 3; col++) {
                    writeInt(saveBuffer, cellOffset + (4 * ((row * 3) + col)), bestScores3[row][col]);
                }
            }
            for (int row = 0; row < 7; row++) {
                writeInt(saveBuffer, offsetStrings + (row * 4), buildingLevels[row]);
            }
            saveBuffer[hasSavedOffset] = (byte) (dialogShown ? 1 : 0);
            for (int row = 0; row < 241; row++) {
                // Each keyState entry is cut to one byte. On load the byte is sign-extended, so a
                // stored 200 comes back as -56.
                saveBuffer[offsetFont + row] = (byte) keyState[row];
            }
            try {
                // Only the first record in the store is used: it is overwritten if present,
                // otherwise added.
                store = RecordStore.openRecordStore("PG10", true);
                enumeration = store.enumerateRecords(null, null, false);
                if (enumeration.hasNextElement()) {
                    store.setRecord(enumeration.nextRecordId(), saveBuffer, 0, saveBuffer.length);
                } else {
                    store.addRecord(saveBuffer, 0, saveBuffer.length);
                }
            } catch (Exception ex) {
            }
        } else {
            // Defaults are set first, so they remain when there is no record or when the tag or
            // length does not match. If reading throws part way, fields read before the failure
            // keep their loaded values.
            resetGame2(false);
            try {
                store = RecordStore.openRecordStore("PG10", true);
                enumeration = store.enumerateRecords(null, null, false);
                if (enumeration.hasNextElement()) {
                    saveBuffer = store.getRecord(enumeration.nextRecordId());
                    byte tag;
                    // Both the tag and the exact length must match; any other record layout is
                    // ignored and the defaults stand.
                    if ((tag = saveBuffer[0]) == 4 && saveBuffer.length == offsetTotal) {
                        hasSave = saveBuffer[1] == 1;
                        difficulty = saveBuffer[2];
                        bonusUnlocked = saveBuffer[3] == 1;
                        defaultEdgeFlag = saveBuffer[4];
                        coins = readShort(saveBuffer, 5);
                        bonus2 = readInt(saveBuffer, 7);
                        difficulty3 = saveBuffer[11];
                        columnBits = readInt(saveBuffer, 12);
                        for (int i = 0; i < columnCount; i++) {
                            bestScores2[i] = readInt(saveBuffer, 16 + (i * 4));
                        }
                        for (int i = 0; i < columnCount; i++) {
                            bestTimes2[i] = readInt(saveBuffer, bestScoreOffset + (i * 4));
                        }
                        for (int i = 0; i < columnCount; i++) {
                            bestLevels[i] = readInt(saveBuffer, bestLevelOffset + (i * 4));
                        }
                        int k = 0;
                        for (int row = 0; row < boardRows.length; row++) {
                            for (int col = 0; col < boardRows[row].length; col++) {
                                boardRows[row][col] = saveBuffer[boardOffset + k];
                                k++;
                            }
                        }
                        for (int row = 0; row < columnCount; row++) {
                            for (int col = 0; col < 3; col++) {
                                bestScores3[row][col] = readInt(saveBuffer, cellOffset + (4 * ((row * 3) + col)));
                            }
                        }
                        for (int row = 0; row < 7; row++) {
                            buildingLevels[row] = readInt(saveBuffer, offsetStrings + (row * 4));
                        }
                        dialogShown = saveBuffer[hasSavedOffset] == 1;
                        for (int row = 0; row < 241; row++) {
                            keyState[row] = saveBuffer[offsetFont + row];
                        }
                    }
                }
            } catch (Exception ex) {
            }
        }
        // Runs for both directions; errors while closing are ignored.
        try {
            if (enumeration != null) {
                enumeration.destroy();
            }
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception ex) {
        }
        saveBuffer = null;
        System.gc();
    }

    private void updateScreen() {
        // The label lets inner switches leave the outer switch directly with break dispatch.
        dispatch:
        switch (screenState) {
            case 4:
                switch (gameState) {
                    case 0:
                        switch (depth) {
                            case 0:
                                drawGameHud();
                                // Fires once per hold because isFlagA is cleared. It sets 262144
                                // (bit 18) and drops other input.
                                if (isFlagA && buttonHeld) {
                                    inputFlags = 0;
                                    fadeTimer |= 262144;
                                    isFlagA = false;
                                }
                                focusOnSub = false;
                                return;
                            case 1:
                                drawHudWithBanner();
                                if (isOnline) {
                                    // From animStep 0 the step counts up to 4 over four frames.
                                    // The fifth frame ends the animation, and in that same frame
                                    // tryRotate runs once at the overlay point.
                                    if (animating) {
                                        if (animStep < 4) {
                                            animStep++;
                                        } else {
                                            animating = false;
                                            animStep = 0;
                                            isSessionOpen = true;
                                        }
                                    }
                                    if (!animating && isSessionOpen) {
                                        tryRotate(overlayX, overlayY);
                                        isSessionOpen = false;
                                    }
                                }
                                break;
                            case 2:
                                drawHeaderMenu();
                                if (isFlagA && buttonHeld) {
                                    inputFlags = 0;
                                    fadeTimer |= 262144;
                                    isFlagA = false;
                                    return;
                                }
                                break;
                            default:
                                break;
                        }
                        break dispatch;
                    case 2:
                    case 9:
                    case 18:
                    case 19:
                        drawHeader();
                        break dispatch;
                    case 5:
                    case 11:
                        drawDirectionalButtons();
                        break dispatch;
                    case 48:
                        drawBackdrop();
                        return;
                    case 52:
                    case 56:
                        drawHeader();
                        break dispatch;
                    default:
                        return;
                }
            // Every path through case 4's inner switch returns or breaks out, so it never falls
            // into this case.
            case 11:
                int index;
                switch (currentScreen) {
                    case 6:
                        drawOptionsMenu();
                        return;
                    case 7:
                    case 8:
                    case 57:
                        drawDialogButtons();
                        return;
                    case 16:
                        drawMainMenu();
                        return;
                    case 18:
                        drawListItems();
                        return;
                    case 51:
                    case 54:
                        drawGridButtons();
                        return;
                    case 52:
                        drawCornerButtons();
                        return;
                    case 53:
                        drawScoreScreen();
                        drawFourRows();
                        return;
                    case 55:
                        drawHud();
                        return;
                    case 56:
                        drawFourRows();
                        return;
                    // Screens 60 and 62 share the two-button bar, raised by frameCounter2 pixels:
                    // 0 for screen 60, counter for screen 62.
                    case 60:
                        index = 0;
                        break;
                    case 61:
                        drawPanelHalves();
                        return;
                    case 62:
                        index = counter;
                        break;
                    default:
                        return;
                }
                frameCounter2 = index;
                drawTwoButtons();
        }
    }

    /**
     * Adds to the current button list without clearing it, and only when needsRedraw is set. The
     * second button always sits 28 px below the first.
     */
    private static void drawDialogButtons() {
        if (needsRedraw) {
            int x;
            int y;
            if (currentScreen == 57) {
                addButton(0, 45, 240, 20, dialogId);
                x = 0;
                y = 73;
            } else if (confirmType == 4) {
                addButton(0, 125, 240, 20, dialogId);
                x = 0;
                y = 153;
            } else {
                addButton(0, 134, 240, 20, dialogId);
                x = 0;
                y = 162;
            }
            addButton(x, y, 240, 20, backId);
            needsRedraw = false;
        }
    }

    private static void drawMainMenu() {
        // Rebuilt on every call because the two arrow buttons follow cursorScreenX and
        // cursorScreenY.
        clearButtons();
        int count = itemCount > 4 ? 4 : itemCount;
        int gap;
        // itemCount must not be 1, since the divisor is then zero. With 4 items the gap is (240 -
        // 100) / 3 = 46, capped to 8, so rows are 33 px apart starting at y 142.
        if ((gap = (240 - (25 * count)) / (count - 1)) > 8) {
            gap = 8;
        }
        for (int i = 0; i < count; i++) {
            addButton(73 - (listItemWidth / 2), 142 + ((25 + gap) * i), listItemWidth, 25, scrollTop + okId +
                    i);
        }
        addButton(43, cursorScreenX - 25, 60, 30, startId);
        addButton(43, cursorScreenY - 10, 60, 30, noButtonId);
        addButton(0, 0, 30, 30, flagStripA);
        addButton(210, 0, 30, 30, flagStripB);
        addButton(0, 267, 30, 30, flagStripC);
        addButton(210, 267, 30, 30, flagStripD);
    }

    private static void drawOptionsMenu() {
        if (needsRedraw) {
            addButton(0, 79, 240, 21, option1Id);
            addButton(0, 108, 240, 21, option2Id);
            addButton(0, 137, 240, 21, option3Id);
            addButton(0, 166, 240, 21, option4Id);
            addButton(0, 195, 240, 21, option5Id);
            needsRedraw = false;
        }
    }

    /**
     * Only counts 2, 3, 4, 5 and 7 get buttons. Rows are 28 px apart, starting at y 124, 112, 100,
     * 81 and 55 respectively. Any other count adds nothing but still clears needsRedraw.
     */
    private static void drawListItems() {
        if (needsRedraw) {
            for (int i = 0; i < itemCount; i++) {
                int x;
                int y;
                if (itemCount == 7) {
                    x = 0;
                    y = (69 + (28 * i)) - 14;
                } else if (itemCount == 5) {
                    x = 0;
                    y = 69 + (28 * i) + 12;
                } else if (itemCount == 4) {
                    x = 0;
                    y = ((124 + (28 * i)) - 12) - 12;
                } else if (itemCount == 3) {
                    x = 0;
                    y = (124 + (28 * i)) - 12;
                } else if (itemCount == 2) {
                    x = 0;
                    y = 124 + (28 * i);
                } else {
                    continue;
                }
                // The first item's id is uiId17 - 1 (uiId16).
                addButton(x, y, 240, 20, uiId17 + i - 1);
            }
            needsRedraw = false;
        }
    }

    private static void drawTwoButtons() {
        if (needsRedraw) {
            // Both buttons are 66 px wide and sit side by side from x 51; frameCounter2 raises
            // them.
            addButton(51, 30 - frameCounter2, 66, 24, leftButtonId);
            addButton(117, 30 - frameCounter2, 66, 24, regionRight);
            needsRedraw = false;
        }
    }

    private static void drawPanelHalves() {
        if (needsRedraw) {
            addButton(0, 60, 240, 100, startId);
            addButton(0, 160, 240, 100, noButtonId);
            needsRedraw = false;
        }
    }

    private static void drawGridButtons() {
        if (needsRedraw) {
            // Staggered layout: three cells 58 px apart on top, and two below shifted right by
            // half a cell (29 px).
            addButton(30, 72, 58, 57, gridId1);
            addButton(88, 72, 58, 57, gridId2);
            addButton(146, 72, 58, 57, gridId3);
            addButton(60, 132, 58, 57, gridId4);
            addButton(118, 132, 58, 57, gridId5);
            needsRedraw = false;
        }
    }

    private static void drawCornerButtons() {
        if (needsRedraw) {
            // Ids run top-left 1, top-right 2, bottom-right 4, bottom-left 3.
            addButton(14, 126, 84, 56, gridId1);
            addButton(142, 126, 84, 56, gridId2);
            addButton(142, 195, 84, 56, gridId4);
            addButton(14, 195, 84, 56, gridId3);
            needsRedraw = false;
        }
    }

    private static void drawFourRows() {
        if (needsRedraw) {
            for (int row = 0; row < 4; row++) {
                // Rows sit at y 50, 79, 108 and 137, with ids regionDragF to regionDragF + 3.
                addButton(0, 50 + (29 * row), 240, 21, regionDragF + row);
            }
            needsRedraw = false;
        }
    }

    private static void drawScoreScreen() {
        // Rebuilt on every call. The five entries are 28 px apart from y 107, and their ids are
        // offset by firstIndex.
        clearButtons();
        addButton(93, 80, 54, 25, startId);
        addButton(93, 240, 54, 25, noButtonId);
        for (int i = 0; i < 5; i++) {
            addButton(0, 107 + (28 * i), 240, 20, scrollTop + gridId1 + i);
        }
        addButton(163, 275, 77, 22, titleId);
    }

    private void drawGameHud() {
        clearButtons();
        addButton(2, 4, 28, 31, backButtonId);
        addButton(0, 252, 35, 45, uiId54);
        addButton(200, 257, 40, 40, flagCenter);
        if (hasCursor) {
            // Icon rectangle: its right edge is at branchCount, and it is baseHeight tall, centred
            // on y 147 (85 + 62).
            addButton(branchCount - baseY, 85 - (baseHeight / 2) + 62, baseY, baseHeight, iconId);
        }
        addButton(centerX - 42, 39, 85, 40, aboutId);
        // The right column (x 120-240, y 81-252) is split into three helpId strips around the
        // icon: above it, to its left, and below it. With baseHeight 40: upper strip 81-127,
        // middle 127-167 with width branchCount-baseY-120, lower 167-252. The middle width assumes
        // the icon's left edge is at x 120 or more.
        int upperH = (85 - (baseHeight / 2)) - 81 + 62;
        int midY = 85 - (baseHeight / 2) + 62;
        int midW = (branchCount - baseY) - 120;
        int baseH = baseHeight;
        int lowerY = 81 + upperH + baseH;
        int lowerH = 171 - baseH - upperH;
        addButton(0, 81, 120, 171, leftButtonId);
        addButton(120, 81, 120, upperH, regionRight);
        addButton(120, midY, midW, baseH, regionRight);
        addButton(120, lowerY, 120, lowerH, regionRight);
        addButton(32, 4, 35, 15, flagStripA);
        addButton(67, 4, 70, 15, flagStripB);
        addButton(137, 4, 35, 15, flagStripC);
        // While a drag is active, holding over the icon rectangle sets bit 0 of fadeTimer and ends
        // the drag.
        if (dragActive && isInsideRect(overlayX, overlayY, branchCount - baseY, 85 - (baseHeight / 2) + 62, baseY,
                baseHeight) && buttonHeld) {
            inputFlags = 0;
            fadeTimer |= 1;
            dragActive = false;
        }
    }

    private static void drawHeaderMenu() {
        if (needsRedraw) {
            clearButtons();
            addButton(2, 4, 28, 31, backButtonId);
            addButton(0, 252, 35, 45, uiId54);
            addButton(200, 257, 40, 40, flagCenter);
            addButton(0, 35, 120, 217, leftButtonId);
            addButton(120, 35, 120, 217, regionRight);
            addButton(32, 4, 35, 15, flagStripA);
            addButton(67, 4, 70, 15, flagStripB);
            addButton(137, 4, 35, 15, flagStripC);
            addButton(32, 19, 140, 18, flagStripD);
            needsRedraw = false;
        }
    }

    private static void drawHeader() {
        if (needsRedraw) {
            clearButtons();
            addButton(2, 4, 28, 31, backButtonId);
            addButton(32, 4, 35, 15, flagStripA);
            addButton(67, 4, 70, 15, flagStripB);
            addButton(137, 4, 35, 15, flagStripC);
            addButton(32, 19, 140, 18, flagStripD);
            needsRedraw = false;
        }
    }

    private static void drawBackdrop() {
        clearButtons();
        addButton(2, 4, 28, 31, backButtonId);
        if (hasCursor) {
            addButton(branchCount - baseY, 85 - (baseHeight / 2) + 62, baseY, baseHeight, iconId);
        }
    }

    private static void drawHudWithBanner() {
        clearButtons();
        addButton(2, 4, 28, 31, backButtonId);
        if (hasCursor) {
            addButton(branchCount - baseY, 85 - (baseHeight / 2) + 62, baseY, baseHeight, iconId);
        }
        addButton(200, 257, 40, 40, flagCenter);
        addButton(32, 4, 35, 15, flagStripA);
        addButton(67, 4, 70, 15, flagStripB);
        addButton(137, 4, 35, 15, flagStripC);
        addButton(32, 19, 140, 18, flagStripD);
    }

    private static void drawDirectionalButtons() {
        if (needsRedraw) {
            clearButtons();
            addButton(2, 4, 28, 31, backButtonId);
            addButton(120, 227, 40, 35, leftButtonId);
            addButton(200, 227, 40, 35, regionRight);
            addButton(160, 192, 40, 35, startId);
            addButton(160, 262, 40, 35, noButtonId);
            needsRedraw = false;
        }
    }

    private static void updateFlagsTwo() {
        // The hint check is a separate if, so a back press also reaches the else below and gets
        // 16416 on top of 65536.
        if (activeRegion == backButtonId) {
            inputFlags = 0;
            fadeTimer |= 65536;
        }
        if (activeRegion == titleId) {
            inputFlags = 0;
            fadeTimer |= 32768;
        } else {
            inputFlags = 0;
            // 16416 = 16384 | 32.
            fadeTimer |= 16416;
        }
    }

    private static void updateMirrorFlag() {
        isFlagC = activeRegion == titleId;
    }

    /**
     * A region not listed here leaves inputFlags and fadeTimer unchanged.
     */
    private static void updateFlagsByChoice() {
        if (activeRegion == backButtonId) {
            inputFlags = 0;
            fadeTimer |= 65536;
        } else if (activeRegion == titleId) {
            inputFlags = 0;
            fadeTimer |= 32768;
            isFlagC = false;
        } else if (activeRegion == startId) {
            inputFlags = 0;
            // 1028 = 1024 | 4; the 2304 below is 2048 | 256.
            fadeTimer |= 1028;
        } else if (activeRegion == noButtonId) {
            inputFlags = 0;
            fadeTimer |= 2304;
        }
    }

   public static boolean isFlagB;

   public static int pressX;

   public static int pressY;

   public static int dragSteps;

   public static boolean isSynced;

   public static long lastNetworkTime;

   private static void clearButtons() {
      buttons.removeAllElements();
      System.gc();
   }

   private static void addButton(int x, int y, int w, int h, int id) {
      TouchButton btn = new TouchButton(x, y, w, h, id);
      buttons.addElement(btn);
      // A rebuilt layout must not report a button hit from the previous layout.
      eventListener = null;
   }

   private static int consumePressedRegion() {
      int result = -1;
      if (eventListener != null) {
         result = eventListener.id;
         eventListener = null;
      }

      return result;
   }

   private static boolean isInsideRect(int px, int py, int x, int y, int w, int h) {
      // Edges are excluded. For the rectangle (200, 257, 40, 40) only x 201..239 and y 258..296
      // count.
      return px > x && px < x + w && py > y && py < y + h;
   }

   /**
    * The scene is drawn before it is advanced, so each frame shows the state from before this
    * update.
    */
   private static void drawScene(Graphics g, int originX, int originY) {
      loadingActor2.setPosition(originX, originY);
      loadingActor2.draw(g);
      loadingActor2.update(frameTime);
   }

   public final void pointerPressed(int x, int y) {
      // On screen 11 other than 61, each press starts from empty flags. On 61, bits from the held
      // row survive the press.
      if (screenState == 11 && currentScreen != 61) {
         fadeTimer = inputFlags = 0;
         angularVelocity2 = dragAccum = 0;
      }

      if (screenState == 4 && gameState == 0 && depth == 1 || screenState == 4 && gameState == 48) {
         inputFlags = fadeTimer = 0;
      }

      fireHeld = true;
      buttonHeld = false;
      dialogBusy = false;
      if (dialogBusy && holdExpired && System.currentTimeMillis() - lastNetworkTime > 500L) {
         dialogBusy = false;
         eventListener = null;
      } else {
         overlayX = x;
         overlayY = y;

         // This scans from the last added button down, so a later button wins where two overlap.
         // Only the first hit is kept.
         for(int ix = buttons.size() - 1; ix >= 0; --ix) {
            TouchButton button;
            if ((button = (TouchButton)buttons.elementAt(ix)).contains(x, y)) {
               eventListener = button;
               break;
            }
         }

         // Reading the hit clears eventListener, so each hit is reported once. A touch that hits
         // nothing gives -1, which matches no region id unless an id is -1.
         activeRegion = consumePressedRegion();
         switch(screenState) {
         case 4:
            switch(gameState) {
            case 0:
               isSynced = true;
               // This rectangle ends at x = branchCount and is centred vertically on y = 147. With
               // baseHeight 40 it spans y 127..167. isSynced ends true only when the press lands
               // inside it.
               if (!isInsideRect(x, y, branchCount - baseY, 85 - baseHeight / 2 + 62, baseY, baseHeight)) {
                  hasCursor = false;
                  isSynced = false;
               }

               switch(depth) {
               case 0:
               case 2:
                  pressX = x;
                  flagAnyTouch();
                  break;
               case 1:
                  if (isInsideRect(x, y, 200, 257, 40, 40)) {
                     isSynced = true;
                  }

                  // The count restarts on each press, so the first 10 drag events after a press do
                  // not rotate.
                  dragSteps = 0;
                  // This is true only when the press misses the top-left corner, the 40x40 square
                  // and the centred rectangle. Only then does the press start animating instead of
                  // rotating.
                  isOnline = !isInsideRect(x, y, 2, 4, 28, 31) && !isInsideRect(x, y, 200, 257, 40, 40) && !isInsideRect(x, y, branchCount - baseY, 85 - baseHeight / 2 + 62, baseY, baseHeight);
                  if (isOnline) {
                     animating = true;
                  } else {
                     tryRotate(x, y);
                  }

                  updateFocus();
                  break;
               default:
                  break;
               }
               break;
            case 2:
               if (!isInsideRect(x, y, 2, 4, 28, 31)) {
                  inputFlags = 0;
                  fadeTimer |= 32;
               }

               flagReleaseTouch();
               break;
            case 5:
               flagReleaseAll();
               break;
            case 9:
            case 18:
            case 19:
               flagReleaseTouch();
               break;
            case 11:
            case 16:
            case 30:
            case 41:
            case 54:
            case 56:
               inputFlags = 0;
               fadeTimer |= 32;
               break;
            case 48:
               isSynced = true;
               if (!isInsideRect(x, y, branchCount - baseY, 85 - baseHeight / 2 + 62, baseY, baseHeight)) {
                  hasCursor = false;
                  isSynced = false;
               }

               pressX = x;
               pressY = y;
               startDrag(x, y);
               break;
            case 52:
               flagAnyTouch();
               break;
            default:
               break;
            }
            break;
         case 11:
            switch(currentScreen) {
            case 18:
            case 51:
            case 52:
            case 53:
            case 54:
            case 56:
            case 57:
               updateMirrorFlag();
               break;
            case 55:
            case 60:
            case 62:
               updateMirrorFlag();
               break;
            case 61:
               flagRowTouch();
               updateMirrorFlag();
               break;
            default:
               break;
            }
            break;
         default:
            break;
         }

         // The region id only applies within this press. It is reset so later code sees no region.
         activeRegion = -1;
      }
   }

   private static void startDrag(int x, int y) {
      // Listed regions take priority over a tap in the world. A tap in the world only sets
      // exitPath when the press did not land on the synced rectangle.
      if (activeRegion == backButtonId) {
         inputFlags = 0;
         fadeTimer |= 65536;
      } else if (activeRegion == titleId) {
         inputFlags = 0;
         fadeTimer |= 32768;
      } else {
         if (!isSynced) {
            // The screen point is converted and offset by the camera. Both axes use camPos, so
            // exitPath is in world units.
            exitPath[0] = camPos[0] + toFixed(toLogicalX(x));
            exitPath[1] = camPos[1] + toFixed(toWorldY(y));
            setVector(exitPath, exitPath[0], exitPath[1], exitPath[2]);
            // -1 sets every bit of the mask.
            dirtyMask = -1;
         }

      }
   }

   private static void tryRotate(int x, int y) {
      if (activeRegion == backButtonId) {
         inputFlags = 0;
         fadeTimer |= 65536;
      } else if (activeRegion == titleId) {
         inputFlags = 0;
         fadeTimer |= 32768;
      } else if (activeRegion == flagStripD) {
         inputFlags = 0;
         fadeTimer |= 512;
      } else {
         if (!isSynced) {
            int worldX = camPos[0] + toFixed(toLogicalX(x));
            int worldY = camPos[1] + toFixed(toWorldY(y));
            int upper = targetAngle + 819;
            int lower = targetAngle - 819;
            int testAngle = atan2Vectors(worldX - position[0], worldY - position[1]);
            // keep the angle on the same side of the wrap-around as the allowed window
            if (lower < 0 && upper > 0) {
               if (testAngle > 2048) {
                  testAngle -= 4096;
               }
            } else if (lower < 4096 && upper > 4096 && testAngle < 2048) {
               testAngle += 4096;
            }

            // Both ends of the window are excluded. A tap outside the window leaves the car and
            // the camera untouched.
            if (testAngle < upper && testAngle > lower) {
               carPos[0] = worldX;
               carPos[1] = worldY;
               // The angle is recomputed from the stored car point rather than taken from
               // testAngle, which may have been shifted by 4096.
               angleFrom = atan2Vectors(carPos[0] - position[0], carPos[1] - position[1]);
               cameraDirty = true;
               angularVelocity2 = dragAccum = 0;
            }

         }
      }
   }

   public final void pointerDragged(int x, int y) {
      overlayX = x;
      overlayY = y;
      fireHeld = false;
      dialogBusy = true;

      for(int ix = buttons.size() - 1; ix >= 0; --ix) {
         TouchButton button;
         if ((button = (TouchButton)buttons.elementAt(ix)).contains(x, y)) {
            eventListener = button;
            break;
         }
      }

      activeRegion = consumePressedRegion();
      switch(screenState) {
      case 4:
         // This tracks whether the finger is over the top-left corner rectangle, re-tested on
         // every drag event.
         dragging = isInsideRect(x, y, 2, 4, 28, 31);
         switch(gameState) {
         case 0:
            switch(depth) {
            case 0:
            case 2:
               flagRightTouch();
               return;
            case 1:
               // Events 1..10 only count up. From the eleventh on, each drag event retries the
               // rotation.
               if (dragSteps < 10) {
                  ++dragSteps;
               } else {
                  tryRotate(x, y);
               }

               updateFocus();
               return;
            default:
               return;
            }
         case 48:
            // Direction is measured from the press point, not from the previous event. A diagonal
            // drag sets one horizontal and one vertical combination at once.
            trackDragDirection(x, y);
            return;
         default:
            return;
         }
      case 11:
         switch(currentScreen) {
         case 6:
            selectInRange(option1Id, itemCount);
            return;
         case 7:
         case 8:
         case 57:
            selectInRange(dialogId, 2);
            updateMirrorFlag();
            return;
         case 13:
            updateFlagsTwo();
            return;
         case 16:
            selectInRange(okId, itemCount);
            return;
         case 18:
            selectInRange(uiId16, itemCount);
            updateMirrorFlag();
            return;
         case 51:
         case 52:
         case 53:
         case 54:
            selectInRange(gridId1, itemCount);
            updateMirrorFlag();
            return;
         case 55:
         case 60:
         case 62:
            updateMirrorFlag();
            return;
         case 56:
            selectInRange(regionDragF, itemCount);
            updateMirrorFlag();
            return;
         case 61:
            flagRowTouch();
            updateMirrorFlag();
            return;
         default:
            return;
         }
      default:
         break;
      }
   }

   public final void pointerReleased(int x, int y) {
      hasCursor = true;
      buttonHeld = true;
      fireHeld = false;
      dialogBusy = false;
      overlayX = x;
      overlayY = y;

      for(int ix = buttons.size() - 1; ix >= 0; --ix) {
         TouchButton button;
         if ((button = (TouchButton)buttons.elementAt(ix)).contains(x, y)) {
            eventListener = button;
            break;
         }
      }

      activeRegion = consumePressedRegion();
      switch(screenState) {
      case 3:
         if (canExit) {
            exitRequested = true;
         }
         break;
      case 4:
         switch(gameState) {
         case 0:
            switch(depth) {
            case 0:
               finishSwipe();
               break;
            case 2:
               if (activeRegion == uiId54) {
                  isFlagA = true;
               }
               break;
            default:
               break;
            }
            break;
         default:
            break;
         }
         break;
      case 5:
         exitRequested = true;
         break;
      case 11:
         switch(currentScreen) {
         case 6:
            selectInRange(option1Id, itemCount);
            break;
         case 7:
         case 8:
            selectInRange(dialogId, 2);
            break;
         case 13:
            updateFlagsTwo();
            break;
         case 16:
            selectInRange(okId, itemCount);
            updateFlagsByChoice();
            break;
         case 18:
            selectInRange(uiId16, itemCount);
            updateFlagsByChoice();
            break;
         case 51:
         case 52:
         case 53:
         case 54:
            selectInRange(gridId1, itemCount);
            updateFlagsByChoice();
            break;
         case 55:
         case 60:
         case 62:
            flagSideTouch();
            updateFlagsByChoice();
            break;
         case 56:
            selectInRange(regionDragF, itemCount);
            updateFlagsByChoice();
            break;
         case 57:
            updateFlagsByChoice();
            selectInRange(dialogId, 2);
            break;
         case 61:
            updateFlagsByChoice();
            break;
         default:
            break;
         }
         break;
      case 12:
         exitRequested = true;
         break;
      case 15:
         exitRequested = true;
         break;
      default:
         break;
      }

      // This reduces to: reset unless screen 11 is showing something other than 61. On 61, bits
      // are kept while a row is held. They are cleared only when cameraX3 holds 2304 or 1028, the
      // same combinations flagRowTouch ORs in.
      if (screenState != 11 || screenState == 11 && currentScreen == 61) {
         if (screenState == 11 && currentScreen == 61) {
            if (cameraX3 == 2304 || cameraX3 == 1028) {
               inputFlags = fadeTimer = 0;
            }
         } else {
            inputFlags = fadeTimer = 0;
            angularVelocity2 = dragAccum = 0;
         }
      }

      // This must come after the reset above, or the bit set here would be wiped at once. A
      // release over the centred rectangle leaves bit 1 in fadeTimer.
      if (screenState == 4 && gameState == 0 && depth == 1 || screenState == 4 && gameState == 48) {
         if (isInsideRect(x, y, branchCount - baseY, 85 - baseHeight / 2 + 62, baseY, baseHeight)) {
            inputFlags = 0;
            fadeTimer |= 1;
         }
      }

      // This also runs after the reset. 16416 is 16384 | 32, the same pair selectInRange sets to
      // confirm a choice.
      if (screenState == 4 && gameState == 0 && depth == 1 && isInsideRect(x, y, 200, 257, 40, 40)) {
         inputFlags = 0;
         fadeTimer |= 16416;
      }

   }

   /**
    * Each listed region zeroes inputFlags and ORs its bits into fadeTimer. The bits gather until a
    * release clears them. Several values set two bits, such as 4112 = 4096 | 16 and 2304 = 2048 |
    * 256.
    */
   private static void flagAnyTouch() {
      if (activeRegion == backButtonId) {
         inputFlags = 0;
         fadeTimer |= 65536;
      } else if (activeRegion == leftButtonId) {
         inputFlags = 0;
         fadeTimer |= 4112;
      } else if (activeRegion == regionRight) {
         inputFlags = 0;
         fadeTimer |= 8256;
      } else if (activeRegion == startId) {
         inputFlags = 0;
         fadeTimer |= 1028;
      } else if (activeRegion == noButtonId) {
         inputFlags = 0;
         fadeTimer |= 2304;
      } else if (activeRegion == flagCenter) {
         inputFlags = 0;
         fadeTimer |= 16416;
      } else if (activeRegion == uiId39) {
         inputFlags = 0;
         fadeTimer |= 262144;
      } else if (activeRegion == flagTarget) {
         inputFlags = 0;
         fadeTimer |= 524288;
      } else if (activeRegion == flagStripA) {
         inputFlags = 0;
         fadeTimer |= 2;
      } else if (activeRegion == flagStripB) {
         inputFlags = 0;
         fadeTimer |= 8;
      } else if (activeRegion == flagStripC) {
         inputFlags = 0;
         fadeTimer |= 128;
      } else if (activeRegion == flagStripD) {
         inputFlags = 0;
         fadeTimer |= 512;
      } else {
         dragActive = true;
         // x & ~x is always 0, so this clears fadeTimer and then copies that 0 into inputFlags. A
         // press on no listed region drops every bit gathered so far and starts a drag.
         inputFlags = fadeTimer &= ~fadeTimer;
      }
   }

   private static void flagReleaseTouch() {
      if (activeRegion == backButtonId) {
         inputFlags = 0;
         fadeTimer |= 65536;
      } else if (activeRegion == leftButtonId) {
         inputFlags = 0;
         fadeTimer |= 4112;
      } else if (activeRegion == regionRight) {
         inputFlags = 0;
         fadeTimer |= 8256;
      } else if (activeRegion == startId) {
         inputFlags = 0;
         fadeTimer |= 1028;
      } else if (activeRegion == noButtonId) {
         inputFlags = 0;
         fadeTimer |= 2304;
      } else if (activeRegion == flagStripA) {
         inputFlags = 0;
         fadeTimer |= 2;
      } else if (activeRegion == flagStripB) {
         inputFlags = 0;
         fadeTimer |= 8;
      } else if (activeRegion == flagStripC) {
         inputFlags = 0;
         fadeTimer |= 128;
      } else if (activeRegion == flagStripD) {
         inputFlags = 0;
         fadeTimer |= 512;
      }

   }

   private static void trackDragDirection(int x, int y) {
      if (x < pressX) {
         inputFlags = 0;
         fadeTimer |= 4112;
      } else if (x > pressX) {
         inputFlags = 0;
         fadeTimer |= 8256;
      }

      if (y < pressY) {
         inputFlags = 0;
         fadeTimer |= 1028;
      } else if (y > pressY) {
         inputFlags = 0;
         fadeTimer |= 2304;
      }

   }

   private static void updateFocus() {
      focusOnSub = activeRegion == flagCenter;
   }

   /**
    * Snapping to targetPos only happens when bonusReady is set. angleLast is set equal to
    * angleFrom so no turn remains, and angular motion is zeroed.
    */
   private static void finishSwipe() {
      if (activeRegion == uiId54) {
         isFlagA = true;
      } else if (activeRegion == aboutId) {
         if (bonusReady) {
            carPos[0] = targetPos[0];
            carPos[1] = targetPos[1];
            angleFrom = atan2Vectors(carPos[0] - position[0], carPos[1] - position[1]);
            angleLast = angleFrom;
            // Shifting right by 16 keeps only the bits above the low 16 of the distance.
            distanceValue = distance(position, carPos) >> 16;
            selectNextRow(distanceValue);
            cameraDirty = true;
            angularVelocity2 = dragAccum = 0;
         }

      }
   }

   /**
    * This maps region ids start..start+count-1 to index 0..count-1. For example, with start 40 and
    * count 3, region 41 gives index 1. A count of 0 never matches. Nothing happens unless
    * isSoundReady is set.
    */
   private static void selectInRange(int start, int count) {
      if (isSoundReady) {
         if (activeRegion == flagStripA) {
            inputFlags = 0;
            fadeTimer |= 2;
         } else if (activeRegion == flagStripB) {
            inputFlags = 0;
            fadeTimer |= 8;
         } else if (activeRegion == flagStripC) {
            inputFlags = 0;
            fadeTimer |= 128;
         } else if (activeRegion == flagStripD) {
            inputFlags = 0;
            fadeTimer |= 512;
         }

         // While dragging, dialogBusy is set, so the highlight only moves. On release, buttonHeld
         // is set, so the choice is also confirmed with 16416.
         if (dialogBusy) {
            if (activeRegion >= start && activeRegion < start + count) {
               currentIndex = activeRegion - start;
               dirtyMask = -1;
            }

         } else if (buttonHeld && activeRegion >= start && activeRegion < start + count) {
            currentIndex = activeRegion - start;
            dirtyMask = -1;
            inputFlags = 0;
            fadeTimer |= 16416;
         }
      }
   }

   private static void flagRightTouch() {
      if (activeRegion == leftButtonId) {
         inputFlags = 0;
         fadeTimer |= 4112;
      } else if (activeRegion == regionRight) {
         inputFlags = 0;
         fadeTimer |= 8256;
      }

   }

   /**
    * Each hit also zeroes cameraX3, which pointerReleased checks on screen 61.
    */
   private static void flagSideTouch() {
      if (activeRegion == flagCenter) {
         cameraX3 = inputFlags = 0;
         fadeTimer |= 32;
      } else if (activeRegion == leftButtonId) {
         cameraX3 = inputFlags = 0;
         fadeTimer |= 4112;
      } else if (activeRegion == regionRight) {
         cameraX3 = inputFlags = 0;
         fadeTimer |= 8256;
      }

   }

   private static void flagRowTouch() {
      if (activeRegion == startId) {
         inputFlags = 0;
         fadeTimer |= 1028;
      } else if (activeRegion == noButtonId) {
         inputFlags = 0;
         fadeTimer |= 2304;
      }

   }

   /**
    * Only indices 0 and 1 rebuild the layout. Any other value leaves the current buttons in place.
    * The three buttons meet at x 78 and x 160. Because edges are excluded, a touch exactly on
    * those columns hits none of them.
    */
   private static void drawHud() {
      if (currentIndex == 1) {
         clearButtons();
         addButton(20, 195, 58, 52, leftButtonId);
         addButton(160, 195, 58, 52, regionRight);
         addButton(78, 195, 82, 52, flagCenter);
         addButton(163, 275, 77, 22, titleId);
      } else if (currentIndex == 0) {
         clearButtons();
         addButton(20, 105, 58, 52, leftButtonId);
         addButton(160, 105, 58, 52, regionRight);
         addButton(78, 105, 82, 52, flagCenter);
         addButton(163, 275, 77, 22, titleId);
         needsRedraw = false;
      }

   }

   /**
    * Unlike the other region handlers, any press outside the listed regions still sets bit 32
    * here.
    */
   private static void flagReleaseAll() {
      if (activeRegion == backButtonId) {
         inputFlags = 0;
         fadeTimer |= 65536;
      } else if (activeRegion == leftButtonId) {
         inputFlags = 0;
         fadeTimer |= 4112;
      } else if (activeRegion == regionRight) {
         inputFlags = 0;
         fadeTimer |= 8256;
      } else if (activeRegion == startId) {
         inputFlags = 0;
         fadeTimer |= 1028;
      } else if (activeRegion == noButtonId) {
         inputFlags = 0;
         fadeTimer |= 2304;
      } else {
         inputFlags = 0;
         fadeTimer |= 32;
      }

   }

   // Rectangular touch area that reports its id when a point falls strictly inside it.
   static final class TouchButton {
      public int x;
      public int y;
      public int height;
      public int width;
      public int id;

      TouchButton(int x, int y, int width, int height, int id) {
         this.x = x;
         this.y = y;
         this.height = height;
         this.width = width;
         this.id = id;
      }

      public final boolean contains(int px, int py) {
         return px > x && px < x + width && py > y && py < y + height;
      }
   }
}
