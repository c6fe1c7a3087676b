/*
 * Runs several screens of a card game plus a small pile-matching board, and keeps a persistent set
 * of unlockable achievements. Each screen step method takes a phase: 0 prepares the screen, 1
 * reads input and navigates, 2 paints, and 3 cleans up. Achievements live in two int bit sets plus
 * a first-in-first-out queue of newly unlocked ids. checkAchievement tests a rule against
 * thresholds loaded into gridTableB, unlockAchievement sets the bit and queues only new ids, and
 * the result screen pops one queued id per confirm press. markDirty counts unsaved changes, and
 * flushPending writes all achievement fields as fixed-width ints under one record key, which
 * loadAchievements reads back in the same order.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class Game extends Engine implements Constants, Dimensions {

    public static int previousScreen;
    public static int currentScreen;
    public static int nextScreen;
    public static boolean quickGame = false;
    public static int selectedVenue;
    /**
     * Index 5 is set to 1 when the board opens screen 14 through the back key.
     */
    public static int[] counters = new int[15];
    public static int tick;
    public static boolean isFullscreen = false;
    public static int[] labelPos;
    public static int frameDelayMs;
    public static int elapsed;
    public static int failures;
    public static int menuReturnScreen;
    public static Random random;
    public static Pile[] hands;
    public static Pile discardPile;
    public static int activePlayerIndex;
    public static int dialogIndex;
    public static int state;
    public static int currentPlayer;
    public static int frameCounter;
    public static int roundNumber;
    public static boolean hasPlayed;
    public static int turnCount;
    public static boolean discardPending;
    public static boolean backPressed;
    public static boolean keysLocked;
    public static boolean softKeysLocked;
    static int centerY2;
    static int[] cardXPositions;
    static int[] cardDrawOrder;
    static int[] cardWidths;
    static int flagIndex;
    static int baseScore;
    public static boolean advanceOnPress;
    public static boolean togglesEnabled;
    public static boolean inputLocked;
    public static int boardDirty;
    public static int layoutRow8;
    public static int layoutRow9;
    public static int bonusTotal;
    public static int layoutRow10;
    public static int comboCount;
    public static int comboStreak;
    public static int layoutRow13;
    public static int bonusTime;
    public static int handStart;
    public static int colOffset;
    public static int columnStart;
    public static int discardStart;
    public static int discardHeight;
    public static int menuIndex;
    public static int offsetTopColor;
    public static int slotBG;
    public static int helpShown;
    public static int bestScore2;
    public static int iconStart;
    public static int hintTimer;
    public static int hintIndex;
    public static int hintCount;
    static byte bannering;
    public static boolean paused;
    public static int dialogArg;
    public static int buttonIndex;
    public static int capTier;
    public static boolean bonusMode;
    public static boolean bossPhase;
    public static boolean extraMode;
    public static int columnCount;
    public static int gridHeight;
    public static int cardsRemaining;
    static int currentAchievement; // type id for the result screen (0..24)
    /**
     * Loaded from data block 11; column 0 of each row is a bonus added to cardXPositions[0] when
     * that id is shown, and the row count divided by columnCount gives the number of browse pages.
     */
    static int[][] achievementRules;
    /**
     * Loaded from data block 12; column 0 of rows 0-6 and 13-15 holds thresholds for value checks,
     * and rows 19-21 hold targets for the counted achievement types 22-24.
     */
    static int[][] gridTableB;
    static int[] gridIndex; // queue of newly unlocked achievements
    /**
     * Number of valid ids at the front of gridIndex; slots past it hold -1 or stale values.
     */
    static int queuedCount;
    static int gridRowCount; // bit set of unlocked achievements up to 33
    static int gridColCount; // bit set of unlocked achievements above 33
    static int countA;
    static int countB;
    static int countC;
    static int challengeCount;
    /**
     * Count of changes since the last save; only whether it is above zero matters to flushPending.
     */
    static int dirtyDepth;
    public static int keyColumnId;
    public static int keyValueId;
    public static int keyResultId;
    public static int startRow;
    public static int startCol;
    public static int endRow;
    public static int endCol;
    /**
     * Searched by findRecordValue, using keyColumnId, keyValueId and keyResultId as column
     * indexes.
     */
    public static int[][] lookupTable;
    public static String[] playerNames;
    public static String fadeText;
    public static int fadeTimer;
    public static boolean fadeActive;
    /**
     * Index of the selected board pile; the value trackCount stands for the reserve pile instead
     * of a column.
     */
    public static int pageChoice;
    public static int prevIdx;
    /**
     * Set from textOffsets[capTier] in initBoard; once it reaches zero, every play triggers the
     * end-of-board check.
     */
    public static int remainingTurns;
    public static int[] textOffsets;
    public static int moveCount;
    public static int lastMove;
    public static int autoTimer;
    /**
     * Text id of a pending board event, or -1 for none; while set, direction keys are ignored and
     * the popup is shown after autoDelay.
     */
    public static int lastEvent;
    public static int autoDelay;
    public static boolean hasTurns;
    public static int trackCount;
    public static int trackDepth;
    public static Pile[] musicTracks;
    public static Pile boardTemplate;
    /**
     * Reserve pile; its top piece is what the pile tops are compared with by color or number.
     */
    public static Pile musicPanel;
    public static boolean boardDone;
    public static SpriteSheet[] sprites;
    public static boolean dirty;

    /**
     * Phase 0 counts a quick game in elapsed, counts a result of 3 as a failure, hides both soft
     * keys and shuffles the turn order; phase 1 leaves on a confirm key; phase 2 draws the
     * placings; phase 3 resets cardWidths[0] and flagIndex.
     */
    private static final void runMenuStep(int foo) throws Exception {
        int right;
        int action;
        if (foo == 0) {
            if (quickGame) {
                elapsed++;
            }
            if (getGameResult() == 3) {
                failures++;
            }
            dirty = true;
            Game.setSoftKeys(-1, -1);
            shuffleTurnOrder();
        }

        // The idle and soft-key codes are combined with bitwise OR, so this matches only when the
        // combined value is exactly 18, 5 or 11; a quick game goes to screen 30, otherwise
        // switchTo(6, 2).
        if (foo == 1 && ((right = ((action = Game.idleAction()) | readSoftKeys())) == 18 || right == 5 || right == 11)) {
            if (quickGame) {
                gotoScreen(30);
            } else {
                switchTo(6, 2);
            }
        }

        if (foo == 2) {
            Game.drawBackground(-1);
            sprites[2].setPalette(0);
            sprites[45].paintFrame(Engine.graphics, 7, 240, Game.centerY2, 0);
            sprites[2].drawString(Engine.graphics, getText(407), 240, Game.centerY2, 3);
            // Only players whose cardDrawOrder is 0, 1 or 2 are drawn: 0 at the base flag position
            // with the name at y 90, 1 shifted 150 pixels left and 60 lower, 2 shifted 150 right
            // and 60 lower; any other value leaves that player off screen.
            for (int z = 0; z < 4; z++) {
                if (Game.cardDrawOrder[z] == 0) {
                    sprites[45].paintFrame(Engine.graphics, 0, Layout.flagX, 150, 0);
                    sprites[2].drawString(Engine.graphics, getText(291), Layout.labelX, 198, 3);
                    sprites[2].drawString(Engine.graphics, Game.playerNames[z], Layout.nameX, 90, 3);
                    Game.drawCard(Engine.graphics, z, Layout.avatarX, 146);
                } else if (Game.cardDrawOrder[z] == 1) {
                    sprites[45].paintFrame(Engine.graphics, 2, Layout.flagX - 150, 210, 0);
                    sprites[2].drawString(Engine.graphics, getText(292), Layout.labelX - 150, 258, 3);
                    sprites[2].drawString(Engine.graphics, Game.playerNames[z], Layout.nameX - 150, 150, 3);
                    Game.drawCard(Engine.graphics, z, Layout.avatarX - 150, 206);
                } else if (Game.cardDrawOrder[z] == 2) {
                    sprites[45].paintFrame(Engine.graphics, 4, Layout.flagX + 150, 210, 0);
                    sprites[2].drawString(Engine.graphics, getText(293), Layout.labelX + 150, 258, 3);
                    sprites[2].drawString(Engine.graphics, Game.playerNames[z], Layout.nameX + 150, 150, 3);
                    Game.drawCard(Engine.graphics, z, Layout.avatarX + 150, 206);
                }
            }

            Game.drawBlinkingText(0, Dimensions.SCREEN_HEIGHT - 8 - 4, 3);
        }

        if (foo == 3) {
            Game.cardWidths[0] = 0;
            Game.flagIndex = 0;
        }
    }

    /**
     * Phase 0 shows soft keys 15 and 13 and requests a paint; phase 2 only consumes the dirty
     * flag, so the repaint request is cleared once per change.
     */
    private static final void runDialogStep(int foo) throws Exception {
        if (foo == 0) {
            dirty = true;
            Game.setSoftKeys(15, 13);
        }

        if (foo == 2) {
            if (!dirty) {
                return;
            }

            dirty = false;
        }
    }

    private static final void runResultStep(int right) throws Exception {
        // Entering pops the first queued id, so at least one id must already be queued when this
        // screen opens.
        if (right == 0) {
            dirty = true;
            Game.setSoftKeys(-1, -1);

            currentAchievement = popAchievement();
            handleMenuAction(0, bannering, true);
            playSound(0, 3, false);
        }

        if (right == 1) {
            int displayPlayer = Game.idleAction();
            int j = (displayPlayer | Game.readSoftKeys());
            if (j == 18 || j == 5 || j == 11) {
                Game.markDirty();
                // Each confirm shows the next queued id. Its bonus is added to cardXPositions[0]
                // before types 19-21 are rechecked, so one unlock can queue another: with a total
                // of 90, a bonus of 20 and gridTableB[13][0] of 100, type 19 is queued and appears
                // on a later press.
                if (Game.queuedCount > 0) {
                    int type = Game.popAchievement();
                    final int bonus = Game.achievementRules[type][0];
                    if (bonus > 0) {
                        Game.cardXPositions[0] += bonus;
                    }
                    Game.checkAchievement(19, Game.cardXPositions[0]);
                    Game.checkAchievement(20, Game.cardXPositions[0]);
                    Game.checkAchievement(21, Game.cardXPositions[0]);
                    Game.currentAchievement = type;
                } else {
                    // With the queue empty, the route depends on the screen that came before: from
                    // 30 a quick game ends and returns to screen 6, otherwise bonusMode loads a
                    // stage, bossPhase goes to 41, extraMode raises capTier and goes to 28, and
                    // the remaining case goes to 29; from 12 it returns to 12, and anything else
                    // goes to 6.
                    if (Game.previousScreen == 30) {
                        if (Game.quickGame) {
                            Game.quickGame = false;
                            switchTo(6, 2);
                        } else {
                            if (Game.bonusMode) {
                                loadStage();
                            } else if (Game.bossPhase) {
                                gotoScreen(41);
                            } else if (Game.extraMode) {
                                capTier++;
                                switchTo(28, 2);
                            } else {
                                switchTo(29, 2);
                            }
                        }
                    } else if (Game.previousScreen == 12) {
                        gotoScreen(12);
                    } else {
                        gotoScreen(6);
                    }
                }
            }

            // Pending input is cleared on every phase 1 frame, whether or not a confirm was
            // handled.
            clearPendingInput();
        }

        if (right == 2) {
            // Names are at text ids 355 to 379 and descriptions at 380 to 404, one per type 0 to
            // 24, so the two ranges never overlap.
            final String name = getText(355 + Game.currentAchievement);
            final String description = getText(380 + Game.currentAchievement);

            Engine.setColor(16749837);
            Engine.fillRect(0, 0, 480, 320);

            Game.sprites[2].setPalette(4);
            Game.sprites[8].paintFrame(Engine.graphics, 7, 0, 0, 0);

            // The heading is centered at half of centerY2, above the name drawn at y 60.
            Game.sprites[2].drawString(Engine.graphics, getText(64), 240, Game.centerY2 >> 1, 3);

            Game.sprites[2].setPalette(0);
            Game.sprites[2].drawString(Engine.graphics, name, 240, 60, 3);
            String details1 = Game.sprites[2].wrapText(description, 470);
            Game.sprites[2].drawWrapped(Engine.graphics, details1, 240, 190, 3);

            // The icon frame index equals the achievement id, so sheet 93 needs one frame per
            // type.
            Game.sprites[93].paintFrame(Engine.graphics, Game.currentAchievement, 240, 130, 0);

            // repaint the bottom strip under the prompt
            Engine.setClip(0, Dimensions.SCREEN_HEIGHT - 16 - 18, Dimensions.SCREEN_WIDTH, 34);
            // The clip set just above limits this full-screen fill to a 34-pixel strip ending 16
            // pixels above the bottom edge, so the blinking prompt is drawn on fresh background
            // each time.
            Engine.setColor(16749837);
            Engine.fillRect(0, 0, 480, 320);
            drawBlinkingText(0, Dimensions.SCREEN_HEIGHT - 8 - 16, 3);
        }

        if (right == 3) {
            handleMenuAction(0, bannering, true);
        }
    }

    /**
     * Pages through the achievement list one entry per page: cardsRemaining is the page index and
     * gridHeight the page count, both set in phase 0. For example, 26 rows with a columnCount of 2
     * give 13 pages, because the integer division drops any remainder.
     */
    private static final void runVenueListStep(int foo) throws Exception {
        if (foo == 0) {
            Game.dirty = true;
            Game.setSoftKeys(15, -1);
            Game.cardsRemaining = 0;
            Game.gridHeight = Game.achievementRules.length / Game.columnCount;
        }

        if (foo == 1) {
            int b = Game.idleAction();

            int item = b | Game.readDirectionKeys() | Game.handleToggleButtons();
            Game.clearPendingInput();

            // Confirm keys do nothing here; 12 or 4 moves forward, 10 or 3 moves back, and 19
            // leaves for screen 39.
            if (!(item == 18 || item == 5 || item == 11)) {
                if (item == 12 || item == 4) {
                    // Paging stops at both ends instead of wrapping, and a paint is only requested
                    // when the index actually changes.
                    if (Game.cardsRemaining < Game.gridHeight - 1) {
                        Game.cardsRemaining++;
                        Game.dirty = true;
                    }
                } else if (item == 10 || item == 3) {
                    if (Game.cardsRemaining > 0) {
                        Game.cardsRemaining--;
                        Game.dirty = true;
                    }
                } else if (item == 19) {
                    gotoScreen(39);
                }
            }
        }

        if (foo == 2 && Game.dirty) {
            Game.drawBackground(64);

            String details1 = getText(355 + Game.cardsRemaining);
            String details2 = getText(380 + Game.cardsRemaining);
            Game.sprites[2].setPalette(4);
            details1 = Game.sprites[2].wrapText(details1, 460);
            Game.sprites[2].drawWrapped(Engine.graphics, details1, 240, 40, 17);
            Game.sprites[2].setPalette(0);
            details2 = Game.sprites[2].wrapText(details2, 460);
            Game.sprites[2].drawWrapped(Engine.graphics, details2, 240, 180, 17);

            // Locked entries show frame 0 of sheet 88 instead of their own icon, while their name
            // and description are still drawn.
            if (!Game.isAchieved(Game.cardsRemaining)) {
                Game.sprites[88].paintFrame(Engine.graphics, 0, 240, 130, 0);
            } else {
                Game.sprites[93].paintFrame(Engine.graphics, Game.cardsRemaining, 240, 130, 0);
            }

            // Paginator
            int s2 = Game.cardsRemaining + 1;
            // Shown one-based: index 0 of 25 pages reads "1/25".
            String s3 = s2 + "/" + Game.gridHeight;

            Game.sprites[2].drawString(Engine.graphics, s3, Engine.screenWidth() >> 1, Layout.arrowY, 3);

            // Arrows are yellow; buttonIndex 1 or 2 turns the left or right arrow green for this
            // paint only, because it is reset to 0 as soon as it is used.
            Engine.setColor(16776960);
            if (Game.buttonIndex == 1) {
                Game.buttonIndex = 0;
                Engine.setColor(65280);
            }

            // The left arrow appears only when a previous page exists, and the right arrow only
            // when a next page exists.
            if (Game.cardsRemaining > 0) {
                Engine.fillTriangle(
                        Layout.arrowInset,
                        Layout.arrowY,
                        Layout.arrowInset + 15,
                        Layout.arrowY - 15,
                        Layout.arrowInset + 15,
                        Layout.arrowY + 15);
            }

            Engine.setColor(16776960);
            if (Game.buttonIndex == 2) {
                Game.buttonIndex = 0;
                Engine.setColor(65280);
            }

            if (Game.cardsRemaining < Game.gridHeight - 1) {
                Engine.fillTriangle(
                        Engine.screenWidth() - Layout.arrowInset,
                        Layout.arrowY,
                        Engine.screenWidth() - (Layout.arrowInset + 15),
                        Layout.arrowY - 15,
                        Engine.screenWidth() - (Layout.arrowInset + 15),
                        Layout.arrowY + 15);
            }
        }
    }

	/**
	 * Appends at queuedCount, so the queue holds at most gridIndex.length ids.
	 */
	private static void pushAchievement(int id) {
		Game.gridIndex[Game.queuedCount] = id;
	    Game.queuedCount++;
	}

	/**
	 * Removes the oldest id and shifts the rest one slot left, keeping first-in-first-out order.
	 * For example, [4, 7, -1] returns 4 and leaves [7, -1, -1] with a count of 1. The last slot
	 * keeps its old value, so callers must check queuedCount before popping.
	 */
	private static int popAchievement() {
        int type = Game.gridIndex[0];

        for (int i = 1; i < Game.gridIndex.length; i++) {
            Game.gridIndex[i - 1] = Game.gridIndex[i];
        }

        Game.queuedCount--;
        return type;
	}

    /**
     * Reloads both tables, then zeroes every flag set and counter, fills the queue with -1 and
     * marks the state for saving; clearAchievements does the same without reloading.
     */
    private static void resetAchievements() {
        loadTables();

		Game.gridRowCount = 0;
		Game.gridColCount = 0;
		Game.countA = 0;
		Game.countB = 0;
		Game.countC = 0;
		Game.challengeCount = 0;
		Game.queuedCount = 0;

        for (int i = 0; i < Game.gridIndex.length; i++) {
            Game.gridIndex[i] = -1;
        }

        markDirty();
    }

    private static void clearAchievements() {
		Game.gridRowCount = 0;
		Game.gridColCount = 0;
		Game.countA = 0;
		Game.countB = 0;
		Game.countC = 0;
		Game.challengeCount = 0;
		Game.queuedCount = 0;

        for (int i = 0; i < Game.gridIndex.length; i++) {
            Game.gridIndex[i] = -1;
        }
        markDirty();
    }

	private static void loadTables() {
        // The compacted tables replace the raw ones before any lookup, because checkAchievement
        // and the browser index their rows directly.
        Game.achievementRules = (int[][]) Engine.loadData(11);

        Game.gridTableB = (int[][]) Engine.loadData(12);

		Game.achievementRules = compactRows(Game.achievementRules);
		Game.gridTableB = compactRows(Game.gridTableB);
	}

    /**
     * Types 0-4 unlock when venues 1-5 are unlocked; types 5-11 unlock on any call; types 12-18
     * and 19-21 compare iValue with thresholds in gridTableB rows 0-6 and 13-15; types 22-24 count
     * calls toward the targets in rows 19-21. Every call marks the state dirty, even when nothing
     * changes.
     */
    private static void checkAchievement(int iAchievType, int iValue) {
        Engine.log("Checking achievement " + iAchievType);

        switch (iAchievType) {
            case 0:
                Engine.log("isVenueUnlocked(1):" + isVenueUnlocked(1));
                if (isVenueUnlocked(1)) {
                    unlockAchievement(iAchievType);
                }
                break;

            case 1:
                Engine.log("isVenueUnlocked(2):" + isVenueUnlocked(2));
                if (isVenueUnlocked(2)) {
                    unlockAchievement(iAchievType);
                }
                break;

            case 2:
                if (isVenueUnlocked(3)) {
                    unlockAchievement(iAchievType);
                }
                break;

            case 3:
                if (isVenueUnlocked(4)) {
                    unlockAchievement(iAchievType);
                }
                break;

            case 4:
                if (isVenueUnlocked(5)) {
                    unlockAchievement(iAchievType);
                }
                break;

            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                unlockAchievement(iAchievType);

                break;

            case 12:
                if (iValue >= Game.gridTableB[0][0]) {
                    unlockAchievement(iAchievType);
                }

                break;

            case 13:
                if (iValue >= Game.gridTableB[1][0]) {
                    unlockAchievement(iAchievType);
                }

                break;

            case 14:
                if (iValue >= Game.gridTableB[2][0]) {
                    unlockAchievement(iAchievType);
                }

                break;

            case 15:
                if (iValue >= Game.gridTableB[3][0]) {
                    unlockAchievement(iAchievType);
                }

                break;

            case 16:
                if (iValue >= Game.gridTableB[4][0]) {
                    unlockAchievement(iAchievType);
                }

                break;

            case 17:
                if (iValue >= Game.gridTableB[5][0]) {
                    unlockAchievement(iAchievType);
                }

                break;

            case 18:
                if (iValue >= Game.gridTableB[6][0]) {
                    unlockAchievement(iAchievType);
                }

                break;

            case 19:
                if (iValue >= Game.gridTableB[13][0]) {
                    unlockAchievement(iAchievType);
                }

                break;

            case 20:
                if (iValue >= Game.gridTableB[14][0]) {
                    unlockAchievement(iAchievType);
                }

                break;

            case 21:
                if (iValue >= Game.gridTableB[15][0]) {
                    unlockAchievement(iAchievType);
                }

                break;

            case 22:
                // The counter stops at its target, so the unlock happens once: with a target of 3,
                // the third call raises countA to 3 and unlocks, and later calls leave it
                // unchanged.
                if (Game.countA < Game.gridTableB[19][0]) {
                    Game.countA++;

                    if (Game.countA >= Game.gridTableB[19][0]) {
                        unlockAchievement(iAchievType);
                    }
                }

                break;

            case 23:
                if (Game.challengeCount < Game.gridTableB[20][0]) {
                    Game.challengeCount++;

                    if (Game.challengeCount >= Game.gridTableB[20][0]) {
                        unlockAchievement(iAchievType);
                    }
                }

                break;

            case 24:
                if (Game.countC < Game.gridTableB[21][0]) {
                    Game.countC++;

                    if (Game.countC >= Game.gridTableB[21][0]) {
                        unlockAchievement(iAchievType);
                    }
                }

                break;

            default:
                // An unknown type unlocks nothing, although the call still marks the state dirty.
                new StringBuffer().append(" Unknown type ").append(iAchievType);
        }

        markDirty();
    }

	/**
	 * Picks the bit set and bit for a type: type 5 tests 1 << 5 = 32 in gridRowCount, and type 35
	 * tests 1 << 2 in gridColCount.
	 */
	private static boolean isAchieved(int iAchievType) {
        new StringBuffer().append(" param error iAchievType ").append(iAchievType);

        int flags;
        int bit;
        // types above 33 are kept in the second bit set
        if (iAchievType > 33) {
            flags = Game.gridColCount;
            bit = 1 << iAchievType - 33;
        } else {
            flags = Game.gridRowCount;
            bit = 1 << iAchievType;
        }

        if ((flags & bit) != 0) {
            return true;
        }

        return false;
    }

    /**
     * The id is queued only when setting its bit changes the stored set, so repeated unlocks never
     * show twice. For example, with gridRowCount at 0b100, type 2 leaves it unchanged and is not
     * queued, while type 3 makes 0b1100 and is queued.
     */
    private static void unlockAchievement(int iAchievType) {
        new StringBuffer().append(" param error iAchievType ").append(iAchievType);

        int flags;
        int bit;
        if (iAchievType > 33) {
            flags = Game.gridColCount;
            bit = 1 << iAchievType - 33;
        } else {
            flags = Game.gridRowCount;
            bit = 1 << iAchievType;
        }
        final int updated = flags | bit;

        // only a newly set bit is queued for display
        if (iAchievType > 33) {
            if (updated != Game.gridColCount) {
                pushAchievement(iAchievType);
            }
        } else {
            if (updated != Game.gridRowCount) {
                pushAchievement(iAchievType);
            }
        }

        if (iAchievType > 33) {
            Game.gridColCount = updated;
        } else {
            Game.gridRowCount = updated;
        }
    }

    /**
     * Saves the achievements if anything changed.
     */
    private static final void flushPending() {
        // Any positive count triggers one write and a reset to zero, so several markDirty calls
        // between flushes cost a single save.
        if (dirtyDepth > 0) {
            dirtyDepth = 0;
            saveAchievements();
        }
    }

    /**
     * Mark a change needs to be saved.
     */
    private static final void markDirty() {
        // A counter is used rather than a boolean, but callers only rely on it being positive.
        dirtyDepth++;
    }

    /**
     * Saves the achievement state to the record store.
     */
    private static void saveAchievements() {
        // Seven header ints plus one int per queue slot, 4 bytes each; a queue of 10 slots gives
        // 28 + 40 = 68 bytes.
        int size = 4 + 4 + 4 + 4 + 4 + 4 + 4;

        size += 4 * Game.gridIndex.length;
        final byte[] data = new byte[size];
        int offset = 0;

        // Each write returns the offset after the value it wrote; this field order must match
        // loadAchievements exactly.
        offset = Engine.writeInt(data, offset, Game.gridRowCount);
        offset = Engine.writeInt(data, offset, Game.gridColCount);
        offset = Engine.writeInt(data, offset, Game.countA);
        offset = Engine.writeInt(data, offset, Game.countB);
        offset = Engine.writeInt(data, offset, Game.countC);
        offset = Engine.writeInt(data, offset, Game.queuedCount);
        offset = Engine.writeInt(data, offset, Game.challengeCount);

        for (int i = 0; i < Game.gridIndex.length; i++) {
            offset = Engine.writeInt(data, offset, Game.gridIndex[i]);
        }

        Engine.log("SAVE UNO ACHIEVEMENTS TO RMS ....");

        // The same key is read by loadAchievements.
        String key = "ACHIEVEMENTS";

        Engine.saveRecord(key, data);
    }

    /**
     * Loads the achievement state, resetting it when nothing was saved.
     */
    private static void loadAchievements() {
        // The tables are loaded on both paths, so rule checks work whether or not a record exists.
        loadTables();

        Engine.log("LOADING ACHIEVEMENTS FROM RMS ....");
        int offset = 0;
        String key = "ACHIEVEMENTS";

        Engine.log("ACHIEVEMENTS");

        byte[] data = Engine.loadRecord(key);

        // With no stored record the state is reset, which also marks it dirty, so the next flush
        // creates the record.
        if (data == null) {
            resetAchievements();
        } else {
            // Fields are read in the save order, 4 bytes apiece, so the stored record is expected
            // to hold gridIndex.length queue slots.
            Game.gridRowCount = Engine.readInt(data, offset);
            offset += 4;
            Game.gridColCount = Engine.readInt(data, offset);
            offset += 4;
            Game.countA = Engine.readInt(data, offset);
            offset += 4;
            Game.countB = Engine.readInt(data, offset);
            offset += 4;
            Game.countC = Engine.readInt(data, offset);
            offset += 4;
            Game.queuedCount = Engine.readInt(data, offset);
            offset += 4;
            Game.challengeCount = Engine.readInt(data, offset);
            offset += 4;
            for (int i = 0; i < Game.gridIndex.length; i++) {
                Game.gridIndex[i] = Engine.readInt(data, offset);
                offset += 4;
            }
        }
    }

	/**
	 * Counts ids 0 to 24, the types checkAchievement handles, giving a result from 0 to 25.
	 */
	private static int countAchieved() {
        int success = 0;
        for (int i = 0; i < 25; i++) {
            if (Game.isAchieved(i)) {
                success++;
            }
        }
        return success;
    }

    /**
     * Returns the result column of the first row whose key column equals the parsed number and
     * whose value column equals value2, or -1 when no row matches.
     */
    private static int findRecordValue(String value1, int value2) {
        int target = parseIndex(value1);
        for (int i = 0; i < Game.lookupTable.length; i++) {
            if (target == Game.lookupTable[i][Game.keyColumnId]
                    && value2 == Game.lookupTable[i][Game.keyValueId]) {
                return Game.lookupTable[i][Game.keyResultId];
            }
        }
        return -1;
    }

    private static int parseIndex(String val) {
        // Drops the first character and parses the rest as a decimal int, so "x12" gives 12; a
        // remainder that is not a number throws NumberFormatException.
        return Integer.parseInt(val.substring(1));
    }

    private static void refreshTiles() {
        // Saved sprite states for rows startRow to endRow - 1 are restored first, and only then
        // are the start and end groups released and loaded again.
        applyTiles();
        SpriteSheet.releaseGroup(Game.startRow);
        SpriteSheet.releaseGroup(Game.endRow);
        SpriteSheet.loadGroup(Game.startRow, Game.startCol);
        SpriteSheet.loadGroup(Game.endRow, Game.endCol);
    }

    private static void applyTiles() {
        for (int i = Game.startRow; i < Game.endRow; i++) {
            if (SpriteSheet.savedStates[i] == null) {
                continue;
            }

            for (int j = 0; j < SpriteSheet.savedStates[i].length; j++) {
                SpriteSheet s = SpriteSheet.groupSprites[i][j];
                short next = SpriteSheet.savedStates[i][j];

                // Rows with no saved states, missing sprites and entries of -1 are skipped; for
                // example, an entry of 2051 restores with 2 and 3.
                if (s == null || next == -1) {
                    continue;
                }

                // high bits and low 10 bits hold two separate values
                s.restoreState(next >> 10, next & 1023);
            }
        }
    }

    /**
     * Picks three distinct random names for the other players.
     */
    private static void pickRandomNames() {
        int[] nNames = new int[] { -1, -1, -1 };

        for (int i = 0; i < nNames.length; i++) {
            // Each new draw is compared with every earlier pick, and after a clash the fresh value
            // is checked again from the nearest earlier pick, so the three ids end up distinct.
            nNames[i] = Engine.randomInt(325, 346);

            int j = i - 1;
            while (j >= 0) {
                if (nNames[i] == nNames[j]) {
                    nNames[i] = Engine.randomInt(325, 346);

                    j = i - 1;
                    continue;
                }
                j--;
            }
        }

        // Names go into slots 1 to 3, leaving slot 0 untouched, and missing text becomes an empty
        // string.
        for (int i = 0; i < nNames.length; i++) {
            Game.playerNames[i + 1] = Game.getText(nNames[i]);

            if (Game.playerNames[i + 1] == null) {
                Game.playerNames[i + 1] = "";
            }
        }
    }

    /**
     * Set name to player.
     *
     * @param playerIndex The player index to be set.
     * @param name The name to be set.
     */
    private static void setName(int playerIndex, String name) {
        playerNames[playerIndex] = name;
        Game.handleMenuAction(0, Game.bannering, true);
    }

    /**
     * Draw getDisplayName, shortened when it is too wide.
     *
     * @param g The graphics to be used.
     * @param id The font to be used.
     * @param getDisplayName The getDisplayName to be drawn.
     * @param x The x-position to be drawn.
     * @param y The y-position to be drawn.
     * @param anchor The anchor.
     */
    public static void drawTruncatedText(Graphics g, int id, String getDisplayName, int x, int y, int anchor) {
        // Measures with sheet id but sets the palette on sheet 2. A name wider than 95 pixels is
        // cut to its first three characters plus "...", so "Alexander" becomes "Ale..."; screens
        // 29, 12 and 28 always show the full name.
        Game.sprites[2].setPalette(0);
        Game.sprites[id].measure(getDisplayName);

        int width = SpriteSheet.getLastWidth();

        if (width > 95 && currentScreen != 29 && currentScreen != 12 && currentScreen != 28) {
            getDisplayName = getDisplayName.substring(0, 3) + "...";
        }

        Game.sprites[id].drawString(g, getDisplayName, x, y, anchor);
    }

    /**
     * Counts fadeTimer down by frameDelta on each call and ends the fade on the first call after
     * it reaches zero or below. For example, 100 with a delta of 40 goes to 60, 20 and -20, and
     * the fourth call ends the fade and requests a redraw.
     */
    private static void updateFade() {
        if (!Game.fadeActive) {
            return;
        }

        if (Game.fadeTimer > 0) {
            Game.fadeTimer -= Engine.frameDelta;
        } else {
            Game.fadeActive = false;

            requestRedraw();
        }
    }

    /**
     * Draw fade.
     *
     * @param g The graphics object to be used.
     */
    private static void drawFade(Graphics g) {
        // Draws nothing once the fade ends; otherwise it shows popup frame 23 with fadeText
        // wrapped and centered at labelPos.
        if (!Game.fadeActive) {
            return;
        }

        Game.sprites[11].paintFrame(g, 23, Dimensions.POPUP_X, Dimensions.POPUP_Y, 0);
        Game.sprites[2].drawWrapped(g, Game.fadeText, Game.labelPos[0], Game.labelPos[1], 3);
    }

    /**
     * Phase 0 sets the soft keys; phase 1 handles timing and input; phase 2 paints; phase 3 drops
     * the piles unless the next screen is 14, which this phase 1 opens on the back key, so the
     * board survives that detour.
     */
    private void runBoardStep(int step) throws Exception {
        if (step == 0) {
            setSoftKeys(-1, -2);
        }

        if (step == 3 && nextScreen != 14) {
            releaseBoard();
        }

        if (step == 1) {
            if (paused) {
                return;
            }

            // a pending event is shown once its delay has passed
            if (lastEvent != -1) {
                // autoTimer collects frame time and resets after each popup; with an autoDelay of
                // 1000 and a frameDelta of 50, the popup appears every 20 frames while an event is
                // pending.
                autoTimer += Engine.frameDelta;
                if (autoTimer >= autoDelay) {
                    autoTimer = 0;
                    showPopup(-1, lastEvent, 1, 11);
                }
            }

            animateBoard();
            int key = idleAction() | readPointer();
            // Direction keys are read only when no event is pending, while pointer and idle input
            // are always read.
            if (lastEvent == -1) {
                key |= readDirectionKeys();
            }
            clearPendingInput();

            if (key == 3 || key == 10) {
                selectPrevSlot();
            }
            if (key == 4 || key == 12) {
                selectNextSlot();
            }
            // These keys toggle between the piles and the reserve: entering the reserve saves the
            // current pile in prevIdx, and leaving restores it.
            if (key == 1 || key == 2 || key == 14 || key == 8) {
                // switch between the piles and the reserve
                if (pageChoice == trackCount) {
                    pageChoice = prevIdx;
                } else {
                    prevIdx = pageChoice;
                    pageChoice = trackCount;
                }
            }

            // Keys 5 and 11 play the current selection; key 18 opens screen 14 only when no event
            // is pending and state is not 2.
            if (key != 5 && key != 11) {
                if (key == 18 && lastEvent == -1 && state != 2) {
                    menuReturnScreen = 34;
                    gotoScreen(14);
                    counters[5] = 1;
                    playSound(0, 4, false);
                }
            } else {
                if (pageChoice == trackCount) {
                    playReserve();
                    applySelection(true);
                } else {
                    playSelectedColumn();
                }

                // A dialogArg of 312 skips the end-of-board check for this frame.
                if (dialogArg == 312) {
                    return;
                }

                Unit reserveTop = musicPanel.top;
                // Runs only once no turns remain. The loop stops at the first pile whose top
                // shares the reserve's color or number; only when it reaches the last pile without
                // a match, and one of piles 0 to 4 still holds pieces, does the board end with
                // event 311 pending.
                if (remainingTurns <= 0) {
                    // no pile top matches the reserve: the board is over
                    Unit pileTop;
                    for (int i = 0; i < trackCount
                            && ((pileTop = musicTracks[i].top) == null
                                    || pileTop.color != reserveTop.color && pileTop.number != reserveTop.number); i++) {
                        if (i == trackCount - 1 && (musicTracks[0].size > 0 || musicTracks[1].size > 0
                                || musicTracks[2].size > 0 || musicTracks[3].size > 0 || musicTracks[4].size > 0)) {
                            endBoard();
                            setSoftKeys(-1, -1);
                            lastEvent = 311;
                        }
                    }
                }
            }
        }

        if (step == 2) {
            if (paused) {
                return;
            }
            drawBoard(Engine.graphics);
        }
    }

    /**
     * Moves left and wraps from 0 to trackCount - 1, skipping empty piles; from the reserve
     * (trackCount) it lands on the last non-empty pile, and at least one pile must hold pieces for
     * the loop to stop.
     */
    private static final void selectPrevSlot() {
        do {
            pageChoice--;
            if (pageChoice < 0) {
                pageChoice = trackCount - 1;
            }
        } while (musicTracks[pageChoice].size <= 0);
    }

    /**
     * Moves right and wraps past trackCount - 1 to 0, skipping empty piles; from the reserve it
     * starts again at pile 0.
     */
    private static final void selectNextSlot() {
        do {
            pageChoice++;
            if (pageChoice > trackCount - 1) {
                pageChoice = 0;
            }
        } while (musicTracks[pageChoice].size <= 0);
    }

    private static final void initBoard() {
        autoTimer = 0;
        // The turn allowance depends on capTier, which the result screen raises in extraMode.
        remainingTurns = Game.textOffsets[capTier];
        cardWidths[0] = 0;
        dialogArg = -1;

        musicTracks = new Pile[trackCount];

        boardTemplate = new Pile();
        musicPanel = new Pile();

        // two pieces of each kind 0..5 for each color 1..4
        for (int i = 1; i < 5; i++) {
            for (int j = 0; j <= 5; j++) {
                placeRandomPiece(boardTemplate, j, i);
                placeRandomPiece(boardTemplate, j, i);
            }
        }

        // Distribute the board elements
        for (int i = 0; i < trackCount; i++) {
            musicTracks[i] = new Pile();

            for (int j = 0; j < trackDepth; j++) {
                Pile.transfer(boardTemplate, 0, musicTracks[i], musicTracks[i].size);
            }
        }

        Pile.transfer(boardTemplate, 0, musicPanel, musicPanel.size);

        lastMove = 0;
        moveCount = 0;
        boardDone = false;
    }

    private static final void releaseBoard() {
        // After this the board must be rebuilt by initBoard before drawBoard or phase 1 input runs
        // again.
        musicTracks = null;
        boardTemplate = null;
        musicPanel = null;
    }

    /**
     * Piles are drawn 70 pixels apart from x 30, so pile 3 sits at x 240. The turn indicator uses
     * frame 32 while turns remain and frame 8 otherwise, and the counter adds 17 to
     * remainingTurns, so 3 turns shows frame 20. The reserve must have a top piece here. The
     * overlay is drawn even when canDraw is false.
     */
    private static final void drawBoard(Graphics g) {
        if (canDraw()) {
            sprites[7].paintFrame(g, 0, 0, 0, 0);

            for (int i = 0; i < trackCount; i++) {
                drawSlot(i, 30 + 70 * i, 40);
            }

            if (hasTurns && remainingTurns > 0) {
                sprites[20].paintFrame(g, 32, 405, 100, 0);
            } else {
                sprites[20].paintFrame(g, 8, 405, 100, 0);
            }

            final Unit rsBtn = musicPanel.top;
            rsBtn.setFrame(0);
            rsBtn.setPosition(405, 188);
            rsBtn.render();

            sprites[21].setPalette(0);
            sprites[21].paintFrame(g, 16, 430, 47, 0);
            sprites[21].paintFrame(g, 17 + remainingTurns, 430, 47, 0);
        }

        drawBoardOverlay();
    }

    private static void drawSlot(int slotIndex, int x, int y) {
        final Pile slot = musicTracks[slotIndex];
        final Unit musics = slot.top;

        // An empty pile draws nothing, not even a placeholder.
        if (musics == null) {
            return;
        }

        int count = slot.size;
        // Covered pieces step down by the frame height minus one, so neighbors overlap by one
        // pixel: with 4 pieces and a step of 9, they are drawn at y 40, 49 and 58, and the top
        // piece at 67.
        final int step = (sprites[20].getFrameHeight(28) - 1);

        // covered pieces are stacked below the top one
        for (int i = 0; i < count - 1; i++) {
            sprites[20].paintFrame(Engine.graphics, 28, x, y, 0);
            y += step;
        }

        musics.setFrame(0);
        musics.setPosition(x, y);
        musics.render();
    }

}
