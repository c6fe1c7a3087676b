/*
 * Runs a two-phase card selection screen: handleEvent sets the screen up, reacts to keys and draws
 * it, and the static helpers keep shared tables in step. boardCells describes every card per
 * group, buildStates derives cardData from it, and fillOrderForPhase writes into orderIndex the
 * cards that fit the current phase, which the cursor and drawPage walk two rows per column.
 * Highlighting a card copies its frame and palette into laneData slot 0 so drawIcon previews it;
 * groupForCategory, syncSelectedSlots and the exit key put the active card back when focus leaves.
 * Confirming charges currency[0] for a must-buy card and makes it the group's active card for the
 * phase through markSlotUsed. cardData must be built before any input or drawing, since every
 * branch reads it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static, so every method reads and writes one shared screen state; only firstFrame
 * belongs to an instance.
 */
public final class GameState extends Display implements DisplayVars, ScreenLayout {
    public static int currentState;
    public static int counter;
    public static int selectedIndex = -1;
    public static int targetIndex = -1;
    public static int timer;
    public static int step;
    public static int[] layoutCoords;
    public static Image cachedImage;
    public static boolean enabled;
    boolean firstFrame = true;
    public static int mode;
    public static int combo;
    public static boolean needsRedraw2;
    public static int level;
    public static int total;
    /**
     * currency[0] is the balance that a must-buy card's price, boardCells column 3, is checked
     * against and taken from.
     */
    static int[] currency;
    public static int cardWidth;
    public static int cardHeight;
    public static int cardSpacingX;
    public static int cardSpacingY;
    public static int cardAreaX;
    public static int cardAreaY;
    public static int flagIndex;
    static byte defaultTrans;
    /**
     * Tab index from 0 to 4; the tab keys step over 2, though every switch still has a case for
     * it.
     */
    public static int currentCategory;
    /**
     * Group whose slot-0 entry the grid is previewing; tabs 0, 1, 2 and 4 map to groups 0, 1, 2
     * and 7, and tab 3 maps to one of groups 3 to 6 depending on the cursor.
     */
    public static int currentGroup;
    /**
     * First list position shown on the page; it only ever moves by 2, so a page always starts on
     * an upper-row card.
     */
    public static int pageStart;
    /**
     * Position in orderIndex of the highlighted card; even positions are the upper row of a column
     * and odd ones the lower row.
     */
    public static int cursor;
    public static int itemCount;
    /**
     * Number of positions drawPage draws per page; it is read here but never set.
     */
    public static int pageSize;
    /**
     * 1 while the card grid has focus and 0 while the tab column has it; the same keys do
     * different moves in each.
     */
    public static int inSubMenu;
    /**
     * Indexed by group and filled by fillOrderForPhase with running totals, not per-group counts.
     */
    public static byte[] groupSizes;
    /**
     * Per group and card: [0] frame offset, [1] palette, [2] phase (0, 1, or 2 for both), [3]
     * price, [4] 1 when the card starts available; buildStates and syncSelectedSlots assume at
     * least 8 groups.
     */
    static int[][][] boardCells;
    static byte[][] cardData;
    /**
     * Per slot and group, a frame and palette pair; this screen edits slot 0, loadSlotIcons fills
     * slots 1 to 3, and refreshWidgets reads all four.
     */
    static int[][][] laneData;
    /**
     * 0 or 1, toggled by key 6; a card is listed only when its column 2 equals phase or is 2.
     */
    static int phase;
    /**
     * Card indexes within their own group for the current list, appended group after group.
     */
    static int[] orderIndex;
    public static int[] iconLayout;
    public static boolean paused;
    static int[][] catalogData;
    static int[][][] bonusTable;
    /**
     * When above 0, a confirmed card sends the screen to state 35.
     */
    static int queuedCount;
    public static String[] labelTexts;
    public static Sprite[] sprites;
    public static boolean dirty;

