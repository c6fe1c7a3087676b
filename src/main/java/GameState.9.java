/*
 * Keeps the game's state in static fields that every screen handler shares, and moves that state
 * between those fields, a fixed-layout byte buffer and a record store. The screen handlers take a
 * type code: 0 prepares the screen, 1 handles a key, 2 draws, 3 leaves, and the menu handler also
 * uses 4 and 5 to switch its panel off and on. On the board screen, keys move a cursor held in
 * bonusTable2, the first fire starts a once-a-second countdown in scoreTotal, and the top bar
 * shows the time and hintCount. openScreen saves, loads or resets: writeSave and readSave copy
 * fields at the stored offsets, and persistToStore moves the whole buffer to or from record 1.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameState extends BaseScreen implements MenuLayout, ScreenLayout {
	public static int bonusPoints;
	public static int counter;
	public static int elapsedTime;
	public static int frameTick;
	public static int defaultItem;
	public static int activeItem = -1;
	public static int bottomMenuItem = -1;
	/**
	 * Element 5 is set to 1 when key 18 leaves the board screen.
	 */
	public static int[] flagTable = new int[15];
	public static boolean busy = false;
	static Animator leftArrow;
	public static Graphics screenGraphics;
	public static boolean hasContinue;
	public static int energy;
	public static int bonusCount;
	public static int combo;
	public static String currentLabel;
	public static int bonus;
	public static int bonus2;
	public static int lastKey;
	public static int difficulty;
	int cursorDelay;
	public static int bonusCount2;
	public static int fadeTarget;
	public static int buttonX;
	public static int difficulty2;
	public static boolean currentPhase;
	public static boolean fastMode;
	static int[] playerScores;
	static int[] currentScore;
	static int comboBonus;
	public static int holdTimer;
	public static int currentCol;
	static int handleSelect;
	static int cancelSelection;
	static int attempts;
	static int gridRows;
	static int colCount;
	/**
	 * Indexed first by a value below gridRows and then by one below colCount, the same way as
	 * cellStates and the cursor.
	 */
	public static Card[][] board;
	/**
	 * -1 marks an empty slot and 0 a filled one, as collapseColumns reads and writes them.
	 */
	public static int[][] cellStates;
	public static int boardLeft;
	public static int boardOffsetY;
	public static int cellWidth; // width of one card
	public static int cellHeight; // height of one card
	public static int boardRowsUsed;
	/**
	 * Holds the cursor: element 0 stays within 0..gridRows - 1 and element 1 within 0..colCount -
	 * 1, clamped by the direction keys.
	 */
	public static int[] bonusTable2;
	static long lastTickMillis;
	static boolean firstTurn;
	/**
	 * Each entry is a pair of board indices; only the first selectedCount entries are used, in
	 * selection order.
	 */
	public static int[][] selectedCells;
	public static int selectedCount; // number of selected cards
	/**
	 * Seconds left on the countdown; at zero, key handling ends the round.
	 */
	public static int scoreTotal;
	public static int startCount;
	/**
	 * Score drawn at the right of the top bar; it is copied to currentScore[0] when time runs out.
	 */
	public static int hintCount;
	/**
	 * Last direction key, or -1 when none; any other value makes the next draw repaint the board.
	 */
	public static int busyFlag;
	public static boolean needsRedraw;
	public static boolean boardReady;
	public static int colorIndex;
	public static int bonusRoll;
	public static int flagIndexC;
	public static int bestScore;
	public static int flagIndexE;
	// offsets of the saved values inside the save buffer
	public static int bonusOffset;
	public static int bonus2Offset;
	public static int currentPhaseOffset;
	public static int fastModeOffset;
	public static int playerNameOffset;
	public static int gameNameOffset;
	public static int currentLevelOffset;
	public static int difficulty2Offset;
	public static int holdTimerOffset;
	public static int attemptsOffset;
	public static int playerScoresOffset;
	public static int cardDataOffset;
	public static int bestScoresTableOffset;
	public static int bestScoreOffset;
	public static int phaseOffset;
	public static int buttonXOffset;
	public static int bonusLevelOffset;
	public static int energyOffset;
	public static int bonusCountOffset;
	public static int hasSaveOffset;
	public static int isChallengeRunOffset;
	/**
	 * Number of bytes of saveBuffer that go into the record.
	 */
	public static int recordSize;
	static byte[] saveBuffer;
	static int currentLevel;
	static boolean bonusLevel;
	static byte[][] cardData;
	static int phase;
	public static boolean paused;
	public static int bestScore3;
	static int[][] bestScores;
	public static boolean hasSave;
	public static boolean isChallengeRun;
	static String gameName;
	public static String[] labelTexts;
	public static Sprite[] sprites;

	/**
	 * Joins the centres of consecutive selected cards, so nothing is drawn with fewer than two.
	 * Each segment is repeated with one-pixel shifts to make it about three pixels thick. For
	 * example, cards at posX 10 and 40 with cellWidth 20 give centres at x 20 and 50.
	 */
	private static void drawSelectionLines() {
		// draw a thick line through the centres of the selected cards in order
		if (selectedCount >= 2) {
			int prevX = board[selectedCells[0][0]][selectedCells[0][1]].posX + (cellWidth >> 1);
			int prevY = board[selectedCells[0][0]][selectedCells[0][1]].posY + (cellHeight >> 1);
			BaseScreen.graphics.setColor(43244);
			for (int i = 1; i < selectedCount; i++) {
				int x = board[selectedCells[i][0]][selectedCells[i][1]].posX + (cellWidth >> 1);
				int y = board[selectedCells[i][0]][selectedCells[i][1]].posY + (cellHeight >> 1);
				BaseScreen.graphics.drawLine(prevX, prevY, x, y);
				BaseScreen.graphics.drawLine(prevX + 1, prevY + 1, x + 1, y + 1);
				BaseScreen.graphics.drawLine(prevX - 1, prevY - 1, x - 1, y - 1);
				BaseScreen.graphics.drawLine(prevX + 1, prevY - 1, x + 1, y - 1);
				BaseScreen.graphics.drawLine(prevX, prevY + 1, x, y + 1);
				BaseScreen.graphics.drawLine(prevX + 1, prevY, x + 1, y);
				BaseScreen.graphics.drawLine(prevX - 1, prevY, x - 1, y);
				BaseScreen.graphics.drawLine(prevX, prevY - 1, x, y - 1);
				BaseScreen.graphics.drawLine(prevX, prevY + 1, x, y + 1);
				prevX = x;
				prevY = y;
			}
		}
	}

	/**
	 * Moves the cards in each column down over the empty slots below them.
	 */
	private static void collapseColumns() {
		for (int i = 0; i < gridRows; i++) {
			// Counts the empty slots seen so far below the current one; a filled slot at j moves
			// to j + empty. Scanning states 0, -1, 0, -1 from the last index yields -1, -1, 0, 0.
			int empty = 0;
			// scan the column from the bottom up
			for (int j = colCount - 1; j >= 0; j--) {
				if (cellStates[i][j] == -1) {
					empty++;
				} else {
					if (empty > 0) {
						// move the card down by the number of empty slots found below it
						cellStates[i][j + empty] = 0;
						cellStates[i][j] = -1;
						// Only the slot coordinates are copied into the lower card; the Card
						// objects stay in their array cells.
						board[i][j + empty].slotX = board[i][j].slotX;
						board[i][j + empty].slotY = board[i][j].slotY;
					}
				}
			}
		}
	}

	/**
	 * Sums 1..selectedCount, which is n(n+1)/2, then multiplies by 15; three cards give 6 * 15 =
	 * 90 points.
	 */
	private static void addSelectionBonus() {
		int score = 0;
		// each further selected card is worth one more than the one before
		for (int i = 1; i <= selectedCount; i++) {
			score += i;
		}
		hintCount += score * 15;
	}

	/**
	 * Drops the board arrays; type 1 handling reads bonusTable2 directly, so they must be rebuilt
	 * before the board screen handles keys again.
	 */
	private static void clearBoard() {
		// unallocate stuff
		board = null;
		cellStates = null;
		selectedCells = null;
		selectedCells = null;
		bonusTable2 = null;
	}

	/**
	 * Format a time value into a string.
	 */
	private static String formatTime(final int time) {
		// Pads single-digit seconds with a zero: 125 gives "2:05" and 70 gives "1:10".
		int min = time / 60;
		int sec = time % 60;
		if (sec > 9) {
			return new StringBuffer().append(min).append(":").append(sec).toString();
		}
		return new StringBuffer().append(min).append(":0").append(sec).toString();
	}

	/**
	 * Update the basic game screen.
	 */
	private void updateScreen(int type) throws Exception {
		if (type == 0) {
			setPendingMenus(-1, -2);
			frameTick = 8;
			needsRedraw = true;
		}
		// Leaving the screen frees the board unless counter is 14.
		if (type == 3 && counter != 14) {
			clearBoard();
		}
		// input
		if (type == 1) {
			if (paused) {
				return;
			}
			// Once time is up, no key is handled; a panel opens and the score is recorded.
			if (scoreTotal <= 0) {
				// time is up
				openPanel(-1, 415, 1, 21);
				currentScore[0] = hintCount;
				return;
			}
			int key;
			// Key 18 also reaches the switch below, where it falls to default and returns.
			if ((key = BaseScreen.getKey()) == 18 && !firstTurn) {
				lastKey = 17;
				setScreen(14);
				flagTable[5] = 1;
				playSound(0, 4, false);
			}
			switch (key) {
				case 0x0001:
				case 0x0008:// up
					if (bonusTable2[1] > 0) {
						bonusTable2[1]--;
					} // decrement by one if can
					break;
				case 0x0002:
				case 0x000e:// down
					if (bonusTable2[1] < colCount - 1) {
						bonusTable2[1]++;
					} // increment by one if can
					break;
				case 0x0003:
				case 0x000a:// left
					if (bonusTable2[0] > 0) {
						bonusTable2[0]--;
					} // decrement by one if can
					break;
				case 0x0004:
				case 0x000c:// right
					if (bonusTable2[0] < gridRows - 1) {
						bonusTable2[0]++;
					} // increment by one if can
					break;
				case 0x0005:
				case 0x000b:// fire
					// Sets boardReady, which starts the countdown in the type 2 branch.
					boardReady = true;
					selectCurrent();
					break;
				case 0x0007:// top-left
					if (bonusTable2[0] > 0 && bonusTable2[1] > 0) {
						bonusTable2[0]--;
						bonusTable2[1]--;
					}
					break;
				case 0x0009:// top-right
					if (bonusTable2[0] < gridRows - 1 && bonusTable2[1] > 0) {
						bonusTable2[0]++;
						bonusTable2[1]--;
					}
					break;
				case 0x000d:// bottom-left
					if (bonusTable2[0] > 0 && bonusTable2[1] < colCount - 1) {
						bonusTable2[0]--;
						bonusTable2[1]++;
					}
					break;
				case 0x000f:// bottom-right
					if (bonusTable2[0] < gridRows - 1 && bonusTable2[1] < colCount - 1) {
						bonusTable2[0]++;
						bonusTable2[1]++;
					}
					break;
				default:
					// Unrecognised keys return without marking anything for redraw.
					return;
			}
			// This matches every key that got past the switch except fire (5 and 11), so any
			// cursor move clears the selection and requests a board repaint.
			if (key == 7 || key == 8 || key == 9 || key == 10 || key == 12 || key == 13 || key == 14 || key == 15
					|| key == 1 || key == 2 || key == 3 || key == 4) {
				busyFlag = key;
				clearSelection();
			}
		}
		if (type == 2) {
			if (boardReady) {
				// timer counting down once a second
				long time = System.currentTimeMillis() - lastTickMillis;
				if (time >= 1000L || scoreTotal == startCount) {
					if (scoreTotal > 0) {
						lastTickMillis = System.currentTimeMillis();
						--scoreTotal;
						needsRedraw = true;
					}
				}
			}
			// The top bar is repainted for a full redraw or a timer change; the board is repainted
			// for a full redraw or a cursor move.
			if (isRedrawPending() || busyFlag != -1 || needsRedraw) {
				if (isRedrawPending() || needsRedraw) {
					if (needsRedraw && !isRedrawPending()) {
						// limit drawing to the top bar
						BaseScreen.graphics.setClip(0, 0, Viewport.width, 14);
					}
					sprites[6].draw(BaseScreen.graphics, 0, 0, 0, 0);
					// time
					int second = sprites[19].measure(20);
					sprites[19].draw(BaseScreen.graphics, 18, 2 + (second >> 1), 10, 0);
					sprites[1].drawText(BaseScreen.graphics, formatTime(scoreTotal), 2 + second + 5, 10, 6);
					// score
					second = sprites[89].measure(0);
					// The score is right-aligned against Viewport.right, minus the measured width
					// and five pixels.
					sprites[1].drawText(BaseScreen.graphics, new StringBuffer().append("").append(hintCount).toString(),
							Viewport.right - second - 5, 10, 10);
					BaseScreen.graphics.setClip(0, 0, ScreenLayout.SCREEN_WIDTH, ScreenLayout.SCREEN_HEIGHT);
				}
				if (isRedrawPending() || busyFlag != -1) {
					redrawBoard();
				}
				// Cleared after drawing, so later frames skip these repaints until something
				// changes again.
				busyFlag = -1;
				needsRedraw = false;
			}
			// bottom bar
			BaseScreen.graphics.setClip(0, 135, Viewport.width, 17);
			sprites[6].draw(BaseScreen.graphics, 0, 0, 0, 0);
			drawFitted(1, getString(297), ScreenLayout.TEXT_LEFT, 138, ScreenLayout.SCREEN_WIDTH - 22, 10, 17);
			BaseScreen.graphics.setClip(0, 0, ScreenLayout.SCREEN_WIDTH, ScreenLayout.SCREEN_HEIGHT);
		}
	}

	private static void updateMenu(int type) throws Exception {
		if (type == 0) {
			setPendingMenus(-1, -1);
			MenuPanel.show(getString(27), 0);
			stopSound();
		}
		if (type == 1) {
			// When MenuPanel reports it is finished, screen 6 is stored in defaultItem and opened.
			if (MenuPanel.handleKey(getIconForKey(BaseScreen.getKey()))) { // menu done!
				defaultItem = 6;
				setScreen(defaultItem);
			}
		}
		if (type == 2) {
			MenuPanel.draw(BaseScreen.graphics);
		}
		if (type == 4) {
			MenuPanel.setActive(false);
		}
		if (type == 5) {
			MenuPanel.setActive(true);
		}
	}

	private static void setCurrentLevel(int level) {
		currentLevel = level;
	}

	/**
	 * Sets defaults and writes them into saveBuffer between setMode(1) and setMode(0). bestScores
	 * is zeroed only after writeSave, so the buffer keeps the old table until the next save;
	 * openScreen(2) writes it straight away.
	 */
	private static final void resetGame(int newGame) {
		bonus = 1;
		bonus2 = 0;
		currentLevel = 0;
		difficulty2 = 0;
		holdTimer = 0;
		attempts = 0;
		buttonX = 0;
		bonusLevel = true;
		energy = 0;
		bonusCount = 0;
		combo = 0;

		resetScores();
		setMode(1);
		playerScores[0] = 500;
		labelTexts[0] = "PLAYER";
		gameName = "uno";
		bestScore3 = 0;
		phase = 0;
		writeSave(saveBuffer);
		setMode(0);
		// These five fields act as offsets into saveBuffer here, and the values are written
		// directly into it.
		setSaveByte(colorIndex, 1);
		setSaveByte(bonusRoll, 1);
		setSaveByte(flagIndexC, 0);
		setSaveByte(bestScore, 0);
		setSaveByte(flagIndexE, 0);
		for (int i = 0; i < 6; i++) {
			for (int x = 0; x < 5; x++) {
				bestScores[i][x] = 0;
			}
		}
	}

	private static int getSaveByte(int offset) {
		// Bytes are signed, so a stored 200 reads back as -56.
		return saveBuffer[offset];
	}

	private static void setSaveByte(int offset, int theByte) {
		// Keeps only the low eight bits: 300 is stored as 44.
		saveBuffer[offset] = (byte) theByte;
	}

	// writes the game state into the save buffer at the stored offsets
	private static void writeSave(byte[] save) {
		// Always 0, so every field lands exactly at its stored offset.
		int offset = 0;
		// One-byte fields such as this one read back negative above 127.
		save[bonusOffset + offset] = (byte) bonus;
		writeInt(save, bonus2Offset + offset, bonus2);
		save[currentPhaseOffset + offset] = (byte) (currentPhase ? 1 : 0);
		save[fastModeOffset + offset] = (byte) (fastMode ? 1 : 0);
		// save player's name
		if (currentLabel == null) {
			if (labelTexts[0] == null) {
				writeString(save, playerNameOffset + offset, "PLAYER", 6);
			} else {
				writeString(save, playerNameOffset + offset, labelTexts[0], 6);
			}
		}
		// save game's name
		writeString(save, gameNameOffset + offset, gameName, 6);
		save[currentLevelOffset + offset] = (byte) currentLevel;
		save[difficulty2Offset + offset] = (byte) difficulty2;
		save[holdTimerOffset + offset] = (byte) holdTimer;
		save[attemptsOffset + offset] = (byte) attempts;
		int index = playerScoresOffset + offset;
		// Four ints of four bytes each take 16 bytes from playerScoresOffset.
		for (int i = 0; i < 4; i++) {
			writeInt(save, index, playerScores[i]);
			index += 4;
		}
		index = cardDataOffset + offset;
		for (int i = 0; i < 8; i++) {
			// Row lengths are taken from cardData itself, so reading back needs rows of the same
			// lengths.
			for (int j = 0; j < cardData[i].length; j++) {
				save[index++] = cardData[i][j];
			}
		}
		index = bestScoresTableOffset + offset;
		// A 6 by 5 table of ints takes 120 bytes.
		for (int i = 0; i < 6; i++) {
			for (int j = 0; j < 5; j++) {
				writeInt(save, index, bestScores[i][j]);
				index += 4;
			}
		}
		writeInt(save, bestScoreOffset + offset, bestScore3);
		save[phaseOffset + offset] = (byte) phase;
		save[buttonXOffset + offset] = (byte) buttonX;
		save[bonusLevelOffset + offset] = (byte) (bonusLevel ? 1 : 0);
		writeInt(save, energyOffset + offset, energy);
		writeInt(save, bonusCountOffset + offset, bonusCount);
		save[hasSaveOffset + offset] = (byte) (hasSave ? 1 : 0);
		save[isChallengeRunOffset + offset] = (byte) (isChallengeRun ? 1 : 0);
	}

	/**
	 * Mirrors writeSave offset for offset; one-byte fields come back sign-extended.
	 */
	private static void readSave(byte[] save) {
		int offset = 0;
		bonus = save[bonusOffset + offset];
		bonus2 = readInt(save, bonus2Offset + offset);
		currentPhase = save[currentPhaseOffset + offset] == 1;
		fastMode = save[fastModeOffset + offset] == 1;
		// read player info
		if (currentLabel == null) {
			labelTexts[0] = readString(save, playerNameOffset + offset, 6);
			// Zero padding bytes come back as spaces from readString, and trim removes them.
			labelTexts[0] = labelTexts[0].trim();
		}
		gameName = readString(save, gameNameOffset + offset, 6);
		gameName = gameName.trim();
		currentLevel = save[currentLevelOffset + offset];
		difficulty2 = save[difficulty2Offset + offset];
		holdTimer = save[holdTimerOffset + offset];
		attempts = save[attemptsOffset + offset];
		int index = playerScoresOffset + offset;
		for (int i = 0; i < 4; i++) {
			playerScores[i] = readInt(save, index);
			index += 4;
		}
		index = cardDataOffset + offset;
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < cardData[i].length; j++) {
				cardData[i][j] = save[index++];
			}
		}
		index = bestScoresTableOffset + offset;
		for (int i = 0; i < 6; i++) {
			for (int j = 0; j < 5; j++) {
				bestScores[i][j] = readInt(save, index);
				index += 4;
			}
		}
		bestScore3 = readInt(save, bestScoreOffset + offset);
		phase = save[phaseOffset + offset];
		buttonX = save[buttonXOffset + offset];
		bonusLevel = save[bonusLevelOffset + offset] == 1;
		energy = readInt(save, energyOffset + offset);
		bonusCount = readInt(save, bonusCountOffset + offset);
		// These two flags count any nonzero byte as true, while the other flags need exactly 1.
		hasSave = save[hasSaveOffset + offset] != 0;
		isChallengeRun = save[isChallengeRunOffset + offset] != 0;
	}

	/**
	 * Saves (0), loads (1) or resets (2) the persistent data. The flag says whether the record store is written or
	 * read as well.
	 */
	public static void openScreen(int id, int offset, boolean isSave) {
		if (id == 0) { // save
			writeSave(saveBuffer);
			if (isSave) {
				persistToStore(true);
			}
		} else if (id == 1) { // read
			// open settings store
			if (isSave) {
				persistToStore(false);
			}
			readSave(saveBuffer);
		} else if (id == 2) { // reset
			// The reset state is saved to the store at once through the save branch.
			resetGame(0);
			layoutBoard();
			syncSelectedSlots();
			clearProgress();

			openScreen(0, 0, true);
		}
	}

	private static void writeByte(byte[] b, int offset, byte data) {
		// Masking a byte and casting it back leaves it unchanged.
		b[offset] = (byte) (data & 0xff);
	}

	/**
	 * Big-endian: bytes 00 00 01 2C give 300.
	 */
	private static int readInt(byte[] b, int offset) {
		return ((b[offset + 3] & 0xff)) | (((b[offset + 2] & 0xff)) << 8)
				| (((b[offset + 1] & 0xff)) << 16) | (((b[offset] & 0xff)) << 24);
	}

	/**
	 * Most significant byte first, matching readInt; -1 is written as FF FF FF FF.
	 */
	private static void writeInt(byte[] b, int offset, int data) {
		b[offset + 3] = (byte) (data & 0xff);
		b[offset + 2] = (byte) ((data >> 8) & 0xff);
		b[offset + 1] = (byte) ((data >> 16) & 0xff);
		b[offset] = (byte) ((data >> 24) & 0xff);
	}

	/**
	 * Always reads size characters, adding 32 to each byte; byte 33 becomes 'A'.
	 */
	private static String readString(byte[] b, int offset, int size) {
		String d = "";
		for (int i = 0; i < size; i++) {
			d = new StringBuffer().append(d).append((char) (b[offset++] + 32)).toString();
		}
		return d;
	}

	/**
	 * Longer strings are cut to size, and shorter ones are padded with 0, which reads back as a
	 * space. "AB" with size 6 becomes 33, 34, 0, 0, 0, 0.
	 */
	private static void writeString(byte[] b, int offset, String data, int size) {
		for (int i = 0; i < size; i++) {
			if (i >= data.length()) {
				writeByte(b, offset++, (byte) 0);
			} else {
				writeByte(b, offset++, (byte) (data.charAt(i) - 32));
			}
		}
	}

	/**
	 * Writes the save buffer to the record store, or reads it back from there.
	 */
	private static void persistToStore(boolean save) {
		// An empty store gets its first record from the current buffer; on a load, resetGame fills
		// the buffer with defaults first. Otherwise record 1 is replaced or read, and a load
		// replaces saveBuffer with the returned array. Any exception ends the call without
		// reporting it.
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("UNO", true);
			if (rs.getNumRecords() <= 0) {
				if (!save) {
					resetGame(0);
				}
				rs.addRecord(saveBuffer, 0, recordSize);
			} else {
				if (save) {
					rs.setRecord(1, saveBuffer, 0, recordSize);
				} else {
					saveBuffer = rs.getRecord(1);
				}
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (Exception e2) {
				}
			}
			return;
		}
	}
}
