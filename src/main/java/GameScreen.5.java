/*
 * Runs the menu, info and in-game screens of a four-seat card game as event handlers: each update
 * method takes an event code, where 0 sets the screen up, 1 handles a key, 2 paints and 3 restores
 * the font line spacing. All state lives in static fields shared between the handlers and the
 * methods they call. A new game runs startGame, which calls resetGame to drop old objects, then
 * initDecks (which fills a shuffled deck through shuffleDecks and addCard), then createTeams to
 * seat the four players. During play, updateMainMenu calls updateGameState on each key event,
 * which dispatches on activeLane; updatePlayerTurn applies the human's choice and moves turnPhase
 * through setPhase. The level screen narrows levelTable with filterLevels and pages through the
 * result in drawLevelSelect.
 */
import java.util.Random;

public final class GameScreen extends BaseCanvas implements HudLayout, GameLayout {
    public static int gameType;
    public static boolean paused = false;
    public static int waitTicks;
    public static int selectedOption = -1;
    /**
     * The level-select confirm path writes slots 0, 1 and 5, and the in-game menu sets slot 5 to 1
     * when leaving with key 18.
     */
    public static int[] flags = new int[15];
    /**
     * The level-select handler reads this as menu entries indexed by cursorIndex, comparing only
     * the low 28 bits of each entry with a menu id.
     */
    public static int[] discardPile = new int[30];
    public static int cursorIndex;
    public static int menuTop;
    public static int menuCount;
    public static int baseX;
    public static int[] optionIds;
    public static int[] bidTable;
    public static int[] teamScores;
    public static int roundNumber;
    public static int dealerIndex;
    public static int trumpSuit;
    public static int leadSuit;
    public static int trickWinner;
    public static int[] roundScores;
    public static int targetScore;
    public static int handCount;
    public static boolean layoutChanged;
    public static int[] cardIndexes;
    public static boolean fromSubMenu;
    public static int countdown;
    public static int cursorPos;
    /**
     * Result of wrapText for the current text; its first element is divided by eight to get the
     * last page index of the paged view.
     */
    public static short[] glyphWidths;
    /**
     * The only instance field shown: the zero-based index of the last eight-line page of the info
     * text, the upper bound for cursorPos.
     */
    int instanceIndex;
    /**
     * Holds sprites[1]'s line spacing while a screen forces it to 2; event 3 writes it back.
     */
    public static int savedLineSpacing;
    /**
     * Index into altMenuIds of the level shown in the pager, kept between 0 and clockTick - 1.
     */
    public static int cursorX;
    /**
     * False while the menu list is shown, true while the level pager is shown.
     */
    public static boolean altLayout;
    /**
     * -1 normally; 41 once the tutorial entry was chosen, which stops the level screen from
     * painting.
     */
    public static int cursorY;
    /**
     * Each row's element 0 is compared with the filter ids in filterLevels; matching rows are then
     * shown whole by the pager.
     */
    public static int[][] levelTable;
    static Button leftArrow;
    static Button rightArrow;
    /**
     * Rows of levelTable picked by filterLevels, in table order; element 0 of each row is the text
     * id of its title.
     */
    public static int[][] altMenuIds;
    /**
     * Number of entries the level pager can step through. It is set to 21 on setup and replaced by
     * the match count in filterLevels.
     */
    public static int clockTick;
    public static Random random;
    /**
     * One card list per seat 0 to 3, rebuilt by initDecks and linked to players by createTeams.
     */
    public static ItemList[] lanes;
    /**
     * Deck list with seat 4, filled and shuffled in shuffleDecks; aiPlayer is the second
     * non-player list, with seat 5.
     */
    public static ItemList activeSlot;
    public static ItemList aiPlayer;
    public static Card activePanel;
    public static int bonusCount;
    /**
     * The four seated players, each cross-linked with its lane in createTeams.
     */
    public static Item[] players;
    public static int activeLane;
    public static int stepCount;
    public static int stepTimer;
    public static int activePlayer;
    public static boolean directionClockwise;
    public static int passCount;
    public static Button actionButtons;
    public static Button actionMenu;
    public static boolean humanCanAct;
    public static boolean actionLocked;
    public static int baseLevel;
    public static boolean roundOver;
    public static int gameMode;
    public static int bestScore2;
    public static boolean playSelected;
    public static boolean awaitingInput;
    static int turnPhase;
    public static int lastCard;
    public static int drawCount;
    public static int skipCount;
    public static int penalty;
    public static int lastStage;
    public static int actionCount;
    /**
     * Per-seat value set in startGame: 0 for seats whose player type is 2, otherwise 4, 5 or 7
     * depending on mode.
     */
    public static int[] bidValue;
    public static boolean roundStarted;
    public static Button drawPileButton;
    public static int messageX;
    public static Button hintPanel;
    public static Button downButton;
    public static int messageY;
    public static int timer;
    public static Button playButton;
    public static int delay;
    static int dialogTimer;
    static int messageTimer;
    static int delayTicks;
    static int pendingFooterRow;
    static String dialogText;
    static String errorMessage;
    static String hintText;
    static String hintMessage;
    static int footerX;
    static int footerY;
    static int footerState;
    public static Button activeMenu;
    static int headerHeight;
    public static Item activeTeam;
    static int[] coins2;
    static int[] choiceSlots;
    static int[] handSizes;
    static int[] teamIds;
    static int averageScore;
    public static boolean autoPlay;
    public static int macroY;
    static int coinLimit;
    static int selRow;
    public static int tutorialStep;
    static byte progressByte;
    static int selOffset;
    public static boolean isLoading;
    public static boolean hasPendingText;
    public static String fontPath;
    public static int frameIndex;
    public static int frameLimit;
    public static boolean hasExtraMenu;
    public static boolean isBossStage;
    public static int currentWorld;
    public static int currentStage;
    public static int columnCount;
    /**
     * Indexed as [currentWorld][currentStage]; element 10 of the inner array selects the deck
     * composition in shuffleDecks.
     */
    static int[][][] cardPool;
    public static boolean firstLaunch;
    public static String[] labels;
    public static Sprite[] sprites;
    public static String currentLabel;
    public static boolean needsRedraw;

