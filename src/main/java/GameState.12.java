/*
 * Runs a card-matching solitaire together with a multi-tap name entry, a statistics and options
 * screen, a summary screen and helpers that scroll text too long for its box. All state sits in
 * static fields shared by every method. The screen handlers take a phase argument: 0 sets up, 1
 * reads keys, 2 draws, and 3 tears down. In play, the top card of a column may go onto the hand
 * card when the two share a suit or a rank, and cards from the source pile refill the hand a
 * limited number of times. Handlers ask for a repaint by setting the dirty flag, and the paint
 * paths test it before drawing.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class GameState extends Display implements MenuLayout, ScreenLayout {

    public static int currentMode;
    public static int state;
    public static int nextState;
    public static int cursorPosition;
    public static int[] flagTable = new int[ 15 ];
    public static int optionIndex;
    public static int selectionRow;
    public static int selectionColumn;
    public static int scrollOffset;

    public static boolean dialogOpen = false;

    public static int[] layoutConstants;
    public static int[] layoutCoords;
    public static boolean dataLoaded;
    public static int recordTotal;
    public static int recordBest;
    public static int recordLatest;
    public static boolean fullRedraw;
    public static boolean loadPending;
    public static int returnState;
    public static int auxState;
    public static Random random;
    public static CardList[] tableStacks;
    public static int bonusTotal;
    public static int playMode;
    public static int areaLeft;
    public static int areaTop;
    static int areaWidth;
    public static int areaHeight;
    public static boolean completedFlag;
    public static boolean unlockedFlag;
    public static boolean bonusFlag;
    static int[] finishOrder;
    static int[] currentScore;
    static int timeBonus;
    public static int[] scoreConstants;
    public static int[] progressValues;
    static int pauseCounter;
    public static int saveSlot;
    public static int hudX;
    public static int hudY;
    public static int hudWidth;
    public static int hudHeight;
    public static int panelX;
    public static int panelY;
    public static int panelWidth;
    public static int panelHeight;
    public static int listTop;
    public static int listBottom;
    public static int listStep;
    public static int listCount;
    public static int listOffset;
    public static int itemIndex;
    public static int itemCount;
    public static int pageIndex;
    public static int pageCount;
    public static int scrollPos;
    public static int scrollMax;
    public static boolean paused;
    public static int menuId;
    public static int difficulty;
    public static String[] defaultNames;
    public static String bannerText;
    public static int countdownTicks;
    public static boolean countingDown;
    /**
     * Column under the cursor; the value slotCount means the cursor is on the refill pile rather
     * than on a column.
     */
    public static int selectedColumn;
    /**
     * Column to go back to when the cursor leaves the refill pile.
     */
    public static int prevColumn;
    public static int remainingRefills;
    public static int[] refillTable;
    public static int pointsPerMove;
    public static int streakCount;
    public static int bestStreak;
    /**
     * Time counted up by frameDelta while pendingEvent waits; the event fires once this reaches
     * blinkLimit.
     */
    public static int blinkTimer;
    /**
     * Event to fire after the blink delay, or -1 when none is waiting; the game-end paths set it
     * to 311 or 312.
     */
    public static int pendingEvent;
    public static int blinkLimit;
    public static int slotCount;
    public static int cellsPerSlot;
    /**
     * One list per column, created in initBoard and set to null in releaseBoard.
     */
    public static CardList[] slotStacks;
    public static CardList sourceStack;
    public static CardList handStack;
    /**
     * Column (or slotCount for the refill pile) that the cursor just left and that the next
     * partial repaint must clear, or -1 when there is none.
     */
    public static int drawSlot;
    public static boolean showStreak;
    public static boolean streakDirty;
    public static int streakTimer;
    public static boolean isNameInput;
    public static String nameBuffer;
    public static int nameMaxLength;
    public static int keyTimeout;
    public static char[][] keyMap;
    public static int keyIdx1;
    public static int keyIdx2;
    public static int keyIdx3;
    public static int keyIdx4;
    public static int keyIdx5;
    public static int keyIdx6;
    public static int keyIdx7;
    public static int keyIdx8;
    public static int keyIdx9;
    public static int keyIdx10;
    public static int keyIdx11;
    public static int keyIdx12;
    /**
     * Position within the pressed key's keyMap row; it is -1 after a commit, so the next press
     * starts at index 0.
     */
    public static int keyRepeatIdx;
    /**
     * Time of the last multi-tap press, or -1 when no character is pending.
     */
    public static long keyPressTime;
    /**
     * Character shown but not yet committed to nameBuffer; '\0' means none.
     */
    public static char pendingChar;
    public static int lastKeyIdx;
    public static int[] summaryRect;
    public static Sprite[] sprites;
    public static String s_faceCardsOverlay;
    /**
     * Redraw request; setNeedsRedraw and setGameOverFlags set it, and the paint code reads it
     * through isRedrawPending.
     */
    public static boolean dirty;
    public static short[] lineBreaks;
    public static int savedClipX;
    public static int savedClipY;
    public static int savedClipWidth;
    public static int savedClipHeight;
    /**
     * Last text per scroll slot; a new text restarts that slot's scroll, and the entries must be
     * non-null because compareTo is called on them.
     */
    public static String[] scrollTexts;
    /**
     * Current top position of the vertical scroll; drawScrollingLines shares text slot 0 with
     * drawFittedSlot.
     */
    public static int scrollY;
    public static int[] scrollX;

    // Draws a label, cut to three characters and "..." when it is wider than 46 pixels.
    public static void drawShortLabel(Graphics graphics, int font, String text, int x, int y, int anchor) {
        // The palette is reset on sprite 1 even when another font is passed in.
        sprites[ 1 ].setPalette(0);
        sprites[ font ].measure(text);
        // getLastWidth gives the width from the measure call just before it, so the measuring and
        // the check must stay in this order.
        if(Sprite.getLastWidth() > 46) {
            text = (new StringBuffer()).append(text.substring(0, 3)).append("...").toString();
        }
        sprites[ font ].drawString(graphics, text, x, y, anchor);
    }

    /** Counts down the banner time; when it runs out, hides the banner and requests a redraw. */
    private static void updateCountdown() {
        if(!countingDown) {
            return;
        }
        // The tick count may go below zero. Example: with 100 ticks and a frameDelta of 40, the
        // count goes to 60, then 20, then -20, and the banner closes on the next call.
        if(countdownTicks > 0) {
            countdownTicks -= Display.frameDelta;
            return;
        }
        countingDown = false;
        setGameOverFlags();
    }

    private static void drawBanner(Graphics graphics) {
        if(!countingDown) {
            return;
        }
        // The banner draws only while the countdown runs, so it disappears on the full redraw that
        // setGameOverFlags asks for.
        sprites[ 10 ].drawFrame(graphics, 18, ScreenLayout.halfWidth, ScreenLayout.halfHeight, 0);
        sprites[ 1 ].drawStringOutlined(graphics, bannerText, layoutCoords[ 0 ], layoutCoords[ 1 ], 3);
    }

    /**
     * Game screen handler. Phase 0 clears the softkeys, phase 1 runs the game logic, phase 2
     * paints, and phase 3 frees the board unless the next state is 14.
     */
    private void handleInput(int phase) throws Exception {
        if(phase == 0) {
            setPendingMenus(-1, -2);
        }
        // Going to state 14 keeps the board, because key 18 and onInterrupt enter that state with
        // a returnState to come back to.
        if(phase == 3 && nextState != 14) {
            releaseBoard();
        }
        if(phase == 1) {
            if(paused) {
                return;
            }
            // After the board is found cleared or stuck, input keeps running while the blink delay
            // counts; then the event fires once and is cleared.
            if(pendingEvent != -1) {
                blinkTimer += Display.frameDelta;
                if(blinkTimer >= blinkLimit) {
                    blinkTimer = 0;
                    triggerEvent(-1, pendingEvent, 1, 11);
                    pendingEvent = -1;
                }
            }
            updateStreakTimer();

            int i = Display.pollKey();
            if(i == 3 || i == 10) {
                // drawSlot records the column being left, so drawPlayfield can repaint just that
                // column and the new one.
                drawSlot = selectedColumn;
                selectPrevSlot();
            }
            if(i == 4 || i == 12) {
                drawSlot = selectedColumn;
                selectNextSlot();
            }
            // These keys switch between the refill pile and the columns, and remember the column
            // so the cursor can go back to it.
            if(i == 1 || i == 2 || i == 14 || i == 8) {
                drawSlot = selectedColumn;
                if(selectedColumn == slotCount) {
                    selectedColumn = prevColumn;
                } else {
                    prevColumn = selectedColumn;
                    selectedColumn = slotCount;
                }
            }
            if(i == 5 || i == 11) {
                if(selectedColumn == slotCount) {
                    refillTarget();
                    setNeedsRedraw(true);
                } else {
                    tryMoveToSlot();
                }
                if(menuId == 312) {
                    return;
                }
                // The stuck check compares each column's top with the hand card that is now
                // showing.
                Card _boardTwo = handStack.tail;
                // A stuck board can only happen once no refills are left, because until then the
                // player can always draw.
                if(remainingRefills <= 0) {
                    Card topCard;
                    // Stops at the first column whose top card can be played.
                    for(int j = 0; j < slotCount && ((topCard = slotStacks[ j ].tail) == null
                            || topCard.suit != _boardTwo.suit && topCard.rank != _boardTwo.rank); j++) {
                        // The body only reaches the last index when every column was empty or
                        // unplayable. The count test on columns 0 to 3 keeps a cleared board,
                        // already reported by checkAllEmpty as 312, from being reported as 311
                        // here.
                        if(j == slotCount - 1 && (
                                slotStacks[ 0 ].count > 0 ||
                                        slotStacks[ 1 ].count > 0 ||
                                        slotStacks[ 2 ].count > 0 ||
                                        slotStacks[ 3 ].count > 0 )) {
                            computeResultRank();
                            setPendingMenus(-1, -1);
                            pendingEvent = 311;
                        }
                    }
                }
            } else if(i == 18 && pendingEvent == -1 && playMode != 2) {
                returnState = 34;
                changeState(14);
                flagTable[ 5 ] = 1;
                playSound(0, 4, false);
            }
        }
        if(phase == 2) {
            drawPlayfield(Display.screenGraphics);
        }
    }

    /**
     * Steps left and wraps to the last column, skipping empty columns; when every column is empty
     * it stops after going round once.
     */
    private static void selectPrevSlot() {
        int tries = slotCount;
        do {
            selectedColumn--;
            if(selectedColumn < 0) {
                selectedColumn = slotCount - 1;
            }
        } while(slotStacks[ selectedColumn ].count <= 0 && --tries > 0);
    }

    /**
     * Same as selectPrevSlot but stepping right, wrapping from the last column to 0; with every
     * column empty it also stops after one round.
     */
    private static void selectNextSlot() {
        int tries = slotCount;
        do {
            selectedColumn++;
            if(selectedColumn > slotCount - 1) {
                selectedColumn = 0;
            }
        } while(slotStacks[ selectedColumn ].count <= 0 && --tries > 0);
    }

    /**
     * Builds a new deal. The source pile gets two placeRandomCell calls for each k from 1 to 4 and
     * each i1 from 0 to 5, which is 48 calls. Then every column is dealt cellsPerSlot cards from
     * the front of the source, and one more card starts the hand. The source must hold at least
     * slotCount × cellsPerSlot + 1 cards.
     */
    private static void initBoard() {
        blinkTimer = 0;
        // The number of refills depends on the difficulty index, so difficulty must be a valid
        // index into refillTable.
        remainingRefills = refillTable[ difficulty ];
        currentScore[0] = 0;
        menuId = -1;
        slotStacks = new CardList[slotCount];
        sourceStack = new CardList();
        handStack = new CardList();
        for(int k = 1; k < 5; k++) {
            for(int i1 = 0; i1 <= 5; i1++) {
                placeRandomCell(sourceStack, i1, k);
                placeRandomCell(sourceStack, i1, k);
            }

        }

        for(int i = 0; i < slotCount; i++) {
            slotStacks[ i ] = new CardList();
            for(int l = 0; l < cellsPerSlot; l++) {
                // Cards always come from position 0 of the source and are appended after the
                // column's current count.
                CardList.moveCard(sourceStack, 0, slotStacks[ i ], slotStacks[ i ].count);
            }
        }
        CardList.moveCard(sourceStack, 0, handStack, handStack.count);
        bestStreak = 0;
        streakCount = 0;
    }

    private static void releaseBoard() {
        slotStacks = null;
        sourceStack = null;
        handStack = null;
    }

    private static void drawPlayfield(Graphics graphics) {
        // A full repaint draws everything. Otherwise only the cursor columns are redrawn, and only
        // when drawSlot is set.
        if(isRedrawPending()) {
            sprites[ 6 ].drawFrame(graphics, 0, 0, 0, 0);
            for(int i = 0; i < slotCount; i++) {
                // Columns are 30 pixels apart from x = 5, so column 2 is drawn at x = 65.
                drawColumn(i, 5 + 30*i, 2);
            }

            sprites[ 19 ].drawFrame(graphics, 8, 25, 115, 0);
            if(selectedColumn == slotCount) {
                int j = sprites[ 19 ].getFrameWidth(8);
                int k = sprites[ 19 ].getFrameHeight(8);
                // The cursor marker sits over the refill pile: half the frame width less 2 across,
                // and two thirds of the frame height down. Example: a frame 30 high puts it at y =
                // 135.
                sprites[ 20 ].drawFrame(graphics, 15, 25 + (j >> 1) - 2, 115 + (k << 1) / 3, 0);
            }
            Card hand = handStack.tail;
            hand.setFrame(0);
            hand.setPosition(90, 110);
            hand.draw();
            sprites[ 20 ].setPalette(0);
            sprites[ 20 ].drawFrame(graphics, 16, 15, 120, 0);
            // The refill counter is drawn as frame 17 plus the refills left, so 3 refills show
            // frame 20.
            sprites[ 20 ].drawFrame(graphics, 17 + remainingRefills, 15, 120, 0);
        } else if(drawSlot != -1) {
            // Redraw only the column the cursor left and the one it entered
            graphics.setClip(CardLayout.slotClip[ 0 ] + 30 * drawSlot, CardLayout.slotClip[ 1 ], CardLayout.slotClip[ 2 ], CardLayout.slotClip[ 3 ]);
            sprites[ 6 ].drawFrame(graphics, 0, 0, 0, 0);
            graphics.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
            if(drawSlot != slotCount) {
                drawColumn(drawSlot, 5 + 30 * drawSlot, 2);
            } else {
                sprites[ 19 ].drawFrame(graphics, 8, 25, 115, 0);
            }
            if(selectedColumn != slotCount) {
                drawColumn(selectedColumn, 5 + 30 * selectedColumn, 2);
            } else {
                sprites[ 19 ].drawFrame(graphics, 8, 25, 115, 0);
                if(selectedColumn == slotCount) {
                    int i1 = sprites[ 19 ].getFrameWidth(8);
                    int l = sprites[ 19 ].getFrameHeight(8);
                    sprites[ 20 ].drawFrame(graphics, 15, 25 + (i1 >> 1) - 2, 115 + (l << 1) / 3, 0);
                }
            }
            // Clearing drawSlot makes the partial repaint happen once per cursor move.
            drawSlot = -1;
        }
        drawStreakHud();
    }

    /**
     * Draws count - 1 card backs, each lower than the last by the back's height less 1, then the
     * face of the top card. Example: 3 cards with backs 10 high put the backs at y = 2 and 11 and
     * the top card at 20.
     */
    private static void drawColumn(int column, int x, int startY) {
        CardList slotList = slotStacks[ column ];
        Card topCard = slotList.tail;
        if(topCard == null) {
            return;
        }
        int cardCount = slotList.count;
        int cardStep = sprites[ 19 ].getFrameHeight(28) - 1;
        int cy = startY;
        for(int k = 0; k < cardCount - 1; k++) {
            sprites[ 19 ].drawFrame(Display.screenGraphics, 28, x, cy, 0);
            cy += cardStep;
        }
        topCard.setFrame(0);
        topCard.setPosition(x, cy);
        topCard.draw();
        if(selectedColumn == column) {
            // The selection marker goes at the card's horizontal centre and three quarters of the
            // way down.
            sprites[ 20 ].drawFrame(Display.screenGraphics, 15, topCard.x + (Card.width >> 1), topCard.y + Card.height*3/4, 0);
        }
    }

    /**
     * Plays the selected column's top card onto the hand when the two share a suit or a rank.
     * Otherwise it only plays sound 9.
     */
    private void tryMoveToSlot() {
        Card slotCard = slotStacks[ selectedColumn ].tail;
        Card handCard = handStack.tail;
        if(slotCard == null) {
            return;
        }
        if(slotCard.suit != handCard.suit && slotCard.rank != handCard.rank) {
            playSound(0, 9, false);
            return;
        }
        // The column's top card becomes the new hand card, so the next match is tested against it.
        CardList.moveCard(slotStacks[ selectedColumn ], slotStacks[ selectedColumn ].count, handStack, handStack.count);
        playSound(0, 10, false);
        currentScore[0] += pointsPerMove;
        markSuccessfulMove();
        // selectPrevSlot runs only when the board is not cleared, which ensures a non-empty column
        // exists for it to stop on.
        if(!checkAllEmpty()) {
            if(slotStacks[ selectedColumn ].count <= 0) {
                selectPrevSlot();
            }
        }
        setNeedsRedraw(true);
    }

    /**
     * Each match adds to the streak and restarts its timer; the streak text shows from the second
     * match in a row.
     */
    private static void markSuccessfulMove() {
        streakCount++;
        if(streakCount > 1) {
            showStreak = true;
            streakDirty = true;
        }
        streakTimer = 0;
    }

    /**
     * Ends the current streak. Example: after three matches streakCount is 3; here it becomes 4,
     * bestStreak rises to 4 if it was lower, and the count goes back to 0.
     */
    private static void commitStreak() {
        streakCount++;
        if(streakCount > bestStreak) {
            bestStreak = streakCount;
        }
        streakCount = 0;
        showStreak = false;
        streakDirty = true;
    }

    private static void updateStreakTimer() {
        if(streakCount > 0) {
            streakTimer += Display.frameDelta;
            // A streak closes once 4000 units of frameDelta pass with no new match.
            if(streakTimer >= 4000) {
                commitStreak();
            }
        }
    }

    /**
     * Repaints only the streak strip, and only after a change. The flag is cleared even while
     * paused, so a change made while paused is not drawn later.
     */
    private static void drawStreakHud() {
        if(!streakDirty) {
            return;
        }
        streakDirty = false;
        if(paused) {
            return;
        }
        Display.screenGraphics.setClip(5, 96, 70, 14);
        sprites[ 6 ].drawFrame(Display.screenGraphics, 0, 0, 0, 0);
        if(showStreak) {
            // formatText fills string 347 with the streak count, which is turned to text by
            // appending it to "".
            String s = Display.formatText(getString(347), (new StringBuffer()).append("").append(streakCount).toString());
            sprites[ 1 ].drawString(Display.screenGraphics, s, 40, 103, 3);
        }
        Display.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
    }

    /**
     * A refill moves the next source card onto the hand, uses up one refill and closes the current
     * streak.
     */
    private static void refillTarget() {
        if(remainingRefills <= 0) {
            return;
        }
        CardList.moveCard(sourceStack, 0, handStack, handStack.count);
        remainingRefills--;
        commitStreak();
    }

    /**
     * Returns true when every column is empty. In that case it also works out the result and
     * queues event 312, which the blink delay in handleInput fires.
     */
    private boolean checkAllEmpty() {
        for(int i = 0; i < slotCount; i++) {
            if(slotStacks[ i ].count > 0) {
                return false;
            }
        }
        computeResultRank();
        setPendingMenus(-1, -1);
        pendingEvent = 312;
        return true;
    }

    private static void computeResultRank() {
        int score = currentScore[0];
        // Score is banded in steps of 50. Example: 230 gives level 4 and finishOrder[0] = 1; 99
        // gives level 1 and finishOrder[0] = 3.
        int level = score / 50;
        if(level >= 6) {
            finishOrder[ 0 ] = 0;
        } else if(level >= 4) {
            finishOrder[ 0 ] = 1;
        } else if(level >= 2) {
            finishOrder[ 0 ] = 2;
        } else {
            finishOrder[ 0 ] = 3;
        }
        // Example: a best streak of 5 gives a bonus of 250.
        timeBonus = bestStreak*50;
    }

    private static void stopNameInput() {
        isNameInput = false;
    }

    /**
     * Starts multi-tap entry with a starting text and a limit on its length; no character is
     * pending at first.
     */
    private static void startNameInput(int maxLen, String _nameCardTwo) {
        isNameInput = true;
        nameBuffer = _nameCardTwo;
        nameMaxLength = maxLen;
        pendingChar = '\0';
    }

    private static String getNameText() {
        if(pendingChar == '\0') {
            return nameBuffer;
        } else {
            return (new StringBuffer()).append(nameBuffer).append(pendingChar).toString();
        }
    }

    /**
     * The underscore cursor is added only while the text is shorter than the limit.
     */
    private static String getNameWithCursor() {
        if(getNameText().length() < nameMaxLength) {
            return (new StringBuffer()).append(getNameText()).append("_").toString();
        } else {
            return getNameText();
        }
    }

    /**
     * A pending character is dropped first. Only when none is pending does the last committed
     * character go.
     */
    private static void deleteNameChar() {
        if(pendingChar != '\0') {
            pendingChar = '\0';
        } else {
            if(nameBuffer.length() > 0) {
                nameBuffer = nameBuffer.substring(0, nameBuffer.length() - 1);
            }
        }
    }

    /**
     * Clears the pending state even when nothing was pending, so the next press starts a new
     * character.
     */
    private static void commitNameChar() {
        if(pendingChar != '\0') {
            nameBuffer = (new StringBuffer()).append(nameBuffer).append(pendingChar).toString();
        }
        pendingChar = '\0';
        keyRepeatIdx = -1;
        keyPressTime = -1L;
    }

    private static void pollNameKeys() {
        // Commit on timeout
        if(keyPressTime != -1L
                && System.currentTimeMillis() - keyPressTime > keyTimeout) {
            commitNameChar();
        }

        // Map key codes to rows of the key map
        int keyCode = Display.pollKey();
        int keyIdx = -1;
        switch(keyCode) {
            case 6:  keyIdx = keyIdx11; break;
            case 7:  keyIdx = keyIdx1;  break;
            case 8:  keyIdx = keyIdx2;  break;
            case 9:  keyIdx = keyIdx3;  break;
            case 10: keyIdx = keyIdx4;  break;
            case 11: keyIdx = keyIdx5;  break;
            case 12: keyIdx = keyIdx6;  break;
            case 13: keyIdx = keyIdx7;  break;
            case 14: keyIdx = keyIdx8;  break;
            case 15: keyIdx = keyIdx9;  break;
            case 16: keyIdx = keyIdx10; break;
            case 17: keyIdx = keyIdx12; break;
            default: break;
        }

        if(keyIdx != -1) {
            // A different key commits the pending character of the previous key before it cycles
            // its own row.
            if(lastKeyIdx != keyIdx) {
                commitNameChar();
                lastKeyIdx = keyIdx;
            }

            keyRepeatIdx++;
            // Each press of the same key moves to the next character in its row, wrapping back to
            // the first.
            if(keyRepeatIdx >= keyMap[ keyIdx ].length) {
                keyRepeatIdx = 0;
            }
            pendingChar = keyMap[ keyIdx ][ keyRepeatIdx ];

            // Clamp to max length
            if(nameBuffer.length() >= nameMaxLength) {
                deleteNameChar();
            }

            keyPressTime = System.currentTimeMillis();

            setNeedsRedraw(true);
        }
    }

    /**
     * Name entry screen. Entry starts from defaultNames[0] with a limit of 6, and a name needs at
     * least 3 characters to be accepted.
     */
    private static void updateNameEntry(int phase) throws Exception {
        if(phase == 0) {
            setPendingMenus(-3, 13);
            getTransformedPoints(10, 19, ScreenLayout.halfWidth, ScreenLayout.halfHeight);
            startNameInput(6, defaultNames[0]);
        }
        if(phase == 1) {
            int i = Display.pollKey();
            if(i == 5 || i == 18) {
                if(getNameText().length() >= 3) {
                    stopNameInput();
                    storeName(0, getNameText());
                    // The next state depends on the save value and the mode: state 12 with
                    // loadPending set, or else state 39.
                    if(getSaveValue(saveSlot) == 1 && currentMode == 6) {
                        changeState(12);
                        loadPending = true;
                    } else {
                        changeState(39);
                    }
                }
            } else if(i == 19) {
                deleteNameChar();
            }
            // After any key the softkeys are set again: no labels for an empty name, only the left
            // label under 3 characters, and both labels from 3 characters on.
            if(i != 0) {
                if(getNameText().length() > 0) {
                    if(getNameText().length() < 3) {
                        setPendingMenus(-3, -1);
                    } else {
                        setPendingMenus(-3, 13);
                    }
                } else {
                    setPendingMenus(-1, -1);
                }
            }
        }
        if(phase == 2) {
            sprites[ 10 ].drawFrame(Display.screenGraphics, 19, ScreenLayout.halfWidth, ScreenLayout.halfHeight, 0);
            sprites[ 9 ].drawFrame(Display.screenGraphics, 0, layoutCoords[ 0 ], layoutCoords[ 1 ], 0);
            s_faceCardsOverlay = sprites[ 1 ].fitString(getString(306), ScreenLayout.screenWidth - 10);
            sprites[ 1 ].measure(s_faceCardsOverlay);
            sprites[ 1 ].drawString(Display.screenGraphics, s_faceCardsOverlay, layoutCoords[ 2 ], layoutCoords[ 3 ], 3);
            sprites[ 1 ].drawString(Display.screenGraphics, getNameWithCursor(), layoutCoords[ 4 ], layoutCoords[ 5 ], 3);
            if(getNameText().length() < 3) {
                // The hint for a short name goes through drawFittedSlot slot 1, so it scrolls when
                // wider than the screen.
                drawFittedSlot(1, getString(353), layoutCoords[ 6 ], layoutCoords[ 7 ], ScreenLayout.screenWidth, 10, 3, 1);
            }
        }
    }

    /**
     * Statistics screen with two buttons. The cursor is clamped to 0 or 1 and does not wrap;
     * confirming opens state 36 or 37, and key 19 goes back to state 11.
     */
    private static void updateOptions(int phase) throws Exception {
        if(phase == 0) {
            setPendingMenus(15, 13);
            getTransformedPoints(10, 22, ScreenLayout.halfWidth, ScreenLayout.halfHeight);
            optionIndex = 0;
        }
        if(phase == 1) {
            int i = Display.pollKey();
            if(i == 1 || i == 8) {
                optionIndex--;
                if(optionIndex < 0) {
                    optionIndex = 0;
                }
                setNeedsRedraw(true);
            } else if(i == 2 || i == 14) {
                optionIndex++;
                if(optionIndex > 1) {
                    optionIndex = 1;
                }
                setNeedsRedraw(true);
            } else if(i == 5 || i == 11 || i == 18) {
                playSound(0, 4, false);
                switch(optionIndex) {
                    case 0:
                        changeState(36);
                        break;

                    case 1:
                        changeState(37);
                        break;

                    default:
                        break;
                }
            } else if(i == 19) {
                changeState(11);
            }
        }
        if(phase == 2 && isRedrawPending()) {
            drawBackground(316);
            sprites[ 10 ].drawFrame(Display.screenGraphics, 22, ScreenLayout.halfWidth, ScreenLayout.halfHeight, 0);
            sprites[ 1 ].drawString(Display.screenGraphics, sprites[ 1 ].fitString(getString(319), CardLayout.labelWidth), layoutCoords[ 0 ], layoutCoords[ 1 ], 6);
            sprites[ 1 ].drawString(Display.screenGraphics, (new StringBuffer()).append("").append(computeAccuracyPercent()).append("%").toString(), layoutCoords[ 2 ], layoutCoords[ 3 ], 10);
            sprites[ 1 ].drawString(Display.screenGraphics, sprites[ 1 ].fitString(getString(413), CardLayout.labelWidth), layoutCoords[ 4 ], layoutCoords[ 5 ], 6);
            sprites[ 1 ].drawString(Display.screenGraphics, (new StringBuffer()).append("").append(recordBest).toString(), layoutCoords[ 6 ], layoutCoords[ 7 ], 10);
            sprites[ 1 ].drawString(Display.screenGraphics, sprites[ 1 ].fitString(getString(414), CardLayout.labelWidth), layoutCoords[ 8 ], layoutCoords[ 9 ], 6);
            sprites[ 1 ].drawString(Display.screenGraphics, (new StringBuffer()).append("").append(recordLatest).toString(), layoutCoords[ 10 ], layoutCoords[ 11 ], 10);
            sprites[ 1 ].drawString(Display.screenGraphics, sprites[ 1 ].fitString(getString(321), CardLayout.labelWidth), layoutCoords[ 12 ], layoutCoords[ 13 ], 6);
            sprites[ 1 ].drawString(Display.screenGraphics, (new StringBuffer()).append("").append(bonusTotal).toString(), layoutCoords[ 14 ], layoutCoords[ 15 ], 10);
            sprites[ 1 ].drawString(Display.screenGraphics, getString(320), layoutCoords[ 16 ], layoutCoords[ 17 ], 6);
            sprites[ 1 ].drawString(Display.screenGraphics, (new StringBuffer()).append("").append(countAchievements()).append("/").append(25).toString(), layoutCoords[ 18 ], layoutCoords[ 19 ], 10);
            // The selected button uses frame 11 and the other button frame 10.
            sprites[ 7 ].drawFrame(Display.screenGraphics, 10 + (optionIndex == 0 ? 1 : 0), layoutCoords[ 20 ], layoutCoords[ 21 ], 0);
            sprites[ 1 ].drawString(Display.screenGraphics, getString(322), layoutCoords[ 20 ], layoutCoords[ 21 ], 3);
            sprites[ 7 ].drawFrame(Display.screenGraphics, 10 + (optionIndex == 1 ? 1 : 0), layoutCoords[ 22 ], layoutCoords[ 23 ], 0);
            sprites[ 1 ].drawString(Display.screenGraphics, getString(439), layoutCoords[ 22 ], layoutCoords[ 23 ], 3);
        }
    }

    /**
     * Integer division rounds down. Example: 45 completed levels give 50, and 89 give 98.
     */
    private static int computeAccuracyPercent() {
        int completed = countCompletedLevels();
        return completed * 100 / 90;
    }

    private static void updateSummary(int phase) throws Exception {
        if(phase == 0) {
            setPendingMenus(-1, 13);
            // summaryRect is only valid from phase 0 until phase 3 clears it, and phase 2 reads
            // it.
            summaryRect = getTransformedPoints(10, 26, ScreenLayout.halfWidth, ScreenLayout.halfHeight);
        }
        if(phase == 3) {
            summaryRect = null;
        }
        if(phase == 1) {
            int i = Display.pollKey();
            if(i == 5 || i == 11 || i == 18) {
                showPopup(18, 2);
            }
        }
        if(phase == 2 && isRedrawPending()) {
            drawBackground(-1);
            sprites[ 10 ].drawFrame(Display.screenGraphics, 26, ScreenLayout.halfWidth, ScreenLayout.halfHeight, 0);
            sprites[ 44 ].drawFrame(Display.screenGraphics, 7, summaryRect[ 0 ], summaryRect[ 1 ], 0);
            sprites[ 1 ].drawString(Display.screenGraphics, getString(441), summaryRect[ 0 ], summaryRect[ 1 ], 3);
            sprites[ 44 ].drawFrame(Display.screenGraphics, 0, summaryRect[ 2 ], summaryRect[ 3 ], 0);
            drawIcon(Display.screenGraphics, 0, summaryRect[ 2 ], summaryRect[ 3 ]);
            drawTextItem(Display.screenGraphics, 1, getString(442), CardLayout.textRightX, summaryRect[ 4 ], summaryRect[ 5 ], 3);
        }
    }

    public static void setNeedsRedraw(boolean flag) {
        dirty = flag;
    }

    public static boolean isRedrawPending() {
        return dirty;
    }

    /** Requests a full redraw of the screen. */
    private static void setGameOverFlags() {
        fullRedraw = true;
        dirty = true;
    }

    private static boolean isFlagSet() {
        return Display.flagActive;
    }

    // Opens the pause screen when the game is interrupted in a state that can be paused.
    protected final void onInterrupt() {
        // State 15 can be interrupted unless playMode is 2, and state 34 only while no end event
        // is waiting. When interrupted, returnState keeps the current state so state 14 can go
        // back to it.
        if(!paused && (state == 15 && playMode != 2 || state == 16 || state == 17
                || state == 34 && pendingEvent == -1)) {
            returnState = state;
            flagTable[ 5 ] = 1;
            changeState(14);
        }
        if(paused) {
            updatePause();
        }
        super.onInterrupt();
    }

    protected final void onResume() {
        super.onResume();
    }

    /**
     * The key mappings send extra raw codes to game codes 8, 10, 12, 14 and 11, which the handlers
     * treat like their other up, left, right, down and action codes.
     */
    GameState(Object obj, Object obj1) {
        super(obj, obj1);
        Display.mapKey(false, 50, 8);
        Display.mapKey(false, 52, 10);
        Display.mapKey(false, 54, 12);
        Display.mapKey(false, 56, 14);
        Display.mapKey(false, 53, 11);
        initGame();
        state = 1;
    }

    /**
     * Runs the frame logic first, then the queued sound for that frame.
     */
    final void tick()
            throws Exception {
        processFrame();
        updateQueuedSound();
    }

    /**
     * Stores the current clip so a scrolling helper can narrow it and put it back afterwards.
     */
    private static void saveClip() {
        savedClipX = Display.screenGraphics.getClipX();
        savedClipY = Display.screenGraphics.getClipY();
        savedClipHeight = Display.screenGraphics.getClipHeight();
        savedClipWidth = Display.screenGraphics.getClipWidth();
    }

    private static void restoreClip() {
        Display.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    private static void drawScrollingLines(String text, int x, int y, int width, int height, int anchor) {
        drawScrollingLines(text, x, y, width, height, anchor, 0);
    }

    // Draws wrapped text; text taller than the box scrolls upwards.
    private static void drawScrollingLines(String text, int x, int y, int width, int height, int anchor, int speed) {
        // lineBreaks[0] holds the number of lines, which sets the text's height.
        lineBreaks = sprites[ 1 ].splitLines(text, width, 0);
        int textHeight = lineBreaks[ 0 ] * (sprites[ 1 ].fontHeight + sprites[ 1 ].lineGap);
        int minY = y - textHeight;
        int startY;
        // With anchor bit 2 set, the scroll starts from the box's middle instead of its bottom
        // edge.
        if((anchor & 2) != 0) {
            startY = y + (height >> 1);
        } else {
            startY = y + height;
        }
        if(scrollTexts[ 0 ].compareTo(text) != 0) {
            scrollY = startY;
            scrollTexts[ 0 ] = text;
        }
        // Text that fits is drawn in place. Only taller text is clipped and scrolled.
        if(textHeight <= height) {
            sprites[ 1 ].drawLines(Display.screenGraphics, text, lineBreaks, x, y, 0, 999, anchor);
            return;
        }
        saveClip();
        if(anchor == 3) {
            // The clip is 3 pixels wider than the box on each side and is placed to match the
            // anchor.
            Display.setClip(x - width / 2 - 3, y - height / 2, width + 6, height);
        } else if(anchor == 17) {
            Display.setClip(x - width / 2 - 3, y, width + 6, height);
        } else {
            Display.setClip(x - 3, y, width + 6, height);
        }
        sprites[ 1 ].drawLines(Display.screenGraphics, text, lineBreaks, x, scrollY, 0, 999, anchor);
        restoreClip();
        // Scrolls up 2 + speed pixels per call and starts again 10 pixels below the start once the
        // text is past minY. Example: y = 50, height 40 and anchor 3 give a start of 70; 60 pixels
        // of text give minY = -10, so it takes about 40 calls at speed 0 before the scroll
        // restarts.
        scrollY -= 2 + speed;
        if(scrollY < minY) {
            scrollY = startY + 10;
        }
    }

    private static void drawFittedSlot(int font, String text, int x, int y, int width, int height, int anchor) {
        drawFittedSlot(font, text, x, y, width, height, anchor, 0);
    }

    // Draws one line of text; text wider than the box scrolls to the left.
    private static void drawFittedSlot(int font, String text, int x, int y, int width, int height, int anchor, int slot) {
        sprites[ font ].measure(text);
        int textWidth = Sprite.getLastWidth();
        int minX = x - textWidth;
        int startX = x + width;
        // Each slot keeps its own scroll position, so two texts can scroll at once without
        // resetting each other.
        if(scrollTexts[ slot ].compareTo(text) != 0) {
            scrollX[ slot ] = startX;
            scrollTexts[ slot ] = text;
        }
        if(textWidth <= width) {
            sprites[ font ].drawString(Display.screenGraphics, text, x, y, anchor);
            return;
        }
        saveClip();
        if(anchor == 3) {
            // The clip adds 5 pixels above and below the box so the glyphs are not cut off.
            Display.setClip(x - width / 2, y - height / 2 - 5, width, height + 10);
        } else if(anchor == 17) {
            Display.setClip(x - width / 2, y - 5, width, height + 10);
        } else {
            Display.setClip(x, y - 5, width, height + 10);
        }
        sprites[ font ].drawString(Display.screenGraphics, text, scrollX[ slot ], y, anchor);
        restoreClip();
        // Moves left 5 pixels per call. Example: x = 10, width 100 and text 160 wide give a start
        // of 110 and a minX of -150, so the text restarts after 53 calls.
        scrollX[ slot ] -= 5;
        if(scrollX[ slot ] < minX) {
            scrollX[ slot ] = startX;
        }
    }
}
