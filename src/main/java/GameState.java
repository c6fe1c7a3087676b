/*
 * Holds the whole game's shared state in static fields and runs a per-frame state machine over it.
 * Each call of runMainLoop runs the current state's enter phase if one is pending, then its update
 * phase. It then runs overlays, name input and the countdown, and the draw phase unless a switch
 * was requested. When a switch was requested it runs the leave phase and moves to the next state.
 * requestState only records the target and raises finished, so a switch always takes effect at the
 * end of the current frame rather than at the call. The static initializer fills in defaults and
 * lays out the save record by chaining byte offsets into saveSize.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Extends Display and reads its graphics, frameDuration and inputReset, and uses its log for
 * unknown states; almost all state is static, so every method here and any other code using the
 * class share one copy.
 */
public final class GameState extends Display implements MenuLayout, ScreenLayout {
	/**
	 * previousState is the state last left, state picks the handler in dispatchState, and
	 * nextState is the pending target, -1 when no switch is requested.
	 */
	public static int previousState;
	public static int state;
	public static int nextState;
	/**
	 * Raised by requestState; while true the draw phase is skipped, and at the end of the frame it
	 * triggers the leave phase and the swap to nextState.
	 */
	public static boolean finished;
	/**
	 * When true, the next runMainLoop zeroes the counters and runs the enter phase before the
	 * update phase.
	 */
	public static boolean initPending;
	public static boolean stateLocked = false;
	/**
	 * Both are zeroed just before the enter phase; each frame stateFrames gains 1 and elapsedTime
	 * gains Display.frameDuration.
	 */
	public static int stateFrames;
	public static int elapsedTime;
	/**
	 * Set by dispatchState before any handler runs; runState always passes -1.
	 */
	public static int stateParam = -1;
	public static int menuIndex;
	public static int menuCount;
	public static int menuScroll;
	public static int cursorDelay;
	public static int cursorPosition;
	public static boolean soundOn;
	public static boolean vibrationOn;
	public static String statusText = "";
	public static int statusTimer;
	public static int[] menuItems = {0, 2, 4, 5, 6, 13};
	public static int selectedItem = -1;
	public static int hoverItem = -1;
	public static int[] scoreTable = new int[15];
	public static int[] tempValues;
	public static int[] achievementProgress = new int[30];
	public static int scrollX;
	public static int scrollY;
	public static int scrollTargetX;
	public static int scrollTargetY;
	public static int scrollSpeed;
	public static int scrollTimer;
	public static boolean scrolling = false;
	public static boolean scrollDone = false;
	static Animator titleAnimator;
	static Animator logoAnimator;
	public static int animFrame;
	public static final int[] menuTextIds = {34, 61, 254, 36, 438, 37};
	public static final int[] tabTextIds;
	public static final int[] pauseMenuTextIds;
	public static final int[] optionTextIds;
	public static final int[] shortOptionTextIds;
	public static final int[] helpTextIds;
	public static int[] textIds;
	public static Graphics bufferGraphics;
	public static Image bufferImage;
	public static boolean bufferReady;
	public static boolean bufferDirty;
	public static int popupId;
	public static int popupX;
	public static int popupY;
	public static int popupTimer;
	public static int popupDuration;
	static int popupStyle;
	public static int[] playerScores;
	boolean firstFrame = true;
	public static int highlightedCard;
	public static boolean highlightVisible;
	public static int highlightX;
	public static int highlightY;
	public static int highlightTimer;
	public static String messageText;
	public static boolean messageVisible;
	public static int[] messageLines;
	public static boolean firstRun;
	public static int dialogX;
	public static int dialogY;
	public static int dialogId;
	public static String dialogText;
	public static int dialogScroll;
	public static short[] dialogWidths;
	int repeatDelay;
	public static int visibleLines;
	public static int lineHeight;
	public static boolean textWrapped;
	public static int textOffset;
	public static final int[][] achievementTable;
	static Animator arrowAnimator;
	static Animator cursorAnimator;
	public static int[][] achievementData;
	public static int achievementCount;
	public static Random random;
	public static Spacing[] seats;
	public static Spacing currentSeat;
	public static Spacing nextSeat;
	public static CardList discardPile;
	public static int turnIndex;
	public static int turnDirection;
	public static Sprite[] handSprites;
	public static int dealCount;
	public static int dealTimer;
	public static int dealX;
	public static int dealY;
	public static boolean dealing;
	public static boolean dealt;
	public static int drawCount;
	public static Animator drawAnimator;
	public static Animator playAnimator;
	public static boolean cardDrawn;
	public static boolean cardPlayed;
	public static int playedCard;
	public static boolean mustDraw;
	public static boolean skipTurn;
	public static boolean reversed;
	public static boolean clockwise;
	public static int penaltyCount;
	public static int penaltyTimer;
	public static boolean unoCalled;
	public static boolean unoMissed;
	static int challengeTarget;
	public static int challengeResult;
	public static int wildColor;
	public static int colorTimer;
	public static boolean choosingColor;
	public static int colorCursor;
	public static int winner;
	public static int roundScore;
	public static int[] totalScores;
	public static boolean roundOver;
	public static Animator winAnimator;
	public static int loser;
	public static boolean gameOver;
	public static int gameOverTimer;
	public static Animator unoAnimator;
	public static Animator skipAnimator;
	public static int effectX;
	public static int effectY;
	public static Animator effectAnimator;
	public static int effectTimer;
	public static boolean showHints;
	public static int hintTimer;
	public static boolean hintShown;
	static int statsGames;
	static int statsWins;
	static int statsLosses;
	static int statsCards;
	static String gamesText;
	static String winsText;
	static String lossesText;
	static String cardsText;
	static int gamesShown;
	static int winsShown;
	static int lossesShown;
	static int cardsShown;
	public static boolean statsReady;
	static boolean statsDirty;
	public static Animator statsAnimator;
	static int statsPage;
	public static Sprite previewSprite;
	static int[] handSizes;
	static int[] handOffsets;
	static int[] seatOrder;
	static int[] seatX;
	static int[] seatY;
	static int[][] ruleValues;
	static int[] ruleCursor;
	static int ruleIndex;
	static int ruleScroll;
	static int ruleCount;
	public static boolean isMultiplayer;
	public static int handCursor;
	public static int handScroll;
	static int aiDelay;
	static int aiTimer;
	static int aiAction;
	public static boolean aiThinking;
	public static int selectedCard;
	public static int selectedColor;
	static int maxHandVisible;
	static int minHandVisible;
	static int handWidth;
	public static int[] cardSpacings;
	static int cardWidth;
	static int cardHeight;
	public static CardList[][] cards;
	public static int[][] cardPositions;
	public static int deckX;
	public static int deckY;
	public static int pileX;
	public static int pileY;
	public static int pileOffsetX;
	public static int pileOffsetY;
	public static int moveX;
	public static int moveY;
	public static final int[] aiDelays;
	public static int[] aiWeights;
	static boolean timerRunning;
	static boolean timerPaused;
	static int[] timerDigits;
	static long timerStart;
	static boolean timeUp;
	static boolean timeWarning;
	static int timeLeft;
	public static int shortDelay;
	public static int longDelay;
	public static int delayTimer;
	public static boolean waiting;
	public static boolean waitSkippable;
	public static int[][] levelGoals;
	public static int level;
	public static int levelProgress;
	public static int levelTarget;
	public static final int[] levelTimes;
	public static int levelTime;
	public static int levelResult;
	public static boolean levelLocked;
	public static boolean levelCleared;
	// Byte offsets of the entries in the save record; saveSize is its total length.
	public static int offVersion;
	public static int offLanguage;
	public static int offSound;
	public static int offVibration;
	public static int offDifficulty;
	public static int offRules;
	public static int offCoins;
	public static int offLevel;
	public static int offStage;
	public static int offUnlocks;
	public static int offStars;
	public static int offDeck;
	public static int offTable;
	public static int offAvatar;
	public static int offTutorial;
	public static int offAchievements;
	public static int offStats;
	public static int offProgress;
	public static int offRecords;
	public static int offScores;
	public static int offItems;
	public static int offBoosts;
	public static int offBest;
	public static int offChallenges;
	public static int offHistory;
	public static int offPlayerName;
	public static int offPlayTime;
	public static int offVolume;
	public static int offShop;
	public static int offRated;
	public static int offMusic;
	public static int offSeed;
	public static int offChecksum;
	public static int offReserved;
	public static int offLast;
	public static int saveSize;
	static byte[] saveData;
	static byte saveVersion;
	static int saveSlot;
	static boolean saveDirty;
	public static int loadedSlot;
	public static int pendingSlot;
	public static int slotCount;
	public static int slotCursor;
	public static int slotScroll;
	public static int maxSlots;
	public static int slotTimer;
	public static byte[] unlockFlags;
	static int[][][] deckLayouts;
	static byte[][] deckData;
	static int[][][] seatPositions;
	static int layoutIndex;
	static int[] statsBuffer;
	public static int[] pendingList;
	public static boolean paused;
	public static String pauseTitle;
	public static int pauseCursor;
	public static int pauseSelection;
	public static String confirmText;
	public static int confirmYes;
	public static int confirmNo;
	public static int confirmCursor;
	public static int confirmAction;
	public static int cancelAction;
	public static int[] confirmOptions;
	public static boolean confirmOpen;
	public static String inputText;
	public static int inputCursor;
	public static int inputLength;
	public static Animator inputAnimator;
	public static int inputKey;
	public static boolean inputActive;
	public static boolean overlayVisible;
	public static int[] overlayItems;
	public static int overlayItem;
	public static int[][] rewardTable;
	public static int coins;
	public static int gems;
	public static int xp;
	public static int playerLevel;
	public static int streak;
	public static int bestStreak;
	public static int energy;
	public static int energyTimer;
	public static int rewardIndex;
	public static int rewardTimer;
	public static int rewardAmount;
	public static int rewardType;
	static int[][] shopItems;
	static int[][][] tournamentData;
	static int[][] tournamentScores;
	static int[] levelXp;
	static int[] levelCoins;
	public static boolean shopOpen;
	public static boolean shopBought;
	public static boolean shopLocked;
	public static boolean shopConfirm;
	public static boolean shopError;
	public static int shopPage;
	public static int shopCursor;
	public static int shopScroll;
	static int shopSelection;
	static int[][] shopPrices;
	static int[][] shopStock;
	static int[] dailyRewards;
	static int dailyDay;
	static int dailyTimer;
	static int dailyX;
	static int dailyY;
	static int dailyFrame;
	static int dailyCount;
	static int dailyClaimed;
	static int dailyBonus;
	public static final int[] soundParams;
	public static final String[] soundNames;
	public static int[] uiSounds;
	public static int[] menuSounds;
	public static int[] gameSounds;
	static String recordStoreName;
	public static String[] playerNames;
	public static String playerName;
	public static int nameCursor;
	public static boolean nameEditing;
	public static int rankPosition;
	public static int rankScore;
	public static int rankTimer;
	public static int[] rankThresholds;
	public static int volume;
	public static int musicTrack;
	public static int musicTimer;
	public static int musicState;
	public static int currentSound;
	public static int soundDelay;
	public static int columnsSmall;
	public static int columnsLarge;
	public static Spacing[] opponents;
	public static Spacing leftOpponent;
	public static Spacing rightOpponent;
	public static int opponentIndex;
	public static boolean opponentThinking;
	public static boolean opponentDone;
	public static int opponentTimer;
	public static boolean isNameInput;
	public static String nameBuffer;
	public static int keyPresses;
	public static int keyTimeout;
	/**
	 * Row i holds the characters for one phone key in the listed order; rows hold one to five
	 * characters, so any index into a row must stay below that row's own length.
	 */
	public static char[][] keyMap;
	// Row indices into keyMap for the phone keys.
	public static int keyOne;
	public static int keyTwo;
	public static int keyThree;
	public static int keyFour;
	public static int keyFive;
	public static int keySix;
	public static int keySeven;
	public static int keyEight;
	public static int keyNine;
	public static int keyStar;
	public static int keyZero;
	public static int keyPound;
	public static int lastKey;
	public static long lastKeyTime;
	public static char pendingChar;
	public static int charIndex;
	public static int[] keyCodes;
	public static Image[] images;
	public static Card[] deckCards;
	static Animator loadingAnimator;
	static Animator spinnerAnimator;
	public static String loadingText;
	public static int loadingProgress;
	public static long loadingStart;
	public static boolean loadingDone;
	static int[] loadQueue;
	public static short[] textOffsets;
	public static int textX;
	public static int textY;
	public static int textWidth;
	public static int textHeight;
	public static String[] infoLines;
	public static int infoCount;
	public static int[] infoColors;

