import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

/**
 * All shot state lives in static fields and arrays, so only one shot can be simulated at a time,
 * and the helpers below read and write the same buffers.
 */
public final class GameCanvas extends Canvas implements Runnable {
   public static final int FIRST_ROW_Y = GameCanvas.columnCount;
   public static final int MAX_SCALE = FIRST_ROW_Y + 1;
   public static final int maxIndex = MAX_SCALE - 1;
   public static final int HALF_STEP = absolute(-27) / 3;
   public static final int cellCount = GameCanvas.columnCount;
   public static final int cellSize = 95 / (GameCanvas.columnCount + 2);
   public static int frameCount;
   public static int stepIndex;
   public static int currentMusicIndex = -1;
   public static int inputFlags;
   public static int cameraX3;
   public static int cameraY2;
   public static int activeIndex2 = -1;
   public static int lastPhase = -2;
   public static ByteArrayInputStream[] inputStreams;
   public static String[] labelTexts;
   // Surface normal used when the ground is treated as flat.
   public static final int[] colorTable2 = {0, 0, 73728};
   public static int levelIndex;
   public static int[] position = new int[3];
   public static int[] targetPos;
   public static int cameraX;
   public static int cameraSinAngle;
   public static int mapWidth2;
   public static int[][] cellTable;
   public static int doorCount;
   public static byte[] doorData = null;
   public static int[] velocity = new int[3];
   public static int[] cameraDir = new int[3];
   public static int[] acceleration = new int[3];
   public static byte[] depthCounts = new byte[2];
   public static byte[][] levelData3 = new byte[7][];
   public static int[] colorTable;
   public static int[] bufferS;
   public static int[] counterB;
   public static int[] counterC;
   public static int[] counterD;
   public static int[] angleVector;
   public static int[] angularVelocity;
   public static int[] counterG;
   public static int collisionState;
   public static int airborneFlag;
   public static int bestDistance;
   public static boolean soundOn;
   public static int bestScore;
   public static int anchorX;
   public static byte cameraMode;
   public static int clickCount;
   public static int[] counterH;
   public static int pauseFlag;
   public static int[][] pathPoints;
   public static int frameIndex;
   public static int arrowX;
   public static int arrowY;
   public static int resultCode;
   public static int bestCost;
   public static int elapsed;
   public static int bonusPoints2;
   public static int apexTick;
   public static int cameraAngle;
   public static int startMarker;
   public static int bannerY;
   public static int backdropFrame;
   public static int frameCounter;
   public static int animTick;
   public static Actor cursor;
   public static int blinkTimer;
   public static int boostLevel;
   public static int bounceOffset2;
   public static int cacheCount;
   public static short coins;
   public static Vector buttons;