    /**
     * Paged text screen. With baseX 0 it shows the label text eight lines at a time with a page
     * counter and arrows; with baseX 1 it shows text 412 wrapped to the screen.
     */
    private void updateScreen(int e) throws Exception {
        if (e == 0) {
            currentLabel = getText(91);
            // MIDP returns null for a property the descriptor lacks, so a fixed version string is
            // used instead.
            String s = midlet.getAppProperty("MIDlet-Version");
            if (s == null)
                s = "1.0.0";
            // Spacing is forced to 2 for this screen and restored on event 3; without the restore,
            // other screens would keep the tighter spacing.
            savedLineSpacing = sprites[1].lineSpacing;
            sprites[1].lineSpacing = 2;

            // The version is inserted before wrapping, so the line breaks and the page count match
            // the text that is drawn.
            currentLabel = insertValue(currentLabel, s);

            glyphWidths = sprites[1].wrapText(currentLabel, TextLayout.width, TextLayout.height);
            sprites[1].measureText(currentLabel);
            // eight lines per page
            instanceIndex = glyphWidths[0] / 8;
            if (firstLaunch && Feature.isSupported())
                setSoftKeys(-1, 13);
            else
                setSoftKeys(15, -1);
            // Always opens on the first page.
            cursorPos = 0;
            changeMode(0);
        }

        if (e == 3) {
            sprites[1].lineSpacing = savedLineSpacing;
        }

        if (e == 1) {

            int i = getKey();

            switch (baseX) {
                case 0:
                    if (!isSoundAvailable())
                        playSound(0, 0, false);
                    // Key 19 leaves to state 11 when this is not the first launch. On a first
                    // launch it leaves to state 6 and clears firstLaunch only when Feature is
                    // unsupported; otherwise the key does nothing.
                    if (i == 19) {
                        if (!firstLaunch) {
                            setPendingState(11);
                            break;
                        }
                        if (!Feature.isSupported()) {
                            setPendingState(6);
                            firstLaunch = false;
                        }
                        break;
                    }

                    // On a first launch with Feature supported, these keys switch to mode 1 and
                    // clear firstLaunch, so that switch happens once; goBack runs in every case.
                    if ((i == 18) || (i == 5)) {
                        if (firstLaunch && Feature.isSupported()) {
                            setSoftKeys(-1, 13);
                            changeMode(1);
                            firstLaunch = false;
                        }
                        goBack();
                    } else if ((i == 3) || (i == 10)) {
                        // Keys 3 and 10 page back and keys 4 and 12 page forward. cursorPos stays
                        // within 0 to instanceIndex, and a repaint is requested only when the page
                        // actually changes.
                        if (cursorPos > 0) {
                            cursorPos--;
                            setRepaintNeeded(true);
                        }
                    } else if ((i == 4) || (i == 12)) {
                        if (cursorPos < instanceIndex) {
                            cursorPos++;
                            setRepaintNeeded(true);
                        }
                    }
                    break;
                case 1:

                    // In mode 1, keys 18, 5 and 11 all leave to state 22.
                    if ((i == 18) || (i == 5) || (i == 11))
                        setPendingState(22);
                    break;
            }
        }

        if (e == 2) {
            // Nothing is painted unless needsRedraw is set.
            if (!needsRedraw)
                return;
            switch (baseX) {
                case 0:
                    drawBackground(5);

                    sprites[1].setStyle(0);
                    sprites[1].drawWrapped(graphics,
                            currentLabel,
                            glyphWidths,
                            GameLayout.CENTER_X,
                            GameLayout.CENTER_Y + 1 + 0, cursorPos * 8, 8, 3);
                    sprites[1].setStyle(4);
                    // The counter is one-based on both sides: cursorPos 0 with instanceIndex 2
                    // reads "1/3".
                    sprites[1].drawString(graphics,
                            (cursorPos + 1) + "/" + (instanceIndex + 1),
                            GameLayout.SCREEN_WIDTH >> 1,
                            GameLayout.SCREEN_HEIGHT - 14, 3);
                    // The arrows sit 34 pixels left and right of the counter's centre, each hidden
                    // on the first or last page respectively.
                    if (cursorPos > 0)
                        sprites[11].paintFrame(graphics, 16,
                                (GameLayout.SCREEN_WIDTH >> 1) - 34,
                                GameLayout.SCREEN_HEIGHT - 14, 0);
                    if (cursorPos < instanceIndex)
                        sprites[11].paintFrame(graphics, 17,
                                (GameLayout.SCREEN_WIDTH >> 1) + 34,
                                GameLayout.SCREEN_HEIGHT - 14, 0);
                    break;

                case 1:
                    drawBackground(5);

                    sprites[1].setStyle(0);
                    sprites[1].setStyle(4);
                    glyphWidths = sprites[1].wrapText(getText(412),
                            GameLayout.SCREEN_WIDTH - 10,
                            0);
                    sprites[1].drawWrapped(graphics,
                            getText(412),
                            glyphWidths,
                            GameLayout.CENTER_X,
                            GameLayout.CENTER_Y,
                            0,
                            999, 3);
                    break;
            }
        }

    }

