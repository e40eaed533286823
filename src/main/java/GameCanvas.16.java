import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * The cast through null compiles to a static access, so no NullPointerException occurs.
     */
    public static final int columnCount = ((GameCanvas) null).cellKinds.length;
    public static final int trackCells = ((GameCanvas) null).columnCount;
    public static final int FIRST_ROW_Y = ((GameCanvas) null).trackCells + 1;
    public static final int MAX_SCALE = ((GameCanvas) null).FIRST_ROW_Y - 1;
    /**
     * 27 / 3 = 9.
     */
    public static final int HALF_STEP = absolute(-27) / 3;
    public static final int cellCount = ((GameCanvas) null).columnCount;
    public static final int[][] LEVEL_DATA = new int[][] {
            {120, 62, 17}, {120, 270, 33}, {120, 64, 17}, {120, 66, 17}, {120, 270, 33}, {120, 166, 17}, {120, 166, 17},
            {120, 160, 17}
        };
    public static final int cellSize = 95 / (columnCount + 2);
    public static int timeLimit = 1500;
    public static int frameCounter2 = 0;
    public static boolean paused;
    public static int gameState2;
    public static Sprite font;
    public static Sprite fontSmall;
    public static int pendingAction = -1;
    public static int screenState = -1;
    public static int lastState;
    public static int coinValue;
    public static int frameCount;
    public static int stepIndex;
    public static long frameTime;
    public static Sprite[] sprites;
    public static int activeIndex2 = -1;
    public static int carX;
    public static int inputFlags;
    public static int cameraX3;
    public static int cameraY2;
    public static short[] shortTable;
    public static boolean fireHeld2 = false;
    public static int[] actorTimers = new int[44];
    public static int modeIndex;
    public static byte[][] answerGrid = new byte[10][18];
    public static int activeItem;
    public static int[] carPosition = new int[3];
    public static int[] position = new int[3];
    public static int scrollOffset = 0;
    public static int currentCourse;
    public static int mapWidth;
    public static int[] targetPos;
    public static int[][] cellTable;
    public static int fogOfWar;
    public static Actor[] actorList;
    public static int mapCols;
    public static int lastRow;
    public static int gameState;
    public static int[] velocity = new int[3];
    public static int[] angles = new int[3];
    public static int[] menuLabelIds = new int[10];
    public static byte[][] levelData3 = new byte[7][];
    public static String statusText;
    public static Sprite frameSprites;
    public static int pauseFlag;
    public static int[][] pathPoints;
    public static int frameIndex;
    public static int resultCode;
    public static int aimAngle;
    public static int drawPhaseL;
    public static int barLevel;
    public static int barRemainder;
    public static int auxTimer;
    public static int auxStep;
    public static int animTick2;
    public static boolean bonusReady;
    public static int difficulty2;
    public static int comboCount;
    public static int killCount;
    public static int costLimit;
    public static long bestTime;
    public static int branchCount;
    public static int dirtyFlags;
    public static int offsetX;
    public static int pointerRank;
    public static int dialogTicks;
    public static int angleFrom;
    public static int angleLast;
    public static int distanceValue;
    public static int[] camBase;
    public static int[] camRight;
    public static int[] carVecA;
    public static int[] carVecB;
    public static int[] tmpVecA;
    public static int[] tmpVecB;
    public static Sprite finalScreen;
    public static int[] carPos;
    public static Actor helpPanel;
    public static Actor bannerSprite;
    public static Actor fadeEffect;
    public static int cameraAngle2;
    public static boolean autoPilot2;
    public static boolean backgroundDrawn;
    public static int targetAngle2;
    public static boolean flagBlink;
    public static byte[] frameBytes;
    public static boolean isDirty;
    public static boolean flagE;
    public static int candidateIndex;
    public static boolean mapDirty;
    public static int bonusCount;
    public static int[] drawOrder;
    public static int countC;
    public static int centerX;
    public static Image background;
    public static Image backgroundImage;
    public static Graphics offscreenGraphics;
    public static Graphics backBuffer;
    public static boolean overlayHidden;

    private static void drawShadows() {
        clearEdges();
        // 491520 is 7.5 in 16.16 fixed point, so x * scale >> 16 maps map column 0..64 to 0..480
        // pixels. Subtracting from 480 mirrors it, so x = 64 lands at 0.
        int scale = 491520;
        // frameBytes holds 65 columns per row
        for (int x = 0; x <= 64; x++) {
            int rowStart = x;
            byte prev = frameBytes[rowStart];
            rowStart += 65;
            for (int y = 1; y < 165; y++) {
                byte curr;
                if ((curr = frameBytes[rowStart]) != 4 && curr != 5 && prev == 4) {
                    int scan = rowStart;
                    int rowEnd;
                    // The shadow height is the run of kind 4 above row y. rowEnd stays above 0 and
                    // above y - 15, so the height is at most 14.
                    for (rowEnd = y - 1; rowEnd > 0 && rowEnd > y - 15; rowEnd--) {
                        scan -= 65;
                        if (frameBytes[scan] != 4) {
                            break;
                        }
                    }
                    // 165 - (y + 1) flips the map row so that map row 0 lands at screen row 164.
                    addEdge(480 - (x * scale >> 16), 165 - 1 * (y + 1), (y - rowEnd) * 1);
                }
                prev = curr;
                rowStart += 65;
            }
        }
        sortEdges();
    }

    private static void drawRoadEdges() {
        int y = 165;
        int scale = 491520;

        for (int x = 0; x < 165; x++) {
            --y;
            byte kind = getMapByte(x, 0);
            byte prev = (byte) -1;
            int len = 1;
            int bx = 0;
            int col1 = -1;
            int col2 = -1;
            int drawn = 0;

            for (int i = 64; i > 0; i--) {
                if ((prev = getMapByte(x, i)) != kind) {
                    // flush run
                    int value = rankOf(kind);
                    // Run length goes from map cells to pixels (× 7.5) and is drawn in 30-pixel
                    // pieces rounded up. Five cells give 37 pixels and 2 pieces; the overhang is
                    // covered by the next run, which is drawn later at bx.
                    len = len * scale >> 16;
                    int bx2 = bx;
                    int chunks = (len + 29) / 30;

                    for (int k = 0; k < chunks; k++) {
                        drawStripe(y, value, bx2, 30);
                        bx2 += 30;
                    }

                    // draw boundary segment from previous run
                    if (col2 != -1) {
                        drawStripe(y, col1, drawn, 8);
                        drawStripe(y, col2, drawn, 8);
                    }

                    // Boundary frames are 2 * rank + 7 for the left kind and 2 * rank + 6 for the
                    // right. They are drawn 8 wide at the start of the next run, on the next
                    // flush.
                    col1 = (rankOf(kind) << 1) + 7;
                    col2 = (rankOf(prev) << 1) + 6;

                    bx += len;
                    kind = prev;
                    drawn = bx;
                    len = 1;
                } else {
                    len++;
                }
            }

            {
                // final flush
                int value = rankOf(prev);
                len = len * scale >> 16;
                int bx2 = bx;
                int chunks = (len + 29) / 30;

                for (int k = 0; k < chunks; k++) {
                    drawStripe(y, value, bx2, 30);
                    bx2 += 30;
                }

                if (col2 != -1) {
                    drawStripe(y, col1, drawn, 8);
                    drawStripe(y, col2, drawn, 8);
                }
            }
        }
    }

    private static void drawStripe(int y, int value, int drawn, int w) {
		// The stripe texture repeats every 23 rows.
		int i = y % 23;
		Image ti = frameSprites.frames[0][value];
		// the buffer is 264 wide; the part past it goes to the upper rows
		if (drawn + w < 264) {
			offscreenGraphics.drawRegion(ti, 0, i, w, 1, 0, drawn, y + 165, 0);
		} else if (drawn >= 264) {
			offscreenGraphics.drawRegion(ti, 0, i, w, 1, 0, drawn - 264, y, 0);
		} else {
			int w1 = 264 - drawn;
            // draw the first (w1) part at the bottom 'y + 165'
			offscreenGraphics.drawRegion(ti, 0, i, w1, 1, 0, drawn, y + 165, 0);
			// draw the remaining 'w - w1' part at the top rows 'y'
			offscreenGraphics.drawRegion(ti, w1, i, w - w1, 1, 0, 0, y, 0);
		}
	}

    private static int computeRowScale(int rowNr) {
        int offset;
        int start;
        int decay;

        // rows below 144 grow slowly, the rest steeply
        if (rowNr < 144) {
            offset = 0;
            start = rowNr;
            decay = 31857;
        } else {
            offset = 4587520;
            start = rowNr - 144;
            decay = 717775;
        }

        offset += start * decay;

        // Clamp to non-negative
        if (offset < 0) {
            offset = 0;
        }

        return offset;
    }

    private static void renderTrackFrame() {
        clipTo(offscreenGraphics, 0, 0, 264, 330);
        // isDirty selects angleLast, and is cleared once this frame is rendered.
        int a = isDirty ? angleLast : angleFrom;

        // The values are shifted by 4 so a 4096 = 1.0 trig value becomes 65536 = 1.0 in 16.16. The
        // >> 12 after multiplying by cosFixed elsewhere treats 4096 as 1.0.
        camRight[0] = cosFixed(a) << 4;
        camRight[1] = -sinFixed(a) << 4;
        camRight[2] = 0;

        // The view edges are camRight turned either way by 750 angle units (of a 4096-unit circle,
        // per the & 0xfff wrap elsewhere).
        long have = sinFixed(750);
        long want = cosFixed(750);

        copyVector(carVecA, camRight);
        rotate2D(carVecA, (int) want, (int) -have);
        copyVector(carVecB, camRight);
        rotate2D(carVecB, (int) want, (int) have);
        copyVector(velocity, camRight);
        // -1638400 is -25.0 in 16.16, so camBase sits 25 units back along camRight from the car.
        scaleVector(velocity, -1638400);
        setVector(camBase, carPosition[0] + velocity[0], carPosition[1] + velocity[1], 0);

        int rowNr;
        for (int x = 0; x < 165; x++) {
            rowNr = computeRowScale(x);
            copyVector(tmpVecA, carVecA);
            scaleVector(tmpVecA, rowNr);
            int acc = 0;
            // Per column the angle advances by 1536000 >> 16 ≈ 23.4 units, and 64 steps give 64 *
            // 1536000 >> 16 = 1500. That is twice 750, so the columns sweep the whole fan between
            // the two edge vectors.
            int off = 1536000;

            for (int y = 64; y >= 0; acc += off, y--) {
                long mx = (long) tmpVecA[0] << 1;
                long my = (long) tmpVecA[1] << 1;
                long cos = cosFixed(acc >> 16);
                long sin = sinFixed(acc >> 16);
                int tmpKind = getClampedIndex(camBase[0] + (int) (mx * cos - my * sin >> 12) >> 16,
                                              camBase[1] + (int) (my * cos + mx * sin >> 12) >> 16);
                setMapByte(x, y, tmpKind);
            }
        }

        drawShadows();
        projectObjects();
        drawRoadEdges();

        drawHorizontalGradient(offscreenGraphics, 0, 0, 216, 65, 0, -2130706433);
        drawHorizontalGradient(offscreenGraphics, 0, 165, 264, 65, 0, -2130706433);
        // Setting this caches the frame; paintGame2 re-renders only while it is false.
        autoPilot2 = true;
        isDirty = false;
    }

    private static void projectObjects() {
        collectVisibleObjects();
        sortVisibleByDepth();
        mapDirty = true;

        int acc = 0;
        int y = 165;
        for (int x = 0; x < 165; x++) {
            --y;
            copyVector(tmpVecA, carVecA);
            scaleVector(tmpVecA, acc);
            copyVector(tmpVecB, carVecB);
            scaleVector(tmpVecB, acc);
            // The tmp vectors above are scaled by the previous row's value and acc is updated only
            // afterwards. As a result row 0 uses 0, and its zero-length span is caught below.
            acc = computeRowScale(x);
            long dAll = distanceSquaredLong(tmpVecA, tmpVecB);
            if (dAll == 0L) {
                // A zero span would divide by zero at the screen-x step, so it is replaced with
                // 1.0.
                dAll = 1L << 16;
            }

            // The integer part of the squared row scale is compared with the squared distance
            // stored in column 5. An object is placed on the first row that reaches it, and column
            // 8 == 0 keeps it from being placed again.
            long l = (long) acc * (long) acc; long l2 = l >> 32;
            for (int i = 0; i < countC; i++) {
                int cell2 = drawOrder[i];
                if (cellTable[cell2][8] == 0 && cellTable[cell2][5] <= l2) {
                    long dx = cellTable[cell2][0] - camBase[0] - (tmpVecA[0] << 1);
                    long dy = cellTable[cell2][1] - camBase[1] - (tmpVecA[1] << 1);
                    long dot = dy * camRight[0] - dx * camRight[1] >> 1;

                    // The dot product is divided before multiplying by 480, which keeps the
                    // intermediate within long range at the cost of precision.
                    int scrX = absolute((int) (dot / dAll * 480L >> 16));
                    cellTable[cell2][6] = scrX;
                    cellTable[cell2][7] = y;

                    int col;
                    // Nearer rows (larger y) get larger frames. Rows from 90 down get -1 and rows
                    // under 4 get 0; drawing happens only for frames above 0, and a 0 leaves the
                    // object open for later rows.
                    if (y < 4) {
                        col = 0;
                    } else if (y < 8) {
                        col = 2;
                    } else if (y < 15) {
                        col = 4;
                    } else if (y < 25) {
                        col = 6;
                    } else if (y < 40) {
                        col = 8;
                    } else if (y < 60) {
                        col = 10;
                    } else if (y < 90) {
                        col = 12;
                    } else {
                        col = -1;
                    }

                    // Type 1 is always given a visible frame (12 if it is too near), and
                    // pointerRank follows it.
                    if (cellTable[cell2][3] == 1) {
                        if (col < 0) {
                            col = 12;
                        }
                        pointerRank = col;
                    }

                    cellTable[cell2][8] = col;
                }
            }
        }
        autoPilot2 = true;
    }

    private static void drawHorizon(Graphics ob) {
        if (overlayHidden) {
            return;
        }

        int acc = cameraAngle2 << 16;
        int slope = -(acc / 135);

        int y = 0;
        while (y < 169 && y < 165) {
            int sc = 120 + high16(acc);
            int off = 4;
            if (y + 4 > 165) {
                off = 165 - y;
            }

            // The two regions undo the split made in drawStripe: the bottom half (264 wide) is
            // read from row y + 165 and the top half (216 wide) from row y. Both are shifted by
            // sc, so the horizon turns with cameraAngle2.
            drawImageRegion(ob, backgroundImage, sc, y + 165, 264 - sc, off, 0, 0, 132 + y, 0);

            drawImageRegion(ob, backgroundImage, 0, y, 216, off, 0, 264 - sc, 132 + y, 0);
            acc += slope * 4;
            y += 4;
        }
    }

    /** Marks the view for reprojection; when inactive, also clears the current candidate. */
    private static void setSelectionActive(boolean active) {
        mapDirty = true;

        if (active) {
            return;
        }

        flagE = false;
        candidateIndex = -1;
    }

    private static void maybeStartRace() {
        // mapDirty is cleared here, so the move is computed once per reprojection.
        if (gameState == 0 && isUnitIdle(activeItem) && mapDirty) {
            mapDirty = false;
            int movePoints =
                findSegmentIndexScaled(distanceValue);

              computeMoveCost(                levelBand(currentCourse),currentCourse,            	movePoints,position,
                carPos,  true,
                true,false,false,true,
                false,9829
            );
            findNextCheckpoint();
            return;
        }
    }

    private static void findNextCheckpoint() {
        int[] out = new int[10];
        candidateIndex = -1;
        flagE = false;
        // The first colliding path segment decides. A type 1 hit clears the candidate and still
        // ends the search.
        for (int i = 0; i < frameIndex - 1; i++) {
            int idx = i;
            copyVector(angles, pathPoints[idx + 1]);
            findCollision(out, pathPoints[idx], angles);
            if (out[0] != 1) {
                continue;
            }

            flagE = true;
            candidateIndex = out[1];
            if (cellTable[candidateIndex][3] == 1) {
                flagE = false;
                candidateIndex = -1;
            }
            break;
        }
    }

    private static void paintGame2(Graphics gof) {
        if (!autoPilot2) {
            renderTrackFrame();
        }

        if (!backgroundDrawn) {
           clipTo(offscreenGraphics, 0, 0, 240, 297);
            backgroundDrawn = true;
        }

        clipTo(gof, 0, 0, 240, 297);
        clipTo(gof, 0, 0, 240, 297);

        drawColumns(gof, 132);
        drawHorizon(gof);
        clearPointer(gof);
        drawObjects(gof);
        drawStatusHud(gof);

        if (isUnitIdle(activeItem)) {
            drawSpeedGauge(gof);
        }

        if (gameState == 0
            || gameState == 18
            || (gameState == 19 && resultCode != 3)
            || gameState == 13
            || gameState == 2) {

            finalScreen.begin();
            finalScreen.setAlpha(153);
            drawSprite(gof, 40, 122, 269);
            finalScreen.end();
            drawSprite(gof, 24, 120, 267);
        }

        // input is not handled in these states
        if (gameState == 2 || gameState == 11 || gameState == 18
            || gameState == 41 || gameState == 52 || gameState == 56) {

        } else {
            if (gameState == 19 || gameState == 54) {
                if (isRowFlagged()) {

                } else {
                    handleInput2();
                }
            } else {
                handleInput2();
            }
        }

            // Bit 0 of actorTimers[0] mirrors flagBlink every frame.
            if (flagBlink) {
                actorTimers[0] |= 1;
            } else {
                actorTimers[0] &= ~1;
            }

        drawMarkerSlot(gof, 120, 267);
        drawSlot(0, gof, 120, 267);

        if (fadeEffect != null) {
            fadeEffect.draw(gof);
        }

        if (!bannerSprite.isDone()) {
            // Alpha runs from 60% of 256 at the animation's midpoint down to 20% at either end.
            // total must be at least 2, or total / 2 is 0 and the division throws.
            int total = bannerSprite.animator.frameAt(bannerSprite.state);
            int delta = Math.abs(total / 2 - bannerSprite.center);
            int scale = 60 - delta * 40 / (total / 2);
            bannerSprite.animator.setAlpha(scale * 256 / 100);

            bannerSprite.draw(gof);
        }

        if (isUnitIdle(activeItem)) {
            if (flagBlink) {
                shadowGoalTile();
            }
            progressMovement();
            drawMarker(gof, branchCount, 85);
        }

        clipTo(gof, 0, 0, 240, 297);
        drawMenuPanel(gof);

        // This rounds aimAngle to one of 8 sectors of 45: 30 gives 525 / 450 = 1, and 360 gives 8,
        // which & 7 wraps to 0.
        drawItemHud(gof, (aimAngle * 10 + 225) / 450 & 7);

        if (gameState == 0 || gameState == 2) {
            drawHighlight(gof);
        }
        drawStatus(gof);
        drawBudgetBar(gof);

        if (statusText != null) {
            fontSmall.setTextStyle(1);
            fontSmall.drawString(gof,statusText,120,153,17);
        }

        	drawHud(gof);

        if (bonusReady) {
            if ((inputFlags & 0x1010) != 0) {
                sprites[31].drawFrame(gof,14,110,148,0,0,0);
            } else if ((inputFlags & 0x2040) != 0) {
                sprites[31].drawFrame(gof,13,130,148,0,0,0);
            }
        }
    }

    private static void drawStatusHud(Graphics g) {
        // The terrain panel slides left by 10 per frame while the pointer center is left of 89.
        // Otherwise it slides back by 10, snapping to 0 once within 10.
        bonusCount = 79 > centerX - 10
                ? bonusCount < -74 ? -74 : bonusCount - 10
                : bonusCount < -10 ? bonusCount + 10 : 0;

        int terrain = getTileIndex(carPosition);
        int terrain2 = -1;
        // Only terrains 0, 1, 3 and 6 have an icon; the others draw nothing. Names come from
        // string id 104 + terrain.
        switch (terrain) {
            case 0:
                terrain2 = 71;
                break;
            case 1:
                terrain2 = 70;
                break;
            case 3:
                terrain2 = 73;
                break;
            case 6:
                terrain2 = 72;
                break;

        }

        if (terrain2 >= 0) {
            sprites[19].drawFrame(g,terrain2,39 + bonusCount,65,0,0,0);
            String terrainName2 = getString(104 + terrain);
            drawWrappedText(g, font, terrainName2,39 + bonusCount, 57 ,17,12,0,12);
        }
    }

        private static void drawWrappedText(Graphics g, Sprite f, String txt, int x, int y,
			int anchor, int color, int bgColor, int rowOffset) {
		int startIndex = 0, endIndex, row = 0;
		// Each newline starts a row rowOffset lower. A trailing newline draws an empty last row,
		// and when color equals bgColor, bgColor is used as the plain text style.
		do {
			endIndex = txt.indexOf("\n", startIndex);
			if (endIndex != -1) {

				if (color != bgColor)
					drawOutlinedText(g, f, txt.substring(startIndex, endIndex), x, y + (row * rowOffset),
							anchor, color, bgColor);
				else {
					f.setTextStyle(bgColor);
					f.drawString(g, txt.substring(startIndex, endIndex), x, y + (row * rowOffset), anchor);
				}
				startIndex = endIndex + 1;
				row++;
			} else {

				if (color != bgColor)
					drawOutlinedText(g, f, txt.substring(startIndex, txt.length()), x, y + (row * rowOffset),
							anchor, color, bgColor);
				else {
					f.setTextStyle(bgColor);
					f.drawString(g, txt.substring(startIndex, txt.length()), x, y + (row * rowOffset), anchor);
				}
			}
		} while (endIndex != -1);
	}

    private static void sortVisibleByDepth() {
        // bubble sort by distance
        for (int j = countC - 1; j >= 0; j--) {
            for (int i = 1; i <= j; i++) {
                if (cellTable[drawOrder[i - 1]][5] > cellTable[drawOrder[i]][5]) {
                    int im = drawOrder[i - 1];
                    drawOrder[i - 1] = drawOrder[i];
                    drawOrder[i] = im;
                }
            }
        }
    }

    private static void drawSpeedGauge(Graphics gn) {
        int pos;
        if (offsetX >= 0 && offsetX < 240) {
            pos = offsetX;
        } else {
            int ang = targetAngle2;
            long cos = cosFixed(ang);
            long sin = sinFixed(ang);
            long dx = targetPos[0] - carPosition[0];
            long dy = -(targetPos[1] - carPosition[1]);
            // relative angle to the target, wrapped to -2048..2047
            int angle = atan2Vectors((int) (dx * cos + dy * sin >> 12), -(int) (dy * cos - dx * sin >> 12)) & 0xfff;
            if (angle > 2048) {
                angle -= 4096;
            }
            if (angle < -2048) {
                angle += 4096;
            }
            // 750 angle units span 480 pixels from the center at 120, so angle 750 gives -360,
            // which is then clamped to 20.
            pos = 120 - angle * 480 / 750;
        }

        int x = pos;
        if (pos > 220) {
			if (helpPanel.state != 5)
				helpPanel.setState(5);
			x = 220;
		} else if (x < 20) {
			if (helpPanel.state != 6)
				helpPanel.setState(6);
			x = 20;
		} else {
			if (helpPanel.state != 4)
				helpPanel.setState(4);
		}

        centerX = x;
        helpPanel.setPosition(centerX, 71);
        helpPanel.draw(gn);
        helpPanel.update(frameTime);
        String ds = formatValueUnit(halfDistance(carPosition, targetPos));
        drawOutlinedText(gn, font, ds, centerX, 48, 17, 0, 2);
    }

    private static void drawObjects(Graphics g) {
        drawVisibleSprites(g, 0);
    }

    private static void drawVisibleSprites(Graphics osgx, int cY) {
        int cellNumber;
        int cell;
        int xp;
        int yp;
        Sprite sprite;
        int acc = cameraAngle2 << 16;
        int slope = (cameraAngle2 << 16) / 135;

        offsetX = -1;
        dirtyFlags &= ~1;

        for (int x = countC - 1; x >= 0; x--) {
            cellNumber = drawOrder[x];

            // The sprite is shifted by the same per-row horizon offset that drawHorizon applies,
            // so it stays fixed to the ground.
            xp = cellTable[cellNumber][6]
                - (acc - slope * cellTable[cellNumber][7] >> 16)
                - 120;
            yp = cellTable[cellNumber][7] + 132 + cY;

            if ((cell = cellTable[cellNumber][8]) > 0) {
                switch (cellTable[cellNumber][3]) {

                    case 0:
                        sprite = getEnemySprite(cellNumber);
                        break;

                    case 1:
                        dirtyFlags |= 1;
                        offsetX = xp;
                        dialogTicks = yp;
                        // Type 1 frames sit 15 after the distance frame.
                        cell = cell - 0 + 15;
                        sprite = getLayer(1);
                        break;

                    case 5:
                        continue;

                    default:
                        if ((cellTable[cellNumber][4] & 2) != 0) {
                            sprite = getLayer(cellTable[cellNumber][3]);
                        } else {
                            continue;
                        }

                }

                if (sprite != null) {
                    sprite.drawFrame(osgx, cell, xp, yp, 0, 0, 0);
                }
            }
        }
    }

    private static void clearPointer(Graphics og) {
        resetPointer(0);
    }

    private static void resetPointer(int globalX) {
        offsetX = -1;
        dirtyFlags &= ~1;
    }

    private static void collectVisibleObjects() {
        countC = 0;
        long pN1x, pN1y, pN1h,
        pN2x, pN2y, pN2h,
        pN3x, pN3y, pN3h;

        long[] northwestX = new long[3];
        long[] northwestY = new long[3];
        long[] southeastX = new long[3];
        long[] southeastY = new long[3];
        copyToLong(northwestX, carVecA);
        copyToLong(northwestY, carVecB);
        scaleLongVector(northwestX, 0L);
        scaleLongVector(northwestY, 0L);
        addToLong(northwestX, camBase);
        addToLong(northwestY, camBase);
        copyToLong(southeastX, carVecA);
        copyToLong(southeastY, carVecB);
        scaleLongVector(southeastX, 19660800L);
        scaleLongVector(southeastY, 19660800L);
        addToLong(southeastX, camBase);
        addToLong(southeastY, camBase);


        pN1x = (southeastX[1] - northwestX[1]); pN1y = -southeastX[0] + northwestX[0];

        long n1Part1 = mulFixedLong(northwestX[0], -southeastX[1] + northwestX[1]); long n1Part2 =
                mulFixedLong(northwestX[1], southeastX[0] - northwestX[0]); pN1h = n1Part1 + n1Part2;

        pN2x = (southeastY[1] - northwestY[1]); pN2y = -southeastY[0] + northwestY[0];

        long n2Part1 = mulFixedLong(northwestY[0], -southeastY[1] + northwestY[1]); long n2Part2 =
                mulFixedLong(northwestY[1], southeastY[0] - northwestY[0]); pN2h = n2Part1 + n2Part2;

        pN3x = (northwestX[1] - northwestY[1]); pN3y = -northwestX[0] + northwestY[0];

        long n3Part1 = mulFixedLong(northwestY[0], -northwestX[1] + northwestY[1]); long n3Part2 =
                mulFixedLong(northwestY[1], northwestX[0] - northwestY[0]); pN3h = n3Part1 + n3Part2;

        // The y-range spans camBase and the points reached along the two edges and camRight. Only
        // cells indexed from findTrackIndex(minY) up to, but not including, findTrackIndex(maxY)
        // are tested.
        int polarWorld = mulFixed(131072, 19660800);
        int northY = camBase[1] + mulFixed(carVecA[1], polarWorld);
        int southY = camBase[1] + mulFixed(carVecB[1], polarWorld);
        int polarY = camBase[1] + mulFixed(camRight[1], polarWorld);
        int minY = northY;
        int maxY = northY;
        if (minY > southY) {
            minY = southY;
        }
        if (minY > polarY) {
            minY = polarY;
        }
        if (minY > camBase[1]) {
            minY = camBase[1];
        }
        if (maxY < southY) {
            maxY = southY;
        }
        if (maxY < polarY) {
            maxY = polarY;
        }
        if (maxY < camBase[1]) {
            maxY = camBase[1];
        }
        int first = findTrackIndex(minY);
        int last = findTrackIndex(maxY);
        long ellGet;
        for (int i = first; i < last; i++) {
            if (((cellTable[i][4]) & 2) != 0) {
                int px = cellTable[i][0]; int py = cellTable[i][1];
                // keep only cells inside the view triangle
                ellGet = (mulFixedLong(px, pN3x) + mulFixedLong(py, pN3y)) + pN3h;
                if (ellGet > 0L) {
                    continue;
                }
                // A cell is kept only if it lies on the inner side of both view edges, from
                // camBase out to 300 units (19660800 = 300.0) along carVecA and carVecB.
                ellGet = (mulFixedLong(px, pN1x) + mulFixedLong(py, pN1y)) + pN1h;
                if (ellGet > 0L) {
                    continue;
                }
                ellGet = (mulFixedLong(px, pN2x) + mulFixedLong(py, pN2y)) + pN2h;
                if (ellGet < 0L) {
                    continue;
                }
                // Coordinates are shifted by 17, so dist <= 360000 keeps cells within 600 (600² =
                // 360000) of camBase in those units.
                int dx = camBase[0] - px >> 17;
                int dy = camBase[1] - py >> 17;
                int dist = dx * dx + dy * dy;
                if (dist <= 360000) {
                    drawOrder[countC++] = i;
                    // Column 8 is cleared so projectObjects can place the cell this frame.
                    cellTable[i][8] = 0;
                    cellTable[i][5] = dist;
                }
            }
        }
        targetAngle2 = atan2Vectors((carPos[0] - camBase[0]), (carPos[1] - camBase[1]));
    }
}
