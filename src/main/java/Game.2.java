/*
 * Holds the shared state of the game as static fields and sets all of it up in one static
 * initializer that runs once, when the class is first loaded. Other classes read and change these
 * fields directly, so there is one copy of every flag, counter, table and screen region. The
 * initializer order matters wherever a value is built from an earlier one: the save-record offsets
 * chain together, sectionBuffer is sized from those offsets, soundTable captures the play-mode
 * values, and many screen regions are computed from ScreenLayout dimensions.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Has no instance members, so every caller works on the same static state. Names that the static
 * block assigns but this class does not declare, such as soundNames or touchX, are inherited
 * statics. Interface fields are implicitly final, so any that are reassigned here must come from
 * Viewport or its superclasses.
 */
public final class Game extends Viewport implements HudLayout, ScreenLayout {
   /**
    * Not set in the static block, so it starts at the Java default of 0.
    */
   public static int gameState;
   /**
    * These array fields are final, which fixes only the reference: any code can still overwrite
    * their elements.
    */
   public static final int[] colorIconIds;
   public static final int[] pauseMenuItems;
   public static final int[] mainMenuItems;
   public static final int[] shortMainMenuItems;
   public static final int[] optionsMenuItems;
   public static Graphics graphics;
   public static Image backgroundImage;
   /**
    * Like several fields below, it starts at -1, which is outside every valid array index, so it
    * refers to no element until it is set.
    */
   public static int lastKeyCode;
   public static int keyRepeatCount;
   public static int delay;
   public static int animationTick;
   public static int frameDelayMs;
   public static int[] bounds;
   public static int depthValue;
   public static boolean isActive;
   public static int elapsed;
   public static int failures;
   public static int currentTurnIndex;
   public static String loadedName;
   public static boolean redrawNeeded;
   public static boolean isMusicEnabled;
   public static int focusedCardIndex;
   public static int dealerIndex;
   public static int roundLimit;
   public static boolean hasMove;
   public static boolean canAdvance;
   public static boolean isHighlighted;
   public static boolean isFocused;
   /**
    * Each row holds five ints. Column 0 repeats across runs of neighbouring rows, columns 1 to 3
    * are either all -1 or all set, and column 4 differs in every row.
    */
   public static final int[][] cardLayoutTable;
   public static Random random;
   /**
    * Four slots, the same length as players and the per-card position arrays. Object elements
    * start null until something stores into them.
    */
   public static Placement[] boards;
   public static int activePlayerIndex;
   public static boolean actionPressed;
   public static boolean bonusPending;
   public static boolean doubleStep;
   public static Player[] players;
   public static boolean clockwise;
   public static boolean hardMode;
   public static boolean isDirty;
   public static boolean isConfirmDialog;
   public static boolean bonusReady;
   public static boolean hasPlayed;
   public static int cardsInHand;
   public static int bestScore;
   public static boolean exitRequested;
   public static boolean isSplashShowing;
   public static boolean backPressed;
   public static boolean animating;
   static int menuDepth;
   public static boolean actionLocked;
   public static int differenceValue;
   public static int[] bufferArray;
   public static boolean initialized;
   public static int autoPlayTimer;
   public static boolean dragActive;
   public static int animationStep;
   public static boolean isGameRunning;
   static int cursorColumn;
   static int cursorRow;
   static int dragStartX;
   static int dragStartY;
   static String nameText;
   static String bottomText;
   static String hintText;
   static String announceText;
   static int hintX;
   static int hintY;
   static int announceX;
   static int announceY;
   public static boolean secondBonusReady;
   static boolean hasDrawn;
   static int[] cardXPositions;
   static int[] cardYPositions;
   static int[] cardDrawOrder;
   static int[] cardWidths;
   static int[] angleCoords;
   static int[][] cellGrid;
   static int[] handSizes;
   static int flagIndex;
   static int baseScore;
   static int drawPileSize;
   static int threshold;
   static int bufSize;
   public static boolean isChecked;
   public static int lastDrawnCardId;
   public static int buttonDown;
   static int maxRoundCount;
   static int colIndex;
   public static int[] colorBuffer;
   public static int cellWidth;
   public static int cellHeight;
   public static int bounceOffset;
   public static int bounceTimer;
   public static final int[] buttonRegion;
   static long startTime;
   public static int markerX;
   public static int markerY;
   public static boolean dragEnabled;
   public static final int[] deltaTable;
   public static int pageStart;
   public static boolean isInputEnabled;
   public static boolean isDebugMode;
   /**
    * Declared final, so it must be assigned exactly once, and that happens in the static block
    * from ScreenLayout.screenWidth.
    */
   public static final int buttonAreaTop;
   public static int cardSpacing;
   public static boolean isCapped;
   public static boolean advanceOnPress;
   public static boolean isFull;
   public static boolean isQueued;
   public static boolean secondDragActive;
   public static boolean isPaused;
   public static int musicOffset;
   public static int soundOffset;
   public static int vibrationOffset;
   public static int languageOffset;
   public static int difficultyOffset;
   public static int playerCountOffset;
   public static int coinsOffset;
   public static int avatarOffset;
   public static int deckStyleOffset;
   public static int unlockedDecksOffset;
   public static int unlockedTablesOffset;
   public static int tableOffset;
   public static int ruleStackOffset;
   public static int ruleSevenZeroOffset;
   public static int ruleJumpInOffset;
   public static int winsOffset;
   public static int gamesOffset;
   public static int lossesOffset;
   public static int streakOffset;
   public static int achievementsOffset;
   public static int challengeProgressOffset;
   public static int challengeStateOffset;
   public static int highScoresOffset;
   public static int shopItemsOffset;
   public static int statsOffset;
   public static int totalsOffset;
   public static int bestTimeOffset;
   public static int tutorialOffset;
   public static int playerNameOffset;
   public static int ratedOffset;
   public static int firstRunOffset;
   public static int playTimeOffset;
   public static int pointsOffset;
   public static int resumeOffset;
   public static int checksumOffset;
   /**
    * Total byte length of the save record. It is the offset just past the checksum byte, so
    * saveBuffer is sized from it.
    */
   public static int recordSize;
   static byte[] saveBuffer;
   static byte bannerIndex;
   public static int selectedSlot;
   public static int previousSlot;
   public static int slotScroll;
   public static int slotCount;
   public static int slotsVisible;
   public static int slotOffset;
   public static boolean hasDoubleScore;
   public static byte[] itemFlags;
   /**
    * Only the outer dimension of 8 is allocated. Each inner int[][] stays null until assigned, so
    * any reader must check it before indexing.
    */
   static int[][][] cardCacheTable;
   static int[][][] cardPixelCache;
   static int cacheCount;
   /**
    * Holds ints, not bytes. Its length is the larger of two offset differences in the save record,
    * not a byte count.
    */
   static int[] sectionBuffer;
   public static int[] scoreTable;
   public static boolean scoresLoaded;
   public static int scoreCount;
   public static int highlightedScore;
   public static String statusText;
   public static int messageId;
   public static int messageParam;
   public static int messageTimer;
   public static int popupId;
   public static int popupParam;
   public static int[] highlightRows;
   public static boolean confirmPending;
   public static boolean dialogOpen;
   public static boolean dialogAccepted;
   public static String footerText;
   public static int footerY;
   public static int footerWidth;
   public static int dialogArg;
   public static boolean isFooterShown;
   public static boolean isHeaderShown;
   public static int currentAchievement;
   public static int[][] rewardTable;
   public static int capX;
   public static int capY;
   public static int capOffset;
   public static int capScale;
   public static int capPhase;
   public static int buttonIndex;
   public static int capMargin;
   public static int capLevel;
   public static int capTotal;
   public static int bonusLevel;
   public static int bonusCount;
   public static int totalWins;
   public static int totalLosses;
   public static int totalGames;
   /**
    * colorTable and bestScores share their first two dimensions (6 by 5), so the same pair of
    * indices addresses both; colorTable adds 29 entries per pair.
    */
   static int[][][] colorTable;
   static int[][] bestScores;
   static int[] levelThresholds;
   static int[] costTable;
   public static boolean bonusMode;
   public static boolean bossPhase;
   public static boolean isGridVisible;
   public static boolean advanceRequested;
   public static boolean extraMode;
   public static int columnCount;
   public static int challengeCount;
   static int selectedChallenge;
   static int[] gridIndex;
   static int botTurnCounter;
   static int gridRowCount;
   static int gridColCount;
   static int pulseFrame;
   static int pulseStep;
   static int trackX;
   static int trackY;
   static int dirtyDepth;
   /**
    * Forty values: four 1,0 pairs followed by sixteen 2,0 pairs.
    */
   public static final int[] turnPattern;
   public static int musicState;

