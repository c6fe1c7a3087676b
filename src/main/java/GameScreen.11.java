/**
 * Runs the world-select, stage-select, results, podium and unlock screens of a level-based game.
 * Each handler is called with a phase: 0 to enter, 1 to read a key and act, 2 to draw, and 3 to
 * leave where it exists. All of them share the class's static fields as their only state. A world
 * chosen in the world menu sets currentWorld, and a stage chosen in the stage menu sets
 * currentStage; startLevel then configures play from cardPool. After play, the result screen
 * scores the round, records bests, checks achievements and leaves flagW/flagX and introDone set,
 * which the menus and the unlock screen read to decide where to go next.
 */
public final class GameScreen extends BaseCanvas implements HudLayout, GameLayout {
    public static int mode;
    /**
     * When set, the result screen pays coins through timeBonus, skips recording bests and
     * achievements, hides the rank icon and grades sound by placing; routing clears it on the way
     * back to screen 6.
     */
    public static boolean paused = false;
    public static int blinkTick;
    public static int counterI;
    public static int defaultY = -1;
    public static int coins;
    public static int cursorIndex;
    public static int[] altMenuIds;
    public static int choice;
    public static int animStep;
    public static int delay;
    /**
     * True asks render to repaint the full background; render clears it after one pass, and later
     * passes repaint only the part below the header.
     */
    public static boolean boardDirty;
    public static boolean fromSubMenu;
    public static int cursorPos;
    public static int clockTick;
    /**
     * Stage type of the running stage, copied from entry 0 of its cardPool row; it selects the
     * music and screen in startLevel, the scoring path, and which achievement submitScore checks.
     */
    public static ItemList[] lanes;
    public static int frameCount;
    public static int columnStart;
    public static int bestScore;
    public static int scoreTotal;
    public static int cursorY2;
    public static boolean blinkOn;
    public static boolean awaitingInput;
    public static boolean getCompletedCount;
    static int hintY;
    static int cursorX2;
    static int cursorY3;
    public static boolean inputLocked;
    static int headerHeight;
    /**
     * Element 0 holds the running coin total; round rewards and unlock bonuses are added to it and
     * then passed to achievements 19, 20 and 21.
     */
    static int[] coins2;
    /**
     * Placing per entry, where 0 is first; element 0 is the player's and decides wins, boss clears
     * and world advances.
     */
    static int[] choiceSlots;
    /**
     * Element 0 is the round score that results are judged on; it is cleared when the result
     * screen is left with key 19 and in the podium's cleanup phase.
     */
    static int[] roundPoints;
    /**
     * Coins earned by the last round, shown as " + n" on the result screen and added once to
     * coins2[0].
     */
    static int bestScore3;
    static int bonusCount;
    static int effectId;
    public static boolean autoPlay;
    public static int bonusTurns;
    public static int[] iconIds;
    public static int lastLevelIndex;
    public static int offHand;
    public static int musicIndex;
    public static int lastRow;
    /**
     * Passed unchanged to every startTransition call in these screens.
     */
    static byte transitionType;
    public static boolean busy;
    /**
     * First world index of the scrolled window in the world menu; it moves only when the selection
     * would leave a window multiplier wide.
     */
    public static int bestScoreB;
    /**
     * Selected world index in the world menu, kept between 0 and 5 by the left/right handlers.
     */
    public static int bestScoreC;
    /**
     * Width of the world menu's scroll window, used only to decide when bestScoreB advances.
     */
    public static int multiplier;
    /**
     * First stage card drawn in the stage menu; the window shows maxLives cards starting here.
     */
    public static int scrollTop;
    /**
     * Selected stage index in the stage menu, kept between 0 and 4.
     */
    public static int selectedStop;
    /**
     * Number of stage cards visible at once in the stage menu.
     */
    public static int maxLives;
    public static int currentWorld;
    public static int currentStage;
    public static int columnCount;
    public static int flashTimer2;
    /**
     * Indexed [world][stage][entry]: entry 0 is the stage type, entries 2 to 4 feed setCursor, and
     * entries 25, 26 and 27 are score thresholds from highest to lowest tier, with 27 also serving
     * as the pass mark.
     */
    static int[][][] cardPool;
    /**
     * Best round score per [world][stage], raised only by non-paused results and shown on the
     * selected stage card.
     */
    static int[][] bestTimes;
    /**
     * Number drawn over a locked world emblem in the world menu.
     */
    static int[] cellCounts;
    /**
     * Set when a non-final stage was passed; it allows the result screen's confirm keys to move to
     * the next stage and tells the unlock screen to start that stage.
     */
    public static boolean introDone;
    /**
     * True only after a first-place finish on world 5, stage 4; key 19 and the unlock screen then
     * route to state 41.
     */
    public static boolean isBossStage;
    /**
     * Makes the result screen start its entry transition only once per visit; phase 0 clears it.
     */
    public static boolean hasDrawnHud;
    /**
     * Set on passing a stage; on the next stage-menu entry it plays sound 5 and a transition once,
     * then clears.
     */
    public static boolean flagW;
    /**
     * Set on winning a world's final stage in first place; on the next world-menu entry it plays
     * sound 5 and a transition once, and the unlock screen uses it to advance currentWorld.
     */
    public static boolean flagX;
    /**
     * Unlock index whose title, description and icon the unlock screen draws.
     */
    static int pendingIconIndex;
    /**
     * Row per unlock index; a positive value in column 0 is added to the coin total when that
     * unlock is popped in the unlock screen's update phase.
     */
    static int[][] bonusTable;
    /**
     * Count checked before routing: while above zero, the result screen requests state 35 and the
     * unlock screen keeps popping unlocks instead of leaving.
     */
    static int pendingEffects;
    public static String[] labels;
    public static String cacheKey;
    public static Sprite[] sprites;
    /**
     * Lets render phases skip drawing until something changed; the result and podium screens draw
     * once per entry.
     */
    public static boolean needsRedraw;

