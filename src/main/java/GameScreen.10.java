/*
 * Drives one game screen through shared static state. It composes avatars and a scrollable grid of
 * slot entries from layered sprites, shows modal message boxes and paged text panels, tracks
 * tutorial steps, and scores stages as stars by comparing best results with per-stage thresholds.
 * A message box is opened by showMessageText or showMessageWithKey. handleMenuKey then records the
 * chosen button in minY and calls closeMessage, and only after that does handleMenuResult pick the
 * follow-up action from fgIndex. loadCellTable must fill cardPool and bestTimes before any star or
 * unlock query runs.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Every field and method is static, so all screens and helpers read and write the same single copy
 * of this state.
 */
public final class GameScreen extends GameCanvas implements HudLayout, GameLayout {
    public static int state;

    public static int screenId;

    public static boolean paused = false;

    public static int subState;

    public static int focusIndex3 = -1;

    public static int defaultY = -1;

    public static int optionIndex;

    /**
     * Highlighted button of a two-button message, 0 or 1; it is saved into clipX when a message
     * opens and put back after the choice is handled.
     */
    public static int cursorIndex;

    public static int[] frameOffsets;

    public static boolean ready;

    public static int[] levelTable;

    public static int toggleState;

    public static boolean boardDirty;

    public static boolean needsUpdate;

    public static int screenParam;

    public static int stageChoice;

    public static short[] glyphWidths;

    public static int[][] layoutTable;

    public static Random random;

    public static GameObject[] objects;

    public static Player[] players;

    public static int playerIndex;

    public static int roundCount;

    public static boolean finished;

    public static boolean active;

    public static Player activeTeam;

    static int[] coins2;

    static int savedScore;

    static int savedLevel;

    public static boolean autoPlay;

    public static int selectedSlot;

    public static int bonusTurns;

    static int stageValue;

    public static int levelValue;

    static int cursorRow;

    public static int[] iconIds;

    public static int pageOffset;

    public static int pageCount;

    public static int pageIndex;

    static int pageStep;

    public static int menuTop;

    public static int menuLeft;

    public static int menuHeight;

    public static boolean hasFinishedGame;

    public static int timerStart;

    public static int timerEnd;

    public static int timerValue;

    public static int elapsedTime;

    public static int timeLimit;

    public static int bonusValue;

    public static int offFace;

    public static int lastLevelIndex;

    public static int rankValue;

    public static int bidIndex;

    static byte transitionType;

    static boolean cardsRevealed;

    public static int currentMode;

    public static int firstVisibleRow;

    public static int cursorPos2;

    public static int cursorLimit;

    public static int maxLevel;

    public static int inMenu;

    /**
     * Cumulative per-row counts written by countMatchingRows; drawRowGrid uses them to map a flat
     * slot index back to the row it came from.
     */
    public static byte[] layoutThresholds;

    /**
     * Indexed [mode][column][field]: field 0 is a sprite offset (negative means nothing to draw),
     * 1 a palette, 2 a side (matching currentSide, or 2 for both sides), 3 the number shown for
     * entries in state 3.
     */
    static int[][][] cardTable;

    /**
     * Per-entry state parallel to cardTable; the values 1, 2 and 3 each get their own marker in
     * drawRowGrid.
     */
    static byte[][] cardFlags;

    /**
     * Indexed [entry][layer][0 = sprite offset, 1 = palette]; drawAvatar reads layers 0 to 6.
     */
    static int[][][] avatarLayers;

    static int currentSide;

    /**
     * Packed column indices of the entries that match the current side, filled by
     * countMatchingRows.
     */
    static int[] cursorOrder;

    public static int[] iconPositions;

    public static boolean busy;

    public static String mapPath;

    public static int bgIndex;

    public static int fgIndex;

    public static String imagePath;

    /**
     * Text id of the open message; showMessageText sets it to -1 because its text is passed in
     * directly.
     */
    public static int endCode;

    /**
     * Index of the button the player confirmed; it stays -1 when the box is dismissed without a
     * choice.
     */
    public static int minY;

    public static int clipX;

    /**
     * maxX and maxY hold the selection that was active before a message opened, so closeMessage
     * can restore it.
     */
    public static int maxX;

    public static int maxY;

    public static int[] messageLayout;

    public static boolean hasPendingText;

    public static String fontPath;

    public static int frameIndex;

    public static int frameLimit;

    public static ScrollIndicator scrollList;

