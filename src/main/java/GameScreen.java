/*
 * Holds, as static fields, the shared state of a card game's screen canvas: screen and input,
 * menus and loading, the table and turn flow, AI timing, the save record layout, shop, statistics,
 * achievements, sounds and an image table, plus one instance field. The only code is the static
 * initializer, which runs once when the class is initialized, after the field initializers above
 * it, and sets defaults in textual order. Order inside it matters. Each save offset is built from
 * the previous one, and saveData and statsBuffer are sized from those offsets, so they must come
 * after them. imageTable likewise reads imageStatic and imageShared only after both are set.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The class is final and keeps almost all state in static fields, so every instance, and every
 * class that reads GameScreen fields directly, sees one shared copy of each value.
 */
public final class GameScreen extends BaseCanvas implements HudLayout, GameLayout {
    /**
     * No initializer, so gameState, nextGameState and prevGameState all start at 0 when the class
     * loads.
     */
    public static int gameState;
    public static int nextGameState;
    public static int prevGameState;
    public static boolean isPaused;
    public static boolean isLoading;
    public static boolean stateChanged = false;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * pressedKey, selectedIndex and highlightedIndex start at -1, which no array index can equal,
     * unlike the default 0 that the neighbouring ints get.
     */
    public static int pressedKey = -1;
    public static int keyCode;
    public static int keyStates;
    public static int pointerX;
    public static int pointerY;
    public static int dragDistance;
    public static boolean pointerPressed;
    public static boolean pointerDragged;
    public static String statusText = "";
    public static int tickCount;
    public static int[] menuStates = {0, 2, 4, 5, 6, 13};
    public static int selectedIndex = -1;
    public static int highlightedIndex = -1;
    /**
     * Fifteen slots, all 0 until written.
     */
    public static int[] animFrames = new int[15];
    /**
     * Left null, so reading layoutValues[i] before an array is assigned throws
     * NullPointerException.
     */
    public static int[] layoutValues;
    public static int[] scratchValues = new int[30];
    public static int scrollX;
    public static int scrollY;
    public static int scrollTargetX;
    public static int scrollTargetY;
    public static int viewWidth;
    public static int viewHeight;
    public static boolean softKeysVisible = false;
    public static boolean repaintAll = false;
    static AnimSprite backgroundSprite;
    static AnimSprite logoSprite;
    public static int fadeLevel;
    /**
     * final fixes only the reference. The six elements can still be overwritten through
     * pauseMenuTexts[i], and every alias of the array sees the change.
     */
    public static final int[] pauseMenuTexts = {34, 61, 254, 36, 430, 37};
    /**
     * optionTexts through helpTexts are blank finals with no initializer here, so Java requires
     * the static block to assign each exactly once, which it does before its first use of any of
     * them.
     */
    public static final int[] optionTexts;
    public static final int[] mainMenuTexts;
    public static final int[] settingsTexts;
    public static final int[] shortSettingsTexts;
    public static final int[] helpTexts;
    public static int[] currentMenuTexts;
    /**
     * bufferGraphics and bufferImage are set to null again in the static block, and useBuffer and
     * bufferDirty start false by default, so code must check for null before drawing into the
     * buffer.
     */
    public static Graphics bufferGraphics;
    public static Image bufferImage;
    public static boolean bufferDirty;
    public static boolean useBuffer;
    public static int loadingStep;
    public static int loadingProgress;
    public static int loadingTotal;
    public static int loadingTimer;
    public static int loadingDelay;
    static int loadingPhase;
    public static int[] softKeyRect;
    public static int leftSoftKey;
    public static boolean softKeysLocked;
    public static int messageX;
    public static int messageY;
    public static int messageTimer;
    public static String messageText;
    public static boolean messageVisible;
    public static int[] messageLines;
    public static boolean soundEnabled;
    public static int musicVolume;
    public static int soundVolume;
    public static int currentMusic;
    public static String loadingText;
    public static int textScroll;
    public static short[] textIndex;
    /**
     * frameStep is the only instance field, so each GameScreen object has its own copy, unlike
     * every other field here.
     */
    int frameStep;
    /**
     * Set to 3 in the static block, while players, playerPanels, scores and the seat arrays all
     * hold four entries, so any count up to four fits without resizing them.
     */
    public static int playerCount;
    public static int humanIndex;
    public static boolean roundOver;
    public static int roundNumber;
    /**
     * Assigned once in the static block as 48 rows of five ints. The reference is final but the
     * rows are not.
     */
    public static final int[][] achievementDefs;
    static AnimSprite cardSprite;
    static AnimSprite cardBackSprite;
    public static int[][] handLayout;
    public static int handCount;
    public static Random random;
    public static Player[] players;
    public static Player currentPlayer;
    public static Player nextPlayer;
    public static CardPile drawPile;
    public static int turnIndex;
    public static int turnDirection;
    public static PlayerPanel[] playerPanels;
    public static int cardX;
    public static int cardY;
    public static int cardTargetX;
    public static int cardTargetY;
    public static boolean clockwise;
    public static boolean cardMoving;
    public static int moveStep;
    public static AnimSprite arrowSprite;
    public static AnimSprite colorWheelSprite;
    public static boolean drawPending;
    public static boolean playPending;
    public static int chosenColor;
    public static boolean colorChooserOpen;
    public static boolean challengeOpen;
    public static boolean unoCalled;
    public static boolean humanCanPlay;
    public static int penaltyCards;
    public static int drawStack;
    public static boolean skipNext;
    public static boolean reverseNext;
    static int lastPlayerIndex;
    public static int topCard;
    public static int topColor;
    public static int topValue;
    public static boolean wildPlayed;
    public static int challengeTarget;
    public static int challengeResult;
    public static int winnerIndex;
    public static int[] scores;
    public static boolean gameOver;
    public static AnimSprite unoSprite;
    public static int cursorIndex;
    public static boolean cursorVisible;
    public static int handScroll;
    public static AnimSprite buttonSprite;
    public static AnimSprite iconSprite;
    public static int handX;
    public static int handY;
    public static AnimSprite avatarSprite;
    public static int avatarFrame;
    public static boolean showHints;
    public static int hintTimer;
    public static boolean hintShown;
    static int textX;
    static int textY;
    static int textWidth;
    static int textHeight;
    static String titleLine;
    static String infoLine1;
    static String infoLine2;
    static String infoLine3;
    static int popupX;
    static int popupY;
    static int popupWidth;
    static int popupHeight;
    public static boolean popupVisible;
    static boolean popupClosable;
    public static AnimSprite popupSprite;
    static int popupTimer;
    /**
     * Four-element seat arrays are filled in the static block. seatOrder starts as 0, 1, 2, 3 and
     * the rest start at zero.
     */
    public static PlayerPanel activePanel;
    static int[] seatX;
    static int[] seatY;
    static int[] seatOrder;
    static int[] seatCardCount;
    static int[] seatAvatar;
    static int[][] opponentStats;
    static int[] opponentIds;
    static int dealIndex;
    static int dealTimer;
    static int dealCount;
    public static boolean dealing;
    public static int shakeX;
    public static int shakeY;
    static int aiDelay;
    static int aiTimer;
    static int aiStep;
    public static boolean aiThinking;
    public static int aiCard;
    public static int aiColor;
    static int maxHandVisible;
    static int minHandVisible;
    static int handSpacing;
    public static int[] cardTypes;
    static int effectX;
    static int effectY;
    public static CardPile[][] discardPiles;
    public static int[][] handPositions;
    public static int tableX;
    public static int tableY;
    public static int effectTimer;
    public static int effectType;
    public static int effectFrame;
    public static int effectPlayer;
    public static int bonusPoints;
    public static int bonusTimer;
    public static final int[] startingCards;
    public static int[] ruleValues;
    static boolean timerRunning;
    static boolean timerExpired;
    static int[] timerDigits;
    static long timerStart;
    static boolean timeAttack;
    static boolean suddenDeath;
    static int timeLeft;
    public static int shortDelay;
    public static int longDelay;
    public static int delayCounter;
    public static boolean delayActive;
    public static boolean skipDelay;
    public static int[][] levelData;
    public static int currentLevel;
    public static int levelCount;
    public static int levelScore;
    public static final int[] levelTimes;
    public static int levelTime;
    public static int lastLevel;
    public static boolean firstLaunch;
    public static boolean dataLoaded;
    public static int saveOfsSound;
    public static int saveOfsMusic;
    public static int saveOfsVibrate;
    public static int saveOfsLanguage;
    public static int saveOfsDifficulty;
    public static int saveOfsFirstRun;
    public static int saveOfsCoins;
    public static int saveOfsDeckStyle;
    public static int saveOfsTableStyle;
    public static int saveOfsUnlockedDecks;
    public static int saveOfsUnlockedTables;
    public static int saveOfsRuleStacking;
    public static int saveOfsRuleJumpIn;
    public static int saveOfsRuleSevenZero;
    public static int saveOfsRuleDrawMode;
    public static int saveOfsGamesWon;
    public static int saveOfsGamesLost;
    public static int saveOfsCardsPlayed;
    public static int saveOfsUnoCalls;
    public static int saveOfsChallenges;
    public static int saveOfsBestTimes;
    public static int saveOfsBestScores;
    public static int saveOfsModeFlags;
    public static int saveOfsRounds;
    public static int saveOfsAchievements;
    public static int saveOfsAchievementProgress;
    public static int saveOfsTotalScore;
    public static int saveOfsAvatar;
    public static int saveOfsTimestamp;
    public static int saveOfsTutorialDone;
    public static int saveOfsRated;
    public static int saveOfsShopItems;
    public static int saveOfsShopCards;
    public static int saveOfsHintsShown;
    public static int saveOfsVersion;
    public static int saveRecordSize;
    /**
     * Created in the static block with saveRecordSize bytes, so its length always equals the final
     * offset chain total.
     */
    static byte[] saveData;
    static byte saveVersion;
    static int saveStatus;
    static boolean saveDirty;
    public static int selectedDeck;
    public static int selectedTable;
    public static int coins;
    public static int coinsEarned;
    public static int shopCursor;
    public static int shopItemCount;
    public static int shopPage;
    public static byte[] unlockFlags;
    static int[][][] shopItems;
    static byte[][] statsBytes;
    static int[][][] playerStats;
    static int statsPage;
    /**
     * Sized in the static block from the save offsets, not from a constant, so changing the
     * offsets changes its length.
     */
    static int[] statsBuffer;
    public static int[] pendingAchievements;
    public static boolean achievementShowing;
    public static String achievementText;
    public static int achievementTimer;
    public static int achievementId;
    public static String infoText;
    public static int infoTitle;
    public static int infoIcon;
    public static int infoScroll;
    public static int confirmText;
    public static int confirmAction;
    public static int[] confirmOptions;
    public static boolean confirmVisible;
    public static String inputText;
    public static int inputCursor;
    public static int inputLength;
    public static AnimSprite keyboardSprite;
    public static int keyboardKey;
    public static boolean keyboardVisible;
    public static boolean shiftOn;
    public static int[] tutorialSteps;
    public static int tutorialStep;
    public static int[][] tutorialHighlights;
    public static int ruleStacking;
    public static int ruleJumpIn;
    public static int ruleSevenZero;
    public static int ruleDrawMode;
    public static int ruleForcePlay;
    public static int ruleNoBluff;
    public static int ruleRounds;
    public static int ruleTimer;
    public static int ruleHandSize;
    public static int ruleScoreLimit;
    public static int ruleSpecialCards;
    public static int ruleWildCount;
    static int[][] roundResults;
    static int[][][] modeProgress;
    static int[][] modeStars;
    static int[] levelThresholds;
    static int[] rankScores;
    public static boolean showRankUp;
    public static boolean showLevelUp;
    public static boolean showUnlock;
    public static boolean showBonus;
    public static boolean showRecord;
    public static int playerLevel;
    public static int playerXp;
    public static int playerRank;
    static int rewardIndex;
    static int[][] rewardTable;
    static int[][] bonusTable;
    static int[] dailyRewards;
    static int resultX;
    static int resultY;
    static int resultStep;
    static int resultTimer;
    static int resultScore;
    static int resultCoins;
    static int resultXp;
    static int resultBonus;
    public static final int[] blinkPattern;
    public static final String[] soundNames;
    public static int[] menuSoundIds;
    public static int[] jingleSoundIds;
    public static int[] gameSoundIds;
    public static int channelMusic;
    public static int channelEffects;
    public static int channelCount;
    public static int maxChannels;
    public static int imageStatic;
    public static int imageCacheSize;
    public static int imageShared;
    public static int imageCacheLimit;
    public static int[][] imageTable;
    static String recordStoreName;
    public static String[] playerNames;
    public static String playerName;
    public static int nameLength;
    public static boolean nameEntered;
    public static int rankingPage;
    public static int rankingCursor;
    public static int rankingCount;
    public static int[] handLimits;
    public static int scoreLimit;
    public static int scoreRound;
    public static int scoreTotal;
    public static int scoreBest;
    public static int scoreWinner;
    public static int resultDelay;
    public static int minCards;
    public static int maxCards;
    public static Player[] opponents;
    public static Player localPlayer;
    public static Player remotePlayer;
    public static int pendingAction;
    public static boolean actionConfirmed;
    public static boolean actionCancelled;
    public static int actionTimer;
    public static boolean actionBusy;
    public static String actionText;
    public static int animTick;
    public static int animDuration;
    public static int menuPlay;
    public static int menuContinue;
    public static int menuShop;
    public static int menuOptions;
    public static int menuHelp;
    public static int menuAbout;
    public static int menuAchievements;
    public static int menuStats;
    public static int menuRules;
    public static int menuSound;
    public static int menuLanguage;
    public static int menuExit;
    public static int menuCursor;
    public static long lastKeyTime;
    public static char lastKeyChar;
    public static int keyCharIndex;
    public static char[][] keyCharMap;
    public static final char[] nameChars;
    public static int spaceCharIndex;
    public static int[] fontWidths;
    public static Image[] fontImages;
    public static BitmapFont[] fonts;
    static AnimSprite flashSprite;
    static AnimSprite starSprite;
    public static String versionText;
    public static int versionCode;
    public static long pauseTime;
    public static boolean interrupted;
    /**
     * Set to null explicitly at the end of the static block, so any use must allow for null.
     */
    static int[] cachedLayout;