   static {
      int[] tableIds = {61, 62};
      colorIconIds = new int[]{93, 95, 97, 99};
      int[] challengeMenuIds = {66, 63, 67, 269};
      int[] shopMenuIds = {84, 63, 67, 269};
      int[] toggleIds = {189, 190};
      int[] speedIds = {72, 73, 74};
      pauseMenuItems = new int[]{305, 85, 87, 39, 86, 51};
      int[] pauseItemsNoHelp = {305, 85, 87, 39, 51};
      int[] pauseItemsNoRestart = {85, 87, 39, 86, 51};
      int[] pauseItemsShort = {85, 87, 39, 51};
      int[] yesNoIds = {25, 26};
      int[] okBackIds = {19, 20};
      mainMenuItems = new int[]{23, 24, 40, 49, 77};
      shortMainMenuItems = new int[]{23, 24, 40};
      optionsMenuItems = new int[]{41, 42, 43, 44, 2, 45, 61};
      String[] emptyLabels = {"", "", "", "", "", "", "", "", "", ""};
      graphics = null;
      backgroundImage = null;
      lastKeyCode = -1;
      keyRepeatCount = 0;
      delay = 0;
      animationTick = 0;
      frameDelayMs = 3000;
      bounds = new int[4];
      depthValue = -1;
      isActive = false;
      elapsed = 0;
      failures = 0;
      currentTurnIndex = 0;
      loadedName = null;
      redrawNeeded = false;
      isMusicEnabled = true;
      focusedCardIndex = -1;
      dealerIndex = 0;
      roundLimit = 3;
      hasMove = false;
      canAdvance = false;
      isHighlighted = false;
      isFocused = false;
      cardLayoutTable = new int[][]{{139, -1, -1, -1, 140}, {141, -1, -1, -1, 142}, {141, -1, -1, -1, 143},
            {141, -1, -1, -1, 144}, {141, -1, -1, -1, 427}, {141, -1, -1, -1, 126}, {141, -1, -1, -1, 127},
            {141, -1, -1, -1, 128}, {141, -1, -1, -1, 129}, {141, 20, 29, 130, 131}, {141, 20, 30, 132, 133},
            {141, 20, 31, 134, 135}, {149, 6, 3, 150, 151}, {149, 6, 1, 152, 153}, {149, 6, 2, 154, 155},
            {149, 6, 4, 156, 157}, {149, 6, 5, 158, 159}, {149, -1, -1, -1, 160}, {149, -1, -1, -1, 161},
            {149, -1, -1, -1, 162}, {149, -1, -1, -1, 163}, {165, -1, -1, -1, 166}, {165, -1, -1, -1, 167},
            {165, -1, -1, -1, 164}, {145, -1, -1, -1, 146}, {145, -1, -1, -1, 147}, {145, -1, -1, -1, 148},
            {145, -1, -1, -1, 137}, {145, -1, -1, -1, 138}, {61, -1, -1, -1, 191}, {61, -1, -1, -1, 192},
            {61, -1, -1, -1, 193}, {61, -1, -1, -1, 194}, {61, -1, -1, -1, 195}, {61, -1, -1, -1, 196},
            {61, -1, -1, -1, 197}, {61, -1, -1, -1, 198}, {61, -1, -1, -1, 199}, {61, -1, -1, -1, 201},
            {61, -1, -1, -1, 202}, {2, -1, -1, -1, 419}, {2, -1, -1, -1, 420}, {2, -1, -1, -1, 421},
            {2, -1, -1, -1, 422}, {2, -1, -1, -1, 423}};
      // One shared generator built with the default constructor, so its sequence is not repeatable
      // from run to run.
      random = new Random();
      boards = new Placement[4];
      activePlayerIndex = 0;
      actionPressed = false;
      bonusPending = false;
      doubleStep = false;
      players = new Player[4];
      clockwise = true;
      hardMode = false;
      isDirty = false;
      isConfirmDialog = false;
      bonusReady = false;
      hasPlayed = true;
      cardsInHand = 0;
      bestScore = 0;
      exitRequested = false;
      isSplashShowing = false;
      backPressed = false;
      animating = false;
      // Starts at -1 rather than 0, so depth 0 is a real level and -1 means none is open.
      menuDepth = -1;
      actionLocked = false;
      differenceValue = -1;
      bufferArray = new int[4];
      initialized = false;
      autoPlayTimer = -1;
      dragActive = false;
      animationStep = 0;
      isGameRunning = true;
      int[] playerColors = {16777215, 65535, 65280, 16711680, 16776960};
      String[] ruleLetters = {"R", "S", "d", "W", "D"};
      String[] seatLetters = {"S", "W", "N", "E"};
      cursorColumn = 0;
      cursorRow = 0;
      dragStartX = 0;
      dragStartY = 0;
      nameText = "";
      bottomText = "";
      hintText = "";
      announceText = "";
      hintX = 0;
      hintY = 0;
      announceX = 0;
      announceY = 0;
      secondBonusReady = false;
      hasDrawn = true;
      cardXPositions = new int[4];
      cardYPositions = new int[4];
      // Starts as the identity order 0,1,2,3, so the four card slots are drawn in index order
      // until the array is reordered.
      cardDrawOrder = new int[]{0, 1, 2, 3};
      cardWidths = new int[4];
      angleCoords = new int[4];
      cellGrid = new int[3][4];
      handSizes = new int[3];
      flagIndex = 0;
      baseScore = 0;
      drawPileSize = 0;
      // Several numeric fields in this block, such as this one, are fixed constants set here with
      // no other derivation shown.
      threshold = 250;
      bufSize = 0;
      isChecked = false;
      lastDrawnCardId = -1;
      buttonDown = -1;
      maxRoundCount = 15;
      colIndex = 5;
      colorBuffer = new int[]{8, 8, 16, 16, 17, 18, 20, 32, 33, 34, 36, 35, 38, 37, 39};
      cellWidth = 0;
      cellHeight = 0;
      bounceOffset = 0;
      bounceTimer = 0;
      buttonRegion = new int[]{8, 7, 6, 5, 4, 3};
      startTime = 0L;
      markerX = 700;
      markerY = 1500;
      dragEnabled = false;
      // Six entries that fall by 10 from 120 to 70. aiThinkSteps and buttonRegion likewise have
      // six entries that fall by 1.
      deltaTable = new int[]{120, 110, 100, 90, 80, 70};
      pageStart = -1;
      isInputEnabled = true;
      isDebugMode = false;
      // Worked example: with screenWidth 480, (480 - 296) / 2 = 92, and 92 - 5 - 63 gives 24. Any
      // screen narrower than 432 makes the result negative.
      buttonAreaTop = (ScreenLayout.screenWidth - 296) / 2 - 5 - 63;
      cardSpacing = 0;
      isCapped = true;
      advanceOnPress = false;
      isFull = false;
      isQueued = false;
      secondDragActive = false;
      isPaused = false;
      // Byte offsets of the fields in the save record; the last one is the record's total size.
      musicOffset = 0;
      // Each offset is the previous offset plus the width in bytes of the previous field.
      // Inserting or widening a field therefore moves every later offset and recordSize.
      soundOffset = musicOffset + 1;
      vibrationOffset = soundOffset + 1;
      languageOffset = vibrationOffset + 1;
      difficultyOffset = languageOffset + 1;
      playerCountOffset = difficultyOffset + 1;
      coinsOffset = playerCountOffset + 1;
      // The coins field takes 4 bytes, 6 to 9, so avatarOffset is 10.
      avatarOffset = coinsOffset + 4;
      deckStyleOffset = avatarOffset + 1;
      unlockedDecksOffset = deckStyleOffset + 1;
      // Both unlock fields are 7 bytes wide: unlockedDecks covers 12 to 18 and unlockedTables
      // covers 19 to 25, so tableOffset is 26.
      unlockedTablesOffset = unlockedDecksOffset + 7;
      tableOffset = unlockedTablesOffset + 7;
      ruleStackOffset = tableOffset + 1;
      ruleSevenZeroOffset = ruleStackOffset + 1;
      ruleJumpInOffset = ruleSevenZeroOffset + 1;
      winsOffset = ruleJumpInOffset + 1;
      // Worked values: wins starts at 30, games at 46, losses at 58, streak at 74 and achievements
      // at 86.
      gamesOffset = winsOffset + 16;
      lossesOffset = gamesOffset + 12;
      streakOffset = lossesOffset + 16;
      achievementsOffset = streakOffset + 12;
      challengeProgressOffset = achievementsOffset + 24;
      challengeStateOffset = challengeProgressOffset + 6;
      highScoresOffset = challengeStateOffset + 6;
      shopItemsOffset = highScoresOffset + 8;
      statsOffset = shopItemsOffset + 6;
      // The stats block is the widest, at 120 bytes (136 to 255), so totalsOffset is 256.
      totalsOffset = statsOffset + 120;
      bestTimeOffset = totalsOffset + 12;
      tutorialOffset = bestTimeOffset + 4;
      playerNameOffset = tutorialOffset + 1;
      ratedOffset = playerNameOffset + 8;
      firstRunOffset = ratedOffset + 1;
      playTimeOffset = firstRunOffset + 1;
      pointsOffset = playTimeOffset + 4;
      resumeOffset = pointsOffset + 4;
      checksumOffset = resumeOffset + 1;
      // Following the chain, checksumOffset is 292 and recordSize is 293, so the checksum is the
      // record's final byte.
      recordSize = checksumOffset + 1;
      // Allocated to exactly recordSize, so a write at checksumOffset is the last in-bounds index.
      saveBuffer = new byte[recordSize];
      bannerIndex = 0;
      selectedSlot = -1;
      previousSlot = -1;
      slotScroll = 0;
      slotCount = 0;
      slotsVisible = 6;
      slotOffset = 0;
      hasDoubleScore = false;
      int[][] slotGroups = {{0}, {1}, {2}, {3, 4, 5, 6}, {7}};
      int[] rankIds = {255, 256, 259};
      int[][] slotGroupTextIds = {{260}, {261}, {262}, {263, 264, 265, 266}, {-1}};
      itemFlags = new byte[8];
      cardCacheTable = new int[8][][];
      cardPixelCache = new int[4][8][2];
      cacheCount = 0;
      // Large enough for the bigger of the two record sections it is used with.
      sectionBuffer = new int[streakOffset - winsOffset > shopItemsOffset - streakOffset ? streakOffset - winsOffset : shopItemsOffset - streakOffset];
      scoreTable = null;
      scoresLoaded = false;
      scoreCount = 0;
      highlightedScore = -1;
      statusText = null;
      messageId = -1;
      messageParam = -1;
      messageTimer = 0;
      popupId = -1;
      popupParam = -1;
      highlightRows = null;
      confirmPending = false;
      dialogOpen = false;
      dialogAccepted = false;
      footerText = "";
      footerY = 0;
      footerWidth = 0;
      dialogArg = -1;
      isFooterShown = false;
      isHeaderShown = false;
      currentAchievement = -1;
      // Twelve pairs of ints. The first value of each pair ranges from 1 to 13 and the second from
      // 0 to 4.
      rewardTable = new int[][]{{1, 1}, {7, 3}, {9, 1}, {7, 4}, {7, 2}, {6, 4}, {5, 3}, {3, 4}, {2, 3}, {13, 0}, {3, 4},
            {10, 4}};
      capX = 0;
      capY = 0;
      capOffset = 0;
      capScale = 1;
      capPhase = 0;
      buttonIndex = 0;
      capMargin = 5;
      capLevel = -1;
      capTotal = 0;
      bonusLevel = 0;
      bonusCount = 0;
      totalWins = 0;
      totalLosses = 0;
      totalGames = 0;
      colorTable = new int[6][5][29];
      bestScores = new int[6][5];
      // Non-decreasing values. The 60 appears twice, so moving between those two adjacent entries
      // adds nothing.
      levelThresholds = new int[]{0, 8, 18, 30, 45, 60, 60, 70};
      // Each entry is its index times 300, from 0 up to 1500.
      costTable = new int[]{0, 300, 600, 900, 1200, 1500};
      bonusMode = false;
      bossPhase = false;
      isGridVisible = false;
      advanceRequested = false;
      extraMode = false;
      columnCount = 1;
      challengeCount = 0;
      selectedChallenge = -1;
      gridIndex = new int[7];
      botTurnCounter = 0;
      gridRowCount = 0;
      gridColCount = 0;
      pulseFrame = 0;
      pulseStep = 0;
      trackX = 0;
      trackY = 0;
      dirtyDepth = 0;
      // Starts with alternating 1 and 0 for eight entries, then alternates 2 and 0 for the
      // remaining 32.
      turnPattern = new int[]{1, 0, 1, 0, 1, 0, 1, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0,
            2, 0, 2, 0, 2, 0, 2, 0};
      // Twenty names. Their count matches soundCount and maxSounds, which are set below.
      soundNames = new String[]{"M_TITLE", "M_WIN", "M_LOSE", "M_ACHIEVEMENTS", "SFX_MENU_CONFIRM", "SFX_MENU_UNLOCK",
            "SFX_CHALLENGE", "SFX_CHALLENGE_FAILED", "SFX_CHALLENGE_SUCCESSFUL", "SFX_ILLEGAL_MOVE",
            "SFX_PLAY_CARD", "SFX_SPECIAL_CARD", "SFX_WILD_DRAW_SIX", "SFX_WILD_DRAW_FOUR", "SFX_WILD_DRAW_TWO",
            "SFX_MISS_TURN_REACT", "SFX_REVERSE", "VFX_YELL_UNO", "SFX_COLOR_HAS_CHANGED", "SFX_SHOP_BUY"};
      // Together, uiSoundIds, menuSoundIds and gameSoundIds list each value from 0 to 19 exactly
      // once (2 + 3 + 15 = 20), so every soundNames index falls in exactly one group.
      uiSoundIds = new int[]{4, 9};
      menuSoundIds = new int[]{0, 5, 19};
      gameSoundIds = new int[]{1, 2, 3, 6, 7, 8, 10, 11, 12, 13, 14, 15, 16, 17, 18};
      musicState = 0;
      musicVolume = 1;
      soundVolume = 2;
      defaultVolume = 2;
      // playOnce and playLooped must be assigned before soundTable is built, because its rows copy
      // their current values. Moved later, every row would capture the default 0.
      playOnce = 0;
      soundCount = 20;
      playLooped = 1;
      maxSounds = 20;
      // Each row is {resourceId(path), index, play mode}. Row 8 ("/4", 4) is the only row using
      // playLooped; every other row plays once.
      soundTable = new int[][]{{resourceId("/8"), 14, playOnce}, {resourceId("/4"), 1, playOnce}, {resourceId("/9"), 0, playOnce}, {resourceId("/7"), 5, playOnce},
            {resourceId("/7"), 3, playOnce}, {resourceId("/7"), 4, playOnce}, {resourceId("/7"), 8, playOnce}, {resourceId("/7"), 9, playOnce}, {resourceId("/4"), 4, playLooped},
            {resourceId("/4"), 3, playOnce}, {resourceId("/4"), 8, playOnce}, {resourceId("/4"), 9, playOnce}, {resourceId("/4"), 10, playOnce},
            {resourceId("/4"), 11, playOnce}, {resourceId("/4"), 12, playOnce}, {resourceId("/4"), 13, playOnce}, {resourceId("/8"), 0, playOnce},
            {resourceId("/8"), 1, playOnce}, {resourceId("/8"), 2, playOnce}, {resourceId("/8"), 3, playOnce}, {resourceId("/8"), 4, playOnce}, {resourceId("/8"), 5, playOnce},
            {resourceId("/8"), 6, playOnce}, {resourceId("/8"), 7, playOnce}, {resourceId("/8"), 8, playOnce}, {resourceId("/8"), 9, playOnce},
            {resourceId("/8"), 10, playOnce}, {resourceId("/8"), 11, playOnce}, {resourceId("/8"), 15, playOnce}, {resourceId("/8"), 12, playOnce},
            {resourceId("/7"), 2, playOnce}};
      recordStoreName = "uno";
      playerNames = new String[4];
      inputText = "";
      inputLength = 0;
      inputActive = false;
      inputCursor = 0;
      inputKey = 0;
      inputRepeat = 0;
      // Six values falling from 9 to 4, which is the same length as deltaTable.
      aiThinkSteps = new int[]{9, 8, 7, 6, 5, 4};
      aiDelay = 100;
      aiTimer = 0;
      aiStep = 0;
      aiTarget = 0;
      aiChoice = -1;
      aiTimeout = 2000;
      shakeActive = false;
      shakeAmplitude = 5;
      shakeFrames = 8;
      keyboardShown = false;
      typedText = "";
      keyPressCount = 0;
      char[][] keypadChars = {{'1', '_', '.', '@'}, {'A', 'B', 'C', '2'}, {'D', 'E', 'F', '3'}, {'G', 'H', 'I', '4'},
            {'J', 'K', 'L', '5'}, {'M', 'N', 'O', '6'}, {'P', 'Q', 'R', 'S', '7'}, {'T', 'U', 'V', '8'},
            {'W', 'X', 'Y', 'Z', '9'}, {'*', ' '}, {'0'}, {'#'}};
      lastTypedChar = '\0';
      touchDown = false;
      touchMoved = false;
      // Regions that begin with 0 hold x, y, width and height after that leading 0, as screenRect
      // below shows. Regions that begin with 1 or 2 use a different layout, with extra trailing
      // values.
      topBarRect = new int[]{0, 0, ScreenLayout.screenHeight - 40, 60, 40};
      bottomBarRect = new int[]{0, ScreenLayout.screenWidth - 60, ScreenLayout.screenHeight - 40, 60, 40};
      smallButtonRect = new int[]{0, 0, ScreenLayout.screenHeight - 20, 20, 20};
      // Uses a fixed 480 by 320 size instead of the ScreenLayout dimensions, as backgroundRect
      // does too.
      fullScreenRect = new int[]{0, 0, 0, 480, 320};
      playAreaRect = new int[]{0, 0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight - 60};
      touchX = 0;
      touchY = 0;
      cardTouchWidth = 43;
      cardTouchHeight = 64;
      deckRect = new int[]{0, 85, 115, 70, 70};
      discardRect = new int[]{0, 262, 256, 40, 40};
      // Each button is 95 wide and starts 48 left of its panel x, so it sits centred on that panel
      // position, give or take a pixel.
      leftButtonRect = new int[]{0, MenuLayout.leftPanelX - 48, 183, 95, 30};
      rightButtonRect = new int[]{0, MenuLayout.rightPanelX - 48, 183, 95, 30};
      int[] sliderRect = {1, ScreenLayout.centerX, 170, 16, 5};
      int[] leftArrowSmallRect = {0, 15, MenuLayout.arrowY + 20, 16, 22};
      int[] rightArrowSmallRect = {0, MenuLayout.rightArrowX, MenuLayout.arrowY + 20, 16, 22};
      int[] firstCardRect = {2, ScreenLayout.centerX, 125, 62, 25, 1};
      int[] secondCardRect = {2, ScreenLayout.centerX, 125, 62, 25, 2};
      int[] thirdCardRect = {2, ScreenLayout.centerX, 125, 62, 25, 3};
      int[] fourthCardRect = {2, ScreenLayout.centerX, 125, 62, 25, 4};
      int[] wildCardRect = {1, ScreenLayout.centerX, 125, 25, 5};
      // The four colour regions share the screen centre and the 60 value, and differ only in the
      // trailing 1 to 4.
      firstColorRect = new int[]{1, ScreenLayout.centerX, ScreenLayout.centerY, 60, 1};
      secondColorRect = new int[]{1, ScreenLayout.centerX, ScreenLayout.centerY, 60, 2};
      thirdColorRect = new int[]{1, ScreenLayout.centerX, ScreenLayout.centerY, 60, 3};
      fourthColorRect = new int[]{1, ScreenLayout.centerX, ScreenLayout.centerY, 60, 4};
      int[] topLeftQuadrant = {0, 0, 0, ScreenLayout.centerX, ScreenLayout.centerY};
      int[] bottomRightQuadrant = {0, ScreenLayout.centerX, ScreenLayout.centerY, ScreenLayout.centerX, ScreenLayout.centerY};
      int[] bottomLeftQuadrant = {0, 0, ScreenLayout.centerY, ScreenLayout.centerX, ScreenLayout.centerY};
      int[] topRightQuadrant = {0, ScreenLayout.centerX, 0, ScreenLayout.centerX, ScreenLayout.centerY};
      leftArrowRect = new int[]{0, 0, 145, 50, 30};
      rightArrowRect = new int[]{0, ScreenLayout.screenWidth - 50, 145, 50, 30};
      topCenterRect = new int[]{0, ScreenLayout.centerX - 35, 14, 70, 40};
      bottomCenterRect = new int[]{0, ScreenLayout.centerX - 35, ScreenLayout.screenHeight - 40, 70, 40};
      int[] upArrowRect = {0, ScreenLayout.centerY + 16, 30, 30, 20};
      int[] downArrowRect = {0, ScreenLayout.centerY + 16, ScreenLayout.screenHeight - 45, 30, 20};
      int[] footerButtonRect = {0, 25, ScreenLayout.screenHeight - 45, 70, 15};
      int[] upArrowRectAlt = {0, ScreenLayout.centerY + 16, 30, 30, 20};
      int[] downArrowRectAlt = {0, ScreenLayout.centerY + 16, ScreenLayout.screenHeight - 45, 30, 20};
      // The previous and next buttons are 50 wide and sit 68 px either side of centerX;
      // subtracting 25 turns each centre into a left edge.
      prevButtonRect = new int[]{0, ScreenLayout.centerX - 68 - 25, ScreenLayout.screenHeight - 50, 50, 50};
      nextButtonRect = new int[]{0, ScreenLayout.centerX + 68 - 25, ScreenLayout.screenHeight - 50, 50, 50};
      bannerRect = new int[]{0, MenuLayout.rightPanelX - 65, 180, 290, 45};
      // For a 480 by 320 screen, with centerX 240 and centerY 160, this gives x 173, y 172, and a
      // 138 by 97 panel.
      centerPanelRect = new int[]{0, ScreenLayout.centerX - 60 - 7, ScreenLayout.centerY - 5 + 17, 138, 97};
      int[] messageBoxRect = {0, 20, 60, 260, 140};
      // Spans the middle third of the screen widened by 15 px on each side. At width 480 that is x
      // 145 and width 190, ending at 335.
      middleColumnRect = new int[]{0, ScreenLayout.screenWidth / 3 - 15, 120, ScreenLayout.screenWidth / 3 + 30, 175};
      dialogRect = new int[]{0, MenuLayout.dialogX - 30, 203, 362, 90};
      stripRect = new int[]{0, 0, 120, ScreenLayout.screenWidth, 150};
      screenRect = new int[]{0, 0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight};
      cornerButtonRect = new int[]{0, 395, 75, 70, 70};
      popupRect = new int[]{0, 111, 56, 230, 245};
      backgroundRect = new int[]{0, 0, 0, 480, 320};
      // The three rows share x 188 and width 284 and are 52 px apart with a height of 43, leaving
      // 9 px gaps between them.
      firstMenuRowRect = new int[]{0, 188, 63, 284, 43};
      secondMenuRowRect = new int[]{0, 188, 115, 284, 43};
      thirdMenuRowRect = new int[]{0, 188, 167, 284, 43};
      int[] fourthMenuRowRect = {0, 188, 219, 284, 43};
      int[] fifthMenuRowRect = {0, 188, 271, 284, 43};
      closeButtonRect = new int[]{0, ScreenLayout.screenWidth - 60, 0, 50, 45};
      titleRect = new int[]{0, 255, 0, 161, 45};
      backButtonRect = new int[]{0, 0, 269, 50, 50};
      headerRightRect = new int[]{0, 280, 0, 190, 48};
      headerLeftRect = new int[]{0, 0, 0, 261, 48};
      headerTabRect = new int[]{0, 0, 0, 251, 45};
      // A 300-wide region centred horizontally (centerX - 150) that runs the full 320 height.
      listRect = new int[]{0, ScreenLayout.centerX - 150, 0, 300, 320};
      shopPanelRect = new int[]{0, 144, 93, 308, 212};
      shopTitleRect = new int[]{0, 148, 50, 310, 34};
      itemIconRect = new int[]{0, MenuLayout.badgeX - 32 - 13, 162, 97, 81};
      // The confirm button is 90 wide and centred. The minus button sits directly to its left,
      // ending at centerX - 45, and the plus button starts where confirm ends. Both of those are 5
      // px lower than confirm.
      confirmButtonRect = new int[]{0, ScreenLayout.centerX - 45, 235, 90, 50};
      minusButtonRect = new int[]{0, ScreenLayout.centerX - 45 - 70, 240, 70, 50};
      plusButtonRect = new int[]{0, ScreenLayout.centerX + 45, 240, 70, 50};
      int[] topLeftButtonRect = {0, 0, 35, 40, 45};
      int[] bottomRightButtonRect = {0, ScreenLayout.screenWidth - 45, ScreenLayout.screenHeight - 35, 50, 45};
      int[] topRightButtonRect = {0, ScreenLayout.screenWidth - 45, 0, 50, 45};
      listItemHeight = 30;
      listPadding = 10;
      listScrolling = false;
      listVisibleRows = 12;
      // Uses the same (screenWidth - 296) / 2 term as buttonAreaTop. At width 480 this gives 92 -
      // 66 = 26.
      listLeft = (ScreenLayout.screenWidth - 296) / 2 - 66;
      listTop = 87;
      rowHeight = 42;
      rowSpacing = 42;
      // Six rows, each equal to rowHeight and rowSpacing, so rows are packed with no extra gap.
      rowHeights = new int[]{42, 42, 42, 42, 42, 42};
      // Two 290-wide buttons centred horizontally and 45 tall. The lower one is flush with the
      // bottom edge, and the upper one starts 50 px above it, leaving a 5 px gap.
      upperWideButtonRect = new int[]{0, ScreenLayout.centerX - 145, ScreenLayout.screenHeight - 95, 290, 45};
      lowerWideButtonRect = new int[]{0, ScreenLayout.centerX - 145, ScreenLayout.screenHeight - 45, 290, 45};
      // All touch-region trackers start at -1, so no region counts as touched, pressed or dragged
      // before the first input.
      touchedRegion = -1;
      pressedRegion = -1;
      releasedRegion = -1;
      dragRegion = -1;
      hoverRegion = -1;
      lastRegion = -1;
      touchSlop = 2;
      keyUpPressed = false;
      keyDownPressed = false;
      keyLeftPressed = false;
      keyRightPressed = false;
      keyFirePressed = false;
      softLeftPressed = false;
      softRightPressed = false;
      scrollX = 0;
      scrollY = 0;
      scrollVelocity = 0;
      scrollTarget = 0;
      // Eight non-null empty strings, with historyCount at 0, so the slots can be read before any
      // line has been added.
      historyLines = new String[]{"", "", "", "", "", "", "", ""};
      historyCount = 0;
      int[] zeroRow = {0, 0, 0, 0, 0, 0, 0, 0};
   }
}