    /**
     * Id of the open page, or -1 when no page is open.
     */
    public static int currentPageId;

    public static boolean hasExtraMenu;

    public static boolean isPageOpen;

    public static int[] pageTextPositions;

    public static int[][] levelSpec;

    public static int tutorialStep;

    public static int currentCost;

    public static int currentWorld;

    public static int currentStage;

    public static int columnCount;

    public static int purchasedLevel;

    static int[][] menuOptions;

    /**
     * Indexed [world 0..5][stage 0..4][29 values]: 25, 26 and 27 are the 3-, 2- and 1-star
     * thresholds, 18 to 20 the matching bonuses, and 21 the bonus below one star.
     */
    static int[][][] cardPool;

    /**
     * Best result per world and stage, compared against the cardPool thresholds.
     */
    static int[][] bestTimes;

    static int[] cellCounts;

    static int[] scoreSteps;

    public static String statusText;

    public static Sprite[] sprites;

    public static String currentLabel;
  
    // Draws the layered parts of one entry of avatarLayers at the given position.
    public static void drawAvatar(Graphics g, int i, int j, int k, int flag) {
        // Layers are painted in a fixed order (4, 2, 5, 3, 1, 6, 0), so each later layer covers
        // the earlier ones. For example, ai[2][0] = 1 paints sprite 51 at iconPositions[4],
        // iconPositions[5].
        int ai[][] = avatarLayers[i];
        int cardX = j;
        int cardY = k;
        // The flag both chooses the offset table (frame 3 when it is 1, otherwise frame 1) and is
        // passed to paintFrame.
        if (flag == 1) {
            iconPositions = getOffsetArray(49, 3, 0, 0);
        }
        else {
            iconPositions = getOffsetArray(49, 1, 0, 0);
        }


        sprites[49].setPalette(ai[4][1]);
        sprites[49].paintFrame(g, 1, cardX, cardY, flag);


        if (ai[2][0] >= 0) {
            sprites[50 + ai[2][0]].setPalette(ai[2][1]);
            sprites[50 + ai[2][0]].paintFrame(g, 0, cardX + iconPositions[4], cardY + iconPositions[5], flag);
        }
        // Layers 5 and 6 have no negative check, so their offsets must always be valid indices;
        // layers 0 to 3 are skipped when their offset is negative.
        sprites[54 + ai[5][0]].paintFrame(g, 0, cardX + iconPositions[8], cardY + iconPositions[9], flag);

        if (ai[3][0] >= 0) {
            sprites[62 + ai[3][0]].setPalette(ai[3][1]);
            sprites[62 + ai[3][0]].paintFrame(g, 0, cardX + iconPositions[6], cardY + iconPositions[7], flag);
        }
        if (ai[1][0] >= 0) {
            sprites[58 + ai[1][0]].setPalette(ai[1][1]);
            sprites[58 + ai[1][0]].paintFrame(g, 0, cardX + iconPositions[2], cardY + iconPositions[3], flag);
        }
        sprites[72 + ai[6][0]].paintFrame(g, 0, cardX + iconPositions[10], cardY + iconPositions[11], flag);
        
        if (ai[0][0] >= 0) {
            sprites[70 + ai[0][0]].setPalette(ai[0][1]);
            sprites[70 + ai[0][0]].paintFrame(g, 0, cardX + iconPositions[0], cardY + iconPositions[1], flag);
        }
    }
    // Moves the first matching entry of the row from state 1 to state 2, then sets the given column to 1.
    private static void markRowUsed(int row, int col) {
        for (int i = 0; i < cardFlags[row].length; i++) {
            if (cardFlags[row][i] == 1 && (cardTable[row][i][2] == currentSide || cardTable[row][i][2] == 2)) {
                cardFlags[row][i] = 2;
                break;

            }
        }
        // Set after the clearing loop: if col was itself the first match, it is demoted to 2 and
        // then set back to 1.
        cardFlags[row][col] = 1;
    }
    
