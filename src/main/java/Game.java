/*
 * Declares one final class whose state is almost entirely static fields, so all code that reads or
 * writes them shares a single copy for as long as the class stays loaded. Besides extending
 * Viewport and implementing HudLayout and ScreenLayout, it declares no methods or constructors of
 * its own here, so any field changes happen in code that refers to Game by name. Most fields rely
 * on Java defaults: zero for numbers, false for booleans, null for references. A few start at -1,
 * false or an empty string instead. The lcdui imports type the Graphics and Image fields.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Declared final, so it cannot be subclassed. Because every field but instanceOffset is static,
 * creating a second Game instance does not reset shared state; each value keeps whatever was last
 * assigned until code reassigns it.
 */
public final class Game extends Viewport implements HudLayout, ScreenLayout {
    /**
     * Like every int field below with no initializer, this is 0 when the class is initialized, so
     * code that reads it before any assignment sees 0.
     */
    public static int keyResultId;
    public static int chainCount;
    public static int dragStartX;
    /**
     * Array fields with no initializer are null until assigned. Reading scoreTable.length or any
     * element before that throws NullPointerException.
     */
    public static int[] scoreTable;
    public static int activeItem;
    public static boolean dragActive;
    public static boolean focusPending;
    /**
     * The explicit false matches the boolean default. It only shows the starting value; it does
     * not reassign the field later.
     */
    public static boolean isLoaded = false;
    public static int endRow;
    public static int cancelSpawnCombo;
    /**
     * Starts at -1 rather than the default 0, so before any assignment it cannot be mistaken for a
     * valid array index. For example, a check of selectedIndex >= 0 is false until a real index is
     * stored.
     */
    public static int selectedIndex = -1;
    public static int animationTick;
    public static int cursorX;
    public static int cursorY;
    public static int bankWidth;
    public static int greenCardSpawn;
    public static boolean hasDoubleScore;
    public static boolean isGameOver;
    /**
     * Unlike bannerText, hintLabel and the other String fields, which start null, this one starts
     * as a non-null string, so calling a String method on it before assignment does not throw.
     */
    public static String infoText = "";
    public static int arrowY;
    /**
     * Six entries, not final, so the whole array or any element can be replaced at runtime.
     * Indices 0 to 5 are valid; index 6 throws ArrayIndexOutOfBoundsException.
     */
    public static int[] stageOrder = {0, 2, 4, 5, 6, 13};
    /**
     * Both lastAction and previousAction start at -1, matching selectedIndex, instead of the int
     * default 0.
     */
    public static int lastAction = -1;
    public static int previousAction = -1;
    /**
     * Allocated at class initialization with 15 zeros, so it is never null unless reassigned.
     * Valid indices are 0 to 14; counters[15] throws ArrayIndexOutOfBoundsException.
     */
    public static int[] counters = new int[15];
    public static int[] lookupTable;
    /**
     * Thirty ints, all zero at start. Like counters, it is allocated eagerly, unlike scoreTable
     * and lookupTable.
     */
    public static int[] bufferArray = new int[30];
    public static int hintX;
    public static int baseScore;
    /**
     * Starts at -1. Key codes reported by lcdui can be negative, so -1 is not proven to be outside
     * their range.
     */
    public static int lastKeyCode = -1;
    /**
     * Explicit false, the same as the default. hasTurns and canAdvance below follow the same
     * pattern.
     */
    public static boolean advanceOnPress = false;
    public static int delay;
    public static int markerZ;
    public static int sizeX;
    public static int sizeY;
    public static boolean hasTurns = false;
    public static boolean canAdvance = false;
    /**
     * Package-private, unlike most fields, so only classes in the same package can reach
     * leftArrow; rightArrow, downArrow and helpButton share this access.
     */
    static Sprite leftArrow;
    static Sprite rightArrow;
    public static int dirtyDepth;
    /**
     * final fixes only the array reference. Its six elements can still be overwritten by any code,
     * because the field is public.
     */
    public static final int[] keyCodes2 = {34, 61, 254, 36, 431, 37};
    /**
     * A static final field with no initializer must be assigned exactly once during class
     * initialization, or the class does not compile. After that, the reference cannot change,
     * though the elements can.
     */
    public static final int[] cardBackFrames;
    public static final int[] cardFaceFrames;
    public static final int[] cardLimits;
    public static final int[] colorTable;
    public static final int[] colorFrames;
    /**
     * Not final, unlike the arrays just above it, so the whole array can be swapped at runtime.
     */
    public static int[] achievementRules;
    /**
     * Holds a lcdui Graphics context. It is null until assigned, so drawing through it before then
     * throws NullPointerException.
     */
    public static Graphics graphics;
    /**
     * An lcdui Image reference, null until assigned.
     */
    public static Image bufferImage;
    public static boolean isPaused;
    public static boolean needsRedraw;
    public static int menuIndex;
    public static int frameDelayMs;
    public static int markerX;
    public static int pendingAction;
    public static int buttonDown;
    static int menuDepth;
    public static int[] spawnTable;
    public static int differenceValue;
    public static boolean dealRotate;
    public static int cardPlaceX;
    public static int musicVolume;
    public static int lastEvent;
    public static String bannerText;
    public static boolean clockwise;
    public static int[] achievements;
    public static boolean extraMode;
    public static int hintCount;
    public static int buttonRowCount;
    public static int endIndex;
    public static String hintLabel;
    public static int spawnCount;
    /**
     * Elements are 16-bit signed shorts, so each holds -32768 to 32767. Storing a larger int needs
     * a cast, which keeps only the low 16 bits; for example, (short) 40000 becomes -25536.
     */
    public static short[] pawns;
    /**
     * The only non-static field in the class. Each Game instance has its own copy, starting at 0,
     * while all other state is shared among instances.
     */
    int instanceOffset;
    public static int baseSpeed;
    public static boolean isConfirmDialog;
    public static boolean isDragged;
    public static int threshold;
    public static boolean isFullGrid;
    public static int chainTimer;
    public static boolean canWin;
    public static boolean bonusReady;
    /**
     * A final two-dimensional array. Only the outer reference is fixed, so individual rows may be
     * replaced, and rows need not be the same length.
     */
    public static final int[][] gridTable;
    static Sprite downArrow;
    static Sprite helpButton;
    public static int[][] alternateTable;
    public static int holdTimer;
    /**
     * Null until a Random is stored. Any call such as random.nextInt before then throws
     * NullPointerException.
     */
    public static Random random;
    public static Placement[] placements;
    public static Placement activeTrick;
    public static Placement currentTrack;
    public static SpriteSheet spriteSheet;
    public static int bestScore;
    public static int moveCount;
    public static boolean isFullscreen;
    public static boolean isMusicEnabled;
    public static boolean isChatShown;
    /**
     * The array reference and each slot start null. Allocating the array does not create Player
     * objects; each element must be assigned separately.
     */
    public static Player[] players;
    public static int soundIndex;
    public static int lastInputFrame;
    public static int bonusTime;
    public static int animationStep;
    public static boolean helpShown;
    public static boolean isMuted;
    public static int timerA;
    public static Sprite screen;
    public static Sprite bottomPanel;
    public static Sprite confirmMenu;
    public static boolean isFullWidth;
    public static boolean exitRequested;
    public static int gridCols;
    public static boolean movedOutOfBounds;
    public static boolean hoverActive;
    public static boolean actionPressed;
    public static boolean boardDirty;
    public static int greenDealerSpawn;
    public static int greenRedrawSpawn;
    public static boolean backPressed;
    public static boolean advanceRequested;
    public static boolean isDebugMode;
    public static boolean dragEnabled;
    static int labelDelay;
    public static int greenSpawnChance;
    public static int cursorColumn;
    public static int cardsDealt;
    public static boolean isPaintReady;
    public static boolean changeZoom;
    public static int verticalSpawnChance;
    public static int buttonFrame;
    public static int movesLeft;
    public static int[] indexList;
    public static boolean dialogOpen;
    public static Sprite cancelButton;
    public static int autoPlayTimer;
    public static boolean autoplay;
    public static int allowedRegions;
    public static Sprite hintView;
    public static Sprite pauseMenu;
    public static int firstPassSpawn;
    public static int keyValueId;
    public static Sprite countdownSprite;
    public static Sprite captionMenu;
    public static int storeSpawn;
    public static boolean isQueued;
    public static int firstPassAttempts;
    public static boolean comboActive;
    static int aiThinkDelay;
    static int lastManSpawn;
    static int priorityRegions;
    static int menuSelection;
    static String nameText;
    static String hintText;
    static String messageText;
    static String challengeName;
    static int lastMove;
    static int redSpawnCombo;
    static int dealerPlaceY;
    static int arrowOffset;
    public static boolean armNewGame;
    static boolean isSeparatorShown;
    public static Sprite arrowSprite;
    static int minimapHeight;
    public static Player activePlayer;
    static int[] fontHeights;
    static int[] fontAdvances;
    static int[] fontOffsets;
    static int[] textOffsets;
    static int[] menuOffsets;
    static int[][] cameraPath;
    static int[] pendingFlags;
    static int blueSpawnCombo;
    static int boardSize;
    static int allowedColumns;
    public static boolean isCameraTarget;
    public static int scrambleRemaining;
    public static int discardPlaceX;
    static int lineHeight;
    static int maxDifferentColors;
    static int messageLeft;
    public static boolean isHighlighted;
    public static int energy;
    public static int drawLabelY;
    static int recentColor;
    static int spawnColumnY;
    static int tableId;
    public static int[] achievementImages;
    static int turnTimer;
    static int playLabelY;
    /**
     * Two-level array of SpriteSheet references. Both the rows and the sheets in them start null
     * once allocated.
     */
    public static SpriteSheet[][] spriteSheets;
    public static int[][] capGrid;
    public static int discardLabelX;
    public static int currentAchievement;
    public static int botTurnCounter;
    public static int gridRowCount;
    public static int gridColCount;
    public static int challengeCount;
    public static int keyColumnId;
    public static int cellHeight;
    /**
     * A blank static final array, assigned once during class initialization. Its length is fixed
     * at that point.
     */
    public static final int[] cellSizes;
    public static int[] gridStarts;
    static boolean scoringPaused;
    static boolean fadeActive;
    static int[] pendingIndices;
    /**
     * A 64-bit long, unlike the int timers around it, so it can hold millisecond values beyond the
     * int limit of 2147483647.
     */
    static long lastFrameTime;
    static boolean arrowFlipped;
    static boolean blinkNewIcon;
    static int cellWidth;
    public static int endCol;
    public static int startCol;
    public static int startRow;
    public static boolean actionRequested;
    public static boolean arrowActive;
    public static int[][] bestScoreTable;
    public static int messageHoldTimer;
    public static int cardOffsetX;
    public static int endTimer;
    /**
     * Another blank final array. Public access means callers can overwrite its elements even
     * though the reference is fixed.
     */
    public static final int[] cardTable;
    public static int animTimer;
    public static int comboCount;
    public static boolean bottomPressed;
    public static boolean focusChanged;
    /**
     * A blank final int is not a compile-time constant. Other classes read its current value at
     * run time instead of inlining it, and it is 0 if read during class initialization before its
     * assignment.
     */
    public static final int maxSlots;
    public static int deckIndex;
    public static boolean isCameraLocked;
    public static boolean levelCompleted;
    public static boolean levelBombSpawned;
    public static boolean boardLocked;
    public static boolean scoringCard;
    public static boolean reduceFooter;
    public static int cardSpacing;
    public static int greenBlueSpawn;
    public static int redMaxSpawn;
    public static int messageFadeTimer;
    public static int redSpawnChance;
    public static int verticalScrollOffset;
    public static int messageY;
    public static int spawnRow;
    public static int dealerSpawn;
    public static int playLabelX;
    public static int minimapWidth;
    public static int depthValue;
    public static int labelTimer;
    public static int currentLevel;
    public static int timerC;
    public static int bonusPoints;
    public static int failures;
    public static int lastKeyFrame;
    public static int moveLimit;
    public static int verticalHigh;
    public static int bonusCount;
    public static int gridColumnCount;
    public static int captionX;
    public static int bonusAnimTimer;
    public static int lastGreenSpawn;
    public static int gridRows;
    public static int mapCount;
    public static int verticalOffset;
    public static int bonusMapCount;
    public static int extraLives;
    public static int targetFrame;
    public static int elapsed;
    public static int targetColor;
    public static int roundCount;
    public static int deckSize;
    public static int lastRedSpawn;
    /**
     * Java bytes are signed, so values above 127 read back as negative numbers. Masking with &
     * 0xFF gives 0 to 255; for example, (byte) 200 & 0xFF is 200, while plain (byte) 200 is -56.
     */
    static byte[] saveData;
    /**
     * saveVersion and saveFlags are single signed bytes that start at 0, so a byte that was never
     * set cannot be told apart from an explicit 0.
     */
    static byte saveVersion;
    static byte saveFlags;
    static int bufIndex;
    static boolean dataLoaded;
    public static int selectedItem;
    public static int baseX;
    public static int combo;
    public static int bonusMapCountTimer;
    public static int currentMap;
    public static int lastDrawnCardId;
    public static int captionY;
    public static boolean touchActive;
    public static byte[] recordData;
    /**
     * A three-level int array. Each level is a separate array object, so inner lengths can differ
     * between entries.
     */
    static int[][][] levelVolumes;
    static byte[][] levelData;
    static int[][][] animationFrames;
    static int frameCounter;
    static int[] buttonRegions;
    public static int[] keyCodes;
    public static boolean finished;
    public static String labelText;
    public static int layoutRow;
    public static int remainingTurns;
    public static String specialMessage;
    public static int currentTurn;
    public static int playRowY;
    public static int drawRowY;
    public static int recentRow;
    public static int timerB;
    public static int[] colorPalette;
    public static boolean aiTurn;
    public static boolean isDirty;
    public static boolean isMusicPermitted;
    public static String boxText;
    public static int bufSize;
    public static int maxRoundCount;
    public static Sprite infoButton;
    public static int moveLimitTimer;
    public static boolean initialized;
    public static boolean canWinRound;
    public static int[] redDealerSpawnChances;
    public static int dealerRotation;
    public static int[][] spawnGrid;
    public static int discardRowY;
    public static int discardLabelY;
    public static int dealerLabelX;
    public static int cellSize;
    public static int maxLives;
    public static int selectedGame;
    public static int lineWidth;
    public static int handLabelY;
    public static int enemyCount;
    public static int cursorIndex;
    public static int keyId;
    public static int mapDifficulty;
    public static int difficulty;
    public static int drawsLeft;
    static int[][] menuLayout;
    static int[][][] tileLayers;
    static int[][] tileMap;
    static int[] rowOffsets;
    static int[] columnOffsets;
    public static boolean isGameRunning;
    public static boolean hasMessage;
    public static boolean isSelected;
    public static boolean isAnimating;
    public static boolean isVisible;
    public static int pageIndex;
    public static int messageTimer;
    public static int dealerLabelY;
    static int comboTimer;
    static int[][] dealerSlots;
    static int[][] deckSlots;
    static int[] cursorPath;
    static int skipCount;
    static int levelStartTimer;
    static int dealerFlagIndex;
    static int labelHoldTimer;
    static int tempScore;
    static int aiStep;
    static int frame;
    static int bonusHitTimer;
    /**
     * A final int array assigned once during class initialization.
     */
    public static final int[] colorValues;
    /**
     * Only the array reference is final. Each String element can be reassigned and may be null
     * unless it is filled in.
     */
    public static final String[] labelNames;
    public static int[] paletteLight;
    public static int[] paletteDark;
    public static int[] paletteShadow;
    public static int cardX;
    public static int backgroundColor;
    public static int msgTimer;
    public static int selectedColor;
    public static int levelIntroTimer;
    public static int hardModeScrollY;
    public static int remainingHintCount;
    public static int dealIndex;
    public static int[][] buttonLayout;
    static String statusText;
    public static String[] animNames;
    public static String fadeText;
    public static int captionBorderColor;
    public static boolean isSuddenDeath;
    public static int maxDeckCount;
    public static int hintTimer;
    public static int greenMaxSpawn;
    public static int[] achievementList;
    public static int priorityPlaceY;
    public static int priorityPlaceX;
    public static int lastRound;
    public static int stackIndex;
    public static int priorityColumns;
    public static int rewardPadding;
    public static boolean touchEnabled;
    public static int itemIndex;
    public static int cardPadding;
    public static Placement[] musicTracks;
    public static Placement boardTemplate;
    public static Placement musicPanel;
    public static boolean isHuman;
    public static int captionWidth;
    public static String challengeTitle;
    public static int anchorMode;
    public static char lastChar;
    public static boolean scrollActive;
    public static boolean scrollPending;
    public static int[] paletteTable;
    /**
     * This group of package-private final arrays, spawnChances through redrawChances, is assigned
     * once during class initialization. They cannot be reached from outside the package.
     */
    static final int[] spawnChances;
    static final int[] spawnCombos;
    static final int[] spawnYears;
    static final int[] dealerChances;
    static final int[] redrawChances;
    static int pileIndex;
    static int baseScoreDivisor;
    static int historyPosition;
    static int captionGap;
    /**
     * The frame arrays from here through badgeFrames are all blank static finals, fixed in
     * reference after class initialization but mutable in content.
     */
    static final int[] menuFrames;
    static final int[] titleFrames;
    static final int[] cursorFrames;
    static final int[] arrowFrames;
    static final int[] iconFrames;
    static final int[] buttonFrames;
    static final int[] digitFrames;
    static final int[] fontFrames;
    static final int[] cardFrames;
    static final int[] cardOffsets;
    static final int[] dealerFrames;
    static final int[] deckFrames;
    static final int[] pileFrames;
    static final int[] handFrames;
    static final int[] scoreFrames;
    static final int[] bonusFrames;
    static final int[] comboFrames;
    static final int[] flagFrames;
    static final int[] starFrames;
    static final int[] glowFrames;
    static final int[] fadeFrames;
    static final int[] popupFrames;
    static final int[] captionFrames;
    static final int[] hintFrames;
    static final int[] helpFrames;
    static final int[] pauseFrames;
    static final int[] countdownFrames;
    static final int[] achievementFrames;
    static final int[] mapFrames;
    static final int[] boardFrames;
    static final int[] tileFrames;
    static final int[] shadowFrames;
    static final int[] borderFrames;
    static final int[] panelFrames;
    static final int[] dialogFrames;
    static final int[] labelFrames;
    static final int[] markerFrames;
    static final int[] sparkFrames;
    static final int[] badgeFrames;
    /**
     * Starts at 0 like every int without an initializer, so unlike selectedIndex it cannot tell
     * whether it has ever been set.
     */
    static int lastPileIndex;
    static int endTimerB;
    static boolean pendingRepaint;
    public static int bonusCombo;
    public static int priorityPlaceRow;
    public static int listIndex;
    public static int lastBonusScore;
    public static int captionHeight;
    public static int[] cardXPositions;
    public static int[] cardYPositions;
    public static int[] edgeOffsets;
    static int gridWidth;
    static int labelY;
    static int bonusValue;
    static int cardStartX;
    static int color;
    static int selectedTracker;
    public static int captionPadding;
    public static boolean isFading;
    public static boolean isScrolling;
    public static boolean isBlinking;
    public static boolean isDealing;
    public static boolean isScoring;
    public static boolean isWaiting;
    static int[][] pathTable;
    static boolean keyHeld;
    static boolean keyReleased;
    public static int playerIndex;
    public static Entity[] entities;
    static Sprite titleSprite;
    static Sprite backgroundSprite;
    public static String playerName;
    public static int bufferSize;
    /**
     * A long, like lastFrameTime, wide enough for values from System.currentTimeMillis without
     * overflow.
     */
    public static long startTime;
    public static boolean isSoundOn;
    /**
     * A short array, so each sample fits -32768 to 32767. It is null until assigned.
     */
    public static short[] soundData;
    public static int cellPadding;
    public static int topOffset;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Each slot starts null after allocation until a String is stored.
     */
    public static String[] menuItems;
    /**
     * The last static field, starting at 0. It is separate from instanceOffset, which is per
     * instance.
     */
    public static int offset;
}