    /**
     * Handles the world menu, where the player scrolls through world emblems 0 to 5 and enters an
     * unlocked one.
     */
    private static void updateLevelMenu(int phase) throws Exception {
        // phase 0=create, 1=update, 2=render
        if (phase == 0) {
            needsRedraw = true;
            setSelection(15, 13);
            // Re-entry from mode 29 or 4 keeps the selection; any other previous mode starts at
            // world 0.
            if (mode != 29 && mode != 4) {
                bestScoreB = 0;
                bestScoreC = 0;
                currentWorld = 0;
            }
            // From mode 4, both the window start and the selection jump to the current world, so
            // the window begins at the selected emblem.
            if (mode == 4) {
                bestScoreC = currentWorld;
                bestScoreB = bestScoreC;
            }
            // flagX is raised by the result screen after a world's final stage is won, so this
            // sound and transition play once on return to this menu.
            if (flagX) {
                flagX = false;
                playSound(0, 5, false);
                startTransition(0, transitionType, true);
            }
        }
        if (phase == 1) {
            // The key is read before the busy check, so a key arriving while busy is read and then
            // not acted on.
            int key = BaseCanvas.readKey();

            if (busy) return;

            if (key == 18 || key == 5 || key == 11) {
                // Entering is allowed only for an unlocked world; the chosen index becomes
                // currentWorld before state 29 is requested, so the stage menu opens on it. A
                // locked world only plays sound 9.
                if (canUnlock(bestScoreC)) {
                    playSound(0, 4, false);
                    currentWorld = bestScoreC;
                    setPendingState(29);
                } else {
                    playSound(0, 9, false);
                }
            } else if (key == 10 || key == 3) {
                if (bestScoreC > 0) {
                    // The window start follows the selection left when the selection sits at the
                    // window's first slot, for example B=2, C=2 becomes B=1, C=1.
                    if (bestScoreC == bestScoreB) bestScoreB--;
                    bestScoreC--;
                    // The second setSelection argument becomes -1 while the highlighted world is
                    // locked and 13 when it can be entered, so it tracks the confirm key's
                    // outcome.
                    if (canUnlock(bestScoreC)) setSelection(15, 13);
                    else setSelection(15, -1);
                    needsRedraw = true;
                }
            } else if (key == 12 || key == 4) {
                if (bestScoreC < 5) {
                    // With a window of multiplier worlds, moving right from its last slot scrolls
                    // it: with multiplier 3, B=0 and C=2 give B=1 and C=3.
                    if (bestScoreC - bestScoreB == multiplier - 1) {
                        bestScoreB++;
                    }
                    bestScoreC++;
                    if (canUnlock(bestScoreC)) setSelection(15, 13);
                    else setSelection(15, -1);
                    needsRedraw = true;
                }
            } else if (key == 19) {
                // Backing out resets the world to 0 before requesting state 6.
                currentWorld = 0;
                setPendingState(6);
            }
        }
        if (phase == 2 && isChallengeMode()) {
                // A dirty board repaints the whole background; otherwise only the area below the
                // 40-pixel header is clipped and restored from sprite 6, and the clip is reset at
                // the end of this pass.
                if (boardDirty) {
                    drawBackground(0x3D);
                } else {
                    BaseCanvas.setClip(0, 40, GameLayout.screenW, GameLayout.screenH - 40);
                    sprites[6].drawFrame(BaseCanvas.graphics, 0, 0, 0, 0);
                }

                // Title
                sprites[1].setStyle(0);
                int cx = (BaseCanvas.getCanvasWidth() >> 1);
                sprites[1].drawString(BaseCanvas.graphics, getText(295), (BaseCanvas.getCanvasWidth() >> 1), 33, 3);

                // Main Emblem
                if (canUnlock(bestScoreC)) {
                    // The selected world uses emblem sprites from 82 up and its neighbours use
                    // sprites from 76 up; style 0 draws an unlocked emblem and style 1 a locked
                    // one.
                    sprites[82 + bestScoreC].setStyle(0);
                } else {
                    sprites[82 + bestScoreC].setStyle(1);
                }
                sprites[82 + bestScoreC].drawFrame(BaseCanvas.graphics, 0, cx, 145, 0);

                // Previous World Emblem (Left)
                if (bestScoreC > 0) {
                    if (canUnlock(bestScoreC - 1)) {
                        sprites[76 + bestScoreC - 1].setStyle(0);
                    } else {
                        sprites[76 + bestScoreC - 1].setStyle(1);
                    }
                    // Neighbour emblems sit 150 pixels either side of centre and exist only inside
                    // 0 to 5, so world 0 has no left emblem and world 5 no right one.
                    sprites[76 + bestScoreC - 1].drawFrame(BaseCanvas.graphics, 0, cx - 150, 145, 0);
                }

                // Next World Emblem (Right)
                if (bestScoreC < 5) {
                    if (canUnlock(bestScoreC + 1)) {
                        sprites[76 + bestScoreC + 1].setStyle(0);
                    } else {
                        sprites[76 + bestScoreC + 1].setStyle(1);
                    }
                    sprites[76 + bestScoreC + 1].drawFrame(BaseCanvas.graphics, 0, cx + 150, 145, 0);
                }

                // World Name
                sprites[1].drawString(BaseCanvas.graphics, getText(272 + bestScoreC), cx, 48, 3);

                // Lock overlay and requirement when locked
                if (!canUnlock(bestScoreC)) {
                    sprites[94].drawFrame(BaseCanvas.graphics, 0, cx, 145, 0);
                    sprites[1].drawString(BaseCanvas.graphics, "" + cellCounts[bestScoreC], cx + 0, 155, 3);
                }

                // Collected stars out of 15
                int sum = sumRowStars(bestScoreC);
                // The star count is shown only once at least one star has been earned in the
                // world.
                if (sum > 0) {
                    sprites[96].drawFrame(BaseCanvas.graphics, 10, cx - 25 + 0, 65, 0);
                    String sumStr = sum + "/15";
                    sprites[1].drawString(BaseCanvas.graphics, sumStr, cx, 65, 3);
                }

                // Page indicator dots
                int dotX = MenuLayout.dotStartX;
                int dotY = MenuLayout.dotY;
                // Six dots 10 pixels apart, with frame 14 marking the selected world and frame 15
                // the rest.
                for (int i = 0; i < 6; i++) {
                    if (i == bestScoreC) {
                        sprites[96].drawFrame(BaseCanvas.graphics, 14, dotX, dotY, 0);
                    } else {
                        sprites[96].drawFrame(BaseCanvas.graphics, 15, dotX, dotY, 0);
                    }
                    dotX += 10;
                }

                // Directional Arrows
                BaseCanvas.setColor(0x00FFFF00);
                // Arrows appear only when a further world exists in that direction, matching the
                // bounds the key handlers enforce.
                if (bestScoreC > 0) {
                    BaseCanvas.fillTriangle(80, 145, 86, 137, 86, 153);
                }
                if (bestScoreC < 5) {
                    BaseCanvas.fillTriangle(BaseCanvas.getCanvasWidth() - 80, 145, BaseCanvas.getCanvasWidth() - 86, 137, BaseCanvas.getCanvasWidth() - 86, 153);
                }

                // Reset Clip
                BaseCanvas.setClip(0, 0, GameLayout.screenW, GameLayout.screenH);
                boardDirty = false;
        }
    }