    // eventType: 0 = init, 1 = input, 2 = draw
    private void handleEvent(int eventType) throws Exception {
        // Coming back in state 35 keeps the previous tab, cursor and page; any other entry resets
        // to tab 0 with the tab column focused.
        if (eventType == 0) {
            dirty = true;

            if (currentState == 35) {
                setPendingMenus(15, -1);
            } else {
                currentCategory = 0;
                inSubMenu = 0;
                resetOrder();
                itemCount = fillOrderForPhase(phase, 0, 0);
                pageStart = 0;
                cursor = 0;
                currentGroup = 0;
                setPendingMenus(15, -1);

                // The save flag together with state 37 shows panel 239 on entry; the same test on
                // exit clears the flag and picks state 28 instead of 6.
                if (getSaveByte(flagIndex) == 1 && currentState == 37) {
                    openPanel(-1, 239, 1, 0);
                }
            }
        }

        if (eventType == 1) {
            int key = Display.readKey();

            if (paused) return;

            // Confirm acts only in the grid. A must-buy card needs currency[0] of at least its
            // price, an available card is taken for free, and an active card falls through to the
            // last branch, which only plays sound 9.
            if (key == 18 || key == 11 || key == 5) {
                if (inSubMenu == 1) {
                    if (cardData[currentGroup][orderIndex[cursor]] == 3
                            && currency[0] >= boardCells[currentGroup][orderIndex[cursor]][3]
                            || cardData[currentGroup][orderIndex[cursor]] == 2) {

                        laneData[0][currentGroup][0] = boardCells[currentGroup][orderIndex[cursor]][0];
                        laneData[0][currentGroup][1] = boardCells[currentGroup][orderIndex[cursor]][1];

                        if (cardData[currentGroup][orderIndex[cursor]] == 3) {
                            // The price is taken before markSlotUsed, which is what turns the card
                            // from state 3 into 1, so it cannot be charged twice.
                            currency[0] -= boardCells[currentGroup][orderIndex[cursor]][3];

                            // Buying in groups 2, 3 or 7 checks achievements 22, 23 and 24 in that
                            // order.
                            switch (currentGroup) {
                            case 2:
                                checkAchievement(22, -1);
                                break;
                            case 3:
                                checkAchievement(23, -1);
                                break;
                            case 7:
                                checkAchievement(24, -1);
                                break;
                            }
                        }

                        // markSlotUsed demotes the group's current active card for this phase to
                        // 2, so each group keeps one active card per phase.
                        markSlotUsed(currentGroup, orderIndex[cursor]);
                        combo++;
                        setPendingMenus(15, -1);
                        dirty = true;

                        if (queuedCount > 0) {
                            switchState(35);
                        }

                        playSound(0, 19, false);
                        needsRedraw2 = true;
                    } else if (cardData[currentGroup][orderIndex[cursor]] == 3
                            && currency[0] < boardCells[currentGroup][orderIndex[cursor]][3]) {
                        playSound(0, 9, false);
                        openPanel(-1, 249, 1, 0);
                    } else {
                        playSound(0, 9, false);
                    }
                }
            } else if (key == 8 || key == 1) {
                // From a lower-row card this moves to the card above it. From an upper-row card it
                // hands focus back to the tab column and clears the second pending menu.
                if (inSubMenu == 1) {
                    if (cursor % 2 != 0) {
                        cursor = cursor - 1;
                        // groupForCategory must run after the cursor changes, because in tab 3 the
                        // group depends on it, and before the preview write, so that the old
                        // group's preview is restored first.
                        currentGroup = groupForCategory(currentCategory);
                        laneData[0][currentGroup][0] = boardCells[currentGroup][orderIndex[cursor]][0];
                        laneData[0][currentGroup][1] = boardCells[currentGroup][orderIndex[cursor]][1];
                        // Pending menu 13 is offered only when the highlighted card is not already
                        // active.
                        if (cardData[currentGroup][orderIndex[cursor]] == 1) {
                            setPendingMenus(15, -1);
                        } else {
                            setPendingMenus(15, 13);
                        }
                    } else {
                        inSubMenu = 0;
                        setPendingMenus(15, -1);
                    }
                    dirty = true;
                }
            } else if (key == 12 || key == 4) {
                if (inSubMenu == 1) {
                    // Moves one column right. Example: with itemCount 7, cursor 4 passes 4 < 5 and
                    // moves to 6, while cursor 5 stays, since position 7 does not exist.
                    if (cursor < itemCount - 2) {
                        // When the cursor is in the page's last column, the page slides by one
                        // column. With pageSize 6 and pageStart 0, cursor 4 or 5 moves pageStart
                        // to 2.
                        if (cursor - pageStart == pageSize - 1 || cursor - pageStart == pageSize - 2) {
                            pageStart += 2;
                        }

                        cursor += 2;

                        currentGroup = groupForCategory(currentCategory);
                        laneData[0][currentGroup][0] = boardCells[currentGroup][orderIndex[cursor]][0];
                        laneData[0][currentGroup][1] = boardCells[currentGroup][orderIndex[cursor]][1];

                        if (cardData[currentGroup][orderIndex[cursor]] == 1) {
                            setPendingMenus(15, -1);
                        } else {
                            setPendingMenus(15, 13);
                        }

                        dirty = true;
                    }
                } else {
                    // category 2 has no tab; skip it
                    if (currentCategory == 1) currentCategory = currentCategory + 1;

                    // Wraps 4 round to 0. Example: from 1 the skip gives 2 and this gives 3.
                    currentCategory = currentCategory + 1;
                    if (currentCategory == 5) {
                        currentCategory = 0;
                    }

                    pageStart = 0;
                    cursor = 0;
                    resetOrder();

                    // Tab 3 lists groups 3 to 6 together and every other tab lists one group; the
                    // return value becomes the list length.
                    switch (currentCategory) {
                    case 0:
                        itemCount = fillOrderForPhase(phase, 0, 0);
                        break;

                    case 1:
                        itemCount = fillOrderForPhase(phase, 1, 1);
                        break;

                    case 2:
                        itemCount = fillOrderForPhase(phase, 2, 2);
                        break;

                    case 3:
                        itemCount = fillOrderForPhase(phase, 3, 6);
                        break;

                    case 4:
                        itemCount = fillOrderForPhase(phase, 7, 7);
                        break;
                    }

                    dirty = true;
                }
            } else if (key == 10 || key == 3) {
                if (inSubMenu == 1) {

                    // cursor > 1 means a column exists to the left. In the page's first column the
                    // page slides back one column: pageStart 2 and cursor 3 give pageStart 0 and
                    // cursor 1.
                    if (cursor > 1) {
                        if (cursor == pageStart || cursor - 1 == pageStart) {
                            pageStart -= 2;
                        }
                        cursor -= 2;

                        currentGroup = groupForCategory(currentCategory);
                        laneData[0][currentGroup][0] = boardCells[currentGroup][orderIndex[cursor]][0];
                        laneData[0][currentGroup][1] = boardCells[currentGroup][orderIndex[cursor]][1];
                        if (cardData[currentGroup][orderIndex[cursor]] == 1) {
                            setPendingMenus(15, -1);
                        } else {
                            setPendingMenus(15, 13);
                        }
                        dirty = true;
                    }
                } else {
                    // category 2 has no tab; skip it
                    if (currentCategory == 3) currentCategory = currentCategory - 1;

                    // Wraps below 0 round to 4. Example: from 3 the skip gives 2 and this gives 1.
                    currentCategory = currentCategory - 1;
                    if (currentCategory < 0) {
                        currentCategory = 4;
                    }
                    pageStart = 0;
                    cursor = 0;
                    resetOrder();
                    switch (currentCategory) {
                    case 0:
                        itemCount = fillOrderForPhase(phase, 0, 0);
                        break;
                    case 1:
                        itemCount = fillOrderForPhase(phase, 1, 1);
                        break;
                    case 2:
                        itemCount = fillOrderForPhase(phase, 2, 2);
                        break;
                    case 3:
                        itemCount = fillOrderForPhase(phase, 3, 6);
                        break;
                    case 4:
                        itemCount = fillOrderForPhase(phase, 7, 7);
                        break;
                    }
                    dirty = true;
                }
            }
            else if (key == 14 || key == 2) {
                if (inSubMenu == 1) {
                    // Moves down only from an upper-row card that has a card below it; with
                    // itemCount 5, cursor 4 stays.
                    if (cursor % 2 == 0 && cursor < itemCount - 1) {
                        cursor = cursor + 1;

                        currentGroup = groupForCategory(currentCategory);

                        laneData[0][currentGroup][0] = boardCells[currentGroup][orderIndex[cursor]][0];
                        laneData[0][currentGroup][1] = boardCells[currentGroup][orderIndex[cursor]][1];

                        if (cardData[currentGroup][orderIndex[cursor]] == 1) {
                            setPendingMenus(15, -1);
                        } else {
                            setPendingMenus(15, 13);
                        }

                        dirty = true;
                    }
                } else {
                    // Entering the grid: syncSelectedSlots first returns every group's active card
                    // to slot 0, so only the card at position 0 is previewed.
                    inSubMenu = 1;
                    cursor = 0;
                    pageStart = 0;
                    syncSelectedSlots();
                    currentGroup = groupForCategory(currentCategory);
                    laneData[0][currentGroup][0] = boardCells[currentGroup][orderIndex[cursor]][0];
                    laneData[0][currentGroup][1] = boardCells[currentGroup][orderIndex[cursor]][1];

                    if (cardData[currentGroup][orderIndex[cursor]] == 1) {
                        setPendingMenus(15, -1);
                    } else {
                        setPendingMenus(15, 13);
                    }

                    dirty = true;
                }
            } else if (key == 6) {
                // Toggling phase keeps the focus, whether tab or grid, but restarts at position 0
                // and rebuilds the list for the new phase.
                if (phase == 0) {
                    phase = 1;
                } else {
                    phase = 0;
                }

                cursor = 0;
                pageStart = 0;
                syncSelectedSlots();
                combo++;
                resetOrder();
                switch (currentCategory) {
                case 0:
                    itemCount = fillOrderForPhase(phase, 0, 0);
                    break;

                case 1:
                    itemCount = fillOrderForPhase(phase, 1, 1);
                    break;

                case 2:
                    itemCount = fillOrderForPhase(phase, 2, 2);
                    break;

                case 3:
                    itemCount = fillOrderForPhase(phase, 3, 6);
                    break;

                case 4:
                    itemCount = fillOrderForPhase(phase, 7, 7);
                    break;
                }
                // currentGroup is worked out from the rebuilt groupSizes; with cursor 0 this only
                // matters in tab 3.
                currentGroup = groupForCategory(currentCategory);

                if (inSubMenu == 1) {
                    // The phase check matters when no card matched, because orderIndex[0] then
                    // still holds the 0 written by resetOrder.
                    if (phase == boardCells[currentGroup][orderIndex[cursor]][2] || boardCells[currentGroup][orderIndex[cursor]][2] == 2) {
                        laneData[0][currentGroup][0] = boardCells[currentGroup][orderIndex[cursor]][0];
                        laneData[0][currentGroup][1] = boardCells[currentGroup][orderIndex[cursor]][1];
                    }

                    if (cardData[currentGroup][orderIndex[cursor]] == 1) {
                        setPendingMenus(15, -1);
                    } else {
                        setPendingMenus(15, 13);
                    }
                }

                dirty = true;
                needsRedraw2 = true;
            } else if (key == 19) {
                // Leaving drops any preview in the current group by writing back its active card
                // for the phase.
                for (int i = 0; i < cardData[currentGroup].length; i++) {
                    if (cardData[currentGroup][i] == 1
                            && (boardCells[currentGroup][i][2] == phase || boardCells[currentGroup][i][2] == 2)) {
                        laneData[0][currentGroup][0] = boardCells[currentGroup][i][0];
                        laneData[0][currentGroup][1] = boardCells[currentGroup][i][1];
                        break;
                    }
                }

                if (getSaveByte(flagIndex) == 1
                        && currentState == 37) {
                    setSaveByte(flagIndex, 0);
                    switchState(28);
                } else {
                    switchState(6);
                }

                openScreen(0, defaultTrans, true);
            }

        }

        //draw
        if (eventType == 2) {
            if (paused) return;

            // The upper area is repainted only when a redraw is pending. needsRedraw2 also
            // repaints the background and score; confirm and the phase toggle set it, and it is
            // cleared at the end.
            if (isRedrawPending()) {
                if (needsRedraw2) {
                    drawBackground(254);
                    sprites[11].drawFrame(screenGraphics, 4, 0, 0, 0);
                    drawScore();

                } else {
                    sprites[11].drawFrame(screenGraphics, 5, 0, 0, 0);
                }

                int iconY = 30;
                int i = 0;
                // Tabs stack 22 pixels apart from y 30, skipping category 2, so four show; each
                // icon is frame 8 + ctg of sprite 46.
                for (int ctg = 0; ctg < 5; ctg++) { //category tabs
                    if (ctg != 2) {
                        if (currentCategory == ctg) {
                            sprites[7].drawFrame(screenGraphics, 27, iconY, 23, 0);
                        } else {
                            sprites[7].drawFrame(screenGraphics, 26, iconY, 23, 0);
                        }

                        sprites[46].drawFrame(screenGraphics, 8 + ctg, iconY, 23, 0);
                        iconY = iconY + 22;
                    }
                }

                if (inSubMenu == 0) {
                    //<<>> category arrows
                    sprites[10].drawFrame(screenGraphics, 24, 13, 22, 0);
                    sprites[10].drawFrame(screenGraphics, 25, MenuLayout.rightEdgeX, 22, 0);
                }

                drawPage();

                sprites[46].drawFrame(screenGraphics, 0, 20, 80, 0);
                // Slot 0 is drawn unscaled at (20, 75), showing whatever laneData[0] holds at the
                // moment, preview or active card.
                drawIcon(screenGraphics, 0, 20, 75);

                // Frame 38 or 25 of sprite 7 and frame 2 or 3 of sprite 46 mark which phase is
                // shown.
                if (phase == 0) {
                    sprites[7].drawFrame(screenGraphics, 38, 20, 95, 0);
                } else {
                    sprites[7].drawFrame(screenGraphics, 25, 20, 95, 0);
                }

                if (phase == 1) {
                    sprites[46].drawFrame(screenGraphics, 3, 20, 95, 0);
                } else {
                    sprites[46].drawFrame(screenGraphics, 2, 20, 95, 0);
                }

                needsRedraw2 = false;
            }

            // The strip below y 136 is drawn every frame, pending or not. The clip keeps it from
            // reaching upward and is reset afterwards so later drawing is not cut.
            Display.setClip(0, 136, screenWidth, screenHeight - 136);
            sprites[6].drawFrame(screenGraphics, 0, 0, 0, 0);
            drawFittedSlot(1, getString(313), MenuLayout.centerX, 137, screenWidth - 24, 10, 17, 3);
            Display.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * Maps the tab to the group the cursor is in. As a side effect, when that group differs from
     * currentGroup, it restores currentGroup's slot-0 pair to its active card for the phase;
     * callers assign the result to currentGroup. Example for tab 3 with groupSizes 4, 6, 9, 10 at
     * indexes 3 to 6: cursor 5 gives group 4. A cursor at or past groupSizes[6] leaves group at 0.
     */
    private static int groupForCategory(int category) {
        int group = 0;
        switch (category) {
        case 0:
            group = 0;
            break;
        case 1:
            group = 1;
            break;
        case 2:
            group = 2;
            break;

        case 3:
            // category 3 spans groups 3..6; groupSizes holds the running counts
            if (cursor < groupSizes[3]) {
                group = 3;
            } else if (cursor < groupSizes[4]) {
                group = 4;
            } else if (cursor < groupSizes[5]) {
                group = 5;
            } else if (cursor < groupSizes[6]) {
                group = 6;
            }
            break;
        case 4:
            group = 7;
            break;
        }

        if (group != currentGroup) { // restore the previous group's active card
            for (int i = 0; i < cardData[currentGroup].length; i++) {
                if (cardData[currentGroup][i] == 1
                        && (boardCells[currentGroup][i][2] == phase || boardCells[currentGroup][i][2] == 2)) {
                    laneData[0][currentGroup][0] = boardCells[currentGroup][i][0];
                    laneData[0][currentGroup][1] = boardCells[currentGroup][i][1];
                    break;
                }
            }
        }

        return group;
    }

    /**
     * Picks a random bonusTable row and treats its columns 2, 3 and 4 as catalog item indexes for
     * slots 1, 2 and 3; slot 0 is left alone.
     */
    private static void loadRandomPreset() {
        int charId = Display.random(0, 6);
        int selectedPreset = Display.random(0, 4);

        loadSlotIcons(1, bonusTable[charId][selectedPreset][2]);
        loadSlotIcons(2, bonusTable[charId][selectedPreset][3]);
        loadSlotIcons(3, bonusTable[charId][selectedPreset][4]);
    }

    /**
     * Copies one catalog item's frame and palette pairs into the seven groups of the given slot,
     * forcing group 4 to frame 0 and palette 0, and sets the slot's label to string 324 plus the
     * item's column 0.
     */
    private static void loadSlotIcons(int slotIndex, int itemIndex) {
        int catId = catalogData[itemIndex][0];

        labelTexts[slotIndex] = getString(324 + catId);

        laneData[slotIndex][0][0] = catalogData[itemIndex][37];
        laneData[slotIndex][0][1] = catalogData[itemIndex][38];

        laneData[slotIndex][1][0] = catalogData[itemIndex][35];
        laneData[slotIndex][1][1] = catalogData[itemIndex][36];

        laneData[slotIndex][2][0] = catalogData[itemIndex][25];
        laneData[slotIndex][2][1] = catalogData[itemIndex][26];

        laneData[slotIndex][3][0] = catalogData[itemIndex][11];
        laneData[slotIndex][3][1] = catalogData[itemIndex][12];

        laneData[slotIndex][4][0] = 0;
        laneData[slotIndex][4][1] = 0;

        laneData[slotIndex][5][0] = catalogData[itemIndex][7];
        laneData[slotIndex][5][1] = catalogData[itemIndex][8];

        laneData[slotIndex][6][0] = catalogData[itemIndex][9];
        laneData[slotIndex][6][1] = catalogData[itemIndex][10];
    }

    // card states: 1 = active, 2 = available, 3 = must be bought
    private static void buildStates() {
        // cardData takes the shape of boardCells' first two levels, but only groups 0 to 7 are
        // filled below.
        cardData = new byte[boardCells.length][];

        for (int i = 0; i < boardCells.length; i++) {
            cardData[i] = new byte[boardCells[i].length];
        }

        for (int i = 0; i < 8; i++) {
            boolean colorSet = false;
            for (int j = 0; j < cardData[i].length; j++) {
                // Card 0 is always active. The first later card that starts available with phase 1
                // also becomes active, giving the group a second active card; other available
                // cards get 2 and the rest get 3.
                if (j == 0) {
                    cardData[i][j] = 1;
                }

                else if (boardCells[i][j][4] == 1) {
                    if (!colorSet && boardCells[i][j][2] == 1) {
                        cardData[i][j] = 1;
                        colorSet = true;
                    } else {
                        cardData[i][j] = 2;
                    }
                } else {
                    cardData[i][j] = 3;
                }
            }
        }
    }

    // drops the rows whose first value is -1
    private static int[][] compactRows(int[][] a) {
        // Rows are copied one element at a time into new rows sized from a[0].length, so no kept
        // row may be longer than a[0]. If nothing is dropped, the same array comes back; if every
        // row is dropped, an array with no rows is returned.
        int[][] newArray;

        int removeCount = 0;

        for (int i = 0; i < a.length; i++) {
            if (a[i][0] == -1) removeCount++;
        }

        if (removeCount > 0) {
            newArray = new int[a.length - removeCount][a[0].length];
            int m = 0;
            int k = 0;

            sindex:
            for (int i = 0; i < a.length; i++) {
                if (a[i][0] == -1) continue sindex;

                int l = 0;
                for (int j = 0; j < a[i].length; j++) {
                    newArray[m][l] = a[i][j];
                    l++;
                }

                m++;
            }

            return newArray;
        }else{
            return a;
        }


    }

    /**
     * For each of the 8 groups, writes the first active card that fits the phase into slot 0,
     * discarding any preview; a group with no such card keeps its old pair.
     */
    private static void syncSelectedSlots() {
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < cardData[i].length; j++) {
                if (cardData[i][j] == 1
                        && (phase == boardCells[i][j][2] || boardCells[i][j][2] == 2)) {
                    laneData[0][i][0] = boardCells[i][j][0];
                    laneData[0][i][1] = boardCells[i][j][1];
                    break;
                }
            }
        }
    }

