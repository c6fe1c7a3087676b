/*
 * Holds all game state in static fields and drives two screens, help and the card table, through
 * update methods called with a phase: 0 enters, 1 reads input, 2 draws and 3 leaves. On the help
 * screen a menu choice filters helpPages into visibleHelpPages, which drawHelpPage renders one
 * page at a time. startRound rebuilds the piles, seats and sprites for a new round. State changes
 * are queued with setPendingState and only take effect when applyPendingState runs at the start of
 * the next updateState tick, which also resets that state's counters. updateState then dispatches
 * on state, and state 1 also decides what follows the end of a round.
 */
import java.util.Random;

public final class Game extends Viewport implements HudLayout, ScreenLayout {
    public static int selectedOption;
    public static boolean classicRules = false;
    public static int stateTimer;
    public static int screenMode;
    /**
     * Indices 0, 1 and 5 are written here; 5 is set to 1 when the player quits the table screen
     * outside the results state.
     */
    public static int[] gameFlags = new int[15];
    /**
     * Only the low 28 bits of an entry are compared as the item id on the help screen; the top
     * four bits are masked off.
     */
    public static int[] menuItems = new int[30];
    public static int cursor;
    public static int menuTop;
    public static final int[] mainMenuItems;
    public static final int[] screenFrames;
    public static int lastKeyCode;
    public static int dialogDirection;
    public static int z;
    public static int pendingEvent;
    public static boolean fullRedraw;
    public static int[] savedPlayerTypes;
    public static boolean digitalSoundEnabled;
    public static int transitionDelay;
    public static int animFrameDelay;
    public static int savedFrame;
    public static int helpPageIndex;
    public static boolean viewingHelpPage;
    public static int helpSelection;
    public static boolean leftArrowPressed;
    public static boolean rightArrowPressed;
    /**
     * The first entry of each row is a title text id, used both to filter pages and as the page's
     * drawn title.
     */
    public static final int[][] helpPages;
    static Sprite leftArrowSprite;
    static Sprite rightArrowSprite;
    /**
     * Rebuilt by selectHelpPages and indexed by helpPageIndex; it holds references to rows of
     * helpPages, not copies.
     */
    public static int[][] visibleHelpPages;
    /**
     * Doubles as the number of visible help pages: it is set to 21 on entering help and then to
     * the filtered count, and bounds both paging and the dot row.
     */
    public static int bonusCount;
    public static Random random;
    /**
     * One hand per seat, recreated every round and linked both ways to the matching Player in
     * setupPlayers.
     */
    public static Placement[] boards;
    public static Placement activeItem;
    public static Placement currentTrack;
    public static Unit activeTrick;
    public static int activePlayerIndex;
    public static boolean showFlagButton;
    public static Player[] players;
    public static int state;
    public static int cardIndexInHand;
    public static int animFrame;
    public static int currentPlayer;
    public static boolean roundStarted;
    public static boolean roundFinished;
    public static Sprite cornerSprite;
    public static Sprite panelSprite;
    public static Sprite overlaySprite;
    public static boolean lastCardWindow;
    public static boolean drawPending;
    public static int startingScore;
    public static int eliminatedPlayer;
    public static int highScore;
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
    /**
     * Cards to deal per seat: 0 for an empty seat, otherwise 4, 5 or 7 depending on the rules
     * chosen in startRound.
     */
    public static int[] handSizes;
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
    static int roundNumber;
    static int roundScore;
    static int targetScore;
    public static boolean restoringGame;
    public static int matchIndex;
    static int ratingThreshold;
    static int roundIndex;
    public static final int[] cardValues;
    static int[] cardSlots;
    public static boolean tutorialShown;
    public static boolean hintsEnabled;
    public static int bonusPoints;
    public static int penaltyPoints;
    public static int roundPoints;
    static byte soundLevel;
    static int musicId;
    public static boolean gameSuspended;
    public static boolean messagePending;
    public static String messageText;
    public static int messageType;
    public static int messageNextState;
    public static boolean tutorialMode;
    public static boolean demoMode;
    public static int worldIndex;
    public static int levelIndex;
    public static int challengeType;
    /**
     * Entry [worldIndex][levelIndex][10] picks the pile layout used by fillDeck.
     */
    static int[][][] levelData;
    public static String[] playerNames;
    public static SpriteSheet[] sprites;
    public static boolean needsRedraw;

