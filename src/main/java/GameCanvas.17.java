import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
  public static final int[] cellKinds = new int[]{0, 1, 2};
  public static final int FIRST_ROW_Y = GameCanvas.columnCount;
  public static final int MAX_SCALE = FIRST_ROW_Y + 1;
  public static final int maxIndex = MAX_SCALE - 1;
  public static final int HALF_STEP = absolute(-27) / 3;
  public static final int cellCount = GameCanvas.columnCount;
  public static final int CELL_SIZE = 95 / (GameCanvas.columnCount + 2);
  public static int frameCount = 0;
  public static int screenState = -1;
  public static int stateValue;
  public static int stateTimer;
  public static int stateStep;
  public static long frameTime;
  public static boolean dragging = false;
  public static Sprite[] sprites;
  public static int keyFlags;
  public static int inputFlags;
  public static int inputFlags2;
  public static int pointerX;
  public static int pointerY;
  public static int[] actorTimers = new int[44];
  public static int selectedLevel;
  public static int activeItem;
  public static int[] carPosition = new int[3];
  public static int[][] cellTable;
  public static Actor[] actorList;
  public static int depth;
  public static int mapWidth2;
  public static int mapHeight2;
  public static byte[] cellMarkers = null;
  public static byte[] carBytes;
  public static Sprite dialogFont = null;
  public static short[] cellIndex2 = null;
  public static byte[] cellData = null;
  public static byte[] cellBits;
  public static Sprite hudLayer = null;
  public static byte[] layerData = null;
  public static int bonusPoints;
  public static int columnRuns;
  public static byte[] levelData4;
  public static byte[] packedIndices;
  public static Sprite boardScreen;
  public static Sprite backdrop;
  public static int gameState;
  public static int[] cameraHistory = new int[3];
  public static int[] hitBuffer = new int[10];
  public static int[] dragOrigin = new int[2];
  public static byte[][] frameBuffers = new byte[7][];
  public static byte[][] levelData3 = new byte[7][];
  public static String statusText;
  public static short[] glyphWidths;
  public static int itemIndex;
  public static int itemCount;
  public static int clickCount;
  public static int blinkCounter;
  public static int frameCounter;
  public static int levelCount;
  public static int score;
  public static int bestScore;
  public static int dirtyFlags;
  public static boolean cameraDirty;
  public static int angleFrom;
  public static int angleLast;
  public static int angularVelocity2;
  public static int dragAccum;
  public static int distanceValue;
  public static int[] camBase;
  public static int[] carPos;
  public static Actor bannerSprite;
  public static Actor idleTimer;
  public static Actor fadeEffect;
  public static int cameraAngle2;
  public static boolean backgroundDrawn;
  public static int targetAngle2;
  public static boolean aborted;
  public static int[][] shadeTable;
  public static boolean flipped;
  public static boolean targetHit;
  public static int candidateIndex;
  public static boolean mapDirty;
  public static int[] drawOrder;
  public static int drawOrderCount;
  public static int[] clearBuffer;
  public static int[] columnDeltas;
  public static int cursorX;
  public static int cursorY2;
  public static int dragStartX;
  public static int dragStartY;
  public static int captionIndex;
  public static int dragEndY;
  public static boolean gameStarted;
  public static Image background;
  public static Graphics graphicsContext;
  public static Graphics backBuffer;
  public static Sprite currentScreen2;
  public static Sprite altFont;
  public static int[] stackValues;
  public static int overlayValue;
  public static int stackDepth;
  public static boolean bossActive;
  public static boolean buttonHeld;

  /**
   * Sets the per-strip scroll speed. For kind 0, the top two strips stay still and the next two
   * move at half speed. Otherwise the top four stay still. Example: length 6 and kind 0 give {d,
   * d, d/2, d/2, 0, 0}. selectedLevel must index cellKinds (0..2).
   */
  private static void fillColumnDeltas(int totalDelta) {
    boolean storeHalf;
    int top;

    if (cellKinds[selectedLevel] == 0) {
      top = columnDeltas.length - 1 - 2;
      storeHalf = true;
    } else {
      top = columnDeltas.length - 1 - 4;
      storeHalf = false;
    }

    for (int i = top + 1; i < columnDeltas.length; ++i) {
      columnDeltas[i] = 0;
    }

    // in the first kind the two topmost active columns move at half speed
    if (storeHalf) {
      columnDeltas[top--] = totalDelta >> 1;
      columnDeltas[top--] = totalDelta >> 1;
    }

    for (int i = top; i >= 0; --i) {
      columnDeltas[i] = totalDelta;
    }
  }

  /**
   * Each strip is 22 pixels high and the strips are stacked upward from bottom. Offsets advance
   * only while gameState is neither 2 nor 18 and frameCounter is non-zero.
   */
  private static void drawColumns(final Graphics g, final int bottom) {
    if (gameState != 2 && gameState != 18 && frameCounter != 0) {
      for (int i = columnRuns - 1; i >= 0; --i) {
        clearBuffer[i] += columnDeltas[i];
      }
    }

    final int worldBase = cameraAngle2;
    final int worldWidth = bonusPoints * 22;
    int dataOffset = 0;
    int screenY = bottom - columnRuns * 22;

    for (int col = 0; col < columnRuns; ++col) {
      // clearBuffer holds 16.16 fixed-point offsets. The result is wrapped into 0..worldWidth-1 so
      // the strip repeats horizontally.
      int wrappedX = worldBase + (clearBuffer[col] >> 16);

      for (; wrappedX < 0; wrappedX += worldWidth) {
      }
      while (wrappedX >= worldWidth) {
        wrappedX -= worldWidth;
      }

      int startIndex = tileCol(wrappedX);
      // The loop runs to count inclusive, adding one tile to cover the partly visible tile at the
      // right edge of the 240 pixel width.
      int count = tileCol(wrappedX + 240 + 1) - startIndex;
      int screenX = -tileRow(wrappedX);

      for (int i = 0; i <= count; ++i) {
        final int cell = startIndex + dataOffset;
        // Rotations are packed 2 bits per cell, four to a byte, with the first cell in the top
        // bits. Example: cell 5 is byte 1 shifted right by 4.
        final int rotation = (packedIndices[cell >> 2] >> 6 - ((cell & 3) << 1)) & 3;
        boardScreen.drawTile(g, levelData4[cell], screenX, screenY, rotation);
        startIndex++;
        if (startIndex >= bonusPoints) {
          startIndex = 0;
        }
        screenX += 22;
      }

      // Each strip uses its own row of bonusPoints tiles.
      dataOffset += bonusPoints;
      screenY += 22;
    }
  }

  /**
   * Bit 1 of inputFlags2 starts a round in any intro phase. The other controls act only in
   * gameState 0.
   */
  private static void updateInput2() {
    aborted = false;

    if (!isIntroPhase()) {
      return;
    }

    if ((inputFlags2 & 1) != 0) {
      startRound();
      return;
    }

    if (gameState != 0) {
      return;
    }

    if ((inputFlags2 & 131072) != 0) {
      flipped = !flipped;
    }

    if ((inputFlags2 & 262144) != 0) {
      selectPrev();
      dirtyFlags |= 2;
      cameraDirty = true;
    }

    if ((inputFlags2 & 524288) != 0) {
      selectNext();
      dirtyFlags |= 2;
      cameraDirty = true;
    }

    if ((inputFlags & 0x1010) != 0) {
      angularVelocity2 = 15;

      // At the ±120 edge, turning either stops while locked or ends the intro by starting the
      // round.
      if (cameraAngle2 <= -120) {
        if (isLocked()) {
          angularVelocity2 = 0;
        } else {
          aborted = true;
          startRound();
          return;
        }
      }
    } else if ((inputFlags & 0x2040) != 0) {
      angularVelocity2 = -15;
      if (cameraAngle2 >= 120) {
        if (isLocked()) {
          angularVelocity2 = 0;
        } else {
          aborted = true;
          startRound();
          return;
        }
      }
    } else {
      angularVelocity2 = 0;
    }

    // dragAccum ramps by one per frame and is held within -10..10. Releasing both direction flags
    // resets it to 0.
    if ((inputFlags & 0x0404) != 0) {
      ++dragAccum;
      if (dragAccum <= 10) {
        return;
      }
      dragAccum = 10;
    } else {
      if ((inputFlags & 0x0900) == 0) {
        dragAccum = 0;
        return;
      }

      --dragAccum;
      if (dragAccum >= -10) {
        return;
      }
      dragAccum = -10;
    }
  }

  /**
   * distanceValue is 16.16 fixed point, kept between 1.0 and the limit from
   * clampCost(getMinRow()). It changes by dragAccum whole units per frame.
   */
  private static void updateSteering() {
    if (cameraDirty) {
      angleFrom = atan2Vectors(carPos[0] - carPosition[0],
          carPos[1] - carPosition[1]);
      distanceValue = distance(carPosition, carPos);
      angularVelocity2 = 0;
      dragAccum = 0;
    }

    if (inAngleRange(819)) {
      angularVelocity2 = 0;
    }

    final int prevVelocity = angularVelocity2;
    wrapAngle();
    distanceValue += dragAccum << 16;
    if (distanceValue < 65536) {
      distanceValue = 65536;
    }

    final int maxDistance = clampCost(getMinRow()) << 16;
    if (distanceValue > maxDistance) {
      distanceValue = maxDistance;
    }

    final boolean moved = prevVelocity != 0 || dragAccum != 0;
    if (moved) {
      selectNextRow(distanceValue >> 16);
      dirtyFlags |= 2;
    }

    if (moved || cameraDirty) {
      final long dxFixed = (long) cosFixed(angleFrom) * distanceValue >> 11;
      final long dyFixed = (long) sinFixed(angleFrom) * distanceValue >> 11;
      carPos[0] = carPosition[0] + (int) dxFixed;
      // Subtracted, so a positive sine moves the position toward smaller y.
      carPos[1] = carPosition[1] - (int) dyFixed;
      clampScroll();
      mapDirty = true;
    }

    if (angularVelocity2 != 0 || cameraDirty) {
      final int actorScale = isWaterPos(carPosition) ? 832 : 1500;
      // Angles wrap at 4096. With scale 1500 the limit is 375, which maps to exactly 480 * 375 /
      // 1500 = 120, the clamp bound. With 832 the limit is 208.
      final int localAngleLimit = actorScale * 120 / 480;
      int angleDiff = angleLast - angleFrom;

      if (angleDiff < -localAngleLimit) {
        angleDiff += 4096;
        angleDiff %= 4096;
      } else if (angleDiff > localAngleLimit) {
        angleDiff -= 4096;
        angleDiff %= 4096;
      }

      cameraAngle2 = 480 * angleDiff / 1500;
      if (cameraAngle2 < -120) {
        cameraAngle2 = -120;
      }
      if (cameraAngle2 > 120) {
        cameraAngle2 = 120;
      }

      if (cameraAngle2 >= -120 && cameraAngle2 <= 120) {
        targetAngle2 = atan2Vectors(carPos[0] - camBase[0],
            carPos[1] - camBase[1]);
      }

      updateAimAngle();
      backgroundDrawn = false;
      dirtyFlags |= 2;
    }

    final int aimDistance = halfDistance(camBase, carPos);
    checkHit(aimDistance);

    if (fadeEffect != null) {
      if (fadeEffect.isFinished()) {
        fadeEffect = null;
      } else {
        fadeEffect.update(frameTime);
      }
    }

    tickPhase();

    if (angularVelocity2 < 0) {
      if (!bannerSprite.isFinished()) {
        bannerSprite.update(frameTime);
      }
    } else if (angularVelocity2 > 0) {
      // A positive velocity plays the banner backwards. The flag is restored right after so other
      // updates see it forward.
      bannerSprite.reversed = true;
      if (!bannerSprite.isFinished()) {
        bannerSprite.update(frameTime);
      }
      bannerSprite.reversed = false;
    }

    // Cleared last, so the recompute steps above run once per change.
    cameraDirty = false;
    idleTimer.update(frameTime);
  }

  /**
   * Runs the aim test once per map change, and only while the active unit is idle and nothing is
   * locked. The first rectangle that contains the test point wins and sets bit 0 of clickCount.
   */
  private static void checkHit(final int aimDistance) {
    if (mapDirty) {
      candidateIndex = -1;
      targetHit = false;
    }

    if (!isUnitIdle(activeItem)) {
      return;
    }

    if (!mapDirty || isLocked()) {
      return;
    }

    mapDirty = false;
    final int stepScaled = (cameraAngle2 << 16) / 135;
    final int distSq = aimDistance * aimDistance;

    for (int i = drawOrderCount - 1; i >= 0; --i) {
      final int obj = drawOrder[i];

      switch (cellTable[obj][3]) {
        case 0:
        case 31:
          // Only objects within aimDistance are tested. That keeps the 16.16 ratio under the
          // square root at most 1.0.
          if (cellTable[obj][5] > distSq) {
            continue;
          }

          final int baseX = cellTable[obj][6];
          final int baseY = cellTable[obj][7];
          final int cameraScaledX = ((cameraAngle2 << 16) - stepScaled * baseY) >> 16;
          final int localOffsetX = baseX - cameraScaledX - 120;
          final int worldOffsetY = baseY + 132;
          final int[] drawArgs = new int[4];
          int normalizedDistance = 128 - (128 * (int) approxSqrt((long) ((cellTable[obj][5] << 16) / distSq)) >> 8);
          int[] shadeRow = shadeTable[normalizedDistance];
          final Sprite targetActor = getTileLayer(obj);

          if (cellTable[obj][8] < 0) {
            continue;
          }

          final int tileCount = targetActor.getRectCount(cellTable[obj][8]);
          for (int t = 0; t < tileCount; ++t) {
            if (targetActor == null) {
              continue;
            }
            if (targetActor.getHitboxCount(cellTable[obj][8]) <= 0) {
              continue;
            }

            targetActor.getRect(drawArgs, cellTable[obj][8], t);

            // Positive rectangle y values are taken 255 lower.
            if (drawArgs[1] > 0) {
              drawArgs[1] -= 255;
            }

            drawArgs[0] += localOffsetX;
            drawArgs[1] += worldOffsetY;
            // Turns width and height into right and bottom edges for the inclusive containment
            // test.
            drawArgs[2] += drawArgs[0];
            drawArgs[3] += drawArgs[1];

            final int testPointX = shadeRow[0];
            final int testPointY = shadeRow[1];
            if (testPointX >= drawArgs[0] && testPointY >= drawArgs[1] && testPointX <= drawArgs[2] && testPointY <= drawArgs[3]) {
              candidateIndex = 128 - normalizedDistance;
              targetHit = true;
              clickCount |= 1;
              return;
            }

            // later rectangles are tested against the middle row
            normalizedDistance = 64;
            shadeRow = shadeTable[64];
          }
          break;

        default:
          break;
      }
    }
  }

  private static void drawHud(final Graphics g) {
    if (screenState != 4 || isInGame()) {
      if (dragging && !buttonHeld) {
        g.setColor(15533863);
        g.drawRect(1, 3, 30, 33);
        g.setColor(10745012);
      } else {
        g.setColor(30888);
        g.fillRect(1, 3, 30, 33);
        g.setColor(-4853247);
      }

      g.fillRect(2, 4, 28, 31);
      sprites[31].drawFrame(g, 0, 6, 10, 0, 0, 0);
    }
  }

  private static void drawRegion(final int x, final int y, final int w, final int h) {
    GameCanvas.clipTo(graphicsContext, x, y, w, h);
  }

  /**
   * Marker value 255 and overlay value 65535 mean an empty cell. Overlay keys beyond glyphWidths
   * are always drawn with rotation 0.
   */
  private static void drawCell(final Graphics g, final int index, int x, int y) {
    if (depth == 1) {
      if (index < 0 || index >= GameCanvas.cellMarkers.length) {
        return;
      }

      int key;
      int layer;
      if ((key = GameCanvas.cellMarkers[index] & 255) != 255) {
        final int rot = GameCanvas.carBytes[index >> 2] >> 6 - ((index & 3) << 1) & 3;
        GameCanvas.dialogFont.drawTile(g, key, x, y, rot);
      }

      if ((key = GameCanvas.cellIndex2[index] & 0xffff) != 65535) {
        if (key < GameCanvas.glyphWidths.length) {
          layer = GameCanvas.cellBits[index >> 2] >> 6 - ((index & 3) << 1) & 3;
        } else {
          layer = 0;
        }

        GameCanvas.hudLayer.drawTile(g, key, x, y, layer);
      }
    }

  }

  /**
   * Scrolls the 12 by 15 tile window toward a target given in 16 units per tile. Only the newly
   * exposed strip is redrawn. A jump of a whole window or more, or the first call after
   * gameStarted, redraws everything.
   */
  private static void scrollView2(final int targetX, final int targetY) {
    final int mapW = GameCanvas.mapWidth2;
    final int mapH = GameCanvas.mapHeight2;
    int c = 0;
    boolean fullCopy = gameStarted;

    int delta;
    if (!fullCopy) {
      delta = targetX - (GameCanvas.dragStartX << 4);
      if (delta < 0) {
        // Rounds up. Example: delta -1 gives one column, and -17 gives two.
        c = -delta + 15 >> 4;
        if (c >= 12) {
          fullCopy = true;
        } else {
          GameCanvas.dragStartX -= c;
          GameCanvas.captionIndex -= c;
          if (GameCanvas.captionIndex < 0) {
            // captionIndex and dragEndY stay in 0..11 and 0..14 as offsets into the ring buffer.
            GameCanvas.captionIndex += 12;
          }

          GameCanvas.drawWindow(GameCanvas.dragStartX, GameCanvas.dragStartY, c, 15);
        }
      } else if (delta > 18) {
        c = delta - 1 >> 4;
        if (c >= 12) {
          fullCopy = true;
        } else {
          // Keeps the window inside the map width when scrolling right.
          if (GameCanvas.dragStartX + 12 + c > mapW) {
            c = mapW - 12 - GameCanvas.dragStartX;
          }

          GameCanvas.dragStartX += c;
          GameCanvas.captionIndex += c;
          if (GameCanvas.captionIndex >= 12) {
            GameCanvas.captionIndex -= 12;
          }

          GameCanvas.drawWindow(GameCanvas.dragStartX + 12 - c, GameCanvas.dragStartY, c, 15);
        }
      }
    }

    if (!fullCopy) {
      delta = targetY - (GameCanvas.dragStartY << 4);
      if (delta < 0) {
        c = -delta + 15 >> 4;
        if (c >= 15) {
          fullCopy = true;
        } else {
          GameCanvas.dragStartY -= c;
          GameCanvas.dragEndY -= c;
          if (GameCanvas.dragEndY < 0) {
            GameCanvas.dragEndY += 15;
          }

          GameCanvas.drawWindow(GameCanvas.dragStartX, GameCanvas.dragStartY, 12, c);
        }
      } else if (delta > 24) {
        c = delta - 1 >> 4;
        if (c >= 15) {
          fullCopy = true;
        } else {
          if (GameCanvas.dragStartY + 15 + c > mapH) {
            c = mapH - 15 - GameCanvas.dragStartY;
          }

          GameCanvas.dragStartY += c;
          GameCanvas.dragEndY += c;
          if (GameCanvas.dragEndY >= 15) {
            GameCanvas.dragEndY -= 15;
          }

          GameCanvas.drawWindow(GameCanvas.dragStartX, GameCanvas.dragStartY + 15 - c, 12, c);
        }
      }
    }

    if (fullCopy) {
      GameCanvas.dragStartX = targetX >> 4;
      GameCanvas.dragStartY = targetY >> 4;
      GameCanvas.captionIndex = 0;
      GameCanvas.dragEndY = 0;
      // Past the right or bottom edge, the window is pinned and the excess goes into the ring
      // offset instead.
      if (GameCanvas.dragStartX > mapW - 12) {
        GameCanvas.captionIndex = GameCanvas.dragStartX - (mapW - 12);
        GameCanvas.dragStartX = mapW - 12;
      }

      if (GameCanvas.dragStartY > mapH - 15) {
        GameCanvas.dragEndY = GameCanvas.dragStartY - (mapH - 15);
        GameCanvas.dragStartY = mapH - 15;
      }

      if (GameCanvas.bossActive) {
        GameCanvas.captionIndex = 0;
        GameCanvas.dragEndY = 0;
      }

      // A negative top row draws only the rows from 0 that exist.
      if (GameCanvas.dragStartY < 0) {
        GameCanvas.drawWindow(GameCanvas.dragStartX, 0, 12, 15 + GameCanvas.dragStartY);
      } else {
        GameCanvas.drawWindow(GameCanvas.dragStartX, GameCanvas.dragStartY, 12, 15);
      }
    }

    // Cleared so that only one full redraw is forced.
    GameCanvas.gameStarted = false;
    GameCanvas.cursorX = targetX;
    GameCanvas.cursorY2 = targetY;
  }

  private static void drawWindow(int x, int y, final int w, final int h) {
    final int mapW = GameCanvas.mapWidth2;
    int right = x + w;
    int bottom = y + h;
    if (x < GameCanvas.dragStartX) {
      x = GameCanvas.dragStartX;
    }

    if (right > GameCanvas.dragStartX + 12) {
      right = GameCanvas.dragStartX + 12;
    }

    if (y < GameCanvas.dragStartY) {
      y = GameCanvas.dragStartY;
    }

    if (bottom > GameCanvas.dragStartY + 15) {
      bottom = GameCanvas.dragStartY + 15;
    }

    // The area is first clipped to the 12 by 15 tile window. A request lying wholly outside it
    // draws nothing and flushes nothing.
    if (x < right && y < bottom) {
      GameCanvas.drawRegion(0, 0, 264, 330);
      // Map cells are stored row by row, so cell (x, y) is at y * mapW + x.
      int c = y * mapW;
      // The ring offsets captionIndex and dragEndY turn a map tile into its slot in the wrapping
      // buffer.
      int startX = tileToPixel((x + (GameCanvas.captionIndex - GameCanvas.dragStartX)) % 12);
      int startY = tileToPixel((y + (GameCanvas.dragEndY - GameCanvas.dragStartY)) % 15);
      if (w == 1) {
        int py = startY;

        for (int i = y; i < bottom; ++i) {
          if (py >= 330) {
            py -= 330;
          }

          drawCell(GameCanvas.graphicsContext, x + c, startX, py);
          c += mapW;
          py += 22;
        }
      } else if (h == 1) {
        int px = startX;

        for (int i = x; i < right; ++i) {
          if (px >= 264) {
            px -= 264;
          }

          drawCell(GameCanvas.graphicsContext, i + c, px, startY);
          px += 22;
        }
      } else {
        int px = startX;

        for (int i = x; i < right; ++i) {
          if (px >= 264) {
            px -= 264;
          }

          int col = c;
          int py = startY;
          for (int j = y; j < bottom; ++j) {
            if (py >= 330) {
              py -= 330;
            }

            drawCell(GameCanvas.graphicsContext, i + col, px, py);
            col += mapW;
            py += 22;
          }

          px += 22;
        }
      }

      // the buffer wraps every 12 columns and 15 rows, so the area is flushed in up to four pieces
      final int colStart = (x + GameCanvas.captionIndex - GameCanvas.dragStartX) % 12;
      final int colEnd = (right - 1 + GameCanvas.captionIndex - GameCanvas.dragStartX) % 12 + 1;
      final int rowStart = (y + GameCanvas.dragEndY - GameCanvas.dragStartY) % 15;
      final int rowEnd = (bottom - 1 + GameCanvas.dragEndY - GameCanvas.dragStartY) % 15 + 1;
      int lastX;
      int lastY;
      int lastW;
      int lastH;
      if (colStart < colEnd) {
        if (rowStart < rowEnd) {
          lastX = colStart;
          lastY = rowStart;
          lastW = colEnd - colStart;
          lastH = rowEnd - rowStart;
        } else {
          GameCanvas.drawWrapped(colStart, rowStart, colEnd - colStart, 15 - rowStart);
          lastX = colStart;
          lastY = 0;
          lastW = colEnd - colStart;
          lastH = rowEnd;
        }
      } else if (rowStart < rowEnd) {
        GameCanvas.drawWrapped(colStart, rowStart, 12 - colStart, rowEnd - rowStart);
        lastX = 0;
        lastY = rowStart;
        lastW = colEnd;
        lastH = rowEnd - rowStart;
      } else {
        GameCanvas.drawWrapped(colStart, rowStart, 12 - colStart, 15 - rowStart);
        GameCanvas.drawWrapped(colStart, 0, 12 - colStart, rowEnd);
        GameCanvas.drawWrapped(0, rowStart, colEnd, 15 - rowStart);
        lastX = 0;
        lastY = 0;
        lastW = colEnd;
        lastH = rowEnd;
      }

      GameCanvas.drawWrapped(lastX, lastY, lastW, lastH);
    }
  }

  /**
   * Turns a buffer tile rectangle back into map units (16 per tile) by undoing the ring offsets.
   * Nothing is drawn unless depth is 1.
   */
  private static void drawWrapped(final int x, final int y, final int w, final int h) {
    final int pw = tileToPixel(w);
    final int ph = tileToPixel(h);
    final int px = tileToPixel(x);
    final int py = tileToPixel(y);
    GameCanvas.drawRegion(px, py, pw, ph);
    int col = x - GameCanvas.captionIndex;
    if (col < 0) {
      col += 12;
    }
    final int lx = (col + GameCanvas.dragStartX) << 4;
    int row = y - GameCanvas.dragEndY;
    if (row < 0) {
      row += 15;
    }
    final int ly = (row + GameCanvas.dragStartY) << 4;
    switch (GameCanvas.depth) {
      case 1:
        GameCanvas.drawTrackObjects(GameCanvas.graphicsContext, px, py, lx, ly, pw, ph);
        break;
      default:
        break;
    }

  }

  /**
   * Copies the ring buffer to a 240 by 297 view in up to four pieces. The split point is where the
   * buffer wraps at 264 and 330.
   */
  private static void paintView(final Graphics g) {
    GameCanvas.backBuffer = g;
    final int baseX = GameCanvas.tileToPixel(GameCanvas.captionIndex);
    final int baseY = GameCanvas.tileToPixel(GameCanvas.dragEndY);
    // The cursor counts 16 units per tile and tiles are 22 pixels wide. Example: 8 units past the
    // window edge is 8 * 22 / 16 = 11 pixels.
    int offX = baseX + (GameCanvas.cursorX - GameCanvas.dragStartX * 16) * 22 / 16;
    int offY = baseY + (GameCanvas.cursorY2 - GameCanvas.dragStartY * 16) * 22 / 16;
    if (offX > 264) {
      offX -= 264;
    }

    if (offY > 330) {
      offY -= 330;
    }

    // With offX at most 24, the 240 pixel view ends by 264 and needs no horizontal split. The same
    // holds for offY at most 33, since 33 + 297 = 330.
    boolean applyX = offX < baseX || offX <= 24;
    boolean applyY = offY < baseY || offY <= 33;
    int rx;
    int ry;
    int rw;
    int rh;
    int tx;
    int ty;
    if (applyX) {
      if (applyY) {
        rx = 0;
        ry = 0;
        rw = 240;
        rh = 297;
        tx = 0 - offX;
        ty = 0 - offY;
      } else {
        final int splitH = 330 - offY;
        GameCanvas.drawOffsetRegion(0, 0, 240, splitH, 0 - offX, 0 - offY);
        rx = 0;
        ry = 0 + splitH;
        rw = 240;
        rh = 297 - splitH;
        tx = 0 - offX;
        ty = 0 + splitH;
      }
    } else if (applyY) {
      final int splitW = 264 - offX;
      GameCanvas.drawOffsetRegion(0, 0, splitW, 297, 0 - offX, 0 - offY);
      rx = 0 + splitW;
      ry = 0;
      rw = 240 - splitW;
      rh = 297;
      tx = 0 + splitW;
      ty = 0 - offY;
    } else {
      final int splitW = 264 - offX;
      final int splitH = 330 - offY;
      GameCanvas.drawOffsetRegion(0, 0, splitW, splitH, 0 - offX, 0 - offY);
      GameCanvas.drawOffsetRegion(0 + splitW, 0, 240 - splitW, splitH, 0 + splitW, 0 - offY);
      GameCanvas.drawOffsetRegion(0, 0 + splitH, splitW, 297 - splitH, 0 - offX, 0 + splitH);
      rx = 0 + splitW;
      ry = 0 + splitH;
      rw = 240 - splitW;
      rh = 297 - splitH;
      tx = 0 + splitW;
      ty = 0 + splitH;
    }

    GameCanvas.drawOffsetRegion(rx, ry, rw, rh, tx, ty);
    // backBuffer is only meant to be set while this method is drawing.
    GameCanvas.backBuffer = null;
  }

  private static void drawOffsetRegion(final int cx, final int cy, final int cw, final int ch, final int tx, final int ty) {
    GameCanvas.clipTo(GameCanvas.backBuffer, cx, cy, cw, ch);
    GameCanvas.backBuffer.drawImage(GameCanvas.background, tx, ty, 0);
  }

  /**
   * Replaces the screen stack with a single entry and removes any overlay.
   */
  private static void setScreen(final Sprite n, final int h) {
    GameCanvas.currentScreen2 = n;
    GameCanvas.stackDepth = 1;
    GameCanvas.stackValues[0] = h;
    GameCanvas.altFont = null;
  }

  private static void setOverlay(final Sprite n, final int h) {
    GameCanvas.altFont = n;
    GameCanvas.overlayValue = h;
  }
}
