/**
 * Holds the game's shared static state and runs three screen scripts: name entry, statistics and
 * level select. Each script takes a phase index: 0 sets up layout, 1 handles one polled key, 2
 * draws, and 3 (level select only) releases the layout array. Input phases change a cursor and
 * call setRepaintNeeded(true), and draw phases run only while needsRedraw is set. Typed text
 * builds up in cacheKey, either from the on-screen keyboard or by multi-tap, where a pendingChar
 * waits until a timeout or a different key commits it. tickGame sends certain screenIds to pending
 * state 14 before delegating to the base loop.
 */
public final class GameScreen extends BaseCanvas implements HudLayout, GameLayout {
  public static int counter;
  public static int screenId;
  public static int fadeLevel;
  public static boolean playingBack = false;
  public static int gameStage;
  /**
   * Fifteen slots; tickGame sets slot 5 to 1 when it redirects a screen.
   */
  public static int[] flags = new int[15];
  public static int cursorX;
  public static int fadeDir;
  public static int scrollOffset;
  public static int cursorY;
  public static int[] buttonIds;
  public static int columnStart;
  public static int anchor;
  public static int gameMode;
  public static int coinCount;
  public static int bestScore;
  public static boolean boardDirty;
  public static boolean fromSubMenu;
  public static int currentSpriteSet;
  public static int cardBack;
  public static int bestScore2;
  public static Item[] items;
  public static int gameMode2;
  public static int modeCase;
  static int modeCustom;
  public static int playCount;
  public static boolean interacting;
  static boolean cachedViewFlag;
  public static boolean paused;
  public static int timer;
  public static int[] levelData;
  public static int layoutX;
  public static int layoutY;
  public static int layoutWidth;
  public static int layoutHeight;
  public static int layoutMarginX;
  public static int layoutMarginY;
  /**
   * While true, tickGame skips the screen redirect and calls applyMenuDefault on every tick.
   */
  public static boolean dialog;
  public static String[] stringTable;
  public static int assignments;
  // Name being entered
  public static String cacheKey;
  // Maximum length of the entered name
  public static int elapsed;
  // Time after which a pending multi-tap character is committed
  public static int pauseTimeout;
  /**
   * Index of the pending character within its group; -1 means the next press starts at index 0.
   */
  public static int charPosition;
  /**
   * Time in milliseconds of the last multi-tap press, or -1 when no character is pending.
   */
  public static long lastCharTime;
  /**
   * '\0' means no character is pending.
   */
  public static char pendingChar;
  /**
   * Group of the pending character; pressing a key from another group commits it first.
   */
  public static int currentCharSet;
  // Multi-tap character groups, indexed by keyToCharSet
  public static char[][] charMap;
  // Characters of the on-screen keyboard; the last entry deletes
  public static char[] charSet;
  /**
   * Selected on-screen key, laid out in rows of ten.
   */
  public static int keyboardIndex;
  /**
   * Level select coordinates from getOffsetArray, read as x,y pairs; set to null in phase 3.
   */
  public static int[] frameDelays;
  public static Sprite[] sprites;
  static Button altCursor;
  public static boolean needsRedraw;

  /**
   * Commits a pending character to cacheKey and resets the multi-tap state, so the next press
   * begins a fresh character.
   */
  private static void clearPendingChar() {
    if (pendingChar != '\0') {
      cacheKey += pendingChar;
    }
    pendingChar = '\0';
    charPosition = -1;
    lastCharTime = -1L;
  }

