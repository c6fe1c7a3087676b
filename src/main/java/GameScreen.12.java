/*
 * Runs a solitaire-style card round, an achievement system and a few helper screens, all through
 * static state shared by every method. The round deals a deck into slots, and the player moves
 * slot tops onto the hand when color or number matches. Streak, score and end-result codes feed a
 * delayed result message. Achievements are bit flags plus progress counters with a queue of fresh
 * unlocks, persisted as one record whenever markDirty has been called. Screen handlers take a
 * control code: 0 initialises, 1 reads keys, 2 draws, and 3 releases the round.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends BaseCanvas implements HudLayout, GameLayout {
  public static int mode;
  public static int cursorY4;
  public static boolean paused = false;
  public static int blinkTick;
  public static int[] flags = new int[15]; //重要属性标志区

  public static int cursorIndex;
  public static int[] buttonIds;
  public static int choice;
  public static int countdown;

  public static ItemList activeSlot;

  public static Card activePanel;
  public static Item[] players;
  public static int bestScore;
  public static int currentPlayer;
  public static int turnTimer;

  public static int baseLevel;
  public static int gameMode;
  public static boolean inputLocked;
  static boolean cachedViewFlag;

  static int[] choiceSlots;
  static int[] roundPoints;

  static int bonusCount;
  public static int[] colorSequence;

  public static int offPile;
  public static int gameTick;
  public static int goldEarned;
  public static int goalCount;
  public static int musicIndex;
  public static int highScore;
  public static int bestTime2;
  public static int lastRow;
  public static int lastCol;
  public static int hintCount;
  public static int dropCount;
  public static int moveCount;
  public static int offCardA;
  public static int battleRound;
  public static int offCardC;
  public static int offCardD;
  public static int comboCount2;
  public static int lifeCount;
  public static int offNote;
  public static int bossCount;
  public static int offAnim;
  public static int levelStars;
  public static int cursorFrame;
  public static int cornerCount;
  public static int bidPosition;

  static byte transitionType;
  public static boolean busy;
  public static int endCode;
  public static int currentWorld;
  public static int pageSize;
  public static int curPageCount;
  public static int checkPageIndex;

  static int[][] bonusTable;
  static int[][] thresholdTable; //成就阈值表
  static int[] handRanks; //待提示的已解锁成就 ID 队列

  /**
   * Count of IDs waiting in handRanks, and also the index that pushUnlock writes to next.
   */
  static int pendingEffects;
  /**
   * One bit per achievement ID up to 33; higher IDs are stored in achBitsHigh at bit ID minus 33.
   */
  static int achBitsLow;
  static int achBitsHigh;
  /**
   * Progress counters: progressA drives type 22, progressD type 23, progressC type 24; progressB
   * is only reset, saved and loaded here.
   */
  static int progressA;
  static int progressB;
  static int progressC;
  static int progressD;
  /**
   * Number of changes since the last save; saveIfDirty writes the record once and clears it.
   */
  static int dirtyCount;
  public static int keyCol;
  public static int levelCol;
  public static int modeTeam;
  public static int defaultVariant;
  public static int defaultTimer;
  public static int defaultSpeed;
  public static int rangeEndOffset;
  public static int[][] cardDefs;
  public static String[] labels;
  public static String lastMessage;
  public static int delayTimer;
  public static boolean isNetworkGame;
  /**
   * Selected position; slot indices run 0 to maxRounds-1, and the value maxRounds selects the draw
   * pile.
   */
  public static int selIndex;
  /**
   * Holds the last slot index while the pile is selected, so toggling back returns to it.
   */
  public static int losses;
  /**
   * Pile draws left this round, set from turnOrder[currentWorld] in initLevel2.
   */
  public static int draws;
  public static int[] turnOrder;
  public static int maxScore;
  public static int bonusA;
  public static int bestStreak;
  public static int bonusC;
  /**
   * -1 when idle; otherwise a pending result code (311 stuck, 312 cleared) that handleInput shows
   * once maxTimeMs has passed.
   */
  public static int lastKey;
  public static int maxTimeMs;
  public static int maxRounds;
  public static int cardsPerSlot;
  public static ItemList[] slots;
  public static ItemList deck;
  public static ItemList hand;
  /**
   * Position whose highlight must be erased on the next partial redraw; -1 means nothing is stale.
   */
  public static int lastActive;
  public static boolean isHelpOpen;
  public static boolean isSettingsOpen;
  /**
   * Time since the last successful move; tickTimer ends the streak once it reaches 4000.
   */
  public static int streakTimer;
  public static boolean isQuitPending;
  /**
   * Committed characters of the name being typed; pendingChar holds one extra uncommitted
   * character, or '\0' for none.
   */
  public static String cacheKey;
  /**
   * Name length limit used by getNameWithCursor: the trailing underscore shows only while the name
   * is shorter.
   */
  public static int elapsed;
  public static char pendingChar;
  public static Sprite[] sprites;
  public static boolean checkShouldRepaint; // 页面需要重绘

  private static void handlePaging(int iCtrlCode) throws Exception {
    // Init: the page count uses integer division, so 25 rows with pageSize 2 give 12 pages and the
    // last row gets no page.
    if (iCtrlCode == 0) {
      checkShouldRepaint = true;
      setSelection(15, -1);
      checkPageIndex = 0;
      curPageCount = bonusTable.length / pageSize;
    }

    if (iCtrlCode == 1) {
      int iKey = BaseCanvas.getKey();

      // Keys 18, 5 and 11 are ignored. Keys 3 and 10 page back and 12 and 4 page forward, each
      // clamped to 0..curPageCount-1 with no wrap.
      if (iKey != 18 && iKey != 5 && iKey != 11) {
        switch (iKey) {
          case 10:
          case 3:
            if (checkPageIndex > 0) {
              checkPageIndex--;
              checkShouldRepaint = true;
            }
            break;
          case 12:
          case 4:
            if (checkPageIndex < curPageCount - 1) {
              checkPageIndex++;
              checkShouldRepaint = true;
            }
            break;
          case 19: {
            setPendingState(39);
            break;
          }
        }
      }
    }

    // Drawing happens only while checkShouldRepaint is set, which init and every page change do.
    if (iCtrlCode == 2 && checkShouldRepaint) {
      drawBackground(0x40);

      // Title and description text IDs sit in two parallel blocks offset by the page index, so
      // page 2 uses texts 357 and 382.
      String title = getText(355 + checkPageIndex);
      String descrip = getText(380 + checkPageIndex);

      sprites[1].setPalette(0x04);
      String wrappedTitle = sprites[1].wrapText(title, 300);
      sprites[1].drawWrappedText(BaseCanvas.gfx, wrappedTitle, 160, 40, 17);

      sprites[1].setPalette(0x00);
      String wrappedDesc = sprites[1].wrapText(descrip, 300);
      sprites[1].drawWrappedText(BaseCanvas.gfx, wrappedDesc, 160, 180, 17);

      // A locked achievement shows the generic frame 0 of sprite 94; an unlocked one shows its own
      // frame in sprite 99.
      if (!isAchieved(checkPageIndex)) {
        sprites[94].drawFrame(BaseCanvas.gfx, 0, 160, 130, 0);
      } else {
        sprites[99].drawFrame(BaseCanvas.gfx, checkPageIndex, 160, 130, 0);
      }

      String pageStr = (checkPageIndex + 1) + "/" + curPageCount;
      sprites[1].drawText(BaseCanvas.gfx, pageStr, BaseCanvas.getCanvasWidth() >> 1, MenuLayout.lowerMargin, 3);

      BaseCanvas.setColor(0x00FFFF00);
      // Each arrow is drawn only when a page exists in that direction, matching the key clamping
      // above.
      if (checkPageIndex > 0) {
        BaseCanvas.fillTriangle(70, MenuLayout.lowerMargin,
                76, MenuLayout.lowerMargin - 8, 76, MenuLayout.lowerMargin + 8);
      }
      BaseCanvas.setColor(0x00FFFF00);
      if (checkPageIndex < curPageCount - 1) {
        BaseCanvas.fillTriangle(BaseCanvas.getCanvasWidth() - 70, MenuLayout.lowerMargin,
                BaseCanvas.getCanvasWidth() - 76, MenuLayout.lowerMargin - 8,
                BaseCanvas.getCanvasWidth() - 76, MenuLayout.lowerMargin + 8);
      }
    }
  }

  /**
   * Appends to the unlock queue; the caller must keep pendingEffects below handRanks.length.
   */
  private static void pushUnlock(int achievId) {
    handRanks[pendingEffects] = achievId;
    pendingEffects++;
  }

  /**
   * Takes the oldest ID from the front and shifts the rest down one place; the last slot keeps its
   * old value, and pendingEffects tracks the real length.
   */
  private static int popUnlock() {
    int achiId = handRanks[0];
    for (int i = 1; i < handRanks.length; i++) {
      handRanks[i - 1] = handRanks[i];
    }
    pendingEffects--;
    return achiId;
  }

  /**
   * Clears all progress and marks it dirty so the next saveIfDirty persists the empty state; it
   * reloads the tables first, unlike resetCounters2.
   */
  private static void resetAchievements() {
    loadTables();
    achBitsLow = 0;
    achBitsHigh = 0;
    progressA = 0;
    progressB = 0;
    progressC = 0;
    progressD = 0;
    pendingEffects = 0;
    for (int i = 0; i < handRanks.length; i++) {
      handRanks[i] = -1;
    }
    markDirty();
  }

  private static void resetCounters2() {
    achBitsLow = 0;
    achBitsHigh = 0;
    progressA = 0;
    progressB = 0;
    progressC = 0;
    progressD = 0;
    pendingEffects = 0;
    for (int i = 0; i < handRanks.length; i++) {
      handRanks[i] = -1;
    }
    markDirty();
  }


  /**
   * Both tables come from resources 0x0B and 0x0C and are passed through compactRows before use;
   * bonusTable sets the paging count and thresholdTable the unlock limits.
   */
  private static void loadTables() {
    int[][] finalTable = (int[][]) BaseCanvas.loadResource(0x0B);
    bonusTable = (int[][]) finalTable;

    int[][] finalTable2 = (int[][]) BaseCanvas.loadResource(0x0C);
    thresholdTable = (int[][]) finalTable2;
    bonusTable = compactRows(bonusTable);
    thresholdTable = compactRows(thresholdTable);
  }

  private static void checkAchievement(int iAchievType, int iScore) {
    // 成就条件判断，iScore 用于按分数达成的成就
    BaseCanvas.log(new StringBuffer().append("Checking achievement ").append(iAchievType).toString());

    // Types 0 to 4 unlock when canUnlock(type + 1) is true; types 5 to 11 always unlock when
    // checked.
    switch (iAchievType) {
      case 0: {
        BaseCanvas.log(new StringBuffer().append("isVenueUnlocked(1):").append(canUnlock(1)).toString());
        if (canUnlock(1)) {
          unlockAchievement(iAchievType);
        }
        break;
      }
      case 1: {
        BaseCanvas.log(new StringBuffer().append("isVenueUnlocked(2):").append(canUnlock(2)).toString());
        if (canUnlock(2)) {
          unlockAchievement(iAchievType);
        }
        break;
      }
      case 2: {
        if (canUnlock(3)) {
          unlockAchievement(iAchievType);
        }
        break;
      }
      case 3: {
        if (canUnlock(4)) {
          unlockAchievement(iAchievType);
        }
        break;
      }
      case 4: {
        if (canUnlock(5)) {
          unlockAchievement(iAchievType);
        }
        break;
      }
      case 5: {
        unlockAchievement(iAchievType);
        break;
      }
      case 6: {
        unlockAchievement(iAchievType);
        break;
      }
      case 7: {
        unlockAchievement(iAchievType);
        break;
      }
      case 8: {
        unlockAchievement(iAchievType);
        break;
      }
      case 9: {
        unlockAchievement(iAchievType);
        break;
      }
      case 10: {
        unlockAchievement(iAchievType);
        break;
      }
      case 11: {
        unlockAchievement(iAchievType);
        break;
      }
      // Score types compare iScore with column 0 of a threshold row: types 12 to 18 use rows 0 to
      // 6, and types 19 to 21 jump to rows 13 to 15.
      case 12: {
        if (iScore >= thresholdTable[0][0]) {
          unlockAchievement(iAchievType);
        }
        break;
      }
      case 13: {
        if (iScore >= thresholdTable[1][0]) {
          unlockAchievement(iAchievType);
        }
        break;
      }
      case 14: {
        if (iScore >= thresholdTable[2][0]) {
          unlockAchievement(iAchievType);
        }
        break;
      }
      case 15: {
        if (iScore >= thresholdTable[3][0]) {
          unlockAchievement(iAchievType);
        }
        break;
      }
      case 16: {
        if (iScore >= thresholdTable[4][0]) {
          unlockAchievement(iAchievType);
        }
        break;
      }
      case 17: {
        if (iScore >= thresholdTable[5][0]) {
          unlockAchievement(iAchievType);
        }
        break;
      }
      case 18: {
        if (iScore >= thresholdTable[6][0]) {
          unlockAchievement(iAchievType);
        }
        break;
      }
      case 19: {
        if (iScore >= thresholdTable[13][0]) {
          unlockAchievement(iAchievType);
        }
        break;
      }
      case 20: {
        if (iScore >= thresholdTable[14][0]) {
          unlockAchievement(iAchievType);
        }
        break;
      }
      case 21: {
        if (iScore >= thresholdTable[15][0]) {
          unlockAchievement(iAchievType);
        }
        break;
      }
      // Counter types add one per call until the threshold in rows 19 to 21 is reached. With a
      // threshold of 10, the 10th call unlocks and later calls stop counting.
      case 22: {
        if (progressA < thresholdTable[19][0]) {
          progressA++;
          if (progressA >= thresholdTable[19][0]) {
            unlockAchievement(iAchievType);
          }
        }
        break;
      }
      case 23: {
        if (progressD < thresholdTable[20][0]) {
          progressD++;
          if (progressD >= thresholdTable[20][0]) {
            unlockAchievement(iAchievType);
          }
        }
        break;
      }
      case 24: {
        if (progressC < thresholdTable[21][0]) {
          progressC++;
          if (progressC >= thresholdTable[21][0]) {
            unlockAchievement(iAchievType);
          }
        }
        break;
      }
      default: {
        new StringBuffer().append(" Unknown type ").append(iAchievType);
        break;
      }
    }

    // Marks dirty on every call, even for unknown types or when nothing changed.
    markDirty();
  }

  // 成就 ID 大于 33 的存于高位字，其余存于低位字
  private static boolean isAchieved(int iAchiID) {
    new StringBuffer().append(" param error iAchievType ").append(iAchiID);
    boolean result = false;
    int testSuf1 = 0;
    int testSuf2 = 0;
    int testPerf = 0;
    // The ID picks the word and the bit: ID 5 tests 1<<5 = 32 in achBitsLow, and ID 35 tests 1<<2
    // = 4 in achBitsHigh.
    if (iAchiID > 33) {
      testPerf = achBitsHigh;
      testSuf2 = 0x01 << iAchiID - 33;
    } else {
      testPerf = achBitsLow;
      testSuf1 = 0x01 << iAchiID;
    }
    if ((testPerf & ((iAchiID > 33) ? testSuf2 : testSuf1)) != 0) {
      result = true;
    }
    return result;
  }

  /**
   * Sets the achievement's bit and queues the ID only when the bit was clear before, so repeated
   * unlocks never add duplicate notifications.
   */
  private static void unlockAchievement(int iAchiID) {
    boolean addedstate = false;
    new StringBuffer().append(" param error iAchievType ").append(iAchiID);
    int testSuf1 = 0;
    int testSuf2 = 0;
    int testPerf = 0;
    int addedstate2 = 0;
    if (iAchiID > 33) {
      testPerf = achBitsHigh;
      testSuf2 = 0x01 << iAchiID - 33;
    } else {
      testPerf = achBitsLow;
      testSuf1 = 0x01 << iAchiID;
    }
    // OR-ing in the bit and comparing with the stored word shows whether this call changed
    // anything.
    addedstate2 = testPerf | ((iAchiID > 33) ? testSuf2 : testSuf1);
    if (iAchiID > 33) {
      if (addedstate2 != achBitsHigh) {
        addedstate = true;
      }
    } else if (addedstate2 != achBitsLow) {
      addedstate = true;
    }
    if (!addedstate) {
    } else {
      pushUnlock(iAchiID);
    }
    if (iAchiID > 33) {
      achBitsHigh = addedstate2;
    } else {
      achBitsLow = addedstate2;
    }
  }

  private static void saveIfDirty() {
    if (dirtyCount > 0) {
      dirtyCount = 0;
      saveAchievements();
    }
  }

  private static void markDirty() {
    dirtyCount++;
  }

  private static void saveAchievements() {
    int stateEffects = 0;
    // 7 个 int 状态值，后接通知队列
    byte[] buf = new byte[28 + (handRanks.length * 4)];
    int writePos = 0;
    writePos = BaseCanvas.writeInt(buf, writePos, achBitsLow);
    writePos = BaseCanvas.writeInt(buf, writePos, achBitsHigh);
    writePos = BaseCanvas.writeInt(buf, writePos, progressA);
    writePos = BaseCanvas.writeInt(buf, writePos, progressB);
    writePos = BaseCanvas.writeInt(buf, writePos, progressC);
    // pendingEffects is stored between progressC and progressD; this order is part of the record
    // format.
    writePos = BaseCanvas.writeInt(buf, writePos, pendingEffects);
    writePos = BaseCanvas.writeInt(buf, writePos, progressD);
    for (int i = 0; i < handRanks.length; i++) {
      writePos = BaseCanvas.writeInt(buf, writePos, handRanks[i]);
    }
    BaseCanvas.log("SAVE UNO ACHIEVEMENTS TO RMS ....");
    String recordName = "ACHIEVEMENTS";
    BaseCanvas.saveRecord("ACHIEVEMENTS", buf);
  }

  private static void loadAchievements() {
    int statePerf = 0;
    loadTables();
    BaseCanvas.log("LOADING ACHIEVEMENTS FROM RMS ....");
    String recordName = "ACHIEVEMENTS";
    BaseCanvas.log("ACHIEVEMENTS");
    byte[] record = BaseCanvas.loadRecord(recordName);
    // With no record yet, the defaults are written into memory and marked dirty, so the next save
    // creates the record.
    if (record == null) {
      resetAchievements();
      return;
    }
    achBitsLow = BaseCanvas.readInt(record, 0);
    statePerf += 4;
    achBitsHigh = BaseCanvas.readInt(record, 4);
    statePerf += 4;
    progressA = BaseCanvas.readInt(record, 8);
    statePerf += 4;
    progressB = BaseCanvas.readInt(record, 12);
    statePerf += 4;
    progressC = BaseCanvas.readInt(record, 16);
    statePerf += 4;
    pendingEffects = BaseCanvas.readInt(record, 20);
    statePerf += 4;
    progressD = BaseCanvas.readInt(record, 24);
    statePerf += 4;
    // Queue entries start at offset 28, right after the seven header ints.
    for (int i = 0; i < handRanks.length; i++) {
      handRanks[i] = BaseCanvas.readInt(record, statePerf);
      statePerf += 4;
    }
  }

  /**
   * Counts only IDs 0 to 24, all in achBitsLow, which are the 25 types that checkAchievement
   * handles.
   */
  private static int countAchieved() {
    int result = 0;
    for (int i = 0; i < 25; i++) {
      if (isAchieved(i)) {
        result++;
      }
    }
    return result;
  }

  /**
   * Matches the numeric key and the level against columns keyCol and levelCol of cardDefs, and
   * returns the modeTeam column of the first match, or -1.
   */
  private static int findAchievementId(String lenSuf, int iClass) {
    int compVal = parseKey(lenSuf);
    int code = -1;
    for (int rowId = 0; rowId < cardDefs.length; rowId++) {
      if (compVal == cardDefs[rowId][keyCol]
              && iClass == cardDefs[rowId][levelCol]) {
        return cardDefs[rowId][modeTeam];
      }
    }
    return code;
  }

  /**
   * Drops the first character and parses the rest, so "A12" gives 12; Integer.parseInt throws
   * NumberFormatException if the rest is not a number.
   */
  private static int parseKey(String lenVal) {
    String numberPart = lenVal.substring(1);
    return Integer.parseInt(numberPart);
  }

  /**
   * Pending positions must be applied before the groups are reset and reloaded from their ranges.
   */
  private static void refreshSlots() {
    applyPending();
    Sprite.resetGroup(defaultVariant);
    Sprite.resetGroup(defaultSpeed);
    Sprite.loadGroup(defaultVariant, defaultTimer);
    Sprite.loadGroup(defaultSpeed, rangeEndOffset);
  }

  private static void applyPending() {
    // Covers the groups from defaultVariant up to, but not including, defaultSpeed; an entry of -1
    // means no pending position.
    for (int i = defaultVariant; i < defaultSpeed; i++) {
      if (Sprite.pendingPositions[i] != null) {
        for (int j = 0; j < Sprite.pendingPositions[i].length; j++) {
          int id1 = i;
          int id2 = j;
          Sprite s = Sprite.groupSprites[id1][id2];
          short p = Sprite.pendingPositions[id1][id2];
          if (s != null && p != (short) -1) {
            // 高位为 x，低 10 位为 y
            int offx = p >> 10;
            int offy = p & 0x3FF;
            s.setPosition(offx, offy);
          }
        }
      }
    }
  }

  /**
   * Draws three distinct text IDs from randomInt(325, 346) and stores the texts in labels[1] to
   * labels[3].
   */
  private static void pickRandomNames() {
    int[] seed = {-1, -1, -1};
    for (int i = 0; i < seed.length; i++) {
      seed[i] = BaseCanvas.randomInt(325, 346);
      int check = i - 1;

      // 与之前的结果重复时重新抽取并从头比较
      while (check >= 0) {
        // When a duplicate is found the value is redrawn and the check restarts from i-1, so the
        // new value is compared with every earlier pick again.
        if (seed[i] == seed[check]) {
          seed[i] = BaseCanvas.randomInt(325, 346);
          check = i - 1;
          continue;
        }
        check--;
      }
    }
    for (int i = 0; i < seed.length; i++) {
      labels[i + 1] = getText(seed[i]);
        // A missing text becomes "", so labels never hold null for these three places.
        if (labels[(i + 1)] == null) {
            labels[(i + 1)] = "";
        }
    }

  }

  /**
   * Stores the name, then repeats the current transition through handleAction so the new label
   * takes effect.
   */
  private static void setName(int iRankID, String sName) {
    labels[iRankID] = sName;
    handleAction(0, transitionType, true);
  }

  public static void drawTruncatedText(Graphics g, int iSprITente, String trunc, int x, int y, int anchor) {
    sprites[1].setPalette(0x00);

    sprites[iSprITente].measureText(trunc);
    int wid;
    // Text wider than 55 pixels is cut to its first three characters plus "...".
    if ((wid = Sprite.getLastWidth()) > 55) {
      trunc = new StringBuffer().append(trunc.substring(0, 3)).append("...").toString();
    }
    sprites[iSprITente].drawText(g, trunc, x, y, anchor);
  }

  /**
   * While the network message is showing, delayTimer counts down by frame time; when it runs out
   * the message closes and resetFlags runs.
   */
  private static void updateTimer() {
    if (!isNetworkGame) {
      return;
    }

    if (delayTimer > 0) {
      delayTimer -= BaseCanvas.frameTime;
    } else {
      isNetworkGame = false;
      resetFlags();
    }
  }

  /**
   * Draws frame 27 of sprite 11 centred, with lastMessage at the coordinates held in buttonIds[0]
   * and buttonIds[1].
   */
  private static void drawOverlay(Graphics g) {
    if (!isNetworkGame) {
      return;
    }
    int titleId = 27;
    sprites[11].drawFrame(g, titleId, GameLayout.CENTER_X, GameLayout.CENTER_Y, 0);
    sprites[1].drawWrappedText(g, lastMessage, buttonIds[0], buttonIds[1], 0x03);
  }

  private void handleInput(int iCtrlCode) throws Exception {
    if (iCtrlCode == 0) {
      setSelection(-1, -2);
    }
    // Release drops the round's lists unless cursorY4 is 14, which keeps them.
    if (iCtrlCode == 3) {
      if (cursorY4 != 14) {
        releaseLevel2();
      }
    }
    if (iCtrlCode == 1) {
      if (busy) {
        return;
      }
      // A pending result code is shown only after maxTimeMs of accumulated frame time, so the last
      // move is visible before the message appears.
      if (lastKey != -1) {
        bonusC += BaseCanvas.frameTime;
        if (bonusC >= maxTimeMs) {
          bonusC = 0;
          showMessageWithKey(-1, lastKey, 1, 11);
          lastKey = -1;
        }
      }

      // Advances the streak timeout before input, so a streak that ran out ends before this
      // frame's move counts.
      tickTimer();
      int keyState = BaseCanvas.getKey();

      // Saving lastActive before moving lets drawSlots erase the old highlight in the partial
      // redraw.
      if ((keyState == 3) || (keyState == 10)) {
        lastActive = selIndex;
        selectPrevUnlocked();
      }

      if ((keyState == 4) || (keyState == 12)) {
        lastActive = selIndex;
        selectNextUnlocked();
      }

      // Keys 1, 2, 14 and 8 toggle between the slot row and the pile; losses remembers which slot
      // to return to.
      if ((keyState == 1) || (keyState == 2) || (keyState == 14) || (keyState == 8)) {
        lastActive = selIndex;
        if (selIndex == maxRounds) {
          selIndex = losses;
        } else {
          losses = selIndex;
          selIndex = maxRounds;
        }
      }

      if (keyState == 5 || keyState == 11) {
        if (selIndex == maxRounds) {
          useUndo();
          setRepaintNeeded(true);
        } else {
          confirmMove();
        }
        // Stops here once a clear has been recorded as end code 312.
        if (endCode == 312) {
          return;
        }
        Card top = hand.tail;
        // With no draws left, the round is stuck when no slot top matches the hand top by color or
        // number and cards still remain; that records result 311.
        if (draws <= 0) {
          Card top1;
          for (int i = 0; i < maxRounds; i++) {
            top1 = slots[i].tail;
            if (top1 != null) {
              // Any single playable slot ends the scan early, so the stuck branch runs only when
              // the loop reaches the last index without a match.
              if ((top1.color == top.color)
                      || (top1.number == top.number)) {
                break;
              }
            }
            if (i == maxRounds - 1) {
              if ((slots[0].size > 0)
                      || (slots[1].size > 0)
                      || (slots[2].size > 0)
                      || (slots[3].size > 0)
                      || (slots[4].size > 0)) {
                computeRating();
                setSelection(-1, -1);
                lastKey = 311;
              }
            }
          }
        }
      }

      // Key 18 opens state 14 only when no result is pending and bestScore is not 2.
      if ((keyState == 18) && (lastKey == -1) && (bestScore != 2)) {
        countdown = 34;
        setPendingState(14);
        flags[5] = 1;
        playSound(0, 4, false);
      }
    }
    if (iCtrlCode == 2) {
      drawSlots(BaseCanvas.gfx);
    }
  }

  /**
   * Moves back with wraparound, skipping empty slots; with every slot empty it stops after one
   * round.
   */
  private static void selectPrevUnlocked() {
    int tries = maxRounds;
    do {
      selIndex -= 1;
      if (selIndex < 0) {
        selIndex = maxRounds - 1;
      }
    } while (slots[selIndex].size <= 0 && --tries > 0);
  }

  private static void selectNextUnlocked() {
    int tries = maxRounds;
    do {
      selIndex += 1;
      if (selIndex > maxRounds - 1) {
        selIndex = 0;
      }
    } while (slots[selIndex].size <= 0 && --tries > 0);
  }

  /**
   * Builds 48 cards: two for each pair of num 0 to 5 and r 1 to 4. It deals cardsPerSlot from the
   * front of the deck to each slot, then one card to the hand.
   */
  private static void initLevel2() {
    bonusC = 0;
    draws = turnOrder[currentWorld];
    roundPoints[0] = 0;
    endCode = -1;

    slots = new ItemList[maxRounds];

    deck = new ItemList();
    hand = new ItemList();

    for (int r = 1; r < 5; r++) {
      for (int num = 0; num <= 5; num++) {
        addCard(deck, num, r);
        addCard(deck, num, r);
      }
    }

    // Example: with 5 slots of 5 cards, 26 cards leave the deck and 22 remain for draws.
    for (int i = 0; i < maxRounds; i++) {
      slots[i] = new ItemList();
      for (int j = 0; j < cardsPerSlot; j++) {
        ItemList.moveItem(deck, 0, slots[i], slots[i].size);
      }
    }
    ItemList.moveItem(deck, 0, hand, hand.size);
    bestStreak = 0;
    bonusA = 0;
  }

  private static void releaseLevel2() {
    slots = null;
    deck = null;
    hand = null;
  }

  /**
   * Challenge mode redraws everything. Otherwise only the old and new selection are redrawn, and
   * only when lastActive marks a change.
   */
  private static void drawSlots(Graphics g) {
    if (isChallengeMode()) {
      sprites[6].drawFrame(g, 0, 0, 0, 0);
      for (int i = 0; i < maxRounds; i++) {
        drawSlot(i, 40 + 50 * i, 10);
      }
      sprites[20].drawFrame(g, 8, 110, 175, 0);
      if (selIndex == maxRounds) {
        int w = sprites[20].getFrameWidth(8);
        int h = sprites[20].getFrameHeight(8);

        sprites[21].drawFrame(g, 15, 110 + (w >> 1) - 5, 175 + (h << 1) / 3, 0);
      }
      Card cTop = hand.tail;
      cTop.setFrame(0);
      cTop.setPosition(160, 175);

      cTop.draw();
      sprites[21].setPalette(0x00);

      sprites[21].drawFrame(g, 16, 80, 190, 0);

      // The draw counter frame is 17 plus the remaining draws, so frame 17 means none are left.
      sprites[21].drawFrame(g, 17 + draws, 80, 190, 0);
    } else {
      if (lastActive != -1) {
        // Clips to the old selection's column, offset 50 pixels per slot, so the background redraw
        // erases just its highlight.
        g.setClip(MenuLayout.paletteValues[0] + 50 * lastActive, MenuLayout.paletteValues[1], MenuLayout.paletteValues[2], MenuLayout.paletteValues[3]);

        sprites[6].drawFrame(g, 0, 0, 0, 0);

        g.setClip(0, 0, GameLayout.ScreenWidth, GameLayout.ScreenHeight);
        if (lastActive != maxRounds) {
          drawSlot(lastActive, 40 + 50 * lastActive, 10);
        } else {
          sprites[20].drawFrame(g, 8, 110, 175, 0);
        }

        if (selIndex != maxRounds) {
          drawSlot(selIndex, 40 + 50 * selIndex, 10);
        } else {
          sprites[20].drawFrame(g, 8, 110, 175, 0);
          if (selIndex == maxRounds) {
            int w = sprites[20].getFrameWidth(8);
            int h = sprites[20].getFrameHeight(8);

            sprites[21].drawFrame(g, 15, 110 + (w >> 1) - 5, 175 + (h << 1) / 3, 0);
          }
        }
        // Clearing lastActive makes the next frames skip the partial redraw until the selection
        // moves again.
        lastActive = -1;
      }
    }
    drawStatus();
  }

  private static void drawSlot(int idx, int x, int y) {
    ItemList s = slots[idx];
    Card top = s.tail;
    if (top == null) {
      return;
    }

    int rem = s.size;
    // Each hidden card is drawn as a back overlapping the one above by one pixel. With 3 cards and
    // frame height h, backs sit at y and y+h-1 and the top card at y+2(h-1).
    int sh = sprites[20].getFrameHeight(28) - 1;
    int yy = y;

    // 除顶牌外的每张牌画一张叠放的牌背
    for (int i = 0; i < rem - 1; i++) {
      sprites[20].drawFrame(BaseCanvas.gfx, 28, x, yy, 0);
      yy += sh;
    }

    top.setFrame(0);
    top.setPosition(x, yy);
    top.draw();
    if (selIndex == idx) {
      sprites[21].drawFrame(BaseCanvas.gfx, 15, top.x + (Card.width >> 1), top.y + Card.height * 3 / 4, 0);
    }
  }

  private void confirmMove() {
    Card src = slots[selIndex].tail;
    Card dst = hand.tail;
    if (src == null) {
      return;
    }

    // A move is legal when the slot top matches the hand top in color or number; otherwise it only
    // plays sound 9.
    boolean ok = (src.color == dst.color)
            || (src.number == dst.number);
    if (!ok) {
      playSound(0, 9, false);
      return;
    }
    ItemList.moveItem(slots[selIndex], slots[selIndex].size, hand, hand.size);
    playSound(0, 10, false);
    // Each accepted move adds maxScore to the round score that computeRating later turns into a
    // grade.
    roundPoints[0] += maxScore;
    onMoveSuccess();
    boolean wasWin = checkWin();
    // When the slot is emptied but cards remain elsewhere, the selection steps back to a non-empty
    // slot so it never rests on an empty one.
    if (!wasWin) {
      if (slots[selIndex].size <= 0) {
        selectPrevUnlocked();
      }
    }
    setRepaintNeeded(true);
  }

  /**
   * Counts consecutive moves; from the second one on, the combo text is shown, and each move
   * restarts the 4000 timeout.
   */
  private static void onMoveSuccess() {
    bonusA++;
    if (bonusA > 1) {
      isHelpOpen = true;
      isSettingsOpen = true;
    }
    streakTimer = 0;
  }

  /**
   * Adds one before comparing with the best, so a streak of 3 moves is recorded as 4. It then
   * clears the streak and requests a status redraw without the combo text.
   */
  private static void onLevelEnd() {
    bonusA++;
    if (bonusA > bestStreak) {
      bestStreak = bonusA;
    }
    bonusA = 0;
    isHelpOpen = false;
    isSettingsOpen = true;
  }

  private static void tickTimer() {
    if (bonusA > 0) {
      streakTimer += BaseCanvas.frameTime;
      if (streakTimer >= 4000) {
        onLevelEnd();
      }
    }
  }

  /**
   * isSettingsOpen works as a one-shot redraw request: it is cleared even when busy skips the
   * drawing.
   */
  private static void drawStatus() {
    if (!isSettingsOpen) {
      return;
    }

    isSettingsOpen = false;

    if (busy) {
      return;
    }

    // Only the status strip is cleared and redrawn, and the full-screen clip is restored
    // afterwards.
    BaseCanvas.gfx.setClip(200, 179, 120, 22);

    sprites[6].drawFrame(BaseCanvas.gfx, 0, 0, 0, 0);

    if (isHelpOpen) {
      String tip = getText(347);
      String combo = new StringBuffer().append("").append(bonusA).toString();
      tip = BaseCanvas.formatText(tip, combo);
      sprites[1].drawText(BaseCanvas.gfx, tip, 260, 190, 3);
    }

    BaseCanvas.setClipArea(0, 0, GameLayout.ScreenWidth, GameLayout.ScreenHeight);
  }

  /**
   * Moves the front card of the deck onto the hand and uses one draw; drawing also breaks the
   * current streak.
   */
  private static void useUndo() {
    if (draws <= 0) {
      return;
    }

    ItemList.moveItem(deck, 0, hand, hand.size);
    draws -= 1;
    onLevelEnd();
  }

  /**
   * The round is won only when every slot is empty; that fixes the rating and records result 312.
   */
  private boolean checkWin() {
    for (int i = 0; i < maxRounds; i++) {
      if (slots[i].size > 0) {
        return false;
      }
    }

    computeRating();
    setSelection(-1, -1);
    lastKey = 312;
    return true;
  }

  /**
   * Grades by whole multiples of 50 points: 230 gives 4, which is grade 1; 6 or more gives 0, and
   * under 2 gives 3. The bonus is 50 per step of the best streak.
   */
  private static void computeRating() {
    int intBonus = roundPoints[0] / 50;

    if (intBonus >= 6) {
      choiceSlots[0] = 0;
    } else if (intBonus >= 4) {
      choiceSlots[0] = 1;
    } else if (intBonus >= 2) {
      choiceSlots[0] = 2;
    } else {
      choiceSlots[0] = 3;
    }
    bonusCount = bestStreak * 50;
  }

  private static void clearNameEdited() {
    isQuitPending = false;
  }

  /**
   * The pending character, when present, is shown after the committed text.
   */
  private static String getPlayerName() {
    if (pendingChar == '\0') {
      return cacheKey;
    }
    return new StringBuffer().append(cacheKey).append(pendingChar).toString();
  }

  private static String getNameWithCursor() {
    if (getPlayerName().length() < elapsed) {
      return new StringBuffer().append(getPlayerName()).append("_").toString();
    }
    return getPlayerName();
  }

  /**
   * Backspace removes the uncommitted character first, and only then the last committed one; an
   * empty name stays empty.
   */
  private static void backspaceName() {
    if (pendingChar != '\0') {
      pendingChar = '\0';
      return;
    }

    if (cacheKey.length() > 0) {
      cacheKey = cacheKey.substring(0, cacheKey.length() - 1);
    }
  }
}
