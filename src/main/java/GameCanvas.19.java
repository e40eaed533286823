import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Reading a static field through a null cast reference never dereferences it, so no
     * NullPointerException occurs. lastIndex ends up equal to maxIndex, even if the +1 overflows.
     */
    public static final int maxIndex = ((GameCanvas) null).indexBase;
    public static final int indexLimit = ((GameCanvas) null).maxIndex + 1;
    public static final int lastIndex = ((GameCanvas) null).indexLimit - 1;

    public static int counter = 0;
    public static int pendingAction = -1;
    public static boolean paused2 = false;
    public static Sprite[] sprites;

    public static int FIRST_ROW_Y;
    public static int MAX_SCALE;
    public static boolean flashPending = false;
    public static int flashIndex = 0;
    public static Actor[] actors = new Actor[44];
    public static boolean[] columnLocked = new boolean[4];
    public static int[] channelVolumes = new int[4];

    public static int currentLevel;
    public static int cursorPos;
    public static int activeItem;
    public static int[] carPosition = new int[3];
    public static int[] position = new int[3];
    public static int scrollOffset = 0;
    public static byte attempts;
    public static int currentCourse;
    public static int[] pathX2;
    public static int[] targetPos;
    public static int bestRecord;
    public static int[] hitTimers = new int[3];
    public static int depth;
    public static int mapWidth2;
    public static int mapHeight2;
    public static byte[] cellBytes = null;
    public static byte[] carBytes;
    public static Sprite dialogFont = null;
    public static byte[] engineBytes = null;
    public static short[] cellIndex = null;
    public static byte[] cellData = null;
    public static byte[] cellBits;
    public static Sprite hudLayer = null;
    public static short[] cellIndex2 = null;
    public static byte[] doorData = null;
    public static byte[] columnState = null;
    public static short[] tileMask = null;
    public static int[] barWidths = {22, 20, 22, 22};
    public static int[] velocity = new int[3];
    public static int[] cameraHistory = new int[10];
    public static byte[] depthCounts = new byte[2];
    public static int[][] frameData2 = new int[2][];
    public static byte[][] levelData3 = new byte[7][];
    public static byte phase2;
    public static String statusText;
    // 16.16 fixed-point factors; the last entry is 1.0
    public static int[] scaleSteps = {144179, 131072, 117964, 104857, 91750, 78643, 65536};
    /**
     * Same 16.16 format as scaleSteps, falling from about 2.8 to 1.0 in steps of about 0.3.
     */
    public static int[] scoreWeightsB = {183500, 163840, 144179, 124518, 104857, 85196, 65536};
    public static Sprite helpSprite;
    public static short[] glyphWidths;
    public static short[] mapTilesA;
    public static short[] columnFlags;
    public static int[][] pathPoints;
    public static int frameIndex;
    public static int arrowX;
    public static int arrowY;
    public static int resultCode;
    public static int bestCost;
    public static int animTick;
    public static int killCount;
    public static int costLimit;
    public static byte[] bitmapBuffer;
    public static int phase;
    public static int actionCount;
    public static int baseY;
    public static int cursorRadiusX;
    public static int maxSteps;
    public static int branchCount;
    public static int branchLimit;
    public static int bgOffset;
    public static int dirtyFlags;
    public static int maxOffsetX;
    public static int bufferJ;
    public static int blockCount;
    public static int blinkTimer;
    public static int bufferP;
    public static Actor selectedActor;
    public static int[] carPos;
    public static boolean backgroundDrawn;
    public static int[][] candidateBoards;
    public static byte[] moveTable;
    public static int[][] levelRewards;
    public static int candX;
    public static int candY;
    public static int bannerY2;
    public static int arrowX2;
    public static int arrowY2;
    public static int hintY;
    public static int[] bestPose;
    public static boolean foundBetter;
    public static int evalCount;
    public static int searchCount;
    public static int[] moveCounts;
    public static boolean canAdvance;
    public static boolean hintLocked;
    public static int[][] moveLog;
    public static int logIndex;
    public static int countT;
    public static boolean isStageActive;
    public static Hashtable hashCache;
    public static int levelTileCount;
    public static int cacheCount;
    public static int[] cacheEntries;
    public static int[] eventState;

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
            if ((overlay = cellIndex2[cell] & 0xffff) != 65535 && (tile = cellBytes[cell] & 0xff) != 255) {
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
                    // cellBytes keeps only the low 8 bits of the slot.
                    cellBytes[cell] = (byte) slot;
                    added++;
                } else {
                    Integer slot = (Integer) combinations.get(key);
                    cellBytes[cell] = (byte) (slot.intValue() & 0xffff);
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
        // The rotation below works on this copy, not on the array returned by getPixels.
        System.arraycopy(sprite.getPixels(tileA), 0, pixels, 0, 484);
        int[] overlay = helpSprite.getPixels(tileB);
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
            blueBase = 136 * alpha;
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
}