    /**
     * Unscaled form of drawIconScaled.
     */
    public static void drawIcon(Graphics g, int slot, int x, int y) {
        drawIconScaled(g, slot, x, y, 0);
    }

    public static void drawIconScaled(Graphics g, int slot, int x, int y, int scale) {
        int[][] log = laneData[slot];
        int x1 = x;
        int y1 = y;



        // scale 1 takes transform set 3 for the layer offsets and any other value takes set 1; the
        // same scale goes to every drawFrame.
        if (scale == 1) iconLayout = getTransformedPoints(48, 3, 0, 0);
            else iconLayout = getTransformedPoints(48, 1, 0, 0);


        // Layers are drawn back to front in a fixed order: base tinted with group 4's palette,
        // then groups 5, 3, 1, 6 and 0. Groups 0, 1 and 3 are skipped when their frame is
        // negative. Each sprite index is the group's base plus its frame, matching the ranges
        // refreshWidgets loads.
        sprites[48].setPalette(log[4][1]);
        sprites[48].drawFrame(g, 1, x1, y1, scale);

        sprites[53 + log[5][0]].drawFrame(g, 0, x1 + iconLayout[8], y1 + iconLayout[9], scale);

        if (log[3][0] >= 0) {
            sprites[61 + log[3][0]].setPalette(log[3][1]);
            sprites[61 + log[3][0]].drawFrame(g, 0, x1 + iconLayout[6], y1 + iconLayout[7], scale);
        }


        if (log[1][0] >= 0) {
            sprites[57 + log[1][0]].setPalette(log[1][1]);
            sprites[57 + log[1][0]].drawFrame(g, 0, x1 + iconLayout[2], y1 + iconLayout[3], scale);
        }

        sprites[71 + log[6][0]].drawFrame(g, 0, x1 + iconLayout[10], y1 + iconLayout[11], scale);
        if (log[0][0] >= 0) {
            sprites[69 + log[0][0]].setPalette(log[0][1]);
            sprites[69 + log[0][0]].drawFrame(g, 0, x1 + iconLayout[0], y1 + iconLayout[1], scale);
        }
    }

