/**
 * Runs a card-matching round and several step-driven screens, with all state held in static fields
 * shared by the handlers and the touch callbacks. A screen handler is called with a step: 0 sets
 * soft keys and layout points, 1 turns key and touch input into an action and queues commands, 2
 * draws when something has changed, and step 3 on the settings screen drops its layout. The
 * pointer callbacks store press, drag and release points, rotated when isAnchored is false, and
 * set cameraZoom. The hit-test helpers compare those points with int[] regions whose first entry
 * picks the shape. Plays from a pile add to roundScore and to a combo that a timer of frame deltas
 * ends, and computeRank turns the score into resultRank once every pile is empty.
 */
public final class Game extends Viewport implements HudLayout, ScreenLayout {

    public static int lastKeyCode;
    public static int bonus;
    public static int nextState;
    public static int[] actionHistory;
    public static int actionHistoryCount;
    public static boolean paused = false;
    public static int pendingAction;
    public static boolean isLoaded;
    public static int cursor;
    public static boolean isFullscreen = false;
    public static int bonusPoints;
    public static int[] labelPos;
    public static int frameDelayMs;
    public static int elapsed;
    public static int failures;
    public static boolean redrawNeeded;
    public static boolean isMusicEnabled;
    public static int focusedCardIndex;
    public static boolean isFocused;
    public static Placement activeItem;
    public static int hits;
    public static int baseSpeed;
    public static boolean bonusReady;
    public static int cardsInHand;
    public static int bestScore;
    public static boolean exitRequested;
    public static boolean isSplashShowing;
    public static boolean animating;
    public static boolean discardPending;
    public static boolean initialized;
    public static boolean statusFlag;
    public static boolean modeFlag;
    /**
     * Only index 0 is written here, by computeRank, with a value from 0 to 3.
     */
    static int[] resultRank;
    static int[] roundScore;
    static int comboBonus;
    public static int[] colorBuffer;
    public static int cursorIndex;
    static boolean dragActive;
    public static boolean advanceOnPress;
    public static boolean isChatShown;
    public static int discardFlagIndex;
    public static int discardHeight;
    public static int pileHeight;
    public static int menuStart;
    public static int menuHeight;
    public static int musicOn;
    public static int offsetTopColor;
    public static int slotBG;
    public static int helpShown;
    public static int footerStart;
    public static int bestScore2;
    static byte entryCount;
    public static boolean exitRequested2;
    public static String[] playerNames;
    public static int pageChoice;
    public static int remainingTurns;
    public static int soundIndex;
    /**
     * Length of the current combo; increaseCombo raises it and endCombo folds it into lastMove and
     * resets it.
     */
    public static int moveCount;
    public static int lastMove;
    public static int lastEvent;
    public static int musicIndex;
    public static Placement[] musicTracks;
    public static Placement boardTemplate;
    public static Placement musicPanel;
    public static boolean boardDone;
    /**
     * Accumulated frame delta since the last play; updateComboTimer ends the combo when it reaches
     * 4000.
     */
    public static int musicPosition;
    /**
     * musicTitle, musicDuration and separatorChar form the text editor: committed text, its length
     * limit, and one pending character that currentText commits while isChatShown is set.
     */
    public static String musicTitle;
    public static int musicDuration;
    public static char separatorChar;
    public static boolean isSeparatorShown;
    public static boolean isSeparatorBold;
    public static int[] menuOffsets;
    /**
     * Touch regions use the layout [shape, x, y, w, h] for shape 0 and [shape, cx, cy, radius,
     * direction] for shape 1; isReleaseHit dispatches on the first entry.
     */
    static final int[] backRect;
    static final int[] leftKeys;
    static final int[] confirmRect;
    static final int[] keyMask;
    static final int[] selectRect;
    static final int[] scrollUpArea;
    static final int[] scrollDownArea;
    static final int[] listArea;
    /**
     * Movement limit in pixels on either axis; pointerReleased treats a press and release further
     * apart than this as a drag.
     */
    static int anchorX;
    static boolean isAnchored;
    public static int anchorWidth;
    public static int[] anchorXs;
    public static int[] anchorYs;
    public static int[] anchorSizes;
    static int pressX;
    static int pressY;
    static int releaseX;
    static int releaseY;
    static int dragX;
    static int dragY;
    // touch state: 0 dragged, 1 pressed, 2 released, -1 none
    public static int cameraZoom;
    public static boolean blinkNewIcon;
    public static boolean arrowFlipped;
    public static boolean bottomPressed;
    public static boolean dialogOpen;
    /**
     * One shape-0 rectangle per visible list row, built by layoutListAreas and scanned by
     * hasPendingKeyB.
     */
    static int[][] cameraPath;
    static boolean isPathLooping;
    public static int passedLeadState;
    public static SpriteSheet[] sprites;
    public static String animName;
    public static boolean dirty;