    /**
     * Two-part level screen: a menu list whose confirm either starts the tutorial or fills
     * altMenuIds through filterLevels and switches to a horizontal level pager.
     */
    private void updateLevelSelect(int e) throws Exception {
        if (e == 0) {
            // Entry 41 stays in the list only when the screen was entered with fromSubMenu set.
            addItemList(16, bidTable, 7);
            if (!fromSubMenu)
                removeItem(41, true);
            setSoftKeys(15, 13);
            needsRedraw = true;
            altLayout = false;
            cursorY = -1;
            // The arrow buttons are static and built once, then reused on later visits.
            if (leftArrow == null) {
                leftArrow = new Button();
                leftArrow.setSprite(sprites[11]);
                leftArrow.setAnimation(4, -1);
            }
            if (rightArrow == null) {
                rightArrow = new Button();
                rightArrow.setSprite(sprites[11]);
                rightArrow.setAnimation(5, -1);
            }

            // 21 is the pager length before any filter runs; filterLevels replaces it with the
            // number of matched rows.
            clockTick = 21;
            cursorX = 0;
            savedLineSpacing = sprites[1].lineSpacing;
            sprites[1].lineSpacing = 2;
        }

        if (e == 3) {
            sprites[1].lineSpacing = savedLineSpacing;
        }

        if (e == 1) {

            int key = getKey();

            if (!altLayout) {
                // A non-negative key code marks the list for repaint.
                if (key >= 0)
                    needsRedraw = true;

                moveSelection();
                // Confirm keys switch to the pager. Id 41 switches straight back, resets
                // cursorIndex and the flag slots and starts the tutorial. Ids 42 to 45 filter by a
                // mapped value, and 61 and 2 filter by themselves.
                if ((key == 18) || (key == 5) || (key == 11)) {

                    playSound(0, 4, false);
                    altLayout = true;
                    // the low 28 bits of a menu entry hold its id
                    if ((discardPile[cursorIndex] &
                            0xFFFFFFF) == 41) {

                        // Setting cursorY to 41 makes event 2 return at once, so the list is not
                        // painted over the tutorial.
                        cursorY = 41;
                        altLayout = false;
                        cursorIndex = 0;
                        flags[5] = 0;
                        flags[0] = 0;
                        flags[1] = 0;
                        startTutorial();
                    } else if ((discardPile[cursorIndex]
                            &
                            0xFFFFFFF) == 42) {
                        // Each filter replaces altMenuIds and clockTick; cursorX keeps its value
                        // from setup or from the last return to the list, which resets it to 0.
                        filterLevels(new int[]{149});
                    } else if ((discardPile[cursorIndex]
                            &
                            0xFFFFFFF) == 43) {
                        filterLevels(new int[]{165});
                    } else if ((discardPile[cursorIndex]
                            &
                            0xFFFFFFF) == 44) {
                        filterLevels(new int[]{141});
                    } else if ((discardPile[cursorIndex]
                            &
                            0xFFFFFFF) == 45) {
                        filterLevels(new int[]{145});
                    } else if ((discardPile[cursorIndex]
                            &
                            0xFFFFFFF) == 61) {
                        filterLevels(new int[]{61});
                    } else if ((discardPile[cursorIndex]
                            &
                            0xFFFFFFF) == 2) {
                        filterLevels(new int[]{2});
                    }
                } else if (key == 19) {
                    setPendingState(11);
                }

                // updateMenu runs on every list-mode key event, including the one that confirmed a
                // choice.
                updateMenu(true);
            } else {
                // In the pager, cursorX is clamped to 0 to clockTick - 1; with clockTick 3 only 0,
                // 1 and 2 are reachable.
                if ((key == 3) || (key == 10)) {
                    if (cursorX > 0) {
                        cursorX--;
                        needsRedraw = true;
                    }
                } else if ((key == 4) || (key == 12)) {
                    if (cursorX < clockTick - 1) {
                        cursorX++;
                        needsRedraw = true;
                    }
                }

                // Key 19 returns to the list, resets both cursors and requests a repaint.
                if (key == 19) {
                    needsRedraw = true;
                    altLayout = false;
                    cursorY = -1;
                    cursorX = 0;
                    layoutChanged = true;
                }
            }

        }

        if (e == 2) {

            // After the tutorial is chosen this screen paints nothing.
            if (cursorY == 41)
                return;
            if (needsRedraw) {
                // The flag is cleared before painting, so the screen repaints once per change
                // rather than every frame.
                needsRedraw = false;
                if (!altLayout)
                    drawList(graphics, HudLayout.CENTER_Y + (HudLayout.SCREEN_HEIGHT >> 2) - 40, 4);
                else
                    drawLevelSelect();
                layoutChanged = false;
            }

        }

    }

