import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    public static final int[] cellKinds = {0, 1, 2};

    public static final int columnCount = cellKinds.length;

    /**
     * With three cell kinds, this gives FIRST_ROW_Y 3, MAX_SCALE 4 and maxIndex 3. Changing
     * cellKinds shifts all of them.
     */
    public static final int FIRST_ROW_Y = columnCount;

    public static final int MAX_SCALE = FIRST_ROW_Y + 1;

    public static final int maxIndex = MAX_SCALE - 1;

    /**
     * 27 / 3 = 9.
     */
    public static final int HALF_STEP = absolute(-27) / 3;

    public static final int cellCount = columnCount;

    public static final int[][] LEVEL_DATA = {{120, 62, 17}, {120, 270, 33}, {120, 64, 17}, {120, 66, 17},
            {120, 270, 33}, {120, 166, 17}, {120, 166, 17}, {120, 160, 17}};

    /**
     * 95 / (3 + 2) = 19.
     */
    public static final int cellSize = 95 / (columnCount + 2);

    public static int timeLimit = 1500;

    public static int frameCounter2 = 0;

    public static int counter = 0;

    public static boolean paused;

    public static int gameState2;

    public static int level;

    public static Sprite titleFont;

    public static Sprite backgroundSprite;

    public static Sprite font;

    public static Sprite fontSmall;

    public static Sprite menuSprite;

    public static Sprite bodyFont;

    public static int frameCounter3;

    public static int pendingAction = -1;

    public static int screenState = -1;

    public static boolean paused2 = false;

    public static Sprite[] sprites;

    public static int carX;

    public static int inputFlags;

    public static int inputFlags2;

    public static int cameraX3;

    public static int cameraY2;

    public static short[] shortTable;

    public static int currentMusicIndex = -1;

    public static boolean fireHeld2 = false;

    public static int lastKey = -2;

    public static String[] labelTexts;

    public static int flashIndex = 0;

    public static int bonus = 0;

    public static final int[] colorTable2 = {0, 0, 73728};

    public static Actor[] actors = new Actor[44];

    /**
     * Parallel to actors; both hold 44 entries.
     */
    public static int[] actorTimers = new int[44];

    public static int actorCount;

    public static boolean[] columnLocked = new boolean[4];

    public static int difficulty = 0;

    public static int modeIndex;

    public static int selectedLevel;

    public static int currentLevel;

    public static int levelIndex;

    public static int cursorPos;

    public static int[] cellScores = new int[10];

    public static int activeItem;

    public static int[] carPosition = new int[3];

    public static int[] position = new int[3];

    public static int scrollOffset = 0;

    public static byte attempts;

    public static int currentCourse;

    public static int actionTimer;

    public static boolean autoPilot = false;

    public static int mapWidth;

    public static int mapHeight;

    public static int[] pathX2;

    public static int[] targetPos;

    public static int cameraX;

    public static int cameraVelocity;

    public static boolean attacking;

    public static int[] bufferA = new int[40];

    public static int bestRecord;

    public static int[][] cellTable;

    public static int lastInput;

    public static Actor[] actorList;

    public static int[] hitTimers = new int[3];

    public static int depth;

    public static int lastIndex = -1;

    public static boolean hitFlash;

    public static int mapWidth2;

    public static int mapHeight2;

    public static byte[] cellMarkers = null;

    public static Sprite dialogFont = null;

    public static byte[] engineBytes = null;

    public static short[] cellIndex = null;

    public static byte[] cellBits;

    public static Sprite hudLayer = null;

    public static short[] cellIndex2 = null;

    public static byte[] columnState = null;

    public static short[] tileMask = null;

    public static int columnRuns;

    public static byte[] levelData4;

    public static int[] barWidths = {22, 20, 22, 22};

    public static int[] animFrames;

    public static int[] velocity = new int[3];

    public static int[] acceleration = new int[3];

    public static short[] itemIds = new short[10];

    public static int[] cameraHistory = new int[10];

    public static int[] hitBuffer = new int[2];

    public static int[] bounds = new int[2];

    public static byte[] depthCounts = new byte[2];

    public static byte phase2;

    public static String statusText;

    public static Sprite bannerSprites;

    public static Sprite alternateTiles;

    public static Sprite creditsLayer;

    public static short[] glyphWidths;

    public static short[] mapTilesA;

    public static int[] bufferS;

    public static int[] counterC;

    public static int[] angularVelocity;

    public static int bestDistance;

    public static byte cameraMode;

    public static int[][] pathPoints;

    public static int frameIndex;

    public static int arrowX;

    public static int arrowY;

    public static int resultCode;

    public static int bonusPoints2;

    public static int bannerY;

    public static int backdropFrame;

    public static int animTick;

    public static int lastWave;

    public static int brakeForce;

    public static int drawPhaseL;

    public static Actor cursor;

    public static int actionCount;

    public static byte[] bitmapBuffer;

    public static boolean loaded;

    public static int startTime;

    public static long bestTime;

    public static long savedTime;

    public static int bufferJ;

    public static boolean ended;

    public static int blinkTimer;

    public static int bufferP;

    public static int stepCounter;

    public static int angleFrom;

    public static Actor leftArrow;

    public static Actor fontSprite;

    public static int[] carPos;

    public static int[] camPos;

    public static boolean finished;

    public static Actor fadeEffect;

    public static boolean autoPilot2;

    public static boolean flagE;

    public static int candidateIndex;

    public static int countC;

    public static int[] clearBuffer;

    public static boolean gameStarted;

    public static Image background;

    public static int checkpointCount;

    public static int[][] levelRewards;

    public static int[] moveCounts;

    public static int countT;

    public static int cacheCount;

    public static int[] cacheEntries;

    public static int[] eventState;

    public static int dialogHeight;

    public static int dialogState3;

    public static boolean flagP;

    public static boolean bossActive;

    /**
     * The camera values and hitFlash used here are cleared at the end, so each one counts for a
     * single launch.
     */
    private static void updateMovement2() {
        // Outside the settled band of -4..4 the brake is dropped. In water, drawPhaseL also takes
        // 4 with the sign of the level.
        if (getSettledLevel() < -4 || getSettledLevel() > 4) {
            if (isWaterPos(carPosition))
                drawPhaseL = (0 + (((getSettledLevel() > 0) ? 1 : -1) * 4));
            brakeForce = 0;
        }
        if (isHighLevel(currentCourse))
            attacking = false;
        if (isUnitIdle(activeItem)) {
            int lastFlag2 = getFrameOffsetFor(currentCourse);
            int v12 = brakeForce * lastFlag2 / 100;
            int i = launchSpeed(v12);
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
                    int v15 = launchSpeed(v13);
                    int v100 = 4000 + 5829;
                    resultCode = simulateStep(levelBand(currentCourse),
                            currentCourse, v15, position, angleFrom - angle, true,
                            attacking, false, true, false, false, v100);
                    if (resultCode == 3) {
                        int lastBonus = brakeForce - (25 << 16);
                        if (lastBonus > 0) {
                            int v17 = getFrameOffsetFor(currentCourse);
                            int v102 = lastBonus * v17 / 100;
                            int v152 = launchSpeed(v102);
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
                        i = launchSpeed(t) + 40;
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
        cameraVelocity = 0;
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
        if (depth != 2 || actors[0].isFinished()) {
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
        idleTick();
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
            idleTick();
            if (getSettledLevel() < -4 || getSettledLevel() > 4)
                return;
        } else if (getSettledLevel() < -4 || getSettledLevel() > 4) {
            resetInput(5);
            setDrawColor(fontSmall, 7);
            String levelName = getString(152);
            layoutTextWrapped(levelName, 120, 148, 3, 7, 102, 20);
            setRunFrame();
            beginPhase(13);
            resultCode = -1;
            int tp = startTime - 2;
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
                fadeEffect.setAnimation(sprites[22], posTile);
                fadeEffect.setPosition(120, 267);
            }
            return;
        }
        if (!isRowFlagged())
            return;
        updateMovement2();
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

    private static void handleInput2() {
        if (ended)
            return;
        // arrowX walks along pathPoints by arrowY points per tick. arrowY is recomputed below for
        // the next tick.
        arrowX += arrowY;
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
                if (s >= arrowX - arrowY && s < arrowX + 1) {
                    if (cacheEntries[(i << 1) + 1] == 3) {
                        cameraVelocity = 0;
                        cameraX = 0;
                    }
                    break;
                }
                i++;
            }
            // Enabled events whose path index falls in the coming step window are marked and
            // placed at that path point.
            for (int i2 = 0; i2 < 32; i2++) {
                int p = eventState[eventSlot(i2, 0)];
                int en = eventState[eventSlot(i2, 1)];
                if (en == 1) {
                    if (p >= arrowX && p < arrowX + arrowY) {
                        eventState[eventSlot(i2, 2)] = 1;
                        eventState[eventSlot(i2, 4)] = pathPoints[p][0];
                        eventState[eventSlot(i2, 5)] = pathPoints[p][1];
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
                    cameraVelocity >>= 1;
                    cameraX >>= 1;
                    break;
                case 1:
                    break;
                case 2:
                    break;
                case 3:
                    cameraVelocity = 0;
                    cameraX = 0;
                    break;
            }
            int angle = cameraVelocity;
            rotateVector(bufferS, angle);
            rotateVector(angularVelocity, angle);
            copyVector(velocity, bufferS);
            normalizeVector(velocity);
            scaleVector(velocity, cameraX * 65536);
            addVectors(bufferS, velocity);
            int pf = levelBand(currentCourse);
            int v4 = 4000 + 5829;
            resultCode = simulateStepTo(pf, currentCourse, 0, position, carPos, true, false, false, true, true, true, v4);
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
                setDrawColor(menuSprite, 0);
                setOverlay(fontSmall, 0);
                layoutTextWrapped(msg, 120, 148, 3, 7, 105, 20);
                copyVector(position, pathPoints[0]);
                queueSound(6);
                break;
            case 2:
                actionTimer = 26;
                beginPhase(9);
                String msg2 = new StringBuffer().append(getString(158)).append("\n").append(getString(160)).toString();
                setDrawColor(menuSprite, 6);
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
                font.selectPalette(2);
                font.drawString(g, getString(178), 120, dialogHeight + 113 - 5, 33);
            }
        }
    }

    private static void updateHint() {
        if (!isRowFlagged() && depth != 1) {
            idleTick();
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
        for (int i = 0; i < clearBuffer.length; i++) {
            clearBuffer[i] = 0;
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
        rollItem();
        finish();
        clearFlags();
        startTime = 0;
        bestTime = 0L;
        ended = false;
        savedTime = 0L;
        bufferJ = 0;
        candidateIndex = -1;
        flagE = false;
        countC = 0;
        cameraX = 0;
        cameraVelocity = 0;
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
            showScreen(4);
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
        // The nibble is chosen by the parity of the byte position fStart + tileOfs: an odd
        // position takes the low four bits, an even one the high four.
        if ((fStart + tileOfs) % 2 == 1) {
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
}