    /**
     * Moves the top card of the chosen pile, musicTracks[pageChoice], onto musicPanel when it
     * shares the panel's top card's rank or its suit. musicPanel must hold a top card, since its
     * rank is read without a check.
     */
    private void playFromPile() {
        Card top = musicTracks[pageChoice].topCard;
        Card target = musicPanel.topCard;
        // An empty chosen pile is ignored with no sound and no change to the score or combo.
        if (top == null) {
            return;
        }
        // A card needs only one match: a 7 of hearts plays onto a 7 of spades or onto a 2 of
        // hearts, but not onto a 9 of spades, which plays sound 9 and leaves everything as it was.
        if (top.rank != target.rank && top.suit != target.suit) {
            playSound(0, 9, false);
            return;
        }
        Placement.moveCards(musicTracks[pageChoice], musicTracks[pageChoice].cardCount, musicPanel, musicPanel.cardCount);
        playSound(0, 10, false);
        // Each play adds soundIndex points; computeRank later divides this total by 50 to pick the
        // rank.
        roundScore[0] += soundIndex;
        increaseCombo();
        // allPilesCleared is called on every successful play and, when it returns true, has
        // already set the rank and soft keys, so handleEmptyPile runs only when other piles still
        // hold cards and this pile has just emptied.
        if (!allPilesCleared() && musicTracks[pageChoice].cardCount <= 0) {
            handleEmptyPile();
        }
        setRedraw(true);
    }

    /**
     * A second play within the timer window sets boardDone, which makes drawComboLabel show the
     * count; clearing musicPosition gives each play a fresh 4000 window.
     */
    private static void increaseCombo() {
        moveCount++;
        if (moveCount > 1) {
            boardDone = true;
        }
        musicPosition = 0;
    }

    /**
     * Folds the current combo into the best one. moveCount is raised once more before the
     * comparison, so a run of 3 plays records 4 in lastMove, and a call with no plays (as from
     * drawFromStock) records 1.
     */
    private static void endCombo() {
        moveCount++;
        if (moveCount > lastMove) {
            lastMove = moveCount;
        }
        moveCount = 0;
        boardDone = false;
    }

    /**
     * Runs only while a combo is open. Once the deltas added since the last play reach 4000,
     * endCombo closes it.
     */
    private static void updateComboTimer() {
        if (moveCount > 0) {
            musicPosition += Viewport.frameDelta;
            if (musicPosition >= 4000) {
                endCombo();
            }
        }
    }

    /**
     * Skipped while exitRequested2 is set. The clip box is 120,278 with size 200x35, and the count
     * is drawn at x 220, the box's centre (120 + 200 / 2).
     */
    private static void drawComboLabel() {
        if (exitRequested2) {
            return;
        }
        Viewport.setClip(120, 278, 200, 35);
        sprites[7].drawFrame(Viewport.graphics, 0, 0, 0, 0);
        if (boardDone) {
            String label = Viewport.insertValue(getText(347), new StringBuffer().append("").append(moveCount).toString());
            sprites[2].drawString(Viewport.graphics, label, 220, 295, 3);
        }
        // Resets the clip to the full screen so later drawing is not cut to the label box.
        Viewport.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
    }

    /**
     * Takes the card at index 0 of boardTemplate onto the panel and uses up one of remainingTurns;
     * it does nothing once these reach 0. Drawing breaks any open combo.
     */
    private static void drawFromStock() {
        if (remainingTurns <= 0) {
            return;
        }
        Placement.moveCards(boardTemplate, 0, musicPanel, musicPanel.cardCount);
        remainingTurns--;
        endCombo();
    }

    /**
     * Checks only the first musicIndex piles. The side effects below happen only when all of them
     * are empty, so a false result changes no state.
     */
    private boolean allPilesCleared() {
        for (int i = 0; i < musicIndex; i++) {
            if (musicTracks[i].cardCount > 0) {
                return false;
            }
        }
        computeRank();
        setSoftKeys(-1, -1);
        lastEvent = 312;
        return true;
    }

