/*
 * Runs a scrolling list menu and its surrounding HUD, keeping all state in static fields so one
 * screen at a time shares the list, cursor, buffer and sound state. setItemList filters an id
 * array into discardPile, clampScroll places the cursor and scroll window, moveSelection steps the
 * cursor past flagged entries, and drawListItems paints the visible window with its scroll arrows.
 * drawSelections paints the soft-key labels chosen through setSelection, and updateFade counts a
 * fade down before switching state through setPendingState. playSound filters requests by the two
 * enable flags and by a delayed sound set with setSoundTimer. loadResources step 0 must run before
 * any drawing, because it allocates the sprite and image arrays.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements HudLayout, GameLayout {
    public static int mode;
    public static int screenId;
    public static int focusIndex2 = -1;
    public static int counterI;
    public static int counterJ;
    public static int cursorCol2;
    public static int focusIndex3 = -1;
    public static int defaultY = -1;
    /**
     * Saved cursor positions per list, read by clampScroll on screens 6 and 14; the index passed
     * there must be below 15.
     */
    public static int[] flags = new int[15];
    /**
     * Last array given to setItemList; when non-null, rows are labelled by text id, otherwise by
     * the text of coins plus a 1-based row number.
     */
    public static int[] deckCards;
    /**
     * Entries of the current list: the low 28 bits hold a text id, the top bit marks an entry the
     * cursor skips, and a top nibble of 0x40000000 draws the row text in style 4. At most 30
     * entries fit.
     */
    public static int[] discardPile = new int[30];
    public static int coins;
    /**
     * Absolute index into discardPile of the selected entry, not relative to scrollOffset.
     */
    public static int cursorIndex;
    /**
     * Index of the first entry shown in the list window.
     */
    public static int scrollOffset;
    public static int itemCount;
    /**
     * Number of rows the list window shows at once.
     */
    public static int counter;
    /**
     * Action updateFade takes when its countdown ends; 0 means none.
     */
    public static int fadeAction;
    public static boolean adFlag = false;
    static Button backMenu;
    static Button optionsMenu;
    public static int baseX;
    public static int[] altMenuIds;
    public static int[] buttonIds;
    public static Graphics graphics;
    public static Image backgroundImage;
    public static boolean effectsEnabled;
    public static boolean hasSavedGame;
    /**
     * Sound id of the delayed sound; while it is not -1, playSound rejects every other sound id.
     */
    public static int fadeLevel = -1;
    /**
     * Channel the delayed sound plays on.
     */
    public static int cameraX;
    /**
     * Time accumulated toward the delayed sound; it only grows while screenId is 15.
     */
    public static int gridX;
    /**
     * Delay the delayed sound must exceed before it plays.
     */
    public static int offsetY;
    /**
     * When set, drawListItems repaints the backdrop and advances both cursors; moveSelection sets
     * it when no arrow animation is played.
     */
    public static boolean boardDirty;
    public static int countdown;
    public static int cursorPos;
    int instanceIndex;
    public static int lastStage;
    public static int cursorX;
    public static boolean altLayout;
    public static int cursorY;
    public static ItemList activeSlot;
    /**
     * drawFrame scans indexes 0 to 3, so at least four players are needed.
     */
    public static Item[] players;
    public static int currentPlayer;
    public static boolean canDraw;
    public static boolean canPass;
    public static int lastPlayed;
    public static boolean getCompletedCount;
    static int headerHeight;
    static int[] coins2;
    public static boolean autoPlay;
    public static int lastRow;
    public static int bidPosition;
    public static boolean hasExtraMenu;
    public static int columnCount;
    /**
     * Read by getSoundVolume at even indexes only, two slots per sound id.
     */
    public static int[] dealOrder;
    /**
     * Indexed by sound id for log lines; playSound logs before any check, so every id passed to it
     * must lie inside this array.
     */
    public static final String[] soundNames;
    public static int resourceId;
    public static String[] labels;
    public static Image[] images;
    public static Sprite[] sprites;
    static Button mainCursor;
    static Button altCursor;
    /**
     * Fade state: positive requests a fade start, negative counts down, zero is idle.
     */
    public static int dropIndex;
    /**
     * Remaining fade time; updateFade sets it to 300 when a fade starts.
     */
    public static long fadeTime;
    public static boolean needsRedraw;

    /**
     * Paints into the off-screen graphics field, so createBuffer must have run first. With
     * showCards, frames offset by each player's state mark the last and current players; those
     * players are painted here only when showPlayers is false, because paintPlayers draws them
     * otherwise.
     */
    private static void drawFrame(boolean showBar, boolean showPlayers, boolean showCards) {
        if (showBar) {
            if (!autoPlay) {
                sprites[39].paintFrame(graphics, 0, 0, 0, 0);
                // A multi-column bar without the extra menu gets frames 14 to 17; otherwise only
                // frames 4, 14 and 16 are drawn. Auto-play always takes the four-frame form.
                if (columnCount != 1 && !hasExtraMenu) {
                    sprites[38].paintFrame(graphics, 0, 0, 0, 0);
                    for (int k = 0; k < 4; k++) {
                        sprites[38].paintFrame(graphics, 14 + k, 0, 0, 0);
                    }
                } else {
                    sprites[38].paintFrame(graphics, 4, 0, 0, 0);
                    sprites[38].paintFrame(graphics, 14, 0, 0, 0);
                    sprites[38].paintFrame(graphics, 16, 0, 0, 0);
                }
            } else {
                sprites[39].paintFrame(graphics, 0, 0, 0, 0);
                sprites[38].paintFrame(graphics, 0, 0, 0, 0);
                for (int k = 0; k < 4; k++) {
                    sprites[38].paintFrame(graphics, 14 + k, 0, 0, 0);
                }
            }
        }
        if (showCards) {
            if (lastPlayed != -1) {
                sprites[38].paintFrame(graphics, 10 + players[lastPlayed].state, 0, 0, 0);
                sprites[38].paintFrame(graphics, 14 + players[lastPlayed].state, 0, 0, 0);
            }
            sprites[38].paintFrame(graphics, 6 + players[currentPlayer].state, 0, 0, 0);
            sprites[38].paintFrame(graphics, 18 + players[currentPlayer].state, 0, 0, 0);
            if (!showPlayers) {
                players[currentPlayer].paint(graphics);
                if (lastPlayed != -1) {
                    players[lastPlayed].paint(graphics);
                    // When either shown player is in state 2, the first of players 0 to 3 in state
                    // 3 is painted as well, and the scan stops there.
                    if (players[lastPlayed].state == 2 || players[currentPlayer].state == 2) {
                        for (int k = 0; k < 4; k++) {
                            if (players[k].state == 3) {
                                players[k].paint(graphics);
                                break;
                            }
                        }
                    }
                }
            }
        }
        if (showPlayers) {
            paintPlayers(graphics);
        }
        // Slot items are painted last so they sit above the bar and cards.
        if (showBar) {
            activeSlot.paintItems(graphics);
        }
    }

    /**
     * The first argument sets the right soft key (defaultY), the second the left (focusIndex3).
     * For both, -1 hides the key, -2 and -3 choose fixed frames, and any other value is a text id.
     */
    private static void setSelection(int defaultValue, int focusValue) {
        focusIndex3 = focusValue;
        defaultY = defaultValue;
    }

    /**
     * The left key is drawn at x 0 and the right key at screenWidth, both at screenHeight.
     */
    private static void drawSelections(Graphics graphics) {
        if (focusIndex3 != -1) {
            if (focusIndex3 == -2) {
                sprites[7].paintFrame(graphics, 43, 0, screenHeight, 0);
            } else if (focusIndex3 == -3) {
                sprites[7].paintFrame(graphics, 37, 0, screenHeight, 0);
            } else if (getText(focusIndex3).equals(getText(15))) {
                sprites[7].paintFrame(graphics, 1, 0, screenHeight, 0);
            } else {
                if (!altLayout) {
                    if (screenId == 30 || screenId == 40 || screenId == 29) {
                        sprites[7].paintFrame(graphics, 36, 0, screenHeight, 0);
                    } else {
                        sprites[7].paintFrame(graphics, 2, 0, screenHeight, 0);
                    }
                }
                // Runs on every paint, but playSound refuses while channel 0 is playing unless the
                // selected entry is 24 or screenId is 30, so repeated calls do not stack sound 4.
                if ((BaseCanvas.hasOption(18) || BaseCanvas.hasOption(5) || BaseCanvas.hasOption(11)) && (discardPile[cursorIndex] & 0xfffffff) != 24 && (discardPile[cursorIndex] & 0xfffffff) != 23) {
                    if (!altLayout) {
                        playSound(0, 4, false);
                    }
                }
            }
        }
        if (defaultY != -1) {
            if (defaultY == -2) {
                sprites[7].paintFrame(graphics, 43, screenWidth - 0, screenHeight, 0);
            } else {
                // Only the right key sets frame 1 on sprite 7 before drawing.
                sprites[7].setFrame(1);
                if (defaultY == -3) {
                    sprites[7].paintFrame(graphics, 37, screenWidth - 0, screenHeight, 0);
                } else if (getText(defaultY).equals(getText(15))) {
                    sprites[7].paintFrame(graphics, 1, screenWidth - 0, screenHeight, 0);
                } else {
                    if (!altLayout) {
                        if (screenId == 30 || screenId == 40 || screenId == 29) {
                            sprites[7].paintFrame(graphics, 36, screenWidth - 0, screenHeight, 0);
                        } else {
                            sprites[7].paintFrame(graphics, 2, screenWidth - 0, screenHeight, 0);
                        }
                    }
                    // Unlike the left key, only entry 23 is excluded here; entry 24 still triggers
                    // the sound.
                    if (BaseCanvas.hasOption(18) || BaseCanvas.hasOption(5) || BaseCanvas.hasOption(11)) {
                        if ((discardPile[cursorIndex] & 0xfffffff) != 23) {
                            if (!altLayout) {
                                playSound(0, 4, false);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Example: items {36, 12, 430} with only the second feature on gives discardPile {12, 430} and
     * itemCount 2; 430 is then replaced by 1073742254, which is 1073741824 + 430, so its low 28
     * bits stay 430 and drawListItems shows it in style 4. More than 30 kept entries overflow
     * discardPile.
     */
    private static void setItemList(int index, int[] items, int visibleCount) {
        deckCards = items;
        itemCount = 0;
        for (int idx = 0; idx < items.length; idx++) {
            // Id 36 is kept only when the first feature is on, and id 430 only when the second is.
            if ((FeatureFlags.isFirstEnabled() || items[idx] != 36) && (FeatureFlags.isSecondEnabled() || items[idx] != 430)) {
                discardPile[itemCount++] = items[idx];
            }
        }
        clampScroll(index, visibleCount);
        // Scroll arrows are needed only when the list is longer than the window; each button is
        // created once and reused on later lists.
        if (counter < itemCount) {
            if (backMenu == null) {
                backMenu = new Button();
                backMenu.setSprite(sprites[11]);
            }
            backMenu.setAnimation(6, -1);
            if (optionsMenu == null) {
                optionsMenu = new Button();
                optionsMenu.setSprite(sprites[11]);
            }
            optionsMenu.setAnimation(8, -1);
        }
        // List index 0 gets id 36 swapped for its style-4 form; this only matches when the filter
        // kept 36.
        if (index == 0) {
            replaceItem(36, 1073741860);
        }
        if (!FeatureFlags.isSecondEnabled()) {
            removeItem(430, true);
            return;
        }
        replaceItem(430, 1073742254);
    }

    /**
     * Copies back the first itemCount entries, so items must hold at least that many.
     */
    private static void restoreItems(int[] items) {
        for (int idx = 0; idx < itemCount; idx++) {
            discardPile[idx] = items[idx];
        }
    }

    /**
     * Example: visibleCount 4 and a saved cursor of 6 give scrollOffset 6 - 3 = 3, showing entries
     * 3 to 6 with the cursor on the bottom row.
     */
    private static void clampScroll(int index, int visibleCount) {
        scrollOffset = 0;
        counter = visibleCount;
        if (screenId == 6 || screenId == 14) {
            // A negative list index starts the cursor at 0 instead of reading flags.
            cursorIndex = index < 0 ? 0 : flags[index];
        } else {
            cursorIndex = 0;
        }
        if (cursorIndex >= itemCount) {
            cursorIndex = 0;
        }
        if (cursorIndex > counter - 1) {
            scrollOffset = cursorIndex - (counter - 1);
        }
    }

    /**
     * Every match is marked with the top bit, which moveSelection skips. With shift, the list also
     * closes up from the first match and itemCount drops by one, then the cursor and scroll are
     * rechecked as in clampScroll.
     */
    private static void removeItem(int item, boolean shift) {
        int found = 0;
        for (int idx = 0; idx < itemCount; idx++) {
            if (discardPile[idx] == item) {
                // the high bit marks an entry that cannot be selected
                discardPile[idx] |= 0x80000000;
                if (shift) {
                    found = 1;
                }
            }
            // From the match onward each entry takes the value of the next one, which overwrites
            // the marked entry.
            if (found != 0) {
                discardPile[idx] = discardPile[idx + 1];
            }
        }
        if (found != 0) {
            itemCount--;
            if (cursorIndex >= itemCount) {
                cursorIndex = 0;
            }
            if (cursorIndex > counter - 1) {
                scrollOffset = cursorIndex - (counter - 1);
            }
        }
    }

    /**
     * Matches the whole value, flag bits included, and changes only the first match.
     */
    private static void replaceItem(int oldItem, int newItem) {
        for (int idx = 0; idx < itemCount; idx++) {
            if (discardPile[idx] == oldItem) {
                discardPile[idx] = newItem;
                return;
            }
        }
    }

    /**
     * Keys 1 and 8 move up, keys 2 and 14 move down; the cursor stops at the ends instead of
     * wrapping.
     */
    private static void moveSelection() {
        int key = BaseCanvas.pollKey();
        if (key == 1 || key == 8) {
            do {
                if (cursorIndex > 0 || (discardPile[cursorIndex] & 0x80000000) == Integer.MIN_VALUE) {
                    cursorIndex--;
                }
                if (cursorIndex < scrollOffset) {
                    scrollOffset--;
                }
                if (cursorIndex < 0) {
                    cursorIndex = itemCount - 1;
                    scrollOffset = 0 > itemCount - counter ? 0 : itemCount - counter;
                }
            } while ((discardPile[cursorIndex] & 0x80000000) == Integer.MIN_VALUE);
            resetFlags();
            // At the top entry, or with no arrow button, the board is redrawn; otherwise the up
            // arrow plays animation 7 once.
            if (backMenu == null || cursorIndex == 0) {
                boardDirty = true;
            } else {
                backMenu.setAnimation(7, 1);
            }
        }
        if (key == 2 || key == 14) {
            do {
                if (cursorIndex < itemCount - 1 || (discardPile[cursorIndex] & 0x80000000) == Integer.MIN_VALUE) {
                    cursorIndex++;
                }
                // Example: counter 4, scrollOffset 0, cursor moving from 3 to 4 gives 4 > 3, so
                // scrollOffset becomes 1.
                if (cursorIndex > (scrollOffset + counter) - 1) {
                    scrollOffset++;
                }
                if (cursorIndex == itemCount) {
                    cursorIndex = 0;
                    scrollOffset = 0;
                }
            } while ((discardPile[cursorIndex] & 0x80000000) == Integer.MIN_VALUE);
            resetFlags();
            // At the last entry, or with no arrow button, the board is redrawn; otherwise the down
            // arrow plays animation 9 once.
            if (optionsMenu == null || cursorIndex == itemCount - 1) {
                boardDirty = true;
            } else {
                optionsMenu.setAnimation(9, 1);
            }
        }
    }

    /**
     * Returns true on the call that starts a fade and on the call that ends a countdown, false
     * while counting down or idle.
     */
    private static boolean updateFade(boolean apply) {
        // A pending action on an idle fade starts the countdown on this same call.
        if (fadeAction != 0 && dropIndex == 0) {
            dropIndex = -1;
        }
        if (dropIndex > 0) {
            fadeTime += (long) BaseCanvas.frameTime;
            needsRedraw = true;
            fadeTime = 300;
            dropIndex = 0;
            return true;
        }
        // Example: fadeTime 300 and frameTime 50 end the countdown on the sixth call.
        if (dropIndex < 0) {
            fadeTime -= (long) BaseCanvas.frameTime;
            needsRedraw = true;
            if (fadeTime <= 0) {
                fadeTime = 0;
                dropIndex = 0;
                // Actions 4 and 1 switch state through setPendingState; actions 2 and 3 set
                // dropIndex to 1, so the next call restarts the fade at 300 without a new
                // countdown, because fadeAction is already cleared.
                if (apply) {
                    if (fadeAction == 4) {
                        setPendingState(cursorCol2);
                    } else if (fadeAction == 1) {
                        setPendingState(4);
                    } else if (fadeAction == 2) {
                        dropIndex = 1;
                    } else if (fadeAction == 3) {
                        dropIndex = 1;
                    }
                }
                fadeAction = 0;
                return true;
            }
        }
        return false;
    }

    /**
     * Draws the list with no highlight frames.
     */
    private static void drawList(Graphics graphics, int x, int y) {
        drawListItems(graphics, x, y, false);
    }

    /**
     * Paints the visible rows of discardPile 35 apart from the y argument, with scroll arrows
     * placed around them once setItemList has created backMenu and optionsMenu.
     */
    private static void drawListItems(Graphics graphics, int x, int y, boolean highlight) {
        if (boardDirty) {
            drawWithOverlay(y, -1);
            altCursor.tick(BaseCanvas.frameTime);
            altCursor.refresh();
            if (screenId == 6 || screenId == 40 || screenId == 23) {
                sprites[10].paintFrame(graphics, 0, halfWidth - 90, 120, 0);
            }
            mainCursor.tick(BaseCanvas.frameTime);
            mainCursor.refresh();
        }
        int startX;
        int endX;
        // Example: x 100 with 4 visible rows gives a span of 83 to 222, and arrow bounds of 87 and
        // 218, 13 units outside the first and last row.
        if (itemCount >= counter) {
            startX = x - 17;
            endX = x + ((counter - 1) * 35) + 17;
        } else {
            startX = x - 17;
            endX = x + ((itemCount - 1) * 35) + 17;
        }
        int leftBound = startX + 4;
        int rightBound = endX - 4;
        if (screenId == 11) {
            leftBound -= 25;
            rightBound -= 25;
        }
        if (screenId == 19) {
            leftBound -= 40;
            rightBound -= 40;
        }
        if (backMenu != null) {
            backMenu.setPosition(halfWidth, leftBound);
            optionsMenu.setPosition(halfWidth, rightBound);
        }
        int columnX = BaseCanvas.getScreenWidth() >> 1;
        if (screenId == 6 || screenId == 40) {
            columnX += 0;
            if (backMenu != null) {
                backMenu.setPosition(halfWidth + 0, leftBound);
                optionsMenu.setPosition(halfWidth + 0, rightBound);
            }
        }
        // For screens 6 and 40 this call replaces the one above it, matching the +64 shift applied
        // to the row column below.
        if ((screenId == 6 || screenId == 40) && backMenu != null) {
            backMenu.setPosition(halfWidth + 64, leftBound);
            optionsMenu.setPosition(halfWidth + 64, rightBound);
        }
        // The up arrow animates only when the list can scroll and the cursor is not on the first
        // entry, returning to animation 6 once animation 7 finishes.
        if (counter < itemCount && cursorIndex != 0 && backMenu != null) {
            if (backMenu.state == 7 && backMenu.isDone()) {
                backMenu.setAnimation(6, -1);
            }
            backMenu.refresh();
            backMenu.tick(BaseCanvas.frameTime);
        }
        // On screen 6 the flag moves the cursor once to the first entry with id 34, then clears
        // itself.
        if (adFlag && screenId == 6) {
            int slot = 0;
            while (slot < itemCount) {
                if ((discardPile[slot] & 0xfffffff) == 34) {
                    cursorIndex = slot;
                    adFlag = false;
                    break;
                }
                slot++;
            }
        }
        // Per-screen vertical shifts for the first row; screens 11 and 19 use the same shifts as
        // their arrow bounds.
        int rowY = y;
        if (screenId == 11) {
            rowY -= 25;
        }
        if (screenId == 19) {
            rowY -= 40;
        }
        if (screenId == 6 || screenId == 40) {
            columnX += 64;
        }
        if (screenId == 14) {
            if (itemCount != 5) {
                rowY -= 30;
            } else {
                rowY -= 10;
            }
        }
        if (screenId == 11) {
            if (itemCount == 3) {
                rowY += 20;
            } else {
                rowY -= 20;
            }
        }
        if (screenId == 19 && itemCount == 7) {
            rowY -= 10;
        }
        if (screenId == 6) {
            if (!FeatureFlags.isSecondEnabled()) {
                rowY -= 40;
            } else {
                rowY -= 60;
            }
        }
        // With itemCount 0 the loop runs no rows, so the modulo below never divides by zero.
        for (int row = 0; row < (itemCount < counter ? itemCount : counter); row++) {
            int itemIndex;
            itemIndex = (scrollOffset + row) % itemCount;
            if (itemIndex >= 0) {
                String label = deckCards != null ? getText(discardPile[itemIndex] & 0xfffffff) : new StringBuffer().append(getText(coins)).append(" ").append(itemIndex + 1).toString();
                // The first three rows of screen 11 get text 25 or 26 filled in from the current
                // music, effects and canPass flags.
                if (screenId == 11) {
                    if (itemIndex == 0) {
                        label = replaceFirstX(getText(discardPile[itemIndex]), isMusicEnabled() ? getText(25) : getText(26));
                    } else if (itemIndex == 1) {
                        label = replaceFirstX(getText(discardPile[itemIndex]), isEffectsEnabled() ? getText(25) : getText(26));
                    } else if (itemIndex == 2) {
                        label = replaceFirstX(getText(discardPile[itemIndex]), canPass ? getText(25) : getText(26));
                    }
                }
                sprites[1].setText(label);
                int frame;
                if (row + scrollOffset == cursorIndex) {
                    sprites[1].setStyle(0);
                    // The mask -268435456 is 0xF0000000, so only entries with a top nibble of
                    // exactly 0x40000000 use style 4.
                    if ((discardPile[itemIndex] & -268435456) == 1073741824) {
                        sprites[1].setStyle(4);
                    }
                    if (highlight) {
                        frame = 18;
                    } else if (screenId != 6) {
                        frame = 39;
                    } else if ((discardPile[itemIndex] & 0xfffffff) != 34 && (discardPile[itemIndex] & 0xfffffff) != 61 && (discardPile[itemIndex] & 0xfffffff) != 254 || screenId != 6) {
                        if ((discardPile[itemIndex] & 0xfffffff) != 36 && (discardPile[itemIndex] & 0xfffffff) != 430) {
                            frame = 38;
                        } else {
                            frame = 40;
                        }
                    } else {
                        frame = 39;
                    }
                } else {
                    sprites[1].setStyle(0);
                    if ((discardPile[itemIndex] & -268435456) == 1073741824) {
                        sprites[1].setStyle(4);
                    }
                    if (highlight) {
                        frame = 14;
                    } else if ((discardPile[itemIndex] & 0xfffffff) != 34 && (discardPile[itemIndex] & 0xfffffff) != 61 && (discardPile[itemIndex] & 0xfffffff) != 254 || screenId != 6) {
                        if ((discardPile[itemIndex] & 0xfffffff) != 36 && (discardPile[itemIndex] & 0xfffffff) != 430) {
                            frame = 10;
                        } else {
                            frame = 9;
                        }
                    } else {
                        frame = 11;
                    }
                }
                sprites[7].paintFrame(graphics, frame, columnX, rowY + 0, 0);
                // Screen 6 draws the label at a fixed x of 145 with an icon at 305 for ids 34, 61,
                // 254, 36 and 37; other screens draw the label at columnX.
                if (screenId != 6) {
                    sprites[1].drawText(graphics, label, columnX, rowY + 0 + 0, 3);
                } else {
                    sprites[1].drawText(graphics, label, 145, rowY, 6);
                    if ((discardPile[itemIndex] & 0xfffffff) == 34) {
                        sprites[8].paintFrame(graphics, 0, 305, rowY + 0, 0);
                    } else if ((discardPile[itemIndex] & 0xfffffff) == 61) {
                        sprites[8].paintFrame(graphics, 1, 305, rowY + 0, 0);
                    } else if ((discardPile[itemIndex] & 0xfffffff) == 254) {
                        sprites[8].paintFrame(graphics, 2, 305, rowY + 0, 0);
                    } else if ((discardPile[itemIndex] & 0xfffffff) == 36) {
                        sprites[8].paintFrame(graphics, 3, 305, rowY + 0, 0);
                    } else if ((discardPile[itemIndex] & 0xfffffff) == 37) {
                        sprites[8].paintFrame(graphics, 4, 305, rowY + 0, 0);
                    }
                }
            }
            if (screenId == 19 || screenId == 40) {
            }
            rowY += 35;
            sprites[1].setStyle(0);
        }
        sprites[1].setStyle(0);
        // The clip is reset to the full screen so that later drawing is not limited by any clip
        // set earlier.
        BaseCanvas.setClip(0, 0, BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());
        // The down arrow animates only when the list can scroll and the cursor is not on the last
        // entry.
        if (counter < itemCount && cursorIndex != itemCount - 1 && optionsMenu != null) {
            if (optionsMenu.state == 9 && optionsMenu.isDone()) {
                optionsMenu.setAnimation(8, -1);
            }
            optionsMenu.refresh();
            optionsMenu.tick(BaseCanvas.frameTime);
        }
    }

    /**
     * Modes 6 and 7 keep the current cursor; any other mode resets it to 0.
     */
    private static void setMode(int newMode) {
        if (newMode != 6 && newMode != 7) {
            cursorIndex = 0;
        }
        baseX = newMode;
        setRepaintNeeded(true);
    }

    private static int getMode() {
        return baseX;
    }

    /**
     * Screen 6 has no header. The others show the title, the star total over 90 and the formatted
     * coin count, all centred at half of headerHeight.
     */
    private static void drawHeader() {
        if (screenId == 6) {
            return;
        }
        sprites[7].paintFrame(BaseCanvas.screenGraphics, 31, 0, 0, 0);
        int leftX = MenuLayout.leftColumnX;
        int rightX = MenuLayout.rightColumnX;
        if (screenId != 6) {
            leftX += 0;
            rightX += 0;
        }
        drawTruncatedText(BaseCanvas.screenGraphics, 1, labels[0], 30, headerHeight >> 1, 6);
        sprites[96].paintFrame(BaseCanvas.screenGraphics, 10, 150, headerHeight >> 1, 0);
        String text = new StringBuffer().append(totalStars()).append("/90").toString();
        sprites[1].setStyle(0);
        sprites[1].drawText(BaseCanvas.screenGraphics, text, 170, headerHeight >> 1, 6);
        sprites[96].paintFrame(BaseCanvas.screenGraphics, 0, leftX, headerHeight >> 1, 0);
        sprites[1].drawText(BaseCanvas.screenGraphics, formatScore(coins2[0]), rightX + 20, headerHeight >> 1, 10);
    }

    private static String getText(int id) {
        return BaseCanvas.getString(id);
    }

    /**
     * Each even slot of the frame offsets gets dx added and each odd slot gets dy added, in the
     * array getFrameOffsets returns. The result is also kept in buttonIds; a null result is passed
     * through unchanged.
     */
    private static int[] getOffsetArray(int spriteIndex, int frame, int dx, int dy) {
        buttonIds = sprites[spriteIndex].getFrameOffsets(frame);
        if (buttonIds != null) {
            for (int idx = 0; idx < buttonIds.length; idx += 2) {
                buttonIds[idx] += dx;
                buttonIds[idx + 1] += dy;
            }
        }
        return buttonIds;
    }

    /**
     * The buffer is created only once, sized to the screen; graphics draws into it until
     * releaseBuffer drops both.
     */
    private static void createBuffer() {
        if (backgroundImage == null) {
            backgroundImage = Image.createImage(screenWidth, screenHeight);
            graphics = backgroundImage.getGraphics();
        }
    }

    private static void drawBuffer(Graphics graphics) {
        graphics.drawImage(backgroundImage, 0, 0, 0);
    }

    private static void releaseBuffer() {
        backgroundImage = null;
        graphics = null;
    }

    /**
     * The measured result of the text against maxWidth is what gets drawn, clipped at the anchor.
     */
    private static void drawText(Graphics graphics, int spriteIndex, String text, int maxWidth, int x, int y, int anchor) {
        sprites[spriteIndex].drawTextClipped(graphics, sprites[spriteIndex].measureText(text, maxWidth), x, y, anchor);
    }

    private static void setEffectsEnabled(boolean enabled) {
        effectsEnabled = enabled;
    }

    /**
     * The value is stored in hasSavedGame, which playSound treats as permission for sound ids 0 to
     * 3.
     */
    private static void setMusicEnabled(boolean enabled) {
        hasSavedGame = enabled;
    }

    private static boolean isEffectsEnabled() {
        return effectsEnabled;
    }

    private static boolean isMusicEnabled() {
        return hasSavedGame;
    }

    /**
     * Uses the first of the two dealOrder slots for this sound id.
     */
    private static int getSoundVolume(int sound) {
        return dealOrder[sound * 2];
    }

    /**
     * False when more than 3 are playing on channel 0, when channel 0 is not playing, or when the
     * query throws.
     */
    private static boolean isSoundAvailable() {
        try {
            if (Button.getPlayingCount(0) > 3 || !Button.isPlaying(0)) {
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Sound ids 0 to 3 need hasSavedGame and higher ids need effectsEnabled. A delayed sound set
     * by setSoundTimer blocks all other ids until it plays.
     */
    public static void playSound(int channel, int sound, boolean loop) {
        BaseCanvas.log(new StringBuffer().append("Request play sound:").append(soundNames[sound]).toString());
        if (!hasSavedGame && !effectsEnabled) {
            return;
        }
        if (hasSavedGame && !effectsEnabled && sound > 3) {
            return;
        }
        if (effectsEnabled && !hasSavedGame && sound <= 3) {
            return;
        }
        if (fadeLevel != -1 && sound != fadeLevel) {
            BaseCanvas.log(new StringBuffer().append("NOT PLAY SOUND: ").append(soundNames[sound]).toString());
            return;
        }
        try {
            // Channel 0 is not interrupted while it plays, except when the selected entry is 24,
            // the sound is 14, or screenId is 30.
            if (channel == 0 && Button.isPlaying(0) && (discardPile[cursorIndex] & 0xfffffff) != 24 && sound != 14 && screenId != 30) {
                return;
            }
            // A looping request passes 0 and a one-shot request passes 1; exceptions from playback
            // are ignored.
            Button.play(channel, sound, loop ? 0 : 1, 100, getSoundVolume(sound));
        } catch (Exception e) {
        }
    }

    public static void stopSound() {
        Button.stop(0);
    }

    private static void restartSound(int channel) {
        if (effectsEnabled) {
            Button.stop(channel);
        }
    }

    /**
     * Starts the delay from zero on channel 0; updatePendingSound then plays the sound once the
     * elapsed time exceeds the duration.
     */
    public static void setSoundTimer(int sound, int duration) {
        fadeLevel = sound;
        offsetY = duration;
        gridX = 0;
        cameraX = 0;
    }

    private static void clearPendingSound() {
        fadeLevel = -1;
    }

    /**
     * playSound is called before fadeLevel is cleared, and passes because the id it receives is
     * the delayed one; clearing afterwards lets other sounds through again.
     */
    private static void updatePendingSound() {
        if (gridX > offsetY && fadeLevel != -1) {
            playSound(cameraX, fadeLevel, false);
            fadeLevel = -1;
        } else if (screenId == 15) {
            gridX += BaseCanvas.frameTime;
        }
    }

    /**
     * Type pairs share an icon (1 and 8, 2 and 14, 3 and 10, 4 and 12), 5, 11 and 18 share one,
     * and unlisted types give 0.
     */
    private static int getItemIcon(int type) {
        int icon;
        switch (type) {
            case 1:
            case 8:
                icon = 21;
                break;
            case 2:
            case 14:
                icon = 32;
                break;
            case 3:
            case 10:
                icon = 23;
                break;
            case 4:
            case 12:
                icon = 24;
                break;
            case 5:
            case 11:
            case 18:
                icon = 25;
                break;
            case 19:
                icon = 26;
                break;
            default:
                icon = 0;
                break;
        }
        return icon;
    }

    /**
     * Runs in steps: step 0 loads sprites and allocates the arrays, step 1 moves to state 2, and
     * other step values do nothing.
     */
    private void loadResources(int step) throws Exception {
        if (step == 0) {
            Sprite.loadSpriteSet(resourceId);
            refreshSlots();
            BaseCanvas.log("Init application");
            // A failure to open resource "/1" is only printed, and loading continues.
            try {
                BaseCanvas.openResource("/1", 0, 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
            BaseCanvas.setEncoding("UTF-8");
            images = new Image[2];
            // 102 sprite slots cover every sprite index used here, the highest being 96.
            sprites = new Sprite[102];
            setEffectsEnabled(false);
        }
        if (step == 1) {
            setPendingState(2);
        }
    }
}
