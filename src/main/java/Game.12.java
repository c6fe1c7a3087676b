/*
 * Holds the card game's shared static state and drives the card-customisation grid, modal dialogs,
 * level-info box, tutorial steps and unlock rules. Each category's entries sit in cardCacheTable,
 * and their state sits in byteGrid: 1 marks the active entry, 2 a demoted one, and 3 one whose
 * cost is drawn. collectVisibleStages filters entries into indexBuffer, drawStageGrid paints one
 * page of them, and setActiveSlot moves the active mark. showDialog or showMenuText opens a
 * dialog, paintMenu draws it, and handleInput moves the selection. On confirm, handleInput calls
 * closeMenu and then runDialogAction, which branches on the bannerY mode stored when the dialog
 * opened.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Viewport implements HudLayout, ScreenLayout {
	public static int screenType;

	public static int[] cardStack;

	public static boolean paused = false;

	public static int animationTick;

	public static int pendingAction;

	public static int lastChoice;
	public static int frame;
	public static int menuSelection = -1;

	public static int lastAction = -1;

	public static int selectedRow;

	public static int cursorY = -1;

	public static int[] labelPos;

	public static Image backgroundImage;
	public static boolean assetsLoaded;

	public static int[] bounds;

	public static int depthValue;

	public static boolean redrawNeeded;

	public static int queuedActionId;

	public static short[] levelData;
	public static int cursorX2;
	public static final int[][] cardLayoutTable;
	public static Placement activeItem;

	public static Player[] players;

	public static int currentPlayer;
	public static boolean hardMode;

	public static boolean bonusReady;

	public static int chosenOption;

	public static boolean actionLocked;
	public static boolean isGameRunning;
	public static Player currentItem;

	static int[] cardXPositions;

	static int[] handSizes;

	public static boolean dealRotate;

	public static int drawsLeft;
	static int threshold;
	static int bufIndex;
	static int bufSize;
	public static int buttonDown;
	static int lastResult;
	public static int[] colorBuffer;
	public static int markerY;
	public static int markerZ;
	public static boolean dragEnabled;
	public static int dealIndex;
	public static int edgeX;
	public static int edgeY;
	public static int sizeX;
	public static int pageStart;
	public static final int buttonAreaTop;
	public static int cardSpacing;
	public static boolean advanceOnPress;
	public static int dealerFlagIndex;
	public static int discardFlagIndex;
	public static int drawFlagIndex;
	public static int layoutRow3;
	public static int layoutRow4;
	public static int cursorY3;
	public static int bestScore2;
	public static int iconStart;
	static byte bannerIndex;

	static boolean bonusUnlocked;

	public static int shopCategory;
	public static int firstVisible;
	public static int selectedSlot;
	public static int slotCount;
	public static int slotsPerPage;
	public static int slotFocus;
	/**
	 * Per-stage end counts written by collectVisibleStages; drawStageGrid compares slot positions
	 * against entries 3 to 6 to pick the category in shop category 3.
	 */
	public static byte[] byteArray;

	/**
	 * Indexed [category][entry][field]: field 0 is a sprite offset (negative draws nothing), 1 a
	 * frame, 2 an owner code matched against ownerType (2 matches any owner), and 3 the number
	 * drawn as a cost.
	 */
	static int[][][] cardCacheTable;

	/**
	 * Per category and entry state read by drawStageGrid: 1 draws frame 4, 2 draws frame 5, and 3
	 * draws sprite 90 plus the field-3 number.
	 */
	static byte[][] byteGrid;

	/**
	 * Indexed [slot][category] as {sprite offset, frame}; drawSlots reads categories 0 to 6 of one
	 * slot, and loadSpriteRange scans slots 0 to 3.
	 */
	static int[][][] cardPixelCache;

	static int ownerType;

	/**
	 * Position in this buffer is the on-screen slot index; the value is the entry index inside its
	 * own stage of cardCacheTable.
	 */
	static int[] indexBuffer;

	/**
	 * Offset pairs from loadTransformedPoints: [0,1] for category 0, [2,3] for 1, [4,5] for 2,
	 * [6,7] for 3, [8,9] for 5 and [10,11] for 6.
	 */
	public static int[] highlightRows;
	public static boolean exitRequested2;
	public static String bannerText;
	public static int bannerX;
	public static int bannerY;
	public static String footerText;
	public static int dialogArg;

	public static int footerY;
	public static int footerWidth;
	public static int footerHeight2;
	public static int footerGap;
	/**
	 * Dialog anchor points: pair 0 is the footer text, pair 2 the body, pairs 4 and 6 the two
	 * buttons, and pair 8 the single button.
	 */
	public static int[] animationFrames;
	public static boolean isFooterShown;

	public static boolean isHeaderShown;
	public static boolean hasMessage;
	public static String captionText;

	public static int captionX;

	public static int captionY;

	public static Sprite captionMenu;

	public static int infoTextId;

	public static boolean tutorialActive;
	public static boolean isCancelPressed;
	public static int[] cardLayoutTable2;
	public static int[][] capGrid;
	public static int capX;
	public static int capWidth;
	public static int capPhase;
	public static int bonusLevel;
	public static int bonusCount2;
	public static int capTotal;
	static int[][] cardTable;
	static int[][][] colorTable;
	static int[][] bestScores;
	static int[] costTable;
	static int[] priceTable;
	public static int lastEvent;
	public static SpriteSheet[] sprites;

	public static String animName;

	/**
	 * Layers run in the order base (category 4), 2, 5, 3, 1, 6, 0, so later layers overlap earlier
	 * ones. Categories 0 to 3 are skipped when their sprite offset is negative, while 5 and 6 are
	 * always drawn. Transform 1 takes offsets from layout frame 3 instead of 1, so offsets follow
	 * the mirrored frame.
	 */
	public static void drawSlots(Graphics g, int slotId, int dstX, int dstY, int transform) {
		int[][] cardDef = cardPixelCache[slotId];
		int cardX = dstX;
		int cardY = dstY;
		if (transform == 1) {
			highlightRows = loadTransformedPoints(49, 3, 0, 0);
		} else {
			highlightRows = loadTransformedPoints(49, 1, 0, 0);
		}
		sprites[49].setFrame(cardDef[4][1]);
		sprites[49].draw(g, 1, cardX, cardY, transform);
		if (cardDef[2][0] >= 0) {
			sprites[50 + cardDef[2][0]].setFrame(cardDef[2][1]);
			sprites[50 + cardDef[2][0]].draw(g, 0, cardX + highlightRows[4], cardY + highlightRows[5], transform);
		}
		sprites[54 + cardDef[5][0]].draw(g, 0, cardX + highlightRows[8], cardY + highlightRows[9], transform);
		if (cardDef[3][0] >= 0) {
			sprites[62 + cardDef[3][0]].setFrame(cardDef[3][1]);
			sprites[62 + cardDef[3][0]].draw(g, 0, cardX + highlightRows[6], cardY + highlightRows[7], transform);
		}
		if (cardDef[1][0] >= 0) {
			sprites[58 + cardDef[1][0]].setFrame(cardDef[1][1]);
			sprites[58 + cardDef[1][0]].draw(g, 0, cardX + highlightRows[2], cardY + highlightRows[3], transform);
		}
		sprites[72 + cardDef[6][0]].draw(g, 0, cardX + highlightRows[10], cardY + highlightRows[11], transform);
		if (cardDef[0][0] >= 0) {
			sprites[70 + cardDef[0][0]].setFrame(cardDef[0][1]);
			sprites[70 + cardDef[0][0]].draw(g, 0, cardX + highlightRows[0], cardY + highlightRows[1], transform);
		}
	}

	/**
	 * Only the first state-1 entry whose owner code matches ownerType or 2 is demoted to 2. The
	 * chosen slot is then set to 1, so re-selecting the active slot leaves it at 1.
	 */
	private static void setActiveSlot(int row, int slot) {
		int r = row;
		for (int i = 0; i < byteGrid[r].length; i++) {
			if (byteGrid[r][i] == 1 && (cardCacheTable[r][i][2] == ownerType || cardCacheTable[r][i][2] == 2)) {
				byteGrid[r][i] = 2;
				break;
			}
		}
		byteGrid[r][slot] = 1;
	}

	/**
	 * Draws the page from firstVisible for slotsPerPage slots, mapping each position through
	 * indexBuffer. Behind every category except 4 and 7, it draws the card base using the frame of
	 * the active category-4 entry.
	 */
	private static void drawStageGrid() {
		int bgX = 192;
		int bgY = 150;
		int hoverX = 195;
		int hoverY = 148;
		sprites[2].setFrame(0);
		int curSheet = 70;
		int curMod = 0;
		int pickLine = 0;
		int rewardLine = 0;
		loadTransformedPoints(49, 1, 0, 0);
		int levelY = MenuLayout.pageDotsX;
		int dotsY = MenuLayout.pageDotsY;
		for (int i = firstVisible; i < firstVisible + slotsPerPage; i++) {
			sprites[47].draw(canvas, 1, hoverX, hoverY, 0);
			switch (shopCategory) {
				case 0:
					curSheet = 70;
					curMod = 0;
					pickLine = labelPos[0];
					rewardLine = labelPos[1];
					break;
				case 1:
					curSheet = 58;
					curMod = 1;
					pickLine = labelPos[2];
					rewardLine = labelPos[3];
					break;
				case 2:
					curSheet = 50;
					curMod = 2;
					loadTransformedPoints(49, 2, 0, 0);
					pickLine = labelPos[0];
					rewardLine = labelPos[1];
					break;
				case 3:
					// The byteArray thresholds are cumulative. If stage 3 has 2 matches and stage
					// 4 has 3, positions 0 to 1 use category 3 and positions 2 to 4 use category
					// 4.
					if (i < byteArray[3]) {
						curSheet = 62;
						curMod = 3;
						pickLine = labelPos[6];
						rewardLine = labelPos[7];
					} else if (i < byteArray[4]) {
						curSheet = 49;
						curMod = 4;
						pickLine = 0;
						rewardLine = 0;
					} else if (i < byteArray[5]) {
						curSheet = 54;
						curMod = 5;
						pickLine = labelPos[8];
						rewardLine = labelPos[9];
					} else if (i < byteArray[6]) {
						curSheet = 72;
						curMod = 6;
						pickLine = labelPos[10];
						rewardLine = labelPos[11];
					}
					break;
				case 4:
					curSheet = 48;
					curMod = 7;
					pickLine = 0;
					rewardLine = 0;
					break;
				default:
					break;
			}
			// Category 4 entries are themselves bases and category 7 has none, so neither gets the
			// background card.
			if (curMod <= 6 && curMod != 4) {
				for (int j = 0; j < byteGrid[4].length; j++) {
					if (byteGrid[4][j] == 1 && (cardCacheTable[4][j][2] == ownerType || cardCacheTable[4][j][2] == 2)) {
						sprites[49].setFrame(cardCacheTable[4][j][1]);
						break;
					}
				}
				if (curMod == 2) {
					sprites[49].draw(canvas, 2, bgX, bgY, 0);
				} else {
					sprites[49].draw(canvas, 1, bgX, bgY, 0);
				}
			}
			int desc = cardCacheTable[curMod][indexBuffer[i]][1];
			int setMod;
			if ((setMod = cardCacheTable[curMod][indexBuffer[i]][0]) >= 0) {
				sprites[curSheet + setMod].setFrame(desc);
				sprites[curSheet + setMod].draw(canvas, 0, bgX + pickLine, bgY + rewardLine, 0);
			}
			if (byteGrid[curMod][indexBuffer[i]] == 3) {
				sprites[8].draw(canvas, 23, bgX, bgY + 26, 0);
			} else {
				sprites[8].draw(canvas, 24, bgX, bgY + 26, 0);
			}
			if (byteGrid[curMod][indexBuffer[i]] == 1) {
				sprites[47].draw(canvas, 4, bgX, bgY + 26, 0);
			} else if (byteGrid[curMod][indexBuffer[i]] == 2) {
				sprites[47].draw(canvas, 5, bgX, bgY + 26, 0);
			} else if (byteGrid[curMod][indexBuffer[i]] == 3) {
				sprites[90].draw(canvas, 0, bgX - 15, bgY + 26, 0);
				String txt;
				txt = "" + cardCacheTable[curMod][indexBuffer[i]][3];
				sprites[2].drawText(canvas, txt, bgX + 5, bgY + 26, 6);
			}
			if (selectedSlot == i && slotFocus == 1) {
				sprites[47].draw(canvas, 6, hoverX, hoverY, 0);
			}
			// Slots fill column by column, two rows per column.
			if ((firstVisible + slotsPerPage - i) % 2 == 0) {
				bgY += 107;
				hoverY += 107;
			} else {
				bgX += 104;
				bgY -= 107;
				hoverX += 104;
				hoverY -= 107;
			}
		}
		// Rounds up: 13 slots at 6 per page gives 2, and 13 > 12 bumps it to 3.
		int page = slotCount / slotsPerPage;
		if (slotCount > page * slotsPerPage) {
			page++;
		}
		if (page > 1) {
			if (selectedSlot - 5 > 0 && page > 2 || page == 2 && firstVisible > 0) {
				sprites[13].draw(canvas, 2, 160, MenuLayout.arrowY, 0);
			}
			if (selectedSlot < slotCount - 6 && page > 2 || page == 2 && firstVisible == 0) {
				sprites[13].draw(canvas, 3, 428, MenuLayout.arrowY, 0);
			}
		}
		int numPages = slotCount / slotsPerPage;
		if (slotCount > numPages * slotsPerPage) {
			numPages++;
		}
		// Centres the dot row on pageDotsX by starting half the page count of dot widths to the
		// left, then spacing dots 20 pixels apart.
		int dotX = levelY - (numPages >> 1) * sprites[90].frameWidth(14);
		for (int i = 0; i < numPages && numPages > 1; i++) {
			// The last dot is lit once firstVisible passes the start of the second-to-last page,
			// which covers a final page scrolled to a partial offset.
			if (i == firstVisible / 6 && firstVisible <= slotsPerPage * (numPages - 2) || i == numPages - 1 && firstVisible > slotsPerPage * (numPages - 2)) {
				sprites[90].draw(canvas, 14, dotX, dotsY, 0);
			} else {
				sprites[90].draw(canvas, 15, dotX, dotsY, 0);
			}
			dotX += 20;
		}
	}

	private static void loadSpriteSets() {
		for (int i = 48; i < 49; i++) {
			if (sprites[48] != null) {
				sprites[48] = null;
			}
		}
		// Each sheet range lines up with a category and with the sprite bases drawSlots adds to
		// offsets, for example 50 to 53 for category 2.
		loadSpriteRange(49, 49, 4);
		loadSpriteRange(50, 53, 2);
		loadSpriteRange(54, 57, 5);
		loadSpriteRange(58, 61, 1);
		loadSpriteRange(62, 69, 3);
		loadSpriteRange(70, 71, 0);
		loadSpriteRange(72, 75, 6);
	}

	/**
	 * Keeps only sheets whose offset is used by one of the four slots and sets that slot's
	 * animation frame. For range 50 to 53 with offsets 0 and 2 in use, sheets 50 and 52 finish
	 * loading and 51 and 53 are set to null.
	 */
	private static void loadSpriteRange(int from, int to, int category) {
		for (int i = from; i <= to; i++) {
			boolean found = false;
			for (int j = 0; j < 4; j++) {
				if (cardPixelCache[j][category][0] + from == i) {
					found = true;
					sprites[i].setAnimation(cardPixelCache[j][category][1], 0, -1, -1);
				}
			}
			if (found == true) {
				sprites[i].finishLoading();
			} else {
				sprites[i] = null;
			}
		}
	}

	private static void clearVisibleIndices() {
		for (int i = 0; i < indexBuffer.length; i++) {
			indexBuffer[i] = 0;
		}
	}

	// Stores the running count of matching entries as the end index of each stage.
	private static int collectVisibleStages(int type, int left, int right) {
		int count = 0;
		for (int stage = left; stage <= right; stage++) {
			for (int i = 0; i < cardCacheTable[stage].length; i++) {
				if (type == cardCacheTable[stage][i][2] || cardCacheTable[stage][i][2] == 2) {
					indexBuffer[count] = i;
					count++;
				}
			}
			byteArray[stage] = (byte) count;
		}
		return count;
	}

	/**
	 * Same setup as showDialog, but the body is the literal msg and dialogArg becomes -1. Body
	 * text is wrapped to frame 25's width minus 10.
	 */
	private static void showMenuText(int labelId, String msg, int layoutType, int mode) {
		exitRequested2 = true;
		if (labelId >= 0) {
			footerText = getText(labelId);
		}
		dialogArg = -1;
		bannerX = layoutType;
		bannerY = mode;
		bannerText = msg;
		if (screenType == 15) {
			hasMessage = true;
			captionText = bannerText;
			captionX = bannerX;
			captionY = bannerY;
		}
		int w;
		w = sprites[11].frameWidth(25);
		int maxWidth = w - 10;
		animName = sprites[2].wrapText(bannerText, maxWidth);
		sprites[2].setText(animName);
		animationFrames = loadTransformedPoints(11, 25, ScreenLayout.dialogX, ScreenLayout.dialogY);
		// Saves the caller's selectedRow before the dialog resets it, and saves the soft keys into
		// footerHeight2 and footerGap for closeMenu to restore.
		footerWidth = selectedRow;
		if (layoutType == 2) {
			selectedRow = 1;
		}
		if (dialogArg == 238) {
			selectedRow = 0;
		}
		if (dialogArg == 22) {
			selectedRow = 0;
		}
		footerY = -1;
		footerHeight2 = menuSelection;
		footerGap = lastAction;
		Viewport.flush();
		setSoftKeys(-1, 13);
		setRedraw(true);
		selectedRow = -1;
		isHeaderShown = true;
	}

	/**
	 * Opens a modal with text id dialogId. layoutType selects one OK button (1) or two buttons
	 * (2), and mode is the bannerY case runDialogAction later runs. runDialogAction itself calls
	 * this to chain dialogs, as in cases 12, 17 and 22.
	 */
	private static void showDialog(int labelId, int dialogId, int layoutType, int mode) {
		exitRequested2 = true;
		if (labelId >= 0) {
			footerText = getText(labelId);
		}
		dialogArg = dialogId;
		bannerX = layoutType;
		bannerY = mode;
		bannerText = getText(dialogId);
		if (screenType == 15) {
			hasMessage = true;
			captionText = bannerText;
			captionX = bannerX;
			captionY = bannerY;
		}
		int w;
		w = sprites[11].frameWidth(25);
		int maxWidth = w - 10;
		animName = sprites[2].wrapText(bannerText, maxWidth);
		sprites[2].setText(animName);
		animationFrames = loadTransformedPoints(11, 25, ScreenLayout.dialogX, ScreenLayout.dialogY);
		footerWidth = selectedRow;
		resetCursor();
		footerY = -1;
		footerHeight2 = menuSelection;
		footerGap = lastAction;
		Viewport.flush();
		setSoftKeys(-1, 13);
		setRedraw(true);
		selectedRow = -1;
		isHeaderShown = true;
	}

	private static void resetCursor() {
		selectedRow = -1;
	}

	/**
	 * Works in two calls. A confirm key (5, 11 or 18) only sets isFooterShown and redraws, and the
	 * next call closes the dialog and runs its action, so the pressed state is painted first.
	 */
	private static void handleInput() throws Exception {
		int key = idleAction();
		key |= handleSliderDrag();
		if (isFooterShown) {
			if (bannerX == 1) {
				closeMenu();
				runDialogAction();
				setRedraw(true);
				clearPendingInput();
			} else if (bannerX == 2) {
				// footerY must be captured before closeMenu, because closeMenu resets selectedRow
				// to -1. In one-button dialogs footerY stays -1 from opening, so modes that check
				// footerY == 0 do nothing there.
				footerY = selectedRow;
				closeMenu();
				runDialogAction();
				selectedRow = footerWidth;
				footerWidth = 0;
				clearPendingInput();
			}
			isFooterShown = false;
		} else {
			if (bannerX == 1) {
				if (key == 5 || key == 11 || key == 18) {
					playSound(0, 4, false);
					setRedraw(true);
					isFooterShown = true;
				}
			} else if (bannerX == 2) {
				// Two-button selection wraps: moving up from 0 goes to 1, and moving down from 1
				// goes to 0.
				if (key == 1 || key == 8) {
					selectedRow--;
					if (selectedRow < 0) {
						selectedRow = 1;
					}
					setRedraw(true);
				} else if (key == 2 || key == 14) {
					selectedRow++;
					if (selectedRow > 1) {
						selectedRow = 0;
					}
					setRedraw(true);
				} else if (key == 5 || key == 11 || key == 18) {
					playSound(0, 4, false);
					try {
						// Blocks the calling thread for 300 ms after the confirm sound.
						Thread.sleep(300L);
					} catch (InterruptedException e) {
					}
					setRedraw(true);
					isFooterShown = true;
					if (screenType == 3) {
						if (key == 18) {
							return;
						}
					}
				}
			}
		}

	}

	/**
	 * Branches on the bannerY stored when the dialog opened. In two-button dialogs footerY 0 means
	 * the first button, whose label is text 19.
	 */
	private static void runDialogAction() throws Exception {
		switch (bannerY) {
			case 3:
				if (footerY == 0) {
					Viewport.log("Show tutorial-------------------------------");
					startTutorial();
				} else {
					refreshHint();
					if (getState(discardFlagIndex) == 1) {
						showScreen(37);
					}
				}
				return;
			case 4:
				if (footerY == 0) {
					depthValue = 1;
				} else {
					depthValue = 0;
				}
				GloftUNO3.frame.setScreen(6, 21);
				return;
			case 5:
				showScreen(30);
				return;
			case 6:
				if (footerY == 0) {
					handleMenuAction(0, bannerIndex, true);
					Viewport.applyChanges();
				}
				return;
			case 7:
				if (footerY == 0) {
					// An unset queued id (-1) falls back to screen 15, which also starts a match.
					if (queuedActionId == -1) {
						queuedActionId = 15;
					}
					if (queuedActionId == 16 && bonusUnlocked) {
						dragEnabled = true;
					}
					showScreen(queuedActionId);
					if (queuedActionId == 15) {
						startMatch();
						setPlayFlags(true, false, true);
						if (tutorialActive) {
							capX = 0;
						}
					}
					if (queuedActionId == 34) {
						openStage();
					} else if (queuedActionId == 17) {
						showResult();
					} else if (queuedActionId == 16) {
						showFooter();
					} else {
						setLoadingState(false);
					}
				}
				return;
			case 8:
				if (footerY == 0) {
					applyCardSlot(6, 2);
					handleMenuAction(0, bannerIndex, true);
					if (tutorialActive) {
						clearSelection2();
					}
				}
				return;
			case 9:
				if (footerY == 0) {
					clearSelection();
					currentItem = null;
				}
				return;
			case 10:
				if (footerY == 0) {
					if (getWinState() == 1) {
						if (drawsLeft == 0) {
							resetState();
						}
						lastResult = 0;
						prepareRound();
						handleMenuAction(0, bannerIndex, true);
					} else {
						resetState();
					}
					startMatch();
					setSoftKeys(-1, -2);
					currentItem = null;
				}
				return;
			case 11:
				lastEvent = -1;
				showScreen(30);
				return;
			case 12:
				if (footerY == 0) {
					// Buys only if the balance covers the price. With 500 against a price of 300
					// the balance becomes 200 and capTotal records the bought tier; otherwise a
					// one-button dialog with text 309 opens.
					if (cardXPositions[0] >= priceTable[capWidth]) {
						cardXPositions[0] -= priceTable[capWidth];
						capTotal = capWidth;
						handleMenuAction(0, bannerIndex, true);
					} else {
						showDialog(-1, 309, 1, 0);
					}
				}
				return;
			case 17:
				if (footerY == 0) {
					handleMenuAction(2, bannerIndex, true);
					removeOption(77, true);
					// Resets the first ten cardStack entries to 6, then chains into mode 18, which
					// shows screen 11 once confirmed.
					for (int i = 0; i < 10; i++) {
						cardStack[i] = 6;
					}
					showDialog(-1, 79, 1, 18);
				}
				return;
			case 18:
				showScreen(11);
				return;
			case 19:
				if (dealRotate == true) {
					showScreen(31);
				} else {
					showScreen(30);
				}
				return;
			case 20:
				advanceDeal();
				return;
			case 21:
				showScreen(30);
				return;
			case 22:
				// Inserts one extra dialog (mode 23) before the same screen change when
				// bonusUnlocked is set and capPhase is 0.
				if (bonusUnlocked && capPhase == 0) {
					showDialog(-1, 426, 1, 23);
				} else {
					GloftUNO3.frame.setScreen(6, 24);
				}
				return;
			case 23:
				GloftUNO3.frame.setScreen(6, 24);
				break;
			default:
				break;
		}

	}

	/**
	 * The dialog box and footer are redrawn only when isHeaderShown; otherwise offset still skips
	 * those two pairs so button positions stay fixed.
	 */
	private static void paintMenu(Graphics g) {
		if (canDraw()) {
			int offset = 0;
			Viewport.log("---------------------s_bIsRefreshAll?????????????" + redrawNeeded);
			if (isHeaderShown) {
				// Screen 3 keeps its underlying picture instead of a solid fill.
				if (screenType != 3) {
					Viewport.setColor(13910804);
					Viewport.fillRect(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
				}
				sprites[11].draw(g, 25, ScreenLayout.dialogX, ScreenLayout.dialogY + 0, 0);
				if (footerText != null) {
					sprites[2].drawText(g, footerText, animationFrames[0], animationFrames[1], 3);
				}
				offset += 2;
				sprites[2].alignment = 3;
				int textShift = 0;
				// Dialog text 78 is lifted 8 pixels.
				if (dialogArg == 78) {
					textShift -= 8;
				}
				sprites[2]
						.drawTextAligned(g, animName, animationFrames[2] + 0, animationFrames[3] + textShift, 3);
				sprites[2].reset();
				offset += 2;
			} else {
				offset += 4;
			}
			if (bannerX == 1) {
				Viewport.setClip(161, 194, 158, 180);
			} else {
				Viewport.setClip(161, 164, 158, 210);
			}
			sprites[11].draw(g, 25, ScreenLayout.dialogX, ScreenLayout.dialogY + 0, 0);
			if (bannerX == 2) {
				for (int i = 0; i < 2; i++) {
					int buttonFrame;
					if (i == 0) {
						buttonFrame = 14;
					} else {
						buttonFrame = 15;
					}
					// The selected button uses the frame 4 higher and gets the frame-47 overlay.
					if (i == selectedRow) {
						buttonFrame += 4;
					}
					sprites[8].draw(g, buttonFrame, animationFrames[offset], animationFrames[offset + 1] + 0, 0);
					sprites[2].drawText(g, getText(19 + i), animationFrames[offset],
							animationFrames[offset + 1] + 0, 3);
					if (i == selectedRow) {
						sprites[8].draw(g, 47, animationFrames[offset], animationFrames[offset + 1] + 0, 0);
					}
					offset += 2;
				}
			} else {
				offset += 4;
			}
			if (bannerX == 1) {
				sprites[8].draw(g, 14, animationFrames[offset], animationFrames[offset + 1], 0);
				if (selectedRow > 0) {
					sprites[8].draw(g, 47, animationFrames[offset], animationFrames[offset + 1], 0);
				}
				sprites[2].drawText(g, getText(14), animationFrames[offset], animationFrames[offset + 1], 3);
			}
		}
	}

	/**
	 * Restores the soft keys saved when the dialog opened, except on screen 15, which always gets
	 * -1 and -2 and also loses its caption. The saved values are then set back to -1.
	 */
	private static void closeMenu() {
		exitRequested2 = false;
		footerText = null;
		animationFrames = null;
		if (screenType == 15) {
			footerGap = -2;
			footerHeight2 = -1;
		}
		setSoftKeys(footerHeight2, footerGap);
		footerHeight2 = -1;
		footerGap = -1;
		if (screenType == 15) {
			hasMessage = false;
			captionText = "";
			captionX = 0;
			captionY = 0;
		}
		selectedRow = -1;
		cursorY = -1;
		clearPendingInput2();
	}

	/**
	 * Returns early if the same text id is already shown, so text is not re-wrapped every frame.
	 * Lines are wrapped to the bounds width minus 10 and the bounds height.
	 */
	public static void selectLevel(int action) {
		if (infoTextId == action) {
			return;
		}
		bounds = loadLayoutFor(sprites[11], 22);
		infoTextId = action;
		animName = getText(infoTextId);
		levelData = sprites[2].wrapLines(animName, bounds[2] - 10, bounds[3]);
		sprites[2].setText(animName);
		cardLayoutTable2 = loadTransformedPoints(11, 22, ScreenLayout.dialogX, ScreenLayout.dialogY);
		isCancelPressed = true;
		// The caption sprite is created once and reused on later calls.
		if (captionMenu == null) {
			captionMenu = new Sprite();
			captionMenu.setSprite(sprites[23]);
			captionMenu.setCursor(0, -1);
			captionMenu.setPosition(cardLayoutTable2[2], cardLayoutTable2[3]);
		}
		clearPendingInput2();
		Viewport.flush();
	}

	/**
	 * Needs selectLevel first, since levelData, cardLayoutTable2 and captionMenu are set there.
	 */
	private static void paintLevelInfo(Graphics g) {
		sprites[11].draw(g, 22, ScreenLayout.dialogX, ScreenLayout.dialogY, 0);
		sprites[2].drawWrappedText(g, animName, levelData, cardLayoutTable2[0], cardLayoutTable2[1], 0, 999, 3);
		captionMenu.advanceFrame();
		captionMenu.paint(Viewport.viewHeight);
	}

	/**
	 * On confirm, text 247 also makes the current player the current item before the box closes.
	 */
	private static void resetLevelChoice() {
		int p1 = idleAction();
		p1 |= checkActionLocked();
		if (p1 == 5 || p1 == 11) {
			playSound(0, 4, false);
			if (infoTextId == 247) {
				currentItem = players[currentPlayer];
			}
			clearSelection2();
			clearPendingInput2();
			clearPendingInput();
		}
	}

	private static void clearSelection2() {
		isCancelPressed = false;
		infoTextId = -1;
		clearPendingInput2();
	}

	private static void refreshHint() {
		playSoundIfEnabled(drawFlagIndex, 1);
		handleMenuAction(0, bannerIndex, true);
	}

	private static boolean isHintDone() {
		if (getState(drawFlagIndex) == 0) {
			return true;
		}
		return false;
	}

	private static void startTutorial() {
		tutorialActive = true;
		capX = 0;
		refreshHint();
		setLevel(2, 3);
		capPhase = 0;
		bonusLevel = 0;
		bonusCount2 = 0;
		showCallBox(15, 1, 1, colorBuffer[0], false);
	}

	/**
	 * Steps read capGrid row capX, which startTutorial resets to 0. Callers must stop advancing at
	 * capGrid.length, or the getters throw ArrayIndexOutOfBoundsException.
	 */
	private static void endTutorial() {
		tutorialActive = false;
	}

	public static int getStepX() {
		return capGrid[capX][0];
	}

	public static int getStepY() {
		return capGrid[capX][1];
	}

	public static void advanceStep() {
		capX++;
	}

	private static void loadItemTable() {
		cardTable = (int[][]) Viewport.loadArray(0);
		cardTable = copyOptions(cardTable);
	}

	private static void loadUnitStats() {
		// The loaded rows are flat, five per group, so group i and row j read row i*5+j. For
		// example, i=2 and j=3 reads row 13, and 30 rows of 29 values are read in all. Best scores
		// are cleared at the same time.
		int[][] tempUnits = (int[][]) Viewport.loadArray(1);
		tempUnits = copyOptions(tempUnits);
		int flatRow = 0;
		for (int i = 0; i < 6; i++) {
			for (int j = 0; j < 5; j++) {
				bestScores[i][j] = 0;
				for (int k = 0; k < 29; k++) {
					colorTable[i][j][k] = tempUnits[flatRow][k];
				}
				flatRow++;
			}
		}
	}

	/**
	 * Tier 0 is always open. Any other tier opens if a tier at least that high was bought
	 * (capTotal) or if the star total reaches costTable[level].
	 */
	private static boolean canUnlockTier(int level) {
		if (level == 0) {
			return true;
		}
		if (capTotal >= level) {
			return true;
		}
		if (totalStars() >= costTable[level]) {
			return true;
		}
		return false;
	}

	/**
	 * Rows 0 and 1 are always open. Row r needs r-1 of the rows before it with a best score at or
	 * above colorTable index 27; for row 3, two of rows 0 to 2 must pass.
	 */
	private static boolean isRowUnlocked(int levelId, int rowIndex) {
		if (rowIndex == 0 || rowIndex == 1) {
			return true;
		}
		int neededWins = rowIndex - 1;
		int wins = 0;
		for (int i = 0; i < rowIndex; i++) {
			int score;
			if ((score = bestScores[levelId][i]) >= colorTable[levelId][i][27]) {
				wins++;
			}
		}
		if (wins >= neededWins) {
			return true;
		}
		return false;
	}

	/**
	 * Sums ratingTier over the five rows of the given group.
	 */
	private static int starsFor(int type) {
		int total = 0;
		for (int i = 0; i < 5; i++) {
			total += ratingTier(type, i);
		}
		return total;
	}

}
