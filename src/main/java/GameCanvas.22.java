import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
   public static final int columnCount = GameCanvas.columnTable.length;
   public static final int FIRST_ROW_Y = columnCount;
   public static final int MAX_SCALE = FIRST_ROW_Y + 1;
   public static final int maxIndex = MAX_SCALE - 1;
   public static final int HALF_STEP = scaleValue(-27) / 3;
   public static final int cellCount = columnCount;
   public static final int cellSize = 95 / (columnCount + 2);
   public static int timeLimit = 1500;
   public static int counter = 0;
   public static boolean paused;
   public static Sprite titleFont;
   public static Sprite backgroundSprite;
   public static Sprite fontSmall;
   public static Sprite menuSprite;
   public static int coinValue;
   public static boolean paused2 = false;
   public static Sprite[] sprites;
   public static int inputFlags2;
   public static int cameraY2;
   public static int currentMusicIndex = -1;
   public static boolean confirmed;
   public static int lastKey = -2;
   public static int flashIndex = 0;
   public static int bonus = 0;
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
   public static byte[] byteBuf = new byte[10];
   public static int activeItem;
   public static int scrollOffset = 0;
   public static int cameraX;
   public static int spareCount;
   public static short[] cellIndex2 = (short[])null;
   public static byte[] columnState = (byte[])null;
   public static int bonusPoints;
   public static int columnRuns;
   public static Sprite soundPlayer;
   public static Sprite boardScreen;
   public static int gameState;
   public static int[] cameraDir = new int[3];
   public static int cursorY;
   public static Sprite helpSprite;
   public static Sprite bannerSprites;
   public static Sprite alternateTiles;
   public static byte[] cellBits2;
   public static short[] cellValues;
   public static byte[] encodedData;
   public static byte[] groupMap;
   public static short[] columnFlags;
   public static byte[] gridBytes;
   public static Sprite dialogSprites;
   public static int[] bestTimes;
   public static int[] bonusCounters;
   public static boolean soundOn;
   public static int[][] pathPoints;
   public static boolean canSwipe;
   public static boolean fireWaiting;
   public static boolean fireReleased;
   public static boolean isLoading;
   public static boolean isBlocked;
   public static boolean hasExit;
   public static boolean cameraDirty;
   public static int dialogState2;
   public static int markerRadiusB;
   public static int menuHeight;
   public static int animPhase;
   public static int confirmButton;
   public static int angleFrom;
   public static int targetAngle;
   public static int distanceValue;
   public static int activeCount;
   public static int endTick;
   public static int boostLevel;
   public static int bounceOffset2;
   public static Actor fontSprite;
   public static int bufferSize;
   public static int dirY2;
   public static boolean finished;
   public static Actor helpPanel;
   public static Actor boardSprite;
   public static Actor bannerSprite;
   public static int edgeCount;
   public static int candidateIndex;
   public static int centerX;
   public static int dragStartY;
   public static Image backgroundImage;
   public static Graphics offscreenGraphics;
   public static String playerName2;
   public static int currentScreen;
   public static int dirtyMask;
   public static Sprite arrowSprites;
   public static int groundY;
   public static int[] keyState;
   public static int listHeight;
   public static int listWidth;
   public static int listTop;
   public static int headerHeight;
   public static int currentIndex;
   public static int itemCount;
   public static String[] descriptions;
   public static String titleText;
   public static int[] infoLines;
   public static int firstIndex;
   public static int lastFocus2;
   public static byte[] cellStates;
   public static int focusIndex;
   public static int cellCountInUse;
   public static int selectedRow;
   public static int selectedColumn;
   public static int lastSelected;
   public static int[] cellIndices;
   public static int columnBits;
   public static int[] bestScores2;
   public static final int[][][] levelData;
   public static int[] bestLevels;
   public static byte[][] boardRows;
   public static byte difficulty3;
   public static int[] bestTimes2;
   public static int selectedUnit;
   public static int[] pathX;
   public static int[] pathY;
   public static boolean forceRedraw;
   public static int pendingDialog;
   public static boolean isHidden;
   public static int savedState;
   public static int lastResult;
   public static boolean bossActive;
   public static byte defaultEdgeFlag;
   public static int bonus2;
   public static int cursorScreenX;
   public static int cursorScreenY;

   private static void layoutCells(final int level, final int mode, final int kind, final int lo, final int hi) {
      // lo and hi are 1-based and inclusive; they become 0-based indices here. A lo or hi of 0 or
      // less leaves a negative bound, which mode 4 treats as "pick at random".
      final int levelLo = lo - 1, levelHi = hi - 1;
      clearSlots();
      switch (mode) {
         case 0:
         case 3: {
            cellCountInUse = levelHi - levelLo + 1;
            for (int cell = levelLo; cell <= levelHi; cell++) {
               setSlotData(cell - levelLo, cell, false);
            }
            break;
         }
         case 1:
         case 2: {
            cellCountInUse = (mode == 1) ? levelData[level][cursorPos][9] : ((kind == 5) ? levelData[level][cursorPos][9] : 3);
            final int start = levelLo;
            final int end = levelHi;
            for (int slot = 0; slot < cellCountInUse; slot++) {
               // With kind 0 each slot takes its own column and the level argument is not used for
               // it, which lets startNewGame pass -1 here. Any index at or past columnCount is
               // replaced by a random column.
               final int x = (kind == 0) ? slot : level;
               // Starting at -1 makes isOpenCell report the cell as open, so the loop below always
               // draws at least once. The range start..end must hold a taken cell that no slot
               // uses yet; with none, the draw repeats without end.
               int y = -1;
               final int column = (x < columnCount) ? x : randomRange(0, columnCount - 1);
               if (kind == 0) {
                  cellIndices[slot] = column;
               }
               // pick random cells until one is taken and not yet used
               while (isOpenCell(column, y) || hasSlotId(y)) {
                  y = randomRange(start, end);
               }
               setSlotData(slot, y, false);
            }
            break;
         }
         case 4: {
            cellCountInUse = 1;
            if (levelLo < 0 || levelHi < 0) {
               final int[] unitIds = new int[18];
               int length = 0;
               // At least one of the 18 cells must match the target; with none, length stays 0 and
               // the random range below is empty.
               final int targetUnitId = 3 - getLevelLimit(selectedLevel, cursorPos);
               for (int idx = 0; idx < 18; idx++) {
                  if (getCurrentCell(idx) == targetUnitId) {
                     unitIds[length++] = idx;
                  }
               }
               setSlotData(0, unitIds[randomRange(0, length - 1)], false);
            } else {
               setSlotData(0, levelLo, false);
            }
            break;
         }
      }
   }

   private static boolean selectCell() {
      if (findFreeSlot() >= 0) {
         selectedRow = cellStates[findFreeSlot()] & 0x7F;
         selectedColumn = (modeIndex == 0) ? cellIndices[findFreeSlot()] : selectedLevel;
         return true;
      }
      selectedRow = -1;
      selectedColumn = -1;
      return false;
   }

   private static void loadLevel(int levelGroup, int levelModifier, boolean resume) {
      isLoading = true;
      setLevel3(5);
      currentLevel = -1;
      // Layout of keyState when resuming: [0] cursorPos, [1] selectedLevel, [2] cellCountInUse,
      // [3..20] cellStates, [21..200] answerGrid as 10 rows of 18, [201..210] cellScores,
      // [211..220] byteBuf, [232..240] item values 1 to 9.
      if (resume) {
         selectedLevel = keyState[1];
         cursorPos = keyState[0];
         cellCountInUse = keyState[2];
         for (int i = 0; i < 18; i++) {
            cellStates[i] = (byte)keyState[3 + i];
         }
         levelIndex = levelData[selectedLevel][cursorPos][5];
      } else {
         cursorPos = levelModifier;
         levelIndex = levelData[levelGroup][cursorPos][5];
         layoutCells(levelGroup, levelIndex, modeIndex, levelData[levelGroup][cursorPos][6], levelData[levelGroup][cursorPos][7]);
      }
      selectCell();
      currentLevel = selectedRow;
      selectedLevel = selectedColumn;
      lastSelected = defaultEdgeFlag;
      setItemValue(0, 0);
      if (resume) {
         for (int i = 1; i < 10; i++) {
            // Only the low 28 bits of each saved item value are kept; 268435455 is 0x0FFFFFFF.
            setItemValue(i, keyState[231 + i] & 268435455);
         }
         for (int i = 0; i < 10; i++) {
            for (int j = 0; j < 18; j++) {
               answerGrid[i][j] = (byte)keyState[21 + i * 18 + j];
            }
         }
         for (int i = 0; i < 10; i++) {
            cellScores[i] = keyState[201 + i];
         }
         for (int i = 0; i < 10; i++) {
            byteBuf[i] = (byte)keyState[211 + i];
         }
      } else {
         for (int i = 1; i < 10; i++) {
            setItemValue(i, 10);
         }
         int levelINIT;
         // For a count of 2 the inner loop runs exactly once and sets item 1. For 10 it overwrites
         // items 1 to 9 with their own index, replacing the 10 set just above.
         if ((levelINIT = getVoiceCount(levelIndex)) == 2) {
            for (int j = 1; j < levelINIT; j++) {
               setItemValue(1, getCellStat(selectedLevel, cursorPos));
            }
         } else if (levelINIT == 10) {
            for (int j = 1; j < 10; j++) {
               setItemValue(j, j);
            }
         }
         // Only a fresh start saves; a resumed game keeps the state it was read from.
         saveState();
      }
      setScreen(3);
   }

   private static void startGame(int levelGroup, int modeGroup, int levelModifier, int modeId) {
      isLoading = true;
      setLevel3(levelModifier);
      levelIndex = modeId;
      int hi = modeGroup;
      int lo = hi;
      if (2 == levelIndex) {
         lo = 1;
         hi = 18;
      }
      layoutCells(levelGroup, levelIndex, levelModifier, lo, hi);
      selectCell();
      currentLevel = selectedRow;
      selectedLevel = selectedColumn;
      setItemValue(0, 0);
      for (int i = 1; i < 10; i++) {
         setItemValue(i, i);
      }
      setScreen(3);
   }

   private static void startNewGame() {
      lastSelected = randomRange(1, 5);
      startGame(-1, -1, 0, 2);
   }

   // Values are packed as 3-bit fields, one per index.
   private static int getCellBits(final int cell, final int cellId) {
      // For example, for cell 43 (binary 101011) and index 1, 43 >> 3 & 7 gives 5. A 32-bit int
      // holds ten whole fields, indices 0 to 9.
      return cell >> cellId * 3 & 7;
   }

   private static int setCellBits(final int cell, final int cellId, final int c) {
      // The old field is cleared before OR-ing, but c must lie in 0..7, or its extra bits spill
      // into the neighbouring fields. For example, setCellBits(0, 2, 5) is 320.
      return (cell & ~(7 << cellId * 3)) | (c << cellId * 3);
   }

   private static boolean isEmptyColumn(int column) {
      // An out-of-range column reads as empty here, but as not marked in isMarkedColumn.
      if (column < 0 || column >= columnCount) {
         return true;
      }
      return getCellBits(columnBits, column) == 0;
   }

   private static boolean isMarkedColumn(int column) {
      if (column < 0 || column >= columnCount) {
         return false;
      }
      return getCellBits(columnBits, column) == 1;
   }

   private static void setColumnBits(final int group, final int group2) {
      columnBits = setCellBits(columnBits, group, group2);
   }

   private static boolean isOpenCell(int column, int id) {
      if (id < 0 || column < 0 || toSlot(column, id) >= 54) {
         return true;
      }
      // Each column uses two ints of nine 3-bit fields: ids 0 to 8 are in the first and 9 to 17 in
      // the second. Negative ids or columns count as open.
      return getCellBits(bestScores2[column * 2 + id / 9], id % 9) == 0;
   }

   private static void setCellState(final int cell, final int cellId, final int group) {
      final int n = cell * 2 + cellId / 9;
      bestScores2[n] = setCellBits(bestScores2[n], cellId % 9, group);
   }

   private static int getLevelFlags(final int levelGroup, final int levelModifier) {
      return levelData[levelGroup][levelModifier][8] & 0xFFFF0000;
   }

   private static short getLevelLimit(final int levelGroup, final int levelModifier) {
      return (short)(levelData[levelGroup][levelModifier][8] & 0xFFFF);
   }

   private static boolean isLevelWon() {
      if(paused2) return true;

      boolean levelConditionsMet = true;
      // Entry [8] packs a win type in the high 16 bits and a limit in the low 16. For example,
      // 0x00020005 gives type 0x20000 (131072) and limit 5, so the level is won when slot 0's
      // level is at most 4.
      switch (getLevelFlags(selectedLevel, cursorPos)) {
         case 131072: {
            if (getSlotLevel(0) <= getLevelLimit(selectedLevel, cursorPos) - 1) {
               return true;
            }
            return false;
         }

         case 0:
         case 65536: {
            if (getLevelFlags(selectedLevel, cursorPos) == 0) {
               // Type 0 wins when the score stays at or under the limit; type 1 (65536) needs the
               // score to equal it exactly.
               if (cellScores[0] > getLevelLimit(selectedLevel, cursorPos)) {
                  return false;
               }
               return true;
            } else {
               if (cellScores[0] != getLevelLimit(selectedLevel, cursorPos)) {
                  return false;
               }
               return true;
            }
         }

         // Tied positions drop out of the pool and a strict majority of the rest wins. With 5
         // slots and one tie, 4 remain and 4/2+1 = 3 wins are needed. On the last slot, the round
         // is also won when wins are not fewer than losses.
         case 196608: {
            int availableCards = getMaxSlots();
            int currentScore_1 = 0;
            int currentScore_2 = 0;
            for (int i = 0; i <= focusIndex; i++) {
               if (answerGrid[0][i] < answerGrid[1][i]) {
                  currentScore_1++;
               } else if (answerGrid[0][i] == answerGrid[1][i]) {
                  availableCards--;
               } else {
                  currentScore_2++;
               }
            }
            if (currentScore_1 >= availableCards / 2 + 1) {
               return true;
            }
            if (focusIndex == getMaxSlots() - 1) {
               if (currentScore_1 >= currentScore_2) {
                  return true;
               }
               return false;
            }
            return false;
         }

         // An unrecognised win type counts as won.
         default: {
            return levelConditionsMet;
         }
      }
   }

   /**
    * Same majority rule as type 3 in isLevelWon, but counting positions where row 0 is higher,
    * with no fallback on the last slot.
    */
   private static boolean hasMajority() {
      int availableCards = getMaxSlots();
      int currentScore_1 = 0;
      for (int i = 0; i <= focusIndex; i++) {
         if (answerGrid[0][i] > answerGrid[1][i]) {
            currentScore_1++;
         } else if (answerGrid[0][i] == answerGrid[1][i]) {
            availableCards--;
         }
      }
      if (currentScore_1 >= availableCards / 2 + 1) {
         return true;
      }
      return false;
   }

   private static void applyMove(int levelGroup, int levelModifier) {
      int level = 0;
      int bonus = 0;
      int cells = 0;
      boolean levelConditionsMet = isLevelWon();
      if (isFilledCell(levelGroup, levelModifier) && levelConditionsMet) {
         final int maxLevel = levelData[levelGroup][levelModifier][2];
         level = maxLevel;
      } else if (isBlockedCell(levelGroup, levelModifier)) {
         final int maxLevel = 0;
         level = maxLevel;
      }
      if (levelConditionsMet) {
         final int bonusMax = levelData[levelGroup][levelModifier][3];
         bonus = bonusMax;
         // The leftover is clamped to 0..127 so it fits the byte added to boardRows.
         if ((cells = levelData[levelGroup][levelModifier][4] - getSlotLevel(0)) < 0) {
            cells = 0;
         }
         if (cells > 127) {
            cells = 127;
         }
      }
      bestLevels[levelGroup] += level;
      addBonus(bonus);
      boardRows[levelGroup][levelModifier] += (byte)cells;
      if (levelConditionsMet) {
         propagateRow(levelGroup, levelModifier);
      }
   }

   private static int getScoreBonus() {
      int n = 127;
      for (int i = 0; i < boardRows.length; i++) {
         for (int j = 0; j < boardRows[i].length; j++) {
            n -= boardRows[i][j];
         }
      }
      // The result never goes below 1. It becomes 2 when the remaining count reaches 1 or less,
      // unless the last cell of the last column is in state 3 or 4.
      if (n <= 1) {
         n = (!isBlockedCell(columnCount - 1, levelData[columnCount - 1].length - 1) && !isSpecialCell(columnCount - 1, levelData[columnCount - 1].length - 1)) ? 2 : 1;
      }
      return n;
   }

   private static void updateStatus() {
      // Once every row has been finished the status stays at 3 and is never checked again.
      if (difficulty3 > 2) {
         return;
      }
      difficulty3 = 3;
      for (int i = 0; i < columnCount; i++) {
         if (!isRowFinished(i)) {
            difficulty3 = 2;
            break;
         }
      }
   }

   private static void propagateRow(final int group, final int group2) {
      for (int i = 0; i < levelData[group].length; i++) {
         if (i == group2) {
            int n;
            // A cell's state advances one step per call and stops at 4. When it reaches 3 and the
            // whole row is in state 3 or 4, the next column's total is reset and its cell 0 is
            // advanced in turn. The recursion depth is bounded by columnCount.
            if ((n = getCellBits(bestTimes2[group], i) + 1) > 4) {
               n = 4;
            }
            setCellValue(group, i, n);
            if (isRowFinished(group) && n == 3 && group < columnCount - 1) {
               bestLevels[group + 1] = 0;
               propagateRow(group + 1, 0);
            }
         } else if (bestLevels[group] >= levelData[group][i][1] && isFreeCell(group, i)) {
            setCellValue(group, i, 1);
            if (isEmptyColumn(group)) {
               setColumnBits(group, 1);
            }
         }
      }
      updateStatus();
   }

   private static boolean isFreeCell(int levelGroup, int levelModifier) {
      return getCellBits(bestTimes2[levelGroup], levelModifier) == 0;
   }

   private static boolean isMarkedCell(int levelGroup, int levelModifier) {
      return getCellBits(bestTimes2[levelGroup], levelModifier) == 1;
   }

   private static boolean isFilledCell(final int levelGroup, final int levelModifier) {
      // States 1 and 2 both count as filled; 3 is blocked and 4 is special.
      return getCellBits(bestTimes2[levelGroup], levelModifier) == 2 || getCellBits(bestTimes2[levelGroup], levelModifier) == 1;
   }

   private static boolean isBlockedCell(int levelGroup, int levelModifier) {
      return getCellBits(bestTimes2[levelGroup], levelModifier) == 3;
   }

   private static boolean isSpecialCell(int levelGroup, int levelModifier) {
      return getCellBits(bestTimes2[levelGroup], levelModifier) == 4;
   }

   private static boolean isRowEmpty(int levelGroup) {
      for (int i = 0; i < levelData[levelGroup].length; i++) {
         if (!isFreeCell(levelGroup, i)) {
            return false;
         }
      }
      return true;
   }

   /**
    * A row is finished only when every cell is in state 3 or 4.
    */
   private static boolean isRowFinished(int levelGroup) {
      for (int i = 0; i < levelData[levelGroup].length; i++) {
         if (!isBlockedCell(levelGroup, i) && !isSpecialCell(levelGroup, i)) {
            return false;
         }
      }
      return true;
   }

   private static void setCellValue(final int group, final int group2, final int group3) {
      bestTimes2[group] = setCellBits(bestTimes2[group], group2, group3);
   }

   private static void pushState() {
      // The stack holds at most 8 entries (indices 0 to 7); when it is full the push is dropped
      // without notice.
      if (selectedUnit == 7) {
         return;
      }
      ++selectedUnit;
      pathY[selectedUnit] = currentScreen;
      // List screens store the item's value instead of its position, and popState maps it back
      // with findSlot.
      pathX[selectedUnit] = (isListScreen() ? getValue(currentIndex) : currentIndex);
   }

   /**
    * Requires a non-empty stack; selectedUnit must be at least 0.
    */
   private static void popState() {
      enterScreen(pathY[selectedUnit], true);
      if (pathY[selectedUnit] == 16 && !forceRedraw && confirmed && !isInGame()) {
         playMusic(21);
      }
      final int d = isListScreen() ? findSlot(pathX[selectedUnit]) : pathX[selectedUnit];
      setSelected(d);
      lastResult = d;
      lastFocus2 = currentIndex;
      --selectedUnit;
   }

   private static void resetStateStack() {
      selectedUnit = -1;
   }

   private static void handleKey() {
      if (currentScreen == 16 || currentScreen == 6) {
         checkCheatCodes();
      }
      switch (currentScreen) {
         case 16: {
            if ((inputFlags2 & 0xD04) != 0x0) {
               dirtyMask = -1;
            }
         }
         // falls through
         default: {
            if (bossActive) {
               dirtyMask = -1;
            }
            handleKeys2();
            break;
         }
         case 52: 
         case 53: {
            int groundY2 = -1;
            if (!isFlagSet3(currentIndex)) {
               groundY2 = 184;
            }
            // 184 shows the hint and -1 hides it; a full repaint is requested only when this
            // changes.
            if (groundY != groundY2) {
               setHintPosition(groundY2, 183);
               dirtyMask = -1;
            }
            handleKeys2();
            break;
         }
         case 56: {
            int groundY2 = -1;
            if (getLevelTime(currentIndex) <= bonus2 && getSpriteFrame(currentIndex) < 5) {
               groundY2 = 184;
            }
            if (groundY != groundY2) {
               setHintPosition(groundY2, 183);
               dirtyMask = -1;
            }
            handleKeys2();
            break;
         }
         case 55: {
            handleMenuInput();
            break;
         }
         case 60: {
            handleMenuInput2();
            break;
         }
         case 61: {
            handleCreditsInput();
            break;
         }
         case 62: {
            handleTabInput();
            break;
         }
         case -1: {
            // Dialog 9999 waits until listHeight drops below 0, then goes to screen 12. Other
            // dialogs restore the saved screen once listHeight reaches 0, before enterScreen runs.
            if (pendingDialog == 9999) {
               if (listHeight < 0) {
                  resetScroll2();
                  setScreen(12);
                  playMusic(21);
               }
               break;
            }
            if (listHeight <= 0) {
               resetScroll2();
               currentScreen = savedState;
               enterScreen(pendingDialog, isHidden);
               if (lastResult != -1) {
                  setSelected(lastResult);
               }
               break;
            }
            break;
         }
         case 13: {
            handleTitleInput();
            break;
         }
      }
      updateScroll();
      notifySelection();
      updateScroll2();
   }

   private static void paintGame(final Graphics graphics2) {
      setClipRect(graphics2, 0, 0, 240, 297);
      if ((dirtyMask & 0x1) != 0x0) {
         switch (currentScreen) {
            case -1: {
               if (pendingDialog == 9999) {
                  graphics2.drawImage(backgroundImage, 0, 0, 0);
                  dirtyMask = -1;
                  break;
               }
               if (bossActive) {
                  paintScene(graphics2);
                  break;
               }
               graphics2.drawImage(backgroundImage, 0, 0, 0);
               break;
            }
            case 6: 
            case 7: 
            case 57: {
               setClipRect(offscreenGraphics, 0, 0, 240, 297);
               arrowSprites.draw(offscreenGraphics, 3, 120, 148, 0, 0, 0);
               graphics2.drawImage(backgroundImage, 0, 0, 0);
               break;
            }
            case 8: 
            case 9: {
               graphics2.drawImage(backgroundImage, 0, 0, 0);
               dirtyMask = -1;
               break;
            }
            case 13:
            case 18:
            case 51:
            case 52:
            case 53:
            case 54: 
            case 55: 
            case 56: 
            case 60:
            case 61:
            case 62: {
               setClipRect(offscreenGraphics, 0, 0, 240, 297);
               arrowSprites.draw(offscreenGraphics, 3, 120, 148, 0, 0, 0);
               graphics2.drawImage(backgroundImage, 0, 0, 0);
               if (currentScreen == 13 && isDialogActive()) {
                  dirtyMask = -1;
                  break;
               }
               arrowSprites.begin();
               arrowSprites.setFrame(179);
               arrowSprites.draw(graphics2, 4, 120, 13, 0, 0, 0);
               arrowSprites.end();
               dirtyMask = -1;
               break;
            }
            case 16: {
               drawSplash(graphics2);
               break;
            }
         }
         // Bit 0 requests the full background; once it is drawn, bits 1 and 2 are set so the
         // layers above repaint. Setting -1 in a case above still loses bit 0 here, while the -1
         // set by screens 51, 52 and 54 below forces a full repaint on the next frame.
         dirtyMask &= 0xFFFFFFFE;
         dirtyMask |= 0x6;
      }
      if ((dirtyMask & 0x4) != 0x0 || bossActive) {
         if (currentScreen != -1 || pendingDialog != 9999) {
            paintHint(graphics2);
         }
      }
      switch (currentScreen) {
         case 6: {
            paintMenu2(graphics2);
            break;
         }
         case 13:
         case 16:
         case 51:
         case 52:
         case 54:
         case 60:
         case 61:
         case 62: {
            break;
         }
         case 55: {
            // With listHeight at -1 the options screen draws nothing beyond the background and
            // hint.
            if (listHeight == -1) {
               return;
            }
            drawMenuBox(graphics2, (240 - listWidth) / 2, 65, listWidth, 180);
            break;
         }
         default: {
            paintMenu2(graphics2);
            break;
         }
      }
      switch (currentScreen) {
         case 6: {
            paintList(graphics2);
            return;
         }
         case 7:
         case 8:
         case 9: {
            drawList(graphics2, 0, null);
            return;
         }
         case 13: {
            paintCurrentScreen(graphics2);
            return;
         }
         case 16: {
            paintMenu(graphics2);
            return;
         }
         case 18: {
            fontSmall.setMode(0);
            fontSmall.drawText(graphics2, titleText, 120, 13, 3);
            drawList(graphics2, 0, infoLines);
            paintTextRow(graphics2, 259);
            return;
         }
         case 51: {
            drawLevelSelect(graphics2, false);
            dirtyMask = -1;
            return;
         }
         case 52: {
            drawChoiceScreen(graphics2);
            dirtyMask = -1;
            return;
         }
         case 53: {
            drawScrollList(graphics2);
            return;
         }
         case 54: {
            drawLevelSelect(graphics2, true);
            dirtyMask = -1;
            return;
         }
         case 55: {
            drawOptionsMenu(graphics2);
            return;
         }
         case 56: {
            drawInventoryList(graphics2);
            return;
         }
         case 57: {
            drawHelpScreen(graphics2);
            return;
         }
         case 60: {
            drawRoundPanel(graphics2);
            return;
         }
         case 61: {
            paintCredits(graphics2);
            return;
         }
         case 62: {
            drawTabScreen(graphics2);
            break;
         }
         default: {
            break;
         }
      }
   }

   private static boolean isDemoMode() {
      return false;
   }

   private static void paintMenu(final Graphics graphics) {
      int i = 142;
      // At most 4 items are shown. The gap is (240 - 25n)/(n - 1), capped at 8; for n = 4 it is
      // 140/3 = 46, so 8 is used. Requires at least two items, or the division or the modulo below
      // is by zero.
      final int n = (itemCount > 4) ? 4 : itemCount;
      int n2;
      if ((n2 = (240 - 25 * n) / (n - 1)) > 8) {
         n2 = 8;
      }
      final int first = firstIndex;
      for (int j = first; j < first + n; j++) {
         final int i2 = j % itemCount;
         // Disabled items are skipped without using up a row.
         if (!isDisabled(i2)) {
            drawSlotButton(graphics, 73, i, i2, i2 == currentIndex);
            i += 25 + n2;
         }
      }
      final Sprite sprite = sprites[19];
      final int n3 = 127;
      // The arrows are placed as if 4 rows were shown. With a gap of 8: 142 + 33*4 - 8 + 15 = 281.
      final int y = 142 + (25 + n2) * 4 - n2 + 15;
      cursorScreenX = n3;
      cursorScreenY = y;
      int n4 = n3;
      int n5 = y;
      // The arrows shift by one pixel for 8 of every 16 ticks.
      if (getMenuState() % 16 < 8) {
         --n4;
         ++n5;
      }
      sprite.draw(graphics, 92, 73, n4, 0, 0, 0);
      sprite.draw(graphics, 93, 73, n5, 0, 0, 0);
   }

   private static void paintList(final Graphics graphics) {
      setClipRect(graphics, 0, listTop - listHeight / 2 + 0, 240, listHeight);
      int rowY = headerHeight + 8 + 1 + 0;
      final int first = firstIndex;
      // Five rows 28 pixels apart, wrapping past the last item back to the first.
      for (int i = first; i < first + 5 + 0; i++) {
         final int i2 = i % itemCount;
         drawItem(graphics, rowY, i2, i2 == currentIndex, -1, true, false);
         rowY += 28;
      }
      setClipRect(graphics, 0, 0, 240, 297);
   }

   private static void drawCentered(final Graphics graphics, final Sprite sprite, int frame, int x, int y) {
      // Frames 7 and 5 alternate with the next frame, offset by one pixel, for 6 of every 12
      // ticks.
      if ((frame == 7 || frame == 5) && getMenuState() % 12 < 6) {
         ++frame;
         ++x;
         ++y;
      }
      sprite.draw(graphics, frame, x - (sprite.frameWidth(frame) >> 1), y - (sprite.frameHeight(frame) >> 1), 0, 0, 0);
   }

   private static void drawProgressBar(final Graphics graphics, final int level, final int level2, int n, final int n2) {
      n += 0;
      final int width = backgroundSprite.frameWidth(0) - 2;
      final int height = backgroundSprite.frameHeight(0) - 2;
      graphics.setClip(0, 0, 240, 297);
      backgroundSprite.draw(graphics, 0, n, n2, 0, 0, 0);
      // The fill is clipped to level2 percent of the frame's inner width. For example, a frame 102
      // wide at 50 percent shows 50 pixels.
      graphics.setClip(n, n2 + 0, level2 * width / 100, height);
      backgroundSprite.draw(graphics, 11 + level, n, n2, 0, 0, 0);
      graphics.setClip(0, 0, 240, 297);
   }
}