    /**
     * level is roundScore[0] / 50 with integer division: 300 or more gives rank 0, 200 to 299 rank
     * 1, 100 to 199 rank 2, and below 100 rank 3. For example 230 gives level 4 and rank 1.
     * comboBonus is 50 per move in the best combo, so a lastMove of 4 gives 200.
     */
    private static void computeRank() {
        int level;
        if ((level = roundScore[0] / 50) >= 6) {
            resultRank[0] = 0;
        } else if (level >= 4) {
            resultRank[0] = 1;
        } else if (level >= 2) {
            resultRank[0] = 2;
        } else {
            resultRank[0] = 3;
        }
        comboBonus = lastMove * 50;
    }

    /**
     * Starts editing text with a limit of maxLength characters and drops any pending character
     * left from an earlier edit.
     */
    private static void setTextInput(int maxLength, String text) {
        musicTitle = text;
        musicDuration = maxLength;
        separatorChar = 0;
    }

    /**
     * While isChatShown is set, the pending separatorChar is committed: it is appended, or at the
     * limit it replaces the last character. For example, with limit 7, "ABCDEFG" and pending 'H'
     * becomes "ABCDEFH". The flag is then cleared so later calls do not commit it again.
     */
    private static String currentText() {
        if (isChatShown) {
            if (musicTitle.length() == musicDuration) {
                musicTitle = musicTitle.substring(0, musicTitle.length() - 1);
                musicTitle = new StringBuffer().append(musicTitle).append(separatorChar).toString();
            } else {
                musicTitle = new StringBuffer().append(musicTitle).append(separatorChar).toString();
            }
            isChatShown = false;
        }
        // Text that starts over the limit is cut back one character through deleteChar, which also
        // clears the stored release point.
        if (musicTitle.length() > musicDuration) {
            deleteChar();
        }
        return musicTitle;
    }

    /**
     * An underscore marks the insertion point only while there is room. "ABC" with limit 7 shows
     * as "ABC_", and a full 7-character name shows with no cursor. The second currentText call
     * commits nothing new because the first one cleared isChatShown.
     */
    private static String currentTextWithCursor() {
        if (currentText().length() < musicDuration) {
            return new StringBuffer().append(currentText()).append("_").toString();
        }
        return currentText();
    }

    /**
     * Drops both the pending character and the last committed one, then consumes the release point
     * so the same tap does not delete twice.
     */
    private static void deleteChar() {
        if (separatorChar != '\0') {
            separatorChar = '\0';
        }
        if (musicTitle.length() > 0) {
            musicTitle = musicTitle.substring(0, musicTitle.length() - 1);
        }
        clearPendingInput();
    }

    /**
     * Name editor with a 7-character limit, seeded from playerNames[0]. Step 1 merges keyboard and
     * touch actions, step 2 repaints when dirty.
     */
    private static void handleNameEntry(int step) throws Exception {
        if (step == 0) {
            if (lastKeyCode == 39) {
                setSoftKeys(15, -1);
            } else {
                setSoftKeys(-1, -1);
            }
            loadTransformedPoints(11, 29, ScreenLayout.halfWidth, ScreenLayout.halfHeight);
            setTextInput(7, playerNames[0]);
            redrawNeeded = true;
        }
        if (step == 1) {
            int keys = idleAction();
            // The on-screen menu buttons are read only when lastKeyCode is 39, the same case in
            // which step 0 shows soft key 15.
            if (lastKeyCode == 39) {
                keys |= hasPendingMenuEvent();
            }
            int action;
            handleKey(action = keys | handleDragSelection());
            // Action 18, also produced by a release on leftKeys, saves the name only when it has
            // at least 3 characters. dirty is set either way, so a short name just redraws with
            // the hint still shown.
            if (action == 18) {
                if (currentText().length() >= 3) {
                    setName(0, currentText());
                    // Which command follows a save depends on the state stored at discardFlagIndex
                    // and on lastKeyCode being 6; every other case goes to command 39.
                    if (getState(discardFlagIndex) == 1 && lastKeyCode == 6) {
                        queueCommand(12);
                        isMusicEnabled = true;
                    } else {
                        queueCommand(39);
                    }
                }
                dirty = true;
            } else if (action == 2) {
                deleteChar();
                dirty = true;
                redrawNeeded = true;
                clearPendingInput();
            } else if (action == 19) {
                clearPendingInput();
                queueCommand(39);
            }
            if (lastKeyCode == 39) {
                setSoftKeys(15, -1);
            } else {
                setSoftKeys(-1, -1);
            }
        }
        // The background frame and the wrapped prompt are repainted only when redrawNeeded is set,
        // at setup and after a delete. The text line with its cursor is drawn on every dirty pass.
        if (step == 2 && dirty) {
            if (redrawNeeded) {
                sprites[11].drawFrame(Viewport.graphics, 29, ScreenLayout.halfWidth, ScreenLayout.halfHeight, 0);
                animName = sprites[2].wrapText(getText(306), ScreenLayout.screenWidth - 10);
                sprites[2].layoutText(animName);
                sprites[2].drawString(Viewport.graphics, animName, ScreenLayout.halfWidth, 10, 3);
                redrawNeeded = false;
            }
            sprites[2].drawString(Viewport.graphics, currentTextWithCursor(), ScreenLayout.halfWidth, 47, 3);
            // The hint shows under the same 3-character minimum that step 1 requires for a save.
            if (currentText().length() < 3) {
                animName = sprites[2].wrapText(getText(353), MenuLayout.edgeX);
                sprites[2].layoutText(animName);
                sprites[2].drawString(Viewport.graphics, animName, ScreenLayout.halfWidth, 80, 3);
            }
            resetInputState();
            dirty = false;
        }
    }