   // Runs the flight and roll of a shot; all vectors are 16.16 fixed point.
   private static int simulateStep(
      int ballType, int club, int power, int[] start, int angle, boolean withSpin, boolean firstBounceOnly, boolean flatGround,
      boolean checkObstacles, boolean recordPath, boolean resume, int step
   ) {
      int loft = scaleUnitScale(club) << 16;
      int clubAngle = colorTable[club] << 16;
      // With resume set, all state keeps its values from the previous call and only the loop runs,
      // so the step is not multiplied by ten again.
      if (!resume) {
         if (!flatGround) {
            power = scaledCost(power);
         }

         // power acts as a percentage. power * speedPercent(club) must stay below 32768, or the
         // product with 65536 overflows int.
         int launchSpeed = power * (speedPercent(club) << 16) / 100;
         resultCode = 0;
         arrowX = 0;
         arrowY = 1;
         // 10000 here, and 1000 for elapsed and cameraAngle, mean "not set yet". Later checks
         // compare against exactly these values.
         bestDistance = 10000;
         resetTrail();
         elapsed = 1000;
         cameraAngle = 1000;
         startMarker = 0;
         boostLevel = 0;
         addPathPoint(start[0], start[1], start[2]);
         updateHeight(position);
         velocity[0] = cosFixed(angle) << 4;
         velocity[1] = -sinFixed(angle) << 4;
         airborneFlag = clubAngle;
         int speed = scaleFixed(5767168, launchSpeed, 3932160);
         int ratio = divFixed(3932160, loft);
         int backspin = mulFixed(mulFixed(205887, 9175), ratio);
         setVector(counterG, 0, 0, 0);
         if (withSpin) {
            setVector(counterG, 65536 * frameCounter, 0, 0);
            rotateVector(counterG, animTick);
            counterG[1] = -counterG[1];
         }

         // Crossing the vertical axis with the horizontal direction gives a horizontal spin axis
         // square to the line of flight.
         setVector(angularVelocity, 0, 0, 65536);
         crossProduct(angularVelocity, angularVelocity, velocity);
         scaleVector(angularVelocity, -backspin);
         copyVector(counterC, start);
         copyVector(bufferS, velocity);
         // This is reduced to whole degrees for sinDegrees and cosDegrees; 0 means the shot starts
         // rolling.
         airborneFlag = divFixed(655360, airborneFlag) >> 16;
         bufferS[2] = sinDegrees(airborneFlag);
         bufferS[0] = mulFixed(cosDegrees(airborneFlag), bufferS[0]);
         bufferS[1] = mulFixed(cosDegrees(airborneFlag), bufferS[1]);
         scaleVector(bufferS, speed);
         // The initial horizontal direction is kept so applyForces can tell when the ball turns
         // back.
         setVector(counterB, velocity[0], velocity[1], 0);
         setVector(angleVector, 0, 0, 0);
         if (airborneFlag == 0) {
            // A ground start uses a step ten times longer, rolls at once and snaps to terrain
            // height. Setting elapsed to 0 keeps the first-roll frame from being recorded.
            step *= 10;
            startRolling();
            counterC[2] = terrainHeight(counterC[0], counterC[1]);
            elapsed = 0;
         } else {
            collisionState = 0;
         }

         soundOn = false;
         bestScore = 0;
         anchorX = 0;
         bonusPoints2 = -1;
         apexTick = -1;
         bannerY = -1;
         backdropFrame = -2;
         cacheCount = 0;
         if (recordPath) {
            clearSlots2();
         }

         clickCount = 0;
      }

      int[] previous = new int[3];
      copyVector(previous, counterC);
      int[] hit = new int[10];
      int iterations = 0;
      int stopped = 0;
      int groundSpeed;

      // The loop runs while horizontal speed is at least 16384 (0.25). It also runs at or above
      // 6553 (about 0.1) while rolling within the goal radius. It stops below 6553, after 1000
      // steps, or on a stop tile. The isNearGoal calls in the condition can also steer bufferS.
      do {
         switch (collisionState) {
            case 0:
               integrateMotion(angularVelocity, counterG, bufferS, counterC, angleVector, step);
               break;
            case 1:
            case 2:
               {
                  int tile;
                  if (flatGround) {
                     if (airborneFlag != 0) {
                        tile = 1;
                     } else {
                        tile = 2;
                     }
                  } else {
                     if ((tile = getTileAt(counterC)) == 4) {
                        stopped = 1;
                        resultCode = 1;
                     }

                     if (isFlagSet2(tile)) {
                        stopped = 1;
                        resultCode = 2;
                     }
                  }

                  if (flatGround) {
                     copyVector(counterD, colorTable2);
                  } else {
                     renderCell(counterD, counterC[0], counterC[1]);
                     if (counterD[0] != 0 || counterD[1] != 0) {
                        // Doubling the vertical part before normalising halves the tangent of the
                        // slope: (x, 0, z) becomes the direction of (x, 0, 2z).
                        counterD[2] <<= 1;
                        normalizeVector(counterD);
                     }
                  }

                  applyForces(bufferS, counterC, angleVector, counterD, step, getSpriteFlags(getLowNibble(tile), ballType));
                  break;
               }
            default:
               break;
         }

         if (!isInsideMap(counterC) && !flatGround) {
            resultCode = 2;
            break;
         }

         if (checkObstacles && collisionState == 0) {
            checkTrackSegment(pathPoints[frameIndex - 1], counterC, hit);
         }

         if ((clickCount & 1) != 0 && bannerY < 0) {
            bannerY = frameIndex;
         }

         // Ball has reached the ground while in flight.
         if (counterC[2] < 0 && collisionState == 0) {
            if (flatGround) {
               copyVector(counterD, colorTable2);
            } else {
               renderCell(counterD, counterC[0], counterC[1]);
            }

            int tile;
            if (flatGround) {
               tile = 1;
            } else {
               tile = getTileAt(counterC);
               if (recordPath) {
                  switch (getLowNibble(tile)) {
                     case 0:
                        addSlot(frameIndex, 3);
                        backdropFrame = 10;
                        break;
                     case 1:
                        addSlot(frameIndex, 2);
                        backdropFrame = 9;
                        break;
                     case 2:
                        backdropFrame = 9;
                        break;
                     case 3:
                        addSlot(frameIndex, 0);
                        backdropFrame = 8;
                        break;
                     case 4:
                        addSlot(frameIndex, 1);
                        bonusPoints2 = frameIndex;
                        backdropFrame = 11;
                        break;
                     case 6:
                        addSlot(frameIndex, 4);
                        backdropFrame = 10;
                        break;
                     default:
                        break;
                  }
               }
            }

            // This compares the whole tile value, while the cases above use only its low nibble.
            if (tile == 4) {
               resultCode = 1;
               break;
            }

            if (isFlagSet2(tile)) {
               resultCode = 2;
               break;
            }

            if (getLowNibble(tile) == 1 && (counterD[0] != 0 || counterD[1] != 0)) {
               int[] direction = new int[3];
               copyVector(direction, bufferS);
               normalizeVector(direction);
               int alignment = dotProduct(direction, counterD);
               if (absolute(alignment) < 50000) {
                  // The subtraction binds before the shift, so each part becomes (normal -
                  // direction) / 2. The result is not normalised again.
                  counterD[0] = counterD[0] - direction[0] >> 1;
                  counterD[1] = counterD[1] - direction[1] >> 1;
                  counterD[2] = counterD[2] - direction[2] >> 1;
               }
            }

            if (tile == 6) {
               bufferS[0] = 0;
               bufferS[1] = 0;
            }

            // This removes the normal part of the velocity; the restitution below puts it back
            // reflected and scaled by getSpriteX.
            int normalSpeed = dotProduct(bufferS, counterD);
            bufferS[0] -= mulFixed(normalSpeed, counterD[0]);
            bufferS[1] -= mulFixed(normalSpeed, counterD[1]);
            bufferS[2] -= mulFixed(normalSpeed, counterD[2]);
            if ((clickCount & 3) != 0) {
               angularVelocity[0] = 0;
               angularVelocity[1] = 0;
               angularVelocity[2] = 0;
               cameraSinAngle = 0;
               cameraX = 0;
               counterH[0] = 0;
               counterH[1] = 0;
            }

            int torqueX = mulFixed(counterD[1], bufferS[2]) - mulFixed(counterD[2], bufferS[1]);
            int torqueY = mulFixed(counterD[2], bufferS[0]) - mulFixed(counterD[0], bufferS[2]);
            int torqueZ = mulFixed(counterD[0], bufferS[1]) - mulFixed(counterD[1], bufferS[0]);
            int spinX = mulFixed(counterD[1], angularVelocity[2]) - mulFixed(counterD[2], angularVelocity[1]);
            int spinY = mulFixed(counterD[2], angularVelocity[0]) - mulFixed(counterD[0], angularVelocity[2]);
            int spinZ = mulFixed(counterD[0], angularVelocity[1]) - mulFixed(counterD[1], angularVelocity[0]);
            // With getSpriteY at 1.0 this factor is 0.5 * (7 - 5) = 1.0 and spinGain is 0, so
            // tangent speed is kept and spin is untouched. At 5/7 the factor is 0 and only the
            // spin term remains.
            int friction = mulFixed(32768, mulFixed(458752, getSpriteY(getLowNibble(tile), ballType)) - 327680);
            bufferS[0] = mulFixed(65536 - getSpriteY(getLowNibble(tile), ballType), spinX) + mulFixed(friction, bufferS[0]);
            bufferS[1] = mulFixed(65536 - getSpriteY(getLowNibble(tile), ballType), spinY) + mulFixed(friction, bufferS[1]);
            bufferS[2] = mulFixed(65536 - getSpriteY(getLowNibble(tile), ballType), spinZ) + mulFixed(friction, bufferS[2]);
            int spinGain = mulFixed(165536, getSpriteY(getLowNibble(tile), ballType) - 65536);
            angularVelocity[0] += mulFixed(spinGain, torqueX);
            angularVelocity[1] += mulFixed(spinGain, torqueY);
            angularVelocity[2] += mulFixed(spinGain, torqueZ);
            int restitution = mulFixed(normalSpeed, getSpriteX(getLowNibble(tile), ballType));
            bufferS[0] -= mulFixed(restitution, counterD[0]);
            bufferS[1] -= mulFixed(restitution, counterD[1]);
            bufferS[2] -= mulFixed(restitution, counterD[2]);
            setVector(counterG, 0, 0, 0);
            // An upward speed from 0 to 2000 after a bounce ends flight, unless only the first
            // bounce is wanted.
            if (bufferS[2] >= 0 && bufferS[2] <= 2000 && !firstBounceOnly) {
               startRolling();
            }

            counterC[2] = 0;
            soundOn = true;
            // bestScore counts bounces; the first bounce wipes the spin and takes over
            // bonusPoints2.
            if (bestScore++ == 0) {
               bonusPoints2 = frameIndex;
               angularVelocity[0] = 0;
               angularVelocity[1] = 0;
               angularVelocity[2] = 0;
            }

            if (firstBounceOnly) {
               break;
            }
         }

         // soundOn is true on a bounce step, so this covers that step and every rolling step.
         if (!flatGround && (soundOn || collisionState != 0)) {
            resolveCollision(angularVelocity, bufferS, counterC, previous, angleVector, step);
            bounceOffset2 = 1;
            if (resultCode == 3) {
               break;
            }
         }

         if (recordPath) {
            if (elapsed == 1000 && collisionState == 1) {
               elapsed = frameIndex;
            }

            if (cameraAngle == 1000 && resultCode == 3) {
               cameraAngle = frameIndex;
            }

            // This adds five points at 1/6 to 5/6 of each step; the step endpoints themselves are
            // not added.
            if (step != 9829 && collisionState != 2) {
               for (int i = 1; i < 6; i++) {
                  addPathPoint(
                     previous[0] + (counterC[0] - previous[0]) * i / 6,
                     previous[1] + (counterC[1] - previous[1]) * i / 6,
                     previous[2] + (counterC[2] - previous[2]) * i / 6
                  );
               }
            } else {
               addPathPoint(counterC[0], counterC[1], counterC[2]);
            }
         }

         copyVector(previous, counterC);
         setVector(cameraDir, bufferS[0], bufferS[1], 0);
         if ((groundSpeed = vectorLength(cameraDir)) < 32768 && startMarker == 0) {
            startMarker = frameIndex;
         }
      } while ((groundSpeed >= 16384 || (airborneFlag == 0 || groundSpeed >= 6553)
            && (groundSpeed >= 16384 || collisionState == 1 && isNearGoal(counterC, bufferS))
            && (groundSpeed >= 6553 || !isNearGoal(counterC, bufferS))) && ++iterations < 1000 && stopped == 0);

      if (clickCount != 0 && resultCode != 2 && isFlagSet2(getTileAt(counterC))) {
         resultCode = 2;
      }

      cameraMode = 0;
      // A bestDistance below 10000 overrides results 1 and 2.
      if (bestDistance < 10000) {
         resultCode = 3;
         if (cameraAngle == 1000) {
            cameraAngle = frameIndex;
         }
      }

      addPathPoint(counterC[0], counterC[1], counterC[2]);
      if (recordPath && !firstBounceOnly) {
         int tailLength = 20;
         if (resultCode == 1 || resultCode == 2) {
            tailLength = 2;
         }

         int x = counterC[0];
         int y = counterC[1];
         int z = counterC[2];
         int stepX = 0;
         int stepY = 0;
         int stepZ = 0;
         int moveX = 0;
         int moveY = 0;
         int moveZ = 0;
         // Pull the trail end towards the target.
         if (resultCode == 3) {
            stepX = 2 * (targetPos[0] - x) / 225;
            stepY = 2 * (targetPos[1] - y) / 225;
            stepZ = 2 * (targetPos[2] - z) / 225;
            moveX = 15 * stepX;
            moveY = 15 * stepY;
            moveZ = 15 * stepZ;
         }

         for (int i = 0; i < tailLength; i++) {
            addPathPoint(x, y, z);
            if (i < 15) {
               moveX -= stepX;
               moveY -= stepY;
               moveZ -= stepZ;
               x += moveX;
               y += moveY;
               z += moveZ;
            }
         }
      }

      // This is the distance from the first to the last trail point.
      bestCost = pathDistance(pathPoints[0], pathPoints[frameIndex - 1]);
      return resultCode;
   }

