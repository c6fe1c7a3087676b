/**
 * Drives the end-of-round result screens and an achievement system, all through static state
 * shared across the class. Each run...State method takes a phase code: 0 prepares state on entry,
 * 1 reads one key and picks the next screen, 2 draws, and 3 (where handled) clears round values.
 * The level phase scores the round, adds a bonus to playerScores[0], updates bestScores and checks
 * achievements. Those checks set bits in two masks and queue newly earned ids in
 * pendingAchievements, which the select state pops one at a time. markDirty and
 * flushAchievementSave batch writes of masks, counters and queue to a saved record.
 */
public final class MainCanvas extends GameEngine implements GameConstants, ScreenConstants {

    public static int bonusPoints;
    public static boolean cpuTurn = false;
    public static int activeSlot;
    public static int slotCount;
    public static boolean paused;
    public static int cursorX;
    public static int cursorY;
    public static int menuOffset;
    public static int cpuResultCount;
    public static int modeThreeResultCount;
    public static boolean soundOn;
    public static int scrollX;
    public static int scrollY;
    public static int scrollMax;
    public static int tickCount;
    public static int frameCount;
    public static int animFrame;
    public static int animDelay;
    public static boolean vibrateOn;
    public static boolean helpShown;
    public static boolean loadingDone;
    public static boolean redrawAll;
    public static boolean inputBlocked;
    static int rowCount;
    static int columnCount;
    static int listY;
    /**
     * Index 0 gathers each round's bonus and is the total that achievements 19 to 21 are tested
     * against.
     */
    static int[] playerScores;
    /**
     * Placement per player, with 0 meaning first; the entry at index 0 decides every "finished
     * first" check below.
     */
    static int[] finishOrder;
    /**
     * Only index 0 is used: the round score, zeroed again when the level screen is left with key
     * 19.
     */
    static int[] currentScore;
    /**
     * Bonus earned this round, derived from currentScore[0] in phase 0 and shown as " + n".
     */
    static int bonusPoints2;
    static int timeBonus;
    static int comboBonus;
    public static int statRounds;
    public static int statWins;
    public static int statLosses;
    public static int statDraws;
    public static int statSkips;
    public static int statReverses;
    public static int statWilds;
    public static int statPenalties;
    public static int statUnoCalls;
    public static int statCardsPlayed;
    static byte defaultTrans;
    public static int difficulty4;
    public static int difficulty5;
    /**
     * Chooses the scoring rule: 11, 7 and 6 keep the score already in currentScore[0], 3 sums the
     * two bonuses, and the rest compute it from ranks.
     */
    public static int cellType;
    /**
     * Indexed [difficulty4][difficulty5]; entries 25, 26 and 27 are score thresholds, checked
     * highest first, and 27 is the pass mark.
     */
    static int[][][] bonusTable;
    static int[][] bestScores;
    public static boolean isGameOver;
    public static boolean canContinue;
    public static boolean introShown;
    public static boolean hasSave;
    public static boolean isChallengeRun;
    public static int itemsPerPage2;
    public static int pageCount;
    public static int currentPage;
    static int selectedEntry;
    /**
     * One row per achievement; column 0 is a bonus added to playerScores[0] when that achievement
     * is shown, and the row count fixes the gallery page count.
     */
    static int[][] achievementData;
    /**
     * Column 0 of each row is a threshold read by checkAchievement: rows 0 to 6 for score
     * achievements, 13 to 15 for totals, 19 to 21 for counters.
     */
    static int[][] achievementThresholds;
    /**
     * FIFO of earned ids not yet shown; the first pendingCount slots are valid and reset fills
     * every slot with -1.
     */
    static int[] pendingAchievements;
    static int pendingCount;
    /**
     * Ids up to 33 use this mask with bit 1 << id; larger ids use achievedMaskHigh with bit 1 <<
     * (id - 33).
     */
    static int achievedMaskLow;
    static int achievedMaskHigh;
    /**
     * Counters saved with the masks; checkAchievement advances A, D and C for types 22, 23 and 24.
     */
    static int progressA;
    static int progressB;
    static int progressC;
    static int progressD;
    /**
     * Counts changes since the last save; flushAchievementSave writes only when it is above zero.
     */
    static int dirtyCounter;
    public static String[] labelTexts;
    public static String statusText;
    public static Sprite[] sprites;
    /**
     * Set on entry to a state so that a phase 2 guarded by it draws once, then clears it.
     */
    public static boolean dirty;
    
    
    /**
     * Level result screen. Phase 0 scores the round and picks the menus, phase 1 handles leaving
     * or advancing, phase 2 draws the score breakdown every frame.
     */
    private static void runLevelState(final int stage_action) throws Exception {
        if (stage_action == 0) {
            dirty = true;
            introShown = false;
            isGameOver = false;
            isChallengeRun = false;

            // Types 11, 7 and 6 keep the score already accumulated; every other type computes it
            // here.
            if (cellType != 11 && cellType != 7 && cellType != 6) {
                if (cellType == 3) {
                    // Example: comboBonus 40 and timeBonus 25 give a score of 65.
                    currentScore[0] = comboBonus + timeBonus;
                }
                else {
                    // computeRanks runs before getMaxScore reads the score, so this order must be
                    // kept.
                    computeRanks();
                    currentScore[0] = getMaxScore();
                }
                // CPU rounds map the score through getTierAmount, player rounds through
                // getStatForValue.
                if (cpuTurn) {
                    bonusPoints2 = getTierAmount(currentScore[0]);
                }
                else {
                    bonusPoints2 = getStatForValue(currentScore[0]);
                }
            }
            else {
                if (cellType == 11) {
                    // For type 11 the time bonus is added on top; phase 2 subtracts it again to
                    // show the two parts separately.
                    currentScore[0] += timeBonus;
                }
                bonusPoints2 = getStatForValue(currentScore[0]);
            }
            
            // Continuing is offered only on difficulty4 5, stage difficulty5 4, with a first-place
            // finish.
            if (difficulty4 == 5 && difficulty5 == 4 && finishOrder[0] == 0) {
                canContinue = true;
            }
            else {
                canContinue = false;
            }
            
            // The bonus is added before checkVenueAchievements so that achievements 19 to 21 see
            // the new total.
            playerScores[0] += bonusPoints2;
            
            // Best scores and achievements change only on player rounds, never on CPU rounds.
            if (!cpuTurn) {
                if (currentScore[0] > bestScores[difficulty4][difficulty5]) {
                    bestScores[difficulty4][difficulty5] = currentScore[0];
                }
                checkVenueAchievements();
            }
            

            // Branch order matters: a pass on a non-final stage comes first. Example: pass mark
            // 500, score 520 at difficulty5 2 sets isGameOver, and the advance keys in phase 1
            // then move to stage 3.
            if (difficulty5 != 4 && currentScore[0] >= bonusTable[difficulty4][difficulty5][27] && !cpuTurn) {
                isGameOver = true;
                hasSave = true;
                setPendingMenus(15, 13);
            }

            else if (canContinue) {
                setPendingMenus(15, -1);
            }

            else if (cpuTurn) {
                setPendingMenus(15, -1);
            }

            else if (difficulty5 != 4) {
                setPendingMenus(15, -1);
            }

            else {
                // On the final stage (difficulty5 4) a first place marks a challenge run, which
                // the select state uses to step difficulty4.
                if (finishOrder[0] == 0) {
                    isChallengeRun = true;
                }
                hasSave = false;
                setPendingMenus(15, -1);
            }
            
            // Sound 1 or 2 is chosen by finishing first for type 1, by the pass mark for other
            // player rounds, and by finishOrder[0] below 3 for CPU rounds.
            if (!cpuTurn) {
                if (cellType == 1) {
                    if (finishOrder[0] == 0) {
                        playSound(0, 1, false);
                    }
                    else {
                        playSound(0, 2, false);
                    }
                }
                else if (currentScore[0] >= bonusTable[difficulty4][difficulty5][27]) {
                    playSound(0, 1, false);
                }
                else {
                    playSound(0, 2, false);
                }
            }
            else if (finishOrder[0] < 3) {
                playSound(0, 1, false);
            }
            else {
                playSound(0, 2, false);
            }
        }
        if (stage_action == 1) {
            final int keyCode = GameEngine.getKey();
            // Layer 0 is drawn once per entry, because phase 0 resets introShown.
            if (!introShown) {
                drawLayer(0, defaultTrans, true);
                introShown = true;
            }
            // Key 19 leaves the screen. Pending achievements win over everything else, then CPU,
            // continue, mode 3 and the final-stage cases, in that order.
            if (keyCode == 19) {
                if (pendingCount > 0) {
                    gotoScreen(35);
                }
                else if (cpuTurn) {
                    cpuTurn = false;
                    switchState(6, 2);
                }
                else if (canContinue) {
                    gotoScreen(41);
                }
                else if (getMode() == 3) {
                    switchState(6, 2);
                }
                else if (difficulty5 == 4) {
                    // Finishing first on the final stage moves to the next difficulty4 and state
                    // 28; any other result goes to state 29.
                    if (finishOrder[0] == 0) {
                        ++difficulty4;
                        switchState(28, 2);
                    }
                    else {
                        switchState(29, 2);
                    }
                }
                else {
                    switchState(29, 2);
                }
                // Whichever screen key 19 chose, the round values are zeroed so the next round
                // starts from nothing.
                resetOrder2();
                clearSpeeds();
                currentScore[0] = 0;
                bonusPoints2 = 0;
                timeBonus = 0;
                comboBonus = 0;
                isGameOver = false;
            }
            else if ((keyCode == 18 || keyCode == 5 || keyCode == 11) && isGameOver) {
                ++difficulty5;
                if (pendingCount > 0) {
                    gotoScreen(35);
                }
                else {
                    // hasSave is cleared only on the direct path; the achievement path leaves it
                    // set for the select state.
                    hasSave = false;
                    openLevelNode();
                }
            }
        }
        // No dirty check here, so the breakdown is redrawn on every frame.
        if (stage_action == 2) {
            drawBackground(-1);
            sprites[1].setPalette(0);
            sprites[44].drawFrame(GameEngine.graphics, 0, 25, 50, 0);
            // The placement string is 291 + place, so second place (1) draws string 292; types 11,
            // 7, 1, 2 and 6 show none.
            if (cellType != 11 && cellType != 7 && cellType != 1 && cellType != 2 && cellType != 6) {
                sprites[1].drawString(GameEngine.graphics, getString(291 + finishOrder[0]), 27, 68, 3);
            }
            drawIcon(GameEngine.graphics, 0, 25, 45);
            sprites[7].drawFrame(GameEngine.graphics, 13, 88, 30, 0);
            sprites[89].drawFrame(GameEngine.graphics, 0, 73, 31, 0);
            sprites[1].drawString(GameEngine.graphics, " + " + bonusPoints2, 88, 27, 20);
            // Thresholds are tested from entry 25 down to 27. With 900, 700 and 500, a score of
            // 750 gives frame 8 and a score below 500 keeps frame 6.
            int some_frame = 6;
            if (currentScore[0] >= bonusTable[difficulty4][difficulty5][25]) {
                some_frame = 9;
            }
            else if (currentScore[0] >= bonusTable[difficulty4][difficulty5][26]) {
                some_frame = 8;
            }
            else if (currentScore[0] >= bonusTable[difficulty4][difficulty5][27]) {
                some_frame = 7;
            }
            // CPU rounds draw no rating frame.
            if (!cpuTurn) {
                sprites[89].drawFrame(GameEngine.graphics, some_frame, 90, 47, 0);
            }
            GameEngine.setColor(16749837);
            GameEngine.fillRect(10, 75, 108, 65);
            GameEngine.setColor(13910804);
            GameEngine.fillRect(15, 87, 98, 47);
            sprites[1].setPalette(0);
            sprites[1].drawString(GameEngine.graphics, getString(411), 64, 80, 3);
            // Computed-score types list time and combo bonuses as separate rows.
            if (cellType != 11 && cellType != 7 && cellType != 6) {
                sprites[1].drawString(GameEngine.graphics, "" + timeBonus, 100, 90, 24);
                sprites[1].drawString(GameEngine.graphics, "" + comboBonus, 100, 105, 24);
                drawFittedSlot(1, getString(409), 20, 90, 50, 10, 20, 6);
                drawFittedSlot(1, getString(407), 20, 105, 50, 10, 20, 2);
                // Types 1 and 2 add a badge: string 232 for first place, 121 otherwise.
                if (cellType == 1 || cellType == 2) {
                    sprites[44].drawFrame(GameEngine.graphics, 6, 90, 64, 0);
                    if (finishOrder[0] == 0) {
                        sprites[1].drawString(GameEngine.graphics, getString(232), 90, 64, 3);
                    }
                    else {
                        sprites[1].drawString(GameEngine.graphics, getString(121), 90, 64, 3);
                    }
                }
            }
            else {
                sprites[44].drawFrame(GameEngine.graphics, 6, 90, 64, 0);
                sprites[1].drawString(GameEngine.graphics, getString(416), 90, 64, 3);
                // Phase 0 added timeBonus into the score for type 11, so it is taken back out
                // here: a score of 300 with a time bonus of 50 shows 250 and 50.
                if (cellType == 11) {
                    final int time_bonus = timeBonus;
                    final int turn_score = currentScore[0] - time_bonus;
                    sprites[1].drawString(GameEngine.graphics, "" + turn_score, 100, 105, 24);
                    drawFittedSlot(1, getString(408), 20, 105, 40, 10, 20, 2);
                    sprites[1].drawString(GameEngine.graphics, "" + time_bonus, 100, 90, 24);
                    drawFittedSlot(1, getString(409), 20, 90, 40, 10, 20, 6);
                }
                else {
                    sprites[1].drawString(GameEngine.graphics, "" + currentScore[0], 100, 105, 24);
                    drawFittedSlot(1, getString(408), 20, 105, 40, 10, 20, 2);
                }
            }
            GameEngine.setColor(16749837);
            GameEngine.fillRect(20, 118, 88, 2);
            // The total row always shows currentScore[0], whatever the type.
            sprites[1].drawString(GameEngine.graphics, "" + currentScore[0], 100, 122, 24);
            drawFittedSlot(1, getString(56), 20, 122, 40, 10, 20, 3);
        }
    }
    
    
    /**
     * Runs after the round's score and bonus are applied. Ids are queued in the order checked
     * here, so score and total achievements appear before the unlock checks 0 to 4 at the end.
     */
    private static void checkVenueAchievements() {
        // Achievement 5 is tied to completion of 90 percent or more and carries no value.
        if (getCompletionPercent() >= 90) {
            checkAchievement(5, -1);
        }
        checkAchievement(19, playerScores[0]);
        checkAchievement(20, playerScores[0]);
        checkAchievement(21, playerScores[0]);
        boolean first = false;
        if (finishOrder[0] == 0) {
            first = true;
        }
        switch (cellType) {
            case 0: {
                checkAchievement(12, currentScore[0]);
                break;
            }
            case 1: {
                // Type 1 also awards one of ids 6 to 11 for a first-place finish, chosen by
                // difficulty4 0 to 5.
                checkAchievement(15, currentScore[0]);
                if (first) {
                    switch (difficulty4) {
                        case 0: {
                            checkAchievement(6, -1);
                            break;
                        }
                        case 1: {
                            checkAchievement(7, -1);
                            break;
                        }
                        case 2: {
                            checkAchievement(8, -1);
                            break;
                        }
                        case 3: {
                            checkAchievement(9, -1);
                            break;
                        }
                        case 4: {
                            checkAchievement(10, -1);
                            break;
                        }
                        case 5: {
                            checkAchievement(11, -1);
                            break;
                        }
                    }
                    break;
                }
                break;
            }
            case 2: {
                checkAchievement(13, currentScore[0]);
                break;
            }
            case 3: {
                checkAchievement(14, currentScore[0]);
                break;
            }
            case 6: {
                checkAchievement(16, currentScore[0]);
                break;
            }
            case 7: {
                checkAchievement(17, currentScore[0]);
                break;
            }
            case 11: {
                checkAchievement(18, currentScore[0]);
                break;
            }
        }
        // Ids 0 to 4 are rechecked every round because they depend on canAfford, not on this
        // round's score.
        checkAchievement(0, -1);
        checkAchievement(1, -1);
        checkAchievement(2, -1);
        checkAchievement(3, -1);
        checkAchievement(4, -1);
    }
    
    
/**
 * Final standings screen. Phase 0 counts CPU and mode 3 results and calls computeScores, phase 1
 * leaves, phase 2 draws a podium once, and phase 3 clears round values.
 */
private static void runResultState(final int stage_action) throws Exception {
    int key;
    if (stage_action == 0) {
        if (cpuTurn) {
            ++cpuResultCount;
        }
        if (getMode() == 3) {
            ++modeThreeResultCount;
        }
        dirty = true;
        setPendingMenus(-1, 13);
        computeScores();
    }
    // Short-circuit evaluation means the key is read only in phase 1.
    if (stage_action == 1 && ((key = GameEngine.getKey()) == 18 || key == 5 || key == 11)) {
        if (cpuTurn) {
            // CPU rounds go on to screen 30; player rounds return to state 6.
            gotoScreen(30);
        }
        else {
            switchState(6, 2);
        }
    }
    if (stage_action == 2) {
        // The podium is static, so it is drawn once per entry and skipped while dirty stays false.
        if (!dirty) {
            return;
        }
        dirty = false;
        drawBackground(-1);
        sprites[1].setPalette(0);
        sprites[44].drawFrame(GameEngine.graphics, 7, 64, listY, 0);
        sprites[1].drawString(GameEngine.graphics, getString(407), 64, listY, 3);
        // First place is drawn centred and higher; second and third sit 30 pixels to the left and
        // right.
        for (int player = 0; player < 4; ++player) {
            if (finishOrder[player] == 0) {
                sprites[44].drawFrame(GameEngine.graphics, 0, Layout.cardCenterX, 62, 0);
                sprites[1].drawString(GameEngine.graphics, getString(291), Layout.cardAltX, 79, 3);
                sprites[1].drawString(GameEngine.graphics, labelTexts[player], Layout.cardThirdX, 29, 3);
                drawIcon(GameEngine.graphics, player, Layout.cardBaseX, 58);
            }
            else if (finishOrder[player] == 1) {
                sprites[44].drawFrame(GameEngine.graphics, 2, Layout.cardCenterX - 30, 124, 0);
                sprites[1].drawString(GameEngine.graphics, getString(292), Layout.cardAltX - 30, 141, 3);
                sprites[1].drawString(GameEngine.graphics, labelTexts[player], Layout.cardThirdX - 30, 91, 3);
                drawIcon(GameEngine.graphics, player, Layout.cardBaseX - 30, 120);
            }
            else {
                // Places 3 and beyond are not drawn.
                if (finishOrder[player] != 2) {
                    continue;
                }
                sprites[44].drawFrame(GameEngine.graphics, 4, Layout.cardCenterX + 30, 124, 0);
                sprites[1].drawString(GameEngine.graphics, getString(293), Layout.cardAltX + 30, 141, 3);
                sprites[1].drawString(GameEngine.graphics, labelTexts[player], Layout.cardThirdX + 30, 91, 3);
                drawIcon(GameEngine.graphics, player, Layout.cardBaseX + 30, 120);
            }
        }
    }
    if (stage_action == 3) {
        currentScore[0] = 0;
        bonusPoints2 = 0;
    }
}

/**
 * Only opens both menus and consumes the dirty flag; it draws nothing of its own.
 */
private static void runWaitState(int stage_action) throws Exception {
    if (stage_action == 0) {
        dirty = true;
        setPendingMenus(15, 13);
}
    if (stage_action == 2) {
        if (!dirty) {
            return;
        }
        dirty = false;
    }
}

