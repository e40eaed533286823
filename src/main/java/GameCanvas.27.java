import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * This canvas turns touch events into bits in the shared static fadeTimer. Each handler zeroes
 * inputFlags when it sets a bit.
 */
public final class GameCanvas extends Canvas implements Runnable {
   public static final int columnCount = COLUMNS;
   public static final int FIRST_ROW_Y = columnCount + 1;
   /**
    * This equals columnCount.
    */
   public static final int maxIndex = FIRST_ROW_Y - 1;
   public static final int HALF_STEP = absolute(-27) / 3;
   public static int frameCounter2 = 0;
   public static int gameState2;
   public static int level;
   public static int screenState = -1;
   public static long frameTime;
   public static boolean dragging = false;
   public static int inputFlags;
   public static int cameraX3;
   private static int fadeTimer;
   public static int[] position = new int[3];
   public static int[] targetPos;
   public static int depth;
   public static int gameState;
   public static int[] angles = new int[3];
   public static byte[][] frameBuffers = new byte[7][];
   public static boolean bonusReady;
   public static boolean isFlagB;
   public static byte[] bitmapBuffer;
   public static boolean isFlagC;
   public static int baseY;
   public static int baseHeight;
   public static int branchCount;
   public static int[] exitPath;
   public static boolean cameraDirty;
   public static int angleFrom;
   public static int targetAngle;
   public static int angleLast;
   public static int angularVelocity2;
   public static int dragAccum;
   public static int distanceValue;
   public static int[] carPos;
   public static int[] camPos;
   public static short[] shortTable2;
   public static int arrowY2;
   public static int currentSet;
   public static int hintY;
   public static int curCost;
   public static int curPoint;
   public static int cursorGroup;
   public static int iconRight;
   public static int angleStart;
   public static int angleEnd;
   public static int bestAngle;
   public static int labelRight;
   public static int endAngle;
   public static int bestDist;
   public static int currentScreen;
   public static int dirtyMask;
   public static int currentIndex;
   public static int itemCount;
   public static boolean hasCursor;
   public static boolean isFlagA;
   public static boolean dragActive;
   public static boolean focusOnSub;
   public static Vector buttons;
   public static TouchButton eventListener;
   public static int overlayX;
   public static int overlayY;
   public static int pressX;
   public static int pressY;
   public static int dragSteps;
   public static Renderer renderer;
   public static boolean animating;
   public static boolean isOnline;
   public static boolean canExit;
   public static boolean isSynced;
   public static boolean isSoundReady;
   public static boolean holdExpired;
   public static boolean dialogBusy;
   public static long lastNetworkTime;
   public static boolean exitRequested;
   public static boolean fireHeld;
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
   public static int listBaseId;
   public static int regionDragC;
   public static int option1Id;
   public static int gridId1;
   public static int flagFrame;
   public static int flagTarget;
   public static int flagCenter;
   public static int regionDragF;
   public static int homeButtonId;
   public static int flagStripA;
   public static int flagStripB;
   public static int flagStripC;
   public static int flagStripD;

   private static void clearButtons() {
      buttons.removeAllElements();
      System.gc();
   }

   private static void addButton(int x, int y, int w, int h, int id) {
      TouchButton btn = new TouchButton(x, y, w, h, id);
      buttons.addElement(btn);
      // A rebuilt layout must not report a button hit from the previous layout.
      eventListener = null;
   }

   private static int consumePressedRegion() {
      int result = -1;
      if (eventListener != null) {
         result = eventListener.id;
         eventListener = null;
      }

      return result;
   }

   private static boolean isInsideRect(int px, int py, int x, int y, int w, int h) {
      // Edges are excluded. For the rectangle (200, 257, 40, 40) only x 201..239 and y 258..296
      // count.
      return px > x && px < x + w && py > y && py < y + h;
   }

   /**
    * The scene is drawn before it is advanced, so each frame shows the state from before this
    * update.
    */
   private static void drawScene(Graphics g, int originX, int originY) {
      renderer.setViewport(originX, originY);
      renderer.render(g);
      renderer.update(frameTime);
   }