   private static void checkTrackSegment(int[] from, int[] to, int[] hit) {
      // Only hit[0] is cleared; the other entries keep older values.
      if (from[0] == to[0] && from[1] == to[1]) {
         hit[0] = 0;
         return;
      }

      findCollision(hit, from, to);
      int cell;
      if (hit[0] == 1 && (cell = hit[1]) != -1) {
         long along = (long) bufferS[0] * hit[7] + (long) bufferS[1] * hit[8] + (long) bufferS[2] * hit[9] >> 16;
         // Shifting by 15 instead of 16 subtracts the normal part twice, mirroring the velocity
         // across the plane given by hit[7..9].
         bufferS[0] -= (int) (along * hit[7] >> 15);
         bufferS[1] -= (int) (along * hit[8] >> 15);
         bufferS[2] -= (int) (along * hit[9] >> 15);
         bufferS[0] = (int) ((long) bufferS[0] * hit[6] >> 16);
         bufferS[1] = (int) ((long) bufferS[1] * hit[6] >> 16);
         // Surface type 31 leaves the vertical speed unscaled and forces it upward.
         if (cellTable[cell][3] == 31) {
            if (bufferS[2] < 0) {
               bufferS[2] = -bufferS[2];
            }
         } else {
            bufferS[2] = (int) ((long) bufferS[2] * hit[6] >> 16);
         }

         // This sets one bit per surface type. Java uses only the low five bits of the shift
         // count, so type 31 sets the sign bit and types above 31 share bits with lower ones.
         clickCount |= 1 << cellTable[cell][3];
         handleSurfaceHit(cellTable[cell][3]);
      }
   }

