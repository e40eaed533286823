import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen canvas whose screens, menus and save-related settings are all kept in static fields.
 */
public final class GameCanvas extends Canvas implements Runnable {
	public static final int[] CHARACTER_ORDER = {0, 1, 2};
	public static final int CHARACTER_COUNT = CHARACTER_ORDER.length;
	public static final int PLAYABLE_COUNT = CHARACTER_COUNT;
	/**
	 * One slot more than there are playable characters. drawChoiceScreen draws that last slot with
	 * icon 4 and text 38 instead of a character entry, so there are 4 slots and LAST_SLOT is 3.
	 */
	public static final int SLOT_COUNT = PLAYABLE_COUNT + 1;
	public static final int LAST_SLOT = SLOT_COUNT - 1;
	public static final int BASE_OFFSET = absolute(-27) / 3;
	public static final int ROSTER_SIZE = CHARACTER_COUNT;
	/**
	 * Integer division: 95 / (3 + 2) = 19.
	 */
	public static final int COLUMN_STEP = 95 / (CHARACTER_COUNT + 2);
	public static int splashFrame = 1500;
	public static boolean resumeDisabled;
	public static int startState;
	public static int resumeLevel;
	public static Sprite backgroundSprite;
	public static Sprite buttonSprite;
	public static Sprite iconSprite;
	public static Sprite portraitSprite;
	public static Sprite smallFont;
	public static Sprite titleFont;
	public static Sprite menuFont;
	public static Sprite accentFont;
	public static int tick;
	public static int pendingScreen = -1;
	public static int pendingSelection = -1;
	public static int frameDelay;
	public static Sprite[] sprites;
	public static short[] textOffsets;
	public static int savedLevel = -1;
	public static boolean soundOn;
	public static boolean paused = false;
	public static int viewX;
	public static int detailLevel = 0;
	public static int viewY;
	public static int selectedCharacter;
	public static int selectedVariant;
	public static int loadStep;
	public static int loadTotal;
	public static byte[] saveData = null;
	public static int lives;
	public static int bonus;
	public static int combo;
	public static Sprite effectSprite;
	public static short[] textLengths;
	public static byte[] levelData;
	public static int[] scores;
	public static int[] unlockFlags;
	public static int[] stageRecords;
	public static int[] palette;
	public static boolean dataLoaded;
	public static long lastTime;
	public static boolean keyPressed;
	public static boolean keyReleased;
	public static boolean repaintNeeded;
	public static int keyCode;
	public static int heldKeys;
	public static DataSet primaryData;
	public static int pointerX;
	public static int pointerY;
	public static DataSet secondaryData;
	public static int dragStartX;
	public static int dragStartY;
	public static int dragX;
	public static int dragY;
	public static Image splashImage;
	public static Graphics bufferGraphics;
	public static boolean vibrationOn;
	public static int dialogType;
	public static int screenId;
	// bit (4 + row) marks a menu row that has to be redrawn
	public static int dirtyMask;
	public static Sprite rowSprite;
	public static boolean continueAvailable;
	public static int listHeight;
	public static int listCenterY;
	public static int listTop;
	public static int selection;
	public static int itemCount;
	public static int[] menuItems;
	public static String[] itemLabels;
	public static String screenTitle;
	public static boolean menuReady;
	public static String screenMessage;
	public static int[] optionValues;
	public static boolean confirming;
	public static boolean confirmDone;
	public static int confirmTicks;
	public static int scrollTop;
	public static int previousSelection;
	public static int initialSelection;
	public static final int[][][] STAGE_TABLE;
	public static int slideOffset;
	public static boolean inGame;
	public static boolean restrictedMenu;
	public static short currentStatSet;
	public static byte playerCharacter;
	public static int coins;
	public static String summaryText;
	public static boolean selectPending;
	public static boolean returnPending;