	static {
		int[] yesNoIds = {61, 62};
		tabTextIds = new int[]{93, 95, 97, 99};
		int[] mainMenuIds = {66, 63, 67, 269};
		int[] gameMenuIds = {84, 63, 67, 269};
		int[] onOffIds = {189, 190};
		int[] difficultyIds = {72, 73, 74};
		pauseMenuTextIds = new int[]{305, 85, 87, 39, 86, 51};
		int[] pauseIdsShort = {305, 85, 87, 39, 51};
		int[] pauseIdsNoResume = {85, 87, 39, 86, 51};
		int[] pauseIdsMinimal = {85, 87, 39, 51};
		int[] confirmIds = {25, 26};
		int[] softKeyIds = {19, 20};
		optionTextIds = new int[]{23, 24, 316, 40, 49, 77};
		shortOptionTextIds = new int[]{23, 24, 40};
		helpTextIds = new int[]{41, 42, 43, 44, 2, 45, 61};
		String[] emptyLabels = {"", "", "", "", "", "", "", "", "", ""};
		bufferGraphics = null;
		bufferImage = null;
		popupId = -1;
		popupX = 0;
		popupY = 0;
		popupTimer = 0;
		popupDuration = 1000;
		playerScores = new int[4];
		highlightedCard = -1;
		highlightVisible = false;
		highlightX = 0;
		highlightY = 0;
		highlightTimer = 0;
		messageText = null;
		messageVisible = false;
		firstRun = true;
		dialogId = -1;
		dialogScroll = 0;
		visibleLines = 3;
		// Every row has five ints; in each row the middle three values are either all -1 or all
		// set.
		achievementTable = new int[][]{{139, -1, -1, -1, 140}, {141, -1, -1, -1, 142}, {141, -1, -1, -1, 143},
				{141, -1, -1, -1, 144}, {141, -1, -1, -1, 435}, {141, -1, -1, -1, 126}, {141, -1, -1, -1, 127},
				{141, -1, -1, -1, 128}, {141, -1, -1, -1, 129}, {141, 19, 29, 130, 131}, {141, 19, 30, 132, 133},
				{141, 19, 31, 134, 135}, {149, 5, 3, 150, 151}, {149, 5, 1, 152, 153}, {149, 5, 2, 154, 155},
				{149, 5, 4, 156, 157}, {149, 5, 5, 158, 159}, {149, -1, -1, -1, 160}, {149, -1, -1, -1, 161},
				{149, -1, -1, -1, 162}, {149, -1, -1, -1, 163}, {165, -1, -1, -1, 166}, {165, -1, -1, -1, 167},
				{165, -1, -1, -1, 164}, {145, -1, -1, -1, 146}, {145, -1, -1, -1, 147}, {145, -1, -1, -1, 148},
				{145, -1, -1, -1, 137}, {145, -1, -1, -1, 138}, {145, -1, -1, -1, 436}, {145, -1, -1, -1, 440},
				{61, -1, -1, -1, 191}, {61, -1, -1, -1, 425}, {61, -1, -1, -1, 426}, {61, -1, -1, -1, 427},
				{61, -1, -1, -1, 428}, {61, -1, -1, -1, 194}, {61, -1, -1, -1, 429}, {61, -1, -1, -1, 430},
				{61, -1, -1, -1, 196}, {61, -1, -1, -1, 197}, {61, -1, -1, -1, 198}, {61, -1, -1, -1, 431},
				{61, -1, -1, -1, 432}, {61, -1, -1, -1, 201}, {61, -1, -1, -1, 202}, {2, -1, -1, -1, 419},
				{2, -1, -1, -1, 420}, {2, -1, -1, -1, 421}, {2, -1, -1, -1, 422}, {2, -1, -1, -1, 423}};
		random = new Random();
		// seats, handSprites, playerScores and totalScores each have four slots, the same count as
		// the entries 0 to 3 in seatOrder.
		seats = new Spacing[4];
		turnIndex = 0;
		handSprites = new Sprite[4];
		// Round flags start in the pre-deal shape: dealing is on, nothing is dealt, and there is
		// no pending draw, skip or reversal.
		dealing = true;
		dealt = false;
		mustDraw = false;
		skipTurn = false;
		reversed = false;
		clockwise = true;
		penaltyCount = 0;
		penaltyTimer = 0;
		unoCalled = false;
		unoMissed = false;
		challengeTarget = -1;
		// winner and loser start at -1, outside the seat range 0 to 3.
		winner = -1;
		totalScores = new int[4];
		roundOver = false;
		loser = -1;
		gameOver = false;
		gameOverTimer = 0;
		showHints = true;
		int[] cardColors = {16777215, 65535, 65280, 16711680, 16776960};
		String[] cardKindCodes = {"R", "S", "d", "W", "D"};
		String[] directionCodes = {"S", "W", "N", "E"};
		statsGames = 0;
		statsWins = 0;
		statsLosses = 0;
		statsCards = 0;
		gamesText = "";
		winsText = "";
		lossesText = "";
		cardsText = "";
		gamesShown = 0;
		winsShown = 0;
		lossesShown = 0;
		cardsShown = 0;
		statsReady = false;
		statsDirty = true;
		handSizes = new int[4];
		handOffsets = new int[4];
		seatOrder = new int[]{0, 1, 2, 3};
		seatX = new int[4];
		seatY = new int[4];
		// ruleCursor has one entry for each of the three rows of ruleValues; each row holds four
		// values.
		ruleValues = new int[3][4];
		ruleCursor = new int[3];
		ruleIndex = 0;
		ruleScroll = 0;
		ruleCount = 0;
		aiDelay = 250;
		aiAction = 0;
		aiThinking = false;
		selectedCard = -1;
		selectedColor = -1;
		maxHandVisible = 15;
		minHandVisible = 5;
		cardSpacings = new int[]{8, 8, 16, 16, 17, 18, 20, 32, 33, 34, 36, 35, 38, 37, 39};
		pileX = 0;
		pileY = 0;
		pileOffsetX = 0;
		pileOffsetY = 0;
		// aiDelays and levelTimes both have six entries and decrease by a fixed step, 1 and 10
		// respectively.
		aiDelays = new int[]{8, 7, 6, 5, 4, 3};
		timerStart = 0L;
		shortDelay = 700;
		longDelay = 1500;
		waiting = false;
		levelTimes = new int[]{120, 110, 100, 90, 80, 70};
		levelResult = -1;
		levelLocked = true;
		levelCleared = false;
		// Each offset is the previous one plus the width of the previous entry. For example,
		// offCoins is 6 and offLevel is 10, so coins take 4 bytes. offPlayerName is offHistory 134
		// plus 120, so the history block spans bytes 134 to 253.
		offVersion = 0;
		offLanguage = offVersion + 1;
		offSound = offLanguage + 1;
		offVibration = offSound + 1;
		offDifficulty = offVibration + 1;
		offRules = offDifficulty + 1;
		offCoins = offRules + 1;
		offLevel = offCoins + 4;
		offStage = offLevel + 1;
		offUnlocks = offStage + 1;
		offStars = offUnlocks + 6;
		offDeck = offStars + 6;
		offTable = offDeck + 1;
		offAvatar = offTable + 1;
		offTutorial = offAvatar + 1;
		offAchievements = offTutorial + 1;
		offStats = offAchievements + 16;
		offProgress = offStats + 12;
		offRecords = offProgress + 16;
		offScores = offRecords + 12;
		offItems = offScores + 24;
		offBoosts = offItems + 6;
		offBest = offBoosts + 6;
		offChallenges = offBest + 8;
		offHistory = offChallenges + 6;
		offPlayerName = offHistory + 120;
		offPlayTime = offPlayerName + 12;
		offVolume = offPlayTime + 4;
		offShop = offVolume + 1;
		offRated = offShop + 8;
		offMusic = offRated + 1;
		offSeed = offMusic + 1;
		offChecksum = offSeed + 4;
		offReserved = offChecksum + 4;
		offLast = offReserved + 1;
		// The chain ends with offReserved 289 and offLast 290; with one byte for the last entry,
		// saveSize is 291.
		saveSize = offLast + 1;
		// Must follow the saveSize computation, because the array length is read at this point.
		saveData = new byte[saveSize];
		saveVersion = 0;
		loadedSlot = -1;
		pendingSlot = -1;
		slotCount = 0;
		slotCursor = 0;
		maxSlots = 4;
		slotTimer = 0;
		int[][] tabGroups = {{0}, {1}, {2}, {3, 4, 5, 6}, {7}};
		int[] tabTitleIds = {255, 256, 259};
		int[][] tabTextGroups = {{260}, {261}, {262}, {263, 264, 265, 266}, {-1}};
		unlockFlags = new byte[8];
		deckLayouts = new int[8][][];
		seatPositions = new int[4][8][2];
		layoutIndex = 0;
		// Length is the larger of the two spans: offScores minus offStats is 84 minus 44, which is
		// 40, and offChallenges minus offScores is 128 minus 84, which is 44, so the buffer holds
		// 44 ints.
		statsBuffer = new int[offScores - offStats > offChallenges - offScores ? offScores - offStats : offChallenges - offScores];
		pendingList = null;
		paused = false;
		pauseCursor = 0;
		pauseSelection = -1;
		confirmText = null;
		confirmYes = -1;
		confirmNo = -1;
		confirmCursor = 0;
		confirmAction = -1;
		cancelAction = -1;
		confirmOptions = null;
		confirmOpen = false;
		inputText = "";
		inputCursor = 0;
		inputLength = 0;
		inputKey = -1;
		inputActive = false;
		overlayVisible = false;
		overlayItem = -1;
		rewardTable = new int[][]{{1, 1}, {7, 3}, {9, 1}, {7, 4}, {7, 2}, {6, 4}, {5, 3}, {3, 4}, {2, 3}, {13, 0}, {3, 4},
				{10, 4}};
		coins = 0;
		gems = 0;
		xp = 0;
		playerLevel = 1;
		streak = 0;
		bestStreak = 0;
		energy = 5;
		energyTimer = 0;
		rewardIndex = 0;
		rewardTimer = 0;
		rewardAmount = 0;
		rewardType = 0;
		// tournamentScores shares the first two dimensions, 6 by 5, with tournamentData.
		tournamentData = new int[6][5][29];
		tournamentScores = new int[6][5];
		levelXp = new int[]{0, 8, 18, 30, 45, 60, 60, 70};
		levelCoins = new int[]{0, 300, 600, 900, 1200, 1500};
		shopOpen = false;
		shopBought = false;
		shopLocked = false;
		shopConfirm = false;
		shopError = false;
		shopPage = 1;
		shopScroll = 0;
		shopSelection = -1;
		dailyRewards = new int[7];
		dailyDay = 0;
		dailyTimer = 0;
		dailyX = 0;
		dailyY = 0;
		dailyFrame = 0;
		dailyCount = 0;
		dailyClaimed = 0;
		dailyBonus = 0;
		// Has 40 values, twice the 20 names in soundNames.
		soundParams = new int[]{1, 0, 1, 0, 1, 0, 1, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0,
				2, 0, 2, 0, 2, 0, 2, 0};
		soundNames = new String[]{"M_TITLE", "M_WIN", "M_LOSE", "M_ACHIEVEMENTS", "SFX_MENU_CONFIRM", "SFX_MENU_UNLOCK",
				"SFX_CHALLENGE", "SFX_CHALLENGE_FAILED", "SFX_CHALLENGE_SUCCESSFUL", "SFX_ILLEGAL_MOVE",
				"SFX_PLAY_CARD", "SFX_SPECIAL_CARD", "SFX_WILD_DRAW_SIX", "SFX_WILD_DRAW_FOUR", "SFX_WILD_DRAW_TWO",
				"SFX_MISS_TURN_REACT", "SFX_REVERSE", "VFX_YELL_UNO", "SFX_COLOR_HAS_CHANGED", "SFX_SHOP_BUY"};
		// uiSounds, menuSounds and gameSounds together list each number from 0 to 19 exactly once,
		// which is the index range of soundNames.
		uiSounds = new int[]{4, 9};
		menuSounds = new int[]{0, 5, 19};
		gameSounds = new int[]{1, 2, 3, 6, 7, 8, 10, 11, 12, 13, 14, 15, 16, 17, 18};
		recordStoreName = "uno";
		playerNames = new String[4];
		playerName = "";
		nameCursor = 0;
		nameEditing = false;
		rankPosition = 0;
		rankScore = 0;
		rankTimer = 0;
		rankThresholds = new int[]{9, 8, 7, 6, 5, 4};
		volume = 100;
		musicTrack = 0;
		musicTimer = 0;
		musicState = 0;
		currentSound = -1;
		soundDelay = 2000;
		columnsSmall = 4;
		columnsLarge = 8;
		opponentIndex = -1;
		opponentThinking = false;
		opponentDone = false;
		isNameInput = false;
		nameBuffer = "";
		keyPresses = 0;
		keyTimeout = 1500;
		keyMap = new char[][]{{'1', '_', '.', '@'}, {'A', 'B', 'C', '2'}, {'D', 'E', 'F', '3'}, {'G', 'H', 'I', '4'},
				{'J', 'K', 'L', '5'}, {'M', 'N', 'O', '6'}, {'P', 'Q', 'R', 'S', '7'}, {'T', 'U', 'V', '8'},
				{'W', 'X', 'Y', 'Z', '9'}, {'*', ' '}, {'0'}, {'#'}};
		// The key indices are 0 to 11 in the same order as the rows of keyMap. For example, keyTwo
		// is 1, so keyMap[keyTwo] is {'A','B','C','2'}, and keyStar is 9, which selects {'*',' '}.
		keyOne = 0;
		keyTwo = 1;
		keyThree = 2;
		keyFour = 3;
		keyFive = 4;
		keySix = 5;
		keySeven = 6;
		keyEight = 7;
		keyNine = 8;
		keyStar = 9;
		keyZero = 10;
		keyPound = 11;
		lastKey = 0;
		lastKeyTime = -1L;
		pendingChar = '\0';
		charIndex = -1;
		loadingDone = false;
		loadQueue = null;
		textX = 0;
		textY = 0;
		textWidth = 0;
		textHeight = 0;
		// infoLines and infoColors both have eight entries, one for each index.
		infoLines = new String[]{"", "", "", "", "", "", "", ""};
		infoCount = 0;
		infoColors = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
	}