    /**
     * Shows totals plus two touch buttons, anchorYs and anchorSizes, that send commands 36 and 37.
     * Keys move cursor between those two choices and confirm the one selected.
     */
    private static void handleStatsScreen(int step) throws Exception {
        if (step == 0) {
            setSoftKeys(15, -1);
            loadTransformedPoints(11, 40, ScreenLayout.halfWidth, ScreenLayout.halfHeight);
            cursor = 0;
        }
        if (step == 1) {
            int action;
            int keys;
            action = (keys = idleAction()) | hasPendingMenuEvent();
            // A drag sets and clears each button's highlight as the finger moves, a press only
            // sets it, and a release inside clears it and fires the button's command.
            if (cameraZoom == 0) {
                if (isDragInside(anchorYs)) {
                    isSeparatorShown = true;
                } else {
                    isSeparatorShown = false;
                }
                if (isDragInside(anchorSizes)) {
                    isSeparatorBold = true;
                } else {
                    isSeparatorBold = false;
                }
                dirty = true;
            }
            if (cameraZoom == 1) {
                if (isPointInside(anchorYs)) {
                    isSeparatorShown = true;
                    dirty = true;
                }
                if (isPointInside(anchorSizes)) {
                    isSeparatorBold = true;
                    dirty = true;
                }
            }
            if (isReleaseHit(anchorYs)) {
                isSeparatorShown = false;
                dirty = true;
                playSound(0, 4, false);
                queueCommand(36);
            }
            if (isReleaseHit(anchorSizes)) {
                isSeparatorBold = false;
                dirty = true;
                playSound(0, 4, false);
                queueCommand(37);
            }
            // cursor is clamped to 0..1, so presses past either end leave it in place and only
            // trigger a redraw.
            if (action == 1 || action == 8) {
                --cursor;
                if (cursor < 0) {
                    cursor = 0;
                }
                setRedraw(true);
            } else if (action == 2 || action == 14) {
                ++cursor;
                if (cursor > 1) {
                    cursor = 1;
                }
                setRedraw(true);
            } else if (action == 5 || action == 11) {
                playSound(0, 4, false);
                switch (cursor) {
                    case 0: {
                        queueCommand(36);
                        break;
                    }
                    case 1: {
                        queueCommand(37);
                        break;
                    }
                }
            } else if (action == 19) {
                // Returns to the previous screen by popping actionHistory, so actionHistoryCount
                // must be at least 1 when action 19 arrives.
                queueCommand(actionHistory[--actionHistoryCount]);
            }
        }
        // labelPos holds x,y pairs: captions use anchor 6 and values anchor 10 in entries 0 to 19,
        // and entries 20 to 23 place the two buttons. Frame 46 is drawn over a button while its
        // highlight flag is set.
        if (step == 2 && canDraw()) {
            setStatusText(316);
            sprites[11].drawFrame(Viewport.graphics, 40, ScreenLayout.halfWidth, ScreenLayout.halfHeight, 0);
            sprites[2].drawString(
                    Viewport.graphics, sprites[2].wrapText(getText(319), MenuLayout.optionX), labelPos[0], labelPos[1], 6);
            sprites[2].drawString(
                    Viewport.graphics,
                    new StringBuffer().append("").append(accuracyPercent()).append("%").toString(),
                    labelPos[2],
                    labelPos[3],
                    10);
            sprites[2].drawString(
                    Viewport.graphics, sprites[2].wrapText(getText(413), MenuLayout.optionX), labelPos[4], labelPos[5], 6);
            sprites[2].drawString(
                    Viewport.graphics, new StringBuffer().append("").append(elapsed).toString(), labelPos[6], labelPos[7], 10);
            sprites[2].drawString(
                    Viewport.graphics, sprites[2].wrapText(getText(414), MenuLayout.optionX), labelPos[8], labelPos[9], 6);
            sprites[2].drawString(
                    Viewport.graphics, new StringBuffer().append("").append(failures).toString(), labelPos[10], labelPos[11], 10);
            sprites[2].drawString(
                    Viewport.graphics, sprites[2].wrapText(getText(321), MenuLayout.optionX), labelPos[12], labelPos[13], 6);
            sprites[2].drawString(
                    Viewport.graphics, new StringBuffer().append("").append(hits).toString(), labelPos[14], labelPos[15], 10);
            sprites[2].drawString(Viewport.graphics, getText(320), labelPos[16], labelPos[17], 6);
            sprites[2].drawString(
                    Viewport.graphics,
                    new StringBuffer().append("").append(countAchieved()).append("/").append(25).toString(),
                    labelPos[18],
                    labelPos[19],
                    10);
            sprites[8].drawFrame(Viewport.graphics, 11, labelPos[20], labelPos[21], 0);
            if (isSeparatorShown) {
                sprites[8].drawFrame(Viewport.graphics, 46, labelPos[20], labelPos[21], 0);
            }
            sprites[2].drawString(Viewport.graphics, getText(322), labelPos[20], labelPos[21] + 0, 3);
            sprites[8].drawFrame(Viewport.graphics, 10, labelPos[22], labelPos[23], 0);
            if (isSeparatorBold) {
                sprites[8].drawFrame(Viewport.graphics, 46, labelPos[22], labelPos[23], 0);
            }
            sprites[2].drawString(Viewport.graphics, getText(432), labelPos[22], labelPos[23] + 0, 3);
        }
    }