  // Multi-tap text entry: repeated presses of one key cycle through its characters
  private static void keyCodeToNum() {
    // A press arriving later than pauseTimeout ms commits the old character first. For example,
    // with pauseTimeout 1000, a press 1200 ms later starts again at index 0 of the group.
    if (lastCharTime != -1L) {
      long nowTime = System.currentTimeMillis() - lastCharTime;
      if (nowTime > pauseTimeout) {
        clearPendingChar();
      }
    }
    // Unmapped keys give -1 and do nothing, but they are still consumed below.
    int setNum = keyToCharSet(pa_keyValue);
    if (setNum != -1) {
      if (currentCharSet != setNum) {
        clearPendingChar();
        currentCharSet = setNum;
      }
      // cycle to position in character array
      charPosition++;
      // Wraps the cycle: a group of three characters gives positions 0, 1, 2, 0.
      if (charPosition >= charMap[setNum].length) {
        charPosition = 0;
      }
      pendingChar = charMap[setNum][charPosition];
      // elapsed is the length cap; runNameEntry sets it to 6.
      if (cacheKey.length() >= elapsed) {
        backspaceName();
      }
      lastCharTime = System.currentTimeMillis();
      setRepaintNeeded(true);
    }
    // Resets the key so the same press is not handled on the next call.
    pa_keyValue = -1;
  }

  // Maps a key code to its character group in charMap, or -1
  private static int keyToCharSet(int keyCode) {
    switch (keyCode) {
      case 34:
        return 25;
      case 35:
        return 23;
      case 36:
        return 6;
      case 37:
        return 7;
      case 38:
        return 16;
      case 39:
        return 24;
      case 40:
        return 8;
      case 41:
        return 9;
      case 42:
        return 19;
      case 43:
        return 1;
      case 44:
        return 27;
      case 45:
        return 11;
      case 47:
        return 0;
      case 48:
        return 26;
      case 49:
        return 2;
      case 50:
        return 3;
      case 51:
        return 4;
      case 52:
        return 12;
      case 53:
        return 13;
      case 54:
        return 14;
      case 55:
        return 20;
      case 56:
        return 21;
      case 57:
        return 22;
      case 58:
        return 18;
      case 59:
        return 17;
      case 63:
        return 27;
      case 64:
        return 15;
      case 65:
        return 0;
      case 66:
        return 23;
      case 67:
        return 21;
      case 68:
        return 12;
      case 69:
        return 2;
      case 70:
        return 13;
      case 71:
        return 14;
      case 72:
        return 15;
      case 73:
        return 7;
      case 74:
        return 16;
      case 75:
        return 17;
      case 76:
        return 18;
      case 77:
        return 25;
      case 78:
        return 24;
      case 79:
        return 8;
      case 80:
        return 9;
      case 81:
        return 10;
      case 82:
        return 3;
      case 83:
        return 11;
      case 84:
        return 4;
      case 85:
        return 6;
      case 86:
        return 22;
      case 87:
        return 19;
      case 88:
        return 20;
      case 89:
        return 5;
      case 90:
        return 1;
      case 95:
        return 10;
      case 8364:
        return 5;
    }

    return -1;
  }

