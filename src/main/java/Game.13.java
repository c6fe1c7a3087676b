/**
 * Runs three menu-style screens of a card game: a tier picker, a level picker inside the chosen
 * tier, and the result screen after a stage. Each screen is one static method that is called with
 * 0 on entry, 1 for input and 2 for drawing. All state lives in shared static fields. cardStack
 * with stackTop serves as a back stack of screen ids: pushes happen before leaving, and action 19
 * pops the top and passes it to startCardAction. Picking an unlocked level calls loadStage, which
 * reads that level's colorTable row, deals cards and opens the play screen for the level's mode.
 * The result screen scores the round against the same row's thresholds, records the best score and
 * achievements, and then advances or returns to a picker.
 */
public final class Game extends Viewport implements HudLayout, ScreenLayout {
    public static int keyAction;
    public static int frameTick;
    /**
     * Back stack of screen ids. stackTop counts its entries: pushes write cardStack[stackTop++]
     * and a back action reads cardStack[--stackTop]. Entry code seeds it when empty so a pop
     * always finds an id.
     */
    public static int[] cardStack;
    public static int stackTop;
    /**
     * When true, the result screen scores with timeBonus, skips the best-score update and
     * achievements, and picks its sound by cardDrawOrder[0].
     */
    public static boolean paused = false;
    public static int pressedKey;
    public static int screenState;
    public static int lastAction = -1;
    public static int touchX;
    public static int touchY;
    public static boolean soundOn;
    public static int scrollY;
    public static int menuIndex;
    public static int menuCount;
    public static boolean musicOn;
    public static boolean redrawNeeded;
    public static int timerValue;
    public static int timerLimit;
    public static final int[][] unlockTable;
    public static int pauseTimer;
    public static boolean vibrationOn;
    public static boolean gameOver;
    public static boolean levelDone;
    public static boolean touchActive;
    public static GameHost host;
    public static boolean inputLocked;
    public static boolean menuShown;
    static int[] cardXPositions;
    static int[] cardDrawOrder;
    static int[] cardWidths;
    static int flagIndex;
    static int baseScore;
    static int drawPileSize;
    public static boolean dealRotate;
    public static int animFrame;
    public static int drawsLeft;
    public static int[] colorBuffer;
    public static boolean dragging;
    public static boolean hintShown;
    public static int tileCount;
    public static int tileIndex;
    public static int moveCount;
    public static int comboCount;
    public static int hintTimer;
    static byte bannerIndex;
    public static boolean exitRequested2;
    /**
     * In the tier picker, capY is the first tier of a visible window capHeight wide, and capWidth
     * is the highlighted tier, kept within 0..5.
     */
    public static int capY;
    public static int capWidth;
    public static int capHeight;
    public static int capMargin;
    public static int bonusCount2;
    /**
     * Number of level slots the level picker shows at once. capMargin is the first visible index
     * and bonusCount2 the highlighted level.
     */
    public static int capOffset;
    public static int pressedSlot;
    public static int buttonIndex;
    /**
     * Tier index; it is the first subscript into colorTable and bestScores.
     */
    public static int capPhase;
    /**
     * Level index within the tier; it is the second subscript. Level 4 is treated as the tier's
     * last level.
     */
    public static int bonusLevel;
    /**
     * Mode of the loaded level, copied from column 0 of its colorTable row. It selects the play
     * screen in loadStage and the scoring path on the result screen.
     */
    public static int bonusTime;
    public static int botTurnCounter;
    /**
     * Per tier, per level settings row. Column 0 is the mode, 2 to 4 are layout ids, 18 to 21 are
     * bonus amounts, and 25, 26 and 27 are score thresholds checked highest first.
     */
    static int[][][] colorTable;
    /**
     * Best score per tier and level. The result screen only ever raises it.
     */
    static int[][] bestScores;
    /**
     * Cost shown under a tier that canUnlockTier rejects, indexed by tier.
     */
    static int[] costTable;
    public static boolean bonusMode;
    public static boolean bossPhase;
    public static boolean trackStarted;
    public static boolean advanceRequested;
    public static boolean extraMode;
    static int pendingPopups;
    static final int[] keyCodes;
    public static boolean isCameraLocked;
    public static boolean actionRequested;
    public static boolean bottomPressed;
    public static boolean dialogOpen;
    public static Sprite[] sprites;
    public static boolean dirty;