    /**
     * Scales totalStars to a share of 90 with integer division: 45 stars gives 50, and 1 star
     * gives 1.
     */
    private static int accuracyPercent() {
        int stars;
        return (stars = totalStars()) * 100 / 90;
    }

    /**
     * Step 0 fills menuOffsets and step 3 clears it, so step 2 indexes entries 0 to 5 of the
     * layout only between those steps.
     */
    private static void handleSettingsScreen(int step) throws Exception {
        int action;
        int keys;
        if (step == 0) {
            setSoftKeys(-1, -1);
            menuOffsets = loadTransformedPoints(11, 45, ScreenLayout.halfWidth, ScreenLayout.halfHeight);
        }
        if (step == 3) {
            menuOffsets = null;
        }
        // Confirm keys (actions 5 and 11), action 18, or a release on keyMask (mapped to 5) all
        // queue menu action 18 with argument 2.
        if (step == 1 &&
                ((action = (keys = idleAction()) | hasPendingKeyA()) == 5 || action == 11 || action == 18)) {
            queueMenuAction(18, 2);
        }
        if (step == 2 && canDraw()) {
            setStatusText(-1);
            sprites[11].drawFrame(Viewport.graphics, 45, ScreenLayout.halfWidth, ScreenLayout.halfHeight, 0);
            sprites[45].drawFrame(Viewport.graphics, 7, menuOffsets[0], menuOffsets[1], 0);
            sprites[2].drawString(Viewport.graphics, getText(434), menuOffsets[0], menuOffsets[1], 3);
            sprites[45].drawFrame(Viewport.graphics, 0, menuOffsets[2], menuOffsets[3], 0);
            drawCard(Viewport.graphics, 0, menuOffsets[2], menuOffsets[3]);
            drawText(
                    Viewport.graphics,
                    2,
                    getText(435),
                    300,
                    menuOffsets[4],
                    menuOffsets[5],
                    3);
        }
        // Runs on every draw step whether or not canDraw allowed the panel repaint, so the
        // blinking line stays animated. It sits 24 pixels above the bottom edge, for example y 296
        // on a 320-pixel-high screen.
        if (step == 2) {
            drawBlinkingText(0, ScreenLayout.screenHeight - 8 - 16, 3);
        }
    }

