/*
 * Runs one four-seat, turn-based card round. startRound clears the previous round, builds the four
 * seat objects (Spacing) linked to their CardList rows, assigns each seat a player type and
 * creates the shared Animator sprites. Each frame, runStateMachine first commits any state queued
 * by setNextState into buttonY, then calls that state's handler. Handlers queue the next state
 * instead of switching directly, so a change takes effect on the following frame. All of this
 * lives in static fields, so startRound must run before the state machine or renderFrame reads
 * buttons.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Only static members are shown; the class reads layout values such as cardSlotPositions,
 * halfWidth and menuBottomY from ScreenLayout and the inherited Display members.
 */
public final class GameState extends Display implements MenuLayout, ScreenLayout {
    public static int counter;
    public static int bonusPoints;
    public static boolean cpuTurn = false;
    public static int blinkTimer2;
    public static int cursorX;
    public static int scrollOffset;
    public static int frameIndex;
    public static int activeItem = -1;
    public static int selectedItem = -1;
    public static int cursorPos;
    public static int confirmCursor;
    public static boolean isPlaying = false;
    public static int[] gridCells;
    public static int[] settingsMenuCodes;
    public static int[] layoutCoords;
    public static int itemCursor;
    public static int phase2;
    public static int[] lastHitIndexes;
    public static int combo;
    public static int[] initialSides;
    public static boolean dialogOpen;
    public static short[] levelWidths;
    public static int bonusCount;
    public static boolean useAltTable;
    public static int[][] defaultTable;
    public static int[][] altTable;
    /**
     * Reseeded from the system clock by startTurnScript before each deal, so each deal is ordered
     * differently.
     */
    public static Random random;
    /**
     * One row per seat. resetRoundState nulls every entry, and spawnUnits reads cellRows[i] to
     * link it with its seat, so the rows must be rebuilt between those two calls.
     */
    public static CardList[] cellRows;
    /**
     * Deck that startTurnScript fills; it must be non-null when that method runs.
     */
    public static CardList activeCell;
    public static CardList cursor;
    public static Card activeAnimation;
    public static int buttonIndex;
    /**
     * The four seat objects, indexed by seat number 0 to 3. They are rebuilt by spawnUnits each
     * round and nulled by resetRoundState.
     */
    public static Spacing[] buttons;
    /**
     * Current state number that runStateMachine dispatches on; it changes only inside
     * applyNextState.
     */
    public static int buttonY;
    public static int pointX;
    public static int cursorY;
    /**
     * Index 0 to 3 into buttons of the seat whose turn it is. advanceTurn changes it; startRound
     * resets it to 0.
     */
    public static int activePlayer;
    public static boolean currentPhase;
    public static boolean gameOver2;
    /**
     * Frames the state machine waits before acting for the active seat. advanceTurn sets it to 10
     * or 30, and tickTurnTimer counts it down and may cut it to 1.
     */
    public static int coinCount;
    public static Animator bannerSprite;
    public static Animator confirmMenu;
    public static boolean paused2;
    public static boolean hintActive;
    public static int difficulty2;
    public static boolean reverseDirection;
    public static boolean fastMode;
    public static int focusUnit;
    public static int highScore;
    /**
     * Choice toggled by the direction keys in state 19. It is forced true when state 19 is entered
     * and stays true while hasPromo is set.
     */
    public static boolean getCurrentCol;
    public static boolean hasMoved;
    /**
     * Pending state queued by setNextState; -1 means nothing is queued. applyNextState copies it
     * into buttonY and then resets it to -1.
     */
    static int difficulty3;
    public static int animPhase;
    public static int animTick;
    /**
     * Sub-step (0, 1 or 2) of handleAimPhase; entering state 6 resets it to 0.
     */
    public static int deathPhase;
    public static boolean chooseReward;
    /**
     * State to resume after a turn handover. advanceTurn stores 6 or 1 here, and
     * checkPendingAction and the intro animation pass it to setNextState.
     */
    public static int comboCount;
    public static int dragIndex;
    public static int firstPlayer;
    /**
     * Per-seat value set in startRound: 0 for type-2 seats, otherwise 4, 5 or 7. isUnitReady
     * compares each seat's card count against it.
     */
    public static int[] actionCost;
    public static boolean isBusy;
    public static Animator menuSprite;
    /**
     * Frames left in wait state 5; set to 50 on entry and decremented by handleWaitPhase.
     */
    public static int countdown;
    public static int lastRoll;
    public static Animator arrowSprite;
    public static Animator iconSprite;
    public static int aiMode;
    public static int shakeTimer;
    public static Animator cursorSprite;
    public static int delayFrames;
    public static int confirmTicks;
    /**
     * Reset to 0 whenever headerText changes. handleAimPhase holds its text steps only while this
     * is between 1 and 2000.
     */
    static int textTimer;
    static int textLengthA;
    static int speedLevel;
    static int livesLeft;
    static String headerText;
    static String pendingLabel;
    static String footerText;
    static String activeMessage;
    static int blinkPhase;
    static int animSpeed;
    static int animFrame;
    static int holdTimer2;
    public static Animator display;
    public static Spacing focusNode;
    static int[] playerScores;
    /**
     * Per-seat rank read after computeRanks; the round-end branches look for the seat whose value
     * is 0, 2 or 3.
     */
    static int[] finishOrder;
    static int[] currentScore;
    static int[] playerTotals;
    static int timeBonus;
    public static boolean autoPlay;
    public static int holdTimer;
    static int initBoard;
    static int attempts;
    public static int cellIndex;
    static byte defaultTrans;
    static int currentLevel;
    public static boolean hasPromo;
    public static int difficulty4;
    public static int difficulty5;
    public static int cellType;
    /**
     * Indexed as [difficulty4][difficulty5][10] by startTurnScript to choose the deal layout.
     */
    static int[][][] bonusTable;
    public static String[] labelTexts;
    public static Sprite[] sprites;
    public static String currentText;
    /**
     * Set while the intro animation moves seats and cleared by renderFrame after it repaints.
     */
    public static boolean dirty;

