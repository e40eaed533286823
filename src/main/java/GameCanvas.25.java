import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static final int[] cellKinds = {
            0, 1, 2
    };
    /**
     * columnCount and cellCount are 3, FIRST_ROW_Y is 3, MAX_SCALE is 4 and maxIndex is 3, all
     * derived from the length of cellKinds.
     */
    public static final int columnCount = cellKinds.length;
    public static final int FIRST_ROW_Y = columnCount + 0;
    public static final int MAX_SCALE = FIRST_ROW_Y + 1;
    public static final int maxIndex = MAX_SCALE - 1;
    public static final int HALF_STEP = absolute(-27) / 3;
    public static final int cellCount = columnCount;
    // Text position and anchor for each tutorial page
    public static final int[][] LEVEL_DATA = {
            {120, 62, 17}, {120, 270, 33}, {120, 64, 17}, {120, 66, 17}, {120, 270, 33}, {120, 166, 17},
            {120, 166, 17}, {120, 160, 17}};
    /**
     * 95 / (3 + 2) = 19. In drawScoreTable this puts the header rule at 111 + 14 = 125 and the
     * first row at 111 + 27 = 138.
     */
    public static final int cellSize = 95 / (cellCount + 2);
    public static boolean paused;
    public static int gameState;
    public static Sprite titleFont;
    public static Sprite courseIcons;
    public static Sprite courseSprite;
    public static Sprite font2;
    public static Sprite fontSmall;
    public static boolean paused2 = false;
    public static long frameTime;
    public static long elapsedTime;
    public static Sprite[] sprites;
    public static int carX;
    public static int offsetX;
    public static byte[] resourceData;
    public static short[] stringOffsets;
    public static short[] stringLengths;
    /**
     * actors and actorTimers share a length of 44.
     */
    public static Actor[] actors = new Actor[44];
    public static int[] actorTimers = new int[44];
    public static int difficulty = 0;
    public static int selectedLevel;
    public static int currentLevel;
    public static int levelIndex;
    public static int stageIndex;
    public static byte[][] items = new byte[10][18];
    public static int[] cellScores = new int[10];
    public static int activeItem;
    public static int currentCourse;
    public static boolean autoPilot = false;
    public static int mapWidth;
    public static int mapHeight;
    public static int[] targetPos;
    public static int[] startPos;
    public static int reachableTime;
    public static int cameraX;
    public static int roundScore;
    public static int doorCount;
    public static int bestRecord;
    public static int depth;
    public static int gameMode = -1;
    public static int[] barWidths = {22, 20, 22, 22};
    public static short[] itemIds = new short[10];
    public static int[][] frameIndexes = new int[2][];
    public static int cursorY;
    public static byte[] encodedData;
    public static int[] bonusCounters;
    public static int[] scoreBuffer;
    public static boolean soundOn;
    public static int resultType;
    public static int resultValue;
    public static int menuCursor;
    public static int bounceOffset;
    public static int lastWave;
    public static int brakeForce;
    public static boolean canSwipe;
    public static int difficulty2;
    public static int returnState;
    public static long startTime;
    public static long bestTime;
    public static int trackOffset;
    public static int trackHeight;
    public static Sprite overlayLayer;
    public static int scaleBase;
    public static int stateDepth;
    public static Actor cursorActor;
    public static Actor idleActor;
    public static int menuX;
    public static int menuY;
    public static int menuWidth;
    public static int menuHeight;
    public static int scrollOffset;
    public static int scrollLimit;
    public static int selection;
    public static int selectionCount;
    public static int blinkTimer;
    public static int dirtyMask;
    public static Sprite arrowSprites;
    public static String titleText;
    public static int focusIndex;
    public static final int[][][] levelData;
    public static int[] savedState;
    public static int roundDelay;
    public static boolean bonusUnlocked;
    public static int bonus2;
    public static int[][] bestScores3;
    public static int[] buildingLevels;
    public static int menuTab;
    public static int overlayX;
    public static int overlayY;
    public static int playerX;
    public static int playerY;
    public static Sprite mainSprites;
    public static Actor playerActor;
    public static int markerX;
    public static int markerY;
    public static int markerStep;
    public static int markerCount;
    public static int markerStartX;
    public static boolean exitRequested;

    private static void drawRoundHistory(Graphics g) {
        fontSmall.setPalette(0);
        fontSmall.drawString(g, titleText, 120, 13, 3);
        int columnCount = getMaxSlots();
        // The columns span x = 78 to 195 (78 + 117). For example, 3 slots are 39 wide each. A slot
        // count of 0 would throw here.
        int colWidth = 117 / columnCount;

        drawBorderBox(g, 1, 113, 238, 90);
        int y = 125;
        font2.setPalette(1);
        font2.drawString(g, getString(99), 7, y, 20);
        for (int col = 0; col < columnCount; col++) {
            font2.drawString(g, "" + (col + 1), 78 + colWidth * col + colWidth / 2, y, 17);
        }
        font2.drawString(g, getString(102), 217, y, 17);
        g.fillRect(1, 142, 238, 1);

        y += 32;
        font2.setPalette(0);
        for (int row = 0; row < 2; row++) {
            // With only two rows, both rows are tinted. Row 0 uses one pattern and row 1 the
            // other.
            if (row % 2 == 1 || row == 0) {
                fillPatternCache(row == 0 ? -922812416 : -939491584);
                tileBackground(g, 2, y - 7, 236, 22);
            }
            font2.drawString(g, getItemName(row), 7, y, 20);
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
                        if (items[row][col] > items[row2][col]) {
                            succStr = "X";
                            succCount--;
                            break;
                        }
                    }
                    font2.drawString(g, succStr, 78 + colWidth * col + colWidth / 2, y, 17);
                }
            }
            font2.drawString(g, "" + succCount, 217, y, 17);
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
        font2.setPalette(1);
        font2.drawString(g, getString(99), 7, 138, 20);
        for (int i = 0; i < 3; i++) {
            font2.drawString(g, "" + (i + 1), 103 + 30 * i + 15, 138, 17);
        }
        font2.drawString(g, getString(102), 216, 138, 17);
        g.fillRect(1, 154, 238, 1);
        font2.setPalette(0);
        font2.drawString(g, getItemName(0), 7, 168, 20);
        for (int i = 0; i < 3; i++) {
            if (i <= focusIndex) {
                font2.drawString(g, getItemStat(0, i), 103 + 30 * i + 15, 168, 17);
            }
        }
        font2.drawString(g, getItemLabel(0), 216, 168, 17);
    }

    /**
     * Writes slots 0 to 8, so savedState needs at least 9 entries. restoreSettings reads the same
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
     * Must run only after saveSettings has filled savedState, because every field here is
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
        font2.setPalette(0);
        font2.drawString(g, "" + (roundDelay + 1) + " / " + 12, 120, 40, 3);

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
        short[] charImage = font2.wrapText(text, 234);
        font2.setPalette(0);
        font2.drawText(g, text, charImage, txtX, txtY + 3, 0, -1, txtAln);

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
                int initMode = levelData[selectedLevel][stageIndex][6];
                int priceMode = levelData[selectedLevel][stageIndex][7];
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
        switch (items[0][focusIndex]) {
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
        if (resultType != 2 && resultType != 1 && getSlope() >= -4 && getSlope() <= 4) {
            int bonus = 0;
            String message = null;
            // Mode 4 tracks counter 4 (type-3 results only, bonus 3000). Every other mode tracks
            // counter 3 (bonus 2000).
            if (gameMode == 4) {
                if (resultType == 3 && resultValue > buildingLevels[4]) {
                    buildingLevels[4] = resultValue;
                    bonus = 3000;
                    message = getString(149) + " " + colorTag(1) + formatValueUnit(resultValue) + colorTag(0);
                }
            } else if (resultValue > buildingLevels[3]) {
                buildingLevels[3] = resultValue;
                bonus = 2000;
                message = getString(148) + " " + colorTag(1) + formatValueUnit(resultValue) + colorTag(0);
            }
            if (bonus > 0) {
                addBonus(bonus);
                String title = getString(147);
                String text = message + "\n\n + " + formatLabelValue(bonus);
                showMessage(text, title, -1, 148, 5, true, 60);
                // The timer returns to returnState once the 60-tick message ends, while the game
                // stays paused.
                startTimer(60, returnState);
                playSound(5);
                setPaused(true);
            }
        }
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
        font2.setPalette(0);
        font2.drawString(g, "" + (menuTab + 1) + " / " + 2, 120, 40, 3);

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
        font2.setPalette(1);
        font2.drawString(g, getString(16), 50, y, 17);
        font2.drawString(g, getString(299), 119, y, 17);
        font2.drawString(g, getString(300), 165, y, 17);
        font2.drawString(g, getString(102), 211, y, 17);
        g.fillRect(5, y + cellSize - 5, 230, 1);

        y += cellSize + 8;
        for (int i = 0; i < columnCount; i++) {
            font2.setPalette(0);
            font2.drawString(g, getString(35 + cellKinds[i]), 50, y, 17);
            // bestScores3 needs at least columnCount rows of three entries each.
            if (bestScores3[i][0] != Integer.MAX_VALUE) {
                font2.drawString(g, formatSigned(bestScores3[i][0]), 119, y, 17);
            }
            if (bestScores3[i][1] != Integer.MAX_VALUE) {
                font2.drawString(g, formatSigned(bestScores3[i][1]), 165, y, 17);
            }
            if (bestScores3[i][2] != Integer.MAX_VALUE) {
                font2.drawString(g, formatSigned(bestScores3[i][2]), 211, y, 17);
            }
            y += 18;
        }
    }

    private static void drawStatsTable(Graphics g) {
        drawBorderBox(g, 5, 83, 230, 180);
        font2.setPalette(0);
        font2.drawString(g, getString(291), 14, 95, 6);
        font2.drawString(g, "" + buildingLevels[0], 224, 95, 10);
        g.fillRect(5, 106, 230, 1);

        font2.drawString(g, getString(292), 14, 117, 6);
        font2.drawString(g, "" + buildingLevels[1], 224, 117, 10);
        g.fillRect(5, 128, 230, 1);

        font2.drawString(g, getString(293), 14, 139, 6);
        font2.drawString(g, "" + buildingLevels[2], 224, 139, 10);
        g.fillRect(5, 150, 230, 1);

        font2.drawString(g, getString(294), 14, 161, 6);
        font2.drawString(g, formatValueUnit(buildingLevels[3]), 224, 161, 10);
        g.fillRect(5, 172, 230, 1);

        font2.drawString(g, getString(295), 14, 183, 6);
        font2.drawString(g, formatValueUnit(buildingLevels[4]), 224, 183, 10);
        g.fillRect(5, 194, 230, 1);

        font2.drawString(g, getString(296), 14, 205, 6);
        font2.drawString(g, "" + buildingLevels[5], 224, 205, 10);
        g.fillRect(5, 216, 230, 1);

        font2.setPalette(7);
        font2.drawString(g, getString(297), 14, 227, 6);
        font2.drawString(g, formatLabelValue(buildingLevels[6]), 224, 227, 10);
        g.fillRect(5, 238, 230, 1);

        font2.setPalette(0);
        font2.drawString(g, getString(302), 14, 249, 6);
        font2.drawString(g, "" + getScoreBonus(), 224, 249, 10);
    }

    private static void drawImageRegion(Graphics g, Image img, int x_src, int y_src, int width, int height, int transform, int x_dest, int y_dest, int anchor) {
        g.drawRegion(img, x_src, y_src, width, height, transform, x_dest, y_dest, anchor);
    }

    private static void initLevel2() {
        markerStartX = 22 + trackOffset;
        markerX = markerStartX;
        playerX = 167;
        overlayX = 22;
        overlayY = 190;
        playerY = 165;
        markerY = 190 + absolute(overlayLayer.getFrameOffset(0, 0)) - trackHeight / 2;
        // Half of the distance in whole units (positions are 16.16 fixed point)
        int distance = targetPos[1] - startPos[1] >> 16 >> 1;
        markerCount = distance / 100;
        if (distance % 100 > 50) {
            markerCount++;
        }
        // distance is 0 when the two positions are less than two whole units apart, and this
        // division then throws ArithmeticException.
        markerStep = scaleBase * 100 / distance;
        if (markerCount > 7) {
            markerCount = 7;
        }
        loadResources("/mnmp");
        mainSprites = new Sprite();
        mainSprites.load(getResource(0), 0);
        playerActor = new Actor(mainSprites, 0, 0, null);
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
            courseIcons = null;
            courseSprite = null;
        }
        // Input is reset again while the overlay, player or marker have not yet reached their rest
        // positions.
        if (overlayX > 22 || playerX < 167 || markerX > markerStartX) {
            resetInput(1);
        }
    }

    private static void drawLevelScreen(Graphics g) {
        clipTo(g, 0, 0, 240, 297);
        arrowSprites.drawFrame(g, 3, 120, 148, 0, 0, 0);
        overlayLayer.drawFrame(g, 0, overlayX, overlayY - trackHeight / 2, 0, 0, 0);
        playerActor.draw(g);
        courseIcons.drawFrame(g, 1 + cellKinds[selectedLevel], 20, 40, 0, 0, 0);
        // The bound is inclusive, so markerCount + 1 markers are drawn, at most 8.
        for (int key_differences = 0; key_differences <= markerCount; key_differences++) {
            drawRowMarker(g, key_differences, markerX, markerY - markerStep * key_differences);
        }
        // The entry box appears only once the overlay is at x = 22 or beyond.
        if (overlayX >= 22) {
            drawSelectedEntry(g, focusIndex, 121, 33, 108, 70);
        }
        // The hint blinks, showing for 7 of every 15 menu ticks.
        if (carX == 0 && getMenuState() % 15 < 7) {
            fontSmall.setPalette(0);
            String text = getString(82);
            // drawText below reads Sprite.lineBreaks rather than a returned array, so this wrap
            // must run just before it.
            fontSmall.wrapText(text, 230);
            fontSmall.drawText(g, text, Sprite.lineBreaks, 120, 292, 0, -1, 33);
        }
    }
}
