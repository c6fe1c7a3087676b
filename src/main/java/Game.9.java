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
import javax.microedition.lcdui.Graphics;

/**
 * Every member is static, so one game's state is shared by all callers; graphics, screen metrics
 * and getText come from the inherited types.
 */
public final class Game extends Viewport implements HudLayout, ScreenLayout {

    public static int lastKeyCode;
    public static int bonus;
    public static int[] cardStack;
    public static boolean isPaused;
    public static boolean paused = false;
    public static int currentLevel = -1;
    public static String message = "";
    public static int delay;
    public static int animationTick;
    static int tempIndex;
    public static int depthValue;
    public static int elapsed;
    public static int failures;
    public static int                   currentTurnIndex;
    /**
     * hasMove and canAdvance are not read or written by the code below.
     */
    public static boolean               hasMove,                canAdvance;
    /**
     * One Placement per player index; syncScores and rankPlayers walk each one as a linked list
     * from first through nextUnit.
     */
    public static Placement              boards[];
    /**
     * currentTrack.top is the card that startMove and updateMove compare against and resolve;
     * countLeading scans activeItem from its front.
     */
    public static Placement              activeItem,                    currentTrack;
    public static int                   activePlayerIndex;
    public static Player[]              players;

    public static int cursorX3;
    public static int cursorY2; // текущие координаты курсора на экране

    /**
     * Player index 0..3; updateMove replaces it with nextPlayerFrom(selectedIndex()) or with
     * selectedIndex() itself, depending on the card played.
     */
    public static int currentPlayer; // текущий игрок

    /**
     * Flipped by a type 10 card in updateMove.
     */
    public static boolean clockwise;

    public static boolean hardMode;

    /**
     * Set to 10 whenever updateMove resolves a card effect that passes the turn or reverses
     * direction.
     */
    public static int frameCounter;

    /**
     * drawResults plays this sprite while its animation is 0 or above and, once it is done,
     * captions animation 2 and 1 with different texts.
     */
    public static Sprite helpButton;

    public static boolean isHuman;

    public static boolean isLooping;

    public static boolean isDirty;

    public static boolean isConfirmDialog;

    public static int chosenOption;

    /**
     * drawResults shows the score table only when this is exactly 1.
     */
    public static int cardsLeft;

    /**
     * Written only by anyReachedTarget: true when the first player found at or over the threshold
     * has role 0, false otherwise.
     */
    public static boolean comboActive;

    static String hintText; // текст всплывающей подсказки

    /**
     * Position of the hint, set through setLabelPos by showPlayerLabel.
     */
    static int hintX, hintY;

    static int announceX, announceY;

    public static Sprite infoButton;

    static int centerY2;

    public static Player currentItem;

    /**
     * Running score per player index; compared with threshold, copied by copyFirstScore and
     * printed by drawResults through formatScore.
     */
    static int[] cardXPositions;

    /**
     * Snapshot of the scores, refreshed by syncScores.
     */
    static int[] cardYPositions;

    /**
     * Holds two kinds of data: resetOrder and assignRanks store a rank per player index, while
     * drawResults reads it as the player index shown on each row.
     */
    static int[] cardDrawOrder; // порядок результатов

    static int[] cardWidths;

    static int[] angleCoords; // общее количество очков у каждого игрока

    static int[][] cellGrid; // таблица всех результатов (ходов)

    /**
     * One entry per capLevel, filled by computeTotals.
     */
    static int[] handSizes;

    static int flagIndex;

    /**
     * Player 0's card points and placement bonus from the latest computeTotals.
     */
    static int baseScore,
            drawPileSize;

    public static boolean dealRotate;

    /**
     * Phase number that runPhase switches on; change it through setPhase so dependent counters are
     * reset.
     */
    public static int maxItems;

    /**
     * Round counter for phase 1 and index into colorBuffer; setPhase zeroes it for any other
     * phase.
     */
    public static int drawsLeft;

    /**
     * Score limit, set through setTarget and tested by anyReachedTarget.
     */
    static int threshold;

    /**
     * Bitmask of rule options; bits 1, 4, 8, 16 and 64 each have a tester below, and addFlags ORs
     * new bits in.
     */
    static int bufIndex;

    /**
     * Countdown armed by startMove, decremented by updateMove and zeroed by endMove.
     */
    static int bufSize;

    /**
     * True once tryPlaceFrom has found a pile under the cursor; isMoveActive reports it and
     * clearMove resets it.
     */
    public static boolean isChecked;

    /**
     * Selected player index, -1 when none; accessed through setSelected and selectedIndex.
     */
    public static int lastDrawnCardId;