    /**
     * Deals cards into activeCell using one of two fixed layouts; each card goes to a random
     * position, so the deck is shuffled but its contents are fixed. The layout is 0 unless the
     * mode is 1 and hasPromo is off, in which case bonusTable supplies it. Layout 0 gives each
     * side 1 to 4 one column-0 card and two each of columns 1 to 12 (25 per side, 100 in all),
     * plus four each of columns 13 and 14 on row 0, for 108 cards. Layout 1 gives 4 column-13
     * cards plus 17 per side, for 72. Any other value deals nothing.
     */
    private static void startTurnScript() {
        random.setSeed(System.currentTimeMillis());
        int script = 0;
        if (getMode() == 1 && !hasPromo) {
            script = bonusTable[difficulty4][difficulty5][10];
        }

        switch (script) {
            case 0:
                for (int side = 1; side < 5; ++side) {
                    placeRandomCell(activeCell, 0, side);

                    for (int col = 1; col <= 12; ++col) {
                        placeRandomCell(activeCell, col, side);
                        placeRandomCell(activeCell, col, side);
                    }
                }

                // The loop counter is not used inside; the loop just repeats four times, adding
                // four column-13 and four column-14 cards, all with row 0.
                for (int side = 0; side < 4; ++side) {
                    placeRandomCell(activeCell, 13, 0);
                    placeRandomCell(activeCell, 14, 0);
                }
                return;
            case 1:
                for (int side = 0; side < 4; ++side) {
                    placeRandomCell(activeCell, 13, 0);
                }

                for (int side = 1; side < 5; ++side) {
                    placeRandomCell(activeCell, 0, side);

                    for (int col = 1; col <= 5; ++col) {
                        placeRandomCell(activeCell, col, side);
                        placeRandomCell(activeCell, col, side);
                    }

                    // Columns 6 to 9 are skipped in this layout, so each side gets 1 + 10 + 6 = 17
                    // cards.
                    for (int col = 10; col <= 12; ++col) {
                        placeRandomCell(activeCell, col, side);
                        placeRandomCell(activeCell, col, side);
                    }
                }
                break;
            default:
                break;
        }

    }

    // Inserts a card at a random position of the list.
    private static void placeRandomCell(CardList list, int col, int row) {
        int limit;
        int index;
        // An empty list must take index 0, because count % 0 would throw ArithmeticException.
        if ((limit = list.count) == 0) {
            index = 0;
        } else {
            // nextInt can be negative and Java's remainder keeps the sign, so abs maps the result
            // into 0..count-1; for example -7 % 5 = -2 becomes 2. A non-empty list therefore never
            // gets a card appended at index count.
            index = Math.abs(random.nextInt() % list.count);
        }

        list.addCard(col, row, index);
    }

    /**
     * Creates the four seats and links each seat and its row both ways. Each seat starts at
     * slotIndex i, and that value is copied to its row's alignment. The player type is chosen by
     * priority. With autoPlay it comes from initialSides. With flag 64, seat 0 is type 0 and the
     * others are type 2 if their playerScores exceed initBoard, else type 1. With flag 8, seats 1
     * and 3 are type 2 and seat 2 is type 1. With flag 16, seat 1 is type 2 and seats 2 and 3 are
     * type 1. Otherwise seat 0 is type 0 and the rest are type 1.
     */
    private static void spawnUnits() {
        for (int i = 0; i < 4; ++i) {
            buttons[i] = new Spacing();
            buttons[i].cellRow = cellRows[i];
            cellRows[i].layout = buttons[i];
            buttons[i].slotIndex = 0 + i;
            buttons[i].cellRow.alignment = buttons[i].slotIndex;
            // Copies the value last stored by setStartSide, so that call must come before
            // startRound to take effect.
            buttons[i].difficultyLevel = difficulty2;
            buttons[i].targetCell = -1;
            buttons[i].moveTimer = 0;
            buttons[i].waitTimer = 0;
            resetUnit(i, true);
            if (autoPlay) {
                buttons[i].playerType = initialSides[i];
            } else if (hasFlag64()) {
                if (i == 0) {
                    buttons[i].playerType = 0;
                } else if (playerScores[i] > initBoard) {
                    buttons[i].playerType = 2;
                } else {
                    buttons[i].playerType = 1;
                }
            } else if (hasFlag8()) {
                if (i == 0) {
                    buttons[i].playerType = 0;
                } else if (i != 2) {
                    buttons[i].playerType = 2;
                } else {
                    buttons[i].playerType = 1;
                }
            } else if (hasFlag16()) {
                if (i == 0) {
                    buttons[i].playerType = 0;
                } else if (i == 1) {
                    buttons[i].playerType = 2;
                } else {
                    buttons[i].playerType = 1;
                }
            } else {
                if (i == 0) {
                    buttons[i].playerType = 0;
                } else {
                    buttons[i].playerType = 1;
                }
            }

            buttons[i].playerName = labelTexts[i];
            // Type-2 seats skip prepare; countEliminated counts these seats.
            if (buttons[i].playerType != 2) {
                buttons[i].prepare();
            }
        }

    }

