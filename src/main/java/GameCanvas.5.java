import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable{

    public static int lastKey = -2;
    public static int pageIndex = 0;
    public static int bonus = 0;
    public static boolean paused = false;
    public static int difficulty = 0;
    public static int currentLevel;

    public static final int FIRST_ROW_Y = GameCanvas.rowCount - 1;
    public static final int[] cellKinds = new int[]{0, 1, 2};
    public static final int columnCount = cellKinds.length;
    /**
     * 95 / (3 + 2) = 19.
     */
    public static final int cellSize = 95/(columnCount+2);
    public static final int cellCount = columnCount;
    public static final int cellPadding = absolute(-27) / 3;
    public static final int kindCount = columnCount;

    public static int tickDelay = 1500;
    public static int tickCount = 0;
    public static int pendingKey;
    public static int heldKeys;
    public static Sprite mainSprite;
    public static int nextScreen = -1;
    public static int screenState = -1;
    public static int screenTimer;
    public static int menuSelection;
    public static int menuOffset;
    public static int menuCount;
    public static long frameTime;
    public static int pendingState = -1;
    public static int inputFlags;
    public static int inputFlags2;
    public static int keyHoldTime;
    private static int fadeTimer;
    public static String[] textLines;
    public static int[] scoreDigits = new int[5];
    public static Actor[] actors = new Actor[44];
    public static int[] actorTimers = new int[44];
    public static byte[] levelData2;
    public static int laneCount;
    public static int selectedLevel;
    public static int holdTimer;
    public static int levelIndex;
    /**
     * One row per slot, up to 10, and one column per focusIndex value, up to 18.
     */
    public static byte[][] answerGrid = new byte[10][18];
    public static int[] cellScores = new int[10];
    public static byte[] byteBuf = new byte[10];
    public static int activeItem;
    public static int[] carPosition = new int[3];
    public static int[] position = new int[3];
    public static byte attempts;
    public static int messageTimer;
    public static boolean autoPilot = false;
    /**
     * Each row is a score threshold followed by the two bounds passed to randomRange. Thresholds
     * must ascend for the scan in computeWeights.
     */
    public static final int[][] difficultyTable = {{0, -1, 4}, {10, -1, 3}, {15, -2, 3}, {20, -2, 2}, {25, -2, 1}};
    public static int noticeTimer;
    public static int[] pathX2;
    public static int[] targetPos;
    public static boolean attacking;
    public static int doorCount;
    public static int[][] cellTable;
    public static Actor[] actorList;
    public static int[][] collisionMap;
    public static int[][] collisionRules = {{0, 2, 6, 0, 0}, {1, 3, 0, 40}, {1, 1, 0, 2, 0}, {3, 16, 16, 16, 0}};
    public static int[] tmpVector = new int[3];
    public static int[] tmpNormal = new int[3];
    public static int[] hitTimers = new int[3];
    public static int depth;
    public static int stateTimer;
    public static byte[] cellMarkers = null;
    public static byte[] carBytes;
    public static Sprite dialogFont = null;
    public static byte[] engineBytes = null;
    public static short[] cellIndex = null;
    public static byte[] cellBits;
    public static Sprite hudLayer = null;
    public static short[] cellIndex2 = null;
    public static byte[] doorData = null;
    public static byte[] columnState = null;
    public static short[] tileMask = null;
    public static Sprite soundPlayer;
    public static int gameState;
    public static short[] itemIds = new short[10];
    public static int[] cameraHistory = new int[10];
    public static int[] hitBuffer = new int[2];
    public static int[] bounds = new int[2];
    public static byte[] depthCounts = new byte[2];
    public static int[][] frameIndexes = new int[2][];
    public static int[][] frameData2 = new int[2][];
    public static byte[][] levelBlocks = new byte[7][];

    public static int[] bufferA = new int[40];

    public static int[] levelSequence;
    public static int bestRecord;
    public static int scrollOffset = 0;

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
        actors[slot].paint(graphics);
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
        columnStarts = null;
        columnHeights = null;
        columnOffsets = null;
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
        // Walks to the other of the two units, skipping any whose maskOf is 10. If none qualifies,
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
                int score = nibble0(item = itemIds[i]) + nibble1(item) + nibble2(item) + nibble3(item);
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
        // A running fade suspends the whole update. handleInput3 is skipped in state 48, and the
        // rest runs only when screenState is 4.
        if (updateFade()) {
            return;
        }
        updateState();
        charMenu.update(frameTime);
        if (gameState != 48) {
            handleInput3();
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
                updateBoss();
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
                updateSteering();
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

    public static String statusText;
    public static int cursorY;
    public static int baseValue;
    public static Sprite helpSprite;
    public static Sprite bannerSprites;
    public static Sprite alternateTiles;
    public static Sprite creditsLayer;
    public static short[] glyphWidths;
    public static short[] mapTilesA;
    public static int[][] pathPoints;
    public static int apexTick;
    public static int bannerY;
    public static Actor charMenu;
    public static int menuCursor;
    public static int bounceOffset;
    public static int bounceVelocity;
    public static int blinkCounter;
    public static byte[] bitmapBuffer;
    public static int countdown;
    public static int phase;
    public static int[] fillBuffer;
    public static int bgOffset;
    public static int dirtyFlags;
    public static Sprite overlayLayer;
    public static int bossX;
    public static int[] flagBlocks;
    public static short[] gridTiles;
    public static int[] columnHeights;
    public static int[] columnOffsets;
    public static int[] columnStarts;
    public static int[] columnEnds;
    public static int[] carPos;
    public static int[] camPos;
    public static int bonusTotal;
    public static int targetAngle2;
    public static boolean gameStarted;
    public static int[][] candidateBoards;
    public static int bestDist;
    public static boolean canAdvance;
    public static boolean hintLocked;
    public static int[][] moveLog;
    public static short[] shadowX;
    public static short[] shadowY;
    public static String playerName2;
    public static String menuTitle;
    public static int focusIndex;
    public static boolean bossActive;
    public static int[] levelStars;
    public static boolean needsRedraw;
}