   public final void pointerPressed(int x, int y) {
      // On screen 11 other than 61, each press starts from empty flags. On 61, bits from the held
      // row survive the press.
      if (screenState == 11 && currentScreen != 61) {
         fadeTimer = inputFlags = 0;
         angularVelocity2 = dragAccum = 0;
      }

      if (screenState == 4 && gameState == 0 && depth == 1 || screenState == 4 && gameState == 48) {
         inputFlags = fadeTimer = 0;
      }

      fireHeld = true;
      buttonHeld = false;
      dialogBusy = false;
      if (dialogBusy && holdExpired && System.currentTimeMillis() - lastNetworkTime > 500L) {
         dialogBusy = false;
         eventListener = null;
      } else {
         overlayX = x;
         overlayY = y;

         // This scans from the last added button down, so a later button wins where two overlap.
         // Only the first hit is kept.
         for(int ix = buttons.size() - 1; ix >= 0; --ix) {
            TouchButton button;
            if ((button = (TouchButton)buttons.elementAt(ix)).contains(x, y)) {
               eventListener = button;
               break;
            }
         }

         // Reading the hit clears eventListener, so each hit is reported once. A touch that hits
         // nothing gives -1, which matches no region id unless an id is -1.
         activeRegion = consumePressedRegion();
         switch(screenState) {
         case 4:
            switch(gameState) {
            case 0:
               isSynced = true;
               // This rectangle ends at x = branchCount and is centred vertically on y = 147. With
               // baseHeight 40 it spans y 127..167. isSynced ends true only when the press lands
               // inside it.
               if (!isInsideRect(x, y, branchCount - baseY, 85 - baseHeight / 2 + 62, baseY, baseHeight)) {
                  hasCursor = false;
                  isSynced = false;
               }

               switch(depth) {
               case 0:
               case 2:
                  pressX = x;
                  flagAnyTouch();
                  break;
               case 1:
                  if (isInsideRect(x, y, 200, 257, 40, 40)) {
                     isSynced = true;
                  }

                  // The count restarts on each press, so the first 10 drag events after a press do
                  // not rotate.
                  dragSteps = 0;
                  // This is true only when the press misses the top-left corner, the 40x40 square
                  // and the centred rectangle. Only then does the press start animating instead of
                  // rotating.
                  isOnline = !isInsideRect(x, y, 2, 4, 28, 31) && !isInsideRect(x, y, 200, 257, 40, 40) && !isInsideRect(x, y, branchCount - baseY, 85 - baseHeight / 2 + 62, baseY, baseHeight);
                  if (isOnline) {
                     animating = true;
                  } else {
                     tryRotate(x, y);
                  }

                  updateFocus();
                  break;
               default:
                  break;
               }
               break;
            case 2:
               if (!isInsideRect(x, y, 2, 4, 28, 31)) {
                  inputFlags = 0;
                  fadeTimer |= 32;
               }

               flagReleaseTouch();
               break;
            case 5:
               flagReleaseAll();
               break;
            case 9:
            case 18:
            case 19:
               flagReleaseTouch();
               break;
            case 11:
            case 16:
            case 30:
            case 41:
            case 54:
            case 56:
               inputFlags = 0;
               fadeTimer |= 32;
               break;
            case 48:
               isSynced = true;
               if (!isInsideRect(x, y, branchCount - baseY, 85 - baseHeight / 2 + 62, baseY, baseHeight)) {
                  hasCursor = false;
                  isSynced = false;
               }

               pressX = x;
               pressY = y;
               startDrag(x, y);
               break;
            case 52:
               flagAnyTouch();
               break;
            default:
               break;
            }
            break;
         case 11:
            switch(currentScreen) {
            case 18:
            case 51:
            case 52:
            case 53:
            case 54:
            case 56:
            case 57:
               updateMirrorFlag();
               break;
            case 55:
            case 60:
            case 62:
               updateMirrorFlag();
               break;
            case 61:
               flagRowTouch();
               updateMirrorFlag();
               break;
            default:
               break;
            }
            break;
         default:
            break;
         }

         // The region id only applies within this press. It is reset so later code sees no region.
         activeRegion = -1;
      }
   }