    private static void drawRowGrid() {
        int buttonbase_x = 0x7a;
        int buttonbase_y = 0x62;
        int icon_x = 0x7a;
        int icon_y = 0x64;
        sprites[1].setPalette(0);
        int mod = 70;
        int mode = 0;
        int index = 0;
        int dx = 0;
        int dy = 0;
        getOffsetArray(49, 1, 0, 0);
        // Draws maxLevel slots starting at firstVisibleRow; cursorOrder must hold at least
        // firstVisibleRow + maxLevel entries.
        for (int a = firstVisibleRow; a < firstVisibleRow + maxLevel; a++) {
            sprites[47].paintFrame(GameCanvas.screenGraphics, 1, icon_x, icon_y, 0);
            // currentMode picks the cardTable row (mode) and the sprite base (mod). In mode 3 the
            // flat index is split across rows 3 to 6 by the cumulative thresholds. For example,
            // with thresholds[3] = 4 and thresholds[4] = 7, a = 5 lands in mode 4, which uses
            // sprite base 49 and no offset.
            switch (currentMode) {
            case 0: 

                mod = 70;
                mode = 0;
                dx = frameOffsets[0];
                dy = frameOffsets[1];
                break;

            case 1:
                mod = 58;
                mode = 1;
                dx = frameOffsets[2];
                dy = frameOffsets[3];
                break;

            case 2:
                mod = 50;
                mode = 2;
                getOffsetArray(49, 2, 0, 0);
                dx = frameOffsets[0];
                dy = frameOffsets[1];
                break;

            case 3:
                if (a < layoutThresholds[3]) {
                    mod = 62;
                    mode = 3;
                    dx = frameOffsets[6];
                    dy = frameOffsets[7];
                }
                else if (a < layoutThresholds[4]) {
                    mod = 49;
                    mode = 4;
                    dx = 0;
                    dy = 0;
                }
                else if (a < layoutThresholds[5]) {
                    mod = 54;
                    mode = 5;
                    dx = frameOffsets[8];
                    dy = frameOffsets[9];
                }
                else if (a < layoutThresholds[6]) {
                    mod = 72;
                    mode = 6;
                    dx = frameOffsets[10];
                    dy = frameOffsets[11];
                }
                break;

            case 4:
                mod = 48;
                mode = 7;
                dx = 0;
                dy = 0;
                break;

            default:
                break;
            }
            // Item modes draw the body sprite 49 underneath, tinted with the palette of the first
            // row-4 entry in state 1 for this side. Mode 4 is the body itself, and mode 7 gets no
            // body.
            if (mode <= 6 && mode != 4) {
                for (int g = 0; g < cardFlags[4].length; g++) {
                    if (cardFlags[4][g] == 1 && (cardTable[4][g][2] == currentSide || cardTable[4][g][2] == 2)) {
                        sprites[49].setPalette(cardTable[4][g][1]);
                        break;
                    }
                }

                if (mode == 2) {
                    sprites[49].paintFrame(GameCanvas.screenGraphics, 2, buttonbase_x, buttonbase_y - 3, 0);
                }
                else {
                    sprites[49].paintFrame(GameCanvas.screenGraphics, 1, buttonbase_x, buttonbase_y - 3, 0);
                }
            }
            int j = cardTable[mode][cursorOrder[a]][1];
            // A negative sprite offset leaves the slot without an item icon, but its frame and
            // state marker are still drawn.
            if ((index = cardTable[mode][cursorOrder[a]][0]) >= 0) {
                sprites[mod + index].setPalette(j);
                sprites[mod + index].paintFrame(GameCanvas.screenGraphics, 0, buttonbase_x + dx, buttonbase_y + dy - 3, 0);
            }
            // State 3 uses a different background frame (23 instead of 24) and, further down,
            // shows the entry's number next to a sprite-96 icon instead of a marker.
            if (cardFlags[mode][cursorOrder[a]] == 3) {
                sprites[7].paintFrame(GameCanvas.screenGraphics, 23, buttonbase_x, buttonbase_y + 27, 0);
            }
            else {
                sprites[7].paintFrame(GameCanvas.screenGraphics, 24, buttonbase_x, buttonbase_y + 27, 0);
            }
            if (cardFlags[mode][cursorOrder[a]] == 1) {
                sprites[47].paintFrame(GameCanvas.screenGraphics, 4, buttonbase_x, buttonbase_y + 27, 0);
            }
            else if (cardFlags[mode][cursorOrder[a]] == 2) {
                sprites[47].paintFrame(GameCanvas.screenGraphics, 5, buttonbase_x, buttonbase_y + 27, 0);
            }
            else if (cardFlags[mode][cursorOrder[a]] == 3) {
                sprites[96].paintFrame(GameCanvas.screenGraphics, 0, buttonbase_x - 15, buttonbase_y + 27, 0);
                String s = (new StringBuffer()).append("").append(cardTable[mode][cursorOrder[a]][3]).toString();
                sprites[1].drawString(GameCanvas.screenGraphics, s, buttonbase_x + 0, buttonbase_y + 27, 6);
            }
            if (cursorPos2 == a && inMenu == 1) {
                sprites[47].paintFrame(GameCanvas.screenGraphics, 6, icon_x, icon_y, 0);
            }
            // Slots are laid out two per column: step down, then jump to the top of the next column.
            if ((firstVisibleRow + maxLevel - a) % 2 == 0) {
                // Example with firstVisibleRow 0 and maxLevel 6: a = 0 gives 6, which is even, so
                // the next slot moves down; a = 1 gives 5, which is odd, so it moves right by 75
                // and back up by 85.
                buttonbase_y += 85;
                icon_y += 85;
            }
            else {
                buttonbase_x += 75;
                buttonbase_y -= 85;
                icon_x += 75;
                icon_y -= 85;
            }
        }
        // The left and right arrows appear only while the cursor is past the first pair or before
        // the last pair of slots.
        if (inMenu == 1) {
            if (cursorPos2 > 1) {
                sprites[11].paintFrame(GameCanvas.screenGraphics, 42, 79, 144, 0);
            }
            if (cursorPos2 < cursorLimit - 2) {
                sprites[11].paintFrame(GameCanvas.screenGraphics, 43, 315, 144, 0);
            }
        }
        // Number of page dots. For example, cursorLimit 12 and maxLevel 6 give 12 / 3 - 1 = 2 dots
        // starting at x 190. The loop draws nothing when there is at most one dot, and the filled
        // dot is the one at firstVisibleRow / 2.
        int k = cursorLimit / (maxLevel >> 1) - 1;
        int indiX = 200 - k * 5;
        for (int idx = 0; idx < k && k > 1; idx++) {
            if (idx == firstVisibleRow >> 1) {
                sprites[96].paintFrame(GameCanvas.screenGraphics, 14, indiX, 230, 0);
            }
            else {
                sprites[96].paintFrame(GameCanvas.screenGraphics, 15, indiX, 230, 0);
            }
            indiX += 10;
        }
    }
    private static void clearRowOrder() {
        for (int i = 0; i < cursorOrder.length; i++) {
            cursorOrder[i] = 0;
        }
    }
    /**
     * The parameter shadows the static currentSide. Only column indices are packed, so the row is
     * recovered later from layoutThresholds. For example, rows 3 and 4 with 2 and 3 matches give
     * thresholds 2 and 5, and the method returns 5.
     */
    private static int countMatchingRows(int currentSide, int startIdx, int endIdx) {
        int count = 0;
        for (int row = startIdx; row <= endIdx; row++) {
            for (int col = 0; col < cardTable[row].length; col++) {
                if (currentSide == cardTable[row][col][2] || cardTable[row][col][2] == 2) {
                    cursorOrder[count] = col;
                    count++;
                }
            }

            layoutThresholds[row] = (byte) count;
        }
        return count;
    }
    /**
     * p2 is shown as literal text, and p1, when not negative, is the text id of the title. p3
     * selects the buttons and p4Flag the follow-up action.
     */
    private static void showMessageText(int p1, String p2, int p3, int p4Flag) {
        busy = true;
        if (p1 >= 0) {
            imagePath = getText(p1);
        }
        endCode = -1;
        bgIndex = p3;
        fgIndex = p4Flag;
        mapPath = p2;
        // On screen 15 the message is also copied into the pending-text fields, which closeMessage
        // clears again.
        if (screenId == 15) {
            hasPendingText = true;
            fontPath = mapPath;
            frameIndex = bgIndex;
            frameLimit = fgIndex;
        }
        // Text is wrapped to the width of box frame 23 less a 10-pixel margin.
        int i = sprites[11].getFrameWidth(23);
        currentLabel = sprites[1].wrapText(mapPath, i - 10);
        sprites[1].prepareText(currentLabel);
        messageLayout = getOffsetArray(11, 23, GameLayout.CENTER_X, GameLayout.CENTER_Y);
        // The caller's cursor is saved before a yes/no box forces the highlight to the second
        // button.
        clipX = cursorIndex;
        if (bgIndex == 2) {
            cursorIndex = 1;
        }
        if (endCode == 238 || endCode == 22) {
            cursorIndex = 0;
        }
        // minY starts at -1 so that a dismissal without a choice fails every minY == 0 test in
        // handleMenuResult.
        minY = -1;
        maxX = focusIndex3;
        maxY = defaultY;
        GameCanvas.requestRefresh();
        setSelection(-1, 13);
        setRepaintNeeded(true);
    }
    private static void showMessageWithKey(int p1, int p2, int p3, int p4) {
        busy = true;
        if (p1 >= 0) {
            imagePath = getText(p1);
        }
        // Unlike showMessageText, the body text here is looked up by id, and the id is kept in
        // endCode so applyMenuDefault and paintMenu can special-case it.
        endCode = p2;
        bgIndex = p3;
        fgIndex = p4;
        mapPath = getText(endCode);
        if (screenId == 15) {
            hasPendingText = true;
            fontPath = mapPath;
            frameIndex = bgIndex;
            frameLimit = fgIndex;
        }
        int i = sprites[11].getFrameWidth(23);
        currentLabel = sprites[1].wrapText(mapPath, i - 10);
        sprites[1].prepareText(currentLabel);
        messageLayout = getOffsetArray(11, 23, GameLayout.CENTER_X, GameLayout.CENTER_Y);
        clipX = cursorIndex;
        applyMenuDefault();
        minY = -1;
        maxX = focusIndex3;
        maxY = defaultY;
        GameCanvas.requestRefresh();
        setSelection(-1, 13);
        setRepaintNeeded(true);
    }
    private static void applyMenuDefault() {
        if (bgIndex == 2) {
            cursorIndex = 1;
        }
        // Messages 238 and 22 override the yes/no default and start on the first button.
        if (endCode == 238 || endCode == 22) {
            cursorIndex = 0;
        }
    }
    private static void handleMenuKey() throws Exception {
        int i = GameCanvas.getKeyAction();
        // In an OK-only box, any confirm key (5, 11 or 18) dismisses it without setting minY, so
        // the follow-up action runs with minY still -1.
        if (bgIndex == 1) {
            if (i == 5 || i == 11 || i == 18) {
                playSound(0, 4, false);
                closeMessage();
                handleMenuResult();
                setRepaintNeeded(true);
                return;
            }
            return;
        }
        if (bgIndex == 2) {
            // Keys 1/8 and 2/14 move the highlight between the two buttons and wrap, so there are
            // only ever two choices.
            if (i == 1 || i == 8) {
                cursorIndex--;
                if (cursorIndex < 0) {
                    cursorIndex = 1;
                }
                setRepaintNeeded(true);
                return;
            }
            if (i == 2 || i == 14) {
                cursorIndex++;
                if (cursorIndex > 1) {
                    cursorIndex = 0;
                }
                setRepaintNeeded(true);
                return;
            }
            if (i == 5 || i == 11 || i == 18) {
                playSound(0, 4, false);
                // On screen 3, key 18 plays the sound but does not confirm.
                if (screenId == 3 && i == 18) {
                    return;
                }
                // minY must be set before closeMessage and handleMenuResult, which reads it; the
                // cursor is restored only after the result has run.
                minY = cursorIndex;
                closeMessage();
                handleMenuResult();
                cursorIndex = clipX;
                clipX = 0;
            }
        }
    }
    private static void handleMenuResult() throws Exception {
        // The action is chosen by fgIndex, and minY == 0 means the first button was chosen. Cases
        // without a minY test act on any dismissal.
        switch (fgIndex) {
        case 3:
            if (minY == 0) {
                GameCanvas.debugLog((new StringBuffer()).append("Show tutorial-------------------------------").toString());
                startTutorial();
            }else{ 
            // Declining the tutorial still marks it as seen; save byte offFace set to 1 then moves
            // to state 37.
            showTutorialStep();
            if (getSaveByte(offFace) == 1) {
            	setPendingState(37);

            }
            return;
            }
            break;
        case 4:
            if (minY == 0) {
                toggleState = 1;
            }
            else {
                toggleState = 0;
            }
            GloftUNO3.instance.switchScreen(6, 21);
            return;
        case 5:
        	setPendingState(30);
            return;
        case 6:
            if (minY == 0) {
                handleAction(0, transitionType, true);
                GameCanvas.exitApp();
                return;
            }
            break;
        case 7:
            if (minY == 0) {
                // When no stage was chosen, -1 defaults to 15; stages 34, 17 and 16 each get their
                // own initialiser, and any other stage clears the screen.
                if (stageChoice == -1) {
                    stageChoice = 15;
                }
                if (stageChoice == 16 && cardsRevealed) {
                    hasFinishedGame = true;
                }
                setPendingState(stageChoice);
                if (stageChoice == 15) {
                    startGame();
                    drawFrame(true, false, true);
                    if (hasExtraMenu) {
                        tutorialStep = 0;
                    }
                }
                if (stageChoice == 34) {
                    initLevel2();
                    return;
                }
                if (stageChoice == 17) {
                    initLevel();
                    return;
                }
                if (stageChoice == 16) {
                    initBoard();
                    return;
                }
                clearWith(false);
                return;
            }
            break;
        case 8:
            if (minY == 0) {
                setCursor(6, 2);
                handleAction(0, transitionType, true);
                if (hasExtraMenu) {
                    closePage();
                    return;
                }
            }
            break;
        case 9:
            if (minY == 0) {
                runState();
                activeTeam = null;
                return;
            }
            break;
        case 10:
            if (minY == 0) {
                if (getState() == 1) {
                    if (bonusTurns == 0) {
                        resetScores();
                    }
                    cursorRow = 0;
                    copyScoreToAll();
                    handleAction(0, transitionType, true);
                }
                else {
                    resetScores();
                }
                startGame();
                setSelection(-1, -2);
                activeTeam = null;
                return;
            }
            break;
        case 11:
        	setPendingState(30);
            return;
        case 12:
            if (minY == 0) {
                // Buys the current cost level if coins2[0] covers its price. For example, 500
                // coins and a price of 300 leave 200 and record currentCost as purchased;
                // otherwise an OK-only message 309 is shown.
                if (coins2[0] >= scoreSteps[currentCost]) {
                    coins2[0] -= scoreSteps[currentCost];
                    purchasedLevel = currentCost;
                    handleAction(0, transitionType, true);
                    return;
                }
                showMessageWithKey(-1, 309, 1, 0);
                return;
            }
            break;
        case 17:
            if (minY == 0) {
                handleAction(2, transitionType, true);
                removeItem(77, true);
                // Chains a second message whose fgIndex 18 sets pending state 11 when it is
                // dismissed.
                showMessageWithKey(-1, 79, 1, 18);
                return;
            }
            break;
        case 18:
        	setPendingState(11);
            return;
        case 19:
            if (autoPlay) {
            	setPendingState(31);
                return;
            }
            else {
            	setPendingState(30);
                return;
            }
        case 20:
            clearAll();
            return;
        case 21:
        	setPendingState(30);
            return;
        case 22:
            // In world 0 with cards revealed, message 426 is shown first; its action 23 then
            // switches to the same screen as this case.
            if (cardsRevealed && currentWorld == 0) {
                showMessageWithKey(-1, 426, 1, 23);
                return;
            }
            GloftUNO3.instance.switchScreen(6, 24);
            return;
        case 23:
            GloftUNO3.instance.switchScreen(6, 24);
            break;
        }
    }
    private static void paintMenu(Graphics g) {
        // Draws only while isChallengeMode() returns true.
        if (isChallengeMode()) {
            int k = 0;
            GameCanvas.debugLog((new StringBuffer()).append("---------------------s_bIsRefreshAll?????????????").append(boardDirty).toString());
            if (screenId != 3) {
                GameCanvas.setColor(0xd44314);
                GameCanvas.fillRect(0, 0, GameLayout.SCREEN_WIDTH, GameLayout.SCREEN_HEIGHT);
            }
            sprites[11].paintFrame(g, 23, GameLayout.CENTER_X, GameLayout.CENTER_Y + k, 0);
            if (imagePath != null) {
                sprites[1].drawString(g, imagePath, messageLayout[0], messageLayout[1], 3);
            }
            // messageLayout is read as x,y pairs: 0-1 title, 2-3 body, 4-7 the yes/no buttons, and
            // 8-9 the single OK button. k therefore reaches 8 on both branches before the OK
            // button is drawn.
            k += 2;
            // Line spacing is widened only for the body and reset straight after, so other text
            // keeps its normal spacing.
            sprites[1].textSpacing = 3;
            int j = 0;
            if (endCode == 78) {
                j -= 8;
            }
            sprites[1].drawWrappedString(g, currentLabel, messageLayout[2], messageLayout[3] + j, 3);
            sprites[1].resetTextSpacing();
            k += 2;
            if (bgIndex == 2) {
                for (int i = 0; i < 2; i++) {
                    int l;
                    if (i == 0) {
                        l = 14;
                    }
                    else {
                        l = 15;
                    }
                    if (i == cursorIndex) {
                        // A highlighted button uses the frame four above its normal one (18 or 19
                        // instead of 14 or 15).
                        l += 4;
                    }
                    sprites[7].paintFrame(g, l, messageLayout[k], messageLayout[k + 1], 0);
                    sprites[1].drawString(g, getText(19 + i), messageLayout[k], messageLayout[k + 1], 3);
                    k += 2;
                }

            }
            else {
                k += 4;
            }
            if (bgIndex == 1) {
                sprites[7].paintFrame(g, 14, messageLayout[k], messageLayout[k + 1], 0);
                sprites[1].drawString(g, getText(14), messageLayout[k], messageLayout[k + 1], 3);
            }
            drawSelections(g);
        }
    }
    private static void closeMessage() {
        busy = false;
        imagePath = null;
        messageLayout = null;
        // Screen 15 restores the fixed selection (-1, -2) instead of the one saved when the
        // message opened.
        if (screenId == 15) {
            maxY = -1;
            maxX = -2;
        }
        setSelection(maxY, maxX);
        maxX = -1;
        maxY = -1;
        if (screenId == 15) {
            hasPendingText = false;
            fontPath = "";
            frameIndex = 0;
            frameLimit = 0;
        }
        bidPosition();
    }