    /**
     * Shows one newly earned achievement per step until the queue is empty, then leaves according
     * to bonusPoints.
     */
    private static void runSelectState(final int event) throws Exception {
        if (event == 0) {
            dirty = true;
            setPendingMenus(-1, 13);
            // dequeueAchievement reads slot 0 without a check; callers in this class go to screen
            // 35 only when pendingCount is above zero.
            selectedEntry = dequeueAchievement();
            drawLayer(0, defaultTrans, true);
            playSound(0, 3, false);
        }
        if (event == 1) {
            final int key = GameEngine.getKey();
            if (key == 18 || key == 5 || key == 11) {
                // Each step shortens the queue, so it is marked for saving.
                markDirty();
                if (pendingCount > 0) {
                    // Showing the next achievement pays its column-0 bonus into the total, which
                    // can earn achievements 19 to 21 and extend the queue. Example: a bonus of 100
                    // on 900 gives 1000, which may cross a total threshold.
                    final int achiev = dequeueAchievement();
                    final int periodic_bonus = achievementData[achiev][0];
                    if (periodic_bonus > 0) {
                        playerScores[0] += periodic_bonus;
                    }
                    checkAchievement(19, playerScores[0]);
                    checkAchievement(20, playerScores[0]);
                    checkAchievement(21, playerScores[0]);
                    selectedEntry = achiev;
                }
                else {
                    // With the queue empty, bonusPoints 30 repeats the level screen's exit
                    // choices; 12 goes to screen 12 and anything else to screen 6.
                    if (bonusPoints == 30) {
                        if (cpuTurn) {
                            cpuTurn = false;
                            switchState(6, 2);
                        }
                        else if (isGameOver) {
                            openLevelNode();
                        }
                        else if (canContinue) {
                            gotoScreen(41);
                        }
                        else if (getMode() == 3) {
                            switchState(6, 2);
                        }
                        else if (isChallengeRun) {
                            ++difficulty4;
                            switchState(28, 2);
                        }
                        else {
                            switchState(29, 2);
                        }
                    }
                    else if (bonusPoints == 12) {
                        gotoScreen(12);
                    }
                    else {
                        gotoScreen(6);
                    }
                }
            }
        }
        if (event == 2) {
            // Names start at string 355 and descriptions at 380, both indexed by achievement id.
            final String achievement_name = getString(355 + selectedEntry);
            final String achievement_desc = getString(380 + selectedEntry);
        	GameEngine.setColor(16749837);
        	GameEngine.fillRect(0, 0, 128, 160); // flood fill screen
        	sprites[1].setPalette(4);
            sprites[7].drawFrame(GameEngine.graphics, 7, 0, 0, 0);
            sprites[1].drawString(GameEngine.graphics, getString(64), 64, listY >> 1, 3);
            sprites[1].setPalette(0);
			drawFittedSlot(1, achievement_name, 64,  40, ScreenConstants.screenWidth - 4, 10, 3, 1);
        	// The description is wrapped to 118 pixels so it stays inside the 128-pixel fill.
        	final String string = sprites[1].wrapText(achievement_desc, 118);
            sprites[1].drawWrappedText(GameEngine.graphics, string, 64, 105, 3);
            // Icon frames in sprite 92 are indexed by achievement id.
            sprites[92].drawFrame(GameEngine.graphics, selectedEntry, 64, 70, 0);
        }
        if (event == 3) {
            drawLayer(0, defaultTrans, true);
        }
    }
    
/**
 * Gallery with one achievement per page; locked entries show a placeholder icon.
 */
private static void runPageState(final int event) throws Exception {
    if (event == 0) {
        dirty = true;
        setPendingMenus(15, -1);
        currentPage = 0;
        // Page count is the number of table rows divided by itemsPerPage2.
        pageCount = achievementData.length / itemsPerPage2;
    }
    if (event == 1) {
        final int key = GameEngine.getKey();
        if (key != 18 && key != 5 && key != 11) {
            // Forward from page 21 lands on 23 and back from 23 lands on 21, so index 22 is never
            // shown.
            if (key == 12 || key == 4) {
                if (currentPage < pageCount - 1) {
                    if (currentPage == 21) {
                        ++currentPage;
                    }
                    ++currentPage;
                    dirty = true;
                }
            }
            else if ((key == 10 || key == 3) && currentPage > 0) {
            	if (currentPage == 23)
            		currentPage--;
                --currentPage;
                dirty = true;
            }
            else if (key == 19) {
                gotoScreen(39);
            }
        }
    }
    if (event == 2) {
        if (dirty) {
            drawBackground(64);
			final String achievement_name = getString(355 + currentPage);
			final String achievement_desc = getString(380 + currentPage);
			sprites[1].setPalette(4);
			drawFittedSlot(1, achievement_name, 64, 5, ScreenConstants.screenWidth - 6, 10, 17, 2);
			sprites[1].setPalette(0);
			String string;
        	string = sprites[1].wrapText(achievement_desc, 108);
			sprites[1].drawWrappedText(GameEngine.graphics, string, 64, 85, 17);
            // Unearned achievements show frame 0 of sprite 87; earned ones show their own icon.
            if (!isAchievementSet(currentPage)) {
                sprites[87].drawFrame(GameEngine.graphics, 0, 64, 45, 0);
            }
            else {
                sprites[92].drawFrame(GameEngine.graphics, currentPage, 64, 45, 0);
            }
            String string2;
            // From page 23 on, the index itself is printed instead of index + 1, keeping the
            // numbers consecutive across the skipped index: page 21 shows 22 and page 23 shows 23,
            // out of pageCount - 1.
            if (currentPage < 23) {
            	string2 = (currentPage + 1) + "/" + (pageCount - 1);
            }
            else
            	string2 = (currentPage) + "/" + (pageCount - 1);
            sprites[1].drawString(GameEngine.graphics, string2, GameEngine.getScreenWidth() >> 1, Layout.footerBarY, 3);
            GameEngine.setColor(16776960);
            // Arrows appear only when a previous or next page exists.
            if (currentPage > 0) {
                GameEngine.fillTriangle(38, Layout.footerBarY, 38 + 6, Layout.footerBarY - 8, 38 + 6, Layout.footerBarY + 8);
            }
            GameEngine.setColor(16776960);
            if (currentPage < pageCount - 1) {
                GameEngine.fillTriangle(GameEngine.getScreenWidth() - 38, Layout.footerBarY, GameEngine.getScreenWidth() - 38 - 6, Layout.footerBarY - 8, GameEngine.getScreenWidth() - 38 - 6, Layout.footerBarY + 8);
            }
        }
		// The header strip is redrawn every frame, clipped to the top 20 pixels, and the clip is
		// restored to the full screen afterwards.
		GameEngine.setClip(0, 0, ScreenConstants.screenWidth, 20);
		sprites[6].drawFrame(GameEngine.graphics, 0, 0, 0, 0);
        sprites[1].setPalette(4);
		drawFittedSlot(1, getString(355 + currentPage), ScreenConstants.halfWidth, 5, ScreenConstants.screenWidth - 6, 10, 17, 2);
		sprites[1].setPalette(0);
		GameEngine.setClip(0, 0, ScreenConstants.screenWidth, ScreenConstants.screenHeight);
    }
}



/**
 * Appends at position pendingCount; the array length bounds how many ids can wait at once.
 */
private static void queueAchievement(final int id) {
    pendingAchievements[pendingCount] = id;
    ++pendingCount;
}

/**
 * Removes the head by shifting every later slot down one place; the caller must ensure the queue
 * is not empty.
 */
private static int dequeueAchievement() {
    final int achievID = pendingAchievements[0];
    for (int i = 1; i < pendingAchievements.length; ++i) {
        pendingAchievements[i - 1] = pendingAchievements[i];
    }
    --pendingCount;
    return achievID;
}