	/**
	 * Makes the next runMainLoop treat the current state as freshly entered: it clears the pending
	 * switch, zeroes the counters and raises initPending. state itself is left unchanged, and -1
	 * in previousState and nextState means there is no record.
	 */
	private static void resetStateFields()
	{
		previousState = -1;
		nextState = -1;
		finished = false;
		initPending = true;
		stateFrames = 0;
		elapsedTime = 0;
	}

	/**
	 * Defers the switch; the leave and enter phases run only inside runMainLoop. If it is called
	 * twice in one frame, the later target wins, because nextState is simply overwritten.
	 */
	private static void requestState(int newState)
	{
		nextState = newState;
		finished = true;
		clearInput();
	}

	/**
	 * The values set after setSceneOffset requests state 4 still take effect before that state's
	 * enter phase, because the switch happens at the end of the frame and the enter phase runs on
	 * the following frame.
	 */
	private static void startScreen(int x, int y, int mode, int level, boolean multiplayer)
	{
		setSceneOffset(x, y);
		setMode(mode);
		addFlags(level, true);
		isMultiplayer = multiplayer;
	}

	/**
	 * Stores x in cursorPosition and y in cursorDelay, requests state 4, then calls
	 * prepareSceneChange.
	 */
	private static void setSceneOffset(int x, int y)
	{
		cursorPosition = x;
		cursorDelay = y;
		requestState(4);
		prepareSceneChange();
	}