	/**
	 * Draws the four stat labels with a bar and a number next to each one. Rows are 15 pixels
	 * apart and the bars sit 95 pixels right of x.
	 */
	private static void drawStatRows(Graphics g, int x, int y, boolean preview) {
		int offset = 0;
		int statSet;
		// The preview uses the highlighted 0-based selection plus one. Other screens use
		// currentStatSet.
		if (preview) {
			statSet = statSetFor(selection + 1, 2);
		} else if (screenId == 51) {
			statSet = statSetFor(selection + 1, 0);
		} else {
			statSet = (int) currentStatSet;
		}

		x += offset;
		smallFont.setPalette(0);
		smallFont.drawString(g, getText(207), x, y + 1, 20);
		smallFont.drawString(g, getText(208), x, y + 16, 20);
		smallFont.drawString(g, getText(209), x, y + 31, 20);
		smallFont.drawString(g, getText(210), x, y + 46, 20);
		x += 95;
		int barLength = statBarLength(firstStat(statSet));
		// The shown number is (stat + 5) * 10, so a stat of 3 is shown as 80.
		int value = (firstStat(statSet) + 5) * 10;
		drawProgressBar(g, 0, barLength, x, y + 0 + 0);
		smallFont.drawString(g, "" + value, x - 3, y + 0 + 1, 24);
		drawProgressBar(g, 1, statBarLength(secondStat(statSet)), x, y + 15 + 0);
		value = (secondStat(statSet) + 5) * 10;
		smallFont.drawString(g, "" + value, x - 3, y + 15 + 1, 24);
		drawProgressBar(g, 2, statBarLength(thirdStat(statSet)), x, y + 30 + 0);
		value = (thirdStat(statSet) + 5) * 10;
		smallFont.drawString(g, "" + value, x - 3, y + 30 + 1, 24);
		drawProgressBar(g, 3, statBarLength(fourthStat(statSet)), x, y + 45 + 0);
		value = (fourthStat(statSet) + 5) * 10;
		smallFont.drawString(g, "" + value, x - 3, y + 45 + 1, 24);
	}

	private static void drawLevelSelect(Graphics g, boolean preview) {
		titleFont.setPalette(0);
		titleFont.drawString(g, screenTitle, 120, 14, 3);
		titleFont.drawString(g, getText(20 + selection), 120, 44, 3);
		applyTint(-2012209078);

		for (int index = 0; index < 5; ++index) {
			int column = index;
			int left;
			int y;
			// Indices 0 to 2 form the top row at x 60, 120 and 180, y 100. Indices 3 and 4 are
			// centred below at x 90 and 150, y 160.
			if (index < 3) {
				left = 60;
				y = 100;
			} else {
				left = 90;
				y = 160;
				column = index % 3;
			}
			int x = left + column * 60;

			drawCentered(g, portraitSprite, 0 + index, x, y);
			if (index == selection) {
				drawCentered(g, iconSprite, 5, x, y);
			} else {
				drawRegion(g, x - 25, y - 25, 50, 50);
			}
		}

		paintTextRow(g, 261);
		drawStatRows(g, 35, 200, preview);
	}