    /**
     * Stores the level that spawnUnits later copies into each seat's difficultyLevel.
     */
    private static void setStartSide(int start) {
        difficulty2 = start;
    }

    /**
     * Starts a round in a fixed order: clear old objects, build the board and seats, reset turn
     * and penalty state, set costs, create sprites, then queue state 0. If seat 0 is type 2, the
     * turn passes on at once.
     */
    private static void startRound() {
        activePlayer = 0;
        dragIndex = -1;
        resetRoundState();
        // The intro screen appears only in mode 1, on a first try (holdTimer and attempts both 0),
        // and not on level 3.
        if (getMode() == 1 && holdTimer == 0 && attempts == 0 && currentLevel != 3) {
            showIntro(3);
            openScreen(0, defaultTrans, true);
        }

        currentPhase = true;
        resetBoard();
        spawnUnits();
        firstPlayer = 0;
        clearTurnState();
        resetPenalty();
        int activeCount = 0;

        // Type-2 seats cost 0. Other seats cost 7 when cpuTurn is set or the mode is 3, otherwise
        // 4 with hasPromo or 5 without. Only non-type-2 seats are counted in activeCount.
        for (int unit = 0; unit < 4; ++unit) {
            if (buttons[unit].playerType == 2) {
                actionCost[unit] = 0;
            } else {
                if (!cpuTurn && getMode() != 3) {
                    if (hasPromo) {
                        actionCost[unit] = 4;
                    } else {
                        actionCost[unit] = 5;
                    }
                } else {
                    actionCost[unit] = 7;
                }

                ++activeCount;
            }
        }

        // Exactly two seats that are not type 2 set flag 8.
        if (activeCount == 2) {
            addFlags(8, false);
        }

        pointX = 0;
        cursorY = 0;
        // resetRoundState has just nulled every sprite holder, so each of these checks creates a
        // new Animator this round.
        if (menuSprite == null) {
            menuSprite = new Animator();
        }

        menuSprite.setSprite(sprites[17]);
        if (cursorSprite == null) {
            cursorSprite = new Animator();
        }

        cursorSprite.setSprite(sprites[14]);
        cursorSprite.setPosition(halfWidth, halfHeight + 0);
        if (arrowSprite == null) {
            arrowSprite = new Animator();
            arrowSprite.setSprite(sprites[26]);
        }

        arrowSprite.setPosition(halfWidth, halfHeight + 0);
        if (iconSprite == null) {
            iconSprite = new Animator();
        }

        iconSprite.setSprite(sprites[27]);
        iconSprite.setPosition(halfWidth, halfHeight - 6);
        if (bannerSprite == null) {
            bannerSprite = new Animator();
        }

        bannerSprite.setSprite(sprites[31]);
        bannerSprite.setPosition(97, 96);
        if (confirmMenu == null) {
            confirmMenu = new Animator();
        }

        confirmMenu.setSprite(sprites[32]);
        confirmMenu.setPosition(halfWidth, halfHeight);
        getString(233);
        if (display == null) {
            display = new Animator();
        }

        display.setSprite(sprites[18]);
        display.setPosition(halfWidth, halfHeight + 0);
        display.setOffset(-1, -1);
        // Queued only; the state becomes 0 on the next runStateMachine call, which also sets
        // firstPlayer.
        setNextState(0);
        isBusy = true;
        if (buttons[0].playerType == 2) {
            advanceTurn();
        }

        paused2 = false;
        hintActive = false;
        hasMoved = false;
        buttonIndex = 0;
    }

    /**
     * Drops every reference held from the previous round, including the whole Card.cardPool. Text
     * fields are reset to empty strings rather than null, so the draw code can read them without a
     * null check.
     */
    private static void resetRoundState() {
        activeCell = null;
        cursor = null;

        for (int unit = 0; unit < 4; ++unit) {
            cellRows[unit] = null;
            buttons[unit] = null;
        }

        for (int unit = 0; unit < Card.cardPool.length; ++unit) {
            Card.cardPool[unit] = null;
        }

        activeAnimation = null;
        cursorSprite = null;
        menuSprite = null;
        display = null;
        arrowSprite = null;
        iconSprite = null;
        bannerSprite = null;
        confirmMenu = null;
        headerText = "";
        textTimer = 0;
        pendingLabel = "";
        textLengthA = 0;
        activeMessage = "";
        livesLeft = 0;
        footerText = "";
        speedLevel = 0;
        focusNode = null;
    }