   // One flight step: gravity, drag along the velocity and lift.
   private static void integrateMotion(int[] spin, int[] wind, int[] vel, int[] pos, int[] accel, int step) {
      int speed = vectorLength(vel);
      int spinRatio = divFixed(speed, vectorLength(spin));
      int airFactor = divFixed(6635, mulFixed(mulFixed(mulFixed(mulFixed(1018, 2407), speed), speed), 1008));
      int liftCoeff = 4547 + mulFixed(spinRatio, 64744);
      int dragCoeff = mulFixed(spinRatio, 12384) + mulFixed(96012, squareFixed(spinRatio));
      int dragFactor = mulFixed(dragCoeff, airFactor);
      int liftFactor = mulFixed(liftCoeff, airFactor);
      setVector(accel, 0, 0, -2108555);
      int dragAccel = -mulFixed(2108555, dragFactor);
      copyVector(cameraDir, vel);
      normalizeVector(cameraDir);
      copyVector(acceleration, cameraDir);
      scaleVector(acceleration, dragAccel);
      accel[0] += acceleration[0];
      accel[1] += acceleration[1];
      accel[2] += acceleration[2];
      int liftAccel = mulFixed(2108555, liftFactor);
      copyVector(acceleration, cameraDir);
      scaleVector(acceleration, liftAccel);
      accel[0] += wind[0];
      accel[1] += wind[1];
      accel[2] += liftAccel;
      // Velocity moves first, then position advances by the mean of the old and new velocity. The
      // longs keep that sum from overflowing.
      long oldX = vel[0];
      long oldY = vel[1];
      long oldZ = vel[2];
      vel[0] += mulFixed(accel[0], step);
      vel[1] += mulFixed(accel[1], step);
      vel[2] += mulFixed(accel[2], step);
      int avgX = (int) ((vel[0] + oldX) / 2L);
      int avgY = (int) ((vel[1] + oldY) / 2L);
      int avgZ = (int) ((vel[2] + oldZ) / 2L);
      pos[0] += mulFixed(avgX, step);
      pos[1] += mulFixed(avgY, step);
      pos[2] += mulFixed(avgZ, step);
      // This records the first descending step before any bounce.
      if (apexTick < 0 && bestScore == 0 && avgZ < 0) {
         apexTick = frameIndex;
      }

      // This runs on the step after a bounce and reads bufferS directly; the only call passes
      // bufferS as vel. After five bounces, or an upward speed below 1000, horizontal speed is
      // halved and the ball rolls.
      if (soundOn) {
         if (bestScore > 4 || bufferS[2] >= 0 && bufferS[2] < 1000) {
            bufferS[0] = bufferS[0] / 2;
            bufferS[1] = bufferS[1] / 2;
            startRolling();
         }

         soundOn = false;
      }
   }