    /**
     * Handles the stage menu for currentWorld, a scrolling row of five stage cards (0 to 4) that
     * starts the chosen stage.
     */
    private static void updateStageMenu(int phase) throws Exception {
        if (phase == 0) {
            introDone = false;
            needsRedraw = true;
            setSelection(15, 13);
            // From mode 4 the cursor returns to the current stage and the window is placed so that
            // stage is the last visible card: with maxLives 3 and stage 4, scrollTop becomes 2 and
            // cards 2 to 4 show.
            if (mode == 4) {
                selectedStop = currentStage;
                if (selectedStop - maxLives >= 0) {
                    scrollTop = selectedStop - maxLives + 1;
                } else {
                    scrollTop = 0;
                }
            } else {
                scrollTop = 0;
                selectedStop = 0;
            }
            // flagW is raised by a passed stage, so re-entering after success plays sound 5 and a
            // transition once.
            if (flagW) {
                flagW = false;
                playSound(0, 5, false);
                startTransition(0, transitionType, true);
            }
        }
        if (phase == 1) {
            int key = BaseCanvas.readKey();

            if (busy) return;

            if (key == 18 || key == 5 || key == 11) {
                // Only unlocked stages start; currentStage is set first because startLevel reads
                // its cardPool row.
                if (isRowUnlocked(currentWorld, selectedStop)) {
                    playSound(0, 4, false);
                    currentStage = selectedStop;
                    startLevel();
                } else {
                    playSound(0, 9, false);
                }
            } else if (key == 10 || key == 3) {
                if (selectedStop > 0) {
                    // Moving left scrolls the window when the cursor is at its first card.
                    if (selectedStop == scrollTop) scrollTop--;
                    selectedStop--;
                    if (isRowUnlocked(currentWorld, selectedStop)) setSelection(15, 13);
                    else setSelection(15, -1);
                    needsRedraw = true;
                }
            } else if (key == 12 || key == 4) {
                if (selectedStop < 4) {
                    // Moving right scrolls the window when the cursor is on its last visible card,
                    // i.e. when the cursor's offset from scrollTop equals maxLives - 1.
                    if (selectedStop - scrollTop == maxLives - 1) scrollTop++;
                    selectedStop++;
                    if (isRowUnlocked(currentWorld, selectedStop)) setSelection(15, 13);
                    else setSelection(15, -1);
                    needsRedraw = true;
                }
            } else if (key == 19) {
                // Backing out requests state 28 and leaves currentWorld as it is.
                setPendingState(28);
            }
        }
        if (phase == 2 && isChallengeMode()) {
                if (boardDirty) {
                    drawBackground(0x3D);
                } else {
                    sprites[88 + currentWorld].drawFrame(BaseCanvas.graphics, 0, 0, 0, 0);
                    drawHeader();
                }

                sprites[1].setStyle(0);

                // Cards are laid out 60 pixels apart starting at MenuLayout.cardStartX, one per
                // stage in the window.
                final int SL_COL_OFFSET = 60;
                int sCX = MenuLayout.cardStartX;

                for (int s = scrollTop; s < scrollTop + maxLives; s++) {
                    // Entry 0 of each stage's row is its type, which picks both the title text
                    // (278 plus type) and the card frame.
                    int sType = cardPool[currentWorld][s][0];
                    int sX = sCX;

                    // Title
                    if (selectedStop == s) {
                        sprites[1].setStyle(4);
                        sprites[1].drawString(BaseCanvas.graphics, getText(278 + sType), GameLayout.centerX - 0, 80, 3);
                    }

                    if (isRowUnlocked(currentWorld, s)) {
                        sprites[95].setStyle(0);
                        // Selected card shows its recorded best and the challenge text
                        if (selectedStop == s) {
                            sprites[95].setStyle(2);
                            // The value shown beside text 252 is the stage's recorded best round
                            // score.
                            int trVal = bestTimes[currentWorld][s];
                            int textX = GameLayout.centerX - 0;
                            sprites[1].drawString(BaseCanvas.graphics, getText(252) + " : " + trVal, textX, 95, 3);
                            sprites[1].setStyle(0);
                            sprites[1].drawLines(BaseCanvas.graphics, sprites[1].wrapText(getText(352), GameLayout.screenW - 10), GameLayout.centerX + 0, MenuLayout.challengeTextY - 1, 3);
                        }
                        sprites[95].drawFrame(BaseCanvas.graphics, sType, sX, 180, 0);
                    } else {
                        sprites[95].setStyle(3);
                        // Selected locked card shows the unlock requirement
                        if (selectedStop == s) {
                            sprites[95].setStyle(2);
                            sprites[1].setStyle(4);
                            sprites[1].drawString(BaseCanvas.graphics, getText(405), GameLayout.centerX - 0, 95, 3);

                            sprites[1].setStyle(0);
                            sprites[1].textEffect = 2;
                            // The locked message is formatted with the index one below the card's,
                            // so card 3 shows 2.
                            String logStr = BaseCanvas.format(getText(406), new String[]{"" + (s - 1)});
                            drawText(BaseCanvas.graphics, 1, logStr, GameLayout.screenW + 80, GameLayout.centerX + 0, 141, 3);
                        }
                        // Locked card icon
                        sprites[95].drawFrame(BaseCanvas.graphics, 12, sX, 180, 0);
                    }
                    // Star rank under unlocked cards
                    if (isRowUnlocked(currentWorld, s)) {
                        // The star frame is offset by 2 from the rank returned by starRank, and it
                        // is drawn only under unlocked cards.
                        sprites[96].drawFrame(BaseCanvas.graphics, 2 + starRank(currentWorld, s), sX, 227, 0);
                    }
                    sprites[1].setStyle(0);
                    sCX += SL_COL_OFFSET;
                }

                // Directional Arrows
                BaseCanvas.setColor(0x00FFFF00);
                if (selectedStop > 0) BaseCanvas.fillTriangle(10, 180, 16, 172, 16, 188);
                BaseCanvas.setColor(0x00FFFF00);
                if (selectedStop < 4)
                    BaseCanvas.fillTriangle(GameLayout.screenW - 10, 180, GameLayout.screenW - 16, 172, GameLayout.screenW - 16, 188);

                boardDirty = false;
        }
    }

