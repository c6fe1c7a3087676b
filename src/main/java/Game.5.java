/*
 * Drives the front-end screens of a card game as state handlers. Each run*Screen method takes a
 * sub-state, and the shown branches use 0 to set up, 1 to read input and advance, 2 to paint and 3
 * to tidy up on leaving; the lobby also handles 6 for an incoming message. Inside a screen,
 * getSubScreen() or menuStep picks the current step, changeScreen() moves between steps and
 * enterScreen() switches to another screen. Almost all state is static and shared by every screen:
 * cursor and counters remember menu positions, dirty and needsBackgroundRedraw decide what gets
 * repainted, and exitRequested suspends both input and drawing while it is set.
 */
import javax.microedition.midlet.MIDlet;

public final class Game extends Viewport implements HudLayout, ScreenLayout {
    public static int keyAction;
    public static int bonus;
    public static int nextState;
    /**
     * Screen ids are pushed here with post-increment just before entering screen 39 (6 from the
     * level menu, 11 from the options menu), so the screen that is left can be found again.
     */
    public static int[] cardStack;
    /**
     * Index of the next free cardStack entry, which is also the number of entries stored; each
     * push advances it by one.
     */
    public static int stackTop;
    public static boolean isGameActive = false;
    public static int tickCount;
    /**
     * Read by the lobby in sub-state 6 to pick which incoming message to handle; message 21 is the
     * only case acted on.
     */
    public static int inputMessage = -1;
    public static int pendingAction;
    public static int selectedItem;
    public static int itemCount;
    public static int idleTicks;
    public static int lastAction;
    public static boolean isLoaded;
    public static int frame;
    /**
     * The intro screen reads this at frame - 5, so intro frames 5 to 10 map to these stage indices
     * of cardLayoutTable.
     */
    public static int[] stageOrder = {0, 2, 4, 5, 6, 13};
    public static int lastChoice = -1;
    /**
     * Remembered menu positions shared across screens: index 0 holds the level-menu cursor, index
     * 1 the options-menu cursor and index 5 the update-menu cursor.
     */
    public static int[] counters = new int[15];
    /**
     * Entries of the current menu, indexed by cursor; the handlers mask each entry before
     * comparing it with a text id.
     */
    public static int[] cardFlags = new int[30];
    public static int animPhase;
    public static int cursor;
    public static int menuSelection = -1;
    /**
     * First menu row on screen; the level menu sets it to cursor - 3 when a restored cursor is
     * past row 3.
     */
    public static int firstVisibleSlot;
    public static int hitCount;
    public static int missCount;
    public static int spawnCount;
    /**
     * Set in runUrlScreen from the URL-SUPPORT application property; while false, the update menu
     * drops option 305 and that option opens nothing.
     */
    public static boolean hasUpdateUrl = false;
    public static int menuStep;
    /**
     * The level menu loads only the first 4 of these ids, because loadOptions and layoutOptions
     * are always passed a count of 4.
     */
    public static final int[] defaultMenuIds = {34, 61, 254, 36, 431, 37};
    /**
     * Overwritten by initIndexList with playerNameIds, then rewritten slot by slot as the name
     * screen toggles each slot.
     */
    public static final int[] slotButtonIds;
    public static final int[] updateMenuIds;
    public static final int[] optionMenuIds;
    public static final int[] mainMenuIds;
    public static int scrollY;
    public static int animationTick;
    public static int frameDelayMs;
    static int errorCode;
    /**
     * Chosen in the lobby from the cursor row: row 0 gives 1 and any other row gives 0. A value of
     * 1 turns music and sound on when message 21 arrives.
     */
    public static int hostMode;
    /**
     * While true, the lobby is still loading: its update ticks only advance the animation, and its
     * paint draws the progress panel instead of the text.
     */
    public static boolean needsRedraw;
    public static String pendingText;
    /**
     * Makes the level menu repaint its header, score and buttons once; the paint clears it, and
     * the options and update screens also clear it after drawing.
     */
    public static boolean needsBackgroundRedraw;
    /**
     * Per-slot toggle for the name screen, always 0 or 1; a slot counts as free while its value is
     * 0.
     */
    public static int[] indexList;
    /**
     * Chooses between the in-game and main option lists, and where the back key leads from the
     * options screen (screen 6 when true, screen 14 when false).
     */
    public static boolean inGameMenu;
    /**
     * Screen to resume when option 85 is picked in the update menu; -1 makes it fall back to
     * screen 15.
     */
    public static int focusedCardIndex;
    public static String updateUrlProperty;
    public static int currentPage;
    /**
     * Line layout returned by wrapText; the result screen uses element 0 as the line count when
     * working out its pages.
     */
    public static short[] levelData;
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
    public static boolean hasMove;
    public static boolean canAdvance;
    public static int baseSpeed;
    public static boolean backPressed;
    public static final int[][] cardLayoutTable;
    public static int clickCount;
    public static GameObject activeObject;
    public static boolean discardPending;
    public static int speedLevel;
    public static boolean dragActive;
    public static int turnDelay;
    public static boolean isGameRunning;
    public static boolean isPaused;
    public static boolean hasDrawn;
    public static boolean hasPlayed;
    static int[] handSizes;
    static int flagIndex;
    public static int drawsLeft;
    public static int[] colorBuffer;
    public static int roundCount;
    public static int pendingScreenId;
    public static boolean isDebugMode;
    public static boolean isCapped;
    public static boolean advanceOnPress;
    public static int discardFlagIndex;
    public static int bestScore;
    static byte bannerIndex;
    /**
     * While set, the level, options and update screens return straight away from both input and
     * paint, and the lobby only waits for input 18.
     */
    public static boolean exitRequested;
    /**
     * Level to select once when resuming from the update menu; -1 means none, and it is reset to
     * -1 before selectLevel is called.
     */
    public static int captionGap;
    public static boolean aiTurn;
    public static int capPhase;
    public static int bonusLevel;
    public static int bonusCount;
    public static int capLevel;
    public static boolean bonusMode;
    public static boolean bossPhase;
    public static String[] playerNames;
    public static boolean actionRequested;
    public static Sprite[] sprites;
    static SpriteAnimation animMenuA;
    static SpriteAnimation animMenuB;
    public static String animName;
    /**
     * Asks the options menu and the result screen to repaint; the options paint clears it after
     * drawing, so an unchanged menu is drawn only once.
     */
    public static boolean dirty;