   /**
    * Switches to rolling and turns the side push counterH into the direction of travel for the
    * next 50 rolling steps.
    */
   private static void startRolling() {
      collisionState = 1;
      pauseFlag = 50;
      copyVector(velocity, bufferS);
      normalizeVector(velocity);
      // Bit 1 of clickCount, a hit on surface type 1, leaves counterH as it was.
      if ((clickCount & 2) == 0) {
         counterH[0] = cameraX * velocity[0] - cameraSinAngle * velocity[1];
         counterH[1] = cameraX * velocity[1] + cameraSinAngle * velocity[0];
      }
   }

   // One rolling step on the surface with the given normal.
   private static void applyForces(int[] vel, int[] pos, int[] accel, int[] normal, int step, int rollFriction) {
      int onSpecial = surfaceTypeAt(pos) == 3 ? 1 : 0;
      // For a ground start moving below 256 on both axes, the slope stops pushing sideways. This
      // writes into the caller's normal array.
      if (airborneFlag == 0 && absolute(vel[0]) < 256 && absolute(vel[1]) < 256) {
         normal[0] = 0;
         normal[1] = 0;
      }

      long into = dotProduct(vel, normal);
      long tangentX = vel[0] + (into * normal[0] >> 16);
      long tangentY = vel[1] + (into * normal[1] >> 16);
      long tangentZ = vel[2] + (into * normal[2] >> 16);
      accel[0] = 0;
      accel[1] = 0;
      accel[2] = -2108555;
      // On surface type 3, full gravity stays instead of only its part along the slope.
      if (onSpecial == 0) {
         long gravityIn = dotProduct(accel, normal);
         accel[0] -= (int) (gravityIn * normal[0] >> 16);
         accel[1] -= (int) (gravityIn * normal[1] >> 16);
         accel[2] -= (int) (gravityIn * normal[2] >> 16);
      }

      // pauseFlag drops on every call, even when the push is skipped; the push shrinks by a tenth
      // each step.
      if (pauseFlag-- > 0 && !blocksSpin(pos) && onSpecial == 0) {
         accel[0] += counterH[0];
         accel[1] += counterH[1];
         counterH[0] = counterH[0] * 9 / 10;
         counterH[1] = counterH[1] * 9 / 10;
      }

      long friction = rollFriction;
      if (cameraMode == 1 && anchorX >= 1) {
         friction <<= 3;
      }

      accel[0] = (int) (accel[0] - (friction * tangentX >> 16));
      accel[1] = (int) (accel[1] - (friction * tangentY >> 16));
      accel[2] = (int) (accel[2] - (friction * tangentZ >> 16));
      long oldX = vel[0];
      long oldY = vel[1];
      vel[0] += mulFixed(accel[0], step);
      vel[1] += mulFixed(accel[1], step);
      vel[2] += mulFixed(accel[2], step);
      // Stop once the ball starts moving against its initial direction.
      if (cameraMode == 0 && collisionState != 2 && !isNearGoal(counterC, bufferS) && airborneFlag == 0
            && divFixed(mulFixed(vectorLength(vel), vectorLength(counterB)), dotProduct(vel, counterB)) >> 4 < 0) {
         vel[0] = 0;
         vel[1] = 0;
         vel[2] = 0;
         return;
      }

      // Only x and y move here; pos[2] is left unchanged.
      int avgX = (int) ((vel[0] + oldX) / 2L);
      int avgY = (int) ((vel[1] + oldY) / 2L);
      pos[0] += mulFixed(avgX, step);
      pos[1] += mulFixed(avgY, step);
   }