    /**
     * Applies the queued state first, so a state queued last frame is live before dispatch. States
     * 3, 4, 15 and 18 do nothing here.
     */
    private static void runStateMachine() {
        applyNextState();
        switch (buttonY) {
            case 0:
                updateTurnPlayer();
                return;
            case 1:
                // In state 1 each check below can use up the whole frame, in this order: pending
                // action, idle check, turn timer. Only when all pass does the round-end or
                // active-player logic run.
                if (checkPendingAction()) {
                    return;
                }

                if (isIdle()) {
                    return;
                }

                if (tickTurnTimer()) {
                    return;
                }

                // A non-null focusNode leads into the round-end handling; while it is null, the
                // active player is updated instead.
                if (focusNode != null) {
                    if (hasPromo) {
                        enterScreen(6, 2);
                        hasPromo = false;
                        return;
                    }

                    if (autoPlay) {
                        resetCounters();

                        // In autoPlay, the first seat with rank 0 is named in message 418; if no
                        // seat has rank 0, nothing more happens this frame.
                        for (int unit = 0; unit < 4; ++unit) {
                            if (finishOrder[unit] == 0) {
                                String[] names = new String[]{labelTexts[unit]};
                                showMessage(-1, Display.formatText(getString(418), names), 1, 19);
                                return;
                            }
                        }
                    } else {
                        if (cpuTurn) {
                            showStatus(31);
                            return;
                        }

                        // Elimination series. result is the number of type-2 seats, and each
                        // branch checks whether seat 0 placed well enough to continue.
                        if (cellType == 3) {
                            int result;
                            if ((result = countEliminated()) == 0) {
                                computeRanks();
                                // With no seat eliminated and seat 0 ranked 2 or better, the seat
                                // ranked 3 is named and a new round starts. That seat is set to
                                // type 2 only after startRound, because spawnUnits would otherwise
                                // overwrite the type.
                                if (finishOrder[0] <= 2) {
                                    for (int unit = 0; unit < 4; ++unit) {
                                        if (finishOrder[unit] == 3) {
                                            focusUnit = unit;
                                            break;
                                        }
                                    }

                                    String[] names = new String[]{labelTexts[focusUnit]};
                                    showMessage(-1, Display.formatText(getString(315), names), 1, 20);
                                    prepareNextRound();
                                    startRound();
                                    buttons[focusUnit].playerType = 2;
                                    highScore = timeBonus;
                                    return;
                                }
                            } else if (result == 1) {
                                computeRanks();
                                // Both fields end up holding the larger value. For example,
                                // highScore 300 and timeBonus 450 become 450 and 450, while
                                // highScore 500 and timeBonus 450 become 500 and 500.
                                if (highScore < timeBonus) {
                                    highScore = timeBonus;
                                } else {
                                    timeBonus = highScore;
                                }

                                // With one seat already out and seat 0 ranked 1 or better, the
                                // seat ranked 2 is marked type 2 in the new round, and so is
                                // focusUnit from the earlier step.
                                if (finishOrder[0] <= 1) {
                                    int loser = 0;

                                    for (int unit = 0; unit < 4; ++unit) {
                                        if (finishOrder[unit] == 2) {
                                            loser = unit;
                                            break;
                                        }
                                    }

                                    String[] names = new String[]{labelTexts[loser]};
                                    showMessage(-1, Display.formatText(getString(315), names), 1, 20);
                                    prepareNextRound();
                                    startRound();
                                    buttons[focusUnit].playerType = 2;
                                    buttons[loser].playerType = 2;
                                    return;
                                }
                            } else {
                                // Three or more eliminated seats end the frame here without
                                // opening a panel.
                                if (result != 2) {
                                    return;
                                }

                                computeRanks();
                                if (highScore < timeBonus) {
                                    highScore = timeBonus;
                                } else {
                                    timeBonus = highScore;
                                }

                                if (finishOrder[0] == 0) {
                                    openPanel(-1, 348, 1, 19);
                                    return;
                                }
                            }

                            // Reached when seat 0 ranked too low for its branch: above 2 with none
                            // out, above 1 with one out, or not 0 with two out.
                            openPanel(-1, 437, 1, 19);
                            return;
                        }

                        // cellType 2 ends the round with panel 349 if seat 0 ranked 0, otherwise
                        // panel 350.
                        if (cellType == 2) {
                            computeRanks();
                            if (finishOrder[0] == 0) {
                                openPanel(-1, 349, 1, 19);
                                return;
                            }

                            openPanel(-1, 350, 1, 19);
                            return;
                        }

                        showStatus(30);
                    }
                } else if (focusNode == null) {
                    updateActivePlayer();
                    return;
                }
                break;
            case 2:
                updateConfirmState();
                return;
            case 3:
                return;
            case 4:
                return;
            case 5:
                handleWaitPhase();
                return;
            case 6:
                handleAimPhase();
                return;
            case 8:
                updateIntroAnim();
                return;
            case 15:
                return;
            case 18:
                return;
            case 19:
                handleMovePhase();
                break;
            default:
                break;
        }
    }