    /**
     * Player whose pile is under the cursor, -1 when none; accessed through setHovered and
     * hoveredIndex.
     */
    public static int buttonDown;

    /**
     * Upper bound for drawsLeft in phase 1.
     */
    static int maxRoundCount;

    /**
     * Upper bound for lastResult, the count of phase-1 hands in which someone caught up with
     * player 0.
     */
    static int colIndex;

    static int lastResult;

    public static int[] colorBuffer;

    /**
     * Bonus grid size: 4 rows and 2 or 3 columns, chosen by initBoard.
     */
    static int gridRows, endIndex;

    /**
     * Bonus grid cards, each pair sharing type and side; initBoard allocates a fresh grid every
     * call.
     */
    public static Unit[][] cells;

    /**
     * Per cell: 1 means face up and drawn by value, -1 means face down; other values are not
     * drawn.
     */
    public static int[][] cellOwners;

    /**
     * Pixel origin of the grid: lineHeight is the x of row 0 and lineWidth the y of column 0.
     */
    public static int lineHeight, lineWidth;

    public static int cellWidth, cellHeight;

    /**
     * Distance between rows along x (cell width plus 5); bounceTimer below is the distance between
     * columns along y.
     */
    public static int bounceOffset;

    public static int bounceTimer;

    public static int cursorIndex;

    public static int roundCount;

    /**
     * Indexed by capPhase; initBoard copies the entry into both roundCount and cursorIndex.
     */
    public static int[] buttonRegionA;

    public static int[]       buttonRegionB;

    static boolean isPressed,
            arrowActive;

    /**
     * Row and column of the selected bonus cell, -1 in both when nothing is selected.
     */
    static int[] buttonRegionC;

    static boolean firstPress,
            finished;

    static byte bannerIndex;

    static boolean bonusUnlocked;

    public static int capPhase;

    public static int bonusLevel;

    public static int bonusCount2, capLevel;

    /**
     * Indexed as [capPhase][bonusLevel][entry]; bonusForMatches reads entries 21, 20 and 18.
     */
    static int[][][] colorTable;

    public static SpriteSheet[] sprites;

    public static int animFrames;

    public static boolean dirty;

