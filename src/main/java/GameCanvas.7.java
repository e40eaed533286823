import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * 自定义画布类 - 游戏界面显示控制
 */
public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Static members are reached through a null cast. Java resolves static access by type, so this
     * never dereferences null.
     */
    public static final int columnCount = ((GameCanvas) null).cellKinds.length;
    /**
     * FIRST_ROW_Y, maxIndex and cellCount all equal cellKinds.length; MAX_SCALE is one more.
     */
    public static final int FIRST_ROW_Y = ((GameCanvas) null).columnCount;
    public static final int MAX_SCALE = ((GameCanvas) null).FIRST_ROW_Y + 1;
    public static final int maxIndex = ((GameCanvas) null).MAX_SCALE - 1;
    /**
     * 27 / 3 = 9.
     */
    public static final int HALF_STEP = absolute(-27) / 3;
    public static final int cellCount = ((GameCanvas) null).columnCount;
    public static final int[][] LEVEL_DATA = {{120, 62, 17}, {120, 270, 33}, {120, 64, 17}, {120, 66, 17}, {120, 270, 33},
            {120, 166, 17}, {120, 166, 17}, {120, 160, 17}};
    public static final int cellSize = 95 / (((GameCanvas) null).columnCount + 2);
    public static int timeLimit = 1500;
    public static int selectedIndex;
    public static Sprite fontSmall;
    public static Sprite menuSprite;
    public static Sprite bodyFont;
    public static int pendingAction = -1;
    public static int lastState;
    public static int coinValue;
    public static boolean paused2 = false;
    public static int inputFlags;
    public static int inputFlags2;
    private static int fadeTimer;
    public static short[] shortTable;
    public static boolean fireHeld2 = false;
    public static boolean flashPending = false;
    public static String[] labelTexts;
    public static final int[] colorTable2 = {0, 0, 73728};
    public static int[] actorTimers = new int[44];
    public static boolean[] columnLocked = new boolean[4];
    public static int[] channelPans = new int[4];
    public static int difficulty = 0;
    public static int modeIndex;
    public static int selectedLevel;
    public static int currentLevel;
    public static int levelIndex;
    public static int cursorPos;
    /**
     * Indexed [voice][slot]; runTurnUpdate writes only rows below getVoiceCount.
     */
    public static byte[][] answerGrid = new byte[10][18];
    public static int[] cellScores = new int[10];
    public static byte[] byteBuf = new byte[10];
    public static int activeItem;
    public static int[] carPosition = new int[3];
    public static int[] position = new int[3];
    public static int scrollOffset = 0;
    public static byte attempts;
    public static int currentCourse;
    public static int actionTimer;
    public static boolean autoPilot = false;
    public static final int[][] difficultyTable = {{0, -1, 4}, {10, -1, 3}, {15, -2, 3}, {20, -2, 2}, {25, -2, 1}};
    public static int mapWidth;
    public static int mapHeight;
    public static int[] pathX2;
    public static int[] targetPos;
    public static int cameraX;
    public static int cameraY;
    public static int doorCount;
    public static int[][] cellTable;
    public static int[][] collisionMap;
    public static int[][] collisionRules = {{0, 2, 6, 0, 0}, {1, 3, 0, 40}, {1, 1, 0, 2, 0}, {3, 16, 16, 16, 0}};
    public static int[] tmpVector = new int[3];
    public static int[] tmpNormal = new int[3];
    public static int[] hitTimers = new int[3];
    public static int lastIndex = -1;
    public static int mapWidth2;
    public static int mapHeight2;
    public static byte[] cellMarkers = null;
    public static byte[] carBytes;
    public static byte[] engineBytes = null;
    public static short[] cellIndex = null;
    public static short[] cellIndex2 = null;
    public static byte[] columnState = null;
    public static short[] tileMask = null;
    public static Sprite soundPlayer;
    public static int[] barWidths = {22, 20, 22, 22};
    public static int[] animFrames;
    /**
     * The arguments are 10.0 and 1.0 in the 16.16 fixed point used for positions.
     */
    public static final int fixedOne = divFixed(655360, 65536);
    public static Sprite boardScreen;
    public static int gameState;
    public static int[] menuLabelIds = new int[10];
    public static short[] itemIds = new short[10];
    public static int[] cameraHistory = new int[10];
    public static int[][] frameIndexes = new int[2][];
    public static int[][] frameData2 = new int[2][];
    public static byte[][] levelData3 = new byte[7][];
    public static byte phase2;
    public static String statusText;
    public static int cursorY;
    /**
     * Three rows of five, read as row * 5 + (type - 1) with type 1 to 5. setItemValue uses row 2
     * for mode 1.
     */
    public static short[] baseValues = {4369, 8720, 2, 4608, 32, 8738, 13089, 4115, 8976, 4145, 13107, 17458, 8484, 13345,
            8514};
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
     * 16.16 factors from 2.2 down to 1.0 in steps of 0.2, indexed by item range 0 to 6.
     */
    public static int[] scaleSteps = {144179, 131072, 117964, 104857, 91750, 78643, 65536};
    /**
     * 16.16 factors from 1.6 down to 1.0 in steps of 0.1.
     */
    public static int[] stepTableB = {104857, 98304, 91750, 85196, 78643, 72089, 65536};
    /**
     * 16.16 factors from 2.8 down to 1.0 in steps of 0.3.
     */
    public static int[] scoreWeightsB = {183500, 163840, 144179, 124518, 104857, 85196, 65536};
    public static byte[] cellBits2;
    public static short[] cellValues;
    public static byte[] encodedData;
    public static byte[] groupMap;
    public static int[] pointTable;
    public static int[] bonusTable;
    public static int bestDistance;
    public static boolean soundOn;
    public static int resultCode;
    public static int lastWave;
    public static int brakeForce;
    public static boolean fireWaiting;
    public static Actor cursor;
    public static int phase;
    public static long startTime;
    public static int actionCount;
    public static int bossX;
    public static int bossY;
    public static int columnStride;
    public static int bufferP;
    public static int[] flagBlocks;
    public static int dialogState2;
    public static Graphics graphicsContext;
    public static int bestDist;
    public static boolean canAdvance;
    public static Hashtable hashCache;
    public static int[] keyState;
    public static boolean dialogShown;
    public static int focusIndex;
    public static int lastSelected;
    public static final int[][][] levelData;
    public static boolean bossActive;
    public static short coins;
    public static byte defaultEdgeFlag;
    public static String headline;
    public static boolean needsRedraw;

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

    private static boolean isRoadPos(int[] iArr) {
        return getTileIndexAt(iArr[0] >> 16, iArr[1] >> 16) == 3;
    }

    private static boolean isGrassPos(int[] iArr) {
        return getTileIndexAt(iArr[0] >> 16, iArr[1] >> 16) == 0;
    }

    private static boolean isForestPos(int[] iArr) {
        return getTileIndexAt(iArr[0] >> 16, iArr[1] >> 16) == 6;
    }

    private static void updateHeight(int[] iArr) {
        iArr[2] = getBlockAt(iArr);
    }

    private static boolean isInsideMap(int[] iArr) {
        return iArr[0] >= 0 && iArr[1] >= 0 && iArr[0] < mapWidth && iArr[1] < mapHeight;
    }

    private static void setActiveLayer(int i) {
        // Skips setFrame when the frame is already current.
        if (boardScreen.frame == i) {
            return;
        }
        boardScreen.setFrame(i);
    }

    private static void activateLayer() {
        // Item values are 1-based and frames 0-based. With no active item, the last selection
        // decides the frame.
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
        cancelButtons();
        needsRedraw = true;
        // x &= ~x always yields 0, so both fields are cleared before gameState changes.
        fadeTimer &= ~fadeTimer;
        inputFlags &= ~inputFlags;
        gameState = i;
    }

    private static void runTurnUpdate() {
        computeWeights(levelIndex);
        setSlotData(findFreeSlot(), currentLevel, true);
        // z is true when focus is on the last slot, which makes this the final turn.
        boolean z = focusIndex == getMaxSlots() - 1;
        if (modeIndex == 5) {
            // In mode 5 on level 1, a result decided before the last slot makes the loop call
            // setSlotData for every remaining slot. It writes column freeSlot (row 0 gets 1 for a
            // majority, other rows 0), adds that column to cellScores once per remaining slot, and
            // forces z so the round closes now.
            if (levelIndex == 1 && !z && (hasMajority() || isLevelWon())) {
                int voiceCount = getVoiceCount(levelIndex);
                int freeSlot = findFreeSlot();
                int majority = hasMajority() ? 1 : 0;
                int i = freeSlot;
                while (i < getMaxSlots()) {
                    for (int i2 = 0; i2 < voiceCount; i2++) {
                        if (i2 == 0) {
                            answerGrid[i2][freeSlot] = (byte) majority;
                        } else {
                            answerGrid[i2][freeSlot] = (byte) 0;
                        }
                        cellScores[i2] = answerGrid[i2][freeSlot] + cellScores[i2];
                    }
                    setSlotData(i, getSlotId(i), true);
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
        return nibble0(itemIds[i]);
    }

    private static int getItemRate(int i) {
        return nibble1(itemIds[i]);
    }

    private static int getItemRange(int i) {
        return nibble2(itemIds[i]);
    }

    private static int getItemSpeed(int i) {
        return nibble3(itemIds[i]);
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
                statusText = formatLabelValue(i3);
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
            byte[] header = readResource(0 + i);
            stageDataC = readResource((2 + i));
            stageDataB = readResource((1 + i));
            soundPlayer = new Sprite();
            soundPlayer.load(readResource(9), 0);
            for (int i2 = 0; i2 <= 6; i2++) {
                frameBlocks[i2] = readResource(10 + i2);
                levelData3[i2] = readResource(17 + i2);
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
                    soundPlayer.cacheFrames(0, cellValues[i3], cellValues[i3], -1);
                }
            }
            soundPlayer.setTiles(cellValues.length, cellValues);
            soundPlayer.finishLoad();
            cellValues = null;
            System.gc();
        } catch (Exception e) {
        }
    }

    private static void loadStageAssets(int i) {
        int i2 = cellKinds[i];
        bannerSprites = new Sprite();
        bannerSprites.load(readResource(1 + i2), 0);
        releaseResource(1 + i2);
        System.gc();
        // Only cell kind 2 loads the extra tile set from resource 4.
        if (i2 == 2) {
            alternateTiles = new Sprite();
            alternateTiles.load(readResource(4), 0);
            releaseResource(4);
            System.gc();
        }
        bannerSprites.cacheFrames(0, 0, -1, -1);
        bannerSprites.finishLoad();
        if (alternateTiles != null) {
            alternateTiles.cacheFrames(0, 0, -1, -1);
            alternateTiles.finishLoad();
        }
        System.gc();
    }

    private static void loadMenuAssets(short[] sArr) {
        loadResources("/m1");
        Sprite sprite = new Sprite();
        sprite.load(readResource(0), 0);
        releaseResource(0);
        releaseResources();
        System.gc();
        menuTiles = sprite;
        // The copy means later changes to the caller's array do not reach menuTileIds.
        menuTileIds = new short[sArr.length];
        System.arraycopy(sArr, 0, menuTileIds, 0, sArr.length);
    }

    private static void uploadTiles(short[] sArr, int i) {
        for (int i2 = 0; i2 < sArr.length; i2++) {
            if (sArr[i2] >= 0) {
                dialogFont.cacheFrames(0, sArr[i2], sArr[i2], -1);
            }
        }
        // The count is passed separately from sArr.length, and negative ids reach setTiles
        // uncached.
        dialogFont.setTiles(i, sArr);
    }

    private static void uploadOverlay(short[] sArr, int i) {
        for (int i2 = 0; i2 < sArr.length; i2++) {
            if (sArr[i2] >= 0) {
                hudLayer.cacheFrames(0, sArr[i2], sArr[i2], -1);
            }
        }
        hudLayer.setTiles(i, sArr);
    }

    private static short[] loadTileData(short[] sArr, short[] sArr2) {
        try {
            loadResources("/m");
            byte[] columnBytes = readResource(0);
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
            dialogFont.load(readResource(1), 0);
            releaseResource(1);
            System.gc();
            helpSprite = new Sprite();
            helpSprite.load(readResource(2), 0);
            releaseResource(2);
            System.gc();
            byte[] engineSource = readResource(3);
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
            hudLayer.load(readResource(0), 0);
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
}
