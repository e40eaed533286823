import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable
{
    private static void startRound()
    {
        setSelectionActive(false);
        animPhase = 0;
        allocVertexArrays();
        // Angles from the origin to the aim point and to the target. Turn and drift are zeroed so
        // a round starts at rest.
        angleFrom = atan2Vectors(carPos[0] - position[0], carPos[1] - position[1]);
        targetAngle = atan2Vectors(targetPos[0] - position[0], targetPos[1] - position[1]);
        angularVelocity2 = 0;
        dragAccum = 0;
        gameStarted = true;
        if(depth == 0)
        {
            finish();
        }
        if(!isLocked() && gameState == 0)
        {
            String s = (new StringBuffer()).append(encodeChar(5)).append(formatValueUnit(halfDistance(position, targetPos))).append(encodeChar(6)).append(" ").append(getString(2)).toString();
            setScreen(accentFont, 0);
            layoutTextWrapped(s, 120, 5, 17, 7, 104, 40);
        }
        startLevel(1);
        if(gameState == 5)
        {
            resetMotion();
        } else
        {
            dirtyFlags |= 2;
        }
        if(aborted)
        {
            // Builds a unit vector from the origin to the aim point in 16.16. The offset is cut to
            // whole units so the squared length fits in a long. A zero length is forced to 1 to
            // avoid dividing by zero, and 65536 / length is the reciprocal. For example, a (3, 4)
            // offset with approxSqrt returning 5 gives a reciprocal of 13107, so dirX2 = 39321 and
            // dirY2 = 52428, about 0.6 and 0.8. The reciprocal is truncated, so long offsets lose
            // precision, and a length over 65536 units gives zero.
            long l = (long)(carPos[0] - position[0]) >> 16;
            long l1 = (long)(carPos[1] - position[1]) >> 16;
            long l2;
            if((l2 = approxSqrt(l * l + l1 * l1)) == 0L)
            {
                l2 = 1L;
            }
            long l3 = 65536L / l2;
            dirX2 = (int)(l * l3);
            dirY2 = (int)(l1 * l3);
        }
        if(finished)
        {
            setScreen(fontSmall, 1);
            layoutTextWrapped(getString(181), 120, 113, 3, 7, 105, 20);
            finished = false;
        }
    }
    private static void setCamera(int ai[])
    {
        clampScroll(ai[0], ai[1]);
    }

    // Centres the view on the given point and keeps it inside the map
    private static void clampScroll(int i, int j)
    {
        // 0x570000 and 0x6c0000 are 87 and 108 in 16.16, half of the 174 x 216 view that
        // drawTileMap draws. Taking them off gives the top-left corner that puts the point at the
        // centre.
        camPos[0] = i - 0x570000;
        camPos[1] = j - 0x6c0000;
        if(camPos[0] < 0)
        {
            camPos[0] = 0;
        }
        // This is the largest top-left x that keeps the view inside a map 16 units per column. The
        // shift applies to the whole difference: mapWidth2 = 20 gives (320 - 174) << 16. This
        // clamp runs after the zero clamp, so a map narrower than the view leaves a negative
        // position.
        int k = 16 * mapWidth2 - 174 << 16;
        if(camPos[0] > k)
        {
            camPos[0] = k;
        }
        if(camPos[1] < 0)
        {
            camPos[1] = 0;
        }
        int l = 16 * mapHeight2 - 216 << 16;
        if(camPos[1] > l)
        {
            camPos[1] = l;
        }
        setSlotMotion(0, camPos[0] >> 16, 4, 0);
        setSlotMotion(1, camPos[1] >> 16, 4, 0);
        snapCamera();
        // Every hard reposition resets this to 512. The path scroll in paintWorld then raises it
        // by one per frame, up to 768.
        bufferSize = 512;
    }
    private static void snapCamera()
    {
        int i = camPos[0] >> 16;
        int j = camPos[1] >> 16;
        int k = toScreenX(i);
        int l = toScreenY(j);
        // Rounds the screen position down to an even pixel and maps it back. The camera always
        // lands on an even screen pixel, and the fractional bits of camPos are dropped.
        int i1 = k & ~1;
        int j1 = l & ~1;
        int k1 = toLogicalX(i1);
        int l1 = toLogicalY(j1);
        camPos[0] = k1 << 16;
        camPos[1] = l1 << 16;
    }
    private static void updateInput()
    {
        // Restarts from the current aim point, which becomes both the new origin and carPosition.
        // The angles are then recomputed against the newly chosen target.
        if(awaitingInput && (inputFlags2 & 0x200) != 0)
        {
            setVector(position, carPos[0], carPos[1], 0);
            copyVector(carPosition, position);
            chooseNextTarget();
            angleFrom = atan2Vectors(carPos[0] - position[0], carPos[1] - position[1]);
            targetAngle = atan2Vectors(targetPos[0] - position[0], targetPos[1] - position[1]);
            angularVelocity2 = 0;
            dragAccum = 0;
            cameraDirty = true;
        }
        // Each of these branches returns early, so the rest of the input handling is skipped for
        // that call. That includes clearing buttonReleased at the end.
        if((inputFlags2 & 1) != 0)
        {
            beginTransition(true);
            return;
        }
        if((inputFlags2 & 0x40000) != 0)
        {
            selectPrev();
            setCamera(carPos);
            cameraDirty = true;
            return;
        }
        if((inputFlags2 & 0x80000) != 0)
        {
            selectNext();
            setCamera(carPos);
            cameraDirty = true;
            return;
        }
        // Fire acts one call late. The first call counts animTick2 up to 1, and the next call sets
        // fireReleased, so startRound2 runs in that same call.
        if((inputFlags2 & 0x4020) != 0)
        {
            canSwipe = true;
            fireWaiting = true;
        }
        if(fireWaiting)
        {
            if(animTick2 < 1)
            {
                animTick2++;
            } else
            {
                fireReleased = true;
                animTick2 = 0;
                fireWaiting = false;
            }
        }
        if(canSwipe && fireReleased)
        {
            canSwipe = false;
            fireReleased = false;
            fadeTimer = 0;
            inputFlags = 0;
            startRound2();
            return;
        }
        // Turning ramps by 2 per call up to ±16. Any velocity in the other direction is dropped to
        // 0 first, so a reversal takes effect at once.
        if((inputFlags & 0x1010) != 0)
        {
            if(angularVelocity2 < 0)
            {
                angularVelocity2 = 0;
            }
            angularVelocity2 += 2;
            if(angularVelocity2 > 16)
            {
                angularVelocity2 = 16;
            }
        } else
        if((inputFlags & 0x2040) != 0)
        {
            if(angularVelocity2 > 0)
            {
                angularVelocity2 = 0;
            }
            angularVelocity2 -= 2;
            if(angularVelocity2 < -16)
            {
                angularVelocity2 = -16;
            }
        } else
        if(buttonHeld || !buttonReleased)
        {
            // With no turn key, velocity is kept only while buttonReleased is set and the button
            // is not held. buttonReleased is cleared at the end of every call that gets that far,
            // so this lasts one call.
            angularVelocity2 = 0;
        }
        // Distance drift ramps by 1 per call up to ±10, with the same release rule as turning.
        // Unlike turning, a reversal is not zeroed first.
        if((inputFlags & 0x404) != 0)
        {
            dragAccum++;
            if(dragAccum > 10)
            {
                dragAccum = 10;
            }
        } else
        if((inputFlags & 0x900) != 0)
        {
            dragAccum--;
            if(dragAccum < -10)
            {
                dragAccum = -10;
            }
        } else
        if(buttonHeld || !buttonReleased)
        {
            dragAccum = 0;
        }
        buttonReleased = false;
    }
    private static int halfDistance(int ai[], int ai1[])
    {
        int i = distanceFixed(ai, ai1);
        return i >> 1;
    }
    private static long halfDistanceLong(int ai[], int ai1[])
    {
        long l = distanceSquaredLong(ai, ai1);
        return l >> 1;
    }
    private static void updateRotation()
    {
        // cameraX and tilt move by 1 per call within -4..4. The keys that raise angularVelocity2
        // lower tilt.
        if((inputFlags & 0x404) != 0)
        {
            if(cameraX < 4)
            {
                cameraX++;
            }
        } else
        if((inputFlags & 0x900) != 0 && cameraX > -4)
        {
            cameraX--;
        }
        if((inputFlags & 0x1010) != 0)
        {
            if(tilt > -4)
            {
                tilt--;
            }
        } else
        if((inputFlags & 0x2040) != 0 && tilt < 4)
        {
            tilt++;
        }
    }
    private static int scaledCost(int i)
    {
        if(hitTestRect(position))
        {
            i += 10;
        }
        int j = getTileIndex(position);
        int k = 100;
        if(j == 0 || j == 3 || j == 6)
        {
            k = bonusCounters[j];
        }
        // The cost is scaled by a percentage. bonusCounters supplies it only on tile indices 0, 3
        // and 6; everywhere else it is 100. For example, 110 (after the +10) at 50 percent gives
        // 55. Division truncates, and negative results become 0.
        if((i = i * k / 100) < 0)
        {
            i = 0;
        }
        return i;
    }
    private static int clampCost(int i)
    {
        int j = 0;
        j = scaledCost(100);
        return distanceAtPercent(i, j);
    }
    private static void updateMovement()
    {
        if(cameraDirty)
        {
            distanceValue = distance(position, carPos);
            dragAccum = 0;
        }
        if(inAngleRange(819))
        {
            angularVelocity2 = 0;
        }
        wrapAngle();
        // distanceValue is in 16.16, while the drift adds whole units. The result is held between
        // 1.0 and the clampCost limit, which is also in whole units.
        distanceValue += dragAccum << 16;
        if(distanceValue < 0x10000)
        {
            distanceValue = 0x10000;
        }
        int i = clampCost(getMinRow()) << 16;
        if(distanceValue > i)
        {
            distanceValue = i;
        }
        // The aim point is recomputed only when the aim changed or cameraDirty was set.
        // cameraDirty is one-shot and is cleared below.
        boolean flag = angularVelocity2 != 0 || dragAccum != 0;
        if(cameraDirty || flag)
        {
            selectNextRow(distanceValue >> 16);
            updateProgress();
        }
        if(flag || cameraDirty)
        {
            int j = angleFrom;
            // Adding 32767 is a rounding bias of just under 0.5 in 16.16. The y component is
            // subtracted, so a positive sine moves the aim point toward smaller y.
            int k = distanceValue + 32767;
            long l = ((long)cosFixed(j) * (long)k) >> 11;
            long l1 = ((long)sinFixed(j) * (long)k) >> 11;
            carPos[0] = position[0] + (int)l;
            carPos[1] = position[1] - (int)l1;
            clampAimPoint();
            mapDirty = true;
            dirtyFlags |= 2;
        }
        maybeStartRace();
        cameraDirty = false;
        if(flag && aborted)
        {
            // This is the same normalisation as in startRound, rerun only when the aim moved this
            // call.
            long l2 = (long)(carPos[0] - position[0]) >> 16;
            long l3 = (long)(carPos[1] - position[1]) >> 16;
            long l4;
            if((l4 = approxSqrt(l2 * l2 + l3 * l3)) == 0L)
            {
                l4 = 1L;
            }
            long l5 = 65536L / l4;
            dirX2 = (int)(l2 * l5);
            dirY2 = (int)(l3 * l5);
        }
        if(gameState == 0)
        {
            // While in state 0, the camera follows the aim point on every call.
            setCamera(carPos);
            if(aborted)
            {
                // This is the dot product of (hitCount2, cosD) with the unit direction. Each
                // factor is shifted down 8 bits first so the product stays within int, which
                // leaves a 16.16 result. 49152 is 0.75, so the round restarts once the absolute
                // value passes 0.75, whether the two point the same way or opposite ways.
                int i1 = (hitCount2 >> 8) * (dirX2 >> 8) + (cosD >> 8) * (dirY2 >> 8);
                int j1;
                if((j1 = absolute(i1)) > 49152)
                {
                    startRound2();
                }
            }
            idleTimer.update(frameTime);
        }
        tickPhase();
        animPhase++;
    }
    private static void drawBudgetBar(Graphics g)
    {
        if(isDemo() || gameState != 0 || !isUnitIdle(activeItem) || hasFlag(activeItem) || isDialogActive() || !isFinished())
        {
            return;
        }
        // The panel slides in from the left. While bonusTotal is below 16 it moves 30 per frame,
        // then it snaps to 16. Starting from 0, it shows once at 30 before settling.
        bonusTotal = bonusTotal < 16 ? bonusTotal + 30 : 16;
        font.setPalette(0);
        int i = 16 + bonusTotal;
        g.setColor(13640760);
        g.fillRect(i, 4, 35, 16);
        sprites[19].drawFrame(g, 88, i + 5, 12, 0, 0, 0);
        font.drawString(g, (new StringBuffer()).append("").append(currentLevel + 1).toString(), i + 26, 12, 3);
        // The three top cells are 35 + 70 + 35 = 140 wide. This matches the 140-wide second row
        // and the 139 x 31 outline, which drawRect draws one pixel larger.
        i += 35;
        g.setColor(2267679);
        g.fillRect(i, 4, 70, 16);
        font.drawString(g, stripFirstWord(getLabel(activeItem)), i + 35, 12, 3);
        g.setColor(0);
        g.fillRect(i, 4, 1, 16);
        i += 70;
        g.setColor(6119005);
        g.fillRect(i, 4, 35, 16);
        font.drawString(g, getItemLabel(0), i + 17, 12, 3);
        g.setColor(0);
        g.fillRect(i, 4, 1, 16);
        i = 16 + bonusTotal;
        g.setColor(6863888);
        g.fillRect(i, 20, 140, 16);
        font.drawString(g, (new StringBuffer()).append(getString(161)).append(" ").append(attempts + 1).toString(), i + 2, 28, 6);
        font.drawString(g, (new StringBuffer()).append(getString(162)).append(" ").append(getCurrentCell(currentLevel)).toString(), i + 140 - 2, 28, 10);
        g.setColor(0);
        g.fillRect(i, 20, 140, 1);
        g.setColor(0);
        g.drawRect(16 + bonusTotal, 4, 139, 31);
    }
    // Draws a label next to a point, moving it and its anchor so it stays on screen
    private static void drawLabelAt(Graphics g, Sprite sprite, String s, int i, int j, int k, int l, int i1, int j1)
    {
        sprite.measure(s);
        int k1 = Sprite.textWidth / 2;
        int l1 = i;
        int i2 = j + k;
        // Anchor bits are the Graphics constants. Clearing HCENTER (1) and LEFT (4) and setting
        // RIGHT (8) pins the right edge of the text at x 238. The next branch does the reverse at
        // x 4.
        if(l1 + k1 > 238)
        {
            l1 = 238;
            l = l & ~1 & ~4 | 8;
        } else
        if(l1 - k1 < 4)
        {
            l1 = 4;
            l = l & ~1 & ~8 | 4;
        }
        // A label that would run past y 295 switches from TOP (16) to BOTTOM (32) and sits k above
        // the point instead of below it.
        if(j < 295 && i2 + sprite.textHeight() > 295)
        {
            l = l & ~0x10 & ~2 | 0x20;
            i2 = j - k;
        }
        // The visibility test uses the original point, not the moved label; -1 marks a label that
        // is not drawn.
        if(j > 297 || j < 0 || i > 240 || i < 0)
        {
            i2 = -1;
        }
        if(i2 != -1)
        {
            drawOutlinedText(g, sprite, s, l1, i2, l, i1, j1);
        }
    }
    private static void paintWorld(Graphics g)
    {
        if(gameState == 48)
        {
            setCamera(exitPath);
        }
        int i = toPixelX(camPos[0]);
        int j = toPixelY(camPos[1]);
        setViewOrigin(i, j);
        paintView(g);
        clipTo(g, 0, 0, 240, 297);
        drawTileMap(g, 0, 0, i, j, 174, 216);
        int k = 0;
        int i1 = toScreenX(i) - k;
        int j1 = toScreenY(j) - k;
        if(gameState == 0)
        {
            prepareGrid(i1, j1);
            drawGrid(g, 7, 7);
            drawShading(g, 7, 7);
        }
        offsetX = k - worldToScreenX(camPos[0] - targetPos[0]);
        dialogTicks = k - worldToScreenY(camPos[1] - targetPos[1]);
        // -2 is ~1, so bit 0 is cleared here before it is recomputed.
        dirtyFlags &= -2;
        // bit 0 marks the target as lying inside the visible area
        if(offsetX >= 0 && dialogTicks >= 0 && offsetX < 240 && dialogTicks < 297)
        {
            dirtyFlags |= 1;
        }
        int k1 = worldToScreenX(position[0]) - i1;
        int l1 = worldToScreenY(position[1]) - j1;
        int i2 = worldToScreenX(carPos[0]) - i1;
        int j2 = worldToScreenY(carPos[1]) - j1;
        bufferPos = i2;
        bufferLimit = j2;
        bufferMark = k1;
        bufferFlags = l1;
        int l2;
        if((l2 = getTileAt(carPos)) == 4 || isFlagSet2(l2))
        {
            if(gameState == 0)
            {
                setDrawColor(g, 0xff0000);
                g.drawLine(k1, l1, i2, j2);
            }
        } else
        if(gameState == 0 || gameState == 2)
        {
            drawCompass(g);
        }
        boolean flag = gameState == 17 || gameState == 19 || gameState == 48;
        if(!isLocked() || gameState == 48)
        {
            for(int i3 = 0; i3 < 2; i3++)
            {
                if(activeItem != i3 && maskOf(i3) != 10 && !hasFlag(i3))
                {
                    int j3 = worldToScreenX(hitBuffer[i3]) - i1;
                    int k3 = worldToScreenY(bounds[i3]) - j1;
                    sprites[21].drawFrame(g, 1, j3, k3, 0, 0, 0);
                }
            }

            int l3 = worldToScreenX(carPosition[0]) - i1;
            int i4 = worldToScreenY(carPosition[1]) - j1;
            if(gameState != 0)
            {
                sprites[21].drawFrame(g, 0, l3, i4, 0, 0, 0);
            }
            if(flag)
            {
                if(gameState == 17)
                {
                    font.setPalette(--blinkCounter % 2);
                }
                if(!isWaterPos(carPosition))
                {
                    String s = getLabel(activeItem);
                    drawLabelAt(g, font, s, l3, i4, 8, 17, 12, 3);
                }
                font.setPalette(0);
            }
        }
        if(gameState == 0)
        {
            // Flagged tiles use string 158. Other tiles use 104 plus the low nibble of the tile,
            // giving ids 104 to 119.
            String s1 = getString(isFlagSet2(l2) ? 158 : 104 + getLowNibble(l2));
            boolean flag1 = l2 == 4 || isFlagSet2(l2) || flagE;
            if(!flag1)
            {
                int j5;
                if((j5 = getTileShape(carPos)) >= 0)
                {
                    drawLayer(j5, g, i2, j2);
                }
            } else
            {
                drawLayer(2, g, i2, j2);
                if(flagE)
                {
                    s1 = getString(169);
                }
            }
            int k5 = flag1 ? 0 : 12;
            int l5 = flag1 ? 2 : 1;
            String s2 = getString(114 + currentCourse);
            font.measure(s1);
            int i6 = Sprite.textWidth / 2;
            int j6 = i2 + 0;
            // 17 is TOP|HCENTER. At the edges, 24 (TOP|RIGHT) and 20 (TOP|LEFT) keep the name
            // within x 4..238, as in drawLabelAt.
            int k6 = 17;
            if(j6 + i6 > 238)
            {
                j6 = 238;
                k6 = 24;
            } else
            if(j6 - i6 < 4)
            {
                j6 = 4;
                k6 = 20;
            }
            font.measure(s1);
            // The course name sits one line height plus 6 pixels below the tile name drawn at j2 +
            // 37.
            drawOutlinedText(g, font, s2, j6, j2 + 37 + Sprite.lineHeight + 6, k6, k5, l5);
            int j4 = flag1 ? 2 : 7;
            drawOutlinedText(g, font, s1, j6, j2 + 37, k6, k5, j4);
        }
        if(isUnitIdle(activeItem))
        {
            updateMotion();
            drawPoints(g, branchCount, 85);
        }
        if((gameState == 0 || gameState == 11 || gameState == 19 || gameState == 2) && !hasFlag(activeItem))
        {
            drawSprite(g, 39, k1 + 1, l1 + 1);
            drawSprite(g, 27, k1, l1);
            bossPhase = 27;
        }
        if(gameState == 5)
        {
            drawUnits(g, i1, j1);
            if(arrowX < frameIndex)
            {
                int k4[];
                // l4 is minus half of k4[2], so k7 comes from k4[0] plus half of k4[2]. k8 is the
                // whole-unit part of k4[2], halved.
                int l4 = -((k4 = pathPoints[arrowX])[2] >> 1);
                int j7 = k4[2];
                int k7 = worldToScreenX(k4[0] - l4) - i1;
                int l7 = worldToScreenY(k4[1] + j7) - j1;
                int i8 = worldToScreenX(k4[0]) - i1;
                int j8 = worldToScreenY(k4[1]) - j1;
                int k8 = k4[2] >> 16 >> 1;
                if(k4[2] >> 16 > 0 && arrowX < cameraAngle)
                {
                    drawSprite(g, 38, k7, l7);
                } else
                if(arrowX < cameraAngle)
                {
                    drawSprite(g, 39, i8 + 1, j8 + 1);
                }
                if(arrowX < cameraAngle)
                {
                    int l8 = angleToScale(k8, 1);
                    if(startMarker == 0 || arrowX < startMarker)
                    {
                        // animFrame cycles through 0, 1, 2.
                        animFrame = (animFrame + 1) % 3;
                    }
                    drawMenuItem(g, l8, i8, j8);
                }
                int i9 = k4[0];
                int j9 = k4[1] - k4[2];
                if(arrowX == 0)
                {
                    // The first path point jumps the camera there. Later points, up to elapsed,
                    // scroll toward it instead.
                    clampScroll(i9, j9);
                } else
                if(arrowX < elapsed)
                {
                    bufferSize++;
                    if(bufferSize > 768)
                    {
                        bufferSize = 768;
                    }
                    scrollView(i9, j9);
                }
                paintTarget(g, 164, 80);
            }
        }
        clipTo(g, 0, 0, 240, 297);
        drawStatus(g, 95, 5, 20);
        if(gameState == 48)
        {
            // Corner brackets 15 pixels long, set 10 pixels in from each edge of the 240 x 297
            // view.
            setDrawColor(g, 0xffff2222);
            g.drawLine(10, 10, 25, 10);
            g.drawLine(10, 10, 10, 25);
            g.drawLine(230, 10, 215, 10);
            g.drawLine(230, 10, 230, 25);
            g.drawLine(230, 287, 215, 287);
            g.drawLine(230, 287, 230, 272);
            g.drawLine(10, 287, 25, 287);
            g.drawLine(10, 287, 10, 272);
        } else
        {
            drawMenuPanel(g);
        }
        if(gameState == 0 && depth == 1)
        {
            sprites[31].drawFrame(g, 12, 240, 297, 0, 0, 0);
            if(focusOnSub)
            {
                sprites[31].drawFrame(g, 5, 240, 297, 0, 0, 0);
            }
        }
        // (animTick * 10 + 225) / 450 is animTick / 45 rounded to nearest, then kept to 0..7. For
        // example, animTick 23 gives 1.
        drawItemHud(g, (animTick * 10 + 225) / 450 & 7);
        if(gameState == 5 && attacking)
        {
            sprites[19].drawFrame(g, 30, 180, 247, 0, 0, 0);
            // With no tilt and no turn, both arrow actors are dropped, so the next input plays its
            // animation from the start.
            if(cameraX == 0 && tilt == 0)
            {
                sprites[19].drawFrame(g, 31, 180, 247, 0, 0, 0);
                leftArrow = null;
                fontSprite = null;
            } else
            {
                int i7 = -1;
                if(tilt > 0)
                {
                    i7 = 1;
                }
                if(tilt < 0)
                {
                    i7 = 0;
                }
                if(i7 != -1)
                {
                    // The actor is created on demand and dropped once its animation is done. A
                    // tilt above 0 plays animation 1, and a tilt below 0 plays animation 0.
                    if(leftArrow == null)
                    {
                        leftArrow = new Actor();
                        leftArrow.setAnimation(sprites[19], i7);
                        leftArrow.setPosition(180, 247);
                    }
                    leftArrow.paint(g);
                    if(leftArrow.isDone())
                    {
                        leftArrow = null;
                    } else
                    {
                        leftArrow.update(frameTime);
                    }
                }
                i7 = -1;
                if(cameraX > 0)
                {
                    i7 = 2;
                }
                if(cameraX < 0)
                {
                    i7 = 3;
                }
                if(i7 != -1)
                {
                    if(fontSprite == null)
                    {
                        fontSprite = new Actor();
                        fontSprite.setAnimation(sprites[19], i7);
                        fontSprite.setPosition(180, 247);
                    }
                    fontSprite.paint(g);
                    if(fontSprite.isDone())
                    {
                        fontSprite = null;
                    } else
                    {
                        fontSprite.update(frameTime);
                    }
                }
            }
        }
        drawBudgetBar(g);
        drawOverlay(g);
        drawHud(g);
    }

    /**
     * These constants are evaluated in declaration order, so each may use only those above it.
     * maxIndex ends up equal to columnCount.
     */
    public static final int columnCount = GameCanvas.columnData.length;
    public static final int FIRST_ROW_Y = columnCount;
    public static final int MAX_SCALE = FIRST_ROW_Y + 1;
    public static final int maxIndex = MAX_SCALE - 1;
    public static final int HALF_STEP = absolute(-27) / 3;
    public static final int cellCount = columnCount;
    public static final int[][] LEVEL_DATA =
    {
        {
            120, 62, 17
        }, {
            120, 270, 33
        }, {
            120, 64, 17
        }, {
            120, 66, 17
        }, {
            120, 270, 33
        }, {
            120, 166, 17
        }, {
            120, 166, 17
        }, {
            120, 160, 17
        }
    };
    /**
     * Integer division: 3 columns give 95 / 5 = 19.
     */
    public static final int cellSize = 95 / (columnCount + 2);
    public static final int colorTable2[] = {
        0, 0, 0x12000
    };
    public static int timeLimit = 1500;
    public static int flagLifetime = 0;
    public static int flagAngle = 0;
    public static int flagTimer;
    public static int gameState2;
    public static Sprite font;
    public static Sprite fontSmall;
    public static Sprite accentFont;
    public static int itemStartX;
    public static int destX = -1;
    public static boolean awaitingInput = false;
    public static long frameTime;
    public static Sprite sprites[];
    public static int carX;
    public static int inputFlags;
    public static int inputFlags2;
    public static int cameraX3;
    private static int fadeTimer;
    public static int cameraY2;
    public static short shortTable[];
    public static short bigCharWidths[];
    public static byte arctanTable[];
    public static int actorTimers[] = new int[44];
    public static boolean columnLocked[] = new boolean[4];
    public static int currentLevel;
    public static int levelIndex;
    public static byte answerGrid[][] = new byte[10][18];
    public static int activeItem;
    public static int carPosition[] = new int[3];
    public static int position[] = new int[3];
    public static byte attempts;
    public static int currentCourse;
    public static int pathX2[];
    public static int targetPos[];
    public static int cameraX;
    public static int tilt;
    public static boolean attacking;
    public static int bestRecord;
    public static int depth;
    public static int mapWidth2;
    public static int mapHeight2;
    public static Sprite dialogFont = null;
    public static short cellIndex[] = null;
    public static byte cellData[] = null;
    public static byte overlayData[] = null;
    public static byte packedIndices[];
    public static Sprite soundPlayer;
    public static int gameState;
    public static int angles[] = new int[3];
    public static int hitBuffer[] = new int[2];
    public static int bounds[] = new int[2];
    public static int frameData2[][] = new int[2][];
    public static byte frameBuffers[][] = new byte[7][];
    public static byte levelData3[][] = new byte[7][];
    public static String statusText;
    public static short iconCodes[] = {
        4625, 4610, 4384, 4369, 4130, 289, 4114, 8704, 528, 8993, 
        8707, 8497, 8722, 8467, 4402, 8483, 13073, 4896, 13345, 13075, 
        12609, 13090, 12836, 8771, 12852, 17426, 5169
    };
    public static short iconCodesAlt[] = {
        232, 256, 234, 256, 236, 256, 240, 256, 244, 256, 
        250, 256, 256, 256
    };
    public static int bonusCounters[];
    public static int bestScore;
    public static int anchorX;
    public static byte cameraMode;
    public static int clickCount;
    public static int pauseFlag;
    public static int pathPoints[][];
    public static int frameIndex;
    public static int arrowX;
    public static int elapsed;
    public static int bonusPoints2;
    public static int cameraAngle;
    public static int startMarker;
    public static int animTick;
    public static int aimAngle;
    public static Actor charMenu;
    public static int menuCursor;
    public static int bounceOffset;
    public static int bounceVelocity;
    public static int bounceAccel;
    public static int lastWave;
    public static boolean canSwipe;
    public static boolean fireWaiting;
    public static boolean fireReleased;
    public static int animTick2;
    public static int difficulty2;
    public static int blinkCounter;
    public static long bestTime;
    public static int actionCount;
    public static int branchCount;
    public static int dirtyFlags;
    public static int exitPath[];
    public static boolean cameraDirty;
    public static int offsetX;
    public static int dialogTicks;
    public static int animPhase;
    public static int angleFrom;
    public static int targetAngle;
    public static int angularVelocity2;
    public static int dragAccum;
    public static int distanceValue;
    public static Actor leftArrow;
    public static Actor fontSprite;
    public static int carPos[];
    public static int camPos[];
    public static int bufferSize;
    public static int dirY2;
    public static int dirX2;
    public static int animFrame;
    public static boolean finished;
    public static int bonusTotal;
    public static int bossPhase;
    public static Actor idleTimer;
    public static int hitCount2;
    public static int cosD;
    public static boolean aborted;
    public static boolean flagE;
    public static boolean mapDirty;
    public static boolean gameStarted;
    public static Hashtable hashCache;
    public static int bufferPos;
    public static int bufferLimit;
    public static int bufferMark;
    public static int bufferFlags;
    public static boolean focusOnSub;
    public static boolean buttonHeld;
    public static boolean buttonReleased;
}