	private static void drawChoiceScreen(Graphics g) {
		titleFont.setPalette(0);
		titleFont.drawString(g, screenTitle, 120, 14, 3);
		drawStatRows(g, 65, 54, false);
		// playerCharacter counts from 1 here, while the portrait and the text id 20 + n count from
		// 0.
		drawCentered(g, portraitSprite, 0 + playerCharacter - 1, 32, 85);
		smallFont.drawString(g, getText(20 + playerCharacter - 1), 120, 44, 3);
		drawOutlinedText(g, smallFont, getText(206) + formatNumber(coins), 227, 114, 24,
				12, 0);
		applyTint(-2012209078);

		for (int slot = 0; slot < SLOT_COUNT; ++slot) {
			int column = slot;
			int y;
			// Slots 0 and 1 sit at y 165 and slots 2 and 3 at y 232. Both pairs use x 56 and 184.
			if (slot < 2) {
				y = 165;
			} else {
				y = 227;
				y += 5;
				column = slot % 2;
			}
			int x = 56 + column * 128;

			drawCentered(g, iconSprite, slot < PLAYABLE_COUNT ? 1 + CHARACTER_ORDER[slot] : 4, x, y - 8 - 3);
			smallFont.setPalette(0);
			smallFont.drawString(g, getText(slot < PLAYABLE_COUNT ? 35 + CHARACTER_ORDER[slot] : 38),
					x, y + 35 + 2 - 10, 33);
			if (slot == selection) {
				drawCentered(g, iconSprite, 7, x, y - 8 - 3);
			}

			if (isLocked(slot)) {
				drawRegion(g, x - 39, y - 25 - 8 - 3, 78, 50);
				drawCentered(g, iconSprite, 10, x, y - 8 - 3);
			} else if (isNewlyUnlocked(slot) && getTicks() % 10 < 5) {
				accentFont.setPalette(6);
				accentFont.drawString(g, getText(103), x, y + 1 - 8 + 0, 3);
			}
		}

		paintTextRow(g, 262);
	}

	private static void drawScrollList(Graphics g) {
		titleFont.setPalette(0);
		titleFont.drawString(g, screenTitle, 120, 14, 3);
		drawCentered(g, iconSprite, 1 + CHARACTER_ORDER[selectedCharacter], 45, 60);
		smallFont.drawString(g, getText(35 + CHARACTER_ORDER[selectedCharacter]), 45, 90, 17);
		// 306 while at most one character is completed. After that, 279 until the last character
		// is completed, then 278 until character 1 is, then 277.
		String description = getText(completedCount() <= 1 ? 306
				: (!isCompleted(CHARACTER_COUNT - 1) ? 279 : (!isCompleted(1) ? 278 : 277)));
		smallFont.wrapText(description, 144);
		smallFont.drawWrapped(g, description, Sprite.wrappedLines, 92, 60, 0, -1, 6);
		// Limits drawing to the list band centred on listCenterY. The clip is reset to the full
		// 240 x 297 screen below.
		setClip(g, 0, listCenterY - listHeight / 2 + 0, 240, listHeight);
		int y = listTop + 8 + 3 + 0;
		int first = scrollTop;

		for (int position = first; position < first + 5; ++position) {
			// Five rows are drawn starting at scrollTop. Positions past the end wrap to the start
			// of the list.
			int item = position % itemCount;
			drawItem(g, y, item, item == selection, -1, true, false);
			y += 28;
		}

		setClip(g, 0, 0, 240, 297);
		// The up arrow is hidden on the first item and the down arrow on the last.
		if (selection != 0) {
			sprites[19].drawFrame(g, 61, 120, listCenterY - listHeight / 2 - 0 - -6 + 0,
					0, 0, 0);
		}

		if (selection != itemCount - 1) {
			sprites[19].drawFrame(g, 60, 120, listCenterY + listHeight / 2 + 0 + 0 - 6 + 0,
					0, 0, 0);
		}

		paintTextRow(g, 261);
		dirtyMask = -1;
	}

	private static void drawOptionsMenu(Graphics g) {
		titleFont.setPalette(0);
		titleFont.drawString(g, screenTitle, 120, 14, 3);
		int y = 75;

		for (int item = 0; item < itemCount; ++item) {
			// '+' binds tighter than '<<', so this is 1 << (4 + item). Row 0 uses bit 4, which is
			// 16.
			int rowBit = 1 << 4 + item;
			drawItem(g, y, item, item == selection, -1, true, false);
			dirtyMask &= ~rowBit;
			y += 110;
		}

		drawCentered(g, iconSprite, 1 + CHARACTER_ORDER[selectedCharacter], 120, 136);
		smallFont.setPalette(0);
		smallFont.drawString(g, getText(35 + CHARACTER_ORDER[selectedCharacter]), 120, 170, 17);
		int bounce = 0;
		if (getTicks() % 20 < 10) {
			bounce = 1;
		}

		String variantName = getText(39 + selectedVariant);
		int arrowY;
		// The arrows go next to the variant name at y 215 when row 1 is selected, and next to the
		// character at y 136 otherwise.
		if (selection == 1) {
			menuFont.setPalette(1);
			arrowY = 215;
		} else {
			menuFont.setPalette(0);
			arrowY = 136;
		}

		menuFont.drawString(g, variantName, 120, 215, 3);
		menuFont.setPalette(1);
		menuFont.drawString(g, "<  ", 70 - bounce, arrowY, 10);
		menuFont.drawString(g, "  >", 170 + bounce, arrowY, 6);
		paintTextRow(g, 261);
	}

