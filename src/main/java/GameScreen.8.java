/*
 * Runs the round logic and painting of a four-seat card game in one static class: it scores
 * finished rounds, ranks the seats, decides whether to start another game or end, resolves the top
 * card's effect when a turn countdown runs out, and builds and draws a small pair-matching board.
 * All state lives in shared static fields, so the order of calls matters: startTurn sets the
 * countdown that advanceTurn consumes, rankPlayers fills selectarr before scoreRound reads it, and
 * initBoard must run before drawBoard, isSelectedTile or isBoardSolved touch cells and grid. Bits
 * in stateFlags pick rule variants, and behindNoAction picks the overall flow.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends BaseCanvas implements GameElements, GameLayout {
    public static int gameVariant;
    public static boolean halted;
    public static boolean paused = false;
    public static String debugText = "";
    /**
     * Public table that no method below reads; its entries are used as they stand.
     */
    public static int[] dealStepTable = {0, 2, 4, 5, 6, 13};
    static Button backMenu;
    public static Graphics graphics;
    public static boolean needRepaint;
    public static int transToDeal;
    static int stopDeal;
    public static int delaySlots;
    public static int currentSlot;
    public static int seatTurnDirection;
    public static int dealerSeat;
    public static int turnMsecLeft;
    /**
     * One card pile per seat, indexed 0-3; the scoring methods walk each pile's linked cards from
     * first through next.
     */
    public static ItemList[] seatPiles;
    public static ItemList activeSlot;
    /**
     * Despite its name this is a pile, and its top card drives matching in startTurn and the
     * effect chosen in advanceTurn.
     */
    public static ItemList maxRounds;
    public static int frameCount;
    public static Item[] players;
    public static int isAwake;
    public static int totalTime;
    /**
     * Seat index (0-3) whose turn it is; the scoring methods treat it as the seat that ended the
     * round.
     */
    public static int forcedMoveTile;
    public static boolean directionReversed;
    public static boolean extraTurn;
    public static int turnDelay;
    public static Button actionMenu;
    public static boolean hideTabs;
    public static boolean flag;
    public static int waitTicks;
    public static boolean uiLocked;
    public static boolean inputBlocked;
    public static boolean hintsShown;
    public static int[] swapSlots;
    public static boolean updateInit;
    public static int roundView;
    public static boolean playerWon;
    static int pass;
    static String hintText;
    static int hintX;
    static int hintY;
    static int cursorX2;
    static int cursorY3;
    public static Button activeMenu;
    static int seat;
    public static Item op1;
    /**
     * Cumulative score per seat, indexed 0-3; reachedTarget compares it with averageScore and
     * isLeading compares seat 0 with the rest.
     */
    static int[] isMainMenu;
    static int[] prevScores;
    /**
     * Serves two roles: paintRound uses it as a list of seat indices in display order, while
     * rankByScore and scoreRound use it as the rank of each seat.
     */
    static int[] selectarr;
    static int[] roundCounts;
    static int[] roundTotals;
    /**
     * Three rows (one per roundIndex) by four seats of per-round totals, as resetCounters shows.
     */
    static int[][] screenHit;
    static int[] bannerColor;
    static int roundBase;
    static int rbergUp;
    static int totalRounds;
    public static boolean mode;
    public static int behindNoAction;
    /**
     * Position in stageList during the staged flow (state 1); it is reset to 0 whenever setState
     * leaves state 1.
     */
    public static int stageIndex;
    static int averageScore;
    /**
     * Bit set of rule variants: 1, 4, 8, 16 and 64 are tested by the hasFlag methods.
     */
    static int stateFlags;
    static int time;
    public static boolean animating;
    public static int hoverIndex;
    public static int focusIndex;
    static int tDeal;
    static int maxRetries;
    static int retryCount;
    public static int[] stageList;
    static int rowCount;
    static int columnCount;
    public static Card[][] cells;
    public static int[][] grid;
    public static int bonusBase;
    public static int gridY;
    public static int cellW;
    public static int cellH;
    public static int cellStepX;
    public static int cellStepY;
    public static int baseSpeed;
    public static int audioReady;
    public static int[] colorSequence;
    public static int[] cursorCell;
    static boolean finishDelay;
    static boolean isInitialized;
    /**
     * Row and column of the first board cell picked, or -1 in both slots when none is held.
     */
    static int[] dirtyRects;
    static boolean finishing;
    static boolean isDragging;
    static byte transitionType;
    static boolean cardsRevealed;
    public static int currentWorld;
    public static int teamMode;
    public static int roundIndex;
    public static Sprite[] sprites;
    public static int dropIndex;
    public static boolean needsRedraw;

    /**
     * Paints the result view when roundView is 1; otherwise it plays actionMenu's animation and
     * adds a caption once the animation finishes.
     */
    private static void paintRound() {
        if (roundView == 1) {
            // Until the result is ready, only a strip above bottomY with blinking text is painted,
            // and the table is skipped.
            if (!isResultReady()) {
                BaseCanvas.setColor(941240);
                BaseCanvas.screenGraphics.fillRect(0, GameLayout.bottomY - 10, GameLayout.screenWidth, 15);
                drawBlinkingText(0, GameLayout.bottomY, 3);
                return;
            }
            setRepaintNeeded(false);
            drawWithOverlay(56, 1);
            sprites[1].drawString(BaseCanvas.screenGraphics, getText(57), 80, 40, 3);
            sprites[1].drawString(BaseCanvas.screenGraphics, getText(58), 140, 40, 3);

            int baseY = GameLayout.titleY;

            // One bubble pass per call moves the highest-scoring seat toward index 0. Because
            // selectarr keeps its order between frames, repeated paints settle into descending
            // score order.
            if (!hasFlag64() && op1 != null) {
                for (int i2 = 3; i2 > 0; i2--) {
                    if (isMainMenu[selectarr[i2]] > isMainMenu[selectarr[i2 - 1]]) {
                        int temp = selectarr[i2];

                        selectarr[i2] = selectarr[i2 - 1];
                        selectarr[i2 - 1] = temp;
                    }
                }
            }

            for (int i = 0; i < 4; i++) {
                Item player;
                // Seats with status 2 are left out, and the next row moves up, so rows stay 29
                // pixels apart with no gaps.
                if ((player = players[selectarr[i]]).status != 2) {
                    sprites[2].setPalette(5);
                    sprites[2].drawString(BaseCanvas.screenGraphics, player.name, 80, baseY, 3);
                    sprites[2].setPalette(0);
                    sprites[2].drawString(BaseCanvas.screenGraphics, formatScore(isMainMenu[selectarr[i]]), 140, baseY, 3);
                    baseY += 29;
                }
            }

            if (op1 == null) {
                return;
            }

            sprites[1].setPalette(0);

            // The footer text depends on mode first, then on whether op1 has status 0. These are
            // the same two text ids that the actionMenu branch uses for animations 2 and 1.
            if (mode) {
                sprites[1].drawString(BaseCanvas.screenGraphics, new StringBuffer().append(op1.name).append(" ").append(getText(232)).toString(), GameLayout.halfWidth,
                        GameLayout.screenHeight, 33);
            } else if (op1.status == 0) {
                sprites[1].drawString(BaseCanvas.screenGraphics, getText(226), GameLayout.halfWidth, GameLayout.screenHeight, 33);
            } else {
                sprites[1].drawString(BaseCanvas.screenGraphics, getText(225), GameLayout.halfWidth, GameLayout.screenHeight, 33);
            }

            drawBlinkingText(0, GameLayout.bottomY, 3);
            return;
        }

        if (actionMenu.animation >= 0) {
            drawWithOverlay(-1, -1);
            actionMenu.update();
            actionMenu.paint(80);

            if (actionMenu.isFinished()) {
                // The current frame's bounds go into rect; the caption is centred 15 pixels below
                // the vertical middle of that frame, measured from halfHeight.
                int[] rect = new int[4];

                sprites[4].setPalette(1);
                actionMenu.sprite.getFrameBounds(rect, actionMenu.sprite.getFrameIndex(actionMenu.animation, actionMenu.frame), 0, 0, 0);

                if (actionMenu.animation == 2) {
                    sprites[4].drawString(BaseCanvas.screenGraphics, getText(226), GameLayout.halfWidth, GameLayout.halfHeight + (rect[1] + rect[3] >> 1) + 15, 3);
                } else if (actionMenu.animation == 1) {
                    sprites[4].drawString(BaseCanvas.screenGraphics, getText(225), GameLayout.halfWidth, GameLayout.halfHeight + (rect[1] + rect[3] >> 1) + 15, 3);
                }

                drawBlinkingText(0, GameLayout.bottomY, 3);
            }
        }
    }

    /**
     * Adds the card points left in the other seats' piles. With flag 64 each seat is charged its
     * own hand; otherwise the whole sum goes to forcedMoveTile. For example, leftovers of 7, 11
     * and 13 give 7+20+50 = 77.
     */
    private static void accumulateScores() {
        // This snapshot is taken before any points are added, so prevScores for the ending seat
        // holds its score from before this round.
        prevScores[forcedMoveTile] = isMainMenu[forcedMoveTile];

        for (int i = 0; i < 4; i++) {
            if (i != forcedMoveTile) {
                for (Card cur = seatPiles[i].first; cur != null; cur = cur.next) {
                    if (hasFlag64()) {
                        isMainMenu[i] += hijack(cur.value);
                    } else {
                        isMainMenu[forcedMoveTile] += hijack(cur.value);
                    }
                }

                prevScores[i] = isMainMenu[i];
            }
        }
    }

    /**
     * Clears the per-round totals and the three-round history (screenHit and bannerColor) before a
     * fresh series of rounds.
     */
    private static void resetCounters() {
        for (int i = 0; i < 4; i++) {
            roundCounts[i] = 0;
            roundTotals[i] = 0;
        }

        for (int i = 0; i < 3; i++) {
            bannerColor[i] = 0;

            for (int i2 = 0; i2 < 4; i2++) {
                screenHit[i][i2] = 0;
            }
        }
    }

    /**
     * Ranks seats by the points left in their hands. forcedMoveTile keeps 0 points, so among
     * active seats it ranks best unless it ties with a lower-indexed seat.
     */
    private static void rankPlayers() {
        int[] iArr = {0, 0, 0, 0};

        for (int i = 0; i < 4; i++) {
            if (i != forcedMoveTile) {
                for (Card cur = seatPiles[i].first; cur != null; cur = cur.next) {
                    iArr[i] += hijack(cur.value);
                }
            }
        }

        resetRanks();
        rankByScore(iArr);
    }

    /**
     * Gives each seat a round total: a bonus of 100 per bonusCount, plus a placement award looked
     * up from its rank, plus i. It then records the totals for roundIndex. Example outside team
     * mode: bonusCount 2 at rank 1 gives 200 + 900 = 1100.
     */
    private static void scoreRound() {
        rankPlayers();

        int i;

        // The frameCount term is multiplied by zero, so i always ends up 0 here; it is still
        // stored in bannerColor for this round.
        if ((i = 0 - frameCount * 0) < 0) {
            i = 0;
        }

        for (int i2 = 0; i2 < 4; i2++) {
            players[i2].tally();
            int i3 = players[i2].bonusCount * 100;
            int i4 = 0;

            if (teamMode != 2) {
                // Rank 0 (fewest leftover points) earns 1400, rank 1 earns 900 (or 400 when
                // teamMode is 1), rank 2 earns 400 and rank 3 earns nothing.
                switch (selectarr[i2]) {
                    case 0:
                        i4 = 1400;
                        if (teamMode == 1) {
                            i4 = 1400;
                        }
                        break;
                    case 1:
                        i4 = 900;
                        if (teamMode == 1) {
                            i4 = 400;
                        }
                        break;
                    case 2:
                        i4 = 400;
                        break;
                    case 3:
                        i4 = 0;
                        break;
                    default:
                        break;
                }
            } else if (forcedMoveTile != 0 && forcedMoveTile != 2) {
                if (i2 != 0 && i2 != 2) {
                    i4 = 1400;
                } else {
                    i4 = 400;
                }
                selectarr[0] = 2;
            } else {
                if (i2 != 0 && i2 != 2) {
                    i4 = 400;
                } else {
                    i4 = 1400;
                }
                selectarr[0] = 0;
            }

            // Seat 0's bonus and placement award are kept separately, apart from its total.
            if (i2 == 0) {
                rbergUp = i3;
                totalRounds = i4;
            }

            roundTotals[i2] = i3 + i + i4;
            screenHit[roundIndex][i2] = roundTotals[i2];
        }

        bannerColor[roundIndex] = i;
    }

    /**
     * Sets each seat's rank to the number of active seats it beats on points, where a tie counts
     * as a win only against a lower index. So a higher rank means more points. Example: points
     * {10,30,30,0} with all seats active give ranks {1,2,3,0}. A seat with status 2 gets rank 3
     * and is never counted against others.
     */
    private static void rankByScore(int[] iArr) {
        for (int idx = 0; idx < 4; idx++) {
            selectarr[idx] = 0;

            if (players[idx].status == 2) {
                selectarr[idx] = 3;
            } else {
                for (int idx2 = 0; idx2 < 4; idx2++) {
                    if (iArr[idx] > iArr[idx2] && players[idx2].status != 2
                            || iArr[idx] == iArr[idx2] && players[idx2].status != 2 && idx2 < idx) {
                        selectarr[idx]++;
                    }
                }
            }
        }
    }

    /**
     * Returns the highest total seat 0 reached over the three rows of screenHit.
     */
    private static int maxRoundScore() {
        int index = 0;
        int iVal1;

        if ((iVal1 = screenHit[0][0]) < screenHit[1][0]) {
            iVal1 = screenHit[1][0];
        }

        if (iVal1 < screenHit[2][0]) {
            iVal1 = screenHit[2][0];
        }

        return iVal1;
    }

    private static void resetRanks() {
        for (int i = 0; i < 4; i++) {
            selectarr[i] = i;
        }
    }

    private static void clearRoundScores() {
        for (int i = 0; i < 4; i++) {
            roundTotals[i] = 0;
        }
    }

    /**
     * Gives every seat seat 0's score, so the next stage starts level; isLeading then needs seat 0
     * to pull strictly ahead again.
     */
    private static void copyScoreToAll() {
        for (int i = 1; i < 4; i++) {
            isMainMenu[i] = isMainMenu[0];
        }
    }

    private static void resetScores() {
        for (int cX = 0; cX < 4; cX++) {
            isMainMenu[cX] = 0;
            selectarr[cX] = cX;
        }
    }

    /**
     * After a round ends, decides per flow state whether to end the game through setCursor(6, 2)
     * or to start another game, and then always starts a transition. Nothing happens while halted.
     */
    private static void runState() {
        if (halted) {
            return;
        }

        switch (behindNoAction) {
            case 0:
                // Free play ends as soon as any seat reaches the target score.
                if (reachedTarget()) {
                    setCursor(6, 2);
                    break;
                }

                startGame();
                setSelection(-1, -2);
                break;
            case 1:
                // The staged flow advances only when seat 0 strictly leads. If stageIndex runs
                // past tDeal, it is stepped back so it stays a valid index into stageList.
                if (isLeading()) {
                    stageIndex++;
                    retryCount = 0;

                    if (stageIndex >= tDeal) {
                        setCursor(6, 2);
                        stageIndex--;
                        retryCount = 0;
                        copyScoreToAll();
                        break;
                    }

                    copyScoreToAll();
                    initScreen(15, 7, 1, stageList[stageIndex], false);
                    dropIndex = -1;
                    updateFade(true);
                    break;
                }

                // A failed stage is retried with that stage's flags; these replace stateFlags
                // rather than adding to them. After maxRetries failures the game ends.
                retryCount++;

                if (retryCount >= maxRetries) {
                    setCursor(6, 2);
                    retryCount = 0;
                    copyScoreToAll();
                    break;
                }

                setFlags(stageList[stageIndex], true);
                startGame();
                setSelection(-1, -2);
                break;
            case 2:
                // Under flag 64 the game ends when seat 0 has status 2 or when all three other
                // seats do; without the flag the target score decides.
                if (hasFlag64()) {
                    if (players[0].status == 2) {
                        setCursor(6, 2);
                        break;
                    }

                    if (players[1].status == 2 && players[2].status == 2 && players[3].status == 2) {
                        setCursor(6, 2);
                        break;
                    }

                    startGame();
                    setSelection(-1, -2);
                    break;
                }

                if (reachedTarget()) {
                    setCursor(6, 2);
                    break;
                }

                startGame();
                setSelection(-1, -2);
                break;
            case 3:
                setCursor(6, 2);
                break;
            default:
                break;
        }

        startTransition(0, transitionType, true);
    }

    /**
     * Reports whether any seat's score is at least averageScore, checking seats in index order.
     * playerWon is set from the first such seat, true only when its status is 0.
     */
    private static boolean reachedTarget() {
        boolean z = false;

        for (int i = 0; i < 4; i++) {
            if (isMainMenu[i] >= averageScore) {
                playerWon = players[i].status == 0;
                z = true;
                break;
            }
        }

        return z;
    }

    private static void setTarget(int target) {
        averageScore = target;
    }

    /**
     * True only in state 1 and only when seat 0's score is strictly above all three others; a tie
     * counts as not leading.
     */
    private static boolean isLeading() {
        if (getState() != 1) {
            return false;
        }

        boolean z2 = true;

        for (int i = 1; i < 4; i++) {
            if (isMainMenu[i] >= isMainMenu[0]) {
                z2 = false;
                break;
            }
        }

        return z2;
    }

    /**
     * Leaving state 1 resets stage progress, and any state other than 2 clears hideTabs and flag.
     */
    private static void setState(int s) {
        behindNoAction = s;

        if (behindNoAction != 1) {
            stageIndex = 0;
        }

        if (behindNoAction != 2) {
            hideTabs = false;
            flag = false;
        }
    }

    private static int getState() {
        return behindNoAction;
    }

    /**
     * With clearCurrent the new bits replace stateFlags; without it they are added to the bits
     * already set.
     */
    private static void setFlags(int flags, boolean clearCurrent) {
        if (clearCurrent) {
            clearFlags();
        }

        stateFlags |= flags;
    }

    private static void clearFlags() {
        stateFlags = 0;
    }

    public static boolean hasFlagOne() {
        return (stateFlags & 1) != 0;
    }

    /**
     * True only when flag 1 is set and move.hasValueAt(idx, 0, true) succeeds.
     */
    private static boolean tryMove(ItemList move, int idx) {
        if ((!hasFlagOne()) || (!move.hasValueAt(idx, 0, true))) return false;
        return true;
    }

    private static boolean hasFlagFour() {
        return (stateFlags & 4) != 0;
    }

    private static boolean hasFlagEight() {
        return (stateFlags & 8) != 0;
    }

    private static boolean hasFlagSixteen() {
        return (stateFlags & 0x10) != 0;
    }

    private static boolean hasFlag64() {
        return (stateFlags & 0x40) != 0;
    }

    /**
     * Starts a turn countdown of i ticks for source, applies the current card values to it, and
     * marks the cards in its hand that match the top of maxRounds. Each marker Button is created
     * once per card and then reused. selectedIndex ends on the last match, or 0 when nothing
     * matches.
     */
    private static void startTurn(int i, Item source) {
        time = i;

        source.choosing = true;
        source.selectedIndex = 0;

        ItemList itemlist = source.hand;

        source.applyCard(isAwake, totalTime);

        for (int i2 = 0; i2 < itemlist.size; i2++) {
            Card itemfile = itemlist.get(i2);
            // While a pair animation is running, a card must match both value and suit; otherwise
            // value alone is enough.
            if (isBusy()) {
                if ((itemfile.value == maxRounds.top.value) && (itemfile.suit == maxRounds.top.suit)) {
                    if (itemfile.marker == null) {
                        itemfile.marker = new Button();
                        itemfile.marker.setSprite(sprites[35]);
                        itemfile.marker.setAnimation(0, -1);
                    }

                    source.selectedIndex = itemfile.index;
                }
            } else if (itemfile.value == maxRounds.top.value) {
                if (itemfile.marker == null) {
                    itemfile.marker = new Button();
                    itemfile.marker.setSprite(sprites[35]);
                    itemfile.marker.setAnimation(0, -1);
                }

                source.selectedIndex = itemfile.index;
            }
        }
    }

    /**
     * Stops the countdown and drops every hand marker that startTurn may have created.
     */
    private static void endTurn(Item source) {
        time = 0;
        source.choosing = false;

        ItemList itemlist = source.hand;

        for (int i = 0; i < itemlist.size; i++) {
            Card itemfile;

            if ((itemfile = itemlist.get(i)).marker != null) {
                itemfile.marker = null;
            }
        }
    }

    private static void setActive(Item source, boolean flag) {
        source.finished = flag;
    }

    /**
     * Counts down one tick. At zero, if an animation is running, it applies the top card's effect
     * and passes the turn; otherwise it finishes source's turn.
     */
    private static void advanceTurn(Item source) {
        time--;

        if (time <= 0) {
            if (isBusy()) {
                if (maxRounds.top.value <= 9) {
                    turnDelay = 10;
                    players[forcedMoveTile].endTurn();
                    // The turn passes to the seat after the selected one, which is not necessarily
                    // the seat after forcedMoveTile.
                    forcedMoveTile = findNextSeat(getSelected());
                    players[forcedMoveTile].beginTurn();
                } else if (maxRounds.top.value == 11) {
                    turnDelay = 10;
                    players[forcedMoveTile].endTurn();
                    forcedMoveTile = findNextSeat(getSelected());
                    players[forcedMoveTile].beginTurn();
                    players[forcedMoveTile].skipNext = true;
                } else if (maxRounds.top.value == 10) {
                    // Value 10 flips the play direction. Under flag 8 the same seat gets an extra
                    // turn instead of passing play on.
                    directionReversed = !directionReversed;
                    turnDelay = 10;

                    if (hasFlagEight()) {
                        extraTurn = true;
                    } else {
                        players[forcedMoveTile].endTurn();
                        forcedMoveTile = findNextSeat(getSelected());
                        players[forcedMoveTile].beginTurn();
                    }

                    activeMenu.setAnimation(8, 1);
                } else if (maxRounds.top.value == 12) {
                    turnDelay = 10;
                    players[forcedMoveTile].endTurn();
                    forcedMoveTile = findNextSeat(getSelected());
                    players[forcedMoveTile].beginTurn();
                    players[forcedMoveTile].mustDraw = true;

                    if (!hasFlagOne()) {
                        // Without flag 1 the move on maxRounds is queued after a delay.
                        queueMoveDelay(maxRounds, false);
                    }
                } else if (maxRounds.top.value == 13) {
                    players[forcedMoveTile].endTurn();
                    // Values 13 and 14 give the turn to the selected seat itself rather than the
                    // next one, and that seat must draw and cannot pass.
                    forcedMoveTile = getSelected();
                    players[forcedMoveTile].beginTurn();
                    setPhase(4);
                    players[forcedMoveTile].forcedDraw = true;
                    players[forcedMoveTile].canPass = false;
                } else if (maxRounds.top.value == 14) {
                    players[forcedMoveTile].endTurn();
                    forcedMoveTile = getSelected();
                    players[forcedMoveTile].beginTurn();
                    setPhase(4);
                    // Value 14 also penalizes the seat after the new current seat and applies a 14
                    // card to it.
                    players[findNextSeat(forcedMoveTile)].penalized = true;
                    players[findNextSeat(forcedMoveTile)].applyCard(14, -1);
                    players[forcedMoveTile].forcedDraw = true;
                    players[forcedMoveTile].canPass = false;

                    if (hasFlagOne()) {
                        reduceDelay(4);
                        setActive(source, true);
                    }
                }

                endTurn(source);
                clearSelection();
                return;
            }

            // When no animation is running, a 14 on top still moves to phase 6 and shortens the
            // delay before the turn is finished.
            if (maxRounds.top.value == 14) {
                turnDelay = 10;
                setPhase(6);
                reduceDelay(4);
            }

            endTurn(source);
            setActive(source, true);
        }
    }

    /**
     * Needs flag 4. It remembers selectedSeat, then walks the other seats with findNextSeat until
     * it comes back. The first seat whose pile holds a pair for isAwake and totalTime gets the
     * focus and starts the animation. If none does, the selected seat's own pile is checked last.
     */
    private static boolean tryMoveTowards(int selectedSeat) {
        if (!hasFlagFour()) {
            return false;
        }

        setSelected(selectedSeat);

        int i2;

        for (i2 = findNextSeat(selectedSeat); i2 != selectedSeat; i2 = findNextSeat(i2)) {
            if (seatPiles[i2].containsPair(isAwake, totalTime)) {
                setHovered(i2);
                animating = true;

                // No hint is placed for seat 0.
                if (i2 != 0) {
                    placeMarker(i2);
                }

                return true;
            }
        }

        if (seatPiles[selectedSeat].containsPair(isAwake, totalTime)) {
            setHovered(selectedSeat);
            animating = true;

            if (i2 != 0) {
                placeMarker(selectedSeat);
            }

            return true;
        }

        return false;
    }

    /**
     * Returns the animating flag that tryMoveTowards sets and clearSelection clears; startTurn and
     * advanceTurn change their rules on it.
     */
    public static boolean isBusy() {
        return animating;
    }

    public static void clearSelection() {
        animating = false;
        setSelected(-1);
        setHovered(-1);
    }

    /**
     * Places the hint text near the given seat's area of the screen. For a 240-wide screen, seat
     * 1's hint goes at x = 60 + 25 = 85 at mid height. Indexes outside 0-3 set the text but leave
     * the position unchanged.
     */
    private static void placeMarker(int index) {
        hintText = getText(221);

        if (index == 0) {
            setHintPosition(GameLayout.halfWidth, GameLayout.screenHeight * 3 / 4 - 5);
            return;
        }

        if (index == 1) {
            setHintPosition(GameLayout.screenWidth / 4 + 25, GameLayout.halfHeight);
            return;
        }

        if (index == 2) {
            setHintPosition(GameLayout.halfWidth, GameLayout.screenHeight / 4 + 5);
            return;
        }

        if (index == 3) {
            setHintPosition(GameLayout.screenWidth * 3 / 4 - 25, GameLayout.halfHeight);
        }
    }

    private static void setSelected(int seatIndex) {
        hoverIndex = seatIndex;
    }

    private static int getSelected() {
        return hoverIndex;
    }

    private static void setHovered(int seatIndex) {
        focusIndex = seatIndex;
    }

    private static int getHovered() {
        return focusIndex;
    }

    // Points a card is worth: face value up to 9, 20 for 10-12, 50 for 13-14.
    private static int hijack(int count) {
        if (count <= 9) {
            return count;
        } else if (count <= 12) {
            return 20;
        } else if (count <= 14) {
            return 50;
        } else {
            return 0;
        }
    }

    // Values of 1000 and up are written with a thousands dot, e.g. 1.234
    private static String formatScore(int value) {
        // Values below 1000, including negatives, are returned unchanged.
        String s = new StringBuffer().append("").append(value).toString();

        if (value >= 1000) {
            StringBuffer sb = new StringBuffer();

            sb.append(value / 1000);
            sb.append(".");
            // The last three digits are written one by one so that zeros are kept; for example
            // 10050 becomes "10.050".
            sb.append((value % 1000) / 100);
            sb.append(((value % 1000) % 100) / 10);
            sb.append(((value % 1000) % 100) % 10);

            s = sb.toString();
        }

        return s;
    }

    private static void setHintPosition(int px, int py) {
        hintX = px;
        hintY = py;
    }

    private static void setCursor2(int col, int row) {
        cursorX2 = col;
        cursorY3 = row;
    }

    private static void setPlayerFlag(int seatIndex, boolean flag) {
        players[seatIndex].highlighted = flag;
    }

    /**
     * Counts how many cards from the start of activeSlot have a value above 9. It returns 0 when
     * withBonus is false. The loop stops only at a card valued 9 or less.
     */
    public static int countSpecialTiles(boolean withBonus) {
        int count = 0;

        if (withBonus) {
            Card itemfile = activeSlot.get(count);

            while (itemfile.value > 9) {
                count++;
                itemfile = activeSlot.get(count);
            }
        }

        return count;
    }

    /**
     * Builds a face-down pair-matching board of 4 rows by 3 columns, or by 2 when cards are
     * revealed in world 0. That gives 12 or 8 cells, meaning 6 or 4 pairs. It then lays the cells
     * out and shuffles their faces.
     */
    private static void initBoard() {
        rowCount = 4;

        if (cardsRevealed && currentWorld == 0) {
            columnCount = 2;
        } else {
            columnCount = 3;
        }

        cells = new Card[rowCount][columnCount];
        grid = new int[rowCount][columnCount];
        bonusBase = 10;
        gridY = 30;
        audioReady = baseSpeed = colorSequence[currentWorld];
        isDragging = false;
        finishing = false;
        finishDelay = false;
        needsRedraw = true;
        isInitialized = true;
        cursorCell = new int[2];
        dirtyRects = new int[2];
        Sprite frontSprite = sprites[20];
        cursorCell[0] = 0;
        cursorCell[1] = 0;
        dirtyRects[0] = -1;
        dirtyRects[1] = -1;

        int validCardIdx = -1;
        int line = -1;
        int idx = 1;
        // Marks the value and suit combinations already used, so no two pairs share the same face.
        // Forty slots are plenty for at most 6 pairs.
        int[][] array = new int[10][4];

        for (int i = 0; i < 10; i++) {
            for (int j = 0; j < 4; j++) {
                array[i][j] = -1;
            }
        }

        // Every odd cell draws a fresh unused value/suit, the cell after it repeats it as its pair.
        for (int r = 0; r < rowCount; ++r) {
            for (int col = 0; col < columnCount; ++col) {
                cells[r][col] = new Card();

                if (idx % 2 != 0) {
                    int randomValue;
                    int randomValue2;

                    do {
                        randomValue = BaseCanvas.randomInt(0, 9);
                        randomValue2 = BaseCanvas.randomInt(0, 3);
                    } while (array[randomValue][randomValue2] != -1);

                    array[randomValue][randomValue2] = 1;

                    cells[r][col].value = randomValue;
                    cells[r][col].suit = randomValue2;

                    validCardIdx = cells[r][col].value;
                    line = cells[r][col].suit;
                } else {
                    cells[r][col].value = validCardIdx;
                    cells[r][col].suit = line;
                }

                // -1 marks a cell as face down; drawBoard shows 1 as face up and draws nothing for
                // any other value.
                grid[r][col] = -1;

                idx++;
            }
        }

        cellW = frontSprite.getFrameWidth(0);
        cellH = frontSprite.getFrameHeight(0);
        cellStepX = cellW + 5;
        cellStepY = cellH + 5;

        int[][] t1 = new int[rowCount][columnCount];
        int[][] t2 = new int[rowCount][columnCount];

        for (int r2 = 0; r2 < rowCount; ++r2) {
            for (int col = 0; col < columnCount; ++col) {
                // The row index drives x and the column index drives y, so rows run across the
                // screen. For example, row 2 sits at x = 10 + 2*(cellW+5) + 55. The 2-column
                // layout is moved down 23 pixels.
                t1[r2][col] = bonusBase + r2 * cellStepX;
                t2[r2][col] = gridY + col * cellStepY;
                cells[r2][col].x = t1[r2][col] + 55;

                if (columnCount == 2) {
                    cells[r2][col].y = t2[r2][col] + 23;
                } else {
                    cells[r2][col].y = t2[r2][col];
                }
            }
        }

        // Twelve random swaps of faces between cells. Positions stay fixed, and swapping a cell
        // with itself has no effect.
        for (int i2 = 0; i2 < 12; i2++) {
            int ix = BaseCanvas.randomInt(0, rowCount);
            int jx = BaseCanvas.randomInt(0, columnCount);
            int kx = BaseCanvas.randomInt(0, rowCount);
            int mx = BaseCanvas.randomInt(0, columnCount);

            swapTiles(cells[ix][jx], cells[kx][mx]);
        }
    }

    /**
     * Moves only value and suit, so each Card keeps its screen position and the faces change
     * places.
     */
    private static void swapTiles(Card src, Card dst) {
        int value = src.value;
        int suit = src.suit;

        src.value = dst.value;
        src.suit = dst.suit;
        dst.value = value;
        dst.suit = suit;
    }

    private static void drawBoard() {
        for (int i = 0; i < rowCount; ++i) {
            for (int j = 0; j < columnCount; ++j) {
                if (grid[i][j] == 1) {
                    sprites[21].setPalette(cells[i][j].suit);
                    sprites[21].drawFrame(BaseCanvas.screenGraphics, cells[i][j].value, cells[i][j].x, cells[i][j].y, 0);
                } else if (grid[i][j] == -1) {
                    sprites[20].drawFrame(BaseCanvas.screenGraphics, 0, cells[i][j].x, cells[i][j].y, 0);
                }
            }
        }

        // Frame 15 of sprite 21 is the cursor. It is drawn over the cursor cell, centred
        // horizontally and three quarters of the way down the cell.
        sprites[21].drawFrame(BaseCanvas.screenGraphics, 15, cells[cursorCell[0]][cursorCell[1]].x + (cellW >> 1) + 0, cells[cursorCell[0]][cursorCell[1]].y + cellH * 3 / 4 + 0, 0);
    }

    /**
     * True when a first pick is held in dirtyRects and the cell at pos shows the same value and
     * suit. Picking the same cell again also returns true.
     */
    private static boolean isSelectedTile(int[] pos) {
        if (dirtyRects[0] == -1 || dirtyRects[1] == -1) {
            return false;
        }
        if (cells[dirtyRects[0]][dirtyRects[1]].value == cells[pos[0]][pos[1]].value && cells[dirtyRects[0]][dirtyRects[1]].suit == cells[pos[0]][pos[1]].suit) {
            return true;
        }
        return false;
    }

    /**
     * The board counts as solved only when every cell is face up (state 1).
     */
    private static boolean isBoardSolved() {
        for (int i = 0; i < rowCount; i++) {
            for (int j = 0; j < columnCount; j++) {
                if (grid[i][j] != 1) {
                    return false;
                }
            }
        }

        return true;
    }
}