  // Name entry screen: 0 = init, 1 = input, 2 = draw
  private static void runNameEntry(int scriptIndex) throws Exception {
    // The cursor starts on the last key, the delete key, and the name starts as stringTable[0].
    if (scriptIndex == 0) {
      setSelection(-1, 13);
      getOffsetArray(11, 28, halfWidth, halfHeight);
      cacheKey = stringTable[0];
      keyboardIndex = charSet.length - 1; // from 0
      boardDirty = true;
      elapsed = 6;
    }

    if (scriptIndex == 1) {
      int keyCode;
      if ((keyCode = pollKey()) == 18) {
        // confirm the name
        if (getPlayerName().length() >= 3) {
          clearNameEdited();
          setName(0, getPlayerName());
          setPendingState(12);
          fromSubMenu = true;
        }
      } else if (keyCode == 5 || keyCode == 11) {
        // type the selected key, or delete on the last key
        if (keyboardIndex == charSet.length - 1) {
          backspaceName();
        } else if (getPlayerName().length() < 6) {
          cacheKey += charSet[keyboardIndex];
        }
        // The second selection argument is 13 only when the name is long enough to pass the
        // confirm check.
        if (getPlayerName().length() < 3) {
          setSelection(-1, -1);
        } else {
          setSelection(-1, 13);
        }
        setRepaintNeeded(true);
      } else if (keyCode == 8 || keyCode == 1) {
        // Moves up only if a row exists above; index 25 becomes 15, and index 5 stays where it is.
        if (keyboardIndex - 10 >= 0) {
          // one row up
          keyboardIndex -= 10;
          setRepaintNeeded(true);
        }
      } else if (keyCode == 14 || keyCode == 2) {
        // Moves down only onto an existing key, so a short last row blocks the move.
        if (keyboardIndex + 10 < charSet.length) {
          // one row down
          keyboardIndex += 10;
          setRepaintNeeded(true);
        }
      } else if (keyCode == 10 || keyCode == 3) {
        // Column 0 keys cannot move further left.
        if (keyboardIndex % 10 != 0) {
          // one key left
          keyboardIndex--;
          setRepaintNeeded(true);
        }
      } else if (keyCode == 12 || keyCode == 4) {
        // Stops at column 9 and at the last key. For example, index 9 stays because (9+1)%10 is 0.
        if ((keyboardIndex + 1) % 10 != 0 && keyboardIndex < charSet.length - 1) {
          // one key right
          keyboardIndex++;
          setRepaintNeeded(true);
        }
      }
    }

    // Draws once per repaint request, then clears the flag.
    if (scriptIndex == 2 && needsRedraw) {
      sprites[11].drawFrame(BaseCanvas.t_send_id, 28, halfWidth, halfHeight, 0);
      drawText(BaseCanvas.t_send_id, 1, getText(306), rightEdgeA - 10, buttonIds[2], buttonIds[3], 3);
      sprites[1].drawString(BaseCanvas.t_send_id, getNameWithCursor(), buttonIds[4], buttonIds[5] + 0, 3);
      // The hint text shows only while the name is too short to confirm.
      if (getPlayerName().length() < 3) {
        drawText(BaseCanvas.t_send_id, 1, getText(353),
            MenuLayout.rightEdgeB, buttonIds[6], buttonIds[7], 3);
      }
      drawKeyboard();
      needsRedraw = false;
    }
  }

  /**
   * Lays keys out on a grid that starts at (16,17) with a 32-pixel step and wraps every ten keys.
   * Index 12 is in row 1, column 2, which gives x=80 and y=49. The last key is shifted 16 pixels
   * further and drawn with two frames: 3 and 5 when selected, 1 and 4 when not. Other keys use
   * frame 2 when selected and frame 0 when not.
   */
  private static void drawKeyboard() {
    int x = 16;
    int y = 17;
    final int length = charSet.length;
    for (int i = 0; i < length; i++) {
      char c = charSet[i];
      if (i == keyboardIndex) {
        if (i == length - 1) {
          x += 16;
          sprites[100].drawFrame(BaseCanvas.t_send_id, 3, x, y, 0);
          sprites[100].drawFrame(BaseCanvas.t_send_id, 5, x, y, 0);
        } else {
          sprites[100].drawFrame(BaseCanvas.t_send_id, 2, x, y, 0);
        }
      } else {
        if (i == length - 1) {
          x += 16;
          sprites[100].drawFrame(BaseCanvas.t_send_id, 1, x, y, 0);
          sprites[100].drawFrame(BaseCanvas.t_send_id, 4, x, y, 0);
        } else {
          sprites[100].drawFrame(BaseCanvas.t_send_id, 0, x, y, 0);
        }
      }
      sprites[1].drawString(BaseCanvas.t_send_id, c + "", x, y, 3);
      // ten keys per row
      if ((i + 1) % 10 == 0) {
        y += 32;
        x = 16;
      } else {
        x += 32;
      }
    }
  }