	private static void drawInventoryList(Graphics g) {
		titleFont.setPalette(0);
		titleFont.drawString(g, screenTitle, 120, 14, 3);
		titleFont.setPalette(0);
		titleFont.drawString(g, getText(206) + formatNumber(coins), 10, 180, 20);
		setClip(g, 0, listCenterY - listHeight / 2, 240, listHeight);
		int y = listTop + 8 + 5;
		// Stays 5 if no row matches the selection.
		int selectedLevel = 5;

		for (int row = 0; row < itemCount; ++row) {
			boolean selected = row == selection;
			if (selected) {
				rowSprite.drawFrame(g, 1, 120, y - 7 + 0,
						0, 0, 0);
				menuFont.setPalette(1);
				if (confirming) {
					if (confirmTicks % 2 == 0) {
						rowSprite.drawFrame(g, 1, 120, y - 7
								+ 0, 0, 0, 0);
					} else {
						rowSprite.drawFrame(g, 7, 120, y - 7
								+ 0, 0, 0, 0);
					}

					selectPending = false;
					if (confirmTicks > 2) {
						confirmDone = true;
						confirmTicks = 0;
					}
				}
			} else {
				rowSprite.drawFrame(g, 7, 120, y - 7 + 0,
						0, 0, 0);
				menuFont.setPalette(0);
			}

			int price = priceOf(row);
			// Levels are offset by 5. The shown value is level + 1, capped at 10. A level of 10 or
			// more counts as maxed: it is drawn in palette 2 and shows no price.
			int level = 5 + levelOf(row);
			if (row == selection) {
				selectedLevel = level;
			}

			int shownLevel = level + 1;
			if (level >= 10) {
				shownLevel = 10;
			}

			boolean maxed = level >= 10;
			if (maxed) {
				menuFont.setPalette(2);
			}

			menuFont.drawString(g, getText(itemTextId(row)) + getText(211) + shownLevel, 15,
					y + 2, 20);
			if (!maxed) {
				// Affordable prices use palette 0 when selected and 3 when not. Prices above coins
				// use palette 2 when selected and 1 when not.
				if (price <= coins) {
					if (row == selection) {
						smallFont.setPalette(0);
					} else {
						smallFont.setPalette(3);
					}
				} else if (row == selection) {
					smallFont.setPalette(2);
				} else {
					smallFont.setPalette(1);
				}

				smallFont.drawString(g, formatNumber(price), 223, y + 4, 24);
			}

			dirtyMask = -1;
			y += 28;
		}

		setClip(g, 0, 188, 240, 109);
		drawStatRows(g, 40, 205, false);
		// Blinks for 2 of every 4 ticks and shows the next level's bar over the selected stat row.
		// x 135 is 40 + 95 and the row offset is 15 per row, matching drawStatRows. This only
		// lines up for selections 0 to 3.
		if ((tick & 3) < 2 && selectedLevel < 10) {
			int rowOffset = selection * 15;
			drawProgressBar(g, selection, statBarLength(selectedLevel - 5 + 1), 135,
					205 + rowOffset + 0);
		}

		setClip(g, 0, 0, 240, 297);
	}