    public static void openPage(int pageId) {
        // Reopening the page that is already shown does nothing, which keeps the page split and
        // scroll indicator as they are.
        if (currentPageId == pageId) {
            return;
        }
        levelTable = getSpriteBounds(sprites[11], 21);
        currentPageId = pageId;
        currentLabel = getText(currentPageId);
        // Elements 2 and 3 of the frame-21 bounds limit the page split, with 10 pixels of margin
        // taken off the width.
        glyphWidths = sprites[1].splitPages(currentLabel, levelTable[2] - 10, levelTable[3]);
        sprites[1].prepareText(currentLabel);
        pageTextPositions = getOffsetArray(11, 21, GameLayout.CENTER_X, GameLayout.CENTER_Y);
        isPageOpen = true;
        // The scroll indicator is created and placed only on the first open and is reused by every
        // later page.
        if (scrollList == null) {
            scrollList = new ScrollIndicator();
            scrollList.setSprite(sprites[23]);
            scrollList.setAnimation(0, -1);
            scrollList.setPosition(pageTextPositions[2], pageTextPositions[3]);
        }
        bidPosition();
        GameCanvas.requestRefresh();
    }
    private static void paintPage(Graphics g) {
        sprites[11].paintFrame(g, 21, GameLayout.CENTER_X, GameLayout.CENTER_Y, 0);

        sprites[1].drawPage(g, currentLabel, glyphWidths, pageTextPositions[0], pageTextPositions[1], 0, 999, 3);
        scrollList.update();
        scrollList.paint(GameCanvas.paintContext);
    }