  // Statistics screen: 0 = init, 1 = input, 2 = draw
  private static void runStats(int scriptIndex) throws Exception {
    if (scriptIndex == 0) {
      setSelection(15, 13);
      getOffsetArray(11, 39, halfWidth, halfHeight);
      cursorX = 0;
    }

    if (scriptIndex == 1) {
      int keyCode;
      if ((keyCode = pollKey()) != -1) {
        // cursorX is clamped to 0..1, one value for each of the two buttons.
        if (keyCode == 1 || keyCode == 8) {
          cursorX--;
          if (cursorX < 0) {
            cursorX = 0;
          }
          setRepaintNeeded(true);
        } else if (keyCode == 2 || keyCode == 14) {
          cursorX++;
          if (cursorX > 1) {
            cursorX = 1;
          }
          setRepaintNeeded(true);
        } else if (keyCode == 5
            || keyCode == 11
            || keyCode == 18) {
          // Plays the sound, then moves to state 36 or 37 depending on the highlighted button.
          playSound(0, 4, false);
          switch (cursorX) {
            case 0:
              setPendingState(36);
              break;
            case 1:
              setPendingState(37);
              break;
            default:
              break;
          }
        } else if (keyCode == 19) {
          setPendingState(11);
        }
      }
    }

    // isChallengeMode returns needsRedraw, so this draws only after a repaint request. This phase
    // does not clear the flag.
    if (scriptIndex == 2 && isChallengeMode()) {
      drawBackground(316);
      sprites[11].drawFrame(BaseCanvas.t_send_id, 39, halfWidth, halfHeight, 0);
      sprites[1].drawString(BaseCanvas.t_send_id, sprites[1].fitText(getText(319), MenuLayout.thirdWidthOffset),
          buttonIds[0], buttonIds[1], 6);
      sprites[1].drawString(BaseCanvas.t_send_id, "" + getPercentComplete() + "%", buttonIds[2], buttonIds[3], 10);
      sprites[1].drawString(BaseCanvas.t_send_id, sprites[1].fitText(getText(413), MenuLayout.thirdWidthOffset),
          buttonIds[4], buttonIds[5], 6);
      sprites[1].drawString(BaseCanvas.t_send_id, "" + coinCount, buttonIds[6], buttonIds[7], 10);
      sprites[1].drawString(BaseCanvas.t_send_id, sprites[1].fitText(getText(414), MenuLayout.thirdWidthOffset),
          buttonIds[8], buttonIds[9], 6);
      sprites[1].drawString(BaseCanvas.t_send_id, "" + bestScore, buttonIds[10], buttonIds[11], 10);
      sprites[1].drawString(BaseCanvas.t_send_id, sprites[1].fitText(getText(321), MenuLayout.thirdWidthOffset),
          buttonIds[12], buttonIds[13], 6);
      sprites[1].drawString(BaseCanvas.t_send_id, "" + bestScore2, buttonIds[14], buttonIds[15], 10);
      sprites[1].drawString(BaseCanvas.t_send_id, getText(320), buttonIds[16], buttonIds[17], 6);
      // Achievements are shown out of a fixed total of 25.
      sprites[1].drawString(BaseCanvas.t_send_id, "" + countAchieved() + "/" + 25, buttonIds[18],
          buttonIds[19], 10);
      // Frame 11 marks the highlighted button and frame 10 the other one.
      sprites[7].drawFrame(BaseCanvas.t_send_id, 10 + (cursorX == 0 ? 1 : 0), buttonIds[20], buttonIds[21], 0);
      sprites[1].drawString(BaseCanvas.t_send_id, getText(322), buttonIds[20], buttonIds[21] + 0, 3);
      sprites[7].drawFrame(BaseCanvas.t_send_id, 10 + (cursorX == 1 ? 1 : 0), buttonIds[22], buttonIds[23], 0);
      sprites[1].drawString(BaseCanvas.t_send_id, getText(431), buttonIds[22], buttonIds[23] + 0, 3);
    }
  }

  private static int getPercentComplete() {
    final int totalStars = totalStars();
    // Integer percent of 90 stars, rounded down: 45 stars gives 50, and 89 gives 98.
    return totalStars * 100 / 90;
  }

