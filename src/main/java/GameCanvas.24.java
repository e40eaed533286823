import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
  public static final int[] cellKinds = { 0, 1, 2 };

  /**
   * This is 3, the length of cellKinds. FIRST_ROW_Y, MAX_SCALE, maxIndex and cellCount follow from
   * it as 3, 4, 3 and 3.
   */
  public static final int columnCount = cellKinds.length;

  public static final int FIRST_ROW_Y = GameCanvas.columnCount;

  public static final int MAX_SCALE = GameCanvas.FIRST_ROW_Y + 1;

  public static final int maxIndex = GameCanvas.MAX_SCALE - 1;

  public static final int HALF_STEP = ((absolute(-27)) / 3);

  public static final int cellCount = GameCanvas.columnCount;

  /**
   * 95 / (3 + 2) = 19.
   */
  public static final int cellSize = (95 / (GameCanvas.columnCount + 2));

  public static int timeLimit = 1500;

  public static int counter = 0;

  public static boolean introDone = false;

  public static int gameState2;

  public static int level;

  public static boolean exitRequested2 = false;

  public static Sprite titleFont, effectSprite, backgroundSprite;

  public static Sprite checkSprite, arrowSprite, font, fontSmall, menuSprite;

  public static String playerName;

  public static int frameCounter3,
  pendingAction = -1;

  public static int coinValue;

  public static long elapsedTime;

  public static Sprite[] sprites;

  public static long keyPressed;

  public static int inputFlags2, cameraX3;

  public static int[] resourceOffsets;

  public static byte[] dataBlock;

  public static short[] shortTable;

  public static boolean confirmed;

  public static int bonus = 0;

  public static short[] bigCharWidths;

  public static int actorCount;

  public static boolean[] columnLocked = new boolean[4];

  public static int difficulty = 0;

  public static int modeIndex;

  public static int selectedLevel;

  public static int currentLevel;

  public static int levelIndex;

  public static int cursorPos;

  public static byte[][] answerGrid = new byte[10][18];

  public static int[] cellScores = new int[10];

  public static int activeItem, scrollOffset = 0, currentCourse;

  public static int actionTimer;

  public static int mapWidth, mapHeight;

  public static short[] cellIndex = null;

  public static int bonusPoints;

  public static Sprite soundPlayer;

  public static final int fixedOne = GameCanvas.divFixed(655360, 65536);

  public static int gameState;

  public static short[] itemIds = new short[10];

  public static int[][] frameIndexes = new int[2][];

  public static int cursorY;

  public static int[] bitMasks;

  public static int rankValue = 0,
  baseValue;

  public static int[] layoutY;

  public static Sprite bannerSprites, alternateTiles;

  public static byte[] encodedData;

  public static short[] columnFlags;

  public static int[] colorTable, pointTable, bonusTable, bufferS;

  public static int phase;

  public static int bufferP;

  public static short[] gridTiles;

  public static int animTimer, activeCount, boostLevel, bounceOffset2;

  public static int bufferSize;

  public static int bestScore2;

  public static int animFrame;

  public static boolean finished = false;

  public static int bonusTotal;

  public static int bossPhase;

  public static Actor cursorActor, idleTimer;

  public static int cameraAngle2,
  targetAngle2;

  public static int hitCount2, cosD, edgeCount, candidateIndex;

  public static Image backgroundImage;

  public static Graphics offscreenGraphics;

  public static Hashtable hashCache;

  public static int difficulty4;

  public static int currentScreen;

  public static int dirtyMask;

  public static int[] keyState;

  public static int currentIndex;

  public static int itemCount;

  public static String titleText;

  public static int[] infoLines;

  public static int focusIndex, selectedRow, selectedColumn;

  public static int columnBits;

  public static byte difficulty3;

  public static int selectedUnit;

  public static boolean forceRedraw, restartRequested;

  public static int limitValue;

  public static boolean isUnitDragging;

  public static Sprite currentMenu;

  public static int currentLevel2, currentTextId;

  public static int creditsY;

  public static int creditsHeight;

  public static String creditText;

  public static short[] creditLines;

  public static int[] levelStars;

  public static int levelUnlocked;

  public static boolean bonusUnlocked;

  public static short coins;

  public static int bonus2;

  public static boolean exitRequested;

  private static int getUpgradeLevel(final int i1) {
    switch (i1) {
      case 0:
        return GameCanvas.nibble0(GameCanvas.coins);
      case 1:
        return GameCanvas.nibble1(GameCanvas.coins);
      case 2:
        return GameCanvas.nibble2(GameCanvas.coins);
      case 3:
        return GameCanvas.nibble3(GameCanvas.coins);
      default:
        return 0;
    }
  }

  private static int getUpgradeCost(final int n) {
    switch (n) {
      case 0:
        // The price is looked up by the slot's current level, and slot 0 also adds baseValue.
        return GameCanvas.layoutY[GameCanvas.nibble0(GameCanvas.coins)] + GameCanvas.baseValue;
      case 1:
        return GameCanvas.layoutY[GameCanvas.nibble1(GameCanvas.coins)];
      case 2:
        return GameCanvas.layoutY[GameCanvas.nibble2(GameCanvas.coins)];
      case 3:
        return GameCanvas.layoutY[GameCanvas.nibble3(GameCanvas.coins)];
      default:
        // Any other slot costs 100000, which is bought only if bonus2 reaches it.
        return 100000;
    }
  }

  private static void tryBuyUpgrade() {
    // No purchase is offered once the slot's level reaches 5, although addUpgrade itself caps at
    // 6.
    if (GameCanvas.getUpgradeLevel(GameCanvas.currentIndex) >= 5) {
      return;
    }
    final int cost = getUpgradeCost(currentIndex);
    if (cost <= bonus2) {
      // rankValue carries the price until the case-5 branch of handleConfirm subtracts it from
      // bonus2. Nothing is deducted here.
      GameCanvas.rankValue = cost;
      GameCanvas.selectMode(5);
    }
  }

  // each nibble of coins holds one level, capped at 6
  private static void addUpgrade(final int n) {
    GameCanvas.coins += n;
    // Each mask tests one nibble against 6 and clears only that nibble. For example, 0x0016 plus 1
    // gives 0x0017, and the low nibble 7 is set back to 6, giving 0x0016. 24576, 1536 and 96 are
    // 0x6000, 0x600 and 0x60.
    if ((GameCanvas.coins & 0xF000) > 24576) {
      GameCanvas.coins = (short) ((GameCanvas.coins & 0xFFF) | 0x6000);
    }
    if ((GameCanvas.coins & 0xF00) > 1536) {
      GameCanvas.coins = (short) ((GameCanvas.coins & 0xF0FF) | 0x600);
    }
    if ((GameCanvas.coins & 0xF0) > 96) {
      GameCanvas.coins = (short) ((GameCanvas.coins & 0xFF0F) | 0x60);
    }
    if ((GameCanvas.coins & 0xF) > 6) {
      GameCanvas.coins = (short) ((GameCanvas.coins & 0xFFF0) | 0x6);
    }
  }

  private static void handleConfirm() {
    if (currentIndex == 0) {
      switch (difficulty4) {
        case 0: {
          exitRequested2 = true;
          return;
        }
        case 1: {
          popState();
          // Two pops leave both the dialog and the screen beneath it before the game resets.
          popState();
          resetGame(true);
          return;
        }
        case 2: {
          GameCanvas.level = -1;
          releaseResources2();
          loadMenuSprites();
          GameCanvas.fontSmall.lineSpacing = 4;
          resetLevel(true);
          return;
        }
        case 3: {
          resetGame2(true);
          popState();
          return;
        }
        case 4: {
          loadLevel(-1, -1, true);
          setScreen(3);
          return;
        }
        case 5: {
          // The confirmation screen is popped before the price is deducted and the menu is
          // rebuilt.
          popState();
          bonus2 -= GameCanvas.rankValue;
          addUpgrade(GameCanvas.bitMasks[GameCanvas.currentIndex]);
          // The new levels are written back into the active item's entry, and dirtyMask -1 sets
          // every bit so the whole screen is repainted.
          GameCanvas.itemIds[GameCanvas.activeItem] = GameCanvas.coins;
          GameCanvas.dirtyMask = -1;
          rebuildMenu(true);
        }
      }
    } else if (difficulty4 == 4) {
      enterScreen(52, true);
    } else {
      // forceRedraw is true only for this one popState and is cleared straight after.
      GameCanvas.forceRedraw = true;
      popState();
      GameCanvas.forceRedraw = false;
    }
  }

  private static void resetLevel(final boolean bl) {
    clearRegions();
    releaseResources2();
    // restartRequested is only raised when both the caller asks for it and the session was
    // confirmed.
    if (bl && GameCanvas.confirmed) {
      GameCanvas.restartRequested = true;
    }
    rebuildMenu(true);
    GameCanvas.selectedUnit = 1;
    if (!bl) {
      GameCanvas.forceRedraw = true;
    }
    popState();
    GameCanvas.forceRedraw = false;
    // rebuildMenu can shrink the item list, so the cursor is sent back to the first item when it
    // falls off the end.
    if (currentIndex >= GameCanvas.itemCount) {
      GameCanvas.currentIndex = 0;
    }
  }

  private static void activateMenuItem() {
    // Disabled or locked items ignore activation.
    if (isItemDisabled(GameCanvas.currentIndex) || isItemLocked(GameCanvas.currentIndex)) {
      return;
    }
    switch (getValue(GameCanvas.currentIndex)) {
      case 15:
        GameCanvas.selectMode(0);
        return;
      case 10:
        // The menu is pushed first so that popping from the game returns here.
        pushState();
        startNewGame();
        return;
      case 9:
        pushState();
        loadLevel(GameCanvas.keyState[1], GameCanvas.keyState[0], true);
        setScreen(3);
        return;
      case 12:
        enterScreen(54, false);
        return;
      case 14:
        enterScreen(18, false);
        return;
      case 11:
        if (GameCanvas.bonusUnlocked) {
          enterScreen(51, false);
        } else {
          enterScreen(57, false);
        }
    }
  }

  private static void startSession() {
    // Only the first item starts a confirmed session, and only that one plays music.
    GameCanvas.confirmed = (currentIndex == 0);
    if (GameCanvas.confirmed) {
      playMusic(22);
    }
    initMenuBox();
    GameCanvas.currentScreen = -1;
    resetStateStack();
    GameCanvas.limitValue = 9999;
    GameCanvas.infoLines[0] = (GameCanvas.confirmed ? 77 : 78);
  }

  private static void checkExitRequest() {
    if (GameCanvas.inputFlags2 != 0 || GameCanvas.exitRequested) {
      // The request is cleared before the screen changes, so one press opens screen 16 once.
      GameCanvas.exitRequested = false;
      enterScreen(16, false);
      if (GameCanvas.confirmed) {
        stopMusic();
        playMusic(21);
      }
    }
  }

  private static void paintSplash(final Graphics graphics) {
    if (GameCanvas.pendingAction == -1) {
      // the splash picture is drawn into the offscreen buffer only once
      if (!GameCanvas.isUnitDragging) {
        loadResources("/spl");
        GameCanvas.currentMenu = new Sprite();
        GameCanvas.currentMenu.load(getResource(0), 0);
        GameCanvas.currentMenu.drawFrame(GameCanvas.offscreenGraphics, 0, 0, 148, 0, 0, 0);
        GameCanvas.currentMenu = null;
        System.gc();
        // The flag flips after the first load, so the splash resource is decoded into the
        // offscreen buffer once and the sprite is dropped for collection.
        GameCanvas.isUnitDragging = !GameCanvas.isUnitDragging;
      }
      GameCanvas.effectSprite.drawFrame(GameCanvas.offscreenGraphics, 2, 120, 295, 0, 0, 0);
      GameCanvas.fontSmall.setPalette(0);
    }
    clipTo(graphics, 0, 0, 240, 297);
    graphics.drawImage(GameCanvas.backgroundImage, 0, 0, 0);
    fillPatternCache(-1342169016);
    tileBackground(graphics, 0, 165, 240, 14);
    // The prompt is shown for 7 of every 15 frames.
    if (GameCanvas.frameCounter3 % 15 < 7) {
      GameCanvas.font.setPalette(0);
      GameCanvas.font.drawString(graphics, getString(82), 120, 172, 3);
    }
  }

  private static void loadMenuSprites() {
    // checkSprite is loaded only when one of the other three sprites is missing. Its own null
    // check alone never triggers loading "/d1".
    if ((GameCanvas.effectSprite == null || GameCanvas.backgroundSprite == null) || GameCanvas.arrowSprite == null) {
      loadResources("/d1");
      if (GameCanvas.effectSprite == null) {
        GameCanvas.effectSprite = new Sprite();
        GameCanvas.effectSprite.load(getResource(2), 0);
      }
      if (GameCanvas.backgroundSprite == null) {
        GameCanvas.backgroundSprite = new Sprite();
        GameCanvas.backgroundSprite.load(getResource(12), 0);
        GameCanvas.backgroundSprite.setBounds(0, 0, -1, -1);
        GameCanvas.backgroundSprite.prepare();
      }
      if (GameCanvas.checkSprite == null) {
        GameCanvas.checkSprite = new Sprite();
        GameCanvas.checkSprite.load(getResource(13), 0);
        GameCanvas.checkSprite.setBounds(0, 0, -1, -1);
        GameCanvas.checkSprite.prepare();
      }
      if (GameCanvas.arrowSprite == null) {
        GameCanvas.arrowSprite = new Sprite();
        GameCanvas.arrowSprite.load(getResource(14), 0);
        GameCanvas.arrowSprite.setBounds(0, 0, -1, -1);
        GameCanvas.arrowSprite.prepare();
      }
      // Resources are released only after every missing sprite has been loaded from them.
      releaseResources();
    }
  }

  private static int getHintTextId() {
    if (currentScreen == 52) {
      // A negative index shows no hint, and paintHintBar then draws an empty bar.
      if (currentIndex < 0) {
        return -1;
      }
      if (currentIndex == GameCanvas.maxIndex) {
        return 203;
      }
      if (isItemLocked(currentIndex)) {
        if (currentIndex == 1) {
          return 201;
        }
        return 202;
      } else {
        return 200;
      }
    } else {
      if (currentScreen == 51 || currentScreen == 54) {
        return 272 + currentIndex;
      }
      if (currentScreen == 55) {
        if (currentIndex == 0) {
          return 307;
        }
        return 308;
      }
      final int value = getValue(currentIndex);
      switch (value) {
        case 73:
          return 313;
        case 10:
          return 186;
        case 11:
          return 187;
        case 12:
          return 188;
        case 13:
          return 189;
        case 14:
          return 190;
        case 71:
          return 191;
        case 15:
          return 192;
        case 72:
          return 314;
        case 67:
          return 309;
        case 68:
          return 310;
        case 69:
          return 311;
        case 70:
          return 312;
        default:
          // Values 221 to 261 map to text value + 1, or to 80 while the item is locked.
          if (value >= 221 && value <= 261) {
            if (isItemLocked(currentIndex)) {
              return 80;
            }
            return value + 1;
          } else {
            return 194;
          }
      }
    }
  }

  private static void resetHintScroll() {
    GameCanvas.currentLevel2 = 120;
  }

  private static void paintHintBar(final Graphics graphics, final int n) {
    final int textId = getHintTextId();
    // A new text restarts the scroll from x 120. Otherwise it keeps its position between frames.
    if (GameCanvas.currentTextId != textId) {
      GameCanvas.currentTextId = textId;
      resetHintScroll();
    }
    graphics.setColor(8266);
    graphics.fillRect(0, n - 1, 240, 15);
    // The bar background is painted even when there is no text to show.
    if (GameCanvas.currentTextId < 0) {
      return;
    }
    String tmpString = getString(GameCanvas.currentTextId);
    final int n2;
    if (currentScreen == 53) {
      if ((n2 = tmpString.indexOf("*")) >= 0) {
        tmpString = new StringBuffer().append(tmpString.substring(0, n2))
            .append(getString(19 + getCellStat(selectedLevel, currentIndex))).append(tmpString.substring(n2 + 1, tmpString.length())).toString();
      }
    } else if (currentScreen == 52 && GameCanvas.currentTextId == 201) {
      if ((n2 = tmpString.indexOf("*")) >= 0) {
        tmpString = new StringBuffer().append(tmpString.substring(0, n2))
            .append(getString(35 + GameCanvas.cellKinds[currentIndex - 1])).append(tmpString.substring(n2 + 1, tmpString.length())).toString();
      }
    }
    GameCanvas.font.setPalette(0);
    // measureString sets Sprite.textWidth, which the width test and advanceScroll read, so it must
    // run first.
    GameCanvas.font.measureString(tmpString);
    final int textY = n + 7;
    // text wider than the bar scrolls, shorter text is centred
    if (Sprite.textWidth < 236) {
      GameCanvas.font.drawString(graphics, tmpString, 120, textY, 3);
    } else {
      GameCanvas.font.drawString(graphics, tmpString, GameCanvas.currentLevel2, textY, 6);
    }
    advanceScroll(Sprite.textWidth);
  }

  private static void advanceScroll(final int i) {
    GameCanvas.currentLevel2 -= 2;
    // The text moves 2 px per call and restarts at the right edge of the screen only after x has
    // passed minus its width. For example, a width of 300 runs from 120 down to -302 before
    // jumping to 240. This runs even while short text is drawn centred.
    if (GameCanvas.currentLevel2 < -i) {
      GameCanvas.currentLevel2 = 240;
    }
  }

  private static void showCredits() {
    GameCanvas.creditText = new StringBuffer().append(replaceFirst(getString(287), "*", GameCanvas.playerName)).append("\n\n").append(getString(288))
        .append("\n\n").append(getString(289)).toString();
    GameCanvas.creditsY = 191;
    GameCanvas.creditLines = GameCanvas.font.wrapText(GameCanvas.creditText, 232);
    // The first entry returned by wrapText is used as the line count. For example, 10 lines with
    // spacing 4 and line height 12 give 160 px.
    GameCanvas.creditsHeight = GameCanvas.creditLines[0] * (GameCanvas.font.lineSpacing + GameCanvas.font.getLineHeight());
    enterScreen(61, false);
  }

  private static void updateCredits() {
    if (isHeld(32768)) {
      popState();
      GameCanvas.dirtyMask = -1;
      return;
    }
    GameCanvas.creditsY = ((hasFlag2(2304) ? (GameCanvas.creditsY - 12)
        : (hasFlag2(1028) ? (GameCanvas.creditsY + 12) : (GameCanvas.creditsY - 3))));
    // wrap around once the text has left the visible area
    if (GameCanvas.creditsY + GameCanvas.creditsHeight < 60) {
      GameCanvas.creditsY = 257;
    } else {
      if (GameCanvas.creditsY <= 257) {
        return;
      }
      GameCanvas.creditsY = 60 - GameCanvas.creditsHeight;
    }
  }

  private static void paintCredits(final Graphics graphics) {
    GameCanvas.fontSmall.setPalette(0);
    GameCanvas.fontSmall.drawString(graphics, GameCanvas.titleText, 120, 13, 3);
    drawPanel(graphics, 2, 60, 236, 197);
    // The clip sits one pixel inside the panel so scrolled text never covers its border.
    graphics.setClip(3, 61, 234, 195);
    GameCanvas.font.setPalette(0);
    GameCanvas.font.drawWrapped(graphics, GameCanvas.creditText, GameCanvas.creditLines, 120, GameCanvas.creditsY, 0, -1, 17);
  }

  private static String replaceFirst(String substring, final String s, final String str) {
    final int index;
    if ((index = substring.indexOf(s)) >= 0) {
      // index + 1 skips exactly one character, so s must be one character long, as the "*" passed
      // here is. A string without s is returned unchanged.
      substring = new StringBuffer().append(substring.substring(0, index)).append(str).append(substring.substring(index + 1)).toString();
    }
    return substring;
  }

  private static void handleResultInput() {
    if (isDialogActive()) {
      if (!isDialogActive() || GameCanvas.isHeld(-13631489)) {
        dismissDialog();
        // levelUnlocked runs 1 then 2 then 0. At 1, dismissing shows the extra dialog and moves to
        // 2. At 2, the next dismissal stops on screen 52 and skips screen 53.
        if (GameCanvas.levelUnlocked == 1) {
          int n = 1;
          for (int i = 0; i < GameCanvas.columnCount; ++i) {
            if (!isRowFinished(i)) {
              n = 0;
            }
          }
          showDialog(getString(((n != 0) ? 306 : 305)), getString(182), 0, 148,
              3, false, Integer.MAX_VALUE);
          GameCanvas.levelUnlocked = 2;
          return;
        }
        loadMenuSprites();
        GameCanvas.fontSmall.lineSpacing = 4;
        resetLevel(false);
        int n2;
        if (GameCanvas.difficulty3 == 3) {
          n2 = 16;
        } else {
          enterScreen(52, false);
          if (GameCanvas.levelUnlocked == 2) {
            GameCanvas.levelUnlocked = 0;
            return;
          }
          n2 = 53;
        }
        enterScreen(n2, false);
      }
      return;
    }
    // levelIndex 4 advances without waiting for a key.
    if (GameCanvas.isHeld(-13631489) || GameCanvas.levelIndex == 4) {
      // A pending selectedRow starts that level directly and skips the result dialogs.
      if (GameCanvas.selectedRow >= 0) {
        GameCanvas.currentLevel = GameCanvas.selectedRow;
        GameCanvas.selectedLevel = GameCanvas.selectedColumn;
        GameCanvas.phase = 0;
        setScreen(3);
        return;
      }
      if (GameCanvas.modeIndex == 5) {
        GameCanvas.levelUnlocked = 0;
        if (isLevelWon()) {
          showDialog(getString(266), getString(264), 0, 148, 3, false, Integer.MAX_VALUE);
          // The unlock dialog is queued only when the row is finished and its two cell bits read
          // 2. Setting them to 3 keeps it from firing again.
          if (isRowFinished(GameCanvas.selectedLevel) && getCellBits(GameCanvas.columnBits, GameCanvas.selectedLevel) == 2) {
            GameCanvas.levelUnlocked = 1;
            setColumnBits(GameCanvas.selectedLevel, 3);
          }
        } else {
          showDialog(getString(265), getString(263), 0, 148, 3, false, Integer.MAX_VALUE);
        }
        GameCanvas.dirtyMask = -1;
        return;
      }
      loadMenuSprites();
      GameCanvas.fontSmall.lineSpacing = 4;
      resetLevel(true);
    }
  }

  private static String getSlotName(final int n) {
    final String path = getLabel(n);
    GameCanvas.font.measureString(path);
    final String stripFirstWord = stripFirstWord(path);
    return stripFirstWord;
  }

  private static String getScoreText(final int n) {
    return formatSigned(GameCanvas.cellScores[n]);
  }

  private static String getAnswerText(final int i, final int j) {
    return formatSigned(GameCanvas.answerGrid[i][j]);
  }

  private static void paintResults(final Graphics graphics) {
    if (isDialogActive()) {
      paintDialog(graphics);
      return;
    }
    final int voiceCount = getVoiceCount(GameCanvas.levelIndex);
    // levelIndex 2 is tested before the voice count, so it always gets the round table.
    if (GameCanvas.levelIndex == 2) {
      paintRoundTable(graphics);
      return;
    }
    if (voiceCount == 10) {
      paintRankTable(graphics);
      return;
    }
    if (voiceCount == 2) {
      paintSummary(graphics);
      return;
    }
    if (GameCanvas.levelIndex == 3) {
      paintStandings(graphics);
    }
  }

  private static void paintRoundTable(final Graphics graphics) {
    GameCanvas.fontSmall.setPalette(0);
    GameCanvas.fontSmall.drawString(graphics, GameCanvas.titleText, 120, 13, 3);
    drawPanel(graphics, 1, 47, 238, 220);
    final int n = 57;
    GameCanvas.font.setPalette(1);
    GameCanvas.font.drawString(graphics, getString(100), 16, n, 17);
    GameCanvas.font.drawString(graphics, getString(99), 35, n, 20);
    GameCanvas.font.drawString(graphics, "1", 131, n, 17);
    GameCanvas.font.drawString(graphics, "2", 157, n, 17);
    GameCanvas.font.drawString(graphics, "3", 183, n, 17);
    GameCanvas.font.drawString(graphics, getString(102), 218, n, 17);
    graphics.fillRect(1, 70, 238, 1);
    int n2 = n + 26;
    int n3 = -1;
    for (int i = 0; i < 10; ++i) {
      final int n4 = GameCanvas.levelStars[i];
      // Odd rows are striped, and slot 0's row uses its own pattern in any position.
      if (i % 2 == 1 || n4 == 0) {
        fillPatternCache((n4 == 0) ? -922812416 : -939491584);
        tileBackground(graphics, 2, n2 - 6, 236, 18);
      }
      GameCanvas.font.setPalette(0);
      // The rank is printed only when it differs from the row above, so tied slots share one
      // number. A separator line marks each new rank except the first row.
      if (getSlotLevel(n4) + 1 != n3) {
        n3 = getSlotLevel(n4) + 1;
        GameCanvas.font.drawString(graphics, "" + (getSlotLevel(n4) + 1), 16, n2 + 0, 17);
        if (i != 0) {
          graphics.setColor(13421772);
          graphics.fillRect(1, n2 - 6, 238, 1);
        }
      }
      GameCanvas.font.drawString(graphics, getSlotName(n4), 35, n2 + 0, 20);
      // the current round's column is highlighted
      if (GameCanvas.focusIndex >= 0) {
        GameCanvas.font.setPalette((GameCanvas.focusIndex == 0) ? 7 : 0);
        GameCanvas.font.drawString(graphics, getAnswerText(n4, 0), 140, n2 + 0, 24);
      }
      // Round columns appear only up to focusIndex, and the current round is drawn in palette 7.
      if (GameCanvas.focusIndex >= 1) {
        GameCanvas.font.setPalette((GameCanvas.focusIndex == 1) ? 7 : 0);
        GameCanvas.font.drawString(graphics, getAnswerText(n4, 1), 166, n2 + 0, 24);
      }
      if (GameCanvas.focusIndex >= 2) {
        GameCanvas.font.setPalette((GameCanvas.focusIndex == 2) ? 7 : 0);
        GameCanvas.font.drawString(graphics, getAnswerText(n4, 2), 192, n2 + 0, 24);
      }
      GameCanvas.font.setPalette(0);
      GameCanvas.font.drawString(graphics, getScoreText(n4), 231, n2 + 0, 24);
      n2 += 18;
    }
    graphics.setColor(13421772);
    graphics.fillRect(29, 47, 1, 23);
    graphics.fillRect(118, 47, 1, 220);
    graphics.fillRect(144, 47, 1, 220);
    graphics.fillRect(170, 47, 1, 220);
    graphics.fillRect(196, 47, 1, 220);
  }

  private static void paintRankTable(final Graphics graphics) {
    GameCanvas.fontSmall.setPalette(0);
    GameCanvas.fontSmall.drawString(graphics, GameCanvas.titleText, 120, 13, 3);
    drawPanel(graphics, 179, 31, 60, 25);
    GameCanvas.font.setPalette(0);
    int n = 0;
    // n sums the current cell of every round up to and including focusIndex. Each row's total
    // below is its cellScores entry plus n.
    for (int i = 0; i <= GameCanvas.focusIndex; ++i) {
      n += getCurrentCell(getSlotId(i));
    }
    GameCanvas.font.drawString(graphics, new StringBuffer().append(getString(162)).append(" ").append(n).toString(), 209, 43, 3);
    String string = new StringBuffer().append(encodeChar(0)).append(getString(35 + GameCanvas.cellKinds[GameCanvas.selectedLevel])).append(encodeChar(0))
        .append(" ").append(getString(303)).append("\n ").toString();
    if (GameCanvas.modeIndex != 1) {
      string = new StringBuffer().append(string).append(getString(304)).append(" ").append(GameCanvas.focusIndex + 1).toString();
    }
    // wrapText leaves its result in Sprite.lastLines, which drawLines reads on the next line.
    GameCanvas.font.wrapText(string, 170);
    GameCanvas.font.drawLines(graphics, string, Sprite.lastLines, 90, 53, 0, -1, 33);
    drawPanel(graphics, 1, 57, 238, 220);
    final int n2 = 67;
    GameCanvas.font.setPalette(1);
    GameCanvas.font.drawString(graphics, getString(100), 16, n2, 17);
    GameCanvas.font.drawString(graphics, getString(99), 35, n2, 20);
    GameCanvas.font.drawString(graphics, getString(102), 134, n2, 17);
    GameCanvas.font.drawString(graphics, getString(218), 175, n2, 17);
    GameCanvas.font.drawString(graphics, getString(101), 217, n2, 17);
    graphics.fillRect(1, 80, 238, 1);
    int n3 = n2 + 26;
    GameCanvas.font.setPalette(0);
    int n4 = -1;
    for (int j = 0; j < 10; ++j) {
      final int n5 = GameCanvas.levelStars[j];
      if (j % 2 == 1 || n5 == 0) {
        fillPatternCache((n5 == 0) ? -922812416 : -939491584);
        tileBackground(graphics, 2, n3 - 6, 236, 18);
      }
      if (getSlotLevel(n5) + 1 != n4) {
        n4 = getSlotLevel(n5) + 1;
        GameCanvas.font.drawString(graphics, "" + n4, 15, n3 + 0, 17);
        if (j != 0) {
          graphics.setColor(13421772);
          graphics.fillRect(1, n3 - 6, 238, 1);
        }
      }
      GameCanvas.font.drawString(graphics, getSlotName(n5), 35, n3 + 0, 20);
      GameCanvas.font.drawString(graphics, "" + (GameCanvas.cellScores[n5] + n), 133, n3 + 0, 17);
      final int trend = getSlotTrend(n5);
      // Bit 1 takes precedence over bit 2, and with neither bit set a dash is drawn.
      if ((trend & 0x1) != 0x0) {
        GameCanvas.sprites[19].drawFrame(graphics, 0, 179, n3 + 4, 2, 0, 0);
      } else if ((trend & 0x2) != 0x0) {
        GameCanvas.sprites[19].drawFrame(graphics, 0, 179, n3 + 4, 0, 0, 0);
      } else {
        GameCanvas.font.drawString(graphics, "-", 175, n3 + 0, 17);
      }
      GameCanvas.font.drawString(graphics, getScoreText(n5), 226, n3 + 0, 24);
      n3 += 18;
    }
    graphics.setColor(13421772);
    graphics.fillRect(29, 57, 1, 24);
    graphics.fillRect(196, 57, 1, 220);
    graphics.fillRect(154, 57, 1, 220);
    graphics.fillRect(112, 57, 1, 220);
  }
}