	/**
	 * Passes -1 as the parameter, so stateParam is always -1 for calls made through here.
	 */
	private void runState(int phase) throws Exception {
		dispatchState(phase, -1);
	}

	// phase: 0 enter, 1 update, 2 draw, 3 leave
	private void dispatchState(int phase, int param) throws Exception {
		// Set before the switch so the chosen handler can read it in any phase.
		stateParam = param;
		switch (state)
		{
			case 1:
				handleState1(phase);
				return;
			case 2:
				handleState2(phase);
				return;
			case 3:
				handleState3(phase);
				return;
			case 4:
				handleState4(phase);
				return;
			case 6:
				handleState6(phase);
				return;
			case 11:
				handleState11(phase);
				return;
			case 12:
				handleState12(phase);
				return;
			case 14:
				handleState14(phase);
				return;
			case 15:
				handleState15(phase);
				return;
			case 16:
				handleState16(phase);
				return;
			case 17:
				handleState17(phase);
				return;
			case 18:
				handleState18(phase);
				return;
			case 19:
				handleState19(phase);
				return;
			case 22:
				handleState22(phase);
				return;
			case 28:
				handleState28(phase);
				return;
			case 29:
				handleState29(phase);
				return;
			case 30:
				handleState30(phase);
				return;
			case 31:
				handleState31(phase);
				return;
			case 32:
				handleState32(phase);
				return;
			case 34:
				handleState34(phase);
				return;
			case 35:
				handleState35(phase);
				return;
			case 36:
				handleState36(phase);
				return;
			case 37:
				handleState37(phase);
				return;
			case 39:
				handleState39(phase);
				return;
			case 40:
				handleState40(phase);
				return;
			case 41:
				handleState41(phase);
				return;
			// States without a case, such as 5 or 13, only log these lines and return; state is
			// left as it is, so the same value is dispatched again on the next frame.
			default:
				Display.log(new StringBuffer().append("State [").append(state).append("] is undefined.").toString());
				Display.log("Please make sure to register any state");
				Display.log("Going to Main Menu");
				return;
		}
	}

