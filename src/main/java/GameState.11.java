/*
 * Runs modal message panels and their button choices, the level-intro text panel, and the stage
 * and level selection screens, along with the score bookkeeping that decides what is open to the
 * player. showMessage and openPanel park the cursor and menu state in savedTab, savedFocus and
 * savedIndex. handleTutorialInput then reads keys, closePanel restores the parked state, and
 * handleMenuAction dispatches on menuSubtype and pressedButton. The stage and catalogue screens
 * are event handlers: event 0 enters the screen, 1 processes one key and 2 draws. Per-level
 * thresholds in bonusTable are compared against bestScores by getCellRank, isUnlocked and
 * canAfford, so loadGridData must run before any of these screens.
 */
import javax.microedition.lcdui.Graphics;

// This file holds one section of the GameState class: the tutorial flow, the level
// selection and catalogue screens, and the stage and bonus bookkeeping. The rest of
// the class is in other sections.
public final class GameState extends Display implements MenuLayout, ScreenLayout {
    public static int roundType, state, nextState, blinkTimer2, frameTick;
    /**
     * cursorPos is the highlighted button of a two-button panel, always 0 or 1 there because
     * handleTutorialInput wraps it; its value from before the panel opened is kept in savedTab.
     */
    public static int activeItem = -1, bottomMenuItem = -1, cursorPos;
    public static int gridCells[];
    public static boolean hasContinue;
    public static int lastHitIndexes[], bannerY;
    public static boolean shopOpen;
    public static int bonusCount;
    public static boolean needsRedraw2;
    public static int bonus2;
    public static int lastKey;
    public static short levelWidths[];
    public static final int defaultTable[][];
    public static int gridSize;
    public static cellRowsType cellRows[];
    public static int buttonIndex;
    public static Spacing buttons[];
    public static int activePlayer;
    public static boolean currentPhase;
    public static int focusUnit;
    public static boolean isBusy;
    static int itemCursor;
    public static Spacing focusNode;
    static int playerScores[], timeBonus, comboBonus;
    public static boolean autoPlay;
    public static int mode;
    public static int holdTimer;
    static int initStep;
    public static int cardCount;
    static int attempts;
    public static int priceList[];
    static int cursorLimit;
    public static int shortDelay, longDelay, activeDelay;
    public static boolean hasBoss;
    public static int selectedCount;
    public static int scoreTotal, startCount, hintCount, busyFlag, colorIndex, bonusRoll, flagIndexC,
            bestScore;
    public static int cheatFlag, cardsLeft;
    static byte defaultTrans;
    static boolean bonusLevel;
    public static boolean paused;
    public static String titleText;
    public static int menuType, menuSubtype;
    public static String subtitle;
    public static int menuId;
    /**
     * layoutPositions holds x,y pairs taken from panel frame 17: indexes 0-1 the subtitle, 2-3 the
     * message, 4-7 the two choice buttons and 8-9 the single button.
     */
    public static int pressedButton, savedTab, savedFocus, savedIndex, layoutPositions[];
    /**
     * While state is 15, the open panel's text, type and subtype are mirrored here; closePanel
     * clears them again.
     */
    public static boolean hasPendingText;
    public static String detailText;
    public static int detailType, detailSubtype;
    public static Animator scrollPanel;
    public static int levelSelect;
    public static boolean hasPromo, inIntro;
    public static int levelLayout[];
    /**
     * stageData rows are read at stageIndex. minStage/currentStage are the stage screen's window
     * start and cursor, and firstVisible/scrollCursor/visibleCount do the same job on the level
     * list. difficulty4 and difficulty5 hold the chosen stage and level, and bestScore3 the
     * highest stage bought through subtype 12.
     */
    public static int stageData[][], stageIndex, minStage, currentStage, maxVisible, firstVisible, scrollCursor,
            visibleCount, difficulty4, difficulty5, cellType, cellBonus, bestScore3;
    /**
     * bonusTable is indexed [stage 0-5][level 0-4][field 0-28]. Field 0 is the level kind, 2-4 are
     * slot icons, 18-21 are rewards and 25/26/27 are the score thresholds for ranks 3/2/1.
     * bestScores has the same first two indexes.
     */
    static int catalogData[][], bonusTable[][][], bestScores[][], stagePrices[], upgradeCosts[];
    public static boolean isGameOver, hasSave, isChallengeRun;
    public static String nameBuffer;
    /**
     * Indexes 75-80 and 81-86 are stage pictures used by the stage and catalogue screens, 87 the
     * price overlay and 88/89 level and rank icons; clearMenuSprites drops 75-88.
     */
    public static Sprite sprites[];
    public static String currentText;
    public static boolean dirty;

