import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    /**
     * itemCount sizes itemPairs, itemLevels, boardRows, itemStates and bestScores, and every save
     * offset below.
     */
    public static final int itemCount = itemTable.length;

    public static final int lastLevel = levelCount - 1;

    public static int bonusValue;

    public static int[] bitMasks;

    public static int baseValue;

    public static int[] layoutY;

    public static Sprite activeFont;

    public static int rankIndex;

    public static int[] rankPercents;

    public static int[] counterB;

    public static int[] counterC;

    public static int[] counterD;

    public static int[] angleVector;

    public static int[] angularVelocity;

    public static int[] counterG;

    public static int[] counterH;

    public static int[] spareVector;

    public static int[][] pathPoints;

    public static int pathPointCount;

    public static int[] itemIcons;

    public static int drawPhase;

    public static boolean touchActive;

    public static boolean canSwipe;

    public static boolean fireWaiting;

    public static int animTick;

    public static boolean bonusReady;

    public static int difficulty;

    public static int comboCount;

    public static int killCount;

    public static int costLimit;

    public static int blinkCounter;

    public static boolean isLoading;

    public static byte[] bitmapBuffer;

    public static int phase;

    public static boolean isBlocked;

    public static boolean hasExit;

    public static int[] rowBuffer;

    public static int branchLimit;

    public static int bgOffset;

    public static final int[] paletteIndex;

    public static int[] exitPath;

    public static int[] enemyHp;

    public static int[] enemySpeed;

    public static int[] enemyFlags;

    public static int[] camBase;

    public static int[] camRight;

    public static int[] carVecA;

    public static int[] carVecB;

    public static int[] tmpVecA;

    public static int[] tmpVecB;

    public static int[] projectedX;

    public static int[] projectedY;

    public static int[] bulletX;

    public static int[] bulletY;

    public static int[] bulletSpeed;

    public static int[] bulletDamage;

    public static boolean finished;

    public static int bonusTotal;

    public static int bossPhase;

    public static int[] cellFlags;

    public static int[] pathLengths;

    public static int[] pathTurns;

    public static boolean autoPilot;

    public static boolean backgroundDrawn;

    public static byte[][] frameData;

    public static byte[] frameIndexMap;

    public static byte[] frameBytes;

    public static short[] edgeX;

    public static short[] edgeY;

    public static short[] edgeZ;

    public static byte[] edgeMark;

    public static boolean edgesReady;

    public static int[][] shadeTable;

    public static boolean flipped;

    public static int drawCount;

    public static int[] drawOrder;

    public static int[] columnDeltas;

    public static int[] rowDeltas;

    public static int cursorX;

    public static int cursorY;

    public static int dragStartX;

    public static int dragStartY;

    public static int captionIndex;

    public static int dragEndY;

    public static boolean gameStarted;

    public static Image offscreenImage;

    public static Graphics offscreenGraphics;

    public static Image backImage;

    public static Graphics backGraphics;

    public static int[] mapTileIds;

    public static int[] mapTileX;

    public static int[] mapTileY;

    public static int[] mapTileFlags;

    public static int[] dirX;

    public static int[] dirY;

    public static int[] glyphCodes;

    public static int[] mapTileHp;

    public static int[] mapTileCost;

    public static int[] hitCount;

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

    public static int hintIndex;

    public static int[] keyState;

    public static boolean dialogShown;

    public static boolean isPopupShown;

    public static int popupId;

    public static boolean popupClosing;

    public static int[] flagWords;

    public static String[] descriptions;

    public static int[] infoLines;

    public static int[][] iconPositions;

    public static boolean blinkOn;

    public static boolean flashReady;

    public static int blinkCounter2;

    public static int blinkPhase;

    public static int lastFocus;

    public static int nextFocus;

    public static byte[] descriptionFlags;

    public static int focusIndex;

    public static int focusOffset;

    public static int scrollSpeed;

    public static int[] slotValues;

    public static int cellCountInUse;

    public static int[] itemPairs;

    public static final int[][][] upgradeTable;

    public static final int upgradeCount;

    public static int[] itemLevels;

    public static byte[][] boardRows;

    public static byte boardMode;

    public static int[] itemStates;

    public static int selectedUnit;

    public static int[] pathX;

    public static int[] pathY;

    public static int pathLength;

    public static boolean bossActive;

    public static boolean isUnitDragging;

    public static Sprite currentMenu;

    public static int currentLevel;

    public static int currentTextId;

    public static int[] levelStars;

    public static int levelUnlocked;

    public static int[] levelBestTime;

    public static boolean bonusUnlocked;

    public static int bonusTime;

    public static int[][] bestScores;

    public static int[] buildingLevels;

    public static final int[] rankColors;

    public static int saveSlot;

    // Sizes and end offsets of the blocks in the save record
    public static final int scoreBlockSize;

    public static final int sortOrder;

    public static final int description;

    public static final int mapTileId;

    public static final int dirFlag;

    public static final int dirXOffset;

    public static final int upgradeBlockSize;

    public static final int bestDistX;

    public static final int bestLevelIndex;

    public static final int cellData;

    public static final int firstCursorState;

    public static final int dragOffsetId;

    public static final int listHeight;

    public static final int listItemWidth;

    public static byte[] saveBuffer;

    public static int bufferPos;

    public static int bufferLimit;

    public static int bufferMark;

    public static int bufferFlags;

    public static boolean hasCursor;

    public static boolean pointerMoved;

    public static boolean dragActive;

    public static boolean pointerReleased;

    public static boolean focusOnSub;

    public static int cursorScreenX;

    public static int cursorScreenY;

    public static int cursorMoves;

    public static Vector buttons;

    public static InputListener eventListener;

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
        spareVector = new int[3];
        // Only the outer array is created; each of the 1000 entries stays null until assigned.
        pathPoints = new int[1000][];
        pathPointCount = 0;
        itemIcons = new int[]{13, 14, 7, 8, 9, 10, 11, 12};
        drawPhase = 0;
        touchActive = false;
        canSwipe = false;
        fireWaiting = false;
        animTick = 0;
        bonusReady = true;
        difficulty = 3;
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
        autoPilot = false;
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
        offscreenImage = null;
        offscreenGraphics = null;
        // backImage and backGraphics are the same 264x330 image and context as the offscreen pair,
        // so drawing through either changes both.
        offscreenImage = Image.createImage(264, 330);
        offscreenGraphics = offscreenImage.getGraphics();
        backImage = offscreenImage;
        backGraphics = offscreenGraphics;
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
        flagWords = new int[18];
        descriptions = new String[18];
        infoLines = new int[]{77, 64, 74, -1, -1, -1, -1};
        iconPositions = new int[][]{{77, 78}, {64, 65}, {74, 76}, {0, 0}, {0, 0}, {0, 0}, {0, 0}};
        blinkOn = false;
        flashReady = false;
        blinkCounter2 = 0;
        blinkPhase = 0;
        lastFocus = -1;
        nextFocus = -1;
        descriptionFlags = new byte[18];
        focusIndex = 0;
        focusOffset = 0;
        scrollSpeed = 10;
        slotValues = new int[3];
        cellCountInUse = 0;
        itemPairs = new int[itemCount * 2];
        upgradeTable = new int[][][]{{{221, 0, 1, 3000, 5, 3, 1, 3, 4}, {223, 1, 1, 4000, 5, 2, 4, 9, 3, 3},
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
        upgradeCount = upgradeTable[0].length + upgradeTable[1].length + upgradeTable[2].length;
        itemLevels = new int[itemCount];
        boardRows = new byte[itemCount][];
        boardMode = 2;
        itemStates = new int[itemCount];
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
        levelBestTime = new int[9];
        bonusUnlocked = true;
        bonusTime = 20000;
        bestScores = new int[itemCount][3];
        buildingLevels = new int[7];
        rankColors = new int[]{68, 2228278, 4456495, 6684706, 8912922, 11141142, 15073298, 16711686};
        saveSlot = -1;
        scoreBlockSize = 4 * itemCount;
        sortOrder = 16 + scoreBlockSize;
        description = 4 * itemCount;
        mapTileId = sortOrder + description;
        dirFlag = 4 * itemCount;
        dirXOffset = mapTileId + dirFlag;
        upgradeBlockSize = upgradeCount;
        // Each offset is the previous end plus a block size, so resizing one block moves every
        // later offset. With itemCount 10: 40, 56, 96, 136, 157, 277, 305, 306, 547, 548.
        bestDistX = dirXOffset + upgradeBlockSize;
        bestLevelIndex = 4 * itemCount * 3;
        cellData = bestDistX + bestLevelIndex;
        firstCursorState = cellData + 28;
        dragOffsetId = firstCursorState + 1;
        listHeight = dragOffsetId + 241;
        listItemWidth = listHeight + 1;
        saveBuffer = null;
        bufferPos = 0;
        bufferLimit = 0;
        bufferMark = 0;
        bufferFlags = 0;
        hasCursor = true;
        pointerMoved = false;
        dragActive = false;
        pointerReleased = false;
        focusOnSub = false;
        cursorScreenX = 0;
        cursorScreenY = 0;
        cursorMoves = 0;
        buttons = new Vector(10);
        eventListener = null;
        pressX = 0;
        pressY = 0;
        dragSteps = 0;
        isPressing = false;
        isHolding = false;
        animStep = 0;
        inputEnabled = true;
        keyLocked = false;
        keyRepeat = false;
        showSoftkeys = true;
        softkeysDirty = true;
        holdDetected = false;
        pressStartTime = 0L;
        longPressDone = false;
        tapDetected = false;
        firstDraw = true;
        needsRedraw = true;
        redrawPending = false;
        // Consecutive button ids
        buttonId0 = 0;
        buttonId1 = buttonId0 + 1;
        buttonId2 = buttonId1 + 1;
        buttonId3 = buttonId2 + 1;
        buttonId4 = buttonId3 + 1;
        buttonId5 = buttonId4 + 1;
        buttonId6 = buttonId5 + 1;
        buttonId7 = buttonId6 + 1;
        buttonId8 = buttonId7 + 1;
        buttonId9 = buttonId8 + 1;
        buttonId10 = buttonId9 + 1;
        buttonId11 = buttonId10 + 1;
        buttonId12 = buttonId11 + 1;
        buttonId13 = buttonId12 + 1;
        buttonId14 = buttonId13 + 1;
        buttonId15 = buttonId14 + 1;
        buttonId16 = buttonId15 + 1;
        buttonId17 = buttonId16 + 1;
        buttonId18 = buttonId17 + 1;
        buttonId19 = buttonId18 + 1;
        buttonId20 = buttonId19 + 1;
        buttonId21 = buttonId20 + 1;
        buttonId22 = buttonId21 + 1;
        buttonId23 = buttonId22 + 1;
        buttonId24 = buttonId23 + 1;
        buttonId25 = buttonId24 + 1;
        buttonId26 = buttonId25 + 1;
        buttonId27 = buttonId26 + 1;
        buttonId28 = buttonId27 + 1;
        buttonId29 = buttonId28 + 1;
        buttonId30 = buttonId29 + 1;
        buttonId31 = buttonId30 + 1;
        buttonId32 = buttonId31 + 1;
        buttonId33 = buttonId32 + 1;
        buttonId34 = buttonId33 + 1;
        buttonId35 = buttonId34 + 1;
        buttonId36 = buttonId35 + 1;
        buttonId37 = buttonId36 + 1;
        buttonId38 = buttonId37 + 1;
        buttonId39 = buttonId38 + 1;
        buttonId40 = buttonId39 + 1;
        buttonId41 = buttonId40 + 1;
        buttonId42 = buttonId41 + 1;
        buttonId43 = buttonId42 + 1;
        buttonId44 = buttonId43 + 1;
        buttonId45 = buttonId44 + 1;
        buttonId46 = buttonId45 + 1;
        buttonId47 = buttonId46 + 1;
        buttonId48 = buttonId47 + 1;
        buttonId49 = buttonId48 + 1;
        buttonId50 = buttonId49 + 1;
        buttonId51 = buttonId50 + 1;
        buttonId52 = buttonId51 + 1;
        buttonId53 = buttonId52 + 1;
        buttonId54 = buttonId53 + 1;
        buttonId55 = buttonId54 + 1;
        buttonId56 = buttonId55 + 1;
        buttonId57 = buttonId56 + 1;
        buttonId58 = buttonId57 + 1;
        buttonId59 = buttonId58 + 1;
        buttonId60 = buttonId59 + 1;
        buttonId61 = buttonId60 + 1;
        buttonId62 = buttonId61 + 1;
        buttonId63 = buttonId62 + 1;
        buttonId64 = buttonId63 + 1;
        buttonId65 = buttonId64 + 1;
    }

    // True when any of the top four flag bits of the tile entry is set
    private static boolean hasTileFlags(int index) {
        if ((tileData[index] & 0xf0000000) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Low 28 bits with the flag bits removed, so the result is never negative.
     */
    private static int tileValue(int index) {
        return tileData[index] & 0xfffffff;
    }

    /**
     * Converts from 16.16 fixed point. The arithmetic shift rounds toward negative infinity:
     * 0x18000 (1.5) gives 1, and -0x18000 gives -2.
     */
    private static int fromFixed(int value) {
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
    private static int abs(int value) {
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
    private static int gridIndex(int row, int column) {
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
    private static int scaleX(int value) {
        return value * 22 / 16;
    }

    private static int scaleY(int value) {
        return value * 22 / 16;
    }

    private static int unscaleX(int value) {
        return value * 16 / 22;
    }

    private static int unscaleY(int value) {
        return value * 16 / 22;
    }

    /**
     * The multiply happens before the shift, so 16.16 inputs above about 1489.0 overflow int.
     */
    private static int scaleFixedX(int value) {
        return value * 22 / 16 >> 16;
    }

    private static int scaleFixedY(int value) {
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

    private static int tileToPixels(int tiles) {
        return tiles * 22;
    }

    private static void setClip(Graphics graphics, int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    private static void setColor(Graphics graphics, int color) {
        graphics.setColor(color);
    }

    public GameCanvas() {
        setFullScreenMode(true);
        Display.getDisplay(GloftPG09.getInstance()).setCurrent(this);
        // The thread starts inside the constructor, so run can begin before construction returns.
        new Thread(this).start();
        Display.getDisplay(GloftPG09.getInstance()).setCurrent(this);
    }

    /**
     * Music restarts here only in state 4 with sound on; other states resume silent.
     */
    public final void showNotify() {
        setFullScreenMode(true);
        Display.getDisplay(GloftPG09.getInstance()).setCurrent(this);
        Thread.yield();
        paused = false;
        pauseColor = -1;
        resetKeys(0);
        switch (gameState) {
            case 4:
                if (isSoundOn()) {
                    playMusic();
                }
                break;
            default:
                break;
        }
    }

    public final void hideNotify() {
        // The music id is only recorded when nothing is recorded yet, so a second hide without a
        // resume keeps the first recorded id.
        if (isMusicPlaying() && !musicWasPlaying) {
            musicWasPlaying = isMusicPlaying();
            resumeMusicId = musicId;
        }
        stopSounds();
        resetKeys(0);
        pauseColor = -1;
        // Clears pauseColor and sets resumeDelay before pause(), which sets pauseColor again only
        // if the game was not already paused.
        resumeDelay = 10;
        switch (gameState) {
            case 11:
                if (menuId == 7) {
                    menuResume = 1;
                }
                // This test runs after the one above, so menu 7 with item 4 ends with menuResume 0
                // even though the first test set it to 1.
                if (menuId == 7 && menuItem == 4 || menuId == 57) {
                    menuResume = 0;
                }
                break;
            default:
                break;
        }
        Thread.yield();
        pause();
    }

    public final void resume() {
        paused = false;
        Display.getDisplay(GloftPG09.getInstance()).setCurrent(this);
    }

    /**
     * Only the first call after a resume sets pauseColor; repeated calls change nothing.
     */
    public static void pause() {
        if (!paused) {
            paused = true;
            pauseColor = 16777215;
        }
    }

    public static void stopAndSave() {
        stopSounds();
        persistState(true);
    }

    private static int getMenuSelection() {
        return menuSelection;
    }

    private static void setState(int state) {
        clearButtons();
        // gameState is still the old state here, so the extra button depends on the state being
        // left, not the one being entered.
        if (gameState != 4 && (menuId >= 51 && menuId <= 62 || menuId == 18)) {
            addButton(163, 275, 77, 22, buttonId1);
        }
        needsRedraw = true;
        gameState = state;
        stateFrame = -1;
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
        fillTranslucent(graphics, 0, 0, 240, 297, 1052688, alpha);
    }

    // Draws the text four times shifted by one pixel in the outline palette, then once on top
    private static void drawOutlinedString(Graphics graphics, Sprite font, String text, int x, int y, int anchor,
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
        sequenceUnlocked = true;
    }

    // Follows two secret key sequences; any other key resets both
    private static void checkKeySequences() {
        int matched = 0;
        if (isKeyHit(unlockSequence[unlockPos])) {
            matched = 1;
            unlockPos++;
            if (unlockPos == unlockSequence.length) {
                markUnlocked();
                unlockPos = 0;
                showDialog(getText(3), null, -1, 148, 3, true, 30);
            }
        }
        // Both sequences are tested against the same key, so one key can advance both. A key that
        // advances one leaves the other's position as it was.
        if (isKeyHit(bonusSequence[bonusPos])) {
            matched = 1;
            bonusPos++;
            if (bonusPos == bonusSequence.length) {
                // The grant depends on bonusUnlocked, but applyBonus runs and the state is saved
                // either way.
                if (bonusUnlocked) {
                    grantBonus(5);
                }
                applyBonus();
                bonusPos = 0;
                persistState(true);
                showDialog(getText(4), null, -1, 148, 3, true, 30);
            }
        }
        // The reset needs a hit on this mask and no advance on either sequence, so a key that
        // matches one sequence never clears the other.
        if (isKeyHit(-13631489) && matched == 0) {
            unlockPos = 0;
            bonusPos = 0;
        }
    }

    public final void run() {
        // Falls back to "1.0.0" when the MIDlet-Version property is absent.
        appVersion = GloftPG09.getInstance().getAppProperty("MIDlet-Version");
        if (appVersion == null) {
            appVersion = "1.0.0";
        }
        setState(0);
        // Runs once, with the state already set to 0, before the first frame.
        persistState(false);
        lastFrameTime = System.currentTimeMillis();
        while (!exitRequested) {
            long frameStart = System.currentTimeMillis();
            try {
                Thread.sleep(10L);
            } catch (Exception e) {}
            processInput();
            // Input is still polled while paused, but the update and the frame wait are skipped.
            // The loop then turns roughly every 10 ms.
            if (paused) {
                continue;
            }
            updateFrame();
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
            frameDelta = System.currentTimeMillis() - lastFrameTime << 12;
            lastFrameTime = System.currentTimeMillis();
        }
        // Reached only after exitRequested is set; destroyApp runs on the game thread.
        GloftPG09.getInstance().destroyApp(true);
    }
}