    /**
     * Demotes only the first active card whose phase matches or is 2, then activates cardIdx; if
     * cardIdx was that card, it ends up active again. Active cards of the other phase are
     * untouched.
     */
    private static void markSlotUsed(int groupIdx, int cardIdx) {
        for (int j = 0; j < cardData[groupIdx].length; j++) {
            if (cardData[groupIdx][j] == 1
                    && (boardCells[groupIdx][j][2] == phase || boardCells[groupIdx][j][2] == 2)) {
                cardData[groupIdx][j] = 2;
                break;
            }
        }
        cardData[groupIdx][cardIdx] = 1;
    }

    /**
     * Draws pageSize positions from pageStart, or up to itemCount on a shorter page. Each gets a
     * frame, then, for groups other than 4 and 7, the base figure tinted like group 4's active
     * card, then the card sprite at its layout offset and its state badge or price.
     */
    private static void drawPage() {
        int offset = 0;
        int attr = 0;

        int start = 65;
        int infoY = 52;
        int rectX = 64;
        int rectY = 59;

        sprites[1].setPalette(0);

        int side = 0;

        side = 69;
        attr = 0;

        // The return value is not kept; the offsets below are read from layoutCoords.
        getTransformedPoints(48, 1, 0, 0);

        int iconDx = 0;
        int iconDy = 0;
        int elementY = 0;

        int cardLoop = pageStart + pageSize;
        for (int cardIndex = pageStart; cardIndex < cardLoop && cardIndex < itemCount; cardIndex++) { //card loop
            sprites[46].drawFrame(screenGraphics, 1, rectX, rectY, 0);

            // side is the first sprite index of the group's range and attr is the group; in tab 3
            // the group comes from cardIndex against groupSizes, as groupForCategory does with
            // cursor.
            switch (currentCategory) {
            case 0:
                side = 69;
                attr = 0;
                iconDx = layoutCoords[0];
                iconDy = layoutCoords[1];
                break;

            case 1:
                side = 57;
                attr = 1;
                iconDx = layoutCoords[2];
                iconDy = layoutCoords[3];

                break;

            case 2:
                side = 49;
                attr = 2;

                getTransformedPoints(48, 2, 0, 0);

                iconDx = layoutCoords[0];
                iconDy = layoutCoords[1];
                break;

            case 3:
                if (cardIndex < groupSizes[3]) {
                    side = 61;
                    attr = 3;

                    iconDx = layoutCoords[6];
                    iconDy = layoutCoords[7];
                } else if (cardIndex < groupSizes[4]) {
                    side = 48;
                    attr = 4;

                    iconDx = 0;
                    iconDy = 0;
                } else if (cardIndex < groupSizes[5]) {
                    side = 53;
                    attr = 5;

                    iconDx = layoutCoords[8];
                    iconDy = layoutCoords[9];
                } else if (cardIndex < groupSizes[6]) {
                    side = 71;
                    attr = 6;

                    iconDx = layoutCoords[10];
                    iconDy = layoutCoords[11];
                }
                break;

            case 4:
                side = 47;
                attr = 7;

                iconDx = 0;
                iconDy = 0;
                break;

            }

            if (attr <= 6 && attr != 4) { //draw the base icon under the card
                // The tint comes from group 4's active card, found the same way as in
                // syncSelectedSlots; tab 2 uses frame 2 and all others use frame 1.
                int group = 4;
                for (int j = 0; j < cardData[group].length; j++) {
                    if (cardData[group][j] == 1
                            && (boardCells[group][j][2] == phase || boardCells[group][j][2] == 2)) {
                        sprites[48].setPalette(boardCells[group][j][1]);
                        break;
                    }
                }

                if (attr == 2) {
                    sprites[48].drawFrame(screenGraphics, 2, start, infoY - offset, 0);
                } else {
                    sprites[48].drawFrame(screenGraphics, 1, start, infoY - offset, 0);
                }

            }
            //draw card itself
            int cardIcon = boardCells[attr][orderIndex[cardIndex]][1];
            int cardLabel = boardCells[attr][orderIndex[cardIndex]][0];

            // A negative frame in column 0 draws no card sprite.
            if (cardLabel >= 0) {
                sprites[side + cardLabel].setPalette(cardIcon);
                sprites[side + cardLabel].drawFrame(screenGraphics, 0, start + iconDx, infoY + iconDy - offset,
                        0);
            }

            // Frame 23 of sprite 7 backs must-buy cards and frame 24 backs the rest.
            if (cardData[attr][orderIndex[cardIndex]] == 3) {
                sprites[7].drawFrame(screenGraphics, 23, start, infoY + 20, 0);
            } else {
                sprites[7].drawFrame(screenGraphics, 24, start, infoY + 20, 0);
            }


            if (cardData[attr][orderIndex[cardIndex]] == 1) {
                sprites[46].drawFrame(screenGraphics, 4, start, infoY + 20, 0);
            } else if (cardData[attr][orderIndex[cardIndex]] == 2) {
                sprites[46].drawFrame(screenGraphics, 5, start, infoY + 20, 0);
            } else if (cardData[attr][orderIndex[cardIndex]] == 3) { //price
                sprites[89].drawFrame(screenGraphics, 0, start - 12, infoY + 20, 0);

                // The price shown is boardCells column 3, the same amount the confirm key takes.
                String s2 = "" + boardCells[attr][orderIndex[cardIndex]][3];

                sprites[1].drawText(screenGraphics, s2, start - 4, infoY + 20, 6);
            }


            if (cursor == cardIndex && inSubMenu == 1) {
                sprites[46].drawFrame(screenGraphics, 6, rectX, rectY, 0);
            }

            // cards fill the page column by column, two rows each
            if ((pageStart + pageSize - cardIndex) % 2 == 0) {
                // With an even pageSize, position pageStart moves down 46 to the lower row, the
                // next moves right 38 and back up, and the pattern repeats.
                infoY += 46;
                rectY += 46;
            } else {
                start += 38;
                infoY -= 46;
                rectX += 38;
                rectY -= 46;
            }
        }

        // Arrows appear only when a column exists on that side, using the same limits as the
        // column keys.
        if (inSubMenu == 1) {
            //<<>> left/right
            if (cursor > 1)
                sprites[10].drawFrame(screenGraphics, 24, 42, 77, 0);
            if (cursor < itemCount - 2)
                sprites[10].drawFrame(screenGraphics, 25, MenuLayout.listArrowX, 77, 0);
        }

        //print page dots
        int dotY = 128;
        // The page count rounds up: itemCount 7 with pageSize 6 gives 1, then 2.
        int pageCount = itemCount / pageSize;

        if (itemCount > pageCount * pageSize) {
            pageCount += 1;
        }

        // currentPage comes from cursor rather than pageStart, because the page slides one column
        // at a time. Dots are centred near x 66 and are drawn only when there is more than one
        // page.
        int currentPage = cursor / pageSize;
        int startPos = 66 - (pageCount >> 1) * sprites[89].frameWidth(14);

        for (int i = 0; i < pageCount && pageCount > 1; i++) {
            if (i == currentPage) {
                sprites[89].drawFrame(screenGraphics, 14, startPos, dotY, 0); //filled
            } else {
                sprites[89].drawFrame(screenGraphics, 15, startPos, dotY, 0); //empty
            }

            startPos += 10;
        }

    }