    /**
     * Adds starsFor over tiers 0 to 5. reportStats compares the total with 90.
     */
    private static int totalStars() {
        int sum = 0;
        for (int r = 0; r < 6; r++) sum += starsFor(r);
        return sum;
    }

    /**
     * Compares the best score with columns 25, 26 and 27, highest threshold first. For example,
     * with thresholds 900/600/300 and a score of 650, the first check fails and the second passes,
     * giving 2. A score under 300 gives 0.
     */
    private static int ratingTier(int row, int col) {
        int score = bestScores[row][col];
        if (score >= colorTable[row][col][25]) return 3;
        if (score >= colorTable[row][col][26]) return 2;
        if (score >= colorTable[row][col][27]) return 1;
        return 0;
    }

    /**
     * Starts from column 21 and only replaces it when the score is positive and reaches a
     * threshold. Column 25 maps to 18, 26 to 19 and 27 to 20. A score of 0 or less always gets
     * column 21.
     */
    private static int scoreBonus(int score) {
        int baseBonus = colorTable[capPhase][bonusLevel][21];
        if (score > 0) {
            if (score >= colorTable[capPhase][bonusLevel][25]) baseBonus = colorTable[capPhase][bonusLevel][18];
            else if (score >= colorTable[capPhase][bonusLevel][26]) baseBonus = colorTable[capPhase][bonusLevel][19];
            else if (score >= colorTable[capPhase][bonusLevel][27]) baseBonus = colorTable[capPhase][bonusLevel][20];
        }
        return baseBonus;
    }

    /**
     * Same ladder with fixed numbers: 1200 reaches 1100 but not 1500, so it returns 60. Any value
     * under 700, including zero or negative, returns 20.
     */
    private static int timeBonus(int timeLeft) {
        int baseBonus = 20;
        if (timeLeft > 0) {
            if (timeLeft >= 1500) baseBonus = 120;
            else if (timeLeft >= 1100) baseBonus = 60;
            else if (timeLeft >= 700) baseBonus = 40;
        }
        return baseBonus;
    }

    /**
     * Clears the inclusive range 76..89. This covers the tier icons drawn from 76 and 82 onward
     * and the overlays at 88 and 89.
     */
    private static void clearButtons() {
        for (int i = 76; i <= 89; i++) {
            sprites[i] = null;
        }
    }

