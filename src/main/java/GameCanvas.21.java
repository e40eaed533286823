import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable
{
	public static final int[] GROUP_ROWS = { 0, 1, 2 };
	public static final int GROUP_COUNT = GameCanvas.GROUP_TOTAL;
	public static final int GROUP_MENU_SIZE = GROUP_COUNT + 1;
	/**
	 * The last menu index is GROUP_COUNT, the one entry after the groups.
	 */
	public static final int GROUP_MENU_LAST = GROUP_MENU_SIZE - 1;
	public static final int GROUP_WRAP = GameCanvas.GROUP_TOTAL;
	/**
	 * Integer division, rounded down.
	 */
	public static final int GROUP_GAP = 95 / (GameCanvas.GROUP_TOTAL + 2);
	public static int timeLimit = 1500;
	public static int counter = 0;
	public static boolean introDone = false;
	public static Sprite panelSprite;
	public static Sprite iconSprite;
	public static Sprite markSprite;
	public static Sprite footerFont;
	public static Sprite titleFont;
	public static Sprite menuFont;
	public static Sprite labelFont;
	public static int stateValue;
	public static int nextState = -1;
	public static int pendingState = -1;
	public static long startTime;
	public static int frameTick;
	public static int keysPressed;
	private static int keyRepeat;
	public static short[] textOffsets;
	public static boolean soundEnabled;
	public static int bgOffset = 0;
	public static int optionLevel = 0;
	public static int selectedGroup;
	public static int selectedItem;
	public static byte[][] itemGrid = new byte[10][18];
	public static int[] groupScores = new int[10];
	public static byte[] groupFlags = new byte[10];
	public static int originX;
	public static int originY;
	/**
	 * 655360 is 10 × 65536.
	 */
	public static final int FIXED_TEN = fixedDiv(655360, 65536);
	public static int[][] frameSets = new int[2][];
	public static short[] shapeMasks = { 4369, 8720, 2, 4608, 32, 8738, 13089, 4115, 8976, 4145, 13107, 17458, 8484,
	        13345, 8514 };
	public static int[] columnPositions;
	public static int[] rowPositions;
	public static Sprite boardSprite;
	public static Sprite pieceSprite;
	public static Sprite cursorSprite;
	public static Sprite effectSprite;
	public static Sprite backgroundSprite;
	public static short[] levelData;
	public static short[] levelOffsets;
	public static short[] tileData;
	public static short[] tileOffsets;
	public static Sprite overlaySprite;
	public static int[] tempX;
	public static int[] tempY;
	public static int[] paletteColors;
	public static boolean paused;
	public static int[][] levelStars;
	public static long lastTime;
	public static long frameTime;
	public static boolean dirty;
	public static int layoutLeft;
	public static int layoutTop;
	public static int layoutRight;
	public static int layoutBottom;
	public static int layoutStepX;
	public static int layoutStepY;
	public static int layoutColumns;
	public static int layoutRows;
	public static int closeTimer;
	public static int optionTimer;
	public static int quitTimer;
	public static int storyTimer;
	public static int helpTimer;
	public static int skillTimer;
	public static DataStore primaryStore;
	public static DataStore secondaryStore;
	public static boolean musicPlaying;
	public static int buttonCounter;
	public static boolean vibrateDisabled;
	public static boolean vibrateEnabled;
	public static int gameMode;
	public static int menuState;
	public static int dirtyFlags;
	public static Sprite barSprite;
	public static boolean inGame;
	public static boolean needsReload;
	public static int menuHeight;
	public static int menuCenterY;
	public static int menuTop;
	public static int selection;
	public static int itemCount;
	public static int[] itemFlags;
	public static String[] itemValues;
	public static int highlightTimer;
	public static String menuTitle;
	public static boolean hasTitle;
	public static int titleHeight;
	public static String menuFooter;
	public static int[] optionValues;
	public static int[][] optionRanges;
	public static boolean selectPressed;
	public static boolean selectReady;
	public static int blinkCounter;
	public static int scrollTop;
	public static int lastSelection;
	public static int soundSelection;
	public static byte[] slots;
	public static int slotCount;
	public static int unlockCount;
	public static int chosenSlot;
	public static boolean silentClose;
	public static int revealHeight;
	public static boolean musicChanged;
	public static int[] groupMarks;
	public static boolean hasSave;
	public static byte statusIndex;
	public static String statusText;
	public static boolean selectionFlash;
	public static boolean levelChosen;
	public static int backButtonState;
	public static int leftButtonState;
	public static int rightButtonState;
	public static int centerButtonState;

	// bit 30 of an item's flags hides it from the cursor
	private static boolean isHidden(int index)
	{
		if ((itemFlags[index] & 0x40000000) != 0)
		{
			return true;
		}
		return false;
	}

	// bit 29 of an item's flags marks it as new
	private static boolean isNew(int index)
	{
		if ((itemFlags[index] & 0x20000000) != 0)
		{
			return true;
		}
		return false;
	}

	// the low 29 bits hold the item's text id
	private static int getItemId(int index)
	{
		return itemFlags[index] & 0x1fffffff;
	}

	private static int findItem(int itemId)
	{
		for (int i = 0; i < itemCount; i++)
		{
			if (!isHidden(i) && getItemId(i) == itemId)
			{
				return i;
			}
		}
		// Returns 0 both when the id is absent and when only hidden rows match, so a miss looks
		// the same as the first row.
		return 0;
	}

	private static void setMarked(int index, boolean on)
	{
		if (on)
		{
			itemFlags[index] = itemFlags[index] | 0x80000000;
		}
		else
		{
			itemFlags[index] = itemFlags[index] & 0x7fffffff;
		}
	}

	private static void setHidden(int index, boolean on)
	{
		if (on)
		{
			itemFlags[index] = itemFlags[index] | 0x40000000;
		}
		else
		{
			itemFlags[index] = itemFlags[index] & 0xbfffffff;
		}
	}

	private static void setNew(int index, boolean on)
	{
		if (on)
		{
			itemFlags[index] = itemFlags[index] | 0x20000000;
		}
		else
		{
			itemFlags[index] = itemFlags[index] & 0xdfffffff;
		}
	}

	private static void setMenuItem(int index, int itemId)
	{
		setMenuItem(index, itemId, false, false);
	}

	private static void setMenuItem(int index, int itemId, boolean marked, boolean hidden)
	{
		// Writing the id replaces every flag bit. Bits 31 and 30 are then set again, but bit 29
		// comes from the id, so ids must fit in the low 29 bits.
		itemFlags[index] = itemId;
		setMarked(index, marked);
		setHidden(index, hidden);
	}

	// steps the selected option's value, wrapping inside its range, and applies it
	private static void changeOption(int delta)
	{
		int[] values = optionValues;
		int[][] ranges = optionRanges;
		if (values[selection] == -1)
		{
			return;
		}
		// Marks the row for redraw as bit 4 + selection. Java masks int shift counts to 5 bits, so
		// rows past index 27 reuse the low bits (index 28 sets bit 0).
		dirtyFlags |= 1 << 4 + selection;
		// Values wrap inside the inclusive range: with [74, 76], 76 + 1 becomes 74 and 74 - 1
		// becomes 76. A value of -1 marks a row with nothing to change.
		values[selection] += delta;
		if (values[selection] > ranges[selection][1])
		{
			values[selection] = ranges[selection][0];
		}
		if (values[selection] < ranges[selection][0])
		{
			values[selection] = ranges[selection][1];
		}
		// Sound is on only when option 0 holds exactly 77; any other value stops it.
		soundEnabled = optionValues[0] == 77;
		if (!soundEnabled)
		{
			stopSound();
		}
		else if (menuState == 18)
		{
			playSound(12);
		}
		if (optionValues[1] >= 0)
		{
			vibrateEnabled = optionValues[1] == 64;
		}
		vibrateDisabled = !vibrateEnabled;
		// Level options start at 74, so 74 gives optionLevel 0 and 76 gives 2.
		if (optionValues[2] >= 74)
		{
			optionLevel = optionValues[2] - 74;
		}
	}

	private static void handleLevelSelectInput()
	{
		if ((keysPressed & 0x8000) != 0)
		{
			clearButtons();
			updateButton(20, 105, 58, 52, leftButtonState);
			updateButton(160, 105, 58, 52, rightButtonState);
			updateButton(78, 105, 82, 52, centerButtonState);
			updateButton(163, 275, 77, 22, backButtonState);
			// Back from the item row returns to the group row; back from the group row closes the
			// menu.
			if (selection == 1)
			{
				selection = 0;
				return;
			}
			closeMenu();
			return;
		}
		int step = 0;
		if ((keysPressed & 0x2040) != 0)
		{
			step = 1;
		}
		else if ((keysPressed & 0x1010) != 0)
		{
			step = -1;
		}
		if (step != 0)
		{
			if (selection == 1)
			{
				do
				{
					// Adding 18 before the modulo keeps the index non-negative: 0 - 1 + 18 gives
					// 17. The loop skips locked items, so the group needs at least one unlocked
					// item or it never ends.
					selectedItem = (selectedItem + step + 18) % 18;
				} while (isLocked(selectedGroup, selectedItem));
			}
			else
			{
				// Java's % keeps the sign of the dividend, so stepping back from 0 gives -1. The
				// check below turns that into the last group.
				selectedGroup = (selectedGroup + step) % GROUP_WRAP;
				if (step < 0 && selectedGroup < 0)
				{
					selectedGroup = GROUP_WRAP - 1;
				}
				if (step > 0 && selectedGroup >= GROUP_WRAP)
				{
					selectedGroup = 0;
				}
			}
		}
		if ((keysPressed & 0x14020) != 0)
		{
			levelChosen = true;
			if (selection == 1)
			{
				// Items are stored from 0 but started from 1.
				startLevel(selectedGroup, selectedItem + 1, 1, 0);
				return;
			}
			selection = 1;
		}
	}

	private static void handleMenuInput()
	{
		// Back does nothing in states 6 and 7.
		if ((keysPressed & 0x8000) != 0 && (menuState == 6 || menuState == 7))
		{
			return;
		}
		if ((keysPressed & 0x8000) != 0)
		{
			selectReady = false;
			switch (menuState)
			{
				case 6:
					openScreen(58);
					return;
				case 7:
				case 57:
					// silentClose is raised only for the duration of closeMenu.
					silentClose = true;
					closeMenu();
					silentClose = false;
					return;
				case 18:
					if (musicChanged)
					{
						musicPlaying = false;
					}
					silentClose = true;
					closeMenu();
					silentClose = false;
					return;
				case 51:
					if (needsReload)
					{
						storeProgress(false);
						statusText = getText(19 + statusIndex);
						needsReload = false;
					}
					closeMenu();
					return;
				case 52:
				case 53:
				case 54:
				case 55:
				case 56:
					closeMenu();
					break;
				default:
					break;
			}
			return;
		}
		if ((keysPressed & 0x404) == 0)
		{
			if ((keysPressed & 0x900) != 0)
			{
				// List 53 does not wrap: down stops at the last row and up stops at 0. Other lists
				// wrap around.
				if (53 != menuState || selection < itemCount - 1)
				{
					dirtyFlags |= 1 << 4 + selection;
					// Hidden rows are skipped. The list needs at least one visible row or this
					// loop never ends.
					do
					{
						selectNext();
					} while (isHidden(selection));
					// The old and new rows are both marked dirty, plus bit 0x1000, so both redraw.
					dirtyFlags |= 1 << 4 + selection | 0x1000;
					highlightTimer = 0;
				}
				else
				{
					selection = itemCount - 1;
				}
			}
		}
		else if (53 == menuState && selection <= 0)
		{
			selection = 0;
		}
		else
		{
			dirtyFlags |= 1 << 4 + selection;
			do
			{
				selectPrevious();
			} while (isHidden(selection));
			dirtyFlags |= 1 << 4 + selection | 0x1000;
			highlightTimer = 0;
		}
		// In these three states left and right also move the selection, the same as up and down.
		if (51 == menuState || 54 == menuState || 52 == menuState)
		{
			if ((keysPressed & 0x1010) == 0)
			{
				if ((keysPressed & 0x2040) != 0)
				{
					dirtyFlags |= 1 << 4 + selection;
					do
					{
						selectNext();
					} while (isHidden(selection));
					dirtyFlags |= 1 << 4 + selection | 0x1000;
					highlightTimer = 0;
				}
			}
			else
			{
				dirtyFlags |= 1 << 4 + selection;
				do
				{
					selectPrevious();
				} while (isHidden(selection));
				dirtyFlags |= 1 << 4 + selection | 0x1000;
				highlightTimer = 0;
			}
		}
		if (menuState == 18)
		{
			if ((keysPressed & 0x2040) != 0)
			{
				changeOption(1);
			}
			else if ((keysPressed & 0x1010) != 0)
			{
				changeOption(-1);
			}
		}
		if ((keysPressed & 0x10000) != 0)
		{
			return;
		}
		if ((keysPressed & 0x14020) != 0)
		{
			selectPressed = true;
			blinkCounter = 0;
		}
		// In states 51, 54 and 52, with pendingState 11, readiness is forced, so the choice acts
		// without waiting for the blink.
		if (pendingState == 11 && (menuState == 51 || menuState == 54 || menuState == 52))
		{
			selectReady = true;
		}
		if (isDisabled(selection))
		{
			selectPressed = false;
		}
		// A choice is carried out only when it is both pressed and ready. drawMenuItem sets
		// selectReady once the bar has blinked past blinkCounter 2, so a pressed item acts only
		// after frames have been drawn.
		if (selectPressed && selectReady)
		{
			selectPressed = false;
			selectReady = false;
			selectionFlash = true;
			frameTick = 0;
			keyRepeat = 0;
			if (!isDisabled(selection))
			{
				switch (menuState)
				{
					case 6:
						openScreen(getItemId(selection));
						break;
					case 7:
						if (selection == 0 && gameMode == 2)
						{
							playSound(12);
							resetGame();
						}
						selectStoryEntry();
						break;
					case 8:
						selectSkillEntry();
						break;
					case 16:
						selectHelpEntry();
						break;
					case 18:
						applyOption();
						break;
					case 51:
						chooseSaveSlot(selection + 1);
						changeMenu(52, true);
						dirtyFlags = -1;
						break;
					case 52:
						if (isDisabled(selection))
						{
							break;
						}
						// Rows below GROUP_COUNT are groups. The one extra row at GROUP_MENU_LAST
						// opens menu 56.
						if (selection < GROUP_COUNT)
						{
							selectedGroup = selection;
							changeMenu(53, false);
							dirtyFlags = -1;
							break;
						}
						if (selection == GROUP_MENU_LAST)
						{
							changeMenu(56, false);
						}
						break;
					case 53:
						markItem(selectedGroup, selection, false);
						if (isGroupSolved(selectedGroup))
						{
							setGroupState(selectedGroup, 2);
						}
						if (isItemSolved(selectedGroup, selection))
						{
							setItemState(selectedGroup, selection, 2);
						}
						storeProgress(true);
						break;
					case 54:
						// Slots are numbered from 1, so row 0 picks slot 1.
						chosenSlot = selection + 1;
						changeMenu(55, false);
						dirtyFlags = -1;
						break;
					case 56:
						confirmQuit();
						break;
					case 57:
						int nextMenu;
						if (selection == 0)
						{
							if (inGame)
							{
								silentClose = true;
								closeMenu();
								silentClose = false;
								startPhase(4);
								break;
							}
							nextMenu = 52;
						}
						else
						{
							if (!hasSave)
							{
								needsReload = true;
							}
							loadGame(false);
							nextMenu = 51;
						}
						changeMenu(nextMenu, true);
						break;
					default:
						break;
				}
			}
		}
		// Each call reveals 80 more pixels until all rows, 80 apiece, are shown.
		if (menuState == 16 && revealHeight < 80 * itemCount)
		{
			revealHeight += 80;
			dirtyFlags = -1;
		}
		if (timerPassed(15700))
		{
			dirtyFlags = -1;
		}
	}

	private static void checkSelectionSound()
	{
		if ((menuState == 16 || menuState == 6 || menuState == 53 || menuState == 18 || menuState == 57
		        || menuState == 7 || menuState == 56) && selection != soundSelection)
		{
			soundSelection = selection;
			playSound(17);
		}
	}

	private static boolean hasScrollingList()
	{
		if (menuState != 16 && menuState != 6 && menuState != 53 && menuState != 18)
		{
			return false;
		}
		return true;
	}

	// keeps the selected entry inside the visible window of the list
	private static void updateScroll()
	{
		if (!hasScrollingList())
		{
			return;
		}
		int visibleRows = Integer.MAX_VALUE;
		if (menuState == 16)
		{
			visibleRows = 4;
		}
		else if (menuState == 6 || menuState == 53)
		{
			visibleRows = 5;
		}
		if (selection != lastSelection)
		{
			// A negative lastSelection forces a recompute. Moving down, the window ends at the
			// selection: with 5 rows and selection 7, scrollTop becomes 3 and rows 3 to 7 show.
			if (lastSelection < 0 || selection >= scrollTop + visibleRows || selection < scrollTop)
			{
				if (selection > lastSelection)
				{
					scrollTop = selection - visibleRows + 1;
					if (scrollTop < 0)
					{
						scrollTop = 0;
					}
				}
				else
				{
					// Moving up, the window starts at the selection, clamped so it stays full at
					// the end of the list.
					scrollTop = selection;
					if (scrollTop > itemCount - visibleRows)
					{
						scrollTop = itemCount - visibleRows;
					}
				}
			}
			lastSelection = selection;
		}
	}

	private static void selectNext()
	{
		selection++;
		if (selection >= itemCount)
		{
			selection = 0;
		}
		setSelection(selection);
	}

	private static void selectPrevious()
	{
		selection--;
		if (selection < 0)
		{
			selection = itemCount - 1;
		}
		setSelection(selection);
	}

	private static void setSelection(int newSelection)
	{
		selection = newSelection;
	}

	private static void openList(boolean withTitle, int state, int height)
	{
		hasTitle = withTitle;
		// Marks bits 0 to 23 dirty, covering every row bit up to index 19.
		dirtyFlags |= 0xffffff;
		setSelection(0);
		// Each row is 28 pixels, matching the step in drawMenuList, plus 16 of padding: 5 rows
		// give 156. Any height other than -1 overrides the computed one.
		int listHeight = itemCount * 28 + 16;
		if (withTitle)
		{
			menuFont.wrapText(menuTitle, 224);
			titleHeight = Sprite.wrapInfo[0] * (menuFont.getLineHeight() + menuFont.lineSpacing) + 7;
			listHeight += titleHeight;
		}
		if (menuFooter != null)
		{
			footerFont.wrapText(menuFooter, 224);
			listHeight += Sprite.wrapInfo[0] * (footerFont.getLineHeight() + footerFont.lineSpacing) + 5;
		}
		if (height != -1)
		{
			listHeight = height;
		}
		openMenu(state, listHeight, 230);
		highlightTimer = 0;
	}

	private static void drawMenuItem(Graphics graphics, int y, int index, boolean selected, int valueTextId,
	        boolean centered, boolean numbered)
	{
		if (selected)
		{
			barSprite.drawFrame(graphics, 1, 120, y + 0 - 4, 0, 0, 0);
			if (selectPressed && !selectReady)
			{
				// blink the bar before the choice is accepted
				int frame;
				// Alternates between the selected frame 1 and the plain frame 7 to blink the bar.
				if (blinkCounter % 2 == 0)
				{
					frame = 1;
				}
				else
				{
					frame = 7;
				}
				barSprite.drawFrame(graphics, frame, 120, y + 0 - 4, 0, 0, 0);
				selectionFlash = false;
				if (blinkCounter > 2)
				{
					selectReady = true;
					blinkCounter = 0;
				}
			}
		}
		else
		{
			barSprite.drawFrame(graphics, 7, 120, y + 0 - 4, 0, 0, 0);
		}
		String label = getText(getItemId(index));
		if (isDisabled(index))
		{
			menuFont.setPalette(selected ? 1 : 2);
		}
		else
		{
			menuFont.setPalette(selected ? 1 : 0);
		}
		if (numbered)
		{
			label = new StringBuffer().append(index + 1).append(". ").append(label).toString();
		}
		if (centered)
		{
			menuFont.drawString(graphics, label, 120, y + 0 + 4, 17);
		}
		else
		{
			menuFont.drawString(graphics, label, 15, y + 0 + 4, 20);
			if (itemValues[index] != null)
			{
				menuFont.drawString(graphics, getText(79), 225, y + 0 + 4, 24);
			}
		}
		// Badges show on 5 of every 10 frames. The new badge takes precedence over the disabled
		// icon, which takes precedence over the completion marks.
		if (getFrameCount() % 10 < 5)
		{
			if (isNew(index))
			{
				labelFont.setPalette(6);
				labelFont.drawString(graphics, getText(103), 229, y + 0 + 8, 10);
			}
			else if (isDisabled(index))
			{
				iconSprite.drawFrame(graphics, 10, 216, y + 0 - 2, 0, 0, 0);
			}
			else if (menuState == 53)
			{
				if (isPerfect(selectedGroup, index))
				{
					markSprite.drawFrame(graphics, 1, 207, y + 0 + 1, 0, 0, 0);
				}
				else if (isCompleted(selectedGroup, index))
				{
					markSprite.drawFrame(graphics, 0, 207, y + 0 + 1, 0, 0, 0);
				}
			}
		}
		if (valueTextId != -1)
		{
			menuFont.setPalette(selected ? 1 : 0);
			String valueText = getText(valueTextId);
			int[][] ranges = optionRanges;
			// Arrows appear only on the selected row, and only when its range holds more than one
			// value.
			if (selected && ranges[index][1] != ranges[index][0])
			{
				valueText = new StringBuffer().append("< ").append(valueText).append(" >").toString();
			}
			menuFont.drawString(graphics, valueText, 180, y + 0 + 4, 17);
		}
	}

	private static void drawMenuList(Graphics graphics, int pass, int[] valueTextIds)
	{
		clipArea(graphics, 0, menuCenterY - menuHeight / 2 + 0, 240, menuHeight);
		int y = menuTop + 8 + 5;
		if (hasTitle)
		{
			menuFont.setPalette(0);
			menuFont.wrapText(menuTitle, 224);
			menuFont.drawWrapped(graphics, menuTitle, Sprite.wrapInfo, 120, y + 1 + 0, 0, -1, 17);
			y += titleHeight;
		}
		y++;
		for (int i = 0; i < itemCount; i++)
		{
			int itemBit = 1 << 4 + i;
			// Passes other than 0 draw nothing but still clear each row's dirty bit.
			if (pass == 0)
			{
				if (valueTextIds == null)
				{
					drawMenuItem(graphics, y, i, i == selection, -1, true, false);
				}
				else
				{
					drawMenuItem(graphics, y, i, i == selection, valueTextIds[i], false, false);
				}
			}
			dirtyFlags &= ~itemBit;
			y += 28;
		}
		if (menuFooter != null)
		{
			y++;
			footerFont.setPalette(2);
			footerFont.wrapText(menuFooter, 224);
			footerFont.drawWrapped(graphics, menuFooter, Sprite.wrapInfo, 120, y + 1, 0, -1, 17);
		}
		// Restores the clip to the full 240 by 297 area.
		clipArea(graphics, 0, 0, 240, 297);
		if (highlightTimer > 0)
		{
			highlightTimer--;
			// Keeps the selected row dirty while the highlight timer counts down.
			dirtyFlags |= 1 << 4 + selection;
		}
	}

	private static String formatWithPrefix(int value)
	{
		return new StringBuffer().append(getText(298)).append(formatNumber(value)).toString();
	}

	private static String formatWithUnit(int value)
	{
		return new StringBuffer().append(formatNumber(value)).append(" ").append(getText(1)).toString();
	}

	private static String formatSigned(int value)
	{
		// Only positive values get "+"; zero has no sign and negatives keep their own.
		return new StringBuffer().append(value > 0 ? "+" : "").append(value).toString();
	}

	// writes the number with a comma between each group of three digits
	private static String formatNumber(int value)
	{
		String separator = ",";
		String result = "";
		int rest = value;
		if (value <= 0)
		{
			rest = -rest;
		}
		int digits = 0;
		// The do-while writes at least one digit, so 0 gives "0". 1234567 gives "1,234,567" and
		// -1234 gives "-1,234".
		do
		{
			if (digits == 3)
			{
				result = new StringBuffer().append(separator).append(result).toString();
				digits = 0;
			}
			result = new StringBuffer().append("").append(rest % 10).append(result).toString();
			digits++;
		} while ((rest /= 10) > 0);
		if (value < 0)
		{
			result = new StringBuffer().append("-").append(result).toString();
		}
		return result;
	}

	private static void clearProgress()
	{
		for (int i = 0; i < itemGrid.length; i++)
		{
			for (int j = 0; j < itemGrid[0].length; j++)
			{
				itemGrid[i][j] = 0;
			}
		}
		for (int i = 0; i < groupScores.length; i++)
		{
			groupScores[i] = 0;
		}
		for (int i = 0; i < groupFlags.length; i++)
		{
			groupFlags[i] = 0;
		}
		// The bound is taken from groupFlags, so groupMarks must be at least that long. Marks
		// reset to -1, not 0.
		for (int i = 0; i < groupFlags.length; i++)
		{
			groupMarks[i] = -1;
		}
	}

	private static int currentCellIndex()
	{
		return cellIndex(selectedGroup, selectedItem);
	}

	private static int cellIndex(int group, int item)
	{
		// Each group row spans 18 cells: group row 2, item 5 gives 41. The group must index
		// GROUP_ROWS.
		return GROUP_ROWS[group] * 18 + item;
	}

	// the low 7 bits of a slot hold its value
	private static int slotValue(int index)
	{
		return slots[index] & 0x7f;
	}

	private static boolean isSlotOpen(int index)
	{
		if ((slots[index] & 0x80) == 0)
		{
			return true;
		}
		return false;
	}

	private static boolean containsSlotValue(int value)
	{
		for (int i = 0; i < slots.length; i++)
		{
			// The open or closed bit is ignored, and cleared slots hold 0, so a search for 0
			// matches after clearSlots.
			if (slotValue(i) == value)
			{
				return true;
			}
		}
		return false;
	}

	private static void setSlot(int index, int value, boolean open)
	{
		// The value keeps only 7 bits (130 is stored as 2). Bit 7 set means the slot is closed.
		slots[index] = (byte) (value & 0x7f);
		slots[index] |= open ? 0 : 128;
	}

	private static void clearSlots()
	{
		for (int i = 0; i < slots.length; i++)
		{
			slots[i] = 0;
		}
		slotCount = 0;
	}

	private static int findClosedSlot()
	{
		for (int i = 0; i < slots.length; i++)
		{
			if (!isSlotOpen(i))
			{
				return i;
			}
		}
		// Returns -1 when every slot is open.
		return -1;
	}

	private static int getUnlockCount()
	{
		return unlockCount;
	}
}