    /**
     * Configures and launches the stage at currentWorld/currentStage from its cardPool row, then
     * switches to the screen for its type.
     */
    private static void startLevel() {
        columnCount = cardPool[currentWorld][currentStage][0];
        // Counters are reset and state 1 is set before the type switch, so every stage type,
        // matched or not, starts from the same cleared values.
        resetCounters();
        setState(1);
        autoPlay = false;
        flashTimer2 = 0;
        // Entries 2, 3 and 4 of the stage row set cursors 1 to 3.
        setCursor(1, cardPool[currentWorld][currentStage][2]);
        setCursor(2, cardPool[currentWorld][currentStage][3]);
        setCursor(3, cardPool[currentWorld][currentStage][4]);

        // Types that set bonusTurns also play iconIds at that same index (7, 0 or 10) and open
        // screen 15; types 4, 5, 6, 7 and 11 open screens 17, 16 or 34 and leave bonusTurns and
        // the music as they were.
        switch (columnCount) {
            case 0:
            case 3:
            case 8:
                bonusTurns = 7;
                playTrack(iconIds[7], true);
                switchScreen(15, 1);
                break;
            case 1:
                bonusTurns = 0;
                playTrack(iconIds[0], true);
                switchScreen(15, 1);
                break;
            case 2:
                bonusTurns = 7;
                playTrack(iconIds[7], true);
                switchScreen(15, 1);
                break;
            case 4:
            case 5:
            case 7:
                switchScreen(16 + 1, 1);
                break;
            case 6:
                switchScreen(15 + 1, 1);
                break;
            case 9:
                bonusTurns = 10;
                playTrack(iconIds[10], true);
                switchScreen(15, 1);
                break;
            case 10:
                bonusTurns = 10;
                playTrack(iconIds[10], true);
                switchScreen(15, 1);
                break;
            case 11:
                switchScreen(33 + 1, 1);
                break;
        }
    }