    /**
     * Paints the pager: a backdrop (sprite 6, or a red fill when it is absent), the header frame,
     * the current level's title, its seat label, a row of dots and the arrow buttons.
     */
    private static void drawLevelSelect() {
        if (sprites[6] != null) {
            sprites[6].paintFrame(graphics, 0, 0, 0, 0);
        } else {
            setColor(0xff0000);
            fillRect(graphics, 0, 0,
                    GameLayout.SCREEN_WIDTH, GameLayout.SCREEN_HEIGHT);
        }

        sprites[12].paintFrame(graphics, 0, 0, 0, 0);

        sprites[12].frameWidth(0);
        // The header frame's height is used as the bottom bound of the seat label and, less 5, as
        // the y of the dot row.
        int i = sprites[12].frameHeight(0);
        // The selected row's element 0 is the text id of its title.
        int i1 = altMenuIds[cursorX][0];
        sprites[1].setStyle(2);
        sprites[1].drawString(graphics,
                getText(i1),
                GameLayout.CENTER_X,
                (headerHeight >> 1) + 3, 3);

        sprites[1].setStyle(0);

        drawSeatLabel(cursorX, 5, 5,
                GameLayout.SCREEN_WIDTH - 30, i);

        // one dot per level, centred, the current one highlighted
        int j = sprites[12].frameWidth(3) + 2;
        // The row width subtracts the trailing 2-pixel gap. With a dot frame 6 wide, j is 8; with
        // clockTick 3, k is 22, so dots start at CENTER_X - 11 and fall at x offsets 0, 8 and 16.
        int k = clockTick * j - 2;
        int _x = GameLayout.CENTER_X - (k >> 1);

        for (int _i = 0; _i < clockTick; _i++)
            sprites[12].paintFrame(graphics, 3,
                    _x + _i * j, i - 5, 0);

        // Frame 2 is painted over the dot at cursorX to mark the current level.
        sprites[12].paintFrame(graphics, 2,
                _x + cursorX * j, i - 5, 0);

        // Each arrow is drawn only when a neighbouring level exists on its side.
        if (cursorX != 0) {
            leftArrow.setPosition(0, GameLayout.CENTER_Y);
            leftArrow.update();
            leftArrow.paint(BaseCanvas.SCREEN_HEIGHT);
        }

        if (cursorX != clockTick - 1) {
            rightArrow.setPosition(GameLayout.SCREEN_WIDTH - (0), GameLayout.CENTER_Y);
            rightArrow.update();
            rightArrow.paint(BaseCanvas.SCREEN_HEIGHT);
        }

    }

    /**
     * Two passes over levelTable: the first counts matches to size the array, the second fills it.
     * A row is added once per matching id, so a repeated id adds the same row twice. With no
     * match, the array is empty and clockTick is 0.
     */
    private static void filterLevels(int[] id) {
        int index = 0;

        for (int i = 0; i < levelTable.length; i++) {
            for (int j = 0; j < id.length; j++)
                if (id[j] == levelTable[i][0])
                    index++;

        }

        // The pager length always equals the array length built here.
        clockTick = index;
        altMenuIds = new int[index][];
        index = 0;

        // The stored rows are the same array objects as in levelTable, and their order follows the
        // table, not the id list.
        for (int i = 0; i < levelTable.length; i++) {
            for (int j = 0; j < id.length; j++)
                if (id[j] == levelTable[i][0]) {
                    altMenuIds[index] = levelTable[i];
                    index++;
                }

        }

    }