	/**
	 * Runs one frame. When a state is entered, its enter and update phases run in the same frame,
	 * and both see stateFrames 0; the increment at the end makes it 1 on the next frame.
	 */
	private void runMainLoop() throws Exception {
		if (Display.inputReset)
		{
			clearInput();
		}
		// Zeroing here, not at the swap, matters because the counters are incremented once more
		// after the swap in the same frame.
		if (initPending)
		{
			initPending = false;
			stateFrames = 0;
			elapsedTime = 0;
			runState(0);
		}
		runState(1);
		if (paused)
		{
			handleNavigation();
		}
		// The overlay is updated and painted only while state is 15 or 4.
		if (overlayVisible && (state == 15 || state == 4))
		{
			updateOverlay();
		}
		if (isNameInput)
		{
			pollNameKeys();
		}
		updateCountdown();
		// A state that requested a switch during update is not drawn that frame; paused screens
		// skip the menu hints but still get the panel painted over them.
		if (!finished)
		{
			runState(2);
			if (!paused)
			{
				drawMenuHints(Display.graphics);
			}
		}
		if (paused)
		{
			paintPanel(Display.graphics);
		}
		if (overlayVisible && (state == 15 || state == 4))
		{
			paintOverlay(Display.graphics);
		}
		drawBanner(Display.graphics);
		// State 15 is the only state that keeps its redraw request across frames.
		if (state != 15)
		{
			setNeedsRedraw(false);
		}
		flushAchievementSave();
		// The leave phase runs while state still names the old state. Only then are previousState,
		// state and nextState shifted and the menu reset with setMenu(0). The new state's enter
		// phase follows on the next frame, since initPending is raised here.
		if (finished)
		{
			runState(3);
			finished = false;
			initPending = true;
			previousState = state;
			state = nextState;
			nextState = -1;
			setMenu(0);
		}
		stateFrames++;
		// For example, with a frameDuration of 50, elapsedTime reaches 1000 after 20 frames in one
		// state.
		elapsedTime += Display.frameDuration;
		// Animators advance once per frame, after drawing and after any state swap.
		Animator.tickAll();
	}
}
