/*
 * Drives staged resource loading and menu bookkeeping for the game's screens, all through static
 * state. enterPhase picks a phase and its last step, and runStep is then called repeatedly, doing
 * one step per call: opening a pack, creating sprites into fixed slots of the sprites table, or
 * closing the pack. Once loadDone is set, applyPendingPhase switches to nextState. Phase 0 loads
 * everything at start-up, phase 3 loads slots 7 to 10, phase 1 builds the table for a game, and
 * phase 2 tears game sprites down and rebuilds the menu sprites. The drawing helpers paint the
 * table, seat highlights and players from those slots, while setItems and computeScroll fill
 * visibleItems and place cursor and scrollOffset for the menu list.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Everything except runStep and tick is static, so the loader, the menu list and the scene drawing
 * all share one copy of this state.
 */
public final class GameState extends Display implements MenuLayout, ScreenSize {
    public static int status;
    public static int currentMenu;
    public static int currentState;
    public static boolean resetPending = false;
    public static int frameCounter;
    /**
     * Selects which branch of runStep runs. It is set only through enterPhase, which also rewinds
     * loadStep and resets both flags.
     */
    public static int loadPhase;
    public static int loadStep;
    /**
     * Inclusive upper bound for loadStep. runStep clamps loadStep to this value when the phase
     * finishes.
     */
    public static int lastLoadStep;
    public static int phaseIndex;
    /**
     * Target passed to switchState once loading ends. applyPendingPhase resets it to -1, and phase
     * 1 steps 4 and 15 branch on it.
     */
    public static int nextState;
    /**
     * loading is raised by enterPhase and cleared by applyPendingPhase. loadDone turns true only
     * after the step at lastLoadStep has run.
     */
    public static boolean loading;
    public static boolean loadDone;
    public static String loadingText = "";
    public static int frameIndex;
    /**
     * Codes read by drawMenuHints: -1 draws nothing, -2 draws a filled triangle, -3 draws frame 37
     * of sprites[7], and any other value is used as a string id.
     */
    public static int leftSoftKey = -1;
    public static int rightSoftKey = -1;
    /**
     * Per-form cursor memory that computeScroll reads for menus 6 and 14. It is indexed by the
     * form argument, so forms must stay below 15.
     */
    public static int[] savedCursors = new int[15];
    /**
     * Holds the unfiltered array last passed to setItems, kept by reference.
     */
    public static int[] menuItems;
    /**
     * Filtered and possibly tagged item ids in display order. Only the first itemCount entries
     * count, and the 30-entry size caps a menu at 30 kept items.
     */
    public static int[] visibleItems = new int[30];
    public static int menuId;
    public static int cursor;
    public static int scrollOffset;
    public static int itemCount;
    public static int visibleRows;
    public static int menuTop;
    public static boolean resetApplied = false;
    static Animator upArrow;
    static Animator downArrow;
    public static int menuX;
    public static Graphics sceneGraphics;
    public static int menuY;
    public static int menuWidth;
    public static int menuHeight;
    public static int titleX;
    public static int titleY;
    static int timer;
    public static int textX;
    public static int textY;
    public static int lineHeight;
    public static int scrollY;
    public static String currentLabel;
    public static int messageId;
    public static int messageTimer;
    int tick;
    public static int dialogType;
    public static boolean hideSoftKeys;
    public static ButtonsLayer buttonsLayer;
    public static Player[] players;
    public static int activePlayer;
    public static boolean roundFinished;
    public static int selectedCard;
    public static int selectedColor;
    /**
     * Index into players of the second highlighted seat, or -1 when there is none, as drawScene
     * tests.
     */
    public static int dragIndex;
    public static Animator effectAnimator;
    static int softKeyHeight;
    public static boolean autoPlay;
    public static int introMode;
    public static int introTimer;
    static int animFrame;
    public static int pendingAction;
    public static int pendingTarget;
    public static int effectTimer;
    public static int effectType;
    public static int bonusPoints;
    public static int roundScore;
    public static int totalScore;
    public static int targetScore;
    public static int statIndex;
    public static int statValue;
    public static int transitionTimer;
    static byte returnMenu;
    /**
     * Filled in phase 0 step 2 from data blocks starting at 2, one block per existing entry, so
     * the outer array must already be sized before that step runs.
     */
    static int[][][] menuLayouts;
    /**
     * Entry [0][7][1] supplies the palette for the table sprites in slots 37 and 38.
     */
    static int[][][] gameLayouts;
    public static boolean hasPromo;
    public static int cellType;
    public static boolean isGameOver;
    /**
     * Id lists for loadResources and loadResourceIds. Phase 1 unloads startIds and later loads
     * endIds, and phase 2 does the reverse.
     */
    public static int[] startIds;
    public static int[] endIds;
    public static String[] mainLabels;
    /**
     * Slot table shared by all drawing code. Several slots alias one object (slots 2 to 4 share
     * slot 1, 33 shares 32, and 42 shares 17), so a change made through one alias shows in all of
     * them.
     */
    public static Sprite[] sprites;
    static Animator leftArrow;
    static Animator rightArrow;
    /**
     * Sized 25 in phase 0 step 1. Entries that are not written there stay 0.
     */
    static int[] tutorialIds;

