import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    public static final int[] cellKinds = { 0, 1, 2 };
    /**
     * columnCount is 3, so each per-column save block holds 3 ints (12 bytes).
     */
    public static final int columnCount = cellKinds.length;
    public static final int FIRST_ROW_Y = columnCount;
    public static final int maxIndex = MAX_SCALE - 1;
    public static final int HALF_STEP = absolute(-27) / 3;
    /**
     * 95 / (3 + 2) = 19.
     */
    public static final int cellSize = 95 / (columnCount + 2);
    public static int frameCounter2 = 0;
    public static int counter = 0;
    public static Sprite bodyFont;
    public static Sprite accentFont;
    public static int screenState = -1;
    public static long frameTime;
    public static Sprite[] sprites;
    public static int inputFlags;
    private static int fadeTimer;
    public static short[] shortTable;
    public static int difficulty = 0;
    public static int modeIndex;
    public static int selectedLevel;
    public static byte attempts;
    public static int[] pathX2;
    public static int[] targetPos;
    public static int depth;
    public static final int fixedOne = divFixed(10 << 16, 1 << 16);
    public static int gameState;
    public static byte[][] levelData3 = new byte[7][];
    public static int[] bufferS;
    public static byte[] bitmapBuffer;
    public static long bestTime;
    public static int baseY;
    public static int baseHeight;
    public static int branchCount;
    public static int centerX;
    public static int glyphCount;
    public static int pageY;
    public static int buttonGap;
    public static int introMode;
    public static int columnX;
    public static int listY;
    public static int gravity;
    public static int gridX;
    public static int gridY;
    public static int cornerX;
    public static int cornerY;
    public static int cycleIndex;
    public static int checkpointCount;
    public static int candX;
    public static int candY;
    public static int bannerY2;
    public static int arrowX2;
    public static int arrowY2;
    public static int currentSet;
    public static int hintY;
    public static int cursorGroup;
    public static int bestDist;
    public static boolean hasSave;
    public static int difficulty4;
    public static int currentScreen;
    public static int[] keyState;
    public static boolean dialogShown;
    public static int itemCount;
    public static int firstIndex;
    public static int focusIndex;
    public static int[] cellIndices;
    public static int columnBits;
    public static int[] bestScores2;
    public static int[] bestLevels;
    public static byte[][] boardRows;
    public static byte difficulty3;
    public static int[] bestTimes2;
    public static boolean bonusUnlocked;
    public static short coins;
    public static byte defaultEdgeFlag;
    public static int bonus2;
    public static int[][] bestScores3;
    public static int[] buildingLevels;
    public static int animCounter;
    public static int lastAnimIndex;
    public static final int[] colorPalette;
    /**
     * The 256 ints form one 16x16 ARGB tile drawn by tileBackground.
     */
    private static int[] patternCache;
    public static final int bestScoreOffset;
    public static final int bestLevelOffset;
    public static final int boardOffset;
    public static final int cellOffset;
    public static final int offsetStrings;
    public static final int hasSavedOffset;
    public static final int offsetFont;
    public static final int offsetTotal;
    /**
     * Non-null only inside persistState; every call drops it at the end.
     */
    public static byte[] saveBuffer;
    public static boolean hasCursor;
    public static boolean isFlagA;
    public static boolean dragActive;
    public static boolean isFlagC;
    public static boolean focusOnSub;
    public static int cursorScreenX;
    public static int cursorScreenY;
    public static int listItemWidth;
    public static int overlayX;
    public static int overlayY;
    public static boolean isSessionOpen;
    public static boolean animating;
    public static int animStep;
    public static boolean isOnline;
    public static boolean buttonHeld;
    public static int activeRegion;
    public static boolean needsRedraw;
    public static int backButtonId;
    public static int hintTimer;
    public static int regionRowA;
    public static int noButtonId;
    public static int leftButtonId;
    public static int regionRight;
    public static int regionCenter;
    public static int dialogId;
    public static int dialogTextId;
    public static int listBaseId;
    public static int listStartId;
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
    public static int flagCenter;
    public static int iconId;
    public static int regionDragF;
    public static int homeButtonId;
    public static int flagStripA;
    public static int flagStripB;
    public static int flagStripC;
    public static int flagStripD;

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
        accentFont.setColorIndex(0);
        // Labels show index * 100, so index 3 gives 300. Once animCounter reaches 10, or for
        // lastAnimIndex, a marker is labelled above the line. Before that only index 0 gets a
        // label, and it goes below the line.
        if (animCounter >= 10 || index == lastAnimIndex) {
            accentFont.drawText(graphics, formatValueUnit(index * 100), x + 6 + 4 + 39 + 0, y - 2, 40);
        } else {
            if (index != 0) {
                return;
            }
            accentFont.drawText(graphics, formatValueUnit(index * 100), x + 6 + 4 + 39 + 0, y + 2, 24);
        }
    }

    private static void drawSelectedEntry(Graphics graphics, int index, int x, int y, int width, int height) {
        // level indexes cellKinds, so it must be 0..2; the type string ids are then 35..37.
        int level = modeIndex == 0 ? cellIndices[index] : selectedLevel;
        int slot = getSlotId(index);
        drawBorderBox(graphics, x, y, width, height);
        int midX = x + (width / 2);
        bodyFont.setColorIndex(index == focusIndex ? 1 : 2);
        y += 4;
        bodyFont.drawText(graphics, getString(35 + cellKinds[level]), midX, y, 17);
        y += 15;
        bodyFont.drawText(graphics, getString(39 + slot), midX, y, 17);
        bodyFont.setColorIndex(index == focusIndex ? 0 : 2);
        // Screen 15 inserts a distance line; other screens skip 20 px instead.
        if (screenState == 15) {
            y += bodyFont.getLineHeight(0) + 8;
            bodyFont.drawText(graphics, formatValueUnit(halfDistance(targetPos, pathX2)), midX, y, 17);
            y += 15;
        } else {
            y += 20;
        }
        bodyFont.drawText(graphics, new StringBuffer().append(getString(162)).append(" ").append(getCellByte(level,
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
                graphics.drawRGB(patternCache, 0, 16, width2, height2, 16, 16, true);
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
            } else if (difficulty4 == 4) {
                addButton(0, 125, 240, 20, dialogId);
                x = 0;
                y = 153;
            } else {
                addButton(0, 134, 240, 20, dialogId);
                x = 0;
                y = 162;
            }
            addButton(x, y, 240, 20, dialogTextId);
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
            addButton(73 - (listItemWidth / 2), 142 + ((25 + gap) * i), listItemWidth, 25, firstIndex + listBaseId +
                    i);
        }
        addButton(43, cursorScreenX - 25, 60, 30, regionRowA);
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
                // The first item's id is listStartId - 1.
                addButton(x, y, 240, 20, listStartId + i - 1);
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
            addButton(0, 60, 240, 100, regionRowA);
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
        addButton(93, 80, 54, 25, regionRowA);
        addButton(93, 240, 54, 25, noButtonId);
        for (int i = 0; i < 5; i++) {
            addButton(0, 107 + (28 * i), 240, 20, firstIndex + gridId1 + i);
        }
        addButton(163, 275, 77, 22, hintTimer);
    }

    private void drawGameHud() {
        clearButtons();
        addButton(2, 4, 28, 31, backButtonId);
        addButton(0, 252, 35, 45, homeButtonId);
        addButton(200, 257, 40, 40, flagCenter);
        if (hasCursor) {
            // Icon rectangle: its right edge is at branchCount, and it is baseHeight tall, centred
            // on y 147 (85 + 62).
            addButton(branchCount - baseY, 85 - (baseHeight / 2) + 62, baseY, baseHeight, iconId);
        }
        addButton(centerX - 42, 39, 85, 40, regionCenter);
        // The right column (x 120-240, y 81-252) is split into three regionRight strips around the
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
            addButton(0, 252, 35, 45, homeButtonId);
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
            addButton(160, 192, 40, 35, regionRowA);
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
        if (activeRegion == hintTimer) {
            inputFlags = 0;
            fadeTimer |= 32768;
        } else {
            inputFlags = 0;
            // 16416 = 16384 | 32.
            fadeTimer |= 16416;
        }
    }

    private static void updateMirrorFlag() {
        isFlagC = activeRegion == hintTimer;
    }

    /**
     * A region not listed here leaves inputFlags and fadeTimer unchanged.
     */
    private static void updateFlagsByChoice() {
        if (activeRegion == backButtonId) {
            inputFlags = 0;
            fadeTimer |= 65536;
        } else if (activeRegion == hintTimer) {
            inputFlags = 0;
            fadeTimer |= 32768;
            isFlagC = false;
        } else if (activeRegion == regionRowA) {
            inputFlags = 0;
            // 1028 = 1024 | 4; the 2304 below is 2048 | 256.
            fadeTimer |= 1028;
        } else if (activeRegion == noButtonId) {
            inputFlags = 0;
            fadeTimer |= 2304;
        }
    }
}
