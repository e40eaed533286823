import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    public static final int columnCount = ((GameCanvas) null).columnData.length;
    /**
     * Reading a static field through a null-typed cast compiles to a plain static access, so no
     * NullPointerException is thrown.
     */
    public static final int COLUMNS = ((GameCanvas) null).columnCount;
    public static final int COLUMNS_PLUS_ONE = ((GameCanvas) null).COLUMNS + 1;
    public static final int COLUMNS_BASE = ((GameCanvas) null).COLUMNS_PLUS_ONE - 1;
    public static final int SCALED_OFFSET = scaleUnit(-27) / 3;
    public static final int COLUMNS_TOTAL = ((GameCanvas) null).columnCount;
    /**
     * Integer division: with 4 columns the gap is 95 / 6 = 15.
     */
    public static final int COLUMN_GAP = 95 / (((GameCanvas) null).columnCount + 2);

    public static boolean paused;
    public static int frameTick;
    public static int level;
    public static Sprite mainSprite;
    public static Sprite font;
    public static Sprite fontSmall;
    public static Sprite menuSprite;
    public static int screenState = -1;
    public static int lastState;
    public static boolean paused2 = false;
    public static long frameTime;
    public static int inputFlags;
    public static int inputFlags2;
    public static int cameraX3;
    public static int cameraY2;
    public static short _decTab_table[];
    public static int currentMusicIndex = -1;
    public static int flashIndex = 0;
    public static int levelSequence[];
    public static int selectedLevel;
    public static int levelIndex;
    public static int cursorPos;
    public static byte[][] answerGrid = new byte[10][18];
    public static int[] cellScores = new int[10];
    public static byte[] byteBuf = new byte[10];
    public static int mapWidth;
    public static int mapHeight;
    public static int depth;
    public static byte columnState[] = null;
    public static Sprite soundPlayer;
    public static int[] barWidths = { 22, 20, 22, 22 };
    public static Sprite boardScreen;
    public static int gameState;
    public static int menuLabelIds[] = new int[10];
    public static int cameraHistory[] = new int[10];
    public static int bitMasks[];
    public static int layoutY[];
    public static Sprite bannerSprites;
    public static short columnFlags[];
    public static int colorTable[];
    public static int bufferS[];
    public static int animTick;
    public static int lastWave;
    public static boolean bonusReady;
    public static long startTime;
    public static int actionCount;
    public static int branchLimit;
    public static int dirtyFlags;
    public static int exitPath[];
    public static int bossX;
    public static int bossY;
    public static int setWordIndex;
    public static int columnStride;
    public static int bufferP;
    public static int offsetX;
    public static int pointerRank;
    public static int dialogTicks;
    public static int dialogState;
    public static int dialogState2;
    public static int markerRadiusA;
    public static int markerRadiusB;
    public static int targetScreenX;
    public static int targetScreenY;
    public static int menuHeight;
    public static int animTimer;
    public static int dragAccum;
    public static int carPos[];
    public static Actor idleTimer;
    public static boolean autoPilot2;
    public static boolean backgroundDrawn;
    public static boolean isDirty;
    public static boolean mapReady;
    public static int cursorX;
    public static boolean gameStarted;
    public static Image backgroundImage;
    public static int savedMenuState;
    public static int hoveredItem;
    public static int animOffset;
    public static int dialogCenterY;
    public static int dialogHeight;
    public static int dialogState3;
    public static int dialogType;
    public static boolean autoClose;
    public static int dialogTimer;
    public static short shadowX[];
    public static short shadowY[];
    public static int dialogTextX;
    public static int previousDialogState;
    public static String playerName2;
    public static String menuTitle;
    public static int dialogSelection;
    public static Sprite resultScreen;
    public static int currentScreen;
    public static int dirtyMask;
    public static Sprite arrowSprites;
    public static Sprite winScreen;
    public static int groundY;
    public static int hintIndex;
    public static int[] keyState;
    public static boolean dialogShown;
    public static boolean isNameEntry;
    public static int listHeight;
    public static int listWidth;
    public static int listTop;
    public static int headerHeight;
    public static int previousMenuHeight;
    public static int previousMenuWidth;
    public static boolean isPopupShown;
    public static int flagWords[];
    public static String[] descriptions;
    public static byte cellStates[];
    public static int cellCountInUse;
    public static int columnBits;
    public static int[] bestScores2;
    public static final int[][][] levelData;
    public static int[] bestLevels;
    public static byte[][] boardRows;
    public static byte difficulty3;
    public static int[] bestTimes2;
    public static boolean forceRedraw;
    public static boolean bossActive;
    public static boolean bonusUnlocked;
    public static short coins;
    public static byte defaultEdgeFlag;
    public static int bonus2;
    public static String headline;
    public static boolean isFlagC;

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
                    .measureText(menuTitle, 210) : font.measureText(menuTitle,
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
        	shadowX = font.measureText(playerName2, 230);
            int scan = font.spacing;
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
            	dialogCenterY += maxOf(74, dialogHeight) >> 1;
            if ((paramC & 0x20000) != 0)
            	dialogCenterY -= maxOf(74, dialogHeight) >> 1;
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

        font.setMode(0);
        fontSmall.setMode(0);

        font.setMode(0);
        int midX = 120;
    	int y = dialogCenterY;
    	switch (dialogType) {
            case 0: {
                int savedSelection = dialogSelection;
                String label = getString(104 + getLowNibble(dialogSelection));
                menuSprite.setMode(1);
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
                font.drawText(g, playerName2, midX, dialogCenterY - dialogHeight / 2 + 4 + 2,
                        17);

                fontSmall.drawTextAligned(g, getString(147), midX, dialogCenterY - 2,
                        3);
    			font.drawText(g, menuTitle, midX,
    					dialogCenterY + dialogHeight / 2 - 4, 33);
    			break;
    		case 4:
    			setDrawColor(g, 0xF48100);
                g.fillRect(0, dialogCenterY - dialogHeight / 2 + 4, 240, 25);
                fontSmall.drawText(g, playerName2, midX, dialogCenterY - dialogHeight / 2
                        + 4 + 0, 17);

    			if (dialogSelection > 0) {
    				font.drawWidthText(g, menuTitle, shadowY, midX,
                            dialogCenterY + 2, 0, -1, 3);
                    font.drawText(g, formatLabelValue(dialogSelection), midX, dialogCenterY
                            + dialogHeight / 2 - 4, 33);

                } else {
                    font.drawWidthText(g, menuTitle, shadowY, midX,
                            dialogCenterY + dialogHeight / 2 - 4, 0, -1, 33);
    			}
    			break;
    		case 3:
    		case 5: {

                if (menuTitle != null) {
                    setDrawColor(g, 0xF48100);
                    g.fillRect(2, dialogCenterY - dialogHeight / 2 + 6, 240 - 2
                            * 2, 12);
                    font.drawText(g, menuTitle, midX, dialogCenterY - dialogHeight / 2
                            + 13 - 1, 3);
                    y += 8;
                }
                if (dialogType != 3) {
                    font.spacing = 5;
                    y += 4;
                }
                shadowX = font.measureText(playerName2, 230);
                font.drawWidthText(g, playerName2, shadowX, dialogTextX, y, 0,
                        -1, 3);
                // The font is shared, so spacing goes back to 4; leaving 5 would widen every later
                // text.
                font.spacing = 4;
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

        resultScreen.paintFrame(g, 1, x, y, 0, 0, 0);
        resultScreen.paintFrame(g, 2, x + w, y, 0, 0, 0);
        resultScreen.paintFrame(g, 4, x, y + h, 0, 0, 0);
        resultScreen.paintFrame(g, 3, x + w, y + h, 0, 0, 0);

        if (stringId != -1) {
            int titleY = y + 5;
            int centerX = x + (w >> 1);
            g.setColor(titleColor);
            // The title band's top two rows widen by one pixel per side per row before the
            // 19-pixel body, giving a stepped top. e shifts the title left.
            g.fillRect(x + 5, titleY - 2, w - 10, 1);
            g.fillRect(x + 5 - 1, titleY - 1, w - 10 + 2, 1);
            g.fillRect(x + 5 - 2, titleY, w - 10 + (2 << 1), 19);

            font.setMode(1);
            font.drawText(g, getString(stringId), centerX - e, y + 4 + 9, 3);
        }

        // type adds one extra frame at a corner; other values add none.
        if (type == 0) {
            resultScreen.paintFrame(g, 5, x, y + h, 0, 0, 0);
        } else if (type == 1) {
            resultScreen.paintFrame(g, 6, x + w, y + h, 0, 0, 0);
        } else if (type == 2) {
            resultScreen.paintFrame(g, 0, x + w - 20, y, 3, 0, 0);
        } else if (type == 3) {
            resultScreen.paintFrame(g, 0, x + w - 20, y + h, 1, 0, 0);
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

    private static void setHintPosition(int y, int type) {
        groundY = y;
        hintIndex = type;
    }

    private static void paintHint(Graphics g) {
        if ((dirtyMask & 4) != 0) {
            boolean staticScreen = currentScreen == 16;
            // Screen 16 skips the begin/end bracket around the arrow frames.
            if (!staticScreen) {
                arrowSprites.begin();
                arrowSprites.setTickRate(153);
            }

            // A negative hintIndex hides the hint, as does screen 6 or 7 while screenState is 11.
            if (hintIndex >= 0 && (screenState != 11
                    || currentScreen != 6 && currentScreen != 7)) {
                if (isFlagC) {
                    arrowSprites.paintFrame(g, 8, 200, 288, 0, 0, 0);
                } else {
                    arrowSprites.paintFrame(g, 0, 200, 288, 0, 0, 0);
                }
                font.setMode(0);
                font.drawText(g, getString(hintIndex), 200, 288, 3);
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

        resetRecords();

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
        winScreen.setTickRate(200);
        winScreen.paintFrame(g, 0, x, y, 0, 0, 0);
        winScreen.paintFrame(g, 0, x, y + h, 2, 0, 0);
        winScreen.paintFrame(g, 0, x + w, y, 1, 0, 0);
        winScreen.paintFrame(g, 0, x + w, y + h, 3, 0, 0);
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
            descriptions[y] = null;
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
		return (flagWords[flag] & 0x80000000) != 0;
    }
}