    /**
     * Draws one of two end-of-hand views: with cardsLeft at 1 a score table (or only a strip and
     * blinking text when canDraw() is false), otherwise the helpButton animation and, once it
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
                graphics.fillRect(0, bottomRow - 10,
                        screenWidth, 15);
                drawBlinkingText(0, bottomRow, Graphics.HCENTER | Graphics.VCENTER);
            } else {
                setRedraw(false);
                drawScreenSprite(56, 1);
                sprites[2].drawString(graphics, getText(57),
                        2 * 40, 40, Graphics.HCENTER | Graphics.VCENTER);
                sprites[2].drawString(graphics, getText(58),
                        3 * 40 + 20, 40, Graphics.HCENTER | Graphics.VCENTER);
                // Rows start at centerTop and move down 29 pixels for each player shown.
                int rowY = centerTop;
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
                    // Players with role 2 are skipped and take no row, so later rows move up.
                    if(item.role != 2) {
                        sprites[3].setPalette(5);
                        sprites[3].drawString(graphics, item.name,
                                40 * 2, rowY, Graphics.HCENTER | Graphics.VCENTER);
                        sprites[3].setPalette(0);
                        sprites[3].drawString(graphics, formatScore(cardXPositions[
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
                // text 226 when currentItem has role 0 and 225 for any other role.
                if(dealRotate) {
                    sprites[2].drawString(graphics, new StringBuffer().append(currentItem.name)
                                    .append(" ").append(
                                            getText(232)).
                                    toString(),
                            halfWidth,
                            screenHeight,
                            Graphics.BOTTOM |
                                    Graphics.HCENTER);
                } else {
                    if(currentItem.role == 0) {
                        sprites[2].drawString(graphics, getText(226),
                                halfWidth, screenHeight,
                                Graphics.BOTTOM | Graphics.HCENTER);
                    } else {
                        sprites[2].drawString(graphics, getText(225),
                                halfWidth, screenHeight,
                                Graphics.BOTTOM | Graphics.HCENTER);
                    }
                }
                drawBlinkingText(0, bottomRow, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        else if(helpButton.animation >= 0) {
            drawScreenSprite(-1, -1);
            helpButton.update();
            helpButton.tick(80);
            // The caption waits until the animation ends; its y is halfHeight plus half the sum of
            // bounds entries 1 and 3 of the current frame, plus 15.
            if(helpButton.isDone()) {
                // границы текущего кадра, под ним выводится надпись
                int[] offs = new int[4];
                sprites[5].setPalette(1);
                helpButton.sheet.getBounds(offs,
                        helpButton.sheet.frameIndex(helpButton.animation,
                                helpButton.frame),
                        0, 0, 0);
                if(helpButton.animation == 2)
                    sprites[5].drawString(graphics, getText(226),
                            halfWidth,
                            halfHeight + ((offs[1] + offs[3]) >> 1) + 15, Graphics.HCENTER | Graphics.VCENTER);
                else if(helpButton.animation == 1)
                    sprites[5].drawString(graphics, getText(225),
                            halfWidth,
                            halfHeight + ((offs[1] + offs[3]) >> 1) + 15, Graphics.HCENTER | Graphics.VCENTER);
                drawBlinkingText(0, bottomRow, Graphics.HCENTER | Graphics.VCENTER);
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
                for(Unit item = boards[i].first;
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
                for(Unit item = boards[i].first; // по всем картам игрока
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
            // Bonus by rank: rank 0 gets 1400, rank 1 gets 900 (400 when bonusCount2 is 1), rank 2
            // gets 400 and rank 3 nothing; e.g. 3 cards at rank 1 give 300 + 900 = 1200.
            if(bonusCount2 != 2) {
                switch(cardDrawOrder[i]) {
                    case 0:
                        y = 1400;
                        if(bonusCount2 == 1)
                            y = 1400;
                        break;
                    case 1:
                        y = 900;
                        if(bonusCount2 == 1)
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
            if(players[i].role == 2)
                cardDrawOrder[i] = 3;
            else
                for(int j = 0; j < 4; j++)
                    if((scores[i] > scores[j] &&
                            players[j].role != 2) ||
                            (scores[i] == scores[j] &&
                                    players[j].role != 2 && j < i))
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
     * Does nothing while paused; otherwise picks the next state for maxItems, where enterState(6,
     * 2) ends the game and startMatch deals another hand, and then always calls handleMenuAction.
     */
    private static void runPhase() {
        if(isPaused)
            return;
        boolean atEnd;
        switch(maxItems) {
            case 0:
                if(anyReachedTarget()) // предел очков -> конец игры
                    enterState(6, 2);
                else {
                    startMatch();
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
                        enterState(6, 2);
                        drawsLeft--;
                        lastResult = 0;
                        copyFirstScore();
                    }
                    else {
                        copyFirstScore();
                        dealCard(15, 7,
                                1, colorBuffer[drawsLeft],
                                false);
                        animFrames = -1;
                        updateFade(true);
                    }
                } else {
                    lastResult++;
                    if(lastResult >= colIndex) {
                        enterState(6, 2);
                        lastResult = 0;
                        copyFirstScore();
                    }
                    else {
                        // Passing true replaces the whole bit set with this round's colorBuffer
                        // entry before the retry.
                        addFlags(colorBuffer[drawsLeft],
                                true);
                        startMatch();
                        setSoftKeys(-1, -2);
                    }
                }
                break;
            case 2:
                // With bit 64 the game ends when player 0 has role 2 or all three others do;
                // without it the score limit decides, as in phase 0.
                if(checkFlag64()) {
                    if(players[0].role == 2) {
                        enterState(6, 2);
                    }
                    // выбыли все соперники -> закончить игру
                    else if(players[1].role == 2 && players[2].role == 2 && players[3].role == 2) {
                        enterState(6, 2);
                    }
                    else {
                        startMatch();
                        setSoftKeys(-1, -2);
                    }
                } else {
                    if(anyReachedTarget())
                        enterState(6, 2);
                    else {
                        startMatch();
                        setSoftKeys(-1, -2);
                    }
                }
                break;
            case 3:
                enterState(6, 2);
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
                if(players[i].role == 0)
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
     * Returns false without calling play when bit 1 is clear.
     */
    private static boolean tryAdvance(Placement var, int type) {
        if(checkFlag1())
            if(var.play(type, 0,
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
     * moveSlot, which stays 0 when nothing matches.
     */
    private static void startMove(int max, Player player)
    {
        bufSize = max;
        player.moving = true;
        player.moveSlot = 0;
        Placement var = player.hand;
        player.setFocus(cursorX3, cursorY2);
        for(int j = 0; j < var.size; j++) {
            Unit elem = var.get(j);
            if(isMoveActive()) {
                if(elem.type == currentTrack.top.type &&
                        elem.side == currentTrack.top.side) {
                    // A shadow is created only once per card and kept until endMove.
                    if(elem.shadow == null) {
                        elem.shadow = new Sprite();
                        elem.shadow.setSheet(sprites[35]);
                        elem.shadow.play(0, -1);
                    }
                    player.moveSlot = elem.slot;
                }
            } else if(elem.type ==
                    currentTrack.top.type) {
                if(elem.shadow == null) {
                    elem.shadow = new Sprite();
                    elem.shadow.setSheet(
                            sprites[35]);
                    elem.shadow.play(0, -1);
                }
                player.moveSlot = elem.slot;
            }
        }
    }

    /**
     * Stops the countdown and drops every shadow that startMove attached.
     */
    private static void endMove(Player player) {
        bufSize =
                0;
        player.moving = false;
        Placement buf = player.hand;
        for(int j = 0; j < buf.size; j++) {
            Unit elem;
            elem = buf.get(j);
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
     * skipTurn and 12 mustDraw; 10 reverses direction; 13 and 14 give the turn to the selected
     * player to choose a colour, 14 also marking the next player with drawFour.
     */
    private static void updateMove(Player player) {
        bufSize--;
        Player item;
        if(bufSize <= 0) {
            if(isMoveActive()) {
                if(currentTrack.top.type <= 9) {
                    frameCounter = 10;
                    players[currentPlayer].endTurn();
                    currentPlayer =
                            nextPlayerFrom(selectedIndex());
                    players[currentPlayer].beginTurn();
                }
                else if(currentTrack.top.type == 11) {
                    frameCounter = 10;
                    players[currentPlayer].endTurn();
                    currentPlayer =
                            nextPlayerFrom(selectedIndex());
                    players[currentPlayer].beginTurn();
                    players[currentPlayer].skipTurn = true;
                }
                else if(currentTrack.top.type == 10) { // смена направления
                    clockwise = !clockwise;
                    frameCounter =
                            10;
                    if(checkFlag8()) {
                        hardMode = true;
                    } else {
                        players[currentPlayer].endTurn();
                        currentPlayer =
                                nextPlayerFrom(selectedIndex());
                        players[currentPlayer].beginTurn();
                    }
                    infoButton.play(8, 1);
                }
                else if(currentTrack.top.type == 12) {
                    frameCounter = 10;
                    players[currentPlayer].endTurn();
                    currentPlayer =
                            nextPlayerFrom(selectedIndex());
                    players[currentPlayer].beginTurn();
                    players[currentPlayer].mustDraw = true;
                    // Without bit 1 the track is advanced right away.
                    if(!checkFlag1())
                        advanceTrack(currentTrack, false);
                }
                else if(currentTrack.top.type == 13) {
                    players[currentPlayer].endTurn();
                    currentPlayer =
                            selectedIndex();
                    players[currentPlayer].beginTurn();
                    setPendingState(4);
                    item =
                            players[currentPlayer];
                    item.choosingColor = true;
                    item.colorChosen = false;
                }
                else if(currentTrack.top.type == 14) {
                    players[currentPlayer].endTurn();
                    currentPlayer =
                            selectedIndex();
                    players[currentPlayer].beginTurn();
                    setPendingState(4);
                    players[nextPlayerFrom(currentPlayer)].drawFour = true;
                    players[nextPlayerFrom(currentPlayer)].setFocus(14, -1);
                    item = players[currentPlayer];
                    item.choosingColor = true;
                    item.colorChosen = false;
                    // With bit 1 the animation starts and the moving player is marked done at
                    // once.
                    if(checkFlag1()) {
                        setAnimation(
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
                if(currentTrack.top.type == 14) {
                    frameCounter = 10;
                    setPendingState(6);
                    setAnimation(4);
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
            if(boards[playerB].contains(cursorX3, cursorY2)) {
                setHovered(playerB);
                isChecked = true;
                if(playerB != 0)
                    showPlayerLabel(playerB);
                return true;
            }
        }
        // своя стопка проверяется последней
        if(boards[playerA].contains(cursorX3,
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
        players[slot].occupied = isOccupied;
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
                    get(result).type > 9)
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
        roundCount = cursorIndex = buttonRegionA[capPhase];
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
                        int inner = Viewport.random(0, 9);
                        int suit = Viewport.random(0, 3);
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
                        gridY[i][j] + 0;
                cells[i][j].posY = (endIndex == 2) ? gridX[i][j] + 0 : gridX[i][j];
            }
        // перемешиваем карты: 12 случайных обменов
        for(int i = 0; i < 12; i++) {
            int randrow = Viewport.random(0, gridRows);
            int randcol =
                    Viewport.random(0, endIndex);
            int randrow2 = Viewport.random(0, gridRows);
            int randcol2 =
                    Viewport.random(0, endIndex);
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
                    sprites[21].drawFrame(graphics, cells[i][j].type,
                            cells[i][j].posX, cells[i][j].posY,
                            0);
                }
                // карта закрыта
                else if(cellOwners[i][j] == -1) {
                    sprites[20].drawFrame(graphics, 0,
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
}