    // Open a message panel with the given text; menuType 1 shows a single button and menuType 2 a two-button choice.
    private static void showMessage(int subtitleId, String title, int newMenuType, int newMenuSubtype) {
        // While paused is set, the stage and catalogue screens return before acting on any key, so
        // the panel owns input.
        paused = true;
        if (subtitleId >= 0)
            subtitle = getString(subtitleId);
        menuId = -1;
        menuType = newMenuType;
        menuSubtype = newMenuSubtype;
        titleText = title;
        // In state 15 the panel is also copied into the detail fields so it can be shown again;
        // closePanel clears this copy.
        if (state == 15) {
            hasPendingText = true;
            detailText = titleText;
            detailType = menuType;
            detailSubtype = menuSubtype;
        }
        // The message is wrapped to the width of panel frame 17 less a 10-pixel margin, so it fits
        // inside the panel's border.
        int labelWidth = sprites[10].frameWidth(17);
        currentText = sprites[1].wrapText(titleText, labelWidth - 10);
        sprites[1].setText(currentText);
        layoutPositions = getTransformedPoints(10, 17, halfWidth, ScreenLayout.halfHeight);
        // The current cursor is saved so that confirming a two-button panel can put it back
        // afterwards.
        savedTab = cursorPos;
        // A two-button panel opens with the second button (index 1) highlighted.
        if (menuType == 2)
            cursorPos = 1;
        if (menuId == 238 || menuId == 22)
            cursorPos = 0;
        pressedButton = -1;
        // The current menu ids are parked here, and closePanel hands them back to setPendingMenus.
        savedFocus = activeItem;
        savedIndex = bottomMenuItem;
        resetTimer();
        // While the panel is up, the pending menus become -1 and 13.
        setPendingMenus(-1, 13);
        setNeedsRedraw(true);
    }

    // Show an informational panel over the current screen and keep the underlying UI state parked.
    private static void openPanel(int subtitleId, int newMenuId, int newMenuType, int newMenuSubtype) {
        paused = true;
        if (subtitleId >= 0)
            subtitle = getString(subtitleId);
        menuId = newMenuId;
        menuType = newMenuType;
        menuSubtype = newMenuSubtype;
        // Unlike showMessage, the title is looked up by the string id that also becomes menuId.
        titleText = getString(newMenuId);
        if (state == 15) {
            hasPendingText = true;
            detailText = titleText;
            detailType = menuType;
            detailSubtype = menuSubtype;
        }
        int labelWidth = sprites[10].frameWidth(17);
        currentText = sprites[1].wrapText(titleText, labelWidth - 10);
        sprites[1].setText(currentText);
        layoutPositions = getTransformedPoints(10, 17, halfWidth, ScreenLayout.halfHeight);
        savedTab = cursorPos;
        // Sets the default button: 1 for two-button panels, except that ids 238 and 22 start on 0.
        updateSelection();
        pressedButton = -1;
        savedFocus = activeItem;
        savedIndex = bottomMenuItem;
        resetTimer();
        setPendingMenus(-1, 13);
        setNeedsRedraw(true);
    }

    private static void updateSelection() {
        if (menuType == 2)
            cursorPos = 1;
        if (menuId == 238 || menuId == 22)
            cursorPos = 0;
    }

    /**
     * Reads one key per call. A single-button panel closes on 5, 11 or 18. A two-button panel
     * moves its cursor with 1/8 and 2/14, wrapping between 0 and 1: from 0, key 1 gives -1, which
     * wraps to 1. It confirms on 5, 11 or 18.
     */
    private static void handleTutorialInput() throws Exception {
        int key = getKey();
        if (menuType == 1) {
            if (key == 5 || key == 11 || key == 18) {
                playSound(0, 4, false);
                closePanel();
                // In a single-button panel pressedButton is still -1 from opening, so every
                // subtype that tests pressedButton == 0 takes its other branch.
                handleMenuAction();
                setNeedsRedraw(true);
                return;
            }
        } else if (menuType == 2) {
            if (key == 1 || key == 8) {
                cursorPos--;
                if (cursorPos < 0)
                    cursorPos = 1;
                setNeedsRedraw(true);
                return;
            }
            if (key == 2 || key == 14) {
                cursorPos++;
                if (cursorPos > 1)
                    cursorPos = 0;
                setNeedsRedraw(true);
                return;
            }
            if (key == 5 || key == 11 || key == 18) {
                playSound(0, 4, false);
                // In state 3, key 18 plays the sound but leaves the panel open.
                if (state == 3 && key == 18)
                    return;
                // pressedButton must be set before closePanel and handleMenuAction, because the
                // action reads it to learn which choice was made.
                pressedButton = cursorPos;
                closePanel();
                handleMenuAction();
                // Restore the cursor saved when the panel opened, then clear the saved value.
                cursorPos = savedTab;
                savedTab = 0;
            }
        }
    }