   private static boolean isNearGoal(int[] pos, int[] vel) {
      // Shifting by 8 leaves 1/256 units. So 294912 = 768² is a radius of 3.0, and 36864 = 192² is
      // a radius of 0.75.
      long dx = targetPos[0] - pos[0] >> 8;
      long dy = targetPos[1] - pos[1] >> 8;
      long distanceSq = dx * dx + dy * dy;
      if (cameraMode > 0) {
         return false;
      }

      if (distanceSq < 294912L) {
         // Inside 0.75 the velocity is turned straight at the target as a side effect of the
         // check.
         if (distanceSq < 36864L) {
            aimAtTarget(pos, vel);
         }

         return true;
      }

      return false;
   }

   // Turns the horizontal velocity towards the target, keeping its speed.
   private static void aimAtTarget(int[] pos, int[] vel) {
      long dx = targetPos[0] - pos[0] >> 8;
      long dy = targetPos[1] - pos[1] >> 8;
      long distance = sqrtLong(dx * dx + dy * dy);
      long vx = vel[0] >> 8;
      long vy = vel[1] >> 8;
      long speed = sqrtLong(vx * vx + vy * vy);
      // The cast applies to the quotient before the shift back to 16.16.
      vel[0] = (int) (dx * speed / distance) << 8;
      vel[1] = (int) (dy * speed / distance) << 8;
      setVector(cameraDir, vel[0], vel[1], 0);
      // Below 1.0 the speed is multiplied by 3.5, since 163840 is 2.5 added on top.
      if (vectorLength(cameraDir) < 65536) {
         vel[0] += mulFixed(vel[0], 163840);
         vel[1] += mulFixed(vel[1], 163840);
      }
   }
}