    /**
     * Returns 0 to 4, the number of seats whose playerType is 2.
     */
    private static int countEliminated() {
        int count = 0;

        for (int unit = 0; unit < 4; ++unit) {
            if (buttons[unit].playerType == 2) {
                ++count;
            }
        }

        return count;
    }

    /**
     * Handles state 19. Direction keys flip getCurrentCol, and a confirm key acts on the card at
     * the seat's targetCell. A face-down card blocks the action. If the card's value is not
     * positive, nothing happens and the state stays 19.
     */
    private static void handleMovePhase() {
        hasMoved = true;
        if (Display.isKeyPressed(1) || Display.isKeyPressed(2) || Display.isKeyPressed(8) || Display.isKeyPressed(14)) {
            getCurrentCol = hasPromo ? true : !getCurrentCol;
        }

        Spacing button = buttons[activePlayer];
        if (Display.isKeyPressed(11) || Display.isKeyPressed(5)) {
            Card top;
            // targetCell must be a valid index here; after a successful move it is set back to -1.
            if ((top = button.cellRow.getNode(button.targetCell)).faceDown) {
                return;
            }

            hasMoved = false;
            if (getCurrentCol) {
                if (top.value > 0) {
                    if (isTurnReady()) {
                        setCombo(0);
                    }

                    resetCar(button);
                    button.pending = false;
                    clearTurnState();
                    applyMoveResult(button, top);
                    button.targetCell = -1;
                    setNeedsRedraw(true);
                    button.turnDone = true;
                    button.resting = false;
                    // A seat left with one card that has not finished sets paused2, which sends
                    // the game to wait state 5 below.
                    if (button.cellRow.count == 1 && !button.finished) {
                        paused2 = true;
                    }

                    // Checks the pending state: when state 4 is already queued, neither branch
                    // overwrites it, and cooldown is not set to -1.
                    if (paused2 && difficulty3 != 4) {
                        button.cooldown = -1;
                        setNextState(5);
                        return;
                    }

                    if (button.cooldown > 0) {
                        --button.cooldown;
                    }

                    if (difficulty3 != 4) {
                        setNextState(1);
                        return;
                    }
                }
            } else {
                button.turnDone = true;
                button.resting = false;
                button.finishAction();
                setNextState(1);
            }
        }

    }

    /**
     * Queues a state; it takes effect when applyNextState runs on the next frame. A second call in
     * the same frame replaces the first.
     */
    private static void setNextState(int state) {
        difficulty3 = state;
    }

    /**
     * Commits a queued state and runs its entry steps: 0 records firstPlayer, 2 scores and opens a
     * screen, 4 picks aiMode 0 for a type-0 seat and 1 otherwise, 5 sets a 50-frame countdown, 6
     * and 8 reset their sub-steps, and 19 resets the choice. The entry steps run even when the
     * same state is queued again.
     */
    private static void applyNextState() {
        if (difficulty3 == -1) {
            return;
        }

        // Requests a redraw only when the state actually changes.
        if (buttonY != difficulty3) {
            setNeedsRedraw(true);
        }

        switch (difficulty3) {
            case 0:
                firstPlayer = activePlayer;
                break;
            case 2:
                updateScores();
                openScreen(0, defaultTrans, true);
                confirmTicks = 0;
                break;
            case 4:
                shakeTimer = 0;
                if (buttons[activePlayer].playerType == 0) {
                    aiMode = 0;
                } else {
                    aiMode = 1;
                }

                buttons[activePlayer].shotCount = 0;
                break;
            case 5:
                countdown = 50;
                break;
            case 6:
                deathPhase = 0;
                break;
            case 8:
                animPhase = 0;
                animTick = 0;
                break;
            case 19:
                getCurrentCol = true;
                break;
            default:
                break;
        }

        buttonY = difficulty3;
        difficulty3 = -1;
        blinkTimer2 = 0;
    }

    /**
     * Intro animation. Phase 0 slides each seat to its card slot over 20 ticks, phase 1 hands the
     * turn over and draws the scene, and phase 2 waits for a confirm key before queuing
     * comboCount.
     */
    private static void updateIntroAnim() {
        switch (animPhase) {
            case 0:
                if (animTick == 0) {
                    placeBoard(true, false);

                    for (int unit = 0; unit < 4; ++unit) {
                        // Seats are placed in turn order starting from nextPlayerIndex(), which is
                        // read again on every use, so its value is assumed constant during this
                        // loop.
                        buttons[(nextPlayerIndex() + unit) % 4].targetX = ScreenLayout.cardSlotPositions[0 + unit][0];
                        buttons[(nextPlayerIndex() + unit) % 4].targetY = ScreenLayout.cardSlotPositions[0 + unit][1];
                        // Integer division truncates the step. For a target of 100 and a start of
                        // 7, the step is 93 / 20 = 4, so after 19 steps the seat sits at 83 and
                        // tick 20 snaps it to 100.
                        buttons[(nextPlayerIndex() + unit) % 4].stepX = (buttons[(nextPlayerIndex() + unit) % 4].targetX - buttons[(nextPlayerIndex() + unit) % 4].posX) / 20;
                        buttons[(nextPlayerIndex() + unit) % 4].stepY = (buttons[(nextPlayerIndex() + unit) % 4].targetY - buttons[(nextPlayerIndex() + unit) % 4].posY) / 20;
                    }
                } else if (animTick < 20) {
                    for (int unit = 0; unit < 4; ++unit) {
                        buttons[unit].posX += buttons[unit].stepX;
                        buttons[unit].posY += buttons[unit].stepY;
                    }

                    dirty = true;
                } else if (animTick >= 20) {
                    // Snapping to the exact target absorbs the remainder that integer division
                    // dropped from the steps.
                    for (int unit = 0; unit < 4; ++unit) {
                        buttons[unit].posX = buttons[unit].targetX;
                        buttons[unit].posY = buttons[unit].targetY;
                    }

                    dirty = true;
                    ++animPhase;
                }
                break;
            case 1:
                advanceTurn();
                ++animPhase;
                drawScene(true, true, true);
                dirty = true;
                break;
            case 2:
                if (Display.isKeyPressed(11) || Display.isKeyPressed(5)) {
                    setNextState(comboCount);
                    animPhase = 0;
                    dirty = true;
                }
                break;
            default:
                break;
        }

        // Counts every call, so once the phase has advanced, the tick-0 and tick-20 branches do
        // not run again.
        ++animTick;
    }

