/**
 * Drives a card game's screen state machine and its step-by-step resource loading. Every frame,
 * updateFrame runs the current state's handler, chosen by screenId in runState, through its enter,
 * update, paint and leave steps. States never switch mid-frame: setPendingState records the target
 * and the swap happens at the end of updateFrame. setCursor routes through loading state 4 and
 * parks the real target in cursorCol2 until applyPendingState sees loading finish. initMenu picks
 * a loading sequence and its length, and each runMenuStep call performs one step, filling the
 * shared static sprites array and loading or freeing resources.
 */
public final class GameScreen extends BaseCanvas implements HudLayout, GameLayout
{
    /**
     * Previous screenId, recorded when updateFrame applies a transition; -1 after resetState.
     */
    public static int mode;
    /**
     * Id of the running state, dispatched by runState; an id with no case there only logs.
     */
    public static int screenId;
    /**
     * State requested for the next frame, or -1 when none is pending; updateFrame copies it into
     * screenId at the end of the frame.
     */
    public static int cursorY4;
    /**
     * True while a transition is pending; it suppresses this frame's paint step and makes
     * updateFrame run the leave step and switch.
     */
    public static boolean isPaused;
    /**
     * Makes the next updateFrame reset the per-state counters and run the enter step exactly once.
     */
    public static boolean firstFrame;
    public static boolean vibrateDevice = false;
    /**
     * Frames since the current state was entered; zeroed just before its enter step.
     */
    public static int blinkTick;
    /**
     * Sum of BaseCanvas.frameTime since the current state was entered; updateFrameSlot derives
     * colorIndex from it.
     */
    public static int currentPlayer2;
    /**
     * Focus value handed to runState; enterStep always passes -1.
     */
    public static int focusIndex2 = -1;
    /**
     * Loading sequence chosen by initMenu (0 startup, 1, 2, 3, or 4 which does nothing per step);
     * runMenuStep branches on it.
     */
    public static int deckSize;
    /**
     * Index of the loading step runMenuStep performs next.
     */
    public static int bidCount;
    /**
     * Last step index of the current sequence, so steps 0 to counterI run; an unknown type in
     * initMenu leaves the previous value.
     */
    public static int counterI;
    /**
     * Second argument of setCursor, kept for later use.
     */
    public static int cursorRow2;
    /**
     * State to enter once loading finishes; -1 after applyPendingState hands it on. Loading steps
     * also branch on it.
     */
    public static int cursorCol2;
    public static boolean isLoading;
    public static boolean loaded;
    public static String debugText = "";
    public static int colorIndex;
    public static int selectedCardIndex = -1;
    public static int cardOffset;
    public static int discardPile;
    public static int drawCardFlag;
    public static int turnCount;
    public static int pendingCount;
    public static int pauseItem;
    public static boolean ads = false;
    static Button backMenu;
    static Button optionsMenu;
    public static int subState;
    public static int cursorXPos;
    public static int cursorYPos;
    public static int currentCardIndex;
    public static int columnCount;
    public static int rowCount;
    static int cellWidth;
    public static int cellHeight;
    public static int time;
    public static int cardValue;
    public static int cardCount;
    public static String currentTitle;
    public static int total;
    public static int selectedValue;
    public static int cursorX;
    public static int coinCount;
    int instanceIndex;
    public static int goalCount;
    public static int statTotal;
    public static int timerTotal;
    public static Cursor cursor;
    public static int timerLimit;
    public static int countdown;
    public static Item[] items;
    public static int columnStart;
    public static int headerHeight;
    public static int cardWidth;
    public static int cursorCol;
    public static int cursorRow;
    public static int gameState;
    static int choice;
    public static int maxUnitHp;
    public static int next;
    public static Button activeMenu;
    static int activeSeatCounter;
    public static boolean preserveDirection;
    public static int ownedItems;
    public static int bonusTurns;
    static int frameSelectionInUse;
    public static int backSelected;
    public static int gameType;
    public static int menuIndex;
    static int menuTop;
    public static int optionIndex;
    public static int pageIndex;
    public static int scrollOffset;
    public static int itemCount;
    public static int handSize;
    public static int playerCount;
    public static int roundCount;
    public static int scoreTotal;
    public static int lastCard;
    public static int dealerIndex;
    public static int messageIndex;
    public static int timerValue;
    public static int drawCount;
    static byte transitionType;
    /**
     * One entry per pack object read during startup step 2, each passed through compactRows.
     */
    static int[][][] cardTable;
    static int[][][] cardMap;
    public static boolean busy;
    public static boolean hasExtraMenu;
    public static boolean isPageOpen;
    public static boolean introDone;
    public static int[] menuIdsA;
    public static int[] menuIdsB;
    public static String[] labels;
    public static boolean isQuitPending;
    /**
     * Sprites shared by all states, addressed by fixed slot numbers; some slots alias another
     * slot's sprite instead of holding their own.
     */
    public static Sprite[] sprites;
    static Button mainCursor;
    static Button altCursor;
    /**
     * Built in startup step 1 with 25 entries; entries not set there stay 0.
     */
    static int[] savedOrder;