    /**
     * In-game screen. Event 1 advances the game through updateGameState and handles leaving with
     * key 18; event 2 paints according to activeLane.
     */
    private static void updateMainMenu(int e) throws Exception {

        if (e == 0) {

            setSoftKeys(-1, -2);
            // Eight wait ticks are set on every entry to the screen.
            waitTicks = 8;
            clearPendingSound();
        }

        if (e == 1) {

            int i = getKey();

            // On a boss stage only key 18 is handled: it leaves to state 14 with a countdown of
            // 15, and the game state is not advanced.
            if (isBossStage) {
                if (i == 18) {
                    countdown = 0xf;
                    setPendingState(14);
                    playSound(0, 4, false);
                }
            } else {
                // While loading, key events neither advance the game nor leave the screen.
                if (isLoading) {

                    return;

                }

                // The game advances before the key check, so leaving with key 18 happens after
                // that tick's update. Key 18 is ignored while activeLane is 2.
                updateGameState();
                if ((i == 18) && (activeLane != 2)) {
                    flags[5] = 1;
                    countdown = 0xf;
                    setPendingState(14);
                    playSound(0, 4, false);
                }
            }

        }

        if (e == 2) {

            if (isLoading) {
                return;

            }

            // Lanes 1, 0, 4, 5, 6, 15, 17, 19, 20 and 21 draw the table with any pending message;
            // lane 2 draws the round view and lane 8 the dealing table. Any other lane paints
            // nothing.
            switch (activeLane) {
                case 1:
                    drawTable();
                    drawFrame();

                    // The pending message is shown only when hasPendingText is set and fontPath is
                    // non-empty.
                    if (hasPendingText && fontPath.compareTo("") != 0)
                        showMessage(-1, fontPath,
                                frameIndex,
                                frameLimit);
                    break;

                case 2:
                    paintRound();
                    break;

                case 0:
                case 4:
                case 5:
                case 6:
                case 15:
                case 17:
                case 19:
                case 20:
                case 21:
                    drawTable();
                    drawFrame();
                    if (hasPendingText && fontPath.compareTo("") != 0)
                        showMessage(-1, fontPath,
                                frameIndex,
                                frameLimit);
                    break;

                case 8:
                    paintTable();
                    break;

            }

        }

    }

    /**
     * The two non-player lists are created only when null, but the four seat lanes are always
     * replaced. Called from startGame after resetGame has nulled everything, so every list starts
     * new.
     */
    private static void initDecks() {

        if (activeSlot == null)
            activeSlot = new ItemList();

        if (aiPlayer == null)
            aiPlayer = new ItemList();

        // Seats 4 and 5 keep these lists apart from the player lanes, which use seats 0 to 3.
        for (int i = 0; i < 4; i++)
            lanes[i] = new ItemList();
        activeSlot.seat = 4;
        aiPlayer.seat = 5;
        // The deck must be filled before prepare runs on it.
        shuffleDecks();

        activeSlot.prepare();

    }

    /**
     * Fills activeSlot with cards in random order, by inserting each card at a random position.
     */
    private static void shuffleDecks() {
        // Seeding from the clock makes each deal differ between games.
        random.setSeed(System.currentTimeMillis());

        int j = 0;

        // The composition comes from cardPool only in state 1 without the extra menu; otherwise
        // composition 0 is used. A value other than 0 or 1 adds no cards.
        if (getState() == 1 && !hasExtraMenu)
            j = cardPool[currentWorld][currentStage][10];

        switch (j) {
            // For each second value 1 to 4, one card with first value 0 and two of each first
            // value 1 to 12 are added: 4 * 25 = 100 cards. Four each of (13, 0) and (14, 0) are
            // then added, giving 108.
            case 0:
                for (int i = 1; i < 5; i++) {

                    addCard(activeSlot, 0, i);
                    for (int k = 1; k <= 12; k++) {
                        addCard(activeSlot, k, i);
                        addCard(activeSlot, k, i);

                    }

                }

                for (int k = 0; k < 4; k++) {
                    addCard(activeSlot, 13, 0);
                    addCard(activeSlot, 14, 0);

                }
                break;

            // Four (13, 0) cards, then for each second value 1 to 4, one 0, two each of 1 to 5 and
            // two each of 10 to 12: 4 + 4 * 17 = 72 cards.
            case 1:
                for (int k = 0; k < 4; k++)
                    addCard(activeSlot, 13, 0);

                for (int i = 1; i < 5; i++) {

                    addCard(activeSlot, 0, i);

                    for (int k = 1; k <= 5; k++) {
                        addCard(activeSlot, k, i);
                        addCard(activeSlot, k, i);

                    }

                    for (int k = 10; k <= 12; k++) {
                        addCard(activeSlot, k, i);
                        addCard(activeSlot, k, i);

                    }

                }

                break;

        }

    }