    /**
     * Seats are drawn in index order, so a higher seat draws over a lower one where they overlap.
     */
    private static void paintUnits(Graphics graphics) {
        for (int unit = 0; unit < 4; ++unit) {
            buttons[unit].draw(graphics);
        }

    }

    /**
     * Repaints only when a redraw is pending. In intro phase 2 it also draws a 50-pixel band at
     * menuBottomY, a second fill one pixel inside it, the active seat's name inserted into string
     * 115, and string 117 below.
     */
    private static void renderFrame() {
        if (isRedrawPending()) {
            drawMapView();

            for (int unit = 0; unit < 4; ++unit) {
                buttons[unit].updateAnim();
            }

            if (animPhase == 2) {
                Display.screenGraphics.setColor(15387952);
                Display.screenGraphics.fillRect(0, ScreenLayout.menuBottomY, screenWidth, 50);
                Display.screenGraphics.setColor(1623526);
                Display.screenGraphics.fillRect(0, ScreenLayout.menuBottomY + 1, screenWidth, 48);
                String key;
                String text = Display.insertName(key = getString(115), buttons[activePlayer].playerName);
                drawTextItem(Display.screenGraphics, 1, text, screenWidth - 5, halfWidth, 16 + ScreenLayout.menuBottomY, 3);
                sprites[1].drawText(Display.screenGraphics, getString(117), halfWidth, 37 + ScreenLayout.menuBottomY, 3);
            }

            dirty = false;
        }

    }

    /**
     * Draws one table row. Column 1 is the sprite index (negative for none), column 2 the frame,
     * column 3 a caption id (-1 for none) and column 4 the body text id; useAltTable selects
     * altTable over defaultTable.
     */
    private static void drawUnitLabel(int entry, int height, int baseY, int width, int padding) {
        int lineH = 0;
        int[][] table;
        if (useAltTable) {
            table = altTable;
        } else {
            table = defaultTable;
        }

        int spriteIndex = table[entry][1];
        int frame = table[entry][2];
        int iconText = table[entry][3];
        int textId = table[entry][4];
        int lineY = baseY;
        if (spriteIndex >= 0) {
            lineH = sprites[1].lineHeight;
            int frameW = sprites[spriteIndex].frameWidth(frame);
            int frameH = sprites[spriteIndex].frameHeight(frame);
            int iconY;
            // With baseY 40 and a frame 30 high, iconY is 37, lineY is 64, the icon is drawn at y
            // 63 and the caption at y 49.
            lineY = (iconY = baseY - 3) + frameH - 3;
            sprites[spriteIndex].drawFrame(Display.screenGraphics, frame, halfWidth - (frameW >> 1), iconY + 26, 0);
            sprites[1].setFontStyle(4);
            if (iconText != -1) {
                drawFittedSlot(1, getString(iconText), halfWidth, lineY - 15, screenWidth - 16, 10, 3, 1);
            }
        } else if (iconText >= 0) {
            lineH = sprites[1].lineHeight;
            lineY = baseY - 3;
            sprites[1].setFontStyle(4);
            sprites[1].drawText(Display.screenGraphics, getString(iconText), halfWidth, lineY, 17);
        }

        // The additions bind tighter than the shift, so this halves the whole sum. For example,
        // (64 + 100 + 4 + 12) >> 1 = 90.
        int textCenterY = lineY + height + padding + lineH >> 1;
        sprites[1].setFontStyle(0);
        currentText = getString(textId);
        levelWidths = sprites[1].wrapText(currentText, width + 0, CardLayout.topBarY);
        sprites[1].layoutText(currentText);
        sprites[1].textAlign = 1;
        // A row with frame -1 wraps the body text around textCenterY in a 100-high box; any other
        // frame uses a fixed y of 96 and a 60-high box.
        if (frame == -1) {
            drawWrapped(currentText, halfWidth, textCenterY, screenWidth - 12, 100, 3);
            return;
        }

        drawWrapped(currentText, halfWidth, 96, screenWidth - 12, 60, 3);
    }