  // Level select screen: 0 = init, 1 = input, 2 = draw, 3 = cleanup
  private static void runLevelSelect(int scriptIndex) throws Exception {
    if (scriptIndex == 0) {
      setSelection(-1, 13);
      frameDelays = getOffsetArray(11, 48, halfWidth, halfHeight);
    }

    if (scriptIndex == 3) {
      frameDelays = null;
    }

    int keyCode;
    // Because of short-circuit evaluation, pollKey runs only in phase 1; keys 5, 11 or 18 call
    // setCursor(18, 2).
    if (scriptIndex == 1
        && ((keyCode = pollKey()) == 5
            || keyCode == 11
            || keyCode == 18)) {
      setCursor(18, 2);
    }

    if (scriptIndex == 2 && isChallengeMode()) {
      drawBackground(-1);
      sprites[11].drawFrame(BaseCanvas.t_send_id, 48, halfWidth, halfHeight, 0);
      sprites[45].drawFrame(BaseCanvas.t_send_id, 7, frameDelays[0], frameDelays[1], 0);
      sprites[1].drawString(BaseCanvas.t_send_id, getText(433), frameDelays[0], frameDelays[1], 3);
      sprites[45].drawFrame(BaseCanvas.t_send_id, 0, frameDelays[2], frameDelays[3], 0);
      // The board is drawn at the second coordinate pair, on top of frame 0.
      drawBoard(BaseCanvas.t_send_id, 0, frameDelays[2], frameDelays[3]);
      drawText(BaseCanvas.t_send_id, 1, getText(434), MenuLayout.rightEdgeC, frameDelays[4], frameDelays[5], 3);
    }
  }

  public static void setRepaintNeeded(boolean b) {
    needsRedraw = b;
  }

  /**
   * Returns the repaint flag; it is the same value that setRepaintNeeded writes.
   */
  public static boolean isChallengeMode() {
    return needsRedraw;
  }

  /**
   * Marks both the board and the screen as needing a redraw.
   */
  private static void resetFlags() {
    boardDirty = true;
    needsRedraw = true;
  }

  private static boolean isSoundEnabled() {
    return BaseCanvas.soundEnabled;
  }

  protected final void tickGame() {
    // && binds tighter than ||, so the redirect covers screen 15 when gameMode2 is not 2, screens
    // 16 and 17, and screen 34 when assignments is -1. The current screen is saved in
    // currentSpriteSet before state 14 is requested.
    if (!dialog && (screenId == 15 && gameMode2 != 2 || screenId == 16 || screenId == 17 || screenId == 34 && assignments == -1)) {
      currentSpriteSet = screenId;
      flags[5] = 1;
      setPendingState(14);
    }

    if (dialog) {
      applyMenuDefault();
    }
    super.tickGame();
  }

  protected final void paintGame() {
    super.paintGame();
  }

  GameScreen(Object object, Object s) {
    super(object, s);
    // Maps key codes to game key values. Several values have two codes, for example 49 and 69 both
    // give 7, and 50 and 82 both give 8.
    BaseCanvas.bindKey(false, 50, 8);
    BaseCanvas.bindKey(false, 52, 10);
    BaseCanvas.bindKey(false, 54, 12);
    BaseCanvas.bindKey(false, 56, 14);
    BaseCanvas.bindKey(false, 53, 11);
    BaseCanvas.bindKey(false, 49, 7);
    BaseCanvas.bindKey(false, 69, 7);
    BaseCanvas.bindKey(false, 50, 8);
    BaseCanvas.bindKey(false, 82, 8);
    BaseCanvas.bindKey(false, 51, 9);
    BaseCanvas.bindKey(false, 84, 9);
    BaseCanvas.bindKey(false, 52, 10);
    BaseCanvas.bindKey(false, 68, 10);
    BaseCanvas.bindKey(false, 53, 11);
    BaseCanvas.bindKey(false, 70, 11);
    BaseCanvas.bindKey(false, 54, 12);
    BaseCanvas.bindKey(false, 71, 12);
    BaseCanvas.bindKey(false, 55, 13);
    BaseCanvas.bindKey(false, 88, 13);
    BaseCanvas.bindKey(false, 56, 14);
    BaseCanvas.bindKey(false, 67, 14);
    BaseCanvas.bindKey(false, 57, 15);
    BaseCanvas.bindKey(false, 86, 15);
    BaseCanvas.bindKey(false, 48, 6);
    // State is reset before screenId is set to 1, so the first screen is not overwritten by
    // resetState.
    resetState();
    screenId = 1;
  }

  final void initLevel3() throws Exception {
    // Loading runs before finishing, in that order.
    handleLoading();
    finishLoading();
  }
}