    /**
     * Drops sprite 47, then refreshes each group's sprite range: 48 for group 4, 49 to 52 for
     * group 2, 53 to 56 for group 5, 57 to 60 for group 1, 61 to 68 for group 3, 69 to 70 for
     * group 0 and 71 to 74 for group 6.
     */
    private static void reloadWidgets() {
        for (int i1 = 47; i1 < 48; i1++) {
            if (sprites[i1] != null) {
                sprites[i1] = null;
            }
        }

        refreshWidgets(48, 48, 4);
        refreshWidgets(49, 52, 2);
        refreshWidgets(53, 56, 5);
        refreshWidgets(57, 60, 1);
        refreshWidgets(61, 68, 3);
        refreshWidgets(69, 70, 0);
        refreshWidgets(71, 74, 6);
    }

    // keeps only the sprites that one of the four slots shows, dropping the rest
    private static void refreshWidgets(int from, int until, int group) {
        // until is inclusive. Sprite i is kept when some slot's frame for this group equals i
        // minus from; every such slot adds its palette, so a sprite several slots share gets
        // several palettes before load.
        for (int i = from; i <= until; i++) {
            boolean isLoad = false;
            for (int j = 0; j < 4; j++) {
                if (laneData[j][group][0] + from == i) {
                    isLoad = true;
                    sprites[i].addPalette(laneData[j][group][1], 0, -1, -1);
                }
            }
            if (isLoad) {
                sprites[i].load();
            } else {
                sprites[i] = null;
            }
        }
    }

    /**
     * Zeroing matters because fillOrderForPhase writes only the first itemCount entries, while
     * drawPage always reads a full page, which can run past them.
     */
    private static void resetOrder() {
        for (int i = 0; i < orderIndex.length; i++) {
            orderIndex[i] = 0;
        }
    }

    /**
     * The phase parameter hides the static field. Indexes restart at 0 for each group but are
     * appended to the same orderIndex, and groupSizes[g] gets the running total. Example: 4, 2, 3
     * and 1 matches in groups 3 to 6 give groupSizes 4, 6, 9, 10 and a return of 10, and position
     * 5 then holds group 4's second match.
     */
    private static int fillOrderForPhase(int phase, int fromGroup, int toGroup) {
        int idx = 0;

        for (int g = fromGroup; g <= toGroup; g++) {
            for (int i = 0; i < boardCells[g].length; i++) {
                if (phase == boardCells[g][i][2] || boardCells[g][i][2] == 2) {
                    orderIndex[idx] = i;
                    idx++;
                }
            }

            groupSizes[g] = (byte) idx; // prefix counts
        }

        return idx;
    }
}