    /**
     * Clears the pending target and previous-state record and arms the enter step; screenId itself
     * is left as it is.
     */
    private static void resetState() {
        mode = -1;
        cursorY4 = -1;
        isPaused = false;
        firstFrame = true;
        blinkTick = 0;
        currentPlayer2 = 0;
    }

    /**
     * Only requests the switch; the current state finishes its frame first. A second call in the
     * same frame overwrites the first target.
     */
    private static void setPendingState(int pendingState) {
        cursorY4 = pendingState;
        isPaused = true;
        resetFlags();
    }

    /**
     * setCursor must come first, since it sets the pending loading state that the later calls run
     * alongside.
     */
    private static void loadState(int state, int param, int itemCount, int option, boolean flag) {
        setCursor(state, param);
        setOwnedItems(itemCount);
        applyOption(option, true);
        preserveDirection = flag;
    }

    // Switches to the loading state (4), which then moves on to the given state.
    private static void setCursor(int cursorCol, int counter) {
        // cursorCol2 keeps the final target while the pending state points at the loading state.
        cursorCol2 = cursorCol;
        cursorRow2 = counter;
        setPendingState(4);
        // colorIndex is resampled here so the loading state starts on a colour derived from the
        // elapsed time.
        updateFrameSlot();
    }

    /**
     * Every frame-driven call uses focus -1.
     */
    private void enterStep(int step) throws Exception {
        runState(step, -1);
    }

    // Runs the given step (0 = enter, 1 = update, 2 = paint, 3 = leave) of the current state.
    private void runState(int step, int focus) throws Exception {
        focusIndex2 = focus;
        // Each handler receives the step number and decides what to do for it.
        switch (screenId) {
            case 2:
                runStage(step);
                break;
            case 1:
                loadResources(step);
                break;
            case 3:
                runLobby(step);
                break;
            case 4:
                runMenu(step);
                break;
            case 6:
                runSelect(step);
                break;
            case 11:
                runResult(step);
                break;
            case 12:
                handleKey(step);
                break;
            case 14:
                runNetwork(step);
                break;
            case 15:
                updateMainMenu(step);
                break;
            case 16:
                updateState(step);
                break;
            case 17:
                updateGame(step);
                break;
            case 18:
                updateScreen(step);
                break;
            case 19:
                updateLevelSelect(step);
                break;
            case 22:
                updateMenu(step);
                break;
            case 28:
                updateLevelMenu(step);
                break;
            case 29:
                updateStageMenu(step);
                break;
            case 30:
                updateResultScreen(step);
                break;
            case 31:
                updateShopScreen(step);
                break;
            case 32:
                runExtraState(step);
                break;
            case 34:
                updateState2(step);
                break;
            case 35:
                updateInfoScreen(step);
                break;
            case 36:
                updateDetailScreen(step);
                break;
            case 37:
                runNameEntry(step);
                break;
            case 39:
                runStatsScreen(step);
                break;
            case 40:
                runOptions(step);
                break;
            case 41:
                runLevelSelect(step);
                break;
            // Only logs; screenId is not changed here, so the same lines repeat on every frame
            // until another state is requested.
            default:
                BaseCanvas.log(new StringBuffer().append("State [").append(screenId).append("] is undefined.").toString());
                BaseCanvas.log("Please make sure to register any state");
                BaseCanvas.log("Going to Main Menu");
                break;
        }
    }