    private static void handlePageKey() {
        int i;
        if ((i = GameCanvas.getKeyAction()) == 5 || i == 11) {
            playSound(0, 4, false);
            // Closing page 247 makes the current player the active team.
            if (currentPageId == 247) {
                activeTeam = players[playerIndex];
            }
            closePage();

            bidPosition();

        }
    }

    private static void closePage() {
        isPageOpen = false;
        currentPageId = -1;

        bidPosition();
    }

    private static void showTutorialStep() {
        // Setting this save byte to 1 makes hasNoUnlocks return false from then on.
        setSaveByte(lastLevelIndex, 1);

        handleAction(0, transitionType, true);
    }
    
    private static boolean hasNoUnlocks() {
        if (getSaveByte(lastLevelIndex) == 0) {
            return true;
        }
        return false;
    }

    private static void startTutorial() {
        hasExtraMenu = true;
        // World, stage and column are reset to 0 before initScreen, so the tutorial always starts
        // on the first stage.
        tutorialStep = 0;
        showTutorialStep(); 
        loadLayout(2, 3);
        currentWorld = 0;
        currentStage = 0;
        columnCount = 0;
        initScreen(15, 1, 1, iconIds[0], false);
    }

    private static void endTutorial() {
        hasExtraMenu = false;
    }