    /**
     * State 6, in three steps. Step 0 decides whether the chance succeeds, step 1 shows a second
     * header, and step 2 applies lastRoll and returns to state 1.
     */
    private static void handleAimPhase() {
        switch (deathPhase) {
            case 0:
                int hit;
                // Type-1 seats roll instead of reading keys. A roll below the seat's chance for
                // its difficultyLevel, taken from the hard or normal table, counts as a success;
                // for a chance of 30, that means a roll below 30.
                if (buttons[activePlayer].playerType == 1) {
                    if (Spacing.hardMode) {
                        hit = Display.randomInt(0, 100) < Spacing.hardChances[buttons[activePlayer].difficultyLevel] ? 1 : 0;
                    } else {
                        hit = Display.randomInt(0, 100) < Spacing.normalChances[buttons[activePlayer].difficultyLevel] ? 1 : 0;
                    }

                    if (hit != 0) {
                        headerText = getString(211);
                        textTimer = 0;
                        deathPhase = 1;
                        playSound(0, 6, false);
                    } else {
                        buttons[activePlayer].finishAction();
                        setNextState(1);
                    }
                    break;
                }

                // Other seats toggle chooseReward with direction keys, and a confirm key commits
                // the choice.
                hintActive = true;
                if (Display.isKeyPressed(1) || Display.isKeyPressed(2) || Display.isKeyPressed(8) || Display.isKeyPressed(14)) {
                    chooseReward = !chooseReward;
                }

                if (Display.isKeyPressed(5) || Display.isKeyPressed(11)) {
                    setGameOverFlags();
                    hintActive = false;
                    if (chooseReward) {
                        headerText = getString(211);
                        textTimer = 0;
                        deathPhase = 1;
                        playSound(0, 6, false);
                    } else {
                        setNextState(1);
                        buttons[activePlayer].finishAction();
                    }
                }
                break;
            case 1:
                // Holds while textTimer is between 1 and 2000; a value of 0 or above 2000 lets the
                // step advance.
                if (textTimer <= 2000 && textTimer != 0) {
                    break;
                }

                if (!Spacing.hardMode) {
                    headerText = getString(214);
                    textTimer = 0;
                    deathPhase = 2;
                    playSound(0, 7, false);
                    break;
                }

                headerText = getString(213);
                textTimer = 0;
                deathPhase = 2;
                playSound(0, 8, false);
                break;
            case 2:
                if (textTimer <= 2000 && textTimer != 0) {
                    break;
                }

                textTimer = 0;
                headerText = "";
                updatePenalty(cursor, !Spacing.hardMode);
                // A roll above 4 queues sound 12, a roll of 3 or 4 queues sound 13, and lower
                // rolls queue nothing.
                if (lastRoll > 4) {
                    queueSound(12, phase2);
                } else if (lastRoll > 2) {
                    queueSound(13, phase2);
                }

                // In hard mode the roll goes to the previous seat and the active seat moves to
                // pointX, cursorY; otherwise the active seat takes the roll and ends its turn.
                if (Spacing.hardMode) {
                    buttons[previousPlayerIndex()].applyRoll(lastRoll);
                    buttons[activePlayer].highlighted = true;
                    buttons[activePlayer].moveTo(pointX, cursorY);
                } else {
                    buttons[activePlayer].applyRoll(lastRoll);
                    buttons[activePlayer].turnDone = true;
                    buttons[activePlayer].finishAction();
                }

                setCarActive(buttons[activePlayer], false);
                buttons[activePlayer].pending = false;
                resetPenalty();
                setNextState(1);
                break;
            default:
                break;
        }

    }

    /**
     * Wait state 5. A type-0 seat can end it early with a confirm key; otherwise it ends when
     * countdown, set to 50 on entry, reaches 0. If both happen in the same frame, the later
     * setNextState wins.
     */
    private static void handleWaitPhase() {
        if (buttons[activePlayer].playerType == 0 && (Display.isKeyPressed(5) || Display.isKeyPressed(11))) {
            buttons[activePlayer].cooldown = 0;
            buttons[activePlayer].release();
            paused2 = false;
            setNextState(1);
        }

        // The short-circuit means countdown is not decremented while hasPromo is set, so the wait
        // cannot time out then.
        if (!hasPromo && --countdown == 0) {
            buttons[activePlayer].wantsTurn = true;
            paused2 = false;
            // A type-1 seat whose cursor tail has rank 13 or 14 goes to state 4 instead of 1.
            if (buttons[activePlayer].playerType == 1 && (cursor.tail.rank == 14 || cursor.tail.rank == 13)) {
                setNextState(4);
            } else {
                setNextState(1);
            }

            moveCursorToUnit();
        }

    }