    // Phase 0 enters the help screen, 1 handles input, 2 draws, 3 leaves.
    private void updateHelpScreen(int phase) throws Exception {
        // Entering saves the current frame of sprites[2] in savedFrame, so that phase 3 can put it
        // back after the help screen has forced frame 2.
        if (phase == 0) {
            openMenu(16, screenFrames, 4);
            if (!digitalSoundEnabled) {
                loadImage(41, true);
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
                leftArrowSprite.setFrame(4, -1);
            }
            if (rightArrowSprite == null) {
                rightArrowSprite = new Sprite();
                rightArrowSprite.setSheet(sprites[11]);
                rightArrowSprite.setFrame(5, -1);
            }
            // Before any topic is chosen the page count is 21, which drawHelpPage uses for its dot
            // row.
            bonusCount = 21;
            helpPageIndex = 0;
            savedFrame = sprites[2].currentFrame;
            sprites[2].currentFrame = 2;
        }
        if (phase == 3) {
            sprites[2].currentFrame = savedFrame;
        }
        if (phase == 1) {
            // The key sources are ORed into one value, so each comparison below only matches when
            // a single code is present.
            int keys = pollSoftKeys() | pollDirectionKeys() | pollFireKeys();
            // Menu keys are only polled while the topic list is shown, so they cannot interfere
            // with paging.
            if (!viewingHelpPage) {
                keys |= pollMenuKeys();
            }
            if (!viewingHelpPage) {
                updateMenuCursor();
                // Codes 5 and 11 open the item under the cursor; code 19 clears the keys and
                // switches to screen 11.
                if (keys != 5 && keys != 11) {
                    if (keys == 19) {
                        clearKeys();
                        changeScreen(11);
                    }
                } else {
                    playSound(0, 4, false);
                    viewingHelpPage = true;
                    // Item 41 leaves the help screen: it clears three game flags and resets the
                    // cursor, and sets helpSelection to 41 so phase 2 stops drawing this screen.
                    if ((menuItems[cursor] & 0xfffffff) == 41) {
                        helpSelection = 41;
                        viewingHelpPage = false;
                        cursor = 0;
                        gameFlags[5] = 0;
                        gameFlags[0] = 0;
                        gameFlags[1] = 0;
                        returnToMainMenu();
                    } else if ((menuItems[cursor] & 0xfffffff) == 42) {
                        // Each remaining item keeps only the pages whose title id matches; for
                        // example item 42 keeps the rows whose first entry is 149.
                        selectHelpPages(new int[]{149});
                    } else if ((menuItems[cursor] & 0xfffffff) == 43) {
                        selectHelpPages(new int[]{165});
                    } else if ((menuItems[cursor] & 0xfffffff) == 44) {
                        selectHelpPages(new int[]{141});
                    } else if ((menuItems[cursor] & 0xfffffff) == 45) {
                        selectHelpPages(new int[]{145});
                    } else if ((menuItems[cursor] & 0xfffffff) == 61) {
                        selectHelpPages(new int[]{61});
                    } else if ((menuItems[cursor] & 0xfffffff) == 2) {
                        selectHelpPages(new int[]{2});
                    }
                }
                // The menu branch always requests a repaint, even when no key was pressed, because
                // updateMenuCursor may have moved the cursor.
                requestRepaint(true);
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
                clearKeys();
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
                    // The menu starts a quarter of screenHeight below halfHeight; with a
                    // screenHeight of 320 and a halfHeight of 160 that is y = 240.
                    drawMenu(Viewport.graphics, HudLayout.halfHeight + (HudLayout.screenHeight >> 2) + 0, 4);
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
            sprites[7].draw(Viewport.graphics, 0, 0, 0, 0);
        } else {
            Viewport.setColor(16711680);
            Viewport.fillRect(Viewport.graphics, 0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
        }
        sprites[12].draw(Viewport.graphics, 0, 0, 0, 0);
        sprites[12].getCellWidth(0);
        int rowHeight = sprites[12].getCellHeight(0);
        // The title text id is the first entry of the current visible page row.
        int titleId = visibleHelpPages[helpPageIndex][0];
        sprites[2].setStyle(2);
        sprites[2].drawString(Viewport.graphics, getText(titleId), ScreenLayout.halfWidth, (titleBarHeight >> 1) + 3, 3);
        sprites[2].setStyle(0);
        drawHelpText(helpPageIndex, 5, 5, ScreenLayout.screenWidth - 20, rowHeight);
        int dotWidth;
        // Each dot takes its cell width plus a 2-pixel gap, minus the trailing gap. With 6-pixel
        // dots and 4 pages the row is 8*4-2 = 30 pixels wide and starts 15 pixels left of centre.
        int dotsWidth = ((dotWidth = sprites[12].getCellWidth(3)) + 2) * bonusCount - 2;
        int dotsLeft = ScreenLayout.halfWidth - (dotsWidth >> 1);
        // One dot per page, the current page highlighted.
        for (int page = 0; page < bonusCount; page++) {
            // The dots sit 9 pixels above the bottom of the frame cell's height.
            sprites[12].draw(Viewport.graphics, 3, dotsLeft + page * (dotWidth + 2), rowHeight - 9, 0);
        }
        // Frame 2 is drawn over the current page's dot to mark it.
        sprites[12].draw(Viewport.graphics, 2, dotsLeft + helpPageIndex * (dotWidth + 2), rowHeight - 9, 0);
        // The left arrow is hidden on the first page; leftArrowPressed picks the pressed frame
        // over the normal one.
        if (helpPageIndex != 0) {
            if (leftArrowPressed) {
                sprites[11].draw(Viewport.graphics, 48, 15, ScreenLayout.halfHeight, 0);
            } else {
                sprites[11].draw(Viewport.graphics, 15, 15, ScreenLayout.halfHeight, 0);
            }
        }
        // The right arrow is hidden on the last page; the early return only skips drawing the
        // unpressed frame after the pressed one has been drawn.
        if (helpPageIndex != bonusCount - 1) {
            if (rightArrowPressed) {
                sprites[11].draw(Viewport.graphics, 49, ScreenLayout.screenWidth - 15, ScreenLayout.halfHeight, 0);
                return;
            }
            sprites[11].draw(Viewport.graphics, 16, ScreenLayout.screenWidth - 15, ScreenLayout.halfHeight, 0);
        }
    }

    // Keeps the help pages whose first entry is one of the given ids.
    private static void selectHelpPages(int[] ids) {
        // The first pass counts the matches so that the array can be sized exactly; the second
        // pass fills it in the same order.
        int count = 0;
        for (int page = 0; page < helpPages.length; page++) {
            for (int id = 0; id < ids.length; id++) {
                // Pages keep their order in helpPages, not the order of ids. An id listed twice
                // would add the same page twice.
                if (ids[id] == helpPages[page][0]) {
                    count++;
                }
            }
        }
        bonusCount = count;
        visibleHelpPages = new int[count][];
        int next = 0;
        for (int page = 0; page < helpPages.length; page++) {
            for (int id = 0; id < ids.length; id++) {
                if (ids[id] == helpPages[page][0]) {
                    visibleHelpPages[next] = helpPages[page];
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
            prepareGameScreen();
        }
        if (phase == 1) {
            int softKeys = pollSoftKeys();
            // In demo mode the game logic is not stepped here; only code 18 (soft plus fire keys)
            // is watched, to leave for screen 14.
            if (demoMode) {
                if ((softKeys | pollFireKeys()) == 18) {
                    transitionDelay = 15;
                    changeScreen(14);
                    playSound(0, 4, false);
                }
            } else if (!gameSuspended) {
                int keys = softKeys | pollGameKeys() | pollFireKeys();
                // The game advances one tick before the quit key is checked, so the tick in which
                // quit is pressed still runs.
                updateState();
                // Quitting is refused while the results are shown (state 2); otherwise it sets
                // flag 5 and leaves for screen 14 after a delay of 15.
                if (keys == 18 && state != 2) {
                    gameFlags[5] = 1;
                    transitionDelay = 15;
                    changeScreen(14);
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
                    drawTable();
                    drawHands();
                    if (messagePending && messageText.compareTo("") != 0) {
                        showMessage(-1, messageText, messageType, messageNextState);
                        return;
                    }
                    break;
                case 2:
                    drawResults();
                    return;
                case 8:
                    drawScores();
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
        activeItem.id = 4;
        currentTrack.id = 5;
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
        if (getGameMode() == 1 && !tutorialMode) {
            layout = levelData[worldIndex][levelIndex][10];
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
        pile.insert(value, color, position);
    }

    /**
     * Builds a Player for each seat and binds it to the seat's hand from setupPiles, so it must
     * run after setupPiles. The seat number becomes the hand id.
     */
    private static void setupPlayers() {
        for (int seat = 0; seat < 4; seat++) {
            players[seat] = new Player();
            players[seat].hand = boards[seat];
            boards[seat].player = players[seat];
            players[seat].seat = 0 + seat;
            players[seat].hand.id = players[seat].seat;
            players[seat].score = startingScore;
            players[seat].selectedCard = -1;
            players[seat].turnCount = 0;
            players[seat].drawnCount = 0;
            resetPlayer(seat, true);
            // Player types: 0 human, 1 computer, 2 empty seat.
            if (restoringGame) {
                players[seat].type = savedPlayerTypes[seat];
            } else if (isRatedMatch()) {
                if (seat == 0) {
                    players[seat].type = 0;
                } else if (playerRatings[seat] > ratingThreshold) {
                    players[seat].type = 2;
                } else {
                    players[seat].type = 1;
                }
            } else if (isTeamMatch()) {
                if (seat == 0) {
                    players[seat].type = 0;
                } else if (seat != 2) {
                    players[seat].type = 2;
                } else {
                    players[seat].type = 1;
                }
            } else if (isDuelMatch()) {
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
        if (getGameMode() == 1 && matchIndex == 0 && roundIndex == 0 && musicId != 3) {
            setMusicId(3);
            playMusic(0, soundLevel, true);
        }
        roundStarted = true;
        setupPiles();
        setupPlayers();
        turnStartPlayer = 0;
        resetTable();
        layoutHands();
        int activeCount = 0;
        for (int seat = 0; seat < 4; seat++) {
            if (players[seat].type == 2) {
                handSizes[seat] = 0;
            } else {
                // Classic rules or game mode 3 deal 7 cards; otherwise the tutorial deals 4 and
                // normal play deals 5.
                if (!classicRules && getGameMode() != 3) {
                    if (tutorialMode) {
                        handSizes[seat] = 4;
                    } else {
                        handSizes[seat] = 5;
                    }
                } else {
                    handSizes[seat] = 7;
                }
                activeCount++;
            }
        }
        // With exactly two occupied seats, option 8 is turned off.
        if (activeCount == 2) {
            setOption(8, false);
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
        drawPileSprite.setPosition(ScreenLayout.halfWidth, ScreenLayout.halfHeight + 0);
        if (discardPileSprite == null) {
            discardPileSprite = new Sprite();
        }
        discardPileSprite.setSheet(sprites[15]);
        discardPileSprite.setPosition(ScreenLayout.halfWidth, ScreenLayout.halfHeight);
        if (directionSprite == null) {
            directionSprite = new Sprite();
            directionSprite.setSheet(sprites[27]);
        }
        directionSprite.setPosition(ScreenLayout.halfWidth, ScreenLayout.halfHeight + 0);
        if (effectSprite == null) {
            effectSprite = new Sprite();
        }
        effectSprite.setSheet(sprites[28]);
        effectSprite.setPosition(ScreenLayout.halfWidth, ScreenLayout.halfHeight + 0);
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
        highlightSprite.setPosition(ScreenLayout.halfWidth, ScreenLayout.halfHeight + 0);
        highlightSprite.setFrame(-1, -1);
        // Dealing state 0 is only queued here; it takes effect on the next updateState tick.
        setPendingState(0);
        dealing = true;
        // If seat 0 is empty there is no human at the table, so spectating starts.
        if (players[0].type == 2) {
            startSpectating();
        }
        lastCardWindow = false;
        drawPending = false;
        choosingCard = false;
        activePlayerIndex = 0;
        lastCardLocked = false;
    }

    /**
     * Drops every per-round object and clears the Unit pool. The four message slots are reset to
     * empty strings with zero timers, and the round winner is cleared.
     */
    private static void clearRound() {
        activeItem = null;
        currentTrack = null;
        for (int seat = 0; seat < 4; seat++) {
            boards[seat] = null;
            players[seat] = null;
        }
        for (int n = 0; n < Unit.pool.length; n++) {
            Unit.pool[n] = null;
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
        roundWinner = null;
    }

    private static void updateState() {
        // A state queued in the previous tick is applied first, so the switch below always sees
        // the current state.
        applyPendingState();
        switch (state) {
            case 0:
                updateDealing();
                // Keys are cleared while dealing, so input given during the deal is discarded.
                clearKeys();
                return;
            case 1:
                // The last-card key is read only when a human player has the turn. In the tutorial
                // it is read only when no draws are pending, and with 20 or more cards it is read
                // only when no draws are pending. In every other case, including when
                // lastCardLocked is set, a pressed key is consumed and ignored.
                if (!tutorialMode && players[currentPlayer].type == 0 || players[currentPlayer].type == 0 && players[currentPlayer].pendingDraws <= 0) {
                    if (!lastCardLocked) {
                        if ((players[currentPlayer].hand.size < 20 || players[currentPlayer].pendingDraws <= 0) && players[currentPlayer].type == 0) {
                            lastCardPressed = isLastCardKeyPressed();
                        }
                    } else {
                        lastCardPressed = false;
                        if (isLastCardKeyPressed()) {
                            clearKeys();
                        }
                    }
                } else {
                    lastCardPressed = false;
                    if (isLastCardKeyPressed()) {
                        clearKeys();
                    }
                }
                if (lastCardPressed) {
                    // lastCardKeyUsed records that the key was ever pressed, even outside the
                    // window.
                    lastCardKeyUsed = true;
                }
                // A call made while the window is open is handled at once and ends the tick.
                if (lastCardWindow && lastCardPressed) {
                    lastCardPressed = false;
                    lastCardCalled = true;
                    updateLastCardCall();
                    return;
                }
                // The draw, pause and turn handlers run in this order, and each one returns true
                // when it has used the tick.
                if (handleDrawInput()) {
                    return;
                }
                if (handlePauseInput()) {
                    return;
                }
                if (handleTurnInput()) {
                    return;
                }
                if (roundWinner != null) {
                    // A tutorial round ends with hint 6 and then leaves tutorial mode, so the next
                    // round ends normally.
                    if (tutorialMode) {
                        showHint(6, 2);
                        tutorialMode = false;
                        return;
                    }
                    // When restoring a game, the seat ranked 0 is named in text 418, and the
                    // message then leads to state 19.
                    if (restoringGame) {
                        rankPlayers();
                        for (int seat = 0; seat < 4; seat++) {
                            if (playerRanks[seat] == 0) {
                                String[] args = {playerNames[seat]};
                                String text = Viewport.formatText(getText(418), args);
                                clearKeys();
                                showMessage(-1, text, 1, 19);
                                return;
                            }
                        }
                        return;
                    }
                    if (classicRules) {
                        changeScreen(31);
                        return;
                    }
                    // Elimination challenge: the number of empty seats tells which round of
                    // eliminations has been reached.
                    if (challengeType == 3) {
                        int emptySeats;
                        if ((emptySeats = countEmptySeats()) == 0) {
                            rankRemainingPlayers();
                            // With all four seats playing, if seat 0 ranks in the top three, the
                            // seat ranked 3 is eliminated. For ranks [1,0,3,2] that is seat 2.
                            if (playerRanks[0] <= 2) {
                                for (int seat = 0; seat < 4; seat++) {
                                    if (playerRanks[seat] == 3) {
                                        eliminatedPlayer = seat;
                                        break;
                                    }
                                }
                                String[] args = {playerNames[eliminatedPlayer]};
                                showMessage(-1, Viewport.formatText(getText(315), args), 1, 20);
                                prepareNextRound();
                                // The seat is emptied only after startRound, because setupPlayers
                                // assigns every seat's type again.
                                startRound();
                                players[eliminatedPlayer].type = 2;
                                highScore = roundScore;
                                return;
                            }
                        } else if (emptySeats == 1) {
                            rankRemainingPlayers();
                            // highScore keeps the larger of the two scores and roundScore is
                            // raised to match it, so roundScore never drops below earlier rounds.
                            if (highScore < roundScore) {
                                highScore = roundScore;
                            } else {
                                roundScore = highScore;
                            }
                            // With one seat empty, if seat 0 ranks 0 or 1, the seat ranked 2 is
                            // eliminated as well and both seats are emptied for the new round.
                            if (playerRanks[0] <= 1) {
                                int eliminated = 0;
                                for (int seat = 0; seat < 4; seat++) {
                                    if (playerRanks[seat] == 2) {
                                        eliminated = seat;
                                        break;
                                    }
                                }
                                String[] args = {playerNames[eliminated]};
                                showMessage(-1, Viewport.formatText(getText(315), args), 1, 20);
                                prepareNextRound();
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
                            rankRemainingPlayers();
                            if (highScore < roundScore) {
                                highScore = roundScore;
                            } else {
                                roundScore = highScore;
                            }
                            if (playerRanks[0] == 0) {
                                showTextMessage(-1, 348, 1, 19);
                                return;
                            }
                        }
                        // Every case in which seat 0 ranks too low to continue ends here with text
                        // 430.
                        showTextMessage(-1, 430, 1, 19);
                        return;
                    }
                    // In challenge type 2, the message depends only on whether seat 0 ranked
                    // first.
                    if (challengeType == 2) {
                        rankRemainingPlayers();
                        if (playerRanks[0] == 0) {
                            showTextMessage(-1, 349, 1, 19);
                            return;
                        }
                        showTextMessage(-1, 350, 1, 19);
                        return;
                    }
                    changeScreen(30);
                    return;
                }
                // With no winner yet, play continues with the next turn step.
                if (roundWinner == null) {
                    updateTurn();
                    return;
                }
                break;
            case 2:
                updateResults();
                return;
            case 3:
                return;
            case 4:
                return;
            case 5:
                updateLastCardCall();
                return;
            case 6:
                updateColorChoice();
                return;
            case 8:
                updateScores();
                return;
            case 15:
                return;
            case 18:
                return;
            case 19:
                // Unlike the other cases, card selection breaks out of the switch instead of
                // returning; nothing follows the switch, so the effect is the same.
                updateCardSelection();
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
     * and it has a count above 0; an unconfirmed choice just ends the turn.
     */
    private static void updateCardSelection() {
        choosingCard = true;
        updateCardCursor();
        // The tutorial always counts as confirmed, both before and after a card is chosen.
        if (tutorialMode) {
            playConfirmed = true;
        }
        Player player = players[currentPlayer];
        if (isCardChosen()) {
            if (tutorialMode) {
                playConfirmed = true;
            }
            Unit card;
            // A disabled card is ignored and selection stays open.
            if ((card = player.hand.getCard(player.selectedCard)).disabled) {
                return;
            }
            choosingCard = false;
            if (playConfirmed) {
                // A card with a count of 0 is not played; the keys are cleared and the state does
                // not change.
                if (card.count > 0) {
                    if (effectsEnabled()) {
                        playEffect(0);
                    }
                    clearHighlights(player);
                    player.highlighted = false;
                    resetTable();
                    playCard(player, card);
                    player.selectedCard = -1;
                    invalidateTable(true);
                    player.turnDone = true;
                    player.waiting = false;
                    // The last-card window opens when one card remains and it has not already been
                    // called.
                    if (player.hand.size == 1 && !player.calledLastCard) {
                        lastCardWindow = true;
                    }
                    // A queued state 4 takes priority over the last-card state. Otherwise an open
                    // window sets skipCounter to -1 and queues state 5.
                    if (lastCardWindow && pendingState != 4) {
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
                clearKeys();
                return;
            }
            // Without confirmation the player ends the turn without playing a card.
            player.turnDone = true;
            player.waiting = false;
            player.endTurn();
            setPendingState(1);
            clearKeys();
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
            invalidateTable(true);
        }
        switch (pendingState) {
            case 0:
                turnStartPlayer = currentPlayer;
                break;
            case 2:
                resetResults();
                playMusic(0, soundLevel, true);
                resultTimer = 0;
                break;
            case 4:
                drawStep = 0;
                // A human draws with source 0 and any other player with source 1; drawStep and the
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
                lastCardTimer = 50;
                break;
            case 6:
                colorSelection = 0;
                break;
            case 8:
                scoreRow = 0;
                scoreTimer = 0;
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
}
