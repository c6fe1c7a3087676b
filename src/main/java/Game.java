/*
 * Declares one final class whose state is almost entirely static fields, so all code that reads or
 * writes them shares a single copy for as long as the class stays loaded. Besides extending
 * Viewport and implementing HudLayout and ScreenLayout, it declares no methods or constructors of
 * its own here, so any field changes happen in code that refers to Game by name. Most fields rely
 * on Java defaults: zero for numbers, false for booleans, null for references. A few start at -1,
 * false or an empty string instead. The lcdui imports type the Graphics and Image fields.
 */
/*
 * Holds the shared state of the game as static fields and sets all of it up in one static
 * initializer that runs once, when the class is first loaded. Other classes read and change these
 * fields directly, so there is one copy of every flag, counter, table and screen region. The
 * initializer order matters wherever a value is built from an earlier one: the save-record offsets
 * chain together, sectionBuffer is sized from those offsets, soundTable captures the play-mode
 * values, and many screen regions are computed from ScreenLayout dimensions.
 */
/*
 * Runs a frame-driven state machine for the game and loads its assets in steps between states.
 * runFrame calls the handler for the current state (bonus) through dispatchState, in phase 0 on
 * entry, 1 to update, 2 to paint and 3 on exit. changeState only records a request, and the switch
 * happens at the end of that frame. loadState moves to loading state 4, and the target state waits
 * in lastChoice. beginLoading picks a step sequence, loadStep runs one step per call, and
 * finishLoading enters the target state once every step is done. All state, including the shared
 * sprites slot table, lives in static fields.
 */
/*
 * Runs the game's menu and loading screens on a J2ME canvas: it loads sprite sheets and strings in
 * timed steps, keeps a scrollable list of option ids with its cursor and scroll offset, draws that
 * list, the main menu, the score header and the soft-key labels, and gates sound effects. All
 * state lives in static fields, so an option list must be loaded with loadOptions before
 * drawOptionList or moveSelection use it. Sounds go through playSound, which checks the two enable
 * flags, a queued-sound lock and whether channel 0 is busy. Screen changes go through a fade in
 * updateFade that ends by entering a state chosen from missCount.
 */
/*
 * Drives the front-end screens of a card game as state handlers. Each run*Screen method takes a
 * sub-state, and the shown branches use 0 to set up, 1 to read input and advance, 2 to paint and 3
 * to tidy up on leaving; the lobby also handles 6 for an incoming message. Inside a screen,
 * getSubScreen() or spawnCount picks the current step, changeScreen() moves between steps and
 * changeState() switches to another screen. Almost all state is static and shared by every screen:
 * cursor and counters remember menu positions, dirty and needsBackgroundRedraw decide what gets
 * repainted, and exitRequested2 suspends both input and drawing while it is set.
 */
/*
 * Holds all game state in static fields and drives two screens, help and the card table, through
 * update methods called with a phase: 0 enters, 1 reads input, 2 draws and 3 leaves. On the help
 * screen a menu choice filters cardLayoutTable into visibleHelpPages, which drawHelpPage renders one
 * page at a time. startRound rebuilds the piles, seats and sprites for a new round. State changes
 * are queued with setPendingState and only take effect when applyPendingState runs at the start of
 * the next updateState tick, which also resets that state's counters. updateState then dispatches
 * on state, and state 1 also decides what follows the end of a round.
 */
/*
 * Runs a four-seat card game as static step methods that share one set of static fields such as
 * players, aiStep, clickCount, frameCounter, currentPlayer and the dirty redraw flag. Each step
 * reads those fields, moves cards between Placement objects and passes control on through
 * setPendingState and advanceTurn. A deal stage slides each seat's display position toward a
 * layout target over 20 ticks, and a dealing pass tops each hand up to its bufferArray count. Turn
 * steps then settle draw penalties, random choices for non-zero tracking seats and cursor-driven
 * input. Every method assumes players holds exactly four seats, indexed 0 to 3.
 */
/*
 * Runs one round of a four-seat, turn-based card table held entirely in static state. stepPlayer
 * picks or waits for a seat's move, and applyMove places the chosen unit and, depending on its
 * type, flips the turn direction, marks the next seat, or grows the running animationStep offset
 * through advanceTrack. nextPlayerFrom and previousPlayerFrom walk the seats in the current
 * direction and skip any seat whose status is 2. updateSetupPhase, updateSelection and
 * updateScreen advance per-frame UI steps driven by step fields and frame counters, and drawBoard
 * picks a clip rectangle before repainting. Because all of these share static fields,
 * currentPlayer, clockwise, players, boards and currentTrack must be set before any of them run.
 */
/*
 * Holds the shared state and helpers of a four-player card game: running scores, per-round totals
 * and rank order, a bitmask of rule options, turn handling after a card lands on the track, cursor
 * hit tests on players' piles, and a memory-pairs bonus board. Scores live in cardXPositions,
 * totals in angleCoords and cellGrid, and order in cardDrawOrder; rankPlayers must fill
 * cardDrawOrder before computeTotals reads it, and runPhase reads the scores to pick the next
 * state. startMove arms a countdown in bufSize that updateMove ticks down; at zero it resolves the
 * played card's effect and calls endMove. initBoard must run before the board drawing and matching
 * helpers, which read the cells, cellOwners and grid sizes it sets.
 */
/**
 * Runs two grid minigames and draws an on-screen character keyboard, all through static state
 * shared with the Viewport base. handleStateEvent is a timed reveal-and-pick game: two random
 * cells are shown briefly and then hidden, the player moves a cursor and picks cells, and each
 * miss uses up one of the attempts in cursorIndex. handleTimerEvent is a path game on the same 4×3
 * grid built by initLevel: cells chain together when they share a type or side, and a finished
 * chain scores, collapses and refills before a countdown ends. Both handlers take events where 0
 * sets up, 1 reads input, 2 draws and 3 tears down.
 */
/*
 * Keeps the game's shop and save data in static fields and moves it to and from one byte buffer,
 * saveBuffer, which is also kept in a record store. saveState packs the fields at offsets held in
 * the index fields, and loadState unpacks them in the same order. handleMenuAction chains these
 * calls with the record store to save, load or reset. handleEvent drives one screen in three
 * phases: entering rebuilds the list of visible entries, input moves a cursor over a two-column
 * grid, buys or applies entries and saves on leaving, and drawing paints tabs, grid and buttons.
 * fromCardPile holds a state per entry, cardCacheTable holds the entry data and cardPixelCache holds the entry
 * shown for each category, and most input paths refresh cardPixelCache after moving the cursor.
 */
/*
 * Holds the card game's shared static state and drives the card-customisation grid, modal dialogs,
 * level-info box, tutorial steps and unlock rules. Each category's entries sit in cardCacheTable,
 * and their state sits in fromCardPile: 1 marks the active entry, 2 a demoted one, and 3 one whose
 * cost is drawn. collectVisibleStages filters entries into sectionBuffer, drawStageGrid paints one
 * page of them, and setActiveSlot moves the active mark. showDialog or showMenuText opens a
 * dialog, paintMenu draws it, and handleInput moves the selection. On confirm, handleInput calls
 * closeMenu and then runDialogAction, which branches on the bannerY mode stored when the dialog
 * opened.
 */
/**
 * Runs three menu-style screens of a card game: a tier picker, a level picker inside the chosen
 * tier, and the result screen after a stage. Each screen is one static method that is called with
 * 0 on entry, 1 for input and 2 for drawing. All state lives in shared static fields. cardStack
 * with stackTop serves as a back stack of screen ids: pushes happen before leaving, and action 19
 * pops the top and passes it to changeState. Picking an unlocked level calls loadStage, which
 * reads that level's colorTable row, deals cards and opens the play screen for the level's mode.
 * The result screen scores the round against the same row's thresholds, records the best score and
 * achievements, and then advances or returns to a picker.
 */
/*
 * Runs several screens of a card game plus a small pile-matching board, and keeps a persistent set
 * of unlockable achievements. Each screen step method takes a phase: 0 prepares the screen, 1
 * reads input and navigates, 2 paints, and 3 cleans up. Achievements live in two int bit sets plus
 * a first-in-first-out queue of newly unlocked ids. checkAchievement tests a rule against
 * thresholds loaded into gridTableB, unlockAchievement sets the bit and queues only new ids, and
 * the result screen pops one queued id per confirm press. markDirty counts unsaved changes, and
 * flushPending writes all achievement fields as fixed-width ints under one record key, which
 * loadAchievements reads back in the same order.
 */
/**
 * Runs a card-matching round and several step-driven screens, with all state held in static fields
 * shared by the handlers and the touch callbacks. A screen handler is called with a step: 0 sets
 * soft keys and layout points, 1 turns key and touch input into an action and queues commands, 2
 * draws when something has changed, and step 3 on the settings screen drops its layout. The
 * pointer callbacks store press, drag and release points, rotated when isGameRunning is false, and
 * set cameraZoom. The hit-test helpers compare those points with int[] regions whose first entry
 * picks the shape. Plays from a pile add to roundScore and to a combo that a timer of frame deltas
 * ends, and computeRank turns the score into resultRank once every pile is empty.
 */
/*
 * Turns pointer input into small integer action codes for the game's screens. Each handler picks a
 * touch point by cameraZoom and tests it against rectangles. Branch 0 logs DRAG, reads dragX and
 * dragY, and uses isPressInside. Branch 1 uses isPointInside with pressX and pressY. Branch 2 uses
 * isReleaseInside with releaseX and releaseY. A return of 0 means nothing happens, and 5 mostly
 * confirms a choice. The chosen item, cell or slot is left in shared static fields such as
 * menuSelection, cursor, bonusCount2, buttonRegionB, maxDiscardX and pageChoice. Handlers set dirty and
 * redrawNeeded to ask for repaints, and usually call clearPendingInput once a release is consumed.
 */
/**
 * Turns raw pointer coordinates into game actions and draws scrolling wrapped text for a
 * Viewport-based game, with all state held in shared static fields. Each handler reads cameraZoom
 * together with the press, drag and release coordinates. It tests them against five-entry region
 * arrays or the computed card grid, and sets highlight flags plus dirty so the next frame
 * repaints. On release it returns a small action code, or 0 when nothing fired. updateFrame may
 * switch to screen 14 before deferring to Viewport, and drawTextAligned keeps its scroll position
 * in animIndex and animNames between calls.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Declared final, so it cannot be subclassed. Because every field but instanceOffset is static,
 * creating a second Game instance does not reset shared state; each value keeps whatever was last
 * assigned until code reassigns it.
 */
/**
 * Has no instance members, so every caller works on the same static state. Names that the static
 * block assigns but this class does not declare, such as soundNames or touchX, are inherited
 * statics. Interface fields are implicitly final, so any that are reassigned here must come from
 * Viewport or its superclasses.
 */
/**
 * Every member is static, so one game's state is shared by all callers; graphics, screen metrics
 * and getText come from the inherited types.
 */
public final class Game extends Viewport implements HudLayout, ScreenLayout {
    /**
     * Like every int field below with no initializer, this is 0 when the class is initialized, so
     * code that reads it before any assignment sees 0.
     */
    public static int keyResultId;
    public static int chainCount;
    /**
	 * Frame count for hintText; the hint is cleared after 7 frames.
	 */
    public static int dragStartX;
    /**
     * Array fields with no initializer are null until assigned. Reading scoreTable.length or any
     * element before that throws NullPointerException.
     */
    public static int[] scoreTable;
    /**
     * currentTrack.top is the card that startMove and updateMove compare against and resolve;
     * countLeading scans activeItem from its front.
     */
    public static Placement activeItem;
    public static boolean dragActive;
	public static boolean			focusPending		= false;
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
    /**
	 * Frames counted since the current state was entered.
	 */
    public static int animationTick;
    public static int inputCursor;
    public static int cursorY = -1;
    public static int bankWidth;
    public static int greenCardSpawn;
    public static boolean hasDoubleScore;
    /**
	 * True while the current state has not yet had its phase-0 call; runFrame clears it before
	 * making that call and sets it again after every transition.
	 */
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
    /**
     * The intro screen reads this at frame - 5, so intro frames 5 to 10 map to these stage indices
     * of cardLayoutTable.
     */
    public static int[] stageOrder = {0, 2, 4, 5, 6, 13};
    /**
     * Both lastAction and previousAction start at -1, matching selectedIndex, instead of the int
     * default 0.
     */
    /**
     * Id of the text shown on the left soft key: -1 draws nothing, -2 the arrow frame, -3 nothing,
     * any other value a label chosen by comparing its text.
     */
    public static int lastAction = -1;
    public static int previousAction = -1;
    /**
     * Allocated at class initialization with 15 zeros, so it is never null unless reassigned.
     * Valid indices are 0 to 14; counters[15] throws ArrayIndexOutOfBoundsException.
     */
    /**
     * Remembered menu positions shared across screens: index 0 holds the level-menu cursor, index
     * 1 the options-menu cursor and index 5 the update-menu cursor.
     */
    /**
     * Index 5 is set to 1 when the board opens screen 14 through the back key.
     */
    /**
	 * Fifteen shared counters; updateFrame sets entry 5 to 1 when it forces screen 14.
	 */
    public static int[] counters = new int[15];
    /**
     * Searched by findRecordValue, using keyColumnId, keyValueId and keyResultId as column
     * indexes. No theme palettes are listed, so every search returns -1.
     */
    public static int[][] lookupTable = {};
    /**
     * Thirty ints, all zero at start. Like counters, it is allocated eagerly, unlike scoreTable
     * and lookupTable.
     */
    public static int[] bufferArray = new int[30];
    // текст всплывающей подсказки

    /**
     * Position of the hint, set through setLabelPos by showPlayerLabel.
     */
    public static int hintX;
    /**
     * Player 0's card points and placement bonus from the latest computeTotals.
     */
    public static int baseScore;
    /**
     * Starts at -1. Key codes reported by lcdui can be negative, so -1 is not proven to be outside
     * their range.
     */
    /**
    * Like several fields below, it starts at -1, which is outside every valid array index, so it
    * refers to no element until it is set.
    */
    // --------------- Dispatcher ---------------
    /**
     * Id of a queued sound, or -1; while it is set, playSound refuses every other id.
     */
    public static int lastKeyCode = -1;
    /**
     * Explicit false, the same as the default. hasTurns and canAdvance below follow the same
     * pattern.
     */
    public static boolean advanceOnPress = false;
    public static int delay;
    public static int markerZ;
    /**
     * Running score of the path game, which becomes the final result when the timer reaches zero.
     */
    public static int sizeX;
    public static int sizeY;
    public static boolean hasTurns = false;
    public static boolean canAdvance = false;
    /**
     * Package-private, unlike most fields, so only classes in the same package can reach
     * leftArrow; rightArrow, downArrow and overlaySprite share this access.
     */
    static Sprite leftArrow;
    static Sprite rightArrow;
    /**
     * Count of changes since the last save; only whether it is above zero matters to flushPending.
     */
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
    public static final int[] firstColorRect;
    public static final int[] secondColorRect;
    public static final int[] thirdColorRect;
   /**
    * colorTable and bestScores share their first two dimensions (6 by 5), so the same pair of
    * indices addresses both; colorTable adds 29 entries per pair.
    */
   /**
     * Indexed as [capPhase][bonusLevel][entry]; bonusForMatches reads entries 21, 20 and 18.
     */
   /**
     * Per tier, per level settings row. Column 0 is the mode, 2 to 4 are layout ids, 18 to 21 are
     * bonus amounts, and 25, 26 and 27 are score thresholds checked highest first.
     */
   static int[][][] colorTable;
    public static final int[] fourthColorRect;
    /**
     * Not final, unlike the arrays just above it, so the whole array can be swapped at runtime.
     */
    // type id for the result screen (0..24)
    /**
     * Loaded from data block 11; column 0 of each row is a bonus added to cardXPositions[0] when
     * that id is shown, and the row count divided by columnCount gives the number of browse pages.
     */
    public static int[][] achievementRules;
    /**
     * Holds a lcdui Graphics context. It is null until assigned, so drawing through it before then
     * throws NullPointerException.
     */
    public static Graphics graphics;
    /**
     * An lcdui Image reference, null until assigned.
     */
    public static Image bufferImage;
    /**
	 * True from changeState until the end of that frame; while set, runFrame skips the phase-2
	 * call and drawSoftKeys, then applies the transition.
	 */
    public static boolean isPaused;
    /**
	 * Set by beginLoading and cleared by finishLoading, so the switch to the target state happens
	 * once per loading run.
	 */
    /**
     * While true, the lobby is still loading: its update ticks only advance the animation, and its
     * paint draws the progress panel instead of the text.
     */
    public static boolean needsRedraw;
    public static int menuIndex;
    public static int frameDelayMs;
    public static int markerX;
    // --------------- Loading ---------------
    public static int pendingAction;
    /**
     * Player whose pile is under the cursor, -1 when none; accessed through setHovered and
     * hoveredIndex.
     */
    public static int buttonDown;
    static int menuDepth;
    public static int[] spawnTable;
    public static int differenceValue;
    public static boolean dealRotate;
    public static int cardPlaceX;
    public static int musicVolume;
    /**
     * Text id of a pending board event, or -1 for none; while set, direction keys are ignored and
     * the popup is shown after autoDelay.
     */
    public static int lastEvent;
    public static String bannerText;
    /**
	 * Turn direction used by nextPlayerFrom and previousPlayerFrom; applyMove inverts it for unit
	 * type 10.
	 */
    // текущий игрок

    /**
     * Flipped by a type 10 card in updateMove.
     */
    public static boolean clockwise;
    public static int[] achievements;
    public static boolean extraMode;
    public static int hintCount;
    public static int keyPressCount;
    /**
     * Size of the second grid index, which sets the screen row through posY; initLevel fixes it at
     * 3.
     */
    public static int endIndex;
    public static String hintLabel;
    /** Step of the menu screens (changeScreen, getSubScreen), 0 on entering a state; the round's step is state. */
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
    public static boolean touchMoved;
    /**
	 * Seats whose cardXPositions entry exceeds this get status 2 once betting is done, so turn
	 * order skips them from then on.
	 */
    /**
     * Score limit, set through setTarget and tested by anyReachedTarget.
     */
    public static int threshold;
    public static boolean isFullGrid;
    public static int chainTimer;
    public static boolean canWin;
    public static boolean bonusReady;
    /**
     * A final two-dimensional array. Only the outer reference is fixed, so individual rows may be
     * replaced, and rows need not be the same length.
     */
    public static final int[][] soundTable;
    static Sprite downArrow;
    public static int holdTimer;
    /**
     * Null until a Random is stored. Any call such as random.nextInt before then throws
     * NullPointerException.
     */
    public static Random random;
    public static Placement[] placements;
    public static Unit activeTrick;
    public static Placement currentTrack;
    public static SpriteSheet spriteSheet;
    public static int bestScore;
    /**
     * Length of the current combo; increaseCombo raises it and endCombo folds it into lastMove and
     * resets it.
     */
    public static int moveCount;
    public static boolean isFullscreen = false;
    public static boolean isMusicEnabled;
    public static boolean isChatShown;
    /**
     * The array reference and each slot start null. Allocating the array does not create Player
     * objects; each element must be assigned separately.
     */
    public static Player[] players;
    public static int soundIndex;
    public static int lastInputFrame;
    /**
     * Mode of the loaded level, copied from column 0 of its colorTable row. It selects the play
     * screen in loadStage and the scoring path on the result screen.
     */
    public static int bonusTime;
    /**
	 * Running offset that grows with consecutive type 12 or 14 heads on the track; applyMove adds
	 * it to the base bet (2 or 4) given to the next seat, and resetOffset sets it back to 0.
	 */
    public static int animationStep;
    public static int helpShown;
    public static boolean isMuted;
    public static int timerA;
    public static Sprite screen;
    public static boolean isFullWidth;
    /**
     * While set, the level, options and update screens return straight away from both input and
     * paint, and the lobby only waits for input 18.
     */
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
    /**
     * Per-slot toggle for the name screen, always 0 or 1; a slot counts as free while its value is
     * 0.
     */
    public static int[] indexList;
    public static boolean dialogOpen;
    public static Sprite cancelButton;
    public static int autoPlayTimer;
    public static boolean autoplay;
    public static int allowedRegions;
    public static int firstPassSpawn;
    public static int keyValueId;
    public static Sprite captionMenu;
    public static int storeSpawn;
    public static boolean isQueued;
    public static int firstPassAttempts;
    /**
     * Written only by anyReachedTarget: true when the first player found at or over the threshold
     * has role 0, false otherwise.
     */
    public static boolean comboActive;
    static int aiDelay;
    static int lastManSpawn;
    static int priorityRegions;
	/**
     * -1 means no menu item is highlighted; handleButtonDrag sets it back to -1 whenever a touch
     * lands on no item or a release is not confirmed.
     */
	public static int				menuSelection		= -1;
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
    static int minimapHeight;
    public static Player activePlayer;
    static int[] fontHeights;
    /**
	 * Resource ids read from "/3"; loading sequence 1 unloads these and sequence 2 loads them
	 * back.
	 */
    static int[] fontAdvances;
    /**
	 * Resource ids that loading sequence 1 loads at its last step and sequence 2 unloads again.
	 */
    static int[] fontOffsets;
    static int[] textOffsets;
    static int[] menuOffsets;
    /**
     * One shape-0 rectangle per visible list row, built by layoutListAreas and scanned by
     * hasPendingKeyB.
     */
    static int[][] cameraPath;
    static int[] pendingFlags;
    static int blueSpawnCombo;
    static int boardSize;
    static int allowedColumns;
    public static boolean isCameraTarget;
    public static int scrambleRemaining;
    public static int discardPlaceX;
    /**
     * Pixel origin of the grid: lineHeight is the x of row 0 and lineWidth the y of column 0.
     */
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
    public static int discardLabelX;
    public static int currentAchievement;
    public static int botTurnCounter;
    public static int gridRowCount;
    // bit set of unlocked achievements up to 33
    public static int gridColCount;
    public static int challengeCount;
    public static int keyColumnId;
    public static int cellHeight;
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
    /**
     * Set by loadOptions from the argument each caller passes; comboCount2 is the number of
     * entries copied.
     */
    public static boolean arrowActive;
    public static int[][] bestScoreTable;
    public static int messageHoldTimer;
    public static int cardOffsetX;
    public static int endTimer;
    /**
     * Rows of entry 0 of the open pack, stored by loadItemTable.
     */
    public static int[][] cardTable;
    public static int animTimer;
    public static int comboCount;
    public static boolean bottomPressed;
    public static boolean focusChanged;
    /**
     * A blank final int is not a compile-time constant. Other classes read its current value at
     * run time instead of inlining it, and it is 0 if read during class initialization before its
     * assignment.
     */
    public static final int maxSounds;
    public static int deckIndex;
    public static boolean isCameraLocked;
    public static boolean levelCompleted;
    public static boolean levelBombSpawned;
    public static boolean boardLocked;
    public static boolean scoringCard;
    public static boolean reduceFooter;
    /**
	 * Index of the grid cell under the pointer, numbered across rows from 0, or -1 when none is
	 * targeted.
	 */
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
	public static int				currentLevel		= -1;
    public static int timerC;
    /**
     * Scroll offset of the option list: the index of the first visible option, kept between 0 and
     * comboCount2 - hitCount by moveSelection.
     */
    public static int bonusPoints;
    public static int failures;
    public static int lastKeyFrame;
    public static int moveLimit;
    public static int verticalHigh;
    /**
     * Doubles as the number of visible help pages: it is set to 21 on entering help and then to
     * the filtered count, and bounds both paging and the dot row.
     */
    public static int bonusCount;
    public static int gridColumnCount;
    public static int captionX;
    public static int bonusAnimTimer;
    public static int lastGreenSpawn;
    /**
     * Bonus grid size: 4 rows and 2 or 3 columns, chosen by initBoard.
     */
    /**
     * Size of the first grid index, which sets the screen column through posX; initLevel fixes it
     * at 4.
     */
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
    /**
     * Bitmask of rule options; bits 1, 4, 8, 16 and 64 each have a tester below, and addFlags ORs
     * new bits in.
     */
    static int bufIndex;
    static boolean dataLoaded;
    /**
	 * Index of the next loading step to run within the sequence.
	 */
    public static int selectedItem;
    public static int baseX;
    public static int combo;
    public static int bonusMapCountTimer;
    public static int currentMap;
    /**
     * Selected player index, -1 when none; accessed through setSelected and selectedIndex.
     */
    public static int lastDrawnCardId;
    public static int captionY;
    public static boolean inputActive;
    public static byte[] recordData;
    /**
     * A three-level int array. Each level is a separate array object, so inner lengths can differ
     * between entries.
     */
    static int[][][] levelVolumes;
    /**
     * Line layout returned by wrapText; the result screen uses element 0 as the line count when
     * working out its pages.
     */
    /**
     * Entry [worldIndex][levelIndex][10] picks the pile layout used by fillDeck.
     */
    public static short[] levelData;
    /**
	 * Dialog anchor points: pair 0 is the footer text, pair 2 the body, pairs 4 and 6 the two
	 * buttons, and pair 8 the single button.
	 */
    static int[] animationFrames;
    /**
     * Set to 10 whenever updateMove resolves a card effect that passes the turn or reverses
     * direction.
     */
    static int frameCounter;
    static int[] buttonRegions;
    public static int[] keyCodes;
    public static boolean finished;
    public static String labelText;
    public static int layoutRow;
    /**
     * Set from textOffsets[capPhase] in initPileBoard; once it reaches zero, every play triggers the
     * end-of-board check.
     */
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
    /**
     * Countdown armed by startMove, decremented by updateMove and zeroed by endMove.
     */
    public static int bufSize;
    /**
     * Upper bound for drawsLeft in phase 1.
     */
    public static int maxRoundCount;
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
    public static int inputKey;
    public static int mapDifficulty;
    public static int difficulty;
    /**
     * Round counter for phase 1 and index into colorBuffer; setPhase zeroes it for any other
     * phase.
     */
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
    static int labelHoldTimer;
    static int tempScore;
    static int aiStep;
    static int frame;
    static int bonusHitTimer;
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
    /**
     * Number of entries used in edgeGrid, which is also the path length that addPathScore scores.
     */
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
    public static boolean touchDown;
    public static int itemIndex;
    public static int cardPadding;
    public static Placement[] musicTracks;
    public static Placement boardTemplate;
    /**
     * Reserve pile; its top piece is what the pile tops are compared with by color or number.
     */
    public static Placement musicPanel;
    public static boolean isHuman;
    public static int captionWidth;
    public static String challengeTitle;
    public static int anchorMode;
    public static char lastTypedChar;
    public static boolean scrollActive;
    public static boolean scrollPending;
    public static int[] paletteTable;
    static int pileIndex;
    static int baseScoreDivisor;
    static int historyPosition;
    /**
     * Level to select once when resuming from the update menu; -1 means none, and it is reset to
     * -1 before selectLevel is called.
     */
    static int captionGap;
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
    /**
     * Running score per player index; compared with threshold, copied by copyFirstScore and
     * printed by drawResults through formatScore.
     */
    public static int[] cardXPositions;
    /**
     * Snapshot of the scores, refreshed by syncScores.
     */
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
    public static boolean listScrolling;
    public static boolean isBlinking;
    public static boolean isDealing;
    public static boolean isScoring;
    public static boolean isWaiting;
    static int[][] pathTable;
    static boolean keyHeld;
    static boolean keyReleased;
    public static int playerIndex;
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
    /**
     * Each slot starts null after allocation until a String is stored.
     */
    /**
     * The last static field, starting at 0. It is separate from instanceOffset, which is per
     * instance.
     */
    public static int offset;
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
   public static Image backgroundImage;
   public static int keyRepeatCount;
   /**
	 * Width and height of the last sprite 11 frame drawn by drawScreenSprite, filled in by
	 * getSpriteBounds.
	 */
   public static int[] bounds;
   public static boolean isActive;
   public static int currentTurnIndex;
   public static String loadedName;
   public static boolean redrawNeeded;
   /**
     * Screen to resume when option 85 is picked in the update menu; -1 makes it fall back to
     * screen 15.
     */
   public static int focusedCardIndex;
   public static int dealerIndex;
   public static int roundLimit;
   /**
     * hasMove and canAdvance are not read or written by the code below.
     */
   public static boolean hasMove;
   public static boolean isFocused;
   /**
    * Each row holds five ints. Column 0 repeats across runs of neighbouring rows, columns 1 to 3
    * are either all -1 or all set, and column 4 differs in every row.
    */
   public static final int[][] cardLayoutTable;
   /**
    * Four slots, the same length as players and the per-card position arrays. Object elements
    * start null until something stores into them.
    */
   /**
     * One hand per seat, recreated every round and linked both ways to the matching Player in
     * setupPlayers.
     */
   /**
     * One Placement per player index; syncScores and rankPlayers walk each one as a linked list
     * from first through nextUnit.
     */
   public static Placement[] boards;
   public static int activePlayerIndex;
   public static boolean bonusPending;
   public static boolean doubleStep;
   public static boolean hardMode;
   public static boolean hasPlayed;
   public static int cardsInHand;
   public static boolean isSplashShowing;
   public static boolean animating;
   public static boolean actionLocked;
   /**
	 * Frame count for announceText; updateScreen clears the text when this reaches 10.
	 */
   static int cursorRow;
   /**
	 * Frame count for the nameA banner, which is drawn while below 10 and cleared at 10.
	 */
   static int dragStartY;
   static String bottomText;
   static String announceText;
   static int hintY;
   static int announceX;
   static int announceY;
   public static boolean secondBonusReady;
   /**
	 * Alternates state 1 repaints in drawBoard between the narrow hit-box clip and one full-screen
	 * redraw after a lock-box or full-clip frame.
	 */
   static boolean hasDrawn;
   /**
     * Holds two kinds of data: resetOrder and assignRanks store a rank per player index, while
     * drawResults reads it as the player index shown on each row.
     */
   static int[] cardDrawOrder;
   // порядок результатов
   static int[] cardWidths;
   static int[] angleCoords;
   // общее количество очков у каждого игрока
   static int[][] cellGrid;
   /**
     * Cards to deal per seat: 0 for an empty seat, otherwise 4, 5 or 7 depending on the rules
     * chosen in startRound.
     */
   // таблица всех результатов (ходов)

    /**
     * One entry per capLevel, filled by computeTotals.
     */
   static int[] handSizes;
   static int flagIndex;
   static int drawPileSize;
   /**
     * True once tryPlaceFrom has found a pile under the cursor; isMoveActive reports it and
     * clearMove resets it.
     */
   public static boolean isChecked;
   /**
     * Upper bound for lastResult, the count of phase-1 hands in which someone caught up with
     * player 0.
     */
   static int colIndex;
   public static int[] colorBuffer;
   /**
     * Distance between rows along x (cell width plus 5); bounceTimer below is the distance between
     * columns along y.
     */
   public static int bounceOffset;
   public static int bounceTimer;
   public static final int[] buttonRegion;
   public static int markerY;
   public static final int[] deltaTable;
   /**
     * Last direction key seen by the path game; any value other than -1 asks the next draw event
     * to repaint the grid.
     */
   public static int pageStart;
   public static boolean isInputEnabled;
   /**
    * Declared final, so it must be assigned exactly once, and that happens in the static block
    * from ScreenLayout.screenWidth.
    */
   public static final int buttonAreaTop;
   /**
	 * Selects the three-row grid of 27 cells in handleDragSelection; false gives two rows of 19
	 * cells.
	 */
   public static boolean isCapped;
   public static boolean isFull;
   public static boolean secondDragActive;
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
   /**
     * Number of bytes, counted from the start of saveBuffer, that go into the record store.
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
   public static byte[] itemFlags;
   /**
    * Only the outer dimension of 8 is allocated. Each inner int[][] stays null until assigned, so
    * any reader must check it before indexing.
    */
   /**
	 * Filled in step 2 of loading sequence 0, one loaded table per entry, each passed through
	 * convertTable.
	 */
   /**
	 * Indexed [category][entry][field]: field 0 is a sprite offset (negative draws nothing), 1 a
	 * frame, 2 an owner code matched against cBoxColor (2 matches any owner), and 3 the number
	 * drawn as a cost.
	 */
   static int[][][] cardCacheTable;
   /**
	 * Indexed [slot][category] as {sprite offset, frame}; drawSlots reads categories 0 to 6 of one
	 * slot, and loadSpriteRange scans slots 0 to 3.
	 */
   static int[][][] cardPixelCache;
   static int cacheCount;
   /**
    * Holds ints, not bytes. Its length is the larger of two offset differences in the save record,
    * not a byte count.
    */
   static int[] sectionBuffer;
   public static boolean scoresLoaded;
   public static int scoreCount;
   public static int highlightedScore;
   public static int messageId;
   public static int messageParam;
   public static int popupId;
   public static int popupParam;
   /**
	 * Offset pairs from loadTransformedPoints: [0,1] for category 0, [2,3] for 1, [4,5] for 2,
	 * [6,7] for 3, [8,9] for 5 and [10,11] for 6.
	 */
   public static int[] highlightRows;
   public static boolean confirmPending;
   public static boolean dialogAccepted;
   public static String footerText;
   public static int footerY;
   public static int footerWidth;
   public static int dialogArg;
   public static boolean isFooterShown;
   public static boolean isHeaderShown;
   public static int[][] rewardTable;
   public static int capX;
   /**
     * In the tier picker, capY is the first tier of a visible window capHeight wide, and capWidth
     * is the highlighted tier, kept within 0..5.
     */
   public static int capY;
   /**
     * Number of level slots the level picker shows at once. capMargin is the first visible index
     * and bonusCount2 the highlighted level.
     */
   public static int capOffset;
   public static int capScale;
   /**
     * Tier index; it is the first subscript into colorTable and bestScores.
     */
   public static int capPhase;
   /**
     * Which scroll arrow to draw pressed on the next drawOptionList call: 1 the upper arrow, 2 the
     * lower; drawOptionList resets it to 0.
     */
   public static int buttonIndex;
   public static int capMargin;
   public static int capLevel;
   public static int capTotal;
   /**
     * Level index within the tier; it is the second subscript. Level 4 is treated as the tier's
     * last level.
     */
   public static int bonusLevel;
   public static int totalWins;
   public static int totalLosses;
   public static int totalGames;
   /**
     * Best score per tier and level. The result screen only ever raises it.
     */
   static int[][] bestScores;
   static int[] levelThresholds;
   /**
     * Cost shown under a tier that canUnlockTier rejects, indexed by tier.
     */
   static int[] costTable;
   public static boolean bonusMode;
   public static boolean bossPhase;
   public static boolean isGridVisible;
   public static int columnCount;
   static int selectedChallenge;
   static int[] gridIndex;
   static int pulseFrame;
   static int pulseStep;
   static int trackX;
   static int trackY;
   /**
    * Forty values: four 1,0 pairs followed by sixteen 2,0 pairs.
    */
   public static final int[] turnPattern;
   public static int musicState;
	/**
	 * Id of the state now running; dispatchState routes every phase call by this value, and
	 * runFrame replaces it with nextState when a transition is applied.
	 */
	public static int				bonus;
	/**
	 * State to enter at the end of the current frame, or -1 when no change is pending.
	 */
	public static int				nextState;
	/**
     * Screen ids are pushed here with post-increment just before entering screen 39 (6 from the
     * level menu, 11 from the options menu), so the screen that is left can be found again.
     */
	/**
     * Back stack of screen ids. stackTop counts its entries: pushes write cardStack[stackTop++]
     * and a back action reads cardStack[--stackTop]. Entry code seeds it when empty so a pop
     * always finds an id.
     */
	public static int[]				cardStack;
	/**
     * Index of the next free cardStack entry, which is also the number of entries stored; each
     * push advances it by one.
     */
	public static int				stackTop;
	/**
     * When true, the result screen scores with timeBonus, skips the best-score update and
     * achievements, and picks its sound by cardDrawOrder[0].
     */
	public static boolean			paused				= false;
	/**
	 * Sum of Viewport.frameDelta since the current state was entered; reset to 0 with
	 * animationTick on entry.
	 */
	public static int				lives;
	/**
	 * Last step index of the sequence; steps 0 through itemCount inclusive all run.
	 */
	public static int				itemCount;
	public static int				idleTicks;
    /**
	 * State to enter when loading finishes, or -1 once finishLoading has used it; some loading
	 * steps also branch on it.
	 */
    /**
     * State entered by updateFade when missCount is 4.
     */
    public static int lastChoice = -1;
	public static String			message				= "";
	public static int				selectionIndex		= -1;
	public static int				lastActiveIndex		= -1;
	public static int				animPhase;
	/**
     * Index into levelData2 of the highlighted option, or -1 when none is highlighted; row i_col
     * is highlighted when i_col + bonusPoints equals it.
     */
	public static int				cursor;
	/**
     * Number of valid entries in levelData2.
     */
	public static int				comboCount2;
	/**
     * Number of rows the option list shows at once.
     */
	public static int				hitCount;
	/**
     * Pending screen transition read by updateFade: 0 none, 1 and 4 enter a state, 2 and 3 fade
     * back in.
     */
	public static int				missCount;
	static Sprite					buttonGroupB;
	public static int				cursorX6;
	public static int				animationTickA;
	/**
     * Step of the loading sequence in runLoadingStage, not an error value.
     */
	public static int				errorCode;
	public static int				centerY2;
	public static String			pendingText;
	public static int				hoverRegion;
	public static int				saveSeed;
	public static int				pendingCommandId;
	public static int				cursorX2;
	public static boolean			altLayoutFlag;
	public static int				scrollX;
	public static int				targetIndex;
	public static int				roundNumber;
	/**
     * Type of the unit placed last; stepPlayer's indexOfMatch call matches the next seat's cards
     * against this and cursorY2.
     */
	public static int				cursorX3;
	public static int				selectedPlayerIndex;
	public static int				lastKeyCodeX;
	public static int				chosenOption;
	public static int				clickCount;
	/**
	 * Set by loadStateWith for a game with the seats chosen in state 40 (seat types from indexList,
	 * its end on the podium, 31); cleared by the other game starts.
	 */
	public static boolean			showAllSlots;
	/**
     * Phase number that runPhase switches on; change it through setPhase so dependent counters are
     * reset.
     */
	public static int				maxItems;
	public static int				stepCount;
	static int						lastResult;
	public static int				edgeY;
	public static final int			soundCount;
	public static int				score;
	public static int				highScore;
	public static int				timer;
	public static int				counter;
	public static int				offsetX;
	public static int				offsetY;
	public static int				turnCount;
	public static int				waitTicks;
	public static int				bonusTotal;
	static byte						bannerIndexByte;
	public static boolean			exitRequested2;
	public static boolean			isCancelPressed;
	public static int				hudMode;
	public static boolean			skipBattleAssets;
	public static String[]			playerNames;
    /**
	 * Slot table of loaded sprites shared by every loader and painter; a null slot means the asset
	 * is not loaded.
	 */
    public static SpriteSheet[] sprites;
	static Sprite					animMenuA;
	static Sprite					animMenuB;
	/**
     * Asks the options menu and the result screen to repaint; the options paint clears it after
     * drawing, so an unchanged menu is drawn only once.
     */
	public static boolean			dirty;
    public static int timeLimit;
    /**
     * Same codes as lastAction, for the right soft key.
     */
    public static int lastAction2 = -1;
    public static int[] optionIds;
    /**
     * Option ids of the current list, at most 30; the low 28 bits hold the id and the top four
     * bits hold flags, so readers mask with 268435455 (0x0FFFFFFF).
     */
    public static int[] levelData2 = new int[30];
    public static int state;
    public static int[] labelPos;
    public static boolean assetsLoaded;
    public static boolean altLayout;
    public static int extraCount;
    public static int subState;
    /**
	 * Side of the unit placed last; during setup it also carries the chosen colour, 1 to 4, used
	 * to select countdown frames and texts.
	 */
    public static int cursorY2;
    /**
	 * Seat whose turn it is, an index 0 to 3 into players and boards.
	 */
    // текущие координаты курсора на экране

    /**
     * Player index 0..3; updateMove replaces it with nextPlayerFrom(selectedIndex()) or with
     * selectedIndex() itself, depending on the card played.
     */
    public static int currentPlayer;
    public static int bestScore2;
    static final int[] paletteAg;
    public static String animName;
    public static int animFrames;
    public static long animStamp;
    public static boolean isGameActive = false;
    /**
     * Read by the lobby in sub-state 6 to pick which incoming message to handle; message 21 is the
     * only case acted on.
     */
    public static int inputMessage = -1;
    /**
     * First menu row on screen; the level menu sets it to cursor - 3 when a restored cursor is
     * past row 3.
     */
    public static int firstVisibleSlot;
    /**
     * Set in runUrlScreen from the URL-SUPPORT application property; while false, the update menu
     * drops option 305 and that option opens nothing.
     */
    public static boolean hasUpdateUrl = false;
    /**
     * The level menu loads only the first 4 of these ids, because loadOptions and layoutOptions
     * are always passed a count of 4.
     */
    public static final int[] defaultMenuIds = {34, 61, 254, 36, 431, 37};
    /**
     * Overwritten by initIndexList with colorIconIds, then rewritten slot by slot as the name
     * screen toggles each slot.
     */
    public static final int[] slotButtonIds;
    public static int scrollY;
    /**
     * Chosen in the lobby from the cursor row: row 0 gives 1 and any other row gives 0. A value of
     * 1 turns music and sound on when message 21 arrives.
     */
    public static int hostMode;
    /**
     * Makes the level menu repaint its header, score and buttons once; the paint clears it, and
     * the options and update screens also clear it after drawing.
     */
    public static boolean needsBackgroundRedraw;
    /**
     * Chooses between the in-game and main option lists, and where the back key leads from the
     * options screen (screen 6 when true, screen 14 when false).
     */
    public static boolean inGameMenu;
    public static String updateUrlProperty;
    public static int currentPage;
    /**
     * Zero-based index of the last page of result text; it is the only instance field here and is
     * set on every entry to the result screen.
     */
    int lastPage;
    /**
     * Holds the font's line spacing while the result screen forces it to 2; sub-state 3 puts it
     * back.
     */
    public static int savedFontHeight;
    public static boolean discardPending;
    public static int turnDelay;
    public static int pendingScreenId;
    public static int selectedOption;
    public static boolean classicRules = false;
    public static int stateTimer;
    public static int screenMode;
    /**
     * Indices 0, 1 and 5 are written here; 5 is set to 1 when the player quits the table screen
     * outside the results state.
     */
    public static int[] gameFlags = new int[15];
    public static int menuTop;
    public static int dialogDirection;
    public static int z;
    public static int pendingEvent;
    public static boolean fullRedraw;
    public static boolean digitalSoundEnabled;
    public static int transitionDelay;
    public static int animFrameDelay;
    public static int savedFrame;
    public static int helpPageIndex;
    public static boolean viewingHelpPage;
    public static int helpSelection;
    static Sprite leftArrowSprite;
    static Sprite rightArrowSprite;
    /**
     * Rebuilt by selectHelpPages and indexed by helpPageIndex; it holds references to rows of
     * cardLayoutTable, not copies.
     */
    public static int[][] visibleHelpPages;
    public static boolean showFlagButton;
    public static int cardIndexInHand;
    public static int animFrame;
    public static boolean roundStarted;
    public static boolean roundFinished;
    public static Sprite cornerSprite;
    public static Sprite panelSprite;
    public static Sprite overlaySprite;
    public static boolean lastCardWindow;
    public static boolean drawPending = false;
    public static int startingScore;
    public static int eliminatedPlayer;
    public static boolean lastCardPressed;
    public static boolean lastCardLocked;
    public static boolean playConfirmed;
    public static boolean choosingCard;
    /**
     * A value of -1 means no change is queued; any other value replaces state on the next
     * applyPendingState.
     */
    static int pendingState;
    public static int scoreRow;
    public static int scoreTimer;
    public static int colorSelection;
    public static boolean lastCardCalled;
    public static int handScroll;
    public static int selectedCard;
    public static int turnStartPlayer;
    public static boolean dealing;
    public static Sprite dealSprite;
    public static int lastCardTimer;
    public static boolean lastCardKeyUsed;
    public static int penaltyCount;
    public static Sprite directionSprite;
    public static Sprite effectSprite;
    public static int drawSource;
    public static int drawStep;
    public static Sprite drawPileSprite;
    public static Sprite discardPileSprite;
    public static int resultTimer;
    static int firstMessageTimer;
    static int secondMessageTimer;
    static int thirdMessageTimer;
    static int fourthMessageTimer;
    static String firstMessage;
    static String secondMessage;
    static String thirdMessage;
    static String fourthMessage;
    static int textOffsetX;
    static int textOffsetY;
    static int textWidth;
    static int textHeight;
    public static Sprite highlightSprite;
    static int titleBarHeight;
    public static Player roundWinner;
    static int[] playerRatings;
    static int[] playerPoints;
    static int[] playerRanks;
    static int[] playerTotals;
    static int targetScore;
    public static int matchIndex;
    static int ratingThreshold;
    static int roundIndex;
    static int[] cardSlots;
    public static boolean keyboardShown;
    public static boolean hintsEnabled;
    public static int penaltyPoints;
    public static int roundPoints;
    static byte soundLevel;
    public static boolean gameSuspended;
    public static boolean messagePending;
    public static int messageType;
    public static int messageNextState;
	public static boolean demoMode = false;
    public static int worldIndex;
    public static int levelIndex;
    public static int challengeType;
	public static boolean vibrationOn;
	public static int scoreTotal;
	public static int zoom;
	public static int soundVolume;
	public static boolean roundOver;
	public static boolean waitingForInput;
	public static int spriteStart;
	public static int spriteEnd;
	public static boolean replayTurn;
	public static boolean isLooping;
	public static boolean skipMove;
	static int gameMode;
	public static boolean keyPending;
	public static int previousPlayer;
	public static int focusIndex;
	/**
     * drawResults shows the score table only when this is exactly 1.
     */
	public static int cardsLeft;
	public static int cooldown;
	static int dragAnchorY;
	public static boolean selectionChanged;
	public static Player pendingPlayer;
	public static int[] menuIds;
	public static int iconStart;
	public static int banner;
	public static int capCount;
	public static int messageStage;
	static final int[] menuKeys;
	static final int[] cancelKeys;
	static final int[] confirmKeys;
	static int boxY;
	static final int[] playKeys;
	static final int[] acceptKeys;
	static final int[] declineKeys;
	static int dragY;
	static boolean isPathReversed;
	public static int passedLeadState;
	static String nameA;
    /**
     * Step of updateSelection: 0 shows the result animation and waits for a key, 1 waits for the
     * key that settles bets or opens a dialog.
     */
    public static int resultStep;
	/**
	 * Region passed to isReleaseHit by updateSelection to decide whether its step may advance.
	 */
	static final int[] keyMask;
	public static Player currentItem;
	public static boolean inputReady;
	public static boolean soundEnabled;
	/**
	 * Setup sub-step run by updateSetupPhase while state is 4: 0 shows the intro, 1 chooses a
	 * colour, 2 plays the countdown.
	 */
	public static int setupStep;
	public static int setupTimer;
	/**
	 * Frames left before a chosen colour is committed; a key choice sets it to 20 and the setup
	 * step counts it down.
	 */
	public static int choiceDelay;
	public static boolean choiceEnabled;
	static int[] roundScores;
	static int[] totalScores;
	public static boolean skipPrompts;
	public static boolean menuOpen;
	public static int inputTimer;
	public static int redrawCount;
	/**
	 * Box region used by checkBoxHit and checkBoxTap; boxY is its vertical centre and boxHalf half
	 * its height.
	 */
	static int boxX;
    static int tempIndex;

    /**
     * Bonus grid cards, each pair sharing type and side; initBoard allocates a fresh grid every
     * call.
     */
    /**
     * Grid cells indexed [row][col] up to gridRows by endIndex. Each hit box runs from posX and
     * posY across cellWidth and cellHeight, with exclusive bounds.
     */
    public static Unit[][] cells;

    /**
     * Per cell: 1 means face up and drawn by value, -1 means face down; other values are not
     * drawn.
     */
    /**
     * Per-cell state: 1 means selected or revealed, 0 means present, and -1 means gone; drawCell
     * skips -1 cells, and the path game collapses and refills them.
     */
    public static int[][] cellOwners;

    /**
     * Cursor cell as {column, row}; {-1, -1} means no cursor, which matchesSelection treats as no
     * match.
     */
    /**
     * Holds [row, col] of the grid cell last hit by the path or tap handlers, or -1, -1 after a
     * touch leaves the path grid.
     */
    public static int[]       buttonRegionB;
    static boolean isPressed;

    /**
     * Row and column of the selected bonus cell, -1 in both when nothing is selected.
     */
    /**
     * First pick of the current reveal game turn; {-1, -1} means no first pick is pending.
     */
    static int[] buttonRegionC;
    static boolean firstPress;
    static boolean bonusUnlocked;
    public static int bonusCount2;
    static int pendingResult;
    /**
     * Cells of the current path in order, as {column, row} pairs; its capacity equals the cell
     * count, and cancelSelection never adds a cell twice, so it cannot overflow.
     */
    /**
     * Path points as [row, col] pairs. Only the first dealIndex entries are in use, and
     * edgeGrid[dealIndex - 1] is the newest point that drags are compared against.
     */
    public static int[][] edgeGrid;
    /**
     * Remaining countdown in seconds; it starts equal to edgeY, and that equality triggers the
     * first decrement.
     */
    public static int edgeX;
    public static boolean dragActive2;
    static int bufferOffset;
    /**
     * musicTitle, musicDuration and separatorChar form the text editor: committed text, its length
     * limit, and one pending character that currentText commits while isChatShown is set.
     */
    public static String musicTitle;
    public static char separatorChar;
    static final int[] firstArea;
    static final int[] secondArea;
    static final int[] thirdArea;
    public static int anchorOffset;
    /**
     * Stack of effect ids. Phase 1 pushes 12 when an action is requested, each key 19 press pops
     * the top to choose the effect to play, and phase 0 empties it before its dialog.
     */
    public static int[] actionHistory;
    public static int actionHistoryCount;
    public static int stateIndex;
    public static int previousIndex = -1;
    public static Graphics bufferGraphics;
    public static int backgroundIndex;
    public static int changeCount;
    /**
     * Set after a purchase or a tab rebuild so that the next draw repaints the background and
     * score screen; the draw phase clears it again.
     */
    public static boolean needClear;
    public static int bounceStart;
    public static int cardSideOffset;
    int frameIndex;
    public static int eventState;
    public static int scoreValue;
    public static int playerSlot;
    public static int recordByte20;
    public static boolean menuEventPending;
    static boolean swipePending;
    public static int bannerTimer;
    static int initStep;
    static int hKeyBuffer2;
    public static int layoutIndex;
    static int flagsIndex;
    public static int visibleCount;
    public static boolean idlePending;
    static byte saveSlot;
    static int bannerLayer;
    /**
     * Tab shown, 0 to 4. cardIndexFor and key 6 map it to categories 0, 1, 2, 3 to 6, and 7.
     */
    public static int t2Cur;
    /**
     * Category the cursor is on, 0 to 7; it is the first index into fromCardPile, cardCacheTable and
     * cardPixelCache[0].
     */
    public static int t2Max;
    /**
     * Scroll offset into the visible list, moved in steps of 3 and clamped to 0 through
     * forEachVisible - slotsPerPage.
     */
    public static int curDiscardX;
    /**
     * Cursor position in sectionBuffer. Even positions are the left column of the two-column grid
     * and odd positions are the right column.
     */
    public static int maxDiscardX;
    /**
     * Number of filled positions in sectionBuffer, as returned by collectVisibleStages.
     */
    public static int forEachVisible;
    public static int t2MaxCur;
    /**
     * 1 while the cursor is in the grid, 0 after moving left out of it; most input keys act only
     * when it is 1.
     */
    public static int s2MapIndex;
    /**
     * On tab 3, positions below cardMapBuf[3] belong to category 3, positions below cardMapBuf[4]
     * to category 4, and so on up to category 6.
     */
    public static byte[] cardMapBuf;
    /**
     * State of each entry, with the same shape as cardCacheTable; initCardFlags sets the values.
     */
    static byte[][] fromCardPile;
    /**
     * Compared with cardCacheTable column 2 to filter entries; a value of 1 moves the highlight to the
     * lower button when drawing.
     */
    static int cBoxColor;
    public static int currentLayer;
    public static boolean isAutoTurn;
    public static boolean savedState;
    static int attackFlag;
    static String deckChecksum;
    static final int[] paletteAh;
	public static int screenType;

	public static int selectedRow;

	public static int queuedActionId;
	public static int layoutRow3;
	public static int layoutRow4;
	public static int cursorY3;

	public static int shopCategory;
	public static int firstVisible;
	public static int slotsPerPage;
	public static int slotFocus;
	/**
	 * Per-stage end counts written by collectVisibleStages; drawStageGrid compares slot positions
	 * against entries 3 to 6 to pick the category in shop category 3.
	 */
	public static byte[] byteArray;


	static int ownerType;

	public static int bannerX;
	public static int bannerY;
	public static int footerHeight2;
	public static int footerGap;
	public static String captionText;

	public static int infoTextId;

	public static int[] cardLayoutTable2;
	public static int capWidth;
	static int[] priceTable;
    public static int frameTick;
    public static int pressedKey;
    public static int screenState;
    public static int touchX;
    public static int touchY;
    public static boolean soundOn;
    public static int menuCount;
    public static boolean musicOn;
    public static int timerValue;
    public static int timerLimit;
    public static int pauseTimer;
    public static boolean gameOver;
    public static boolean levelDone;
    public static boolean inputLocked;
    public static boolean menuShown;
    public static boolean dragging;
    public static boolean hintShown;
    public static int tileCount;
    public static int tileIndex;
    public static int capHeight;
    public static int pressedSlot;
    public static boolean trackStarted;
    static int pendingPopups;

    public static int previousScreen;
    public static boolean quickGame = false;
    public static int selectedVenue;
    public static int tick;
    public static int menuReturnScreen;
    public static Placement[] hands;
    public static Placement discardPile;
    public static int dialogIndex;
    public static boolean keysLocked;
    public static boolean softKeysLocked;
    public static boolean togglesEnabled;
    public static int layoutRow8;
    public static int layoutRow9;
    public static int layoutRow10;
    public static int comboStreak;
    public static int layoutRow13;
    public static int handStart;
    public static int colOffset;
    public static int columnStart;
    public static int discardStart;
    public static int discardHeight;
    public static int offsetTopColor;
    public static int slotBG;
    public static int hintIndex;
    static byte bannering;
    public static int capTier;
    public static int gridHeight;
    public static int cardsRemaining;
    /**
     * Loaded from data block 12; column 0 of rows 0-6 and 13-15 holds thresholds for value checks,
     * and rows 19-21 hold targets for the counted achievement types 22-24.
     */
    static int[][] gridTableB; // queue of newly unlocked achievements
    /**
     * Number of valid ids at the front of gridIndex; slots past it hold -1 or stale values.
     */
    static int queuedCount; // bit set of unlocked achievements above 33
    static int countA;
    static int countB;
    static int countC;
    public static int fadeTimer;
    /**
     * Index of the selected board pile; the value trackCount stands for the reserve pile instead
     * of a column.
     */
    public static int pageChoice;
    public static int prevIdx;
    public static int autoTimer;
    public static int autoDelay;
    public static int trackCount;
    public static int trackDepth;
    public static boolean boardDone;
    public static boolean statusFlag;
    public static boolean modeFlag;
    /**
     * Only index 0 is written here, by computeRank, with a value from 0 to 3.
     */
    static int[] resultRank;
    static int comboBonus;
    public static int pileHeight;
    public static int menuStart;
    public static int menuHeight;
    public static int footerStart;
    static byte entryCount;
    public static int musicIndex;
    /**
     * Accumulated frame delta since the last play; updateComboTimer ends the combo when it reaches
     * 4000.
     */
    public static int musicPosition;
    public static int musicDuration;
    public static boolean isSeparatorBold;
    /**
     * Touch regions use the layout [shape, x, y, w, h] for shape 0 and [shape, cx, cy, radius,
     * direction] for shape 1; isReleaseHit dispatches on the first entry.
     */
    /**
     * Hit rectangles here are read at indices 1 to 4 as x, y, width and height; this code never
     * reads index 0.
     */
    static final int[] backRect;
    static final int[] leftKeys;
    static final int[] confirmRect;
    static final int[] selectRect;
    static final int[] scrollUpArea;
    static final int[] scrollDownArea;
    static final int[] listArea;
    /**
     * Movement limit in pixels on either axis; pointerReleased treats a press and release further
     * apart than this as a drag.
     */
    /**
     * Size the swipe gesture: a quarter of anchorY is the dead-zone radius and a quarter of
     * anchorX is one step.
     */
    /**
	 * Step length and dead-zone radius used by nudgeByDrag.
	 */
    static int anchorX;
    public static int anchorWidth;
    public static int[] anchorXs;
    public static int[] anchorYs;
    public static int[] anchorSizes;
    static int pressX;
    static int pressY;
    static int releaseX;
    static int releaseY;
    static int dragX;
    // touch state: 0 dragged, 1 pressed, 2 released, -1 none
    /**
     * Chooses which touch point a handler tests: 0 the drag point, 1 the press point, 2 the
     * release point.
     */
    // Pointer event kind: 0 = drag, 1 = press, 2 = release
    public static int cameraZoom;
    /**
     * Set once a swipe has produced movement, so handleSwipe swallows the release that ends the
     * gesture instead of taking it as a tap.
     */
    static boolean isPathLooping;
    public static boolean bonusReady2;
    static boolean overlayDisplayed;
    public static int bankP;
    public static int bankQ;
    public static int bankR;
    public static int bankS;
    public static int bankT;
    public static int bankV;
    static int bannerSide;
    public static int capPadding;
    static final int[] leftArrowRect;
    static final int[] rightArrowRect;
    static final int[] choiceRect;
    static final int[] venueListRect;
    static final int[] pageRect;
    static final int[] overlayRect;
    static final int[] pathGridRect;
    static final int[] tapGridRect;
    static final int[] menuItem0Rect;
    static final int[] menuItem1Rect;
    static final int[] menuItem2Rect;
    static final int[] menuItem5Rect;
    static final int[] menuItem4Rect;
    static final int[] menuItem6Rect;
    static final int[] topRect;
    static final int[] bottomRect;
    static final int[] menuItem8Rect;
    static final int[] swipeRect;
    static final int[] tabStripRect;
    static final int[] backStageRect;
    static int anchorY;
	public static int lastTime;
	public static int labelStart;
	public static int labelHeight;
	static int boxWidth;
	static int boxHalf;

	// Touch regions, laid out as {unused, x, y, width, height}
	static final int[] paletteA;
	static final int[] paletteE;
	static final int[] downRegion;
	static final int[] leftRegion;
	static final int[] paletteH;
	static final int[] leftButtonRegion;
	static final int[] paletteJ;
	static final int[] paletteM;
	static final int[] paletteN;
	static final int[] paletteO;
	/**
	 * Grid geometry: left x of the first row, top y, cell width and row height.
	 */
	public static int anchorHeight;
	public static int anchorGap;
	public static int anchorScale;
	public static short[] animShorts;
	public static int animSpeed;
	public static int animDelay;
	public static int animRepeat;
	public static int animLoops;
	public static int animIndex;


   static {
      int[] tableIds = {61, 62};
      colorIconIds = new int[]{93, 95, 97, 99};
      slotButtonIds = new int[]{66, 63, 67, 269};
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
      // A human's colour choice starts open; a pick closes it until the pick is committed.
      choiceEnabled = true;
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
      slotsPerPage = 6;
      slotOffset = 0;
      hasDoubleScore = false;
      int[][] slotGroups = {{0}, {1}, {2}, {3, 4, 5, 6}, {7}};
      int[] rankIds = {255, 256, 259};
      int[][] slotGroupTextIds = {{260}, {261}, {262}, {263, 264, 265, 266}, {-1}};
      byteArray = new byte[8];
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
      capWidth = 0;
      capHeight = 1;
      capPhase = 0;
      buttonIndex = 0;
      capOffset = 5;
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
      costTable = new int[]{0, 8, 18, 30, 45, 60, 60, 70};
      // Each entry is its index times 300, from 0 up to 1500.
      priceTable = new int[]{0, 300, 600, 900, 1200, 1500};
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
      labelNames = new String[]{"M_TITLE", "M_WIN", "M_LOSE", "M_ACHIEVEMENTS", "SFX_MENU_CONFIRM", "SFX_MENU_UNLOCK",
            "SFX_CHALLENGE", "SFX_CHALLENGE_FAILED", "SFX_CHALLENGE_SUCCESSFUL", "SFX_ILLEGAL_MOVE",
            "SFX_PLAY_CARD", "SFX_SPECIAL_CARD", "SFX_WILD_DRAW_SIX", "SFX_WILD_DRAW_FOUR", "SFX_WILD_DRAW_TWO",
            "SFX_MISS_TURN_REACT", "SFX_REVERSE", "VFX_YELL_UNO", "SFX_COLOR_HAS_CHANGED", "SFX_SHOP_BUY"};
      // Together, uiSoundIds, menuSoundIds and gameSoundIds list each value from 0 to 19 exactly
      // once (2 + 3 + 15 = 20), so every soundNames index falls in exactly one group.
      fontHeights = new int[]{4, 9};
      fontAdvances = new int[]{0, 5, 19};
      fontOffsets = new int[]{1, 2, 3, 6, 7, 8, 10, 11, 12, 13, 14, 15, 16, 17, 18};
      musicState = 0;
      musicVolume = 1;
      soundVolume = 2;
      int defaultVolume = 2;
      // playOnce and playLooped must be assigned before soundTable is built, because its rows copy
      // their current values. Moved later, every row would capture the default 0.
      int playOnce = 0;
      soundCount = 20;
      int playLooped = 1;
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
      deckChecksum = "uno";
      playerNames = new String[4];
      String inputText = "";
      int inputLength = 0;
      inputActive = false;
      inputCursor = 0;
      inputKey = 0;
      int inputRepeat = 0;
      // Six values falling from 9 to 4, which is the same length as deltaTable.
      textOffsets = new int[]{9, 8, 7, 6, 5, 4};
      soundIndex = 100;
      int aiTimer = 0;
      aiStep = 0;
      int aiTarget = 0;
      lastEvent = -1;
      autoDelay = 2000;
      boolean shakeActive = false;
      trackCount = 5;
      trackDepth = 8;
      keyboardShown = false;
      String typedText = "";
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
      // The soft keys lie under the labels that drawSoftKeys highlights for them: backRect (19)
      // under the left label, leftKeys (18) under the right one.
      leftKeys = new int[]{0, ScreenLayout.screenWidth - 60, ScreenLayout.screenHeight - 40, 60, 40};
      backRect = new int[]{0, 0, ScreenLayout.screenHeight - 40, 60, 40};
      confirmRect = new int[]{0, 0, ScreenLayout.screenHeight - 20, 20, 20};
      // Uses a fixed 480 by 320 size instead of the ScreenLayout dimensions, as backgroundRect
      // does too.
      keyMask = new int[]{0, 0, 0, 480, 320};
      selectRect = new int[]{0, 0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight - 60};
      touchX = 0;
      touchY = 0;
      boxWidth = 43;
      boxHalf = 64;
      overlayRect = new int[]{0, 395, 75, 70, 70};
      paletteA = new int[]{0, 262, 256, 40, 40};
      // Each button is 95 wide and starts 48 left of its panel x, so it sits centred on that panel
      // position, give or take a pixel.
      acceptKeys = new int[]{0, MenuLayout.firstOptionX - 48, 183, 95, 30};
      declineKeys = new int[]{0, MenuLayout.secondOptionX - 48, 183, 95, 30};
      int[] sliderRect = {1, ScreenLayout.halfWidth, 170, 16, 5};
      leftButtonRegion = new int[]{0, 15, MenuLayout.arrowY + 20, 16, 22};
      paletteJ = new int[]{0, MenuLayout.rightArrowX, MenuLayout.arrowY + 20, 16, 22};
      int[] firstCardRect = {2, ScreenLayout.halfWidth, 125, 62, 25, 1};
      int[] secondCardRect = {2, ScreenLayout.halfWidth, 125, 62, 25, 2};
      int[] thirdCardRect = {2, ScreenLayout.halfWidth, 125, 62, 25, 3};
      int[] fourthCardRect = {2, ScreenLayout.halfWidth, 125, 62, 25, 4};
      playKeys = new int[]{1, ScreenLayout.halfWidth, 125, 25, 5};
      // The four colour regions share the screen centre and the 60 value, and differ only in the
      // trailing 1 to 4.
      firstColorRect = new int[]{1, ScreenLayout.halfWidth, ScreenLayout.halfHeight, 60, 1};
      secondColorRect = new int[]{1, ScreenLayout.halfWidth, ScreenLayout.halfHeight, 60, 2};
      thirdColorRect = new int[]{1, ScreenLayout.halfWidth, ScreenLayout.halfHeight, 60, 3};
      fourthColorRect = new int[]{1, ScreenLayout.halfWidth, ScreenLayout.halfHeight, 60, 4};
      paletteE = new int[]{0, 0, 0, ScreenLayout.halfWidth, ScreenLayout.halfHeight};
      downRegion = new int[]{0, ScreenLayout.halfWidth, ScreenLayout.halfHeight, ScreenLayout.halfWidth, ScreenLayout.halfHeight};
      leftRegion = new int[]{0, 0, ScreenLayout.halfHeight, ScreenLayout.halfWidth, ScreenLayout.halfHeight};
      paletteH = new int[]{0, ScreenLayout.halfWidth, 0, ScreenLayout.halfWidth, ScreenLayout.halfHeight};
      leftArrowRect = new int[]{0, 0, 145, 50, 30};
      rightArrowRect = new int[]{0, ScreenLayout.screenWidth - 50, 145, 50, 30};
      scrollUpArea = new int[]{0, ScreenLayout.halfWidth - 35, 14, 70, 40};
      scrollDownArea = new int[]{0, ScreenLayout.halfWidth - 35, ScreenLayout.screenHeight - 40, 70, 40};
      int[] upArrowRect = {0, ScreenLayout.halfHeight + 16, 30, 30, 20};
      int[] downArrowRect = {0, ScreenLayout.halfHeight + 16, ScreenLayout.screenHeight - 45, 30, 20};
      int[] footerButtonRect = {0, 25, ScreenLayout.screenHeight - 45, 70, 15};
      int[] upArrowRectAlt = {0, ScreenLayout.halfHeight + 16, 30, 30, 20};
      int[] downArrowRectAlt = {0, ScreenLayout.halfHeight + 16, ScreenLayout.screenHeight - 45, 30, 20};
      // The previous and next buttons are 50 wide and sit 68 px either side of halfWidth;
      // subtracting 25 turns each centre into a left edge.
      paletteM = new int[]{0, ScreenLayout.halfWidth - 68 - 25, ScreenLayout.screenHeight - 50, 50, 50};
      paletteN = new int[]{0, ScreenLayout.halfWidth + 68 - 25, ScreenLayout.screenHeight - 50, 50, 50};
      paletteO = new int[]{0, MenuLayout.firstOptionX - 65, 180, 290, 45};
      // For a 480 by 320 screen, with halfWidth 240 and halfHeight 160, this gives x 173, y 172,
      // and a 138 by 97 panel.
      confirmKeys = new int[]{0, ScreenLayout.halfWidth - 60 - 7, ScreenLayout.halfHeight - 5 + 17, 138, 97};
      keyCodes = new int[]{0, 20, 60, 260, 140};
      // Spans the middle third of the screen widened by 15 px on each side. At width 480 that is x
      // 145 and width 190, ending at 335.
      paletteAg = new int[]{0, ScreenLayout.screenWidth / 3 - 15, 120, ScreenLayout.screenWidth / 3 + 30, 175};
      choiceRect = new int[]{0, MenuLayout.dialogX - 30, 203, 362, 90};
      venueListRect = new int[]{0, 0, 120, ScreenLayout.screenWidth, 150};
      pageRect = new int[]{0, 0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight};
      menuItem5Rect = new int[]{0, 395, 75, 70, 70};
      pathGridRect = new int[]{0, 111, 56, 230, 245};
      tapGridRect = new int[]{0, 0, 0, 480, 320};
      // The three rows share x 188 and width 284 and are 52 px apart with a height of 43, leaving
      // 9 px gaps between them.
      menuItem0Rect = new int[]{0, 188, 63, 284, 43};
      menuItem1Rect = new int[]{0, 188, 115, 284, 43};
      menuItem2Rect = new int[]{0, 188, 167, 284, 43};
      menuItem4Rect = new int[]{0, 188, 219, 284, 43};
      menuItem8Rect = new int[]{0, 188, 271, 284, 43};
      cancelKeys = new int[]{0, ScreenLayout.screenWidth - 60, 0, 50, 45};
      paletteAh = new int[]{0, 255, 0, 161, 45};
      menuItem6Rect = new int[]{0, 0, 269, 50, 50};
      bottomRect = new int[]{0, 280, 0, 190, 48};
      topRect = new int[]{0, 0, 0, 261, 48};
      int[] headerTabRect = {0, 0, 0, 251, 45};
      // A 300-wide region centred horizontally (halfWidth - 150) that runs the full 320 height.
      listArea = new int[]{0, ScreenLayout.halfWidth - 150, 0, 300, 320};
      swipeRect = new int[]{0, 144, 93, 308, 212};
      tabStripRect = new int[]{0, 148, 50, 310, 34};
      backStageRect = new int[]{0, MenuLayout.centerButtonX - 32 - 13, 162, 97, 81};
      // The confirm button is 90 wide and centred. The minus button sits directly to its left,
      // ending at halfWidth - 45, and the plus button starts where confirm ends. Both of those are 5
      // px lower than confirm.
      firstArea = new int[]{0, ScreenLayout.halfWidth - 45, 235, 90, 50};
      secondArea = new int[]{0, ScreenLayout.halfWidth - 45 - 70, 240, 70, 50};
      thirdArea = new int[]{0, ScreenLayout.halfWidth + 45, 240, 70, 50};
      menuKeys = new int[]{0, 0, 35, 40, 45};
      int[] bottomRightButtonRect = {0, ScreenLayout.screenWidth - 45, ScreenLayout.screenHeight - 35, 50, 45};
      int[] topRightButtonRect = {0, ScreenLayout.screenWidth - 45, 0, 50, 45};
      anchorX = 30;
      anchorWidth = 10;
      listScrolling = false;
      anchorY = 12;
      // Uses the same (screenWidth - 296) / 2 term as buttonAreaTop. At width 480 this gives 92 -
      // 66 = 26.
      anchorHeight = (ScreenLayout.screenWidth - 296) / 2 - 66;
      anchorGap = 87;
      anchorScale = 42;
      anchorOffset = 42;
      // Six rows, each equal to rowHeight and rowSpacing, so rows are packed with no extra gap.
      anchorXs = new int[]{42, 42, 42, 42, 42, 42};
      // Two 290-wide buttons centred horizontally and 45 tall. The lower one is flush with the
      // bottom edge, and the upper one starts 50 px above it, leaving a 5 px gap.
      anchorYs = new int[]{0, ScreenLayout.halfWidth - 145, ScreenLayout.screenHeight - 95, 290, 45};
      anchorSizes = new int[]{0, ScreenLayout.halfWidth - 145, ScreenLayout.screenHeight - 45, 290, 45};
      // All touch-region trackers start at -1, so no region counts as touched, pressed or dragged
      // before the first input.
      int touchedRegion = -1;
      int pressedRegion = -1;
      int releasedRegion = -1;
      int dragRegion = -1;
      hoverRegion = -1;
      int lastRegion = -1;
      int touchSlop = 2;
      boolean keyUpPressed = false;
      boolean keyDownPressed = false;
      boolean keyLeftPressed = false;
      boolean keyRightPressed = false;
      boolean keyFirePressed = false;
      boolean softLeftPressed = false;
      boolean softRightPressed = false;
      scrollX = 0;
      scrollY = 0;
      int scrollVelocity = 0;
      int scrollTarget = 0;
      // Eight non-null empty strings, with historyCount at 0, so the slots can be read before any
      // line has been added.
      String[] historyLines = {"", "", "", "", "", "", "", ""};
      int historyCount = 0;
      int[] zeroRow = {0, 0, 0, 0, 0, 0, 0, 0};
   }


	Game(final Object owner, final Object data) {
		super(owner, data);

		Viewport.setKeyMap(false, 50, 8);
		Viewport.setKeyMap(false, 52, 10);
		Viewport.setKeyMap(false, 54, 12);
		Viewport.setKeyMap(false, 56, 14);
		Viewport.setKeyMap(false, 53, 11);

		initBoards();
		// Set after initDefaults, so the game always starts in state 1.
		bonus = 1;
	}

	// ------------------------------------------------------------
	// --------------- Game --------------- //
	// ------------------------------------------------------------
	private static void initBoards()
	{
		// Puts the dispatcher in its starting condition: no previous or pending state, a ten-entry
		// card stack, and isGameOver set so the first runFrame makes the phase-0 call for whatever
		// state bonus holds.
		previousScreen			= -1;
		nextState			= -1;
		cardStack			= new int[10];
		stackTop			= 0;
		isGameOver			= true;
		isPaused			= false;
		animationTick		= 0;
		lives				= 0;
	}

	// Dispatcher
	private static void changeState(final int nextStateValue)
	{
		// Only records the request; the current state still finishes this frame, and runFrame
		// applies the switch after painting.
		nextState			= nextStateValue;
		isPaused			= true;
		requestRedraw();
	}

	/**
	 * Goes through loadState, so itemLimit, setting and allSlots are set while the loading state
	 * is still pending.
	 */
	private static void loadStateWith(final int state, final int option, final int itemLimit, final int setting, final boolean allSlots)
	{
		loadState(state, option);
		setPhase(itemLimit);
		addFlags(setting, true);
		showAllSlots	= allSlots;
	}

	// Switches to the loading state (4), remembering the state to enter afterwards
	private static void loadState(final int level, final int option)
	{
		// The target state is kept in lastChoice because bonus becomes 4 for the whole loading
		// run; finishLoading later calls changeState with it.
		lastChoice		= level;
		idleTicks		= option;
		changeState(4);
		// lives still holds the time of the state being left here, since it resets only when the
		// next state is entered; for example lives 23 gives frame 3.
		updateLoadingFrame();
	}

	private void runState(final int type) throws Exception
	{
		dispatchState(type, -1);
	}

	private void dispatchState(final int type, final int arg) throws Exception
	{
		// Set before the handler runs so the handler can read it; runState always passes -1.
		currentLevel = arg;
		switch (bonus)
		{
			case 1:
			{
				initStage(type);
				break;
			}
			case 2:
			{
				runLoadingStage(type);
				break;
			}
			case 3:
			{
				runLobbyScreen(type);
				break;
			}
			case 4:
			{
				runIntroScreen(type);
				break;
			}
			case 6:
			{
				runLevelScreen(type);
				break;
			}
			case 11:
			{
				runOptionsScreen(type);
				break;
			}
			case 12:
			{
				handleEvent(type);
				break;
			}
			case 14:
			{
				runUrlScreen(type);
				break;
			}
			case 15:
			{
				updateGameScreen(type);
				break;
			}
			case 16:
			{
				handleStateEvent(type);
				break;
			}
			case 17:
			{
				handleTimerEvent(type);
				break;
			}
			case 18:
			{
				runAboutScreen(type);
				break;
			}
			case 19:
			{
				updateHelpScreen(type);
				break;
			}
			case 28:
			{
				runStageMenu(type);
				break;
			}
			case 29:
			{
				runLevelSelect(type);
				break;
			}
			case 30:
			{
				runResultScreen(type);
				break;
			}
			case 31:
			{
				runMenuStep(type);
				break;
			}
			case 32:
			{
				runDialogStep(type);
				break;
			}
			case 34:
			{
				runBoardStep(type);
				break;
			}
			case 35:
			{
				runResultStep(type);
				break;
			}
			case 36:
			{
				runVenueListStep(type);
				break;
			}
			case 37:
			{
				handleNameEntry(type);
				break;
			}
			case 39:
			{
				handleStatsScreen(type);
				break;
			}
			case 40:
			{
				runNameScreen(type);
				break;
			}
			case 41:
			{
				handleSettingsScreen(type);
				break;
			}
			default:
			{
				// Only logs; bonus is left unchanged, so the same messages repeat on every phase
				// call until something changes the state.
				Viewport.log("State [" + bonus + "] is undefined.");
				Viewport.log("Please make sure to register any state");
				Viewport.log("Going to Main Menu");

				break;
			}
		}
	}

	private void runFrame() throws Exception
	{
		// Each frame runs phase 0 (first frame only), phase 1, phase 2 (unless a change is
		// pending) and then phase 3 (when a change is pending).
		if (Viewport.redrawRequested)
		{
			requestRedraw();
		}
		if (isGameOver)
		{
			// Cleared first so the entry phase runs once, and the counters start from zero for the
			// new state.
			isGameOver = false;
			animationTick = 0;
			lives = 0;
			runState(0);
		}
		// The update phase can call changeState, which sets isPaused and so skips painting for the
		// rest of this frame.
		runState(1);
		if (exitRequested2)
		{
			handleInput();
		}
		// The confirmation check and its painting are limited to states 15 and 4.
		if (isCancelPressed && (bonus == 15 || bonus == 4))
		{
			resetLevelChoice();
		}
		updateFade();
		if (!isPaused)
		{
			runState(2);
			if (!exitRequested2)
			{
				drawSoftKeys(Viewport.graphics);
			}
		}
		if (exitRequested2)
		{
			paintMenu(Viewport.graphics);
		}
		if (isCancelPressed && (bonus == 15 || bonus == 4))
		{
			paintLevelInfo(Viewport.graphics);
		}
		drawFade(Viewport.graphics);
		// State 15 is the only state that keeps the redraw flag set from one frame to the next.
		if (bonus != 15)
		{
			setRedraw(false);
		}
		flushPending();
		// A state change requested during this frame takes effect here
		if (isPaused)
		{
			// The old state gets its exit phase before bonus changes. The new state gets its entry
			// call on the next frame because isGameOver is now true.
			runState(3);
			isPaused	= false;
			isGameOver	= true;
			// Example: moving from state 4 to 15 leaves previousScreen 4, bonus 15 and nextState -1.
			previousScreen	= bonus;
			bonus		= nextState;
			nextState	= -1;
			changeScreen(0);
		}
		// Counted after the transition, so a new state sees animationTick 0 and lives 0 in its
		// first phase-0 call.
		animationTick++;
		lives		+= Viewport.frameDelta;
		Sprite.updateAll();
	}

	private static void setIdleTicks(final int value)
	{
		idleTicks = value;
	}

	// Starts a loading sequence; each sequence has its own number of steps
	private static void beginLoading(final int handle)
	{
		// Example: handle 4 gives itemCount 2, which means three loadStep calls. Sequence 4 has no
		// step of its own, so it only waits. A handle outside 0 to 7 keeps the previous itemCount.
		isLoaded		= false;
		needsRedraw		= true;
		selectedItem	= 0;
		pendingAction = handle;
		switch (pendingAction)
		{
			case 0:
			{
				itemCount = 29;
				break;
			}
			case 1:
			{
				itemCount = 17;
				break;
			}
			case 2:
			{
				itemCount = 15;
				break;
			}
			case 3:
			{
				itemCount = 7;
				break;
			}
			case 4:
			{
				itemCount = 2;
				break;
			}
			case 5:
			{
				itemCount = 5;
				break;
			}
			case 6:
			{
				itemCount = 18;
				break;
			}
			case 7:
			{
				itemCount = 1;
				break;
			}
		}
	}

	private static boolean finishLoading()
	{
		// True only after loadStep has run the last step and before this method has handed over,
		// so a second call returns false.
		if (needsRedraw && isLoaded)
		{
			if (isLoaded)
			{
				// Loading for state 6 starts the transition with second argument 0; every other
				// target uses 4.
				if (lastChoice == 6)
				{
					playSound(0, 0, false);
				}
				else
				{
					playSound(0, 4, false);
				}
				System.gc();
			}
			changeState(lastChoice);
			needsRedraw		= false;
			lastChoice		= -1;
			// drawsLeft is kept only when maxItems is exactly 1.
			if (maxItems != 1)
			{
				drawsLeft = 0;
			}
			return true;
		}
		return false;
	}

	// Performs one step of the current loading sequence
	private void loadStep()
	{
		// Steps run in order of selectedItem, not in the order the cases are written. createSprite
		// reads entries from whichever pack is open, so each step depends on the pack opened by an
		// earlier step.
		if (pendingAction == 0)
		{
			switch (selectedItem)
			{
				case 0:
				{
					// Pack "/6" stays open until step 2 closes it.
					Viewport.openPack("/6");
					break;
				}
				case 22:
				{
					loadSprites88to89();
					sprites[90]	= createSprite(13, 1, false, false);
					sprites[93] = createSprite(16, 0, false, false);
					Viewport.closePack();
					break;
				}
				case 27:
				{
					updateCardSelection();
					break;
				}
				case 18:
				{
					loadSprites62to69();
					break;
				}
				case 16:
				{
					loadSprites70to71();
					break;
				}
				case 17:
				{
					loadSprites72to75();
					break;
				}
				case 15:
				{
					loadSprites54to57();
					break;
				}
				case 19:
				{
					loadSprites58to61();
					Viewport.closePack();
					break;
				}
				case 14:
				{
					loadSprites50to53();
					break;
				}
				case 11:
				{
					// Pack "/7" stays open from here through step 19, and steps 12 to 19 read
					// their entries from it.
					Viewport.openPack("/7");
					break;
				}
				case 20:
				{
					// Pack "/8" stays open through step 22.
					Viewport.openPack("/8");
					loadSprites76to81();
					break;
				}
				case 13:
				{
					loadSprites47to49();
					break;
				}
				case 5:
				{
					pickRandomNames();
					handleMenuAction(1, -1, true);
					break;
				}
				case 4:
				{
					try
					{
						// A failed load is ignored and the sequence moves on.
						Viewport.loadText("/1", 0, 1);
					}
					catch (final Exception ex)
					{
					}
					break;
				}
				case 10:
				{
					Viewport.openPack("/4");
					sprites[20] = createSprite(4, 15, false, false);
					Viewport.closePack();
					break;
				}
				case 21:
				{
					loadSprites82to87();
					break;
				}
				case 7:
				{
					// Slots 3 to 5 hold the same object as slot 2, not copies.
					sprites[3]	= sprites[2];
					sprites[4]	= sprites[2];
					sprites[5]	= sprites[2];
					break;
				}
				case 2:
				{
					for (int k = 0; k < cardCacheTable.length; k++)
					{
						// Table k comes from data entry 2 + k of the open pack.
						cardCacheTable[k] = (int[][]) (int[][]) Viewport.loadData(2 + k);
						cardCacheTable[k] = compactRows(cardCacheTable[k]);
					}
					initCardFlags();
					loadUnitStats();
					loadItemTable();
					loadAchievements();
					Viewport.closePack();
					break;
				}
				case 23:
				{
					// Keeps the height of module 3 of sprites[8]; the second call's result is not
					// used.
					titleBarHeight = sprites[8].moduleHeight(3);
					sprites[8].moduleHeight(0);
					break;
				}
				case 12:
				{
					if (sprites[7] == null)
					{
						sprites[7]	= createSprite(2, 1, false, false);
					}
					if (sprites[12] == null)
					{
						sprites[12] = createSprite(6, 1, false, false);
					}
					sprites[9]	= createSprite(4, 1, false, false);
					sprites[10] = createSprite(7, 1, false, false);
					sprites[13] = createSprite(9, 0, false, false);
					if (sprites[12] == null)
					{
						sprites[12] = createSprite(6, 0, false, false);
					}
					// The wrappers are made only once, so running this step again keeps the
					// existing objects and their animations.
					if (screen == null)
					{
						screen = new Sprite();
						screen.setSheet(sprites[11]);
					}
					if (buttonGroupB == null)
					{
						buttonGroupB = new Sprite();
						buttonGroupB.setSheet(sprites[11]);
					}
					if (animMenuA == null)
					{
						animMenuA = new Sprite();
						animMenuA.setSheet(sprites[9]);
						animMenuA.setPosition(0, 0);
						animMenuA.setAnimation(0, 1);
					}
					if (animMenuB == null)
					{
						animMenuB = new Sprite();
						animMenuB.setSheet(sprites[9]);
						animMenuB.setPosition(0, 0);
						animMenuB.setAnimation(2, 1);
					}
					break;
				}
			}
		}
		else if (pendingAction == 3)
		{
			switch (selectedItem)
			{
				case 0:
				{
					// Sequence 3 only opens "/7", fills any empty slot from 8 to 11 and closes the
					// pack; steps 3 to 7 do nothing.
					Viewport.openPack("/7");
					break;
				}
				case 1:
				{
					if (sprites[8] == null)
					{
						sprites[8] = createSprite(3, 0, false, false);
					}
					if (sprites[9] == null)
					{
						sprites[9] = createSprite(4, 1, false, false);
					}
					if (sprites[10] == null)
					{
						sprites[10] = createSprite(7, 1, false, false);
					}
					if (sprites[11] == null)
					{
						sprites[11] = createSprite(5, 0, false, false);
					}
					break;
				}
				case 2:
				{
					Viewport.closePack();
					break;
				}
			}
		}
		else if (pendingAction == 4)
		{
		}
		else if (pendingAction == 1)
		{
			switch (selectedItem)
			{
				case 0:
				{
					// Sequence 1 swaps the font resources: fontAdvances go here, and fontOffsets
					// are loaded at step 16. Sequence 2 does the opposite.
					unloadAll(fontAdvances);
					break;
				}
				case 1:
				{
					if (currentPhase() == 3)
					{
						loadSpriteSets();
					}
					sprites[47] = null;
					sprites[10] = null;
					break;
				}
				case 2:
				{
					clearButtons();
					break;
				}
				case 3:
				{
					System.gc();
					createOffscreen();
					refreshTiles();
					break;
				}
				case 4:
				{
					// Targets 17, 34 and 16 drop the two HUD sprites; every other target loads
					// them from "/9" if they are missing.
					if (lastChoice == 17 || lastChoice == 34 || lastChoice == 16)
					{
						sprites[38] = null;
						sprites[39] = null;
					}
					else
					{
						Viewport.openPack("/9");
						if (sprites[38] == null)
						{
							sprites[38] = createSprite(0, 0, false, false);
							// The fill colour is read from cardPixelCache, which must already be
							// filled when this step runs.
							sprites[38].setPalette(cardPixelCache[0][7][1]);
						}
						if (sprites[39] == null)
						{
							sprites[39] = createSprite(1, 0, false, false);
							sprites[39].setPalette(cardPixelCache[0][7][1]);
						}
						Viewport.closePack();
					}
					break;
				}
				case 5:
				{
					// Steps 5 to 11 all check skipBattleAssets, so when it is set pack "/4" is
					// neither opened here nor closed at step 11.
					if (skipBattleAssets)
					{
						break;
					}
					Viewport.openPack("/4");
					break;
				}
				case 6:
				{
					if (skipBattleAssets)
					{
						break;
					}
					sprites[15] = createSprite(0, 0, true, true);
					sprites[18] = createSprite(2, 1, false, false);
					break;
				}
				case 7:
				{
					if (skipBattleAssets)
					{
						break;
					}
					sprites[19] = createSprite(3, 1, false, false);
					if (sprites[20] == null)
					{
						sprites[20] = createSprite(4, 15, false, false);
					}
					sprites[23] = createSprite(6, 1, false, false);
					break;
				}
				case 8:
				{
					if (skipBattleAssets)
					{
						break;
					}
					if (sprites[21] == null)
					{
						sprites[21] = createSprite(5, 255, false, false);
					}
					for (int k = 0; k < sprites[21].paletteCount; k++)
					{
						// This step builds frames 0 to 3 and step 9 builds frames 8 and up; frames
						// 4 to 7 are built only by buildAll in step 9.
						if (k < 4)
						{
							sprites[21].buildFrame(k, 0, -1, -1);
						}
					}
					break;
				}
				case 9:
				{
					if (skipBattleAssets)
					{
						break;
					}
					for (int k = 0; k < sprites[21].paletteCount; k++)
					{
						if (k > 7)
						{
							sprites[21].buildFrame(k, 0, -1, -1);
						}
					}
					sprites[21].buildAll();
					sprites[27] = createSprite(7, 0, false, false);
					break;
				}
				case 10:
				{
					if (skipBattleAssets)
					{
						break;
					}
					sprites[28] = createSprite(8, 0, false, false);
					sprites[32] = createSprite(9, 0, false, false);
					sprites[33] = createSprite(10, 0, false, false);
					// Slot 34 shares slot 33's object, and slot 43 shares slot 18's object.
					sprites[34] = sprites[33];
					sprites[35] = createSprite(11, 0, false, false);
					sprites[43] = sprites[18];
					sprites[45] = createSprite(13, 0, false, false);
					break;
				}
				case 11:
				{
					if (skipBattleAssets)
					{
						break;
					}
					Viewport.closePack();
					break;
				}
				case 15:
				{
					// Example: lastChoice 15 runs prepareBattle, then gc and drawFullHud.
					// lastChoice 34 runs prepareBattle and then prepareArena. lastChoice 17 with
					// nextState other than 34 goes to prepareAltStage.
					if (nextState == 34 || lastChoice != 17)
					{
						if (lastChoice == 16)
						{
							initBoard();
							break;
						}
						if (lastChoice == 17)
						{
							initBoard();
							break;
						}
						if (lastChoice == 15 || lastChoice == 34)
						{
							startRound();
						}
						if (lastChoice == 34)
						{
							initPileBoard();
							break;
						}
						System.gc();
						drawFullHud();
						break;
					}
					initLevel();
					break;
				}
				case 16:
				{
					loadAll(fontOffsets);
					break;
				}
			}
		}
		else if (pendingAction == 2)
		{
			switch (selectedItem)
			{
				case 0:
				{
					// A paused flag left from before is turned into focusPending, and a name
					// waiting in pendingText becomes playerNames[0].
					if (paused)
					{
						paused		= false;
						focusPending	= true;
					}
					if (pendingText != null)
					{
						playerNames[0]	= pendingText;
						pendingText		= null;
					}
					break;
				}

				case 1:
				{
					handleMenuAction(0, bannerIndexByte, true);
					releaseOffscreen();
					break;
				}
				case 2:
				{
					unloadAll(fontOffsets);
					loadAll(fontAdvances);
					break;
				}
				case 3:
				{
					if (aiTurn)
					{
						endTutorial();
					}
					directionSprite = null;
					break;
				}
				case 4:
				{
					// Steps 5 to 14 of this sequence reload slots 47 to 89 after they are cleared
					// here. The loaders skip filled slots, so the clearing is what makes them load
					// fresh copies.
					clearRound();
					// Keeps the fonts (index 20)
					for (int k = 15; k <= 46; k++)
					{
						if (k != 20)
						{
							sprites[k] = null;
						}
					}
					for (int k = 47; k <= 89; k++)
					{
						if (sprites[k] != null)
						{
							sprites[k] = null;
						}
					}
					refreshTiles();
					break;
				}
				case 5:
				{
					Viewport.openPack("/7");
					loadSprites47to49();
					break;
				}
				case 6:
				{
					loadSprites50to53();
					break;
				}
				case 7:
				{
					loadSprites54to57();
					break;
				}
				case 8:
				{
					loadSprites70to71();
					break;
				}
				case 9:
				{
					loadSprites72to75();
					break;
				}
				case 10:
				{
					loadSprites62to69();
					break;
				}
				case 11:
				{
					loadSprites58to61();
					if (sprites[10] == null)
					{
						sprites[10] = createSprite(7, 1, false, false);
					}
					Viewport.closePack();
					break;
				}
				case 12:
				{
					Viewport.openPack("/8");
					loadSprites76to81();
					break;
				}
				case 13:
				{
					loadSprites82to87();
					break;
				}
				case 14:
				{
					loadSprites88to89();
					Viewport.closePack();
					try
					{
						// Resource 0 of "/3" is loaded after the pack closes; a failure is
						// ignored.
						Sprite.loadResource("/3", 0);
					}
					catch (final Exception ex)
					{
					}
					break;
				}
			}
		}
		// The message is logged on every step of every sequence.
		Viewport.log(message);
		if (!isLoaded)
		{
			// Example: itemCount 15 runs steps 0 to 15. After the sixteenth call selectedItem is
			// set back to 15, isLoaded is true and dirty is set.
			selectedItem++;
			if (selectedItem >= itemCount + 1)
			{
				isLoaded		= true;
				selectedItem	= itemCount;
				dirty			= true;
			}
		}
	}

	private static void drawProgressBar(final int width, final int total, final int y)
	{
		// Lights amountW of the 20 segments, the share of 20, so a full share lights 20 and half
		// lights 10; total must not be zero. Each segment is stickW + 1 pixels apart, so a
		// frame 6 width of 6 puts the first segment at x 18 and steps by 7.
		final int stickW = sprites[6].frameWidth(6);
		final int amountW = width * 20 / total;
		final int segmentW = stickW + 1;
		final int offsetSegmentW = stickW >> 1;
		for (int k = 0; k < 20; k++)
		{
			if (k < amountW)
			{
				sprites[6].drawFrame(Viewport.graphics, 8, 10 + offsetSegmentW + k
						* segmentW + 5, y - 14, 0);
			}
		}
	}

	private static void updateLoadingFrame()
	{
		// lives % 5 keeps frame in 0 to 4.
		frame = lives % 5;
	}

	private static SpriteSheet createSprite(final int item, final int mode, final boolean prepareFrames, final boolean cacheAll)
	{
		return buildSprite(item, mode, prepareFrames, cacheAll);
	}

	/**
	 * Reads entry item of the open pack. With prepareFrames, item 2 builds every frame and any
	 * other item builds only frame 0. cacheAll builds everything. A theme palette is applied only
	 * when both flags are false and lookupPalette does not return -1.
	 */
	private static SpriteSheet buildSprite(final int item, final int mode, final boolean prepareFrames, final boolean cacheAll)
	{
		final SpriteSheet lh;
		(lh = new SpriteSheet()).load(Viewport.packEntry(item), 0);
		int paletteId = 0;
		if (prepareFrames)
		{
			if (item == 2)
			{
				for (int k = 0; k < lh.paletteCount; k++)
				{
					lh.buildFrame(k, 0, -1, -1);
				}
			}
			else
			{
				lh.buildFrame(0, 0, -1, -1);
			}
		}
		if (cacheAll)
		{
			lh.buildAll();
		}
		if (!prepareFrames && !cacheAll)
		{
			if ((paletteId = findRecordValue(Viewport.currentTheme(), item)) != -1)
			{
				lh.setPalette(paletteId);
			}
		}
		return lh;
	}

	private static void releaseSprite(final int index)
	{
		// The slot must hold a sprite, since release is called on it before the slot is cleared.
		sprites[index].release();
		sprites[index] = null;
	}

	private static void loadBaseResources()
	{
		try
		{
			// Any failure is ignored, and then the Sprite interval and limit are not set either.
			Viewport.preload("/0");
			Sprite.setInterval(20);
			Sprite.setLimit(100);
		}
		catch (final Exception ex)
		{
		}
	}

	private static void loadAll(final int[] ids)
	{
		// The whole loop sits in one try, so the first failing id stops the remaining ids without
		// any report; unloadAll works the same way.
		try
		{
			final int bound = ids.length;
			for (int k = 0; k < bound; k++)
			{
				Sprite.loadResource("/3", ids[k]);
			}
		}
		catch (final Exception ex)
		{
		}
	}

	private static void unloadAll(final int[] ids)
	{
		try
		{
			final int bound = ids.length;
			for (int k = 0; k < bound; k++)
			{
				Sprite.unloadResource(ids[k]);
			}
		}
		catch (final Exception ex)
		{
		}
	}

	private static void loadSprites47to49()
	{
		// Slots 47 to 75 load pack entry slot minus 36, for example slot 47 from item 11. Each
		// slot is loaded only when empty, so repeated calls keep what is already there.
		if (sprites[47] == null)
		{
			sprites[47] = createSprite(11, 255, true, true);
		}
		if (sprites[48] == null)
		{
			sprites[48] = createSprite(12, 255, false, false);
		}
		if (sprites[49] == null)
		{
			sprites[49] = createSprite(13, 255, false, false);
		}
	}

	private static void loadSprites50to53()
	{
		if (sprites[50] == null)
		{
			sprites[50] = createSprite(14, 255, false, false);
		}
		if (sprites[51] == null)
		{
			sprites[51] = createSprite(15, 255, false, false);
		}
		if (sprites[52] == null)
		{
			sprites[52] = createSprite(16, 255, false, false);
		}
		if (sprites[53] == null)
		{
			sprites[53] = createSprite(17, 255, false, false);
		}
	}

	private static void loadSprites54to57()
	{
		if (sprites[54] == null)
		{
			sprites[54] = createSprite(18, 1, false, false);
		}
		if (sprites[55] == null)
		{
			sprites[55] = createSprite(19, 1, false, false);
		}
		if (sprites[56] == null)
		{
			sprites[56] = createSprite(20, 1, false, false);
		}
		if (sprites[57] == null)
		{
			sprites[57] = createSprite(21, 1, false, false);
		}
	}

	private static void loadSprites70to71()
	{
		if (sprites[70] == null)
		{
			sprites[70] = createSprite(34, 1, false, false);
		}
		if (sprites[71] == null)
		{
			sprites[71] = createSprite(35, 1, false, false);
		}
	}

	private static void loadSprites72to75()
	{
		if (sprites[72] == null)
		{
			sprites[72] = createSprite(36, 1, false, false);
		}
		if (sprites[73] == null)
		{
			sprites[73] = createSprite(37, 1, false, false);
		}
		if (sprites[74] == null)
		{
			sprites[74] = createSprite(38, 1, false, false);
		}
		if (sprites[75] == null)
		{
			sprites[75] = createSprite(39, 1, false, false);
		}
	}

	private static void loadSprites62to69()
	{
		if (sprites[62] == null)
		{
			sprites[62] = createSprite(26, 1, false, false);
		}
		if (sprites[63] == null)
		{
			sprites[63] = createSprite(27, 1, false, false);
		}
		if (sprites[64] == null)
		{
			sprites[64] = createSprite(28, 1, false, false);
		}
		if (sprites[65] == null)
		{
			sprites[65] = createSprite(29, 1, false, false);
		}
		if (sprites[66] == null)
		{
			sprites[66] = createSprite(30, 1, false, false);
		}
		if (sprites[67] == null)
		{
			sprites[67] = createSprite(31, 1, false, false);
		}
		if (sprites[68] == null)
		{
			sprites[68] = createSprite(32, 1, false, false);
		}
		if (sprites[69] == null)
		{
			sprites[69] = createSprite(33, 1, false, false);
		}
	}

	private static void loadSprites58to61()
	{
		if (sprites[58] == null)
		{
			sprites[58] = createSprite(22, 1, false, false);
		}
		if (sprites[59] == null)
		{
			sprites[59] = createSprite(23, 1, false, false);
		}
		if (sprites[60] == null)
		{
			sprites[60] = createSprite(24, 1, false, false);
		}
		if (sprites[61] == null)
		{
			sprites[61] = createSprite(25, 1, false, false);
		}
	}

	private static void loadSprites76to81()
	{
		// Unlike the loaders for slots 47 to 75, slots 76 to 89 are always overwritten. Here
		// entries 0 to 5 of the open pack go to slots 76 to 81.
		sprites[76] = createSprite(0, 3, false, false);
		sprites[77] = createSprite(1, 3, false, false);
		sprites[78] = createSprite(2, 3, false, false);
		sprites[79] = createSprite(3, 3, false, false);
		sprites[80] = createSprite(4, 3, false, false);
		sprites[81] = createSprite(5, 3, false, false);
	}

	private static void loadSprites82to87()
	{
		sprites[82] = createSprite(6, 3, false, false);
		sprites[83] = createSprite(7, 3, false, false);
		sprites[84] = createSprite(8, 3, false, false);
		sprites[85] = createSprite(9, 3, false, false);
		sprites[86] = createSprite(10, 3, false, false);
		sprites[87] = createSprite(11, 3, false, false);
	}

	private static void loadSprites88to89()
	{
		// Slots 88 and 89 take entries 15 and 12 of the open pack.
		sprites[88] = createSprite(15, 255, false, false);
		sprites[89] = createSprite(12, 255, false, false);
	}

	// HUD
	private static void drawFullHud()
	{
		drawHud(true, true, true);
	}

	private static void drawHudFrame(final boolean withFrame)
	{
		drawHudBase(withFrame, true);
	}

	private static void drawHudBase(final boolean withFrame, final boolean withOverlay)
	{
		drawHud(withFrame, withOverlay, false);
	}

	/**
	 * Draw order sets what ends up on top: frame and backdrop first, then player markers and
	 * players, then the overlay, with activeItem last.
	 */
	private static void drawHud(final boolean withFrame, final boolean withOverlay, final boolean withPlayers)
	{
		if (withFrame)
		{
			if (!showAllSlots)
			{
				sprites[39].drawFrame(graphics, 0, 0, 0, 0);
				// A single-player HUD mode or an AI turn shows a reduced set of frames (4, 14,
				// 16); otherwise, or whenever showAllSlots is set, frame 0 and frames 14 to 17 are
				// drawn.
				if (hudMode == 1 || aiTurn)
				{
					sprites[38].drawFrame(graphics, 4, 0, 0, 0);
					sprites[38].drawFrame(graphics, 14, 0, 0, 0);
					sprites[38].drawFrame(graphics, 16, 0, 0, 0);
				}
				else
				{
					sprites[38].drawFrame(graphics, 0, 0, 0, 0);
					for (int k = 0; k < 4; k++)
					{
						sprites[38].drawFrame(graphics, 14 + k, 0, 0, 0);
					}
				}
			}
			else
			{
				sprites[39].drawFrame(graphics, 0, 0, 0, 0);
				sprites[38].drawFrame(graphics, 0, 0, 0, 0);
				for (int k = 0; k < 4; k++)
				{
					sprites[38].drawFrame(graphics, 14 + k, 0, 0, 0);
				}

			}
		}
		if (withPlayers)
		{
			// -1 means there is no active player. Marker frames are offset by the player's seat,
			// so seat 2 uses frames 12 and 16 for the active player and frames 8 and 20 for the
			// selected one.
			if (activePlayerIndex != -1)
			{
				sprites[38].drawFrame(graphics, 10 + players[activePlayerIndex].seat, 0,
						0, 0);
				sprites[38].drawFrame(graphics, 14 + players[activePlayerIndex].seat, 0,
						0, 0);
			}
			sprites[38].drawFrame(graphics, 6 + players[selectedPlayerIndex].seat, 0, 0, 0);
			sprites[38].drawFrame(graphics, 18 + players[selectedPlayerIndex].seat, 0, 0, 0);
			if (!withOverlay)
			{
				sprites[38].drawFrame(graphics, 14 + players[selectedPlayerIndex].seat, 0, 0, 0);
				sprites[38].drawFrame(graphics, 18 + players[selectedPlayerIndex].seat, 0, 0, 0);
				players[selectedPlayerIndex].paint(graphics);
				if (activePlayerIndex != -1)
				{
					players[activePlayerIndex].paint(graphics);
					// The player in seat 3 is redrawn on top when seat 2 is involved
					if (players[activePlayerIndex].seat == 2
							|| players[selectedPlayerIndex].seat == 2)
					{
						// Scans the first four players, so players must hold at least four
						// entries. The one in seat 3 is drawn last so it covers players in seat 2.
						for (int k = 0; k < 4; k++)
						{
							if (players[k].seat == 3)
							{
								// A player of type 2 is drawn without its seat highlight.
								if (players[k].type != 2)
								{
									sprites[38].drawFrame(graphics, 14
											+ players[k].seat, 0, 0, 0);
									if (selectedPlayerIndex == k)
									{
										sprites[38].drawFrame(graphics, 18
												+ players[k].seat, 0, 0, 0);
									}
								}
								players[k].paint(graphics);
								break;
							}
						}
					}
				}
			}
		}
		if (withOverlay)
		{
			paintPlayers(graphics);
		}

		if (withFrame)
		{
			// Drawn only with the frame and always after the overlay, so it stays on top.
			activeItem.paintItems(graphics);
		}
	}

    /**
     * Records the two soft-key codes that drawSoftKeys reads on the next frame.
     */
    private static void setSoftKeys(int action, int action2) {
        lastAction = action;
        lastAction2 = action2;
    }

    /**
     * Draws the left and then the right soft-key label from sheet 8 along the bottom edge (y =
     * screenHeight); the right label is placed against the right edge using the width of frame 1.
     */
    private static void drawSoftKeys(Graphics graphics) {
        if (lastAction != -1) {
            if (lastAction == -2) {
                sprites[8].drawFrame(graphics, 42, 0, screenHeight, 0);
            } else if (lastAction != -3) {
                // A key whose text matches text 15 gets a special frame; on the left, frame 51
                // shows for a single draw after blinkNewIcon is set, because the flag is cleared
                // here.
                if (getText(lastAction).equals(getText(15))) {
                    if (blinkNewIcon) {
                        sprites[8].drawFrame(graphics, 51, 4, screenHeight, 0);
                        blinkNewIcon = false;
                    } else {
                        sprites[8].drawFrame(graphics, 1, 4, screenHeight, 0);
                    }
                } else {

                    if (!altLayout) {
                        // Bonus screens 29, 30 and 40 use frame 48 instead of 44.
                        if (bonus == 30 || bonus == 40 || bonus == 29) {
                            sprites[8].drawFrame(graphics, 48, 4, screenHeight, 0);
                        } else {
                            sprites[8].drawFrame(graphics, 44, 0, screenHeight, 0);
                        }
                    }

                    // While key 18, 5 or 11 is held over a highlighted option whose id is not 23
                    // or 24, sound 4 is requested on every frame; playSound drops the request
                    // while channel 0 is busy, so it does not restart each frame.
                    if ((Viewport.isKeyDown(18) || Viewport.isKeyDown(5) || Viewport.isKeyDown(11)) && cursor != -1 && (levelData2[cursor] & 268435455) != 24 && (levelData2[cursor] & 268435455) != 23 && !altLayout) {
                        playSound(0, 4, false);
                    }
                }
            }
        }
        if (lastAction2 != -1) {
            if (lastAction2 == -2) {
                int labelWidth = sprites[8].frameWidth(1);
                if (!arrowFlipped) {
                    sprites[8].drawFrame(graphics, 42, screenWidth - labelWidth, screenHeight, 0);
                } else {
                    sprites[8].drawFrame(graphics, 43, screenWidth - labelWidth, screenHeight, 0);
                }
            } else {
                int labelWidth = sprites[8].frameWidth(1);
                // Code -3 ends the method here, so nothing is drawn for the right key.
                if (lastAction2 == -3) {
                    return;
                }
                if (getText(lastAction2).equals(getText(15))) {
                    sprites[8].drawFrame(graphics, 1, screenWidth - 4, screenHeight, 0);
                } else {
                    if (!altLayout) {
                        if (bonus == 30 || bonus == 40 || bonus == 29) {
                            // arrowFlipped picks the alternate frame (43, 49 or 45) for the right
                            // key.
                            if (arrowFlipped) {
                                sprites[8].drawFrame(graphics, 49, screenWidth - labelWidth - 4, screenHeight, 0);
                            } else {
                                sprites[8].drawFrame(graphics, 48, screenWidth - labelWidth - 4, screenHeight, 0);
                            }
                        } else {
                            if (arrowFlipped) {
                                sprites[8].drawFrame(graphics, 45, screenWidth - labelWidth + 4, screenHeight, 0);
                            } else {
                                sprites[8].drawFrame(graphics, 44, screenWidth - labelWidth + 4, screenHeight, 0);
                            }
                        }
                    }
                    if ((Viewport.isKeyDown(18) || Viewport.isKeyDown(5) || Viewport.isKeyDown(11)) && cursor != -1 && (levelData2[cursor] & 268435455) != 23 && !altLayout) {
                        playSound(0, 4, false);
                    }
                }
            }
        }
    }

    /**
     * Copies the given option ids into levelData2 in order, so a list longer than 30 would
     * overflow it, and keeps the array itself in optionIds so rows show text by id instead of
     * numbered names.
     */
    private static void loadOptions(int index, int[] currentlyEquipped4, int amountToEquip2) {
        optionIds = currentlyEquipped4;
        comboCount2 = 0;
        for (int i = 0; i < currentlyEquipped4.length; i++) {
            levelData2[comboCount2++] = currentlyEquipped4[i];
        }
        setVisibleRows(index, amountToEquip2);
        // scroll arrows are only needed when not all options fit
        if (hitCount < comboCount2) {
            // The two arrow sprites are created once from sheet 11 and reused by later lists;
            // drawOptionList depends on them existing.
            if (screen == null) {
                screen = new Sprite();
                screen.setSheet(sprites[11]);
            }
            screen.setAnimation(6, -1);
            if (downArrow == null) {
                downArrow = new Sprite();
                downArrow.setSheet(sprites[11]);
            }
            downArrow.setAnimation(8, -1);
        }
    }

    /**
     * Overwrites the first comboCount2 ids without changing the count, so options must hold at
     * least comboCount2 entries.
     */
    private static void copyOptions(int[] options) {
        for (int i = 0; i < comboCount2; i++) {
            levelData2[i] = options[i];
        }
    }

    /**
     * Sets the number of visible rows; whatever cursor and scroll it computes from counters[index]
     * on screens 6 and 14, it always ends with no row highlighted and the list scrolled to the
     * top.
     */
    private static void setVisibleRows(int index, int amountToEquip2) {
        bonusPoints = 0;
        hitCount = amountToEquip2;
        if (bonus == 6 || bonus == 14) {
            cursor = index < 0 ? 0 : counters[index];
        } else {
            cursor = 0;
        }
        if (cursor > comboCount2) {
            cursor = 0;
        }
        if (cursor > hitCount - 1) {
            bonusPoints = cursor - (hitCount - 1);
        }
        cursor = -1;
        bonusPoints = 0;
    }

    /**
     * Marks every entry whose full value, flags included, equals index as taken; an entry already
     * carrying a flag bit never matches.
     */
    private static void removeOption(int index, boolean shiftMenu) {
        boolean removed = false;
        for (int i = 0; i < comboCount2; i++) {
            if (levelData2[i] == index) {
                // the top bit marks the option as taken
                levelData2[i] |= 0x80000000;
                // With shiftMenu, every entry from the first match onward is replaced by its
                // successor. Example: [5, 7, 9] and index 7 give [5, 9] with comboCount2 2.
                // Without it the entry stays in place, and the 0x0FFFFFFF mask used elsewhere
                // still reads its id.
                if (shiftMenu) {
                    removed = true;
                }
            }
            if (removed) {
                levelData2[i] = levelData2[i + 1];
            }
        }
        // After a removal the cursor is reset if it passed the end, and the scroll offset moves so
        // the cursor row stays visible.
        if (removed) {
            comboCount2--;
            if (cursor >= comboCount2) {
                cursor = 0;
            }
            if (cursor > hitCount - 1) {
                bonusPoints = cursor - (hitCount - 1);
            }
        }
    }

    /**
     * Scrolls the option list by one row from the combined input of idleAction and pendingAction:
     * 1 or 8 scroll up, 2 or 14 scroll down. Each scroll clears the highlight, marks the screen
     * dirty and consumes the pending input.
     */
    private static void moveSelection() {
        int actionA;
        int actionB = (actionA = idleAction()) | handleArrows();
        if (actionB == 1 || actionB == 8) {
            cursor = -1;
            if (bonusPoints > 0) {
                bonusPoints--;
            }
            dirty = true;
            isFullscreen = true;
            clearPendingInput();
        }
        if (actionB == 2 || actionB == 14) {
            cursor = -1;
            // Scrolling down stops when the last option is on screen. Example: 6 options, 4 rows,
            // offset 2: 2 + 4 is not below 6, so the offset stays 2.
            if (bonusPoints + hitCount < comboCount2) {
                bonusPoints++;
            }
            dirty = true;
            isFullscreen = true;
            clearPendingInput();
        }
    }

    /**
     * Steps a fade and reports true on the call that finishes one; a fade-out counts animStamp
     * down by frameDelta, so from 300 with frames of 50 ms it ends on the sixth call.
     */
    private static boolean updateFade(boolean shiftMenu) {
        // A pending transition with no fade running starts a fade-out.
        if (missCount != 0 && animFrames == 0) {
            animFrames = -1;
        }
        // A fade-in finishes on the first call: the stamp is set to 300, ready for the next
        // fade-out.
        if (animFrames > 0) {
            animStamp += (long) Viewport.frameDelta;
            dirty = true;
            animStamp = 300L;
            animFrames = 0;
            return true;
        } else if (animFrames < 0) {
            animStamp -= (long) Viewport.frameDelta;
            dirty = true;
            if (animStamp <= 0) {
                animStamp = 0;
                animFrames = 0;
                // The transition named by missCount is applied only when shiftMenu is true, but
                // missCount is cleared either way, so a call with false drops it.
                if (shiftMenu) {
                    if (missCount == 4) {
                        changeState(lastChoice);
                    } else if (missCount == 1) {
                        changeState(4);
                    } else if (missCount == 2) {
                        animFrames = 1;
                    } else if (missCount == 3) {
                        animFrames = 1;
                    }
                }
                missCount = 0;
                return true;
            }
        }
        return false;
    }

    /**
     * Draws the option list with the short row frames (equipLongSprite false).
     */
    private static void drawMenu(Graphics graphics, int y_start, int i_subScreen) {
        drawOptionList(graphics, y_start, i_subScreen, false);
    }

    /**
     * Draws the top-level menu; outside state 5 it shows three fixed buttons 52 px apart at y 80,
     * 132 and 184, each with frame 46 over it when menuSelection picks it. State 5 shows the
     * option list instead.
     */
    private static void drawMainScreen(Graphics graphics, int shapeWidth) {
        // Animated backgrounds are drawn and advanced only when a full redraw was requested.
        if (redrawNeeded) {
            drawScreenSprite(shapeWidth, -1);

            animMenuB.animate(Viewport.frameDelta);
            animMenuB.draw();

            if (bonus == 6 || bonus == 23) {
                sprites[10].drawFrame(graphics, 0, 82, 125, 0);
            }
            animMenuA.animate(Viewport.frameDelta);
            animMenuA.draw();
        }

        sprites[2].setPalette(0);

        if (spawnCount != 5) {

            // The clip limits the background copy from sheet 7 to the button area; it is restored
            // to the full screen after the buttons.
            Viewport.setClip(174, 60, 302, 256);

            if (sprites[7] != null) {
                sprites[7].drawFrame(graphics, 0, 0, 0, 0);
            }

            Viewport.log("    touch_main_menu_Selection   :  " + menuSelection);
            if (menuSelection == 0) {
                sprites[8].drawFrame(graphics, 61, 330, 80, 0);
                sprites[8].drawFrame(graphics, 46, 330, 80, 0);
            } else {
                sprites[8].drawFrame(graphics, 61, 330, 80, 0);
            }
            sprites[2].drawString(graphics, getText(34), 207, 80, 6);

            if (menuSelection == 1) {
                sprites[8].drawFrame(graphics, 62, 330, 132, 0);
                sprites[8].drawFrame(graphics, 46, 330, 132, 0);
            } else {
                sprites[8].drawFrame(graphics, 62, 330, 132, 0);
            }
            sprites[2].drawString(graphics, getText(61), 207, 132, 6);

            if (menuSelection == 2) {
                sprites[8].drawFrame(graphics, 63, 330, 184, 0);
                sprites[8].drawFrame(graphics, 46, 330, 184, 0);
            } else {
                sprites[8].drawFrame(graphics, 63, 330, 184, 0);
            }
            sprites[2].drawString(graphics, getText(37), 207, 184, 6);
            Viewport.setClip(0, 0, screenWidth, screenHeight);
        } else {
            // Starts the list 94 px above hudGap plus half of hudTopOffset: y 96 at 320 high.
            drawMenu(graphics, hudGap + (hudTopOffset >> 1) - 94, shapeWidth);
        }
    }

    /**
     * Draws the visible rows of the option list 50 px apart from y_start, with scroll arrows above
     * and below. It relies on screen and downArrow created by loadOptions.
     */
    private static void drawOptionList(Graphics graphics, int y_start, int i_subScreen, boolean equipLongSprite) {
        if (redrawNeeded) {
            drawScreenSprite(i_subScreen, -1);

            animMenuB.animate(Viewport.frameDelta);
            animMenuB.draw();

            if (bonus == 6 || bonus == 23) {
                sprites[10].drawFrame(graphics, 0, halfWidth + 82, 125, 0);
            }
            animMenuA.animate(Viewport.frameDelta);
            animMenuA.draw();
        }

        int xStart, xEnd;

        // Arrow positions bracket the visible rows. Example: y_start 100 and 4 of 6 rows visible:
        // 75 and 100 + 150 + 25 = 275, then 59 and 256 after the fixed offsets below.
        if (hitCount >= comboCount2) {
            xStart = y_start - 25;
            xEnd = y_start + ((comboCount2 - 1) * 50) + 25;
        } else {
            xStart = y_start - 25;
            xEnd = y_start + ((hitCount - 1) * 50) + 25;
        }

        xStart -= 16;
        xEnd -= 19;

        // Screens 11, 14 and 19 move the arrows and rows up by 25 px together.
        if (bonus == 11 || bonus == 14) {
            xStart = xStart - 25;
            xEnd = xEnd - 15;
        }

        if (bonus == 19) {
            xStart = xStart - 25;
            xEnd = xEnd - 15;
        }

        if (bonus == 40) {
            // The background from sheet 7 is drawn twice, under a clip taken from paletteAg and
            // under a taller one, so the area around the rows is repainted before the rows are
            // drawn.
            Viewport.setClip(paletteAg[1], paletteAg[2] - 10, paletteAg[3], paletteAg[4] + 10);
        } else {
            Viewport.setClip(paletteAg[1], paletteAg[2], paletteAg[3], paletteAg[4]);
        }

        if (sprites[7] != null) {
            sprites[7].drawFrame(graphics, 0, 0, 0, 0);
        }

        Viewport.setClip(paletteAg[1], paletteAg[2] - 30, paletteAg[3], paletteAg[4] + 65);
        if (sprites[7] != null) {
            sprites[7].drawFrame(graphics, 0, 0, 0, 0);
        }

        downArrow.setAnimation(8, -1);
        screen.setAnimation(6, -1);

        // A pressed arrow shows its pressed animation for this frame only, because buttonIndex is
        // cleared right after.
        if (buttonIndex == 1) {
            screen.setAnimation(7, -1);
        }
        if (buttonIndex == 2) {
            downArrow.setAnimation(9, -1);
        }
        buttonIndex = 0;
        int centerX = halfWidth;

        int iox = 0;
        screen.setPosition(centerX, xStart);
        downArrow.setPosition(centerX, xEnd);

        int textX = Viewport.getScreenWidth() >> 1;

        if (bonus == 6 || bonus == 40) {
            textX = textX + iox;
            screen.setPosition(centerX + iox, xStart);
            downArrow.setPosition(centerX + iox, xEnd);
        }

        int unused = 0;

        // The upper arrow only animates when options lie above the visible window; its pressed
        // animation 7 returns to 6 when screen reaches its last frame.
        if (bonusPoints > 0 && screen != null) {
            if (screen.animation == 7) {
                if (screen.isLast()) {
                    screen.setAnimation(6, -1);
                }
            }
            screen.draw();
            screen.animate(Viewport.frameDelta);
        }

        // put the cursor on option 34 once, when asked for
        if (focusPending) {
            // On screen 6 the first option with id 34 gets the cursor; the flag stays set until
            // such an option is found.
            if (bonus == 6) {
                for (int i = 0; i < comboCount2; i++) {
                    if ((levelData2[i] & 268435455) == 34) {
                        cursor = i;
                        focusPending = false;
                        break;
                    }
                }
            }
        }

        int y = y_start;
        if (bonus == 11 || bonus == 14) {
            y = y - 25;
        }
        if (bonus == 19) {
            y = y - 25;
        }

        // Draws min(comboCount2, hitCount) rows, starting at the option at the scroll offset.
        for (int i_col = 0; i_col < (comboCount2 < hitCount ? comboCount2 : hitCount); i_col++) {
            int i;
            if ((i = (bonusPoints + i_col) % comboCount2) >= 0) {
                // Without optionIds each row is text animPhase followed by its 1-based index, e.g.
                // row index 2 reads as that text plus " 3".
                String option = optionIds != null ? getText(levelData2[i] & 268435455) : getText(animPhase) + " " + (i + 1);

                int imgSelNum;

                // On screen 11 the first three rows have their first character replaced by text 25
                // or 26, following isSoundOn, isMusicOn and bonusReady in that order.
                if (bonus == 11) {
                    if (i == 0) {
                        option = replaceFirstChar(getText(levelData2[i]), isSoundOn() ? getText(25) : getText(26));
                    } else if (i == 1) {
                        option = replaceFirstChar(getText(levelData2[i]), isMusicOn() ? getText(25) : getText(26));
                    } else if (i == 2) {
                        option = replaceFirstChar(getText(levelData2[i]), bonusReady ? getText(25) : getText(26));
                    }
                }

                sprites[2].setText(option);

                int textStyle = 0;

                // options flagged with 0x40000000 use text style 4
                if (i_col + bonusPoints == cursor) {
                    sprites[2].setPalette(textStyle);
                    // Masking with 0xF0000000 keeps the four flag bits; only an option whose sole
                    // flag is 0x40000000 gets style 4, so a taken option (top bit set) does not.
                    if ((levelData2[i] & 4026531840L) == 1073741824) {
                        sprites[2].setPalette(4);
                    }
                    // equipLongSprite picks frame 18 for the cursor row and 14 for the others;
                    // otherwise every row uses frame 10.
                    if (equipLongSprite) {
                        imgSelNum = 18;
                    } else {
                        imgSelNum = 10;
                    }
                } else {
                    sprites[2].setPalette(textStyle);
                    if ((levelData2[i] & 4026531840L) == 1073741824) {
                        sprites[2].setPalette(4);
                    }
                    if (equipLongSprite) {
                        imgSelNum = 14;
                    } else {
                        imgSelNum = 10;
                    }
                }

                // The cursor row gets the overlay frame 46 and text style 1 only while
                // isFullscreen is set.
                if (isFullscreen && i_col + bonusPoints == cursor) {
                    sprites[2].setPalette(1);
                    sprites[8].drawFrame(graphics, imgSelNum, textX, y - 12, 0);
                    sprites[8].drawFrame(graphics, 46, textX, y - 12, 0);
                } else {
                    sprites[8].drawFrame(graphics, imgSelNum, textX, y - 12, 0);
                }

                if (bonus != 6) {
                    sprites[2].drawString(graphics, option, textX, y - 12, 3);
                } else {
                    sprites[2].drawString(graphics, option, textX, y, 3);
                }
            }
            if (bonus == 19 || bonus == 40) {
            }
            y += 50;
            sprites[2].setPalette(0);
        }

        sprites[2].setPalette(0);

        Viewport.setClip(0, 0, Viewport.getScreenWidth(), Viewport.getScreenHeight());

        // The lower arrow only animates while options lie below the window; its pressed animation
        // 9 returns to 8 when the upper arrow's animation is on its last frame.
        if (bonusPoints + hitCount < comboCount2) {
            if (downArrow != null) {
                if (downArrow.animation == 9) {
                    if (screen.isLast()) {
                        downArrow.setAnimation(8, -1);
                    }
                }
                downArrow.draw();
                downArrow.animate(Viewport.frameDelta);
            }
        }
    }

    /**
     * Switches the menu sub-screen: it requests a full redraw, leaves no row highlighted and drops
     * pending input so the key that caused the switch does not act on the new screen.
     */
    private static void changeScreen(int s) {
        if (s != 6 && s != 7) {
            cursor = 0;
        }

        spawnCount = s;

        setRedraw(true);

        cursor = -1;

        clearPendingInput();
    }

    private static int getSubScreen() {
        return spawnCount;
    }

    /**
     * Draws the score header, whose background frame depends on the bonus screen and gets overlay
     * frames for the current selection or press. It then draws a row with the first player name,
     * the star total out of 90 and the formatted score.
     */
    private static void drawScoreScreen() {
        if (bonus == 6) {
            sprites[8].drawFrame(Viewport.graphics, 28, 0, 0, 0);

            if (menuSelection == 8) {
                sprites[8].drawFrame(Viewport.graphics, 54, 0, 0, 0);
            }
            if (menuSelection == 4) {
                sprites[8].drawFrame(Viewport.graphics, 55, 0, 0, 0);
            }
        } else {
            if (bonus == 12 || bonus == 30) {
                sprites[8].drawFrame(Viewport.graphics, 50, 0, 0, 0);

                if (hasDoubleScore) {
                    sprites[8].drawFrame(Viewport.graphics, 58, 0, 0, 0);
                }
            } else {
                // Only the top 48 px of the background from sheet 7 is repainted before the header
                // frame.
                Viewport.setClip(0, 0, screenWidth, 48);

                if (sprites[7] != null) {
                    sprites[7].drawFrame(Viewport.graphics, 0, 0, 0, 0);
                }

                Viewport.setClip(0, 0, screenWidth, screenHeight);
                sprites[8].drawFrame(Viewport.graphics, 31, 0, 0, 0);

                if (bottomPressed) {
                    sprites[8].drawFrame(Viewport.graphics, 56, 0, 0, 0);
                }
                if (dialogOpen) {
                    sprites[8].drawFrame(Viewport.graphics, 57, 0, 0, 0);
                }
            }
        }

        int icon_trophy_x = 170;
        int icon_trophy_x_offset = 185;
        int icon_star_x = 275;
        int icon_score_x = 350;

        // Away from screen 6 the icons and numbers move 25 px right.
        if (bonus != 6) {
            icon_trophy_x = icon_trophy_x + 25;
            icon_trophy_x_offset = icon_trophy_x_offset + 25;
            icon_star_x = icon_star_x + 25;
            icon_score_x = icon_score_x + 25;
        }

        int show_border = 0;

        if (bonus == 6) {
            show_border = 6;
        }

        // Screen 6 lowers the row by adding 6 to centerY2 and takes it off again at the end, so
        // the row sits at y (centerY2 + 6) / 2. Example: centerY2 40 gives y 23 on screen 6 and 20
        // elsewhere.
        centerY2 = centerY2 + show_border;

        drawTruncatedText(Viewport.graphics, 2, playerNames[0], 10, centerY2 >> 1, 6);

        sprites[90].drawFrame(Viewport.graphics, 10, icon_trophy_x, centerY2 >> 1, 0);
        String totalText = totalStars() + "/90";

        sprites[2].setPalette(0);

        sprites[2].drawString(Viewport.graphics, totalText, icon_trophy_x_offset, centerY2 >> 1, 6);

        sprites[90].drawFrame(Viewport.graphics, 0, icon_star_x, centerY2 >> 1, 0);

        sprites[2].drawString(Viewport.graphics, formatScore(cardXPositions[0]), icon_score_x + 20, centerY2 >> 1, 10);

        centerY2 = centerY2 - show_border;
    }

    private static String getText(int index) {
        return Viewport.getString(index);
    }

    /**
     * Fetches the point list of entry addr in sheet freq and shifts each (x, y) pair by the given
     * offset in place, e.g. [3, 4, 10, 12] with offset (100, 50) becomes [103, 54, 110, 62]. The
     * result is also kept in labelPos, and null is returned as is.
     */
    private static int[] toScreenCoords(int freq, int addr, int x, int y) {
        labelPos = sprites[freq].getPoints(addr);
        if (labelPos != null) {
            for (int i = 0; i < labelPos.length; i += 2) {
                labelPos[i] += x;
                labelPos[i + 1] += y;
            }
        }
        return labelPos;
    }

    /**
     * Creates the off-screen image and its Graphics once; after releaseOffscreen the next call
     * allocates them again.
     */
    private static void createOffscreen() {
        if (backgroundImage == null) {
            backgroundImage = Image.createImage(screenWidth, screenHeight);
            graphics = backgroundImage.getGraphics();
        }
    }

    /**
     * Needs createOffscreen to have run, because it draws backgroundImage at the top-left corner.
     */
    private static void drawOffscreen(Graphics g) {
        g.drawImage(backgroundImage, 0, 0, 0);
    }

    private static void releaseOffscreen() {
        backgroundImage = null;
        graphics = null;
    }

    /**
     * Measures text against the given width with the sheet's wrapLines, then draws the result
     * aligned at the given point.
     */
    private static void drawText(Graphics graphics, int spriteIndex, String text, int width,
                                 int midX, int midY, int posAlignment) {
        sprites[spriteIndex].drawAligned(graphics, sprites[spriteIndex].wrapLines(text, width), midX, midY, posAlignment);
    }

    /**
     * This flag (isVisible) lets playSound start ids above 3.
     */
    private static void setMusicOn(boolean vis) {
        isVisible = vis;
    }

    /**
     * This flag (assetsLoaded) lets playSound start ids up to 3, and ids 1 and 2 through
     * playSoundIfEnabled.
     */
    private static void setSoundOn(boolean vis) {
        assetsLoaded = vis;
    }

    private static boolean isMusicOn() {
        return isVisible;
    }

    private static boolean isSoundOn() {
        return assetsLoaded;
    }

    /**
     * Each sound has two entries in turnPattern, and the first one is its length, e.g. id 4 reads
     * turnPattern[8].
     */
    private static int getSoundLength(int id) {
        return turnPattern[id << 1];
    }

    /**
     * True only while channel 0 is playing and Sprite.getLevel(0) is at most 3; any exception
     * gives false.
     */
    private static boolean isAudioReady() {
        try {
            if (Sprite.getLevel(0) > 3) {
                return false;
            }
            if (Sprite.isPlaying(0)) {
                return true;
            }
        } catch (Exception e1) {
            return false;
        }
        return false;
    }

    /**
     * Ids 1 and 2 stop channel 0 and restart on it; every other id passes the enable and queue
     * checks first.
     */
    public static void playSound(int channel, int id, boolean loop) {
        if (id != 1 && id != 2) {

            Viewport.log("Request play sound:" + labelNames[id]);

            // Ids up to 3 need assetsLoaded and ids above 3 need isVisible. Example: assetsLoaded
            // true, isVisible false, id 5: returns here without playing.
            if (!assetsLoaded && !isVisible) {
                return;
            }

            if (assetsLoaded && !isVisible && id > 3) {
                return;
            }

            if (isVisible && !assetsLoaded && id <= 3) {
                return;
            }

            // while a sound is queued, only that sound may play
            if (lastKeyCode != -1 && id != lastKeyCode) {
                Viewport.log("NOT PLAY SOUND: " + labelNames[id]);
                return;
            }

            try {
                if (channel == 0) {
                    // A busy channel 0 is not interrupted unless the highlighted option's id is 24
                    // or the screen is 30. Any exception from the sound calls is swallowed.
                    if (Sprite.isPlaying(0) && (levelData2[cursor] & 268435455) != 24 && bonus != 30) {
                        return;
                    }
                }

                // A looping request passes 0 as the third argument of playSfx and a single play
                // passes 1.
                if (loop) {
                    Sprite.playSfx(channel, id, 0, 100, getSoundLength(id));
                } else {
                    Sprite.playSfx(channel, id, 1, 100, getSoundLength(id));
                }
            } catch (Exception e1) {
            }
        } else {
            stopSound();
            playSoundIfEnabled(0, id);
        }
    }

    /**
     * Plays once with length argument 1 when assetsLoaded is set; errors are ignored.
     */
    private static void playSoundIfEnabled(int channel, int id) {
        try {
            if (assetsLoaded) {
                Sprite.playSfx(channel, id, 1, 100, 1);
            }
        } catch (Exception e1) {
        }
    }

    public static void stopSound() {
        Sprite.stopChannel(0);
    }

    /**
     * Despite the parameter name, the value is a channel number; it is stopped only while
     * isVisible is set.
     */
    private static void applySoundVolume(int vol) {
        if (isVisible) {
            Sprite.stopChannel(vol);
        }
    }

    /**
     * Queues one sound to play on channel 0 after delay2 ms of accumulated frame time; until then
     * playSound rejects every other id.
     */
    public static void queueSound(int index, int delay2) {

        lastKeyCode = index;
        keyRepeatCount = delay2;

        delay = 0;
        cursorX6 = 0;
    }

    private static void clearQueuedSound() {
        lastKeyCode = -1;
    }

    /**
     * Plays the queued sound once the accumulated time passes the limit. Time only accumulates on
     * screen 15, so elsewhere a queued sound waits. Example: queueSound(7, 500) with 50 ms frames
     * fires on the call after the eleventh step, when delay is 550. lastKeyCode is cleared after
     * the call, so the queue check in playSound lets id 7 through.
     */
    private static void updateQueuedSound() {
        if (delay > keyRepeatCount && lastKeyCode != -1) {
            playSound(cursorX6, lastKeyCode, false);
            lastKeyCode = -1;
        } else if (bonus == 15) {
            delay = delay + Viewport.frameDelta;
        }
    }

    /**
     * Stage 0 sets up strings and allocates the 95 sprite-sheet slots that later loading fills;
     * stage 1 enters state 2.
     */
    private void initStage(int index) throws Exception {
        if (index == 0) {
            SpriteSheet.setTable(tableId);

            refreshTiles();

            Viewport.log("Init application");

            try {
                Viewport.loadText("/1", 0, 1);
            } catch (Exception e) {
                e.printStackTrace();
            }

            Viewport.setEncoding("UTF-8");
            sprites = new SpriteSheet[95];
            setMusicOn(false);
        }

        if (index == 1) {
            changeState(2);
        }
    }

    /**
     * Loading state: stage 0 loads the splash sheet, stage 1 advances errorCode on elapsed-time
     * thresholds, stage 2 draws the current step, and stage 3 finishes loading.
     */
    private static void runLoadingStage(int index) throws Exception {
        if (index == 0) {
            Viewport.openPack("/7");
            sprites[0] = createSprite(0, 1, false, false);
            Viewport.closePack();

            setRedraw(true);
            errorCode = 0;
        }

        if (index == 1) {
            switch (errorCode) {
                case 0:
                    // After 2 s every remaining asset is loaded at once; errorCode is increased
                    // before and after the loads, so it goes from 0 to 2 in one call.
                    if (lives > 2000) {
                        errorCode++;
                        loadHudSprites();
                        loadEnglishStrings();
                        loadMenuSprites();
                        loadBaseResources();
                        loadAll(fontHeights);
                        loadAll(fontAdvances);
                        errorCode++;
                        setRedraw(true);
                    }
                    break;
                case 1:
                    if (lives > 4000) {
                        errorCode++;
                        setRedraw(true);
                    }
                    break;
                case 2:
                    // After 6 s from the start the game enters state 3.
                    if (lives > 6000) {
                        changeState(3);
                        setRedraw(true);
                    }
                    break;
                default:
                    break;
            }
        }

        if (index == 2) {
            switch (errorCode) {
                case 0:
                    // Drawing is skipped unless canDraw() or isFrameReady() reports true.
                    if (!canDraw() && !isFrameReady()) {
                        break;
                    }
                    Viewport.setColor(-16474628);
                    Viewport.fillRect(0, 0, Viewport.getScreenWidth(), Viewport.getScreenHeight());

                    // Step 0 fills the screen with one color and centers frame 0 of the splash
                    // sheet.
                    sprites[0].drawFrame(Viewport.graphics, 0, halfWidth, halfHeight, 0);
                    setRedraw(false);
                    break;
                case 1:
                case 2:
                    if (!canDraw() && !isFrameReady()) {
                        break;
                    }
                    Viewport.setClip(0, 0, screenWidth, screenHeight);
                    Viewport.setColor(0);
                    Viewport.fillRect(0, 0, screenWidth, screenHeight);

                    animName = getText(185);
                    sprites[2].palette = 2;

                    // Later steps lay text 185 out to the screen width less 10 px and draw it
                    // centered on black.
                    levelData = sprites[2].wrapLines(animName, screenWidth - 10,
                            screenHeight);
                    sprites[2].setText(animName);
                    sprites[2].drawWrapped(Viewport.graphics, animName, levelData, halfWidth,
                            halfHeight, 0, 999, 3);
                    setRedraw(false);
                    break;
                default:
                    break;
            }
        }
        if (index == 3) {
            releaseSprite(0);
        }
    }

    /**
     * Loads the text sheet into slot 2 and gives it the short[] in entry 1 of the resource as its
     * character data, read before the resource is closed.
     */
    private static void loadHudSprites() {
        Viewport.openPack("/2");

        sprites[2] = createSprite(2, 255, true, true);

        short[] charOffsets = (short[]) Viewport.loadData(1);

        sprites[2].setData(charOffsets);
        Viewport.closePack();
    }

    private static void loadEnglishStrings() {
        Viewport.loadText("/EN", 0);
    }

    private static void loadMenuSprites() {
        Viewport.openPack("/7");

        // Slot numbers differ from entry numbers in the resource: entry 3 goes to slot 8, entry 5
        // to slot 11, entry 8 to slot 6.
        sprites[1] = createSprite(1, 0, true, true);
        sprites[8] = createSprite(3, 0, false, false);
        sprites[11] = createSprite(5, 0, false, false);
        sprites[6] = createSprite(8, 1, false, false);

        Viewport.closePack();
    }

    /**
     * Intro: step 0 shows loading progress until isLoaded, then step 1 waits for a confirm key. On
     * sub-state 3, idleTicks is set to 8.
     */
    private void runIntroScreen(int subState) throws Exception {
        if (subState == 0) {
            setSoftKeys(-1, -1);
            beginLoading(idleTicks);
            applySoundVolume(0);
        }
        if (subState == 3) {
            idleTicks = 8;
        }
        if (subState == 1) {
            // Input codes are combined with OR, so a confirm of 5 or 11 only matches when just one
            // source reports a key on that tick.
            int input = idleAction() | hasPendingSelect();
            switch (getSubScreen()) {
                case 0:
                    loadStep();
                    // The step changes only after loading finishes, so the progress panel keeps
                    // being drawn until then.
                    if (isLoaded) {
                        changeScreen(1);
                    }
                    break;
                case 1:
                    if (input == 5 || input == 11) {
                        finishLoading();
                    }
                    break;
                default:
                    break;
            }
        }
        if (subState == 2) {
            // When a full redraw is not possible, only the bottom 25-pixel strip is repainted.
            if (!canDraw()) {
                if (getSubScreen() == 0) {
                    drawProgressBar(selectedItem, itemCount, screenHeight - 12);
                } else if (animationTick % 10 > 5) {
                    Viewport.setColor(16711680);
                    Viewport.fillRect(Viewport.graphics, 0, screenHeight - 25, screenWidth, 25);
                    sprites[2].setPalette(0);
                    sprites[2].drawString(Viewport.graphics, getText(29), halfWidth, screenHeight - 8, 33);
                } else {
                    Viewport.setColor(16711680);
                    Viewport.fillRect(Viewport.graphics, 0, screenHeight - 25, screenWidth, 25);
                }
            } else {
                switch (getSubScreen()) {
                    case 0:
                    case 1:
                        Viewport.setColor(16711680);
                        Viewport.fillRect(Viewport.graphics, 0, 0, screenWidth, screenHeight);
                        sprites[12].drawFrame(Viewport.graphics, 1, 1, 0, 0);
                        int logoWidth = sprites[12].frameWidth(1);
                        int logoHeight = sprites[12].frameHeight(1);
                        // Frames 5 and above show a stage layout. For example, frame 7 reads
                        // stageOrder[2] = 4, and row 4 of cardLayoutTable supplies the title text
                        // id.
                        if (frame >= 5) {
                            int stage = stageOrder[frame - 5];
                            int titleId = cardLayoutTable[stage][0];
                            sprites[2].setPalette(1);
                            sprites[2].drawString(Viewport.graphics, getText(titleId), halfWidth, 33, 3);
                            sprites[2].setPalette(0);
                            drawCallBox(stage, -3, -3, logoWidth, logoHeight);
                        } else {
                            // Frames 0 to 4 use heading text 105 + frame, body text 110 + frame
                            // and icon frame + 1, with the icon centred by half its width.
                            int iconHalfWidth = sprites[6].frameWidth(frame + 1) >> 1;
                            int iconHeight = sprites[6].frameHeight(frame + 1);
                            sprites[2].setPalette(1);
                            drawText(Viewport.graphics, 2, getText(105 + frame), screenWidth - 6, halfWidth, 16, 3);
                            sprites[6].drawFrame(Viewport.graphics, frame + 1, halfWidth - iconHalfWidth, 37, 0);
                            sprites[2].setPalette(0);
                            // The body text is centred vertically halfway between 0 and logoHeight
                            // + 33 + iconHeight; with a logo 200 high and an icon 40 high, it sits
                            // at y = 136.
                            drawText(Viewport.graphics, 2, getText(110 + frame), sprites[12].frameWidth(1) - 10, halfWidth, ((logoHeight + 33 + iconHeight) >> 1), 3);
                        }
                        if (getSubScreen() == 0) {
                            drawProgressBar(selectedItem, itemCount, Viewport.getScreenHeight() - 12);
                        } else if (getSubScreen() == 1) {
                            sprites[2].setPalette(0);
                            drawBlinkingText(0, screenHeight - 8, 33);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Lobby: waits for loading, shows a wrapped message with a blinking prompt, and goes to screen
     * 6 on confirm. When exitRequested2 is set, input 18 records hostMode from the cursor, sends
     * message 21 and closes the prompt.
     */
    private void runLobbyScreen(int subState) throws Exception {
        if (subState == 0) {
            setMusicOn(true);
            setSoundOn(true);
            setIdleTicks(0);
            beginLoading(idleTicks);
            needsRedraw = true;
        }
        if (subState == 6) {
            // Copied first so the switch works on a single snapshot of the shared message value.
            int message = inputMessage;
            Viewport.log("INPUT_MSG (lobby) - iInputMsg");
            switch (message) {
                case 21:
                    if (hostMode == 1) {
                        setMusicOn(true);
                        setSoundOn(true);
                    } else {
                        setMusicOn(false);
                        setSoundOn(false);
                    }
                    // After the message is handled the lobby resets as on entry, including
                    // needsRedraw, so loading and the text setup run again.
                    setIdleTicks(0);
                    beginLoading(idleTicks);
                    needsRedraw = true;
                    break;
                default:
                    break;
            }
        }
        if (subState == 1) {
            int input = idleAction() | hasPendingConfirm();
            if (exitRequested2) {
                if (input == 18) {
                    // Cursor row 0 gives hostMode 1 and any other row gives 0.
                    if (cursor == 0) {
                        hostMode = 1;
                    } else {
                        hostMode = 0;
                    }
                    GloftUNO3.frame.dispatchState(6, 21);
                    closeMenu();
                }
                // Input is cleared on every tick while the prompt is open, so keys pressed there
                // do not reach the lobby underneath.
                clearPendingInput();
                return;
            }
            if (needsRedraw) {
                loadStep();
                if (isLoaded) {
                    // Text 186 is wrapped to the screen width less 10 and cached once loading
                    // ends; the paint wraps it again on every frame.
                    needsRedraw = false;
                    animName = getText(186);
                    levelData = sprites[2].wrapLines(animName, screenWidth - 10, screenHeight);
                    sprites[2].setText(animName);
                    setRedraw(true);
                    playSound(0, 0, false);
                }
                clearPendingInput();
                return;
            }
            if (isLoaded) {
                // The select key is read only after loading, so a confirm cannot skip the loading
                // phase.
                input |= hasPendingSelect();
            }
            if (input == 5 || input == 11) {
                changeState(6);
            }
        }
        if (subState == 2) {
            if (canDraw() || isLoaded) {
                // Sprite 1 is the background when it is present; sub-state 3 releases it, and the
                // code then falls back to a plain full-screen fill.
                if (sprites[1] != null) {
                    sprites[1].drawFrame(Viewport.graphics, 0, halfWidth, halfHeight, 0);
                } else {
                    Viewport.setClip(0, 0, Viewport.getScreenWidth(), Viewport.getScreenHeight());
                    Viewport.setColor(16711680);
                    Viewport.fillRect(0, 0, Viewport.getScreenWidth(), Viewport.getScreenHeight());
                }
            }
            if (!exitRequested2) {
                if (needsRedraw) {
                    int panelY = Viewport.getScreenHeight() - 20;
                    drawProgressBar(selectedItem, itemCount, panelY);
                } else {
                    animName = getText(186);
                    levelData = sprites[2].wrapLines(animName, screenWidth - 10, screenHeight);
                    sprites[2].setText(animName);
                    sprites[2].drawWrapped(Viewport.graphics, animName, levelData, halfWidth, screenHeight - 25, 0, 999, 3);
                    drawBlinkingText(0, screenHeight - 20, 3);
                }
            }
        }
        if (subState == 3) {
            sprites[1] = null;
        }
    }

    /**
     * Returns true unconditionally; runOptionsScreen keeps option 77 in the list while this holds.
     */
    private static boolean isSkipAllowed() {
        return true;
    }

    /**
     * Level menu: entry resets state and prepares two looping animations on sprite 9. Input steps
     * 0, 1, 6 and 7 lay out the menu, handle the selection and start a game, and the paint draws
     * the main screen with a header and buttons.
     */
    private static void runLevelScreen(int subState) throws Exception {
        if (subState == 0) {
            clearRound();
            bonusMode = false;
            loadOptions(0, defaultMenuIds, 4);
            setSoftKeys(-1, -1);
            // Both animations are created once, on first entry, and reused afterwards; only
            // setAnimation restarts them on later entries.
            if (animMenuA == null) {
                animMenuA = new Sprite();
                animMenuA.setSheet(sprites[9]);
                animMenuA.setPosition(0, 0);
            }
            animMenuA.setAnimation(0, 1);
            if (animMenuB == null) {
                animMenuB = new Sprite();
                animMenuB.setSheet(sprites[9]);
                animMenuB.setPosition(0, 0);
            }
            animMenuB.setAnimation(2, 1);
            // Sound 0 is not restarted when previousScreen is one of these values; it plays on every
            // other entry.
            if (previousScreen != 3 && previousScreen != 18 && previousScreen != 40 && previousScreen != 28 && previousScreen != 12 && previousScreen != 39 && previousScreen != 11) {
                playSound(0, 0, false);
            }
            needsBackgroundRedraw = true;
        }
        if (subState == 1) {
            if (exitRequested2) {
                return;
            }
            int idleInput = idleAction();
            int input;
            if (spawnCount == 5) {
                input = idleInput | hasPendingMenuEvent();
            } else {
                input = handleButtonDrag();
            }
            // A pending action request jumps to screen 39 before the step switch runs, with 6
            // pushed so that this menu is the recorded screen.
            if (actionRequested) {
                playSound(0, 4, false);
                actionRequested = false;
                cardStack[stackTop++] = 6;
                changeState(39);
                clearPendingInput();
            }
            switch (spawnCount) {
                case 0:
                    loadOptions(0, defaultMenuIds, 4);
                    layoutListAreas(defaultMenuIds, 4, HudLayout.hudGap + (HudLayout.hudTopOffset >> 2));
                    setSoftKeys(-1, -1);
                    changeScreen(1);
                    // Returning from these screens restores the previous menu position
                    if (previousScreen == 28 || previousScreen == 36 || previousScreen == 11 || previousScreen == 12 || previousScreen == 39 || previousScreen == 19 || previousScreen == 38 || previousScreen == 40) {
                        cursor = counters[0];
                        // Keeps the restored cursor on the last of four visible rows. For example,
                        // a saved cursor of 5 gives firstVisibleSlot 2, so rows 2 to 5 are on
                        // screen.
                        if (cursor > 3) {
                            firstVisibleSlot = cursor - 3;
                        }
                    } else {
                        cursor = 0;
                        firstVisibleSlot = 0;
                    }
                    needsBackgroundRedraw = true;
                    break;
                case 1:
                    if (input == 5 || input == 11) {
                        // Selection 0 starts a new game. It zeroes the bonus and cap counters,
                        // resets flags, sets drawsLeft to 7 and moves to step 6, which then moves
                        // to step 7.
                        if (menuSelection == 0) {
                            paused = true;
                            loadLayout(1, 2);
                            loadLayout(2, 3);
                            loadLayout(3, 4);
                            bonusTime = 0;
                            capPhase = 0;
                            bonusLevel = 0;
                            clearScoreTables();
                            setPhase(1);
                            capLevel = 0;
                            drawsLeft = 7;
                            addFlags(colorBuffer[7], true);
                            changeScreen(6);
                        } else if (menuSelection == 1) {
                            cardStack[stackTop++] = 6;
                            // Each branch that leaves the menu first saves the cursor in
                            // counters[0], so that step 0 can restore it when previousScreen is one of
                            // the listed values.
                            counters[0] = cursor;
                            // canPlayCard decides the route: a dialog when it is true, otherwise
                            // screen 37 if flag soundOffset is 1, otherwise screen 28.
                            if (isHintDone()) {
                                showDialog(-1, 238, 2, 3);
                            } else if (!isHintDone() && getState(soundOffset) == 1) {
                                changeState(37);
                            } else {
                                changeState(28);
                            }
                        } else if (menuSelection == 2) {
                            counters[0] = cursor;
                            changeState(40);
                        } else if (menuSelection == 5) {
                            counters[0] = cursor;
                            changeState(11);
                            inGameMenu = true;
                            counters[1] = 0;
                        } else if (menuSelection == 4) {
                            cardStack[stackTop++] = 6;
                            counters[0] = cursor;
                            changeState(12);
                            inGameMenu = true;
                        } else if (menuSelection == 6) {
                            showDialog(-1, 30, 2, 6);
                        }
                    } else if (input == 19) {
                        playSound(0, 4, false);
                        showDialog(-1, 30, 2, 6);
                    } else if (input == 18) {
                        playSound(0, 4, false);
                        counters[0] = cursor;
                        counters[1] = 0;
                        changeState(11);
                        inGameMenu = true;
                    }
                    break;
                case 6:
                    changeScreen(7);
                    break;
                case 7:
                    setStartingScore(1);
                    loadStateWith(15, 1, 0, 32, false);
                    // The target grows with startingScore: it is 250 * (startingScore + 1), so
                    // startingScore 2 gives 750.
                    setTarget(250 * (startingScore + 1));
                    break;
                default:
                    break;
            }
            updateFade(true);
        }
        if (subState == 2) {
            if (exitRequested2) {
                return;
            }
            if (canDraw()) {
                // The draw mode defaults to 32 and becomes 2 only in step 5.
                int drawMode = 32;
                switch (spawnCount) {
                    case 1:
                        drawMode = 32;
                        break;
                    case 5:
                        drawMode = 2;
                        break;
                    default:
                        break;
                }
                // The main screen is not drawn while selection 4, 5, 6 or 8 is active.
                if (menuSelection != 5 && menuSelection != 6 && menuSelection != 4 && menuSelection != 8) {
                    drawMainScreen(Viewport.graphics, drawMode);
                }
                if (needsBackgroundRedraw) {
                    // The header sprite is clipped to the top 51 pixels, and the clip is reset to
                    // the full screen before the score and buttons are drawn.
                    Viewport.setClip(0, 0, screenWidth, 51);
                    if (sprites[7] != null) {
                        sprites[7].drawFrame(Viewport.graphics, 0, 0, 0, 0);
                    }
                    Viewport.setClip(0, 0, screenWidth, screenHeight);
                    if (spawnCount != 5) {
                        drawScoreScreen();
                    }
                    if (spawnCount == 1) {
                        // Button width comes from frame 29 and is used to right-align the button
                        // 10 pixels from the edge. Frames 52 and 53 replace 29 and 30 when their
                        // selection is active.
                        int buttonWidth = sprites[8].frameWidth(29);
                        if (menuSelection == 6) {
                            sprites[8].drawFrame(Viewport.graphics, 53, 1, screenHeight - 1, 0);
                        } else {
                            sprites[8].drawFrame(Viewport.graphics, 30, 1, screenHeight - 1, 0);
                        }
                        if (menuSelection == 5) {
                            sprites[8].drawFrame(Viewport.graphics, 52, screenWidth - buttonWidth - 10, 30, 0);
                        } else {
                            sprites[8].drawFrame(Viewport.graphics, 29, screenWidth - buttonWidth - 10, 30, 0);
                        }
                    }
                    needsBackgroundRedraw = false;
                }
            }
        }
    }

    /**
     * Allocates one toggle per player name and copies the default name ids into slotButtonIds. The
     * loop runs over slotButtonIds, so indexList must be at least as long as that array.
     */
    private static void initIndexList() {
        indexList = new int[colorIconIds.length];
        for (int i = 0; i < slotButtonIds.length; i++) {
            indexList[i] = 0;
            slotButtonIds[i] = colorIconIds[i];
        }
    }

    /**
     * Counts the zero toggles among the first four slots. For example, toggles {0,1,0,1} give 2.
     */
    private static int countFreeSlots() {
        int fc = 0;
        for (int i = 0; i < 4; i++) {
            if (indexList[i] == 0) {
                fc++;
            }
        }
        return fc;
    }

    /**
     * Name screen: confirm toggles the text id of the slot under the cursor, and key 18 starts the
     * game once at least two slots are still free. Key 19 goes back to screen 6.
     */
    private void runNameScreen(int subState) throws Exception {
        if (subState == 0) {
            initIndexList();
            setSoftKeys(15, 13);
            loadOptions(8, slotButtonIds, 4);
        }
        if (subState == 1) {
            if (exitRequested2) {
                return;
            }
            int input = idleAction() | hasPendingKeyB() | hasPendingMenuEvent();
            if (input > 0) {
                setRedraw(true);
            }
            moveSelection();
            if (input == 5 || input == 11) {
                playSound(0, 4, false);
                indexList[cursor] = (indexList[cursor] + 1) % 2;
                // Each slot toggles between two consecutive text ids
                slotButtonIds[cursor] = 93 + cursor * 2 + indexList[cursor];
                copyOptions(slotButtonIds);
                // Soft key 13 is hidden when fewer than two slots are free, which matches the
                // check below that blocks starting the game.
                if (countFreeSlots() < 2) {
                    setSoftKeys(15, -1);
                } else {
                    setSoftKeys(15, 13);
                }
                dirty = true;
                clearPendingInput();
            } else if (input == 18) {
                if (countFreeSlots() > 1) {
                    playSound(0, 4, false);
                    try {
                        Thread.sleep(300L);
                    } catch (InterruptedException interruptedException) {
                    }
                    // The first player name is saved before the loop below overwrites playerNames
                    // from the chosen slot texts.
                    pendingText = playerNames[0];
                    bonusTime = 0;
                    capPhase = 0;
                    bonusLevel = 0;
                    loadStateWith(15, 1, 3, 32, true);
                    pickRandomLayout();
                    for (int slot = 0; slot < 4; slot++) {
                        playerNames[slot] = getText(slotButtonIds[slot]);
                    }
                }
            } else if (input == 19) {
                changeState(6);
            }
            updateFade(true);
        }
        if (subState == 2 && canDraw()) {
            drawMenu(Viewport.graphics, HudLayout.hudGap + (HudLayout.hudTopOffset >> 1) - 94, 2);
        }
    }

    /**
     * Options menu: the parameter is the sub-state. Step 0 loads the in-game or main list, and
     * step 1 toggles sound or music or opens the sub-screen for the chosen entry.
     */
    private void runOptionsScreen(int screenId) throws Exception {
        if (screenId == 0) {
            dirty = true;
        }
        // On leaving for screen 6 or 14, the saved options cursor is reset, so the menu opens at
        // the top next time.
        if (screenId == 3 && (nextState == 6 || nextState == 14)) {
            counters[1] = 0;
        }
        if (screenId == 1) {
            int input = idleAction();
            if (exitRequested2) {
                return;
            }
            int input2 = input | hasPendingMenuEvent();
            switch (getSubScreen()) {
                case 0:
                    if (inGameMenu) {
                        loadOptions(1, mainMenuItems, 4);
                    } else {
                        loadOptions(1, shortMainMenuItems, 3);
                    }
                    if (!isSkipAllowed()) {
                        removeOption(77, true);
                    }
                    setSoftKeys(15, -1);
                    changeScreen(1);
                    // Cursor -1 starts the menu with no row selected until updateMenuCursor moves
                    // it.
                    cursor = -1;
                    break;
                case 1:
                    if (exitRequested2) {
                        return;
                    }
                    int input3 = input2 | hasPendingKeyB();
                    moveSelection();
                    if (input3 != 5 && input3 != 11) {
                        if (input3 == 19) {
                            if (inGameMenu) {
                                changeState(6);
                            } else {
                                stopSound();
                                changeState(14);
                            }
                            handleMenuAction(0, bannerIndex, true);
                        }
                        break;
                    }
                    // The cursor is saved before the action, so the menu keeps its position across
                    // the screens it opens.
                    counters[1] = cursor;
                    // The low 28 bits of a menu entry hold its text id
                    if ((levelData2[cursor] & 268435455) == 23) {
                        // Turning sound back on plays track 0 in game or track 1 from the main
                        // menu.
                        if (isSoundOn()) {
                            stopSound();
                            setSoundOn(false);
                        } else {
                            setSoundOn(true);
                            if (inGameMenu) {
                                playSound(0, 0, false);
                            } else {
                                playSound(0, 1, false);
                            }
                        }
                    } else if ((levelData2[cursor] & 268435455) == 24) {
                        if (isMusicOn()) {
                            // Turning music off stops playback only while isAudioReady is false;
                            // turning it on always stops the current sound and plays sound 4.
                            if (!isAudioReady()) {
                                stopSound();
                            }
                            setMusicOn(false);
                        } else {
                            setMusicOn(true);
                            stopSound();
                            playSound(0, 4, false);
                        }
                    } else if ((levelData2[cursor] & 268435455) == 316) {
                        // Pushes 11 so that this options screen is the recorded screen when screen
                        // 39 is entered.
                        cardStack[stackTop++] = 11;
                        playSound(0, 4, false);
                        changeState(39);
                    } else if ((levelData2[cursor] & 268435455) == 49) {
                        playSound(0, 4, false);
                        changeState(18);
                        inGameMenu = true;
                    } else if ((levelData2[cursor] & 268435455) == 40) {
                        playSound(0, 4, false);
                        changeState(19);
                    } else if ((levelData2[cursor] & 268435455) == 77) {
                        playSound(0, 4, false);
                        showDialog(-1, 78, 2, 17);
                        setSoftKeys(-1, -1);
                    }
                    // Any confirm marks the menu dirty, so a toggled entry is drawn again on the
                    // next paint.
                    dirty = true;
                    clearPendingInput();
                    break;
                default:
                    break;
            }
            updateFade(true);
        }
        if (screenId == 2) {
            if (exitRequested2) {
                return;
            }
            // The menu is drawn only when something changed, and both redraw flags are cleared
            // after every paint.
            if (dirty) {
                drawMenu(Viewport.graphics, HudLayout.hudGap + (HudLayout.hudTopOffset >> 2), 3);
            }
            dirty = false;
            needsBackgroundRedraw = false;
        }
    }

    /**
     * Update menu: reads the URL-SUPPORT property and offers resume, dialogs, other screens and an
     * update link. Options are removed according to aiTurn and whether a URL is available.
     */
    private void runUrlScreen(int subState) throws Exception {
        if (subState == 0) {
            updateUrlProperty = ((MIDlet) GloftUNO3.instance).getAppProperty("URL-SUPPORT");
            // Any value other than null or "0" enables the update link.
            if (updateUrlProperty != null && !updateUrlProperty.equals("0")) {
                hasUpdateUrl = true;
            } else {
                hasUpdateUrl = false;
            }
            layoutListAreas(pauseMenuItems, 4, HudLayout.hudGap + (HudLayout.hudTopOffset >> 2));
            setSoftKeys(-1, -1);
            dirty = true;
            animMenuB.setAnimation(2, 1);
            animMenuA.setAnimation(0, 1);
            closeMenu();
        }
        // On leaving for screens 15, 16, 17 or 34, counters[1] is reset so the options menu starts
        // at its first row.
        if (subState == 3 && (nextState == 15 || nextState == 16 || nextState == 17 || nextState == 34)) {
            counters[1] = 0;
        }
        if (subState == 1) {
            if (exitRequested2) {
                return;
            }
            int input = idleAction();
            switch (getSubScreen()) {
                case 0:
                    loadOptions(5, pauseMenuItems, 4);
                    if (aiTurn) {
                        removeOption(86, true);
                    }
                    if (!hasUpdateUrl) {
                        removeOption(305, true);
                    }
                    setSoftKeys(-1, -1);
                    changeScreen(1);
                    cursor = -1;
                    break;
                case 1:
                    int input2 = input | hasPendingKeyB();
                    moveSelection();
                    // Keys 18, 5 and 11 all act as select in this menu.
                    if (input2 == 18 || input2 == 5 || input2 == 11) {
                        playSound(0, 4, false);
                        counters[5] = cursor;
                        if ((levelData2[cursor] & 268435455) == 305) {
                            if (hasUpdateUrl) {
                                UrlLauncher.open(GloftUNO3.instance, updateUrlProperty);
                                new Thread(new UrlLauncher()).start();
                            }
                        } else if ((levelData2[cursor] & 268435455) == 85) {
                            if (focusedCardIndex != -1) {
                                changeState(focusedCardIndex);
                            } else {
                                changeState(15);
                            }
                            // The pending level is read and cleared before selectLevel, so it is
                            // applied only once per resume.
                            if (captionGap != -1) {
                                int level = captionGap;
                                captionGap = -1;
                                selectLevel(level);
                            }
                            Sprite.resetAll();
                            dirty = true;
                            clearPendingInput();
                            // Animations, input and keys are reset so that nothing from the menu
                            // carries over into the resumed screen.
                            Viewport.resetKeys();
                        } else if ((levelData2[cursor] & 268435455) == 86) {
                            showDialog(-1, 354, 2, 7);
                        } else if ((levelData2[cursor] & 268435455) == 87) {
                            showDialog(-1, 206, 2, 8);
                        } else if ((levelData2[cursor] & 268435455) == 88) {
                            changeScreen(4);
                        } else if ((levelData2[cursor] & 268435455) == 40) {
                            // Entries 40 and 39 clear inGameMenu, so the options screen shows the
                            // main list and key 19 there goes to screen 14.
                            changeState(19);
                            inGameMenu = false;
                        } else if ((levelData2[cursor] & 268435455) == 39) {
                            changeState(11);
                            inGameMenu = false;
                            counters[1] = 0;
                        } else if ((levelData2[cursor] & 268435455) == 51) {
                            showDialog(-1, 30, 2, 6);
                        }
                    }
                    updateFade(true);
                    clearPendingInput();
                    break;
                case 2:
                    setSoftKeys(15, -1);
                    changeScreen(3);
                    break;
                case 3:
                    // Step 3 waits only for key 19, which returns to step 0 and reloads the menu
                    // options.
                    int input3 = input | hasPendingMenuEvent();
                    clearPendingInput();
                    if (input3 == 19) {
                        changeScreen(0);
                    }
                    clearPendingInput();
                    break;
                default:
                    break;
            }
        }
        if (subState == 2) {
            if (exitRequested2) {
                return;
            }
            if (canDraw()) {
                drawMenu(Viewport.graphics, HudLayout.hudGap + (HudLayout.hudTopOffset >> 2), -1);
            }
            needsBackgroundRedraw = false;
        }
    }

    /**
     * Paged text screen: formats text 91 with the MIDlet-Version property, wraps it with line
     * spacing 2 and shows ten lines per page. bossPhase decides the soft keys and where the exit
     * keys lead.
     */
    private void runAboutScreen(int subState) throws Exception {
        if (subState == 0) {
            animName = getText(91);
            String version = Viewport.midlet.getAppProperty("MIDlet-Version");
            if (version == null) {
                // A missing version property is replaced by a fixed string so formatText always
                // receives a value.
                version = "1.0.0";
            }
            savedFontHeight = sprites[2].lineSpacing;
            sprites[2].lineSpacing = 2;
            animName = Viewport.formatText(animName, version);
            String splashText = animName;
            levelData = sprites[2].wrapLines(splashText, MenuLayout.textWidth, MenuLayout.textHeight);
            sprites[2].setText(animName);
            // Ten lines are shown per page
            lastPage = (levelData[0] - 1) / 10;
            if (bossPhase) {
                setSoftKeys(-1, 13);
            } else {
                setSoftKeys(15, -1);
            }
            currentPage = 0;
            changeScreen(0);
        }
        if (subState == 3) {
            sprites[2].lineSpacing = savedFontHeight;
        }
        if (subState == 1) {
            // Text, soft-key and page input are combined with OR and cleared at once, so each key
            // is handled on only one tick.
            int input = idleAction();
            int input2 = input | hasPendingMenuEvent();
            int input3 = input2 | handleToggleButtons();
            clearPendingInput();
            switch (spawnCount) {
                case 0:
                    if (!isAudioReady()) {
                        playSound(0, 0, false);
                    }
                    if (input3 == 19) {
                        // Key 19 returns to screen 11 normally; in bossPhase it goes to screen 6
                        // and clears bossPhase.
                        if (!bossPhase) {
                            changeState(11);
                        } else {
                            changeState(6);
                            bossPhase = false;
                        }
                    } else if (input3 == 18 || input3 == 5) {
                        // The credits' OK also clears bossPhase, so About later returns to 11.
                        if (bossPhase) {
                            changeState(6);
                            bossPhase = false;
                        }
                        Viewport.resetKeys();
                    } else if (input3 == 3 || input3 == 10) {
                        // Paging is kept between 0 and lastPage; setActiveItem runs only when the
                        // page actually changes.
                        if (currentPage > 0) {
                            currentPage--;
                            setRedraw(true);
                        }
                    } else if ((input3 == 4 || input3 == 12) && currentPage < lastPage) {
                        currentPage++;
                        setRedraw(true);
                    }
                    break;
                default:
                    break;
            }
        }
        // The result screen paints only while dirty is set.
        if (subState == 2 && dirty) {
            sprites[2].setPalette(0);
            switch (spawnCount) {
                case 0:
                    drawBackground(5);
                    sprites[2].setPalette(0);
                    // Draws at most 10 lines starting at line currentPage * 10, centred 30 pixels
                    // above the middle of the screen.
                    sprites[2].drawWrapped(Viewport.graphics, animName, levelData, halfWidth, halfHeight - 30, currentPage * 10, 10, 3);
                    sprites[2].setPalette(4);
                    sprites[2].drawString(Viewport.graphics, (currentPage + 1) + "/" + (lastPage + 1), screenWidth >> 1, screenHeight - 29, 3);
                    if (currentPage > 0) {
                        // Arrow frames 48 and 49 replace 15 and 16 when hasMove or canAdvance is
                        // set; an arrow is drawn only when a page exists in that direction.
                        if (hasMove) {
                            sprites[11].drawFrame(Viewport.graphics, 48, (screenWidth >> 1) - 68, screenHeight - 29, 0);
                        } else {
                            sprites[11].drawFrame(Viewport.graphics, 15, (screenWidth >> 1) - 68, screenHeight - 29, 0);
                        }
                    }
                    if (currentPage < lastPage) {
                        if (canAdvance) {
                            sprites[11].drawFrame(Viewport.graphics, 49, (screenWidth >> 1) + 68, screenHeight - 29, 0);
                            break;
                        } else {
                            sprites[11].drawFrame(Viewport.graphics, 16, (screenWidth >> 1) + 68, screenHeight - 29, 0);
                            break;
                        }
                    }
                    break;
                case 1:
                    drawBackground(5);
                    sprites[2].setPalette(0);
                    sprites[2].setPalette(4);
                    // Step 1 wraps text 412 again on every paint and draws it centred on the
                    // screen.
                    levelData = sprites[2].wrapLines(getText(412), screenWidth - 10, 0);
                    sprites[2].drawWrapped(Viewport.graphics, getText(412), levelData, halfWidth, halfHeight, 0, 999, 3);
                    break;
                default:
                    break;
            }
        }
    }

    // Phase 0 enters the help screen, 1 handles input, 2 draws, 3 leaves.
    private void updateHelpScreen(int phase) throws Exception {
        // Entering saves the current frame of sprites[2] in savedFrame, so that phase 3 can put it
        // back after the help screen has forced frame 2.
        if (phase == 0) {
            loadOptions(16, optionsMenuItems, 4);
            if (!inGameMenu) {
                removeOption(41, true);
            }
            setSoftKeys(15, -1);
            needsRedraw = true;
            viewingHelpPage = false;
            helpSelection = -1;
            // The arrow sprites are built once and kept across visits to the help screen; only the
            // null check creates them.
            if (leftArrowSprite == null) {
                leftArrowSprite = new Sprite();
                leftArrowSprite.setSheet(sprites[11]);
                leftArrowSprite.setAnimation(4, -1);
            }
            if (rightArrowSprite == null) {
                rightArrowSprite = new Sprite();
                rightArrowSprite.setSheet(sprites[11]);
                rightArrowSprite.setAnimation(5, -1);
            }
            // Before any topic is chosen the page count is 21, which drawHelpPage uses for its dot
            // row.
            bonusCount = 21;
            helpPageIndex = 0;
            savedFrame = sprites[2].lineSpacing;
            sprites[2].lineSpacing = 2;
        }
        if (phase == 3) {
            sprites[2].lineSpacing = savedFrame;
        }
        if (phase == 1) {
            // The key sources are ORed into one value, so each comparison below only matches when
            // a single code is present.
            int keys = hasPendingMenuEvent() | handleLeftRightButtons() | idleInput();
            // Menu keys are only polled while the topic list is shown, so they cannot interfere
            // with paging.
            if (!viewingHelpPage) {
                keys |= hasPendingKeyB();
            }
            if (!viewingHelpPage) {
                moveSelection();
                // Codes 5 and 11 open the item under the cursor; code 19 clears the keys and
                // switches to screen 11.
                if (keys != 5 && keys != 11) {
                    if (keys == 19) {
                        clearPendingInput();
                        changeState(11);
                    }
                } else {
                    playSound(0, 4, false);
                    viewingHelpPage = true;
                    // Item 41 leaves the help screen: it clears three game flags and resets the
                    // cursor, and sets helpSelection to 41 so phase 2 stops drawing this screen.
                    if ((levelData2[cursor] & 0xfffffff) == 41) {
                        helpSelection = 41;
                        viewingHelpPage = false;
                        cursor = 0;
                        gameFlags[5] = 0;
                        gameFlags[0] = 0;
                        gameFlags[1] = 0;
                        startTutorial();
                    } else if ((levelData2[cursor] & 0xfffffff) == 42) {
                        // Each remaining item keeps only the pages whose title id matches; for
                        // example item 42 keeps the rows whose first entry is 149.
                        selectHelpPages(new int[]{149});
                    } else if ((levelData2[cursor] & 0xfffffff) == 43) {
                        selectHelpPages(new int[]{165});
                    } else if ((levelData2[cursor] & 0xfffffff) == 44) {
                        selectHelpPages(new int[]{141});
                    } else if ((levelData2[cursor] & 0xfffffff) == 45) {
                        selectHelpPages(new int[]{145});
                    } else if ((levelData2[cursor] & 0xfffffff) == 61) {
                        selectHelpPages(new int[]{61});
                    } else if ((levelData2[cursor] & 0xfffffff) == 2) {
                        selectHelpPages(new int[]{2});
                    }
                }
                // The menu branch always requests a repaint of this screen (needsRedraw, which
                // phase 2 reads), even when no key was pressed, because updateMenuCursor may have
                // moved the cursor or a topic's first page may have been opened.
                needsRedraw = true;
            } else {
                // In page view, codes 3 and 10 step back and codes 4 and 12 step forward, clamped
                // to 0..bonusCount-1. With bonusCount 3, the index stops at 2 however often
                // forward is pressed.
                if (keys != 3 && keys != 10) {
                    if ((keys == 4 || keys == 12) && helpPageIndex < bonusCount - 1) {
                        helpPageIndex++;
                        needsRedraw = true;
                    }
                } else if (helpPageIndex > 0) {
                    helpPageIndex--;
                    needsRedraw = true;
                }
                // Code 19 returns to the topic list, resets the page index and forces a full
                // redraw.
                if (keys == 19) {
                    needsRedraw = true;
                    viewingHelpPage = false;
                    helpSelection = -1;
                    helpPageIndex = 0;
                    fullRedraw = true;
                }
                // Keys are cleared after every page-view tick; the menu branch clears them only
                // when leaving the screen.
                clearPendingInput();
            }
        }
        if (phase == 2) {
            // After the back item is chosen, nothing more is drawn here.
            if (helpSelection == 41) {
                return;
            }
            // Drawing happens only when a redraw was requested, and the flag is cleared first.
            if (needsRedraw) {
                needsRedraw = false;
                if (!viewingHelpPage) {
                    // The menu starts a quarter of hudTopOffset below hudGap; with a
                    // hudTopOffset of 260 and a hudGap of 60 that is y = 125.
                    drawMenu(Viewport.graphics, HudLayout.hudGap + (HudLayout.hudTopOffset >> 2), 4);
                } else {
                    drawHelpPage();
                }
                fullRedraw = false;
            }
        }
    }

    /**
     * Paints the background, using sprites[7] or a plain filled rectangle when it is absent. It
     * then draws the frame sprite, the current page's title and body text, one dot per visible
     * page, and arrows for the directions in which paging is still possible.
     */
    private static void drawHelpPage() {
        if (sprites[7] != null) {
            sprites[7].drawFrame(Viewport.graphics, 0, 0, 0, 0);
        } else {
            Viewport.setColor(16711680);
            Viewport.fillRect(Viewport.graphics, 0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
        }
        sprites[12].drawFrame(Viewport.graphics, 0, 0, 0, 0);
        sprites[12].frameWidth(0);
        int anchorScale = sprites[12].frameHeight(0);
        // The title text id is the first entry of the current visible page row.
        int titleId = visibleHelpPages[helpPageIndex][0];
        sprites[2].setPalette(2);
        sprites[2].drawString(Viewport.graphics, getText(titleId), ScreenLayout.halfWidth, (titleBarHeight >> 1) + 3, 3);
        sprites[2].setPalette(0);
        drawCallBox(helpPageIndex, 5, 5, ScreenLayout.screenWidth - 20, anchorScale);
        int dotWidth;
        // Each dot takes its cell width plus a 2-pixel gap, minus the trailing gap. With 6-pixel
        // dots and 4 pages the row is 8*4-2 = 30 pixels wide and starts 15 pixels left of centre.
        int dotsWidth = ((dotWidth = sprites[12].frameWidth(3)) + 2) * bonusCount - 2;
        int dotsLeft = ScreenLayout.halfWidth - (dotsWidth >> 1);
        // One dot per page, the current page highlighted.
        for (int page = 0; page < bonusCount; page++) {
            // The dots sit 9 pixels above the bottom of the frame cell's height.
            sprites[12].drawFrame(Viewport.graphics, 3, dotsLeft + page * (dotWidth + 2), anchorScale - 9, 0);
        }
        // Frame 2 is drawn over the current page's dot to mark it.
        sprites[12].drawFrame(Viewport.graphics, 2, dotsLeft + helpPageIndex * (dotWidth + 2), anchorScale - 9, 0);
        // The left arrow is hidden on the first page; isHighlighted picks the pressed frame
        // over the normal one.
        if (helpPageIndex != 0) {
            if (isHighlighted) {
                sprites[11].drawFrame(Viewport.graphics, 48, 15, ScreenLayout.halfHeight, 0);
            } else {
                sprites[11].drawFrame(Viewport.graphics, 15, 15, ScreenLayout.halfHeight, 0);
            }
        }
        // The right arrow is hidden on the last page; the early return only skips drawing the
        // unpressed frame after the pressed one has been drawn.
        if (helpPageIndex != bonusCount - 1) {
            if (isFocused) {
                sprites[11].drawFrame(Viewport.graphics, 49, ScreenLayout.screenWidth - 15, ScreenLayout.halfHeight, 0);
                return;
            }
            sprites[11].drawFrame(Viewport.graphics, 16, ScreenLayout.screenWidth - 15, ScreenLayout.halfHeight, 0);
        }
    }

    // Keeps the help pages whose first entry is one of the given ids.
    private static void selectHelpPages(int[] ids) {
        // The first pass counts the matches so that the array can be sized exactly; the second
        // pass fills it in the same order.
        int count = 0;
        for (int page = 0; page < cardLayoutTable.length; page++) {
            for (int id = 0; id < ids.length; id++) {
                // Pages keep their order in cardLayoutTable, not the order of ids. An id listed twice
                // would add the same page twice.
                if (ids[id] == cardLayoutTable[page][0]) {
                    count++;
                }
            }
        }
        bonusCount = count;
        visibleHelpPages = new int[count][];
        int next = 0;
        for (int page = 0; page < cardLayoutTable.length; page++) {
            for (int id = 0; id < ids.length; id++) {
                if (ids[id] == cardLayoutTable[page][0]) {
                    visibleHelpPages[next] = cardLayoutTable[page];
                    next++;
                }
            }
        }
    }

    /**
     * Runs the card table screen through the same phase scheme as the help screen.
     */
    private static void updateGameScreen(int phase) throws Exception {
        if (phase == 0) {
            setSoftKeys(-1, -2);
            // Entering sets screenMode 8 and prepares the table before the first input tick.
            screenMode = 8;
            clearQueuedSound();
        }
        if (phase == 1) {
            // As on the bonus boards, the table stands still while a dialog is open, so that a
            // tap reaches the dialog and not the hand.
            if (exitRequested2) {
                return;
            }
            int softKeys = hasPendingMenuEvent();
            // In demo mode the game logic is not stepped here; only code 18 (soft plus fire keys)
            // is watched, to leave for screen 14.
            if (demoMode) {
                if ((softKeys | idleInput()) == 18) {
                    transitionDelay = 15;
                    changeState(14);
                    playSound(0, 4, false);
                }
            } else if (!gameSuspended) {
                int keys = softKeys | idleAction() | idleInput();
                // The game advances one tick before the quit key is checked, so the tick in which
                // quit is pressed still runs.
                updateState();
                // Quitting is refused while the results are shown (state 2); otherwise it sets
                // flag 5 and leaves for screen 14 after a delay of 15.
                if (keys == 18 && state != 2) {
                    gameFlags[5] = 1;
                    transitionDelay = 15;
                    changeState(14);
                    playSound(0, 4, false);
                }
            }
        }
        if (phase == 2) {
            if (gameSuspended) {
                return;
            }
            // The listed play states draw the table and hands, and then show any queued non-empty
            // message on top. State 2 draws only the results, state 8 draws the scores, and every
            // other state draws nothing.
            switch (state) {
                case 0:
                case 1:
                case 4:
                case 5:
                case 6:
                case 15:
                case 17:
                case 19:
                case 20:
                case 21:
                    drawBoard();
                    updateScreen();
                    if (messagePending && messageText.compareTo("") != 0) {
                        showMenuText(-1, messageText, messageType, messageNextState);
                        return;
                    }
                    break;
                case 2:
                    drawResults();
                    return;
                case 8:
                    renderTable();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * clearRound nulls the piles before this runs in startRound, so the null checks create fresh
     * objects there. The seat hands are always replaced.
     */
    private static void setupPiles() {
        if (activeItem == null) {
            activeItem = new Placement();
        }
        if (currentTrack == null) {
            currentTrack = new Placement();
        }
        for (int seat = 0; seat < 4; seat++) {
            boards[seat] = new Placement();
        }
        // Ids 4 and 5 keep these two piles apart from the seat hands, whose ids are 0..3.
        activeItem.layoutMode = 4;
        currentTrack.layoutMode = 5;
        // The pile is filled at random positions and then shuffled again.
        fillDeck();
        activeItem.shuffle();
    }

    private static void fillDeck() {
        // The seed comes from the clock, so each round deals differently.
        random.setSeed(System.currentTimeMillis());
        int layout = 0;
        // The layout comes from the level data only in game mode 1 outside the tutorial; every
        // other case uses layout 0.
        if (currentPhase() == 1 && !aiTurn) {
            layout = colorTable[capPhase][bonusLevel][10];
        }
        switch (layout) {
            case 0:
                // Per colour one 0 and two of each value 1..12, plus four each of 13 and 14.
                for (int color = 1; color < 5; color++) {
                    insertCard(activeItem, 0, color);
                    for (int value = 1; value <= 12; value++) {
                        insertCard(activeItem, value, color);
                        insertCard(activeItem, value, color);
                    }
                }
                for (int n = 0; n < 4; n++) {
                    insertCard(activeItem, 13, 0);
                    insertCard(activeItem, 14, 0);
                }
                return;
            case 1:
                // Four 13s, and per colour one 0 and two of each value 1..5 and 10..12.
                for (int n = 0; n < 4; n++) {
                    insertCard(activeItem, 13, 0);
                }
                for (int color = 1; color < 5; color++) {
                    insertCard(activeItem, 0, color);
                    for (int value = 1; value <= 5; value++) {
                        insertCard(activeItem, value, color);
                        insertCard(activeItem, value, color);
                    }
                    for (int value = 10; value <= 12; value++) {
                        insertCard(activeItem, value, color);
                        insertCard(activeItem, value, color);
                    }
                }
                break;
            default:
                break;
        }
    }

    // Inserts the card at a random position of the pile.
    private static void insertCard(Placement pile, int value, int color) {
        // An empty pile always takes position 0, which also avoids a remainder by zero.
        int position;
        if (pile.size == 0) {
            position = 0;
        } else {
            // The remainder lies strictly between -size and size, so Math.abs cannot overflow and
            // the result is in 0..size-1. For example size 5 and nextInt -7 give -2, so the card
            // goes to position 2.
            position = Math.abs(random.nextInt() % pile.size);
        }
        pile.addItem(value, color, position);
    }

    /**
     * Builds a Player for each seat and binds it to the seat's hand from setupPiles, so it must
     * run after setupPiles. The seat number becomes the hand's layoutMode.
     */
    private static void setupPlayers() {
        for (int seat = 0; seat < 4; seat++) {
            players[seat] = new Player();
            players[seat].hand = boards[seat];
            boards[seat].player = players[seat];
            players[seat].seat = seat;
            players[seat].hand.layoutMode = players[seat].seat;
            players[seat].skill = startingScore;
            players[seat].playIndex = -1;
            players[seat].turnCount = 0;
            players[seat].drawnCount = 0;
            setSlotOccupied(seat, true);
            // Player types: 0 human, 1 computer, 2 empty seat.
            if (showAllSlots) {
                players[seat].type = indexList[seat];
            } else if (checkFlag64()) {
                if (seat == 0) {
                    players[seat].type = 0;
                } else if (playerRatings[seat] > ratingThreshold) {
                    players[seat].type = 2;
                } else {
                    players[seat].type = 1;
                }
            } else if (checkFlag8()) {
                if (seat == 0) {
                    players[seat].type = 0;
                } else if (seat != 2) {
                    players[seat].type = 2;
                } else {
                    players[seat].type = 1;
                }
            } else if (checkFlag16()) {
                if (seat == 0) {
                    players[seat].type = 0;
                } else if (seat == 1) {
                    players[seat].type = 2;
                } else {
                    players[seat].type = 1;
                }
            } else if (seat == 0) {
                players[seat].type = 0;
            } else {
                players[seat].type = 1;
            }
            players[seat].name = playerNames[seat];
            // AI state is set up for every occupied seat, including the human one.
            if (players[seat].type != 2) {
                players[seat].initAi();
            }
        }
    }

    private static void setStartingScore(int score) {
        startingScore = score;
    }

    /**
     * Starts a round from scratch. The order matters: clearRound drops the old objects, setupPiles
     * must create the hands before setupPlayers links them, and hand sizes depend on the player
     * types just chosen.
     */
    private static void startRound() {
        currentPlayer = 0;
        selectedCard = -1;
        clearRound();
        // The music switches to track 3 only at the very first round of the first match in mode 1,
        // and only if it is not already playing.
        if (currentPhase() == 1 && matchIndex == 0 && roundIndex == 0 && bufferOffset != 3) {
            setBufferOffset(3);
            handleMenuAction(0, soundLevel, true);
        }
        roundStarted = true;
        setupPiles();
        setupPlayers();
        turnStartPlayer = 0;
        clearMove();
        resetOffset();
        int activeCount = 0;
        for (int seat = 0; seat < 4; seat++) {
            if (players[seat].type == 2) {
                bufferArray[seat] = 0;
            } else {
                // Classic rules or game mode 3 deal 7 cards; otherwise the tutorial deals 4 and
                // normal play deals 5.
                if (!paused && currentPhase() != 3) {
                    if (aiTurn) {
                        bufferArray[seat] = 4;
                    } else {
                        bufferArray[seat] = 5;
                    }
                } else {
                    bufferArray[seat] = 7;
                }
                activeCount++;
            }
        }
        // With exactly two occupied seats, option 8 is turned off.
        if (activeCount == 2) {
            addFlags(8, false);
        }
        cardIndexInHand = 0;
        animFrame = 0;
        // clearRound has just nulled every sprite, so each one is created anew here. The direction
        // sprite gets its sheet only inside its creation branch, which always runs in this path.
        if (dealSprite == null) {
            dealSprite = new Sprite();
        }
        dealSprite.setSheet(sprites[18]);
        if (drawPileSprite == null) {
            drawPileSprite = new Sprite();
        }
        drawPileSprite.setSheet(sprites[15]);
        drawPileSprite.setPosition(ScreenLayout.halfWidth, ScreenLayout.halfHeight);
        if (discardPileSprite == null) {
            discardPileSprite = new Sprite();
        }
        discardPileSprite.setSheet(sprites[15]);
        discardPileSprite.setPosition(ScreenLayout.halfWidth, ScreenLayout.halfHeight);
        if (directionSprite == null) {
            directionSprite = new Sprite();
            directionSprite.setSheet(sprites[27]);
        }
        directionSprite.setPosition(ScreenLayout.halfWidth, ScreenLayout.halfHeight);
        if (effectSprite == null) {
            effectSprite = new Sprite();
        }
        effectSprite.setSheet(sprites[28]);
        effectSprite.setPosition(ScreenLayout.halfWidth, ScreenLayout.halfHeight);
        if (panelSprite == null) {
            panelSprite = new Sprite();
        }
        panelSprite.setSheet(sprites[20]);
        panelSprite.setPosition(85, 115);
        if (cornerSprite == null) {
            cornerSprite = new Sprite();
        }
        cornerSprite.setSheet(sprites[32]);
        cornerSprite.setPosition(282, 276);
        if (overlaySprite == null) {
            overlaySprite = new Sprite();
        }
        overlaySprite.setSheet(sprites[33]);
        overlaySprite.setPosition(ScreenLayout.halfWidth, ScreenLayout.halfHeight);
        getText(233);
        if (highlightSprite == null) {
            highlightSprite = new Sprite();
        }
        highlightSprite.setSheet(sprites[19]);
        highlightSprite.setPosition(ScreenLayout.halfWidth, ScreenLayout.halfHeight);
        highlightSprite.setAnimation(-1, -1);
        // Dealing state 0 is only queued here; it takes effect on the next updateState tick.
        setPendingState(0);
        dealing = true;
        // If seat 0 is empty there is no human at the table, so spectating starts.
        if (players[0].type == 2) {
            advanceTurn();
        }
        hardMode = false;
        drawPending = false;
        choosingCard = false;
        activePlayerIndex = 0;
        lastCardLocked = false;
    }

    /**
     * Drops every per-round object and clears Unit.slots. The four message slots are reset to
     * empty strings with zero timers, and the round winner is cleared.
     */
    private static void clearRound() {
        activeItem = null;
        currentTrack = null;
        for (int seat = 0; seat < 4; seat++) {
            boards[seat] = null;
            players[seat] = null;
        }
        for (int n = 0; n < Unit.slots.length; n++) {
            Unit.slots[n] = null;
        }
        activeTrick = null;
        drawPileSprite = null;
        discardPileSprite = null;
        dealSprite = null;
        highlightSprite = null;
        directionSprite = null;
        effectSprite = null;
        cornerSprite = null;
        panelSprite = null;
        overlaySprite = null;
        firstMessage = "";
        firstMessageTimer = 0;
        secondMessage = "";
        secondMessageTimer = 0;
        fourthMessage = "";
        fourthMessageTimer = 0;
        thirdMessage = "";
        thirdMessageTimer = 0;
        pendingPlayer = null;
    }

    private static void updateState() {
        // A state queued in the previous tick is applied first, so the switch below always sees
        // the current state.
        applyPendingState();
        switch (state) {
            case 0:
                pollAiPlays();
                // Keys are cleared while dealing, so input given during the deal is discarded.
                clearPendingInput();
                return;
            case 1:
                // The last-card key is read only when a human player has the turn. In the tutorial
                // it is read only when no draws are pending, and with 20 or more cards it is read
                // only when no draws are pending. In every other case, including when
                // lastCardLocked is set, a pressed key is consumed and ignored.
                if (!aiTurn && players[currentPlayer].type == 0 || players[currentPlayer].type == 0 && players[currentPlayer].pickupCount <= 0) {
                    if (!lastCardLocked) {
                        if ((players[currentPlayer].hand.size < 20 || players[currentPlayer].pickupCount <= 0) && players[currentPlayer].type == 0) {
                            lastCardPressed = handleSpecialButton();
                        }
                    } else {
                        lastCardPressed = false;
                        if (handleSpecialButton()) {
                            clearPendingInput();
                        }
                    }
                } else {
                    lastCardPressed = false;
                    if (handleSpecialButton()) {
                        clearPendingInput();
                    }
                }
                if (lastCardPressed) {
                    // lastCardKeyUsed records that the key was ever pressed, even outside the
                    // window.
                    lastCardKeyUsed = true;
                }
                // A call made while the window is open is handled at once and ends the tick.
                if (hardMode && lastCardPressed) {
                    lastCardPressed = false;
                    lastCardCalled = true;
                    checkPlayTimeout();
                    return;
                }
                // The draw, pause and turn handlers run in this order, and each one returns true
                // when it has used the tick.
                if (isTurnFinished()) {
                    return;
                }
                if (isPausedFlag()) {
                    return;
                }
                if (consumeMoveTimer()) {
                    return;
                }
                if (pendingPlayer != null) {
                    // A tutorial round ends with hint 6 and then leaves tutorial mode, so the next
                    // round ends normally.
                    if (aiTurn) {
                        loadState(6, 2);
                        aiTurn = false;
                        return;
                    }
                    // In a game with the seats chosen in state 40, the seat ranked 0 is named in
                    // text 418, and the message then leads to dialog action 19. This runs again on
                    // every frame while the message is open, so the tap is left for the message.
                    if (showAllSlots) {
                        rankPlayers();
                        for (int seat = 0; seat < 4; seat++) {
                            if (cardDrawOrder[seat] == 0) {
                                String[] args = {playerNames[seat]};
                                String text = Viewport.formatText(getText(418), args);
                                showMenuText(-1, text, 1, 19);
                                return;
                            }
                        }
                        return;
                    }
                    if (paused) {
                        changeState(31);
                        return;
                    }
                    // Elimination challenge: the number of empty seats tells which round of
                    // eliminations has been reached.
                    if (bonusTime == 3) {
                        int emptySeats;
                        if ((emptySeats = countEmptySeats()) == 0) {
                            computeTotals();
                            // With all four seats playing, if seat 0 ranks in the top three, the
                            // seat ranked 3 is eliminated. For ranks [1,0,3,2] that is seat 2.
                            if (cardDrawOrder[0] <= 2) {
                                for (int seat = 0; seat < 4; seat++) {
                                    if (cardDrawOrder[seat] == 3) {
                                        eliminatedPlayer = seat;
                                        break;
                                    }
                                }
                                String[] args = {playerNames[eliminatedPlayer]};
                                showMenuText(-1, Viewport.formatText(getText(315), args), 1, 20);
                                clearScoreTables();
                                // The seat is emptied only after startRound, because setupPlayers
                                // assigns every seat's type again.
                                startRound();
                                players[eliminatedPlayer].type = 2;
                                highScore = baseScore;
                                return;
                            }
                        } else if (emptySeats == 1) {
                            computeTotals();
                            // highScore keeps the larger of the two scores and baseScore is
                            // raised to match it, so baseScore never drops below earlier rounds.
                            if (highScore < baseScore) {
                                highScore = baseScore;
                            } else {
                                baseScore = highScore;
                            }
                            // With one seat empty, if seat 0 ranks 0 or 1, the seat ranked 2 is
                            // eliminated as well and both seats are emptied for the new round.
                            if (cardDrawOrder[0] <= 1) {
                                int eliminated = 0;
                                for (int seat = 0; seat < 4; seat++) {
                                    if (cardDrawOrder[seat] == 2) {
                                        eliminated = seat;
                                        break;
                                    }
                                }
                                String[] args = {playerNames[eliminated]};
                                showMenuText(-1, Viewport.formatText(getText(315), args), 1, 20);
                                clearScoreTables();
                                startRound();
                                players[eliminatedPlayer].type = 2;
                                players[eliminated].type = 2;
                                return;
                            }
                        } else {
                            // With three or four empty seats nothing happens; with two, seat 0
                            // finishing first shows text 348.
                            if (emptySeats != 2) {
                                return;
                            }
                            computeTotals();
                            if (highScore < baseScore) {
                                highScore = baseScore;
                            } else {
                                baseScore = highScore;
                            }
                            if (cardDrawOrder[0] == 0) {
                                showDialog(-1, 348, 1, 19);
                                return;
                            }
                        }
                        // Every case in which seat 0 ranks too low to continue ends here with text
                        // 430.
                        showDialog(-1, 430, 1, 19);
                        return;
                    }
                    // In challenge type 2, the message depends only on whether seat 0 ranked
                    // first.
                    if (bonusTime == 2) {
                        computeTotals();
                        if (cardDrawOrder[0] == 0) {
                            showDialog(-1, 349, 1, 19);
                            return;
                        }
                        showDialog(-1, 350, 1, 19);
                        return;
                    }
                    changeState(30);
                    return;
                }
                // With no winner yet, play continues with the next turn step.
                if (pendingPlayer == null) {
                    updateHumanMove();
                    return;
                }
                break;
            case 2:
                updateSelection();
                return;
            case 3:
                return;
            case 4:
                return;
            case 5:
                checkPlayTimeout();
                return;
            case 6:
                runHumanBidding();
                return;
            case 8:
                runDealStep();
                return;
            case 15:
                return;
            case 18:
                return;
            case 19:
                // Unlike the other cases, card selection breaks out of the switch instead of
                // returning; nothing follows the switch, so the effect is the same.
                updateTurnSelection();
                break;
            default:
                break;
        }
    }

    private static int countEmptySeats() {
        int count = 0;
        for (int seat = 0; seat < 4; seat++) {
            if (players[seat].type == 2) {
                count++;
            }
        }
        return count;
    }

    /**
     * Runs while the current player picks a card. A chosen card is played when play is confirmed
     * and it has a mode above 0; an unconfirmed choice just ends the turn.
     */
    private static void updateTurnSelection() {
        choosingCard = true;
        handleSlideTouch();
        // The tutorial always counts as confirmed, both before and after a card is chosen.
        if (aiTurn) {
            playConfirmed = true;
        }
        Player player = players[currentPlayer];
        if (isSlideTapped()) {
            // A tap on the left half (backPressed, under text 209) keeps the card.
            playConfirmed = !backPressed;
            if (aiTurn) {
                playConfirmed = true;
            }
            Unit card;
            // A card still moving is ignored and selection stays open.
            if ((card = player.hand.getNode(player.playIndex)).moving) {
                return;
            }
            choosingCard = false;
            if (playConfirmed) {
                // A card with a mode of 0 is not played; the keys are cleared and the state does
                // not change.
                if (card.mode > 0) {
                    if (isMoveActive()) {
                        setSelected(0);
                    }
                    endMove(player);
                    player.highlighted = false;
                    clearMove();
                    applyMove(player, card);
                    player.playIndex = -1;
                    setRedraw(true);
                    player.turnDone = true;
                    player.inputLocked = false;
                    // The last-card window opens when one card remains and it has not already been
                    // called.
                    if (player.hand.size == 1 && !player.lowHand) {
                        hardMode = true;
                    }
                    // A queued state 4 takes priority over the last-card state. Otherwise an open
                    // window sets skipCounter to -1 and queues state 5.
                    if (hardMode && pendingState != 4) {
                        player.skipCounter = -1;
                        setPendingState(5);
                        return;
                    }
                    if (player.skipCounter > 0) {
                        player.skipCounter--;
                    }
                    // Normal play returns to state 1 unless state 4 is already queued.
                    if (pendingState != 4) {
                        setPendingState(1);
                    }
                }
                clearPendingInput();
                return;
            }
            // Without confirmation the player ends the turn without playing a card.
            player.turnDone = true;
            player.inputLocked = false;
            player.endTurn();
            setPendingState(1);
            clearPendingInput();
        }
    }

    private static void setPendingState(int newState) {
        pendingState = newState;
    }

    // Switches to the pending state and resets that state's counters.
    private static void applyPendingState() {
        // A value of -1 means nothing is queued.
        if (pendingState == -1) {
            return;
        }
        // The table is invalidated only on a real change; re-queuing the current state still
        // resets its counters and stateTimer.
        if (state != pendingState) {
            setRedraw(true);
        }
        switch (pendingState) {
            case 0:
                turnStartPlayer = currentPlayer;
                break;
            case 2:
                syncScores();
                handleMenuAction(0, soundLevel, true);
                resultTimer = 0;
                break;
            case 4:
                setupStep = 0;
                // A human draws with source 0 and any other player with source 1; setupStep and the
                // player's progress restart at 0.
                if (players[currentPlayer].type == 0) {
                    drawSource = 0;
                } else {
                    drawSource = 1;
                }
                players[currentPlayer].drawProgress = 0;
                break;
            case 5:
                // The last-card window starts its timer at 50.
                autoPlayTimer = 50;
                break;
            case 6:
                clickCount = 0;
                break;
            case 8:
                aiStep = 0;
                differenceValue = 0;
                break;
            case 19:
                playConfirmed = true;
                break;
            default:
                break;
        }
        // The queued state becomes current and the queue is emptied, so the same state is not
        // applied twice.
        state = pendingState;
        pendingState = -1;
        stateTimer = 0;
    }

	/**
	 * aiStep selects the stage and differenceValue counts ticks; the counter is incremented at the
	 * end of every call, in every stage.
	 */
	private static void runDealStep() {
		switch (aiStep) {
		case 0:
			// On the first tick each seat's per-tick step is (target - current) / 20, so 20 steps
			// cover the gap; for example a target of 200 from 100 gives 5 per tick. Seats are
			// rotated from nextPlayerIndex(), so that seat gets layout position 0.
			if (differenceValue == 0) {
				drawHudBase(true, false);
				for (int i = 0; i < 4; ++i) {
					players[(nextPlayerIndex() + i) % 4].targetX =
							ScreenLayout.cardSlotPositions[0 + i][0];
					players[(nextPlayerIndex() + i) % 4].targetY =
							ScreenLayout.cardSlotPositions[0 + i][1];
					players[(nextPlayerIndex() + i) % 4].stepX =
							(players[(nextPlayerIndex() + i) % 4].targetX
									- players[(nextPlayerIndex() + i)
											% 4].posX)
									/ 20;
					players[(nextPlayerIndex() + i) % 4].stepY =
							(players[(nextPlayerIndex() + i) % 4].targetY
									- players[(nextPlayerIndex() + i)
											% 4].posY)
									/ 20;
				}
			} else if (differenceValue < 20) {
				// Ticks 1 to 19 add the precomputed steps to the live coordinates.
				for (int i = 0; i < 4; ++i) {
					players[i].posX += players[i].stepX;
					players[i].posY += players[i].stepY;
				}
				dirty = true;
			} else if (differenceValue >= 20) {
				// Integer division can leave the step short of the target, so from tick 20 the
				// coordinates are snapped to the targets before moving to the next stage.
				for (int i = 0; i < 4; ++i) {
					players[i].posX = players[i].targetX;
					players[i].posY = players[i].targetY;
				}
				dirty = true;
				++aiStep;
			}
			break;
		case 1:
			advanceTurn();
			++aiStep;
			drawHud(true, true, true);
			dirty = true;
			break;
		case 2:
			// Confirmation needs key 11, key 5 or a confirm key, and is ignored while any cancel
			// or menu key is also pressed.
			if (!isReleaseHit(cancelKeys) && !isReleaseHit(menuKeys)
					&& (Viewport.isKeyDown(11) || Viewport.isKeyDown(5)
							|| isReleaseHit(confirmKeys))) {
				setPendingState(movesLeft);
				dirty = true;
				playSound(0, 4, false);
				isSplashShowing = false;
				clearPendingInput();
			}
			break;
		}
		++differenceValue;
	}

	private static void paintPlayers(Graphics graphics) {
		for (int i = 0; i < 4; ++i) {
			players[i].paint(graphics);
		}
	}

	private static void renderTable() {
		// The full table is repainted only when canDraw() allows it, and dirty is cleared only on
		// that path.
		if (canDraw()) {
			drawFullHud();
			for (int i = 0; i < 4; ++i) {
				players[i].renderHand();
			}
			if (aiStep == 2) {
				// The 60-pixel fill and the 58-pixel fill one pixel lower leave a one-pixel band
				// of the first colour above and below the second.
				Viewport.graphics.setColor(15387952);
				Viewport.fillRect(Viewport.graphics, 0, ScreenLayout.halfHeight,
						ScreenLayout.screenWidth, 60);
				Viewport.graphics.setColor(1623526);
				Viewport.fillRect(Viewport.graphics, 0, ScreenLayout.halfHeight + 1,
						ScreenLayout.screenWidth, 58);
				String text = Viewport.formatText(getText(115),
						players[currentPlayer].name);
				drawText(Viewport.graphics, 2, text, ScreenLayout.screenWidth - 5,
						ScreenLayout.halfWidth, 20 + ScreenLayout.halfHeight, 3);
			}
			dirty = false;
		}
		// In stage 2 every call repaints only a 25-pixel strip starting at y 191 for the blinking
		// text, then restores the full-screen clip so later drawing is not cut off.
		if (aiStep == 2) {
			Viewport.setClip(0, 191, ScreenLayout.screenWidth, 25);
			Viewport.graphics.setColor(1623526);
			Viewport.fillRect(Viewport.graphics, 0, ScreenLayout.halfHeight + 1,
					ScreenLayout.screenWidth, 58);
			drawBlinkingText(0, 45 + ScreenLayout.halfHeight, 3);
			Viewport.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
		}
	}

	// table columns 1..4: sprite sheet, frame, title text id, body text id
	private static void drawCallBox(int index, int baseY, int top, int width, int extra) {
		int lineHeight = 0;
		int spriteIndex;
		// A shown help page reads its row of visibleHelpPages, anything else its row of
		// cardLayoutTable.
		if (viewingHelpPage) {
			spriteIndex = visibleHelpPages[index][1];
		} else {
			spriteIndex = cardLayoutTable[index][1];
		}
		int frame;
		if (viewingHelpPage) {
			frame = visibleHelpPages[index][2];
		} else {
			frame = cardLayoutTable[index][2];
		}
		int titleId;
		if (viewingHelpPage) {
			titleId = visibleHelpPages[index][3];
		} else {
			titleId = cardLayoutTable[index][3];
		}
		int bodyId;
		if (viewingHelpPage) {
			bodyId = visibleHelpPages[index][4];
		} else {
			bodyId = cardLayoutTable[index][4];
		}
		int textTop = top;
		// A negative sprite index means no image; the title then sits 6 pixels below top and uses
		// the same font.
		if (spriteIndex >= 0) {
			lineHeight = sprites[2].lineHeight;
			int frameWidth = sprites[spriteIndex].frameWidth(frame);
			int frameHeight = sprites[spriteIndex].frameHeight(frame);
			int imageTop = top + 6;
			// Text starts 6 pixels under the image; for example top 40 and a 30-pixel frame give
			// imageTop 46 and textTop 82.
			textTop = imageTop + frameHeight + 6;
			sprites[spriteIndex].drawFrame(Viewport.graphics, frame, ScreenLayout.halfWidth - (frameWidth >> 1),
					imageTop + 50, 0);
			sprites[2].setPalette(4);
			if (titleId != -1) {
				drawText(Viewport.graphics, 2, getText(titleId), ScreenLayout.screenWidth
						- 16, ScreenLayout.halfWidth, textTop - 63, 3);
			}
		} else if (titleId >= 0) {
			lineHeight = sprites[2].lineHeight;
			textTop = top + 6;
			sprites[2].setPalette(4);
			sprites[2].drawString(Viewport.graphics, getText(titleId),
					ScreenLayout.halfWidth, textTop, 17);
		}
		// The shift binds looser than the additions, so this is (textTop + baseY + extra +
		// lineHeight) / 2; for example 82 + 200 + 0 + 16 gives 149.
		int centerY = textTop + baseY + extra + lineHeight >> 1;
		sprites[2].setPalette(0);
		if (bestScore == 19) {
			// The wrapped text and its line breaks go into the shared static fields animName and
			// levelData, which every call overwrites.
			animName = sprites[2].wrapText(getText(bodyId), 360);
		} else {
			animName = sprites[2].wrapText(getText(bodyId),
					ScreenLayout.screenWidth - 60);
		}
		if (bestScore == 19) {
			levelData = sprites[2].wrapLines(animName, 360, MenuLayout.lowerY);
		} else {
			levelData = sprites[2].wrapLines(animName, width - 72, MenuLayout.lowerY);
		}
		sprites[2].setText(animName);
		if (bestScore == 19) {
			// A frame of -1 gets a 200-pixel-high text block; any other frame gets 90.
			if (frame == -1) {
				System.out.println("Aaa");
				drawText(animName, ScreenLayout.halfWidth, centerY, 380, 200, 3);
			} else {
				drawText(animName, ScreenLayout.halfWidth, centerY, 380, 90, 3);
			}
		} else {
			sprites[2].drawWrapped(Viewport.graphics, animName, levelData,
					ScreenLayout.halfWidth, centerY, 0, 999, 3);
		}
	}

	/**
	 * clickCount is a three-stage machine: stage 0 decides to accept or decline, stage 1 shows a
	 * status line, stage 2 applies the cards. cursorColumn is reset to 0 at each stage change, and
	 * stages 1 and 2 wait until it is 0 or above 2000.
	 */
	private static void runHumanBidding() {
		switch (clickCount) {
		case 1:
			if (cursorColumn > 2000 || cursorColumn == 0) {
				if (!Player.altRules) {
					bottomText = getText(214);
					cursorColumn = 0;
					++clickCount;
					playSound(0, 7, false);
				} else {
					bottomText = getText(213);
					cursorColumn = 0;
					++clickCount;
					playSound(0, 8, false);
				}
			}
			break;
		case 2:
			if (cursorColumn > 2000 || cursorColumn == 0) {
				cursorColumn = 0;
				bottomText = "";
				advanceTrack(currentTrack, !Player.altRules);
				// The sound depends on animationStep: above 4 plays sound 12, 3 or 4 plays sound
				// 13, 2 or less plays none.
				if (animationStep > 4) {
					queueSound(12, soundVolume);
				} else if (animationStep > 2) {
					queueSound(13, soundVolume);
				}
				// Under altRules the previous seat takes the cards and the current seat is
				// revealed; otherwise the current seat takes them and its turn ends.
				if (Player.altRules) {
					players[previousPlayerIndex()].takeCards(animationStep);
					players[currentPlayer].revealed = true;
					players[currentPlayer].pointAt(cursorX3, cursorY2);
				} else {
					players[currentPlayer].takeCards(animationStep);
					players[currentPlayer].turnDone = true;
					players[currentPlayer].endTurn();
					// This turn ends without processSeatTurn, so the hand of seat 0 coming next is
					// flagged here to be pointed at the pile.
					if (currentPhase() != 3 && nextPlayerIndex() == 0) {
						initialized = true;
					}
				}
				setPlayerFlag(players[currentPlayer], false);
				players[currentPlayer].pendingWild = false;
				resetOffset();
				setPendingState(1);
			}
			break;
		case 0:
			// A seat of type 1 decides at random, accepting when a roll below 100 falls
			// under the odds stored for its skill.
			if (players[currentPlayer].type == 1) {
				boolean accepted = false;
				if (Player.altRules) {
					accepted = Viewport.randomInt(0, 100) < Player.altAcceptOdds[players[currentPlayer].skill];
				} else {
					accepted = Viewport.randomInt(0, 100) < Player.acceptOdds[players[currentPlayer].skill];
				}
				if (accepted) {
					bottomText = getText(211);
					cursorColumn = 0;
					++clickCount;
					playSound(0, 6, false);
				} else {
					players[currentPlayer].endTurn();
					setPendingState(1);
				}
			} else {
				int dragAction;
				// Drag result 4 sets keyPending and result 3 clears it; any other result leaves it
				// unchanged.
				if ((dragAction = nudgeByDrag()) == 4) {
					keyPending = true;
				} else if (dragAction == 3) {
					keyPending = false;
				}
				if (isReleaseHit(acceptKeys)) {
					requestRedraw();
					isLooping = false;
					cursorColumn = 0;
					++clickCount;
					playSound(0, 6, false);
					clearPendingInput();
				} else if (isReleaseHit(declineKeys)) {
					isLooping = false;
					setPendingState(1);
					players[currentPlayer].endTurn();
					clearPendingInput();
				} else {
					// isLooping stays true for as long as neither accept nor decline has been
					// pressed.
					isLooping = true;
				}
			}
		}
	}

	private static void checkPlayTimeout() {
		// For a type-0 seat, a play key or the actionLocked flag abandons the move, resets the
		// cursor and returns to state 1.
		if (players[currentPlayer].type == 0 && (isReleaseHit(playKeys) || actionLocked)) {
			players[currentPlayer].cursorIndex = 0;
			players[currentPlayer].callLastCard();
			hardMode = false;
			actionLocked = false;
			setPendingState(1);
			clearPendingInput();
		}
		if (!aiTurn || players[currentPlayer].type != 0) {
			// The countdown runs except for the player in the tutorial (aiTurn), whose window waits
			// for the call, and fires on the single tick it reaches exactly zero.
			if (--autoPlayTimer == 0) {
				players[currentPlayer].timedOut = true;
				hardMode = false;
				// A type-1 seat whose track top card has value 13 or 14 goes to state 4
				// instead of state 1.
				if (players[currentPlayer].type == 1
						&& (currentTrack.tail.type == 14
								|| currentTrack.tail.type == 13)) {
					setPendingState(4);
				} else {
					setPendingState(1);
				}
				clearPendingInput();
				showBannerForSeat();
			}
		}
	}

	/**
	 * Applies a two-card penalty, then places the announcement by side from the coordinates: side
	 * 0 low centre, 1 left, 2 high centre, 3 right.
	 */
	private static void showBannerForSeat() {
		players[currentPlayer].takeCards(2);
		playSound(0, 7, false);
		announceText = getText(417);
		if (players[currentPlayer].seat == 0) {
			setAnnouncePos(ScreenLayout.halfWidth, ScreenLayout.screenHeight * 3 / 4 - 5);
		} else if (players[currentPlayer].seat == 1) {
			setAnnouncePos(ScreenLayout.screenWidth / 4 + 27, ScreenLayout.halfHeight);
		} else if (players[currentPlayer].seat == 2) {
			setAnnouncePos(ScreenLayout.halfWidth, ScreenLayout.screenHeight / 4 + 5);
		} else if (players[currentPlayer].seat == 3) {
			setAnnouncePos(ScreenLayout.screenWidth * 3 / 4 - 27, ScreenLayout.halfHeight);
		}
	}

	/**
	 * Returns false only when nothing is in progress and the current seat has not finished; a
	 * moving trick or a busy state counts as handled.
	 */
	private static boolean isTurnFinished() {
		if (activeTrick != null && activeTrick.moving) {
			return true;
		} else if (!isIdle()) {
			return true;
		} else if (players[currentPlayer].turnDone) {
			if (currentPhase() == 3) {
				initialized = true;
			}
			players[currentPlayer].turnDone = false;
			// State 8 (the hand-over) is chosen instead of advancing only in a game with the seats
			// chosen in state 40, not replaying, the next seat has type 0 and no pendingPlayer is set.
			if (!replayTurn && showAllSlots
					&& players[nextPlayerIndex()].type == 0
					&& pendingPlayer == null) {
				setPendingState(8);
			} else {
				advanceTurn();
				setPendingState(movesLeft);
			}
			return true;
		} else {
			return false;
		}
	}

	private static void advanceTurn() {
		previousPlayer = currentPlayer;
		// movesLeft starts as spriteStart, and only the replay branch keeps that value; the other
		// branch overwrites it.
		movesLeft = spriteStart;
		frameCounter = 10;
		// The usual 10-tick delay becomes 30 once play has started and the outgoing seat had timed
		// out.
		if (hasPlayed && players[currentPlayer].timedOut) {
			frameCounter = 30;
		}
		if (replayTurn) {
			players[currentPlayer].deactivate();
			players[currentPlayer].beginTurn();
			replayTurn = false;
		} else {
			players[currentPlayer].deactivate();
			if (isMoveActive()) {
				currentPlayer = hoveredIndex();
				if (currentPlayer == 0) {
					startMove(50, players[0]);
				}
			} else {
				currentPlayer = nextPlayerIndex();
			}
			players[currentPlayer].beginTurn();
			// A pending wild gives 6 moves, except for seat 0 when its board holds a card of value
			// 14; every other case gives 1.
			if (players[currentPlayer].pendingWild && (currentPlayer != 0
					|| !tryAdvance(boards[currentPlayer], 14))) {
				movesLeft = 6;
			} else {
				movesLeft = 1;
			}
			// With the seats chosen in state 40 and a new seat of type 0, seats are rotated so that it
			// is seat 0; for example with player 2 current, players 2, 3, 0 and 1 get seats 0 to 3.
			if (showAllSlots && players[currentPlayer].type == 0) {
				for (int i = 0; i < 4; ++i) {
					players[(currentPlayer + i) % 4].seat = i;
					players[(currentPlayer + i) % 4].hand.layoutMode = players[(
							currentPlayer + i) % 4].seat;
					players[(currentPlayer + i) % 4].hand.updateLayout();
				}
			}
			if (players[currentPlayer].type == 0) {
				isSplashShowing = false;
				clearPendingInput();
			}
			if (!showAllSlots || players[currentPlayer].type == 1) {
				drawHud(false, false, true);
			}
		}
	}

	static boolean isPausedFlag() {
		return false;
	}

	/**
	 * Returns true and uses up one tick while a delay remains; for a type-0 seat or a pending
	 * draw or pass, the delay is cut to 1 unless the previous seat timed out.
	 */
	private static boolean consumeMoveTimer() {
		if (frameCounter > 0) {
			if (players[currentPlayer].type == 0) {
				if (!players[previousPlayerIndex()].timedOut && frameCounter > 1) {
					frameCounter = 1;
				}
			}
			if (players[currentPlayer].pendingDraw || players[currentPlayer].mustPass) {
				if (!players[previousPlayerIndex()].timedOut && frameCounter > 1) {
					frameCounter = 1;
				}
			}
			--frameCounter;
			return true;
		} else {
			return false;
		}
	}

	private static boolean isSeatReady(int index) {
		// The && binds first, so a type-2 seat always counts as ready and any other seat is
		// ready only with exactly its target hand size.
		return players[index].hand.size == bufferArray[index]
				&& players[index].type != 2 || players[index].type == 2;
	}

	private static void pollAiPlays() {
		byte dealNow = 0;
		if (animationTick % 1 == 0) {
			dealNow = 1;
		}
		if (dealNow != 0) {
			// This skip loop needs at least one seat whose type is not 2, or it never ends.
			while (players[focusIndex].type == 2) {
				++focusIndex;
				focusIndex %= 4;
			}
			// At most one card is dealt per call, then focus moves on, so hands fill in turn
			// around the table.
			if (players[focusIndex].hand.size < bufferArray[focusIndex]) {
				players[focusIndex].takeCards(1);
				++focusIndex;
				focusIndex %= 4;
			}
		} else {
			if (players[focusIndex].hand.size >= bufferArray[focusIndex]) {
				++focusIndex;
				focusIndex %= 4;
			}
		}
		// When all four seats are ready and no trick is active, one card is moved from activeItem
		// onto currentTrack to start play.
		if (isSeatReady(0) && isSeatReady(1) && isSeatReady(2) && isSeatReady(
				3) && activeTrick == null) {
			Unit card;
			int slot = -1;
			if (aiTurn) {
				if (activeItem.containsPair(getStepX(), getStepY())) {
					slot = activeItem.selectedIndex;
				}
				advanceStep();
				card = activeItem.getNode(slot);
			} else {
				slot = countLeading(true);
				card = activeItem.getNode(slot);
			}
			// The value and side of the moved card go into cursorX3 and cursorY2, which later
			// matching and pointing calls use.
			cursorX3 = card.type;
			cursorY2 = card.side;
			card.mode = 1;
			Placement.moveItem(activeItem, slot, currentTrack, currentTrack.size);
			card.pending = true;
			Unit.slots[1] = card;
			players[currentPlayer].pointAt(cursorX3, cursorY2);
			players[currentPlayer].beginTurn();
			setPendingState(1);
			players[currentPlayer].pointAt(cursorX3, cursorY2);
			if (aiTurn) {
				selectLevel(240);
			}
			if (messageStage == 2 && !aiTurn) {
				clearPendingInput();
				String[] names = {playerNames[2]};
				showMenuText(-1, Viewport.formatText(getText(314), names), 1, 0);
			}
		}
	}

	private static void updateHumanMove() {
		// Outside phase 3, seats other than 0 only point at the last played card; otherwise the
		// one-shot initialized flag moves the cursor onto the matching card once.
		if (currentPhase() != 3 && currentPlayer != 0) {
			players[currentPlayer].pointAt(cursorX3, cursorY2);
		} else if (initialized) {
			initialized = false;
			selectionChanged = true;
			players[currentPlayer].revealed = true;
			players[currentPlayer].focused = true;
			players[currentPlayer].pointAt(cursorX3, cursorY2);
			players[currentPlayer].cursorIndex = players[currentPlayer].playIndex = players[currentPlayer].indexOfMatch(
					cursorX3, cursorY2);
			if (aiTurn) {
				if (capCount > 0) {
					selectLevel(capCount);
					capCount = -1;
				} else if (players[currentPlayer].cursorIndex == -1) {
					selectLevel(242);
				} else if (players[currentPlayer].hand.size == 2) {
					selectLevel(244);
				}
			}
		}
		processSeatTurn(players[currentPlayer]);
	}

	private static void processSeatTurn(Player seat) {
		if (currentPhase() != 3 && nextPlayerIndex() == 0) {
			initialized = true;
		}
		if (players[nextPlayerIndex()].type == 0) {
			isSplashShowing = false;
		}
		// A seat that must pass shows its announcement only while announceText holds the empty
		// literal, then ends its turn.
		if (seat.mustPass) {
			if (announceText == "") {
				announceText = getText(224);
				if (seat.seat == 0) {
					setAnnouncePos(ScreenLayout.halfWidth,
							ScreenLayout.screenHeight * 3 / 4 - 5);
				} else if (seat.seat == 1) {
					setAnnouncePos(ScreenLayout.screenWidth / 4 + 12,
							ScreenLayout.halfHeight);
				} else if (seat.seat == 2) {
					setAnnouncePos(ScreenLayout.halfWidth,
							ScreenLayout.screenHeight / 4 + 5);
				} else if (seat.seat == 3) {
					setAnnouncePos(ScreenLayout.screenWidth * 3 / 4 - 12,
							ScreenLayout.halfHeight);
				}
			}
			seat.turnDone = true;
			seat.mustPass = false;
			playSound(0, 15, false);
		} else {
			if (seat.pendingDraw && !seat.blocked) {
				// A seat with a pending draw takes animationStep cards unless it holds a card of
				// value 12 and is not forced; seat 0 is otherwise pointed at its 12.
				if (!tryAdvance(seat.hand, 12) || seat.moveDone) {
					if (animationStep > 4) {
						queueSound(12, soundVolume);
					} else if (animationStep > 2) {
						queueSound(13, soundVolume);
					}
					seat.takeCards(animationStep);
					resetOffset();
					setPlayerFlag(seat, false);
					seat.turnDone = true;
					seat.pendingDraw = false;
					return;
				}
				if (currentPlayer == 0) {
					seat.pointAt(12, -1);
					startMove(50, seat);
				}
			}
			if (seat.pendingWild && !seat.blocked) {
				advanceTrack(currentTrack, false);
				// A pending wild is taken unless the seat holds a 14 and is not forced; seats
				// other than 0 also take it when nothing matches cursorY2 or the roll reaches
				// passOdds for their skill.
				if (!tryAdvance(seat.hand, 14) || seat.moveDone || currentPlayer != 0 && (
						!seat.hand.hasSecondValueAt(cursorY2, 0, false) || Viewport.randomInt(0, 100) >= Player.passOdds[seat.skill])) {
					if (animationStep > 4) {
						queueSound(12, soundVolume);
					} else if (animationStep > 2) {
						queueSound(13, soundVolume);
					}
					seat.takeCards(animationStep);
					resetOffset();
					setPlayerFlag(seat, false);
					seat.turnDone = true;
					seat.pendingWild = false;
					return;
				}
				if (currentPlayer == 0) {
					seat.pointAt(14, -1);
					startMove(50, seat);
				}
			}
			if (playerActs(seat)) {
				// An emptied hand either selects level 247 during aiTurn or becomes pendingPlayer;
				// any other acted seat simply finishes its turn.
				if (seat.hand.size == 0) {
					if (aiTurn) {
						selectLevel(247);
					} else {
						pendingPlayer = seat;
					}
				} else {
					seat.turnDone = true;
					seat.inputLocked = false;
				}
			}
		}
	}

	public static void drawHintPanel(int seat, int messageId) {
		// The id is halved before use, and the panel is set up only while discardPileSprite.animation is
		// negative; each seat's hint sits half a cell height in from its edge.
		messageId /= 2;
		if (discardPileSprite.animation < 0) {
			discardPileSprite.sheet.setPalette(0);
			discardPileSprite.setAnimation(0 + messageId, 1);
			if (seat == 0) {
				discardPileSprite.setPosition(ScreenLayout.halfWidth, ScreenLayout.screenHeight - (
						Unit.cellHeight >> 1));
			} else if (seat == 1) {
				discardPileSprite.setPosition(Unit.cellHeight >> 1, ScreenLayout.halfHeight);
			} else if (seat == 2) {
				discardPileSprite.setPosition(ScreenLayout.halfWidth, Unit.cellHeight >> 1);
			} else if (seat == 3) {
				discardPileSprite.setPosition(ScreenLayout.screenWidth - (Unit.cellHeight >> 1),
						ScreenLayout.halfHeight);
			}
		}
	}

	private static boolean playerActs(Player seat) {
		boolean acted;
		if (seat.type == 0) {
			acted = resolvePlayerTurn(seat);
		} else if (isCancelPressed) {
			// While a hint is shown the seat waits for the tap that closes it, as the player's turn
			// does, so a seat that emptied its hand under hint 247 is still current at that tap.
			acted = false;
		} else {
			if (nextPlayerIndex() == 0) {
				initialized = true;
			}
			acted = stepPlayer(seat);
		}
		return acted;
	}

	private static boolean resolvePlayerTurn(Player seat) {
		// While a hint is shown, the tap is the hint's: resetLevelChoice reads it after this turn.
		if (isCancelPressed) {
			return false;
		}
		int action = idleAction();
		// While a card is lifted and input is locked, navigation and lift actions are ignored and
		// the method returns false.
		if (seat.cursorIndex == -1 && seat.inputLocked && (action == 3 || action == 10 || action == 4 ||
				action == 12 || action == 1 || action == 8 || action == 2 || action == 14)) {
			return false;
		} else {
			if (!seat.inputLocked) {
				int dragAction;
				if ((dragAction = nudgeByDrag()) != 0) {
					// Once the box state is set, drag results 3 and 4 are no longer merged into
					// action, and the other results are merged by bitwise OR.
					if (passedLeadState == 0 || dragAction != 3 && dragAction != 4) {
						action |= dragAction;
					}
					if (action == 1 && passedLeadState == 0) {
						passedLeadState = checkBoxHit();
					}
					// Box state 1 is cancelled by a drag with bit 2 set below boxY, and state 2
					// turns into a confirm (action OR 5).
					if (passedLeadState == 1 && (action & 2) == 2 && dragY > boxY) {
						passedLeadState = 0;
					}
					if (passedLeadState == 2) {
						action |= 5;
						passedLeadState = 0;
					}
				}
				if (checkBoxTap()) {
					action |= 5;
					passedLeadState = 0;
					clearPendingInput();
				}
				if (isPathReversed) {
					if (seat.cursorIndex <= 0 || seat.cursorIndex == seat.hand.size - 1) {
						isPathReversed = false;
					}
				}
				selectColumnAt(seat);
				if (seat.cursorIndex != -1) {
					Unit.tracking = true;
					selectionChanged = true;
				}
				clearPendingInput();
			}
			if (seat.cursorIndex != -1 && (action == 1 || action == 8) && !aiTurn) {
				// Lifting saves the cursor in savedCursor and sets it to -1, unless the hand has
				// 20 or more cards and pickupCount is positive.
				if (seat.hand.size < 20 || seat.pickupCount <= 0) {
					seat.savedCursor = seat.cursorIndex;
					seat.cursorIndex = -1;
					selectionChanged = true;
					dragActive = true;
				}
			} else if (seat.cursorIndex == -1 && (action == 2 || action == 14) && !aiTurn) {
				seat.cursorIndex = seat.savedCursor;
				selectionChanged = true;
				dragActive = false;
			} else if (action == 3 || action == 10) {
				if (bonusReady) {
					if (seat.nextPlayable() != -1) {
						seat.cursorIndex = seat.nextPlayable();
						Unit.tracking = true;
					}
				} else if (seat.cursorIndex > 0) {
					--seat.cursorIndex;
					Unit.tracking = true;
				} else if (seat.cursorIndex == 0) {
					seat.cursorIndex = seat.hand.size - 1;
					Unit.tracking = true;
				}
				selectionChanged = true;
			} else if (action == 4 || action == 12) {
				if (seat.cursorIndex != -1) {
					if (seat.cursorIndex < seat.hand.size - 1) {
						++seat.cursorIndex;
						Unit.tracking = true;
					} else {
						seat.cursorIndex = 0;
						Unit.tracking = true;
					}
				}
				selectionChanged = true;
			} else if (lastCardKeyUsed) {
				lastCardKeyUsed = false;
				isSplashShowing = true;
				int previousPickups = seat.pickupCount;
				Unit drawn = Player.pickCard(seat.hand, 0);
				playSound(0, 10, false);
				// lowHand marks a hand of fewer than two cards after the draw.
				seat.lowHand = seat.hand.size >= 2 ? false : true;
				if (skipMove) {
					return true;
				} else {
					seat.revealed = true;
					seat.focused = true;
					seat.pointAt(cursorX3, cursorY2);
					// The play proceeds when this draw raised pickupCount, or when pickups exist
					// and no drag is active; a newly drawn card is selected directly.
					if (seat.pickupCount > 0 && !dragActive || seat.pickupCount > previousPickups) {
						if (seat.pickupCount > previousPickups) {
							seat.hand.containsPair(drawn.type, drawn.side);
							seat.cursorIndex = seat.playIndex = seat.hand.selectedIndex;
						} else {
							seat.cursorIndex = seat.playIndex = seat.indexOfMatch(cursorX3,
									cursorY2);
						}
						Unit.tracking = true;
						// A drawn card of value 13 or 14 switches to state 19 and returns without
						// playing it.
						if (drawn.type == 14 || drawn.type == 13) {
							Viewport.log("setMatchState(MATCH_STATE_PASS_PLAY)");
							setPendingState(19);
							return false;
						} else {
							endMove(seat);
							seat.pendingWild = false;
							clearMove();
							applyMove(seat, seat.hand.getNode(seat.playIndex));
							seat.playIndex = -1;
							seat.turnDone = true;
							seat.inputLocked = false;
							// One card left on a hand that was not low enters state 5 with the
							// cursor cleared, except in gameMode 4.
							if (seat.hand.size == 1 && !seat.lowHand && gameMode != 4) {
								hardMode = true;
								seat.cursorIndex = -1;
								setPendingState(5);
							}
							return false;
						}
					} else {
						dragActive = false;
						seat.endTurn();
						return true;
					}
				}
			} else {
				if (seat.cursorIndex != -1 && (action == 5 || action == 11)) {
					// Only a card with mode above 0 that is not moving can be played; otherwise
					// sound 9 plays.
					if (seat.hand.getNode(seat.cursorIndex).mode > 0 && !seat.hand.getNode(seat.cursorIndex).moving) {
						if (isMoveActive()) {
							setSelected(0);
						}
						endMove(seat);
						seat.pendingWild = false;
						clearMove();
						seat.playIndex = seat.cursorIndex;
						applyMove(seat, seat.hand.getNode(seat.playIndex));
						seat.playIndex = -1;
						setRedraw(true);
						if (seat.hand.size == 1 && !seat.lowHand) {
							hardMode = true;
							if (aiTurn) {
								selectLevel(245);
							}
						}
						if (!hardMode || gameMode == 4) {
							// After a play the cursor steps back one place so it stays inside the
							// smaller hand; for example cursor 3 of 4 becomes 2.
							if (seat.cursorIndex > 0) {
								--seat.cursorIndex;
							}
							return true;
						} else {
							seat.cursorIndex = -1;
							setPendingState(5);
							return true;
						}
					} else {
						playSound(0, 9, false);
					}
				} else if (hardMode && (action == 1 || action == 8)) {
					seat.cursorIndex = -1;
				} else if (hardMode && seat.cursorIndex == -1 && (action == 14 || action == 2)) {
					seat.cursorIndex = 0;
				} else if (hardMode && seat.cursorIndex == -1 && (action == 5 || action == 11)) {
					hardMode = false;
					seat.cursorIndex = 0;
					seat.callLastCard();
				}
			}
		}
		// A blocked seat is updated on every call that reaches this point.
		if (seat.blocked) {
			updateMove(seat);
		}
		return false;
	}
	
	
	/**
	 * Returns true when the seat has acted this tick and false when it must wait. A playIndex of
	 * -1 means no card is chosen yet, so the card matching the last placed type and side is looked
	 * up. A card that is found is kept across calls while it is still moving.
	 */
	private static boolean stepPlayer(Player unit) {
		if (unit.playIndex == -1)
			unit.playIndex = unit.indexOfMatch(cursorX3, cursorY2);
		if (unit.playIndex >= 0) {
			if (unit.hand.getNode(unit.playIndex).moving)
				return false;
			clearMove();
			applyMove(unit,
					unit.hand.getNode(unit.playIndex));
			unit.playIndex = -1;
			// With exactly one card left and the last card not called yet, a roll decides between
			// a missed call and the call. For example, with callChance 30, a roll of 45 sets
			// timedOut and pending state 5, while a roll of 12 calls callLastCard().
			if (unit.hand.size == 1 && !unit.lowHand) {
				if (Viewport.randomInt(0, 100) >= Player.callChance[unit.skill]
						&& !showAllSlots) {
					unit.timedOut = true;
					setPendingState(5);
				} else
					unit.callLastCard();
			}
			return true;
		}
		// No matching card was found, so the seat takes a card and, unless a confirm dialog is
		// open, marks the cards it may play.
		unit.takeCards(1);
		if (isConfirmDialog)
			return true;
		unit.pointAt(cursorX3, cursorY2);
		// While pickupCount is positive, the seat only waits and plays on a later call; with no
		// playable card it ends its turn.
		if (unit.pickupCount > 0)
			return false;
		unit.endTurn();
		return true;
	}

	/**
	 * Every branch stores the unit's type and side in cursorX3 and cursorY2 before placeUnit, so
	 * the next seat's stepPlayer looks for a matching cell. Afterwards, hand.size is 0 when
	 * the seat has just emptied its hand, and that case is handled separately.
	 */
	private static void applyMove(Player parent, Unit unit) {
		int kind = unit.type;
		switch (kind) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
			cursorX3 = unit.type;
			cursorY2 = unit.side;
			parent.placeUnit(unit);
			// For plain types 0 to 9, isBusted is only called when units remain, and its result is
			// not used here.
			if (parent.hand.size != 0)
				tryPlaceFrom(currentPlayer);
			break;
		case 10:
			cursorX3 = unit.type;
			cursorY2 = unit.side;
			parent.placeUnit(unit);
			if (!tryPlaceFrom(currentPlayer)
					&& parent.hand.size != 0) {
				// The direction is reversed before nextPlayerIndex is read again, so the seat
				// marked mustPass and the seat checked against 0 are the neighbours in the new
				// direction.
				clockwise = !clockwise;
				if (checkFlag8() || countEmptySeats() == 2)
					players[nextPlayerIndex()].mustPass = true;
				// Frame 8 plays once; drawBoard waits for it to finish before showing the
				// direction frame again.
				directionSprite.setAnimation(8, 1);
			}
			if (nextPlayerIndex() == 0) {
				initialized = true;
				return;
			}
			break;
		case 11:
			cursorX3 = unit.type;
			cursorY2 = unit.side;
			parent.placeUnit(unit);
			if (!tryPlaceFrom(currentPlayer)
					&& parent.hand.size != 0) {
				players[nextPlayerIndex()].mustPass = true;
				return;
			}
			break;
		case 12:
			cursorX3 = unit.type;
			cursorY2 = unit.side;
			parent.placeUnit(unit);
			// Type 12 first clears the current seat's pendingDraw flag. When the hand is now empty,
			// the next seat takes animationStep + 2 cards: with animationStep 4 that is 6.
			players[currentPlayer].pendingDraw = false;
			if (parent.hand.size == 0) {
				players[nextPlayerIndex()]
						.takeCards(animationStep + 2);
				players[nextPlayerIndex()].endTurn();
				break;
			}
			// A bust only grows the offset when a card stack exists; the next seat gets no pendingDraw
			// in that case.
			if (tryPlaceFrom(currentPlayer)) {
				if (checkFlag1())
					advanceTrack(currentTrack, false);
				break;
			}
			// Not busted: the next seat gets pendingDraw and ends its turn, and the offset grows for the next
			// type 12 or 14 placement.
			players[nextPlayerIndex()].pendingDraw = true;
			players[nextPlayerIndex()].endTurn();
			advanceTrack(currentTrack, false);
			return;
		case 13:
			cursorX3 = unit.type;
			cursorY2 = unit.side;
			parent.placeUnit(unit);
			if (!tryPlaceFrom(currentPlayer)
					&& parent.hand.size != 0)
				setPendingState(4);
			break;
		case 14:
			// first unit on the track with a positive side
			Unit u = currentTrack.tail;
			// The side is read before placeUnit changes the hand, so cashCheck reflects
			// whether that side was missing from the seat's hand beforehand.
			while (u != null && u.side <= 0)
				u = u.neighbor;
			parent.cashCheck = !parent.hand.hasSecondValueAt(u.side, 0, false);
			cursorX3 = unit.type;
			cursorY2 = unit.side;
			parent.placeUnit(unit);
			if (parent.hand.size != 0) {
				if (tryPlaceFrom(currentPlayer)) {
					if (checkFlag1())
						advanceTrack(currentTrack, false);
					break;
				}
				setPendingState(4);
				players[nextPlayerIndex()].pendingWild = true;
				players[nextPlayerIndex()].pointAt(14, -1);
			} else
				players[nextPlayerIndex()].takeCards(animationStep + 4);
			break;
		}
	}

	
	/**
	 * The parameter named state shadows the static field state, so state.tail here is the top card of
	 * the given placement. A top card that is missing or not type 12 or 14 resets the offset to 0;
	 * type 12 adds 2, and type 14 adds 6 or 4 depending on over21. For example, two type 12 heads
	 * in a row take it from 0 to 2 to 4.
	 */
	private static void advanceTrack(Placement state, boolean over21) {
		if (state.tail == null) {
			resetOffset();
			return;
		}
		if (state.tail.type != 12
				&& state.tail.type != 14) {
			resetOffset();
			return;
		}
		if (state.tail.type == 12)
			animationStep += 2;
		else if (over21)
			animationStep += 6;
		else
			animationStep += 4;
	}

	private static void reduceOffset(int index) {
		animationStep -= index;
	}

	private static void resetOffset() {
		animationStep = 0;
	}

	/**
	 * Moves one seat in the current direction, where adding 3 modulo 4 steps backwards, so seat 0
	 * counter-clockwise gives 3. Seats of type 2 are passed over by recursion: from seat 1
	 * clockwise with seat 2 of type 2, the result is 3. At least one other seat must have a
	 * type other than 2 for the recursion to stop.
	 */
	public static int nextPlayerFrom(int playerIndex) {
		int nextPlayer = 0;

		if (clockwise)
			nextPlayer = (playerIndex + 1) % 4;
		else
			nextPlayer = (playerIndex + 4 - 1) % 4;
		
		if (players[nextPlayer].type == 2)
			nextPlayer = nextPlayerFrom(nextPlayer);

		return nextPlayer;
	}

	public static int nextPlayerIndex() {
		return nextPlayerFrom(currentPlayer);
	}
	
	/**
	 * Mirror of nextPlayerFrom: it steps against the current direction and also skips seats of
	 * type 2.
	 */
	private static int previousPlayerFrom(int playerIndex) {
		int prevPlayer = 0;

		if (!clockwise)
			prevPlayer = (playerIndex + 1) % 4;
		else
			prevPlayer = (playerIndex + 4 - 1) % 4;
		
		if (players[prevPlayer].type == 2)
			prevPlayer = previousPlayerFrom(prevPlayer);

		return prevPlayer;
	}
	
	public static int previousPlayerIndex() {
		return previousPlayerFrom(currentPlayer);
	}
	
	/**
	 * Calls Placement.moveItem on currentTrack until its tail has no neighbor; currentTrack.tail must
	 * not be null when this starts.
	 */
	public static void runTrack() {
		while (currentTrack.tail.neighbor != null)
			Placement.moveItem(currentTrack, 0, activeItem, 0);
	}

	/**
	 * A colour is taken only while no press is held on the screen, so the touch that picked the
	 * colour has been lifted before the choice is committed.
	 */
	private static void updateSetupInput() {
		inputReady = cameraZoom != 1;
	}

	private static void updateSetupPhase() {
		switch (setupStep) {
		case 0:
			updateSetupInput();
			if (players[currentPlayer].chosenColor == 0) {
				sprites[15].drawFrame(Viewport.graphics, 0, halfWidth, halfHeight, 0);
			} else {
				sprites[15].drawFrame(Viewport.graphics, 0, halfWidth, halfHeight, 0);
				sprites[15].drawFrame(Viewport.graphics, players[currentPlayer].chosenColor,
						halfWidth, halfHeight, 0);
			}
			Viewport.setClip(0, 0, screenWidth, screenHeight);
			sprites[5].setPalette(3);
			drawText(Viewport.graphics, 2, getText(220), 215,
					halfWidth, halfHeight - 7, 3);
			// The post-increment compares 0 through 10, so the intro lasts 11 calls before moving
			// to step 1.
			if (setupTimer++ >= 10) {
				setupStep = 1;
				setRedraw(true);
				setupTimer = 0;
				return;
			}
			break;
		case 1:
			// Only a seat of type 0 picks its colour from input; any other seat takes its
			// preset colour or a random one straight away.
			if (players[currentPlayer].type == 0) {
				if (players[currentPlayer].chosenColor == 0) {
					if (aiTurn) {
						panelSprite.setAnimation(10, -1);
						panelSprite.draw();
						panelSprite.animate(Viewport.frameDelta);
					} else {
						sprites[15].drawFrame(Viewport.graphics, 0, halfWidth, halfHeight, 0);
					}
					drawPileSprite.setAnimation(5, -1);
				} else {
					sprites[15].drawFrame(Viewport.graphics, 0, halfWidth, halfHeight, 0);
					drawPileSprite.setAnimation(6 + players[currentPlayer].chosenColor - 1, -1);
				}
				drawPileSprite.draw();
				drawPileSprite.animate(Viewport.frameDelta);
				int keys = idleInput() | handleDirectionPad();
				if (choiceEnabled && inputReady) {
					// Each key value maps to one colour, 3, 1, 2 or 4. While aiTurn is set, only
					// the mapping to colour 1 is accepted and the others return early.
					if (keys == 8 || keys == 1) {
						if (aiTurn)
							return;
						players[currentPlayer].chosenColor = 3;
						choiceDelay = 20;
					} else if (keys == 12 || keys == 4) {
						players[currentPlayer].chosenColor = 1;
						choiceDelay = 20;
					} else if (keys == 14 || keys == 2) {
						if (aiTurn)
							return;
						players[currentPlayer].chosenColor = 2;
						choiceDelay = 20;
					} else if (keys == 10 || keys == 3) {
						if (aiTurn)
							return;
						players[currentPlayer].chosenColor = 4;
						choiceDelay = 20;
					}
					// Choosing disables further choices until the commit below turns choiceEnabled
					// back on.
					if (choiceDelay == 20)
						choiceEnabled = false;
				}
				updateSetupInput();
				// The commit needs a chosen colour, an expired choiceDelay and inputReady. It then
				// moves the colour into cursorY2 and clears chosenColor, so the next seat starts
				// unchosen.
				if (players[currentPlayer].chosenColor != 0 && choiceDelay == 0 && inputReady) {
					choiceEnabled = true;
					inputReady = false;
					cursorY2 = players[currentPlayer].chosenColor;
					players[currentPlayer].chosenColor = 0;
					setupStep = 2;
					setRedraw(true);
					setupTimer = 0;
					currentTrack.tail.side = cursorY2;
					currentTrack.tail.selectAnimation(currentTrack.layoutMode);
					drawPileSprite.setAnimation(-1, -1);
					playSound(0, 18, false);
					return;
				}
				// The countdown is decremented after the commit check, so a choice made with delay
				// 20 commits about 20 calls later.
				if (choiceDelay > 0)
					choiceDelay--;
				return;
			}
			// A preset colour wins; otherwise randomInt picks one starting at 1.
			if (players[currentPlayer].chosenColor > 0)
				cursorY2 = players[currentPlayer].chosenColor;
			else
				cursorY2 = Viewport.randomInt(1, 5);
			currentTrack.tail.side = cursorY2;
			currentTrack.tail.selectAnimation(currentTrack.layoutMode);
			setupStep = 2;
			setupTimer = 0;
			playSound(0, 18, false);
			setRedraw(true);
			return;
		case 2:
			// Colour c selects countdown frame c - 1 and text 215 + c: colour 3 gives frame 2 and
			// text 218.
			if (effectSprite.animation < 0)
				effectSprite.setAnimation(cursorY2 - 1, 1);
			Viewport.setClip(0, 0, screenWidth, screenHeight);
			effectSprite.draw();
			effectSprite.animate(Viewport.frameDelta);
			drawText(Viewport.graphics, 2, getText(215), 215,
					halfWidth, halfHeight - 7, 3);
			sprites[2].drawString(Viewport.graphics, getText(215 + cursorY2),
					halfWidth, halfHeight + 35, 3);
			// When the countdown ends, a seat whose last-card window is open clears its cursor
			// and goes to pending state 5; any other seat goes to state 1.
			if (effectSprite.isFinished()) {
				effectSprite.setAnimation(-1, -1);
				if (hardMode) {
					players[currentPlayer].cursorIndex = -1;
					setPendingState(5);
					return;
				}
				setPendingState(1);
			}
			break;
		default:
			break;
		}
	}

	private static void updateSelection() {
		if (resultStep == 0)
		{
			// An index of -1 means the result animation has not started, so the sprite state is
			// cleared once and the sheet is chosen by the type of currentItem.
			if (overlaySprite.animation == -1) {
				Sprite.clearAll();
				Sprite.resetAll();
				if (currentItem.type == 0) {
					overlaySprite.setSheet(sprites[33]);
					overlaySprite.setAnimation(2, 1);
				} else {
					overlaySprite.setSheet(sprites[34]);
					overlaySprite.setAnimation(1, 1);
				}
			}
			// A key is acted on only after the result animation has finished playing.
			if (isReleaseHit(keyMask)) {
				if (overlaySprite.isFinished())
				{
					if (aiTurn)
						loadState(6, 2);
					else
						resultStep = 1;
				}
			}
		}
		else if (resultStep == 1)
		{
			if (isReleaseHit(keyMask))
			{
				if (checkFlag64())
				{
					// Seats past the threshold are set to type 2 here, which takes them out of
					// turn order in nextPlayerFrom.
					for (int i = 0; i < 4; i++)
						if (cardXPositions[i] > threshold)
							players[i].type = 2;
		
					runPhase();
					currentItem = null;
				}
				else
				{
					// checkMode result 1 opens dialog 104 and result 2 opens dialog 103, except
					// when maxItems is 3, where bets are simply cleared.
					if (checkMode() == 1 && maxItems != 3)
						showDialog(-1, 104, 2, 9 );
					else if (checkMode() == 2 && maxItems != 3)
						showDialog(-1, 103, 2, 10 );
					else
					{
						runPhase();
						currentItem = null;
					}
				}
		
				// Runs for every accepted key press in step 1, whichever branch was taken.
				applySoundVolume(0);
			}
			
		}

	}

	/**
	 * Returns 0, 1 or 2 according to the mode in maxItems; 0 means no dialog is needed in
	 * updateSelection.
	 */
	private static int checkMode() {
		switch (maxItems){
		case 0:
		case 3:
		{
			if (anyReachedTarget()) {
				if (comboActive)
					return 1;
				else
					return 2;
			}
			return 0;
		}
		// Example: with no blackjack, lastResult 4 and colIndex 5, 4 + 1 >= 5 holds, so the result
		// is 2.
		case 1:
			if (allBelowFirst())
				return 1;
			else if (lastResult + 1 >= colIndex )
				return 2;
			else
				return 0;
		// After betting, seat 0 being out gives 2 and seats 1 to 3 all being out gives 1; before
		// betting ends, the same hit check as mode 0 applies.
		case 2:
			if (checkFlag64()) {
				if (players[0].type == 2)
					return 2;
				else if (players[1].type == 2 && players[2].type == 2 && players[3].type == 2 )
					return 1;
				else
					return 0;	
			} else if (anyReachedTarget()){
				if (comboActive)
					return 1;
				else
					return 2;
			} else
				return 0;
		default:
			return 0;
		}
		
	}

	/**
	 * True only when no name banner, hint animation, pause animation, hint text or announcement is
	 * pending.
	 */
	private static boolean isIdle() {
		if (nameA == "" && discardPileSprite.animation < 0
				&& highlightSprite.animation < 0
				&& hintText == ""
				&& announceText == "")
			return true;
		else
			return false;
	}

	private static void updateScreen() {
		// A full repaint of the track and dirty seats runs while drawing is allowed or any unit
		// is still active; the current seat is drawn too when its cursor moved.
		if (canDraw()
				|| Unit.activeCount > 0) {
			setRedraw(false);
			currentTrack.paintItems(graphics);
			for (int i = 0; i < 4; i++) {
				if (players[i].dirty || i == currentPlayer && selectionChanged)
					players[i].renderHand();
			}
			selectionChanged = false;
		} else if (dealRotate) {
			// dealRotate is a one-shot flag that updates just the current seat; with three active
			// seats, the seat after it by index is painted too.
			dealRotate = false;
			players[currentPlayer].renderHand();
			if (countEmptySeats() == 3)
				players[(currentPlayer + 1) % 4]
						.paint(Viewport.graphics);
		}
		Viewport.setClip(0, 0, screenWidth,
				screenHeight);
		if (state == 4)
			updateSetupPhase();

		// The banner uses palette 3 for seat 0 and palette 0 for the others, and it is removed
		// after 10 frames.
		if (nameA != "") {
			if (currentPlayer == 0)
				sprites[5].setPalette(3);
			else
				sprites[5].setPalette(0);
			if (dragStartY < 10)
				sprites[5].drawString(Viewport.graphics, nameA, announceX, announceY, 3);
			dragStartY++;
			if (dragStartY == 10) {
				nameA = "";
				dragStartY = 0;
				requestRedraw();
			}

		}

		if (discardPileSprite != null && discardPileSprite.animation >= 0) {
			discardPileSprite.draw();
			discardPileSprite.animate(Viewport.frameDelta);
			if (discardPileSprite.isFinished())
				discardPileSprite.setAnimation(-1, -1);
		}

		if (hintText != "") {
			sprites[5].setPalette(0);
			sprites[5].drawString(Viewport.graphics, hintText, hintX, hintY, 3);
			dragStartX++;
			if (dragStartX == 7) {
				hintText = "";
				dragStartX = 0;
			}
		}
		if (highlightSprite.animation >= 0 && state != 4) {
			highlightSprite.draw();
			highlightSprite.animate(Viewport.frameDelta);
			// When the pause animation ends during aiTurn, selectLevel(246) is called before the
			// sprite is hidden.
			if (highlightSprite.isFinished()) {
				if (aiTurn)
					selectLevel(246);
				highlightSprite.setAnimation(-1, -1);
				requestRedraw();
			}
		}

		// The two texts 213 and 214 are drawn 15 pixels below the centre, and every other bottom
		// text is drawn at the centre.
		if (bottomText != "") {
			if (bottomText.equals(getText(213))
					|| bottomText.equals(getText(214)))
				sprites[5].drawString(Viewport.graphics, bottomText, halfWidth,
						halfHeight + 15, 3);
			else
				sprites[5].drawString(Viewport.graphics, bottomText, halfWidth,
						halfHeight, 3);
			cursorColumn += Viewport.frameDelta;
		}

		if (announceText != "") {
			sprites[5]
					.drawString(Viewport.graphics, announceText, halfWidth, halfHeight, 3);
			cursorRow++;
			if (cursorRow == 10) {
				announceText = "";
				cursorRow = 0;
			}
		}
			
		// The turn arrow, action panel and panel labels are drawn only for a type 0 seat once
		// frameCounter has run out.
		if (players[currentPlayer].type == 0
				&& frameCounter <= 0) {
			if (hardMode && !players[currentPlayer].busy && state != 4) {
				// Arrow frame 0 is shown while the board's player has cursorIndex -1,
				// and frame 1 otherwise.
				if (boards[currentPlayer].player.cursorIndex == -1) {
					dealSprite.setAnimation(0, -1);
					dealSprite.draw();
				} else {
					dealSprite.setAnimation(1, -1);
					dealSprite.draw();
				}
				dealSprite.animate(Viewport.frameDelta);
				finished = true;
			}

			// The action panel appears only in state 1 while the current seat has no turnDone,
			// mustPass, pendingDraw or pendingWild flag and no trick or animation is running.
			if (state == 1
					&& !players[currentPlayer].turnDone
					&& !players[currentPlayer].mustPass
					&& !players[currentPlayer].pendingDraw
					&& !players[currentPlayer].pendingWild
					&& !initialized && !animating
					&& activeTrick == null) {
				if (players[currentPlayer].type == 0
						&& boards[currentPlayer].player.pickupCount <= 0) {
					cornerSprite.setAnimation(4, -1);
					cornerSprite.draw();
					cornerSprite.animate(Viewport.frameDelta);
				} else if (doubleStep && !aiTurn) {
					cornerSprite.setAnimation(4, -1);
					cornerSprite.draw();
					cornerSprite.animate(Viewport.frameDelta);
				} else if (!doubleStep && !cornerSprite.isFinished()) {
					cornerSprite.setAnimation(23, 1);
					cornerSprite.draw();
					cornerSprite.animate(Viewport.frameDelta);
					cornerSprite.setAnimation(-1, -1);
				}

				// The box follows the unit under the seat's cursor when there is one.
				if (players[currentPlayer].cursorIndex != -1) {
					Unit stack = boards[currentPlayer].getNode(players[currentPlayer].cursorIndex);
					if (stack != null) {
						boxX = stack.posX;
						boxY = stack.posY;
					}
				}
			}

			// Draws both side panels with their labels in state 19; the bonus highlight goes left
			// when discardPending is set, and otherwise right unless aiTurn is set.
			if (state == 19 && animating) {
				sprites[8].drawFrame(Viewport.graphics, 14,
						MenuLayout.secondOptionX, 198, 0);
				sprites[8].drawFrame(Viewport.graphics, 15,
						MenuLayout.firstOptionX, 198, 0);
				if (bonusPending) {
					bonusPending = false;
					if (discardPending)
						sprites[8].drawFrame(Viewport.graphics, 47,
								MenuLayout.secondOptionX, 198, 0);
					else if (!aiTurn)
						sprites[8].drawFrame(Viewport.graphics, 47,
								MenuLayout.firstOptionX, 198, 0);
				}
					sprites[2].drawString(Viewport.graphics, getText(209),
							MenuLayout.firstOptionX, 199, 3);
					sprites[2].drawString(Viewport.graphics, getText(208),
							MenuLayout.secondOptionX, 199, 3);

			}
		}
		// In state 6 with looping on, backPressed decides which side panel gets frame 16.
		if (isLooping && state == 6) {
			if (backPressed) {
				sprites[8].drawFrame(Viewport.graphics, 15,
						MenuLayout.firstOptionX, 198, 0);
				sprites[8].drawFrame(Viewport.graphics, 16,
						MenuLayout.secondOptionX, 198, 0);
			} else {
				sprites[8].drawFrame(Viewport.graphics, 16,
						MenuLayout.firstOptionX, 198, 0);
				sprites[8].drawFrame(Viewport.graphics, 15,
						MenuLayout.secondOptionX, 198, 0);
			}
				sprites[2].drawString(Viewport.graphics, getText(211),
						MenuLayout.firstOptionX, 199, 3);
				sprites[2].drawString(Viewport.graphics, getText(212),
						MenuLayout.secondOptionX, 199, 3);
		}
	}

	private static void drawBoard() {
		if (canDraw() || dealRotate
				|| redrawNeeded
				|| animating
				|| isLooping) {
			int currentCell = players[currentPlayer].hand.layoutMode;
			// Branch order decides the clip: a full redraw wins over the animation zone, state 4
			// lock box, state 1 hit box and banner cases.
			if (redrawNeeded || canDraw()) {
				Viewport.setClip(0, 0, screenWidth, screenHeight);
				redrawNeeded = false;
			} else if ((animating || isLooping) && activeTrick == null) {
				// During animation with no active trick, only the first extra zone is repainted,
				// shifted 30 pixels right.
				Viewport.setClip(MenuLayout.cardBoundsExtra[0][0] + 30,
						MenuLayout.cardBoundsExtra[0][1],
						MenuLayout.cardBoundsExtra[0][2],
						MenuLayout.cardBoundsExtra[0][3]);
			} else if (state == 4) {
				// In state 4, only the lock box of the current seat's last slot is repainted, and
				// the next state 1 frame is marked for a full redraw.
				Viewport.setClip(MenuLayout.cardBoundsAlt[currentCell][0],
						MenuLayout.cardBoundsAlt[currentCell][1],
						MenuLayout.cardBoundsAlt[currentCell][2],
						MenuLayout.cardBoundsAlt[currentCell][3]);
				hasDrawn = true;
			} else if (state == 1 && (activeTrick == null || !activeTrick.moving) && nameA == "")
			{
				// State 1 normally clips to the last slot's hit box, widened by 50 and moved 23
				// down. After a full or lock-box frame, it instead redraws the whole screen once
				// and clears hasDrawn.
				if (!hasDrawn) {
					// clip for cards
					Viewport.setClip(MenuLayout.cardBounds[currentCell][0],
							MenuLayout.cardBounds[currentCell][1] - -23,
							MenuLayout.cardBounds[currentCell][2] + 50,
							MenuLayout.cardBounds[currentCell][3]);
				} else {
					hasDrawn = false;
					Viewport.setClip(0, 0, screenWidth,
							screenHeight);
					setRedraw(true);
				}
			} else if (nameA != "")
			{
				// While the name banner is up, the clip is reset and the offscreen board is not
				// drawn this frame.
				Viewport.setClip(0, 0, screenWidth, screenHeight);
				return;
			} else {
				Viewport.setClip(0, 0, screenWidth, screenHeight);
				hasDrawn = true;
			}

			drawOffscreen(Viewport.graphics);
			if (state == 1) {
				// The direction frame replaces the current one unless the frame-8 animation is
				// still playing.
				if (directionSprite.animation == 8
						&& directionSprite.isFinished()
						|| directionSprite.animation != 8)
				{
					directionSprite.sheet.setPalette(saveSeed);
					// Clockwise frames 0 to 3 equal the seat index; counter-clockwise seats 0 to 3
					// use frames 4, 7, 6 and 5.
					if (clockwise) {
						switch (currentPlayer) {
						case 0:
							directionSprite.setAnimation(0, -1);
							break;
						case 1:
							directionSprite.setAnimation(1, -1);
							break;
						case 2:
							directionSprite.setAnimation(2, -1);
							break;
						case 3:
							directionSprite.setAnimation(3, -1);
							break;
						}
					} else {
						switch (currentPlayer) {
						case 0:
							directionSprite.setAnimation(4, -1);
							break;
						case 1:
							directionSprite.setAnimation(7, -1);
							break;
						case 2:
							directionSprite.setAnimation(6, -1);
							break;
						case 3:
							directionSprite.setAnimation(5, -1);
							break;
						}
					}
				}
				directionSprite.draw();
				directionSprite.animate(Viewport.frameDelta);
			}
			if (currentPlayer == 0 && state != 5) {
				// The side-bet count is drawn only for seat 0 when above 1: a count of 3 is
				// formatted into text 347 at (430, 252).
				if (players[0].sideBetCount > 1 && !showAllSlots
						&& !players[0].mustPass
						&& (players[0].turnDone || players[0].hand.size == 0)) {
					String[] args = new String[1];
					args[0] = "" + players[0].sideBetCount;
					String str = Viewport.formatText(
							getText(347), args);
					sprites[2].drawString(Viewport.graphics, str,
							430, 252, 24);
				}
			}
		}
	}

	/**
	 * Fills the whole viewport with one colour, then draws the backdrop when sprite 7 is loaded;
	 * level 61 also draws the score screen.
	 */
	private static void drawBackground(int level) {
		Viewport.setClip(0, 0,
				Viewport.getScreenWidth(),
				Viewport.getScreenHeight());
		Viewport.setColor(16711680);
		Viewport.fillRect(0, 0,
				Viewport.getScreenWidth(),
				Viewport.getScreenHeight());
		if (sprites[7] != null)
			sprites[7].drawFrame(Viewport.graphics, 0, 0, 0, 0);
		if (level == 61)
			drawScoreScreen();
	}

	private static void drawScreenSprite(int level, int bgNumber) {
		drawBackground(level);
		// A negative bgNumber draws only the background and leaves bounds as it was.
		if (bgNumber >= 0) {
			sprites[11].drawFrame(Viewport.graphics, bgNumber,
					halfWidth, halfHeight,
					0);
			bounds = getSpriteBounds(sprites[11], bgNumber);
		}
	}

	private static void drawBlinkingText(int color, int y, int fontIndex) {
		// Bit 512 of the clock flips every 512 ms, so the text shows for 512 ms and hides for 512
		// ms; the palette is reset to 0 after drawing.
		boolean flash = (System.currentTimeMillis() & 512L) != 0L;
		if (flash) {
			sprites[2].setPalette(color);
			String wrapped = sprites[2].wrapText(
					getText(29),
					screenWidth - 5);
			sprites[2].drawStringShadow(Viewport.graphics,
					wrapped, halfWidth, y, fontIndex);
			sprites[2].setPalette(0);
		}

	}

	private static int[] getSpriteBounds(SpriteSheet sprite, int frame) {
		int[] result = new int[4];
		sprite.getBounds(result, frame, 0, 0, 0);
		// The third and fourth entries become extents relative to the first two: {10, 20, 50, 60}
		// becomes {10, 20, 40, 40}.
		result[2] -= result[0];
		result[3] -= result[1];
		return result;
	}

	private static String replaceFirstChar(String source, String value) {
		// Only the first 'x' is replaced: "x2" with "5" gives "52", and a source without 'x' is
		// returned as it is.
		int idx = source.indexOf('x');
		if (idx < 0)
			return source;
		String head = source.substring(0, idx);
		String tail = source.substring(idx + 1);
		StringBuffer sb = new StringBuffer();
		sb.append(head);
		sb.append(value);
		sb.append(tail);
		return sb.toString();
	}

    /**
     * Draws one of two end-of-hand views: with cardsLeft at 1 a score table (or only a strip and
     * blinking text when canDraw() is false), otherwise the overlaySprite animation and, once it
     * ends, a caption under it.
     */
    private static void drawResults() {
        int n, x, y;

        if(cardsLeft == 1) {
            // таблица результатов
            if(!canDraw()) {
                // The strip starts 10 pixels above bottomRow and is 15 high, so the blinking text
                // centred on bottomRow sits on it.
                setColor(941240);
                Viewport.graphics.fillRect(0, footerY - 10,
                        screenWidth, 15);
                drawBlinkingText(0, footerY, Graphics.HCENTER | Graphics.VCENTER);
            } else {
                setRedraw(false);
                drawScreenSprite(56, 1);
                sprites[2].drawString(Viewport.graphics, getText(57),
                        2 * 40, 40, Graphics.HCENTER | Graphics.VCENTER);
                sprites[2].drawString(Viewport.graphics, getText(58),
                        3 * 40 + 20, 40, Graphics.HCENTER | Graphics.VCENTER);
                // Rows start at centerTop and move down 29 pixels for each player shown.
                int rowY = menuTopY;
                // один проход сортировки: лидер по очкам поднимается наверх
                if(!checkFlag64()) {
                    if(currentItem != null) {
                        // Each call makes one pass from the last row up, so the highest score
                        // rises to the top and repeated calls finish the sort. Example: order
                        // {0,1,2,3} with scores 5, 9, 3, 12 swaps three times and ends as
                        // {3,0,1,2}.
                        for(x = 3; x > 0; x--) {
                            if(cardXPositions[cardDrawOrder[x]] > cardXPositions[cardDrawOrder[x - 1]]) {
                                y = cardDrawOrder[x];
                                cardDrawOrder[x] = cardDrawOrder[x - 1];
                                cardDrawOrder[x - 1] = y;
                            }
                        }
                    }
                }
                for(n = 0; n < 4; n++) {
                    Player item = players[cardDrawOrder[n]];
                    // Players of type 2 are skipped and take no row, so later rows move up.
                    if(item.type != 2) {
                        sprites[3].setPalette(5);
                        sprites[3].drawString(Viewport.graphics, item.name,
                                40 * 2, rowY, Graphics.HCENTER | Graphics.VCENTER);
                        sprites[3].setPalette(0);
                        sprites[3].drawString(Viewport.graphics, formatScore(cardXPositions[
                                        cardDrawOrder[n]]),
                                40 * 2 + 60, rowY, Graphics.HCENTER | Graphics.VCENTER);
                        rowY += 29;
                    }
                }
                // Without currentItem the table is drawn with no caption or blinking text.
                if(currentItem == null)
                    return;
                sprites[2].setPalette(0);
                // With dealRotate the caption is the player's name followed by text 232; otherwise
                // text 226 when currentItem has type 0 and 225 for any other type.
                if(dealRotate) {
                    sprites[2].drawString(Viewport.graphics, new StringBuffer().append(currentItem.name)
                                    .append(" ").append(
                                            getText(232)).
                                    toString(),
                            halfWidth,
                            screenHeight,
                            Graphics.BOTTOM |
                                    Graphics.HCENTER);
                } else {
                    if(currentItem.type == 0) {
                        sprites[2].drawString(Viewport.graphics, getText(226),
                                halfWidth, screenHeight,
                                Graphics.BOTTOM | Graphics.HCENTER);
                    } else {
                        sprites[2].drawString(Viewport.graphics, getText(225),
                                halfWidth, screenHeight,
                                Graphics.BOTTOM | Graphics.HCENTER);
                    }
                }
                drawBlinkingText(0, footerY, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        else if(overlaySprite.animation >= 0) {
            drawScreenSprite(-1, -1);
            overlaySprite.draw();
            overlaySprite.animate(80);
            // The caption waits until the animation ends; its y is halfHeight plus half the sum of
            // bounds entries 1 and 3 of the current frame, plus 15.
            if(overlaySprite.isFinished()) {
                // границы текущего кадра, под ним выводится надпись
                int[] offs = new int[4];
                sprites[5].setPalette(1);
                overlaySprite.sheet.getBounds(offs,
                        overlaySprite.sheet.frameIndex(overlaySprite.animation,
                                overlaySprite.frame),
                        0, 0, 0);
                if(overlaySprite.animation == 2)
                    sprites[5].drawString(Viewport.graphics, getText(226),
                            halfWidth,
                            halfHeight + ((offs[1] + offs[3]) >> 1) + 15, Graphics.HCENTER | Graphics.VCENTER);
                else if(overlaySprite.animation == 1)
                    sprites[5].drawString(Viewport.graphics, getText(225),
                            halfWidth,
                            halfHeight + ((offs[1] + offs[3]) >> 1) + 15, Graphics.HCENTER | Graphics.VCENTER);
                drawBlinkingText(0, footerY, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }

    // ------------ //
    // ИГРОВОЙ ЦИКЛ //
    // ------------ //

    private static void syncScores() { // меняем количество очков игроков
        // The currentPlayer snapshot is taken before the loop, so in the default mode it holds the
        // score before this hand's points are added.
        cardYPositions[currentPlayer] =
                cardXPositions[currentPlayer];
        for(int i = 0; i < 4; i++)
            if(i != currentPlayer) {
                for(Unit item = boards[i].head;
                    item != null; item = item.nextUnit) {
                    // With bit 64 each other player adds the points of the cards on its own board;
                    // otherwise all of them go to currentPlayer. Example: others holding a 5 and a
                    // type 12 card give 5 + 20 = 25.
                    if(checkFlag64())
                        cardXPositions[i] += cardPoints(item.type);
                    else
                        cardXPositions[currentPlayer]
                                += cardPoints(item.type);
                }
                cardYPositions[i] =
                        cardXPositions[i];
            }
    }

    /**
     * Clears totals, then handSizes and all three cellGrid rows, one row per capLevel.
     */
    private static void clearScoreTables() { // очищаем таблицы результатов (ходов)
        for(int i = 0; i < 4; i++) {
            cardWidths[i] = 0;
            angleCoords[i] = 0;
        }
        for(int i = 0; i < 3; i++) {
            handSizes[i] = 0;
            for(int j = 0; j < 4; j++)
                cellGrid[i][j] = 0;
        }
    }

    /**
     * currentPlayer's points stay 0, so it ranks ahead of anyone holding cards.
     */
    private static void rankPlayers() {
        int[] scores = {0, 0, 0, 0};
        for(int i = 0; i < 4; i++) // считаем очки у каждого игрока
            if(i != currentPlayer)
                for(Unit item = boards[i].head; // по всем картам игрока
                    item != null; item = item.nextUnit) {
                    scores[i] += cardPoints(item.type);
                }
        resetOrder(); // 0 1 2 3
        assignRanks(scores);
    }

    private static void computeTotals() { // расчитываем общее количество очков всех игроков
        rankPlayers();
        // n always evaluates to 0, so each total is card points plus placement bonus and handSizes
        // receives 0.
        int n = 0 - activePlayerIndex * 0,
                x, y;
        if(n < 0)
            n = 0;
        for(int i = 0; i < 4; i++) {
            // countCards refreshes cardCount before it is read.
            players[i].countCards();
            x = players[i].cardCount * 100; // 100 очков за каждую карту
            y = 0; // бонус за место
            // Bonus by rank: rank 0 gets 1400, rank 1 gets 900 (400 when bonusTime is 1), rank 2
            // gets 400 and rank 3 nothing; e.g. a bonus count of 3 at rank 1 gives 300 + 900 =
            // 1200.
            if(bonusTime != 2) {
                switch(cardDrawOrder[i]) {
                    case 0:
                        y = 1400;
                        if(bonusTime == 1)
                            y = 1400;
                        break;
                    case 1:
                        y = 900;
                        if(bonusTime == 1)
                            y = 400;
                        break;
                    case 2:
                        y = 400;
                        break;
                    case 3:
                        y = 0;
                        break;
                    default:
                        break;
                }
            } else if(currentPlayer != 0 && currentPlayer != 2) {
                // командный счёт: игроки 0 и 2 против 1 и 3
                if(i != 0 && i != 2)
                    y = 1400;
                else
                    y = 400;
                cardDrawOrder[0] = 2;
            } else {
                if(i != 0 && i != 2)
                    y = 400;
                else
                    y = 1400;
                cardDrawOrder[0] = 0;
            }
            if(i == 0) { // запоминаем результаты расчётов
                baseScore = x;
                drawPileSize = y;
            }
            angleCoords[i] = x + n + y;
            // capLevel picks the cellGrid row, and only rows 0..2 exist.
            cellGrid[capLevel][i] = angleCoords[i];
        }
        handSizes[capLevel] = n;
    }

    /**
     * Rank counts the active players with fewer points, with ties going to the lower index.
     * Example: all active with scores {0,15,4,15} gives ranks {0,2,1,3}.
     */
    private static void assignRanks(int[] scores) { // назначение сортированного порядка результатов
        for(int i = 0; i < 4; i++) {
            cardDrawOrder[i] = 0;
            // выбывший игрок всегда последний
            if(players[i].type == 2)
                cardDrawOrder[i] = 3;
            else
                for(int j = 0; j < 4; j++)
                    if((scores[i] > scores[j] &&
                            players[j].type != 2) ||
                            (scores[i] == scores[j] &&
                                    players[j].type != 2 && j < i))
                        cardDrawOrder[i]++;
        }
    }

    /**
     * Highest of player 0's totals across the three capLevel rows.
     */
    private static int maxFirstColumn() {
        int max;
        max = cellGrid[0][0];
        if(max < cellGrid[1][0])
            max = cellGrid[1][0];
        if(max < cellGrid[2][0])
            max = cellGrid[2][0];
        return max;
    }

    private static void resetOrder() { // сбрасываем порядок результатов
        for(int i = 0; i < 4; i++)
            cardDrawOrder[i] = i;
    }

    private static void clearTotals() { // сбрасываем общее количество очков всех игроков
        for(int i = 0; i < 4; i++)
            angleCoords[i] = 0;
    }

    /**
     * Sets every score to player 0's, so allBelowFirst is false right after.
     */
    private static void copyFirstScore() { // придаём одинаковый результат всем игрокам
        for(int i = 1; i < 4; i++)
            cardXPositions[i] = cardXPositions[0];
    }

    /**
     * Also restores the identity order that drawResults uses as rows.
     */
    private static void resetScores() { // сбрасываем результаты игроков
        for(int i = 0; i < 4; i++) {
            cardXPositions[i] = 0;
            cardDrawOrder[i] = i;
        }
    }

    /**
     * Does nothing while paused; otherwise picks the next state for maxItems, where loadState(6,
     * 2) ends the game and startMatch deals another hand, and then always calls handleMenuAction.
     */
    private static void runPhase() {
        if(isPaused)
            return;
        boolean atEnd;
        switch(maxItems) {
            case 0:
                if(anyReachedTarget()) // предел очков -> конец игры
                    loadState(6, 2);
                else {
                    startRound();
                    setSoftKeys(-1, -2);
                }
                break;
            case 1:
                // Phase 1 counts rounds in drawsLeft and failed hands in lastResult; each limit
                // ends the game.
                atEnd =
                        allBelowFirst();
                // все соперники отстали от первого игрока
                if(atEnd) {
                    drawsLeft++;
                    lastResult = 0;
                    // Reaching maxRoundCount ends the game and undoes the increment; e.g. with
                    // limit 3, drawsLeft goes 2 → 3 → ends → back to 2.
                    if(drawsLeft >= maxRoundCount) {
                        loadState(6, 2);
                        drawsLeft--;
                        lastResult = 0;
                        copyFirstScore();
                    }
                    else {
                        copyFirstScore();
                        loadStateWith(15, 7,
                                1, colorBuffer[drawsLeft],
                                false);
                        animFrames = -1;
                        updateFade(true);
                    }
                } else {
                    lastResult++;
                    if(lastResult >= colIndex) {
                        loadState(6, 2);
                        lastResult = 0;
                        copyFirstScore();
                    }
                    else {
                        // Passing true replaces the whole bit set with this round's colorBuffer
                        // entry before the retry.
                        addFlags(colorBuffer[drawsLeft],
                                true);
                        startRound();
                        setSoftKeys(-1, -2);
                    }
                }
                break;
            case 2:
                // With bit 64 the game ends when player 0 has type 2 or all three others do;
                // without it the score limit decides, as in phase 0.
                if(checkFlag64()) {
                    if(players[0].type == 2) {
                        loadState(6, 2);
                    }
                    // выбыли все соперники -> закончить игру
                    else if(players[1].type == 2 && players[2].type == 2 && players[3].type == 2) {
                        loadState(6, 2);
                    }
                    else {
                        startRound();
                        setSoftKeys(-1, -2);
                    }
                } else {
                    if(anyReachedTarget())
                        loadState(6, 2);
                    else {
                        startRound();
                        setSoftKeys(-1, -2);
                    }
                }
                break;
            case 3:
                loadState(6, 2);
                break;
            default:
                break;
        }
        handleMenuAction(0, bannerIndex, true);
    }

    /**
     * Only the first player in index order at or over the threshold sets comboActive; with none,
     * comboActive is left unchanged.
     */
    private static boolean anyReachedTarget() { // достиг ли кто-нибудь предела очков
        boolean result = false;
        for(int i = 0; i < 4; i++) {
            if(cardXPositions[i] >= threshold) {
                if(players[i].type == 0)
                    comboActive = true;
                else
                    comboActive = false;
                result = true;
                break;
            }
        }
        return result;
    }

    private static void setTarget(int threshold) {
        Game.threshold = threshold;
    }

    /**
     * True only in phase 1 and only when players 1..3 all have strictly fewer points than player
     * 0; a tie gives false.
     */
    private static boolean allBelowFirst() {
        if(currentPhase() != 1)
            return false;
        boolean todo = true;
        for(int i = 1;
            i < 4; i++) {
            if(cardXPositions[i] >= cardXPositions[0]) {
                todo = false;
                break;
            }
        }
        return todo;
    }

    /**
     * Leaving phase 1 zeroes drawsLeft, and any phase other than 2 clears isDirty and
     * isConfirmDialog.
     */
    private static void setPhase(int i) {
        maxItems = i;
        if(maxItems != 1)
            drawsLeft = 0;
        if(maxItems != 2) {
            isDirty = false;
            isConfirmDialog = false;
        }
    }

    private static int currentPhase() {
        return maxItems;
    }

    private static void addFlags(int flags, boolean clear) {
        if(clear)
            clearFlags();
        bufIndex |= flags;
    }

    private static void clearFlags() {
        bufIndex =
                0;
    }

    /**
     * Bit 1 gates tryAdvance and changes what type 12 and 14 cards do in updateMove.
     */
    public static boolean checkFlag1() {
        if((bufIndex & 1) != 0)
            return true;
        return false;
    }

    /**
     * Returns false without calling hasValueAt when bit 1 is clear.
     */
    private static boolean tryAdvance(Placement var, int type) {
        if(checkFlag1())
            if(var.hasValueAt(type, 0,
                    true)) {
                return true;
            }
        return false;
    }

    /**
     * Bit 4 enables the pile hit test in tryPlaceFrom.
     */
    private static boolean checkFlag4() {
        if((bufIndex & 4) != 0)
            return true;

        return false;
    }

    /**
     * Bit 8 makes a type 10 card set hardMode instead of passing the turn.
     */
    private static boolean checkFlag8() {
        if((bufIndex & 8) != 0)
            return true;

        return false;
    }

    private static boolean checkFlag16() {
        if((bufIndex & 16) != 0)
            return true;

        return false;
    }

    /**
     * Bit 64 selects per-player scoring in syncScores, the row sort in drawResults and the
     * elimination check in runPhase.
     */
    private static boolean checkFlag64() {
        if((bufIndex & 64) != 0)
            return true;

        return false;
    }

    /**
     * Arms the countdown and marks each hand card matching the track's top card with a shadow: by
     * type and side once a pile was hit, by type alone otherwise. The last match's slot ends up in
     * cursorIndex, which stays 0 when nothing matches.
     */
    private static void startMove(int max, Player player)
    {
        bufSize = max;
        player.blocked = true;
        player.cursorIndex = 0;
        Placement var = player.hand;
        player.pointAt(cursorX3, cursorY2);
        for(int j = 0; j < var.size; j++) {
            Unit elem = var.getNode(j);
            if(isMoveActive()) {
                if(elem.type == currentTrack.tail.type &&
                        elem.side == currentTrack.tail.side) {
                    // A shadow is created only once per card and kept until endMove.
                    if(elem.shadow == null) {
                        elem.shadow = new Sprite();
                        elem.shadow.setSheet(sprites[35]);
                        elem.shadow.setAnimation(0, -1);
                    }
                    player.cursorIndex = elem.slot;
                }
            } else if(elem.type ==
                    currentTrack.tail.type) {
                if(elem.shadow == null) {
                    elem.shadow = new Sprite();
                    elem.shadow.setSheet(
                            sprites[35]);
                    elem.shadow.setAnimation(0, -1);
                }
                player.cursorIndex = elem.slot;
            }
        }
    }

    /**
     * Stops the countdown and drops every shadow that startMove attached.
     */
    private static void endMove(Player player) {
        bufSize =
                0;
        player.blocked = false;
        Placement buf = player.hand;
        for(int j = 0; j < buf.size; j++) {
            Unit elem;
            elem = buf.getNode(j);
            if(elem.shadow != null)
                elem.shadow = null;
        }
    }

    private static void setPlayerFlag(Player player, boolean value) {
        player.moveDone =
                value;
    }

    /**
     * Does nothing until the countdown hits zero. Then, if a pile was hit, it resolves the top
     * card: types up to 9, 11 and 12 pass the turn to the player after the selected one, 11 adding
     * mustPass and 12 pendingDraw; 10 reverses direction; 13 and 14 give the turn to the selected
     * player to choose a colour, 14 also marking the next player with pendingWild.
     */
    private static void updateMove(Player player) {
        bufSize--;
        Player item;
        if(bufSize <= 0) {
            if(isMoveActive()) {
                if(currentTrack.tail.type <= 9) {
                    frameCounter = 10;
                    players[currentPlayer].deactivate();
                    currentPlayer =
                            nextPlayerFrom(selectedIndex());
                    players[currentPlayer].beginTurn();
                }
                else if(currentTrack.tail.type == 11) {
                    frameCounter = 10;
                    players[currentPlayer].deactivate();
                    currentPlayer =
                            nextPlayerFrom(selectedIndex());
                    players[currentPlayer].beginTurn();
                    players[currentPlayer].mustPass = true;
                }
                else if(currentTrack.tail.type == 10) { // смена направления
                    clockwise = !clockwise;
                    frameCounter =
                            10;
                    if(checkFlag8()) {
                        hardMode = true;
                    } else {
                        players[currentPlayer].deactivate();
                        currentPlayer =
                                nextPlayerFrom(selectedIndex());
                        players[currentPlayer].beginTurn();
                    }
                    directionSprite.setAnimation(8, 1);
                }
                else if(currentTrack.tail.type == 12) {
                    frameCounter = 10;
                    players[currentPlayer].deactivate();
                    currentPlayer =
                            nextPlayerFrom(selectedIndex());
                    players[currentPlayer].beginTurn();
                    players[currentPlayer].pendingDraw = true;
                    // Without bit 1 the track is advanced right away.
                    if(!checkFlag1())
                        advanceTrack(currentTrack, false);
                }
                else if(currentTrack.tail.type == 13) {
                    players[currentPlayer].deactivate();
                    currentPlayer =
                            selectedIndex();
                    players[currentPlayer].beginTurn();
                    setPendingState(4);
                    item =
                            players[currentPlayer];
                    item.choosingColor = true;
                    item.colorChosen = false;
                }
                else if(currentTrack.tail.type == 14) {
                    players[currentPlayer].deactivate();
                    currentPlayer =
                            selectedIndex();
                    players[currentPlayer].beginTurn();
                    setPendingState(4);
                    players[nextPlayerFrom(currentPlayer)].pendingWild = true;
                    players[nextPlayerFrom(currentPlayer)].pointAt(14, -1);
                    item = players[currentPlayer];
                    item.choosingColor = true;
                    item.colorChosen = false;
                    // With bit 1 the animation starts and the moving player is marked done at
                    // once.
                    if(checkFlag1()) {
                        reduceOffset(
                                4);
                        setPlayerFlag(player, true);
                    }
                }
                endMove(player);
                clearMove();
            }
            else {
                // With no pile hit only a type 14 top card starts pending state 6; the player is
                // always marked done.
                if(currentTrack.tail.type == 14) {
                    frameCounter = 10;
                    setPendingState(6);
                    reduceOffset(4);
                }
                endMove(
                        player);
                setPlayerFlag(player, true);
            }
        }
    }

    /**
     * With bit 4 set, marks playerA as selected and tests the cursor against the other players'
     * boards in turn order, then playerA's own; the first hit becomes hovered and sets isChecked.
     * With no hit it returns false but leaves playerA selected.
     */
    private static boolean tryPlaceFrom(int playerA) {
        if(!checkFlag4())
            return false;
        setSelected(playerA);
        int playerB;
        // проверяем остальных игроков по очереди
        for(playerB = nextPlayerFrom(playerA); playerB != playerA; playerB = nextPlayerFrom(playerB)) {
            if(boards[playerB].containsPair(cursorX3, cursorY2)) {
                setHovered(playerB);
                isChecked = true;
                if(playerB != 0)
                    showPlayerLabel(playerB);
                return true;
            }
        }
        // своя стопка проверяется последней
        if(boards[playerA].containsPair(cursorX3,
                cursorY2)) {
            setHovered(playerA);
            isChecked = true;
            // After the loop playerB equals playerA, so the label is shown unless playerA is 0.
            if(playerB != 0)
                showPlayerLabel(playerA);
            return true;
        }
        return false;
    }

    public static boolean isMoveActive()
    {
        return isChecked;
    }

    /**
     * Must follow a finished move so the next hit test starts with no selection or hover.
     */
    public static void clearMove() {
        isChecked =
                false;
        setSelected(-1);
        setHovered(-1);
    }

    /**
     * Seat 0 puts the label low, 1 left, 2 high and 3 right; any other value sets the text but
     * keeps the old position.
     */
    private static void showPlayerLabel(int a) {
        hintText = getText(221);
        if(a == 0)
            setLabelPos(halfWidth, screenHeight * 3 / 4 - 5);
        else if(a == 1)
            setLabelPos(screenWidth / 4 + 25, halfHeight);
        else if(a == 2)
            setLabelPos(halfWidth, screenHeight / 4 + 5);
        else if(a == 3)
            setLabelPos(screenWidth * 3 / 4 - 25, halfHeight);
    }

    private static void setSelected(int what) {
        lastDrawnCardId = what;
    }

    private static int selectedIndex() {
        return lastDrawnCardId;
    }

    private static void setHovered(int what) {
        buttonDown = what;
    }

    private static int hoveredIndex() {
        return buttonDown;
    }

    /**
     * Types up to 9 score their own value, 10..12 score 20, 13 and 14 score 50, anything higher 0.
     */
    private static int cardPoints(int type) {
        int result = 0;
        if(type <= 9)
            result = type;
        else if(type <= 12)
            result = 20;
        else if(type <= 14)
            result = 50;
        return result;
    }

    /**
     * From 1000 up, a dot goes before the last three digits, which are padded to three: 12345 →
     * "12.345", 1005 → "1.005". Smaller values, negatives included, print plain.
     */
    private static String formatScore(int val) {
        int tmp;
        StringBuffer buffer;
        String str = new StringBuffer().append("").append(val).toString();
        // отделяем тысячи точкой
        if(val >= 1000) {
            buffer = new StringBuffer();
            buffer.append(val / 1000);
            buffer.append(".");
            tmp = val %
                    1000;
            buffer.append(tmp / 100);
            tmp =
                    tmp % 100;
            buffer.append(tmp / 10);
            buffer.append(tmp % 10);
            str = buffer.toString();
        }
        return str;
    }

    private static void setLabelPos(int x2, int y2) {
        hintX = x2;
        hintY = y2;
    }

    private static void setAnnouncePos(int x2, int y2) {
        announceX =
                x2;
        announceY = y2;
    }

    private static void setSlotOccupied(
            int slot, boolean isOccupied) {
        players[slot].highlighted = isOccupied;
    }

    /**
     * With Ace true, counts the entries at the front of activeItem whose type is above 9, stopping
     * at the first one of 9 or less; with false it returns 0.
     */
    public static int countLeading(boolean Ace) {
        int result = 0;
        if(Ace) {
            result = 0;
            while(activeItem.
                    getNode(result).type > 9)
                result++;
        }
        return result;
    }

    /**
     * Builds the bonus grid: 4 rows by 3 columns (12 cells, 6 pairs), or by 2 (8 cells, 4 pairs)
     * when bonusUnlocked and capPhase is 0. Cards are made in consecutive pairs in row-major order
     * and then scattered by random swaps; every cell starts face down.
     */
    private static void initBoard()
    {
        gridRows = 4;
        if(bonusUnlocked && capPhase == 0)
            endIndex = 2;
        else
            endIndex = 3;
        cells = new Unit[gridRows][endIndex];
        cellOwners = new int[gridRows][endIndex];
        lineHeight = 55;
        // Centres the columns along y; e.g. screenHeight 320 with 3 columns gives (320 - 246) / 2
        // = 37.
        lineWidth = (screenHeight - 82 * endIndex) / 2;
        roundCount = cursorIndex = buttonRegion[capPhase];
        finished = false;
        firstPress =
                false;
        isPressed = false;
        dirty = true;
        arrowActive = true;
        buttonRegionB = new int[2];
        buttonRegionC = new int[2];
        SpriteSheet tempSprite = sprites[20];
        buttonRegionB[0] = buttonRegionB[1] = 0;
        buttonRegionC[0] = buttonRegionC[1] = -1;
        // последняя сгенерированная карта, её кладём в следующую ячейку парой
        int akey = -1;
        int asuit = -1;
        int position = 1;
        // Marks value/suit pairs already used so no two pairs share a card; the loop redraws until
        // an unused pair comes up.
        int[][] all = new int[10][4]; // уже выданные сочетания значения и масти
        for(int i = 0; i < 10; i++)
            for(int j = 0; j < 4; j++)
                all[i][j] = -1;

        for(int i = 0; i < gridRows; i++)
            for(int j = 0; j < endIndex; j++) {
                cells[i][j] = new Unit();
                // первая карта пары
                if((position % 2) != 0) {
                    boolean continueFlag = false;
                    do {
                        int inner = Viewport.randomInt(0, 9);
                        int suit = Viewport.randomInt(0, 3);
                        if(all[inner][suit] == -1) {
                            all[inner][suit] = 1;
                            cells[i][j].type = inner;
                            cells[i][j].side = suit;

                            akey = cells[i][j].type;
                            asuit = cells[i][j].side;
                            continueFlag = true;
                        }
                    }
                    while(!continueFlag);
                }
                // вторая карта пары
                else {
                    cells[i][j].type = akey;
                    cells[i][j].side = asuit;
                }
                cellOwners[i][j] = -1;

                position++;
            }

        cellWidth = tempSprite.frameWidth(0);
        cellHeight = tempSprite.frameHeight(0);
        bounceOffset =
                cellWidth + 5;
        bounceTimer = cellHeight + 5;

        int[][] gridY = new int[gridRows][endIndex];
        int[][] gridX = new int[gridRows][endIndex];
        for(int i = 0; i < gridRows; i++)
            for(int j = 0; j < endIndex; j++) {
                // Rows step along x by cell width plus 5 and columns along y by cell height plus
                // 5; e.g. with cellWidth 30, row 2 sits at x = 55 + 2 * 35 = 125.
                gridY[i][j] = lineHeight + i *
                        bounceOffset;
                gridX[i][j] = lineWidth + j * bounceTimer;
                cells[i][j].posX =
                        gridY[i][j];
                cells[i][j].posY = gridX[i][j];
            }
        // перемешиваем карты: 12 случайных обменов
        for(int i = 0; i < 12; i++) {
            int randrow = Viewport.randomInt(0, gridRows);
            int randcol =
                    Viewport.randomInt(0, endIndex);
            int randrow2 = Viewport.randomInt(0, gridRows);
            int randcol2 =
                    Viewport.randomInt(0, endIndex);
            swapCells(cells[randrow][randcol],
                    cells[randrow2][randcol2]);
        }
    }

    private static void swapCells(Unit a, Unit b) {
        int ty = a.type;
        int su = a.side;
        a.type = b.type;
        a.side = b.side;
        b.type = ty;
        b.side = su;
    }

    // -------------------------------------------------- //
    // отрисовка поля
    // -------------------------------------------------- //
    private static void drawBoardCells() {
        // Face-up cells use sheet 21 with the suit as palette and the value as frame; face-down
        // cells use frame 0 of sheet 20.
        for(int i = 0; i < gridRows; i++)
            for(int j = 0; j < endIndex; j++) {
                if(cellOwners[i][j] == 1) {
                    sprites[21].setPalette(cells[i][j].side);
                    sprites[21].drawFrame(Viewport.graphics, cells[i][j].type,
                            cells[i][j].posX, cells[i][j].posY,
                            0);
                }
                // карта закрыта
                else if(cellOwners[i][j] == -1) {
                    sprites[20].drawFrame(Viewport.graphics, 0,
                            cells[i][j].posX, cells[i][j].posY,
                            0);
                }
            }
    }

    /**
     * True only when a cell is selected in buttonRegionC and has the same value and suit as the
     * cell at pos.
     */
    private static boolean matchesSelected(int[] pos) {
        if(buttonRegionC[0] != -1) {
            if(buttonRegionC[1] != -1) {
                // совпадение по значению и масти
                if(cells[buttonRegionC[0]][buttonRegionC[1]].type ==
                        cells[pos[0]][pos[1]].
                                type &&
                        cells[buttonRegionC[0]][buttonRegionC[1]].side == cells[pos[0]][pos[1]].
                                side)
                    return true;
            }
        }
        return false;
    }

    /**
     * True once every cell is face up.
     */
    private static boolean allMatched() {
        for(int i = 0; i <
                gridRows; i++)
            for(int j = 0; j < endIndex; j++)
                if(cellOwners[i][j] != 1)
                    return false;
        return true;
    }

    /**
     * Face-up cells halved give found pairs; the smaller board adds 2, so a cleared board scores 6
     * pairs either way: 4 + 2 = 6 → 3000.
     */
    private static int scoreForMatches() {
        int match = 0;
        // подсчитываем открытые ячейки
        for(int i = 0; i < gridRows; i++)
            for(int j = 0; j < endIndex; j++)
                if(cellOwners[i][j] == 1)
                    match++;
        match /= 2;
        if(capPhase == 0 && bonusUnlocked)
            match += 2;
        return match * 500;
    }

    /**
     * Unlike scoreForMatches there is no +2 for the smaller board, so its cleared board (4 pairs)
     * reads entry 20 while the larger one (6 pairs) reads entry 18.
     */
    private static int bonusForMatches() {
        int match = 0;
        // подсчитываем открытые ячейки
        for(int i = 0; i < gridRows; i++)
            for(int j = 0; j < endIndex; j++)
                if(cellOwners[i][j] == 1)
                    match++;
        // бонус зависит от количества найденных пар
        switch(match / 2) {
            case 0:
            case 1:
            case 2:
            case 3:
                return colorTable[capPhase][bonusLevel][21];
            case 4:
                return colorTable[capPhase][bonusLevel][20];
            case 5:
            case 6:
                return colorTable[capPhase][bonusLevel][18];
            default:
                return 0;
        }
    }

    /**
     * Picks two distinct random cells, marks both as revealed, and makes the second one the cursor
     * and the first one the pending pick. The retry loop only guarantees that the cells differ, so
     * on a grid of a single cell it would never end.
     */
    private static void placeStartMarkers() {
        int[] pos1 = new int[2];
        int[] pos2 = new int[2];
        pos1[0] = Viewport.randomInt(0, gridRows);
        pos1[1] = Viewport.randomInt(0, endIndex);
        do {
            pos2[0] = Viewport.randomInt(0, gridRows);
            pos2[1] = Viewport.randomInt(0, endIndex);
        } while (pos2[0] == pos1[0] && pos2[1] == pos1[1]);

        // buttonRegionC keeps the first random cell, so event 1 can hide both cells once the
        // reveal time runs out.
        buttonRegionC[0] = pos1[0];
        buttonRegionC[1] = pos1[1];
        buttonRegionB[0] = pos2[0];
        buttonRegionB[1] = pos2[1];
        cellOwners[pos1[0]][pos1[1]] = 1;
        cellOwners[pos2[0]][pos2[1]] = 1;
    }

    /**
     * Draws one 8×16 bar per round, stacked 18 px apart, then repaints the top roundCount -
     * cursorIndex inner fills in grey; with roundCount 5 and cursorIndex 3, the first two bars
     * turn grey and three stay green.
     */
    private static void drawRoundMarkers(int x, int y) {
        int startY = y;
        for (int i = 0; i < roundCount; i++) {
            Viewport.graphics.setColor(0x000000);
            Viewport.fillRect(Viewport.graphics, x, y, 8, 16);
            Viewport.graphics.setColor(0x00FF00);
            Viewport.fillRect(Viewport.graphics, x + 1, y + 1, 6, 14);
            y += 18;
        }
        y = startY;
        // grey out the rounds already used up
        for (int i = 0; i < roundCount - cursorIndex; i++) {
            Viewport.graphics.setColor(0x737373);
            Viewport.fillRect(Viewport.graphics, x + 1, y + 1, 6, 14);
            y += 18;
        }
    }

    /**
     * Drives the reveal game; event 0 or event 6 with currentLevel 24 starts a round, event 1
     * handles timing and input, and event 2 draws and ends the game. markerZ holds the reveal
     * duration in ms: markerY is used for the opening preview, and markerX is used after a missed
     * pair.
     */
    private void handleStateEvent(int event) throws Exception {
        if (event == 0) {
            setSoftKeys(-1, -2);
            idleTicks = 8;
            markerZ = markerX;
            // A round starts here only when previousScreen is 14, dragEnabled is false and
            // arrowActive is set; in every other case dialog 425 is shown instead.
            if (previousScreen == 14 && !dragEnabled) {
                if (arrowActive) {
                    placeStartMarkers();
                    arrowActive = false;
                    isPressed = true;
                    dirty = true;
                    startTime = System.currentTimeMillis();
                    // The opening preview uses the markerY duration instead of the markerX default
                    // set above.
                    markerZ = markerY;
                }
            } else {
                dragEnabled = false;
                showDialog(-1, 425, 1, 22);
            }
        }

        if (event == 6) {
            int iInputMsg = currentLevel;
            Viewport.log("INPUT_MSG (connecting) - iInputMsg: " + iInputMsg);
            switch (iInputMsg) {
                // Starts the round the same way event 0 does, but without the key check.
                case 24:
                    placeStartMarkers();
                    arrowActive = false;
                    isPressed = true;
                    dirty = true;
                    startTime = System.currentTimeMillis();
                    markerZ = markerY;
                    return;
                default:
                    break;
            }
        }
        if (event == 1) {
            if (exitRequested2) {
                return;
            }
            if (isPressed) {
                long timeNow = System.currentTimeMillis();
                // While isPressed is set, cells stay revealed until markerZ ms have passed since
                // startTime; only the pending pick is cleared, and the cursor keeps its cell.
                if (timeNow - startTime > markerZ) {
                    // hide the revealed cells again
                    cellOwners[buttonRegionC[0]][buttonRegionC[1]] = -1;
                    cellOwners[buttonRegionB[0]][buttonRegionB[1]] = -1;
                    buttonRegionC[0] = -1;
                    buttonRegionC[1] = -1;
                    dirty = true;
                    isPressed = false;
                    playSound(0, 15, false);
                }
            }
            if (finished) {
                return;
            }
            // Input codes from the three sources are combined with OR, so the comparisons below
            // expect only one source to report at a time.
            int keys = idleAction() | handleUnoTap() | hasPendingMenuEvent();
            // Code 18 raises cue 14, sets counters[5] and blocks for 300 ms; it is ignored once
            // the game has ended.
            if (keys == 18 && !firstPress) {
                focusedCardIndex = 16;
                changeState(14);
                counters[5] = 1;
                playSound(0, 4, false);
                try {
                    Thread.sleep(300L);
                } catch (Exception e) {
                }
            }
            // Input is ignored while cells are revealed or while the end of the game waits to be
            // drawn.
            if (isPressed || firstPress) {
                return;
            }
            // Before the cursor moves, a cell under it still in state 0 becomes -1, so drawCell
            // stops drawing it.
            if (keys != 11 && keys != 5 && cellOwners[buttonRegionB[0]][buttonRegionB[1]] == 0) {
                cellOwners[buttonRegionB[0]][buttonRegionB[1]] = -1;
            }
            // Index 0 is the screen column (posX grows with it), so codes 12 and 4 move right and
            // codes 10 and 3 move left, each stopping at the grid edge.
            if (keys == 12 || keys == 4) {
                if (buttonRegionB[0] < gridRows - 1) {
                    buttonRegionB[0]++;
                    dirty = true;
                }
            } else if (keys == 10 || keys == 3) {
                if (buttonRegionB[0] > 0) {
                    buttonRegionB[0]--;
                    dirty = true;
                }
            } else if (keys == 8 || keys == 1) {
                if (buttonRegionB[1] > 0) {
                    buttonRegionB[1]--;
                    dirty = true;
                }
            } else if (keys == 14 || keys == 2) {
                if (buttonRegionB[1] < endIndex - 1) {
                    buttonRegionB[1]++;
                    dirty = true;
                }
            } else if (keys == 5 || keys == 11) {
                // Picking a cell that is already revealed does nothing.
                if (cellOwners[buttonRegionB[0]][buttonRegionB[1]] == 1) {
                    return;
                }
                cellOwners[buttonRegionB[0]][buttonRegionB[1]] = 1;
                // When debugText returns false and a first pick exists, this is a miss: both cells
                // stay revealed for markerX ms and one attempt is used. When it returns false with
                // no first pick, the cursor cell becomes the first pick.
                if (!matchesSelected(buttonRegionB)) {
                    if (buttonRegionC[0] != -1 && buttonRegionC[1] != -1) {
                        isPressed = true;
                        startTime = System.currentTimeMillis();
                        markerZ = markerX;
                        cursorIndex--;
                        // Running out of attempts ends the game with result text 311.
                        if (cursorIndex == 0) {
                            firstPress = true;
                            cardsDealt = 311;
                        }
                    } else {
                        buttonRegionC[0] = buttonRegionB[0];
                        buttonRegionC[1] = buttonRegionB[1];
                        playSound(0, 10, false);
                    }
                } else {
                    buttonRegionC[0] = -1;
                    buttonRegionC[1] = -1;
                    playSound(0, 8, false);
                }
                // isStalemate ends the game with result 312; it is checked after every pick,
                // whatever the outcome.
                if (allMatched()) {
                    firstPress = true;
                    cardsDealt = 312;
                }
                dirty = true;
                clearPendingInput();
            }
        }
        if (event == 2) {
            if (exitRequested2) {
                return;
            }
            if (canDraw()) {
                if (redrawNeeded) {
                    drawBackground(269);
                }
                drawBoardCells();
                if (isPressed || redrawNeeded) {
                    drawRoundMarkers(MenuLayout.sideColumnX, 90);
                }
                // The end of the game is deferred for one draw, so the final state is painted
                // before finished is set.
                if (firstPress) {
                    finished = true;
                    firstPress = false;
                }
                redrawNeeded = false;
            }
            if (finished) {
                long timeNow = System.currentTimeMillis();
                // The result dialog opens only 700 ms after startTime. startTime is last set when
                // the round starts or when a miss happens.
                if (timeNow - startTime > 700L) {
                    cardWidths[0] = scoreForMatches();
                    flagIndex = bonusForMatches();
                    showDialog(-1, cardsDealt, 1, 5);
                    finished = false;
                    // The banner menu action fires at most once, because bonusUnlocked is cleared
                    // first, and only in capPhase 0.
                    if (bonusUnlocked && capPhase == 0) {
                        bonusUnlocked = false;
                        handleMenuAction(0, bannerIndex, true);
                    }
                }
            }
        }
    }

    /**
     * Builds a new 4×3 path-game grid with random cells and sets the countdown from
     * deltaTable[capPhase]. The countdown in handleTimerEvent only runs while isDebugMode is set,
     * and this method clears it.
     */
    private static void initLevel() {
        startTime = System.currentTimeMillis();
        int levelTime = deltaTable[capPhase];
        edgeY = levelTime;
        edgeX = edgeY;
        sizeX = 0;
        gridRows = 4;
        endIndex = 3;
        dealIndex = 0;
        isPaintReady = false;
        dirty = true;
        cells = new Unit[gridRows][endIndex];
        cellOwners = new int[gridRows][endIndex];
        edgeGrid = new int[gridRows * endIndex][2];
        buttonRegionB = new int[2];
        buttonRegionB[0] = -1;
        buttonRegionB[1] = -1;
        // Cell size comes from frame 0 of sprite sheet 20; adding 2 px leaves a gap between cells.
        SpriteSheet collectibleUnitCoin = sprites[20];
        cellWidth = collectibleUnitCoin.frameWidth(0);
        cellHeight = collectibleUnitCoin.frameHeight(0);
        lineWidth = cellWidth + 2;
        lineHeight = cellHeight + 2;
        for (int r = 0; r < gridRows; r++) {
            for (int c = 0; c < endIndex; c++) {
                cells[r][c] = new Unit();
                cells[r][c].type = Viewport.randomInt(0, 9);
                cells[r][c].side = Viewport.randomInt(0, 3);
                cellOwners[r][c] = 0;
            }
        }
        // Column r is drawn at x = 117 + r * lineWidth and row c at y = 60 + c * lineHeight; for
        // example, a 20 px wide frame gives lineWidth 22, so column 2 sits at x 161. The grid
        // starts at y 60, which is exactly below the HUD clip that handleTimerEvent uses.
        for (int r = 0; r < gridRows; r++) {
            for (int c = 0; c < endIndex; c++) {
                cells[r][c].posX = 117 + r * lineWidth;
                cells[r][c].posY = 60 + c * lineHeight;
            }
        }
        isDebugMode = false;
    }

    /**
     * Coordinates outside the grid are ignored; cells in state -1 are not drawn.
     */
    private static void drawCell(int x, int y) {
        if (x < 0 || y < 0 || x >= cellOwners.length || y >= cellOwners[x].length) {
            return;
        }
        // Palette side + 8 marks a cell as selected; a present cell uses that palette only while
        // the cursor is on it.
        if (cellOwners[x][y] == 1) {
            sprites[21].setPalette(cells[x][y].side + 8);
        } else if (cellOwners[x][y] == 0) {
            if (buttonRegionB[0] == x && buttonRegionB[1] == y) {
                sprites[21].setPalette(cells[x][y].side + 8);
            } else {
                sprites[21].setPalette(cells[x][y].side);
            }
        } else {
            return;
        }
        sprites[21].drawFrame(Viewport.graphics, cells[x][y].type, cells[x][y].posX, cells[x][y].posY, 0);
    }

    private void drawGrid() {
        for (int x = 0; x < gridRows; x++) {
            for (int y = 0; y < endIndex; y++) {
                drawCell(x, y);
            }
        }
        drawPath();
    }

    /**
     * Returns true when the given cell and the cursor cell share the same type or the same side.
     */
    private static boolean matchesSelection(int[] cell) {
        if (buttonRegionB[0] == -1 && buttonRegionB[1] == -1) {
            return false;
        }
        if ((cells[cell[0]][cell[1]].type == cells[buttonRegionB[0]][buttonRegionB[1]].type) || (cells[cell[0]][cell[1]].side == cells[buttonRegionB[0]][buttonRegionB[1]].side)) {
            return true;
        }
        return false;
    }

    /**
     * Handles the select key in the path game. With no active path, it starts one at the cursor.
     * Selecting the last path cell again completes the path, but only when the path has at least
     * two cells. Selecting any other cell drops the current path and starts a new one there.
     */
    private void handleSelection() {
        if (!isPaintReady) {
            isPaintReady = true;
            cellOwners[buttonRegionB[0]][buttonRegionB[1]] = 1;
            edgeGrid[dealIndex][0] = buttonRegionB[0];
            edgeGrid[dealIndex][1] = buttonRegionB[1];
            dealIndex++;
            playSound(0, 10, false);
        } else {
            if ((edgeGrid[dealIndex - 1][0] == buttonRegionB[0]) && (edgeGrid[dealIndex - 1][1] == buttonRegionB[1])) {
                if (dealIndex < 2) {
                    return;
                }
                isPaintReady = false;

                // The score is taken before dealIndex is reset, because addPathScore uses the path
                // length.
                addPathScore();
                for (int i = 0; i < dealIndex; i++) {
                    cellOwners[edgeGrid[i][0]][edgeGrid[i][1]] = -1;
                }
                dealIndex = 0;
                edgeGrid = new int[gridRows * endIndex][2];
                // Dropping has to come before refilling, so the -1 slots end up at the top of each
                // column before new random cells fill them.
                dropCells();
                refillCells();
                buttonRegionB[0] = -1;
                buttonRegionB[1] = -1;
                playSound(0, 8, false);
            } else {
                // discard the current path and start a new one at the cursor
                isPaintReady = false;
                for (int i = 0; i < dealIndex; i++) {
                    cellOwners[edgeGrid[i][0]][edgeGrid[i][1]] = 0;
                }
                dealIndex = 0;
                edgeGrid = new int[gridRows * endIndex][2];
                dirty = true;
                pageStart = -1;

                isPaintReady = true;
                cellOwners[buttonRegionB[0]][buttonRegionB[1]] = 1;
                edgeGrid[dealIndex][0] = buttonRegionB[0];
                edgeGrid[dealIndex][1] = buttonRegionB[1];
                dealIndex++;
                playSound(0, 10, false);
            }
        }
    }

    /**
     * Runs after each direction key while a path is active, and despite its name it extends the
     * path. If the cursor landed on a cell already in the path, the cursor jumps back to the
     * path's end and nothing is added. If the cell matches the path's last cell, it is appended.
     * Otherwise the whole path is discarded.
     */
    private void cancelSelection() {
        if (!isPaintReady) {
            return;
        }
        if (dealIndex < 1) {
            return;
        }
        for (int i = 0; i < dealIndex; i++) {
            if (buttonRegionB[0] == edgeGrid[i][0] && buttonRegionB[1] == edgeGrid[i][1]) {
                buttonRegionB[0] = edgeGrid[dealIndex - 1][0];
                buttonRegionB[1] = edgeGrid[dealIndex - 1][1];
                pageStart = -1;
                return;
            }
        }
        // A mismatch releases every path cell back to state 0, so those cells are not removed, and
        // it forces a full redraw.
        if (!matchesSelection(edgeGrid[dealIndex - 1])) {
            isPaintReady = false;
            for (int i = 0; i < dealIndex; i++) {
                cellOwners[edgeGrid[i][0]][edgeGrid[i][1]] = 0;
            }
            dealIndex = 0;
            edgeGrid = new int[gridRows * endIndex][2];
            dirty = true;
            redrawNeeded = true;
            pageStart = -1;
            return;
        }
        cellOwners[buttonRegionB[0]][buttonRegionB[1]] = 1;
        edgeGrid[dealIndex][0] = buttonRegionB[0];
        edgeGrid[dealIndex][1] = buttonRegionB[1];
        dealIndex++;
    }

    /**
     * Gives every cell in state -1 a new random type and side and puts it back in state 0.
     */
    private static void refillCells() {
        dirty = true;
        for (int r = 0; r < gridRows; r++) {
            for (int c = 0; c < endIndex; c++) {
                if (cellOwners[r][c] == -1) {
                    cells[r][c].type = Viewport.randomInt(0, 9);
                    cells[r][c].side = Viewport.randomInt(0, 3);
                    cellOwners[r][c] = 0;
                }
            }
        }
    }

    /**
     * Draws a 0x00A8EC line through the centres of consecutive path cells. Each segment is drawn
     * nine times with 1 px offsets to make it about 3 px thick. At least two points are needed.
     */
    private static void drawPath() {
        if (dealIndex < 2) {
            return;
        }
        int sX;
        int sY;
        int dX;
        int dY;
        sX = cells[edgeGrid[0][0]][edgeGrid[0][1]].posX + (cellWidth >> 1);
        sY = cells[edgeGrid[0][0]][edgeGrid[0][1]].posY + (cellHeight >> 1);
        sX += 0;
        sY -= 0;
        Viewport.graphics.setColor(0x00A8EC);
        for (int i = 1; i < dealIndex; i++) {
            dX = cells[edgeGrid[i][0]][edgeGrid[i][1]].posX + (cellWidth >> 1);
            dY = cells[edgeGrid[i][0]][edgeGrid[i][1]].posY + (cellHeight >> 1);
            dX += 0;
            dY -= 0;
            Viewport.drawLine(sX, sY, dX, dY);
            Viewport.drawLine(sX + 1, sY + 1, dX + 1, dY + 1);
            Viewport.drawLine(sX - 1, sY - 1, dX - 1, dY - 1);
            Viewport.drawLine(sX + 1, sY - 1, dX + 1, dY - 1);
            Viewport.drawLine(sX, sY + 1, dX, dY + 1);
            Viewport.drawLine(sX + 1, sY, dX + 1, dY);
            Viewport.drawLine(sX - 1, sY, dX - 1, dY);
            Viewport.drawLine(sX, sY - 1, dX, dY - 1);
            Viewport.drawLine(sX, sY + 1, dX, dY + 1);
            sX = dX;
            sY = dY;
        }
    }

    /**
     * For each column, scans from the bottom row up and counts -1 slots, moving each remaining
     * cell down by that count. For example, rows [0, -1, 0] from top to bottom become [-1, 0, 0].
     * Only type and side move; each slot keeps its own screen position.
     */
    private static void dropCells() {
        for (int x = 0; x < gridRows; x++) {
            int blanks = 0;
            for (int y = endIndex - 1; y >= 0; y--) {
                if (cellOwners[x][y] == -1) {
                    blanks++;
                } else if (blanks > 0) {
                    cellOwners[x][y + blanks] = 0;
                    cellOwners[x][y] = -1;
                    cells[x][y + blanks].type = cells[x][y].type;
                    cells[x][y + blanks].side = cells[x][y].side;
                }
            }
        }
    }

    /**
     * Adds 15 times the triangular number of the path length to the score; for example, a path of
     * 3 cells adds 15 * 6 = 90, and a path of 4 cells adds 150.
     */
    private static void addPathScore() {
        int s = 0;
        for (int i = 1; i <= dealIndex; i++) {
            s += i;
        }
        sizeX += 15 * s;
    }

    /**
     * Drops the path game's grid arrays and then calls refreshTiles; the grid methods need
     * initLevel to run again before they can be used.
     */
    private static void releaseResources() {
        edgeGrid = (int[][]) null;
        cells = (Unit[][]) null;
        cellOwners = (int[][]) null;
        edgeGrid = (int[][]) null;
        buttonRegionB = null;
        refreshTiles();
    }

    /**
     * Formats seconds as m:ss, for example 75 becomes "1:15" and 65 becomes "1:05". Seconds of 9
     * or less get a leading zero.
     */
    private static String formatTime(int val) {
        String text = "";
        int m = val / 60;
        int s = val % 60;
        if (s > 9) {
            text = m + ":" + s;
        } else {
            text = m + ":0" + s;
        }
        return text;
    }

    /**
     * Drives the path game. Event 0 forces the HUD to draw, event 1 reads input, event 2 counts
     * down and draws, and event 3 releases the grid unless the next state is 14.
     */
    private void handleTimerEvent(int event) throws Exception {
        if (event == 0) {
            setSoftKeys(-1, -2);
            idleTicks = 8;
            isInputEnabled = true;
        }
        if (event == 3) {
            if (nextState != 14) {
                releaseResources();
            }
        }
        if (event == 1) {
            if (exitRequested2) {
                return;
            }
            // When time runs out, dialog 415 is shown with the score stored in cardWidths[0], and
            // no more input is read.
            if (edgeX <= 0) {
                showDialog(-1, 415, 1, 21);
                cardWidths[0] = sizeX;
                return;
            }
            int keys = idleAction() | hasPendingMenuEvent();
            if (keys == 18 && !firstPress) {
                focusedCardIndex = 17;
                changeState(14);
                counters[5] = 1;
                playSound(0, 4, false);
            }
            // Only the select key (code 5) builds paths; the listed direction codes record
            // pageStart and then try to extend the path.
            int allKeys = keys | handleUnoPath();
            if (allKeys == 5) {
                handleSelection();
            }
            if (allKeys == 7 || allKeys == 8 || allKeys == 9 || allKeys == 10 || allKeys == 12 || allKeys == 13
                    || allKeys == 14 || allKeys == 15 || allKeys == 1 || allKeys == 2 || allKeys == 3 || allKeys == 4) {
                pageStart = allKeys;
                cancelSelection();
            }
        }
        if (event == 2) {
            if (isDebugMode) {
                // Each countdown step resets startTime and sets isInputEnabled, so only the HUD is
                // repainted. The edgeX == edgeY check makes the first step happen right away; for
                // example, a start of 60 shows 0:59 on the first frame.
                if ((System.currentTimeMillis() - startTime) >= 1000L || edgeX == edgeY) {
                    if (edgeX > 0) {
                        startTime = System.currentTimeMillis();
                        edgeX--;
                        isInputEnabled = true;
                    }
                }
            }
            if (canDraw() || pageStart != -1 || isInputEnabled) {
                if (canDraw() || isInputEnabled) {
                    int x;
                    int y;
                    // When only the HUD needs updating, the clip is limited to the top 60 px, so
                    // the grid below is left as it is.
                    if (isInputEnabled && !canDraw()) {
                        Viewport.graphics.setClip(0, 0, ScreenLayout.screenWidth, 60);
                    }
                    sprites[7].drawFrame(Viewport.graphics, 0, 0, 0, 0);
                    String text = getText(297);
                    short[] fullSize = sprites[2].wrapLines(text, ScreenLayout.screenWidth - MenuLayout.textMargin, ScreenLayout.screenHeight);
                    sprites[2].drawWrapped(Viewport.graphics, text, fullSize, ScreenLayout.halfWidth, 5, 0, 2, 17);
                    int collectibleUnitCoinWidth = sprites[20].frameWidth(20);
                    sprites[20].drawFrame(Viewport.graphics, 18, (collectibleUnitCoinWidth >> 1) + 2, 25, 0);
                    text = formatTime(edgeX);
                    // The timer text is placed to the right of the icon from sprite sheet 20, and
                    // the score is right-aligned against the width of sprite sheet 90.
                    x = collectibleUnitCoinWidth + 5 + 2;
                    y = 30 + 7;
                    sprites[2].drawString(Viewport.graphics, text, x, y, 6);
                    collectibleUnitCoinWidth = sprites[90].frameWidth(0);
                    text = sizeX + "";
                    sprites[2].drawString(Viewport.graphics, text, ScreenLayout.screenWidth - collectibleUnitCoinWidth - 5, y, 10);
                    Viewport.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
                }
                if (canDraw() || pageStart != -1) {
                    drawGrid();
                }
                // Both redraw requests are cleared after drawing, so later frames paint nothing
                // until new input, a tick or a full redraw arrives.
                pageStart = -1;
                isInputEnabled = false;
            }
        }
    }

    /**
     * Draws the on-screen keyboard. With isCapped set, it shows 27 letter keys in rows 0–9, 10–18
     * and 19–26; otherwise it shows 19 symbol keys in rows 0–9 and 10–18. Key k in a row that
     * starts at s is placed at x = buttonAreaTop + row * anchorOffset / 2 + (k - s) * anchorOffset
     * and y = 94 + row * anchorOffset, so each row sits half a key to the right of the row above.
     */
    private static void drawKeyboard() {
        // advanceOnPress and dragActive2 show the pressed frame for a single draw, then clear
        // themselves.
        if (advanceOnPress) {
            sprites[8].drawFrame(Viewport.graphics, 34, firstArea[1] + 45, firstArea[2] + 21, 0);
            advanceOnPress = false;
        } else {
            sprites[8].drawFrame(Viewport.graphics, 32, firstArea[1] + 45, firstArea[2] + 21, 0);
        }
        if (isCapped) {
            sprites[2].drawString(Viewport.graphics, "123...", firstArea[1] + 23, firstArea[2] + 8, 0);
        } else {
            sprites[2].drawString(Viewport.graphics, "ABC...", firstArea[1] + 23, firstArea[2] + 8, 0);
        }
        // The buttons in the second and third areas appear only once musicTitle has more than 0
        // and more than 2 characters.
        if (musicTitle.length() > 0) {
            if (isFull) {
                sprites[8].drawFrame(Viewport.graphics, 60, secondArea[1] + 5, secondArea[2] + 35, 0);
            } else {
                sprites[8].drawFrame(Viewport.graphics, 59, secondArea[1] + 5, secondArea[2] + 35, 0);
            }
        }
        if (musicTitle.length() > 2) {
            if (isQueued) {
                sprites[8].drawFrame(Viewport.graphics, 45, thirdArea[1] + 20, thirdArea[2] + 35, 0);
            } else {
                sprites[8].drawFrame(Viewport.graphics, 44, thirdArea[1] + 20, thirdArea[2] + 35, 0);
            }
        }
        if (isCapped) {
            int s = 0, e = 0;
            for (int row = 0; row < 3; row++) {
                if (row == 0) {
                    s = 0;
                    e = 9;
                } else if (row == 1) {
                    s = 10;
                    e = 18;
                } else if (row == 2) {
                    s = 19;
                    e = 26;
                }
                for (int k = s; k <= e; k++) {
                    // cardSpacing is the index of the highlighted key; only that key can show
                    // pressed frame 37.
                    if (cardSpacing == k) {
                        if (dragActive2) {
                            sprites[8].drawFrame(Viewport.graphics, 37, buttonAreaTop + row * anchorOffset / 2 + (k - s) * anchorOffset, 94 + row * anchorOffset, 0);
                            dragActive2 = false;
                        } else {
                            sprites[8].drawFrame(Viewport.graphics, 36, buttonAreaTop + row * anchorOffset / 2 + (k - s) * anchorOffset, 94 + row * anchorOffset, 0);
                        }
                    } else {
                        sprites[8].drawFrame(Viewport.graphics, 36, buttonAreaTop + row * anchorOffset / 2 + (k - s) * anchorOffset, 94 + row * anchorOffset, 0);
                    }
                    // wide letters are shifted left to stay centred on the key
                    sprites[2].drawString(Viewport.graphics, ""+"QWERTYUIOPASDFGHJKLZXCVBNM@".charAt(k), buttonAreaTop + row * anchorOffset / 2 + (k - s) * anchorOffset + 10 + 5 - ((("QWERTYUIOPASDFGHJKLZXCVBNM@".charAt(k)) == 'W' || ("QWERTYUIOPASDFGHJKLZXCVBNM@".charAt(k)) == 'M') ? 3 : 0), 94 + row * anchorOffset + 10 - 3, 0);
                }
            }
        } else {
            int s = 0, e = 0;
            for (int row = 0; row < 2; row++) {
                if (row == 0) {
                    s = 0;
                    e = 9;
                } else if (row == 1) {
                    s = 10;
                    e = 18;
                }
                for (int k = s; k <= e; k++) {
                    if (cardSpacing == k) {
                        if (dragActive2) {
                            sprites[8].drawFrame(Viewport.graphics, 37, buttonAreaTop + row * anchorOffset / 2 + (k - s) * anchorOffset, 94 + row * anchorOffset, 0);
                            dragActive2 = false;
                        } else {
                            sprites[8].drawFrame(Viewport.graphics, 36, buttonAreaTop + row * anchorOffset / 2 + (k - s) * anchorOffset, 94 + row * anchorOffset, 0);
                        }
                    } else {
                        sprites[8].drawFrame(Viewport.graphics, 36, buttonAreaTop + row * anchorOffset / 2 + (k - s) * anchorOffset, 94 + row * anchorOffset, 0);
                    }
                    sprites[2].drawString(Viewport.graphics,  ""+"0123456789.,-+!*?:_".charAt(k), buttonAreaTop + row * anchorOffset / 2 + (k - s) * anchorOffset + 10 + 5, 94 + row * anchorOffset + 10 - 3, 0);
                }
            }
        }
    }

    /**
     * Positions 0, 2, 18 and 19 only clear isChatShown. Any other position takes the character at
     * cardSpacing from the current layout, not the character at tablePos, and asks for a full
     * redraw.
     */
    private static void selectChar(int tablePos) {
        int iTablePos = tablePos;
        isChatShown = true;
        if (iTablePos == 0 || iTablePos == 19 || iTablePos == 2 || iTablePos == 18) {
            isChatShown = false;
        } else {
            if (isCapped) {
                separatorChar = "QWERTYUIOPASDFGHJKLZXCVBNM@".charAt(cardSpacing);
            } else {
                separatorChar = "0123456789.,-+!*?:_".charAt(cardSpacing);
            }
            clearPendingInput();
            dirty = true;
            redrawNeeded = true;
        }
    }


    private static void setBufferOffset(int offset) {
        bufferOffset = offset;
    }

    /**
     * Sets default values and writes them into saveBuffer with saveState, then sets flag bytes
     * directly in the buffer. The selection table is zeroed only after the snapshot, so the buffer
     * keeps the earlier values until the next saveState; action 2 of handleMenuAction performs
     * that right after.
     */
    private static final void reset(int mode)
    {
        bounceStart = 1;
        cardSideOffset = 0;
        bannerLayer = 0;
        recordByte20 = 0;
        bannerTimer = 0;
        hKeyBuffer2 = 0;
        playerSlot = 0;
        bonusUnlocked = true;
        elapsed = 0;
        failures = 0;
        changeCount = 0;
        resetScores();
        setPhase(1);
        cardXPositions[0] = 500;
        playerNames[0] = "PLAYER";
        deckChecksum = "uno";
        currentLayer = 0;
        cBoxColor = 0;
        saveState(saveBuffer);
        setPhase(0);
        // These flags live only in the buffer, at indices saveState never names, so their values
        // are whatever the buffer holds; they return from the record store with the rest of it.
        setState(musicOffset, 1);
        setState(soundOffset, 1);
        setState(vibrationOffset, 0);
        setState(languageOffset, 0);
        setState(difficultyOffset, 0);

        for (int row = 0; row < 6; ++row)
        {
            for (int column = 0; column < 5; ++column)
            {
                bestScores[row][column] = 0;
            }
        }
    }

    /**
     * Bytes are signed, so a stored value above 127 reads back negative. The callers here only use
     * 0 and 1.
     */
    private static int getState(int index)
    {
        return saveBuffer[index];
    }

    /**
     * Keeps only the low 8 bits of value.
     */
    private static void setState(int index, int value)
    {
        saveBuffer[index] = (byte)value;
    }

    /**
     * Packs the fields into buffer at the offsets held in the index fields; base is always 0, so
     * the offsets are absolute. One-byte fields are cast, so values outside -128 to 127 wrap. Ints
     * are big-endian via writeInt, and strings take 7 bytes via writeString.
     */
    private static void saveState(byte[] buffer)
    {
        int base = 0;
        buffer[playerCountOffset + base] = (byte)bounceStart;
        writeInt(buffer, coinsOffset + base, cardSideOffset);
        buffer[avatarOffset + base] = (byte)(bonusReady ? 1 : 0);
        buffer[deckStyleOffset + base] = (byte)(hasPlayed ? 1 : 0);

        // The name is written only when loadedName is null, so otherwise the bytes at unlockedDecksOffset
        // keep what the buffer already holds. A null first name falls back to PLAYER.
        if (loadedName == null) 
        {
            if (playerNames[0] == null) 
            {
                writeString(buffer, unlockedDecksOffset + base, "PLAYER", 7);
            } 
            else 
            {
                writeString(buffer, unlockedDecksOffset + base, playerNames[0], 7);
            }
        }

        // deckChecksum has to be non-null, because writeString calls text.length() on it.
        writeString(buffer, unlockedTablesOffset + base, deckChecksum, 7);
        buffer[tableOffset + base] = (byte)bannerLayer;
        buffer[ruleStackOffset + base] = (byte)recordByte20;
        buffer[ruleSevenZeroOffset + base] = (byte)bannerTimer;
        buffer[ruleJumpInOffset + base] = (byte)hKeyBuffer2;

        int numPos = winsOffset + base;

        for (int i = 0; i < 4; ++i) 
        {
            writeInt(buffer, numPos, cardXPositions[i]);
            numPos += 4;
        }

        // Piles 0 to 7 are stored back to back with no length prefix, so the byte count depends on
        // each row length of fromCardPile. loadState needs arrays of the same lengths to read the
        // block in place.
        int flagPos = gamesOffset + base;

        for (int pile = 0; pile < 8; ++pile)
        {
            for (int card = 0; card < fromCardPile[pile].length; ++card)
            {
                buffer[flagPos++] = fromCardPile[pile][card];
            }
        }

        // 30 ints, 120 bytes, stored row by row.
        int selectPos = statsOffset + base;

        for (int row = 0; row < 6; ++row)
        {
            for (int column = 0; column < 5; ++column)
            {
                writeInt(buffer, selectPos, bestScores[row][column]);
                selectPos += 4;
            }
        }

        writeInt(buffer, bestTimeOffset + base, currentLayer);
        buffer[tutorialOffset + base] = (byte)cBoxColor;
        buffer[ratedOffset + base] = (byte)playerSlot;
        buffer[firstRunOffset + base] = (byte)(bonusUnlocked ? 1 : 0);
        writeInt(buffer, playTimeOffset + base, elapsed);
        writeInt(buffer, pointsOffset + base, failures);
        buffer[resumeOffset + base] = (byte)(isAutoTurn ? 1 : 0);
        buffer[checksumOffset + base] = (byte)(savedState ? 1 : 0);
    }

    /**
     * Reverses saveState field by field at the same offsets, and one-byte values are
     * sign-extended. Booleans differ: bonusReady, hasPlayed and bonusUnlocked are true only for
     * byte 1, while isAutoTurn and savedState are true for any nonzero byte.
     */
    private static void loadState(byte[] buffer)
    {
        int base = 0;
        bounceStart = buffer[playerCountOffset + base];
        cardSideOffset = readInt(buffer, coinsOffset + base);
        bonusReady = buffer[avatarOffset + base] == 1;
        hasPlayed = buffer[deckStyleOffset + base] == 1;

        if (loadedName == null) 
        {
            // Example: PLAYER is saved as six characters plus one zero byte. That byte reads back
            // as a space and trim removes it.
            playerNames[0] = readString(buffer, unlockedDecksOffset + base, 7);
            playerNames[0] = playerNames[0].trim();
        }

        deckChecksum = readString(buffer, unlockedTablesOffset + base, 7);
        deckChecksum = deckChecksum.trim();
        bannerLayer = buffer[tableOffset + base];
        recordByte20 = buffer[ruleStackOffset + base];
        bannerTimer = buffer[ruleSevenZeroOffset + base];
        hKeyBuffer2 = buffer[ruleJumpInOffset + base];

        int numPos = winsOffset + base;

        for (int i = 0; i < 4; ++i)
        {
            cardXPositions[i] = readInt(buffer, numPos);
            numPos += 4;
        }

        int flagPos = gamesOffset + base;

        // Walks the flat block using the current row lengths of fromCardPile, so those arrays must
        // already exist, as initCardFlags builds them.
        for (int pile = 0; pile < 8; ++pile) 
        {
            for (int card = 0; card < fromCardPile[pile].length; ++card)
            {
                fromCardPile[pile][card] = buffer[flagPos++];
            }
        }

        int selectPos = statsOffset + base;

        for (int row = 0; row < 6; ++row) 
        {
            for (int column = 0; column < 5; ++column) 
            {
                bestScores[row][column] = readInt(buffer, selectPos);
                selectPos += 4;
            }
        }

        currentLayer = readInt(buffer, bestTimeOffset + base);
        cBoxColor = buffer[tutorialOffset + base];
        playerSlot = buffer[ratedOffset + base];
        bonusUnlocked = buffer[firstRunOffset + base] == 1;
        elapsed = readInt(buffer, playTimeOffset + base);
        failures = readInt(buffer, pointsOffset + base);
        isAutoTurn = buffer[resumeOffset + base] != 0;
        savedState = buffer[checksumOffset + base] != 0;
    }

    // action 0: save, 1: load, 2: reset and save
    public static void handleMenuAction(int action, int slot, boolean persist)
    {
        // Saving first snapshots the fields into saveBuffer; the buffer is written to the record
        // store only when persist is true.
        if (action == 0) 
        {
            saveState(saveBuffer);

            if (persist) 
            {
                saveToRecordStore(true);
            }
        } 
        else if (action == 1) 
        {
            // With persist, saveToRecordStore(false) replaces saveBuffer with record 1 before
            // unpacking. Without persist, the fields come back from whatever the buffer last held.
            if (persist) 
            {
                saveToRecordStore(false);
            }

            loadState(saveBuffer);
        } 
        else if (action == 2) 
        {
            // Resets the fields, rebuilds entry states from cardCacheTable, picks each category's shown
            // entry and clears achievements. It then saves with persist, so the stored record
            // holds the fresh state.
            reset(0);
            initCardFlags();
            updateCardSelection();
            clearAchievements();
            handleMenuAction(0, 0, true);
        }
    }

    private static void writeByte(byte[] buffer, int offset, byte value)
    {
        buffer[offset] = (byte)(value & 255);
    }

    // Characters are stored shifted down by 32, so zero padding reads back as spaces.
    private static String readString(byte[] buffer, int offset, int length)
    {
        String text = "";

        // The loop header steps offset while the body steps i, so exactly length bytes are read,
        // one character each.
        for (int i = 0; i < length; ++offset) 
        {
            text = new StringBuffer().append(text).append((char)(buffer[offset] + 32)).toString();
            ++i;
        }

        return text;
    }

    /**
     * Writes exactly length bytes: each character minus 32, then zero bytes once the text runs
     * out. Longer text is cut to length, so only the first 7 characters of a name survive a save.
     */
    private static void writeString(byte[] buffer, int offset, String text, int length)
    {
        for (int i = 0; i < length; ++offset) 
        {
            if (i >= text.length()) 
            {
                writeByte(buffer, offset, (byte)0);
            } 
            else 
            {
                writeByte(buffer, offset, (byte)(text.charAt(i) - 32));
            }

            ++i;
        }
    }

    /**
     * Moves saveBuffer to or from record 1 of the store, which is created if absent. With write
     * true it stores the buffer; with write false it replaces saveBuffer with the stored record.
     * On an empty store it adds one record either way, and for a read it calls reset first so that
     * both the new record and the fields hold defaults. Any exception ends the call quietly.
     */
    private static void saveToRecordStore(boolean write)
    {
        RecordStore store = null;

        try
        {
            // Record ids start at 1 in a fresh store, so the first addRecord creates the record
            // that the other branches overwrite and read.
            if ((store = RecordStore.openRecordStore("UNO", true)).getNumRecords() <= 0) 
            {
                if (!write) 
                {
                    reset(0);
                }

                // Only recordSize bytes from the start of the buffer are stored.
                store.addRecord(saveBuffer, 0, recordSize);
            } 
            else if (write) 
            {
                store.setRecord(1, saveBuffer, 0, recordSize);
            } 
            else 
            {
                // saveBuffer becomes the returned array, so from then on its length is the length
                // of the stored record.
                saveBuffer = store.getRecord(1);
            }

            store.closeRecordStore();
        } 
        catch (Exception e) 
        {
            if (store != null)
            {
                try
                {
                    store.closeRecordStore();
                }
                catch (Exception closeEx)
                {
                }
            }
            return;
        }
    }

    // phase 0: enter the screen, 1: handle input, 2: draw
    private void handleEvent(int phase) throws Exception
    {
        // On entry, unless previousScreen is 35, the view returns to tab 0 with the cursor in the
        // grid at position 0, and the visible list is rebuilt for category 0.
        if (phase == 0) 
        {
            dirty = true;

            if (previousScreen == 35) 
            {
                setSoftKeys(15, -1);
            } 
            else 
            {
                t2Cur = 0;
                s2MapIndex = 1;
                clearVisibleIndices();
                forEachVisible = collectVisibleStages(cBoxColor, 0, 0);
                curDiscardX = 0;
                maxDiscardX = 0;
                t2Max = 0;
                setSoftKeys(15, -1);

                // The dialog appears on entry only while the discard flag is still 1. Key 19
                // clears that flag once the action history is empty, so later entries skip the
                // dialog.
                if (getState(soundOffset) == 1 && previousScreen == 37) 
                {
                    stackTop = 0;
                    showDialog(-1, 239, 1, 0);
                }
            }
        }

        if (phase == 1) 
        {
            // The three sources are combined with bitwise OR, so the key equals one source's code
            // only when the others return 0; two nonzero codes at once would mix their bits.
            int key = idleAction() | hasPendingMenuEvent() | handleSwipe();

            if (actionRequested) 
            {
                playSound(0, 4, false);
                actionRequested = false;
                // Records effect 12 so that a later key 19 pops and plays it.
                cardStack[stackTop++] = 12;
                changeState(39);
                clearPendingInput();
            }

            // Keys 10 and 3 survive only when isPointInside(swipeRect) is true, and they become 4;
            // keys 12 and 4 likewise become 3. Example: key 10 inside the area turns into 4 and is
            // handled below as paging forward, while key 12 inside becomes 3 and pages back.
            // Outside the area either key becomes 0 and does nothing.
            if (key != 10 && key != 3) 
            {
                if (key == 12 || key == 4) 
                {
                    key = 0;

                    if (isPointInside(swipeRect)) 
                    {
                        key = 3;
                    }
                }
            } 
            else 
            {
                key = 0;

                if (isPointInside(swipeRect)) 
                {
                    key = 4;
                }
            }

            if (key != 0) 
            {
                dirty = true;
            }

            if (exitRequested2) 
            {
                return;
            }

            // Confirms the entry under the cursor. An entry in state 3 is bought if cardXPositions[0]
            // covers its price in column 3, and an entry in state 2 is applied for free. An entry
            // already in state 1 only plays the refusal sound. Example: with a balance of 500 and
            // a price of 300, the balance drops to 200.
            if (key == 5 || key == 11) 
            {
                if (s2MapIndex == 1) 
                {
                    if (fromCardPile[t2Max][sectionBuffer[maxDiscardX]] == 3 && cardXPositions[0] >= cardCacheTable[t2Max][sectionBuffer[maxDiscardX]][3] ||
                            fromCardPile[t2Max][sectionBuffer[maxDiscardX]] == 2) 
                    {
                        cardPixelCache[0][t2Max][0] = cardCacheTable[t2Max][sectionBuffer[maxDiscardX]][0];
                        cardPixelCache[0][t2Max][1] = cardCacheTable[t2Max][sectionBuffer[maxDiscardX]][1];

                        if (fromCardPile[t2Max][sectionBuffer[maxDiscardX]] == 3) 
                        {
                            cardXPositions[0] -= cardCacheTable[t2Max][sectionBuffer[maxDiscardX]][3];

                            // Buying in categories 2, 3 and 7 also checks achievements 22, 23 and
                            // 24.
                            switch (t2Max) 
                            {
                                case 2:
                                    checkAchievement(22, -1);
                                    break;
                                case 3:
                                    checkAchievement(23, -1);
                                    break;
                                case 7:
                                    checkAchievement(24, -1);
                                    break;
                                default:
                                    break;
                            }
                        }

                        // needClear makes the next draw repaint the background and the score
                        // screen.
                        setActiveSlot(t2Max, sectionBuffer[maxDiscardX]);
                        changeCount++;
                        setSoftKeys(15, -1);
                        dirty = true;

                        if (attackFlag > 0) 
                        {
                            changeState(35);
                        }

                        playSound(0, 19, false);
                        needClear = true;
                    } 
                    else if (fromCardPile[t2Max][sectionBuffer[maxDiscardX]] == 3 && cardXPositions[0] < cardCacheTable[t2Max][sectionBuffer[maxDiscardX]][3]) 
                    {
                        playSound(0, 9, false);
                        showDialog(-1, 249, 1, 0);
                    } 
                    else 
                    {
                        playSound(0, 9, false);
                    }
                }
            } 
            else if (key == 10 || key == 3) 
            {
                // Reached only by the remapped 3, that is keys 12 or 4 inside swipeRect. Pages the
                // scroll offset back by 3, not below 0. The cursor position itself is unchanged,
                // but the category and shown entry are recomputed for it.
                if (s2MapIndex == 1 && maxDiscardX >= 0) 
                {
                    curDiscardX -= 3;

                    if (curDiscardX < 0) 
                    {
                        curDiscardX = 0;
                    }

                    if (maxDiscardX < 0) 
                    {
                        maxDiscardX = 0;
                    }

                    // cardIndexFor must run before the cardPixelCache writes. On tab 3 the category
                    // depends on maxDiscardX, and a changed category first restores the old
                    // category's shown entry.
                    t2Max = cardIndexFor(t2Cur);
                    cardPixelCache[0][t2Max][0] = cardCacheTable[t2Max][sectionBuffer[maxDiscardX]][0];
                    cardPixelCache[0][t2Max][1] = cardCacheTable[t2Max][sectionBuffer[maxDiscardX]][1];

                    if (fromCardPile[t2Max][sectionBuffer[maxDiscardX]] == 1) 
                    {
                    }

                    setSoftKeys(15, -1);
                    dirty = true;
                }
            } 
            else if (key == 12 || key == 4) 
            {
                // Reached by the remapped 4 from keys 10 or 3. Pages forward by 3, clamped at
                // forEachVisible - slotsPerPage and at 0. Example: 10 visible entries and a
                // slotsPerPage of 6 give a limit of 4, so an offset of 3 goes to 4 rather than 6.
                if (s2MapIndex == 1 && maxDiscardX <= forEachVisible - 1) 
                {
                    curDiscardX += 3;

                    if (curDiscardX > forEachVisible - slotsPerPage) 
                    {
                        curDiscardX = forEachVisible - slotsPerPage;
                    }

                    if (curDiscardX < 0) 
                    {
                        curDiscardX = 0;
                    }

                    if (maxDiscardX > forEachVisible) 
                    {
                        maxDiscardX = forEachVisible;
                    }

                    t2Max = cardIndexFor(t2Cur);
                    cardPixelCache[0][t2Max][0] = cardCacheTable[t2Max][sectionBuffer[maxDiscardX]][0];
                    cardPixelCache[0][t2Max][1] = cardCacheTable[t2Max][sectionBuffer[maxDiscardX]][1];

                    if (fromCardPile[t2Max][sectionBuffer[maxDiscardX]] == 1) 
                    {
                    }

                    setSoftKeys(15, -1);
                    dirty = true;
                }
            } 
            else if (key == 8 || key == 1) 
            {
                // Left: in the right column the cursor steps to its left neighbour, for example
                // from position 3 to 2. In the left column it leaves the grid by setting
                // s2MapIndex to 0 and keeps its position.
                if (s2MapIndex == 1) 
                {
                    if (maxDiscardX % 2 != 0) 
                    {
                        maxDiscardX--;
                        t2Max = cardIndexFor(t2Cur);
                        cardPixelCache[0][t2Max][0] = cardCacheTable[t2Max][sectionBuffer[maxDiscardX]][0];
                        cardPixelCache[0][t2Max][1] = cardCacheTable[t2Max][sectionBuffer[maxDiscardX]][1];

                        if (fromCardPile[t2Max][sectionBuffer[maxDiscardX]] == 1) 
                        {
                            setSoftKeys(15, -1);
                        } 
                        else 
                        {
                            setSoftKeys(15, -1);
                        }
                    } 
                    else 
                    {
                        s2MapIndex = 0;
                        setSoftKeys(15, -1);
                    }

                    dirty = true;
                }
            } 
            else if (key == 14 || key == 2) 
            {
                // Right: inside the grid the cursor steps from an even position to the next odd
                // one only if that position exists, so with 5 entries position 4 stays put.
                // Outside the grid it returns focus, resets the scroll and restores each
                // category's shown entry from the states.
                if (s2MapIndex == 1) 
                {
                    if (maxDiscardX % 2 == 0 && maxDiscardX < forEachVisible - 1) 
                    {
                        maxDiscardX++;
                        t2Max = cardIndexFor(t2Cur);
                        cardPixelCache[0][t2Max][0] = cardCacheTable[t2Max][sectionBuffer[maxDiscardX]][0];
                        cardPixelCache[0][t2Max][1] = cardCacheTable[t2Max][sectionBuffer[maxDiscardX]][1];

                        if (fromCardPile[t2Max][sectionBuffer[maxDiscardX]] == 1) 
                        {
                        }

                        setSoftKeys(15, -1);
                        dirty = true;
                    }
                } 
                else 
                {
                    s2MapIndex = 1;
                    curDiscardX = 0;
                    updateCardSelection();
                    t2Max = cardIndexFor(t2Cur);

                    if (fromCardPile[t2Max][sectionBuffer[maxDiscardX]] == 1) 
                    {
                    }

                    setSoftKeys(15, -1);
                    dirty = true;
                }
            } 
            else if (key == 6) 
            {
                // Rebuilds the list for the current tab with the cursor at position 0. Tabs 0 to 2
                // and tab 4 cover one category each, and tab 3 covers categories 3 to 6. t2Max is
                // computed after the rebuild, from position 0.
                maxDiscardX = 0;
                curDiscardX = 0;
                updateCardSelection();
                changeCount++;
                clearVisibleIndices();

                switch (t2Cur) 
                {
                    case 0:
                        forEachVisible = collectVisibleStages(cBoxColor, 0, 0);
                        break;
                    case 1:
                        forEachVisible = collectVisibleStages(cBoxColor, 1, 1);
                        break;
                    case 2:
                        forEachVisible = collectVisibleStages(cBoxColor, 2, 2);
                        break;
                    case 3:
                        forEachVisible = collectVisibleStages(cBoxColor, 3, 6);
                        break;
                    case 4:
                        forEachVisible = collectVisibleStages(cBoxColor, 7, 7);
                        break;
                    default:
                        break;
                }
                t2Max = cardIndexFor(t2Cur);

                if (s2MapIndex == 1) 
                {
                    // The first visible entry is shown only if its column 2 matches cBoxColor or
                    // holds 2.
                    if (cBoxColor == cardCacheTable[t2Max][sectionBuffer[maxDiscardX]][2] || cardCacheTable[t2Max][sectionBuffer[maxDiscardX]][2] == 2) 
                    {
                        cardPixelCache[0][t2Max][0] = cardCacheTable[t2Max][sectionBuffer[maxDiscardX]][0];
                        cardPixelCache[0][t2Max][1] = cardCacheTable[t2Max][sectionBuffer[maxDiscardX]][1];
                    }

                    if (fromCardPile[t2Max][sectionBuffer[maxDiscardX]] == 1) 
                    {
                    }

                    setSoftKeys(15, -1);
                }

                dirty = true;
                needClear = true;
            } 
            else if (key == 19) 
            {
                // Leaving the screen: the current category's shown entry goes back to its selected
                // one, an effect is chosen by popping cardStack, and the state is saved and
                // persisted.
                for (int card = 0; card < fromCardPile[t2Max].length; ++card) 
                {
                    if (fromCardPile[t2Max][card] == 1 && (cardCacheTable[t2Max][card][2] == cBoxColor || cardCacheTable[t2Max][card][2] == 2)) 
                    {
                        cardPixelCache[0][t2Max][0] = cardCacheTable[t2Max][card][0];
                        cardPixelCache[0][t2Max][1] = cardCacheTable[t2Max][card][1];
                        break;
                    }
                }

                // While the discard flag is set, an empty history clears the flag and plays effect
                // 28 once. After that, an empty history plays effect 6.
                if (getState(soundOffset) == 1) 
                {
                    if (stackTop == 0) 
                    {
                        setState(soundOffset, 0);
                        changeState(28);
                    } 
                    else 
                    {
                        changeState(cardStack[--stackTop]);
                    }
                } 
                else if (stackTop == 0) 
                {
                    changeState(6);
                } 
                else 
                {
                    changeState(cardStack[--stackTop]);
                }

                handleMenuAction(0, saveSlot, true);
            }
        }

        if (phase == 2) 
        {
            // The draw is skipped while exitRequested2 is set or canDraw fails.
            if (exitRequested2) 
            {
                return;
            }

            if (canDraw()) 
            {
                // A full repaint with background and score screen happens only after needClear;
                // otherwise only frame 5 of sprite 12 is drawn there.
                if (needClear) 
                {
                    drawBackground(254);
                    sprites[12].drawFrame(Viewport.graphics, 4, -1, 14, 0);
                    drawScoreScreen();
                } 
                else 
                {
                    sprites[12].drawFrame(Viewport.graphics, 5, -1, 14, 0);
                }

                // Five tabs 63 pixels apart, at x 174, 237, 300, 363 and 426. The current tab gets
                // frame 27 and the others frame 26, each with icon frame 8 plus the tab number.
                int tabX = 174;

                for (int tab = 0; tab < 5; ++tab) 
                {
                    if (t2Cur == tab) 
                    {
                        sprites[8].drawFrame(Viewport.graphics, 27, tabX, 66, 0);
                    } 
                    else 
                    {
                        sprites[8].drawFrame(Viewport.graphics, 26, tabX, 66, 0);
                    }

                    sprites[47].drawFrame(Viewport.graphics, 8 + tab, tabX, 66, 0);
                    tabX += 63;
                }

                drawStageGrid();
                sprites[47].drawFrame(Viewport.graphics, 0, 68, 97, 0);
                drawCard(Viewport.graphics, 0, 76, 105);
                sprites[8].drawFrame(Viewport.graphics, 23, MenuLayout.centerButtonX, 177, 0);
                sprites[8].drawFrame(Viewport.graphics, 23, MenuLayout.centerButtonX, 222, 0);

                // Two buttons sit at y 177 and 222. Frame 25 marks the lower one when cBoxColor is
                // 1 and the upper one otherwise.
                if (cBoxColor == 1) 
                {
                    sprites[8].drawFrame(Viewport.graphics, 25, MenuLayout.centerButtonX, 222, 0);
                    sprites[47].drawFrame(Viewport.graphics, 3, MenuLayout.centerButtonX, 222, 0);
                    sprites[47].drawFrame(Viewport.graphics, 2, MenuLayout.centerButtonX, 177, 0);
                } 
                else 
                {
                    sprites[8].drawFrame(Viewport.graphics, 25, MenuLayout.centerButtonX, 177, 0);
                    sprites[47].drawFrame(Viewport.graphics, 2, MenuLayout.centerButtonX, 177, 0);
                    sprites[47].drawFrame(Viewport.graphics, 3, MenuLayout.centerButtonX, 222, 0);
                }

                if (needClear) 
                {
                    sprites[2].drawLabel(getText(313), 460);
                }

                // Cleared after drawing, so the full repaint happens once per change.
                needClear = false;
            }
        }
    }

    // Maps a tab to its card category; category 3 spans several sub-lists split by byteArray.
    private static int cardIndexFor(int cardColor)
    {
        int category = 0;

        switch (cardColor) 
        {
            case 0:
                category = 0;
                break;
            case 1:
                category = 1;
                break;
            case 2:
                category = 2;
                break;
            case 3:
                // The bounds are cumulative positions. Example: with byteArray[3] at 4 and
                // byteArray[4] at 7, position 5 maps to category 4. A position at or past
                // byteArray[6] leaves category at 0.
                if (maxDiscardX < byteArray[3]) 
                {
                    category = 3;
                } 
                else if (maxDiscardX < byteArray[4]) 
                {
                    category = 4;
                } 
                else if (maxDiscardX < byteArray[5]) 
                {
                    category = 5;
                } 
                else if (maxDiscardX < byteArray[6]) 
                {
                    category = 6;
                }
                break;
            case 4:
                category = 7;
                break;
            default:
                break;
        }

        // Before t2Max moves to another category, the old category's shown entry is set back to
        // its first state-1 entry of matching colour, so a preview does not stick. t2Max itself is
        // not changed here; callers assign the result.
        if (category != t2Max) 
        {
            for (int card = 0; card < fromCardPile[t2Max].length; ++card) 
            {
                if (fromCardPile[t2Max][card] == 1 && (cardCacheTable[t2Max][card][2] == cBoxColor || cardCacheTable[t2Max][card][2] == 2)) 
                {
                    cardPixelCache[0][t2Max][0] = cardCacheTable[t2Max][card][0];
                    cardPixelCache[0][t2Max][1] = cardCacheTable[t2Max][card][1];
                    return category;
                }
            }

            return category;
        }

        return category;
    }

    /**
     * Chooses one row of colorTable at random and fills slots 1 to 3 from its columns 2, 3
     * and 4, each an index into cardTable.
     */
    private static void pickRandomLayout()
    {
        int group = Viewport.randomInt(0, 6);
        int variant = Viewport.randomInt(0, 4);
        loadLayout(1, colorTable[group][variant][2]);
        loadLayout(2, colorTable[group][variant][3]);
        loadLayout(3, colorTable[group][variant][4]);
    }

    /**
     * Sets the slot's name from text 324 plus column 0 of the cardTable row, and fills
     * cardPixelCache[slot] categories 0 to 6 from fixed column pairs. Category 4 is zeroed and category 7
     * is left as it was.
     */
    private static void loadLayout(int slot, int entry)
    {
        int nameIndex = cardTable[entry][0];
        playerNames[slot] = getText(324 + nameIndex);
        cardPixelCache[slot][0][0] = cardTable[entry][37];
        cardPixelCache[slot][0][1] = cardTable[entry][38];
        cardPixelCache[slot][1][0] = cardTable[entry][35];
        cardPixelCache[slot][1][1] = cardTable[entry][36];
        cardPixelCache[slot][2][0] = cardTable[entry][25];
        cardPixelCache[slot][2][1] = cardTable[entry][26];
        cardPixelCache[slot][3][0] = cardTable[entry][11];
        cardPixelCache[slot][3][1] = cardTable[entry][12];
        cardPixelCache[slot][4][0] = 0;
        cardPixelCache[slot][4][1] = 0;
        cardPixelCache[slot][5][0] = cardTable[entry][7];
        cardPixelCache[slot][5][1] = cardTable[entry][8];
        cardPixelCache[slot][6][0] = cardTable[entry][9];
        cardPixelCache[slot][6][1] = cardTable[entry][10];
    }

    // Flag values: 1 = selectable, 2 = unlocked, 3 = must be bought.
    private static void initCardFlags()
    {
        // The arrays are rebuilt to match cardCacheTable row lengths, and saved state blocks follow
        // those lengths.
        fromCardPile = new byte[cardCacheTable.length][];

        for (int pile = 0; pile < cardCacheTable.length; ++pile)
        {
            fromCardPile[pile] = new byte[cardCacheTable[pile].length];
        }

        // Only the first 8 categories get states; any further rows stay at 0.
        for (int pile = 0; pile < 8; ++pile) 
        {
            int firstFound = 0;

            for (int card = 0; card < fromCardPile[pile].length; ++card) 
            {
                // Entry 0 is always selectable. Among unlocked entries, the first whose column 2
                // is 1 is also made selectable, so a category can start with two state-1 entries.
                // Other unlocked entries get 2 and locked ones get 3. Example: entries 1 to 3 with
                // column 4 values 1, 1, 0 and column 2 of entry 1 equal to 1 give states 1, 1, 2,
                // 3 for entries 0 to 3.
                if (card == 0) 
                {
                    fromCardPile[pile][card] = 1;
                } 
                else if (cardCacheTable[pile][card][4] == 1) 
                {
                    if (firstFound == 0 && cardCacheTable[pile][card][2] == 1) 
                    {
                        fromCardPile[pile][card] = 1;
                        firstFound = 1;
                    } 
                    else 
                    {
                        fromCardPile[pile][card] = 2;
                    }
                } 
                else 
                {
                    fromCardPile[pile][card] = 3;
                }
            }
        }
    }

    // Returns the rows whose first value is not -1.
    private static int[][] compactRows(int[][] rows)
    {
        // Counts the rows to drop first so the result can be sized exactly. An empty input is
        // returned as is, before rows[0] is touched, and if every row is dropped the result has no
        // rows.
        int removed = 0;

        for (int row = 0; row < rows.length; ++row) 
        {
            if (rows[row][0] == -1) 
            {
                ++removed;
            }
        }

        int[][] result;

        if (removed > 0) 
        {
            // Result rows take the width of rows[0], so the input rows need that same width.
            result = new int[rows.length - removed][rows[0].length];
            int target = 0;

            for (int row = 0; row < rows.length; ++row) 
            {
                if (rows[row][0] != -1) 
                {
                    int column = 0;

                    for (int value = 0; value < rows[row].length; ++value) 
                    {
                        result[target][column] = rows[row][value];
                        ++column;
                    }

                    ++target;
                }
            }
        } 
        else 
        {
            // With nothing to drop, the input array itself is returned rather than a copy, so
            // changes to the result reach the caller's array.
            result = rows;
        }

        return result;
    }

    /**
     * For each category 0 to 7, shows the first state-1 entry whose column 2 matches cBoxColor or
     * is 2. A category with no such entry keeps its previous cardPixelCache pair.
     */
    private static void updateCardSelection()
    {
        for (int pile = 0; pile < 8; ++pile)
        {
            for (int card = 0; card < fromCardPile[pile].length; ++card) 
            {
                if (fromCardPile[pile][card] == 1 && (cBoxColor == cardCacheTable[pile][card][2] || cardCacheTable[pile][card][2] == 2)) 
                {
                    cardPixelCache[0][pile][0] = cardCacheTable[pile][card][0];
                    cardPixelCache[0][pile][1] = cardCacheTable[pile][card][1];
                    break;
                }
            }
        }
    }

    /**
     * Draws card through drawSlots with a final argument of 0.
     */
    public static void drawCard(Graphics graphics, int card, int x, int y)
    {
        drawSlots(graphics, card, x, y, 0);
    }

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
			highlightRows = toScreenCoords(49, 3, 0, 0);
		} else {
			highlightRows = toScreenCoords(49, 1, 0, 0);
		}
		sprites[49].setPalette(cardDef[4][1]);
		sprites[49].drawFrame(g, 1, cardX, cardY, transform);
		if (cardDef[2][0] >= 0) {
			sprites[50 + cardDef[2][0]].setPalette(cardDef[2][1]);
			sprites[50 + cardDef[2][0]].drawFrame(g, 0, cardX + highlightRows[4], cardY + highlightRows[5], transform);
		}
		sprites[54 + cardDef[5][0]].drawFrame(g, 0, cardX + highlightRows[8], cardY + highlightRows[9], transform);
		if (cardDef[3][0] >= 0) {
			sprites[62 + cardDef[3][0]].setPalette(cardDef[3][1]);
			sprites[62 + cardDef[3][0]].drawFrame(g, 0, cardX + highlightRows[6], cardY + highlightRows[7], transform);
		}
		if (cardDef[1][0] >= 0) {
			sprites[58 + cardDef[1][0]].setPalette(cardDef[1][1]);
			sprites[58 + cardDef[1][0]].drawFrame(g, 0, cardX + highlightRows[2], cardY + highlightRows[3], transform);
		}
		sprites[72 + cardDef[6][0]].drawFrame(g, 0, cardX + highlightRows[10], cardY + highlightRows[11], transform);
		if (cardDef[0][0] >= 0) {
			sprites[70 + cardDef[0][0]].setPalette(cardDef[0][1]);
			sprites[70 + cardDef[0][0]].drawFrame(g, 0, cardX + highlightRows[0], cardY + highlightRows[1], transform);
		}
	}

	/**
	 * Only the first state-1 entry whose owner code matches cBoxColor or 2 is demoted to 2. The
	 * chosen slot is then set to 1, so re-selecting the active slot leaves it at 1.
	 */
	private static void setActiveSlot(int row, int slot) {
		int r = row;
		for (int i = 0; i < fromCardPile[r].length; i++) {
			if (fromCardPile[r][i] == 1 && (cardCacheTable[r][i][2] == cBoxColor || cardCacheTable[r][i][2] == 2)) {
				fromCardPile[r][i] = 2;
				break;
			}
		}
		fromCardPile[r][slot] = 1;
	}

	/**
	 * Draws the page from curDiscardX for slotsPerPage slots, or up to forEachVisible on a shorter
	 * page, mapping each position through sectionBuffer. Behind every category except 4 and 7, it
	 * draws the card base using the frame of the active category-4 entry.
	 */
	private static void drawStageGrid() {
		int bgX = 192;
		int bgY = 150;
		int hoverX = 195;
		int hoverY = 148;
		sprites[2].setPalette(0);
		int curSheet = 70;
		int curMod = 0;
		int pickLine = 0;
		int rewardLine = 0;
		toScreenCoords(49, 1, 0, 0);
		int levelY = MenuLayout.pageDotsX;
		int dotsY = MenuLayout.pageDotsY;
		for (int i = curDiscardX; i < curDiscardX + slotsPerPage && i < forEachVisible; i++) {
			sprites[47].drawFrame(Viewport.graphics, 1, hoverX, hoverY, 0);
			switch (t2Cur) {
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
					toScreenCoords(49, 2, 0, 0);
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
				for (int j = 0; j < fromCardPile[4].length; j++) {
					if (fromCardPile[4][j] == 1 && (cardCacheTable[4][j][2] == cBoxColor || cardCacheTable[4][j][2] == 2)) {
						sprites[49].setPalette(cardCacheTable[4][j][1]);
						break;
					}
				}
				if (curMod == 2) {
					sprites[49].drawFrame(Viewport.graphics, 2, bgX, bgY, 0);
				} else {
					sprites[49].drawFrame(Viewport.graphics, 1, bgX, bgY, 0);
				}
			}
			int desc = cardCacheTable[curMod][sectionBuffer[i]][1];
			int setMod;
			if ((setMod = cardCacheTable[curMod][sectionBuffer[i]][0]) >= 0) {
				sprites[curSheet + setMod].setPalette(desc);
				sprites[curSheet + setMod].drawFrame(Viewport.graphics, 0, bgX + pickLine, bgY + rewardLine, 0);
			}
			if (fromCardPile[curMod][sectionBuffer[i]] == 3) {
				sprites[8].drawFrame(Viewport.graphics, 23, bgX, bgY + 26, 0);
			} else {
				sprites[8].drawFrame(Viewport.graphics, 24, bgX, bgY + 26, 0);
			}
			if (fromCardPile[curMod][sectionBuffer[i]] == 1) {
				sprites[47].drawFrame(Viewport.graphics, 4, bgX, bgY + 26, 0);
			} else if (fromCardPile[curMod][sectionBuffer[i]] == 2) {
				sprites[47].drawFrame(Viewport.graphics, 5, bgX, bgY + 26, 0);
			} else if (fromCardPile[curMod][sectionBuffer[i]] == 3) {
				sprites[90].drawFrame(Viewport.graphics, 0, bgX - 15, bgY + 26, 0);
				String txt;
				txt = "" + cardCacheTable[curMod][sectionBuffer[i]][3];
				sprites[2].drawString(Viewport.graphics, txt, bgX + 5, bgY + 26, 6);
			}
			if (maxDiscardX == i && s2MapIndex == 1) {
				sprites[47].drawFrame(Viewport.graphics, 6, hoverX, hoverY, 0);
			}
			// Slots fill column by column, two rows per column.
			if ((curDiscardX + slotsPerPage - i) % 2 == 0) {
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
		int page = forEachVisible / slotsPerPage;
		if (forEachVisible > page * slotsPerPage) {
			page++;
		}
		if (page > 1) {
			if (maxDiscardX - 5 > 0 && page > 2 || page == 2 && curDiscardX > 0) {
				sprites[13].drawFrame(Viewport.graphics, 2, 160, MenuLayout.arrowY, 0);
			}
			if (maxDiscardX < forEachVisible - 6 && page > 2 || page == 2 && curDiscardX == 0) {
				sprites[13].drawFrame(Viewport.graphics, 3, 428, MenuLayout.arrowY, 0);
			}
		}
		int numPages = forEachVisible / slotsPerPage;
		if (forEachVisible > numPages * slotsPerPage) {
			numPages++;
		}
		// Centres the dot row on pageDotsX by starting half the page count of dot widths to the
		// left, then spacing dots 20 pixels apart.
		int dotX = levelY - (numPages >> 1) * sprites[90].frameWidth(14);
		for (int i = 0; i < numPages && numPages > 1; i++) {
			// The last dot is lit once curDiscardX passes the start of the second-to-last page,
			// which covers a final page scrolled to a partial offset.
			if (i == curDiscardX / 6 && curDiscardX <= slotsPerPage * (numPages - 2) || i == numPages - 1 && curDiscardX > slotsPerPage * (numPages - 2)) {
				sprites[90].drawFrame(Viewport.graphics, 14, dotX, dotsY, 0);
			} else {
				sprites[90].drawFrame(Viewport.graphics, 15, dotX, dotsY, 0);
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
					sprites[i].buildFrame(cardPixelCache[j][category][1], 0, -1, -1);
				}
			}
			if (found == true) {
				sprites[i].buildAll();
			} else {
				sprites[i] = null;
			}
		}
	}

	private static void clearVisibleIndices() {
		for (int i = 0; i < sectionBuffer.length; i++) {
			sectionBuffer[i] = 0;
		}
	}

	// Stores the running count of matching entries as the end index of each stage.
	private static int collectVisibleStages(int type, int left, int right) {
		int count = 0;
		for (int stage = left; stage <= right; stage++) {
			for (int i = 0; i < cardCacheTable[stage].length; i++) {
				if (type == cardCacheTable[stage][i][2] || cardCacheTable[stage][i][2] == 2) {
					sectionBuffer[count] = i;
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
		animationFrames = toScreenCoords(11, 25, ScreenLayout.halfWidth, ScreenLayout.halfHeight);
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
		footerHeight2 = lastAction;
		footerGap = lastAction2;
		Viewport.resetKeys();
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
		animationFrames = toScreenCoords(11, 25, ScreenLayout.halfWidth, ScreenLayout.halfHeight);
		footerWidth = selectedRow;
		resetCursor();
		footerY = -1;
		footerHeight2 = lastAction;
		footerGap = lastAction2;
		Viewport.resetKeys();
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
					if (getState(soundOffset) == 1) {
						changeState(37);
					}
				}
				return;
			case 4:
				if (footerY == 0) {
					depthValue = 1;
				} else {
					depthValue = 0;
				}
				GloftUNO3.frame.dispatchState(6, 21);
				return;
			case 5:
				changeState(30);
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
					if (focusedCardIndex == -1) {
						focusedCardIndex = 15;
					}
					if (focusedCardIndex == 16 && bonusUnlocked) {
						dragEnabled = true;
					}
					changeState(focusedCardIndex);
					if (focusedCardIndex == 15) {
						startRound();
						drawHud(true, false, true);
						if (aiTurn) {
							capX = 0;
						}
					}
					if (focusedCardIndex == 34) {
						initPileBoard();
					} else if (focusedCardIndex == 17) {
						initLevel();
					} else if (focusedCardIndex == 16) {
						initBoard();
					} else {
						drawHudFrame(false);
					}
				}
				return;
			case 8:
				if (footerY == 0) {
					loadState(6, 2);
					handleMenuAction(0, bannerIndex, true);
					if (aiTurn) {
						clearSelection2();
					}
				}
				return;
			case 9:
				if (footerY == 0) {
					runPhase();
					currentItem = null;
				}
				return;
			case 10:
				if (footerY == 0) {
					if (currentPhase() == 1) {
						if (drawsLeft == 0) {
							resetScores();
						}
						lastResult = 0;
						copyFirstScore();
						handleMenuAction(0, bannerIndex, true);
					} else {
						resetScores();
					}
					startRound();
					setSoftKeys(-1, -2);
					currentItem = null;
				}
				return;
			case 11:
				lastEvent = -1;
				changeState(30);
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
				changeState(11);
				return;
			case 19:
				if (showAllSlots == true) {
					changeState(31);
				} else {
					changeState(30);
				}
				return;
			case 20:
				drawFullHud();
				return;
			case 21:
				changeState(30);
				return;
			case 22:
				// Inserts one extra dialog (mode 23) before the same screen change when
				// bonusUnlocked is set and capPhase is 0.
				if (bonusUnlocked && capPhase == 0) {
					showDialog(-1, 426, 1, 23);
				} else {
					GloftUNO3.frame.dispatchState(6, 24);
				}
				return;
			case 23:
				GloftUNO3.frame.dispatchState(6, 24);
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
				sprites[11].drawFrame(g, 25, ScreenLayout.halfWidth, ScreenLayout.halfHeight, 0);
				if (footerText != null) {
					sprites[2].drawString(g, footerText, animationFrames[0], animationFrames[1], 3);
				}
				offset += 2;
				sprites[2].alignment = 3;
				int textShift = 0;
				// Dialog text 78 is lifted 8 pixels.
				if (dialogArg == 78) {
					textShift -= 8;
				}
				sprites[2]
						.drawString(g, animName, animationFrames[2], animationFrames[3] + textShift, 3);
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
			sprites[11].drawFrame(g, 25, ScreenLayout.halfWidth, ScreenLayout.halfHeight, 0);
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
					sprites[8].drawFrame(g, buttonFrame, animationFrames[offset], animationFrames[offset + 1], 0);
					sprites[2].drawString(g, getText(19 + i), animationFrames[offset],
							animationFrames[offset + 1], 3);
					if (i == selectedRow) {
						sprites[8].drawFrame(g, 47, animationFrames[offset], animationFrames[offset + 1], 0);
					}
					offset += 2;
				}
			} else {
				offset += 4;
			}
			if (bannerX == 1) {
				sprites[8].drawFrame(g, 14, animationFrames[offset], animationFrames[offset + 1], 0);
				if (selectedRow > 0) {
					sprites[8].drawFrame(g, 47, animationFrames[offset], animationFrames[offset + 1], 0);
				}
				sprites[2].drawString(g, getText(14), animationFrames[offset], animationFrames[offset + 1], 3);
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
		Viewport.resetKeys();
	}

	/**
	 * Returns early if the same text id is already shown, so text is not re-wrapped every frame.
	 * Lines are wrapped to the bounds width minus 10 and the bounds height.
	 */
	public static void selectLevel(int action) {
		if (infoTextId == action) {
			return;
		}
		bounds = getSpriteBounds(sprites[11], 22);
		infoTextId = action;
		animName = getText(infoTextId);
		levelData = sprites[2].wrapLines(animName, bounds[2] - 10, bounds[3]);
		sprites[2].setText(animName);
		cardLayoutTable2 = toScreenCoords(11, 22, ScreenLayout.halfWidth, ScreenLayout.halfHeight);
		isCancelPressed = true;
		// The caption sprite is created once and reused on later calls.
		if (captionMenu == null) {
			captionMenu = new Sprite();
			captionMenu.setSheet(sprites[23]);
			captionMenu.setAnimation(0, -1);
			captionMenu.setPosition(cardLayoutTable2[2], cardLayoutTable2[3]);
		}
		Viewport.resetKeys();
		Viewport.resetKeys();
	}

	/**
	 * Needs selectLevel first, since levelData, cardLayoutTable2 and captionMenu are set there.
	 */
	private static void paintLevelInfo(Graphics g) {
		sprites[11].drawFrame(g, 22, ScreenLayout.halfWidth, ScreenLayout.halfHeight, 0);
		sprites[2].drawWrapped(g, animName, levelData, cardLayoutTable2[0], cardLayoutTable2[1], 0, 999, 3);
		captionMenu.draw();
		captionMenu.animate(Viewport.frameDelta);
	}

	/**
	 * On confirm, text 247 also makes the current player the round's winner (pendingPlayer) before
	 * the box closes.
	 */
	private static void resetLevelChoice() {
		int p1 = idleAction();
		p1 |= hasPendingSelect();
		if (p1 == 5 || p1 == 11) {
			playSound(0, 4, false);
			if (infoTextId == 247) {
				pendingPlayer = players[currentPlayer];
			}
			clearSelection2();
			Viewport.resetKeys();
			clearPendingInput();
		}
	}

	private static void clearSelection2() {
		isCancelPressed = false;
		infoTextId = -1;
		Viewport.resetKeys();
	}

	private static void refreshHint() {
		setState(vibrationOffset, 1);
		handleMenuAction(0, bannerIndex, true);
	}

	private static boolean isHintDone() {
		if (getState(vibrationOffset) == 0) {
			return true;
		}
		return false;
	}

	private static void startTutorial() {
		aiTurn = true;
		capX = 0;
		refreshHint();
		loadLayout(2, 3);
		capPhase = 0;
		bonusLevel = 0;
		bonusTime = 0;
		loadStateWith(15, 1, 1, colorBuffer[0], false);
	}

	/**
	 * Steps read rewardTable row capX, which startTutorial resets to 0. Callers must stop advancing at
	 * rewardTable.length, or the getters throw ArrayIndexOutOfBoundsException.
	 */
	private static void endTutorial() {
		aiTurn = false;
	}

	public static int getStepX() {
		return rewardTable[capX][0];
	}

	public static int getStepY() {
		return rewardTable[capX][1];
	}

	public static void advanceStep() {
		capX++;
	}

	private static void loadItemTable() {
		cardTable = (int[][]) Viewport.loadData(0);
		cardTable = compactRows(cardTable);
	}

	private static void loadUnitStats() {
		// The loaded rows are flat, five per group, so group i and row j read row i*5+j. For
		// example, i=2 and j=3 reads row 13, and 30 rows of 29 values are read in all. Best scores
		// are cleared at the same time.
		int[][] tempUnits = (int[][]) Viewport.loadData(1);
		tempUnits = compactRows(tempUnits);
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

    /**
     * Adds starsFor over tiers 0 to 5. reportStats compares the total with 90.
     */
    private static int totalStars() {
        int sum = 0;
        for (int r = 0; r < 6; r++) sum += starsFor(r);
        return sum;
    }

    /**
     * Compares the best score with columns 25, 26 and 27, highest threshold first. For example,
     * with thresholds 900/600/300 and a score of 650, the first check fails and the second passes,
     * giving 2. A score under 300 gives 0.
     */
    private static int ratingTier(int row, int col) {
        int score = bestScores[row][col];
        if (score >= colorTable[row][col][25]) return 3;
        if (score >= colorTable[row][col][26]) return 2;
        if (score >= colorTable[row][col][27]) return 1;
        return 0;
    }

    /**
     * Starts from column 21 and only replaces it when the score is positive and reaches a
     * threshold. Column 25 maps to 18, 26 to 19 and 27 to 20. A score of 0 or less always gets
     * column 21.
     */
    private static int scoreBonus(int score) {
        int baseBonus = colorTable[capPhase][bonusLevel][21];
        if (score > 0) {
            if (score >= colorTable[capPhase][bonusLevel][25]) baseBonus = colorTable[capPhase][bonusLevel][18];
            else if (score >= colorTable[capPhase][bonusLevel][26]) baseBonus = colorTable[capPhase][bonusLevel][19];
            else if (score >= colorTable[capPhase][bonusLevel][27]) baseBonus = colorTable[capPhase][bonusLevel][20];
        }
        return baseBonus;
    }

    /**
     * Same ladder with fixed numbers: 1200 reaches 1100 but not 1500, so it returns 60. Any value
     * under 700, including zero or negative, returns 20.
     */
    private static int timeBonus(int timeLeft) {
        int baseBonus = 20;
        if (timeLeft > 0) {
            if (timeLeft >= 1500) baseBonus = 120;
            else if (timeLeft >= 1100) baseBonus = 60;
            else if (timeLeft >= 700) baseBonus = 40;
        }
        return baseBonus;
    }

    /**
     * Clears the inclusive range 76..89. This covers the tier icons drawn from 76 and 82 onward
     * and the overlays at 88 and 89.
     */
    private static void clearButtons() {
        for (int i = 76; i <= 89; i++) {
            sprites[i] = null;
        }
    }

    // flag: 0 = enter the screen, 1 = handle input, 2 = draw
    private static void runStageMenu(int flag) throws Exception {
        // previousScreen tells how the screen was reached. A value of 4 restores the highlight and
        // scroll start to the current tier, 29 keeps both as they were, and anything else resets
        // both to tier 0.
        if (flag == 0) {
            dirty = true;
            setSoftKeys(15, -1);


            if (previousScreen != 29 && previousScreen != 4) {
                capY = capWidth = capPhase = 0;
            }
            if (previousScreen == 4) {
                // capWidth is assigned first so that capY can copy it; both end up equal to
                // capPhase.
                capWidth = capPhase;
                capY = capWidth;
            }

            // extraMode is set by the result screen after the tier's last level. It is consumed
            // once here to play the sound and restart the track.
            if (extraMode) {
                extraMode = false;
                playSound(0, 5, false);
                handleMenuAction(0, bannerIndex, true);
            }
            // An empty back stack is seeded with 6 so the back action always has an id to pop.
            if (stackTop == 0) {
                stackTop = 1;
                cardStack[0] = 6;
            }
        }
        if (flag == 1) {
            // Codes from each source are OR-ed together, so the switch below only matches when the
            // combined value equals one of its cases.
            int action = idleAction();
            // Dragging is only read while neither bottomPressed nor dialogOpen is set and a held
            // key code falls inside the region that keyCodes describes.
            if (!bottomPressed && !dialogOpen && isDragInside(keyCodes) && isPointInside(keyCodes)) {
                action |= nudgeByDrag();
            }
            action |= handleTopBottom();
            action |= hasPendingMenuEvent();

            // Both requests push 28 before opening screen 12 or 39, so a later pop returns to 28.
            // Pending input is then discarded so it does not also reach the switch below.
            if (isCameraLocked) {
                isCameraLocked = false;
                cardStack[stackTop++] = 28;
                changeState(12);

                clearPendingInput();
            }
            if (actionRequested) {
                playSound(0, 4, false);
                actionRequested = false;
                cardStack[stackTop++] = 28;
                changeState(39);

                clearPendingInput();
            }

            // Stops after the event polls, so no menu action is applied once an exit has been
            // requested.
            if (exitRequested2) return;

            switch (action) {
                case 10:
                case 3: {
                    // Moves the highlight right, up to tier 5. When it sits on the last slot of
                    // the window, the window start moves too. With capHeight 3, capY 0 and
                    // capWidth 2, 2 - 0 equals 2, so capY becomes 1 and capWidth 3.
                    if (capWidth < 5) {
                        if (capWidth - capY == capHeight - 1) capY++;
                        capWidth++;
                        dirty = true;
                    }
                    clearPendingInput();
                    break;
                }
                case 12:
                case 4: {
                    // Moves the highlight left, down to 0. When the highlight equals the window
                    // start, the window start moves back with it.
                    if (capWidth > 0) {
                        if (capWidth == capY) capY--;
                        capWidth--;
                        dirty = true;
                    }
                    clearPendingInput();
                    break;
                }
                case 11:
                case 5: {
                    clearPendingInput();
                    // Only a tier that canUnlockTier accepts leads on: 28 is pushed and screen 29
                    // is opened. Otherwise sound 9 plays and the screen stays.
                    if (canUnlockTier(capPhase)) {
                        playSound(0, 4, false);
                        cardStack[stackTop++] = 28;
                        changeState(29);
                    } else {
                        playSound(0, 9, false);
                    }
                    break;
                }
                case 19: {
                    // The tier selection is reset to 0 before the back stack is popped.
                    capPhase = 0;
                    changeState(cardStack[--stackTop]);
                    break;
                }
            }
        }
        if (flag == 2) {
            if (exitRequested2) return;
            // A full redraw paints background 61. Otherwise only the area below y=50 is restored
            // from sprite 7 under a clip, which the end of this block resets.
            if (canDraw()) {
                if (redrawNeeded) drawBackground(61);
                else {
                    setClip(0, 50, screenWidth, screenHeight - 50);
                    sprites[7].drawFrame(Viewport.graphics, 0, 0, 0, 0);
                }
                sprites[2].setPalette(0);


                // Half of centerX is the column for the highlighted tier. Its neighbours are drawn
                // 170 pixels to either side at the same height.
                int cx = Viewport.getScreenWidth() >> 1;

                sprites[2].drawString(Viewport.graphics, getText(295), Viewport.getScreenWidth() >> 1, 56, 3);

                // Palette 0 marks a tier that can be unlocked and palette 1 one that cannot. The
                // neighbours follow the same rule.
                if (canUnlockTier(capWidth)) {
                    sprites[82 + capWidth].setPalette(0);
                } else {
                    sprites[82 + capWidth].setPalette(1);
                }
                sprites[82 + capWidth].drawFrame(Viewport.graphics, 0, cx, 205, 0);

                // A neighbour is only drawn when it lies within 0..5, so the first and last tiers
                // show a single neighbour.
                if (capWidth > 0) {
                    if (canUnlockTier(capWidth - 1)) {
                        sprites[76 + capWidth - 1].setPalette(0);
                    } else {
                        sprites[76 + capWidth - 1].setPalette(1);
                    }
                    sprites[76 + capWidth - 1].drawFrame(Viewport.graphics, 0, cx - 170, 205, 0);
                }
                if (capWidth < 5) {
                    if (canUnlockTier(capWidth + 1)) {
                        sprites[76 + capWidth + 1].setPalette(0);
                    } else {
                        sprites[76 + capWidth + 1].setPalette(1);
                    }
                    sprites[76 + capWidth + 1].drawFrame(Viewport.graphics, 0, cx + 170, 205, 0);
                }

                sprites[2].drawString(Viewport.graphics, getText(capWidth + 272), cx, 75, 3);

                // A tier that cannot be unlocked gets overlay 88 and its cost from costTable.
                if (!canUnlockTier(capWidth)) {
                    sprites[88].drawFrame(Viewport.graphics, 0, cx, 205, 0);
                    sprites[2].drawString(Viewport.graphics, "" + costTable[capWidth], cx, 215, 3);
                }


                // Stars appear only when the tier has at least one, shown as a count out of 15.
                int stars = starsFor(capWidth);
                if (stars > 0) {
                    sprites[90].drawFrame(Viewport.graphics, 10, cx - 25 - 18, 102, 0);
                    String text1 = stars + "/" + 15;
                    sprites[2].drawString(Viewport.graphics, text1, cx, 102, 3);
                }

                // Six markers 20 pixels apart from the layout origin. Frame 14 marks the
                // highlighted tier and frame 15 the rest.
                int x = MenuLayout.buttonX;
                int y = MenuLayout.buttonY;
                for (int i = 0; i < 6; i++) {
                    if (i == capWidth) sprites[90].drawFrame(Viewport.graphics, 14, x, y, 0);
                    else sprites[90].drawFrame(Viewport.graphics, 15, x, y, 0);
                    x += 20;
                }
                setClip(0, 0, screenWidth, screenHeight);
                // Clearing the flag makes later frames take the cheaper clipped-restore path.
                redrawNeeded = false;
            }
        }
    }

    // state: 0 = enter the screen, 1 = handle input, 2 = draw
    private static void runLevelSelect(int state) throws Exception {
        if (state == 0) {
            bonusMode = false;

            dirty = true;
            setSoftKeys(15, -1);

            // Coming back with previousScreen 4 highlights the current level and scrolls it to the last
            // visible slot. With capOffset 3 and bonusLevel 4, capMargin becomes 2, showing levels
            // 2 to 4. Any other arrival starts at level 0.
            if (previousScreen == 4) {
                bonusCount2 = bonusLevel;

                if (bonusCount2 - capOffset >= 0) {
                    capMargin = bonusCount2 - capOffset + 1;
                } else capMargin = 0;
            } else {
                capMargin = bonusCount2 = 0;
            }

            // Set by the result screen when the player may advance; consumed once here for the
            // sound and the track.
            if (advanceRequested) {
                advanceRequested = false;
                playSound(0, 5, false);
                handleMenuAction(0, bannerIndex, true);
            }

            // -1 means no slot is pressed.
            pressedSlot = -1;
            clearPendingInput();

            // An empty stack is seeded with 6 then 28, so back leads to 28 first and then to 6.
            if (stackTop == 0) {
                stackTop = 2;
                cardStack[0] = 6;
                cardStack[1] = 28;
            }
        }
        if (state == 1) {
            int action = idleAction();
            action |= hasPendingMenuEvent();
            // The exit check sits between the menu-event poll and the slider poll, so an exit
            // request skips the slider.
            if (exitRequested2) return;
            action |= handleVenueSlider();

            // Same as the tier picker, but 29 is pushed so a later pop returns to 29.
            if (isCameraLocked) {
                isCameraLocked = false;
                cardStack[stackTop++] = 29;
                changeState(12);

                clearPendingInput();
            }
            if (actionRequested) {
                actionRequested = false;
                playSound(0, 4, false);
                cardStack[stackTop++] = 29;
                changeState(39);

                clearPendingInput();
            }

            switch (action) {
                case 10:
                case 3: {
                    // Moves left to level 0 at the lowest, shifting the window when the highlight
                    // is at its start. Soft key 13 only appears for an unlocked level.
                    if (bonusCount2 > 0) {
                        if (bonusCount2 == capMargin) capMargin--;
                        bonusCount2--;

                        if (isRowUnlocked(capPhase, bonusCount2)) setSoftKeys(15, 13);
                        else setSoftKeys(15, -1);
                        dirty = true;
                    }
                    buttonIndex = 0;
                    break;
                }
                case 12:
                case 4: {
                    // Moves right to level 4 at the highest. The window shifts when the highlight
                    // sits on its last visible slot, capOffset - 1 past capMargin.
                    if (bonusCount2 < 4) {
                        if (bonusCount2 - capMargin == capOffset - 1) capMargin++;
                        bonusCount2++;

                        if (isRowUnlocked(capPhase, bonusCount2)) setSoftKeys(15, 13);
                        else setSoftKeys(15, -1);
                        dirty = true;
                    }
                    buttonIndex = 0;
                    break;
                }
                // Soft key 13 (action 18) starts as well; it is shown only for an unlocked level.
                case 18:
                case 11:
                case 5: {
                    // Only an unlocked level starts. The 300 ms sleep blocks the calling thread
                    // after the sound. The first ten stack entries are filled with 6 and the stack
                    // is emptied before loadStage runs.
                    if (isRowUnlocked(capPhase, bonusCount2)) {
                        playSound(0, 4, false);

                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException ex) {
                        }

                        bonusLevel = bonusCount2;
                        for (int i = 0; i < 10 ; i++) {
                            cardStack[i] = 6;
                        }
                        stackTop = 0;
                        loadStage();
                    } else playSound(0, 9, false);
                    break;
                }
                case 19: {
                    // Pops without touching capPhase, unlike the tier picker's back action.
                    changeState(cardStack[--stackTop]);
                    break;
                }
            }
        }
        if (state == 2) {
            if (canDraw()) {
                if (redrawNeeded) {
                    drawBackground(61);
                }

                drawScoreScreen();

                // The tier icon and the title at text 272 plus the tier are only drawn on a full
                // redraw.
                if (redrawNeeded) {
                    sprites[2].setPalette(0);

                    int baseX = (halfWidth - 100);
                    sprites[76 + capPhase].drawFrame(Viewport.graphics, 0, baseX, 110, 0);


                    sprites[2].drawString(Viewport.graphics, getText(272 + capPhase), baseX + 222, 58, 3);
                }


                // Sprite 7 restores two clipped strips, and the tier icon is drawn again over the
                // upper strip before the clip is reset.
                SpriteSheet scale = sprites[7];
                if (scale != null) {
                    setClip(ScreenLayout.halfWidth, 88, 200, 74);
                    scale.drawFrame(Viewport.graphics, 0, 0, 0, 0);

                    setClip(0, 178, 480, 22);
                    scale.drawFrame(Viewport.graphics, 0, 0, 0, 0);

                    int baseX = (halfWidth - 100);
                    sprites[76 + capPhase].drawFrame(Viewport.graphics, 0, baseX, 110, 0);

                    setClip(0, 0, screenWidth, screenHeight);
                }

                // Visits the visible window, capMargin up to capMargin + capOffset - 1, with slots
                // 75 pixels apart.
                int x = MenuLayout.leftMenuX;
                for (int i = capMargin; i < capMargin + capOffset; i++) {
                    // Column 0 of the level's row, the mode, serves both as the offset into text
                    // 278 and as the slot frame index.
                    int mark = colorTable[capPhase][i][0];

                    if (bonusCount2 == i) {
                        sprites[2].setPalette(4);
                        int ax = halfWidth + 100;
                        sprites[2].drawString(Viewport.graphics, getText(278 + mark), ax, 100, 3);
                    }


                    // Unlocked slots use palette 0, or 2 when highlighted, and the highlighted one
                    // also shows its best score and text 352. Locked slots use palette 3 and frame
                    // 12, and when highlighted they show text 405 and text 406 formatted with i -
                    // 1.
                    if (isRowUnlocked(capPhase, i)) {
                        sprites[89].setPalette(0);

                        if (bonusCount2 == i) {
                            sprites[89].setPalette(2);

                            int bestScore = bestScores[capPhase][i];
                            sprites[2].drawString(Viewport.graphics, getText(252) + " : " + bestScore, halfWidth + 100, 125, 3);

                            sprites[2].setPalette(0);

                            sprites[2].drawString(Viewport.graphics, sprites[2].wrapText(getText(352), screenWidth - 10),
                                    halfWidth, MenuLayout.menuBottomY - 1, 3);
                        }

                        sprites[89].drawFrame(Viewport.graphics, mark, x, 243, 0);
                    } else {
                        sprites[89].setPalette(3);

                        if (bonusCount2 == i) {
                            sprites[89].setPalette(2);

                            sprites[2].setPalette(4);
                            sprites[2].drawString(Viewport.graphics, getText(405), halfWidth + 100, 125, 3);

                            sprites[2].setPalette(0);
                            sprites[2].alignment = 2;
                            String formatText = Viewport.formatText(getText(406), new String[]{"" + (i - 1)});
                            sprites[2].drawString(Viewport.graphics, formatText, halfWidth, MenuLayout.menuBottomY, 3);
                        }

                        sprites[89].drawFrame(Viewport.graphics, 12, x, 243, 0);
                    }


                    // Rating frames 2 to 5 come from ratingTier and are drawn only on a full
                    // redraw for unlocked levels.
                    if (redrawNeeded && isRowUnlocked(capPhase, i)) {
                        int tier = ratingTier(capPhase, i);
                        sprites[90].drawFrame(Viewport.graphics, 2 + tier, x, 304, 0);
                    }
                    sprites[2].setPalette(0);
                    x += 75;
                }
                setClip(0, 0, screenWidth, screenHeight);
                redrawNeeded = false;
            }
        }
    }



    private static void loadStage() {
        // The mode is read first because the switch below picks the play screen from it.
        bonusTime = colorTable[capPhase][bonusLevel][0];

        clearScoreTables();
        setPhase(1);

        showAllSlots = false;
        capLevel = 0;

        // Layout slots 1 to 3 take columns 2 to 4 of the level's row.
        loadLayout(1, colorTable[capPhase][bonusLevel][2]);
        loadLayout(2, colorTable[capPhase][bonusLevel][3]);
        loadLayout(3, colorTable[capPhase][bonusLevel][4]);

        // Modes 0, 2, 3 and 8 give 7 draws and track colorBuffer[7]. Modes 9 and 10 give 10 draws
        // and colorBuffer[10]. Mode 1 gives 0 draws and colorBuffer[0]. All of these open screen
        // 15. Modes 4, 5, 7, 6 and 11 open screens 17, 16 or 34 without setting drawsLeft or a
        // track, and any other mode opens no screen.
        switch (bonusTime) {
            case 0: {
                drawsLeft = 7;
                addFlags(colorBuffer[7], true);

                loadState(15, 1);
                break;
            }
            case 10: {
                drawsLeft = 10;
                addFlags(colorBuffer[10], true);

                loadState(15, 1);
                break;
            }
            case 1: {
                drawsLeft = 0;
                addFlags(colorBuffer[0], true);

                loadState(15, 1);
                break;
            }
            case 2:
            case 3:
            case 8: {
                drawsLeft = 7;
                addFlags(colorBuffer[7], true);

                loadState(15, 1);
                break;
            }
            case 4:
            case 5:
            case 7: {
                loadState(17, 1);
                break;
            }
            case 6: {
                loadState(16, 1);
                break;
            }
            case 9: {
                drawsLeft = 10;
                addFlags(colorBuffer[10], true);

                loadState(15, 1);
                break;
            }
            case 11: {
                loadState(34, 1);
                break;
            }
        }
    }

    /**
     * Result screen shown when a stage ends: scores the round, stores the best score and picks the next screen.
     */
    private static void runResultScreen(int state) throws Exception {
        if (state == 0) {
            refreshTiles();

            dirty = true;

            trackStarted = false;
            bonusMode = false;
            // Modes 11, 7 and 6 score from cardWidths[0] as already set, with mode 11 adding
            // baseScore, and always use scoreBonus. Mode 3 adds drawPileSize to baseScore, so 40
            // and 500 give 540. Other modes score from the cards.
            if (bonusTime == 11 || bonusTime == 7 || bonusTime == 6) {
                if (bonusTime == 11) cardWidths[0] += baseScore;
                flagIndex = scoreBonus(cardWidths[0]);
            } else {
                if (bonusTime == 3) {
                    cardWidths[0] = drawPileSize + baseScore;
                } else {
                    computeTotals();
                    cardWidths[0] = maxFirstColumn();
                }

                if (paused) {
                    flagIndex = timeBonus(cardWidths[0]);
                } else {
                    flagIndex = scoreBonus(cardWidths[0]);
                }
            }

            // The boss path is taken only on tier 5, level 4, when cardDrawOrder[0] is 0.
            if (capPhase == 5 && bonusLevel == 4 && cardDrawOrder[0] == 0) bossPhase = true;
            else bossPhase = false;

            // The bonus accumulates in cardXPositions[0], which reportStats passes to achievements
            // 19 to 21.
            cardXPositions[0] += flagIndex;
            if (!paused) {
                if (cardWidths[0] > bestScores[capPhase][bonusLevel]) {
                    bestScores[capPhase][bonusLevel] = cardWidths[0];
                }
                reportStats();
            }

            // Reaching threshold 27 on any level but the last, while not paused, allows advancing
            // to the next level. On the last level, cardDrawOrder[0] of 0 sets extraMode for the
            // tier picker.
            if (bonusLevel != 4 && cardWidths[0] >= colorTable[capPhase][bonusLevel][27] && !paused) {
                bonusMode = true;

                advanceRequested = true;
                setSoftKeys(15, 13);
            } else {
                if (bossPhase) setSoftKeys(15, -1);
                else if (paused) setSoftKeys(15, -1);
                else if (bonusLevel == 4) {
                    if (cardDrawOrder[0] == 0) {
                        extraMode = true;
                    }
                    advanceRequested = false;
                    setSoftKeys(15, -1);
                } else setSoftKeys(15, -1);
            }

            // --- SOUND LOGIC ---
            if (!paused) {
                // Mode 1 picks its sound by cardDrawOrder[0]. Other modes wait 500 ms and compare
                // the score with threshold 27. When paused, cardDrawOrder[0] below 3 picks sound
                // 1.
                if (bonusTime == 1) {
                    if (cardDrawOrder[0] == 0) {
                        playSound(0, 1, false);
                    } else {
                        playSound(0, 2, false);
                    }
                } else {
                    try {
                        Thread.sleep(500);
                    } catch (Exception ex) {
                        // ignore
                    }

                    if (cardWidths[0] >= colorTable[capPhase][bonusLevel][27]) {
                        playSound(0, 1, false);
                    } else {
                        playSound(0, 2, false);
                    }
                }
            } else {
                if (cardDrawOrder[0] < 3) {
                    playSound(0, 1, false);
                } else {
                    playSound(0, 2, false);
                }
            }
        }
        if (state == 1) {
            int action = idleAction();
            // trackStarted is cleared on entry, so the track starts once on the first input frame.
            if (!trackStarted) {
                handleMenuAction(0, bannerIndex, true);
                trackStarted = true;
            }
            action |= hasPendingMenuEvent();

            // The back action checks in order: pending popups open 35, paused clears the flag and
            // shows 6, the boss path opens 41, outcome 3 shows 6. On the last level,
            // cardDrawOrder[0] of 0 moves to the next tier and screen 28, otherwise 29. The round
            // totals are then cleared on every path.
            if (action == 19) {
                if (queuedCount > 0) {
                    changeState(35);
                } else if (paused) {
                    paused = false;
                    loadState(6, 2);
                } else if (bossPhase) {
                    changeState(41);
                } else if (currentPhase() == 3) {
                    loadState(6, 2);
                } else if (bonusLevel == 4) {
                    if (cardDrawOrder[0] == 0) {
                        capPhase++;
                        loadState(28, 2);
                    } else {
                        loadState(29, 2);
                    }
                } else {
                    loadState(29, 2);
                }
                resetOrder();
                clearTotals();
                cardWidths[0] = 0;
                flagIndex = 0;
                baseScore = 0;
                drawPileSize = 0;
                bonusMode = false;
            } else if ((action == 18 || action == 5 || action == 11) && bonusMode) {
                bonusLevel++;
                if (queuedCount > 0) {
                    changeState(35);
                } else {
                    advanceRequested = false;
                    loadStage();
                }
            }
            // Input is discarded every frame, whether or not an action matched.
            clearPendingInput();
        }
        if (state == 2) {
            // Drawing only happens after dirty is set, and clearing it makes the panel draw once
            // per change.
            if (!dirty) return;
            dirty = false;

            drawBackground(-1);

            sprites[2].setPalette(0);

            sprites[45].drawFrame(Viewport.graphics, 0, 80, 170, 0);

            // Rank text 291 plus cardDrawOrder[0] is skipped for modes 11, 7, 1, 2 and 6.
            if (bonusTime != 11 && bonusTime != 7 && bonusTime != 1 && bonusTime != 2 && bonusTime != 6) {
                sprites[2].drawString(Viewport.graphics, getText(291 + (cardDrawOrder[0])), 80, 218, 3);
            }

            drawCard(Viewport.graphics, 0, 80, 170);

            {
                sprites[8].drawFrame(Viewport.graphics, 13, 100, 50, 0);

                sprites[90].drawFrame(Viewport.graphics, 0, 60, 53, 0);
                sprites[2].drawString(Viewport.graphics, " + " + flagIndex, 100, 43, 20);
            }

            {

                // The star frame rises from 6 to 9 with each threshold reached, and it is hidden
                // when paused.
                int starVal = 6;
                int sVal = cardWidths[0];
                if (sVal >= colorTable[capPhase][bonusLevel][25]) starVal = 9;
                else if (sVal >= colorTable[capPhase][bonusLevel][26]) starVal = 8;
                else if (sVal >= colorTable[capPhase][bonusLevel][27]) starVal = 7;

                if (!paused) {
                    sprites[90].drawFrame(Viewport.graphics, starVal, 280, 55, 0);

                }
            }

            // compact final score panel
            setColor(16749837);
            fillRect(170, 140, 300, 125);

            setColor(13910804);
            fillRect(175, 170, 290, 90);

            sprites[2].setPalette(0);
            sprites[2].drawString(Viewport.graphics, getText(411), 320, 150, 3);


            // Modes 11, 7 and 6 show header 416. Mode 11 splits the total, so 540 with baseScore
            // 500 shows 40 and 500.
            if (bonusTime == 11 || bonusTime == 7 || bonusTime == 6) {
                sprites[45].drawFrame(Viewport.graphics, 6, 280, 105, 0);
                sprites[2].drawString(Viewport.graphics, getText(416), 280, 105, 3);

                if (bonusTime == 11) {
                    final int current = baseScore;
                    sprites[2].drawString(Viewport.graphics, "" + (cardWidths[0] - current), 430, 174, 24);
                    sprites[2].drawString(Viewport.graphics, getText(408), 210, 174, 20);

                    sprites[2].drawString(Viewport.graphics, "" + current, 430, 194, 24);
                    sprites[2].drawString(Viewport.graphics, getText(409), 210, 194, 20);
                } else {
                    sprites[2].drawString(Viewport.graphics, "" + cardWidths[0], 430, 174, 24);
                    sprites[2].drawString(Viewport.graphics, getText(408), 210, 174, 20);
                }

            } else {
                // Other modes list drawPileSize and baseScore, whose sum is the mode 3 total.
                // Modes 1 and 2 add header 232 or 121, chosen by cardDrawOrder[0].
                sprites[2].drawString(Viewport.graphics, "" + baseScore, 430, 194, 24);
                sprites[2].drawString(Viewport.graphics, "" + drawPileSize, 430, 174, 24);
                sprites[2].drawString(Viewport.graphics, getText(409), 210, 194, 20);
                sprites[2].drawString(Viewport.graphics, getText(407), 210, 174, 20);

                if (bonusTime == 1 || bonusTime == 2) {
                    sprites[45].drawFrame(Viewport.graphics, 6, 280, 105, 0);

                    if (cardDrawOrder[0] == 0) {
                        sprites[2].drawString(Viewport.graphics, getText(232), 280, 105, 3);
                    } else {
                        sprites[2].drawString(Viewport.graphics, getText(121), 280, 105, 3);
                    }
                }

            }

            setColor(16749837); // line
            fillRect(180, 218, 280, 2);

            // The total always goes on the bottom row beneath the divider.
            sprites[2].drawString(Viewport.graphics, "" + cardWidths[0], 430, 222, 24);
            sprites[2].drawString(Viewport.graphics, getText(56), 210, 222, 20);
        }
    }
    private static void reportStats() {
        // Achievement 5 needs 90 stars across all tiers.
        if (totalStars() >= 90) {
            checkAchievement(5, -1);
        }
        // These three receive the accumulated bonus in cardXPositions[0] rather than this round's
        // score.
        checkAchievement(19, cardXPositions[0]);
        checkAchievement(20, cardXPositions[0]);
        checkAchievement(21, cardXPositions[0]);
        boolean done100 = (cardDrawOrder[0] == 0);
        // Each mode reports this round's score to its own achievement. Mode 1 with
        // cardDrawOrder[0] of 0 also reports the tier's achievement, 6 plus capPhase.
        switch (bonusTime) {
            case 11:
                checkAchievement(18, cardWidths[0]);
                break;
            case 6:
                checkAchievement(16, cardWidths[0]);
                break;
            case 0:
                checkAchievement(12, cardWidths[0]);
                break;
            case 1:
                checkAchievement(15, cardWidths[0]);
                if (done100) {
                    switch (capPhase) {
                        case 0: checkAchievement(6, -1); break;
                        case 1: checkAchievement(7, -1); break;
                        case 2: checkAchievement(8, -1); break;
                        case 3: checkAchievement(9, -1); break;
                        case 4: checkAchievement(10, -1); break;
                        case 5: checkAchievement(11, -1); break;
                    }
                }
                break;
            case 2:
                checkAchievement(13, cardWidths[0]);
                break;
            case 3:
                checkAchievement(14, cardWidths[0]);
                break;
            case 7:
                checkAchievement(17, cardWidths[0]);
                break;
        }
        // Achievements 0 to 4 are checked after every round that is not paused.
        checkAchievement(0, -1);
        checkAchievement(1, -1);
        checkAchievement(2, -1);
        checkAchievement(3, -1);
        checkAchievement(4, -1);
    }

    /**
     * Phase 0 counts a quick game in elapsed and a custom game (mode 3, from state 40) in failures,
     * hides both soft keys and shuffles the turn order; phase 1 leaves on a confirm key; phase 2 draws
     * the placings; phase 3 resets cardWidths[0] and flagIndex.
     */
    private static final void runMenuStep(int foo) throws Exception {
        int right;
        int action;
        if (foo == 0) {
            if (paused) {
                elapsed++;
            }
            if (currentPhase() == 3) {
                failures++;
            }
            dirty = true;
            Game.setSoftKeys(-1, -1);
            rankPlayers();
        }

        // The idle and soft-key codes are combined with bitwise OR, so this matches only when the
        // combined value is exactly 18, 5 or 11; a quick game goes to screen 30, otherwise
        // loadState(6, 2).
        if (foo == 1 && ((right = ((action = Game.idleAction()) | hasPendingMenuEvent())) == 18 || right == 5 || right == 11)) {
            if (paused) {
                changeState(30);
            } else {
                loadState(6, 2);
            }
        }

        if (foo == 2) {
            Game.drawBackground(-1);
            sprites[2].setPalette(0);
            sprites[45].drawFrame(Viewport.graphics, 7, 240, Game.centerY2, 0);
            sprites[2].drawString(Viewport.graphics, getText(407), 240, Game.centerY2, 3);
            // Only players whose cardDrawOrder is 0, 1 or 2 are drawn: 0 at the base flag position
            // with the name at y 90, 1 shifted 150 pixels left and 60 lower, 2 shifted 150 right
            // and 60 lower; any other value leaves that player off screen.
            for (int z = 0; z < 4; z++) {
                if (Game.cardDrawOrder[z] == 0) {
                    sprites[45].drawFrame(Viewport.graphics, 0, MenuLayout.quarterWidth, 150, 0);
                    sprites[2].drawString(Viewport.graphics, getText(291), MenuLayout.slotOffsetA, 198, 3);
                    sprites[2].drawString(Viewport.graphics, Game.playerNames[z], MenuLayout.slotOffsetC, 90, 3);
                    Game.drawCard(Viewport.graphics, z, MenuLayout.slotOffsetB, 146);
                } else if (Game.cardDrawOrder[z] == 1) {
                    sprites[45].drawFrame(Viewport.graphics, 2, MenuLayout.quarterWidth - 150, 210, 0);
                    sprites[2].drawString(Viewport.graphics, getText(292), MenuLayout.slotOffsetA - 150, 258, 3);
                    sprites[2].drawString(Viewport.graphics, Game.playerNames[z], MenuLayout.slotOffsetC - 150, 150, 3);
                    Game.drawCard(Viewport.graphics, z, MenuLayout.slotOffsetB - 150, 206);
                } else if (Game.cardDrawOrder[z] == 2) {
                    sprites[45].drawFrame(Viewport.graphics, 4, MenuLayout.quarterWidth + 150, 210, 0);
                    sprites[2].drawString(Viewport.graphics, getText(293), MenuLayout.slotOffsetA + 150, 258, 3);
                    sprites[2].drawString(Viewport.graphics, Game.playerNames[z], MenuLayout.slotOffsetC + 150, 150, 3);
                    Game.drawCard(Viewport.graphics, z, MenuLayout.slotOffsetB + 150, 206);
                }
            }

            Game.drawBlinkingText(0, ScreenLayout.screenHeight - 8 - 4, 3);
        }

        if (foo == 3) {
            Game.cardWidths[0] = 0;
            Game.flagIndex = 0;
        }
    }

    /**
     * Phase 0 shows soft keys 15 and 13 and requests a paint; phase 2 only consumes the dirty
     * flag, so the repaint request is cleared once per change.
     */
    private static final void runDialogStep(int foo) throws Exception {
        if (foo == 0) {
            dirty = true;
            Game.setSoftKeys(15, 13);
        }

        if (foo == 2) {
            if (!dirty) {
                return;
            }

            dirty = false;
        }
    }

    /**
     * Pops the next queued achievement to show. Its bonus is added to cardXPositions[0] before
     * types 19-21 are rechecked, so one unlock can queue another: with a total of 90, a bonus of
     * 20 and gridTableB[13][0] of 100, type 19 is queued and appears on a later press.
     */
    private static void showNextAchievement() {
        int type = Game.popAchievement();
        final int bonus = Game.achievementRules[type][0];
        if (bonus > 0) {
            Game.cardXPositions[0] += bonus;
        }
        Game.checkAchievement(19, Game.cardXPositions[0]);
        Game.checkAchievement(20, Game.cardXPositions[0]);
        Game.checkAchievement(21, Game.cardXPositions[0]);
        Game.currentAchievement = type;
    }

    private static final void runResultStep(int right) throws Exception {
        // Entering pops the first queued id, so at least one id must already be queued when this
        // screen opens.
        if (right == 0) {
            dirty = true;
            Game.setSoftKeys(-1, -1);

            showNextAchievement();
            handleMenuAction(0, bannering, true);
            playSound(0, 3, false);
        }

        if (right == 1) {
            int displayPlayer = Game.idleAction();
            int j = (displayPlayer | Game.hasPendingMenuEvent());
            if (j == 18 || j == 5 || j == 11) {
                Game.markDirty();
                // Each confirm shows the next queued id.
                if (Game.queuedCount > 0) {
                    showNextAchievement();
                } else {
                    // With the queue empty, the route depends on the screen that came before: from
                    // 30 a quick game ends and returns to screen 6, otherwise bonusMode loads a
                    // stage, bossPhase goes to 41, extraMode raises capPhase and goes to 28, and
                    // the remaining case goes to 29; from 12 it returns to 12, and anything else
                    // goes to 6.
                    if (Game.previousScreen == 30) {
                        if (Game.paused) {
                            Game.paused = false;
                            loadState(6, 2);
                        } else {
                            if (Game.bonusMode) {
                                loadStage();
                            } else if (Game.bossPhase) {
                                changeState(41);
                            } else if (Game.extraMode) {
                                capPhase++;
                                loadState(28, 2);
                            } else {
                                loadState(29, 2);
                            }
                        }
                    } else if (Game.previousScreen == 12) {
                        changeState(12);
                    } else {
                        changeState(6);
                    }
                }
            }

            // Pending input is cleared on every phase 1 frame, whether or not a confirm was
            // handled.
            clearPendingInput();
        }

        if (right == 2) {
            // Names are at text ids 355 to 379 and descriptions at 380 to 404, one per type 0 to
            // 24, so the two ranges never overlap.
            final String name = getText(355 + Game.currentAchievement);
            final String description = getText(380 + Game.currentAchievement);

            Viewport.setColor(16749837);
            Viewport.fillRect(0, 0, 480, 320);

            Game.sprites[2].setPalette(4);
            Game.sprites[8].drawFrame(Viewport.graphics, 7, 0, 0, 0);

            // The heading is centered at half of centerY2, above the name drawn at y 60.
            Game.sprites[2].drawString(Viewport.graphics, getText(64), 240, Game.centerY2 >> 1, 3);

            Game.sprites[2].setPalette(0);
            Game.sprites[2].drawString(Viewport.graphics, name, 240, 60, 3);
            String details1 = Game.sprites[2].wrapText(description, 470);
            Game.sprites[2].drawString(Viewport.graphics, details1, 240, 190, 3);

            // The icon frame index equals the achievement id, so sheet 93 needs one frame per
            // type.
            Game.sprites[93].drawFrame(Viewport.graphics, Game.currentAchievement, 240, 130, 0);

            // repaint the bottom strip under the prompt
            Viewport.setClip(0, ScreenLayout.screenHeight - 16 - 18, ScreenLayout.screenWidth, 34);
            // The clip set just above limits this full-screen fill to a 34-pixel strip ending 16
            // pixels above the bottom edge, so the blinking prompt is drawn on fresh background
            // each time.
            Viewport.setColor(16749837);
            Viewport.fillRect(0, 0, 480, 320);
            drawBlinkingText(0, ScreenLayout.screenHeight - 8 - 16, 3);
        }

        if (right == 3) {
            handleMenuAction(0, bannering, true);
        }
    }

    /**
     * Pages through the achievement list one entry per page: cardsRemaining is the page index and
     * gridHeight the page count, both set in phase 0. For example, 26 rows with a columnCount of 2
     * give 13 pages, because the integer division drops any remainder.
     */
    private static final void runVenueListStep(int foo) throws Exception {
        if (foo == 0) {
            Game.dirty = true;
            Game.setSoftKeys(15, -1);
            Game.cardsRemaining = 0;
            Game.gridHeight = Game.achievementRules.length / Game.columnCount;
        }

        if (foo == 1) {
            int b = Game.idleAction();

            int item = b | Game.hasPendingMenuEvent() | Game.handleToggleButtons();
            Game.clearPendingInput();

            // Confirm keys do nothing here; 12 or 4 moves forward, 10 or 3 moves back, and 19
            // leaves for screen 39.
            if (!(item == 18 || item == 5 || item == 11)) {
                if (item == 12 || item == 4) {
                    // Paging stops at both ends instead of wrapping, and a paint is only requested
                    // when the index actually changes.
                    if (Game.cardsRemaining < Game.gridHeight - 1) {
                        Game.cardsRemaining++;
                        Game.dirty = true;
                    }
                } else if (item == 10 || item == 3) {
                    if (Game.cardsRemaining > 0) {
                        Game.cardsRemaining--;
                        Game.dirty = true;
                    }
                } else if (item == 19) {
                    changeState(39);
                }
            }
        }

        if (foo == 2 && Game.dirty) {
            Game.drawBackground(64);

            String details1 = getText(355 + Game.cardsRemaining);
            String details2 = getText(380 + Game.cardsRemaining);
            Game.sprites[2].setPalette(4);
            details1 = Game.sprites[2].wrapText(details1, 460);
            Game.sprites[2].drawString(Viewport.graphics, details1, 240, 40, 17);
            Game.sprites[2].setPalette(0);
            details2 = Game.sprites[2].wrapText(details2, 460);
            Game.sprites[2].drawString(Viewport.graphics, details2, 240, 180, 17);

            // Locked entries show frame 0 of sheet 88 instead of their own icon, while their name
            // and description are still drawn.
            if (!Game.isAchieved(Game.cardsRemaining)) {
                Game.sprites[88].drawFrame(Viewport.graphics, 0, 240, 130, 0);
            } else {
                Game.sprites[93].drawFrame(Viewport.graphics, Game.cardsRemaining, 240, 130, 0);
            }

            // Paginator
            int s2 = Game.cardsRemaining + 1;
            // Shown one-based: index 0 of 25 pages reads "1/25".
            String s3 = s2 + "/" + Game.gridHeight;

            Game.sprites[2].drawString(Viewport.graphics, s3, Viewport.getScreenWidth() >> 1, MenuLayout.lowerMargin, 3);

            // Arrows are yellow; buttonIndex 1 or 2 turns the left or right arrow green for this
            // paint only, because it is reset to 0 as soon as it is used.
            Viewport.setColor(16776960);
            if (Game.buttonIndex == 1) {
                Game.buttonIndex = 0;
                Viewport.setColor(65280);
            }

            // The left arrow appears only when a previous page exists, and the right arrow only
            // when a next page exists.
            if (Game.cardsRemaining > 0) {
                Viewport.fillTriangle(
                        MenuLayout.arrowInset,
                        MenuLayout.lowerMargin,
                        MenuLayout.arrowInset + 15,
                        MenuLayout.lowerMargin - 15,
                        MenuLayout.arrowInset + 15,
                        MenuLayout.lowerMargin + 15);
            }

            Viewport.setColor(16776960);
            if (Game.buttonIndex == 2) {
                Game.buttonIndex = 0;
                Viewport.setColor(65280);
            }

            if (Game.cardsRemaining < Game.gridHeight - 1) {
                Viewport.fillTriangle(
                        Viewport.getScreenWidth() - MenuLayout.arrowInset,
                        MenuLayout.lowerMargin,
                        Viewport.getScreenWidth() - (MenuLayout.arrowInset + 15),
                        MenuLayout.lowerMargin - 15,
                        Viewport.getScreenWidth() - (MenuLayout.arrowInset + 15),
                        MenuLayout.lowerMargin + 15);
            }
        }
    }

	/**
	 * Appends at queuedCount, so the queue holds at most gridIndex.length ids.
	 */
	private static void pushAchievement(int id) {
		Game.gridIndex[Game.queuedCount] = id;
	    Game.queuedCount++;
	}

	/**
	 * Removes the oldest id and shifts the rest one slot left, keeping first-in-first-out order.
	 * For example, [4, 7, -1] returns 4 and leaves [7, -1, -1] with a count of 1. The last slot
	 * keeps its old value, so callers must check queuedCount before popping.
	 */
	private static int popAchievement() {
        int type = Game.gridIndex[0];

        for (int i = 1; i < Game.gridIndex.length; i++) {
            Game.gridIndex[i - 1] = Game.gridIndex[i];
        }

        Game.queuedCount--;
        return type;
	}

    /**
     * Reloads both tables, then zeroes every flag set and counter, fills the queue with -1 and
     * marks the state for saving; clearAchievements does the same without reloading.
     */
    private static void resetAchievements() {
        loadTables();

		Game.gridRowCount = 0;
		Game.gridColCount = 0;
		Game.countA = 0;
		Game.countB = 0;
		Game.countC = 0;
		Game.challengeCount = 0;
		Game.queuedCount = 0;

        for (int i = 0; i < Game.gridIndex.length; i++) {
            Game.gridIndex[i] = -1;
        }

        markDirty();
    }

    private static void clearAchievements() {
		Game.gridRowCount = 0;
		Game.gridColCount = 0;
		Game.countA = 0;
		Game.countB = 0;
		Game.countC = 0;
		Game.challengeCount = 0;
		Game.queuedCount = 0;

        for (int i = 0; i < Game.gridIndex.length; i++) {
            Game.gridIndex[i] = -1;
        }
        markDirty();
    }

	private static void loadTables() {
        // The compacted tables replace the raw ones before any lookup, because checkAchievement
        // and the browser index their rows directly.
        Game.achievementRules = (int[][]) Viewport.loadData(11);

        Game.gridTableB = (int[][]) Viewport.loadData(12);

		Game.achievementRules = compactRows(Game.achievementRules);
		Game.gridTableB = compactRows(Game.gridTableB);
	}

    /**
     * Types 0-4 unlock when venues 1-5 are unlocked; types 5-11 unlock on any call; types 12-18
     * and 19-21 compare iValue with thresholds in gridTableB rows 0-6 and 13-15; types 22-24 count
     * calls toward the targets in rows 19-21. Every call marks the state dirty, even when nothing
     * changes.
     */
    private static void checkAchievement(int iAchievType, int iValue) {
        Viewport.log("Checking achievement " + iAchievType);

        switch (iAchievType) {
            case 0:
                Viewport.log("isVenueUnlocked(1):" + canUnlockTier(1));
                if (canUnlockTier(1)) {
                    unlockAchievement(iAchievType);
                }
                break;

            case 1:
                Viewport.log("isVenueUnlocked(2):" + canUnlockTier(2));
                if (canUnlockTier(2)) {
                    unlockAchievement(iAchievType);
                }
                break;

            case 2:
                if (canUnlockTier(3)) {
                    unlockAchievement(iAchievType);
                }
                break;

            case 3:
                if (canUnlockTier(4)) {
                    unlockAchievement(iAchievType);
                }
                break;

            case 4:
                if (canUnlockTier(5)) {
                    unlockAchievement(iAchievType);
                }
                break;

            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                unlockAchievement(iAchievType);

                break;

            case 12:
                if (iValue >= Game.gridTableB[0][0]) {
                    unlockAchievement(iAchievType);
                }

                break;

            case 13:
                if (iValue >= Game.gridTableB[1][0]) {
                    unlockAchievement(iAchievType);
                }

                break;

            case 14:
                if (iValue >= Game.gridTableB[2][0]) {
                    unlockAchievement(iAchievType);
                }

                break;

            case 15:
                if (iValue >= Game.gridTableB[3][0]) {
                    unlockAchievement(iAchievType);
                }

                break;

            case 16:
                if (iValue >= Game.gridTableB[4][0]) {
                    unlockAchievement(iAchievType);
                }

                break;

            case 17:
                if (iValue >= Game.gridTableB[5][0]) {
                    unlockAchievement(iAchievType);
                }

                break;

            case 18:
                if (iValue >= Game.gridTableB[6][0]) {
                    unlockAchievement(iAchievType);
                }

                break;

            case 19:
                if (iValue >= Game.gridTableB[13][0]) {
                    unlockAchievement(iAchievType);
                }

                break;

            case 20:
                if (iValue >= Game.gridTableB[14][0]) {
                    unlockAchievement(iAchievType);
                }

                break;

            case 21:
                if (iValue >= Game.gridTableB[15][0]) {
                    unlockAchievement(iAchievType);
                }

                break;

            case 22:
                // The counter stops at its target, so the unlock happens once: with a target of 3,
                // the third call raises countA to 3 and unlocks, and later calls leave it
                // unchanged.
                if (Game.countA < Game.gridTableB[19][0]) {
                    Game.countA++;

                    if (Game.countA >= Game.gridTableB[19][0]) {
                        unlockAchievement(iAchievType);
                    }
                }

                break;

            case 23:
                if (Game.challengeCount < Game.gridTableB[20][0]) {
                    Game.challengeCount++;

                    if (Game.challengeCount >= Game.gridTableB[20][0]) {
                        unlockAchievement(iAchievType);
                    }
                }

                break;

            case 24:
                if (Game.countC < Game.gridTableB[21][0]) {
                    Game.countC++;

                    if (Game.countC >= Game.gridTableB[21][0]) {
                        unlockAchievement(iAchievType);
                    }
                }

                break;

            default:
                // An unknown type unlocks nothing, although the call still marks the state dirty.
                new StringBuffer().append(" Unknown type ").append(iAchievType);
        }

        markDirty();
    }

	/**
	 * Picks the bit set and bit for a type: type 5 tests 1 << 5 = 32 in gridRowCount, and type 35
	 * tests 1 << 2 in gridColCount.
	 */
	private static boolean isAchieved(int iAchievType) {
        new StringBuffer().append(" param error iAchievType ").append(iAchievType);

        int flags;
        int bit;
        // types above 33 are kept in the second bit set
        if (iAchievType > 33) {
            flags = Game.gridColCount;
            bit = 1 << iAchievType - 33;
        } else {
            flags = Game.gridRowCount;
            bit = 1 << iAchievType;
        }

        if ((flags & bit) != 0) {
            return true;
        }

        return false;
    }

    /**
     * The id is queued only when setting its bit changes the stored set, so repeated unlocks never
     * show twice. For example, with gridRowCount at 0b100, type 2 leaves it unchanged and is not
     * queued, while type 3 makes 0b1100 and is queued.
     */
    private static void unlockAchievement(int iAchievType) {
        new StringBuffer().append(" param error iAchievType ").append(iAchievType);

        int flags;
        int bit;
        if (iAchievType > 33) {
            flags = Game.gridColCount;
            bit = 1 << iAchievType - 33;
        } else {
            flags = Game.gridRowCount;
            bit = 1 << iAchievType;
        }
        final int updated = flags | bit;

        // only a newly set bit is queued for display
        if (iAchievType > 33) {
            if (updated != Game.gridColCount) {
                pushAchievement(iAchievType);
            }
        } else {
            if (updated != Game.gridRowCount) {
                pushAchievement(iAchievType);
            }
        }

        if (iAchievType > 33) {
            Game.gridColCount = updated;
        } else {
            Game.gridRowCount = updated;
        }
    }

    /**
     * Saves the achievements if anything changed.
     */
    private static final void flushPending() {
        // Any positive count triggers one write and a reset to zero, so several markDirty calls
        // between flushes cost a single save.
        if (dirtyDepth > 0) {
            dirtyDepth = 0;
            saveAchievements();
        }
    }

    /**
     * Mark a change needs to be saved.
     */
    private static final void markDirty() {
        // A counter is used rather than a boolean, but callers only rely on it being positive.
        dirtyDepth++;
    }

    /**
     * Saves the achievement state to the record store.
     */
    private static void saveAchievements() {
        // Seven header ints plus one int per queue slot, 4 bytes each; a queue of 10 slots gives
        // 28 + 40 = 68 bytes.
        int size = 4 + 4 + 4 + 4 + 4 + 4 + 4;

        size += 4 * Game.gridIndex.length;
        final byte[] data = new byte[size];
        int offset = 0;

        // Each write returns the offset after the value it wrote; this field order must match
        // loadAchievements exactly.
        offset = Viewport.writeInt(data, offset, Game.gridRowCount);
        offset = Viewport.writeInt(data, offset, Game.gridColCount);
        offset = Viewport.writeInt(data, offset, Game.countA);
        offset = Viewport.writeInt(data, offset, Game.countB);
        offset = Viewport.writeInt(data, offset, Game.countC);
        offset = Viewport.writeInt(data, offset, Game.queuedCount);
        offset = Viewport.writeInt(data, offset, Game.challengeCount);

        for (int i = 0; i < Game.gridIndex.length; i++) {
            offset = Viewport.writeInt(data, offset, Game.gridIndex[i]);
        }

        Viewport.log("SAVE UNO ACHIEVEMENTS TO RMS ....");

        // The same key is read by loadAchievements.
        String key = "ACHIEVEMENTS";

        Viewport.saveRecord(key, data);
    }

    /**
     * Loads the achievement state, resetting it when nothing was saved.
     */
    private static void loadAchievements() {
        // The tables are loaded on both paths, so rule checks work whether or not a record exists.
        loadTables();

        Viewport.log("LOADING ACHIEVEMENTS FROM RMS ....");
        int offset = 0;
        String key = "ACHIEVEMENTS";

        Viewport.log("ACHIEVEMENTS");

        byte[] data = Viewport.loadRecord(key);

        // With no stored record the state is reset, which also marks it dirty, so the next flush
        // creates the record.
        if (data == null) {
            resetAchievements();
        } else {
            // Fields are read in the save order, 4 bytes apiece, so the stored record is expected
            // to hold gridIndex.length queue slots.
            Game.gridRowCount = Viewport.readInt(data, offset);
            offset += 4;
            Game.gridColCount = Viewport.readInt(data, offset);
            offset += 4;
            Game.countA = Viewport.readInt(data, offset);
            offset += 4;
            Game.countB = Viewport.readInt(data, offset);
            offset += 4;
            Game.countC = Viewport.readInt(data, offset);
            offset += 4;
            Game.queuedCount = Viewport.readInt(data, offset);
            offset += 4;
            Game.challengeCount = Viewport.readInt(data, offset);
            offset += 4;
            for (int i = 0; i < Game.gridIndex.length; i++) {
                Game.gridIndex[i] = Viewport.readInt(data, offset);
                offset += 4;
            }
        }
    }

	/**
	 * Counts ids 0 to 24, the types checkAchievement handles, giving a result from 0 to 25.
	 */
	private static int countAchieved() {
        int success = 0;
        for (int i = 0; i < 25; i++) {
            if (Game.isAchieved(i)) {
                success++;
            }
        }
        return success;
    }

    /**
     * Returns the result column of the first row whose key column equals the pack number value1
     * and whose value column equals value2, or -1 when no row matches.
     */
    private static int findRecordValue(int value1, int value2) {
        int target = value1;
        for (int i = 0; i < Game.lookupTable.length; i++) {
            if (target == Game.lookupTable[i][Game.keyColumnId]
                    && value2 == Game.lookupTable[i][Game.keyValueId]) {
                return Game.lookupTable[i][Game.keyResultId];
            }
        }
        return -1;
    }

    private static int parseIndex(String val) {
        // Drops the first character and parses the rest as a decimal int, so "x12" gives 12; a
        // remainder that is not a number throws NumberFormatException.
        return Integer.parseInt(val.substring(1));
    }

    private static void refreshTiles() {
        // Saved sprite states for rows startRow to endRow - 1 are restored first, and only then
        // are the start and end groups released and loaded again.
        applyTiles();
        SpriteSheet.releaseGroup(Game.startRow);
        SpriteSheet.releaseGroup(Game.endRow);
        SpriteSheet.loadGroup(Game.startRow, Game.startCol);
        SpriteSheet.loadGroup(Game.endRow, Game.endCol);
    }

    private static void applyTiles() {
        for (int i = Game.startRow; i < Game.endRow; i++) {
            if (SpriteSheet.savedStates[i] == null) {
                continue;
            }

            for (int j = 0; j < SpriteSheet.savedStates[i].length; j++) {
                SpriteSheet s = SpriteSheet.groupSprites[i][j];
                short next = SpriteSheet.savedStates[i][j];

                // Rows with no saved states, missing sprites and entries of -1 are skipped; for
                // example, an entry of 2051 restores with 2 and 3.
                if (s == null || next == -1) {
                    continue;
                }

                // high bits and low 10 bits hold two separate values
                s.restoreState(next >> 10, next & 1023);
            }
        }
    }

    /**
     * Picks three distinct random names for the other players.
     */
    private static void pickRandomNames() {
        int[] nNames = new int[] { -1, -1, -1 };

        for (int i = 0; i < nNames.length; i++) {
            // Each new draw is compared with every earlier pick, and after a clash the fresh value
            // is checked again from the nearest earlier pick, so the three ids end up distinct.
            nNames[i] = Viewport.randomInt(325, 346);

            int j = i - 1;
            while (j >= 0) {
                if (nNames[i] == nNames[j]) {
                    nNames[i] = Viewport.randomInt(325, 346);

                    j = i - 1;
                    continue;
                }
                j--;
            }
        }

        // Names go into slots 1 to 3, leaving slot 0 untouched, and missing text becomes an empty
        // string.
        for (int i = 0; i < nNames.length; i++) {
            Game.playerNames[i + 1] = Game.getText(nNames[i]);

            if (Game.playerNames[i + 1] == null) {
                Game.playerNames[i + 1] = "";
            }
        }
    }

    /**
     * Set name to player.
     *
     * @param playerIndex The player index to be set.
     * @param name The name to be set.
     */
    private static void setName(int playerIndex, String name) {
        playerNames[playerIndex] = name;
        Game.handleMenuAction(0, Game.bannering, true);
    }

    /**
     * Draw getDisplayName, shortened when it is too wide.
     *
     * @param g The graphics to be used.
     * @param id The font to be used.
     * @param getDisplayName The getDisplayName to be drawn.
     * @param x The x-position to be drawn.
     * @param y The y-position to be drawn.
     * @param anchor The anchor.
     */
    public static void drawTruncatedText(Graphics g, int id, String getDisplayName, int x, int y, int anchor) {
        // Measures with sheet id but sets the palette on sheet 2. A name wider than 95 pixels is
        // cut to its first three characters plus "...", so "Alexander" becomes "Ale..."; screens
        // 29, 12 and 28 always show the full name.
        Game.sprites[2].setPalette(0);
        Game.sprites[id].measure(getDisplayName);

        int width = SpriteSheet.getLastWidth();

        if (width > 95 && bonus != 29 && bonus != 12 && bonus != 28) {
            getDisplayName = getDisplayName.substring(0, 3) + "...";
        }

        Game.sprites[id].drawString(g, getDisplayName, x, y, anchor);
    }

    /**
     * Counts fadeTimer down by frameDelta on each call and ends the fade on the first call after
     * it reaches zero or below. For example, 100 with a delta of 40 goes to 60, 20 and -20, and
     * the fourth call ends the fade and requests a redraw.
     */
    private static void updateFade() {
        if (!Game.fadeActive) {
            return;
        }

        if (Game.fadeTimer > 0) {
            Game.fadeTimer -= Viewport.frameDelta;
        } else {
            Game.fadeActive = false;

            requestRedraw();
        }
    }

    /**
     * Draw fade.
     *
     * @param g The graphics object to be used.
     */
    private static void drawFade(Graphics g) {
        // Draws nothing once the fade ends; otherwise it shows popup frame 23 with fadeText
        // wrapped and centered at labelPos.
        if (!Game.fadeActive) {
            return;
        }

        Game.sprites[11].drawFrame(g, 23, ScreenLayout.halfWidth, ScreenLayout.halfHeight, 0);
        Game.sprites[2].drawString(g, Game.fadeText, Game.labelPos[0], Game.labelPos[1], 3);
    }

    /**
     * Phase 0 sets the soft keys; phase 1 handles timing and input; phase 2 paints; phase 3 drops
     * the piles unless the next screen is 14, which this phase 1 opens on the back key, so the
     * board survives that detour.
     */
    private void runBoardStep(int step) throws Exception {
        if (step == 0) {
            setSoftKeys(-1, -2);
        }

        if (step == 3 && nextState != 14) {
            releaseBoard();
        }

        if (step == 1) {
            if (exitRequested2) {
                return;
            }

            // a pending event is shown once its delay has passed
            if (lastEvent != -1) {
                // autoTimer collects frame time and resets after each popup; with an autoDelay of
                // 1000 and a frameDelta of 50, the popup appears every 20 frames while an event is
                // pending.
                autoTimer += Viewport.frameDelta;
                if (autoTimer >= autoDelay) {
                    autoTimer = 0;
                    showDialog(-1, lastEvent, 1, 11);
                }
            }

            updateComboTimer();
            int key = idleAction() | handleOverlay();
            // Direction keys are read only when no event is pending, while pointer and idle input
            // are always read.
            if (lastEvent == -1) {
                key |= handleLeftRightButtons();
            }
            clearPendingInput();

            if (key == 3 || key == 10) {
                selectPrevSlot();
            }
            if (key == 4 || key == 12) {
                selectNextSlot();
            }
            // These keys toggle between the piles and the reserve: entering the reserve saves the
            // current pile in prevIdx, and leaving restores it.
            if (key == 1 || key == 2 || key == 14 || key == 8) {
                // switch between the piles and the reserve
                if (pageChoice == trackCount) {
                    pageChoice = prevIdx;
                } else {
                    prevIdx = pageChoice;
                    pageChoice = trackCount;
                }
            }

            // Keys 5 and 11 play the current selection; key 18 opens screen 14 only when no event
            // is pending and state is not 2.
            if (key != 5 && key != 11) {
                if (key == 18 && lastEvent == -1 && state != 2) {
                    menuReturnScreen = 34;
                    changeState(14);
                    counters[5] = 1;
                    playSound(0, 4, false);
                }
            } else {
                if (pageChoice == trackCount) {
                    drawFromStock();
                    setRedraw(true);
                } else {
                    playFromPile();
                }

                // A dialogArg of 312 skips the end-of-board check for this frame.
                if (dialogArg == 312) {
                    return;
                }

                Unit reserveTop = musicPanel.tail;
                // Runs only once no turns remain. The loop stops at the first pile whose top
                // shares the reserve's color or number; only when it reaches the last pile without
                // a match, and one of piles 0 to 4 still holds pieces, does the board end with
                // event 311 pending.
                if (remainingTurns <= 0) {
                    // no pile top matches the reserve: the board is over
                    Unit pileTop;
                    for (int i = 0; i < trackCount
                            && ((pileTop = musicTracks[i].tail) == null
                                    || pileTop.side != reserveTop.side && pileTop.type != reserveTop.type); i++) {
                        if (i == trackCount - 1 && (musicTracks[0].size > 0 || musicTracks[1].size > 0
                                || musicTracks[2].size > 0 || musicTracks[3].size > 0 || musicTracks[4].size > 0)) {
                            computeRank();
                            setSoftKeys(-1, -1);
                            lastEvent = 311;
                        }
                    }
                }
            }
        }

        if (step == 2) {
            if (exitRequested2) {
                return;
            }
            drawBoard(Viewport.graphics);
        }
    }

    /**
     * Moves left and wraps from 0 to trackCount - 1, skipping empty piles; from the reserve
     * (trackCount) it lands on the last non-empty pile, and at least one pile must hold pieces for
     * the loop to stop.
     */
    private static final void selectPrevSlot() {
        do {
            pageChoice--;
            if (pageChoice < 0) {
                pageChoice = trackCount - 1;
            }
        } while (musicTracks[pageChoice].size <= 0);
    }

    /**
     * Moves right and wraps past trackCount - 1 to 0, skipping empty piles; from the reserve it
     * starts again at pile 0.
     */
    private static final void selectNextSlot() {
        do {
            pageChoice++;
            if (pageChoice > trackCount - 1) {
                pageChoice = 0;
            }
        } while (musicTracks[pageChoice].size <= 0);
    }

    private static final void initPileBoard() {
        autoTimer = 0;
        // The turn allowance depends on capPhase, which the result screen raises in extraMode.
        remainingTurns = Game.textOffsets[capPhase];
        cardWidths[0] = 0;
        dialogArg = -1;

        musicTracks = new Placement[trackCount];

        boardTemplate = new Placement();
        musicPanel = new Placement();

        // two pieces of each kind 0..5 for each color 1..4
        for (int i = 1; i < 5; i++) {
            for (int j = 0; j <= 5; j++) {
                insertCard(boardTemplate, j, i);
                insertCard(boardTemplate, j, i);
            }
        }

        // Distribute the board elements
        for (int i = 0; i < trackCount; i++) {
            musicTracks[i] = new Placement();

            for (int j = 0; j < trackDepth; j++) {
                Placement.moveItem(boardTemplate, 0, musicTracks[i], musicTracks[i].size);
            }
        }

        Placement.moveItem(boardTemplate, 0, musicPanel, musicPanel.size);

        lastMove = 0;
        moveCount = 0;
        boardDone = false;
    }

    private static final void releaseBoard() {
        // After this the board must be rebuilt by initPileBoard before drawBoard or phase 1 input runs
        // again.
        musicTracks = null;
        boardTemplate = null;
        musicPanel = null;
    }

    /**
     * Piles are drawn 70 pixels apart from x 30, so pile 3 sits at x 240. The turn indicator uses
     * frame 32 while turns remain and frame 8 otherwise, and the counter adds 17 to
     * remainingTurns, so 3 turns shows frame 20. The reserve must have a top piece here. The
     * overlay is drawn even when canDraw is false.
     */
    private static final void drawBoard(Graphics g) {
        if (canDraw()) {
            sprites[7].drawFrame(g, 0, 0, 0, 0);

            for (int i = 0; i < trackCount; i++) {
                drawSlot(i, 30 + 70 * i, 40);
            }

            if (hasTurns && remainingTurns > 0) {
                sprites[20].drawFrame(g, 32, 405, 100, 0);
            } else {
                sprites[20].drawFrame(g, 8, 405, 100, 0);
            }

            final Unit rsBtn = musicPanel.tail;
            rsBtn.setFrame(0);
            rsBtn.setPosition(405, 188);
            rsBtn.render();

            sprites[21].setPalette(0);
            sprites[21].drawFrame(g, 16, 430, 47, 0);
            sprites[21].drawFrame(g, 17 + remainingTurns, 430, 47, 0);
        }

        drawComboLabel();
    }

    private static void drawSlot(int slotIndex, int x, int y) {
        final Placement slot = musicTracks[slotIndex];
        final Unit musics = slot.tail;

        // An empty pile draws nothing, not even a placeholder.
        if (musics == null) {
            return;
        }

        int count = slot.size;
        // Covered pieces step down by the frame height minus one, so neighbors overlap by one
        // pixel: with 4 pieces and a step of 9, they are drawn at y 40, 49 and 58, and the top
        // piece at 67.
        final int step = (sprites[20].frameHeight(28) - 1);

        // covered pieces are stacked below the top one
        for (int i = 0; i < count - 1; i++) {
            sprites[20].drawFrame(Viewport.graphics, 28, x, y, 0);
            y += step;
        }

        musics.setFrame(0);
        musics.setPosition(x, y);
        musics.render();
    }

    /**
     * Moves the top card of the chosen pile, musicTracks[pageChoice], onto musicPanel when it
     * shares the panel's top card's rank or its suit. musicPanel must hold a top card, since its
     * rank is read without a check.
     */
    private void playFromPile() {
        Unit top = musicTracks[pageChoice].tail;
        Unit target = musicPanel.tail;
        // An empty chosen pile is ignored with no sound and no change to the score or combo.
        if (top == null) {
            return;
        }
        // A card needs only one match: a 7 of hearts plays onto a 7 of spades or onto a 2 of
        // hearts, but not onto a 9 of spades, which plays sound 9 and leaves everything as it was.
        if (top.type != target.type && top.side != target.side) {
            playSound(0, 9, false);
            return;
        }
        Placement.moveItem(musicTracks[pageChoice], musicTracks[pageChoice].size, musicPanel, musicPanel.size);
        playSound(0, 10, false);
        // Each play adds soundIndex points; computeRank later divides this total by 50 to pick the
        // rank.
        cardWidths[0] += soundIndex;
        increaseCombo();
        // allPilesCleared is called on every successful play and, when it returns true, has
        // already set the rank and soft keys, so handleEmptyPile runs only when other piles still
        // hold cards and this pile has just emptied.
        if (!allPilesCleared() && musicTracks[pageChoice].size <= 0) {
            selectPrevSlot();
        }
        setRedraw(true);
    }

    /**
     * A second play within the timer window sets boardDone, which makes drawComboLabel show the
     * count; clearing musicPosition gives each play a fresh 4000 window.
     */
    private static void increaseCombo() {
        moveCount++;
        if (moveCount > 1) {
            boardDone = true;
        }
        musicPosition = 0;
    }

    /**
     * Folds the current combo into the best one. moveCount is raised once more before the
     * comparison, so a run of 3 plays records 4 in lastMove, and a call with no plays (as from
     * drawFromStock) records 1.
     */
    private static void endCombo() {
        moveCount++;
        if (moveCount > lastMove) {
            lastMove = moveCount;
        }
        moveCount = 0;
        boardDone = false;
    }

    /**
     * Runs only while a combo is open. Once the deltas added since the last play reach 4000,
     * endCombo closes it.
     */
    private static void updateComboTimer() {
        if (moveCount > 0) {
            musicPosition += Viewport.frameDelta;
            if (musicPosition >= 4000) {
                endCombo();
            }
        }
    }

    /**
     * Skipped while exitRequested2 is set. The clip box is 120,278 with size 200x35, and the count
     * is drawn at x 220, the box's centre (120 + 200 / 2).
     */
    private static void drawComboLabel() {
        if (exitRequested2) {
            return;
        }
        Viewport.setClip(120, 278, 200, 35);
        sprites[7].drawFrame(Viewport.graphics, 0, 0, 0, 0);
        if (boardDone) {
            String label = Viewport.formatText(getText(347), new StringBuffer().append("").append(moveCount).toString());
            sprites[2].drawString(Viewport.graphics, label, 220, 295, 3);
        }
        // Resets the clip to the full screen so later drawing is not cut to the label box.
        Viewport.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
    }

    /**
     * Takes the card at index 0 of boardTemplate onto the panel and uses up one of remainingTurns;
     * it does nothing once these reach 0. Drawing breaks any open combo.
     */
    private static void drawFromStock() {
        if (remainingTurns <= 0) {
            return;
        }
        Placement.moveItem(boardTemplate, 0, musicPanel, musicPanel.size);
        remainingTurns--;
        endCombo();
    }

    /**
     * Checks only the first trackCount piles. The side effects below happen only when all of them
     * are empty, so a false result changes no state.
     */
    private boolean allPilesCleared() {
        for (int i = 0; i < trackCount; i++) {
            if (musicTracks[i].size > 0) {
                return false;
            }
        }
        computeRank();
        setSoftKeys(-1, -1);
        lastEvent = 312;
        return true;
    }

    /**
     * level is roundScore[0] / 50 with integer division: 300 or more gives rank 0, 200 to 299 rank
     * 1, 100 to 199 rank 2, and below 100 rank 3. For example 230 gives level 4 and rank 1.
     * baseScore is 50 per move in the best combo, so a lastMove of 4 gives 200.
     */
    private static void computeRank() {
        int level;
        if ((level = cardWidths[0] / 50) >= 6) {
            cardDrawOrder[0] = 0;
        } else if (level >= 4) {
            cardDrawOrder[0] = 1;
        } else if (level >= 2) {
            cardDrawOrder[0] = 2;
        } else {
            cardDrawOrder[0] = 3;
        }
        baseScore = lastMove * 50;
    }

    /**
     * Starts editing text with a limit of maxLength characters and drops any pending character
     * left from an earlier edit.
     */
    private static void setTextInput(int maxLength, String text) {
        musicTitle = text;
        musicDuration = maxLength;
        separatorChar = 0;
    }

    /**
     * While isChatShown is set, the pending separatorChar is committed: it is appended, or at the
     * limit it replaces the last character. For example, with limit 7, "ABCDEFG" and pending 'H'
     * becomes "ABCDEFH". The flag is then cleared so later calls do not commit it again.
     */
    private static String currentText() {
        if (isChatShown) {
            if (musicTitle.length() == musicDuration) {
                musicTitle = musicTitle.substring(0, musicTitle.length() - 1);
                musicTitle = new StringBuffer().append(musicTitle).append(separatorChar).toString();
            } else {
                musicTitle = new StringBuffer().append(musicTitle).append(separatorChar).toString();
            }
            isChatShown = false;
        }
        // Text that starts over the limit is cut back one character through deleteChar, which also
        // clears the stored release point.
        if (musicTitle.length() > musicDuration) {
            deleteChar();
        }
        return musicTitle;
    }

    /**
     * An underscore marks the insertion point only while there is room. "ABC" with limit 7 shows
     * as "ABC_", and a full 7-character name shows with no cursor. The second currentText call
     * commits nothing new because the first one cleared isChatShown.
     */
    private static String currentTextWithCursor() {
        if (currentText().length() < musicDuration) {
            return new StringBuffer().append(currentText()).append("_").toString();
        }
        return currentText();
    }

    /**
     * Drops both the pending character and the last committed one, then consumes the release point
     * so the same tap does not delete twice.
     */
    private static void deleteChar() {
        if (separatorChar != '\0') {
            separatorChar = '\0';
        }
        if (musicTitle.length() > 0) {
            musicTitle = musicTitle.substring(0, musicTitle.length() - 1);
        }
        clearPendingInput();
    }

    /**
     * Name editor with a 7-character limit, seeded from playerNames[0]. Step 1 merges keyboard and
     * touch actions, step 2 repaints when dirty.
     */
    private static void handleNameEntry(int step) throws Exception {
        if (step == 0) {
            if (previousScreen == 39) {
                setSoftKeys(15, -1);
            } else {
                setSoftKeys(-1, -1);
            }
            toScreenCoords(11, 29, ScreenLayout.halfWidth, ScreenLayout.halfHeight);
            setTextInput(7, playerNames[0]);
            redrawNeeded = true;
        }
        if (step == 1) {
            int keys = idleAction();
            // The on-screen menu buttons are read only when previousScreen is 39, the same case in
            // which step 0 shows soft key 15.
            if (previousScreen == 39) {
                keys |= hasPendingMenuEvent();
            }
            int action;
            selectChar(action = keys | handleDragSelection());
            // Action 18, also produced by a release on leftKeys, saves the name only when it has
            // at least 3 characters. dirty is set either way, so a short name just redraws with
            // the hint still shown.
            if (action == 18) {
                if (currentText().length() >= 3) {
                    setName(0, currentText());
                    // Which command follows a save depends on the state stored at soundOffset
                    // and on previousScreen being 6; every other case goes to command 39.
                    if (getState(soundOffset) == 1 && previousScreen == 6) {
                        changeState(12);
                        isMusicEnabled = true;
                    } else {
                        changeState(39);
                    }
                }
                dirty = true;
            } else if (action == 2) {
                deleteChar();
                dirty = true;
                redrawNeeded = true;
                clearPendingInput();
            } else if (action == 19) {
                clearPendingInput();
                changeState(39);
            }
            if (previousScreen == 39) {
                setSoftKeys(15, -1);
            } else {
                setSoftKeys(-1, -1);
            }
        }
        // The background frame and the wrapped prompt are repainted only when redrawNeeded is set,
        // at setup and after a delete. The text line with its cursor is drawn on every dirty pass.
        if (step == 2 && dirty) {
            if (redrawNeeded) {
                sprites[11].drawFrame(Viewport.graphics, 29, ScreenLayout.halfWidth, ScreenLayout.halfHeight, 0);
                animName = sprites[2].wrapText(getText(306), ScreenLayout.screenWidth - 10);
                sprites[2].setText(animName);
                sprites[2].drawString(Viewport.graphics, animName, ScreenLayout.halfWidth, 10, 3);
                redrawNeeded = false;
            }
            sprites[2].drawString(Viewport.graphics, currentTextWithCursor(), ScreenLayout.halfWidth, 47, 3);
            // The hint shows under the same 3-character minimum that step 1 requires for a save.
            if (currentText().length() < 3) {
                animName = sprites[2].wrapText(getText(353), MenuLayout.rightEdgeB);
                sprites[2].setText(animName);
                sprites[2].drawString(Viewport.graphics, animName, ScreenLayout.halfWidth, 80, 3);
            }
            drawKeyboard();
            dirty = false;
        }
    }

    /**
     * Shows totals plus two touch buttons, anchorYs and anchorSizes, that send commands 36 and 37.
     * Keys move cursor between those two choices and confirm the one selected.
     */
    private static void handleStatsScreen(int step) throws Exception {
        if (step == 0) {
            setSoftKeys(15, -1);
            toScreenCoords(11, 40, ScreenLayout.halfWidth, ScreenLayout.halfHeight);
            cursor = 0;
        }
        if (step == 1) {
            int action;
            int keys;
            action = (keys = idleAction()) | hasPendingMenuEvent();
            // A drag sets and clears each button's highlight as the finger moves, a press only
            // sets it, and a release inside clears it and fires the button's command.
            if (cameraZoom == 0) {
                if (isDragInside(anchorYs)) {
                    isSeparatorShown = true;
                } else {
                    isSeparatorShown = false;
                }
                if (isDragInside(anchorSizes)) {
                    isSeparatorBold = true;
                } else {
                    isSeparatorBold = false;
                }
                dirty = true;
            }
            if (cameraZoom == 1) {
                if (isPointInside(anchorYs)) {
                    isSeparatorShown = true;
                    dirty = true;
                }
                if (isPointInside(anchorSizes)) {
                    isSeparatorBold = true;
                    dirty = true;
                }
            }
            if (isReleaseHit(anchorYs)) {
                isSeparatorShown = false;
                dirty = true;
                playSound(0, 4, false);
                changeState(36);
            }
            if (isReleaseHit(anchorSizes)) {
                isSeparatorBold = false;
                dirty = true;
                playSound(0, 4, false);
                changeState(37);
            }
            // cursor is clamped to 0..1, so presses past either end leave it in place and only
            // trigger a redraw.
            if (action == 1 || action == 8) {
                --cursor;
                if (cursor < 0) {
                    cursor = 0;
                }
                setRedraw(true);
            } else if (action == 2 || action == 14) {
                ++cursor;
                if (cursor > 1) {
                    cursor = 1;
                }
                setRedraw(true);
            } else if (action == 5 || action == 11) {
                playSound(0, 4, false);
                switch (cursor) {
                    case 0: {
                        changeState(36);
                        break;
                    }
                    case 1: {
                        changeState(37);
                        break;
                    }
                }
            } else if (action == 19) {
                // Returns to the previous screen by popping cardStack, so stackTop
                // must be at least 1 when action 19 arrives.
                changeState(cardStack[--stackTop]);
            }
        }
        // labelPos holds x,y pairs: captions use anchor 6 and values anchor 10 in entries 0 to 19,
        // and entries 20 to 23 place the two buttons. Frame 46 is drawn over a button while its
        // highlight flag is set.
        if (step == 2 && canDraw()) {
            drawBackground(316);
            sprites[11].drawFrame(Viewport.graphics, 40, ScreenLayout.halfWidth, ScreenLayout.halfHeight, 0);
            sprites[2].drawString(
                    Viewport.graphics, sprites[2].wrapText(getText(319), MenuLayout.thirdWidthOffset), labelPos[0], labelPos[1], 6);
            sprites[2].drawString(
                    Viewport.graphics,
                    new StringBuffer().append("").append(accuracyPercent()).append("%").toString(),
                    labelPos[2],
                    labelPos[3],
                    10);
            sprites[2].drawString(
                    Viewport.graphics, sprites[2].wrapText(getText(413), MenuLayout.thirdWidthOffset), labelPos[4], labelPos[5], 6);
            sprites[2].drawString(
                    Viewport.graphics, new StringBuffer().append("").append(elapsed).toString(), labelPos[6], labelPos[7], 10);
            sprites[2].drawString(
                    Viewport.graphics, sprites[2].wrapText(getText(414), MenuLayout.thirdWidthOffset), labelPos[8], labelPos[9], 6);
            sprites[2].drawString(
                    Viewport.graphics, new StringBuffer().append("").append(failures).toString(), labelPos[10], labelPos[11], 10);
            sprites[2].drawString(
                    Viewport.graphics, sprites[2].wrapText(getText(321), MenuLayout.thirdWidthOffset), labelPos[12], labelPos[13], 6);
            sprites[2].drawString(
                    Viewport.graphics, new StringBuffer().append("").append(highScore).toString(), labelPos[14], labelPos[15], 10);
            sprites[2].drawString(Viewport.graphics, getText(320), labelPos[16], labelPos[17], 6);
            sprites[2].drawString(
                    Viewport.graphics,
                    new StringBuffer().append("").append(countAchieved()).append("/").append(25).toString(),
                    labelPos[18],
                    labelPos[19],
                    10);
            sprites[8].drawFrame(Viewport.graphics, 11, labelPos[20], labelPos[21], 0);
            if (isSeparatorShown) {
                sprites[8].drawFrame(Viewport.graphics, 46, labelPos[20], labelPos[21], 0);
            }
            sprites[2].drawString(Viewport.graphics, getText(322), labelPos[20], labelPos[21], 3);
            sprites[8].drawFrame(Viewport.graphics, 10, labelPos[22], labelPos[23], 0);
            if (isSeparatorBold) {
                sprites[8].drawFrame(Viewport.graphics, 46, labelPos[22], labelPos[23], 0);
            }
            sprites[2].drawString(Viewport.graphics, getText(432), labelPos[22], labelPos[23], 3);
        }
    }

    /**
     * Scales totalStars to a share of 90 with integer division: 45 stars gives 50, and 1 star
     * gives 1.
     */
    private static int accuracyPercent() {
        int stars;
        return (stars = totalStars()) * 100 / 90;
    }

    /**
     * Step 0 fills menuOffsets and step 3 clears it, so step 2 indexes entries 0 to 5 of the
     * layout only between those steps.
     */
    private static void handleSettingsScreen(int step) throws Exception {
        int action;
        int keys;
        if (step == 0) {
            setSoftKeys(-1, -1);
            menuOffsets = toScreenCoords(11, 45, ScreenLayout.halfWidth, ScreenLayout.halfHeight);
        }
        if (step == 3) {
            menuOffsets = null;
        }
        // Confirm keys (actions 5 and 11), action 18, or a release on keyMask (mapped to 5) all
        // queue menu action 18 with argument 2.
        if (step == 1 &&
                ((action = (keys = idleAction()) | hasPendingKeyA()) == 5 || action == 11 || action == 18)) {
            loadState(18, 2);
        }
        if (step == 2 && canDraw()) {
            drawBackground(-1);
            sprites[11].drawFrame(Viewport.graphics, 45, ScreenLayout.halfWidth, ScreenLayout.halfHeight, 0);
            sprites[45].drawFrame(Viewport.graphics, 7, menuOffsets[0], menuOffsets[1], 0);
            sprites[2].drawString(Viewport.graphics, getText(434), menuOffsets[0], menuOffsets[1], 3);
            sprites[45].drawFrame(Viewport.graphics, 0, menuOffsets[2], menuOffsets[3], 0);
            drawCard(Viewport.graphics, 0, menuOffsets[2], menuOffsets[3]);
            drawText(
                    Viewport.graphics,
                    2,
                    getText(435),
                    300,
                    menuOffsets[4],
                    menuOffsets[5],
                    3);
        }
        // Runs on every draw step whether or not canDraw allowed the panel repaint, so the
        // blinking line stays animated. It sits 24 pixels above the bottom edge, for example y 296
        // on a 320-pixel-high screen.
        if (step == 2) {
            drawBlinkingText(0, ScreenLayout.screenHeight - 8 - 16, 3);
        }
    }

    /**
     * When isGameRunning is false, the point is rotated into the game's frame: x becomes the old y
     * and y becomes screenHeight - x. With screenHeight 320, a press at (100, 50) is stored as
     * (50, 220).
     */
    public final void pointerPressed(int x, int y) {
        if (isGameRunning) {
            pressX = x;
            pressY = y;
        } else {
            pressX = y;
            pressY = ScreenLayout.screenHeight - x;
        }
        cameraZoom = 1;
    }

    public final void pointerReleased(int x, int y) {
        if (isGameRunning) {
            releaseX = x;
            releaseY = y;
        } else {
            releaseX = y;
            releaseY = ScreenLayout.screenHeight - x;
        }
        // If the press and release differ by more than anchorX on either axis, or isPathLooping is
        // set, the gesture counts as a drag. For example, with anchorX 10, a press at (100,100)
        // and a release at (115,102) differ by 15 in x.
        int i1 = pressX - releaseX;
        int i2 = pressY - releaseY;
        int i3;
        if ((i3 = i1 > 0 ? i1 : -i1) > anchorX || (i3 = i2 > 0 ? i2 : -i2) > anchorX || isPathLooping) {
            if (passedLeadState == 1) passedLeadState = 2;
            // On screen 28, when neither bottomPressed nor dialogOpen is set, a drag's release
            // point is discarded so it cannot register as a tap, and the looping flag is cleared.
            if (bonus == 28 && !bottomPressed && !dialogOpen) {
                releaseY = -1;
                releaseX = releaseY;
                isPathLooping = false;
            }
        }
        // Press and drag points go back to -1 after every release, so only the stored release
        // point outlives the gesture.
        dragY = -1;
        dragX = -1;
        pressY = -1;
        pressX = -1;
        cameraZoom = 2;
    }

    public final void pointerDragged(int x, int y) {
        if (isGameRunning) {
            dragX = x;
            dragY = y;
        } else {
            dragX = y;
            dragY = ScreenLayout.screenHeight - x;
        }
        cameraZoom = 0;
    }

    /**
     * Consumes the stored release point and sets cameraZoom to -1, so no hit test matches the same
     * touch again.
     */
    private static void clearPendingInput() {
        releaseY = -1;
        releaseX = releaseY;
        cameraZoom = -1;
    }

    /**
     * Region is [shape, x, y, w, h] with strict bounds, so edges do not count: x 10 and w 20
     * accept 11 to 29. Any region not exactly 5 long fails.
     */
    private static boolean isReleaseInside(int[] region) {
        if (region.length != 5) {
            return false;
        }
        if (releaseX > region[1] &&
                releaseX < region[1] + region[3] &&
                releaseY > region[2] &&
                releaseY < region[2] + region[4]) {
            return true;
        }
        return false;
    }

    /**
     * Same strict rectangle test against the drag point, but with no length check, so the region
     * must have at least 5 entries.
     */
    private static boolean isDragInside(int[] region) {
        if (dragX > region[1] &&
                dragX < region[1] + region[3] &&
                dragY > region[2] &&
                dragY < region[2] + region[4]) {
            return true;
        }
        return false;
    }

    /**
     * Circle test on the release point with the region [shape, cx, cy, radius, direction]. The
     * point must lie strictly inside the radius, using squared distances with no square root. Then
     * direction 1 needs a mostly vertical offset upward (dy < 0), 2 mostly vertical downward, 3
     * mostly horizontal left, 4 mostly horizontal right, and 5 accepts any point. Equal offsets
     * and other direction values fail.
     */
    private static boolean hasPendingInput(int[] region) {
        if (region.length != 5) {
            return false;
        }
        int dx;
        int dy;
        if (releaseX > 0) {
            dy = region[4];
            dx = region[3];
            System.out.print(
                    new StringBuffer()
                            .append("direction:")
                            .append(dy)
                            .append(" radius:")
                            .append(dx)
                            .toString());
        }
        int i1 = releaseX - region[1];
        dx = releaseY - region[2];
        int absOffsetX = (i1 >= 0 ? i1 : -i1);
        int absOffsetY = (dx >= 0 ? dx : -dx);
        boolean r = false;
        int inner;
        // Example: centre (100,100), radius 30 and release (95,80) give 25 + 400 = 425 < 900, with
        // |dx| 5 < |dy| 20 and dy < 0, so direction 1 matches.
        if ((inner = absOffsetX * absOffsetX + absOffsetY * absOffsetY < region[3] * region[3] ? 1 : 0) != 0) {
            switch (region[4]) {
                case 1:
                    r = absOffsetX < absOffsetY && dx < 0;
                    break;
                case 2:
                    r = absOffsetX < absOffsetY && dx > 0;
                    break;
                case 3:
                    r = absOffsetX > absOffsetY && i1 < 0;
                    break;
                case 4:
                    r = absOffsetX > absOffsetY && i1 > 0;
                    break;
                case 5:
                    r = true;
            }
        } else {
            r = false;
        }
        if (releaseX > 0) {
            System.out.println(new StringBuffer().append(" r:").append(r).toString());
        }
        return r;
    }

    /**
     * Same directional circle test as hasPendingInput, applied to the current drag point instead
     * of the release point.
     */
    private static boolean isDragInDirection(int[] region) {
        if (region.length != 5) {
            return false;
        }
        int dx;
        int dy;
        if (dragX > 0) {
            dy = region[4];
            dx = region[3];
            System.out.print(
                    new StringBuffer()
                            .append("direction:")
                            .append(dy)
                            .append(" radius:")
                            .append(dx)
                            .toString());
        }
        int i1 = dragX - region[1];
        dx = dragY - region[2];
        int absOffsetX = (i1 >= 0 ? i1 : -i1);
        int absOffsetY = (dx >= 0 ? dx : -dx);
        boolean r = false;
        int inner;
        if ((inner = absOffsetX * absOffsetX + absOffsetY * absOffsetY < region[3] * region[3] ? 1 : 0) != 0) {
            switch (region[4]) {
                case 1:
                    r = absOffsetX < absOffsetY && dx < 0;
                    break;
                case 2:
                    r = absOffsetX < absOffsetY && dx > 0;
                    break;
                case 3:
                    r = absOffsetX > absOffsetY && i1 < 0;
                    break;
                case 4:
                    r = absOffsetX > absOffsetY && i1 > 0;
                    break;
                case 5:
                    r = true;
            }
        } else {
            r = false;
        }
        if (dragX > 0) {
            System.out.println(new StringBuffer().append(" r:").append(r).toString());
        }
        return r;
    }

    // region[0] selects the hit test: 0 rectangle, 1 directional circle, 2 ring between two radii
    private static boolean isReleaseHit(int[] keyPoints) {
        // Any shape code other than 0, 1 or 2 returns false without testing.
        boolean r = false;
        boolean hit;
        switch (keyPoints[0]) {
            case 0:
                hit = isReleaseInside(keyPoints);
                break;
            case 1:
                hit = hasPendingInput(keyPoints);
                break;
            case 2: {
                // Shape 2 regions have six entries, [2, cx, cy, r1, r2, direction], and are split
                // into two circles sharing the centre and direction. The hit is a point in exactly
                // one circle, so with radii 40 and 20 a point 30 away hits and points 10 or 50
                // away do not.
                int[] outer = { keyPoints[0], keyPoints[1], keyPoints[2], keyPoints[3], keyPoints[5] };
                int[] inner = { keyPoints[0], keyPoints[1], keyPoints[2], keyPoints[4], keyPoints[5] };
                hit = hasPendingInput(outer) != hasPendingInput(inner);
                break;
            }
            default:
                return r;
        }
        r = hit;
        return r;
    }

    /**
     * Turns touches on the leftKeys and backRect buttons into actions 18 and 19 and keeps their
     * highlight flags current during drags and presses. The release checks ignore cameraZoom, so a
     * stored release point keeps matching until clearPendingInput resets it.
     */
    private static int hasPendingMenuEvent() {
        if (cameraZoom == 0) {
            if (isDragInside(leftKeys)) {
                arrowFlipped = true;
            } else {
                arrowFlipped = false;
            }
            if (isDragInside(backRect)) {
                blinkNewIcon = true;
            } else {
                blinkNewIcon = false;
            }
        }
        if (cameraZoom == 1) {
            if (isPointInside(leftKeys)) {
                arrowFlipped = true;
            }
            if (isPointInside(backRect)) {
                blinkNewIcon = true;
            }
        }
        // leftKeys is tested first, so it wins where the two regions overlap. On screen 37 it
        // yields no action, but its highlight still tracks the finger.
        if (isReleaseHit(leftKeys) && bonus != 37) {
            arrowFlipped = false;
            return 18;
        }
        if (isReleaseHit(backRect)) {
            blinkNewIcon = false;
            return 19;
        }
        return 0;
    }

    private static int hasPendingConfirm() {
        if (isReleaseHit(confirmRect)) {
            return 18;
        }
        return 0;
    }

    /**
     * Returns the keyboard-style code 5 so callers can OR it with idleAction's result, as
     * handleSettingsScreen does.
     */
    private static int hasPendingKeyA() {
        if (isReleaseHit(keyMask)) {
            return 5;
        }
        return 0;
    }

    private static int hasPendingSelect() {
        if (isReleaseHit(selectRect)) {
            return 5;
        }
        return 0;
    }

    // builds one touch rectangle per visible list row
    private static void layoutListAreas(int[] items, int maxVisible, int top) {
        // Builds min(items.length, maxVisible) rows; only the length of items is used. Each row is
        // a rectangle whose x, width and height depend on anchorXs[k] and anchorWidth, so anchorXs
        // needs an entry for every row.
        if (cameraPath != null) {
            cameraPath = null;
        }
        if (items.length > maxVisible) {
            cameraPath = new int[maxVisible][5];
            int[][] arrows = {scrollUpArea, scrollDownArea};
        } else {
            cameraPath = new int[items.length][5];
        }
        int rowTop = top - 16;
        for (int k = 0; k < cameraPath.length; k++) {
            cameraPath[k][0] = 0;
            cameraPath[k][1] = anchorXs[k] + 17;
            // Rows step down by 50 pixels starting one stride above rowTop. With top 100 and
            // anchorWidth 10, row 0 starts at y 42 and row 1 at y 92, each 52 high, so
            // neighbouring rows share 2 pixels.
            cameraPath[k][2] = rowTop + (k - 1) * 50 + anchorWidth - 2;
            cameraPath[k][3] = 480 - anchorXs[k] - 74;
            cameraPath[k][4] = 50 - anchorWidth + 12;
        }
    }

    /**
     * Maps touches on the rows in cameraPath to a cursor position of row index plus bonusPoints.
     * layoutListAreas must have run first, because cameraPath is read without a null check. A drag
     * outside listArea clears the selection to -1.
     */
    private static int hasPendingKeyB() {
        if (cameraZoom == 0 && !isDragInside(listArea)) {
            cursor = -1;
            dirty = true;
            return 0;
        }
        for (int k = 0; k < cameraPath.length; ++k) {
            if (cameraZoom == 0 && isDragInside(cameraPath[k])) {
                if (bonus == 14) {
                    cursor = k + bonusPoints;
                }
                // On screens 11 and 14 with sub-screen 5, a row past entryCount - 1 cannot take
                // the cursor. Everywhere else every row can.
                if ((bonus == 11 || bonus == 14) && getSubScreen() == 5 && k + bonusPoints <= entryCount - 1
                        || bonus != 11 && bonus != 14
                        || getSubScreen() != 5) {
                    cursor = k + bonusPoints;
                }
                dirty = true;
                isFullscreen = true;
            }
            if (cameraZoom == 1 && isPointInside(cameraPath[k])) {
                dirty = true;
                isFullscreen = true;
                if (bonus == 14) {
                    cursor = k + bonusPoints;
                }
                if ((bonus == 11 || bonus == 14) && getSubScreen() == 5 && k + bonusPoints <= entryCount - 1
                        || bonus != 11 && bonus != 14
                        || getSubScreen() != 5) {
                    cursor = k + bonusPoints;
                }
            }
            // A release returns 5 only when it lands on the row already selected; otherwise it
            // moves the cursor there and returns 0. With bonusPoints 3 and cursor 4, a release on
            // row 1 returns 5, and a release on row 2 sets cursor to 5 and returns 0. On screen 14
            // any row returns 5 at once.
            if (cameraZoom == 2 && isReleaseHit(cameraPath[k])) {
                dirty = true;
                isFullscreen = false;
                if (bonus == 14) {
                    cursor = k + bonusPoints;
                    return 5;
                }
                if (cursor - bonusPoints == k) {
                    return 5;
                }
                if ((bonus == 11 || bonus == 14) && getSubScreen() == 5 && k + bonusPoints <= entryCount - 1
                        || bonus != 11 && bonus != 14
                        || getSubScreen() != 5) {
                    cursor = k + bonusPoints;
                }
                clearPendingInput();
                return 0;
            }
        }
        return 0;
    }

    /**
     * Highlights and confirms menu items 0, 1, 2, 4, 5, 6 and 8. Returns 5 only on a release over
     * items 0 to 6 (except 3), leaving that index in menuSelection. Every other path ends by
     * resetting menuSelection to -1 and returning 0.
     */
    private static int handleButtonDrag() {
        if (cameraZoom == 0) {
            int previous = menuSelection;

            Viewport.log("-----------------------DRAG------------------------");
            if (isDragInside(menuItem0Rect)) {
                menuSelection = 0;
                // Dirty is set only when the highlight moves to another item, so a finger sliding
                // inside one item does not repaint on every move.
                if (previous != menuSelection) {
                    dirty = true;
                }
                return 0;
            }
            if (isDragInside(menuItem1Rect)) {
                menuSelection = 1;
                if (previous != menuSelection) {
                    dirty = true;
                }
                return 0;
            }
            if (isDragInside(menuItem2Rect)) {
                menuSelection = 2;
                if (previous != menuSelection) {
                    dirty = true;
                }
                return 0;
            }
            if (isDragInside(menuItem4Rect)) {
                menuSelection = 4;
                if (previous != menuSelection) {
                    dirty = true;
                }
                redrawNeeded = true;
                return 0;
            }
            if (isDragInside(menuItem5Rect)) {
                menuSelection = 5;
                if (previous != menuSelection) {
                    dirty = true;
                }
                redrawNeeded = true;
                return 0;
            }
            if (isDragInside(menuItem6Rect)) {
                menuSelection = 6;
                if (previous != menuSelection) {
                    dirty = true;
                }
                redrawNeeded = true;
                return 0;
            }
            if (isDragInside(menuItem8Rect)) {
                menuSelection = 8;
                if (previous != menuSelection) {
                    dirty = true;
                }
                redrawNeeded = true;
                return 0;
            }
            // No item is under the drag point, so control falls to the tail, which clears
            // menuSelection.
            redrawNeeded = true;
        } else if (cameraZoom == 1) {
            // Unlike the drag branch, a press marks dirty even when it lands on the item already
            // highlighted.
            if (isPointInside(menuItem0Rect)) {
                menuSelection = 0;
                dirty = true;
                return 0;
            }
            if (isPointInside(menuItem1Rect)) {
                menuSelection = 1;
                dirty = true;
                return 0;
            }
            if (isPointInside(menuItem2Rect)) {
                menuSelection = 2;
                dirty = true;
                return 0;
            }
            if (isPointInside(menuItem4Rect)) {
                menuSelection = 4;
                dirty = true;
                redrawNeeded = true;
                return 0;
            }
            if (isPointInside(menuItem5Rect)) {
                menuSelection = 5;
                dirty = true;
                redrawNeeded = true;
                return 0;
            }
            if (isPointInside(menuItem6Rect)) {
                menuSelection = 6;
                dirty = true;
                redrawNeeded = true;
                return 0;
            }
            if (isPointInside(menuItem8Rect)) {
                menuSelection = 8;
                dirty = true;
                redrawNeeded = true;
                return 0;
            }
        }
        if (cameraZoom == 2) {
            Viewport.log("-----------------------RELEASE------------------------");
            if (isReleaseInside(menuItem0Rect)) {
                menuSelection = 0;
                // Release on an item plays a sound, drops queued input and returns 5, with
                // menuSelection naming the item.
                playSound(0, 4, false);
                clearPendingInput();
                return 5;
            }
            if (isReleaseInside(menuItem1Rect)) {
                menuSelection = 1;
                playSound(0, 4, false);
                clearPendingInput();
                return 5;
            }

            if (isReleaseInside(menuItem2Rect)) {
                menuSelection = 2;
                playSound(0, 4, false);
                clearPendingInput();
                return 5;
            }
            if (isReleaseInside(menuItem4Rect)) {
                menuSelection = 4;
                playSound(0, 4, false);
                clearPendingInput();
                return 5;
            }
            if (isReleaseInside(menuItem5Rect)) {
                menuSelection = 5;
                playSound(0, 4, false);
                dirty = true;
                redrawNeeded = true;
                clearPendingInput();
                return 5;
            }
            if (isReleaseInside(menuItem6Rect)) {
                menuSelection = 6;
                playSound(0, 4, false);
                dirty = true;
                redrawNeeded = true;
                clearPendingInput();
                return 5;
            }
            // Item 8 confirms through actionRequested instead of a return code, so it falls
            // through to the reset below and returns 0.
            if (isReleaseInside(menuItem8Rect)) {
                actionRequested = true;
            }
        }
        // A -1 in either drag coordinate marks no drag point, so only a real drag off every item
        // asks for a repaint.
        if (dragX != -1 && dragY != -1) {
            dirty = true;
        }
        menuSelection = -1;
        return 0;
    }

    /**
     * Two-choice control split at the vertical middle of choiceRect: the upper half is choice 0
     * and the lower half choice 1. With y 100 and height 40 the split is at 120, so a touch at 110
     * gives selectedRow 0 and one at 130 gives selectedRow 1.
     */
    private static int handleSliderDrag() {
        if (cameraZoom == 0) {
            if (isDragInside(choiceRect)) {
                if (dragY < choiceRect[2] + choiceRect[4] / 2) {
                    selectedRow = 0;
                } else {
                    selectedRow = 1;
                }
                dirty = true;
            } else {
                // Dragging off the control clears the highlight to -1 and returns before the
                // release test.
                selectedRow = -1;
                dirty = true;
                return 0;
            }
        }
        if (cameraZoom == 1) {
            if (isPointInside(choiceRect)) {
                if (pressY < choiceRect[2] + choiceRect[4] / 2) {
                    selectedRow = 0;
                } else {
                    selectedRow = 1;
                }
                dirty = true;
            }
        }
        // This release test has no phase guard, so it also runs after the press and drag branches.
        if (isReleaseInside(choiceRect)) {
            if (releaseY < choiceRect[2] + choiceRect[4] / 2) {
                selectedRow = 0;
            } else {
                selectedRow = 1;
            }
            // While bannerX is 1 the upper choice is recorded in selectedRow but not confirmed; any
            // other release on the control returns 5.
            if (bannerX == 1 && selectedRow == 0) {
                return 0;
            }
            return 5;
        }
        return 0;
    }

    /**
     * Tracks the top and bottom buttons and a select area. A drag keeps dialogOpen and
     * bottomPressed equal to whether the drag point is over topRect or bottomRect, so the
     * highlight follows the finger. A press only turns them on, and a release turns them off while
     * raising isCameraLocked or actionRequested.
     */
    private static int handleTopBottom() {
        if (cameraZoom == 0) {
            // A drag over backRect returns before any flag changes, so the highlight state stays
            // as it was.
            if (isDragInside(backRect)) {
                return 0;
            }
            if (isDragInside(topRect)) {
                dialogOpen = true;
            } else {
                dialogOpen = false;
            }
            if (isDragInside(bottomRect)) {
                bottomPressed = true;
            } else {
                bottomPressed = false;
            }
            dirty = true;
        }

        if (cameraZoom == 1) {
            if (isPointInside(backRect)) {
                return 0;
            }
            if (isPointInside(topRect)) {
                dialogOpen = true;
                dirty = true;
            }
            if (isPointInside(bottomRect)) {
                bottomPressed = true;
                dirty = true;
            }
        }
        if (cameraZoom == 2) {
            // The buttons lie inside selectRect, so they are tested before it.
            if (isReleaseInside(topRect)) {
                dialogOpen = false;
                isCameraLocked = true;
            } else if (isReleaseInside(bottomRect)) {
                bottomPressed = false;
                actionRequested = true;
            } else if (isReleaseInside(selectRect)) {
                // capWidth is copied into capPhase and accepted only in 0 to 5. Outside that range
                // the release returns 0.
                capPhase = capWidth;
                if (capPhase >= 0 && capPhase <= 5) {
                    return 5;
                }
            }
            return 0;
        }
        return 0;
    }

    /**
     * Same top and bottom button tracking as handleTopBottom, plus a venue strip of five equal
     * bands where a second tap on the same band confirms. bonusCount2 is the band under the finger
     * offset by capMargin. capScale remembers the last released band.
     */
    private static int handleVenueSlider() {
        if (cameraZoom == 0) {
            if (isDragInside(backRect)) {
                return 0;
            }
            if (isDragInside(topRect)) {
                dialogOpen = true;
            } else {
                dialogOpen = false;
            }
            if (isDragInside(bottomRect)) {
                bottomPressed = true;
            } else {
                bottomPressed = false;
            }
            dirty = true;
        }
        if (cameraZoom == 1) {
            // A press clears any pending redraw request before the button checks.
            redrawNeeded = false;
            if (isPointInside(backRect)) {
                return 0;
            }
            if (isPointInside(topRect)) {
                dialogOpen = true;
                dirty = true;
            }
            if (isPointInside(bottomRect)) {
                bottomPressed = true;
                dirty = true;
            }
        }
        // Second drag branch maps the drag X onto a band. It repeats the back check, so a drag
        // over backRect still leaves early.
        if (cameraZoom == 0) {
            if (isDragInside(backRect)) {
                return 0;
            }
            dirty = true;
            if (isDragInside(venueListRect)) {
                // The strip is cut into fifths from its x. With x 0 and width 200 the cut points
                // are 40, 80, 120 and 160, so X 130 gives capMargin + 3. An X at or past 200
                // leaves bonusCount2 unchanged.
                if (dragX < venueListRect[1] + venueListRect[3] / 5) {
                    bonusCount2 = capMargin;
                } else if (dragX < venueListRect[1] + 2 * venueListRect[3] / 5) {
                    bonusCount2 = capMargin + 1;
                } else if (dragX < venueListRect[1] + 3 * venueListRect[3] / 5) {
                    bonusCount2 = capMargin + 2;
                } else if (dragX < venueListRect[1] + 4 * venueListRect[3] / 5) {
                    bonusCount2 = capMargin + 3;
                } else if (dragX < venueListRect[1] + venueListRect[3]) {
                    bonusCount2 = capMargin + 4;
                }
            }

        }
        if (isReleaseInside(venueListRect)) {
            // backRect takes priority over a band when it lies inside the strip.
            if (isReleaseInside(backRect)) {
                return 0;
            }
            redrawNeeded = false;
            dirty = true;
            if (releaseX < venueListRect[1] + venueListRect[3] / 5) {
                bonusCount2 = capMargin;
            } else if (releaseX < venueListRect[1] + 2 * venueListRect[3] / 5) {
                bonusCount2 = capMargin + 1;
            } else if (releaseX < venueListRect[1] + 3 * venueListRect[3] / 5) {
                bonusCount2 = capMargin + 2;
            } else if (releaseX < venueListRect[1] + 4 * venueListRect[3] / 5) {
                bonusCount2 = capMargin + 3;
            } else if (releaseX < venueListRect[1] + venueListRect[3]) {
                bonusCount2 = capMargin + 4;
            }
            Viewport.log("   touch venue    : " + bonusCount2 + "    " + capScale);
            // A first release on a band only arms capScale. Releasing again on the same band
            // confirms with 5 and disarms by setting capScale to -1.
            if (bonusCount2 == capScale) {
                capScale = -1;
                clearPendingInput();
                return 5;
            }
            capScale = bonusCount2;
            clearPendingInput();
        }
        // Releases on the top or bottom buttons close their highlight and raise isCameraLocked or
        // actionRequested, then the method returns 0.
        if (isReleaseInside(topRect)) {
            dialogOpen = false;
            dirty = true;
            isCameraLocked = true;
        } else if (isReleaseInside(bottomRect)) {
            bottomPressed = false;
            dirty = true;
            actionRequested = true;
        }
        clearPendingInput();
        return 0;
    }

    /**
     * Handles a stage screen with a swipe area, a five-tab strip, a slot grid of two rows by three
     * columns, a back-stage split and a bottom button. Drags over swipeRect become left and right
     * step codes 3 and 4. Releases choose a tab (2), a side (6), a slot (0 or 5) or the bottom
     * action. Returns 0 at once while exitRequested2 is set.
     */
    private static int handleSwipe() {
        if (exitRequested2) {
            return 0;
        }
        if (cameraZoom == 0) {
            if (isDragInside(bottomRect)) {
                // hasDoubleScore mirrors whether the finger is over the bottom button.
                hasDoubleScore = true;
            } else {
                hasDoubleScore = false;
            }
            if (isDragInside(swipeRect)) {

                int dx = dragX - pressX;
                int dy = dragY - pressY;

                // A -1 coordinate means there is no drag point yet, so no step is measured.
                if (dragX == -1 || dragY == -1) {
                    return 0;
                }

                // Dead zone: the squared distance is compared with (anchorY / 4 * anchorY) / 4.
                // For anchorY 40 that is 100, a 10 pixel radius, and shorter moves do nothing.
                if (dx * dx + dy * dy < anchorY / 4 * anchorY / 4) {
                    return 0;
                } else {
                    // Both deltas are pulled toward zero by the dead-zone size, so steps count
                    // from the edge of the dead zone. anchorX must be at least 4, or the step
                    // division below divides by zero.
                    dx += (dx > 0 ? -anchorY / 4 : anchorY / 4);
                    dy += (dy > 0 ? -anchorY / 4 : anchorY / 4);

                    // Example with anchorY 40 and anchorX 80: dx 35 becomes 25, and 25 / 20 gives
                    // one step right, returning 4.
                    int stepX = dx / (anchorX / 4);
                    int stepY = dy / (anchorX / 4);

                    int direction = 0;
                    if (stepX < 0) {
                        // Moving the press origin by one step lets a continued drag yield another
                        // step once the finger travels a further step. Horizontal movement wins;
                        // vertical movement returns no direction but still marks the gesture.
                        pressX -= anchorX / 4;
                        direction = 3;
                        System.out.println("L : 3");
                    } else if (stepX > 0) {
                        pressX += anchorX / 4;
                        direction = 4;
                        System.out.println("R : 4");
                    } else if (stepY != 0) {
                        isPathLooping = true;
                    }
                    if (direction != 0) {
                        isPathLooping = true;
                    }
                    return direction;
                }
            }
            dirty = true;
        }

        if (cameraZoom == 1) {
            if (isPointInside(bottomRect)) {
                hasDoubleScore = true;
                dirty = true;
            }
        }

        if (cameraZoom == 2) {
            // The release that ends a swipe is consumed here, so it is not also read as a tap on a
            // slot or tab.
            if (isPathLooping) {
                isPathLooping = false;
                clearPendingInput();
                return 0;
            }

            if (isReleaseInside(backStageRect)) {
                // The lower half of backStageRect selects side 1 and the upper half side 0; either
                // way the method returns 6.
                if (releaseY > backStageRect[2] + backStageRect[4] / 2) {
                    cBoxColor = 1;
                } else {
                    cBoxColor = 0;
                }
                clearPendingInput();
                return 6;
            }

            if (isReleaseInside(tabStripRect)) {
                // Finds the tab under releaseX among five equal tabs. i stops at the first
                // boundary past releaseX and is capped at 5, so t2Cur is 0 to 4. With x 0 and
                // width 250, X 120 passes 50 and 100 and stops at 150, giving t2Cur 2.
                int i = 1;
                while (i < 6) {
                    int edge = tabStripRect[1] + i * tabStripRect[3] / 5;
                    if (releaseX < edge) {
                        break;
                    } else {
                        if (i == 5) {
                            break;
                        }
                        i++;
                    }
                }
                t2Cur = i - 1;
                clearPendingInput();
                // Switching tab resets s2MapIndex, curDiscardX and maxDiscardX, then counts stages over that tab's
                // range; tab 3 spans 3 to 6 and tab 4 uses 7.
                s2MapIndex = 0;
                curDiscardX = 0;
                maxDiscardX = 0;
                switch (t2Cur) {
                    case 0:
                        forEachVisible = collectVisibleStages(cBoxColor, 0, 0);
                        break;
                    case 1:
                        forEachVisible = collectVisibleStages(cBoxColor, 1, 1);
                        break;
                    case 2:
                        forEachVisible = collectVisibleStages(cBoxColor, 2, 2);
                        break;
                    case 3:
                        forEachVisible = collectVisibleStages(cBoxColor, 3, 6);
                        break;
                    case 4:
                        forEachVisible = collectVisibleStages(cBoxColor, 7, 7);
                        break;
                    default:
                        break;
                }
                t2Max = cardIndexFor(t2Cur);
                // Scans entries in sectionBuffer order for the first one whose fromCardPile flag is 1,
                // and copies its two cardCacheTable values into cardPixelCache[0][t2Max] as
                // current slot maxDiscardX. If none is flagged, maxDiscardX stays 0 and the cache is
                // untouched. sectionBuffer must hold at least fromCardPile[t2Max].length valid indices.
                int j = 0;
                while (j < fromCardPile[t2Max].length) {
                    if (fromCardPile[t2Max][sectionBuffer[j]] == 1) {
                        cardPixelCache[0][t2Max][0] = cardCacheTable[t2Max][sectionBuffer[j]][0];
                        cardPixelCache[0][t2Max][1] = cardCacheTable[t2Max][sectionBuffer[j]][1];
                        maxDiscardX = j;
                        break;
                    } else {
                        j++;
                    }
                }
                dirty = true;
                return 2;
            }

            if (isReleaseInside(swipeRect)) {
                int topRow = 1;
                int slotOffset = 0;
                int spare = 0;

                maxDiscardX = curDiscardX;
                // topRow is 1 for the upper half. Slots are numbered down each column (left 0 and
                // 1, middle 2 and 3, right 4 and 5) and added to the base curDiscardX.
                if (releaseY > swipeRect[2] + swipeRect[4] / 2) {
                    topRow = 0;
                }
                if (releaseX < swipeRect[1] + swipeRect[3] / 3) {
                    if (topRow == 0) {
                        slotOffset = 1;
                    } else {
                        slotOffset = 0;
                    }
                } else if (releaseX < swipeRect[1] + 2 * swipeRect[3] / 3) {
                    if (topRow != 0) {
                        slotOffset = 2;
                    } else {
                        slotOffset = 3;
                    }
                } else if (topRow != 0) {
                    slotOffset = 4;
                } else {
                    slotOffset = 5;
                }

                maxDiscardX += slotOffset;
                t2Max = cardIndexFor(t2Cur);
                dirty = true;
                // A release in the lower part of either row confirms with 5, from five pixels
                // above its quarter or three-quarter mark to the row's end. With y 0 and height 80
                // those spans are 15 to 40 and 55 to 80. Elsewhere the slot is only previewed by
                // copying its cached values.
                if (((releaseY >= swipeRect[2] + (swipeRect[4] >> 2) - 5) && (releaseY <= swipeRect[2] + (swipeRect[4] >> 1)))
                        || ((releaseY >= swipeRect[2] + ((swipeRect[4] >> 2) + (swipeRect[4] >> 1)) - 5) && (releaseY <= swipeRect[2] + (swipeRect[4])))) {
                    clearPendingInput();
                    return 5;
                }

                clearPendingInput();
                cardPixelCache[0][t2Max][0] = cardCacheTable[t2Max][sectionBuffer[maxDiscardX]][0];
                cardPixelCache[0][t2Max][1] = cardCacheTable[t2Max][sectionBuffer[maxDiscardX]][1];
                setSoftKeys(15, -1);
                clearPendingInput();
                return 0;
            }


            // A release on the bottom button clears its highlight and raises actionRequested.
            if (isReleaseInside(bottomRect)) {
                actionRequested = true;
                hasDoubleScore = false;
                dirty = true;
            }
        }
        return 0;
    }

    /**
     * Chooses among placed music tracks on a page. A release strictly inside overlayRect sets
     * pageChoice to trackCount, one past the last track index scanned. A release on a track's
     * placed unit sets pageChoice to that track. Both return 5, and hasTurns mirrors whether the
     * finger is over overlayRect.
     */
    private static int handleOverlay() {
        if (cameraZoom == 0) {
            if (isDragInside(overlayRect)) {
                hasTurns = true;
            } else {
                hasTurns = false;
            }
            dirty = true;
        }
        if (cameraZoom == 1) {
            if (isPointInside(overlayRect)) {
                dirty = true;
                hasTurns = true;
            }
        }
        if (cameraZoom == 2) {
            if (isReleaseInside(pageRect)) {
                // overlayRect is tested first, so it wins over any unit beneath it; its bounds are
                // exclusive on all sides.
                if (releaseX > overlayRect[1] && releaseX < overlayRect[1] + overlayRect[3] && releaseY > overlayRect[2] && releaseY < overlayRect[2] + overlayRect[4]) {
                    hasTurns = false;
                    pageChoice = trackCount;
                    return 5;
                } else {
                    for (int i = 0; i < trackCount; i++) {
                        Unit unit;
                        // Tracks with no placed unit are skipped. Hit boxes span Unit.cellWidth
                        // and Unit.cellHeight from the unit's posX and posY.
                        if ((unit = musicTracks[i].tail) != null) {
                            if (releaseX < unit.posX + Unit.cellWidth && releaseX > unit.posX && releaseY < unit.posY + Unit.cellHeight && releaseY > unit.posY) {
                                pageChoice = i;
                                return 5;
                            }
                        }
                    }
                }
            }
        }

        return 0;
    }

    /**
     * Builds a path across the cell grid. A press on a cell starts a new path, a drag reports
     * where the touched cell lies relative to the newest point, and a release on a cell confirms
     * with 5. A drag or release that leaves pathGridRect clears buttonRegionB to -1, -1 and
     * returns 7.
     */
    private static int handleUnoPath() {
        if (cameraZoom == 0) {
            // Drags are ignored until painting is ready and the path has at least one point, since
            // edgeGrid[dealIndex - 1] is read below.
            if (!isPaintReady || dealIndex < 1) {
                return 0;
            }
            if (!isDragInside(pathGridRect)) {
                buttonRegionB[0] = -1;
                buttonRegionB[1] = -1;
                redrawNeeded = true;
                clearPendingInput();
                return 7;
            }
            for (int row = 0; row < gridRows; row++) {
                for (int col = 0; col < endIndex; col++) {
                    // Cell bounds are exclusive, so a point on a shared edge matches no cell and
                    // the method returns 0 without updating buttonRegionB.
                    if (dragX > cells[row][col].posX
                            && dragX < cells[row][col].posX + cellWidth && dragY > cells[row][col].posY
                            && dragY < cells[row][col].posY + cellHeight) {
                        buttonRegionB[0] = row;
                        buttonRegionB[1] = col;
                        dirty = true;
                        Viewport.log("drag uno path -----------------------------" + row + "   " + col);
                        // The code returned depends on which neighbour of the newest point the
                        // dragged cell is. Same row: 2 if the point is one column right, 1 if one
                        // column left. Same column: 4 if the point is one row below, 3 if one row
                        // above. Diagonals give 15, 7, 9 and 13. With newest point (2, 3), a drag
                        // over (2, 2) returns 2; the same cell or any farther cell returns 0.
                        if (edgeGrid[dealIndex - 1][0] == buttonRegionB[0]) {
                            if (edgeGrid[dealIndex - 1][1] == buttonRegionB[1] + 1) {
                                return 2;
                            } else if (edgeGrid[dealIndex - 1][1] == buttonRegionB[1] - 1) {
                                return 1;
                            }
                        } else if (edgeGrid[dealIndex - 1][1] == buttonRegionB[1]) {
                            if (edgeGrid[dealIndex - 1][0] == buttonRegionB[0] + 1) {
                                return 4;
                            } else if (edgeGrid[dealIndex - 1][0] == buttonRegionB[0] - 1) {
                                return 3;
                            }
                        } else if (edgeGrid[dealIndex - 1][0] == buttonRegionB[0] + 1 && edgeGrid[dealIndex - 1][1] == buttonRegionB[1] + 1) {
                            return 15;
                        } else if (edgeGrid[dealIndex - 1][0] == buttonRegionB[0] - 1 && edgeGrid[dealIndex - 1][1] == buttonRegionB[1] - 1) {
                            return 7;
                        } else if (edgeGrid[dealIndex - 1][0] == buttonRegionB[0] + 1 && edgeGrid[dealIndex - 1][1] == buttonRegionB[1] - 1) {
                            return 9;
                        } else if (edgeGrid[dealIndex - 1][0] == buttonRegionB[0] - 1 && edgeGrid[dealIndex - 1][1] == buttonRegionB[1] + 1) {
                            return 13;
                        }
                        return 0;
                    }
                }
            }
        }
        if (cameraZoom == 1) {
            if (isPointInside(pathGridRect)) {
                for (int row = 0; row < gridRows; row++) {
                    for (int col = 0; col < endIndex; col++) {
                        if (pressX > cells[row][col].posX
                                && pressX < cells[row][col].posX + cellWidth && pressY > cells[row][col].posY
                                && pressY < cells[row][col].posY + cellHeight) {
                            buttonRegionB[0] = row;
                            buttonRegionB[1] = col;
                            Viewport.log("release uno path -----------------------------" + row + "   " + col);
                            redrawNeeded = true;
                            isDebugMode = true;
                            // Clearing isPaintReady makes the drag branch ignore moves until it is
                            // set true again.
                            isPaintReady = false;
                            // clear the path drawn so far
                            for (int step = 0; step < dealIndex; step++) {
                                cellOwners[edgeGrid[step][0]][edgeGrid[step][1]] = 0;
                            }
                            // edgeGrid gets one slot per grid cell, the longest path that visits
                            // each cell once.
                            dealIndex = 0;
                            edgeGrid = new int[gridRows * endIndex][2];
                            clearPendingInput();
                            return 5;
                        }
                    }
                }
            }
            return 0;
        }
        if (cameraZoom == 2) {
            if (!isReleaseInside(pathGridRect)) {

                buttonRegionB[0] = -1;
                buttonRegionB[1] = -1;
                redrawNeeded = true;
                clearPendingInput();
                return 7;
            } else {
                Viewport.log("release uno path -----------------------------");
                if (isReleaseInside(pathGridRect)) {
                    for (int row = 0; row < gridRows; row++) {
                        for (int col = 0; col < endIndex; col++) {
                            if (releaseX > cells[row][col].posX
                                    && releaseX < cells[row][col].posX + cellWidth && releaseY > cells[row][col].posY
                                    && releaseY < cells[row][col].posY + cellHeight) {
                                buttonRegionB[0] = row;
                                buttonRegionB[1] = col;
                                Viewport.log("release uno path -----------------------------" + row + "   " + col);
                                redrawNeeded = true;
                                isDebugMode = true;
                                clearPendingInput();
                                return 5;
                            }
                        }
                    }

                    // A release inside the rectangle but on no cell, such as on a shared edge, is
                    // treated like a release outside it.
                    buttonRegionB[0] = -1;
                    buttonRegionB[1] = -1;
                    redrawNeeded = true;
                    clearPendingInput();
                    return 7;
                }
                return 0;
            }
        }
        return 0;
    }

    /**
     * Returns 5 when a release inside tapGridRect, with isPressed false, lands on a cell, leaving
     * that cell in buttonRegionB. Otherwise it returns 0 and leaves buttonRegionB alone. Unlike
     * the other handlers it checks no phase.
     */
    private static int handleUnoTap() {
        if (isReleaseInside(tapGridRect)) {
            if (!isPressed) {
                for (int row = 0; row < gridRows; row++) {
                    for (int col = 0; col < endIndex; col++) {

                        if (releaseX > cells[row][col].posX
                                && releaseX < cells[row][col].posX + cellWidth && releaseY > cells[row][col].posY
                                && releaseY < cells[row][col].posY + cellHeight) {

                            buttonRegionB[0] = row;
                            buttonRegionB[1] = col;
                            return 5;
                        }
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Left and right arrows: a press highlights through buttonIndex 1 or 2, and a release returns
     * 1 or 2. Ignored entirely while bonus is 11 and previousScreen is 14.
     */
    private static int handleArrows() {
        if (bonus == 11 && previousScreen == 14) {
            return 0;
        }

        if (isPointInside(leftArrowRect)) {
            buttonIndex = 1;
            dirty = true;
        }
        // Right is tested after left for the highlight but left is tested first for the release,
        // so where the rectangles overlap the right arrow wins the highlight and the left wins the
        // release.
        if (isPointInside(rightArrowRect)) {
            buttonIndex = 2;
            dirty = true;
        }
        if (isReleaseInside(leftArrowRect)) {
            clearPendingInput();
            return 1;
        }
        if (isReleaseInside(rightArrowRect)) {
            clearPendingInput();
            return 2;
        }
        return 0;
    }

	/**
	 * Pointer handling for the selection grid and the three buttons around it.
	 * Returns an action code for a released target, or 0.
	 */
	private static int handleDragSelection() {
		// Drag: highlight the button under the pointer
		if (cameraZoom == 0) {
			if (isDragInside(firstArea)) {
				advanceOnPress = true;
			} else {
				advanceOnPress = false;
			}

			if (isDragInside(secondArea)) {
				isFull = true;
			} else {
				isFull = false;
			}

			if (isDragInside(thirdArea)) {
				isQueued = true;
			} else {
				isQueued = false;
			}

			// Trigger UI redraw
			dirty = true;

		}

		// Press on a button
		if (cameraZoom == 1) {
			if (isPointInside(secondArea)) {
				dirty = true;
				redrawNeeded = true;
				isFull = true;
				return 0;
			} else if (isPointInside(thirdArea)) {
				dirty = true;
				redrawNeeded = true;
				isQueued = true;

				return 0;

			} else if (isPointInside(firstArea)) {
				dirty = true;
				redrawNeeded = true;
				advanceOnPress = true;
				return 0;
			}
		}

		// Release on a button
		if (cameraZoom == 2) {
			if (isReleaseInside(secondArea)) {
				dirty = true;
				redrawNeeded = true;
				clearPendingInput();
				isFull = false;
				return 2;

			}
			if (isReleaseInside(thirdArea)) {
				dirty = true;
				redrawNeeded = true;
				clearPendingInput();
				isQueued = false;
				return 18;

			}
			if (isReleaseInside(firstArea)) {
				isCapped = !isCapped;
				dirty = true;
				redrawNeeded = true;
				cardSpacing = -1;
				clearPendingInput();
				return 0;
			}

		}

		// Three rows: 10 cells, then 9, then 8.
		if (isCapped) {
			int threshold;
			int ty;
			int count;
			int firstIndex;

			// Pick the y value being probed (drag, press, or release).
			ty = cameraZoom == 0 ? dragY : (cameraZoom == 1) ? pressY : releaseY;
			threshold = anchorGap + anchorScale;

			// Cell count of the row under ty
			count = ty > threshold ? (ty > threshold + anchorScale ? 8 : 9) : 10;

			firstIndex = count == 10 ? 0 : (count == 9) ? 10 : 19;

			int seedA = count == 10 ? 0 : (count == 9) ? 1 : 2;
			// Each lower row is shifted right by half a cell per row, so the rows interlock.
			int offsetX = (seedA * anchorOffset) / 2;


			if (cameraZoom == 0) {
				Viewport.log("---------------------DRAG-----------------");
				if (dragX > anchorHeight + offsetX && dragX < (anchorHeight + offsetX + (anchorOffset * count)) && dragY > anchorGap && dragY < anchorGap + anchorScale * 3) {
					// Example: anchorHeight 20, anchorOffset 30 and row 2 give an offset of 15, so
					// x 100 yields 10 + (100 - 35) / 30 = 12.
					cardSpacing = firstIndex + (dragX - (anchorHeight + offsetX)) / anchorOffset;
					dirty = true;
					dragActive2 = true;
					return 0;
				} else {
					cardSpacing = -1;
					dirty = true;
					return 0;
				}
			}

			if (cameraZoom == 1) {
				Viewport.log("---------------------PRESS-----------------");
				if (pressX > anchorHeight + offsetX && pressX < (anchorHeight + offsetX + (anchorOffset * count)) && pressY > anchorGap && pressY < anchorGap + anchorScale * 3) {
					cardSpacing = firstIndex + (pressX - (anchorHeight + offsetX)) / anchorOffset;
					dirty = true;
					dragActive2 = true;
					return 0;
				}
			}

			if (cameraZoom == 2) {
				Viewport.log("---------------------RELEASE-----------------");
				if (releaseX > anchorHeight + offsetX && releaseX < (anchorHeight + offsetX + (anchorOffset * count)) && releaseY > anchorGap && releaseY < anchorGap + anchorScale * 3) {
					cardSpacing = firstIndex + (releaseX - (anchorHeight + offsetX)) / anchorOffset;
					dirty = true;
					dragActive2 = false;
					// Only a release over a cell reports 5; drag and press just move the
					// highlight.
					return 5;
				}
			}

		}
		// Two rows: 10 cells, then 9.
		else {
			int threshold;
			int ty;
			int count;
			int firstIndex;

			ty = cameraZoom == 0 ? dragY : (cameraZoom == 1) ? pressY : releaseY;
			threshold = anchorGap + anchorScale;

			count = ty > threshold ? 9 : 10;

			firstIndex = count == 10 ? 0 : 10;

			int seedA = count == 10 ? 0 : 1;
			int offsetX = (seedA * anchorOffset) / 2;


			if (cameraZoom == 0) {
				if (dragX > anchorHeight + offsetX && dragX < (anchorHeight + offsetX + (anchorOffset * count)) && dragY > anchorGap && dragY < anchorGap + anchorScale * 2) {
					cardSpacing = firstIndex + (dragX - (anchorHeight + offsetX)) / anchorOffset;
					dirty = true;
					// Unlike the three-row branch, this falls through to the final return 0 rather
					// than returning here.
					dragActive2 = true;
				} else {
					cardSpacing = -1;
					dirty = true;
					return 0;
				}
			}

			if (cameraZoom == 1) {
				if (pressX > anchorHeight + offsetX && pressX < (anchorHeight + offsetX + (anchorOffset * count)) && pressY > anchorGap && pressY < anchorGap + anchorScale * 2) {
					cardSpacing = firstIndex + (pressX - (anchorHeight + offsetX)) / anchorOffset;
					dirty = true;
					dragActive2 = true;
				}
			}

			if (cameraZoom == 2) {
				if (releaseX > anchorHeight + offsetX && releaseX < (anchorHeight + offsetX + (anchorOffset * count)) && releaseY > anchorGap && releaseY < anchorGap + anchorScale * 2) {
					cardSpacing = firstIndex + (releaseX - (anchorHeight + offsetX)) / anchorOffset;
					dirty = true;
					dragActive2 = false;
					return 5;
				}
			}
		}

		return 0;

	}

	/**
	 * On-screen D-pad for game movement.
	 * While dragging, sets the current player's facing from the region under the pointer.
	 * Returns the direction code of a released region, or 0.
	 */
	private static int handleDirectionPad() {
		// During an AI turn a drag returns at once, so the release checks below are skipped for
		// that event.
		if (cameraZoom == 0) {
			if (isDragInside(leftRegion)) {
				if (aiTurn) {
					return 0;
				} else
					players[currentPlayer].facing = 4;
			}
			else if (isDragInside(paletteH)) {
				if (aiTurn) {
					return 0;
				} else
					players[currentPlayer].facing = 1;
			}
			else if (isDragInside(paletteE)) {
				if (aiTurn) {
					return 0;
				} else
					players[currentPlayer].facing = 3;
			}
			else if (isDragInside(downRegion)) {
				if (aiTurn) {
					return 0;
				} else
					players[currentPlayer].facing = 2;
			}
			// No region matched, set neutral direction
			else {
				if (aiTurn) {
					return 0;
				} else
					players[currentPlayer].facing = 0;
			}
		}

		// The release codes differ from the facing values set above for the same region, for
		// example leftRegion sets facing 4 but returns 3.
		if (isReleaseInside(leftRegion)) {
			actionPressed = true;
			return 3;
		} else if (isReleaseInside(paletteH)) {
			actionPressed = true;
			return 4;
		} else if (isReleaseInside(paletteE)) {
			actionPressed = true;
			return 1;
		} else if (isReleaseInside(downRegion)) {
			actionPressed = true;
			return 2;

		}

		return 0;
	}

	private static int nudgeByDrag() {
		int x = (dragX - pressX);
		int y = (dragY - pressY);

		// -1 marks a missing drag position; x and y computed above are discarded in that case.
		if (dragX == -1 || dragY == -1) {
			return 0;
		}

		// No movement if drag distance is too small
		if ((x * x) + (y * y) < anchorY * anchorY) {
			return 0;
		}

		// Removes the dead zone from each axis; a zero axis gains +anchorY, which stays below one
		// step when anchorY is less than anchorX.
		x += (x > 0) ? -anchorY : anchorY;
		y += (y > 0) ? -anchorY : anchorY;

		// Determine direction: 1=up, 2=down, 3=left, 4=right
		byte direction = 0;

		// Each full step moves the press point along by one step
		int xres = x / anchorX;
		int yres = y / anchorX;

		// Moving the press point by one step makes a long drag yield one step per call instead of
		// repeating the full distance.
		if (xres < 0) {
			pressX -= anchorX;
			System.out.println("L : 3");
			direction = 3;
		}
		else if (xres > 0) {
			pressX += anchorX;
			System.out.println("R : 4");
			direction = 4;
		}

		if (yres < 0) {
			pressY -= anchorX;
			System.out.println("U : 1");
			// Vertical bits are ORed onto the horizontal code, so diagonal moves produce combined
			// values such as 4 | 1 = 5.
			direction = (byte) (direction | 1);
		}
		else if (yres > 0) {
			pressY += anchorX;
			System.out.println("D : 2");
			direction = (byte) (direction | 2);
		}

		if (direction != 0) {
			isPathLooping = true;
		}

		return direction;
	}

	private static void handleSlideTouch() {
		// Press state is evaluated first, so the drag test below can override backPressed.
		handleSlideHold();

		// Nothing to do without a drag position
		if (dragX != -1 && dragY != -1) {
			// Check if we are on the slide bar
			if (dragX >= paletteO[1] && dragX <= paletteO[1] + paletteO[3] && dragY >= paletteO[2] && dragY <= paletteO[2] + paletteO[4]) {
				// The midpoint of the bar is x + width / 2. Back is set only when both drag and
				// press are at or left of it and at least one is strictly left.
				if (dragX <= (paletteO[1] + (paletteO[3] >> 1)) && pressX <= (paletteO[1] + (paletteO[3] >> 1))) {
					if (dragX < (paletteO[1] + (paletteO[3] >> 1)) || pressX < (paletteO[1] + (paletteO[3] >> 1))) {
						backPressed = true;
					}
				} else {
					backPressed = false;
				}
				dirty = true;
				bonusPending = true;
			} else {
				// Leaving the bar while dragging clears the bonus flag.
				bonusPending = false;
				dirty = true;
			}
		}
	}

	private static void handleSlideHold() {
		// Check if we are on the slide bar
		if (pressX >= paletteO[1] && pressX <= paletteO[1] + paletteO[3] && pressY >= paletteO[2] && pressY <= paletteO[2] + paletteO[4]) {
			if (pressX <= (paletteO[1] + (paletteO[3] >> 1)) && pressY <= (paletteO[1] + (paletteO[3] >> 1))) {
				if (pressX < (paletteO[1] + (paletteO[3] >> 1)) || pressY < (paletteO[1] + (paletteO[3] >> 1))) {
					backPressed = true;
				}
			} else {
				backPressed = false;
			}
			dirty = true;
			bonusPending = true;
		}
	}

	private static boolean isSlideTapped() {
		// Check if we are on the slide bar

		if (isReleaseInside(paletteO)) {
			// A release exactly on the midpoint keeps the previous backPressed value.
			if (releaseX < (paletteO[1] + (paletteO[3] >> 1))) {
				backPressed = true;
			}

			if (releaseX > (paletteO[1] + (paletteO[3] >> 1))) {
				backPressed = false;
			}
			dirty = true;
			bonusPending = true;
			// During an AI turn, only a tap on the back half counts.
			if (aiTurn && !backPressed) {
				return false;
			} else {
				return true;
			}
		}

		return false;
	}

	private static boolean isPointInside(final int[] region) {
		// Length of region doesn't match
		if (region.length != 5) {
			return false;
		}
		// Strict comparisons exclude the border. Example: region {0, 10, 20, 30, 40} accepts x
		// 11..39 and y 21..59.
		if (pressX > region[1] && pressX < region[1] + region[3] && pressY > region[2] && pressY < region[2] + region[4]) {
			return true;
		}
		return false;
	}

	private static int checkBoxHit() {
		int[] r = new int[5];
		r[1] = boxX;
		// Builds a temporary region of height 2 * boxHalf centred on boxY; entry 0 stays 0 and is
		// ignored.
		r[2] = boxY - boxHalf;
		r[3] = boxWidth;
		r[4] = boxHalf + boxHalf;

		if (isPointInside(r)) {
			return 1;
		}
		return 0;
	}

	private static boolean checkBoxTap() {
		int[] r = new int[5];
		r[1] = boxX;
		r[2] = boxY - boxHalf;
		r[3] = boxWidth;
		r[4] = boxHalf + boxHalf;

		if (isReleaseInside(r)) {
			return true;
		}
		return false;
	}

	private static boolean handleSpecialButton() {
		// Highlight the button while the pointer is over it
		if (cameraZoom == 0) {

			if (isDragInside(paletteA)) {
				doubleStep = true;
			} else {
				doubleStep = false;
			}
		}

		if (cameraZoom == 1) {

			if (isPointInside(paletteA)) {
				doubleStep = true;
			} else {
				doubleStep = false;
			}
		}

		// Check button release
		if (cameraZoom == 2) {
			if (isReleaseInside(paletteA)) {
				doubleStep = false;
				return true;
			}
		}

		return false;
	}

	private static int handleLeftRightButtons() {
		// Check button regions on drag

		if (cameraZoom == 0) {
			if (isDragInside(leftButtonRegion)) {
				isHighlighted = true;
				dirty = true;
				return 0;
			} else if (isDragInside(paletteJ)) {
				isFocused = true;
				dirty = true;
				return 0;
			} else {
				isHighlighted = false;
				isFocused = false;
				dirty = true;
			}
		}

		if (cameraZoom == 1) {
			if (isPointInside(leftButtonRegion)) {
				isHighlighted = true;
				dirty = true;
				return 0;
			} else if (isPointInside(paletteJ)) {
				isFocused = true;
				dirty = true;
				return 0;
			}
		}

		// Check button releases - return action if pressed
		if (cameraZoom == 2) {
			if (isReleaseInside(leftButtonRegion)) {
				isHighlighted = false;
				return 3;
			} else if (isReleaseInside(paletteJ)) {
				isFocused = false;
				return 4;
			}
		}
		return 0;
	}

	private static int handleToggleButtons() {
		if (cameraZoom == 0) {
			// On drag, paletteM takes priority when both regions match.
			if (isDragInside(paletteM)) {
				buttonIndex = 1;
				dirty = true;

				hasMove = true;
				return 0;
			} else if (isDragInside(paletteN)) {
				buttonIndex = 2;
				dirty = true;

				canAdvance = true;
				return 0;
			} else {
				buttonIndex = 0;
				hasMove = false;
				canAdvance = false;
				dirty = true;
			}
		}

		if (cameraZoom == 1) {
			if (isPointInside(paletteM)) {
				buttonIndex = 1;
				hasMove = true;
				dirty = true;
			}
			// The press checks are independent, so if both regions contain the press, paletteN
			// wins and buttonIndex ends at 2.
			if (isPointInside(paletteN)) {
				buttonIndex = 2;
				canAdvance = true;
				dirty = true;
			}
		}

		// Check button releases - return action if pressed
		if (cameraZoom == 2) {
			if (isReleaseInside(paletteM)) {
				buttonIndex = 0;
				hasMove = false;
				return 3;
			} else if (isReleaseInside(paletteN)) {
				buttonIndex = 0;
				canAdvance = false;
				return 4;
			}
		}
		return 0;
	}

	private static int idleInput() {
		return 0;
	}

	private static int idleAction() {
		return 0;
	}

	/**
	 * Finds and sets the column closest to under the mouse cursor
	 */
	private static void selectColumnAt(final Player player) {
		// Check if any columns exist
		int columnCount;
		// Nothing is selected unless there are at least two placements.
		if ((columnCount = player.hand.size) > 1) {
			// Look closest column to touch point
			int bestColumn = -1;
			int bestDistance = ScreenLayout.screenWidth;
			int xDistance = 0;

			// Check to see if we are anywhere near the columns as a quick bailout
			if (releaseX > player.hand.getNode(0).posX - boxWidth && releaseX < player.hand.getNode(columnCount - 1).posX + boxWidth * 2) {
				// Loop through all columns and see if any are closer to the x release point
				for (int i = 0; i < player.hand.size; i++) {
					Unit placement = player.hand.getNode(i);
					// Skip columns that aren't above the release point
					if (placement.posY < releaseY) {
						// Placement 0 takes its absolute distance, so it can win from either side.
						// Later placements must lie left of the release and be closer.
						if (i == 0) {
							bestColumn = i;
							bestDistance = (xDistance = releaseX - placement.posX) >= 0 ? xDistance : -xDistance;
						} else if (releaseX > placement.posX && (xDistance = releaseX - placement.posX) < bestDistance) {
							bestColumn = i;
							bestDistance = xDistance;
						}
					}
				}

				// The selection is left unchanged when no candidate qualified.
				if (bestColumn != -1) {
					player.cursorIndex = bestColumn;
					Unit.tracking = true;
				}
			}
		}
	}

	public static void setRedraw(final boolean value) {
		dirty = value;
	}

	public static boolean canDraw() {
		return dirty;
	}

	private static void requestRedraw() {
		redrawNeeded = true;
		dirty = true;
		// While an exit is requested, every redraw also shows the header.
		if (exitRequested2) {
			isHeaderShown = true;
		}
	}

	private static boolean isFrameReady() {
		return Viewport.redrawRequested;
	}

	/**
	 * Switches to screen 14 from certain phases before the regular frame update.
	 */
	@Override
	protected final void updateFrame() {
		// Phase 15 outside state 2, phases 16 and 17, and phase 34 with no last event divert to
		// screen 14, remembering the phase in focusedCardIndex.
		if (!exitRequested2 && ((bonus == 15 && state != 2) || bonus == 16 || bonus == 17 || (bonus == 34 && lastEvent == -1))) {
			focusedCardIndex = bonus;
			counters[5] = 1;
			changeState(14);
		}

		if (exitRequested2) {
			resetCursor();
		}

		super.updateFrame();
	}

	@Override
	protected final void drawFrame() {
		super.drawFrame();
	}

	final void startGame() throws Exception {
		// Flags are raised before loading so the first frame after loading repaints fully.
		dirty = true;
		redrawNeeded = true;
		runFrame();
		updateQueuedSound();
	}

	private static void saveClip() {
		// The anim fields are reused as clip storage: animSpeed holds x, animDelay y, animRepeat
		// width and animLoops height.
		animSpeed = Viewport.graphics.getClipX();
		animDelay = Viewport.graphics.getClipY();
		animLoops = Viewport.graphics.getClipHeight();
		animRepeat = Viewport.graphics.getClipWidth();
	}

	private static void restoreClip() {
		// Must follow a saveClip call; the arguments are passed in x, y, width, height order.
		setClip(animSpeed, animDelay, animRepeat, animLoops);
	}

	private static void drawText(final String text, final int x, final int y, final int w, final int h, final int anchor) {
		drawTextAligned(text, x, y, w, h, anchor, 0);
	}

	private static void drawTextAligned(final String text, final int x, final int y, final int w, final int h, final int anchor, final int scroll) {
		// Calculate wrapped text
		animShorts = sprites[2].wrapLines(text, w, 0);

		// Calculate height for text box
		int wrappedHeight = ((animShorts[0]) * (sprites[2].lineHeight + sprites[2].lineSpacing));
		// Scrolling restarts once the text's top edge would pass above y - wrappedHeight.
		int hiddenHeight = y - wrappedHeight;
		int visibleHeight = y;
		// Anchor bit 2 centers vertically
		int drawY = (anchor & 2) != 0 ? (visibleHeight + (h >> 1)) : visibleHeight + (h);

		// Restart scrolling when the text changes
		if (animNames[0].compareTo(text) != 0) {

			// Start text from bottom of the window
			animIndex = drawY;
			animNames[0] = text;
		}

		// Check if it fits in visible window
		if (wrappedHeight <= h) {
			// Draw text in place
			sprites[2].drawWrapped(Viewport.graphics, text, animShorts, x, y, 0, 999, anchor);
		} else {
			// Store draw area for later
			saveClip();

			// Set valid draw area
			if (anchor == 3) {
				setClip(x - w / 2 - 3, y - h / 2, w + 6, h);
			} else if (anchor == 17) {
				setClip(x - w / 2 - 3, y, w + 6, h);
			} else {
				setClip(x - 3, y, w + 6, h);
			}

			// Draw text
			sprites[2].drawWrapped(Viewport.graphics, text, animShorts, x, animIndex, 0, 999, anchor);

			// Restore valid draw area
			restoreClip();

			// Increase draw offset
			animIndex -= (2 + scroll);

			// Check if it scrolled out of view
			if (animIndex < hiddenHeight) {
				// Start again from below after a short gap
				animIndex = drawY + 10;
			}
		}
	}
}