    /**
     * Dispatches on the closed panel's menuSubtype. pressedButton is 0 for the first button, 1 for
     * the second and -1 after a single-button panel. Several cases open a further panel whose
     * subtype chains to another case.
     */
    private static void handleMenuAction() throws Exception {
        switch (menuSubtype) {
            case 3:
                if (pressedButton == 0) {
                    log("Show tutorial-------------------------------");
                    startTutorial();
                    return;
                } else {
                    // Any answer other than the first button marks the step as seen, and if the
                    // save byte at bonusRoll is 1 it goes straight to screen 37.
                    showTutorialStep();
                    if (getSaveByte(bonusRoll) == 1) {
                        showScreen(37);
                        return;
                    }
                }
                break;
            case 4:
                // The chosen button is stored in bannerY as 1 for the first and 0 for the second
                // before navigating away.
                if (pressedButton == 0)
                    bannerY = 1;
                else
                    bannerY = 0;
                GloftUNO3.midlet.navigate(6, 21);
                return;
            case 5:
                showScreen(30);
                return;
            case 6:
                if (pressedButton == 0) {
                    openScreen(0, defaultTrans, true);
                    stopTimer();
                    return;
                }
                break;
            case 7:
                if (pressedButton == 0) {
                    // With no recorded screen, lastKey falls back to 15. Screen 16 during a bonus
                    // level also turns on hasBoss before that screen is shown.
                    if (lastKey == -1)
                        lastKey = 15;
                    if (lastKey == 16 && bonusLevel)
                        hasBoss = true;
                    showScreen(lastKey);
                    // Each of screens 15, 34, 17 and 16 gets its own setup after showScreen. Any
                    // other screen only redraws its layers, and screen 15 also falls through to
                    // that redraw.
                    if (lastKey == 15) {
                        startRound();
                        drawScene(true, false, true);
                        // For screen 15 in promo mode the stage sequence starts again from row 0.
                        if (hasPromo)
                            stageIndex = 0;
                    }
                    if (lastKey == 34) {
                        initBoard();
                        return;
                    }
                    if (lastKey == 17) {
                        showCards();
                        return;
                    }
                    if (lastKey == 16) {
                        showInitBoard();
                        return;
                    }
                    drawLayersSingle(false);
                    return;
                }
                break;
            case 8:
                if (pressedButton == 0) {
                    showMenuItem(6, 2);
                    openScreen(0, defaultTrans, true);
                    if (hasPromo) {
                        resetLevelSelect();
                        return;
                    }
                }
                break;
            case 17:
                if (pressedButton == 0) {
                    openScreen(2, defaultTrans, true);
                    markRemoved(77, true);
                    // Opens panel 79 with subtype 18, so confirming it ends in case 18 and shows
                    // screen 11.
                    openPanel(-1, 79, 1, 18);
                    return;
                }
                break;
            case 9:
                if (pressedButton == 0) {
                    updateState();
                    focusNode = null;
                    return;
                }
                break;
            case 10:
                if (pressedButton == 0) {
                    if (getMode() == 1) {
                        // In mode 1 the scores are reset only when holdTimer is 0, which
                        // openLevelNode sets for level kind 1. The attempt count and first score
                        // are always reset.
                        if (holdTimer == 0) {
                            resetScores();
                        }
                        attempts = 0;
                        copyFirstScore();
                        openScreen(0, defaultTrans, true);
                    } else {
                        resetScores();
                    }
                    startRound();
                    setPendingMenus(-1, -2);
                    focusNode = null;
                    return;
                }
                break;
            case 11: // '\013'
                showScreen(30);
                return;
            case 12: // '\f'
                if (pressedButton == 0) {
                    // Buying a stage costs upgradeCosts[currentStage] from playerScores[0]. With a
                    // cost of 500 and a score of 800, 300 is left. bestScore3 then makes canAfford
                    // accept every stage up to this one. If the player cannot pay, panel 309 opens
                    // instead.
                    if (playerScores[0] >= upgradeCosts[currentStage]) {
                        playerScores[0] -= upgradeCosts[currentStage];
                        bestScore3 = currentStage;
                        openScreen(0, defaultTrans, true);
                        return;
                    } else {
                        openPanel(-1, 309, 1, 0);
                        return;
                    }
                }
                break;
            case 18: // '\022'
                showScreen(11);
                return;
            case 19: // '\023'
                if (autoPlay) {
                    showScreen(31);
                    return;
                } else {
                    showScreen(30);
                    return;
                }
            case 20: // '\024'
                drawFrame();
                return;
            case 21: // '\025'
                showScreen(30);
                return;
            case 22: // '\026'
                // A bonus level on stage 0 first shows panel 434 with subtype 23, which then
                // navigates the same way as the direct branch.
                if (bonusLevel && difficulty4 == 0) {
                    openPanel(-1, 434, 1, 23);
                    return;
                } else {
                    GloftUNO3.midlet.navigate(6, 24);
                    return;
                }
            case 23: // '\027'
                GloftUNO3.midlet.navigate(6, 24);
            default:
                break;
        }
    }