    /**
     * Applies a roll of 2 to the active seat and places message 417 near that seat's screen slot:
     * slot 0 below the center, 1 to the left, 2 above, 3 to the right. For a screen 240 pixels
     * wide, slot 1's x is 240 / 4 + 27 = 87.
     */
    private static void moveCursorToUnit() {
        buttons[activePlayer].applyRoll(2);
        playSound(0, 7, false);
        activeMessage = getString(417);
        if (buttons[activePlayer].slotIndex == 0) {
            setMsgPos(halfWidth, ScreenLayout.screenHeight * 3 / 4 - 5);
        } else if (buttons[activePlayer].slotIndex == 1) {
            setMsgPos(ScreenLayout.screenWidth / 4 + 27, ScreenLayout.halfHeight);
        } else if (buttons[activePlayer].slotIndex == 2) {
            setMsgPos(halfWidth, ScreenLayout.screenHeight / 4 + 5);
        } else if (buttons[activePlayer].slotIndex == 3) {
            setMsgPos(ScreenLayout.screenWidth * 3 / 4 - 27, ScreenLayout.halfHeight);
        }

    }

    /**
     * Returns true to use up the frame while a face-down animation card exists or while
     * isGameOver() returns false. It also returns true after handing over a finished turn. It
     * returns false only when isGameOver() is true and the active seat has not finished its turn.
     */
    private static boolean checkPendingAction() {
        if (activeAnimation != null && activeAnimation.faceDown) {
            return true;
        } else if (!isGameOver()) {
            return true;
        } else {
            if (buttons[activePlayer].turnDone) {
                if (getMode() == 3) {
                    isBusy = true;
                }

                buttons[activePlayer].turnDone = false;
                // Goes through the intro animation (state 8) instead when autoPlay passes the turn
                // to a type-0 seat, as long as gameOver2 is off and focusNode is null.
                if (!gameOver2 && autoPlay && buttons[nextPlayerIndex()].playerType == 0 && focusNode == null) {
                    setNextState(8);
                } else {
                    advanceTurn();
                    setNextState(comboCount);
                }

                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Moves the turn to the next seat. It records the previous seat in dragIndex and sets the turn
     * delay and the state to resume in comboCount.
     */
    private static void advanceTurn() {
        dragIndex = activePlayer;
        // Only the gameOver2 path keeps this value; the other path overwrites comboCount below
        // with 6 or 1.
        comboCount = buttonY;
        coinCount = 10;
        // The delay is 10 frames, or 30 when fastMode is on and the outgoing seat wants the turn.
        if (fastMode && buttons[activePlayer].wantsTurn) {
            coinCount = 30;
        }

        // With gameOver2 the same seat restarts its turn, and the flag is cleared so this happens
        // once.
        if (gameOver2) {
            buttons[activePlayer].start();
            buttons[activePlayer].begin();
            gameOver2 = false;
            return;
        }

        buttons[activePlayer].start();
        // When isTurnReady is true, pickNextPlayer chooses the seat, and seat 0 also gets
        // setupCar(50); otherwise play moves to nextPlayerIndex().
        if (isTurnReady()) {
            activePlayer = pickNextPlayer();
            if (activePlayer == 0) {
                setupCar(50, buttons[0]);
            }
        } else {
            activePlayer = nextPlayerIndex();
        }

        buttons[activePlayer].begin();
        // State 6 follows when the seat is pending, unless it is seat 0 and checkPoint finds 14 in
        // its row; otherwise state 1 follows.
        if (buttons[activePlayer].pending && (activePlayer != 0 || !checkPoint(cellRows[activePlayer], 14))) {
            comboCount = 6;
        } else {
            comboCount = 1;
        }

        // Rotate the seats so the human player sits at the bottom.
        if (autoPlay && buttons[activePlayer].playerType == 0) {
            // With active seat 2, seats 2, 3, 0 and 1 get slots 0, 1, 2 and 3.
            for (int unit = 0; unit < 4; ++unit) {
                buttons[(activePlayer + unit) % 4].slotIndex = 0 + unit;
                buttons[(activePlayer + unit) % 4].cellRow.alignment = buttons[(activePlayer + unit) % 4].slotIndex;
                buttons[(activePlayer + unit) % 4].cellRow.refreshCards();
            }
        }

        // In autoPlay only type-1 seats trigger this redraw.
        if (!autoPlay || buttons[activePlayer].playerType == 1) {
            drawScene(false, false, true);
        }

    }

    /**
     * Always returns false, so this check never stops state 1.
     */
    private static boolean isIdle() {
        return false;
    }

    /**
     * Uses up one frame per tick while coinCount is positive. The delay is cut to one frame when
     * the previous seat did not want the turn and either the active seat is type 0 or it is
     * stalled or locked. For example, 10 becomes 1, so only one frame is consumed.
     */
    private static boolean tickTurnTimer() {
        if (coinCount > 0) {
            if (buttons[activePlayer].playerType == 0 && !buttons[previousPlayerIndex()].wantsTurn && coinCount > 1) {
                coinCount = 1;
            }

            if ((buttons[activePlayer].stalled || buttons[activePlayer].locked) && !buttons[previousPlayerIndex()].wantsTurn && coinCount > 1) {
                coinCount = 1;
            }

            --coinCount;
            return true;
        } else {
            return false;
        }
    }

    /**
     * A type-2 seat is always ready; any other seat is ready only when its row holds exactly
     * actionCost cards. For example, with a cost of 5, a row of 5 is ready and a row of 6 is not.
     */
    private static boolean isUnitReady(int unit) {
        return buttons[unit].cellRow.count == actionCost[unit] && buttons[unit].playerType != 2 || buttons[unit].playerType == 2;
    }
}