    /**
     * One frame: optional reset, enter step if new, update, overlay input, timer, paint, overlays,
     * save, then any pending transition.
     */
    private void updateFrame() throws Exception {
        if (BaseCanvas.needsReset) {
            resetFlags();
        }
        // Counters are zeroed before the enter step so the new state sees them start from 0.
        if (firstFrame) {
            firstFrame = false;
            blinkTick = 0;
            currentPlayer2 = 0;
            enterStep(0);
        }
        // Update runs before the overlay key handlers, so the state's own input and logic see the
        // frame first.
        enterStep(1);
        if (busy) {
            handleMenuKey();
        }
        // The page overlay is handled only for states 15 and 4.
        if (isPageOpen && (screenId == 15 || screenId == 4)) {
            handlePageKey();
        }
        if (isQuitPending) {
            handleKeyInput();
        }
        updateTimer();
        // A state that has requested a transition in this frame is not painted again.
        if (!isPaused) {
            enterStep(2);
            if (!busy) {
                GameScreen.drawSelections(BaseCanvas.graphics);
            }
        }
        // Menu, page and overlay are painted after the state so they appear on top of it.
        if (busy) {
            GameScreen.paintMenu(BaseCanvas.graphics);
        }
        if (isPageOpen && (screenId == 15 || screenId == 4)) {
            GameScreen.paintPage(BaseCanvas.graphics);
        }
        GameScreen.drawOverlay(BaseCanvas.graphics);
        // State 15 keeps the repaint flag set; all other states clear it each frame.
        if (screenId != 15) {
            setRepaintNeeded(false);
        }
        saveIfDirty();
        // Leave step runs on the old state, then mode remembers it, screenId takes the target, and
        // firstFrame makes the next frame enter it. Example: screenId 15 with cursorY4 4 ends with
        // mode 15, screenId 4, cursorY4 -1.
        if (isPaused) {
            enterStep(3);
            isPaused = false;
            firstFrame = true;
            mode = screenId;
            screenId = cursorY4;
            cursorY4 = -1;
            setMode(0);
        }
        // Counters advance after any switch; the next frame's enter branch resets them for the new
        // state.
        blinkTick++;
        currentPlayer2 += BaseCanvas.frameTime;
        Button.updateAll();
    }

    private static void setCursorRow(int row) {
        cursorRow2 = row;
    }

    // Starts a loading sequence of the given type and sets its number of steps.
    private static void initMenu(int menuType) {
        // Example: initMenu(3) gives counterI 7, so runMenuStep must be called eight times, steps
        // 0 to 7, before loaded becomes true.
        loaded = false;
        isLoading = true;
        bidCount = 0;
        deckSize = menuType;
        switch (deckSize) {
            case 0:
                counterI = 29;
                break;
            case 1:
                counterI = 17;
                break;
            case 2:
                counterI = 15;
                break;
            case 3:
                counterI = 7;
                break;
            case 4:
                counterI = 2;
                break;
            case 5:
                counterI = 5;
                break;
            case 6:
                counterI = 18;
                break;
            case 7:
                counterI = 1;
                break;
            default:
                break;
        }
    }

    /**
     * Returns true exactly once per finished sequence, handing the parked target from cursorCol2
     * to setPendingState and ending the loading mode.
     */
    private static boolean applyPendingState() {
        if (isLoading && loaded) {
            if (loaded) {
                playSound(0, 4, false);
                System.gc();
            }
            setPendingState(cursorCol2);
            isLoading = false;
            cursorCol2 = -1;
            // bonusTurns survives only when ownedItems is 1.
            if (ownedItems != 1) {
                bonusTurns = 0;
            }
            return true;
        }
        return false;
    }

