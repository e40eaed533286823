import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Several constants below take their values from this array's length: columnCount 3,
     * FIRST_ROW_Y 3, NEXT_ROW_Y 4, maxIndex 3, cellCount 3.
     */
    public static final int[] cellKinds = {0, 1, 2};
    public static final int columnCount = cellKinds.length;
    public static final int FIRST_ROW_Y = columnCount;
    public static final int NEXT_ROW_Y = FIRST_ROW_Y + 1;
    public static final int maxIndex = NEXT_ROW_Y - 1;
    public static final int HALF_STEP = absolute(-27) / 3;
    public static final int cellCount = columnCount;
    public static int currentScore = 0;
    public static int previousScore = 0;
    public static int gameState2;
    public static Sprite accentFont;
    public static int animationFrame;
    public static int scrollOffset = -1;
    public static int pendingAction;
    public static int inputFlags;
    public static int inputFlags2;
    public static int cameraX3;
    public static byte[] loadedFontIndexes;
    public static int lastSelected = -1;
    public static String[] labelTexts;
    public static final int[] colorTable2 = {0, 0, 73728};
    public static int[] actorTimers = new int[44];
    public static int selectedLevel;
    public static int currentLevel;
    public static int activeItem;
    public static int[] carPosition = new int[3];
    public static int[] position = new int[3];
    public static int currentCourse;
    public static int mapWidth;
    public static int mapHeight;
    public static int[] pathX2;
    public static int[] targetPos;
    public static int bestRecord;
    public static int[][] cellTable;
    public static int depth;
    public static int lastIndex = -1;
    public static int mapCols;
    public static byte[] cellData = null;
    public static byte[] packedIndices;
    public static int gameState;
    public static int[] velocity = new int[3];
    public static int[] angles = new int[3];
    public static int[] cameraDir = new int[3];
    public static int[] hitBuffer = new int[2];
    public static int[] bounds = new int[2];
    public static byte[][] frameBuffers = new byte[7][];
    public static byte[][] levelDataArr = new byte[7][];
    public static String userName;
    public static int bestScore;
    public static int anchorX;
    public static int clickCount;
    public static int pauseFlag;
    public static int frameIndex;
    public static int arrowX;
    public static int arrowY;
    public static int resultCode;
    public static int resultVal;
    public static int bestCost;
    public static int resultLevel;
    public static int nitroTime;
    public static int bestPoints;
    public static long bestTime;
    public static int[] rowBuffer;
    public static int[] fillBuffer;
    public static int baseY;
    public static int baseHeight;
    public static int cursorRadiusX;
    public static int cursorRadiusY;
    public static int maxSteps;
    public static int slideX;
    public static int branchLimit;
    public static int branchCount;
    public static int dirtyFlags;
    public static Sprite overlayLayer;
    public static int maxOffsetX;
    public static int bufferJ;
    public static int bgOffset;
    public static int blinkTimer;
    public static final int[] paletteIndex;
    public static int[] exitPath;
    public static int columnStride;
    public static int bufferP;
    public static int[] flagBlocks;
    public static boolean cameraDirty;
    public static short[] gridTiles;
    public static int[] columnHeights;
    public static int[] columnOffsets;
    public static int[] columnStarts;
    public static int[] columnEnds;
    public static int offsetX;
    public static int dialogTicks;
    public static int animPhase;
    public static int confirmButton;
    public static int angleFrom;
    public static int targetAngle;
    public static int angularVelocity2;
    public static int dragAccum;
    public static int distanceValue;
    public static int[] enemyFlags;
    public static int activeCount;
    public static int endTick;
    public static int[] carPos;
    public static int[] camPos;
    public static boolean autoPilot2;
    public static boolean aborted;
    public static boolean flagBlink;
    public static boolean flagE;
    public static boolean mapReady;
    public static Image backgroundImage;
    public static OfflineCanvas eventListener;

    // Draws a line whose colour fades from startColor to endColor, alpha-blended over the background image.
    private static void drawGradientLine(Graphics graphics, int x1, int y1, int x2, int y2, int startColor, int endColor) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        if (dx == 0 && dy == 0) {
            return;
        }
        int xd = 1;
        int yd = 1;
        if (dx < 0) {
            xd = -1;
            dx = -dx;
        }
        if (dy < 0) {
            yd = -1;
            dy = -dy;
        }
        // channels kept with 14 fractional bits: alpha, red, green, blue
        int startA = (startColor >> 24 & 0xff) << 14;
        int startR = (startColor >> 16 & 0xff) << 14;
        int startG = (startColor >> 8 & 0xff) << 14;
        int startB = (startColor & 0xff) << 14;
        int endA = (endColor >> 24 & 0xff) << 14;
        int endR = (endColor >> 16 & 0xff) << 14;
        int endG = (endColor >> 8 & 0xff) << 14;
        int endB = (endColor & 0xff) << 14;
        if (dy < dx) {
            int mx = x1;
            int my = y1;
            int error = 0;
            int dx2 = dx << 1;
            int dy2 = dy << 1;
            int na = startA;
            int nr = startR;
            int ng = startG;
            int nb = startB;
            // The loop always runs because dx > dy >= 0 here, and the early return above keeps
            // both from being zero, so this division never sees zero. m is 1/dx in 16.16, so each
            // step moves a channel by about (end - start) / dx; fading alpha from 0 to 255 over dx
            // = 100 gives a step of 41756, about 2.55 levels per pixel.
            int m = 65536 / dx;
            int stepA = (int) ((long) (endA - startA) * m >> 16);
            int stepR = (int) ((long) (endR - startR) * m >> 16);
            int stepG = (int) ((long) (endG - startG) * m >> 16);
            int stepB = (int) ((long) (endB - startB) * m >> 16);
            // The loop stops when mx reaches x2, so the end pixel itself is never drawn.
            while (mx != x2) {
                if (mx >= 0 && my >= 0 && mx < 264 && my < 330) {
                    // Blending reads from backgroundImage, not from what has already been drawn,
                    // so overlapping lines do not build up. rowBuffer must hold at least one int.
                    backgroundImage.getRGB(rowBuffer, 0, 1, mx, my, 1, 1);
                    int oR = (rowBuffer[0] & 0xff0000) >> 16;
                    int oG = (rowBuffer[0] & 0xff00) >> 8;
                    int oB = rowBuffer[0] & 0xff;
                    int alpha = na >> 14;
                    // Weights alpha and 256 - alpha add up to 256, so taking the high byte of each
                    // sum (& 0xff00, then the final >> 8) divides the blend by 256.
                    int inverse = 256 - alpha;
                    setDrawColor(graphics,
                            ((oR * inverse + (nr >> 14 & 0xff) * alpha & 0xff00) << 16
                            | (oG * inverse + (ng >> 14 & 0xff) * alpha & 0xff00) << 8
                            | oB * inverse + (nb >> 14 & 0xff) * alpha & 0xff00) >> 8);
                    graphics.drawLine(mx, my, mx, my);
                }
                mx += xd;
                // Midpoint step: the minor axis advances once the doubled error passes the major
                // length, then drops back by twice that length.
                if ((error += dy2) > dx) {
                    my += yd;
                    error -= dx2;
                }
                na += stepA;
                nr += stepR;
                ng += stepG;
                nb += stepB;
            }
        } else {
            int mx = x1;
            int my = y1;
            int error = 0;
            int dy2 = dy << 1;
            int dx2 = dx << 1;
            int na = startA;
            int nr = startR;
            int ng = startG;
            int nb = startB;
            // dy > 0 here because dy >= dx and the two are never both zero.
            int m = 65536 / dy;
            int stepA = (int) ((long) (endA - startA) * m >> 16);
            int stepR = (int) ((long) (endR - startR) * m >> 16);
            int stepG = (int) ((long) (endG - startG) * m >> 16);
            int stepB = (int) ((long) (endB - startB) * m >> 16);
            while (my != y2) {
                if (mx >= 0 && my >= 0 && mx < 264 && my < 330) {
                    backgroundImage.getRGB(rowBuffer, 0, 1, mx, my, 1, 1);
                    int oR = (rowBuffer[0] & 0xff0000) >> 16;
                    int oG = (rowBuffer[0] & 0xff00) >> 8;
                    int oB = rowBuffer[0] & 0xff;
                    int alpha = na >> 14;
                    int inverse = 256 - alpha;
                    setDrawColor(graphics,
                            ((oR * inverse + (nr >> 14 & 0xff) * alpha & 0xff00) << 16
                            | (oG * inverse + (ng >> 14 & 0xff) * alpha & 0xff00) << 8
                            | oB * inverse + (nb >> 14 & 0xff) * alpha & 0xff00) >> 8);
                    graphics.drawLine(mx, my, mx, my);
                }
                my += yd;
                if ((error += dx2) > dy) {
                    mx += xd;
                    error -= dy2;
                }
                na += stepA;
                nr += stepR;
                ng += stepG;
                nb += stepB;
            }
        }
    }

    private static void fillTiles(Graphics graphics2, int x, int y, int m, int n, int half, int color) {
        // Tile counts round up, so the filled area can overshoot the requested size by up to 59
        // pixels right and below.
        int a = (m % 60 == 0) ? (m / 60) : (1 + m / 60);
        int b = (n % 60 == 0) ? (n / 60) : (1 + n / 60);
        // Sprite.pixelBuffer must hold at least 3600 ints, one 60x60 tile.
        int[] buffer = Sprite.pixelBuffer;
        // color becomes the alpha byte, and a negative value is raised to 0. half supplies only
        // its low 24 RGB bits.
        if (color < 0) {
            color = 0;
        }
        for (int i = 0; i < 3600; i++) {
            buffer[i] = (color << 24) | (half & 0xffffff);
        }
        for (int i = 0; i < a; i++) {
            for (int k = 0; k < b; k++) {
                graphics2.drawRGB(buffer, 0, 60, x + i * 60, y + k * 60, 60, 60, true);
            }
        }
    }

    private static void drawVerticalGradient(Graphics graphics2, int x, int y, int m, int n, int half, int color) {
        // fillBuffer is shared by both gradient methods and only ever grows.
        if (fillBuffer == null || fillBuffer.length < m * n) {
            fillBuffer = new int[m * n];
        }
        int a = half >> 24 & 0xff;
        int r = half >> 16 & 0xff;
        int g = half >> 8 & 0xff;
        int b = half & 0xff;
        half = color >> 24 & 0xff;
        int rA = color >> 16 & 0xff;
        int gA = color >> 8 & 0xff;
        int bA = color & 0xff;
        for (int i = 0; i < m; i++) {
            // t runs from 0 up to just under 256 across the m columns. Column 0 takes `color`
            // fully and later columns move toward `half`; with m = 4, t is 0, 64, 128 and 192.
            // Each column is one colour, so the colour changes along x.
            int t = (i << 8) / m;
            int c = (a * t + half * (255 - t) >> 8 << 24) + (r * t + rA * (255 - t) >> 8 << 16) + (g * t + gA * (255 - t) >> 8 << 8) + (b * t + bA * (255 - t) >> 8);
            for (int k = 0; k < n; k++) {
                fillBuffer[i + k * m] = c;
            }
        }
        graphics2.drawRGB(fillBuffer, 0, m, x, y, m, n, true);
    }

    private static void drawHorizontalGradient(Graphics graphics2, int x, int y, int m, int n, int half, int color) {
        if (fillBuffer == null || fillBuffer.length < m * n) {
            fillBuffer = new int[m * n];
        }
        int a = half >> 24 & 0xff;
        int r = half >> 16 & 0xff;
        int g = half >> 8 & 0xff;
        int b = half & 0xff;
        half = color >> 24 & 0xff;
        int rA = color >> 16 & 0xff;
        int gA = color >> 8 & 0xff;
        int bA = color & 0xff;
        for (int i = 0; i < n; i++) {
            // t runs across the n rows, and each row is one colour, so the colour changes along y.
            int t = (i << 8) / n;
            int c = (a * t + half * (255 - t) >> 8 << 24) + (r * t + rA * (255 - t) >> 8 << 16) + (g * t + gA * (255 - t) >> 8 << 8) + (b * t + bA * (255 - t) >> 8);
            int p = i * m;
            for (int k = 0; k < m; k++) {
                fillBuffer[p + k] = c;
            }
        }
        graphics2.drawRGB(fillBuffer, 0, m, x, y, m, n, true);
    }

    private static int distance(int[] p, int[] q) {
        long dx = p[0] - q[0];
        long dy = p[1] - q[1];
        // The squares are taken in long so that 16.16 coordinates cannot overflow. The result is
        // halved.
        return (int)(sqrtLong(dx * dx + dy * dy) >> 1);
    }

    private static void clampScroll() {
        boolean flag = false;
        // carPos is held within [0, size - 65536]. That is one whole 16.16 unit inside the far
        // edge, so the high16 of the position stays below the map size.
        if (carPos[0] < 0) {
            carPos[0] = 0;
            flag = true;
        }
        if (carPos[1] < 0) {
            carPos[1] = 0;
            flag = true;
        }
        if (carPos[0] >= mapWidth) {
            carPos[0] = mapWidth - 65536;
            flag = true;
        }
        if (carPos[1] >= mapHeight) {
            carPos[1] = mapHeight - 65536;
            flag = true;
        }
        // Any clamp stops rotation and drag so input does not keep pushing against the edge.
        if (flag) {
            angularVelocity2 = 0;
            dragAccum = 0;
            distanceValue = distance(position, carPos);
        }
    }

    // Whether the rectangle overlaps the map panel at its open position.
    private static boolean hitsRegion(int x, int y, int w, int h) {
        // The panel spans x from 238 - baseY to 238 and y from 85 to 85 + baseHeight. The tests
        // are strict, so a rectangle that only touches an edge does not count.
        return 238 - baseY < x + w && 238 > x && 85 < y + h && 85 + baseHeight > y;
    }

    private static void updateMotion() {
        branchCount--;
        // The panel's goal is re-evaluated only when dirty bit 2 is set and the countdown has run
        // out. Covered content sends it out (state 3); otherwise it slides in (state 1). States: 0
        // hidden, 1 sliding in, 2 open, 3 sliding out.
        if ((dirtyFlags & 2) != 0 && branchCount <= 0) {
            int rx = offsetX - 5;
            int ry = dialogTicks - 22;
            // The cursor box is tested only while dirty bit 1 is set.
            boolean hit = (dirtyFlags & 1) != 0 && hitsRegion(rx, ry, 10, 44);
            if (depth == 1) {
                int oX = toScreenX(high16(camPos[0])) - 0;
                int oY = toScreenY(high16(camPos[1])) - 0;
                if (gameState != 48) {
                    int tx = toPixelX(carPos[0]) - oX;
                    int ty = toPixelY(carPos[1]) - oY;
                    if (!hit) {
                        hit = hitsRegion(tx - 10, ty - 6, 20, 12);
                    }
                }
                for (int i = 0; i < 2; i++) {
                    if (hit) {
                        break;
                    }
                    if (activeItem == i || maskOf(i) == 10 || hasFlag(i)) {
                        continue;
                    }
                    hit = hitsRegion(toPixelX(hitBuffer[i]) - oX - 3, toPixelY(bounds[i]) - oY - 3, 6, 6);
                }
                if (!hit) {
                    hit = hitsRegion(toPixelX(carPosition[0]) - oX - 3, toPixelY(carPosition[1]) - oY - 3, 6, 6);
                }
            }
            // The countdown is rearmed to 6 and bit 2 cleared, so the next check waits for a new
            // request.
            branchLimit = hit ? 3 : 1;
            branchCount = 6;
            dirtyFlags &= -3;
        }
        switch (branchLimit) {
            case 1:
                slideX -= slideStep();
                if (slideX < 238) {
                    slideX = 238;
                    branchLimit = 2;
                    branchCount = 6;
                    // Returning here skips nothing now, but it marks the moment the panel becomes
                    // fully open.
                    return;
                }
                break;
            case 3:
                slideX += slideStep();
                if (slideX > slideHiddenX()) {
                    slideX = slideHiddenX();
                    branchLimit = 0;
                }
                break;
            default:
                break;
        }
    }

    private static void resetMotion() {
        branchLimit = 0;
        slideX = slideHiddenX();
        dirtyFlags &= -3;
    }

    private static void drawPoints(Graphics graphics2, int x, int y) {
        // Nothing is drawn once the panel's left edge is at or past x = 240.
        if (x - baseY >= 240) {
            return;
        }
        overlayLayer.paint(graphics2, 0, x - baseY, y, 0, 0, 0);
        if (gameState != 48) {
            int fx0 = divFixed(maxSteps, carPosition[0]);
            int fy0 = divFixed(maxSteps, carPosition[1]);
            int fx1 = divFixed(maxSteps, carPos[0]);
            int fy1 = divFixed(maxSteps, carPos[1]);
            int x0 = x + high16(fx0) + bgOffset - baseY;
            int y0 = y + high16(fy0) + blinkTimer;
            int x1 = x + high16(fx1) + bgOffset - baseY;
            int y1 = y + high16(fy1) + blinkTimer;
            int cell = getTileAt(carPos);
            boolean flag = cell == 4 || isFlagSet2(cell) || flagE;
            if (flag) {
                setDrawColor(graphics2, 0xff0000);
                graphics2.drawLine(x1 - 2, y1 - 2, x1 + 2, y1 + 2);
                graphics2.drawLine(x1 - 2, y1 + 2, x1 + 2, y1 - 2);
            } else {
                setDrawColor(graphics2, 0xffffff);
                graphics2.drawRect(x1 - 2, y1 - 2, 4, 4);
            }
            setDrawColor(graphics2, flag ? 0xff0000 : 5866);
            graphics2.drawLine(x0, y0, x1, y1);
            if (flag) {
                accentFont.setTextMode(1);
            } else {
                accentFont.setTextMode(0);
            }
            // The distance label appears only while the panel is fully open. Near the right edge
            // it is anchored at 238 so it stays inside the panel.
            if (branchLimit == 2) {
                String txt = formatValueUnit(distanceValue >> 16);
                accentFont.setText(txt);
                if (x1 < 238 - Sprite.width / 2) {
                    accentFont.drawText(graphics2, txt, x1, y1 + 6, 17);
                } else {
                    accentFont.drawText(graphics2, txt, 238, y1 + 6, 24);
                }
            }
        } else {
            int fx0 = divFixed(maxSteps, exitPath[0]);
            int fy0 = divFixed(maxSteps, exitPath[1]);
            int x0 = x + high16(fx0) + bgOffset - baseY;
            int y0 = y + high16(fy0) + blinkTimer;
            setDrawColor(graphics2, 0xffffff);
            graphics2.drawRect(x0 - cursorRadiusX, y0 - cursorRadiusY, 2 * cursorRadiusX, 2 * cursorRadiusY);
        }
        if (depth == 1) {
            accentFont.setTextMode(0);
            String txt = formatValueUnit(halfDistance(targetPos, position));
            if (x > 240) {
                accentFont.drawText(graphics2, txt, x - baseY / 2 + 5, y - 6, 33);
            } else {
                accentFont.drawText(graphics2, txt, 235, y - 6, 40);
            }
        }
    }

    private static void initLevel() {
        loadResources("/mnmp");
        overlayLayer = new Sprite();
        // selectedLevel indexes cellKinds, so it must be 0 to 2.
        overlayLayer.load(getResource(paletteIndex[cellKinds[selectedLevel]] + currentLevel), 0);
        overlayLayer.setBounds(0, 0, -1, -1);
        overlayLayer.finish();
        releaseResources();
        // Panel metrics are read only after finish(). maxSteps must be set before bgOffset and
        // blinkTimer, which scale path points by it.
        baseY = overlayLayer.getOffset(0);
        baseHeight = overlayLayer.getHeight(0);
        maxOffsetX = absolute(pathX2[1] - targetPos[1]);
        bufferJ = absolute(overlayLayer.getCell(0, 0) - overlayLayer.getCell(0, 1));
        maxSteps = divFixed(bufferJ << 16, maxOffsetX);
        bgOffset = absolute(overlayLayer.getColumnValue(0, 0)) - high16(divFixed(maxSteps, pathX2[0]));
        blinkTimer = absolute(overlayLayer.getCell(0, 0)) - high16(divFixed(maxSteps, pathX2[1]));
        cursorRadiusX = high16(toScreenX(divFixed(maxSteps, toLogicalX(120) << 16 >> 1)));
        cursorRadiusY = high16(toScreenX(divFixed(maxSteps, toLogicalX(148) << 16 >> 1)));
        // Comes last so every new level starts with the panel hidden.
        resetMotion();
    }

    private static void buildTerrain() {
        int total = columnStride * bufferP;
        // Heights are flipped (h becomes 255 - h) before computeNormals reads them, so this loop
        // must stay first. Calling it twice restores the old values.
        for (int z = 0; z < bufferP; z++) {
            for (int x = 0; x < columnStride; x++) {
                int idx = x + z * columnStride;
                gridTiles[idx] = (short)(255 - gridTiles[idx]);
            }
        }
        flagBlocks = new int[3 * total];
        computeNormals();
        int size = 20 * 20;
        columnHeights = new int[size];
        columnOffsets = new int[size];
        columnStarts = new int[size];
        columnEnds = new int[size];
        animPhase = 0;
        int count = 0;
        // enemyFlags must have room for every cellTable row whose column 4 has bit 4 set.
        for (int i = 0; i < bestRecord; i++) {
            if ((cellTable[i][4] & 4) != 0) {
                enemyFlags[count++] = i;
            }
        }
        activeCount = count;
        endTick = activeCount;
    }

    private static void computeNormals() {
        // These are shared static vectors; computing normals overwrites whatever velocity, angles
        // and cameraDir held before.
        int[] up = velocity;
        int[] t = angles;
        int[] p = cameraDir;
        // Starts at 1 because each point reads the row above and the column to the left. Each
        // normal is stored at the top-left corner cell (idx - 1 - columnStride), so the last row
        // and column of flagBlocks stay zero.
        for (int z = 1; z < bufferP; z++) {
            for (int x = 1; x < columnStride; x++) {
                int idx = x + z * columnStride;
                // The low 4 bits of each height are dropped before scaling by 2048.
                int i_xz = (gridTiles[idx - 1 - columnStride] >> 4) << 11;
                int i_x = (gridTiles[idx - columnStride] >> 4) << 11;
                int i_z = (gridTiles[idx - 1] >> 4) << 11;
                int dhdx = i_x - i_xz;
                int dhdz = i_z - i_xz;
                // Slopes are clamped to ±4096 so one sharp step cannot tilt the normal past that
                // limit.
                if (absolute(dhdx) > 4096) {
                    dhdx = signum(dhdx) * 4096;
                }
                if (absolute(dhdz) > 4096) {
                    dhdz = signum(dhdz) * 4096;
                }
                setVector(t, 524288, 0, dhdx);
                setVector(p, 0, 524288, dhdz);
                crossProduct(up, t, p);
                normalizeVector(up);
                int o = (idx - 1 - columnStride) * 3;
                flagBlocks[o++] = up[0];
                flagBlocks[o++] = up[1];
                flagBlocks[o] = up[2];
            }
        }
    }

    private static void updateHeights() {
        int[] pos = isWaterPos(carPosition) ? carPosition : targetPos;
        int height = terrainHeight(pos[0], pos[1]) >> 11;
        for (int z = 0; z < 20; z++) {
            for (int x = 0; x < 20; x++) {
                int idx = x + z * 20;
                int h = columnEnds[idx] & 0xff;
                // Only columns with a nonzero columnStarts entry are recoloured; the others stay
                // zero.
                if (columnStarts[idx] != 0) {
                    columnStarts[idx] = shadeColor((height - h) >> 1);
                }
            }
        }
    }

    // Half-transparent colour for a height difference: grey near zero, blue above, green below.
    private static int shadeColor(int value) {
        int y = absolute(value);
        // Ranges: |value| < 5 gives a fixed colour, 5 to 40 ramps, beyond ±40 gives a fixed
        // colour. All results have top byte 0x80.
        if (y < 5) {
            return -2137063527;
        } else if (value > 0) {
            if (value > 40) {
                return -2141473281;
            }
            return 0x80000000 | (40 - value) * 91 / 40 << 16 | (40 - value) * 23296 / 40 << 8 | 255;
        } else if (value < -40) {
            return -2130732199;
        }

        return 0x80ff0000 | (40 + value) * 155 / 40 << 8 | (40 + value) * 0xff0000 / 40;
    }

    private static void startPlacing() {
        setSelectionActive(true);
        flagBlink = false;
        actorTimers[0] &= -2;
        angularVelocity2 = 0;
        dragAccum = 0;
        autoPilot2 = false;
        animPhase = 0;
        if (levelBand(currentCourse) != 1) {
            setLevel2(nextLevelIndex());
        }
        confirmButton = atan2Vectors(carPos[0] - carPosition[0], carPos[1] - carPosition[1]);
        // targetAngle comes from the target, and angleFrom starts at the car's heading toward
        // carPos.
        targetAngle = atan2Vectors(targetPos[0] - position[0], targetPos[1] - position[1]);
        angleFrom = confirmButton;
        cameraDirty = true;
        buildTrack();
        if (gameState == 0) {
            setStandFrame();
        }
        startLevel(2);
        mapReady = true;
        enterFinishPhase();
    }

    // Whether the next rotation step leaves the window of the given width around the target angle.
    private static boolean inAngleRange(int width) {
        // A still rotation never counts as leaving.
        if (angularVelocity2 == 0) {
            return false;
        }
        int hi = targetAngle + width;
        int lo = targetAngle - width;
        int a0 = angleFrom + angularVelocity2;
        // When the window wraps past 0 or past 4096, the predicted angle is moved to the same side
        // of the circle before comparing. The bounds are exclusive, so landing exactly on lo or hi
        // counts as leaving.
        if (lo < 0 && hi > 0) {
            if (a0 > 2048) {
                a0 -= 4096;
            }
        } else if (lo < 4096 && hi > 4096) {
            if (a0 < 2048) {
                a0 += 4096;
            }
        }
        if (a0 < hi && a0 > lo) {
            return false;
        }
        return true;
    }

    private static void wrapAngle() {
        angleFrom += angularVelocity2;
        // A single add of 4096 only works while one step is smaller than a full turn; maxSpeed is
        // 16.
        if (angleFrom < 0) {
            angleFrom += 4096;
        } else if (angleFrom <= 4096) {
            return;
        }

        angleFrom %= 4096;
    }

    private static void handleKeys() {
        aborted = false;
        // Rotation speeds up by 2 per tick to at most 16, so full speed takes 8 ticks. Drag moves
        // 8192 per tick up to 655360, which is 10.0 in 16.16.
        updateRotation(2, 16, 8192, 655360);
        if ((inputFlags2 & 0x40000) != 0) {
            selectPrev();
            cameraDirty = true;
        }
        if ((inputFlags2 & 0x80000) != 0) {
            selectNext();
            cameraDirty = true;
        }
    }

    private static void updateRotation(int step, int maxSpeed, int dragStep, int maxDrag) {
        // Pressing the opposite direction resets the speed to zero first, so the turn reverses at
        // once. If both masks are set, the positive one wins. Releasing every key stops the turn
        // at once.
        if ((inputFlags & 0x1010) != 0) {
            if (angularVelocity2 < 0) {
                angularVelocity2 = 0;
            }
            angularVelocity2 += step;
            if (angularVelocity2 > maxSpeed) {
                angularVelocity2 = maxSpeed;
            }

        } else if ((inputFlags & 0x2040) != 0) {
            if (angularVelocity2 > 0) {
                angularVelocity2 = 0;
            }
            angularVelocity2 -= step;
            if (angularVelocity2 < -maxSpeed) {
                angularVelocity2 = -maxSpeed;
            }

        } else {
            angularVelocity2 = 0;
        }
        if ((inputFlags & 0x404) != 0) {
            dragAccum += dragStep;
            if (dragAccum > maxDrag) {
                dragAccum = maxDrag;
            }

        } else if ((inputFlags & 0x900) != 0) {
            dragAccum -= dragStep;
            if (dragAccum < -maxDrag) {
                dragAccum = -maxDrag;
            }

        } else {
            dragAccum = 0;
        }
    }
}