	private static void drawHelpScreen(Graphics g) {
		drawList(g, 0, null);
		drawStatRows(g, 65, 172, false);
		drawCentered(g, portraitSprite, 0 + playerCharacter - 1, 32, 195);
		smallFont.setPalette(0);
		smallFont.drawString(g, summaryText, 120, 154, 3);
		smallFont.drawString(g, getText(206) + formatNumber(coins), 227, 232, 24);
		menuFont.setPalette(0);
		menuFont.drawString(g, getText(216), 5, 134, 20);
		g.setColor(13421772);
		g.drawLine(10, 249, 220, 249);
		String heading = getText(217);
		smallFont.setPalette(12);
		smallFont.drawString(g, heading, 16, 257, 20);
		smallFont.setPalette(0);
		smallFont.drawString(g, heading, 15, 256, 20);
		String names = "";

		for (int character = 0; character < PLAYABLE_COUNT; ++character) {
			if (!isExcluded(character) && !isCompleted(character)) {
				if (names != "") {
					names = names + ", ";
				}

				names = names + getText(35 + CHARACTER_ORDER[character]);
			}
		}

		smallFont.setPalette(0);
		smallFont.wrapText(names, 220);
		smallFont.drawWrapped(g, names, Sprite.wrappedLines, 120, 267, 0, -1, 17);
	}

	private static void drawEffectOverlay() {
		if (buttonSprite != null) {
			Graphics target = bufferGraphics;
			buttonSprite.setPalette(1);
			buttonSprite.drawFrame(target, 4, 0, 0, 0, 0, 0);
			buttonSprite.setPalette(0);
		}
	}

	private static void drawSplash(Graphics g) {
		g.drawImage(splashImage, 0, 0, 0);
		// splashFrame loops over 0 to 37. Its start value of 1500 makes the first call begin at 0.
		if (splashFrame > 37) {
			splashFrame = 0;
		}

		if (splashFrame < 12) {
			// Fades from 50 at frame 0 to 0 at frame 11, for example 50 - 250 / 11 = 28 at frame
			// 5. Scaled to 0..256, 50 becomes 128. The frame moves 20 pixels per frame, from x -30
			// to 190.
			int alpha = 50 - (50 * splashFrame) / 11;
			if (alpha < 0) {
				alpha = 0;
			}

			sprites[19].saveState();
			sprites[19].setAlpha(alpha * 256 / 100);
			sprites[19].drawFrame(g, 91, -30 + splashFrame * 20, 0, 0, 0,
					0);
			sprites[19].restoreState();
		}

		++splashFrame;
	}

	private static void drawSlotButton(Graphics g, int x, int y, int row,
			boolean selected) {
		int rowBit = 1 << 4 + row;
		y += 0;
		// Rows whose dirty bit is clear are not repainted.
		if ((dirtyMask & rowBit) != 0) {
			buttonSprite.setPalette(0);
			if (selected) {
				buttonSprite.drawFrame(g, 1, x, y, 0, 0, 0);
				menuFont.setPalette(1);
				// While confirming, the button alternates each tick and every row stays dirty.
				// Once confirmTicks passes 2, confirmDone is set and the counter restarts.
				if (confirming) {
					if (confirmTicks % 2 == 0) {
						buttonSprite.drawFrame(g, 1, x, y, 0, 0, 0);
						menuFont.setPalette(1);
					} else {
						buttonSprite.drawFrame(g, 0, x, y, 0, 0, 0);
						menuFont.setPalette(0);
					}

					dirtyMask = -1;
					selectPending = false;
					if (confirmTicks > 2) {
						confirmDone = true;
						confirmTicks = 0;
					}
				}
			} else {
				buttonSprite.drawFrame(g, 0, x, y, 0, 0, 0);
				menuFont.setPalette(0);
			}

			int textId = itemTextId(row);
			// Locked rows show text 79 instead of their own label.
			if (isLocked(row)) {
				textId = 79;
			}

			menuFont.drawString(g, getText(textId), x - 62, y + 12 + 0, 6);
		}
	}

