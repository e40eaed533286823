import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

    public static final int columnCount = cellKinds.length;

    public static final int FIRST_ROW_Y = columnCount;

    public static final int MAX_SCALE = FIRST_ROW_Y + 1;

    public static final int maxIndex = MAX_SCALE - 1;

    public static final int cellCount = columnCount;

    public static final int[][] LEVEL_DATA = {
        { 120, 62, 17 }, { 120, 270, 33 }, { 120, 64, 17 }, { 120, 66, 17 },
        { 120, 270, 33 }, { 120, 166, 17 }, { 120, 166, 17 }, { 120, 160, 17 }
    };

    /**
     * Integer division. With 5 columns this gives 95/7 = 13.
     */
    public static final int cellSize = 95 / (columnCount + 2);

    public static boolean paused;

    public static Sprite font;

    public static Sprite fontSmall;

    public static Sprite menuSprite;

    public static Sprite bodyFont;

    public static Sprite accentFont;

    public static int frameCounter3;

    public static int screenState = -1;

    public static boolean inputReady = false;

    public static boolean paused2 = false;

    public static int frameCount;

    public static long frameTime;

    public static long elapsedTime;

    public static Sprite[] sprites;

    public static int inputFlags;

    public static int inputFlags2;

    public static int cameraX3;

    public static short[] shortTable;

    public static int currentMusicIndex = -1;

    public static boolean fireHeld2 = false;

    public static boolean flashPending = false;

    public static int bonus = 0;

    public static Random random = new Random();

    public static Actor[] actors = new Actor[44];

    public static int[] actorTimers = new int[44];

    public static int[] slotCurrent = new int[4];

    public static int[] slotMode = new int[4];

    public static boolean[] columnLocked = new boolean[4];

    public static int[] slotSpeed = new int[4];

    public static int modeIndex;

    public static int selectedLevel;

    public static int currentLevel;

    public static int levelIndex;

    public static int cursorPos;

    public static int activeItem;

    public static int[] carPosition = new int[3];

    public static int[] position = new int[3];

    public static byte attempts;

    public static int currentCourse;

    public static int actionTimer;

    public static boolean autoPilot = false;

    public static int mapHeight;

    public static int[] pathX2;

    public static int[] targetPos;

    public static int cameraX;

    public static int roundCounter;

    public static boolean canAdvance;

    public static int doorCount;

    public static int bestRecord;

    public static int[] hitTimers = new int[3];

    public static int depth;

    public static boolean hitFlash;

    public static int mapHeight2;

    public static Sprite dialogFont = null;

    public static byte[] cellData = null;

    public static byte[] cellBits;

    public static int bonusPoints;

    public static int columnRuns;

    public static byte[] levelData4;

    public static Sprite soundPlayer;

    public static int[] barWidths = { 22, 20, 22, 22 };

    /**
     * 655360 and 65536 are 10.0 and 1.0 in 16.16 fixed point.
     */
    public static final int fixedOne = divFixed(655360, 65536);

    public static int gameState;

    public static int[] cameraDir = new int[3];

    public static short[] itemIds = new short[10];

    public static int[] cameraHistory = new int[10];

    public static byte[][] levelData3 = new byte[7][];

    public static String statusText;

    public static int cursorY;

    /**
     * 16.16 values from 2.2 down to 1.0 in steps of 0.2.
     */
    public static int[] scaleSteps = { 144179, 131072, 117964, 104857,
        91750, 78643, 65536 };

    /**
     * 16.16 values from 2.8 down to 1.0 in steps of 0.3.
     */
    public static int[] scoreWeightsB = { 183500, 163840, 144179,
        124518, 104857, 85196, 65536 };

    public static int rankValue;

    public static int baseValue;

    public static int selectedIndex;

    public static int collisionState;

    public static int airborneFlag;

    public static int bestDistance;

    public static boolean soundOn;

    public static int bestScore;

    public static int anchorX;

    public static int[][] pathPoints;

    public static int frameIndex;

    public static int arrowX;

    public static int resultCode;

    public static int bestCost;

    public static int menuCursor;

    public static int bounceOffset;

    public static int bounceAccel;

    public static int lastWave;

    public static int brakeForce;

    public static int drawPhaseL;

    public static int drawPhaseO;

    public static int drawPhaseP;

    public static boolean canSwipe;

    public static boolean fireWaiting;

    public static Actor cursor;

    public static int difficulty2;

    public static int comboCount;

    public static int killCount;

    public static int costLimit;

    public static boolean isLoading;

    public static byte[] bitmapBuffer;

    public static boolean loaded;

    public static int countdown;

    public static int phase;

    public static long startTime;

    public static long bestTime;

    public static int actionCount;

    public static boolean ended;

    public static boolean isBlocked;

    public static boolean hasExit;

    public static int bufferP;

    public static int dragAccum;

    public static Actor leftArrow;

    public static boolean backgroundDrawn;

    public static int cursorY2;

    public static int pageY;

    public static boolean attacking;

    public static boolean hasSave;

    public static int dialogType;

    public static int currentScreen;

    public static String[] descriptions;

    public static int focusIndex;

    public static int roundDelay;

    public static boolean exitRequested;

    private static void resetState() {
        beginPhase(0);
        backgroundDrawn = false;
        if (isWaterPos(position)) {
            onWaterPosition();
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
            cursor.setPosition(240, 297 + y);
            cursor.draw(graphics);
            cursor.update(frameTime);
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
            int i2 = isIntroPhase() ? bounceOffset : brakeForce;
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
            if ((isIntroPhase() || menuCursor == 3) && !flag) {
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
        drawBox(graphics, 188 + yOff, 207, panelW, 27, -1);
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

    private static void setLevel3(int mode) {
        modeIndex = mode;
        phase = 0;
        clearFlags();
        // clearBoards runs only on the first call after isLoading is set.
        if (isLoading) {
            isLoading = false;
            clearBoards();
        }
    }

    private static void handleInput3() {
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
                        setSlotData(i2, getSlotId(i2), true);
                    }
                    focusIndex = getMaxSlots() - 1;
                    paused2 = true;
                }
                phase = 4;
                clearPending();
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
                    checkHighScore();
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
                    startFadeIn();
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
     * Scans from getMaxRow down to getMinRow and selects the first unlocked course whose
     * getFrameSequence is at least minCost. If none qualifies, the lowest row is selected and
     * false is returned.
     */
    private static boolean findTarget(int minCost) {
        for (int slot = getMaxRow(); slot >= getMinRow(); slot--) {
            if (!isCourseLocked(slot)) {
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
                if (actors[0].isAnimationDone()) {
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
     * until frameCounter3 has moved past it, then switches to next.
     */
    private static void scheduleDelay(int delay, int next) {
        resetInput(3);
        bestTime = frameCounter3;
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
            bestTime = frameCounter3;
            actionCount = next != -1 ? next : phase + 1;
            phase = 255;
        } else if (frameCounter3 - bestTime > startTime) {
            if (isUnitIdle(activeItem)) {
                resetInput(0);
            }
            clearFlags();
            phase = actionCount;
            startTime = 0;
        }
    }

    private static void pollDelay() {
        // Fire zeroes the length, so the wait ends as soon as frameCounter3 moves past bestTime.
        if ((inputFlags2 & 0x4020) != 0) {
            startTime = 0;
            resetInput(2);
        }
        // Keys are swallowed every frame of the wait, so nothing else reacts to them.
        consumeKeys(0);
        if (frameCounter3 - bestTime > startTime) {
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

    private static boolean isHighLevel(int level) {
        if (level >= 9) {
            return true;
        }
        return false;
    }

    /**
     * Wraps from 10 back to getMinRow. At least one course must be unlocked, or the loop never
     * ends.
     */
    private static void selectNext() {
        int idx = currentCourse;
        do {
            idx = idx + 1;
            if (idx > 10) {
                idx = getMinRow();
            }
        } while (isCourseLocked(idx));
        setLevel2(idx);
        stepCarTowardTarget();
        updateHold();
    }

    /**
     * Wraps from getMinRow up to 10. At least one course must be unlocked, or the loop never ends.
     */
    private static void selectPrev() {
        int idx = currentCourse;
        do {
            idx = idx - 1;
            if (idx < getMinRow()) {
                idx = 10;
            }
        } while (isCourseLocked(idx));
        setLevel2(idx);
        stepCarTowardTarget();
        updateHold();
    }

}