   private static void startDrag(int x, int y) {
      // Listed regions take priority over a tap in the world. A tap in the world only sets
      // exitPath when the press did not land on the synced rectangle.
      if (activeRegion == backButtonId) {
         inputFlags = 0;
         fadeTimer |= 65536;
      } else if (activeRegion == hintTimer) {
         inputFlags = 0;
         fadeTimer |= 32768;
      } else {
         if (!isSynced) {
            // The screen point is converted and offset by the camera. Both axes use camPos, so
            // exitPath is in world units.
            exitPath[0] = camPos[0] + toHigh16(toLogicalX(x));
            exitPath[1] = camPos[1] + toHigh16(toLogicalY(y));
            setVector(exitPath, exitPath[0], exitPath[1], exitPath[2]);
            // -1 sets every bit of the mask.
            dirtyMask = -1;
         }

      }
   }

   private static void tryRotate(int x, int y) {
      if (activeRegion == backButtonId) {
         inputFlags = 0;
         fadeTimer |= 65536;
      } else if (activeRegion == hintTimer) {
         inputFlags = 0;
         fadeTimer |= 32768;
      } else if (activeRegion == flagStripD) {
         inputFlags = 0;
         fadeTimer |= 512;
      } else {
         if (!isSynced) {
            int worldX = camPos[0] + toHigh16(toLogicalX(x));
            int worldY = camPos[1] + toHigh16(toLogicalY(y));
            int upper = targetAngle + 819;
            int lower = targetAngle - 819;
            int testAngle = atan2Vectors(worldX - position[0], worldY - position[1]);
            // keep the angle on the same side of the wrap-around as the allowed window
            if (lower < 0 && upper > 0) {
               if (testAngle > 2048) {
                  testAngle -= 4096;
               }
            } else if (lower < 4096 && upper > 4096 && testAngle < 2048) {
               testAngle += 4096;
            }

            // Both ends of the window are excluded. A tap outside the window leaves the car and
            // the camera untouched.
            if (testAngle < upper && testAngle > lower) {
               carPos[0] = worldX;
               carPos[1] = worldY;
               // The angle is recomputed from the stored car point rather than taken from
               // testAngle, which may have been shifted by 4096.
               angleFrom = atan2Vectors(carPos[0] - position[0], carPos[1] - position[1]);
               cameraDirty = true;
               angularVelocity2 = dragAccum = 0;
            }

         }
      }
   }

   public final void pointerDragged(int x, int y) {
      overlayX = x;
      overlayY = y;
      fireHeld = false;
      dialogBusy = true;

      for(int ix = buttons.size() - 1; ix >= 0; --ix) {
         TouchButton button;
         if ((button = (TouchButton)buttons.elementAt(ix)).contains(x, y)) {
            eventListener = button;
            break;
         }
      }

      activeRegion = consumePressedRegion();
      switch(screenState) {
      case 4:
         // This tracks whether the finger is over the top-left corner rectangle, re-tested on
         // every drag event.
         dragging = isInsideRect(x, y, 2, 4, 28, 31);
         switch(gameState) {
         case 0:
            switch(depth) {
            case 0:
            case 2:
               flagRightTouch();
               return;
            case 1:
               // Events 1..10 only count up. From the eleventh on, each drag event retries the
               // rotation.
               if (dragSteps < 10) {
                  ++dragSteps;
               } else {
                  tryRotate(x, y);
               }

               updateFocus();
               return;
            default:
               return;
            }
         case 48:
            // Direction is measured from the press point, not from the previous event. A diagonal
            // drag sets one horizontal and one vertical combination at once.
            trackDragDirection(x, y);
            return;
         default:
            return;
         }
      case 11:
         switch(currentScreen) {
         case 6:
            selectInRange(option1Id, itemCount);
            return;
         case 7:
         case 8:
         case 57:
            selectInRange(dialogId, 2);
            updateMirrorFlag();
            return;
         case 13:
            updateFlagsTwo();
            return;
         case 16:
            selectInRange(listBaseId, itemCount);
            return;
         case 18:
            selectInRange(regionDragC, itemCount);
            updateMirrorFlag();
            return;
         case 51:
         case 52:
         case 53:
         case 54:
            selectInRange(gridId1, itemCount);
            updateMirrorFlag();
            return;
         case 55:
         case 60:
         case 62:
            updateMirrorFlag();
            return;
         case 56:
            selectInRange(regionDragF, itemCount);
            updateMirrorFlag();
            return;
         case 61:
            flagRowTouch();
            updateMirrorFlag();
            return;
         default:
            return;
         }
      default:
         break;
      }
   }