    /**
     * When isAnchored is false, the point is rotated into the game's frame: x becomes the old y
     * and y becomes screenHeight - x. With screenHeight 320, a press at (100, 50) is stored as
     * (50, 220).
     */
    public final void pointerPressed(int x, int y) {
        if (isAnchored) {
            pressX = x;
            pressY = y;
        } else {
            pressX = y;
            pressY = ScreenLayout.screenHeight - x;
        }
        cameraZoom = 1;
    }

    public final void pointerReleased(int x, int y) {
        if (isAnchored) {
            releaseX = x;
            releaseY = y;
        } else {
            releaseX = y;
            releaseY = ScreenLayout.screenHeight - x;
        }
        // If the press and release differ by more than anchorX on either axis, or isPathLooping is
        // set, the gesture counts as a drag. For example, with anchorX 10, a press at (100,100)
        // and a release at (115,102) differ by 15 in x.
        int i1 = pressX - releaseX;
        int i2 = pressY - releaseY;
        int i3;
        if ((i3 = i1 > 0 ? i1 : -i1) > anchorX || (i3 = i2 > 0 ? i2 : -i2) > anchorX || isPathLooping) {
            if (passedLeadState == 1) passedLeadState = 2;
            // On screen 28, when neither bottomPressed nor dialogOpen is set, a drag's release
            // point is discarded so it cannot register as a tap, and the looping flag is cleared.
            if (bonus == 28 && !bottomPressed && !dialogOpen) {
                releaseY = -1;
                releaseX = releaseY;
                isPathLooping = false;
            }
        }
        // Press and drag points go back to -1 after every release, so only the stored release
        // point outlives the gesture.
        dragY = -1;
        dragX = -1;
        pressY = -1;
        pressX = -1;
        cameraZoom = 2;
    }

    public final void pointerDragged(int x, int y) {
        if (isAnchored) {
            dragX = x;
            dragY = y;
        } else {
            dragX = y;
            dragY = ScreenLayout.screenHeight - x;
        }
        cameraZoom = 0;
    }

    /**
     * Consumes the stored release point and sets cameraZoom to -1, so no hit test matches the same
     * touch again.
     */
    private static void clearPendingInput() {
        releaseY = -1;
        releaseX = releaseY;
        cameraZoom = -1;
    }

    /**
     * Region is [shape, x, y, w, h] with strict bounds, so edges do not count: x 10 and w 20
     * accept 11 to 29. Any region not exactly 5 long fails.
     */
    private static boolean isReleaseInside(int[] region) {
        if (region.length != 5) {
            return false;
        }
        if (releaseX > region[1] &&
                releaseX < region[1] + region[3] &&
                releaseY > region[2] &&
                releaseY < region[2] + region[4]) {
            return true;
        }
        return false;
    }

    /**
     * Same strict rectangle test against the drag point, but with no length check, so the region
     * must have at least 5 entries.
     */
    private static boolean isDragInside(int[] region) {
        if (dragX > region[1] &&
                dragX < region[1] + region[3] &&
                dragY > region[2] &&
                dragY < region[2] + region[4]) {
            return true;
        }
        return false;
    }

    /**
     * Circle test on the release point with the region [shape, cx, cy, radius, direction]. The
     * point must lie strictly inside the radius, using squared distances with no square root. Then
     * direction 1 needs a mostly vertical offset upward (dy < 0), 2 mostly vertical downward, 3
     * mostly horizontal left, 4 mostly horizontal right, and 5 accepts any point. Equal offsets
     * and other direction values fail.
     */
    private static boolean hasPendingInput(int[] region) {
        if (region.length != 5) {
            return false;
        }
        int dx;
        int dy;
        if (releaseX > 0) {
            dy = region[4];
            dx = region[3];
            System.out.print(
                    new StringBuffer()
                            .append("direction:")
                            .append(dy)
                            .append(" radius:")
                            .append(dx)
                            .toString());
        }
        int i1 = releaseX - region[1];
        dx = releaseY - region[2];
        int absOffsetX = (i1 >= 0 ? i1 : -i1);
        int absOffsetY = (dx >= 0 ? dx : -dx);
        boolean r = false;
        int inner;
        // Example: centre (100,100), radius 30 and release (95,80) give 25 + 400 = 425 < 900, with
        // |dx| 5 < |dy| 20 and dy < 0, so direction 1 matches.
        if ((inner = absOffsetX * absOffsetX + absOffsetY * absOffsetY < region[3] * region[3] ? 1 : 0) != 0) {
            switch (region[4]) {
                case 1:
                    r = absOffsetX < absOffsetY && dx < 0;
                    break;
                case 2:
                    r = absOffsetX < absOffsetY && dx > 0;
                    break;
                case 3:
                    r = absOffsetX > absOffsetY && i1 < 0;
                    break;
                case 4:
                    r = absOffsetX > absOffsetY && i1 > 0;
                    break;
                case 5:
                    r = true;
            }
        } else {
            r = false;
        }
        if (releaseX > 0) {
            System.out.println(new StringBuffer().append(" r:").append(r).toString());
        }
        return r;
    }

