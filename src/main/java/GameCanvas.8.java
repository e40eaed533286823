import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {

    /**
     * selectedLevel indexes this table when the level is chosen, so it must stay in 0..2; the
     * chosen entry is added to 23 to pick the screen.
     */
    public static final int[] cellKinds = {0, 1, 2};
    public static final int FIRST_ROW_Y = columnCount;
    public static final int MAX_SCALE = FIRST_ROW_Y + 1;
    /**
     * This always equals FIRST_ROW_Y, because MAX_SCALE is FIRST_ROW_Y + 1.
     */
    public static final int maxIndex = MAX_SCALE - 1;
    public static final int[][] levelData = new int[][]{{0x78, 0x3e, 0x11},
            {0x78, 0x10e, 0x21}, {0x78, 0x40, 0x11}, {0x78, 0x42, 0x11},
            {0x78, 0x10e, 0x21}, {0x78, 0xa6, 0x11}, {0x78, 0xa6, 0x11},
            {0x78, 0xa0, 0x11}};
    public static int frameCounter2 = 0;
    public static int counter = 0;
    public static int gameState2;
    public static int level;

    public static Sprite titleFont;

    public static Sprite effectSprite;

    public static Sprite arrowSprite;

    public static Sprite menuSprite;

    public static int pendingAction = -1;
    public static int coinValue;

    public static boolean paused2 = false;

    public static int frameCount;
    public static int stepIndex;
    public static long elapsedTime1;

    public static int activeIndex2 = -1;

    public static byte[] dataBlock;
    public static boolean confirmed;
    public static int[] slotCurrent = new int[4];
    public static int[] slotMode = new int[4];
    public static int selectedLevel;
    public static int cursorPos;
    public static int[] carPosition = new int[3];
    public static int mapWidth;
    public static int mapHeight;
    public static int[] pathX2;
    public static int[] targetPos;
    /**
     * Four values (two x/y pairs) for each of at most ten doors; stage 13 stops filling at ten.
     */
    public static int[] bufferA = new int[40];
    public static int doorCount;
    public static int bestRecord;
    public static int[][] cellTable;
    public static int[][] collisionMap;
    public static int[][] collisionRules = new int[][]{{0, 2, 6, 0, 0},
            {1, 3, 0, 40}, {1, 1, 0, 2, 0}, {3, 16, 16, 16, 0}};
    public static int mapWidth2;
    public static int mapHeight2;
    public static int mapCols;
    public static int lastRow;
    public static byte[] cellMarkers = null;

    public static byte[] carBytes;

    public static byte[] cellData = null;

    public static byte[] cellBits;

    public static short[] cellIndex2 = null;

    public static byte[] overlayData = null;

    public static byte[] doorData = null;

    public static byte[] columnState = null;

    public static short[] tileMask = null;

    public static int[] animFrames;

    public static int[] velocity = new int[3];
    public static int[] angles = new int[3];
    public static int[][] frameIndexes = new int[2][];
    public static int[][] frameData2 = new int[2][];
    /**
     * Indexed by playerSkin, so a skin must lie in 0..6; levelData3 uses the same index.
     */
    public static byte[][] frameBuffers = new byte[7][];
    public static byte[][] levelData3 = new byte[7][];

    public static String statusText;

    public static Sprite helpSprite;

    public static short[] mapTilesA;

    public static byte[] cellBits2;
    public static short[] cellValues;

    public static byte[] encodedData;

    public static short[] glyphWidths2;

    public static byte[] groupMap;

    public static short[] columnFlags;

    public static byte[] gridBytes;

    public static int selectedIndex;

    public static Sprite dialogSprites;

    public static int[] bestScores;
    public static int[] bestTimes;
    public static int[] rowTops;
    public static int arrowX;
    public static int arrowY;
    public static int blockCount;
    public static int bossX;
    public static int bossY;

    public static int columnStride;

    public static int bufferP;

    public static short[] gridTiles;

    public static boolean mapReady;

    public static int captionIndex;

    public static int checkpointCount;
    public static int[][] candidateBoards;
    public static Hashtable hashCache;

    public static int levelTileCount;
    public static int dirtyMask;
    public static int focusIndex;
    public static final int[][][] layoutTables;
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
                    openResource("/ig");
                    dialogSprites = new Sprite();
                    dialogSprites.load(readEntry(0), 0);
                    return;
                }
            case 1:
                {
                    setupLevel(selectedLevel);
                    resetResources();
                    // Nine levels share one resource file, and each level owns ten consecutive
                    // entries. For example, level 20 opens "/h2" and starts at entry 20.
                    openResource(new StringBuffer().append("/h").append(levelIndex / 9).toString());
                    selectedIndex = levelIndex % 9 * 10;
                    return;
                }
            case 2:
                {
                    int frame = levelNumber() + 1;
                    gridTiles = new short[dialogSprites.frameWidth(frame) * dialogSprites.frameHeight(frame)];
                    int[] pixels = dialogSprites.framePixels(frame);
                    for (int i = 0; i < gridTiles.length; i++) {
                        // Only the low eight bits of each pixel are kept as the tile number.
                        gridTiles[i] = (short) (pixels[i] & 0xff);
                    }
                    // The grid is one cell wider and higher than the frame. For a 20x15 frame this
                    // gives 21x16, and row 15 and column 20 copy row 14 and column 19.
                    columnStride = dialogSprites.frameWidth(frame) + 1;
                    bufferP = dialogSprites.frameHeight(frame) + 1;
                    // copy the grid into one that is one cell wider and higher, repeating the last row and column
                    short[] padded = new short[columnStride * bufferP];
                    int width = dialogSprites.frameWidth(frame);
                    int height = dialogSprites.frameHeight(frame);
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
                cellBits2 = readEntry(0 + selectedIndex);
                cellMarkers = readEntry(1 + selectedIndex);
                carBytes = readEntry(2 + selectedIndex);
                encodedData = readEntry(3 + selectedIndex);
                cellData = readEntry(4 + selectedIndex);
                cellBits = readEntry(5 + selectedIndex);
                groupMap = readEntry(6 + selectedIndex);
                overlayData = readEntry(7 + selectedIndex);
                doorData = readEntry(8 + selectedIndex);
                gridBytes = readEntry(9 + selectedIndex);
                return;
            case 4:
                resetResources();
                return;
            case 5:
                // The first two bytes hold the column and row counts, read unsigned, so each is at
                // most 255.
                mapCols = cellBits2[0] & 0xff;
                lastRow = cellBits2[1] & 0xff;
                mapWidth2 = mapCols;
                mapHeight2 = lastRow;
                cellValues = toShorts(cellBits2);
                cellBits2 = null;
                System.gc();
                glyphWidths2 = toShorts(encodedData);
                encodedData = null;
                System.gc();
                columnFlags = toShorts(groupMap);
                groupMap = null;
                System.gc();
                System.gc();
                return;
            case 7:
                cellValues = mergeTiles(cellValues, columnFlags);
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
                indexTiles(cellValues);
                cellValues = null;
                System.gc();
                return;
            case 10:
                cellValues = copyShorts(glyphWidths2);
                remapTiles(cellValues, cellData);
                System.gc();
                return;
            case 11:
                processTiles(glyphWidths2);
                columnFlags = null;
                helpSprite = null;
                glyphWidths2 = null;
                System.gc();
                return;
            case 12:
                initBlocks();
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
                                    pathX2[0] = toWorldX(values[1] << 16);
                                    pathX2[1] = toWorldY(values[2] << 16);
                                }
                                continue;
                            case 2:
                                // cellTable has room for 800 type-2 records. Stored fields go to
                                // slots 0, 1, 3, 9, 4 and 10, in record order.
                                cellTable[bestRecord] = new int[11];
                                cellTable[bestRecord][0] = toWorldX(values[1] << 16);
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
                                bossX = toWorldX(values[1]);
                                bossY = toWorldY(values[2]);
                                if (values[3] + 1 == columnStride && values[4] + 1 == bufferP) {
                                    columnStride = values[3] + 1;
                                    bufferP = values[4] + 1;
                                }
                                continue;
                            case 5:
                                {
                                    int[] point = new int[3];
                                    point[0] = toWorldX(values[1] << 16);
                                    point[1] = toWorldY(values[2] << 16);
                                    point[2] = 0;
                                    checkpoints.addElement(point);
                                    continue;
                                }
                            case 8:
                                // Doors past the tenth are ignored so bufferA's 40 slots are not
                                // exceeded.
                                if (doorCount < 10) {
                                    bufferA[(doorCount << 2) + 0] = toWorldX(values[1] << 16);
                                    bufferA[(doorCount << 2) + 1] = toWorldY(values[2] << 16);
                                    bufferA[(doorCount << 2) + 2] = toWorldX(values[3] << 16);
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
                    copyPoint(candidateBoards[0], targetPos);
                    gridBytes = null;
                    resetView();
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
                startLevel();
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
                        int index = rowIndex(row) * 22 + columnIndex(col);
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
                    focusIndex = initialFocus();
                    paused2 = false;
                    effectSprite = null;
                    arrowSprite = null;
                    resetState();
                    return;
                case 1:
                    return;
                case 2:
                    prepareScreen();
                    return;
                case 3:
                    setScreenMode(-1);
                    return;
                case 19:
                    prepareHud();
                    return;
                case 20:
                    prepareEffects();
                    return;
                case 21:
                    // Both players are set up, and each one's frame tables are chosen by its skin.
                    for (int i = 0; i < 2; i++) {
                        loadPlayer(i);
                        int skin = playerSkin(i);
                        frameData2[i] = decodeFrames(frameBuffers[skin], 11);
                        frameIndexes[i] = decodeFrames(levelData3[skin], 11);
                    }
                    updateCamera(false);
                    return;
                case 22:
                    dirtyMask = -1;
                    return;
                case 23:
                    // stay on this step until a key is pressed or waiting is skipped
                    if (!isKeyDown(-13631489) && !skipWait) {
                        pendingAction--;
                        break;
                    }
                    skipWait = false;
                    resetState();
                    changeScreen(23 + cellKinds[selectedLevel]);
                    if (!confirmed) {
                        level = 23 + cellKinds[selectedLevel];
                    }
                    refreshCaptions();
                    playSound(15);
                    return;
                default:
                    // Steps 4 to 18 run loading stages 0 to 14; for example, step 4 runs stage 0
                    // and step 18 runs stage 14.
                    if (step >= 4) {
                        if (step > 18) {
                            return;
                        }
                        loadStage(levelNumber(), step - 1 - 3);
                        return;
                    }
                    break;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static int bestScoreAt(int col, int row) {
        // Each table is laid out as rows of seven entries. For example, col 2 and row 3 read index
        // 23.
        return bestScores[row * 7 + col];
    }

    private static int bestTimeAt(int col, int row) {
        return bestTimes[row * 7 + col];
    }

    private static int rowTopAt(int col, int row) {
        return rowTops[row * 7 + col];
    }

    /**
     * A slot is enabled only if it lies in 0..10 and between firstSlot and lastSlot.
     */
    private static boolean isSlotDisabled(int slot) {
        if (slot >= firstSlot() && slot <= lastSlot() && slot >= 0 && slot < 11) {
            return false;
        }
        return true;
    }

    /**
     * Starts at the first enabled slot, even if its value is below minValue. It then moves up
     * through enabled slots and stops at the first one whose value is below minValue.
     */
    private static void selectSlot(int minValue) {
        int slot;
        for (slot = firstSlot(); slot < 11 && isSlotDisabled(slot); slot++) {}
        for (int i = slot + 1; i < 11; i++) {
            if (!isSlotDisabled(i)) {
                if (slotValue(i) < minValue) {
                    break;
                }
                slot = i;
            }
        }
        setSlot(slot);
        updateSlots();
    }

    /**
     * The ranges are: bonus setups use slots 9..10, timed, duel or night setups use 3..8, and all
     * others use 0..8. firstSlot never exceeds lastSlot, so at least one slot is always enabled.
     */
    private static int firstSlot() {
        if (isBonusSetup(carPosition)) {
            return 9;
        }
        if (!isTimedSetup(carPosition) && !isDuelSetup(carPosition) && !isNightSetup(carPosition)) {
            return 0;
        }
        return 3;
    }

    private static int lastSlot() {
        if (isBonusSetup(carPosition)) {
            return 10;
        }
        return 8;
    }

    private static int moveToward(int i1, int i2, int i3, int[] from, int[] to, boolean z1, boolean z2, boolean z3,
            boolean z4, boolean z5, boolean z6, int i4) {
        // Turns the target point into the heading of the offset from "from" to "to", then calls
        // the heading overload.
        return moveToward(i1, i2, i3, from, headingTo(to[0] - from[0], to[1] - from[1]), z1, z2, z3, z4, z5, z6, i4);
    }
}