    // inserts the card at a random position of the list
    private static void addCard(ItemList itemList, int suit, int Rank) {
        int random;
        // An empty list uses position 0 to avoid a modulo by zero. Otherwise nextInt can be
        // negative and % keeps its sign, so abs brings the position into 0 to size - 1. For
        // example, -7 % 5 is -2, giving position 2. The local variable hides the field, hence the
        // qualified GameScreen.random.
        if (itemList.size == 0)
            random = 0;
        else
            random = Math.abs(GameScreen.random.nextInt() % itemList.size);

        itemList.addItem(suit, Rank, random);
    }

    /**
     * Creates the four players and cross-links each one with its lane (hand and cursor), giving it
     * a seat of 0 to 3, the base level, no selected card and zero points and penalties. The player
     * type is then picked by the first true condition among autoPlay, hasFlag64, hasFlagEight and
     * hasFlagSixteen, with a default otherwise.
     */
    private static void createTeams() {

        for (int i = 0; i < 4; i++) {
            players[i] = new Item();
            players[i].hand = lanes[i];
            lanes[i].cursor = players[i];

            players[i].seat = 0 + i;
            players[i].hand.seat = players[i].seat;
            players[i].level = baseLevel;
            players[i].selectedCard = -1;
            players[i].points = 0;
            players[i].penalties = 0;
            setPlayerFlag(i, true);

            // With autoPlay, types are copied from cardIndexes. In the other modes seat 0 is
            // always type 0.
            if (autoPlay) {
                players[i].playerType = cardIndexes[i];
            } else if (hasFlag64()) {
                if (i == 0) {
                    players[i].playerType = 0;
                } else {
                    if (coins2[i] > coinLimit)
                        players[i].playerType = 2;
                    else
                        players[i].playerType = 1;

                }

            } else if (hasFlagEight()) {
                // Here seats 1 and 3 become type 2 and seat 2 type 1. In the hasFlagSixteen mode
                // only seat 1 is type 2, and with no flag all other seats are type 1.
                if (i == 0) {
                    players[i].playerType = 0;
                } else {
                    if (i != 2)
                        players[i].playerType = 2;
                    else
                        players[i].playerType = 1;

                }

            } else if (hasFlagSixteen()) {
                if (i == 0) {
                    players[i].playerType = 0;
                } else {
                    if (i == 1)
                        players[i].playerType = 2;
                    else
                        players[i].playerType = 1;

                }

            } else if (i == 0) {
                players[i].playerType = 0;
            } else {
                players[i].playerType = 1;
            }

            players[i].name = labels[i];
            // Type 2 players skip startRound.
            if (players[i].playerType != 2)
                players[i].startRound();

        }

    }

    private static void setBaseLevel(int level) {
        baseLevel = level;
    }

    /**
     * Starts a new game. resetGame must run first so that the null checks below create fresh
     * objects, and initDecks must run before createTeams, because createTeams links players to the
     * lanes that initDecks creates.
     */
    private static void startGame() {
        activePlayer = 0;
        lastStage = -1;
        resetGame();

        // Progress is saved only in state 1 with macroY and selRow both 0 and selOffset other than
        // 3.
        if (getState() == 1 && macroY == 0 && selRow == 0 && selOffset != 3) {
            setBonusKey(3);
            saveProgress(0, progressByte, true);
        }

        directionClockwise = true;
        // The deck is built and shuffled before the players are seated.
        initDecks();
        createTeams();
        actionCount = 0;
        clearSelection();

        resetDelay();
        // j counts seats whose type is not 2. Those seats get bidValue 7 when paused or in state
        // 3, otherwise 4 with the extra menu or 5. When exactly two seats remain, flag 8 is
        // cleared.
        int j = 0;
        for (int i = 0; i < 4; i++) {
            if (players[i].playerType == 2) {
                bidValue[i] = 0;
            } else {
                if (!paused && getState() != 3) {
                    if (hasExtraMenu)
                        bidValue[i] = 4;
                    else
                        bidValue[i] = 5;
                } else {
                    bidValue[i] = 7;
                }
                j++;
            }
        }

        if (j == 2)
            setFlags(8, false);
        stepCount = 0;
        stepTimer = 0;

        // resetGame nulled these buttons, so each one is rebuilt here and given its sprite and a
        // centred position.
        if (drawPileButton == null)
            drawPileButton = new Button();
        drawPileButton.setSprite(sprites[18]);

        if (playButton == null)
            playButton = new Button();
        playButton.setSprite(sprites[15]);
        playButton.setPosition(GameLayout.CENTER_X, GameLayout.CENTER_Y + 0);
        if (hintPanel == null) {
            hintPanel = new Button();
            hintPanel.setSprite(sprites[27]);
        }
        hintPanel.setPosition(GameLayout.CENTER_X, GameLayout.CENTER_Y + 0);
        if (downButton == null)
            downButton = new Button();
        downButton.setSprite(sprites[28]);
        downButton.setPosition(GameLayout.CENTER_X, GameLayout.CENTER_Y + 0);
        if (actionButtons == null)
            actionButtons = new Button();
        actionButtons.setSprite(sprites[32]);
        // Unlike the other buttons, actionButtons uses a fixed position rather than the screen
        // centre.
        actionButtons.setPosition(225, 145);
        if (actionMenu == null)
            actionMenu = new Button();
        actionMenu.setSprite(sprites[33]);
        actionMenu.setPosition(GameLayout.CENTER_X, GameLayout.CENTER_Y);
        getText(233);
        if (activeMenu == null)
            activeMenu = new Button();
        activeMenu.setSprite(sprites[19]);
        activeMenu.setPosition(GameLayout.CENTER_X, GameLayout.CENTER_Y + 0);
        activeMenu.setAnimation(-1, -1);
        // The turn phase starts at 0 for every new game.
        setPhase(0);

        roundStarted = true;

        // If seat 0 is type 2 the turn advances at once; the input flags below are reset only
        // after that call.
        if (players[0].playerType == 2) {
            advanceTurn();
        }
        humanCanAct = false;
        actionLocked = false;
        awaitingInput = false;
        bonusCount = 0;

    }