    /**
     * Same directional circle test as hasPendingInput, applied to the current drag point instead
     * of the release point.
     */
    private static boolean isDragInDirection(int[] region) {
        if (region.length != 5) {
            return false;
        }
        int dx;
        int dy;
        if (dragX > 0) {
            dy = region[4];
            dx = region[3];
            System.out.print(
                    new StringBuffer()
                            .append("direction:")
                            .append(dy)
                            .append(" radius:")
                            .append(dx)
                            .toString());
        }
        int i1 = dragX - region[1];
        dx = dragY - region[2];
        int absOffsetX = (i1 >= 0 ? i1 : -i1);
        int absOffsetY = (dx >= 0 ? dx : -dx);
        boolean r = false;
        int inner;
        if ((inner = absOffsetX * absOffsetX + absOffsetY * absOffsetY < region[3] * region[3] ? 1 : 0) != 0) {
            switch (region[4]) {
                case 1:
                    r = absOffsetX < absOffsetY && dx < 0;
                    break;
                case 2:
                    r = absOffsetX < absOffsetY && dx > 0;
                    break;
                case 3:
                    r = absOffsetX > absOffsetY && i1 < 0;
                    break;
                case 4:
                    r = absOffsetX > absOffsetY && i1 > 0;
                    break;
                case 5:
                    r = true;
            }
        } else {
            r = false;
        }
        if (dragX > 0) {
            System.out.println(new StringBuffer().append(" r:").append(r).toString());
        }
        return r;
    }

    // region[0] selects the hit test: 0 rectangle, 1 directional circle, 2 ring between two radii
    private static boolean isReleaseHit(int[] keyPoints) {
        // Any shape code other than 0, 1 or 2 returns false without testing.
        boolean r = false;
        boolean hit;
        switch (keyPoints[0]) {
            case 0:
                hit = isReleaseInside(keyPoints);
                break;
            case 1:
                hit = hasPendingInput(keyPoints);
                break;
            case 2: {
                // Shape 2 regions have six entries, [2, cx, cy, r1, r2, direction], and are split
                // into two circles sharing the centre and direction. The hit is a point in exactly
                // one circle, so with radii 40 and 20 a point 30 away hits and points 10 or 50
                // away do not.
                int[] outer = { keyPoints[0], keyPoints[1], keyPoints[2], keyPoints[3], keyPoints[5] };
                int[] inner = { keyPoints[0], keyPoints[1], keyPoints[2], keyPoints[4], keyPoints[5] };
                hit = hasPendingInput(outer) != hasPendingInput(inner);
                break;
            }
            default:
                return r;
        }
        r = hit;
        return r;
    }

    /**
     * Turns touches on the leftKeys and backRect buttons into actions 18 and 19 and keeps their
     * highlight flags current during drags and presses. The release checks ignore cameraZoom, so a
     * stored release point keeps matching until clearPendingInput resets it.
     */
    private static int hasPendingMenuEvent() {
        if (cameraZoom == 0) {
            if (isDragInside(leftKeys)) {
                arrowFlipped = true;
            } else {
                arrowFlipped = false;
            }
            if (isDragInside(backRect)) {
                blinkNewIcon = true;
            } else {
                blinkNewIcon = false;
            }
        }
        if (cameraZoom == 1) {
            if (isPointInside(leftKeys)) {
                arrowFlipped = true;
            }
            if (isPointInside(backRect)) {
                blinkNewIcon = true;
            }
        }
        // leftKeys is tested first, so it wins where the two regions overlap. On screen 37 it
        // yields no action, but its highlight still tracks the finger.
        if (isReleaseHit(leftKeys) && bonus != 37) {
            arrowFlipped = false;
            return 18;
        }
        if (isReleaseHit(backRect)) {
            blinkNewIcon = false;
            return 19;
        }
        return 0;
    }

