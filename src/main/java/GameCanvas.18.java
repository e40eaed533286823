import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable
{
	public static final int FIRST_ROW_Y = GameCanvas.columnCount;
	public static final int MAX_SCALE = FIRST_ROW_Y + 1;
	public static final int maxIndex = MAX_SCALE - 1;
	public static final int HALF_STEP = absolute(-27) / 3;
	public static int counter = 0;
	public static final int cellCount = GameCanvas.columnCount;
	public static final int cellSize = 95 / (GameCanvas.columnCount + 2);

	public static int inputFlags2;
	public static int cameraX3;
	public static int cameraY2;
	public static int activeItem;
	public static int[] position = new int[3];
	
	public static int mapHeight;
	public static boolean attacking;
	public static boolean hitFlash;
	public static int mapWidth2;
	public static Sprite dialogFont = null;
	
	public static int[] velocity = new int[3];
	public static int[] targetVector = new int[3];
	public static int[] acceleration = new int[3];
	public static int[] bounds = new int[2];
	public static byte[][] levelData3 = new byte[7][];
	public static String statusText;
	
	public static int[] scaleSteps = new int[] {
		144179, 131072, 117964, 104857, 91750, 78643, 65536
	};
	public static int[] stepTableB = new int[] {
		104857, 98304, 91750, 85196, 78643, 72089, 65536
	};
	public static short[] glyphWidths;

	public static int[][] pathPoints;
	public static int frameIndex;
	public static int resultCode;

	public static int phase;
	public static int actionCount;
	public static int baseY;
	public static int baseHeight;
	public static int cursorRadiusX;
	public static int cursorRadiusY;
	public static int maxSteps;
	public static int[] mapTileIds;
	public static int[] mapTileX;
	public static int[] mapTileY;
	public static int[] mapTileFlags;
	public static int[] dirX;
	public static int[] dirY;
	public static int[] glyphCodes;
	public static int[] mapTileHp;
	public static int[] mapTileCost;
	public static int[] hitCount;
	public static int glyphCount;
	public static int pageY;
	public static int buttonGap;
	public static int introMode;
	public static int columnX;
	public static int listY;
	public static int gravity;
	public static int gridX;
	public static Sprite currentScreen2;
	public static Sprite altFont;
	public static int[] colorCycle;
	public static int gridY;
	public static int cornerX;
	public static int cornerY;
	public static int cycleIndex;
	public static boolean isWrapped;
	public static int checkpointCount;
	public static int[][] candidateBoards;
	public static int[][] keyframes;
	public static int candX;
	public static int candY;
	public static int bannerY2;
	public static int arrowX2;
	public static int arrowY2;
	public static int currentSet;
	public static int hintY;
	public static int[] bestPose;
	public static boolean foundBetter;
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
	public static int angleCursor;
	public static int evalCount;
	public static int searchCount;
	public static int poseTotal;
	public static int[] moveCounts;
	public static boolean canAdvance;
	public static boolean hintLocked;
	public static boolean hasSave;
	
	
	private static void layoutTextAt(String text, int x, int y, int flags, int introArg, int columnArg, int gapArg, boolean wrap) {
		isWrapped = wrap;
		glyphCount = 0;
		buttonGap = gapArg;
		pageY = 0;
		introMode = introArg;
		columnX = columnArg;
		cycleIndex = 0;
		
		int[] breaks = new int[10];
		int lines = Sprite.findBreaks(text, 0, text.length(), '\n', breaks);
		
		int lineAdv = currentScreen2.ascent + currentScreen2.spacing(0);
		int lineAdv2 = 0;
		int tmpY;
		int tmpOff;
		int tmpSpan;
		cornerX = -1;
		
		if (altFont != null && lines >= 2) {
			lineAdv2 = altFont.ascent + altFont.spacing(0);
			if ((flags & 0x20) != 0) {
				tmpY = y;
				tmpOff = lineAdv + lineAdv2 * (lines - 2);
				y = tmpY - tmpOff;
			}
			else if ((flags & 2) != 0) {
				tmpY = y;
				tmpSpan = lineAdv + lineAdv2 * (lines - 2);
				tmpOff = tmpSpan >> 1;
				y = tmpY - tmpOff;
			}
		}
		else if ((flags & 0x20) != 0) {
			tmpY = y;
			tmpOff = lineAdv * (lines - 1);
			y = tmpY - tmpOff;
		}
		else if ((flags & 2) != 0) {
			tmpY = y;
			tmpSpan = lineAdv * (lines - 1);
			tmpOff = tmpSpan >> 1;
			y = tmpY - tmpOff;
		}
		
		int lineY = y;
		
		for (int line = 0; line < lines; line++) {
			if (altFont != null && line > 0) {
				if (cornerX < 0) {
					cornerX = glyphCount;
				}
				Sprite.segStart = breaks[line] + 1;
				Sprite.segEnd = breaks[line + 1];
				
				String sub = text.substring(breaks[line] + 1, breaks[line + 1]);
				short[] spans;
				if ((spans = altFont.wrapLines(sub, 236))[0] > 1) {
					for (int k = 0; k < spans[0]; k++) {
						Sprite.segStart = k > 0 ? spans[(k - 1) * 2 + 1] : 0;
						Sprite.segEnd = spans[2 * k + 1];
						if (sub.charAt(Sprite.segEnd - 1) == ' ')
							Sprite.segEnd--;
						if (sub.charAt(Sprite.segStart) == ' ')
							Sprite.segStart++;
						drawGlyphs(sub, x, lineY, flags, altFont);
						lineY += lineAdv2;
					}
					continue;
				} else {
					drawGlyphs(text, x, lineY, flags, altFont);
				}
				lineY += lineAdv2;
			} else {
				Sprite.segStart = breaks[line] + 1;
				Sprite.segEnd = breaks[line + 1];
				if (line == 0) {
					String sub = text.substring(breaks[line] + 1, breaks[line + 1]);
					short[] spans;
					if ((spans = currentScreen2.wrapLines(sub, 236))[0] > 1) {
						lineY -= (spans[0] - 1) * lineAdv / 2;
						for (int k = 0; k < spans[0]; k++) {
							Sprite.segStart = k > 0 ? spans[(k - 1) * 2 + 1] : 0;
							Sprite.segEnd = spans[2 * k + 1];
							if (text.charAt(Sprite.segEnd - 1) == ' ')
								Sprite.segEnd--;
							if (text.charAt(Sprite.segStart) == ' ')
								Sprite.segStart++;
							drawGlyphs(text, x, lineY, flags, currentScreen2);
							lineY += lineAdv;
						}
						continue;
					}
				}
				drawGlyphs(text, x, lineY, flags, currentScreen2);
				lineY += lineAdv;
			}
		}
		Sprite.segStart = -1;
		Sprite.segEnd = -1;
		if (altFont != null) {
			Sprite.segStart = -1;
			Sprite.segEnd = -1;
		}
	}
	
	private static void layoutTextWrapped(String text, int x, int y, int flags, int arg, int arg2, int arg3){
		layoutTextAt(text, x, y, flags, arg, arg2, arg3, true);
	}
	
	// Appends the glyphs of the current text segment to the glyph list, storing each one's target position
	private static void drawGlyphs(String text, int x, int y, int flags, Sprite font) {
		int startY = y - font.spacing(0, 0);
		if ((flags & 0x2B) != 0) {
			font.setText(text);
			int tmpX;
			int offX;
			if ((flags & 8) != 0) {
				tmpX = x;
				offX = Sprite.fontWidth;
				x = tmpX - offX;
			}
			else if ((flags & 1) != 0) {
				tmpX = x;
				offX = Sprite.fontWidth >> 1;
				x = tmpX - offX;
			}
			int tmpY;
			int offY;
			if ((flags & 0x20) != 0) {
				tmpY = startY;
				offY = Sprite.fontHeight;
				startY = tmpY - offY;
			} else if ((flags & 0x2) != 0) {
				tmpY = startY;
				offY = Sprite.fontHeight >> 1;
				startY = tmpY - offY;
			}
		}
		int curX = x;
		int curY = startY;
		int start = Sprite.segStart >= 0 ? Sprite.segStart : 0;
		int end = Sprite.segEnd >= 0 ? Sprite.segEnd : text.length();

		for (int k = start; k < end; k++) {
			char ch;
			if ((ch = text.charAt(k)) <= ' ') {
				if (ch == ' ') {
					int nextX = curX;
					curX = nextX + (font.spaceWidth(0) + font.tracking(0, 0));
				}
				else if (ch == '\u0001') {
					// Colour change marker followed by the colour code
					glyphCodes[glyphCount++] = 255;
					k++;
					glyphCodes[glyphCount++] = text.charAt(k);
				}
				continue;
			}
			int glyph;
			if (ch <= '\u00FF') {
				glyph = Sprite.glyphIndex[ch] & 0xFF;
			} else {
				int idx;
				if ((idx = "\u0411\u0413\u0414\u04163\u0418\u0419\u041B\u041F\u0423\u0424\u0426\u0427\u0428\u0429\u042A\u042B\u042C\u0417\u042E\u042F\u0410\u0412\u0421\u0415\u041D\u041A\u041C\u041E\u0420\u0422\u0425\u0423?-\u042D\u0401\u011E\u0130\u015E\u010C\u011A\u0158\u0160\u0164\u010E\u010E\u00DD\u017D\u0147\u016E\u0106\u015A\u0143\u0179\u017B\u017B\u017B\u017B\u017B\u017B\u0104\u0118\u0141\u0141\u00BA"
					.indexOf(ch)) < 0)
					continue;
				
				glyph = idx + 86;
			}
			mapTileHp[glyphCount] = curX;
			mapTileCost[glyphCount] = curY;
			glyphCodes[glyphCount] = glyph;
			glyphCount++;

			int nextX = curX;
			curX = nextX + (font.glyphAdvance(glyph) + font.tracking(0, 0));
		}
	}

	// Sets the start and target positions of every glyph for the given transition mode
	private static void initParticles(int mode) {
		listY = 36000;
		gravity = 0;
		gridX = 34000;
		for (int i = 0; i < glyphCount; i++) {
			switch (mode) {
			case 0:
				int rand1 = randomRange(0, 4095);
				int span = randomRange(240, 297);
				mapTileIds[i] = 120 + (span * cosFixed(rand1) >> 12);
				mapTileX[i] = 148 + (span * sinFixed(rand1) >> 12);
				hitCount[i] = 2;
				break;
			
			case 3:
				mapTileIds[i] = mapTileHp[i];
				mapTileX[i] = i < (glyphCount >> 1) ? -randomRange(1, 297) : (297 + randomRange(0, 297));
				hitCount[i] = 2;
				break;
				
			case 4:
				mapTileIds[i] = -randomRange(1, 240);
				mapTileX[i] = mapTileCost[i];
				hitCount[i] = 2;
				break;
				
			case 6:
				mapTileIds[i] = i < (glyphCount >> 1) ? -randomRange(1, 240) : (240 + randomRange(0, 240));
				mapTileX[i] = mapTileCost[i];
				hitCount[i] = 2;
				break;
				
			case 7:
				mapTileIds[i] = mapTileHp[i] - 240;
				mapTileX[i] = mapTileCost[i];
				hitCount[i] = 2;
				break;
				
			case 102:
				mapTileHp[i] = mapTileIds[i];
				mapTileCost[i] = 297 + randomRange(0, 297);
				hitCount[i] = 2;
				break;
				
			case 104:
				mapTileHp[i] = -randomRange(1, 240);
				mapTileCost[i] = mapTileX[i];
				hitCount[i] = 2;
				break;
				
			case 105:
				mapTileHp[i] = 240 + randomRange(0, 240);
				mapTileCost[i] = mapTileX[i];
				hitCount[i] = 2;
				break;
				
			case 106:
				mapTileHp[i] = i < (glyphCount >> 1) ? -randomRange(1, 240) : (240 + randomRange(0, 240));
				mapTileCost[i] = mapTileX[i];
				hitCount[i] = 2;
				break;
			}
			mapTileIds[i] <<= 16;
			mapTileX[i] <<= 16;
			mapTileHp[i] <<= 16;
			mapTileCost[i] <<= 16;
			mapTileY[i] = 0;
			mapTileFlags[i] = 0;
			dirX[i] = 0;
			dirY[i] = 0;
		}
	}
	
	private static void updateState() {
		switch (pageY) {
		case 0:
			initParticles(introMode);
			pageY = 1;
		case 1:
			if (!particlesSettled()) {
				return;
			}
			pageY = 2;
			break;
		case 2:
			cycleIndex++;
			if (cycleIndex >= cornerY) {
				cycleIndex = 0;
			}
			if (buttonGap == -10000 || buttonGap-- > 0) {
				return;
			}
			for (int i = 0; i < glyphCount; i++) {
				mapTileIds[i] >>= 16;
				mapTileX[i] >>= 16;
				mapTileHp[i] >>= 16;
				mapTileCost[i] >>= 16;
			}
			initParticles(columnX);
			pageY = 3;
			break;
		case 3:
			if (particlesSettled())
				pageY = 4;
		default:
			break;
		}
	}

	// Moves each glyph toward its target; returns true once none is moving any more
	private static boolean particlesSettled() {
		boolean allDone = true;
		for (int i = 0; i < glyphCount; i++) {
			Sprite font = cornerX >= 0 && i >= cornerX ? altFont : currentScreen2;
			
			if (glyphCodes[i] == 255) {
				i++;
			}
			else if (hitCount[i] > 0) {
				int vx = (int) ((long) (mapTileHp[i] - mapTileIds[i]) * gridX >> 16);
				int vy = (int) ((long) (mapTileCost[i] - mapTileX[i]) * gridX >> 16);
				int ax = vx - (int) ((long) mapTileY[i] * listY >> 16);
				int ay = vy - (int) ((long) mapTileFlags[i] * listY >> 16);
				ay += gravity;
				if (dirX[i] * ax < 0 || dirY[i] * ay < 0)
					hitCount[i]--;
				
				dirX[i] = ax > 0 ? 1 : -1;
				dirY[i] = ay > 0 ? 1 : -1;
				mapTileY[i] += ax;
				mapTileFlags[i] += ay;
				mapTileIds[i] += mapTileY[i];
				mapTileX[i] += mapTileFlags[i];
				
				if (gravity != 0) {
					int px = mapTileIds[i] >> 16;
					int py = mapTileX[i] >> 16;
					int floorY = 297 - font.ascent - font.spacing(0);
					boolean dead = false;
					if (py > floorY) {
						hitCount[i]--;
						if (hitCount[i] > 0) {
							mapTileX[i] = (floorY << 1) - py << 16;
							mapTileFlags[i] = -(mapTileFlags[i] >> 2);
						}
						else {
							mapTileX[i] = -297 * 65536;
							dead = true;
						}
					}
					if (px < 0 || px > 240 || py < 0 || dead) {
						mapTileHp[i] = -240 * 65536;
						mapTileCost[i] = -297 * 65536;
						hitCount[i] = 0;
					}
				}
				allDone = false;
			} else {
				mapTileIds[i] = mapTileHp[i];
				mapTileX[i] = mapTileCost[i];
			}
		}
		return allDone;
	}
	
	private static void paintScene3(Graphics graphics) {
		if (currentScreen2 != null && pageY < 4 && pageY > 0) {
			if (isWrapped) {
			}
			clipTo(graphics, 0, 0, 240, 297);
			int savedColor = currentScreen2.color;
			int colorVal2;
			int colorValue = colorVal2 = colorCycle[cycleIndex];
			currentScreen2.setColor(colorValue);
			if (cornerX >= 0) {
				altFont.setColor(gridY);
			}
			for (int i = 0; i < glyphCount; i++) {
				if (glyphCodes[i] == 255) {
					i++;
					int color;
					if ((color = glyphCodes[i]) == 32)
						color = colorVal2;
					currentScreen2.setColor(color);
				}
				else {
					(cornerX >= 0 && i >= cornerX ? altFont : currentScreen2)
							.drawGlyph(graphics, glyphCodes[i], (mapTileIds[i] >> 16) + (cornerX >= 0 && i >= cornerX ? 0 : 0),
									mapTileX[i] >> 16, 0, 0, 0);
				}
			}
			currentScreen2.setColor(savedColor);
			clipTo(graphics, 0, 0, 240, 297);

		}
	}
	
	private static boolean isFinished() {
		if (pageY == 4)
			return true;
			
		return false;
	}
	
	private static void finish() {
		pageY = 4;
	}
	
	private static void beginRound(int set) {
		poseTotal = moveCounts[activeItem] & 0xff;
		arrowX2 = moveCounts[activeItem] >> 8 & 0xff;
		currentSet = set;
		hintY = 0;
		selectCandidate(0);
		copyVector(bestPose, candidateBoards[arrowX2]);
		moveCounts[activeItem] = (arrowX2 << 8) + (moveCounts[activeItem] & 0xff);
		attacking = false;
		canAdvance = !hasSave;
		hintLocked = false;
		hitFlash = false;
	}

	private static void chooseNextStep() {
		if (isWaterPos(position)) {
			startPhase();
			return;
		}
		initSearch();
	}

	// Picks the first candidate from start on that lies closer than the threshold
	private static void selectCandidate(int start) {
		int threshold = speedAtPercent(0, scaledCost(100));
		for (int i = start; i < checkpointCount; i++) {
			int dist;
			if ((dist = halfDistance(candidateBoards[i], position)) >= threshold);
				
			else {
				arrowX2 = i;
				return;
			}
		}
	}
	
	private static void initSearch() {
		arrowY2 = 10000;
		searchCount = 0;
		evalCount = 0;
		curCost = halfDistance(position, candidateBoards[arrowX2]);
		curPoint = keyframes[currentSet][0] << 16;
		if (arrowX2 == 0) {
			curPoint = keyframes[currentSet][1];
		}
		cursorGroup = 0;
		iconRight = 8;
		hintY = 1;
		foundBetter = false;
	}
	
	private static void stepSearch() {
		int startEvals = evalCount;
		boolean found = false;
		
		while (cursorGroup <= iconRight && !found) {
			int g = cursorGroup;
			found = tryCandidate(curCost, curPoint, arrowX2, 0, g);
			cursorGroup++;
			if (evalCount - startEvals > 1)
				break;
		}
		
		if (cursorGroup > iconRight || found) {
			if (!foundBetter) {
				if (arrowX2 < poseTotal) {
					arrowX2++;
					selectCandidate(arrowX2);
					initSearch();
					iconRight = 8;
					return;
				}
				copyVector(bestPose, candidateBoards[arrowX2]);
				candX = 8;
			}
			hintY = 3;
		}
	}
	
	private static void startPhase() {
		candY = 1;
		arrowX2 = 0;
		int dist = halfDistance(position, candidateBoards[0]);
		candX = 10;
		if (dist > getFrameSequence(10))
			candX = 9;
			
		bannerY2 = mulFixed(6553600, dist << 16);
		bannerY2 = divFixed(getFrameSequence(candX) << 16, bannerY2);
		bannerY2 += 10;
		bannerY2 = minOf(100, bannerY2 >> 16);
		bannerY2 = maxOf(20, bannerY2);
		resultCode = computeMoveCost(candY, candX, bannerY2, position, candidateBoards[0], false, false, false, false, false, false, 9829);
		if (resultCode == 3) {
			hintY = 3;
			return;
		}
		copyVector(velocity, pathPoints[frameIndex - 1]);
		subtractFrom(velocity, position);
		copyVector(targetVector, candidateBoards[0]);
		subtractFrom(targetVector, position);
		labelRight = angleBetween(targetVector[0], targetVector[1]);
		endAngle = angleBetween(velocity[0], velocity[1]);
		
		// Bring the angle difference into -180..180
		int diff;
		if ((diff = endAngle - labelRight) > 180) {
			diff -= 360;
		}
		
		if (diff < -180) {
			diff += 360;
		}
		
		angleStart = minOf(0, diff);
		angleEnd = maxOf(0, diff);
		bestAngle = angleStart;
		angleCursor = angleStart;
		copyVector(bestPose, candidateBoards[0]);
		bestDist = 10000;
		hintY = 2;
	}

	// Tries up to five rotation angles per call and keeps the one closest to the path direction
	private static void refinePhase() {
		for (int i = 0; i < 5; i++) {
			if (angleCursor > angleEnd) {
				break;
			}
			copyVector(acceleration, bestPose);
			subtractFrom(acceleration, position);
			rotateVector(acceleration, angleCursor);
			addVectors(acceleration, position);
			resultCode = computeMoveCost(candY, candX, bannerY2, position, acceleration, false, false, false, false, false, false, 9829);
			if (resultCode == 3) {
				bestAngle = angleCursor;
				break;
			}
			copyVector(velocity, pathPoints[frameIndex - 1]);
			subtractFrom(velocity, position);
			copyVector(targetVector, candidateBoards[0]);
			subtractFrom(targetVector, position);
			labelRight = angleBetween(targetVector[0], targetVector[1]);
			endAngle = angleBetween(velocity[0], velocity[1]);
			int dist;
			if ((dist = absolute(endAngle - labelRight)) < bestDist) {
				bestAngle = angleCursor;
				bestDist = dist;
			}
			angleCursor++;
		}
		
		if (resultCode == 3 || angleCursor >= angleEnd) {
			subtractFrom(bestPose, position);
			rotateVector(bestPose, bestAngle);
			addVectors(bestPose, position);
			hintY = 3;
		}
	}
}