	/**
	 * Removes the first entry with this text id and shifts later entries down. Does nothing if the
	 * id is not present. Only menuItems is shifted.
	 */
	private static void removeMenuItem(int textId) {
		int index;
		for (index = 0; index < itemCount && itemTextId(index) != textId; ++index) {
		}

		if (index < itemCount) {
			for (int next = index + 1; next < itemCount; ++next) {
				menuItems[next - 1] = menuItems[next];
			}

			--itemCount;
		}

	}

	/**
	 * keepState false stores the current menu state first. Screen ids choose the title, entries
	 * and soft keys. The list is opened unless the screen opts out.
	 */
	private static void enterScreen(int screen, boolean keepState) {
		int listY = 148;
		if (!keepState) {
			saveMenuState();
		}

		screenId = screen;
		boolean openMenu = true;
		boolean centered = false;
		int listTopY = -1;
		screenMessage = null;
		if (screen == 6) {
			if (!resumeDisabled && hasSavedGame()) {
				resumeLevel = savedLevel;
			}

			// A resumable level switches the start state to 3.
			if (resumeLevel >= 0) {
				startState = 3;
			}

			resetSession();
			loadProgress();
			screenTitle = getText(57);
			itemCount = 5;

			for (int item = 0; item < itemCount; ++item) {
				setMenuItem(item, 58 + item);
				itemLabels[item] = null;
			}

			listTopY = 148;
			inGame = true;
			setSoftKeys(184, 183);
		} else if (screen == 18) {
			screenTitle = getText(66);
			itemCount = 7;

			for (int item = 0; item < itemCount; ++item) {
				setMenuItem(item, 67 + item);
				itemLabels[item] = null;
			}

			// Option values are set before entries are removed. A hidden option's value is set to
			// -1.
			optionValues[0] = soundOn ? 77 : 78;
			optionValues[1] = vibrationOn ? 64 : 65;
			optionValues[2] = 74 + detailLevel;
			if (inGame) {
				if (!isAvailable(1)) {
					removeMenuItem(68);
					optionValues[1] = -1;
				}

				removeMenuItem(69);
				optionValues[2] = -1;
				removeMenuItem(71);
				removeMenuItem(73);
			}

			// Removing an id that is already gone does nothing, so 73 may be removed twice.
			if (restrictedMenu) {
				removeMenuItem(72);
				removeMenuItem(73);
			}

			setSoftKeys(184, 183);
		} else if (screen == 7) {
			if (dialogType == 4) {
				screenTitle = getText(219);
				screenMessage = getText(220);
			} else {
				screenTitle = getText(63);
			}

			itemCount = 2;
			setMenuItem(0, 64);
			setMenuItem(1, 65);
			centered = true;
			setSoftKeys(184, 183);
		} else if (screen == 57) {
			screenTitle = getText(214);
			screenMessage = getText(215);
			itemCount = 2;
			setMenuItem(0, 64);
			setMenuItem(1, 65);
			centered = true;
			listY = 65;
			setSoftKeys(184, 183);
		} else if (screen == 8) {
			screenTitle = getText(5);
			itemCount = 2;
			setMenuItem(0, 64);
			setMenuItem(1, 65);
			centered = true;
			rowSprite.drawFrame(bufferGraphics, 3, 120, 148, 0, 0, 0);
			setSoftKeys(184, -1);
		} else if (screen == 16) {
			rowSprite.drawFrame(bufferGraphics, 3, 120, 148,
					0, 0, 0);
			inGame = false;
			resetProgress();
			screenTitle = getText(8);
			itemCount = 7;

			for (int item = 0; item < itemCount; ++item) {
				addMenuEntry(item, 9 + item, isDemoMode(), isDemoMode());
				itemLabels[item] = null;
			}

			removeMenuItem(13);
			if (!continueAvailable) {
				removeMenuItem(9);
			}

			if (restrictedMenu) {
				removeMenuItem(72);
			}

			// This screen skips openList and starts one screen width (240) off to the left for its
			// slide-in.
			slideOffset = -240;
			openMenu = false;
			menuReady = false;
			selection = 0;
			setSoftKeys(184, -1);
			splashFrame = 0;
			drawEffectOverlay();
		} else if (screen == 13) {
			screenTitle = getText(95);
			setSoftKeys(185, -1);
		} else if (screen == 60) {
			screenTitle = getText(70);
			setSoftKeys(-1, 183);
		} else if (screen == 61) {
			screenTitle = getText(71);
			setSoftKeys(-1, 183);
		} else if (screen == 62) {
			screenTitle = getText(72);
			setSoftKeys(-1, 183);
		} else if (screen == 51 || screen == 54) {
			screenTitle = getText(197);
			itemCount = 5;

			for (int item = 0; item < itemCount; ++item) {
				addMenuEntry(item, 20 + item, false, false);
				itemLabels[item] = null;
			}

			centered = false;
			setSoftKeys(184, 183);
		} else if (screen == 52) {
			screenTitle = getText(199);
			itemCount = SLOT_COUNT;

			for (int item = 0; item < itemCount; ++item) {
				// The last slot is never disabled, even when isExcluded is true for it.
				addMenuEntry(item, 39 + item, isExcluded(item) && item != LAST_SLOT, false);
				itemLabels[item] = null;
				markMenuItem(item, isNewlyUnlocked(selectedCharacter));
			}

			centered = false;
			setSoftKeys(184, 183);
		} else if (screen == 53) {
			screenTitle = getText(204);
			itemCount = STAGE_TABLE[selectedCharacter].length;

			for (int item = 0; item < itemCount; ++item) {
				// Element 0 of each stage entry is the text id of the entry.
				addMenuEntry(item, STAGE_TABLE[selectedCharacter][item][0],
						isStageLocked(selectedCharacter, item), false);
				itemLabels[item] = null;
				markMenuItem(item, isStageNew(selectedCharacter, item));
			}

			listTopY = 152;
			centered = false;
			listY = 174;
			setSoftKeys(184, 183);
		} else if (screen == 55) {
			screenTitle = getText(205);
			itemCount = 2;

			for (int item = 0; item < itemCount; ++item) {
				addMenuEntry(item, 212 + item, false, false);
				itemLabels[item] = null;
			}

			centered = false;
			setSoftKeys(184, 183);
			// Outside a game, character and variant go back to 0 on this screen.
			if (!inGame) {
				selectedCharacter = 0;
				selectedVariant = 0;
			}

			returnPending = true;
		} else if (screen == 56) {
			screenTitle = getText(38);
			itemCount = 4;

			for (int item = 0; item < itemCount; ++item) {
				addMenuEntry(item, 207 + item, false, false);
				itemLabels[item] = null;
			}

			centered = false;
			listY = 105;
			setSoftKeys(184, 183);
		} else {
			setSoftKeys(184, 183);
		}

		if (openMenu) {
			// In a game the list position is always 148, overriding any value set per screen.
			if (inGame) {
				listY = 148;
			}

			openList(centered, listY, listTopY);
		}

		setTransition(11);
		// For these dialog types the second entry (text 65) starts selected. This runs after
		// openList, so initialSelection below records it.
		if (screen == 7) {
			switch (dialogType) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 5:
				selection = 1;
				break;
			default:
				break;
			}
		}

		resetScroll();
		previousSelection = -1;
		initialSelection = selection;
		dirtyMask = -1;
	}

	private static void selectMode(int type) {
		dialogType = type;
		enterScreen(7, false);
	}

	private static void activateItem() {
		switch (itemTextId(selection)) {
		case 67:
		case 68:
		case 69:
			changeOption(1);
			break;
		case 70:
			showInstructions();
			break;
		case 71:
			showAbout();
			break;
		case 72:
			showCredits();
			break;
		case 73:
			// Opens the confirm dialog with type 3, which starts on the second entry.
			selectMode(3);
			break;
		default:
			break;
		}

		playSound(12);
		// Marks only the activated row for redraw. The bit is 1 << (4 + selection).
		dirtyMask |= 1 << 4 + selection;
	}

}