    // Render the active menu panel, including its title, message text, buttons and hints.
    private static void paintPanel(Graphics graphics) {
        int index = 0;
        log("---------------------s_bIsRefreshAll?????????????" + needsRedraw2);
        // In state 3 the screen fill is skipped, so the panel is drawn over the scene already on
        // screen.
        if (state != 3) {
            setColor(13910804);
            fillRect(0, 0, screenWidth, screenHeight);
        }
        sprites[10].paintFrame(graphics, 17, halfWidth, ScreenLayout.halfHeight + 0, 0);
        if (subtitle != null)
            sprites[1].drawText(graphics, subtitle, layoutPositions[0], layoutPositions[1], 3);
        // Skip the subtitle and message pairs so that index points at the first button pair (4).
        index += 2;
        sprites[1].alignment = 3;
        drawWrapped(currentText, layoutPositions[2], layoutPositions[3] - 5, screenWidth, 50, 3);
        sprites[1].reset();
        index += 2;
        if (menuType == 2) {
            for (int i = 0; i < 2; i++) {
                int frame;
                if (i == 0)
                    frame = 14;
                else
                    frame = 15;
                // The highlighted button uses the frame four higher: 14 becomes 18, and 15 becomes
                // 19. The button labels are strings 19 and 20.
                if (i == cursorPos)
                    frame += 4;
                sprites[7].paintFrame(graphics, frame, layoutPositions[index], layoutPositions[index + 1] + 0, 0);
                sprites[1].drawText(graphics, getString(19 + i), layoutPositions[index], layoutPositions[index + 1] + 0, 3);
                index += 2;
            }
        } else {
            // Skip both choice-button pairs so the single button reads its position from index 8.
            index += 4;
        }
        if (menuType == 1) {
            sprites[7].paintFrame(graphics, 14, layoutPositions[index], layoutPositions[index + 1], 0);
            sprites[1].drawText(graphics, getString(14), layoutPositions[index], layoutPositions[index + 1], 3);
        }
        drawMenuHints(graphics);
    }

    // Close the current panel and restore the menu state that was active before it opened.
    private static void closePanel() {
        paused = false;
        subtitle = null;
        layoutPositions = null;
        // In state 15 the parked menu ids are dropped, and -1 and -2 are restored instead.
        if (state == 15) {
            savedIndex = -1;
            savedFocus = -2;
        }
        setPendingMenus(savedIndex, savedFocus);
        // The parked values are cleared so a later close cannot restore them twice.
        savedFocus = -1;
        savedIndex = -1;
        if (state == 15) {
            hasPendingText = false;
            detailText = "";
            detailType = 0;
            detailSubtype = 0;
        }
        refreshScreen();
    }

    public static void selectLevel(int newLevel) {
        // Asking again for the intro already shown does nothing, so its layout and timer are not
        // reset.
        if (levelSelect == newLevel)
            return;
        lastHitIndexes = getFrameBounds(sprites[10], 15);
        levelSelect = newLevel;
        currentText = getString(levelSelect);
        // The text is laid out inside panel frame 15, 10 pixels narrower than it and as tall as
        // it. levelWidths keeps the line widths that drawTextWidths needs.
        levelWidths = sprites[1].layoutText(currentText, lastHitIndexes[2] - 10,
                lastHitIndexes[3]);
        sprites[1].setText(currentText);
        levelLayout = getTransformedPoints(10, 15, halfWidth, ScreenLayout.halfHeight);
        inIntro = true;
        // The scroll animator is created only once, so its offset stays at the first layout's text
        // point for all later intros.
        if (scrollPanel == null) {
            scrollPanel = new Animator();
            scrollPanel.setSprite(sprites[22]);
            scrollPanel.setPosition(0, -1);
            scrollPanel.setOffset(levelLayout[2], levelLayout[3]);
        }
        refreshScreen();
        resetTimer();
    }

