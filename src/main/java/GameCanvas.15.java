import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static final int ENTRY_COUNT = ((GameCanvas) null).entries.length;
    public static final int ENTRY_LIMIT = ENTRY_COUNT;
    public static final int ENTRY_LIMIT_NEXT = ENTRY_LIMIT + 1;
    public static final int ENTRY_BOUND = ENTRY_LIMIT_NEXT - 1;
    public static final int HALF_STEP = absolute(-27) / 3;
    public static final int ENTRY_TOTAL = ENTRY_COUNT;
    /**
     * Each entry is {x, y, anchor}. 17 is TOP | HCENTER and 33 is BOTTOM | HCENTER, about x 120.
     */
    public static final int[][] TEXT_POSITIONS = {{120, 62, 17}, {120, 270, 33}, {120, 64, 17}, {120, 66, 17}, {120, 270, 33},
            {120, 166, 17}, {120, 166, 17}, {120, 160, 17}};
    public static int holdTime = 1500;
    public static int selSum = 0;
    public static int selectionValid = 0;
    public static int keyState;
    public static Sprite font;
    public static int frameCounter;
    public static int selectedIndex = -1;
    public static int previousIndex = -1;
    public static int pageIndex;
    public static long frameTime;
    public static int currentScore;
    public static int levelWidth;
    public static int originX;
    public static int originY;
    public static short[] textOffsets;
    public static int hoverIndex = -1;
    public static int lastKeyPressed = -2;
    public static String[] messages;
    public static int seedValue = 0;
    public static int[] scoreTable;
    public static final int[] START_OFFSET = {0, 0, 73728};
    public static int[] slotValues = new int[44];
    public static int trackCount;
    public static byte[] keyBuffer = new byte[10];
    public static int activeItem;
    public static int[] carPosition = new int[3];
    public static int[] position = new int[3];
    public static int currentCourse;
    public static int[] waypoints;
    public static int[] targetPos;
    public static int[][] cellTable;
    public static int actorCount;
    public static Actor[] actorList;
    public static int[][] collisionMap;
    public static int depth;
    public static int mapWidth2;
    public static int mapHeight2;
    public static int layerCount;
    public static short[] cellIndex2 = null;
    public static byte[] columnState = null;
    public static short[] tileMask = null;
    public static int[] animFrames;
    public static int gameType;
    public static int[] cameraDir = new int[3];
    public static int[] acceleration = new int[3];
    public static int[] columnDeltas = new int[10];
    public static byte[][] byteTables = new byte[7][];
    public static String statusText;
    public static short[] tileCodes = {4625, 4610, 4384, 4369, 4130, 289, 4114, 8704, 528, 8993, 8707, 8497, 8722, 8467, 4402,
            8483, 13073, 4896, 13345, 13075, 12609, 13090, 12836, 8771, 12852, 17426, 5169};
    public static short[] scaleSteps = {232, 256, 234, 256, 236, 256, 240, 256, 244, 256, 250, 256, 256, 256};
    public static int[] courseAngles;
    public static int placingState;
    public static int aimPower;
    public static int aimAngle;
    public static int countdown;
    public static int lastInput;
    public static int lastState;
    public static int elapsed;
    public static int counter;
    public static int steeringValue;
    public static long startTime;
    public static int dirtyFlags;
    public static int animPhase;
    public static int angleFrom;
    public static int targetAngle;
    public static int angleLast;
    public static int angularVelocity2;
    public static int dragAccum;
    public static Sprite finalScreen;
    public static int[] carPos;
    public static int[] camPos;
    public static int bufferSize;
    public static int cellX;
    public static int cellY;
    public static int[] vertX;
    public static int[] vertY;
    public static int[] vertColor;
    public static short[] shortTable2;
    public static int animFrame;
    public static int bossPhase;
    public static int[] cellFlags;
    public static Actor bannerSprite;
    public static int[] pathTurns;
    public static int cameraAngle2;
    public static boolean autoPilot2;
    public static boolean backgroundDrawn;
    public static int hitCount2;
    public static int cosD;
    public static boolean flagBlink;
    public static byte[][] frameData;
    public static byte[] frameIndexMap;
    public static byte[] frameBytes;
    public static short[] edgeX;
    public static short[] edgeY;
    public static short[] edgeZ;
    public static byte[] edgeMark;
    public static int edgeCount;
    public static int candidateIndex;
    public static Image background;
    public static Graphics backBuffer;
    public static Graphics offscreenGraphics;
    public static boolean canAdvance;
    public static int[] eventState;
    public static boolean bossActive;

    private static void drawStatus(Graphics g, int x, int y, int anchor) {
        String s1 = null;
        String s2 = null;
        int strOff1 = 0;

        switch (gameType) {
            case 5:
                strOff1 = 1;
                if (17 == anchor) {
                    s1 = formatValueUnit(halfDistance(targetPos, position));
                } else {
                    s2 = formatValueUnit(halfDistance(targetPos, position));
                }
                break;
            case 48:
                strOff1 = 2;
                y -= 3;
                s1 = _res(179);
                break;
            default:
                break;
        }

        // With anchor 17 (TOP | HCENTER), only s1 is drawn, in the game type's style. Any other
        // anchor draws s1 in style 2 and then s2 in style 1, at the same point.
        if (17 == anchor) {
            if (s1 == null) {
                return;
            }
            drawOutlinedText(g, font, s1, x, y, anchor, 0, strOff1);
            return;
        } else if (s1 != null) {
            drawOutlinedText(g, font, s1, x, y, anchor, 0, 2);
        }

        if (s2 == null) {
            return;
        }
        drawOutlinedText(g, font, s2, x, y, anchor, 0, 1);
    }

    /**
     * Centres the view on the given fixed-point position, clamped to the map.
     */
    private static void scrollView(int x, int y) {
        // 348 << 14 equals 87 << 16, which is half of the 174-pixel view width, so the given point
        // ends up centred. Likewise, 432 << 14 is 108 pixels, half of the 216-pixel height.
        x -= 348 << 14;
        y -= 432 << 14;

        if (x < 0) {
            x = 0;
        }
        // The largest left edge is the map width in pixels minus the view width; for example, 20
        // tiles give 320 - 174 = 146. The upper clamp runs last, so a map narrower than the view
        // produces a negative position.
        int maxPos = (mapWidth2 * 16 - 174) << 16;
        if (x > maxPos) {
            x = maxPos;
        }

        if (y < 0) {
            y = 0;
        }
        maxPos = (mapHeight2 * 16 - 216) << 16;
        if (y > maxPos) {
            y = maxPos;
        }
        // The camera eases toward the target through slots 0 and 1. camPos takes the stepped slot
        // position, not the target itself.
        setSlotMotion(0, x >> 16, 1, bufferSize);
        stepSlotMotion(0);
        setSlotMotion(1, y >> 16, 1, bufferSize);
        stepSlotMotion(1);

        camPos[0] = slotPosition(0) << 16;
        camPos[1] = slotPosition(1) << 16;

        snapCamera();
    }

    private static void drawUnits(Graphics g, int dsx, int dsy) {
        int rx;
        int ry;
        for (int i2 = 0; i2 < 32; i2++) {
            // Both field 1 and field 2 must be 1 for an entry to be drawn. Field 2 is cleared once
            // its layer's animation finishes, so each entry plays through only once.
            if (eventState[cellIndex(i2, 1)] == 1 && eventState[cellIndex(i2, 2)] == 1) {
                rx = toScreenX(high16(eventState[cellIndex(i2, 4)]));
                ry = toScreenY(high16(eventState[cellIndex(i2, 5)]));
                drawLayer(eventState[cellIndex(i2, 3)], g, rx - dsx, ry - dsy);
                if (isSlotDone(eventState[cellIndex(i2, 3)])) {
                    eventState[cellIndex(i2, 2)] = 0;
                }
            }
        }
    }

    private static void drawTrackObjects(Graphics objectLayer, int dx, int dy, int isx, int isy, int width, int height) {
        // Only the rows between the track indices for the visible band, widened by 120 pixels
        // above and below, are scanned. The same 120-pixel margin filters x below.
        int y1 = findTrackIndex((isy - 120) << 16);
        int y2 = findTrackIndex((isy + height + 120) << 16);
        int x1 = isx - 120;
        int x2 = isx + width + 120;
        int xshift = dx - toScreenX(isx);
        int yshift = dy - toScreenY(isy);
        for (int t = y1; t < y2; t++) {
            if ((cellTable[t][4] & 1) != 0 && cellTable[t][3] != 31) {
                int px = cellTable[t][0] >> 16;
                int py = cellTable[t][1] >> 16;
                if (x1 <= px && px <= x2) {
                    int layerIdx = cellTable[t][3];
                    int mode = 0;
                    Sprite layer = getLayer(layerIdx);
                    // Layer 1 always uses frame 29, whatever the row stores.
                    int frameIdx = layerIdx == 1 ? 29 : cellTable[t][9];
                    if (frameIdx >= 0 && layer != null) {
                        layer.paint(objectLayer, frameIdx, toScreenX(px) + xshift, toScreenY(py) + yshift, cellTable[t][10], 0, mode);
                    }
                }
            }
        }
    }

    private static void drawUnitsAt(Graphics g, int dsx, int dsy, int isx, int isy, int width, int height) {
        int xshift = dsx - toScreenX(isx);
        int yshift = dsy - toScreenY(isy);
        for (int u = 0; u < actorCount; u++) {
            // The loop stops at the first empty actor slot. Later actors are not drawn, and the
            // candidate overlay below is skipped as well.
            if (actorList[u] == null) {
                return;
            }
            int screenX = (toScreenX(collisionMap[u][0]) >> 16) + xshift;
            int screenY = (toScreenY(collisionMap[u][1]) >> 16) + yshift;
            if (screenX >= -120 && screenY >= -120 && screenX <= width + 120 && screenY <= height + 120) {
                actorList[u].setPosition(screenX, screenY);
                actorList[u].paint(g);

                // Each visible actor advances its animation on about half of the frames, chosen at
                // random.
                if (randomBelow(2) == 0) {
                    actorList[u].update(frameTime);
                }
            }
        }

        if (candidateIndex >= 0) {
            int px = cellTable[candidateIndex][0] >> 16;
            int py = cellTable[candidateIndex][1] >> 16;
            int layerIdx1 = cellTable[candidateIndex][3];
            if (getLayer(layerIdx1) != null) {
                // Mode 1 applies only to this one paint and is reset to 0 straight after, so the
                // layer's other users are not affected.
                getLayer(layerIdx1).setMode(1);

                getLayer(layerIdx1).paint(g, cellTable[candidateIndex][9], toScreenX(px) + xshift, toScreenY(py) + yshift, cellTable[candidateIndex][10], 0, 0);
                getLayer(layerIdx1).setMode(0);
            }
        }
    }

    private static void drawCompass(Graphics g) {
        // alternates the dash colour every two segments, shifting each frame
        int m = 3 - (frameCounter & 3);
        if (bossActive) {
            m = 0;
        }
        int xoff = 0 - toPixelX(camPos[0]);
        int yoff = 0 - toPixelY(camPos[1]);
        int ox = xoff + toPixelX(position[0]);
        int oy = yoff + toPixelY(position[1]);
        int dx = carPos[0] - position[0];
        int dy = carPos[1] - position[1];
        // The course angle is given in tenths of a degree and is converted to 4096 units per turn;
        // for example, 450 becomes 512.
        int angle = courseAngles[currentCourse] * 4096 / 3600;
        // The arc's peak height is half the car-to-position distance times the tangent of the
        // course angle.
        int len = (int) approxSqrt(((long) dx * (long) dx) + ((long) dy * (long) dy) >> 16) * sinFixed(angle) / (2 * cosFixed(angle)) >> 8;
        int k;
        int kx;
        int ky;
        int nx;
        int ny;
        nx = ox;
        ny = oy;
        for (k = 0; k < 32; k++) {
            kx = xoff + toPixelX((position[0] + (dx * k >> 5)));
            // For k from 0 to 31, the sine argument runs from 0 up to just under 2048, so the
            // offset rises and falls like a half-wave. The last point is 31/32 of the way to
            // carPos, and the >> 12 removes the sine's fixed-point scale.
            ky = yoff + toPixelY((position[1] + (dy * k >> 5))) - (len * sinFixed(k * 2048 >> 5) >> 12);
            // Bit 1 of m gives two yellow segments followed by two green ones. The starting phase
            // shifts with frameCounter, except while the boss is active.
            setDrawColor(g, (m & 2) != 0 ? 0xFFFF22 : 0x77AA00);
            m++;
            g.drawLine(nx, ny, kx, ky);
            nx = kx;
            ny = ky;
        }

    }

    private static void drawMenuPanel(Graphics g) {
        if (isUnitIdle(activeItem) || hasFlag(activeItem)) {
            return;
        }
        clipTo(g, 0, 0, 240, 297);
        setDrawColor(g, 0x000000);
        g.fillRect(0, 0, 240, 34);
        setDrawColor(g, 0x00ffff);
        g.fillRect(0, 32, 240, 2);
        String buf2 = !canAdvance
                ? new StringBuffer().append(_res(19 + maskOf(activeItem))).append("\n").append(_res(174)).toString()
                : _res(175);
        font.setMode(7);
        // The text wraps at 200 pixels and is centred on x 120.
        short[] lengths = font.wrapText(buf2, 200);
        font.drawWrapped(g, buf2, lengths, 120, 17, 0, -1, 3);
    }

    private static void drawMenuItem(Graphics g, int index, int position, int baseFrame) {
        // HALF_STEP is 27 / 3 = 9, so index is capped at 190. 100 maps to frame 27 and 190 maps to
        // 0. There is no lower cap, so 90 gives 30.
        if (index > 100 + HALF_STEP * 10) {
            index = 100 + HALF_STEP * 10;
        }
        bossPhase = 27 - ((index - 100) / 10 * 3);
        drawSprite(g, bossPhase + animFrame, position, baseFrame);
    }

    private static void drawSprite(Graphics graphics, int frame, int x, int y) {
        int w = finalScreen.getWidth(frame);
        int h = finalScreen.getHeight(frame);

        // frames below 38 are drawn centred on the point
        if (frame < 38) {
            finalScreen.paint(graphics, frame, x - (w >> 1), y - (h >> 1), 0, 0, 0);
        } else {
            finalScreen.paint(graphics, frame, x, y, 0, 0, 0);
        }
    }

    private static int angleToScale(int a, int scale) {
        return (100 + (100 * a / (50 - a))) << (scale - 1);
    }

    private static void allocVertexArrays() {
        if (vertColor == null) {
            // 49 entries, one per vertex of the 7 by 7 grid.
            vertColor = new int[49];
        }
        if (vertX == null) {
            vertX = new int[49];
        }
        if (vertY == null) {
            vertY = new int[49];
        }
        if (shortTable2 == null) {
            shortTable2 = new short[49];
        }
    }

    private static int fixedDiv(int a, int b) {
        // The divide happens before the shift, so a 16.16 value becomes a whole 8-pixel cell
        // number. For example, 100 << 16 divided by 8 is 12.5 << 16, which gives cell 12.
        return (a / b) >> 16;
    }

    private static void buildGrid(int tileScaleX, int tileScaleY) {
        cellX = fixedDiv(carPos[0], 8);
        cellY = fixedDiv(carPos[1], 8);

        // The grid origin sits 3 cells (7 >> 1) left of and above the car's cell, which centres
        // the 7 by 7 grid on it.
        vertX[0] = toPixelX((cellX * 8) << 16) - tileScaleX - halfScaleX(22) * (7 >> 1);
        vertY[0] = toPixelY((cellY * 8) << 16) - tileScaleY - halfScaleY(22) * (7 >> 1);

        int k = 0;
        int yOff = vertY[0];
        int xOff;
        for (int y = 0; y < 7; y++) {
            xOff = vertX[0];
            for (int x = 0; x < 7; x++) {
                cellFlags[x + y * 7] = cellType(x - (7 >> 1), y - (7 >> 1));
                // 1000 is only a placeholder, and the second loop overwrites it.
                shortTable2[x + y * 7] = 1000;
                vertX[k] = xOff;
                xOff += halfScaleX(22);
                vertY[k] = yOff;
                k++;
            }

            yOff += halfScaleY(22);
        }

        // Index 24 is cell (3,3), the car's own cell, and it is the height reference.
        shortTable2[24] = 0;
        // This second pass must follow the first, because heightDelta reads neighbouring cellFlags
        // entries, and those must all be filled in before it runs.
        for (int y = 0; y < 7; y++) {
            for (int x = 0; x < 7; x++) {
                int map = x + y * 7;
                if (x != 3 || y != 3) { // the centre cell keeps height 0
                    shortTable2[x + y * 7] = heightDelta(x, y);
                }
                vertColor[map] = colorForHeight(shortTable2[x + y * 7]);
            }

        }
    }

    private static int colorForHeight(short delta) {
        int c;
        if (delta == 0) {
            c = 0x9EFF99;
        } else {
            if (delta > 0) {
                c = 0xFF9B59;
            } else {
                c = 0x5BB5FF;
            }
        }
        return c;
    }

    private static short heightDelta(int x, int y) {
        int dirX = signum(x - (7 >> 1));
        int dirY = signum(y - (7 >> 1));
        short dh;

        dh = 0;
        // walk from the cell back to the centre, summing slope steps
        while (dirX != 0 && dirX * (x - (7 >> 1)) > 0) {
            // Horizontal steps read bits 4 and 8 of the cell passed through, and vertical steps
            // read bits 1 and 2. Each set bit moves the height by 5, with the sign depending on
            // the walk direction.
            if ((cellFlags[(x - dirX) + y * 7] & 4) > 0) {
                dh = (short) (dirX > 0 ? dh - 5 : (dirX < 0 ? dh + 5 : dh));
            }
            if ((cellFlags[(x - dirX) + y * 7] & 8) > 0) {
                dh = (short) (dirX > 0 ? dh + 5 : (dirX < 0 ? dh - 5 : dh));
            }
            x -= dirX;
        }

        // The x walk has already brought x to column 3, so the vertical part of the path always
        // runs down the centre column.
        while (dirY != 0 && dirY * (y - (7 >> 1)) > 0) {
            if ((cellFlags[x + (y - dirY) * 7] & 1) > 0) {
                dh = (short) (dirY > 0 ? dh - 5 : (dirY < 0 ? dh + 5 : dh));
            }
            if ((cellFlags[x + (y - dirY) * 7] & 2) > 0) {
                dh = (short) (dirY > 0 ? dh + 5 : (dirY < 0 ? dh - 5 : dh));
            }
            y -= dirY;
        }

        return dh;
    }

    private static int cellType(int x, int y) {
        int cx = cellX + x;
        int cy = cellY + y;
        cx *= 8;
        cy *= 8;
        int tx = cx >> 4;
        int ty = cy >> 4;
        int rawIdx = tx + ty * mapWidth2;
        int idx = 0;
        // Outside
        if (cx < 0 || cy < 0 || tx >= mapWidth2 || ty >= mapHeight2) {
            return 0;
        }
        idx = cellIndex2[rawIdx] & 0xFFFF;
        if (idx == 0xFFFF) {
            return 0;
        }
        // Each tile holds 16 mask rows, one per pixel row, with bit 15 for column 0; a set bit
        // marks the pixel as blocked, and such a cell reports type 0.
        int data = tileMask[(idx << 4) + (cy & 0xF)];
        if ((data & (0x8000 >> (cx & 0xF))) != 0) {
            return 0;
        }
        idx = columnState[idx];
        idx *= 3;
        if (idx < 0 || idx > animFrames.length) {
            return 0;
        }
        // The code keeps only the signs of the first two entries of the triple. A negative first
        // entry sets bit 8 and a positive one sets bit 4; a negative second entry sets bit 2 and a
        // positive one bit 1. For example, a = -3 and b = 7 give 9.
        int a = animFrames[idx];
        int b = animFrames[idx + 1];

        if (a < 0) {
            if (b < 0) {
                return 10;
            }
            if (b == 0) {
                return 8;
            }
            return 9;
        }
        if (a == 0) {
            if (b < 0) {
                return 2;
            }
            if (b == 0) {
                return 0;
            }
            return 1;
        }
        if (b < 0) {
            return 6;
        }
        if (b == 0) {
            return 4;
        }
        return 5;
    }

    private static void drawGrid(Graphics g, int lineX, int lineY) {
        if (gameType != 0) {
            return;
        }

        for (int y = 0; y < lineY; y++) {
            // Horizontal edges are drawn first, then vertical ones, each coloured by its starting
            // vertex; this only happens in game type 0.
            for (int x = 0; x < lineX - 1; x++) {
                int i = x + y * lineX;
                setDrawColor(g, vertColor[i]);
                g.drawLine(0 + vertX[i], 0 + vertY[i], 0 + vertX[(x + 1) + y * lineX], 0 + vertY[(x + 1) + y * lineX]);
            }
        }
        for (int x = 0; x < lineX; x++) {
            for (int y = 0; y < lineY - 1; y++) {
                int i = x + y * lineX;
                setDrawColor(g, vertColor[i]);
                g.drawLine(0 + vertX[i], 0 + vertY[i], 0 + vertX[x + (y + 1) * lineX], 0 + vertY[x + (y + 1) * lineX]);
            }
        }
    }

    private static void drawShading(Graphics g, int lineX, int lineY) {
        int dh;
        int a;
        int b;
        int x;
        int y;
        if (gameType != 0) {
            return;
        }

        int i = 0;
        setDrawColor(g, (~0));
        for (int iy = 0; iy < lineY; iy++) {
            for (int ix = 0; ix < lineX - 1; ix++) {
                // The dot moves along each edge at a speed that grows with its height difference,
                // and the % wraps it back to the start. With animPhase 10 and dh 5, a = 10000 of
                // 65536. A flat edge gives a = 0, so the dot sits on the far vertex.
                dh = shortTable2[i + 1] - shortTable2[i];
                if (dh < 0) {
                    b = (animPhase * (-dh) * 200) % 65536;
                    a = 65536 - b;
                } else {
                    a = (animPhase * dh * 200) % 65536;
                    b = 65536 - a;
                }
                x = (a * vertX[i] + b * vertX[i + 1]) >> 16;
                y = (a * vertY[i] + b * vertY[i + 1]) >> 16;
                g.drawLine(x - 1, y, x, y);
                i++;
            }
            // This extra step skips the last vertex of each row, which has no right-hand
            // neighbour.
            i++;
        }
        for (int ix = 0; ix < lineX; ix++) {
            for (int iy = 0; iy < lineY - 1; iy++) {
                i = ix + iy * lineX;
                dh = shortTable2[i + lineX] - shortTable2[i];
                if (dh < 0) {
                    b = (animPhase * (-dh) * 200) % 65536;
                    a = 65536 - b;
                } else {
                    a = (animPhase * dh * 200) % 65536;
                    b = 65536 - a;
                }
                x = (a * vertX[i] + b * vertX[i + lineX]) >> 16;
                y = (a * vertY[i] + b * vertY[i + lineX]) >> 16;
                g.drawLine(x, y - 1, x, y);
            }
        }
    }

    // ---- Game logic ----

    private static int rankOf(int index) {
        return pathTurns[index];
    }

    private static void startRound2() {
        // A car resting on water goes back to placing instead of starting the round.
        if (isWaterPos(carPosition)) {
            startPlacing();
            return;
        }

        setSelectionActive(true);

        angularVelocity2 = 0;
        dragAccum = 0;
        cameraAngle2 = 0;
        if (0 != depth) {
            autoPilot2 = false;
        }
        backgroundDrawn = false;
        angleFrom = atan2Fixed(carPos[0] - carPosition[0], carPos[1] - carPosition[1]);
        targetAngle = atan2Fixed(targetPos[0] - carPosition[0], targetPos[1] - carPosition[1]);
        hitCount2 = cosFixed(angleFrom);
        cosD = sinFixed(angleFrom);
        angleLast = angleFrom;
        updateAimAngle();
        if (gameType == 0) {
            setIdleFrame();
        }
        startLevel(0);
        dirtyFlags |= 2;

        int power = (int) (65536L * cosFixed(aimAngle * 4096 / 360) * aimPower / 77824L);
        int dir = power >= 0 ? -1 : 1;
        // When |power| is below 1 << 16, steps ranges from 4 down to 1. For example, a power of
        // 40000 gives steps 4 - 2 = 2 and a delta of -32768. A power of 0 gives steps 4 and a
        // delta of -16384, since dir is -1 for any power of 0 or more.
        int steps = 4 - (absolute(power) >> 14);
        int delta = steps == 0 ? dir * 65536 : dir * (65536 / steps);

        fillColumnDeltas(delta);
        copyVector(acceleration, carPos);
        subtractFrom(acceleration, carPosition);
        acceleration[2] = 0;
        copyVector(cameraDir, acceleration);
        normalizeVector(cameraDir);
        // 655360 is 10 << 16, so the point lies 10 units from carPosition along the direction
        // toward carPos, with z dropped.
        scaleVector(cameraDir, 655360);
        rotate2D(cameraDir, 0, -4096);
        addVectors(cameraDir, carPosition);
        int cell;
        flagBlink = !isFlagSet2(cell = pointCell(cameraDir)) && cell != 4 ? false : false;
        updateSteering();

        if (0 == depth) {
            bannerSprite.setFrame(0);
            bannerSprite.halfHeight = bannerSprite.sprite.frameHeight(0) / 2;
        }
        enterFinishPhase();
    }

    private static void allocEdgeBuffers() {
        for (int i = 0; i < 165; i++) {
            frameData[i] = new byte[200];
        }
        for (int i = 0; i < 165; i++) {
            frameIndexMap[i] = 0;
        }
    }

    private static void setMapByte(int y, int x, int value) {
        // Rows are 65 bytes apart.
        frameBytes[y * 65 + x] = (byte) value;
    }

    private static byte getMapByte(int y, int x) {
        return frameBytes[y * 65 + x];
    }

    private static void clearEdges() {
        edgeCount = 0;
    }

    private static void addEdge(int startPoint, int endPoint, int direction) {
        edgeX[edgeCount] = (short) startPoint;
        edgeY[edgeCount] = (short) endPoint;
        edgeZ[edgeCount] = (short) direction;
        edgeMark[edgeCount] = (byte) (0x00);
        edgeCount++;
    }

    private static void sortEdges() {
        short startPoint, endPoint, direction;
        boolean swapped;
        // bubble sort by row, then by column
        do {
            swapped = false;
            for (int i = 0; i < edgeCount - 1; i++) {
                if ((edgeY[i] > edgeY[i + 1]) || (edgeY[i] == edgeY[i + 1] && edgeX[i] > edgeX[i + 1])) {
                    endPoint = edgeY[i];
                    edgeY[i] = edgeY[i + 1];
                    edgeY[i + 1] = endPoint;
                    startPoint = edgeX[i];
                    edgeX[i] = edgeX[i + 1];
                    edgeX[i + 1] = startPoint;
                    direction = edgeZ[i];
                    edgeZ[i] = edgeZ[i + 1];
                    edgeZ[i + 1] = direction;
                    swapped = true;
                }
            }
        } while (swapped);
        // mark the first and last edge of each row holding more than one edge
        int currentY = -1;
        int startIndex = -1;
        int endIndex = 0;
        int count = 0;
        for (int i = 0; i < edgeCount; i++) {
            if (edgeY[i] != currentY) { // new row
                endIndex = i - 1;
                if (startIndex != -1 && endIndex != -1 && (count = endIndex - startIndex + 1) > 1) {
                    edgeMark[startIndex] = 2;
                    edgeMark[endIndex] = 3;
                }
                startIndex = i;
                currentY = edgeY[i];
            } else {
                edgeMark[i] = ((byte) (i & 1));
            }
        }
        // The last row has no following row to close it, so it is closed here.
        endIndex = edgeCount - 1;
        if (startIndex != -1 && endIndex != -1 && (count = endIndex - startIndex + 1) > 1) {
            edgeMark[startIndex] = 2;
            edgeMark[endIndex] = 3;
        }
    }
}
