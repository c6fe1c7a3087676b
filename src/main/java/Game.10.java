/**
 * Runs two grid minigames and draws an on-screen character keyboard, all through static state
 * shared with the Viewport base. handleStateEvent is a timed reveal-and-pick game: two random
 * cells are shown briefly and then hidden, the player moves a cursor and picks cells, and each
 * miss uses up one of the attempts in cursorIndex. handleTimerEvent is a path game on the same 4×3
 * grid built by initLevel: cells chain together when they share a type or side, and a finished
 * chain scores, collapses and refills before a countdown ends. Both handlers take events where 0
 * sets up, 1 reads input, 2 draws and 3 tears down.
 */
public final class Game extends Viewport implements HudLayout, ScreenLayout {

    public static int lastKeyCode;
    public static int bonus;
    public static int nextState;
    public static boolean paused = false;
    public static int currentLevel = -1;
    public static int idleTicks;
    public static int lastChoice;
    public static String message = "";
    public static int[] counters = new int[15];
    public static int animationTick;
    public static int frameDelayMs;
    public static boolean redrawNeeded;
    public static int hoverIndex;
    public static int saveSeed;
    public static int focusedCardIndex;
    public static int dealerIndex;
    public static boolean isDirty;
    public static boolean isConfirmDialog;
    public static boolean backPressed;
    static int[] cardWidths;
    static int[] angleCoords;
    static int flagIndex;
    public static boolean isChecked;
    static int maxRoundCount;
    static int lastResult;
    static int pendingResult;
    /**
     * Size of the first grid index, which sets the screen column through posX; initLevel fixes it
     * at 4.
     */
    static int gridRows;
    /**
     * Size of the second grid index, which sets the screen row through posY; initLevel fixes it at
     * 3.
     */
    static int endIndex;
    public static Unit[][] cells;
    /**
     * Per-cell state: 1 means selected or revealed, 0 means present, and -1 means gone; drawCell
     * skips -1 cells, and the path game collapses and refills them.
     */
    public static int[][] cellOwners;
    public static int bounceOffset;
    public static int bounceTimer;
    public static int cellWidth;
    public static int cellHeight;
    public static int lineWidth;
    public static int lineHeight;
    public static int cursorIndex;
    public static int roundCount;
    /**
     * Cursor cell as {column, row}; {-1, -1} means no cursor, which matchesSelection treats as no
     * match.
     */
    public static int[] buttonRegionB;
    static boolean isPressed;
    static boolean arrowActive;
    /**
     * First pick of the current reveal game turn; {-1, -1} means no first pick is pending.
     */
    static int[] buttonRegionC;
    static long startTime;
    static boolean firstPress;
    static boolean finished;
    static int cardsDealt;
    public static int markerX;
    public static int markerY;
    public static int markerZ;
    public static boolean dragEnabled;
    public static boolean isPaintReady;
    /**
     * Cells of the current path in order, as {column, row} pairs; its capacity equals the cell
     * count, and cancelSelection never adds a cell twice, so it cannot overflow.
     */
    public static int[][] edgeGrid;
    /**
     * Number of entries used in edgeGrid, which is also the path length that addPathScore scores.
     */
    public static int dealIndex;
    /**
     * Remaining countdown in seconds; it starts equal to edgeY, and that equality triggers the
     * first decrement.
     */
    public static int edgeX;
    public static int edgeY;
    public static final int[] deltaTable;
    /**
     * Running score of the path game, which becomes the final result when the timer reaches zero.
     */
    public static int sizeX;
    /**
     * Last direction key seen by the path game; any value other than -1 asks the next draw event
     * to repaint the grid.
     */
    public static int pageStart;
    public static boolean isInputEnabled;
    public static boolean isDebugMode;
    public static final int buttonAreaTop;
    public static int cardSpacing;
    public static boolean isCapped;
    public static boolean advanceOnPress;
    public static boolean isFull;
    public static boolean isQueued;
    public static boolean isChatShown;
    public static boolean dragActive2;
    public static int bonusTime;
    public static int bestScore2;
    static byte bannerIndex;
    static int bufferOffset;
    static boolean bonusUnlocked;
    public static boolean exitRequested2;
    public static int capPhase;
    public static String musicTitle;
    public static char separatorChar;
    static final int[] firstArea;
    static final int[] secondArea;
    static final int[] thirdArea;
    public static int anchorOffset;
    public static SpriteSheet[] sprites;
    public static boolean dirty;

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
            // A round starts here only when lastKeyCode is 14, dragEnabled is false and
            // arrowActive is set; in every other case dialog 425 is shown instead.
            if (lastKeyCode == 14 && !dragEnabled) {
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
            Viewport.logMessage("INPUT_MSG (connecting) - iInputMsg: " + iInputMsg);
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
                playCue(14);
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
                if (!debugText(buttonRegionB)) {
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
                if (isStalemate()) {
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
                updateTimers();
                if (isPressed || redrawNeeded) {
                    drawRoundMarkers(ScreenMetrics.sideColumnX, 90);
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
                    cardWidths[0] = computeStartSlot();
                    flagIndex = computeStartOffset();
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
        sprites[21].drawFrame(Viewport.graphics, cells[x][y].type, cells[x][y].posX + 0, cells[x][y].posY - 0, 0);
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
                    cells[r][c].side = Viewport.randomInt(1, 4);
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
                playCue(14);
                counters[5] = 1;
                playSound(0, 4, false);
            }
            // Only the select key (code 5) builds paths; the listed direction codes record
            // pageStart and then try to extend the path.
            int allKeys = keys | pollSelectKey();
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
                        Viewport.graphics.setClip(0, 0, ScreenMetrics.width, 60);
                    }
                    sprites[7].drawFrame(Viewport.graphics, 0, 0, 0, 0);
                    String text = getText(297);
                    short[] fullSize = sprites[2].measureText(text, ScreenLayout.SCREEN_WIDTH - ScreenMetrics.textMargin, ScreenLayout.SCREEN_HEIGHT);
                    sprites[2].drawFormattedText(Viewport.graphics, text, fullSize, ScreenLayout.CENTER_X + 0, 5, 0, 2, 17);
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
                    sprites[2].drawString(Viewport.graphics, text, ScreenMetrics.rightEdge - collectibleUnitCoinWidth - 5, y, 10);
                    Viewport.setClipRect(0, 0, ScreenLayout.SCREEN_WIDTH, ScreenLayout.SCREEN_HEIGHT);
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
}