   public final void pointerReleased(int x, int y) {
      hasCursor = true;
      buttonHeld = true;
      fireHeld = false;
      dialogBusy = false;
      overlayX = x;
      overlayY = y;

      for(int ix = buttons.size() - 1; ix >= 0; --ix) {
         TouchButton button;
         if ((button = (TouchButton)buttons.elementAt(ix)).contains(x, y)) {
            eventListener = button;
            break;
         }
      }

      activeRegion = consumePressedRegion();
      switch(screenState) {
      case 3:
         if (canExit) {
            exitRequested = true;
         }
         break;
      case 4:
         switch(gameState) {
         case 0:
            switch(depth) {
            case 0:
               finishSwipe();
               break;
            case 2:
               if (activeRegion == homeButtonId) {
                  isFlagA = true;
               }
               break;
            default:
               break;
            }
            break;
         default:
            break;
         }
         break;
      case 5:
         exitRequested = true;
         break;
      case 11:
         switch(currentScreen) {
         case 6:
            selectInRange(option1Id, itemCount);
            break;
         case 7:
         case 8:
            selectInRange(dialogId, 2);
            break;
         case 13:
            updateFlagsTwo();
            break;
         case 16:
            selectInRange(listBaseId, itemCount);
            updateFlagsByChoice();
            break;
         case 18:
            selectInRange(regionDragC, itemCount);
            updateFlagsByChoice();
            break;
         case 51:
         case 52:
         case 53:
         case 54:
            selectInRange(gridId1, itemCount);
            updateFlagsByChoice();
            break;
         case 55:
         case 60:
         case 62:
            flagSideTouch();
            updateFlagsByChoice();
            break;
         case 56:
            selectInRange(regionDragF, itemCount);
            updateFlagsByChoice();
            break;
         case 57:
            updateFlagsByChoice();
            selectInRange(dialogId, 2);
            break;
         case 61:
            updateFlagsByChoice();
            break;
         default:
            break;
         }
         break;
      case 12:
         exitRequested = true;
         break;
      case 15:
         exitRequested = true;
         break;
      default:
         break;
      }

      // This reduces to: reset unless screen 11 is showing something other than 61. On 61, bits
      // are kept while a row is held. They are cleared only when cameraX3 holds 2304 or 1028, the
      // same combinations flagRowTouch ORs in.
      if (screenState != 11 || screenState == 11 && currentScreen == 61) {
         if (screenState == 11 && currentScreen == 61) {
            if (cameraX3 == 2304 || cameraX3 == 1028) {
               inputFlags = fadeTimer = 0;
            }
         } else {
            inputFlags = fadeTimer = 0;
            angularVelocity2 = dragAccum = 0;
         }
      }

      // This must come after the reset above, or the bit set here would be wiped at once. A
      // release over the centred rectangle leaves bit 1 in fadeTimer.
      if (screenState == 4 && gameState == 0 && depth == 1 || screenState == 4 && gameState == 48) {
         if (isInsideRect(x, y, branchCount - baseY, 85 - baseHeight / 2 + 62, baseY, baseHeight)) {
            inputFlags = 0;
            fadeTimer |= 1;
         }
      }

      // This also runs after the reset. 16416 is 16384 | 32, the same pair selectInRange sets to
      // confirm a choice.
      if (screenState == 4 && gameState == 0 && depth == 1 && isInsideRect(x, y, 200, 257, 40, 40)) {
         inputFlags = 0;
         fadeTimer |= 16416;
      }

   }