    // Performs one step of the current loading sequence per call.
    private void runMenuStep() {
        // Startup sequence of 30 steps; step numbers with no case (such as 3, 6, 8 or 24 to 26) do
        // nothing but still count.
        if (deckSize == 0) {
            switch (bidCount) {
                case 0:
                    BaseCanvas.openPack("/6");
                    break;
                case 1:
                    // Layer is initialised with the display and screen size before any sprite of
                    // this sequence is built.
                    Layer.init(GloftUNO3.instance, BaseCanvas.display, BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());
                    savedOrder = new int[25];
                    savedOrder[0] = 0;
                    savedOrder[1] = 21;
                    savedOrder[2] = 32;
                    savedOrder[3] = 23;
                    savedOrder[4] = 24;
                    savedOrder[5] = 25;
                    savedOrder[16] = 0;
                    savedOrder[18] = 25;
                    savedOrder[19] = 26;
                    break;
                case 2:
                    // Pack objects are read from index 2 onwards, one per cardTable entry, while
                    // the pack opened in step 0 is still open; it is closed at the end of this
                    // step.
                    for (int i = 0; i < cardTable.length; i++) {
                        cardTable[i] = (int[][]) BaseCanvas.readPackObject(2 + i);
                        cardTable[i] = compactRows(cardTable[i]);
                    }
                    buildPlayableMap();
                    loadCellTable();
                    loadStageTable();
                    loadAchievements();
                    BaseCanvas.closePack();
                    break;
                case 4:
                    try {
                        BaseCanvas.loadStrings("/1", 0, 1);
                    } catch (Exception e) {
                    }
                    break;
                case 5:
                    pickRandomNames();
                    handleAction(1, -1, true);
                    break;
                case 7:
                    // Slots 2 to 4 reuse the sprite in slot 1 rather than loading copies.
                    sprites[2] = sprites[1];
                    sprites[3] = sprites[1];
                    sprites[4] = sprites[1];
                    break;
                case 10:
                    BaseCanvas.openPack("/4");
                    sprites[20] = createWidget(4, 15, false, false);
                    BaseCanvas.closePack();
                    break;
                case 11:
                    // This pack stays open through steps 12 to 19 and is closed in step 19, so
                    // those steps must keep this order.
                    BaseCanvas.openPack("/8");
                    break;
                // Slots 6 and 12 are built only if empty, while 9, 8, 10, 13 and 100 are always
                // rebuilt. The four buttons are created only once and take whatever sprite sits in
                // slot 11 or 9 at that moment.
                case 12:
                    if (sprites[6] == null)
                        sprites[6] = createWidget(1, 1, false, false);
                    if (sprites[12] == null)
                        sprites[12] = createWidget(5, 1, false, false);
                    sprites[9] = createWidget(3, 1, false, false);
                    sprites[8] = createWidget(40, 1, false, false);
                    sprites[10] = createWidget(6, 1, false, false);
                    sprites[13] = createWidget(8, 0, false, false);
                    sprites[100] = createWidget(10, 1, false, false);
                    if (sprites[12] == null)
                        sprites[12] = createWidget(5, 0, false, false);
                    if (backMenu == null) {
                        backMenu = new Button();
                        backMenu.setSprite(sprites[11]);
                    }
                    if (optionsMenu == null) {
                        optionsMenu = new Button();
                        optionsMenu.setSprite(sprites[11]);
                    }
                    if (mainCursor == null) {
                        mainCursor = new Button();
                        mainCursor.setSprite(sprites[9]);
                        mainCursor.setPosition(0, 0);
                        mainCursor.setAnimation(0, 1);
                    }
                    if (altCursor == null) {
                        altCursor = new Button();
                        altCursor.setSprite(sprites[9]);
                        altCursor.setPosition(0, 0);
                        altCursor.setAnimation(2, 1);
                    }
                    break;
                case 13:
                    buildGroupA();
                    break;
                case 14:
                    buildGroupB();
                    break;
                case 15:
                    buildGroupC();
                    break;
                case 16:
                    buildGroupD();
                    break;
                case 17:
                    buildGroupE();
                    break;
                case 18:
                    buildGroupF();
                    break;
                case 19:
                    buildGroupG();
                    BaseCanvas.closePack();
                    break;
                case 20:
                    // This pack is opened here and closed in step 22, so steps 20 to 22 build from
                    // it.
                    BaseCanvas.openPack("/9");
                    buildGroupH();
                    break;
                case 21:
                    buildGroupI();
                    break;
                case 22:
                    buildGroupJ();
                    sprites[96] = createWidget(13, 1, false, false);
                    sprites[99] = createWidget(16, 0, false, false);
                    BaseCanvas.closePack();
                    break;
                case 23:
                    // The value returned by swapping slot 7 to palette 3 is kept, then the palette
                    // is set back to 0; slot 7 must already hold a sprite.
                    activeSeatCounter = sprites[7].swapPalette(3);
                    sprites[7].swapPalette(0);
                    break;
                case 27:
                    refreshActiveCells();
                    break;
                default:
                    break;
            }
        } else if (deckSize == 3) {
            switch (bidCount) {
                case 0:
                    BaseCanvas.openPack("/8");
                    break;
                case 1:
                    if (sprites[7] == null)
                        sprites[7] = createWidget(2, 0, false, false);
                    if (sprites[9] == null)
                        sprites[9] = createWidget(3, 1, false, false);
                    if (sprites[10] == null)
                        sprites[10] = createWidget(6, 1, false, false);
                    if (sprites[11] == null)
                        sprites[11] = createWidget(4, 0, false, false);
                    break;
                case 2:
                    BaseCanvas.closePack();
                    break;
                default:
                    break;
            }
        } else if (deckSize != 4) {
            // Sequence 1 of steps 0 to 17 frees the first record set, rebuilds buffers and slots,
            // loads the intro sprites and prepares the target state chosen in cursorCol2.
            if (deckSize == 1) {
                switch (bidCount) {
                    case 0:
                        saveRecords(menuIdsA);
                        break;
                    case 1:
                        sprites[10] = null;
                        break;
                    case 2:
                        clearPageSlots();
                        break;
                    case 3:
                        System.gc();
                        createBuffer();
                        refreshSlots();
                        break;
                    case 4:
                        // Targets 17, 34 and 16 drop slots 38 and 39; every other target loads
                        // them, tinted with cardMap[0][7][1], from a pack opened and closed within
                        // this step.
                        if (cursorCol2 == 17 || cursorCol2 == 34 || cursorCol2 == 16) {
                            sprites[38] = null;
                            sprites[39] = null;
                        } else {
                            BaseCanvas.openPack("/10");
                            if (sprites[38] == null) {
                                sprites[38] = createWidget(0, 0, false, false);
                                sprites[38].setTintColor(cardMap[0][7][1]);
                            }
                            if (sprites[39] == null) {
                                sprites[39] = createWidget(1, 0, false, false);
                                sprites[39].setTintColor(cardMap[0][7][1]);
                            }
                            BaseCanvas.closePack();
                        }
                        break;
                    case 5:
                        // Steps 5 to 11 are all skipped together when introDone is set, so the
                        // pack opened in step 5 and closed in step 11 stays paired.
                        if (introDone) {
                            break;
                        }
                        BaseCanvas.openPack("/4");
                        break;
                    case 6:
                        if (introDone) {
                            break;
                        }
                        sprites[15] = createWidget(0, 0, false, false);
                        sprites[18] = createWidget(2, 1, false, false);
                        break;
                    case 7:
                        if (introDone) {
                            break;
                        }
                        sprites[19] = createWidget(3, 1, false, false);
                        if (sprites[20] == null) {
                            sprites[20] = createWidget(4, 15, false, false);
                        }
                        sprites[23] = createWidget(6, 1, true, true);
                        break;
                    case 8:
                        // Slot 21 is built only once and kept across later runs.
                        if (introDone || sprites[21] != null) {
                            break;
                        }
                        sprites[21] = createWidget(5, 255, false, false);
                        break;
                    case 9:
                        if (introDone) {
                            break;
                        }
                        sprites[27] = createWidget(7, 0, false, false);
                        break;
                    case 10:
                        if (introDone) {
                            break;
                        }
                        sprites[28] = createWidget(8, 0, false, false);
                        sprites[32] = createWidget(9, 0, false, false);
                        sprites[33] = createWidget(10, 0, false, false);

                        // Slot 34 shares slot 33's sprite, and slot 43 below shares slot 18's.
                        sprites[34] = sprites[33];

                        sprites[35] = createWidget(11, 0, false, false);

                        sprites[43] = sprites[18];

                        sprites[45] = createWidget(13, 0, false, false);

                        break;
                    case 11:
                        if (introDone) {
                            break;
                        }
                        BaseCanvas.closePack();
                        break;
                    case 15:
                        // Trace: with cursorY4 34 or a target other than 17, targets 16 and 17
                        // call initBoard; target 15 calls startGame then clearAll; 34 calls
                        // startGame then initLevel2; any other target runs clearAll. Target 17
                        // with cursorY4 not 34 calls initLevel.
                        if (cursorY4 == 34 || cursorCol2 != 17) {
                            if (cursorCol2 == 16) {
                                initBoard();
                                break;
                            }
                            if (cursorCol2 == 17) {
                                initBoard();
                                break;
                            }
                            if (cursorCol2 == 15 || cursorCol2 == 34) {
                                startGame();
                            }

                            if (cursorCol2 == 34) initLevel2();
                            else {
                                System.gc();
                                clearAll();
                            }
                        } else {
                            initLevel();
                        }
                        break;
                    case 16:
                        // Step 16 reloads the second record set; step 17 is an empty step.
                        loadRecords(menuIdsB);
                        break;
                    default:
                        break;
                }
            } else if (deckSize == 2) {
                switch (bidCount) {
                    case 0:
                        // A set vibrateDevice is consumed here and turned into ads.
                        if (vibrateDevice) {
                            vibrateDevice = false;
                            ads = true;
                        }
                        // A waiting title replaces labels[0] once and is then cleared.
                        if (currentTitle != null) {
                            labels[0] = currentTitle;
                            currentTitle = null;
                        }
                        break;
                    case 1:
                        handleAction(0, transitionType, true);
                        twiceHTML();
                        break;
                    case 2:
                        saveRecords(menuIdsB);
                        loadRecords(menuIdsA);
                        break;
                    case 3:
                        if (hasExtraMenu) {
                            endTutorial();
                        }
                        activeMenu = null;
                        break;
                    case 4:
                        resetGame();
                        // Slots 15 to 46 are cleared except slot 20, which is kept across this
                        // reset, then all of 47 to 95.
                        for (int i = 15; i <= 46; i++) {
                            if (i != 20)
                                sprites[i] = null;
                        }
                        // Because these slots are emptied first, the null-checked group builders
                        // in the next steps always load fresh sprites.
                        for (int i = 47; i <= 95; i++) {
                            if (sprites[i] != null)
                                sprites[i] = null;
                        }
                        refreshSlots();
                        break;
                    case 5:
                        BaseCanvas.openPack("/8");
                        buildGroupA();
                        break;
                    case 6:
                        buildGroupB();
                        break;
                    case 7:
                        buildGroupC();
                        break;
                    case 8:
                        buildGroupD();
                        break;
                    case 9:
                        buildGroupE();
                        break;
                    case 10:
                        buildGroupF();
                        break;
                    case 11:
                        buildGroupG();
                        if (sprites[10] == null) {
                            sprites[10] = createWidget(6, 1, false, false);
                        }
                        BaseCanvas.closePack();
                        break;
                    case 12:
                        BaseCanvas.openPack("/9");
                        buildGroupH();
                        break;
                    case 13:
                        buildGroupI();
                        break;
                    case 14:
                        buildGroupJ();
                        BaseCanvas.closePack();
                        // A failure here is ignored and loading still proceeds.
                        try {
                            Button.loadResource("/3", 0);
                        } catch (Exception e) {
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        BaseCanvas.log(debugText);
        // Example with counterI 2: calls with bidCount 0, 1 and 2 run their steps; after the
        // third, bidCount 3 reaches 3, so loaded is set and bidCount is pinned at 2. Any further
        // call repeats step 2 until applyPendingState ends loading.
        if (!loaded) {
            bidCount++;
            if (bidCount >= counterI + 1) {
                loaded = true;
                bidCount = counterI;
            }
        }
    }

    // Draws a bar of 15 segments, filled in proportion to value / max.
    private static void drawSlotBar(int value, int max, int y) {
        // Segments are spaced one pixel more than the width of frame 6 of slot 5 and start half
        // that width from the left edge.
        int count = sprites[5].getFrameWidth(6);
        // Example: value 4 with max 10 fills 4 * 15 / 10 = 6 segments. max must not be 0, or the
        // integer division throws; a value above max still paints at most 15 segments.
        int filled = value * 15 / max - 0;
        int step = count + 1;
        int startX = count >> 1;
        for (int k = 0; k < 15; k++) {
            if (k < filled) {
                sprites[5].paintFrame(BaseCanvas.graphics, 8, startX + k * step + 0, y - 6, 0);
            }
        }
    }

    private static void updateFrameSlot() {
        // Example: currentPlayer2 1237 gives colorIndex 2; the value always lies in 0 to 4.
        colorIndex = currentPlayer2 % 5;
    }

    /**
     * Reads from whatever pack is currently open, so callers open the pack before and close it
     * after.
     */
    private static Sprite createWidget(int imageId, int value, boolean clipped, boolean framed) {
        return buildWidget(imageId, value, clipped, framed);
    }

    /**
     * Loads the sprite from entry imageId of the open pack. A clipped sprite gets a full clip
     * region and a framed one caches its images; only a plain sprite gets a palette, and only when
     * findAchievementId finds the pack name and image id pair.
     */
    private static Sprite buildWidget(int imageId, int value, boolean clipped, boolean framed) {
        Sprite sprite;
        (sprite = new Sprite()).load(BaseCanvas.readPackData(imageId), 0);
        int pad = 0;
        if (clipped)
            sprite.setClipRegion(0, 0, -1, -1);
        if (framed)
            sprite.cacheImages();
        int slot;
        if (!clipped && !framed && (slot = findAchievementId(BaseCanvas.getPackName(), imageId)) != -1) {
            sprite.setPalette(slot);
        }
        return sprite;
    }

    /**
     * The slot must hold a sprite; it is emptied after release.
     */
    private static void releaseWidget(int index) {
        sprites[index].release();
        sprites[index] = null;
    }

    /**
     * Any failure while loading the index or setting the Button limits is swallowed, and later
     * steps run without it.
     */
    private static void loadCoreData() {
        try {
            BaseCanvas.loadPackIndex("/0");
            Button.setCacheSize(20);
            Button.setMaxCount(100);
        } catch (Exception e) {
        }
    }

    /**
     * One try wraps the whole loop, so the first failing id ends the load and the remaining ids
     * are skipped silently.
     */
    private static void loadRecords(int[] ids) {
        try {
            for (int i = 0; i < ids.length; i++) {
                Button.loadResource("/3", ids[i]);
            }
        } catch (Exception e) {
        }
    }

    /**
     * As with loadRecords, the first failure stops the loop and is ignored.
     */
    private static void saveRecords(int[] ids) {
        try {
            for (int i = 0; i < ids.length; i++) {
                Button.freeResource(ids[i]);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Groups A to G each fill slot image id plus 36, for example slot 47 from image 11, and skip
     * slots that are already filled; the caller must have the matching pack open.
     */
    private static void buildGroupA() {
        if (sprites[47] == null) sprites[47] = createWidget(11, 255, false, false);

        if (sprites[48] == null) sprites[48] = createWidget(12, 255, false, false);

        if (sprites[49] == null) sprites[49] = createWidget(13, 255, false, false);
    }

    private static void buildGroupB() {
        if (sprites[50] == null) sprites[50] = createWidget(14, 255, false, false);

        if (sprites[51] == null) sprites[51] = createWidget(15, 255, false, false);

        if (sprites[52] == null) sprites[52] = createWidget(16, 255, false, false);

        if (sprites[53] == null) sprites[53] = createWidget(17, 255, false, false);
    }

    private static void buildGroupC() {
        if (sprites[54] == null) sprites[54] = createWidget(18, 1, false, false);

        if (sprites[55] == null) sprites[55] = createWidget(19, 1, false, false);

        if (sprites[56] == null) sprites[56] = createWidget(20, 1, false, false);

        if (sprites[57] == null) sprites[57] = createWidget(21, 1, false, false);
    }

    /**
     * Slots 70 and 71 come from images 34 and 35.
     */
    private static void buildGroupD() {
        if (sprites[70] == null) sprites[70] = createWidget(34, 1, false, false);

        if (sprites[71] == null) sprites[71] = createWidget(35, 1, false, false);
    }

    private static void buildGroupE() {
        if (sprites[72] == null) sprites[72] = createWidget(36, 1, false, false);

        if (sprites[73] == null) sprites[73] = createWidget(37, 1, false, false);

        if (sprites[74] == null) sprites[74] = createWidget(38, 1, false, false);

        if (sprites[75] == null) sprites[75] = createWidget(39, 1, false, false);
    }

    /**
     * Slots 62 to 69 come from images 26 to 33.
     */
    private static void buildGroupF() {
        if (sprites[62] == null) sprites[62] = createWidget(26, 1, false, false);

        if (sprites[63] == null) sprites[63] = createWidget(27, 1, false, false);

        if (sprites[64] == null) sprites[64] = createWidget(28, 1, false, false);

        if (sprites[65] == null) sprites[65] = createWidget(29, 1, false, false);

        if (sprites[66] == null) sprites[66] = createWidget(30, 1, false, false);

        if (sprites[67] == null) sprites[67] = createWidget(31, 1, false, false);

        if (sprites[68] == null) sprites[68] = createWidget(32, 1, false, false);

        if (sprites[69] == null) sprites[69] = createWidget(33, 1, false, false);
    }

    private static void buildGroupG() {
        if (sprites[58] == null) sprites[58] = createWidget(22, 1, false, false);

        if (sprites[59] == null) sprites[59] = createWidget(23, 1, false, false);

        if (sprites[60] == null) sprites[60] = createWidget(24, 1, false, false);

        if (sprites[61] == null) sprites[61] = createWidget(25, 1, false, false);
    }

    /**
     * Groups H to J always overwrite their slots and read image ids from the pack that the loading
     * steps open before them.
     */
    private static void buildGroupH() {
        sprites[76] = createWidget(0, 3, false, false);

        sprites[77] = createWidget(1, 3, false, false);

        sprites[78] = createWidget(2, 3, false, false);

        sprites[79] = createWidget(3, 3, false, false);

        sprites[80] = createWidget(4, 3, false, false);

        sprites[81] = createWidget(5, 3, false, false);
    }

    /**
     * Slots 82 to 87 use images 6 to 11, while 88 to 93 use images 17 to 22.
     */
    private static void buildGroupI() {
        sprites[82] = createWidget(6, 3, false, false);

        sprites[83] = createWidget(7, 3, false, false);

        sprites[84] = createWidget(8, 3, false, false);

        sprites[85] = createWidget(9, 3, false, false);

        sprites[86] = createWidget(10, 3, false, false);

        sprites[87] = createWidget(11, 3, false, false);

        sprites[88] = createWidget(17, 1, false, false);

        sprites[89] = createWidget(18, 1, false, false);

        sprites[90] = createWidget(19, 1, false, false);

        sprites[91] = createWidget(20, 1, false, false);

        sprites[92] = createWidget(21, 1, false, false);

        sprites[93] = createWidget(22, 1, false, false);
    }

    /**
     * Slot 94 uses image 15 and slot 95 image 12.
     */
    private static void buildGroupJ() {
        sprites[94] = createWidget(15, 255, false, false);

        sprites[95] = createWidget(12, 255, false, false);
    }

    /**
     * Passes true for all three drawFrame flags.
     */
    private static void clearAll() {
        drawFrame(true, true, true);
    }

    /**
     * Fixes the second drawFrame flag to true and the third to false.
     */
    private static void clearWith(boolean flag) {
        clearWithFlags(flag, true);
    }

    private static void clearWithFlags(boolean first, boolean second) {
        drawFrame(first, second, false);
    }
}