    /**
     * Requires an earlier selectLevel, because scrollPanel, levelLayout and levelWidths are only
     * set there.
     */
    private static void paintLevelSelect(Graphics graphics) {
        sprites[10].paintFrame(graphics, 15, halfWidth, ScreenLayout.halfHeight, 0);
        sprites[1].drawTextWidths(graphics, currentText, levelWidths, levelLayout[0], levelLayout[1], 0, 999, 3);
        // The animator is stepped on every paint and limited to the screen height.
        scrollPanel.update();
        scrollPanel.setLimit(screenHeight);
    }

    // Close the level-intro panel once it is confirmed.
    private static void handleLevelInput() {
        int key;
        if ((key = getKey()) == 5 || key == 11) {
            playSound(0, 4, false);
            // Closing intro 247 also moves focus to the active player's button.
            if (levelSelect == 247)
                focusNode = buttons[activePlayer];
            resetLevelSelect();
            refreshScreen();
        }
    }

    // Hide the level-intro panel.
    private static void resetLevelSelect() {
        inIntro = false;
        levelSelect = -1;
        refreshScreen();
    }

    private static void showTutorialStep() {
        // Sets the save byte at flagIndexC to 1, and from then on isTutorialDone returns false.
        setSaveByte(flagIndexC, 1);
        openScreen(0, defaultTrans, true);
    }

    private static boolean isTutorialDone() {
        // Returns true only while the save byte at flagIndexC is still 0.
        if (getSaveByte(flagIndexC) == 0)
            return true;
        else
            return false;
    }

    private static void startTutorial() {
        // Enters promo mode from the first stage row, clears the chosen stage, level and cell
        // type, and sets up layout 15 with the first price entry.
        hasPromo = true;
        stageIndex = 0;
        showTutorialStep();
        setSlotIcons(2, 3);
        difficulty4 = 0;
        difficulty5 = 0;
        cellType = 0;
        setupLevel(15, 1, 1, priceList[0], false);
    }

    private static void endTutorial() {
        hasPromo = false;
    }

    public static int getStageValue() {
        // Reads column 0 of row stageIndex. advanceStage only increments, so callers must keep
        // stageIndex below stageData.length before reading again.
        return stageData[stageIndex][0];
    }

    public static int getStageExtra() {
        return stageData[stageIndex][1];
    }

    public static void advanceStage() {
        stageIndex++;
    }

    private static void loadStageData() {
        catalogData = (int[][]) loadArray(0);
        // Loads array 0 and keeps the compactRows result as the catalogue.
        catalogData = compactRows(catalogData);
    }