    // flag: 0 = enter the screen, 1 = handle input, 2 = draw
    private static void runStageMenu(int flag) throws Exception {
        // keyAction tells how the screen was reached. A value of 4 restores the highlight and
        // scroll start to the current tier, 29 keeps both as they were, and anything else resets
        // both to tier 0.
        if (flag == 0) {
            dirty = true;
            setSoftKeys(15, -1);


            if (keyAction != 29 && keyAction != 4) {
                capY = capWidth = capPhase = 0;
            }
            if (keyAction == 4) {
                // capWidth is assigned first so that capY can copy it; both end up equal to
                // capPhase.
                capWidth = capPhase;
                capY = capWidth;
            }

            // extraMode is set by the result screen after the tier's last level. It is consumed
            // once here to play the sound and restart the track.
            if (extraMode) {
                extraMode = false;
                playSound(0, 5, false);
                startTrack(0, bannerIndex, true);
            }
            // An empty back stack is seeded with 6 so the back action always has an id to pop.
            if (stackTop == 0) {
                stackTop = 1;
                cardStack[0] = 6;
            }
        }
        if (flag == 1) {
            // Codes from each source are OR-ed together, so the switch below only matches when the
            // combined value equals one of its cases.
            int action = idleAction();
            // Dragging is only read while neither bottomPressed nor dialogOpen is set and a held
            // key code falls inside the region that keyCodes describes.
            if (!bottomPressed && !dialogOpen && anyKeyHeld(keyCodes) && isPointInside(keyCodes)) {
                action |= nudgeByDrag();
            }
            action |= handleKeyEvents();
            action |= hasPendingMenuEvent();

            // Both requests push 28 before opening screen 12 or 39, so a later pop returns to 28.
            // Pending input is then discarded so it does not also reach the switch below.
            if (isCameraLocked) {
                isCameraLocked = false;
                cardStack[stackTop++] = 28;
                startCardAction(12);

                clearPendingInput();
            }
            if (actionRequested) {
                playSound(0, 4, false);
                actionRequested = false;
                cardStack[stackTop++] = 28;
                startCardAction(39);

                clearPendingInput();
            }

            // Stops after the event polls, so no menu action is applied once an exit has been
            // requested.
            if (exitRequested2) return;

            switch (action) {
                case 10:
                case 3: {
                    // Moves the highlight right, up to tier 5. When it sits on the last slot of
                    // the window, the window start moves too. With capHeight 3, capY 0 and
                    // capWidth 2, 2 - 0 equals 2, so capY becomes 1 and capWidth 3.
                    if (capWidth < 5) {
                        if (capWidth - capY == capHeight - 1) capY++;
                        capWidth++;
                        dirty = true;
                    }
                    clearPendingInput();
                    break;
                }
                case 12:
                case 4: {
                    // Moves the highlight left, down to 0. When the highlight equals the window
                    // start, the window start moves back with it.
                    if (capWidth > 0) {
                        if (capWidth == capY) capY--;
                        capWidth--;
                        dirty = true;
                    }
                    clearPendingInput();
                    break;
                }
                case 11:
                case 5: {
                    clearPendingInput();
                    // Only a tier that canUnlockTier accepts leads on: 28 is pushed and screen 29
                    // is opened. Otherwise sound 9 plays and the screen stays.
                    if (canUnlockTier(capPhase)) {
                        playSound(0, 4, false);
                        cardStack[stackTop++] = 28;
                        startCardAction(29);
                    } else {
                        playSound(0, 9, false);
                    }
                    break;
                }
                case 19: {
                    // The tier selection is reset to 0 before the back stack is popped.
                    capPhase = 0;
                    startCardAction(cardStack[--stackTop]);
                    break;
                }
            }
        }
        if (flag == 2) {
            if (exitRequested2) return;
            // A full redraw paints background 61. Otherwise only the area below y=50 is restored
            // from sprite 7 under a clip, which the end of this block resets.
            if (canDraw()) {
                if (redrawNeeded) drawBackground(61);
                else {
                    setClip(0, 50, screenWidth, screenHeight - 50);
                    sprites[7].drawFrame(graphics, 0, 0, 0, 0);
                }
                sprites[2].setPalette(0);


                // Half of centerX is the column for the highlighted tier. Its neighbours are drawn
                // 170 pixels to either side at the same height.
                int cx = centerX() >> 1;

                sprites[2].drawText(graphics, getText(295), centerX() >> 1, 56, 3);

                // Palette 0 marks a tier that can be unlocked and palette 1 one that cannot. The
                // neighbours follow the same rule.
                if (canUnlockTier(capWidth)) {
                    sprites[82 + capWidth].setPalette(0);
                } else {
                    sprites[82 + capWidth].setPalette(1);
                }
                sprites[82 + capWidth].drawFrame(graphics, 0, cx, 205, 0);

                // A neighbour is only drawn when it lies within 0..5, so the first and last tiers
                // show a single neighbour.
                if (capWidth > 0) {
                    if (canUnlockTier(capWidth - 1)) {
                        sprites[76 + capWidth - 1].setPalette(0);
                    } else {
                        sprites[76 + capWidth - 1].setPalette(1);
                    }
                    sprites[76 + capWidth - 1].drawFrame(graphics, 0, cx - 170, 205, 0);
                }
                if (capWidth < 5) {
                    if (canUnlockTier(capWidth + 1)) {
                        sprites[76 + capWidth + 1].setPalette(0);
                    } else {
                        sprites[76 + capWidth + 1].setPalette(1);
                    }
                    sprites[76 + capWidth + 1].drawFrame(graphics, 0, cx + 170, 205, 0);
                }

                sprites[2].drawText(graphics, getText(capWidth + 272), cx, 75, 3);

                // A tier that cannot be unlocked gets overlay 88 and its cost from costTable.
                if (!canUnlockTier(capWidth)) {
                    sprites[88].drawFrame(graphics, 0, cx, 205, 0);
                    sprites[2].drawText(graphics, "" + costTable[capWidth], cx + 0, 215, 3);
                }


                // Stars appear only when the tier has at least one, shown as a count out of 15.
                int stars = starsFor(capWidth);
                if (stars > 0) {
                    sprites[90].drawFrame(graphics, 10, cx - 25 - 18, 102, 0);
                    String text1 = stars + "/" + 15;
                    sprites[2].drawText(graphics, text1, cx, 102, 3);
                }

                // Six markers 20 pixels apart from the layout origin. Frame 14 marks the
                // highlighted tier and frame 15 the rest.
                int x = MenuLayout.buttonX;
                int y = MenuLayout.buttonY;
                for (int i = 0; i < 6; i++) {
                    if (i == capWidth) sprites[90].drawFrame(graphics, 14, x, y, 0);
                    else sprites[90].drawFrame(graphics, 15, x, y, 0);
                    x += 20;
                }
                setClip(0, 0, screenWidth, screenHeight);
                // Clearing the flag makes later frames take the cheaper clipped-restore path.
                redrawNeeded = false;
            }
        }
    }