    /**
     * Drops every object of the previous game, including all Card.instances, and clears message
     * texts, timers and the active team. startGame relies on this to build fresh objects.
     */
    private static void resetGame() {
        activeSlot = null;
        aiPlayer = null;

        for (int i = 0; i < 4; i++) {
            lanes[i] = null;
            players[i] = null;
        }

        // Clearing every Card.instances slot leaves no card panel from the previous game.
        for (int i = 0; i < Card.instances.length; i++)
            Card.instances[i] = null;

        activePanel = null;
        playButton = null;
        drawPileButton = null;
        activeMenu = null;
        hintPanel = null;
        downButton = null;
        actionButtons = null;
        actionMenu = null;
        dialogText = "";
        dialogTimer = 0;
        errorMessage = "";
        messageTimer = 0;
        hintMessage = "";
        pendingFooterRow = 0;
        hintText = "";
        delayTicks = 0;
        activeTeam = null;

    }

    /**
     * Pending phase changes are applied before dispatching, so each lane handler sees the current
     * phase. Lanes 4 and 18, and any lane not listed, do nothing here.
     */
    private static void updateGameState() {
        applyPendingPhase();

        switch (activeLane) {

            case 8:
                animateDeal();
                break;

            case 0:
                tryStartRound();
                break;

            case 2:
                updateMeldState();
                break;

            case 19:
                updatePlayerTurn();
                break;

            case 4:
                break;

            case 5:
                updateSummary();
                break;

            case 6:
                updateDialog();
                break;

            case 18:
                break;

            case 1:
                // The lane-1 checks run in order, and the first one returning true ends this tick.
                if (canContinue2())
                    break;
                if (isRoundOver())
                    break;
                if (tickTurnTimer())
                    break;
                // A set activeTeam triggers end-of-round handling; with no active team the current
                // player simply continues at the end of this case.
                if (activeTeam != null) {
                    if (hasExtraMenu) {
                        setCursor(6, 2);
                        hasExtraMenu = false;
                    } else if (autoPlay) {

                        // In autoPlay, players are ranked and the first seat with choiceSlots 0 is
                        // announced; the method returns after the first announcement.
                        rankPlayers();
                        for (int i = 0; i < 4; i++) {
                            if (choiceSlots[i] == 0) {
                                String s = labels[i];
                                showMessage(-1, formatText(getText(418), new String[]{s}), 1, 19);
                                return;
                            }
                        }
                    } else {
                        // When paused, the end of the round goes to state 31 with no scoring.
                        if (paused) {
                            setPendingState(31);
                            break;
                        }
                        // With columnCount 3, the outcome depends on how many seats are already
                        // type 2. Each restart calls startGame, which rebuilds every player, so
                        // the type-2 marks must be written after it.
                        if (columnCount == 3) {
                            int l = countHumanTeams();
                            // No seat out yet. If seat 0's choice slot is 2 or less, the seat in
                            // slot 3 is announced, the game restarts with that seat marked out,
                            // and bestScore2 takes averageScore. With no seat in slot 3, gameMode
                            // keeps its old value.
                            switch (l) {
                                case 0:
                                    scoreRound();
                                    if (choiceSlots[0] <= 2) {

                                        for (int i = 0; i < 4; i++) {
                                            if (choiceSlots[i] == 3) {
                                                gameMode = i;
                                                break;
                                            }
                                        }
                                        String s = labels[gameMode];
                                        showMessage(-1, formatText(getText(315), new String[]{s}), 1, 20);
                                        resetCounters();
                                        startGame();
                                        players[gameMode].playerType = 2;
                                        bestScore2 = averageScore;
                                        break;
                                    } else {
                                        showMessageWithKey(-1,
                                                429, 1, 19);
                                    }
                                    break;

                                case 1:
                                    scoreRound();
                                    // Keeps the larger value in both fields: bestScore2 40 with
                                    // averageScore 55 makes bestScore2 55, while bestScore2 60
                                    // with averageScore 55 sets averageScore to 60.
                                    if (bestScore2 < averageScore)
                                        bestScore2 = averageScore;
                                    else
                                        averageScore = bestScore2;

                                    // One seat already out. If seat 0's slot is 1 or less, the
                                    // seat in slot 2 (or seat 0 if none) is announced, and after
                                    // the restart both it and the earlier seat in gameMode are
                                    // marked out.
                                    if (choiceSlots[0] <= 1) {
                                        int winner = 0;
                                        for (int i = 0; i < 4; i++) {
                                            if (choiceSlots[i] == 2) {
                                                winner = i;
                                                break;
                                            }
                                        }
                                        String s = labels[winner];
                                        showMessage(-1, formatText(getText(315), new String[]{s}), 1, 20);
                                        resetCounters();
                                        startGame();
                                        players[gameMode].playerType = 2;
                                        players[winner].playerType = 2;
                                        break;
                                    } else {
                                        showMessageWithKey(-1,
                                                429, 1, 19);
                                    }
                                    break;

                                case 2:
                                    scoreRound();
                                    if (bestScore2 < averageScore)
                                        bestScore2 = averageScore;
                                    else
                                        averageScore = bestScore2;

                                    // Two seats out: the closing message depends on whether seat 0
                                    // holds slot 0. With three or more seats out, nothing is
                                    // shown.
                                    if (choiceSlots[0] == 0) {
                                        showMessageWithKey(-1,
                                                348, 1, 19);
                                    } else {
                                        showMessageWithKey(-1,
                                                429, 1, 19);
                                    }

                            }

                        } else {
                            // With columnCount 2, the message likewise depends on seat 0's slot;
                            // any other column count goes to state 30.
                            if (columnCount == 2) {
                                scoreRound();
                                if (choiceSlots[0] == 0)
                                    showMessageWithKey(-1,
                                            349, 1, 19);
                                else
                                    showMessageWithKey(-1,
                                            350, 1, 19);

                            } else {
                                setPendingState(30);
                            }
                        }
                        break;
                    }
                } else if (activeTeam == null) {
                    // No round result yet, so play continues with the current player.
                    updateActivePlayer();
                }
                break;
        }
    }