    /**
     * Shows the outcome of the stage just played, turning the round into a score, a coin reward,
     * records, achievements and flags that decide where the player goes next.
     */
    private static void updateResultScreen(int phase) throws Exception {
        if (phase == 0) {
            // Placings are refreshed first because the boss check, the sounds and the place text
            // below all read choiceSlots[0].
            refreshSlots();
            needsRedraw = true;
            hasDrawnHud = false;
            introDone = false;
            // Types 11, 7 and 6 arrive with roundPoints[0] already filled; type 3 scores effectId
            // plus bonusCount; the rest take the highest score computed by scoreRound.
            if (columnCount != 11 && columnCount != 7 && columnCount != 6) {
                if (columnCount == 3) {
                    roundPoints[0] = effectId + bonusCount;
                } else {
                    scoreRound();
                    roundPoints[0] = maxRoundScore();
                }

                if (paused) {
                    bestScore3 = timeBonus(roundPoints[0]);
                } else {
                    bestScore3 = rowBonus(roundPoints[0]);
                }
            } else {
                // Type 11 adds bonusCount on top of its score; the render phase later shows this
                // part as the base and the rest as the bonus.
                if (columnCount == 11) roundPoints[0] += bonusCount;
                bestScore3 = rowBonus(roundPoints[0]);
            }

            // Boss Aftermath Check
            if (currentWorld == 5 && currentStage == 4 && choiceSlots[0] == 0) {
                isBossStage = true;
            } else {
                isBossStage = false;
            }

            coins2[0] += bestScore3;

            if (!paused) {
                // Only a higher score replaces the stored best, so a worse replay keeps the old
                // record.
                if (roundPoints[0] > bestTimes[currentWorld][currentStage]) {
                    bestTimes[currentWorld][currentStage] = roundPoints[0];
                }
                submitScore();
            }

            // A pass needs a non-final stage, a score at or above threshold entry 27, and paused
            // not set; it enables the confirm keys for the next stage and sets flagW for the stage
            // menu's return sound.
            if (currentStage != 4 && (roundPoints[0] >= cardPool[currentWorld][currentStage][27]) && !paused) {
                // Success
                introDone = true;
                flagW = true;
                setSelection(15, 13);
            } else if (isBossStage) {
                setSelection(15, -1);
            } else if (paused) {
                setSelection(15, -1);
            } else if (currentStage != 4) {
                setSelection(15, -1);
            } else {
                // On a final stage, first place sets flagX, which the world menu and unlock screen
                // read to advance the world.
                if (choiceSlots[0] == 0) {
                    flagX = true;
                }
                flagW = false;
                setSelection(15, -1);
            }

            // Audio Feedback
            if (!paused) {
                // Type 1 is judged by placing alone, while other types compare the score to
                // threshold entry 27; with paused set, any placing in the top three counts as
                // success.
                if (columnCount == 1) {
                    if (choiceSlots[0] == 0) playSound(0, 1, false); // Success
                    else playSound(0, 2, false);                     // Fail
                } else {
                    if (roundPoints[0] >= cardPool[currentWorld][currentStage][27]) {
                        playSound(0, 1, false);                      // Success
                    } else {
                        playSound(0, 2, false);                      // Fail
                    }
                }
            } else {
                if (choiceSlots[0] < 3) playSound(0, 1, false);
                else playSound(0, 2, false);
            }
        }
        if (phase == 1) {
            int key = BaseCanvas.readKey();
            // Ensure transition triggers once
            if (!hasDrawnHud) {
                startTransition(0, transitionType, true);
                hasDrawnHud = true;
            }

            // Key 19 leaves the result screen; pending unlocks take priority, then paused, the
            // boss aftermath, state 3, and the final stage, where first place advances
            // currentWorld before opening screen 28.
            if (key == 19) {
                if (pendingEffects > 0) {
                    setPendingState(35);
                } else if (paused) {
                    paused = false;
                    switchScreen(6, 2);
                } else if (isBossStage) {
                    setPendingState(41);
                } else if (getState() == 3) {
                    switchScreen(6, 2);
                } else if (currentStage == 4) {
                    if (choiceSlots[0] == 0) {
                        currentWorld++;
                        switchScreen(28, 2);
                    } else {
                        switchScreen(29, 2);
                    }
                } else {
                    switchScreen(29, 2);
                }
                // Clear effects & scores for next group
                resetRanks();
                clearRoundScores();
                roundPoints[0] = 0;
                bestScore3 = 0;
                bonusCount = 0;
                effectId = 0;
                introDone = false;
            } else if ((key == 18 || key == 5 || key == 11) && introDone) {
                // Next Stage
                currentStage++;
                if (pendingEffects > 0) {
                    setPendingState(35);
                } else {
                    flagW = false;
                    startLevel();
                }
            }
        }

        if (phase == 2) {
                // Drawn once per entry, because needsRedraw is cleared here and set only in phase
                // 0.
                if (!needsRedraw) return;
                needsRedraw = false;
                drawBackground(0xFFFFFFFF);

                sprites[1].setStyle(0);

                // Stat Icon
                sprites[45].drawFrame(BaseCanvas.graphics, 0, 50, 88, 0);

                // Place text
                if (columnCount != 11 && columnCount != 7 && columnCount != 1 && columnCount != 2 && columnCount != 6) {
                    sprites[1].drawString(BaseCanvas.graphics, getText(291 + choiceSlots[0]), 50, 122, 3);
                }

                // Draw Board
                drawBoard(BaseCanvas.graphics, 0, 50, 86);

                // Score icon
                sprites[7].drawFrame(BaseCanvas.graphics, 13, 197, 45, 0);

                // Score Badge
                sprites[96].drawFrame(BaseCanvas.graphics, 0, 177, 45, 0);
                sprites[1].drawString(BaseCanvas.graphics, " + " + bestScore3, 197, 41, 20);

                // Tier icon from the stage's score thresholds
                int s = roundPoints[0];
                int rankIdx = 6;
                if (s >= cardPool[currentWorld][currentStage][25]) rankIdx = 9;
                else if (s >= cardPool[currentWorld][currentStage][26]) rankIdx = 8;
                else if (s >= cardPool[currentWorld][currentStage][27]) rankIdx = 7;

                if (!paused) sprites[96].drawFrame(BaseCanvas.graphics, rankIdx, 200, 80, 0);

                // Score breakdown box
                BaseCanvas.setColor(0x00FF950D);
                BaseCanvas.fillRect(20, 140, 290, 85);
                BaseCanvas.setColor(0x00D44314);
                BaseCanvas.fillRect(25, 160, 280, 60);

                sprites[1].setStyle(0);
                sprites[1].drawString(BaseCanvas.graphics, getText(411), 160, 150, 3);

                // Most types list the bonusCount and effectId lines; types 1 and 2 add a
                // first-place or not-first label.
                if (columnCount != 11 && columnCount != 7 && columnCount != 6) {
                    sprites[1].drawString(BaseCanvas.graphics, "" + bonusCount, 230, 184, 24);
                    sprites[1].drawString(BaseCanvas.graphics, "" + effectId, 230, 164, 24);
                    sprites[1].drawString(BaseCanvas.graphics, getText(409), 80, 184, 20);
                    sprites[1].drawString(BaseCanvas.graphics, getText(407), 80, 164, 20);

                    if (columnCount == 1 || columnCount == 2) {
                        sprites[45].drawFrame(BaseCanvas.graphics, 6, 200, 110, 0);
                        if (choiceSlots[0] == 0) sprites[1].drawString(BaseCanvas.graphics, getText(232), 200, 110, 3);
                        else sprites[1].drawString(BaseCanvas.graphics, getText(121), 200, 110, 3);
                    }
                } else {
                    sprites[45].drawFrame(BaseCanvas.graphics, 6, 200, 110, 0);
                    sprites[1].drawString(BaseCanvas.graphics, getText(416), 200, 110, 3);

                    // Type 11 splits its score: roundPoints[0] of 120 with bonusCount 20 shows 100
                    // as the bonus line and 20 as the base line.
                    if (columnCount == 11) {
                        int base = bonusCount;
                        int bon = roundPoints[0] - base;
                        sprites[1].drawString(BaseCanvas.graphics, "" + bon, 230, 164, 24);
                        sprites[1].drawString(BaseCanvas.graphics, getText(408), 80, 164, 20);
                        sprites[1].drawString(BaseCanvas.graphics, "" + base, 230, 184, 24);
                        sprites[1].drawString(BaseCanvas.graphics, getText(409), 80, 184, 20);
                    } else {
                        sprites[1].drawString(BaseCanvas.graphics, "" + roundPoints[0], 230, 164, 24);
                        sprites[1].drawString(BaseCanvas.graphics, getText(408), 80, 164, 20);
                    }
                }

                // Divider
                BaseCanvas.setColor(0x00FF950D);
                BaseCanvas.fillRect(30, 203, 270, 2);

                // Final Score
                sprites[1].drawString(BaseCanvas.graphics, "" + roundPoints[0], 230, 207, 24);
                sprites[1].drawString(BaseCanvas.graphics, getText(56), 80, 207, 20);

        }
    }

