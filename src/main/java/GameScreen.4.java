/*
 * Runs several screens of a card game as handlers that take a stage number: a timed startup
 * loader, a reward display, a sound-choice lobby, the main menu, a four-slot options picker, a
 * settings list and an extras list. Stage 0 sets a screen up on entry, stage 1 reads keys and
 * steps logic each frame, stage 2 paints, and stage 3 cleans up on exit; the lobby also takes
 * stage 6 to apply the answer to a posted message. Screens hand control to one another through
 * setPendingState with a state number. They share the static fields below, mainly cursorIndex,
 * discardPile, busy, flags and the sprites array that the loader fills.
 */
import java.util.Random;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends BaseCanvas implements HudLayout, GameLayout {
	public static int prevState;
	public static int cursorY4;
	public static boolean paused = false;
	public static int timer;
	public static int currentPlayer2;
	public static int focusIndex2 = -1;
	public static int hintY;
	public static int hintX;
	public static int counterJ;
	public static boolean loaded;
	public static int rewardIndex;
	/**
	 * The reward painter reads this with rewardIndex minus 5, so rewardIndex 6 picks entry 1,
	 * reward id 2, and its text id comes from rewardTable[2][0].
	 */
	public static int[] rewardIds = {0, 2, 4, 5, 6, 13};
	public static int markedRow = -1;
	public static int markedColumn = -1;
	/**
	 * Saved cursor positions across screens: runSelect keeps its cursor in slot 0, runResult in
	 * slot 1 and runNetwork in slot 5, so a reopened list can restore its selection.
	 */
	public static int[] flags = new int[15];
	/**
	 * The menu handlers read the chosen entry's id here at cursorIndex and match it after masking
	 * it to its low 28 bits.
	 */
	public static int[] discardPile = new int[30];
	public static int menuItemCount;
	public static int cursorIndex;
	public static int scrollOffset;
	public static int menuX;
	public static int menuY;
	public static int menuWidth;
	public static boolean hasFlagOne = false;
	public static boolean hasFlagTwo = false;
	public static int subState;
	/**
	 * The six main-menu ids; runSelect gives 34, 61, 254, 430 and 37 their own branches, and any
	 * other id such as 36 falls through to state 22.
	 */
	public static final int[] mainMenuItems = {34, 61, 254, 36, 430, 37};
	public static int[] menuIds;
	public static int[] colorCodes;
	public static int[] altMenuIds;
	public static int[] overlayIds;
	public static boolean firstRun;
	public static int roundNumber;
	public static int turnCount;
	static int mode;
	public static int choice;
	public static boolean hasWon;
	public static int playerCount;
	public static int dealerIndex;
	public static String currentTitle;
	public static boolean boardDirty;
	public static int[] slotStates;
	public static boolean fromSubMenu;
	public static int countdown;
	public static String helpText;
	public static int totalScore;
	public static short[] glyphWidths;
	public static int[][] rewardTable;
	public static int roundLimit;
	public static Random random;
	public static int playerScore;
	public static int opponentScore;
	public static Entity[] entities;
	public static int roundScore;
	public static int bonusScore;
	public static int baseLevel;
	public static boolean roundOver;
	public static boolean gameOver;
	public static int winnerIndex;
	static int deckCount;
	public static int bonusTurns;
	public static int[] iconIds;
	public static int handSize;
	public static int[] handCards;
	public static int turnTimer;
	public static int saveSlot;
	static byte musicTrack;
	public static boolean busy;
	public static int pendingCount;
	public static boolean hasExtraMenu;
	public static int currentWorld;
	public static int currentStage;
	public static int columnCount;
	public static int flashTimer2;
	public static boolean introDone;
	public static int[] introItems;
	public static int[] menuIdsA;
	public static String[] labels;
	public static Image[] images;
	public static SpriteSheet[] sprites;
	/**
	 * Both cursors are created once on the first entry to runSelect and then kept across later
	 * entries; only their animations are reset each time.
	 */
	static Button mainCursor;
	static Button altCursor;
	public static String currentLabel;
	public static boolean needsRedraw;

	/**
	 * Startup loader. Stage 0 loads sprite 0 and resets mode. Stage 1 moves forward as
	 * currentPlayer2 passes 2000, 4000 and 6000, and at the last step it asks for state 3. Stage 2
	 * paints the current step. Stage 3 releases widget 0.
	 */
	private static void runStage(int stage) throws Exception {
		if (stage == 0) {
			// Pack "/8" has to stay open until createWidget has read from it, so closePack comes
			// after.
			BaseCanvas.openPack("/8");
			sprites[0] = createWidget(0, 1, false, false);
			BaseCanvas.closePack();
			setRepaintNeeded(true);
			mode = 0;
		}
		if (stage == 1) {
			switch (mode) {
				case 0:
					// The first threshold does all the heavy loading in one frame. Mode is raised
					// once before the loads and once after, so it ends two steps higher.
					if (currentPlayer2 > 2000) {
						mode++;
						loadFonts();
						loadLocale();
						loadSprites();
						loadBackground();
						loadCoreData();
						// The loads above fill sprites[1], sprites[5], sprites[7], sprites[11] and
						// images[0], which the later screens use without null checks, except
						// images[0].
						loadRecords(introItems);
						loadRecords(menuIdsA);
						mode++;
						setRepaintNeeded(true);
					}
					break;
				case 1:
					if (currentPlayer2 > 4000) {
						mode++;
						setRepaintNeeded(true);
					}
					break;
				case 2:
					if (currentPlayer2 > 6000) {
						setPendingState(3);
						setRepaintNeeded(true);
					}
					break;
				default:
					break;
			}
		}
		if (stage == 2) {
			switch (mode) {
				case 0:
					if (isChallengeMode() || isSoundEnabled()) {
						// A full-screen fill behind sprite 0's frame, which is centred at HALF_W,
						// HALF_H.
						BaseCanvas.setColor(-16474628);
						BaseCanvas.fillRect(0, 0, BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());
						sprites[0].paintFrame(BaseCanvas.graphics, 0, GameLayout.HALF_W, GameLayout.HALF_H, 0);
						setRepaintNeeded(false);
					}
					break;
				case 1:
				case 2:
					if (isChallengeMode() || isSoundEnabled()) {
						BaseCanvas.setClip(0, 0, GameLayout.MAX_WIDTH, GameLayout.MAX_HEIGHT);
						BaseCanvas.setColor(0);
						BaseCanvas.fillRect(0, 0, GameLayout.MAX_WIDTH, GameLayout.MAX_HEIGHT);
						currentLabel = getText(185);
						// Text 185 is wrapped to the screen width minus 10. The break table that
						// wrapText returns is kept in glyphWidths and passed straight to
						// drawWrappedText.
						sprites[1].lineSpacing = 2;
						glyphWidths = sprites[1].wrapText(currentLabel, GameLayout.MAX_WIDTH - 10, GameLayout.MAX_HEIGHT);
						sprites[1].prepareText(currentLabel);
						sprites[1].drawWrappedText(BaseCanvas.graphics, currentLabel, glyphWidths, GameLayout.HALF_W, GameLayout.HALF_H, 0, 999, 3);
						setRepaintNeeded(false);
					}
					break;
				default:
					break;
			}
		}
		if (stage == 3) {
			releaseWidget(0);
		}
	}

	/**
	 * Decodes entry 0 of pack "/5" into images[0], which the lobby paints as its backdrop. The
	 * pack is closed before decoding because the bytes have already been read.
	 */
	private static void loadBackground() {
		BaseCanvas.openPack("/5");
		byte[] data = BaseCanvas.readPackBytes(0);
		BaseCanvas.closePack();
		images[0] = Image.createImage(data, 0, data.length);
	}

	/**
	 * Builds the text font in sprites[1] and gives it the short[] character map from entry 1 of
	 * pack "/2". Every text draw in this class goes through this font.
	 */
	private static void loadFonts() {
		BaseCanvas.openPack("/2");
		sprites[1] = createWidget(2, 2, false, false);
		short[] data = (short[]) BaseCanvas.readPackObject(1);
		sprites[1].setCharMap(data);
		BaseCanvas.closePack();
	}

	private static void loadLocale() {
		BaseCanvas.loadTextPack("/EN", 0);
	}

	private static void loadSprites() {
		BaseCanvas.openPack("/8");
		sprites[7] = createWidget(2, 0, false, false);
		sprites[11] = createWidget(4, 0, false, false);
		sprites[5] = createWidget(7, 1, false, false);
		BaseCanvas.closePack();
	}

	/**
	 * Stage 0 resets the selection, calls initMenu with counterJ and restarts sound. Stage 3 sets
	 * counterJ to 8, so the next entry builds with 8. Stage 1 calls runMenuStep until loaded is
	 * set and then waits for key 5 or 11 to apply the pending state.
	 */
	private void runMenu(int stage) throws Exception {
		if (stage == 0) {
			setSelection(-1, -1);
			initMenu(counterJ);
			restartSound(0);
		}
		if (stage == 3) {
			counterJ = 8;
		}
		if (stage == 1) {
			int key = BaseCanvas.getKey();
			switch (getMode()) {
				case 0:
					runMenuStep();
					if (loaded) {
						setMode(1);
					}
					break;
				case 1:
					if (key == 5 || key == 11) {
						applyPendingState();
					}
					break;
				default:
					break;
			}
		}
		if (stage == 2) {
			if (!isChallengeMode()) {
				if (getMode() == 0) {
					drawSlotBar(hintY, hintX, GameLayout.MAX_HEIGHT - 12);
					return;
				}
				// The bottom bar is red on every frame, but text 29 is drawn only when timer % 10
				// is 6 to 9. That gives a blink that is on for 4 ticks out of every 10.
				if (timer % 10 > 5) {
					BaseCanvas.setColor(16711680);
					BaseCanvas.fillPanel(BaseCanvas.graphics, 0, GameLayout.MAX_HEIGHT - 25, GameLayout.MAX_WIDTH, 25);
					sprites[1].setPalette(0);
					sprites[1].drawString(BaseCanvas.graphics, getText(29), GameLayout.HALF_W, GameLayout.MAX_HEIGHT - 4, 33);
					return;
				}
				BaseCanvas.setColor(16711680);
				BaseCanvas.fillPanel(BaseCanvas.graphics, 0, GameLayout.MAX_HEIGHT - 25, GameLayout.MAX_WIDTH, 25);
				return;
			}
			switch (getMode()) {
				case 0:
				case 1: {
					BaseCanvas.setColor(16711680);
					BaseCanvas.fillPanel(BaseCanvas.graphics, 0, 0, GameLayout.MAX_WIDTH, GameLayout.MAX_HEIGHT);
					sprites[12].paintFrame(BaseCanvas.graphics, 1, 1, 0, 0);
					int frameWidth = sprites[12].getFrameWidth(1);
					int frameHeight = sprites[12].getFrameHeight(1);
					// Indices 0 to 4 show their own text pair and icon. From 5 up they map through
					// rewardIds to a rewardTable entry and drawRewardIcon.
					if (rewardIndex >= 5) {
						int rewardId = rewardIds[rewardIndex - 5];
						int textId = rewardTable[rewardId][0];
						sprites[1].setPalette(1);
						sprites[1].drawString(BaseCanvas.graphics, getText(textId), GameLayout.HALF_W, 33, 3);
						sprites[1].setPalette(0);
						drawRewardIcon(rewardId, 0, 0, frameWidth, frameHeight);
					} else {
						// The icon is centred by taking half its frame width away from HALF_W. The
						// frame used is rewardIndex + 1, so index 0 draws frame 1.
						int halfIconWidth = sprites[5].getFrameWidth(rewardIndex + 1) >> 1;
						int iconHeight = sprites[5].getFrameHeight(rewardIndex + 1);
						sprites[1].setPalette(1);
						drawTextBox(BaseCanvas.graphics, 1, getText(105 + rewardIndex), GameLayout.MAX_WIDTH - 6, GameLayout.HALF_W, 16, 3);
						sprites[5].paintFrame(BaseCanvas.graphics, rewardIndex + 1, GameLayout.HALF_W - halfIconWidth, 37, 0);
						sprites[1].setPalette(0);
						// Addition binds tighter than the shift, so y is (frameHeight + 33 +
						// iconHeight) / 2. For example, heights 100 and 20 give 153 >> 1 = 76.
						drawTextBox(BaseCanvas.graphics, 1, getText(110 + rewardIndex), sprites[12].getFrameWidth(1) - 10, GameLayout.HALF_W + 1, 0 + (frameHeight + 33 + iconHeight >> 1) + 0, 3);
					}
					if (getMode() == 0) {
						drawSlotBar(hintY, hintX, BaseCanvas.getScreenHeight() - 12);
						return;
					}
					if (getMode() == 1) {
						sprites[1].setPalette(0);
						drawBlinkingText(0, GameLayout.MAX_HEIGHT - 4, 33);
					}
					break;
				}
				default:
					break;
			}
		}
	}

	/**
	 * Sound-choice lobby. hasWon is set on entry and means the menu is still loading through
	 * runMenuStep. Once loaded is set, hasWon is cleared, text 186 is prepared and key 5 or 11
	 * asks for state 6.
	 */
	private void runLobby(int stage) throws Exception {
		int key;
		if (stage == 0) {
			setSelection(-1, -1);
			setEffectsEnabled(true);
			setMusicEnabled(true);
			setCursorRow(0);
			initMenu(counterJ);
			hasWon = true;
		}
		// This applies the answer posted from stage 1. Choice 1 turns effects and music on, and
		// anything else turns both off. The menu is then rebuilt and hasWon is set again, so
		// loading repeats.
		if (stage == 6) {
			int index = focusIndex2;
			BaseCanvas.debugLog("INPUT_MSG (lobby) - iInputMsg");
			switch (index) {
				case 21:
					if (choice == 1) {
						setEffectsEnabled(true);
						setMusicEnabled(true);
					} else {
						setEffectsEnabled(false);
						setMusicEnabled(false);
					}
					setCursorRow(0);
					initMenu(counterJ);
					hasWon = true;
					break;
				default:
					break;
			}
		}
		if (stage == 1) {
			key = BaseCanvas.getKey();
			// While busy, only key 18 is handled here. Cursor 0 maps to choice 1 and any other row
			// maps to 0, and the message box is then closed.
			if (busy) {
				if (key == 18) {
					if (cursorIndex == 0) {
						choice = 1;
					} else {
						choice = 0;
					}
					// the answer comes back through stage 6
					GloftUNO3.screen.postMessage(6, 21);
					closeMessage();
				}
				return;
			}
			if (hasWon) {
				runMenuStep();
				if (loaded) {
					hasWon = false;
					currentLabel = getText(186);
					glyphWidths = sprites[1].wrapText(currentLabel, GameLayout.MAX_WIDTH - 10, GameLayout.MAX_HEIGHT);
					sprites[1].prepareText(currentLabel);
					setRepaintNeeded(true);
					playSound(0, 0, false);
				}
				return;
			}
			if (key == 5 || key == 11) {
				setPendingState(6);
			}
		}
		if (stage == 2) {
			// The backdrop is images[0] when it was decoded. Otherwise the screen is filled with
			// red.
			if (isChallengeMode() || loaded) {
				if (images[0] != null) {
					BaseCanvas.graphics.drawImage(images[0], 0, 0, 0);
				} else {
					BaseCanvas.setClip(0, 0, BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());
					BaseCanvas.setColor(16711680);
					BaseCanvas.fillRect(0, 0, BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());
				}
			}
			if (!busy) {
				if (hasWon) {
					int slotY = BaseCanvas.getScreenHeight() - 12;
					drawSlotBar(hintY, hintX, slotY);
				} else {
					// The label is wrapped again on every paint, so the break table always matches
					// the text that is drawn.
					currentLabel = getText(186);
					glyphWidths = sprites[1].wrapText(currentLabel, GameLayout.MAX_WIDTH - 10, GameLayout.MAX_HEIGHT);
					sprites[1].prepareText(currentLabel);
					sprites[1].drawWrappedText(BaseCanvas.graphics, currentLabel, glyphWidths, GameLayout.HALF_W, GameLayout.MAX_HEIGHT - 15, 0, 999, 3);
					drawBlinkingText(0, GameLayout.SOFTKEY_Y - 5, 3);
				}
			}
		}
		if (stage == 3) {
			// Drops the backdrop reference when the lobby is left. The next paint before runStage
			// reloads it will use the red fill.
			images[0] = null;
		}
	}

	private static boolean canContinue() {
		return true;
	}

	/**
	 * Main menu. Stage 0 resets the game and builds the six-item list. Stage 1 sets up the list in
	 * subState 0, handles keys in subState 1 and starts a game through subStates 6 and 7. Stage 2
	 * paints the board, header and arrows.
	 */
	private void runSelect(int stage) throws Exception {
		int key;
		int index;
		if (stage == 0) {
			resetGame();
			introDone = false;
			setItemList(0, mainMenuItems, 6);
			setSelection(-1, -1);
			if (mainCursor == null) {
				mainCursor = new Button();
				mainCursor.setSprite(sprites[9]);
				mainCursor.setPosition(0, 0);
			}
			mainCursor.setAnimation(0, 1);
			if (altCursor == null) {
				altCursor = new Button();
				altCursor.setSprite(sprites[9]);
				altCursor.setPosition(0, 0);
			}
			altCursor.setAnimation(2, 1);
			// The menu sound plays on entry unless the previous state is one of the listed ones.
			if (prevState != 3 && prevState != 18 && prevState != 40 && prevState != 28 && prevState != 12 && prevState != 39 && prevState != 11) {
				playSound(0, 0, false);
			}
		}
		if (stage == 1) {
			if (busy) {
				return;
			}
			if ((key = BaseCanvas.getKey()) > 0) setRepaintNeeded(true);
			switch (subState) {
				case 0:
					setItemList(0, mainMenuItems, 6);
					setSelection(-1, -1);
					setMode(1);
					// Returning from one of these states restores the cursor saved in flags[0]. A
					// saved index of 7, for example, gives scrollOffset 2 so the row stays
					// visible. Indices up to 5 leave scrollOffset as it was.
					if (prevState != 28 && prevState != 36 && prevState != 11 && prevState != 12 && prevState != 39 && prevState != 19 && prevState != 38 && prevState != 22 && prevState != 40) {
						cursorIndex = 0;
						scrollOffset = 0;
					} else {
						cursorIndex = flags[0];
						if (cursorIndex > 5) {
							scrollOffset = cursorIndex - 5;
						}
					}
					boardDirty = true;
					break;
				case 1:
					moveSelection();
					if (key != 5 && key != 11) {
						if (key == 19) {
							playSound(0, 4, false);
							showMessageWithKey(-1, 30, 2, 6);
							break;
						}
						if (key == 18) {
							playSound(0, 4, false);
							flags[0] = cursorIndex;
							flags[1] = 0;
							setPendingState(11);
							fromSubMenu = true;
						}
						break;
					}
					playSound(0, 4, false);
					// item ids keep flags in their top bits
					if ((discardPile[cursorIndex] & 0xfffffff) == 34) {
						// Item 34 sets up a new game: it loads layouts 1 to 3, zeroes the world,
						// stage and column counters, sets bonusTurns to 7 and moves on to subState
						// 6.
						paused = true;
						loadLayout(1, 2);
						loadLayout(2, 3);
						loadLayout(3, 4);
						columnCount = 0;
						currentWorld = 0;
						currentStage = 0;
						resetCounters();
						setState(1);
						flashTimer2 = 0;
						bonusTurns = 7;
						setFlags(iconIds[7], true);
						setMode(6);
					} else if ((discardPile[cursorIndex] & 0xfffffff) == 61) {
						flags[0] = cursorIndex;
						// With no unlocks a message is shown. Otherwise a save byte of 1 at
						// saveSlot chooses state 37 over state 28.
						if (hasNoUnlocks()) {
							showMessageWithKey(-1, 238, 2, 3);
						} else if (!hasNoUnlocks() && getSaveByte(saveSlot) == 1) {
							setPendingState(37);
						} else {
							setPendingState(28);
						}
					} else if ((discardPile[cursorIndex] & 0xfffffff) == 37) {
						flags[0] = cursorIndex;
						setPendingState(40);
					} else if ((discardPile[cursorIndex] & 0xfffffff) == 39) {
						flags[0] = cursorIndex;
						setPendingState(11);
						fromSubMenu = true;
						flags[1] = 0;
					} else if ((discardPile[cursorIndex] & 0xfffffff) == 254) {
						flags[0] = cursorIndex;
						setPendingState(12);
						fromSubMenu = true;
					} else if ((discardPile[cursorIndex] & 0xfffffff) == 51) {
						showMessageWithKey(-1, 30, 2, 6);
					} else if ((discardPile[cursorIndex] & 0xfffffff) == 430) {
						stopSound();
						// Sound is stopped before the external launch so that nothing keeps
						// playing while the other app runs.
						ExternalApp.launch();
					} else {
						flags[0] = cursorIndex;
						setPendingState(22);
						restartSound(0);
					}
					break;
				case 6:
					setMode(7);
					break;
				case 7:
					// This runs one frame after subState 6. The target is 250 times (baseLevel +
					// 1), so baseLevel 1 gives 500.
					setBaseLevel(1);
					initScreen(15, 1, 0, 32, false);
					setTarget(250 * (baseLevel + 1));
					break;
				default:
					break;
			}
			updateFade(true);
		}
		if (stage == 2 && isChallengeMode()) {
			index = 32;
			switch (subState) {
				case 1:
					index = 32;
					break;
				case 5:
					index = 2;
					break;
				default:
					break;
			}
			// Board index 32 is the default and the subState 1 value, and subState 5 uses 2.
			drawBoard(BaseCanvas.graphics, HudLayout._HUD_OFF_STEM + (HudLayout._HUD_TOP >> 1) - 62, index);
			if (boardDirty) {
				drawHeader();
				if (subState == 1) {
					int offset = 0;
					int arrowWidth = sprites[7].getFrameWidth(30);
					// The left and right arrow frames 29 and 30 sit 1 pixel in from each bottom
					// corner. The right one's x takes away its frame width so it ends at the edge.
					sprites[7].paintFrame(BaseCanvas.graphics, 29, 1, GameLayout.MAX_HEIGHT - 1, 0);
					sprites[7].paintFrame(BaseCanvas.graphics, 30, GameLayout.MAX_WIDTH - arrowWidth - 1, GameLayout.MAX_HEIGHT - 1, 0);
				}
				boardDirty = false;
			}
		}
	}

	/**
	 * Starts every slot in state 0 with its base text id copied from GameLayout.indexTable.
	 */
	private static void initMenuIds() {
		slotStates = new int[GameLayout.indexTable.length];
		for (int i = 0; i < menuIds.length; i++) {
			slotStates[i] = 0;
			menuIds[i] = GameLayout.indexTable[i];
		}
	}

	/**
	 * Counts state-0 slots among the first four. For example, states {1,1,1,0} give 1.
	 */
	private static int countFreeSlots() {
		int count = 0;
		for (int i = 0; i < 4; i++) {
			if (slotStates[i] == 0) count++;
		}
		return count;
	}

	private void runOptions(int stage) throws Exception {
		if (stage == 0) {
			initMenuIds();
			setSelection(15, 13);
			setItemList(8, menuIds, 4);
		}
		if (stage == 1) {
			if (busy) {
				return;
			}
			int key;
			if ((key = BaseCanvas.getKey()) > 0) setRepaintNeeded(true);
			moveSelection();
			if (key == 5 || key == 11) {
				// toggle this slot between its two text ids
				slotStates[cursorIndex] = ++slotStates[cursorIndex] % 2;
				menuIds[cursorIndex] = 93 + cursorIndex * 2 + slotStates[cursorIndex];
				restoreItems(menuIds);
				// With fewer than two slots in state 0 the second softkey is removed, and key 18
				// below does nothing in that case.
				if (countFreeSlots() < 2) {
					setSelection(15, -1);
				} else {
					setSelection(15, 13);
				}
			} else if (key == 18) {
				if (countFreeSlots() > 1) {
					// currentTitle takes labels[0] as it was before the loop below fills labels
					// from the four chosen ids.
					currentTitle = labels[0];
					columnCount = 0;
					currentWorld = 0;
					currentStage = 0;
					initScreen(15, 1, 3, 32, true);
					loadRandomLayout();
					for (int i = 0; i < 4; i++) {
						labels[i] = getText(menuIds[i]);
					}
				}
			} else if (key == 19) {
				setPendingState(6);
			}
			updateFade(true);
		}
		if (stage == 2 && isChallengeMode()) {
			drawBoard(BaseCanvas.graphics, HudLayout._HUD_OFF_STEM + (HudLayout._HUD_TOP >> 1) - 85, 2);
			sprites[1].drawFittedText(BaseCanvas.graphics, sprites[1].fitText(getText(435), GameLayout.MAX_WIDTH - 10), GameLayout.HALF_W + 0 + 0, GameLayout.MAX_HEIGHT - 30, 3);
		}
	}

	/**
	 * Settings list. Its items toggle music and effects or lead to other states. The cursor
	 * position is kept in flags[1], which stage 3 resets to 0 when leaving for state 6 or 14.
	 */
	private void runResult(int stage) throws Exception {
		int key;
		if (stage == 0) {
			needsRedraw = true;
		}
		if (stage == 3 && (cursorY4 == 6 || cursorY4 == 14)) {
			flags[1] = 0;
		}
		if (stage == 1) {
			key = BaseCanvas.getKey();
			if (busy) return;
			if (key >= 0) needsRedraw = true;
			switch (getMode()) {
				case 0:
					if (fromSubMenu) {
						// The item list depends on the entry path: coming from a submenu shows the
						// six altMenuIds, and otherwise the five overlayIds are shown.
						setItemList(1, altMenuIds, 6);
					} else {
						setItemList(1, overlayIds, 5);
					}
					if (!canContinue()) removeItem(77, true);
					setSelection(15, 13);
					setMode(1);
					cursorIndex = flags[1];
					break;
				case 1:
					moveSelection();
					if (key != 18 && key != 5 && key != 11) {
						if (key == 19) {
							// Back returns to state 6 after a submenu entry, and otherwise stops
							// sound and goes to state 14. In both cases musicTrack then restarts.
							if (fromSubMenu) {
								setPendingState(6);
							} else {
								stopSound();
								setPendingState(14);
							}
							playMusic(0, musicTrack, true);
						}
						break;
					}
					// The cursor is saved before acting, so leaving to another state and coming
					// back puts the cursor on the same row.
					flags[1] = cursorIndex;
					if ((discardPile[cursorIndex] & 0xfffffff) == 23) {
						if (isMusicEnabled()) {
							stopSound();
							setMusicEnabled(false);
						} else {
							setMusicEnabled(true);
							if (fromSubMenu) {
								playSound(0, 0, false);
							} else {
								playSound(0, 1, false);
							}
						}
					} else if ((discardPile[cursorIndex] & 0xfffffff) == 24) {
						// Effects are stopped on disable only when isSoundAvailable is false.
						// Enabling stops any current sound and plays sound 4.
						if (isEffectsEnabled()) {
							if (!isSoundAvailable()) stopSound();
							setEffectsEnabled(false);
						} else {
							setEffectsEnabled(true);
							stopSound();
							playSound(0, 4, false);
						}
					} else if ((discardPile[cursorIndex] & 0xfffffff) == 316) {
						playSound(0, 4, false);
						setPendingState(39);
					} else if ((discardPile[cursorIndex] & 0xfffffff) == 49) {
						playSound(0, 4, false);
						setPendingState(18);
						fromSubMenu = true;
					} else if ((discardPile[cursorIndex] & 0xfffffff) == 40) {
						playSound(0, 4, false);
						setPendingState(19);
					} else if ((discardPile[cursorIndex] & 0xfffffff) == 77) {
						playSound(0, 4, false);
						showMessageWithKey(-1, 78, 2, 17);
						setSelection(-1, 13);
					}
					break;
				default:
					break;
			}
			updateFade(true);
		}
		if (stage == 2 && needsRedraw) {
			drawBoard(BaseCanvas.graphics, HudLayout._HUD_OFF_STEM + (HudLayout._HUD_TOP >> 2) - 25, 3);
			boardDirty = false;
		}
	}

	/**
	 * Extras list. Its link item depends on the URL-SUPPORT application property. Its other items
	 * resume play, show messages or change state, and it keeps its cursor in flags[5].
	 */
	private void runNetwork(int stage) throws Exception {
		if (stage == 0) {
			helpText = ((MIDlet) GloftUNO3.midlet).getAppProperty("URL-SUPPORT");
			// The link is offered only when the property is present and is not "0". helpText keeps
			// the value for the download.
			if (helpText != null && !helpText.equals("0")) {
				hasFlagOne = true;
			} else {
				hasFlagOne = false;
			}
			setSelection(-1, 13);
			needsRedraw = true;
			altCursor.setAnimation(2, 1);
			mainCursor.setAnimation(0, 1);
			closeMessage();
		}
		if (stage == 3 && (cursorY4 == 15 || cursorY4 == 16 || cursorY4 == 17 || cursorY4 == 34)) {
			flags[1] = 0;
		}
		if (stage == 1) {
			if (busy) return;
			int key;
			if ((key = BaseCanvas.getKey()) >= 0) needsRedraw = true;
			switch (getMode()) {
				case 0:
					setItemList(5, colorCodes, 7);
					// Items are removed before the cursor is placed. The cursor starts on row 1
					// when the link item stays and on row 0 otherwise.
					if (hasExtraMenu) removeItem(86, true);
					if (!hasFlagOne) removeItem(305, true);
					setSelection(-1, 13);
					setMode(1);
					if (!hasFlagOne) cursorIndex = 0;
					else cursorIndex = 1;
					break;
				case 1: {
					moveSelection();
					if (key == 18
							|| key == 5
							|| key == 11
					) {
						playSound(0, 4, false);
						flags[5] = cursorIndex;
						// The downloader thread starts only when a link value is present, and it
						// is given helpText through Downloader.init.
						if ((discardPile[cursorIndex] & 0xfffffff) == 305) {
							if (hasFlagOne) {
								Downloader.init(GloftUNO3.midlet, helpText);
								(new Thread(new Downloader())).start();
							}
						} else if ((discardPile[cursorIndex] & 0xfffffff) == 85) {
							// Resumes play in state countdown, or in state 15 when countdown is
							// -1. A pendingCount other than -1 opens that page once and is then
							// cleared back to -1.
							if (countdown != -1) setPendingState(countdown);
							else setPendingState(15);
							if (pendingCount != -1) {
								int pageId = pendingCount;
								pendingCount = -1;
								openPage(pageId);
							}
							Button.resetAll(0);
							needsRedraw = true;
							BaseCanvas.restoreScreen();
						} else if ((discardPile[cursorIndex] & 0xfffffff) == 86) {
							showMessageWithKey(-1, 354, 2, 7);
						} else if ((discardPile[cursorIndex] & 0xfffffff) == 87) {
							showMessageWithKey(-1, 206, 2, 8);
						} else if ((discardPile[cursorIndex] & 0xfffffff) == 88) {
							setMode(2);
						} else if ((discardPile[cursorIndex] & 0xfffffff) == 40) {
							setPendingState(19);
							fromSubMenu = false;
						} else if ((discardPile[cursorIndex] & 0xfffffff) == 39) {
							setPendingState(11);
							fromSubMenu = false;
							flags[1] = 0;
						} else if ((discardPile[cursorIndex] & 0xfffffff) == 51) {
							showMessageWithKey(-1, 30, 2, 6);
						}
						// Choosing 85 or 86 leaves flags[5] at 0, so the next entry starts from
						// the top. Other items keep their row.
						if ((discardPile[cursorIndex] & 0xfffffff) != 85
								&&
								(discardPile[cursorIndex] & 0xfffffff) != 86
						) {
							flags[5] = cursorIndex;
						} else {
							flags[5] = 0;
						}
					}
					updateFade(true);
					break;
				}
				// Mode 2 removes the first softkey and moves to mode 3. There, key 19 returns to
				// mode 0, which rebuilds the whole list.
				case 2:
					setSelection(15, -1);
					setMode(3);
					break;
				case 3:
					if (key == 19) {
						setMode(0);
					}
					break;
				default:
					break;
			}
		}
		if (stage == 2) {
			if (isChallengeMode()) {
				drawBoard(BaseCanvas.graphics, HudLayout._HUD_OFF_STEM + (HudLayout._HUD_TOP >> 2) - 45, -1);
			}
			boardDirty = false;
		}
	}
}