    /**
     * Reloads the tables, then clears masks, counters and queue; markDirty makes the next flush
     * save the cleared state.
     */
    private static void resetAchievements() {
        loadAchievementTables();
        achievedMaskLow = 0;
        achievedMaskHigh = 0;
        progressA = (progressB = (progressC = (progressD = 0)));
        pendingCount = 0;
        int i = 0;
        while (i < pendingAchievements.length) {
            pendingAchievements[i] = -1;
            ++i;
        }
        markDirty();
    }
    
/**
 * Same clearing as resetAchievements but keeps the tables already loaded.
 */
private static void clearProgress() {
    achievedMaskLow = 0;
    achievedMaskHigh = 0;
    progressA = (progressB = (progressC = (progressD = 0)));
    pendingCount = 0;
    int i = 0;
    while (i < pendingAchievements.length) {
        pendingAchievements[i] = -1;
        ++i;
    }
    markDirty();
}

/**
 * Both tables come from resources 11 and 12 and pass through compactRows before any threshold is
 * read.
 */
private static void loadAchievementTables() {
    achievementData = (int[][]) GameEngine.loadResource(11);
    achievementThresholds = (int[][]) GameEngine.loadResource(12);
    achievementData = compactRows(achievementData);
    achievementThresholds = compactRows(achievementThresholds);
}


/**
 * Ids 0 to 4 need canAfford(id + 1), ids 5 to 11 are granted outright, ids 12 to 21 compare value
 * with a threshold row, and ids 22 to 24 count calls. markDirty runs even when nothing changes.
 */
private static void checkAchievement(final int type, final int value) {
    GameEngine.log("Checking achievement " + type);
    switch (type) {
    case 0: {
        GameEngine.log("isVenueUnlocked(1):" + canAfford(1));
        if (canAfford(1)) {
            setAchievement(type);
            break;
        }
        break;
    }
    case 1: {
        GameEngine.log("isVenueUnlocked(2):" + canAfford(2));
        if (canAfford(2)) {
            setAchievement(type);
            break;
        }
        break;
    }
    case 2: {
        if (canAfford(3)) {
            setAchievement(type);
            break;
        }
        break;
    }
    case 3: {
        if (canAfford(4)) {
            setAchievement(type);
            break;
        }
        break;
    }
    case 4: {
        if (canAfford(5)) {
            setAchievement(type);
            break;
        }
        break;
    }
    case 5: {
        setAchievement(type);
        break;
    }
    case 6: {
        setAchievement(type);
        break;
    }
    case 7: {
        setAchievement(type);
        break;
    }
    case 8: {
        setAchievement(type);
        break;
    }
    case 9: {
        setAchievement(type);
        break;
    }
    case 10: {
        setAchievement(type);
        break;
    }
    case 11: {
        setAchievement(type);
        break;
    }
    case 12: {
        // Ids 12 to 18 read threshold rows 0 to 6, one per id.
        int score_threshold = achievementThresholds[0][0];
        if (value >= score_threshold) {
            setAchievement(type);
        }
    	break;
    }
    case 13: {
    	int score_threshold = achievementThresholds[1][0];
        if (value >= score_threshold) {
            setAchievement(type);
        }
        break;
    }
    case 14: {
        int score_threshold = achievementThresholds[2][0];
        if (value >= score_threshold) {
            setAchievement(type);
        }
        break;
    }
    case 15: {
        int score_threshold = achievementThresholds[3][0];
        if (value >= score_threshold) {
            setAchievement(type);
        }
        break;
    }
    case 16: {
        int score_threshold = achievementThresholds[4][0];
        if (value >= score_threshold) {
            setAchievement(type);
        }
        break;
    }
    case 17: {
    	int score_threshold = achievementThresholds[5][0];
        if (value >= score_threshold) {
            setAchievement(type);
        }
        break;
    }
    case 18: {
        int score_threshold = achievementThresholds[6][0];
        if (value >= score_threshold) {
            setAchievement(type);
        }
        break;
    }
    case 19: {
        // Ids 19 to 21 read threshold rows 13 to 15 and are tested against the running total.
        int score_threshold = achievementThresholds[13][0];
        if (value >= score_threshold) {
            setAchievement(type);
        }
        break;
    }
    case 20: {
        int score_threshold = achievementThresholds[14][0];
        if (value >= score_threshold) {
            setAchievement(type);
        }
        break;
    }
    case 21: {
        int score_threshold = achievementThresholds[15][0];
        if (value >= score_threshold) {
            setAchievement(type);
        }
        break;
    }
    case 22: {
        int score_threshold = achievementThresholds[19][0];
        // Each call adds one until the threshold. With a threshold of 10, calls 1 to 9 only count,
        // the tenth grants the achievement, and later calls leave the counter at 10.
        if (progressA < score_threshold) {
            ++progressA;
            final int progressA2 = progressA;
            int achievement_value = score_threshold;
            if (progressA2 >= achievement_value) {
                setAchievement(type);
            }
        }
        break;
    }
    case 23: {
        int score_threshold = achievementThresholds[20][0];
        if (progressD < score_threshold) {
            ++progressD;
            final int progressD2 = progressD;
            int achievement_value = score_threshold;
            if (progressD2 >= achievement_value) {
                setAchievement(type);
            }
        }
        break;
    }
    case 24: {
        int score_threshold = achievementThresholds[21][0];
        if (progressC < score_threshold) {
            ++progressC;
            final int progressC2 = progressC;
            int achievement_value = score_threshold;
            if (progressC2 >= achievement_value) {
                setAchievement(type);
            }
        }
        break;
    }
    default: {
        new StringBuffer().append(" Unknown type ").append(type);
        break;
    }
    }
    markDirty();
}



/**
 * Example: id 5 tests bit 32 of the low mask, and id 34 tests bit 2 of the high mask.
 */
private static boolean isAchievementSet(final int type) {
    new StringBuffer().append(" param error iAchievType ").append(type);
    int start = 0;
    int end = 0;
    int mask;
    int bit;
    // ids above 33 are kept in the high mask
    if (type > 33) {
        mask = achievedMaskHigh;
        bit = 1 << type - 33;
    }
    else {
        mask = achievedMaskLow;
        bit = 1 << type;
    }
    if ((mask & bit) != 0x0) {
        return true;
    }
    return false;
}

/**
 * Sets the bit and queues the id only if the bit was not set before, so repeated grants never
 * queue twice.
 */
private static void setAchievement(final int type) {
    new StringBuffer().append(" param error iAchievType ").append(type);
    int start = 0;
    int end = 0;
    int mask;
    int bit;
    if (type > 33) {
        mask = achievedMaskHigh;
        bit = 1 << type - 33;
    }
    else {
        mask = achievedMaskLow;
        bit = 1 << type;
    }
    // Example: low mask 0b101 with id 1 becomes 0b111, which differs, so id 1 is queued; id 2
    // again leaves 0b101 unchanged and nothing is queued.
    final int updated = mask | bit;
    // only newly earned achievements are queued for display
    if (type > 33) {
        if (updated != achievedMaskHigh) {
            queueAchievement(type);
        }
    }
    else if (updated != achievedMaskLow) {
        queueAchievement(type);
    }
    if (type > 33) {
        achievedMaskHigh = updated;
    }
    else {
        achievedMaskLow = updated;
    }
}

/**
 * Many checks in one round cost one write: the counter is cleared and a single save follows.
 */
private static void flushAchievementSave() {
    if (dirtyCounter > 0) {
        dirtyCounter = 0;
        saveAchievements();
    }
}

private static void markDirty() {
    ++dirtyCounter;
}

/**
 * Writes seven 4-byte ints, then the whole queue; a queue of 8 slots gives 28 + 32 = 60 bytes.
 */
private static void saveAchievements() {
    // seven counters followed by the pending queue
    int size = 0;
    size += 4;
    size += 4;
    size += 4;
    size += 4;
    size += 4;
    size += 4;
    size += 4;
    size += pendingAchievements.length * 4;
    final byte[] array = new byte[size];
    int offset = 0;
    // pendingCount is written before progressD, and loadAchievements must read in exactly this
    // order.
    offset = GameEngine.writeInt(array, offset, achievedMaskLow);
    offset = GameEngine.writeInt(array, offset, achievedMaskHigh);
    offset = GameEngine.writeInt(array, offset, progressA);
    offset = GameEngine.writeInt(array, offset, progressB);
    offset = GameEngine.writeInt(array, offset, progressC);
    offset = GameEngine.writeInt(array, offset, pendingCount);
    offset = GameEngine.writeInt(array, offset, progressD);
    int i = 0;
    while (i < pendingAchievements.length) {
        offset = GameEngine.writeInt(array, offset, pendingAchievements[i]);
        ++i;
    }
    GameEngine.log("SAVE UNO ACHIEVEMENTS TO RMS ....");
    final String s = "ACHIEVEMENTS";
    // The record name must match the one loadAchievements reads.
    GameEngine.saveRecord(s, array);
}

/**
 * Loads the tables first so thresholds exist even when no record is found.
 */
private static void loadAchievements() {
    int offset = 0;
    loadAchievementTables();
    GameEngine.log("LOADING ACHIEVEMENTS FROM RMS ....");
    final String s = "ACHIEVEMENTS";
    GameEngine.log("ACHIEVEMENTS");
    final byte[] data = GameEngine.loadRecord(s);
    // With no record, everything is reset, and the dirty mark makes the next flush create the
    // record.
    if (data == null) {
        resetAchievements();
        return;
    }
    // Fields are read in the save order: masks, A, B, C, pendingCount, then D, then the queue.
    achievedMaskLow = GameEngine.readInt(data, offset);
    offset += 4;
    achievedMaskHigh = GameEngine.readInt(data, offset);
    offset += 4;
    progressA = GameEngine.readInt(data, offset);
    offset += 4;
    progressB = GameEngine.readInt(data, offset);
    offset += 4;
    progressC = GameEngine.readInt(data, offset);
    offset += 4;
    pendingCount = GameEngine.readInt(data, offset);
    offset += 4;
    progressD = GameEngine.readInt(data, offset);
    offset += 4;
    int i = 0;
    while (i < pendingAchievements.length) {
        pendingAchievements[i] = GameEngine.readInt(data, offset);
        offset += 4;
        ++i;
    }
}

/**
 * Counts ids 0 to 24 only, the range checkAchievement can grant.
 */
private static int countAchievements() {
    int i = 0;
    int n_achiev = 0;
    while (i < 25) {
        if (isAchievementSet(i)) {
            ++n_achiev;
        }
        ++i;
    }
    return n_achiev;
}

/**
 * Draws three distinct string ids for labelTexts 1 to 3; slot 0 is left untouched.
 */
private static void pickRandomLabels() {
    final int[] array = { -1, -1, -1 };
    for (int i = 0; i < array.length; ++i) {
        array[i] = GameEngine.randomInt(325, 346);
        int j = i - 1;
        while (j >= 0) {
            // On a clash the value is drawn again and the scan restarts from j = i - 1, so each
            // pick is compared with every earlier pick.
            if (array[i] == array[j]) {
                array[i] = GameEngine.randomInt(325, 346);
                j = i - 1;
            }
            else {
                --j;
            }
        }
    }
    for (int k = 0; k < array.length; ++k) {
    	int label_id = array[k];
        MainCanvas.labelTexts[k + 1] = getString(label_id);
        // Missing strings become empty so the labels are never null.
        if (MainCanvas.labelTexts[k + 1] == null) {
            MainCanvas.labelTexts[k + 1] = "";
        }
    }
}

/**
 * Sets one label, then redraws layer 0 so the change shows at once.
 */
private static void setMenuLabel(final int key, final String value) {
    labelTexts[key] = value;
    MainCanvas.drawLayer(0, defaultTrans, true);
}

}