   /**
    * Each listed region zeroes inputFlags and ORs its bits into fadeTimer. The bits gather until a
    * release clears them. Several values set two bits, such as 4112 = 4096 | 16 and 2304 = 2048 |
    * 256.
    */
   private static void flagAnyTouch() {
      if (activeRegion == backButtonId) {
         inputFlags = 0;
         fadeTimer |= 65536;
      } else if (activeRegion == leftButtonId) {
         inputFlags = 0;
         fadeTimer |= 4112;
      } else if (activeRegion == regionRight) {
         inputFlags = 0;
         fadeTimer |= 8256;
      } else if (activeRegion == regionRowA) {
         inputFlags = 0;
         fadeTimer |= 1028;
      } else if (activeRegion == noButtonId) {
         inputFlags = 0;
         fadeTimer |= 2304;
      } else if (activeRegion == flagCenter) {
         inputFlags = 0;
         fadeTimer |= 16416;
      } else if (activeRegion == flagFrame) {
         inputFlags = 0;
         fadeTimer |= 262144;
      } else if (activeRegion == flagTarget) {
         inputFlags = 0;
         fadeTimer |= 524288;
      } else if (activeRegion == flagStripA) {
         inputFlags = 0;
         fadeTimer |= 2;
      } else if (activeRegion == flagStripB) {
         inputFlags = 0;
         fadeTimer |= 8;
      } else if (activeRegion == flagStripC) {
         inputFlags = 0;
         fadeTimer |= 128;
      } else if (activeRegion == flagStripD) {
         inputFlags = 0;
         fadeTimer |= 512;
      } else {
         dragActive = true;
         // x & ~x is always 0, so this clears fadeTimer and then copies that 0 into inputFlags. A
         // press on no listed region drops every bit gathered so far and starts a drag.
         inputFlags = fadeTimer &= ~fadeTimer;
      }
   }

   private static void flagReleaseTouch() {
      if (activeRegion == backButtonId) {
         inputFlags = 0;
         fadeTimer |= 65536;
      } else if (activeRegion == leftButtonId) {
         inputFlags = 0;
         fadeTimer |= 4112;
      } else if (activeRegion == regionRight) {
         inputFlags = 0;
         fadeTimer |= 8256;
      } else if (activeRegion == regionRowA) {
         inputFlags = 0;
         fadeTimer |= 1028;
      } else if (activeRegion == noButtonId) {
         inputFlags = 0;
         fadeTimer |= 2304;
      } else if (activeRegion == flagStripA) {
         inputFlags = 0;
         fadeTimer |= 2;
      } else if (activeRegion == flagStripB) {
         inputFlags = 0;
         fadeTimer |= 8;
      } else if (activeRegion == flagStripC) {
         inputFlags = 0;
         fadeTimer |= 128;
      } else if (activeRegion == flagStripD) {
         inputFlags = 0;
         fadeTimer |= 512;
      }

   }

   private static void trackDragDirection(int x, int y) {
      if (x < pressX) {
         inputFlags = 0;
         fadeTimer |= 4112;
      } else if (x > pressX) {
         inputFlags = 0;
         fadeTimer |= 8256;
      }

      if (y < pressY) {
         inputFlags = 0;
         fadeTimer |= 1028;
      } else if (y > pressY) {
         inputFlags = 0;
         fadeTimer |= 2304;
      }

   }

   private static void updateFocus() {
      focusOnSub = activeRegion == flagCenter;
   }

   /**
    * Snapping to targetPos only happens when bonusReady is set. angleLast is set equal to
    * angleFrom so no turn remains, and angular motion is zeroed.
    */
   private static void finishSwipe() {
      if (activeRegion == homeButtonId) {
         isFlagA = true;
      } else if (activeRegion == regionCenter) {
         if (bonusReady) {
            carPos[0] = targetPos[0];
            carPos[1] = targetPos[1];
            angleFrom = atan2Vectors(carPos[0] - position[0], carPos[1] - position[1]);
            angleLast = angleFrom;
            // Shifting right by 16 keeps only the bits above the low 16 of the distance.
            distanceValue = distance(position, carPos) >> 16;
            selectNextRow(distanceValue);
            cameraDirty = true;
            angularVelocity2 = dragAccum = 0;
         }

      }
   }