    static {
        // The static block starts with literal tables. The final menu arrays among them get their
        // only assignment here, and the rest are locals of this block.
        int[] dialogTexts = {61, 62};
        optionTexts = new int[]{93, 95, 97, 99};
        int[] rulesTexts = {66, 63, 67, 269};
        int[] rulesTextsAlt = {84, 63, 67, 269};
        int[] shopTexts = {189, 190};
        int[] statTexts = {72, 73, 74};
        mainMenuTexts = new int[]{305, 85, 87, 39, 86, 51};
        int[] mainMenuTextsNoShop = {305, 85, 87, 39, 51};
        int[] mainMenuTextsNoContinue = {85, 87, 39, 86, 51};
        int[] mainMenuTextsShort = {85, 87, 39, 51};
        int[] yesNoTexts = {25, 26};
        int[] onOffTexts = {19, 20};
        settingsTexts = new int[]{23, 24, 316, 40, 49, 77};
        shortSettingsTexts = new int[]{23, 24, 40};
        helpTexts = new int[]{41, 42, 43, 44, 2, 45, 61};
        String[] emptyLabels = {"", "", "", "", "", "", "", "", "", ""};
        bufferGraphics = null;
        bufferImage = null;
        // loadingStep starts at -1 rather than the default 0, and loadingDelay at 1000, in the
        // same unit as the other delay constants set further down.
        loadingStep = -1;
        loadingProgress = 0;
        loadingTotal = 0;
        loadingTimer = 0;
        loadingDelay = 1000;
        softKeyRect = new int[4];
        leftSoftKey = -1;
        softKeysLocked = false;
        messageX = 0;
        messageY = 0;
        messageTimer = 0;
        messageText = null;
        messageVisible = false;
        soundEnabled = true;
        currentMusic = -1;
        textScroll = 0;
        playerCount = 3;
        // Every row has five entries. In 40 rows the middle three columns are all -1, and in the
        // other 8 (three rows starting 141, 20 and five starting 149, 5) those columns hold
        // values, so readers of the middle columns must treat -1 as absent.
        achievementDefs = new int[][]{{139, -1, -1, -1, 140}, {141, -1, -1, -1, 142}, {141, -1, -1, -1, 143},
                {141, -1, -1, -1, 144}, {141, -1, -1, -1, 427}, {141, -1, -1, -1, 126}, {141, -1, -1, -1, 127},
                {141, -1, -1, -1, 128}, {141, -1, -1, -1, 129}, {141, 20, 29, 130, 131}, {141, 20, 30, 132, 133},
                {141, 20, 31, 134, 135}, {149, 5, 3, 150, 151}, {149, 5, 1, 152, 153}, {149, 5, 2, 154, 155},
                {149, 5, 4, 156, 157}, {149, 5, 5, 158, 159}, {149, -1, -1, -1, 160}, {149, -1, -1, -1, 161},
                {149, -1, -1, -1, 162}, {149, -1, -1, -1, 163}, {165, -1, -1, -1, 166}, {165, -1, -1, -1, 167},
                {165, -1, -1, -1, 164}, {145, -1, -1, -1, 146}, {145, -1, -1, -1, 147}, {145, -1, -1, -1, 148},
                {145, -1, -1, -1, 137}, {145, -1, -1, -1, 138}, {145, -1, -1, -1, 428}, {145, -1, -1, -1, 432},
                {61, -1, -1, -1, 191}, {61, -1, -1, -1, 192}, {61, -1, -1, -1, 193}, {61, -1, -1, -1, 194},
                {61, -1, -1, -1, 195}, {61, -1, -1, -1, 196}, {61, -1, -1, -1, 197}, {61, -1, -1, -1, 198},
                {61, -1, -1, -1, 199}, {61, -1, -1, -1, 200}, {61, -1, -1, -1, 201}, {61, -1, -1, -1, 202},
                {2, -1, -1, -1, 419}, {2, -1, -1, -1, 420}, {2, -1, -1, -1, 421}, {2, -1, -1, -1, 422},
                {2, -1, -1, -1, 423}};
        // Built with the no-argument constructor, so the sequence is not fixed and differs between
        // runs. Code that needs a repeatable deal must seed it itself.
        random = new Random();
        // players and playerPanels get four null slots. Each stays null until a Player or
        // PlayerPanel object is stored there.
        players = new Player[4];
        turnIndex = 0;
        playerPanels = new PlayerPanel[4];
        clockwise = true;
        cardMoving = false;
        colorChooserOpen = false;
        challengeOpen = false;
        unoCalled = false;
        humanCanPlay = true;
        penaltyCards = 0;
        drawStack = 0;
        skipNext = false;
        reverseNext = false;
        // lastPlayerIndex and, a little later, challengeResult and cursorIndex start at -1,
        // outside the range 0 to 3 of the four-entry player arrays.
        lastPlayerIndex = -1;
        challengeResult = -1;
        scores = new int[4];
        gameOver = false;
        cursorIndex = -1;
        cursorVisible = false;
        handScroll = 0;
        showHints = true;
        int[] textColors = {16777215, 65535, 65280, 16711680, 16776960};
        String[] cardSymbols = {"R", "S", "d", "W", "D"};
        String[] seatLetters = {"S", "W", "N", "E"};
        textX = 0;
        textY = 0;
        textWidth = 0;
        textHeight = 0;
        titleLine = "";
        infoLine1 = "";
        infoLine2 = "";
        infoLine3 = "";
        popupX = 0;
        popupY = 0;
        popupWidth = 0;
        popupHeight = 0;
        popupVisible = false;
        popupClosable = true;
        seatX = new int[4];
        seatY = new int[4];
        // seatOrder starts as the identity order, so seat i maps to player i until it is
        // rearranged. The other seat arrays and opponentStats start all zero.
        seatOrder = new int[]{0, 1, 2, 3};
        seatCardCount = new int[4];
        seatAvatar = new int[4];
        opponentStats = new int[3][4];
        opponentIds = new int[3];
        dealIndex = 0;
        dealTimer = 0;
        dealCount = 0;
        aiDelay = 250;
        aiStep = 0;
        aiThinking = false;
        aiCard = -1;
        aiColor = -1;
        // The upper and lower visible-hand bounds start at 15 and 5. handSpacing is not set here
        // and stays 0.
        maxHandVisible = 15;
        minHandVisible = 5;
        // Fifteen entries, kept as plain ints. The array is not final, so it can be replaced as
        // well as edited.
        cardTypes = new int[]{8, 8, 16, 16, 17, 18, 20, 32, 33, 34, 36, 35, 38, 37, 39};
        effectTimer = 0;
        effectType = 0;
        effectFrame = 0;
        effectPlayer = 0;
        // startingCards and levelTimes, like handLimits below, each have six entries falling by a
        // fixed step (1, 10 and 1). Six is also the first dimension of modeProgress and modeStars
        // and the byte width of several save blocks.
        startingCards = new int[]{8, 7, 6, 5, 4, 3};
        timerStart = 0L;
        // shortDelay 700 and longDelay 1500 sit beside aiDelay 250, resultDelay 2000 and
        // animDuration 1500. They share no declared unit, so mixing them needs the same clock on
        // both sides.
        shortDelay = 700;
        longDelay = 1500;
        delayActive = false;
        levelTimes = new int[]{120, 110, 100, 90, 80, 70};
        lastLevel = -1;
        firstLaunch = true;
        dataLoaded = false;
        // Byte offsets of the fields in the save record; saveRecordSize is its total length
        saveOfsSound = 0;
        // Each offset is the previous one plus the width of the previous field, so the added
        // constants are the widths. The first six fields take one byte each, coins four, unlocked
        // decks and tables six each, the statistics blocks 16, 12, 16, 12 and 24, and the
        // timestamp eight, the size of a Java long.
        saveOfsMusic = saveOfsSound + 1;
        saveOfsVibrate = saveOfsMusic + 1;
        saveOfsLanguage = saveOfsVibrate + 1;
        saveOfsDifficulty = saveOfsLanguage + 1;
        saveOfsFirstRun = saveOfsDifficulty + 1;
        saveOfsCoins = saveOfsFirstRun + 1;
        saveOfsDeckStyle = saveOfsCoins + 4;
        saveOfsTableStyle = saveOfsDeckStyle + 1;
        saveOfsUnlockedDecks = saveOfsTableStyle + 1;
        saveOfsUnlockedTables = saveOfsUnlockedDecks + 6;
        saveOfsRuleStacking = saveOfsUnlockedTables + 6;
        saveOfsRuleJumpIn = saveOfsRuleStacking + 1;
        saveOfsRuleSevenZero = saveOfsRuleJumpIn + 1;
        saveOfsRuleDrawMode = saveOfsRuleSevenZero + 1;
        saveOfsGamesWon = saveOfsRuleDrawMode + 1;
        saveOfsGamesLost = saveOfsGamesWon + 16;
        saveOfsCardsPlayed = saveOfsGamesLost + 12;
        saveOfsUnoCalls = saveOfsCardsPlayed + 16;
        saveOfsChallenges = saveOfsUnoCalls + 12;
        saveOfsBestTimes = saveOfsChallenges + 24;
        saveOfsBestScores = saveOfsBestTimes + 6;
        saveOfsModeFlags = saveOfsBestScores + 6;
        saveOfsRounds = saveOfsModeFlags + 8;
        saveOfsAchievements = saveOfsRounds + 6;
        // Traced from 0: saveOfsCoins is 6, saveOfsGamesWon 28, saveOfsGamesLost 44,
        // saveOfsChallenges 84, saveOfsRounds 128 and saveOfsAchievements 134, so the 120-byte
        // achievement block places the progress field at 254.
        saveOfsAchievementProgress = saveOfsAchievements + 120;
        saveOfsTotalScore = saveOfsAchievementProgress + 12;
        saveOfsAvatar = saveOfsTotalScore + 4;
        saveOfsTimestamp = saveOfsAvatar + 1;
        saveOfsTutorialDone = saveOfsTimestamp + 8;
        saveOfsRated = saveOfsTutorialDone + 1;
        saveOfsShopItems = saveOfsRated + 1;
        saveOfsShopCards = saveOfsShopItems + 4;
        saveOfsHintsShown = saveOfsShopCards + 4;
        saveOfsVersion = saveOfsHintsShown + 1;
        // Continuing the chain, saveOfsVersion lands at 290 and saveRecordSize at 291, so the
        // version is the last byte of the record. Inserting or widening any field shifts every
        // later offset and the total size.
        saveRecordSize = saveOfsVersion + 1;
        // This must come after saveRecordSize is computed. If it ran earlier, it would see the
        // default 0 and allocate an empty array.
        saveData = new byte[saveRecordSize];
        saveVersion = 0;
        selectedDeck = -1;
        selectedTable = -1;
        coins = 0;
        coinsEarned = 0;
        shopItemCount = 6;
        shopPage = 0;
        int[][] shopGroups = {{0}, {1}, {2}, {3, 4, 5, 6}, {7}};
        int[] shopTitles = {255, 256, 259};
        int[][] shopGroupTexts = {{260}, {261}, {262}, {263, 264, 265, 266}, {-1}};
        // unlockFlags has eight bytes. shopItems gets eight row slots whose inner arrays stay null
        // until assigned, so indexing shopItems[i][j] first needs that row.
        unlockFlags = new byte[8];
        shopItems = new int[8][][];
        // Four by eight by two ints, all zero at first.
        playerStats = new int[4][8][2];
        statsPage = 0;
        // Takes the larger of two save spans. saveOfsChallenges - saveOfsGamesLost is 84 - 44 =
        // 40, and saveOfsRounds - saveOfsChallenges is 128 - 84 = 44, so statsBuffer gets 44 ints,
        // enough for either span copied one byte per element.
        statsBuffer = new int[saveOfsChallenges - saveOfsGamesLost > saveOfsRounds - saveOfsChallenges
                ? saveOfsChallenges - saveOfsGamesLost : saveOfsRounds - saveOfsChallenges];
        pendingAchievements = null;
        achievementShowing = false;
        achievementTimer = 0;
        achievementId = -1;
        infoText = null;
        infoTitle = -1;
        infoIcon = -1;
        infoScroll = 0;
        confirmText = -1;
        confirmAction = -1;
        confirmOptions = null;
        confirmVisible = false;
        inputText = "";
        inputCursor = 0;
        inputLength = 0;
        keyboardKey = -1;
        keyboardVisible = false;
        shiftOn = false;
        tutorialStep = -1;
        // Twelve two-int pairs. tutorialStep starts at -1, before the first pair.
        tutorialHighlights = new int[][]{{1, 1}, {7, 3}, {9, 1}, {7, 4}, {7, 2}, {6, 4}, {5, 3}, {3, 4}, {2, 3}, {13, 0}, {3, 4},
                {10, 4}};
        ruleStacking = 0;
        ruleJumpIn = 0;
        ruleSevenZero = 0;
        // Of the twelve rule settings only ruleDrawMode (1) and ruleRounds (5) start non-zero.
        ruleDrawMode = 1;
        ruleForcePlay = 0;
        ruleNoBluff = 0;
        ruleRounds = 5;
        ruleTimer = 0;
        ruleHandSize = 0;
        ruleScoreLimit = 0;
        ruleSpecialCards = 0;
        ruleWildCount = 0;
        // modeProgress holds 6 × 5 × 29 = 870 zeroed ints, and modeStars 6 × 5.
        modeProgress = new int[6][5][29];
        modeStars = new int[6][5];
        // Eight non-decreasing thresholds from 0. The value 60 appears twice, so two neighbouring
        // steps share a bound. rankScores steps by 300 from 0 to 1500.
        levelThresholds = new int[]{0, 8, 18, 30, 45, 60, 60, 70};
        rankScores = new int[]{0, 300, 600, 900, 1200, 1500};
        showRankUp = false;
        showLevelUp = false;
        showUnlock = false;
        showBonus = false;
        showRecord = false;
        // playerLevel starts at 1 and playerRank at 0. playerXp is not set here and stays 0.
        playerLevel = 1;
        playerRank = 0;
        rewardIndex = -1;
        dailyRewards = new int[7];
        resultX = 0;
        resultY = 0;
        resultStep = 0;
        resultTimer = 0;
        resultScore = 0;
        resultCoins = 0;
        resultXp = 0;
        resultBonus = 0;
        // Forty entries. Every odd index holds 0. The even indexes hold 1 for the first eight
        // entries and 2 after, so for example index 6 gives 1 and index 8 gives 2.
        blinkPattern = new int[]{1, 0, 1, 0, 1, 0, 1, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0,
                2, 0, 2, 0, 2, 0, 2, 0};
        // Twenty names, indexes 0 to 19. The three id arrays below together hold each of 0 to 19
        // exactly once: {4, 9}, {0, 5, 19} and the fifteen remaining values.
        soundNames = new String[]{"M_TITLE", "M_WIN", "M_LOSE", "M_ACHIEVEMENTS", "SFX_MENU_CONFIRM", "SFX_MENU_UNLOCK",
                "SFX_CHALLENGE", "SFX_CHALLENGE_FAILED", "SFX_CHALLENGE_SUCCESSFUL", "SFX_ILLEGAL_MOVE",
                "SFX_PLAY_CARD", "SFX_SPECIAL_CARD", "SFX_WILD_DRAW_SIX", "SFX_WILD_DRAW_FOUR", "SFX_WILD_DRAW_TWO",
                "SFX_MISS_TURN_REACT", "SFX_REVERSE", "VFX_YELL_UNO", "SFX_COLOR_HAS_CHANGED", "SFX_SHOP_BUY"};
        menuSoundIds = new int[]{4, 9};
        jingleSoundIds = new int[]{0, 5, 19};
        gameSoundIds = new int[]{1, 2, 3, 6, 7, 8, 10, 11, 12, 13, 14, 15, 16, 17, 18};
        // channelMusic and channelEffects are 0 and 1, and channelCount and maxChannels are both
        // 2, so the two channel numbers are the only ones below the count.
        channelMusic = 0;
        channelEffects = 1;
        channelCount = 2;
        maxChannels = 2;
        // Both must be set before imageTable below reads them. Otherwise imageShared would still
        // be its default 0 and every row would carry the same third value.
        imageStatic = 0;
        imageCacheSize = 40;
        imageShared = 1;
        imageCacheLimit = 50;
        // Thirty-four rows of {getResourceId result, sub-index, imageStatic or imageShared}. Only
        // the rows at indexes 9 and 10 use imageShared. Several rows repeat the same resource with
        // different sub-indexes.
        imageTable = new int[][]{{getResourceId("/2"), 2, imageStatic}, {getResourceId("/9"), 14, imageStatic},
                {getResourceId("/4"), 1, imageStatic}, {getResourceId("/10"), 0, imageStatic},
                {getResourceId("/8"), 4, imageStatic}, {getResourceId("/8"), 2, imageStatic},
                {getResourceId("/8"), 3, imageStatic}, {getResourceId("/8"), 7, imageStatic},
                {getResourceId("/8"), 8, imageStatic}, {getResourceId("/4"), 5, imageShared},
                {getResourceId("/4"), 4, imageShared}, {getResourceId("/4"), 0, imageStatic},
                {getResourceId("/4"), 3, imageStatic}, {getResourceId("/4"), 8, imageStatic},
                {getResourceId("/4"), 9, imageStatic}, {getResourceId("/4"), 10, imageStatic},
                {getResourceId("/4"), 11, imageStatic}, {getResourceId("/4"), 12, imageStatic},
                {getResourceId("/4"), 13, imageStatic}, {getResourceId("/9"), 0, imageStatic},
                {getResourceId("/9"), 1, imageStatic}, {getResourceId("/9"), 2, imageStatic},
                {getResourceId("/9"), 3, imageStatic}, {getResourceId("/9"), 4, imageStatic},
                {getResourceId("/9"), 5, imageStatic}, {getResourceId("/9"), 6, imageStatic},
                {getResourceId("/9"), 7, imageStatic}, {getResourceId("/9"), 8, imageStatic},
                {getResourceId("/9"), 9, imageStatic}, {getResourceId("/9"), 10, imageStatic},
                {getResourceId("/9"), 11, imageStatic}, {getResourceId("/9"), 15, imageStatic},
                {getResourceId("/9"), 12, imageStatic}, {getResourceId("/8"), 1, imageStatic}};
        recordStoreName = "uno";
        // Four String slots, each null until a name is assigned.
        playerNames = new String[4];
        playerName = "";
        nameLength = 0;
        nameEntered = false;
        rankingPage = 0;
        rankingCursor = 0;
        rankingCount = 0;
        // Six entries, counting down by one from 9 to 4.
        handLimits = new int[]{9, 8, 7, 6, 5, 4};
        scoreLimit = 100;
        scoreRound = 0;
        scoreTotal = 0;
        scoreBest = 0;
        scoreWinner = -1;
        resultDelay = 2000;
        minCards = 5;
        maxCards = 8;
        pendingAction = -1;
        actionConfirmed = false;
        actionCancelled = false;
        actionBusy = false;
        actionText = "";
        animTick = 0;
        animDuration = 1500;
        // Twelve consecutive values from 0 to 11, so menuExit is the highest and the count is
        // menuExit + 1.
        menuPlay = 0;
        menuContinue = 1;
        menuShop = 2;
        menuOptions = 3;
        menuHelp = 4;
        menuAbout = 5;
        menuAchievements = 6;
        menuStats = 7;
        menuRules = 8;
        menuSound = 9;
        menuLanguage = 10;
        menuExit = 11;
        menuCursor = 0;
        // lastKeyTime starts at -1L, lastKeyChar at '\0' and keyCharIndex at -1, so no key press
        // has been recorded yet.
        lastKeyTime = -1L;
        lastKeyChar = '\0';
        keyCharIndex = -1;
        // Twenty-eight rows of two chars. The first column runs A Z E R T Y U I O P, Q S D F G H J
        // K L, W X C V B N M in AZERTY key order, then '0' and '?'. The second column holds a
        // digit or symbol, except for Y and N, which repeat the letter, and the last two rows,
        // which both hold ','.
        keyCharMap = new char[][]{{'A', '/'}, {'Z', '+'}, {'E', '1'}, {'R', '2'}, {'T', '3'}, {'Y', 'Y'}, {'U', '$'},
                {'I', '%'}, {'O', '('}, {'P', ')'}, {'Q', '_'}, {'S', '-'}, {'D', '4'}, {'F', '5'}, {'G', '6'},
                {'H', '@'}, {'J', '&'}, {'K', ';'}, {'L', ':'}, {'W', '*'}, {'X', '7'}, {'C', '8'}, {'V', '9'},
                {'B', '#'}, {'N', 'N'}, {'M', '"'}, {'0', ','}, {'?', ','}};
        // Thirty-seven characters: ten digits, 26 capital letters, then a space last.
        nameChars = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I',
                'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', ' '};
        // 37 - 1 = 36, the index of the trailing space, so it follows the array if characters are
        // added before the space.
        spaceCharIndex = nameChars.length - 1;
        interrupted = false;
        // The last assignment in the block. It leaves cachedLayout null even though the field
        // declaration has no initializer.
        cachedLayout = null;
        String[] scoreNames = {"", "", "", "", "", "", "", ""};
        int[] scoreValues = {0, 0, 0, 0, 0, 0, 0, 0};
    }
}