    /**
     * Intro: step 0 shows loading progress until isLoaded, then step 1 waits for a confirm key. On
     * sub-state 3, idleTicks is set to 8.
     */
    private void runIntroScreen(int subState) throws Exception {
        if (subState == 0) {
            setSoftKeysState(-1, -1);
            setMenuState(idleTicks);
            setScreenMode(0);
        }
        if (subState == 3) {
            idleTicks = 8;
        }
        if (subState == 1) {
            // Input codes are combined with OR, so a confirm of 5 or 11 only matches when just one
            // source reports a key on that tick.
            int input = idleAction() | readSelectInput();
            switch (getSubScreen()) {
                case 0:
                    advanceAnimation();
                    // The step changes only after loading finishes, so the progress panel keeps
                    // being drawn until then.
                    if (isLoaded) {
                        changeScreen(1);
                    }
                    break;
                case 1:
                    if (input == 5 || input == 11) {
                        confirmSelection();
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
                    drawPanel(selectedItem, itemCount, screenHeight - 12);
                } else if (tickCount % 10 > 5) {
                    Viewport.setColor(16711680);
                    Viewport.fillRect(Viewport.graphics, 0, screenHeight - 25, screenWidth, 25);
                    sprites[2].setPalette(0);
                    sprites[2].drawString(Viewport.graphics, getText(29), screenHalfWidth, screenHeight - 8, 33);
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
                        int logoWidth = sprites[12].getFrameWidth(1);
                        int logoHeight = sprites[12].getFrameHeight(1);
                        // Frames 5 and above show a stage layout. For example, frame 7 reads
                        // stageOrder[2] = 4, and row 4 of cardLayoutTable supplies the title text
                        // id.
                        if (frame >= 5) {
                            int stage = stageOrder[frame - 5];
                            int titleId = cardLayoutTable[stage][0];
                            sprites[2].setPalette(1);
                            sprites[2].drawString(Viewport.graphics, getText(titleId), screenHalfWidth, 33, 3);
                            sprites[2].setPalette(0);
                            drawCallBox(stage, -3, -3, logoWidth, logoHeight);
                        } else {
                            // Frames 0 to 4 use heading text 105 + frame, body text 110 + frame
                            // and icon frame + 1, with the icon centred by half its width.
                            int iconHalfWidth = sprites[6].getFrameWidth(frame + 1) >> 1;
                            int iconHeight = sprites[6].getFrameHeight(frame + 1);
                            sprites[2].setPalette(1);
                            drawText(Viewport.graphics, 2, getText(105 + frame), screenWidth - 6, screenHalfWidth, 16, 3);
                            sprites[6].drawFrame(Viewport.graphics, frame + 1, screenHalfWidth - iconHalfWidth, 37, 0);
                            sprites[2].setPalette(0);
                            // The body text is centred vertically halfway between 0 and logoHeight
                            // + 33 + iconHeight; with a logo 200 high and an icon 40 high, it sits
                            // at y = 136.
                            drawText(Viewport.graphics, 2, getText(110 + frame), sprites[12].getFrameWidth(1) - 10, screenHalfWidth + 0, 0 + ((logoHeight + 33 + iconHeight) >> 1) + 0, 3);
                        }
                        if (getSubScreen() == 0) {
                            drawPanel(selectedItem, itemCount, Viewport.getScreenHeight() - 12);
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
     * 6 on confirm. When exitRequested is set, input 18 records hostMode from the cursor, sends
     * message 21 and closes the prompt.
     */
    private void runLobbyScreen(int subState) throws Exception {
        if (subState == 0) {
            setMusicOn(true);
            setSoundOn(true);
            setCursorRow(0);
            setMenuState(idleTicks);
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
                    setCursorRow(0);
                    setMenuState(idleTicks);
                    needsRedraw = true;
                    break;
                default:
                    break;
            }
        }
        if (subState == 1) {
            int input = idleAction() | readLobbyInput();
            if (exitRequested) {
                if (input == 18) {
                    // Cursor row 0 gives hostMode 1 and any other row gives 0.
                    if (cursor == 0) {
                        hostMode = 1;
                    } else {
                        hostMode = 0;
                    }
                    GloftUNO3.lobby.sendMessage(6, 21);
                    closeMenu();
                }
                // Input is cleared on every tick while the prompt is open, so keys pressed there
                // do not reach the lobby underneath.
                clearInput();
                return;
            }
            if (needsRedraw) {
                advanceAnimation();
                if (isLoaded) {
                    // Text 186 is wrapped to the screen width less 10 and cached once loading
                    // ends; the paint wraps it again on every frame.
                    needsRedraw = false;
                    animName = getText(186);
                    levelData = sprites[2].wrapText(animName, screenWidth - 10, screenHeight);
                    sprites[2].cacheText(animName);
                    setActiveItem(true);
                    playSound(0, 0, false);
                }
                clearInput();
                return;
            }
            if (isLoaded) {
                // The select key is read only after loading, so a confirm cannot skip the loading
                // phase.
                input |= readSelectInput();
            }
            if (input == 5 || input == 11) {
                enterScreen(6);
            }
        }
        if (subState == 2) {
            if (canDraw() || isLoaded) {
                // Sprite 1 is the background when it is present; sub-state 3 releases it, and the
                // code then falls back to a plain full-screen fill.
                if (sprites[1] != null) {
                    sprites[1].drawFrame(Viewport.graphics, 0, screenHalfWidth, screenHalfHeight, 0);
                } else {
                    Viewport.setClip(0, 0, Viewport.getScreenWidth(), Viewport.getScreenHeight());
                    Viewport.setColor(16711680);
                    Viewport.fillArea(0, 0, Viewport.getScreenWidth(), Viewport.getScreenHeight());
                }
            }
            if (!exitRequested) {
                if (needsRedraw) {
                    int panelY = Viewport.getScreenHeight() - 20;
                    drawPanel(selectedItem, itemCount, panelY);
                } else {
                    animName = getText(186);
                    levelData = sprites[2].wrapText(animName, screenWidth - 10, screenHeight);
                    sprites[2].cacheText(animName);
                    sprites[2].drawWrapped(Viewport.graphics, animName, levelData, screenHalfWidth, screenHeight - 25, 0, 999, 3);
                    drawBlinkingText(0, screenBottom - 20, 3);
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
            resetState();
            bonusMode = false;
            loadOptions(0, defaultMenuIds, 4);
            setSoftKeysState(-1, -1);
            // Both animations are created once, on first entry, and reused afterwards; only
            // setAnimation restarts them on later entries.
            if (animMenuA == null) {
                animMenuA = new SpriteAnimation();
                animMenuA.setSprite(sprites[9]);
                animMenuA.setPosition(0, 0);
            }
            animMenuA.setAnimation(0, 1);
            if (animMenuB == null) {
                animMenuB = new SpriteAnimation();
                animMenuB.setSprite(sprites[9]);
                animMenuB.setPosition(0, 0);
            }
            animMenuB.setAnimation(2, 1);
            // Sound 0 is not restarted when keyAction is one of these values; it plays on every
            // other entry.
            if (keyAction != 3 && keyAction != 18 && keyAction != 40 && keyAction != 28 && keyAction != 12 && keyAction != 39 && keyAction != 11) {
                playSound(0, 0, false);
            }
            needsBackgroundRedraw = true;
        }
        if (subState == 1) {
            if (exitRequested) {
                return;
            }
            int idleInput = idleAction();
            int input;
            if (menuStep == 5) {
                input = idleInput | readSoftKeyInput();
            } else {
                input = readMenuInput();
            }
            // A pending action request jumps to screen 39 before the step switch runs, with 6
            // pushed so that this menu is the recorded screen.
            if (actionRequested) {
                playSound(0, 4, false);
                actionRequested = false;
                cardStack[stackTop++] = 6;
                enterScreen(39);
                clearInput();
            }
            switch (menuStep) {
                case 0:
                    loadOptions(0, defaultMenuIds, 4);
                    layoutOptions(defaultMenuIds, 4, HudLayout.screenFooterY + (HudLayout.screenFooterX >> 2) + 0);
                    setSoftKeysState(-1, -1);
                    changeScreen(1);
                    // Returning from these screens restores the previous menu position
                    if (keyAction == 28 || keyAction == 36 || keyAction == 11 || keyAction == 12 || keyAction == 39 || keyAction == 19 || keyAction == 38 || keyAction == 40) {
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
                            isGameActive = true;
                            setSoundState(1, 2);
                            setSoundState(2, 3);
                            setSoundState(3, 4);
                            bonusCount = 0;
                            capPhase = 0;
                            bonusLevel = 0;
                            resetFlags();
                            setSubState(1);
                            capLevel = 0;
                            drawsLeft = 7;
                            showOption(colorBuffer[7], true);
                            changeScreen(6);
                        } else if (menuSelection == 1) {
                            cardStack[stackTop++] = 6;
                            // Each branch that leaves the menu first saves the cursor in
                            // counters[0], so that step 0 can restore it when keyAction is one of
                            // the listed values.
                            counters[0] = cursor;
                            // canPlayCard decides the route: a dialog when it is true, otherwise
                            // screen 37 if flag discardFlagIndex is 1, otherwise screen 28.
                            if (canPlayCard()) {
                                showDialog(-1, 238, 2, 3);
                            } else if (!canPlayCard() && getState(discardFlagIndex) == 1) {
                                enterScreen(37);
                            } else {
                                enterScreen(28);
                            }
                        } else if (menuSelection == 2) {
                            counters[0] = cursor;
                            enterScreen(40);
                        } else if (menuSelection == 5) {
                            counters[0] = cursor;
                            enterScreen(11);
                            inGameMenu = true;
                            counters[1] = 0;
                        } else if (menuSelection == 4) {
                            cardStack[stackTop++] = 6;
                            counters[0] = cursor;
                            enterScreen(12);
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
                        enterScreen(11);
                        inGameMenu = true;
                    }
                    break;
                case 6:
                    changeScreen(7);
                    break;
                case 7:
                    setGameMode(1);
                    startSequence(15, 1, 0, 32, false);
                    // The pause grows with speedLevel: it is 250 * (speedLevel + 1), so speedLevel
                    // 2 gives 750.
                    pauseFor(250 * (speedLevel + 1));
                    break;
                default:
                    break;
            }
            updateFade(true);
        }
        if (subState == 2) {
            if (exitRequested) {
                return;
            }
            if (canDraw()) {
                // The draw mode defaults to 32 and becomes 2 only in step 5.
                int drawMode = 32;
                switch (menuStep) {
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
                    if (menuStep != 5) {
                        drawScoreScreen();
                    }
                    if (menuStep == 1) {
                        // Button width comes from frame 29 and is used to right-align the button
                        // 10 pixels from the edge. Frames 52 and 53 replace 29 and 30 when their
                        // selection is active.
                        int buttonWidth = sprites[8].getFrameWidth(29);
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
        indexList = new int[playerNameIds.length];
        for (int i = 0; i < slotButtonIds.length; i++) {
            indexList[i] = 0;
            slotButtonIds[i] = playerNameIds[i];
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
            setSoftKeysState(15, 13);
            loadOptions(8, slotButtonIds, 4);
        }
        if (subState == 1) {
            if (exitRequested) {
                return;
            }
            int input = idleAction() | readCursorInput() | readSoftKeyInput();
            if (input > 0) {
                setActiveItem(true);
            }
            updateMenuCursor();
            if (input == 5 || input == 11) {
                playSound(0, 4, false);
                indexList[cursor] = (indexList[cursor] + 1) % 2;
                // Each slot toggles between two consecutive text ids
                slotButtonIds[cursor] = 93 + cursor * 2 + indexList[cursor];
                copyOptions(slotButtonIds);
                // Soft key 13 is hidden when fewer than two slots are free, which matches the
                // check below that blocks starting the game.
                if (countFreeSlots() < 2) {
                    setSoftKeysState(15, -1);
                } else {
                    setSoftKeysState(15, 13);
                }
                dirty = true;
                clearInput();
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
                    bonusCount = 0;
                    capPhase = 0;
                    bonusLevel = 0;
                    startSequence(15, 1, 3, 32, true);
                    pickRandomLayout();
                    for (int slot = 0; slot < 4; slot++) {
                        playerNames[slot] = getText(slotButtonIds[slot]);
                    }
                }
            } else if (input == 19) {
                enterScreen(6);
            }
            updateFade(true);
        }
        if (subState == 2 && canDraw()) {
            drawMenu(Viewport.graphics, HudLayout.screenFooterY + (HudLayout.screenFooterX >> 1) - 94, 2);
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
            if (exitRequested) {
                return;
            }
            int input2 = input | readSoftKeyInput();
            switch (getSubScreen()) {
                case 0:
                    if (inGameMenu) {
                        loadOptions(1, optionMenuIds, 4);
                    } else {
                        loadOptions(1, mainMenuIds, 3);
                    }
                    if (!isSkipAllowed()) {
                        removeOption(77, true);
                    }
                    setSoftKeysState(15, -1);
                    changeScreen(1);
                    // Cursor -1 starts the menu with no row selected until updateMenuCursor moves
                    // it.
                    cursor = -1;
                    break;
                case 1:
                    if (exitRequested) {
                        return;
                    }
                    int input3 = input2 | readCursorInput();
                    updateMenuCursor();
                    if (input3 != 5 && input3 != 11) {
                        if (input3 == 19) {
                            if (inGameMenu) {
                                enterScreen(6);
                            } else {
                                stopSound();
                                enterScreen(14);
                            }
                            showBanner(0, bannerIndex, true);
                        }
                        break;
                    }
                    // The cursor is saved before the action, so the menu keeps its position across
                    // the screens it opens.
                    counters[1] = cursor;
                    // The low 28 bits of a menu entry hold its text id
                    if ((cardFlags[cursor] & 268435455) == 23) {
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
                    } else if ((cardFlags[cursor] & 268435455) == 24) {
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
                    } else if ((cardFlags[cursor] & 268435455) == 316) {
                        // Pushes 11 so that this options screen is the recorded screen when screen
                        // 39 is entered.
                        cardStack[stackTop++] = 11;
                        playSound(0, 4, false);
                        enterScreen(39);
                    } else if ((cardFlags[cursor] & 268435455) == 49) {
                        playSound(0, 4, false);
                        enterScreen(18);
                        inGameMenu = true;
                    } else if ((cardFlags[cursor] & 268435455) == 40) {
                        playSound(0, 4, false);
                        enterScreen(19);
                    } else if ((cardFlags[cursor] & 268435455) == 77) {
                        playSound(0, 4, false);
                        showDialog(-1, 78, 2, 17);
                        setSoftKeysState(-1, -1);
                    }
                    // Any confirm marks the menu dirty, so a toggled entry is drawn again on the
                    // next paint.
                    dirty = true;
                    clearInput();
                    break;
                default:
                    break;
            }
            updateFade(true);
        }
        if (screenId == 2) {
            if (exitRequested) {
                return;
            }
            // The menu is drawn only when something changed, and both redraw flags are cleared
            // after every paint.
            if (dirty) {
                drawMenu(Viewport.graphics, HudLayout.screenFooterY + (HudLayout.screenFooterX >> 2) + 0, 3);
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
            layoutOptions(updateMenuIds, 4, HudLayout.screenFooterY + (HudLayout.screenFooterX >> 2) + 0);
            setSoftKeysState(-1, -1);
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
            if (exitRequested) {
                return;
            }
            int input = idleAction();
            switch (getSubScreen()) {
                case 0:
                    loadOptions(5, updateMenuIds, 4);
                    if (aiTurn) {
                        removeOption(86, true);
                    }
                    if (!hasUpdateUrl) {
                        removeOption(305, true);
                    }
                    setSoftKeysState(-1, -1);
                    changeScreen(1);
                    cursor = -1;
                    break;
                case 1:
                    int input2 = input | readCursorInput();
                    updateMenuCursor();
                    // Keys 18, 5 and 11 all act as select in this menu.
                    if (input2 == 18 || input2 == 5 || input2 == 11) {
                        playSound(0, 4, false);
                        counters[5] = cursor;
                        if ((cardFlags[cursor] & 268435455) == 305) {
                            if (hasUpdateUrl) {
                                UrlLauncher.open(GloftUNO3.instance, updateUrlProperty);
                                new Thread(new UrlLauncher()).start();
                            }
                        } else if ((cardFlags[cursor] & 268435455) == 85) {
                            if (focusedCardIndex != -1) {
                                enterScreen(focusedCardIndex);
                            } else {
                                enterScreen(15);
                            }
                            // The pending level is read and cleared before selectLevel, so it is
                            // applied only once per resume.
                            if (captionGap != -1) {
                                int level = captionGap;
                                captionGap = -1;
                                selectLevel(level);
                            }
                            SpriteAnimation.resetAll(0);
                            dirty = true;
                            clearInput();
                            // Animations, input and keys are reset so that nothing from the menu
                            // carries over into the resumed screen.
                            Viewport.resetKeys();
                        } else if ((cardFlags[cursor] & 268435455) == 86) {
                            showDialog(-1, 354, 2, 7);
                        } else if ((cardFlags[cursor] & 268435455) == 87) {
                            showDialog(-1, 206, 2, 8);
                        } else if ((cardFlags[cursor] & 268435455) == 88) {
                            changeScreen(4);
                        } else if ((cardFlags[cursor] & 268435455) == 40) {
                            // Entries 40 and 39 clear inGameMenu, so the options screen shows the
                            // main list and key 19 there goes to screen 14.
                            enterScreen(19);
                            inGameMenu = false;
                        } else if ((cardFlags[cursor] & 268435455) == 39) {
                            enterScreen(11);
                            inGameMenu = false;
                            counters[1] = 0;
                        } else if ((cardFlags[cursor] & 268435455) == 51) {
                            showDialog(-1, 30, 2, 6);
                        }
                    }
                    updateFade(true);
                    clearInput();
                    break;
                case 2:
                    setSoftKeysState(15, -1);
                    changeScreen(3);
                    break;
                case 3:
                    // Step 3 waits only for key 19, which returns to step 0 and reloads the menu
                    // options.
                    int input3 = input | readSoftKeyInput();
                    clearInput();
                    if (input3 == 19) {
                        changeScreen(0);
                    }
                    clearInput();
                    break;
                default:
                    break;
            }
        }
        if (subState == 2) {
            if (exitRequested) {
                return;
            }
            if (canDraw()) {
                drawMenu(Viewport.graphics, HudLayout.screenFooterY + (HudLayout.screenFooterX >> 2) + 0, -1);
            }
            needsBackgroundRedraw = false;
        }
    }

    /**
     * Paged text screen: formats text 91 with the MIDlet-Version property, wraps it with line
     * spacing 2 and shows ten lines per page. bossPhase decides the soft keys and where the exit
     * keys lead.
     */
    private void runResultScreen(int subState) throws Exception {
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
            levelData = sprites[2].wrapText(splashText, MenuLayout.textWidth, MenuLayout.textHeight);
            sprites[2].cacheText(animName);
            // Ten lines are shown per page
            lastPage = levelData[0] / 10;
            if (bossPhase) {
                setSoftKeysState(-1, 13);
            } else {
                setSoftKeysState(15, -1);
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
            int input = readTextInput();
            int input2 = input | readSoftKeyInput();
            int input3 = input2 | readPageInput();
            clearInput();
            switch (menuStep) {
                case 0:
                    if (!isAudioReady()) {
                        playSound(0, 0, false);
                    }
                    if (input3 == 19) {
                        // Key 19 returns to screen 11 normally; in bossPhase it goes to screen 6
                        // and clears bossPhase.
                        if (!bossPhase) {
                            enterScreen(11);
                        } else {
                            enterScreen(6);
                            bossPhase = false;
                        }
                    } else if (input3 == 18 || input3 == 5) {
                        if (bossPhase) {
                            enterScreen(6);
                        }
                        Viewport.resetKeys();
                    } else if (input3 == 3 || input3 == 10) {
                        // Paging is kept between 0 and lastPage; setActiveItem runs only when the
                        // page actually changes.
                        if (currentPage > 0) {
                            currentPage--;
                            setActiveItem(true);
                        }
                    } else if ((input3 == 4 || input3 == 12) && currentPage < lastPage) {
                        currentPage++;
                        setActiveItem(true);
                    }
                    break;
                default:
                    break;
            }
        }
        // The result screen paints only while dirty is set.
        if (subState == 2 && dirty) {
            sprites[2].setPalette(0);
            switch (menuStep) {
                case 0:
                    setFrameRate(5);
                    sprites[2].setPalette(0);
                    // Draws at most 10 lines starting at line currentPage * 10, centred 30 pixels
                    // above the middle of the screen.
                    sprites[2].drawWrapped(Viewport.graphics, animName, levelData, screenHalfWidth, screenHalfHeight + 0 - 30, currentPage * 10, 10, 3);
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
                    setFrameRate(5);
                    sprites[2].setPalette(0);
                    sprites[2].setPalette(4);
                    // Step 1 wraps text 412 again on every paint and draws it centred on the
                    // screen.
                    levelData = sprites[2].wrapText(getText(412), screenWidth - 10, 0);
                    sprites[2].drawWrapped(Viewport.graphics, getText(412), levelData, screenHalfWidth, screenHalfHeight, 0, 999, 3);
                    break;
                default:
                    break;
            }
        }
    }
}