   /**
    * This maps region ids start..start+count-1 to index 0..count-1. For example, with start 40 and
    * count 3, region 41 gives index 1. A count of 0 never matches. Nothing happens unless
    * isSoundReady is set.
    */
   private static void selectInRange(int start, int count) {
      if (isSoundReady) {
         if (activeRegion == flagStripA) {
            inputFlags = 0;
            fadeTimer |= 2;
         } else if (activeRegion == flagStripB) {
            inputFlags = 0;
            fadeTimer |= 8;
         } else if (activeRegion == flagStripC) {
            inputFlags = 0;
            fadeTimer |= 128;
         } else if (activeRegion == flagStripD) {
            inputFlags = 0;
            fadeTimer |= 512;
         }

         // While dragging, dialogBusy is set, so the highlight only moves. On release, buttonHeld
         // is set, so the choice is also confirmed with 16416.
         if (dialogBusy) {
            if (activeRegion >= start && activeRegion < start + count) {
               currentIndex = activeRegion - start;
               dirtyMask = -1;
            }

         } else if (buttonHeld && activeRegion >= start && activeRegion < start + count) {
            currentIndex = activeRegion - start;
            dirtyMask = -1;
            inputFlags = 0;
            fadeTimer |= 16416;
         }
      }
   }

   private static void flagRightTouch() {
      if (activeRegion == leftButtonId) {
         inputFlags = 0;
         fadeTimer |= 4112;
      } else if (activeRegion == regionRight) {
         inputFlags = 0;
         fadeTimer |= 8256;
      }

   }

   /**
    * Each hit also zeroes cameraX3, which pointerReleased checks on screen 61.
    */
   private static void flagSideTouch() {
      if (activeRegion == flagCenter) {
         cameraX3 = inputFlags = 0;
         fadeTimer |= 32;
      } else if (activeRegion == leftButtonId) {
         cameraX3 = inputFlags = 0;
         fadeTimer |= 4112;
      } else if (activeRegion == regionRight) {
         cameraX3 = inputFlags = 0;
         fadeTimer |= 8256;
      }

   }

   private static void flagRowTouch() {
      if (activeRegion == regionRowA) {
         inputFlags = 0;
         fadeTimer |= 1028;
      } else if (activeRegion == noButtonId) {
         inputFlags = 0;
         fadeTimer |= 2304;
      }

   }

   /**
    * Only indices 0 and 1 rebuild the layout. Any other value leaves the current buttons in place.
    * The three buttons meet at x 78 and x 160. Because edges are excluded, a touch exactly on
    * those columns hits none of them.
    */
   private static void drawHud() {
      if (currentIndex == 1) {
         clearButtons();
         addButton(20, 195, 58, 52, leftButtonId);
         addButton(160, 195, 58, 52, regionRight);
         addButton(78, 195, 82, 52, flagCenter);
         addButton(163, 275, 77, 22, hintTimer);
      } else if (currentIndex == 0) {
         clearButtons();
         addButton(20, 105, 58, 52, leftButtonId);
         addButton(160, 105, 58, 52, regionRight);
         addButton(78, 105, 82, 52, flagCenter);
         addButton(163, 275, 77, 22, hintTimer);
         needsRedraw = false;
      }

   }

   /**
    * Unlike the other region handlers, any press outside the listed regions still sets bit 32
    * here.
    */
   private static void flagReleaseAll() {
      if (activeRegion == backButtonId) {
         inputFlags = 0;
         fadeTimer |= 65536;
      } else if (activeRegion == leftButtonId) {
         inputFlags = 0;
         fadeTimer |= 4112;
      } else if (activeRegion == regionRight) {
         inputFlags = 0;
         fadeTimer |= 8256;
      } else if (activeRegion == regionRowA) {
         inputFlags = 0;
         fadeTimer |= 1028;
      } else if (activeRegion == noButtonId) {
         inputFlags = 0;
         fadeTimer |= 2304;
      } else {
         inputFlags = 0;
         fadeTimer |= 32;
      }

   }

   // Rectangular touch area that reports its id when a point falls strictly inside it.
   static final class TouchButton {
      public int x;
      public int y;
      public int height;
      public int width;
      public int id;

      TouchButton(int x, int y, int width, int height, int id) {
         this.x = x;
         this.y = y;
         this.height = height;
         this.width = width;
         this.id = id;
      }

      public final boolean contains(int px, int py) {
         return px > x && px < x + width && py > y && py < y + height;
      }
   }
}