    private static int hasPendingConfirm() {
        if (isReleaseHit(confirmRect)) {
            return 18;
        }
        return 0;
    }

    /**
     * Returns the keyboard-style code 5 so callers can OR it with idleAction's result, as
     * handleSettingsScreen does.
     */
    private static int hasPendingKeyA() {
        if (isReleaseHit(keyMask)) {
            return 5;
        }
        return 0;
    }

    private static int hasPendingSelect() {
        if (isReleaseHit(selectRect)) {
            return 5;
        }
        return 0;
    }

    // builds one touch rectangle per visible list row
    private static void layoutListAreas(int[] items, int maxVisible, int top) {
        // Builds min(items.length, maxVisible) rows; only the length of items is used. Each row is
        // a rectangle whose x, width and height depend on anchorXs[k] and anchorWidth, so anchorXs
        // needs an entry for every row.
        if (cameraPath != null) {
            cameraPath = null;
        }
        if (items.length > maxVisible) {
            cameraPath = new int[maxVisible][5];
            int[][] arrows = {scrollUpArea, scrollDownArea};
        } else {
            cameraPath = new int[items.length][5];
        }
        int rowTop = top - 16;
        for (int k = 0; k < cameraPath.length; k++) {
            cameraPath[k][0] = 0;
            cameraPath[k][1] = anchorXs[k] + 17;
            // Rows step down by 50 pixels starting one stride above rowTop. With top 100 and
            // anchorWidth 10, row 0 starts at y 42 and row 1 at y 92, each 52 high, so
            // neighbouring rows share 2 pixels.
            cameraPath[k][2] = rowTop + (k - 1) * 50 + anchorWidth - 2;
            cameraPath[k][3] = 480 - anchorXs[k] - 74;
            cameraPath[k][4] = 50 - anchorWidth + 12;
        }
    }

    /**
     * Maps touches on the rows in cameraPath to a cursor position of row index plus bonusPoints.
     * layoutListAreas must have run first, because cameraPath is read without a null check. A drag
     * outside listArea clears the selection to -1.
     */
    private static int hasPendingKeyB() {
        if (cameraZoom == 0 && !isDragInside(listArea)) {
            cursor = -1;
            dirty = true;
            return 0;
        }
        for (int k = 0; k < cameraPath.length; ++k) {
            if (cameraZoom == 0 && isDragInside(cameraPath[k])) {
                if (bonus == 14) {
                    cursor = k + bonusPoints;
                }
                // On screens 11 and 14 with sub-screen 5, a row past entryCount - 1 cannot take
                // the cursor. Everywhere else every row can.
                if ((bonus == 11 || bonus == 14) && getSubScreen() == 5 && k + bonusPoints <= entryCount - 1
                        || bonus != 11 && bonus != 14
                        || getSubScreen() != 5) {
                    cursor = k + bonusPoints;
                }
                dirty = true;
                isFullscreen = true;
            }
            if (cameraZoom == 1 && isPointInside(cameraPath[k])) {
                dirty = true;
                isFullscreen = true;
                if (bonus == 14) {
                    cursor = k + bonusPoints;
                }
                if ((bonus == 11 || bonus == 14) && getSubScreen() == 5 && k + bonusPoints <= entryCount - 1
                        || bonus != 11 && bonus != 14
                        || getSubScreen() != 5) {
                    cursor = k + bonusPoints;
                }
            }
            // A release returns 5 only when it lands on the row already selected; otherwise it
            // moves the cursor there and returns 0. With bonusPoints 3 and cursor 4, a release on
            // row 1 returns 5, and a release on row 2 sets cursor to 5 and returns 0. On screen 14
            // any row returns 5 at once.
            if (cameraZoom == 2 && isReleaseHit(cameraPath[k])) {
                dirty = true;
                isFullscreen = false;
                if (bonus == 14) {
                    cursor = k + bonusPoints;
                    return 5;
                }
                if (cursor - bonusPoints == k) {
                    return 5;
                }
                if ((bonus == 11 || bonus == 14) && getSubScreen() == 5 && k + bonusPoints <= entryCount - 1
                        || bonus != 11 && bonus != 14
                        || getSubScreen() != 5) {
                    cursor = k + bonusPoints;
                }
                return 0;
            }
        }
        return 0;
    }
}