    // state: 0 = enter the screen, 1 = handle input, 2 = draw
    private static void runLevelSelect(int state) throws Exception {
        if (state == 0) {
            bonusMode = false;

            dirty = true;
            setSoftKeys(15, -1);

            // Coming back with keyAction 4 highlights the current level and scrolls it to the last
            // visible slot. With capOffset 3 and bonusLevel 4, capMargin becomes 2, showing levels
            // 2 to 4. Any other arrival starts at level 0.
            if (keyAction == 4) {
                bonusCount2 = bonusLevel;

                if (bonusCount2 - capOffset >= 0) {
                    capMargin = bonusCount2 - capOffset + 1;
                } else capMargin = 0;
            } else {
                capMargin = bonusCount2 = 0;
            }

            // Set by the result screen when the player may advance; consumed once here for the
            // sound and the track.
            if (advanceRequested) {
                advanceRequested = false;
                playSound(0, 5, false);
                startTrack(0, bannerIndex, true);
            }

            // -1 means no slot is pressed.
            pressedSlot = -1;
            clearPendingInput();

            // An empty stack is seeded with 6 then 28, so back leads to 28 first and then to 6.
            if (stackTop == 0) {
                stackTop = 2;
                cardStack[0] = 6;
                cardStack[1] = 28;
            }
        }
        if (state == 1) {
            int action = idleAction();
            action |= hasPendingMenuEvent();
            // The exit check sits between the menu-event poll and the slider poll, so an exit
            // request skips the slider.
            if (exitRequested2) return;
            action |= handleVenueSlider();

            // Same as the tier picker, but 29 is pushed so a later pop returns to 29.
            if (isCameraLocked) {
                isCameraLocked = false;
                cardStack[stackTop++] = 29;
                startCardAction(12);

                clearPendingInput();
            }
            if (actionRequested) {
                actionRequested = false;
                playSound(0, 4, false);
                cardStack[stackTop++] = 29;
                startCardAction(39);

                clearPendingInput();
            }

            switch (action) {
                case 10:
                case 3: {
                    // Moves left to level 0 at the lowest, shifting the window when the highlight
                    // is at its start. Soft key 13 only appears for an unlocked level.
                    if (bonusCount2 > 0) {
                        if (bonusCount2 == capMargin) capMargin--;
                        bonusCount2--;

                        if (isRowUnlocked(capPhase, bonusCount2)) setSoftKeys(15, 13);
                        else setSoftKeys(15, -1);
                        dirty = true;
                    }
                    buttonIndex = 0;
                    break;
                }
                case 12:
                case 4: {
                    // Moves right to level 4 at the highest. The window shifts when the highlight
                    // sits on its last visible slot, capOffset - 1 past capMargin.
                    if (bonusCount2 < 4) {
                        if (bonusCount2 - capMargin == capOffset - 1) capMargin++;
                        bonusCount2++;

                        if (isRowUnlocked(capPhase, bonusCount2)) setSoftKeys(15, 13);
                        else setSoftKeys(15, -1);
                        dirty = true;
                    }
                    buttonIndex = 0;
                    break;
                }
                case 11:
                case 5: {
                    // Only an unlocked level starts. The 300 ms sleep blocks the calling thread
                    // after the sound. The first ten stack entries are filled with 6 and the stack
                    // is emptied before loadStage runs.
                    if (isRowUnlocked(capPhase, bonusCount2)) {
                        playSound(0, 4, false);

                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException ex) {
                        }

                        bonusLevel = bonusCount2;
                        for (int i = 0; i < 10 ; i++) {
                            cardStack[i] = 6;
                        }
                        stackTop = 0;
                        loadStage();
                    } else playSound(0, 9, false);
                    break;
                }
                case 19: {
                    // Pops without touching capPhase, unlike the tier picker's back action.
                    startCardAction(cardStack[--stackTop]);
                    break;
                }
            }
        }
        if (state == 2) {
            if (canDraw()) {
                if (redrawNeeded) {
                    drawBackground(61);
                }

                drawScoreScreen();

                // The tier icon and the title at text 272 plus the tier are only drawn on a full
                // redraw.
                if (redrawNeeded) {
                    sprites[2].setPalette(0);

                    int baseX = (halfWidth - 100);
                    sprites[76 + capPhase].drawFrame(graphics, 0, baseX + 0, 110, 0);


                    sprites[2].drawText(graphics, getText(272 + capPhase), baseX + 222, 58, 3);
                }


                // Sprite 7 restores two clipped strips, and the tier icon is drawn again over the
                // upper strip before the clip is reset.
                Sprite scale = sprites[7];
                if (scale != null) {
                    setClip(MenuLayout.iconY, 88, 200, 74);
                    scale.drawFrame(graphics, 0, 0, 0, 0);

                    setClip(0, 178, 480, 22);
                    scale.drawFrame(graphics, 0, 0, 0, 0);

                    int baseX = (halfWidth - 100);
                    sprites[76 + capPhase].drawFrame(graphics, 0, baseX + 0, 110, 0);

                    setClip(0, 0, screenWidth, screenHeight);
                }

                // Visits the visible window, capMargin up to capMargin + capOffset - 1, with slots
                // 75 pixels apart.
                int x = MenuLayout.leftMenuX;
                for (int i = capMargin; i < capMargin + capOffset; i++) {
                    // Column 0 of the level's row, the mode, serves both as the offset into text
                    // 278 and as the slot frame index.
                    int mark = colorTable[capPhase][i][0];

                    if (bonusCount2 == i) {
                        sprites[2].setPalette(4);
                        int ax = halfWidth + 100;
                        sprites[2].drawText(graphics, getText(278 + mark), ax, 100, 3);
                    }


                    // Unlocked slots use palette 0, or 2 when highlighted, and the highlighted one
                    // also shows its best score and text 352. Locked slots use palette 3 and frame
                    // 12, and when highlighted they show text 405 and text 406 formatted with i -
                    // 1.
                    if (isRowUnlocked(capPhase, i)) {
                        sprites[89].setPalette(0);

                        if (bonusCount2 == i) {
                            sprites[89].setPalette(2);

                            int bestScore = bestScores[capPhase][i];
                            sprites[2].drawText(graphics, getText(252) + " : " + bestScore, halfWidth + 100, 125, 3);

                            sprites[2].setPalette(0);

                            sprites[2].drawWrapped(graphics, sprites[2].wrapText(getText(352), screenWidth - 10),
                                    halfWidth + 0, MenuLayout.menuBottomY - 1, 3);
                        }

                        sprites[89].drawFrame(graphics, mark, x, 243, 0);
                    } else {
                        sprites[89].setPalette(3);

                        if (bonusCount2 == i) {
                            sprites[89].setPalette(2);

                            sprites[2].setPalette(4);
                            sprites[2].drawText(graphics, getText(405), halfWidth + 100, 125, 3);

                            sprites[2].setPalette(0);
                            sprites[2].alignment = 2;
                            String formatText = Viewport.formatText(getText(406), new String[]{"" + (i - 1)});
                            sprites[2].drawText(graphics, formatText, halfWidth, MenuLayout.menuBottomY, 3);
                        }

                        sprites[89].drawFrame(graphics, 12, x, 243, 0);
                    }


                    // Rating frames 2 to 5 come from ratingTier and are drawn only on a full
                    // redraw for unlocked levels.
                    if (redrawNeeded && isRowUnlocked(capPhase, i)) {
                        int tier = ratingTier(capPhase, i);
                        sprites[90].drawFrame(graphics, 2 + tier, x, 304, 0);
                    }
                    sprites[2].setPalette(0);
                    x += 75;
                }
                setClip(0, 0, screenWidth, screenHeight);
                redrawNeeded = false;
            }
        }
    }



    private static void loadStage() {
        // The mode is read first because the switch below picks the play screen from it.
        bonusTime = colorTable[capPhase][bonusLevel][0];

        resetStageState();
        dealCards(1);

        dealRotate = false;
        botTurnCounter = 0;

        // Layout slots 1 to 3 take columns 2 to 4 of the level's row.
        loadLayout(1, colorTable[capPhase][bonusLevel][2]);
        loadLayout(2, colorTable[capPhase][bonusLevel][3]);
        loadLayout(3, colorTable[capPhase][bonusLevel][4]);

        // Modes 0, 2, 3 and 8 give 7 draws and track colorBuffer[7]. Modes 9 and 10 give 10 draws
        // and colorBuffer[10]. Mode 1 gives 0 draws and colorBuffer[0]. All of these open screen
        // 15. Modes 4, 5, 7, 6 and 11 open screens 17, 16 or 34 without setting drawsLeft or a
        // track, and any other mode opens no screen.
        switch (bonusTime) {
            case 0: {
                drawsLeft = 7;
                startStageTrack(colorBuffer[7], true);

                showScreen(15, 1);
                break;
            }
            case 10: {
                drawsLeft = 10;
                startStageTrack(colorBuffer[10], true);

                showScreen(15, 1);
                break;
            }
            case 1: {
                drawsLeft = 0;
                startStageTrack(colorBuffer[0], true);

                showScreen(15, 1);
                break;
            }
            case 2:
            case 3:
            case 8: {
                drawsLeft = 7;
                startStageTrack(colorBuffer[7], true);

                showScreen(15, 1);
                break;
            }
            case 4:
            case 5:
            case 7: {
                showScreen(17, 1);
                break;
            }
            case 6: {
                showScreen(16, 1);
                break;
            }
            case 9: {
                drawsLeft = 10;
                startStageTrack(colorBuffer[10], true);

                showScreen(15, 1);
                break;
            }
            case 11: {
                showScreen(34, 1);
                break;
            }
        }
    }

    /**
     * Result screen shown when a stage ends: scores the round, stores the best score and picks the next screen.
     */
    private static void runResultScreen(int state) throws Exception {
        if (state == 0) {
            refreshTiles();

            dirty = true;

            trackStarted = false;
            bonusMode = false;
            // Modes 11, 7 and 6 score from cardWidths[0] as already set, with mode 11 adding
            // baseScore, and always use scoreBonus. Mode 3 adds drawPileSize to baseScore, so 40
            // and 500 give 540. Other modes score from the cards.
            if (bonusTime == 11 || bonusTime == 7 || bonusTime == 6) {
                if (bonusTime == 11) cardWidths[0] += baseScore;
                flagIndex = scoreBonus(cardWidths[0]);
            } else {
                if (bonusTime == 3) {
                    cardWidths[0] = drawPileSize + baseScore;
                } else {
                    prepareScoring();
                    cardWidths[0] = scoreFromCards();
                }

                if (paused) {
                    flagIndex = timeBonus(cardWidths[0]);
                } else {
                    flagIndex = scoreBonus(cardWidths[0]);
                }
            }

            // The boss path is taken only on tier 5, level 4, when cardDrawOrder[0] is 0.
            if (capPhase == 5 && bonusLevel == 4 && cardDrawOrder[0] == 0) bossPhase = true;
            else bossPhase = false;

            // The bonus accumulates in cardXPositions[0], which reportStats passes to achievements
            // 19 to 21.
            cardXPositions[0] += flagIndex;
            if (!paused) {
                if (cardWidths[0] > bestScores[capPhase][bonusLevel]) {
                    bestScores[capPhase][bonusLevel] = cardWidths[0];
                }
                reportStats();
            }

            // Reaching threshold 27 on any level but the last, while not paused, allows advancing
            // to the next level. On the last level, cardDrawOrder[0] of 0 sets extraMode for the
            // tier picker.
            if (bonusLevel != 4 && cardWidths[0] >= colorTable[capPhase][bonusLevel][27] && !paused) {
                bonusMode = true;

                advanceRequested = true;
                setSoftKeys(15, 13);
            } else {
                if (bossPhase) setSoftKeys(15, -1);
                else if (paused) setSoftKeys(15, -1);
                else if (bonusLevel == 4) {
                    if (cardDrawOrder[0] == 0) {
                        extraMode = true;
                    }
                    advanceRequested = false;
                    setSoftKeys(15, -1);
                } else setSoftKeys(15, -1);
            }

            // --- SOUND LOGIC ---
            if (!paused) {
                // Mode 1 picks its sound by cardDrawOrder[0]. Other modes wait 500 ms and compare
                // the score with threshold 27. When paused, cardDrawOrder[0] below 3 picks sound
                // 1.
                if (bonusTime == 1) {
                    if (cardDrawOrder[0] == 0) {
                        playSound(0, 1, false);
                    } else {
                        playSound(0, 2, false);
                    }
                } else {
                    try {
                        Thread.sleep(500);
                    } catch (Exception ex) {
                        // ignore
                    }

                    if (cardWidths[0] >= colorTable[capPhase][bonusLevel][27]) {
                        playSound(0, 1, false);
                    } else {
                        playSound(0, 2, false);
                    }
                }
            } else {
                if (cardDrawOrder[0] < 3) {
                    playSound(0, 1, false);
                } else {
                    playSound(0, 2, false);
                }
            }
        }
        if (state == 1) {
            int action = idleAction();
            // trackStarted is cleared on entry, so the track starts once on the first input frame.
            if (!trackStarted) {
                startTrack(0, bannerIndex, true);
                trackStarted = true;
            }
            action |= hasPendingMenuEvent();

            // The back action checks in order: pending popups open 35, paused clears the flag and
            // shows 6, the boss path opens 41, outcome 3 shows 6. On the last level,
            // cardDrawOrder[0] of 0 moves to the next tier and screen 28, otherwise 29. The round
            // totals are then cleared on every path.
            if (action == 19) {
                if (pendingPopups > 0) {
                    startCardAction(35);
                } else if (paused) {
                    paused = false;
                    showScreen(6, 2);
                } else if (bossPhase) {
                    startCardAction(41);
                } else if (stageOutcome() == 3) {
                    showScreen(6, 2);
                } else if (bonusLevel == 4) {
                    if (cardDrawOrder[0] == 0) {
                        capPhase++;
                        showScreen(28, 2);
                    } else {
                        showScreen(29, 2);
                    }
                } else {
                    showScreen(29, 2);
                }
                clearBoard();
                clearEffects();
                cardWidths[0] = 0;
                flagIndex = 0;
                baseScore = 0;
                drawPileSize = 0;
                bonusMode = false;
            } else if ((action == 18 || action == 5 || action == 11) && bonusMode) {
                bonusLevel++;
                if (pendingPopups > 0) {
                    startCardAction(35);
                } else {
                    advanceRequested = false;
                    loadStage();
                }
            }
            // Input is discarded every frame, whether or not an action matched.
            clearPendingInput();
        }
        if (state == 2) {
            // Drawing only happens after dirty is set, and clearing it makes the panel draw once
            // per change.
            if (!dirty) return;
            dirty = false;

            drawBackground(-1);

            sprites[2].setPalette(0);

            sprites[45].drawFrame(graphics, 0, 80, 170, 0);

            // Rank text 291 plus cardDrawOrder[0] is skipped for modes 11, 7, 1, 2 and 6.
            if (bonusTime != 11 && bonusTime != 7 && bonusTime != 1 && bonusTime != 2 && bonusTime != 6) {
                sprites[2].drawText(graphics, getText(291 + (cardDrawOrder[0])), 80, 218, 3);
            }

            drawCard(graphics, 0, 80, 170);

            {
                sprites[8].drawFrame(graphics, 13, 100, 50, 0);

                sprites[90].drawFrame(graphics, 0, 60, 53, 0);
                sprites[2].drawText(graphics, " + " + flagIndex, 100, 43, 20);
            }

            {

                // The star frame rises from 6 to 9 with each threshold reached, and it is hidden
                // when paused.
                int starVal = 6;
                int sVal = cardWidths[0];
                if (sVal >= colorTable[capPhase][bonusLevel][25]) starVal = 9;
                else if (sVal >= colorTable[capPhase][bonusLevel][26]) starVal = 8;
                else if (sVal >= colorTable[capPhase][bonusLevel][27]) starVal = 7;

                if (!paused) {
                    sprites[90].drawFrame(graphics, starVal, 280, 55, 0);

                }
            }

            // compact final score panel
            setColor(16749837);
            fillRect(170, 140, 300, 125);

            setColor(13910804);
            fillRect(175, 170, 290, 90);

            sprites[2].setPalette(0);
            sprites[2].drawText(graphics, getText(411), 320, 150, 3);


            // Modes 11, 7 and 6 show header 416. Mode 11 splits the total, so 540 with baseScore
            // 500 shows 40 and 500.
            if (bonusTime == 11 || bonusTime == 7 || bonusTime == 6) {
                sprites[45].drawFrame(graphics, 6, 280, 105, 0);
                sprites[2].drawText(graphics, getText(416), 280, 105, 3);

                if (bonusTime == 11) {
                    final int current = baseScore;
                    sprites[2].drawText(graphics, "" + (cardWidths[0] - current), 430, 174, 24);
                    sprites[2].drawText(graphics, getText(408), 210, 174, 20);

                    sprites[2].drawText(graphics, "" + current, 430, 194, 24);
                    sprites[2].drawText(graphics, getText(409), 210, 194, 20);
                } else {
                    sprites[2].drawText(graphics, "" + cardWidths[0], 430, 174, 24);
                    sprites[2].drawText(graphics, getText(408), 210, 174, 20);
                }

            } else {
                // Other modes list drawPileSize and baseScore, whose sum is the mode 3 total.
                // Modes 1 and 2 add header 232 or 121, chosen by cardDrawOrder[0].
                sprites[2].drawText(graphics, "" + baseScore, 430, 194, 24);
                sprites[2].drawText(graphics, "" + drawPileSize, 430, 174, 24);
                sprites[2].drawText(graphics, getText(409), 210, 194, 20);
                sprites[2].drawText(graphics, getText(407), 210, 174, 20);

                if (bonusTime == 1 || bonusTime == 2) {
                    sprites[45].drawFrame(graphics, 6, 280, 105, 0);

                    if (cardDrawOrder[0] == 0) {
                        sprites[2].drawText(graphics, getText(232), 280, 105, 3);
                    } else {
                        sprites[2].drawText(graphics, getText(121), 280, 105, 3);
                    }
                }

            }

            setColor(16749837); // line
            fillRect(180, 218, 280, 2);

            // The total always goes on the bottom row beneath the divider.
            sprites[2].drawText(graphics, "" + cardWidths[0], 430, 222, 24);
            sprites[2].drawText(graphics, getText(56), 210, 222, 20);
        }
    }
    private static void reportStats() {
        // Achievement 5 needs 90 stars across all tiers.
        if (totalStars() >= 90) {
            checkAchievement(5, -1);
        }
        // These three receive the accumulated bonus in cardXPositions[0] rather than this round's
        // score.
        checkAchievement(19, cardXPositions[0]);
        checkAchievement(20, cardXPositions[0]);
        checkAchievement(21, cardXPositions[0]);
        boolean done100 = (cardDrawOrder[0] == 0);
        // Each mode reports this round's score to its own achievement. Mode 1 with
        // cardDrawOrder[0] of 0 also reports the tier's achievement, 6 plus capPhase.
        switch (bonusTime) {
            case 11:
                checkAchievement(18, cardWidths[0]);
                break;
            case 6:
                checkAchievement(16, cardWidths[0]);
                break;
            case 0:
                checkAchievement(12, cardWidths[0]);
                break;
            case 1:
                checkAchievement(15, cardWidths[0]);
                if (done100) {
                    switch (capPhase) {
                        case 0: checkAchievement(6, -1); break;
                        case 1: checkAchievement(7, -1); break;
                        case 2: checkAchievement(8, -1); break;
                        case 3: checkAchievement(9, -1); break;
                        case 4: checkAchievement(10, -1); break;
                        case 5: checkAchievement(11, -1); break;
                    }
                }
                break;
            case 2:
                checkAchievement(13, cardWidths[0]);
                break;
            case 3:
                checkAchievement(14, cardWidths[0]);
                break;
            case 7:
                checkAchievement(17, cardWidths[0]);
                break;
        }
        // Achievements 0 to 4 are checked after every round that is not paused.
        checkAchievement(0, -1);
        checkAchievement(1, -1);
        checkAchievement(2, -1);
        checkAchievement(3, -1);
        checkAchievement(4, -1);
    }
}