    /**
     * Reports the finished round to the achievement checks; it is called only for non-paused
     * results, after coins2[0] and roundPoints[0] are final.
     */
    private static void submitScore() {
        // A star total of 90 or more completes achievement 5
        if (totalStars() >= 90) {
            checkAchievement(5, -1);
        }
        // The three coin achievements receive the running coin total, not the round's reward.
        checkAchievement(19, coins2[0]);
        checkAchievement(20, coins2[0]);
        checkAchievement(21, coins2[0]);

        boolean win = (choiceSlots[0] == 0);

        // Map to specific achievements
        switch (columnCount) {
            case 0:
                checkAchievement(12, roundPoints[0]);
                break;
            case 1:
                checkAchievement(15, roundPoints[0]);
                // World clear only when placed first
                if (win) {
                    // A first-place type-1 stage checks world-clear achievement 6 plus
                    // currentWorld, so world 0 maps to 6 and world 5 to 11.
                    switch (currentWorld) {
                        case 0:
                            checkAchievement(6, -1);
                            break;
                        case 1:
                            checkAchievement(7, -1);
                            break;
                        case 2:
                            checkAchievement(8, -1);
                            break;
                        case 3:
                            checkAchievement(9, -1);
                            break;
                        case 4:
                            checkAchievement(10, -1);
                            break;
                        case 5:
                            checkAchievement(11, -1);
                            break;
                    }
                }
                break;
            case 2:
                checkAchievement(13, roundPoints[0]);
                break;
            case 3:
                checkAchievement(14, roundPoints[0]);
                break;
            case 6:
                checkAchievement(16, roundPoints[0]);
                break;
            case 7:
                checkAchievement(17, roundPoints[0]);
                break;
            case 11:
                checkAchievement(18, roundPoints[0]);
                break;
        }
        // Achievements 0 to 4 are checked with -1 after every round, whatever its type.
        checkAchievement(0, -1);
        checkAchievement(1, -1);
        checkAchievement(2, -1);
        checkAchievement(3, -1);
        checkAchievement(4, -1);
    }
    /**
     * Shows a podium of up to four entries after computeRanking, then returns to screen 6 or
     * requests state 30.
     */
    private static void updateShopScreen(int phase) throws Exception {
        // phase 0=create, 1=update, 2=render, 3=cleanup
        if (phase == 0) {
            // Entry advances animStep when paused is set and delay when the state is 3.
            if (paused) animStep++;
            if (getState() == 3) delay++;
            needsRedraw = true;
            setSelection(-1, 13);
            computeRanking();
        }
        if (phase == 1) {
            int key = BaseCanvas.readKey();
            if (key == 18 || key == 5 || key == 11) {
                if (paused) {
                    // With paused set, confirming requests state 30, whose routing in the unlock
                    // screen clears paused and returns to screen 6.
                    setPendingState(30);
                } else {
                    switchScreen(6, 2);
                }
            }
        }

        if (phase == 2) {
                if (!needsRedraw) return;
                needsRedraw = false;

                drawBackground(0xFFFFFFFF);
                sprites[1].setStyle(0);

                // Header
                sprites[45].drawFrame(BaseCanvas.graphics, 7, 160, headerHeight, 0);
                sprites[1].drawString(BaseCanvas.graphics, getText(407), 160, headerHeight, 3);

                // Places 0, 1 and 2 go to the centre and 100 pixels left and right, with first
                // place drawn 60 pixels higher; an entry in a lower place is not drawn.
                for (int i = 0; i < 4; i++) {
                    if (choiceSlots[i] == 0) {
                        sprites[45].drawFrame(BaseCanvas.graphics, 0, MenuLayout.podiumX, 120, 0);
                        sprites[1].drawString(BaseCanvas.graphics, getText(291), MenuLayout.placeLabelX, 155, 3);
                        sprites[1].drawString(BaseCanvas.graphics, labels[i], MenuLayout.nameX, 60, 3);
                        drawBoard(BaseCanvas.graphics, i, MenuLayout.boardX, 116);
                    } else if (choiceSlots[i] == 1) {
                        sprites[45].drawFrame(BaseCanvas.graphics, 2, MenuLayout.podiumX - 100, 180, 0);
                        sprites[1].drawString(BaseCanvas.graphics, getText(292), MenuLayout.placeLabelX - 100, 215, 3);
                        sprites[1].drawString(BaseCanvas.graphics, labels[i], MenuLayout.nameX - 100, 120, 3);
                        drawBoard(BaseCanvas.graphics, i, MenuLayout.boardX - 100, 176);
                    } else if (choiceSlots[i] == 2) {
                        sprites[45].drawFrame(BaseCanvas.graphics, 4, MenuLayout.podiumX + 100, 180, 0);
                        sprites[1].drawString(BaseCanvas.graphics, getText(293), MenuLayout.placeLabelX + 100, 215, 3);
                        sprites[1].drawString(BaseCanvas.graphics, labels[i], MenuLayout.nameX + 100, 120, 3);
                        drawBoard(BaseCanvas.graphics, i, MenuLayout.boardX + 100, 176);
                    }
                }

        }
        // Leaving clears the round score and coin reward so later screens start from zero.
        if (phase == 3) {
            roundPoints[0] = 0;
            bestScore3 = 0;
        }
    }
    /**
     * Enables the confirm selection on entry; its render phase only clears the redraw flag without
     * drawing.
     */
    private static void updateNoticeScreen(int phase) throws Exception {
        if (phase == 0) {
            needsRedraw = true;
            setSelection(15, 13);
        }
        if (phase == 2) {
            if (!needsRedraw) return;
            needsRedraw = false;
        }
    }
    /**
     * Shows unlocks one at a time by popping them with popUnlock, then routes onward once
     * pendingEffects reaches zero.
     */
    private static void updateInfoScreen(int phase) throws Exception {
        // phase 0=create, 1=update, 2=render, 3=cleanup
        if (phase == 0) {
            needsRedraw = true;
            setSelection(-1, 13);
            // The first unlock popped on entry only sets the displayed icon; its bonusTable coins
            // are not added here.
            int idx = popUnlock();
            pendingIconIndex = idx;
            startTransition(0, transitionType, true);
            playSound(0, 3, false);
        }

        if (phase == 1) {
            int key = BaseCanvas.readKey();

            if (key == 18 || key == 5 || key == 11) {
                markDirty();
                // While unlocks remain, each confirm pops the next one, adds its positive
                // bonusTable coins and re-checks the coin achievements before showing it.
                if (pendingEffects > 0) {
                    int idx = popUnlock();
                    int opening = bonusTable[idx][0];
                    if (opening > 0) coins2[0] += opening;
                    checkAchievement(19, coins2[0]);
                    checkAchievement(20, coins2[0]);
                    checkAchievement(21, coins2[0]);
                    pendingIconIndex = idx;
                } else {
                    // Mode 30 repeats the result screen's routing: paused returns to screen 6,
                    // introDone starts the next stage already set by currentStage++, the boss
                    // aftermath goes to 41, and flagX advances the world.
                    if (mode == 30) {
                        if (paused) {
                            paused = false;
                            switchScreen(6, 2);
                        } else if (introDone) {
                            startLevel();
                        } else {
                            if (isBossStage) setPendingState(41); else {
                                if (flagX) {
                                    currentWorld++;
                                    switchScreen(28, 2);
                                } else {
                                    switchScreen(29, 2);
                                }
                            }
                        }
                    } else if (mode == 12) {
                        setPendingState(12);
                    } else {
                        setPendingState(6);
                    }
                }
            }
        }

        if (phase == 2) {
                // Title and description texts are the unlock index offset by 355 and 380, and the
                // icon is the same index as a frame of sprite 99.
                String title = getText(355 + pendingIconIndex);
                String desc = getText(380 + pendingIconIndex);

                // Background
                BaseCanvas.setColor(0x00FF950D);
                BaseCanvas.fillRect(0, 0, 320, 240);

                sprites[1].setStyle(4);

                sprites[7].drawFrame(BaseCanvas.graphics, 7, 0, 0, 0);

                sprites[1].drawString(BaseCanvas.graphics, getText(64), 160, headerHeight >> 1, 3);

                // Title
                sprites[1].setStyle(0);
                sprites[1].drawString(BaseCanvas.graphics, title, 160, 60, 3);

                // Description
                String wDesc = sprites[1].wrapText(desc, 310);
                // The description is wrapped to 310 pixels so it fits inside the 320-pixel-wide
                // fill.
                sprites[1].drawLines(BaseCanvas.graphics, wDesc, 160, 190, 3);

                // Icon
                sprites[99].drawFrame(BaseCanvas.graphics, pendingIconIndex, 160, 130, 0);

        }
        // Leaving starts the same transition as entering, so the next screen opens with it.
        if (phase == 3) {
            startTransition(0, transitionType, true);
        }
    }

}