    // counts the players marked as out (type 2)
    private static int countHumanTeams() {
        // The result ranges from 0 to 4.
        int count = 0;
        for (int i = 0; i < 4; i++) {
            if (players[i].playerType == 2)
                count++;
        }
        return count;
    }

    private static void updatePlayerTurn() {
        // Runs each tick in lane 19. awaitingInput stays true until a confirm key acts on an
        // unlocked card.
        awaitingInput = true;
        // Keys 1, 2, 8 and 14 toggle between playing and passing; with the extra menu they always
        // select playing.
        if (isKeyPressed(1) || isKeyPressed(2) || isKeyPressed(8) || isKeyPressed(14))
            playSelected = hasExtraMenu ? true : !playSelected;

        Item player = players[activePlayer];
        // Keys 11 and 5 confirm. A locked selected card is ignored and input stays open.
        if (isKeyPressed(11) || isKeyPressed(5)) {
            Card card;
            if ((card = player.hand.get(player.selectedCard)).locked)
                return;
            awaitingInput = false;
            if (playSelected) {
                // A card with count 0 plays nothing, but awaitingInput has already been cleared.
                if (card.count > 0) {
                    if (hasHint())
                        showHint(0);
                    beginPlay(player);
                    player.highlighted = false;
                    clearSelection();
                    playCard(player, card);
                    player.selectedCard = -1;
                    setRepaintNeeded(true);
                    player.acted = true;
                    player.waiting = false;
                    // one card left in hand without having called it
                    if (player.hand.size == 1 && !player.calledLast)
                        humanCanAct = true;
                    // When humanCanAct is set, outside phase 4, turnsLeft becomes -1 and phase 5
                    // starts in place of the normal end of turn.
                    if (humanCanAct && turnPhase != 4) {
                        player.turnsLeft = -1;
                        setPhase(5);
                        return;
                    }
                    // Otherwise a positive turnsLeft is decremented and phase 1 follows, except in
                    // phase 4, where the phase is left unchanged.
                    if (player.turnsLeft > 0)
                        player.turnsLeft--;
                    if (turnPhase != 4) {
                        setPhase(1);
                        return;
                    }
                }
            } else {
                // Passing always skips the turn and moves to phase 1, even in phase 4.
                player.acted = true;
                player.waiting = false;
                player.skipTurn();
                setPhase(1);
            }
        }
    }

    /**
     * The only writer of turnPhase in this class.
     */
    private static void setPhase(int phase) {
        turnPhase = phase;
    }

}
