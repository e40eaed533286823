import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static final int[] animFramePattern = {0, 1, 2};
    /**
     * Qualified references to actorTickSpeed compile even above its declaration. Unless
     * actorTickSpeed is a compile-time constant, it must be initialized first or these read 0.
     * fontScale always equals squareLetterScale, and fontFieldRef is 9.
     */
    public static final int squareLetterScale = GameCanvas.actorTickSpeed;
    public static final int bigFontScale = GameCanvas.squareLetterScale + 1;
    public static final int fontScale = GameCanvas.bigFontScale - 1;
    public static final int fontFieldRef = absolute(-27) / 3;
    public static final int fontCount = GameCanvas.actorTickSpeed;
    public static final int screenPartition = 95 / (GameCanvas.actorTickSpeed + 2);
    public static int UNITS_PRODUCED_BASE = 1500;
    public static int documentID = 0;
    public static int documentPosition = 0;
    public static int documentID2;
    public static int nDocuments;
    public static Sprite fontSmall;
    public static int animTimer;
    public static int itemID = -1;
    public static long frameTime;
    public static Sprite[] sprites;
    public static int costs2;
    public static int documentID3;
    public static int documentPosition3;
    public static boolean unitIdleFlag = false;
    public static String[] itemstring;
    public static Actor[] actors = new Actor[44];
    public static int[] actors_timer = new int[44];
    public static int selectedLevel;
    public static int activeItem;
    public static int[] carPosition = new int[3];
    public static int[] position = new int[3];
    public static int offsetX = 0;
    public static boolean autoPilot = false;
    public static int[] targetPos;
    public static int[][] units;
    public static int gameState2;
    public static int rows;
    public static byte[] depositGrades = null;
    public static byte[] adjacency;
    public static int gameState;
    public static int[] velocity = new int[3];
    public static int[] angles = new int[3];
    public static int[] tmpPoint = new int[3];
    public static int[] acceleration = new int[3];
    public static byte[][] layerBytes = new byte[7][];
    public static byte[][] layerBytes2 = new byte[7][];
    public static String terminalStatus;
    public static int bestCost;
    public static boolean slotFlag;
    public static int scrollOffset;
    public static int bestDistance;
    public static int heightIndex;
    public static int arrowX;
    public static int arrowY;
    public static int startMarker;
    public static int endMarker;
    public static int backdropIndex;
    public static int screenIndex;
    public static int countdown;
    public static int terrainOriginX;
    public static int terrainOriginY;
    public static int gridWidth;
    public static int gridHeight;
    public static boolean cameraDirty;
    public static short[] heightMap;
    public static int[] gridScreenX;
    public static int[] gridScreenY;
    public static int[] gridVisible;
    public static int[] gridHeights;
    public static int targetMarkerX;
    public static int pointerRank;
    public static int targetMarkerY;
    public static int dialogState;
    public static int dialogState2;
    public static int markerRadiusA;
    public static int markerRadiusB;
    public static int targetScreenX;
    public static int targetScreenY;
    public static int menuHeight;
    public static int positionScreenY;
    public static int[] enemyHp;
    public static int[] enemySpeed;
    public static int animPhase;
    public static int confirmButton;
    public static int angleFrom;
    public static int angularVelocity2;
    public static int dragAccum;
    public static int distanceValue;
    public static int[] enemyFlags;
    public static int activeCount;
    public static int endTick;
    public static int[] projectedX;
    public static int[] projectedY;
    public static int[] bulletX;
    public static int[] bulletY;
    public static int[] bulletSpeed;
    public static int[] bulletDamage;
    public static int bossX;
    public static int bounceOffset2;
    public static Sprite finalScreen;
    public static int[] carPos;
    public static Actor boardSprite;
    public static Actor cursorActor;
    public static boolean autoPilot2;
    public static boolean aborted;
    public static boolean gameStarted;
    public static Image backgroundImage;
    public static Graphics offscreenGraphics;
    public static int bufferPos;
    public static int bufferLimit;
    public static int bufferMark;
    public static int bufferFlags;
    public static boolean needsRedraw;

    // Bilinear interpolation of the height map; outside the grid the nearest cell is used as is.
    private static int terrainHeight(int x, int y) {
        int cellX = ((x >> 16) - terrainOriginX) / 8;
        int cellY = ((y >> 16) - terrainOriginY) / 8;
        boolean clamped = false;
        if (cellX < 0) {
            cellX = 0;
            clamped = true;
        }

        // The last column and row also count as clamped, because interpolation reads index + 1 and
        // index + gridWidth.
        if (cellX >= gridWidth - 1) {
            cellX = gridWidth - 1;
            clamped = true;
        }

        if (cellY < 0) {
            cellY = 0;
            clamped = true;
        }

        if (cellY >= gridHeight - 1) {
            cellY = gridHeight - 1;
            clamped = true;
        }

        int index = cellX + cellY * gridWidth;
        if (clamped) {
            return heightMap[index] << 11;
        }
        short h00 = heightMap[index];
        short h10 = heightMap[index + 1];
        short h01 = heightMap[index + gridWidth];
        short h11 = heightMap[index + gridWidth + 1];
        long dx = x - (cellX * 8 + terrainOriginX << 16);
        long dy = y - (cellY * 8 + terrainOriginY << 16);
        // dx and dy are 16.16 offsets inside the 8-unit cell, so 524288 (8 << 16) is the cell size
        // and 274877906944 is its square, 2^38. The sum is the blend scaled by 2^38. Dividing by
        // 64 and shifting by 21 removes 2^27, which leaves height << 11, the same scale as the
        // clamped branch. At dx = dy = 0 the result is exactly h00 << 11.
        return (int) ((dy * dx * (h00 - h10 - h01 + h11) + dy * 524288L * (h01 - h00)
                + dx * 524288L * (h10 - h00) + 274877906944L * h00) / 64L >> 21);
    }

    private static void buildTrack() {
        int sin = sinFixed(confirmButton);
        int cos = cosFixed(confirmButton);
        int groundZ = terrainHeight(carPosition[0], carPosition[1]);
        // projectedX lies 2000 units along the heading at ground height, and projectedY lies 24
        // units the other way and 15 units up. The sin and cos products are divided by 4096 (>>
        // 12); (2000 << 16) * 4096 is about 5.4e11, hence the long arithmetic.
        projectedX[0] = carPosition[0] + (int) ((long) (2000 << 16) * (long) cos >> 12);
        projectedX[1] = carPosition[1] - (int) ((long) (2000 << 16) * (long) sin >> 12);
        projectedX[2] = groundZ;
        projectedY[0] = carPosition[0] - (int) ((long) (24 << 16) * (long) cos >> 12);
        projectedY[1] = carPosition[1] + (int) ((long) (24 << 16) * (long) sin >> 12);
        projectedY[2] = groundZ + (15 << 16);
        lookAtMatrix(bulletX, projectedY, projectedX);
        int[] cameraAngles = angles;
        int[] tmpPt = tmpPoint;
        int[] vU = velocity;
        int[] vV = acceleration;
        // vU is the horizontal direction from projectedX toward projectedY. Zeroing z before
        // normalizing keeps the grid steps flat on the map.
        subtractVectors(vU, projectedY, projectedX);
        vU[2] = 0;
        normalizeVector(vU);
        copyVector(vV, vU);
        rotate2D(vV, cosFixed(1 << 8 + 2), sinFixed(1 << 8 + 2));

        for (int row = 0; row < 20; ++row) {
            for (int col = 0; col < 20; ++col) {
                int index = col + row * 20;
                // Columns sit from -9.5 to +9.5 steps of vV * 8 around the car, which puts the car
                // midway between columns 9 and 10. Row 1 passes through the car, and row 0 lies
                // one step toward projectedX.
                tmpPt[0] = carPosition[0] + ((col - 10) * vV[0] * 8 + (vV[0] * 8 >> 1) + (row - 1) * vU[0] * 8);
                tmpPt[1] = carPosition[1] + ((col - 10) * vV[1] * 8 + (vV[1] * 8 >> 1) + (row - 1) * vU[1] * 8);
                tmpPt[2] = terrainHeight(tmpPt[0], tmpPt[1]);
                // Shifting by 11 returns heights to the heightMap scale.
                gridHeights[index] = (short) (tmpPt[2] >> 11);
                // A point is visible only with positive map coordinates on tile id 2. The painters
                // skip any segment with an invisible end.
                gridVisible[index] = tmpPt[0] > 0 && tmpPt[1] > 0 && getTileId(tmpPt[0] >> 16, tmpPt[1] >> 16) == 2 ? 1 : 0;
                transformPoint(cameraAngles, tmpPt, bulletX);
                projectPoint(tmpPt, cameraAngles);
                gridScreenX[index] = tmpPt[0];
                gridScreenY[index] = tmpPt[1];
            }
        }

        updateHeights();
        targetPos[2] = terrainHeight(targetPos[0], targetPos[1]);
        tmpPt[0] = targetPos[0];
        tmpPt[1] = targetPos[1];
        tmpPt[2] = targetPos[2];
        transformPoint(cameraAngles, tmpPt, bulletX);
        projectPoint(tmpPt, cameraAngles);
        targetMarkerX = tmpPt[0];
        targetMarkerY = tmpPt[1];
        pointerRank = 0;
        // Outside the band from 175 to 297 the marker is set to -1, which the range check on
        // targetMarkerX in paintScene2 rejects.
        if (targetMarkerY < 175 || targetMarkerY > 297) {
            targetMarkerX = -1;
            targetMarkerY = -1;
        }

        position[2] = terrainHeight(position[0], position[1]);
        tmpPt[0] = position[0];
        tmpPt[1] = position[1];
        tmpPt[2] = position[2];
        transformPoint(cameraAngles, tmpPt, bulletX);
        projectPoint(tmpPt, cameraAngles);
        dialogState = tmpPt[0];
        dialogState2 = tmpPt[1];
        activeCount = endTick;

        for (int k = 0; k < activeCount; ++k) {
            int unit = enemyFlags[k];
            tmpPt[0] = units[unit][0];
            tmpPt[1] = units[unit][1];
            // Units are projected at a fixed height of 4 units (4 << 16), not at terrain height.
            tmpPt[2] = 262144;
            // halfDistance must run before transformPoint, because transformPoint and projectPoint
            // overwrite tmpPt with camera-space and then screen values.
            int dist = halfDistance(carPosition, tmpPt);
            transformPoint(cameraAngles, tmpPt, bulletX);
            projectPoint(tmpPt, cameraAngles);
            units[unit][6] = tmpPt[0];
            units[unit][7] = tmpPt[1];
            int size;
            if (units[unit][3] == 5) {
                // Type 5 units within 100 pixels of y = 262, where paintMarker draws, get size 3.
                size = absolute(262 - units[unit][7]) < 100 ? 3 : 1;
            } else if (units[unit][3] == 1) {
                // Type 1 sizes also go into pointerRank, so the last type 1 unit in enemyFlags
                // sets the pointer frame.
                pointerRank = size = dist < 2 ? 12 : (dist < 4 ? 10 : (dist < 8 ? 8 : (dist < 16 ? 6 : 4)));
            } else {
                size = dist < 2 ? 12 : (dist < 3 ? 10 : (dist < 4 ? 8 : (dist < 6 ? 6 : (dist < 10 ? 4 : (dist < 16 ? 2 : 0)))));
            }

            units[unit][8] = size;
        }

        // Sort the active units by screen y, back to front.
        boolean swapped;
        do {
            swapped = false;

            for (int k = 0; k < activeCount - 1; ++k) {
                int first = enemyFlags[k];
                int second = enemyFlags[k + 1];
                if (units[first][7] > units[second][7]) {
                    enemyFlags[k] = second;
                    enemyFlags[k + 1] = first;
                    swapped = true;
                }
            }
        } while (swapped);

        // Drop units that lie below the visible area.
        do {
            // This reads enemyFlags[activeCount - 1], so at least one active unit is needed on
            // entry. The list is sorted by screen y, so trimming from the end removes every unit
            // at or below y = 262 and keeps the rest.
            int last = enemyFlags[activeCount - 1];
            if (units[last][7] < 262) {
                return;
            }
            activeCount--;
        } while (activeCount != 0);
    }

    private static void buildSideCamera(int angle) {
        int sin = sinFixed(angle);
        int cos = cosFixed(angle);
        int groundZ = terrainHeight(position[0], position[1]);
        bulletY[0] = targetPos[0] + (int) ((long) (2000 << 16) * (long) cos >> 12);
        bulletY[1] = targetPos[1] - (int) ((long) (2000 << 16) * (long) sin >> 12);
        bulletY[2] = groundZ;
        // This uses the same layout as buildTrack but around targetPos, with the near point 20
        // units back and 20 units up. updateScreenPositions reads bulletDamage, so this must run
        // first.
        bulletSpeed[0] = targetPos[0] - (int) ((long) (20 << 16) * (long) cos >> 12);
        bulletSpeed[1] = targetPos[1] + (int) ((long) (20 << 16) * (long) sin >> 12);
        bulletSpeed[2] = groundZ + (20 << 16);
        lookAtMatrix(bulletDamage, bulletSpeed, bulletY);
    }

    private static void updateTrailPoints() {
        int[] cameraAngles = angles;
        int[] point = tmpPoint;
        int growth;
        // With growth capped at 3, the radii are at most 33 and 37.
        if ((growth = halfDistance(carPosition, position) / 5) > 3) {
            growth = 3;
        }

        markerRadiusA = 30 + growth;
        markerRadiusB = 34 + growth;
        position[2] = terrainHeight(position[0], position[1]);
        point[0] = position[0];
        point[1] = position[1];
        point[2] = position[2];
        transformPoint(cameraAngles, point, bulletX);
        projectPoint(point, cameraAngles);
        dialogState = point[0];
        dialogState2 = point[1];
        // In state 5 the trail arrays keep their previous values.
        if (gameState != 5) {
            int deltaX = carPosition[0] - carPos[0];
            int deltaY = carPosition[1] - carPos[1];
            int lastZ = 0;

            // Step 23 is 23/24 of the way from carPos to carPosition and step 0 is carPos itself,
            // so carPosition is never sampled. deltaX * step stays within int only while the delta
            // is below about 2^31 / 23, roughly 1425 units in 16.16.
            for (int step = 23; step >= 0; --step) {
                point[0] = carPos[0] + deltaX * step / 24;
                point[1] = carPos[1] + deltaY * step / 24;
                int z;
                // A zero height reuses the last non-zero height from samples nearer carPosition.
                // Before any non-zero sample the height stays 0.
                if ((z = terrainHeight(point[0], point[1])) != 0) {
                    lastZ = z;
                }

                point[2] = lastZ;
                transformPoint(cameraAngles, point, bulletX);
                projectPoint(point, cameraAngles);
                enemyHp[step] = point[0];
                enemySpeed[step] = point[1];
            }
        }
    }

    private static void updateCamera() {
        ++animPhase;
        aborted = false;
        if (inAngleRange(1 << 8 + 1)) {
            angularVelocity2 = 0;
        }

        if (cameraDirty) {
            // A dirty camera rederives its angle and distance from the current carPos, so the
            // orbit continues from where it stands.
            angleFrom = atan2Vectors(carPos[0] - position[0], carPos[1] - position[1]);
            angularVelocity2 = 0;
            distanceValue = distance(position, carPos);
            dragAccum = 0;
        }

        updateSteering();
        distanceValue += dragAccum;
        // The distance is held between 1 unit (1 << 16) and clampCost(getMinRow()) units.
        if (distanceValue < 1 << 16) {
            distanceValue = 1 << 16;
        }

        int maxDistance = clampCost(getMinRow()) << 16;
        if (distanceValue > maxDistance) {
            distanceValue = maxDistance;
        }

        boolean still = (angularVelocity2 == 0 && dragAccum == 0);
        if (dragAccum != 0) {
            selectNextRow(distanceValue >> 16);
        }

        // carPos is recomputed only while rotating or dragging; otherwise it keeps its current
        // value.
        if (!still) {
            int angle = angleFrom;
            // carPos is placed on a circle around position at angleFrom, with the y term
            // subtracted as in buildTrack. These products shift by 11, not 12, so at the same
            // sin/cos scale the offset is twice distanceValue.
            long shiftX = (long) cosFixed(angle) * (long) distanceValue >> 11;
            long shiftY = (long) sinFixed(angle) * (long) distanceValue >> 11;
            carPos[0] = position[0] + (int) shiftX;
            carPos[1] = position[1] - (int) shiftY;
            clampScroll();
        }

        cameraDirty = false;
    }

    private static void paintTerrainTiles(Graphics g) {
        clipTo(g, 0, 0, 240, 297);
        drawColumns(g, 175);
        paintBackdrop();
        if (gameState != 0) {
            return;
        }

        updateHeights();

        for (int row = 0; row < 20; ++row) {
            // This pass pairs each point with its right neighbour, so col stops at 18. The pass
            // below pairs each point with index + 20.
            for (int col = 0; col < 19; ++col) {
                int index = col + row * 20;
                int next = index + 1;
                int visibleA = gridVisible[index];
                int visibleB = gridVisible[next];
                if (visibleA != 0 && visibleB != 0) {
                    int x1 = gridScreenX[index];
                    int y1 = gridScreenY[index];
                    // A projected (0, 0) is treated as having no position, and its segments are
                    // skipped.
                    if (x1 != 0 || y1 != 0) {
                        int x2 = gridScreenX[next];
                        int y2 = gridScreenY[next];
                        if (x2 != 0 || y2 != 0) {
                            drawSegment(offscreenGraphics, x1, y1, x2, y2, visibleA, visibleB);
                        }
                    }
                }
            }
        }

        for (int col = 0; col < 20; ++col) {
            for (int row = 0; row < 19; ++row) {
                int index = col + row * 20;
                int next = index + 20;
                int visibleA = gridVisible[index];
                int visibleB = gridVisible[next];
                if (visibleA != 0 && visibleB != 0) {
                    int x1 = gridScreenX[index];
                    int y1 = gridScreenY[index];
                    if (x1 != 0 || y1 != 0) {
                        int x2 = gridScreenX[next];
                        int y2 = gridScreenY[next];
                        if (x2 != 0 || y2 != 0) {
                            drawSegment(offscreenGraphics, x1, y1, x2, y2, visibleA, visibleB);
                        }
                    }
                }
            }
        }
    }

    // Moving dots along the grid lines; their speed and direction follow the slope.
    private static void paintTerrainShimmer(Graphics g) {
        setDrawColor(g, blendColor2(-805306369, -816329437));

        for (int row = 0; row < 20; ++row) {
            for (int col = 0; col < 19; ++col) {
                int index = col + row * 20;
                int next = index + 1;
                if (gridVisible[index] != 0 && gridVisible[next] != 0) {
                    int slope;
                    int weightB;
                    int weightA;
                    if ((slope = gridHeights[next] - gridHeights[index]) < 0) {
                        // Int overflow keeps the low 16 bits exact, so the mask still cycles
                        // cleanly as animPhase grows. The two weights always sum to 65536, so the
                        // shift by 16 lands on the segment. A negative slope starts the dot at
                        // index and a positive one at next, so either way it runs toward the lower
                        // end. One height step moves it 200/65536 of the segment per frame, about
                        // 328 frames per pass. A flat segment holds the dot at next.
                        weightB = -slope * 200 * animPhase & 0xffff;
                        weightA = 65536 - weightB;
                    } else {
                        weightA = slope * 200 * animPhase & 0xffff;
                        weightB = 65536 - weightA;
                    }

                    int x1 = gridScreenX[index];
                    int y1 = gridScreenY[index];
                    if (x1 != 0 || y1 != 0) {
                        int x2 = gridScreenX[next];
                        int y2 = gridScreenY[next];
                        if (x2 != 0 || y2 != 0) {
                            g.fillRect(weightA * x1 + weightB * x2 >> 16, weightA * y1 + weightB * y2 >> 16, 1, 1);
                        }
                    }
                }
            }
        }

        for (int col = 0; col < 20; ++col) {
            for (int row = 0; row < 19; ++row) {
                int index = col + row * 20;
                int next = index + 20;
                if (gridVisible[index] != 0 && gridVisible[next] != 0) {
                    int slope;
                    int weightB;
                    int weightA;
                    if ((slope = gridHeights[next] - gridHeights[index]) < 0) {
                        weightB = -slope * 200 * animPhase & 0xffff;
                        weightA = 65536 - weightB;
                    } else {
                        weightA = slope * 200 * animPhase & 0xffff;
                        weightB = 65536 - weightA;
                    }

                    int x1 = gridScreenX[index];
                    int y1 = gridScreenY[index];
                    if (x1 != 0 || y1 != 0) {
                        int x2 = gridScreenX[next];
                        int y2 = gridScreenY[next];
                        if (x2 != 0 || y2 != 0) {
                            g.fillRect(weightA * x1 + weightB * x2 >> 16, weightA * y1 + weightB * y2 >> 16, 1, 1);
                        }
                    }
                }
            }
        }
    }

    private static void paintScene2(Graphics g) {
        // The off-screen terrain is rebuilt only before paintBackdrop has run (paintBackdrop sets
        // autoPilot2) or when gameStarted asks for one refresh.
        if (!autoPilot2 || gameStarted) {
            paintTerrainTiles(offscreenGraphics);
            gameStarted = false;
        }

        clipTo(g, 0, 0, 240, 297);
        g.drawImage(backgroundImage, 0, 0, 0);
        boolean markerVisible = targetMarkerX >= 0 && targetMarkerX < 240;
        // animFramePattern has three entries, so selectedLevel must be 0 to 2 here and in
        // paintBackdrop.
        sprites[5].drawFrame(g, 0 + animFramePattern[selectedLevel], 120, 187, 0, 0, 0);

        int boardFrame = 0;
        if (getMaxSlots() == 18) {
            boardFrame = 1;
        }

        boardSprite.setFrame(boardFrame);
        boardSprite.setPosition(120, 187);
        boardSprite.paint(g);
        boardSprite.update(frameTime);
        if (markerVisible) {
            Sprite pointer;
            (pointer = sprites[1]).drawFrame(g, pointerRank, targetMarkerX, targetMarkerY, 0, 0, 0);
        }

        if (gameState == 0 && angularVelocity2 == 0 && dragAccum == 0) {
            paintTerrainShimmer(g);
        }

        updateTrailPoints();
        if (gameState == 0 && isUnitIdle(activeItem) && !autoPilot) {
            // The dashed trail starts at position's screen point, so the first segment joins that
            // point to step 23.
            int lastX = dialogState;
            int lastY = dialogState2;
            // needsRedraw is raised whenever either end of the trail moves on screen.
            if (bufferPos != enemyHp[0] || bufferLimit != enemySpeed[0]) {
                needsRedraw = true;
                bufferPos = enemyHp[0];
                bufferLimit = enemySpeed[0];
            }

            if (bufferMark != dialogState || bufferFlags != dialogState2) {
                needsRedraw = true;
                bufferMark = dialogState;
                bufferFlags = dialogState2;
            }

            setDrawColor(g, -222);

            // Dashed line: the drawn segments swap every two frames.
            for (int step = 23; step >= 0; --step) {
                int pointX = enemyHp[step];
                int pointY = enemySpeed[step];
                boolean evenPhase = (animTimer & 3) < 2;
                boolean evenStep = ((step & 1)) == 0;
                if (evenPhase == evenStep) {
                    g.drawLine(lastX, lastY, pointX, pointY);
                }

                lastX = pointX;
                lastY = pointY;
            }
        }

        switch (gameState) {
            case 2:
            case 11:
            case 18:
            case 41:
            case 52:
            case 56:
                break;
            case 5:
                if (isWaterPos(carPosition)) {
                    handleInput2();
                }
                break;
            // When isRowFlagged is false, these cases fall through to default and handle input.
            case 19:
            case 54:
                if (isRowFlagged()) {
                    break;
                }
            default:
                handleInput2();
        }

        if (!hasFlag(activeItem)) {
            // During countdown 4 to 7 the label is drawn twice: first a translucent copy offset by
            // 2, then the full label clipped to a band around dialogState2.
            if (autoPilot && countdown > 3 && countdown <= 7) {
                int textHeight = finalScreen.measureHeight(24);
                int baseY = dialogState2 + 6;
                finalScreen.begin();
                finalScreen.setAlpha(153);
                drawSprite(g, 40, dialogState + 2, baseY + 2);
                finalScreen.end();
                clipTo(g, 0, dialogState2 - textHeight / 2 - 3, 240, textHeight);
                drawSprite(g, 24, dialogState, baseY);
                clipTo(g, 0, 0, 240, 297);
            } else if (bestDistance <= bestCost || gameState != 5) {
                finalScreen.begin();
                finalScreen.setAlpha(153);
                drawSprite(g, markerRadiusB, dialogState + 0, dialogState2 + 0);
                finalScreen.end();
                drawSprite(g, markerRadiusA, dialogState, dialogState2);
            }
        }

        paintMarker(g, 120, 262);
        drawSlot(0, g, 120, 262);
        if ((gameState == 5 || gameState == 30) && !autoPilot) {
            paintTarget(g, 164, 80);
        }

        clipTo(g, 0, 0, 240, 297);
        drawStatus(g, 95, 5, 20);
        drawMenuPanel(g);
        if (gameState == 0 || gameState == 2) {
            drawHighlight(g);
        }

        drawBudgetBar(g);
        drawHud(g);
        if (terminalStatus != null) {
            fontSmall.setStyle(1);
            fontSmall.drawText(g, terminalStatus, 120, 153, 17);
        }
    }

    private static void paintMarker(Graphics g, int x, int y) {
        Sprite shadow;
        (shadow = sprites[17]).begin();
        shadow.setAlpha(160);
        shadow.drawFrameAt(g, actors[0].posX, actors[0].posY, x + offsetX, y + 0, 0, 0, 0);
        shadow.end();
    }

    // Draws the backdrop into the off-screen buffer and marks the buffer as prepared.
    private static void paintBackdrop() {
        sprites[26].drawFrame(offscreenGraphics, 0 + animFramePattern[selectedLevel], 120, 187, 0, 0, 0);
        autoPilot2 = true;
    }

    private static boolean isInBounds(int[] point) {
        return isWithinBounds(point[0], point[1]);
    }

    private static boolean isWithinBounds(int x, int y) {
        // This is a square 4.375 units (286720) on each side of targetPos, edges included.
        int left = targetPos[0] - 286720;
        int top = targetPos[1] - 286720;
        return x >= left && x <= left + 573440 && y >= top && y <= top + 573440;
    }

    private static void drawMiniMap(Graphics g, int x, int y) {
        g.setClip(x, y, 72, 136);
        sprites[25].drawFrame(g, 1, x, y, 0, 0, 0);
    }

    private static void updateScreenPositions() {
        int[] cameraAngles = angles;
        int[] point = tmpPoint;
        targetPos[2] = terrainHeight(targetPos[0], targetPos[1]);
        point[0] = targetPos[0];
        point[1] = targetPos[1];
        point[2] = targetPos[2];
        transformPoint(cameraAngles, point, bulletDamage);
        projectPointAlt(point, cameraAngles);
        targetScreenX = point[0];
        targetScreenY = point[1];
        position[2] = terrainHeight(position[0], position[1]);
        point[0] = position[0];
        point[1] = position[1];
        point[2] = position[2];
        transformPoint(cameraAngles, point, bulletDamage);
        projectPointAlt(point, cameraAngles);
        menuHeight = point[0];
        positionScreenY = point[1];
    }

    private static void paintTarget(Graphics g, int x, int y) {
        if (!isWaterPos(position)) {
            return;
        }
        if (arrowX <= bestDistance && bossX >= 15 || gameState2 == 2) {
            updateScreenPositions();
            // The inset is 72 by 136, centred on the target with 36 and 68 on each side. It shows
            // only when position falls inside that box on screen. The target is drawn at x + 36, y
            // + 65.
            if (absolute(targetScreenY - positionScreenY) <= 68 && absolute(targetScreenX - menuHeight) <= 36) {
                int left = targetScreenX - 36;
                int top = targetScreenY - 68;
                drawMiniMap(g, x, y);
                sprites[25].drawFrame(g, 6, targetScreenX - left + x + 0, targetScreenY - top + y - 3, 0, 0, 0);
                g.setClip(x, y, 72, 136);
                if (bestDistance >= bestCost && bounceOffset2 < 15) {
                    // Tripling leaves 0 at 0. If position, drawn with the offset, is still above
                    // the target, the offset is raised to bring it level.
                    bounceOffset2 += 2 * bounceOffset2;
                    if (positionScreenY + bounceOffset2 < targetScreenY) {
                        bounceOffset2 += targetScreenY - positionScreenY - bounceOffset2;
                    }
                } else if (bestDistance < bestCost) {
                    sprites[25].drawFrame(g, 8, menuHeight + x + 0, positionScreenY + y + bounceOffset2 - 6, 0, 0, 0);
                }
                cursorActor.setPosition(menuHeight - left + x + 0, positionScreenY - top + y + bounceOffset2 - 6);
                cursorActor.paint(g);
                if (startMarker == 0 || bestDistance < startMarker) {
                    cursorActor.update(frameTime);
                }

                if (bestDistance > bestCost) {
                    sprites[25].drawFrame(g, 7, targetScreenX - left + x + 0, targetScreenY - top + y - 3, 0, 0, 0);
                }

                // The full clip is restored before frame 0 is drawn, so frame 0 is not cut to the
                // inset.
                g.setClip(0, 0, 240, 297);
                sprites[25].drawFrame(g, 0, x, y, 0, 0, 0);
            }
        }
    }
}