    private static void setPhaseIndex(int index) {
        phaseIndex = index;
    }

    /**
     * Starts a new loading phase by clearing loadDone, raising loading and rewinding loadStep, so
     * runStep begins at step 0. Phases outside 0 to 7 leave lastLoadStep at its previous value.
     */
    private static void enterPhase(int phase) {
        loadDone = false;
        loading = true;
        loadStep = 0;
        loadPhase = phase;
        // last step index of each loading phase
        switch (loadPhase) {
            case 0:
                lastLoadStep = 29;
                return;
            case 1:
                lastLoadStep = 17;
                return;
            case 2:
                lastLoadStep = 15;
                return;
            case 3:
                lastLoadStep = 7;
                return;
            case 4:
                lastLoadStep = 2;
                return;
            case 5:
                lastLoadStep = 5;
                return;
            case 6:
                lastLoadStep = 18;
                return;
            case 7:
                lastLoadStep = 1;
                break;
            default:
                break;
        }
    }

    /**
     * Finishes a load once runStep has marked it done: it plays a cue, runs the collector,
     * switches to nextState and clears the loading flags. It returns false and changes nothing
     * while loading is off or the phase still has steps left.
     */
    private static boolean applyPendingPhase() {
        if (loading && loadDone) {
            if (loadDone) {
                int pending = nextState;

                // Entering state 6 passes 0 as the second argument to playSound; every other
                // target passes 4.
                if (pending == 6) {
                    playSound(0, 0, false);
                } else {
                    playSound(0, 4, false);
                }

                System.gc();
            }
            // switchState runs before loading is cleared and nextState is reset, so code reached
            // from it still sees loading true and nextState set.
            switchState(nextState);
            loading = false;
            nextState = -1;
            // introTimer survives the switch only while introMode is 1.
            if (introMode != 1)
                introTimer = 0;

            return true;
        } else {
            return false;
        }
    }