    private static void loadGridData() {
        // Consumes the 30 compacted rows in order, stage by stage: row k equals stage*5 + level,
        // so stage 2, level 3 reads row 13. Only the first 29 values of each row are copied. Every
        // best score is zeroed, so loading wipes recorded progress.
        int rows[][] = compactRows((int[][]) (int[][]) loadArray(1));
        int k = 0;
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 5; j++) {
                bestScores[i][j] = 0;
                for (int l = 0; l < 29; l++)
                    bonusTable[i][j][l] = rows[k][l];

                k++;
            }
        }
    }

    private static boolean canAfford(int stageNo) {
        // Stage 0 is always open, as is any stage at or below the one bought with bestScore3.
        // Otherwise the ranks summed over all 30 levels (at most 90) must reach the stage price: a
        // price of 10 with a total of 12 passes.
        if (stageNo == 0)
            return true;
        if (bestScore3 >= stageNo)
            return true;
        return sumAllLevels() >= stagePrices[stageNo];
    }

    private static boolean isUnlocked(int row, int col) {
        // Levels 0 and 1 are always open. Level c needs at least c-1 of the levels before it at
        // rank 1 or better; for level 3, two of levels 0-2 must reach field 27.
        if (col == 0 || col == 1)
            return true;
        int need = col - 1;
        int met = 0;
        for (int j = 0; j < col; j++) {
            int value;
            if ((value = bestScores[row][j]) >= bonusTable[row][j][27])
                met++;
        }

        if (met >= need)
            return true;
        return false;
    }

    private static int sumCellLevels(int row) {
        // Adds the ranks of one stage's five levels, up to 15, which the stage screen shows as
        // "n/15".
        int sum = 0;
        for (int col = 0; col < 5; col++)
            sum += getCellRank(row, col);

        return sum;
    }

    private static int sumAllLevels() {
        int total = 0;
        for (int row = 0; row < 6; row++)
            total += sumCellLevels(row);

        return total;
    }

    private static int getCellRank(int row, int col) {
        int v;
        // Thresholds are tested from the highest rank down, so a score at or above field 25 gives
        // 3, even if the fields are not in order.
        if ((v = bestScores[row][col]) >= bonusTable[row][col][25])
            return 3;
        if (v >= bonusTable[row][col][26])
            return 2;
        if (v >= bonusTable[row][col][27])
            return 1;
        return 0;
    }

    private static int getStatForValue(int value) {
        // Uses the chosen stage and level. A value of 0 or less gives field 21. Higher values pick
        // field 18, 19 or 20 by the same thresholds as getCellRank.
        int result = bonusTable[difficulty4][difficulty5][21];
        if (value > 0)
            if (value >= bonusTable[difficulty4][difficulty5][25])
                result = bonusTable[difficulty4][difficulty5][18];
            else if (value >= bonusTable[difficulty4][difficulty5][26])
                result = bonusTable[difficulty4][difficulty5][19];
            else if (value >= bonusTable[difficulty4][difficulty5][27])
                result = bonusTable[difficulty4][difficulty5][20];
        return result;
    }

    private static int getTierAmount(int value) {
        // Fixed score tiers: 1200 gives 60, 699 gives 20, and anything 0 or below also gives the
        // base 20.
        int amount = 20;
        if (value > 0)
            if (value >= 1500)
                amount = 120;
            else if (value >= 1100)
                amount = 60;
            else if (value >= 700)
                amount = 40;
        return amount;
    }

    private static void clearMenuSprites() {
        // Clears the 14 entries from index 75 through 88, which are the stage pictures and
        // overlays.
        for (int i = 75; i <= 88; i++)
            sprites[i] = null;

    }

    // Manage the stage-selection screen plus its movement and accept/back input.
    private static void handleStageScreen(int event) throws Exception {
        if (event == 0) {
            dirty = true;
            setPendingMenus(15, 13);
            // Entering from round types 29 or 4 keeps the old position; any other entry starts at
            // stage 0. Type 4 moves the cursor and window to the stage chosen before.
            if (roundType != 29 && roundType != 4) {
                minStage = 0;
                currentStage = 0;
                difficulty4 = 0;
            }
            if (roundType == 4) {
                currentStage = difficulty4;
                minStage = currentStage;
            }
            if (isChallengeRun) {
                isChallengeRun = false;
                playSound(0, 5, false);
                openScreen(0, defaultTrans, true);
            }
        }
        if (event == 1) {
            int key = getKey();
            if (paused)
                return;
            if (key == 18 || key == 5 || key == 11) {
                // Confirm works only on a stage the player can enter; otherwise sound 9 plays and
                // nothing changes.
                if (canAfford(currentStage)) {
                    playSound(0, 4, false);
                    difficulty4 = currentStage;
                    showScreen(29);
                } else {
                    playSound(0, 9, false);
                }
            } else if (key == 10 || key == 3) {
                // Keys 10/3 move back one stage, and the window moves back when the cursor leaves
                // its first slot.
                if (currentStage > 0) {
                    if (currentStage == minStage)
                        minStage--;
                    currentStage--;
                    if (canAfford(currentStage))
                        setPendingMenus(15, 13);
                    else
                        setPendingMenus(15, -1);
                    dirty = true;
                }
            } else if (key == 12 || key == 4) {
                if (currentStage < 5) {
                    // The window scrolls forward when the cursor sits in its last slot
                    // (maxVisible-1 past minStage). Stage 5 is the last stage.
                    if (currentStage - minStage == maxVisible - 1)
                        minStage++;
                    currentStage++;
                    if (canAfford(currentStage))
                        setPendingMenus(15, 13);
                    else
                        setPendingMenus(15, -1);
                    dirty = true;
                }
            } else if (key == 19) {
                difficulty4 = 0;
                showScreen(6);
            }
        }
        if (event == 2)
            if (isRedrawPending()) {
                // A full redraw repaints background 61. Otherwise only the area below y=37 is
                // clipped and covered with sprite 6.
                if (needsRedraw2) {
                    drawBackground(61);
                } else {
                    setClip(0, 37, screenWidth, screenHeight - 37);
                    sprites[6].paintFrame(Display.buffer, 0, 0, 0, 0);
                }
                sprites[1].setTransform(0);
                int centerX = getWidth() >> 1;
                sprites[1].drawText(Display.buffer, getString(295), getWidth() >> 1, 30, 3);
                // Transform 1 marks stages the player cannot enter, both the centre picture and
                // its neighbours 70 pixels either side.
                if (canAfford(currentStage))
                    sprites[81 + currentStage].setTransform(0);
                else
                    sprites[81 + currentStage].setTransform(1);
                sprites[81 + currentStage].paintFrame(Display.buffer, 0, centerX, 100, 0);
                if (currentStage > 0) {
                    if (canAfford(currentStage - 1))
                        sprites[75 + currentStage - 1].setTransform(0);
                    else
                        sprites[75 + currentStage - 1].setTransform(1);
                    sprites[75 + currentStage - 1].paintFrame(Display.buffer, 0, centerX - 70, 100, 0);
                }
                if (currentStage < 5) {
                    if (canAfford(currentStage + 1))
                        sprites[75 + currentStage + 1].setTransform(0);
                    else
                        sprites[75 + currentStage + 1].setTransform(1);
                    sprites[75 + currentStage + 1].paintFrame(Display.buffer, 0, centerX + 70, 100, 0);
                }
                sprites[1].drawText(Display.buffer, getString(272 + currentStage), centerX, 45, 3);
                // A closed stage gets overlay 87 with its price drawn on top.
                if (!canAfford(currentStage)) {
                    sprites[87].paintFrame(Display.buffer, 0, centerX, 100, 0);
                    sprites[1].drawText(Display.buffer, "" + stagePrices[currentStage], centerX + 0, 113 - 6, 3);
                }
                int total;
                if ((total = sumCellLevels(currentStage)) > 0) {
                    sprites[89].paintFrame(Display.buffer, 10, (centerX - 25) + 0, 60, 0);
                    String label = total + "/15";
                    sprites[1].drawText(Display.buffer, label, centerX, 60, 3);
                }
                int tileX = 40;
                int unusedCount = 0;
                // Six position markers 10 pixels apart from x=40; the current stage uses frame 14.
                for (int i = 0; i < 6; i++) {
                    if (i == currentStage)
                        sprites[89].paintFrame(Display.buffer, 14, tileX, 137, 0);
                    else
                        sprites[89].paintFrame(Display.buffer, 15, tileX, 137, 0);
                    tileX += 10;
                }

                setColor(0xffff00);
                // The yellow side arrows are drawn only when there is a stage in that direction.
                if (currentStage > 0)
                    drawTriangle(15, 100, 21, 92, 21, 108);
                if (currentStage < 5)
                    drawTriangle(getWidth() - 15, 100, getWidth() - 21, 92, getWidth() - 21, 108);
                // Reset the clip that was narrowed for the partial redraw.
                setClip(0, 0, screenWidth, screenHeight);
                needsRedraw2 = false;
            }
    }

    // Handle and draw the level list of the chosen stage, with unlock progress and rank icons.
    private static void handleCatalogScreen(int event) throws Exception {
        if (event == 0) {
            isGameOver = false;
            dirty = true;
            setPendingMenus(15, 13);
            // Returning with round type 4 puts the cursor on the last chosen level as the bottom
            // visible row. With visibleCount 3 and level 4, firstVisible is 4-3+1 = 2; with level
            // 2 it is 0.
            if (roundType == 4) {
                scrollCursor = difficulty5;
                if (scrollCursor - visibleCount >= 0)
                    firstVisible = scrollCursor - visibleCount + 1;
                else
                    firstVisible = 0;
            } else {
                firstVisible = 0;
                scrollCursor = 0;
            }
            if (hasSave) {
                hasSave = false;
                playSound(0, 5, false);
                openScreen(0, defaultTrans, true);
            }
        }
        if (event == 1) {
            int key = getKey();
            if (paused)
                return;
            if (key == 18 || key == 5 || key == 11) {
                // Only an open level (see isUnlocked) can be entered; otherwise sound 9 plays.
                if (isUnlocked(difficulty4, scrollCursor)) {
                    playSound(0, 4, false);
                    difficulty5 = scrollCursor;
                    openLevelNode();
                } else {
                    playSound(0, 9, false);
                }
            } else if (key == 10 || key == 3) {
                if (scrollCursor > 0) {
                    if (scrollCursor == firstVisible)
                        firstVisible--;
                    scrollCursor--;
                    if (isUnlocked(difficulty4, scrollCursor))
                        setPendingMenus(15, 13);
                    else
                        setPendingMenus(15, -1);
                    dirty = true;
                }
            } else if (key == 12 || key == 4) {
                // Level 4 is the last of the five levels per stage; the window scrolls forward
                // when the cursor is on its last visible row.
                if (scrollCursor < 4) {
                    if (scrollCursor - firstVisible == visibleCount - 1) {
                        firstVisible++;
                    }
                    scrollCursor++;
                    if (isUnlocked(difficulty4, scrollCursor))
                        setPendingMenus(15, 13);
                    else
                        setPendingMenus(15, -1);
                    dirty = true;
                }
            } else if (key == 19) {
                showScreen(28);
            }
        }
        if (event == 2) {
            drawBackground(61);
            sprites[1].setTransform(0);
            sprites[75 + difficulty4].paintFrame(Display.buffer, 0, halfWidth + 0 + 0, 35, 0);
            int rowY = 15;
            // Draws visibleCount level icons from firstVisible, 24 pixels apart starting at x=15.
            // Field 0 picks both the icon frame and the title string 278 plus that value.
            for (int rowIndex = firstVisible; rowIndex < firstVisible + visibleCount; rowIndex++) {
                int rank = bonusTable[difficulty4][rowIndex][0];
                if (scrollCursor == rowIndex) {
                    sprites[1].setTransform(4);
                    sprites[1].drawText(Display.buffer, getString(278 + rank), halfWidth - 0, 61, 3);
                }
                if (isUnlocked(difficulty4, rowIndex)) {
                    sprites[88].setTransform(0);
                    if (scrollCursor == rowIndex) {
                        sprites[88].setTransform(2);
                        int hitCount = bestScores[difficulty4][rowIndex];
                        drawFittedSlot(1, getString(252) + " : " + hitCount, halfWidth - 0, 72, screenWidth - 6, 10, 3, 3);
                        sprites[1].setTransform(0);
                        drawFitted(1, getString(352), halfWidth + 0, CardLayout.bottomBarY, screenWidth - 24, 10, 3);
                    }
                    sprites[88].paintFrame(Display.buffer, rank, rowY, 108, 0);
                } else {
                    sprites[88].setTransform(3);
                    if (scrollCursor == rowIndex) {
                        sprites[88].setTransform(2);
                        sprites[1].setTransform(4);
                        sprites[1].drawText(Display.buffer, getString(405), halfWidth - 0, 72, 3);
                        sprites[1].setTransform(0);
                        sprites[1].alignment = 2;
                        // The hint for a closed level is formatted with the number rowIndex-1.
                        String args[] = {((new StringBuffer()).append("").append(rowIndex - 1).toString())};
                        drawFittedSlot(1, format(getString(406), args), halfWidth, 83, screenWidth, 10, 3, 1);
                    }
                    sprites[88].paintFrame(Display.buffer, 12, rowY, 108, 0);
                }
                // Rank icons use frames 2-5 for ranks 0-3.
                if (isUnlocked(difficulty4, rowIndex))
                    sprites[89].paintFrame(Display.buffer, 2 + getCellRank(difficulty4, rowIndex), rowY, 130, 0);
                sprites[1].setTransform(0);
                rowY += 24;
            }

            setColor(0xffff00);
            if (scrollCursor > 0)
                setColor(0xffff00);
            if (scrollCursor < 4)
                setClip(0, 0, screenWidth, screenHeight);
            needsRedraw2 = false;
        }
    }

    private static void openLevelNode() {
        // Setup depends on the level kind in field 0, and fields 2-4 give the three slot icons.
        // Kinds 0, 2, 3 and 8 use holdTimer 7 with price entry 7. Kind 1 uses holdTimer 0 with
        // entry 0, and kinds 9 and 10 use holdTimer 10 with entry 10; all of these go to screen
        // 15.
        cellType = bonusTable[difficulty4][difficulty5][0];
        resetCounters();
        setMode(1);
        autoPlay = false;
        cellBonus = 0;
        setSlotIcons(1, bonusTable[difficulty4][difficulty5][2]);
        setSlotIcons(2, bonusTable[difficulty4][difficulty5][3]);
        setSlotIcons(3, bonusTable[difficulty4][difficulty5][4]);
        switch (cellType) {
            default:
                break;
            case 0: // '\0'
                holdTimer = 7;
                selectPreset(priceList[7], true);
                showMenuItem(15, 1);
                break;
            case 1: // '\001'
                holdTimer = 0;
                selectPreset(priceList[0], true);
                showMenuItem(15, 1);
                break;
            case 8: // '\b'
            case 2: // '\002'
            case 3: // '\003'
                holdTimer = 7;
                selectPreset(priceList[7], true);
                showMenuItem(15, 1);
                break;
            case 4: // '\004'
            case 5: // '\005'
            case 7: // '\007'
                // Kinds 4, 5, 7, 6 and 11 leave holdTimer unchanged, so it keeps its previous
                // value for handleMenuAction's mode-1 check.
                showMenuItem(17, 1);
                break;
            case 6: // '\006'
                showMenuItem(16, 1);
                break;
            case 9: // '\t'
                holdTimer = 10;
                selectPreset(priceList[10], true);
                showMenuItem(15, 1);
                break;
            case 10: // '\n'
                holdTimer = 10;
                selectPreset(priceList[10], true);
                showMenuItem(15, 1);
                break;
            case 11: // '\013'
                showMenuItem(34, 1);
                break;
        }
    }
}
