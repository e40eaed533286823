import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	public static final int[] cellKinds = { 0, 1, 2 };
	public static final int BASE_SIZE = baseSize;
	public static final int BASE_SIZE_NEXT = BASE_SIZE + 1;
	/**
	 * Equals BASE_SIZE.
	 */
	public static final int BASE_SIZE_PREV = BASE_SIZE_NEXT - 1;
	public static final int[][] TEXT_ANCHORS = { { 120, 62, 17 }, { 120, 270, 33 }, { 120, 64, 17 },
			{ 120, 66, 17 }, { 120, 270, 33 }, { 120, 166, 17 }, { 120, 166, 17 }, { 120, 160, 17 } };
	public static final int CELL_SIZE = 95 / (baseSize + 2);
	public static int timeLimit = 1500;
	public static int counter = 0;
	public static int counter2 = 0;
	public static boolean paused;
	public static int gameState2;
	public static int level;
	public static Sprite titleFont;
	public static Sprite effectSprite;
	public static Sprite checkSprite;
	public static Sprite backgroundSprite;
	public static Sprite arrowSprite;
	public static Sprite font;
	public static Sprite fontSmall;
	public static Sprite menuSprite;
	public static Sprite bodyFont;
	public static Sprite accentFont;
	public static String statusText;
	public static int frameCount;
	/**
	 * advanceState increments before use, so -1 makes the first step 0.
	 */
	public static int pendingAction = -1;
	public static int screenState = -1;
	public static int stateParam;
	public static boolean optionOn = false;
	public static boolean secondOptionOn = false;
	/**
	 * These are the bits keyToFlag gives key codes 49, 51, 55 and 57.
	 */
	public static int[] skipFrameId = { 2, 8, 2, 8, 128, 512, 128, 512 };
	public static long frameTime;
	public static long elapsedTime;
	public static boolean pauseRequested = false;
	public static Sprite[] sprites;
	public static long loadStartTime;
	public static int activeIndex2 = -1;
	public static int carX;
	public static int inputFlags;
	public static int inputFlags2;
	public static int cameraX3;
	private static int fadeTimer;
	private static int pendingReleased;
	public static byte[][] dataBlocks;
	public static byte[] dataBlock;
	public static short[] stringOffsets;
	public static boolean confirmed;
	public static boolean startMusic = false;
	public static int selectionIndex = -2;
	public static boolean flashPending = false;
	public static int[] flashOffsets = new int[5];
	public static int flashIndex = 0;
	public static int bonus = 0;
	public static int[] levelSequence;
	public static short[] bigCharWidths;
	public static byte[] arctanTable;
	public static byte[] levelData2;
	public static int modeIndex;
	public static int selectedLevel;
	public static int levelIndex;
	public static int stageIndex;
	public static byte stageFlag;
	public static int[] slotTable;
	public static int scoreValue;
	public static int dirY2;
	public static int[] rowHeights = { 22, 20, 22, 22 };
	public static int[] animFrames;
	public static final int FIXED_RATIO = fixedDiv(655360, 65536);
	public static Sprite boardScreen;
	public static int popupState;
	public static int[] selectionValues = new int[3];
	public static Sprite frameSprites;
	public static int[] bestScores;
	public static int[] bestTimes;
	public static int[] rowTops;
	public static int[] colorTable;
	public static int[] pointTable;
	public static int[] bonusTable;
	public static boolean slotsLoaded;
	public static Actor charMenu;
	public static int roundCount;
	public static Actor loadingActor;
	public static int scoreCount;
	public static int menuCursor;
	public static int dialogCursor;
	public static int dialogTimer;
	public static Sprite finalScreen;
	public static int slotCount;
	public static int slotOffset;
	public static Actor helpPanel;
	public static Actor boardSprite;
	public static Actor bannerSprite;
	public static Actor cursorActor;
	public static Actor idleTimer;
	public static int saveCursor;
	public static int levelScreenTimer;
	public static boolean gameStarted;
	public static Image backgroundImage;
	public static Graphics offscreenGraphics;
	public static byte[] moveTable;
	public static int dialogState3;
	public static Sprite resultScreen;
	public static int currentScreen;
	public static int dirtyMask;
	public static Sprite arrowSprites;
	public static Sprite winScreen;
	public static int currentIndex;
	public static int menuFrames;
	public static int cursorPos;
	public static int[] cellIndices;
	public static final int[][][] levelData;
	public static boolean restartRequested;
	public static boolean bossActive;
	public static byte defaultEdgeFlag;
	public static String headline;
	public static int effectWidth;
	public static int overlayX;
	public static int overlayY;
	public static Actor loadingActor2;
	public static boolean dialogActive;
	public static boolean overlayEnabled;
	public static boolean canExit;
	public static boolean dialogBusy;
	public static boolean backRequested;
	public static boolean pauseEnabled;
	public static boolean cancelAction;

	/**
	 * serviceRepaints blocks until the pending paint has finished.
	 */
	private void refreshScreen() {
		repaint();
		serviceRepaints();
	}

	public final void paint(Graphics g) {
		if (flashPending && !isPlayerStarted()) {
			// Plays one flashOffsets entry per frame, at most five, and stops when bonus runs out.
			if (flashIndex < 5 && bonus > 0) {
				requestMusic(flashOffsets[flashIndex]);
			}
			flashIndex++;

			--bonus;
			if (bonus <= 0 || flashIndex >= 5) {
				flashIndex = 0;
				bonus = 0;
				flashPending = false;
			}
		}

		shiftInputs();
		advanceState();
		try {
			switch (screenState) {
			case 0:
				clipTo(g, 0, 0, 240, 297);
				// -1 gives white, since setColor uses only the low 24 bits.
				g.setColor(-1);
				g.fillRect(0, 0, 240, 297);

				if (pendingAction <= 3) {
					break;
				}
				// title is revealed from left to right
				if (pendingAction > 24) {
					clipTo(g, 0, 0, 240, 297);
				} else {
					final int titleW = titleFont.getFrameWidth(0);
					final int offX = 120 - titleW / 2;
					final int adjX = titleW * (pendingAction - 3) / 20;
					clipTo(g, offX, 0, adjX, 297);
				}
				titleFont.drawFrame(g, 0, 120, 148, 0, 0, 0);
				break;

			case 1:
				if (arrowSprites != null) {
					if (dirtyMask != 0) {
						clipTo(g, 0, 0, 240, 297);
						arrowSprites.drawFrame(g, 3, 120, 148, 0, 0, 0);
						dirtyMask = 0;
					}
					// draw loading text
					g.setColor(8264);
					g.fillRect(0, 285, 240, 12);
					String loadingStr = getString(81) + "...";
					// The width is measured with all three dots, so the centred x stays fixed
					// while pendingAction & 3 shows zero to three of them. "240 - w >> 1" parses
					// as (240 - w) / 2.
					font.measureText(loadingStr);
					loadingStr = loadingStr.substring(0, loadingStr.length() - 3 + (pendingAction & 3));
					font.setPalette(0);
					font.drawString(g, loadingStr, 240 - Sprite.textWidth >> 1, 291, 6);
				}
				break;

			case 3:
				drawSplash2(g);
				break;

			case 4:
				paintScene(g);
				break;

			case 11:
				paintGame(g);
				paintDialog(g);
				break;

			case 12:
				paintSplash(g);
				break;

			case 15:
				drawLevelScreen(g);
				break;

			default:
				break;
			}
		} catch (Exception e) { // pass (skip) current drawing process
		}

		if (startMusic) {
			startPendingMusic();
		}
		if (overlayEnabled && (dialogActive || dialogBusy) && screenState == 4 && popupState == 0
				&& dirY2 == 1) {
			drawScene(g, overlayX, overlayY);
		}
		if (screenState == 11 && currentScreen == 13) {
			// blinking hint
			if (getMenuState() % 20 > 10) {
				String exitString = getString(82);
				font.setPalette(0);
				if (currentScreen == 13) {
					font.drawString(g, exitString, 120, 287, 33);
				} else {
					font.drawString(g, exitString, 120, 282, 33);
				}
			}
			dirtyMask = -1;
		}
		drawFooter(g, 0);
		// Fills the 12-pixel strip under the play area with the current color.
		g.setClip(0, 297, 240, 12);
		g.fillRect(0, 297, 240, 12);
	}

	private static void advanceState() {
		try {
			++frameCount;
			++pendingAction;
			if (screenState != 4) {
				++menuFrames;
			}

			if (!bossActive) {
				if (3 == screenState) {
					paused = false;
				}

				// The post-decrement counts the popup down every frame and keeps going below zero.
				// Only the frame where it reaches 0 can resume the paused music.
				if (gameState2-- > 0) {
					// message popup
					dirtyMask = -1;

					if (gameState2 == 0 && paused && confirmed) {
						paused = false;
						playMusic(level);
						level = -1;
					}
				}
			}
			if (restartRequested) {
				playMusic(21);
				restartRequested = false;
			}
			switch (screenState) {
			case 0:
				loadStageResources(pendingAction);
				return;

			case 1:
				if (pendingAction >= 1) {
					loadScreenData(pendingAction);
					return;
				}
				return;

			case 3:
				runCommand(pendingAction);
				return;

			case 4:
				// 0x10000 is the bit keyToFlag gives key code -6.
				if ((inputFlags2 & 0x10000) != 0 && pauseEnabled) {
					pauseRequested = true;
				}

				// Opening the menu skips updateGame for this frame.
				if (pauseRequested && cancelAction && isInGame()) {
					pauseRequested = false;
					openMainMenu();
					break;
				}

				updateGame();
				return;

			case 5:
				gameStarted = true;
				backRequested = false;
				if (hasSavedGame()) {
					selectSlot(-1);
					dismissDialog();
				} else {
					dismissDialog();
					resetScores();
					selectRow(0);
					startRound();
				}
				setScreen(4);
				// Blocks presses for the first three frames of the new screen.
				resetInput(3);
				return;

			case 11:
				// key input
				handleKey();
				// animation, etc
				updateDialog();

				// -13631489 is ~0xD00000, so any new key press except the bits of key codes -10
				// and -8 closes the dialog.
				if (dialogState3 == 2 && (isHeld(-13631489) || backRequested) && currentScreen != 13) {
					dismissDialog();
					return;
				}
				return;

			case 12:
				updateSaveMenu();
				return;

			case 15:
				updateLevelScreen();
				return;

			default:
				return;
			}
			return;
		} catch (Exception e) {
			return;
		}
	}

	// little-endian 16-bit values
	private static int[] unpackInts16(byte[] data, int count) {
		int i = 0;
		int[] array = new int[count];

		while (i < count) {
			// Reads 2 * count bytes. Values are unsigned, 0 to 65535; for example, bytes 0x34,
			// 0x12 give 0x1234.
			array[i] = (data[i << 1] & 0xFF) + ((data[(i << 1) + 1] & 0xFF) << 8);
			i++;
		}

		return array;
	}

	// little-endian 32-bit values
	private static int[] unpackInts32(byte[] bytes) {
		// Trailing bytes beyond a multiple of four are ignored.
		int[] arr = new int[bytes.length >> 2];
		for (int i = 0; i < arr.length; i++) {
			arr[i] = (bytes[(i << 2)] & 0xff) + ((bytes[(i << 2) + 1] & 0xff) << 8)
					+ ((bytes[(i << 2) + 2] & 0xff) << 16)
					+ ((bytes[(i << 2) + 3] & 0xff) << 24);
		}
		return arr;
	}

	private static short[] unpackShorts(byte[] bytes) {
		short[] arr = new short[bytes.length >> 1];
		int index = 0;
		for (int i = 0; i < arr.length; i++) {
			arr[i] = (short) ((bytes[index++] & 0xff) + ((bytes[index++] & 0xff) << 8));
		}
		return arr;
	}

	/**
	 * Writes the low byte first and returns the offset after the two bytes.
	 */
	static private int writeShort(byte[] buffer, int offset, short value) {
		buffer[offset++] = (byte) (value & 0xff);
		buffer[offset++] = (byte) ((value >>> 8) & 0xff);
		return (offset);
	}

	static private int writeInt(byte[] buffer, int offset, int value) {
		buffer[offset++] = (byte) (value & 0xff);
		buffer[offset++] = (byte) ((value >>> 8) & 0xff);
		buffer[offset++] = (byte) ((value >>> 16) & 0xff);
		buffer[offset++] = (byte) ((value >>> 24) & 0xff);
		return offset;
	}

	static private short readShort(byte[] buffer, int offset) {
		// The cast sign-extends, so bytes 0xFF, 0xFF read as -1.
		return (short) ((buffer[offset++] & 0xff) | ((buffer[offset] & 0xff) << 8));
	}

	static private int readInt(byte[] buffer, int offset) {
		return (buffer[offset++] & 0xff) | ((buffer[offset++] & 0xff) << 8)
				| ((buffer[offset++] & 0xff) << 16)
				| ((buffer[offset] & 0xff) << 24);
	}

	// blends the second color over the alpha of the first one
	private static int blendColor2(int paramColor1, int paramColor2) {
		int alpha = (paramColor1 >> 24) & 0xff;
		int r1 = paramColor1 & 0xff0000;
		int g1 = paramColor1 & 0xff00;
		int b1 = paramColor1 & 0xff;
		int inverse = 256 - alpha;
		return ((paramColor2 & 0xff0000) * inverse + r1 * alpha & ~0xffffff
				| (paramColor2 & 0xff00) * inverse + g1 * alpha & 0xff0000
				| (paramColor2 & 0xff) * inverse + b1 * alpha & 0xff00) >> 8;
	}

	// boot loading, one step per frame
	private static void loadStageResources(int no) {
		switch (no) {
		case 0:
			loadResources("/d1");
			return;

		case 1:
			loadStartTime = System.currentTimeMillis();
			titleFont = new Sprite();
			titleFont.load(getResource(0), 0);
			return;

		case 2:
			frameSprites = new Sprite();
			frameSprites.load(getResource(1), 0);
			frameSprites.cacheModule(0, 0, -1, -1);
			frameSprites.finishCache();
			return;

		case 3:
			return;

		case 24:
			return;

		case 25:
			effectSprite = new Sprite();
			effectSprite.load(getResource(2), 0);
			effectWidth = 2 * effectSprite.getModuleWidth(0, 0);
			checkSprite = new Sprite();
			checkSprite.load(getResource(12), 0);
			backgroundSprite = new Sprite();
			backgroundSprite.load(getResource(13), 0);
			arrowSprite = new Sprite();
			arrowSprite.load(getResource(14), 0);
			arrowSprites = new Sprite();
			arrowSprites.load(getResource(10), 0);
			winScreen = new Sprite();
			winScreen.load(getResource(11), 0);
			resultScreen = new Sprite();
			resultScreen.load(getResource(15), 0);

			checkSprite.cacheModule(0, 0, -1, -1);
			checkSprite.finishCache();

			backgroundSprite.cacheModule(0, 0, -1, -1);
			backgroundSprite.finishCache();

			arrowSprite.cacheModule(0, 0, -1, -1);
			arrowSprite.finishCache();
			return;

		case 26:
			font = new Sprite();
			font.load(getResource(4), 0);
			font.charSpacing = 1;

			fontSmall = new Sprite();
			fontSmall.load(getResource(5), 0);
			fontSmall.charSpacing = 0;

			menuSprite = new Sprite();
			menuSprite.load(getResource(6), 0);
			menuSprite.charSpacing = 0;

			bodyFont = new Sprite();
			bodyFont.load(getResource(7), 0);
			bodyFont.charSpacing = 0;

			accentFont = new Sprite();
			accentFont.load(getResource(8), 0);
			accentFont.charSpacing = 0;
			return;

		case 27:
			Sprite.sharedTable = getResource(9);

			animFrames = unpackInts32(getResource(23));
			bestScores = unpackInts32(getResource(20));
			bestTimes = unpackInts32(getResource(22));
			rowTops = unpackInts32(getResource(21));
			pointTable = unpackInts32(getResource(24));
			bonusTable = unpackInts32(getResource(25));
			colorTable = unpackInts32(getResource(26));
			final byte levelBytes[];
			levelSequence = new int[(levelBytes = getResource(27)).length];
			// Bytes are masked so the sequence holds 0 to 255.
			for (int i = levelBytes.length - 1; i >= 0; i--) {
				levelSequence[i] = levelBytes[i] & 0x000000ff;
			}
			moveTable = getResource(28);
			levelData2 = getResource(29);
			bigCharWidths = unpackShorts(getResource(16));
			arctanTable = getResource(19);
			// Closes "/d1" before step 28 opens "/sp".
			releaseResources();
			break;

		case 28:
			loadResources("/sp");
			loadStringTable(getResource(0), getResource(1));
			return;

		case 29:
			// keep the title on screen for at least five seconds
			if (System.currentTimeMillis() - loadStartTime < 5000L) {
				--pendingAction;
				return;
			}

			fontSmall.lineSpacing = 4;
			menuSprite.lineSpacing = 6;
			font.lineSpacing = 4;
			font.lineSpacing = 4;
			bodyFont.lineSpacing = 4;
			font.lineSpacing = 4;
			accentFont.lineSpacing = 4;

			setScreen(1);
			titleFont = null;
			headline = getString(19 + defaultEdgeFlag);
			break;

		default:
			return;
		}

		System.gc();
	}

	// loading screen, one step per frame
	private static void loadScreenData(int no) {
		switch (no) {
		case 1:
			return;

		case 2:
			prepareLoading();
			sprites = new Sprite[32];
			loadResources("/t");
			loadSection(31, 0);
			loadingActor = new Actor();
			loadingActor.init(sprites[31], 0);
			loadingActor.setAnimation(0);
			loadingActor2 = new Actor();
			loadingActor2.init(sprites[31], 1);
			loadingActor2.setAnimation(1);
			releaseResources();
			return;

		case 3:
			loadResources("/s1");
			return;

		case 15:
			loadResources("/s2");
			return;

		case 21:
			loadResources("/s3");
			return;

		case 24:
			loadResources("/s4");
			return;

		case 38:
			// Releases "/s4" before the actors below read sprites 5, 12, 16, 18, 19 and 25.
			releaseResources();
			boardScreen = sprites[16];
			finalScreen = sprites[18];

			helpPanel = new Actor();
			helpPanel.init(sprites[19], 4);
			boardSprite = new Actor();
			boardSprite.init(sprites[5], 0);
			bannerSprite = new Actor();
			bannerSprite.init(sprites[12], 0);
			bannerSprite.setPosition(0, 0);
			bannerSprite.animation.reset();
			cursorActor = new Actor();
			cursorActor.init(sprites[25], 0);
			idleTimer = new Actor();
			idleTimer.init(sprites[19], 15);
			charMenu = new Actor();
			charMenu.init(sprites[19], 7);

			setupMenuImages();
			initSlotTable();
			System.gc();
			return;

		case 39:
			enterScreen(8, false);
			currentIndex = 1;
			break;

		default:
			// each archive step loads one sprite slot
			if (no > 3 && no < 15) {
				int id = no - 3 - 1;
				loadSection(0 + id, id);
				return;
			}
			if (no > 15 && no < 21) {
				int id = no - 15 - 1;
				loadSection(11 + id, id);
				return;
			}
			if (no > 21 && no < 24) {
				int id = no - 21 - 1;
				loadSection(16 + id, id);
				return;
			}
			if (no > 24 && no <= 37) {
				int id = no - 24 - 1;
				loadSection(18 + id, id);
				return;
			}
			break;
		}
	}

	private static void loadSection(int index, int id) {
		// Slots 2, 6 and 9 are never loaded and stay null. A missing resource or any exception
		// also leaves the slot unset.
		if (index != 6 && index != 9) {
			try {
				if (index == 2) {
					return;
				}

				byte[] data;
				if ((data = getResource(id)) == null) {
					return;
				}

				sprites[index] = new Sprite();
				sprites[index].load(data, 0);

				releaseResource(id);
				System.gc();
				// Sprites listed here skip pre-caching of their modules.
				if (index != 0 && index != 23 && index != 16 && index != 17 && index != 12 && index != 30
						&& index != 18 && index != 28 && index != 19 && index != 24 && index != 26
						&& index != 5 && index != 1 && index != 10) {
					for (int i = 0; i < sprites[index].moduleCount; i++) {
						sprites[index].cacheModule(i, 0, -1, -1);
					}
					sprites[index].finishCache();
				}

				if (index == 0) {
					// Sprite 0 alone keeps its source data after loading.
					sprites[index].keepData = true;
				}
				System.gc();
				return;
			} catch (Exception e) {
				return;
			}
		}
	}

	private static void drawChoiceDialog(Graphics g) {
		if (levelIndex != 2 && levelIndex != 1) {
			drawBorderBox(g, 5, 88, 230, 120);

			font.setPalette(7);
			font.drawString(g, getString(83), 120, 98, 17);

			// The hint is picked only on the first frame, so it stays the same while the dialog
			// shows.
			if (pendingAction == 0) {
				activeIndex2 = randomRange(84, 94);
			}
			String str = getString(activeIndex2);

			short[] boldWidth = font.wrapText(str, 220);
			font.setPalette(0);
			font.drawWrapped(g, str, boldWidth, 120, 155, 0, -1, 3);
			if (activeIndex2 == 85) {
				sprites[31].drawFrame(g, 11, 125, 141, 0, 0, 0);
			}
		} else {
			int option_max = getMaxSlots();
			int size = 20 * (option_max + 2);
			// The table is centred in the 297-pixel area with room for a header and one spare row.
			// For example, 3 slots give size 100 and top 102.
			int top = (297 - size) / 2 + 4;

			drawBorderBox(g, 1, top, 238, size);
			int h = top - 2 - 4;
			h += 20;

			font.setPalette(0);
			font.drawString(g, getString(18), 12, h, 3);
			font.drawString(g, getString(17), 82, h, 3);
			font.drawString(g, getString(16), 172, h, 3);
			font.drawString(g, getString(162), 221, h, 3);

			h += 2;
			g.setColor(0x00CCCCCC);
			g.fillRect(1, h + 10, 238, 1);
			g.fillRect(23, top, 1, size);
			g.fillRect(141, top, 1, size);
			g.fillRect(203, top, 1, size);

			h += 6;

			for (int i = 0; i < option_max; i++) {
				h += 20;

				int consume = (modeIndex == 0) ? cellIndices[i] : selectedLevel;
				int limit = getSlotId(i);

				bodyFont.setPalette(i == cursorPos ? 1 : 2);
				bodyFont.drawString(g, "" + (i + 1), 12, h, 3);
				bodyFont.drawString(g, getString(35 + cellKinds[consume]), 82, h, 3);
				bodyFont.drawString(g, "" + (limit + 1), 172, h, 3);
				bodyFont.drawString(g, "" + getCellByte(consume, limit), 221, h, 3);
			}
		}
	}

	private static void drawSplash2(Graphics g) {
		if (pendingAction < 0) {
			return;
		}

		// The backdrop and dialog are redrawn only on the first frame or when dirtyMask is set.
		if (dirtyMask != 0 || pendingAction == 0) {
			arrowSprites.drawFrame(offscreenGraphics, 3, 120, 148, 0, 0, 0);
			g.drawImage(backgroundImage, 0, 0, 0);

			arrowSprites.beginBlend();
			arrowSprites.setBlend(179);
			arrowSprites.drawFrame(g, 4, 120, 14, 0, 0, 0);
			arrowSprites.endBlend();

			String alt = "";
			if (modeIndex == 5) {
				alt = getString(levelData[selectedLevel][stageIndex][0]);
			} else if (modeIndex == 0) {
				alt = getString(10);
			} else if (modeIndex == 1) {
				alt = getString(12);
			}

			fontSmall.setPalette(0);
			fontSmall.drawString(g, alt, 120, 14, 3);

			drawChoiceDialog(g);

			dirtyMask = 0;
		}

		// From step 22 loading is over, so the exit hint blinks and canExit is set.
		if (pendingAction >= 22) {
			canExit = true;

			// blinking hint
			if (getMenuState() % 20 > 10) {
				String exitString = getString(82);
				font.setPalette(0);
				font.drawString(g, exitString, 120, 282, 33);
			}
			// Forces the full redraw above on the next frame, which erases the hint during its off
			// phase.
			dirtyMask = -1;

			return;
		}

		canExit = false;

		// progress bar
		sprites[29].drawFrame(g, 0, 120, 277, 0, 0, 0);
		int w = sprites[29].getFrameWidth(1);
		int h = sprites[29].getFrameHeight(0);

		// The bar fills in 21 steps: at pendingAction 7 the clip is a third of the frame width,
		// and from 21 it is full.
		clipTo(g, 120 - w / 2, 277, w * pendingAction / 21 - 0, h);
		sprites[29].drawFrame(g, 1, 120, 277, 0, 0, 0);

		clipTo(g, 0, 0, 240, 297);

		String loadingStr = getString(81) + "...";
		font.measureText(loadingStr);
		loadingStr = loadingStr.substring(0, loadingStr.length() - 3 + (pendingAction & 3));

		font.setPalette(0);
		font.drawString(g, loadingStr, 240 - Sprite.textWidth >> 1, 272, 36);
	}

	private static void resetInput(int i) {
		carX = i;
		inputFlags = 0;
		inputFlags2 = 0;
		cameraX3 = 0;
		fadeTimer = 0;
		pendingReleased = 0;
	}

	// Key Input Methods ==================================================
	public final void keyPressed(int key) {
		// While carX counts down, new presses are dropped; releases are still recorded, so keys
		// held across the block are cleared.
		if (carX > 0) {
			return;
		}
		fadeTimer |= keyToFlag(key);
	}

	public final void keyReleased(int key) {
		pendingReleased |= keyToFlag(key);
	}

	// maps a key code to its input bit
	private static int keyToFlag(int keyCode) {
		switch (keyCode) {
		case -10:
			return 1048576;
		case -8:
			return 4194304;
		case -7:
			return 32768;
		case -6:
			return 65536;
		case -5:
			return 16384;
		case -4:
			return 8192;
		case -3:
			return 4096;
		case -2:
			return 2048;
		case -1:
			return 1024;
		case 0:
			return 2097152;
		case 23:
			return 131072;
		case 35:
			return 524288;
		case 42:
			return 262144;
		case 48:
			return 1;
		case 49:
			return 2;
		case 50:
			return 4;
		case 51:
			return 8;
		case 52:
			return 16;
		case 53:
			return 32;
		case 54:
			return 64;
		case 55:
			return 128;
		case 56:
			return 256;
		case 57:
			return 512;
		default:
			return 0;
		}
	}

	// applies pending key events; inputFlags2 keeps the keys newly pressed this frame
	private static void shiftInputs() {
		// carX is the number of frames left in which presses are ignored; resetInput(3) blocks
		// three frames.
		if (carX > 0) {
			carX--;
		}

		// Must run before the OR below; in reverse order a quick tap would be lost.
		inputFlags &= ~pendingReleased;
		inputFlags |= fadeTimer;
		// Keeps only releases of keys pressed since the last call, so they apply next frame; older
		// releases were already applied above.
		pendingReleased &= fadeTimer;
		fadeTimer = 0;
		inputFlags2 = inputFlags & ~cameraX3;
		cameraX3 = inputFlags;
	}

	/**
	 * Tests inputFlags2, so this is true only on the frame a key goes down, not while it stays
	 * held.
	 */
	private static boolean isHeld(int key) {
		return ((inputFlags2 & key) != 0);
	}
}