    // Performs one step of the current loading phase.
    private void runStep() {
        // Each call runs the case matching loadStep and then advances. Case numbers with no work
        // are empty steps that still take one call each. For example, phase 3 has lastLoadStep 7
        // but works only in steps 0 to 2, so it takes eight calls, five of them empty.
        if (loadPhase == 0) {
            switch (loadStep) {
                case 0:
                    // Pack /6 stays open through step 2, which reads the layout and state data and
                    // then closes it.
                    Display.loadPack("/6");
                    break;
                case 1:
                    // tutorialIds entries 6 to 15, 17 and 20 to 24 are never written here and keep
                    // the default 0.
                    Device.init(GloftUNO3.instance, Display.instance, Display.getScreenWidth(), Display.getScreenHeight());
                    tutorialIds = new int[25];
                    tutorialIds[0] = 0;
                    tutorialIds[1] = 21;
                    tutorialIds[2] = 32;
                    tutorialIds[3] = 23;
                    tutorialIds[4] = 24;
                    tutorialIds[5] = 25;
                    tutorialIds[16] = 0;
                    tutorialIds[18] = 25;
                    tutorialIds[19] = 26;
                    break;
                case 2: {
                    // Each layout is read from data block 2 + index and replaced by the array
                    // computePositions returns. buildStates and the loaders after the loop also
                    // run while pack /6 is still open.
                    for (int tempIndex = 0; tempIndex < menuLayouts.length; ++tempIndex) {
                        menuLayouts[tempIndex] = (int[][]) Display.readData(2 + tempIndex);
                        menuLayouts[tempIndex] = computePositions(menuLayouts[tempIndex]);
                    }
                    buildStates();
                    loadGridData();
                    loadStageData();
                    loadAchievements();
                    Display.closePack();
                    break;
                }
                case 4:
                    // The attempt to load text /1 follows loadResources. A failure is ignored and
                    // the step still completes.
                    loadResources(startIds);

                    try {
                        Display.loadText("/1", 0, 1);
                    } catch (Exception ignored) {
                    }
                    break;
                case 5:
                    pickRandomLabels();
                    openScreen(1, -1, true);
                    break;
                case 7:
                    // Slots 2, 3 and 4 become the same object as slot 1, so the palette index set
                    // next applies to all four slots.
                    sprites[2] = sprites[1];
                    sprites[3] = sprites[1];
                    sprites[4] = sprites[1];
                    sprites[1].paletteIndex = 2;
                    break;
                case 10:
                    // Pack /4 is opened and closed within this one step just for slot 19. Phase 1
                    // step 7 reuses that sprite when present, and phase 2 step 4 keeps it.
                    Display.loadPack("/4");
                    sprites[19] = createSprite(4, 15, false, false);
                    Display.closePack();
                    break;
                case 11:
                    // Pack /8 stays open for steps 12 to 19, and every createSprite call in
                    // between happens inside that bracket, so keep new ones there.
                    Display.loadPack("/8");
                    break;
                case 12:
                    if (sprites[6] == null) {
                        sprites[6] = createSprite(1, 1, false, false);
                    }

                    if (sprites[11] == null) {
                        sprites[11] = createSprite(5, 1, false, false);
                    }

                    sprites[8] = createSprite(3, 1, false, false);
                    sprites[9] = createSprite(6, 1, false, false);
                    sprites[12] = createSprite(8, 0, false, false);
                    if (sprites[11] == null) {
                        sprites[11] = createSprite(5, 0, false, false);
                    }

                    // The vertical arrows take sprites[10], which in this class is assigned only
                    // by phase 3 step 1.
                    if (upArrow == null) {
                        upArrow = new Animator();
                        upArrow.setSprite(sprites[10]);
                    }

                    if (downArrow == null) {
                        downArrow = new Animator();
                        downArrow.setSprite(sprites[10]);
                    }

                    // The horizontal arrows share sprites[8] from this same step and differ only
                    // in the animation started: 0 for left and 2 for right.
                    if (leftArrow == null) {
                        leftArrow = new Animator();
                        leftArrow.setSprite(sprites[8]);
                        leftArrow.setPosition(0, 0);
                        leftArrow.setAnim(0, 1);
                    }

                    if (rightArrow == null) {
                        rightArrow = new Animator();
                        rightArrow.setSprite(sprites[8]);
                        rightArrow.setPosition(0, 0);
                        rightArrow.setAnim(2, 1);
                    }
                    break;
                case 13:
                    // Steps 13 to 19 fill slots 46 to 74 through the build helpers, each of which
                    // creates only the slots that are still empty.
                    buildMenuButtons();
                    break;
                case 14:
                    buildHudIcons();
                    break;
                case 15:
                    buildNumbers();
                    break;
                case 16:
                    buildEffects();
                    break;
                case 17:
                    buildBanners();
                    break;
                case 18:
                    buildCards();
                    break;
                case 19:
                    buildTiles();
                    Display.closePack();
                    break;
                case 20:
                    // Pack /9 stays open from here until step 22, covering the player, opponent
                    // and extra sprites plus slots 89 and 92.
                    Display.loadPack("/9");
                    buildPlayerSprites();
                    break;
                case 21:
                    buildOpponentSprites();
                    break;
                case 22:
                    buildExtras();
                    sprites[89] = createSprite(13, 1, false, false);
                    sprites[92] = createSprite(16, 0, false, false);
                    Display.closePack();
                    break;
                case 23: {
                    // Needs sprites[7], which only phase 3 creates in this class. The height of
                    // module 3 becomes softKeyHeight.
                    softKeyHeight = sprites[7].getModuleHeight(3);
                    sprites[7].getModuleHeight(0);
                    break;
                }
                case 27:
                    syncSelectedSlots();
                    break;
                default:
                    break;
            }
        } else if (loadPhase == 3) {
            // Creates slots 7 to 10 from pack /8 only where they are empty, so running this phase
            // again does little. Steps 3 to 7 are empty.
            switch (loadStep) {
                case 0:
                    Display.loadPack("/8");
                    break;
                case 1:
                    if (sprites[7] == null) {
                        sprites[7] = createSprite(2, 0, false, false);
                    }

                    if (sprites[8] == null) {
                        sprites[8] = createSprite(3, 1, false, false);
                    }

                    if (sprites[9] == null) {
                        sprites[9] = createSprite(6, 1, false, false);
                    }

                    if (sprites[10] == null) {
                        sprites[10] = createSprite(4, 0, false, false);
                    }
                    break;
                case 2:
                    Display.closePack();
                    break;
                default:
                    break;
            }
        } else if (loadPhase != 4) {
            if (loadPhase == 1) {
                switch (loadStep) {
                    case 0:
                        // loadResourceIds calls Animator.unloadSound on each id, so this releases
                        // the startIds entries before the game data loads.
                        loadResourceIds(startIds);
                        break;
                    case 1:
                        if (getGameMode() == 3) {
                            loadModeData();
                        }
                        // Slot 9 is dropped for every mode. Phase 2 step 11 recreates it on the
                        // way back to the menu.
                        sprites[9] = null;
                        break;
                    case 2:
                        loadGameData();
                        break;
                    case 3:
                        System.gc();
                        initGame();
                        break;
                    case 4:
                        // For states 16, 17 and 34, slots 37 and 38 are cleared instead of loaded,
                        // and drawScene paints its background and seat highlights from those two
                        // slots.
                        if (nextState != 17 && nextState != 34 && nextState != 16) {
                            Display.loadPack("/10");
                            if (sprites[37] == null) {
                                sprites[37] = createSprite(0, 0, false, false);
                                // Both table sprites take the palette stored at
                                // gameLayouts[0][7][1].
                                sprites[37].setPalette(gameLayouts[0][7][1]);
                            }
                            if (sprites[38] == null) {
                                sprites[38] = createSprite(1, 0, false, false);
                                sprites[38].setPalette(gameLayouts[0][7][1]);
                            }
                            Display.closePack();
                            break;
                        }
                        sprites[37] = null;
                        sprites[38] = null;
                        break;
                    case 5:
                        // Steps 5 to 11 all skip when isGameOver, so pack /4 is neither opened at
                        // step 5 nor closed at step 11, and the open and close stay paired.
                        if (isGameOver) {
                            break;
                        }

                        Display.loadPack("/4");
                        break;
                    case 6:
                        if (isGameOver) {
                            break;
                        }

                        sprites[14] = createSprite(0, 0, false, false);
                        sprites[17] = createSprite(2, 1, false, false);
                        break;
                    case 7:
                        if (isGameOver) {
                            break;
                        }

                        sprites[18] = createSprite(3, 1, false, false);
                        // Reuses the slot 19 sprite from phase 0 step 10 when it is still present.
                        if (sprites[19] == null) {
                            sprites[19] = createSprite(4, 15, false, false);
                        }

                        // Both flags are set. Id 6 is in buildSprite's second id list, so every
                        // palette gets cached images and the raw data is then released.
                        sprites[22] = createSprite(6, 1, true, true);
                        break;
                    case 8:
                        if (isGameOver || sprites[20] != null) {
                            break;
                        }

                        sprites[20] = createSprite(5, 255, false, false);
                        break;
                    case 9:
                        if (isGameOver) {
                            break;
                        }

                        sprites[26] = createSprite(7, 0, false, false);
                        break;
                    case 10:
                        if (isGameOver) {
                            break;
                        }

                        sprites[27] = createSprite(8, 0, false, false);
                        sprites[31] = createSprite(9, 0, false, false);
                        sprites[32] = createSprite(10, 0, false, false);
                        // Slot 33 aliases 32 and slot 42 aliases 17, so these need no loads of
                        // their own.
                        sprites[33] = sprites[32];
                        sprites[34] = createSprite(11, 0, false, false);
                        sprites[42] = sprites[17];
                        sprites[44] = createSprite(13, 0, false, false);
                        break;
                    case 11:
                        if (isGameOver) {
                            break;
                        }
                        Display.closePack();
                        break;
                    case 15:
                        // continueGame is reached only when nextState is 17 and currentState is
                        // not 34. Otherwise, 16 and 17 resume the game; 15 resets the table, then
                        // collects garbage and calls drawFrame; 34 resets the table and starts the
                        // special round without drawing; any other state only collects garbage and
                        // draws.
                        if (currentState == 34 || nextState != 17) {
                            if (nextState == 16) {
                                resumeGame();
                                break;
                            }
                            if (nextState == 17) {
                                resumeGame();
                                break;
                            }
                            if (nextState == 15 || nextState == 34) {
                                resetTable();
                            }
                            if (nextState == 34) {
                                initSpecialRound();
                                break;
                            }
                            System.gc();
                            drawFrame();
                            break;
                        }
                        continueGame();
                        break;
                    case 16:
                        // Loads the endIds entries last, after the game is set up.
                        loadResources(endIds);
                        break;
                    default:
                        break;
                }
            } else if (loadPhase == 2) {
                switch (loadStep) {
                    case 0:
                        // A pending reset becomes resetApplied exactly once, and a stored
                        // currentLabel replaces mainLabels[0] and is then consumed.
                        if (resetPending) {
                            resetPending = false;
                            resetApplied = true;
                        }

                        if (currentLabel != null) {
                            mainLabels[0] = currentLabel;
                            currentLabel = null;
                        }
                        break;
                    case 1:
                        openScreen(0, returnMenu, true);
                        releaseBuffer();
                        break;
                    case 2:
                        // Reverses phase 1: endIds are unloaded and startIds are loaded again.
                        loadResourceIds(endIds);
                        loadResources(startIds);
                        break;
                    case 3:
                        if (hasPromo)
                            endTutorial();
                        effectAnimator = null;
                        break;
                    case 4:
                        resetRoundState();
                        // Slot 19 is kept across the clear, so the pack /4 sprite from phase 0
                        // step 10 or phase 1 step 7 survives into the next game.
                        for (int tempIndex = 14; tempIndex <= 45; ++tempIndex) {
                            if (tempIndex != 19) {
                                sprites[tempIndex] = null;
                            }
                        }

                        // Clearing 46 to 88 empties every slot the build helpers fill, so steps 5
                        // to 14 recreate all of them instead of skipping.
                        for (int tempIndex = 46; tempIndex <= 88; ++tempIndex) {
                            if (sprites[tempIndex] != null) {
                                sprites[tempIndex] = null;
                            }
                        }
                        break;
                    case 5:
                        Display.loadPack("/8");
                        buildMenuButtons();
                        break;
                    case 6:
                        buildHudIcons();
                        break;
                    case 7:
                        buildNumbers();
                        break;
                    case 8:
                        buildEffects();
                        break;
                    case 9:
                        buildBanners();
                        break;
                    case 10:
                        buildCards();
                        break;
                    case 11:
                        buildTiles();
                        // Restores slot 9, which phase 1 step 1 set to null.
                        if (sprites[9] == null) {
                            sprites[9] = createSprite(6, 1, false, false);
                        }

                        Display.closePack();
                        break;
                    case 12:
                        Display.loadPack("/9");
                        buildPlayerSprites();
                        break;
                    case 13:
                        buildOpponentSprites();
                        break;
                    case 14:
                        buildExtras();
                        Display.closePack();

                        try {
                            // Loads id 0 from /3 after pack /9 is closed. A failure is ignored.
                            Animator.loadSound("/3", 0);
                        } catch (Exception ignored) {
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        // The loading text is pushed after every step, including empty ones.
        Display.setLoadingText(loadingText);

        // After the step at lastLoadStep runs, loadStep is held there and loadDone is set, so a
        // further call would run that last case again. For example, in phase 7 (lastLoadStep 1),
        // call one runs step 0 and moves to 1. Call two runs step 1, reaches 2, sets loadDone and
        // clamps back to 1.
        if (!loadDone) {
            ++loadStep;
            if (loadStep >= lastLoadStep + 1) {
                loadDone = true;
                loadStep = lastLoadStep;
            }
        }

    }

    /**
     * Draws up to 20 segments of frame 8 of sprites[5] at yCoord + 4. Segments are spaced by the
     * width of module 6 plus 2, starting half a module in. The count is current * 20 / max in
     * integer arithmetic, so current equal to max gives 20 segments and half of max gives 10. A
     * max of 0 throws ArithmeticException.
     */
    private static void drawProgressBar(int current, int max, int yCoord) {
        int tempPos = sprites[5].getModuleWidth(6);
        int filled = current * 20 / max;
        int increment = tempPos + 2;
        int start = tempPos >> 1;

        for (int segment = 0; segment < 20; ++segment) {
            if (segment < filled) {
                sprites[5].paintFrame(Display.graphics, 8, start + segment * increment + 0, yCoord + 4, 0);
            }
        }

    }


    private static void updateFrame() {
        // Cycles 0, 1, 2 with frameCounter. A negative counter would give a negative remainder
        // under Java's % operator.
        frameIndex = frameCounter % 3;
    }

    /**
     * Every sprite in this class is created through this method. All of the behaviour lives in
     * buildSprite.
     */
    private static Sprite createSprite(int id, int frame, boolean collision, boolean setTrans) {
        return buildSprite(id, frame, collision, setTrans);
    }

    /**
     * Loads the sprite data. When the third argument is true, it caches images for every palette
     * if id is in either list below, then caches palette 0 once more in all cases. When the fourth
     * argument is true, the raw data is released afterwards. For example, id 25 with both flags
     * set is in the first list, so all palettes are cached and the data freed, while id 20 with
     * the third flag set would cache palette 0 only.
     */
    private static Sprite buildSprite(int id, int frame, boolean collision, boolean setTrans) {
        Sprite sprite = new Sprite();
        sprite.load(Display.readSpriteData(id), 0);

        int max;

        if (collision) {
            if (id == 11 || id == 12 || id == 13 || id == 14 || id == 15 || id == 16 || id == 33 || id == 34
                    || id == 25 || id == 26 || id == 27 || id == 28 || id == 29 || id == 30 || id == 31 || id == 32) {
                for (max = 0; max < sprite.paletteCount; ++max) {
                    sprite.buildCacheImages(max, 0, -1, -1);
                }
            }

            if (id == 6 || id == 7 || id == 8 || id == 9 || id == 10 || id == 11
                    || id == 0 || id == 1 || id == 2  || id == 3 ||  id == 4 ||  id == 5) {
                for (max = 0; max < sprite.paletteCount; ++max) {
                    sprite.buildCacheImages(max, 0, -1, -1);
                }
            }

            // This runs even when a list above already cached palette 0, and it is the only
            // caching for ids outside both lists.
            sprite.buildCacheImages(0, 0, -1, -1);
        }

        if (setTrans) {
            sprite.releaseData();
        }

        return sprite;
    }

    /**
     * Disposes the sprite before clearing the slot; an empty slot throws NullPointerException.
     * Other slots aliasing the same object still hold the disposed sprite.
     */
    private static void releaseSprite(int id) {
        sprites[id].dispose();
        sprites[id] = null;
    }

    /**
     * All three calls share one try, so a failure opening /0 skips the sound setup and the volume
     * entirely, and nothing is reported.
     */
    private static void loadStartupData() {
        try {
            Display.openArchive("/0");
            Animator.initSound(20);
            int temp = 100;

            Animator.setVolume(temp);
        } catch (Exception ignored) {
        }
    }

    /**
     * Loads every id from /3 in order. The try wraps the whole loop, so the first failing id stops
     * the rest without notice.
     */
    private static void loadResources(int[] spriteIds) {
        try {
            for (int spriteIdx = 0; spriteIdx < spriteIds.length; ++spriteIdx) {
                Animator.loadSound("/3", spriteIds[spriteIdx]);
            }
        } catch (Exception ignored) {
        }

    }

    /**
     * Calls Animator.unloadSound for each id. As in loadResources, the first exception ends the
     * loop without notice.
     */
    private static void loadResourceIds(int[] spriteIds) {
        try {
            for (int spriteIdx = 0; spriteIdx < spriteIds.length; ++spriteIdx) {
                Animator.unloadSound(spriteIds[spriteIdx]);
            }
        } catch (Exception ignored) {
        }

    }

    /**
     * The build helpers fill only empty slots, so repeated calls do nothing once loaded. In these
     * helpers the slot number equals the pack id plus 36; for example, id 10 lands in slot 46.
     * Every caller here runs them while pack /8 is open.
     */
    private static void buildMenuButtons() {
        if (sprites[46] == null) {
            sprites[46] = createSprite(10, 255, true, true);
        }

        if (sprites[47] == null) {
            sprites[47] = createSprite(11, 255, true, true);
        }

        if (sprites[48] == null) {
            sprites[48] = createSprite(12, 255, true, true);
        }

    }

    /**
     * Ids 13 to 16 are in buildSprite's first list, so all palettes are cached before the data is
     * released.
     */
    private static void buildHudIcons() {
        if (sprites[49] == null) {
            sprites[49] = createSprite(13, 255, true, true);
        }

        if (sprites[50] == null) {
            sprites[50] = createSprite(14, 255, true, true);
        }

        if (sprites[51] == null) {
            sprites[51] = createSprite(15, 255, true, true);
        }

        if (sprites[52] == null) {
            sprites[52] = createSprite(16, 255, true, true);
        }

    }

    /**
     * Created with caching off and the data kept, unlike the helpers that pass true for both
     * flags.
     */
    private static void buildNumbers() {
        if (sprites[53] == null) {
            sprites[53] = createSprite(17, 1, false, false);
        }

        if (sprites[54] == null) {
            sprites[54] = createSprite(18, 1, false, false);
        }

        if (sprites[55] == null) {
            sprites[55] = createSprite(19, 1, false, false);
        }

        if (sprites[56] == null) {
            sprites[56] = createSprite(20, 1, false, false);
        }

    }

    /**
     * Ids 33 and 34 are in buildSprite's first list, so every palette is cached.
     */
    private static void buildEffects() {
        if (sprites[69] == null) {
            sprites[69] = createSprite(33, 255, true, true);
        }

        if (sprites[70] == null) {
            sprites[70] = createSprite(34, 255, true, true);
        }

    }

    private static void buildBanners() {
        if (sprites[71] == null) {
            sprites[71] = createSprite(35, 1, false, false);
        }

        if (sprites[72] == null) {
            sprites[72] = createSprite(36, 1, false, false);
        }

        if (sprites[73] == null) {
            sprites[73] = createSprite(37, 1, false, false);
        }

        if (sprites[74] == null) {
            sprites[74] = createSprite(38, 1, false, false);
        }

    }

    /**
     * Fills slots 61 to 68 from ids 25 to 32, all in buildSprite's first list.
     */
    private static void buildCards() {
        if (sprites[61] == null) {
            sprites[61] = createSprite(25, 255, true, true);
        }

        if (sprites[62] == null) {
            sprites[62] = createSprite(26, 255, true, true);
        }

        if (sprites[63] == null) {
            sprites[63] = createSprite(27, 255, true, true);
        }

        if (sprites[64] == null) {
            sprites[64] = createSprite(28, 255, true, true);
        }

        if (sprites[65] == null) {
            sprites[65] = createSprite(29, 255, true, true);
        }

        if (sprites[66] == null) {
            sprites[66] = createSprite(30, 255, true, true);
        }

        if (sprites[67] == null) {
            sprites[67] = createSprite(31, 255, true, true);
        }

        if (sprites[68] == null) {
            sprites[68] = createSprite(32, 255, true, true);
        }

    }

    private static void buildTiles() {
        if (sprites[57] == null) {
            sprites[57] = createSprite(21, 1, false, false);
        }

        if (sprites[58] == null) {
            sprites[58] = createSprite(22, 1, false, false);
        }

        if (sprites[59] == null) {
            sprites[59] = createSprite(23, 1, false, false);
        }

        if (sprites[60] == null) {
            sprites[60] = createSprite(24, 1, false, false);
        }

    }

    /**
     * Unlike the helpers above, these assignments overwrite their slots on every call, creating
     * fresh sprites even when a slot is filled. In the callers shown, ids 0 to 5 are read while
     * pack /9 is open.
     */
    private static void buildPlayerSprites() {
        sprites[75] = createSprite(0, 255, true, true);
        sprites[76] = createSprite(1, 255, true, true);
        sprites[77] = createSprite(2, 255, true, true);
        sprites[78] = createSprite(3, 255, true, true);
        sprites[79] = createSprite(4, 255, true, true);
        sprites[80] = createSprite(5, 255, true, true);
    }

    /**
     * Fills slots 81 to 86 from ids 6 to 11. Id 11 is in both of buildSprite's lists, so its
     * palettes are cached twice.
     */
    private static void buildOpponentSprites() {
        sprites[81] = createSprite(6, 255, true, true);
        sprites[82] = createSprite(7, 255, true, true);
        sprites[83] = createSprite(8, 255, true, true);
        sprites[84] = createSprite(9, 255, true, true);
        sprites[85] = createSprite(10, 255, true, true);
        sprites[86] = createSprite(11, 255, true, true);
    }

    private static void buildExtras() {
        sprites[87] = createSprite(15, 255, true, true);
        sprites[88] = createSprite(12, 255, true, true);
    }

    /**
     * Paints background, seat highlights, overlay and buttons. Because the second flag is true,
     * the per-player painting inside drawScene is skipped.
     */
    private static void drawFrame() {
        drawScene(true, true, true);
    }

    /**
     * Equivalent to drawScene(self, true, false).
     */
    private static void drawLayersSingle(boolean self) {
        drawLayers(self, true);
    }

    private static void drawLayers(boolean background, boolean cars) {
        drawScene(background, cars, false);
    }

    /**
     * Paints in a fixed order onto sceneGraphics: table background, seat highlights and players,
     * overlay, then buttonsLayer on top. It reads slots 37 and 38, which phase 1 step 4 leaves
     * null for states 16, 17 and 34.
     */
    private static void drawScene(boolean background, boolean cars, boolean arrow) {
        if (background) {
            // Outside autoPlay, cellType 1 or hasPromo selects the reduced frame set 4, 16 and 18.
            // Otherwise, and always under autoPlay, frame 0 plus frames 16 to 19 are drawn.
            if (!autoPlay) {
                sprites[38].paintFrame(sceneGraphics, 0, 0, 0, 0);
                if (cellType == 1 || hasPromo) {
                    sprites[37].paintFrame(sceneGraphics, 4, 0, 0, 0);
                    sprites[37].paintFrame(sceneGraphics, 16, 0, 0, 0);
                    sprites[37].paintFrame(sceneGraphics, 18, 0, 0, 0);
                } else {
                    sprites[37].paintFrame(sceneGraphics, 0, 0, 0, 0);
                    for (int i = 0; i < 4; i++) {
                        sprites[37].paintFrame(sceneGraphics, 16 + i, 0, 0, 0);
                    }
                }
            } else {
                sprites[38].paintFrame(sceneGraphics, 0, 0, 0, 0);
                sprites[37].paintFrame(sceneGraphics, 0, 0, 0, 0);
                for (int i = 0; i < 4; i++) {
                    sprites[37].paintFrame(sceneGraphics, 16 + i, 0, 0, 0);
                }
            }
        }

        if (arrow) {
            // Highlight frames are offset by seat. The dragIndex player uses 10 + seat and 16 +
            // seat, and the active player uses 6 + seat and 20 + seat, so an active player in seat
            // 1 gets frames 7 and 21.
            if (dragIndex != -1) {
                sprites[37].paintFrame(sceneGraphics, 10 + players[dragIndex].seat, 0, 0, 0);
                sprites[37].paintFrame(sceneGraphics, 16 + players[dragIndex].seat, 0, 0, 0);
            }
            sprites[37].paintFrame(sceneGraphics, 6 + players[activePlayer].seat, 0, 0, 0);
            sprites[37].paintFrame(sceneGraphics, 20 + players[activePlayer].seat, 0, 0, 0);

            // Players are painted here only when the second flag is false. The active player goes
            // first, then the dragIndex player; if either sits in seat 2, the first player found
            // in seat 3 is painted again on top. That search expects players to hold at least four
            // entries.
            if (!cars) {
                players[activePlayer].paint(sceneGraphics);
                if (dragIndex != -1) {
                    players[dragIndex].paint(sceneGraphics);
                    if (players[dragIndex].seat == 2 || players[activePlayer].seat == 2) {
                        for (int i = 0; i < 4; i++) {
                            if (players[i].seat == 3) {
                                players[i].paint(sceneGraphics);
                                break;
                            }
                        }
                    }
                }
            }
        }

        if (cars) {
            drawOverlay(sceneGraphics);
        }

        // buttonsLayer is painted last, so it sits above everything, and only when the background
        // is drawn.
        if (background) {
            buttonsLayer.paint(sceneGraphics);
        }
    }

    /**
     * The second argument goes to the left soft key and the first to the right, the reverse of the
     * parameter order.
     */
    private static void setPendingMenus(int item, int cursor) {
        leftSoftKey = cursor;
        rightSoftKey = item;
    }

    private static void drawMenuHints(Graphics g) {
        if (leftSoftKey != -1) {
            // Codes -2 and -3 are checked before any string lookup, so those markers never reach
            // getString.
            if (leftSoftKey == -2) {
                Display.setColor(16749837);
                Display.fillTriangle(1, screenHeight - 10 + 1 - 1, 11, screenHeight - 10 + 1 - 1, 6, screenHeight - 1 - 1);
            } else if (leftSoftKey == -3) {
                sprites[7].paintFrame(g, 37, 0, ScreenSize.screenHeight, 0);
            } else if (getString(leftSoftKey).equals(getString(15))) {
                sprites[7].paintFrame(g, 1, 0, ScreenSize.screenHeight, 0);
            } else {
                if (!hideSoftKeys) {
                    switch (currentMenu) {
                        case 30:
                        case 40:
                        case 29:
                            sprites[7].paintFrame(g, 36, 0, ScreenSize.screenHeight, 0);
                            break;
                        default:
                            sprites[7].paintFrame(g, 2, 0, ScreenSize.screenHeight, 0);
                    }
                }

                // Keys 18, 5 and 11 trigger the cue. Masking with 268435455 clears the top four
                // bits, so tagged items compare by their plain id; items 23 and 24 stay silent on
                // this side.
                if (Display.isKeyDown(18) || Display.isKeyDown(5) || Display.isKeyDown(11)) {
                    if ((visibleItems[cursor] & 268435455) != 24 && (visibleItems[cursor] & 268435455) != 23 && !hideSoftKeys) {
                        playSound(0, 4, false);
                    }
                }
            }
        }

        if (rightSoftKey != -1) {
            if (rightSoftKey == -2) {
                Display.setColor(16749837);
                Display.fillTriangle(screenWidth - 10, screenHeight - 10 + 1, screenWidth - 2, screenHeight - 10 + 1,
                        screenWidth - 5 - 1, screenHeight - 2);
            } else {
                sprites[7].getModuleWidth(1);
                if (rightSoftKey == -3) {
                    sprites[7].paintFrame(g, 37, screenWidth - 0, ScreenSize.screenHeight, 0);
                } else if (getString(rightSoftKey).equals(getString(15))) {
                    sprites[7].paintFrame(g, 1, screenWidth - 0, ScreenSize.screenHeight, 0);
                } else {
                    if (!hideSoftKeys) {
                        switch (currentMenu) {
                            case 30:
                            case 40:
                            case 29:
                                sprites[7].paintFrame(g, 36, screenWidth - 0, ScreenSize.screenHeight, 0);
                                break;
                            default:
                                sprites[7].paintFrame(g, 2, screenWidth - 0, ScreenSize.screenHeight, 0);
                        }
                    }

                    if (Display.isKeyDown(18) || Display.isKeyDown(5) || Display.isKeyDown(11)) {
                        // The right side silences only item 23; item 24 still plays the cue.
                        if ((visibleItems[cursor] & 268435455) != 23 && !hideSoftKeys) {
                            playSound(0, 4, false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Rebuilds visibleItems from items, leaving out 36 when Device.isLinkEnabled is false and 438
     * when Device.isStoreEnabled is false, then places the cursor through computeScroll. The first
     * argument selects the saved cursor and the third becomes visibleRows. More than 30 kept items
     * would overflow visibleItems.
     */
    private static void setItems(int form, int[] items, int cursor) {
        menuItems = items;
        itemCount = 0;

        for (int i = 0; i < items.length; ++i) {
            if (Device.isLinkEnabled() || items[i] != 36) {
                if (Device.isStoreEnabled() || items[i] != 438) {
                    visibleItems[itemCount++] = items[i];
                }
            }
        }

        computeScroll(form, cursor);
        // Scroll arrows are set up only when the list is longer than the rows shown, starting
        // animations 6 and 8 from sprites[10]. When the list fits, the arrows keep whatever state
        // they had.
        if (visibleRows < itemCount) {
            if (upArrow == null) {
                upArrow = new Animator();
                upArrow.setSprite(sprites[10]);
            }

            upArrow.setAnim(6, -1);
            if (downArrow == null) {
                downArrow = new Animator();
                downArrow.setSprite(sprites[10]);
            }

            downArrow.setAnim(8, -1);
        }

        // After filtering, form 0 swaps item 36 for 1073741860, which is 36 with bit 30 set, so
        // code that masks with 268435455 still sees 36.
        if (form == 0) {
            replaceItem(36, 1073741860);
        }

        if (!Device.isStoreEnabled()) {
            markRemoved(438, true);
        } else {
            // Likewise, 1073742262 is 438 with bit 30 set.
            replaceItem(438, 1073742262);
        }

    }

    /**
     * Copies the first itemCount entries of items back into visibleItems, so items must hold at
     * least itemCount entries. itemCount itself is not changed.
     */
    private static void restoreItems(int[] items) {
        for (int i = 0; i < itemCount; i++) {
            visibleItems[i] = items[i];
        }
    }

    /**
     * Resets scrolling, takes the row count from the second argument and picks the cursor. Menus 6
     * and 14 restore savedCursors[from], or 0 when from is negative; all other menus start at 0.
     */
    private static void computeScroll(int from, int to) {
        scrollOffset = 0;
        visibleRows = to;

        if (currentMenu == 6 || currentMenu == 14) {
            cursor = from < 0 ? 0 : savedCursors[from];
        } else {
            cursor = 0;
        }

        // Values at or above itemCount are reset, so the cursor always points at a kept item.
        if (cursor >= itemCount) {
            cursor = 0;
        }

        // Scrolls just enough to put the cursor on the last visible row. With visibleRows 5 and
        // cursor 7, scrollOffset becomes 3 and rows 3 to 7 are shown.
        if (cursor > visibleRows - 1) {
            scrollOffset = cursor - (visibleRows - 1);
        }
    }
}