    public static int getStepRow() {
        // Callers must keep tutorialStep below levelSpec.length, because advanceStep increments it
        // without a bound.
        return levelSpec[tutorialStep][0];
    }

    public static int getStepCol() {
        return levelSpec[tutorialStep][1];
    }

    public static void advanceStep() {
        tutorialStep++;
    }
    
    private static void loadStageTable() {
        menuOptions = (int[][]) GameCanvas.loadData(0);
        menuOptions = compactRows(menuOptions);
    }

    private static void loadCellTable() {
        // Rows are read world-major: row k = world * 5 + stage, so world 2, stage 3 is row 13. At
        // least 30 rows of 29 values are needed.
        int[][] oldCardTable = (int[][]) GameCanvas.loadData(1);
        oldCardTable = compactRows(oldCardTable);
        int k = 0;
        for (int j = 0; j < 6; j++) {
            for (int i = 0; i < 5; i++) {
                // Loading the table also resets every best result to 0.
                bestTimes[j][i] = 0;
                for (int l = 0; l < 29; l++) {
                    cardPool[j][i][l] = oldCardTable[k][l];
                }

                k++;
            }

        }
    }
    
    private static boolean canUnlock(int code) {
        // Code 0 is always open; a higher code opens by purchase or by a large enough star total.
        // For example, cellCounts[2] = 10 with 12 stars returns true.
        if (code == 0) {
            return true;
        }
        if (purchasedLevel >= code) {
            return true;
        }
        if (totalStars() >= cellCounts[code]) {
            return true;
        }
        return false;
    }
    // Rows 0 and 1 are always open; later rows need all but one of the earlier rows cleared.
    private static boolean isRowUnlocked(int page, int row) {
        if (row != 0 && row != 1) {
            int j = row - 1;
            int l = 0;
            for (int k = 0; k < row; k++) {
                int i;
                // A row counts as cleared once its best result reaches its 1-star threshold. For
                // example, row 4 needs 3 of rows 0 to 3 to be cleared.
                if ((i = bestTimes[page][k]) >= cardPool[page][k][27]) {
                    l++;
                }
            }
            if (l >= j) {
                return true;
            }
            return false;
        }
        return true;
    }
    private static int sumRowStars(int page) {
        int sum = 0;
        for (int i = 0; i < 5; i++) {
            // Each stage gives 0 to 3 stars, so one world totals at most 15 and all six worlds at
            // most 90.
            sum += starRank(page, i);
        }
        return sum;
    }
    private static int totalStars() {
        int total = 0;
        for (int i = 0; i < 6; i++) {
            total += sumRowStars(i);
        }
        return total;
    }
    private static int starRank(int page, int row) {
        int i;
        // Tiers are tested from the top down. For example, with thresholds 900, 600 and 300, a
        // best result of 650 scores 2.
        if ((i = bestTimes[page][row]) >= cardPool[page][row][25]) {
            return 3;
        }
        if (i >= cardPool[page][row][26]) {
            return 2;
        }
        if (i >= cardPool[page][row][27]) {
            return 1;
        }
        return 0;
    }
    private static int rowBonus(int starCount) {
        // The value is tiered with the same thresholds as starRank, but for the current world and
        // stage; zero or anything below the 1-star threshold gives the value at index 21.
        int i = cardPool[currentWorld][currentStage][21];
        if (starCount > 0) {
            if (starCount >= cardPool[currentWorld][currentStage][25]) {
                i = cardPool[currentWorld][currentStage][18];
            }
            else if (starCount >= cardPool[currentWorld][currentStage][26]) {
                i = cardPool[currentWorld][currentStage][19];
            }
            else if (starCount >= cardPool[currentWorld][currentStage][27]) {
                i = cardPool[currentWorld][currentStage][20];
            }
        }
        return i;
    }
    private static int timeBonus(int duration) {
        int i = 20;
        // For example, 1200 falls in the 1100 tier and returns 60; zero or a negative duration
        // keeps the base of 20.
        if (duration > 0) {
            if (duration >= 1500) {
                i = 120;
            }
            else if (duration >= 1100) {
                i = 60;
            }
            else if (duration >= 700) {
                i = 40;
            }
        }
        return i;
    }

    private static void clearPageSlots() {
        // Releases the 20 sprite slots from 76 to 95 inclusive.
        for (int i = 76; i <= 95; i++) {
            sprites[i] = null;
        }
    }
}
