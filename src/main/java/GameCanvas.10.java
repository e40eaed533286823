import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas and game loop. All state lives in static fields shared by the static methods, so call
 * order matters.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static final int MAX_INDEX = baseUnit;
    public static final int CELL_COUNT = MAX_INDEX + 1;
    public static final int MAX_SCALE = CELL_COUNT - 1;
    public static final int FIRST_ROW_Y = baseUnit;
    public static final int CELL_SIZE = 95 / (baseUnit + 2);
    public static int frameCounter2 = 0;
    public static int counter = 0;
    public static Sprite font;
    public static Sprite accentFont;
    public static int screenState = -1;
    public static boolean inputReady = false;
    public static boolean paused2 = false;
    public static int inputWord0;
    public static int inputWord1;
    public static int inputFlags2;
    public static int inputWord3;
    public static int inputWord4;
    public static short[] shortTable;
    public static String[] labelTexts;
    public static int[] actorTimers = new int[44];
    public static int difficulty = 0;
    public static byte[][] answerGrid = new byte[10][18];
    public static int activeItem;
    public static int[] carPosition = new int[3];
    public static int[] playerPos = new int[3];
    public static int currentCourse;
    public static boolean optionEnabled = false;
    public static int mapWidth;
    public static int mapHeight;
    public static int[] targetPos;
    public static int cameraX;
    public static int cameraY;
    public static boolean attacking;
    public static int bestRecord;
    public static int lastInput;
    public static int selectionIndex;
    public static int[] auxVector = new int[3];
    public static int depth;
    public static int lastIndex = -1;
    public static int mapCols;
    public static int lastRow;
    public static int auxCounter;
    public static int auxState;
    public static byte[] cellMarkers = null;
    public static byte[] carBytes;
    public static byte[] engineBytes = null;
    public static byte[] cellData = null;
    public static byte[] extraBytes;
    public static int bonusPoints;
    public static int[] barWidths = {22, 20, 22, 22};
    public static int gameState;
    public static int[] probeVector = new int[3];
    public static int[] angles = new int[3];
    public static byte[][] frameBuffers = new byte[7][];
    public static byte[][] levelData3 = new byte[7][];
    public static String messageText;
    public static int collisionState;
    public static int anchorX;
    public static int bounceCount;
    public static byte cameraMode;
    public static int[][] pathPoints;
    public static int frameIndex;
    public static int resultCode;
    public static int bestCost;
    public static int windSpeed;
    public static int windDirection;
    public static int aimAngle;
    public static Actor charMenu;
    public static int[] itemIcons;
    public static int menuCursor;
    public static int bounceOffset;
    public static int bounceAccel;
    public static int lastWave;
    public static int idealPower;
    public static int brakeForce;
    public static int drawPhaseL;
    public static int barLevel;
    public static int barRemainder;
    public static int drawPhaseO;
    public static int drawPhaseP;
    public static boolean canSwipe;
    public static boolean fireReleased;
    public static boolean releaseConfirmed;
    public static int debounceTicks;
    public static boolean bonusReady;
    public static boolean ended;
    public static boolean cameraDirty;
    public static int angularVelocity2;
    public static int angularVelocity;
    public static int boundsRunLength;
    public static int[] carPos;
    public static boolean backgroundDrawn;
    public static Image backgroundImage;
    public static int checkpointCount;
    public static int[][] candidateBoards;
    public static int counter2;
    public static Vector itemList;

    // Sweeps the segment previous -> position against the target circle and bounces or captures.
    private static void resolveTargetCollision(int[] extraVector, int[] velocity, int[] position, int[] previous,
                                               int[] extraVector2, int extraValue) {
        int forwardAngle = atan2Vectors(position[0] - previous[0], position[1] - previous[1]);

        // Pushes both sweep ends ahead along the heading by 28672 scaled by the fixed-point
        // sine/cosine (>> 12). The test therefore runs on a point leading the object.
        long offsetX = 28672 * sinFixed(forwardAngle) >> 12;
        long offsetY = -28672 * cosFixed(forwardAngle) >> 12;

        long relStartX = previous[0] + offsetX - targetPos[0];
        long relStartY = previous[1] + offsetY - targetPos[1];
        long relPosX = position[0] - targetPos[0];
        long relPosY = position[1] - targetPos[1];
        long relEndX = relPosX + offsetX;
        long relEndY = relPosY + offsetY;

        // Box rejection: if both shifted ends lie more than 49152 away on either axis, the sweep
        // cannot reach the target.
        if (minOf(absolute((int) relStartY), absolute((int) relEndY)) > 49152) {
            return;
        }
        if (minOf(absolute((int) relStartX), absolute((int) relEndX)) > 49152) {
            return;
        }

        // Drops 8 bits before squaring so the coefficients stay within long range. After the 49152
        // box test an axis is at most 192 in these units, and the radii become 160 (160² = 25600)
        // and 192 (192² = 36864).
        long startX = relStartX >> 8;
        long startY = relStartY >> 8;
        long endX = relEndX >> 8;
        long endY = relEndY >> 8;

        // Coefficients of |start + t*(end - start)|² = r² for the sweep relative to the target: a
        // = |d|², b = 2·d·start, c = |start|².
        long aCoeff = (endX - startX) * (endX - startX) + (endY - startY) * (endY - startY);
        long bCoeff = (endX - startX) * startX + (endY - startY) * startY << 1;
        long cCoeff = startX * startX + startY * startY;

        boolean captured = false;

        if (aCoeff != 0L) {
            boolean touchingSurface = collisionState == 2;
            boolean startOverlapPlanet = false;

            if (!touchingSurface) {
                long posX = relPosX >> 8;
                long posY = relPosY >> 8;
                long startDistSq = posX * posX + posY * posY;

                if (startDistSq < 25600L) {
                    touchingSurface = true;
                    startOverlapPlanet = true;
                } else {
                    // Parameter of closest approach, -b/2a, in 1/256 steps of the segment. It is
                    // only a hit if it lands in 0..256 and the closest point is inside radius 160.
                    long closestT = -(bCoeff << 7) / aCoeff;
                    long remainingT = 256L - closestT;

                    long closestX = remainingT * startX + closestT * endX >> 8;
                    long closestY = remainingT * startY + closestT * endY >> 8;
                    long closestDistSq = closestX * closestX + closestY * closestY;

                    touchingSurface = closestDistSq < 25600L
                            && closestT >= 0L
                            && closestT <= 256L;
                }

                // With cameraMode above zero, surface contact is never detected here.
                if (cameraMode > 0) {
                    touchingSurface = false;
                    startOverlapPlanet = false;
                }
            }

            long cTerm;
            int restitution;
            // The surface uses radius 160 and restitution 128. Anything else is tested against the
            // larger radius 192 with restitution 100.
            if (touchingSurface) {
                cTerm = cCoeff - 25600L;
                restitution = 128;
                collisionState = 2;
                // anchorX keeps the lowest frameIndex at which the surface was reached. Entry is
                // handled only the first time, and a captured sweep returns before any bounce.
                if (anchorX > frameIndex) {
                    anchorX = frameIndex;
                    handleTargetEntry(position, velocity);
                    captured = true;
                }
                if (startOverlapPlanet) {
                    return;
                }
            } else {
                cTerm = cCoeff - 36864L;
                restitution = 100;
            }

            long discriminant = bCoeff * bCoeff - (aCoeff * cTerm << 2);
            // Without a real root the sweep misses the circle. A contact that is already on the
            // surface keeps going with D = 0, so both roots collapse to -b/2a.
            if (discriminant < 0L) {
                if (collisionState != 2) {
                    return;
                }
                discriminant = 0L;
            }

            long sqrtDiscriminant = approxSqrt(discriminant);
            long negB = -bCoeff;

            // Both roots of the quadratic are scaled so that 1024 means the whole segment. For
            // example, (x << 9) / a equals x * 512 / a, and the root (-b ± sqrt(D)) / 2a then
            // comes out multiplied by 1024.
            int tStart = (int) ((negB + sqrtDiscriminant << 9) / aCoeff);
            int tEnd = (int) ((negB - sqrtDiscriminant << 9) / aCoeff);

            if (tStart > tEnd) {
                int tmp = tStart;
                tStart = tEnd;
                tEnd = tmp;
            }

            if (tStart > 1024) {
                if (collisionState != 2) {
                    return;
                }
                tEnd = 1024;
            }
            if (tEnd < 0) {
                if (collisionState != 2) {
                    return;
                }
                tEnd = 0;
            }
            if (tEnd > 1024) {
                return;
            }

            if (cameraMode == 0 && collisionState == 2 || bounceCount < 1) {
                // Moves the position to the hit point at tEnd/1024 of the way along the sweep. The
                // offset is added to both ends, so end - start equals position - previous shifted
                // right by 8. Dividing by 4 restores the 1024 scale, since 256 * 4 = 1024.
                position[0] = (int) (previous[0] + (endX - startX) * tEnd / 4L);
                position[1] = (int) (previous[1] + (endY - startY) * tEnd / 4L);
            }

            if (captured) {
                return;
            }

            bounceCount++;

            if (cameraMode == 0 || bounceCount <= 1) {
                long toCenterX = targetPos[0] - position[0];
                long toCenterY = targetPos[1] - position[1];

                if (cameraMode != 0) {
                    long dirLen = sqrtLong(toCenterX * toCenterX + toCenterY * toCenterY);
                    if (dirLen == 0L) {
                        dirLen = 1L;
                    }
                    // Turns the direction to the centre into a 16.16 unit vector. The length is
                    // clamped to 1 above so that a zero vector cannot divide by zero.
                    toCenterX = (toCenterX << 16) / dirLen;
                    toCenterY = (toCenterY << 16) / dirLen;

                    copyVector(angles, velocity);
                    angles[2] = 0;
                    normalizeVector(angles);

                    long dot = angles[0] * toCenterX + angles[1] * toCenterY >> 16;

                    // moving straight at the center: deflect by a random angle
                    if (dot < -65000L) {
                        // Either sign is chosen with equal chance. The rotated velocity, reversed,
                        // then replaces the normal.
                        int spreadAngle = (randomRange(0, 1) == 0 ? 1 : -1) * randomRange(341, 682);
                        int sinSpread = sinFixed(spreadAngle);
                        int cosSpread = cosFixed(spreadAngle);

                        rotate2D(angles, sinSpread, cosSpread);

                        toCenterX = -angles[0];
                        toCenterY = -angles[1];
                    }
                }

                long centerLen = sqrtLong(toCenterX * toCenterX + toCenterY * toCenterY);
                if (centerLen == 0L) {
                    centerLen = 1L;
                }

                long normalX = (toCenterX << 16) / centerLen;
                long normalY = (toCenterY << 16) / centerLen;

                long dot = velocity[0] * normalX + velocity[1] * normalY >> 16;

                if (cameraMode != 0) {
                    restitution = 256;
                }

                if (cameraMode == 1 || collisionState == 2) {
                    // Reflection v -= (1 + e/256)(v·n)n. With e = 256 the normal component is
                    // mirrored. With e = 128, 1.5 times it is removed, which leaves -0.5 times.
                    long dvx = (dot * normalX >> 16) * (256 + restitution) / 256L;
                    long dvy = (dot * normalY >> 16) * (256 + restitution) / 256L;

                    velocity[0] -= (int) dvx;
                    velocity[1] -= (int) dvy;
                }
            }
            return;
        }

        // a == 0 means position equals previous, so there is nothing to sweep. This counts as
        // contact only if already touching, or if the squared distance is within 10 of 25600.
        if (collisionState != 2 && cCoeff - 25600L > 10L) {
            return;
        }
        collisionState = 2;
        resultCode = 3;
        if (anchorX > frameIndex) {
            anchorX = frameIndex;
        }
    }

    private static void clearFrameIndex() {
        frameIndex = 0;
    }

    private static void addPathPoint(int x, int planetIndex, int state) {
        // Points beyond the array's capacity are dropped and frameIndex stays put.
        if (frameIndex >= pathPoints.length) {
            return;
        }

        pathPoints[frameIndex] = new int[3];
        pathPoints[frameIndex][0] = x;
        pathPoints[frameIndex][1] = planetIndex;
        pathPoints[frameIndex][2] = state;

        // boundsRunLength counts the in-bounds points since the last out-of-bounds one.
        if (isWithinBounds(x, planetIndex)) {
            if (frameIndex > 0) {
                int[] prev = pathPoints[frameIndex - 1];
                if (!isWithinBounds(prev[0], prev[1])) {
                    boundsRunLength = 0;
                }
            }
            boundsRunLength++;
        }

        frameIndex++;
    }

    private static void stepCarTowardTarget() {
        long totalRouteDistance =
                distanceAtPercent(currentCourse, scaledCost(100));

        boolean startOverlap = false;
        if (isWaterPos(carPosition)) {
            long dMidWaterToTargetSq =
                    halfDistance(carPosition, targetPos);

            // In water with the target within reach, the end point is the target itself and no
            // projection is done.
            copyVector(carPos, targetPos);

            if (totalRouteDistance >= dMidWaterToTargetSq) {
                startOverlap = true;
            }
        }

        if (!startOverlap) {
            int dirAngle = atan2Vectors(
                    carPos[0] - carPosition[0],
                    carPos[1] - carPosition[1]);

            long dirXScaled = ((totalRouteDistance << 16) * sinFixed(dirAngle)) >> 11;
            long dirYScaled = ((totalRouteDistance << 16) * cosFixed(dirAngle)) >> 11;

            carPos[0] = carPosition[0] + (int) dirXScaled;
            // y is subtracted, so angle 0 points toward negative y.
            carPos[1] = carPosition[1] - (int) dirYScaled;

            long currentDist =
                    distance(carPosition, carPos) >> 16;

            int xSign = (dirXScaled > 0) ? +1 : (dirXScaled < 0 ? -1 : 0);
            int ySign = (dirYScaled > 0) ? +1 : (dirYScaled < 0 ? -1 : 0);

            // nudge the end point until its distance matches exactly
            while (currentDist != totalRouteDistance) {
                int xStep = (currentDist < totalRouteDistance) ? xSign : -xSign;
                int yStep = (currentDist < totalRouteDistance) ? ySign : -ySign;

                dirXScaled += xStep * (1 << 12);
                dirYScaled += yStep * (1 << 12);

                carPos[0] = carPosition[0] + (int) dirXScaled;
                carPos[1] = carPosition[1] - (int) dirYScaled;

                currentDist =
                        distance(carPosition, carPos) >> 16;
            }
        }

        angularVelocity2 = 0;
        angularVelocity = 0;
        updateProgress();
    }

    // Binary search for the percent whose speed matches targetDistance; -1 if out of range.
    private static int findSegmentIndex(int targetDistance) {
        int minV = 0;
        int maxV = getFrameSequence(currentCourse);
        int low  = 0;
        int high = 100;

        for (;;) {
            if (low >= high) return high;

            if (targetDistance < minV || targetDistance > maxV) return -1;

            int middle = (high + low) >> 1;
            int firstSameCost = speedAtPercent(currentCourse, middle);

            if (low == middle) return high;
            if (high == middle) return high;

            if (firstSameCost == targetDistance) return middle;

            if (firstSameCost >= targetDistance) {
                maxV = firstSameCost;
                high = middle;
            } else {
                minV = firstSameCost;
                low  = middle;
            }
        }
    }

    /**
     * Same search over distanceAtPercentScaled (16.16). maxV is the value at 100 percent.
     */
    private static int findSegmentIndexScaled(int targetDistance) {
        int minV = 0;
        int maxV = getFrameOffsetFor(currentCourse) << 16;
        int low  = 0;
        int high = 100;

        for (;;) {
            if (low >= high) return high;

            if (targetDistance < minV || targetDistance > maxV) return -1;

            int middle = (high + low) >> 1;
            int firstSameCost = distanceAtPercentScaled(currentCourse, middle);

            if (low == middle) return high;
            if (high == middle) return high;

            if (firstSameCost == targetDistance) return middle;

            if (firstSameCost >= targetDistance) {
                maxV = firstSameCost;
                high = middle;
            } else {
                minV = firstSameCost;
                low  = middle;
            }
        }
    }

    private static int predictLanding(int baseCourse) {
        // Probe point 2097152 (32 in 16.16) toward negative y from the player.
        setVector(probeVector,
                playerPos[0],
                playerPos[1] - 2097152,
                0);

        computeMoveCost(
                levelBand(currentCourse),
                currentCourse,
                baseCourse,
                playerPos,
                probeVector,
                false,
                true,
                true,
                false,
                false,
                false,
                9829);

        // bestCost is read after computeMoveCost has run.
        return bestCost;
    }

    /**
     * Band 1 grows linearly with the percent, every other band quadratically. For example, an
     * offset of 200 at 50 percent gives 100 and 50 respectively.
     */
    private static int distanceAtPercent(int baseCourse, int percent) {
        if (levelBand(baseCourse) == 1)
            return (getFrameOffsetFor(baseCourse) * percent) / 100;
        else
            return (getFrameOffsetFor(baseCourse) * percent * percent) / (100 * 100);
    }

    private static int distanceAtPercentScaled(int baseCourse, int percent) {
        if (levelBand(baseCourse) == 1)
            return ((getFrameOffsetFor(baseCourse) << 16) * percent) / 100;
        else
            return ((getFrameOffsetFor(baseCourse) * percent * percent) / (100 * 100)) << 16;
    }

    private static int speedAtPercent(int baseCourse, int percent) {
        if (levelBand(baseCourse) == 1)
            return (getFrameSequence(baseCourse) * percent) / 100;
        else
            return (getFrameSequence(baseCourse) * percent * percent) / (100 * 100);
    }

    private static void chooseNextTarget() {
        cameraDirty = true;
        int percent = 100;
        int ansDist = halfDistance(carPosition, candidateBoards[0]);
        boolean done = false;

        if (isUnitIdle(activeItem)) {
            copyVector(carPos, candidateBoards[0]);

            int dist = halfDistance(carPosition, carPos);

            if (!hitTestRect(carPosition))
                percent = scaledCost(100);

            long maxDistance = distanceAtPercent(getMinRow(), percent);
            int travelled;

            if (dist >= maxDistance) {
                long dirX = (carPos[0] - carPosition[0]) / dist >> 1;
                long dirY = (carPos[1] - carPosition[1]) / dist >> 1;

                carPos[0] = (int) (carPosition[0] + ((maxDistance * dirX) << 1));
                carPos[1] = (int) (carPosition[1] + ((maxDistance * dirY) << 1));

                int collision = getTileAt(carPos);

                // Tile 2 is accepted at once. The first tile 1 seen is kept as a fallback in case
                // no tile 2 turns up. Any other tile leaves carPos at its last tried value.
                if (collision != 2) {
                    int[] firstFreePosition = null;
                    if (collision == 1) {
                        firstFreePosition = new int[3];
                        copyVector(firstFreePosition, carPos);
                    }

                    // Search limit in degrees. Integer division gives 512*360/4096 = 45 in water
                    // and 819*360/4096 = 71 otherwise.
                    int maxAngle = (isWaterPos(carPosition) ? 512 : 819) * 360 / 4096;
                    boolean found = false;
                    int[] p1 = new int[3];

                    // try growing angles on both sides of the direct line
                    for (int angle = 5; angle <= maxAngle && !found; angle += 5) {
                        copyVector(p1, carPos);

                        // Tries +angle and then -angle from the same saved point. The angle is
                        // negated twice per outer pass, so it is positive again before += 5.
                        for (int dir = 1; dir >= 0; dir--) {
                            subtractFrom(carPos, carPosition);
                            rotateVector(carPos, angle);
                            addVectors(carPos, carPosition);

                            int tile = getTileAt(carPos);
                            if (tile == 2) {
                                found = true;
                                done = true;
                                break;
                            }

                            if (firstFreePosition == null && tile == 1) {
                                firstFreePosition = new int[3];
                                copyVector(firstFreePosition, carPos);
                            }

                            copyVector(carPos, p1);
                            angle = -angle;
                        }
                    }

                    if (!found && firstFreePosition != null) {
                        copyVector(carPos, firstFreePosition);
                        done = true;
                    }
                } else {
                    done = true;
                }

                travelled = (int) maxDistance;
            } else {
                copyVector(carPos, candidateBoards[0]);
                done = true;
                travelled = dist;
            }

            selectNextRow(travelled);
        }

        if (!done) {
            int segmentPercent = 100;
            copyVector(carPos, candidateBoards[0]);
            int i = 0;
            int firstDistance = ansDist;

            while (!done) {
                done = true;
                // i is not reset between passes, so a retry resumes at the next candidate. The
                // first candidate that findTarget accepts is used.
                for (; i < checkpointCount; i++) {
                    int[] p = candidateBoards[i];

                    int candidateDist = halfDistance(carPosition, p);

                    if (findTarget(candidateDist)) {
                        copyVector(carPos, p);
                        segmentPercent = findSegmentIndex(candidateDist);
                        ansDist = candidateDist;
                        break;
                    }
                }

                if (!hitTestRect(carPosition))
                    segmentPercent = scaledCost(segmentPercent);

                counter2 = segmentPercent;

                long d = distanceAtPercent(currentCourse, segmentPercent);

                // Guards the divisions below against a zero distance.
                if (ansDist == 0) ansDist = 1;

                long dirX = (carPos[0] - carPosition[0]) / ansDist >> 1;
                long dirY = (carPos[1] - carPosition[1]) / ansDist >> 1;

                // In water and within reach of the target, the car snaps straight to it.
                if (isWaterPos(carPosition) && ansDist < getFrameOffsetFor(currentCourse)) {
                    carPos[0] = targetPos[0];
                    carPos[1] = targetPos[1];
                } else {
                    carPos[0] = (int) (carPosition[0] + ((d * dirX) << 1));
                    carPos[1] = (int) (carPosition[1] + ((d * dirY) << 1));
                }

                if (isUnitIdle(activeItem)) {
                    d = minOf(clampCost(getMinRow()), ansDist);

                    carPos[0] = (int) (carPosition[0] + ((d * dirX) << 1));
                    carPos[1] = (int) (carPosition[1] + ((d * dirY) << 1));

                    int collision = getTileAt(carPos);

                    if (collision != 2) {
                        int[] r = null;

                        if (collision == 1) {
                            r = new int[3];
                            copyVector(r, carPos);
                        }

                        // If the landing is blocked and the next candidate is closer to board 0
                        // than the first distance, that candidate is retried before any angle
                        // search.
                        if (i < checkpointCount - 1
                                && halfDistance(candidateBoards[i + 1], candidateBoards[0]) < firstDistance) {
                            i++;
                            done = false;
                            continue;
                        }

                        boolean found = false;
                        int[] p1 = new int[3];

                        for (int angle = 5; angle <= 30 && !found; angle += 5) {
                            copyVector(p1, carPos);

                            for (int dir = 1; dir >= 0; dir--) {
                                subtractFrom(carPos, carPosition);
                                rotateVector(carPos, angle);
                                addVectors(carPos, carPosition);

                                int tile = getTileAt(carPos);
                                if (tile == 2) {
                                    found = true;
                                    done = true;
                                    break;
                                }

                                if (r == null && tile == 1) {
                                    r = new int[3];
                                    copyVector(r, carPos);
                                }

                                copyVector(carPos, p1);
                                angle = -angle;
                            }
                        }

                        if (!found && r != null) {
                            copyVector(carPos, r);
                            done = true;
                        }
                    } else {
                        done = true;
                    }
                }

                selectNextRow((int) d);
            }
        }

        angularVelocity2 = 0;
        angularVelocity = 0;
    }

    private static void rollItem() {
        windSpeed = 0;
        // windSpeed stays 0 while locked.
        if (isLocked())
            return;
        int lo;
        int hi;
        switch (difficulty) {
            case 0:
                lo = 0;
                hi = 3;
                break;
            case 1:
                lo = 0;
                hi = 6;
                break;
            default:
                lo = 3;
                hi = 9;
                break;
        }

        windSpeed = randomRange(lo, hi);

        int randomIndex = randomBelow(8);
        // Direction is a multiple of 45.
        windDirection = 45 * randomIndex;
    }

    private static void updateAimAngle() {
        aimAngle = 90 + windDirection - angleBetween(carPos[0] - playerPos[0],
                carPos[1] - playerPos[1]);

        // A single correction, so the raw angle must stay within one turn of 0..359.
        if (aimAngle < 0) aimAngle += 360;
        if (aimAngle >= 360) aimAngle -= 360;
    }

    private static void drawItemHud(Graphics g, int index) {
        // Drawn only while the item is idle and gameState is 0.
        if (!isUnitIdle(activeItem) || gameState != 0) return;

        int discardY = 45 - (font.getHeight() + font.spacing);
        if (windSpeed == 0) {
            String effectText = getString(172);
            accentFont.setPalette(0);
            accentFont.drawString(g, effectText,
                    235,
                    45 - (accentFont.getHeight()),
                    24);
        } else {
            if (charMenu.animation != itemIcons[index])
                charMenu.setAnimation(itemIcons[index]);

            discardY -= 12;
            charMenu.setPosition(17 * 12, discardY);
            charMenu.paint(g);

            String count = new StringBuffer()
                    .append(windSpeed)
                    .append(" ")
                    .append(getString(171))
                    .toString();

            accentFont.setPalette(0);
            accentFont.drawString(g, count,
                    17 * 12,
                    45 - (accentFont.getHeight()),
                    17);
        }
    }

    private static int getSettledLevel() {
        return drawPhaseL - 0;
    }

    private static void startAccuracyMeter() {
        // Negative, so the meter first moves down from the 655360 it starts at.
        bounceAccel = -accuracyMeterSpeed();
        lastWave = 0;
    }

    private static void updateProgress() {
        // Half the distance plus one unit in 16.16. The result is a percent of clampCost in 16.16,
        // capped at 100 << 16 = 6553600.
        long reach = (distanceLong(carPosition, carPos) >> 1) + 65536L;
        long maxReach = clampCost(currentCourse);
        idealPower = reach >= maxReach << 16 ? 6553600 : (int) (reach * 100L / maxReach);
        int powerPercent = idealPower >> 16;
        barLevel = powerPercent + (powerWindowSize() >> 1);
        barRemainder = barLevel - powerWindowSize();
        // keep the window inside 0..100
        if (barLevel > 100) {
            barRemainder -= barLevel - 100;
            barLevel = 100;
        }
        if (barRemainder < 0) {
            barLevel += -barRemainder;
            barRemainder = 0;
        }
    }

    private static void startRace() {
        bounceOffset = 0;
        brakeForce = 0;
        updateProgress();
        menuCursor = 1;
    }

    private static void scheduleRestart() {
        // State 9 counts drawPhaseO down from 6 and restarts the race when it reaches 0.
        menuCursor = 9;
        drawPhaseO = 6;
    }

    private static boolean isAwaitingShot() {
        // States 0..2 come before the power press is confirmed.
        if (menuCursor <= 2) {
            return true;
        }
        return false;
    }

    /**
     * Shot flow: 1 starts the meter, 2 runs the power meter, then 3 and 5 wait six ticks each. 6
     * runs the accuracy meter, 8 launches, and 9 and 10 count down.
     */
    private static void tickStateMachine() {
        if (ended) return;

        boolean actionPressed =
                (inputFlags2 & 0x4020) != 0;

        // Flag 0x8 launches at once with the ideal power and zero accuracy.
        if (inputReady && (inputFlags2 & 0x8) != 0) {
            menuCursor = 8;
            brakeForce = idealPower;
            drawPhaseL = 0;
        }

        switch (menuCursor) {
            case 0:
                return;

            case 1:
                bounceAccel = meterSpeed();
                lastWave = 0;
                menuCursor = 2;
                return;

            case 2:
                if (actionPressed) {
                    canSwipe = true;
                    fireReleased = true;
                }

                // confirm the press one tick later
                if (fireReleased) {
                    if (debounceTicks < 1) {
                        debounceTicks++;
                    } else {
                        releaseConfirmed = true;
                        debounceTicks = 0;
                        fireReleased = false;
                    }
                }

                if (canSwipe && releaseConfirmed) {
                    canSwipe = false;
                    releaseConfirmed = false;
                    bonusReady = false;

                    if (screenState == 4 && gameState == 0 && depth == 2) {
                        bonusReady = true;
                    }

                    brakeForce = bounceOffset;
                    // In water the accuracy meter is skipped and the shot launches with zero
                    // accuracy.
                    if (isWaterPos(playerPos)) {
                        drawPhaseL = 0;
                        menuCursor = 8;
                    } else {
                        menuCursor = 3;
                        drawPhaseP = 0;
                    }

                    angularVelocity = 0;
                    angularVelocity2 = 0;
                    return;
                }

                bounceAccel += lastWave;
                bounceOffset += bounceAccel;

                // The power meter bounces between 0 and 6553600, that is 0..100 percent in 16.16.
                if (bounceOffset > 6553600) {
                    bounceOffset = 6553600;
                    bounceAccel = -bounceAccel;
                    bounceAccel -= lastWave;
                    return;
                }
                if (bounceOffset <= 0) {
                    bounceOffset = 0;
                    bounceAccel = -bounceAccel;
                    return;
                }
                break;

            case 3:
                if (drawPhaseP > 5) {
                    menuCursor = 5;
                    drawPhaseP = 0;
                    startAccuracyMeter();
                    bounceOffset = 655360;
                    return;
                }
                drawPhaseP++;
                return;

            case 4:
                bounceOffset -= absolute(bounceAccel);
                if (bounceOffset <= 0) {
                    menuCursor = 5;
                    bounceOffset = 655360;
                    return;
                }
                break;

            case 5:
                if (drawPhaseP > 5) {
                    drawPhaseP = 0;
                    menuCursor = 6;
                    return;
                }
                drawPhaseP++;
                return;

            case 6:
                if (actionPressed) {
                    canSwipe = true;
                    fireReleased = true;
                }

                if (fireReleased) {
                    if (debounceTicks < 1) {
                        debounceTicks++;
                    } else {
                        releaseConfirmed = true;
                        debounceTicks = 0;
                        fireReleased = false;
                    }
                }

                if (canSwipe && releaseConfirmed) {
                    canSwipe = false;
                    releaseConfirmed = false;
                    bonusReady = true;
                    // Accuracy is the integer part of the meter, in -10..10.
                    drawPhaseL = bounceOffset >> 16;
                    menuCursor = 8;
                    return;
                }

                bounceAccel += lastWave;
                bounceOffset += bounceAccel;

                // The accuracy meter bounces between -655360 and 655360 (±10 in 16.16).
                if (bounceOffset <= -655360) {
                    bounceOffset = -655360;
                    bounceAccel = -bounceAccel;
                    bounceAccel += lastWave;
                    return;
                }
                if (bounceOffset >= 655360) {
                    bounceOffset = 655360;
                    bounceAccel = -bounceAccel;
                    bounceAccel -= lastWave;
                    return;
                }
                break;

            case 8:
                if (levelBand(currentCourse) == 1) {
                    resetMenuOffset(8);
                } else {
                    updateFrame();
                }

                attacking = (levelBand(currentCourse) != 1);
                beginPhase(2);

                resetInput(0);

                backgroundDrawn = false;
                return;

            case 9:
                drawPhaseO--;
                if (drawPhaseO <= 0) {
                    drawPhaseO = 0;
                    startRace();
                    return;
                }
                break;

            case 10:
                drawPhaseO--;
                if (drawPhaseO <= 0) {
                    drawPhaseO = 0;
                    resetState();
                }
                break;

            default:
                break;
        }
    }
}
